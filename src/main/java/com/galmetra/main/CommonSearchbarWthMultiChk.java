/*
 * Shows a checkbox list of items loaded from the URL passed in the launching intent, with a search
 * box that scrolls to matches, and returns the checked ids and names to the caller. The substring
 * of apiUrl chooses the mode: engineMake and region? give a flat list, and town? gives one group
 * per domicile, each with a header row, a select-all row and its towns. onCreate reads the earlier
 * selections and starts the request, onTaskComplete builds the rows and the adapter, and
 * submitSelection turns the checked rows back into intent extras. selectedList, selectedCountryIds
 * and comboDomTown are read from the intent, rebuilt on submit, and sent back.
 */
package com.galmetra.main;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.SearchView;

import androidx.appcompat.app.AppCompatActivity;

import com.galmetra.models.BeanItemChoice;
import com.galmetra.util.AsyncHttpsRequestManage;
import com.galmetra.util.AsyncHttpsRequestMultiTown;
import com.galmetra.util.CompleteTaskListner;
import com.galmetra.util.Log;
import com.galmetra.util.MultipCHKBoxAdapterForRegionTown;
import com.galmetra.util.Utility;
import com.garvolix.galmetra.R;
import com.rey.material.widget.RadioButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Searchable list with multiple checkboxes
 */

public class CommonSearchbarWthMultiChk extends AppCompatActivity implements SearchView.OnQueryTextListener, CompleteTaskListner {
    SearchView searchView;
    ListView listView;
    /**
     * apiUrl is never parsed; contains checks on it choose the mode everywhere in the class.
     */
    String apiUrl = "", title = "", searchQuery = "";
    MultipCHKBoxAdapterForRegionTown adapter;
    /**
     * selectedList holds the ids of checked items outside group 1500; selectedDoms holds the
     * domicile ids requested in town mode.
     */
    ArrayList<Integer> selectedList, selectedDoms;
    /**
     * Radio buttons of the list header view; only eiValiaRadio is visible outside region mode.
     */
    private RadioButton eiValiaRadio, clearCountryRadio, clearRegionRadio;
    ArrayList<String> selectedNames;
    ArrayList<Integer> selectedCountryIds;
    ArrayList<String> selectedCountryNames;
    /**
     * The row list given to the adapter. After a load, allItems holds the same bean objects, so a
     * check made on a row shows in both lists.
     */
    ArrayList<BeanItemChoice> visibleItems;
    /**
     * Filled once per response; search positions and submitSelection's reload use it.
     */
    public List<BeanItemChoice> allItems = new ArrayList<>();
    /**
     * Maps a domicile id to its checked towns as "townId##label" strings; outside town mode the
     * lists are left as they came in, or empty.
     */
    HashMap<Integer, List<String>> comboDomTown;
    /**
     * Maps a domicile id, as a string, to its label; built from a flat response, sent back on
     * submit, and read in town mode to label the header rows.
     */
    private HashMap<String, String> beanDomicile;
    /**
     * enableBackForth is passed on only by the Done action, backToDomicile only by back or home.
     */
    private boolean enableBackForth, backToDomicile;

