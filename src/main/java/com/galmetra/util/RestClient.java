package com.galmetra.util;

import android.content.Context;

import com.galmetra.main.MyApplication;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Retrofit;

/**
 * HTTP calls to the app's API. Each call sends the stored access token in the X-Access-Token
 * header, keeps the response code and body, and the JSON calls hand back the body as an object
 * ({} when it is empty or not an object). A failed connection throws UncheckedIOException, except
 * in getJsonArrayText, which returns null.
 */
public class RestClient {

    public static Retrofit retrofit;
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build();

    private String url;
    private final Map<String, String> headers = new HashMap<>();
    private int responseCode;
    private String responseBody;

    public RestClient() {
    }

    public RestClient(String url) {
        this.url = url;
    }

    public void appendToUrl(String query) {
        url += query;
    }

    public void putHeader(String name, String value) {
        headers.put(name, value);
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseBody() {
        return responseBody;
    }

    public void addCommonHeaders(Request.Builder builder, String contentType) {
        builder.header("Content-Type", contentType);
        builder.header("Accept", "application/json");
    }

    private void execute(Request.Builder builder) throws IOException {
        builder.header("X-Access-Token", Utility.getXAccessToken(MyApplication.getAppContext()));
        for (Map.Entry<String, String> header : headers.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        responseCode = 0;
        responseBody = null;
        try (Response response = httpClient.newCall(builder.build()).execute()) {
            responseCode = response.code();
            responseBody = response.body() == null ? "" : response.body().string();
        }
        Log.e("RestClient", builder.build().method() + " " + builder.build().url() + " -> " + responseCode);
    }

    private void call(Request.Builder builder) {
        try {
            execute(builder);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private JSONObject callJson(Request.Builder builder) {
        call(builder);
        try {
            return new JSONObject(responseBody);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static RequestBody form(Map<String, String> fields) {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            form.add(field.getKey(), field.getValue() == null ? "" : field.getValue());
        }
        return form.build();
    }

    public void fetchPreparedGet(int n) {
        call(new Request.Builder().url(url));
    }

    public void getGeneral(String url) {
        call(new Request.Builder().url(url));
    }

    public void callCounter(String url) {
        call(new Request.Builder().url(url));
    }

    /** The body of a GET, or null when the request fails. */
    public String getJsonArrayText(String url) {
        try {
            execute(new Request.Builder().url(url));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return responseBody;
    }

    public JSONObject postJson(String url, JSONObject body) {
        return callJson(new Request.Builder().url(url).post(RequestBody.create(body.toString(), JSON)));
    }

    /** Posts with whatever token the app holds, the guest one when nobody is signed in. */
    public JSONObject postJsonAsGuest(String url, JSONObject body) {
        return postJson(url, body);
    }

    public JSONObject putJson(String url, JSONObject body) {
        return callJson(new Request.Builder().url(url).put(RequestBody.create(body.toString(), JSON)));
    }

    /** Both kinds of delete (flag true for ads, images and drafts) send the token the same way. */
    public JSONObject deleteItem(String url, boolean flag) {
        return callJson(new Request.Builder().url(url).delete());
    }

    public JSONObject postForm(String url, Map<String, String> fields) {
        return callJson(new Request.Builder().url(url).post(form(fields)));
    }

    public JSONObject putForm(String url, Map<String, String> fields) {
        return callJson(new Request.Builder().url(url).put(form(fields)));
    }

    /** Multipart upload: the fields, then the file as part "file" named fileName. */
    public JSONObject uploadImage(String url, HashMap<String, String> fields, String filePath, String fileName) {
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, String> field : fields.entrySet()) {
            body.addFormDataPart(field.getKey(), field.getValue() == null ? "" : field.getValue());
        }
        body.addFormDataPart("file", fileName, RequestBody.create(new File(filePath), MediaType.parse("image/jpeg")));
        return callJson(new Request.Builder().url(url).post(body.build()));
    }

    /** Posts the login form to this client's url (the token url); the answer holds the tokens or the error. */
    public JSONObject loginPost(Context context, Map<String, String> form) {
        return callJson(new Request.Builder().url(url).post(form(form)));
    }

    /**
     * Gets a guest (client) token and stores it with the time of the next token call. Throws when the server gives
     * none.
     */
    public void fetchClientToken(Context context) throws IOException, JSONException {
        Map<String, String> fields = new HashMap<>();
        fields.put("grant_type", "client_credentials");
        fields.put("client_id", Url.clientId);
        fields.put("client_secret", Url.clientSecret);
        fields.put("scope", "read");
        Request.Builder builder = new Request.Builder().url(Url.tokenUrl).post(form(fields));
        addCommonHeaders(builder, "application/x-www-form-urlencoded");
        execute(builder);
        JSONObject token = new JSONObject(responseBody);
        if (responseCode != 200 || !token.has("access_token")) {
            throw new IOException("no client token: " + responseCode + " " + responseBody);
        }
        Utility.setXAccessToken(context, token.getString("access_token"));
        Utility.setXAccessAuthToken(context, token.getString("access_token"));
        Utility.setXauthNextCallTime(context, new Date().getTime() + 1000L * token.optLong("expires_in"));
    }
}
