package ch.fendenix.tax.common.presentation.cd.help.util;

import ch.fendenix.tax.common.presentation.cd.TaxmeConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Projekt CustomDev
 *
 * Klasse, welche das einlesen des HelpMapping verwaltet und stellt
 * Funktionalitäten zum Abfragen/Settetn/etc von Daten im helpMapping zur
 * Verfügung.
 */
public class MainHelpMapping {

	private static final Logger LOG = Logger
		.getLogger(MainHelpMapping.class);

	/**
	 * Loaded once and shared by all callers; later edits to the file on disk are not seen until
	 * the process restarts.
	 */
	private static Properties config = null;

	/**
	 * Lädt das helpMapping File (ACHTUNG: ES WERDE KEINE Validierungen
	 * durchgeführt, if any). Existiert das File nicht, wird es leer erstellt.
	 * 
	 * @return Die geladenen Properties, oder leere, nicht gespeicherte Properties bei einem Fehler.
	 */
	private static Properties getConfig() {
		try {
			if (config == null) {
				Properties loaded = new Properties();
				String file_name = TaxmeConfig.getMainhelpDir()
					+ "helpMapping.properties";
				File file = new File(file_name);

				// A missing file is created empty so the first run loads an empty mapping instead
				// of failing.
				if (!file.exists())
					file.createNewFile();

				try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(
					file_name))) {
					loaded.load(in);
				}
				config = loaded;
			}
			return config;
		} catch (FileNotFoundException e) {
			LOG.error("Error getting config: ", e);
		} catch (IOException e) {
			LOG.error("Error getting config: ", e);
		}

		// A failed load is not cached, so the next call, also a save, loads the file again.
		return new Properties();
	}

	/**
	 * Holt daten aus der Mapping datei.
	 * 
	 * @param key Schlüssel
	 * @return Wert zum Schlüssel, oder null wenn nicht vorhanden.
	 */
	public static String getString(String key) {
		return getConfig().getProperty(key);
	}

	/**
	 * Setzt daten in die MappingDatei
	 * 
	 * @param key Schlüssel
	 * @param value Wert
	 */

	public static void setValue(String key, String value) {
		getConfig().setProperty(key, value);
	}

	/**
	 * Speichert das aktuelle HelpMapping in die Mapping-Datei. Verzeichnisse
	 * werden dabei nicht erstellt.
	 * 
	 */
	public static void saveMapping() {
		try {
			String file_name = TaxmeConfig.getMainhelpDir()
				+ "helpMapping.properties";
			// Writes the whole in-memory mapping, including unsaved setValue calls, over the file.
			Properties mapping = getConfig();
			try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file_name))) {
				mapping.store(out, "Help Mapping");
			}
		} catch (FileNotFoundException e) {
			LOG.error("Error saving mapping: ", e);
		} catch (IOException e) {
			LOG.error("Error saving mapping: ", e);
		}
	}

	/**
	 * Liest als Integer
	 * 
	 * @param key Schlüssel
	 * @return Integer wert der Entsprechenden Einstellung.
	 */
	public static int getInt(String key) {
		// A missing key passes null and throws NumberFormatException, as does a non-numeric value.
		return Integer.parseInt(getConfig().getProperty(key));
	}
}
