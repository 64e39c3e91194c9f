/*
 * Two public LED bytes, red and green, with no range checks.
 */
package com.sunmi.reader.usbhid;

public class Acr1281ULedStatus {
	public byte red;// bit2~bit0
	public byte green;// bit1~bit0
}
