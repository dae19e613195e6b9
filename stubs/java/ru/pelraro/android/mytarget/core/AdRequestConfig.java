// Stand-in for the ad SDK: not the real ru.pelraro.android.mytarget library. Written from what
// AdAdapter (src/main/java/ru/pelraro/android/mytarget/core/AdAdapter.java) calls, so that it compiles and runs.
package ru.pelraro.android.mytarget.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What one ad slot asks for: the slot id, the ad formats and optional custom parameters.
 */
public class AdRequestConfig {

    private final int mSlotId;
    private final List<String> mFormats;
    private final CustomParams mCustomParams;

    /**
     * @param formats null means none
     * @param params  null means no custom parameters
     */
    public AdRequestConfig(int slotId, List<String> formats, CustomParams params) {
        mSlotId = slotId;
        mFormats = formats == null ? Collections.<String>emptyList()
                : Collections.unmodifiableList(new ArrayList<>(formats));
        mCustomParams = params;
    }

    public int getSlotId() {
        return mSlotId;
    }

    public List<String> getFormats() {
        return mFormats;
    }

    public CustomParams getCustomParams() {
        return mCustomParams;
    }
}
