package ch.fendenix.tax.common.presentation.common.util;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Implemented by exceptions that carry their own resource keys for an error dialog: the short
 * message is the title, the message the text. A null key lets the dialog use its default.
 */
public interface UserMessageHolder {

	@Nullable String getShortMessageKey();

	/**
	 * Each args getter supplies the arguments for the key getter just above it.
	 */
	@Nullable Object[] getShortMessageArgs();

	@Nullable String getMessageKey();

	@Nullable Object[] getMessageArgs();
}
