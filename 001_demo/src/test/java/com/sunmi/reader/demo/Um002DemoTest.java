/*
 * Runs the demo's auto scan on a simulated UM002 and checks the reader header and what is shown
 * for ISO15693, FeliCa and M1 cards. The header is built from the simulator's own type and version
 * constants, so it follows them.
 */
package com.sunmi.reader.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sunmi.reader.sim.Card;
import com.sunmi.reader.sim.Cards;
import com.sunmi.reader.sim.FelicaCard;
import com.sunmi.reader.sim.Iso15693Card;
import com.sunmi.reader.sim.SimUm002;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The demo's auto scan on a UM002, through the start. */
@RunWith(RobolectricTestRunner.class)
public class Um002DemoTest {
	private static final String HEADER = "读写器型号: " + SimUm002.TYPE + ";软件版本: " + SimUm002.SOFTWARE + ";硬件版本: "
			+ SimUm002.HARDWARE + "\n";

	private static String scan(String cards) {
		DemoStart.Run run = new DemoStart.Run("um002", cards, "auto", 15);
		run.stop();
		assertTrue(run.text, run.text.startsWith("1. 成功打开读写器\n" + HEADER));
		return run.text;
	}

	/** The data written and the data read back after it. */
	private static void assertReadBack(String text, String written) {
		// written must hold group 1, the written data. With DOTALL, the greedy .* runs to the last
		// "数据为", so group 2 is the final read-back, and the two must be equal.
		Matcher m = Pattern.compile(written + "，写入数据成功\n.*数据为(\\w+)", Pattern.DOTALL).matcher(text);
		assertTrue(text, m.find());
		assertEquals(text, m.group(1), m.group(2));
	}

	@Test
	public void findsAnIso15693TagAndWritesABlock() {
		String text = scan("iso15693,uid=E007000011223344,data=00000000CAFEBABE");
		assertTrue(text, text.contains("2. 寻找到UID为E007000011223344的卡片\n卡片协议类型：ISO15693\n"));
		assertTrue(text, text.contains("读取数据成功，数据为CAFEBABE\n"));
		assertReadBack(text, "写入数据为：(\\w{8})");
	}

	@Test
	public void lockedIso15693BlockFailsToWrite() {
		List<Card> cards = Cards.parse("iso15693");
		((Iso15693Card) cards.get(0)).lock(1);
		SimUm002.plug(cards);
		DemoStart.Run run = new DemoStart.Run("none", "", "auto", 15);
		run.stop();
		// The header shows the UM002 plugged above is the reader opened, even though the run was
		// given reader none.
		assertTrue(run.text, run.text.contains(HEADER));
		assertTrue(run.text, Pattern.compile("写入数据为：\\w{8}，写入数据失败").matcher(run.text).find());
	}

	@Test
	public void findsAFelicaCardAndExchangesAFrame() {
		String text = scan("felica,uid=012E4CC1A2B3C4D5");
		// The id shown is the 8-byte IDm from the uid followed by the 8-byte PMm of a parsed
		// FeliCa card.
		String idmPmm = "012E4CC1A2B3C4D5" + CardControlActivity.BytestoHexString(((FelicaCard) Cards.parse("felica").get(0)).pmm(), 8);
		assertTrue(text, text.contains("2. 寻找到UID为" + idmPmm + "的卡片\n卡片协议类型：ISO18092"));
		// The frame's reply is 01 followed by the same IDm and PMm.
		assertTrue(text, text.contains("透传用户帧数据发送：00FFFF0000\n透传用户帧数据接收：01" + idmPmm));
	}

	@Test
	public void findsAnM1CardAndWritesABlock() {
		String text = scan("m1,uid=A1B2C3D4");
		assertTrue(text, text.contains("2. 寻找到UID为A1B2C3D4的卡片\n卡片协议类型：ISO14443A，卡片类型：M1 S50卡\n"));
		assertReadBack(text, "写入数据为(\\w{32})");
	}
}
