/*
 * Pins how ErrorCodes.findByCode resolves a code: an exact key first, then keys where "_" leaves a
 * character free, and otherwise an unknown entry, including for a code too short to match.
 */
package com.lenovo.diagnostics;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ErrorCodesTest {

	@Test
	public void exactKeyThenWildcardsThenUnknown() {
		assertEquals(R.string.p100, ErrorCodes.findByCode("P100").getMessageResId());
		assertEquals(R.string.warning, ErrorCodes.findByCode("P100").getSeverityResId());
		// P135 has no exact key and matches p13_, with the last character free; P231 matches p2_1,
		// with the third free.
		assertEquals(R.string.p13_, ErrorCodes.findByCode("P135").getMessageResId());
		assertEquals(R.string.p2_1, ErrorCodes.findByCode("P231").getMessageResId());
		assertEquals(R.string.b0__, ErrorCodes.findByCode("B057").getMessageResId());
		assertEquals(R.string.catastrophic, ErrorCodes.findByCode("B057").getNameResId());

		Severity unknown = ErrorCodes.findByCode("Z999");
		assertEquals(R.string.unknown_code, unknown.getMessageResId());
		assertEquals(R.string.unknown, unknown.getNameResId());
		// A two-character code gets the unknown entry rather than any wildcard.
		assertEquals(R.string.unknown_code, ErrorCodes.findByCode("P1").getMessageResId());
	}

	@Test
	public void exactKeyWinsOverWildcard() {
		// "B3_1" is reached through the third-character wildcard; "B500" only exactly.
		assertEquals(R.string.b3_1, ErrorCodes.findByCode("B371").getMessageResId());
		assertEquals(R.string.b500, ErrorCodes.findByCode("B500").getMessageResId());
		// B501 has no exact key and no wildcard that fits, so B500's exact entry does not cover
		// it.
		assertEquals(R.string.unknown_code, ErrorCodes.findByCode("B501").getMessageResId());
	}
}
