package com.sunmi.reader.sim;

import android.hardware.usb.UsbConstants;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in (stubs/): a simulated ACR1281U, a USB CCID reader with three slots: 0 the contact card
 * (a CPU card or a memory card), 1 the contactless card and 2 the SAM. Each CCID message on bulk
 * OUT is answered from the reader's own settings and the cards it holds, and the reply waits for
 * the next bulk IN read. Escapes carry the reader commands (E0 ...) and, on slot 1, the Mifare
 * pseudo-APDUs (FF ...); XfrBlock carries APDUs and, on slot 0, the memory-card pseudo-APDUs.
 */
public final class SimAcr1281u implements SimDevice {
	public static final int VENDOR_ID = 0x072F, PRODUCT_ID = 0x2223;
	public static final String PRODUCT_NAME = "ACR1281U";
	/** What the reader reports as its firmware version. */
	public static final String FIRMWARE = "ACR1281U_V4.02";

	private static final int SLOTS = 3, CONTACT = 0, PICC = 1, SAM = 2;
	// CCID error codes (bError) and command status (bmCommandStatus, bits 6-7 of bStatus).
	private static final int FAILED = 1, CMD_NOT_SUPPORTED = 0x00, BAD_SLOT = 5, ICC_MUTE = 0xFE;
	// Memory card types of the select card type pseudo-APDU (FF A4 00 00 01 tt).
	private static final int I2C_SMALL = 0x01, I2C_LARGE = 0x02, SLE4428 = 0x05, SLE4442 = 0x06;
	private static final byte[] OK = { (byte) 0x90, 0x00 }, FAIL = { 0x63, 0x00 }, NOT_SUPPORTED = { 0x6A, (byte) 0x81 };

	private final Card[] cards = new Card[SLOTS];
	private final boolean[] powered = new boolean[SLOTS];
	private final ArrayDeque<byte[]> replies = new ArrayDeque<>();
	/** Mifare keys loaded by FF 82: 0-31 non-volatile, 32 the volatile one. */
	private final byte[][] keys = new byte[33][];
	private int memoryType;
	// Reader settings, as the escapes of the same number set and read them.
	private int led = 0x02, beep, ledBeep = 0xF3, polling = 0x8F, piccProtocol = 0x03, exclusive, autoPps = 0x02,
			antenna = 1, interfaces = 0x07;
	private final byte[] guardTime = { 0x0B, 0x0B }, option616c = { 0x00, 0x00 };

	private SimAcr1281u(List<Card> cards) {
		for (Card card : cards) {
			int slot = slotOf(card);
			if (this.cards[slot] != null)
				throw new IllegalArgumentException("acr1281u holds one card in slot " + slot + ": " + this.cards[slot].type
						+ " and " + card.type);
			this.cards[slot] = card;
		}
	}

	/** Plugs a simulated ACR1281U holding the cards in. */
	public static SimAcr1281u plug(List<Card> cards) {
		SimAcr1281u sim = new SimAcr1281u(cards);
		UsbSim.plug(sim, VENDOR_ID, PRODUCT_ID, PRODUCT_NAME, UsbConstants.USB_CLASS_CSCID,
				UsbConstants.USB_ENDPOINT_XFER_BULK, 64);
		return sim;
	}

	private static int slotOf(Card card) {
		if (card.type.equals("sam"))
			return SAM;
		if (card instanceof CpuCard || card instanceof SleCard || card instanceof At24cCard || card instanceof At88scCard
				|| card instanceof At45dbCard)
			return CONTACT;
		if (card.type.equals("stripe"))
			throw new IllegalArgumentException("acr1281u has no magnetic stripe head: " + card.type);
		return PICC;
	}

	@Override
	public synchronized int control(int requestType, int request, int value, int index, byte[] buffer, int offset,
			int length, int timeout) {
		// Every control transfer fails in this stub, while a real ACR1281U answers at least the
		// standard USB requests on endpoint 0.
		return -1;
	}

