/*
 * Drives one USB reader picked by vendor and product ID, wrapping each command in one of two byte
 * frames and sending it either over the interface's interrupt or bulk endpoints or as HID feature
 * reports on control transfers. open must succeed before any exchange; it fills the shared
 * connection, interface and endpoint fields that close clears again. Each public exchange checks
 * its arguments, builds a frame, sends it, reads a first packet, reads more until the frame's
 * length field is covered, unwraps and checks the frame, and copies the payload into rsp, cut to
 * rsplen. Results are a byte count on success, -1 for bad arguments or a closed reader, -2 for
 * transfer or frame errors, -5 for a missing marker or report ID mismatch, and -6 for a buffer too
 * small.
 */
package com.sunmi.reader.usbhid;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;

public class HidReader {

	/**
	 * Set by open and reset by close; a non-null connection is what isOpened reports as open.
	 */
	private UsbDevice usbDevice = null;
	private UsbDeviceConnection hDevice = null;
	private UsbInterface usbInterface = null;
	private UsbEndpoint usbEpIn = null;
	private UsbEndpoint usbEpOut = null;
	
	private int vid;
	private int pid;

	/**
	 * Marker bytes for both frame formats: in UM002 frames STX then ETX form a two-byte header, in
	 * T10 frames STX opens and ETX closes the frame.
	 */
	private byte STX;
	private byte ETX;
	private byte DLE;
	
	public HidReader(int vid, int pid, byte STX, byte ETX, byte DLE)
	{
		this.vid = vid;
		this.pid = pid;
		this.STX = STX;
		this.ETX = ETX;
		this.DLE = DLE;
	}
	
	public boolean isSupported(UsbDevice dev)
	{
		if(dev == null)
			return false;
		if(dev.getVendorId() == vid && dev.getProductId() == pid)
			return true;
		else
			return false;
	}
	
	/**
	 * Returns 0 when a matching device with permission is opened and its first interface claimed,
	 * -1 for a null context, -2 otherwise. requestPermission only asks and returns at once, and
	 * hasPermission is checked right after, so a device not yet granted is skipped and open
	 * returns -2 until permission exists.
	 */
	public int open(Context context)
	{
		if(context == null)
			return -1;
		
		UsbManager manager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
		PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent("permission"), 0);
		
		usbDevice = null;
		for(UsbDevice dev : manager.getDeviceList().values())
		{
			if(!isSupported(dev))
				continue;
			manager.requestPermission(dev, mPermissionIntent);
			if(manager.hasPermission(dev))
			{
				usbDevice = dev;
				break;
			}
		}
		if(usbDevice == null)
			return -2;
		
		// 只使用第一个接口
		usbInterface = null;
		if(usbDevice.getInterfaceCount() > 0)
		{
			usbInterface = usbDevice.getInterface(0);
		}
		if(usbInterface == null)
			return -2;
		
		usbEpIn = null;
		usbEpOut = null;
		// Bulk and interrupt endpoints are handled alike and the last one found in each direction
		// wins; a missing endpoint stays null, which makes read or write return -1 later.
		for(int i = 0; i < usbInterface.getEndpointCount(); i++)
		{
			UsbEndpoint ep = usbInterface.getEndpoint(i);
			if(ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK)
			{
				int dir = ep.getDirection();
				if(dir == UsbConstants.USB_DIR_OUT)
				{
					usbEpOut = ep;
				}
				else if(dir == UsbConstants.USB_DIR_IN)
				{
					usbEpIn = ep;
				}				
			}
			else if(ep.getType() == UsbConstants.USB_ENDPOINT_XFER_INT)
			{
				int dir = ep.getDirection();
				if(dir == UsbConstants.USB_DIR_OUT)
				{
					usbEpOut = ep;
				}
				else if(dir == UsbConstants.USB_DIR_IN)
				{
					usbEpIn = ep;
				}				
			}
		}
		
		hDevice = manager.openDevice(usbDevice);
		if(hDevice == null)
			return -2;
		
		// A plain claim is tried first; the forced claim asks Android to detach any kernel driver
		// bound to the interface.
		if(!hDevice.claimInterface(usbInterface, false))
		{
			if(!hDevice.claimInterface(usbInterface, true))
			{
				hDevice.close();
				hDevice = null;
				return -2;
			}
		}
		
