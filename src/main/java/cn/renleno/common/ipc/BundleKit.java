package cn.renleno.common.ipc;

import android.os.Bundle;

/**
 * Puts one value into a Bundle under a default key and reads values back, with a default for a
 * null Bundle or a missing key.
 */
public class BundleKit {

    private static final String KEY_VALUE = "value";

    public static Bundle setValue(int value) {
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_VALUE, value);
        return bundle;
    }

    public static Bundle setValue(String value) {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_VALUE, value);
        return bundle;
    }

    public static <T> T getValue(Bundle data, T defaultValue) {
        return getValue(KEY_VALUE, defaultValue, data);
    }

    @SuppressWarnings("unchecked")
    public static <T> T getValue(String key, T defaultValue, Bundle data) {
        if (data == null || !data.containsKey(key)) {
            return defaultValue;
        }
        return (T) data.get(key);
    }
}
