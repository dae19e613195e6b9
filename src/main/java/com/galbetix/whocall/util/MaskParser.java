/*
 * Loads a country's national phone masks from a bundled JSON asset on a background thread and
 * stores them through RepeatCountriesManager under a group key. It then marks that country's masks
 * as downloaded on the main thread. The asset name is the country code followed by the
 * R.string.json suffix. Codes that share a group are stored under one key: us and ca under us_ca,
 * ru and kz under ru_kz, in under ind, and any other code under itself.
 */
package com.galbetix.whocall.util;

import android.content.Context;
import android.os.AsyncTask;

import com.galbetix.whocall.R;
import com.galbetix.whocall.app.AppInfo;
import com.galbetix.whocall.database.RepeatCountriesManager;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONArray;

public class MaskParser extends AsyncTask<Void, Void, Void> {

    private Context context;
    private String countryCode;

    public MaskParser(Context context, String countryCode) {
        this.context = context;
        this.countryCode = countryCode;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            String rawJSON = readJSONFromFile();
            JSONArray jsonArray = new JSONArray(rawJSON);

            if (countryCode.equals(Constants.US) || countryCode.equals(Constants.CA)) {
                RepeatCountriesManager.addMasks(jsonArray, countryCode, Constants.US_CA);
            } else if (countryCode.equals(Constants.RU) || countryCode.equals(Constants.KZ)) {
                RepeatCountriesManager.addMasks(jsonArray, countryCode, Constants.RU_KZ);
            } else if (countryCode.equals(Constants.IN)) {
                RepeatCountriesManager.addMasks(jsonArray, countryCode, Constants.IND);
            } else {
                RepeatCountriesManager.addMasks(jsonArray, countryCode, countryCode);
            }

        } catch (Exception ex) {
            // Read and parse errors are only printed; a missing asset yields an empty string,
            // which JSONArray rejects, so nothing is stored.
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // Runs even when doInBackground failed, so the country is marked downloaded with no masks
        // stored.
        AppInfo.setNationalDownloaded(true, countryCode);
    }

    /**
     * Joins the asset's lines with no separator and returns an empty string if the asset cannot be
     * opened or read.
     */
    private String readJSONFromFile() {
        String json = "";
        StringBuilder stringBuilder = new StringBuilder();

        try (InputStreamReader inputStreamReader = new InputStreamReader(
                    context.getAssets().open(countryCode + context.getString(R.string.json)), "UTF-8");
             BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {
            String receiveString;

            while ( (receiveString = bufferedReader.readLine()) != null ) {
                stringBuilder.append(receiveString);
            }

            json = stringBuilder.toString();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return json;
    }

}
