package ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Identifies a printed document (one form of the declaration) and its place in the printout.
 * Equal by id; ordered by print order, then id.
 */
public class DokumentId implements Comparable<DokumentId> {

	private final String id;
	private final int order;

	/**
	 * @param id the document id, e.g. {@code hauptformular}
	 * @param order the place in the printout, lower first
	 */
	public DokumentId(String id, int order) {
		this.id = id;
		this.order = order;
	}

	@Override
	public int compareTo(@NonNull DokumentId other) {
		int cmp = Integer.compare(order, other.order);
		// Ties on order fall back to the id, so two documents with the same order stay apart in a
		// TreeSet.
		return cmp != 0 ? cmp : id.compareTo(other.id);
	}

	@Override
	public boolean equals(Object obj) {
		// Equality and hash use the id only, so the same id with another order is the same map
		// key.
		return obj instanceof DokumentId && ((DokumentId) obj).id.equals(id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return id;
	}
}
