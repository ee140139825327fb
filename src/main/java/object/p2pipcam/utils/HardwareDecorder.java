/*
 * Decodes a stream of AVC or HEVC frames with a MediaCodec that renders straight to a Surface.
 * Callers push frames through setVideoData, which adds them to a shared list. A feed thread moves
 * the head of that list into codec input buffers, and a dispatch thread drains codec output and
 * releases each buffer for rendering. One semaphore guards the list and input side and another
 * guards the output side, so reinit can hold both while it rebuilds the codec. Call init and then
 * start; pause and start switch decoding off and on without ending the threads, and stop joins
 * both threads and releases the codec.
 */
package object.p2pipcam.utils;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

public class HardwareDecorder {

    private final static String TAG = "HardwareDecorder";
    private int mVideoType = 0;
    private Surface mSurface;
    private int nVideoWidth;
    private int nVideoHeight;
    private FeedDecoderThread mFeedDecoderThread;
    private Semaphore mFeedDecoderThreadSemaphore;
    private DecodedImageDispatchThread mDispatchThread;
    private Semaphore mDecodedImageDispatchThreadSemaphore;

    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;

    private MediaCodec  mediaCodec = null;

    private ArrayList<VideoBuf> mBufList;
    /**
     * Counts queued frames to form presentation times of mTimeStamp * 1000000 / 10 microseconds,
     * so frames are 100000 µs apart: 1 gives 100000, 2 gives 200000.
     */
    private long mTimeStamp = 1;
    /**
     * Width of the last accepted frame, where 0 means none yet, so the first frame can never
     * trigger a reinit.
     */
    private int nVideoWidthSaved = 0;
    /**
     * Set only in setVideoData and never cleared, so after the first key frame, later frames are
     * accepted without a key-frame check, even across reinit and stop.
     */
    private boolean mIFrameFound = false;

    public static int VIDEO_AVC = 1;
    public static int VIDEO_HEVC = 2;

    private final int DECODER_STATUS_UNINIT = 0;
    private final int DECODER_STATUS_INITED = 1;
    private final int DECODER_STATUS_DECODING = 2;
    private final int DECODER_STATUS_PAUSE = 3;

    /**
     * Moves UNINIT to INITED (init), then to DECODING (start), then between DECODING and PAUSE
     * (pause, reinit, start), and back to UNINIT (stop); both threads do work only in DECODING.
     */
    private int mStatus = DECODER_STATUS_UNINIT;

    /**
     * A null surface leaves the status UNINIT, so start does nothing. The list and both one-permit
     * semaphores exist only after this runs, and reinit and setVideoData use them.
     */
    public void init(Surface surface,int w,int h, int type) {
        if (surface == null) {
            return;
        }
        mBufList = new ArrayList<VideoBuf>();
        mFeedDecoderThreadSemaphore = new Semaphore(1);
        mDecodedImageDispatchThreadSemaphore = new Semaphore(1);
        Log.e(TAG, "init");
        mSurface = surface;
        initMediaDecoder(type);
        mStatus = DECODER_STATUS_INITED;
    }

