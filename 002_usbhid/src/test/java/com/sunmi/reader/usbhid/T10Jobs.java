package com.sunmi.reader.usbhid;

import static org.junit.Assert.assertEquals;

import com.sunmi.reader.sim.SimReaders;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** For the T10 tests run on both of its USB ids: a SunmiReader, closed after each test, that opens on the simulated T10. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public abstract class T10Jobs {
	/**
	 * Every test in a subclass runs twice, once per name; {0} puts the name into the test's title.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> readers() {
		return Arrays.asList(new Object[] { "t10" }, new Object[] { "t10win" });
	}

	/** The simulated reader's name: t10 or t10win. */
	@ParameterizedRobolectricTestRunner.Parameter
	public String reader;
	/**
	 * A new SunmiReader for each test instance, closed after each test.
	 */
	final SunmiReader sunmi = new SunmiReader();

	/** Plugs the reader with the cards in and opens it through SunmiReader. */
	void open(String cards) {
		// Plugging comes first, so open finds the simulated T10 with these cards in it.
		SimReaders.plug(reader, cards);
		assertEquals(0, sunmi.open(RuntimeEnvironment.getApplication()));
	}

	@After
	public void close() {
		sunmi.close();
	}
}
