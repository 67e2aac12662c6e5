/*
 * Loads one option list per region id, one request after another on a worker thread, and delivers
 * them together to a CompleteTaskListner. The output array keeps the order of regionIds, and each
 * element is a single-key object whose key is the id as text. A region whose response cannot be
 * parsed still gets its entry, with an empty array. Dialog and listener handling match the
 * single-request task, and there is no token refresh or retry here.
 */
package com.galmetra.util;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;

import com.garvolix.galmetra.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the towns of each given region (or the countries for region 1500)
 * and returns them as one JSON object per region, keyed by the region id.
 */
public class AsyncHttpsRequestMultiTown extends AsyncTask<String, Void , JSONArray> {
	Activity activity ;
	Dialog dialog;
	CompleteTaskListner listener;
	int requestCode;
	boolean showDialog = true ;
	ArrayList<Integer> regionIds;
	private String baseUrl;
	
	public AsyncHttpsRequestMultiTown(Activity activity, ArrayList<Integer> regionIds, Object notifiable, int requestCode, boolean showDialog){
		this.activity = activity;
		this.listener = (CompleteTaskListner)notifiable;
		this.requestCode = requestCode;
		this.regionIds = regionIds;
		this.showDialog = showDialog;
		// Region ids are appended directly to this prefix, so 42 gives the URL ending in
		// "town?regionId=42".
		baseUrl = Url.optionsUrl + "town?regionId=";
	}
	
	@Override
	protected JSONArray doInBackground(String... values) {
		
		JSONArray arr = new JSONArray();
		for(int i=0;i<regionIds.size();i++){
			JSONArray jsonArray = new JSONArray();
			
			String url ;
			RestClient client ;
			// Id 1500 uses the country endpoint instead, but its result is still stored under the
			// key "1500".
			if(regionIds.get(i).intValue()==1500){
				url = Url.optionsUrl + "country";
				client = new RestClient(url);
			}else{
				url = baseUrl + String.valueOf(regionIds.get(i));
				client = new RestClient(url);
			}
			String responseText = client.getJsonArrayText(url);
			try	{
				// On a parse failure jsonArray keeps the empty array created at the top of the
				// loop; a null response fails too, because "" + null is the text "null".
				jsonArray = new JSONArray(""+responseText);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			JSONObject obj = new JSONObject();
			try {
				// Produces, for example, {"42": [...]}. Ids repeated in the list are fetched again
				// and give repeated elements.
				obj.put(""+String.valueOf(regionIds.get(i)), jsonArray);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			arr.put(obj);
			
		}

		return arr;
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
