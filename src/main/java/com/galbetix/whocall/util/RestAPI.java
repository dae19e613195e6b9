/*
 * Retrofit interface for the lookup service and the web search; each method runs asynchronously
 * and reports to its Callback. RestAPIHolder builds one proxy on API_URL and another on
 * API_GOOGLE, and both expose every method. InfoSearchManager calls getPhoneInfo3 on the first and
 * searchByGoogle on the second.
 */
package com.galbetix.whocall.util;

import com.google.gson.JsonElement;
import com.galbetix.whocall.dto.Comment;
import com.galbetix.whocall.dto.PhoneInfoDto;
import com.galbetix.whocall.models.CountryInfo;

import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

public interface RestAPI {

    String API_URL = "https://www.lookup-service.example";
    String API_GOOGLE = "https://ajax.googleapis.com";

    @GET("/json/{country}")
    void getCountries(@Path("country") String country, Callback<List<CountryInfo>> callback);

    @GET("/api/3/phone/{number}")
    void getPhoneInfo3(@Path("number") String number, Callback<PhoneInfoDto> callback);

    @GET("/api/3/phone/{number}/comments")
    void getComments(@Path("number") String number, Callback<List<Comment>> callback);

    @POST("/api/3/phone/add")
    void addPhoneNumber(@Body Map<String, String> data, Callback<JsonElement> callback);

    /**
     * Every search sends the fixed v=1.0 and rsz=8 parameters, and hl and q are added after them.
     */
    @GET("/ajax/services/search/web?v=1.0&rsz=8")
    void searchByGoogle(@Query("hl") String ln, @Query("q") String query, Callback<JsonElement> callback);

}
