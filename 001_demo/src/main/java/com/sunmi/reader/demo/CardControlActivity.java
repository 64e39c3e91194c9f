package com.sunmi.reader.demo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sunmi.reader.usbhid.SunmiReader;

import java.util.Arrays;

@SuppressLint("HandlerLeak")
public class CardControlActivity extends Activity {
	private byte[] type;
	private byte[] sv;
	private byte[] hv;

	private static boolean auto_scanf_card_flag = false;
	private static boolean manual_scanf_card_flag = false;

	private static boolean auto_scanf_card_thread_flag = false;
	private static boolean manual_scanf_card_thread_flag = false;

	private static byte[] iso14443auid;
	private static byte[] iso15693uid;
	private static byte[] felicauid;
	private static byte[] pupi;
	private static byte[] appField;
	private static byte[] protocol;
	private byte sle4442tag,sle4428tag,at24cxxtag,at88sc102tag,at88sc1604tag,at45dbtag;
	private byte stripcheckcardoutime=0;
	private byte stripcheckcardoutimetag=0;
	private String texttemp;
	private String data;
	private String rand;
	private String writedata;
	private TextView auto_scanf_card,auto_scanf_card_explain,manual_scanf_card,scanf_card_info_textview;
	private ScrollView scanf_card_info_scrollview;
	private Button scanf_card_button;
	private RelativeLayout manual_scanf_card_explain ;

	private static char auto_scanf_card_view = 0;
	private static char manual_scanf_card_view = 0;

	public static SunmiReader sunmireader = new SunmiReader();
	private char[] totaltext;
	private char[] totaltextbak;
	private char[] totaltexterror;
	private char[] totaltextlog;
	private char tag;
	private int totallen,totallenbak,totallenerror,totallenlog;
	private int ret,count=0;


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(KeyEvent.KEYCODE_BACK == keyCode)
		{
			// Resetting both view states before clearing the flags stops either scan loop from
			// drawing into this screen after it closes.
			manual_scanf_card_view=0x00;
			auto_scanf_card_view=0x00;

			auto_scanf_card_flag=false;
			manual_scanf_card_flag=false;

			while(manual_scanf_card_thread_flag)SystemClock.sleep(10);
			while(auto_scanf_card_thread_flag)SystemClock.sleep(10);

			// These static buffers outlive the activity; zeroing them keeps the last card's
			// identifiers from showing on the next visit.
			Arrays.fill(iso14443auid,(byte)0x00);
			Arrays.fill(protocol,(byte)0x00);
			Arrays.fill(appField,(byte)0x00);
			Arrays.fill(pupi,(byte)0x00);
			Arrays.fill(felicauid,(byte)0x00);
			Arrays.fill(iso15693uid,(byte)0x00);
		}
		// The back key is still passed on, so the activity closes after cleanup.
		return super.onKeyDown(keyCode, event);
	}

	// Appends the magnetic stripe card wait timeout to the log view
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				
				default:
					// Every message code lands in the default branch, and msg.what itself is
					// printed as the timeout value.
					texttemp="\n寻找磁条卡等待超时时间······"+msg.what;
					// Copies at the current end of the log and then advances the length, so each
					// timeout line is appended rather than overwriting earlier text.
					System.arraycopy(texttemp.toCharArray(), 0, totaltextlog, totallenlog, texttemp.length());
					totallenlog+=texttemp.length();
					DisplayShow(totaltextlog,totallenlog);
					break;
			}

		}
	};

	
}
