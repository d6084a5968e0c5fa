package ch.fendenix.tax.common.presentation.cd.help.gui.model;

import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeExpansionEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Composite;

/**
 * Projekt CustomDev
 *
 * AbstractTreeViewer mit Expand und Collapse Funktionen.
 */
public class HelpTreeViewer extends TreeViewer {

	private static final Logger LOG = Logger
		.getLogger(HelpTreeViewer.class);

	/**
	 * Passed to changeSomeState as the node's new state; the two values must stay distinct.
	 */
	private static final int EXPANDED = 1;
	private static final int COLLAPSED = 2;

	/**
	 * Kontruktor
	 *
	 * @param parent Parent Composite
	 * @param style SWT Style
	 */
	public HelpTreeViewer(Composite parent, int style) {
		// The label provider set on this viewer must be a HelpTreeLabelProvider, or the expand and
		// collapse overrides throw ClassCastException.
		super(parent, style);
	}

	/**
	 * Überschreibt die Expand Funktion des AbstractTreeViewers und fügt einen
	 * Call in den helpTreeLabelProvider hinzu, welcher den Node als "closed"
	 * resp "open" markiert.
	 */
	@Override
	protected void fireTreeExpanded(TreeExpansionEvent event) {
		// Listeners are notified before the label provider gets the new state, so they still see
		// the state from before.
		super.fireTreeExpanded(event);
		((HelpTreeLabelProvider) getLabelProvider()).changeSomeState(event
			.getElement(), EXPANDED);
	}

	/**
	 * Überschreibt die Collapse Funktion des AbstractTreeViewers und fügt einen
	 * Call in den helpTreeLabelProvider hinzu, welcher den Node als "closed"
	 * resp "open" markiert.
	 */
	@Override
	protected void fireTreeCollapsed(TreeExpansionEvent event) {
		super.fireTreeCollapsed(event);
		((HelpTreeLabelProvider) getLabelProvider()).changeSomeState(event
			.getElement(), COLLAPSED);
	}
	/**
	 * Überschreibt die Selection Funktion, sodass eine "NullPointerException"
	 * nur geloggt und nicht weitergeworfen wird.
	 */
	@Override
	protected void fireSelectionChanged(SelectionChangedEvent event) {
		// Only a NullPointerException from the listeners is logged and swallowed; any other
		// exception still propagates to the caller.
		try{
			super.fireSelectionChanged(event);
		}catch(NullPointerException e){
			LOG.error(e);
		}
	}
}