    /**
     * PAUSE makes both threads skip their work, and taking both permits waits until neither thread
     * is inside putBufferToDecoder or getBufferToDecoder. Only then is the codec torn down and the
     * queue cleared. The status stays PAUSE, so the caller must call start to resume, as
     * setVideoData does.
     */
    public void reinit(int type){
        mStatus = DECODER_STATUS_PAUSE;
        try {
            mFeedDecoderThreadSemaphore.acquire();
            mDecodedImageDispatchThreadSemaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        destroyDecoder();
        mBufList.clear();
        initMediaDecoder(type);

        mFeedDecoderThreadSemaphore.release();
        mDecodedImageDispatchThreadSemaphore.release();
    }

    public boolean isUninit(){
        return  (mStatus == DECODER_STATUS_UNINIT);
    }

    public void start(){

        // After stop the status is UNINIT, so init must run again before start has any effect.
        if(mStatus == DECODER_STATUS_UNINIT || mStatus==DECODER_STATUS_DECODING){
            return;
        }

        // Coming from PAUSE, the existing threads are still looping, so only the status changes.
        if(mStatus==DECODER_STATUS_PAUSE){
            mStatus=DECODER_STATUS_DECODING;
            return;
        }
        mBufList.clear();

        mFeedDecoderThread = new FeedDecoderThread();
        mDispatchThread = new DecodedImageDispatchThread();

        mFeedDecoderThread.isRun = true;
        mFeedDecoderThread.start();

        mDispatchThread.isRun = true;
        mDispatchThread.start();
        mStatus = DECODER_STATUS_DECODING;
    }

    /**
     * Both run flags are cleared before either join, so each thread leaves its loop within one
     * sleep. The codec is released only after both joins, so neither thread can touch a released
     * codec.
     */
    public void stop(){
        Log.e(TAG, "destroyDecoder-------------1");
        if(mDispatchThread != null){
            mDispatchThread.isRun = false;
        }
       if(mFeedDecoderThread != null) {
           mFeedDecoderThread.isRun = false;
       }
        Log.e(TAG, "destroyDecoder-------------2");

        if (mDispatchThread != null) {
            try {
                mDispatchThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Log.e(TAG, "destroyDecoder-------------3");

        mDispatchThread = null;
        if (mFeedDecoderThread != null) {
            try {
                mFeedDecoderThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        Log.e(TAG, "destroyDecoder");

        mFeedDecoderThread = null;
        destroyDecoder();
        mStatus = DECODER_STATUS_UNINIT;
        Log.e(TAG, "destroyDecoder-------------5");
    }

    public void pause(){
        mStatus=DECODER_STATUS_PAUSE;
    }

    /**
     * nType both selects the codec, where 50 or more means HEVC, and can mark a key frame.
     * Example: the decoder is AVC and a frame arrives with nType 55, so typeChanged is set,
     * reinit(55) builds an HEVC codec, start resumes decoding, and this frame is then queued.
     */
    public void setVideoData(String recordName, byte[] videodata, int nVideoSeq, int nVideoSize,int nWidth, int nHeight,int nType) {
        if(mStatus != DECODER_STATUS_DECODING){
            return;
        }
        if(!mIFrameFound){
            mIFrameFound = isKeyFrame(nType,videodata);
            if(!mIFrameFound){
                return;
            }
        }
        nVideoWidth=nWidth;
        nVideoHeight=nHeight;
        boolean typeChanged = false;

        if(mVideoType==VIDEO_HEVC){
            if(nType<50){
                typeChanged = true;
            }
        }else if(mVideoType==VIDEO_AVC){
            if(nType>=50){
                typeChanged = true;
            }
        }


        // A width change also forces a rebuild: with 1280 saved and a 640 frame arriving, the
        // codec is rebuilt; with 0 saved it is not.
        if((nVideoWidthSaved!=nWidth && nVideoWidthSaved !=0)||typeChanged){ //if video input change,we reinit
            reinit(nType);
            start();
        }
        nVideoWidthSaved=nWidth;
        // No codec could be created (initMediaDecoder returned early): the feed thread can't take
        // frames, so they are not queued.
        if(mediaCodec == null){
            return;
        }

        VideoBuf buf = new VideoBuf();
        buf.videobuf = videodata;
        buf.dataType=nType;
        buf.len = nVideoSize;
        buf.width=nWidth;
        buf.height=nHeight;
        try {
            // setVideoData and the feed thread share this permit to change mBufList.
            mFeedDecoderThreadSemaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mBufList.add(buf);
        mFeedDecoderThreadSemaphore.release();
    }

    /**
     * A type from 50 up selects HEVC, and any other type selects AVC. The format starts at 640x384,
     * and the max width and height let the decoder accept frames up to 2048 px per side.
     */
    private void initMediaDecoder(int type) {
        try {
            if (type >= 50) {//视频类型
                mVideoType=VIDEO_HEVC;
                // 实例化一个指定类型的解码器,名叫：video/hevc,这里是H265
                mediaCodec = MediaCodec.createDecoderByType("video/hevc");
            } else {
                mVideoType=VIDEO_AVC;
                mediaCodec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // mediaCodec is null on both paths that reach here (a new instance or one after
            // destroyDecoder), so setVideoData stops queuing frames.
            return;
        }


        MediaFormat mediaFormat;

        if (type >= 50) {
            mediaFormat = MediaFormat.createVideoFormat(
                    "video/hevc",//要解码的视频是H265
                    640, 384);//视频的宽和高
        } else {
            mediaFormat = MediaFormat.createVideoFormat(
                    "video/avc",//要解码的视频是H264
                    640, 384);
        }

        // Records the latest frame width; at init nVideoWidth is still 0, so the saved width stays
        // 0.
        nVideoWidthSaved = nVideoWidth;

        mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);

        mediaFormat.setInteger(MediaFormat.KEY_MAX_HEIGHT, 2048);
        mediaFormat.setInteger(MediaFormat.KEY_MAX_WIDTH, 2048);
        mediaCodec.configure(mediaFormat, mSurface, null, 0);

        mediaCodec.start();

        // Below API 21 the buffers come as arrays indexed by the dequeued index; later levels
        // fetch each buffer by index.
        if (Build.VERSION.SDK_INT < 21) {
            inputBuffers = mediaCodec.getInputBuffers();
            outputBuffers = mediaCodec.getOutputBuffers();
        }
    }

    /**
     * Queues end-of-stream markers into any free input buffers without waiting, then stops and
     * releases the codec. Errors from each step are only logged, so the field is still cleared to
     * null.
     */
    private void destroyDecoder() {
        Log.e(TAG, "mediaCodec:" + mediaCodec);
        int mInputIndex = -2;
        if (null != mediaCodec) {
            try {
                do {
                    mInputIndex = mediaCodec.dequeueInputBuffer(0);
                    if (mInputIndex >= 0) {
                        mediaCodec.queueInputBuffer(mInputIndex,
                                0, 0, 0,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    }
                } while (mInputIndex > 0);
            } catch (Exception err) {
                Log.w("destroyDecoder ", err.toString());
            }


            inputBuffers = null;
            outputBuffers = null;
            Log.e(TAG, "destroyDecoder-------------1");

            try {
                mediaCodec.stop();
                mediaCodec.release();
            } catch (Exception err) {
                Log.w("destroyDecoder ", err.toString());
            }

            mediaCodec = null;
            Log.e(TAG, "mediaCodec.stop();");

        }
    }

    /**
     * Feeds at most one frame per call, always the head of the list. Entries that are null or
     * whose len is outside 0..videobuf.length are removed without using the codec.
     */
    private void putBufferToDecoder() {
        if (mBufList.size() > 0) {
            int mInputIndex = 0;
            try {
                // A timeout of 0 returns a negative index at once when no input buffer is free.
                mInputIndex = mediaCodec.dequeueInputBuffer(0);
            }  catch (Exception err) {
                err.printStackTrace();
                return;
            }

            if (mInputIndex >= 0) {
                VideoBuf buf = mBufList.get(0);

                if(buf==null||buf.videobuf==null){
                    mBufList.remove(buf);
                    return;
                }
                if(buf.len<0||buf.len>buf.videobuf.length){
                    mBufList.remove(buf);
                    return;
                }
                int len = buf.len;
                ByteBuffer inputBuffer;
                if (Build.VERSION.SDK_INT < 21) {
                    inputBuffer = inputBuffers[mInputIndex];
                } else {
                    inputBuffer = mediaCodec.getInputBuffer(mInputIndex);
                }
                if(inputBuffer!=null){
                    inputBuffer.clear();
                    // An oversized frame is lost, but its buffer is still queued with length 0 so
                    // the index returns to the codec, and the timestamp still advances.
                    if(len>inputBuffer.remaining()){
                        Log.e(TAG,"frame larger than input buffer, dropped");
                        len = 0;
                    }else{
                        inputBuffer.put(buf.videobuf,0,len);
                    }
                }

                mediaCodec.queueInputBuffer(mInputIndex, 0,
                        len, mTimeStamp * 1000000 / 10, 0);
                mTimeStamp++;

                mBufList.remove(buf);

            } else {
                try {
                    // The sleep runs while the feed thread holds the permit, so setVideoData waits
                    // for it too.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // The head is removed until the first key frame is reached or the queue is empty.
            // With 51 entries and no key frame, all 51 are removed.
            if(mBufList.size()>50){
                // drop queued frames up to the next key frame
                while(!mBufList.isEmpty()){
                    VideoBuf tmpbuf = mBufList.get(0);
                    if(tmpbuf!=null&&tmpbuf.videobuf!=null){
                        if(isKeyFrame(tmpbuf.dataType,tmpbuf.videobuf)){
                            break;
                        }
                    }
                    mBufList.remove(tmpbuf);
                }
                Log.e(TAG,"mBufList too large,clear it now!!!!!!!!!!!!!!!!");
            }
        }


    }

    /**
     * Drains every ready output in one call: the dequeue returns an index of 0 or more for a frame
     * and a negative status code otherwise, which ends the loop.
     */
    private void getBufferToDecoder() {
        if(mediaCodec==null){
            return;
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int outIndex = 0;
        do {
            try {
                outIndex = mediaCodec.dequeueOutputBuffer(info, 0);
            } catch (Exception err) {
                err.printStackTrace();
                return;
            }
            ByteBuffer outputBuffer;
            switch (outIndex) {
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    Log.d(TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
                    if (Build.VERSION.SDK_INT < 21) {
                        outputBuffers = mediaCodec.getOutputBuffers();
                    }
                    break;
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    Log.d(TAG, "New format " + mediaCodec.getOutputFormat());
                    break;
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                    break;
                default:
                    if (outIndex >= 0) {
                        if (Build.VERSION.SDK_INT < 21) {
                            outputBuffer = outputBuffers[outIndex];
                        } else {
                            outputBuffer = mediaCodec.getOutputBuffer(outIndex);
                        }
                        // render the decoded frame to the surface
                        mediaCodec.releaseOutputBuffer(outIndex, true);
                    }
                    break;
            }
        } while (outIndex >= 0);
    }

    /**
     * Three type codes are taken as key frames directly. Otherwise the byte after a 3-byte or
     * 4-byte start marker (buffer[2] or buffer[3] equal to 1) must have low four bits equal to 7.
     * Example: 00 00 00 01 67 gives buffer[3] == 1 and 0x67 & 0x0F == 7, so it is a key frame.
     */
    private boolean isKeyFrame(int type,byte[] buffer) {
        boolean isKeyFrame = false;
        if (type == 0x52 || type==0x37 || type==0x45) {// 82 55 69
            isKeyFrame = true;
        } else if (buffer != null) {
            if (buffer.length > 3 && (buffer[2] == 0x01)) {
                if ((buffer[3] & 0x0F) == 0x07) {
                    isKeyFrame = true;
                }
            }
            if (!isKeyFrame && buffer.length > 4 && buffer[3] == 0x01) {
                if ((buffer[4] & 0x0F) == 0x07) {
                    isKeyFrame = true;
                }
            }
        }
        return isKeyFrame;
    }

    /**
     * One queued frame; len may be shorter than videobuf, and only the first len bytes are copied
     * to the codec.
     */
    class VideoBuf{
        public byte[] videobuf;
        public int dataType;
        public int len;
        public int width;
        public int height;
    }
     /**
      * Checks the status about every 1 ms and feeds one frame per pass under the feed permit.
      */
     class FeedDecoderThread extends   Thread{
        public volatile boolean isRun=true;
        @Override
        public void run() {
            while (isRun) {

                if(mStatus == DECODER_STATUS_DECODING ) {
                    try {
                        mFeedDecoderThreadSemaphore.acquire();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    putBufferToDecoder();
                    mFeedDecoderThreadSemaphore.release();
                }
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Log.e(TAG, "FeedDecoderThread:" + System.currentTimeMillis());
        }

    }

    /**
     * Drains output about every 10 ms under its own permit, so reinit can block it apart from the
     * feed thread.
     */
    class DecodedImageDispatchThread extends Thread{
        public volatile boolean isRun=true;
        @Override
        public void run() {
            while (isRun){
                if(mStatus == DECODER_STATUS_DECODING ) {
                    try {
                        mDecodedImageDispatchThreadSemaphore.acquire();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    getBufferToDecoder();
                    mDecodedImageDispatchThreadSemaphore.release();
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Log.e(TAG, "DecodedImageDispatchThread:" + System.currentTimeMillis());
        }
    }
}
