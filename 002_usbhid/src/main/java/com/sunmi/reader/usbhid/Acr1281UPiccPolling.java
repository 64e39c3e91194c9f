package com.sunmi.reader.usbhid;

/**
 * As Acr1281U.setPiccPolling takes them and getPiccPolling reads them back: each flag 0 or 1,
 * piccinterval 0 to 3.
 */
public class Acr1281UPiccPolling {
	// bit7: disable 106Kpbs
	// bit6: disable 18Kpbs
	// bit5: disable 214Kbps
	// bit4: disable 424Kbps
	// bit3~bit2: polling intervale(x500ms) bit3 = 1 disable Check card
	// bit0: Disable auto ISO14443-4 card selection
	public byte piccpolling;
	public byte activatepicc;
	public byte nopiccclose;
	public byte noinactiveclose;
	public byte piccinterval;
	public byte ISO14443a4;
}
