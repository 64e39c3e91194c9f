package com.sunmi.reader.usbhid;

import static org.junit.Assert.assertEquals;

import com.sunmi.reader.sim.Cards;
import com.sunmi.reader.sim.SimUm002;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Um002ReaderTest {
	private final SunmiReader reader = new SunmiReader();

	@Before
	public void open() {
		SimUm002.plug(Cards.parse("iso15693"));
		assertEquals(0, reader.open(RuntimeEnvironment.getApplication()));
	}

	@After
	public void close() {
		reader.close();
	}

	@Test
	public void reportsTypeAndVersions() {
		byte[] b = new byte[50];
		assertEquals(SimUm002.TYPE, new String(b, 0, reader.getReaderType(b)));
		assertEquals(SimUm002.SOFTWARE, new String(b, 0, reader.getReaderSoftwareVersion(b)));
		assertEquals(SimUm002.HARDWARE, new String(b, 0, reader.getReaderHardwareVersion(b)));
	}
}
