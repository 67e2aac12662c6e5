package com.galmetra.main;

import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import com.garvolix.galmetra.R;
import com.galmetra.util.Log;
import com.galmetra.util.Utility;
import com.rey.material.widget.Button;
import com.rey.material.widget.EditText;
import com.rey.material.widget.Switch;
import com.rey.material.widget.TextView;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.soulwolf.image.picturelib.listener.OnPicturePickListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdNewPostActivity extends BaseCompatActivity implements View.OnClickListener,
        OnPicturePickListener, View.OnTouchListener {

    public JSONObject postData;
    public String adType;

    //Image Info
    private GridViewAdapter imageAdapter;
    ArrayList<ImageItem> imageItems;
    private int maxImages = 0;

    // external link
    private EditText descriptionEdit;

    //CheckBox
    CheckBox termsCheckBox;
    public boolean hasChanges;
    TextView emptyImagesText;

    private String pickedImagePath;

    private LinearLayout basInfoHeader, contactContainer, btPosInfoHeader, equipmentHeader,
            footerLayout, basicInfoLayout, engineLayout, accessoriesLayout, detailsSection,
            detailsContainer, detailsContainer2, imageChildSection,
            basInfoChildSection, engineChildSection;
    LinearLayout accessoriesRowContainer;
    HashMap<Integer, String> accessoryInfo;
    private TextView sectionTitle;

    List<AsyncTask> pendingTasks = new ArrayList<>();
    Map<Integer, Boolean> imageSelectionState = new HashMap<>();

    private String adDescription;
    long timestamp;
    private boolean collapsed;

    // direction 57 slides the section open, 35 slides it closed
    void animateSection(final int id, int duration, final int direction, final LinearLayout linearLayout) {
        Animation anim = null;

         if(direction == 57) {

            // The section is made visible before the slide-down starts, otherwise the animation
            // would run on a hidden view.
            findViewById(id).setVisibility(View.VISIBLE);
            anim = AnimationUtils.loadAnimation(this, R.anim.anim_slidedown);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    linearLayout.setBackgroundColor(getResources().getColor(R.color.white));
                    // Header layouts are expected to hold a TextView at child 1 and an ImageView
                    // at child 2; another order throws a ClassCastException here.
                    TextView t1 = (TextView) linearLayout.getChildAt(1);
                    t1.setTextColor(getResources().getColor(R.color.black));
                    t1.requestFocus();
                    scrollToView(t1);
                    ImageView iv=(ImageView)linearLayout.getChildAt(2);
                    iv.setImageResource(R.drawable.up_arrow);

                    try {
                        // The header tag is stored as a string so the draft records which section
                        // was open; a null tag is stored as "null".
                        postData.put("openSection",linearLayout.getTag()+"");
                        Log.e("animation openSection",""+linearLayout.getTag());

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

        } else {
            anim = AnimationUtils.loadAnimation(this, R.anim.anim_slideup);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (direction==35) {
                        findViewById(id).setVisibility(View.GONE);
                        linearLayout.setBackgroundColor(getResources().getColor(R.color.parentgrey));
                        ImageView iv = (ImageView) linearLayout.getChildAt(2);
                        iv.setImageResource(R.drawable.down_arrow);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

        }
        findViewById(id).startAnimation(anim);
    }

    @Override
    public void c(Exception e) {

    }

    @Override
    public void e(List<String> list) {

        // New items continue the adapter's numbering, e.g. 3 existing images and 2 picked paths
        // get indices 3 and 4.
        int currentItemsCount = imageAdapter.imageItems.size();
        for (String path : list) {
            addImageItem(path, currentItemsCount);
            currentItemsCount++;
        }
    }
    /**
     * Writes the value into postData and also returns a one-key object with the same entry. The
     * value must not be null, since replace is called on it before any check.
     */
    public JSONObject putNumericOrString(String key, String value) {
        //replace a decimal "," with "." to get double or int
        value = value.replace(",",".");
        JSONObject obj = new JSONObject();
        // Whole numbers are stored as int. An empty string or a number beyond int range makes
        // parseInt throw; the exception is only printed, nothing is stored and an empty object is
        // returned.
        if (TextUtils.isDigitsOnly(value)) {
            try {
                postData.put(key,Integer.parseInt(value.toString()));
                obj.put(key,Integer.parseInt(value));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return obj;
        }else {
            double d = 0;
            boolean doubleStr = true;
            try {
                d = Double.parseDouble(value.toString());
            } catch (NumberFormatException nfe) {
                doubleStr = false;
            }
            if (doubleStr) {
                try {
                    postData.put(key,d);
                    obj.put(key,d);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return obj;
            }else {
                // Anything that is not numeric is stored as the text with its commas already
                // turned into dots.
                try {
                    postData.put(key,value.toString());
                    obj.put(key, value);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return obj;
            }
        }
    }

    public boolean isValidForPost(){
        boolean isValid = false;

        // Only sketch drafts are checked. Every other ad always passes.
        if(adDescription != null && adDescription.startsWith("sketch-")) {
            isValid=true;
            // to verify the checkbox states
            for (int j = 1; j <= imageSelectionState.size(); j++) {
                if (!imageSelectionState.get(j)) {
                    Log.debug("testing", ""+imageSelectionState.get(j));
                    isValid = false;
                }
            }
            if(!termsCheckBox.isChecked()) {
                isValid = false;
            }
        } else {
            isValid = true;
        }
        return isValid;
    }

    /**
     * Returns null on any failure, so callers must handle null.
     */
    public String readAssetText(String name) {
        try {
            InputStream is = getAssets().open(name);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            return new String(buffer, StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public void refreshAccessories(){

        //Accessories
        for (int i=0; i<detailsContainer2.getChildCount(); i++) {
            if(detailsContainer2.getChildAt(i) instanceof LinearLayout) {
                LinearLayout accessoriesSizeLayout = (LinearLayout) detailsContainer2.getChildAt(i);
                final Switch swtAccessories = (Switch) accessoriesSizeLayout.findViewById(R.id.swtAccAdPost);
                final TextView swAcs = (TextView) accessoriesSizeLayout.findViewById(R.id.txtswAccAdPost);
                final LinearLayout editSection = (LinearLayout) accessoriesSizeLayout.findViewById(R.id.llAccEdtsection);
                final EditText accessoryEditText = (EditText) editSection.findViewById(R.id.edtAccAdPost);

                // The listener is removed before the saved state is restored, so restoring does
                // not set hasChanges or save a sketch.
                swtAccessories.setOnCheckedChangeListener(null);
                if (swtAccessories.getTag() != null && accessoryInfo.containsKey(((Integer) swtAccessories.getTag()))) {
                    swtAccessories.setCheckedImmediately(true);
                    // An edit section whose tag is unset gives "null" here; such accessories have
                    // no text field and stay hidden.
                    if ((editSection.getTag() + "").equalsIgnoreCase("null")) {
                        editSection.setVisibility(View.GONE);
                    } else {
                        editSection.setVisibility(View.VISIBLE);
                        accessoryEditText.setText(accessoryInfo.get(swtAccessories.getTag()));
                    }
                }
                accessoryEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean isFocused) {
                        // Text is committed only when the field loses focus. onBackPressed clears
                        // focus first so the last entry is saved.
                        if (!isFocused) {
                            accessoryInfo.put((Integer) accessoryEditText.getTag(), "" + accessoryEditText.getText());

                            try {
                                JSONObject installations = new JSONObject();
                                JSONArray installationsArr = toInfoJsonArray();

                                installations.put("accessories", installationsArr);
                                postData.put("accessories", installationsArr);

                                // Each save gets the current time in milliseconds, and the field
                                // keeps the latest one.
                                long tStamp = new java.util.Date().getTime();
                                timestamp = tStamp;
                                saveSketchAt(installations, true,timestamp);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }
                });
                swtAccessories.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                    @Override
                    public void a(Switch view, boolean ischecked) {
                        hasChanges = true;
                        try {
                            if (ischecked) {
                                if ((editSection.getTag() + "").equalsIgnoreCase("null")) {
                                    editSection.setVisibility(View.GONE);
                                } else {
                                    editSection.setVisibility(View.VISIBLE);
                                }
                                // A switched-on accessory is recorded with empty text until its
                                // field is edited.
                                accessoryInfo.put((Integer) swtAccessories.getTag(), "");
                            } else {
                                // Switching off clears the text and drops the entry, so it no
                                // longer appears in the rebuilt accessories array.
                                accessoryEditText.setText("");
                                editSection.setVisibility(View.GONE);
                                if (accessoryInfo.containsKey((Integer) swtAccessories.getTag())) {
                                    accessoryInfo.remove((Integer) swtAccessories.getTag());
                                }
                            }

                            try {
                                JSONObject installations = new JSONObject();
                                JSONArray installationsArr = toInfoJsonArray();

                                installations.put("accessories", installationsArr);
                                postData.put("accessories", installationsArr);

                                long tStamp = new java.util.Date().getTime();
                                timestamp = tStamp;
                                saveSketchAt(installations, true,timestamp);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });

                swAcs.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the label behaves like tapping the switch, including the save in
                        // its listener.
                        swtAccessories.toggle();
                    }
                });

            }
        }

        //remove the last basic info row when no row shows its value
        if(detailsContainer2.getChildCount()!=0){
            boolean hasdata=false;
            // Rows are scanned from index 2 up to the first Button. A row counts as filled when
            // its child 1 is visible.
            for (int i=2;i<accessoriesRowContainer.getChildCount();i++){
                if(accessoriesRowContainer.getChildAt(i)  instanceof Button){
                    break;
                }
                else {
                    if(accessoriesRowContainer.getChildAt(i)  instanceof RelativeLayout){
                        RelativeLayout parlayout = (RelativeLayout) accessoriesRowContainer.getChildAt(i);
                        if (parlayout.getChildAt(1).getVisibility() == View.VISIBLE) {
                            hasdata=true;
                        }
                    }
                }
            }
            if(!hasdata){
                basInfoChildSection.removeViewAt(basInfoChildSection.getChildCount()-1);
            }
        }
        ImageView select_tick = (ImageView) equipmentHeader.getChildAt(0);
        // A content description of "true" on the header marks the equipment section as completed.
        if(detailsContainer2!=null && (equipmentHeader.getContentDescription()+"").equalsIgnoreCase("true")){
            select_tick.setImageResource(R.drawable.selectedtick);
            select_tick.setContentDescription("true");
            ((TextView) equipmentHeader.getChildAt(1)).setTextColor(getResources().getColor(R.color.black));
            equipmentHeader.setContentDescription("true");
        }
        else{
            select_tick.setImageResource(R.drawable.deselectedtick);
            select_tick.setContentDescription("false");
            collapsed=true;
        }
    }

    public void loadDraft() {
        JSONArray postImagesArr=null;
        try {
            // A draft without images is treated as an empty array.
            if (postData.has("images")) {
                postImagesArr = postData.getJSONArray("images");
            } else {
                postImagesArr = new JSONArray();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ArrayList<String> ids = new ArrayList<>();
        ArrayList<String> allids = new ArrayList<>();
        // Ids are gathered before any additions, so images already in the list are not added a
        // second time.
        for (int j = 0; j < getImageItems().size(); j++) {
            allids.add(getImageItems().get(j).getImageId());
        }

        // At most maxImages entries are read. With maxImages at 0 the loop reads none.
        for (int i = 0; i < postImagesArr.length() && i != maxImages; i++) {
            try {
                String imgPath = postImagesArr.getJSONObject(i).getJSONObject("largeThumbnail").getString("url");
                String imageId = postImagesArr.getJSONObject(i).getString("id");
                ids.add(imageId);
                // The file name is the part after the last slash, e.g. ".../a/pic.jpg" gives
                // "pic.jpg".
                String imagename = imgPath.substring(imgPath.lastIndexOf("/") + 1);

                if (!allids.contains(imageId)) {
                    getImageItems().add(getImageItems().size(), new ImageItem(imgPath, imageId, getImageItems().size(), imagename));
                }
            } catch (JSONException ex1) {
                ex1.printStackTrace();
            }
        }

        //removing deleted images
        final ArrayList<ImageItem> newlist = getImageItems();
        // The loop walks backwards so removing index m does not shift entries it has not visited
        // yet.
        for (int m = getImageItems().size() - 1; m >= 0; m--) {
            // Only server images (paths starting with "http") whose id is gone from the draft are
            // removed; locally picked images stay.
            if (getImageItems().get(m).getPath().startsWith("http") && !ids.contains(getImageItems().get(m).getImageId())) {
                newlist.remove(m);
            }
        }
        imageItems = newlist;

        // Purchase ads need no images, so they never show the empty-images text.
        if (imageAdapter.imageItems.size() == 0 && !adType.equalsIgnoreCase("purchase")) {
            emptyImagesText.setVisibility(View.VISIBLE);
        }
        else {
            emptyImagesText.setVisibility(View.GONE);
            ImageView select_tick = (ImageView) contactContainer.getChildAt(0);
            select_tick.setImageResource(R.drawable.selectedtick);
            select_tick.setContentDescription("true");
            collapsed=false;
            basInfoHeader.setContentDescription("true");
            ((TextView) basInfoHeader.getChildAt(1)).setTextColor(getResources().getColor(R.color.black));
        }

        imageAdapter.notifyDataSetChanged();

        if (postData.has("video")) {
            try {
                // A JSON null is skipped so the field is not filled with the text "null".
                if (postData.get("video") != JSONObject.NULL)
                    descriptionEdit.setText(postData.getString("video"));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // On success the picked path is cleared for every request other than 333 before the base
        // class handles the result. Other results go to pictureProcess when it is set.
        if (resultCode == RESULT_OK) {

            if(requestCode != 333) {
                pickedImagePath = "";
            }

            super.onActivityResult(requestCode, resultCode, data);

        } else {
            if (pictureProcess != null) {
                pictureProcess.f(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onBackPressed() {

        try {
            // Clearing focus fires pending focus-loss listeners, which save accessory text before
            // the screen closes.
            if (AdNewPostActivity.this.getCurrentFocus() != null) {
                AdNewPostActivity.this.getCurrentFocus().clearFocus();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            // Pending tasks are cancelled with interruption. A failure while cancelling is printed
            // and does not stop the back navigation.
            for (AsyncTask task : pendingTasks) {
                task.cancel(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!postData.has("images") && !adType.equalsIgnoreCase("purchase")) {
            try {
                // The call waits for the task's result before the screen closes. The returned
                // object is not used.
                JSONObject object = new getsketchfromBackpress().execute().get();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        super.onBackPressed();
        if (hasChanges) {
            // Only published ads, not sketches, mark the ad as updated for other screens.
            if(adDescription != null && !adDescription.startsWith("sketch-")) {
                Utility.adUpdated = true;
            }
        }
        hideKeyboard();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvAgreeTermsCondition:
                termsCheckBox.setChecked(!termsCheckBox.isChecked());
                break;

            case R.id.llparentBasInfo:
                Log.e("ContentDescription basInfo:",""+v.getContentDescription());
                // Basic info opens only once there is at least one image, or for purchase ads.
                if(imageAdapter != null && (imageAdapter.getCount()!=0 || adType.equalsIgnoreCase("purchase"))  ) {
                    // An empty video field is allowed, but a non-empty one must be a valid video
                    // URL before the section can change. The video area is highlighted on failure.
                    if ( (descriptionEdit.getText().length()>0) && !Utility.isValidVideoUrl(descriptionEdit.getText().toString().trim())) {
                        Toast.makeText(getApplicationContext(),getString(R.string.error_invalid_videourl),Toast.LENGTH_SHORT).show();
                        imageChildSection.findViewById(R.id.llonlyvideosection).setBackgroundColor(getResources().getColor(R.color.mdtryhighlight));
                        return;
                    }
                    if (basInfoChildSection.getVisibility() == View.GONE) {
                        closeOpenSections();
                        animateSection(R.id.llchildBasInfo, 200, 57, basInfoHeader);
                    } else {
                    animateSection(R.id.llchildBasInfo, 200, 35, basInfoHeader);
                        try {
                            postData.put("openSection","");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;

            case R.id.llparentHeatInfo:
                Log.e("ContentDescription Heat:", ""+v.getContentDescription());
                // A null or "false" content description locks the section, so the click is
                // ignored.
                if (v.getContentDescription()==null||("" + v.getContentDescription()).equalsIgnoreCase("false"))
                {
                    return;
                }
                else{
                    if (basicInfoLayout.getVisibility() == View.GONE) {
                        closeOpenSections();
                        animateSection(R.id.llchildHeatInfo, 200, 57, accessoriesLayout);

                    } else {
                        animateSection(R.id.llchildHeatInfo, 200, 35, accessoriesLayout);
                    }
                    // The break sits inside the else and the if branch returns, so there is no
                    // fall-through into the next case.
                    break;
                }
            case R.id.llParentImage:
                if (imageChildSection.getVisibility() == View.GONE) {
                    closeOpenSections();
                    animateSection(R.id.llchildImage, 200, 57, contactContainer);

                } else {
                    animateSection(R.id.llchildImage, 200, 35, contactContainer);
                    try {
                        postData.put("openSection","");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    }
                break;

            case R.id.llParentDlrAcsrs:
                Log.e("ContentDescription Dlr Acrs:", ""+v.getContentDescription());
                if (v.getContentDescription()==null||("" + v.getContentDescription()).equalsIgnoreCase("false")) {
                    return;
                }
                else{
                    if (detailsContainer2.getVisibility() == View.GONE) {
                        closeOpenSections();
                        animateSection(R.id.llchildDlrAcrs, 200, 57, equipmentHeader);

                    } else {
                        animateSection(R.id.llchildDlrAcrs, 200, 35, equipmentHeader);
                        try {
                            postData.put("openSection","");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        }
                    break;
                }
            case R.id.llparentBtPosInfo:
                Log.e("ContentDescription BtPos:", ""+v.getContentDescription());
                // Only "false" locks this section. A null description reads as "null" and lets the
                // section open.
                if (("" + v.getContentDescription()).equalsIgnoreCase("false")) {

                            return;
                } else {
                    if (detailsContainer.getVisibility() == View.GONE) {
                        closeOpenSections();
                        animateSection(R.id.llchildBtPsInfo, 200, 57, btPosInfoHeader);
                    } else {
                        animateSection(R.id.llchildBtPsInfo, 200, 35, btPosInfoHeader);
                        try {
                            postData.put("openSection","");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                    break;
                }
            case R.id.llparentEngInfo:
                Log.e("ContentDescription Engine:", ""+v.getContentDescription());
                if (v.getContentDescription()==null||("" + v.getContentDescription()).equalsIgnoreCase("false")) {
                    return;
                }
                    else {
                    if (engineChildSection.getVisibility() == View.GONE) {
                        closeOpenSections();
                        animateSection(R.id.llchildEngInfo, 200, 57, detailsSection);
                    } else {
                        animateSection(R.id.llchildEngInfo, 200, 35, detailsSection);
                    }
                    break;

                }
            case R.id.llparentSailInfo:
                Log.e("ContentDescription Sail:", ""+v.getContentDescription());
                if (v.getContentDescription()==null||("" + v.getContentDescription()).equalsIgnoreCase("false")) {

                        return;

                } else {
                    if (engineLayout.getVisibility() == View.GONE) {
                        closeOpenSections();
                        animateSection(R.id.llchildSailInfo, 200, 57, footerLayout);
                    } else {
                        animateSection(R.id.llchildSailInfo, 200, 35, footerLayout);
                    }
                    break;
                }

            default:
                break;

        }
    }

}
