/*
 * Registers a device token with the server through a guest POST and reports whether it succeeded.
 * doInBackground takes the token as its first argument and sends the device details built by
 * registerDevice. If the reply carries an expired or invalid token error and the refresh succeeds,
 * it sends once more. Success means the reply has a "success" key. onPostExecute logs the token
 * when registration fails.
 */
package com.galmetra.util;

import android.os.AsyncTask;
import android.os.Build;

import com.galmetra.main.MyApplication;

import org.json.JSONObject;

public class AsyncRegIdToServer extends AsyncTask<String, String, Boolean>
{
	/**
	 * Holds the token from the last run. It is overwritten with a fixed marker on every failure
	 * path, so the failure log shows that marker rather than the token.
	 */
	String deviceId = "";

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();

	}

	private JSONObject registerDevice(String deviceId)
	{
		// Screen size is read from static Utility fields, so they should be filled before this
		// runs or the body carries their default values.
		String url = Url.deviceRegisterUrl;
		JSONObject jsonObject = new JSONObject();
		try
		{
			jsonObject.put("mobileAppName", "GalmetraAndroid");
			jsonObject.put("mobileDeviceToken", deviceId);
			jsonObject.put("mobileHeight", "" + Utility.screenHeightPx);
			jsonObject.put("mobileWidth", "" + Utility.screenWidthPx);
			jsonObject.put("mobileOsVersion", "" + Build.VERSION.RELEASE);
			jsonObject.put("mobilePlatform", "Android");
			jsonObject.put("mobileAppVersion", "4.2.7");
			jsonObject.put("mobileDevice", MyApplication.deviceName);
			jsonObject.put("mobileDeviceModel", "Android");
			jsonObject.put("mobileBundleId", MyApplication.getAppContext().getPackageName());
			jsonObject.put("mobileBundleVersion", "424");
			jsonObject.put("pushBadgeEnabled", true);
			jsonObject.put("pushAlertEnabled", true);
			jsonObject.put("pushSoundEnabled", true);
			jsonObject.put("developmentSandbox", false);
			jsonObject.put("site", "Galmetra");
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		RestClient restClient = new RestClient(url);
		// If the POST throws, the caller gets this empty object. The caller then finds no
		// "success" key and returns false.
		JSONObject response = new JSONObject();
		try
		{

			response = restClient.postJsonAsGuest(url, jsonObject);
			Log.e("AsyncRegIdToServer", "" + response);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return response;
	}

	@Override
	protected Boolean doInBackground(String... params)
	{
		JSONObject json = null;
		// The token must be passed as the first argument to execute; calling it with no arguments
		// throws ArrayIndexOutOfBoundsException before the try blocks are reached.
		deviceId = params[0];

		// A null or whitespace-only token skips the network and falls through to the false return.
		if (deviceId != null && deviceId.trim().length() > 0)
		{
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
			try
			{
				json = registerDevice(deviceId);

				try
				{
					// Only the two token error values, compared ignoring case, lead to a retry;
					// any other error is left as is and judged by the "success" check.
					if (json.has("error") && (json.getString("error").equalsIgnoreCase("expired_token") || json.getString("error").equalsIgnoreCase("invalid_token")))
					{

						boolean isRefrehsed = false;

						try
						{
							isRefrehsed = Utility.refreshAccessToken();
						} catch (Exception e)
						{
							e.printStackTrace();
						}

						// The retry happens only when the refresh reports true; a refresh that
						// throws or returns false keeps the first reply.
						if (isRefrehsed == true)
						{

							json = registerDevice(deviceId);
						}
					}
				} catch (Exception e)
				{
					e.printStackTrace();

					Log.e("", "DalvotoUrl---Error parsing data " + e.toString());

				}

				// Only the presence of the key is tested, not its value.
				if (json.has("success"))
					return true;
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		deviceId = "EMPTY DEVICEID";
		return false;
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		super.onPostExecute(result);
		if (!result)
			Log.e("Problem Registering deviceId:", "" + deviceId);
	}

}
