// Stand-in for the ad SDK: not the real ru.pelraro.android.mytarget library. Written from what
// AdAdapter (src/main/java/ru/pelraro/android/mytarget/core/AdAdapter.java) calls, so that it compiles and runs.
package ru.pelraro.android.mytarget.core.async;

/**
 * A request RequestRunner runs one attempt at a time; the listener hears of each finished attempt.
 */
public abstract class AsyncRequest {

    /**
     * Told on the main thread when an attempt has finished.
     */
    public interface AsyncRequestListener {
        void onComplete(AsyncRequest asyncRequest);
    }

    private volatile AsyncRequestListener mListener;
    private volatile boolean mSuccess;
    private volatile int mAttemptCount;

    public void setListener(AsyncRequestListener listener) {
        mListener = listener;
    }

    /**
     * Whether the last attempt succeeded.
     */
    public boolean isSuccess() {
        return mSuccess;
    }

    /**
     * How many attempts have been run.
     */
    public int getAttemptCount() {
        return mAttemptCount;
    }

    /**
     * Does the work of one attempt, off the main thread.
     *
     * @return whether it succeeded
     */
    protected abstract boolean doAttempt();

    /**
     * Runs one attempt and records it. Called by RequestRunner on its background thread.
     */
    void runAttempt() {
        mAttemptCount++;
        mSuccess = doAttempt();
    }

    /**
     * Tells the listener set now, if any. Called by RequestRunner on the main thread.
     */
    void notifyComplete() {
        AsyncRequestListener listener = mListener;
        if (listener != null) {
            listener.onComplete(this);
        }
    }
}
