/*
 * Puts three USB card-reader drivers (Acr1281U, Um002, T10) behind one set of int-returning calls.
 * The calls cover contactless ISO 14443 A/B and ISO 15693 cards, contact slots with ISO 7816
 * APDUs, several memory-card families and a magnetic stripe. open probes the drivers in a fixed
 * order and records the first that answers in the static SunmiReaderMode. Every other method
 * branches on that mode and either forwards to the matching driver, translates the arguments
 * first, or returns RFID_ERR_NOTSUPPORT. The drivers, the mode and the cached Um002 protocol
 * setting are static and shared by all instances, while a stored block key lives in each instance.
 * open must succeed first; before that, and after close or a failed isOpen, the calls return -1.
 */
package com.sunmi.reader.usbhid;

import android.content.Context;
import android.os.SystemClock;

public class SunmiReader {
    /**
     * These values are compared against SunmiReaderMode in every method. READER_TYPE_NONE means no
     * driver is open, which sends each method to its final return -1 unless a parameter check
     * fails first.
     */
    private static final byte READER_TYPE_NONE = 0;
    private static final byte READER_TYPE_ACR1281U = 1;
    private static final byte READER_TYPE_UM002 = 2;
    private static final byte READER_TYPE_SUNMI_T10 = 3;
    private static final byte READER_TYPE_SUNMI_L11 = 4;

    /**
     * Several codes share a value. PARAM, DEVOPENED, AUTHFAILED and CHECKFAILED are all -1, the
     * same value returned when no reader is open. DEVOPENFAILED and NOTAG are both -2. A caller
     * can tell these apart only by which method returned them.
     */
    private static final int RFID_ERR_PARAM = -1;
    private static final int RFID_ERR_DEVOPENED = -1;
    private static final int RFID_ERR_AUTHFAILED = -1;
    private static final int RFID_ERR_CHECKFAILED = -1;
    private static final int RFID_ERR_DEVOPENFAILED = -2;
    private static final int RFID_ERR_NOTAG = -2;
    private static final int RFID_ERR_BUFFERTOOSMALL = -6;
    private static final int RFID_ERR_NOTSUPPORT = -7;

    /**
     * Static record of which protocol configuration was last written to the Um002 reader. It is 0
     * for none (set by open and close), 1 for ISO 15693, 2 for ISO 14443 A, 3 for ISO 14443 B and
     * 4 for felicaCheckCard. The check-card methods rewrite the configuration only when this
     * differs from the value they need.
     */
    private static byte um002workmode = 0;
    /**
     * Block key stored by iso14443AM1Auth in Um002 mode and sent with every later block or value
     * request. It stays null until that call, and those requests then return RFID_ERR_AUTHFAILED.
     * It belongs to this instance, and close does not clear it.
     */
    private byte[] key = null;
    /**
     * Command byte, 0x60 or 0x61, derived from the keytype argument of iso14443AM1Auth and sent
     * with key in Um002 mode.
     */
    private byte keytype;
    /**
     * Selects which driver every method dispatches to. Only open() sets a non-NONE value, and
     * it never sets READER_TYPE_SUNMI_L11, so no L11 branch is ever taken.
     */
    private static byte SunmiReaderMode = READER_TYPE_NONE;
    /**
     * Driver handles shared by all instances. After open, close or a failing isOpen, at most one
     * is non-null, and it is the one named by SunmiReaderMode.
     */
    private static Acr1281U acr1281U = null;
    private static Um002 um002 = null;
    private static T10 t10 = null;

    /**
     * Returns 0 when a reader is found. If an existing driver still reports open, it returns
     * RFID_ERR_DEVOPENED at once without probing. Drivers that exist but no longer report open are
     * closed and dropped first. The drivers are then tried in the order Acr1281U, Um002, T10, and
     * the first whose open returns 0 must also pass a first command. If that command fails, the
     * method returns RFID_ERR_DEVOPENFAILED and does not try the remaining drivers.
     */
    public int open(Context context){
        if(acr1281U != null){
            if(acr1281U.isOpen()){
                return RFID_ERR_DEVOPENED;
            }
            acr1281U.close();
            acr1281U = null;
        }

        if(um002 != null){
            if(um002.isOpen()){
                return RFID_ERR_DEVOPENED;
            }
            um002.close();
            um002 = null;
        }

        if(t10 != null){
            if(t10.isOpen()){
                return RFID_ERR_DEVOPENED;
            }
            t10.close();
            t10 = null;
        }

        // Each probe builds a fresh driver. A failed open only drops the reference, while a failed
        // first command closes the driver before dropping it.
        acr1281U = new Acr1281U();
        if(acr1281U.open(context) == 0){
            // Switching the antenna on (argument 1) also serves as the check that the device
            // answers commands.
            int ret = acr1281U.antennaControl((byte)1);
            if(ret < 0){
                acr1281U.close();
                acr1281U = null;
                return RFID_ERR_DEVOPENFAILED;
            }
            SunmiReaderMode = READER_TYPE_ACR1281U;
            return 0;
        }
        acr1281U = null;

        um002 = new Um002();
        if(um002.open(context) == 0){
            // The Um002 probe checks the device by switching RF on with ctrlRf(1).
            int ret = um002.ctrlRf((byte)1);
            if(ret < 0){
                um002.close();
                um002 = null;
                return RFID_ERR_DEVOPENFAILED;
            }
            // Clearing the cached protocol forces the next Um002 check-card call to write its
            // configuration.
            um002workmode = 0x00;
            SunmiReaderMode = READER_TYPE_UM002;
            return 0;
        }
        um002 = null;

        t10 = new T10();
        if(t10.open(context) == 0){
            // T10 is checked with an RF reset rather than an antenna command.
            int ret = t10.rfReset();
            if(ret < 0){
                t10.close();
                t10 = null;
                return RFID_ERR_DEVOPENFAILED;
            }
            SunmiReaderMode = READER_TYPE_SUNMI_T10;
            return 0;
        }
        t10 = null;

        // Reached only after all three driver opens returned non-zero. Clearing the mode makes
        // every later call return -1.
        SunmiReaderMode = READER_TYPE_NONE;
        return RFID_ERR_DEVOPENFAILED;
    }

    /**
     * Closes whichever driver exists, drops it and sets the mode to NONE. With nothing open it
     * only sets the mode. The per-instance key and keytype are kept.
     */
    public void close(){
        if(acr1281U != null){
            acr1281U.close();
            acr1281U = null;
        }

        if(um002 != null){
            um002.close();
            um002 = null;
            // um002workmode is cleared so that a later open starts with no cached Um002
            // configuration.
            um002workmode = 0x00;
        }

        if(t10 != null){
            t10.close();
            t10 = null;
        }

        SunmiReaderMode = READER_TYPE_NONE;
    }

    /**
     * Checks the link by sending a real command, not just by reading a flag: antenna on for
     * Acr1281U, RF on for Um002, hardware version for T10. Any failure closes and drops the driver
     * and sets the mode to NONE, so later calls return -1 until open succeeds again. With no
     * reader open it returns false and changes nothing.
     */
    public boolean isOpen(){
        if(SunmiReaderMode == READER_TYPE_ACR1281U){
            if(!acr1281U.isOpen()){
                SunmiReaderMode = READER_TYPE_NONE;
                acr1281U.close();
                acr1281U = null;
                return false;
            }
            // This sends antenna-on again, so an antenna switched off with controlRf(0) is
            // switched back on by this check.
            int ret = acr1281U.antennaControl((byte)1);
            if(ret < 0){
                SunmiReaderMode = READER_TYPE_NONE;
                acr1281U.close();
                acr1281U = null;
                return false;
            }
            return true;
        }
        if(SunmiReaderMode == READER_TYPE_UM002) {
            if (!um002.isOpen()) {
                SunmiReaderMode = READER_TYPE_NONE;
                um002.close();
                um002 = null;
                return false;
            }
            // As with Acr1281U, the check sends RF-on, which undoes an earlier controlRf(0).
            int ret = um002.ctrlRf((byte) 1);
            if (ret < 0) {
                SunmiReaderMode = READER_TYPE_NONE;
                um002.close();
                um002 = null;
                return false;
            }
            return true;
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_T10) {
            if (!t10.isOpen()) {
                SunmiReaderMode = READER_TYPE_NONE;
                t10.close();
                t10 = null;
                return false;
            }
            // Scratch buffer for the T10 query; only the sign of the result is used.
            byte[] version = new byte[32];
            int ret = t10.getHardwareVersion(version);
            if (ret < 0) {
                SunmiReaderMode = READER_TYPE_NONE;
                t10.close();
                t10 = null;
                return false;
            }
            return true;
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_L11) {      //L11
            return false;
        }
        return false;
    }

