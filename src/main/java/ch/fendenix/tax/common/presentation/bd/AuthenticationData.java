package ch.fendenix.tax.common.presentation.bd;

import java.io.Serializable;

/**
 * Marker for the credentials handed to {@link DvbTaxSession#login(AuthenticationData)}; each kind
 * of session defines its own implementation.
 */
public interface AuthenticationData extends Serializable {
}
