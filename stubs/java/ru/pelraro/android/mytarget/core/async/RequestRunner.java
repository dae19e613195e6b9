// Stand-in for the ad SDK: not the real ru.pelraro.android.mytarget library. Written from what
// AdAdapter (src/main/java/ru/pelraro/android/mytarget/core/AdAdapter.java) calls, so that it compiles and runs.
package ru.pelraro.android.mytarget.core.async;

import android.content.Context;
import android.os.Handler;

/**
 * Runs one attempt of a request on a background thread and reports it on the main thread.
 */
public final class RequestRunner {

    private RequestRunner() {
    }

    public static void execute(final AsyncRequest request, Context context) {
        final Handler mainHandler = new Handler(context.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                request.runAttempt();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        request.notifyComplete();
                    }
                });
            }
        }, "RequestRunner").start();
    }
}