	@Override
	public synchronized int transfer(int endpoint, byte[] buffer, int offset, int length, int timeout) {
		if (endpoint == 0x01) {
			if (length < 10 || length < 10 + le32(buffer, offset + 1))
				return -1;
			replies.add(answer(Arrays.copyOfRange(buffer, offset, offset + length)));
			return length;
		}
		// A read with no reply queued fails at once; a real bulk IN transfer waits up to the
		// timeout for the reader to answer.
		byte[] reply = replies.poll();
		if (endpoint != 0x81 || reply == null)
			return -1;
		int n = Math.min(length, reply.length);
		System.arraycopy(reply, 0, buffer, offset, n);
		if (n < reply.length)
			replies.addFirst(Arrays.copyOfRange(reply, n, reply.length));
		return n;
	}

	/** Answers one PC_to_RDR message with its RDR_to_PC message. */
	private byte[] answer(byte[] msg) {
		int type = msg[0] & 0xFF, slot = msg[5] & 0xFF;
		byte[] data = Arrays.copyOfRange(msg, 10, 10 + le32(msg, 1));
		int replyType = type == 0x62 || type == 0x6F ? 0x80 : type == 0x61 ? 0x82 : type == 0x6B ? 0x83 : 0x81;
		if (slot >= SLOTS)
			return reply(replyType, msg, 2, FAILED, BAD_SLOT, 0, null);
		switch (type) {
		case 0x65: // GetSlotStatus
			return reply(0x81, msg, status(slot), 0, 0, 0, null);
		case 0x62: // IccPowerOn
			byte[] atr = present(slot) ? powerOn(slot) : null;
			if (atr == null)
				return reply(0x80, msg, status(slot), FAILED, ICC_MUTE, 0, null);
			return reply(0x80, msg, status(slot), 0, 0, 0, atr);
		case 0x63: // IccPowerOff
			powerOff(slot);
			return reply(0x81, msg, status(slot), 0, 0, 0, null);
		case 0x61: // SetParameters
			if (!powered[slot] || msg[7] > 1)
				return reply(0x82, msg, status(slot), FAILED, powered[slot] ? 7 : ICC_MUTE, 0, null);
			return reply(0x82, msg, status(slot), 0, 0, msg[7], data);
		case 0x6F: // XfrBlock
			// Selecting the memory card type powers the contact card down and up.
			if (slot == CONTACT && present(slot) && selectsCardType(data))
				powerOn(slot);
			if (!powered[slot])
				return reply(0x80, msg, status(slot), FAILED, ICC_MUTE, 0, null);
			return reply(0x80, msg, status(slot), 0, 0, 0, apdu(slot, data));
		case 0x6B: // Escape
			byte[] out = escape(slot, data);
			if (out == null)
				return reply(0x83, msg, status(slot), FAILED, CMD_NOT_SUPPORTED, 0, null);
			return reply(0x83, msg, status(slot), 0, 0, 0, out);
		default:
			return reply(0x81, msg, status(slot), FAILED, CMD_NOT_SUPPORTED, 0, null);
		}
	}

	private static byte[] reply(int type, byte[] msg, int iccStatus, int commandStatus, int error, int specific,
			byte[] data) {
		int len = data == null ? 0 : data.length;
		byte[] reply = new byte[10 + len];
		reply[0] = (byte) type;
		reply[1] = (byte) len;
		reply[2] = (byte) (len >> 8);
		reply[5] = msg[5];
		reply[6] = msg[6];
		reply[7] = (byte) (iccStatus | commandStatus << 6);
		reply[8] = (byte) error;
		reply[9] = (byte) specific;
		if (len > 0)
			System.arraycopy(data, 0, reply, 10, len);
		return reply;
	}

	/** bmICCStatus: 0 present and active, 1 present and inactive, 2 no card. */
	private int status(int slot) {
		return !present(slot) ? 2 : powered[slot] ? 0 : 1;
	}

	/** A card the slot can see: the contactless one only with the antenna on and its type polled for. */
	private boolean present(int slot) {
		Card card = cards[slot];
		if (slot != PICC)
			return card != null;
		return antenna != 0 && (card instanceof TypeACard && (piccProtocol & 0x01) != 0
				|| card instanceof CpuBCard && (piccProtocol & 0x02) != 0);
	}

