package com.galmetra.util;

import android.app.Activity;
import android.os.AsyncTask;

import com.galmetra.main.Search;
import com.galmetra.main.SearchResult;

import org.json.JSONObject;

/**
 * Fetches the signed-in user's unread conversation count into Utility.unreadCount and shows it on
 * the badge of the screen that asked.
 */
public class GetUnreadConvoCount extends AsyncTask<Void, Void, Integer> {
	Activity activity;

	public GetUnreadConvoCount(Activity activity) {
		this.activity = activity;
	}

	@Override
	protected Integer doInBackground(Void... params) {
		if (Utility.getLoginToken(activity).length() == 0) {
			return 0;
		}
		try {
			String url = Url.inboxConversationsUrl + "/unread-count";
			RestClient client = new RestClient(url);
			client.fetchPreparedGet(0);
			if (client.getResponseCode() == 401 && Utility.refreshAccessToken()) {
				client = new RestClient(url);
				client.fetchPreparedGet(0);
			}
			if (client.getResponseCode() == 200) {
				return new JSONObject(client.getResponseBody()).optInt("count");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Integer count) {
		if (count != null) {
			Utility.unreadCount = count;
		}
		if (activity instanceof Search) {
			((Search) activity).updateBadgeCount();
		} else if (activity instanceof SearchResult) {
			((SearchResult) activity).updateFavouriteBadge();
		}
	}
}
