package com.sunmi.reader.demo;

import android.app.Activity;

import com.sunmi.reader.usbhid.SunmiReader;

public class CardControlActivity extends Activity{

	public static SunmiReader sunmireader = new SunmiReader();
	private char tag;
	private char[] totaltext;
	private char[] totaltextbak;
	private char[] totaltextlog;
	private int totallen;
	private int totallenbak;
	private int totallenlog;
	private String texttemp;
	private String data;
	private String rand;
	private String writedata;
	private byte[] type;
	private byte sle4442tag;
	private byte sle4428tag;
	private int ret;
	
	/**
	 * Returns 0 when a SAM card powered up in one of slots 2..5, otherwise -1. Progress goes to
	 * totaltextlog and results to totaltext; both arrays are written by arraycopy without bounds
	 * checks, so they must be large enough for every appended message.
	 */
	public int SAMCheckCard(){
		boolean flag = false;
		int i = 0;
		byte slotno = 0;
		byte[] atr = null;
		
		// If type starts with the ASCII bytes "R321ST", no SAM probe is done; type must hold at
		// least 6 bytes.
		if(type[0]==0x52&&type[1]==0x33&&type[2]==0x32&&type[3]==0x31&&type[4]==0x53&&type[5]==0x54){
			return -1;
		}else{
			texttemp = "\n开始寻找SAM卡槽SAM卡";
			System.arraycopy(texttemp.toCharArray(), 0, totaltextlog, totallenlog, texttemp.length());
			totallenlog += texttemp.length();
			DisplayShow(totaltextlog,totallenlog);	
		}
		
		// SAM slots are numbered 2 to 5; the loop stops at the first one that powers up and
		// returns an ATR, leaving slotno and atr pointing at that slot.
		for(i=0;i<4;i++){
			slotno = (byte)(i+2);
			ret = sunmireader.cardSlotCheck(slotno);
			// -7 from cardSlotCheck is treated like 0, so power-up is still tried on that slot.
			if(ret==0||ret==-7){
				atr = new byte[255];
				ret = sunmireader.cardSlotControl(slotno, (byte)1, (byte)0, atr);
				// A positive return is the ATR length and is used below to format only the valid
				// bytes of atr.
				if(ret>0){
					flag = true;
					break;
				}
			}
		}
		if(flag){
			texttemp = "2. 寻找到接触式SAM卡\n";
			System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
			totallen += texttemp.length();		
			texttemp = "3. 开始操作卡片：\n卡片上电成功\nATR : ";
			System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
			totallen += texttemp.length();	
			texttemp = BytestoHexString(atr, ret);
			System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
			totallen += texttemp.length();	
			byte[] rsp = new byte[1024];
			byte[] cmd = HexStringtoBytes("00A40000023F00");
			texttemp = "\nAPDU发送：";
			System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
			totallen += texttemp.length();	
			texttemp = BytestoHexString(cmd, cmd.length);
			System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
			totallen += texttemp.length();	
			// Selects the master file 3F00; a non-negative ret is the response length written into
			// rsp.
			ret = sunmireader.iso7816APDU(slotno, cmd, (byte)cmd.length, rsp);
			if(ret>=0){
				texttemp = "\nAPDU接收：";
				System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
				totallen += texttemp.length();	
				texttemp = BytestoHexString(rsp, ret);
				System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
				totallen += texttemp.length();		
				DisplayShow(totaltext,totallen);
			}else{
				texttemp = "\nAPDU发送失败";
				System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
				totallen += texttemp.length();	
				DisplayShow(totaltext,totallen);				
			}
			// Each probe owns one bit of tag: 0x0010 SAM, 0x0020 CPU, 0x0040 SLE4442, 0x0080
			// SLE4428.
			tag |= 0x0010;		
			return 0;
		}else{
			// 0xffef clears only the SAM bit (0x0010) and leaves the other card bits as they were.
			tag &= 0xffef;		
			texttemp = "\n未寻找到SAM卡槽SAM卡\n";
			System.arraycopy(texttemp.toCharArray(), 0, totaltextlog, totallenlog, texttemp.length());
			totallenlog += texttemp.length();
			DisplayShow(totaltextlog,totallenlog);				
		}			
		return -1;
	}
	
