/*
 * Tests DvbTaxCdSessionImpl through the calls the controller makes on it: login, wizard and expert
 * displays, updates with undo and redo, delete warnings, saving with and without a password,
 * damaged files, import and table sorting. The static setup runs once and prepares the
 * configuration and the model file that every session needs. Each test then builds its own session
 * with open, feeds input maps built by input into update, and reads results back with value and
 * assertNumber. Tests that write files use a per-test temporary directory, so saved declarations
 * never meet across tests.
 */
package ch.fendenix.tax.common.presentation.bd.cd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.fendenix.tax.common.engine.DataResourceBase;
import ch.fendenix.tax.common.presentation.cd.TaxmeConfig;
import ch.fendenix.tax.common.presentation.cd.util.EngineXML;
import ch.fendenix.tax.common.presentation.cd.util.FileSystemResourceProvider;
import ch.fendenix.tax.common.presentation.cd.util.TaxFileConfig;
import ch.fendenix.tax.common.presentation.common.imports.ImportUtil;
import ch.fendenix.tax.common.presentation.common.util.TableSort;
import ch.fendenix.tax.common.presentation.common.util.TableSortHelper;
import ch.fendenix.tax.common.presentation.common.util.TaxFile;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.convert.AbstractConverter;
import ch.fendenix.tax.common.transfer.failure.ApplicationException;
import ch.fendenix.tax.common.transfer.failure.InvalidAuthenticationException;
import ch.fendenix.tax.common.transfer.failure.TaxFileCorruptedException;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The session as the controller uses it: login, displays, updates with undo, delete warnings,
 * saving, passwords, damaged files and import.
 */
class DvbTaxCdSessionImplTest {

	/**
	 * JUnit fills this with a new empty directory for each test method, so file names such as
	 * plain.tax can repeat between tests.
	 */
	@TempDir
	Path tmp;

	/**
	 * Static, so it runs once before any test; every session created later relies on the
	 * configuration and model file it sets up.
	 */
	@BeforeAll
	static void configure() throws Exception {
		// Loaded first because the later lines read from it, for example path.model.xml.
		TaxmeConfig.load(new File("config/cd/taxme.properties"));
		TaxmeConfig.setDataResource(new DataResourceBase(new FileSystemResourceProvider()));
		// An existing TaxFileConfig instance is kept, and one is only installed when none exists
		// yet.
		if (TaxFileConfig.getExistingInstance() == null) {
			TaxFileConfig.setInstance(new TaxFileConfig());
		}
		// The model XML is only generated when the configured file is missing, so later runs reuse
		// the one already built.
		File model = new File(TaxmeConfig.getString("path.model.xml"));
		if (!model.exists()) {
			EngineXML.main(new String[] {"config/cd/model/xml.conf", model.getPath()});
		}
	}

	/** Opens a declaration as TaxmeController.openFile does. */
	private static DvbTaxCdSessionImpl open(File file, String password) throws InvalidAuthenticationException {
		// setFile must come before login; with a null file, login starts a new declaration with
		// default values, as the first test shows.
		DvbTaxCdSessionImpl session = new DvbTaxCdSessionImpl();
		session.setFile(file);
		// The password given here is the one a later save of a new declaration encrypts with, as
		// saveAndReadBackWithAndWithoutPassword checks.
		session.login(new CDAuthenticationData(password));
		return session;
	}

	/** Input as ValidateAction sends it: a new, touched item. */
	private static Map<String, ModelItemDTO> input(Object... keyValues) {
		// The arguments alternate key and value; an odd count fails at keyValues[i + 1] with an
		// index error.
		Map<String, ModelItemDTO> changes = new HashMap<>();
		for (int i = 0; i < keyValues.length; i += 2) {
			ModelItemDTO item = new ModelItemDTO(keyValues[i + 1]);
			// Marks the item as entered by the user; saveAndReadBackWithAndWithoutPassword checks
			// that this flag survives a save and reload.
			item.setTouched();
			changes.put((String) keyValues[i], item);
		}
		return changes;
	}

	private static Object value(DvbTaxCdSession session, String dmk) {
		// A missing item gives null, which is how removed rows and undone values are asserted.
		ModelItemDTO item = session.getModelItem(dmk);
		return item == null ? null : item.getValue();
	}

	private static void assertNumber(long expected, Object actual) {
		// compareTo ignores scale, so 80000 matches 80000.00 as well; a value that is not a
		// BigDecimal fails at the cast.
		assertEquals(0, BigDecimal.valueOf(expected).compareTo((BigDecimal) actual), "value " + actual);
	}

