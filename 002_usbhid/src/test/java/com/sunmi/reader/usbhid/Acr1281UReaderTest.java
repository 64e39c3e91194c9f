/*
 * Runs the reader's generic jobs and its settings against a simulated device with one m1 card. The
 * generic jobs go through the inherited reader field, and the settings go through a separate
 * Acr1281U object. The tests expect that object to act on whatever device the reader opened, and
 * to report closed once the reader closes. Each setting is written and then read back into a fresh
 * holder object. A match therefore shows the value came back from the device, not from the object
 * that was written.
 */
package com.sunmi.reader.usbhid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sunmi.reader.sim.SimAcr1281u;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

/** The ACR1281U's reader jobs, through SunmiReader, and its settings, through Acr1281U. */
public class Acr1281UReaderTest extends Acr1281UPlug {
	/**
	 * Has no open call of its own, so it relies on the device being opened through the inherited
	 * reader.
	 */
	private final Acr1281U acr = new Acr1281U();

	@Before
	public void plugM1() {
		// Runs before each test, so every test starts with the reader open and one m1 card in the
		// field; a test that reopens must close first.
		open("m1");
	}

	private static String text(byte[] buf, int len) {
		// A zero or negative count fails here, so a getter's error code is reported as such rather
		// than turned into an empty or invalid string range.
		assertTrue("length " + len, len > 0);
		return new String(buf, 0, len, StandardCharsets.US_ASCII);
	}

	@Test
	public void openSwitchesTheAntennaOnAndKeepsTheReader() {
		byte[] antenna = new byte[1];
		// The antenna is switched off first, so the later status of 1 can only come from the
		// reopen and not from the state left by setup.
		assertEquals(0, acr.antennaControl((byte) 0));
		reader.close();
		assertEquals(0, reader.open(RuntimeEnvironment.getApplication()));
		assertEquals(0, acr.getAntennaStatus(antenna));
		assertEquals(1, antenna[0]);
		assertTrue(reader.isOpen());
		// Opening a reader that is already open returns -1.
		assertEquals(-1, reader.open(RuntimeEnvironment.getApplication()));
		reader.close();
		assertFalse(reader.isOpen());
		// Closing through the reader also makes the settings object report closed.
		assertFalse(acr.isOpen());
	}

	@Test
	public void reportsItsTypeAndVersions() {
		// Each getter fills the 50-byte buffer and returns the byte count used, which text() turns
		// into ASCII.
		byte[] buf = new byte[50];
		assertEquals(SimAcr1281u.PRODUCT_NAME, text(buf, reader.getReaderType(buf)));
		assertEquals(SimAcr1281u.FIRMWARE, text(buf, reader.getReaderSoftwareVersion(buf)));
		assertEquals("ACS ACR1281U", text(buf, reader.getReaderHardwareVersion(buf)));
	}

	@Test
	public void beepsAndSwitchesTheLeds() {
		assertEquals(0, reader.beepTime((char) 100));
		Acr1281ULedStatus led = new Acr1281ULedStatus();
		// LED 0 switched on makes getLedStatus report 1 for both red and green.
		assertEquals(0, reader.led((byte) 0, true));
		assertEquals(0, acr.getLedStatus(led));
		assertEquals(1, led.red);
		assertEquals(1, led.green);
		assertEquals(0, reader.led((byte) 0, false));
		assertEquals(0, acr.getLedStatus(led));
		// Adding the two flags checks in one assert that both read 0.
		assertEquals(0, led.red + led.green);
	}

	@Test
	public void controlRfSwitchesTheField() {
		byte[] uid = new byte[10];
		byte[] type = new byte[2];
		// With the field off, the card check fails with -2; controlRf(2) restores it, and the m1
		// card's 4-byte UID is found again.
		assertEquals(0, reader.controlRf((byte) 0));
		assertEquals(-2, reader.iso14443ACheckCard(false, uid, type));
		assertEquals(0, reader.controlRf((byte) 2));
		assertEquals(4, reader.iso14443ACheckCard(false, uid, type));
	}

