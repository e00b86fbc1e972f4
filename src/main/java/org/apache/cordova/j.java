/*
 * Stores string preferences under lowercased keys and reads them back as strings, integers or
 * booleans. When a key is absent, each getter falls back to the caller's default.
 */
package org.apache.cordova;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Locale;

public class j {

    /**
     * Keys are lowercased with the English locale on every write and every read, so lookups ignore
     * case and do not shift under locales such as Turkish.
     */
    private HashMap<String, String> prefs = new HashMap<>(20);

    public int getInteger(String key, int defaultValue) {
        key = key.toLowerCase(Locale.ENGLISH);
        String val = prefs.get(key);
        // Long.decode accepts decimal, 0x or # hex, and octal with a leading 0, so "0x10" gives
        // 16. The cast keeps only the low 32 bits, and non-numeric text throws
        // NumberFormatException.
        return (val != null) ? (int) Long.decode(val).longValue() : defaultValue;
    }

    public String getString(String key, String defaultValue) {
        key = key.toLowerCase(Locale.ENGLISH);
        String val = prefs.get(key);
        return (val != null) ? val : defaultValue;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        key = key.toLowerCase(Locale.ENGLISH);
        String val = prefs.get(key);
        // Only "true", in any letter case, reads as true. Any other stored text reads as false
        // rather than as the default.
        return (val != null) ? Boolean.parseBoolean(val) : defaultValue;
    }

    public void setPreferencesBundle(Bundle bundle) {
    }

    public void set(String key, String value) {
        prefs.put(key.toLowerCase(Locale.ENGLISH), value);
    }
}
