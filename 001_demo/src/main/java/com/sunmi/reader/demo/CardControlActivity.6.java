package com.sunmi.reader.demo;

import android.app.Activity;

import com.sunmi.reader.usbhid.SunmiReader;

public class CardControlActivity extends Activity {

	/**
	 * A single static reader is shared by all instances of this activity.
	 */
	public static SunmiReader sunmireader = new SunmiReader();

	private char tag;
	private char[] totaltext;
	private char[] totaltextbak;
	private char[] totaltextlog;
	private int totallen, totallenbak, totallenlog;
	private String texttemp;
	private byte at88sc102tag, at88sc1604tag, at45dbtag;

	private String data, rand, writedata;
	private int ret;

    /**
     * Returns 0 when a card answered authentication, even if a later read or write failed. Returns
     * -1 when authentication fails or the read-back check fails. The first lines log the search
     * into the log buffer, while card operations go to the separate totaltext buffer.
     */
    public int AT88SC102CheckCard()
    {
        texttemp = "\n开始寻找副卡槽AT88SC102卡";
        // Text is appended by System.arraycopy with no capacity check, so an append past the end
        // of the buffer throws IndexOutOfBoundsException. totallenlog must always track the end of
        // the written text.
        System.arraycopy(texttemp.toCharArray(), 0, totaltextlog, totallenlog,
                texttemp.length());
        totallenlog += texttemp.length();
        DisplayShow(totaltextlog, totallenlog);

        // Once this card has passed a full write and read-back check, later calls only log the
        // search line and return 0 without touching the card.
        if(at88sc102tag == 1) return 0;

        if(at88sc102tag == 0)
        {
            byte [] test = HexStringtoBytes("F0F0");

            // The auth call takes the key length as a byte, which is 2 here.
            ret = sunmireader.at88SC102Auth((byte)0x0A, (byte)test.length, test);
            if(ret==0)
            {
                texttemp = "2. 寻找到接触式AT88SC102卡\n";
                // Detail messages accumulate in totaltext, and totallen is advanced after every
                // copy so the next append starts at the right offset.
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

                    // Bit 8 (0x100) marks that the AT88SC102 path ran after a card was found. It
                    // is set on read or write failure as well as on success, and each of those
                    // exits returns 0.
                    tag |= (0x01<<8);
                    return 0;
                }
                else
                {
                    texttemp = "读取数据成功，数据为";
                    System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen,
                            texttemp.length());
                    totallen += texttemp.length();

                    // ret from the read is used as the number of bytes to format, so only what the
                    // reader reports as read is shown.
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
                // Replaces the tail of the 32-character template with the decimal digits of
                // Rand(), so the result stays 32 hex characters, or 16 bytes. For example, Rand()
                // of 1234 turns the ending "8899000000" into "8899001234". Decimal digits are
                // valid hex digits, but this holds only while Rand() is non-negative and has at
                // most 32 digits.
                writedata = data.substring(0, (data.length()-rand.length()));
                writedata = writedata + rand;
                // This local byte array hides the String field of the same name, so the field has
                // to be read through this.writedata.
                byte [] writedata = HexStringtoBytes(this.writedata);

                // Displays the bytes after conversion, so what is shown matches exactly what is
                // sent to the card.
                texttemp = BytestoHexString(writedata, writedata.length);
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen,
                        texttemp.length());
                totallen += texttemp.length();

                // The write length is passed as a byte, so it must stay at or below 127. It is 16
                // here.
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

                // len is reset to the full 16-byte block before the read-back, and the comparison
                // loop uses the same bound.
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
                    for (i = 0; i < len; i++) {

                        // Compares the first 16 bytes written with the bytes read back. This
                        // relies on the write buffer being at least len bytes long, which the
                        // 32-character template ensures.
                        if (writedata[i] != readdata[i]) break;
                    }

                    // On a mismatch, the detail text is rolled back to the totallenbak snapshot.
                    // Control then falls through to the "not found" log and returns -1, so a card
                    // that reads back different data counts as absent.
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

                        at88sc102tag = 1;
                        DisplayShow(totaltext, totallen);

                        tag |= (0x01<<8);
                        return 0;
                    }
                }


            }
        }

        // Reached when the card is absent, authentication fails, or read-back verification fails.
        texttemp = "\n未寻找到副卡槽AT88SC102卡\n";
        System.arraycopy(texttemp.toCharArray(), 0, totaltextlog, totallenlog,
                texttemp.length());
        totallenlog += texttemp.length();
        DisplayShow(totaltextlog, totallenlog);

        return -1;
    }

    /**
     * Returns 0 when a card answered both authentication and the probe read, even if a later step
     * failed. Returns -1 when either of those fails or the read-back check fails.
     */
    public int AT88SC1604CheckCard()
    {
        texttemp = "\n开始寻找副卡槽AT88SC1604卡";
        System.arraycopy(texttemp.toCharArray(), 0, totaltextlog, totallenlog,
                texttemp.length());
        totallenlog += texttemp.length();
        DisplayShow(totaltextlog, totallenlog);

        // Once this card has passed a full write and read-back check, later calls only log the
        // search line and return 0 without touching the card.
        if(at88sc1604tag == 1) return 0;

        if(at88sc1604tag == 0)
        {
            byte [] test = HexStringtoBytes("F0F0");

            ret = sunmireader.at88SC1604Auth(0x0A, test.length, test);
            if(ret == 0)
            {
                byte len = 16;
                byte [] readdata = new byte[len];
                int addr = 0x07F6;

                // A 2-byte probe read at 0x07F6 must return exactly 0 before the card is reported
                // as found. The later reads instead treat a non-negative ret as a byte count.
                ret = sunmireader.at88SC1604ReadData(addr, 2, readdata);
                if(ret == 0)
                {
                    texttemp = "2. 寻找到接触式AT88SC1604卡\n";
                    System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen,
                            texttemp.length());
                    totallen += texttemp.length();

                    texttemp = "3. 开始操作卡片：\n开始读取数据：\n读取地址为0x27，";
                    System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen,
                            texttemp.length());
                    totallen += texttemp.length();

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

                        // Bit 9 (0x200) marks the AT88SC1604 path, set on failure and on success
                        // alike.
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
                    // Same scheme as the AT88SC102 path: the last characters of the template
                    // become the decimal digits of Rand(), keeping 32 hex characters, or 16 bytes.
                    writedata = data.substring(0, (data.length()-rand.length()));
                    writedata = writedata + rand;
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

                            at88sc1604tag = 1;
                            DisplayShow(totaltext, totallen);

                            tag |= (0x02<<8);
                            return 0;
                        }
                    }

                }
            }
        }

        // Reached when the card is absent, a probe step fails, or read-back verification fails.
        texttemp = "\n未寻找到副卡槽AT88SC1604卡\n";
        System.arraycopy(texttemp.toCharArray(), 0, totaltextlog, totallenlog,
                texttemp.length());
        totallenlog += texttemp.length();
        DisplayShow(totaltextlog, totallenlog);

        return -1;
    }

    /**
     * Returns 0 when at45DBSelect succeeded, even if a later step failed. Returns -1 when
     * selection fails or the read-back check fails.
     */
    public int AT45DBCheckCard()
    {

        texttemp = "\n开始寻找副卡槽AT45DB系列卡";
        System.arraycopy(texttemp.toCharArray(), 0, totaltextlog, totallenlog,
                texttemp.length());
        totallenlog += texttemp.length();
        DisplayShow(totaltextlog, totallenlog);

        // Once this card has passed a full write and read-back check, later calls only log the
        // search line and return 0 without touching the card.
        if(at45dbtag == 1) return 0;

        if(at45dbtag == 0)
        {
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

                    // Bit 10 (0x400) marks the AT45DB path, set on failure and on success alike.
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
                // Same scheme as the AT88SC102 path: the last characters of the template become
                // the decimal digits of Rand(), keeping 32 hex characters, or 16 bytes.
                writedata = data.substring(0, (data.length()-rand.length()));
                writedata = writedata + rand;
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

        // Reached when selection fails or read-back verification fails.
        texttemp = "\n未寻找到副卡槽AT45DB系列卡\n";
        System.arraycopy(texttemp.toCharArray(), 0, totaltextlog, totallenlog,
                texttemp.length());
        totallenlog += texttemp.length();
        DisplayShow(totaltextlog, totallenlog);

        return -1;
    }
}
