/*
 * Each test plugs a simulated UM002 holding an ISO15693 tag and a FeliCa card, then opens
 * SunmiReader. It then runs an ISO15693 check-card, and every later tag call passes the UID it
 * fills back to address the tag. The tests read, write and lock blocks, write and lock AFI and
 * DSFID, read system information and exchange one FeliCa frame. The reader returns 0 on success
 * and -4 in each refusal shown here: a locked item, a tag not in the field, or an IDm no card has.
 */
package com.sunmi.reader.usbhid;

import static com.sunmi.reader.sim.Cards.bytes;
import static com.sunmi.reader.sim.Cards.hex;
import static org.junit.Assert.assertEquals;

import com.sunmi.reader.sim.Cards;
import com.sunmi.reader.sim.FelicaCard;
import com.sunmi.reader.sim.SimUm002;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** ISO15693 tags and FeliCa cards through SunmiReader on the UM002. */
@RunWith(RobolectricTestRunner.class)
public class Um002Iso15693FelicaTest {
	/**
	 * Used both in the plug spec and as the expected check-card result, so the two stay in step.
	 */
	private static final String UID = "E007000011223344";
	private final SunmiReader reader = new SunmiReader();
	private final byte[] uid = new byte[8];

	@Before
	public void open() {
		SimUm002.plug(Cards.parse("iso15693,uid=" + UID + ",data=0A0B0C0D0102030405060708;felica,uid=012E4CC1A2B3C4D5"));
		assertEquals(0, reader.open(RuntimeEnvironment.getApplication()));
		assertEquals(0, reader.iso15693CheckCard(false, uid));
	}

	@After
	public void close() {
		reader.close();
	}

	@Test
	public void checkCardGivesTheUid() {
		assertEquals(UID, hex(uid));
	}

	@Test
	public void blocksAreReadAndWrittenAtTwoAddresses() {
		// The 12 data bytes fill blocks 0 to 2 at 4 bytes a block, so block 2 holds data bytes 8
		// to 11, 05060708.
		assertEquals("0A0B0C0D", read(0));
		assertEquals("05060708", read(2));
		assertEquals(0, reader.iso15693WriteBlock(uid, (byte) 0, bytes("11223344")));
		// Block 27 is the last of the 28 blocks that system information reports, and lies past the
		// plugged data.
		assertEquals(0, reader.iso15693WriteBlock(uid, (byte) 27, bytes("55667788")));
		assertEquals("11223344", read(0));
		assertEquals("55667788", read(27));
	}

	@Test
	public void lockedBlockRefusesWrites() {
		assertEquals(0, reader.iso15693LockBlock(uid, (byte) 1));
		assertEquals(-4, reader.iso15693WriteBlock(uid, (byte) 1, bytes("FFFFFFFF")));
		// The refused write leaves block 1 holding data bytes 4 to 7.
		assertEquals("01020304", read(1));
	}

	@Test
	public void afiAndDsfidAreWrittenThenLocked() {
		assertEquals(0, reader.iso15693WriteAfi(uid, (byte) 0x12));
		assertEquals(0, reader.iso15693WriteDsfid(uid, (byte) 0x34));
		assertEquals(0, reader.iso15693LockAfi(uid));
		assertEquals(0, reader.iso15693LockDsfid(uid));
		assertEquals(-4, reader.iso15693WriteAfi(uid, (byte) 0x56));
		assertEquals(-4, reader.iso15693WriteDsfid(uid, (byte) 0x78));
		ISO15693Info info = info();
		assertEquals(0x12, info.afi);
		assertEquals(0x34, info.dsfid);
	}

	@Test
	public void systemInformationDescribesTheTag() {
		ISO15693Info info = info();
		assertEquals(0x0F, info.infoFlag);
		assertEquals(28, info.blockNum);
		assertEquals(4, info.blockSize);
		assertEquals(1, info.ic);
	}

	@Test
	public void tagNotInTheFieldDoesNotAnswer() {
		assertEquals(-4, reader.iso15693ReadBlock(bytes("E007000099999999"), (byte) 0, new byte[4]));
	}

	@Test
	public void felicaCheckCardGivesIdmAndPmmAndDtuExchangesFrames() {
		// Sized for the 8-byte IDm followed by the 8-byte PMm, as the comparison below expects.
		byte[] idm = new byte[16];
		byte[] rsp = new byte[1024];
		assertEquals(0, reader.felicaCheckCard((byte) 0, idm));
		// The PMm is taken from a card parsed from a bare "felica", so this relies on the
		// simulated PMm not depending on the UID.
		byte[] pmm = ((FelicaCard) Cards.parse("felica").get(0)).pmm();
		assertEquals("012E4CC1A2B3C4D5" + hex(pmm), hex(idm));
		// Command code 04 followed by the IDm; the answer is 05, the same IDm and one mode byte
		// 00.
		byte[] requestResponse = bytes("04012E4CC1A2B3C4D5");
		int n = reader.felicaDtu(requestResponse, requestResponse.length, rsp);
		assertEquals("05012E4CC1A2B3C4D500", hex(Arrays.copyOf(rsp, n)));
		assertEquals(-4, reader.felicaDtu(bytes("04FFFFFFFFFFFFFFFF"), 9, rsp));
	}

	private String read(int block) {
		byte[] b = new byte[4];
		assertEquals(0, reader.iso15693ReadBlock(uid, (byte) block, b));
		return hex(b);
	}

	private ISO15693Info info() {
		ISO15693Info info = new ISO15693Info();
		assertEquals(0, reader.iso15693ReadSystemInfo(uid, info));
		return info;
	}
}
