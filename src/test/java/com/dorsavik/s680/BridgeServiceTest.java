/*
 * Checks BridgeService against the cameras it reaches through NativeCaller: connection states in
 * LuDeviceStateCenter, the stored camera list, reply delivery to the asking ServiceStub, a
 * set-and-read-back through Cmds, download progress, alarm logging with its broadcast, and
 * thumbnails. Each test sets login state 2 and works on the shared BridgeService.mSelf. ScreenStub
 * turns replies into a queue, so a test sends a command and then takes the expected reply type in
 * order. waitForState polls the state centre until a camera reaches a given state.
 */
package com.dorsavik.s680;

import static com.dorsavik.s680.ScreenTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import fenzhi.nativecaller.NativeCaller;
import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.DatabaseUtil;
import object.p2pipcam.utils.LuDefaultSetting;
import object.p2pipcam.utils.ServiceStub;
import object.p2pipcam.utils.TransferFileProgressCallbackInterface;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** DemoApplication starts BridgeService with the camera stand-in (stubs/cameras.json). */
@RunWith(RobolectricTestRunner.class)
public class BridgeServiceTest {
    private static final String FRONT_DOOR = "S680-000001-ABCDE";
    private static final String OFFICE = "S680-000004-QRSTU";

    private Context ctx;
    private BridgeService bs;

    /** Records what a screen's stub gets. */
    private static class ScreenStub extends ServiceStub {
        /**
         * Replies arrive on a thread other than the test's, so a blocking queue hands them over.
         * Each entry is the message type, a space and the JSON.
         */
        final BlockingQueue<String> replies = new LinkedBlockingQueue<String>();

        @Override
        public void onMessageRecieve(String did, int msgType, String json) {
            replies.add(msgType + " " + json);
        }

        JSONObject take(int msgType) throws Exception {
            // Waits at most 10 seconds for the next reply and fails if none comes or its type
            // differs, so replies must be taken in arrival order. For a reply "1520 {...}", the
            // prefix "1520 " matches and the JSON after the first space is parsed.
            String r = replies.poll(10, TimeUnit.SECONDS);
            if (r == null || !r.startsWith(msgType + " ")) {
                fail("expected reply " + msgType + ", got " + r);
            }
            return new JSONObject(r.substring(r.indexOf(' ') + 1));
        }
    }

    @Before
    public void localLogin() {
        ctx = RuntimeEnvironment.getApplication();
        // Login state 2 is the one every test here runs under; one test switches to 0 to see the
        // list emptied.
        LuDefaultSetting.setLoginState(ctx, 2);
        bs = BridgeService.mSelf;
    }

    private static void waitForState(final String did, final int state) throws Exception {
        // Polls until the state centre holds exactly this state for the id.
        waitFor(did + " in state " + state, () -> LuDeviceStateCenter.getInstance().stateForDevID(did) == state);
    }

    @Test
    public void knownCamerasConnectAndTheirStatusReachesTheStateCentre() throws Exception {
        // addCamera answers 200 for all three cameras, including a wrong password and an unknown
        // id. The outcome shows only later, as a state.
        assertEquals(200, bs.addCamera("Front door", FRONT_DOOR, "admin", "admin123"));
        assertEquals(200, bs.addCamera("Office", OFFICE, "admin", "wrong"));
        assertEquals(200, bs.addCamera("Nobody", "S680-999999-ZZZZZ", "admin", "admin"));
        // The front door, with the right password, reaches state 2, and its bean reports status 2
        // as well.
        waitForState(FRONT_DOOR, 2);
        final CameraParamsBean cpb = bs.getCamera(FRONT_DOOR);
        assertEquals(2, cpb.getStatus());
        // online, it is asked what the settings and the device list read from its bean
        waitFor("the camera's information", () -> cpb.mIPCNetSysInfo != null && cpb.mMotionAlarmJson != null && cpb.mRecordInfoJson != null);
        // The first resolution of the first video input is 640 wide.
        assertEquals(640, cpb.mIPCNetSysInfo.video_input[0].Resl[0].width);
        // The wrong password ends in state 9 and the unknown id in state 5.
        waitForState(OFFICE, 9);
        waitForState("S680-999999-ZZZZZ", 5);

        // the right password connects the camera again
        assertEquals(200, bs.updataCamera(OFFICE, "Office", OFFICE, "admin", "office789"));
        waitForState(OFFICE, 2);
    }

