package com.sunmi.reader.sim;

import android.hardware.usb.UsbConstants;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in (stubs/): a simulated T10 reader. It takes the frames the host sends by SET_REPORT
 * ({@code 02 | length BE32 | CMD CMD SEQ data | XOR | 03}), checks them, answers each command from
 * its own state and the cards it holds, and sends the reply frame ({@code ST ST SEQ data}) in
 * 64-byte reports: for the next GET_REPORTs as 0x257B:0x3011, as interrupt IN reports as
 * 0x0471:0x7003 (a leading 00, the first report twice). The magnetic-stripe read (SET_REPORT
 * wValue 0x03F0) always answers by GET_REPORT, with a packet of zeros until a stripe is swiped: the
 * stripe card it holds is swiped 0.3 s into each read, as a hand would while the host polls.
 * Contact slot 0 holds a CPU or memory card, slots 2-5 the SAMs; the RF field's commands (04xx)
 * go to SimT10Rf.
 */
public final class SimT10 implements SimDevice {
	private static final int PACKET = 64;
	private static final int MAX_PAYLOAD = 1024;
	private static final byte STX = 0x02;
	private static final byte ETX = 0x03;
	/** The status bytes of a command that failed; 00 00 is success. */
	private static final byte[] FAILED = { 0x00, 0x01 };
	private static final long SWIPE_NANOS = 300_000_000L;

	private final boolean win;
	private final List<Card> cards;
	/** Contact slots 0-5 (1 does not exist); powered: reset and not powered down since. */
	private final Card[] slots = new Card[6];
	private final boolean[] powered = new boolean[6];
	private StripeCard stripe;
	private final SimT10Rf rf;

	private final byte[] rx = new byte[7 + MAX_PAYLOAD];
	private int rxLength;
	private final ArrayDeque<byte[]> reports = new ArrayDeque<>();
	private boolean awaitingSwipe;
	/** When the stripe read now polled began (System.nanoTime), or -1 between reads. */
	private long readStarted = -1;

	private final byte[] fram = new byte[8 * 1024];
	private final byte[] flash = new byte[64 * 1024];
	private final byte[] hardwareVersion = "HW T10 V1.20".getBytes(StandardCharsets.US_ASCII);
	private final byte[] bootVersion = String.format("%-48s", "BOOT V1.05 20170615").getBytes(StandardCharsets.US_ASCII);
	private final byte[] model = Arrays.copyOf("T10".getBytes(StandardCharsets.US_ASCII), 32);
	/** Model (8), serial number (8) and data (16), as setSN stores them. */
	private final byte[] serial = new byte[32];
	private boolean beepOn = true;
	private int beepMillis = 100;
	private final boolean[] ledOn = new boolean[4];
	private final boolean[] ledTwinkling = new boolean[4];

	private SimT10(List<Card> cards, boolean win) {
		this.win = win;
		this.cards = Collections.unmodifiableList(cards);
		System.arraycopy(model, 0, serial, 0, 8);
		System.arraycopy("00000001".getBytes(StandardCharsets.US_ASCII), 0, serial, 8, 8);
		for (Card card : cards) {
			if (card.type.equals("sam")) {
				int slot = 2;
				while (slot < slots.length && slots[slot] != null)
					slot++;
				if (slot == slots.length)
					throw new IllegalArgumentException("the SAM slots 2-5 are full: " + card.type);
				slots[slot] = card;
			} else if (card instanceof CpuCard || card instanceof SleCard || card instanceof At24cCard
					|| card instanceof At88scCard || card instanceof At45dbCard) {
				if (slots[0] != null)
					throw new IllegalArgumentException("contact slot 0 holds " + slots[0].type + " already: " + card.type);
				slots[0] = card;
			} else if (card instanceof StripeCard) {
				if (stripe != null)
					throw new IllegalArgumentException("one stripe at a time: " + card.type);
				stripe = (StripeCard) card;
			}
		}
		rf = new SimT10Rf(this);
	}

	/** Plugs a T10 holding cards in: 0x257B:0x3011, or 0x0471:0x7003 when win. */
	public static SimT10 plug(List<Card> cards, boolean win) {
		SimT10 sim = new SimT10(cards, win);
		UsbSim.plug(sim, win ? 0x0471 : 0x257B, win ? 0x7003 : 0x3011, "T10", UsbConstants.USB_CLASS_HID,
				UsbConstants.USB_ENDPOINT_XFER_INT, PACKET);
		return sim;
	}

	/** Every card it holds: in the contact slots, in the RF field and at the stripe reader. */
	public List<Card> cards() {
		return cards;
	}

