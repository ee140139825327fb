package object.p2pipcam.utils;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

/**
 * Plays a camera's sound as it arrives: 16-bit mono PCM at 8000 Hz, the chunks taken from a
 * CustomBuffer by a thread of its own while the player runs.
 */
public class AudioPlayer {
    private static final String TAG = "AudioPlayer";
    private static final int SAMPLE_RATE = 8000;
    /** Four 40 ms chunks of the camera's sound, the least the track is made for. */
    private static final int MIN_TRACK_BYTES = 640 * 4;

    private final CustomBuffer audioBuffer;
    private volatile boolean bAudioPlaying = false;
    private AudioTrack audioTrack = null;
    private Thread playThread = null;

    public AudioPlayer(CustomBuffer buffer) {
        audioBuffer = buffer;
    }

    public boolean isAudioPlaying() {
        return bAudioPlaying;
    }

    /** Starts the track and the thread that feeds it; false when the phone cannot play. */
    public synchronized boolean AudioPlayStart() {
        if (bAudioPlaying) {
            return true;
        }
        int minSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        try {
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, MIN_TRACK_BYTES), AudioTrack.MODE_STREAM);
            audioTrack.play();
        } catch (IllegalArgumentException | IllegalStateException e) {
            Log.e(TAG, "cannot play: " + e);
            if (audioTrack != null) {
                audioTrack.release();
                audioTrack = null;
            }
            return false;
        }
        bAudioPlaying = true;
        final AudioTrack track = audioTrack;
        playThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (bAudioPlaying) {
                    CustomBufferData data = audioBuffer.RemoveData();
                    if (data == null || data.data == null) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            return;
                        }
                        continue;
                    }
                    int len = data.head == null ? data.data.length : Math.min(data.head.length, data.data.length);
                    track.write(data.data, 0, len);
                }
            }
        }, TAG);
        playThread.start();
        return true;
    }

    /** Stops the thread, then the track; what is still queued stays in the buffer. */
    public synchronized void AudioPlayStop() {
        if (!bAudioPlaying) {
            return;
        }
        bAudioPlaying = false;
        try {
            playThread.join(500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        playThread = null;
        try {
            audioTrack.stop();
        } catch (IllegalStateException e) {
            Log.e(TAG, "stop: " + e);
        }
        audioTrack.release();
        audioTrack = null;
    }
}
