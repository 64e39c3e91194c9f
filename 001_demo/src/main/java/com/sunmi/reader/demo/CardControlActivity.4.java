package com.sunmi.reader.demo;

import android.app.Activity;

import com.sunmi.reader.usbhid.SunmiReader;

import java.util.Arrays;

/**
 * Demo screen that polls a reader for ISO14443B, Felica and ISO15693 cards. For each type it
 * appends results as text to one of three char buffers, each with its own running length.
 */
public class CardControlActivity extends Activity{
	/**
	 * One shared reader instance, created with the class and used by every check method.
	 */
	public static SunmiReader sunmireader = new SunmiReader();
	
	/**
	 * Bit flags per card type found: 0x02 ISO14443B, 0x04 Felica, 0x08 ISO15693.
	 */
	private char tag;			//scan card tag
	private int totallen; 		
	private char[] totaltext;
	
	private int totallenerror;
	private char[] totaltexterror;
	private int totallenlog;
	private char[] totaltextlog;
	private String texttemp;
	private int ret;
	/*reader type*/
	private byte[] type;	
	
	/*for ISO14443B*/
	private static byte[]pupi;
    private static byte[]appField;
    private static byte[]protocol;
    
    /*for Felica*/
    private static byte[]felicauid;
    
    /*for ISO15693*/
    private static byte[]iso15693uid;
    
    private String data;
    private String rand;
    private String writedata;
    
