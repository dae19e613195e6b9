/*
 * Fetches a version record from a server on a background thread and tells a DbCheckCallback
 * whether it differs from the locally stored timestamp. doInBackground fills the result fields,
 * and onPostExecute, which AsyncTask runs on the UI thread afterwards, reads them to pick exactly
 * one callback.
 */
package com.galbetix.whocall.connection;

import android.os.AsyncTask;
import android.util.Log;

import com.galbetix.whocall.app.AppInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;

public class RequestDbVersionTask extends AsyncTask {
    DbCheckCallback callback;
    /**
     * Set only when the server timestamp differs from local; country and lang are filled in the
     * same branch.
     */
    boolean changed;
    long local;
    long timestamp;
    String country = "";
    String lang = "";
    /**
     * Set by any caught I/O, JSON or URI error; it outranks changed when choosing the callback.
     */
    boolean fail = false;

    String url;


    public RequestDbVersionTask(String url, long local, DbCheckCallback callback) {
        this.url = url;
        this.callback = callback;
        this.local = local;
    }

    @Override
    protected Object doInBackground(Object... params) {

        try {
            AppInfo.setUpdating(true);
            HttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet();

            httpGet.setURI(new URI(url));

            HttpResponse httpResponse = httpClient.execute(httpGet);

            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    httpResponse.getEntity().getContent()));

            StringBuilder sb = new StringBuilder();
            String line = null;
            // Lines are rejoined with the platform separator so the whole body reaches the JSON
            // parser.
            String NL = System.getProperty("line.separator");
            while ((line = reader.readLine()) != null) {
                sb.append(line + NL);
            }
            reader.close();
            String result = sb.toString();
            JSONArray jArray = new JSONArray(result);
            if (jArray != null) {
                // Expects the first element to be an array of country, language and timestamp,
                // e.g. [["de","de",42]]; with local 41 this gives changed with de, de and 42.
                JSONArray json_data = jArray.getJSONArray(0);
                timestamp = json_data.getLong(2);
                if (timestamp != local) {
                    changed = true;

                    country = json_data.getString(0);
                    lang = json_data.getString(1);
                }
            }

        } catch (IOException e) {
            Log.e("WhoCalling", e.getMessage());
            fail = true;

        } catch (JSONException e) {
            Log.e("WhoCalling", e.getMessage());
            fail = true;

        } catch (URISyntaxException e) {
            Log.e("WhoCalling", e.getMessage());
            fail = true;

        }

        return null;
    }

    @Override
    protected void onPostExecute(Object result) {
        // If getString throws after changed was set, fail is also set and is checked first, so
        // onChanged never receives partial data.
        if (fail) {
            callback.onFail();
        } else if (changed) {
            callback.onChanged(country, lang, timestamp);
        } else {
            callback.onKeep();
        }
    }
}
