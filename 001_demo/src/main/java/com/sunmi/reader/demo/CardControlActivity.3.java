package com.sunmi.reader.demo;

import android.app.Activity;

import com.sunmi.reader.usbhid.SunmiReader;

import java.util.Arrays;

public class CardControlActivity extends Activity {
    private static byte[] iso14443auid;         //标记iso14443A读卡号
    private char[] totaltext;
    private char[] totaltextlog;
    private int totallen, totallenlog;
    private byte[] type;
    private int ret;
    private String texttemp;
    private String data, rand, writedata;
    private char tag;
    public static SunmiReader sunmireader = new SunmiReader();

    /**
     * @explain 寻找非接ISO14443A的卡，并按卡片类型进行读写或APDU操作
     */
    public int ISO14443ACheckCard(){
        byte[] card_num = new byte[2];
        byte[] uid = new byte[10];
        // The check compares the first six bytes of type with the ASCII codes of "R321ST"; type
        // must hold at least six bytes or this throws. Only that reader type gets the true flag
        // and up to three attempts.
        if((type[0]==0x52)&&(type[1]==0x33)&&(type[2]==0x32)&&(type[3]==0x31)&&(type[4]==0x53)&&(type[5]==0x54)){        //type为"R321ST"时上电检测iso14443A卡
            // Stops at the first call that returns zero or more; if all three fail, ret keeps the
            // last negative result and the no-card branch below runs.
            for(int i =0 ;i<3;i++){    //循环三次读卡，一旦成功就跳出
                ret = sunmireader.iso14443ACheckCard(true, uid, card_num);
                if(ret >= 0)
                    break;
            }
        }else{
            ret = sunmireader.iso14443ACheckCard(false, uid, card_num);
        }

        // A return of zero counts as no card even though the retry loop above accepts it, so a
        // zero result still falls through to the not-found branch and returns -1.
        if (ret > 0) {
            // The same card held on the reader is handled only once: if the UID equals the last
            // one stored, nothing is shown, no beep sounds, and 0 is returned. This relies on the
            // whole ten-byte uid buffer matching, including bytes past the real UID length.
            if(Arrays.equals(iso14443auid,uid)) {
                return 0;
            }
            // Stores the new UID so the next poll can spot the same card. iso14443auid must be
            // non-null and no longer than ten bytes, or the copy throws.
            System.arraycopy(uid,0,iso14443auid,0,iso14443auid.length);
            sunmireader.beepTime('d');
            texttemp = "\n开始寻找非接ISO14443A的卡";
            // Every append in this method copies into fixed char buffers at totallenlog or
            // totallen without a bounds check. The buffers must have room for the whole run of
            // messages, or arraycopy throws IndexOutOfBoundsException.
            System.arraycopy(texttemp.toCharArray(), 0, totaltextlog, totallenlog, texttemp.length());
            totallenlog += texttemp.length();
            DisplayShow(totaltextlog, totallenlog);
            /*
             * 分析读取到的卡的类型，分别操作。
             */
            if (card_num[0] == 0x04 && card_num[1] == 0x00) {    //M1 S50卡片
                texttemp = "2. 寻找到UID为";
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                totallen += texttemp.length();
                // ret from the card check is used as the UID length, so only the first ret bytes
                // of the ten-byte buffer are printed.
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
                // Block 1 lies in sector 0, and the sector must be authenticated before it can be
                // read or written. The key is six 0xFF bytes, so this only works on cards that
                // still use that key.
                ret = sunmireader.iso14443AM1Auth((byte) 0x00, (byte) 1, key);
                if (ret < 0) {
                    texttemp = "认证失败";
                    System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                    totallen += texttemp.length();
                    DisplayShow(totaltext, totallen);
                    // Bit 0 of tag is set on every exit after a card was found, whether the steps
                    // succeeded or failed. The not-found branch clears it again.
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
                rand = String.valueOf(Rand());

                // Replaces the tail of the 32-digit hex template with the decimal digits of
                // Rand(), so the block keeps 32 hex digits, which is 16 bytes. For example, if
                // Rand() returns 4821, the last four zeros become 4821. A negative result would
                // add a '-' that is not a hex digit, and more than 32 digits would make the
                // substring index negative.
                writedata = data.substring(0, data.length() - rand.length());
                writedata = writedata + rand;

                // The result must be exactly 16 bytes to match one block. The same string is
                // echoed to the log first, so a failed write still shows what was tried.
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
                // Reading the block again after the write checks the stored data. readblock is
                // reused, so the first read's contents are overwritten.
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
            } else if (card_num[0] == 0x02) {    //M1 S70卡片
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
                // Same sector 0 authentication and default key as the S50 path, even though the
                // card type differs.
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
            } else if (card_num[0] == 0x08) {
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

                // RATS must succeed before any APDU is sent. Its return value is the answer
                // length, and only that many bytes of the 255-byte buffer are printed.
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
                // This is a SELECT command for file 3F00. Its length is passed as a byte, so any
                // command longer than 127 bytes would turn negative when cast.
                byte[] cmd = HexStringtoBytes("00A40000023F00");
                texttemp = "APDU发送：";
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                totallen += texttemp.length();
                texttemp = BytestoHexString(cmd, cmd.length);
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                totallen += texttemp.length();
                byte[] rsp = new byte[1024];
                ret = sunmireader.iso14443AAPDU(cmd, (byte) cmd.length, rsp);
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
                // ret is the number of response bytes written into the 1024-byte buffer, and only
                // those bytes are shown.
                texttemp = BytestoHexString(rsp, ret);
                System.arraycopy(texttemp.toCharArray(), 0, totaltext, totallen, texttemp.length());
                totallen += texttemp.length();
            } else if ((card_num[0] == 0x04) && (card_num[1] == 0x03)) {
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
                ret = sunmireader.iso14443AAPDU(cmd, (byte) cmd.length, rsp);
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
            } else if ((card_num[0] == 0x44) && (card_num[1] == 0x03)) {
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
                ret = sunmireader.iso14443AAPDU(cmd, (byte) cmd.length, rsp);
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
            } else if (card_num[0] == 0x44 && card_num[1] == 0x00) {             //Ultralight卡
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
                // Keeps the written value at 8 hex digits, which is 4 bytes. A short random number
                // replaces the tail of 11223344; for example, 57 gives 11223357. A result of 8 or
                // more digits is cut to its first 8.
                if (rand.length() < data.length()) {
                    writedata = data.substring(0, data.length() - rand.length());
                    writedata = writedata + rand;
                } else {
                    //随机数不少于8位时，取其前8位
                    writedata = rand.substring(0, data.length());
                }
                data = writedata;
                // Only the first four converted bytes are copied. If the conversion gives fewer
                // bytes, the copy throws.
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
            DisplayShow(totaltext, totallen);
            //Halt操作
            sunmireader.iso14443AHalt();
            tag |= 1;
            return 0;
        }else{
            texttemp = "\n开始寻找非接ISO14443A的卡";
            System.arraycopy(texttemp.toCharArray(), 0, totaltextlog, totallenlog, texttemp.length());
            totallenlog += texttemp.length();
            DisplayShow(totaltextlog, totallenlog);
            // Clears only bit 0, which marks this card type as handled, and leaves the other bits
            // of tag unchanged.
            tag &= 0xFFFE;
            texttemp = "\n未寻找到非接ISO14443A的卡\n";
            System.arraycopy(texttemp.toCharArray(), 0, totaltextlog, totallenlog, texttemp.length());
            totallenlog += texttemp.length();
            DisplayShow(totaltextlog, totallenlog);
            // The only non-zero return: -1 means no card was found. Every path where a card is
            // present returns 0, even when the card is the same as last time.
            return -1;
        }
    }
}
