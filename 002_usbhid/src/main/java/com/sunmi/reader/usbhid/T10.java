/*
 * Drives a USB HID card reader through one command-and-reply protocol. open() finds one of two
 * known vendor and product ID pairs and keeps the opened HidReader. Each public operation packs
 * its arguments into a payload and calls exchangeDirect() or exchangeDirectOuttime(), which prefix
 * a command code and sequence byte and hand the frame to the reader. A valid reply is at least 3
 * bytes long, starts with two zero status bytes and echoes the sequence byte, and any reply data
 * starts at offset 3. The reader, sequence counter and reader type are static, so every T10
 * instance shares them, and open() must succeed before any exchange.
 */
package com.sunmi.reader.usbhid;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.HashMap;

/**
 * Return codes used throughout: -1 means a rejected argument or no open reader, -2 a reply shorter
 * than 3 bytes or an exception while framing, -3 a sequence mismatch, -4 a nonzero status, -5 a
 * reply whose length or layout is not as expected, and -6 a caller buffer too small for the reply.
 * Any other negative value from the HidReader transfer calls is returned unchanged.
 */
public class T10 {

	/**
	 * Size of the send frame built in exchangeDirect. Payload buffers are MAX_SEND - 3 (1021)
	 * bytes, so a full payload plus the 3 header bytes always fits the frame.
	 */
	private static final int MAX_SEND = 1024;
	/**
	 * Size of every reply buffer. It is also the minimum caller buffer size required by
	 * iso7816Apdu, iso14443APDU and iso14443BReadIdentityCard.
	 */
	private static final int MAX_RECEIVE = 1024;

	/**
	 * Sequence counter. Methods that use it advance it before each send and keep it in 1..127. For
	 * example, 127 incremented as a byte becomes -128 (0x80), which masks to 0 and is reset to 1.
	 * open() and close() set it to 0, so the first sequenced command sends 1. Commands that send
	 * sequence 0 leave it untouched.
	 */
	private static byte seq = 0;
	/**
	 * Null when no reader is open. exchange() and exchangeOuttime() return -1 in that state.
	 */
	private static HidReader mReader = null;
	/**
	 * Set to 0 for the first ID pair and 1 for the second, and to -1 after a failed open.
	 * exchange() uses it to choose the transfer method.
	 */
	private static int readerTypeIndex = -1;

	/**
	 * Holds no state of its own. Because all state is static, two instances drive the same reader
	 * and share one sequence counter.
	 */
	public T10() {

	}

    /**
     * open device
     * @param context
     * @return
     *    0: Device is opened successfully
     *   -1：Devices has been opened
     *   -2：Device open failed
     */
	public int open(Context context) {

		// Refuses to open twice. A reader object that exists but no longer reports itself opened
		// is closed and dropped, so the scan below starts fresh.
		if (mReader != null) {
			if (mReader.isOpened()) {
				return -1;
			} else {
				mReader.close();
				mReader = null;
			}
		}

		// The loop takes the first matching device that opens. If one matching device fails to
		// open, the scan goes on to the remaining attached devices.
		UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
		for (UsbDevice device: deviceList.values()) {
			if (device.getVendorId() == 0x257b && device.getProductId() == 0x3011) {
				mReader = new HidReader(0x257b, 0x3011, (byte) 0x02, (byte) 0x03, (byte) 0xff);
				// A negative result from HidReader.open counts as failure. The half-built reader
				// is closed and cleared before the next device is tried, so mReader never holds an
				// unopened reader once the loop ends.
				if (mReader.open(context) < 0) {
					mReader.close();
					mReader = null;
					continue;
				}
				// Resetting seq makes the first sequenced command send 1. Index 0 makes exchange()
				// use t10Exchange.
				seq = 0;
				readerTypeIndex = 0;
				return 0;
			}
			if (device.getVendorId() == 0x0471 && device.getProductId() == 0x7003) {
				mReader = new HidReader(0x0471, 0x7003, (byte) 0x02, (byte) 0x03, (byte) 0xff);
				if (mReader.open(context) < 0) {
					mReader.close();
					mReader = null;
					continue;
				}
				seq = 0;
				// Index 1 makes exchange() use t10ExchangeWin instead of t10Exchange.
				readerTypeIndex = 1;
				return 0;
			}
		}

		// Reached when no device matched or every match failed to open. Any later exchange then
		// returns -1 from exchange().
		readerTypeIndex = -1;
		return -2;

	}

	/**
	 * Needs a reader set by a successful open(), because mReader is used without a null check.
	 * Afterwards every exchange returns -1 since mReader is null, even though readerTypeIndex
	 * keeps its old value.
	 */
	public void close() {
		seq = 0;
		mReader.close();
		mReader = null;
	}

	/**
	 * Reports false when no reader object exists; otherwise it reports the reader's own opened
	 * state.
	 */
	public boolean isOpen() {
		if (mReader == null) {
			return false;
		}
		return mReader.isOpened();
	}
	
	/**
	 * Sends command 0x0100 with one payload byte: 0x00 when enable is true and 0x01 otherwise. The
	 * reply checks below recur in most methods: a negative transfer result is passed through,
	 * fewer than 3 bytes gives -2, a nonzero status gives -4 and a mismatched sequence gives -3.
	 */
	public int beep(boolean enable) {
		
		int nLc = 0;
		byte[] rsp = new byte[MAX_RECEIVE];
		int ret;
		
		// The buffer is sized so that any payload fits the frame, but only the first nLc bytes are
		// actually sent.
		byte[] cmd = new byte[MAX_SEND - 3];

		if (enable) {
			cmd[nLc++] = 0x00;
		} else {
			cmd[nLc++] = 0x01;
		}

		// This increment-and-wrap keeps seq in 1..127, and the reply must echo the resulting value
		// in byte 2.
		seq++;
		if ((seq & 0x7f) == 0) {
			seq = 1;
		}
		
		ret = exchangeDirect((char)0x0100, seq, nLc, cmd, rsp);
		if (ret < 0) {
			return ret;
		}
		if (ret < 3) {
			return -2;
		}
		// The two leading reply bytes are a status that must both be zero. The status is checked
		// before the sequence, so a failed command reports -4 even when its sequence byte is also
		// off.
		if (rsp[0] != 0x00 || rsp[1] != 0x00) {
			return -4;
		}
		// Because seq never leaves 1..127, comparing the signed reply byte directly with seq is
		// exact.
		if (rsp[2] != seq) {
			return -3;
		}
		return 0;
		
	}


	/**
	 * Sends command 0x0101 with duration as two big-endian bytes. For example, 1000 is sent as
	 * 0x03 (1000 / 256) and 0xE8 (1000 % 256).
	 */
	public int beepTime(char duration) {

		int ret;
		byte[] cmd = new byte[MAX_SEND - 3];
		byte[] rsp = new byte[MAX_RECEIVE];
		int nLc = 0;
		
		cmd[nLc++] = (byte) (duration/256);
		cmd[nLc++] = (byte) (duration%256);

		seq++;
		if ((seq & 0x7f) == 0) {
			seq = 1;
		}
		ret = exchangeDirect((char)0x0101, seq, nLc, cmd, rsp);
		if (ret < 0) {
			return ret;
		}
		if (ret < 3) {
			return -2;
		}
		if (rsp[0] != 0x00 || rsp[1] != 0x00) {
			return -4;
		}
		if (rsp[2] != seq) {
			return -3;
		}
		return 0;
	}

	/**
	 * Only LED indexes 0 to 3 are accepted. Anything else returns -1 before seq changes. The
	 * payload is the index followed by 0x00 for on or 0x01 for off, sent under command 0x0200.
	 */
	public int led(byte led, boolean on) {
		if (led != 0x00 && led != 0x01 && led != 0x02 && led != 0x03) {
			return -1;
		}
		byte[] rsp = new byte[MAX_RECEIVE];
		int ret;
		byte[] cmd = new byte[MAX_SEND - 3];
		int nLc = 0;

		cmd[nLc++] = led;
		if (on) {
			cmd[nLc++] = 0x00;
		} else {
			cmd[nLc++] = 0x01;
		}
		
		seq++;
		if ((seq & 0x7f) == 0) {
			seq = 1;
		}
		
		ret = exchangeDirect((char)0x0200, seq, nLc, cmd, rsp);
		if (ret < 0) {
			return ret;
		}
		if (ret < 3) {
			return -2;
		}
		if (rsp[0] != 0x00 || rsp[1] != 0x00) {
			return -4;
		}
		if (rsp[2] != seq) {
			return -3;
		}
		return 0;
	}

	/**
	 * Sends command 0x0201 with the LED index as the only payload byte, after the same 0..3 range
	 * check as led().
	 */
	public int ledTwinkle(byte led) {
		if (led != 0x00 && led != 0x01 && led != 0x02 && led != 0x03) {
			return -1;
		}
		byte[] rsp = new byte[MAX_RECEIVE];
		byte[] cmd = new byte[MAX_SEND - 3];
		int nLc = 0;
		
		cmd[nLc++] = led;
		
		seq++;
		if ((seq & 0x7f) == 0) {
			seq = 1;
		}
		
		int ret = exchangeDirect((char)0x0201, seq, nLc, cmd, rsp);
		if (ret < 0) {
			return ret;
		}
		if (ret < 3) {
			return -2;
		}
		if (rsp[0] != 0x00 || rsp[1] != 0x00) {
			return -4;
		}
		if (rsp[2] != seq) {
			return -3;
		}
		return 0;
	}

	/**
	 * Payload is addr and then len, each as 4 big-endian bytes, under command 0x0500. The return
	 * value is the number of bytes the reader sent back, which can differ from len.
	 */
	public int framReadData(int addr, int len, byte[] readdata) {
		
		if (readdata == null || len <= 0) {
			return -1;
		}
		if (readdata.length < len) {
			return -1;
		}

		byte[] cmd = new byte[MAX_SEND - 3];
		byte[] rsp = new byte[MAX_RECEIVE];
		int nLc = 0;

		// Each byte is taken by division and remainder. For example, addr 0x00012345 gives 00 01
		// 23 45.
		cmd[nLc++] = (byte) ((addr/(256 * 256 * 256))%256);
		cmd[nLc++] = (byte) ((addr/(256 * 256))%256);
		cmd[nLc++] = (byte) ((addr/256)%256);
		cmd[nLc++] = (byte) (addr%256);

		cmd[nLc++] = (byte) ((len/(256 * 256 * 256))%256);
		cmd[nLc++] = (byte) ((len/(256 * 256))%256);
		cmd[nLc++] = (byte) ((len/256)%256);
		cmd[nLc++] = (byte) (len%256);

		seq++;
		if ((seq & 0x7f) == 0) {
			seq = 1;
		}
		
		// (byte)(nLc % 256) is 8 here and widens back to int 8 at the call.
		int ret = exchangeDirect((char)0x0500, seq, (byte) (nLc % 256), cmd, rsp);
		if (ret < 0) {
			return ret;
		}
		if (ret < 3) {
			return -2;
		}
		if (rsp[0] != 0x00 || rsp[1] != 0x00) {
			return -4;
		}
		if (rsp[2] != seq) {
			return -3;
		}
		// Everything after the 3-byte header is copied. If the reply holds more than readdata can
		// take, -6 is returned and nothing is copied.
		if (readdata.length < ret - 3) {
			return -6;
		}
		System.arraycopy(rsp, 3, readdata, 0, ret - 3);
		return ret - 3;
	}

	/**
	 * Payload is addr (4 bytes), len (4 bytes), then the first len bytes of writedata, under
	 * command 0x0501. Success returns 0, not a byte count.
	 */
	public int framWriteData(int addr, int len, byte[] writedata) {
		if (writedata == null || len <= 0) {
			return -1;
		}
		if (writedata.length < len) {
			return -1;
		}

		byte[] cmd = new byte[MAX_SEND - 3];
		byte[] rsp = new byte[MAX_RECEIVE];
		int nLc = 0;

		cmd[nLc++] = (byte) ((addr/(256 * 256 * 256))%256);
		cmd[nLc++] = (byte) ((addr/(256 * 256))%256);
		cmd[nLc++] = (byte) ((addr/256)%256);
		cmd[nLc++] = (byte) (addr%256);

		cmd[nLc++] = (byte) ((len/(256 * 256 * 256))%256);
		cmd[nLc++] = (byte) ((len/(256 * 256))%256);
		cmd[nLc++] = (byte) ((len/256)%256);
		cmd[nLc++] = (byte) (len%256);
		// The 8 header bytes leave 1013 bytes for data. A larger len returns -1 before seq
		// changes.
		if (cmd.length - nLc < len) {
			return -1;
		}

		System.arraycopy(writedata, 0, cmd, nLc, len);
		nLc += len;

		seq++;
		if ((seq & 0x7f) == 0) {
			seq = 1;
		}
		
		int ret = exchangeDirect((char)0x0501, seq, nLc, cmd, rsp);
		if (ret < 0) {
			return ret;
		}
		if (ret < 3) {
			return -2;
		}
		if (rsp[0] != 0x00 || rsp[1] != 0x00) {
			return -4;
		}
		if (rsp[2] != seq) {
			return -3;
		}
		return 0;

	}