	/** Collects the wizard items of a page, also those inside tables. */
	private static List<Object> wizardItems(List<? extends WizardDisplayInfoDTO.AbstractItemDTO> items) {
		// Flattens depth-first: each section is listed before the columns of its rows, and
		// sections nested in rows are walked again.
		List<Object> all = new ArrayList<>();
		for (WizardDisplayInfoDTO.AbstractItemDTO item : items) {
			all.add(item);
			if (item instanceof WizardDisplayInfoDTO.SectionItemDTO) {
				for (WizardDisplayInfoDTO.RowItemDTO row : ((WizardDisplayInfoDTO.SectionItemDTO) item).getRows()) {
					all.addAll(wizardItems(row.getCols()));
				}
			}
		}
		return all;
	}

	private static WizardDisplayInfoDTO.ItemItemDTO wizardField(WizardDisplayInfoDTO page, String dmk) {
		// Takes the first field with the key and fails with the key in the message when the page
		// has none.
		return wizardItems(page.getFormItemDTO().getChildren()).stream()
				.filter(i -> i instanceof WizardDisplayInfoDTO.ItemItemDTO)
				.map(i -> (WizardDisplayInfoDTO.ItemItemDTO) i).filter(i -> dmk.equals(i.getDataModelKey()))
				.findFirst().orElseThrow(() -> new AssertionError("no field " + dmk));
	}

	@Test
	void loginWithoutFileGivesDefaultsAndComputedValues() throws Exception {
		DvbTaxCdSessionImpl session = open(null, "");

		// A session without a file starts from the model defaults, and the computed total is
		// already 0.
		assertEquals("1", value(session, "Person.Zivilstand"));
		assertEquals(Boolean.FALSE, value(session, "Person.HatKinder"));
		assertEquals(Boolean.TRUE, value(session, "Stammdaten.ExpertModeEnabled"));
		assertNumber(0, value(session, "Einkommen.Total"));
		assertEquals(3, session.getModelItem("Person.Name").getState(), "required and empty");
		// The data model as a whole reports the same state code as the empty required name.
		assertEquals(3, session.getDataModelState());
		// A fresh session counts as saved, so closing it would have nothing to ask.
		assertTrue(session.changesSaved());
		// A second login on the same session still returns the tax year 2024.
		assertEquals(2024, session.login(new CDAuthenticationData("")).getSteuerjahr());
	}

	@Test
	void wizardAndExpertDisplaysShowTheModel() throws Exception {
		DvbTaxCdSessionImpl session = open(null, "");

		// A null page key gives the first page, Personalien.
		WizardDisplayInfoDTO first = session.getWizardDisplayInfo(null, false);
		assertEquals("Personalien", first.getThisKey());
		assertTrue(first.getFormItemDTO().getChildren().stream()
				.anyMatch(c -> c instanceof WizardDisplayInfoDTO.SectionItemDTO));
		assertEquals(3, wizardField(first, "Person.Name").getState());
		assertEquals("1", wizardField(first, "Person.Zivilstand").getValue());
		List<String> pages = first.getNavigationDTO().getChildren().stream()
				.map(WizardDisplayInfoDTO.NavigationsItemDTO::getKey).collect(Collectors.toList());
		assertTrue(pages.containsAll(Arrays.asList("Personalien", "Einkommen", "Liegenschaften")), pages.toString());

		WizardDisplayInfoDTO liegenschaften = session.getWizardDisplayInfo("Liegenschaften", false);
		assertTrue(wizardItems(liegenschaften.getFormItemDTO().getChildren()).stream()
				.anyMatch(i -> i instanceof WizardDisplayInfoDTO.TableItemDTO
						&& "Liegenschaften.Objekt".equals(((WizardDisplayInfoDTO.TableItemDTO) i).getDataModelKey())));

		// The expert form is looked up by its access key; it holds both single value items and
		// tables such as Kinder.Kind.
		ExpertDisplayInfoDTO form = session.getExpertDisplayInfo("hauptformular", Locale.GERMAN, 1);
		assertEquals("hauptformular", form.getAccessKey());
		assertTrue(form.getItems().stream().anyMatch(i -> i instanceof ExpertDisplayInfoDTO.ValueItemDTO
				&& "Person.Name".equals(((ExpertDisplayInfoDTO.ValueItemDTO) i).getDataModelKey())));
		assertTrue(form.getItems().stream().anyMatch(i -> i instanceof ExpertDisplayInfoDTO.TableDTO
				&& "Kinder.Kind".equals(((ExpertDisplayInfoDTO.TableDTO) i).getDataModelKey())));
		List<String> forms = session.getExpertNavigationItems().stream()
				.map(ExpertDisplayInfoDTO.NavigationDTO::getAccessKey).collect(Collectors.toList());
		assertTrue(forms.containsAll(Arrays.asList("hauptformular", "einkommen")), forms.toString());
	}

