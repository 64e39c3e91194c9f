/*
 * Drives a card reader through one shared HidReader: open creates and opens it, close releases it,
 * and each command method packs a payload and calls exchangeDirect. exchangeDirect prepends a
 * six-byte header (two little-endian addresses, a command code and a zero byte) and passes the
 * frame through exchange to mReader.um002Exchange. Each reply is checked the same way: at least 7
 * bytes, the two addresses in swapped order, a fixed marker byte, the echoed command code and a
 * zero byte. Only then are a status byte and any payload read. mReader and SADDR are static, so
 * all instances share one connection and one reader address. open must succeed before any command,
 * because exchange calls mReader directly.
 */
package com.sunmi.reader.usbhid;

import android.content.Context;

public class Um002 {
    /**
     * Size of the outgoing frame built in exchangeDirect. Every command payload buffer is MAX_SEND
     * - 6 = 247 bytes, so the 6-byte header plus a full payload comes to exactly 253.
     */
    private static final int MAX_SEND = 253;
    /**
     * Every response buffer is allocated at this size, and exchange passes rsp.length (253) to
     * um002Exchange as the room available for the reply.
     */
    private static final int MAX_RECEIVE = 253;
    //读头默认地址
    private static char DADDR = 0x0000;
    /**
     * Mutable and static. setConfig and getConfig overwrite it with the reader address once the
     * reader has answered. Every later command sends it as the second address and expects it back
     * in rsp[0] and rsp[1]. A change made through one Um002 instance applies to all of them.
     */
    private static char SADDR = 0x0001;

    /**
     * One connection shared by every instance. It is null before open, after a failed open and
     * after close, and isOpen relies on that.
     */
    private static HidReader mReader = null;

    /**
     * 打开Um002
     *
     * @param context 上下文
     * @return 0-成功，其他-失败
     */
    public int open(Context context) {
        // A reader that is still open is left untouched and open returns -1. A reader object that
        // exists but is no longer open is closed and dropped first, so a new one always starts
        // from a fresh object.
        if (mReader != null) {
            if (mReader.isOpened()) {
                //已近打开
                return -1;
            }
            mReader.close();
            mReader = null;
        }
        // A new HidReader is created with fixed arguments each time open gets past the checks
        // above. Any earlier object has already been closed and dropped by then.
        mReader = new HidReader(0x0505, 0x5050, (byte) 0x7e, (byte) 0x55, (byte) 0xff);
        // On failure the half-built reader is closed and cleared before returning -2. This keeps
        // isOpen false and lets the next open start from the null branch.
        if (mReader.open(context) < 0) {
            //打开失败
            mReader.close();
            mReader = null;
            return -2;
        }
        return 0;
    }

    /**
     * 关闭Um002
     */
    public void close() {
        //直接关闭
        if (mReader != null) {
            // close is only forwarded when a reader exists. Clearing the field afterwards means a
            // second close call does nothing more than set null again.
            mReader.close();
        }
        mReader = null;
    }

    public boolean isOpen() {
        // Both conditions are needed: a non-null mReader whose isOpened is false still counts as
        // closed.
        return (mReader != null) && mReader.isOpened();
    }

    //复位读头
    public int reset() {
        // Sends command 0x04 with no payload. Success only needs the 7-byte reply header; no
        // status byte after it is read.
        int ret;
        byte[] rsp = new byte[MAX_RECEIVE];
        // data is null and len is 0, so exchangeDirect sends just the 6-byte header.
        ret = exchangeDirect(DADDR, SADDR, (byte) 0x04, (byte) 0x00, null, rsp);
        if (ret < 0) {
            return ret;
        }
        // A reply shorter than the 7-byte header cannot be checked, so it is reported as -2 before
        // any byte is inspected.
        if (ret < 7) {
            return -2;
        }
        // The reply carries the request's addresses in swapped order. SADDR is rebuilt here from
        // two unsigned bytes, low byte first. With SADDR 0x0001 the reply must start 0x01, 0x00.
        if ((rsp[0] & 0xff) + (rsp[1] & 0xff) * 256 != SADDR) {
            return -3;
        }
        // The second address pair must match DADDR, the address the request sent first.
        if (rsp[2] + rsp[3] * 256 != DADDR) {
            return -3;
        }
        // A fixed marker byte that every method in this class requires at rsp[4]. Any other value
        // gives -3.
        if (rsp[4] != 0x1f) {
            return -3;
        }
        // The reply echoes the command code, so a reply to a different command is rejected with
        // -3.
        if (rsp[5] != 0x04) {
            return -3;
        }
        // This matches the zero byte exchangeDirect places right after the command code in the
        // request.
        if (rsp[6] != 0x00) {
            return -3;
        }
        return 0;
    }

    //设置读头配置信息
    public int setConfig(Um002Config config) {
        // Every config field is checked against its allowed values before anything is sent. Any
        // mismatch returns -1 and leaves the reader and SADDR unchanged.
        int ret;
        int len;
        if (config == null) {
            return -1;
        }
        // Allowed workMode values: 0x00, 0x01, 0x02, 0x10, 0x20 and 0x30. getConfig applies the
        // same list to what the reader reports.
        if ((config.workMode != 0x00) && (config.workMode != 0x01) && (config.workMode != 0x02) && (config.workMode != 0x10) && (config.workMode != 0x20) && (config.workMode != 0x30)) {
            return -1;
        }
        if ((config.cmdMode != 0) && (config.cmdMode != 1)) {
            return -1;
        }
        if ((config.afiCtrl != 0) && (config.afiCtrl != 1)) {
            return -1;
        }
        if ((config.uidSendMode != 0) && (config.uidSendMode != 1)) {
            return -1;
        }
        if ((config.tagStatus != 0) && (config.tagStatus != 1)) {
            return -1;
        }
        // All three allowed baudrate codes fit in the low four bits, so OR-ing them into the
        // packed byte below cannot disturb the flag bits.
        if ((config.baudrate != 0x05) && (config.baudrate != 0x07) && (config.baudrate != 0x0b)) {
            return -1;
        }
        if ((config.beepStatus != 0) && (config.beepStatus != 1)) {
            return -1;
        }
        byte[] rsp = new byte[MAX_RECEIVE];
        // 247 bytes, the space left after exchangeDirect's 6-byte header in a 253-byte frame. Only
        // the first len bytes are sent.
        byte[] data = new byte[MAX_SEND - 6];
        len = 0;
        data[len++] = config.workMode;
        // readerAddr goes out low byte first. For example, 0x1234 becomes 0x34 then 0x12, the same
        // order getConfig decodes.
        data[len++] = (byte) (config.readerAddr % 256);
        data[len++] = (byte) ((config.readerAddr / 256) % 256);
        // Packs four one-bit flags and the baudrate into one byte: cmdMode in bit 7, afiCtrl in
        // bit 6, uidSendMode in bit 5, tagStatus in bit 4, baudrate in bits 0-3. For example,
        // cmdMode 1, the other flags 0 and baudrate 0x07 give 0x87. getConfig splits the byte with
        // the same masks.
        data[len++] = (byte) ((config.cmdMode << 7) | (config.afiCtrl << 6) | (config.uidSendMode << 5) | (config.tagStatus << 4) | (config.baudrate));
        data[len++] = config.beepStatus;
        data[len++] = config.afi;
        // Command 0xf4 with the 6-byte payload built above. It is still addressed with the old
        // SADDR, because SADDR changes only after the reader confirms.
        ret = exchangeDirect(DADDR, SADDR, (byte) 0xf4, (byte) len, data, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 7) {
            return -2;
        }
        if ((rsp[0] & 0xff) + (rsp[1] & 0xff) * 256 != SADDR) {
            return -3;
        }
        if (rsp[2] + rsp[3] * 256 != DADDR) {
            return -3;
        }
        if (rsp[4] != 0x1f) {
            return -3;
        }
        if (rsp[5] != (byte) 0xf4) {
            return -3;
        }
        if (rsp[6] != 0x00) {
            return -3;
        }
        // For this command the byte after the header is the reader's result. Anything other than
        // zero is reported as -4.
        if (rsp[7] != 0x00) {
            return -4;
        }
        // SADDR takes the new address only on success. Every following command is then addressed
        // to it and expects it in rsp[0] and rsp[1].
        SADDR = config.readerAddr;
        return 0;
    }

