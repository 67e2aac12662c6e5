package com.dalvoto.widgets.imagepager;

import android.util.Base64;

import com.bumptech.glide.load.model.LazyHeaderFactory;

/** The Basic authorization header Glide sends for images of a password-protected test server. */
public class BasicAuthorization implements LazyHeaderFactory {
    private final String username, password;

    public BasicAuthorization(String username, String password) {
        this.username = username;
        this.password = password;
    }

    @Override
    public String buildHeader() {
        return "Basic " + Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP);
    }
}
