/*
 * Fetches one URL's JSON array in the background and passes it, with the caller's request code, to
 * a CompleteTaskListner. The three callbacks run in order: onPreExecute may show a loading dialog,
 * doInBackground does the request on a worker thread, and onPostExecute closes the dialog and
 * notifies the listener on the UI thread. A 401 response triggers one token refresh and one retry
 * before parsing.
 */
package com.galmetra.util;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;

import com.garvolix.galmetra.R;

import org.json.JSONArray;

public class AsyncHttpsRequestManage extends AsyncTask<String, Void , JSONArray> {
	Activity activity ;
	Dialog dialog;
	CompleteTaskListner listener;
	int requestCode;
	String url;
	boolean showDialog = true ;
	 JSONArray result ;
	/**
	 * The notifiable object is cast straight to CompleteTaskListner, so an object that does not
	 * implement it throws ClassCastException here rather than when the task completes.
	 */
	public AsyncHttpsRequestManage(Activity activity, String url, Object notifiable, int requestCode, boolean showDialog){
		this.activity = activity;
		this.listener = (CompleteTaskListner)notifiable;
		this.requestCode = requestCode;
		this.url = url;
		this.showDialog = showDialog;
	}
	
	@Override
	protected JSONArray doInBackground(String... values) {
		
		RestClient client = new RestClient(url);
		String jsonStr = client.getJsonArrayText(url);
		int errorCode = client.getResponseCode();
			// Only a 401 on the first call leads to a retry, and the retry's own response code is
			// not checked, so a second 401 body goes on to parsing like any other text.
			if (errorCode == 401) {
				// access token may have expired: refresh it and retry once
				try	{
					Utility.refreshAccessToken();
				} catch (Exception e)
				{
					e.printStackTrace();
				}
				try
				{
					RestClient client1 = new RestClient(url);
					jsonStr = client1.getJsonArrayText(url);
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			try
		{
			// Concatenating with "" turns a null response into the text "null", which JSONArray
			// rejects, so a missing body ends in the catch below.
			result = new JSONArray("" + jsonStr);
		} catch (Exception e)
		{
			e.printStackTrace();
			// Unparseable text gives an empty array instead of null, so the listener is still
			// called and sees zero items.
			return new JSONArray();
		}

		return result;
	}
	@Override
	protected void onPostExecute(JSONArray items) {
		try
		{
			if (this.dialog != null)
				dialog.dismiss();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		if (items != null)
			listener.onTaskComplete(items, requestCode);
		super.onPostExecute(items);
	}
	@Override
	protected void onPreExecute() {
		if (showDialog)
		{
			dialog = new Dialog(activity, com.rey.material.R.style.Material_App);
			dialog.setContentView(R.layout.transloading);

			dialog.getWindow().setBackgroundDrawableResource(
					android.R.color.transparent);
			dialog.setCancelable(true);
			dialog.show();
		}
		super.onPreExecute();
	}
	
}
