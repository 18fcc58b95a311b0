/*
 * Pairs an Android Handler with a callback so data events can be posted to the thread running that
 * handler's looper. The constructor rejects null for either, which lets equals and hashCode
 * dereference both without null checks. Two listeners are equal when their handlers and callbacks
 * are both equal, which is how registration sets detect duplicates.
 */
package eu.lanmetix.dta.dispatchers.iodata;

import android.os.Handler;

public class DataListener {
    public Handler mHandler;
    public IDataListenerCallback mCallback;

    public DataListener(Handler handler, IDataListenerCallback callback) {
        if (handler == null)
            throw new IllegalArgumentException("Handler cannot be null");
        if (callback == null)
            throw new IllegalArgumentException("IDataListenerCallback cannot be null");

        mHandler = handler;
        mCallback = callback;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DataListener that = (DataListener) o;
        if (!mHandler.equals(that.mHandler)) return false;
        return mCallback.equals(that.mCallback);
    }

    @Override
    public int hashCode() {
        int result = mHandler.hashCode();
        result = 31 * result + mCallback.hashCode();
        return result;
    }

    public interface IDataListenerCallback {
        /**
         * Receives a stored incoming record's id, its data, the segment index reached so far and
         * the record's packet id.
         */
        void onNewIncomingData(long id, byte[] data, int currentSegment, long packetId);
        void onUpdatedOutgoingData(long id, long linkedId, int status);
    }
}