    @Test
    public void theLocalListIsLoadedAndConnectedWhenTheAppStartsAgain() throws Exception {
        bs.addCamera("Front door", FRONT_DOOR, "admin", "admin123");
        bs.addCamera("Office", OFFICE, "admin", "office789");
        assertEquals(200, bs.deleteCamera(OFFICE));
        // Deleting the office drops it from the in-memory list at once.
        assertNull(bs.getCamera(OFFICE));

        // Resetting the state centre and running initBridgeService again reads the list back from
        // storage. Storage now holds only the front door, which connects again.
        LuDeviceStateCenter.getInstance().resetState();
        BridgeService.getInstance().initBridgeService(ctx);
        List<CameraParamsBean> list = bs.getCameraList();
        assertEquals(1, list.size());
        assertEquals("Front door", list.get(0).getName());
        waitForState(FRONT_DOOR, 2);

        // logged out: no list
        LuDefaultSetting.setLoginState(ctx, 0);
        // With login state 0, a refresh leaves the camera list empty.
        bs.refreshAllCamera();
        assertTrue(bs.getCameraList().isEmpty());
    }

    @Test
    public void aReplyReachesTheScreenThatAskedWhileAChildScreenIsOpenAndAfter() throws Exception {
        bs.addCamera("Front door", FRONT_DOOR, "admin", "admin123");
        waitForState(FRONT_DOOR, 2);
        ScreenStub parent = new ScreenStub();
        ScreenStub child = new ScreenStub();
        // Both stubs are registered, the child after the parent.
        bs.setServiceStub(parent);
        bs.setServiceStub(child);

        // Each command is sent through the stub that asks, and its reply reaches only that stub:
        // the 1520 reply goes to the parent although the child was registered later.
        Cmds.getDevLEDInfo(parent, FRONT_DOOR);
        parent.take(1520);
        Cmds.IPCNetGetAudioCfg(child, FRONT_DOOR);
        child.take(1061);

        // After the child unbinds, the parent still gets its own replies.
        bs.unbindSetNull(child);
        Cmds.IPCNetGetAudioCfg(parent, FRONT_DOOR);
        parent.take(1061);
        // The pause lets any stray or repeated reply arrive before both queues are checked empty.
        Thread.sleep(200);
        assertTrue(parent.replies.isEmpty());
        assertTrue(child.replies.isEmpty());
    }

    @Test
    public void aSetThroughCmdsReadsBackInTheStruct() throws Exception {
        bs.addCamera("Front door", FRONT_DOOR, "admin", "admin123");
        waitForState(FRONT_DOOR, 2);
        ScreenStub stub = new ScreenStub();
        bs.setServiceStub(stub);
        JSONStructProtocal proto = new JSONStructProtocal();
        // IPCNetStatusLedCfg_st is an inner class, so it is created through a JSONStructProtocal
        // instance.
        JSONStructProtocal.IPCNetStatusLedCfg_st led = proto.new IPCNetStatusLedCfg_st();

        Cmds.getDevLEDInfo(stub, FRONT_DOOR);
        assertTrue(led.parseJSON(stub.take(1520)));
        int before = led.onoff;
        // Flips the switch: 1 becomes 0, and any other value becomes 1.
        led.onoff = before == 1 ? 0 : 1;
        Cmds.setDevLEDInfo(stub, FRONT_DOOR, led.toJSONString());
        // The 1522 reply to the set is taken so that the next take sees the following get's reply.
        stub.take(1522);

        JSONStructProtocal.IPCNetStatusLedCfg_st read = proto.new IPCNetStatusLedCfg_st();
        Cmds.getDevLEDInfo(stub, FRONT_DOOR);
        assertTrue(read.parseJSON(stub.take(1520)));
        assertEquals(before == 1 ? 0 : 1, read.onoff);

        // Puts back the original value, so the camera ends as it began.
        led.onoff = before;
        Cmds.setDevLEDInfo(stub, FRONT_DOOR, led.toJSONString());
        stub.take(1522);
    }

