/*
 * Opens a simulated ACR1281U with contact cards through Acr1281UPlug and calls SunmiReader's
 * contact methods directly, checking return codes and buffers. In these tests 0 is success and a
 * positive value is a byte count. -2 comes with an empty slot, and -4 with a command the card
 * refuses. The SLE tests follow the order the cards need: select, a write refused before
 * authentication, then the error counter on a wrong and a right code. After that come writes,
 * reads, protection bits and a key change.
 */
package com.sunmi.reader.usbhid;

import static com.sunmi.reader.sim.Cards.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.sunmi.reader.sim.CpuCard;

import org.junit.Test;

import java.util.Arrays;

/** The ACR1281U's contact jobs: CPU card (slot 0), SAM (slot 2) and memory cards, through SunmiReader. */
public class Acr1281UContactTest extends Acr1281UPlug {
	private static final byte[] SELECT_MF = bytes("00A40000023F00");
	/**
	 * Shared by the APDU calls. The return value, not the buffer length, says how many bytes came
	 * back.
	 */
	private final byte[] rsp = new byte[1024];

	@Test
	public void cpuCardAndSamArePoweredAndAnswerApdus() {
		open("cpu;sam");
		for (String card : new String[] { "cpu", "sam" }) {
			// The CPU card is in slot 0 and the SAM in slot 2, both plugged at once.
			byte slot = (byte) (card.equals("cpu") ? 0 : 2);
			byte[] atr = new byte[255];
			assertEquals(0, reader.cardSlotCheck(slot));
			byte[] expected = new CpuCard(card).atr();
			// Power-on returns the ATR length and fills the front of the buffer with the ATR of a
			// CpuCard of the same type.
			assertEquals(expected.length, reader.cardSlotControl(slot, (byte) 1, (byte) 0, atr));
			assertArrayEquals(expected, Arrays.copyOf(atr, expected.length));
			assertEquals(2, reader.iso7816APDU(slot, SELECT_MF, SELECT_MF.length, rsp));
			// GET CHALLENGE for 8 bytes answers 8 bytes plus 2 status bytes, 10 in all, while
			// SELECT MF answers only the status.
			assertEquals(10, reader.iso7816APDU(slot, bytes("0084000008"), 5, rsp));
		}
	}

	@Test
	public void emptySlotsHaveNoCard() {
		open("m1");
		// An m1 card is contactless, so both contact slots report -2, and powering the empty slot
		// fails the same way.
		assertEquals(-2, reader.cardSlotCheck((byte) 0));
		assertEquals(-2, reader.cardSlotCheck((byte) 2));
		assertEquals(-2, reader.cardSlotControl((byte) 2, (byte) 1, (byte) 0, new byte[255]));
	}

	@Test
	public void sle4442IsReadWrittenAndProtected() {
		open("sle4442");
		assertEquals(0, reader.sle4432TO5542Select());
		byte[] data = bytes("0102030405060708090A0B0C0D0E0F10");
		// Writing before the PSC is presented is refused with -4.
		assertEquals(-4, reader.sle4432TO5542WriteData((byte) 0x40, (byte) 16, data));
		// The error counter starts at 3, drops to 2 after a wrong PSC, and is back at 3 after the
		// right one, FFFFFF.
		assertEquals(3, reader.sle4442And5542ReadErrCnt());
		assertEquals(-4, reader.sle4442And5542Auth(bytes("123456")));
		assertEquals(2, reader.sle4442And5542ReadErrCnt());
		assertEquals(0, reader.sle4442And5542Auth(bytes("FFFFFF")));
		assertEquals(3, reader.sle4442And5542ReadErrCnt());
		byte[] key = new byte[3];
		assertEquals(0, reader.sle4442And5542ReadKey(key));
		assertArrayEquals(bytes("FFFFFF"), key);

		assertEquals(0, reader.sle4432TO5542WriteData((byte) 0x40, (byte) 16, data));
		byte[] read = new byte[16];
		assertEquals(16, reader.sle4432TO5542ReadData((byte) 0x40, (byte) 16, read));
		assertArrayEquals(data, read);

		byte[] bits = new byte[32];
		// One byte per address, 1 while the address is still writable, so 32 writable addresses
		// sum to 32.
		assertEquals(32, reader.sle4432TO5542ReadProtectData((byte) 0, (byte) 32, bits));
		assertEquals(32, sum(bits));
		assertEquals(4, reader.sle4432TO5542ReadData((byte) 0, (byte) 4, read));
		// Writing the 4 bytes just read as compare data protects addresses 0 to 3. That leaves 28
		// ones, and a write to address 0 then gets -4.
		assertEquals(0, reader.sle4432TO5542WriteProtectData((byte) 0, (byte) 4, Arrays.copyOf(read, 4)));
		assertEquals(32, reader.sle4432TO5542ReadProtectData((byte) 0, (byte) 32, bits));
		assertEquals(28, sum(bits));
		assertEquals(0, bits[0] + bits[1] + bits[2] + bits[3]);
		assertEquals(-4, reader.sle4432TO5542WriteData((byte) 0, (byte) 1, bytes("00")));

		// After the PSC is changed, the new code authenticates where it failed at the start.
		assertEquals(0, reader.sle4442And5542WriteKey(bytes("123456")));
		assertEquals(0, reader.sle4442And5542Auth(bytes("123456")));
	}

