/*
 * Checks Config's Fahrenheit string and the icon positions Config derives from
 * CoverActivity.screenWidth.
 */
package com.dorbero.nc2600;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The display helpers: temperatures in Fahrenheit and the icon positions per screen width. */
public class ConfigTest {

	@Test
	public void celsiusToFahrenheitTruncatesTowardZero() {
		// 37 C is 98.6 F and -21 C is -5.8 F; both keep only the integer part.
		assertEquals("98F", Config.CelsiusToFahrenheit(37));
		assertEquals("-5F", Config.CelsiusToFahrenheit(-21));
	}

	@Test
	public void iconPositionsFollowTheWidthBands() {
		// Widths on each side of 1000, 720 and 480: 999 and 720 match, 719 and 480 match, and 479
		// changes only the left positions after the first.
		int[] widths = {1000, 999, 720, 719, 480, 479};
		int[][] expected = {
			{585, 524, 635, 573, 101, 324, 552, 777, 140, 120, 130, 115},
			{392, 355, 427, 382, 67, 219, 372, 520, 140, 120, 130, 115},
			{392, 355, 427, 382, 67, 219, 372, 520, 140, 120, 130, 115},
			{256, 233, 282, 255, 48, 147, 246, 352, 122, 109, 119, 106},
			{256, 233, 282, 255, 48, 147, 246, 352, 122, 109, 119, 106},
			{256, 233, 282, 255, 48, 150, 244, 344, 122, 109, 119, 106},
		};
		for (int i = 0; i < widths.length; i++) {
			CoverActivity.screenWidth = widths[i];
			int[] red = Config.batteryRedMTop(), down = Config.batteryDownMTop(), left = Config.batteryMLeft(),
					mid = Config.batteryMidMTop(), up = Config.batteryUpMTop();
			// Element 0 of each top array is expected to be 0.
			assertEquals(0, red[0] + down[0] + mid[0] + up[0]);
			assertArrayEquals("width " + widths[i], expected[i], new int[] {red[1], red[2], down[1], down[2],
					left[0], left[1], left[2], left[3], mid[1], mid[2], up[1], up[2]});
		}
	}
}
