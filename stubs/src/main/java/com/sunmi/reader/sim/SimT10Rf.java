package com.sunmi.reader.sim;

/**
 * Stand-in (stubs/): placeholder for the simulated T10's RF field. It switches the field on and off
 * (0400, 040D) and fails every other 04xx command, as a field with no card would.
 */
final class SimT10Rf {
	SimT10Rf(SimT10 reader) {
	}

	/** The reply data after {@code 00 00 SEQ}, or null for a failure status. */
	byte[] handle(int cmd, byte[] data) {
		return cmd == 0x0400 || cmd == 0x040D ? new byte[0] : null;
	}
}
