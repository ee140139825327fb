package object.p2pipcam.utils;

import java.util.LinkedList;

/**
 * A first-in first-out queue of chunks between the thread that receives a stream and the thread
 * that plays it. Safe to use from both at once.
 */
public class CustomBuffer {
    private final LinkedList<CustomBufferData> mDataList = new LinkedList<CustomBufferData>();

    public synchronized void addData(CustomBufferData data) {
        if (data != null) {
            mDataList.addLast(data);
        }
    }

    /** The oldest chunk, taken out of the queue; null when the queue is empty. */
    public synchronized CustomBufferData RemoveData() {
        return mDataList.isEmpty() ? null : mDataList.removeFirst();
    }

    public synchronized void ClearAll() {
        mDataList.clear();
    }
}
