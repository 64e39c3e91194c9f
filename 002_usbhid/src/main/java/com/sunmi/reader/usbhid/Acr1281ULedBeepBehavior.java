package com.sunmi.reader.usbhid;

/**
 * Each field is one flag, 0 or 1, as Acr1281U.setLedBeepBehavior takes it and getLedBeepBehavior
 * reads it back.
 */
public class Acr1281ULedBeepBehavior {
	public byte cardled; // d4: insert or remove led
						// d5: red led
						// d6: green led

	public byte iccled; // d0~d3: reset
						// d4: remove
						// d5: insert
						// d6: bit:1: green led
						// 0: red led
						// d7 : 1: generate led
						// 0: add memory led
	public byte piccled;// d0~d3: reset
						// d4: deactive
						// d5: activate
						// d6: select
						// d4~d6: 000: Red led
						// 001: Yellow led
						// 010: Green led
						// 100: ON
						// 101: OFF

	
	public byte piccbeep;// d0: 0: remove, 1: activate
						// d1:0: deactivate, 1: select
						// d2:1: error
	public byte iccpiccbeep;
	// d0: 0: insert, 1: remove
	// d1: 0: remove, 1: inserte
	// d2: 0: powered down, 1: power up
	public byte cardbeep;// d0: 0: mos power on beep Power up, 
						//1: power down, 
						//2: removed,
						//3: error ATR, 
						//4: 14443 A/B activated
	public byte rc531beep;
	// d0: 0: F/W and RC531 init. fail,
	//1: init. success
}
