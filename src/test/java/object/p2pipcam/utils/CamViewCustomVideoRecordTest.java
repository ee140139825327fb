package object.p2pipcam.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CamViewCustomVideoRecordTest {
    private static final String DID = "S680-000001-ABCDE";

    /** Two access units of a w x h picture as a camera sends them: a key frame, then a P frame. */
    private static byte[][] frames(int w, int h) {
        H264Encoder encoder = H264Encoder.createH264Encoder();
        Picture p = Picture.create(w, h, ColorSpace.YUV420J);
        byte[][] out = new byte[2][];
        for (int i = 0; i < 2; i++) {
            ByteBuffer d = encoder.encodeFrame(p, ByteBuffer.allocate(w * h * 3)).getData();
            out[i] = new byte[d.remaining()];
            d.get(out[i]);
        }
        return out;
    }

    /** The MP4 track is made with the size the key frame's sequence parameter set gives. */
    @Test
    public void theSizeComesFromTheSequenceParameterSet() {
        for (int[] wh : new int[][] {{640, 360}, {320, 180}, {352, 288}}) {
            byte[] key = frames(wh[0], wh[1])[0];
            assertEquals(0x67, key[4]); // Annex-B: 00 00 00 01, then the SPS
            int end = 5;
            while (!(key[end] == 0 && key[end + 1] == 0 && (key[end + 2] == 1 || key[end + 3] == 1))) {
                end++;
            }
            assertArrayEquals(wh, CamViewCustomVideoRecord.spsSize(Arrays.copyOf(key, end)));
        }
    }

    /** A recording that never got a key frame keeps neither a file nor a row. */
    @Test
    public void withoutAKeyFrameNothingIsKept() {
        Application app = RuntimeEnvironment.getApplication();
        byte[] pFrame = frames(320, 180)[1];
        CamViewCustomVideoRecord recorder = new CamViewCustomVideoRecord(app, DID);
        recorder.startRecordVideo(100);
        recorder.VideoRecordData(35, pFrame, pFrame.length, 0, 200);
        recorder.stopRecordVideo(100);
        File[] files = app.getExternalFilesDir("/S680/video").listFiles();
        assertEquals(0, files == null ? 0 : files.length);
        DatabaseUtil db = new DatabaseUtil(app);
        db.open();
        assertFalse(db.queryAllVideo(DID).moveToFirst());
        db.close();
    }
}
