/*
 * Imitates the ACS Reader by driving a USB CCID reader directly. open claims the CCID-class
 * interface of an ACS-vendor device and finds its bulk endpoints; each later call then sends one
 * CCID message through command. command reads until the whole reply has arrived, skips
 * time-extension replies and throws on a sequence mismatch or a failed status. power, setProtocol
 * and getState keep each slot's ATR, protocol and last state in maps that close clears, and
 * control accepts only the escape code.
 */
package com.acs.smartcard;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in (stubs/) for the ACS smart-card library for Android, which no registry serves. It has
 * just the members that Acr1281U calls and drives an ACS USB CCID reader over its bulk endpoints:
 * every call is one CCID command message and its reply.
 */
public class Reader {
	/** Told when a slot's state, as getState last saw it, changes. */
	public interface OnStateChangeListener {
		void onStateChange(int slotNum, int prevState, int currState);
	}

	private static final int ACS_VENDOR_ID = 0x072F;
	private static final int CCID_CLASS = 0x0B;
	private static final int ESCAPE_CONTROL_CODE = 3500;
	private static final int TIMEOUT = 10000;
	// PC/SC card states and protocols.
	private static final int STATE_ABSENT = 1, STATE_PRESENT = 2, STATE_NEGOTIABLE = 5, STATE_SPECIFIC = 6;
	private static final int PROTOCOL_T0 = 1, PROTOCOL_T1 = 2;

	private final UsbManager manager;
	private OnStateChangeListener listener;
	private UsbDevice device;
	private UsbDeviceConnection connection;
	private UsbInterface usbInterface;
	private UsbEndpoint bulkIn, bulkOut;
	private byte seq;
	private final Map<Integer, byte[]> atrs = new HashMap<>();
	private final Map<Integer, Integer> protocols = new HashMap<>();
	private final Map<Integer, Integer> states = new HashMap<>();

	public Reader(UsbManager manager) {
		if (manager == null)
			throw new IllegalArgumentException("manager is null");
		this.manager = manager;
	}

	public void setOnStateChangeListener(OnStateChangeListener listener) {
		this.listener = listener;
	}

	public boolean isSupported(UsbDevice device) {
		return device != null && device.getVendorId() == ACS_VENDOR_ID && ccidInterface(device) != null;
	}

