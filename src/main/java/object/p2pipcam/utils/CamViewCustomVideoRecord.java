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
        // the payload after the start code and the NAL header, without emulation prevention bytes
        int p = sps[2] == 1 ? 4 : 5;
        byte[] rbsp = new byte[sps.length];
        int n = 0;
        for (int i = p; i < sps.length; i++) {
            if (i >= p + 2 && sps[i] == 3 && sps[i - 1] == 0 && sps[i - 2] == 0) {
                continue;
            }
            rbsp[n++] = sps[i];
        }
        Bits b = new Bits(rbsp, n);
        try {
            int profile = b.u(8);
            b.u(16); // constraint flags, level
            b.ue(); // id
            int chroma = 1;
            if (profile == 100 || profile == 110 || profile == 122 || profile == 244 || profile == 44 || profile == 83
                    || profile == 86 || profile == 118 || profile == 128 || profile == 138 || profile == 139
                    || profile == 134 || profile == 135) {
                chroma = b.ue();
                if (chroma == 3) {
                    b.u(1);
                }
                b.ue();
                b.ue();
                b.u(1);
                if (b.u(1) == 1) { // scaling matrices: skipped
                    for (int i = 0; i < (chroma != 3 ? 8 : 12); i++) {
                        if (b.u(1) == 1) {
                            for (int j = 0, last = 8, next = 8; j < (i < 6 ? 16 : 64); j++) {
                                if (next != 0) {
                                    next = (last + b.se() + 256) % 256;
                                }
                                last = next == 0 ? last : next;
                            }
                        }
                    }
                }
            }
            b.ue(); // log2 of the largest frame number
            int pocType = b.ue();
            if (pocType == 0) {
                b.ue();
            } else if (pocType == 1) {
                b.u(1);
                b.se();
                b.se();
                for (int i = b.ue(); i > 0; i--) {
                    b.se();
                }
            }
            b.ue(); // reference frames
            b.u(1);
            int widthMbs = b.ue() + 1;
            int heightMaps = b.ue() + 1;
            int frameMbsOnly = b.u(1);
            if (frameMbsOnly == 0) {
                b.u(1);
            }
            b.u(1);
            int[] crop = new int[4];
            if (b.u(1) == 1) {
                for (int i = 0; i < 4; i++) {
                    crop[i] = b.ue();
                }
            }
            int cropX = chroma == 0 || chroma == 3 ? 1 : 2;
            int cropY = (chroma == 1 ? 2 : 1) * (2 - frameMbsOnly);
            int w = widthMbs * 16 - (crop[0] + crop[1]) * cropX;
            int h = (2 - frameMbsOnly) * heightMaps * 16 - (crop[2] + crop[3]) * cropY;
            return w > 0 && h > 0 ? new int[] {w, h} : null;
        } catch (ArrayIndexOutOfBoundsException e) {
            return null;
        }
    }

    /** Reads bits, most significant first, and Exp-Golomb codes. */
    private static final class Bits {
        private final byte[] d;
        private final int bits;
        private int pos;

        Bits(byte[] d, int len) {
            this.d = d;
            this.bits = len * 8;
        }

        int u(int n) {
            int v = 0;
            for (int i = 0; i < n; i++) {
                if (pos >= bits) {
                    throw new ArrayIndexOutOfBoundsException(pos);
                }
                v = (v << 1) | ((d[pos >> 3] >> (7 - (pos & 7))) & 1);
                pos++;
            }
            return v;
        }

        int ue() {
            int zeros = 0;
            while (u(1) == 0) {
                zeros++;
            }
            return (1 << zeros) - 1 + u(zeros);
        }

        int se() {
            int k = ue();
            return (k & 1) == 1 ? (k + 1) / 2 : -(k / 2);
        }
    }
}
