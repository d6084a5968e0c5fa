/*
 * Holds a password as authentication data under the AuthenticationData contract; the value is set
 * once in the constructor and only read afterwards.
 */
package ch.fendenix.tax.common.presentation.bd.cd;

import ch.fendenix.tax.common.presentation.bd.AuthenticationData;

import org.checkerframework.checker.nullness.qual.NonNull;

public class CDAuthenticationData implements AuthenticationData {

	private static final long serialVersionUID = 1L;

	@NonNull
	final String password;

	public CDAuthenticationData(@NonNull String password) {
		this.password = password;
	}

	public @NonNull String getPassword() {
		return password;
	}

}