	@Override
	public synchronized int control(int requestType, int request, int value, int index, byte[] buffer, int offset,
			int length, int timeout) {
		if ((value & 0xFF00) != 0x0300) // a report type other than Feature stalls
			return -1;
		if (requestType == 0x21 && request == 0x09) { // SET_REPORT
			receive(buffer, offset, length, (value & 0xFF) == 0xF0);
			return length;
		}
		if (requestType == 0xA1 && request == 0x01) { // GET_REPORT
			byte[] report = reports.poll();
			if (report == null && awaitingSwipe) {
				// A poll of the stripe head takes time; the host's SystemClock.sleep does not under
				// Robolectric, so the time is spent here.
				sleep(10);
				report = new byte[PACKET];
			}
			// With nothing queued and no stripe read pending, this stalls at once and ignores
			// timeout, unlike a real controlTransfer, which can wait up to timeout milliseconds.
			if (report == null)
				return -1;
			int n = Math.min(length, report.length);
			System.arraycopy(report, 0, buffer, offset, n);
			return n;
		}
		return -1;
	}

	@Override
	public synchronized int transfer(int endpoint, byte[] buffer, int offset, int length, int timeout) {
		if (endpoint != 0x81 || !win)
			return -1;
		byte[] report = reports.poll();
		// The timeout is ignored: with no report queued this fails at once, where a real interrupt
		// read through UsbDeviceConnection waits up to timeout milliseconds for data.
		if (report == null)
			return -1;
		int n = Math.min(length, report.length);
		System.arraycopy(report, 0, buffer, offset, n);
		return n;
	}

	/** Collects frame bytes; bytes outside a frame are skipped, and the rest of a transfer after a frame is dropped. */
	private void receive(byte[] buffer, int offset, int length, boolean stripePath) {
		for (int i = offset; i < offset + length; i++) {
			if (rxLength == 0 && buffer[i] != STX)
				continue;
			rx[rxLength++] = buffer[i];
			if (rxLength < 5)
				continue;
			long payload = be32(rx, 1) & 0xFFFFFFFFL;
			if (payload < 3 || payload > MAX_PAYLOAD) {
				rxLength = 0;
				continue;
			}
			if (rxLength == payload + 7) {
				rxLength = 0;
				frame((int) payload, stripePath);
				return;
			}
		}
	}

	private void frame(int payload, boolean stripePath) {
		reports.clear();
		awaitingSwipe = false;
		byte xor = 0;
		for (int i = 0; i < payload + 6; i++)
			xor ^= rx[i];
		if (xor != 0 || rx[payload + 6] != ETX)
			return;
		int cmd = (rx[5] & 0xFF) << 8 | (rx[6] & 0xFF);
		byte seq = rx[7];
		byte[] data = Arrays.copyOfRange(rx, 8, 5 + payload);
		if (cmd != 0x0700) {
			readStarted = -1;
		} else {
			long now = System.nanoTime();
			if (readStarted < 0)
				readStarted = now;
			if (stripe == null || now - readStarted < SWIPE_NANOS) {
				awaitingSwipe = true;
				return;
			}
			readStarted = -1;
		}
		byte[] reply = handle(cmd, data);
		if (reply != null && reply.length > MAX_PAYLOAD - 3)
			reply = null;
		byte[] answer = new byte[3 + (reply == null ? 0 : reply.length)];
		if (reply == null)
			System.arraycopy(FAILED, 0, answer, 0, 2);
		else
			System.arraycopy(reply, 0, answer, 3, reply.length);
		answer[2] = seq;
		send(answer, stripePath || !win);
	}

	/** Frames the reply payload and queues it in 64-byte reports, zero-padded. */
	private void send(byte[] payload, boolean getReport) {
		int lead = getReport ? 0 : 1;
		byte[] units = new byte[lead + payload.length + 7];
		int n = lead;
		units[n++] = STX;
		units[n++] = (byte) (payload.length >> 24);
		units[n++] = (byte) (payload.length >> 16);
		units[n++] = (byte) (payload.length >> 8);
		units[n++] = (byte) payload.length;
		System.arraycopy(payload, 0, units, n, payload.length);
		n += payload.length;
		byte xor = 0;
		for (int i = lead; i < n; i++)
			xor ^= units[i];
		units[n++] = xor;
		units[n] = ETX;
		for (int i = 0; i < units.length; i += PACKET)
			reports.add(Arrays.copyOfRange(units, i, i + PACKET));
		if (!getReport)
			reports.addFirst(reports.peekFirst().clone());
	}

