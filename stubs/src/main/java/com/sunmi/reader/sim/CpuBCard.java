package com.sunmi.reader.sim;

/**
 * Stand-in (stubs/): an ISO14443-4 CPU card of type B ("cpub"): PUPI, application data, protocol
 * info, identity data (its {@code data}), APDUs answered by the CPU card it holds, halt and wake.
 */
public class CpuBCard extends Card {
	private final CpuCard chip = new CpuCard("cpu");
	private final byte[] pupi;
	private final byte[] idData;
	/** Set by halt(), cleared by wake() (WUPB); a halted card answers no REQB. */
	public boolean halted;

	/** uid: the PUPI (null: random); data: the identity data (null: none). */
	public CpuBCard(byte[] uid, byte[] data) {
		super("cpub");
		pupi = exact("uid", uid, random(4));
		idData = data == null ? new byte[0] : data.clone();
	}

	public byte[] pupi() {
		return pupi.clone();
	}

	public byte[] appData() {
		return new byte[4];
	}

	/** Bit rates 106 kbit/s only; FSCI 8, ISO14443-4; FWI 7, CID supported. */
	public byte[] protocolInfo() {
		return Cards.bytes("008171");
	}

	/** The identity data the card holds (empty if none). */
	public byte[] idData() {
		return idData.clone();
	}

	/** A command APDU → data + SW1 SW2, as the contact CPU card answers it. */
	public byte[] apdu(byte[] cmd) {
		return chip.apdu(cmd);
	}

	public void halt() {
		halted = true;
	}

	public void wake() {
		halted = false;
	}
}
