package com.galmetra.util;

import android.os.AsyncTask;

import com.galmetra.main.MyApplication;

/**
 * Fetches and stores a guest (client) token at the first start, when no token is stored.
 */
public class AccessTokenFetch extends AsyncTask<Void, Void, Boolean> {

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			new RestClient().fetchClientToken(MyApplication.getAppContext());
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