	@Test
	void updateRecomputesAndUndoRedoRestore() throws Exception {
		DvbTaxCdSessionImpl session = open(null, "");
		// The lambda cannot assign local variables, so the listener's last undo and redo flags are
		// kept in this array.
		boolean[] undoable = new boolean[2];
		session.addUndoRedoStateListener((u, r) -> {
			undoable[0] = u;
			undoable[1] = r;
		});

		// The returned page is the one named by the last argument, already showing the recomputed
		// total.
		WizardDisplayInfoDTO page = session.update(input("Einkommen.Lohn", new BigDecimal("80000")), true, false,
				"Einkommen");
		assertEquals("Einkommen", page.getThisKey());
		assertNumber(80000, value(session, "Einkommen.Total"));
		assertNumber(80000, wizardField(page, "Einkommen.Total").getValue());
		assertFalse(session.changesSaved());
		assertTrue(undoable[0], "the update left undo information");

		// Undo clears the entered value and recomputes the total back to 0, then enables redo.
		session.undo();
		assertNull(value(session, "Einkommen.Lohn"));
		assertNumber(0, value(session, "Einkommen.Total"));
		assertTrue(undoable[1], "redoable after undo");

		session.redo();
		assertNumber(80000, value(session, "Einkommen.Lohn"));
		assertNumber(80000, value(session, "Einkommen.Total"));

		// a table entry's snapshot that redo takes again keeps its state through later changes
		session.createModelSnapshot();
		session.undo();
		session.redo();
		session.update(input("Einkommen.Lohn", new BigDecimal("90000")), true, false, "Einkommen");
		session.backtoModelSnapshot();
		assertNumber(80000, value(session, "Einkommen.Lohn"));
	}

	@Test
	void badAndMissingValuesGetStatesAndMessages() throws Exception {
		DvbTaxCdSessionImpl session = open(null, "");

		// A negative income of -5 gives the item, its first message and the wizard field the same
		// state code 4.
		WizardDisplayInfoDTO page = session.update(input("Einkommen.Lohn", new BigDecimal("-5")), true, false,
				"Einkommen");
		ModelItemDTO lohn = session.getModelItem("Einkommen.Lohn");
		assertEquals(4, lohn.getState());
		assertEquals(4, lohn.getMessages().get(0).getType());
		assertEquals(4, wizardField(page, "Einkommen.Lohn").getState());

		// Emptying the required name gives it code 3, while the model as a whole still reports 4
		// because Einkommen.Lohn keeps its error.
		session.update(input("Person.Name", ""), true, false, "Personalien");
		ModelItemDTO name = session.getModelItem("Person.Name");
		assertEquals(3, name.getState());
		assertEquals(3, name.getMessages().get(0).getType());
		assertEquals(4, session.getDataModelState());
	}

	@Test
	void inapplicableValuesWarnBeforeDeletingAndRowsDelete() throws Exception {
		DvbTaxCdSessionImpl session = open(null, "");
		// Two children give a deduction of 13000, and one child 6500, so each child adds 6500.
		session.update(input("Person.HatKinder", Boolean.TRUE, "Kinder.Kind[1].Name", "Anna",
				"Kinder.Kind[2].Name", "Ben"), true, false, "Personalien");
		assertNumber(13000, value(session, "Abzuege.Kinder"));

		// With the third argument false, a change that would drop dependent values only returns
		// delete warnings and leaves the model unchanged.
		WizardDisplayInfoDTO warned = session.update(input("Person.HatKinder", Boolean.FALSE), true, false,
				"Personalien");
		assertFalse(warned.getDeleteWarnings().isEmpty());
		assertEquals(Boolean.TRUE, value(session, "Person.HatKinder"), "nothing changed yet");
		assertEquals("Anna", value(session, "Kinder.Kind[1].Name"));

		// Deleting row 1 removes only its items; row 2 keeps its index and its name, and the
		// deduction drops to 6500.
		session.delete("Kinder.Kind[1]");
		assertNull(session.getModelItem("Kinder.Kind[1].Name"));
		assertEquals("Ben", value(session, "Kinder.Kind[2].Name"));
		assertNumber(6500, value(session, "Abzuege.Kinder"));

		// With the third argument true the change is applied, and the remaining child row is
		// removed with it.
		session.update(input("Person.HatKinder", Boolean.FALSE), true, true, "Personalien");
		assertEquals(Boolean.FALSE, value(session, "Person.HatKinder"));
		assertNull(session.getModelItem("Kinder.Kind[2].Name"));
	}

