package ch.fendenix.tax.common.presentation.cd.util;

import java.util.HashMap;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registry of the commands that form buttons run, by the button's uri (e.g. "/recalc.cmd").
 */
public final class ButtonCommands {

	private static final Logger LOG = LoggerFactory.getLogger(ButtonCommands.class);

	/**
	 * This is a plain HashMap. Every access goes through the synchronized static methods, so all
	 * of them share the class lock.
	 */
	private static final Map<String, ButtonCommand> COMMANDS = new HashMap<>();

	private ButtonCommands() {
		// static only
	}

	/**
	 * Registers a command for a uri.
	 *
	 * @param uri uri of the button
	 * @param command command to run
	 * @param overwrite whether an already registered command for the uri is replaced
	 */
	public static synchronized void register(final String uri, final ButtonCommand command, final boolean overwrite) {
		// Without overwrite, the first registration for a uri wins; later ones are only logged and
		// dropped.
		if (!overwrite && COMMANDS.containsKey(uri)) {
			LOG.debug("Command for {} already registered, kept", uri);
			return;
		}
		COMMANDS.put(uri, command);
	}

	/**
	 * @param uri uri of the button
	 * @return the command registered for the uri, or null
	 */
	public static synchronized @Nullable ButtonCommand get(@Nullable final String uri) {
		// A null uri gives null without reaching the map.
		return uri == null ? null : COMMANDS.get(uri);
	}
}
