/*
 * Drives a USB smart-card reader through the com.acs.smartcard Reader library, holding one static
 * Reader that open() creates and every other method uses, so open() has to succeed before any
 * other call does anything useful. Reader settings such as LEDs, buzzer, polling, protocol, guard
 * time and interface state are sent as escape frames built by exchangeDirectControl and passed to
 * Reader.control on slot 0. Each answer must start with E1 00 00 00, followed by a length byte at
 * offset 4 and the payload from offset 5. Contactless commands go to slot 1 through
 * exchangeDirectMifareControl (control) or exchangeDirect (transmit); memory-card and ISO 7816
 * commands go through transmit on slot 0 or 2. transmit follows 61xx and 6Cxx status words before
 * returning, and callers then check for the 90 00 status word.
 */
package com.sunmi.reader.usbhid;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.acs.smartcard.Reader;
import com.acs.smartcard.ReaderException;

import java.util.HashMap;

/**
 * Public methods share one set of return codes: 0 or a positive byte count on success, -1 for a
 * rejected argument, -2 for a transport failure, a too-short answer or no card, -3 when the reader
 * echoes a value other than the one set, -4 when the status word is not the expected one, -5 for a
 * malformed answer and -6 when the caller's buffer is too small.
 */
public class Acr1281U {

    /**
     * Static, so every Acr1281U instance shares one reader. null means nothing is open; open()
     * sets it and close() clears it.
     */
    private static Reader mReader = null;

