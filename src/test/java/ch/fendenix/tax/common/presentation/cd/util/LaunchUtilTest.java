/*
 * Points both the PDF reader and the browser setting at one shell script that appends its first
 * argument to a log, then launches a PDF path and a URL through LaunchUtil. The launches may
 * return before the script has run, so the test polls the log for up to about five seconds and
 * compares the two lines as a set, which makes their order irrelevant. The finally block switches
 * both settings off and removes the paths.
 */
package ch.fendenix.tax.common.presentation.cd.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.fendenix.tax.common.presentation.cd.TaxmeConfig;
import ch.fendenix.tax.common.presentation.cd.TaxmeTestSupport;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Extras &gt; PDF reader path and browser path: the stored programs open printed PDFs and links.
 */
class LaunchUtilTest {

	@TempDir
	Path tmp;

	@Test
	void theStoredProgramsOpenPdfFilesAndLinks() throws Exception {
		TaxmeTestSupport.start();
		Path log = tmp.resolve("opened.txt");
		Path program = tmp.resolve("program.sh");
		// Appends with >> instead of overwriting, so each of the two launches leaves its own line.
		Files.write(program, ("#!/bin/sh\necho \"$1\" >> " + log + "\n").getBytes(StandardCharsets.UTF_8));
		assertTrue(program.toFile().setExecutable(true));
		try {
			// what UtilSetApplicationPathAction stores after OK
			TaxmeConfig.setValue("acroread.path.use", true);
			TaxmeConfig.setValue("acroread.path", program.toString());
			TaxmeConfig.setValue("browser.path.use", true);
			TaxmeConfig.setValue("browser.path", program.toString());
			assertTrue(LaunchUtil.launchPdfReader("/tmp/tax_1.pdf"));
			assertTrue(LaunchUtil.launchBrowser("https://example.org/"));

			// At most 50 tries of 100 ms; the log may not exist yet until the first launch has
			// written to it.
			for (int i = 0; i < 50 && (!Files.exists(log) || Files.readAllLines(log).size() < 2); i++) {
				Thread.sleep(100);
			}
			List<String> opened = Files.readAllLines(log);
			assertEquals(new HashSet<>(Arrays.asList("/tmp/tax_1.pdf", "https://example.org/")), new HashSet<>(opened));
		} finally {
			TaxmeConfig.setValue("acroread.path.use", false);
			TaxmeConfig.remove("acroread.path");
			TaxmeConfig.setValue("browser.path.use", false);
			TaxmeConfig.remove("browser.path");
		}
	}
}
