/*
 * Walks the country picker round trip. Tapping the login screen's country row starts
 * CountryListActivity for a result. The test builds that activity from the recorded intent, picks
 * a row, and hands the result back to LoginActivity by hand. It then checks that the login screen
 * shows the country name.
 */
package com.dorsavik.s680;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CountryListActivityTest {

    @Test
    public void theCountryPickedInTheListIsShownOnTheLoginScreen() {
        // try-with-resources closes the controller, tearing the login activity down even when an
        // assertion fails.
        try (ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup()) {
            login.get().findViewById(R.id.set_country_code_lay).performClick();
            ShadowActivity.IntentForResult started = shadowOf(login.get()).getNextStartedActivityForResult();
            assertEquals(CountryListActivity.class.getName(), started.intent.getComponent().getClassName());

            try (ActivityController<CountryListActivity> c =
                         Robolectric.buildActivity(CountryListActivity.class, started.intent).setup()) {
                ListView list = (ListView) c.get().findViewById(R.id.country_lv);
                // Position 1 is the list's second row; its result text is "Albania +355".
                list.performItemClick(null, 1, 1);
                ShadowActivity sc = shadowOf(c.get());
                // The picker finishes with result code 21 and puts the "country" extra on the
                // result intent.
                assertEquals(21, sc.getResultCode());
                assertEquals("Albania +355", sc.getResultIntent().getStringExtra("country"));
                // Robolectric does not pass one activity's result to another, so the picker's code
                // and intent are delivered to the login activity here.
                shadowOf(login.get()).receiveResult(started.intent, sc.getResultCode(), sc.getResultIntent());
            }
            // Idles the main looper so work posted while handling the result runs before the name
            // is read. The login screen keeps only the part before the dialling code.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Albania", ((TextView) login.get().findViewById(R.id.country_name_tv)).getText().toString());
        }
    }
}
