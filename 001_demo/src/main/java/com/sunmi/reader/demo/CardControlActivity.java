package com.sunmi.reader.demo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sunmi.reader.usbhid.SunmiReader;
import com.sunmi.reader.usbhid.TrackData;

import java.util.Arrays;
import java.util.Date;
import java.util.Random;

/**
 * Each mode has its own worker. The auto thread loops until stopped; the manual thread gives up
 * after about ten seconds. Both share the instance buffers, counters and tag below with the UI
 * thread. The flags and card identities are static, so they belong to the class rather than to one
 * instance of the screen.
 */
@SuppressLint("HandlerLeak")
public class CardControlActivity extends Activity {
	/**
	 * Reader model bytes, filled by getReaderType at the start of each session. Later checks
	 * compare its first six bytes with one model code, or its first three with another, to choose
	 * retries, commands and which card families to try. Only the byte count that getReaderType
	 * returns is turned into header text.
	 */
	private byte[] type;
	/**
	 * Software and hardware version bytes, filled once per session. They become header text
	 * through BytestoASCII, using the byte count the reader call returns as the length.
	 */
	private byte[] sv;
	private byte[] hv;

	/**
	 * Run requests. A click that starts a session sets one, and clearing it asks that worker to
	 * stop. The auto loop tests its flag before every pass; the manual loop tests its own at the
	 * start of each pass.
	 */
	private static boolean auto_scanf_card_flag = false;
	private static boolean manual_scanf_card_flag = false;

	/**
	 * Lifetime flags. They are set by the click that starts a worker, before the thread exists,
	 * and cleared by the worker as it exits, after it has closed the reader where it opened one.
	 * Click and back-key handlers sleep in 10 ms steps on these, so a new session does not start
	 * while an old one still uses the reader.
	 */
	private static boolean auto_scanf_card_thread_flag = false;
	private static boolean manual_scanf_card_thread_flag = false;

	/**
	 * Identity of the last contactless card reported, one array per protocol. A check compares
	 * each new detection with these and returns 0 without output when it matches, so a card left
	 * on the reader is processed once. A pass that finds nothing zeroes them all, so the same card
	 * is handled again after it has left the field and come back.
	 */
	private static byte[] iso14443auid;
	private static byte[] iso15693uid;
	private static byte[] felicauid;
	private static byte[] pupi;
	private static byte[] appField;
	private static byte[] protocol;
	/**
	 * Per-type flags for memory cards in contact slot 0: 0 means not yet verified and 1 means the
	 * type was found and its write-then-read check matched. CheckCardExist returns 1 while any
	 * flag is 1 and resets all six to 0 once the slot reports empty, so a verified card is written
	 * only once per insertion.
	 */
	private byte sle4442tag,sle4428tag,at24cxxtag,at88sc102tag,at88sc1604tag,at45dbtag;
	/**
	 * The stripe read count, set to 5 before each read. It is passed to the reader call and is
	 * also the first number the countdown thread reports.
	 */
	private byte stripcheckcardoutime=0;
	/**
	 * 1 while a stripe read is pending. The countdown thread stops sending once it sees 0.
	 */
	private byte stripcheckcardoutimetag=0;
	/**
	 * Scratch strings shared by every step. texttemp holds each text fragment just before it is
	 * copied into a buffer; data, rand and writedata build the random test block that the card
	 * checks write.
	 */
	private String texttemp;
	private String data;
	private String rand;
	private String writedata;
	/**
	 * Views are looked up again in several handlers; the stored references are what DisplayShow
	 * and the clear calls use from the UI thread.
	 */
	private TextView auto_scanf_card,auto_scanf_card_explain,manual_scanf_card,scanf_card_info_textview;
	private ScrollView scanf_card_info_scrollview;
	private Button scanf_card_button;
	private RelativeLayout manual_scanf_card_explain ;

	/**
	 * Which mode button is shown as selected, 0 or 1. Only UI-thread code changes these, and the
	 * click handlers read them to decide whether a click starts or stops a mode.
	 */
	private static char auto_scanf_card_view = 0;
	private static char manual_scanf_card_view = 0;

	/**
	 * One reader object for the whole class. Workers test isOpen to decide whether to open it, and
	 * each worker closes it on the way out, so the next session opens it again.
	 */
	public static SunmiReader sunmireader = new SunmiReader();
	/**
	 * Fixed 1024-char text buffers. totaltext holds the current card result, and totaltextbak
	 * holds the reader header that starts every result. totaltextlog is the step log shown while
	 * no card is handled. totaltexterror collects messages during a pass and becomes the head of
	 * the next pass's log.
	 */
	private char[] totaltext;
	private char[] totaltextbak;
	private char[] totaltexterror;
	private char[] totaltextlog;
	/**
	 * Bit set of card families handled and still present: bit 0 ISO14443A, 1 ISO14443B, 2 Felica,
	 * 3 ISO15693, 4 SAM, 5 contact CPU, 6 SLE4442, 7 SLE4428, 8 AT88SC102, 9 AT88SC1604, 10
	 * AT45DB, 11 AT24C, 12 stripe. DisplayShow ignores every call while any bit is set. This keeps
	 * a card result on screen while later passes go on polling.
	 */
	private char tag;
	/**
	 * Write positions in the four buffers. Each append copies a fragment at the position and then
	 * adds its length. The positions move back only at session start, at each pass start, and
	 * where a failed memory card check restores the header.
	 */
	private int totallen,totallenbak,totallenerror,totallenlog;
	/**
	 * ret holds the latest reader result and count the run of closed-reader polls. Both are
	 * instance fields that the worker thread writes; every check method overwrites ret.
	 */
	private int ret,count=0;