    /**
     * Any exception from getting the input service or hiding the keyboard is printed and ignored.
     */
    private void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * isBackPress is true for back and home and false for the Done action; it only affects the
     * doStartDomicile and enableBackForth extras.
     */
    private void submitSelection(boolean isBackPress) {
        // Reloads visibleItems from allItems so that every loaded row is in the list again before
        // it is read.
        visibleItems.clear();
        visibleItems.addAll(allItems);

        // Before the response has arrived the adapter is null; nothing is gathered, no result is
        // set and finish is not called here.
        if (this.adapter != null) {
            adapter.notifyDataSetChanged();
            selectedNames.clear();
            selectedList.clear();
            selectedCountryNames.clear();
            // selectedCountryIds is null when the intent had no selectedCtryList extra.
            if (selectedCountryIds != null)
                selectedCountryIds.clear();
            else selectedCountryIds = new ArrayList<>();
            // domicile of the last checked item; its towns are collected until the domicile changes
            int selectedDomIndex = -1;
            ArrayList<String> selectedTowns = new ArrayList<>();
            for (int i = 0; i < adapter.getCount(); i++) {
                // Each listed domicile's town list starts empty at its select-all row; the flushes
                // below then store its checked towns.
                if (apiUrl.contains("town?") && adapter.items.get(i).getMaxChoices() == -999)
                    comboDomTown.put(adapter.items.get(i).getSelectedIndex(), new ArrayList<String>());

                // Only rows with maxChoices > 0 are items; header rows (-111) and select-all rows
                // (-999) are never collected.
                if (adapter.items.get(i).isSelected() && adapter.items.get(i).getMaxChoices() > 0) {
                    int sortOrder = adapter.items.get(i).getSortOrder();
                    String label = adapter.items.get(i).getLabel();
                    // 1500 groups the countries outside Finland
                    if (adapter.items.get(i).getSelectedIndex() == 1500) {
                        this.selectedCountryIds.add(sortOrder);
                        this.selectedCountryNames.add(label);
                    } else {
                        this.selectedList.add(sortOrder);
                        this.selectedNames.add(label);
                    }
                    // Stores the towns gathered for the previous domicile once a row of another
                    // domicile is selected; the -1 start value and the header's -111 fail the > 0
                    // test.
                    if (apiUrl.contains("town?") && selectedDomIndex > 0 && selectedDomIndex != adapter.items.get(i).getSelectedIndex()) {
                        ArrayList<String> towns = new ArrayList<>();
                        towns.addAll(selectedTowns);
                        comboDomTown.put(selectedDomIndex, towns);
                        selectedTowns.clear();
                    }

                    selectedDomIndex = adapter.items.get(i).getSelectedIndex();
                    if (apiUrl.contains("town?")) {
                        selectedTowns.add(sortOrder + "##" + label);
                        if (selectedDomIndex != adapter.items.get(i).getSelectedIndex()) {
                            ArrayList<String> towns = new ArrayList<>();
                            towns.addAll(selectedTowns);
                            comboDomTown.put(selectedDomIndex, towns);
                            selectedTowns.clear();
                            selectedDomIndex = adapter.items.get(i).getSelectedIndex();
                        }
                    } else {
                        // Outside town mode a checked item keeps the town list already stored for
                        // it, or gets an empty one.
                        if (comboDomTown.get(selectedDomIndex) == null) {
                            comboDomTown.put(selectedDomIndex, new ArrayList<String>());
                        }
                    }
                }

                // Runs for every row, checked or not, so a header row between groups also flushes
                // the previous domicile.
                if (apiUrl.contains("town?") && selectedDomIndex > 0 && selectedDomIndex != adapter.items.get(i).getSelectedIndex()) {
                    ArrayList<String> towns = new ArrayList<>();
                    towns.addAll(selectedTowns);
                    comboDomTown.put(selectedDomIndex, towns);
                    selectedTowns.clear();
                    selectedDomIndex = adapter.items.get(i).getSelectedIndex();
                }
            }
            // The last domicile has no following row to trigger a flush, so its towns are stored
            // here.
            if (selectedTowns.size() > 0) {
                ArrayList<String> towns = new ArrayList<>();
                towns.addAll(selectedTowns);
                comboDomTown.put(selectedDomIndex, towns);
                selectedTowns.clear();
            }


            // Drops domiciles that are no longer checked. For example, with comboDomTown {3:[…],
            // 8:[…]} and only item 3 checked, key 8 is removed and 3 keeps its towns. Key 1500 is
            // tested against selectedCountryIds, every other key against selectedList.
            if (!apiUrl.contains("town?")) {
                Iterator<Map.Entry<Integer, List<String>>> iterator = comboDomTown.entrySet().iterator();
                while (iterator.hasNext()) {
                    int numberInt = Integer.parseInt(iterator.next().getKey() + "");
                    if (numberInt == 1500 && !selectedCountryIds.contains(numberInt)) {
                        iterator.remove();
                    } else if (numberInt != 1500 && !selectedList.contains(numberInt)) {
                        iterator.remove();
                    }
                }
            }

            // When no town is checked at all, every domicile already in
            // comboDomTown gets an empty town list. Replacing the value of an existing key is not
            // a structural change, so this entry-set loop does not throw
            // ConcurrentModificationException.
            if (apiUrl.contains("town?") && selectedList.isEmpty() && selectedCountryIds.isEmpty())
                for (Map.Entry<Integer, List<String>> entry : comboDomTown.entrySet())
                    comboDomTown.put(Integer.parseInt(entry.getKey() + ""), new ArrayList<String>());

            // Writes the result into the intent that started this activity and returns it through
            // setResult.
            Intent intent = getIntent();
            // ArrayList.toString gives "[A, B]", and stripping the brackets leaves "A, B" for
            // display.
            intent.putExtra("tvsetval", selectedNames.toString().replace("[", "").replace("]", ""));
            intent.putExtra("selectedList", selectedList);
            intent.putExtra("selectedListinstrarr", selectedNames);
            intent.putExtra("comboDomTown", comboDomTown);
            intent.putExtra("doStartDomicile", backToDomicile && isBackPress);
            intent.putExtra("enableBackForth", enableBackForth && !isBackPress);
            // selectedCountryIds was cleared above, so any ids the radio listener added are gone;
            // these two checks decide what the radios add. They apply only in region mode, where
            // clearCountryRadio is visible.
            if (clearCountryRadio.getVisibility() == View.VISIBLE && eiValiaRadio.isChecked()) {
                selectedCountryIds.add(73);
                selectedCountryNames.add(getResources().getString(R.string.def_country));
            }
            if (clearCountryRadio.getVisibility() == View.VISIBLE && clearRegionRadio.isChecked()) {
                selectedCountryIds.add(1500);
                selectedCountryNames.add(getResources().getString(R.string.lbl_outoffinland));
            }
            intent.putExtra("tvsetvalCtry", selectedCountryNames.toString().replace("[", "").replace("]", ""));
            intent.putExtra("selectedCtryList", selectedCountryIds);
            // Guarantees a non-null map in the extra, for example in engineMake mode where no
            // response may have built one.
            if (beanDomicile == null)
                beanDomicile = new HashMap<>();

            intent.putExtra("beanDomicile", beanDomicile);

            setResult(RESULT_OK, intent);
            // Finishes straight away, so onBackPressed's later super call works on an activity
            // that is already finishing.
            finish();
        }
    }

