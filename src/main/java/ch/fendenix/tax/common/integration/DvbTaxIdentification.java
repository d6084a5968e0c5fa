package ch.fendenix.tax.common.integration;

import java.io.Serializable;

/**
 * Identification returned by a successful login.
 */
public interface DvbTaxIdentification extends Serializable {

	/**
	 * @return true when the session runs in demo mode
	 */
	boolean isDemoMode();

	/**
	 * @return the tax year of the declaration
	 */
	int getSteuerjahr();
}