	/**
	 * Uses the same payload and reply handling as framReadData, under command 0x0508.
	 */
	public int flashReadData(int addr, int len, byte[] readdata) {
		if (readdata == null || len <= 0) {
			return -1;
		}
		if (readdata.length < len) {
			return -1;
		}

		byte[] cmd = new byte[MAX_SEND - 3];
		byte[] rsp = new byte[MAX_RECEIVE];
		int nLc = 0;

		cmd[nLc++] = (byte) ((addr/(256 * 256 * 256))%256);
		cmd[nLc++] = (byte) ((addr/(256 * 256))%256);
		cmd[nLc++] = (byte) ((addr/256)%256);
		cmd[nLc++] = (byte) (addr%256);

		cmd[nLc++] = (byte) ((len/(256 * 256 * 256))%256);
		cmd[nLc++] = (byte) ((len/(256 * 256))%256);
		cmd[nLc++] = (byte) ((len/256)%256);
		cmd[nLc++] = (byte) (len%256);

		seq++;
		if ((seq & 0x7f) == 0) {
			seq = 1;
		}
		
		int ret = exchangeDirect((char)0x0508, seq, (byte) (nLc % 256), cmd, rsp);
		if (ret < 0) {
			return ret;
		}
		if (ret < 3) {
			return -2;
		}
		if (rsp[0] != 0x00 || rsp[1] != 0x00) {
			return -4;
		}
		if (rsp[2] != seq) {
			return -3;
		}
		if (readdata.length < ret - 3) {
			return -6;
		}
		System.arraycopy(rsp, 3, readdata, 0, ret - 3);
		return ret - 3;

	}

	/**
	 * Uses the same payload layout as framWriteData, with the same 1013-byte data limit, under
	 * command 0x0509.
	 */
	public int flashWriteData(int addr, int len, byte[] writedata) {
		if (writedata == null || len <= 0) {
			return -1;
		}
		if (writedata.length < len) {
			return -1;
		}

		byte[] cmd = new byte[MAX_SEND - 3];
		byte[] rsp = new byte[MAX_RECEIVE];
		int nLc = 0;

		cmd[nLc++] = (byte) ((addr/(256 * 256 * 256))%256);
		cmd[nLc++] = (byte) ((addr/(256 * 256))%256);
		cmd[nLc++] = (byte) ((addr/256)%256);
		cmd[nLc++] = (byte) (addr%256);

		cmd[nLc++] = (byte) ((len/(256 * 256 * 256))%256);
		cmd[nLc++] = (byte) ((len/(256 * 256))%256);
		cmd[nLc++] = (byte) ((len/256)%256);
		cmd[nLc++] = (byte) (len%256);
		if (cmd.length - nLc < len) {
			return -1;
		}

		System.arraycopy(writedata, 0, cmd, nLc, len);
		nLc += len;

		seq++;
		if ((seq & 0x7f) == 0) {
			seq = 1;
		}
		
		int ret = exchangeDirect((char)0x0509, seq, nLc, cmd, rsp);
		if (ret < 0) {
			return ret;
		}
		if (ret < 3) {
			return -2;
		}
		if (rsp[0] != 0x00 || rsp[1] != 0x00) {
			return -4;
		}
		if (rsp[2] != seq) {
			return -3;
		}
		return 0;

	}

	/**
	 * The caller must supply a TrackData whose three arrays are exactly 0x4f (79), 0x28 (40) and
	 * 0x6b (107) bytes long. Any other size, or a null array, returns -1 before anything is sent.
	 */
	public int magneticStripCardReadData(byte timeout, TrackData trackdata) {

		if (trackdata == null) {
			return -1;
		}
		if (trackdata.trackdata1 == null) {
			return -1;
		}
		if (trackdata.trackdata1.length != 0x4f) {
			return -1;
		}

		if (trackdata.trackdata2 == null) {
			return -1;
		}
		if (trackdata.trackdata2.length != 0x28) {
			return -1;
		}

		if (trackdata.trackdata3 == null) {
			return -1;
		}
		if (trackdata.trackdata3.length != 0x6b) {
			return -1;
		}

		byte[] cmd = new byte[MAX_SEND - 3];
		byte[] rsp = new byte[MAX_RECEIVE];
		int nLc = 0;
		
		// timeout is a byte, so only 1..127 passes this check. It is sent as the single payload
		// byte and also multiplied by 1000 to give the transfer time limit. For example, 30 gives
		// 30000.
		if (timeout <= 0) {
			return -1;
		}

		cmd[nLc++] = timeout;
		
		seq++;
		if ((seq & 0x7f) == 0) {
			seq = 1;
		}
		
		// This path goes through exchangeOuttime, which always calls t10ExchangeOuttime whatever
		// readerTypeIndex holds.
		int ret = exchangeDirectOuttime((char)0x0700, seq, nLc, cmd, rsp, timeout * 1000);
		if (ret < 0) {
			return ret;
		}
		if (ret < 3) {
			return -2;
		}
		if (rsp[0] != 0x00 || rsp[1] != 0x00) {
			return -4;
		}
		if (rsp[2] != seq) {
			return -3;
		}

		// After the header the reply holds three length-prefixed tracks. For example, lengths 10,
		// 5 and 0 move n to 3+11+6+1 = 21, so ret must be exactly 21.
		int n = 3;
		// Each length is stored before it is bounds-checked. When a later check returns -5, the
		// lengths and track bytes already copied stay in trackdata.
		trackdata.len1 = rsp[n++];
		if (trackdata.len1 > 0x4f) {
			return -5;
		}
		System.arraycopy(rsp, n, trackdata.trackdata1, 0, trackdata.len1);
		n += trackdata.len1;

		trackdata.len2 = rsp[n++];
		if (trackdata.len2 > 0x28) {
			return -5;
		}
		System.arraycopy(rsp, n, trackdata.trackdata2, 0, trackdata.len2);
		n += trackdata.len2;

		trackdata.len3 = rsp[n++];
		if (trackdata.len3 > 0x6b) {
			return -5;
		}
		System.arraycopy(rsp, n, trackdata.trackdata3, 0, trackdata.len3);
		n += trackdata.len3;

		// A reply with trailing bytes past the third track, or one whose lengths claim more than
		// was received, ends here with -5.
		if (n != ret) {
			return -5;
		}

		return 0;

	}

	/**
	 * Slot values 0, 2, 3, 4 and 5 are accepted; 1 is rejected. Sends command 0x0300 with the slot
	 * byte, and success only means a zero status.
	 */
	public int cardSlotCheck(byte slot) {

		byte[] cmd = new byte[MAX_SEND - 3];
		byte[] rsp = new byte[MAX_RECEIVE];
		int nLc = 0;

		if (slot != 0x00 && slot != 0x02 && slot != 0x03 && slot != 0x04 && slot != 0x05) {
			return -1;
		}
		cmd[nLc++] = slot;

		seq++;
		if ((seq & 0x7f) == 0) {
			seq = 1;
		}
		
		int ret = exchangeDirect((char)0x0300, seq, nLc, cmd, rsp);
		if (ret < 0) {
			return ret;
		}
		if (ret < 3) {
			return -2;
		}
		if (rsp[0] != 0x00 || rsp[1] != 0x00) {
			return -4;
		}
		if (rsp[2] != seq) {
			return -3;
		}
		return 0;

	}

	/**
	 * Sends command 0x0301 with three bytes: slot (0, 2 to 5), baud (0 to 4) and voltage (0 to 2).
	 * Each is validated before seq changes.
	 */
	public int cardSlotColdReset(byte slot, byte baud, byte voltage, byte[] recv) {

		if (recv == null) {
			return -1;
		}
		
		byte[] cmd = new byte[MAX_SEND - 3];
		byte[] rsp = new byte[MAX_RECEIVE];
		int nLc = 0;

		if (slot != 0x00 && slot != 0x02 && slot != 0x03 && slot != 0x04 && slot != 0x05) {
			return -1;
		}
		cmd[nLc++] = slot;

		if (baud != 0x00 && baud != 0x01 && baud != 0x02 && baud != 0x03 && baud != 0x04) {
			return -1;
		}
		cmd[nLc++] = baud;

		if (voltage != 0x00 && voltage != 0x01 && voltage != 0x02) {
			return -1;
		}
		cmd[nLc++] = voltage;

		seq++;
		if ((seq & 0x7f) == 0) {
			seq = 1;
		}
		
		int ret = exchangeDirect((char)0x0301, seq, nLc, cmd, rsp);
		if (ret < 0) {
			return ret;
		}
		if (ret < 3) {
			return -2;
		}
		if (rsp[0] != 0x00 || rsp[1] != 0x00) {
			return -4;
		}
		if (rsp[2] != seq) {
			return -3;
		}
		// Reply data begins with a count byte at rsp[3] that must equal the number of bytes that
		// follow. For example, ret 17 with rsp[3] = 13 copies 13 bytes from rsp[4] and returns 13.
		if (ret - 4 != rsp[3]) {
			return -5;
		}
		// Here a recv buffer that is too small yields -1, not the -6 used by the read methods.
		if (recv.length < ret - 4) {
			return -1;
		}
		System.arraycopy(rsp, 4, recv, 0, ret - 4);
		return ret - 4;

	}

	/**
	 * Sends command 0x0302 with only the slot byte. The reply uses the same count-prefixed layout
	 * as the cold reset.
	 */
	public int cardSlotHotReset(byte slot, byte[] recv) {

		byte[] cmd = new byte[MAX_SEND - 3];
		byte[] rsp = new byte[MAX_RECEIVE];
		int nLc = 0;

		if (recv == null) {
			return -1;
		}

		if (slot != 0x00 && slot != 0x02 && slot != 0x03 && slot != 0x04 && slot != 0x05) {
			return -1;
		}
		cmd[nLc++] = slot;

		seq++;
		if ((seq & 0x7f) == 0) {
			seq = 1;
		}
		
		int ret = exchangeDirect((char)0x0302, seq, nLc, cmd, rsp);
		if (ret < 0) {
			return ret;
		}
		if (ret < 3) {
			return -2;
		}
		if (rsp[0] != 0x00 || rsp[1] != 0x00) {
			return -4;
		}
		if (rsp[2] != seq) {
			return -3;
		}
		if (ret - 4 != rsp[3]) {
			return -5;
		}
		if (recv.length < ret - 4) {
			return -1;
		}
		System.arraycopy(rsp, 4, recv, 0, ret - 4);
		return ret - 4;

	}

	/**
	 * Sends command 0x0303 with the validated slot byte. Reply data, if any, is ignored.
	 */
	public int cardSlotPowerDown(byte slot) {

		byte[] cmd = new byte[MAX_SEND - 3];
		byte[] rsp = new byte[MAX_RECEIVE];
		int nLc = 0;

		if (slot != 0x00 && slot != 0x02 && slot != 0x03 && slot != 0x04 && slot != 0x05) {
			return -1;
		}
		cmd[nLc++] = slot;

		seq++;
		if ((seq & 0x7f) == 0) {
			seq = 1;
		}
		
		int ret = exchangeDirect((char)0x0303, seq, nLc, cmd, rsp);
		if (ret < 0) {
			return ret;
		}
		if (ret < 3) {
			return -2;
		}
		if (rsp[0] != 0x00 || rsp[1] != 0x00) {
			return -4;
		}
		if (rsp[2] != seq) {
			return -3;
		}
		return 0;

	}

