/*
 * Checks that replies longer than one report come back whole: each test opens the simulated T10
 * through the inherited open, writes a known pattern and reads it back in one call.
 */
package com.sunmi.reader.usbhid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;

/**
 * Replies longer than one 64-byte report (and with a length byte of 0x80 or more) on the simulated
 * T10, on both of its USB ids.
 */
public class T10LongReadTest extends T10Jobs {
	/**
	 * Byte i is seed + 7*i cut to 8 bits; with seed 0x80 this gives 0x80, 0x87, 0x8E, and so on,
	 * so the data holds bytes of 0x80 and up, and neighbouring bytes always differ.
	 */
	private static byte[] pattern(int n, int seed) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++)
			b[i] = (byte) (seed + 7 * i);
		return b;
	}

	@Test
	public void sle4442Reads127BytesAtOnce() {
		open("sle4442");
		assertEquals(0, sunmi.sle4432TO5542Select());
		assertEquals(0, sunmi.sle4442And5542Auth(new byte[] { -1, -1, -1 }));
		byte[] data = pattern(127, 0x21);
		assertEquals(0, sunmi.sle4432TO5542WriteData((byte) 0, (byte) 127, data));
		byte[] read = new byte[127];
		assertEquals(127, sunmi.sle4432TO5542ReadData((byte) 0, (byte) 127, read));
		assertArrayEquals(data, read);
	}

	@Test
	public void framReadsA256ByteBlockAtOnce() {
		open("");
		T10 t10 = new T10();
		byte[] block = pattern(256, 0x80);
		// FRAM is written in four 64-byte pieces at 0x300, 0x340, 0x380 and 0x3C0, but read back
		// as a single 256-byte block.
		for (int at = 0; at < 256; at += 64)
			assertEquals(0, t10.framWriteData(0x300 + at, 64, Arrays.copyOfRange(block, at, at + 64)));
		byte[] read = new byte[256];
		assertEquals(256, t10.framReadData(0x300, 256, read));
		assertArrayEquals(block, read);
	}

	@Test
	public void framAndFlashWriteLongBlocksAtOnce() {
		open("");
		T10 t10 = new T10();
		byte[] block = pattern(300, 0x11);
		byte[] read = new byte[300];
		// Only the first 200 of the 300 pattern bytes go to FRAM, while flash takes all 300.
		assertEquals(0, t10.framWriteData(0x40, 200, block));
		assertEquals(200, t10.framReadData(0x40, 200, read));
		assertArrayEquals(Arrays.copyOf(block, 200), Arrays.copyOf(read, 200));
		assertEquals(0, t10.flashWriteData(0x1000, 300, block));
		assertEquals(300, t10.flashReadData(0x1000, 300, read));
		assertArrayEquals(block, read);
	}
}
