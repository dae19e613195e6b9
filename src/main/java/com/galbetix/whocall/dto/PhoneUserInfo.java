package com.galbetix.whocall.dto;

import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The web search results found for a number, in the order the search returned them.
 */
public class PhoneUserInfo {
    private List<SearchItem> searchItems = new ArrayList<>();

    /**
     * Each element needs title, content and url; an element missing one of them throws
     * JSONException and no result is made.
     */
    public static PhoneUserInfo createFromJSONArray(JsonArray results) throws JSONException {
        PhoneUserInfo info = new PhoneUserInfo();
        JSONArray array = new JSONArray(results.toString());
        for (int i = 0; i < array.length(); i++) {
            JSONObject result = array.getJSONObject(i);
            SearchItem item = new SearchItem();
            item.setTitle(result.getString("title"));
            item.setContent(result.getString("content"));
            item.setUrl(result.getString("url"));
            info.searchItems.add(item);
        }
        return info;
    }

    public List<SearchItem> getSearchItems() {
        return searchItems;
    }
}
