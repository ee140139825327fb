/*
 * The helper accepts an account when either the email check or the phone check passes, so each
 * case only has to satisfy one of them.
 */
package object.p2pipcam.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The account check of the password-reset screen: an email address or a mobile number. */
public class PhoneFormatCheckUtilsTest {
    private static boolean accepted(String account) {
        return PhoneFormatCheckUtils.checkEmail(account) || PhoneFormatCheckUtils.isPhoneLegal(account);
    }

    @Test
    public void acceptsEmailsAndMobileNumbers() {
        assertTrue(accepted("user.name@mail.example.com"));
        assertTrue(accepted("13812345678"));
        // Eight digits starting with 9 pass, while "41234567" below fails.
        assertTrue(accepted("91234567"));
    }

    @Test
    public void refusesOtherAccounts() {
        assertFalse(accepted("user@"));
        assertFalse(accepted("user@example"));
        // Eleven digits starting with "12" fail, and ten digits starting with "138" fail too.
        assertFalse(accepted("12812345678"));
        assertFalse(accepted("1381234567"));
        assertFalse(accepted("41234567"));
        assertFalse(accepted(""));
    }
}
