/*
 * Looks up a phone number with the lookup service and opens one of three screens. A found status,
 * or a not-found status that still carries data, opens ResultActivity. A not-found status with no
 * data falls back to a web search, which opens ResultGoogleActivity when it has hits. Every
 * network or search failure opens NoResultActivity. Result intents list their field names as
 * extras "key0", "key1" and so on, and each name is a further extra holding the value. Every
 * launch goes through startActivity, and the static isCanceled flag can block it for all instances
 * while callbacks are still pending.
 */
package com.galbetix.whocall.util;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.galbetix.whocall.activity.NoResultActivity;
import com.galbetix.whocall.activity.ResultActivity;
import com.galbetix.whocall.activity.ResultGoogleActivity;
import com.galbetix.whocall.app.AppInfo;
import com.galbetix.whocall.dto.Data;
import com.galbetix.whocall.dto.NotFoundInfo;
import com.galbetix.whocall.dto.PhoneInfoDto;
import com.galbetix.whocall.dto.PhoneUserInfo;
import com.galbetix.whocall.dto.SearchItem;
import com.galbetix.whocall.models.CountryInfo;
import com.galbetix.whocall.models.NationalMask;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class InfoSearchManager {

    private Context context;
    /**
     * Static, so setIsCanceled affects every instance and its pending callbacks; each new instance
     * resets it to false.
     */
    private static boolean isCanceled;
    private static String TAG = "InfoSearchManager";

    /**
     * Set by the one-argument searchInfo on a not-found reply; startNoResultActivity reads it to
     * add the "count" extra.
     */
    private Data notFoundData;

    public InfoSearchManager(Context context) {
        this.context = context;
        // A new manager re-enables launches that an earlier cancel blocked, for every instance at
        // once.
        isCanceled = false;
    }

    /**
     * Queries with the raw form from Utils.getRawPhoneNumber but passes the number as given to
     * every screen. A status other than found or not-found opens no screen.
     */
    public void searchInfo(final String phoneNumber) {

        RestAPI api = RestAPIHolder.getApi();
        api.getPhoneInfo3(Utils.getRawPhoneNumber(phoneNumber), new Callback<PhoneInfoDto>() {
            @Override
            public void success(PhoneInfoDto dto, Response response) {
                if (dto.getStatus() == Constants.STATUS_FOUND) {
                    startActivity(getFoundIntent(dto.getData(), phoneNumber));
                } else if (dto.getStatus() == Constants.STATUS_NOT_FOUND) {
                    // Overwritten on each not-found reply, so a null here also clears data kept
                    // from an earlier search on this instance.
                    notFoundData = dto.getData();
                    if (notFoundData != null) {
                        startActivity(getFoundIntent(notFoundData, phoneNumber));
                    } else {
                        googleSearch(phoneNumber);
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e(TAG, "searchInfo: error " + error.getResponse());
                startNoResultActivity(phoneNumber);
            }

        });
    }

    /**
     * Works like the one-argument form, except that not-found data is labelled from nationalMask
     * instead of offline info. It never sets notFoundData, so its no-result screen gets "count"
     * only if an earlier call on this instance left data there.
     */
    public void searchInfo(final String phoneNumber, final NationalMask nationalMask) {

        RestAPI api = RestAPIHolder.getApi();
        api.getPhoneInfo3(Utils.getRawPhoneNumber(phoneNumber), new Callback<PhoneInfoDto>() {
            @Override
            public void success(PhoneInfoDto dto, Response response) {
                if (dto.getStatus() == Constants.STATUS_FOUND) {
                    // A found reply still uses the phone-based intent, with country from the
                    // number's leading digits and offline info.
                    startActivity(getFoundIntent(dto.getData(), phoneNumber));
                } else if (dto.getStatus() == Constants.STATUS_NOT_FOUND) {
                    Data data = dto.getData();
                    if (data != null) {
                        startActivity(getFoundIntent(data, nationalMask));
                    } else {
                        googleSearch(phoneNumber);
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e(TAG, "searchInfo: error " + error.getResponse());
                startNoResultActivity(phoneNumber);
            }

        });
    }

    /**
     * Serialises data with Gson and copies each top-level JSON key into the intent twice: "keyN"
     * holds the name, and the name holds the value. Gson leaves out null fields, so they get no
     * index. Each value must be a JSON string; any other type makes the cast throw
     * ClassCastException, which is not caught here. Example: with phone and name set, the result
     * is key0=phone and key1=name, and i ends at 2.
     */
    private Intent getFoundIntent(Data data, String phoneNumber) {
        Intent intent = new Intent(context, ResultActivity.class);
        Gson gson = new Gson();
        try {
            JSONObject jsonObject = new JSONObject(gson.toJson(data));
            Iterator<String> iterator = jsonObject.keys();
            int i = 0;
            while (iterator.hasNext()) {
                String key = iterator.next();
                intent.putExtra("key" + i, key);
                intent.putExtra(key, (String) jsonObject.get(key));
                i++;
            }
            // Reading "phone" throws JSONException when data had no phone; the catch then skips
            // country and offline info but keeps the fields already copied.
            CountryInfo info = AppInfo.getPhoneMaskByFirstDigits((String) jsonObject.get("phone"));
            if (info != null) {
                String country = AppInfo.getCountryDescription(info);
                if (country != null) {
                    // Country takes index i without moving it, and setExtraOfflineInfo
                    // pre-increments, so its first key lands at i+1. With two fields, country is
                    // key2 and operator is key3; with no country match, key2 stays unset.
                    intent.putExtra("key" + i, "country");
                    intent.putExtra("country", country);
                }
            }
            setExtraOfflineInfo(intent, phoneNumber, i);
        } catch (JSONException e) {
            // On a parse error the intent is still returned with whatever extras were added before
            // the error.
            e.printStackTrace();
        }

        return intent;
    }

    /**
     * Uses the same field copying, then adds labels from nationalMask: country from its cc code at
     * index i, and region and city at pre-incremented indexes. A null mask adds only the data
     * fields. A mask region replaces a region value from data, and the name then appears under two
     * keys.
     */
    private Intent getFoundIntent(Data data, NationalMask nationalMask) {
        Intent intent = new Intent(context, ResultActivity.class);
        Gson gson = new Gson();
        try {
            JSONObject jsonObject = new JSONObject(gson.toJson(data));
            Iterator<String> iterator = jsonObject.keys();
            int i = 0;
            while (iterator.hasNext()) {
                String key = iterator.next();
                intent.putExtra("key" + i, key);
                intent.putExtra(key, (String) jsonObject.get(key));
                i++;
            }

            if (nationalMask != null) {
                CountryInfo info = AppInfo.getPhoneMaskByCode(nationalMask.getCc());
                if (info != null) {
                    if (info.getCountry() != null) {
                        intent.putExtra("key" + i, "country");
                        intent.putExtra("country", info.getCountry());
                    }
                }

                if (!TextUtils.isEmpty(nationalMask.getRegion())) {
                    intent.putExtra("key" + (++i), "region");
                    intent.putExtra("region", nationalMask.getRegion());
                }

                if (!TextUtils.isEmpty(nationalMask.getCity())) {
                    intent.putExtra("key" + (++i), "city");
                    intent.putExtra("city", nationalMask.getCity());
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return intent;
    }

    /**
     * Runs the web search with the device language as hl and the number as given as q. The body
     * carries its own status, so an HTTP success can still open the no-result screen.
     */
    private void googleSearch(final String phoneNumber) {
        RestAPI api = RestAPIHolder.getApiGoogle();
        api.searchByGoogle(Locale.getDefault().getLanguage(), phoneNumber, new Callback<JsonElement>() {
            @Override
            public void success(JsonElement googleResponse, Response response) {
                JsonObject jsonObject = googleResponse.getAsJsonObject();
                // The service reports its own status in the body. Any value other than 200 is
                // logged, and the no-result screen opens.
                if (jsonObject.get("responseStatus").getAsInt() == 200) {
                    try {
                        // Missing data or a missing results array opens the no-result screen.
                        if (!jsonObject.has("responseData") || jsonObject.get("responseData") == null) {
                            startNoResultActivity(phoneNumber);
                            return;
                        }

                        if (jsonObject.getAsJsonObject("responseData").getAsJsonArray("results") == null) {
                            startNoResultActivity(phoneNumber);
                            return;
                        }

                        // Builds the hit list from the results array; a JSONException here reaches
                        // the catch below.
                        PhoneUserInfo info = PhoneUserInfo.createFromJSONArray(
                                jsonObject.getAsJsonObject("responseData").getAsJsonArray("results"));

                        if (info.getSearchItems().size() != 0) {
                            startFoundGoogleActivity(phoneNumber, info);
                        } else {
                            startNoResultActivity(phoneNumber);
                        }

                    } catch (JSONException e) {
                        // A parse failure is only printed, and no screen opens for this search.
                        e.printStackTrace();
                    }
                } else {
                    Log.e(TAG, "googleSearch error: responseStatus " + jsonObject.get("responseStatus").getAsInt());
                    startNoResultActivity(phoneNumber);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // A failed web search is logged, and the no-result screen opens.
                Log.e(TAG, "googleSearch: error " + error.getMessage());
                Log.e(TAG, "googleSearch: error " + error.getUrl());
                startNoResultActivity(phoneNumber);
            }
        });
    }

    /**
     * Passes hits as "size" plus indexed "titleN", "contentN" and "urlN" extras, so three hits
     * fill indexes 0 to 2. Country comes from the number's leading digits only when a mask
     * matches. Offline info uses plain extras with no index here.
     */
    private void startFoundGoogleActivity(String phoneNumber, PhoneUserInfo response) {
        Intent intent = new Intent(context, ResultGoogleActivity.class);
        intent.putExtra("phone", phoneNumber);
        int size = response.getSearchItems().size();
        CountryInfo info = AppInfo.getPhoneMaskByFirstDigits(phoneNumber);
        if (info != null) {
            String country = info.getCountry();
            intent.putExtra("country", country);
        }
        intent.putExtra("size", size);
        for (int i = 0; i < size; i++) {
            SearchItem item = response.getSearchItems().get(i);
            intent.putExtra("title" + i, item.getTitle());
            intent.putExtra("content" + i, item.getContent());
            intent.putExtra("url" + i, item.getUrl());
        }
        setExtraOfflineInfo(intent, phoneNumber);
        startActivity(intent);
    }

    /**
     * "count" is added only when notFoundData holds data from an earlier not-found reply; country
     * and offline info follow the same rules as on the web result screen.
     */
    private void startNoResultActivity(String phoneNumber) {
        Intent intent = new Intent(context, NoResultActivity.class);
        if (notFoundData != null) {
            intent.putExtra("count", notFoundData.getCount());
        }
        intent.putExtra("phone", phoneNumber);
        CountryInfo info = AppInfo.getPhoneMaskByFirstDigits(phoneNumber);
        if (info != null) {
            String country = info.getCountry();
            intent.putExtra("country", country);
        }
        setExtraOfflineInfo(intent, phoneNumber);
        startActivity(intent);
    }

    /**
     * Adds operator, region and city from Utils.getOfflineInfo as plain extras, each only when
     * non-null; a null lookup adds nothing.
     */
    private void setExtraOfflineInfo(Intent intent, String phoneNumber) {
        NotFoundInfo notFoundInfo = Utils.getOfflineInfo(phoneNumber);
        if (notFoundInfo != null) {
            if(notFoundInfo.getOperator() != null){
                intent.putExtra("operator", notFoundInfo.getOperator());
            }
            if(notFoundInfo.getRegion() != null){
                intent.putExtra("region", notFoundInfo.getRegion());
            }
            if(notFoundInfo.getCity() != null){
                intent.putExtra("city", notFoundInfo.getCity());
            }
        }
    }

    /**
     * Indexed form for ResultActivity: each non-null value takes the next "keyN" after i. The
     * counter is a local copy, so the caller's i does not move.
     */
    private void setExtraOfflineInfo(Intent intent, String phoneNumber, int i) {
        NotFoundInfo notFoundInfo = Utils.getOfflineInfo(phoneNumber);
        if (notFoundInfo != null) {
            if(notFoundInfo.getOperator() != null){
                intent.putExtra("key" + (++i), "operator");
                intent.putExtra("operator", notFoundInfo.getOperator());
            }
            if(notFoundInfo.getRegion() != null){
                intent.putExtra("key" + (++i), "region");
                intent.putExtra("region", notFoundInfo.getRegion());
            }
            if(notFoundInfo.getCity() != null){
                intent.putExtra("key" + (++i), "city");
                intent.putExtra("city", notFoundInfo.getCity());
            }
        }
    }

    /**
     * The single gate for every launch; once cancelled, callbacks still run but open nothing.
     */
    private void startActivity(Intent intent) {
        if (!isCanceled) {
            context.startActivity(intent);
        }
    }

    public static void setIsCanceled(boolean isCanceled) {
        InfoSearchManager.isCanceled = isCanceled;
    }

}
