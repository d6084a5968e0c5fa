package ch.fendenix.tax.common.presentation.cd.wizard;

import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO;

import java.util.Collections;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Input of the wizard navigation tree: holds the navigation shown, whose items are the top level of
 * the tree.
 */
public class RootElement {

	private WizardDisplayInfoDTO.@Nullable NavigationDTO current;

	/**
	 * @param navigation the navigation to show, may be null
	 */
	public RootElement(WizardDisplayInfoDTO.@Nullable NavigationDTO navigation) {
		this.current = navigation;
	}

	public WizardDisplayInfoDTO.@Nullable NavigationDTO getCurrent() {
		return current;
	}

	/**
	 * @param navigation the navigation to show from now on, may be null
	 */
	public void update(WizardDisplayInfoDTO.@Nullable NavigationDTO navigation) {
		// The navigation is replaced in place, so the same RootElement can stay the input of the
		// tree.
		this.current = navigation;
	}

	/**
	 * @return the top-level items, none without a navigation
	 */
	public Iterable<WizardDisplayInfoDTO.NavigationsItemDTO> getChildren() {
		// A missing navigation and a navigation without children both give an empty list, so
		// callers can iterate without null checks.
		if (current == null || current.getChildren() == null) {
			return Collections.emptyList();
		}
		return current.getChildren();
	}
}
