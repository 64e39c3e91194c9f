/*
 * Tests ISO14443 jobs on a simulated UM002 through SunmiReader. Each test plugs the parsed cards
 * and opens the reader, and most tests use openAndCheckA so that a type A card is already
 * selected. The errors checked here are -4, where the T10 tests check only for a negative value.
 * Block and value jobs are each preceded by an auth, and type B data goes through a raw block
 * exchange rather than an APDU call.
 */
package com.sunmi.reader.usbhid;

import static com.sunmi.reader.sim.Cards.bytes;
import static com.sunmi.reader.sim.Cards.hex;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sunmi.reader.sim.Cards;
import com.sunmi.reader.sim.CpuACard;
import com.sunmi.reader.sim.SimUm002;
import com.sunmi.reader.sim.UltralightCard;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** ISO14443A (Mifare Classic, Ultralight, CPU) and ISO14443B cards through SunmiReader on the UM002. */
@RunWith(RobolectricTestRunner.class)
public class Um002Iso14443Test {
	/**
	 * Six 0xFF bytes, accepted as the key of the m1 cards plugged here.
	 */
	private static final byte[] KEY = bytes("FFFFFFFFFFFF");
	private final SunmiReader reader = new SunmiReader();
	/**
	 * A response buffer shared by the test methods of one instance.
	 */
	private final byte[] rsp = new byte[1024];

	/** Plugs a UM002 with these cards, opens it and checks for a type A card: the UID length or an error. */
	private int openAndCheckA(String cards) {
		SimUm002.plug(Cards.parse(cards));
		assertEquals(0, reader.open(RuntimeEnvironment.getApplication()));
		// Returns the UID length, 4 for m1 and 7 for ultralight, or a negative code.
		return reader.iso14443ACheckCard(false, new byte[10], new byte[2]);
	}

	@After
	public void close() {
		reader.close();
	}

	@Test
	public void checkCardGivesUidAndAtqa() {
		SimUm002.plug(Cards.parse("m1,uid=A1B2C3D4"));
		assertEquals(0, reader.open(RuntimeEnvironment.getApplication()));
		byte[] uid = new byte[10];
		byte[] atqa = new byte[2];
		assertEquals(4, reader.iso14443ACheckCard(false, uid, atqa));
		assertEquals("A1B2C3D4", hex(Arrays.copyOf(uid, 4)));
		assertEquals("0400", hex(atqa));
	}

	@Test
	public void noTypeACardInTheField() {
		// An iso15693 tag gives no type A answer, so the check returns -4.
		assertEquals(-4, openAndCheckA("iso15693"));
	}

	@Test
	public void noIso15693TagInTheField() {
		assertEquals(4, openAndCheckA("m1"));
		// The reverse also holds: an m1 card is no iso15693 tag.
		assertEquals(-4, reader.iso15693CheckCard(false, new byte[8]));
	}

	@Test
	public void mifareBlocksAreReadAndWrittenWithTheKey() {
		// The data is 32 bytes: block 0 is all zeros, and block 1 holds the pattern read back
		// below.
		assertEquals(4, openAndCheckA("m1,data=00000000000000000000000000000000" + "00112233445566778899AABBCCDDEEFF"));
		byte[] block = new byte[16];
		assertEquals(0, reader.iso14443AM1Auth((byte) 0, (byte) 1, KEY));
		assertEquals(0, reader.iso14443AM1ReadBlock((byte) 1, block));
		assertEquals("00112233445566778899AABBCCDDEEFF", hex(block));
		// Block 2 is written without a new auth after the auth on block 1.
		assertEquals(0, reader.iso14443AM1WriteBlock((byte) 2, bytes("2017061511223344556677889900ABCD")));
		assertEquals(0, reader.iso14443AM1ReadBlock((byte) 2, block));
		assertEquals("2017061511223344556677889900ABCD", hex(block));
	}

	@Test
	public void mifareWrongKeyIsRefused() {
		assertEquals(4, openAndCheckA("m1"));
		// Unlike on the T10, the auth itself accepts a wrong key, and the refusal shows up only on
		// the read, as -4.
		assertEquals(0, reader.iso14443AM1Auth((byte) 1, (byte) 1, bytes("A0A1A2A3A4A5")));
		assertEquals(-4, reader.iso14443AM1ReadBlock((byte) 1, new byte[16]));
	}

