/*
 * Drives MainActivity's camera list end to end. Each test calls open(), or logs into the cloud
 * account, to register cameras with BridgeService.mSelf and build the activity, then reads and
 * taps rows through the list adapter. click() idles the main looper so posted work lands before
 * assertions, and replies from the cameras are awaited with ScreenTests.waitFor. Activities the
 * app starts are built by hand from their recorded intents, and results are handed back with
 * receiveResult. Camera-side settings are read through SettingNetworkRowsTest.stored.
 */
package com.dorsavik.s680;

import static com.dorsavik.s680.ScreenTests.FRONT_DOOR;
import static com.dorsavik.s680.ScreenTests.started;
import static com.dorsavik.s680.ScreenTests.waitFor;
import static com.dorsavik.s680.SettingNetworkRowsTest.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import fenzhi.nativecaller.NativeCaller;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.utils.HttpUtils;
import object.p2pipcam.utils.LiveStreamVideoView;
import object.p2pipcam.utils.LuDefaultSetting;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The device list (MainActivity's first tab) of a local login with cameras of the camera
 * stand-in, name, did and password each (user admin); the 4G camera through the cloud account.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {
    /**
     * Device ids, each used as a camera's did; FRONT_DOOR comes from ScreenTests.
     */
    static final String BACKYARD = "S680-000003-KLMNP", OFFICE = "S680-000004-QRSTU", NURSERY = "S680-000005-VWXYZ";
    static final String GARAGE = "S680-000002-FGHIJ";
    /**
     * The test application context, used for string resources, the clipboard, the cache directory
     * and the login state.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> main;
    private ListView list;

    @After
    public void close() {
        // Some tests destroy main themselves, so teardown skips an activity that is already
        // destroyed. NativeCaller.Free runs after every test regardless.
        if (main != null && !main.get().isDestroyed()) {
            main.pause().stop().destroy();
        }
        NativeCaller.Free();
    }

    /** The local login with these cameras added (name, did, password each), then the main screen. */
    private void open(String... cameras) {
        LuDefaultSetting.setLoginState(app, 2);
        // Arguments come in triples of name, did and password, so their count must be a multiple
        // of three or cameras[i + 2] runs past the end. With no arguments nothing is added, and
        // the list shows the cameras already stored.
        for (int i = 0; i < cameras.length; i += 3) {
            // addCamera must return 200 for each camera, always with user admin.
            assertEquals(200, BridgeService.mSelf.addCamera(cameras[i], cameras[i + 1], "admin", cameras[i + 2]));
        }
        main = Robolectric.buildActivity(MainActivity.class).setup();
        list = main.get().findViewById(R.id.listviewCamera);
    }

    private View row(int position) {
        // Passing null as the view to reuse asks the adapter to build the row from its current
        // data, so each call reflects the latest state.
        return list.getAdapter().getView(position, null, list);
    }

    private void click(int position, int id) {
        row(position).findViewById(id).performClick();
        // Runs work the tap posted to the main looper, so dialogs and label changes exist before
        // the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row's status text, or "play" where the play button shows instead (online). */
    private String status(int position) {
        TextView status = row(position).findViewById(R.id.text_p2p_status);
        // A hidden status text means the play button shows in its place.
        return status.getVisibility() == View.VISIBLE ? status.getText().toString() : "play";
    }

    private String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static CameraParamsBean bean(String did) {
        return BridgeService.mSelf.getCamera(did);
    }

    @Test
    public void rowsShowEachCamerasState() {
        open("Front door", FRONT_DOOR, "admin123", "Backyard", BACKYARD, "admin123",
                "Office", OFFICE, "admin123", "Nursery", NURSERY, "admin");
        String offline = app.getString(R.string.p2p_status_offline);
        // Rows keep the order of addition: Front door and Nursery online, Backyard offline, Office
        // rejecting its password. The wait also needs Backyard to have stopped logging in, so the
        // later tap starts a fresh attempt.
        waitFor("the states", () -> list.getAdapter().getCount() == 4 && status(0).equals("play")
                && status(1).equals(offline) && status(2).equals(app.getString(R.string.p2p_status_wrongpwd))
                && status(3).equals("play") && !bean(BACKYARD).isLogining);
        assertEquals("Office", text(row(2), R.id.camera_dev_name));

        // a tap on the offline camera tries again: connecting, then offline as the camera stays silent
        click(1, R.id.text_p2p_status);
        // The connecting text shows right after the tap, before the camera's silence turns it back
        // to offline.
        assertEquals(app.getString(R.string.p2p_status_connecting), status(1));
        assertEquals("我的智能设备(3/4)", text(main.get().getWindow().getDecorView(), R.id.title_textview));
        waitFor("offline again", () -> status(1).equals(offline));
    }

    @Test
    public void aWrongPasswordIsEnteredAgainAndTheCameraConnects() {
        open("Office", OFFICE, "admin123");
        // Status 9 is the state this test waits on as the wrong password; only then does a tap on
        // the status open the password dialog.
        waitFor("the wrong password", () -> bean(OFFICE).getStatus() == 9);
        click(0, R.id.text_p2p_status);
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.ok).performClick();
        // Pressing OK with the confirm field empty only shows the hint toast and leaves the dialog
        // open, so the same dialog is filled and confirmed again.
        assertEquals(app.getString(R.string.new_pwd_confirm_hint), ShadowToast.getTextOfLatestToast());
        ((EditText) d.findViewById(R.id.new_pwd_confirm_et)).setText("office789");
        d.findViewById(R.id.ok).performClick();
        waitFor("the camera online", () -> status(0).equals("play"));
        // The new password reaches the stored local list as well as the live connection.
        waitFor("the password kept", () -> "office789".equals(BridgeService.mSelf.getLocalCameraList().get(0).pwd));
    }

    /** Opening live view on mobile data asks first; then the weak password is changed on the camera (1022). */
    @Test
    public void aWeakPasswordIsChangedOnTheCamera() {
        open("Nursery", NURSERY, "admin");
        waitFor("the camera online", () -> status(0).equals("play"));
        // Opening live view first shows the mobile-data warning; accepting it leads to the
        // weak-password prompt for the password "admin".
        click(0, R.id.play_video_iv);
        Dialog mobile = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.mobile_network_warning), text(mobile.getWindow().getDecorView(), R.id.dialog_message));
        mobile.findViewById(R.id.ok).performClick();
        Dialog weak = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.str_pwd_too_short), text(weak.getWindow().getDecorView(), R.id.dialog_title));
        weak.findViewById(R.id.ok).performClick();
        Dialog change = ShadowDialog.getLatestDialog();
        ((EditText) change.findViewById(R.id.old_pwd_et)).setText("admin");
        ((EditText) change.findViewById(R.id.new_pwd_et)).setText("nursery24");
        ((EditText) change.findViewById(R.id.new_pwd_confirm_et)).setText("nursery24");
        // The change dialog takes the old password, then the new one twice; setting_ok confirms
        // the camera accepted it.
        change.findViewById(R.id.ok).performClick();
        assertEquals(app.getString(R.string.setting_ok), ShadowToast.getTextOfLatestToast());
        // the camera takes the new password: the app connects with it
        waitFor("the camera online with the new password", () -> "nursery24".equals(bean(NURSERY).pwd)
                && bean(NURSERY).getStatus() == 2 && status(0).equals("play"));
        assertEquals("nursery24", BridgeService.mSelf.getLocalCameraList().get(0).pwd);
    }

    @Test
    public void armAndDisarmInOneTap() throws Exception {
        open("Front door", FRONT_DOOR, "admin123");
        // The row's alarm label is only meaningful once mRecordInfoJson has arrived, so the wait
        // covers both it and the label's initial text.
        waitFor("the alarm state", () -> status(0).equals("play") && bean(FRONT_DOOR).mRecordInfoJson != null
                && "已撤防".equals(text(row(0), R.id.message_btn_text)));
        click(0, R.id.message_btn_layout);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick(); // record all the time
        // The label changes right after the tap, before the camera has stored the new settings,
        // which the following wait checks.
        assertEquals("已布防", text(row(0), R.id.message_btn_text));
        waitFor("armed on the camera", () -> alarm().optBoolean("Enable") && record().optBoolean("Enable"));
        // Arming stores motion detection with sensitivity 1.
        assertEquals(1, alarm().getJSONObject("md").getInt("Sensitive"));

        click(0, R.id.message_btn_layout);
        // Disarming asks twice: first to confirm, then whether to keep recording, where cancel
        // turns recording off too.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick(); // yes, disarm
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick(); // recording off
        assertEquals("已撤防", text(row(0), R.id.message_btn_text));
        waitFor("disarmed on the camera", () -> !alarm().optBoolean("Enable") && !record().optBoolean("Enable"));
    }

    /** Live view (after the mobile-data prompt) leaves its last picture on the row, kept for the next start. */
    @Test
    public void liveViewLeavesItsLastPictureOnTheRow() {
        open("Front door", FRONT_DOOR, "admin123");
        waitFor("the camera online", () -> status(0).equals("play"));
        click(0, R.id.play_video_iv);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick(); // on mobile data all the same
        // Robolectric records the started activity without launching it, so the viewer is built
        // from that intent.
        ShadowActivity.IntentForResult live = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(CameraViewerActivity.class.getName(), live.intent.getComponent().getClassName());
        ActivityController<CameraViewerActivity> viewer = Robolectric.buildActivity(CameraViewerActivity.class, live.intent).setup();
        LiveStreamVideoView video = viewer.get().findViewById(R.id.live_video_view);
        waitFor("a picture", () -> video.getBitmapFromKeyFrame(false) != null);
        // Back press finishes the viewer with its result, which is then delivered to MainActivity
        // by hand.
        viewer.get().onBackPressed();
        shadowOf(main.get()).receiveResult(live.intent, shadowOf(viewer.get()).getResultCode(), shadowOf(viewer.get()).getResultIntent());
        viewer.pause().stop().destroy();
        // The row's snapshot is the viewer's last picture, 640 pixels wide.
        assertEquals(640, snapshot(0).getWidth());

        main.pause().stop().destroy();
        // Opening again without arguments rebuilds MainActivity over the stored camera, showing
        // the picture survives the activity being recreated.
        open();
        waitFor("the list", () -> list.getAdapter().getCount() == 1);
        assertEquals(640, snapshot(0).getWidth());
    }

    private Bitmap snapshot(int position) {
        // The snapshot sits as the image view's background; the cast assumes a BitmapDrawable
        // there.
        return ((BitmapDrawable) row(position).findViewById(R.id.img_snapshot).getBackground()).getBitmap();
    }

    @Test
    public void aCameraIsSharedAsAQrCodeAndItsIdCopied() throws Exception {
        open("Backyard", BACKYARD, "admin123");
        click(0, R.id.qrcode_btn);
        Dialog qr = ShadowDialog.getLatestDialog();
        assertEquals(BACKYARD, text(qr.getWindow().getDecorView(), R.id.dialog_title));
        Bitmap code = ((BitmapDrawable) qr.findViewById(R.id.qrcode_img).getBackground()).getBitmap();
        // getPixels fills one int per pixel, row by row, into an array sized width times height.
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        // ZXing decodes the displayed image back to text, which must be exactly the did.
        assertEquals(BACKYARD, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)))).getText());

        qr.findViewById(R.id.copy_id_btn).performClick();
        assertEquals(app.getString(R.string.str_copy_done), ShadowToast.getTextOfLatestToast());
        // The copy button puts the did on the system clipboard.
        assertEquals(BACKYARD, ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());

        qr.findViewById(R.id.share_qrcode_btn).performClick();
        // Sharing starts a chooser whose EXTRA_INTENT holds the ACTION_SEND intent. The image is
        // first written to the external cache as the did plus ".jpg".
        Intent share = shadowOf(main.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(new File(app.getExternalCacheDir(), BACKYARD + ".jpg").length() > 0);
    }

    /** The row's long-press menu deletes the camera; with none left the notice shows. */
    @Test
    public void aCameraIsDeletedFromItsMenu() {
        open("Backyard", BACKYARD, "admin123");
        waitFor("the list", () -> list.getAdapter().getCount() == 1);
        // A long press on the status text opens the row's menu, titled with the did.
        row(0).findViewById(R.id.text_p2p_status).performLongClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        assertEquals(BACKYARD, text(menu.getWindow().getDecorView(), R.id.dialog_title));
        menu.findViewById(R.id.delete_camera_layout).performClick();
        Dialog sure = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.del_alert), text(sure.getWindow().getDecorView(), R.id.dialog_message));
        sure.findViewById(R.id.ok).performClick();
        // The row leaves the list only after the confirm dialog's OK.
        waitFor("the row gone", () -> list.getAdapter().getCount() == 0);
        assertEquals(app.getString(R.string.delete_camera_succeed), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.no_device_notice_layout).getVisibility());
        // The deletion also empties the stored local camera list.
        assertEquals(0, BridgeService.mSelf.getLocalCameraList().size());
    }

    /** The row's settings, their header (the camera's name and id), the name changed there. */
    @Test
    public void aCameraIsRenamedFromItsSettings() {
        open("Front door", FRONT_DOOR, "admin123");
        waitFor("the camera online", () -> status(0).equals("play"));
        click(0, R.id.setting_btn_layout);
        // Main is paused and stopped, as it would be when settings cover it.
        main.pause().stop();
        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class,
                started(main.get(), SettingActivity.class)).setup();
        settings.get().findViewById(R.id.name_setting_lay).performClick();
        ActivityController<SettingUserActivity> user = Robolectric.buildActivity(SettingUserActivity.class,
                started(settings.get(), SettingUserActivity.class)).setup();
        user.get().findViewById(R.id.edit_dev_name_tv).performClick();
        Dialog name = ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.old_pwd_et)).setText("Porch");
        name.findViewById(R.id.ok).performClick();
        waitFor("the name saved", () -> app.getString(R.string.setting_ok).equals(ShadowToast.getTextOfLatestToast()));
        user.pause().stop().destroy();
        settings.pause().stop().destroy();
        // Main comes back through restart, start and resume, as after closing settings; the row
        // then shows the saved name.
        main.restart().start().resume();
        assertEquals("Porch", text(row(0), R.id.camera_dev_name));
        assertEquals("Porch", BridgeService.mSelf.getLocalCameraList().get(0).name);
    }

    @Test
    public void multiViewShowsTheOnlineCameras() {
        open("Front door", FRONT_DOOR, "admin123", "Backyard", BACKYARD, "admin123", "Garage", GARAGE, "admin123");
        // Backyard stays offline, so only Front door and Garage count as online.
        waitFor("two cameras online", () -> bean(FRONT_DOOR).getStatus() == 2 && bean(GARAGE).getStatus() == 2);
        main.get().findViewById(R.id.ptz_multi_screen).performClick();
        Intent multi = started(main.get(), CameraViewerActivity.class);
        // Only online cameras go to multi view, in list order with their names. positionlist gives
        // their rows, 0 and 2, skipping Backyard at 1.
        assertEquals(Arrays.asList(FRONT_DOOR, GARAGE), multi.getStringArrayListExtra("didlist"));
        assertEquals(Arrays.asList("Front door", "Garage"), multi.getStringArrayListExtra("namelist"));
        assertEquals(Arrays.asList(0, 2), multi.getIntegerArrayListExtra("positionlist"));
        assertEquals(4, multi.getIntExtra("playmode", 0));
    }

    /** MainActivity's cloud storage (the More tab's button): the cameras, each to its recordings. */
    @Test
    public void cloudStorageListsTheCameras() {
        open("Front door", FRONT_DOOR, "admin123");
        click(0, R.id.cloud_btn_layout);
        // The row's cloud button only shows this fixed toast; cloud storage is reached through the
        // More tab instead.
        assertEquals("功能正在完善，敬请期待", ShadowToast.getTextOfLatestToast());
        ((TabHost) main.get().findViewById(android.R.id.tabhost)).setCurrentTab(3);
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<View> found = new ArrayList<>();
        // The button is found by its visible label, and the first match is tapped.
        main.get().getWindow().getDecorView().findViewsWithText(found, "Cloud storage", View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        CloudStorageActivity cloud = Robolectric.buildActivity(CloudStorageActivity.class,
                started(main.get(), CloudStorageActivity.class)).setup().get();
        ListView cameras = cloud.findViewById(R.id.piclistview);
        assertEquals(1, cameras.getAdapter().getCount());
        // The click passes a real row view, and the list starts RemoteVideoListActivity with the
        // camera's did as "cameraid".
        cameras.performItemClick(cameras.getAdapter().getView(0, null, cameras), 0, 0);
        assertEquals(FRONT_DOOR, started(cloud, RemoteVideoListActivity.class).getStringExtra("cameraid"));
    }

    /** The account's 4G camera (cloud stand-in): its row's top-up button opens the card's page. */
    @Test
    public void aFourGCameraOpensItsTopUpPage() {
        // Starts StandIns before logging in; loginServer must return 200.
        standin.StandIns.start();
        assertEquals(200, BridgeService.mSelf.loginServer("demo@example.com", "demo1234"));
        try {
            main = Robolectric.buildActivity(MainActivity.class).setup();
            list = main.get().findViewById(R.id.listviewCamera);
            waitFor("the account's cameras", () -> list.getAdapter().getCount() == 2);
            // Only the first of the account's two cameras shows the 4G top-up button.
            assertEquals(View.VISIBLE, row(0).findViewById(R.id.four_g_btn_layout).getVisibility());
            assertEquals(View.GONE, row(1).findViewById(R.id.four_g_btn_layout).getVisibility());
            click(0, R.id.four_g_btn_layout);
            Intent topUp = started(main.get(), PrivacyActivity.class);
            // The top-up page opens PrivacyActivity with type 3, and its WebView loads the card's
            // charge page for the card's iccid.
            assertEquals(3, topUp.getIntExtra("type", 0));
            PrivacyActivity page = Robolectric.buildActivity(PrivacyActivity.class, topUp).setup().get();
            String url = shadowOf((WebView) page.findViewById(R.id.privacy_webview)).getLastLoadedUrl();
            assertEquals("http://jss.camvendor.example/flow/charge?iccid=89860000000000000001", url);
            // Fetching that page shows the card's usage, 2310 of 10240 MB.
            assertTrue(HttpUtils.getData(url, null, null, "utf-8").contains("Used 2310 of 10240 MB"));
        } finally {
            // Logging out in finally keeps the account from carrying into later tests, even after
            // a failure.
            BridgeService.mSelf.logout();
        }
    }

    private static JSONObject alarm() {
        // The "Alarm" object of the JSON last stored for 1068; null if none is stored.
        return stored(1068).optJSONObject("Alarm");
    }

    private static JSONObject record() {
        return stored(1072);
    }
}
