package ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.resolvers;

import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.PdfPrinterInput;

/**
 * Yes/no boxes of a boolean item: the field {@code <data-model key>:true} or
 * {@code <data-model key>:false} gets "X" when the item has that value, else "".
 */
public abstract class CheckboxResolver implements Resolver {

	private static final String CHECKED = "X";

	private final String suffix;
	private final Boolean checkedValue;

	/**
	 * @param checkedValue the value of the item that checks the box
	 */
	protected CheckboxResolver(boolean checkedValue) {
		this.checkedValue = Boolean.valueOf(checkedValue);
		// The suffix is ":true" or ":false" from the boolean's string form, so field names must be
		// lower case.
		this.suffix = ":" + checkedValue;
	}

	@Override
	public boolean accepts(String fieldName) {
		return fieldName.endsWith(suffix);
	}

	@Override
	public String resolve(String fieldName, PdfPrinterInput input) {
		String dmk = fieldName.substring(0, fieldName.length() - suffix.length());
		// Boolean.equals only matches a Boolean, so a missing item or a value such as the string
		// "true" checks neither box.
		return checkedValue.equals(DataModelResolver.value(input, dmk)) ? CHECKED : "";
	}

	/**
	 * The box {@code <data-model key>:true}: checked when the item is true.
	 */
	public static class CheckboxTrueResolver extends CheckboxResolver {

		/**
		 * Creates the resolver.
		 */
		public CheckboxTrueResolver() {
			super(true);
		}
	}

	/**
	 * The box {@code <data-model key>:false}: checked when the item is false.
	 */
	public static class CheckboxFalseResolver extends CheckboxResolver {

		/**
		 * Creates the resolver.
		 */
		public CheckboxFalseResolver() {
			super(false);
		}
	}
}