	/**
	 * Probes the contact slot 0 by powering it up. Any positive ATR length counts as a card, and
	 * the same select-3F00 APDU is sent. Returns 0 on success, otherwise -1.
	 */
	public int CPUCheckCard(){
		boolean flag = true;
		byte slotno = 0;
		
		texttemp = "\n开始寻找副卡槽CPU卡";
		System.arraycopy(texttemp.toCharArray(), 0, totaltextlog, totallenlog, texttemp.length());
		totallenlog += texttemp.length();
		DisplayShow(totaltextlog,totallenlog);			
		byte[] atr = new byte[255];
		ret = sunmireader.cardSlotControl(slotno, (byte)1, (byte)0, atr);
		if(ret<=0){
			flag = false;
		}	
		if(flag){
			texttemp = "2. 寻找到接触式CPU卡\n";
			System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
			totallen += texttemp.length();		
			texttemp = "3. 开始操作卡片：\n卡片上电成功\nATR : ";
			System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
			totallen += texttemp.length();	
			texttemp = BytestoHexString(atr, ret);
			System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
			totallen += texttemp.length();	
			byte[] rsp = new byte[1024];
			byte[] cmd = HexStringtoBytes("00A40000023F00");
			texttemp = "\nAPDU发送：";
			System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
			totallen += texttemp.length();	
			texttemp = BytestoHexString(cmd, cmd.length);
			System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
			totallen += texttemp.length();	
			ret = sunmireader.iso7816APDU(slotno, cmd, (byte)cmd.length, rsp);
			if(ret>=0){
				texttemp = "\nAPDU接收：";
				System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
				totallen += texttemp.length();	
				texttemp = BytestoHexString(rsp, ret);
				System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
				totallen += texttemp.length();		
				DisplayShow(totaltext,totallen);
			}else{
				texttemp = "\nAPDU发送失败";
				System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
				totallen += texttemp.length();	
				DisplayShow(totaltext,totallen);				
			}
			tag |= 0x0020;		
			return 0;
		}else{
			texttemp = "\n未寻找到副卡槽CPU卡\n";
			System.arraycopy(texttemp.toCharArray(), 0, totaltextlog, totallenlog, texttemp.length());
			totallenlog += texttemp.length();	
			DisplayShow(totaltextlog,totallenlog);				
		}			
		return -1;
	}

