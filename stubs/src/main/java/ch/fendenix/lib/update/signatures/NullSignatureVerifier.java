// Stand-in for the maker's update library, written from the callers in the product code.
package ch.fendenix.lib.update.signatures;

/**
 * Accepts every file; with it no signature files are fetched.
 */
public class NullSignatureVerifier implements SignatureVerifier {

	@Override
	public void verify(byte[] data, byte[] signature) {
		// accepts everything
	}
}
