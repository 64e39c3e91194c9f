package com.sunmi.reader.sim;

/**
 * Stand-in (stubs/): plugs the simulated reader named by the start's {@code reader} property in,
 * holding the cards of its {@code card} property.
 */
public final class SimReaders {
	private SimReaders() {
	}

	/** reader: none, t10, t10win, um002 or acr1281u; cards: as Cards.parse takes them. */
	public static SimDevice plug(String reader, String cards) {
		switch (reader) {
		case "none":
			if (!cards.isEmpty())
				throw new IllegalArgumentException("cards need a reader: " + cards);
			return null;
		case "t10":
			return SimT10.plug(Cards.parse(cards), false);
		case "t10win":
			return SimT10.plug(Cards.parse(cards), true);
		default:
			throw new IllegalArgumentException("unknown reader: " + reader);
		}
	}
}