	private byte[] powerOn(int slot) {
		Card card = cards[slot];
		byte[] atr;
		if (slot == PICC)
			atr = activate(card);
		else if (card instanceof CpuCard)
			atr = ((CpuCard) card).atr();
		else
			atr = memoryAtr(card);
		if (card instanceof SleCard)
			((SleCard) card).powerDown();
		if (slot == CONTACT)
			memoryType = 0;
		powered[slot] = true;
		return atr;
	}

	private void powerOff(int slot) {
		if (cards[slot] instanceof SleCard)
			((SleCard) cards[slot]).powerDown();
		if (slot == PICC && powered[slot]) {
			if (cards[slot] instanceof TypeACard)
				((TypeACard) cards[slot]).halt();
			else if (cards[slot] instanceof CpuBCard)
				((CpuBCard) cards[slot]).halt();
		}
		powered[slot] = false;
	}

	/**
	 * Wakes the card in the field and gives the PC/SC contactless ATR: for a storage card the
	 * standard and card name (3B 8F 80 01 80 4F 0C RID SS NN NN 00 00 00 00 TCK), for an
	 * ISO14443-4 card its historical bytes (type A: those of its ATS; type B: application data,
	 * protocol info and MBLI).
	 */
	private static byte[] activate(Card card) {
		ByteArrayOutputStream hist = new ByteArrayOutputStream();
		if (card instanceof CpuBCard) {
			CpuBCard b = (CpuBCard) card;
			b.wake();
			hist.writeBytes(b.appData());
			hist.writeBytes(b.protocolInfo());
			hist.write(0x00);
		} else if (card instanceof CpuACard) {
			CpuACard a = (CpuACard) card;
			a.wake();
			byte[] ats = a.ats();
			int t0 = ats[1] & 0xFF;
			int start = 2 + Integer.bitCount(t0 & 0x70);
			hist.write(ats, start, (ats[0] & 0xFF) - start);
		} else {
			TypeACard a = (TypeACard) card;
			a.wake();
			int name = card instanceof UltralightCard ? 0x0003 : a.sak() == 0x18 ? 0x0002 : a.sak() == 0x09 ? 0x0026 : 0x0001;
			hist.writeBytes(new byte[] { (byte) 0x80, 0x4F, 0x0C, (byte) 0xA0, 0x00, 0x00, 0x03, 0x06, 0x03,
					(byte) (name >> 8), (byte) name, 0x00, 0x00, 0x00, 0x00 });
		}
		byte[] h = hist.toByteArray();
		byte[] atr = new byte[5 + h.length];
		atr[0] = 0x3B;
		atr[1] = (byte) (0x80 | h.length);
		atr[2] = (byte) 0x80;
		atr[3] = 0x01;
		System.arraycopy(h, 0, atr, 4, h.length);
		for (int i = 1; i < atr.length - 1; i++)
			atr[atr.length - 1] ^= atr[i];
		return atr;
	}

	/**
	 * The ATR the reader reports for a memory card: 3B 04 and the chip's four answer-to-reset
	 * bytes, or "I2C." for a card that has none.
	 */
	private static byte[] memoryAtr(Card card) {
		byte[] atr = { 0x3B, 0x04, 0x49, 0x32, 0x43, 0x2E };
		if (card instanceof SleCard)
			System.arraycopy(((SleCard) card).atr(), 0, atr, 2, 4);
		return atr;
	}

	private static boolean selectsCardType(byte[] c) {
		return c.length >= 6 && c[0] == (byte) 0xFF && c[1] == (byte) 0xA4;
	}

