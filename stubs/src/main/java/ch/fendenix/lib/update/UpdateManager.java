// Stand-in for the maker's update library, written from the callers in the product code.
package ch.fendenix.lib.update;

import ch.fendenix.lib.update.exception.CommunicationException;
import ch.fendenix.lib.update.exception.ConfigurationException;
import ch.fendenix.lib.update.signatures.NullSignatureVerifier;
import ch.fendenix.lib.update.type.UpdateConfig;
import ch.fendenix.lib.update.xjc.VersionConfig;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.commons.io.FileUtils;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the update site and installs newer versions. The site is plain HTTP(S) at
 * {@code protocol://server[:port]/path/}: {@code versions.xml} lists the versions
 * ({@code <updateSite><version number=".."><description lang="de">..</description><file>..</file>
 * </version></updateSite>}), and each file of a version is served at {@code <base><number>/<file>}.
 * Files are relative to the product home; connections go through {@link URL#openConnection()}, so
 * the default ProxySelector and Authenticator apply.
 */
public final class UpdateManager {

	private static final Logger LOG = LoggerFactory.getLogger(UpdateManager.class);

	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 30000;

	private final UpdateConfig config;
	private final String baseUrl;
	private final NavigableSet<UpdateVersion> availableVersions;
	private final NavigableSet<UpdateVersion> availableUpdates;
	private final List<IProgressListener> listeners = new CopyOnWriteArrayList<>();

	private UpdateManager(UpdateConfig config, String baseUrl, NavigableSet<UpdateVersion> availableVersions,
			NavigableSet<UpdateVersion> availableUpdates) {
		this.config = config;
		this.baseUrl = baseUrl;
		this.availableVersions = availableVersions;
		this.availableUpdates = availableUpdates;
	}

	/**
	 * Reads the version list of the update site and compares it with the installed version.
	 * @param config the update site
	 * @return the manager holding the versions found
	 * @throws CommunicationException if the site cannot be read
	 * @throws ConfigurationException if the installed version is unknown
	 * @throws JDOMException if the version list is malformed
	 * @throws IOException if the version list cannot be parsed
	 */
	public static UpdateManager openUpdateSite(UpdateConfig config)
			throws CommunicationException, ConfigurationException, JDOMException, IOException {
		if (config.getServer() == null || config.getServer().isEmpty()) {
			throw new CommunicationException("No update server configured");
		}
		String path = config.getPath() == null ? "" : config.getPath();
		String base = config.getProtocol() + "://" + config.getServer() + (config.getPort() > 0 ? ":" + config.getPort() : "")
				+ (path.startsWith("/") ? "" : "/") + path + (path.endsWith("/") ? "" : "/");
		String installed = VersionUtil.loadVersionConfig().getVersion();

		byte[] index = download(config, base + "versions.xml");
		NavigableSet<UpdateVersion> versions = new TreeSet<>();
		for (Element v : new SAXBuilder().build(new ByteArrayInputStream(index)).getRootElement().getChildren("version")) {
			String number = v.getAttributeValue("number");
			if (number == null || number.isBlank()) {
				throw new JDOMException("version without number in " + base + "versions.xml");
			}
			Map<String, String> descriptions = new HashMap<>();
			for (Element d : v.getChildren("description")) {
				descriptions.put(d.getAttributeValue("lang"), d.getTextTrim());
			}
			List<String> files = new ArrayList<>();
			for (Element f : v.getChildren("file")) {
				files.add(f.getTextTrim());
			}
			versions.add(new UpdateVersion(number.trim(), descriptions, files));
		}
		NavigableSet<UpdateVersion> updates = new TreeSet<>();
		for (UpdateVersion v : versions) {
			if (UpdateVersion.compare(v.getVersionNumber(), installed) > 0) {
				updates.add(v);
			}
		}
		LOG.info("Update site {}: installed {}, available {}, newer {}", base, installed, versions, updates);
		return new UpdateManager(config, base, versions, updates);
	}

	/** @return every version the site lists, ascending */
	public NavigableSet<UpdateVersion> getAvailableVersions() {
		return availableVersions;
	}

	/** @return the versions newer than the installed one, ascending */
	public NavigableSet<UpdateVersion> getAvailableUpdates() {
		return availableUpdates;
	}

	/** @return true if a newer version is available */
	public boolean isUpdateAvailable() {
		return !availableUpdates.isEmpty();
	}

	/** @param listener receives the progress of {@link #update()} */
	public void addProgressListener(IProgressListener listener) {
		listeners.add(listener);
	}

	/**
	 * Downloads the files of every newer version (ascending) into a staging folder, then moves them
	 * into the product home and writes the newest version into the version file. An interrupt
	 * between two files cancels the update with nothing installed.
	 * @throws CommunicationException if a file cannot be downloaded
	 * @throws GeneralSecurityException if a signature does not match
	 * @throws ConfigurationException if the version file cannot be updated
	 * @throws IOException if a file cannot be installed
	 */
	public void update() throws CommunicationException, GeneralSecurityException, ConfigurationException, IOException {
		Path home = VersionUtil.getHome().toPath();
		int total = 0;
		for (UpdateVersion v : availableUpdates) {
			total += v.getFiles().size();
		}
		Path staging = Files.createTempDirectory(home, ".update");
		try {
			// a later version's file replaces the same file of an earlier one
			Map<String, Path> staged = new LinkedHashMap<>();
			int done = 0;
			for (UpdateVersion v : availableUpdates) {
				for (String file : v.getFiles()) {
					if (Thread.interrupted()) {
						cancelled();
						return;
					}
					for (IProgressListener l : listeners) {
						l.updateProgress(file);
					}
					String url = baseUrl + v.getVersionNumber() + "/" + file;
					byte[] data = download(config, url);
					if (!(config.getSignatureVerifier() instanceof NullSignatureVerifier)) {
						config.getSignatureVerifier().verify(data, download(config, url + config.getSignatureFileExtension()));
					}
					Path target = staging.resolve(v.getVersionNumber()).resolve(file);
					Files.createDirectories(target.getParent());
					Files.write(target, data);
					staged.put(file, target);
					done++;
					for (IProgressListener l : listeners) {
						l.updateProgress(done * 100 / total);
					}
				}
			}
			if (Thread.interrupted()) {
				cancelled();
				return;
			}
			for (Map.Entry<String, Path> e : staged.entrySet()) {
				Path dest = home.resolve(e.getKey());
				Files.createDirectories(dest.getParent());
				Files.move(e.getValue(), dest, StandardCopyOption.REPLACE_EXISTING);
			}
			if (!availableUpdates.isEmpty()) {
				VersionConfig versionConfig = VersionUtil.loadVersionConfig();
				versionConfig.setVersion(availableUpdates.last().getVersionNumber());
				VersionUtil.saveVersionConfig(versionConfig);
				LOG.info("Installed version {} ({} files)", versionConfig.getVersion(), staged.size());
			}
			for (IProgressListener l : listeners) {
				l.updateFinished();
			}
		} finally {
			FileUtils.deleteQuietly(staging.toFile());
		}
	}

	private void cancelled() {
		LOG.info("Update cancelled");
		for (IProgressListener l : listeners) {
			l.updateCancelled();
		}
	}

	private static byte[] download(UpdateConfig config, String url) throws CommunicationException {
		try {
			URLConnection conn = new URL(url).openConnection();
			if (conn instanceof HttpsURLConnection) {
				SSLContext ssl = SSLContext.getInstance("TLS");
				ssl.init(null, config.getTrustManagerProvider().getTrustManagers(), null);
				((HttpsURLConnection) conn).setSSLSocketFactory(ssl.getSocketFactory());
			}
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			if (conn instanceof HttpURLConnection) {
				int code = ((HttpURLConnection) conn).getResponseCode();
				if (code != HttpURLConnection.HTTP_OK) {
					throw new CommunicationException(url + ": HTTP " + code);
				}
			}
			try (InputStream in = conn.getInputStream()) {
				return in.readAllBytes();
			}
		} catch (IOException | GeneralSecurityException e) {
			throw new CommunicationException("Cannot read " + url, e);
		}
	}
}
