package ch.fendenix.tax.common.presentation.bd.cd;

import ch.fendenix.tax.common.presentation.cd.TaxmeConfig;

/**
 * The session of the desktop client, found through {@link java.util.ServiceLoader}: the model is
 * read from {@code path.model.xml}, resources come from the configured data resource.
 */
public class DvbTaxCdSessionImpl extends AbstractDvbTaxCdSessionImpl {

	/**
	 * Creates the session with the configured model; {@link TaxmeConfig} must be loaded and its
	 * data resource set.
	 */
	public DvbTaxCdSessionImpl() {
		// ServiceLoader needs this no-argument constructor. The configuration is read once, when
		// the session is created.
		super(TaxmeConfig.getString("path.model.xml"), TaxmeConfig.getDataResource());
	}
}
