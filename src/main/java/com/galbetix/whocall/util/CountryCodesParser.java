/*
 * Loads the country list from CountryManager on a background thread, then on the main thread
 * stores it in AppInfo and refreshes the requested phone.
 */
package com.galbetix.whocall.util;

import android.os.AsyncTask;

import com.galbetix.whocall.app.AppInfo;
import com.galbetix.whocall.database.CountryManager;
import com.galbetix.whocall.models.CountryInfo;

import java.util.List;

public class CountryCodesParser extends AsyncTask<Void, Void, List<CountryInfo>> {

    @Override
    protected List<CountryInfo> doInBackground(Void... params) {
        return CountryManager.getCountryList();
    }

    @Override
    protected void onPostExecute(List<CountryInfo> result) {
        super.onPostExecute(result);
        setCountryList(result);
    }

    public void setCountryList(List<CountryInfo> countryInfoList){
        boolean downloaded = false;
        // An empty list keeps any masks already set but marks them not downloaded;
        // updateRequestPhone runs either way.
        if(countryInfoList.size() > 0) {
            AppInfo.setPhoneMaskInfos(countryInfoList);
            downloaded = true;
        }
        AppInfo.setPhoneMasksDownloaded(downloaded);
        AppInfo.updateRequestPhone();
    }
}
