package ch.fendenix.tax.common.engine.wizarddisplay;

import java.util.Objects;

/**
 * Identifies a displayed item across display rebuilds, so the UI can reuse its controls. Two ids are equal when scope
 * (page or form key, or a builder name) and local part (data-model key or path) are equal.
 */
public final class DisplayItemUniqueID {

	private final String scope;
	private final String local;

	/**
	 * @param scope the page/form key or other name space of the id
	 * @param local the part unique within the scope
	 */
	public DisplayItemUniqueID(String scope, String local) {
		this.scope = scope;
		this.local = local;
	}

	/**
	 * @param suffix text appended to the local part
	 * @return a new id in the same scope whose local part ends with {@code suffix}
	 */
	public DisplayItemUniqueID appendLocal(String suffix) {
		// The result equals an id built directly from scope and local + suffix.
		return new DisplayItemUniqueID(scope, local + suffix);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof DisplayItemUniqueID)) {
			return false;
		}
		DisplayItemUniqueID other = (DisplayItemUniqueID) obj;
		// Objects.equals lets a null scope or local compare equal to another null.
		return Objects.equals(scope, other.scope) && Objects.equals(local, other.local);
	}

	@Override
	public int hashCode() {
		// Hashes the same two fields equals compares, so equal ids hash alike.
		return Objects.hash(scope, local);
	}

	/**
	 * @return {@code scope/local}
	 */
	@Override
	public String toString() {
		// Different ids can print alike, e.g. a/b with c and a with b/c, so this string is not a
		// key.
		return scope + '/' + local;
	}
}
