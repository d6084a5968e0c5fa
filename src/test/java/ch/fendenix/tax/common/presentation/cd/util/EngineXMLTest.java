/*
 * Checks EngineXML and MergeModelUtil, which merge the model sources listed in a config file into
 * one gzip-compressed XML model. The first test builds from the shipped xml.conf into a temp
 * folder, checks the gzip header bytes, reads the XML back through MergedModel and loads it into
 * an Engine to query logic items and wizard info. The second compares a build from a custom
 * config, which ends in a blank line and writes to a relative path, with the shipped build. The
 * third expects ConstructionException, directly or as a cause, for a calculation on an unknown key
 * and for two malformed models.
 */
package ch.fendenix.tax.common.presentation.cd.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.fendenix.lib.resource.construct.ConstructionException;
import ch.fendenix.tax.common.engine.Engine;
import ch.fendenix.tax.common.engine.modelloader.MergedModel;
import ch.fendenix.tax.common.engine.util.MergeModelUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Building the model: the shipped sources merge into a gzip model the engine accepts; a blank config line
 * merges nothing more and a bare output name is written to the working directory; a broken model fails.
 */
class EngineXMLTest {

	@TempDir
	Path tmp;

	@Test
	void shippedSourcesMergeIntoAGzipModelTheEngineAccepts() throws Exception {
		Path out = tmp.resolve("model/model.xml.gz");
		// With a null first argument only the config path is given; the model subfolder under tmp
		// is not created by the test beforehand.
		new EngineXML(null, "config/cd/model/xml.conf", out.toString());

		try (InputStream in = Files.newInputStream(out)) {
			// A gzip stream always starts with the bytes 0x1f 0x8b, so reading the raw file
			// without a decompressor shows the output really is compressed.
			assertEquals(0x1f, in.read(), "gzip magic");
			assertEquals(0x8b, in.read(), "gzip magic");
		}
		String xml = MergedModel.fromFile(out).asString();
		assertTrue(xml.contains("<model-root name=\"2024\" id=\"cd\">"), xml);
		assertTrue(xml.contains("</logic-model><wizard-display-model>"), "lines are joined without separator");

		Engine engine = Engine.createEngine(xml, null, false);
		// An indexed key such as Kinder.Kind[2].Name resolves to the item declared without the
		// index.
		assertEquals("Kinder.Kind.Name", engine.getLogicModelItem("Kinder.Kind[2].Name").getKey());
		assertTrue(engine.getLogicModel().get("Einkommen.Total").isCalculated());
		assertNotNull(engine.getWizardDisplayInfo(new java.util.HashMap<>(), null, false, false, false, 1, false)
				.getWizardDisplayInfoDTO());
	}

	@Test
	void aBlankConfigLineAddsNothingAndABareOutputNameIsWrittenHere() throws IOException {
		Path conf = tmp.resolve("xml.conf");
		Files.write(conf, "logic.xml\nwizard.xml\nexpert.xml\n\n".getBytes(StandardCharsets.UTF_8));
		// A relative path, so the file lands in the working directory; the finally block deletes
		// it.
		Path out = Path.of("engine-xml-test-model.xml.gz");
		try {
			// Here the base folder is given and the config lists bare file names; the equal
			// strings show that its trailing blank line added nothing.
			new EngineXML("config/cd/model", conf.toString(), out.toString());
			Path shipped = tmp.resolve("shipped.xml.gz");
			new EngineXML(null, "config/cd/model/xml.conf", shipped.toString());
			assertEquals(MergedModel.fromFile(shipped).asString(), MergedModel.fromFile(out).asString());
		} finally {
			Files.deleteIfExists(out);
		}
	}

	@Test
	void brokenModelIsRejected() throws IOException {
		Path source = tmp.resolve("broken.xml");
		Files.write(source, ("<model-root name=\"2024\" id=\"cd\">\n<logic-model>\n"
				+ "<item key=\"Person.Name\" type=\"text\" calc=\"Person.Unbekannt + 1\"/>\n"
				+ "</logic-model>\n</model-root>\n").getBytes(StandardCharsets.UTF_8));
		Path conf = tmp.resolve("xml.conf");
		Files.write(conf, "broken.xml\n".getBytes(StandardCharsets.UTF_8));

		IOException e = assertThrows(IOException.class,
				() -> new MergeModelUtil(tmp.toFile(), conf.toFile()).merge(tmp.resolve("out/model.xml.gz").toFile()));
		Throwable cause = e;
		// The merge may wrap the failure, so the loop follows causes until it reaches a
		// ConstructionException or the last cause, which the next assertion checks.
		while (cause.getCause() != null && !(cause instanceof ConstructionException)) {
			cause = cause.getCause();
		}
		assertInstanceOf(ConstructionException.class, cause);

		// An unclosed document and a well-formed root with an empty logic model must both fail
		// construction.
		assertThrows(ConstructionException.class, () -> Engine.createEngine("<model-root><logic-model>", null, true));
		assertThrows(ConstructionException.class, () -> Engine.createEngine(
				"<model-root name=\"2024\" id=\"cd\"><logic-model/></model-root>", null, true));
	}
}
