package ch.fendenix.tax.common.presentation.cd.action.menu;

/**
 * The "start" link of the welcome page (https://start.cmd/): starts a new declaration, as File > New.
 */
public class FileStartAction extends FileNewAction {

	/**
	 * Creates the action.
	 */
	public FileStartAction() {
		// Nothing is added; run is inherited from File > New unchanged.
		super();
	}
}