    //获取读头配置信息
    public int getConfig(Um002Config config) {
        // Fills the caller's config from the reader's reply. Every field is written before
        // validation, so a -5 return still leaves config overwritten with the reported values.
        int ret;
        int len;
        if (config == null) {
            return -1;
        }
        byte[] rsp = new byte[MAX_RECEIVE];
        byte[] data = new byte[MAX_SEND - 6];
        len = 0;
        // The request payload is a single zero byte sent with command 0xf5.
        data[len++] = 0x00;
        ret = exchangeDirect(DADDR, SADDR, (byte) 0xf5, (byte) len, data, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 7) {
            return -2;
        }
        if ((rsp[0] & 0xff) + (rsp[1] & 0xff) * 256 != SADDR) {
            return -3;
        }
        if (rsp[2] + rsp[3] * 256 != DADDR) {
            return -3;
        }
        if (rsp[4] != 0x1f) {
            return -3;
        }
        if (rsp[5] != (byte) 0xf5) {
            return -3;
        }
        if (rsp[6] != 0x00) {
            return -3;
        }
        config.workMode = rsp[7];
        // Reader address decoded little-endian from rsp[8] and rsp[9]. For example, 0x34, 0x12
        // gives 0x1234.
        config.readerAddr = (char) ((rsp[8] & 0xff) + (rsp[9] & 0xff) * 256);
        // These masks and shifts undo the packing in setConfig: bit 7 is cmdMode, bit 6 afiCtrl,
        // bit 5 uidSendMode, bit 4 tagStatus, and the low nibble is baudrate.
        config.cmdMode = (byte) ((rsp[10] & 0x80) >> 7);
        config.afiCtrl = (byte) ((rsp[10] & 0x40) >> 6);
        config.uidSendMode = (byte) ((rsp[10] & 0x20) >> 5);
        config.tagStatus = (byte) ((rsp[10] & 0x10) >> 4);
        config.baudrate = (byte) (rsp[10] & 0x0f);
        config.beepStatus = rsp[11];
        config.afi = rsp[12];
        // The same allowed-value checks as setConfig, but applied to what the reader reported. A
        // failure here returns -5 instead of -1.
        if ((config.workMode != 0x00) && (config.workMode != 0x01) && (config.workMode != 0x02) && (config.workMode != 0x10) && (config.workMode != 0x20) && (config.workMode != 0x30)) {
            return -5;
        }
        if ((config.cmdMode != 0) && (config.cmdMode != 1)) {
            return -5;
        }
        if ((config.afiCtrl != 0) && (config.afiCtrl != 1)) {
            return -5;
        }
        if ((config.uidSendMode != 0) && (config.uidSendMode != 1)) {
            return -5;
        }
        if ((config.tagStatus != 0) && (config.tagStatus != 1)) {
            return -5;
        }
        if ((config.baudrate != 0x05) && (config.baudrate != 0x07) && (config.baudrate != 0x0b)) {
            return -5;
        }
        if ((config.beepStatus != 0) && (config.beepStatus != 1)) {
            return -5;
        }
        // SADDR adopts the address the reader reports, so later replies are matched against it
        // even if it differs from the default 0x0001.
        SADDR = config.readerAddr;
        return 0;
    }

    //控制场强
    public int ctrlRf(byte status) {
        // Accepts status 0, 1 or 2 and sends it with a trailing zero byte under command 0xf0. The
        // result byte at rsp[7] decides between 0 and -4.
        int ret;
        int len;
        if ((status != 0) && (status != 1) && (status != 2)) {
            return -1;
        }
        byte[] rsp = new byte[MAX_RECEIVE];
        byte[] data = new byte[MAX_SEND - 6];
        len = 0;
        data[len++] = status;
        data[len++] = 0x00;
        ret = exchangeDirect(DADDR, SADDR, (byte) 0xf0, (byte) len, data, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 7) {
            return -2;
        }
        if ((rsp[0] & 0xff) + (rsp[1] & 0xff) * 256 != SADDR) {
            return -3;
        }
        if (rsp[2] + rsp[3] * 256 != DADDR) {
            return -3;
        }
        if (rsp[4] != 0x1f) {
            return -3;
        }
        if (rsp[5] != (byte) 0xf0) {
            return -3;
        }
        if (rsp[6] != 0x00) {
            return -3;
        }
        if (rsp[7] != 0x00) {
            return -4;
        }
        return 0;
    }

    //触发读头
    public int trigger(byte status) {
        // Accepts status 0 or 1 and sends it with a trailing zero byte under command 0xf1. The
        // reply is checked exactly as in ctrlRf.
        int ret;
        int len;
        if ((status != 0) && (status != 1)) {
            return -1;
        }
        byte[] rsp = new byte[MAX_RECEIVE];
        byte[] data = new byte[MAX_SEND - 6];
        len = 0;
        data[len++] = status;
        data[len++] = 0x00;
        ret = exchangeDirect(DADDR, SADDR, (byte) 0xf1, (byte) len, data, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 7) {
            return -2;
        }
        if ((rsp[0] & 0xff) + (rsp[1] & 0xff) * 256 != SADDR) {
            return -3;
        }
        if (rsp[2] + rsp[3] * 256 != DADDR) {
            return -3;
        }
        if (rsp[4] != 0x1f) {
            return -3;
        }
        if (rsp[5] != (byte) 0xf1) {
            return -3;
        }
        if (rsp[6] != 0x00) {
            return -3;
        }
        if (rsp[7] != 0x00) {
            return -4;
        }
        return 0;
    }

    //获取读头版本信息
    public int getVersion(Um002Version version) {
        // Each of the three output arrays must hold at least 50 bytes, or the method returns -1
        // without sending anything. Command 0xf7 carries no payload.
        int ret;
        if (version == null) {
            return -1;
        }
        if (version.hv.length < 50) {
            return -1;
        }
        if (version.sv.length < 50) {
            return -1;
        }
        if (version.type.length < 50) {
            return -1;
        }
        byte[] rsp = new byte[MAX_RECEIVE];
        ret = exchangeDirect(DADDR, SADDR, (byte) 0xf7, (byte) 0x00, null, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 7) {
            return -2;
        }
        if ((rsp[0] & 0xff) + (rsp[1] & 0xff) * 256 != SADDR) {
            return -3;
        }
        if (rsp[2] + rsp[3] * 256 != DADDR) {
            return -3;
        }
        if (rsp[4] != 0x1f) {
            return -3;
        }
        if (rsp[5] != (byte) 0xf7) {
            return -3;
        }
        if (rsp[6] != 0x00) {
            return -3;
        }
        // From here on, replies with a payload put their status in the second-to-last byte,
        // rsp[ret - 2]. The payload sits between the 7-byte header and the last two bytes. With
        // ret 61, the payload is rsp[7..58], the status is rsp[59], and rsp[60] is not checked.
        if (rsp[ret - 2] != 0x00) {
            return -4;
        }
        // The version payload must be exactly 52 bytes, so ret must be 61. Any other length gives
        // -5.
        if ((ret - 7) != (52)) {
            return -5;
        }
        //类型、软件版本、硬件版本以空格或0分隔
        int i;
        // The payload holds three fields, each ended by a space or a zero byte. This scan counts
        // the type field, and i ends on its separator.
        for (i = 0; ; i++) {
            if ((rsp[7 + i] == ' ') || (rsp[7 + i] == 0)) {
                break;
            }
        }
        // The type length is stored as a byte, and that stored value is the count copied into
        // version.type.
        version.typelen = (byte) (i % 256);
        System.arraycopy(rsp, 7, version.type, 0, version.typelen);
        // Stepping past the separator makes 7 + i the first byte of the software version. For
        // example, payload "T1 S2 H3" gives i = 2 and then i = 3.
        i++;
        int j;
        // Same scan for the software version, starting after the type. In the example above j
        // reaches 2, so sv gets "S2", and j++ moves past its separator.
        for (j = 0; ; j++) {
            if ((rsp[7 + i + j] == ' ') || (rsp[7 + i + j] == 0)) {
                break;
            }
        }
        version.svlen = (byte) (j % 256);
        System.arraycopy(rsp, 7 + i, version.sv, 0, version.svlen);
        j++;
        int k;
        // The hardware version starts at 7 + i + j. In the example that is 7 + 3 + 3 = 13, and the
        // scan stops at the zero or space after "H3".
        for (k = 0; ; k++) {
            if ((rsp[7 + i + j + k] == ' ') || (rsp[7 + i + j + k] == 0)) {
                break;
            }
        }
        version.hvlen = (byte) (k % 256);
        System.arraycopy(rsp, 7 + i + j, version.hv, 0, version.hvlen);
        return 0;
    }

