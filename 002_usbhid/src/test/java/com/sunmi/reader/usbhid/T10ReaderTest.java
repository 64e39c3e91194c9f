/*
 * Checks the simulated T10's reader and system jobs and its contact slots on both USB ids, using
 * the inherited open and sunmi reader. A T10 object handles the FRAM, flash, serial number and
 * model jobs. Slot tests power a card, exchange APDUs, power it down and check that a later APDU
 * fails.
 */
package com.sunmi.reader.usbhid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** The simulated T10's reader, system and contact-slot jobs, on both of its USB ids. */
public class T10ReaderTest extends T10Jobs {
	/**
	 * A 7-byte select of file 3F00, which both the CPU card and the SAM answer with 9000.
	 */
	private static final byte[] SELECT_MF = { 0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x3F, 0x00 };

	@Test
	public void opensAndCloses() {
		// Opening before anything is plugged returns -2.
		assertEquals(-2, sunmi.open(RuntimeEnvironment.getApplication()));
		open("");
		assertTrue(sunmi.isOpen());
		sunmi.close();
		assertFalse(sunmi.isOpen());
	}

	@Test
	public void reportsTypeAndVersions() {
		open("");
		byte[] buf = new byte[50];
		assertEquals("T10", new String(buf, 0, sunmi.getReaderType(buf), StandardCharsets.US_ASCII));
		// The software version fills a 48-byte field, so the trailing filler is trimmed before the
		// compare.
		assertEquals(48, sunmi.getReaderSoftwareVersion(buf));
		assertEquals("BOOT V1.05 20170615", new String(buf, 0, 48, StandardCharsets.US_ASCII).trim());
		int n = sunmi.getReaderHardwareVersion(buf);
		assertEquals("HW T10 V1.20", new String(buf, 0, n, StandardCharsets.US_ASCII));
	}

	@Test
	public void beepsLightsAndResets() {
		open("");
		assertEquals(0, sunmi.beep(true));
		assertEquals(0, sunmi.beepTime((char) 200));
		assertEquals(0, sunmi.led((byte) 1, true));
		assertEquals(0, sunmi.ledTwinkle((byte) 2));
		assertEquals(0, sunmi.controlRf((byte) 0));
		assertEquals(0, sunmi.controlRf((byte) 1));
		assertEquals(0, sunmi.reset());
		assertEquals(0, sunmi.systemReset());
		// Neither reset leaves the reader closed.
		assertTrue(sunmi.isOpen());
	}

	@Test
	public void cpuCardInSlot0AndSamInSlot2AnswerApdus() {
		open("cpu;sam");
		// The cpu card and the sam card sit in slots 0 and 2, in spec order.
		for (byte slot : new byte[] { 0, 2 }) {
			assertEquals(0, sunmi.cardSlotCheck(slot));
			byte[] atr = new byte[255];
			// Control 1 powers the card and returns the ATR length, with the ATR starting 0x3B;
			// control 2 must return the same length.
			int n = sunmi.cardSlotControl(slot, (byte) 1, (byte) 0, atr);
			assertEquals(0x3B, atr[0]);
			assertEquals(n, sunmi.cardSlotControl(slot, (byte) 2, (byte) 0, new byte[255]));
			byte[] rsp = new byte[1024];
			assertEquals(2, sunmi.iso7816APDU(slot, SELECT_MF, SELECT_MF.length, rsp));
			assertArrayEquals(new byte[] { (byte) 0x90, 0x00 }, Arrays.copyOf(rsp, 2));
			// A 5-byte command with Le 08 returns 8 data bytes plus 2 status bytes, 10 in all.
			assertEquals(10, sunmi.iso7816APDU(slot, new byte[] { 0x00, (byte) 0x84, 0x00, 0x00, 0x08 }, 5, rsp));
			// Control 0 powers the card down, so the next APDU fails.
			assertEquals(0, sunmi.cardSlotControl(slot, (byte) 0, (byte) 0, atr));
			assertTrue(sunmi.iso7816APDU(slot, SELECT_MF, SELECT_MF.length, rsp) < 0);
		}
	}

	@Test
	public void emptySlotReportsNoCard() {
		open("sam");
		// With only a sam plugged, slot 0 is empty and slot 3 holds nothing either.
		assertTrue(sunmi.cardSlotCheck((byte) 0) < 0);
		assertTrue(sunmi.cardSlotCheck((byte) 3) < 0);
		assertTrue(sunmi.cardSlotControl((byte) 3, (byte) 1, (byte) 0, new byte[255]) < 0);
		assertTrue(sunmi.iso7816APDU((byte) 3, SELECT_MF, SELECT_MF.length, new byte[1024]) < 0);
	}

	@Test
	public void framAndFlashReadBackWhatWasWritten() {
		open("");
		T10 t10 = new T10();
		byte[] a = "first block".getBytes(StandardCharsets.US_ASCII);
		byte[] b = "second, at another address".getBytes(StandardCharsets.US_ASCII);
		// The same checks run on FRAM and then flash; r has b's size, so only the first a.length
		// bytes are compared after reading a.
		for (boolean fram : new boolean[] { true, false }) {
			assertEquals(0, fram ? t10.framWriteData(0x10, a.length, a) : t10.flashWriteData(0x10, a.length, a));
			assertEquals(0, fram ? t10.framWriteData(0x1200, b.length, b) : t10.flashWriteData(0x1200, b.length, b));
			byte[] r = new byte[b.length];
			assertEquals(a.length, fram ? t10.framReadData(0x10, a.length, r) : t10.flashReadData(0x10, a.length, r));
			assertArrayEquals(a, Arrays.copyOf(r, a.length));
			assertEquals(b.length, fram ? t10.framReadData(0x1200, b.length, r) : t10.flashReadData(0x1200, b.length, r));
			assertArrayEquals(b, r);
		}
	}

	@Test
	public void serialNumberAndModelReadBackWhatWasSet() {
		open("");
		T10 t10 = new T10();
		// Model and id take 8 bytes and data takes 16; Arrays.copyOf pads the shorter strings with
		// zeros.
		byte[] model = Arrays.copyOf("MODEL-X".getBytes(StandardCharsets.US_ASCII), 8);
		byte[] id = "SN123456".getBytes(StandardCharsets.US_ASCII);
		byte[] data = Arrays.copyOf("made 2024-05".getBytes(StandardCharsets.US_ASCII), 16);
		assertEquals(0, t10.setSN(model, id, data));
		byte[][] got = { new byte[8], new byte[8], new byte[16] };
		assertEquals(0, t10.getSN(got[0], got[1], got[2]));
		assertArrayEquals(new byte[][] { model, id, data }, got);

		// setModel takes a 32-byte model, padded the same way.
		byte[] model32 = Arrays.copyOf("T10 desk reader".getBytes(StandardCharsets.US_ASCII), 32);
		assertEquals(0, t10.setModel(model32));
		byte[] read = new byte[32];
		assertEquals(0, t10.getModel(read));
		assertArrayEquals(model32, read);
	}
}