	/**
	 * recv must hold at least MAX_RECEIVE bytes. Payload is the slot byte followed by the APDU,
	 * sent under command 0x0304.
	 */
	public int iso7816Apdu(byte slot, byte[] apdu, int apdulen, byte[] recv) {

		if (apdu == null || apdulen <= 0) {
			return -1;
		}
		if (apdu.length < apdulen) {
			return -1;
		}

		if (recv == null) {
			return -1;
		}
		if (recv.length < MAX_RECEIVE) {
			return -1;
		}

		if (slot != 0x00 && slot != 0x02 && slot != 0x03 && slot != 0x04 && slot != 0x05) {
			return -1;
		}

		byte[] cmd = new byte[MAX_SEND - 3];
		byte[] rsp = new byte[MAX_RECEIVE];
		int nLc = 0;

		// One payload byte goes to the slot, so apdulen may be at most 1020.
		if (cmd.length - 1 < apdulen) {
			return -1;
		}

		cmd[nLc++] = slot;

		System.arraycopy(apdu, 0, cmd, nLc, apdulen);
		nLc += apdulen;

		seq++;
		if ((seq & 0x7f) == 0) {
			seq = 1;
		}
		
		int ret = exchangeDirect((char)0x0304, seq, nLc, cmd, rsp);

		if (ret < 0) {
			return ret;
		}
		if (ret < 3) {
			return -2;
		}
		if (rsp[0] != 0x00 || rsp[1] != 0x00) {
			return -4;
		}
		if (rsp[2] != seq) {
			return -3;
		}
		// Unlike iso14443APDU, the reply has no length prefix. Every byte after the header is
		// copied and the count is returned.
		if (ret - 3 > recv.length) {
			return -6;
		}
		System.arraycopy(rsp, 3, recv, 0, ret - 3);
		return ret - 3;

	}

	/**
	 * Sends command 0x0400 with no payload. Null data with length 0 produces a bare 3-byte frame.
	 */
	public int rfReset() {

		byte[] rsp = new byte[MAX_RECEIVE];

		seq++;
		if ((seq & 0x7f) == 0) {
			seq = 1;
		}
		
		int ret = exchangeDirect((char)0x0400, seq, 0, null, rsp);

		if (ret < 0) {
			return ret;
		}
		if (ret < 3) {
			return -2;
		}
		if (rsp[0] != 0x00 || rsp[1] != 0x00) {
			return -4;
		}
		if (rsp[2] != seq) {
			return -3;
		}
		return 0;

	}

	/**
	 * Sends command 0x040D with no payload, using the same reply checks as rfReset.
	 */
	public int rfClose() {

		byte[] rsp = new byte[MAX_RECEIVE];

		seq++;
		if ((seq & 0x7f) == 0) {
			seq = 1;
		}
		
		int ret = exchangeDirect((char)0x040D, seq, 0, null, rsp);

		if (ret < 0) {
			return ret;
		}
		if (ret < 3) {
			return -2;
		}
		if (rsp[0] != 0x00 || rsp[1] != 0x00) {
			return -4;
		}
		if (rsp[2] != seq) {
			return -3;
		}
		return 0;

	}

	/**
	 * res must be exactly 2 bytes. Sends command 0x0401 with 0x52 when bAll is true and 0x26
	 * otherwise. The reply must carry exactly 2 data bytes.
	 */
	public int iso14443AScanf(boolean bAll, byte[] res) {

		byte[] cmd = new byte[MAX_SEND - 3];
		byte[] rsp = new byte[MAX_RECEIVE];
		int nLc = 0;

		if (res == null) {
			return -1;
		}
		if (res.length != 2) {
			return -1;
		}

		if (bAll) {
			cmd[nLc++] = 0x52;
		} else {
			cmd[nLc++] = 0x26;
		}

		seq++;
		if ((seq & 0x7f) == 0) {
			seq = 1;
		}
		
		int ret = exchangeDirect((char)0x0401, seq, nLc, cmd, rsp);

		if (ret < 0) {
			return ret;
		}
		if (ret < 3) {
			return -2;
		}
		if (rsp[0] != 0x00 || rsp[1] != 0x00) {
			return -4;
		}
		if (rsp[2] != seq) {
			return -3;
		}
		if (ret - 3 != 2) {
			return -5;
		}
		System.arraycopy(rsp, 3, res, 0, ret - 3);
		return 0;

	}

	/**
	 * Same payload and reply size as iso14443AScanf, but sent under command 0x0433 with sequence
	 * 0. The shared seq counter is not advanced, and reply byte 2 must be 0.
	 */
	public int iso14443AScanfDtu(boolean bAll, byte[] res) {

		byte[] cmd = new byte[MAX_SEND - 3];
		byte[] rsp = new byte[MAX_RECEIVE];
		int nLc = 0;

		if (res == null) {
			return -1;
		}
		if (res.length != 2) {
			return -1;
		}

		if (bAll) {
			cmd[nLc++] = 0x52;
		} else {
			cmd[nLc++] = 0x26;
		}

		int ret = exchangeDirect((char)0x0433, (byte)0, nLc, cmd, rsp);

		if (ret < 0) {
			return ret;
		}
		if (ret < 3) {
			return -2;
		}
		if (rsp[0] != 0x00 || rsp[1] != 0x00) {
			return -4;
		}
		if (rsp[2] != 0) {
			return -3;
		}
		if (ret - 3 != 2) {
			return -5;
		}
		System.arraycopy(rsp, 3, res, 0, ret - 3);
		return 0;

	}

	/**
	 * cmd0 must be 0x93, 0x95 or 0x97 and res exactly 10 bytes. Up to 10 reply bytes are copied
	 * from rsp[3], and their count is returned.
	 */
	public int iso14443AAntiCollision(byte cmd0, byte[] res) {
		
		if (res == null) {
			return -1;
		}
		if (res.length != 10) {
			return -1;
		}
		if (cmd0 != (byte)0x93 && cmd0 != (byte)0x95 && cmd0 != (byte)0x97) {
			return -1;
		}

		byte[] cmd = new byte[MAX_SEND - 3];
		byte[] rsp = new byte[MAX_RECEIVE];
		int nLc = 0;

		cmd[nLc++] = cmd0;

		seq++;
		if ((seq & 0x7f) == 0) {
			seq = 1;
		}
		
		int ret = exchangeDirect((char)0x0402, seq, nLc, cmd, rsp);
		if (ret < 0) {
			return ret;
		}
		if (ret < 3) {
			return -2;
		}
		if (rsp[0] != 0x00 || rsp[1] != 0x00) {
			return -4;
		}
		if (rsp[2] != seq) {
			return -3;
		}
		if (ret - 3 > 10) {
			return -5;
		}
		System.arraycopy(rsp, 3, res, 0, ret - 3);
		return ret - 3;

	}

	/**
	 * Sent under command 0x0434 with sequence 0. This reply carries a count byte at rsp[3], which
	 * must match the bytes that follow and be at most 10. For example, ret 9 with rsp[3] = 5
	 * copies 5 bytes from rsp[4].
	 */
	public int iso14443AAntiCollisionDtu(byte cmd0, byte[] res) {
		
		if (res == null) {
			return -1;
		}
		if (res.length != 10) {
			return -1;
		}
		if (cmd0 != (byte)0x93 && cmd0 != (byte)0x95 && cmd0 != (byte)0x97) {
			return -1;
		}

		byte[] cmd = new byte[MAX_SEND - 3];
		byte[] rsp = new byte[MAX_RECEIVE];
		int nLc = 0;

		cmd[nLc++] = cmd0;

		int ret = exchangeDirect((char)0x0434, (byte)0, nLc, cmd, rsp);
		if (ret < 0) {
			return ret;
		}
		if (ret < 3) {
			return -2;
		}
		if (rsp[0] != 0x00 || rsp[1] != 0x00) {
			return -4;
		}
		if (rsp[2] != 0) {
			return -3;
		}
		if (ret - 4 > 10) {
			return -5;
		}
		if (ret - 4 != rsp[3]) {
			return -5;
		}
		System.arraycopy(rsp, 4, res, 0, ret - 4);
		return ret - 4;

	}

	/**
	 * Sends command 0x0403 with the single cmd0 byte. No reply data is read.
	 */
	public int iso14443ASelect(byte cmd0) {

		byte[] cmd = new byte[MAX_SEND - 3];
		byte[] rsp = new byte[MAX_RECEIVE];
		int nLc = 0;

		if (cmd0 != (byte)0x93 && cmd0 != (byte)0x95 && cmd0 != (byte)0x97) {
			return -1;
		}

		cmd[nLc++] = cmd0;

		seq++;
		if ((seq & 0x7f) == 0) {
			seq = 1;
		}
		
		int ret = exchangeDirect((char)0x0403, seq, nLc, cmd, rsp);
		if (ret < 0) {
			return ret;
		}
		if (ret < 3) {
			return -2;
		}
		if (rsp[0] != 0x00 || rsp[1] != 0x00) {
			return -4;
		}
		if (rsp[2] != seq) {
			return -3;
		}
		return 0;
	}

	/**
	 * Payload is cmd0, the uidlen byte, then uidlen bytes of uid, sent under command 0x0435 with
	 * sequence 0.
	 */
	public int iso14443ASelectDtu(byte cmd0, byte[] uid, byte uidlen) {

		if (uid == null || uidlen <= 0) {
			return -1;
		}
		if (uid.length < uidlen) {
			return -1;
		}

		byte[] cmd = new byte[MAX_SEND - 3];
		byte[] rsp = new byte[MAX_RECEIVE];
		int nLc = 0;

		if (cmd0 != (byte)0x93 && cmd0 != (byte)0x95 && cmd0 != (byte)0x97) {
			return -1;
		}

		cmd[nLc++] = cmd0;
		cmd[nLc++] = uidlen;
		System.arraycopy(uid, 0, cmd, nLc, uidlen);
		nLc += uidlen;

		int ret = exchangeDirect((char)0x0435, (byte)0, nLc, cmd, rsp);

		if (ret < 0) {
			return ret;
		}
		if (ret < 3) {
			return -2;
		}
		if (rsp[0] != 0x00 || rsp[1] != 0x00) {
			return -4;
		}
		if (rsp[2] != 0) {
			return -3;
		}
		// The reply must hold exactly one data byte. It is returned as a signed value, except that
		// 32 maps to 0. For example, 0x20 gives 0, 0x08 gives 8 and 0x88 gives -120.
		if (ret - 3 != 1) {
			return -5;
		}
		ret = rsp[3];
		if (ret == 32) {
			ret = 0;
		}
		return ret;
	}

	/**
	 * The key must be exactly 6 bytes and m1type 0x60 or 0x61. The 8-byte payload is m1type,
	 * block, then the key, sent under command 0x0404.
	 */
	public int iso14443AM1Auth(byte m1type, byte block, byte[] key) {

		if (key == null) {
			return -1;
		}
		if (key.length != 6) {
			return -1;
		}

		byte[] cmd = new byte[MAX_SEND - 3];
		byte[] rsp = new byte[MAX_RECEIVE];
		int nLc = 0;

		if (m1type != 0x60 && m1type != 0x61) {
			return -1;
		}

		cmd[nLc++] = m1type;
		cmd[nLc++] = block;
		System.arraycopy(key, 0, cmd, nLc, key.length);
		nLc += key.length;

		seq++;
		if ((seq & 0x7f) == 0) {
			seq = 1;
		}
		
		int ret = exchangeDirect((char)0x0404, seq, nLc, cmd, rsp);
		
		if (ret < 0) {
			return ret;
		}
		if (ret < 3) {
			return -2;
		}
		if (rsp[0] != 0x00 || rsp[1] != 0x00) {
			return -4;
		}
		if (rsp[2] != seq) {
			return -3;
		}
		return 0;

	}

	/**
	 * res must be 16 or 4 bytes. The copy length comes from res.length, not from ret, so exactly
	 * that many bytes are taken from rsp[3] onward.
	 */
	public int iso14443AM1ReadBlock(byte block, byte[] res) {

		if (res == null) {
			return -1;
		}
		if (res.length != 16 && res.length != 4) {
			return -1;
		}

		byte[] cmd = new byte[MAX_SEND - 3];
		byte[] rsp = new byte[MAX_RECEIVE];
		int nLc = 0;

		cmd[nLc++] = block;

		seq++;
		if ((seq & 0x7f) == 0) {
			seq = 1;
		}
		
		int ret = exchangeDirect((char)0x0405, seq, nLc, cmd, rsp);

		if (ret < 0) {
			return ret;
		}
		if (ret < 3) {
			return -2;
		}
		if (rsp[0] != 0x00 || rsp[1] != 0x00) {
			return -4;
		}
		if (rsp[2] != seq) {
			return -3;
		}
		System.arraycopy(rsp, 3, res, 0, res.length);
		return 0;

	}

