// Stand-in for the maker's update library, written from the callers in the product code.
package ch.fendenix.lib.update.type;

import ch.fendenix.lib.update.signatures.SignatureVerifier;
import ch.fendenix.lib.update.signatures.TrustManagerProvider;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Where the update site lives and how its files are checked. Only stores the values: it is built
 * in a static initializer, also when no update server is configured (null values, port 0).
 */
public class UpdateConfig {

	private final @Nullable String protocol;
	private final @Nullable String server;
	private final int port;
	private final @Nullable String path;
	private final SignatureVerifier signatureVerifier;
	private final TrustManagerProvider trustManagerProvider;
	private final String signatureFileExtension;

	/**
	 * @param protocol http or https
	 * @param server host name of the update site
	 * @param port port, 0 or less for the protocol's default
	 * @param path path of the update site on the server
	 * @param signatureVerifier checks the downloaded files
	 * @param trustManagerProvider trust managers for https
	 * @param signatureFileExtension extension of the signature file beside each file, e.g. ".dsig"
	 */
	public UpdateConfig(@Nullable String protocol, @Nullable String server, int port, @Nullable String path,
			SignatureVerifier signatureVerifier, TrustManagerProvider trustManagerProvider,
			String signatureFileExtension) {
		this.protocol = protocol;
		this.server = server;
		this.port = port;
		this.path = path;
		this.signatureVerifier = signatureVerifier;
		this.trustManagerProvider = trustManagerProvider;
		this.signatureFileExtension = signatureFileExtension;
	}

	/** @return the protocol, http when unset */
	public String getProtocol() {
		return protocol == null || protocol.isEmpty() ? "http" : protocol;
	}

	/** @return the server, null when no update site is configured */
	public @Nullable String getServer() {
		return server;
	}

	/** @return the port, 0 or less for the default */
	public int getPort() {
		return port;
	}

	/** @return the path on the server, may be null */
	public @Nullable String getPath() {
		return path;
	}

	/** @return the signature verifier */
	public SignatureVerifier getSignatureVerifier() {
		return signatureVerifier;
	}

	/** @return the trust manager provider for https */
	public TrustManagerProvider getTrustManagerProvider() {
		return trustManagerProvider;
	}

	/** @return the extension of signature files */
	public String getSignatureFileExtension() {
		return signatureFileExtension;
	}
}
