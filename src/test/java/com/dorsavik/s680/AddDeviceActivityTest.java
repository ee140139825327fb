/*
 * Walks the add-camera flow through Robolectric screens and checks the result in the shared
 * BridgeService.mSelf camera registry. In the first test, a scan tap on AddDeviceSelectionActivity
 * starts AddDeviceActivity for a result. That screen's scanner answer fills the ID field, and OK
 * closes it with result 201, which is handed back so the selection screen finishes. The test then
 * polls until the new camera reaches status 2. In the second test, AddDeviceActivity is opened
 * with option 2 and the extras of the already prepared FRONT_DOOR camera; a rename there must
 * survive in the registry after the screen closes.
 */
package com.dorsavik.s680;

import static com.dorsavik.s680.ScreenTests.FRONT_DOOR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.zxing.activity.CaptureActivity;


import object.p2pipcam.utils.LuDefaultSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AddDeviceActivityTest {
    /**
     * ID carried by the fake scanner answer; the test later looks the camera up in BridgeService
     * by this same string.
     */
    private static final String GARAGE = "S680-000002-FGHIJ";

    @Test
    public void aScannedCameraIsAddedAndTheAddScreensClose() throws Exception {
        LuDefaultSetting.setLoginState(RuntimeEnvironment.getApplication(), 2);
        // The CAMERA permission is granted on the application before any screen starts, so a
        // permission check on the scan path finds it already granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        try (ActivityController<AddDeviceSelectionActivity> selection =
                     Robolectric.buildActivity(AddDeviceSelectionActivity.class).setup()) {
            selection.get().findViewById(R.id.add_device_by_scan_lay).performClick();
            // The intent AddDeviceActivity was started with is replayed into its own controller so
            // it gets the same extras, and the same toAdd.intent is later used to route its result
            // back.
            ShadowActivity.IntentForResult toAdd = shadowOf(selection.get()).getNextStartedActivityForResult();
            final ActivityController<AddDeviceActivity> add = Robolectric.buildActivity(AddDeviceActivity.class, toAdd.intent).setup();

            // option 5 opens the scanner at once; it answers with the code's text
            ShadowActivity.IntentForResult scan = shadowOf(add.get()).getNextStartedActivityForResult();
            assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
            // The scan intent is passed as the request, so onActivityResult receives the answer
            // under the request code the screen used when it opened the scanner.
            shadowOf(add.get()).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("cameraid", GARAGE));
            assertEquals(GARAGE, ((EditText) add.get().findViewById(R.id.camera_id_et)).getText().toString());
            ((EditText) add.get().findViewById(R.id.camera_pwd_et)).setText("admin123");
            add.get().findViewById(R.id.ok_btn).performClick();
            // OK closes the screen asynchronously, so the test polls until the activity is
            // finishing rather than checking once.
            finished(add.get());
            ShadowActivity sa = shadowOf(add.get());
            assertEquals(201, sa.getResultCode());

            // The add screen's own result code and intent are delivered to the selection screen,
            // and that delivery is what makes the selection screen finish.
            shadowOf(selection.get()).receiveResult(toAdd.intent, sa.getResultCode(), sa.getResultIntent());
            assertTrue(selection.get().isFinishing());
            // This controller was not built in the try-with-resources, so it is closed by hand.
            add.close();
        }
        // The camera connects in the background, so its status is polled until it becomes 2.
        ScreenTests.waitFor("the added camera online", () -> BridgeService.mSelf.getCamera(GARAGE).getStatus() == 2);
    }

    /** No row of SettingActivity shows DEV_USER: the screen starts as that case starts it. */
    @Test
    public void anEditedCameraKeepsItsNewName() throws Exception {
        // Prepares FRONT_DOOR through ScreenTests so the bridge already holds that camera when the
        // edit screen starts.
        ScreenTests.connectFrontDoor();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddDeviceActivity.class);
        // Option 2 with name, ID, user and password extras; the next assertion proves the password
        // field is filled from camera_pwd.
        intent.putExtra("camera_option", 2);
        intent.putExtra("camera_name", "Front door");
        intent.putExtra("cameraid", FRONT_DOOR);
        intent.putExtra("camera_user", "admin");
        intent.putExtra("camera_pwd", "admin123");
        try (ActivityController<AddDeviceActivity> edit = Robolectric.buildActivity(AddDeviceActivity.class, intent).setup()) {
            assertEquals("admin123", ((EditText) edit.get().findViewById(R.id.camera_pwd_et)).getText().toString());
            ((EditText) edit.get().findViewById(R.id.camera_name_et)).setText("Porch");
            edit.get().findViewById(R.id.ok_btn).performClick();
            finished(edit.get());
        }
        // Read after the controller is closed, so the new name must outlive the screen, and the
        // camera must still be at status 2 after the edit.
        assertEquals("Porch", BridgeService.mSelf.getCamera(FRONT_DOOR).getName());
        assertEquals(2, BridgeService.mSelf.getCamera(FRONT_DOOR).getStatus());
    }

    /**
     * Polls isFinishing on the given activity through ScreenTests.waitFor and fails with the
     * message "the screen to close" if it never does.
     */
    private static void finished(final Activity a) throws Exception {
        ScreenTests.waitFor("the screen to close", () -> a.isFinishing());
    }
}
