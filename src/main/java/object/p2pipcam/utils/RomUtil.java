package object.p2pipcam.utils;

import java.lang.reflect.Method;

/**
 * Tells the vendor ROM from the system properties it sets.
 */
public class RomUtil {
    private static final String KEY_EMUI_VERSION = "ro.build.version.emui";

    /**
     * True on Huawei's EMUI, which sets ro.build.version.emui.
     */
    public static boolean isEmui() {
        String version = getProp(KEY_EMUI_VERSION);
        return version != null && version.length() > 0;
    }

    /**
     * Reads a system property through android.os.SystemProperties; null when it can't be read.
     */
    private static String getProp(String name) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            return (String) get.invoke(null, name);
        } catch (Exception e) {
            return null;
        }
    }
}