	/** An APDU (XfrBlock): pseudo-APDUs (class FF) for the reader, others for the card. */
	private byte[] apdu(int slot, byte[] c) {
		if (c.length < 4)
			return new byte[] { 0x67, 0x00 };
		Card card = cards[slot];
		if (c[0] == (byte) 0xFF)
			return slot == PICC ? picc(c) : slot == CONTACT ? memory(c) : NOT_SUPPORTED;
		if (card instanceof CpuCard)
			return ((CpuCard) card).apdu(c);
		if (card instanceof CpuACard)
			return ((CpuACard) card).apdu(c);
		if (card instanceof CpuBCard)
			return ((CpuBCard) card).apdu(c);
		return NOT_SUPPORTED;
	}

	/** An escape: the reader commands (E0 00 00 cc Lc data) on any slot, the pseudo-APDUs on slot 1. */
	private byte[] escape(int slot, byte[] c) {
		if (c.length >= 5 && c[0] == (byte) 0xE0 && c[1] == 0 && c[2] == 0 && c.length == 5 + (c[4] & 0xFF))
			return reader(c[3] & 0xFF, Arrays.copyOfRange(c, 5, c.length));
		if (slot == PICC && c.length >= 4 && c[0] == (byte) 0xFF)
			return powered[PICC] ? picc(c) : FAIL;
		return null;
	}

	/** A reader command: with data it sets, without it reads; the reply carries the setting. */
	private byte[] reader(int command, byte[] d) {
		boolean set = d.length > 0;
		byte[] out;
		switch (command) {
		case 0x18: // firmware version
			out = FIRMWARE.getBytes(StandardCharsets.US_ASCII);
			break;
		case 0x29: // LED: b0 red, b1 green
			// The LED, buzzer and exclusive-mode settings are only stored and read back here;
			// nothing lights, sounds or changes how slots are used.
			if (set)
				led = d[0] & 0x03;
			out = new byte[] { (byte) led };
			break;
		case 0x28: // buzzer: on for 10 ms units
			if (set)
				beep = d[0] & 0xFF;
			out = new byte[] { (byte) beep };
			break;
		case 0x21: // LED and buzzer behaviour
			if (set)
				ledBeep = d[0] & 0xFF;
			out = new byte[] { (byte) ledBeep };
			break;
		case 0x23: // PICC polling
			if (set)
				polling = d[0] & 0xFF;
			out = new byte[] { (byte) polling };
			break;
		case 0x22: // manual PICC polling: 00 a card answered, FF none
			out = new byte[] { (byte) (present(PICC) ? 0x00 : 0xFF) };
			break;
		case 0x20: // PICC protocols polled for: b0 type A, b1 type B
			if (set)
				piccProtocol = d[0] & 0xFF;
			powered[PICC] &= present(PICC);
			out = new byte[] { (byte) piccProtocol };
			break;
		case 0x2B: // exclusive mode: the setting and the mode in force
			if (set && (d[0] & 0xFF) > 1)
				return null;
			if (set)
				exclusive = d[0];
			out = new byte[] { (byte) exclusive, (byte) exclusive };
			break;
		case 0x24: // auto PPS: the highest speed allowed and the one in force
			if (set)
				autoPps = d[0] & 0xFF;
			out = new byte[] { (byte) autoPps, (byte) autoPps };
			break;
		case 0x25: // antenna field: 0 off, 1 on
			if (set && (d[0] & 0xFF) > 1)
				return null;
			if (set)
				antenna = d[0];
			powered[PICC] &= present(PICC);
			out = new byte[] { (byte) antenna };
			break;
		case 0x2E: // guard time: ICC and SAM
		case 0x32: // 61/6C handling option: ICC and SAM
			byte[] pair = command == 0x2E ? guardTime : option616c;
			if (set && d.length != 2)
				return null;
			if (set)
				System.arraycopy(d, 0, pair, 0, 2);
			out = pair.clone();
			break;
		case 0x2D: // interfaces: b0 ICC, b1 PICC, b2 SAM
			if (set)
				interfaces = d[0] & 0x07;
			out = new byte[] { (byte) interfaces };
			break;
		default:
			return null;
		}
		byte[] reply = new byte[5 + out.length];
		reply[0] = (byte) 0xE1;
		reply[4] = (byte) out.length;
		System.arraycopy(out, 0, reply, 5, out.length);
		return reply;
	}

