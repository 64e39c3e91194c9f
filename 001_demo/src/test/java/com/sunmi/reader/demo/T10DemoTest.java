/*
 * Runs the demo's auto scan on a simulated T10 through DemoStart.Run and matches the screen text
 * for contact CPU and SAM cards, seven memory card types and a three-track magnetic stripe. Memory
 * cards are checked with a pattern that needs the same address in the read, write and read-back
 * lines, and needs the written data read back unchanged. Other tests press back or destroy the
 * screen mid-scan and check that the text is cleared and the reader closed. Others give an SLE4442
 * with another PSC, or no card, and check the lines that follow.
 */
package com.sunmi.reader.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;

import com.sunmi.reader.sim.Cards;
import com.sunmi.reader.sim.CpuCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/** The demo's auto scan on the simulated T10 with contact, memory and magnetic-stripe cards, through the start. */
@RunWith(RobolectricTestRunner.class)
public class T10DemoTest {
	/**
	 * Selects the master file 3F00 and gets the 9000 reply. This is the line expected after a
	 * contact CPU card or SAM is powered.
	 */
	private static final String SELECT_MF = "APDU发送：00A40000023F00\nAPDU接收：9000";

	private static String run(String reader, String cards) {
		DemoStart.Run run = new DemoStart.Run(reader, cards, "auto", 15);
		run.stop();
		return run.text;
	}

	/**
	 * The ATR comes from a card parsed from the same type name, so the expected hex follows the
	 * simulated card.
	 */
	private static String atr(String type) {
		return Cards.hex(((CpuCard) Cards.parse(type).get(0)).atr());
	}

	private static void assertCpuCardShown(String reader) {
		String text = run(reader, "cpu");
		// Only the reader type and the start of the software version are matched here. The
		// hardware version is checked separately below.
		assertTrue(text, text.startsWith("1. 成功打开读写器\n读写器型号: T10;软件版本: BOOT V1.05 20170615"));
		assertTrue(text, text.contains(";硬件版本: HW T10 V1.20\n2. 寻找到接触式CPU卡\n3. 开始操作卡片：\n卡片上电成功\nATR : "
				+ atr("cpu") + "\n" + SELECT_MF));
	}

	/** The card is found, and the data written is what is read back. */
	private static void assertMemoryCardShown(String type, String name) {
		String text = run("t10", type);
		// Group 1 captures the first read's address, and \1 makes the write and the second read
		// use it. Group 2 captures the written data, and \2 requires the read-back to equal it.
		Pattern shown = Pattern.compile("2\\. 寻找到接触式" + name + "卡\n3\\. 开始操作卡片：\n开始读取数据：\n"
				+ "读取地址为(0x[0-9A-F]{2})，读取数据成功，数据为[0-9A-F]{32}\n开始写入数据：\n"
				+ "写入地址为\\1，写入数据为([0-9A-F]{32})，写入数据成功\n开始读取数据：\n读取地址为\\1，读取数据成功，数据为\\2");
		assertTrue(text, shown.matcher(text).find());
	}

	@Test
	public void autoScanShowsTheReaderAndACpuCard() {
		assertCpuCardShown("t10");
	}

	@Test
	public void autoScanShowsTheSameOnTheSecondUsbId() {
		// t10win is the same reader under its second USB id, so the text must match exactly as for
		// t10.
		assertCpuCardShown("t10win");
	}

	@Test
	public void autoScanShowsASamInItsSlot() {
		String text = run("t10", "sam");
		assertTrue(text, text.contains("2. 寻找到接触式SAM卡\n3. 开始操作卡片：\n卡片上电成功\nATR : " + atr("sam") + "\n" + SELECT_MF));
	}

	@Test
	public void backDuringAutoScanEndsTheScanAndClosesTheReader() {
		DemoStart.Run run = new DemoStart.Run("t10", "cpu", "auto", 15);
		// The back key itself, with auto scan still selected; it returns once the scan thread has ended.
		run.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		// Once onKeyDown has returned and the looper has idled, the text must already be empty and
		// the reader closed, with no further wait.
		assertEquals("", run.info.getText().toString());
		assertFalse(CardControlActivity.sunmireader.isOpen());
		// Only the lifecycle is finished here; run.stop would tap auto scan and press back a
		// second time.
		run.controller.pause().stop().destroy();
	}

