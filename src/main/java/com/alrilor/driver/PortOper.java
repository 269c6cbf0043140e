package com.alrilor.driver;

/**
 * Calls into the reader library (dc_mobile_mate) about the USB port.
 */
public class PortOper {
    static {
        System.loadLibrary("dc_mobile_mate");
    }

    /**
     * Tells the reader library that USB permission was granted.
     */
    public static native void dc_permissions_confirm();
}
