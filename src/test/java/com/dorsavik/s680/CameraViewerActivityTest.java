/*
 * Opens CameraViewerActivity on a connected camera and checks what reaches the screen and the
 * camera. It covers decoded frames, snapshots and recordings with their album rows, sound both
 * ways, PTZ moves and presets, night mode and picture settings. It also covers the device panel's
 * light, stream quality, the result handed back on leaving, and the multi-camera view. Each test
 * connects the front door in @Before, opens the viewer as the device list does and waits for a
 * 640-wide frame. @After destroys the screen and frees the native sessions. Settings are checked
 * by asking the camera directly through a temporary ServiceStub in ask.
 */
package com.dorsavik.s680;

import static com.dorsavik.s680.ScreenTests.idle;
import static com.dorsavik.s680.ScreenTests.mostlyColour;
import static com.dorsavik.s680.ScreenTests.touch;
import static com.dorsavik.s680.ScreenTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import fenzhi.nativecaller.NativeCaller;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

import object.p2pipcam.utils.DatabaseUtil;
import object.p2pipcam.utils.DragImageView;
import object.p2pipcam.utils.LiveStreamVideoView;
import object.p2pipcam.utils.LuDefaultSetting;
import object.p2pipcam.utils.ServiceStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The live view against the camera stand-in ("Front door": picture #3070b0, 640x360 main stream).
 * Native graphics, as the start command uses: the legacy bitmaps hold no RGB565 pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraViewerActivityTest {
    private static final String DID = "S680-000001-ABCDE";
    /**
     * The front door's picture colour as RGB without alpha, for mostlyColour.
     */
    private static final int COLOR = 0x3070b0;

    private Application app;
    /**
     * Set by open or by the multi-view test; close destroys it only when it is set.
     */
    private ActivityController<CameraViewerActivity> controller;
    private CameraViewerActivity activity;

    @Before
    public void connectTheCamera() {
        app = RuntimeEnvironment.getApplication();
        // Login state 2 with the camera added locally. Status 2 is what the wait treats as online.
        LuDefaultSetting.setLoginState(app, 2);
        BridgeService.mSelf.addCamera("Front door", DID, "admin", "admin123");
        waitFor("camera online", () -> BridgeService.mSelf.getCamera(DID).getStatus() == 2);
    }

    /** Each test meets the cameras as the data file describes them. */
    @After
    public void close() {
        // Tests that never open the viewer leave controller null.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // Done after the screen is destroyed, ending the native camera sessions.
        NativeCaller.Free();
    }

    /** Opened as DeviceFragmentPage.startCameraViewerActivity opens it. */
    private void open() {
        // Single-camera view: one id, video input 0, play mode 1, and not an alarm push.
        ArrayList<String> dids = new ArrayList<>();
        dids.add(DID);
        ArrayList<Integer> vis = new ArrayList<>();
        vis.add(0);
        Intent intent = new Intent(app, CameraViewerActivity.class);
        intent.putStringArrayListExtra("didlist", dids);
        intent.putIntegerArrayListExtra("vilist", vis);
        intent.putExtra("playmode", 1);
        intent.putExtra("isAlarmPush", false);
        controller = Robolectric.buildActivity(CameraViewerActivity.class, intent).setup();
        activity = controller.get();
        // open returns only once a 640-wide frame from the main stream has been decoded.
        waitForPicture(640);
    }

    /** The decoded picture of the camera, once one of that width is shown. */
    private Bitmap waitForPicture(int width) {
        LiveStreamVideoView video = activity.findViewById(R.id.live_video_view);
        waitFor("a decoded " + width + " wide frame", () -> {
            // Polled until a frame of the wanted width exists. The width tells the main stream
            // (640) from the sub stream (320).
            Bitmap b = video.getBitmapFromKeyFrame(false);
            return b != null && b.getWidth() == width;
        });
        // Idling afterwards lets the main thread show the frame before the bitmap is read again
        // and returned.
        idle();
        return video.getBitmapFromKeyFrame(false);
    }

    @Test
    public void showsTheFramesTheCameraSentDecoded() {
        open();
        Bitmap frame = waitForPicture(640);
        assertEquals(360, frame.getHeight());
        // A 640x360 frame, mostly in the camera's colour.
        assertTrue(mostlyCameraColour(frame));
        // The connect prompt is hidden and the software view shows the frame. Its drawable is
        // polled because it is set after decoding.
        assertEquals(View.GONE, activity.findViewById(R.id.layout_connect_prompt).getVisibility());
        DragImageView shown = activity.findViewById(R.id.live_soft_view);
        assertEquals(View.VISIBLE, shown.getVisibility());
        waitFor("the picture on screen", () -> shown.getDrawable() instanceof BitmapDrawable
                && mostlyCameraColour(((BitmapDrawable) shown.getDrawable()).getBitmap()));
    }

    @Test
    public void snapshotLandsAsAFileAndARowOfTheAlbum() throws Exception {
        open();
        // The album row is read straight after the click, so the file and its row exist by the
        // time performClick returns.
        activity.findViewById(R.id.snapshot_btn).performClick();
        DatabaseUtil db = new DatabaseUtil(app);
        db.open();
        Cursor c = db.queryAllPicture(DID);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        File file = new File(c.getString(c.getColumnIndex("filepath")));
        c.close();
        db.close();
        // Saved under S680/takepic, with a name ending in the camera id and .jpg, at the main
        // stream's width.
        assertTrue(file.getParent().endsWith("S680/takepic"));
        assertTrue(file.getName().endsWith(DID + ".jpg"));
        byte[] jpeg = java.nio.file.Files.readAllBytes(file.toPath());
        Bitmap saved = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(640, saved.getWidth());
    }

    @Test
    public void recordingLandsAsAFileAndARowOfTheAlbum() {
        open();
        View record = activity.findViewById(R.id.record_btn);
        // The first click starts recording and selects the button; the second click stops it.
        record.performClick();
        assertTrue(record.isSelected());
        File dir = app.getExternalFilesDir("/S680/video");
        // Stops only once exactly one file in the video folder has data, so the recording holds
        // frames.
        waitFor("frames in the recording", () -> {
            File[] files = dir.listFiles();
            return files != null && files.length == 1 && files[0].length() > 0;
        });
        record.performClick();
        assertFalse(record.isSelected());
        DatabaseUtil db = new DatabaseUtil(app);
        db.open();
        Cursor c = db.queryAllVideo(DID);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        File file = new File(c.getString(c.getColumnIndex("filepath")));
        c.close();
        db.close();
        // The album row points at that same file, an .mp4 named after the camera.
        assertEquals(dir.listFiles()[0], file);
        assertTrue(file.getName().endsWith(DID + ".mp4"));
    }

    @Test
    public void listeningPlaysTheCamerasSound() {
        AtomicLong played = new AtomicLong();
        // Counts only buffers with some non-zero byte, so silence written to the track does not
        // count.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, bytes, format) -> {
            for (byte b : bytes) {
                if (b != 0) {
                    played.addAndGet(bytes.length);
                    return;
                }
            }
        };
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            open();
            View listen = activity.findViewById(R.id.listen_btn);
            listen.performClick();
            assertTrue(listen.isSelected());
            // 3200 bytes (640 * 5) of real sound must be written before the listen button is
            // switched off.
            waitFor("sound played", () -> played.get() >= 640 * 5);
            listen.performClick();
            assertFalse(listen.isSelected());
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }

    @Test
    public void talkingAsksForTheMicrophoneThenSendsItToTheCamera() throws Exception {
        // Every microphone read fills the whole requested buffer after a 40 ms pause, so sound
        // arrives at a real-time pace.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                SystemClock.sleep(40); // a microphone gives 40 ms of sound in 40 ms
                return sizeInBytes;
            }
        });
        open();
        View talk = activity.findViewById(R.id.talk_btn);
        talk.performClick();
        // Without the permission, the first click only requests RECORD_AUDIO with request code 2,
        // and the button stays unselected.
        assertFalse(talk.isSelected());
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Granting the permission and then delivering the result for code 2 starts talking.
        activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(talk.isSelected());
        // Counted from when talking starts: at least 1920 more bytes (640 * 3) must reach the
        // camera.
        long before = talkBytes();
        waitFor("sound at the camera", () -> talkBytes() >= before + 640 * 3);
        talk.performClick();
        assertFalse(talk.isSelected());
    }

    /** What the camera stand-in's speaker got so far. */
    private static long talkBytes() {
        try {
            // Reads the talkBytes field of the object that the class's static find returns for
            // DID. setAccessible reaches these members whatever their access, and a failed lookup
            // fails the test.
            Class<?> cam = Class.forName("fenzhi.nativecaller.StandInCamera");
            java.lang.reflect.Method find = cam.getDeclaredMethod("find", String.class);
            find.setAccessible(true);
            java.lang.reflect.Field f = cam.getDeclaredField("talkBytes");
            f.setAccessible(true);
            return f.getLong(find.invoke(null, DID));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void ptzButtonsAndPresetsMoveTheCamera() throws Exception {
        open();
        View night = activity.findViewById(R.id.night_mode_view);
        // The auto mode button is selected once the camera's settings have reached the screen,
        // before the PTZ buttons are used.
        waitFor("the camera's settings", () -> {
            View auto = night.findViewById(R.id.auto_mode_btn);
            return auto != null && auto.isSelected();
        });
        View ptz = activity.findViewById(R.id.ptz_control_view);
        View right = ptz.findViewById(R.id.ptz_right_btn);
        // A press and a release on the right button send a move and then a stop.
        touch(right, MotionEvent.ACTION_DOWN, 1, 1);
        touch(right, MotionEvent.ACTION_UP, 1, 1);
        // ask sends 1408 and waits for 1409, whose PTZInfo holds the last motor command and its
        // speed.
        JSONObject info = ask(1408, 1409).getJSONObject("PTZInfo");
        assertEquals(7, info.getInt("MotoCmd")); // right (6) stopped
        assertEquals(5, info.getJSONObject("PtzBaseMsg").getInt("Speed"));
        ptz.findViewById(R.id.h_cruise_btn).performClick();
        assertEquals(28, ask(1408, 1409).getJSONObject("PTZInfo").getInt("MotoCmd")); // horizontal cruise
        ptz.findViewById(R.id.v_cruise_btn).performClick();
        assertEquals(26, ask(1408, 1409).getJSONObject("PTZInfo").getInt("MotoCmd")); // vertical cruise

        activity.findViewById(R.id.more_ptz_btn).performClick();
        chooseInLatestPopup(0); // save this position
        // (the camera is not asked by the test meanwhile: its stub would take the screen's replies)
        waitFor("the preset listed", () -> {
            // Each try reopens the menu and the preset list. The loop ends when exactly one
            // preset, named "Preset 1", is listed.
            activity.findViewById(R.id.more_ptz_btn).performClick();
            chooseInLatestPopup(1); // go to a preset
            ListView presets = (ListView) latestPopup().getContentView();
            return presets.getCount() == 1 && "Preset 1".contentEquals(((TextView) presets.getAdapter()
                    .getView(0, null, presets).findViewById(R.id.settingName)).getText());
        });
        // The saved preset is slot 0, at speed 5.
        JSONObject preset = ask(1476, 1477).getJSONArray("PtzPreBit.info").getJSONObject(0);
        assertEquals(0, preset.getInt("BitID"));
        assertEquals(5, preset.getInt("Speed"));
    }

    @Test
    public void nightModeIsSetOnTheCamera() throws Exception {
        open();
        // The night tab opens the panel, and the wait holds until the camera's current mode, auto,
        // is shown.
        activity.findViewById(R.id.night_tab_btn).performClick();
        View night = activity.findViewById(R.id.night_mode_view);
        waitFor("the camera's night mode", () -> {
            View auto = night.findViewById(R.id.auto_mode_btn);
            return auto != null && auto.isSelected();
        });
        night.findViewById(R.id.infrared_mode_btn).performClick();
        waitFor("infrared shown", () -> night.findViewById(R.id.infrared_mode_btn).isSelected());
        assertFalse(night.findViewById(R.id.auto_mode_btn).isSelected());
        // The camera now reports mode 1 after the infrared choice.
        assertEquals(1, ask(1500, 1501).getInt("Mode"));
    }

    @Test
    public void pictureSettingsAreSetOnTheCamera() throws Exception {
        open();
        activity.findViewById(R.id.image_tab_btn).performClick();
        View panel = activity.findViewById(R.id.image_setting_view);
        // Waits for the brightness value 50 from the camera and for the bar to be laid out, since
        // the touch positions come from its width.
        waitFor("the camera's picture settings", () -> {
            TextView v = panel.findViewById(R.id.bright_value_textview);
            SeekBar bar = panel.findViewById(R.id.bright_seekbar);
            return v != null && "50".contentEquals(v.getText()) && bar.getWidth() > 0;
        });
        SeekBar bright = panel.findViewById(R.id.bright_seekbar);
        float y = bright.getHeight() / 2f;
        // Dragging from the middle to 80% of the width moves the value from 50 to above 60. set is
        // what the bar shows after the drag.
        touch(bright, MotionEvent.ACTION_DOWN, bright.getWidth() / 2f, y);
        touch(bright, MotionEvent.ACTION_MOVE, bright.getWidth() * 0.8f, y);
        touch(bright, MotionEvent.ACTION_UP, bright.getWidth() * 0.8f, y);
        int set = bright.getProgress();
        assertTrue(set > 60);
        // Polled until the camera's brightness equals the bar's value; contrast must stay 50.
        waitFor("brightness on the camera", () -> ask(1496, 1497).optInt("Brightness") == set);
        assertEquals(50, ask(1496, 1497).getInt("Contrast"));
    }

    /** The device panel lists the camera's components; its light switches on the camera. */
    @Test
    public void theCamerasLightIsSwitchedFromTheDevicePanel() {
        open();
        activity.findViewById(R.id.device_tab_btn).performClick();
        ViewGroup panel = activity.findViewById(R.id.dev_component_list);
        // The light row is awaited before its text and button are used.
        waitFor("the light", () -> lightRow(panel) != null);
        ViewGroup light = lightRow(panel);
        TextView state = (TextView) light.getChildAt(0);
        assertEquals("light0:灭", state.getText().toString());
        // Tapping the row's button switches the light. The row is looked up again on each poll.
        light.getChildAt(1).performClick();
        waitFor("the light on", () -> "light0:亮".contentEquals(((TextView) lightRow(panel).getChildAt(0)).getText()));
        waitFor("the sensor", () -> rowText(panel, "th0:") != null);
        // The sensor row th0 must read on.
        assertTrue(rowText(panel, "th0:"), rowText(panel, "th0:").startsWith("th0:on"));
    }

    /** The text of the panel's row that starts with the component's name. */
    private static String rowText(ViewGroup panel, String name) {
        // Returns the first row whose first child is a TextView starting with the name, or null
        // when no row matches.
        for (int i = 0; i < panel.getChildCount(); i++) {
            View row = panel.getChildAt(i);
            if (row instanceof ViewGroup && ((ViewGroup) row).getChildAt(0) instanceof TextView
                    && ((TextView) ((ViewGroup) row).getChildAt(0)).getText().toString().startsWith(name)) {
                return ((TextView) ((ViewGroup) row).getChildAt(0)).getText().toString();
            }
        }
        return null;
    }

    /** The row of the light: its state and the button that switches it. */
    private static ViewGroup lightRow(ViewGroup panel) {
        // A light row has exactly two children, the second a Button, and its text starts with
        // light0.
        for (int i = 0; i < panel.getChildCount(); i++) {
            View row = panel.getChildAt(i);
            if (row instanceof ViewGroup && ((ViewGroup) row).getChildCount() == 2 && ((ViewGroup) row).getChildAt(1) instanceof android.widget.Button
                    && ((TextView) ((ViewGroup) row).getChildAt(0)).getText().toString().startsWith("light0")) {
                return (ViewGroup) row;
            }
        }
        return null;
    }

    @Test
    public void streamQualitySwitchesToTheSubStream() {
        open();
        TextView quality = activity.findViewById(R.id.stream_quality_tv);
        // Item 1 of the quality popup is the sub stream, labelled live_stream_sd, and its frames
        // are 320x180.
        quality.performClick();
        chooseInLatestPopup(1);
        assertEquals(app.getString(R.string.live_stream_sd), quality.getText().toString());
        Bitmap frame = waitForPicture(320);
        assertEquals(180, frame.getHeight());
    }

    @Test
    public void leavingHandsTheLastPictureToTheDeviceList() {
        open();
        // Back finishes the viewer with result code 2 and the camera id. It also leaves
        // BridgeService a shortcut of type 2 holding the last 640-wide frame.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(2, shadowOf(activity).getResultCode());
        assertEquals(DID, shadowOf(activity).getResultIntent().getStringExtra("did"));
        BridgeService.ReturnBackShotcut shotcut = BridgeService.mSelf.getReturnBackShotcut();
        assertEquals(2, shotcut.type);
        Bitmap bmp = (Bitmap) shotcut.o;
        assertEquals(640, bmp.getWidth());
        assertTrue(mostlyCameraColour(bmp));
    }

    /** Multi view (the device list's ptz_multi_screen): each camera's sub stream in its cell. */
    @Test
    public void multiViewShowsEachCameraAndSelectsTheTappedOne() {
        String garage = "S680-000002-FGHIJ";
        BridgeService.mSelf.addCamera("Garage", garage, "admin", "admin123");
        waitFor("garage online", () -> BridgeService.mSelf.getCamera(garage).getStatus() == 2);
        Bundle data = new Bundle();
        // Play mode 4 with two ids and names, positions 0 and 1, and stream type 0 for each.
        data.putStringArrayList("didlist", new ArrayList<>(Arrays.asList(DID, garage)));
        data.putStringArrayList("namelist", new ArrayList<>(Arrays.asList("Front door", "Garage")));
        data.putIntegerArrayList("positionlist", new ArrayList<>(Arrays.asList(0, 1)));
        data.putIntegerArrayList("stypelist", new ArrayList<>(Arrays.asList(0, 0)));
        data.putInt("playmode", 4);
        controller = Robolectric.buildActivity(CameraViewerActivity.class, new Intent(app, CameraViewerActivity.class).putExtras(data)).setup();
        activity = controller.get();
        ArrayList<LiveStreamVideoView> cells = new ArrayList<>();
        // Each LiveStreamVideoView under the pager is one camera's cell, and there must be two.
        collect(activity.findViewById(R.id.multi_video_pager), cells);
        assertEquals(2, cells.size());
        waitFor("both cameras' sub streams", () -> cells.stream().allMatch(v -> {
            Bitmap b = v.getBitmapFromKeyFrame(false);
            return b != null && b.getWidth() == 320;
        }));
        assertTrue(mostlyCameraColour(cells.get(0).getBitmapFromKeyFrame(false)));
        // The front door's cell shows its colour, and the garage's cell shows 0x408040.
        assertTrue(mostlyColour(cells.get(1).getBitmapFromKeyFrame(false), 0x408040));
        TextView title = activity.findViewById(R.id.camera_name_tv);
        assertEquals("Front door", title.getText().toString());
        // Tapping the garage's cell selects it and renames the title.
        cells.get(1).mVideoViewSoft.performClick();
        assertEquals("Garage", title.getText().toString());
    }

    private static void collect(View v, ArrayList<LiveStreamVideoView> out) {
        // Walks the view tree depth-first in child order. A LiveStreamVideoView is collected
        // without looking inside it.
        if (v instanceof LiveStreamVideoView) {
            out.add((LiveStreamVideoView) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    // ------------------------------------------------------------------ helpers

    /** Most of the top row has the camera's colour (the moving white bar covers a sixteenth). */
    private static boolean mostlyCameraColour(Bitmap b) {
        return mostlyColour(b, COLOR);
    }

    /** The camera's answer to a get command, asked by a stub of the test's own. */
    private static JSONObject ask(int cmd, int reply) {
        // The reply arrives on another thread, and the one-element array lets the listener hand
        // back the JSON.
        JSONObject[] got = new JSONObject[1];
        ServiceStub stub = new ServiceStub() {
            @Override
            public void onMessageRecieve(String did, int msgType, String json) {
                if (msgType == reply) {
                    try {
                        got[0] = new JSONObject(json);
                    } catch (org.json.JSONException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        };
        // Registered for this one question only and removed in finally, even when the wait fails.
        BridgeService.mSelf.setServiceStub(stub);
        try {
            // The command is sent with "null" as its JSON body.
            stub.sendMessage(DID, cmd, "null");
            // Replies of other types are ignored; only the awaited type fills got.
            waitFor("reply " + reply, () -> got[0] != null);
        } finally {
            BridgeService.mSelf.removeServiceStub(stub);
        }
        return got[0];
    }

    private static PopupWindow latestPopup() {
        // Fails at once when no popup has been shown.
        PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(w);
        return w;
    }

    private static void chooseInLatestPopup(int position) {
        ListView list = (ListView) latestPopup().getContentView();
        // The item's view is built from the adapter and passed to performItemClick. Idling then
        // runs what the choice posted.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }
}
