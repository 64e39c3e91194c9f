/*
 * Drives ISO14443 type A and B jobs on a simulated T10 whose cards come from a spec string. Each
 * test calls open(spec), which parses the cards, plugs them and opens the reader; the @After hook
 * closes it. The parsed list is kept so that a test can compare the reader's output with a
 * simulated card's own ATS, application data or protocol info. Jobs SunmiReader lacks, such as
 * halting a type A card or reading identity data, go through a new T10 object that the tests
 * expect to reach the device the reader opened. Type A tests keep the card's order of calls: check
 * the card, authenticate, then read or write.
 */
package com.sunmi.reader.usbhid;

import static com.sunmi.reader.sim.Cards.bytes;
import static com.sunmi.reader.sim.Cards.hex;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sunmi.reader.sim.Card;
import com.sunmi.reader.sim.Cards;
import com.sunmi.reader.sim.CpuACard;
import com.sunmi.reader.sim.CpuBCard;
import com.sunmi.reader.sim.SimT10;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** Contactless jobs through SunmiReader (and T10 where SunmiReader has none) on the simulated T10. */
@RunWith(RobolectricTestRunner.class)
public class T10ContactlessTest {
	/**
	 * JUnit makes a new test instance per test, so each test gets its own reader.
	 */
	private final SunmiReader reader = new SunmiReader();
	/**
	 * Set by open and read by the CPU card tests for the expected ATS and type B data.
	 */
	private List<Card> cards;

	private void open(String spec) {
		cards = Cards.parse(spec);
		SimT10.plug(cards, false);
		assertEquals(0, reader.open(RuntimeEnvironment.getApplication()));
	}

	@After
	public void close() {
		// Closing after each test means the next test's open starts from a closed reader.
		reader.close();
	}

	/** iso14443ACheckCard: "UID/ATQA" in hex, or the error code. */
	private String checkCard(boolean wupa) {
		// Ten bytes fits the longest UID used here; the type buffer takes the 2-byte ATQA.
		byte[] uid = new byte[10];
		byte[] type = new byte[2];
		int n = reader.iso14443ACheckCard(wupa, uid, type);
		// iso14443ACheckCard returns the UID length or a negative code; for example, a 4-byte UID
		// with ATQA 0400 gives "11223344/0400", while -2 gives "-2".
		return n < 0 ? String.valueOf(n) : hex(Arrays.copyOf(uid, n)) + "/" + hex(type);
	}

	@Test
	public void checkCardGivesUidAndTypeAndHaltedCardsAnswerOnlyWupa() {
		// The four cards answer in the order listed, each with its own UID length and ATQA.
		open("ultralight,uid=04A1B2C3D4E5F6;m1,uid=11223344;m1s70,uid=55667788;cpua,uid=99AABBCC");
		T10 t10 = new T10();
		// Each card found is halted (040C), so the next REQA reaches the next card.
		for (String expected : new String[] { "04A1B2C3D4E5F6/4400", "11223344/0400", "55667788/0200", "99AABBCC/0800" }) {
			assertEquals(expected, checkCard(false));
			assertEquals(0, t10.iso14443AStop());
		}
		// Once all four are halted, a REQA finds nothing and the result is an error code.
		assertTrue(checkCard(false).startsWith("-"));
		// A WUPA (true) also reaches halted cards, and the first card listed answers again.
		assertEquals("04A1B2C3D4E5F6/4400", checkCard(true));
	}

	@Test
	public void checkCardGivesATripleSizeUid() {
		open("cpua,uid=0102030405060708090A");
		// A 10-byte UID comes back whole with ATQA 8800.
		assertEquals("0102030405060708090A/8800", checkCard(false));
	}