	@Test
	void saveAndReadBackWithAndWithoutPassword() throws Exception {
		File plain = tmp.resolve("plain.tax").toFile();
		DvbTaxCdSessionImpl session = open(null, "");
		session.update(input("Person.Name", "Muster", "Einkommen.Lohn", new BigDecimal("1000")), true, false,
				"Personalien");
		session.setFile(plain);
		session.save();
		assertTrue(session.changesSaved());
		DvbTaxCdSessionImpl reread = open(plain, "");
		assertEquals("Muster", value(reread, "Person.Name"));
		// The touched flag is stored in the file and read back with the value.
		assertTrue(reread.getModelItem("Person.Name").isTouched());
		assertNumber(1000, value(reread, "Einkommen.Total"));

		File locked = tmp.resolve("locked.tax").toFile();
		// Logging in with a password on a new declaration makes save encrypt the file, so the name
		// does not appear in its bytes as ISO-8859-1 text.
		DvbTaxCdSessionImpl secret = open(null, "geheim");
		secret.update(input("Person.Name", "Geheim"), true, false, "Personalien");
		secret.setFile(locked);
		secret.save();
		assertFalse(new String(Files.readAllBytes(locked.toPath()), "ISO-8859-1").contains("Geheim"));

		DvbTaxCdSessionImpl other = new DvbTaxCdSessionImpl();
		other.setFile(locked);
		// Both the empty and a wrong password are refused, and the same session can still log in
		// afterwards with the right one.
		assertThrows(InvalidAuthenticationException.class, () -> other.login(new CDAuthenticationData("")));
		assertThrows(InvalidAuthenticationException.class, () -> other.login(new CDAuthenticationData("falsch")));
		other.login(new CDAuthenticationData("geheim"));
		assertEquals("Geheim", value(other, "Person.Name"));
	}

	@Test
	void changePasswordChecksTheOldOneAndSavesWithTheNew() throws Exception {
		File file = tmp.resolve("password.tax").toFile();
		DvbTaxCdSessionImpl session = open(null, "alt");
		session.setFile(file);
		session.save();
		// A wrong old password is refused; the right one switches the file to the new password
		// with no separate save call.
		assertThrows(InvalidAuthenticationException.class, () -> session.changePassword("falsch", "neu"));
		session.changePassword("alt", "neu");

		DvbTaxCdSessionImpl reopened = new DvbTaxCdSessionImpl();
		reopened.setFile(file);
		assertThrows(InvalidAuthenticationException.class, () -> reopened.login(new CDAuthenticationData("alt")));
		reopened.login(new CDAuthenticationData("neu"));
	}

	@Test
	void damagedFilesAreReportedAsCorrupted() throws Exception {
		File file = tmp.resolve("damaged.tax").toFile();
		// A valid unencrypted file is written first, then cut to half its length.
		new TaxFile(file, null).saveModel(open(null, "").getDataModel());
		byte[] bytes = Files.readAllBytes(file.toPath());
		Files.write(file.toPath(), Arrays.copyOf(bytes, bytes.length / 2));

		DvbTaxCdSessionImpl session = new DvbTaxCdSessionImpl();
		session.setFile(file);
		// Reading the file directly throws TaxFileCorruptedException, while login wraps that same
		// exception as the cause of an ApplicationException.
		assertThrows(TaxFileCorruptedException.class, () -> session.getTaxFile().readModel());
		ApplicationException e = assertThrows(ApplicationException.class,
				() -> session.login(new CDAuthenticationData("")));
		assertInstanceOf(TaxFileCorruptedException.class, e.getCause());

		// A file that is not a tax file at all counts as corrupted too, even when read with a
		// password.
		Files.write(file.toPath(), "kein Steuerfile".getBytes("ISO-8859-1"));
		assertThrows(TaxFileCorruptedException.class, () -> new TaxFile(file, "x").readModel());
	}