	/**
	 * Returns -1 when the protocol is unsupported or no card is found, and 0 otherwise, including
	 * after a failed exchange. The output buffers are not bounds-checked, so they must hold all
	 * appended text.
	 */
	public int ISO14443BCheckCard()
	{
		byte[]tmppupi = new byte[4];
        byte[]tmpappField = new byte[4];
        byte[]tmpprotocol = new byte[4];
        // R321ST readers get up to three detection attempts
        if((type[0] == 'R') && (type[1] == '3') && (type[2] == '2') && (type[3] == '1') && (type[4] == 'S') && (type[5] == 'T'))
		{
        	// Stop at the first non-negative result; after three failures the last error code is
        	// kept.
        	for(int i = 0; i < 3; i++)
        	{
		   		ret = sunmireader.iso14443BCheckCard((byte)0, tmppupi, tmpappField, tmpprotocol);
		   		if(ret >= 0)
		   			break;
        	}
		}
        else
        	ret = sunmireader.iso14443BCheckCard((byte)0, tmppupi, tmpappField, tmpprotocol);
        // A result of -7 is reported as the reader not supporting ISO14443B; that note goes to the
        // error buffer, not the log.
        if(ret == -7)
        {
        	texttemp = "读写器不支持ISO14443B协议\n";
			// Each message copies its chars at the current length, then advances it, so the text
			// accumulates in order.
			System.arraycopy(texttemp.toCharArray(), 0, totaltexterror, totallenerror, texttemp.length());
			totallenerror += texttemp.length();
			return -1;
        }
        else if(ret == 0)
		{
        	// same card as last time: skip it unless all of its data is zero
        	if(Arrays.equals(appField, tmpappField) && Arrays.equals(pupi, tmppupi) && Arrays.equals(protocol, tmpprotocol))
        	{
        		if(pupi[0] != 0 || pupi[1] != 0 || pupi[2] != 0 || pupi[3] != 0)
        			return 0;
        		if(appField[0] != 0 || appField[1] != 0 || appField[2] != 0 || appField[3] != 0)
        			return 0;
        		if(protocol[0] != 0 || protocol[1] != 0 || protocol[2] != 0 || protocol[3] != 0)
        			return 0;
        	}
        	// Store the new card before any reporting, so the next poll sees it as a repeat even
        	// if the exchange below fails.
        	System.arraycopy(tmpappField, 0, appField, 0, appField.length);
        	System.arraycopy(tmppupi, 0, pupi, 0, pupi.length);
        	System.arraycopy(tmpprotocol, 0, protocol, 0, protocol.length);
        	sunmireader.beepTime('d');
        	
        	//log
        	texttemp = "\n开始寻找非接ISO14443B的卡";
			System.arraycopy(texttemp.toCharArray(), 0, totaltextlog, totallenlog, texttemp.length());
			totallenlog += texttemp.length();
			DisplayShow(totaltextlog,totallenlog);
			
        	texttemp = "2. 寻找到PUPI为";
			System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
			totallen += texttemp.length();
        	texttemp = BytestoHexString(tmppupi,tmppupi.length);
        	System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
			totallen += texttemp.length();
			texttemp = "，应用信息为";
			System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
			totallen += texttemp.length();
        	texttemp = BytestoHexString(tmpappField,tmpappField.length);
        	System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
			totallen += texttemp.length();
			texttemp = "，协议信息为";
			System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
			totallen += texttemp.length();
        	texttemp = BytestoHexString(tmpprotocol,tmpprotocol.length);
        	System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
			totallen += texttemp.length();
        	texttemp = "的卡片\n";
			System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
			totallen += texttemp.length();
			texttemp = "卡片协议类型：ISO14443B\n";
			System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
			totallen += texttemp.length();
			
			texttemp = "3. 开始操作卡片：\n";
			System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
			totallen += texttemp.length();
			texttemp = "开始APDU透传数据：\n";
			System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
			totallen += texttemp.length();
			byte[]cmd = HexStringtoBytes("05000000");
			texttemp = "APDU发送：";
			System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
			totallen += texttemp.length();
			texttemp = BytestoHexString(cmd,cmd.length);
			System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
			totallen += texttemp.length();
			byte[]rsp = new byte[1024];
			// The same six-byte type check as above picks the DTU call for that reader and the
			// APDU call for others.
			if((type[0] == 82) && (type[1] == 51) && (type[2] == 50) && (type[3] == 49) && (type[4] == 83) && (type[5] == 84))
			    ret = sunmireader.iso14443BDtu(cmd, (byte)cmd.length, rsp);
			else
				ret = sunmireader.iso14443BAPDU(cmd, (byte)cmd.length, rsp);
			if(ret < 0)
			{
				if(ret == -7)
					texttemp = "\n读写器不支持该指令";
				else{
					if((type[0] == 82) && (type[1] == 51) && (type[2] == 50) && (type[3] == 49) && (type[4] == 83) && (type[5] == 84))
						texttemp = "\nDTU发送失败";
					else
						texttemp = "\nAPDU发送失败";
				}
				System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
				totallen += texttemp.length();
				DisplayShow(totaltext,totallen);
				// Bit 0x02 marks the ISO14443B card as handled even when the exchange fails, so
				// callers see a card was found.
				tag |= 0x02;
				return 0;
			}
			texttemp = "\nAPDU接收：";
			System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
			totallen += texttemp.length();
			// ret is the response length here, so only the bytes the reader filled in are shown.
			texttemp = BytestoHexString(rsp,ret);
			System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
			totallen += texttemp.length();
			DisplayShow(totaltext,totallen);
			// Halt only after a successful exchange; the failure path returns above without it.
			sunmireader.iso14443BHalt();
			tag |= 0x02;
		}
		else{
			//log
			texttemp = "\n开始寻找非接ISO14443B的卡";
			System.arraycopy(texttemp.toCharArray(), 0, totaltextlog, totallenlog, texttemp.length());
			totallenlog += texttemp.length();
			DisplayShow(totaltextlog,totallenlog);
			// Only bit 0x02 is cleared; tag is a 16-bit char, so the mask keeps every other
			// card-type bit.
			tag &= 0xFFFD;
			texttemp = "\n未寻找到非接ISO14443B的卡\n"; 
			System.arraycopy(texttemp.toCharArray(), 0, totaltextlog, totallenlog, texttemp.length());
			totallenlog += texttemp.length();
			DisplayShow(totaltextlog,totallenlog);
			return -1;
		}
		return 0;
	}
	