    /**
     * Only Um002 and T10 have a reset here. Acr1281U reports NOTSUPPORT, and with no reader open
     * the result is -1.
     */
    public int reset(){
        if(SunmiReaderMode == READER_TYPE_ACR1281U){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_UM002){
            return um002.reset();
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_T10){
            return t10.reset();
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_L11){      //L11
            return -1;
        }
        return -1;
    }

    /**
     * Only T10 supports this, through its softwareReset.
     */
    public int systemReset(){
        if(SunmiReaderMode == READER_TYPE_ACR1281U){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_UM002){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_T10){
            return t10.softwareReset();
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_L11){      //L11
            return -1;
        }
        return -1;
    }

    /**
     * Only T10 has an on/off beep; the other drivers return NOTSUPPORT.
     */
    public int beep(boolean beep){
        if(SunmiReaderMode == READER_TYPE_ACR1281U){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_UM002){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_T10){
            return t10.beep(beep);
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_L11){      //L11
            return -1;
        }
        return -1;
    }

    /**
     * T10 receives time unchanged, Acr1281U a reduced single byte, and Um002 is not supported.
     */
    public int beepTime(char time){
        if(SunmiReaderMode == READER_TYPE_ACR1281U){
            // Acr1281U takes one byte, so time is divided by 10 and wrapped into 0..255. For
            // example, time 1000 sends 100, while 2570 gives 257 and sends 1.
            return acr1281U.beepTime((byte)((time/10)%256));
        }
        if(SunmiReaderMode == READER_TYPE_UM002){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_T10){
            return t10.beepTime(time);
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_L11){      //L11
            return -1;
        }
        return -1;
    }

    /**
     * On Acr1281U, index is ignored and the green and red LEDs both follow mode. T10 switches only
     * the LED chosen by index.
     */
    public int led(byte index, boolean mode){
        if(SunmiReaderMode == READER_TYPE_ACR1281U){
            Acr1281ULedStatus status = new Acr1281ULedStatus();
            if(mode){
                status.green = 0x01;
                status.red = 0x01;
            }else{
                status.green = 0x00;
                status.red = 0x00;
            }
            return acr1281U.setLedStatus(status);
        }
        if(SunmiReaderMode == READER_TYPE_UM002){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_T10){
            return t10.led(index, mode);
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_L11){      //L11
            return -1;
        }
        return -1;
    }

    /**
     * Only T10 can make an LED twinkle.
     */
    public int ledTwinkle(byte index){
        if(SunmiReaderMode == READER_TYPE_ACR1281U){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_UM002){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_T10){
            return t10.ledTwinkle(index);
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_L11){      //L11
            return -1;
        }
        return -1;
    }

    /**
     * 0 switches the field off, while 1 and 2 both switch it on: antenna on for Acr1281U, RF reset
     * for T10. Um002 receives mode unchanged. On Acr1281U and T10, any other mode matches no
     * branch and ends at the final return -1.
     */
    public int controlRf(byte mode){
        if(SunmiReaderMode == READER_TYPE_ACR1281U){
            if(mode == 0){
                return acr1281U.antennaControl((byte)0);
            }else if(mode == 1){
                return acr1281U.antennaControl((byte)1);
            }else if(mode == 2){
                return acr1281U.antennaControl((byte)1);
            }
        }
        if(SunmiReaderMode == READER_TYPE_UM002){
            return um002.ctrlRf(mode);
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_T10){
            if(mode == 0){
                return t10.rfClose();
            }else if(mode == 1){
                return t10.rfReset();
            }else if(mode == 2){
                return t10.rfReset();
            }
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_L11){      //L11
            return -1;
        }
        return -1;
    }

    /**
     * type must hold at least 50 bytes, matching the 50-byte Um002 version buffers that are copied
     * into it. The result is the number of bytes written.
     */
    public int getReaderType(byte[] type){
        if(type == null) {
            return RFID_ERR_PARAM;
        }
        if(type.length < 50){
            return RFID_ERR_PARAM;
        }

        if(SunmiReaderMode == READER_TYPE_ACR1281U){
            return acr1281U.getType(type);
        }
        if(SunmiReaderMode == READER_TYPE_UM002){
            // getVersion fills type, sv and hv at once. Only type and typelen are copied out here.
            // The software- and hardware-version methods repeat the same call and keep a different
            // field.
            Um002Version version = new Um002Version();
            version.type = new byte[50];
            version.sv = new byte[50];
            version.hv = new byte[50];
            int ret = um002.getVersion(version);
            if(ret < 0){
                return ret;
            }
            System.arraycopy(version.type, 0, type, 0, version.typelen);
            return  version.typelen;
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_T10){
            // T10 is not queried: three ASCII bytes are written and 3 returned.
            byte[] tmp = new byte[]{'T','1','0'};
            System.arraycopy(tmp, 0, type, 0, tmp.length);
            return tmp.length;
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_L11){      //L11
            return -1;
        }
        return -1;
    }

    /**
     * Same 50-byte minimum as getReaderType. Acr1281U fills sv itself, Um002 copies its sv field,
     * and T10 reports its boot version.
     */
    public int getReaderSoftwareVersion(byte[] sv){
        if(sv == null) {
            return RFID_ERR_PARAM;
        }
        if(sv.length < 50){
            return RFID_ERR_PARAM;
        }

        if(SunmiReaderMode == READER_TYPE_ACR1281U){
            return acr1281U.getVersion(sv);
        }
        if(SunmiReaderMode == READER_TYPE_UM002){
            Um002Version version = new Um002Version();
            version.type = new byte[50];
            version.sv = new byte[50];
            version.hv = new byte[50];
            int ret = um002.getVersion(version);
            if(ret < 0){
                return ret;
            }
            System.arraycopy(version.sv, 0, sv, 0, version.svlen);
            return  version.svlen;
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_T10){
            // All 48 buffer bytes are copied and 48 returned, whatever count getBootVersion gave.
            // Bytes the driver did not write stay zero from the allocation.
            byte[] version = new byte[48];
            int ret = t10.getBootVersion(version);
            if(ret < 0){
                return ret;
            }
            System.arraycopy(version, 0, sv, 0, version.length);
            return version.length;
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_L11){      //L11
            return -1;
        }
        return -1;
    }

    /**
     * Same 50-byte minimum. Only Um002 and T10 query the device; Acr1281U returns a fixed name.
     */
    public int getReaderHardwareVersion(byte[] hv){
        if(hv == null) {
            return RFID_ERR_PARAM;
        }
        if(hv.length < 50){
            return RFID_ERR_PARAM;
        }

        if(SunmiReaderMode == READER_TYPE_ACR1281U){
            // Acr1281U is not queried: a fixed 12-byte ASCII name is copied and 12 returned.
            byte[] version = {'A','C','S',' ','A','C','R','1','2','8','1','U'};
            if(version.length > hv.length){
                return RFID_ERR_BUFFERTOOSMALL;
            }
            System.arraycopy(version, 0, hv, 0, version.length);
            return version.length;
        }
        if(SunmiReaderMode == READER_TYPE_UM002){
            Um002Version version = new Um002Version();
            version.type = new byte[50];
            version.sv = new byte[50];
            version.hv = new byte[50];
            int ret = um002.getVersion(version);
            if(ret < 0){
                return ret;
            }
            System.arraycopy(version.hv, 0, hv, 0, version.hvlen);
            return  version.hvlen;
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_T10){
            // Unlike the boot-version path, only ret bytes are copied and ret is returned as the
            // length.
            byte[] version = new byte[32];
            int ret = t10.getHardwareVersion(version);
            if(ret < 0){
                return ret;
            }
            System.arraycopy(version, 0, hv, 0, ret);
            return ret;
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_L11){      //L11
            return -1;
        }
        return -1;
    }

    /**
     * Only Um002 supports ISO 15693. The first call after open, or after another protocol's
     * check-card call, writes a configuration with workMode 0x00 and records um002workmode 1.
     * Later calls go straight to reading the UID. A failed setConfig returns its error and leaves
     * um002workmode unchanged, so the next call tries again.
     */
    public int iso15693CheckCard(boolean mode, byte[] uid) {
        if(SunmiReaderMode == READER_TYPE_ACR1281U){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_UM002){
            if(um002workmode != 1){
                // The four check-card configurations differ only in workMode: 0x00 here, 0x10 for
                // 14443 A, 0x20 for 14443 B and 0x30 for felicaCheckCard.
                Um002Config config = new Um002Config();
                config.workMode = 0x00;
                config.cmdMode = 0x01;
                config.uidSendMode = 0x01;
                config.beepStatus = 0x01;
                config.tagStatus = 0x01;
                config.afiCtrl = 0x00;
                config.readerAddr = 0x01;
                config.baudrate = 0x05;
                config.afi = 0x01;
                int ret = um002.setConfig(config);
                if(ret < 0){
                    return ret;
                }
                um002workmode = 1;
            }
            return um002.iso15693GetUid(mode, uid);
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_T10){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_L11){      //L11
            return -1;
        }
        return -1;
    }

