package ch.fendenix.tax.common.engine.expertdisplay;

/**
 * Unit conversions of the expert display. Positions in the expert model are in points (1/72 inch).
 */
public final class ExpertDisplayUtil {

	/** Millimetres per point. */
	private static final float MM_PER_POINT = 25.4f / 72f;

	/**
	 * Only static conversions, so the class is never instantiated.
	 */
	private ExpertDisplayUtil() {
	}

	/**
	 * Converts points into millimetres, e.g. 72 points give 25.4 mm.
	 *
	 * @param points a length in points
	 * @return the same length in millimetres
	 */
	public static float toMMFloat(float points) {
		// No rounding is applied; 1 point gives about 0.3528 mm.
		return points * MM_PER_POINT;
	}
}
