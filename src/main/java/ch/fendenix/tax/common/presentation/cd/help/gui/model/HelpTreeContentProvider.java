/*
 * Supplies a JFace tree viewer with a hierarchy of help topics. The input and every node are cast
 * to IHelpTopic, and a node's children are the entries of its getItems() list. Parents come from
 * the topic's own getParent(), and the provider keeps no state, so dispose and inputChanged have
 * nothing to do.
 */
package ch.fendenix.tax.common.presentation.cd.help.gui.model;

import ch.fendenix.tax.common.presentation.cd.help.model.IHelpTopic;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class HelpTreeContentProvider implements ITreeContentProvider {

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ITreeContentProvider#getChildren(java.lang.Object)
	 */
	@Override
	public Object[] getChildren(Object parentElement) {
		// Each call builds a fresh array from the topic's item list; an element that is not an
		// IHelpTopic throws ClassCastException here.
		return ((IHelpTopic) parentElement).getItems().toArray();
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ITreeContentProvider#getParent(java.lang.Object)
	 */
	@Override
	public Object getParent(Object element) {
		IHelpTopic topic = (IHelpTopic) element;
		// Casting null succeeds, so a null element reaches this check and gets no parent instead
		// of a NullPointerException.
		if (topic == null) {
			return null;
		} else {
			return topic.getParent();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ITreeContentProvider#hasChildren(java.lang.Object)
	 */
	@Override
	public boolean hasChildren(Object element) {
		// TODO Casting entfernen
		if (!((IHelpTopic) element).getItems().isEmpty()) {
			// Kept in line with getChildren: true exactly when getChildren would return a
			// non-empty array.
			return true;
		} else {
			return false;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java.lang.Object)
	 */
	@Override
	public Object[] getElements(Object inputElement) {
		// The top-level rows are the input topic's items, so the input topic itself never appears
		// as a node.
		return ((IHelpTopic) inputElement).getItems().toArray();
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IContentProvider#dispose()
	 */
	@Override
	public void dispose() {
		// nothing to do here
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer,
	 * java.lang.Object, java.lang.Object)
	 */
	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// nothing to do here
	}

}
