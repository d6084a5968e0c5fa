package ch.fendenix.tax.common.transfer.dto;

/**
 * Marker of the display descriptions built by the engine: a wizard page or an expert form.
 */
public interface DisplayInfoDTO {
}
