package ch.fendenix.tax.common.presentation.cd.action;

import ch.fendenix.tax.common.engine.util.EngineUtil;
import ch.fendenix.tax.common.presentation.bd.cd.DvbTaxCdSession;
import ch.fendenix.tax.common.presentation.cd.TaxmeConfig;
import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.items.IButtonItem;
import ch.fendenix.tax.common.presentation.cd.util.ButtonCommand;
import ch.fendenix.tax.common.presentation.cd.util.DialogUtil;
import ch.fendenix.tax.common.presentation.common.Mode;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command of the form buttons "/valor.search.cmd": looks the valor numbers of the button's value
 * field ({@link IButtonItem#getValueDmk()}) up in the valor list (file {@code valor.list}, lines
 * {@code <valor>=<name>}) and writes the names into the button's command field
 * ({@link IButtonItem#getCommandDmk()}). For a table column every row is looked up, the name going
 * into the command column of the same row.
 */
public class ButtonValorSearchAction implements ButtonCommand {

	private static final Logger LOG = LoggerFactory.getLogger(ButtonValorSearchAction.class);

	/** Configuration key of the valor list. */
	public static final String VALOR_LIST_KEY = "valor.list";

	@Override
	public void init(final IButtonItem buttonItem) {
		// nothing to prepare
	}

	@Override
	public void execute(final IButtonItem buttonItem) {
		String valueDmk = buttonItem.getValueDmk();
		String commandDmk = buttonItem.getCommandDmk();
		// Without both keys there is nothing to look up or nowhere to write, so the button does
		// nothing.
		if (valueDmk == null || commandDmk == null) {
			return;
		}
		Properties valors = new Properties();
		String listFile = TaxmeConfig.getString(VALOR_LIST_KEY, "config/cd/resources/valor.properties");
		// The list is read again on every click, so edits to the file take effect without a
		// restart. Any read error ends the command before the data model is touched.
		try (InputStream in = new FileInputStream(new File(listFile))) {
			valors.load(in);
		} catch (IOException e) {
			LOG.error("Cannot read the valor list {}", listFile, e);
			DialogUtil.showErrorDialog("error.valor.list");
			return;
		}

		TaxmeController ctrl = TaxmeController.getInstance();
		DvbTaxCdSession session = ctrl.getTmoCdSession();
		String valueTemplate = EngineUtil.removeTableIndices(valueDmk);
		// This takes the text after the last dot; "Tab.Nr" gives "Nr". A key without a dot is
		// taken whole, because lastIndexOf returns -1.
		String valueColumn = valueDmk.substring(valueDmk.lastIndexOf('.') + 1);
		String commandColumn = commandDmk.substring(commandDmk.lastIndexOf('.') + 1);
		Map<String, ModelItemDTO> changes = new HashMap<>();
		int notFound = 0;
		for (Map.Entry<String, ModelItemDTO> entry : session.getDataModel().entrySet()) {
			String key = entry.getKey();
			Object valor = entry.getValue().getValue();
			// Only entries that match the value field once table indices are removed are looked
			// up. Empty values are skipped.
			if (valor == null || !valueTemplate.equals(EngineUtil.removeTableIndices(key))) {
				continue;
			}
			// a plain field goes to the command field, a table cell to the command column of its row
			String target = key.equals(valueTemplate) ? commandDmk
				: key.substring(0, key.length() - valueColumn.length()) + commandColumn;
			// Blanks around the valor are trimmed, so padded input still finds its list entry.
			String name = valors.getProperty(valor.toString().trim());
			if (name == null) {
				// An unknown valor leaves its command field unchanged and is only counted for the
				// message below.
				notFound++;
			} else {
				ModelItemDTO item = new ModelItemDTO(name);
				item.setTouched();
				changes.put(target, item);
			}
		}
		// All names go into one update. Nothing is sent or redrawn when no valor was found. In the
		// wizard the current page key is passed along.
		if (!changes.isEmpty()) {
			session.update(changes, true, false,
			ctrl.getMode() == Mode.WIZARD ? ctrl.getDataModelKey() : null);
			ctrl.update();
		}
		if (notFound > 0) {
			DialogUtil.showInfoDialog("message.valor.notfound", notFound);
		}
	}
}
