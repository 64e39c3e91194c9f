/*
 * Drives the demo screen through DemoStart.Run on a simulated T10 with one contactless card at a
 * time, and matches the text it shows for M1, UltraLight, Type A CPU and Type B cards. The run
 * helper starts the screen, waits for a result, stops it and returns the text, so assertions see a
 * finished scan. Expected ATS, application data and protocol info come from a card parsed from the
 * same description, not from fixed hex. Other tests keep the Run open to check the manual
 * time-out, the option colours and that the shared reader ends closed.
 */
package com.sunmi.reader.demo;

import static com.sunmi.reader.sim.Cards.hex;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.sunmi.reader.sim.Cards;
import com.sunmi.reader.sim.CpuACard;
import com.sunmi.reader.sim.CpuBCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.regex.Pattern;

/** The demo's contactless scans on the simulated T10, through the start. */
@RunWith(RobolectricTestRunner.class)
public class T10ContactlessDemoTest {
	/**
	 * The card found and the first read of block 1, all zeros on a fresh simulated M1; both the
	 * auto and the manual scan must show it.
	 */
	private static final String M1_SHOWN = "2. 寻找到UID为01020304的卡片\n卡片协议类型：ISO14443A，卡片类型：M1 S50卡\n3. 开始操作卡片：\n"
			+ "开始读取块数据：\n读取块地址为0x01，读取数据成功，数据为00000000000000000000000000000000\n";
	/** The block written, then read back the same. */
	private static final Pattern M1_WRITTEN = Pattern.compile("写入块地址为0x01，写入数据为([0-9A-F]{32})，写入数据成功\n"
			+ "开始读取块数据：\n读取块地址为0x01，读取数据成功，数据为\\1");

	/**
	 * Stops before returning, so the scan has ended and the activity is destroyed before the
	 * caller asserts anything.
	 */
	private static String run(String cards, String scan) {
		DemoStart.Run run = new DemoStart.Run("t10", cards, scan, 15);
		run.stop();
		return run.text;
	}

	@Test
	public void autoScanReadsWritesAndReadsBackAMifareBlock() {
		String text = run("m1,uid=01020304", "auto");
		assertTrue(text, text.contains(M1_SHOWN));
		assertTrue(text, M1_WRITTEN.matcher(text).find());
	}

	@Test
	public void autoScanReadsWritesAndReadsBackAnUltralightPage() {
		String text = run("ultralight,uid=04112233445566", "auto");
		assertTrue(text, text.contains("2. 寻找到UID为04112233445566的卡片\n卡片协议类型：ISO14443A，卡片类型：UltraLight卡\n"));
		assertTrue(text, text.contains("读取块首地址为0x05，块数目：1，\n读取数据成功，数据为00000000\n"));
		assertTrue(text, Pattern.compile("写入数据为：([0-9A-F]{8})，写入数据成功\n开始读取块数据：\n"
				+ "读取块首地址为0x05，块数目：1，\n读取数据成功，数据为\\1").matcher(text).find());
	}

	@Test
	public void autoScanSendsRatsAndAnApduToACpuACard() {
		String text = run("cpua,uid=0A0B0C0D", "auto");
		// The expected ATS is taken from a CpuACard parsed from the same description, so the check
		// follows that class.
		String ats = hex(((CpuACard) Cards.parse("cpua,uid=0A0B0C0D").get(0)).ats());
		assertTrue(text, text.contains("2. 寻找到UID为0A0B0C0D的卡片\n卡片协议类型：ISO14443A，卡片类型：Pro CPU卡\n"));
		assertTrue(text, text.contains("开始RATS：\nrats成功：" + ats + "\n开始APDU透传数据：\nAPDU发送：00A40000023F00\nAPDU接收：9000"));
	}

	@Test
	public void autoScanShowsACpuBCardAndItsApdu() {
		String text = run("cpub,uid=0A0B0C0D", "auto");
		// Parsed without the uid, so the test relies on appData and protocolInfo not depending on
		// it.
		CpuBCard card = (CpuBCard) Cards.parse("cpub").get(0);
		// The screen shows the protocol info followed by an extra 00 byte.
		assertTrue(text, text.contains("2. 寻找到PUPI为0A0B0C0D，应用信息为" + hex(card.appData()) + "，协议信息为"
				+ hex(card.protocolInfo()) + "00的卡片\n卡片协议类型：ISO14443B\n"));
		// 6D00 is the ISO 7816 status word for an instruction code that is not supported.
		assertTrue(text, text.contains("APDU发送：05000000\nAPDU接收：6D00"));
	}

