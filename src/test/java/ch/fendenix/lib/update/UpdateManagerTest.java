package ch.fendenix.lib.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.fendenix.lib.update.exception.CommunicationException;
import ch.fendenix.lib.update.signatures.JDKTrustManagerProvider;
import ch.fendenix.lib.update.signatures.NullSignatureVerifier;
import ch.fendenix.lib.update.type.UpdateConfig;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The update stand-in against an update site served on the loopback interface.
 */
class UpdateManagerTest {

	@TempDir
	Path home;

	@TempDir
	Path site;

	private HttpServer server;

	private File savedHome;

	@BeforeEach
	void setUp() throws IOException {
		savedHome = VersionUtil.home;
		VersionUtil.home = home.toFile();
		write(home.resolve("config/version.xml"),
			"<versionConfig><appName>App</appName><version>1.0.0</version></versionConfig>");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/update/", ex -> {
			Path file = site.resolve(ex.getRequestURI().getPath().substring("/update/".length()));
			byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
			ex.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
			try (OutputStream out = ex.getResponseBody()) {
				if (body != null) {
					out.write(body);
				}
			}
		});
		server.start();
	}

	@AfterEach
	void tearDown() {
		server.stop(0);
		VersionUtil.home = savedHome;
	}

	private UpdateConfig config() {
		return new UpdateConfig("http", "127.0.0.1", server.getAddress().getPort(), "update",
			new NullSignatureVerifier(), new JDKTrustManagerProvider(), ".dsig");
	}

	private static void write(Path file, String text) throws IOException {
		Files.createDirectories(file.getParent());
		Files.writeString(file, text);
	}

	@Test
	void nothingNewWhenTheSiteListsNoNewerVersion() throws Exception {
		write(site.resolve("versions.xml"), "<updateSite><version number=\"0.9\"/><version number=\"1.0.0\"/></updateSite>");

		UpdateManager manager = UpdateManager.openUpdateSite(config());

		assertFalse(manager.isUpdateAvailable());
		assertTrue(manager.getAvailableUpdates().isEmpty());
		assertEquals(2, manager.getAvailableVersions().size());
	}

	@Test
	void newerVersionsAreDownloadedAndInstalled() throws Exception {
		write(site.resolve("versions.xml"), "<updateSite><version number=\"1.0.0\"/>"
			+ "<version number=\"1.10.0\"><description lang=\"de\">Neu</description><file>a/b.txt</file><file>c.txt</file></version>"
			+ "<version number=\"1.9\"><file>a/b.txt</file></version></updateSite>");
		write(site.resolve("1.9/a/b.txt"), "old");
		write(site.resolve("1.10.0/a/b.txt"), "new");
		write(site.resolve("1.10.0/c.txt"), "c");
		write(home.resolve("a/b.txt"), "installed");

		UpdateManager manager = UpdateManager.openUpdateSite(config());
		assertTrue(manager.isUpdateAvailable());
		assertEquals("[1.9, 1.10.0]", manager.getAvailableUpdates().toString());
		assertEquals("Neu", manager.getAvailableUpdates().last().getDescription(Locale.GERMAN));
		assertEquals(null, manager.getAvailableUpdates().last().getDescription(Locale.FRENCH));

		List<String> events = new ArrayList<>();
		manager.addProgressListener(new IProgressListener() {
			@Override
			public void updateProgress(String resource) {
				events.add(resource);
			}

			@Override
			public void updateProgress(int percent) {
				events.add(percent + "%");
			}

			@Override
			public void updateFinished() {
				events.add("finished");
			}

			@Override
			public void updateCancelled() {
				events.add("cancelled");
			}
		});
		manager.update();

		assertEquals(List.of("a/b.txt", "33%", "a/b.txt", "66%", "c.txt", "100%", "finished"), events);
		assertEquals("new", Files.readString(home.resolve("a/b.txt"), StandardCharsets.UTF_8));
		assertEquals("c", Files.readString(home.resolve("c.txt")));
		assertEquals("1.10.0", VersionUtil.loadVersionConfig().getVersion());
		assertEquals("App", VersionUtil.loadVersionConfig().getAppName());
		assertFalse(UpdateManager.openUpdateSite(config()).isUpdateAvailable());
	}

	@Test
	void communicationErrors() throws Exception {
		// no versions.xml: 404
		assertThrows(CommunicationException.class, () -> UpdateManager.openUpdateSite(config()));

		// a newer version whose file is missing: nothing installed
		write(site.resolve("versions.xml"), "<updateSite><version number=\"2.0\"><file>x.txt</file></version></updateSite>");
		UpdateManager manager = UpdateManager.openUpdateSite(config());
		assertThrows(CommunicationException.class, manager::update);
		assertEquals("1.0.0", VersionUtil.loadVersionConfig().getVersion());
		assertFalse(Files.exists(home.resolve("x.txt")));

		// server gone
		UpdateConfig config = config();
		server.stop(0);
		assertThrows(CommunicationException.class, () -> UpdateManager.openUpdateSite(config));
	}
}