	/** The contactless pseudo-APDUs: UID, Mifare keys, authentication, blocks and values. */
	private byte[] picc(byte[] c) {
		Card card = cards[PICC];
		int ins = c[1] & 0xFF, p1 = c[2] & 0xFF, p2 = c[3] & 0xFF, lc = c.length > 4 ? c[4] & 0xFF : 0;
		byte[] d = Arrays.copyOfRange(c, Math.min(5, c.length), c.length);
		MifareClassicCard m1 = card instanceof MifareClassicCard ? (MifareClassicCard) card : null;
		switch (ins) {
		case 0xCA: // get data: the UID (P1 00) or the ATS (P1 01)
			if (p1 == 0x00)
				return ok(card instanceof CpuBCard ? ((CpuBCard) card).pupi() : ((TypeACard) card).uid());
			if (p1 == 0x01 && card instanceof CpuACard)
				return ok(((CpuACard) card).ats());
			return NOT_SUPPORTED;
		case 0x82: // load key: P1 00 volatile (P2 20), P1 20 non-volatile (P2 0-31)
			if (lc != 6 || d.length != 6 || (p1 == 0x00 ? p2 != 0x20 : p1 != 0x20 || p2 > 31))
				return FAIL;
			keys[p2] = d;
			return OK;
		case 0x88: // authenticate: P2 block, data key type (60 A, 61 B) and key number
			if (m1 == null || c.length != 6 || (c[5] & 0xFF) > 32 || keys[c[5] & 0xFF] == null)
				return FAIL;
			return m1.auth(p2, c[4] == 0x61, keys[c[5] & 0xFF]) ? OK : FAIL;
		case 0xB0: // read binary: Le bytes from block P2 (Mifare 16 a block, Ultralight 4 a page)
			return read(card, p2, lc == 0 ? 16 : lc);
		case 0xD6: // update binary
			return write(card, p2, d) ? OK : FAIL;
		case 0xB1: // read value block
			Integer value = m1 == null ? null : m1.readValue(p2);
			return value == null ? FAIL : ok(new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8),
					(byte) (int) value });
		case 0xD7: // value operation: 00 store, 01 increment, 02 decrement (V big-endian); 03 restore to d[1]
			if (m1 == null || d.length < 2)
				return FAIL;
			if (d[0] == 0x03)
				return m1.copyValue(p2, d[1] & 0xFF) ? OK : FAIL;
			if (d.length != 5)
				return FAIL;
			int v = (d[1] & 0xFF) << 24 | (d[2] & 0xFF) << 16 | (d[3] & 0xFF) << 8 | (d[4] & 0xFF);
			boolean done = d[0] == 0x00 ? m1.initValue(p2, v) : d[0] == 0x01 ? m1.addValue(p2, v)
					: d[0] == 0x02 ? m1.addValue(p2, -v) : false;
			return done ? OK : FAIL;
		default:
			return NOT_SUPPORTED;
		}
	}

	private static byte[] read(Card card, int block, int len) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (card instanceof MifareClassicCard && len % 16 == 0) {
			for (int i = 0; i < len / 16; i++) {
				byte[] b = ((MifareClassicCard) card).read(block + i);
				if (b == null)
					return FAIL;
				out.writeBytes(b);
			}
		} else if (card instanceof UltralightCard && len % 4 == 0 && len <= 16) {
			byte[] b = ((UltralightCard) card).read(block);
			if (b == null)
				return FAIL;
			out.write(b, 0, len);
		} else {
			return FAIL;
		}
		return ok(out.toByteArray());
	}

	private static boolean write(Card card, int block, byte[] d) {
		int size = card instanceof MifareClassicCard ? 16 : card instanceof UltralightCard ? 4 : 0;
		if (size == 0 || d.length == 0 || d.length % size != 0)
			return false;
		for (int i = 0; i < d.length / size; i++) {
			byte[] b = Arrays.copyOfRange(d, i * size, (i + 1) * size);
			if (size == 16 ? !((MifareClassicCard) card).write(block + i, b) : !((UltralightCard) card).write(block + i, b))
				return false;
		}
		return true;
	}

	/** The memory-card pseudo-APDUs on slot 0, after FF A4 has selected the card type. */
	private byte[] memory(byte[] c) {
		Card card = cards[CONTACT];
		int ins = c[1] & 0xFF, addr = (c[2] & 0xFF) << 8 | (c[3] & 0xFF), len = c.length > 4 ? c[4] & 0xFF : 0;
		byte[] d = Arrays.copyOfRange(c, Math.min(5, c.length), c.length);
		if (ins == 0xA4) {
			memoryType = len == 1 && d.length == 1 ? d[0] & 0xFF : 0;
			boolean answers = memoryType == SLE4442 ? card instanceof Sle4442Card
					: memoryType == SLE4428 ? card instanceof Sle4428Card
					: memoryType == I2C_SMALL || memoryType == I2C_LARGE ? card instanceof At24cCard
							&& ((At24cCard) card).twoByteAddress() == (memoryType == I2C_LARGE)
					: false;
			if (!answers)
				memoryType = 0;
			return answers ? OK : FAIL;
		}
		if (memoryType == SLE4442 || memoryType == SLE4428)
			return sle((SleCard) card, ins, addr, len, d);
		if (memoryType == I2C_SMALL || memoryType == I2C_LARGE) {
			At24cCard eeprom = (At24cCard) card;
			// The large cards take address bit 16 in bit 0 of INS.
			if (memoryType == I2C_LARGE)
				addr |= (ins & 0x01) << 16;
			else if ((ins & 0x01) != 0)
				return NOT_SUPPORTED;
			if ((ins & 0xFE) == 0xB0)
				return ok(eeprom.read(addr, len == 0 ? 256 : len));
			if ((ins & 0xFE) == 0xD0)
				return d.length == len && eeprom.write(addr, d) ? OK : FAIL;
		}
		return NOT_SUPPORTED;
	}

	/** The SLE4442 and SLE4428 pseudo-APDUs. */
	private static byte[] sle(SleCard card, int ins, int addr, int len, byte[] d) {
		byte[] r;
		switch (ins) {
		case 0xB0: // read memory
			r = card.read(addr, len == 0 ? 256 : len);
			return r == null ? FAIL : ok(r);
		case 0xD0: // write memory (after the PSC)
			return d.length == len && card.write(addr, d) ? OK : FAIL;
		case 0xB1: // read the error counter and the PSC (zeros until presented)
			byte[] psc = card.readPsc();
			r = new byte[1 + psc.length];
			r[0] = (byte) card.errorCounter();
			System.arraycopy(psc, 0, r, 1, psc.length);
			return len == r.length ? ok(r) : FAIL;
		case 0xB2: // read protection bits, LSB first (1: writable), for the 8 * len bytes from addr
			byte[] bits = card.protectionBits();
			r = new byte[len];
			for (int i = 0; i < len * 8; i++) {
				int a = addr + i;
				if (a >= bits.length * 8 || (bits[a / 8] >> (a % 8) & 1) != 0)
					r[i / 8] |= (byte) (1 << (i % 8));
			}
			return ok(r);
		case 0xD1: // protect the bytes from addr if the data given matches them
			return d.length == len && card.protect(addr, d) ? OK : FAIL;
		case 0xD2: // change the PSC
			return d.length == len && card.changePsc(d) ? OK : FAIL;
		case 0x20: // present the PSC: 90 and the error counter left (full when it was right)
			if (d.length != len)
				return FAIL;
			card.verify(d);
			return new byte[] { (byte) 0x90, (byte) card.errorCounter() };
		default:
			return NOT_SUPPORTED;
		}
	}

	private static byte[] ok(byte[] data) {
		byte[] out = Arrays.copyOf(data, data.length + 2);
		out[data.length] = (byte) 0x90;
		return out;
	}

	private static int le32(byte[] b, int at) {
		return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | (b[at + 3] & 0xFF) << 24;
	}
}
