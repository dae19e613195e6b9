/*
 * Starts the app's data loading and keeps its results in static fields shared by the whole
 * process. On create, RequestDbVersionTask compares the server's country database timestamp with
 * the stored one. When they differ, the list is fetched with Retrofit and saved through
 * CountryManager, and the new timestamp is stored only if that fetch succeeds. Every outcome then
 * runs CountryCodesParser. At the same time, MaskParser imports each country in
 * Constants.COUNTRIES whose national flag is still 0. The static lookups search the loaded list by
 * number prefix or by country code.
 */
package com.galbetix.whocall.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.android.vending.billing.BillingStandIn;
import com.galbetix.whocall.activity.MainActivity;
import com.galbetix.whocall.connection.DbCheckCallback;
import com.galbetix.whocall.connection.RequestDbVersionTask;
import com.galbetix.whocall.database.CountryManager;
import com.galbetix.whocall.models.CountryInfo;
import com.galbetix.whocall.util.Constants;
import com.galbetix.whocall.util.CountryCodesParser;
import com.galbetix.whocall.util.MaskParser;
import com.galbetix.whocall.util.PrefUtils;
import com.galbetix.whocall.util.RestAPI;
import com.galbetix.whocall.util.RestAPIHolder;
import com.galbetix.whocall.util.Utils;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Application: checks the country database version on start, downloads the country list when it
 * changed, loads it into memory and imports the bundled national masks once per country.
 */
public class AppInfo extends Application {

    private static final String PREF_DB_TIMESTAMP = "db_timestamp";
    private static final String PREF_NATIONAL_DOWNLOADED = "national_downloaded_";

    public static int count;

    private static Context mContext;
    private static List<CountryInfo> mPhoneMaskInfos;
    private static boolean mPhoneMasksDownloaded;
    private static boolean mUpdating;

    @Override
    public void onCreate() {
        super.onCreate();
        // Static, so the static helpers such as isOnline, getIMEI and setNationalDownloaded work
        // without an instance; they need onCreate to have run first.
        mContext = this;
        // Reset on each process start, so MainActivity keeps the search tab empty until the list
        // is loaded again.
        mPhoneMaskInfos = null;
        mPhoneMasksDownloaded = false;
        checkCountries();
        for (String code : Constants.COUNTRIES) {
            // The key is lower-cased, so a code "XY" reads national_downloaded_xy.
            // setNationalDownloaded uses the cc exactly as given, so it must also get lower case
            // for the keys to match.
            if (PrefUtils.getPrefInt(this, PREF_NATIONAL_DOWNLOADED + code.toLowerCase(), 0) == 0) {
                new MaskParser(this, code.toLowerCase()).execute();
            }
        }
    }

    /**
     * Downloads the country list when the server's timestamp differs from the stored one, then
     * loads what the country table holds.
     */
    private void checkCountries() {
        // With no timestamp stored, as on the first start, 0 is passed to RequestDbVersionTask.
        final SharedPreferences preferences = getSharedPreferences("WhoCallingPreferences", MODE_PRIVATE);
        String url = RestAPIHolder.getEndpoint(RestAPI.API_URL) + "/json/version";
        new RequestDbVersionTask(url, preferences.getLong(PREF_DB_TIMESTAMP, 0), new DbCheckCallback() {
            @Override
            public void onKeep() {
                new CountryCodesParser().execute();
            }

            @Override
            public void onChanged(String country, String lang, final long timestamp) {
                RestAPIHolder.getApi().getCountries(country, new Callback<List<CountryInfo>>() {
                    @Override
                    public void success(List<CountryInfo> countryInfos, Response response) {
                        CountryManager.saveCountryList(countryInfos);
                        // The timestamp is stored only after the list is saved. A failed download
                        // leaves the old value, so the next start sees the change again.
                        preferences.edit().putLong(PREF_DB_TIMESTAMP, timestamp).commit();
                        setUpdating(false);
                        new CountryCodesParser().execute();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        setUpdating(false);
                        // Every branch ends by running CountryCodesParser, failed ones included,
                        // so loading does not wait for a working network.
                        new CountryCodesParser().execute();
                    }
                });
            }

            @Override
            public void onFail() {
                setUpdating(false);
                new CountryCodesParser().execute();
            }
        }).execute();
    }

    public static Context getContext() {
        return mContext;
    }

    public static void setPhoneMaskInfos(List<CountryInfo> phoneMaskInfos) {
        mPhoneMaskInfos = phoneMaskInfos;
    }

    public List<CountryInfo> getPhoneMaskInfos() {
        return mPhoneMaskInfos;
    }

    public static void setPhoneMasksDownloaded(boolean downloaded) {
        mPhoneMasksDownloaded = downloaded;
    }

    public boolean isPhoneMasksDownloaded() {
        return mPhoneMasksDownloaded;
    }

    /**
     * The country list is ready: the running main screen rebuilds its search tab.
     */
    public static void updateRequestPhone() {
        MainActivity.updateRequestPhone();
    }

    /**
     * The loaded country whose code digits start the number's digits; the longest code wins, the
     * first of equal ones. Null when none matches.
     */
    public static CountryInfo getPhoneMaskByFirstDigits(String phone) {
        // The number and each mask both go through trimPhoneNumber before they are compared. For
        // example, digits 77012345 with codes 7 and 77 loaded: 7 matches first, then 77 also
        // matches and is longer, so 77 is returned. Strict greater-than keeps the first of two
        // equal lengths.
        String digits = trimPhoneNumber(phone);
        CountryInfo result = null;
        if (mPhoneMaskInfos == null || digits == null) {
            return null;
        }
        for (CountryInfo info : mPhoneMaskInfos) {
            String code = trimPhoneNumber(info.getCleanMask());
            // Empty codes are skipped because every string starts with the empty string.
            if (code != null && code.length() != 0 && digits.startsWith(code)
                    && (result == null || code.length() > trimPhoneNumber(result.getCleanMask()).length())) {
                result = info;
            }
        }
        return result;
    }

    public static CountryInfo getPhoneMaskByCode(String cc) {
        if (mPhoneMaskInfos != null) {
            for (CountryInfo info : mPhoneMaskInfos) {
                // Case-insensitive, so "us" and "US" find the same entry. The first match in list
                // order wins, and a null cc matches nothing.
                if (info.getCc() != null && info.getCc().equalsIgnoreCase(cc)) {
                    return info;
                }
            }
        }
        return null;
    }

    public static String getCountryDescription(CountryInfo info) {
        return info.getCountry();
    }

    public static void setNationalDownloaded(boolean downloaded, String cc) {
        // Stored as 1 or 0 under the prefix plus cc; onCreate starts a new import while this reads
        // 0.
        PrefUtils.saveIntPref(mContext, PREF_NATIONAL_DOWNLOADED + cc, downloaded ? 1 : 0);
    }

    public static void setUpdating(boolean updating) {
        mUpdating = updating;
    }

    public static boolean isOnline() {
        // A network that exists but is not connected yet counts as offline.
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static String trimPhoneNumber(String phone) {
        return Utils.getRawPhoneNumber(phone);
    }

    /**
     * Null when the system refuses the device id to this app.
     */
    public static String getIMEI() {
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            return tm.getDeviceId();
        } catch (SecurityException e) {
            return null;
        }
    }

    public boolean isFullVersion() {
        // Not cached here, so each call asks the billing class again.
        return BillingStandIn.isFullVersionBought();
    }
}
