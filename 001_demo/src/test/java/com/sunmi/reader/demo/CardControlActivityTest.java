/*
 * Runs the demo screen with no simulated reader, then checks the no-reader message and which scan
 * explanation is shown.
 */
package com.sunmi.reader.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CardControlActivityTest {
	@Test
	public void autoScanWithoutReaderSaysNoReader() {
		DemoStart.Run run = new DemoStart.Run("none", "", "auto", 5);
		try {
			assertTrue(run.text, run.text.startsWith("1. 未检测到读写器"));
			assertEquals(View.VISIBLE, run.activity.findViewById(R.id.AUTO_SCANF_CARD_EXPLAIN).getVisibility());
			assertEquals(View.GONE, run.activity.findViewById(R.id.MANUAL_SCANF_CARD_EXPLAIN).getVisibility());
		} finally {
			// Runs in finally so the scan is deselected and the activity torn down even when an
			// assertion fails.
			run.stop();
		}
	}
}
