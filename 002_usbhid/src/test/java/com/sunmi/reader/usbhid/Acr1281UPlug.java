package com.sunmi.reader.usbhid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.sunmi.reader.sim.Card;
import com.sunmi.reader.sim.SimAcr1281u;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** For the ACR1281U tests: plugs a simulated ACR1281U with the cards in (alone) and opens it. */
final class Acr1281UPlug {
	private Acr1281UPlug() {
	}

	static void open(SunmiReader reader, List<Card> cards) {
		reader.close();
		Context app = RuntimeEnvironment.getApplication();
		UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
		for (UsbDevice device : new ArrayList<>(usb.getDeviceList().values()))
			shadowOf(usb).removeUsbDevice(device);
		SimAcr1281u.plug(cards);
		assertEquals(0, reader.open(app));
	}

	static byte[] hex(String hex) {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return b;
	}
}