    @Test
    public void aDownloadReportsItsPercentageToTheWaitingScreens() throws Exception {
        bs.addCamera("Front door", FRONT_DOOR, "admin", "admin123");
        waitForState(FRONT_DOOR, 2);
        final List<Integer> progress = new ArrayList<Integer>();
        final List<String> files = new ArrayList<String>();
        // The callback runs on another thread, so both lists are written under the progress lock
        // and stay in step, index by index.
        bs.setTransferFileProgressCallback(new TransferFileProgressCallbackInterface() {
            @Override
            public void TransferFileProgressCallback(String did, int flag, int transferId, String filename, int percent, int size) {
                synchronized (progress) {
                    progress.add(percent);
                    files.add(filename);
                }
            }
        });
        String local = ctx.getExternalFilesDir("/S680/alarmpic").getAbsolutePath() + "/2024-10-05 08:15:42_" + FRONT_DOOR;
        // The remote path ends in a wildcard and the local name in ".*". The call must return 0,
        // and the saved file's name begins with the local name.
        assertEquals(0, NativeCaller.IPCNetGetFileFromDevice(FRONT_DOOR, "/mnt/s0/pic/vi0/202410/05/08/1542.md.*", local + ".*"));
        waitFor("the download's 100%", () -> {
synchronized (progress) {
                    return progress.contains(100);
                }
});
        // The file name reported with the first 100 percent sits at the same index in files.
        String file = files.get(progress.indexOf(100));
        assertTrue(file, file.startsWith(local) && new File(file).length() > 0);
        // Every report, not only the last, must lie between 0 and 100.
        for (int p : progress) {
            assertTrue("percent " + p, p >= 0 && p <= 100);
        }
    }

    @Test
    public void aNewAlarmIsLoggedOnceAndAnnounced() throws Exception {
        final List<Intent> announced = new ArrayList<Intent>();
        // Collects every "report_alarm" broadcast.
        ctx.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                announced.add(intent);
            }
        }, new IntentFilter("report_alarm"));

        assertTrue(bs.addAlarmLog(FRONT_DOOR, "Motion", 20241005, 81542000));
        // The same camera, type and time a second time is refused, so only one broadcast follows.
        assertFalse(bs.addAlarmLog(FRONT_DOOR, "Motion", 20241005, 81542000));
        // Idling the main looper delivers the broadcast before the count is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, announced.size());
        assertEquals(FRONT_DOOR, announced.get(0).getStringExtra("cameraid"));
        // The time is carried as the same int that was passed to addAlarmLog.
        assertEquals(81542000, announced.get(0).getIntExtra("time", 0));

        // the alarm picture's download finds the row by the time in its file name
        DatabaseUtil db = new DatabaseUtil(ctx);
        db.open();
        // The time 81542000 was stored as 08:15:42, the creation time given here, so the update
        // must find that row and return true.
        assertTrue(db.updateAlarmLogToDB(FRONT_DOOR, "2024-10-05 08:15:42", "/alarmpic/a.jpg"));
        db.close();
    }

    @Test
    public void theLatestPictureOfACameraIsItsThumbnail() throws Exception {
        // Two saves for one camera: the thumbnail query returns one row, for the later bitmap,
        // which is 32 pixels wide.
        bs.saveBmpToSDcard(FRONT_DOOR, android.graphics.Bitmap.createBitmap(64, 36, android.graphics.Bitmap.Config.RGB_565));
        bs.saveBmpToSDcard(FRONT_DOOR, android.graphics.Bitmap.createBitmap(32, 18, android.graphics.Bitmap.Config.RGB_565));
        DatabaseUtil db = new DatabaseUtil(ctx);
        db.open();
        Cursor c = db.queryFirstpic(FRONT_DOOR);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        byte[] jpeg = java.nio.file.Files.readAllBytes(new File(c.getString(c.getColumnIndex("filepath"))).toPath());
        assertEquals(32, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
        c.close();
        db.close();
    }
}
