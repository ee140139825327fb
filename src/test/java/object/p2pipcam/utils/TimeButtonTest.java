/*
 * Checks the countdown of TimeButton. After onCreate and setLenght, startTime disables the button
 * and shows the seconds left. Advancing the paused main looper lowers that count. A button
 * recreated with onCreate(new Bundle()) after onDestroy takes up the remaining time, and at zero
 * it is enabled again with its old text.
 */
package object.p2pipcam.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The "send code" button of the register and reset screens after a code was sent. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TimeButtonTest {
    /**
     * Each button gets the same id 7 and text "Send", so the recreated button below matches the
     * destroyed one.
     */
    private static TimeButton newButton() {
        TimeButton b = new TimeButton(RuntimeEnvironment.getApplication());
        b.setId(7);
        b.setText("Send");
        return b;
    }

    @Test
    public void countsDownThenCanBePressedAgainAndSurvivesARecreatedScreen() {
        TimeButton button = newButton();
        button.onCreate(null);
        button.setLenght(120000L);
        button.startTime();
        assertFalse(button.isEnabled());
        assertEquals("120 s", button.getText().toString());

        // Robolectric's paused main looper runs posted tasks only when told; idleFor moves its
        // clock 30 seconds ahead and runs the ticks due, so 120 s becomes 90 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("90 s", button.getText().toString());

        // the screen is recreated: the new button goes on with the same countdown
        button.onDestroy();
        TimeButton again = newButton();
        again.onCreate(new Bundle());
        assertFalse(again.isEnabled());
        assertEquals("90 s", again.getText().toString());

        // The last 90 seconds run out here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        assertTrue(again.isEnabled());
        // The text shown before the countdown comes back.
        assertEquals("Send", again.getText().toString());
    }
}