    /**
     * Sends command 0x11 with a single flag byte: 1 when isSingle is true, 0 otherwise. The
     * caller's uid array must be exactly 8 bytes.
     */
    public int iso15693GetUid(boolean isSingle, byte[] uid) {
        int ret;
        if (uid == null) {
            return -1;
        }
        if (uid.length != 8) {
            return -1;
        }
        byte[] rsp = new byte[MAX_RECEIVE];
        byte[] data = new byte[MAX_SEND - 6];
        int len = 0;
        if (isSingle) {
            data[len++] = 1;
        } else {
            data[len++] = 0;
        }
        ret = exchangeDirect(DADDR, SADDR, (byte) 0x11, (byte) len, data, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 7) {
            return -2;
        }
        if ((rsp[0] & 0xff) + (rsp[1] & 0xff) * 256 != SADDR) {
            return -3;
        }
        if (rsp[2] + rsp[3] * 256 != DADDR) {
            return -3;
        }
        if (rsp[4] != 0x1f) {
            return -3;
        }
        if (rsp[5] != 0x11) {
            return -3;
        }
        if (rsp[6] != 0x00) {
            return -3;
        }
        if (rsp[ret - 2] != 0x00) {
            return -4;
        }
        // An empty payload means no tag answered and returns -4.
        if ((ret - 7 - 2) == 0) {
            return -4;
        }
        // The payload must be a whole number of 9-byte records and at most 25 of them. For
        // example, ret 27 gives 18 payload bytes, which is two records.
        if (((ret - 7 - 2) % 9) != 0) {
            return -5;
        }
        if (((ret - 7 - 2) / 9) > 25) {
            return -5;
        }
        // Only the first 8 bytes of the first record are copied into uid. The ninth byte of that
        // record and every later record are dropped.
        System.arraycopy(rsp, 7, uid, 0, uid.length);
        return 0;
    }

    /**
     * The payload is the 8-byte uid, the block address and the constant 1, 10 bytes in all, sent
     * under command 0x22. block must be exactly 4 bytes.
     */
    public int iso15693ReadBlock(byte[] uid, byte addr, byte[] block) {
        int ret;
        if (uid == null) {
            return -1;
        }
        if (uid.length != 8) {
            return -1;
        }
        if (block == null) {
            return -1;
        }
        if (block.length != 4) {
            return -1;
        }
        byte[] rsp = new byte[MAX_RECEIVE];
        byte[] data = new byte[MAX_SEND - 6];
        int len = 0;
        System.arraycopy(uid, 0, data, len, uid.length);
        len += uid.length;
        data[len++] = addr;
        data[len++] = 1;
        ret = exchangeDirect(DADDR, SADDR, (byte) 0x22, (byte) len, data, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 7) {
            return -2;
        }
        if ((rsp[0] & 0xff) + (rsp[1] & 0xff) * 256 != SADDR) {
            return -3;
        }
        if (rsp[2] + rsp[3] * 256 != DADDR) {
            return -3;
        }
        if (rsp[4] != 0x1f) {
            return -3;
        }
        if (rsp[5] != 0x22) {
            return -3;
        }
        if (rsp[6] != 0x00) {
            return -3;
        }
        if (rsp[ret - 2] != 0x00) {
            return -4;
        }
        // The payload must come in 4-byte units, at most 32 of them. Only the first 4 bytes are
        // copied, so ret 13 is the smallest reply that fills block.
        if (((ret - 7 - 2) % 4) != 0) {
            return -5;
        }
        if (((ret - 7 - 2) / 4) > 32) {
            return -5;
        }
        System.arraycopy(rsp, 7, block, 0, block.length);
        return 0;
    }

    /**
     * The payload is uid (8), address, the constant 1 and the 4 data bytes, 14 bytes in all, under
     * command 0x23. As with the other write and lock calls, success is judged by rsp[7].
     */
    public int iso15693WriteBlock(byte[] uid, byte addr, byte[] block) {
        int ret;
        if (uid == null) {
            return -1;
        }
        if (uid.length != 8) {
            return -1;
        }
        if (block == null) {
            return -1;
        }
        if (block.length != 4) {
            return -1;
        }
        byte[] rsp = new byte[MAX_RECEIVE];
        byte[] data = new byte[MAX_SEND - 6];
        int len = 0;
        System.arraycopy(uid, 0, data, len, uid.length);
        len += uid.length;
        data[len++] = addr;
        data[len++] = 1;
        System.arraycopy(block, 0, data, len, block.length);
        len += block.length;
        ret = exchangeDirect(DADDR, SADDR, (byte) 0x23, (byte) len, data, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 7) {
            return -2;
        }
        if ((rsp[0] & 0xff) + (rsp[1] & 0xff) * 256 != SADDR) {
            return -3;
        }
        if (rsp[2] + rsp[3] * 256 != DADDR) {
            return -3;
        }
        if (rsp[4] != 0x1f) {
            return -3;
        }
        if (rsp[5] != 0x23) {
            return -3;
        }
        if (rsp[6] != 0x00) {
            return -3;
        }
        if (rsp[7] != 0x00) {
            return -4;
        }
        return 0;
    }

    /**
     * The payload is the 8-byte uid followed by the block address, 9 bytes, under command 0x2c. No
     * block data is sent.
     */
    public int iso15693LockBlock(byte[] uid, byte addr) {
        int ret;
        if (uid == null) {
            return -1;
        }
        if (uid.length != 8) {
            return -1;
        }
        byte[] rsp = new byte[MAX_RECEIVE];
        byte[] data = new byte[MAX_SEND - 6];
        int len = 0;
        System.arraycopy(uid, 0, data, len, uid.length);
        len += uid.length;
        data[len++] = addr;
        ret = exchangeDirect(DADDR, SADDR, (byte) 0x2c, (byte) len, data, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 7) {
            return -2;
        }
        if ((rsp[0] & 0xff) + (rsp[1] & 0xff) * 256 != SADDR) {
            return -3;
        }
        if (rsp[2] + rsp[3] * 256 != DADDR) {
            return -3;
        }
        if (rsp[4] != 0x1f) {
            return -3;
        }
        if (rsp[5] != 0x2c) {
            return -3;
        }
        if (rsp[6] != 0x00) {
            return -3;
        }
        if (rsp[7] != 0x00) {
            return -4;
        }
        return 0;
    }

    /**
     * The payload is uid plus the single afi byte, under command 0x24. The result byte at rsp[7]
     * gives 0 or -4.
     */
    public int iso15693WriteAfi(byte[] uid, byte afi) {
        int ret;
        if (uid == null) {
            return -1;
        }
        if (uid.length != 8) {
            return -1;
        }
        byte[] rsp = new byte[MAX_RECEIVE];
        byte[] data = new byte[MAX_SEND - 6];
        int len = 0;
        System.arraycopy(uid, 0, data, len, uid.length);
        len += uid.length;
        data[len++] = afi;
        ret = exchangeDirect(DADDR, SADDR, (byte) 0x24, (byte) len, data, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 7) {
            return -2;
        }
        if ((rsp[0] & 0xff) + (rsp[1] & 0xff) * 256 != SADDR) {
            return -3;
        }
        if (rsp[2] + rsp[3] * 256 != DADDR) {
            return -3;
        }
        if (rsp[4] != 0x1f) {
            return -3;
        }
        if (rsp[5] != 0x24) {
            return -3;
        }
        if (rsp[6] != 0x00) {
            return -3;
        }
        if (rsp[7] != 0x00) {
            return -4;
        }
        return 0;
    }

    /**
     * Only the 8-byte uid is sent, under command 0x25.
     */
    public int iso15693LockAfi(byte[] uid) {
        int ret;
        if (uid == null) {
            return -1;
        }
        if (uid.length != 8) {
            return -1;
        }
        byte[] rsp = new byte[MAX_RECEIVE];
        byte[] data = new byte[MAX_SEND - 6];
        int len = 0;
        System.arraycopy(uid, 0, data, len, uid.length);
        len += uid.length;
        ret = exchangeDirect(DADDR, SADDR, (byte) 0x25, (byte) len, data, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 7) {
            return -2;
        }
        if ((rsp[0] & 0xff) + (rsp[1] & 0xff) * 256 != SADDR) {
            return -3;
        }
        if (rsp[2] + rsp[3] * 256 != DADDR) {
            return -3;
        }
        if (rsp[4] != 0x1f) {
            return -3;
        }
        if (rsp[5] != 0x25) {
            return -3;
        }
        if (rsp[6] != 0x00) {
            return -3;
        }
        if (rsp[7] != 0x00) {
            return -4;
        }
        return 0;
    }

