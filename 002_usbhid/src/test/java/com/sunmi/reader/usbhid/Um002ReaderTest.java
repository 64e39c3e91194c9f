/*
 * Each test plugs a simulated UM002 holding an ISO15693 tag, a SAM and a contact CPU card, opens
 * SunmiReader, and checks one reader feature. These features are the type and version strings,
 * switching the RF field, reset powering the contact slots down, configuration set through a
 * separate Um002 and read back, and APDUs to slots 2 and 3 once they have power, including replies
 * of 100 and 200 bytes. Tests that change the reader address set it back to 1 before they end.
 */
package com.sunmi.reader.usbhid;

import static com.sunmi.reader.sim.Cards.hex;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sunmi.reader.sim.Card;
import com.sunmi.reader.sim.Cards;
import com.sunmi.reader.sim.CpuCard;
import com.sunmi.reader.sim.SimUm002;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** The UM002 reader itself through SunmiReader and Um002: identity, RF field, reset, configuration, contact slots. */
@RunWith(RobolectricTestRunner.class)
public class Um002ReaderTest {
	static final byte[] SELECT_MF = { 0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x3F, 0x00 };
	private final SunmiReader reader = new SunmiReader();
	/**
	 * Order matters: cards.get(slot - 1) maps slot 2 to the SAM at index 1 and slot 3 to the CPU
	 * card at index 2.
	 */
	private final List<Card> cards = Cards.parse("iso15693,uid=E007000011223344;sam;cpu");

	@Before
	public void open() {
		SimUm002.plug(cards);
		assertEquals(0, reader.open(RuntimeEnvironment.getApplication()));
	}

	@After
	public void close() {
		reader.close();
	}

	@Test
	public void reportsTypeAndVersions() {
		byte[] b = new byte[50];
		// Each getter returns the count of bytes it wrote into b, so the String is built from just
		// those.
		assertEquals(SimUm002.TYPE, new String(b, 0, reader.getReaderType(b)));
		assertEquals(SimUm002.SOFTWARE, new String(b, 0, reader.getReaderSoftwareVersion(b)));
		assertEquals(SimUm002.HARDWARE, new String(b, 0, reader.getReaderHardwareVersion(b)));
	}

	@Test
	public void controlRfSwitchesTheFieldOffAndOn() {
		byte[] uid = new byte[8];
		assertEquals(0, reader.controlRf((byte) 0));
		assertEquals(-4, reader.iso15693CheckCard(false, uid));
		assertEquals(0, reader.controlRf((byte) 1));
		assertEquals(0, reader.iso15693CheckCard(false, uid));
		assertEquals("E007000011223344", hex(uid));
	}

	@Test
	public void resetPowersTheContactSlotsDown() {
		byte[] rsp = new byte[1024];
		// A positive result is the ATR length, so slot 3 has power before the reset.
		assertTrue(reader.cardSlotControl((byte) 3, (byte) 1, (byte) 0, new byte[255]) > 0);
		assertEquals(0, reader.reset());
		assertEquals(-4, reader.iso7816APDU((byte) 3, SELECT_MF, SELECT_MF.length, rsp));
	}

	@Test
	public void configurationIsSetThenReadBack() {
		Um002 um002 = new Um002();
		Um002Config set = config(0x20, 0x0002, 0x07, 0);
		assertEquals(0, um002.setConfig(set));
		Um002Config got = new Um002Config();
		assertEquals(0, um002.getConfig(got));
		// fields also takes uidSendMode and tagStatus, which config leaves at their defaults, so
		// those must round-trip too; Arrays.toString gives a readable message on a mismatch.
		assertEquals(Arrays.toString(fields(set)), Arrays.toString(fields(got)));
		// the reader now answers at address 2 only; back to 1 for the next tests
		assertEquals(0, um002.setConfig(config(0x00, 0x0001, 0x05, 1)));
		assertEquals(0, um002.getConfig(got));
		assertEquals(1, got.readerAddr);
	}

