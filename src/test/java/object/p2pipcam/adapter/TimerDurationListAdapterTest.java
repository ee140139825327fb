/*
 * Checks TimerDurationListAdapter's suggestion for a new span in a day of periods whose times are
 * HHMMSS integers. With 00:00:00–07:59:59 and 12:00:00–12:59:59 taken, the free stretches are
 * 08:00:00–11:59:59 and 13:00:00–23:59:59. The longer one is suggested first, then the other, and
 * once the day is full no suggestion is left. An empty day is offered whole.
 */
package object.p2pipcam.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import object.p2pipcam.bean.IPCNetPeriod_st;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The timer screen's "add a span" button: it adds the free stretch the adapter suggests. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TimerDurationListAdapterTest {
    /**
     * Start and End are HHMMSS integers, so 75959 is 07:59:59.
     */
    private static IPCNetPeriod_st span(int start, int end) {
        IPCNetPeriod_st p = new IPCNetPeriod_st();
        p.Start = start;
        p.End = end;
        return p;
    }

    @Test
    public void suggestsTheLongestFreeStretchUntilTheDayIsFull() {
        List<IPCNetPeriod_st> day = new ArrayList<>();
        // The two spans are given out of time order.
        day.add(span(120000, 125959));
        day.add(span(0, 75959));
        TimerDurationListAdapter adapter = new TimerDurationListAdapter(RuntimeEnvironment.getApplication(), day);

        IPCNetPeriod_st next = adapter.getMostLikelyDurationSetting();
        assertEquals(130000, next.Start);
        assertEquals(235959, next.End);
        // 13:00:00–23:59:59 is eleven hours against four for the morning gap, so it comes first.
        adapter.AddTimerDuration(next);

        next = adapter.getMostLikelyDurationSetting();
        assertEquals(80000, next.Start);
        assertEquals(115959, next.End);
        adapter.AddTimerDuration(next);

        // With no free time left the suggestion is null.
        assertNull(adapter.getMostLikelyDurationSetting());
        // Two given spans plus two added.
        assertEquals(4, adapter.getCount());
    }

    @Test
    public void anEmptyDayGetsTheWholeDayAndDeletesStayInRange() {
        List<IPCNetPeriod_st> day = new ArrayList<>();
        TimerDurationListAdapter adapter = new TimerDurationListAdapter(RuntimeEnvironment.getApplication(), day);
        IPCNetPeriod_st all = adapter.getMostLikelyDurationSetting();
        assertEquals(0, all.Start);
        assertEquals(235959, all.End);
        adapter.AddTimerDuration(all);
        // Index 1 is past the single span, so the delete returns false.
        assertFalse(adapter.delTimeDurationItem(1));
        adapter.delTimeDurationItem(0);
        // The list passed to the constructor is emptied, so the adapter edits that list itself.
        assertEquals(0, day.size());
    }
}