	/**
	 * On the back key, both modes are stopped before the default handling closes the screen. The
	 * selection and run flags are cleared, then the UI thread waits until each worker has dropped
	 * its lifetime flag. Only then are the static identities zeroed, so a stopping worker cannot
	 * refill them afterwards. Other keys go straight to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(KeyEvent.KEYCODE_BACK == keyCode)
		{
			manual_scanf_card_view=0x00;
			auto_scanf_card_view=0x00;

			auto_scanf_card_flag=false;
			manual_scanf_card_flag=false;

			while(manual_scanf_card_thread_flag)SystemClock.sleep(10);
			while(auto_scanf_card_thread_flag)SystemClock.sleep(10);

			// The arrays are cleared in place, so the references stay the same for the check
			// methods that compare against them.
			Arrays.fill(iso14443auid,(byte)0x00);
			Arrays.fill(protocol,(byte)0x00);
			Arrays.fill(appField,(byte)0x00);
			Arrays.fill(pupi,(byte)0x00);
			Arrays.fill(felicauid,(byte)0x00);
			Arrays.fill(iso15693uid,(byte)0x00);
		}
		// Passing the event on lets the back key finish the activity as usual once the workers
		// have stopped.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// A screen closed other than by back also ends the auto scan; its thread then closes the reader.
		auto_scanf_card_view = 0x00;
		auto_scanf_card_flag = false;
		super.onDestroy();
	}

	// Appends the magnetic stripe card wait timeout to the log view
	private Handler mHandler = new Handler() {
		// Each message number is the seconds count sent by the stripe countdown, from 5 down to 1.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// There is only a default case, so every message number is printed as a countdown
			// value.
			switch (msg.what) {
				
				default:
					texttemp="\n寻找磁条卡等待超时时间······"+msg.what;
					// This runs on the main thread and appends at totallenlog, the same position
					// the worker advances, so countdown lines and worker log lines share one
					// buffer and one length.
					System.arraycopy(texttemp.toCharArray(), 0, totaltextlog, totallenlog, texttemp.length());
					totallenlog+=texttemp.length();
					DisplayShow(totaltextlog,totallenlog);
					break;
			}

		}
	};

	/**
	 * Allocates the identity, text and reader-info buffers, then wires three click handlers. The
	 * two mode buttons toggle selection and start or stop work; the read button starts a manual
	 * worker.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_card_control);
		
		// These sizes match the temporary buffers the check methods fill: 10 bytes for ISO14443A,
		// 8 for ISO15693, 16 for Felica and 4 for each ISO14443B field. Arrays.equals compares
		// whole arrays, so each pair must keep the same length for a repeat card to match.
		iso14443auid= new byte[10];
		iso15693uid = new byte[8];
		felicauid   = new byte[16];
		pupi        = new byte[4];
		appField    = new byte[4];
		protocol    = new byte[4];
		// Every text buffer holds 1024 chars and appends do not check bounds, so the text of one
		// pass has to fit in that space.
		totaltext      = new char[1024];
		totaltextbak   = new char[1024];
		totaltextlog   = new char[1024];
		totaltexterror = new char[1024];
		// Model and version buffers are reused; each session overwrites them with fresh reader
		// answers.
		type        = new byte[50];
		sv          = new byte[50];
		hv          = new byte[50];

        scanf_card_info_textview   = (TextView)findViewById(R.id.SCANF_CARD_INFO_TEXTVIEW);
        scanf_card_info_scrollview = (ScrollView)findViewById(R.id.SCANF_CARD_INFO_SCROLLVIEW);
        
        auto_scanf_card = (TextView)findViewById(R.id.AUTO_SCANF_CARD);
        // Auto button. It first deselects manual mode if that is selected. It then starts an auto
        // session when auto is not selected, or stops the running one when it is.
        auto_scanf_card.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaving manual mode clears the manual run flag, so a running manual worker ends
				// at the start of its next pass. The manual explanation is hidden.
				if(manual_scanf_card_view == 1){
					manual_scanf_card_flag = false;
					manual_scanf_card_view = 0;
					
					manual_scanf_card.setTextColor(Color.parseColor("#C9D3FF"));   
					manual_scanf_card.setBackgroundColor(Color.parseColor("#3E476E"));
					
					Drawable drawable= getResources().getDrawable(R.drawable.unselect);
					drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
					manual_scanf_card.setCompoundDrawables(null, null, drawable,null);
					
					manual_scanf_card_explain = (RelativeLayout)findViewById(R.id.MANUAL_SCANF_CARD_EXPLAIN);
					manual_scanf_card_explain.setVisibility(View.GONE);
				}
				if(auto_scanf_card_view == 0){
					// A click does nothing while an earlier auto worker has not exited or a run is
					// still flagged. The view flag stays 0, so a later click can try again.
					if(auto_scanf_card_thread_flag == true){
						return ;
					}
					if(auto_scanf_card_flag == true){
						return ;
					}
					// All three are set on the UI thread before the thread starts, so a second
					// click in between sees a session already under way.
					auto_scanf_card_flag   = true;
					auto_scanf_card_thread_flag = true;
					auto_scanf_card_view = 1;
					// The identities are cleared so a card already on the reader counts as new and
					// is reported on the first pass.
					Arrays.fill(iso14443auid, (byte)0);
					Arrays.fill(protocol, (byte)0);
					Arrays.fill(appField, (byte)0);
					Arrays.fill(pupi, (byte)0);
					Arrays.fill(felicauid, (byte)0);
					Arrays.fill(iso15693uid, (byte)0);
					
					auto_scanf_card.setTextColor(Color.parseColor("#3E476E"));   
					auto_scanf_card.setBackgroundColor(Color.parseColor("#C9D1F5"));

					Drawable drawable= getResources().getDrawable(R.drawable.select);
					drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
					auto_scanf_card.setCompoundDrawables(null, null, drawable,null);
					
					auto_scanf_card_explain = (TextView)findViewById(R.id.AUTO_SCANF_CARD_EXPLAIN);
					auto_scanf_card_explain.setVisibility(View.VISIBLE);
					manual_scanf_card = (TextView)findViewById(R.id.MANUAL_SCANF_CARD);
					// Anchors the manual button under the auto explanation now shown. The stop
					// branch anchors it back under the auto button itself.
					RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)manual_scanf_card.getLayoutParams();
					rlp.addRule(RelativeLayout.BELOW,auto_scanf_card_explain.getId());
					manual_scanf_card.setLayoutParams(rlp);
					
		            // Blocks the UI thread in 10 ms sleeps until any manual worker has exited, so
		            // the two workers do not use the reader at the same time.
		            while(manual_scanf_card_thread_flag == true){
				    	SystemClock.sleep(10);
				    }
					
			        scanf_card_info_textview.setText(" ");
			        Thread thread1 = new Thread(new Runnable(){
	        			@Override
	        			public void run() {
	        				// Fresh session: the display mask and all four buffer positions start
	        				// at zero before anything is written.
	        				tag         = 0;
	        				totallen    = 0;
	        				totallenbak = 0;
	        				totallenlog = 0;
	        				totallenerror=0;
      				    		// The reader is opened only when the shared object reports it
      				    		// closed; a reader left open is reused as it is.
      				    		if(sunmireader.isOpen() == false){
	      				    		ret = sunmireader.open(getApplicationContext());
	      							// Only a result below -1 counts as no reader; 0 and -1 both go
	      							// on to the version queries. On this path the worker clears
	      							// both of its flags itself, because no loop will run. Nothing
	      							// is closed, since nothing was opened.
	      							if(ret < -1){
	      								texttemp = "1. 未检测到读写器";
	      								System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
		      	    					totallen = totallen + texttemp.length();
		      	    					DisplayShow(totaltext, totallen);
		      	    					
		      	    					auto_scanf_card_flag = false;
		      	    					auto_scanf_card_thread_flag = false;
	      								return ;
	      							}
        							}
      				    		
      				    		// The header starts at position 0 and is not shown yet. It becomes
      				    		// visible only as the start of a card result.
      				    		texttemp = "1. 成功打开读写器\n";
  	    					System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
  	    					totallen = totallen + texttemp.length();
      				    		// getReaderType returns the model length, which sizes the text
      				    		// conversion. A negative result closes the reader, shows the
      				    		// message and ends the session.
      				    		ret = sunmireader.getReaderType(type);
    						    if(ret < 0){
    						    	texttemp = "获取读写器型号失败";
    	    						System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
      	    					totallen = totallen + texttemp.length();
    						    	DisplayShow(totaltext, totallen);
    						    	
    						    	sunmireader.close();
    						    	
    						    	auto_scanf_card_flag = false;
		      	    				auto_scanf_card_thread_flag = false;
    						    	return;
    						    }
    						    texttemp = "读写器型号: ";
    						    System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
    	    					totallen = totallen + texttemp.length();
    					    	texttemp = BytestoASCII(type, ret);
    						    System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
    					    	totallen = totallen + texttemp.length();
    					    	texttemp = ";";
      	    					System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
    	    					totallen = totallen + texttemp.length();
    					    	
    					    	// The software and hardware versions follow the same pattern: a
    					    	// negative result closes the reader and ends the session,
    					    	// otherwise the returned length sizes the text.
    					    	ret = sunmireader.getReaderSoftwareVersion(sv);
    					    	if(ret < 0){
    					    		texttemp = "获取读写器软件版本失败";
    	    						System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
      	    					totallen = totallen + texttemp.length();
      	    					DisplayShow(totaltext, totallen);
      	    					
      	    					sunmireader.close();
      	    					
      	    					auto_scanf_card_flag = false;
		      	    				auto_scanf_card_thread_flag = false;
      	    					return;
    					    	}
    					    	texttemp = "软件版本: ";
    	    					System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
      	    					totallen = totallen + texttemp.length();
      	    					texttemp = BytestoASCII(sv, ret);
      	    					System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
      	    					totallen = totallen + texttemp.length();
      	    					texttemp = ";";
      	    					System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
      	    					totallen = totallen + texttemp.length();
      	    					
      	    					ret = sunmireader.getReaderHardwareVersion(hv);
      	    					if(ret < 0){
      	    						texttemp = "获取读写器硬件版本失败";
      	    						System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
      	    						totallen = totallen + texttemp.length();
      	    						DisplayShow(totaltext, totallen);
      	    						
      	    						sunmireader.close();
      	    						
      	    						auto_scanf_card_flag = false;
		      	    				auto_scanf_card_thread_flag = false;
      	    						return;
      	    					}
      	    					texttemp = "硬件版本: ";
      	    					System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
      	    					totallen = totallen + texttemp.length();
      	    					texttemp = BytestoASCII(hv, ret); 
      	    					System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
      	    					totallen = totallen + texttemp.length();
      	    					texttemp = "\n";
      	    					System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
      	    					totallen = totallen + texttemp.length();
      	    					
      	    					// Snapshot of the finished header. Each pass copies it back into
      	    					// totaltext, so a result always begins with the reader details.
      	    					// The memory card checks copy it back to discard the text of a
      	    					// failed verification.
      	    					totallenbak = totallen;
      	    					System.arraycopy(totaltext, 0, totaltextbak, 0, totallen);
      	    					
    	        				// The first reading line goes into the pass buffer and is shown
    	        				// now. At the start of the first pass it moves into the log.
    	        				texttemp = "读取中...\n";
    		            		System.arraycopy(texttemp.toCharArray(), 0, totaltexterror, totallenerror, texttemp.length());
    		            		totallenerror = totallenerror + texttemp.length();
    		            		
    		            		DisplayShow(totaltexterror, totallenerror);
    		            		
    		            		// No contact memory card is known when a session starts.
    		            		sle4442tag   = 0;
    		            		sle4428tag   = 0;
    		            		at24cxxtag   = 0;
    		            		at88sc102tag = 0;
    		            		at88sc1604tag= 0;
    		            		at45dbtag    = 0;
    		            		
    		            		// Counts consecutive passes that found the reader closed.
    		            		count = 0;
    		            		// The loop runs until the run flag goes false. That happens on a
    		            		// click, the back key, onDestroy, or the closed-reader limit just
    		            		// below.
    		            		while(auto_scanf_card_flag == true){
    		            			
    		            			// A closed reader is polled every 50 ms. After five misses in
    		            			// a row, about a quarter second, the worker clears its own run
    		            			// flag and the loop ends. Example: count goes 0, 1, 2, 3, 4
    		            			// with a sleep each time, and at 5 the flag drops.
    		            			if(sunmireader.isOpen() == false){
    		            				if(count >= 5){
    		            					auto_scanf_card_flag = false;
    		            					continue;
    		            				}
    		            				else{
    		            					SystemClock.sleep(50);
    		            					count++;
    		            					continue;
    		            				}
    		            			}
    		            			// The reader answered as open, so the miss count starts over.
    		            			count = 0;
    		            			// Start of a pass. What the last pass collected in
    		            			// totaltexterror becomes the head of the log, the result text
    		            			// shrinks back to the header, and the pass buffer starts
    		            			// empty.
    		            			totallenlog = totallenerror;
    	    					totallen    = totallenbak;
    	    					totallenerror=0;
    	    					
    	    					System.arraycopy(totaltextbak, 0, totaltext, 0, totallen);
    	    					System.arraycopy(totaltexterror, 0, totaltextlog, 0, totallenlog);
    		            			
    		            			// Checks run in a fixed order: contactless families, then SAM
    		            			// slots, then the contact slot, then the stripe reader. The
    		            			// first one that returns 0 ends the pass with continue. That
    		            			// also skips the identity reset at the end of the pass, so the
    		            			// handled card's identity survives into the next pass.
    		            			ret = ISO14443ACheckCard();
    		            			if(ret == 0){
    		            				continue;
    		            			}
    		            			ret = ISO14443BCheckCard();
    		            			if(ret == 0){
    		            				continue;
    		            			}
    		            			ret = FelicaCheckCard();
    		            			if(ret == 0){
    		            				continue;
    		            			}
    		            			ret = ISO15693CheckCard();
    		            			if(ret == 0){
    		            				continue;
    		            			}
    		            			ret = SAMCheckCard();
    		            			if(ret == 0){
    		            				continue;
    		            			}
    		            			// CheckCardExist returns 0 for an occupied slot with no
    		            			// verified type, 1 while a verified card is still inserted,
    		            			// and -1 for an empty slot. Only 0 runs the contact probes, 1
    		            			// ends the pass, and -1 falls through to the stripe check.
    		            			ret = CheckCardExist();
    		            			if(ret == 0){
    		            				
    		            				// The probe order matters. Each probe addresses the slot
    		            				// with its own select or authentication, and the first one
    		            				// that verifies sets its flag. After that, CheckCardExist
    		            				// returns 1 and the slot is not probed again until it
    		            				// empties.
    		            				ret = SLE4442CheckCard();
			            					if(ret == 0){
			            						continue;
			            					}
			            					ret = SLE4428CheckCard();
			            					if(ret == 0){
			            						continue;
			            					}
			            					ret = AT88SC1604CheckCard();
			            					if(ret == 0){
			            						continue;
			            					}
			            					ret = AT88SC102CheckCard();
			            					if(ret == 0){
			            						continue;
			            					}
			            					ret = AT45DBCheckCard();
			            					if(ret == 0){
			            						continue;
			            					}
			            					ret = AT24CXXCheckCard();
			            					if(ret == 0){
			            						continue;
			            					}
    		            				// CPUCheckCard comes last and keeps no flag, so it runs
    		            				// again on every pass that reaches it after the memory
    		            				// probes fail.
    		            				ret = CPUCheckCard();
			            					if(ret == 0){
			            						continue;
			            					}
    		            				
    		            			}
    		            			else if(ret == 1){
    		            				// A verified memory card is still inserted: nothing new to
    		            				// show, so the pass ends here.
    		            				continue;
    		            			}
    		            			
    		            			// The stripe check runs only when the model's first three
    		            			// bytes are 0x54, 0x31 and 0x30.
    		            			if(type[0] == 0x54 && type[1] == 0x31 && type[2] == 0x30){
    		            				ret = StripCheckCard();
    			            				if(ret == 0){
    			            					continue;
    			            				}
    		            			}
    		            			// Reached only when no check handled a card this pass. Zeroing
    		            			// the identities lets the next detection of any card count as
    		            			// new.
    		            			Arrays.fill(iso14443auid, (byte)0);
    		            			Arrays.fill(protocol, (byte)0);
    		            			Arrays.fill(appField, (byte)0);
    		            			Arrays.fill(pupi, (byte)0);
    		            			Arrays.fill(felicauid, (byte)0);
    		            			Arrays.fill(iso15693uid, (byte)0);
    		            			
    		            			// While the run continues, the next pass's buffer starts with
    		            			// a reading line. If the flag dropped during this pass, the
    		            			// text view is cleared from the UI thread instead.
    		            			if(auto_scanf_card_flag == true){
    		            				texttemp = "\n读取中...\n";
    		        	        	    		System.arraycopy(texttemp.toCharArray(), 0, totaltexterror, totallenerror, texttemp.length());
    		        	        	    		totallenerror = totallenerror + texttemp.length();
    		            			}
    		            			else{
    		            				runOnUiThread(new Runnable() {
    		               	    	       public void run() {
    		               	    	    	       scanf_card_info_textview.setText("");
    		               	    	    	       return ;
    		               	    	           }});
    		            			}
    		            		}
    		            		
    		            		// After the loop the view is cleared again and the reader closed.
    		            		// Only then does the lifetime flag drop, so a waiting click or
    		            		// back key goes on after the reader is released.
    		            		runOnUiThread(new Runnable() {
                       	    	       public void run() {
                       	    	    	       scanf_card_info_textview.setText("");
                       	    	    	       return ;
                       	    	           }});
    		            		
    		            		sunmireader.close();
                    			
    		            		auto_scanf_card_thread_flag = false;
		      	    			
    		            		return;
	        			}
        			});
        			thread1.start();
				}
				else{
					// Stop. Only the run flag is cleared here. The worker finishes its current
					// pass, clears the view, closes the reader and drops its own lifetime flag.
					auto_scanf_card_view = 0;   
					auto_scanf_card_flag = false;
					scanf_card_info_textview.setText(" ");
					auto_scanf_card.setTextColor(Color.parseColor("#C9D3FF"));   
					auto_scanf_card.setBackgroundColor(Color.parseColor("#3E476E"));
					
					Drawable drawable= getResources().getDrawable(R.drawable.unselect);
					drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
					auto_scanf_card.setCompoundDrawables(null, null, drawable,null);
					
					auto_scanf_card_explain = (TextView)findViewById(R.id.AUTO_SCANF_CARD_EXPLAIN);
					auto_scanf_card_explain.setVisibility(View.GONE);
					manual_scanf_card = (TextView)findViewById(R.id.MANUAL_SCANF_CARD);
					RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)manual_scanf_card.getLayoutParams();
					rlp.addRule(RelativeLayout.BELOW,auto_scanf_card.getId());
					manual_scanf_card.setLayoutParams(rlp);
				}
			}
        });
        
        manual_scanf_card = (TextView)findViewById(R.id.MANUAL_SCANF_CARD);
        // Manual button. It only toggles selection and the explanation; reading starts from the
        // read button. Selecting it also deselects auto mode and stops a running auto session by
        // clearing its run flag.
        manual_scanf_card.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(auto_scanf_card_view == 1){
					auto_scanf_card_flag = false;
					auto_scanf_card_view = 0;   
					
					auto_scanf_card.setTextColor(Color.parseColor("#C9D3FF"));   
					auto_scanf_card.setBackgroundColor(Color.parseColor("#3E476E"));
					
					Drawable drawable= getResources().getDrawable(R.drawable.unselect);
					drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
					auto_scanf_card.setCompoundDrawables(null, null, drawable,null);
					
					auto_scanf_card_explain = (TextView)findViewById(R.id.AUTO_SCANF_CARD_EXPLAIN);
					auto_scanf_card_explain.setVisibility(View.GONE);
					manual_scanf_card = (TextView)findViewById(R.id.MANUAL_SCANF_CARD);
					RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)manual_scanf_card.getLayoutParams();
					rlp.addRule(RelativeLayout.BELOW,auto_scanf_card.getId());
					manual_scanf_card.setLayoutParams(rlp);
				}
				// Selecting manual mode does not start a read; it shows the explanation that goes
				// with the read button.
				if(manual_scanf_card_view == 0){
					manual_scanf_card_view = 1;   
					
					manual_scanf_card.setTextColor(Color.parseColor("#3E476E"));   
					manual_scanf_card.setBackgroundColor(Color.parseColor("#C9D1F5"));

					Drawable drawable= getResources().getDrawable(R.drawable.select);
					drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
					manual_scanf_card.setCompoundDrawables(null, null, drawable,null);
					
					manual_scanf_card_explain = (RelativeLayout)findViewById(R.id.MANUAL_SCANF_CARD_EXPLAIN);
					manual_scanf_card_explain.setVisibility(View.VISIBLE);
				}
				else{
					// Deselecting clears the manual run flag, so a running manual worker closes
					// the reader and exits at the start of its next pass.
					manual_scanf_card_view = 0;   
					manual_scanf_card_flag = false;
					scanf_card_info_textview.setText(" ");
					manual_scanf_card.setTextColor(Color.parseColor("#C9D3FF"));   
					manual_scanf_card.setBackgroundColor(Color.parseColor("#3E476E"));
					
					Drawable drawable= getResources().getDrawable(R.drawable.unselect);
					drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
					manual_scanf_card.setCompoundDrawables(null, null, drawable,null);
					
					manual_scanf_card_explain = (RelativeLayout)findViewById(R.id.MANUAL_SCANF_CARD_EXPLAIN);
					manual_scanf_card_explain.setVisibility(View.GONE);
				}
			}
        });
        
        scanf_card_button = (Button)findViewById(R.id.SCANF_CARD_BUTTON);
        // Read button. It waits for any auto worker to exit, refuses to start while a manual
        // worker or manual request exists, then runs one manual read of about ten seconds at most
        // on a new thread.
        scanf_card_button.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				// Blocks the UI thread in 10 ms sleeps until the auto worker has dropped its
				// lifetime flag. The worker does that only after its run flag has gone false and
				// its current pass has ended.
				while(auto_scanf_card_thread_flag == true){
			    	SystemClock.sleep(10);
			    }
				if(manual_scanf_card_thread_flag == true){
					return ;
				}
				if(manual_scanf_card_flag == true){
					return ;
				}
				scanf_card_info_textview.setText(" ");
        	    
				// Both flags are set before the thread starts, so a repeated click returns early.
				manual_scanf_card_flag        = true;
				manual_scanf_card_thread_flag = true;
				
        	    Thread thread1 = new Thread(new Runnable(){
        			@Override
        			public void run() {
        				// Same fresh start as an auto session: mask and all buffer positions at
        				// zero.
        				tag         = 0;
        				totallen    = 0;
        				totallenbak = 0;
        				totallenlog = 0;
        				totallenerror=0;
        				
        				if(sunmireader.isOpen() == false){
      				    		ret = sunmireader.open(getApplicationContext());
      							// As in the auto worker, only a result below -1 stops the session
      							// before any reader query.
      							if(ret < -1){
      								texttemp = "1. 未检测到读写器";
      								System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
	      	    					totallen = totallen + texttemp.length();
	      	    					DisplayShow(totaltext, totallen);
	      	    					
	      	    					manual_scanf_card_flag = false;
				    				manual_scanf_card_thread_flag = false;
      								return ;
      							}
						}
        				// Identities are cleared before polling, so a card already on the reader
        				// is reported instead of matching the last one seen.
        				Arrays.fill(iso14443auid, (byte)0);
        			    Arrays.fill(protocol, (byte)0);
        			    Arrays.fill(appField, (byte)0);
        			    Arrays.fill(pupi, (byte)0);
        			    Arrays.fill(felicauid, (byte)0);
        			    Arrays.fill(iso15693uid, (byte)0);
        			    
        			    texttemp = "1. 成功打开读写器\n";
	    					System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
	    					totallen = totallen + texttemp.length();
    				    	ret = sunmireader.getReaderType(type);
						    if(ret < 0){
						    	texttemp = "获取读写器型号失败";
	    						System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
   	    					totallen = totallen + texttemp.length();
						    	DisplayShow(totaltext, totallen);
						    	
						    	sunmireader.close();
						    	
						    	manual_scanf_card_flag = false;
			    				manual_scanf_card_thread_flag = false;
						    	return;
						    }
						    texttemp = "读写器型号: ";
						    System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
	    					totallen = totallen + texttemp.length();
					    	texttemp = BytestoASCII(type, ret);
						    System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
					    	totallen = totallen + texttemp.length();
					    	texttemp = ";";
   	    					System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
	    					totallen = totallen + texttemp.length();
					    	
					    	ret = sunmireader.getReaderSoftwareVersion(sv);
					    	if(ret < 0){
					    		texttemp = "获取读写器软件版本失败";
	    						System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
   	    					totallen = totallen + texttemp.length();
   	    					DisplayShow(totaltext, totallen);
   	    					
   	    					sunmireader.close();
   		    	    					
   		    	    	manual_scanf_card_flag = false;
		    				manual_scanf_card_thread_flag = false;
   		    	    					return;
					    	}
					    	texttemp = "软件版本: ";
	    					System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
	    					totallen = totallen + texttemp.length();
	    					texttemp = BytestoASCII(sv, ret);
	    					System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
	    					totallen = totallen + texttemp.length();
	    					texttemp = ";";
	    					System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
	    					totallen = totallen + texttemp.length();					    	
					    	
					    	ret = sunmireader.getReaderHardwareVersion(hv);
					    	if(ret < 0){
					    		texttemp = "获取读写器硬件版本失败";
	    						System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
   	    					totallen = totallen + texttemp.length();
					    		DisplayShow(totaltext, totallen);
					    		
					    		sunmireader.close();
					    		
					    		manual_scanf_card_flag = false;
			    				manual_scanf_card_thread_flag = false;
					    		return;
					    	}
					    	texttemp = "硬件版本: ";
	    					System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
	    					totallen = totallen + texttemp.length();
	    					texttemp = BytestoASCII(hv, ret); 
	    					System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
	    					totallen = totallen + texttemp.length();
	    					texttemp = "\n";
	    					System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
	    					totallen = totallen + texttemp.length();
	    					// The header snapshot serves the same purpose as in the auto worker:
	    					// each pass rebuilds the result from it.
	    					totallenbak = totallen;
					    	System.arraycopy(totaltext, 0, totaltextbak, 0, totallen);
					    	
					    	texttemp = "读取中...\n";
		            		System.arraycopy(texttemp.toCharArray(), 0, totaltexterror, totallenerror, texttemp.length());
		            		totallenerror = totallenerror + texttemp.length();
		            		
		            		DisplayShow(totaltexterror, totallenerror);
		            		
		            		// No contact memory card is known at the start of a manual read.
		            		sle4442tag   = 0;
		            		sle4428tag   = 0;
		            		at24cxxtag   = 0;
		            		at88sc102tag = 0;
		            		at88sc1604tag= 0;
		            		at45dbtag    = 0;
		            		
		            		// Start time in milliseconds. timenew moves forward only at the end of
		            		// a pass that found nothing.
		            		Long  timeold = new Date().getTime();
		            		Long  timenew = timeold;
		            		count = 0;
		            		// poll for up to 10 seconds
		            		while(((timenew - timeold)/1000) < 10){
		            			
		            			// With the reader closed, it is polled every 50 ms. After three
		            			// misses in a row the worker closes it, clears both flags and
		            			// ends, with no timeout message.
		            			if(sunmireader.isOpen() == false){
		            				if(count >= 3){
		            					sunmireader.close();
			            				manual_scanf_card_flag = false;
			            				manual_scanf_card_thread_flag = false;
			            				return;
		            				}
		            				else{
		            					SystemClock.sleep(50);
		            					count++;
		            					continue;
		            				}
		            			}
		            			count = 0;
		            			// Deselecting manual mode clears this flag. The worker then closes
		            			// the reader and exits before running any check.
		            			if(manual_scanf_card_flag == false){
		            				sunmireader.close();
		            				manual_scanf_card_flag = false;
		            				manual_scanf_card_thread_flag = false;
		            				return;
		            			}
		            			
		            			// Same buffer rotation as the auto loop: last pass's messages head
		            			// the log, and the result shrinks back to the header.
		            			totallenlog = totallenerror;
    	    					totallen    = totallenbak;
    	    					totallenerror=0;
    	    					
    	    					System.arraycopy(totaltextbak, 0, totaltext, 0, totallen);
    	    					System.arraycopy(totaltexterror, 0, totaltextlog, 0, totallenlog);
		            			
		            			// Unlike the auto loop, the first check that returns 0 ends the
		            			// session: the reader is closed and both flags are cleared. The
		            			// result that check displayed stays on screen.
		            			ret = ISO14443ACheckCard();
		            			if(ret == 0){
		            				sunmireader.close();
		            				manual_scanf_card_flag = false;
				            		manual_scanf_card_thread_flag = false;
		            				return;
		            			}
		            			ret = ISO14443BCheckCard();
		            			if(ret == 0){
		            				sunmireader.close();
		            				manual_scanf_card_flag = false;
				            		manual_scanf_card_thread_flag = false;
		            				return;
		            			}
		            			ret = FelicaCheckCard();
		            			if(ret == 0){
		            				sunmireader.close();
		            				manual_scanf_card_flag = false;
				            		manual_scanf_card_thread_flag = false;
		            				return;
		            			}
		            			ret = ISO15693CheckCard();
		            			if(ret == 0){
		            				sunmireader.close();
		            				manual_scanf_card_flag = false;
				            		manual_scanf_card_thread_flag = false;
		            				return;
		            			}
		            			ret = SAMCheckCard();
		            			if(ret == 0){
		            				sunmireader.close();
		            				manual_scanf_card_flag = false;
				            		manual_scanf_card_thread_flag = false;
		            				return;
		            			}
		            			// The contact slot is handled the same way as in the auto loop,
		            			// except that any handled card ends the session.
		            			ret = CheckCardExist();
		            			if(ret == 0){
		            				
		            				ret = SLE4442CheckCard();
		            				if(ret == 0){
		            					sunmireader.close();
		            					manual_scanf_card_flag = false;
		            					manual_scanf_card_thread_flag = false;
		            					return;
		            				}
		            				ret = SLE4428CheckCard();
		            				if(ret == 0){
		            					sunmireader.close();
		            					manual_scanf_card_flag = false;
		            					manual_scanf_card_thread_flag = false;
		            					return;
		            				}
		            				ret = AT88SC1604CheckCard();
		            				if(ret == 0){
		            					sunmireader.close();
		            					manual_scanf_card_flag = false;
		            					manual_scanf_card_thread_flag = false;
		            					return;
		            				}
		            				ret = AT88SC102CheckCard();
		            				if(ret == 0){
		            					sunmireader.close();
		            					manual_scanf_card_flag = false;
		            					manual_scanf_card_thread_flag = false;
		            					return;
		            				}
		            				ret = AT45DBCheckCard();
		            				if(ret == 0){
		            					sunmireader.close();
		            					manual_scanf_card_flag = false;
		            					manual_scanf_card_thread_flag = false;
		            					return;
		            				}
		            				ret = AT24CXXCheckCard();
		            				if(ret == 0){
		            					sunmireader.close();
		            					manual_scanf_card_flag = false;
		            					manual_scanf_card_thread_flag = false;
		            					return;
		            				}
		            				ret = CPUCheckCard();
		            				if(ret == 0){
		            					sunmireader.close();
		            					manual_scanf_card_flag = false;
		            					manual_scanf_card_thread_flag = false;
		            					return;
		            				}
		            				
		            			}
		            			else if(ret == 1){
		            				// A verified memory card still inserted also ends the session,
		            				// with no new output.
		            				sunmireader.close();
		        					manual_scanf_card_flag = false;
		        					manual_scanf_card_thread_flag = false;
		            				return ;
		            			}
		            			
		            			// The stripe reader is used only for the same three-byte model
		            			// prefix as in the auto loop.
		            			if(type[0] == 0x54 && type[1] == 0x31 && type[2] == 0x30){
		            				ret = StripCheckCard();
			            			if(ret == 0){
			            				sunmireader.close();
			            				manual_scanf_card_flag = false;
			            				manual_scanf_card_thread_flag = false;
			            				return;
			            			}
		            			}
		            			
		            			// Nothing was found this pass. The next pass's log gets a reading
		            			// line, and the clock is read only here.
		            			texttemp = "\n读取中...\n";
		            			
		            			System.arraycopy(texttemp.toCharArray(), 0, totaltexterror, totallenerror, texttemp.length());
	    					totallenerror = totallenerror + texttemp.length();
	    					// Example: a pass ending 10,000 ms after the start gives 10,000 / 1000
	    					// = 10, which stops the loop; 9,999 ms gives 9 and another pass runs.
	    					// One pass that waits on the stripe reader can push the total past ten
	    					// seconds.
	    					timenew = new Date().getTime();
		            		}
		            		
		            		// replace the last "reading" line with the timeout message
		            		texttemp = "\n读取中...\n";
	    					// Each pass starts the pass buffer at 0, and a pass that finds nothing
	    					// appends exactly this line. After the last pass the position
	    					// therefore falls back to 0, and the timeout text replaces that line
	    					// as the whole buffer.
	    					totallenerror = totallenerror - texttemp.length();
	    					texttemp = "\n读取失败，超时...";
	    					System.arraycopy(texttemp.toCharArray(), 0, totaltexterror, totallenerror, texttemp.length());
	    					totallenerror = totallenerror + texttemp.length();
	    					
	    					// No check succeeded in this session, and the checks set tag bits only
	    					// on the paths that return 0. So tag is 0 here and the timeout text is
	    					// shown.
	    					DisplayShow(totaltexterror, totallenerror);
	    					
	    					sunmireader.close();
		    				manual_scanf_card_flag = false;
		    				manual_scanf_card_thread_flag = false;
		    				return;
        			}
    			});
    			
    			thread1.start();
			}
        });
	}

    /**
     * @explain 寻找非接ISO14443A的卡，并按卡片类型进行读写或APDU操作
     */
    public int ISO14443ACheckCard(){
        // Per-poll buffers: the two-byte type code and up to 10 uid bytes.
        byte[] cardtype = new byte[2];
        byte[] uid = new byte[10];
        if((type[0]==0x52)&&(type[1]==0x33)&&(type[2]==0x32)&&(type[3]==0x31)&&(type[4]==0x53)&&(type[5]==0x54)){        //type为"R321ST"时上电检测iso14443A卡
            for(int i =0 ;i<3;i++){    //循环三次读卡，一旦成功就跳出
                ret = sunmireader.iso14443ACheckCard(true, uid, cardtype);
                if(ret >= 0)
                    break;
            }
        }else{
            // Other models poll once, passing false instead of true as the first argument.
            ret = sunmireader.iso14443ACheckCard(false, uid, cardtype);
        }

        // A positive result is the uid length, used to print exactly that many bytes. 0 or a
        // negative result counts as no card.
        if (ret > 0) {
            // Both arrays are 10 bytes, so the unused tail bytes also take part in the comparison.
            // Returning 0 here ends the pass quietly for a card already handled.
            if(Arrays.equals(iso14443auid,uid)) {
                return 0;
            }
            // The identity is stored before any card access, so a card that fails a later step is
            // still not processed again while it stays in the field.
            System.arraycopy(uid,0,iso14443auid,0,iso14443auid.length);
            sunmireader.beepTime('d');
            texttemp = "\n开始寻找非接ISO14443A的卡";
            System.arraycopy(texttemp.toCharArray(), 0, totaltextlog, totallenlog, texttemp.length());
            totallenlog += texttemp.length();
            DisplayShow(totaltextlog, totallenlog);
            /*
             * 分析读取到的卡的类型，分别操作。
             */
            if (cardtype[0] == 0x04 && cardtype[1] == 0x00) {    //M1 S50卡片
                // The S50 branch follows one script: authenticate block 1, read it, write a new
                // random block, read it again. Every failure prints its message, sets bit 0 and
                // returns 0, so the card is not retried while it stays.
                texttemp = "2. 寻找到UID为";
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                totallen += texttemp.length();
                texttemp = BytestoHexString(uid, ret);
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                totallen += texttemp.length();
                texttemp = "的卡片\n卡片协议类型：ISO14443A，卡片类型：M1 S50卡\n";
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                totallen += texttemp.length();
                //操作块
                texttemp = "3. 开始操作卡片：\n";
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                totallen += texttemp.length();
                texttemp = "开始读取块数据：\n读取块地址为0x01，";
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                totallen += texttemp.length();
                //先认证
                byte[] key = HexStringtoBytes("FFFFFFFFFFFF");
                // Block 1 is authenticated with the six-byte key, passing 0x00 as the first
                // argument. The read and write of that block that follow depend on this step.
                ret = sunmireader.iso14443AM1Auth((byte) 0x00, (byte) 1, key);
                if (ret < 0) {
                    texttemp = "认证失败";
                    System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                    totallen += texttemp.length();
                    DisplayShow(totaltext, totallen);
                    tag |= 1;
                    return 0;
                }
                //读块操作
                byte[] readblock = new byte[16];
                ret = sunmireader.iso14443AM1ReadBlock((byte) 1, readblock);
                if (ret < 0) {
                    texttemp = "读取数据失败";
                    System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                    totallen += texttemp.length();
                    DisplayShow(totaltext, totallen);
                    tag |= 1;
                    return 0;
                }
                texttemp = "读取数据成功，数据为";
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                totallen += texttemp.length();
                texttemp = BytestoHexString(readblock, readblock.length);
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                totallen += texttemp.length();
                //写块操作
                texttemp = "\n开始写入块数据：\n写入块地址为0x01，写入数据为";
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                totallen += texttemp.length();
                //修改用户数据
                data = "20170615112233445566778899000000";
                // Example: Rand() giving 123456 leaves the first 26 chars of data and appends the
                // six digits. The 32 hex chars become the 16-byte block through HexStringtoBytes.
                rand = String.valueOf(Rand());

                writedata = data.substring(0, data.length() - rand.length());
                writedata = writedata + rand;

                byte[] writeblock = HexStringtoBytes(writedata);
                texttemp = BytestoHexString(writeblock, writeblock.length);
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                totallen += texttemp.length();
                // The same block 1 that was authenticated and read is overwritten with the random
                // block.
                ret = sunmireader.iso14443AM1WriteBlock((byte) 1, writeblock);
                if (ret < 0) {
                    texttemp = "，写入数据失败";
                    System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                    totallen += texttemp.length();
                    DisplayShow(totaltext, totallen);
                    tag |= 1;
                    return 0;
                }
                texttemp = "，写入数据成功\n";
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                totallen += texttemp.length();

                //再次读块校验
                texttemp = "开始读取块数据：\n读取块地址为0x01，";
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                totallen += texttemp.length();
                // The second read shows what the card now holds, so the output can be compared
                // with the written block.
                ret = sunmireader.iso14443AM1ReadBlock((byte) 1, readblock);
                if (ret < 0) {
                    texttemp = "读取数据失败";
                    System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                    totallen += texttemp.length();
                    DisplayShow(totaltext, totallen);
                    tag |= 1;
                    return 0;
                }
                texttemp = "读取数据成功，数据为";
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                totallen += texttemp.length();
                texttemp = BytestoHexString(readblock, readblock.length);
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                totallen += texttemp.length();
            } else if (cardtype[0] == 0x02) {    //M1 S70卡片
                // A type code whose first byte is 0x02 runs the same authenticate, read, write and
                // read-back script as the S50 branch; only the printed card name differs.
                texttemp = "2. 寻找到UID为";
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                totallen += texttemp.length();
                texttemp = BytestoHexString(uid, ret);
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                totallen += texttemp.length();
                texttemp = "的卡片\n卡片协议类型：ISO14443A，卡片类型：M1 S70卡\n";
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                totallen += texttemp.length();
                //操作块
                texttemp = "3. 开始操作卡片：\n";
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                totallen += texttemp.length();
                texttemp = "开始读取块数据：\n读取块地址为0x01，";
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                totallen += texttemp.length();
                //先认证
                byte[] key = HexStringtoBytes("FFFFFFFFFFFF");
                ret = sunmireader.iso14443AM1Auth((byte) 0x00, (byte) 1, key);
                if (ret < 0) {
                    texttemp = "认证失败";
                    System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                    totallen += texttemp.length();
                    DisplayShow(totaltext, totallen);
                    tag |= 1;
                    return 0;
                }
                //读块操作
                byte[] readblock = new byte[16];
                ret = sunmireader.iso14443AM1ReadBlock((byte) 1, readblock);
                if (ret < 0) {
                    texttemp = "读取数据失败";
                    System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                    totallen += texttemp.length();
                    DisplayShow(totaltext, totallen);
                    tag |= 1;
                    return 0;
                }
                texttemp = "读取数据成功，数据为";
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                totallen += texttemp.length();
                texttemp = BytestoHexString(readblock, readblock.length);
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                totallen += texttemp.length();

                //写块操作
                texttemp = "\n开始写入块数据：\n写入块地址为0x01，写入数据为";
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                totallen += texttemp.length();    //修改用户数据
                data = "20170615112233445566778899000000";
                rand = String.valueOf(Rand());
                writedata = data.substring(0, data.length() - rand.length());
                writedata = writedata + rand;
                byte[] writeblock = HexStringtoBytes(writedata);
                texttemp = BytestoHexString(writeblock, writeblock.length);
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                totallen += texttemp.length();
                ret = sunmireader.iso14443AM1WriteBlock((byte) 1, writeblock);
                if (ret < 0) {
                    texttemp = "，写入数据失败";
                    System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                    totallen += texttemp.length();
                    DisplayShow(totaltext, totallen);
                    tag |= 1;
                    return 0;
                }
                texttemp = "，写入数据成功\n";
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                totallen += texttemp.length();

                //再次读块校验
                texttemp = "开始读取块数据：\n读取块地址为0x01，";
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                totallen += texttemp.length();
                ret = sunmireader.iso14443AM1ReadBlock((byte) 1, readblock);
                if (ret < 0) {
                    texttemp = "读取数据失败";
                    System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                    totallen += texttemp.length();
                    DisplayShow(totaltext, totallen);
                    tag |= 1;
                    return 0;
                }
                texttemp = "读取数据成功，数据为";
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                totallen += texttemp.length();
                texttemp = BytestoHexString(readblock, readblock.length);
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                totallen += texttemp.length();
            } else if (cardtype[0] == 0x08) {
                texttemp = "2. 寻找到UID为";
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                totallen += texttemp.length();
                texttemp = BytestoHexString(uid, ret);
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                totallen += texttemp.length();
                texttemp = "的卡片\n卡片协议类型：ISO14443A，卡片类型：Pro CPU卡\n";
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                totallen += texttemp.length();
                //操作rats
                texttemp = "3. 开始操作卡片：\n";
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                totallen += texttemp.length();
                texttemp = "开始RATS：\n";
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                totallen += texttemp.length();

                // The RATS answer takes up to 255 bytes, and a non-negative result is its length.
                byte[] rats = new byte[255];
                ret = sunmireader.iso14443ARats(rats);

                if (ret < 0) {
                    texttemp = "rats失败";
                    System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                    totallen += texttemp.length();
                    DisplayShow(totaltext, totallen);
                    tag |= 1;
                    return 0;
                }
                texttemp = "rats成功：";
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                totallen += texttemp.length();
                texttemp = BytestoHexString(rats, ret);
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                totallen += texttemp.length();
                //APDU透传
                texttemp = "\n开始APDU透传数据：\n";
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                totallen += texttemp.length();
                // This is a SELECT command for file 3F00.
                byte[] cmd = HexStringtoBytes("00A40000023F00");
                texttemp = "APDU发送：";
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                totallen += texttemp.length();
                texttemp = BytestoHexString(cmd, cmd.length);
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                totallen += texttemp.length();
                // Response buffer of 1024 bytes. A non-negative result is the response length,
                // which sizes the hex text.
                byte[] rsp = new byte[1024];
                ret = sunmireader.iso14443AAPDU(cmd, cmd.length, rsp);
                if (ret < 0) {
                    texttemp = "\nAPDU发送失败";
                    System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                    totallen += texttemp.length();
                    DisplayShow(totaltext, totallen);
                    tag |= 1;
                    return 0;
                }
                texttemp = "\nAPDU接收：";
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                totallen += texttemp.length();
                texttemp = BytestoHexString(rsp, ret);
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                totallen += texttemp.length();
            } else if ((cardtype[0] == 0x04) && (cardtype[1] == 0x03)) {
                texttemp = "2. 寻找到UID为";
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                totallen += texttemp.length();
                texttemp = BytestoHexString(uid, ret);
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                totallen += texttemp.length();
                texttemp = "的卡片\n卡片协议类型：ISO14443A，卡片类型：ProX CPU卡\n";
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                totallen += texttemp.length();
                //操作rats
                texttemp = "3. 开始操作卡片：\n";
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                totallen += texttemp.length();
                texttemp = "开始RATS：\n";
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                totallen += texttemp.length();

                byte[] rats = new byte[255];
                ret = sunmireader.iso14443ARats(rats);

                if (ret < 0) {
                    texttemp = "rats失败";
                    System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                    totallen += texttemp.length();
                    DisplayShow(totaltext, totallen);
                    tag |= 1;
                    return 0;
                }
                texttemp = "rats成功：";
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                totallen += texttemp.length();
                texttemp = BytestoHexString(rats, ret);
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                totallen += texttemp.length();
                //APDU透传
                texttemp = "\n开始APDU透传数据：\n";
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                totallen += texttemp.length();
                byte[] cmd = HexStringtoBytes("00A40000023F00");
                texttemp = "APDU发送：";
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                totallen += texttemp.length();
                texttemp = BytestoHexString(cmd, cmd.length);
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                totallen += texttemp.length();
                byte[] rsp = new byte[1024];
                ret = sunmireader.iso14443AAPDU(cmd, cmd.length, rsp);
                if (ret < 0) {
                    texttemp = "\nAPDU发送失败";
                    System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                    totallen += texttemp.length();
                    DisplayShow(totaltext, totallen);
                    tag |= 1;
                    return 0;
                }
                texttemp = "\nAPDU接收：";
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                totallen += texttemp.length();
                texttemp = BytestoHexString(rsp, ret);
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                totallen += texttemp.length();
            } else if ((cardtype[0] == 0x44) && (cardtype[1] == 0x03)) {
                texttemp = "2. 寻找到UID为";
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                totallen += texttemp.length();
                texttemp = BytestoHexString(uid, ret);
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                totallen += texttemp.length();
                texttemp = "的卡片\n卡片协议类型：ISO14443A，卡片类型：DESFire CPU卡\n";
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                totallen += texttemp.length();
                //操作rats
                texttemp = "3. 开始操作卡片：\n";
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                totallen += texttemp.length();
                texttemp = "开始RATS：\n";
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                totallen += texttemp.length();

                byte[] rats = new byte[255];
                ret = sunmireader.iso14443ARats(rats);

                if (ret < 0) {
                    texttemp = "rats失败";
                    System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                    totallen += texttemp.length();
                    DisplayShow(totaltext, totallen);
                    tag |= 1;
                    return 0;
                }
                texttemp = "rats成功：";
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                totallen += texttemp.length();
                texttemp = BytestoHexString(rats, ret);
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                totallen += texttemp.length();
                //APDU透传
                texttemp = "\n开始APDU透传数据：\n";
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                totallen += texttemp.length();
                byte[] cmd = HexStringtoBytes("00A40000023F00");
                texttemp = "APDU发送：";
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                totallen += texttemp.length();
                texttemp = BytestoHexString(cmd, cmd.length);
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                totallen += texttemp.length();
                byte[] rsp = new byte[1024];
                ret = sunmireader.iso14443AAPDU(cmd, cmd.length, rsp);
                if (ret < 0) {
                    texttemp = "\nAPDU发送失败";
                    System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                    totallen += texttemp.length();
                    DisplayShow(totaltext, totallen);
                    tag |= 1;
                    return 0;
                }
                texttemp = "\nAPDU接收：";
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                totallen += texttemp.length();
                texttemp = BytestoHexString(rsp, ret);
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                totallen += texttemp.length();
            } else if (cardtype[0] == 0x44 && cardtype[1] == 0x00) {             //Ultralight卡
                texttemp = "2. 寻找到UID为";
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                totallen += texttemp.length();
                texttemp = BytestoHexString(uid, ret);
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                totallen += texttemp.length();
                texttemp = "的卡片\n卡片协议类型：ISO14443A，卡片类型：UltraLight卡\n";
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                totallen += texttemp.length();
                //操作块
                texttemp = "3. 开始操作卡片：\n";
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                totallen += texttemp.length();
                texttemp = "开始读取块数据：\n读取块首地址为0x05，块数目：1，\n";
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                totallen += texttemp.length();
                //读块操作
                byte[] readblock = new byte[4];
                ret = sunmireader.iso14443AM0ReadBlock((byte) 5, readblock);
                if (ret < 0) {
                    texttemp = "读取数据失败";
                    System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                    totallen += texttemp.length();
                    DisplayShow(totaltext, totallen);
                    tag |= 1;
                    return 0;
                }
                texttemp = "读取数据成功，数据为";
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                totallen += texttemp.length();
                texttemp = BytestoHexString(readblock, readblock.length);
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                totallen += texttemp.length();
                //写块操作
                texttemp = "\n开始写入块数据：\n写入块首地址为0x05，块数目：1，写入数据为：";
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                totallen += texttemp.length();
                //修改用户数据
                byte[] writeblock = new byte[4];
                data = "11223344";
                rand = String.valueOf(Rand());
                // Example: Rand() giving 42 keeps "112233" and appends "42", so the block is 11 22
                // 33 42. 1804289383 has ten digits, so its first eight, 18042893, become 18 04 28
                // 93.
                if (rand.length() < data.length()) {
                    writedata = data.substring(0, data.length() - rand.length());
                    writedata = writedata + rand;
                } else {
                    //随机数不少于8位时，取其前8位
                    writedata = rand.substring(0, data.length());
                }
                data = writedata;
                // Eight hex chars give exactly 4 bytes, which is the block size copied.
                System.arraycopy(HexStringtoBytes(data), 0, writeblock, 0, writeblock.length);

                texttemp = BytestoHexString(writeblock, writeblock.length);
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                totallen += texttemp.length();
                ret = sunmireader.iso14443AM0WriteBlock((byte) 5, writeblock);
                if (ret < 0) {
                    texttemp = "，写入数据失败";
                    System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                    totallen += texttemp.length();
                    DisplayShow(totaltext, totallen);
                    tag |= 1;
                    return 0;
                }
                texttemp = "，写入数据成功\n";
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                totallen += texttemp.length();

                //再次读块校验
                texttemp = "开始读取块数据：\n读取块首地址为0x05，块数目：1，\n";
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                totallen += texttemp.length();
                ret = sunmireader.iso14443AM0ReadBlock((byte) 5, readblock);
                if (ret < 0) {
                    texttemp = "读取数据失败";
                    System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                    totallen += texttemp.length();
                    DisplayShow(totaltext, totallen);
                    tag |= 1;
                    return 0;
                }
                texttemp = "读取数据成功，数据为";
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                totallen += texttemp.length();
                texttemp = BytestoHexString(readblock, readblock.length);
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                totallen += texttemp.length();
            }else {
                texttemp = "卡片不符合iso14443A协议";
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                totallen += texttemp.length();
                DisplayShow(totaltext, totallen);
                tag |= 1;
                return 0;
            }
            // The result is shown while tag is still clear, and bit 0 is set afterwards.
            // DisplayShow then ignores later calls until a pass finds no ISO14443A card and clears
            // the bit.
            DisplayShow(totaltext, totallen);
            //Halt操作
            sunmireader.iso14443AHalt();
            tag |= 1;
            return 0;
        }else{
            // No card: log the attempt, clear bit 0, then log the miss. Example: with tag at
            // 0x0001 from a card just removed, the first DisplayShow is ignored, the mask brings
            // tag to 0, and the second call shows the log.
            texttemp = "\n开始寻找非接ISO14443A的卡";
            System.arraycopy(texttemp.toCharArray(), 0, totaltextlog, totallenlog, texttemp.length());
            totallenlog += texttemp.length();
            DisplayShow(totaltextlog, totallenlog);
            tag &= 0xFFFE;
            texttemp = "\n未寻找到非接ISO14443A的卡\n";
            System.arraycopy(texttemp.toCharArray(), 0, totaltextlog, totallenlog, texttemp.length());
            totallenlog += texttemp.length();
            DisplayShow(totaltextlog, totallenlog);
            return -1;
        }
    }
    