	@Test
	public void mifareClassicKeysAAndBReadAndWriteBlocksAndRefuseAWrongKey() {
		open("m1");
		assertTrue(checkCard(false).endsWith("/0400"));
		byte[] key = bytes("FFFFFFFFFFFF");
		byte[] b4 = bytes("00112233445566778899AABBCCDDEEFF");
		byte[] b5 = bytes("0102030405060708090A0B0C0D0E0F10");
		byte[] block = new byte[16];
		// One auth on block 4 is enough for the writes to blocks 4 and 5 and the read of block 4,
		// which shows they share one authenticated sector.
		assertEquals(0, reader.iso14443AM1Auth((byte) 0, (byte) 4, key));
		assertEquals(0, reader.iso14443AM1WriteBlock((byte) 4, b4));
		assertEquals(0, reader.iso14443AM1WriteBlock((byte) 5, b5));
		assertEquals(0, reader.iso14443AM1ReadBlock((byte) 4, block));
		assertArrayEquals(b4, block);

		// Key type 1 with the same key also authenticates block 5 and reads back what was written
		// after the key type 0 auth.
		assertEquals(0, reader.iso14443AM1Auth((byte) 1, (byte) 5, key));
		assertEquals(0, reader.iso14443AM1ReadBlock((byte) 5, block));
		assertArrayEquals(b5, block);

		// A wrong key is refused and the card drops its authentication.
		assertTrue(reader.iso14443AM1Auth((byte) 0, (byte) 4, bytes("A0A1A2A3A4A5")) < 0);
		assertTrue(reader.iso14443AM1ReadBlock((byte) 4, block) < 0);

		// A 4-byte write is an Ultralight page write, which a Mifare Classic block refuses.
		checkCard(false);
		assertEquals(0, reader.iso14443AM1Auth((byte) 0, (byte) 4, key));
		assertTrue(reader.iso14443AM0WriteBlock((byte) 4, bytes("11223344")) < 0);
		// The refused page write also calls for a new check and auth, and block 4 still holds b4,
		// so nothing was written.
		checkCard(false);
		assertEquals(0, reader.iso14443AM1Auth((byte) 0, (byte) 4, key));
		assertEquals(0, reader.iso14443AM1ReadBlock((byte) 4, block));
		assertArrayEquals(b4, block);
	}

	@Test
	public void mifareValueBlockInitReadAddMinusBackup() {
		open("m1s70");
		checkCard(false);
		// Auth at block 8 covers blocks 9 and 10 below, as all three lie in one 4-block sector.
		assertEquals(0, reader.iso14443AM1Auth((byte) 0, (byte) 8, bytes("FFFFFFFFFFFF")));
		M1ReadValue value = new M1ReadValue();
		assertEquals(0, reader.iso14443AM1InitValue((byte) 9, 1000));
		assertEquals(0, reader.iso14443AM1ReadValue((byte) 9, value));
		assertEquals(1000, value.value);
		assertEquals(0, reader.iso14443AM1AddValue((byte) 9, 250));
		// 1000 + 250 - 1100 = 150; the backup copies this value from block 9 to block 10, where it
		// is read back.
		assertEquals(0, reader.iso14443AM1MinValue((byte) 9, 1100));
		assertEquals(0, reader.iso14443AM1BackupValue((byte) 9, (byte) 10));
		assertEquals(0, reader.iso14443AM1ReadValue((byte) 10, value));
		assertEquals(150, value.value);
		// A block not in the value format has no value.
		assertTrue(reader.iso14443AM1ReadValue((byte) 8, value) < 0);
	}

	@Test
	public void ultralightPageReadAndWrite() {
		open("ultralight");
		assertTrue(checkCard(false).endsWith("/4400"));
		byte[] page = new byte[4];
		// A page never written reads as four zero bytes.
		assertEquals(0, reader.iso14443AM0ReadBlock((byte) 5, page));
		assertArrayEquals(new byte[4], page);
		// Page 6 is written before page 5, so the 16-byte read below shows that writing page 5
		// left page 6 untouched.
		assertEquals(0, reader.iso14443AM0WriteBlock((byte) 6, bytes("AABBCCDD")));
		assertEquals(0, reader.iso14443AM0WriteBlock((byte) 5, bytes("11223344")));
		assertEquals(0, reader.iso14443AM0ReadBlock((byte) 5, page));
		assertArrayEquals(bytes("11223344"), page);
		// Each 4-byte write wrote its own page only.
		byte[] pages = new byte[16];
		// With a 16-byte buffer, the read returns four pages from page 5: pages 5 and 6 as
		// written, and pages 7 and 8 still zero.
		assertEquals(0, reader.iso14443AM0ReadBlock((byte) 5, pages));
		assertEquals("11223344AABBCCDD0000000000000000", hex(pages));
	}

