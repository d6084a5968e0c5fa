// Stand-in for the maker's update library, written from the callers in the product code.
package ch.fendenix.lib.update.signatures;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * The JDK's default trust managers (its cacerts).
 */
public class JDKTrustManagerProvider implements TrustManagerProvider {

	@Override
	public TrustManager[] getTrustManagers() throws GeneralSecurityException {
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init((KeyStore) null);
		return factory.getTrustManagers();
	}
}
