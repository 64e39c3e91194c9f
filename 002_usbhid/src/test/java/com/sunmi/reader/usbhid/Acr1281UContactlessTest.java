/*
 * Opens a simulated ACR1281U with one contactless card and checks SunmiReader's Type A, MIFARE
 * Classic, UltraLight, Type A CPU and Type B calls by their return codes and buffers. The uid,
 * type and rsp buffers are reused within a test, and only the bytes that the return values cover
 * are compared.
 */
package com.sunmi.reader.usbhid;

import static com.sunmi.reader.sim.Cards.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sunmi.reader.sim.Card;
import com.sunmi.reader.sim.Cards;
import com.sunmi.reader.sim.TypeACard;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/** The ACR1281U's contactless jobs (slot 1), through SunmiReader. */
public class Acr1281UContactlessTest extends Acr1281UPlug {
	private static final byte[] KEY = bytes("FFFFFFFFFFFF");
	private static final byte[] SELECT_MF = bytes("00A40000023F00");
	private final byte[] uid = new byte[10];
	private final byte[] type = new byte[2];
	private final byte[] rsp = new byte[1024];

	private void checkA(String card, String uidHex, String typeHex) {
		open(card + ",uid=" + uidHex);
		// Returns the UID length, 4 or 7 here, and fills uid from the start. The rest of the
		// 10-byte buffer is not compared.
		assertEquals(uidHex.length() / 2, reader.iso14443ACheckCard(false, uid, type));
		assertArrayEquals(bytes(uidHex), Arrays.copyOf(uid, uidHex.length() / 2));
		assertArrayEquals(bytes(typeHex), type);
	}

	@Test
	public void typeACardsAreFoundWithUidAndType() {
		checkA("m1", "A1B2C3D4", "0400");
		checkA("ultralight", "04112233445566", "4400");
		checkA("cpua", "5A6B7C0D", "0800");
		// With only a Type A card present, the Type B search returns -2.
		assertEquals(-2, reader.iso14443BCheckCard((byte) 0, new byte[4], new byte[4], new byte[4]));
	}

	@Test
	public void mifareClassicBlocksAndValues() {
		open("m1");
		assertEquals(4, reader.iso14443ACheckCard(false, uid, type));
		assertEquals(0, reader.iso14443AM1Auth((byte) 0, (byte) 1, KEY));
		byte[] block = bytes("00112233445566778899AABBCCDDEEFF");
		assertEquals(0, reader.iso14443AM1WriteBlock((byte) 1, block));
		byte[] read = new byte[16];
		assertEquals(16, reader.iso14443AM1ReadBlock((byte) 1, read));
		assertArrayEquals(block, read);

		M1ReadValue value = new M1ReadValue();
		// Block 2 goes 1000 + 250 - 50 = 1200. The backup copies it to block 1, which is where it
		// is read.
		assertEquals(0, reader.iso14443AM1InitValue((byte) 2, 1000));
		assertEquals(0, reader.iso14443AM1AddValue((byte) 2, 250));
		assertEquals(0, reader.iso14443AM1MinValue((byte) 2, 50));
		assertEquals(0, reader.iso14443AM1BackupValue((byte) 2, (byte) 1));
		assertEquals(0, reader.iso14443AM1ReadValue((byte) 1, value));
		assertEquals(1200, value.value);

		// A different key A fails with -4, and the block read after it fails as well.
		assertEquals(-4, reader.iso14443AM1Auth((byte) 1, (byte) 1, bytes("A0A1A2A3A4A5")));
		assertEquals(-4, reader.iso14443AM1ReadBlock((byte) 1, read));
	}

	@Test
	public void ultralightPagesAreReadAndWritten() {
		open("ultralight");
		assertEquals(7, reader.iso14443ACheckCard(false, uid, type));
		byte[] page = bytes("CAFEF00D");
		assertEquals(0, reader.iso14443AM0WriteBlock((byte) 5, page));
		byte[] read = new byte[4];
		assertEquals(4, reader.iso14443AM0ReadBlock((byte) 5, read));
		assertArrayEquals(page, read);
		// Page 0 holds UID bytes, and the write to it is refused with -4.
		assertEquals(-4, reader.iso14443AM0WriteBlock((byte) 0, page));
	}

	@Test
	public void cpuCardAnswersRatsAndApdus() {
		open("cpua");
		assertEquals(4, reader.iso14443ACheckCard(false, uid, type));
		byte[] ats = new byte[255];
		int n = reader.iso14443ARats(ats);
		// The ATR carries the ATS's historical bytes: 20 90 00 00 00 00 00 and the UID.
		assertEquals(16, n);
		// The first 11 bytes are fixed. Bytes 11 to 14 must repeat the UID found by the check.
		assertArrayEquals(bytes("3B8B800120900000000000"), Arrays.copyOf(ats, 11));
		assertArrayEquals(Arrays.copyOf(uid, 4), Arrays.copyOfRange(ats, 11, 15));
		assertEquals(2, reader.iso14443AAPDU(SELECT_MF, SELECT_MF.length, rsp));
		assertEquals(10, reader.iso14443AAPDU(bytes("0084000008"), 5, rsp));
		// A select of another file id gets -4 instead of a response length.
		assertEquals(-4, reader.iso14443AAPDU(bytes("00A40000027F7F"), 7, rsp));
	}

	@Test
	public void haltPowersTheCardDown() {
		// The parsed list is kept so the test can read the card's halted flag.
		List<Card> cards = Cards.parse("m1");
		open(cards);
		assertEquals(4, reader.iso14443ACheckCard(false, uid, type));
		assertEquals(0, reader.iso14443AHalt());
		assertTrue(((TypeACard) cards.get(0)).halted);
		// A halted card refuses authentication until the next check finds it again, which also
		// clears halted.
		assertEquals(-4, reader.iso14443AM1Auth((byte) 0, (byte) 1, KEY));
		assertEquals(4, reader.iso14443ACheckCard(false, uid, type));
		assertFalse(((TypeACard) cards.get(0)).halted);
	}

	@Test
	public void typeBCardIsFoundAndAnswersApdus() {
		open("cpub");
		assertEquals(0, reader.iso14443BCheckCard((byte) 0, new byte[4], new byte[4], new byte[4]));
		assertEquals(2, reader.iso14443BAPDU(SELECT_MF, SELECT_MF.length, rsp));
		assertArrayEquals(bytes("9000"), Arrays.copyOf(rsp, 2));
		assertEquals(0, reader.iso14443BHalt());
		// After the Type B halt, APDUs get -2 as if no card were present, and the Type A search
		// finds none either.
		assertEquals(-2, reader.iso14443BAPDU(SELECT_MF, SELECT_MF.length, rsp));
		assertEquals(-2, reader.iso14443ACheckCard(false, uid, type));
	}
}