	@Test
	void importTakesTheMappedValuesAfterTheRightPassword() throws Exception {
		File source = tmp.resolve("vorjahr.tax").toFile();
		DvbTaxCdSessionImpl old = open(null, "alt");
		// Only row 3 of the children table is filled, so the import must keep that row index.
		old.update(input("Person.Name", "Vorjahr", "Person.HatKinder", Boolean.TRUE, "Kinder.Kind[3].Name", "Cleo",
				"Einkommen.Lohn", new BigDecimal("50000")), true, false, "Personalien");
		old.setFile(source);
		old.save();

		DvbTaxCdSessionImpl session = open(null, "");
		ImportUtil importUtil = new ImportUtil(TaxmeConfig.getImportConfig());
		// A wrong password fails the import before anything is written, so the session stays empty
		// and saved.
		assertThrows(InvalidAuthenticationException.class,
				() -> importUtil.doImport(new FileInputStream(source), session, "", false));
		assertNull(value(session, "Person.Name"));
		assertTrue(session.changesSaved(), "the session is untouched");

		importUtil.doImport(new FileInputStream(source), session, "alt", false);
		assertEquals("Vorjahr", value(session, "Person.Name"));
		assertEquals("Cleo", value(session, "Kinder.Kind[3].Name"));
		// The total is computed again in the importing session from the imported income.
		assertNumber(50000, value(session, "Einkommen.Total"));
		assertFalse(session.changesSaved());
	}

	@Test
	void tableSortsReorderRowsByTheShownValue() throws Exception {
		// Rows 1 to 3 hold the values 300, 20 and 1000, so the ascending sort gives the order 20,
		// 300, 1000, that is rows 2, 1, 3.
		DvbTaxCdSessionImpl session = open(null, "");
		session.update(input("Liegenschaften.Objekt[1].Wert", new BigDecimal("300"), "Liegenschaften.Objekt[2].Wert",
				new BigDecimal("20"), "Liegenschaften.Objekt[3].Wert", new BigDecimal("1000")), true, false,
				"Liegenschaften");
		WizardDisplayInfoDTO.TableItemDTO table = (WizardDisplayInfoDTO.TableItemDTO) wizardItems(
				session.getWizardDisplayInfo("Liegenschaften", false).getFormItemDTO().getChildren()).stream()
				.filter(i -> i instanceof WizardDisplayInfoDTO.TableItemDTO).findFirst().get();
		// This context, built for the Liegenschaften table, is also reused for the expert children
		// table below.
		AbstractConverter.ConverterContext ctx = new AbstractConverter.ConverterContext(null,
				session.getDataModel(), table.getDataModelKey());

		// column 0 is the status column, so the third table column (Wert) has index 3
		TableSortHelper.sortTable(table, ctx, Collections.singletonMap("Liegenschaften.Objekt", new TableSort(true, 3)));
		assertEquals(Arrays.asList("Liegenschaften.Objekt[2]", "Liegenschaften.Objekt[1]", "Liegenschaften.Objekt[3]"),
				table.getRows().stream().map(WizardDisplayInfoDTO.RowItemDTO::getDmkTableEntry)
						.collect(Collectors.toList()));

		session.update(input("Person.HatKinder", Boolean.TRUE, "Kinder.Kind[1].Name", "Anna", "Kinder.Kind[2].Name",
				"Ben"), true, false, "Personalien");
		ExpertDisplayInfoDTO.TableDTO kinder = (ExpertDisplayInfoDTO.TableDTO) session
				.getExpertDisplayInfo("hauptformular", Locale.GERMAN, 1).getItems().stream()
				.filter(i -> i instanceof ExpertDisplayInfoDTO.TableDTO).findFirst().get();
		// With false, column 1 puts the Kind[2] row (Ben) before Kind[1] (Anna), and the empty
		// input row is kept after them.
		TableSortHelper.sortTable(kinder, ctx, Collections.singletonMap("Kinder.Kind", new TableSort(false, 1)));
		List<ExpertDisplayInfoDTO.TableDTO.RowDTO> rows = kinder.getInputRows();
		assertEquals("Kinder.Kind[2]", rows.get(0).getDmkTableEntry());
		assertEquals("Kinder.Kind[1]", rows.get(1).getDmkTableEntry());
		assertTrue(rows.get(rows.size() - 1).isEmptyRow(), "the empty row stays last");
	}
}