	private byte[] handle(int cmd, byte[] d) {
		switch (cmd >> 8) {
		case 0x01:
		case 0x02:
			return control(cmd, d);
		case 0x03:
			return contact(cmd, d);
		case 0x04:
			return rf.handle(cmd, d);
		case 0x05:
			return memory(cmd, d);
		case 0x07:
			return cmd == 0x0700 ? stripe() : null;
		case 0x0F:
		case 0x20:
			return system(cmd, d);
		case 0x10:
			return sle4442(cmd, d);
		case 0x11:
			return sle4428(cmd, d);
		case 0x12:
			return at24c(cmd, d);
		case 0x13:
		case 0x14:
			return at88sc(cmd, d);
		case 0x15:
			return at45db(cmd, d);
		default:
			return null;
		}
	}

	/** Beep and LEDs (0100, 0101, 0200, 0201). */
	private byte[] control(int cmd, byte[] d) {
		switch (cmd) {
		case 0x0100:
			if (d.length != 1 || (d[0] & 0xFE) != 0)
				return null;
			beepOn = d[0] == 0;
			return new byte[0];
		case 0x0101:
			if (d.length != 2)
				return null;
			beepMillis = be16(d, 0);
			return new byte[0];
		case 0x0200:
			if (d.length != 2 || (d[0] & 0xFF) >= ledOn.length || (d[1] & 0xFE) != 0)
				return null;
			ledOn[d[0]] = d[1] == 0;
			ledTwinkling[d[0]] = false;
			return new byte[0];
		case 0x0201:
			if (d.length != 1 || (d[0] & 0xFF) >= ledOn.length)
				return null;
			ledTwinkling[d[0]] = true;
			return new byte[0];
		default:
			return null;
		}
	}

	/** Versions, model, serial number and resets (0Fxx, 2006). */
	private byte[] system(int cmd, byte[] d) {
		switch (cmd) {
		case 0x0F00: // application update state: none pending
		case 0x0F01: // font update state: none pending
			return new byte[0];
		case 0x0F04:
			if (d.length != serial.length)
				return null;
			System.arraycopy(d, 0, serial, 0, serial.length);
			return new byte[0];
		case 0x0F05:
			return serial.clone();
		case 0x0F10:
			return hardwareVersion.clone();
		case 0x0F11:
			if (d.length != model.length)
				return null;
			System.arraycopy(d, 0, model, 0, model.length);
			return new byte[0];
		case 0x0F12:
			return model.clone();
		case 0x0F13:
			return bootVersion.clone();
		case 0x0F20:
		case 0x2006:
			restart();
			return new byte[0];
		default:
			return null;
		}
	}

	/** A reset: the contact cards lose power, the LEDs go out. */
	private void restart() {
		for (int slot = 0; slot < slots.length; slot++)
			powerDown(slot);
		Arrays.fill(ledOn, false);
		Arrays.fill(ledTwinkling, false);
	}

	private void powerDown(int slot) {
		powered[slot] = false;
		if (slots[slot] instanceof SleCard)
			((SleCard) slots[slot]).powerDown();
		else if (slots[slot] instanceof At88scCard)
			((At88scCard) slots[slot]).powerDown();
	}

	/** FRAM (0500, 0501) and flash (0508, 0509): address BE32, length BE32 [, data]. */
	private byte[] memory(int cmd, byte[] d) {
		byte[] mem = cmd == 0x0500 || cmd == 0x0501 ? fram : cmd == 0x0508 || cmd == 0x0509 ? flash : null;
		if (mem == null || d.length < 8)
			return null;
		int addr = be32(d, 0);
		int len = be32(d, 4);
		if (len <= 0 || addr < 0 || addr > mem.length - len)
			return null;
		if (cmd == 0x0500 || cmd == 0x0508)
			return d.length == 8 ? Arrays.copyOfRange(mem, addr, addr + len) : null;
		if (d.length != 8 + len)
			return null;
		System.arraycopy(d, 8, mem, addr, len);
		return new byte[0];
	}

	/** The contact slots (0300-0304): slot, then baud and voltage for a cold reset, or the APDU. */
	private byte[] contact(int cmd, byte[] d) {
		if (d.length < 1 || (d[0] & 0xFF) >= slots.length || d[0] == 1 || slots[d[0]] == null)
			return null;
		int slot = d[0];
		Card card = slots[slot];
		switch (cmd) {
		case 0x0300:
			return new byte[0];
		case 0x0301:
			if (d.length != 3 || (d[1] & 0xFF) > 4 || (d[2] & 0xFF) > 2 || !(card instanceof CpuCard))
				return null;
			powered[slot] = true;
			return withLength(((CpuCard) card).atr());
		case 0x0302:
			if (d.length != 1 || !powered[slot])
				return null;
			return withLength(((CpuCard) card).atr());
		case 0x0303:
			powerDown(slot);
			return new byte[0];
		case 0x0304:
			if (d.length < 5 || !powered[slot])
				return null;
			return ((CpuCard) card).apdu(Arrays.copyOfRange(d, 1, d.length));
		default:
			return null;
		}
	}

