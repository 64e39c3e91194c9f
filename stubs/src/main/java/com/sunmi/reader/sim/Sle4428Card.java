package com.sunmi.reader.sim;

/**
 * Stand-in (stubs/): an SLE4428 ("sle4428"): 1024 bytes of memory with a protection bit per byte; as
 * on the chip, bytes 1021-1023 hold the 8-attempt error counter (FF) and the 2-byte PSC (default
 * FF FF; it reads as zeros until verified, and a write there changes it). See SleCard for the rules.
 */
public class Sle4428Card extends SleCard {
	/** psc: null for FF FF; data: memory from address 0 (bytes 1021-1023 are set over it). */
	public Sle4428Card(byte[] psc, byte[] data) {
		super("sle4428", "92231091", 1024, 1024, 0xFF, exact("psc", psc, Cards.bytes("FFFF")), true, data);
	}
}
