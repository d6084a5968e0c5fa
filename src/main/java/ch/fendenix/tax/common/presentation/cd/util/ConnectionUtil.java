/*
 * Reads proxy settings from TaxmeConfig and installs a JVM-wide default ProxySelector. That
 * selector is either a direct one, one detected from the platform's settings, or one fixed to a
 * host and port. It also installs a default Authenticator that first answers proxy credential
 * requests with stored credentials and otherwise prompts the user on the SWT UI thread.
 * Credentials the user chooses to keep are encrypted, Base64-encoded and written to the config.
 * The one cipher key is built at class load and shared by encrypt and decrypt. configure() applies
 * both the selector and the authenticator, while setProxyConfig persists the settings and
 * reapplies only the selector.
 */
package ch.fendenix.tax.common.presentation.cd.util;

import ch.fendenix.tax.common.presentation.cd.TaxmeConfig;
import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.dialog.AuthenticationDialog;

import com.github.markusbernhardt.proxy.ProxySearch;
import com.github.markusbernhardt.proxy.selector.direct.NoProxySelector;
import com.github.markusbernhardt.proxy.selector.fixed.FixedProxySelector;
import com.github.markusbernhardt.proxy.util.PlatformUtil;

import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.ProxySelector;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Display;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class allowing to set up the connection to the internet.
 */
public final class ConnectionUtil {

	private static final Logger LOG = LoggerFactory.getLogger(ConnectionUtil.class);

	// configuration keys
	private static final String CONFIG_PROXY_PORT = "update.proxy.port";
	private static final String CONFIG_PROXY_HOST = "update.proxy.host";
	private static final String CONFIG_PROXY_AVAILABLE = "update.proxy.available";
	private static final String CONFIG_PROXY_PASSWORD = "update.proxy.password";
	private static final String CONFIG_PROXY_SYSTEM = "update.proxy.useSystemProxy";
	private static final String CONFIG_PROXY_USER = "update.proxy.user";