	public int ISO14443BCheckCard()
	{
		// Fresh buffers for this poll, so the stored pupi, appField and protocol stay intact for
		// the comparison.
		byte[]tmppupi = new byte[4];
        byte[]tmpappField = new byte[4];
        byte[]tmpprotocol = new byte[4];
        // R321ST readers get up to three detection attempts
        if((type[0] == 'R') && (type[1] == '3') && (type[2] == '2') && (type[3] == '1') && (type[4] == 'S') && (type[5] == 'T'))
		{
        	for(int i = 0; i < 3; i++)
        	{
		   		ret = sunmireader.iso14443BCheckCard((byte)0, tmppupi, tmpappField, tmpprotocol);
		   		if(ret >= 0)
		   			break;
        	}
		}
        else
        	ret = sunmireader.iso14443BCheckCard((byte)0, tmppupi, tmpappField, tmpprotocol);
        // -7 means the reader does not support ISO14443B. The message goes into the pass buffer,
        // so it appears at the head of the next pass's log, and -1 lets the following checks run.
        if(ret == -7)
        {
        	texttemp = "读写器不支持ISO14443B协议\n";
			System.arraycopy(texttemp.toCharArray(), 0, totaltexterror, totallenerror, texttemp.length());
			totallenerror += texttemp.length();
			return -1;
        }
        else if(ret == 0)
		{
        	// same card as last time: skip it unless all of its data is zero
        	if(Arrays.equals(appField, tmpappField) && Arrays.equals(pupi, tmppupi) && Arrays.equals(protocol, tmpprotocol))
        	{
        		// The stored fields are all zeros after a reset. A match on all zeros therefore
        		// means nothing was stored, and the card is processed as new. A non-zero field in
        		// a match means the same card is still present.
        		if(pupi[0] != 0 || pupi[1] != 0 || pupi[2] != 0 || pupi[3] != 0)
        			return 0;
        		if(appField[0] != 0 || appField[1] != 0 || appField[2] != 0 || appField[3] != 0)
        			return 0;
        		if(protocol[0] != 0 || protocol[1] != 0 || protocol[2] != 0 || protocol[3] != 0)
        			return 0;
        	}
        	// The new values are stored before the card is used, as with ISO14443A, so a failed
        	// exchange is not repeated for the same card.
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
			// The four command bytes are sent as written.
			byte[]cmd = HexStringtoBytes("05000000");
			texttemp = "APDU发送：";
			System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
			totallen += texttemp.length();
			texttemp = BytestoHexString(cmd,cmd.length);
			System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
			totallen += texttemp.length();
			byte[]rsp = new byte[1024];
			// The six decimal codes are the same model code that the detection retries test. That
			// model sends the command with iso14443BDtu; others use iso14443BAPDU.
			if((type[0] == 82) && (type[1] == 51) && (type[2] == 50) && (type[3] == 49) && (type[4] == 83) && (type[5] == 84))
			    ret = sunmireader.iso14443BDtu(cmd, cmd.length, rsp);
			else
				ret = sunmireader.iso14443BAPDU(cmd, cmd.length, rsp);
			if(ret < 0)
			{
				// -7 from the exchange gets its own message; other failures name the call that was
				// used.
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
				// Bit 1 is set after the failure is shown, so the message stays on screen while
				// the card remains.
				tag |= 0x02;
				return 0;
			}
			texttemp = "\nAPDU接收：";
			System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
			totallen += texttemp.length();
			texttemp = BytestoHexString(rsp,ret);
			System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
			totallen += texttemp.length();
			DisplayShow(totaltext,totallen);
			// The card is halted only after a successful exchange has been shown.
			sunmireader.iso14443BHalt();
			tag |= 0x02;
		}
		else{
			//log
			texttemp = "\n开始寻找非接ISO14443B的卡";
			System.arraycopy(texttemp.toCharArray(), 0, totaltextlog, totallenlog, texttemp.length());
			totallenlog += texttemp.length();
			DisplayShow(totaltextlog,totallenlog);
			// Clears bit 1 between the two log displays, so a removed card unblocks the display
			// within this call.
			tag &= 0xFFFD;
			texttemp = "\n未寻找到非接ISO14443B的卡\n"; 
			System.arraycopy(texttemp.toCharArray(), 0, totaltextlog, totallenlog, texttemp.length());
			totallenlog += texttemp.length();
			DisplayShow(totaltextlog,totallenlog);
			return -1;
		}
		// Only the card-found branch reaches here.
		return 0;
	}
	