	/**
	 * Payload is the block number followed by 16 or 4 data bytes, so 17 or 5 bytes in all, sent
	 * under command 0x0406.
	 */
	public int iso14443AM1WriteBlock(byte block, byte[] blockdata) {

		if (blockdata == null) {
			return -1;
		}
		if (blockdata.length != 16 && blockdata.length != 4) {
			return -1;
		}

		byte[] cmd = new byte[MAX_SEND - 3];
		byte[] rsp = new byte[MAX_RECEIVE];
		int nLc = 0;

		cmd[nLc++] = block;
		System.arraycopy(blockdata, 0, cmd, nLc, blockdata.length);
		nLc += blockdata.length;

		seq++;
		if ((seq & 0x7f) == 0) {
			seq = 1;
		}
		
		int ret = exchangeDirect((char)0x0406, seq, nLc, cmd, rsp);

		if (ret < 0) {
			return ret;
		}
		if (ret < 3) {
			return -2;
		}
		if (rsp[0] != 0x00 || rsp[1] != 0x00) {
			return -4;
		}
		if (rsp[2] != seq) {
			return -3;
		}
		return 0;

	}

	/**
	 * Payload is the block number then value as 4 big-endian bytes, sent under command 0x0407. For
	 * example, 1000 is sent as 00 00 03 E8.
	 */
	public int iso14443AM1InitValue(byte block, int value) {

		byte[] cmd = new byte[MAX_SEND - 3];
		byte[] rsp = new byte[MAX_RECEIVE];
		int nLc = 0;

		cmd[nLc++] = block;
		cmd[nLc++] = (byte) ((value/(256 * 256 * 256))%256);
		cmd[nLc++] = (byte) ((value/(256 * 256))%256);
		cmd[nLc++] = (byte) ((value/256)%256);
		cmd[nLc++] = (byte) (value%256);

		seq++;
		if ((seq & 0x7f) == 0) {
			seq = 1;
		}
		
		int ret = exchangeDirect((char)0x0407, seq, nLc, cmd, rsp);

		if (ret < 0) {
			return ret;
		}
		if (ret < 3) {
			return -2;
		}
		if (rsp[0] != 0x00 || rsp[1] != 0x00) {
			return -4;
		}
		if (rsp[2] != seq) {
			return -3;
		}
		return 0;

	}

	/**
	 * Sends command 0x0408 with the block number. The reply must carry exactly 4 data bytes.
	 */
	public int iso14443AM1ReadValue(byte block, M1ReadValue value) {

		if (value == null) {
			return -1;
		}

		byte[] cmd = new byte[MAX_SEND - 3];
		byte[] rsp = new byte[MAX_RECEIVE];
		int nLc = 0;

		cmd[nLc++] = block;

		seq++;
		if ((seq & 0x7f) == 0) {
			seq = 1;
		}
		
		int ret = exchangeDirect((char)0x0408, seq, nLc, cmd, rsp);

		if (ret < 0) {
			return ret;
		}
		if (ret < 3) {
			return -2;
		}
		if (rsp[0] != 0x00 || rsp[1] != 0x00) {
			return -4;
		}
		if (rsp[2] != seq) {
			return -3;
		}
		if (ret - 3 != 4) {
			return -5;
		}
		// The masks make each byte unsigned before the big-endian rebuild. For example, 00 00 03
		// E8 gives 1000, while FF FF FF FF overflows int arithmetic to -1.
		value.value = (0x000000ff&rsp[3]) * 256 * 256 * 256 + (0x000000ff&rsp[4]) * 256 * 256 + (0x000000ff&rsp[5]) * 256 + (0x000000ff&rsp[6]);
		return 0;

	}

	/**
	 * Uses the same 5-byte payload as iso14443AM1InitValue, under command 0x0409.
	 */
	public int iso14443AM1AddValue(byte block, int value) {

		byte[] cmd = new byte[MAX_SEND - 3];
		byte[] rsp = new byte[MAX_RECEIVE];
		int nLc = 0;

		cmd[nLc++] = block;
		cmd[nLc++] = (byte) ((value/(256 * 256 * 256))%256);
		cmd[nLc++] = (byte) ((value/(256 * 256))%256);
		cmd[nLc++] = (byte) ((value/256)%256);
		cmd[nLc++] = (byte) (value%256);

		seq++;
		if ((seq & 0x7f) == 0) {
			seq = 1;
		}
		
		int ret = exchangeDirect((char)0x0409, seq, nLc, cmd, rsp);

		if (ret < 0) {
			return ret;
		}
		if (ret < 3) {
			return -2;
		}
		if (rsp[0] != 0x00 || rsp[1] != 0x00) {
			return -4;
		}
		if (rsp[2] != seq) {
			return -3;
		}
		return 0;

	}

	/**
	 * Uses the same 5-byte payload as iso14443AM1InitValue, under command 0x040a.
	 */
	public int iso14443AM1MinValue(byte block, int value) {

		byte[] cmd = new byte[MAX_SEND - 3];
		byte[] rsp = new byte[MAX_RECEIVE];
		int nLc = 0;

		cmd[nLc++] = block;
		cmd[nLc++] = (byte) ((value/(256 * 256 * 256))%256);
		cmd[nLc++] = (byte) ((value/(256 * 256))%256);
		cmd[nLc++] = (byte) ((value/256)%256);
		cmd[nLc++] = (byte) (value%256);

		seq++;
		if ((seq & 0x7f) == 0) {
			seq = 1;
		}
		
		int ret = exchangeDirect((char)0x040a, seq, nLc, cmd, rsp);

		if (ret < 0) {
			return ret;
		}
		if (ret < 3) {
			return -2;
		}
		if (rsp[0] != 0x00 || rsp[1] != 0x00) {
			return -4;
		}
		if (rsp[2] != seq) {
			return -3;
		}
		return 0;

	}

	/**
	 * Payload is two bytes, the source block then the destination block, sent under command
	 * 0x040b.
	 */
	public int iso14443AM1BackupValue(byte srcblock, byte dstblock) {

		byte[] cmd = new byte[MAX_SEND - 3];
		byte[] rsp = new byte[MAX_RECEIVE];
		int nLc = 0;

		cmd[nLc++] = srcblock;
		cmd[nLc++] = dstblock;

		seq++;
		if ((seq & 0x7f) == 0) {
			seq = 1;
		}
		
		int ret = exchangeDirect((char)0x040b, seq, nLc, cmd, rsp);

		if (ret < 0) {
			return ret;
		}
		if (ret < 3) {
			return -2;
		}
		if (rsp[0] != 0x00 || rsp[1] != 0x00) {
			return -4;
		}
		if (rsp[2] != seq) {
			return -3;
		}
		return 0;

	}

	/**
	 * Sends command 0x040c with no payload.
	 */
	public int iso14443AStop() {

		byte[] rsp = new byte[MAX_RECEIVE];

		seq++;
		if ((seq & 0x7f) == 0) {
			seq = 1;
		}
		
		int ret = exchangeDirect((char)0x040c, seq, 0, null, rsp);

		if (ret < 0) {
			return ret;
		}
		if (ret < 3) {
			return -2;
		}
		if (rsp[0] != 0x00 || rsp[1] != 0x00) {
			return -4;
		}
		if (rsp[2] != seq) {
			return -3;
		}
		return 0;

	}

	/**
	 * info.uid and info.rats must each hold at least 255 bytes, because their lengths come from
	 * the reply. Sends command 0x0410 with no payload.
	 */
	public int iso14443Reset(T10ISO14443ResetInfo info) {

		if (info == null) {
			return -1;
		}
		if (info.uid == null) {
			return -1;
		}
		if (info.uid.length < 255) {
			return -1;
		}
		if (info.rats == null) {
			return -1;
		}
		if (info.rats.length < 255) {
			return -1;
		}

		byte[] rsp = new byte[MAX_RECEIVE];

		seq++;
		if ((seq & 0x7f) == 0) {
			seq = 1;
		}
		
		int ret = exchangeDirect((char)0x0410, seq, 0, null, rsp);

		if (ret < 0) {
			return ret;
		}
		if (ret < 3) {
			return -2;
		}
		if (rsp[0] != 0x00 || rsp[1] != 0x00) {
			return -4;
		}
		if (rsp[2] != seq) {
			return -3;
		}
		// The first data byte must be 0x0a or 0x0b; any other value returns -5 before info is
		// touched.
		if (rsp[3] != 0x0a && rsp[3] != 0x0b) {
			return -5;
		}
		info.type = rsp[3];
		// Layout after the header is type, uidlen, uid, ratslen, rats. For example, uidlen 4 and
		// ratslen 5 require ret - 3 = 12. The copies happen before the total is checked, so on -5
		// info is already partly filled.
		info.uidlen = rsp[4];
		System.arraycopy(rsp, 5, info.uid, 0, info.uidlen);
		info.ratslen = rsp[5 + info.uidlen];
		System.arraycopy(rsp, 5 + info.uidlen + 1, info.rats, 0, info.ratslen);
		if (ret - 3 != 1 + 1 + info.uidlen + 1 + info.ratslen) {
			return -5;
		}
		return 0;

	}

	/**
	 * Payload is the APDU length as 2 big-endian bytes followed by the APDU, so apdulen may be at
	 * most 1019. recv must hold at least MAX_RECEIVE bytes.
	 */
	public int iso14443APDU(byte[] apdu, int apdulen, byte[] recv) {

		if (apdu == null || apdulen <= 0) {
			return -1;
		}
		if (apdu.length < apdulen) {
			return -1;
		}

		if (recv == null) {
			return -1;
		}
		if (recv.length < MAX_RECEIVE) {
			return -1;
		}

		byte[] cmd = new byte[MAX_SEND - 3];
		byte[] rsp = new byte[MAX_RECEIVE];
		int nLc = 0;
		
		if (cmd.length - 2 < apdulen) {
			return -1;
		}

		// For example, apdulen 300 is sent as 0x01 then 0x2C.
		cmd[nLc++] = (byte) ((apdulen/256)%256);
		cmd[nLc++] = (byte) (apdulen%256);

		System.arraycopy(apdu, 0, cmd, nLc, apdulen);
		nLc += apdulen;

		seq++;
		if ((seq & 0x7f) == 0) {
			seq = 1;
		}
		
		int ret = exchangeDirect((char)0x0411, seq, nLc, cmd, rsp);

		if (ret < 0) {
			return ret;
		}
		if (ret < 3) {
			return -2;
		}
		if (rsp[0] != 0x00 || rsp[1] != 0x00) {
			return -4;
		}
		if (rsp[2] != seq) {
			return -3;
		}
		// The 2-byte length is big endian and unsigned. For example, 0x01 0x12 gives 274.
		nLc = (rsp[3] & 0xFF) * 256 + (rsp[4] & 0xFF);
		// nLc now holds the reply's data length. recv is written before the total length is
		// checked, so a -5 result can still leave bytes in recv.
		if (nLc > recv.length) {
			return -6;
		}
		System.arraycopy(rsp, 5, recv, 0, nLc);
		if (ret - 3 != nLc + 2) {
			return -5;
		}
		return nLc;

	}

	/**
	 * idcard must hold at least MAX_RECEIVE bytes. Sends command 0x0420 with no payload, and the
	 * reply uses the same 2-byte length prefix as iso14443APDU.
	 */
	public int iso14443BReadIdentityCard(byte[] idcard) {

		if (idcard == null) {
			return -1;
		}
		if (idcard.length < MAX_RECEIVE) {
			return -1;
		}

		byte[] rsp = new byte[MAX_RECEIVE];

		seq++;
		if ((seq & 0x7f) == 0) {
			seq = 1;
		}
		
		int ret = exchangeDirect((char)0x0420, seq, 0, null, rsp);

		if (ret < 0) {
			return ret;
		}
		if (ret < 3) {
			return -2;
		}
		if (rsp[0] != 0x00 || rsp[1] != 0x00) {
			return -4;
		}
		if (rsp[2] != seq) {
			return -3;
		}
		// The masks keep both bytes unsigned. For example, 0x00 0xFF gives 255 rather than a
		// negative length.
		int len = (rsp[3] & 0xFF) * 256 + (rsp[4] & 0xFF);
		if (len > idcard.length) {
			return -6;
		}
		System.arraycopy(rsp, 5, idcard, 0, len);
		if (ret - 3 != len + 2) {
			return -5;
		}
		return len;

	}

	/**
	 * From here on, the card commands and the device commands send sequence 0, leave seq unchanged
	 * and require reply byte 2 to be 0. This one sends command 0x1000 with no payload.
	 */
	public int sle4442Check() {

		byte[] rsp = new byte[MAX_RECEIVE];

		int ret = exchangeDirect((char)0x1000, (byte)0, 0, null, rsp);

		if (ret < 0) {
			return ret;
		}
		if (ret < 3) {
			return -2;
		}
		if (rsp[0] != 0x00 || rsp[1] != 0x00) {
			return -4;
		}
		if (rsp[2] != 0) {
			return -3;
		}
		return 0;

	}

