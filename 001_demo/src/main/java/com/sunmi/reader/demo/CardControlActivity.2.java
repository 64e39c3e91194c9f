package com.sunmi.reader.demo;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sunmi.reader.usbhid.SunmiReader;

import java.util.Arrays;
import java.util.Date;

public class CardControlActivity extends Activity {
	
	/**
	 * Static buffers are shared by every instance of this activity and reallocated in each
	 * onCreate.
	 */
	private static byte iso14443auid[];
	private static byte felicauid[];
	private static byte iso15693uid[];
	private static byte pupi[];
	private static byte appField[];
	private static byte protocol[];
	
	private byte type[];
	private byte sv[];
	private byte hv[];

	private byte sle4442tag;
	private byte sle4428tag;
	private byte at24cxxtag;
	private byte at88sc102tag;
	private byte at88sc1604tag;
	private byte at45dbtag;
	private String texttemp;
	private char totaltext[];
	private char totaltextbak[];
	private char totaltexterror[];
	private char totaltextlog[];
	private char tag;
	private int totallen;
	private int totallenbak;
	private int totallenerror;
	private int totallenlog;
	private int ret;
	private int count;

	private static boolean auto_scanf_card_flag         = false;
	private static boolean manual_scanf_card_flag       = false;
	private static boolean auto_scanf_card_thread_flag  = false;
	private static boolean manual_scanf_card_thread_flag= false;
	private TextView scanf_card_info_textview;
	private ScrollView scanf_card_info_scrollview;
	
	private TextView auto_scanf_card;
	private TextView auto_scanf_card_explain;
	private TextView manual_scanf_card;
	private RelativeLayout manual_scanf_card_explain;
	private static char auto_scanf_card_view   = 0;
	private static char manual_scanf_card_view = 0;
	private Button scanf_card_button;
	