	public int FelicaCheckCard()
	{
		// 16 bytes, the same size as felicauid, so a repeat card compares equal.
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
        // As for ISO14443B, -7 puts an unsupported message into the pass buffer and returns -1.
        if(ret == -7)
        {
        	texttemp = "读写器不支持ISO18092协议\n";
			System.arraycopy(texttemp.toCharArray(), 0, totaltexterror, totallenerror, texttemp.length());
			totallenerror += texttemp.length();
			return -1;
        }
        else if(ret == 0)
		{
        	// There is no all-zero exception here. A detection whose 16 bytes equal the stored
        	// array returns 0 without output, whatever the contents.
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
			// datalen is 10 hex chars / 2 = 5. Only those 5 bytes of the 256-byte cmd are printed
			// and sent.
			String data = "00FFFF0000";
			byte datalen = (byte)(data.length() / 2);
			System.arraycopy(HexStringtoBytes(data), 0, cmd, 0, datalen);
			texttemp = "透传用户帧数据发送：";
			System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
			totallen += texttemp.length();
			texttemp = BytestoHexString(cmd,datalen);
			System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
			totallen += texttemp.length();
			// A non-negative result is the response length, printed from rsp.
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
				// As in the other checks, the bit is set after the result is shown, failure or
				// not.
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
			// Clears bit 2 between the two log displays.
			tag &= 0xFFFB;
			texttemp = "\n未寻找到非接Felica卡\n"; 
			System.arraycopy(texttemp.toCharArray(), 0, totaltextlog, totallenlog, texttemp.length());
			totallenlog += texttemp.length();
			DisplayShow(totaltextlog,totallenlog);
			return -1;
		}
		return 0;
	}
	
	public int ISO15693CheckCard()
	{
		// 8 bytes, the same size as iso15693uid.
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
        // -7 means no ISO15693 support; the message joins the pass buffer and -1 lets the next
        // checks run.
        if(ret == -7)
        {
        	texttemp = "读写器不支持ISO15693协议\n";
			System.arraycopy(texttemp.toCharArray(), 0, totaltexterror, totallenerror, texttemp.length());
			totallenerror += texttemp.length();
			return -1;
        }
        else if(ret == 0)
		{
        	// Same quiet return for a card already handled, with no all-zero exception.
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
			byte[]readblock = new byte[4];
			// Block 1 is read into 4 bytes. The uid is passed to each block call.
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
			// Example: "01020304" with Rand() giving 99 keeps "010203" and appends "99", so the
			// block is 01 02 03 99. A value of eight digits or more gives its first eight digits.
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
			System.arraycopy(HexStringtoBytes(data), 0, writeblock, 0, writeblock.length);
			texttemp = BytestoHexString(writeblock,writeblock.length);
			System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
			totallen += texttemp.length();
			// The write goes to the same block 1, and the re-read shows what the card now holds.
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
			// Bit 3 marks the card as handled; it is set after the final display.
			tag |= 0x08;
		}
		else{
			//log
			texttemp = "\n开始寻找非接ISO15693的卡";
			System.arraycopy(texttemp.toCharArray(), 0, totaltextlog, totallenlog, texttemp.length());
			totallenlog += texttemp.length();
			DisplayShow(totaltextlog,totallenlog);
			// Clears bit 3 between the two log displays.
			tag &= 0xFFF7;
			texttemp = "\n未寻找到非接ISO15693的卡\n";
			System.arraycopy(texttemp.toCharArray(), 0, totaltextlog, totallenlog, texttemp.length());
			totallenlog += texttemp.length();
			DisplayShow(totaltextlog,totallenlog);
			return -1;
		}
		return 0;
	}
	