	public int SLE4442CheckCard(){
		boolean flag = false;
		int i = 0;
		
		texttemp = "\n开始寻找副卡槽SLE4442卡";
		System.arraycopy(texttemp.toCharArray(), 0, totaltextlog, totallenlog, texttemp.length());
		totallenlog += texttemp.length();	
		DisplayShow(totaltextlog,totallenlog);	
		// sle4442tag is a cached result: 1 means an earlier call already passed the
		// write/read-back check, so the card is reported found without touching it again. Any
		// other nonzero value means not found without probing. Only 0 triggers a real probe.
		if(sle4442tag==1){
			return 0;
		}
		if(sle4442tag!=0){
			texttemp = "\n未寻找到副卡槽SLE4442卡\n";
			System.arraycopy(texttemp.toCharArray(), 0, totaltextlog, totallenlog, texttemp.length());
			totallenlog += texttemp.length();	
			DisplayShow(totaltextlog,totallenlog);				
			return -1;
		}
		// Select then authenticate with the 3-byte key FFFFFF; both must return 0 before any read
		// or write is attempted.
		ret = sunmireader.sle4432TO5542Select();
		if(ret==0){
			byte[] key = HexStringtoBytes("FFFFFF");
			ret = sunmireader.sle4442And5542Auth(key);
			if(ret==0){
				flag = true;
			}
		}
		if(flag){
			texttemp = "2. 寻找到接触式SLE4442卡\n";
			System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
			totallen += texttemp.length();		
			texttemp = "3. 开始操作卡片：\n开始读取数据：\n读取地址为0x00，";
			System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
			totallen += texttemp.length();	
			// len is a byte, so values above 127 would go negative; 16 matches the size of the
			// block written below.
			byte len = 16;
			byte[] readdata = new byte[len];
			ret = sunmireader.sle4432TO5542ReadData((byte)0,len, readdata);
			if(ret<0){
				texttemp = "读取数据失败";
				System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
				totallen += texttemp.length();		
				DisplayShow(totaltext,totallen);
				// On a read or write failure after authentication the card still counts as
				// present: the bit is set and 0 is returned, unlike a read-back mismatch, which
				// falls through to -1.
				tag |= 0x0040;		
				return 0;				
			}else{
				texttemp = "读取数据成功，数据为";
				System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
				totallen += texttemp.length();	
				texttemp = BytestoHexString(readdata, ret);
				System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
				totallen += texttemp.length();		
			}
			
			texttemp = "\n开始写入数据：\n写入地址为0x00，写入数据为";
			System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
			totallen += texttemp.length();	
			// 32 hex digits give a 16-byte block. The tail is overwritten by the decimal digits of
			// Rand(), so each run writes different bytes and the read-back check cannot pass on
			// stale data. Example: rand "4711" gives "...8899004711".
			data = "20170615112233445566778899000000";
			rand = String.valueOf(Rand());
			// Assumes rand is no longer than data; a longer string makes the substring bound
			// negative and throws. A leading '-' from a negative Rand() would also reach the hex
			// parser.
			writedata = data.substring(0, data.length()-rand.length());
			writedata += rand;
			byte[] writedata1 = HexStringtoBytes(writedata);
			texttemp = BytestoHexString(writedata1, writedata1.length);
			System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
			totallen += texttemp.length();	
			ret = sunmireader.sle4432TO5542WriteData((byte)0,(byte)writedata1.length, writedata1);
			if(ret<0){
				texttemp = "，写入数据失败";
				System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
				totallen += texttemp.length();		
				DisplayShow(totaltext,totallen);
				tag |= 0x0040;		
				return 0;				
			}else{
				texttemp = "，写入数据成功\n";
				System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
				totallen += texttemp.length();	
			}
						
			texttemp = "开始读取数据：\n读取地址为0x00，";
			System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
			totallen += texttemp.length();	
			len = 16;
			ret = sunmireader.sle4432TO5542ReadData((byte)0,len, readdata);
			if(ret<0){
				texttemp = "读取数据失败";
				System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
				totallen += texttemp.length();		
				DisplayShow(totaltext,totallen);
				tag |= 0x0040;		
				return 0;				
			}else{
				// Compare only the first len (16) bytes: writedata1 is 16 bytes (32 hex digits)
				// and readdata was sized to len, so both indexes stay in range.
				i = 0;
				while(i<len){
					if(writedata1[i]!=readdata[i]){
						break;
					}
					i++;
				}
				// On mismatch the result text is rolled back to the totallenbak snapshot, dropping
				// everything this probe appended, and the method falls through to the not-found
				// message and -1. sle4442tag stays 0, so the next call probes again.
				if(i<len){
					// read-back mismatch: restore the saved text and report no card
					totallen = totallenbak;
					System.arraycopy(totaltextbak, 0, totaltext, 0, totallen);					
				}else{
					texttemp = "读取数据成功，数据为";
					System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
					totallen += texttemp.length();	
					texttemp = BytestoHexString(readdata, ret);
					System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
					totallen += texttemp.length();		
					sle4442tag = 1;
					DisplayShow(totaltext,totallen);
					tag |= 0x0040;		
					return 0;
				}
			}			
		}
		texttemp = "\n未寻找到副卡槽SLE4442卡\n";
		System.arraycopy(texttemp.toCharArray(), 0, totaltextlog, totallenlog, texttemp.length());
		totallenlog += texttemp.length();	
		DisplayShow(totaltextlog,totallenlog);				
		return -1;
	}
	
