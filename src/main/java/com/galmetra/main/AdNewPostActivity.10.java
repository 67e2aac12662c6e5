package com.galmetra.main;
import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import com.dalvoto.widgets.ExpandableHeightGridView;
import com.dalvoto.widgets.MySpinner;
import com.galmetra.handler.Database;
import com.galmetra.models.FullUser;
import com.galmetra.util.InternetConnectionChangeReceiver;
import com.galmetra.util.Log;
import com.galmetra.util.Url;
import com.galmetra.util.Utility;
import com.rey.material.widget.Button;
import com.rey.material.widget.EditText;
import com.rey.material.widget.Spinner;
import com.rey.material.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.soulwolf.image.picturelib.listener.OnPicturePickListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdNewPostActivity extends BaseCompatActivity implements View.OnClickListener, OnPicturePickListener,
        View.OnTouchListener {
    private LinearLayout basicInfoLayout;
    private LinearLayout detailsContainer;
    private LinearLayout detailsContainer2;
    private LinearLayout detailsSection;
    private ScrollView scrollView;
    private ExpandableHeightGridView imageGrid;
    LinearLayout accessoriesRowContainer;
    TextView emptyImagesText;
    private Thread loadThread;
    private GridViewAdapter imageAdapter;
    /**
     * Shared across section validations. It is set true when a section fails and false when one
     * passes. A later validator reads it to force its own section invalid.
     */
    private boolean collapsed;
    private MySpinner boatTypeSpinner;
    private boolean isEditing;
    private TextView addImageButton;
    private Database database;
    private FullUser currentUser;
    private LinearLayout contentLayout;
    Button submitButton;
    private String adTitle;
    private String adDescription;
    private JSONObject adDetailsJson;
    long timestamp;
    public JSONObject postData;
    LayoutInflater inflater;
    public JSONObject originalAdData;
    public HashMap<String, String> errorMessages;
    public boolean hasChanges;
    private LinearLayout contactContainer;
    private LinearLayout basInfoHeader;
    ArrayList<Sailbean> sails;
    private LinearLayout footerLayout;
    JSONObject sailData;
    private LinearLayout engineHeader;
    private LinearLayout heatingHeader;
    private boolean isDealer;
    private LinearLayout btPosInfoHeader;
    private EditText descriptionEdit;
    private LinearLayout equipmentHeader;
    private LinearLayout imageChildSection;
    CheckBox termsCheckBox;
    private LinearLayout basInfoChildSection;
    TextView priceLabel;
    private LinearLayout engineChildSection;
    LinearLayout photoContainer;
    private int maxImages = 0;
    List<String> imagePaths = new ArrayList<>();
    private String emptyText = "";
    /**
     * Section number (1 to 6) mapped to whether that section is complete.
     */
    Map<Integer, Boolean> imageSelectionState = new HashMap<>();
    JSONObject pendingJson = new JSONObject();
    public String adType;
    String adMode;
    int boatType;
    int maxImageWidth;
    int selectedIndex;
    HashMap<Integer, String> accessoryInfo;
    ActivityResultLauncher<Intent> cameraLauncher;
    /**
     * cameraLauncher serves the camera. cameraLauncher2 serves the system photo picker.
     */
    ActivityResultLauncher<Intent> cameraLauncher2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.garvolix.galmetra.R.layout.adpostfullview);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        sails = new ArrayList<>();
        sailData = new JSONObject();

        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Listing fields are initialised only once, while the shared list is still empty.
        if (Utility.listingFields.size() == 0) {
            Utility.initListingFields();
        }

        accessoriesRowContainer = findViewById(com.garvolix.galmetra.R.id.llMainSection);
        errorMessages = new HashMap<>();
        photoContainer = findViewById(com.garvolix.galmetra.R.id.llTermConditionSection);
        termsCheckBox = findViewById(com.garvolix.galmetra.R.id.chkTermsCondition);

        // Submit is enabled only while the terms box is checked and the form validates. Unchecking
        // always disables it.
        termsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked && isValidForPost()) {
                    submitButton.setEnabled(true);
                } else {
                    submitButton.setEnabled(false);
                }
            }
        });

        priceLabel = findViewById(com.garvolix.galmetra.R.id.tvAgreeTermsCondition);
        priceLabel.setOnClickListener(this);

        String txtTerms = getResources().getString(com.garvolix.galmetra.R.string.adpost_allow_terms_condition);
        SpannableString styledString = new SpannableString(txtTerms);
        ClickableSpan clickableSpanTerms = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                Utility.openUrl(AdNewPostActivity.this, Url.marketTermsUrl, true);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
                ds.setColor(getResources().getColor(com.garvolix.galmetra.R.color.colorControlActivated));
            }
        };

        // The span covers characters 99 to 125 of the resource string. SpannableString.setSpan
        // throws IndexOutOfBoundsException if the string in use is shorter than 125 characters, so
        // every translation must be at least that long.
        styledString.setSpan(clickableSpanTerms, 99, 125, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Without LinkMovementMethod the ClickableSpan never receives taps.
        priceLabel.setMovementMethod(LinkMovementMethod.getInstance());
        priceLabel.setText(styledString);
        contactContainer = findViewById(com.garvolix.galmetra.R.id.llParentImage);
        contactContainer.setOnClickListener(this);
        imageChildSection = findViewById(com.garvolix.galmetra.R.id.llchildImage);
        basInfoHeader = findViewById(com.garvolix.galmetra.R.id.llparentBasInfo);
        basInfoHeader.setOnClickListener(this);
        basInfoChildSection = findViewById(com.garvolix.galmetra.R.id.llchildBasInfo);
        footerLayout = findViewById(com.garvolix.galmetra.R.id.llparentSailInfo);
        footerLayout.setOnClickListener(this);
        detailsSection = findViewById(com.garvolix.galmetra.R.id.llchildSailInfo);
        engineHeader = findViewById(com.garvolix.galmetra.R.id.llparentEngInfo);
        engineHeader.setOnClickListener(this);
        engineChildSection = findViewById(com.garvolix.galmetra.R.id.llchildEngInfo);
        heatingHeader = findViewById(com.garvolix.galmetra.R.id.llparentHeatInfo);
        heatingHeader.setOnClickListener(this);
        basicInfoLayout = findViewById(com.garvolix.galmetra.R.id.llchildHeatInfo);

        btPosInfoHeader = findViewById(com.garvolix.galmetra.R.id.llparentBtPosInfo);
        btPosInfoHeader.setOnClickListener(this);
        detailsContainer = findViewById(com.garvolix.galmetra.R.id.llchildBtPsInfo);
        equipmentHeader = findViewById(com.garvolix.galmetra.R.id.llParentDlrAcsrs);
        equipmentHeader.setOnClickListener(this);
        detailsContainer2 = findViewById(com.garvolix.galmetra.R.id.llchildDlrAcrs);
        scrollView = findViewById(com.garvolix.galmetra.R.id.scvFullAdPost);
        // Letting the scroll view take focus before its children means a touch outside a field
        // pulls focus off any EditText. That in turn fires the field's focus-loss handling.
        scrollView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        scrollView.setFocusable(true);
        scrollView.setFocusableInTouchMode(true);

        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.requestFocusFromTouch();
                hideKeyboard();
                // Returning false leaves the touch to the scroll view, so scrolling still works.
                return false;
            }
        });

        maxImages = Utility.getMaxImageLimit(this);
        emptyImagesText = findViewById(com.garvolix.galmetra.R.id.tvnoticeimg);
        emptyImagesText.setText(String.format(getString(com.garvolix.galmetra.R.string.lblInsAddimage), maxImages + ""));
        descriptionEdit = findViewById(com.garvolix.galmetra.R.id.edtvideourl);

        // Runs on both gain and loss of focus, so hasChanges is set even when nothing is typed.
        // Validation and the draft save happen only when focus is lost.
        descriptionEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                JSONObject result = new JSONObject();
                hasChanges = true;
                if (!hasFocus) {
                    try {
                        Object adVideo = descriptionEdit.getText().toString().trim();
                        if (((String) adVideo).length() > 0) {
                            // An invalid URL is shown to the user and highlighted but never
                            // stored. saveDraft still runs, with an empty result.
                            if (!Utility.isVideoUrl((String) adVideo)) {
                                Toast.makeText(getApplicationContext(), getString(com.garvolix.galmetra.R.string.error_invalid_videourl), Toast.LENGTH_SHORT).show();
                                imageChildSection.findViewById(com.garvolix.galmetra.R.id.llonlyvideosection).setBackgroundColor(getResources().getColor(com.garvolix.galmetra.R.color.mdtryhighlight));
                            } else {
                                postData.put("video", adVideo);
                                result.put("video", adVideo);
                            }
                        } else {
                            postData.remove("video");
                            try {
                                // When the field is cleared, the draft update carries an explicit
                                // JSON null for "video" instead of leaving the key out, while
                                // postData simply drops it.
                                adVideo = JSONObject.NULL;
                                result.put("video", adVideo);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    saveDraft(result);
                }
            }
        });

        imageGrid = findViewById(com.garvolix.galmetra.R.id.grdUsrSlc);
        imageGrid.setExpanded(true);
        imageAdapter = new GridViewAdapter(this, com.garvolix.galmetra.R.layout.grid_image_item, getImageItems());
        imagePaths.clear();
        imageGrid.setAdapter(imageAdapter);

        // Must be true before the adapter is attached below, so the selection event that
        // setAdapter fires is ignored by the listener.
        isEditing = true;
        boatTypeSpinner = findViewById(com.garvolix.galmetra.R.id.spnOptImgSel);
        List<String> categories = new ArrayList<>();
        categories.add(getString(com.garvolix.galmetra.R.string.optPImage));
        categories.add(getString(com.garvolix.galmetra.R.string.optCImage));
        ArrayAdapter<String> adpt = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, categories);
        adpt.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        boatTypeSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(Spinner parent, View view, int position, long id) {
                // The first selection event comes from setting the adapter and is ignored.
                if (!isEditing) {
                    if (position == 0) {
                        if (InternetConnectionChangeReceiver.isConnected(AdNewPostActivity.this)) {
                            // Remaining image slots. For example, maxImages 20 with 5 images in
                            // the grid gives 15.
                            int bos = maxImages - imageAdapter.imageItems.size();
                            // The system photo picker needs no storage permission. Only the
                            // fallback picker asks for read/write storage.
                            if (isPhotoPickerAvailable()) {
                                Intent intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
                                intent.setType("image/*");
                                intent.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, bos);
                                cameraLauncher2.launch(intent);
                            } else {
                                if (CheckPermission.hasPermissions(AdNewPostActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                    pickImage(bos, AdNewPostActivity.this);
                                } else {
                                    ActivityCompat.requestPermissions(AdNewPostActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, CheckPermission.storageRequestCode);
                                }
                            }
                        } else {
                            Toast.makeText(AdNewPostActivity.this, getString(com.garvolix.galmetra.R.string.no_internet), Toast.LENGTH_SHORT).show();
                        }

                    } else if (position == 1) {
                        if (InternetConnectionChangeReceiver.isConnected(AdNewPostActivity.this)) {
                            if (CheckPermission.hasPermissions(AdNewPostActivity.this, Manifest.permission.CAMERA)) {
                                launchCamera(cameraLauncher);
                            } else {
                                ActivityCompat.requestPermissions(AdNewPostActivity.this, new String[]{Manifest.permission.CAMERA}, CheckPermission.cameraRequestCode);
                            }
                        } else {
                            Toast.makeText(AdNewPostActivity.this, getString(com.garvolix.galmetra.R.string.no_internet), Toast.LENGTH_SHORT).show();
                        }

                    }
                }

                // Reset after every event, so only the first, adapter-triggered selection is
                // skipped.
                isEditing = false;
            }
        });

        boatTypeSpinner.setAdapter(adpt);

        addImageButton = findViewById(com.garvolix.galmetra.R.id.btnAddNewImg);
        addImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the spinner's list. The chosen option is handled by the spinner's
                // selection listener.
                boatTypeSpinner.performClick();
            }
        });


        database = new Database(this);
        database.open();
        currentUser = database.getUser(Utility.getUserId(this));
        emptyText = currentUser.id;
        contentLayout = findViewById(com.garvolix.galmetra.R.id.pvAdNewPost);
        submitButton = findViewById(com.garvolix.galmetra.R.id.btn_adpostfull);

        adTitle = currentUser.userType;

        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        int m = 20;
        buttonParams.setMargins(m, m, m, m);
        submitButton.setLayoutParams(buttonParams);
        submitButton.setOnTouchListener(this);

        // A missing "adId" extra means a new ad keyed "sketch-" plus the user's uuid. The
        // "sketch-" prefix is what later separates new ads from edits.
        adDescription = getIntent().getStringExtra("adId");
        if (adDescription == null) {
            adDescription = "sketch-" + currentUser.uuid;
        }

        try {
            String assetTxt = readAssetText("adPostForm.json");
            adDetailsJson = new JSONObject(assetTxt);
        } catch (Exception e) {
            e.printStackTrace();
        }

        pendingJson = new JSONObject();
        try {
            // Permissions are parsed only when non-null, not the literal "null" and not blank.
            // Otherwise, or on a parse error, pendingJson stays an empty object.
            if (currentUser.permissions != null
                    && !currentUser.permissions.equalsIgnoreCase("null")
                    && currentUser.permissions.trim().length() > 0)
                pendingJson = new JSONObject(currentUser.permissions);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (currentUser != null) {
            // Prefixing with "" turns a null showPriceHistory into "null", so isDealer is true
            // only for "Y" in any case.
            isDealer = "Y".equalsIgnoreCase("" + currentUser.showPriceHistory);
        }

        // Edit mode hides the terms section. The submit button is relabelled and hidden only when
        // a sketch object came with the intent.
        if (!adDescription.startsWith("sketch-")) {
            adMode = "post_edit_ad";
            photoContainer.setVisibility(View.GONE);
            if (getIntent().getStringExtra("fullSketchObj") != null) {
                submitButton.setText(getString(com.garvolix.galmetra.R.string.editAdSaveBtn));
                submitButton.setVisibility(View.GONE);
                loadFullSketch(getIntent().getStringExtra("fullSketchObj"));
            }
        } else {
            photoContainer.setVisibility(View.VISIBLE);
            if (getIntent().getStringExtra("fullSketchObj") != null) {
                loadFullSketch(getIntent().getStringExtra("fullSketchObj"));
                MyApplication.trackEvent("Jätä ilmoitus", "Anna ilmoituksen tiedot", "");
            }
        }

        contactContainer.setTag("0");
        addContinueButton(imageChildSection, contactContainer, true);

        // The explicit title extra wins. adType is assigned only in loadFullSketch, so the
        // fallback titles depend on a sketch having been loaded.
        String title = getIntent().getStringExtra("mytitle");
        if (title != null) {
            getSupportActionBar().setTitle(title);
        } else if (adType.equalsIgnoreCase("purchase")) {
            getSupportActionBar().setTitle(getString(com.garvolix.galmetra.R.string.addnewpost_purchase));
        } else if (adType.equalsIgnoreCase("forrent")) {
            getSupportActionBar().setTitle(getString(com.garvolix.galmetra.R.string.addnewpost_rent));
        }

        // Before any checkbox change, the enabled state follows isValidForPost alone.
        if (isValidForPost()) {
            submitButton.setEnabled(true);
        } else {
            submitButton.setEnabled(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    /**
     * Any denied permission stops the loop. If the rationale should not be shown (for example
     * after "don't ask again"), a dialog is shown; otherwise a toast. Only permissions[0] is
     * checked for the rationale. When all are granted, the camera or the picker is resumed with
     * the current free slot count.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CheckPermission.cameraRequestCode || requestCode == CheckPermission.storageRequestCode) {
            boolean allGranted = true;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    if (!shouldShowRequestPermissionRationale(permissions[0])) {
                        Utility.showPermissionDialog(this, permissions);
                    } else {
                        Toast.makeText(this, this.getResources().getString(com.garvolix.galmetra.R.string.no_permission), Toast.LENGTH_LONG).show();
                    }
                    break;
                }
            }
            if (allGranted) {
                if (requestCode == CheckPermission.cameraRequestCode) {
                    launchCamera(cameraLauncher);
                } else {
                    try {
                        pickImage(maxImages - imageAdapter.imageItems.size(), this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Submission starts on ACTION_DOWN rather than on click. The button is disabled at once so
     * repeated touches cannot post twice, and it is re-enabled on every early exit.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if ((event.getAction()) == MotionEvent.ACTION_DOWN) {
            if (view.getId() == com.garvolix.galmetra.R.id.btn_adpostfull) {
                contentLayout.setVisibility(View.VISIBLE);
                view.setEnabled(false);
                hideKeyboard();
                int imageCount = imageAdapter.getCount();
                if (imageCount > 0) {
                    // Images that are not yet on the server are still uploading.
                    for (int i = 0; i < imageAdapter.imageItems.size(); i++) {
                        // A "http" prefix also matches "https" paths.
                        if (!(imageAdapter.imageItems.get(i)).getPath().startsWith("http")) {
                            ((ImageView) contactContainer.getChildAt(2)).setImageResource(com.garvolix.galmetra.R.drawable.up_arrow);
                            imageChildSection.setVisibility(View.VISIBLE);
                            collapsed = false;
                            imageChildSection.requestFocus();
                            scrollToView(imageChildSection);
                            Log.e("Wait", "Images are uploading");
                            view.setEnabled(true);
                            contentLayout.setVisibility(View.GONE);
                            return false;
                        }
                    }
                }
                submitButton.requestFocus();
                if (InternetConnectionChangeReceiver.isConnected(this)) {
                    contentLayout.setVisibility(View.VISIBLE);
                    new FinalPostSketch(postData).execute();
                } else {
                    Toast.makeText(this, getString(com.garvolix.galmetra.R.string.no_internet), Toast.LENGTH_SHORT).show();
                    view.setEnabled(true);
                    contentLayout.setVisibility(View.GONE);
                }
            }
        }
        // Always returns false, so the touch is never consumed and normal click handling still
        // runs.
        return false;
    }


    /**
     * Parses a sketch JSON into the form. A missing "adType" defaults to "forsale". A malformed
     * sketch is only logged, and postData may then stay null, which the checks below allow for.
     */
    public void loadFullSketch(String sketchFile) {
        try {
            JSONObject json = new JSONObject(sketchFile);
            if (json.has("adType")) {
                adType = json.getString("adType");
            } else {
                adType = "forsale";
                json.put("adtype", "forsale");
            }
            // Sections 1 to 6 start as incomplete. Each validator sets its own entry, with the
            // engine section using 3.
            for (int i = 1; i <= 6; i++) {
                imageSelectionState.put(i, false);
            }

            parseListingData(json);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (postData != null && postData.length() > 0) {
            Log.e("Full sketchObj", "" + postData);
            if (postData.has("images")) {
                try {
                    updateImageList(postData.getJSONArray("images"), "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            collapsed = false;
        }

        // A new sketch with no images opens the image section first and records "0" as the open
        // section.
        if (imageAdapter != null && imageAdapter.getCount() == 0 && (adDescription != null && adDescription.startsWith("sketch-"))) {
            contactContainer.performClick();
            try {
                postData.put("openSection", "0");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        refreshAllSections();
    }

    /**
     * Builds [{"id":..,"info":..}] from accessoryInfo. For example, {4:"null"} gives
     * [{"id":4,"info":""}]. Order follows HashMap iteration, not insertion. A null map is replaced
     * by an empty one and yields []. Any exception, such as a null value, discards partial output
     * and returns [].
     */
    public JSONArray toInfoJsonArray() {
        JSONArray array = new JSONArray();
        try {
            if (accessoryInfo != null) {
                for (int key : accessoryInfo.keySet()) {
                    String value = accessoryInfo.get(key);
                    JSONObject json = new JSONObject();
                    json.put("id", key);
                    if (value.equalsIgnoreCase("null")) {
                        json.put("info", "");
                    } else {
                        json.put("info", value);
                    }

                    array.put(json);
                }
            } else {
                accessoryInfo = new HashMap<>();
            }
        } catch (Exception e) {
            e.printStackTrace();
            array = new JSONArray();
        }
        return array;
    }

    /**
     * Rebuilds the engine section from adDetailsJson for the fields that apply. boatType 8 gets a
     * reduced set, and none at all unless hasEngine is set. The section's validity is stored under
     * key 3.
     */
    public void validateEngineSection() {
        ArrayList<String> options = new ArrayList<>();
        if (boatType != 8) {
            options.add("engineSectionMessage");
            options.add("hasEngine");
        }

        // A missing or non-boolean hasEngine counts as false.
        if (postData.optBoolean("hasEngine", false)) {
            if (boatType != 8) {
                options.add("twoEngine");
                options.add("engineMake");
                options.add("engineModel");
                options.add("engineModelSpecification");
                options.add("engineMfgYear");
                options.add("engPower");
                options.add("engineType");
                try {
                    // engineStroke is left out only when engineType is present, not JSON null, and
                    // reads as "3". getString also turns a numeric 3 into "3".
                    if (!(postData.has("engineType")
                            && postData.get("engineType") != JSONObject.NULL
                            && postData.getString("engineType").equalsIgnoreCase("3"))) {
                        options.add("engineStroke");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                options.add("engineRig");
                options.add("engineFuelType");
                options.add("coolingType");
                options.add("engineHours");
                options.add("engineDescription");
            } else {
                options.add("engPower");
                options.add("engineType");
                try {
                    if (!(postData.has("engineType")
                            && postData.get("engineType") != JSONObject.NULL
                            && postData.getString("engineType").equalsIgnoreCase("3"))) {
                        options.add("engineStroke");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                options.add("engineRig");
                options.add("engineFuelType");
                options.add("coolingType");
                options.add("engineHours");
            }
        }
        if (options.size() > 0) {
            try {
                engineChildSection.removeAllViews();
                engineHeader.setVisibility(View.VISIBLE);
                boolean isSectionValid = true;
                for (int i = 0; i < options.size(); i++) {
                    JSONObject optionJson = adDetailsJson.getJSONObject(options.get(i));
                    boolean isOptionValid = bindCellByType(optionJson, engineChildSection);

                    // Every option has already been bound by the time this runs, so one failing
                    // field never stops the remaining fields from being drawn. The result is the
                    // AND of all field results.
                    isSectionValid = isSectionValid & isOptionValid;

                    Log.e("Adpost", "Check for validate" + isSectionValid + "&Option name=" + options.get(i));
                }

                engineHeader.setTag("" + 3);
                // collapsed is shared by the section validators, so once an earlier section has
                // failed and set it, this section counts as invalid even if every field passes.
                // That makes completion cascade in order.
                isSectionValid = collapsed ? false : isSectionValid;
                imageSelectionState.put(3, isSectionValid);
                // The header's content description doubles as a "true"/"false" state flag, derived
                // from collapsed rather than from the field checks.
                engineHeader.setContentDescription((collapsed ? false : true) + "");
                ImageView statusImg = (ImageView) engineHeader.getChildAt(0);

                if (isSectionValid && !collapsed) {
                    statusImg.setImageResource(com.garvolix.galmetra.R.drawable.selectedtick);
                    statusImg.setContentDescription("true");
                    ((TextView) engineHeader.getChildAt(1)).setTextColor(getResources().getColor(com.garvolix.galmetra.R.color.black));
                    // Mark the next visible section header as reachable.
                    for (int i = 4; i < accessoriesRowContainer.getChildCount(); i++) {
                        RelativeLayout item = (RelativeLayout) accessoriesRowContainer.getChildAt(i);
                        if (item.getChildAt(1).getVisibility() == View.VISIBLE) {
                            TextView dynamicTextView = (TextView) ((LinearLayout) item.getChildAt(1)).getChildAt(1);
                            dynamicTextView.setTextColor(getResources().getColor(com.garvolix.galmetra.R.color.black));
                            // The equipment header is flagged reachable only when the next visible
                            // header's text matches this literal label. A different label text
                            // leaves it unflagged.
                            if ((dynamicTextView.getText() + "").equalsIgnoreCase("Varusteet")) {
                                equipmentHeader.setContentDescription("true");
                            }
                            break;
                        }
                    }
                    collapsed = false;
                } else {
                    for (int i = 4; i < accessoriesRowContainer.getChildCount(); i++) {
                        RelativeLayout item = (RelativeLayout) accessoriesRowContainer.getChildAt(i);
                        if (item.getChildAt(1).getVisibility() == View.VISIBLE) {
                            TextView dynamicTextView = (TextView) ((LinearLayout) item.getChildAt(1)).getChildAt(1);
                            dynamicTextView.setTextColor(getResources().getColor(com.garvolix.galmetra.R.color.graytext));
                            // The status icon is switched to the failed state only inside the
                            // loop. If no visible header follows, the icon keeps whatever it
                            // showed before.
                            statusImg.setImageResource(com.garvolix.galmetra.R.drawable.deselectedtick);
                            statusImg.setContentDescription("false");
                            item.getChildAt(1).setContentDescription("false");
                            break;
                        }
                    }
                    collapsed = true;
                }
                hideLayoutPair(engineChildSection, engineHeader);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // With no engine fields to show, the section counts as complete and hasEngine is
            // forced to false in postData.
            imageSelectionState.put(3, true);
            try {
                postData.put("hasEngine", false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            engineHeader.setVisibility(View.GONE);
            engineChildSection.setVisibility(View.GONE);
        }
    }
}
