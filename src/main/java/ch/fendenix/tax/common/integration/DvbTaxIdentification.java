package ch.fendenix.tax.common.integration;

import java.io.Serializable;

/**
 * Identification returned by a successful login.
 */
public interface DvbTaxIdentification extends Serializable {

	/**
	 * @return the tax year of the declaration
	 */
	int getSteuerjahr();
}
