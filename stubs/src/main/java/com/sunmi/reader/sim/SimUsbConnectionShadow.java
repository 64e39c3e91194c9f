/*
 * Sends each control and bulk transfer to the SimDevice found at the last claimInterface, and
 * returns -1 while no device is claimed.
 */
package com.sunmi.reader.sim;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * Stand-in (stubs/): a Robolectric shadow of UsbDeviceConnection that hands every control and
 * bulk transfer to the simulated device whose interface was claimed (the stock shadow swallows
 * them). Registered with {@code shadows=} in robolectric.properties.
 */
@Implements(UsbDeviceConnection.class)
public class SimUsbConnectionShadow extends ShadowUsbDeviceConnection {
	private SimDevice device;

	@Implementation
	@Override
	protected boolean claimInterface(UsbInterface intf, boolean force) {
		device = UsbSim.deviceOf(intf);
		return device != null;
	}

	@Implementation
	@Override
	protected boolean releaseInterface(UsbInterface intf) {
		// Unlike Android, which releases only the interface it is given, this ignores intf and
		// drops whichever device was claimed.
		boolean claimed = device != null;
		device = null;
		return claimed;
	}

	@Implementation
	@Override
	protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
		return controlTransfer(requestType, request, value, index, buffer, 0, length, timeout);
	}

	@Implementation
	@Override
	protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset, int length, int timeout) {
		return device == null ? -1 : device.control(requestType, request, value, index, buffer, offset, length, timeout);
	}

	@Implementation
	@Override
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		return bulkTransfer(endpoint, buffer, 0, length, timeout);
	}

	@Implementation
	@Override
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
		return device == null ? -1 : device.transfer(endpoint.getAddress(), buffer, offset, length, timeout);
	}
}
