/*
 * Plain holder of two guard-time bytes, with no methods or checks.
 */
package com.sunmi.reader.usbhid;

public class Acr1281UGuardTime {
	public byte icctime; // etu
	public byte samtime; // etu
}
