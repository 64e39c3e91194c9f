/*
 * Public holder pairing a reserved byte array, initially null, with a count byte.
 */
package com.sunmi.reader.usbhid;

public class Acr1281USLE4428and5528ErrCnt {
	public byte[] dummy;// RFU
	public byte cnt;
}
