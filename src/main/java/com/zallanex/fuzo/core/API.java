/*
 * Calls the sign-in service in two steps: the token from getAccessToken is what getUser takes to
 * fetch the User. Gson turns each JSON response into the result, and each method logs its
 * exception under the class name.
 */
package com.zallanex.fuzo.core;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zallanex.fuzo.models.User;
import com.veldatro.android.lib.utils.HTTP;
import com.veldatro.android.lib.utils.Log;

import java.net.URL;
import java.net.URLEncoder;

/**
 * The sign-in service: a token for user and password, then the user for that token. Both answer
 * null on failure.
 */
public class API {

    private static final String TAG = API.class.getSimpleName();
    private static final String BASE_URL = "https://app.news.example/api/";
    private static final Gson gson = new Gson();

    public static String getAccessToken(String user, String password) {
        try {
            // User and password are URL-encoded as UTF-8, so a space becomes + and & becomes %26
            // and cannot break the query.
            String json = new String(HTTP.getByteArrayWithAuth(new URL(BASE_URL + "token?grant_type=password&username="
                    + URLEncoder.encode(user, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8"))), "UTF-8");
            // A response without access_token makes get return null, and the NullPointerException
            // lands in the catch like any network or parse error.
            return gson.fromJson(json, JsonObject.class).get("access_token").getAsString();
        } catch (Exception e) {
            Log.error(TAG, "getAccessToken: " + e);
            return null;
        }
    }

    public static User getUser(String token) {
        try {
            // The token is URL-encoded as well; a null token throws inside the try and ends in
            // null.
            return gson.fromJson(HTTP.getString(new URL(BASE_URL + "user?access_token=" + URLEncoder.encode(token, "UTF-8"))), User.class);
        } catch (Exception e) {
            Log.error(TAG, "getUser: " + e);
            return null;
        }
    }
}