	@Test
	public void autoScanReportsAnotherKeyAAsAuthenticationFailure() {
		// The data gives 48 zero bytes for blocks 0 to 2 and then this 16-byte trailer as block 3.
		// Its first six bytes are key A, so authenticating block 1 with any other key A fails.
		String trailer = "A0A1A2A3A4A5FF078069FFFFFFFFFFFF";
		String text = run("m1,uid=01020304,data=" + "00".repeat(48) + trailer, "auto");
		assertTrue(text, text.contains("读取块地址为0x01，认证失败"));
	}

	@Test
	public void manualScanShowsTheCardAndClosesTheReader() {
		String text = run("m1,uid=01020304", "manual");
		assertTrue(text, text.contains(M1_SHOWN));
		assertTrue(text, M1_WRITTEN.matcher(text).find());
		// A manual scan ends by itself, so the demo's shared reader must already be closed here.
		assertFalse(CardControlActivity.sunmireader.isOpen());
	}

	@Test
	public void manualScanWithoutACardTimesOutAfterTenSeconds() {
		long start = System.currentTimeMillis();
		// The constructor's own wait ends at its first result or after 15 seconds. The longer wait
		// below, up to 20 seconds, is the one that watches for the time-out line.
		DemoStart.Run run = new DemoStart.Run("t10", "", "manual", 15);
		// The probes' "not found" lines come first; the time-out follows after 10 s.
		String text = waitFor(run.info, "读取失败，超时...", 20000);
		run.stop();
		assertTrue(text, text.contains("读取失败，超时..."));
		// Measured from before the screen was built, so the elapsed time covers the whole scan.
		assertTrue(System.currentTimeMillis() - start >= 10000);
		assertFalse(CardControlActivity.sunmireader.isOpen());
	}

	@Test
	public void tappingManualDuringAutoScanStopsItAndSwapsTheOptions() {
		// Not stopped at once: auto scan is still selected and running when manual is tapped.
		DemoStart.Run run = new DemoStart.Run("t10", "m1", "auto", 15);
		TextView auto = run.activity.findViewById(R.id.AUTO_SCANF_CARD);
		TextView manual = run.activity.findViewById(R.id.MANUAL_SCANF_CARD);
		View autoExplain = run.activity.findViewById(R.id.AUTO_SCANF_CARD_EXPLAIN);
		View manualExplain = run.activity.findViewById(R.id.MANUAL_SCANF_CARD_EXPLAIN);
		assertLook(auto, true);
		assertLook(manual, false);
		assertEquals(View.VISIBLE, autoExplain.getVisibility());
		assertEquals(View.GONE, manualExplain.getVisibility());

		// The swap of colours and explanations is checked straight after the tap, without running
		// the looper.
		manual.performClick();
		assertLook(auto, false);
		assertLook(manual, true);
		assertEquals(View.GONE, autoExplain.getVisibility());
		assertEquals(View.VISIBLE, manualExplain.getVisibility());
		// The auto scan ends: it clears the screen and closes the reader.
		assertEquals("", waitFor(run.info, "", 5000));
		// Gives the scan thread time to close the reader after clearing the text, since it does
		// the two in that order.
		SystemClock.sleep(300);
		assertFalse(CardControlActivity.sunmireader.isOpen());
		run.stop();
	}

	private static void assertLook(TextView option, boolean selected) {
		// Colours are compared as parsed from hex. The background must be a ColorDrawable, or the
		// cast throws.
		assertEquals(Color.parseColor(selected ? "#3E476E" : "#C9D3FF"), option.getCurrentTextColor());
		assertEquals(Color.parseColor(selected ? "#C9D1F5" : "#3E476E"), ((ColorDrawable) option.getBackground()).getColor());
	}

	/** Runs the main looper until the text contains wanted (or, for "", is empty), or the limit passes. */
	private static String waitFor(TextView info, String wanted, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			String text = info.getText().toString();
			// Every string contains "", so an empty wanted waits for an empty text instead of
			// matching at once. The time limit ends the loop if neither happens.
			if ((wanted.isEmpty() ? text.isEmpty() : text.contains(wanted)) || System.currentTimeMillis() > end)
				return text;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends the wait early and returns the text shown so far.
				return text;
			}
		}
	}
}
