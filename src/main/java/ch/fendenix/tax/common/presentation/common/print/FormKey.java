package ch.fendenix.tax.common.presentation.common.print;

import java.util.Objects;

/**
 * Names one form of the declaration: an expert form (by its access key) or a wizard page (by its
 * id).
 */
public class FormKey {

	/** Type of an expert form. */
	public static final int EXPERT = 1;

	/** Type of a wizard page. */
	public static final int WIZARD = 2;

	private final String key;
	private final int type;

	/**
	 * @param key the form access key or the wizard page id
	 * @param type {@link #EXPERT} or {@link #WIZARD}
	 */
	public FormKey(String key, int type) {
		this.key = key;
		this.type = type;
	}

	/**
	 * @return the form access key or the wizard page id
	 */
	public String getKey() {
		return key;
	}

	/**
	 * @return {@link #EXPERT} or {@link #WIZARD}
	 */
	public int getType() {
		return type;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof FormKey && ((FormKey) obj).key.equals(key) && ((FormKey) obj).type == type;
	}

	@Override
	public int hashCode() {
		return Objects.hash(key, Integer.valueOf(type));
	}
}
