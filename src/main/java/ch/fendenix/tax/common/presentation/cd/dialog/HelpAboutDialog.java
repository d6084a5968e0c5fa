/*
 * Builds the about dialog as a two-column grid: the about image on the left, an embedded browser
 * showing the about HTML file on the right, and the version line across both columns below. JFace
 * calls configureShell for the translated title and icon before createDialogArea fills the grid,
 * and OK is the only button. When no browser can be created, a label with the translated title
 * takes the browser's cell, so the version line still starts a new row.
 */
package ch.fendenix.tax.common.presentation.cd.dialog;

import ch.fendenix.tax.common.presentation.cd.Messages;
import ch.fendenix.tax.common.presentation.cd.TaxmeConfig;
import ch.fendenix.tax.common.presentation.cd.util.BrowserNotSupportedException;
import ch.fendenix.tax.common.presentation.cd.util.BrowserUtil;
import ch.fendenix.tax.common.presentation.cd.util.GuiUtil;

import java.io.File;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The about dialog: the about page ({@code info.dir/<lang>/about.html}) and the application
 * version. Without a browser only the image and the version are shown.
 */
public class HelpAboutDialog extends Dialog {

	private static final Logger LOG = LoggerFactory.getLogger(HelpAboutDialog.class);

	/**
	 * @param parent parent shell, may be null
	 */
	public HelpAboutDialog(@Nullable final Shell parent) {
		super(parent);
	}

	@Override
	protected void configureShell(final Shell shell) {
		super.configureShell(shell);
		shell.setText(Messages.configurableTranslate("title.about"));
		shell.setImage(GuiUtil.getImageRegistry().get("icon.window.about"));
	}

	@Override
	protected Control createDialogArea(final Composite parent) {
		// The superclass's area already has a GridLayout, and two columns put the image and the
		// browser side by side.
		Composite area = (Composite) super.createDialogArea(parent);
		((GridLayout) area.getLayout()).numColumns = 2;

		Image image = GuiUtil.getImageRegistry().get("image.about");
		Label imageLabel = new Label(area, SWT.NONE);
		imageLabel.setImage(image);
		imageLabel.setLayoutData(GridDataFactory.swtDefaults().align(SWT.BEGINNING, SWT.BEGINNING).create());

		try {
			Browser browser = BrowserUtil.createBrowser(area);
			// The path is turned into a file: URI because setUrl takes a URL, not a plain file
			// path.
			browser.setUrl(new File(TaxmeConfig.getAboutFilePath()).toURI().toString());
			// The hint asks for 460 by 280 pixels when the dialog is first sized, and grab gives
			// the browser any extra space on resize.
			browser.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).hint(460, 280).create());
		} catch (BrowserNotSupportedException e) {
			LOG.warn("No browser for the about page", e);
			new Label(area, SWT.NONE).setText(Messages.configurableTranslate("taxme.cd.title"));
		}

		Label version = new Label(area, SWT.NONE);
		version.setText(Messages.configurableTranslate("label.about.version", TaxmeConfig.getApplicationVersion()));
		// Spanning both columns puts the version on its own full-width row.
		version.setLayoutData(GridDataFactory.fillDefaults().span(2, 1).create());
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(final Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, Messages.configurableTranslate("label.button.ok"), true);
	}
}
