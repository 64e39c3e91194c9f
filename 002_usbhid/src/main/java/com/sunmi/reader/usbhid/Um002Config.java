package com.sunmi.reader.usbhid;

public class Um002Config {
	/**
	 * readerAddr is a 16-bit unsigned char, unlike the byte fields around it.
	 */
	public char readerAddr;
	/**
	 * This is an index, not a rate: 3 selects 115200.
	 */
	public byte baudrate;// 0: 9600 1:19200 2:57600 3: 115200
	public byte workMode;// 0:ISO14443A 1:ISO15693 2:ISO14443A/ISO15693
	public byte cmdMode;// command mode:0
						// Transparent mode:1
	public byte afiCtrl; // 0: disable
							// 1: enable
	public byte afi; // 0x00
	public byte tagStatus; // 0x00 : Auto find card
							// 0xFF: For both cards poweron together
							// 0x: For commnunication with the card in the sector
							// : Disable poweron and search card
	public byte beepStatus; // 0: disable
							// 1: enable
	public byte uidSendMode;// 0: uid never sent
							// 1: uid always sent
							// 2: send uid once by auto powered on
}
