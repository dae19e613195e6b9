// Stand-in for the ad SDK: not the real ru.pelraro.android.mytarget library. Written from what
// AdAdapter (src/main/java/ru/pelraro/android/mytarget/core/AdAdapter.java) calls, so that it compiles and runs.
package ru.pelraro.android.mytarget.core.net;

/**
 * Where ad requests go. The slot id and "/" are appended to the default URL; customUrl, when set,
 * is used whole instead.
 */
public final class ServerUrls {

    /**
     * The ad server's base URL.
     */
    public static final String DEFAULT_URL = "https://ad.lookup-service.example/ad/";

    /**
     * Replaces the whole request URL when not null.
     */
    public static String customUrl = null;

    private ServerUrls() {
    }

    public static String getDefaultUrl() {
        return DEFAULT_URL;
    }
}
