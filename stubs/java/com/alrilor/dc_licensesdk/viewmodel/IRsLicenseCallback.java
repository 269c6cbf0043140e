/*
 * Stand-in for the maker's licence SDK (the client of its licence server): see DcRsLicense.
 */
package com.alrilor.dc_licensesdk.viewmodel;

public interface IRsLicenseCallback {
    void onLicenseCallBack(long data);
}
