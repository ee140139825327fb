/*
 * Checks that the ID-entry screen takes a camera ID from a scanned picture. The test encodes a
 * known ID as a 240×240 QR code and writes it as a PNG into a per-test temporary folder. It then
 * taps the screen's scan button and confirms CaptureActivity was started for a result. A real
 * CaptureActivity is created from that request plus a "picture_path" extra, and the scanner's
 * result code and intent are fed back to the screen, whose uuid_et field must then show the
 * encoded ID.
 */
package com.dorsavik.s680;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.zxing.activity.CaptureActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AddDeviceInputOrSearchOrScanUUIDActivityTest {
    /**
     * JUnit requires rule fields to be public; the folder and the PNG in it are deleted after each
     * test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The scanner reads the QR code of a camera's ID from a picture and hands the ID to the screen. */
    @Test
    public void scannedQrCodeFillsInTheCameraId() throws Exception {
        // In the returned BitMatrix, true marks a dark module at (x, y) across the requested
        // 240×240 size.
        BitMatrix code = new MultiFormatWriter().encode("S680-000006-LANAB", BarcodeFormat.QR_CODE, 240, 240);
        Bitmap bitmap = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 240; x++) {
                // Each dark module becomes opaque black and each light one opaque white, giving
                // the decoder full contrast.
                bitmap.setPixel(x, y, code.get(x, y) ? 0xff000000 : 0xffffffff);
            }
        }
        File picture = folder.newFile("camera-id.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // PNG is lossless, so the quality argument does not change the pixels the scanner
            // later reads.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        try (ActivityController<AddDeviceInputOrSearchOrScanUUIDActivity> c =
                     Robolectric.buildActivity(AddDeviceInputOrSearchOrScanUUIDActivity.class).setup()) {
            AddDeviceInputOrSearchOrScanUUIDActivity screen = c.get();
            screen.findViewById(R.id.scan_id).performClick();
            Intent scan = shadowOf(screen).getNextStartedActivityForResult().intent;
            assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());

            // Only create() runs, so the scanner must decode the file and set its result during
            // creation; new Intent(scan) copies the request, leaving the original intent to key
            // the result.
            Activity scanner = Robolectric.buildActivity(CaptureActivity.class,
                    new Intent(scan).putExtra("picture_path", picture.getPath())).create().get();
            // The scanner's own result code and intent are handed back with the original scan
            // request, as the platform would after the scanner finished.
            shadowOf(screen).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
            assertEquals("S680-000006-LANAB", ((EditText) screen.findViewById(R.id.uuid_et)).getText().toString());
        }
    }
}
