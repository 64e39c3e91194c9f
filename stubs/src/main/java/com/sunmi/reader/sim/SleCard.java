package com.sunmi.reader.sim;

import java.util.Arrays;

/**
 * Stand-in (stubs/): what the SLE4442 and SLE4428 memory cards share: main memory (erased FF) whose
 * first bytes have a protection bit each (1: still writable; cleared for good by protect()), a PSC with
 * its error counter. Writes, protect() and changePsc() need the PSC verified since power-up. A write
 * is all or nothing: it is refused (false, nothing written) when not authenticated, out of range, or
 * when a protected byte would change (a protected byte given its current value is fine).
 */
public abstract class SleCard extends Card {
	private final byte[] atr;
	private final byte[] mem;
	private final byte[] protection;
	/** The error counter byte and the PSC after it: a separate security memory, or main memory's last bytes. */
	private final byte[] sec;
	private final int secAt;
	private final int pscLength;
	private final int fullCounter;
	private boolean authenticated;

	protected SleCard(String type, String atr, int size, int protectable, int fullCounter, byte[] psc, boolean pscInMemory,
			byte[] data) {
		super(type);
		this.atr = Cards.bytes(atr);
		this.fullCounter = fullCounter;
		mem = new byte[size];
		Arrays.fill(mem, (byte) 0xFF);
		fill(mem, data);
		protection = new byte[protectable / 8];
		Arrays.fill(protection, (byte) 0xFF);
		pscLength = psc.length;
		sec = pscInMemory ? mem : new byte[1 + pscLength];
		secAt = pscInMemory ? size - 1 - pscLength : 0;
		sec[secAt] = (byte) fullCounter;
		System.arraycopy(psc, 0, sec, secAt + 1, pscLength);
	}

	/** The answer to reset (the chip's 4-byte header). */
	public byte[] atr() {
		return atr.clone();
	}

	/** len bytes of main memory from addr (a PSC held there reads as zeros until verified); null out of range. */
	public byte[] read(int addr, int len) {
		byte[] r = slice(mem, addr, len);
		if (r != null && sec == mem && !authenticated)
			for (int i = secAt + 1; i <= secAt + pscLength; i++)
				if (i >= addr && i < addr + len)
					r[i - addr] = 0;
		return r;
	}

	/** Writes data at addr; all or nothing, see the class comment. */
	public boolean write(int addr, byte[] data) {
		// The whole array is written or refused at once here; the real chip updates one byte per
		// command.
		if (!authenticated || data == null || slice(mem, addr, data.length) == null)
			return false;
		for (int i = 0; i < data.length; i++)
			if (!writable(addr + i) && mem[addr + i] != data[i])
				return false;
		return put(mem, addr, data);
	}

	private boolean writable(int addr) {
		return addr >= protection.length * 8 || (protection[addr / 8] >> (addr % 8) & 1) != 0;
	}

	/** The protection bits, LSB first: bit i of byte i/8 is 1 while main memory byte i is writable. */
	public byte[] protectionBits() {
		return protection.clone();
	}

	/**
	 * Protect with compare: data must equal main memory from addr on (all of it within the protectable
	 * bytes); their protection bits are then cleared. False (nothing protected) otherwise or when not
	 * authenticated.
	 */
	public boolean protect(int addr, byte[] data) {
		if (!authenticated || data == null || addr < 0 || addr + data.length > protection.length * 8
				|| !Arrays.equals(mem, addr, addr + data.length, data, 0, data.length))
			return false;
		for (int i = addr; i < addr + data.length; i++)
			protection[i / 8] &= (byte) ~(1 << (i % 8));
		return true;
	}

	/**
	 * Compares psc with the card's PSC. Wrong: clears the counter's highest set bit (the rest stay
	 * consecutive from bit 0) and drops authentication. Right: the counter is full again and the card
	 * authenticated. With the counter at 0 the card is locked: always false.
	 */
	public boolean verify(byte[] psc) {
		int counter = errorCounter();
		authenticated = false;
		if (counter == 0)
			return false;
		if (psc == null || !Arrays.equals(sec, secAt + 1, secAt + 1 + pscLength, psc, 0, psc.length)) {
			sec[secAt] = (byte) (Integer.highestOneBit(counter) ^ counter);
			return false;
		}
		sec[secAt] = (byte) fullCounter;
		return authenticated = true;
	}

	/** The error counter bits (full: 07 for the SLE4442, FF for the SLE4428; 0: locked). */
	public int errorCounter() {
		return sec[secAt] & 0xFF;
	}

	/** The PSC when authenticated, zeros otherwise. */
	public byte[] readPsc() {
		return authenticated ? Arrays.copyOfRange(sec, secAt + 1, secAt + 1 + pscLength) : new byte[pscLength];
	}

	/** Sets a new PSC of the same length; needs authentication. */
	public boolean changePsc(byte[] psc) {
		if (!authenticated || psc == null || psc.length != pscLength)
			return false;
		System.arraycopy(psc, 0, sec, secAt + 1, pscLength);
		return true;
	}

	/** Power down: the authentication is lost. */
	public void powerDown() {
		authenticated = false;
	}
}