	@Test
	public void closingTheScreenDuringAutoScanEndsTheScan() throws InterruptedException {
		DemoStart.Run run = new DemoStart.Run("t10", "cpu", "auto", 15);
		// The screen is destroyed with auto scan still selected, so ending the scan is left to the
		// activity's teardown.
		run.controller.pause().stop().destroy();
		// The scan thread clears the text as it ends, just before it closes the reader.
		long end = System.currentTimeMillis() + 15000;
		// Polls for up to 15 seconds, idling the looper so the scan thread's clearing of the text
		// is applied.
		while (!run.info.getText().toString().isEmpty() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals("", run.info.getText().toString());
	}

	@Test
	public void autoScanShowsAnSle4442() {
		assertMemoryCardShown("sle4442", "SLE4442");
	}

	@Test
	public void autoScanShowsAnSle4428() {
		assertMemoryCardShown("sle4428", "SLE4428");
	}

	@Test
	public void autoScanShowsAnAt24c02() {
		assertMemoryCardShown("at24c02", "AT24C02");
	}

	@Test
	public void autoScanShowsAnAt24c64() {
		assertMemoryCardShown("at24c64", "AT24C64");
	}

	@Test
	public void autoScanShowsAnAt88sc102() {
		assertMemoryCardShown("at88sc102", "AT88SC102");
	}

	@Test
	public void autoScanShowsAnAt88sc1604() {
		assertMemoryCardShown("at88sc1604", "AT88SC1604");
	}

	@Test
	public void autoScanShowsAnAt45db() {
		assertMemoryCardShown("at45db", "AT45DB");
	}

	@Test
	public void sle4442WithAnotherPscIsNotReportedAsOne() {
		DemoStart.Run run = new DemoStart.Run("t10", "sle4442,psc=123456", "auto", 15);
		// Waits for the secondary-slot CPU card's not-found line rather than a general result,
		// since this card should produce no found line.
		String text = DemoStart.waitFor(run.info, 15000, "未寻找到副卡槽CPU卡");
		run.stop();
		assertTrue(text, text.contains("开始寻找副卡槽SLE4442卡\n未寻找到副卡槽SLE4442卡"));
		// With psc=123456, no contact-card found line may appear at all.
		assertFalse(text, text.contains("寻找到接触式"));
	}

	@Test
	public void autoScanShowsAStripesThreeTracks() {
		String[] tracks = { "B6222020200112233^ZHANG/SAN^25121010000000000000", "6222020200112233=25121010000000000",
				"996222020200112233=1561560500050006001013" };
		String text = run("t10", "stripe,track1=" + tracks[0] + ",track2=" + tracks[1] + ",track3=" + tracks[2]);
		StringBuilder shown = new StringBuilder("2. 寻找到磁条卡\n3. 开始操作卡片：\n");
		for (int i = 0; i < 3; i++) {
			// Each track is shown as the hex of its ASCII bytes, one line per track, numbered from
			// 1.
			shown.append("磁道").append(i + 1).append("数据：").append(Cards.hex(tracks[i].getBytes(StandardCharsets.US_ASCII))).append('\n');
		}
		assertTrue(text, text.contains(shown));
	}

	@Test
	public void withNoCardTheStripeWaitCountsDown() {
		DemoStart.Run run = new DemoStart.Run("t10", "", "auto", 15);
		// The wait ends on the countdown's last step. The assertion then needs all five steps in
		// order, straight after the stripe search starts.
		String text = DemoStart.waitFor(run.info, 15000, "寻找磁条卡等待超时时间······1");
		run.stop();
		assertTrue(text, text.contains("\n开始寻找磁条卡\n寻找磁条卡等待超时时间······5\n寻找磁条卡等待超时时间······4\n"
				+ "寻找磁条卡等待超时时间······3\n寻找磁条卡等待超时时间······2\n寻找磁条卡等待超时时间······1"));
	}
}
