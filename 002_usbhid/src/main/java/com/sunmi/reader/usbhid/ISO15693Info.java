package com.sunmi.reader.usbhid;

/**
 * Type5 info, blocknum*blocksize=bytes
 * 
 */
public class ISO15693Info {
	public byte ic;
	public byte infoFlag;
	/**
	 * Mask blockNum and blockSize with & 0xFF before multiplying; 28 x 4 = 112 bytes.
	 */
	public byte blockNum;
	public byte blockSize;
	public byte afi;// AFI
	public byte dsfid;// DSFID
}
