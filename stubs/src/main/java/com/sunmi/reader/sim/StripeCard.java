package com.sunmi.reader.sim;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in (stubs/): a magnetic-stripe card ("stripe") holding three tracks of text.
 */
public class StripeCard extends Card {
	private final String[] tracks;

	/** Each track's text; null for an empty track. */
	public StripeCard(String track1, String track2, String track3) {
		super("stripe");
		tracks = new String[] { track1 == null ? "" : track1, track2 == null ? "" : track2, track3 == null ? "" : track3 };
	}

	/** Track n (1..3) as ASCII bytes; empty when the track holds nothing. */
	public byte[] track(int n) {
		return tracks[n - 1].getBytes(StandardCharsets.US_ASCII);
	}
}