    /**
     * The payload is uid plus the dsfid byte, 9 bytes, under command 0x26.
     */
    public int iso15693WriteDsfid(byte[] uid, byte dsfid) {
        int ret;
        if (uid == null) {
            return -1;
        }
        if (uid.length != 8) {
            return -1;
        }
        byte[] rsp = new byte[MAX_RECEIVE];
        byte[] data = new byte[MAX_SEND - 6];
        int len = 0;
        System.arraycopy(uid, 0, data, len, uid.length);
        len += uid.length;
        data[len++] = dsfid;
        ret = exchangeDirect(DADDR, SADDR, (byte) 0x26, (byte) len, data, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 7) {
            return -2;
        }
        if ((rsp[0] & 0xff) + (rsp[1] & 0xff) * 256 != SADDR) {
            return -3;
        }
        if (rsp[2] + rsp[3] * 256 != DADDR) {
            return -3;
        }
        if (rsp[4] != 0x1f) {
            return -3;
        }
        if (rsp[5] != 0x26) {
            return -3;
        }
        if (rsp[6] != 0x00) {
            return -3;
        }
        if (rsp[7] != 0x00) {
            return -4;
        }
        return 0;
    }

    /**
     * Only the uid is sent, under command 0x27. The checks match iso15693LockAfi apart from the
     * command code.
     */
    public int iso15693LockDsfid(byte[] uid) {
        int ret;
        if (uid == null) {
            return -1;
        }
        if (uid.length != 8) {
            return -1;
        }
        byte[] rsp = new byte[MAX_RECEIVE];
        byte[] data = new byte[MAX_SEND - 6];
        int len = 0;
        System.arraycopy(uid, 0, data, len, uid.length);
        len += uid.length;
        ret = exchangeDirect(DADDR, SADDR, (byte) 0x27, (byte) len, data, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 7) {
            return -2;
        }
        if ((rsp[0] & 0xff) + (rsp[1] & 0xff) * 256 != SADDR) {
            return -3;
        }
        if (rsp[2] + rsp[3] * 256 != DADDR) {
            return -3;
        }
        if (rsp[4] != 0x1f) {
            return -3;
        }
        if (rsp[5] != 0x27) {
            return -3;
        }
        if (rsp[6] != 0x00) {
            return -3;
        }
        if (rsp[7] != 0x00) {
            return -4;
        }
        return 0;
    }

    /**
     * Sends the uid under command 0x28. After the result byte at rsp[7], the six fields are read
     * from rsp[9] through rsp[14]; rsp[8] is skipped.
     */
    public int iso15693ReadTagInfo(byte[] uid, ISO15693Info info) {
        int ret;
        if (uid == null) {
            return -1;
        }
        if (uid.length != 8) {
            return -1;
        }
        if (info == null) {
            return -1;
        }
        byte[] rsp = new byte[MAX_RECEIVE];
        byte[] data = new byte[MAX_SEND - 6];
        int len = 0;
        System.arraycopy(uid, 0, data, len, uid.length);
        len += uid.length;
        ret = exchangeDirect(DADDR, SADDR, (byte) 0x28, (byte) len, data, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 7) {
            return -2;
        }
        if ((rsp[0] & 0xff) + (rsp[1] & 0xff) * 256 != SADDR) {
            return -3;
        }
        if (rsp[2] + rsp[3] * 256 != DADDR) {
            return -3;
        }
        if (rsp[4] != 0x1f) {
            return -3;
        }
        if (rsp[5] != 0x28) {
            return -3;
        }
        if (rsp[6] != 0x00) {
            return -3;
        }
        if (rsp[7] != 0x00) {
            return -4;
        }
        // The fields are copied byte for byte with no range checks, so blockNum and blockSize hold
        // the reader's raw bytes.
        info.infoFlag = rsp[9];
        info.dsfid = rsp[10];
        info.afi = rsp[11];
        info.blockNum = rsp[12];
        info.blockSize = rsp[13];
        info.ic = rsp[14];
        return 0;
    }

    /**
     * Passes caller bytes through to the reader under command 0x2f and copies back whatever
     * payload returns. The result is the payload length or a negative code. out must be at least
     * 1024 bytes.
     */
    public int iso15693Dtu(byte[] in, int inlen, byte[] out) {
        int ret;
        if (in == null) {
            return -1;
        }
        if (in.length < inlen) {
            return -1;
        }
        if (out == null) {
            return -1;
        }
        if (out.length < 1024) {
            return -1;
        }
        byte[] rsp = new byte[MAX_RECEIVE];
        byte[] data = new byte[MAX_SEND - 6];
        // The frame is a length byte, inlen bytes and three trailing bytes. inlen may be at most
        // 247 - 4 = 243, so 1 + 243 + 3 fills the 247-byte buffer exactly.
        if ((data.length - 4) < inlen) {
            return -1;
        }
        int len = 0;
        // Because inlen is at most 243 here, the modulo leaves it unchanged.
        data[len++] = (byte) (inlen % 256);
        System.arraycopy(in, 0, data, len, inlen);
        len += inlen;
        data[len++] = 0x20;
        data[len++] = (byte) (0xa1);
        data[len++] = (byte) (0xff);
        // len can exceed 127, and casting it to byte makes it negative. exchangeDirect masks with
        // 0xff, so 247 still arrives as 247.
        ret = exchangeDirect(DADDR, SADDR, (byte) 0x2f, (byte) len, data, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 7) {
            return -2;
        }
        if ((rsp[0] & 0xff) + (rsp[1] & 0xff) * 256 != SADDR) {
            return -3;
        }
        if (rsp[2] + rsp[3] * 256 != DADDR) {
            return -3;
        }
        if (rsp[4] != 0x1f) {
            return -3;
        }
        if (rsp[5] != 0x2f) {
            return -3;
        }
        if (rsp[6] != 0x00) {
            return -3;
        }
        if (rsp[ret - 2] != 0x00) {
            return -4;
        }
        // The copy length ret - 9 leaves out the header and the last two bytes. It is 0 when the
        // reader returns only header, status and final byte, and then nothing is copied.
        System.arraycopy(rsp, 7, out, 0, ret - 7 - 2);
        return ret - 7 - 2;
    }

    /**
     * Sends command 0x16 with flag byte 1 when isAll is true, 0 otherwise. uid must be 10 bytes
     * and tagType 2. Unlike most readers here, no status byte is checked. An empty payload gives
     * -4.
     */
    public int iso14443ACheckCard(boolean isAll, byte[] uid, byte[] tagType) {
        int ret;
        if (uid == null) {
            return -1;
        }
        if (uid.length != 10) {
            return -1;
        }
        if (tagType == null) {
            return -1;
        }
        if (tagType.length != 2) {
            return -1;
        }
        byte[] rsp = new byte[MAX_RECEIVE];
        byte[] data = new byte[MAX_SEND - 6];
        int len = 0;
        if (isAll) {
            data[len++] = 1;
        } else {
            data[len++] = 0;
        }
        ret = exchangeDirect(DADDR, SADDR, (byte) 0x16, (byte) len, data, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 7) {
            return -2;
        }
        if ((rsp[0] & 0xff) + (rsp[1] & 0xff) * 256 != SADDR) {
            return -3;
        }
        if (rsp[2] + rsp[3] * 256 != DADDR) {
            return -3;
        }
        if (rsp[4] != 0x1f) {
            return -3;
        }
        if (rsp[5] != 0x16) {
            return -3;
        }
        if (rsp[6] != 0x00) {
            return -3;
        }
        if ((ret - 7 - 2) == 0) {
            return -4;
        }
        // The payload must be whole 14-byte records, at most 15 of them. Only the first record is
        // decoded: 2 tag-type bytes at rsp[7..8], a uid length at rsp[9], and the uid from
        // rsp[10].
        if (((ret - 7 - 2) % 14) != 0) {
            return -5;
        }
        if (((ret - 7 - 2) / 14) > 15) {
            return -5;
        }
        System.arraycopy(rsp, 7, tagType, 0, 2);
        // The return value is the uid length the reader reports, not 0. For example, rsp[9] = 4
        // copies rsp[10..13] into uid and returns 4.
        int uidLen = rsp[9];
        System.arraycopy(rsp, 10, uid, 0, uidLen);
        return uidLen;
    }

    /**
     * keyType must be 0x00, 0x60 or 0x61 and key exactly 6 bytes. The payload is keyType, key,
     * address and the constant 1, 9 bytes, under command 0x70.
     */
    public int iso14443AM1ReadBlock(byte keyType, byte addr, byte[] key, byte[] block) {
        int ret;
        if (key == null) {
            return -1;
        }
        if (key.length != 6) {
            return -1;
        }
        if (block == null) {
            return -1;
        }
        if (block.length != 16) {
            return -1;
        }
        if ((keyType != 0x00) && (keyType != 0x60) && (keyType != 0x61)) {
            return -1;
        }
        byte[] rsp = new byte[MAX_RECEIVE];
        byte[] data = new byte[MAX_SEND - 6];
        int len = 0;
        data[len++] = keyType;
        System.arraycopy(key, 0, data, len, key.length);
        len += key.length;
        data[len++] = addr;
        data[len++] = 1;
        ret = exchangeDirect(DADDR, SADDR, (byte) 0x70, (byte) len, data, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 7) {
            return -2;
        }
        if ((rsp[0] & 0xff) + (rsp[1] & 0xff) * 256 != SADDR) {
            return -3;
        }
        if (rsp[2] + rsp[3] * 256 != DADDR) {
            return -3;
        }
        if (rsp[4] != 0x1f) {
            return -3;
        }
        if (rsp[5] != 0x70) {
            return -3;
        }
        if (rsp[6] != 0x00) {
            return -3;
        }
        if (rsp[ret - 2] != 0x00) {
            return -4;
        }
        // A successful read must return exactly 16 payload bytes, so ret must be 25. Anything else
        // gives -5.
        if ((ret - 7 - 2) != 16) {
            return -5;
        }
        System.arraycopy(rsp, 7, block, 0, block.length);
        return 0;
    }