	/** The magnetic stripe read (0700, timeout in seconds): each track's length and text. */
	private byte[] stripe() {
		byte[] t1 = stripe.track(1), t2 = stripe.track(2), t3 = stripe.track(3);
		if (t1.length > 79 || t2.length > 40 || t3.length > 107)
			return null;
		byte[] r = new byte[3 + t1.length + t2.length + t3.length];
		int n = 0;
		for (byte[] t : new byte[][] { t1, t2, t3 }) {
			r[n++] = (byte) t.length;
			System.arraycopy(t, 0, r, n, t.length);
			n += t.length;
		}
		return r;
	}

	/** SLE4442 (10xx), only for its own card in slot 0. */
	private byte[] sle4442(int cmd, byte[] d) {
		if (slots[0] == null || !slots[0].type.equals("sle4442"))
			return null;
		SleCard card = (SleCard) slots[0];
		switch (cmd) {
		case 0x1000:
			return new byte[0];
		case 0x1001:
			powerDown(0);
			return new byte[0];
		case 0x1002: // addr BE32, len BE32
			return d.length == 8 && be32(d, 4) > 0 ? card.read(be32(d, 0), be32(d, 4)) : null;
		case 0x1003: // addr BE32, len BE32, data
			return d.length > 8 && be32(d, 4) == d.length - 8 && card.write(be32(d, 0), Arrays.copyOfRange(d, 8, d.length))
					? new byte[0] : null;
		case 0x1004: // addr, len
			return d.length == 2 ? protection(card, d[0], d[1]) : null;
		case 0x1005: // addr, len, data: protect with compare
			return d.length > 2 && (d[1] & 0xFF) == d.length - 2 && card.protect(d[0], Arrays.copyOfRange(d, 2, d.length))
					? new byte[0] : null;
		default:
			return key(card, cmd - 0x1006, d, 3);
		}
	}

	/** SLE4428 (11xx), only for its own card in slot 0; area 0 is the data, area 1 adds the protection bits. */
	private byte[] sle4428(int cmd, byte[] d) {
		if (slots[0] == null || !slots[0].type.equals("sle4428"))
			return null;
		SleCard card = (SleCard) slots[0];
		switch (cmd) {
		case 0x1100:
			return new byte[0];
		case 0x1101:
			powerDown(0);
			return new byte[0];
		case 0x1102: // addr BE32, len BE32, area
			if (d.length != 9 || be32(d, 4) <= 0 || (d[8] & 0xFE) != 0)
				return null;
			byte[] data = card.read(be32(d, 0), be32(d, 4));
			return data == null || d[8] == 0 ? data : Card.concat(data, protection(card, be32(d, 0), data.length));
		case 0x1103: // addr BE32, len BE32, area, data: area 1 writes with protection (compare and protect)
			if (d.length <= 9 || be32(d, 4) != d.length - 9 || (d[8] & 0xFE) != 0)
				return null;
			byte[] bytes = Arrays.copyOfRange(d, 9, d.length);
			return (d[8] == 0 ? card.write(be32(d, 0), bytes) : card.protect(be32(d, 0), bytes)) ? new byte[0] : null;
		default:
			return key(card, cmd - 0x1104, d, 2);
		}
	}

	/** The key commands of both SLE cards: 0 reads the error counter and PSC, 1 changes the PSC, 2 verifies it. */
	private static byte[] key(SleCard card, int op, byte[] d, int pscLength) {
		switch (op) {
		case 0:
			return d.length == 0 ? Card.concat(new byte[] { (byte) card.errorCounter() }, card.readPsc()) : null;
		case 1:
			return d.length == pscLength && card.changePsc(d) ? new byte[0] : null;
		case 2:
			return d.length == pscLength && card.verify(d) ? new byte[0] : null;
		default:
			return null;
		}
	}

	/** One byte per main memory byte from addr: 01 while writable, 00 once protected. */
	private static byte[] protection(SleCard card, int addr, int len) {
		byte[] bits = card.protectionBits();
		if (addr < 0 || len <= 0 || addr + len > bits.length * 8)
			return null;
		byte[] r = new byte[len];
		for (int i = 0; i < len; i++)
			r[i] = (byte) (bits[(addr + i) / 8] >> ((addr + i) % 8) & 1);
		return r;
	}

