/*
 * Parses the shipped main help twice and then reads the model from the HelpContentHandler
 * singleton, so the checks see the state a repeated parse leaves behind. The test pins the model
 * id, the order of the three roots and sample names in both languages. It then walks every root
 * recursively with checkTopics, checking each item's parent link and that each non-empty topic
 * exists as a page under both the de and fr folders.
 */
package ch.fendenix.tax.common.presentation.cd.help.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.fendenix.tax.common.presentation.cd.help.model.HelpItem;
import ch.fendenix.tax.common.presentation.cd.help.model.HelpModel;
import ch.fendenix.tax.common.presentation.cd.help.model.HelpRoot;
import ch.fendenix.tax.common.presentation.cd.help.model.IHelpTopic;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The shipped main help is read into three roots, the index last.
 */
class HelpParserTest {

	/**
	 * Relative to the working directory, so the test must run from the folder that holds config/;
	 * topic pages are looked up below it plus the language folder.
	 */
	private static final String DIR = "config/cd/help/mainhelp/";

	@Test
	void shippedHelpIsParsedIntoThreeRootsIndexLast() {
		HelpParser.parse(new File(DIR + "help.xml"));
		// a second parse replaces the model instead of adding to it
		HelpParser.parse(new File(DIR + "help.xml"));
		// The model comes from the handler singleton, not from the parse call.
		HelpModel model = HelpContentHandler.getInstance().getHelpModel();

		assertEquals("taxme", model.getId());
		assertEquals(3, model.getRoots().size());
		assertEquals("wegleitung", model.getRoots().get(0).getId());
		assertEquals("index", model.getRoots().get(2).getId());
		assertEquals("Bedienung", model.getRoots().get(1).getNameDE());

		HelpRoot guide = model.getRoots().get(0);
		HelpItem intro = guide.getItems().get(0);
		assertEquals("0001", intro.getId());
		assertEquals("0001.htm", intro.getTopic());
		assertSame(guide, intro.getParent());
		// Two levels below the intro item: the first child of its first child.
		HelpItem kinder = intro.getItems().get(0).getItems().get(0);
		assertEquals("ap0002", kinder.getId());
		assertEquals("Enfants", kinder.getNameFR());
		assertSame(intro.getItems().get(0), kinder.getParent());

		for (HelpRoot root : model.getRoots()) {
			assertTrue(!root.getItems().isEmpty(), root.getId());
			checkTopics(root);
		}
	}

	/** Every topic is set (never null) and names a page in both languages. */
	private static void checkTopics(IHelpTopic topic) {
		List<HelpItem> items = topic.getItems();
		for (HelpItem item : items) {
			assertSame(topic, item.getParent());
			// An item with an empty topic has no page of its own, but it is still recursed into so
			// that its children get checked.
			if (!item.getTopic().isEmpty()) {
				assertTrue(new File(DIR + "de/" + item.getTopic()).isFile(), item.getTopic());
				assertTrue(new File(DIR + "fr/" + item.getTopic()).isFile(), item.getTopic());
			}
			checkTopics(item);
		}
	}
}
