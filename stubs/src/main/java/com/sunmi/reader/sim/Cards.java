/*
 * Parses a ';'-separated spec into simulated cards: each entry is a type and comma-separated
 * key=value options, checked against the options that type takes, with uid, data and psc decoded
 * from hex. Blank entries are skipped and a null spec gives an empty list; the class also supplies
 * the hex and bytes conversions the tests use.
 */
package com.sunmi.reader.sim;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in (stubs/): builds the simulated cards the start's {@code card} property names.
 */
public final class Cards {
	private static final Set<String> AT24C = Set.of("at24c01", "at24c02", "at24c04", "at24c08", "at24c16", "at24c32",
			"at24c64", "at24c128", "at24c256", "at24c512", "at24c1024");

	private Cards() {
	}

	/**
	 * spec: zero or more cards separated by ';', each {@code TYPE[,uid=HEX][,data=HEX][,psc=HEX]
	 * [,track1=TEXT][,track2=TEXT][,track3=TEXT]}. An unknown type, an option the type does not take
	 * or a malformed value is refused with an IllegalArgumentException naming it.
	 */
	public static List<Card> parse(String spec) {
		List<Card> cards = new ArrayList<>();
		if (spec == null)
			return cards;
		for (String entry : spec.split(";")) {
			if (!entry.isBlank())
				cards.add(card(entry.trim()));
		}
		return cards;
	}

	private static Card card(String entry) {
		String[] parts = entry.split(",");
		String type = parts[0].trim();
		Map<String, String> options = new HashMap<>();
		for (int i = 1; i < parts.length; i++) {
			int eq = parts[i].indexOf('=');
			if (eq < 0 || options.put(parts[i].substring(0, eq).trim(), parts[i].substring(eq + 1)) != null)
				throw new IllegalArgumentException("malformed option of " + type + ": " + parts[i]);
		}
		Set<String> takes = switch (type) {
		case "m1", "m1s70", "ultralight", "cpub", "iso15693" -> Set.of("uid", "data");
		case "cpua", "felica" -> Set.of("uid");
		case "cpu", "sam" -> Set.of();
		case "sle4442", "sle4428", "at88sc102", "at88sc1604" -> Set.of("psc", "data");
		case "at45db" -> Set.of("data");
		case "stripe" -> Set.of("track1", "track2", "track3");
		default -> {
			if (!AT24C.contains(type))
				throw new IllegalArgumentException("unknown card type: " + type);
			yield Set.of("data");
		}
		};
		for (String key : options.keySet())
			if (!takes.contains(key))
				throw new IllegalArgumentException("card type " + type + " takes no option " + key);
		byte[] uid = hexOption(options, "uid");
		byte[] data = hexOption(options, "data");
		byte[] psc = hexOption(options, "psc");
		return switch (type) {
		case "m1", "m1s70" -> new MifareClassicCard(type, uid, data);
		case "ultralight" -> new UltralightCard(uid, data);
		case "cpua" -> new CpuACard(uid);
		case "cpub" -> new CpuBCard(uid, data);
		case "felica" -> new FelicaCard(uid);
		case "iso15693" -> new Iso15693Card(uid, data);
		case "cpu", "sam" -> new CpuCard(type);
		case "sle4442" -> new Sle4442Card(psc, data);
		case "sle4428" -> new Sle4428Card(psc, data);
		case "at88sc102", "at88sc1604" -> new At88scCard(type, psc, data);
		case "at45db" -> new At45dbCard(data);
		case "stripe" -> new StripeCard(options.get("track1"), options.get("track2"), options.get("track3"));
		default -> new At24cCard(type, data);
		};
	}

	private static byte[] hexOption(Map<String, String> options, String key) {
		String value = options.get(key);
		if (value == null)
			return null;
		if (value.isEmpty() || value.length() % 2 != 0 || !value.matches("[0-9A-Fa-f]*"))
			throw new IllegalArgumentException(key + " is not hex bytes: " + value);
		return bytes(value);
	}

	/** Hex digits (even count) → bytes. */
	public static byte[] bytes(String hex) {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	/** Bytes → upper-case hex digits, two a byte. */
	public static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b)
			s.append(String.format("%02X", x));
		return s.toString();
	}
}