    /**
     * The ISO 15693 block and tag calls below pass straight to Um002. They do not check
     * um002workmode, so they run in whichever configuration the last check-card call wrote.
     */
    public int iso15693ReadBlock(byte[] uid, byte addr, byte[] block){
        if(SunmiReaderMode == READER_TYPE_ACR1281U){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_UM002){
            return um002.iso15693ReadBlock(uid, addr, block);
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_T10){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_L11){      //L11
            return -1;
        }
        return -1;
    }

    /**
     * Um002 only; uid, addr and block are forwarded unchanged.
     */
    public int iso15693WriteBlock(byte[] uid, byte addr, byte[] block){
        if(SunmiReaderMode == READER_TYPE_ACR1281U){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_UM002){
            return um002.iso15693WriteBlock(uid, addr, block);
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_T10){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_L11){      //L11
            return -1;
        }
        return -1;
    }

    /**
     * Um002 only, like the other ISO 15693 tag calls.
     */
    public int iso15693LockBlock(byte[] uid, byte addr){
        if(SunmiReaderMode == READER_TYPE_ACR1281U){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_UM002){
            return um002.iso15693LockBlock(uid, addr);
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_T10){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_L11){      //L11
            return -1;
        }
        return -1;
    }

    /**
     * Um002 only; afi is forwarded as given.
     */
    public int iso15693WriteAfi(byte[] uid, byte afi){
        if(SunmiReaderMode == READER_TYPE_ACR1281U){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_UM002){
            return um002.iso15693WriteAfi(uid, afi);
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_T10){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_L11){      //L11
            return -1;
        }
        return -1;
    }

    /**
     * Um002 only.
     */
    public int iso15693LockAfi(byte[] uid){
        if(SunmiReaderMode == READER_TYPE_ACR1281U){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_UM002){
            return um002.iso15693LockAfi(uid);
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_T10){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_L11){      //L11
            return -1;
        }
        return -1;
    }

    /**
     * Um002 only; dsfid is forwarded as given.
     */
    public int iso15693WriteDsfid(byte[] uid, byte dsfid){
        if(SunmiReaderMode == READER_TYPE_ACR1281U){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_UM002){
            return um002.iso15693WriteDsfid(uid, dsfid);
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_T10){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_L11){      //L11
            return -1;
        }
        return -1;
    }

    /**
     * Um002 only.
     */
    public int iso15693LockDsfid(byte[] uid){
        if(SunmiReaderMode == READER_TYPE_ACR1281U){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_UM002){
            return um002.iso15693LockDsfid(uid);
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_T10){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_L11){      //L11
            return -1;
        }
        return -1;
    }


    /**
     * Um002 answers through iso15693ReadTagInfo, which fills info; the other drivers return
     * NOTSUPPORT.
     */
    public int iso15693ReadSystemInfo(byte[] uid, ISO15693Info info){
        if(SunmiReaderMode == READER_TYPE_ACR1281U){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_UM002){
            return um002.iso15693ReadTagInfo(uid, info);
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_T10){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_L11){      //L11
            return -1;
        }
        return -1;
    }

    /**
     * Um002 only, with cmd, cmdlen and rsp passed through unchanged.
     */
    public int iso15693Dtu(byte[] cmd, int cmdlen, byte[] rsp){
        if(SunmiReaderMode == READER_TYPE_ACR1281U){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_UM002){
            return um002.iso15693Dtu(cmd, cmdlen, rsp);
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_T10){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_L11){      //L11
            return -1;
        }
        return -1;
    }

    /**
     * uid must be exactly 10 bytes, the longest UID the T10 path builds, and type exactly 2.
     * Acr1281U forwards directly. Um002 first switches to the ISO 14443 A configuration
     * (um002workmode 2), as iso15693CheckCard does for its mode. On T10, a single-size UID is read
     * with one anticollision and select at level 0x93. Double and triple sizes go through a retry
     * loop that rebuilds the UID level by level. The result is the UID length.
     */
    public int iso14443ACheckCard(boolean mode, byte[] uid, byte[] type) {
        if(uid == null) {
            return RFID_ERR_PARAM;
        }
        if(uid.length != 10) {
            return RFID_ERR_PARAM;
        }
        if(type == null) {
            return RFID_ERR_PARAM;
        }
        if(type.length != 2) {
            return RFID_ERR_PARAM;
        }

        if(SunmiReaderMode == READER_TYPE_ACR1281U){
            return acr1281U.iso14443ACheckCard(uid, type);
        }
        if(SunmiReaderMode == READER_TYPE_UM002){
            if(um002workmode != 2){
                Um002Config config = new Um002Config();
                config.workMode = 0x10;
                config.cmdMode = 0x01;
                config.uidSendMode = 0x01;
                config.beepStatus = 0x01;
                config.tagStatus = 0x01;
                config.afiCtrl = 0x00;
                config.readerAddr = 0x01;
                config.baudrate = 0x05;
                config.afi = 0x01;
                int ret = um002.setConfig(config);
                if(ret < 0){
                    return ret;
                }
                um002workmode = 2;
            }
            return um002.iso14443ACheckCard(mode, uid, type);
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_T10){
            byte[] guid = new byte[10];
            // The first scan fills type with the card's ATQA bytes, whose bits decide whether a
            // plain level-1 read is enough.
            int ret = t10.iso14443AScanf(mode, type);
            if(ret < 0){
                return ret;
            }
            if((type[0] & 0x1F) == 0){      //no tag, can not recognize type, can not continue
                return RFID_ERR_NOTAG;
            }

            if((type[0] & 0xC0) == 0x00){       //cl1
                // At level 0x93 the anticollision writes straight into uid. After the select at
                // the same level, its byte count is returned as the UID length.
                int guidlen = t10.iso14443AAntiCollision((byte)0x93, uid);
                if(guidlen < 0){
                    return guidlen;
                }

                ret = t10.iso14443ASelect((byte)0x93);
                if(ret < 0){
                    return ret;
                }

                return guidlen;
            }

            // Top bits 01 (double size) or 10 (triple size) take the multi-level loop below. The
            // reserved 11 is reported as NOTAG.
            if((type[0] & 0xC0) != 0x40 && (type[0] & 0xC0) != 0x80){      //cl1 and cl2 not exists
                return RFID_ERR_NOTAG;
            }

            // Each step has its own failure counter: scan, each anticollision level and each
            // select level. Each counter resets to 0 on success, and the loop makes at most 5
            // passes. So a counter reaches 5 and returns its error only when that same step fails
            // on all 5 passes. If the passes keep ending in continue without that, the loop ends
            // and the method falls through to the final return -1.
            int i = 0;
            int tagcheckcnt = 0;
            int cl1cnt = 0;
            int cl2cnt = 0;
            int cl3cnt = 0;
            int cl1selcnt = 0;
            int cl2selcnt = 0;
            int cl3selcnt = 0;
            int guidlen = 0;
            int selret;
            for(i=0; i<5; i++) {
                // Every pass starts with an RF reset and a 20 ms pause, then rescans and restarts
                // anticollision from level 1. Bytes left in uid by an earlier pass are overwritten
                // from index 0.
                ret = t10.rfReset();
                if(ret < 0){
                    return ret;
                }
                SystemClock.sleep(20);
                ret = t10.iso14443AScanfDtu(mode, type);
                if (ret < 0) {
                    tagcheckcnt++;
                    if (tagcheckcnt >= 5) {
                        return ret;
                    } else {
                        continue;
                    }
                } else {
                    tagcheckcnt = 0;
                }

                if ((type[0] & 0x1F) == 0) {      //no tag, can not recognize type, can not continue
                    return RFID_ERR_NOTAG;
                }

                if ((type[0] & 0xC0) != 0x40 && (type[0] & 0xC0) != 0x80) {      //cl1 and cl2 not exists
                    // If the rescan now reports a single-size UID, the pass is repeated without
                    // counting a failure; five such passes end at the final return -1.
                    if ((type[0] & 0xC0) == 0x00) {        //only cl1, retry
                        continue;
                    } else {
                        return RFID_ERR_NOTAG;
                    }
                }

                // The level-1 anticollision fills the scratch guid and returns its byte count.
                // Select takes that count as a byte length (ret % 256).
                ret = t10.iso14443AAntiCollisionDtu((byte) 0x93, guid);
                if (ret < 0) {
                    cl1cnt++;
                    if (cl1cnt >= 5) {
                        return ret;
                    } else {
                        continue;
                    }
                } else {
                    cl1cnt = 0;
                }

                // selret is both the failure test, when negative, and the completion flag: a
                // select returning 0 ends the UID at this level.
                selret = t10.iso14443ASelectDtu((byte) 0x93, guid, (byte) (ret % 256));
                if (selret < 0) {
                    cl1selcnt++;
                    if (cl1selcnt >= 5) {
                        return selret;
                    } else {
                        continue;
                    }
                } else {
                    cl1selcnt = 0;
                }
                guidlen = ret;
                System.arraycopy(guid, 0, uid, 0, guidlen);

                if (selret != 0) {      //uid not complete, cl2 exists
                    // Level 0x95 reuses guid. The level-1 bytes are already saved in uid, so
                    // overwriting guid loses nothing.
                    ret = t10.iso14443AAntiCollisionDtu((byte) 0x95, guid);
                    if (ret < 0) {
                        cl2cnt++;
                        if (cl2cnt >= 5) {
                            return ret;
                        } else {
                            continue;
                        }
                    } else {
                        cl2cnt = 0;
                    }

                    selret = t10.iso14443ASelectDtu((byte) 0x95, guid, (byte) (ret % 256));
                    if (selret < 0) {
                        cl2selcnt++;
                        if (cl2selcnt >= 5) {
                            return selret;
                        } else {
                            continue;
                        }
                    } else {
                        cl2selcnt = 0;
                    }
                    // Level-2 bytes are appended after level 1; with 4 bytes each, guidlen becomes
                    // 8.
                    System.arraycopy(guid, 0, uid, guidlen, ret);
                    guidlen += ret;

                    if (selret != 0) {      //uid not complete, cl3 exists
                        // Level 0x97 again reuses guid and overwrites the level-2 bytes, which are
                        // already in uid.
                        ret = t10.iso14443AAntiCollisionDtu((byte) 0x97, guid);
                        if (ret < 0) {
                            cl3cnt++;
                            if (cl3cnt >= 5) {
                                return ret;
                            } else {
                                continue;
                            }
                        } else {
                            cl3cnt = 0;
                        }

                        selret = t10.iso14443ASelectDtu((byte) 0x97, guid, (byte) (ret % 256));
                        if (selret < 0) {
                            cl3selcnt++;
                            if (cl3selcnt >= 5) {
                                return selret;
                            } else {
                                continue;
                            }
                        } else {
                            cl3selcnt = 0;
                        }
                        // Both cascade tags (uid[0] and uid[4]) are dropped first, so this level's
                        // bytes fit after the 6 UID bytes of the first two levels.
                        System.arraycopy(uid, 1, uid, 0, 3);
                        System.arraycopy(uid, 5, uid, 3, 3);
                        guidlen = 6;
                        System.arraycopy(guid, 0, uid, guidlen, ret);
                        guidlen += ret;
                    }
                }

                // Removes the leading cascade byte. For example, two 4-byte levels give 8 bytes,
                // and shifting left by one leaves a 7-byte UID. Three levels already give 10 UID
                // bytes, their cascade tags dropped above.
                if(guidlen == 8){
                    guidlen--;
                    System.arraycopy(uid, 1, uid, 0, guidlen);
                }else if(guidlen == 12){
                    guidlen -= 2;
                    System.arraycopy(uid, 2, uid, 0, guidlen);
                }
                return guidlen;
            }
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_L11){      //L11
            return -1;
        }
        return -1;
    }

