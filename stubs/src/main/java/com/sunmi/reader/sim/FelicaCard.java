package com.sunmi.reader.sim;

import java.util.Arrays;

/**
 * Stand-in (stubs/): a FeliCa card ("felica"): IDm, PMm and one system (code 00 03), answering
 * Polling, Request Response and Request System Code; any other command gets no answer.
 */
public class FelicaCard extends Card {
	private static final int SYSTEM_CODE = 0x0003;
	private final byte[] idm;

	/** uid: the IDm (null: manufacturer code 01 2E and 6 random bytes). */
	public FelicaCard(byte[] uid) {
		super("felica");
		byte[] r = random(8);
		r[0] = 0x01;
		r[1] = 0x2E;
		idm = exact("uid", uid, r);
	}

	public byte[] idm() {
		return idm.clone();
	}

	/** IC type and maximum response time parameters. */
	public byte[] pmm() {
		return Cards.bytes("0120220427674EFF");
	}

	/** A command (code first, no length byte) → the response (code first), or null when the card does not answer. */
	public byte[] exchange(byte[] command) {
		if (command == null || command.length == 0)
			return null;
		int code = command[0] & 0xFF;
		if (code == 0x00 && command.length == 5) { // Polling: SC SC RC TS
			int sc = (command[1] & 0xFF) << 8 | (command[2] & 0xFF);
			if (!matches(sc >> 8, SYSTEM_CODE >> 8) || !matches(sc & 0xFF, SYSTEM_CODE & 0xFF))
				return null;
			// Only request code 01 adds data; with code 02 a real FeliCa card also sends its
			// communication performance, which this stub leaves out.
			return concat(new byte[] { 0x01 }, idm, pmm(), command[3] == 1 ? systemCode() : new byte[0]);
		}
		if (command.length < 9 || !Arrays.equals(command, 1, 9, idm, 0, 8))
			return null;
		if (code == 0x04 && command.length == 9) // Request Response: mode 0
			return concat(new byte[] { 0x05 }, idm, new byte[] { 0x00 });
		if (code == 0x0C && command.length == 9) // Request System Code: one system
			return concat(new byte[] { 0x0D }, idm, new byte[] { 0x01 }, systemCode());
		return null;
	}

	private static boolean matches(int wanted, int own) {
		return wanted == 0xFF || wanted == own;
	}

	private static byte[] systemCode() {
		return new byte[] { (byte) (SYSTEM_CODE >> 8), (byte) SYSTEM_CODE };
	}
}
