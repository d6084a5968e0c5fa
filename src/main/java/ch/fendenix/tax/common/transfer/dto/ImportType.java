package ch.fendenix.tax.common.transfer.dto;

/**
 * The kind of import whose usage conditions the user accepts.
 */
public enum ImportType {
}