	@Test
	public void mifareValuesAreInitialisedAddedSubtractedAndBackedUp() {
		assertEquals(4, openAndCheckA("m1"));
		M1ReadValue value = new M1ReadValue();
		assertEquals(0, reader.iso14443AM1Auth((byte) 0, (byte) 4, KEY));
		assertEquals(0, reader.iso14443AM1InitValue((byte) 4, 10000));
		assertEquals(0, reader.iso14443AM1AddValue((byte) 4, 250));
		assertEquals(0, reader.iso14443AM1MinValue((byte) 4, 50));
		assertEquals(0, reader.iso14443AM1ReadValue((byte) 4, value));
		// 10000 + 250 - 50 = 10200, and the backup copies this value to block 5.
		assertEquals(10200, value.value);
		assertEquals(0, reader.iso14443AM1BackupValue((byte) 4, (byte) 5));
		assertEquals(0, reader.iso14443AM1ReadValue((byte) 5, value));
		assertEquals(10200, value.value);
		// Block 6 was never set up as a value block, so reading its value gives -4.
		assertEquals(-4, reader.iso14443AM1ReadValue((byte) 6, value));
	}

	@Test
	public void ultralightPagesAreReadAndWritten() {
		assertEquals(7, openAndCheckA("ultralight"));
		byte[] page = new byte[4];
		assertEquals(0, reader.iso14443AM0WriteBlock((byte) 5, bytes("CAFEF00D")));
		assertEquals(0, reader.iso14443AM0ReadBlock((byte) 5, page));
		assertEquals("CAFEF00D", hex(page));
		// A write to page 0 is refused.
		assertEquals(-4, reader.iso14443AM0WriteBlock((byte) 0, bytes("00000000")));
	}

	@Test
	public void ultralightCAuthenticatesWithItsKeyOnly() {
		assertEquals(7, openAndCheckA("ultralight"));
		// A freshly parsed ultralight card carries the key that the plugged card accepts, while 16
		// zero bytes are refused.
		assertEquals(0, reader.iso14443AAuthUltralightC(((UltralightCard) Cards.parse("ultralight").get(0)).key));
		assertEquals(-4, reader.iso14443AAuthUltralightC(new byte[16]));
	}

	@Test
	public void cpuCardAnswersRatsAndApdus() {
		assertEquals(4, openAndCheckA("cpua,uid=A1B2C3D4"));
		byte[] ats = new byte[255];
		assertEquals(hex(((CpuACard) Cards.parse("cpua,uid=A1B2C3D4").get(0)).ats()), hex(Arrays.copyOf(ats, reader.iso14443ARats(ats))));
		// Uses the select-3F00 command that Um002ReaderTest defines.
		int n = reader.iso14443AAPDU(Um002ReaderTest.SELECT_MF, Um002ReaderTest.SELECT_MF.length, rsp);
		assertEquals("9000", hex(Arrays.copyOf(rsp, n)));
	}

	@Test
	public void haltedCardAnswersNothingUntilTheNextCheck() {
		assertEquals(4, openAndCheckA("cpua"));
		// After the halt, RATS gets -4 until a new card check selects the card again.
		assertEquals(0, reader.iso14443AHalt());
		assertEquals(-4, reader.iso14443ARats(new byte[255]));
		assertEquals(4, reader.iso14443ACheckCard(false, new byte[10], new byte[2]));
		assertTrue(reader.iso14443ARats(new byte[255]) > 0);
	}

	@Test
	public void typeBCardIsSelectedAndAnswersApdus() {
		SimUm002.plug(Cards.parse("cpub,uid=11223344"));
		assertEquals(0, reader.open(RuntimeEnvironment.getApplication()));
		byte[] pupi = new byte[4];
		assertEquals(0, reader.iso14443BCheckCard((byte) 0, pupi, new byte[4], new byte[4]));
		assertArrayEquals(bytes("11223344"), pupi);
		// The UM002 carries a type B APDU as a raw exchange of an ISO14443-4 I-block (PCB + APDU).
		byte[] block = bytes("0200A40000023F00");
		int n = reader.iso14443BDtu(block, block.length, rsp);
		assertEquals("029000", hex(Arrays.copyOf(rsp, n)));
		// After iso14443BHalt, the same block exchange fails.
		assertEquals(0, reader.iso14443BHalt());
		assertTrue(reader.iso14443BDtu(block, block.length, rsp) < 0);
	}
}
