// Stand-in for the ad SDK: not the real ru.pelraro.android.mytarget library. Written from what
// AdAdapter (src/main/java/ru/pelraro/android/mytarget/core/AdAdapter.java) calls, so that it compiles and runs.
package ru.pelraro.android.mytarget.core.models;

import org.json.JSONObject;

/**
 * The ad data the server sent for a slot, as its JSON object.
 */
public class AdModel {

    private final JSONObject mJson;

    public AdModel(JSONObject json) {
        mJson = json;
    }

    public JSONObject getJson() {
        return mJson;
    }

    /**
     * A loaded model stays valid: it is replaced only by a forced request.
     */
    public boolean needsReload() {
        return false;
    }
}
