package com.sunmi.reader.sim;

/**
 * Stand-in (stubs/): an ISO14443-4 CPU card of type A ("cpua"): ATQA 08 00, SAK 20, its RATS answer,
 * and APDUs answered by the CPU card it holds.
 */
public class CpuACard extends TypeACard {
	private final CpuCard chip = new CpuCard("cpu");

	public CpuACard(byte[] uid) {
		super("cpua", uid, 4, 0x08, 0x00, 0x20);
	}

	/**
	 * The ATS (RATS answer): TL 10, T0 (FSCI 8; TA TB TC follow), TA, TB (FWI 7), TC (CID supported),
	 * 11 historical bytes: 20 90 00 00 00 00 00 and the UID.
	 */
	public byte[] ats() {
		return concat(Cards.bytes("107880700220900000000000"), uid());
	}

	/** A command APDU → data + SW1 SW2, as the contact CPU card answers it. */
	public byte[] apdu(byte[] cmd) {
		return chip.apdu(cmd);
	}
}
