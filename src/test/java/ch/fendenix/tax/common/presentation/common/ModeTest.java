/*
 * Checks that Mode.forId maps each mode's own id back to that mode and gives the default for id 0.
 */
package ch.fendenix.tax.common.presentation.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ModeTest {

	@Test
	void forIdFindsModeOrFallsBack() {
		assertEquals(Mode.EXPERT, Mode.forId(Mode.EXPERT.getId(), Mode.WIZARD));
		assertEquals(Mode.WIZARD, Mode.forId(Mode.WIZARD.getId(), Mode.EXPERT));
		// a missing view.mode reads as 0
		assertEquals(Mode.WIZARD, Mode.forId(0, Mode.WIZARD));
	}
}
