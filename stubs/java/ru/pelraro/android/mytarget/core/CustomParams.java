// Stand-in for the ad SDK: not the real ru.pelraro.android.mytarget library. Written from what
// AdAdapter (src/main/java/ru/pelraro/android/mytarget/core/AdAdapter.java) calls, so that it compiles and runs.
package ru.pelraro.android.mytarget.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Extra query parameters an app sends with each ad request.
 */
public class CustomParams {

    private final Map<String, String> mData = new HashMap<>();

    public CustomParams(Map<String, String> data) {
        if (data != null) {
            mData.putAll(data);
        }
    }

    /**
     * Copies every parameter into params, replacing values of the same key.
     */
    public void putDataTo(Map<String, String> params) {
        params.putAll(mData);
    }
}
