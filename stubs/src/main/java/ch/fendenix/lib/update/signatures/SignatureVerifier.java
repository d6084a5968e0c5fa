// Stand-in for the maker's update library, written from the callers in the product code.
package ch.fendenix.lib.update.signatures;

import java.security.SignatureException;

/**
 * Checks a downloaded file against its signature file.
 */
public interface SignatureVerifier {

	/**
	 * @param data the file content
	 * @param signature the content of the signature file
	 * @throws SignatureException if the signature does not match
	 */
	void verify(byte[] data, byte[] signature) throws SignatureException;
}
