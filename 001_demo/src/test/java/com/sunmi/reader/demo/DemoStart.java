package com.sunmi.reader.demo;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.sunmi.reader.sim.SimReaders;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The demo's start: runs CardControlActivity under Robolectric with a simulated reader and cards,
 * taps a scan option as a user would, waits for a result, prints the screen's text, saves a PNG
 * of the screen, then stops the scan and presses back. It stands in only for Android's launcher
 * and the user's hand. Input as system properties: reader, card, scan (auto or manual), seconds.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DemoStart {
	@Test
	public void start() throws Exception {
		String reader = System.getProperty("reader", "none");
		String scan = System.getProperty("scan", "auto");
		Run run = new Run(reader, System.getProperty("card", ""), scan, seconds(System.getProperty("seconds", "15")));
		System.out.println(run.text);
		File png = new File("target/demo-" + reader + "-" + scan + ".png").getAbsoluteFile();
		run.screenshot(png);
		System.out.println("screenshot: " + png);
		run.stop();
	}

	private static int seconds(String value) {
		try {
			int seconds = Integer.parseInt(value);
			if (seconds > 0)
				return seconds;
		} catch (NumberFormatException e) {
			// refused below
		}
		throw new IllegalArgumentException("seconds must be a whole number above 0: " + value);
	}

	/** One run of the screen: started, tapped, and the text it shows once it has a result. */
	public static class Run {
		public final ActivityController<CardControlActivity> controller;
		public final CardControlActivity activity;
		public final TextView info;
		public final String scan;
		public String text;

		public Run(String reader, String cards, String scan, int seconds) {
			if (!scan.equals("auto") && !scan.equals("manual"))
				throw new IllegalArgumentException("scan must be auto or manual: " + scan);
			SimReaders.plug(reader, cards);
			this.scan = scan;
			controller = Robolectric.buildActivity(CardControlActivity.class).setup();
			activity = controller.get();
			info = activity.findViewById(R.id.SCANF_CARD_INFO_TEXTVIEW);
			if (scan.equals("auto")) {
				activity.findViewById(R.id.AUTO_SCANF_CARD).performClick();
			} else {
				activity.findViewById(R.id.MANUAL_SCANF_CARD).performClick();
				activity.findViewById(R.id.SCANF_CARD_BUTTON).performClick();
			}
			text = waitForResult(info, seconds * 1000L);
		}

		public void screenshot(File png) throws Exception {
			View root = activity.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			png.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}

		/** Deselects auto scan (a manual scan ends by itself), then presses back. */
		public void stop() {
			if (scan.equals("auto"))
				activity.findViewById(R.id.AUTO_SCANF_CARD).performClick();
			activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			shadowOf(Looper.getMainLooper()).idle();
			controller.pause().stop().destroy();
		}
	}

	/**
	 * Runs the main looper until the text shows a result (a reader missing, a card found, a
	 * failure or a time-out) and has then stayed the same for half a second, or the limit passes.
	 */
	public static String waitForResult(TextView info, long millis) {
		return waitFor(info, millis, "未检测到读写器", "寻找到", "失败", "超时");
	}

	/**
	 * Runs the main looper until the text holds one of the marks and has then stayed the same for
	 * half a second, or the limit passes.
	 */
	public static String waitFor(TextView info, long millis, String... marks) {
		long end = System.currentTimeMillis() + millis;
		String last = null;
		long since = 0;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			String text = info.getText().toString();
			long now = System.currentTimeMillis();
			if (!text.equals(last)) {
				last = text;
				since = now;
			}
			boolean result = false;
			for (String mark : marks)
				result |= text.contains(mark);
			if ((result && now - since >= 500) || System.currentTimeMillis() > end)
				return text;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return text;
			}
		}
	}
}