    /**
     * Same argument checks as the read. The payload is keyType, key, address, the constant 1 and
     * 16 data bytes, 25 bytes in all, under command 0x71.
     */
    public int iso14443AM1WriteBlock(byte keyType, byte addr, byte[] key, byte[] block) {
        int ret;
        if (key == null) {
            return -1;
        }
        if (key.length != 6) {
            return -1;
        }
        if (block == null) {
            return -1;
        }
        if (block.length != 16) {
            return -1;
        }
        if ((keyType != 0x00) && (keyType != 0x60) && (keyType != 0x61)) {
            return -1;
        }
        byte[] rsp = new byte[MAX_RECEIVE];
        byte[] data = new byte[MAX_SEND - 6];
        int len = 0;
        data[len++] = keyType;
        System.arraycopy(key, 0, data, len, key.length);
        len += key.length;
        data[len++] = addr;
        data[len++] = 1;
        System.arraycopy(block, 0, data, len, block.length);
        len += block.length;
        ret = exchangeDirect(DADDR, SADDR, (byte) 0x71, (byte) len, data, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 7) {
            return -2;
        }
        if ((rsp[0] & 0xff) + (rsp[1] & 0xff) * 256 != SADDR) {
            return -3;
        }
        if (rsp[2] + rsp[3] * 256 != DADDR) {
            return -3;
        }
        if (rsp[4] != 0x1f) {
            return -3;
        }
        if (rsp[5] != 0x71) {
            return -3;
        }
        if (rsp[6] != 0x00) {
            return -3;
        }
        if (rsp[7] != 0x00) {
            return -4;
        }
        return 0;
    }

    /**
     * Sends keyType, key and address, 8 bytes, under command 0x72. value is written only on
     * success, so on any negative return it keeps what the caller put there.
     */
    public int iso14443AM1ReadValue(byte keyType, byte addr, byte[] key, M1ReadValue value) {
        int ret;
        if (key == null) {
            return -1;
        }
        if (key.length != 6) {
            return -1;
        }
        if (value == null) {
            return -1;
        }
        if ((keyType != 0x00) && (keyType != 0x60) && (keyType != 0x61)) {
            return -1;
        }
        byte[] rsp = new byte[MAX_RECEIVE];
        byte[] data = new byte[MAX_SEND - 6];
        int len = 0;
        data[len++] = keyType;
        System.arraycopy(key, 0, data, len, key.length);
        len += key.length;
        data[len++] = addr;
        ret = exchangeDirect(DADDR, SADDR, (byte) 0x72, (byte) len, data, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 7) {
            return -2;
        }
        if ((rsp[0] & 0xff) + (rsp[1] & 0xff) * 256 != SADDR) {
            return -3;
        }
        if (rsp[2] + rsp[3] * 256 != DADDR) {
            return -3;
        }
        if (rsp[4] != 0x1f) {
            return -3;
        }
        if (rsp[5] != 0x72) {
            return -3;
        }
        if (rsp[6] != 0x00) {
            return -3;
        }
        if (rsp[ret - 2] != 0x00) {
            return -4;
        }
        // The payload must be exactly 5 bytes. Only the first four, rsp[7..10], form the value.
        if ((ret - 7 - 2) != 5) {
            return -5;
        }
        // The value is little-endian. For example, 0x10, 0x27, 0x00, 0x00 gives 0x2710 = 10000.
        // The top byte times 16777216 wraps in int arithmetic, so a top byte of 0x80 or more
        // yields the matching negative two's-complement value.
        value.value = ((rsp[10] & 0xff) * 16777216) + ((rsp[9] & 0xff) * 65536) + ((rsp[8] & 0xff) * 256) + (rsp[7] & 0xff);
        return 0;
    }

    /**
     * Builds keyType, key, address, the four value bytes and the address again, 13 bytes, under
     * command 0x73. Success is judged by rsp[7].
     */
    public int iso14443AM1WriteValue(byte keyType, byte addr, byte[] key, int value) {
        int ret;
        if (key == null) {
            return -1;
        }
        if (key.length != 6) {
            return -1;
        }
        if ((keyType != 0x00) && (keyType != 0x60) && (keyType != 0x61)) {
            return -1;
        }
        byte[] rsp = new byte[MAX_RECEIVE];
        byte[] data = new byte[MAX_SEND - 6];
        int len = 0;
        data[len++] = keyType;
        System.arraycopy(key, 0, data, len, key.length);
        len += key.length;
        data[len++] = addr;
        // The value goes out low byte first. For example, 10000 becomes 0x10, 0x27, 0x00, 0x00.
        // Each byte cast keeps only the low 8 bits of the shifted int.
        data[len++] = (byte) ((value % 256));
        data[len++] = (byte) ((value >> 8));
        data[len++] = (byte) ((value >> 16));
        data[len++] = (byte) ((value >> 24));
        // The block address is sent a second time after the value bytes, which makes the payload
        // 13 bytes.
        data[len++] = addr;
        ret = exchangeDirect(DADDR, SADDR, (byte) 0x73, (byte) len, data, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 7) {
            return -2;
        }
        if ((rsp[0] & 0xff) + (rsp[1] & 0xff) * 256 != SADDR) {
            return -3;
        }
        if (rsp[2] + rsp[3] * 256 != DADDR) {
            return -3;
        }
        if (rsp[4] != 0x1f) {
            return -3;
        }
        if (rsp[5] != 0x73) {
            return -3;
        }
        if (rsp[6] != 0x00) {
            return -3;
        }
        if (rsp[7] != 0x00) {
            return -4;
        }
        return 0;
    }

    /**
     * dtype must be 0xc0, 0xc1 or 0xc2; the byte casts are needed because these exceed the signed
     * byte range. The payload is keyType, key, address, the 4-byte little-endian value, dtype and
     * dd, 14 bytes, under command 0x74.
     */
    public int iso14443AM1OpValue(byte keyType, byte addr, byte[] key, int value, byte dtype, byte dd) {
        int ret;
        if (key == null) {
            return -1;
        }
        if (key.length != 6) {
            return -1;
        }
        if ((keyType != 0x00) && (keyType != 0x60) && (keyType != 0x61)) {
            return -1;
        }
        if ((dtype != (byte) 0xc0) && (dtype != (byte) 0xc1) && (dtype != (byte) 0xc2)) {
            return -1;
        }
        byte[] rsp = new byte[MAX_RECEIVE];
        byte[] data = new byte[MAX_SEND - 6];
        int len = 0;
        data[len++] = keyType;
        System.arraycopy(key, 0, data, len, key.length);
        len += key.length;
        data[len++] = addr;
        data[len++] = (byte) ((value % 256));
        data[len++] = (byte) ((value >> 8));
        data[len++] = (byte) ((value >> 16));
        data[len++] = (byte) ((value >> 24));
        data[len++] = dtype;
        data[len++] = dd;
        ret = exchangeDirect(DADDR, SADDR, (byte) 0x74, (byte) len, data, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 7) {
            return -2;
        }
        if ((rsp[0] & 0xff) + (rsp[1] & 0xff) * 256 != SADDR) {
            return -3;
        }
        if (rsp[2] + rsp[3] * 256 != DADDR) {
            return -3;
        }
        if (rsp[4] != 0x1f) {
            return -3;
        }
        if (rsp[5] != 0x74) {
            return -3;
        }
        if (rsp[6] != 0x00) {
            return -3;
        }
        if (rsp[7] != 0x00) {
            return -4;
        }
        return 0;
    }