	@Test
	public void cpuARatsAndApdu() {
		open("cpua");
		assertTrue(checkCard(false).endsWith("/0800"));
		byte[] rats = new byte[255];
		// iso14443ARats returns the ATS length, and the ATS bytes must equal the simulated card's
		// own.
		int n = reader.iso14443ARats(rats);
		assertArrayEquals(((CpuACard) cards.get(0)).ats(), Arrays.copyOf(rats, n));
		// Selecting file 3F00 gives 9000, while selecting 1234 gives 6A82.
		assertEquals("9000", apdu(false, "00A40000023F00"));
		assertEquals("6A82", apdu(false, "00A40000021234"));
	}

	@Test
	public void cpuBCheckCardAndApdu() {
		open("cpub,uid=0A0B0C0D");
		CpuBCard card = (CpuBCard) cards.get(0);
		byte[] pupi = new byte[4];
		byte[] app = new byte[4];
		byte[] protocol = new byte[4];
		// The type B check returns 0 rather than a length, and only the first 3 of the 4
		// protocol-info bytes are compared.
		assertEquals(0, reader.iso14443BCheckCard((byte) 0, pupi, app, protocol));
		assertEquals("0A0B0C0D", hex(pupi));
		assertArrayEquals(card.appData(), app);
		assertArrayEquals(card.protocolInfo(), Arrays.copyOf(protocol, 3));
		assertEquals("9000", apdu(true, "00A40000023F00"));
		// The 0084 command with Le 08 must return 8 bytes of any value (16 hex digits) followed by
		// 9000.
		assertTrue(apdu(true, "0084000008").matches("[0-9A-F]{16}9000"));
	}

	@Test
	public void t10ReadsTheIdentityDataOfACpuBCard() {
		open("cpub,data=4E414D45000102030405060708090A0B0C0D0E0F");
		byte[] id = new byte[1024];
		// Returns the byte count, and the card's data string comes back whole.
		int n = new T10().iso14443BReadIdentityCard(id);
		assertEquals("4E414D45000102030405060708090A0B0C0D0E0F", hex(Arrays.copyOf(id, n)));
	}

	@Test
	public void withoutACardOrWithTheFieldOffNothingAnswers() {
		open("m1,uid=11223344");
		// A Mifare card takes no RATS or APDU, and is no type B or identity card.
		assertTrue(reader.iso14443ARats(new byte[255]) < 0);
		assertTrue(apdu(false, "00A40000023F00").startsWith("-"));
		assertTrue(reader.iso14443BCheckCard((byte) 0, new byte[4], new byte[4], new byte[4]) < 0);
		assertTrue(new T10().iso14443BReadIdentityCard(new byte[1024]) < 0);

		// With the field off, neither the check nor the auth reaches the card; controlRf(1) turns
		// the field back on, and the same card is found.
		assertEquals(0, reader.controlRf((byte) 0));
		assertTrue(checkCard(false).startsWith("-"));
		assertTrue(reader.iso14443AM1Auth((byte) 0, (byte) 4, bytes("FFFFFFFFFFFF")) < 0);
		assertEquals(0, reader.controlRf((byte) 1));
		assertEquals("11223344/0400", checkCard(false));
		// Read and write need the sector authenticated.
		assertTrue(reader.iso14443AM1ReadBlock((byte) 4, new byte[16]) < 0);
	}

	/** The response in hex, or the error code. */
	private String apdu(boolean typeB, String cmd) {
		byte[] c = bytes(cmd);
		byte[] rsp = new byte[1024];
		int n = typeB ? reader.iso14443BAPDU(c, c.length, rsp) : reader.iso14443AAPDU(c, c.length, rsp);
		// Same format as checkCard: hex of the first n response bytes, or the negative code as
		// text.
		return n < 0 ? String.valueOf(n) : hex(Arrays.copyOf(rsp, n));
	}
}
