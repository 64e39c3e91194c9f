package com.sunmi.reader.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CardControlActivityTest {
	@Test
	public void autoScanWithoutReaderSaysNoReader() {
		ActivityController<CardControlActivity> controller = Robolectric.buildActivity(CardControlActivity.class).setup();
		CardControlActivity activity = controller.get();
		TextView info = activity.findViewById(R.id.SCANF_CARD_INFO_TEXTVIEW);
		assertEquals(View.GONE, activity.findViewById(R.id.AUTO_SCANF_CARD_EXPLAIN).getVisibility());

		activity.findViewById(R.id.AUTO_SCANF_CARD).performClick();
		String text = DemoStart.waitForResult(info, 5000);
		assertTrue(text, text.startsWith("1. 未检测到读写器"));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.AUTO_SCANF_CARD_EXPLAIN).getVisibility());
		// Back clears the selected-option state the screen keeps in statics, which a failed open leaves set.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		controller.pause().stop().destroy();
	}
}
