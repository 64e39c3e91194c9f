package com.sunmi.reader.usbhid;

/**
 * Only d0 is given a meaning here; test it with & 0x01 so the other bits are ignored.
 */
public class Acr1281U616COption {
	public byte iccoption;// d0: on/off
	public byte samoption;// d0 : 1 active, 0 deactive
}
