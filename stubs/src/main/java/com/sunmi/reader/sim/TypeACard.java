package com.sunmi.reader.sim;

/**
 * Stand-in (stubs/): an ISO14443A card: UID, ATQA and SAK, and whether it was halted.
 */
public abstract class TypeACard extends Card {
	private final byte[] uid;
	private final byte[] atqa;
	private final int sak;
	/** Set by halt(), cleared by wake() (WUPA); a halted card answers no REQA. */
	public boolean halted;

	/** uid: given, or null for a random one of uidLength bytes (4, or 7 starting with 04). */
	protected TypeACard(String type, byte[] uid, int uidLength, int atqa0, int atqa1, int sak) {
		super(type);
		byte[] r = random(uidLength);
		r[0] = uidLength == 7 ? 0x04 : (byte) (r[0] & 0x7F); // NXP's code; never the cascade tag 88
		this.uid = exact("uid", uid, r);
		this.atqa = new byte[] { (byte) atqa0, (byte) atqa1 };
		this.sak = sak;
	}

	/** The UID: 4 bytes (single size), 7 for the Ultralight (double), 10 for a triple-size cpua, as its ATQA announces. */
	public byte[] uid() {
		return uid.clone();
	}

	/** The ATQA, LSB first as the readers report it (e.g. 04 00). */
	public byte[] atqa() {
		return atqa.clone();
	}

	/** The SAK of the last cascade level. */
	public int sak() {
		return sak;
	}

	public void halt() {
		halted = true;
	}

	public void wake() {
		halted = false;
	}
}