    /**
     * Requires a 6-byte key and keytype 0 or 1. Every driver turns keytype into command byte 0x60
     * or 0x61. Acr1281U first loads the key with arguments 0x00 and 0x20, then authenticates addr
     * passing the same 0x20. T10 authenticates in one call.
     */
    public int iso14443AM1Auth(byte keytype, byte addr, byte[] key) {
        if(key == null) {
            return RFID_ERR_PARAM;
        }
        if(key.length != 6) {
            return RFID_ERR_PARAM;
        }
        if(keytype != 0x00 && keytype != 0x01) {
            return RFID_ERR_PARAM;
        }
        if(SunmiReaderMode == READER_TYPE_ACR1281U){
            int ret = acr1281U.iso14443AM1LoadKey((byte)0x00, (byte)0x20, key);
            if(ret < 0){
                return ret;
            }
            byte type;
            if(keytype == 0x00){
                type = 0x60;
            }else{
                type = 0x61;
            }
            return acr1281U.iso14443AM1Auth(addr, type, (byte)0x20);
        }
        // Um002 does not contact the card here. addr is ignored, and 0 is returned after the key
        // and command byte are copied into this instance. Each later block or value call sends
        // them with its own request, so a wrong key shows up only when those calls fail.
        if(SunmiReaderMode == READER_TYPE_UM002){
            if(keytype == 0x00){
                this.keytype = 0x60;
            }else{
                this.keytype = 0x61;
            }
            if(this.key == null){
                this.key = new byte[6];
            }
            // The key is copied into a 6-byte field created once, so later changes to the caller's
            // array do not affect it, and each new call replaces it.
            System.arraycopy(key, 0, this.key, 0, this.key.length);
            return 0;
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_T10){
            byte type;
            if(keytype == 0x00){
                type = 0x60;
            }else{
                type = 0x61;
            }
            return t10.iso14443AM1Auth(type, addr, key);
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_L11){      //L11
            return -1;
        }
        return -1;
    }

    /**
     * Um002 needs a key stored on this instance by iso14443AM1Auth; without one the call returns
     * AUTHFAILED (-1) without contacting the reader.
     */
    public int iso14443AM1ReadBlock(byte addr, byte[] block) {
        if(SunmiReaderMode == READER_TYPE_ACR1281U){
            return acr1281U.iso14443AM1ReadBlock(addr, (byte)0x10, block);
        }
        if(SunmiReaderMode == READER_TYPE_UM002){
            if(key == null){
                return RFID_ERR_AUTHFAILED;
            }
            return um002.iso14443AM1ReadBlock(keytype, addr, key, block);
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_T10){
            return t10.iso14443AM1ReadBlock(addr, block);
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_L11){      //L11
            return -1;
        }
        return -1;
    }

    /**
     * Same key rule as the block read for Um002. Acr1281U passes the same 0x10 as its block read.
     */
    public int iso14443AM1WriteBlock(byte addr, byte[] block) {
        if(SunmiReaderMode == READER_TYPE_ACR1281U){
            return acr1281U.iso14443AM1WriteBlock(addr, (byte)0x10, block);
        }
        if(SunmiReaderMode == READER_TYPE_UM002){
            if(key == null){
                return RFID_ERR_AUTHFAILED;
            }
            return um002.iso14443AM1WriteBlock(keytype, addr, key, block);
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_T10){
            return t10.iso14443AM1WriteBlock(addr, block);
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_L11){      //L11
            return -1;
        }
        return -1;
    }

    /**
     * Value operations map to different driver codes. Acr1281U uses iso14443AM1OPValue with 0x00
     * for init, 0x01 add, 0x02 subtract and 0x03 backup. Um002 uses iso14443AM1WriteValue for init
     * and iso14443AM1OpValue with 0xC1, 0xC0 and 0xC2 for the others. T10 has one method per
     * operation.
     */
    public int iso14443AM1InitValue(byte addr, int value) {
        if(SunmiReaderMode == READER_TYPE_ACR1281U){
            // addr is passed twice: as the block to work on and as the last, target argument,
            // which backup alone changes.
            return acr1281U.iso14443AM1OPValue(addr, (byte)0x00, value, addr);
        }
        if(SunmiReaderMode == READER_TYPE_UM002){
            if(key == null){
                return RFID_ERR_AUTHFAILED;
            }
            return um002.iso14443AM1WriteValue(keytype, addr, key, value);
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_T10){
            return t10.iso14443AM1InitValue(addr, value);
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_L11){      //L11
            return -1;
        }
        return -1;
    }

    /**
     * Um002 again needs the stored key; the read value goes into the caller's M1ReadValue on every
     * driver.
     */
    public int iso14443AM1ReadValue(byte addr, M1ReadValue value) {
        if(SunmiReaderMode == READER_TYPE_ACR1281U){
            return acr1281U.iso14443AM1ReadValue(addr, value);
        }
        if(SunmiReaderMode == READER_TYPE_UM002){
            if(key == null){
                return RFID_ERR_AUTHFAILED;
            }
            return um002.iso14443AM1ReadValue(keytype, addr, key, value);
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_T10){
            return t10.iso14443AM1ReadValue(addr, value);
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_L11){      //L11
            return -1;
        }
        return -1;
    }

