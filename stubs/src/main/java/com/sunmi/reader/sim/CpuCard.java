package com.sunmi.reader.sim;

import java.util.Arrays;
import java.util.Set;

/**
 * Stand-in (stubs/): a contact CPU card ("cpu") or SAM ("sam"): its ATR and the files it holds,
 * answering SELECT by file id, GET CHALLENGE and nothing else. The contactless CPU cards hold one.
 */
public class CpuCard extends Card {
	private final byte[] atr;
	private final Set<Integer> files;

	/** T=0 ATRs with TB1 and TC1 and historical bytes of category 00: capabilities (and for the SAM
	 * card service data), then status 00 90 00. */
	public CpuCard(String type) {
		super(type);
		if (type.equals("sam")) {
			atr = Cards.bytes("3B6A00000031C073C84012009000");
			files = Set.of(0x3F00, 0x1001, 0x0015, 0x0016);
		} else {
			atr = Cards.bytes("3B6800000073C84012009000");
			files = Set.of(0x3F00, 0x3F01, 0x0015, 0x0016, 0x0018);
		}
	}

	/** The answer to reset. */
	public byte[] atr() {
		return atr.clone();
	}

	/** A command APDU (CLA INS P1 P2 [Lc data] [Le]) → data + SW1 SW2. */
	public byte[] apdu(byte[] cmd) {
		if (cmd == null || cmd.length < 4)
			return sw(0x6700);
		switch (cmd[1] & 0xFF) {
		case 0xA4: // SELECT by file id
			if (cmd.length < 7 || cmd[4] != 2)
				return sw(0x6700);
			if (cmd[2] != 0 || cmd[3] != 0)
				return sw(0x6A86);
			return sw(files.contains(((cmd[5] & 0xFF) << 8) | (cmd[6] & 0xFF)) ? 0x9000 : 0x6A82);
		case 0x84: // GET CHALLENGE, Le 00 meaning 256
			if (cmd.length != 5)
				return sw(0x6700);
			int le = cmd[4] == 0 ? 256 : cmd[4] & 0xFF;
			byte[] r = Arrays.copyOf(random(le), le + 2);
			r[le] = (byte) 0x90;
			return r;
		default:
			return sw(0x6D00);
		}
	}

	private static byte[] sw(int sw) {
		return new byte[] { (byte) (sw >> 8), (byte) sw };
	}
}
