package object.p2pipcam.utils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import com.dorsavik.s680.BridgeService;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import object.p2pipcam.bean.VideoRecordAbstractor;

import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;
import org.jcodec.common.model.ColorSpace;

/**
 * Records the video a screen shows to an MP4 file on the phone, for the local album. The screen
 * (a VideoRecordAbstractor) is handed this recorder while it records and passes on each frame as
 * the camera sent it, an H.264 access unit in Annex-B form; the file starts with the first key
 * frame. When the recording stops the file is listed in the database (type "video") and
 * "camera_media_change" is broadcast, as a snapshot is.
 */
public class CamViewCustomVideoRecord {
    private static final String TAG = "CamViewCustomVideoRecord";

    private final Context mContext;
    private final String strDID;
    private boolean isRecording = false;
    private String mStrDate;
    private File mFile;
    private MediaMuxer mMuxer;
    private int mTrack = -1;
    private long mPtsUs;

    public CamViewCustomVideoRecord(Context context, String did) {
        mContext = context;
        strDID = did;
    }

    /**
     * Starts a recording of this camera: names its file (the start time, then the number of this
     * camera's videos of that second, then the did) and asks the screen for frames. The callers
     * pass 100; the recorder needs nothing from the value.
     */
    public synchronized void startRecordVideo(int flag) {
        if (isRecording) {
            return;
        }
        mStrDate = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss").format(new Date());
        DatabaseUtil db = new DatabaseUtil(mContext);
        db.open();
        Cursor c = db.queryVideoOrPictureByDate(strDID, mStrDate, "video");
        int seri = c.getCount() + 1;
        c.close();
        db.close();
        File dir = mContext.getExternalFilesDir("/S680/video");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        mFile = new File(dir, mStrDate + "_" + seri + strDID + ".mp4");
        mMuxer = null;
        mTrack = -1;
        mPtsUs = 0;
        isRecording = true;
        if (mContext instanceof VideoRecordAbstractor) {
            ((VideoRecordAbstractor) mContext).setVideoRecord(this);
        }
        Log.d(TAG, "recording " + strDID + " to " + mFile);
    }

    /**
     * Ends the recording. A file that got a frame is closed, listed for the album and announced;
     * without one (no key frame came) nothing is kept.
     */
    public void stopRecordVideo(int flag) {
        if (mContext instanceof VideoRecordAbstractor) {
            ((VideoRecordAbstractor) mContext).setVideoRecord(null);
        }
        boolean saved = false;
        synchronized (this) {
            if (!isRecording) {
                return;
            }
            isRecording = false;
            if (mMuxer != null) {
                try {
                    mMuxer.stop();
                    saved = true;
                } catch (IllegalStateException e) {
                    Log.e(TAG, "cannot finish " + mFile + ": " + e);
                }
                mMuxer.release();
                mMuxer = null;
            }
        }
        if (!saved) {
            mFile.delete();
            return;
        }
        BridgeService.mSelf.createVideoOrPic(strDID, "video", mFile.getAbsolutePath(), mStrDate);
        Intent intent = new Intent("camera_media_change");
        intent.putExtra("cameraid", strDID);
        mContext.sendBroadcast(intent);
    }

    /**
     * One frame: type is the camera's frame type (below 50 H.264), data its first len bytes,
     * durationMs the time since the frame before. Frames before the first key frame, and anything
     * that is not H.264 in Annex-B form (such as decoded pixels), are left out.
     */
    public synchronized void VideoRecordData(int type, byte[] data, int len, int reserve, int durationMs) {
        if (!isRecording || type >= 50 || data == null || len < 5 || len > data.length || nextStartCode(data, 0, 4) != 0) {
            return;
        }
        boolean key = false;
        byte[] sps = null;
        byte[] pps = null;
        for (int i = nextStartCode(data, 0, len); i >= 0; ) {
            int start = i + (data[i + 2] == 1 ? 3 : 4);
            int next = nextStartCode(data, start, len);
            int end = next < 0 ? len : next;
            if (start >= end) {
                break;
            }
            int nalType = data[start] & 0x1f;
            if (nalType == 5) {
                key = true;
            } else if (nalType == 7) {
                sps = Arrays.copyOfRange(data, i, end);
            } else if (nalType == 8) {
                pps = Arrays.copyOfRange(data, i, end);
            }
            i = next;
        }
        if (mMuxer == null) {
            if (!key || sps == null || pps == null) {
                return;
            }
            int[] wh = spsSize(sps);
            if (wh == null) {
                return;
            }
            try {
                MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, wh[0], wh[1]);
                format.setByteBuffer("csd-0", ByteBuffer.wrap(sps));
                format.setByteBuffer("csd-1", ByteBuffer.wrap(pps));
                mMuxer = new MediaMuxer(mFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                mTrack = mMuxer.addTrack(format);
                mMuxer.start();
            } catch (IOException | IllegalStateException | IllegalArgumentException e) {
                Log.e(TAG, "cannot record to " + mFile + ": " + e);
                if (mMuxer != null) {
                    mMuxer.release();
                    mMuxer = null;
                }
                isRecording = false;
                return;
            }
        } else {
            mPtsUs += Math.max(0, durationMs) * 1000L;
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, len, mPtsUs, key ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
        mMuxer.writeSampleData(mTrack, ByteBuffer.wrap(data, 0, len), info);
    }

    /** Index of the next 00 00 01 or 00 00 00 01 start code at or after from, -1 if none. */
    private static int nextStartCode(byte[] d, int from, int len) {
        for (int i = from; i + 3 < len; i++) {
            if (d[i] == 0 && d[i + 1] == 0 && (d[i + 2] == 1 || (d[i + 2] == 0 && d[i + 3] == 1))) {
                return i;
            }
        }
        return -1;
    }

    /** Width and height a sequence parameter set (with its start code) gives; null if unreadable. */
    static int[] spsSize(byte[] sps) {
        // the payload after the start code and the NAL header, copied: reading it takes out the
        // emulation prevention bytes in place
        int p = sps[2] == 1 ? 4 : 5;
        try {
            SeqParameterSet s = H264Utils.readSPS(ByteBuffer.wrap(Arrays.copyOfRange(sps, p, sps.length)));
            int cropX = s.chromaFormatIdc == ColorSpace.YUV420J || s.chromaFormatIdc == ColorSpace.YUV422 ? 2 : 1;
            int cropY = (s.chromaFormatIdc == ColorSpace.YUV420J ? 2 : 1) * (s.frameMbsOnlyFlag ? 1 : 2);
            int w = (s.picWidthInMbsMinus1 + 1) * 16 - (s.frameCropLeftOffset + s.frameCropRightOffset) * cropX;
            int h = SeqParameterSet.getPicHeightInMbs(s) * 16 - (s.frameCropTopOffset + s.frameCropBottomOffset) * cropY;
            return w > 0 && h > 0 ? new int[] {w, h} : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
