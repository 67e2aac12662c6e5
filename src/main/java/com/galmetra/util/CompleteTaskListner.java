package com.galmetra.util;

import org.json.JSONArray;

/**
 * Callback for the request tasks, called on the main thread once a task finishes.
 */
public interface CompleteTaskListner
{
	/**
	 * @param result passed by interface callback
	 * @param requestCode the request code given to the task
	 */
	public void onTaskComplete(JSONArray result, int requestCode);
}
