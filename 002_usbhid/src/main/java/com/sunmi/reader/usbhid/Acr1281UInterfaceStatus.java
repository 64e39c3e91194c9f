/*
 * Groups three public status bytes, with no methods or validation.
 */
package com.sunmi.reader.usbhid;

public class Acr1281UInterfaceStatus {
	public byte iccstatus; // iccstatus
	public byte piccstatus; // piccstatus
	public byte samstatus; // samstatus
}