    public int iso14443AM1AddValue(byte addr, int value) {
        if(SunmiReaderMode == READER_TYPE_ACR1281U){
            return acr1281U.iso14443AM1OPValue(addr, (byte)0x01, value, addr);
        }
        if(SunmiReaderMode == READER_TYPE_UM002){
            if(key == null){
                return RFID_ERR_AUTHFAILED;
            }
            // For add and subtract, the result goes back to addr itself, passed as the last
            // argument.
            return um002.iso14443AM1OpValue(keytype, addr, key, value, (byte) 0xC1, addr);
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_T10){
            return t10.iso14443AM1AddValue(addr, value);
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_L11){      //L11
            return -1;
        }
        return -1;
    }

    public int iso14443AM1MinValue(byte addr, int value) {
        if(SunmiReaderMode == READER_TYPE_ACR1281U){
            return acr1281U.iso14443AM1OPValue(addr, (byte)0x02, value, addr);
        }
        if(SunmiReaderMode == READER_TYPE_UM002){
            if(key == null){
                return RFID_ERR_AUTHFAILED;
            }
            return um002.iso14443AM1OpValue(keytype, addr, key, value, (byte) 0xC0, addr);
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_T10){
            return t10.iso14443AM1MinValue(addr, value);
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_L11){      //L11
            return -1;
        }
        return -1;
    }

    /**
     * Copies the value block at addr to addrbak. The amount is not used, so 0 is passed on both
     * Acr1281U and Um002.
     */
    public int iso14443AM1BackupValue(byte addr, byte addrbak) {
        if(SunmiReaderMode == READER_TYPE_ACR1281U){
            return acr1281U.iso14443AM1OPValue(addr, (byte)0x03, 0, addrbak);
        }
        if(SunmiReaderMode == READER_TYPE_UM002){
            if(key == null){
                return RFID_ERR_AUTHFAILED;
            }
            return um002.iso14443AM1OpValue(keytype, addr, key, 0, (byte) 0xC2, addrbak);
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_T10){
            return t10.iso14443AM1BackupValue(addr, addrbak);
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_L11){      //L11
            return -1;
        }
        return -1;
    }

    /**
     * Acr1281U passes 0x04 here where its other block calls pass 0x10. Um002 needs no stored key
     * for these reads and writes.
     */
    public int iso14443AM0ReadBlock(byte addr, byte[] block) {
        if(SunmiReaderMode == READER_TYPE_ACR1281U){
            return acr1281U.iso14443AM0ReadBlock(addr, (byte)0x04, block);
        }
        if(SunmiReaderMode == READER_TYPE_UM002){
            return um002.iso14443AM0ReadBlock(addr, block);
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_T10){
            return t10.iso14443AM1ReadBlock(addr, block);        //T10 uses the M1 block read for M0
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_L11){      //L11
            return -1;
        }
        return -1;
    }

    public int iso14443AM0WriteBlock(byte addr, byte[] block) {
        if(SunmiReaderMode == READER_TYPE_ACR1281U){
            return acr1281U.iso14443AM0WriteBlock(addr, (byte)0x04, block);
        }
        if(SunmiReaderMode == READER_TYPE_UM002){
            return um002.iso14443AM0WriteBlock(addr, block);
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_T10){
            return t10.iso14443AM1WriteBlock(addr, block);         //T10 uses the M1 block write for M0
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_L11){      //L11
            return -1;
        }
        return -1;
    }

    /**
     * rats must hold at least 255 bytes, matching the 255-byte buffers the T10 path copies from.
     * The result is the number of RATS bytes.
     */
    public int iso14443ARats(byte[] rats) {
        if(rats == null) {
            return RFID_ERR_PARAM;
        }
        if(rats.length < 255) {
            return RFID_ERR_PARAM;
        }

        if(SunmiReaderMode == READER_TYPE_ACR1281U){
            return acr1281U.iso14443ARats(rats);
        }
        if(SunmiReaderMode == READER_TYPE_UM002){
            return um002.iso14443ARats(rats);
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_T10){
            // T10 has no separate RATS call: iso14443Reset activates the card and reports type,
            // uid and rats together.
            T10ISO14443ResetInfo info = new T10ISO14443ResetInfo();
            info.uid = new byte[255];
            info.rats = new byte[255];
            int ret = t10.iso14443Reset(info);
            if(ret < 0){
                return ret;
            }
            // A reported type 0x0b gives NOTAG here, whereas iso14443BCheckCard rejects 0x0a.
            if(info.type == 0x0b){
                return RFID_ERR_NOTAG;
            }
            //copy rats
            System.arraycopy(info.rats, 0, rats, 0, info.ratslen);
            return info.ratslen;
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_L11){      //L11
            return -1;
        }
        return -1;
    }

    /**
     * Um002 receives index 0 for the contactless APDU. iso7816APDU sends contact-slot APDUs
     * through the same driver method with non-zero indexes.
     */
    public int iso14443AAPDU(byte[] cmd, int cmdlen, byte[] rsp) {
        if(SunmiReaderMode == READER_TYPE_ACR1281U){
            return acr1281U.iso14443AAPDU(cmd, cmdlen, rsp);
        }
        if(SunmiReaderMode == READER_TYPE_UM002){
            return um002.iso14443AApdu((byte)0x00, cmd, cmdlen, rsp);
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_T10){
            return t10.iso14443APDU(cmd, cmdlen, rsp);
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_L11){      //L11
            return -1;
        }
        return -1;
    }

    /**
     * Acr1281U has no halt call here. Instead power(1, 0) is sent, and success (0) is reported
     * when it returns null, -1 when it returns data. iso14443ASDsel and iso14443BHalt do the same
     * on Acr1281U.
     */
    public int iso14443AHalt() {
        if(SunmiReaderMode == READER_TYPE_ACR1281U){
            byte[] atr = acr1281U.power(1, 0);
            if(atr == null){
                return 0;
            }
            return -1;
        }
        if(SunmiReaderMode == READER_TYPE_UM002){
            return um002.iso14443AHalt();
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_T10){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_L11){      //L11
            return -1;
        }
        return -1;
    }

    /**
     * Acr1281U uses the same power(1, 0) test as iso14443AHalt; Um002 has its own call and T10
     * none.
     */
    public int iso14443ASDsel() {
        if(SunmiReaderMode == READER_TYPE_ACR1281U){
            byte[] atr = acr1281U.power(1, 0);
            if(atr == null){
                return 0;
            }
            return -1;
        }
        if(SunmiReaderMode == READER_TYPE_UM002){
            return um002.iso14443ASDsel();
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_T10){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_L11){      //L11
            return -1;
        }
        return -1;
    }

    /**
     * Um002 only; the 14443 A exchange is forwarded unchanged.
     */
    public int iso14443ADtu(byte[] cmd, int cmdlen, byte[] rsp) {
        if(SunmiReaderMode == READER_TYPE_ACR1281U){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_UM002){
            return um002.iso14443ADtu(cmd, cmdlen, rsp);
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_T10){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_L11){      //L11
            return -1;
        }
        return -1;
    }

    /**
     * Um002 only; key is passed through without a length check.
     */
    public int iso14443AAuthUltralightC(byte[] key) {
        if(SunmiReaderMode == READER_TYPE_ACR1281U){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_UM002){
            return um002.iso14443AAuthUltralightC(key);
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_T10){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_L11){      //L11
            return -1;
        }
        return -1;
    }

    /**
     * Acr1281U ignores every argument and only checks for a card. Um002 switches to the ISO 14443
     * B configuration (um002workmode 3) before selecting, and passes all four arguments.
     */
    public int iso14443BCheckCard(byte mode, byte[] pupi, byte[] appfield, byte[] protocol) {
        if(SunmiReaderMode == READER_TYPE_ACR1281U){
            return acr1281U.iso14443BCheckCard();
        }
        if(SunmiReaderMode == READER_TYPE_UM002){
            if(um002workmode != 3){
                Um002Config config = new Um002Config();
                config.workMode = 0x20;
                config.cmdMode = 0x01;
                config.uidSendMode = 0x01;
                config.beepStatus = 0x01;
                config.tagStatus = 0x01;
                config.afiCtrl = 0x00;
                config.readerAddr = 0x01;
                config.baudrate = 0x05;
                config.afi = 0x01;
                int ret = um002.setConfig(config);
                if(ret < 0){
                    return ret;
                }
                um002workmode = 3;
            }
            return um002.iso14443BSelect(mode, pupi, appfield, protocol);
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_T10){
            T10ISO14443ResetInfo info = new T10ISO14443ResetInfo();
            info.uid = new byte[255];
            info.rats = new byte[255];
            int ret = t10.iso14443Reset(info);
            if(ret < 0){
                return ret;
            }
            // On T10 the shared 14443 reset detects the card. A reported type 0x0a means the card
            // found is not type B, so NOTAG is returned. For type B, uid holds the PUPI and rats the
            // application data followed by the protocol info.
            if(info.type == 0x0a){
                return RFID_ERR_NOTAG;
            }
            // The copy lengths come from the caller's arrays. For example, pupi of 4, appfield of
            // 4 and ratslen 7 copy uid[0..3] into pupi, rats[0..3] into appfield and rats[4..6]
            // into protocol. ratslen must be at least appfield.length, and all three arrays must
            // be non-null and large enough, or arraycopy throws.
            System.arraycopy(info.uid, 0, pupi, 0, pupi.length);
            System.arraycopy(info.rats, 0, appfield, 0, appfield.length);
            System.arraycopy(info.rats, appfield.length, protocol, 0, info.ratslen - appfield.length);
            return 0;
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_L11){      //L11
            return -1;
        }
        return -1;
    }

