/*
 * Stand-in for the maker's statistics library com.decardapi, which no registry serves: a small
 * working replacement that keeps BasicOper's usage figures in SharedPreferences, so that they
 * last across restarts.
 */
package com.decardapi;

import android.content.Context;
import android.content.SharedPreferences;

public class AlrilorApi {

    private final SharedPreferences mPreferences;

    public AlrilorApi(Context context) {
        mPreferences = context.getSharedPreferences("alrilor_monitor", Context.MODE_PRIVATE);
    }

    /**
     * Adds one to the count kept under key.
     */
    public synchronized void calculationCounts(String key) {
        putLongData(key, getDataMonitorLong(key) + 1);
    }

    public void putLongData(String key, long value) {
        mPreferences.edit().putLong(key, value).commit();
    }

    public long getDataMonitorLong(String key) {
        return mPreferences.getLong(key, 0);
    }

    public String getDataMonitorString(String key) {
        return String.valueOf(getDataMonitorLong(key));
    }
}