	/**
	 * Sends command 0x1001 with no payload.
	 */
	public int sle4442PowerDown() {

		byte[] rsp = new byte[MAX_RECEIVE];

		int ret = exchangeDirect((char)0x1001, (byte)0, 0, null, rsp);

		if (ret < 0) {
			return ret;
		}
		if (ret < 3) {
			return -2;
		}
		if (rsp[0] != 0x00 || rsp[1] != 0x00) {
			return -4;
		}
		if (rsp[2] != 0) {
			return -3;
		}
		return 0;

	}

	/**
	 * addr + len may not exceed 256. Both byte arguments are widened into 4-byte big-endian
	 * fields, under command 0x1002.
	 */
	public int sle4442ReadPrimaryData(byte addr, byte len, byte[] res) {

		if (res == null || len <= 0) {
			return -1;
		}
		if (res.length < len) {
			return -1;
		}
		if (addr + len > 256) {
			return -1;
		}

		byte[] cmd = new byte[MAX_SEND - 3];
		byte[] rsp = new byte[MAX_RECEIVE];
		int nLc = 0;

		// For example, addr 0x20 is sent as 00 00 00 20.
		cmd[nLc++] = (byte) ((addr/(256 * 256 * 256))%256);
		cmd[nLc++] = (byte) ((addr/(256 * 256))%256);
		cmd[nLc++] = (byte) ((addr/256)%256);
		cmd[nLc++] = (byte) (addr%256);

		cmd[nLc++] = (byte) ((len/(256 * 256 * 256))%256);
		cmd[nLc++] = (byte) ((len/(256 * 256))%256);
		cmd[nLc++] = (byte) ((len/256)%256);
		cmd[nLc++] = (byte) (len%256);

		int ret = exchangeDirect((char)0x1002, (byte)0, nLc, cmd, rsp);

		if (ret < 0) {
			return ret;
		}
		if (ret < 3) {
			return -2;
		}
		if (rsp[0] != 0x00 || rsp[1] != 0x00) {
			return -4;
		}
		if (rsp[2] != 0) {
			return -3;
		}
		// The copy length is the reply size, not len. All returned bytes go into res, and their
		// count is returned.
		System.arraycopy(rsp, 3, res, 0, ret - 3);
		return ret - 3;

	}

	/**
	 * Payload is addr and len as 4-byte fields followed by len data bytes, sent under command
	 * 0x1003. The same 256 limit applies.
	 */
	public int sle4442WritePrimaryData(byte addr, byte len, byte[] data) {

		if (data == null || len <= 0) {
			return -1;
		}
		if (data.length < len) {
			return -1;
		}
		if (addr + len > 256) {
			return -1;
		}

		byte[] cmd = new byte[MAX_SEND - 3];
		byte[] rsp = new byte[MAX_RECEIVE];
		int nLc = 0;

		cmd[nLc++] = (byte) ((addr/(256 * 256 * 256))%256);
		cmd[nLc++] = (byte) ((addr/(256 * 256))%256);
		cmd[nLc++] = (byte) ((addr/256)%256);
		cmd[nLc++] = (byte) (addr%256);

		cmd[nLc++] = (byte) ((len/(256 * 256 * 256))%256);
		cmd[nLc++] = (byte) ((len/(256 * 256))%256);
		cmd[nLc++] = (byte) ((len/256)%256);
		cmd[nLc++] = (byte) (len%256);

		if (cmd.length - nLc < len) {
			return -1;
		}

		System.arraycopy(data, 0, cmd, nLc, len);
		nLc += len;

		int ret = exchangeDirect((char)0x1003, (byte)0, nLc, cmd, rsp);

		if (ret < 0) {
			return ret;
		}
		if (ret < 3) {
			return -2;
		}
		if (rsp[0] != 0x00 || rsp[1] != 0x00) {
			return -4;
		}
		if (rsp[2] != 0) {
			return -3;
		}
		return 0;

	}

	/**
	 * addr + len may not exceed 32. Unlike the primary-data calls, addr and len are sent as single
	 * bytes, under command 0x1004.
	 */
	public int sle4442ReadProtectData(byte addr, byte len, byte[] res) {

		if (res == null || len <= 0) {
			return -1;
		}
		if (res.length < len) {
			return -1;
		}
		if (addr + len > 32) {
			return -1;
		}

		byte[] cmd = new byte[MAX_SEND - 3];
		byte[] rsp = new byte[MAX_RECEIVE];
		int nLc = 0;

		cmd[nLc++] = addr;
		cmd[nLc++] = len;

		int ret = exchangeDirect((char)0x1004, (byte)0, nLc, cmd, rsp);

		if (ret < 0) {
			return ret;
		}
		if (ret < 3) {
			return -2;
		}
		if (rsp[0] != 0x00 || rsp[1] != 0x00) {
			return -4;
		}
		if (rsp[2] != 0) {
			return -3;
		}
		System.arraycopy(rsp, 3, res, 0, ret - 3);
		return ret - 3;

	}

	/**
	 * Payload is addr, len, then len data bytes, sent under command 0x1005, with the same 32 limit
	 * as the read.
	 */
	public int sle4442WriteProtectData(byte addr, byte len, byte[] data) {

		if (data == null || len <= 0) {
			return -1;
		}
		if (data.length < len) {
			return -1;
		}
		if (addr + len > 32) {
			return -1;
		}

		byte[] cmd = new byte[MAX_SEND - 3];
		byte[] rsp = new byte[MAX_RECEIVE];
		int nLc = 0;

		cmd[nLc++] = addr;
		cmd[nLc++] = len;

		if (cmd.length - nLc < len) {
			return -1;
		}

		System.arraycopy(data, 0, cmd, nLc, len);
		nLc += len;

		int ret = exchangeDirect((char)0x1005, (byte)0, nLc, cmd, rsp);

		if (ret < 0) {
			return ret;
		}
		if (ret < 3) {
			return -2;
		}
		if (rsp[0] != 0x00 || rsp[1] != 0x00) {
			return -4;
		}
		if (rsp[2] != 0) {
			return -3;
		}
		return 0;

	}

	/**
	 * key must be exactly 3 bytes. The reply must carry 4 data bytes: a flag byte at rsp[3], then
	 * the 3 key bytes copied from rsp[4]. Sent under command 0x1006.
	 */
	public int sle4442ReadKey(byte[] key) {

		if (key == null) {
			return -1;
		}
		if (key.length != 3) {
			return -1;
		}

		byte[] rsp = new byte[MAX_RECEIVE];

		int ret = exchangeDirect((char)0x1006, (byte)0, 0, null, rsp);

		if (ret < 0) {
			return ret;
		}
		if (ret < 3) {
			return -2;
		}
		if (rsp[0] != 0x00 || rsp[1] != 0x00) {
			return -4;
		}
		if (rsp[2] != 0) {
			return -3;
		}
		if (ret - 3 != 4) {
			return -5;
		}
		System.arraycopy(rsp, 4, key, 0, ret - 4);
		// Counts consecutive set bits of rsp[3], starting at bit 0. For example, 0x07 gives 3,
		// 0x05 gives 1 and 0x00 gives 0. 0xFF gives 8 because the loop stops at 8 despite the sign
		// extension.
		int rt = 0;
		for (int i = 0; i < 8 && ((rsp[3]>>i)&1) == 1; i++) {
			rt += 1;
		}
		return rt;

	}

	/**
	 * Sends the 3 key bytes as the payload under command 0x1007.
	 */
	public int sle4442WriteKey(byte[] key) {

		if (key == null) {
			return -1;
		}
		if (key.length != 3) {
			return -1;
		}

		byte[] cmd = new byte[MAX_SEND - 3];
		byte[] rsp = new byte[MAX_RECEIVE];
		int nLc = 0;

		System.arraycopy(key, 0, cmd, nLc, key.length);
		nLc += key.length;

		int ret = exchangeDirect((char)0x1007, (byte)0, nLc, cmd, rsp);

		if (ret < 0) {
			return ret;
		}
		if (ret < 3) {
			return -2;
		}
		if (rsp[0] != 0x00 || rsp[1] != 0x00) {
			return -4;
		}
		if (rsp[2] != 0) {
			return -3;
		}
		return 0;

	}

	/**
	 * Sends the 3 key bytes under command 0x1008. Success returns 0, and any reply data is
	 * ignored.
	 */
	public int sle4442Auth(byte[] key) {

		if (key == null) {
			return -1;
		}
		if (key.length != 3) {
			return -1;
		}

		byte[] cmd = new byte[MAX_SEND - 3];
		byte[] rsp = new byte[MAX_RECEIVE];
		int nLc = 0;

		System.arraycopy(key, 0, cmd, nLc, key.length);
		nLc += key.length;

		int ret = exchangeDirect((char)0x1008, (byte)0, nLc, cmd, rsp);

		if (ret < 0) {
			return ret;
		}
		if (ret < 3) {
			return -2;
		}
		if (rsp[0] != 0x00 || rsp[1] != 0x00) {
			return -4;
		}
		if (rsp[2] != 0) {
			return -3;
		}
		return 0;

	}

	/**
	 * Sends command 0x1100 with no payload.
	 */
	public int sle4428Check() {

		byte[] rsp = new byte[MAX_RECEIVE];

		int ret = exchangeDirect((char)0x1100, (byte)0, 0, null, rsp);

		if (ret < 0) {
			return ret;
		}
		if (ret < 3) {
			return -2;
		}
		if (rsp[0] != 0x00 || rsp[1] != 0x00) {
			return -4;
		}
		if (rsp[2] != 0) {
			return -3;
		}
		return 0;

	}

	/**
	 * Sends command 0x1101 with no payload.
	 */
	public int sle4428PowerDown() {

		byte[] rsp = new byte[MAX_RECEIVE];

		int ret = exchangeDirect((char)0x1101, (byte)0, 0, null, rsp);

		if (ret < 0) {
			return ret;
		}
		if (ret < 3) {
			return -2;
		}
		if (rsp[0] != 0x00 || rsp[1] != 0x00) {
			return -4;
		}
		if (rsp[2] != 0) {
			return -3;
		}
		return 0;

	}

	/**
	 * area must be 0 or 1. The 9-byte payload is addr (4 bytes), len (4 bytes) and area (1 byte),
	 * sent under command 0x1102.
	 */
	public int sle4428ReadData(byte area, int addr, int len, byte[] res) {

		if (res == null || len <= 0) {
			return -1;
		}
		if (res.length < len) {
			return -1;
		}
		if (area != 0 && area != 1) {
			return -1;
		}

		byte[] cmd = new byte[MAX_SEND - 3];
		byte[] rsp = new byte[MAX_RECEIVE];
		int nLc = 0;

		cmd[nLc++] = (byte) ((addr/(256 * 256 * 256))%256);
		cmd[nLc++] = (byte) ((addr/(256 * 256))%256);
		cmd[nLc++] = (byte) ((addr/256)%256);
		cmd[nLc++] = (byte) (addr%256);

		cmd[nLc++] = (byte) ((len/(256 * 256 * 256))%256);
		cmd[nLc++] = (byte) ((len/(256 * 256))%256);
		cmd[nLc++] = (byte) ((len/256)%256);
		cmd[nLc++] = (byte) (len%256);

		cmd[nLc++] = area;

		int ret = exchangeDirect((char)0x1102, (byte)0, nLc, cmd, rsp);

		if (ret < 0) {
			return ret;
		}
		if (ret < 3) {
			return -2;
		}
		if (rsp[0] != 0x00 || rsp[1] != 0x00) {
			return -4;
		}
		if (rsp[2] != 0) {
			return -3;
		}
		// For area 1, the first res.length data bytes are skipped and the rest are copied. For
		// example, res of 16 bytes with ret 35 copies 16 bytes from rsp[19] and returns 16. Area 0
		// copies every data byte.
		if (area == 1) {
			System.arraycopy(rsp, 3 + res.length, res, 0, ret - 3 - res.length);
			ret = ret - 3 - res.length;
		} else {
			System.arraycopy(rsp, 3, res, 0, ret - 3);
			ret = ret - 3;
		}
		return ret;

	}

