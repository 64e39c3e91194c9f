package com.sunmi.reader.sim;

/**
 * Stand-in (stubs/): an SLE4442 ("sle4442"): 256 bytes of main memory (bytes 0-3 hold the ATR header
 * when new), 32 protection bits for bytes 0-31, a separate security memory with the 3-byte PSC
 * (default FF FF FF) and a 3-attempt error counter (07). See SleCard for the rules.
 */
public class Sle4442Card extends SleCard {
	private static final String ATR = "A2131091";

	/** psc: null for FF FF FF; data: main memory from address 0. */
	public Sle4442Card(byte[] psc, byte[] data) {
		super("sle4442", ATR, 256, 32, 0x07, exact("psc", psc, Cards.bytes("FFFFFF")), false,
				data != null ? data : Cards.bytes(ATR));
	}
}