	/**
	 * AT24C01-16 (1210, 1211: one address byte, the rest in the device address) and AT24C32-1024
	 * (1212, 1213: two address bytes); check and power down for both. The one-byte commands reach a
	 * two-byte chip as well: it takes their address byte as its high address byte and the first data
	 * byte as the low one, so such a write writes only what follows that byte.
	 */
	private byte[] at24c(int cmd, byte[] d) {
		if (!(slots[0] instanceof At24cCard))
			return null;
		At24cCard card = (At24cCard) slots[0];
		if (cmd == 0x1200 || cmd == 0x1201)
			return new byte[0];
		if (d.length < 8 || be32(d, 4) <= 0 || be32(d, 4) != d.length - 8 && (cmd & 1) == 1)
			return null;
		int addr = be32(d, 0);
		byte[] data = Arrays.copyOfRange(d, 8, d.length);
		switch (cmd) {
		case 0x1210:
			return d.length != 8 ? null : card.read(card.twoByteAddress() ? (addr & 0xFF) << 8 : addr, be32(d, 4));
		case 0x1211:
			if (card.twoByteAddress())
				return card.write((addr & 0xFF) << 8 | data[0] & 0xFF, Arrays.copyOfRange(data, 1, data.length))
						? new byte[0] : null;
			return card.write(addr, data) ? new byte[0] : null;
		case 0x1212:
			return d.length == 8 && card.twoByteAddress() ? card.read(addr, be32(d, 4)) : null;
		case 0x1213:
			return card.twoByteAddress() && card.write(addr, data) ? new byte[0] : null;
		default:
			return null;
		}
	}

	/** AT88SC102 (13xx: addr and len of 1 byte) and AT88SC1604 (14xx: BE32), each for its own card. */
	private byte[] at88sc(int cmd, byte[] d) {
		boolean sc102 = cmd >> 8 == 0x13;
		if (!(slots[0] instanceof At88scCard) || !slots[0].type.equals(sc102 ? "at88sc102" : "at88sc1604"))
			return null;
		At88scCard card = (At88scCard) slots[0];
		int head = sc102 ? 2 : 8;
		switch (cmd & 0xFF) {
		case 0x00:
			return new byte[0];
		case 0x01:
			powerDown(0);
			return new byte[0];
		case 0x05:
			return d.length == (sc102 ? 1 : 0) && (!sc102 || (d[0] & 0xFF) <= 2) && card.fuse() ? new byte[0] : null;
		default:
			break;
		}
		if (d.length < head)
			return null;
		int addr = sc102 ? d[0] & 0xFF : be32(d, 0);
		int len = sc102 ? d[1] & 0xFF : be32(d, 4);
		byte[] rest = Arrays.copyOfRange(d, head, d.length);
		switch (cmd & 0xFF) {
		case 0x02:
			return rest.length == 0 && len > 0 ? card.read(addr, len) : null;
		case 0x03:
			return len > 0 && rest.length == len && card.write(addr, rest) ? new byte[0] : null;
		case 0x04:
			return len > 0 && rest.length == len && card.verify(addr, rest) ? new byte[0] : null;
		default:
			return null;
		}
	}

	/** AT45DB (15xx): check, power down, read and write by BE32 address and length. */
	private byte[] at45db(int cmd, byte[] d) {
		if (!(slots[0] instanceof At45dbCard))
			return null;
		At45dbCard card = (At45dbCard) slots[0];
		switch (cmd) {
		case 0x1500:
		case 0x1501:
			return new byte[0];
		case 0x1502:
			return d.length == 8 && be32(d, 4) > 0 ? card.read(be32(d, 0), be32(d, 4)) : null;
		case 0x1503:
			return d.length >= 8 && be32(d, 4) == d.length - 8 && be32(d, 4) > 0
					&& card.write(be32(d, 0), Arrays.copyOfRange(d, 8, d.length)) ? new byte[0] : null;
		default:
			return null;
		}
	}

	/** The ATR with its length byte in front. */
	private static byte[] withLength(byte[] atr) {
		return Card.concat(new byte[] { (byte) atr.length }, atr);
	}

	private static int be16(byte[] b, int at) {
		return (b[at] & 0xFF) << 8 | (b[at + 1] & 0xFF);
	}

	private static int be32(byte[] b, int at) {
		return (b[at] & 0xFF) << 24 | (b[at + 1] & 0xFF) << 16 | (b[at + 2] & 0xFF) << 8 | (b[at + 3] & 0xFF);
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
