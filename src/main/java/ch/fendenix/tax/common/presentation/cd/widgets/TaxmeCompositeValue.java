/*
 * Abstract base joining TaxmeComposite and the IValuePart interface, passing parent and style
 * straight to TaxmeComposite for subclasses.
 */
package ch.fendenix.tax.common.presentation.cd.widgets;

import ch.fendenix.tax.common.presentation.cd.parts.IValuePart;

import org.eclipse.swt.widgets.Composite;

/**
 * Classe générique de tous les valeurs.
 */
public abstract class TaxmeCompositeValue extends TaxmeComposite implements IValuePart {

	/**
	 * Constructor.
	 */
	protected TaxmeCompositeValue(Composite parent, int style) {
		super(parent, style);
	}

}
