package ch.fendenix.tax.common.presentation.common.print;

/**
 * Names one form of the declaration: an expert form (by its access key) or a wizard page (by its
 * id).
 */
public class FormKey {
}
