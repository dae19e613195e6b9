/*
 * Builds the two Retrofit clients lazily, one per base URL, and keeps each in a volatile field so
 * later calls reuse it.
 */
package com.galbetix.whocall.util;

import retrofit.RestAdapter;

public class RestAPIHolder {

    private static volatile RestAPI api;
    private static volatile RestAPI apiGoogle;
    private static final Object LOCK = new Object();

    public static RestAPI getApi() {
        // Reads the field once into a local so that the null check and the return see the same
        // value; the first caller builds the client under LOCK and stores it.
        RestAPI result = api;
        if (result == null) {
            synchronized (LOCK) {
                api = result = createApi();
            }
        }
        return result;
    }

    /**
     * The base URL to use: the "whocall.endpoint" system property when set, so runs and tests can
     * point the app at a server of their own, else defaultUrl.
     */
    public static String getEndpoint(String defaultUrl) {
        // One property overrides both base URLs, so getApi and getApiGoogle then point at the same
        // server.
        String endpoint = System.getProperty("whocall.endpoint");
        if (endpoint == null || endpoint.isEmpty()) {
            return defaultUrl;
        }
        return endpoint;
    }

    private static RestAPI createApi() {
        RestAdapter.Builder builder = new RestAdapter.Builder();
        builder.setEndpoint(getEndpoint(RestAPI.API_URL));
        return builder.build().create(RestAPI.class);
    }

    public static RestAPI getApiGoogle() {
        RestAPI result = apiGoogle;
        if (result == null) {
            synchronized (LOCK) {
                apiGoogle = result = createApiGoogle();
            }
        }
        return result;
    }

    private static RestAPI createApiGoogle() {
        RestAdapter.Builder builder = new RestAdapter.Builder();
        builder.setEndpoint(getEndpoint(RestAPI.API_GOOGLE));
        return builder.build().create(RestAPI.class);
    }

}
