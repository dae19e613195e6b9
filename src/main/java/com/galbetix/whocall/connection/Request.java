package com.galbetix.whocall.connection;

import com.google.gson.JsonElement;
import com.galbetix.whocall.dto.Comment;
import com.galbetix.whocall.util.RestAPIHolder;
import com.galbetix.whocall.util.Utils;

import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Static calls to the lookup service that report through the connection callbacks. Retrofit
 * calls back on the main thread.
 */
public class Request {

    /**
     * Posts the fields (a comment or what the user tells about a number) to the lookup service.
     */
    public static void postInfo(Map<String, String> params, final RequestPostCallback callback) {
        RestAPIHolder.getApi().addPhoneNumber(params, new Callback<JsonElement>() {
            @Override
            public void success(JsonElement jsonElement, Response response) {
                callback.onSuccess();
            }

            @Override
            public void failure(RetrofitError error) {
                callback.onFailure();
            }
        });
    }

    /**
     * Loads the comments on the number; the number is sent as digits only.
     */
    public static void getCommentsByNumber(String phone, final CommentCallback callback) {
        RestAPIHolder.getApi().getComments(Utils.getRawPhoneNumber(phone), new Callback<List<Comment>>() {
            @Override
            public void success(List<Comment> comments, Response response) {
                if (comments != null && !comments.isEmpty()) {
                    callback.onFound(comments);
                } else {
                    callback.onNotFound();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                callback.onError();
            }
        });
    }
}