    /**
     * Um002 has no 14443 B APDU. T10 uses the same iso14443APDU call as type A.
     */
    public int iso14443BAPDU(byte[] cmd, int cmdlen, byte[] rsp) {
        if(SunmiReaderMode == READER_TYPE_ACR1281U){
            return acr1281U.iso14443BAPDU(cmd, cmdlen, rsp);
        }
        if(SunmiReaderMode == READER_TYPE_UM002){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_T10){
            return t10.iso14443APDU(cmd, cmdlen, rsp);
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_L11){      //L11
            return -1;
        }
        return -1;
    }

    /**
     * Um002 only.
     */
    public int iso14443BDtu(byte[] cmd, int cmdlen, byte[] rsp) {
        if(SunmiReaderMode == READER_TYPE_ACR1281U){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_UM002){
            return um002.iso14443BDtu(cmd, cmdlen, rsp);
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_T10){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_L11){      //L11
            return -1;
        }
        return -1;
    }

    /**
     * Acr1281U reports success only when power(1, 0) returns null, as in iso14443AHalt.
     */
    public int iso14443BHalt() {
        if(SunmiReaderMode == READER_TYPE_ACR1281U){
            byte[] atr = acr1281U.power(1, 0);
            if(atr == null){
                return 0;
            }
            return -1;
        }
        if(SunmiReaderMode == READER_TYPE_UM002){
            return um002.iso14443BHalt();
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_T10){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_L11){      //L11
            return -1;
        }
        return -1;
    }

    /**
     * Um002 only. The configuration uses workMode 0x30 and is recorded as um002workmode 4; the
     * other check-card methods use the same retry rule.
     */
    public int felicaCheckCard(byte mode, byte[] uid) {
        if(SunmiReaderMode == READER_TYPE_ACR1281U){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_UM002){
            if(um002workmode != 4){
                Um002Config config = new Um002Config();
                config.workMode = 0x30;
                config.cmdMode = 0x01;
                config.uidSendMode = 0x01;
                config.beepStatus = 0x01;
                config.tagStatus = 0x01;
                config.afiCtrl = 0x00;
                config.readerAddr = 0x01;
                config.baudrate = 0x05;
                config.afi = 0x01;
                int ret = um002.setConfig(config);
                if(ret < 0){
                    return ret;
                }
                um002workmode = 4;
            }
            return um002.felicaGetUid(mode, uid);
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_T10){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_L11){      //L11
            return -1;
        }
        return -1;
    }

    /**
     * Um002 only, forwarded unchanged.
     */
    public int felicaDtu(byte[] cmd, int cmdlen, byte[] rsp) {
        if(SunmiReaderMode == READER_TYPE_ACR1281U){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_UM002){
            return um002.felicaDtu(cmd, cmdlen, rsp);
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_T10){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_L11){      //L11
            return -1;
        }
        return -1;
    }

    /**
     * Um002 always reports 0 without querying the reader.
     */
    public int cardSlotCheck(byte index) {
        if(SunmiReaderMode == READER_TYPE_ACR1281U){
            return acr1281U.cardSlotCheck(index);
        }
        if(SunmiReaderMode == READER_TYPE_UM002){
            return  0x00;
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_T10){
            return t10.cardSlotCheck(index);
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_L11){      //L11
            return -1;
        }
        return -1;
    }

    /**
     * Acr1281U ignores baud. T10 maps state 0 to power down, 1 to cold reset at baud and 2 to hot
     * reset; any other state ends at the final return -1.
     */
    public int cardSlotControl(byte index, byte state, byte baud, byte[] atr) {
        int ret;
        if(SunmiReaderMode == READER_TYPE_ACR1281U){
            return acr1281U.cardSlotControl(index, state, atr);
        }
        if(SunmiReaderMode == READER_TYPE_UM002){
            // Um002 rejects indexes 0, 1, 4 and 5, and any non-zero baud, with CHECKFAILED before
            // contacting the reader.
            if(index == 0x00){
                return RFID_ERR_CHECKFAILED;
            }else if(index == 0x01){
                return RFID_ERR_CHECKFAILED;
            }else if(index == 0x04){
                return RFID_ERR_CHECKFAILED;
            }else if(index == 0x05){
                return RFID_ERR_CHECKFAILED;
            }

            if(baud != 0x00){
                return RFID_ERR_CHECKFAILED;
            }

            // The caller's slot number is one above the driver's: slot 2 becomes driver index 1,
            // slot 3 becomes 2.
            index--;
            ret = um002.cardSlotControl(index, state, atr);
            // Pauses 100 ms after every Um002 slot command, failed ones included, before returning
            // the driver's result.
            SystemClock.sleep(100);
            return ret;
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_T10){
            if(state == 0x00){
                return t10.cardSlotPowerDown(index);
            }else if(state == 0x01){
                return t10.cardSlotColdReset(index, baud, (byte) 0x00, atr);
            }else if(state == 0x02){
                return t10.cardSlotHotReset(index, atr);
            }
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_L11){      //L11
            return -1;
        }
        return -1;
    }

    /**
     * For Um002 this uses the same index filter and decrement as cardSlotControl, with no baud
     * check, and sends the APDU through iso14443AApdu. Since 1 is rejected, the decremented index
     * is never 0, the value iso14443AAPDU uses.
     */
    public int iso7816APDU(byte index, byte[] cmd, int cmdlen, byte[] rsp) {
        if(SunmiReaderMode == READER_TYPE_ACR1281U){
            return acr1281U.iso7816APDU(index, cmd, cmdlen, rsp);
        }
        if(SunmiReaderMode == READER_TYPE_UM002){
            if(index == 0x00){
                return RFID_ERR_CHECKFAILED;
            }else if(index == 0x01){
                return RFID_ERR_CHECKFAILED;
            }else if(index == 0x04){
                return RFID_ERR_CHECKFAILED;
            }else if(index == 0x05){
                return RFID_ERR_CHECKFAILED;
            }

            index--;
            return um002.iso14443AApdu(index, cmd, cmdlen, rsp);
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_T10){
            return t10.iso7816Apdu(index, cmd, cmdlen, rsp);
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_L11){      //L11
            return -1;
        }
        return -1;
    }

    /**
     * T10 only; second and trackdata are passed through unchanged.
     */
    public int magneticStripCardReadData(byte second, TrackData trackdata) {
        if(SunmiReaderMode == READER_TYPE_ACR1281U){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_UM002){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_T10){
            return t10.magneticStripCardReadData(second, trackdata);
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_L11){      //L11
            return -1;
        }
        return -1;
    }

    /**
     * Before selecting the card type, Acr1281U powers contact slot 0 with cardSlotControl state
     * 0x01; the 255-byte ATR it fills is discarded. T10 calls sle4428PowerDown instead.
     * sle4432TO5542Select and at24C01to16Select follow the same pattern.
     */
    public int sle4418TO5528Select() {
        if(SunmiReaderMode == READER_TYPE_ACR1281U){
            byte[] atr = new byte[255];
            int ret = acr1281U.cardSlotControl((byte)0x00, (byte)0x01, atr);
            if(ret < 0){
                return ret;
            }
            return acr1281U.sle4418TO5528Select();
        }
        if(SunmiReaderMode == READER_TYPE_UM002){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_T10){
            return t10.sle4428PowerDown();
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_L11){      //L11
            return -1;
        }
        return -1;
    }

    /**
     * T10 reads through sle4428ReadData with selector 0x00. The protect-data read and write use
     * 0x01 with the same calls.
     */
    public int sle4418TO5528ReadData(int addr, int len, byte[] data) {
        if(SunmiReaderMode == READER_TYPE_ACR1281U){
            return acr1281U.sle4418TO5528ReadData(addr, len, data);
        }
        if(SunmiReaderMode == READER_TYPE_UM002){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_T10){
            return t10.sle4428ReadData((byte) 0x00, addr, len, data);
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_L11){      //L11
            return -1;
        }
        return -1;
    }

