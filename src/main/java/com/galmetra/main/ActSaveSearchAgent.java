package com.galmetra.main;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.galmetra.util.BaseFragmentActivity;
import com.galmetra.util.InternetConnectionChangeReceiver;
import com.galmetra.util.RestClient;
import com.galmetra.util.Url;
import com.galmetra.util.Utility;
import com.garvolix.galmetra.R;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * Names a search and saves it on the server as a search agent: a new one (no id) is POSTed, a
 * saved one is PUT to its own address. Opened from Search (a new agent, or the edit form of a
 * saved one) and from SearchResult with the extras editadvResponse (the search params), name, id
 * and, from the edit form, fullSrchJsonfortxtvalue (the texts shown in the form).
 */
public class ActSaveSearchAgent extends BaseFragmentActivity implements View.OnClickListener {

	JSONObject searchParams;
	String agentId;
	String displayValues;
	EditText nameEdit;
	View loadingLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_save_search_agent);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		try {
			searchParams = new JSONObject(getIntent().getStringExtra("editadvResponse"));
		} catch (Exception e) {
			searchParams = new JSONObject();
		}
		agentId = getIntent().getStringExtra("id");
		if (agentId == null)
			agentId = "";
		displayValues = getIntent().getStringExtra("fullSrchJsonfortxtvalue");
		nameEdit = (EditText) findViewById(R.id.edtAgentName);
		String name = getIntent().getStringExtra("name");
		nameEdit.setText(name == null || name.equals("null") ? "" : name);
		loadingLayout = findViewById(R.id.myrelative_layout);
		loadingLayout.setVisibility(View.GONE);
		findViewById(R.id.btnSaveAgent).setOnClickListener(this);
		findViewById(R.id.tvEditCriteria).setOnClickListener(this);
		getSupportActionBar().setTitle(getString(R.string.tallennahaku));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnSaveAgent: {
				String name = nameEdit.getText().toString().trim();
				if (name.length() == 0) {
					nameEdit.setError(getString(R.string.agentnamerequired));
					return;
				}
				if (!InternetConnectionChangeReceiver.isNetworkAvailable(this)) {
					Toast.makeText(this, getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
					return;
				}
				new SaveAgentTask(name).execute();
				break;
			}
			case R.id.tvEditCriteria: {
				// The edit form of Search is already under this screen; otherwise Search opens
				// in edit mode with this search.
				if (displayValues == null) {
					try {
						JSONObject params = new JSONObject(searchParams.toString());
						params.put("id", agentId);
						params.put("name", nameEdit.getText().toString().trim());
						Intent intent = new Intent(this, Search.class);
						intent.putExtra("editadvResponse", "" + params);
						intent.putExtra("fromActAgent", true);
						intent.putExtra("fullSrchJsonfortxtvalue", "{}");
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				finish();
				break;
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * POST for a new agent, PUT for a saved one; one retry after a token refresh on 401.
	 */
	class SaveAgentTask extends AsyncTask<Void, Void, JSONObject> {
		String name;
		int responseCode;

		SaveAgentTask(String name) {
			this.name = name;
		}

		@Override
		protected void onPreExecute() {
			loadingLayout.setVisibility(View.VISIBLE);
		}

		@Override
		protected JSONObject doInBackground(Void... voids) {
			try {
				JSONObject body = new JSONObject(searchParams.toString());
				body.remove("id");
				body.put("name", name);
				for (int attempt = 0; attempt < 2; attempt++) {
					RestClient client = new RestClient(Url.agentUrl);
					JSONObject response = agentId.length() > 0 ? client.putJson(Url.agentUrl + agentId, body)
							: client.postJson(Url.agentListUrl, body);
					responseCode = client.getResponseCode();
					if (responseCode != 401 || attempt > 0 || !Utility.refreshAccessToken())
						return response;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(JSONObject response) {
			loadingLayout.setVisibility(View.GONE);
			if (responseCode == 200 || responseCode == 201) {
				Utility.reloadPending = true;
				// The edit form of Search under this screen closes when it resumes.
				if (displayValues != null)
					Utility.closeSearchOnResume = true;
				Toast.makeText(ActSaveSearchAgent.this, getString(R.string.agentsaved), Toast.LENGTH_LONG).show();
				finish();
			} else if (responseCode == 410) {
				Utility.showErrorMessage(ActSaveSearchAgent.this, response);
			} else {
				Utility.showAlert(ActSaveSearchAgent.this, errorText(response));
			}
		}
	}

	/**
	 * The first message of the error shapes the server sends.
	 */
	String errorText(JSONObject response) {
		try {
			Object messages = response.has("result") ? response.getJSONObject("result").get("error_messages") : response;
			if (messages instanceof JSONObject) {
				JSONObject object = (JSONObject) messages;
				if (object.has("error_description"))
					return object.getString("error_description");
				Iterator<String> keys = object.keys();
				if (keys.hasNext())
					return "" + object.get(keys.next());
			} else {
				return "" + messages;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return getString(R.string.somethingwrong);
	}
}
