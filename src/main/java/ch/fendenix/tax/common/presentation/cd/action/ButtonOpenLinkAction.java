package ch.fendenix.tax.common.presentation.cd.action;

import ch.fendenix.tax.common.presentation.cd.Messages;
import ch.fendenix.tax.common.presentation.cd.items.IButtonItem;
import ch.fendenix.tax.common.presentation.cd.util.ButtonCommand;

import org.eclipse.swt.program.Program;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Action zum Öffnen eines Links im Default-Browser.
 */
public class ButtonOpenLinkAction extends ActionBase implements ButtonCommand {

	/** Loggerinstance. */
	private static final Logger LOG = LoggerFactory.getLogger(ButtonOpenLinkAction.class);

	/** Pfad zum zu öffnenden Link. */
	private final String url;

	/** Translation */
	private boolean translate = false;
	/**
	 * @param url <code>String</code>: URL des zu öffnenden Links.
	 */
	public ButtonOpenLinkAction(final String url) {
		super("button.open.link", null, "icon.link.www");
		this.url = url;
	}

	/**
	 * @param url <code>String</code>: URL des zu öffnenden Links.
	 * @param translate <code>boolean</code>: translates or not.
	 */
	public ButtonOpenLinkAction(final String url, final boolean translate) {
		super("button.open.link", null, "icon.link.www");
		this.translate = translate;
		this.url = url;
	}

	/**
	 * @param name <code>String</code>: displayed name of the link.
	 * @param url <code>String</code>: URL des zu öffnenden Links.
	 * @param icon <code>String</code>: displayed name of link icon.
	 * @param translate <code>boolean</code>: translates or not.
	 */
	public ButtonOpenLinkAction(final String name, final String url, final String icon, final boolean translate) {
		super(name, null, icon);
		this.translate = translate;
		this.url = url;
	}

	@Override
	public void run() {
		doAction();
	}

	@Override
	public void execute(final IButtonItem buttonDTO) {
		doAction();
	}

	@Override
	public void init(final IButtonItem buttonDTO) {
		// do nothing
	}
	public void doAction() {
		try {
			// Launch failures are only logged; the user gets no dialog.
			Program.launch(getUrl());
		} catch (Exception e) {
			LOG.error("Error on launching URL " + getUrl() + ": ", e);
		}
	}

	private String getUrl() {
		// When translate is set, the url field is a message key and the launched link is its
		// translation.
		if (translate) {
			return Messages.configurableTranslate(url);
		} else {
			return url;
		}
	}
}
