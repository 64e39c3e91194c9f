package com.sunmi.reader.sim;

import android.hardware.usb.UsbConstants;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in (stubs/): a simulated UM002 reader, USB 0x0505:0x5050 with 64-byte interrupt
 * endpoints. Frames are {@code 7E 55 LEN payload CRC}; the host writes each frame twice and the
 * reader answers once, in full 64-byte packets that start with a count of their valid bytes.
 * A command payload is {@code A(2) B(2) CMD 00 DATA}; a reply is {@code B(2) A(2) 1F CMD 00 DATA
 * STATUS 00}. It answers from its own state (address, configuration, RF field, contact slot
 * power) and the cards it holds: ISO14443A/B, FeliCa and ISO15693 cards lie in its field, a
 * "sam" in contact slot 1 and a "cpu" card in slot 2 (SunmiReader's slots 2 and 3).
 */
public final class SimUm002 implements SimDevice {
	/** The type, software and hardware version the reader reports. */
	public static final String TYPE = "UM002", SOFTWARE = "V1.02", HARDWARE = "H2.0";
	private static final int PACKET = 64;
	// Reply status: 0 done; otherwise no card answered, authentication failed, the card refused,
	// a malformed request, an unknown command.
	private static final int OK = 0x00, NO_CARD = 0x01, AUTH = 0x02, REFUSED = 0x03, PARAM = 0x04, UNKNOWN = 0x05;

	private final List<Card> field = new ArrayList<>();
	private final CpuCard[] slots = new CpuCard[3];
	private final boolean[] powered = new boolean[3];
	// workMode, address lo, hi, cmdMode|afiCtrl|uidSendMode|tagStatus|baud, beep, AFI.
	private final byte[] config = { 0x00, 0x01, 0x00, (byte) 0x85, 0x01, 0x00 };
	private boolean rf = true;
	// The ISO14443 card the last check or select chose, and whether it speaks ISO14443-4.
	private Card selected;
	private boolean isoDep;
	private final ByteArrayOutputStream received = new ByteArrayOutputStream();
	private final ArrayDeque<byte[]> packets = new ArrayDeque<>();
	private byte[] lastFrame;

	private SimUm002(List<Card> cards) {
		for (Card card : cards) {
			if (card instanceof CpuCard) {
				int slot = card.type.equals("sam") ? 1 : 2;
				if (slots[slot] != null)
					throw new IllegalArgumentException("um002 contact slot " + slot + " holds one card: " + card.type);
				slots[slot] = (CpuCard) card;
			} else if (card instanceof TypeACard || card instanceof CpuBCard || card instanceof FelicaCard
					|| card instanceof Iso15693Card) {
				field.add(card);
			} else {
				throw new IllegalArgumentException("um002 cannot read a " + card.type + " card");
			}
		}
	}

	/** Plugs a UM002 holding these cards into the simulated USB bus. */
	public static SimUm002 plug(List<Card> cards) {
		SimUm002 sim = new SimUm002(cards);
		UsbSim.plug(sim, 0x0505, 0x5050, "UM002", UsbConstants.USB_CLASS_HID, UsbConstants.USB_ENDPOINT_XFER_INT, PACKET);
		return sim;
	}

	@Override
	public synchronized int control(int requestType, int request, int value, int index, byte[] buffer, int offset, int length, int timeout) {
		return -1;
	}

	@Override
	public synchronized int transfer(int endpoint, byte[] buffer, int offset, int length, int timeout) {
		if (endpoint == 0x01) {
			received.write(buffer, offset, length);
			frames();
			return length;
		}
		if (endpoint != 0x81 || length < PACKET)
			return -1;
		byte[] packet = packets.poll();
		if (packet == null) {
			SystemClock.sleep(timeout);
			return -1;
		}
		System.arraycopy(packet, 0, buffer, offset, PACKET);
		return PACKET;
	}

	/** Takes every complete frame out of what the host wrote, resynchronising on 7E 55. */
	private void frames() {
		byte[] b = received.toByteArray();
		int i = 0;
		while (i < b.length) {
			if (b[i] != 0x7E || (i + 1 < b.length && b[i + 1] != 0x55)) {
				i++;
				continue;
			}
			if (i + 3 > b.length || i + 3 + (b[i + 2] & 0xFF) > b.length)
				break;
			int end = i + 3 + (b[i + 2] & 0xFF);
			int crc = crc(b, i + 2, end - i - 4);
			if ((b[i + 2] & 0xFF) < 8 || b[end - 2] != (byte) (crc % 0x100) || b[end - 1] != (byte) ((crc / 0x100) % 0x100)) {
				i++;
				continue;
			}
			byte[] frame = Arrays.copyOfRange(b, i, end);
			// The host writes every frame twice before it reads: the copy that comes while the
			// reply to the first is unread gets no reply of its own.
			if (!(packets.size() > 0 && Arrays.equals(frame, lastFrame)))
				payload(Arrays.copyOfRange(frame, 3, frame.length - 2));
			lastFrame = frame;
			i = end;
		}
		received.reset();
		received.write(b, i, b.length - i);
	}

	/** CRC-16 (init FFFF, reflected 8408) over LEN and payload, finished exactly as the host does. */
	private static int crc(byte[] data, int offset, int len) {
		int crc = 0xFFFF;
		for (int i = offset; i < offset + len; i++) {
			crc ^= data[i] & 0xFF;
			for (int j = 0; j < 8; j++)
				crc = (crc & 1) == 1 ? (crc >> 1) ^ 0x8408 : crc >> 1;
		}
		return ~crc - 256;
	}

	private void payload(byte[] p) {
		if ((p[2] & 0xFF | (p[3] & 0xFF) << 8) != address())
			return; // addressed to another reader
		int cmd = p[4] & 0xFF;
		byte[] head = { config[1], config[2], p[0], p[1], 0x1F, p[4], 0x00 };
		byte[] data = Arrays.copyOfRange(p, 6, p.length);
		byte[] answer;
		int status = OK;
		try {
			answer = command(cmd, data);
		} catch (Refusal r) {
			answer = new byte[0];
			status = r.status;
		}
		if (answer.length > 244) {
			answer = new byte[0];
			status = REFUSED;
		}
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(0x7E);
		frame.write(0x55);
		frame.write(head.length + answer.length + 4);
		frame.write(head, 0, head.length);
		frame.write(answer, 0, answer.length);
		frame.write(status);
		frame.write(0x00);
		byte[] f = frame.toByteArray();
		int crc = crc(f, 2, f.length - 2);
		frame.write((byte) (crc % 0x100));
		frame.write((byte) ((crc / 0x100) % 0x100));
		f = frame.toByteArray();
		for (int i = 0; i < f.length; i += PACKET - 1) {
			byte[] packet = new byte[PACKET];
			packet[0] = (byte) Math.min(PACKET - 1, f.length - i);
			System.arraycopy(f, i, packet, 1, packet[0]);
			packets.add(packet);
		}
	}

	private int address() {
		return config[1] & 0xFF | (config[2] & 0xFF) << 8;
	}

	private static final class Refusal extends Exception {
		final int status;

		Refusal(int status) {
			super(null, null, false, false);
			this.status = status;
		}
	}

	private static void need(boolean ok, int status) throws Refusal {
		if (!ok)
			throw new Refusal(status);
	}

	private byte[] command(int cmd, byte[] d) throws Refusal {
		switch (cmd) {
		case 0x04: // reset: the field restarts, the contact slots lose power
			fieldCycle();
			rf = true;
			Arrays.fill(powered, false);
			return new byte[0];
		case 0xF4:
			return setConfig(d);
		case 0xF5:
			return config.clone();
		case 0xF0: // RF field: 0 off, 1 on, 2 off and on again
			need(d.length >= 1 && (d[0] & 0xFF) <= 2, PARAM);
			if (d[0] != 1)
				fieldCycle();
			rf = d[0] != 0;
			return new byte[0];
		case 0xF1:
			need(d.length >= 1 && (d[0] & 0xFF) <= 1, PARAM);
			return new byte[0];
		case 0xF7: // type, software and hardware version, separated by spaces, padded with zeros
			return Arrays.copyOf((TYPE + " " + SOFTWARE + " " + HARDWARE).getBytes(), 50);
		case 0x78:
			return slotControl(d);
		case 0x7A:
			need(d.length >= 2, PARAM);
			return apdu(d[0], Arrays.copyOfRange(d, 1, d.length));
		default:
			return radio(cmd, d);
		}
	}

	private byte[] setConfig(byte[] d) throws Refusal {
		need(d.length >= 6, PARAM);
		int mode = d[0] & 0xFF, baud = d[3] & 0x0F;
		need(mode == 0x00 || mode == 0x01 || mode == 0x02 || mode == 0x10 || mode == 0x20 || mode == 0x30, PARAM);
		need(baud == 0x05 || baud == 0x07 || baud == 0x0B, PARAM);
		need((d[4] & 0xFF) <= 1, PARAM);
		// Another protocol retunes the front end: the field drops and comes back.
		if (d[0] != config[0])
			fieldCycle();
		System.arraycopy(d, 0, config, 0, 6);
		return new byte[0];
	}

	/** Field off and on: the cards in it lose their state. */
	private void fieldCycle() {
		for (Card card : field) {
			if (card instanceof TypeACard)
				((TypeACard) card).wake();
			else if (card instanceof CpuBCard)
				((CpuBCard) card).wake();
		}
		deselect();
	}

	private void deselect() {
		selected = null;
		isoDep = false;
	}

	private byte[] slotControl(byte[] d) throws Refusal {
		need(d.length >= 2 && (d[0] == 1 || d[0] == 2) && (d[1] & 0xFF) <= 2, PARAM);
		int slot = d[0];
		if (d[1] == 0) {
			powered[slot] = false;
			return new byte[0];
		}
		need(slots[slot] != null, NO_CARD);
		powered[slot] = true;
		return slots[slot].atr();
	}

	/** Slot 0: the contactless card in ISO14443-4; slots 1 and 2: the powered contact card. */
	private byte[] apdu(int slot, byte[] cmd) throws Refusal {
		need(slot >= 0 && slot <= 2, PARAM);
		byte[] r;
		if (slot > 0) {
			need(powered[slot], NO_CARD);
			r = slots[slot].apdu(cmd);
		} else {
			need(rf && isoDep, NO_CARD);
			r = selected instanceof CpuACard ? ((CpuACard) selected).apdu(cmd) : ((CpuBCard) selected).apdu(cmd);
		}
		need(r != null, NO_CARD);
		return r;
	}

	private byte[] radio(int cmd, byte[] d) throws Refusal {
		switch (cmd) {
		case 0x11: case 0x22: case 0x23: case 0x2C: case 0x24: case 0x25: case 0x26: case 0x27: case 0x28:
			return iso15693(cmd, d);
		case 0x2F: { // raw ISO15693 request: inlen in[inlen] 20 A1 FF
			byte[] in = dtu(d, 1);
			for (Iso15693Card card : cards(Iso15693Card.class)) {
				byte[] r = card.exchange(in);
				if (r != null)
					return r;
			}
			throw new Refusal(NO_CARD);
		}
		case 0x16: { // check: the field restarts, every type A card answers the anticollision
			need(d.length >= 1, PARAM);
			fieldCycle();
			List<TypeACard> found = cards(TypeACard.class);
			need(!found.isEmpty(), NO_CARD);
			selected = found.get(0);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (TypeACard card : found.subList(0, d[0] == 1 ? Math.min(8, found.size()) : 1)) {
				byte[] entry = new byte[14];
				byte[] uid = card.uid();
				System.arraycopy(card.atqa(), 0, entry, 0, 2);
				entry[2] = (byte) uid.length;
				System.arraycopy(uid, 0, entry, 3, uid.length);
				entry[13] = (byte) card.sak();
				out.write(entry, 0, 14);
			}
			return out.toByteArray();
		}
		case 0x70: case 0x71: case 0x72: case 0x73: case 0x74:
			return mifare(cmd, d);
		case 0x75: { // Ultralight read: 00 page count
			need(d.length >= 3 && d[2] > 0 && d[2] <= 29, PARAM);
			UltralightCard card = active(UltralightCard.class);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int i = 0; i < d[2]; i++) {
				byte[] page = card.read((d[1] & 0xFF) + i);
				need(page != null, REFUSED);
				out.write(page, 0, 4);
			}
			return out.toByteArray();
		}
		case 0x76: { // Ultralight write: 00 page count data[4 * count]
			need(d.length >= 3 && d[2] > 0 && d.length >= 3 + 4 * d[2], PARAM);
			UltralightCard card = active(UltralightCard.class);
			for (int i = 0; i < d[2]; i++)
				need(card.write((d[1] & 0xFF) + i, Arrays.copyOfRange(d, 3 + 4 * i, 7 + 4 * i)), REFUSED);
			return new byte[0];
		}
		case 0x80:
			need(d.length >= 16, PARAM);
			need(active(UltralightCard.class).authenticateC(Arrays.copyOf(d, 16)), AUTH);
			return new byte[0];
		case 0x77: {
			byte[] ats = active(CpuACard.class).ats();
			isoDep = true;
			return ats;
		}
		case 0x7B: // HLTA
			active(TypeACard.class).halt();
			deselect();
			return new byte[0];
		case 0x7C: // S(DESELECT): the card goes to HALT
			need(isoDep, NO_CARD);
			active(CpuACard.class).halt();
			deselect();
			return new byte[0];
		case 0x7F: { // raw type A frame: inlen bits in[inlen] 20 A1 00 00; reply + its last byte's bit count
			byte[] in = dtu(d, 2);
			byte[] r = rawA(in);
			need(r != null, NO_CARD);
			byte[] out = Arrays.copyOf(r, r.length + 1);
			out[r.length] = (byte) (in.length > 0 && (in[0] & 0xFF) == 0xA2 ? 4 : 0);
			return out;
		}
		case 0x1A: { // REQB with this AFI, then ATTRIB
			need(d.length >= 1, PARAM);
			for (CpuBCard card : cards(CpuBCard.class)) {
				if (card.halted || (d[0] != 0 && d[0] != card.appData()[0]))
					continue;
				selected = card;
				isoDep = true;
				return Arrays.copyOfRange(atqb(card), 1, 13);
			}
			throw new Refusal(NO_CARD);
		}
		case 0xA0: { // ID card UID
			byte[] id = active(CpuBCard.class).idData();
			need(id != null && id.length >= 8, REFUSED);
			return Arrays.copyOf(id, 8);
		}
		case 0xAE: // HLTB
			active(CpuBCard.class).halt();
			deselect();
			return new byte[0];
		case 0xAF: { // raw type B frame: inlen in[inlen] 20 A1 FF
			byte[] r = rawB(dtu(d, 1));
			need(r != null, NO_CARD);
			return r;
		}
		case 0x18: { // FeliCa polling in this time slot: IDm and PMm
			need(d.length >= 1, PARAM);
			for (FelicaCard card : cards(FelicaCard.class)) {
				byte[] r = card.exchange(new byte[] { 0x00, (byte) 0xFF, (byte) 0xFF, 0x00, d[0] });
				if (r != null && r.length >= 17)
					return Arrays.copyOfRange(r, 1, 17);
			}
			throw new Refusal(NO_CARD);
		}
		case 0x9F: { // raw FeliCa command without its length byte
			byte[] in = dtu(d, 1);
			for (FelicaCard card : cards(FelicaCard.class)) {
				byte[] r = card.exchange(in);
				if (r != null)
					return r;
			}
			throw new Refusal(NO_CARD);
		}
		default: // Topaz (81, 82) has no card here to answer
			throw new Refusal(cmd == 0x81 || cmd == 0x82 ? NO_CARD : UNKNOWN);
		}
	}

	/** The frame of a raw exchange: its length byte, skip bytes before it, then the frame. */
	private static byte[] dtu(byte[] d, int skip) throws Refusal {
		need(d.length >= skip && d.length >= skip + (d[0] & 0xFF), PARAM);
		return Arrays.copyOfRange(d, skip, skip + (d[0] & 0xFF));
	}

	/** The cards of this kind in the field, none while it is off. */
	private <T> List<T> cards(Class<T> kind) {
		List<T> list = new ArrayList<>();
		for (Card card : field)
			if (rf && kind.isInstance(card))
				list.add(kind.cast(card));
		return list;
	}

	/** The selected card, when it is of this kind and still answers. */
	private <T extends Card> T active(Class<T> kind) throws Refusal {
		need(kind.isInstance(selected), NO_CARD);
		need(!(selected instanceof TypeACard && ((TypeACard) selected).halted), NO_CARD);
		need(!(selected instanceof CpuBCard && ((CpuBCard) selected).halted), NO_CARD);
		return kind.cast(selected);
	}

	/** Mifare Classic: kt key[6] block, then the operation's own bytes; kt 61 is key B. */
	private byte[] mifare(int cmd, byte[] d) throws Refusal {
		need(d.length >= 8, PARAM);
		MifareClassicCard card = active(MifareClassicCard.class);
		boolean keyB = d[0] == 0x61;
		byte[] key = Arrays.copyOfRange(d, 1, 7);
		int block = d[7] & 0xFF;
		need(card.auth(block, keyB, key), AUTH);
		switch (cmd) {
		case 0x70: { // count
			need(d.length >= 9 && d[8] > 0 && d[8] <= 7, PARAM);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int i = 0; i < d[8]; i++) {
				need(card.auth(block + i, keyB, key), AUTH);
				byte[] b = card.read(block + i);
				need(b != null, REFUSED);
				out.write(b, 0, 16);
			}
			return out.toByteArray();
		}
		case 0x71: // count data[16 * count]
			need(d.length >= 9 && d[8] > 0 && d.length >= 9 + 16 * d[8], PARAM);
			for (int i = 0; i < d[8]; i++) {
				need(card.auth(block + i, keyB, key), AUTH);
				need(card.write(block + i, Arrays.copyOfRange(d, 9 + 16 * i, 25 + 16 * i)), REFUSED);
			}
			return new byte[0];
		case 0x72: {
			Integer value = card.readValue(block);
			need(value != null, REFUSED);
			byte[] out = new byte[5]; // the value LSB first, then the block's address byte
			for (int i = 0; i < 4; i++)
				out[i] = (byte) (value >> 8 * i);
			out[4] = card.read(block)[12];
			return out;
		}
		case 0x73: // value[4] block
			need(d.length >= 12, PARAM);
			need(card.initValue(block, value(d, 8)), REFUSED);
			return new byte[0];
		default: { // 74: value[4] op dest; C0 decrement, C1 increment, C2 restore, each transferred to dest
			need(d.length >= 14, PARAM);
			int op = d[12] & 0xFF, dest = d[13] & 0xFF, value = value(d, 8);
			need(op == 0xC0 || op == 0xC1 || op == 0xC2, PARAM);
			if (op == 0xC2 || dest != block)
				need(card.copyValue(block, dest), REFUSED);
			if (op != 0xC2)
				need(card.addValue(dest, op == 0xC1 ? value : -value), REFUSED);
			return new byte[0];
		}
		}
	}

	private static int value(byte[] d, int i) {
		return d[i] & 0xFF | (d[i + 1] & 0xFF) << 8 | (d[i + 2] & 0xFF) << 16 | (d[i + 3] & 0xFF) << 24;
	}

	/** ISO14443-3/-4 frames a type A card answers: REQA, WUPA, HLTA (no answer), Ultralight READ and WRITE, RATS. */
	private byte[] rawA(byte[] in) {
		if (in.length == 1 && (in[0] == 0x26 || in[0] == 0x52)) {
			for (TypeACard card : cards(TypeACard.class)) {
				if (in[0] == 0x52)
					card.wake();
				if (!card.halted)
					return card.atqa();
			}
			return null;
		}
		if (selected instanceof TypeACard && ((TypeACard) selected).halted)
			return null;
		if (in.length == 2 && in[0] == 0x50 && in[1] == 0 && selected instanceof TypeACard) {
			((TypeACard) selected).halt();
			deselect();
			return null;
		}
		if (in.length == 2 && in[0] == 0x30 && selected instanceof UltralightCard)
			return ((UltralightCard) selected).read(in[1] & 0xFF);
		if (in.length == 6 && (in[0] & 0xFF) == 0xA2 && selected instanceof UltralightCard)
			return ((UltralightCard) selected).write(in[1] & 0xFF, Arrays.copyOfRange(in, 2, 6)) ? new byte[] { 0x0A } : null;
		if (in.length == 2 && (in[0] & 0xFF) == 0xE0 && selected instanceof CpuACard) {
			isoDep = true;
			return ((CpuACard) selected).ats();
		}
		return null;
	}

	/** The card's ATQB: 50, PUPI, application data, protocol info. */
	private static byte[] atqb(CpuBCard card) {
		return Card.concat(new byte[] { 0x50 }, card.pupi(), card.appData(), card.protocolInfo());
	}

	/** Frames a type B card answers: REQB/WUPB, ATTRIB, HLTB, and once selected ISO14443-4 I-blocks (PCB + APDU). */
	private byte[] rawB(byte[] in) {
		if (in.length > 1 && (in[0] & 0xEE) == 0x02 && isoDep && selected instanceof CpuBCard) {
			return Card.concat(new byte[] { in[0] }, ((CpuBCard) selected).apdu(Arrays.copyOfRange(in, 1, in.length)));
		}
		for (CpuBCard card : cards(CpuBCard.class)) {
			if (in.length >= 3 && in[0] == 0x05) {
				if ((in[2] & 0x08) != 0)
					card.wake();
				if (card.halted || (in[1] != 0 && in[1] != card.appData()[0]))
					continue;
				return atqb(card);
			}
			boolean mine = in.length >= 5 && Arrays.equals(Arrays.copyOfRange(in, 1, 5), card.pupi()) && !card.halted;
			if (mine && in[0] == 0x1D) {
				selected = card;
				isoDep = true;
				return new byte[] { 0x00 };
			}
			if (mine && in[0] == 0x50) {
				card.halt();
				if (card == selected)
					deselect();
				return new byte[] { 0x00 };
			}
		}
		return null;
	}

	/** ISO15693 commands, addressed by the card's 8-byte UID (but the inventory). */
	private byte[] iso15693(int cmd, byte[] d) throws Refusal {
		if (cmd == 0x11) {
			need(d.length >= 1, PARAM);
			boolean afiCtrl = (config[3] & 0x40) != 0;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (Iso15693Card card : cards(Iso15693Card.class)) {
				if (afiCtrl && config[5] != 0 && card.afi() != (config[5] & 0xFF))
					continue;
				if (out.size() < (d[0] == 1 ? 9 : 108)) {
					out.write(card.uid(), 0, 8);
					out.write(card.dsfid());
				}
			}
			return out.toByteArray(); // no tag: an empty list, status 00
		}
		need(d.length >= 8, PARAM);
		Iso15693Card card = null;
		for (Iso15693Card c : cards(Iso15693Card.class))
			if (Arrays.equals(c.uid(), Arrays.copyOf(d, 8)))
				card = c;
		need(card != null, NO_CARD);
		int a = d.length > 8 ? d[8] & 0xFF : 0;
		switch (cmd) {
		case 0x22: { // uid block count
			need(d.length >= 10 && d[9] > 0 && d[9] <= 29, PARAM);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int i = 0; i < d[9]; i++) {
				byte[] b = card.read(a + i);
				need(b != null, REFUSED);
				out.write(b, 0, 4);
			}
			return out.toByteArray();
		}
		case 0x23: // uid block count data[4 * count]
			need(d.length >= 10 && d[9] > 0 && d.length >= 10 + 4 * d[9], PARAM);
			for (int i = 0; i < d[9]; i++)
				need(card.write(a + i, Arrays.copyOfRange(d, 10 + 4 * i, 14 + 4 * i)), REFUSED);
			return new byte[0];
		case 0x2C:
			need(d.length >= 9 && card.lock(a), REFUSED);
			return new byte[0];
		case 0x24:
			need(d.length >= 9 && card.writeAfi(a), REFUSED);
			return new byte[0];
		case 0x25:
			need(card.lockAfi(), REFUSED);
			return new byte[0];
		case 0x26:
			need(d.length >= 9 && card.writeDsfid(a), REFUSED);
			return new byte[0];
		case 0x27:
			need(card.lockDsfid(), REFUSED);
			return new byte[0];
		default: { // 28: status, response flags, info flags, DSFID, AFI, block count, block size, IC reference
			byte[] si = card.systemInfo(); // info flags, UID, DSFID, AFI, blocks - 1, block size - 1, IC
			return new byte[] { 0x00, 0x00, si[0], si[9], si[10], (byte) (si[11] + 1), (byte) (si[12] + 1), si[13] };
		}
		}
	}
}
