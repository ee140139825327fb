package object.p2pipcam.utils;

/**
 * Receives the playback stream of a camera: encoded video, decoded video and PCM audio.
 */
public interface VideoAudioDataCallback {
    void callBackH264Data(String did, byte[] h264Data, int type, int size, int width, int height, long timestamp);

    void setVideoData(String did, byte[] data, int what, int len, int width, int height, int type, long timestamp);

    void setAudioData(byte[] pcm, int len, int mark);
}
