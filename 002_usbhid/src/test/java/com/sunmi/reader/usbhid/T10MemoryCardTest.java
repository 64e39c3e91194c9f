/*
 * Runs the memory-card and stripe jobs on the simulated T10 for both USB ids through the inherited
 * sunmi reader. Each test plugs one card type and selects it with that type's own select call.
 * Where the card has a PSC or auth step, the test authenticates before writing, and every write is
 * checked by reading it back. Protect and fuse steps are followed by a write that must now fail.
 * Error counters are read before and after wrong and right PSCs.
 */
package com.sunmi.reader.usbhid;

import static com.sunmi.reader.sim.Cards.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** The simulated T10's memory-card and magnetic-stripe jobs through SunmiReader, on both of its USB ids. */
public class T10MemoryCardTest extends T10Jobs {
	/**
	 * Sixteen bytes, used as the block to write and read back in most tests.
	 */
	private static final byte[] DATA = bytes("0123456789ABCDEF1032547698BADCFE");

	@Test
	public void sle4442ReadsWritesAndProtects() {
		open("sle4442");
		assertEquals(0, sunmi.sle4432TO5542Select());
		// A write before auth is refused.
		assertTrue(sunmi.sle4432TO5542WriteData((byte) 0x40, (byte) 16, DATA) < 0);
		// A card plugged without psc= in its spec accepts FFFFFF.
		assertEquals(0, sunmi.sle4442And5542Auth(bytes("FFFFFF")));
		assertEquals(0, sunmi.sle4432TO5542WriteData((byte) 0x40, (byte) 16, DATA));
		byte[] read = new byte[16];
		assertEquals(16, sunmi.sle4432TO5542ReadData((byte) 0x40, (byte) 16, read));
		assertArrayEquals(DATA, read);

		// Bytes 0x04 to 0x07 are written first and then protected with the same data.
		assertEquals(0, sunmi.sle4432TO5542WriteData((byte) 0x04, (byte) 4, bytes("11223344")));
		assertEquals(0, sunmi.sle4432TO5542WriteProtectData((byte) 0x04, (byte) 4, bytes("11223344")));
		byte[] protect = new byte[6];
		// Reading from 0x03 for 6 bytes covers 0x03 to 0x08: 0x03 and 0x08 read 01 while the
		// protected 0x04 to 0x07 read 00, so a protected byte reads 0.
		assertEquals(6, sunmi.sle4432TO5542ReadProtectData((byte) 0x03, (byte) 6, protect));
		assertArrayEquals(bytes("010000000001"), protect);
		// Writing one protected byte fails.
		assertTrue(sunmi.sle4432TO5542WriteData((byte) 0x04, (byte) 1, bytes("55")) < 0);
	}

	@Test
	public void sle4442CountsWrongPscsAndChangesIt() {
		open("sle4442,psc=A1B2C3");
		assertEquals(0, sunmi.sle4432TO5542Select());
		// The counter starts at 3, drops to 2 after a wrong PSC, and is back at 3 after the right
		// one.
		assertEquals(3, sunmi.sle4442And5542ReadErrCnt());
		assertTrue(sunmi.sle4442And5542Auth(bytes("FFFFFF")) < 0);
		assertEquals(2, sunmi.sle4442And5542ReadErrCnt());
		assertEquals(0, sunmi.sle4442And5542Auth(bytes("A1B2C3")));
		assertEquals(3, sunmi.sle4442And5542ReadErrCnt());
		byte[] key = new byte[3];
		// After auth the PSC can be read back; once WriteKey changes it, the old PSC is refused
		// and the new one accepted.
		assertEquals(0, sunmi.sle4442And5542ReadKey(key));
		assertArrayEquals(bytes("A1B2C3"), key);
		assertEquals(0, sunmi.sle4442And5542WriteKey(bytes("123456")));
		assertTrue(sunmi.sle4442And5542Auth(bytes("A1B2C3")) < 0);
		assertEquals(0, sunmi.sle4442And5542Auth(bytes("123456")));
	}