	/**
	 * Same flow as ISO14443BCheckCard, but only the UID is used to detect a repeated card, and the
	 * result bit is 0x04.
	 */
	public int FelicaCheckCard()
	{
		byte[]uid = new byte[16];
        if((type[0] == 82) && (type[1] == 51) && (type[2] == 50) && (type[3] == 49) && (type[4] == 83) && (type[5] == 84))
		{
        	for(int i = 0; i < 3; i++)
        	{
		   		ret = sunmireader.felicaCheckCard((byte)0, uid);
		   		if(ret >= 0)
		   			break;
        	}
		}
        else
        	ret = sunmireader.felicaCheckCard((byte)0, uid);
        if(ret == -7)
        {
        	texttemp = "读写器不支持ISO18092协议\n";
			System.arraycopy(texttemp.toCharArray(), 0, totaltexterror, totallenerror, texttemp.length());
			totallenerror += texttemp.length();
			return -1;
        }
        else if(ret == 0)
		{
        	// A UID equal to the stored one means the same card is still present, so nothing is
        	// reported or beeped.
        	if(Arrays.equals(felicauid, uid))
        		return 0;
        	System.arraycopy(uid, 0, felicauid, 0, felicauid.length);
        	sunmireader.beepTime('d');
        	//log
        	texttemp = "\n开始寻找非接Felica卡";
			System.arraycopy(texttemp.toCharArray(), 0, totaltextlog, totallenlog, texttemp.length());
			totallenlog += texttemp.length();
			DisplayShow(totaltextlog,totallenlog);
			
        	texttemp = "2. 寻找到UID为";
			System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
			totallen += texttemp.length();
        	texttemp = BytestoHexString(uid,uid.length);
        	System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
			totallen += texttemp.length();
        	texttemp = "的卡片\n";
			System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
			totallen += texttemp.length();
			texttemp = "卡片协议类型：ISO18092，卡片类型：Felica卡\n";
			System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
			totallen += texttemp.length();
			texttemp = "3. 开始操作卡片：\n";
			System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
			totallen += texttemp.length();
			
			byte[]cmd = new byte[256];
			byte[]rsp = new byte[1024];
			texttemp = "开始透传用户帧数据：\n";
			System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
			totallen += texttemp.length();
			String data = "00FFFF0000";
			// Two hex digits per byte: "00FFFF0000" has 10 chars, so 5 bytes are sent.
			byte datalen = (byte)(data.length() / 2);
			System.arraycopy(HexStringtoBytes(data), 0, cmd, 0, datalen);
			texttemp = "透传用户帧数据发送：";
			System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
			totallen += texttemp.length();
			texttemp = BytestoHexString(cmd,datalen);
			System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
			totallen += texttemp.length();
			ret = sunmireader.felicaDtu(cmd, datalen, rsp);
			if(ret < 0)
			{
				if(ret == -7)
					texttemp = "\n读写器不支持ISO18092协议";
				else
					texttemp = "\n透传用户帧数据失败";
				System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
				totallen += texttemp.length();
				DisplayShow(totaltext,totallen);
				// The card stays marked as handled even when the frame exchange fails.
				tag |= 0x04;
				return 0;
			}
			texttemp = "\n透传用户帧数据接收：";
			System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
			totallen += texttemp.length();
			texttemp = BytestoHexString(rsp,ret);
			System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
			totallen += texttemp.length();
			DisplayShow(totaltext,totallen);
			tag |= 0x04;
		}
		else{
			//log
			texttemp = "\n开始寻找非接Felica卡";
			System.arraycopy(texttemp.toCharArray(), 0, totaltextlog, totallenlog, texttemp.length());
			totallenlog += texttemp.length();
			DisplayShow(totaltextlog,totallenlog);
			// Clears only the Felica bit 0x04.
			tag &= 0xFFFB;
			texttemp = "\n未寻找到非接Felica卡\n"; 
			System.arraycopy(texttemp.toCharArray(), 0, totaltextlog, totallenlog, texttemp.length());
			totallenlog += texttemp.length();
			DisplayShow(totaltextlog,totallenlog);
			return -1;
		}
		return 0;
	}
	
