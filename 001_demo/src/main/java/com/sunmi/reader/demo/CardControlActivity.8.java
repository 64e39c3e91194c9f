package com.sunmi.reader.demo;

import android.app.Activity;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sunmi.reader.usbhid.SunmiReader;
import com.sunmi.reader.usbhid.TrackData;
import java.util.Random;

public class CardControlActivity extends Activity {
	//有标志对应读卡
	private byte sle4442tag;
	private byte sle4428tag;
	private byte at24cxxtag;
	private byte at88sc102tag;
	private byte at88sc1604tag;
	private byte at45dbtag;
	
	//垂直滚动条
	private ScrollView scanf_card_info_scrollview;
	//界面显示
	private TextView scanf_card_info_textview;
	//界面显示buffer
	private String texttemp;
	private char[] totaltextlog;
	private int totallenlog;
	private char[] totaltext;
	private int totallen;
	//卡片状态标志位，为0时才刷新界面显示
	private char tag;
	private String data;
	private int ret;
	public static SunmiReader sunmireader = new SunmiReader();
	private byte stripcheckcardoutime = 0;
	private byte stripcheckcardoutimetag;
	//磁条卡寻卡，成功返回0，失败返回-1
	public int StripCheckCard(){
		texttemp = "\n开始寻找磁条卡";
		// totaltextlog and totaltext are appended without a bounds check. Callers must size them
		// so the whole log fits.
		System.arraycopy(texttemp.toCharArray(), 0, totaltextlog,totallenlog,texttemp.length());
		totallenlog += texttemp.length();
		DisplayShow(totaltextlog,totallenlog);		
		final byte[] data1 = new byte[79];
		final byte[] data2 = new byte[40];
		final byte[] data3 = new byte[107];
		final byte[] data = new byte[110];

		TrackData trackdata = new TrackData();
		trackdata.trackdata1 = data1;
		trackdata.trackdata2 = data2;
		trackdata.trackdata3 = data3;
		
		stripcheckcardoutime = 5;
		stripcheckcardoutimetag = 1;
		//倒计时线程，每秒通知一次剩余秒数
		new Thread(new Runnable() {
		    @Override
		    public void run() {
		        try {
		            if(stripcheckcardoutimetag == 1){
		                // Sends 5, 4, 3, 2, 1 as message codes to mHandler, one per second. The
		                // flag is checked before and after each sleep so a finished read ends the
		                // loop at the latest one sleep later.
		                for(int i = stripcheckcardoutime; i > 0; i--){
		                    if(i>0){
		                        mHandler.sendEmptyMessage(i);
		                    }
		                    if(stripcheckcardoutimetag == 0){
		                        break;
		                    }
		                    Thread.sleep(1000);
		                    if(stripcheckcardoutimetag == 0){
		                        break;
		                    }
		                }
		            }
		        } catch (InterruptedException e) {
		            e.printStackTrace();
		        }
		    }
		}).start();

		// Blocks until a swipe or the timeout, which is the same 5 passed to the countdown thread.
		// The countdown only stops early because the flag is cleared right after this call
		// returns.
		ret = sunmireader.magneticStripCardReadData(stripcheckcardoutime,trackdata);
		// Clearing the flag makes the countdown thread stop at its next check, within about one
		// second, so the countdown does not outlive the read.
		stripcheckcardoutimetag = 0;
		if(ret==0)
		{
			sunmireader.beepTime('d');
			texttemp = "2. 寻找到磁条卡\n";
			System.arraycopy(texttemp.toCharArray(), 0, totaltext,totallen,texttemp.length());
			totallen += texttemp.length();
			texttemp = "3. 开始操作卡片：\n";
			System.arraycopy(texttemp.toCharArray(), 0, totaltext,totallen,texttemp.length());
			totallen += texttemp.length();
			if(trackdata.len1 >0)
			{
				texttemp = "磁道1数据：";
				System.arraycopy(texttemp.toCharArray(), 0, totaltext,totallen,texttemp.length());
				totallen += texttemp.length();
				// The track buffers are 79, 40 and 107 bytes and data is 110 bytes, so any track
				// fits. len1 above 79 would throw an index exception here.
				System.arraycopy(trackdata.trackdata1, 0, data, 0,	trackdata.len1);
				texttemp = BytestoHexString(data, trackdata.len1);
				System.arraycopy(texttemp.toCharArray(), 0, totaltext,totallen,texttemp.length());
				totallen += texttemp.length();
				texttemp = "\n";
				System.arraycopy(texttemp.toCharArray(), 0, totaltext,totallen,texttemp.length());
				totallen += texttemp.length();
			}
			if(trackdata.len2 >0)
			{
				texttemp = "磁道2数据：";
				System.arraycopy(texttemp.toCharArray(), 0, totaltext,totallen,texttemp.length());
				totallen += texttemp.length();
				System.arraycopy(trackdata.trackdata2, 0, data, 0,	trackdata.len2);
				texttemp = BytestoHexString(data, trackdata.len2);
				System.arraycopy(texttemp.toCharArray(), 0, totaltext,totallen,texttemp.length());
				totallen += texttemp.length();
				texttemp = "\n";
				System.arraycopy(texttemp.toCharArray(), 0, totaltext,totallen,texttemp.length());
				totallen += texttemp.length();
			}
			if(trackdata.len3 >0)
			{
				texttemp = "磁道3数据：";
				System.arraycopy(texttemp.toCharArray(), 0, totaltext,totallen,texttemp.length());
				totallen += texttemp.length();
				System.arraycopy(trackdata.trackdata3, 0, data, 0,	trackdata.len3);
				texttemp = BytestoHexString(data, trackdata.len3);
				System.arraycopy(texttemp.toCharArray(), 0, totaltext,totallen,texttemp.length());
				totallen += texttemp.length();
				texttemp = "\n";
				System.arraycopy(texttemp.toCharArray(), 0, totaltext,totallen,texttemp.length());
				totallen += texttemp.length();
			}
			DisplayShow(totaltext,totallen);

			// Bit 12 of tag marks that a magnetic stripe card was read. Because tag is then
			// nonzero, DisplayShow shows nothing until the bit is cleared again.
			tag |= (1 << 12);
			return 0;
		}else{
			tag &= ~(1 << 12);
			texttemp = "\n未寻找到磁条卡\n";
			System.arraycopy(texttemp.toCharArray(), 0, totaltextlog, totallenlog, texttemp.length());
			totallenlog += texttemp.length();
			DisplayShow(totaltextlog,totallenlog);
			return -1;
		}
	}
	