	public void open(UsbDevice device) throws ReaderException {
		close();
		if (!isSupported(device))
			throw new ReaderException("not a supported reader");
		UsbInterface intf = ccidInterface(device);
		UsbEndpoint in = null, out = null;
		for (int i = 0; i < intf.getEndpointCount(); i++) {
			UsbEndpoint ep = intf.getEndpoint(i);
			if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK)
				continue;
			if (ep.getDirection() == UsbConstants.USB_DIR_IN)
				in = ep;
			else
				out = ep;
		}
		if (in == null || out == null)
			throw new ReaderException("no bulk endpoints");
		UsbDeviceConnection conn = manager.openDevice(device);
		if (conn == null)
			throw new ReaderException("cannot open the device");
		if (!conn.claimInterface(intf, true)) {
			conn.close();
			throw new ReaderException("cannot claim the interface");
		}
		this.device = device;
		connection = conn;
		usbInterface = intf;
		bulkIn = in;
		bulkOut = out;
	}

	public boolean isOpened() {
		return connection != null;
	}

	public void close() {
		if (connection != null) {
			connection.releaseInterface(usbInterface);
			connection.close();
		}
		connection = null;
		device = null;
		usbInterface = null;
		bulkIn = bulkOut = null;
		atrs.clear();
		protocols.clear();
		states.clear();
	}

	public String getReaderName() {
		return device == null ? null : device.getProductName();
	}

	/** Counts the slots that answer a slot status request (a CCID reader refuses a slot past its last). */
	public int getNumSlots() {
		int n = 0;
		try {
			while (n < 16) {
				byte[] reply = command(0x65, n, 0, null);
				if ((reply[7] & 0xC0) == 0x40 && reply[8] == 5)
					break;
				n++;
			}
		} catch (ReaderException e) {
			return 0;
		}
		return n;
	}

	/** action 0 powers the card down (returns null), 1 is a cold reset, 2 a warm reset; returns the ATR. */
	public byte[] power(int slotNum, int action) throws ReaderException {
		if (action < 0 || action > 2)
			throw new ReaderException("bad action " + action);
		protocols.remove(slotNum);
		if (action != 2)
			checked(command(0x63, slotNum, 0, null));
		if (action == 0) {
			atrs.remove(slotNum);
			return null;
		}
		byte[] atr = data(checked(command(0x62, slotNum, 0, null)));
		atrs.put(slotNum, atr);
		return atr;
	}

	public byte[] getAtr(int slotNum) {
		byte[] atr = atrs.get(slotNum);
		return atr == null ? null : atr.clone();
	}

	/** Sets T=1 when the ATR offers it and the caller accepts it, else T=0; returns the protocol. */
	public int setProtocol(int slotNum, int preferredProtocols) throws ReaderException {
		byte[] atr = atrs.get(slotNum);
		if (atr == null)
			throw new ReaderException("card not powered");
		boolean t1 = false;
		// Walks the interface bytes: each TDi names a protocol the card offers in its low nibble.
		for (int i = 1, y = atr.length > 1 ? atr[1] & 0xF0 : 0; (y & 0x80) != 0;) {
			i += Integer.bitCount(y);
			if (i >= atr.length)
				break;
			y = atr[i] & 0xF0;
			t1 |= (atr[i] & 0x0F) == 1;
		}
		int protocol = t1 && (preferredProtocols & PROTOCOL_T1) != 0 ? PROTOCOL_T1 : PROTOCOL_T0;
		if ((preferredProtocols & protocol) == 0)
			throw new ReaderException("protocol not supported");
		byte[] params = protocol == PROTOCOL_T1 ? new byte[] { 0x11, 0x10, 0x00, 0x4D, 0x00, 0x20, 0x00 }
				: new byte[] { 0x11, 0x00, 0x00, 0x0A, 0x00 };
		checked(command(0x61, slotNum, protocol == PROTOCOL_T1 ? 1 : 0, params));
		protocols.put(slotNum, protocol);
		return protocol;
	}

	public int getProtocol(int slotNum) {
		Integer protocol = protocols.get(slotNum);
		return protocol == null ? 0 : protocol;
	}

	public int getState(int slotNum) throws ReaderException {
		byte[] reply = checked(command(0x65, slotNum, 0, null));
		int state;
		switch (reply[7] & 0x03) {
		case 0:
			state = protocols.containsKey(slotNum) ? STATE_SPECIFIC : STATE_NEGOTIABLE;
			break;
		case 1:
			state = STATE_PRESENT;
			break;
		default:
			state = STATE_ABSENT;
		}
		Integer prev = states.put(slotNum, state);
		if (listener != null && (prev == null ? 0 : prev) != state)
			listener.onStateChange(slotNum, prev == null ? 0 : prev, state);
		return state;
	}

	public int transmit(int slotNum, byte[] sendBuffer, int sendBufferLength, byte[] recvBuffer, int recvBufferLength)
			throws ReaderException {
		return copy(data(checked(command(0x6F, slotNum, 0, Arrays.copyOf(sendBuffer, sendBufferLength)))),
				recvBuffer, recvBufferLength);
	}

	public int control(int slotNum, int controlCode, byte[] inBuffer, int inBufferLength, byte[] outBuffer,
			int outBufferLength) throws ReaderException {
		if (controlCode != ESCAPE_CONTROL_CODE)
			throw new ReaderException("unsupported control code " + controlCode);
		return copy(data(checked(command(0x6B, slotNum, 0, Arrays.copyOf(inBuffer, inBufferLength)))),
				outBuffer, outBufferLength);
	}

	private static UsbInterface ccidInterface(UsbDevice device) {
		for (int i = 0; i < device.getInterfaceCount(); i++)
			if (device.getInterface(i).getInterfaceClass() == CCID_CLASS)
				return device.getInterface(i);
		return null;
	}

	private static int copy(byte[] data, byte[] out, int outLength) throws ReaderException {
		if (data.length > outLength || data.length > out.length)
			throw new ReaderException("buffer too small");
		System.arraycopy(data, 0, out, 0, data.length);
		return data.length;
	}

	private static byte[] data(byte[] reply) {
		return Arrays.copyOfRange(reply, 10, reply.length);
	}

	/** Throws when the reply says the command failed. */
	private static byte[] checked(byte[] reply) throws ReaderException {
		if ((reply[7] & 0xC0) != 0)
			throw new ReaderException(String.format("command failed, error %02X", reply[8] & 0xFF));
		return reply;
	}

	/** Sends one CCID message and returns the whole reply to it, waiting out time extensions. */
	private synchronized byte[] command(int type, int slot, int param, byte[] data) throws ReaderException {
		if (connection == null)
			throw new ReaderException("reader not open");
		int len = data == null ? 0 : data.length;
		byte[] msg = new byte[10 + len];
		msg[0] = (byte) type;
		msg[1] = (byte) len;
		msg[2] = (byte) (len >> 8);
		msg[3] = (byte) (len >> 16);
		msg[4] = (byte) (len >> 24);
		msg[5] = (byte) slot;
		msg[6] = ++seq;
		msg[7] = (byte) param;
		if (len > 0)
			System.arraycopy(data, 0, msg, 10, len);
		if (connection.bulkTransfer(bulkOut, msg, msg.length, TIMEOUT) != msg.length)
			throw new ReaderException("write failed");
		while (true) {
			byte[] buf = new byte[10 + 65538];
			int got = 0;
			do {
				int n = connection.bulkTransfer(bulkIn, buf, got, buf.length - got, TIMEOUT);
				if (n <= 0)
					throw new ReaderException("read failed");
				got += n;
			} while (got < 10 || got < 10 + le32(buf));
			if (buf[6] != msg[6] || buf[5] != msg[5])
				throw new ReaderException("reply out of sequence");
			if ((buf[7] & 0xC0) == 0x80)
				continue;
			return Arrays.copyOf(buf, 10 + le32(buf));
		}
	}

	private static int le32(byte[] b) {
		return (b[1] & 0xFF) | (b[2] & 0xFF) << 8 | (b[3] & 0xFF) << 16 | (b[4] & 0xFF) << 24;
	}
}
