package ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.resolvers;

import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.PdfPrinterInput;

import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Table cells by row position: the field {@code <table>#<n>.<column>} (e.g.
 * {@code Kinder.Kind#2.Name}) gets the cell of the n-th present row of the table (rows in index
 * order, so gaps in the row indices are skipped); "" when the table has fewer rows.
 */
public class NestedTableResolver implements Resolver {

	private static final Pattern FIELD = Pattern.compile("(.+)#(\\d+)\\.(.+)");

	@Override
	public boolean accepts(String fieldName) {
		return FIELD.matcher(fieldName).matches();
	}

	@Override
	public String resolve(String fieldName, PdfPrinterInput input) {
		Matcher m = FIELD.matcher(fieldName);
		if (!m.matches()) {
			return "";
		}
		// Kinder.Kind#2.Name gives the prefix "Kinder.Kind[", the position 2 and the column Name.
		String table = m.group(1) + "[";
		TreeSet<Integer> rows = new TreeSet<>();
		for (String key : input.getDataModel().keySet()) {
			int end = key.indexOf(']', table.length());
			// end > table.length() rules out an empty index such as Kinder.Kind[]; a non-numeric
			// index fails parsing and is skipped.
			if (key.startsWith(table) && end > table.length()) {
				try {
					rows.add(Integer.valueOf(key.substring(table.length(), end)));
				} catch (NumberFormatException e) {
					// not a row of this table
				}
			}
		}
		int position = Integer.parseInt(m.group(2));
		if (position < 1 || position > rows.size()) {
			return "";
		}
		// With rows 1, 3 and 7 present, position 2 gives row 3.
		Integer row = rows.stream().skip(position - 1L).findFirst().get();
		return DataModelResolver.render(table + row + "]." + m.group(3), input);
	}
}