	//检测插卡情况
	public int CheckCardExist(){
		// A negative result means no card is in the slot. All per-type flags and tag bits 5 to 11
		// are then cleared, so later checks start from no card.
		ret = sunmireader.cardSlotCheck((byte)0);
		if(ret<0){
			sle4442tag = 0;
			sle4428tag = 0;
			at24cxxtag = 0;
			at88sc102tag = 0;
			at88sc1604tag = 0;
			at45dbtag = 0;
			tag &= ~(1 << 5);
			tag &= ~(1 << 6);
			tag &= ~(1 << 7);
			tag &= ~(1 << 8);
			tag &= ~(1 << 9);
			tag &= ~(1 << 10);
			tag &= ~(1 << 11);
			return -1;
		}else{
			// Returns 1 if a card was found and any card type flag is set, and 0 if a card was
			// found but no type is known yet.
			if(sle4442tag == 1){
				return 1;
			}
			if(sle4428tag == 1){
				return 1;
			}
			if(at24cxxtag == 1){
				return 1;
			}
			if(at88sc102tag == 1){
				return 1;
			}
			if(at88sc1604tag == 1){
				return 1;
			}
			if(at45dbtag == 1){
				return 1;
			}
			return 0;
		}
	}
	
	//显示数据
	public void DisplayShow(final char[] text,final int len){
		if(text == null){
			return;
		}
		if(len <= 0){
			return;
		}
		// Three extra newlines are added after the text, so the text is copied into a buffer len+3
		// long.
		final char[] temp = new char[len+3];
		// The display is only updated while tag is 0. Any set status bit suppresses the update
		// silently.
		if(tag == 0){
			System.arraycopy(text, 0, temp, 0, len);
			temp[len] = '\n';
			temp[len+1] = '\n';
			temp[len+2] = '\n';
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					scanf_card_info_scrollview.fullScroll(ScrollView.FOCUS_DOWN);
					scanf_card_info_textview.setText(temp, 0, len+3);
				}
			});
		}
	}
	
	public static final String BytestoASCII(byte[] data, int len){
		StringBuffer tStringBuf = new StringBuffer();
		char[] tChars = new char[len];
			for(int i=0;i<len;i++){
				// Each byte becomes a char with sign extension, so bytes above 0x7F map to chars
				// from U+FF80 to U+FFFF.
				tChars[i] = (char)data[i];
			}
			tStringBuf.append(tChars);
		return tStringBuf.toString();
	}
	
	public static final String BytestoHexString(byte[] bArray,int len){
		StringBuffer sb = new StringBuffer(len);
		String sTemp;
		for(int i=0;i<len;i++){
			// Masking with 0xFF gives 0 to 255 instead of a sign-extended value. For example, byte
			// -1 becomes "ff", then "FF". Single digits are zero-padded, so 0x0A becomes "0A".
			sTemp = Integer.toHexString(0xFF & bArray[i]);
			if(sTemp.length()<2)
			sb.append(0);
		 	sb.append(sTemp.toUpperCase());
		}
		return sb.toString();
	}
	
	public static final byte[] HexStringtoBytes(String hexString){
		byte[] byteArray;
		byte high;
		byte low;
		int j=0;
		hexString = hexString.toLowerCase();
		// An odd-length string drops its last character. For example, "abc" gives one byte, 0xAB.
		// A non-hex character gives a digit of -1, which corrupts the byte.
		byteArray = new byte[hexString.length()/2];
		for(int i=0;i<byteArray.length;i++){
			high = (byte)(Character.digit(hexString.charAt(j),16) & 0xFF);
			low = (byte)(Character.digit(hexString.charAt(j+1),16) & 0xFF);
			byteArray[i] = (byte)(high<<4|low);
			j+=2;
		}
		return byteArray;
	}
	
	public static final int Rand(){
		int ran = 0;
		Random random = new Random();
		ran = random.nextInt();
		return ran;
	}

}
