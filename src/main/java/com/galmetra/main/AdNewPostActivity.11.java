package com.galmetra.main;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.dalvoto.widgets.MySpinner;
import com.dalvoto.widgets.imagepager.BasicAuthorization;
import com.garvolix.galmetra.R;
import com.galmetra.util.ClickableListAdapter;
import com.galmetra.util.ListData;
import com.galmetra.util.Log;
import com.galmetra.util.RestClient;
import com.galmetra.util.Url;
import com.galmetra.util.Utility;
import com.rey.material.app.Dialog;
import com.rey.material.widget.Button;
import com.rey.material.widget.ProgressView;
import com.rey.material.widget.RadioButton;
import com.rey.material.widget.Spinner;
import com.rey.material.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import net.soulwolf.image.picturelib.listener.OnPicturePickListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdNewPostActivity extends BaseCompatActivity implements View.OnClickListener, OnPicturePickListener, View.OnTouchListener {

    private static final int HEATING = 4;
    List<String> imagePaths = new ArrayList<>();
    List<AsyncTask> pendingTasks = new ArrayList<>();
    Map<Integer, Boolean> imageSelectionState = new HashMap<>();
    public String adType;
    int boatTypeId;
    int maxImageWidth;
    private TextView headerView;
    private JSONObject adDetailsJson;
    public JSONObject postData;
    private Dialog dialog;
    private Button cancelButton, backButton;
    private LinearLayout basInfoChildSection, equipmentHeader, accessoriesLayout, footerLayout, detailsContainer2, engineChildSection,
            imageChildSection, contactContainer, basicInfoLayout;
    LinearLayout accessoriesRowContainer;
    private boolean collapsed;
    private SingleMakeChoiceListAdapter choiceAdapter;
    long timestamp;
    LayoutInflater inflater;

    public void validateHeatingSection(){

        ImageView image;
        List<String> optionNames=new ArrayList<>();


        optionNames.add("heatingMake");
        optionNames.add("heatingModel");
        optionNames.add("heatingModelSpecification");
        optionNames.add("heatingMfgYear");
        optionNames.add("heatingFuelType");
        optionNames.add("heatingDescription");
        if (optionNames.size() > 0) {
            try {
                basicInfoLayout.removeAllViews();
                accessoriesLayout.setVisibility(View.VISIBLE);
                JSONObject optionJSON = null;
                boolean check = true;
                for (int i = 0; i < optionNames.size(); i++) {

                    // getJSONObject throws if a key is absent. The catch then skips the remaining
                    // fields, the state entry and the tick update.
                    optionJSON = adDetailsJson.getJSONObject(optionNames.get(i));

                    // The non-short-circuit & binds every heating field even after one fails,
                    // while check still ends true only if all passed.
                    check = check & bindCellByType(optionJSON, basicInfoLayout);
                    Log.e("Adpost", "Check for validate" + check + "&Option name=" + optionNames.get(i));

                }


                accessoriesLayout.setTag("" + HEATING);
                // Stored under key 4. The section counts as done only when every field validated
                // and the section was not collapsed.
                imageSelectionState.put(HEATING, !collapsed & check);
                accessoriesLayout.setContentDescription("" + !collapsed);

                image = (ImageView) accessoriesLayout.getChildAt(0);
                // This branch runs only when every field validated and the section was not
                // collapsed. Either branch records the new collapsed state.
                if (check && !collapsed) {
                    image.setImageResource(R.drawable.selectedtick);
                    image.setContentDescription("true");
                    ((TextView) accessoriesLayout.getChildAt(1)).setTextColor(getResources().getColor(R.color.black));
                    // Rows from child 5 on are scanned. Only the first row whose second child is
                    // visible is recoloured, then the loop stops. A label of "Varusteet" also
                    // marks the equipment header.
                    for (int k = 5; k < accessoriesRowContainer.getChildCount(); k++) {
                        RelativeLayout rlParent = (RelativeLayout) accessoriesRowContainer.getChildAt(k);
                        if (rlParent.getChildAt(1).getVisibility() == View.VISIBLE) {
                            TextView tv = (TextView) ((LinearLayout) rlParent.getChildAt(1)).getChildAt(1);
                            tv.setTextColor(getResources().getColor(R.color.black));
                            if (("" + tv.getText()).equalsIgnoreCase("Varusteet")) {
                                equipmentHeader.setContentDescription("true");
                            }
                            break;
                        }
                    }
                    collapsed = false;
                } else {
                    for (int k = 5; k < accessoriesRowContainer.getChildCount(); k++) {
                        RelativeLayout rlParent = (RelativeLayout) accessoriesRowContainer.getChildAt(k);
                        if (rlParent.getChildAt(1).getVisibility() == View.VISIBLE) {
                            ((TextView) ((LinearLayout) rlParent.getChildAt(1)).getChildAt(1)).setTextColor(getResources().getColor(R.color.graytext));
                            image.setImageResource(R.drawable.deselectedtick);
                            image.setContentDescription("false");
                            rlParent.getChildAt(1).setContentDescription("false");
                            break;
                        }
                    }
                    collapsed = true;
                }
                hideLayoutPair(basicInfoLayout, accessoriesLayout);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            imageSelectionState.put(HEATING, true);
            accessoriesLayout.setVisibility(View.GONE);
            basicInfoLayout.setVisibility(View.GONE);

        }

    }

    /**
     * Posted to the UI thread so background tasks can call this. The dialog is dismissed only if
     * it exists and is showing.
     */
    public void showNoDataToast() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {

                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.nodatafound), Toast.LENGTH_LONG).show();
                    if (dialog != null)
                        if (dialog.isShowing())
                            dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    public JSONObject filterPostData(JSONObject data) {

        JSONObject filteredPostData = filterPostFields(data, false);

        return filteredPostData;

    }

    public JSONObject filterPostFields(JSONObject data, boolean saveTemp) {

        JSONObject filteredPostData = null;
        // For purchase ads, isPriced is removed from the caller's object itself, before any copy
        // is made.
        if (!saveTemp && adType.equalsIgnoreCase("purchase"))
            data.remove("isPriced");
        try {
            // With saveTemp, the returned copy keeps every key. Otherwise only keys listed in
            // Utility.listingFields survive.
            if (saveTemp) {
                filteredPostData = new JSONObject(data.toString());
                JSONObject postData = new JSONObject(data.toString());
            } else {

                filteredPostData = new JSONObject(data.toString());
                // Keys are iterated on a separate copy so removing from filteredPostData does not
                // disturb the iterator.
                JSONObject postData = new JSONObject(data.toString());
                Iterator <String> keys = postData.keys();
                String key = null;
                while (keys.hasNext()) {
                    key = (String) keys.next();
                    if (!Utility.listingFields.contains(key)) {

                        filteredPostData.remove(key);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        try {

            /**
             * Reduce the image objects to their ids
             */
            if (filteredPostData.has("images")&&filteredPostData.getJSONArray("images").length()>0&&filteredPostData.getJSONArray("images").get(0) instanceof JSONObject)
            if (filteredPostData.getJSONArray("images").getJSONObject(0).has("smallThumbnail")) {
                JSONArray jArray = new JSONArray();



                int i;
                // If any element is not an object or lacks id, the exception fires before the
                // remove, so images stays as it was.
                for (i = 0; i < filteredPostData.getJSONArray("images").length(); i++) {
                    jArray.put(filteredPostData.getJSONArray("images").getJSONObject(i).get("id"));
                }
                filteredPostData.remove("images");
                filteredPostData.put("images", jArray);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Reads the postData field, not the copies made above. hasEngine is written to both
            // the field and the result.
            if (postData.has("boatType") && postData.get("boatType") != JSONObject.NULL && postData.getInt("boatType") == 7)
                if (!filteredPostData.has("engPower") || filteredPostData.get("engPower") == JSONObject.NULL || filteredPostData.getString("engPower").equalsIgnoreCase("0") || filteredPostData.getString("engPower").equalsIgnoreCase("0.0")) {
                    postData.put("hasEngine", false);
                    filteredPostData.put("hasEngine", false);
                } else {
                    postData.put("hasEngine", true);
                    filteredPostData.put("hasEngine", true);
                }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return filteredPostData;
    }

    public class SingleMakeChoiceListAdapter extends ClickableListAdapter {
        Context context;
        private int selectedPosition = 0;

        public SingleMakeChoiceListAdapter(Context c, int resourceId, List listValues) {
            super(c, resourceId, listValues);
            context = c;
        }

        @Override
        protected void bindViewHolder(ViewHolder vh1) {
            try {
                ListData.MyViewHolder vh = (ListData.MyViewHolder) vh1;
                ListData.MyData items = (ListData.MyData) vh.item;
                vh.titleView.setText(items.name.toString());
                if (vh.viewType == 0) {
                    // enabled is used inverted: false means selected and shows the radio button
                    // checked. Only view type 0 rows have a radio button.
                    if (items.enabled) {
                        vh.radioButton.setCheckedImmediately(false);
                    } else {
                        vh.radioButton.setCheckedImmediately(true);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected ViewHolder createViewHolder(View v, int viewType) {
            ListData.MyViewHolder vh;
            if (viewType == 1) {
                android.widget.TextView title = (android.widget.TextView) v.findViewById(R.id.srchselename);
                title.setTypeface(Utility.fontTypeface);
                title.setPadding(11, 0, 0, 0);
                vh = new ListData.MyViewHolder(title);
            } else {
                android.widget.TextView title = (android.widget.TextView) v.findViewById(R.id.srchselename);
                title.setTypeface(Utility.fontTypeface);
                RadioButton radioButton = (RadioButton) v.findViewById(R.id.imgRight);
                RelativeLayout fullRow = (RelativeLayout) v.findViewById(R.id.fullRow);
                vh = new ListData.MyViewHolder(title, radioButton, fullRow);
                radioButton.setOnClickListener(new ClickableListAdapter.OnClickListener(vh) {
                    @Override
                    public void onItemClick(View view, ClickableListAdapter.ViewHolder vh1) {
                        ListData.MyViewHolder vh = (ListData.MyViewHolder) vh1;
                        ListData.MyData d2 = (ListData.MyData) ((ListData.MyData) vh.item);
                        for (Object data : SingleMakeChoiceListAdapter.this.items) {
                            ListData.MyData data1 = (ListData.MyData) data;
                            // Selection is by case-insensitive name, so items sharing a name are
                            // all selected together.
                            data1.enabled = d2.name.equalsIgnoreCase(data1.name) ? false : true;
                        }
                        SingleMakeChoiceListAdapter.this.setSelectedPosition(vh.position);
                        SingleMakeChoiceListAdapter.this.notifyDataSetChanged();
                    }
                });
            }
            return vh;
        }

        public int getSelectedPosition() {
            return selectedPosition;
        }

        public void setSelectedPosition(int selectedPosition) {
            this.selectedPosition = selectedPosition;
        }

        /**
         * Picks the first case-insensitive name match. If nothing matches, the selection falls
         * back to position 0.
         */
        public void selectMake(String make) {
            int pos = 0;
            for (Object data : this.items) {
                ListData.MyData data1 = (ListData.MyData) data;
                if (data1.name.equalsIgnoreCase(make)) {
                    this.selectedPosition = pos;
                    return;
                }
                pos++;
            }
            this.selectedPosition = 0;
        }

    }

    public class GridViewAdapter extends ArrayAdapter {
        private Context context;
        private int layoutResourceId;
        ExecutorService executor;
        public ArrayList imageItems = new ArrayList();

        public GridViewAdapter(Context context, int layoutResourceId, ArrayList data) {
            super(context, layoutResourceId, data);
            this.layoutResourceId = layoutResourceId;
            this.context = context;
            this.imageItems = data;
            // One executor per adapter, so uploads from this grid never run in parallel.
            executor = Executors.newSingleThreadExecutor();
        }

        @Override
        public int getCount() {
            return imageItems.size();
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            View row = convertView;
            final ViewHolder holder;
            if (row == null) {
                LayoutInflater layoutInflater = ((Activity) context).getLayoutInflater();

                row = layoutInflater.inflate(layoutResourceId, parent, false);
                holder = new ViewHolder();
                holder.thumbnail = (ImageView) row.findViewById(R.id.imgpostthumb);
                holder.progressView = (ProgressView) row.findViewById(R.id.pvGrdImg);
                holder.preorderBadge = (ImageView) row.findViewById(R.id.imgpreorder);
                holder.orderSpinner = (MySpinner) row.findViewById(R.id.spnOptReordImg);
                holder.orderLabel = (TextView) row.findViewById(R.id.tvlblimgord);
                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }
            // The holder is reused across positions, so listeners read currentHolder.position
            // rather than the captured position.
            holder.position = position;

            final ViewHolder currentHolder = holder;

            ImageItem item = (ImageItem) imageItems.get(position);

            // Encodes "imageId##position", which the listener splits on "##". For example, "42##3"
            // gives id "42" and index 3, so move forward sends 4 and move backward sends 2.
            holder.orderSpinner.setContentDescription(item.getImageId() + "##" + position);
            TextView tvLblImgOrd = holder.orderLabel;
            if (position == 0) {
                tvLblImgOrd.setText(AdNewPostActivity.this.getString(R.string.mainimg));
            } else {
                tvLblImgOrd.setText("");
            }

            holder.thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only rows showing the badge open the action spinner. The tag is cleared
                    // first so the selection is not ignored.
                    if(currentHolder.preorderBadge.getVisibility()==View.VISIBLE)
                    {
                        currentHolder.orderSpinner.setTag("false");
                        currentHolder.orderSpinner.performClick();
                    }

                }
            });

            final List<String> spinnerOptions = new ArrayList<String>();
            if (imageItems.size() > 0) {

                holder.preorderBadge.setVisibility(View.GONE);
                // A sole image offers only the two rotations. The first image can only move
                // forward, the last can be set main or moved backward, and middle images get all
                // three. Every image in a list of two or more also gets rotate and delete.
                if (position == 0 && imageItems.size() == 1) {
                    spinnerOptions.add(AdNewPostActivity.this.getString(R.string.optRotRight));
                    spinnerOptions.add(AdNewPostActivity.this.getString(R.string.optRotLeft));
                } else {

                    if (position == 0) {
                        spinnerOptions.add(AdNewPostActivity.this.getString(R.string.optMvFwd));
                    } else if (position == imageItems.size() - 1) {
                        spinnerOptions.add(AdNewPostActivity.this.getString(R.string.optSetMain));
                        spinnerOptions.add(AdNewPostActivity.this.getString(R.string.optMvBkwd));
                    } else {
                        spinnerOptions.add(AdNewPostActivity.this.getString(R.string.optSetMain));
                        spinnerOptions.add(AdNewPostActivity.this.getString(R.string.optMvBkwd));
                        spinnerOptions.add(AdNewPostActivity.this.getString(R.string.optMvFwd));
                    }
                    spinnerOptions.add(AdNewPostActivity.this.getString(R.string.optRotRight));
                    spinnerOptions.add(AdNewPostActivity.this.getString(R.string.optRotLeft));
                    spinnerOptions.add(AdNewPostActivity.this.getString(R.string.optDelImg));

                }


                // Action codes: 736 reorder, 555 rotate right, 333 rotate left, 335 delete
                holder.orderSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(Spinner spinner, View view, int position, long id) {

                        // Skips the callback while the tag is still "true" from binding. A
                        // thumbnail click sets it to "false" first, so the choice made from the
                        // opened spinner is acted on.
                        if (!(""+currentHolder.orderSpinner.getTag()).equalsIgnoreCase("true")) {


                            // Options are matched by label text, not index, because the option
                            // list differs by position.
                            if (spinnerOptions.get(position).equalsIgnoreCase(getResources().getString(R.string.optSetMain))) {
                                String[] imageIdIndex = (("" + currentHolder.orderSpinner.getContentDescription()).split("##"));
                                ReorderImageTask rit = new ReorderImageTask(imageIdIndex[0], "" + 0, currentHolder.position, 736);
                                rit.execute();
                            } else if (spinnerOptions.get(position).equalsIgnoreCase(getResources().getString(R.string.optMvFwd))) {

                                String[] imageIdIndex = (("" + currentHolder.orderSpinner.getContentDescription()).split("##"));
                                // Move forward is never offered for the last image, so index + 1
                                // stays inside the list.
                                int newIndex = Integer.parseInt(imageIdIndex[1]) + 1;
                                ReorderImageTask rit = new ReorderImageTask(imageIdIndex[0], "" + newIndex, currentHolder.position, 736);
                                rit.execute();
                            } else if (spinnerOptions.get(position).equalsIgnoreCase(getResources().getString(R.string.optMvBkwd))) {
                                String[] imageIdIndex = (("" + currentHolder.orderSpinner.getContentDescription()).split("##"));
                                int newIndex = Integer.parseInt(imageIdIndex[1]) - 1;
                                // The target index is floored at 0, so "7##0" would still send 0.
                                if (newIndex <= 0)
                                    newIndex = 0;
                                ReorderImageTask rit = new ReorderImageTask(imageIdIndex[0], "" + newIndex, currentHolder.position, 736);
                                rit.execute();
                            } else if (spinnerOptions.get(position).equalsIgnoreCase(getResources().getString(R.string.optRotRight))) {
                                String[] imageIdIndex = (("" + currentHolder.orderSpinner.getContentDescription()).split("##"));
                                int degree = Integer.parseInt(imageIdIndex[1]);
                                if (degree <= 0)
                                    degree = 0;
                                ReorderImageTask rit = new ReorderImageTask(imageIdIndex[0], "" + degree, currentHolder.position, 555);
                                rit.execute();

                            } else if (spinnerOptions.get(position).equalsIgnoreCase(getResources().getString(R.string.optRotLeft))) {
                                String[] imageIdIndex = (("" + currentHolder.orderSpinner.getContentDescription()).split("##"));
                                int degree = Integer.parseInt(imageIdIndex[1]);
                                if (degree <= 0)
                                    degree = 0;
                                ReorderImageTask rit = new ReorderImageTask(imageIdIndex[0], "" + degree, currentHolder.position, 333);
                                rit.execute();
                            } else if (spinnerOptions.get(position).equalsIgnoreCase(getResources().getString(R.string.optDelImg))) {
                                String[] imageIdIndex = (("" + currentHolder.orderSpinner.getContentDescription()).split("##"));
                                // Delete uses the constructor without a holder position. It runs
                                // on the thread pool, so it does not queue behind tasks started
                                // with execute().
                                ReorderImageTask rit = new ReorderImageTask(imageIdIndex[0], imageIdIndex[1], 335);
                                rit.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }
                        currentHolder.orderSpinner.setTag("false");

                    }
                });
                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(AdNewPostActivity.this, android.R.layout.simple_spinner_item, spinnerOptions);
                spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                // The tag is set to "true" before the adapter is attached, so the first selection
                // callback after binding is ignored. The listener always resets the tag to "false"
                // afterwards, so only later picks start a task.
                holder.orderSpinner.setTag("true");
                holder.orderSpinner.setAdapter(spinnerArrayAdapter);
            } else {
                holder.orderSpinner.setTag("none");
                holder.preorderBadge.setVisibility(View.GONE);
            }
            holder.progressView.setVisibility(View.VISIBLE);


            holder.thumbnail.setContentDescription("" + position);
            String path = item.getPath();
            Object imagePathObj = path;
            if (!Url.production) {
                if (path.startsWith("http")) {
                    // Outside production, remote image URLs are wrapped in a GlideUrl that carries
                    // a basic Authorization header. In production the plain string is loaded.
                    LazyHeaders headers = new LazyHeaders.Builder().addHeader("Authorization", new BasicAuthorization("YOUR_USERNAME", "YOUR_PASSWORD")).build();
                    imagePathObj = new GlideUrl(item.getPath(),
                            headers);
                }

            }
            RequestOptions thumbnailRequestOptions = new RequestOptions();
            // Thumbnails are decoded at 200x200 and center-cropped, whatever the source size.
            thumbnailRequestOptions.override(200, 200);
            thumbnailRequestOptions.centerCrop();
            Glide.with(AdNewPostActivity.this).load(imagePathObj).listener(new RequestListener() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean isFirstResource) {
                    e.printStackTrace();

                    currentHolder.progressView.setVisibility(View.GONE);
                    // The preorder badge, which makes the thumbnail clickable, is shown only for
                    // remote images whose spinner tag is not "none". This applies whether the load
                    // succeeds or fails.
                    if((""+model).startsWith("http"))
                    {
                        if((""+currentHolder.orderSpinner.getTag()).equalsIgnoreCase("none"))
                            currentHolder.preorderBadge.setVisibility(View.GONE);
                        else
                            currentHolder.preorderBadge.setVisibility(View.VISIBLE);
                    }

                    return false;
                }

                @Override
                public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                    if((""+model).startsWith("http")) {
                        currentHolder.progressView.setVisibility(View.GONE);
                        if((""+currentHolder.orderSpinner.getTag()).equalsIgnoreCase("none"))
                            currentHolder.preorderBadge.setVisibility(View.GONE);
                        else
                            currentHolder.preorderBadge.setVisibility(View.VISIBLE);
                    }else
                        currentHolder.progressView.setVisibility(View.VISIBLE);

                        return false;
                }
            }).apply(thumbnailRequestOptions).into(holder.thumbnail);


            // A path that does not start with "http" is a local file not yet uploaded, so the
            // spinner stays visible.
            if (!item.getPath().startsWith("http")) {

                holder.progressView.setVisibility(View.VISIBLE);
                // Uploads are deduplicated by source tag. getView runs again on every scroll or
                // refresh, and without this the same local image would be sent more than once.
                if (!imagePaths.contains(item.getSourceTag())) {
                    imagePaths.add(item.getSourceTag());
                    // The index comes from the content description set just above, which is the
                    // current position as text.
                    AsyncTask task = new SendImageTask(Integer.parseInt(holder.thumbnail.getContentDescription().toString()), item.getPath(), item.getOrder(), item.getSourceTag());
                    // The adapter's single-thread executor sends uploads one at a time, in the
                    // order the rows are first bound. The task is kept in pendingTasks.
                    task.executeOnExecutor(executor);
                    pendingTasks.add(task);

                }
            }

            return row;
        }

        class ViewHolder {
            ImageView thumbnail, preorderBadge;
            ProgressView progressView;
            MySpinner orderSpinner;
            TextView orderLabel;
            int position = -1;

        }
    }

    public class Sailbean {
        public int index;
        public int height;
        public int count;
        public int mfgYear;
        public String makeId;
        public int description;

        public int getMakeId() {
            return this.index;
        }

        public int getHeight() {
            return this.height;
        }

        public int getIndex() {
            return this.description;
        }

        public int getCount2() {
            return this.count;
        }

        public int getMfgYear() {
            return mfgYear;
        }

        public String getDescription() {
            return makeId;
        }

        public void setMakeId(int makeId) {
            this.index = makeId;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public void setIndex(int index) {
            this.description = index;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public void setMfgYear(int mfgYear) {
            this.mfgYear = mfgYear;
        }

        public void setDescription(String description) {
            this.makeId = description;
        }

    }

    public class Getaccessories extends AsyncTask<String, String, JSONArray> {
        boolean showLoading;
        public String errorMessage = "";
        JSONArray result = null;

        public Getaccessories(boolean showLoading) {

            this.showLoading = showLoading;
        }

        @Override
        protected JSONArray doInBackground(String... strings) {


            try {
                String urlText = Url.optionsUrl + "accessories";
                if (postData != null)
                    if (postData.has("boatType") && !postData.getString("boatType").equalsIgnoreCase("null")) {
                        urlText = Url.optionsUrl + "accessories?boatTypeId=" + postData.getString("boatType");
                        // getInt throws on a non-numeric boatType. The catch then yields an empty
                        // array with the timeout message.
                        boatTypeId = postData.getInt("boatType");
                    }

                RestClient client = new RestClient(urlText);

                String text = client.getJsonArrayText(urlText);
                result = new JSONArray("" + text);

            } catch (Exception e) {
                // Any failure returns an empty array rather than null, so onPostExecute can always
                // repopulate.
                result = new JSONArray();
                e.printStackTrace();
                errorMessage = AdNewPostActivity.this.getString(R.string.contimeout);

            }
            return result;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(JSONArray jsonArray) {
            super.onPostExecute(jsonArray);
            // The container is cleared before repopulating, so an empty result leaves no accessory
            // rows.
            detailsContainer2.removeAllViews();
            populateAccessories(jsonArray);
            refreshAccessories();

        }
    }

}
