/*
 * Computes a lowercase hex MD5 digest of a string's ASCII bytes, and a double digest that hashes
 * the hex text of the first digest.
 */
package object.p2pipcam.utils;

import java.security.MessageDigest;

public class MD5Util {
    private static final String TAG = "MD5Util";

    /**
     * md5加密
     * @param src
     * @return
     */
    public static String MD5(String src)
    {
        String sRet = "";
        try {
            // 待加密字符串
            byte[] bStr = src.getBytes("ascii");

            MessageDigest messageDigest = null;
            messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(bStr);

            StringBuffer buf = new StringBuffer();
            byte[] bt = messageDigest.digest();
            for (int i = 0; i < bt.length; i++) {
                // Masking with 0xFF keeps each byte unsigned, so "%02x" gives two hex digits and
                // 32 characters in all.
                buf.append(String.format("%02x", bt[i] & 0xFF));
            }
            sRet = buf.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sRet;
    }

    /**
     * md5二次加密
     * @param src
     * @return
     */
    public static String MD5D(String src)
    {
        String sRet = "";
        // The inner result is the 32-character hex text, not the raw digest bytes.
        sRet = MD5(MD5(src));
        return sRet;
    }
}
