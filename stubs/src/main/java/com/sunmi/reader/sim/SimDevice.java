package com.sunmi.reader.sim;

/**
 * Stand-in (stubs/): a simulated USB device behind a {@link SimUsbConnectionShadow}. A reader
 * stand-in answers the transfers its driver sends, from its own state and the cards it holds.
 */
public interface SimDevice {
	/** A control transfer on endpoint 0: the byte count moved, or a negative value for a stall. */
	int control(int requestType, int request, int value, int index, byte[] buffer, int offset, int length, int timeout);

	/** A bulk or interrupt transfer on the endpoint at that address (bit 7 set: IN to the host). */
	int transfer(int endpoint, byte[] buffer, int offset, int length, int timeout);
}
