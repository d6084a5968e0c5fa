/*
 * Checked exception carrying a message text and optional cause; it implements UserMessageHolder
 * without supplying any message keys.
 */
package ch.fendenix.tax.common.presentation.cd.util;

import ch.fendenix.tax.common.presentation.common.util.UserMessageHolder;

import org.checkerframework.checker.nullness.qual.Nullable;

public class OpenException
	extends Exception
	implements UserMessageHolder
{

	public OpenException(String message) {
		super(message);
	}

	public OpenException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Every UserMessageHolder getter here returns null, so this exception provides no short or
	 * long message key and no arguments for either.
	 */
	@Override
	public @Nullable String getShortMessageKey() {
		return null;
	}

	@Override
	public @Nullable Object[] getShortMessageArgs() {
		return null;
	}

	@Override
	public @Nullable String getMessageKey() {
		return null;
	}

	@Override
	public @Nullable Object[] getMessageArgs() {
		return null;
	}
}
