/*
 * Deletes a post by id in the background by sending a REST delete to Url.deletePostUrl plus the
 * id, with a non-cancelable loading dialog shown meanwhile. onPreExecute creates the dialog and
 * onPostExecute dismisses it, so the task must be started from the main thread of a live activity.
 * A body with "success" true or with "status" 404 counts as done: the sketch icon is hidden when
 * the pending URL names UserOptions, and SketchOperation opens its ad-type dialog. Otherwise an
 * HTTP 410 response is shown as an error message.
 */
package com.galmetra.main;

import android.app.Dialog;
import android.os.AsyncTask;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.galmetra.util.Log;
import com.galmetra.util.RestClient;
import com.galmetra.util.Url;
import com.galmetra.util.Utility;
import com.garvolix.galmetra.R;

import org.json.JSONObject;

public class DeleteExistingPost extends AsyncTask<Void, JSONObject, JSONObject> {

	AppCompatActivity activity;
	RestClient client;
	Dialog progressDialog;
	String postId;
	SketchOperation sketchOperation;
	public DeleteExistingPost(AppCompatActivity activity, String postId) {
		this.activity = activity;
		this.postId = postId;
		sketchOperation = new SketchOperation(activity);
	}

	@Override
	protected JSONObject doInBackground(Void... params) {

		// If the request throws, this empty object is returned and onPostExecute takes the failure
		// branch.
		JSONObject postJobj = new JSONObject();
		try {

			final String url = Url.deletePostUrl+postId;

			client = new RestClient(url);
			
			try {
				postJobj = client.deleteItem(url,true);
				Log.e("Delete Post Response", postJobj + "");
			} catch (Exception e) {
				e.printStackTrace();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return postJobj;
	}
	
	@Override
	protected void onPostExecute(JSONObject result) {
		super.onPostExecute(result);
		progressDialog.dismiss();
		try {
			// Process UI elements here

			if ((result != null && result.has("success") && result.getBoolean("success")) || result != null && result.has("status") && result.getInt("status") == 404) {

				// The cast needs the activity to be UserOptions whenever the pending URL contains
				// that name; any exception here is caught below.
				if (Utility.getPendingUrl().contains("UserOptions")) {
					((UserOptions)activity).sketchIcon.setVisibility(View.GONE);
				}

				Log.e("Success delete post", "Get result in main thread");
                sketchOperation.showAdTypeDialog();

			} else {

				// Only a 410 response shows a message to the user; other failures are only logged.
				if (client.getResponseCode() == 410) {
					Utility.showErrorMessage(activity, result);
				}

				Log.e("Problem deleting post", "Try again later");
			}
		} catch (Exception e) {
			e.printStackTrace();

		}

	}


	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = new Dialog(activity,com.rey.material.R.style.Material_App);
		progressDialog.setContentView(R.layout.transloading);
		progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

}
