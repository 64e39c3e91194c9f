package com.sunmi.reader.usbhid;

import static org.junit.Assert.assertEquals;

import com.sunmi.reader.sim.Card;
import com.sunmi.reader.sim.Cards;
import com.sunmi.reader.sim.SimAcr1281u;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** For the ACR1281U tests: a SunmiReader, closed after each test, that opens on a simulated ACR1281U with the cards in. */
@RunWith(RobolectricTestRunner.class)
abstract class Acr1281UPlug {
	/**
	 * JUnit makes one instance per test, so each test has its own reader.
	 */
	final SunmiReader reader = new SunmiReader();

	/** Plugs a simulated ACR1281U with these cards (as Cards.parse reads them) and opens it. */
	void open(String cards) {
		open(Cards.parse(cards));
	}

	void open(List<Card> cards) {
		// Closed first, so tests that open several cards in turn start each from a closed reader.
		reader.close();
		SimAcr1281u.plug(cards);
		// 0 means the open succeeded.
		assertEquals(0, reader.open(RuntimeEnvironment.getApplication()));
	}

	@After
	public void close() {
		reader.close();
	}
}
