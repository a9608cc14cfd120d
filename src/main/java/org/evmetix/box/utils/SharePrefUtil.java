/*
 * Reads and writes booleans in one private preferences file; setBoolean uses apply, so the disk
 * write is asynchronous but an immediate getBoolean in the same process already sees the value.
 */
package org.evmetix.box.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharePrefUtil {

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("KingdomBoxPref", Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return getPreferences(context).getBoolean(key, defValue);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }
}
