package com.sunmi.reader.sim;

import java.util.Arrays;

/**
 * Stand-in (stubs/): the simulated T10's RF field and the contactless cards in it. It answers the
 * 0x04xx commands of t10.md §5.4 and §5.5 from its own state (field on or off, the type A card that
 * answered the last request and how many of its cascade levels are selected, the ISO14443-4 card
 * activated) and from the cards themselves (UID, ATQA, SAK, halt, Mifare authentication and memory,
 * RATS answer, APDUs). With no card to answer, or the field off, a command fails.
 */
public class SimT10Rf {
	/** The most reply data one frame carries (payload CMD CMD SEQ data of at most 1024 bytes, t10.md §2). */
	private static final int MAX_DATA = 1021;

	private final SimT10 reader;
	private boolean field;
	/** The type A card that answered the last request (REQA or WUPA), or null. */
	private TypeACard card;
	/** Cascade levels of card selected so far, and the level of the last anticollision. */
	private int selectedLevels, collided;
	/** The card in the ISO14443-4 protocol state (a CpuACard or a CpuBCard), or null. */
	private Card active;

	public SimT10Rf(SimT10 reader) {
		this.reader = reader;
	}

	/** data: the request data after CMD SEQ; returns the reply data after 00 00 SEQ, or null for a failure. */
	public synchronized byte[] handle(int cmd, byte[] data) {
		if (cmd == 0x0400 || cmd == 0x040D) {
			power(cmd == 0x0400);
			return new byte[0];
		}
		if (!field)
			return null;
		switch (cmd) {
		case 0x0401:
		case 0x0433:
			return request(data);
		case 0x0402:
		case 0x0434:
			return anticollision(level(data), cmd == 0x0434);
		case 0x0403:
			return select(level(data), null);
		case 0x0435:
			return select(level(data), data);
		case 0x040C:
			if (!isSelected())
				return null;
			card.halt();
			deselect();
			return new byte[0];
		case 0x0410:
			return activate();
		case 0x0411:
			return apdu(data);
		case 0x0420:
			return identity();
		default:
			return memory(cmd, data);
		}
	}

	/** Field on or off: either way the cards lose power, so they wake from halt and forget their state. */
	private void power(boolean on) {
		field = on;
		deselect();
		for (Card c : reader.cards()) {
			if (c instanceof TypeACard)
				((TypeACard) c).wake();
			else if (c instanceof CpuBCard)
				((CpuBCard) c).wake();
		}
	}

	/** The card talked to drops back to idle: a Mifare card forgets its authentication (a refused auth drops it). */
	private void deselect() {
		if (card instanceof MifareClassicCard)
			((MifareClassicCard) card).auth(-1, false, null);
		card = null;
		selectedLevels = collided = 0;
		active = null;
	}

	/**
	 * REQA (26) reaches the first card not halted, WUPA (52) the first of all, waking it from halt: its
	 * ATQA. The card talked to before drops back to idle.
	 */
	private byte[] request(byte[] data) {
		if (data.length < 1 || (data[0] != 0x26 && data[0] != 0x52))
			return null;
		deselect();
		for (Card c : reader.cards()) {
			if (c instanceof TypeACard && (data[0] == 0x52 || !((TypeACard) c).halted)) {
				card = (TypeACard) c;
				card.wake();
				return card.atqa();
			}
		}
		return null;
	}

	/** Cascade level 1, 2 or 3 of the select code 93, 95 or 97; 0 for another. */
	private static int level(byte[] data) {
		if (data.length < 1)
			return 0;
		switch (data[0] & 0xFF) {
		case 0x93:
			return 1;
		case 0x95:
			return 2;
		case 0x97:
			return 3;
		default:
			return 0;
		}
	}

	private static int levels(byte[] uid) {
		return uid.length <= 4 ? 1 : uid.length <= 7 ? 2 : 3;
	}

	/** The 4 UID bytes of a cascade level: a cascade tag 88 and 3 UID bytes on every level but the last. */
	private static byte[] part(byte[] uid, int level) {
		byte[] p = new byte[4];
		if (level == levels(uid)) {
			System.arraycopy(uid, uid.length - 4, p, 0, 4);
		} else {
			p[0] = (byte) 0x88;
			System.arraycopy(uid, 3 * (level - 1), p, 1, 3);
		}
		return p;
	}

	/** The next cascade level's UID bytes; the "Dtu" form puts their count first. */
	private byte[] anticollision(int level, boolean dtu) {
		if (card == null || level == 0 || level != selectedLevels + 1 || level > levels(card.uid()))
			return null;
		collided = level;
		byte[] p = part(card.uid(), level);
		return dtu ? Card.concat(new byte[] { 4 }, p) : p;
	}