	@Test
	public void sle4428ReadsWritesAndProtects() {
		open("sle4428");
		assertEquals(0, sunmi.sle4418TO5528Select());
		assertEquals(0, sunmi.sle4428And5528Auth(bytes("FFFF")));
		// This card family takes int addresses, so 0x200 can be reached beyond one byte.
		assertEquals(0, sunmi.sle4418TO5528WriteData(0x200, 16, DATA));
		byte[] read = new byte[16];
		assertEquals(16, sunmi.sle4418TO5528ReadData(0x200, 16, read));
		assertArrayEquals(DATA, read);

		// Protects 0x202 and 0x203 with their current data, DATA[2..3].
		assertEquals(0, sunmi.sle4418TO5528WriteProtectData(0x202, 2, Arrays.copyOfRange(DATA, 2, 4)));
		byte[] protect = new byte[4];
		// Reading 0x201 to 0x204 gives 01 00 00 01, so here too the protected bytes read 0.
		assertEquals(4, sunmi.sle4418TO5528ReadProtectData(0x201, 4, protect));
		assertArrayEquals(bytes("01000001"), protect);
		assertTrue(sunmi.sle4418TO5528WriteData(0x203, 1, bytes("55")) < 0);
	}

	@Test
	public void sle4428CountsWrongPscsAndChangesIt() {
		open("sle4428,psc=5A5A");
		assertEquals(0, sunmi.sle4418TO5528Select());
		// This counter starts at 8 and drops to 7 after a wrong PSC; the refused old PSC below is
		// followed by a correct one, which brings it back to 8.
		assertEquals(8, sunmi.sle4428And5528ReadErrCnt());
		assertTrue(sunmi.sle4428And5528Auth(bytes("FFFF")) < 0);
		assertEquals(7, sunmi.sle4428And5528ReadErrCnt());
		assertEquals(0, sunmi.sle4428And5528Auth(bytes("5A5A")));
		byte[] key = new byte[2];
		assertEquals(0, sunmi.sle4428And5528ReadKey(key));
		assertArrayEquals(bytes("5A5A"), key);
		assertEquals(0, sunmi.sle4428And5528WriteKey(bytes("A5A5")));
		assertTrue(sunmi.sle4428And5528Auth(bytes("5A5A")) < 0);
		assertEquals(0, sunmi.sle4428And5528Auth(bytes("A5A5")));
		assertEquals(8, sunmi.sle4428And5528ReadErrCnt());
	}

	@Test
	public void at24c01To16ReadsAndWrites() {
		open("at24c16");
		assertEquals(0, sunmi.at24C01to16Select());
		// 0x7F0 + 16 = 0x800, so the block ends at 0x7FF.
		assertEquals(0, sunmi.at24C01to16WriteData(0x7F0, 16, DATA));
		byte[] read = new byte[16];
		assertEquals(16, sunmi.at24C01to16ReadData(0x7F0, 16, read));
		assertArrayEquals(DATA, read);
		// The 32-to-1024 read job is refused on this card.
		assertTrue(sunmi.at24C32to1024ReadData(0x7F0, 16, read) < 0);
	}

	@Test
	public void at24c32To1024ReadsAndWrites() {
		open("at24c256");
		assertEquals(0, sunmi.at24C32to1024Select());
		// 0x7FF0 needs a 2-byte address, and the block ends at 0x7FFF.
		assertEquals(0, sunmi.at24C32to1024WriteData(0x7FF0, 16, DATA));
		byte[] read = new byte[16];
		assertEquals(16, sunmi.at24C32to1024ReadData(0x7FF0, 16, read));
		assertArrayEquals(DATA, read);
	}

