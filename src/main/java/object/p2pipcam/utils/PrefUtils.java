package object.p2pipcam.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keyed values of the login and device screens (saved accounts, country code, "never notice
 * again" flags). They share one private preferences file; each setter uses commit(), so the
 * value is on disk when the call returns.
 */
public class PrefUtils {
    private static final String preferenceName = "config";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defValue) {
        return getPreferences(context).getString(key, defValue);
    }

    public static void setString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).commit();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return getPreferences(context).getBoolean(key, defValue);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).commit();
    }
}
