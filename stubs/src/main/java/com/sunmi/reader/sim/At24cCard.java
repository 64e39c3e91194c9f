package com.sunmi.reader.sim;

import java.util.Arrays;

/**
 * Stand-in (stubs/): an AT24Cxx serial EEPROM ("at24c01" .. "at24c1024"): the size the type names
 * (at24cNN holds NN kbit, at24c01 128 bytes), erased FF; addresses wrap at the size, as the chip's
 * address counter does.
 */
public class At24cCard extends Card {
	private final byte[] mem;

	/** type: at24c01, 02, 04, 08, 16, 32, 64, 128, 256, 512 or 1024; data: memory from address 0. */
	public At24cCard(String type, byte[] data) {
		super(type);
		int kbit = Integer.parseInt(type.substring("at24c".length()));
		mem = new byte[kbit * 128];
		Arrays.fill(mem, (byte) 0xFF);
		fill(mem, data);
	}

	/** The size in bytes. */
	public int size() {
		return mem.length;
	}

	/** True for the chips with 2 address bytes (at24c32 .. at24c1024), false for 01 .. 16. */
	public boolean twoByteAddress() {
		return mem.length >= 4096;
	}

	/** len bytes from addr, addresses taken modulo the size. */
	public byte[] read(int addr, int len) {
		byte[] r = new byte[len];
		for (int i = 0; i < len; i++)
			r[i] = mem[Math.floorMod(addr + i, mem.length)];
		return r;
	}

	/** Writes data from addr, addresses taken modulo the size. */
	public boolean write(int addr, byte[] data) {
		// Here a write runs on across page ends and wraps only at the size, whereas the chip wraps
		// a page write within its page.
		for (int i = 0; i < data.length; i++)
			mem[Math.floorMod(addr + i, mem.length)] = data[i];
		return true;
	}
}