	/**
	 * Payload is addr, len and area (9 bytes) followed by len data bytes, so len may be at most
	 * 1012. Sent under command 0x1103.
	 */
	public int sle4428WriteData(byte area, int addr, int len, byte[] data) {

		if (data == null || len <= 0) {
			return -1;
		}
		if (data.length < len) {
			return -1;
		}
		if (area != 0 && area != 1) {
			return -1;
		}

		byte[] cmd = new byte[MAX_SEND - 3];
		byte[] rsp = new byte[MAX_RECEIVE];
		int nLc = 0;

		cmd[nLc++] = (byte) ((addr/(256 * 256 * 256))%256);
		cmd[nLc++] = (byte) ((addr/(256 * 256))%256);
		cmd[nLc++] = (byte) ((addr/256)%256);
		cmd[nLc++] = (byte) (addr%256);

		cmd[nLc++] = (byte) ((len/(256 * 256 * 256))%256);
		cmd[nLc++] = (byte) ((len/(256 * 256))%256);
		cmd[nLc++] = (byte) ((len/256)%256);
		cmd[nLc++] = (byte) (len%256);

		cmd[nLc++] = area;

		if (cmd.length - nLc < len) {
			return -1;
		}

		System.arraycopy(data, 0, cmd, nLc, len);
		nLc += len;

		int ret = exchangeDirect((char)0x1103, (byte)0, nLc, cmd, rsp);

		if (ret < 0) {
			return ret;
		}
		if (ret < 3) {
			return -2;
		}
		if (rsp[0] != 0x00 || rsp[1] != 0x00) {
			return -4;
		}
		if (rsp[2] != 0) {
			return -3;
		}
		return 0;

	}

	/**
	 * key must be exactly 2 bytes. The reply must carry 3 data bytes: a flag byte at rsp[3] and 2
	 * key bytes from rsp[4]. Sent under command 0x1104, and it returns the same low set-bit count
	 * as sle4442ReadKey.
	 */
	public int sle4428ReadKey(byte[] key) {

		if (key == null) {
			return -1;
		}
		if (key.length != 2) {
			return -1;
		}

		byte[] rsp = new byte[MAX_RECEIVE];

		int ret = exchangeDirect((char)0x1104, (byte)0, 0, null, rsp);

		if (ret < 0) {
			return ret;
		}
		if (ret < 3) {
			return -2;
		}
		if (rsp[0] != 0x00 || rsp[1] != 0x00) {
			return -4;
		}
		if (rsp[2] != 0) {
			return -3;
		}
		if (ret - 3 != 3) {
			return -5;
		}
		System.arraycopy(rsp, 4, key, 0, ret - 4);
		int rt = 0;
		for (int i = 0; i < 8 && ((rsp[3]>>i)&1) == 1; i++) {
			rt += 1;
		}
		return rt;

	}

	/**
	 * Sends the 2 key bytes as the payload under command 0x1105.
	 */
	public int sle4428WriteKey(byte[] key) {

		if (key == null) {
			return -1;
		}
		if (key.length != 2) {
			return -1;
		}

		byte[] cmd = new byte[MAX_SEND - 3];
		byte[] rsp = new byte[MAX_RECEIVE];
		int nLc = 0;

		System.arraycopy(key, 0, cmd, nLc, key.length);
		nLc += key.length;

		int ret = exchangeDirect((char)0x1105, (byte)0, nLc, cmd, rsp);

		if (ret < 0) {
			return ret;
		}
		if (ret < 3) {
			return -2;
		}
		if (rsp[0] != 0x00 || rsp[1] != 0x00) {
			return -4;
		}
		if (rsp[2] != 0) {
			return -3;
		}
		return 0;

	}

	/**
	 * Sends the 2 key bytes under command 0x1106. Success returns 0.
	 */
	public int sle4428Auth(byte[] key) {

		if (key == null) {
			return -1;
		}
		if (key.length != 2) {
			return -1;
		}

		byte[] cmd = new byte[MAX_SEND - 3];
		byte[] rsp = new byte[MAX_RECEIVE];
		int nLc = 0;

		System.arraycopy(key, 0, cmd, nLc, key.length);
		nLc += key.length;

		int ret = exchangeDirect((char)0x1106, (byte)0, nLc, cmd, rsp);

		if (ret < 0) {
			return ret;
		}
		if (ret < 3) {
			return -2;
		}
		if (rsp[0] != 0x00 || rsp[1] != 0x00) {
			return -4;
		}
		if (rsp[2] != 0) {
			return -3;
		}
		return 0;

	}

	/**
	 * Sends command 0x1200 with no payload.
	 */
	public int at24CXXCheck() {

		byte[] rsp = new byte[MAX_RECEIVE];

		int ret = exchangeDirect((char)0x1200, (byte)0, 0, null, rsp);

		if (ret < 0) {
			return ret;
		}
		if (ret < 3) {
			return -2;
		}
		if (rsp[0] != 0x00 || rsp[1] != 0x00) {
			return -4;
		}
		if (rsp[2] != 0) {
			return -3;
		}
		return 0;

	}

	/**
	 * Sends command 0x1201 with no payload.
	 */
	public int at24CXXPowerDown() {

		byte[] rsp = new byte[MAX_RECEIVE];

		int ret = exchangeDirect((char)0x1201, (byte)0, 0, null, rsp);

		if (ret < 0) {
			return ret;
		}
		if (ret < 3) {
			return -2;
		}
		if (rsp[0] != 0x00 || rsp[1] != 0x00) {
			return -4;
		}
		if (rsp[2] != 0) {
			return -3;
		}
		return 0;

	}

	/**
	 * Payload is addr and len as 4-byte big-endian fields, under command 0x1210. Every returned
	 * data byte is copied, and their count is returned.
	 */
	public int at24C01to16ReadData(int addr, int len, byte[] res) {

		if (res == null || len <= 0) {
			return -1;
		}
		if (res.length < len) {
			return -1;
		}

		byte[] cmd = new byte[MAX_SEND - 3];
		byte[] rsp = new byte[MAX_RECEIVE];
		int nLc = 0;

		cmd[nLc++] = (byte) ((addr/(256 * 256 * 256))%256);
		cmd[nLc++] = (byte) ((addr/(256 * 256))%256);
		cmd[nLc++] = (byte) ((addr/256)%256);
		cmd[nLc++] = (byte) (addr%256);

		cmd[nLc++] = (byte) ((len/(256 * 256 * 256))%256);
		cmd[nLc++] = (byte) ((len/(256 * 256))%256);
		cmd[nLc++] = (byte) ((len/256)%256);
		cmd[nLc++] = (byte) (len%256);

		int ret = exchangeDirect((char)0x1210, (byte)0, nLc, cmd, rsp);

		if (ret < 0) {
			return ret;
		}
		if (ret < 3) {
			return -2;
		}
		if (rsp[0] != 0x00 || rsp[1] != 0x00) {
			return -4;
		}
		if (rsp[2] != 0) {
			return -3;
		}
		System.arraycopy(rsp, 3, res, 0, ret - 3);
		return ret - 3;

	}

	/**
	 * Payload is the 8-byte addr and len header plus len data bytes (at most 1013), under command
	 * 0x1211.
	 */
	public int at24C01to16WriteData(int addr, int len, byte[] data) {

		if (data == null || len <= 0) {
			return -1;
		}
		if (data.length < len) {
			return -1;
		}

		byte[] cmd = new byte[MAX_SEND - 3];
		byte[] rsp = new byte[MAX_RECEIVE];
		int nLc = 0;

		cmd[nLc++] = (byte) ((addr/(256 * 256 * 256))%256);
		cmd[nLc++] = (byte) ((addr/(256 * 256))%256);
		cmd[nLc++] = (byte) ((addr/256)%256);
		cmd[nLc++] = (byte) (addr%256);

		cmd[nLc++] = (byte) ((len/(256 * 256 * 256))%256);
		cmd[nLc++] = (byte) ((len/(256 * 256))%256);
		cmd[nLc++] = (byte) ((len/256)%256);
		cmd[nLc++] = (byte) (len%256);

		if (cmd.length - nLc < len) {
			return -1;
		}

		System.arraycopy(data, 0, cmd, nLc, len);
		nLc += len;

		int ret = exchangeDirect((char)0x1211, (byte)0, nLc, cmd, rsp);

		if (ret < 0) {
			return ret;
		}
		if (ret < 3) {
			return -2;
		}
		if (rsp[0] != 0x00 || rsp[1] != 0x00) {
			return -4;
		}
		if (rsp[2] != 0) {
			return -3;
		}
		return 0;

	}

	/**
	 * Uses the same layout and reply handling as at24C01to16ReadData, under command 0x1212.
	 */
	public int at24C64ReadData(int addr, int len, byte[] res) {

		if (res == null || len <= 0) {
			return -1;
		}
		if (res.length < len) {
			return -1;
		}

		byte[] cmd = new byte[MAX_SEND - 3];
		byte[] rsp = new byte[MAX_RECEIVE];
		int nLc = 0;

		cmd[nLc++] = (byte) ((addr/(256 * 256 * 256))%256);
		cmd[nLc++] = (byte) ((addr/(256 * 256))%256);
		cmd[nLc++] = (byte) ((addr/256)%256);
		cmd[nLc++] = (byte) (addr%256);

		cmd[nLc++] = (byte) ((len/(256 * 256 * 256))%256);
		cmd[nLc++] = (byte) ((len/(256 * 256))%256);
		cmd[nLc++] = (byte) ((len/256)%256);
		cmd[nLc++] = (byte) (len%256);

		int ret = exchangeDirect((char)0x1212, (byte)0, nLc, cmd, rsp);

		if (ret < 0) {
			return ret;
		}
		if (ret < 3) {
			return -2;
		}
		if (rsp[0] != 0x00 || rsp[1] != 0x00) {
			return -4;
		}
		if (rsp[2] != 0) {
			return -3;
		}
		System.arraycopy(rsp, 3, res, 0, ret - 3);
		return ret - 3;

	}

	/**
	 * Uses the same layout and 1013-byte limit as at24C01to16WriteData, under command 0x1213.
	 */
	public int at24C64WriteData(int addr, int len, byte[] data) {

		if (data == null || len <= 0) {
			return -1;
		}
		if (data.length < len) {
			return -1;
		}

		byte[] cmd = new byte[MAX_SEND - 3];
		byte[] rsp = new byte[MAX_RECEIVE];
		int nLc = 0;

		cmd[nLc++] = (byte) ((addr/(256 * 256 * 256))%256);
		cmd[nLc++] = (byte) ((addr/(256 * 256))%256);
		cmd[nLc++] = (byte) ((addr/256)%256);
		cmd[nLc++] = (byte) (addr%256);

		cmd[nLc++] = (byte) ((len/(256 * 256 * 256))%256);
		cmd[nLc++] = (byte) ((len/(256 * 256))%256);
		cmd[nLc++] = (byte) ((len/256)%256);
		cmd[nLc++] = (byte) (len%256);

		if (cmd.length - nLc < len) {
			return -1;
		}

		System.arraycopy(data, 0, cmd, nLc, len);
		nLc += len;

		int ret = exchangeDirect((char)0x1213, (byte)0, nLc, cmd, rsp);

		if (ret < 0) {
			return ret;
		}
		if (ret < 3) {
			return -2;
		}
		if (rsp[0] != 0x00 || rsp[1] != 0x00) {
			return -4;
		}
		if (rsp[2] != 0) {
			return -3;
		}
		return 0;

	}

	/**
	 * Sends command 0x1300 with no payload.
	 */
	public int at88SC102Check() {

		byte[] rsp = new byte[MAX_RECEIVE];

		int ret = exchangeDirect((char)0x1300, (byte)0, 0, null, rsp);

		if (ret < 0) {
			return ret;
		}
		if (ret < 3) {
			return -2;
		}
		if (rsp[0] != 0x00 || rsp[1] != 0x00) {
			return -4;
		}
		if (rsp[2] != 0) {
			return -3;
		}
		return 0;

	}

	/**
	 * Sends command 0x1301 with no payload.
	 */
	public int at88SC102PowerDown() {

		byte[] rsp = new byte[MAX_RECEIVE];

		int ret = exchangeDirect((char)0x1301, (byte)0, 0, null, rsp);

		if (ret < 0) {
			return ret;
		}
		if (ret < 3) {
			return -2;
		}
		if (rsp[0] != 0x00 || rsp[1] != 0x00) {
			return -4;
		}
		if (rsp[2] != 0) {
			return -3;
		}
		return 0;

	}

