package com.sunmi.reader.demo;

import android.app.Activity;
import android.util.Log;

import com.sunmi.reader.usbhid.SunmiReader;
import java.util.Date;

public class CardControlActivity extends Activity {

	private String texttemp;
	/**
	 * One reader instance is shared by every instance of this activity.
	 */
	public static SunmiReader sunmireader = new SunmiReader();
	private char tag;

	/**
	 * Probes the secondary slot for an AT24C card and runs a read, write, read demo on the first
	 * type found. It always returns 0 when a card is found, when it was found on an earlier call,
	 * or when the demo stops on a failed read or write. It returns -1 only when no type matches.
	 */
	public int AT24CXXCheckCard()
	{
		byte[]             at24C32to1024ReadDataRsp  = new byte[16];
		byte[]             at24C32to1024ReadDataRsp2  = new byte[16];
		byte[]             at24C01TO16ReadDataRsp    = new byte[16];
		byte[]             at24C01TO16ReadDataRsp2   = new byte[16];
		byte[]             tempdata;
		byte[]             writedata2 = new byte[2];
		byte[]             writedatabak = new byte[2];
		byte[]             databak = new byte[2];
		
		long               currentTime1 = 0;
		long               currentTime2 = 0;	
		long               currentTime_interval = 0;	
		Date               dt1 ;

		dt1 = new Date();
		currentTime1 = dt1.getTime();
		
		texttemp = "\n开始寻找副卡槽AT24C系列卡";
		// Appends into a fixed char array with no bounds check. Enough space must already exist at
		// totallenlog, or arraycopy throws IndexOutOfBoundsException.
		System.arraycopy(texttemp.toCharArray(),0,totaltextlog,totallenlog,texttemp.length());
		totallenlog += texttemp.length();
		DisplayShow(totaltextlog,totallenlog);

		// A card was already found
		if(at24cxxtag == 1)
		{
			return 0;
		}
					
		if(at24cxxtag == 0)
		{
			ret = sunmireader.at24C01to16Select();
			if(ret == 0)
			{
				ret = sunmireader.at24C01to16ReadData(0x00,0x01,at24C01TO16ReadDataRsp);
				if(ret >= 0)
				{
					// Write a test byte at address 0 and read it back to see whether the card is writable
					tempdata = HexStringtoBytes("63");
					ret = sunmireader.at24C01to16WriteData(0x00,0x01,tempdata);
					if(ret == 0 )
					{
						System.arraycopy(at24C01TO16ReadDataRsp, 0, databak, 0, 1);
						ret = sunmireader.at24C01to16ReadData(0x00,0x01,at24C01TO16ReadDataRsp2);	
						if(ret >= 0)
						{
							if(at24C01TO16ReadDataRsp2[0] == tempdata[0])
							{
								// Restore the original byte at address 0
								System.arraycopy(databak, 0, tempdata, 0, 1);
								sunmireader.at24C01to16WriteData(0x00,0x01,tempdata);
								
								// Capacity probe: write different patterns to two addresses and check
								// that the higher one keeps its own pattern (no address wrap-around)
								int ret2 = sunmireader.at24C01to16ReadData(0x07FE,0x02,at24C01TO16ReadDataRsp);
								int ret3 = sunmireader.at24C01to16ReadData(0x06FE,0x02,at24C01TO16ReadDataRsp2);
								
								tempdata = HexStringtoBytes("6677");
								System.arraycopy(tempdata, 0, writedatabak, 0, tempdata.length);	
								int ret4 = sunmireader.at24C01to16WriteData(0x07FE,0x02,tempdata);
								
								// This copy must stay after the read at 0x07FE and before the
								// read-back at ret6, which overwrites Rsp. Otherwise the old
								// 0x07FE bytes are lost.
								System.arraycopy(at24C01TO16ReadDataRsp, 0, databak, 0, 2);
								
								tempdata = HexStringtoBytes("8899");
								int ret5 = sunmireader.at24C01to16WriteData(0x06FE,0x02,tempdata);
								// On a smaller card the write to 0x06FE can land on the same cell
								// as 0x07FE. The read-back then returns 8899 instead of 6677, and
								// the loop stops before k reaches 2.
								int ret6 = sunmireader.at24C01to16ReadData(0x07FE,0x02,at24C01TO16ReadDataRsp);	
										
								// k stays 0 when any probe call failed, so a failed probe counts
								// as the smaller card and the search falls through to the next
								// size.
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
									sunmireader.at24C01to16WriteData(0x07FE,0x02,tempdata);
									System.arraycopy(at24C01TO16ReadDataRsp2,0,tempdata,0,2);
									sunmireader.at24C01to16WriteData(0x06FE,0x02,tempdata);
								}
								// This restore runs whether or not the probe calls succeeded. When
								// they all succeeded it repeats the writes done just above.
								System.arraycopy(at24C01TO16ReadDataRsp2,0,writedata2,0,2);
								sunmireader.at24C01to16WriteData(0x06FE,0x02,writedata2);
								System.arraycopy(databak,0,tempdata,0,2);
								sunmireader.at24C01to16WriteData(0x07FE,0x02,tempdata);
								if(k >= 2)
								{
									texttemp = "2. 寻找到接触式AT24C16卡\n";
									System.arraycopy(texttemp.toCharArray(),0,totaltext,totallen,texttemp.length());
									totallen += texttemp.length();
		
									texttemp = "3. 开始操作卡片：\n开始读取数据：\n读取地址为0x00，";
									System.arraycopy(texttemp.toCharArray(),0,totaltext,totallen,texttemp.length());
									totallen += texttemp.length();
									
									// Reads 0x10 = 16 bytes into a 16-byte buffer. A larger length
									// would not fit Rsp2.
									ret = sunmireader.at24C01to16ReadData(0x00,0x10,at24C01TO16ReadDataRsp2);
									if(ret < 0)
									{
										texttemp = "读取数据失败";
										System.arraycopy(texttemp.toCharArray(),0,totaltext,totallen,texttemp.length());
										totallen += texttemp.length();
										DisplayShow(totaltext,totallen);
										// Bit 0x0800 is set on every exit after a card type is
										// identified, whether the demo succeeded or not.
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
									// This assumes Rand() returns digits only, with an even,
									// nonzero count of at most 32. Otherwise HexStringtoBytes gets
									// an odd-length string or substring fails.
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
									
									// After this is set, later calls return at once without
									// touching the card.
									at24cxxtag = 1;
									DisplayShow(totaltext,totallen);
									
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
									ret3 = sunmireader.at24C01to16ReadData(0x02FE,0x02,at24C01TO16ReadDataRsp2);
									
									tempdata = HexStringtoBytes("6677");
									System.arraycopy(tempdata, 0, writedatabak, 0, 2);
									ret4 = sunmireader.at24C01to16WriteData(0x03FE,0x02,tempdata);	
									
									tempdata = HexStringtoBytes("8899");
									ret5 = sunmireader.at24C01to16WriteData(0x02FE,0x02,tempdata);

									// Here databak is taken after both writes. If the two
									// addresses share cells on this card, the 0x03FE bytes saved
									// earlier in Rsp still hold the values read before the writes,
									// because Rsp is not reread until ret6.
									System.arraycopy(at24C01TO16ReadDataRsp,0,databak,0,2);
									ret6 = sunmireader.at24C01to16ReadData(0x03FE,0x02,at24C01TO16ReadDataRsp);	
										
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
										ret3 = sunmireader.at24C01to16ReadData(0x00FE,0x02,at24C01TO16ReadDataRsp2);
										
										tempdata = HexStringtoBytes("6677");
										System.arraycopy(tempdata, 0, writedatabak, 0, 2);
										ret4 = sunmireader.at24C01to16WriteData(0x01FE,0x02,tempdata);
										tempdata = HexStringtoBytes("8899");
										ret5 = sunmireader.at24C01to16WriteData(0x00FE,0x02,tempdata);
	
										// The same ordering rule applies: databak must be filled
										// from Rsp before the ret6 read overwrites it.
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
		
											tempdata = HexStringtoBytes("5750");
											ret3 = sunmireader.at24C01to16WriteData(0x0080,0x02,tempdata);
											
											// databak is filled but not used in this branch. The
											// restore below uses Rsp2 directly.
											databak[0] = at24C01TO16ReadDataRsp2[0];
											databak[1] = at24C01TO16ReadDataRsp2[1];

											ret4 = sunmireader.at24C01to16ReadData(0x0080,0x02,at24C01TO16ReadDataRsp);	
										
											k = 0;
											if( (ret2 >= 0)&&(ret3 >= 0)&& (ret4 >= 0))
											{
												for(k=0;k<2;k++)
												{
													// This compares against tempdata, the written
													// pattern, not a separate copy. It stays valid
													// because tempdata is not reassigned between the
													// write and this check.
													if((tempdata[k] != at24C01TO16ReadDataRsp[k]))
														break;
												}
												
												System.arraycopy(at24C01TO16ReadDataRsp2,0,tempdata,0,2);
												sunmireader.at24C01to16WriteData(0x0080,0x02,tempdata);
											}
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
											// Reached when every larger probe failed, including
											// when a probe call itself failed. The card is then
											// reported as AT24C01 without a positive check.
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
							// The larger family uses a different select and 16-byte access, so it
							// is tried only after the small-card path did not identify a card.
							ret = sunmireader.at24C32to1024Select();
							if(ret == 0)
							{
								ret = sunmireader.at24C32to1024ReadData(0x00,0x10,at24C32to1024ReadDataRsp);
								if(ret >=  0)
								{
									data = "20170615112233445566778899000000";
									rand = String.valueOf(Rand());
									writedata = data.substring(0,data.length() - rand.length());
									writedata += rand;
									tempdata = HexStringtoBytes(writedata);
									
									// The test pattern goes over the first 16 bytes. The original
									// bytes in at24C32to1024ReadDataRsp are the only copy, used to
									// put them back on mismatch.
									ret = sunmireader.at24C32to1024WriteData(0x00,0x10,tempdata);
									if(ret == 0)
									{
										ret = sunmireader.at24C32to1024ReadData(0x00,0x10,at24C32to1024ReadDataRsp2);
										if(ret >=  0)
										{
											int k;
											for(k=0;k<16;k++)
											{
												if(tempdata[k] != at24C32to1024ReadDataRsp2[k])
													break;
											}
											// Every card in this family is reported as AT24C64. No
											// size probe is made here.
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
												// These logs replay the results already obtained
												// instead of issuing new reads. The length 16 is
												// fixed because both buffers and tempdata hold 16
												// bytes.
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
												System.arraycopy(at24C32to1024ReadDataRsp, 0, writedata, 0, 16);
												sunmireader.at24C32to1024WriteData(0x00,0x10,writedata);
											}
										}
										else
										{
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

		// Only the log buffer is written on failure. The totaltext display buffer is left as is.
		texttemp = "\n未寻找到副卡槽AT24C系列卡\n";
		System.arraycopy(texttemp.toCharArray(),0,totaltextlog,totallenlog,texttemp.length());
		totallenlog += texttemp.length();
		DisplayShow(totaltextlog,totallenlog);
		
		return -1;
	
	}

	private int                    ret;
	private char[]                 totaltext;
	private int                    totallen;
	private int                    totallenlog;
	/**
	 * Set to 1 once a card is identified. Nothing here resets it to 0.
	 */
	private byte                   at24cxxtag;
	private String                 data;
	private String                 writedata;
	private String                 rand;    
	private char[]     totaltextlog;
}