	@Test
	public void readerSettingsAreSetAndReadBack() {
		Acr1281ULedBeepBehavior behavior = new Acr1281ULedBeepBehavior();
		behavior.iccled = behavior.piccbeep = behavior.cardbeep = 1;
		assertEquals(0, acr.setLedBeepBehavior(behavior));
		behavior = new Acr1281ULedBeepBehavior();
		assertEquals(0, acr.getLedBeepBehavior(behavior));
		// Only three flags were set to 1, and they come back in their own places among the seven
		// fields: 1,0,1,1,0,0,0.
		assertArrayEquals(new byte[] { 1, 0, 1, 1, 0, 0, 0 }, new byte[] { behavior.iccled, behavior.piccled,
				behavior.piccbeep, behavior.cardbeep, behavior.rc531beep, behavior.iccpiccbeep, behavior.cardled });
		// Writing the read-back object again shows the getter's output is accepted by the setter
		// unchanged.
		assertEquals(0, acr.setLedBeepBehavior(behavior));

		Acr1281UPiccPolling polling = new Acr1281UPiccPolling();
		polling.piccpolling = polling.activatepicc = 1;
		polling.piccinterval = 2;
		assertEquals(0, acr.setPiccPolling(polling));
		polling = new Acr1281UPiccPolling();
		assertEquals(0, acr.getPiccPolling(polling));
		assertArrayEquals(new byte[] { 1, 0, 0, 1, 2, 0 }, new byte[] { polling.piccpolling, polling.nopiccclose,
				polling.noinactiveclose, polling.activatepicc, polling.piccinterval, polling.ISO14443a4 });
		assertEquals(0, acr.setPiccPolling(polling));
		byte[] status = new byte[2];
		// With polling set, manual polling gives 0x00 in the first status byte; after
		// setPiccProtocol(2), the same call gives 0xFF.
		assertEquals(0, acr.manualPiccPolling(status));
		assertEquals(0x00, status[0]);

		assertEquals(0, acr.setPiccProtocol((byte) 2));
		assertEquals(0, acr.getPiccProtocol(status));
		assertEquals(2, status[0]);
		assertEquals(0, acr.manualPiccPolling(status));
		assertEquals((byte) 0xFF, status[0]);

		assertEquals(0, acr.setExclusiveMode((byte) 1));
		assertEquals(0, acr.getExclusiveMode(status));
		// The getter fills both status bytes, and here both read 1.
		assertArrayEquals(new byte[] { 1, 1 }, status);

		assertEquals(0, acr.setAutoPPS((byte) 3));
		assertEquals(0, acr.getAutoPPS(status));
		assertEquals(3, status[0]);

		assertEquals(0, acr.antennaControl((byte) 0));
		assertEquals(0, acr.getAntennaStatus(status));
		assertEquals(0, status[0]);

		Acr1281UGuardTime guard = new Acr1281UGuardTime();
		guard.icctime = 0x20;
		// The cast is needed because 0x90 (144) is above the signed byte maximum of 127.
		guard.samtime = (byte) 0x90;
		assertEquals(0, acr.setGuardTime(guard));
		guard = new Acr1281UGuardTime();
		assertEquals(0, acr.getGuardTime(guard));
		assertArrayEquals(new byte[] { 0x20, (byte) 0x90 }, new byte[] { guard.icctime, guard.samtime });

		Acr1281U616COption option = new Acr1281U616COption();
		option.iccoption = 1;
		assertEquals(0, acr.set616COption(option));
		option = new Acr1281U616COption();
		assertEquals(0, acr.get616COption(option));
		assertArrayEquals(new byte[] { 1, 0 }, new byte[] { option.iccoption, option.samoption });

		// The interface status reads 0x01, 0 and 0x04 after refreshInterface(1, 0, 1), so the SAM
		// byte is not a plain echo of the third argument.
		assertEquals(0, acr.refreshInterface((byte) 1, (byte) 0, (byte) 1));
		Acr1281UInterfaceStatus interfaces = new Acr1281UInterfaceStatus();
		assertEquals(0, acr.getInterfaceStatus(interfaces));
		assertArrayEquals(new byte[] { 0x01, 0, 0x04 }, new byte[] { interfaces.iccstatus, interfaces.piccstatus,
				interfaces.samstatus });
	}
}