	/**
	 * addr and len go out as single bytes under command 0x1302. Every returned data byte is copied
	 * into res.
	 */
	public int at88SC102ReadData(byte addr, byte len, byte[] res) {

		if (res == null || len <= 0) {
			return -1;
		}
		if (res.length < len) {
			return -1;
		}

		byte[] cmd = new byte[MAX_SEND - 3];
		byte[] rsp = new byte[MAX_RECEIVE];
		int nLc = 0;

		cmd[nLc++] = addr;
		cmd[nLc++] = len;

		int ret = exchangeDirect((char)0x1302, (byte)0, nLc, cmd, rsp);

		if (ret < 0) {
			return ret;
		}
		if (ret < 3) {
			return -2;
		}
		if (rsp[0] != 0x00 || rsp[1] != 0x00) {
			return -4;
		}
		if (rsp[2] != 0) {
			return -3;
		}
		System.arraycopy(rsp, 3, res, 0, ret - 3);
		return ret - 3;

	}

	/**
	 * Payload is addr, len, then len data bytes, sent under command 0x1303.
	 */
	public int at88SC102WriteData(byte addr, byte len, byte[] data) {

		if (data == null || len <= 0) {
			return -1;
		}
		if (data.length < len) {
			return -1;
		}

		byte[] cmd = new byte[MAX_SEND - 3];
		byte[] rsp = new byte[MAX_RECEIVE];
		int nLc = 0;

		cmd[nLc++] = addr;
		cmd[nLc++] = len;

		if (cmd.length - nLc < len) {
			return -1;
		}

		System.arraycopy(data, 0, cmd, nLc, len);
		nLc += len;

		int ret = exchangeDirect((char)0x1303, (byte)0, nLc, cmd, rsp);

		if (ret < 0) {
			return ret;
		}
		if (ret < 3) {
			return -2;
		}
		if (rsp[0] != 0x00 || rsp[1] != 0x00) {
			return -4;
		}
		if (rsp[2] != 0) {
			return -3;
		}
		return 0;
	}

	/**
	 * Uses the same payload shape as at88SC102WriteData, carrying key bytes under command 0x1304.
	 */
	public int at88SC102Auth(byte addr, byte len, byte[] key) {

		if (key == null || len <= 0) {
			return -1;
		}
		if (key.length < len) {
			return -1;
		}

		byte[] cmd = new byte[MAX_SEND - 3];
		byte[] rsp = new byte[MAX_RECEIVE];
		int nLc = 0;

		cmd[nLc++] = addr;
		cmd[nLc++] = len;

		if (cmd.length - nLc < len) {
			return -1;
		}

		System.arraycopy(key, 0, cmd, nLc, len);
		nLc += len;

		int ret = exchangeDirect((char)0x1304, (byte)0, nLc, cmd, rsp);

		if (ret < 0) {
			return ret;
		}
		if (ret < 3) {
			return -2;
		}
		if (rsp[0] != 0x00 || rsp[1] != 0x00) {
			return -4;
		}
		if (rsp[2] != 0) {
			return -3;
		}
		return 0;

	}

	/**
	 * fuse must be 0, 1 or 2. It is sent as the only payload byte under command 0x1305.
	 */
	public int at88SC102Fuse(byte fuse) {

		if (fuse != 0x00 && fuse != 0x01 && fuse != 0x02) {
			return -1;
		}

		byte[] cmd = new byte[MAX_SEND - 3];
		byte[] rsp = new byte[MAX_RECEIVE];
		int nLc = 0;

		cmd[nLc++] = fuse;

		int ret = exchangeDirect((char)0x1305, (byte)0, nLc, cmd, rsp);

		if (ret < 0) {
			return ret;
		}
		if (ret < 3) {
			return -2;
		}
		if (rsp[0] != 0x00 || rsp[1] != 0x00) {
			return -4;
		}
		if (rsp[2] != 0) {
			return -3;
		}
		return 0;

	}

	/**
	 * Sends command 0x1400 with no payload.
	 */
	public int at88SC1604Check() {

		byte[] rsp = new byte[MAX_RECEIVE];

		int ret = exchangeDirect((char)0x1400, (byte)0, 0, null, rsp);

		if (ret < 0) {
			return ret;
		}
		if (ret < 3) {
			return -2;
		}
		if (rsp[0] != 0x00 || rsp[1] != 0x00) {
			return -4;
		}
		if (rsp[2] != 0) {
			return -3;
		}
		return 0;

	}

	/**
	 * Sends command 0x1401 with no payload.
	 */
	public int at88SC1604PowerDown() {

		byte[] rsp = new byte[MAX_RECEIVE];

		int ret = exchangeDirect((char)0x1401, (byte)0, 0, null, rsp);

		if (ret < 0) {
			return ret;
		}
		if (ret < 3) {
			return -2;
		}
		if (rsp[0] != 0x00 || rsp[1] != 0x00) {
			return -4;
		}
		if (rsp[2] != 0) {
			return -3;
		}
		return 0;

	}

	/**
	 * Unlike the at88SC102 calls, addr and len are 4-byte big-endian fields here, under command
	 * 0x1402.
	 */
	public int at88SC1604ReadData(int addr, int len, byte[] res) {

		if (res == null || len <= 0) {
			return -1;
		}
		if (res.length < len) {
			return -1;
		}

		byte[] cmd = new byte[MAX_SEND - 3];
		byte[] rsp = new byte[MAX_RECEIVE];
		int nLc = 0;

		cmd[nLc++] = (byte) ((addr/(256 * 256 * 256))%256);
		cmd[nLc++] = (byte) ((addr/(256 * 256))%256);
		cmd[nLc++] = (byte) ((addr/256)%256);
		cmd[nLc++] = (byte) (addr%256);

		cmd[nLc++] = (byte) ((len/(256 * 256 * 256))%256);
		cmd[nLc++] = (byte) ((len/(256 * 256))%256);
		cmd[nLc++] = (byte) ((len/256)%256);
		cmd[nLc++] = (byte) (len%256);

		int ret = exchangeDirect((char)0x1402, (byte)0, nLc, cmd, rsp);

		if (ret < 0) {
			return ret;
		}
		if (ret < 3) {
			return -2;
		}
		if (rsp[0] != 0x00 || rsp[1] != 0x00) {
			return -4;
		}
		if (rsp[2] != 0) {
			return -3;
		}
		System.arraycopy(rsp, 3, res, 0, ret - 3);
		return ret - 3;

	}

	/**
	 * Payload is the 8-byte addr and len header plus len data bytes, under command 0x1403.
	 */
	public int at88SC1604WriteData(int addr, int len, byte[] data) {

		if (data == null || len <= 0) {
			return -1;
		}
		if (data.length < len) {
			return -1;
		}

		byte[] cmd = new byte[MAX_SEND - 3];
		byte[] rsp = new byte[MAX_RECEIVE];
		int nLc = 0;

		cmd[nLc++] = (byte) ((addr/(256 * 256 * 256))%256);
		cmd[nLc++] = (byte) ((addr/(256 * 256))%256);
		cmd[nLc++] = (byte) ((addr/256)%256);
		cmd[nLc++] = (byte) (addr%256);

		cmd[nLc++] = (byte) ((len/(256 * 256 * 256))%256);
		cmd[nLc++] = (byte) ((len/(256 * 256))%256);
		cmd[nLc++] = (byte) ((len/256)%256);
		cmd[nLc++] = (byte) (len%256);

		if (cmd.length - nLc < len) {
			return -1;
		}

		System.arraycopy(data, 0, cmd, nLc, len);
		nLc += len;

		int ret = exchangeDirect((char)0x1403, (byte)0, nLc, cmd, rsp);

		if (ret < 0) {
			return ret;
		}
		if (ret < 3) {
			return -2;
		}
		if (rsp[0] != 0x00 || rsp[1] != 0x00) {
			return -4;
		}
		if (rsp[2] != 0) {
			return -3;
		}
		return 0;

	}

	/**
	 * Payload is the 8-byte addr and len header plus len key bytes, under command 0x1404.
	 */
	public int at88SC1604Auth(int addr, int len, byte[] key) {

		if (key == null || len <= 0) {
			return -1;
		}
		if (key.length < len) {
			return -1;
		}

		byte[] cmd = new byte[MAX_SEND - 3];
		byte[] rsp = new byte[MAX_RECEIVE];
		int nLc = 0;

		cmd[nLc++] = (byte) ((addr/(256 * 256 * 256))%256);
		cmd[nLc++] = (byte) ((addr/(256 * 256))%256);
		cmd[nLc++] = (byte) ((addr/256)%256);
		cmd[nLc++] = (byte) (addr%256);

		cmd[nLc++] = (byte) ((len/(256 * 256 * 256))%256);
		cmd[nLc++] = (byte) ((len/(256 * 256))%256);
		cmd[nLc++] = (byte) ((len/256)%256);
		cmd[nLc++] = (byte) (len%256);

		if (cmd.length - nLc < len) {
			return -1;
		}

		System.arraycopy(key, 0, cmd, nLc, len);
		nLc += len;

		int ret = exchangeDirect((char)0x1404, (byte)0, nLc, cmd, rsp);

		if (ret < 0) {
			return ret;
		}
		if (ret < 3) {
			return -2;
		}
		if (rsp[0] != 0x00 || rsp[1] != 0x00) {
			return -4;
		}
		if (rsp[2] != 0) {
			return -3;
		}
		return 0;

	}

	/**
	 * Sends command 0x1405 with no payload, unlike at88SC102Fuse, which sends a selector byte.
	 */
	public int at88SC1604Fuse() {

		byte[] rsp = new byte[MAX_RECEIVE];

		int ret = exchangeDirect((char)0x1405, (byte)0, 0, null, rsp);

		if (ret < 0) {
			return ret;
		}
		if (ret < 3) {
			return -2;
		}
		if (rsp[0] != 0x00 || rsp[1] != 0x00) {
			return -4;
		}
		if (rsp[2] != 0) {
			return -3;
		}
		return 0;

	}

	/**
	 * Sends command 0x1500 with no payload.
	 */
	public int at45DBCheck() {

		byte[] rsp = new byte[MAX_RECEIVE];

		int ret = exchangeDirect((char)0x1500, (byte)0, 0, null, rsp);

		if (ret < 0) {
			return ret;
		}
		if (ret < 3) {
			return -2;
		}
		if (rsp[0] != 0x00 || rsp[1] != 0x00) {
			return -4;
		}
		if (rsp[2] != 0) {
			return -3;
		}
		return 0;

	}

	/**
	 * Sends command 0x1501 with no payload.
	 */
	public int at45DBPowerDown() {

		byte[] rsp = new byte[MAX_RECEIVE];

		int ret = exchangeDirect((char)0x1501, (byte)0, 0, null, rsp);

		if (ret < 0) {
			return ret;
		}
		if (ret < 3) {
			return -2;
		}
		if (rsp[0] != 0x00 || rsp[1] != 0x00) {
			return -4;
		}
		if (rsp[2] != 0) {
			return -3;
		}
		return 0;

	}

	/**
	 * Uses the same 8-byte header and copy-all reply handling as the other 4-byte-address reads,
	 * under command 0x1502.
	 */
	public int at45DBReadData(int addr, int len, byte[] res) {

		if (res == null || len <= 0) {
			return -1;
		}
		if (res.length < len) {
			return -1;
		}

		byte[] cmd = new byte[MAX_SEND - 3];
		byte[] rsp = new byte[MAX_RECEIVE];
		int nLc = 0;

		cmd[nLc++] = (byte) ((addr/(256 * 256 * 256))%256);
		cmd[nLc++] = (byte) ((addr/(256 * 256))%256);
		cmd[nLc++] = (byte) ((addr/256)%256);
		cmd[nLc++] = (byte) (addr%256);

		cmd[nLc++] = (byte) ((len/(256 * 256 * 256))%256);
		cmd[nLc++] = (byte) ((len/(256 * 256))%256);
		cmd[nLc++] = (byte) ((len/256)%256);
		cmd[nLc++] = (byte) (len%256);

		int ret = exchangeDirect((char)0x1502, (byte)0, nLc, cmd, rsp);

		if (ret < 0) {
			return ret;
		}
		if (ret < 3) {
			return -2;
		}
		if (rsp[0] != 0x00 || rsp[1] != 0x00) {
			return -4;
		}
		if (rsp[2] != 0) {
			return -3;
		}
		System.arraycopy(rsp, 3, res, 0, ret - 3);
		return ret - 3;

	}

