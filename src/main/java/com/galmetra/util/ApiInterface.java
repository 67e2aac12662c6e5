package com.galmetra.util;

import com.google.gson.JsonObject;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;

/** Retrofit calls of the token refresh. */
public interface ApiInterface {

    @FormUrlEncoded
    @POST
    Call<JsonObject> oldPostCall(@retrofit2.http.Url String url, @FieldMap Map<String, String> fields,
                                 @HeaderMap Map<String, String> headers);
}
