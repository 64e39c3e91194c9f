package com.sunmi.reader.sim;

/**
 * Stand-in (stubs/): an ISO14443-4 CPU card of type A ("cpua"): ATQA 08 00 (88 00 with a triple-size
 * UID), SAK 20, its RATS answer, and APDUs answered by the CPU card it holds.
 */
public class CpuACard extends TypeACard {
	private final CpuCard chip = new CpuCard("cpu");

	/** uid: 4 bytes, or 10 (triple size); null for 4 random ones. */
	public CpuACard(byte[] uid) {
		super("cpua", uid, uid != null && uid.length == 10 ? 10 : 4, uid != null && uid.length == 10 ? 0x88 : 0x08,
				0x00, 0x20);
	}

	/**
	 * The ATS (RATS answer): TL (10 with a 4-byte UID), T0 (FSCI 8; TA TB TC follow), TA, TB (FWI 7),
	 * TC (CID supported), historical bytes: 20 90 00 00 00 00 00 and the UID.
	 */
	public byte[] ats() {
		return concat(new byte[] { (byte) (12 + uid().length) }, Cards.bytes("7880700220900000000000"), uid());
	}

	/** A command APDU → data + SW1 SW2, as the contact CPU card answers it. */
	public byte[] apdu(byte[] cmd) {
		return chip.apdu(cmd);
	}
}
