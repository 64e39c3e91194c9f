package com.sunmi.reader.sim;

import java.util.Arrays;

/**
 * Stand-in (stubs/): an AT45DB DataFlash card ("at45db"): 64 KiB, erased FF, read and written by byte
 * address.
 */
public class At45dbCard extends Card {
	private final byte[] mem = new byte[64 * 1024];

	/** data: memory from address 0. */
	public At45dbCard(byte[] data) {
		super("at45db");
		Arrays.fill(mem, (byte) 0xFF);
		fill(mem, data);
	}

	/** len bytes from addr; null out of range. */
	public byte[] read(int addr, int len) {
		return slice(mem, addr, len);
	}

	/** Writes data at addr; false out of range. */
	public boolean write(int addr, byte[] data) {
		return put(mem, addr, data);
	}
}