    @Override
    public void onTaskComplete(JSONArray result, int from) {
        try {
            // a "null" response leaves the list empty, the adapter is still set below
            if (!(result + "").equalsIgnoreCase("null")) {
                // In town mode each array element is an object keyed by domicile id string, whose
                // value is that domicile's array of town objects.
                if (apiUrl.contains("town?")) {
                    for (int i = 0; i < result.length(); i++) {
                        JSONObject jsonObject = result.optJSONObject(i);
                        Iterator<String> keyIterator = jsonObject.keys();
                        while (keyIterator.hasNext()) {
                            int key = Integer.parseInt(keyIterator.next());
                            try {
                                // A domicile is listed when the caller asked for it in
                                // selectedDoms or already has an entry in comboDomTown; any other
                                // key is skipped.
                                if (!selectedDoms.contains(key) && comboDomTown.get(key) == null)
                                    continue;
                                // domicile header row
                                BeanItemChoice beanDomTown = new BeanItemChoice();
                                beanDomTown.setSortOrder(key);
                                beanDomTown.setLabel(key == 1500 ? getResources().getString(R.string.lbl_outoffinland) : "" + beanDomicile.get("" + key));
                                // -111 marks a header row: it is never collected, and its selected
                                // index ends a domicile group in submitSelection.
                                beanDomTown.setMaxChoices(-111);
                                beanDomTown.setSelectedIndex(-111);
                                visibleItems.add(beanDomTown);
                                List<BeanItemChoice> beans = new ArrayList<>();
                                // Stays true only while no town of this domicile is checked; it
                                // then sets the select-all row's state.
                                boolean isAllSelected = true;
                                JSONArray jArr = jsonObject.getJSONArray("" + key);
                                ArrayList<String> domTowns = new ArrayList<>();
                                for (int j1 = 0; j1 < jArr.length(); j1++) {
                                    int townId = jArr.getJSONObject(j1).getInt("id");
                                    // Id 73 is left out of group 1500; in region mode the
                                    // eiValiaRadio is what adds 73 to the country ids in
                                    // submitSelection.
                                    if (townId == 73 && key == 1500)
                                        continue;
                                    JSONObject jsonOb = jArr.getJSONObject(j1);
                                    String label = "";
                                    // A town without "name" is labelled from the field named by
                                    // Utility.language.
                                    if (jsonOb.has("name"))
                                        label = jsonOb.getString("name");
                                    else
                                        label = jsonOb.getString(Utility.language);
                                    BeanItemChoice itemChoice = new BeanItemChoice();
                                    itemChoice.setSortOrder(townId);
                                    itemChoice.setLabel(label);
                                    itemChoice.setSelectedIndex(key);
                                    // a checkable row: submitSelection and the scroll below take rows with maxChoices > 0
                                    itemChoice.setMaxChoices(1);
                                    // Group 1500 rows take their checked state from
                                    // selectedCountryIds, all other rows from selectedList; each
                                    // checked town is also recorded in domTowns.
                                    if (key == 1500 && !selectedCountryIds.contains(townId)) {
                                        itemChoice.setChecked(false);
                                    } else if (key == 1500 && selectedCountryIds.contains(townId)) {
                                        itemChoice.setChecked(true);
                                        isAllSelected = false;
                                        domTowns.add(townId + "##" + label);
                                    } else if (key != 1500 && !selectedList.contains(townId)) {
                                        itemChoice.setChecked(false);
                                    } else {
                                        itemChoice.setChecked(true);
                                        isAllSelected = false;
                                        domTowns.add(townId + "##" + label);
                                    }
                                    beans.add(itemChoice);
                                }
                                // Replaces this domicile's entry with the towns found checked in
                                // this response, in response order.
                                comboDomTown.put(key, domTowns);
                                // Only group 1500 is sorted, by case-sensitive String.compareTo on
                                // labels, after domTowns has been built.
                                if (key == 1500)
                                    Collections.sort(beans, new Comparator<BeanItemChoice>() {
                                        @Override
                                        public int compare(BeanItemChoice me, BeanItemChoice other) {
                                            return me.getLabel().compareTo(other.getLabel());
                                        }
                                    });


                                // "select all" row, checked when no town of this domicile is checked
                                BeanItemChoice selectAllBean = new BeanItemChoice();
                                selectAllBean.setSortOrder(key);
                                selectAllBean.setSelectedIndex(key);
                                selectAllBean.setLabel(key == 1500 ? getResources().getString(R.string.strallctry) : getResources().getString(R.string.strselectall));
                                // -999 marks the select-all row; submitSelection resets a
                                // domicile's town list when it reaches this row, and the radio
                                // listener leaves these rows checked.
                                selectAllBean.setMaxChoices(-999);
                                selectAllBean.setChecked(isAllSelected);
                                visibleItems.add(selectAllBean);
                                // Each group is added as header, select-all, then towns, the order
                                // submitSelection's grouping relies on.
                                visibleItems.addAll(beans);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    // beanDomicile is replaced only by a non-empty response, so an empty one keeps
                    // any existing map.
                    if (result.length() > 0)
                        beanDomicile = new HashMap<>();
                    for (int i = 0; i < result.length(); i++) {
                        JSONObject jsonObject = result.getJSONObject(i);
                        int id = result.getJSONObject(i).getInt("id");
                        String label = "";
                        if (jsonObject.has("name"))
                            label = jsonObject.getString("name");
                        else
                            label = jsonObject.getString(Utility.language);
                        BeanItemChoice itemChoice = new BeanItemChoice();
                        itemChoice.setSortOrder(id);
                        itemChoice.setLabel(label);
                        itemChoice.setSelectedIndex(id);
                        itemChoice.setMaxChoices(1);
                        // An item starts checked when its id is in the selectedList the caller
                        // passed in.
                        if (selectedList.contains(id)) {
                            itemChoice.setChecked(true);
                        } else {
                            itemChoice.setChecked(false);
                        }
                        visibleItems.add(itemChoice);
                        beanDomicile.put(id + "", label);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs after a parse failure too, so the rows built before the failure are still shown.
        allItems.addAll(visibleItems);
        // The adapter also gets the three header radios.
        adapter = new MultipCHKBoxAdapterForRegionTown(CommonSearchbarWthMultiChk.this, visibleItems, eiValiaRadio, clearCountryRadio, clearRegionRadio);
        listView.setAdapter(adapter);
        try {
            // position + 1 skips the header view
            for (int i = 0; i < allItems.size(); i++) {
                // Scrolls to the first checked item row; the header view takes position 0, so item
                // 4 is list position 5.
                if (allItems.get(i).isChecked() && allItems.get(i).maxChoices > 0) {
                    listView.clearFocus();
                    listView.smoothScrollToPosition(i + 1);
                    listView.setSelection(i + 1);
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        hideKeyboard();
        // Moves focus off the search box onto the llEngMkfocus view before the selection is
        // gathered.
        findViewById(R.id.llEngMkfocus).requestFocus();
        findViewById(R.id.llEngMkfocus).setFocusableInTouchMode(true);
        findViewById(R.id.llEngMkfocus).setFocusable(true);
        // Sets the result and finishes first; the super call then runs on an activity that is
        // already finishing.
        submitSelection(true);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.MyActivityTheme);
        setContentView(R.layout.activity_enginemake_searchlist);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Stays an empty map when the intent has no apiUrl; otherwise it is replaced by the
        // caller's comboDomTown extra.
        comboDomTown = new HashMap<>();
        if (getIntent().getStringExtra("apiUrl") != null) {
            apiUrl = getIntent().getStringExtra("apiUrl");
            title = getIntent().getStringExtra("title");
            // Without an apiUrl extra, selectedList and selectedCountryIds stay null and apiUrl
            // stays "", which matches no mode.
            selectedList = getIntent().getIntegerArrayListExtra("selectedList");
            comboDomTown = (HashMap) getIntent().getSerializableExtra("comboDomTown");
            backToDomicile = getIntent().getBooleanExtra("backToDomicile", false);
            enableBackForth = getIntent().getBooleanExtra("enableBackForth", false);
            selectedCountryIds = getIntent().getIntegerArrayListExtra("selectedCtryList");
        }

        selectedNames = new ArrayList<>();
        selectedCountryNames = new ArrayList<>();

        visibleItems = new ArrayList<>();
        getSupportActionBar().setTitle(title);
        searchView = findViewById(R.id.multiChkSearchView);
        listView = findViewById(R.id.multiChkListView);
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(this);
        searchView.setQueryHint(getResources().getString(R.string.haku));

        LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        View sampleview = layoutInflater.inflate(R.layout.mkmdl_eivalia, null, false);
        eiValiaRadio = (RadioButton) sampleview.findViewById(R.id.rbEiValia);
        clearCountryRadio = (RadioButton) sampleview.findViewById(R.id.rbclearctry);
        clearRegionRadio = (RadioButton) sampleview.findViewById(R.id.rbclearregion);
        // Sets up the header radios per mode. In region mode all three show. The "kaikki" radio
        // starts checked when nothing is selected, and eiValiaRadio when the only country id is
        // 73.
        if (apiUrl.contains("engineMake")) {
            eiValiaRadio.setText(getResources().getString(R.string.eivalia));
        } else if (apiUrl.contains("region?")) {
            eiValiaRadio.setText(getResources().getString(R.string.def_country));
            clearCountryRadio.setVisibility(View.VISIBLE);
            clearCountryRadio.setText(getResources().getString(R.string.kaikki));
            clearRegionRadio.setVisibility(View.VISIBLE);
            if (selectedCountryIds.size() == 0 && selectedList.size() == 0) {
                clearCountryRadio.setCheckedImmediately(true);
                eiValiaRadio.setCheckedImmediately(false);
            } else if (selectedCountryIds.size() == 1 && selectedCountryIds.get(0) == 73) {
                clearCountryRadio.setCheckedImmediately(false);
                eiValiaRadio.setCheckedImmediately(true);
            } else {
                eiValiaRadio.setCheckedImmediately(false);
            }
        } else if (apiUrl.contains("town?")) {
            eiValiaRadio.setText(getResources().getString(R.string.kaikki));
            // Town mode also needs the requested domicile ids and the id-to-label map for the
            // header rows.
            selectedDoms = getIntent().getIntegerArrayListExtra("selectedDoms");
            beanDomicile = (HashMap<String, String>) getIntent().getSerializableExtra("beanDomicile");
        }

        // In region mode the listener keeps the three radios exclusive. In every mode a radio
        // click then unchecks every item row and leaves the select-all rows checked, so a radio
        // choice replaces the row selection.
        View.OnClickListener radioGroupClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clearCountryRadio.getVisibility() == View.VISIBLE) {
                    if (v.getId() == R.id.rbEiValia) {
                        clearCountryRadio.setChecked(false);
                        selectedCountryIds.add(73);
                        selectedCountryNames.add(getResources().getString(R.string.def_country));
                        clearRegionRadio.setChecked(false);
                    } else if (v.getId() == R.id.rbclearctry) {
                        eiValiaRadio.setChecked(false);
                        selectedCountryIds.clear();
                        selectedCountryNames.clear();
                        clearRegionRadio.setChecked(false);

                    } else if (v.getId() == R.id.rbclearregion) {
                        eiValiaRadio.setChecked(false);
                        clearCountryRadio.setChecked(false);
                        selectedCountryIds.clear();
                        selectedCountryNames.clear();
                    }
                }
                // only the "select all" rows stay checked
                for (int i = 0; i < visibleItems.size(); i++) {
                    if (visibleItems.get(i).getMaxChoices() == -999)
                        visibleItems.get(i).setChecked(true);
                    else
                        visibleItems.get(i).setChecked(false);
                }
                adapter.notifyDataSetChanged();
                hideKeyboard();
            }
        };

        // The clearRegionRadio starts checked when the caller's selectedList holds 1500.
        if (selectedList != null && selectedList.contains(1500)) {
            clearRegionRadio.setCheckedImmediately(true);
        }
        eiValiaRadio.setOnClickListener(radioGroupClickListener);
        clearCountryRadio.setOnClickListener(radioGroupClickListener);
        clearRegionRadio.setOnClickListener(radioGroupClickListener);
        // The header view occupies list position 0, which is why every scroll and selection
        // position adds 1.
        listView.addHeaderView(sampleview);
        // When only eiValiaRadio is shown, it starts checked when nothing is selected; a lone
        // country id 73 counts as nothing. For example, selectedList [] and selectedCountryIds
        // [73] give 0 + 0, so it is checked.
        if (clearCountryRadio.getVisibility() != View.VISIBLE) {
            int selSize = selectedList != null ? selectedList.size() : 0;
            int ctryListsize = selectedCountryIds != null ? (selectedCountryIds.size() == 1 && selectedCountryIds.get(0) == 73 ? 0 : selectedCountryIds.size()) : 0;
            if ((selSize + ctryListsize) == 0)
                eiValiaRadio.setCheckedImmediately(true);
            else
                eiValiaRadio.setCheckedImmediately(false);
        }
        // Town mode fetches the towns of selectedDoms instead of apiUrl. Both requests report back
        // to onTaskComplete through this listener.
        if (apiUrl.contains("town?"))
            new AsyncHttpsRequestMultiTown(CommonSearchbarWthMultiChk.this, selectedDoms, this, 1, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            new AsyncHttpsRequestManage(CommonSearchbarWthMultiChk.this, apiUrl, this, 1, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.srchdonemenu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Done returns the selection and passes on enableBackForth.
            case R.id.action_addpost:
                submitSelection(false);
                return true;
            // Home is handled like back but never calls super, so before the list has loaded it
            // leaves the activity open.
            case android.R.id.home:
                submitSelection(true);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextChange(String text) {
        // Typing only scrolls to the first matching row; the list is not filtered.
        scrollToMatch(text.toLowerCase());
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String arg0) {
        // Returning false leaves the submit to the SearchView's default handling.
        return false;
    }


    @Override
    public void onStart() {
        super.onStart();
        // Utility.activityCount is shared by activities; this one adds itself on start, and a
        // count back above zero marks the app as in the foreground.
        Utility.activityCount++;
        if (Utility.inBackground) {
            Log.e("ActivityState", "FOREGROUND");
            Utility.inBackground = false;
        }
        Log.e("ActivityState", "onStart:" + Utility.activityCount);
    }


    @Override
    public void onStop() {
        super.onStop();
        Utility.activityCount--;
        // The app is marked as in the background when the last started activity stops.
        if (Utility.activityCount == 0 && !Utility.inBackground) {
            Log.e("ActivityState", "BACKGROUND");
            Utility.inBackground = true;
        }
        Log.e("ActivityState", "onStop:" + Utility.activityCount);
    }

    public void scrollToMatch(String query) {
        // Matching ignores case under the default locale, and every row label is tested, headers
        // and select-all rows included.
        query = query.toLowerCase(Locale.getDefault());
        int p;
        // An empty query makes the bound 0, so the loop is skipped and p stays 0.
        for (p = 0; p < ((query.length() > 0) ? allItems.size() : 0); p++) {
            String text = allItems.get(p).getLabel().toLowerCase(Locale.getDefault());
            // Takes the first label that starts with the query; for example, "es" matching the
            // item at index 3 selects list position 4.
            if (text.startsWith(query)) {
                listView.clearFocus();
                listView.smoothScrollToPosition(p + 1);
                listView.setSelection(p + 1);
                return;
            }
        }
        // An empty query selects position 0, the header, which brings the list back to the top.
        if (query.length() == 0)
            listView.setSelection(p);
    }
}
