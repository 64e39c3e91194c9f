/*
 * Groups a type byte with UID and RATS arrays, each with its own length byte.
 */
package com.sunmi.reader.usbhid;

public class T10ISO14443ResetInfo {
	public byte type; // 0: ISO14443-3A, 1:ISO14443-3B
	public byte uidlen;
	public byte[] uid;
	public byte ratslen; // ISO14443-4
	public byte[] rats;
}
