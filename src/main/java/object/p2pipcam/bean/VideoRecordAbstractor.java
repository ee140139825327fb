package object.p2pipcam.bean;

/**
 * Handed the recorder that writes the video being shown to a local file (null when it stops).
 */
public interface VideoRecordAbstractor {
    void setVideoRecord(Object videoRecord);
}
