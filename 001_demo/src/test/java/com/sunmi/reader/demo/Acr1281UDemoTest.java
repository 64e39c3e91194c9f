package com.sunmi.reader.demo;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The demo's auto scan on a simulated ACR1281U, one card at a time. */
@RunWith(RobolectricTestRunner.class)
public class Acr1281UDemoTest {
	/** Scans with an ACR1281U holding the card, in place of the reader of the scan before. */
	private static String scan(String card) {
		// The 15 s is only a cap; the wait returns once a result line has held for half a second.
		DemoStart.Run run = new DemoStart.Run("acr1281u", card, "auto", 15);
		try {
			assertTrue(run.text, run.text.startsWith("1. 成功打开读写器\n读写器型号: ACR1281U;"));
			assertTrue(run.text, run.text.contains("硬件版本: ACS ACR1281U"));
			return run.text;
		} finally {
			// Stopping in finally leaves the next scan a fresh start even when an assertion above
			// fails.
			run.stop();
		}
	}

	@Test
	public void autoScanFindsCardsWithTheirData() {
		// Each call plugs its own reader and card, so the three scans below share nothing.
		String text = scan("m1,uid=A1B2C3D4");
		assertTrue(text, text.contains("2. 寻找到UID为A1B2C3D4的卡片\n卡片协议类型：ISO14443A，卡片类型：M1 S50卡"));
		assertTrue(text, text.contains("写入数据成功") && text.contains("读取数据成功，数据为20170615"));

		text = scan("cpu");
		assertTrue(text, text.contains("2. 寻找到接触式CPU卡\n3. 开始操作卡片：\n卡片上电成功\nATR : 3B6800000073C84012009000"));
		assertTrue(text, text.contains("APDU接收：9000"));

		text = scan("sle4442");
		assertTrue(text, text.contains("2. 寻找到接触式SLE4442卡"));
		assertTrue(text, text.contains("读取数据成功，数据为A2131091") && text.contains("写入数据成功"));
	}
}
