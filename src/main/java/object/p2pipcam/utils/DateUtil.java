package object.p2pipcam.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Converts between date strings and dates with a SimpleDateFormat pattern, in the default time
 * zone.
 */
public class DateUtil {

    /**
     * Parses the start of str with pattern; text after the pattern's fields is ignored. Returns
     * null when str is null or does not match.
     */
    public static Date parseStrToDate(String str, String pattern) {
        if (str == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern, Locale.US).parse(str);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Formats date with pattern; a null date gives null.
     */
    public static String parseDateToStr(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }
}
