package object.p2pipcam.utils;

/**
 * Progress of a file sent to or fetched from a camera. progress is the percentage done.
 */
public interface TransferFileProgressCallbackInterface {
    void TransferFileProgressCallback(String did, int flag, int transferId, String filename, int progress, int transferedSize);
}