	/**
	 * A single reader instance shared by both modes and kept across activity instances because it
	 * is static.
	 */
	public static SunmiReader sunmireader = new SunmiReader();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_card_control);
		
		iso14443auid= new byte[10];
		iso15693uid = new byte[8];
		felicauid   = new byte[16];
		pupi        = new byte[4];
		appField    = new byte[4];
		protocol    = new byte[4];
		// Fixed 1024-char buffers. Every appended text is copied in with System.arraycopy without
		// a bound check, so total output longer than 1024 chars throws.
		totaltext      = new char[1024];
		totaltextbak   = new char[1024];
		totaltextlog   = new char[1024];
		totaltexterror = new char[1024];
		type        = new byte[50];
		sv          = new byte[50];
		hv          = new byte[50];

        scanf_card_info_textview   = (TextView)findViewById(R.id.SCANF_CARD_INFO_TEXTVIEW);
        scanf_card_info_scrollview = (ScrollView)findViewById(R.id.SCANF_CARD_INFO_SCROLLVIEW);
        
        auto_scanf_card = (TextView)findViewById(R.id.AUTO_SCANF_CARD);
        auto_scanf_card.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Selecting auto deselects manual and clears its flag, so a running manual loop
				// returns at its next check.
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
					// Refuses to start a second auto thread while one is still running or flagged.
					// The two flags are cleared on different exits of the thread.
					if(auto_scanf_card_thread_flag == true){
						return ;
					}
					if(auto_scanf_card_flag == true){
						return ;
					}
					auto_scanf_card_flag   = true;
					auto_scanf_card_thread_flag = true;
					auto_scanf_card_view = 1;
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
					RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)manual_scanf_card.getLayoutParams();
					// Places the manual entry below the auto explanation while it is shown.
					// Deselecting re-anchors it below the auto entry.
					rlp.addRule(RelativeLayout.BELOW,auto_scanf_card_explain.getId());
					manual_scanf_card.setLayoutParams(rlp);
					
		            // The auto loop must not start while a manual read still owns the reader. This
		            // waits on the UI thread, so the screen freezes until the manual thread clears
		            // its flag.
		            while(manual_scanf_card_thread_flag == true){
				    	SystemClock.sleep(10);
				    }
					
			        scanf_card_info_textview.setText(" ");
			        // Auto read keeps the reader open and re-probes all card types in a loop until
			        // auto is deselected.
			        Thread thread1 = new Thread(new Runnable(){
	        			@Override
	        			public void run() {
	        				tag         = 0;
	        				totallen    = 0;
	        				totallenbak = 0;
	        				totallenlog = 0;
	        				totallenerror=0;
      				    		if(sunmireader.isOpen() == false){
	      				    		ret = sunmireader.open(getApplicationContext());
	      							// Only results below -1 are treated as "no reader". A result
	      							// of -1 or higher continues as if open succeeded.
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
      				    		
      				    		texttemp = "1. 成功打开读写器\n";
  	    					System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
  	    					totallen = totallen + texttemp.length();
      				    		ret = sunmireader.getReaderType(type);
    						    if(ret < 0){
    						    	texttemp = "获取读写器型号失败";
    	    						System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
      	    					totallen = totallen + texttemp.length();
    						    	DisplayShow(totaltext, totallen);
    						    	
    						    	// On any identity query failure the reader is closed and both
    						    	// auto flags are cleared, so the mode can be started again.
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
      	    					
      	    					// Saves the header (reader type, software and hardware version) so
      	    					// each polling pass can restore it.
      	    					totallenbak = totallen;
      	    					System.arraycopy(totaltext, 0, totaltextbak, 0, totallen);
      	    					
    	        				texttemp = "读取中...\n";
    		            		System.arraycopy(texttemp.toCharArray(), 0, totaltexterror, totallenerror, texttemp.length());
    		            		totallenerror = totallenerror + texttemp.length();
    		            		
    		            		DisplayShow(totaltexterror, totallenerror);
    		            		
    		            		sle4442tag   = 0;
    		            		sle4428tag   = 0;
    		            		at24cxxtag   = 0;
    		            		at88sc102tag = 0;
    		            		at88sc1604tag= 0;
    		            		at45dbtag    = 0;
    		            		
    		            		count = 0;
    		            		// Polls until the flag is cleared by toggling auto off or by
    		            		// selecting manual. The reader is closed only after the loop
    		            		// exits.
    		            		while(auto_scanf_card_flag == true){
    		            			
    		            			// Tolerates the reader appearing closed for up to 5 checks at
    		            			// 50 ms each (about 250 ms). After that the loop stops.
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
    		            			// The retry counter counts only consecutive closed checks, so
    		            			// it is reset on each pass where the reader is open.
    		            			count = 0;
    		            			totallenlog = totallenerror;
    	    					totallen    = totallenbak;
    	    					totallenerror=0;
    	    					
    	    					// Each pass restores the reader header saved in totaltextbak, so
    	    					// probes append after the header instead of after the previous
    	    					// pass's output.
    	    					System.arraycopy(totaltextbak, 0, totaltext, 0, totallen);
    	    					// The previous pass's status text (totaltexterror, length
    	    					// totallenerror) is moved into totaltextlog before totallenerror
    	    					// is reset to 0 for this pass.
    	    					System.arraycopy(totaltexterror, 0, totaltextlog, 0, totallenlog);
    		            			
    		            			// Probes run in a fixed order and the first one that returns 0
    		            			// ends this pass. Reordering them changes which card type is
    		            			// reported when several could match.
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
    		            			// CheckCardExist returning 0 leads on to the contact card
    		            			// probes. A return of 1 restarts the pass. Any other value
    		            			// falls through to the strip check.
    		            			ret = CheckCardExist();
    		            			if(ret == 0){
    		            				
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
    		            				ret = CPUCheckCard();
			            					if(ret == 0){
			            						continue;
			            					}
    		            				
    		            			}
    		            			else if(ret == 1){
    		            				continue;
    		            			}
    		            			
    		            			// Only readers whose model string starts with the bytes 0x54
    		            			// 0x31 0x30 get the extra StripCheckCard probe; every other
    		            			// model skips it.
    		            			if(type[0] == 0x54 && type[1] == 0x31 && type[2] == 0x30){
    		            				ret = StripCheckCard();
    			            				if(ret == 0){
    			            					continue;
    			            				}
    		            			}
    		            			Arrays.fill(iso14443auid, (byte)0);
    		            			Arrays.fill(protocol, (byte)0);
    		            			Arrays.fill(appField, (byte)0);
    		            			Arrays.fill(pupi, (byte)0);
    		            			Arrays.fill(felicauid, (byte)0);
    		            			Arrays.fill(iso15693uid, (byte)0);
    		            			
    		            			// While still active the next "reading" line is queued. Once
    		            			// stopped, the display is cleared from the UI thread, since
    		            			// this is a worker thread.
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
					// Deselecting only clears the flag. The running thread ends its loop, clears
					// the text and closes the reader on its own.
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
        manual_scanf_card.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Selecting manual stops the auto loop through its flag. The auto thread then
				// clears the display and closes the reader on its own.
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
        scanf_card_button.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				// Waits on the UI thread for the auto thread to finish, so a manual read never
				// shares the reader with the auto loop. Clicking the manual option first clears
				// the auto flag, which ends that loop.
				while(auto_scanf_card_thread_flag == true){
			    	SystemClock.sleep(10);
			    }
				// Only one manual read at a time. A click while one is active is ignored.
				if(manual_scanf_card_thread_flag == true){
					return ;
				}
				if(manual_scanf_card_flag == true){
					return ;
				}
				scanf_card_info_textview.setText(" ");
        	    
				manual_scanf_card_flag        = true;
				manual_scanf_card_thread_flag = true;
				
        	    // Manual read opens the reader, prints its identity, then probes each card type
        	    // until one succeeds or 10 seconds pass. The reader is closed on every exit except
        	    // the first open failure.
        	    Thread thread1 = new Thread(new Runnable(){
        			@Override
        			public void run() {
        				tag         = 0;
        				totallen    = 0;
        				totallenbak = 0;
        				totallenlog = 0;
        				totallenerror=0;
        				
        				if(sunmireader.isOpen() == false){
      				    		ret = sunmireader.open(getApplicationContext());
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
	    					totallenbak = totallen;
					    	System.arraycopy(totaltext, 0, totaltextbak, 0, totallen);
					    	
					    	texttemp = "读取中...\n";
		            		System.arraycopy(texttemp.toCharArray(), 0, totaltexterror, totallenerror, texttemp.length());
		            		totallenerror = totallenerror + texttemp.length();
		            		
		            		DisplayShow(totaltexterror, totallenerror);
		            		
		            		sle4442tag   = 0;
		            		sle4428tag   = 0;
		            		at24cxxtag   = 0;
		            		at88sc102tag = 0;
		            		at88sc1604tag= 0;
		            		at45dbtag    = 0;
		            		
		            		Date dateold = new Date();
		            		Long  timeold = dateold.getTime();
		            		Long  timenew = timeold;
		            		count = 0;
		            		// poll for up to 10 seconds
		            		while(((timenew - timeold)/1000) < 10){
		            			
		            			// In manual mode the tolerance is 3 checks at 50 ms (about 150 ms)
		            			// before giving up. Unlike the auto loop, this path closes the
		            			// reader and clears both flags.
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
		            			// Lets a toggle of the manual option abort a read already in
		            			// progress.
		            			if(manual_scanf_card_flag == false){
		            				sunmireader.close();
		            				manual_scanf_card_flag = false;
		            				manual_scanf_card_thread_flag = false;
		            				return;
		            			}
		            			
		            			totallenlog = totallenerror;
    	    					totallen    = totallenbak;
    	    					totallenerror=0;
    	    					
    	    					System.arraycopy(totaltextbak, 0, totaltext, 0, totallen);
    	    					System.arraycopy(totaltexterror, 0, totaltextlog, 0, totallenlog);
		            			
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
		            				sunmireader.close();
		        					manual_scanf_card_flag = false;
		        					manual_scanf_card_thread_flag = false;
		            				return ;
		            			}
		            			
		            			if(type[0] == 0x54 && type[1] == 0x31 && type[2] == 0x30){
		            				ret = StripCheckCard();
			            			if(ret == 0){
			            				sunmireader.close();
			            				manual_scanf_card_flag = false;
			            				manual_scanf_card_thread_flag = false;
			            				return;
			            			}
		            			}
		            			
		            			texttemp = "\n读取中...\n";
		            			
		            			System.arraycopy(texttemp.toCharArray(), 0, totaltexterror, totallenerror, texttemp.length());
	    					totallenerror = totallenerror + texttemp.length();
	    					// The time is updated only at the end of a full pass, so a pass always
	    					// completes before the timeout is checked.
	    					Date datenew = new Date();
	    					timenew = datenew.getTime();
		            		}
		            		
		            		// replace the last "reading" line with the timeout message
		            		texttemp = "\n读取中...\n";
	    					// The loop always appends "\n读取中...\n" before timing out, so
	    					// subtracting its length removes that last line. The timeout text is
	    					// then written in its place. If the loop body never ran to completion,
	    					// this subtraction would go below the true start.
	    					totallenerror = totallenerror - texttemp.length();
	    					texttemp = "\n读取失败，超时...";
	    					System.arraycopy(texttemp.toCharArray(), 0, totaltexterror, totallenerror, texttemp.length());
	    					totallenerror = totallenerror + texttemp.length();
	    					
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
}
