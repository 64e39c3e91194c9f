package com.sunmi.reader.usbhid;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.sunmi.reader.sim.Card;
import com.sunmi.reader.sim.SimAcr1281u;

import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** For the ACR1281U tests: plugs a simulated ACR1281U with the cards in and opens it. */
final class Acr1281UPlug {
	private Acr1281UPlug() {
	}

	static void open(SunmiReader reader, List<Card> cards) {
		reader.close();
		Context app = RuntimeEnvironment.getApplication();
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
