package object.p2pipcam.utils;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

/**
 * Records the phone's microphone for talking to a camera, in the form the camera plays: 16-bit
 * mono PCM at 8000 Hz, handed on in chunks of 640 bytes (40 ms) from a thread of its own. Needs
 * the RECORD_AUDIO permission.
 */
public class CustomAudioRecorder {
    private static final String TAG = "CustomAudioRecorder";
    private static final int SAMPLE_RATE = 8000;
    private static final int CHUNK_BYTES = 640;

    /** Gets each recorded chunk (a new array each time), on the recorder's thread. */
    public interface AudioRecordResult {
        void AudioRecordData(byte[] data, int len);
    }

    private final AudioRecordResult mAudioRecordResult;
    private volatile boolean bRecording = false;
    private AudioRecord audioRecord = null;
    private Thread recordThread = null;

    public CustomAudioRecorder(AudioRecordResult result) {
        mAudioRecordResult = result;
    }

    /** False when the microphone cannot be opened (no permission, or in use). */
    public synchronized boolean StartRecord() {
        if (bRecording) {
            return true;
        }
        int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, CHUNK_BYTES * 4));
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IllegalStateException("microphone not initialized");
            }
            audioRecord.startRecording();
        } catch (IllegalArgumentException | IllegalStateException | SecurityException e) {
            Log.e(TAG, "cannot record: " + e);
            if (audioRecord != null) {
                audioRecord.release();
                audioRecord = null;
            }
            return false;
        }
        bRecording = true;
        final AudioRecord record = audioRecord;
        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (bRecording) {
                    byte[] chunk = new byte[CHUNK_BYTES];
                    int n = record.read(chunk, 0, CHUNK_BYTES);
                    if (n > 0 && bRecording) {
                        mAudioRecordResult.AudioRecordData(chunk, n);
                    } else if (n < 0) {
                        Log.e(TAG, "read failed: " + n);
                        return;
                    }
                }
            }
        }, TAG);
        recordThread.start();
        return true;
    }

    public synchronized void StopRecord() {
        if (!bRecording) {
            return;
        }
        bRecording = false;
        try {
            recordThread.join(500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        recordThread = null;
        try {
            audioRecord.stop();
        } catch (IllegalStateException e) {
            Log.e(TAG, "stop: " + e);
        }
        audioRecord.release();
        audioRecord = null;
    }
}