	/**
	 * Reads block 0x01, writes new data to it, then reads it back so both values are shown. Any
	 * failing step marks bit 0x08 and returns 0.
	 */
	public int ISO15693CheckCard()
	{
		byte[]uid = new byte[8];
        if((type[0] == 82) && (type[1] == 51) && (type[2] == 50) && (type[3] == 49) && (type[4] == 83) && (type[5] == 84))
		{
        	for(int i = 0; i < 3; i++)
        	{
		   		ret = sunmireader.iso15693CheckCard(false, uid);
		   		if(ret >= 0)
		   			break;
        	}
		}
        else
        	ret = sunmireader.iso15693CheckCard(false, uid);
        if(ret == -7)
        {
        	texttemp = "读写器不支持ISO15693协议\n";
			System.arraycopy(texttemp.toCharArray(), 0, totaltexterror, totallenerror, texttemp.length());
			totallenerror += texttemp.length();
			return -1;
        }
        else if(ret == 0)
		{
        	// Same repeat-card rule as Felica, keyed on the 8-byte UID.
        	if(Arrays.equals(iso15693uid, uid))
        		return 0;
        	System.arraycopy(uid, 0, iso15693uid, 0, iso15693uid.length);
        	sunmireader.beepTime('d');
        	//log
        	texttemp = "\n开始寻找非接ISO15693的卡";
			System.arraycopy(texttemp.toCharArray(), 0, totaltextlog, totallenlog, texttemp.length());
			totallenlog += texttemp.length();
			DisplayShow(totaltextlog,totallenlog);
			
        	texttemp = "2. 寻找到UID为";
			System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
			totallen += texttemp.length();
        	texttemp = BytestoHexString(uid,uid.length);
        	System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
			totallen += texttemp.length();
        	texttemp = "的卡片\n";
			System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
			totallen += texttemp.length();
			texttemp = "卡片协议类型：ISO15693\n";
			System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
			totallen += texttemp.length();
			texttemp = "3. 开始操作卡片：\n";
			System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
			totallen += texttemp.length();
			
			texttemp = "开始读取块数据：\n读取块首地址为0x01，块数目：1，\n";
			System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
			totallen += texttemp.length();
			// Sized for one 4-byte block; the second read reuses this array.
			byte[]readblock = new byte[4];
			ret = sunmireader.iso15693ReadBlock(uid, (byte)0x01, readblock);
			if(ret < 0){
				texttemp = "读取数据失败";
				System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
				totallen += texttemp.length();
				DisplayShow(totaltext,totallen);
				tag |= 0x08;
				return 0;
			}
			texttemp = "读取数据成功，数据为";
			System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
			totallen += texttemp.length();
			texttemp = BytestoHexString(readblock,readblock.length);
			System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
			totallen += texttemp.length();
			texttemp = "\n开始写入块数据：\n写入块首地址为0x01，块数目：1，写入数据为：";
			System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
			totallen += texttemp.length();
			byte[]writeblock = new byte[4];
			data = "01020304";
			rand = String.valueOf(Rand());
			// mix the random digits into the tail of the default block data
			if(rand.length() < data.length())
			{
				writedata = data.substring(0, data.length()- rand.length());
				writedata += rand;
			}
			else
				writedata = rand.substring(0, data.length());
			data = writedata;
			// Eight hex digits fill exactly the 4-byte block.
			System.arraycopy(HexStringtoBytes(data), 0, writeblock, 0, writeblock.length);
			texttemp = BytestoHexString(writeblock,writeblock.length);
			System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
			totallen += texttemp.length();
			ret = sunmireader.iso15693WriteBlock(uid, (byte)0x01, writeblock);
			if(ret < 0){
				texttemp = "，写入数据失败";
				System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
				totallen += texttemp.length();
				DisplayShow(totaltext,totallen);
				tag |= 0x08;
				return 0;
			}
			texttemp = "，写入数据成功\n";
			System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
			totallen += texttemp.length();
			texttemp = "开始读取块数据：\n读取块首地址为0x01，块数目：1，\n";
			System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
			totallen += texttemp.length();
			// Reading back after the write shows whether the new data was stored.
			ret = sunmireader.iso15693ReadBlock(uid, (byte)0x01, readblock);
			if(ret < 0){
				texttemp = "读取数据失败";
				System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
				totallen += texttemp.length();
				DisplayShow(totaltext,totallen);
				tag |= 0x08;
				return 0;
			}
			texttemp = "读取数据成功，数据为";
			System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
			totallen += texttemp.length();
			texttemp = BytestoHexString(readblock,readblock.length);
			System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
			totallen += texttemp.length();
			DisplayShow(totaltext,totallen);
			tag |= 0x08;
		}
		else{
			//log
			texttemp = "\n开始寻找非接ISO15693的卡";
			System.arraycopy(texttemp.toCharArray(), 0, totaltextlog, totallenlog, texttemp.length());
			totallenlog += texttemp.length();
			DisplayShow(totaltextlog,totallenlog);
			// Clears only the ISO15693 bit 0x08.
			tag &= 0xFFF7;
			texttemp = "\n未寻找到非接ISO15693的卡\n";
			System.arraycopy(texttemp.toCharArray(), 0, totaltextlog, totallenlog, texttemp.length());
			totallenlog += texttemp.length();
			DisplayShow(totaltextlog,totallenlog);
			return -1;
		}
		return 0;
	}
	
}