	@Test
	public void readerAddressWithItsHighBitSetIsReadBackAndKept() {
		Um002 um002 = new Um002();
		assertEquals(0, um002.setConfig(config(0x00, 0x0180, 0x05, 1)));
		Um002Config got = new Um002Config();
		assertEquals(0, um002.getConfig(got));
		// readerAddr is a char, so 0x0180 comes back unsigned with its upper byte kept.
		assertEquals(0x0180, got.readerAddr);
		assertEquals(0, um002.setConfig(config(0x00, 0x0001, 0x05, 1)));
	}

	@Test
	public void um002NotOpenIsNotOpenAndClosesQuietly() {
		// Closes the shared reader first, then checks that a Um002 never opened reports itself not
		// open and that close on it returns without throwing.
		reader.close();
		Um002 um002 = new Um002();
		assertFalse(um002.isOpen());
		um002.close();
	}

	/**
	 * cmdMode, afiCtrl and afi are the same in every config built here; only mode, address, baud
	 * rate and beep vary.
	 */
	private static Um002Config config(int mode, int addr, int baud, int beep) {
		Um002Config c = new Um002Config();
		c.workMode = (byte) mode;
		c.readerAddr = (char) addr;
		c.baudrate = (byte) baud;
		c.beepStatus = (byte) beep;
		c.cmdMode = 1;
		c.afiCtrl = 1;
		c.afi = 0x33;
		return c;
	}

	private static int[] fields(Um002Config c) {
		return new int[] { c.workMode, c.readerAddr, c.baudrate, c.cmdMode, c.afiCtrl, c.uidSendMode, c.tagStatus, c.beepStatus, c.afi };
	}

	@Test
	public void samInSlot2AndCpuCardInSlot3AnswerApdusOnceTheyHavePower() {
		byte[] atr = new byte[255];
		byte[] rsp = new byte[1024];
		for (int slot = 2; slot <= 3; slot++) {
			assertEquals(-4, reader.iso7816APDU((byte) slot, SELECT_MF, SELECT_MF.length, rsp));
			// Action 1 gives the slot power; the returned count is the ATR length, and the ATR
			// must match the card at that slot.
			int n = reader.cardSlotControl((byte) slot, (byte) 1, (byte) 0, atr);
			assertArrayEquals(((CpuCard) cards.get(slot - 1)).atr(), Arrays.copyOf(atr, n));
			n = reader.iso7816APDU((byte) slot, SELECT_MF, SELECT_MF.length, rsp);
			assertEquals("9000", hex(Arrays.copyOf(rsp, n)));
			assertEquals(0, reader.cardSlotControl((byte) slot, (byte) 0, (byte) 0, atr));
			assertEquals(-4, reader.iso7816APDU((byte) slot, SELECT_MF, SELECT_MF.length, rsp));
		}
	}

	@Test
	public void framesLongerThanAPacketGoBothWays() {
		byte[] rsp = new byte[1024];
		assertTrue(reader.cardSlotControl((byte) 3, (byte) 1, (byte) 0, new byte[255]) > 0);
		// GET CHALLENGE with Le 100 returns 100 bytes then status 9000, 102 in all; Le 200
		// likewise gives 202.
		int n = reader.iso7816APDU((byte) 3, new byte[] { 0x00, (byte) 0x84, 0x00, 0x00, 100 }, 5, rsp);
		assertEquals(102, n);
		assertEquals("9000", hex(Arrays.copyOfRange(rsp, 100, 102)));
		// a reply of 128 bytes or more
		assertEquals(202, reader.iso7816APDU((byte) 3, new byte[] { 0x00, (byte) 0x84, 0x00, 0x00, (byte) 200 }, 5, rsp));
		byte[] update = new byte[120];
		update[1] = (byte) 0xD6;
		// Lc 115 plus the 5-byte header makes up the 120-byte command; the simulated card answers
		// 6D00 to this instruction, so the check is that the long command goes out and a status
		// comes back.
		update[4] = 115;
		n = reader.iso7816APDU((byte) 3, update, update.length, rsp);
		assertEquals("6D00", hex(Arrays.copyOf(rsp, n)));
	}
}
