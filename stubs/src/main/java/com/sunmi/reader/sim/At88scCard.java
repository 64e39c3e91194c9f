package com.sunmi.reader.sim;

import java.util.Arrays;

/**
 * Stand-in (stubs/): an AT88SC102 ("at88sc102", 1568 bits = 196 bytes) or AT88SC1604 ("at88sc1604",
 * 16384 bits = 2048 bytes) secure memory card, byte-addressed, erased FF. Bytes 0-1 are the
 * fabrication zone, 2-9 the issuer zone, 0x0A-0x0B the security code (default F0 F0; a write there
 * changes it); 4 attempts (the chip's counter zone after it is plain memory here). Writes and fuse()
 * need the code verified since power-up; once the fuse is blown, bytes 0-9 can no longer be written.
 */
public class At88scCard extends Card {
	/** The address of the security code, as the verify (auth) calls give it. */
	public static final int CODE_ADDRESS = 0x0A;
	private static final int ATTEMPTS = 4;
	private static final int ISSUER_END = 10;
	private final byte[] mem;
	private int attempts = ATTEMPTS;
	private boolean authenticated;
	private boolean fused;

	/** type: at88sc102 or at88sc1604; psc: null for F0 F0; data: memory from address 0 (the code is set over it). */
	public At88scCard(String type, byte[] psc, byte[] data) {
		super(type);
		mem = new byte[type.equals("at88sc102") ? 196 : 2048];
		Arrays.fill(mem, (byte) 0xFF);
		fill(mem, data);
		put(mem, CODE_ADDRESS, exact("psc", psc, Cards.bytes("F0F0")));
	}

	/** len bytes from addr; null out of range. */
	public byte[] read(int addr, int len) {
		return slice(mem, addr, len);
	}

	/** Writes data at addr; false (nothing written) when not authenticated, out of range, or into bytes 0-9 after the fuse. */
	public boolean write(int addr, byte[] data) {
		return authenticated && data != null && !(fused && addr < ISSUER_END) && put(mem, addr, data);
	}

	/**
	 * Compares code with the security code; addr must be CODE_ADDRESS. Wrong: one attempt fewer and no
	 * authentication. Right: attempts back to 4, authenticated. With no attempts left: always false.
	 */
	public boolean verify(int addr, byte[] code) {
		authenticated = false;
		if (attempts == 0)
			return false;
		if (addr != CODE_ADDRESS || code == null || !Arrays.equals(mem, CODE_ADDRESS, CODE_ADDRESS + 2, code, 0, code.length)) {
			attempts--;
			return false;
		}
		attempts = ATTEMPTS;
		return authenticated = true;
	}

	/** Attempts left (4 when new; 0: locked). */
	public int attempts() {
		return attempts;
	}

	/** Blows the fuse (for good); needs authentication. */
	public boolean fuse() {
		return authenticated && (fused = true);
	}

	public boolean fused() {
		return fused;
	}

	/** Power down: the authentication is lost. */
	public void powerDown() {
		authenticated = false;
	}
}
