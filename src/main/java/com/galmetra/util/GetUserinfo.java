package com.galmetra.util;

import android.app.Activity;
import android.os.AsyncTask;

import com.galmetra.handler.Database;
import com.galmetra.models.FullUser;

import org.json.JSONObject;

/**
 * Refreshes the signed-in user's details from the server and stores them locally.
 */
public class GetUserinfo extends AsyncTask<Void, Void, FullUser> {
	Activity context;

	public GetUserinfo(Activity context) {
		this.context = context;
	}

	@Override
	protected FullUser doInBackground(Void... params) {
		String url = Url.internalUserUrl + "?includePeople=true&includePermissions=true&sites=Galmetra,Garvolix&uuid="
				+ Utility.getUuid(context);
		try {
			RestClient client = new RestClient(url);
			client.fetchPreparedGet(0);
			if (client.getResponseCode() == 401 && Utility.refreshAccessToken()) {
				client = new RestClient(url);
				client.fetchPreparedGet(0);
			}
			if (client.getResponseCode() == 200) {
				FullUser user = new FullUser(new JSONObject(client.getResponseBody()));
				Database database = new Database(context);
				database.open();
				database.saveUser(user);
				Utility.setUserEmail(context, user.email);
				Utility.setMaxImageLimit(context, user.maxImageLimit);
				Utility.setMobileVerificationRequired(context, user.mobileVerificationRequired);
				Utility.setForceUserDataFetch(context, false);
				return user;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
