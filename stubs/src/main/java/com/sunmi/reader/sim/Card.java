package com.sunmi.reader.sim;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Stand-in (stubs/): a simulated card, held by a simulated reader. Each card keeps its identity and
 * memory and answers from them.
 */
public abstract class Card {
	static final SecureRandom RANDOM = new SecureRandom();

	/** The start's type name: "m1", "sle4442", ... */
	public final String type;

	protected Card(String type) {
		this.type = type;
	}

	static byte[] random(int n) {
		byte[] b = new byte[n];
		RANDOM.nextBytes(b);
		return b;
	}

	/** A copy of len bytes of mem from addr, or null when they do not all lie in mem. */
	static byte[] slice(byte[] mem, int addr, int len) {
		return addr < 0 || len < 0 || addr + len > mem.length ? null : Arrays.copyOfRange(mem, addr, addr + len);
	}

	/** Copies data into mem at addr; false (nothing copied) when it does not fit. */
	static boolean put(byte[] mem, int addr, byte[] data) {
		if (data == null || addr < 0 || addr + data.length > mem.length)
			return false;
		System.arraycopy(data, 0, mem, addr, data.length);
		return true;
	}

	/** v, or def when v is null; a v of another length than def's is refused, naming it. */
	static byte[] exact(String what, byte[] v, byte[] def) {
		if (v == null)
			return def;
		if (v.length != def.length)
			throw new IllegalArgumentException(what + " must be " + def.length + " bytes: " + Cards.hex(v));
		return v.clone();
	}

	/** Copies data (if any) into mem from address 0; data longer than mem is refused. */
	static void fill(byte[] mem, byte[] data) {
		if (data != null && !put(mem, 0, data))
			throw new IllegalArgumentException("data longer than " + mem.length + " bytes: " + data.length);
	}

	static byte[] concat(byte[]... parts) {
		int n = 0;
		for (byte[] p : parts)
			n += p.length;
		byte[] r = new byte[n];
		n = 0;
		for (byte[] p : parts) {
			System.arraycopy(p, 0, r, n, p.length);
			n += p.length;
		}
		return r;
	}
}
