package ch.fendenix.tax.common.presentation.cd.action;

import ch.fendenix.tax.common.presentation.cd.Messages;
import ch.fendenix.tax.common.presentation.cd.util.GuiUtil;
import ch.fendenix.tax.common.presentation.cd.util.OsSupport;

import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;

/**
 * Abstract base class for Actions.
 */
public abstract class ActionBase extends Action {
	/** Pattern for Ctrl. */
	private static final Pattern CTRL_PATTERN = Pattern.compile("Ctrl");

	/** Key for localization. */
	private final @NonNull String name;

	/**
	 * Default constructor.
	 * @param nlskey <code>String</code>: Text key for getText() from Messages
	 */
	protected ActionBase(final String nlskey) {
		this(nlskey, null, null);
	}

	/**
	 * Default constructor.
	 * @param nlsKey <code>String</code>: Text key for getText() from Messages
	 * @param shortcut <code>String</code>: shortcut for action
	 * @param iconKey <code>String</code>: possibly iconKey
	 */
	protected ActionBase(@NonNull final String nlsKey, @Nullable final String shortcut, @Nullable final String iconKey) {
		this(nlsKey, shortcut, iconKey, IAction.AS_UNSPECIFIED);
	}

	/**
	 * Default constructor.
	 * @param nlsKey <code>String</code>: Text key for getText() from Messages
	 * @param shortcut <code>String</code>: shortcut for action
	 * @param iconKey <code>String</code>: possibly iconKey
	 * @param btnStyle <code>int</code>: style for button
	 */
	protected ActionBase(@NonNull final String nlsKey, final @Nullable String shortcut, @Nullable final String iconKey,
		final int btnStyle) {
		// The text is passed as null because getText is overridden to translate the key on every
		// call.
		super(null, btnStyle);
		this.name = nlsKey;
		String sShortcut = shortcut;
		if (sShortcut != null && !sShortcut.isEmpty()) {
			// On macOS a "Ctrl" shortcut is rewritten to "Command" before it is converted, so
			// "Ctrl+S" becomes "Command+S".
			if (OsSupport.isMacOs()) {
				sShortcut = CTRL_PATTERN.matcher(sShortcut).replaceAll("Command");
			}
			setAccelerator(convertAccelerator(sShortcut));
		}
		if (iconKey != null) {
			ImageRegistry imReg = GuiUtil.getImageRegistry();
			setImageDescriptor(imReg.getDescriptor(iconKey));
			// A disabled image is optional and is looked up under the icon key plus ".disabled".
			ImageDescriptor disabled = imReg.getDescriptor(iconKey + ".disabled");
			if (disabled != null) {
				setDisabledImageDescriptor(disabled);
			}
		}
	}

	/**
	 * @return <code>String</code>: nls key of action
	 */
	public String getNlsKey() {
		return name;
	}

	@Override
	public String getText() {
		// Translated on every call, so a change of language takes effect without rebuilding the
		// action.
		return Messages.configurableTranslate(name);
	}

	@Override
	public String getToolTipText() {
		return getText();
	}

	/**
	 * Runs the action; the source data is ignored by default.
	 * @param data <code>Object</code>: source data of the call
	 */
	public void run(Object data) {
		// Subclasses that need the table viewer or other source data override this; by default the
		// argument is dropped.
		run();
	}

	/**
	 * @return <code>String</code>: fully qualified class name of the action
	 */
	public @NonNull String getId() {
		// The id is the class name, so two instances of the same class share one id.
		return this.getClass().getName();
	}
}