	/**
	 * Looks for a card in contact slots 2 to 5. The first slot whose check returns 0 or -7 and
	 * that powers up with a non-empty ATR is used for one APDU.
	 */
	public int SAMCheckCard(){
		boolean flag = false;
		int i = 0;
		byte slotno = 0;
		byte[] atr = null;
		
		// Readers with the six-byte model code return -1 at once, without a log line.
		if(type[0]==0x52&&type[1]==0x33&&type[2]==0x32&&type[3]==0x31&&type[4]==0x53&&type[5]==0x54){
			return -1;
		}else{
			texttemp = "\n开始寻找SAM卡槽SAM卡";
			System.arraycopy(texttemp.toCharArray(), 0, totaltextlog, totallenlog, texttemp.length());
			totallenlog += texttemp.length();
			DisplayShow(totaltextlog,totallenlog);	
		}
		
		// slotno runs 2, 3, 4, 5. After the break it keeps the slot that answered, which the APDU
		// call needs.
		for(i=0;i<4;i++){
			slotno = (byte)(i+2);
			ret = sunmireader.cardSlotCheck(slotno);
			if(ret==0||ret==-7){
				atr = new byte[255];
				// The slot is powered up with arguments 1 and 0, and a positive result is the ATR
				// length. A non-positive result moves on to the next slot.
				ret = sunmireader.cardSlotControl(slotno, (byte)1, (byte)0, atr);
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
			// Success or failure of the APDU, the card counts as handled and bit 4 is set.
			ret = sunmireader.iso7816APDU(slotno, cmd, cmd.length, rsp);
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
			tag |= 0x0010;		
			return 0;
		}else{
			// Bit 4 is cleared only here, so a removed SAM card unblocks the display at the next
			// pass that reaches this check.
			tag &= 0xffef;		
			texttemp = "\n未寻找到SAM卡槽SAM卡\n";
			System.arraycopy(texttemp.toCharArray(), 0, totaltextlog, totallenlog, texttemp.length());
			totallenlog += texttemp.length();
			DisplayShow(totaltextlog,totallenlog);				
		}			
		return -1;
	}
	
	/**
	 * Powers up the card in slot 0 and, when the ATR is non-empty, sends it one APDU. Success sets
	 * bit 5 and returns 0.
	 */
	public int CPUCheckCard(){
		boolean flag = true;
		byte slotno = 0;
		
		texttemp = "\n开始寻找副卡槽CPU卡";
		System.arraycopy(texttemp.toCharArray(), 0, totaltextlog, totallenlog, texttemp.length());
		totallenlog += texttemp.length();
		DisplayShow(totaltextlog,totallenlog);			
		byte[] atr = new byte[255];
		// Unlike SAMCheckCard, slot 0 is not checked first; a power-up result of 0 or less counts
		// as no card.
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
			ret = sunmireader.iso7816APDU(slotno, cmd, cmd.length, rsp);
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
			// This method never clears bit 5. CheckCardExist clears it once slot 0 reports empty.
			tag |= 0x0020;		
			return 0;
		}else{
			// The miss only goes to the log; tag is left as it is.
			texttemp = "\n未寻找到副卡槽CPU卡\n";
			System.arraycopy(texttemp.toCharArray(), 0, totaltextlog, totallenlog, texttemp.length());
			totallenlog += texttemp.length();	
			DisplayShow(totaltextlog,totallenlog);				
		}			
		return -1;
	}

