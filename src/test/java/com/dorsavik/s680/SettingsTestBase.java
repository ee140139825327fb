package com.dorsavik.s680;

import static com.dorsavik.s680.ScreenTests.idle;
import static com.dorsavik.s680.ScreenTests.waitFor;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import fenzhi.nativecaller.NativeCaller;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import object.p2pipcam.utils.LuDefaultSetting;
import object.p2pipcam.utils.ServiceStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * A camera's settings opened as the device list opens them ("Front door" of the camera stand-in,
 * local login), and what the camera keeps, asked as a screen asks it.
 */
public abstract class SettingsTestBase {
    static final String DID = "S680-000001-ABCDE";

    private final List<ActivityController<? extends Activity>> mOpen = new ArrayList<>();
    SettingActivity hub;

    @Before
    public void connectTheCamera() {
        LuDefaultSetting.setLoginState(RuntimeEnvironment.getApplication(), 2);
        BridgeService.mSelf.addCamera("Front door", DID, "admin", "admin123");
        waitFor("camera online", () -> BridgeService.mSelf.getCamera(DID).getStatus() == 2
                && BridgeService.mSelf.getCamera(DID).mIPCNetSysInfo != null);
    }

    @After
    public void closeAll() {
        for (int i = mOpen.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = mOpen.get(i);
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
        NativeCaller.Free();
    }

    /** SettingActivity with the extras DeviceFragmentPage sends. */
    SettingActivity openHub() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class);
        i.putExtra("cameraid", DID);
        i.putExtra("position", "0");
        hub = open(SettingActivity.class, i);
        return hub;
    }

    <T extends Activity> T open(Class<T> cls, Intent i) {
        ActivityController<T> c = Robolectric.buildActivity(cls, i).setup();
        mOpen.add(c);
        idle();
        return c.get();
    }

    /** Clicks the hub's row of that title and opens the screen it starts. */
    @SuppressWarnings("unchecked")
    <T extends Activity> T openRow(String title, Class<T> cls) {
        clickRow(title);
        Intent next = shadowOf(hub).getNextStartedActivity();
        assertNotNull("row " + title + " starts nothing", next);
        return open(cls, next);
    }

    void clickRow(String title) {
        ListView list = hub.findViewById(R.id.settinglist);
        for (int p = 0; p < list.getAdapter().getCount(); p++) {
            if (title.equals(((SettingActivity.DeviceAttrBean) list.getAdapter().getItem(p)).name)) {
                list.performItemClick(null, p, p);
                idle();
                return;
            }
        }
        fail("no row " + title);
    }

    /** Opens the screen that parent started, and hands its result back to parent when it finishes. */
    <T extends Activity> T openChild(Activity parent, Class<T> cls) {
        ShadowActivity.IntentForResult next = shadowOf(parent).getNextStartedActivityForResult();
        assertNotNull(next);
        T child = open(cls, next.intent);
        mChildren.add(new Object[] {parent, next, child});
        return child;
    }

    private final List<Object[]> mChildren = new ArrayList<>();

    /** Hands the result of the finished child back to the screen that started it. */
    void returnResult(Activity child) {
        idle();
        for (Object[] c : mChildren) {
            if (c[2] == child) {
                ShadowActivity sc = shadowOf(child);
                shadowOf((Activity) c[0]).receiveResult(((ShadowActivity.IntentForResult) c[1]).intent,
                        sc.getResultCode(), sc.getResultIntent());
                idle();
                return;
            }
        }
        fail("not a child");
    }

    /** What the camera answers to command cmd, asked by a stub of its own as the screens ask. */
    static JSONObject ask(int cmd, String json) {
        AtomicReference<String> got = new AtomicReference<>();
        ServiceStub stub = new ServiceStub() {
            @Override
            public void onMessageRecieve(String did, int what, String reply) {
                if (what == cmd + 1 && isAwaiting(did, what)) {
                    got.set(reply);
                }
            }
        };
        BridgeService.mSelf.setServiceStub(stub);
        try {
            stub.sendMessage(DID, cmd, json);
            waitFor("reply to " + cmd, () -> got.get() != null);
            return new JSONObject(got.get());
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        } finally {
            BridgeService.mSelf.removeServiceStub(stub);
        }
    }

    /** Picks entry pos of a ComboBox's list as the user does. */
    static void pick(ComboBox box, int pos) {
        box.performClick();
        popupList().performItemClick(null, pos, pos);
        idle();
    }

    /** The list of the popup shown last (a ComboBox's or a screen's own list popup). */
    static ListView popupList() {
        android.view.View v = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        return v instanceof ListView ? (ListView) v : v.findViewById(R.id.item_lv);
    }

    /** True when the view shows the "on" switch background. */
    static boolean switchedOn(Activity a, int id) {
        return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId() == R.drawable.btn_enable;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
