/*
 * Stand-in for the maker's licence SDK, the client of a licence server that cannot be had here.
 * It always refuses: init answers the callback, on the main thread as a server's answer would
 * arrive, with REFUSED and never with a usable handle.
 */
package com.alrilor.dc_licensesdk.RsLicense;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alrilor.dc_licensesdk.viewmodel.IRsLicenseCallback;

public class DcRsLicense {

    /**
     * What the callback receives in place of a handle: the licence was refused.
     */
    public static final long REFUSED = -2;

    private static DcRsLicense sInstance;

    private DcRsLicense() {
    }

    public static synchronized DcRsLicense getInstance(Context context, LicenseVerifyConfig config) {
        if (sInstance == null) {
            sInstance = new DcRsLicense();
        }
        return sInstance;
    }

    public void init(final IRsLicenseCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onLicenseCallBack(REFUSED));
    }
}
