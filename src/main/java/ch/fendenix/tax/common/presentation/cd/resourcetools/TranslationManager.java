package ch.fendenix.tax.common.presentation.cd.resourcetools;

import ch.fendenix.tax.common.presentation.cd.Messages;
import ch.fendenix.tax.common.presentation.cd.TaxmeConfig;
import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.dialog.TranslationDialog;
import ch.fendenix.tax.common.presentation.cd.util.DialogUtil;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.MessageItemDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manager class of the Translation dialog.
 */
public final class TranslationManager {

	private static final Logger LOG = LoggerFactory.getLogger(TranslationManager.class);

	private static TranslationManager instance = null;

	/**
	 * Loads one Properties set per configured language, keyed by language code. Any failure is
	 * only logged, so resources may hold fewer languages than configured. The listeners are built
	 * first, so they exist even then.
	 */
	private TranslationManager() {
		resources = new HashMap<>();
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		mouseListener = new TranslationMouseListener();
		disposeListener = new TranslationDisposeListener();

		// Each language's stream is closed after loading; the finally block closes the one of a
		// failed load.
		try {
			int languageCount = TaxmeConfig.getInt("language.count");
			for (int i = 0; i < languageCount; i++) {
				String language = TaxmeConfig.getString("language." + i);
				Properties properties = new Properties();
				fis = new FileInputStream(TaxmeConfig.getResourceBundlePath(language));
				bis = new BufferedInputStream(fis);
				properties.load(bis);
				resources.put(language, properties);
				bis.close();
			}
		} catch (Exception e) {
			LOG.warn("error in TranslationManager", e);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * @return TranslationManager.
	 */
	public static synchronized TranslationManager getInstance() {
		// Lazy singleton; the synchronized modifier keeps concurrent first calls from building two
		// instances.
		if (instance == null) {
			instance = new TranslationManager();
		}
		return instance;
	}

	private TranslationDisposeListener disposeListener;

	private TranslationMouseListener mouseListener;

	private final Map<Control, String> registeredControls = new HashMap<>();

	private Map<String, Properties> resources = null;

	private final Set<String> setTranslations = new HashSet<>();

	private Set<String> setTranslationsPrint = null;

	/**
	 * @return Disposer.
	 */
	public DisposeListener getDisposeListener() {
		return disposeListener;
	}

	/**
	 * @return Mouse listener.
	 */
	public MouseListener getMouseListener() {
		return mouseListener;
	}

	/**
	 * @return Registered controls.
	 */
	public Map<Control, String> getRegisteredControls() {
		return registeredControls;
	}

	/**
	 * @return Resources.
	 */
	public Map<String, Properties> getResourceMap() {
		return resources;
	}

	/**
	 * @return Translations.
	 */
	public Set<String> getTranslationMap() {
		return setTranslations;
	}

	/**
	 * @return Translations to print.
	 */
	public Set<String> getPrintMap() {
		// Built on first request only; later changes to the expert navigation are not picked up.
		if (setTranslationsPrint == null) {
			fillPrintTranslationMap();
		}
		return setTranslationsPrint;
	}

	/**
	 * Opens the translation dialog for a key.
	 * @param key String with the key.
	 */
	public void translate(final String key) {
		if (key != null) {
			TranslationDialog dialog = new TranslationDialog(TaxmeController.getInstance().getShell(), key);
			dialog.open();
		}
	}

	/**
	 * Save translations.
	 */
	public void save() {
		// Writes every language back to its own bundle file. After each write, the messages are
		// reloaded and the controller is updated, so with three languages the GUI refreshes three
		// times.
		for (String locale : resources.keySet()) {
			Properties p = resources.get(locale);
			FileOutputStream fos = null;
			BufferedOutputStream bos = null;
			try {
				fos = new FileOutputStream(TaxmeConfig.getResourceBundlePath(locale));
				bos = new BufferedOutputStream(fos);
				// A null comment makes store write only the timestamp header line.
				p.store(bos, null);
				Messages.reload();
				TaxmeController.getInstance().update();
			} catch (Exception e) {
				LOG.warn("error in TranslationManager", e);
				DialogUtil.showErrorDialog("error.save.unbekannt");
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
					}
				}
				if (bos != null) {
					try {
						bos.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}

	/**
	 * Registers a Control element for the translation manager.
	 * @param control available control on a sreen (for example: a text)
	 * @param key the translation key
	 */
	public void registerControl(final Control control, final String key) {
		// A control already present keeps its first key, and no second set of listeners is
		// attached to it.
		if (!getRegisteredControls().containsKey(control)) {
			control.addMouseListener(getMouseListener());
			control.addDisposeListener(getDisposeListener());
			getRegisteredControls().put(control, key);
		}
	}

	/**
	 * Collects every translatable key shown on the expert screens: screen names, label keys, and
	 * table and column titles. It leaves the set empty when expert mode is off.
	 */
	private void fillPrintTranslationMap() {
		setTranslationsPrint = new HashSet<String>();
		if (!TaxmeConfig.isExpertModeEnabled()) {
			return;
		}
		List<ExpertDisplayInfoDTO.NavigationDTO> navDTOs = TaxmeController.getInstance().getTmoCdSession().getExpertNavigationItems();
		for (ExpertDisplayInfoDTO.NavigationDTO navigationDTO : navDTOs) {
			// Extra forms are skipped. An item with sub-items contributes only its children's
			// screens, not a screen of its own.
			if (!navigationDTO.isExtraForm()) {
				if (navigationDTO.getSubItems() != null) {
					List<ExpertDisplayInfoDTO.NavigationDTO> list = navigationDTO.getSubItems();
					for (ExpertDisplayInfoDTO.NavigationDTO childNavigationDTO : list) {
						ExpertDisplayInfoDTO childDisplayDTO = TaxmeController.getInstance().getExpertDisplayInfoDTO(childNavigationDTO.getAccessKey(), 1);
						fillPrintTranslationMap(childDisplayDTO);
					}
				} else {
					ExpertDisplayInfoDTO displayDTO = TaxmeController.getInstance().getExpertDisplayInfoDTO(
						navigationDTO.getAccessKey(), 1);
					fillPrintTranslationMap(displayDTO);
				}
			}
		}
	}

	/**
	 * Null names and titles are skipped, so the set holds only non-null keys.
	 */
	private void fillPrintTranslationMap(ExpertDisplayInfoDTO displayDTO) {
		if (displayDTO.getName() != null) {
			setTranslationsPrint.add(displayDTO.getName());
		}
		List<ExpertDisplayInfoDTO.ItemDTO> items = displayDTO.getItems();
		for (ExpertDisplayInfoDTO.ItemDTO itemDTO : items) {
			if (itemDTO instanceof ExpertDisplayInfoDTO.LabelDTO) {
				if (((ExpertDisplayInfoDTO.LabelDTO) itemDTO).getKey() != null) {
					setTranslationsPrint.add(((ExpertDisplayInfoDTO.LabelDTO) itemDTO).getKey());
				}
			} else if (itemDTO instanceof ExpertDisplayInfoDTO.TableDTO) {
				ExpertDisplayInfoDTO.TableDTO tableDTO = (ExpertDisplayInfoDTO.TableDTO) itemDTO;
				if (tableDTO.getTitle() != null) {
					setTranslationsPrint.add(tableDTO.getTitle());
				}
				List<ExpertDisplayInfoDTO.TableDTO.ColumnDTO> columnDTOs = tableDTO.getAllColumns();
				for (ExpertDisplayInfoDTO.TableDTO.ColumnDTO columnDTO : columnDTOs) {
					if (columnDTO.getTitle() != null) {
						setTranslationsPrint.add(columnDTO.getTitle());
					}
				}
			}
		}
	}

	/**
	 * Opens the translation dialog on a right click in a registered control.
	 */
	class TranslationMouseListener implements MouseListener {

		/**
		 * @see MouseListener
		 * @param mouseEvent
		 */
		@Override
		public void mouseDoubleClick(final MouseEvent mouseEvent) {
			// do nothing
		}

		/**
		 * @see MouseListener
		 * @param mouseEvent
		 */
		@Override
		public void mouseDown(final MouseEvent mouseEvent) {
			// Button 3 is the right mouse button in SWT.
			if (mouseEvent.button == 3) {
				if (mouseEvent.getSource() instanceof Tree) {
					Tree tree = (Tree) mouseEvent.getSource();
					// Only a click on a tree item counts; the item data is expected to be a
					// NavigationsItemDTO.
					TreeItem item = tree.getItem(new Point(mouseEvent.x, mouseEvent.y));
					if (item != null) {
						WizardDisplayInfoDTO.NavigationsItemDTO navDTO = (WizardDisplayInfoDTO.NavigationsItemDTO) item.getData();
						translate(navDTO.getTitle());
					}
				} else if (mouseEvent.getSource() instanceof org.eclipse.swt.widgets.List) {
					org.eclipse.swt.widgets.List list = (org.eclipse.swt.widgets.List) mouseEvent.getSource();
					// Row index comes from dividing the click height by the row height, counted from
					// the top visible row. For example, y=45 with 20-pixel rows and no scrolling
					// gives row 2.
					int row = list.getTopIndex() + mouseEvent.y / list.getItemHeight();
					// The list's data must be an ArrayList of keys in the same order as the rows.
					if (list.getItemCount() > row && list.getData() instanceof ArrayList) {
						List<String> translations = (ArrayList<String>) list.getData();
						translate(translations.get(row));
					}
				} else if (mouseEvent.getSource() instanceof Table) {
					Table table = (Table) mouseEvent.getSource();
					TableItem item = table.getItem(new Point(mouseEvent.x, mouseEvent.y));
					Object itemData = item != null ? item.getData() : null;
					// Only rows whose data is a MessageItemDTO open the dialog.
					if (itemData != null && itemData instanceof MessageItemDTO) {
						MessageItemDTO msgItem = (MessageItemDTO) itemData;
						translate(msgItem.getKey());
					}
				} else {
					// For any other control, the key comes from registerControl. An unregistered
					// control yields null, which translate ignores.
					Control control = (Control) mouseEvent.getSource();
					String key = registeredControls.get(control);
					translate(key);
				}
			}
		}

		/**
		 * @see MouseListener
		 * @param mouseEvent
		 */
		@Override
		public void mouseUp(final MouseEvent mouseEvent) {
			// do nothing
		}
	}

	/**
	 * Detaches the mouse listener from a control when it is disposed and drops its entry from
	 * registeredControls.
	 */
	class TranslationDisposeListener implements DisposeListener {

		/**
		 * @see DisposeListener
		 * @param disposeEvent
		 */
		@Override
		public void widgetDisposed(final DisposeEvent disposeEvent) {
			((Control) disposeEvent.getSource()).removeMouseListener(mouseListener);
			registeredControls.remove(disposeEvent.getSource());
		}

	}
}
