/*
 * Shows a single-choice list for a registration form field and keeps the picked entry in a public
 * adapter so the caller can read it. url, choices, title, filterKey, selectedValue and activity
 * are read here but never assigned, so they must be set before the dialog is shown. If choices is
 * empty, onCreate fetches options from url and onTaskComplete builds the list. Otherwise the given
 * choices are shown with the entry whose tag matches selectedValue checked. The public cancelled
 * flag tells whether the user left through cancel.
 */
package com.galmetra.handler;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galmetra.models.BeanItemChoice;
import com.galmetra.util.AsyncHttpsRequestManage;
import com.galmetra.util.CompleteTaskListner;
import com.galmetra.util.SingleChoiceRadioAdapter;
import com.galmetra.util.Utility;
import com.garvolix.galmetra.R;
import com.rey.material.app.Dialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public class SingleChoiceListforRegisterDialog extends Dialog implements CompleteTaskListner{

    String url;
    public ArrayList<BeanItemChoice> choices;
    public SingleChoiceRadioAdapter adapter;
    ListView listView;
    public boolean cancelled;
    String filterKey;
    String title;
    Activity activity;
    Object selectedValue;
    /**
     * A field, not a local, so the Runnable posted in onTaskComplete reads the final value; when
     * nothing matches it keeps its earlier value, which starts at 0.
     */
    int selectedIndex;
    private RelativeLayout progressLayout;

	/**
	 * Fills the list once the async fetch completes.
	 * 
	 * This is the callback from AsyncHttpsRequestManage. From here:
	 * - The progress layout is hidden.
	 * - Parsed items are wrapped into BeanItemChoice objects, excluding id "15"
	 *   for the "region" key and "Ei saatavilla" labels.
	 * - Countries are sorted alphabetically if filterKey == "country".
	 * - The adapter is attached and the currently saved value is pre-selected
	 *   once the list has been laid out.
	 */
	@Override
	public void onTaskComplete(JSONArray jArray, int requestCode) {
		try {
			progressLayout.setVisibility(View.GONE);
                choices = new ArrayList<BeanItemChoice>();
				/* Add from API. */
                if(!(jArray+"").equalsIgnoreCase("null")){
                    for(int i=0;i<jArray.length();i++){
                        JSONObject jObject = jArray.getJSONObject(i);
                        String label;
                        Object key = jObject.get("id");

                        /* Hiding id 15 from region dropdown */
                        if("15".equalsIgnoreCase(key+"") && filterKey.equalsIgnoreCase("region")){
                            continue;
                        }
                        if(jObject.has("name")){
                            label = jObject.getString("name");
                        }else{
                            label = jObject.getString(Utility.language);
                        }
                        if(!label.equalsIgnoreCase("Ei saatavilla")){
                            BeanItemChoice choice = new BeanItemChoice();
                            choice.setTag(key);
                            choice.setLabel(label);
                            if((selectedValue+"").equalsIgnoreCase(key+"")){
                                choice.setChecked(true);
                                // Taken before the add, so it is this entry's position in the
                                // unsorted list.
                                selectedIndex = choices.size();

                            }else{
                                choice.setChecked(false);

                            }

                            choices.add(choice);
                        }

                    }
                    if(filterKey.equalsIgnoreCase("country")){
                        Collections.sort(choices, new Comparator<BeanItemChoice>() {

                            public int compare(BeanItemChoice first, BeanItemChoice second) {
                                return first.getLabel().compareTo(second.getLabel());
                            }
                        });
                        // Sorting moves entries, so the selected index is searched again by
                        // comparing tags as strings.
                        for (int i = 0; i < choices.size(); i++) {
                            if((selectedValue+"").equalsIgnoreCase(choices.get(i).getTag()+"")){
                                selectedIndex =i;
                                break;
                            }
                        }
                    }

                }
			adapter = new SingleChoiceRadioAdapter(activity,choices,selectedIndex);
			listView.setAdapter(adapter);
			listView.setItemsCanFocus(true);
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			listView.post(new Runnable() {
			    @Override
			    public void run() {

			    	listView.setSelection(selectedIndex);
			    }
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detailshow);
		layoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		listView = (ListView)findViewById(R.id.listView);
		findViewById(R.id.iv_ok).setVisibility(View.GONE);
		findViewById(R.id.iv_cancel).setVisibility(View.GONE);
		((TextView)findViewById(R.id.title_name)).setText(title);
		progressLayout = (RelativeLayout) findViewById(R.id.myrelatiview);
		// choices must be non-null here; an empty list triggers the remote fetch and a non-empty
		// one is shown as given.
		if(choices.size()==0){
			new AsyncHttpsRequestManage(activity,url,this,1,false).executeOnExecutor(
			    AsyncTask.THREAD_POOL_EXECUTOR);
		}else{
			progressLayout.setVisibility(View.GONE);
			int selectedIndex = 0;
			for(int i=0;i<choices.size();i++){

				// There is no break, so the last entry matching selectedValue wins; entries that
				// do not match are unchecked.
				if((selectedValue+"").equalsIgnoreCase(choices.get(i).getTag()+"")){
					selectedIndex = i;
				}else{
					choices.get(i).setChecked(false);
				}
			}
			// With no match, selectedIndex stays 0 and the first entry is checked.
			choices.get(selectedIndex).setChecked(true);
			adapter = new SingleChoiceRadioAdapter(activity,choices,selectedIndex);
			listView.setAdapter(adapter);
			listView.setItemsCanFocus(true);
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapter, View v, int position, long l) {
                   
			}
        });
		cancelled = false;
		positiveAction(activity.getString(R.string.ok)).positiveActionClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// OK closes the dialog only after an adapter exists, so it does nothing while the
				// remote list is still loading.
				if(adapter!=null){
                       
					dismiss();
				}
			}
		});
		negativeAction(activity.getString(R.string.cancel)).negativeActionClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Set before dismiss so that code checking cancelled after the dialog closes sees
				// the cancel.
				cancelled = true;
				dismiss();
			}
		});
        
	}

	/**
	 * The only constructor here is protected and gives the base dialog a null context.
	 */
	protected SingleChoiceListforRegisterDialog() {
		super(null);
	}
}