	/**
	 * Finds an SLE4442 card in slot 0 by select plus authentication. It then writes a random
	 * 16-byte block at address 0 and reads it back; only a full match marks the type verified.
	 */
	public int SLE4442CheckCard(){
		boolean flag = false;
		int i = 0;
		
		texttemp = "\n开始寻找副卡槽SLE4442卡";
		System.arraycopy(texttemp.toCharArray(), 0, totaltextlog, totallenlog, texttemp.length());
		totallenlog += texttemp.length();	
		DisplayShow(totaltextlog,totallenlog);	
		// Already verified for this insertion: reported as handled without touching the card.
		if(sle4442tag==1){
			return 0;
		}
		// Only values other than 0 and 1 reach this miss path.
		if(sle4442tag!=0){
			texttemp = "\n未寻找到副卡槽SLE4442卡\n";
			System.arraycopy(texttemp.toCharArray(), 0, totaltextlog, totallenlog, texttemp.length());
			totallenlog += texttemp.length();	
			DisplayShow(totaltextlog,totallenlog);				
			return -1;
		}
		// Selection has to succeed before the 3-byte key is presented. A failure at either step
		// leaves flag false and leads to the miss message.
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
			byte len = 16;
			byte[] readdata = new byte[len];
			ret = sunmireader.sle4432TO5542ReadData((byte)0,len, readdata);
			// A read or write failure marks bit 6 and returns 0, but leaves sle4442tag at 0. The
			// next pass that probes the slot therefore tries this card again.
			if(ret<0){
				texttemp = "读取数据失败";
				System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
				totallen += texttemp.length();		
				DisplayShow(totaltext,totallen);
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
			data = "20170615112233445566778899000000";
			rand = String.valueOf(Rand());
			// As in the contactless checks, the random digits replace the tail of the 32 hex
			// chars, giving 16 bytes whose length is passed to the write.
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
				// Compares the 16 written bytes with the read-back; i stops at the first
				// difference. Example: if the first 15 match and the last differs, i ends at 15,
				// below len, so it counts as a mismatch.
				i = 0;
				while(i<len){
					if(writedata1[i]!=readdata[i]){
						break;
					}
					i++;
				}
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
					// The verified flag is set only after a full match. CheckCardExist then ends
					// later passes early until the slot empties.
					sle4442tag = 1;
					DisplayShow(totaltext,totallen);
					tag |= 0x0040;		
					return 0;
				}
			}			
		}
		// Reached when selection, authentication or verification failed; -1 lets the next probe
		// try the slot.
		texttemp = "\n未寻找到副卡槽SLE4442卡\n";
		System.arraycopy(texttemp.toCharArray(), 0, totaltextlog, totallenlog, texttemp.length());
		totallenlog += texttemp.length();	
		DisplayShow(totaltextlog,totallenlog);				
		return -1;
	}
	
	/**
	 * Same select, authenticate, write and verify sequence as SLE4442CheckCard, using the SLE4428
	 * calls and a 2-byte key. A full match sets sle4428tag.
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
		// The 2-byte key is presented only after selection succeeds.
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
			// These read and write calls take the address and length as int arguments, with
			// address 0.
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
				// Same 16-byte comparison as for SLE4442; a mismatch restores the header and falls
				// to the miss message.
				i = 0;
				while(i<len){
					if(writedata1[i]!=readdata[i]){
						break;
					}
					i++;
				}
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
					// Verified: later passes stop at CheckCardExist until the card is removed.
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

    /**
     * Finds an AT88SC102 card by authenticating with a 2-byte key, then writes and verifies 16
     * bytes at address 0x23. A full match sets at88sc102tag.
     */
    public int AT88SC102CheckCard()
    {
        texttemp = "\n开始寻找副卡槽AT88SC102卡";
        System.arraycopy(texttemp.toCharArray(), 0, totaltextlog, totallenlog,
                texttemp.length());
        totallenlog += texttemp.length();
        DisplayShow(totaltextlog, totallenlog);

        if(at88sc102tag == 1) return 0;

        // Only the 0 state is probed; any other value goes straight to the miss message.
        if(at88sc102tag == 0)
        {
            byte [] key = HexStringtoBytes("F0F0");

            // Authentication takes 0x0A, the key length and the key. Success alone is treated as
            // the card type being present.
            ret = sunmireader.at88SC102Auth((byte)0x0A, (byte)key.length, key);
            if(ret==0)
            {
                texttemp = "2. 寻找到接触式AT88SC102卡\n";
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen,
                        texttemp.length());
                totallen += texttemp.length();

                texttemp = "3. 开始操作卡片：\n开始读取数据：\n读取地址为0x23，";
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen,
                        texttemp.length());
                totallen += texttemp.length();

                byte addr = 0x23;
                byte len = 16;
                byte [] readdata = new byte[len];

                ret = sunmireader.at88SC102ReadData(addr, len, readdata);
                if(ret<0)
                {
                    texttemp = "读取数据失败";
                    System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen,
                            texttemp.length());
                    totallen += texttemp.length();

                    DisplayShow(totaltext, totallen);

                    // Bit 8, 0x100, marks the card as handled even when the read failed.
                    tag |= (0x01<<8);
                    return 0;
                }
                else
                {
                    texttemp = "读取数据成功，数据为";
                    System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen,
                            texttemp.length());
                    totallen += texttemp.length();

                    texttemp = BytestoHexString(readdata, ret);
                    System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen,
                            texttemp.length());
                    totallen += texttemp.length();

                }

                texttemp = "\n开始写入数据：\n写入地址为0x23，写入数据为";
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen,
                        texttemp.length());
                totallen += texttemp.length();

                data = "20170615112233445566778899000000";
                rand = String.valueOf(Rand());
                writedata = data.substring(0, (data.length()-rand.length()));
                writedata = writedata + rand;
                // A local array named writedata hides the field. this.writedata is the hex text,
                // and the local holds its 16 bytes.
                byte [] writedata = HexStringtoBytes(this.writedata);

                texttemp = BytestoHexString(writedata, writedata.length);
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen,
                        texttemp.length());
                totallen += texttemp.length();

                ret = sunmireader.at88SC102WriteData(addr, (byte)writedata.length, writedata);
                if(ret<0)
                {
                    texttemp = "，写入数据失败";
                    System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen,
                            texttemp.length());
                    totallen += texttemp.length();

                    DisplayShow(totaltext, totallen);

                    tag |= (0x01<<8);
                    return 0;
                }
                else
                {
                    texttemp = "，写入数据成功\n";
                    System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen,
                            texttemp.length());
                    totallen += texttemp.length();

                }

                texttemp = "开始读取数据：\n读取地址为0x23，";
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen,
                        texttemp.length());
                totallen += texttemp.length();

                len = 16;

                ret = sunmireader.at88SC102ReadData(addr, len, readdata);
                if(ret<0)
                {
                    texttemp = "读取数据失败";
                    System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen,
                            texttemp.length());
                    totallen += texttemp.length();

                    DisplayShow(totaltext, totallen);

                    tag |= (0x01<<8);
                    return 0;
                }
                else
                {
                    int i = 0;
                    // i stops at the first byte that differs; reaching len means all 16 matched.
                    for (i = 0; i < len; i++) {

                        if (writedata[i] != readdata[i]) break;
                    }

                    if(i < len)
                    {
                        //校验失败，恢复之前的显示内容
                        totallen = totallenbak;
                        System.arraycopy(totaltextbak,0,totaltext,0,totallen);

                    }
                    else
                    {
                        texttemp = "读取数据成功，数据为";
                        System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen,
                                texttemp.length());
                        totallen += texttemp.length();

                        texttemp = BytestoHexString(readdata, ret);
                        System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen,
                                texttemp.length());
                        totallen += texttemp.length();

                        // Set only after a full match, so a mismatch leaves the card to be probed
                        // again.
                        at88sc102tag = 1;
                        DisplayShow(totaltext, totallen);

                        tag |= (0x01<<8);
                        return 0;
                    }
                }


            }
        }

        texttemp = "\n未寻找到副卡槽AT88SC102卡\n";
        System.arraycopy(texttemp.toCharArray(), 0, totaltextlog, totallenlog,
                texttemp.length());
        totallenlog += texttemp.length();
        DisplayShow(totaltextlog, totallenlog);

        return -1;
    }

    /**
     * Authenticates an AT88SC1604 card with a 2-byte key and requires a successful probe read
     * before reporting it. It then writes and verifies 16 bytes at 0x27.
     */
    public int AT88SC1604CheckCard()
    {
        texttemp = "\n开始寻找副卡槽AT88SC1604卡";
        System.arraycopy(texttemp.toCharArray(), 0, totaltextlog, totallenlog,
                texttemp.length());
        totallenlog += texttemp.length();
        DisplayShow(totaltextlog, totallenlog);

        if(at88sc1604tag == 1) return 0;

        if(at88sc1604tag == 0)
        {
            byte [] key = HexStringtoBytes("F0F0");

            // This authentication call takes the code and key length as ints, unlike the AT88SC102
            // call.
            ret = sunmireader.at88SC1604Auth(0x0A, key.length, key);
            if(ret == 0)
            {
                byte len = 16;
                byte [] readdata = new byte[len];
                int addr = 0x07F6;

                // A 2-byte probe read at 0x07F6 must succeed before the card is reported as found.
                // Like the later reads, it returns the byte count.
                ret = sunmireader.at88SC1604ReadData(addr, 2, readdata);
                if(ret >= 0)
                {
                    texttemp = "2. 寻找到接触式AT88SC1604卡\n";
                    System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen,
                            texttemp.length());
                    totallen += texttemp.length();

                    texttemp = "3. 开始操作卡片：\n开始读取数据：\n读取地址为0x27，";
                    System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen,
                            texttemp.length());
                    totallen += texttemp.length();

                    // The same variables are reused for the test area at 0x27 after the probe read
                    // at 0x07F6.
                    addr = 0x27;
                    len = 16;

                    ret = sunmireader.at88SC1604ReadData(addr, len, readdata);
                    if(ret<0)
                    {
                        texttemp = "读取数据失败";
                        System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen,
                                texttemp.length());
                        totallen += texttemp.length();

                        DisplayShow(totaltext, totallen);

                        // Bit 9, 0x200, marks the card as handled.
                        tag |= (0x02<<8);
                        return 0;
                    }
                    else
                    {
                        texttemp = "读取数据成功，数据为";
                        System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen,
                                texttemp.length());
                        totallen += texttemp.length();

                        texttemp = BytestoHexString(readdata, ret);
                        System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen,
                                texttemp.length());
                        totallen += texttemp.length();

                    }

                    texttemp = "\n开始写入数据：\n写入地址为0x27，写入数据为";
                    System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen,
                            texttemp.length());
                    totallen += texttemp.length();

                    data = "20170615112233445566778899000000";
                    rand = String.valueOf(Rand());
                    writedata = data.substring(0, (data.length()-rand.length()));
                    writedata = writedata + rand;
                    // The local array hides the field of the same name, as in AT88SC102CheckCard.
                    byte [] writedata = HexStringtoBytes(this.writedata);

                    texttemp = BytestoHexString(writedata, writedata.length);
                    System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen,
                            texttemp.length());
                    totallen += texttemp.length();

                    ret = sunmireader.at88SC1604WriteData(addr, writedata.length, writedata);
                    if(ret<0)
                    {
                        texttemp = "，写入数据失败";
                        System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen,
                                texttemp.length());
                        totallen += texttemp.length();

                        DisplayShow(totaltext, totallen);

                        tag |= (0x02<<8);
                        return 0;
                    }
                    else
                    {
                        texttemp = "，写入数据成功\n";
                        System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen,
                                texttemp.length());
                        totallen += texttemp.length();

                    }

                    texttemp = "开始读取数据：\n读取地址为0x27，";
                    System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen,
                            texttemp.length());
                    totallen += texttemp.length();

                    len = 16;

                    ret = sunmireader.at88SC1604ReadData(addr, len, readdata);
                    if(ret<0)
                    {
                        texttemp = "读取数据失败";
                        System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen,
                                texttemp.length());
                        totallen += texttemp.length();

                        DisplayShow(totaltext, totallen);

                        tag |= (0x02<<8);
                        return 0;
                    }
                    else
                    {
                        // All 16 bytes must match; the first difference leaves i below len.
                        int i = 0;
                        for (i = 0; i < len; i++) {

                            if (writedata[i] != readdata[i]) break;
                        }

                        if(i < len)
                        {
                            //校验失败，恢复之前的显示内容
                            totallen = totallenbak;
                            System.arraycopy(totaltextbak,0,totaltext,0,totallen);
                        }
                        else
                        {
                            texttemp = "读取数据成功，数据为";
                            System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen,
                                    texttemp.length());
                            totallen += texttemp.length();

                            texttemp = BytestoHexString(readdata, ret);
                            System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen,
                                    texttemp.length());
                            totallen += texttemp.length();

                            // Verified: CheckCardExist returns 1 for this slot until it empties.
                            at88sc1604tag = 1;
                            DisplayShow(totaltext, totallen);

                            tag |= (0x02<<8);
                            return 0;
                        }
                    }

                }
            }
        }

        texttemp = "\n未寻找到副卡槽AT88SC1604卡\n";
        System.arraycopy(texttemp.toCharArray(), 0, totaltextlog, totallenlog,
                texttemp.length());
        totallenlog += texttemp.length();
        DisplayShow(totaltextlog, totallenlog);

        return -1;
    }

    /**
     * Finds an AT45DB card by a select call alone, then writes and verifies 16 bytes at address 0.
     * A full match sets at45dbtag.
     */
    public int AT45DBCheckCard()
    {

        texttemp = "\n开始寻找副卡槽AT45DB系列卡";
        System.arraycopy(texttemp.toCharArray(), 0, totaltextlog, totallenlog,
                texttemp.length());
        totallenlog += texttemp.length();
        DisplayShow(totaltextlog, totallenlog);

        if(at45dbtag == 1) return 0;

        if(at45dbtag == 0)
        {
            // Only a select result of 0 starts the card script; anything else leads to the miss
            // message.
            ret = sunmireader.at45DBSelect();
            if(ret == 0)
            {
                texttemp = "2. 寻找到接触式AT45DB卡\n";
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen,
                        texttemp.length());
                totallen += texttemp.length();

                texttemp = "3. 开始操作卡片：\n开始读取数据：\n读取地址为0x00，";
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen,
                        texttemp.length());
                totallen += texttemp.length();

                // The address is an int here, and the same value is used for both reads and the
                // write.
                int addr = 0x0000;
                byte len = 16;
                byte [] readdata = new byte[len];

                ret = sunmireader.at45DBReadData(addr, len, readdata);
                if(ret<0)
                {
                    texttemp = "读取数据失败";
                    System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen,
                            texttemp.length());
                    totallen += texttemp.length();

                    DisplayShow(totaltext, totallen);

                    // Bit 10, 0x400, marks the card as handled.
                    tag |= (0x04<<8);
                    return 0;
                }
                else
                {
                    texttemp = "读取数据成功，数据为";
                    System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen,
                            texttemp.length());
                    totallen += texttemp.length();

                    texttemp = BytestoHexString(readdata, ret);
                    System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen,
                            texttemp.length());
                    totallen += texttemp.length();

                }

                texttemp = "\n开始写入数据：\n写入地址为0x00，写入数据为";
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen,
                        texttemp.length());
                totallen += texttemp.length();

                data = "20170615112233445566778899000000";
                rand = String.valueOf(Rand());
                writedata = data.substring(0, (data.length()-rand.length()));
                writedata = writedata + rand;
                // The local array hides the field of the same name; this.writedata is its hex
                // text.
                byte [] writedata = HexStringtoBytes(this.writedata);

                texttemp = BytestoHexString(writedata, writedata.length);
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen,
                        texttemp.length());
                totallen += texttemp.length();

                ret = sunmireader.at45DBWriteData(addr, writedata.length, writedata);
                if(ret<0)
                {
                    texttemp = "，写入数据失败";
                    System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen,
                            texttemp.length());
                    totallen += texttemp.length();

                    DisplayShow(totaltext, totallen);

                    tag |= (0x04<<8);
                    return 0;
                }
                else
                {
                    texttemp = "，写入数据成功\n";
                    System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen,
                            texttemp.length());
                    totallen += texttemp.length();

                }

                texttemp = "开始读取数据：\n读取地址为0x00，";
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen,
                        texttemp.length());
                totallen += texttemp.length();

                len = 16;

                ret = sunmireader.at45DBReadData(addr, len, readdata);
                if(ret<0)
                {
                    texttemp = "读取数据失败";
                    System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen,
                            texttemp.length());
                    totallen += texttemp.length();

                    DisplayShow(totaltext, totallen);

                    tag |= (0x04<<8);
                    return 0;
                }
                else
                {
                    // The first mismatch stops the loop, leaving i below len.
                    int i = 0;
                    for (i = 0; i < len; i++) {

                        if (writedata[i] != readdata[i]) break;
                    }

                    if(i < len)
                    {
                        //校验失败，恢复之前的显示内容
                        totallen = totallenbak;
                        System.arraycopy(totaltextbak,0,totaltext,0,totallen);
                    }
                    else {
                        texttemp = "读取数据成功，数据为";
                        System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen,
                                texttemp.length());
                        totallen += texttemp.length();

                        // Prints the written bytes, which equal the read-back here since all 16
                        // matched, using the read result as the count.
                        texttemp = BytestoHexString(writedata, ret);
                        System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen,
                                texttemp.length());
                        totallen += texttemp.length();

                        at45dbtag = 1;
                        DisplayShow(totaltext, totallen);

                        tag |= (0x04<<8);
                        return 0;
                    }
                }
            }

        }

        texttemp = "\n未寻找到副卡槽AT45DB系列卡\n";
        System.arraycopy(texttemp.toCharArray(), 0, totaltextlog, totallenlog,
                texttemp.length());
        totallenlog += texttemp.length();
        DisplayShow(totaltextlog, totallenlog);

        return -1;
    }

	/**
	 * Finds an AT24C series card and its size by probing. It first checks that address 0 keeps a
	 * written test byte under the 01-to-16 calls. It then tells sizes apart by whether two
	 * addresses 0x100 apart keep separate values. If the test byte does not come back, it tries
	 * the 32-to-1024 calls with a 16-byte write. Each size found is logged with the time since
	 * entry, then gets the usual read, write and read-back display.
	 */
	public int AT24CXXCheckCard()
	{
		// Two 16-byte buffers per command set: one for the first read, one for the second.
		byte[]             at24C32to1024ReadDataRsp  = new byte[16];
		byte[]             at24C32to1024ReadDataRsp2  = new byte[16];
		byte[]             at24C01TO16ReadDataRsp    = new byte[16];
		byte[]             at24C01TO16ReadDataRsp2   = new byte[16];
		byte[]             tempdata;
		// writedatabak keeps the probe pattern to compare against, databak the card bytes to put
		// back, and writedata2 a copy for one of the restore writes.
		byte[]             writedata2 = new byte[2];
		byte[]             writedatabak = new byte[2];
		byte[]             databak = new byte[2];
		
		// The time at entry; each size branch logs the milliseconds since then.
		long               currentTime1 = 0;
		long               currentTime2 = 0;	
		long               currentTime_interval = 0;	
		Date               dt1 ;

		dt1 = new Date();
		currentTime1 = dt1.getTime();
		
		texttemp = "\n开始寻找副卡槽AT24C系列卡";
		System.arraycopy(texttemp.toCharArray(),0,totaltextlog,totallenlog,texttemp.length());
		totallenlog += texttemp.length();
		DisplayShow(totaltextlog,totallenlog);

		// A card was already found
		if(at24cxxtag == 1)
		{
			// Already verified for this insertion: reported as handled without accessing the card.
			return 0;
		}
					
		if(at24cxxtag == 0)
		{
			// Only a select result of 0 continues; otherwise the method ends with the miss
			// message.
			ret = sunmireader.at24C01to16Select();
			if(ret == 0)
			{
				// Reads the current byte at address 0 so it can be put back after the test write.
				ret = sunmireader.at24C01to16ReadData(0x00,0x01,at24C01TO16ReadDataRsp);
				if(ret >= 0)
				{
					// Write a test byte at address 0 and read it back to see whether the card is writable
					tempdata = HexStringtoBytes("63");
					ret = sunmireader.at24C01to16WriteData(0x00,0x01,tempdata);
					// Only a write result of exactly 0 counts as success.
					if(ret == 0 )
					{
						// databak takes the byte read before the test write.
						System.arraycopy(at24C01TO16ReadDataRsp, 0, databak, 0, 1);
						ret = sunmireader.at24C01to16ReadData(0x00,0x01,at24C01TO16ReadDataRsp2);	
						if(ret >= 0)
						{
							// If the test byte comes back, the card answers to the 01-to-16 calls.
							// If not, the size probes are skipped and the 32-to-1024 calls are
							// tried.
							if(at24C01TO16ReadDataRsp2[0] == tempdata[0])
							{
								// Restore the original byte at address 0
								System.arraycopy(databak, 0, tempdata, 0, 1);
								// Puts back the byte saved from address 0 before the size probes
								// start.
								sunmireader.at24C01to16WriteData(0x00,0x01,tempdata);
								
								// Capacity probe: write different patterns to two addresses and check
								// that the higher one keeps its own pattern (no address wrap-around)
								int ret2 = sunmireader.at24C01to16ReadData(0x07FE,0x02,at24C01TO16ReadDataRsp);
								// The lower probe address, 0x100 below the higher one.
								int ret3 = sunmireader.at24C01to16ReadData(0x06FE,0x02,at24C01TO16ReadDataRsp2);
								
								// writedatabak keeps the first pattern for the comparison after
								// the second write.
								tempdata = HexStringtoBytes("6677");
								System.arraycopy(tempdata, 0, writedatabak, 0, tempdata.length);	
								int ret4 = sunmireader.at24C01to16WriteData(0x07FE,0x02,tempdata);
								
								// databak takes the two bytes read from 0x07FE before either
								// write.
								System.arraycopy(at24C01TO16ReadDataRsp, 0, databak, 0, 2);
								
								tempdata = HexStringtoBytes("8899");
								int ret5 = sunmireader.at24C01to16WriteData(0x06FE,0x02,tempdata);
								// The higher address is read again after the lower one was
								// written. If the two addresses reach separate cells, 66 77 comes
								// back. If they reach the same cell, 88 99 comes back and the
								// compare loop stops at k = 0.
								int ret6 = sunmireader.at24C01to16ReadData(0x07FE,0x02,at24C01TO16ReadDataRsp);	
										
								// k stays 0 when any probe call failed, so a failed probe counts
								// as a mismatch.
								int k = 0;
								if( (ret2 >= 0)&&(ret3 >= 0)&& (ret4 >= 0)&& (ret5 >= 0)&& (ret6 >= 0))
								{
									for(k=0;k<2;k++)
									{
										if((writedatabak[k] != at24C01TO16ReadDataRsp[k]))
											break;
									}
									
									// Restore the original data at both addresses
									System.arraycopy(databak,0,tempdata,0,2);
									// Puts back both saved pairs, the higher one from databak and
									// the lower one from its own earlier read.
									sunmireader.at24C01to16WriteData(0x07FE,0x02,tempdata);
									System.arraycopy(at24C01TO16ReadDataRsp2,0,tempdata,0,2);
									sunmireader.at24C01to16WriteData(0x06FE,0x02,tempdata);
								}
								// Writes both saved pairs back again, whether or not the probe
								// calls succeeded.
								System.arraycopy(at24C01TO16ReadDataRsp2,0,writedata2,0,2);
								sunmireader.at24C01to16WriteData(0x06FE,0x02,writedata2);
								System.arraycopy(databak,0,tempdata,0,2);
								sunmireader.at24C01to16WriteData(0x07FE,0x02,tempdata);
								// Both pattern bytes came back from the higher address, so the
								// card is reported as AT24C16.
								if(k >= 2)
								{
									texttemp = "2. 寻找到接触式AT24C16卡\n";
									System.arraycopy(texttemp.toCharArray(),0,totaltext,totallen,texttemp.length());
									totallen += texttemp.length();
		
									texttemp = "3. 开始操作卡片：\n开始读取数据：\n读取地址为0x00，";
									System.arraycopy(texttemp.toCharArray(),0,totaltext,totallen,texttemp.length());
									totallen += texttemp.length();
									
									// The display script reads 16 bytes at address 0, writes a
									// random block there and reads it again.
									ret = sunmireader.at24C01to16ReadData(0x00,0x10,at24C01TO16ReadDataRsp2);
									if(ret < 0)
									{
										texttemp = "读取数据失败";
										System.arraycopy(texttemp.toCharArray(),0,totaltext,totallen,texttemp.length());
										totallen += texttemp.length();
										DisplayShow(totaltext,totallen);
										tag |= 0x0800;
										return 0;
									}
									else
									{
										texttemp = "读取数据成功，数据为";
										System.arraycopy(texttemp.toCharArray(),0,totaltext,totallen,texttemp.length());
										totallen += texttemp.length();
										texttemp = BytestoHexString(at24C01TO16ReadDataRsp2, ret);
										System.arraycopy(texttemp.toCharArray(),0,totaltext,totallen,texttemp.length());
										totallen += texttemp.length();
									}
									texttemp = "\n开始写入数据：\n写入地址为0x00，写入数据为";
									System.arraycopy(texttemp.toCharArray(),0,totaltext,totallen,texttemp.length());
									totallen += texttemp.length();
									
									// The random value replaces the tail of the 32 hex digits. For
									// example, Rand() giving 4821 yields
									// "2017061511223344556677889900" + "4821", which is 16 bytes.
									// This assumes Rand() returns digits only, at most 32 of them.
									// Otherwise HexStringtoBytes gets a '-', which is no hex digit,
									// or substring fails.
									data = "20170615112233445566778899000000";
									// Replace the tail of the test data with a random number
									rand = String.valueOf(Rand());
									writedata = data.substring(0,data.length() - rand.length());
									writedata += rand;
									tempdata = HexStringtoBytes(writedata);
									
									texttemp = BytestoHexString(tempdata, tempdata.length);
									System.arraycopy(texttemp.toCharArray(),0,totaltext,totallen,texttemp.length());
									totallen += texttemp.length();
									
									ret = sunmireader.at24C01to16WriteData(0x00,0x10,tempdata);	
									if(ret < 0)
									{
										texttemp = "，写入数据失败";
										System.arraycopy(texttemp.toCharArray(),0,totaltext,totallen,texttemp.length());
										totallen += texttemp.length();
										DisplayShow(totaltext,totallen);
										tag |= 0x0800;
										return 0;
									}
									else
									{
										texttemp = "，写入数据成功\n";
										System.arraycopy(texttemp.toCharArray(),0,totaltext,totallen,texttemp.length());
										totallen += texttemp.length();
									}
									
									texttemp = "开始读取数据：\n读取地址为0x00，";
									System.arraycopy(texttemp.toCharArray(),0,totaltext,totallen,texttemp.length());
									totallen += texttemp.length();
									
									ret = sunmireader.at24C01to16ReadData(0x00,0x10,at24C01TO16ReadDataRsp);
									if(ret < 0)
									{
										texttemp = "读取数据失败";
										System.arraycopy(texttemp.toCharArray(),0,totaltext,totallen,texttemp.length());
										totallen += texttemp.length();
										DisplayShow(totaltext,totallen);
										tag |= 0x0800;
										return 0;
									}
									else
									{
										texttemp = "读取数据成功，数据为";
										System.arraycopy(texttemp.toCharArray(),0,totaltext,totallen,texttemp.length());
										totallen += texttemp.length();
										texttemp = BytestoHexString(at24C01TO16ReadDataRsp, ret);
										System.arraycopy(texttemp.toCharArray(),0,totaltext,totallen,texttemp.length());
										totallen += texttemp.length();
									}
									
									// Verified: the flag ends later passes early through
									// CheckCardExist until the slot empties.
									at24cxxtag = 1;
									DisplayShow(totaltext,totallen);
									
									// Logs the time from entry to this point in milliseconds,
									// under a tag named after the size.
									Date dt2 = new Date();
									currentTime2 = dt2.getTime();
									currentTime_interval = currentTime2 - currentTime1;

									String currentTime_interval_s = String.valueOf(currentTime_interval);
									Log.v("AT24C16",currentTime_interval_s);
									
									tag |= 0x0800;
									return 0;
								}
								else
								{
									// Same probe one size smaller (AT24C08)
									ret2 = sunmireader.at24C01to16ReadData(0x03FE,0x02,at24C01TO16ReadDataRsp);
									// The lower address is again 0x100 below, this time 0x02FE.
									ret3 = sunmireader.at24C01to16ReadData(0x02FE,0x02,at24C01TO16ReadDataRsp2);
									
									tempdata = HexStringtoBytes("6677");
									System.arraycopy(tempdata, 0, writedatabak, 0, 2);
									ret4 = sunmireader.at24C01to16WriteData(0x03FE,0x02,tempdata);	
									
									tempdata = HexStringtoBytes("8899");
									ret5 = sunmireader.at24C01to16WriteData(0x02FE,0x02,tempdata);

									// The buffer still holds the bytes read from 0x03FE before the
									// writes, since the writes use tempdata. databak therefore
									// gets the values to put back.
									System.arraycopy(at24C01TO16ReadDataRsp,0,databak,0,2);
									ret6 = sunmireader.at24C01to16ReadData(0x03FE,0x02,at24C01TO16ReadDataRsp);	
										
									// As in the first probe, a failed call leaves k at 0.
									k = 0;
									if( (ret2 >= 0)&&(ret3 >= 0)&& (ret4 >= 0) && (ret5 >= 0)&& (ret6 >= 0 ))
									{
										for(k=0;k<2;k++)
										{
											if((writedatabak[k] != at24C01TO16ReadDataRsp[k]))
												break;
										}
										
										System.arraycopy(databak,0,tempdata,0,2);
										sunmireader.at24C01to16WriteData(0x03FE,0x02,tempdata);
										System.arraycopy(at24C01TO16ReadDataRsp2,0,tempdata,0,2);
										sunmireader.at24C01to16WriteData(0x02FE,0x02,tempdata);
									}
									// The pattern survived the write to 0x02FE, so the card is
									// reported as AT24C08.
									if(k >= 2)
									{
										texttemp = "2. 寻找到接触式AT24C08卡\n";
										System.arraycopy(texttemp.toCharArray(),0,totaltext,totallen,texttemp.length());
										totallen += texttemp.length();
			
										texttemp = "3. 开始操作卡片：\n开始读取数据：\n读取地址为0x00，";
										System.arraycopy(texttemp.toCharArray(),0,totaltext,totallen,texttemp.length());
										totallen += texttemp.length();
										
										ret = sunmireader.at24C01to16ReadData(0x00,0x10,at24C01TO16ReadDataRsp2);
										if(ret < 0)
										{
											texttemp = "读取数据失败";
											System.arraycopy(texttemp.toCharArray(),0,totaltext,totallen,texttemp.length());
											totallen += texttemp.length();
											DisplayShow(totaltext,totallen);
											tag |= 0x0800;
											return 0;
										}
										else
										{
											texttemp = "读取数据成功，数据为";
											System.arraycopy(texttemp.toCharArray(),0,totaltext,totallen,texttemp.length());
											totallen += texttemp.length();
											texttemp = BytestoHexString(at24C01TO16ReadDataRsp2, ret);
											System.arraycopy(texttemp.toCharArray(),0,totaltext,totallen,texttemp.length());
											totallen += texttemp.length();
										}
										
										texttemp = "\n开始写入数据：\n写入地址为0x00，写入数据为";
										System.arraycopy(texttemp.toCharArray(),0,totaltext,totallen,texttemp.length());
										totallen += texttemp.length();
										
										data = "20170615112233445566778899000000";
										rand = String.valueOf(Rand());
										writedata = data.substring(0,data.length() - rand.length());
										writedata += rand;
										tempdata = HexStringtoBytes(writedata);
										
										texttemp = BytestoHexString(tempdata, tempdata.length);
										System.arraycopy(texttemp.toCharArray(),0,totaltext,totallen,texttemp.length());
										totallen += texttemp.length();
										
										ret = sunmireader.at24C01to16WriteData(0x00,0x10,tempdata);	
										if(ret < 0)
										{
											texttemp = "，写入数据失败";
											System.arraycopy(texttemp.toCharArray(),0,totaltext,totallen,texttemp.length());
											totallen += texttemp.length();
											DisplayShow(totaltext,totallen);
											tag |= 0x0800;
											return 0;
										}
										else
										{
											texttemp = "，写入数据成功\n";
											System.arraycopy(texttemp.toCharArray(),0,totaltext,totallen,texttemp.length());
											totallen += texttemp.length();
										}
										
										texttemp = "开始读取数据：\n读取地址为0x00，";
										System.arraycopy(texttemp.toCharArray(),0,totaltext,totallen,texttemp.length());
										totallen += texttemp.length();
										
										ret = sunmireader.at24C01to16ReadData(0x00,0x10,at24C01TO16ReadDataRsp);
										if(ret < 0)
										{
											texttemp = "读取数据失败";
											System.arraycopy(texttemp.toCharArray(),0,totaltext,totallen,texttemp.length());
											totallen += texttemp.length();
											DisplayShow(totaltext,totallen);
											tag |= 0x0800;
											return 0;
										}
										else
										{
											texttemp = "读取数据成功，数据为";
											System.arraycopy(texttemp.toCharArray(),0,totaltext,totallen,texttemp.length());
											totallen += texttemp.length();
											texttemp = BytestoHexString(at24C01TO16ReadDataRsp, ret);
											System.arraycopy(texttemp.toCharArray(),0,totaltext,totallen,texttemp.length());
											totallen += texttemp.length();
										}

										at24cxxtag = 1;
										DisplayShow(totaltext,totallen);
										
										Date dt2 = new Date();
										currentTime2 = dt2.getTime();
										currentTime_interval = currentTime2 - currentTime1;

										String currentTime_interval_s = String.valueOf(currentTime_interval);
										Log.v("AT24C08",currentTime_interval_s);
										
										tag |= 0x0800;
										return 0;
									}
									else
									{
										// Same probe one size smaller (AT24C04)
										ret2 = sunmireader.at24C01to16ReadData(0x01FE,0x02,at24C01TO16ReadDataRsp);
										// The lower address is 0x00FE, again 0x100 below the
										// higher one.
										ret3 = sunmireader.at24C01to16ReadData(0x00FE,0x02,at24C01TO16ReadDataRsp2);
										
										tempdata = HexStringtoBytes("6677");
										System.arraycopy(tempdata, 0, writedatabak, 0, 2);
										ret4 = sunmireader.at24C01to16WriteData(0x01FE,0x02,tempdata);
										tempdata = HexStringtoBytes("8899");
										ret5 = sunmireader.at24C01to16WriteData(0x00FE,0x02,tempdata);
	
										// The first read of 0x01FE, taken before the writes, is
										// kept for the restore.
										databak[0] = at24C01TO16ReadDataRsp[0];
										databak[1] = at24C01TO16ReadDataRsp[1];
										
										ret6 = sunmireader.at24C01to16ReadData(0x01FE,0x02,at24C01TO16ReadDataRsp);	
									
										k = 0;
										if( (ret2 >= 0)&&(ret3 >= 0)&& (ret4 >= 0) && (ret5 >= 0)&& (ret6 >= 0 ))
										{
											for(k=0;k<2;k++)
											{
												if((writedatabak[k] != at24C01TO16ReadDataRsp[k]))
													break;
											}
											
											System.arraycopy(databak,0,tempdata,0,2);
											sunmireader.at24C01to16WriteData(0x01FE,0x02,tempdata);
											System.arraycopy(at24C01TO16ReadDataRsp2,0,tempdata,0,2);
											sunmireader.at24C01to16WriteData(0x00FE,0x02,tempdata);
										}
											
										// The pattern survived at 0x01FE, so the card is reported
										// as AT24C04.
										if(k >= 2)
										{
											texttemp = "2. 寻找到接触式AT24C04卡\n";
											System.arraycopy(texttemp.toCharArray(),0,totaltext,totallen,texttemp.length());
											totallen += texttemp.length();
				
											texttemp = "3. 开始操作卡片：\n开始读取数据：\n读取地址为0x00，";
											System.arraycopy(texttemp.toCharArray(),0,totaltext,totallen,texttemp.length());
											totallen += texttemp.length();
											
											ret = sunmireader.at24C01to16ReadData(0x00,0x10,at24C01TO16ReadDataRsp2);
											if(ret < 0)
											{
												texttemp = "读取数据失败";
												System.arraycopy(texttemp.toCharArray(),0,totaltext,totallen,texttemp.length());
												totallen += texttemp.length();
												DisplayShow(totaltext,totallen);
												tag |= 0x0800;
												return 0;
											}
											else
											{
												texttemp = "读取数据成功，数据为";
												System.arraycopy(texttemp.toCharArray(),0,totaltext,totallen,texttemp.length());
												totallen += texttemp.length();
												texttemp = BytestoHexString(at24C01TO16ReadDataRsp2, ret);
												System.arraycopy(texttemp.toCharArray(),0,totaltext,totallen,texttemp.length());
												totallen += texttemp.length();
											}
											texttemp = "\n开始写入数据：\n写入地址为0x00，写入数据为";
											System.arraycopy(texttemp.toCharArray(),0,totaltext,totallen,texttemp.length());
											totallen += texttemp.length();
											
											data = "20170615112233445566778899000000";
											rand = String.valueOf(Rand());
											writedata = data.substring(0,data.length() - rand.length());
											writedata += rand;
											tempdata = HexStringtoBytes(writedata);
											
											texttemp = BytestoHexString(tempdata, tempdata.length);
											System.arraycopy(texttemp.toCharArray(),0,totaltext,totallen,texttemp.length());
											totallen += texttemp.length();
											
											ret = sunmireader.at24C01to16WriteData(0x00,0x10,tempdata);	
											if(ret < 0)
											{
												texttemp = "，写入数据失败";
												System.arraycopy(texttemp.toCharArray(),0,totaltext,totallen,texttemp.length());
												totallen += texttemp.length();
												DisplayShow(totaltext,totallen);
												tag |= 0x0800;
												return 0;
											}
											else
											{
												texttemp = "，写入数据成功\n";
												System.arraycopy(texttemp.toCharArray(),0,totaltext,totallen,texttemp.length());
												totallen += texttemp.length();
											}
											
											texttemp = "开始读取数据：\n读取地址为0x00，";
											System.arraycopy(texttemp.toCharArray(),0,totaltext,totallen,texttemp.length());
											totallen += texttemp.length();
											
											ret = sunmireader.at24C01to16ReadData(0x00,0x10,at24C01TO16ReadDataRsp);
											if(ret < 0)
											{
												texttemp = "读取数据失败";
												System.arraycopy(texttemp.toCharArray(),0,totaltext,totallen,texttemp.length());
												totallen += texttemp.length();
												DisplayShow(totaltext,totallen);
												tag |= 0x0800;
												return 0;
											}
											else
											{
												texttemp = "读取数据成功，数据为";
												System.arraycopy(texttemp.toCharArray(),0,totaltext,totallen,texttemp.length());
												totallen += texttemp.length();
												texttemp = BytestoHexString(at24C01TO16ReadDataRsp, ret);
												System.arraycopy(texttemp.toCharArray(),0,totaltext,totallen,texttemp.length());
												totallen += texttemp.length();
											}
	
											at24cxxtag = 1;
											DisplayShow(totaltext,totallen);
											
											Date dt2 = new Date();
											currentTime2 = dt2.getTime();
											currentTime_interval = currentTime2 - currentTime1;

											String currentTime_interval_s = String.valueOf(currentTime_interval);
											Log.v("AT24C04",currentTime_interval_s);
											
											tag |= 0x0800;
											return 0;
										}
										else
										{
											// AT24C02: check whether address 0x80 exists by writing and reading it back
											ret2 = sunmireader.at24C01to16ReadData(0x0080,0x02,at24C01TO16ReadDataRsp2);	 
		
											// This two-byte pattern is written to 0x80 and
											// compared directly with the read-back.
											tempdata = HexStringtoBytes("5750");
											ret3 = sunmireader.at24C01to16WriteData(0x0080,0x02,tempdata);
											
											databak[0] = at24C01TO16ReadDataRsp2[0];
											databak[1] = at24C01TO16ReadDataRsp2[1];

											ret4 = sunmireader.at24C01to16ReadData(0x0080,0x02,at24C01TO16ReadDataRsp);	
										
											k = 0;
											// The pair at 0x80 is put back from its first read
											// only when all three calls succeeded.
											if( (ret2 >= 0)&&(ret3 >= 0)&& (ret4 >= 0))
											{
												for(k=0;k<2;k++)
												{
													if((tempdata[k] != at24C01TO16ReadDataRsp[k]))
														break;
												}
												
												System.arraycopy(at24C01TO16ReadDataRsp2,0,tempdata,0,2);
												sunmireader.at24C01to16WriteData(0x0080,0x02,tempdata);
											}
											// Both bytes came back, so the card is reported as
											// AT24C02. Otherwise execution falls through to the
											// AT24C01 report, which has no probe of its own.
											if(k >= 2)
											{
												texttemp = "2. 寻找到接触式AT24C02卡\n";
												System.arraycopy(texttemp.toCharArray(),0,totaltext,totallen,texttemp.length());
												totallen += texttemp.length();
					
												texttemp = "3. 开始操作卡片：\n开始读取数据：\n读取地址为0x00，";
												System.arraycopy(texttemp.toCharArray(),0,totaltext,totallen,texttemp.length());
												totallen += texttemp.length();
												
												ret = sunmireader.at24C01to16ReadData(0x00,0x10,at24C01TO16ReadDataRsp2);
												if(ret < 0)
												{
													texttemp = "读取数据失败";
													System.arraycopy(texttemp.toCharArray(),0,totaltext,totallen,texttemp.length());
													totallen += texttemp.length();
													DisplayShow(totaltext,totallen);
													tag |= 0x0800;
													return 0;
												}
												else
												{
													texttemp = "读取数据成功，数据为";
													System.arraycopy(texttemp.toCharArray(),0,totaltext,totallen,texttemp.length());
													totallen += texttemp.length();
													texttemp = BytestoHexString(at24C01TO16ReadDataRsp2, ret);
													System.arraycopy(texttemp.toCharArray(),0,totaltext,totallen,texttemp.length());
													totallen += texttemp.length();
												}
												
												texttemp = "\n开始写入数据：\n写入地址为0x00，写入数据为";
												System.arraycopy(texttemp.toCharArray(),0,totaltext,totallen,texttemp.length());
												totallen += texttemp.length();
												
												data = "20170615112233445566778899000000";
												rand = String.valueOf(Rand());
												writedata = data.substring(0,data.length() - rand.length());
												writedata += rand;
												tempdata = HexStringtoBytes(writedata);
												
												texttemp = BytestoHexString(tempdata, tempdata.length);
												System.arraycopy(texttemp.toCharArray(),0,totaltext,totallen,texttemp.length());
												totallen += texttemp.length();
												
												ret = sunmireader.at24C01to16WriteData(0x00,0x10,tempdata);	
												if(ret < 0)
												{
													texttemp = "，写入数据失败";
													System.arraycopy(texttemp.toCharArray(),0,totaltext,totallen,texttemp.length());
													totallen += texttemp.length();
													DisplayShow(totaltext,totallen);
													tag |= 0x0800;
													return 0;
												}
												else
												{
													texttemp = "，写入数据成功\n";
													System.arraycopy(texttemp.toCharArray(),0,totaltext,totallen,texttemp.length());
													totallen += texttemp.length();
												}
												
												texttemp = "开始读取数据：\n读取地址为0x00，";
												System.arraycopy(texttemp.toCharArray(),0,totaltext,totallen,texttemp.length());
												totallen += texttemp.length();
												
												ret = sunmireader.at24C01to16ReadData(0x00,0x10,at24C01TO16ReadDataRsp);
												if(ret < 0)
												{
													texttemp = "读取数据失败";
													System.arraycopy(texttemp.toCharArray(),0,totaltext,totallen,texttemp.length());
													totallen += texttemp.length();
													DisplayShow(totaltext,totallen);
													tag |= 0x0800;
													return 0;
												}
												else
												{
													texttemp = "读取数据成功，数据为";
													System.arraycopy(texttemp.toCharArray(),0,totaltext,totallen,texttemp.length());
													totallen += texttemp.length();
													texttemp = BytestoHexString(at24C01TO16ReadDataRsp, ret);
													System.arraycopy(texttemp.toCharArray(),0,totaltext,totallen,texttemp.length());
													totallen += texttemp.length();
												}
												
												at24cxxtag = 1;
												DisplayShow(totaltext,totallen);
												
												Date dt2 = new Date();
												currentTime2 = dt2.getTime();
												currentTime_interval = currentTime2 - currentTime1;
	
												String currentTime_interval_s = String.valueOf(currentTime_interval);
												Log.v("AT24C02",currentTime_interval_s);
												
												tag |= 0x0800;
												return 0;
											}
											// Any card that kept the test byte at address 0 but
											// failed every size probe is reported as AT24C01.
											texttemp = "2. 寻找到接触式AT24C01卡\n";
											System.arraycopy(texttemp.toCharArray(),0,totaltext,totallen,texttemp.length());
											totallen += texttemp.length();
				
											texttemp = "3. 开始操作卡片：\n开始读取数据：\n读取地址为0x00，";
											System.arraycopy(texttemp.toCharArray(),0,totaltext,totallen,texttemp.length());
											totallen += texttemp.length();
											
											ret = sunmireader.at24C01to16ReadData(0x00,0x10,at24C01TO16ReadDataRsp2);
											if(ret < 0)
											{
												texttemp = "读取数据失败";
												System.arraycopy(texttemp.toCharArray(),0,totaltext,totallen,texttemp.length());
												totallen += texttemp.length();
												DisplayShow(totaltext,totallen);
												tag |= 0x0800;
												return 0;
											}
											else
											{
												texttemp = "读取数据成功，数据为";
												System.arraycopy(texttemp.toCharArray(),0,totaltext,totallen,texttemp.length());
												totallen += texttemp.length();
												texttemp = BytestoHexString(at24C01TO16ReadDataRsp2, ret);
												System.arraycopy(texttemp.toCharArray(),0,totaltext,totallen,texttemp.length());
												totallen += texttemp.length();
											}
											
											texttemp = "\n开始写入数据：\n写入地址为0x00，写入数据为";
											System.arraycopy(texttemp.toCharArray(),0,totaltext,totallen,texttemp.length());
											totallen += texttemp.length();
											
											data = "20170615112233445566778899000000";
											rand = String.valueOf(Rand());
											writedata = data.substring(0,data.length() - rand.length());
											writedata += rand;
											tempdata = HexStringtoBytes(writedata);
											
											texttemp = BytestoHexString(tempdata, tempdata.length);
											System.arraycopy(texttemp.toCharArray(),0,totaltext,totallen,texttemp.length());
											totallen += texttemp.length();
											
											ret = sunmireader.at24C01to16WriteData(0x00,0x10,tempdata);	
											if(ret < 0)
											{
												texttemp = "，写入数据失败";
												System.arraycopy(texttemp.toCharArray(),0,totaltext,totallen,texttemp.length());
												totallen += texttemp.length();
												DisplayShow(totaltext,totallen);
												tag |= 0x0800;
												return 0;
											}
											else
											{
												texttemp = "，写入数据成功\n";
												System.arraycopy(texttemp.toCharArray(),0,totaltext,totallen,texttemp.length());
												totallen += texttemp.length();
											}
											
											texttemp = "开始读取数据：\n读取地址为0x00，";
											System.arraycopy(texttemp.toCharArray(),0,totaltext,totallen,texttemp.length());
											totallen += texttemp.length();
											
											ret = sunmireader.at24C01to16ReadData(0x00,0x10,at24C01TO16ReadDataRsp);
											if(ret < 0)
											{
												texttemp = "读取数据失败";
												System.arraycopy(texttemp.toCharArray(),0,totaltext,totallen,texttemp.length());
												totallen += texttemp.length();
												DisplayShow(totaltext,totallen);
												tag |= 0x0800;
												return 0;
											}
											else
											{
												texttemp = "读取数据成功，数据为";
												System.arraycopy(texttemp.toCharArray(),0,totaltext,totallen,texttemp.length());
												totallen += texttemp.length();
												texttemp = BytestoHexString(at24C01TO16ReadDataRsp, ret);
												System.arraycopy(texttemp.toCharArray(),0,totaltext,totallen,texttemp.length());
												totallen += texttemp.length();
											}
												
											at24cxxtag = 1;
											DisplayShow(totaltext,totallen);
											
											Date dt2 = new Date();
											currentTime2 = dt2.getTime();
											currentTime_interval = currentTime2 - currentTime1;

											String currentTime_interval_s = String.valueOf(currentTime_interval);
											Log.v("AT24C01",currentTime_interval_s);
											
											tag |= 0x0800;
											return 0;
										}
									}
								}
							}
							
							// Restore address 0, then try the AT24C32 to AT24C1024 cards
							System.arraycopy(databak,0,tempdata,0,1);
							sunmireader.at24C01to16WriteData(0x00,0x01,tempdata);
							// The larger command set is selected after address 0 has been restored
							// through the smaller one.
							ret = sunmireader.at24C32to1024Select();
							if(ret == 0)
							{
								// The 16 bytes at address 0 are kept. They are shown as the first
								// read and written back if verification fails.
								ret = sunmireader.at24C32to1024ReadData(0x00,0x10,at24C32to1024ReadDataRsp);
								if(ret >=  0)
								{
									data = "20170615112233445566778899000000";
									rand = String.valueOf(Rand());
									writedata = data.substring(0,data.length() - rand.length());
									writedata += rand;
									tempdata = HexStringtoBytes(writedata);
									
									// As with the smaller command set, only a write result of 0
									// counts as success.
									ret = sunmireader.at24C32to1024WriteData(0x00,0x10,tempdata);
									if(ret == 0)
									{
										ret = sunmireader.at24C32to1024ReadData(0x00,0x10,at24C32to1024ReadDataRsp2);
										if(ret >=  0)
										{
											int k;
											// k reaches 16 only when every written byte came back
											// unchanged.
											for(k=0;k<16;k++)
											{
												if(tempdata[k] != at24C32to1024ReadDataRsp2[k])
													break;
											}
											// All 16 match, so the card is reported as AT24C64.
											// The reads and the write have already happened, so
											// the display replays them from the saved buffers
											// without accessing the card again.
											if(k>=16)
											{
												texttemp = "2. 寻找到接触式AT24C64卡\n";
												System.arraycopy(texttemp.toCharArray(),0,totaltext,totallen,texttemp.length());
												totallen += texttemp.length();
												
												texttemp = "3. 开始操作卡片：\n开始读取数据：\n读取地址为0x00，";
												System.arraycopy(texttemp.toCharArray(),0,totaltext,totallen,texttemp.length());
												totallen += texttemp.length();
												texttemp = "读取数据成功，数据为";
												System.arraycopy(texttemp.toCharArray(),0,totaltext,totallen,texttemp.length());
												totallen += texttemp.length();
												texttemp = BytestoHexString(at24C32to1024ReadDataRsp, 16);
												System.arraycopy(texttemp.toCharArray(),0,totaltext,totallen,texttemp.length());
												totallen += texttemp.length();
												
												texttemp = "\n开始写入数据：\n写入地址为0x00，写入数据为";
												System.arraycopy(texttemp.toCharArray(),0,totaltext,totallen,texttemp.length());
												totallen += texttemp.length();
												texttemp = BytestoHexString(tempdata, 16);
												System.arraycopy(texttemp.toCharArray(),0,totaltext,totallen,texttemp.length());
												totallen += texttemp.length();
												texttemp = "，写入数据成功\n";
												System.arraycopy(texttemp.toCharArray(),0,totaltext,totallen,texttemp.length());
												totallen += texttemp.length();
												
												texttemp = "开始读取数据：\n读取地址为0x00，";
												System.arraycopy(texttemp.toCharArray(),0,totaltext,totallen,texttemp.length());
												totallen += texttemp.length();
												texttemp = "读取数据成功，数据为";
												System.arraycopy(texttemp.toCharArray(),0,totaltext,totallen,texttemp.length());
												totallen += texttemp.length();
												texttemp = BytestoHexString(at24C32to1024ReadDataRsp2, 16);
												System.arraycopy(texttemp.toCharArray(),0,totaltext,totallen,texttemp.length());
												totallen += texttemp.length();
												
												at24cxxtag = 1;
												DisplayShow(totaltext,totallen);
												
												Date dt2 = new Date();
												currentTime2 = dt2.getTime();
												currentTime_interval = currentTime2 - currentTime1;
												String currentTime_interval_s = String.valueOf(currentTime_interval);
												Log.v("AT24C64",currentTime_interval_s);
												
												tag |= 0x0800;
												return 0;
											}
											else
											{
												// Put the original 16 bytes back
												byte[] writedata = new byte [16];
												// The 16 bytes read before the test write go back to
												// address 0.
												System.arraycopy(at24C32to1024ReadDataRsp, 0, writedata, 0, 16);
												sunmireader.at24C32to1024WriteData(0x00,0x10,writedata);
											}
										}
										else
										{
											// The read-back call itself failed, so the saved bytes
											// are written back the same way.
											byte[] writedata = new byte [16];
											System.arraycopy(at24C32to1024ReadDataRsp, 0, writedata, 0, 16);
											sunmireader.at24C32to1024WriteData(0x00,0x10,writedata);
										}
									}
								}
							}
						}
						// Restore the original byte at address 0
						System.arraycopy(databak,0,tempdata,0,1);
						sunmireader.at24C01to16WriteData(0x00,0x01,tempdata);
					}
				}
			}
		}

		// Reached after any failed step that did not return; the restore writes on the way here
		// have already run.
		texttemp = "\n未寻找到副卡槽AT24C系列卡\n";
		System.arraycopy(texttemp.toCharArray(),0,totaltextlog,totallenlog,texttemp.length());
		totallenlog += texttemp.length();
		DisplayShow(totaltextlog,totallenlog);
		
		return -1;
	
	}
	//磁条卡寻卡，成功返回0，失败返回-1
	public int StripCheckCard(){
		// Each stripe attempt logs its start, then waits on the reader while a second thread
		// counts down through mHandler.
		texttemp = "\n开始寻找磁条卡";
		// totaltextlog and totaltext are appended without a bounds check. Both hold 1024 chars, so
		// the whole log must fit in that.
		System.arraycopy(texttemp.toCharArray(), 0, totaltextlog,totallenlog,texttemp.length());
		totallenlog += texttemp.length();
		DisplayShow(totaltextlog,totallenlog);		
		// The 79, 40 and 107 byte track buffers go to the reader through TrackData. data, 110
		// bytes, is a staging copy big enough for any one of them.
		final byte[] data1 = new byte[79];
		final byte[] data2 = new byte[40];
		final byte[] data3 = new byte[107];
		final byte[] data = new byte[110];

		TrackData trackdata = new TrackData();
		trackdata.trackdata1 = data1;
		trackdata.trackdata2 = data2;
		trackdata.trackdata3 = data3;
		
		// 5 is both the value passed to the reader call and the countdown start; a tag of 1 lets
		// the countdown thread run.
		stripcheckcardoutime = 5;
		stripcheckcardoutimetag = 1;
		//倒计时线程，每秒通知一次剩余秒数
		new Thread(new Runnable() {
		    @Override
		    public void run() {
		        // Sends the handler 5, 4, 3, 2, 1 one second apart. It stops early once the read
		        // has set the tag to 0; the check after each sleep keeps a number from being sent
		        // after the read has returned.
		        try {
		            if(stripcheckcardoutimetag == 1){
		                // The loop starts from stripcheckcardoutime, so the countdown sends at
		                // most that many messages.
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

		// The worker waits here until the reader call returns; a result of 0 counts as a read
		// card.
		ret = sunmireader.magneticStripCardReadData(stripcheckcardoutime,trackdata);
		// Dropping the tag when the read returns stops the countdown thread at its next check.
		stripcheckcardoutimetag = 0;
		if(ret==0)
		{
			// The reader beeps only for a successful read, as in the contactless checks.
			sunmireader.beepTime('d');
			texttemp = "2. 寻找到磁条卡\n";
			System.arraycopy(texttemp.toCharArray(), 0, totaltext,totallen,texttemp.length());
			totallen += texttemp.length();
			texttemp = "3. 开始操作卡片：\n";
			System.arraycopy(texttemp.toCharArray(), 0, totaltext,totallen,texttemp.length());
			totallen += texttemp.length();
			// Each track with a positive length is copied into data and printed as hex; empty
			// tracks are skipped.
			if(trackdata.len1 >0)
			{
				texttemp = "磁道1数据：";
				System.arraycopy(texttemp.toCharArray(), 0, totaltext,totallen,texttemp.length());
				totallen += texttemp.length();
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

			// Bit 12 marks the stripe result as shown and is cleared by the next failed stripe
			// read.
			tag |= (1 << 12);
			return 0;
		}else{
			// Clears bit 12 before logging the miss, so the miss can reach the screen when no
			// other bit is set.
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
		// Slot 0 is the contact slot that the memory card and CPU probes use.
		ret = sunmireader.cardSlotCheck((byte)0);
		// Empty slot: all verified types are forgotten and bits 5 to 11 cleared, so the display
		// resumes and a new card is probed from scratch.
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
			// A verified type is still present: 1 tells the caller to skip the probes for this
			// pass.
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
			// Occupied slot with no verified type: the caller runs the probe chain.
			return 0;
		}
	}
	
	//显示数据
	public void DisplayShow(final char[] text,final int len){
		// Null text and non-positive lengths are ignored.
		if(text == null){
			return;
		}
		if(len <= 0){
			return;
		}
		// The text is copied into a new array now, because the worker keeps appending to the
		// shared buffers after the UI task is queued; the copy keeps what this call meant to show.
		// Three newlines are added after the len chars.
		final char[] temp = new char[len+3];
		// Nothing is shown while any tag bit is set.
		if(tag == 0){
			System.arraycopy(text, 0, temp, 0, len);
			temp[len] = '\n';
			temp[len+1] = '\n';
			temp[len+2] = '\n';
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Scrolling and setting the text both run on the UI thread.
					scanf_card_info_scrollview.fullScroll(ScrollView.FOCUS_DOWN);
					scanf_card_info_textview.setText(temp, 0, len+3);
				}
			});
		}
	}
	
	/**
	 * Turns the first len bytes into chars one by one. Bytes from 0x80 up become chars from U+FF80
	 * up, because the byte is sign-extended. len must not exceed data.length.
	 */
	public static final String BytestoASCII(byte[] data, int len){
		StringBuffer tStringBuf = new StringBuffer();
		char[] tChars = new char[len];
			for(int i=0;i<len;i++){
				tChars[i] = (char)data[i];
			}
			tStringBuf.append(tChars);
		return tStringBuf.toString();
	}
	
	/**
	 * Two uppercase hex digits per byte, with a leading 0 when needed. Example: {0x0A, 0xFF} with
	 * len 2 gives "0AFF", and len 1 gives "0A". len must not exceed bArray.length.
	 */
	public static final String BytestoHexString(byte[] bArray,int len){
		StringBuffer sb = new StringBuffer(len);
		String sTemp;
		for(int i=0;i<len;i++){
			// The 0xFF mask turns a negative byte into 0 to 255, so -1 gives "ff" instead of
			// "ffffffff".
			sTemp = Integer.toHexString(0xFF & bArray[i]);
			if(sTemp.length()<2)
			sb.append(0);
		 	sb.append(sTemp.toUpperCase());
		}
		return sb.toString();
	}
	
	/**
	 * Pairs of hex chars become bytes, high nibble first. Case is ignored and an odd last char is
	 * dropped. Example: "3F00" gives {0x3F, 0x00}.
	 */
	public static final byte[] HexStringtoBytes(String hexString){
		byte[] byteArray;
		byte high;
		byte low;
		int j=0;
		hexString = hexString.toLowerCase();
		byteArray = new byte[hexString.length()/2];
		for(int i=0;i<byteArray.length;i++){
			// Character.digit returns -1 for a char that is not a hex digit, and the mask and cast
			// keep it -1. A bad high digit therefore gives 0xF0 | low, and a bad low digit gives
			// 0xFF.
			high = (byte)(Character.digit(hexString.charAt(j),16) & 0xFF);
			low = (byte)(Character.digit(hexString.charAt(j+1),16) & 0xFF);
			byteArray[i] = (byte)(high<<4|low);
			j+=2;
		}
		return byteArray;
	}
	
	/**
	 * Returns any int, negatives included, from a new Random on each call. Callers splice its
	 * decimal text, up to ten digits plus a sign for negative values, into hex test data.
	 */
	public static final int Rand(){
		int ran = 0;
		Random random = new Random();
		ran = random.nextInt();
		return ran;
	}
}