    /**
     * The payload is a zero byte, the address and the constant 1, under command 0x75. block must
     * be exactly 4 bytes.
     */
    public int iso14443AM0ReadBlock(byte addr, byte[] block) {
        int ret;
        if (block == null) {
            return -1;
        }
        if (block.length != 4) {
            return -1;
        }
        byte[] rsp = new byte[MAX_RECEIVE];
        byte[] data = new byte[MAX_SEND - 6];
        int len = 0;
        data[len++] = 0;
        data[len++] = addr;
        data[len++] = 1;
        ret = exchangeDirect(DADDR, SADDR, (byte) 0x75, (byte) len, data, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 7) {
            return -2;
        }
        if ((rsp[0] & 0xff) + (rsp[1] & 0xff) * 256 != SADDR) {
            return -3;
        }
        if (rsp[2] + rsp[3] * 256 != DADDR) {
            return -3;
        }
        if (rsp[4] != 0x1f) {
            return -3;
        }
        if (rsp[5] != 0x75) {
            return -3;
        }
        if (rsp[6] != 0x00) {
            return -3;
        }
        if (rsp[ret - 2] != 0x00) {
            return -4;
        }
        // The payload must come in 4-byte units, at most 52 of them. Only the first 4 bytes are
        // copied into block.
        if (((ret - 7 - 2) % 4) != 0) {
            return -5;
        }
        if (((ret - 7 - 2) / 4) > 52) {
            return -5;
        }
        System.arraycopy(rsp, 7, block, 0, block.length);
        return 0;
    }

    /**
     * The payload is 0, address, 1 and the 4 data bytes, 7 bytes in all, under command 0x76. The
     * result byte at rsp[7] gives 0 or -4.
     */
    public int iso14443AM0WriteBlock(byte addr, byte[] block) {
        int ret;
        if (block == null) {
            return -1;
        }
        if (block.length != 4) {
            return -1;
        }
        byte[] rsp = new byte[MAX_RECEIVE];
        byte[] data = new byte[MAX_SEND - 6];
        int len = 0;
        data[len++] = 0;
        data[len++] = addr;
        data[len++] = 1;
        System.arraycopy(block, 0, data, len, block.length);
        len += block.length;
        ret = exchangeDirect(DADDR, SADDR, (byte) 0x76, (byte) len, data, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 7) {
            return -2;
        }
        if ((rsp[0] & 0xff) + (rsp[1] & 0xff) * 256 != SADDR) {
            return -3;
        }
        if (rsp[2] + rsp[3] * 256 != DADDR) {
            return -3;
        }
        if (rsp[4] != 0x1f) {
            return -3;
        }
        if (rsp[5] != 0x76) {
            return -3;
        }
        if (rsp[6] != 0x00) {
            return -3;
        }
        if (rsp[7] != 0x00) {
            return -4;
        }
        return 0;
    }

    /**
     * Sends command 0x77 with no payload and copies the returned payload into ats, whose length
     * must be at least 255. The return value is the number of bytes copied.
     */
    public int iso14443ARats(byte[] ats) {
        int ret;
        if (ats == null) {
            return -1;
        }
        if (ats.length < 255) {
            return -1;
        }
        byte[] rsp = new byte[MAX_RECEIVE];
        ret = exchangeDirect(DADDR, SADDR, (byte) 0x77, (byte) 0x00, null, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 7) {
            return -2;
        }
        if ((rsp[0] & 0xff) + (rsp[1] & 0xff) * 256 != SADDR) {
            return -3;
        }
        if (rsp[2] + rsp[3] * 256 != DADDR) {
            return -3;
        }
        if (rsp[4] != 0x1f) {
            return -3;
        }
        if (rsp[5] != 0x77) {
            return -3;
        }
        if (rsp[6] != 0x00) {
            return -3;
        }
        if (rsp[ret - 2] != 0x00) {
            return -4;
        }
        System.arraycopy(rsp, 7, ats, 0, ret - 7 - 2);
        return ret - 7 - 2;
    }

    /**
     * index must be 1 or 2 and state 0, 1 or 2. Both are sent under command 0x78, and atr must be
     * at least 255 bytes. On success the payload is copied into atr and its length returned.
     */
    public int cardSlotControl(byte index, byte state, byte[] atr) {
        int ret;
        if (atr == null) {
            return -1;
        }
        if (atr.length < 255) {
            return -1;
        }
        if ((index != 1) && (index != 2)) {
            return -1;
        }
        if ((state != 0) && (state != 1) && (state != 2)) {
            return -1;
        }
        byte[] rsp = new byte[MAX_RECEIVE];
        byte[] data = new byte[MAX_SEND - 6];
        int len = 0;
        data[len++] = index;
        data[len++] = state;
        ret = exchangeDirect(DADDR, SADDR, (byte) 0x78, (byte) len, data, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 7) {
            return -2;
        }
        if ((rsp[0] & 0xff) + (rsp[1] & 0xff) * 256 != SADDR) {
            return -3;
        }
        if (rsp[2] + rsp[3] * 256 != DADDR) {
            return -3;
        }
        if (rsp[4] != 0x1f) {
            return -3;
        }
        if (rsp[5] != 0x78) {
            return -3;
        }
        if (rsp[6] != 0x00) {
            return -3;
        }
        if (rsp[ret - 2] != 0x00) {
            return -4;
        }
        System.arraycopy(rsp, 7, atr, 0, ret - 7 - 2);
        return ret - 7 - 2;
    }

    /**
     * slot must be 0, 1 or 2 and is sent before the input bytes under command 0x7a. The reply
     * payload is copied into out and its length returned.
     */
    public int iso14443AApdu(byte slot, byte[] in, int inlen, byte[] out) {
        int ret;
        if (in == null) {
            return -1;
        }
        if (in.length < inlen) {
            return -1;
        }
        if (out == null) {
            return -1;
        }
        if (out.length < 1024) {
            return -1;
        }
        if ((slot != 0) && (slot != 1) && (slot != 2)) {
            return -1;
        }
        byte[] rsp = new byte[MAX_RECEIVE];
        byte[] data = new byte[MAX_SEND - 6];
        // Only the slot byte precedes the input, so inlen may be at most 246 before the 247-byte
        // payload buffer is full.
        if ((data.length - 1) < inlen) {
            return -1;
        }
        int len = 0;
        data[len++] = slot;
        System.arraycopy(in, 0, data, len, inlen);
        len += inlen;
        ret = exchangeDirect(DADDR, SADDR, (byte) 0x7a, (byte) len, data, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 7) {
            return -2;
        }
        if ((rsp[0] & 0xff) + (rsp[1] & 0xff) * 256 != SADDR) {
            return -3;
        }
        if (rsp[2] + rsp[3] * 256 != DADDR) {
            return -3;
        }
        if (rsp[4] != 0x1f) {
            return -3;
        }
        if (rsp[5] != 0x7a) {
            return -3;
        }
        if (rsp[6] != 0x00) {
            return -3;
        }
        if (rsp[ret - 2] != 0x00) {
            return -4;
        }
        System.arraycopy(rsp, 7, out, 0, ret - 7 - 2);
        return ret - 7 - 2;
    }

    /**
     * Command 0x7b with no payload. Success needs a zero status byte at rsp[ret - 2]; no other
     * data is read.
     */
    public int iso14443AHalt() {
        int ret;
        byte[] rsp = new byte[MAX_RECEIVE];
        ret = exchangeDirect(DADDR, SADDR, (byte) 0x7b, (byte) 0x00, null, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 7) {
            return -2;
        }
        if ((rsp[0] & 0xff) + (rsp[1] & 0xff) * 256 != SADDR) {
            return -3;
        }
        if (rsp[2] + rsp[3] * 256 != DADDR) {
            return -3;
        }
        if (rsp[4] != 0x1f) {
            return -3;
        }
        if (rsp[5] != 0x7b) {
            return -3;
        }
        if (rsp[6] != 0x00) {
            return -3;
        }
        if (rsp[ret - 2] != 0x00) {
            return -4;
        }
        return 0;
    }

    /**
     * Command 0x7c with no payload, checked exactly like iso14443AHalt apart from the code.
     */
    public int iso14443ASDsel() {
        int ret;
        byte[] rsp = new byte[MAX_RECEIVE];
        ret = exchangeDirect(DADDR, SADDR, (byte) 0x7c, (byte) 0x00, null, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 7) {
            return -2;
        }
        if ((rsp[0] & 0xff) + (rsp[1] & 0xff) * 256 != SADDR) {
            return -3;
        }
        if (rsp[2] + rsp[3] * 256 != DADDR) {
            return -3;
        }
        if (rsp[4] != 0x1f) {
            return -3;
        }
        if (rsp[5] != 0x7c) {
            return -3;
        }
        if (rsp[6] != 0x00) {
            return -3;
        }
        if (rsp[ret - 2] != 0x00) {
            return -4;
        }
        return 0;
    }