	@Test
	public void sle4428IsReadWrittenAndProtected() {
		open("sle4428");
		assertEquals(0, reader.sle4418TO5528Select());
		// The SLE4428 counter starts at 8 and behaves the same way: 7 after a wrong code, 8 after
		// FFFF.
		assertEquals(8, reader.sle4428And5528ReadErrCnt());
		assertEquals(-4, reader.sle4428And5528Auth(bytes("1234")));
		assertEquals(7, reader.sle4428And5528ReadErrCnt());
		assertEquals(0, reader.sle4428And5528Auth(bytes("FFFF")));
		assertEquals(8, reader.sle4428And5528ReadErrCnt());

		byte[] data = bytes("A0A1A2A3A4A5A6A7A8A9AAABACADAEAF");
		assertEquals(0, reader.sle4418TO5528WriteData(0x120, 16, data));
		byte[] read = new byte[16];
		assertEquals(16, reader.sle4418TO5528ReadData(0x120, 16, read));
		assertArrayEquals(data, read);
		byte[] zeros = new byte[300];
		// Only 250 of the 300 zero bytes are written, because the length argument sets the count.
		assertEquals(0, reader.sle4418TO5528WriteData(0x200, 250, zeros));
		read = new byte[250];
		assertEquals(250, reader.sle4418TO5528ReadData(0x200, 250, read));
		assertArrayEquals(new byte[250], read);
		// 0x300 plus 300 bytes is 1068, past the 1024-byte card, so the write gets -1.
		assertEquals(-1, reader.sle4418TO5528WriteData(0x300, 300, zeros));

		byte[] bits = new byte[16];
		assertEquals(16, reader.sle4418TO5528ReadProtectData(0x120, 16, bits));
		assertEquals(16, sum(bits));
		// Protecting one byte at 0x120 clears only bits[0]. Protecting 16 clears them all, and a
		// write there then gets -4.
		assertEquals(0, reader.sle4418TO5528WriteProtectData(0x120, 1, data));
		assertEquals(16, reader.sle4418TO5528ReadProtectData(0x120, 16, bits));
		assertEquals(0, bits[0]);
		assertEquals(15, sum(bits));
		assertEquals(0, reader.sle4418TO5528WriteProtectData(0x120, 16, data));
		assertEquals(16, reader.sle4418TO5528ReadProtectData(0x120, 16, bits));
		assertEquals(0, sum(bits));
		assertEquals(-4, reader.sle4418TO5528WriteData(0x120, 1, bytes("00")));

		assertEquals(0, reader.sle4428And5528WriteKey(bytes("1234")));
		byte[] key = new byte[2];
		assertEquals(0, reader.sle4428And5528ReadKey(key));
		assertArrayEquals(bytes("1234"), key);
		assertEquals(0, reader.sle4428And5528Auth(bytes("1234")));
	}

	@Test
	public void at24c01To16AreSelectedReadAndWritten() {
		// The size doubles from 128 for AT24C01 to 2048 for AT24C16. Each card's last 16 bytes get
		// its size as 32 hex digits, e.g. 128 writes 15 zero bytes then 80 at address 112.
		int size = 128;
		for (String type : new String[] { "at24c01", "at24c02", "at24c04", "at24c08", "at24c16" }) {
			open(type);
			assertEquals(type, 0, reader.at24C01to16Select());
			byte[] data = bytes(String.format("%032X", size));
			assertEquals(type, 0, reader.at24C01to16WriteData(size - 16, 16, data));
			byte[] read = new byte[16];
			assertEquals(type, 16, reader.at24C01to16ReadData(size - 16, 16, read));
			assertArrayEquals(type, data, read);
			size *= 2;
		}
	}

	@Test
	public void at24c32To1024AreSelectedReadAndWritten() {
		// Sizes run from 4096 to 131072. Address 0 is never written, so reading it back as all FF
		// checks the blank content.
		int size = 4096;
		for (String type : new String[] { "at24c32", "at24c64", "at24c128", "at24c256", "at24c512", "at24c1024" }) {
			open(type);
			assertEquals(type, 0, reader.at24C32to1024Select());
			byte[] data = bytes(String.format("%032X", size));
			assertEquals(type, 0, reader.at24C32to1024WriteData(size - 16, 16, data));
			byte[] read = new byte[16];
			assertEquals(type, 16, reader.at24C32to1024ReadData(size - 16, 16, read));
			assertArrayEquals(type, data, read);
			assertEquals(type, 16, reader.at24C32to1024ReadData(0, 16, read));
			assertArrayEquals(type, bytes("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF"), read);
			size *= 2;
		}
	}

	/**
	 * Adds the bytes, which counts the ones when every entry is 0 or 1.
	 */
	private static int sum(byte[] bits) {
		int n = 0;
		for (byte b : bits)
			n += b;
		return n;
	}
}