		return 0;
	}
	
	public void close()
	{
		// Can be called when nothing is open; it then only clears the fields.
		if(hDevice != null)
		{
			hDevice.releaseInterface(usbInterface);
			hDevice.close();
		}
		hDevice = null;
		usbDevice = null;
		usbInterface = null;
		usbEpIn = null;
		usbEpOut = null;
	}
	
	public boolean isOpened()
	{
		return (hDevice != null);
	}
	
	/*
	 * 命令同步交互(UM002格式，批量/中断端点)
	 */
	public int um002Exchange(byte[] cmd, int cmdlen, byte[] rsp, int rsplen)
	{
		// UM002 exchange, returning the number of payload bytes copied. The frame is sent twice by
		// um002Write with a 200 ms timeout, and the reply arrives as packets whose first byte
		// gives the valid length, stripped by um002Read.
		if(!isOpened())
			return -1;
		if(cmd == null || cmdlen <= 0
			|| rsp == null || rsplen <= 0)
			return -1;
		if(cmd.length < cmdlen)
			return -1;
		if(rsp.length < rsplen)
			return -1;
		
		int ret = 0;
		int len = 0;
		// A UM002 frame is STX, ETX, length byte, command and two CRC bytes, so cmdlen plus 5 is
		// exact.
		byte[] txBuf = new byte[cmdlen + 5];
		byte[] rxBuf = new byte[258];
		byte[] temp = new byte[258];
		
		ret = um002TxFormat(cmd, cmdlen, txBuf);
		if(ret <= 0)
			return ret;
		len = ret;
		
		ret = um002Write(txBuf, len, 200);
		if(ret <= 0)
			return ret;
		if(ret != len)
			return -2;

		ret = um002Read(rxBuf, rxBuf.length, 200);
		if(ret <= 0)
			return ret;
		len = ret;
		// rxBuf[2] is the length byte, which counts the bytes after it. For example, length 12 is
		// a 15-byte frame; if the first read yields 10 bytes, 12 - 7 = 5 more are read.
		if((rxBuf[2] & 0xff) > (len - 3))
		{
			int remaining = (rxBuf[2] & 0xff) - (len - 3);
			while(remaining > 0)
			{
				ret = um002Read(temp, temp.length, 200);
				if(ret <= 0)
					return -2;
				// Stops a device that keeps sending from overflowing the 258-byte buffer.
				if(ret > rxBuf.length - len)
					return -2;
				System.arraycopy(temp, 0, rxBuf, len, ret);
				len += ret;
				remaining -= ret;
			}
		}
		
		ret = um002RxFormat(rxBuf, len, temp);
		if(ret < 0)
			return ret;
		// um002RxFormat returns the length byte plus payload. With length byte L that is L - 1
		// bytes, so L = 12 must give 11. Fewer than 8 bytes are rejected.
		if(ret < 8)
			return -2;
		if(ret != ((temp[0] & 0xff) + 1 - 2))
			return -2;
		len = ret - 1;	//exclude datalen byte
		if(len > rsplen)
		{
			System.arraycopy(temp, 1, rsp, 0, rsplen);
			len = rsplen;
		}
		else
		{
			System.arraycopy(temp, 1, rsp, 0, len);
		}
		return len;
	}

	
	
	/*
	 * 命令同步交互(T10格式，通过HID特征报告)
	 */
	public int t10Exchange(byte[] cmd, int cmdlen, byte[] rsp, int rsplen)
	{
		// T10 exchange through feature reports with report ID 0, written by setReport and read by
		// getReport, each trying up to five times.
		if(!isOpened())
			return -1;
		if(cmd == null || cmdlen <= 0
			|| rsp == null || rsplen <= 0)
			return -1;
		if(cmd.length < cmdlen)
			return -1;
		if(rsp.length < rsplen)
			return -1;
		
		int ret = 0;
		int len = 0;
		byte[] txBuf = new byte[1032];
		byte[] rxBuf = new byte[1032];
		byte[] temp = new byte[1032];
		
		ret = t10TxFormat(cmd, cmdlen, txBuf);
		if(ret <= 0)
			return ret;
		// The frame is shifted one byte right to make room for the report ID; t10TxFormat's
		// 1024-byte cap keeps the 1031-byte frame plus ID within 1032.
		System.arraycopy(txBuf,0,txBuf,1,ret);
		txBuf[0]=0x00;	// 报告ID
		len = ret + 1;
		
		ret = setReport(txBuf, len);
		if(ret <= 0)
			return ret;
		if(ret != len)
			return -2;

		rxBuf[0]=0x00;
		ret = getReport(rxBuf, rxBuf.length);
		if(ret <= 0)
			return ret;

		// hidGetFeatureReport leaves slot 0 zero for report ID 0, so any other value here means
		// the reply did not come through that path.
		if(rxBuf[0]!=txBuf[0])
			return -5;

		len = ret;
		// This is the big-endian payload length from the 4 bytes after report ID and STX. XOR and
		// ETX add 2 more bytes after the 6 header bytes. For example, a payload of 100 with a
		// first report of 64 bytes needs 102 but only 59 are in hand, so 43 more bytes are read.
		ret = (rxBuf[2]&0xFF)*0x1000000+(rxBuf[3]&0xFF)*0x10000+(rxBuf[4]&0xFF)*0x100+(rxBuf[5]&0xFF);
		int remaining = ret + 2;
		if(remaining > (len - 6))
		{
			remaining -= len - 6;
			while(remaining > 0)
			{
				temp[0]=0x00;	// 报告ID
				ret = getReport(temp, temp.length);
				if(ret <= 0)
					return ret;
				ret--;	// temp[0] is the report-ID slot, not data
				// Keeps one spare byte so the shift below, which copies len bytes starting at
				// index 1, stays inside rxBuf.
				if(ret > rxBuf.length - 1 - len)
					return -2;
				System.arraycopy(temp, 1, rxBuf, len, ret);
				len += ret;
				remaining -= ret;
			}
		}
		
		if(len > rxBuf.length - 1)
			return -2;
		System.arraycopy(rxBuf,1,rxBuf,0,len);	// 去掉报告ID
		
		ret = t10RxFormat(rxBuf, len, temp);
		if(ret < 0)
			return ret;
		// A frame with an empty or one-byte payload passes t10RxFormat but is still refused here.
		if(ret < 2)
			return -2;
		len = ret;
		if(len > rsplen)
		{
			System.arraycopy(temp, 0, rsp, 0, rsplen);
			len = rsplen;
		}
		else
		{
			System.arraycopy(temp, 0, rsp, 0, len);
		}
		return len;
	}
	/**
	 * T10 exchange using report ID 0xF0; reportOuttime resends and polls until a reply starting
	 * with the sent frame's first byte arrives or timeout milliseconds pass.
	 */
	public int t10ExchangeOuttime(byte[] cmd, int cmdlen, byte[] rsp, int rsplen,int timeout)
	{
		if(!isOpened())
			return -1;
		if(cmd == null || cmdlen <= 0
			|| rsp == null || rsplen <= 0)
			return -1;
		if(cmd.length < cmdlen)
			return -1;
		if(rsp.length < rsplen)
			return -1;
		
		int ret = 0;
		int len = 0;
		byte[] txBuf = new byte[1032];
		byte[] rxBuf = new byte[1032];
		byte[] temp = new byte[1032];
		
		ret = t10TxFormat(cmd, cmdlen, txBuf);
		if(ret <= 0)
			return ret;
		System.arraycopy(txBuf,0,txBuf,1,ret);
		txBuf[0]=(byte) 0xf0;	// 报告ID
		// Presetting a non-zero ID keeps hidGetFeatureReport from shifting rxBuf, so data lands
		// from index 1 and slot 0 keeps 0xF0.
		rxBuf[0]=(byte) 0xf0;
		len = ret + 1;

		ret = reportOuttime(txBuf,len,rxBuf,rxBuf.length,timeout);
		if(ret <= 0)
			return ret;

		if(rxBuf[0]!=txBuf[0])
			return -5;

		len = ret + 1;	// getReport does not count the non-zero report ID in rxBuf[0]
		ret = (rxBuf[2]&0xFF)*0x1000000+(rxBuf[3]&0xFF)*0x10000+(rxBuf[4]&0xFF)*0x100+(rxBuf[5]&0xFF);
		int remaining = ret + 2;
		if(remaining > (len - 6))
		{
			remaining -= len - 6;
			while(remaining > 0)
			{
				// Follow-up reports are fetched with report ID 0, unlike the first one, so each
				// count includes the slot and is reduced below.
				temp[0]=0x00;	// 报告ID
				ret = getReport(temp, temp.length);
				if(ret <= 0)
					return ret;
				ret--;	// temp[0] is the report-ID slot, not data
				if(ret > rxBuf.length - 1 - len)
					return -2;
				System.arraycopy(temp, 1, rxBuf, len, ret);
				len += ret;
				remaining -= ret;
			}
		}
		
		if(len > rxBuf.length - 1)
			return -2;
		System.arraycopy(rxBuf,1,rxBuf,0,len);	// 去掉报告ID
		
		ret = t10RxFormat(rxBuf, len, temp);
		if(ret < 0)
			return ret;
		if(ret < 2)
			return -2;
		len = ret;
		if(len > rsplen)
		{
			System.arraycopy(temp, 0, rsp, 0, rsplen);
			len = rsplen;
		}
		else
		{
			System.arraycopy(temp, 0, rsp, 0, len);
		}
		return len;
	}
	/*
	 * 命令同步交互(T10格式，特征报告写入，端点读取)
	 */
	public int t10ExchangeWin(byte[] cmd, int cmdlen, byte[] rsp, int rsplen)
	{
		// T10 exchange that writes through feature reports but reads the reply from the IN
		// endpoint; the reply packet's byte 0 must be 0 to match the report ID.
		if(!isOpened())
			return -1;
		if(cmd == null || cmdlen <= 0
			|| rsp == null || rsplen <= 0)
			return -1;
		if(cmd.length < cmdlen)
			return -1;
		if(rsp.length < rsplen)
			return -1;
		
		int ret = 0;
		int len = 0;
		byte[] txBuf = new byte[1032];
		byte[] rxBuf = new byte[1032];
		byte[] temp = new byte[1032];
		
		ret = t10TxFormat(cmd, cmdlen, txBuf);
		if(ret <= 0)
			return ret;
		System.arraycopy(txBuf,0,txBuf,1,ret);
		txBuf[0]=0x00;	// 报告ID
		len = ret + 1;
		
		// For report ID 0, setReportWin sends cmdlen - 1 bytes and returns cmdlen, so a full send
		// passes this check.
		ret = setReportWin(txBuf, len);
		if(ret <= 0)
			return ret;
		if(ret != len)
			return -2;

		rxBuf[0]=0x00;
		ret = t10ReadWin(rxBuf, rxBuf.length,200);
		if(ret <= 0)
			return ret;

		if(rxBuf[0]!=txBuf[0])
			return -5;

		len = ret;
		ret = (rxBuf[2]&0xFF)*0x1000000+(rxBuf[3]&0xFF)*0x10000+(rxBuf[4]&0xFF)*0x100+(rxBuf[5]&0xFF);
		int remaining = ret + 2;
		if(remaining > (len - 6))
		{
			remaining -= len - 6;
			while(remaining > 0)
			{
				temp[0]=0x00;	// 报告ID
				ret = read(temp, temp.length,200);	// the rest of the frame, one report at a time
				if(ret <= 0)
					return ret;
				if(ret > rxBuf.length - 1 - len)
					return -2;
				System.arraycopy(temp, 0, rxBuf, len, ret);
				len += ret;
				remaining -= ret;
			}
		}
		
		if(len > rxBuf.length - 1)
			return -2;
		System.arraycopy(rxBuf,1,rxBuf,0,len);	// 去掉报告ID
		
		ret = t10RxFormat(rxBuf, len, temp);
		if(ret < 0)
			return ret;
		if(ret < 2)
			return -2;
		len = ret;
		if(len > rsplen)
		{
			System.arraycopy(temp, 0, rsp, 0, rsplen);
			len = rsplen;
		}
		else
		{
			System.arraycopy(temp, 0, rsp, 0, len);
		}
		return len;
	}
	public UsbDevice getDevice()
	{
		return usbDevice;
	}
	
	/**
	 * Reflected CRC-16 using polynomial 0x8408, seeded with 0xFFFF and complemented at the end.
	 * The complement makes the int negative, and the result minus 256 is split by callers with %
	 * and /, which truncate toward zero on negatives; frames built and checked here both use that
	 * same split, so keep them together.
	 */
	private static int calcCRC(byte[] data, int len)
	{
		int crc = 0xFFFF;
		int temp;
		
		for(int i = 0; i < len; i++)
		{
			temp = data[i] & 0xff;
			crc ^= temp;
			for(int j = 0; j < 8; j++)
			{
				if((crc & 0x01) == 1)
					crc = (crc >> 1) ^ 0x8408;
				else
					crc = crc >> 1;
			}
		}
		crc = (~crc);
		crc = crc - 256;
		return crc;
	}
	/**
	 * Builds STX, ETX, length byte, command, CRC low and CRC high; the CRC covers the length byte
	 * and command but not the header. A 10-byte command gives length byte 12 and a 15-byte frame.
	 */
	private int um002TxFormat(byte[] cmd, int cmdlen, byte[] txBuf)
	{
		int crc = 0;
		int m = 0, n = 0, k = 0;
		
		if(cmdlen <= 0 || cmd == null || txBuf == null)
			return -1;
		if(cmd.length < cmdlen)
			return -1;
		if((cmdlen % 0x100 + 2) > 0xff)
			return -1;

		byte[] temp = new byte[cmdlen + 5];
		byte[] data = new byte[cmdlen + 1];
		
		temp[k++] = STX;
		temp[k++] = ETX;
		temp[k++] = (byte)(cmdlen % 0x100 + 2);		
		data[n++] = (byte)(cmdlen % 0x100 + 2);		
		
		for(; cmdlen > 0; cmdlen--)
		{
			temp[k++] = cmd[m];
			data[n++] = cmd[m++];
		}
	
		crc = calcCRC(data, n);
		// 添加CRC
		temp[k++] = (byte)(crc % 0x100);
		temp[k++] = (byte)((crc / 0x100) % 0x100);
		
		if(txBuf.length < k)
			return -6;
		
		System.arraycopy(temp, 0, txBuf, 0, k);
		return k;
	}
	
	/**
	 * Skips bytes until STX directly followed by ETX, then treats everything after the header as
	 * length byte, payload and a final two-byte CRC, so the input must end exactly at the frame's
	 * end. Returns the length byte plus payload copied into rxBuf.
	 */
	private int um002RxFormat(byte[] rsp, int rsplen, byte[] rxBuf)
	{
		int crc = 0;
		int m = 0, n = 0;
		if(rsplen <= 0 || rsp == null || rxBuf == null)
			return -1;
		if(rsp.length < rsplen)
			return -1;
		
		while(rsplen > 0)
		{
			if(rsp[m] != STX)		// 查找起始符
			{
				m++;
				rsplen--;
			}
			else
			{
				// The rsplen check comes first so rsp[m + 1] is read only when a second byte
				// exists.
				if(rsplen < 2 || rsp[m + 1] != ETX)
				{
					m++;
					rsplen--;
				}
				else
				{			
					m += 2;
					rsplen -= 2;
					break;
				}
			}
		}
		// After the header at least 10 bytes are needed: the length byte, the payload and two CRC
		// bytes.
		if(rsplen < 10)
			return -5;
		
		rsplen -= 2;		// 去除CRC2字节
		
		byte[] temp = new byte[rsplen];
		byte[] data = new byte[rsplen];
		
		while(rsplen > 0)
		{
			temp[n] = rsp[m];
			data[n++] = rsp[m++];
			rsplen--;
		}		
	
		crc = calcCRC(data, n);
		byte crc1 = (byte)(crc % 0x100);
		byte crc2 = (byte)((crc / 0x100) % 0x100);
		if(crc1 != rsp[m] || crc2 != rsp[m + 1])
			return -2;
		
		if(rxBuf.length < n)
			return -6;
		
		System.arraycopy(temp, 0, rxBuf, 0, n);
		return n; 
	}

		
	
	/*
	 * STX(1)+LEN(4)+命令数据(N)+XOR(1)+ETX(1)
	 */
	private int t10TxFormat(byte[] cmd, int cmdlen, byte[] txBuf)
	{
		// Frame layout from the comment above: the length is big-endian and the XOR byte covers
		// STX, the length bytes and the command. A 3-byte command gives a 10-byte frame.
		int m = 0, n = 0;
		byte c=0;
		byte xor_num = 0;
		
		if(cmd == null || cmdlen <= 0)
			return -1;
		if(cmd.length < cmdlen)
			return -1;
		if(txBuf== null)
			return -1;
		if(cmdlen>1024)
			return -1;		

		byte[] temp = new byte[cmdlen + 7];
		
		temp[n++] = STX;
		xor_num ^= STX;
		
		c=(byte) ((cmdlen/0x1000000)&0xff);
		xor_num ^= c;
		temp[n++] =c; 

		c=(byte) ((cmdlen/0x10000)&0xff);
		xor_num ^= c;
		temp[n++] =  c;
		
		c=(byte) ((cmdlen/0x100)&0xff);
		xor_num ^= c;
		temp[n++] =  c;

		c=(byte) (cmdlen&0xff);
		xor_num ^= c;
		temp[n++] =  c;
		
		
		for(; cmdlen > 0; cmdlen--)
		{
			temp[n++]= cmd[m];
			xor_num^=cmd[m++];
		}
	
		temp[n++] = xor_num;
		temp[n++] = ETX;
		
		if(txBuf.length < n)
			return -6;
		
		System.arraycopy(temp, 0, txBuf, 0, n);
		return n;
	}
		
	/**
	 * Checks STX, the four-byte length, the XOR and ETX, and copies only the payload to rxBuf.
	 * Bytes after ETX are ignored, so the input may be longer than the frame.
	 */
	private int t10RxFormat(byte[] rsp, int rsplen, byte[] rxBuf)
	{
		int m = 0, n = 0;
		byte xor_num = 0;
		int len=0;
		byte c=0;
		if(rsp == null || rsplen <= 0)
			return -1;
		if(rxBuf== null)
			return -1;
		if(rsplen>1024)
			return -1;		
		if(rsp[m++] != STX)		// 判断起始符
			return -5;
		xor_num ^= STX;
		// Nine bytes is a frame with a two-byte payload: STX, four length bytes, two data bytes,
		// XOR and ETX.
		if(rsplen<9)
			return -2;
		
		c=rsp[m];
		xor_num ^= c;
		len=(c&0xFF)*0x1000000;
		c=rsp[m+1];
		xor_num ^= c;
		len += (c&0xFF)*0x10000;
		c=rsp[m+2];
		xor_num ^= c;
		len += (c&0xFF)*0x100;
		c=rsp[m+3];
		xor_num ^= c;
		len += c&0xFF;
		m+=4;
		// The payload plus the seven framing bytes must fit in the input.
		if(len < 0 || len > rsplen - 7)
			return -2;
		byte[] temp = new byte[len];
		while(len > 0)
		{
			xor_num ^= rsp[m];
			temp[n++] = rsp[m++];
			len--;
		}
	
		xor_num ^= rsp[m++];
		// The XOR byte was built over the same bytes, so folding it in gives zero for an intact
		// frame.
		if(xor_num!=0)
		{
			return -2;
		}
		
		if(rsp[m] != ETX)		// 判断结束符
			return -5;
		
		
		if(rxBuf.length < n)
			return -6;
		
		System.arraycopy(temp, 0, rxBuf, 0, n);
		return n; 
	}
	
	/*end of t10Tx/RxFormat*/
	
	
	
	/*
	 * 读取数据到 rsp 缓冲区，首字节为长度，去除首字节(用于UM002设备HID口)
	 */
	private int um002Read(byte[] rsp, int rsplen, int timeout)
	{
		// Reads one packet. The length byte is signed, so values of 0x80 and up come out negative
		// and are rejected.
		if(rsplen <= 0 || rsp == null)
			return -1;
		if(rsplen > rsp.length)
			return -1;
		
		int ret = read(rsp, rsplen, timeout);
		if(ret <= 0)
			return -2;
		
		int len = rsp[0];
		if(len < 0 || len > ret - 1)
			return -2;
		System.arraycopy(rsp, 1, rsp, 0, len);
		return len;
	}
	
	/*
	 * 将 cmd 写入到设备，共写两次(用于UM002设备HID口)
	 */
	private int um002Write(byte[] cmd, int cmdlen, int timeout)
	{
		// Returns only the second write's result; the first one's outcome is not checked.
		int ret = 0;
		
		if(cmdlen <= 0 || cmd == null)
			return -1;
		if(cmd.length < cmdlen)
			return -1;
		
		for(int i = 0 ; i < 2 ; i++)
		{
			ret = write(cmd, cmdlen, timeout);
		}
		return ret;
		
	}

	/*
	 * 读取两个数据包到 rsp 缓冲区，返回已读字节数，至多到STX后长度字段所示的帧尾
	 */
	private int t10ReadWin(byte[] rsp, int rsplen, int timeout)
	{
		// Both reads fill rsp from index 0, so the first packet is overwritten and only the second
		// is parsed for STX and the length.
		if(rsplen <= 0 || rsp == null)
			return -1;
		if(rsplen > rsp.length)
			return -1;
		
		int ret = 0;
		ret = read(rsp, rsplen, timeout);
		if(ret <= 0)
			return -2;

		
		ret =read(rsp, rsplen, timeout);
		if(ret <= 0)
			return -2;

		int len = 0;
		int i = 0;
		while (rsp[i] != STX) {
			i++;
			if (i >= ret)
				return -2;
		}
		// The four length bytes after STX must be inside the buffer.
		if (i + 4 >= rsplen)
			return -2;
		
		len=(rsp[i+1]&0xFF)*0x1000000;
		len+=(rsp[i+2]&0xFF)*0x10000;
		len+=(rsp[i+3]&0xFF)*0x100;
		len+=rsp[i+4]&0xFF;
		// The return value is the bytes read up to the frame's end from the header. For example,
		// STX at i = 0 with length 20 gives 0 + 1 + 4 + 20 + 2 = 27; a longer frame gives the
		// packet length, and the caller reads the rest.
		len = i+1+4+len+2;
		
		return Math.min(len, ret);
	}
	
	
	/*
	 * 以特征报告方式读取数据到 rsp 缓冲区，最多重试5次
	 */
	private int getReport(byte[] rsp, int rsplen)
	{
		// Stops at the first positive result; each try waits up to 1000 ms, so a silent device
		// blocks for about 5 seconds before -2.
		if(rsp == null || rsplen <= 0)
			return -1;
		if(rsp.length < rsplen)
			return -1;
		
		int ret = 0;
		int n = 0;
		for( n = 0 ;( ret<=0)&(n<5) ;n++)
		{
			ret=hidGetFeatureReport(rsp,rsplen,1000);
		}
		if(ret <= 0)
			return -2;
		
		return ret;
	}
	
	/*
	 * 以特征报告方式写入到设备，最多重试5次
	 */
	private int setReport(byte[] cmd, int cmdlen)
	{
		// Same retry pattern as getReport, using hidSetFeatureReport.
		byte n = 0;
		int ret=0;
		if(cmdlen <= 0 || cmd == null)
			return -1;
		if(cmd.length < cmdlen)
			return -1;


		ret=0;
		for(n=0;(ret<=0)&(n<5);n++)
		{
			ret=hidSetFeatureReport(cmd,cmdlen,1000);
		}
		if(ret<=0)
			return -2;
		return ret;
	}
	
	/**
	 * Same as setReport but sends through hidSetFeatureReportWin.
	 */
	private int setReportWin(byte[] cmd, int cmdlen)
	{
		byte n = 0;
		int ret=0;
		if(cmdlen <= 0 || cmd == null)
			return -1;
		if(cmd.length < cmdlen)
			return -1;


		ret=0;
		for(n=0;(ret<=0)&(n<5);n++)
		{
			ret=hidSetFeatureReportWin(cmd,cmdlen,1000);
		}
		if(ret<=0)
			return -2;
		return ret;
	}
	/*
	 * 同步交互，含超时
	 */
	private int reportOuttime(byte[] cmd, int cmdlen, byte[] rsp, int rsplen,  int outtime)
	{
		// Each round sends the report, ignoring its result, waits 10 ms and reads. A reply counts
		// only when byte 1 matches byte 1 of cmd, which is the STX sent. Elapsed time is checked
		// only between rounds, so one round's send and up to five reads can run past outtime.
		int ret = 0;
		if(cmd == null || cmdlen <= 0)
			return -1;
		if(rsp == null || rsplen <= 0)
			return -1;
		if(cmd.length < cmdlen)
			return -1;
		if(rsp.length < rsplen)
			return -1;
		

		long start,end;
		long nowouttime=0;
		ret=0;
		start=SystemClock.uptimeMillis();
		while((ret<=0)&(nowouttime<outtime)){
			hidSetFeatureReport(cmd,cmdlen,1000);
			SystemClock.sleep(10);
			ret=getReport(rsp,rsplen);
			if(rsp[1]!=cmd[1])
			{
				ret=0;
			}
			end = SystemClock.uptimeMillis();
			nowouttime=end-start;
		}
		if(ret<=0)
			return -2;
		return ret;
	}
	/*
	 * 实际数据读取函数，从输入端点读取一个完整数据包
	 */
	private int read(byte[] rsp, int rsplen, int timeout)
	{
		// Requires one full max-packet-size transfer and rejects short ones; rsplen must be at
		// least the packet size.
		int ret = 0;

		if(usbEpIn == null)
			return -1;
		if(hDevice == null)
			return -1;
		if(rsp == null || rsplen <= 0)
			return -1;
		if(rsp.length < rsplen)
			return -1;
		
		int len = usbEpIn.getMaxPacketSize();
		byte[] data = new byte[len];
		
		ret = hDevice.bulkTransfer(usbEpIn, data, len, timeout);
		if(ret < 0)
			return -2;
		if(ret != len)	// HID按固定包长度通信
			return -2;		
		if(ret > rsplen)
			return -2;
		
		System.arraycopy(data, 0, rsp, 0, ret);
		return ret;
	}

	/*
	 * 实际数据写入函数
	 * 大数据会自动分包，即根据端点所允许的最大长度包进行分割
	 */
	private int write(byte[] cmd, int cmdlen, int timeout)
	{
		// Splits cmd into max-packet-size pieces, pausing 10 ms after a piece only while more than
		// a full packet remains, and returns the total bytes written.
		int ret = 0, len = 0, i=0,k=0;

		if(usbEpOut == null)
			return -1;
		if(hDevice == null)
			return -1;
		if(cmd == null || cmdlen <= 0)
			return -1;
		if(cmd.length < cmdlen)
			return -1;
		
		len = usbEpOut.getMaxPacketSize();
		byte[] data = new byte[len];

		k=0;
		while(cmdlen > 0)
		{
			if(cmdlen > len)
				i = len;
			else
				i = cmdlen;
			System.arraycopy(cmd, k, data, 0, i);
			
			ret = hDevice.bulkTransfer(usbEpOut, data, i, timeout);
			if(ret < 0)
				return -2;
			if(ret != i)
				return -2;
			
			cmdlen -= i;
			
			if(cmdlen > len)
			{
				try 
				{
					Thread.sleep(10);
				} 
				catch (InterruptedException e) 
				{
				}
			}			
			
			k += i;
		}
		return k;
	}
	/*
	 * 兼容HID的SET_REPORT命令
	 */
	private int hidSetFeatureReport(byte[] cmd, int cmdlen, int timeout) {
		// Sends a HID SET_REPORT class request: 0x21 is host to device, class, interface; wValue's
		// high byte 3 marks a feature report and the low byte is the ID; wIndex 0 is interface 0.
		// For a non-zero ID the returned count is one less than cmdlen.
		int report_number = 0;

		if (hDevice == null)
			return -1;
		if (cmd == null || cmdlen <= 0)
			return -1;
		if (cmd.length < cmdlen)
			return -1;

		report_number = cmd[0] & 0xFF;

		int cmdlen2 = cmdlen, i = 0, k = 0;
		int maxpacket = 64;
		int ret_len;
		int skipped_report_id = 0;

		// The payload is always taken from cmd[1] on, so the ID byte is not sent. With report ID 0
		// it is added back to the returned count, so a 10-byte cmd sends 9 bytes and returns 10.
		// That lets setReport's ret != len check pass.
		if (report_number == 0) {
			skipped_report_id = 1;
		}
		cmdlen--;

		// Chunk size follows the OUT endpoint, else the IN endpoint, else 64.
		if (usbEpOut != null)
			maxpacket = usbEpOut.getMaxPacketSize();
		else if(usbEpIn != null)
			maxpacket = usbEpIn.getMaxPacketSize();
		byte[] data = new byte[maxpacket];

		while (cmdlen > 0) {
			if (cmdlen > maxpacket)
				cmdlen2 = maxpacket;
			else
				cmdlen2 = cmdlen;

			System.arraycopy(cmd, 1 + i, data, 0, cmdlen2);

			ret_len = hDevice.controlTransfer(0x21, 0x09,
					(3 << 8) | report_number, 0, data, cmdlen2, timeout);

			if (ret_len < 0)
				return -2;
			if (ret_len != cmdlen2)
				return -2;

			cmdlen -= cmdlen2;

			// For 200 bytes at 64 per packet, the pause follows the first two chunks, when 136 and
			// 72 bytes remain, but not the third.
			if (cmdlen > maxpacket) {
				SystemClock.sleep(10);
			}

			i += cmdlen2;
		}

		k = i;
		if (skipped_report_id == 1) {
			k++;
		}

		return k;
	}

	/*
	 * 兼容HID的GET_REPORT命令
	 * 请注意，使用前需先分配好接受数据区的长度
	 */
	private int hidGetFeatureReport(byte[] rsp, int rsplen, int timeout) {
		// Sends a HID GET_REPORT request (0xA1, 0x01) for a feature report whose ID is read from
		// rsp[0]. It always asks for one IN-endpoint packet and requires exactly that many bytes,
		// written from rsp[1]. For ID 0 the count returned includes slot 0.
		int maxPacketSize = 0;
		int ret = 0;
		int report_number = 0;
		int skipped_report_id = 0;
		if (usbEpIn == null)
			return -1;
		if (hDevice == null)
			return -1;
		if (rsp == null || rsplen <= 0)
			return -1;
		if (rsp.length < rsplen)
			return -1;

		report_number = rsp[0] & 0xFF;

		if (report_number == 0){
			skipped_report_id = 1;
			//第一个字节没有使用,必须向前移动一个字节数据不然无法获取正确信息
			rsplen--;			
			System.arraycopy(rsp, 1, rsp, 0, rsplen);
		}


		maxPacketSize = usbEpIn.getMaxPacketSize();
		byte[] data = new byte[maxPacketSize];

		ret = hDevice.controlTransfer(0xA1, 0x01, (3 << 8) | report_number, 0,
				data, maxPacketSize, timeout);

		if (ret < 0) {
			return -2;
		}
		if (ret != maxPacketSize) // HID按固定包长度通信
		{
			return -2;
		}

		// Data goes from index 1, so the usable length must exceed the packet size; a 64-byte
		// packet needs at least 65.
		if (ret >= rsplen) {
			return -6;
		}

		System.arraycopy(data, 0, rsp, 1, ret);
		if (skipped_report_id == 1) {
			ret++;
		}
		return ret;
	}
	/**
	 * Differs from hidSetFeatureReport only for a non-zero ID: the ID byte is not masked with 0xFF
	 * and the length is kept as given instead of being reduced by one.
	 */
	private int hidSetFeatureReportWin(byte[] cmd, int cmdlen, int timeout) {
		int report_number = 0;

		if (hDevice == null)
			return -1;
		if (cmd == null || cmdlen <= 0)
			return -1;
		if (cmd.length < cmdlen)
			return -1;

		report_number = cmd[0];

		int cmdlen2 = cmdlen, i = 0, k = 0;
		int maxpacket = 64;
		int ret_len;
		int skipped_report_id = 0;

		if (report_number == 0) {
			skipped_report_id = 1;
			cmdlen--;
		}

		if (usbEpOut != null)
			maxpacket = usbEpOut.getMaxPacketSize();
		else if(usbEpIn != null)
			maxpacket = usbEpIn.getMaxPacketSize();
		byte[] data = new byte[maxpacket];

		while (cmdlen > 0) {
			if (cmdlen > maxpacket)
				cmdlen2 = maxpacket;
			else
				cmdlen2 = cmdlen;

			System.arraycopy(cmd, 1 + i, data, 0, cmdlen2);

			ret_len = hDevice.controlTransfer(0x21, 0x09,
					(3 << 8) | report_number, 0, data, cmdlen2, timeout);

			if (ret_len < 0)
				return -2;
			if (ret_len != cmdlen2)
				return -2;

			cmdlen -= cmdlen2;

			if (cmdlen > maxpacket) {
				SystemClock.sleep(10);
			}

			i += cmdlen2;
		}

		k = i;
		if (skipped_report_id == 1) {
			k++;
		}

		return k;
	}
}