	@Test
	public void at88sc102AuthenticatesReadsWritesAndFuses() {
		open("at88sc102");
		assertEquals(0, sunmi.at88SC102Select());
		// Writes are refused before auth; at address 0x0A with length 2, 0F0F is refused and F0F0
		// accepted.
		assertTrue(sunmi.at88SC102WriteData((byte) 0x23, (byte) 16, DATA) < 0);
		assertTrue(sunmi.at88SC102Auth((byte) 0x0A, (byte) 2, bytes("0F0F")) < 0);
		assertEquals(0, sunmi.at88SC102Auth((byte) 0x0A, (byte) 2, bytes("F0F0")));
		assertEquals(0, sunmi.at88SC102WriteData((byte) 0x23, (byte) 16, DATA));
		byte[] read = new byte[16];
		assertEquals(16, sunmi.at88SC102ReadData((byte) 0x23, (byte) 16, read));
		assertArrayEquals(DATA, read);
		// 0x02 is written before the fuse; after fusing, that address refuses writes while 0x40
		// still accepts them.
		assertEquals(0, sunmi.at88SC102WriteData((byte) 0x02, (byte) 2, bytes("1234")));
		assertEquals(0, sunmi.at88SC102Fuse((byte) 0));
		assertTrue(sunmi.at88SC102WriteData((byte) 0x02, (byte) 2, bytes("5678")) < 0);
		assertEquals(0, sunmi.at88SC102WriteData((byte) 0x40, (byte) 2, bytes("5678")));
	}

	@Test
	public void at88sc1604AuthenticatesReadsWritesAndFuses() {
		open("at88sc1604");
		assertEquals(0, sunmi.at88SC1604Select());
		assertTrue(sunmi.at88SC1604Auth(0x0A, 2, bytes("0F0F")) < 0);
		assertEquals(0, sunmi.at88SC1604Auth(0x0A, 2, bytes("F0F0")));
		assertEquals(0, sunmi.at88SC1604WriteData(0x7F0, 16, DATA));
		byte[] read = new byte[16];
		assertEquals(16, sunmi.at88SC1604ReadData(0x7F0, 16, read));
		assertArrayEquals(DATA, read);
		assertEquals(0, sunmi.at88SC1604Fuse());
		// After the fuse, a write at 0x02 fails, and an at88SC102 auth on this card fails too.
		assertTrue(sunmi.at88SC1604WriteData(0x02, 2, bytes("5678")) < 0);
		assertTrue(sunmi.at88SC102Auth((byte) 0x0A, (byte) 2, bytes("F0F0")) < 0);
	}

	@Test
	public void at45dbReadsAndWrites() {
		open("at45db");
		assertEquals(0, sunmi.at45DBSelect());
		assertEquals(0, sunmi.at45DBWriteData(0xFFF0, 16, DATA));
		byte[] read = new byte[16];
		assertEquals(16, sunmi.at45DBReadData(0xFFF0, 16, read));
		assertArrayEquals(DATA, read);
		// A select for a different card family is refused.
		assertTrue(sunmi.sle4432TO5542Select() < 0);
	}

	@Test
	public void stripeGivesItsThreeTracks() {
		String[] tracks = { "B6222020200112233^ZHANG/SAN^25121010000000000000", "6222020200112233=25121010000000000",
				"996222020200112233=1561560500050006001013" };
		open("stripe,track1=" + tracks[0] + ",track2=" + tracks[1] + ",track3=" + tracks[2]);
		TrackData td = new TrackData();
		td.trackdata1 = new byte[79];
		td.trackdata2 = new byte[40];
		td.trackdata3 = new byte[107];
		// The caller allocates the three track buffers, and the track lengths come back in len1 to
		// len3.
		assertEquals(0, sunmi.magneticStripCardReadData((byte) 5, td));
		assertEquals(tracks[0], new String(td.trackdata1, 0, td.len1, StandardCharsets.US_ASCII));
		assertEquals(tracks[1], new String(td.trackdata2, 0, td.len2, StandardCharsets.US_ASCII));
		assertEquals(tracks[2], new String(td.trackdata3, 0, td.len3, StandardCharsets.US_ASCII));
	}

	@Test
	public void stripeReadTimesOutWithNoSwipe() {
		// An empty spec plugs the reader with no card and no swipe, so the read below returns -2.
		open("");
		TrackData td = new TrackData();
		td.trackdata1 = new byte[79];
		td.trackdata2 = new byte[40];
		td.trackdata3 = new byte[107];
		assertEquals(-2, sunmi.magneticStripCardReadData((byte) 1, td));
	}
}
