package com.sunmi.reader.usbhid;

/**
 * Mask each length with & 0xFF, since a stored 200 reads as -56.
 */
public class TrackData {
	public byte len1;// track1 data length
	public byte[] trackdata1;
	public byte len2;// track2 data length
	public byte[] trackdata2;
	public byte len3;// track3 data length
	public byte[] trackdata3;
}
