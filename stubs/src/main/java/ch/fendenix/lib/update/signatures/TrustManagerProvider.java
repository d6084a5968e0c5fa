// Stand-in for the maker's update library, written from the callers in the product code.
package ch.fendenix.lib.update.signatures;

import java.security.GeneralSecurityException;

import javax.net.ssl.TrustManager;

/**
 * Supplies the trust managers for https connections to the update site.
 */
public interface TrustManagerProvider {

	/**
	 * @return the trust managers
	 * @throws GeneralSecurityException if they cannot be built
	 */
	TrustManager[] getTrustManagers() throws GeneralSecurityException;
}
