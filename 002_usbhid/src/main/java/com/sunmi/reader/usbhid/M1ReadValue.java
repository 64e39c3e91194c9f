/*
 * Mutable holder of one signed 32-bit int, zero until assigned.
 */
package com.sunmi.reader.usbhid;

public class M1ReadValue {
	public int value;// val
}
