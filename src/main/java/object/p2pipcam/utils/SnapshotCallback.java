package object.p2pipcam.utils;

/**
 * Receives the JPEG picture a camera sends back for a snapshot request (command 1474).
 */
public interface SnapshotCallback {
    void OnSnapshot(String uuid, int channel, byte[] jpg, int jpglen);
}
