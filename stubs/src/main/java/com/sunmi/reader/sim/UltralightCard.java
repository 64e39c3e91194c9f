package com.sunmi.reader.sim;

import java.util.Arrays;

/**
 * Stand-in (stubs/): a Mifare Ultralight C ("ultralight"): 48 pages of 4 bytes, a 7-byte UID in pages
 * 0-2 (with its BCCs; pages 0-1 read only, page 2's lock bytes and page 3 (OTP) only gain bits), and a
 * 16-byte 3DES key held apart (its pages 0x2C-0x2F read as zeros and take no writes).
 */
public class UltralightCard extends TypeACard {
	private static final int PAGES = 48;
	private static final int KEY_PAGE = 0x2C;
	private final byte[] mem = new byte[PAGES * 4];
	/** The Ultralight C key; the factory default unless a test sets another. */
	public byte[] key = Cards.bytes("49454D4B41455242214E4143554F5946");

	/** data: pages from page 0 on; pages 0-2 keep the UID. */
	public UltralightCard(byte[] uid, byte[] data) {
		super("ultralight", uid, 7, 0x44, 0x00, 0x00);
		fill(mem, data);
		byte[] u = uid();
		put(mem, 0, new byte[] { u[0], u[1], u[2], (byte) (0x88 ^ u[0] ^ u[1] ^ u[2]), u[3], u[4], u[5], u[6],
				(byte) (u[3] ^ u[4] ^ u[5] ^ u[6]), 0x48 });
	}

	/** 16 bytes: the 4 pages from page on, wrapping past the last page; null for a page out of range. */
	public byte[] read(int page) {
		if (page < 0 || page >= PAGES)
			return null;
		byte[] r = new byte[16];
		for (int i = 0; i < 16; i++)
			r[i] = mem[(page * 4 + i) % mem.length];
		return r;
	}

	/** Writes the first 4 bytes of data (4 or 16 bytes) to the page; false for pages 0-1 and the key pages. */
	public boolean write(int page, byte[] data) {
		if (page < 2 || page >= KEY_PAGE || data == null || (data.length != 4 && data.length != 16))
			return false;
		for (int i = page == 2 ? 2 : 0; i < 4; i++)
			mem[page * 4 + i] = page <= 3 ? (byte) (mem[page * 4 + i] | data[i]) : data[i];
		return true;
	}

	/** Ultralight C authentication: true when key16 is the card's key. */
	public boolean authenticateC(byte[] key16) {
		// This only compares keys; a real Ultralight C checks the key through a 3DES
		// challenge-response instead.
		return Arrays.equals(key, key16);
	}
}