	// saved credentials encoding
	private static final String CRYPTO_ENCODING = "ISO-8859-1";
	/**
	 * No mode or padding is given, so the provider's defaults apply; encrypt and decrypt must keep
	 * the same transformation or stored values will no longer decrypt.
	 */
	private static final String CRYPTO_ALGORITHM = "DESede";
	/**
	 * DESedeKeySpec needs at least 24 bytes, and this array has exactly 24.
	 */
	private static final byte[] KEY = {
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	// key used to encrypt the saved credentials
	private static SecretKey secret = null;
	static {
		// Runs once at class load; if any of these steps fails, the error is logged and secret
		// stays null.
		try {
			final SecretKeyFactory skf = SecretKeyFactory.getInstance(CRYPTO_ALGORITHM);
			secret = skf.generateSecret(new DESedeKeySpec(KEY));
		} catch (InvalidKeyException e) {
			LOG.error("Could not generate secret key (DES): ", e);
		} catch (NoSuchAlgorithmException e) {
			LOG.error("Could not generate secret key (DES): ", e);
		} catch (InvalidKeySpecException e) {
			LOG.error("Could not generate secret key (DES): ", e);
		}
	}

	private ConnectionUtil() {
		// utility class
	}


	/**
	 * Configures the proxy settings for the application.
	 */
	public static void configure() {
		final ProxyConfig config = getProxyConfig();
		LOG.info("Applying proxy configuration from saved settings: {}", config);

		// The selector is installed before the authenticator, so both are in place before any
		// later connection uses them.
		configureProxy(config);
		configureAuthenticator();
	}

	private static void configureProxy(ProxyConfig config) {
		// Stays the direct selector when config is null or the proxy is disabled, e.g.
		// available=false gives direct connections whatever host and port are stored.
		ProxySelector selector = NoProxySelector.getInstance();

		// use proxy selector of library
		if (config != null && config.isProxyEnabled()) {
			if (config.isSystemSettingsEnabled()) {
				final ProxySearch ps = new ProxySearch();
				final PlatformUtil.Platform platform = PlatformUtil.getCurrentPlattform();
				// include only platform-specific strategies
				if (platform == PlatformUtil.Platform.WIN) {
					ps.addStrategy(ProxySearch.Strategy.IE);
					ps.addStrategy(ProxySearch.Strategy.FIREFOX);
					ps.addStrategy(ProxySearch.Strategy.JAVA);
				} else if (platform == PlatformUtil.Platform.LINUX) {
					ps.addStrategy(ProxySearch.Strategy.GNOME);
					ps.addStrategy(ProxySearch.Strategy.KDE);
					ps.addStrategy(ProxySearch.Strategy.FIREFOX);
				} else {
					ps.addStrategy(ProxySearch.Strategy.OS_DEFAULT);
				}
				selector = ps.getProxySelector();
			} else {
				// A null host is passed as an empty string; the port comes from the config
				// unchanged.
				selector = new FixedProxySelector(
						config.getHost() == null ? "" : config.getHost(),
								config.getPort());
			}
		}

		// ProxySelector.setDefault is process-wide, so every later URL connection in the JVM uses
		// this selector.
		ProxySelector.setDefault(selector);
	}

	/**
	 * Returns the current proxy configuration.
	 *
	 * @return the current proxy configuration
	 */
	public static ProxyConfig getProxyConfig() {
		return new ProxyConfig(
				TaxmeConfig.getBoolean(CONFIG_PROXY_AVAILABLE),
				TaxmeConfig.getBoolean(CONFIG_PROXY_SYSTEM),
				TaxmeConfig.getString(CONFIG_PROXY_HOST),
				TaxmeConfig.getInt(CONFIG_PROXY_PORT));
	}

	/**
	 * Updates the proxy configuration in the config files and applies the new proxy settings.
	 * The authenticator is not reconfigured.
	 * @param conf the new configuration
	 */
	public static void setProxyConfig(ProxyConfig conf) {
		LOG.info("Persisting and applying new proxy settings: {}", conf);

		// Booleans and the port are stored as their String.valueOf text, e.g. "true" or "8080",
		// and read back by getProxyConfig through getBoolean and getInt.
		TaxmeConfig.setValue(CONFIG_PROXY_AVAILABLE, String.valueOf(conf.isProxyEnabled()));
		TaxmeConfig.setValue(CONFIG_PROXY_SYSTEM, String.valueOf(conf.isSystemSettingsEnabled()));
		TaxmeConfig.setValue(CONFIG_PROXY_HOST, conf.getHost());
		TaxmeConfig.setValue(CONFIG_PROXY_PORT, String.valueOf(conf.getPort()));
		configureProxy(conf);
	}

	private static void configureAuthenticator() {
		// Each call installs a new authenticator, which reloads the saved credentials and starts
		// again with firstRun true.
		Authenticator.setDefault(new SWTDialogAuthenticator());
	}

	private static void saveAuthentication(PasswordAuthentication auth) {
		// Only checked when assertions are enabled.
		assert auth != null;

		// User name and password are encrypted separately, and the password char array is turned
		// into a String before encrypting.
		TaxmeConfig.setValue(CONFIG_PROXY_USER, encrypt(auth.getUserName()));
		TaxmeConfig.setValue(CONFIG_PROXY_PASSWORD, encrypt(new String(auth.getPassword())));
	}

	private static PasswordAuthentication loadAuthentication() {
		// A missing key decrypts to null, but a stored value that fails to decrypt gives "", so a
		// saved authentication is still returned with an empty user name.
		final String user = decrypt(TaxmeConfig.getString(CONFIG_PROXY_USER));
		final String pw = decrypt(TaxmeConfig.getString(CONFIG_PROXY_PASSWORD));
		if (user != null) {
			// A saved user without a readable password gets an empty password rather than null.
			return new PasswordAuthentication(user, pw == null ? new char[0] : pw.toCharArray());
		} else {
			return null;
		}
	}

	private static String encrypt(String pw) {
		if (pw == null) {
			return null;
		}

		try {
			final Cipher cipher = Cipher.getInstance(CRYPTO_ALGORITHM);
			cipher.init(Cipher.ENCRYPT_MODE, secret);
			// Text is turned into bytes as ISO-8859-1, so characters outside Latin-1 are replaced
			// by '?' and do not survive the round trip.
			final byte[] enc = cipher.doFinal(pw.getBytes(CRYPTO_ENCODING));
			return Base64.encodeBase64String(enc);
		} catch (InvalidKeyException e) {
			LOG.error("Could not encrypt string: ", e);
			// On failure an empty string is returned, and the caller stores it instead of the
			// credential.
			return "";
		} catch (NoSuchAlgorithmException e) {
			LOG.error("Could not encrypt string: ", e);
			return "";
		} catch (NoSuchPaddingException e) {
			LOG.error("Could not encrypt string: ", e);
			return "";
		} catch (IllegalBlockSizeException e) {
			LOG.error("Could not encrypt string: ", e);
			return "";
		} catch (BadPaddingException e) {
			LOG.error("Could not encrypt string: ", e);
			return "";
		} catch (UnsupportedEncodingException e) {
			LOG.error("Could not encrypt string: ", e);
			return "";
		}
	}

	private static String decrypt(String pw) {
		if (pw == null) {
			return null;
		}

		try {
			final Cipher cipher = Cipher.getInstance(CRYPTO_ALGORITHM);
			cipher.init(Cipher.DECRYPT_MODE, secret);
			// Reverses encrypt by decoding the Base64 text and then decrypting with the same key.
			final byte[] data = Base64.decodeBase64(pw);
			return new String(cipher.doFinal(data), CRYPTO_ENCODING);
		} catch (Exception e) {
			LOG.error("Could not decrypt string: ", e);
			return "";
		}
	}


	/**
	 * Answers proxy credential requests from the networking code. The saved credentials are used
	 * once without a prompt; every later request opens the authentication dialog.
	 */
	private static class SWTDialogAuthenticator extends Authenticator {

		/**
		 * Field initializers run at construction, so the saved credentials are read when
		 * configureAuthenticator creates this instance.
		 */
		private volatile PasswordAuthentication authResult = loadAuthentication();
		/**
		 * The fields are volatile because they are written inside the UI-thread runnable and read
		 * by the thread that asked for credentials.
		 */
		private volatile boolean authSaved = authResult != null;
		private volatile boolean firstRun = true;

		public SWTDialogAuthenticator() {
			// nothing to do
		}

		@Override
		protected PasswordAuthentication getPasswordAuthentication() {
			// Example: with saved credentials, the first request returns them silently; if the
			// proxy rejects them, the next request finds firstRun false and shows the dialog.
			if (firstRun && authResult != null) {
				// in case an authentication was stored, we run
				// on the initial request without prompting for authentication
				// the user
				// this allows the transparent logging in to the proxy
				firstRun = false;
				return authResult;
			} else {
				firstRun = false;
			}

			// syncExec blocks the requesting thread until the dialog is closed on the UI thread,
			// so authResult is set before it is returned below.
			Display.getDefault().syncExec(new Runnable() {
				@Override
				public void run() {
					final AuthenticationDialog dlg = new AuthenticationDialog(
							TaxmeController.getInstance().getShell());
					// The dialog is pre-filled with the last credentials used, whether they were
					// loaded or entered.
					if (authResult != null) {
						dlg.setAuthentication(authResult);
					}
					// The save checkbox starts in the state that says whether the credentials are
					// currently persisted.
					dlg.setSaveSelected(authSaved);
					if (dlg.open() == Dialog.OK) {
						authResult = dlg.getAuthentication();
						// persist data
						if (dlg.isSaveSelected()) {
							saveAuthentication(authResult);
							authSaved = true;
						} else {
							// not to be stored: credentials saved earlier are dropped
							TaxmeConfig.remove(CONFIG_PROXY_USER);
							TaxmeConfig.remove(CONFIG_PROXY_PASSWORD);
							authSaved = false;
						}
					} else {
						// Cancelling clears the credentials, so this request gets null and the
						// next dialog opens empty.
						authResult = null;
					}
				}
			});

			return authResult;
		}
	}

}
