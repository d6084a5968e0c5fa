/*
 * Lets the user pick what to print: one check box per PrintEntry for a single form, and one per
 * MixedPrintableAction to print all forms at once. The constructor copies both collections into
 * unmodifiable lists, and createDialogArea builds a button for each element and stores the element
 * in the button's data. Checking a print-all box clears and disables the single boxes and the
 * other print-all boxes through PrintAllSelectionListener, and unchecking it restores them. On OK,
 * buildPrintAction turns the selection into a single MixedPrintableAction, which callers read with
 * getMixedPrintableAction after the dialog closes; it stays null after cancel or when nothing was
 * chosen.
 */
package ch.fendenix.tax.common.presentation.cd.dialog;

import ch.fendenix.tax.common.presentation.bd.DvbTaxSession;
import ch.fendenix.tax.common.presentation.cd.Messages;
import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.action.MixedPrintableAction;
import ch.fendenix.tax.common.presentation.cd.util.GuiUtil;
import ch.fendenix.tax.common.presentation.common.print.FormRendererConfiguration;
import ch.fendenix.tax.common.printing.PrintEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class MixedPrintDialog extends TaxmeTitleAreaDialog {

	/** Buttons to print single entries. */
	protected final @NonNull List<Button> buttonsEinzeln = new ArrayList<>();

	/** Buttons to print all forms at once. */
	protected final @NonNull List<Button> buttonsAlle = new ArrayList<>();

	/**
	 * Copy of the entries given to the constructor, so later changes to the caller's collection
	 * don't show up here.
	 */
	protected final @NonNull List<PrintEntry> printables;
	/**
	 * Empty, never null, when the constructor receives null.
	 */
	protected final @NonNull List<MixedPrintableAction> printAllPrintables;
	
	private static final int MARGIN_LEFT = 20;
	/**
	 * Set only in okPressed, so it stays null until OK is pressed.
	 */
	private @Nullable MixedPrintableAction mixedPrintableAction = null;

	
	public MixedPrintDialog(
		@NonNull final Shell parentShell,
		@NonNull final Collection<PrintEntry> printEntries,
		@Nullable final Collection<MixedPrintableAction> printAllPrintables
	) {
		super(parentShell);
		this.printables = Collections.unmodifiableList(new ArrayList<>(printEntries));
		List<MixedPrintableAction> allPrintables = new ArrayList<>();
		if (printAllPrintables != null){
			allPrintables.addAll(printAllPrintables);
		}
		this.printAllPrintables = Collections.unmodifiableList(allPrintables);
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(Messages.configurableTranslate("title.shell.print.dialog"));
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle(Messages.configurableTranslate("title.print.dialog"));
		setMessage(Messages.configurableTranslate("label.print.message"));
		// The session's data model state decides further down whether print-all is offered.
		TaxmeController ctrl = TaxmeController.getInstance();
		DvbTaxSession session = ctrl.getTmoCdSession();
		Composite panel  = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		panel.setLayout(layout);
		panel.setLayoutData(new GridData());
		Label labelEinzeln = new Label(panel, SWT.WRAP);
		GridData gd = new GridData();
		gd.widthHint = 500;
		labelEinzeln.setLayoutData(gd);
		labelEinzeln.setText(Messages.configurableTranslate("label.print.einzelformulare", labelEinzeln));

		// Cleared first so that building the area again doesn't keep buttons whose widgets were
		// disposed.
		buttonsEinzeln.clear();
		for(PrintEntry printEntry : printables){
			GridData gd2 = new GridData();
			gd2.horizontalIndent = MARGIN_LEFT;
			Button buttonEinzeln = new Button(panel,SWT.CHECK);
			buttonEinzeln.setLayoutData(gd2);
			// getChecked and enableButtonsEinzeln read the entry back from the button data and
			// cast it to PrintEntry.
			buttonEinzeln.setData(printEntry);
			String title = Messages.configurableTranslate(printEntry.getTitleKey());
			buttonEinzeln.setText(title);
			// Entries whose form is not enabled are listed but can't be checked.
			buttonEinzeln.setEnabled(printEntry.isFormularEnabled());
			buttonsEinzeln.add(buttonEinzeln);
		}
		
		Label labelAlles = new Label(panel, SWT.WRAP);
		GridData gdAlles = new GridData();
		gdAlles.widthHint = 500;
		labelAlles.setLayoutData(gdAlles);
		labelAlles.setText(Messages.configurableTranslate("label.print.alleformulare", labelAlles));
		// Only states 1 and 2 allow print-all; any other value adds a bold red warning label and
		// leaves every print-all box disabled.
		int stateStek = session.getDataModelState();
		if (stateStek != 1 && stateStek != 2){
			Label labelWarnung = new Label(panel, SWT.WRAP);
			GridData gdWarnung = new GridData();
			gdWarnung.widthHint = 500;
			labelWarnung.setLayoutData(gdWarnung);
			labelWarnung.setFont(GuiUtil.getFontRegistry().getBold("font.normal"));
			labelWarnung.setForeground(GuiUtil.getColorRegistry().get(GuiUtil.COLOR_RED));
			labelWarnung.setText(Messages.configurableTranslate("label.print.warnung.nicht.gruen", labelWarnung));
		}
		
		buttonsAlle.clear();
		for(MixedPrintableAction printable : printAllPrintables){
			GridData gd4 = new GridData();
			gd4.horizontalIndent = MARGIN_LEFT;
			Button buttonAlles = new Button(panel,SWT.CHECK);
			// Same test as the warning above: state 3, for example, gives the warning and a
			// disabled box for each action.
			if(stateStek == 1 || stateStek == 2){
				buttonAlles.setEnabled(true);				
			} else {
				buttonAlles.setEnabled(false);
			}
			buttonAlles.setLayoutData(gd4);
			buttonAlles.setText(printable.getLabel());
			// Each button gets its own listener instance, and the listener finds its button
			// through the event source.
			buttonAlles.addSelectionListener(new PrintAllSelectionListener());
			buttonAlles.setData(printable);
			buttonsAlle.add(buttonAlles);
		}
		return panel;
	}
	
	@Override
	protected synchronized void okPressed() {
		// The action is built while the buttons still exist; once super.okPressed closes the
		// dialog, the widgets are disposed and can no longer be read.
		this.mixedPrintableAction = buildPrintAction();
		super.okPressed();
	}
	
	public @Nullable MixedPrintableAction getMixedPrintableAction() {
		return this.mixedPrintableAction;
	}

	/**
	 * Print-all takes precedence: the first selected print-all button in list order is returned as
	 * it is. Otherwise the checked single entries go into a new action with a copy watermark; for
	 * example, two of five entries checked gives one action holding those two. With nothing
	 * checked the result is null.
	 */
	protected @Nullable MixedPrintableAction buildPrintAction() {
		for (Button button : this.buttonsAlle){
			if (button.getSelection() && button.getData() instanceof MixedPrintableAction){
				return (MixedPrintableAction) button.getData();
			}
		}
		
		List<PrintEntry> checked = getChecked();
		if (!checked.isEmpty()){
			@NonNull FormRendererConfiguration config = new FormRendererConfiguration().withCopyWatermark(true);
			return new MixedPrintableAction(checked, config);
		}
		return null;
	}
	
	/**
	 * Collects the data of the selected single boxes in display order; the list is empty when none
	 * is checked.
	 */
	private List<PrintEntry> getChecked() {
		List<PrintEntry> checked = new ArrayList<>();
		for(Button button: buttonsEinzeln){
			if(button.getSelection()){
				PrintEntry printEntry = (PrintEntry) button.getData();
				checked.add(printEntry);
			}
		}
		return checked;
	}
	
	protected class PrintAllSelectionListener extends SelectionAdapter {
		public PrintAllSelectionListener() {
		}

		@Override
		public void widgetSelected(SelectionEvent ev) {
			// The source button's new state decides the branch: checked switches to print-all
			// only, and unchecked restores the normal state.
			if (((Button) ev.getSource()).getSelection()) {
				disableButtonsEinzeln();
				// the other print-all buttons get disabled
				for (Button button : buttonsAlle) {
					// The identity comparison leaves the clicked button enabled so the user can
					// uncheck it again.
					if (ev.getSource() != button) {
						button.setEnabled(false);
					}
				}
			} else {
				enableButtonsEinzeln();
			}
		}
	} // PrintAllSelectionListener
	
	/**
	 * Enables all single print Buttons if they make sense according to
	 * the data they render and all fullprint buttons as well. Buttons which
	 * do not have any meaningful data do not get enabled.
	 */
	protected void enableButtonsEinzeln() {
		for (Button button : this.buttonsEinzeln) {
			PrintEntry printEntry = (PrintEntry) button.getData();
			// Entries without an enabled form stay disabled, as they were when created.
			button.setEnabled(printEntry.isFormularEnabled());
		}
		for (Button button : buttonsAlle) {
			button.setEnabled(true);
		}
	}
	
	/**
	 * Disables and deselects all single print buttons.
	 *
	 * @see #enableButtonsEinzeln()
	 */
	protected void disableButtonsEinzeln() {
		for (Button button : this.buttonsEinzeln) {
			// Deselecting as well as disabling drops any single choice made before print-all, and
			// that choice stays cleared after print-all is unchecked.
			button.setSelection(false);
			button.setEnabled(false);
		}
	}
}