    public int sle4418TO5528WriteData(int addr, int len, byte[] data) {
        if(SunmiReaderMode == READER_TYPE_ACR1281U){
            return acr1281U.sle4418TO5528WriteData(addr, len, data);
        }
        if(SunmiReaderMode == READER_TYPE_UM002){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_T10){
            return t10.sle4428WriteData((byte) 0x00, addr, len, data);
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_L11){      //L11
            return -1;
        }
        return -1;
    }

    /**
     * Acr1281U returns the cnt field of its error-counter struct. T10 returns whatever
     * sle4428ReadKey returns and discards the 2 key bytes it read.
     */
    public int sle4428And5528ReadErrCnt() {
        int ret;
        if(SunmiReaderMode == READER_TYPE_ACR1281U){
            Acr1281USLE4428and5528ErrCnt errcnt = new Acr1281USLE4428and5528ErrCnt();
            errcnt.dummy = new byte[2];
            ret = acr1281U.sle4428And5528ReadErrCnt(errcnt);
            if(ret < 0){
                return ret;
            }
            return errcnt.cnt;
        }
        if(SunmiReaderMode == READER_TYPE_UM002){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_T10){
            byte[] key = new byte[2];
            ret = t10.sle4428ReadKey(key);
            if(ret < 0){
                return ret;
            }
            return ret;
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_L11){      //L11
            return -1;
        }
        return -1;
    }

    public int sle4418TO5528ReadProtectData(int addr, int len, byte[] protect) {
        if(SunmiReaderMode == READER_TYPE_ACR1281U){
            return acr1281U.sle4418TO5528ReadProtectData(addr, len, protect);
        }
        if(SunmiReaderMode == READER_TYPE_UM002){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_T10){
            return t10.sle4428ReadData((byte) 0x01, addr, len, protect);
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_L11){      //L11
            return -1;
        }
        return -1;
    }

    public int sle4418TO5528WriteProtectData(int addr, int len, byte[] protect) {
        if(SunmiReaderMode == READER_TYPE_ACR1281U){
            return acr1281U.sle4418TO5528WriteProtectData(addr, len, protect);
        }
        if(SunmiReaderMode == READER_TYPE_UM002){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_T10){
            return t10.sle4428WriteData((byte) 0x01, addr, len, protect);
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_L11){      //L11
            return -1;
        }
        return -1;
    }

    /**
     * key must be exactly 2 bytes. On Acr1281U they come from the dummy bytes of the error-counter
     * read; T10 reads them directly. Both return 0 on success, not a byte count.
     */
    public int sle4428And5528ReadKey(byte[] key) {
        int ret;
        if(key == null) {
            return RFID_ERR_PARAM;
        }
        if(key.length != 2) {
            return RFID_ERR_PARAM;
        }
        if(SunmiReaderMode == READER_TYPE_ACR1281U){
            Acr1281USLE4428and5528ErrCnt errcnt = new Acr1281USLE4428and5528ErrCnt();
            errcnt.dummy = new byte[2];
            ret = acr1281U.sle4428And5528ReadErrCnt(errcnt);
            if(ret < 0){
                return ret;
            }
            System.arraycopy(errcnt.dummy, 0, key, 0, key.length);
            return 0;
        }
        if(SunmiReaderMode == READER_TYPE_UM002){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_T10){
            ret = t10.sle4428ReadKey(key);
            if(ret < 0){
                return ret;
            }
            return 0;
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_L11){      //L11
            return -1;
        }
        return -1;
    }

    /**
     * On Acr1281U the key goes through the ordinary data write: 2 bytes at address 0x3FE (1022).
     * T10 has a dedicated key write.
     */
    public int sle4428And5528WriteKey(byte[] key) {
        if(SunmiReaderMode == READER_TYPE_ACR1281U){
            return acr1281U.sle4418TO5528WriteData(0x3FE, 2, key);
        }
        if(SunmiReaderMode == READER_TYPE_UM002){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_T10){
            return t10.sle4428WriteKey(key);
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_L11){      //L11

            return -1;
        }
        return -1;
    }

    /**
     * Both contact drivers take key as given; Um002 does not support it.
     */
    public int sle4428And5528Auth(byte[] key) {
        if(SunmiReaderMode == READER_TYPE_ACR1281U){
            return acr1281U.sle4428And5528Auth(key);
        }
        if(SunmiReaderMode == READER_TYPE_UM002){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_T10){
            return t10.sle4428Auth(key);
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_L11){      //L11
            return -1;
        }
        return -1;
    }

    /**
     * Acr1281U powers slot 0 before selecting, as in sle4418TO5528Select; T10 calls
     * sle4442PowerDown.
     */
    public int sle4432TO5542Select() {
        if(SunmiReaderMode == READER_TYPE_ACR1281U){
            byte[] atr = new byte[255];
            int ret = acr1281U.cardSlotControl((byte)0x00, (byte)0x01, atr);
            if(ret < 0){
                return ret;
            }
            return acr1281U.sle4432TO5542Select();
        }
        if(SunmiReaderMode == READER_TYPE_UM002){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_T10){
            return t10.sle4442PowerDown();
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_L11){      //L11
            return -1;
        }
        return -1;
    }

    /**
     * T10 uses its primary-data read and write for these calls.
     */
    public int sle4432TO5542ReadData(byte addr, byte len, byte[] data) {
        if(SunmiReaderMode == READER_TYPE_ACR1281U){
            return acr1281U.sle4432TO5542ReadData(addr, len, data);
        }
        if(SunmiReaderMode == READER_TYPE_UM002){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_T10){
            return t10.sle4442ReadPrimaryData(addr, len, data);
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_L11){      //L11
            return -1;
        }
        return -1;
    }

    public int sle4432TO5542WriteData(byte addr, byte len, byte[] data) {
        if(SunmiReaderMode == READER_TYPE_ACR1281U){
            return acr1281U.sle4432TO5542WriteData(addr, len, data);
        }
        if(SunmiReaderMode == READER_TYPE_UM002){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_T10){
            return t10.sle4442WritePrimaryData(addr, len, data);
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_L11){      //L11
            return -1;
        }
        return -1;
    }

    /**
     * Same pattern as sle4428And5528ReadErrCnt with 3-byte buffers: Acr1281U returns cnt, T10 the
     * result of sle4442ReadKey.
     */
    public int sle4442And5542ReadErrCnt() {
        int ret;
        if(SunmiReaderMode == READER_TYPE_ACR1281U){
            Acr1281USLE4442and5542ErrCnt errcnt = new Acr1281USLE4442and5542ErrCnt();
            errcnt.dummy = new byte[3];
            ret = acr1281U.sle4442And5542ReadErrCnt(errcnt);
            if(ret < 0){
                return ret;
            }
            return errcnt.cnt;
        }
        if(SunmiReaderMode == READER_TYPE_UM002){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_T10){
            byte[] key = new byte[3];
            ret = t10.sle4442ReadKey(key);
            if(ret < 0){
                return ret;
            }
            return ret;
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_L11){      //L11
            return -1;
        }
        return -1;
    }

    /**
     * T10 has a dedicated protect-data read here, unlike the 4428 family, which uses a selector.
     */
    public int sle4432TO5542ReadProtectData(byte addr, byte len, byte[] protect) {
        if(SunmiReaderMode == READER_TYPE_ACR1281U){
            return acr1281U.sle4432TO5542ReadProtectData(addr, len, protect);
        }
        if(SunmiReaderMode == READER_TYPE_UM002){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_T10){
            return t10.sle4442ReadProtectData(addr, len, protect);
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_L11){      //L11
            return -1;
        }
        return -1;
    }

    public int sle4432TO5542WriteProtectData(byte addr, byte len, byte[] protect) {
        if(SunmiReaderMode == READER_TYPE_ACR1281U){
            return acr1281U.sle4432TO5542WriteProtectData(addr, len, protect);
        }
        if(SunmiReaderMode == READER_TYPE_UM002){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_T10){
            return t10.sle4442WriteProtectData(addr, len, protect);
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_L11){      //L11
            return -1;
        }
        return -1;
    }

    /**
     * key must be exactly 3 bytes. Acr1281U copies them from the error-counter dummy bytes, T10
     * reads them directly, and both return 0 on success.
     */
    public int sle4442And5542ReadKey(byte[] key) {
        int ret;
        if(key == null) {
            return RFID_ERR_PARAM;
        }
        if(key.length != 3) {
            return RFID_ERR_PARAM;
        }
        if(SunmiReaderMode == READER_TYPE_ACR1281U){
            Acr1281USLE4442and5542ErrCnt errcnt = new Acr1281USLE4442and5542ErrCnt();
            errcnt.dummy = new byte[3];
            ret = acr1281U.sle4442And5542ReadErrCnt(errcnt);
            if(ret < 0){
                return ret;
            }
            System.arraycopy(errcnt.dummy, 0, key, 0, key.length);
            return 0;
        }
        if(SunmiReaderMode == READER_TYPE_UM002){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_T10){
            ret = t10.sle4442ReadKey(key);
            if(ret < 0){
                return ret;
            }
            return 0;
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_L11){      //L11
            return -1;
        }
        return -1;
    }