	/**
	 * Selects the next cascade level: after its anticollision, or (the "Dtu" form: cmd0, uidlen, uid)
	 * with the level's UID bytes given, which the card must match; that form answers the SAK, with
	 * the cascade bit 04 while levels remain.
	 */
	private byte[] select(int level, byte[] data) {
		if (card == null || level == 0 || level != selectedLevels + 1 || level > levels(card.uid()))
			return null;
		if (data == null ? collided != level : data.length < 6 || data[1] != 4
				|| !Arrays.equals(part(card.uid(), level), Arrays.copyOfRange(data, 2, 6)))
			return null;
		selectedLevels = level;
		if (data == null)
			return new byte[0];
		return new byte[] { (byte) (isSelected() ? card.sak() : 0x04) };
	}

	private boolean isSelected() {
		return card != null && selectedLevels == levels(card.uid());
	}

	/**
	 * Mifare auth and block commands (0404-040B) on the selected Mifare Classic or Ultralight card; a
	 * block write carries 4 bytes (an Ultralight page) or 16. A refusal sends the card back to idle.
	 */
	private byte[] memory(int cmd, byte[] data) {
		int need = cmd == 0x0404 ? 8 : cmd == 0x0405 || cmd == 0x0408 ? 1
				: cmd == 0x040B ? 2 : 5;
		if (cmd < 0x0404 || cmd > 0x040B || !isSelected() || data.length < need)
			return null;
		int block = data[cmd == 0x0404 ? 1 : 0] & 0xFF;
		byte[] reply = null;
		if (card instanceof UltralightCard) {
			UltralightCard u = (UltralightCard) card;
			if (cmd == 0x0405)
				reply = u.read(block);
			else if (cmd == 0x0406 && u.write(block, Arrays.copyOfRange(data, 1, data.length)))
				reply = new byte[0];
		} else if (card instanceof MifareClassicCard) {
			MifareClassicCard m = (MifareClassicCard) card;
			int value = need != 5 ? 0
					: (data[1] & 0xFF) << 24 | (data[2] & 0xFF) << 16 | (data[3] & 0xFF) << 8 | (data[4] & 0xFF);
			boolean done = false;
			switch (cmd) {
			case 0x0404:
				done = (data[0] == 0x60 || data[0] == 0x61)
						&& m.auth(block, data[0] == 0x61, Arrays.copyOfRange(data, 2, 8));
				break;
			case 0x0405:
				reply = m.read(block);
				break;
			case 0x0406:
				done = m.write(block, Arrays.copyOfRange(data, 1, data.length));
				break;
			case 0x0407:
				done = m.initValue(block, value);
				break;
			case 0x0408:
				Integer v = m.readValue(block);
				if (v != null)
					reply = new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), v.byteValue() };
				break;
			case 0x0409:
				done = m.addValue(block, value);
				break;
			case 0x040A:
				done = m.addValue(block, -value);
				break;
			default:
				done = m.copyValue(block, data[1] & 0xFF);
				break;
			}
			if (done)
				reply = new byte[0];
		}
		if (reply == null)
			deselect();
		return reply;
	}

	/**
	 * ISO14443-4 reset: the field is reset, then a type A CPU card is activated (request, cascade,
	 * RATS: type 0A, its UID and ATS) or else a type B one (REQB, ATTRIB: type 0B, its PUPI, and its
	 * application data and protocol info in the place of the ATS).
	 */
	private byte[] activate() {
		power(true);
		for (Card c : reader.cards()) {
			if (c instanceof CpuACard) {
				card = (CpuACard) c;
				selectedLevels = levels(card.uid());
				active = c;
				byte[] uid = card.uid();
				byte[] ats = ((CpuACard) c).ats();
				return Card.concat(new byte[] { 0x0A, (byte) uid.length }, uid, new byte[] { (byte) ats.length }, ats);
			}
		}
		for (Card c : reader.cards()) {
			if (c instanceof CpuBCard) {
				CpuBCard b = (CpuBCard) c;
				active = b;
				byte[] info = Card.concat(b.appData(), b.protocolInfo());
				return Card.concat(new byte[] { 0x0B, 4 }, b.pupi(), new byte[] { (byte) info.length }, info);
			}
		}
		return null;
	}

	/** len BE16, APDU → len BE16, response, from the activated card. */
	private byte[] apdu(byte[] data) {
		if (active == null || data.length < 2)
			return null;
		int n = (data[0] & 0xFF) << 8 | (data[1] & 0xFF);
		if (n == 0 || data.length < 2 + n)
			return null;
		byte[] cmd = Arrays.copyOfRange(data, 2, 2 + n);
		return counted(active instanceof CpuACard ? ((CpuACard) active).apdu(cmd) : ((CpuBCard) active).apdu(cmd));
	}

	/** The reader activates a type B card and reads its identity data: len BE16, data; fails for a card with none. */
	private byte[] identity() {
		for (Card c : reader.cards()) {
			if (c instanceof CpuBCard) {
				power(true);
				active = c;
				byte[] id = ((CpuBCard) c).idData();
				return id.length == 0 ? null : counted(id);
			}
		}
		return null;
	}

	/** len BE16, data; a reply too long for one frame is refused. */
	private static byte[] counted(byte[] data) {
		if (data.length + 2 > MAX_DATA)
			return null;
		return Card.concat(new byte[] { (byte) (data.length >> 8), (byte) data.length }, data);
	}
}
