package ch.fendenix.tax.common.presentation.common.print;

/**
 * How printed forms look: whether every page carries the copy mark. Immutable.
 */
public class FormRendererConfiguration {

	private final boolean copyWatermark;

	/**
	 * The default configuration: no copy mark.
	 */
	public FormRendererConfiguration() {
		this(false);
	}

	private FormRendererConfiguration(boolean copyWatermark) {
		this.copyWatermark = copyWatermark;
	}

	/**
	 * @param copy whether every page carries the copy mark ({@code label.print.kopie})
	 * @return a configuration like this one with the given copy mark setting
	 */
	public FormRendererConfiguration withCopyWatermark(boolean copy) {
		// Returns a new instance, so a shared configuration never changes; the copy mark is the
		// only setting to carry.
		return new FormRendererConfiguration(copy);
	}

	/**
	 * @return whether every page carries the copy mark
	 */
	public boolean isCopyWatermark() {
		return copyWatermark;
	}
}