    /**
     * Unlike the 4428 family, Acr1281U has a dedicated key write here.
     */
    public int sle4442And5542WriteKey(byte[] key) {
        if(SunmiReaderMode == READER_TYPE_ACR1281U){
            return acr1281U.sle4442And5542WriteKey(key);
        }
        if(SunmiReaderMode == READER_TYPE_UM002){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_T10){
            return t10.sle4442WriteKey(key);
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_L11){      //L11
            return -1;
        }
        return -1;
    }

    public int sle4442And5542Auth(byte[] key) {
        if(SunmiReaderMode == READER_TYPE_ACR1281U){
            return acr1281U.sle4442And5542Auth(key);
        }
        if(SunmiReaderMode == READER_TYPE_UM002){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_T10){
            return t10.sle4442Auth(key);
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_L11){      //L11
            return -1;
        }
        return -1;
    }

    /**
     * Acr1281U powers slot 0 before selecting, as in sle4418TO5528Select; T10 shares
     * at24CXXPowerDown with the larger family.
     */
    public int at24C01to16Select() {
        if(SunmiReaderMode == READER_TYPE_ACR1281U){
            byte[] atr = new byte[255];
            int ret = acr1281U.cardSlotControl((byte)0x00, (byte)0x01, atr);
            if(ret < 0){
                return ret;
            }
            return acr1281U.at24C01to16Select();
        }
        if(SunmiReaderMode == READER_TYPE_UM002){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_T10){
            return t10.at24CXXPowerDown();
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_L11){      //L11
            return -1;
        }
        return -1;
    }

    public int at24C01to16ReadData(int addr, int len, byte[] data) {
        if(SunmiReaderMode == READER_TYPE_ACR1281U){
            return acr1281U.at24C01to16ReadData(addr, len, data);
        }
        if(SunmiReaderMode == READER_TYPE_UM002){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_T10){
            return t10.at24C01to16ReadData(addr, len, data);
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_L11){      //L11
            return -1;
        }
        return -1;
    }

    public int at24C01to16WriteData(int addr, int len, byte[] data) {
        if(SunmiReaderMode == READER_TYPE_ACR1281U){
            return acr1281U.at24C01to16WriteData(addr, len, data);
        }
        if(SunmiReaderMode == READER_TYPE_UM002){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_T10){
            return t10.at24C01to16WriteData(addr, len, data);
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_L11){      //L11
            return -1;
        }
        return -1;
    }

    /**
     * Unlike at24C01to16Select, no slot power call comes before the Acr1281U select.
     */
    public int at24C32to1024Select() {
        if(SunmiReaderMode == READER_TYPE_ACR1281U){
            return acr1281U.at24C32to1024Select();
        }
        if(SunmiReaderMode == READER_TYPE_UM002){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_T10){
            return t10.at24CXXPowerDown();
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_L11){      //L11
            return -1;
        }
        return -1;
    }

    /**
     * T10 serves the whole 32-to-1024 range with its at24C64 read and write methods.
     */
    public int at24C32to1024ReadData(int addr, int len, byte[] data) {
        if(SunmiReaderMode == READER_TYPE_ACR1281U){
            return acr1281U.at24C32to1024ReadData(addr, len, data);
        }
        if(SunmiReaderMode == READER_TYPE_UM002){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_T10){
            return t10.at24C64ReadData(addr, len, data);
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_L11){      //L11
            return -1;
        }
        return -1;
    }

    public int at24C32to1024WriteData(int addr, int len, byte[] data) {
        if(SunmiReaderMode == READER_TYPE_ACR1281U){
            return acr1281U.at24C32to1024WriteData(addr, len, data);
        }
        if(SunmiReaderMode == READER_TYPE_UM002){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_T10){
            return t10.at24C64WriteData(addr, len, data);
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_L11){      //L11
            return -1;
        }
        return -1;
    }

    /**
     * The at88SC102, at88SC1604 and at45DB families work only on T10; the other drivers return
     * NOTSUPPORT. Select calls the T10 power-down method for the family.
     */
    public int at88SC102Select() {
        if(SunmiReaderMode == READER_TYPE_ACR1281U){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_UM002){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_T10){
            return t10.at88SC102PowerDown();
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_L11){      //L11
            return -1;
        }
        return -1;
    }

    public int at88SC102ReadData(byte addr, byte len, byte[] data) {
        if(SunmiReaderMode == READER_TYPE_ACR1281U){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_UM002){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_T10){
            return t10.at88SC102ReadData(addr, len, data);
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_L11){      //L11
            return -1;
        }
        return -1;
    }

    public int at88SC102WriteData(byte addr, byte len, byte[] data) {
        if(SunmiReaderMode == READER_TYPE_ACR1281U){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_UM002){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_T10){
            return t10.at88SC102WriteData(addr, len, data);
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_L11){      //L11
            return -1;
        }
        return -1;
    }

    /**
     * addr, len and key are passed to T10 unchanged.
     */
    public int at88SC102Auth(byte addr, byte len, byte[] key) {
        if(SunmiReaderMode == READER_TYPE_ACR1281U){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_UM002){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_T10){
            return t10.at88SC102Auth(addr, len, key);
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_L11){      //L11
            return -1;
        }
        return -1;
    }

    /**
     * mode is passed unchanged to the T10 fuse call.
     */
    public int at88SC102Fuse(byte mode) {
        if(SunmiReaderMode == READER_TYPE_ACR1281U){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_UM002){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_T10){
            return t10.at88SC102Fuse(mode);
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_L11){      //L11
            return -1;
        }
        return -1;
    }

    /**
     * T10 only; select maps to at88SC1604PowerDown.
     */
    public int at88SC1604Select() {
        if(SunmiReaderMode == READER_TYPE_ACR1281U){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_UM002){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_T10){
            return t10.at88SC1604PowerDown();
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_L11){      //L11
            return -1;
        }
        return -1;
    }

    public int at88SC1604ReadData(int addr, int len, byte[] data) {
        if(SunmiReaderMode == READER_TYPE_ACR1281U){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_UM002){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_T10){
            return t10.at88SC1604ReadData(addr, len, data);
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_L11){      //L11
            return -1;
        }
        return -1;
    }

    public int at88SC1604WriteData(int addr, int len, byte[] data) {
        if(SunmiReaderMode == READER_TYPE_ACR1281U){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_UM002){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_T10){
            return t10.at88SC1604WriteData(addr, len, data);
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_L11){      //L11
            return -1;
        }
        return -1;
    }

    /**
     * T10 only, with int addresses and lengths unlike the at88SC102 calls.
     */
    public int at88SC1604Auth(int addr, int len, byte[] key) {
        if(SunmiReaderMode == READER_TYPE_ACR1281U){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_UM002){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_T10){
            return t10.at88SC1604Auth(addr, len, key);
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_L11){      //L11
            return -1;
        }
        return -1;
    }

    /**
     * T10 only; unlike at88SC102Fuse it takes no mode.
     */
    public int at88SC1604Fuse() {
        if(SunmiReaderMode == READER_TYPE_ACR1281U){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_UM002){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_T10){
            return t10.at88SC1604Fuse();
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_L11){      //L11
            return -1;
        }
        return -1;
    }

    /**
     * T10 only; select maps to at45DBPowerDown.
     */
    public int at45DBSelect() {
        if(SunmiReaderMode == READER_TYPE_ACR1281U){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_UM002){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_T10){
            return t10.at45DBPowerDown();
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_L11){      //L11
            return -1;
        }
        return -1;
    }

    /**
     * T10 only, forwarded unchanged.
     */
    public int at45DBReadData(int addr, int len, byte[] data) {
        if(SunmiReaderMode == READER_TYPE_ACR1281U){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_UM002){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_T10){
            return t10.at45DBReadData(addr, len, data);
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_L11){      //L11
            return -1;
        }
        return -1;
    }

    /**
     * T10 only, forwarded unchanged.
     */
    public int at45DBWriteData(int addr, int len, byte[] data) {
        if(SunmiReaderMode == READER_TYPE_ACR1281U){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_UM002){
            return RFID_ERR_NOTSUPPORT;
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_T10){
            return t10.at45DBWriteData(addr, len, data);
        }
        if(SunmiReaderMode == READER_TYPE_SUNMI_L11){      //L11
            return -1;
        }
        return -1;
    }

}
