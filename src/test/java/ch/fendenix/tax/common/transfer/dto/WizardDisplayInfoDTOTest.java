/*
 * Checks that collecting messages over a form tree (form, section or table, row, item) puts each
 * distinct field message on the form once, in the order they are first met, however often
 * collection runs. It also checks that a message placed on a field later is picked up on the next
 * collection.
 */
package ch.fendenix.tax.common.transfer.dto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import ch.fendenix.tax.common.engine.wizarddisplay.DisplayItemUniqueID;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO.AbstractItemDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO.ColDefItemDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO.FormItemDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO.HeaderItemDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO.ItemItemDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO.RowItemDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO.SectionItemDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO.TableItemDTO;

class WizardDisplayInfoDTOTest {

	/**
	 * The same constant instances are shared by several items, so assertSame can prove the form
	 * holds these objects.
	 */
	private static final MessageItemDTO REQUIRED = new MessageItemDTO("error.required", null, 3);

	private static final MessageItemDTO WARNING = new MessageItemDTO("warn.lohn.hoch", null, 2);

	private static final MessageItemDTO TABLE_ERROR = new MessageItemDTO("error.format.number", null, 4);

	@Test
	void collectGathersEachMessageOnceHoweverOftenCalled() {
		ItemItemDTO name = item("Person.Name", REQUIRED);
		// Lohn repeats REQUIRED, which name already carries, so the form must still list it only
		// once.
		ItemItemDTO lohn = item("Einkommen.Lohn", WARNING, REQUIRED);
		ItemItemDTO cell = item("Kinder.Kind[1].Abzug", TABLE_ERROR);
		SectionItemDTO section = new SectionItemDTO(uid("s"), 1, "sec", null, new ArrayList<HeaderItemDTO>(),
			List.of(row("s.r0", name), row("s.r1", lohn)), null, 1, null);
		TableItemDTO table = new TableItemDTO(uid("t"), 1, "Kinder.Kind", null, null, new ArrayList<ColDefItemDTO>(),
			List.of(row("Kinder.Kind[1]", cell)), null, 1, 1, null, false, false, false);
		FormItemDTO form = new FormItemDTO(uid("form"), 1, "Page", "page", null, false, List.of(section, table));

		// Three runs must give the same result as one, with no duplicates piling up.
		for (int i = 0; i < 3; i++) {
			WizardDisplayInfoDTO.collectMessagesOnWizardDisplayForm(form);
		}
		// Three distinct messages: REQUIRED from name and lohn, WARNING from lohn, TABLE_ERROR
		// from the table cell.
		assertEquals(3, form.getMessages().size());
		assertSame(REQUIRED, form.getMessages().get(0));
		assertSame(WARNING, form.getMessages().get(1));
		assertSame(TABLE_ERROR, form.getMessages().get(2));

		// a message the UI puts on a field after a failed input is collected on the next call
		MessageItemDTO input = new MessageItemDTO("error.format.text", 60, 4);
		name.getMessages().clear();
		name.addMessage(input);
		WizardDisplayInfoDTO.collectMessagesOnWizardDisplayForm(form);
		WizardDisplayInfoDTO.collectMessagesOnWizardDisplayForm(form);
		// With REQUIRED gone from name, it is first met at lohn after WARNING, so the order
		// becomes input, WARNING, REQUIRED, TABLE_ERROR; the old order is not kept.
		assertEquals(List.of(input, WARNING, REQUIRED, TABLE_ERROR), form.getMessages());
	}

	/**
	 * Needs at least one message, since the item's type is taken from the first message's type.
	 */
	private static ItemItemDTO item(String dmk, MessageItemDTO... messages) {
		return new ItemItemDTO(uid(dmk), messages[0].getType(), dmk, null, false, List.of(messages), null, null, 0, 100,
			1, 1, null, null, null, null, true);
	}

	private static RowItemDTO row(String local, AbstractItemDTO cell) {
		return new RowItemDTO(uid(local), 1, List.of(cell), null, false);
	}

	/**
	 * All ids share the page "Page" and differ only in their local part.
	 */
	private static DisplayItemUniqueID uid(String local) {
		return new DisplayItemUniqueID("Page", local);
	}
}
