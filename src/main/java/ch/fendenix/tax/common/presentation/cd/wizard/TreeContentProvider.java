/*
 * Supplies a JFace tree viewer with the wizard navigation. getElements takes the top-level items
 * from a RootElement input and getChildren the children of a navigation item; both pass through
 * visible. inputChanged keeps the input so getParent can search the tree from the top, since an
 * item holds no link to its parent. hasChildren reuses getChildren, so an item whose children are
 * all hidden gets no expand arrow.
 */
package ch.fendenix.tax.common.presentation.cd.wizard;

import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO;

import java.util.ArrayList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Content of the wizard navigation tree: the items of the {@link RootElement} and their children;
 * items in state 12 are hidden.
 */
public class TreeContentProvider implements ITreeContentProvider {

	/** The input of the tree, searched for the parent of an item. */
	private @Nullable RootElement root;

	@Override
	public void inputChanged(Viewer viewer, @Nullable Object oldInput, @Nullable Object newInput) {
		// Any other input, null included, clears root, and getParent then returns null for
		// everything.
		root = newInput instanceof RootElement ? (RootElement) newInput : null;
	}

	@Override
	public Object[] getElements(Object input) {
		if (input instanceof RootElement) {
			return visible(((RootElement) input).getChildren());
		}
		return new Object[0];
	}

	@Override
	public Object[] getChildren(Object element) {
		if (element instanceof WizardDisplayInfoDTO.NavigationsItemDTO
			&& ((WizardDisplayInfoDTO.NavigationsItemDTO) element).getChildren() != null) {
			return visible(((WizardDisplayInfoDTO.NavigationsItemDTO) element).getChildren());
		}
		return new Object[0];
	}

	/**
	 * Needed to select an item whose parent is not expanded yet.
	 */
	@Override
	public @Nullable Object getParent(Object element) {
		// The search starts with a null parent, so a top-level item gets null as its parent.
		return root == null ? null : findParent(root.getChildren(), null, element);
	}

	@Override
	public boolean hasChildren(Object element) {
		return getChildren(element).length > 0;
	}

	private static @Nullable Object findParent(@Nullable Iterable<WizardDisplayInfoDTO.NavigationsItemDTO> items,
		@Nullable Object parent, Object element) {
		if (items == null) {
			return null;
		}
		for (WizardDisplayInfoDTO.NavigationsItemDTO item : items) {
			// Matches by identity, so only the same DTO instance the viewer holds is found.
			if (item == element) {
				return parent;
			}
			// Depth first: for C below B below A, the call on A's children recurses into B's
			// children, finds C there and returns B.
			Object found = findParent(item.getChildren(), item, element);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static Object[] visible(Iterable<WizardDisplayInfoDTO.NavigationsItemDTO> items) {
		List<Object> result = new ArrayList<>();
		for (WizardDisplayInfoDTO.NavigationsItemDTO item : items) {
			// Only the lists given to the viewer are filtered; findParent walks the unfiltered
			// children.
			if (item.getState() != 12) {
				result.add(item);
			}
		}
		return result.toArray();
	}
}