	/**
	 * Payload is the 8-byte header plus len data bytes (at most 1013), under command 0x1503.
	 */
	public int at45DBWriteData(int addr, int len, byte[] data) {

		if (data == null || len <= 0) {
			return -1;
		}
		if (data.length < len) {
			return -1;
		}

		byte[] cmd = new byte[MAX_SEND - 3];
		byte[] rsp = new byte[MAX_RECEIVE];
		int nLc = 0;

		cmd[nLc++] = (byte) ((addr/(256 * 256 * 256))%256);
		cmd[nLc++] = (byte) ((addr/(256 * 256))%256);
		cmd[nLc++] = (byte) ((addr/256)%256);
		cmd[nLc++] = (byte) (addr%256);

		cmd[nLc++] = (byte) ((len/(256 * 256 * 256))%256);
		cmd[nLc++] = (byte) ((len/(256 * 256))%256);
		cmd[nLc++] = (byte) ((len/256)%256);
		cmd[nLc++] = (byte) (len%256);

		if (cmd.length - nLc < len) {
			return -1;
		}

		System.arraycopy(data, 0, cmd, nLc, len);
		nLc += len;

		int ret = exchangeDirect((char)0x1503, (byte)0, nLc, cmd, rsp);

		if (ret < 0) {
			return ret;
		}
		if (ret < 3) {
			return -2;
		}
		if (rsp[0] != 0x00 || rsp[1] != 0x00) {
			return -4;
		}
		if (rsp[2] != 0) {
			return -3;
		}
		return 0;

	}

	/**
	 * Sends command 0x2006 with no payload. Only the status and sequence are checked, and reply
	 * data is discarded.
	 */
	public int softwareReset() {
		byte[] recv = new byte[MAX_RECEIVE];
		int ret = exchangeDirect((char)0x2006, (byte)0, 0, null, recv);
		if (ret < 0) {
			return ret;
		}
		if (ret < 3) {
			return -2;
		}
		if (recv[0] != 0x00 || recv[1] != 0x00) {
			return -4;
		}
		if (recv[2] != 0) {
			return -3;
		}
		return 0;
	}
	
	/**
	 * Sends command 0x0f00. Success means a zero status; any returned data bytes are ignored.
	 */
	public int appUpdataState() {
		byte[] recv = new byte[MAX_RECEIVE];
		int ret = exchangeDirect((char)0x0f00, (byte)0, 0, null, recv);
		if (ret < 0) {
			return ret;
		}
		if (ret < 3) {
			return -2;
		}
		if (recv[0] != 0x00 || recv[1] != 0x00) {
			return -4;
		}
		if (recv[2] != 0) {
			return -3;
		}
		return 0;
	}
	
	/**
	 * Sends command 0x0f01, with the same status-only handling as appUpdataState.
	 */
	public int fontUpdataState() {
		byte[] recv = new byte[MAX_RECEIVE];
		int ret = exchangeDirect((char)0x0f01, (byte)0, 0, null, recv);
		if (ret < 0) {
			return ret;
		}
		if (ret < 3) {
			return -2;
		}
		if (recv[0] != 0x00 || recv[1] != 0x00) {
			return -4;
		}
		if (recv[2] != 0) {
			return -3;
		}
		return 0;
	}
	
	/**
	 * model and id must be exactly 8 bytes each and data 16. They are concatenated into a 32-byte
	 * payload in that order and sent under command 0x0f04.
	 */
	public int setSN(byte[] model, byte[] id, byte[] data) {
		
		if (model == null) {
			return -1;
		}
		if (model.length != 8) {
			return -1;
		}
		if (id == null) {
			return -1;
		}
		if (id.length != 8) {
			return -1;
		}
		if (data == null) {
			return -1;
		}
		if (data.length != 16) {
			return -1;
		}

		byte[] recv = new byte[MAX_RECEIVE];
		byte[] cmd = new byte[MAX_SEND - 3];
		int nLc = 0;

		System.arraycopy(model, 0, cmd, nLc, model.length);
		nLc += model.length;
		System.arraycopy(id, 0, cmd, nLc, id.length);
		nLc += id.length;
		System.arraycopy(data, 0, cmd, nLc, data.length);
		nLc += data.length;
		
		int ret = exchangeDirect((char)0x0f04, (byte)0, nLc, cmd, recv);
		if (ret < 0) {
			return ret;
		}
		if (ret < 3) {
			return -2;
		}
		if (recv[0] != 0x00 || recv[1] != 0x00) {
			return -4;
		}
		if (recv[2] != 0) {
			return -3;
		}
		return 0;
	}
	
	/**
	 * Needs the same 8, 8 and 16 byte buffers. The reply must be exactly 32 data bytes, which are
	 * split at offsets 3, 11 and 19. Sent under command 0x0f05.
	 */
	public int getSN(byte[] model, byte[] id, byte[] data) {
		
		if (model == null) {
			return -1;
		}
		if (model.length != 8) {
			return -1;
		}
		if (id == null) {
			return -1;
		}
		if (id.length != 8) {
			return -1;
		}
		if (data == null) {
			return -1;
		}
		if (data.length != 16) {
			return -1;
		}

		byte[] recv = new byte[MAX_RECEIVE];
		int ret = exchangeDirect((char)0x0f05, (byte)0, 0, null, recv);
		if (ret < 0) {
			return ret;
		}
		if (ret < 3) {
			return -2;
		}
		if (recv[0] != 0x00 || recv[1] != 0x00) {
			return -4;
		}
		if (recv[2] != 0) {
			return -3;
		}
		if (ret - 3 != 32) {
			return -5;
		}

		System.arraycopy(recv, 3, model, 0, model.length);
		System.arraycopy(recv, 3 + model.length, id, 0, id.length);
		System.arraycopy(recv, 3 + model.length + id.length, data, 0, data.length);

		return 0;
	}
	
	/**
	 * version must be exactly 32 bytes. Up to 32 reply bytes are copied and their count returned,
	 * and any unused tail of version is left unchanged. Sent under command 0x0f10.
	 */
	public int getHardwareVersion(byte[] version) {
		
		if (version == null) {
			return -1;
		}
		if (version.length != 32) {
			return -1;
		}

		byte[] recv = new byte[MAX_RECEIVE];
		int ret = exchangeDirect((char)0x0f10, (byte)0, 0, null, recv);
		if (ret < 0) {
			return ret;
		}
		if (ret < 3) {
			return -2;
		}
		if (recv[0] != 0x00 || recv[1] != 0x00) {
			return -4;
		}
		if (recv[2] != 0) {
			return -3;
		}
		if (ret - 3 > 32) {
			return -5;
		}

		System.arraycopy(recv, 3, version, 0, ret - 3);
		return ret - 3;

	}
	
	/**
	 * Sends the 32-byte model as the payload under command 0x0f11.
	 */
	public int setModel(byte[] model) {
		
		if (model == null) {
			return -1;
		}
		if (model.length != 32) {
			return -1;
		}

		byte[] cmd = new byte[MAX_SEND - 3];
		byte[] recv = new byte[MAX_RECEIVE];
		int nLc = 0;
		
		System.arraycopy(model, 0, cmd, nLc, model.length);
		nLc += model.length;

		int ret = exchangeDirect((char)0x0f11, (byte)0, nLc, cmd, recv);
		if (ret < 0) {
			return ret;
		}
		if (ret < 3) {
			return -2;
		}
		if (recv[0] != 0x00 || recv[1] != 0x00) {
			return -4;
		}
		if (recv[2] != 0) {
			return -3;
		}
		return 0;

	}

	/**
	 * model must be exactly 32 bytes, and the reply must be exactly 32 data bytes. Sent under
	 * command 0x0f12.
	 */
	public int getModel(byte[] model) {
		
		if (model == null) {
			return -1;
		}
		if (model.length != 32) {
			return -1;
		}

		byte[] recv = new byte[MAX_RECEIVE];
		int ret = exchangeDirect((char)0x0f12, (byte)0, 0, null, recv);
		if (ret < 0) {
			return ret;
		}
		if (ret < 3) {
			return -2;
		}
		if (recv[0] != 0x00 || recv[1] != 0x00) {
			return -4;
		}
		if (recv[2] != 0) {
			return -3;
		}
		if (ret - 3 != 32) {
			return -5;
		}

		System.arraycopy(recv, 3, model, 0, model.length);
		return 0;

	}
	
	/**
	 * modelver must be exactly 48 bytes, and the reply must be exactly 48 data bytes. Sent under
	 * command 0x0f13.
	 */
	public int getBootVersion(byte[] modelver) {
		
		if (modelver == null) {
			return -1;
		}
		if (modelver.length != 48) {
			return -1;
		}

		byte[] recv = new byte[MAX_RECEIVE];
		int ret = exchangeDirect((char)0x0f13, (byte)0, 0, null, recv);
		if (ret < 0) {
			return ret;
		}
		if (ret < 3) {
			return -2;
		}
		if (recv[0] != 0x00 || recv[1] != 0x00) {
			return -4;
		}
		if (recv[2] != 0) {
			return -3;
		}
		if (ret - 3 != 48) {
			return -5;
		}

		System.arraycopy(recv, 3, modelver, 0, modelver.length);
		return 0;

	}
	
	/**
	 * Sends command 0x0f20 with no payload.
	 */
	public int reset() {
		byte[] recv = new byte[MAX_RECEIVE];
		int ret = exchangeDirect((char)0x0f20, (byte)0, 0, null, recv);
		if (ret < 0) {
			return ret;
		}
		if (ret < 3) {
			return -2;
		}
		if (recv[0] != 0x00 || recv[1] != 0x00) {
			return -4;
		}
		if (recv[2] != 0) {
			return -3;
		}
		return 0;
	}

	/**
	 * Every frame from exchangeDirect ends here. The whole recv length is offered to the reader as
	 * capacity. readerTypeIndex 0 uses t10Exchange, 1 uses t10ExchangeWin, and any other value
	 * returns -2.
	 */
	private int exchange(byte[] send, int sendlen, byte[] recv) {
		if (mReader == null) {
			return -1;
		}
		// exchangeDirect always passes at least the 3 header bytes, so sendlen is positive on that
		// path.
		if (send == null || sendlen <= 0) {
			return -1;
		}
		if (send.length < sendlen) {
			return -1;
		}
		if (recv == null) {
			return -1;
		}
		if (readerTypeIndex == 0) {
			return mReader.t10Exchange(send, sendlen, recv, recv.length);
		}
		if (readerTypeIndex == 1) {
			return mReader.t10ExchangeWin(send, sendlen, recv, recv.length);
		}
		return -2;
	}

	/**
	 * Applies the same checks as exchange() but has no reader-type dispatch. outtime is passed
	 * through unchanged as the time limit.
	 */
	private int exchangeOuttime(byte[] send, int sendlen, byte[] recv, int outtime) {
		if (mReader == null) {
			return -1;
		}
		if (send == null || sendlen <= 0) {
			return -1;
		}
		if (send.length < sendlen) {
			return -1;
		}
		if (recv == null) {
			return -1;
		}
		return mReader.t10ExchangeOuttime(send, sendlen, recv, recv.length, outtime);
	}

	// Frame layout: 2-byte command code (big endian), sequence byte, then payload.
	private int exchangeDirect(char cmd, byte sequence, int len, byte[] data, byte[] recv) {
		// A fresh MAX_SEND frame is built for each call. For example, command 0x0304 with sequence
		// 5 starts the frame with 0x03, 0x04, 0x05.
		byte[] send = new byte[MAX_SEND];
		if (recv == null) {
			return -1;
		}
		// Any exception raised while framing or transferring, such as one from arraycopy when data
		// is shorter than len, becomes -2.
		try {
			int n = 0;
			send[n++] = (byte) ((cmd / 256) % 256);
			send[n++] = (byte) (cmd % 256);
			send[n++] = sequence;
			// The payload is appended only when data is non-null and len is positive. With the 3
			// header bytes in place, len may be at most 1021.
			if (data != null && len > 0) {
				if (n + len > send.length) {
					return -1;
				}
				System.arraycopy(data, 0, send, n, len);
				n += len;
			}
			return exchange(send, n, recv);
		} catch (Exception ex) {
			return -2;
		}
	}

	/**
	 * Uses the same framing and exception handling as exchangeDirect, but sends through
	 * exchangeOuttime with the given time limit.
	 */
	private int exchangeDirectOuttime(char cmd, byte sequence, int len, byte[] data, byte[] recv, int outtime) {
		byte[] send = new byte[MAX_SEND];
		if (recv == null) {
			return -1;
		}
		try {
			int n = 0;
			send[n++] = (byte) ((cmd / 256) % 256);
			send[n++] = (byte) (cmd % 256);
			send[n++] = sequence;
			if (data != null && len > 0) {
				if (n + len > send.length) {
					return -1;
				}
				System.arraycopy(data, 0, send, n, len);
				n += len;
			}
			return exchangeOuttime(send, n, recv, outtime);
		} catch (Exception ex) {
			return -2;
		}
	}
}