    /**
     * Returns 0 once a reader is open, -1 if the shared reader is already open, and -2 when no
     * supported, permitted device could be opened or an exception was thrown.
     */
    public int open(Context context) {
        try {
            // A reader object that exists but is not opened, for example one left behind when an
            // earlier open() threw, is closed and dropped so a new one can be built.
            if (mReader != null) {
                if (mReader.isOpened()) {
                    return -1;
                } else {
                    mReader.close();
                    mReader = null;
                }
            }
            UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            mReader = new Reader(manager);
            mReader.setOnStateChangeListener(new Reader.OnStateChangeListener() {
                @Override
                public void onStateChange(int slotNum, int prevState, int currState) {

                }
            });
            // The same broadcast intent is passed to every permission request; the grant arrives
            // asynchronously, so the hasPermission check straight after the request only succeeds
            // for a device permitted earlier.
            PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0,
                    new Intent("permission"), 0);
            HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
            // The loop stops at the first supported device that already has permission and opens
            // only that one; supported devices without permission just get a permission request.
            for (UsbDevice device : deviceList.values()) {
                if (mReader.isSupported(device)) {
                    manager.requestPermission(device, permissionIntent);
                    if (manager.hasPermission(device)) {
                        mReader.open(device);
                        break;
                    }
                }
            }
            // If no device was opened, the reader is closed and cleared so that isOpen() reports
            // false and the next open() starts afresh.
            if (!mReader.isOpened()) {
                mReader.close();
                mReader = null;
                return -2;
            }
            return 0;
        } catch (Exception e) {
            return -2;
        }
    }

    /**
     * Every exception is swallowed, including the one thrown when no reader exists, so close() can
     * be called in any state; mReader is cleared only when Reader.close returns normally.
     */
    public void close() {
        try {
            mReader.close();
            mReader = null;
        } catch (Exception e) {
        }
    }

    public boolean isOpen() {
        if (mReader == null) {
            return false;
        }
        return mReader.isOpened();
    }

    /**
     * Copies the reader name, encoded with the platform default charset, into type and returns its
     * byte count; 0 means the name is null or empty and -1 means type is null or too short.
     */
    public int getType(byte type[]) {
        if (type == null){
            return -1;
        }
        String name = getReaderName();
        if (name == null) {
            return 0;
        }
        if (name.isEmpty()) {
            return 0;
        }
        byte temp[] = name.getBytes();
        if (temp.length > type.length) {
            return -1;
        }
        System.arraycopy(temp, 0, type, 0, temp.length);
        return temp.length;
    }

    /**
     * Sends E0 00 00 18 00 and copies the payload of the answer into version, returning the
     * payload length.
     */
    public int getVersion(byte version[]) {
        if (version == null) {
            return -1;
        }
        // Response buffers of 1024 bytes are passed whole, so the lower layers may write up to
        // 1024 bytes.
        byte rsp[] = new byte[1024];
        byte data[] = new byte[2];
        int i = 0;
        // data[0] becomes the byte after the 4-byte header and iLc (1 here) tells
        // exchangeDirectControl how many data bytes to copy, so the frame is E0 00 00 18 00.
        data[i++] = 0;
        int ret = exchangeDirectControl((byte) 0xE0, (byte) 0x00, (byte) 0x00,
                (byte) 0x18, (byte) (i % 256), data, rsp);
        if (ret < 0) {
            return ret;
        }
        // Five prefix bytes plus at least one payload byte make six, the minimum accepted answer
        // in every escape command below.
        if (ret < 6) {
            return -2;
        }
        if (rsp[0] != (byte) 0xE1) {
            return -5;
        }
        if (rsp[1] != (byte) 0x00) {
            return -5;
        }
        if (rsp[2] != (byte) 0x00) {
            return -5;
        }
        if (rsp[3] != (byte) 0x00) {
            return -5;
        }
        // rsp[4] is the payload length: an answer E1 00 00 00 08 followed by eight bytes copies
        // those eight bytes into version and returns 8.
        int len = rsp[4];
        if (len > version.length) {
            return -6;
        }
        System.arraycopy(rsp, 5, version, 0, len);
        return len;
    }

    /**
     * Each colour must be 0 or 1; the frame E0 00 00 29 01 xx carries both flags in one byte and
     * the answer must echo them.
     */
    public int setLedStatus(Acr1281ULedStatus status) {
        if (status == null) {
            return -1;
        }
        if (status.red != 0x00 && status.red != 0x01) {
            return -1;
        }
        if (status.green != 0x00 && status.green != 0x01) {
            return -1;
        }
        byte rsp[] = new byte[1024];
        byte data[] = new byte[3];
        int i = 0;
        // In each setter data[0] is the count of value bytes that follow and i ends as that count
        // plus one, which is the number of bytes appended after the header.
        data[i++] = 0x01;
        // red sits in bit 0 and green in bit 1, so red=1, green=1 gives 0x03 and red=0, green=1
        // gives 0x02.
        data[i++] = (byte) (status.red | (status.green << 1));
        int ret = exchangeDirectControl((byte) 0xE0, (byte) 0x00, (byte) 0x00,
                (byte) 0x29, (byte) (i % 256), data, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 6) {
            return -2;
        }
        if (rsp[0] != (byte) 0xE1) {
            return -5;
        }
        if (rsp[1] != (byte) 0x00) {
            return -5;
        }
        if (rsp[2] != (byte) 0x00) {
            return -5;
        }
        if (rsp[3] != (byte) 0x00) {
            return -5;
        }
        if (rsp[4] != (byte) 0x01){
            return -5;
        }
        // Only the low two bits of the echoed byte are compared, so higher bits set by the reader
        // do not make the call fail.
        if ((rsp[5] & 0x03) != (byte) (status.red | (status.green << 1))) {
            return -3;
        }
        return 0;
    }

    /**
     * Uses the same escape code as setLedStatus but with a zero count byte, which makes the frame
     * a read of the current state.
     */
    public int getLedStatus(Acr1281ULedStatus status) {
        if (status == null) {
            return -1;
        }
        byte rsp[] = new byte[1024];
        byte data[] = new byte[2];
        int i = 0;
        data[i++] = 0;
        int ret = exchangeDirectControl((byte) 0xE0, (byte) 0x00, (byte) 0x00,
                (byte) 0x29, (byte) (i % 256), data, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 6) {
            return -2;
        }
        if (rsp[0] != (byte) 0xE1) {
            return -5;
        }
        if (rsp[1] != (byte) 0x00) {
            return -5;
        }
        if (rsp[2] != (byte) 0x00) {
            return -5;
        }
        if (rsp[3] != (byte) 0x00) {
            return -5;
        }
        if (rsp[4] != (byte) 0x01){
            return -5;
        }
        // Bit 0 gives red and bit 1 gives green, so an echoed 0x02 yields red=0, green=1; after
        // the masks both fields are always 0 or 1.
        status.red = (byte) (rsp[5] & 0x01);
        status.green = (byte) ((rsp[5] >> 1) & 0x01);
        if (status.red != 0x00 && status.red != 0x01) {
            return -5;
        }
        if (status.green != 0x00 && status.green != 0x01) {
            return -5;
        }
        return 0;
    }

    /**
     * timems is sent unchecked in the frame E0 00 00 28 01 timems; the answer byte must equal
     * timems or be 0x00.
     */
    public int beepTime(byte timems) {
        byte rsp[] = new byte[1024];
        byte data[] = new byte[3];
        int i = 0;
        data[i++] = 0x01;
        data[i++] = timems;
        int ret = exchangeDirectControl((byte) 0xE0, (byte) 0x00, (byte) 0x00,
                (byte) 0x28, (byte) (i % 256), data, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 6) {
            return -2;
        }
        if (rsp[0] != (byte) 0xE1) {
            return -5;
        }
        if (rsp[1] != (byte) 0x00) {
            return -5;
        }
        if (rsp[2] != (byte) 0x00) {
            return -5;
        }
        if (rsp[3] != (byte) 0x00) {
            return -5;
        }
        if (rsp[4] != (byte) 0x01){
            return -5;
        }
        if (rsp[5] != data[1] && rsp[5] != (byte) 0x00) {
            return -5;
        }
        return 0;
    }

    /**
     * Every flag must be 0 or 1; the seven flags are packed into one byte, sent with escape code
     * 0x21, and the answer must echo that byte exactly.
     */
    public int setLedBeepBehavior(Acr1281ULedBeepBehavior behavior) {
        if (behavior == null) {
            return -1;
        }
        if (behavior.cardbeep != 0x00 && behavior.cardbeep != 0x01) {
            return -1;
        }
        if (behavior.cardled != 0x00 && behavior.cardled != 0x01) {
            return -1;
        }
        if (behavior.iccled != 0x00 && behavior.iccled != 0x01) {
            return -1;
        }
        if (behavior.iccpiccbeep != 0x00 && behavior.iccpiccbeep != 0x01) {
            return -1;
        }
        if (behavior.piccbeep != 0x00 && behavior.piccbeep != 0x01) {
            return -1;
        }
        if (behavior.piccled != 0x00 && behavior.piccled != 0x01) {
            return -1;
        }
        if (behavior.rc531beep != 0x00 && behavior.rc531beep != 0x01) {
            return -1;
        }
        byte rsp[] = new byte[1024];
        byte data[] = new byte[3];
        int i = 0;
        data[i++] = 0x01;
        // Bit layout: 0 iccled, 1 piccled, 2 piccbeep, 4 cardbeep, 5 rc531beep, 6 iccpiccbeep, 7
        // cardled; bit 3 is never set. All flags at 1 give 0xF7; only iccled and cardled give
        // 0x81.
        data[i] = behavior.iccled;
        data[i] |= (byte) (behavior.piccled << 1);
        data[i] |= (byte) (behavior.piccbeep << 2);
        data[i] |= (byte) (behavior.cardbeep << 4);
        data[i] |= (byte) (behavior.rc531beep << 5);
        data[i] |= (byte) (behavior.iccpiccbeep << 6);
        data[i] |= (byte) (behavior.cardled << 7);
        i++;
        int ret = exchangeDirectControl((byte) 0xE0, (byte) 0x00, (byte) 0x00,
                (byte) 0x21, (byte) (i % 256), data, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 6) {
            return -2;
        }
        if (rsp[0] != (byte) 0xE1) {
            return -5;
        }
        if (rsp[1] != (byte) 0x00) {
            return -5;
        }
        if (rsp[2] != (byte) 0x00) {
            return -5;
        }
        if (rsp[3] != (byte) 0x00) {
            return -5;
        }
        if (rsp[4] != (byte) 0x01) {
            return -5;
        }
        // data[1] holds the packed byte that was sent, so any difference in the echo yields -3.
        if (rsp[5] != data[1]) {
            return -3;
        }
        return 0;
    }

    /**
     * Reads escape code 0x21 with a zero count byte and unpacks the answer byte with the same bit
     * layout that setLedBeepBehavior uses; bit 3 is ignored.
     */
    public int getLedBeepBehavior(Acr1281ULedBeepBehavior behavior) {
        if (behavior == null) {
            return -1;
        }
        byte rsp[] = new byte[1024];
        byte data[] = new byte[2];
        int i = 0;
        data[i++] = 0;
        int ret = exchangeDirectControl((byte) 0xE0, (byte) 0x00, (byte) 0x00,
                (byte) 0x21, (byte) (i % 256), data, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 6) {
            return -2;
        }
        if (rsp[0] != (byte) 0xE1) {
            return -5;
        }
        if (rsp[1] != (byte) 0x00) {
            return -5;
        }
        if (rsp[2] != (byte) 0x00) {
            return -5;
        }
        if (rsp[3] != (byte) 0x00) {
            return -5;
        }
        if (rsp[4] != (byte) 0x01){
            return -5;
        }
        behavior.iccled = (byte) (rsp[5] & 0x01);
        behavior.piccled = (byte) ((rsp[5] >> 1) & 0x01);
        behavior.piccbeep = (byte) ((rsp[5] >> 2) & 0x01);
        behavior.cardbeep = (byte) ((rsp[5] >> 4) & 0x01);
        behavior.rc531beep = (byte) ((rsp[5] >> 5) & 0x01);
        behavior.iccpiccbeep = (byte) ((rsp[5] >> 6) & 0x01);
        behavior.cardled = (byte) ((rsp[5] >> 7) & 0x01);
        return 0;
    }

    /**
     * Validates each field, packs them into one byte, sends it with escape code 0x23 and requires
     * the reader to echo the same byte.
     */
    public int setPiccPolling(Acr1281UPiccPolling polling) {
        if (polling == null) {
            return -1;
        }
        if (polling.piccpolling != 0x00 && polling.piccpolling != 0x01) {
            return -1;
        }
        if (polling.nopiccclose != 0x00 && polling.nopiccclose != 0x01) {
            return -1;
        }
        if (polling.noinactiveclose != 0x00 && polling.noinactiveclose != 0x01) {
            return -1;
        }
        if (polling.activatepicc != 0x00 && polling.activatepicc != 0x01) {
            return -1;
        }
        // piccinterval occupies two bits, so 0 to 3 are its only accepted values.
        if (polling.piccinterval != 0x00 && polling.piccinterval != 0x01 &&
                polling.piccinterval != 0x02 && polling.piccinterval != 0x03) {
            return -1;
        }
        if (polling.ISO14443a4 != 0x00 && polling.ISO14443a4 != 0x01) {
            return -1;
        }
        byte rsp[] = new byte[1024];
        byte data[] = new byte[3];
        int i = 0;
        data[i++] = 0x01;
        // Bit layout: 0 piccpolling, 1 nopiccclose, 2 noinactiveclose, 3 activatepicc, 4 and 5
        // piccinterval, 7 ISO14443a4. piccpolling=1, piccinterval=2 and ISO14443a4=1 give 0x01 |
        // 0x20 | 0x80 = 0xA1.
        data[i] = polling.piccpolling;
        data[i] |= (byte) (polling.nopiccclose << 1);
        data[i] |= (byte) (polling.noinactiveclose << 2);
        data[i] |= (byte) (polling.activatepicc << 3);
        data[i] |= (byte) (polling.piccinterval << 4);
        data[i] |= (byte) (polling.ISO14443a4 << 7);
        i++;
        int ret = exchangeDirectControl((byte) 0xE0, (byte) 0x00, (byte) 0x00,
                (byte) 0x23, (byte) (i % 256), data, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 6) {
            return -2;
        }
        if (rsp[0] != (byte) 0xE1) {
            return -5;
        }
        if (rsp[1] != (byte) 0x00) {
            return -5;
        }
        if (rsp[2] != (byte) 0x00) {
            return -5;
        }
        if (rsp[3] != (byte) 0x00) {
            return -5;
        }
        if (rsp[4] != (byte) 0x01) {
            return -5;
        }
        if (rsp[5] != data[1]) {
            return -3;
        }
        return 0;
    }

    /**
     * Reads escape code 0x23 and unpacks the answer byte with the layout of setPiccPolling; bit 6
     * is not read.
     */
    public int getPiccPolling(Acr1281UPiccPolling polling) {
        if (polling == null) {
            return -1;
        }
        byte rsp[] = new byte[1024];
        byte data[] = new byte[2];
        int i = 0;
        data[i++] = 0;
        int ret = exchangeDirectControl((byte) 0xE0, (byte) 0x00, (byte) 0x00,
                (byte) 0x23, (byte) (i % 256), data, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 6) {
            return -2;
        }
        if (rsp[0] != (byte) 0xE1) {
            return -5;
        }
        if (rsp[1] != (byte) 0x00) {
            return -5;
        }
        if (rsp[2] != (byte) 0x00) {
            return -5;
        }
        if (rsp[3] != (byte) 0x00) {
            return -5;
        }
        if (rsp[4] != (byte) 0x01) {
            return -5;
        }
        polling.piccpolling = (byte) (rsp[5] & 0x01);
        polling.nopiccclose = (byte) ((rsp[5] >> 1) & 0x01);
        polling.noinactiveclose = (byte) ((rsp[5] >> 2) & 0x01);
        polling.activatepicc = (byte) ((rsp[5] >> 3) & 0x01);
        // The two-bit interval is masked with 0x03, so an answer byte 0xA1 yields piccinterval 2.
        polling.piccinterval = (byte) ((rsp[5] >> 4) & 0x03);
        polling.ISO14443a4 = (byte) ((rsp[5] >> 7) & 0x01);
        return 0;
    }

    /**
     * Sends the fixed frame E0 00 00 22 01 0A and stores the single answer byte, which must be
     * 0x00 or 0xFF, in status[0].
     */
    public int manualPiccPolling(byte status[]) {
        if (status == null) {
            return -1;
        }
        byte rsp[] = new byte[1024];
        byte data[] = new byte[3];
        int i = 0;
        data[i++] = 0x01;
        data[i++] = 0x0A;
        int ret = exchangeDirectControl((byte) 0xE0, (byte) 0x00, (byte) 0x00,
                (byte) 0x22, (byte) (i % 256), data, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 6) {
            return -2;
        }
        if (rsp[0] != (byte) 0xE1) {
            return -5;
        }
        if (rsp[1] != (byte) 0x00) {
            return -5;
        }
        if (rsp[2] != (byte) 0x00) {
            return -5;
        }
        if (rsp[3] != (byte) 0x00) {
            return -5;
        }
        if (rsp[4] != (byte) 0x01) {
            return -5;
        }
        if (rsp[5] != (byte) 0x00 && rsp[5] != (byte) 0xFF) {
            return -5;
        }
        System.arraycopy(rsp, 5, status, 0, 1);
        return 0;
    }

    /**
     * protocol must be 0 to 3; it is sent with escape code 0x20 and the answer byte must equal it,
     * else -3.
     */
    public int setPiccProtocol(byte protocol) {
        byte rsp[] = new byte[1024];
        byte data[] = new byte[3];
        if (protocol < 0 || protocol > 3) {
            return -1;
        }
        int i = 0;
        data[i++] = 0x01;
        data[i++] = protocol;
        int ret = exchangeDirectControl((byte) 0xE0, (byte) 0x00, (byte) 0x00,
                (byte) 0x20, (byte) (i % 256), data, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 6) {
            return -2;
        }
        if (rsp[0] != (byte) 0xE1) {
            return -5;
        }
        if (rsp[1] != (byte) 0x00) {
            return -5;
        }
        if (rsp[2] != (byte) 0x00) {
            return -5;
        }
        if (rsp[3] != (byte) 0x00) {
            return -5;
        }
        if (rsp[4] != (byte) 0x01) {
            return -5;
        }
        if (rsp[5] != protocol) {
            return -3;
        }
        return 0;
    }

    /**
     * Reads escape code 0x20 and writes one byte to protocol[0].
     */
    public int getPiccProtocol(byte protocol[]) {
        if (protocol == null) {
            return -1;
        }
        byte rsp[] = new byte[1024];
        byte data[] = new byte[2];
        int i = 0;
        data[i++] = 0;
        int ret = exchangeDirectControl((byte) 0xE0, (byte) 0x00, (byte) 0x00,
                (byte) 0x20, (byte) (i % 256), data, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 6) {
            return -2;
        }
        if (rsp[0] != (byte) 0xE1) {
            return -5;
        }
        if (rsp[1] != (byte) 0x00) {
            return -5;
        }
        if (rsp[2] != (byte) 0x00) {
            return -5;
        }
        if (rsp[3] != (byte) 0x00) {
            return -5;
        }
        if (rsp[4] != (byte) 0x01) {
            return -5;
        }
        byte temp[] = new byte[2];
        // The chain maps the low two bits to themselves (3 to 3, 1 to 1, 2 to 2, 0 to 0), so the
        // stored value always equals rsp[5] & 0x03.
        if ((byte) (rsp[5] & 0x03) == 0x03) {
            temp[0] = 0x03;
        } else if ((byte) (rsp[5] & 0x01) == 0x01){
            temp[0] = 0x01;
        } else if ((byte) (rsp[5] & 0x02) == 0x02) {
            temp[0] = 0x02;
        } else {
            temp[0] = 0x00;
        }
        System.arraycopy(temp, 0, protocol, 0, 1);
        return 0;
    }

    /**
     * mode must be 0 or 1 and is sent with escape code 0x2B; this command answers with a two-byte
     * payload, and only the first byte is compared with mode.
     */
    public int setExclusiveMode(byte mode) {
        byte rsp[] = new byte[1024];
        byte data[] = new byte[3];
        if (mode != 0x00 && mode != 0x01) {
            return -1;
        }
        int i = 0;
        data[i++] = 0x01;
        data[i++] = mode;
        int ret = exchangeDirectControl((byte) 0xE0, (byte) 0x00, (byte) 0x00,
                (byte) 0x2B, (byte) (i % 256), data, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 6) {
            return -2;
        }
        if (rsp[0] != (byte) 0xE1) {
            return -5;
        }
        if (rsp[1] != (byte) 0x00) {
            return -5;
        }
        if (rsp[2] != (byte) 0x00) {
            return -5;
        }
        if (rsp[3] != (byte) 0x00) {
            return -5;
        }
        // Unlike the one-byte settings above, the length byte for escape codes 0x2B, 0x24, 0x2E
        // and 0x32 must be 2.
        if (rsp[4] != (byte) 0x02) {
            return -5;
        }
        if (rsp[5] != mode) {
            return -3;
        }
        return 0;
    }

    /**
     * Copies both payload bytes into mode[0] and mode[1] once each is checked to be 0 or 1; mode
     * needs room for two bytes.
     */
    public int getExclusiveMode(byte mode[]) {
        if (mode == null) {
            return -1;
        }
        byte rsp[] = new byte[1024];
        byte data[] = new byte[2];
        int i = 0;
        data[i++] = 0;
        int ret = exchangeDirectControl((byte) 0xE0, (byte) 0x00, (byte) 0x00,
                (byte) 0x2B, (byte) (i % 256), data, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 6) {
            return -2;
        }
        if (rsp[0] != (byte) 0xE1) {
            return -5;
        }
        if (rsp[1] != (byte) 0x00) {
            return -5;
        }
        if (rsp[2] != (byte) 0x00) {
            return -5;
        }
        if (rsp[3] != (byte) 0x00) {
            return -5;
        }
        if (rsp[4] != (byte) 0x02) {
            return -5;
        }
        if (rsp[5] != (byte) 0x00 && rsp[5] != (byte) 0x01) {
            return -5;
        }
        if (rsp[6] != (byte) 0x00 && rsp[6] != (byte) 0x01) {
            return -5;
        }
        byte temp[] = new byte[2];
        temp[0] = rsp[5];
        temp[1] = rsp[6];
        System.arraycopy(temp, 0, mode, 0, 2);
        return 0;
    }

    /**
     * speed must be 0 to 3 or 0xFF; it is sent with escape code 0x24 and only the first of the two
     * answer bytes must echo it.
     */
    public int setAutoPPS(byte speed) {
        byte rsp[] = new byte[1024];
        byte data[] = new byte[3];
        if (speed != 0x00 && speed != 0x01 && speed != 0x02 && speed != 0x03 && speed != (byte)0xFF) {
            return -1;
        }
        int i = 0;
        data[i++] = 0x01;
        data[i++] = speed;
        int ret = exchangeDirectControl((byte) 0xE0, (byte) 0x00, (byte) 0x00,
                (byte) 0x24, (byte) (i % 256), data, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 6) {
            return -2;
        }
        if (rsp[0] != (byte) 0xE1) {
            return -5;
        }
        if (rsp[1] != (byte) 0x00) {
            return -5;
        }
        if (rsp[2] != (byte) 0x00) {
            return -5;
        }
        if (rsp[3] != (byte) 0x00) {
            return -5;
        }
        if (rsp[4] != (byte) 0x02) {
            return -5;
        }
        if (rsp[5] != speed) {
            return -3;
        }
        return 0;
    }

    /**
     * Copies the two payload bytes of escape code 0x24 into speed[0] and speed[1]; each must be 0
     * to 3 or 0xFF, else -5.
     */
    public int getAutoPPS(byte speed[]) {
        if (speed == null) {
            return -1;
        }
        byte rsp[] = new byte[1024];
        byte data[] = new byte[2];
        int i = 0;
        data[i++] = 0;
        int ret = exchangeDirectControl((byte) 0xE0, (byte) 0x00, (byte) 0x00,
                (byte) 0x24, (byte) (i % 256), data, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 6) {
            return -2;
        }
        if (rsp[0] != (byte) 0xE1) {
            return -5;
        }
        if (rsp[1] != (byte) 0x00) {
            return -5;
        }
        if (rsp[2] != (byte) 0x00) {
            return -5;
        }
        if (rsp[3] != (byte) 0x00) {
            return -5;
        }
        if (rsp[4] != (byte) 0x02) {
            return -5;
        }
        if (rsp[5] != (byte) 0x00 && rsp[5] != (byte) 0x01 &&
                rsp[5] != (byte) 0x02 && rsp[5] != (byte) 0x03 && rsp[5] != (byte) 0xFF) {
            return -5;
        }
        if (rsp[6] != (byte) 0x00 && rsp[6] != (byte) 0x01 &&
                rsp[6] != (byte) 0x02 && rsp[6] != (byte) 0x03 && rsp[6] != (byte) 0xFF) {
            return -5;
        }
        byte temp[] = new byte[2];
        temp[0] = rsp[5];
        temp[1] = rsp[6];
        System.arraycopy(temp, 0, speed, 0, 2);
        return 0;
    }

    /**
     * control must be 0 or 1 and is sent with escape code 0x25; the answer byte is not compared
     * with control but must lie in 0 to 4, else -3.
     */
    public int antennaControl(byte control) {
        byte rsp[] = new byte[1024];
        byte data[] = new byte[3];
        if (control != 0x00 && control != 0x01) {
            return -1;
        }
        int i = 0;
        data[i++] = 0x01;
        data[i++] = control;
        int ret = exchangeDirectControl((byte) 0xE0, (byte) 0x00, (byte) 0x00,
                (byte) 0x25, (byte) (i % 256), data, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 6) {
            return -2;
        }
        if (rsp[0] != (byte) 0xE1) {
            return -5;
        }
        if (rsp[1] != (byte) 0x00) {
            return -5;
        }
        if (rsp[2] != (byte) 0x00) {
            return -5;
        }
        if (rsp[3] != (byte) 0x00) {
            return -5;
        }
        if (rsp[4] != (byte) 0x01) {
            return -5;
        }
        if (rsp[5] < 0 || rsp[5] > 4) {
            return -3;
        }
        return 0;
    }

    /**
     * Stores the escape code 0x25 answer byte, accepted only in 0 to 4, in status[0].
     */
    public int getAntennaStatus(byte status[]) {
        if (status == null) {
            return -1;
        }
        byte rsp[] = new byte[1024];
        byte data[] = new byte[2];
        int i = 0;
        data[i++] = 0;
        int ret = exchangeDirectControl((byte) 0xE0, (byte) 0x00, (byte) 0x00,
                (byte) 0x25, (byte) (i % 256), data, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 6) {
            return -2;
        }
        if (rsp[0] != (byte) 0xE1) {
            return -5;
        }
        if (rsp[1] != (byte) 0x00) {
            return -5;
        }
        if (rsp[2] != (byte) 0x00) {
            return -5;
        }
        if (rsp[3] != (byte) 0x00) {
            return -5;
        }
        if (rsp[4] != (byte) 0x01) {
            return -5;
        }
        if (rsp[5] < 0 || rsp[5] > 4) {
            return -5;
        }
        byte temp[] = new byte[2];
        temp[0] = rsp[5];
        System.arraycopy(temp, 0, status, 0, 1);
        return 0;
    }

    /**
     * Sends icctime and samtime unchecked as a two-byte payload under escape code 0x2E; each
     * answer byte must echo its value, else -3.
     */
    public int setGuardTime(Acr1281UGuardTime time) {
        if (time == null) {
            return -1;
        }
        byte rsp[] = new byte[1024];
        byte data[] = new byte[4];
        int i = 0;
        // The count byte 0x02 announces two value bytes, so i ends at 3 and the frame is E0 00 00
        // 2E 02 icctime samtime.
        data[i++] = 0x02;
        data[i++] = time.icctime;
        data[i++] = time.samtime;
        int ret = exchangeDirectControl((byte) 0xE0, (byte) 0x00, (byte) 0x00,
                (byte) 0x2E, (byte) (i % 256), data, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 6) {
            return -2;
        }
        if (rsp[0] != (byte) 0xE1) {
            return -5;
        }
        if (rsp[1] != (byte) 0x00) {
            return -5;
        }
        if (rsp[2] != (byte) 0x00) {
            return -5;
        }
        if (rsp[3] != (byte) 0x00) {
            return -5;
        }
        if (rsp[4] != (byte) 0x02) {
            return -5;
        }
        if (rsp[5] != time.icctime) {
            return -3;
        }
        if (rsp[6] != time.samtime) {
            return -3;
        }
        return 0;
    }

    /**
     * Fills time from the two payload bytes of escape code 0x2E without range checks.
     */
    public int getGuardTime(Acr1281UGuardTime time) {
        if (time == null) {
            return -1;
        }
        byte rsp[] = new byte[1024];
        byte data[] = new byte[2];
        int i = 0;
        data[i++] = 0;
        int ret = exchangeDirectControl((byte) 0xE0, (byte) 0x00, (byte) 0x00,
                (byte) 0x2E, (byte) (i % 256), data, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 6) {
            return -2;
        }
        if (rsp[0] != (byte) 0xE1) {
            return -5;
        }
        if (rsp[1] != (byte) 0x00) {
            return -5;
        }
        if (rsp[2] != (byte) 0x00) {
            return -5;
        }
        if (rsp[3] != (byte) 0x00) {
            return -5;
        }
        if (rsp[4] != (byte) 0x02) {
            return -5;
        }
        time.icctime = rsp[5];
        time.samtime = rsp[6];
        return 0;
    }

    /**
     * Same two-byte set-and-echo pattern as setGuardTime, using escape code 0x32 with iccoption
     * and samoption.
     */
    public int set616COption(Acr1281U616COption option) {
        if (option == null) {
            return -1;
        }
        byte rsp[] = new byte[1024];
        byte data[] = new byte[4];
        int i = 0;
        data[i++] = 0x02;
        data[i++] = option.iccoption;
        data[i++] = option.samoption;
        int ret = exchangeDirectControl((byte) 0xE0, (byte) 0x00, (byte) 0x00,
                (byte) 0x32, (byte) (i % 256), data, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 6) {
            return -2;
        }
        if (rsp[0] != (byte) 0xE1) {
            return -5;
        }
        if (rsp[1] != (byte) 0x00) {
            return -5;
        }
        if (rsp[2] != (byte) 0x00) {
            return -5;
        }
        if (rsp[3] != (byte) 0x00) {
            return -5;
        }
        if (rsp[4] != (byte) 0x02) {
            return -5;
        }
        if (rsp[5] != option.iccoption) {
            return -3;
        }
        if (rsp[6] != option.samoption) {
            return -3;
        }
        return 0;
    }

    /**
     * Fills option from the two payload bytes of escape code 0x32 without range checks.
     */
    public int get616COption(Acr1281U616COption option) {
        if (option == null) {
            return -1;
        }
        byte rsp[] = new byte[1024];
        byte data[] = new byte[2];
        int i = 0;
        data[i++] = 0;
        int ret = exchangeDirectControl((byte) 0xE0, (byte) 0x00, (byte) 0x00,
                (byte) 0x32, (byte) (i % 256), data, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 6) {
            return -2;
        }
        if (rsp[0] != (byte) 0xE1) {
            return -5;
        }
        if (rsp[1] != (byte) 0x00) {
            return -5;
        }
        if (rsp[2] != (byte) 0x00) {
            return -5;
        }
        if (rsp[3] != (byte) 0x00) {
            return -5;
        }
        if (rsp[4] != (byte) 0x02) {
            return -5;
        }
        option.iccoption = rsp[5];
        option.samoption = rsp[6];
        return 0;
    }

    /**
     * Each flag must be 0 or 1; they are packed into one byte sent with escape code 0x2D, and the
     * answer must echo it.
     */
    public int refreshInterface(byte iccinterface, byte piccinterface, byte saminterface) {
        if (iccinterface != 0x00 && iccinterface != 0x01) {
            return -1;
        }
        if (piccinterface != 0x00 && piccinterface != 0x01) {
            return -1;
        }
        if (saminterface != 0x00 && saminterface != 0x01) {
            return -1;
        }
        byte rsp[] = new byte[1024];
        byte data[] = new byte[3];
        int i = 0;
        data[i++] = 0x01;
        // iccinterface is bit 0, piccinterface bit 1 and saminterface bit 2, so icc=1, picc=0,
        // sam=1 gives 0x05.
        data[i] = iccinterface;
        data[i] |= (byte) (piccinterface << 1);
        data[i] |= (byte) (saminterface << 2);
        i++;
        int ret = exchangeDirectControl((byte) 0xE0, (byte) 0x00, (byte) 0x00,
                (byte) 0x2D, (byte) (i % 256), data, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 6) {
            return -2;
        }
        if (rsp[0] != (byte) 0xE1) {
            return -5;
        }
        if (rsp[1] != (byte) 0x00) {
            return -5;
        }
        if (rsp[2] != (byte) 0x00) {
            return -5;
        }
        if (rsp[3] != (byte) 0x00) {
            return -5;
        }
        if (rsp[4] != (byte) 0x01) {
            return -5;
        }
        if (rsp[5] != data[1]) {
            return -3;
        }
        return 0;
    }

    /**
     * Reads escape code 0x2D and splits the answer byte into the three status fields.
     */
    public int getInterfaceStatus(Acr1281UInterfaceStatus status) {
        if (status == null) {
            return -1;
        }
        byte rsp[] = new byte[1024];
        byte data[] = new byte[2];
        int i = 0;
        data[i++] = 0;
        int ret = exchangeDirectControl((byte) 0xE0, (byte) 0x00, (byte) 0x00,
                (byte) 0x2D, (byte) (i % 256), data, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 6) {
            return -2;
        }
        if (rsp[0] != (byte) 0xE1) {
            return -5;
        }
        if (rsp[1] != (byte) 0x00) {
            return -5;
        }
        if (rsp[2] != (byte) 0x00) {
            return -5;
        }
        if (rsp[3] != (byte) 0x00) {
            return -5;
        }
        if (rsp[4] != (byte) 0x01){
            return -5;
        }
        // The masks are not shifted, so iccstatus is 0 or 1, piccstatus is 0 or 2 and samstatus is
        // 0 or 4; callers should test for non-zero rather than for 1.
        status.iccstatus = (byte) (rsp[5] & 0x01);
        status.piccstatus = (byte) (rsp[5] & 0x02);
        status.samstatus = (byte) (rsp[5] & 0x04);
        return 0;
    }

    /**
     * uid must hold at least 10 bytes; sends FF CA 00 00 00 on the contactless control path and
     * returns the UID length without the status word.
     */
    public int getUid(byte[] uid) {
        if (uid == null) {
            return -1;
        }
        if (uid.length < 10) {
            return -1;
        }
        byte rsp[] = new byte[1024];
        byte data[] = new byte[2];
        int i = 0;
        data[i++] = 0;
        int ret = exchangeDirectMifareControl((byte) 0xFF, (byte) 0xCA, (byte) 0x00,
                (byte) 0x00, (byte) (i % 256), data, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 2) {
            return -2;
        }
        // The last two bytes are the ISO 7816 status word; only 90 00 counts as success, and the
        // bytes before it are the UID.
        if (rsp[ret - 2] == (byte) 0x90 && rsp[ret - 1] == (byte) 0x00) {
            if (ret - 2 > uid.length) {
                return -6;
            }
            System.arraycopy(rsp, 0, uid, 0, ret - 2);
            return (ret - 2);
        }
        return -4;
    }

    /**
     * Waits for a contactless card, powers it, classifies it from its ATR into a two-byte type,
     * sets the protocol and reads the UID; type must be exactly 2 bytes and uid exactly 10, and
     * the UID length is returned.
     */
    public int iso14443ACheckCard(byte[] uid, byte[] type) {
        byte atr[] = null;
        if (type.length != 2) {
            return -1;
        }
        if (uid.length != 10) {
            return -1;
        }
        int count = 0;
        // Up to 100 rounds of 20 ms, about 2 s in all; five no-card readings in a row end the wait
        // early with -2, while a present card that fails to power lets the loop try again.
        for (int i = 0; i < 100; i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // getState returns -2 on an exception, so a reader error counts the same as the states
            // 0 and 1 treated as no card.
            if (getState(1) <= 1) {
                count++;
                if (count >= 5) {
                    return -2;
                }
                continue;
            }
            // The no-card counter restarts whenever a card is seen, so only five consecutive
            // misses, about 100 ms, abort.
            count = 0;
            atr = power(1, 1);
            if (atr != null) {
                break;
            }
        }
        if (atr == null) {
            return -2;
        }
        // The ATR is compared byte by byte against three fixed prefixes; any other ATR gives -2.
        // Bytes 13 and 14 of the first, longer prefix select which fixed type pair is written.
        if (atr[0] == 0x3B && atr[1] == (byte) 0x8F && atr[2] == (byte) 0x80 && atr[3] == 0x01 &&
                atr[4] == (byte) 0x80 && atr[5] == 0x4F && atr[6] == 0x0C && atr[7] == (byte) 0xA0 &&
                atr[8] == 0x00 && atr[9] == 0x00 && atr[10] == 0x03 && atr[11] == 0x06 &&
                atr[12] == 0x03) {
            if (atr[13] == 0x00 && atr[14] == 0x01) {
                byte temp[] = new byte[2];
                temp[0] = 0x04;
                temp[1] = 0x00;
                System.arraycopy(temp, 0, type, 0, 2);
            } else if (atr[13] == 0x00 && atr[14] == 0x02) {
                byte temp[] = new byte[2];
                temp[0] = 0x02;
                temp[1] = 0x00;
                System.arraycopy(temp, 0, type, 0, 2);
            } else if (atr[13] == 0x00 && atr[14] == 0x03) {
                byte temp[] = new byte[2];
                temp[0] = 0x44;
                temp[1] = 0x00;
                System.arraycopy(temp, 0, type, 0, 2);
            } else if (atr[13] == 0x00 && atr[14] == 0x26) {
                byte temp[] = new byte[2];
                temp[0] = 0x00;
                temp[1] = 0x26;
                System.arraycopy(temp, 0, type, 0, 2);
            } else if (atr[13] == (byte) 0xFF && atr[14] == 0x28) {
                byte temp[] = new byte[2];
                temp[0] = (byte) 0xFF;
                temp[1] = 0x28;
                System.arraycopy(temp, 0, type, 0, 2);
            } else {
                return -2;
            }
        } else if (atr[0] == 0x3B && atr[1] == (byte) 0x81 && atr[2] == (byte) 0x80 &&
                atr[3] == 0x01 && atr[4] == (byte) 0x80) {
            byte temp[] = new byte[2];
            temp[0] = 0x44;
            temp[1] = 0x03;
            System.arraycopy(temp, 0, type, 0, 2);
        } else if (atr[0] == 0x3B && atr[1] == (byte) 0x8B && atr[2] == (byte) 0x80 &&
                atr[3] == 0x01 && atr[4] == 0x20) {
            byte temp[] = new byte[2];
            temp[0] = 0x08;
            temp[1] = 0x00;
            System.arraycopy(temp, 0, type, 0, 2);
        } else {
            return -2;
        }
        // setProtocol returns 0 on a library exception, so both a failure and a zero protocol
        // result end with -2.
        if (setProtocol(1, 3) <= 0) {
            return -2;
        }
        byte tempuid[] = new byte[10];
        int ret = getUid(tempuid);
        if (ret <= 0) {
            return -2;
        }
        // getUid limits the length to 10 because tempuid has 10 bytes, so ret % 256 equals ret
        // here.
        System.arraycopy(tempuid, 0, uid, 0, ret % 256);
        return (ret % 256);
    }

    /**
     * Loads a 6-byte key with FF 82 mode index 06 key. Mode 0x00 is accepted only with index 32
     * and mode 0x20 only with indexes 0 to 31.
     */
    public int iso14443AM1LoadKey(byte mode, byte index, byte key[]) {
        if (mode != 0x00 && mode != 0x20) {
            return -1;
        }
        if (index < 0 || index > 32) {
            return -1;
        }
        if (mode == 0x00 && (index != 32)) {
            return -1;
        }
        if (mode == 0x20 && (index == 32)) {
            return -1;
        }
        if (key == null) {
            return -1;
        }
        if (key.length != 6) {
            return -1;
        }
        byte rsp[] = new byte[1024];
        byte data[] = new byte[8];
        int i = 0;
        data[i++] = 6;
        System.arraycopy(key, 0, data, i, 6);
        i += 6;
        int ret = exchangeDirectMifareControl((byte) 0xFF, (byte) 0x82, mode, index,
                (byte) (i % 256), data, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 2) {
            return -2;
        }
        if (rsp[ret - 2] == (byte) 0x90 && rsp[ret - 1] == (byte) 0x00) {
            return 0;
        }
        return -4;
    }

    /**
     * Sends FF 88 00 addr followed by keytype and index, the key slot filled by
     * iso14443AM1LoadKey; keytype must be 0x60 or 0x61 and index 0 to 32.
     */
    public int iso14443AM1Auth(byte addr, byte keytype, byte index) {
        if (index < 0 || index > 32) {
            return -1;
        }
        if (keytype != 0x60 && keytype != 0x61) {
            return -1;
        }
        byte rsp[] = new byte[1024];
        byte data[] = new byte[8];
        int i = 0;
        data[i++] = keytype;
        data[i++] = index;
        int ret = exchangeDirectMifareControl((byte) 0xFF, (byte) 0x88, (byte) 0x00, addr,
                (byte) (i % 256), data, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 2) {
            return -2;
        }
        if (rsp[ret - 2] == (byte) 0x90 && rsp[ret - 1] == (byte) 0x00) {
            return 0;
        }
        return -4;
    }

    /**
     * len must be a multiple of 16 and at most 15 blocks, and readdata must hold len bytes;
     * returns the number of bytes read, excluding the status word.
     */
    public int iso14443AM1ReadBlock(byte addr, byte len, byte readdata[]) {
        if (len % 16 != 0) {
            return -1;
        }
        if (len / 16 > 15) {
            return -1;
        }
        if (readdata == null) {
            return -1;
        }
        if (readdata.length < len) {
            return -1;
        }
        byte rsp[] = new byte[1024];
        byte data[] = new byte[2];
        int i = 0;
        // The single data byte is the expected length, so reading 48 bytes from block 4 sends FF
        // B0 00 04 30.
        data[i++] = len;
        int ret = exchangeDirectMifareControl((byte) 0xFF, (byte) 0xB0, (byte) 0x00, addr,
                (byte) (i % 256), data, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 2) {
            return -2;
        }
        if (rsp[ret - 2] == (byte) 0x90 && rsp[ret - 1] == (byte) 0x00) {
            // The answer is checked again after 90 00: a data length that is not a multiple of 16
            // gives -5, and more than 15 blocks gives -6.
            if ((ret - 2) % 16 != 0) {
                return -5;
            }
            if ((ret - 2) / 16 > 15) {
                return -6;
            }
            System.arraycopy(rsp, 0, readdata, 0, ret - 2);
            return (ret - 2);
        }
        return -4;
    }

    /**
     * Same length rules as the block read; sends FF D6 00 addr len followed by the first len bytes
     * of writedata and returns 0 on 90 00.
     */
    public int iso14443AM1WriteBlock(byte addr, byte len, byte writedata[]) {
        if (len % 16 != 0) {
            return -1;
        }
        if (len / 16 > 15) {
            return -1;
        }
        if (writedata == null) {
            return -1;
        }
        if (writedata.length < len) {
            return -1;
        }
        byte rsp[] = new byte[1024];
        byte data[] = new byte[2 + 240];
        int i = 0;
        data[i++] = len;
        System.arraycopy(writedata, 0, data, i, len);
        i += len;
        int ret = exchangeDirectMifareControl((byte) 0xFF, (byte) 0xD6, (byte) 0x00, addr,
                (byte) (i % 256), data, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 2) {
            return -2;
        }
        if (rsp[ret - 2] == (byte) 0x90 && rsp[ret - 1] == (byte) 0x00) {
            return 0;
        }
        return -4;
    }

    /**
     * Opcodes 0 to 2 carry a 4-byte value and opcode 3 carries bakaddr instead; the frame is FF D7
     * 00 addr followed by a count byte and the payload.
     */
    public int iso14443AM1OPValue(byte addr, byte opcode, int value, byte bakaddr) {
        if (opcode != 0x00 && opcode != 0x01 && opcode != 0x02 && opcode != 0x03) {
            return -1;
        }
        byte rsp[] = new byte[1024];
        byte data[] = new byte[7];
        int i = 0;
        if (opcode == 0x03) {
            data[i++] = 2;
            data[i++] = opcode;
            data[i++] = bakaddr;
        } else {
            data[i++] = 5;
            data[i++] = opcode;
            // The value is split most significant byte first: 1000 (0x000003E8) gives 00 00 03 E8,
            // so the body becomes 05 opcode 00 00 03 E8.
            data[i++] = (byte) ((value / (256 * 256 * 256)) % 256);
            data[i++] = (byte) ((value / (256 * 256)) % 256);
            data[i++] = (byte) ((value / 256) % 256);
            data[i++] = (byte) (value % 256);
        }
        int ret = exchangeDirectMifareControl((byte) 0xFF, (byte) 0xD7, (byte) 0x00, addr,
                (byte) (i % 256), data, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 2) {
            return -2;
        }
        if (rsp[ret - 2] == (byte) 0x90 && rsp[ret - 1] == (byte) 0x00) {
            return 0;
        }
        return -4;
    }

    /**
     * Requests 4 bytes with FF B1 00 addr 04 and requires exactly 4 data bytes before the status
     * word, else -6.
     */
    public int iso14443AM1ReadValue(byte addr, M1ReadValue value) {
        if (value == null) {
            return -1;
        }
        byte rsp[] = new byte[1024];
        byte data[] = new byte[2];
        int i = 0;
        data[i++] = 4;
        int ret = exchangeDirectMifareControl((byte) 0xFF, (byte) 0xB1, (byte) 0x00, addr,
                (byte) (i % 256), data, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 2) {
            return -2;
        }
        if (rsp[ret - 2] == (byte) 0x90 && rsp[ret - 1] == (byte) 0x00) {
            if ((ret - 2) != 4) {
                return -6;
            }
            // The 4 bytes are read big-endian: 00 00 03 E8 gives 1000; int arithmetic wraps, so a
            // leading byte of 0x80 or more gives a negative value.
            value.value = (rsp[0] & 0xFF) * 256 * 256 * 256 + (rsp[1] & 0xFF) * 256 * 256
                    + (rsp[2] & 0xFF) * 256 + (rsp[3] & 0xFF);
            return 0;
        }
        return -4;
    }

    /**
     * len must be a multiple of 4 and at most 16 bytes; the frame matches the 16-byte block read
     * but uses 4-byte pages, and the answer length is checked in the same way.
     */
    public int iso14443AM0ReadBlock(byte addr, byte len, byte readdata[]) {
        if (len % 4 != 0) {
            return -1;
        }
        if (len / 4 > 4) {
            return -1;
        }
        if (readdata == null) {
            return -1;
        }
        if (readdata.length < len) {
            return -1;
        }
        byte rsp[] = new byte[1024];
        byte data[] = new byte[2];
        int i = 0;
        data[i++] = len;
        int ret = exchangeDirectMifareControl((byte) 0xFF, (byte) 0xB0, (byte) 0x00, addr,
                (byte) (i % 256), data, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 2) {
            return -2;
        }
        if (rsp[ret - 2] == (byte) 0x90 && rsp[ret - 1] == (byte) 0x00) {
            if ((ret - 2) % 4 != 0) {
                return -5;
            }
            if ((ret - 2) / 4 > 4) {
                return -6;
            }
            System.arraycopy(rsp, 0, readdata, 0, ret - 2);
            return (ret - 2);
        }
        return -4;
    }

    /**
     * Writes len bytes, a multiple of 4 and at most 16, with FF D6 00 addr len data; data has room
     * for the count byte plus 16 bytes.
     */
    public int iso14443AM0WriteBlock(byte addr, byte len, byte writedata[]) {
        if (len % 4 != 0) {
            return -1;
        }
        if (len / 4 > 4) {
            return -1;
        }
        if (writedata == null) {
            return -1;
        }
        if (writedata.length < len) {
            return -1;
        }
        byte rsp[] = new byte[1024];
        byte data[] = new byte[2 + 16];
        int i = 0;
        data[i++] = len;
        System.arraycopy(writedata, 0, data, i, len);
        i += len;
        int ret = exchangeDirectMifareControl((byte) 0xFF, (byte) 0xD6, (byte) 0x00, addr,
                (byte) (i % 256), data, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 2) {
            return -2;
        }
        if (rsp[ret - 2] == (byte) 0x90 && rsp[ret - 1] == (byte) 0x00) {
            return 0;
        }
        return -4;
    }

    /**
     * No command is sent: the ATR the library already holds for slot 1 is copied into atr and its
     * length returned, or -2 when no card is present or the ATR cannot be read.
     */
    public int iso14443ARats(byte atr[]) {
        if (atr == null) {
            return -1;
        }
        if (getState(1) <= 1) {
            return -2;
        }
        byte tempatr[] = getAtr(1);
        if (tempatr == null) {
            return -2;
        }
        if (tempatr.length > atr.length) {
            return -6;
        }
        System.arraycopy(tempatr, 0, atr, 0, tempatr.length);
        return tempatr.length;
    }

    /**
     * Sends the first inlen bytes of indata to slot 1 and returns the full answer length, status
     * word included, only when the answer ends in 90 00.
     */
    public int iso14443AAPDU(byte indata[], int inlen, byte outdata[]) {
        if (indata == null || inlen <= 0) {
            return -1;
        }
        if (indata.length < inlen) {
            return -1;
        }
        if (outdata == null) {
            return -1;
        }
        int ret = exchangeDirect(indata, inlen, outdata);
        if (ret < 0) {
            return ret;
        }
        if (ret < 2) {
            return -2;
        }
        if (outdata[ret - 2] == (byte) 0x90 && outdata[ret - 1] == (byte) 0x00) {
            return ret;
        }
        return -4;
    }

    /**
     * Runs the same 100-round, five-miss wait as iso14443ACheckCard but powers with action 2,
     * accepts only an ATR starting 3B 88 80 01 and returns 0 after the protocol is set.
     */
    public int iso14443BCheckCard() {
        byte atr[] = null;
        int count = 0;
        for (int i = 0; i < 100; i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (getState(1) <= 1) {
                count++;
                if (count >= 5) {
                    return -2;
                }
                continue;
            }
            count = 0;
            atr = power(1, 2);
            if (atr != null) {
                break;
            }
        }
        if (atr == null) {
            return -2;
        }
        if (atr[0] == 0x3B && atr[1] == (byte) 0x88 && atr[2] == (byte) 0x80 && atr[3] == 0x01) {
        } else {
            return -2;
        }
        if (setProtocol(1, 3) <= 0) {
            return -2;
        }
        return 0;
    }

    /**
     * Identical to iso14443AAPDU; both send through exchangeDirect on slot 1.
     */
    public int iso14443BAPDU(byte indata[], int inlen, byte outdata[]) {
        if (indata == null || inlen <= 0) {
            return -1;
        }
        if (indata.length < inlen) {
            return -1;
        }
        if (outdata == null) {
            return -1;
        }
        int ret = exchangeDirect(indata, inlen, outdata);
        if (ret < 0) {
            return ret;
        }
        if (ret < 2) {
            return -2;
        }
        if (outdata[ret - 2] == (byte) 0x90 && outdata[ret - 1] == (byte) 0x00) {
            return ret;
        }
        return -4;
    }

    /**
     * index selects slot 0 or 2; returns 0 when getState reports more than 1 for that slot,
     * otherwise -2.
     */
    public int cardSlotCheck(byte index) {
        if (index != 0x00 && index != 0x02) {
            return -1;
        }
        if (getState(index) <= 1) {
            return -2;
        }
        return 0;
    }

    /**
     * Waits for a card in slot 0 or 2, powers it with state as the power action, sets the protocol
     * and copies the ATR into atr, returning its length.
     */
    public int cardSlotControl(byte index, byte state, byte[] atr) {
        byte data[] = null;
        if (index != 0x00 && index != 0x02) {
            return -1;
        }
        if (state != 0x00 && state != 0x01 && state != 0x02) {
            return -1;
        }
        if (atr == null) {
            return -1;
        }
        int count = 0;
        for (int i = 0; i < 100; i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (getState(index) <= 1) {
                count++;
                if (count >= 5) {
                    return -2;
                }
                continue;
            }
            count = 0;
            data = power(index, state);
            if (data != null) {
                break;
            }
        }
        if (data == null) {
            return -2;
        }
        // The size check runs before setProtocol, so an ATR that does not fit returns -6 without
        // touching the protocol.
        if (data.length > atr.length) {
            return -6;
        }
        if (setProtocol(index, 3) <= 0) {
            return -2;
        }
        System.arraycopy(data, 0, atr, 0, data.length);
        return data.length;
    }

    /**
     * Routes the APDU to slot 0 through exchangeDirectCPU or to slot 2 through exchangeDirectSAM
     * and returns the answer length, status word included, only on 90 00.
     */
    public int iso7816APDU(byte index, byte[] indata, int inlen, byte[] outdata) {
        if (index != 0x00 && index != 0x02) {
            return -1;
        }
        if (indata == null || inlen <= 0) {
            return -1;
        }
        if (indata.length < inlen) {
            return -1;
        }
        if (outdata == null) {
            return -1;
        }
        int ret;
        if (index == 0x00) {
            ret = exchangeDirectCPU(indata, inlen, outdata);
            if (ret < 0) {
                return ret;
            }
        } else {
            ret = exchangeDirectSAM(indata, inlen, outdata);
            if (ret < 0) {
                return ret;
            }
        }
        if (ret < 2) {
            return -2;
        }
        if (outdata[ret - 2] == (byte) 0x90 && outdata[ret - 1] == (byte) 0x00) {
            return ret;
        }
        return -4;
    }

    /**
     * Sends FF A4 00 00 01 05 to select this memory-card type on slot 0; call it before the
     * sle4418TO5528 reads and writes.
     */
    public int sle4418TO5528Select() {
        byte rsp[] = new byte[1024];
        byte data[] = new byte[3];
        int i = 0;
        data[i++] = 0x01;
        data[i++] = 0x05;
        int ret = exchangeDirectContact((byte) 0xFF, (byte) 0xA4, (byte) 0x00, (byte) 0x00,
                (byte) (i % 256), data, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 2) {
            return -2;
        }
        if (rsp[ret - 2] == (byte) 0x90 && rsp[ret - 1] == (byte) 0x00) {
            return 0;
        }
        return -4;
    }

    /**
     * addr is split into P1 (high byte) and P2 (low byte), and len is sent as one byte, so len 256
     * goes out as 00.
     */
    public int sle4418TO5528ReadData(int addr, int len, byte[] readdata) {
        if (readdata == null) {
            return -1;
        }
        if (readdata.length < len) {
            return -1;
        }
        byte rsp[] = new byte[1024];
        byte data[] = new byte[2];
        int i = 0;
        data[i++] = (byte) (len % 256);
        // addr 0x0123 gives P1 0x01 and P2 0x23; bits above 16 are dropped.
        byte p1 = (byte) ((addr / 256) % 256);
        byte p2 = (byte) (addr % 256);
        int ret = exchangeDirectContact((byte) 0xFF, (byte) 0xB0, p1, p2,
                (byte) (i % 256), data, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 2) {
            return -2;
        }
        if (rsp[ret - 2] == (byte) 0x90 && rsp[ret - 1] == (byte) 0x00) {
            // The copy length is the answer length minus the status word, not len, so readdata
            // must also hold what the card actually returns.
            if ((ret - 2) > readdata.length) {
                return -6;
            }
            System.arraycopy(rsp, 0, readdata, 0, ret - 2);
            return (ret - 2);
        }
        return -4;
    }

    /**
     * len is limited to 254 because the frame buffer keeps one byte for the count; sends FF D0 P1
     * P2 len data.
     */
    public int sle4418TO5528WriteData(int addr, int len, byte[] writedata) {
        if (writedata == null) {
            return -1;
        }
        if (writedata.length < len) {
            return -1;
        }
        byte rsp[] = new byte[1024];
        byte data[] = new byte[255];
        if (len > (data.length - 1)) {
            return -1;
        }
        int i = 0;
        data[i++] = (byte) (len % 256);
        System.arraycopy(writedata, 0, data, i, len % 256);
        i += len % 256;
        byte p1 = (byte) ((addr / 256) % 256);
        byte p2 = (byte) (addr % 256);
        int ret = exchangeDirectContact((byte) 0xFF, (byte) 0xD0, p1, p2,
                (byte) (i % 256), data, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 2) {
            return -2;
        }
        if (rsp[ret - 2] == (byte) 0x90 && rsp[ret - 1] == (byte) 0x00) {
            return 0;
        }
        return -4;
    }

    /**
     * Reads 3 bytes with FF B1 00 00 03; the error count comes from the first byte and the next
     * two are copied into errcnt.dummy, which must have length 2.
     */
    public int sle4428And5528ReadErrCnt(Acr1281USLE4428and5528ErrCnt errcnt) {
        int n = 0;
        if (errcnt == null) {
            return -1;
        }
        if (errcnt.dummy == null) {
            return -1;
        }
        if (errcnt.dummy.length != 2) {
            return -1;
        }
        byte rsp[] = new byte[1024];
        byte data[] = new byte[2];
        int i = 0;
        data[i++] = 0x03;
        int ret = exchangeDirectContact((byte) 0xFF, (byte) 0xB1, (byte) 0x00, (byte) 0x00,
                (byte) (i % 256), data, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 2) {
            return -2;
        }
        if (rsp[ret - 2] == (byte) 0x90 && rsp[ret - 1] == (byte) 0x00) {
            if ((ret - 2) != 3) {
                return -5;
            }
            // Counts consecutive 1 bits from bit 0 upward and stops at the first 0: 0x07 gives 3
            // and 0x05 gives 1.
            for (i = 0; i < 8; i++) {
                if (((rsp[0] >> i) & 0x01) == 0x01) {
                    n++;
                } else {
                    break;
                }
            }
            errcnt.cnt = (byte) (n % 256);
            System.arraycopy(rsp, 1, errcnt.dummy, 0, errcnt.dummy.length);
            return 0;
        }
        return -4;
    }

    /**
     * Requests enough bytes to cover len bits, one bit per data address, then returns one byte of
     * 0 or 1 for each of the first len addresses.
     */
    public int sle4418TO5528ReadProtectData(int addr, int len, byte[] readdata) {
        if (len > 256) {
            return -1;
        }
        if (readdata == null) {
            return -1;
        }
        if (readdata.length < len) {
            return -1;
        }
        byte tmp[] = new byte[256];
        byte rsp[] = new byte[1024];
        byte data[] = new byte[2];
        int i = 0;
        // The byte count is len divided by 8, rounded up: len 20 gives 1 + 19 / 8 = 3 and len 256
        // gives 32.
        data[i++] = (byte) ((1 + ((len - 1) / 8)) % 256);
        byte p1 = (byte) ((addr / 256) % 256);
        byte p2 = (byte) (addr % 256);
        int ret = exchangeDirectContact((byte) 0xFF, (byte) 0xB2, p1, p2,
                (byte) (i % 256), data, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 2) {
            return -2;
        }
        if (rsp[ret - 2] == (byte) 0x90 && rsp[ret - 1] == (byte) 0x00) {
            // More than 32 bytes would overflow the 256-entry tmp array when unpacked, so such
            // answers give -5.
            if ((ret - 2) > 32) {
                return -5;
            }
            int n = 0;
            // Each answer byte is unpacked with its lowest bit first, so 0x05 becomes 1, 0, 1, 0,
            // 0, 0, 0, 0.
            for (int j = 0; j < (ret - 2); j++) {
                for (i = 0; i < 8; i++) {
                    tmp[n++] = (byte) ((rsp[j] >> i) & 0x01);
                }
            }
            System.arraycopy(tmp, 0, readdata, 0, len);
            return len;
        }
        return -4;
    }

    /**
     * Sends FF D1 P1 P2 len followed by len bytes of writedata; len is limited to 254.
     */
    public int sle4418TO5528WriteProtectData(int addr, int len, byte[] writedata) {
        if (writedata == null) {
            return -1;
        }
        if (writedata.length < len) {
            return -1;
        }
        byte rsp[] = new byte[1024];
        byte data[] = new byte[255];
        if (len > (data.length - 1)) {
            return -1;
        }
        int i = 0;
        data[i++] = (byte) len;
        System.arraycopy(writedata, 0, data, i, len);
        i += len;
        byte p1 = (byte) ((addr / 256) % 256);
        byte p2 = (byte) (addr % 256);
        int ret = exchangeDirectContact((byte) 0xFF, (byte) 0xD1, p1, p2,
                (byte) (i % 256), data, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 2) {
            return -2;
        }
        if (rsp[ret - 2] == (byte) 0x90 && rsp[ret - 1] == (byte) 0x00) {
            return 0;
        }
        return -4;
    }

    /**
     * Presents a 2-byte code with FF 20 00 00 02 key.
     */
    public int sle4428And5528Auth(byte key[]) {
        if (key == null) {
            return -1;
        }
        if (key.length != 2) {
            return -1;
        }
        byte rsp[] = new byte[1024];
        byte data[] = new byte[2 + key.length];
        int i = 0;
        data[i++] = 0x02;
        System.arraycopy(key, 0, data, i, key.length);
        i += key.length;
        int ret = exchangeDirectContact((byte) 0xFF, (byte) 0x20, (byte) 0x00, (byte) 0x00,
                (byte) (i % 256), data, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 2) {
            return -2;
        }
        // SW2 is the error counter left, FF when the code was right.
        if (rsp[ret - 2] == (byte) 0x90 && rsp[ret - 1] == (byte) 0xFF) {
            return 0;
        }
        return -4;
    }

    /**
     * Sends FF A4 00 00 01 06 to select the other memory-card type on slot 0, used before the
     * sle4432TO5542 calls.
     */
    public int sle4432TO5542Select() {
        byte rsp[] = new byte[1024];
        byte data[] = new byte[2];
        int i = 0;
        data[i++] = 0x01;
        data[i++] = 0x06;
        int ret = exchangeDirectContact((byte) 0xFF, (byte) 0xA4, (byte) 0x00, (byte) 0x00,
                (byte) (i % 256), data, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 2) {
            return -2;
        }
        if (rsp[ret - 2] == (byte) 0x90 && rsp[ret - 1] == (byte) 0x00) {
            return 0;
        }
        return -4;
    }

    /**
     * Single-byte addressing: P1 is always 0 and addr goes in P2, and len is the one
     * expected-length byte.
     */
    public int sle4432TO5542ReadData(byte addr, byte len, byte[] readdata) {
        if (readdata == null) {
            return -1;
        }
        if (readdata.length < len) {
            return -1;
        }
        byte rsp[] = new byte[1024];
        byte data[] = new byte[2];
        int i = 0;
        data[i++] = len;
        int ret = exchangeDirectContact((byte) 0xFF, (byte) 0xB0, (byte) 0x00, addr,
                (byte) (i % 256), data, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 2) {
            return -2;
        }
        if (rsp[ret - 2] == (byte) 0x90 && rsp[ret - 1] == (byte) 0x00) {
            if ((ret - 2) > readdata.length) {
                return -6;
            }
            System.arraycopy(rsp, 0, readdata, 0, ret - 2);
            return (ret - 2);
        }
        return -4;
    }

    /**
     * Sends FF D0 00 addr len followed by len bytes of writedata and returns 0 on 90 00.
     */
    public int sle4432TO5542WriteData(byte addr, byte len, byte[] writedata) {
        if (writedata == null) {
            return -1;
        }
        if (writedata.length < len) {
            return -1;
        }
        byte rsp[] = new byte[1024];
        byte data[] = new byte[256];
        if (len > (data.length - 1)) {
            return -1;
        }
        int i = 0;
        data[i++] = len;
        System.arraycopy(writedata, 0, data, i, len);
        i += len;
        int ret = exchangeDirectContact((byte) 0xFF, (byte) 0xD0, (byte) 0x00, addr,
                (byte) (i % 256), data, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 2) {
            return -2;
        }
        if (rsp[ret - 2] == (byte) 0x90 && rsp[ret - 1] == (byte) 0x00) {
            return 0;
        }
        return -4;
    }

    /**
     * Same as the sle4428 error-counter read, but requests 4 bytes, requires exactly 4 back and
     * copies three of them into errcnt.dummy, which must have length 3.
     */
    public int sle4442And5542ReadErrCnt(Acr1281USLE4442and5542ErrCnt errcnt) {
        int n = 0;
        if (errcnt == null) {
            return -1;
        }
        if (errcnt.dummy == null) {
            return -1;
        }
        if (errcnt.dummy.length != 3) {
            return -1;
        }
        byte rsp[] = new byte[1024];
        byte data[] = new byte[2];
        int i = 0;
        data[i++] = 0x04;
        int ret = exchangeDirectContact((byte) 0xFF, (byte) 0xB1, (byte) 0x00, (byte) 0x00,
                (byte) (i % 256), data, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 2) {
            return -2;
        }
        if (rsp[ret - 2] == (byte) 0x90 && rsp[ret - 1] == (byte) 0x00) {
            if ((ret - 2) != 4) {
                return -5;
            }
            for (i = 0; i < 8; i++) {
                if (((rsp[0] >> i) & 0x01) == 0x01) {
                    n++;
                } else {
                    break;
                }
            }
            errcnt.cnt = (byte) (n % 256);
            System.arraycopy(rsp, 1, errcnt.dummy, 0, errcnt.dummy.length);
            return 0;
        }
        return -4;
    }

    /**
     * Always reads all 4 protection bytes (32 bits) from address 0 and returns the bits from addr
     * to addr + len - 1, one byte of 0 or 1 each.
     */
    public int sle4432TO5542ReadProtectData(byte addr, byte len, byte[] protect) {
        if (protect == null || len <= 0) {
            return -1;
        }
        if (protect.length < len) {
            return -1;
        }
        if (protect.length > 32) {
            return -1;
        }
        // addr + len above 32 would read past the 32 unpacked bits, so it is rejected before
        // anything is sent.
        if ((addr + len) > 32) {
            return -1;
        }
        byte tmp[] = new byte[32];
        byte rsp[] = new byte[1024];
        byte data[] = new byte[2];
        int i = 0;
        data[i++] = 0x04;
        int ret = exchangeDirectContact((byte) 0xFF, (byte) 0xB2, (byte) 0x00, (byte) 0x00,
                (byte) (i % 256), data, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 2) {
            return -2;
        }
        if (rsp[ret - 2] == (byte) 0x90 && rsp[ret - 1] == (byte) 0x00) {
            if ((ret - 2) != 4) {
                return -5;
            }
            int n = 0;
            // Bits are unpacked lowest first, byte after byte: addr 4, len 8 returns bits 4 to 7
            // of the first byte followed by bits 0 to 3 of the second.
            for (int j = 0; j < 4; j++) {
                for (i = 0; i < 8; i++) {
                    tmp[n++] = (byte) ((rsp[j] >> i) & 0x01);
                }
            }
            System.arraycopy(tmp, addr, protect, 0, len);
            return len;
        }
        return -4;
    }

    /**
     * Sends FF D1 00 addr len followed by len bytes of protect; addr + len must not exceed 32.
     */
    public int sle4432TO5542WriteProtectData(byte addr, byte len, byte[] protect) {
        if (protect == null) {
            return -1;
        }
        if (protect.length < len) {
            return -1;
        }
        if ((addr + len) > 32) {
            return -1;
        }
        byte rsp[] = new byte[1024];
        byte data[] = new byte[1 + 256];
        if (len > (data.length - 1)) {
            return -1;
        }
        int i = 0;
        data[i++] = len;
        System.arraycopy(protect, 0, data, i, len);
        i += len;
        int ret = exchangeDirectContact((byte) 0xFF, (byte) 0xD1, (byte) 0x00, addr,
                (byte) (i % 256), data, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 2) {
            return -2;
        }
        if (rsp[ret - 2] == (byte) 0x90 && rsp[ret - 1] == (byte) 0x00) {
            return 0;
        }
        return -4;
    }

    /**
     * Sends the new 3-byte code with FF D2 00 01 03 key and returns 0 on 90 00.
     */
    public int sle4442And5542WriteKey(byte key[]) {
        if (key == null) {
            return -1;
        }
        if (key.length != 3) {
            return -1;
        }
        byte rsp[] = new byte[1024];
        byte data[] = new byte[2 + key.length];
        int i = 0;
        data[i++] = 0x03;
        System.arraycopy(key, 0, data, i, key.length);
        i += key.length;
        int ret = exchangeDirectContact((byte) 0xFF, (byte) 0xD2, (byte) 0x00, (byte) 0x01,
                (byte) (i % 256), data, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 2) {
            return -2;
        }
        if (rsp[ret - 2] == (byte) 0x90 && rsp[ret - 1] == (byte) 0x00) {
            return 0;
        }
        return -4;
    }

    /**
     * Presents a 3-byte code with FF 20 00 00 03 key.
     */
    public int sle4442And5542Auth(byte key[]) {
        if (key == null) {
            return -1;
        }
        if (key.length != 3) {
            return -1;
        }
        byte rsp[] = new byte[1024];
        byte data[] = new byte[2 + key.length];
        int i = 0;
        data[i++] = 0x03;
        System.arraycopy(key, 0, data, i, key.length);
        i += key.length;
        int ret = exchangeDirectContact((byte) 0xFF, (byte) 0x20, (byte) 0x00, (byte) 0x00,
                (byte) (i % 256), data, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 2) {
            return -2;
        }
        // SW2 is the error counter left, 07 when the code was right.
        if (rsp[ret - 2] == (byte) 0x90 && rsp[ret - 1] == (byte) 0x07) {
            return 0;
        }
        return -4;
    }

    /**
     * Sends FF A4 00 00 01 01 to select this memory-card family before paging and data access.
     */
    public int at24C01to16Select() {
        byte rsp[] = new byte[1024];
        byte data[] = new byte[3];
        int i = 0;
        data[i++] = 0x01;
        data[i++] = 0x01;
        int ret = exchangeDirectContact((byte) 0xFF, (byte) 0xA4, (byte) 0x00, (byte) 0x00,
                (byte) (i % 256), data, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 2) {
            return -2;
        }
        if (rsp[ret - 2] == (byte) 0x90 && rsp[ret - 1] == (byte) 0x00) {
            return 0;
        }
        return -4;
    }

    /**
     * pagesize must be 3 to 7 and is sent in the frame FF 01 00 00 01 pagesize.
     */
    public int at24C01to16SelectPageSize(byte pagesize) {
        if (pagesize != 0x03 && pagesize != 0x04 && pagesize != 0x05 && pagesize != 0x06 && pagesize != 0x07) {
            return -1;
        }
        byte rsp[] = new byte[1024];
        byte data[] = new byte[3];
        int i = 0;
        data[i++] = 0x01;
        data[i++] = pagesize;
        int ret = exchangeDirectContact((byte) 0xFF, (byte) 0x01, (byte) 0x00, (byte) 0x00,
                (byte) (i % 256), data, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 2) {
            return -2;
        }
        if (rsp[ret - 2] == (byte) 0x90 && rsp[ret - 1] == (byte) 0x00) {
            return 0;
        }
        return -4;
    }

    /**
     * Same framing as the sle4418TO5528 read: a 16-bit addr split into P1 and P2 and a one-byte
     * length.
     */
    public int at24C01to16ReadData(int addr, int len, byte[] readdata) {
        if (readdata == null) {
            return -1;
        }
        if (readdata.length < len) {
            return -1;
        }
        byte rsp[] = new byte[1024];
        byte data[] = new byte[2];
        int i = 0;
        data[i++] = (byte) (len % 256);
        byte p1 = (byte) ((addr / 256) % 256);
        byte p2 = (byte) (addr % 256);
        int ret = exchangeDirectContact((byte) 0xFF, (byte) 0xB0, p1, p2,
                (byte) (i % 256), data, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 2) {
            return -2;
        }
        if (rsp[ret - 2] == (byte) 0x90 && rsp[ret - 1] == (byte) 0x00) {
            if ((ret - 2) > readdata.length) {
                return -6;
            }
            System.arraycopy(rsp, 0, readdata, 0, ret - 2);
            return (ret - 2);
        }
        return -4;
    }

    /**
     * Same framing and 254-byte limit as the sle4418TO5528 write.
     */
    public int at24C01to16WriteData(int addr, int len, byte[] writedata) {
        if (writedata == null) {
            return -1;
        }
        if (writedata.length < len) {
            return -1;
        }
        byte rsp[] = new byte[1024];
        byte data[] = new byte[255];
        if (len > (data.length - 1)) {
            return -1;
        }
        int i = 0;
        data[i++] = (byte) (len % 256);
        System.arraycopy(writedata, 0, data, i, len % 256);
        i += len % 256;
        byte p1 = (byte) ((addr / 256) % 256);
        byte p2 = (byte) (addr % 256);
        int ret = exchangeDirectContact((byte) 0xFF, (byte) 0xD0, p1, p2,
                (byte) (i % 256), data, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 2) {
            return -2;
        }
        if (rsp[ret - 2] == (byte) 0x90 && rsp[ret - 1] == (byte) 0x00) {
            return 0;
        }
        return -4;
    }

    /**
     * Sends FF A4 00 00 01 02 to select the larger memory-card family.
     */
    public int at24C32to1024Select() {
        byte rsp[] = new byte[1024];
        byte data[] = new byte[3];
        int i = 0;
        data[i++] = 0x01;
        data[i++] = 0x02;
        int ret = exchangeDirectContact((byte) 0xFF, (byte) 0xA4, (byte) 0x00, (byte) 0x00,
                (byte) (i % 256), data, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 2) {
            return -2;
        }
        if (rsp[ret - 2] == (byte) 0x90 && rsp[ret - 1] == (byte) 0x00) {
            return 0;
        }
        return -4;
    }

    /**
     * Same page-size command and accepted range as at24C01to16SelectPageSize.
     */
    public int at24C32to1024SelectPageSize(byte pagesize) {
        if (pagesize != 0x03 && pagesize != 0x04 && pagesize != 0x05 && pagesize != 0x06 && pagesize != 0x07) {
            return -1;
        }
        byte rsp[] = new byte[1024];
        byte data[] = new byte[3];
        int i = 0;
        data[i++] = 0x01;
        data[i++] = pagesize;
        int ret = exchangeDirectContact((byte) 0xFF, (byte) 0x01, (byte) 0x00, (byte) 0x00,
                (byte) (i % 256), data, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 2) {
            return -2;
        }
        if (rsp[ret - 2] == (byte) 0x90 && rsp[ret - 1] == (byte) 0x00) {
            return 0;
        }
        return -4;
    }

    /**
     * Supports 17-bit addresses by carrying bit 16 in the instruction byte and the lower 16 bits
     * in P1 and P2.
     */
    public int at24C32to1024ReadData(int addr, int len, byte[] readdata) {
        if (readdata == null) {
            return -1;
        }
        if (readdata.length < len) {
            return -1;
        }
        byte rsp[] = new byte[1024];
        byte data[] = new byte[2];
        int i = 0;
        data[i++] = (byte) (len % 256);
        // addr 0x12345 gives INS 0xB1, P1 0x23 and P2 0x45; addresses below 0x10000 keep INS 0xB0.
        byte ins = (byte) (0xB0 | (((addr >> 16) % 256) & 0x01));
        byte p1 = (byte) ((addr / 256) % 256);
        byte p2 = (byte) (addr % 256);
        int ret = exchangeDirectContact((byte) 0xFF, ins, p1, p2,
                (byte) (i % 256), data, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 2) {
            return -2;
        }
        if (rsp[ret - 2] == (byte) 0x90 && rsp[ret - 1] == (byte) 0x00) {
            if ((ret - 2) > readdata.length) {
                return -6;
            }
            System.arraycopy(rsp, 0, readdata, 0, ret - 2);
            return (ret - 2);
        }
        return -4;
    }

    /**
     * Same 17-bit addressing as the read, with bit 16 ORed into INS 0xD0, and the same 254-byte
     * length limit.
     */
    public int at24C32to1024WriteData(int addr, int len, byte[] writedata) {
        if (writedata == null) {
            return -1;
        }
        if (writedata.length < len) {
            return -1;
        }
        byte rsp[] = new byte[1024];
        byte data[] = new byte[255];
        if (len > (data.length - 1)) {
            return -1;
        }
        int i = 0;
        data[i++] = (byte) (len % 256);
        System.arraycopy(writedata, 0, data, i, len % 256);
        i += len % 256;
        byte ins = (byte) (0xD0 | (((addr >> 16) % 256) & 0x01));
        byte p1 = (byte) ((addr / 256) % 256);
        byte p2 = (byte) (addr % 256);
        int ret = exchangeDirectContact((byte) 0xFF, ins, p1, p2,
                (byte) (i % 256), data, rsp);
        if (ret < 0) {
            return ret;
        }
        if (ret < 2) {
            return -2;
        }
        if (rsp[ret - 2] == (byte) 0x90 && rsp[ret - 1] == (byte) 0x00) {
            return 0;
        }
        return -4;
    }

    /**
     * Returns the ATR from Reader.power, or null when the library throws ReaderException; the
     * polling loops above treat null as not powered yet.
     */
    public byte[] power(int slotNum, int action) {
        byte[] atr = null;
        try {
            atr = mReader.power(slotNum, action);
        } catch (ReaderException e) {
            e.printStackTrace();
            return null;
        }
        return atr;
    }

    private int getNumSlots() {
        return mReader.getNumSlots();
    }

    /**
     * Used by getType; the name comes from the library as it is.
     */
    private String getReaderName() {
        return mReader.getReaderName();
    }

    /**
     * Any exception is turned into null, which iso14443ARats reports as -2.
     */
    private byte[] getAtr(int slotNum) {
        try {
            return mReader.getAtr(slotNum);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns 0 when the library throws ReaderException; every caller treats a result of 0 or less
     * as failure.
     */
    private int setProtocol(int slotNum, int preferredProtocols) {
        try {
            return mReader.setProtocol(slotNum, preferredProtocols);
        } catch (ReaderException e) {
            e.printStackTrace();
            return 0;
        }
    }

    private int getProtocol(int slotNum) {
        try {
            return mReader.getProtocol(slotNum);
        } catch (Exception e) {
            return -2;
        }
    }

    /**
     * Any exception gives -2, which falls under the "state 1 or less" no-card test used by every
     * caller.
     */
    private int getState(int slotNum) {
        try {
            return mReader.getState(slotNum);
        } catch (Exception e) {
            return -2;
        }
    }

    // Status 0x61 fetches the remaining data with GET RESPONSE; status 0x6C resends the command
    // with the length the card gave.
    private int transmit(int slotNum, byte[] sendBuffer, int sendBufferLength,
                         byte[] recvBuffer, int recvBufferLength) {
        try {
            // Makes up to 3 attempts. Only a 6C xx status leads to another attempt, and it resends
            // the command with its last byte (Le) set to xx.
            for (int i = 0; i < 3; i++) {
                int ret = mReader.transmit(slotNum, sendBuffer, sendBufferLength,
                        recvBuffer, recvBufferLength);
                if (ret < 2) {
                    return -2;
                }
                // A two-byte answer holds only a status word: 6C ends this loop for the outer
                // resend, 61 fetches more data, and any other word is returned as it is.
                while(ret == 2) {
                    if (recvBuffer[0] == (byte) 0x6C) {
                        break;
                    } else if (recvBuffer[0] == (byte) 0x61) {
                        // GET RESPONSE 00 C0 00 00 xx asks for the xx bytes the card announced,
                        // reusing recvBuffer for the answer.
                        byte cmd[] = new byte[5];
                        cmd[0] = 0x00;
                        cmd[1] = (byte)0xC0;
                        cmd[2] = 0x00;
                        cmd[3] = 0x00;
                        cmd[4] = recvBuffer[1];
                        ret = mReader.transmit(slotNum, cmd, cmd.length,
                                recvBuffer, recvBufferLength);
                        if (ret < 2) {
                            return -2;
                        }
                        // If GET RESPONSE again returns only a status word, the loop checks it
                        // once more, so chained 61 answers are followed and 6C sends control to
                        // the resend.
                        if (ret == 2) {
                            continue;
                        }
                        break;
                    } else {
                        break;
                    }
                }
                if (ret == 2 && recvBuffer[0] == (byte) 0x6C) {
                    // The command is cloned before its last byte is changed, so the caller's array
                    // is left as it was; 00 B0 00 00 00 answered with 6C 10 is resent as 00 B0 00
                    // 00 10.
                    sendBuffer = sendBuffer.clone();
                    sendBuffer[sendBufferLength - 1] = recvBuffer[1];
                    continue;
                }
                return ret;
            }
            return -2;
        } catch (ReaderException e) {
            e.printStackTrace();
            return -2;
        }
    }

    /**
     * Passes the frame through Reader.control and returns its byte count; a ReaderException
     * becomes -2.
     */
    private int control(int slotNum, int controlCode, byte[] inBuffer,
                        int inBufferLength, byte[] outBuffer, int outBufferLength) {
        try {
            return mReader.control(slotNum, controlCode, inBuffer,
                    inBufferLength, outBuffer, outBufferLength);
        } catch (ReaderException e) {
            e.printStackTrace();
            return -2;
        }

    }

    /**
     * Checks the arguments and sends the raw command to slot 1, the contactless slot.
     */
    private int exchangeDirect(byte[] cmd, int cmdlen, byte[] rsp) {
        if (cmd == null || cmdlen <= 0) {
            return -1;
        }
        if (cmd.length < cmdlen) {
            return -1;
        }
        if (rsp == null) {
            return -1;
        }
        return transmit(1, cmd, cmdlen, rsp, rsp.length);
    }

    /**
     * Sends the raw command to slot 2, used by iso7816APDU for index 2.
     */
    private int exchangeDirectSAM(byte[] cmd, int cmdlen, byte[] rsp) {
        if (cmd == null || cmdlen <= 0) {
            return -1;
        }
        if (cmd.length < cmdlen) {
            return -1;
        }
        if (rsp == null) {
            return -1;
        }
        return transmit(2, cmd, cmdlen, rsp, rsp.length);
    }

    /**
     * Sends the raw command to slot 0, used by iso7816APDU for index 0.
     */
    private int exchangeDirectCPU(byte[] cmd, int cmdlen, byte[] rsp) {
        if (cmd == null || cmdlen <= 0) {
            return -1;
        }
        if (cmd.length < cmdlen) {
            return -1;
        }
        if (rsp == null) {
            return -1;
        }
        return transmit(0, cmd, cmdlen, rsp, rsp.length);
    }

    /**
     * Builds CLA INS P1 P2 followed by the first iLc bytes of iData in a 255-byte buffer and sends
     * it with transmit on slot 0; iLc is read as unsigned.
     */
    private int exchangeDirectContact(byte iClass, byte iINS, byte iP1, byte iP2, byte iLc,
                                      byte[] iData, byte[] rsp) {
        byte cmd[] = new byte[255];
        int len = 0;
        if (rsp == null) {
            return -1;
        }
        cmd[len++] = iClass;
        cmd[len++] = iINS;
        cmd[len++] = iP1;
        cmd[len++] = iP2;
        // When iLc is 0, only the 4-byte header is sent.
        if (iData != null && iLc != 0) {
            // A frame above 255 bytes would overflow cmd, so it is rejected with -1; with the
            // 4-byte header this allows at most 251 data bytes.
            if ((len+(iLc & 0xFF)) > 255) {
                return -1;
            }
            System.arraycopy(iData, 0, cmd, len, iLc & 0xFF);
            len += iLc & 0xFF;
        }
        return transmit(0, cmd, len, rsp, rsp.length);
    }

    /**
     * Builds the escape frame the same way as exchangeDirectContact but sends it with
     * Reader.control on slot 0 using control code 3500.
     */
    private int exchangeDirectControl(byte iClass, byte iINS, byte iP1, byte iP2, byte iLc,
                                      byte[] iData, byte[] rsp) {
        byte cmd[] = new byte[255];
        int len = 0;
        if (rsp == null) {
            return -1;
        }
        cmd[len++] = iClass;
        cmd[len++] = iINS;
        cmd[len++] = iP1;
        cmd[len++] = iP2;
        if (iData != null && iLc != 0) {
            if ((len+(iLc & 0xFF)) > 255) {
                return -1;
            }
            System.arraycopy(iData, 0, cmd, len, iLc & 0xFF);
            len += iLc & 0xFF;
        }
        // Every reader-setting command uses this call, and its answers carry the E1 00 00 00
        // prefix checked by the callers.
        return control(0, 3500, cmd, len, rsp, rsp.length);
    }

    /**
     * Same frame construction, sent with control code 3500 to slot 1; callers check its answers
     * for a trailing 90 00 status word instead of the escape prefix.
     */
    private int exchangeDirectMifareControl(byte iClass, byte iINS, byte iP1, byte iP2,
                                      byte iLc, byte[] iData, byte[] rsp) {
        byte cmd[] = new byte[255];
        int len = 0;
        if (rsp == null) {
            return -1;
        }
        cmd[len++] = iClass;
        cmd[len++] = iINS;
        cmd[len++] = iP1;
        cmd[len++] = iP2;
        if (iData != null && iLc != 0) {
            if ((len+(iLc & 0xFF)) > 255) {
                return -1;
            }
            System.arraycopy(iData, 0, cmd, len, iLc & 0xFF);
            len += iLc & 0xFF;
        }
        return control(1, 3500, cmd, len, rsp, rsp.length);
    }

}