    /**
     * The payload is a length byte, a flag byte, the input and four trailing bytes (0x20, 0xa1, 0,
     * 0), sent under command 0x7f. inlen may be at most 247 - 6 = 241.
     */
    public int iso14443ADtu(byte[] in, int inlen, byte[] out) {
        int ret;
        if (in == null) {
            return -1;
        }
        if (in.length < inlen) {
            return -1;
        }
        if (out == null) {
            return -1;
        }
        if (out.length < 1024) {
            return -1;
        }
        byte[] rsp = new byte[MAX_RECEIVE];
        byte[] data = new byte[MAX_SEND - 6];
        if ((data.length - 6) < inlen) {
            return -1;
        }
        int len = 0;
        data[len++] = (byte) (inlen % 256);
        // The flag byte is 0x07 only when the input is the single byte 0x26 or 0x52; every other
        // input gets 0.
        if ((inlen == 1) && ((in[0] == 0x26) || (in[0] == 0x52))) {
            data[len++] = 0x07;
        } else {
            data[len++] = 0;
        }
        System.arraycopy(in, 0, data, len, inlen);
        len += inlen;
        data[len++] = 0x20;
        data[len++] = (byte) (0xa1);
        data[len++] = 0x00;
        data[len++] = 0x00;
        ret = exchangeDirect(DADDR, SADDR, (byte) 0x7f, (byte) len, data, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 7) {
            return -2;
        }
        if ((rsp[0] & 0xff) + (rsp[1] & 0xff) * 256 != SADDR) {
            return -3;
        }
        if (rsp[2] + rsp[3] * 256 != DADDR) {
            return -3;
        }
        if (rsp[4] != 0x1f) {
            return -3;
        }
        if (rsp[5] != 0x7f) {
            return -3;
        }
        if (rsp[6] != 0x00) {
            return -3;
        }
        if (rsp[ret - 2] != 0x00) {
            return -4;
        }
        // One byte more is dropped than in the other transfer methods: the result covers ret - 10
        // bytes. For example, ret 15 copies rsp[7..11] and returns 5.
        System.arraycopy(rsp, 7, out, 0, ret - 7 - 2 - 1);
        return ret - 7 - 2 - 1;
    }

    /**
     * The 16-byte key is the whole payload, under command 0x80. The cast on 0x80 is needed because
     * rsp holds signed bytes and 0x80 is beyond 127.
     */
    public int iso14443AAuthUltralightC(byte[] key) {
        int ret;
        if (key == null) {
            return -1;
        }
        if (key.length != 16) {
            return -1;
        }
        byte[] rsp = new byte[MAX_RECEIVE];
        byte[] data = new byte[MAX_SEND - 6];
        int len = 0;
        System.arraycopy(key, 0, data, len, key.length);
        len += key.length;
        ret = exchangeDirect(DADDR, SADDR, (byte) 0x80, (byte) len, data, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 7) {
            return -2;
        }
        if ((rsp[0] & 0xff) + (rsp[1] & 0xff) * 256 != SADDR) {
            return -3;
        }
        if (rsp[2] + rsp[3] * 256 != DADDR) {
            return -3;
        }
        if (rsp[4] != 0x1f) {
            return -3;
        }
        if (rsp[5] != (byte) 0x80) {
            return -3;
        }
        if (rsp[6] != 0x00) {
            return -3;
        }
        if (rsp[ret - 2] != 0x00) {
            return -4;
        }
        return 0;
    }

    /**
     * The payload is the block number and 0x01, under command 0x81. data0_7 must be exactly 8
     * bytes.
     */
    public int iso14443ATopazReadBlock(byte block, byte[] data0_7) {
        int ret;
        if (data0_7 == null) {
            return -1;
        }
        if (data0_7.length != 8) {
            return -1;
        }
        byte[] rsp = new byte[MAX_RECEIVE];
        byte[] data = new byte[MAX_SEND - 6];
        int len = 0;
        data[len++] = block;
        data[len++] = 0x01;
        ret = exchangeDirect(DADDR, SADDR, (byte) 0x81, (byte) len, data, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 7) {
            return -2;
        }
        if ((rsp[0] & 0xff) + (rsp[1] & 0xff) * 256 != SADDR) {
            return -3;
        }
        if (rsp[2] + rsp[3] * 256 != DADDR) {
            return -3;
        }
        if (rsp[4] != 0x1f) {
            return -3;
        }
        if (rsp[5] != (byte) 0x81) {
            return -3;
        }
        if (rsp[6] != 0x00) {
            return -3;
        }
        if (rsp[ret - 2] != 0x00) {
            return -4;
        }
        // The payload must come in 8-byte units, at most 26 of them. Only the first 8 bytes are
        // copied.
        if (((ret - 7 - 2) % 8) != 0) {
            return -5;
        }
        if (((ret - 7 - 2) / 8) > 26) {
            return -5;
        }
        System.arraycopy(rsp, 7, data0_7, 0, data0_7.length);
        return 0;
    }

    /**
     * The payload is block number, 0x01 and the 8 data bytes, 10 bytes in all, under command 0x82.
     * The result byte at rsp[7] decides 0 or -4.
     */
    public int iso14443ATopazWriteBlock(byte block, byte[] data0_7) {
        int ret;
        if (data0_7 == null) {
            return -1;
        }
        if (data0_7.length != 8) {
            return -1;
        }
        byte[] rsp = new byte[MAX_RECEIVE];
        byte[] data = new byte[MAX_SEND - 6];
        int len = 0;
        data[len++] = block;
        data[len++] = 0x01;
        System.arraycopy(data0_7, 0, data, len, data0_7.length);
        len += data0_7.length;
        ret = exchangeDirect(DADDR, SADDR, (byte) 0x82, (byte) len, data, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 7) {
            return -2;
        }
        if ((rsp[0] & 0xff) + (rsp[1] & 0xff) * 256 != SADDR) {
            return -3;
        }
        if (rsp[2] + rsp[3] * 256 != DADDR) {
            return -3;
        }
        if (rsp[4] != 0x1f) {
            return -3;
        }
        if (rsp[5] != (byte) 0x82) {
            return -3;
        }
        if (rsp[6] != 0x00) {
            return -3;
        }
        if (rsp[7] != 0x00) {
            return -4;
        }
        return 0;
    }

    /**
     * Sends the afi byte under command 0x1a. The three output arrays must each be 4 bytes, because
     * the reply is split between them in order.
     */
    public int iso14443BSelect(byte afi, byte[] pupi, byte[] appData, byte[] protocolInfo) {
        int ret;
        if (pupi == null) {
            return -1;
        }
        if (pupi.length != 4) {
            return -1;
        }
        if (appData == null) {
            return -1;
        }
        if (appData.length != 4) {
            return -1;
        }
        if (protocolInfo == null) {
            return -1;
        }
        if (protocolInfo.length != 4) {
            return -1;
        }
        byte[] rsp = new byte[MAX_RECEIVE];
        byte[] data = new byte[MAX_SEND - 6];
        int len = 0;
        data[len++] = afi;
        ret = exchangeDirect(DADDR, SADDR, (byte) 0x1a, (byte) len, data, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 7) {
            return -2;
        }
        if ((rsp[0] & 0xff) + (rsp[1] & 0xff) * 256 != SADDR) {
            return -3;
        }
        if (rsp[2] + rsp[3] * 256 != DADDR) {
            return -3;
        }
        if (rsp[4] != 0x1f) {
            return -3;
        }
        if (rsp[5] != 0x1a) {
            return -3;
        }
        if (rsp[6] != 0x00) {
            return -3;
        }
        if (rsp[ret - 2] != 0x00) {
            return -4;
        }
        // The payload must be exactly 12 bytes, so ret must be 21. It is split into pupi from
        // rsp[7], appData from rsp[11] and protocolInfo from rsp[15].
        if ((ret - 7 - 2) != 12) {
            return -5;
        }
        System.arraycopy(rsp, 7, pupi, 0, pupi.length);
        System.arraycopy(rsp, 7 + pupi.length, appData, 0, appData.length);
        System.arraycopy(rsp, 7 + pupi.length + appData.length, protocolInfo, 0, protocolInfo.length);
        return 0;
    }

    /**
     * Command 0xa0 with no payload. The reply payload must be exactly 8 bytes, which are copied
     * into uid.
     */
    public int iso14443BGetIDCardUid(byte[] uid) {
        int ret;
        if (uid == null) {
            return -1;
        }
        if (uid.length != 8) {
            return -1;
        }
        byte[] rsp = new byte[MAX_RECEIVE];
        ret = exchangeDirect(DADDR, SADDR, (byte) 0xa0, (byte) 0x00, null, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 7) {
            return -2;
        }
        if ((rsp[0] & 0xff) + (rsp[1] & 0xff) * 256 != SADDR) {
            return -3;
        }
        if (rsp[2] + rsp[3] * 256 != DADDR) {
            return -3;
        }
        if (rsp[4] != 0x1f) {
            return -3;
        }
        if (rsp[5] != (byte) 0xa0) {
            return -3;
        }
        if (rsp[6] != 0x00) {
            return -3;
        }
        if (rsp[ret - 2] != 0x00) {
            return -4;
        }
        if ((ret - 7 - 2) != 8) {
            return -5;
        }
        System.arraycopy(rsp, 7, uid, 0, uid.length);
        return 0;
    }

