package ch.fendenix.tax.common.presentation.cd.parts;

import ch.fendenix.tax.common.presentation.cd.TaxmeConfig;
import ch.fendenix.tax.common.presentation.cd.TaxmeController;
import ch.fendenix.tax.common.presentation.cd.util.BrowserNotSupportedException;
import ch.fendenix.tax.common.presentation.cd.util.BrowserUtil;
import ch.fendenix.tax.common.presentation.cd.widgets.TaxmeComposite;
import ch.fendenix.tax.common.presentation.common.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Short help panel: shows the html page that the short-help mapping assigns to a key (a field's
 * short-help key or a form name), in a browser or, where no browser is available, as plain text.
 * A key without a mapping gives an empty page.
 */
public class HelpPart extends TaxmeComposite {

	private static final Logger LOG = LoggerFactory.getLogger(HelpPart.class);

	private @Nullable Browser browser;

	private @Nullable Text text;

	/** Absolute path of the page shown, null when none is shown. */
	private @Nullable String htmlPath;

	/**
	 * @param parent the tab folder or sash holding the panel
	 */
	public HelpPart(Composite parent) {
		super(parent, SWT.NONE);
		setLayout(new FillLayout());
		// Without a browser the panel falls back to read-only text, so exactly one of browser and
		// text is set.
		try {
			browser = BrowserUtil.createBrowser(this);
		} catch (BrowserNotSupportedException e) {
			LOG.warn("No browser for the short help, showing plain text", e);
			text = new Text(this, SWT.MULTI | SWT.WRAP | SWT.READ_ONLY | SWT.V_SCROLL);
		}
	}

	/**
	 * Shows the page mapped to the key, or an empty page.
	 *
	 * @param key short-help key or form name, may be null
	 */
	public void setContent(@Nullable String key) {
		show(getPath(key));
	}

	/**
	 * Shows the page of the field key, or the page of the form key if the field has none.
	 *
	 * @param fieldKey short-help key of the field, may be null
	 * @param formKey help key of the form, may be null
	 */
	public void setContent(@Nullable String fieldKey, @Nullable String formKey) {
		// The form page is used only when the field key gives no existing page file.
		String path = getPath(fieldKey);
		show(path != null ? path : getPath(formKey));
	}

	/**
	 * @return absolute path of the html file shown, or null
	 */
	public @Nullable String getHtmlUrl() {
		return htmlPath;
	}

	/**
	 * Reads the page shown again (e.g. after it was edited).
	 */
	public void refresh() {
		// With a null path this shows the empty page again.
		show(htmlPath);
	}

	private @Nullable String getPath(@Nullable String key) {
		// The mapping is checked with contains first, so an unmapped key gives null without
		// calling get.
		if (key == null || key.isEmpty() || !TaxmeController.getInstance().getShortHelpMapping().contains(key)) {
			return null;
		}
		String file = TaxmeController.getInstance().getShortHelpMapping().get(key);
		if (file == null || file.isEmpty()) {
			return null;
		}
		File f = new File(TaxmeConfig.getShorthelpFilePath(file));
		// A mapped file that does not exist is logged and treated like a missing mapping.
		if (!f.isFile()) {
			LOG.warn("Short help page {} for {} not found", f, key);
			return null;
		}
		return f.getAbsolutePath();
	}

	private void show(@Nullable String path) {
		// A late update can reach the panel after it is disposed.
		if (isDisposed()) {
			return;
		}
		// The path is stored before the page loads, so getHtmlUrl and refresh report the page even
		// when reading it fails.
		htmlPath = path;
		if (browser != null) {
			if (path == null) {
				// An explicit empty document replaces the previous page instead of leaving it on
				// screen.
				browser.setText("<html><body></body></html>");
			} else {
				browser.setUrl(new File(path).toURI().toString());
			}
		} else if (text != null) {
			String content = "";
			if (path != null) {
				try {
					// The file is read as UTF-8 and its markup is stripped; if reading fails, the
					// text stays empty.
					content = StringUtil.htmlToText(new String(Files.readAllBytes(new File(path).toPath()),
						StandardCharsets.UTF_8));
				} catch (IOException e) {
					LOG.error("Cannot read short help page " + path, e);
				}
			}
			text.setText(content);
		}
	}
}
