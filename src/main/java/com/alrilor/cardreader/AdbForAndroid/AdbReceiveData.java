/*
 * Pairs a byte array with a count; each setter changes one field alone, so whoever replaces data
 * must also set dataLen to match.
 */
package com.alrilor.cardreader.AdbForAndroid;

/**
 * What the PC sent: the first dataLen bytes of data.
 */
public class AdbReceiveData {
    private int dataLen;
    private byte[] data;

    public AdbReceiveData(int dataLen, byte[] data) {
        this.dataLen = dataLen;
        this.data = data;
    }

    public int getDataLen() {
        return dataLen;
    }

    public void setDataLen(int dataLen) {
        this.dataLen = dataLen;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
