package com.alrilor.driver.utils;

import java.util.Arrays;

/**
 * A first-in first-out byte buffer that grows past its initial capacity as bytes are written.
 */
public class LocalByteBuffer {

    private byte[] data;
    private int readIndex;
    private int writeIndex;

    public LocalByteBuffer(int capacity) {
        data = new byte[capacity];
    }

    public synchronized void writeBytes(byte[] src) {
        if (writeIndex + src.length > data.length) {
            // Moves the unread bytes to the front, and grows only when that is not enough.
            int readable = writeIndex - readIndex;
            byte[] target = readable + src.length > data.length ? new byte[Math.max(data.length * 2, readable + src.length)] : data;
            System.arraycopy(data, readIndex, target, 0, readable);
            data = target;
            readIndex = 0;
            writeIndex = readable;
        }
        System.arraycopy(src, 0, data, writeIndex, src.length);
        writeIndex += src.length;
    }

    /**
     * Fills dst and gives its length, or gives -1 and takes nothing while fewer bytes are held.
     */
    public synchronized int readBytes(byte[] dst) {
        if (readableBytes() < dst.length) {
            return -1;
        }
        System.arraycopy(data, readIndex, dst, 0, dst.length);
        readIndex += dst.length;
        return dst.length;
    }

    public synchronized int readableBytes() {
        return writeIndex - readIndex;
    }

    public synchronized void clear() {
        Arrays.fill(data, (byte) 0);
        readIndex = 0;
        writeIndex = 0;
    }
}
