package object.p2pipcam.utils;

import java.util.regex.Pattern;

/**
 * Checks an account name typed on the account screens: an email address or a mobile phone
 * number (mainland China or Hong Kong).
 */
public class PhoneFormatCheckUtils {
    private static final Pattern EMAIL = Pattern.compile(
            "^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");
    /** 11 digits: 1, then 3 to 9, then nine digits. */
    private static final Pattern CHINA_PHONE = Pattern.compile("^1[3-9]\\d{9}$");
    /** 8 digits starting with 5, 6, 8 or 9. */
    private static final Pattern HK_PHONE = Pattern.compile("^[5689]\\d{7}$");

    public static boolean checkEmail(String email) {
        return email != null && EMAIL.matcher(email).matches();
    }

    public static boolean isPhoneLegal(String phone) {
        return phone != null
                && (CHINA_PHONE.matcher(phone).matches() || HK_PHONE.matcher(phone).matches());
    }
}
