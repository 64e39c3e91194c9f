package com.sunmi.reader.usbhid;

public class Acr1281USLE4442and5542ErrCnt {
	//before power down every result wrong, the data of S_SLE4442
	//and S_SLE5542 will be set. This value indicate how many time
	//will not write the correct data into the SLE4442 or SLE5542
	public byte[] dummy;//RFU
	/**
	 * cnt is signed in Java; read it with & 0xFF to get 0-255.
	 */
	public byte cnt;
}
