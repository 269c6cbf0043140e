/*
 * Declares static native reader calls with no Java logic; every method returns a long result, and
 * data moves through byte arrays that the caller allocates, so buffer sizes are the caller's
 * responsibility.
 */
package com.alrilor.NDKMethod;

public class DCReader {

    public native static long iOpen();
    
    public native static long iClose();

    // 身份证
    public native static long iReadIdentityCard(int time, byte[] buffer, int size);
    public native static long iReadIdentityCardExt(int time, byte[] buffer, int size);
    public native static long iReadIdentityCardID(byte[] id);
    public native static long iChooseStatus(int status);

    public native static long iCheckCard(byte[] tmp0, byte[] tmp1);

    public native static long iReadMagCard(byte[] trackData);

    /**
     * Takes a time argument, which iScan2DBarcodeExt lacks; both calls take a codes array from the
     * caller.
     */
    public native static long iScan2DBarcode(int i, int time,byte[] codes);

    public native static long iScan2DBarcodeExt(int i,byte[] codes);

    public native static long iChangePIN(byte[] pin);

    public native static long iCheckCardType();

    public native static long iReaderUid(byte[] uid);

    public native static long iReadRFUid(byte[] uid);

    public native static long iReadDevSnr(byte[] devSnr);

    public native static long iExitCard(int type, byte[] cardSerial);

    public native static long iExitCard2(int type, byte[] cardSerial);

    /**
     * Takes the card serial both as an int and as a byte array, unlike iExitCard and iExitCard2,
     * which take only the array.
     */
    public native static long iEnterCard(int type, int iCardSerial, byte[] cardSerial);

    public native static long iReadCardNo(byte[] buffer);

    /**
     * The read and write calls share the rwType, block, keyA and offsetAddr arguments in the same
     * order, so callers can pass one set of addressing values to both.
     */
    public native static long iReadM1Card(int rwType,int block,byte[] keyA,int offsetAddr,byte[] hexData);

    public native static long iWriteM1Card(int rwType,int block,byte[] keyA, int offsetAddr,byte[] hexData,byte[] lenData);

    public native static long iVerifyPin(byte[] readerPin);

    public native static long iReaderBeep(byte[] time);

    public native static long iCheckInit(byte[] data);

    public native static long iReadSIEF05(byte[] buffer);

    public native static long iReadSIEF06(byte[] buffer);

    public native static long iReadWSEF05(byte[] buffer);

    public native static long iReadWSEF06(byte[] buffer);

    /**
     * Takes both a source and a destination array, while iReadEpprom takes only the destination;
     * both calls put address and len first.
     */
    public native static long iEditEpprom(int address, int len, byte[] srcData, byte[] dstData);

    public native static long iReadEpprom(int address, int len, byte[] dstData);

    public native static long iReadPbocNo(byte[] snrPbocNo);

    public native static long iReadPbocInfo(int timeOut, byte[] snr, byte[] track2Data);

    public native static long iReadPbocARQC(byte[] terData, byte[] pbocData, byte[] snrPbocNo, byte[] atsData, boolean visa);

}
