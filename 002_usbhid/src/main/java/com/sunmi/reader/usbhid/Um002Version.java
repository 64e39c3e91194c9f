/*
 * Three length-and-array pairs; arrays start null and lengths aren't checked against them.
 */
package com.sunmi.reader.usbhid;

public class Um002Version {
	public byte typelen;
	public byte[] type;
	public byte svlen;
	public byte[] sv;
	public byte hvlen;
	public byte[] hv;
}
