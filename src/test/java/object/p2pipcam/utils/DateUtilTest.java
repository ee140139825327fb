package object.p2pipcam.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The album's file dates, as LuLocalFileModel reads them from paths and names. */
public class DateUtilTest {
    @Test
    public void readsTheAlbumFileDates() {
        // a download: <yyyyMM>/<dd>/<HHmmss-...> joined; the text after the seconds is ignored
        assertEquals("2024-01-15 14:30:05", DateUtil.parseDateToStr(
                DateUtil.parseStrToDate("20240115143005-143500.mp4", "yyyyMMddHHmmss"), "yyyy-MM-dd HH:mm:ss"));
        // a snapshot or recording named by its time
        assertEquals("2023-12-31 23:59:59", DateUtil.parseDateToStr(
                DateUtil.parseStrToDate("2023-12-31_23_59_59", "yyyy-MM-dd_HH_mm_ss"), "yyyy-MM-dd HH:mm:ss"));
    }

    @Test
    public void aNameThatIsNoDateGivesNull() {
        assertNull(DateUtil.parseStrToDate("IMG_0001.jpg", "yyyy-MM-dd_HH_mm_ss"));
        assertNull(DateUtil.parseDateToStr(null, "yyyy-MM-dd HH:mm:ss"));
    }
}