	/**
	 * Same flow as SLE4442CheckCard with the 2-byte key FFFF, the 4418/5528 calls, and bit 0x0080
	 * and sle4428tag as the cache.
	 */
	public int SLE4428CheckCard(){
		boolean flag = false;
		int i = 0;
		
		texttemp = "\n开始寻找副卡槽SLE4428卡";
		System.arraycopy(texttemp.toCharArray(), 0, totaltextlog, totallenlog, texttemp.length());
		totallenlog += texttemp.length();	
		DisplayShow(totaltextlog,totallenlog);
		if(sle4428tag==1){
			return 0;
		}
		if(sle4428tag!=0){
			texttemp = "\n未寻找到副卡槽SLE4428卡\n";
			System.arraycopy(texttemp.toCharArray(), 0, totaltextlog, totallenlog, texttemp.length());
			totallenlog += texttemp.length();	
			DisplayShow(totaltextlog,totallenlog);				
			return -1;
		}
		ret = sunmireader.sle4418TO5528Select();
		if(ret==0){
			byte[] key = HexStringtoBytes("FFFF");
			ret = sunmireader.sle4428And5528Auth(key);
			if(ret==0){
				flag = true;
			}
		}
		if(flag){
			texttemp = "2. 寻找到接触式SLE4428卡\n";
			System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
			totallen += texttemp.length();		
			texttemp = "3. 开始操作卡片：\n开始读取数据：\n读取地址为0x00，";
			System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
			totallen += texttemp.length();	
			byte len = 16;
			byte[] readdata = new byte[len];
			ret = sunmireader.sle4418TO5528ReadData(0,len, readdata);
			if(ret<0){
				texttemp = "读取数据失败";
				System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
				totallen += texttemp.length();			
				DisplayShow(totaltext,totallen);
				tag |= 0x0080;		
				return 0;				
			}else{
				texttemp = "读取数据成功，数据为";
				System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
				totallen += texttemp.length();	
				texttemp = BytestoHexString(readdata, ret);
				System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
				totallen += texttemp.length();		
			}
			
			texttemp = "\n开始写入数据：\n写入地址为0x00，写入数据为";
			System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
			totallen += texttemp.length();	
			data = "20170615112233445566778899000000";
			rand = String.valueOf(Rand());
			writedata = data.substring(0, data.length()-rand.length());
			writedata += rand;
			byte[] writedata1 = HexStringtoBytes(writedata);
			texttemp = BytestoHexString(writedata1, writedata1.length);
			System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
			totallen += texttemp.length();	
			ret = sunmireader.sle4418TO5528WriteData(0,writedata1.length, writedata1);
			if(ret<0){
				texttemp = "，写入数据失败";
				System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
				totallen += texttemp.length();		
				DisplayShow(totaltext,totallen);
				tag |= 0x0080;		
				return 0;				
			}else{
				texttemp = "，写入数据成功\n";
				System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
				totallen += texttemp.length();	
			}
						
			texttemp = "开始读取数据：\n读取地址为0x00，";
			System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
			totallen += texttemp.length();	
			len = 16;
			ret = sunmireader.sle4418TO5528ReadData(0,len, readdata);
			if(ret<0){
				texttemp = "读取数据失败";
				System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
				totallen += texttemp.length();			
				DisplayShow(totaltext,totallen);
				tag |= 0x0080;		
				return 0;					
			}else{
				i = 0;
				while(i<len){
					if(writedata1[i]!=readdata[i]){
						break;
					}
					i++;
				}
				// Same rollback as in the SLE4442 probe: totaltext goes back to the totallenbak
				// snapshot, sle4428tag stays 0, and the method returns -1.
				if(i<len){
					// read-back mismatch: restore the saved text and report no card
					totallen = totallenbak;
					System.arraycopy(totaltextbak, 0, totaltext, 0, totallen);					
				}else{
					texttemp = "读取数据成功，数据为";
					System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
					totallen += texttemp.length();	
					texttemp = BytestoHexString(readdata, ret);
					System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
					totallen += texttemp.length();		
					sle4428tag = 1;
					DisplayShow(totaltext,totallen);
					tag |= 0x0080;		
					return 0;
				}
			}			
		}
		texttemp = "\n未寻找到副卡槽SLE4428卡\n";
		System.arraycopy(texttemp.toCharArray(), 0, totaltextlog, totallenlog, texttemp.length());
		totallenlog += texttemp.length();	
		DisplayShow(totaltextlog,totallenlog);				
		return -1;
	}
}
