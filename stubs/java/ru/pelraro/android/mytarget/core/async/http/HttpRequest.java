// Stand-in for the ad SDK: not the real ru.pelraro.android.mytarget library. Written from what
// AdAdapter (src/main/java/ru/pelraro/android/mytarget/core/AdAdapter.java) calls, so that it compiles and runs.
package ru.pelraro.android.mytarget.core.async.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.android.mytarget.core.AdRequestConfig;
import ru.pelraro.android.mytarget.core.async.AsyncRequest;
import ru.pelraro.android.mytarget.core.models.AdModel;

/**
 * One attempt is an HTTP GET of the url with the params as query string. A 200 answer whose body is
 * a JSON object succeeds and gives an AdModel; anything else fails with an error message.
 */
public class HttpRequest extends AsyncRequest {

    private static final int TIMEOUT_MS = 10000;

    private final String mUrl;
    private final Map<String, String> mParams;
    private final boolean mForced;

    private volatile AdModel mAdModel;
    private volatile String mErrorMessage;

    /**
     * @param config the slot's configuration; its parameters already come in params
     * @param forced bypass HTTP caches
     */
    public HttpRequest(String url, AdRequestConfig config, Map<String, String> params, boolean forced) {
        mUrl = url;
        mParams = new TreeMap<>(params);
        mForced = forced;
    }

    /**
     * The model of the last successful attempt, else null.
     */
    public AdModel getAdModel() {
        return mAdModel;
    }

    /**
     * Why the last attempt failed, else null.
     */
    public String getErrorMessage() {
        return mErrorMessage;
    }

    @Override
    protected boolean doAttempt() {
        mAdModel = null;
        mErrorMessage = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(buildUrl()).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setUseCaches(!mForced);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                mErrorMessage = "HTTP " + code + " from " + mUrl;
                return false;
            }
            String body = read(connection.getInputStream());
            mAdModel = new AdModel(new JSONObject(body));
            return true;
        } catch (JSONException e) {
            mErrorMessage = "Not a JSON object from " + mUrl + ": " + e.getMessage();
        } catch (IOException e) {
            mErrorMessage = "Request to " + mUrl + " failed: " + e;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return false;
    }

    private String buildUrl() throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder(mUrl);
        char separator = mUrl.indexOf('?') < 0 ? '?' : '&';
        for (Map.Entry<String, String> param : mParams.entrySet()) {
            sb.append(separator)
                    .append(URLEncoder.encode(param.getKey(), "UTF-8"))
                    .append('=')
                    .append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
            separator = '&';
        }
        return sb.toString();
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
