/*
 * Holds the print entries, renderer configuration and label for one printable UI action, where the
 * entries may come from several document ids. MixedFilePrintFormAction reads the entries and the
 * configuration to build one combined PDF. All three fields are final, and the entry list is kept
 * exactly as passed, not copied, so later changes to the caller's list are visible here.
 */
package ch.fendenix.tax.common.presentation.cd.action;

import ch.fendenix.tax.common.presentation.common.print.FormRendererConfiguration;
import ch.fendenix.tax.common.printing.PrintEntry;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * An action within the UI that is directly printable. Unlike {@link PrintableAction} it has the option to mix
 * together multiple dokument ids.
 */
public class MixedPrintableAction {
	private final @NonNull List<PrintEntry> entries;
	private final @NonNull FormRendererConfiguration rendererConfiguration;
	private final @NonNull String label;

	/**
	 * Rejects a null list or configuration with NullPointerException; the label defaults to the
	 * empty string.
	 */
	public MixedPrintableAction(@NonNull List<PrintEntry> entries, @NonNull FormRendererConfiguration rendererConfiguration) {
		this.entries = Objects.requireNonNull(entries);
		this.rendererConfiguration = Objects.requireNonNull(rendererConfiguration);
		this.label = "";
	}

	/**
	 * All three arguments must be non-null, or construction fails with NullPointerException.
	 */
	public MixedPrintableAction(@NonNull List<PrintEntry> entries, @NonNull FormRendererConfiguration rendererConfiguration, @NonNull String label) {
		this.entries = Objects.requireNonNull(entries);
		this.rendererConfiguration = Objects.requireNonNull(rendererConfiguration);
		this.label = Objects.requireNonNull(label);
	}

	/**
	 * Wraps the single entry in an immutable one-element list and delegates the null checks to the
	 * list constructor.
	 */
	public MixedPrintableAction(@NonNull PrintEntry entry, @NonNull FormRendererConfiguration rendererConfiguration) {
		this(Collections.singletonList(entry), rendererConfiguration);
	}

	public MixedPrintableAction(@NonNull PrintEntry entry, @NonNull FormRendererConfiguration rendererConfiguration, @NonNull String label) {
		this(Collections.singletonList(entry), rendererConfiguration, label);
	}

	public @NonNull List<PrintEntry> getPrintEntries() {
		return entries;
	}

	public FormRendererConfiguration getRendererConfiguration() {
		return rendererConfiguration;
	}

	public @NonNull String getLabel() {
		return label;
	}

}
