/*
 * Declares static native serial-port calls from the dc_mobile_mate library; nativeCreate returns a
 * long handle, and every other method takes that handle as its first argument.
 */
package com.alrilor.NDKMethod;

public class ComAdapter {

    // Loads the 'dc_mobile_mate' native library when the class is first used.
    static {
        System.loadLibrary("dc_mobile_mate");
    }

    public native static long nativeCreate();
    public native static void nativeDestroy(long handle);

    public native static int Open(long handle, String comDevice, int baud);
    public native static void Close(long handle);
    public native static int Read(long handle,byte[] buff,int size,int timeout);
    public native static int Write(long handle,byte[]data,int offset,int len);
    public native static void Clear(long handle);
}
