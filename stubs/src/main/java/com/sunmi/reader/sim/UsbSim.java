package com.sunmi.reader.sim;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in (stubs/): plugs a simulated reader into Robolectric's UsbManager. The device gets one
 * interface with an IN endpoint 0x81 and an OUT endpoint 0x01 of the given type and packet size,
 * and the app is granted permission for it. It takes the place of a reader plugged in before.
 */
public final class UsbSim {
	private static final Map<UsbInterface, SimDevice> devices = new WeakHashMap<>();
	private static int count;

	private UsbSim() {
	}

	static synchronized SimDevice deviceOf(UsbInterface intf) {
		return devices.get(intf);
	}

	/** endpointType is UsbConstants.USB_ENDPOINT_XFER_INT or USB_ENDPOINT_XFER_BULK. */
	public static synchronized UsbDevice plug(SimDevice sim, int vendorId, int productId, String productName,
			int interfaceClass, int endpointType, int packetSize) {
		UsbInterface intf = new UsbInterface(0, 0, null, interfaceClass, 0, 0);
		intf.setEndpoints(new UsbEndpoint[] {
				new UsbEndpoint(0x81, endpointType, packetSize, 1),
				new UsbEndpoint(0x01, endpointType, packetSize, 1) });
		UsbConfiguration config = new UsbConfiguration(1, null, 0x80, 50);
		config.setInterfaces(new UsbInterface[] { intf });
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/" + String.format("%03d", ++count), vendorId,
				productId, 0, 0, 0, "Simulated", productName, "1.00", new UsbConfiguration[] { config }, null,
				false, false, false, false, false).build(new IUsbSerialReader.Default());
		devices.put(intf, sim);
		UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
		ShadowUsbManager usb = Shadows.shadowOf(manager);
		for (UsbDevice old : new ArrayList<>(manager.getDeviceList().values()))
			usb.removeUsbDevice(old);
		// Permission is granted here at once, unlike Android, where the app must request it and
		// the user approve.
		usb.addOrUpdateUsbDevice(device, true);
		return device;
	}
}