    /**
     * Same frame layout and limits as iso15693Dtu: length byte, input, then 0x20, 0xa1, 0xff. It
     * is sent under command 0xaf and returns the payload length.
     */
    public int iso14443BDtu(byte[] in, int inlen, byte[] out) {
        int ret;
        if (in == null) {
            return -1;
        }
        if (in.length < inlen) {
            return -1;
        }
        if (out == null) {
            return -1;
        }
        if (out.length < 1024) {
            return -1;
        }

        byte[] rsp = new byte[MAX_RECEIVE];
        byte[] data = new byte[MAX_SEND - 6];
        if ((data.length - 4) < inlen) {
            return -1;
        }
        int len = 0;
        data[len++] = (byte) (inlen % 256);
        System.arraycopy(in, 0, data, len, inlen);
        len += inlen;
        data[len++] = 0x20;
        data[len++] = (byte) (0xa1);
        data[len++] = (byte) (0xff);
        ret = exchangeDirect(DADDR, SADDR, (byte) 0xaf, (byte) len, data, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 7) {
            return -2;
        }
        if ((rsp[0] & 0xff) + (rsp[1] & 0xff) * 256 != SADDR) {
            return -3;
        }
        if (rsp[2] + rsp[3] * 256 != DADDR) {
            return -3;
        }
        if (rsp[4] != 0x1f) {
            return -3;
        }
        if (rsp[5] != (byte) 0xaf) {
            return -3;
        }
        if (rsp[6] != 0x00) {
            return -3;
        }
        if (rsp[ret - 2] != 0x00) {
            return -4;
        }
        System.arraycopy(rsp, 7, out, 0, ret - 7 - 2);
        return ret - 7 - 2;
    }

    /**
     * Command 0xae with no payload. Only the status byte at rsp[ret - 2] is checked.
     */
    public int iso14443BHalt() {
        int ret;
        byte[] rsp = new byte[MAX_RECEIVE];
        ret = exchangeDirect(DADDR, SADDR, (byte) 0xae, (byte) 0x00, null, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 7) {
            return -2;
        }
        if ((rsp[0] & 0xff) + (rsp[1] & 0xff) * 256 != SADDR) {
            return -3;
        }
        if (rsp[2] + rsp[3] * 256 != DADDR) {
            return -3;
        }
        if (rsp[4] != 0x1f) {
            return -3;
        }
        if (rsp[5] != (byte) 0xae) {
            return -3;
        }
        if (rsp[6] != 0x00) {
            return -3;
        }
        if (rsp[ret - 2] != 0x00) {
            return -4;
        }
        return 0;
    }

    /**
     * Sends the slot byte under command 0x18. The reply payload must be exactly 16 bytes, so ret
     * is 25, and all of it goes into idm.
     */
    public int felicaGetUid(byte slot, byte[] idm) {
        int ret;
        if (idm == null) {
            return -1;
        }
        if (idm.length != 16) {
            return -1;
        }
        byte[] rsp = new byte[MAX_RECEIVE];
        byte[] data = new byte[MAX_SEND - 6];
        int len = 0;
        data[len++] = slot;
        ret = exchangeDirect(DADDR, SADDR, (byte) 0x18, (byte) len, data, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 7) {
            return -2;
        }
        if ((rsp[0] & 0xff) + (rsp[1] & 0xff) * 256 != SADDR) {
            return -3;
        }
        if (rsp[2] + rsp[3] * 256 != DADDR) {
            return -3;
        }
        if (rsp[4] != 0x1f) {
            return -3;
        }
        if (rsp[5] != 0x18) {
            return -3;
        }
        if (rsp[6] != 0x00) {
            return -3;
        }
        if (rsp[ret - 2] != 0x00) {
            return -4;
        }
        if ((ret - 7 - 2) != 16) {
            return -5;
        }
        System.arraycopy(rsp, 7, idm, 0, idm.length);
        return 0;
    }

    /**
     * Same layout and limits as iso15693Dtu, sent under command 0x9f. The result is the payload
     * length.
     */
    public int felicaDtu(byte[] in, int inlen, byte[] out) {
        int ret;
        if (in == null) {
            return -1;
        }
        if (in.length < inlen) {
            return -1;
        }
        if (out == null) {
            return -1;
        }
        if (out.length < 1024) {
            return -1;
        }
        byte[] rsp = new byte[MAX_RECEIVE];
        byte[] data = new byte[MAX_SEND - 6];
        if ((data.length - 4) < inlen) {
            return -1;
        }
        int len = 0;
        data[len++] = (byte) (inlen % 256);
        System.arraycopy(in, 0, data, len, inlen);
        len += inlen;
        data[len++] = 0x20;
        data[len++] = (byte) (0xa1);
        data[len++] = (byte) (0xff);
        ret = exchangeDirect(DADDR, SADDR, (byte) 0x9f, (byte) len, data, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 7) {
            return -2;
        }
        if ((rsp[0] & 0xff) + (rsp[1] & 0xff) * 256 != SADDR) {
            return -3;
        }
        if (rsp[2] + rsp[3] * 256 != DADDR) {
            return -3;
        }
        if (rsp[4] != 0x1f) {
            return -3;
        }
        if (rsp[5] != (byte) 0x9f) {
            return -3;
        }
        if (rsp[6] != 0x00) {
            return -3;
        }
        if (rsp[ret - 2] != 0x00) {
            return -4;
        }
        System.arraycopy(rsp, 7, out, 0, ret - 7 - 2);
        return ret - 7 - 2;
    }

    //exchange RF原始数据交换，不解析数据
    private int exchange(byte[] cmd, int cmdLen, byte[] rsp) {
        // exchangeDirect always passes at least the 6 header bytes in a 253-byte array, so these
        // checks do not trigger on that path.
        if (cmd == null || cmdLen <= 0) {
            return -1;
        }
        if (cmd.length < cmdLen) {
            return -1;
        }
        if (rsp == null) {
            return -1;
        }
        // rsp.length is passed as the room for the reply. The result is returned as is, and
        // callers treat a non-negative value as the number of reply bytes. mReader must already be
        // set by a successful open.
        return mReader.um002Exchange(cmd, cmdLen, rsp, rsp.length);
    }

    //exchangeDirect RF原始数据交换，不解析数据
    private int exchangeDirect(char snd, char rcv, byte cmd, byte len, byte[] data, byte[] rsp) {
        // Always MAX_SEND bytes, but only the first cmdLen are handed on to exchange.
        byte[] cmdValue = new byte[MAX_SEND];
        if (rsp == null) {
            return -1;
        }
        //数据长度按无符号字节处理
        int dataLen = len & 0xff;
        // cmdLen counts the bytes written so far. It ends at 6 plus dataLen and is the frame
        // length passed to exchange.
        int cmdLen = 0;
        // The send and receive addresses go out low byte first. For example, 0x0001 is sent as
        // 0x01, 0x00. Responses are checked in the same order, with rsp[0] + rsp[1] * 256 (both
        // read unsigned) compared against the address.
        cmdValue[cmdLen++] = (byte) (snd % 256);//SND(2)
        cmdValue[cmdLen++] = (byte) (snd / 256);//SND(2)
        cmdValue[cmdLen++] = (byte) (rcv % 256);//RCV(2)
        cmdValue[cmdLen++] = (byte) (rcv / 256);//RCV(2)
        // The command code is followed by a zero byte. Replies are expected to mirror this, with
        // the echoed code in rsp[5] and zero in rsp[6].
        cmdValue[cmdLen++] = cmd;
        cmdValue[cmdLen++] = 0;
        // A null data array or a zero length sends only the 6-byte header. Commands such as reset
        // and iso14443AHalt rely on this.
        if ((data != null) && (dataLen > 0)) {
            // The frame may not exceed 253 bytes, so dataLen is limited to 247. For example, a
            // dataLen of 248 returns -1 before anything is sent.
            if ((cmdLen + dataLen) > cmdValue.length) {
                return -1;
            }
            System.arraycopy(data, 0, cmdValue, cmdLen, dataLen);
            cmdLen += dataLen;
        }
        // The frame goes out unchanged, and the reply fills rsp for the caller to check.
        return exchange(cmdValue, cmdLen, rsp);
    }
}
