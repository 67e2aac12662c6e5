package com.galmetra.main;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ext.SdkExtensions;
import android.provider.MediaStore;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView.BufferType;
import android.widget.Toast;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.dalvoto.widgets.ExpandableHeightGridView;
import com.dalvoto.widgets.MySpinner;
import com.dalvoto.widgets.imagepager.BasicAuthorization;
import com.galmetra.handler.Database;
import com.galmetra.handler.YearModelAdPostDlg;
import com.galmetra.models.BeanItemChoice;
import com.galmetra.models.FullUser;
import com.galmetra.util.ClickableListAdapter;
import com.galmetra.util.InternetConnectionChangeReceiver;
import com.galmetra.util.ListData;
import com.galmetra.util.Log;
import com.galmetra.util.MyEntry;
import com.galmetra.util.RestClient;
import com.galmetra.util.Seprator;
import com.galmetra.util.SingleChoiceRadioAdapter;
import com.galmetra.util.Url;
import com.galmetra.util.Utility;
import com.garvolix.galmetra.R;
import com.rey.material.app.Dialog;
import com.rey.material.app.SimpleDialog;
import com.rey.material.widget.Button;
import com.rey.material.widget.EditText;
import com.rey.material.widget.ProgressView;
import com.rey.material.widget.RadioButton;
import com.rey.material.widget.Spinner;
import com.rey.material.widget.Switch;
import com.rey.material.widget.TextView;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import net.soulwolf.image.picturelib.listener.OnPicturePickListener;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for writing a new ad. The form is split into sections inside sectionsContainer;
 * each section's child 0 is its header row and child 1 is its field list. Each section is checked
 * and closed by its own continue button.
 *
 * Screen for a new ad. postData holds the field values and errorMessages the keys of fields shown
 * as invalid. Each edit passes saveDraft only the keys it changed.
 *
 * Form for posting a boat ad; the methods here refresh which form sections are visible and valid.
 *
 * Ad posting form. The nested background tasks send, update, create, remove and reload the
 * ad sketch and its images, together with the result handling for each of them.
 *
 * Ad editing screen. The image grid in imageAdapter and the "images" array in postData are kept in
 * step by the tasks below, which then save the list either as a local draft or to the server.
 */
public class AdNewPostActivity extends BaseCompatActivity implements View.OnClickListener, OnPicturePickListener,
        View.OnTouchListener {

    private static final int HEATING = 4;
    public static List<Seprator> separators = new ArrayList<>();
    private ScrollView scrollView;
    private LinearLayout loadingOverlay;
    private LinearLayout basInfoHeader;
    private LinearLayout engineHeader;
    private LinearLayout sailChildSection;
    private LinearLayout basInfoChildSection;
    private LinearLayout engineChildSection;
    public List<ListData.MyData> listItems;
    /**
     * SendImageTask removes its imageName from this list when its upload finishes, whether or not
     * the upload succeeded.
     */
    List<String> imagePaths;
    List<AsyncTask> pendingTasks;
    private LinearLayout heatingHeader;
    private LinearLayout imageHeader;
    private Dialog dialog;
    /**
     * Highest number of images the images list may hold after an append in
     * FetchFullsketchFromserver.
     * While this is 0, deleting an image always disables the add button, because any list size is
     * >= 0.
     */
    private int maxImages;
    //CheckBox
    CheckBox termsCheckBox;
    /**
     * Compared with PutSketch's adId; only the checkById task whose adId equals this value applies
     * its response to the form.
     */
    long timestamp;
    private LinearLayout imageChildSection;
    private LinearLayout btPosInfoHeader;
    private String currentUserId;
    private ExpandableHeightGridView imageGrid;
    private LinearLayout equipmentHeader;
    public JSONObject postData;
    ArrayList<Sailbean> sails;
    /**
     * Shared across section validations. It is set true when a section fails and false when one
     * passes. A later validator reads it to force its own section invalid.
     */
    private boolean collapsed;
    private Button okButton;
    private Button cancelButton;
    Button submitButton;
    private TextView addImageButton;
    private LinearLayout heatingChildSection;
    /**
     * Section number (1 to 6) mapped to whether that section is complete.
     */
    Map<Integer, Boolean> sectionComplete;
    LinearLayout termsSection;
    // external link
    private EditText videoUrlEdit;
    private LinearLayout locationChildSection;
    TextView termsText;
    private boolean priceHistoryAllowed;
    private String currentUserType;
    private String currentAdId;
    private JSONObject adDetailsJson;
    private Thread loadThread;
    private LinearLayout sailHeader;
    private ProgressView progressView;
    public boolean hasChanges;
    private RelativeLayout dialogLoadingLayout;
    private LinearLayout accessoriesChildSection;
    private Thread uploadThread;
    private TextView statusText;
    private ListView choiceList;
    //Image Info
    private GridViewAdapter imageAdapter;
    private String pickedImagePath;
    LayoutInflater inflater;
    TextView emptyImagesText;
    private Database database;
    private FullUser currentUser;
    LinearLayout sectionsContainer;
    JSONObject sailData;
    /**
     * Its keys decide which fields a published-ad update sends. Its images are replaced after an
     * images-only save.
     */
    public JSONObject originalAdData;
    /**
     * Field name to server message, filled from failed responses and shown through
     * refreshFormState.
     */
    public HashMap<String, String> errorMessages;
    private MySpinner imageSourceSpinner;
    JSONObject userPermissions;
    public YearModelAdPostDlg yearModelDialog;
    public static List<Integer> makeIds = new ArrayList<>();
    /**
     * Static, so every instance shares this list and it outlives the activity.
     */
    public static List<String> makeNames = new ArrayList<>();
    boolean isEditable;
    boolean needsReload;
    //Common dialog variable
    private SingleMakeChoiceListAdapter choiceAdapter;
    String adMode;
    private boolean isEditing;
    public String adType;
    public final String adTypePurchase;
    public final String adTypeRent;
    public final String adTypeSale;
    int maxImageHeight;
    int maxImageWidth;
    public static ArrayList<String> imagePaths2 = new ArrayList<>();
    int boatType;
    ArrayList<ImageItem> imageItems;
    String selectedMakeName;
    String currentSketchTag;
    String jsonObjName;
    HashMap<Integer, String> accessoryInfo;
    int boatTypeId;
    ActivityResultLauncher<Intent> cameraLauncher;
    /**
     * cameraLauncher serves the camera. photoPickerLauncher serves the system photo picker.
     */
    ActivityResultLauncher<Intent> photoPickerLauncher;


    /**
     * Both result launchers are registered here, during construction, because AndroidX only allows
     * registerForActivityResult before the activity reaches STARTED.
     */
    public AdNewPostActivity() {
        this.maxImages = 0;
        this.listItems = new ArrayList();
        this.imagePaths = new ArrayList();
        this.pendingTasks = new ArrayList();
        this.currentUserId = "";
        this.sectionComplete = new HashMap();
        this.userPermissions = new JSONObject();
        this.adTypeRent = "forrent";
        this.adTypePurchase = "purchase";
        this.adTypeSale = "forsale";
        this.adType = "";
        // Starts true so the first accessory refresh always fetches from the server instead of
        // reusing rows.
        this.needsReload = true;
        this.boatTypeId = 0;
        this.adMode = "post_new_ad";
        this.boatType = 1;
        this.imageItems = new ArrayList();
        this.maxImageWidth = 1920;
        this.maxImageHeight = 1080;
        this.accessoryInfo = new HashMap();
        this.isEditable = true;
        this.selectedMakeName = "";
        this.currentSketchTag = "";
        this.jsonObjName = "";
        this.cameraLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                // Cancelled or failed picks leave everything unchanged.
                if (result.getResultCode() == RESULT_OK) {
                    Intent data = result.getData();
                    AdNewPostActivity.this.pickedImagePath = AdNewPostActivity.this.getPickedFilePath(333, data);
                    // Only a non-empty path is appended; otherwise the stored path is reset to
                    // empty.
                    if (AdNewPostActivity.this.pickedImagePath.length() > 0) {
                        // Using the current item count as the index appends the new image after
                        // the existing ones.
                        int index = AdNewPostActivity.this.imageAdapter.imageItems.size();
                        AdNewPostActivity.this.addImageItem(AdNewPostActivity.this.pickedImagePath, index);
                        return;
                    }
                    AdNewPostActivity.this.pickedImagePath = "";
                }
            }
        });
        this.photoPickerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                // Other results are ignored.
                if (result.getResultCode() == RESULT_OK) {
                    Intent data = result.getData();
                    if (data != null) {
                        List<String> listData = new ArrayList<>();
                        // "_data" is the MediaStore column holding the file system path of the
                        // item.
                        String[] filePath = {"_data"};
                        // Resolve each picked item's content URI to a file path
                        for (int a = data.getClipData().getItemCount() - 1; a >= 0; a--) {
                            // Items are read from last to first, so listData holds the paths in
                            // reverse selection order.
                            Uri uri = data.getClipData().getItemAt(a).getUri();
                            try {
                                Cursor cur = AdNewPostActivity.this.getContentResolver().query(uri, filePath, null, null, null);
                                // A null cursor skips the item silently. An exception is caught
                                // per item, so one unreadable URI does not drop the rest.
                                if (cur != null) {
                                    int columnIndex = cur.getColumnIndex(filePath[0]);
                                    if (cur.moveToFirst() && columnIndex >= 0) {
                                        String filePath2 = cur.getString(columnIndex);
                                        listData.add(filePath2);
                                        Log.e("File Path:", "" + filePath2);
                                    }
                                    cur.close();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Indices start at the current count and increase by one per path, so the
                        // batch is appended in listData order.
                        int index = AdNewPostActivity.this.imageAdapter.imageItems.size();
                        for (String imgPath : listData) {
                            AdNewPostActivity.this.addImageItem(imgPath, index);
                            index++;
                        }
                        return;
                    }
                    // Reached only when the result carries no Intent.
                    AdNewPostActivity.this.pickedImagePath = "";
                }
            }
        });
    }


    /**
     * For purchase ads, for a missing boatType, or for boatType 19, 20, 21 or 8, the equipment
     * section is hidden. Otherwise accessories are shown, reusing cached rows unless a reload is
     * needed. Any exception, such as a non-integer boatType, is swallowed and leaves the views as
     * they were.
     */
    private void refreshAccessorySection() {
        this.sectionComplete.put(5, Boolean.TRUE);
        try {
            if (this.adType.equalsIgnoreCase(this.adTypePurchase) || !this.postData.has("boatType") || this.postData.getInt("boatType") == 19 || this.postData.getInt("boatType") == 20 || this.postData.getInt("boatType") == 21 || this.postData.getInt("boatType") == 8) {
                this.equipmentHeader.setVisibility(View.GONE);
                this.accessoriesChildSection.setVisibility(View.GONE);
                // Forces a fresh fetch the next time the section becomes visible.
                this.needsReload = true;
                boolean hasAccessories = false;
                // The first two children are skipped and the scan stops at the first Button. Each
                // row in between is assumed to be a RelativeLayout.
                for (int a = 2; a < this.sectionsContainer.getChildCount() && !(this.sectionsContainer.getChildAt(a) instanceof Button); a++) {
                    RelativeLayout checkboxContainer = (RelativeLayout) this.sectionsContainer.getChildAt(a);
                    if (checkboxContainer.getChildAt(1).getVisibility() == View.VISIBLE) {
                        hasAccessories = true;
                    }
                }
                // When no row's second child is visible, the last child of the basic info section
                // is removed.
                if (!hasAccessories) {
                    this.basInfoChildSection.removeViewAt(this.basInfoChildSection.getChildCount() - 1);
                }
                return;
            }
            this.equipmentHeader.setVisibility(View.VISIBLE);
            // A boat type different from boatTypeId forces a reload even if cached rows exist.
            if (this.boatTypeId != this.postData.getInt("boatType")) {
                this.needsReload = true;
            }
            if (!this.needsReload) {
                refreshAccessories();
            } else {
                // Cleared before the task starts, so a repeated call before the fetch finishes
                // does not start a second fetch.
                this.needsReload = false;
                new Getaccessories(this.collapsed).execute(new String[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Despite its name, this only calls addContinueButton with the flag false.
     */
    private void hideLayoutPair(final LinearLayout categoryContainer, final LinearLayout contentContainer) {
        addContinueButton(categoryContainer, contentContainer, false);
    }


    /**
     * Plain data holder for one sail: its type, make and material ids, year, description and row index.
     */
    public class Sailbean {
        public String description;
        public int sailTypeId;
        public int makeId;
        public int materialId;
        public int mfgYear;
        public int index;

        public int getMakeId() {
            return this.makeId;
        }

        public int getMaterialId() {
            return this.materialId;
        }

        public int getIndex() {
            return this.index;
        }

        public int getSailTypeId() {
            return this.sailTypeId;
        }

        public int getMfgYear() {
            return this.mfgYear;
        }

        public String getDescription() {
            return this.description;
        }

        public void setMakeId(int makeId) {
            this.makeId = makeId;
        }

        public void setMaterialId(int materialId) {
            this.materialId = materialId;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public void setSailTypeId(int sailTypeId) {
            this.sailTypeId = sailTypeId;
        }

        public void setMfgYear(int mfgYear) {
            this.mfgYear = mfgYear;
        }

        public void setDescription(String description) {
            this.description = description;
        }
    }


    /**
     * Adds a continue button at the end of a section's field list. On click it checks the
     * section's visible fields and highlights the ones that fail. If any fail, it scrolls to the
     * first of them and leaves the section open. If all pass, it marks the section done and opens
     * the next visible section. openSection's tag must parse as an int, or the click throws
     * NumberFormatException.
     */
    private void addContinueButton(final LinearLayout fullChildSection, final LinearLayout openSection, final boolean isLastSection) {

        Button btn = (Button) inflater.inflate(R.layout.btnadpostctnue, null);
        ViewGroup.MarginLayoutParams margin = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // These margins are raw pixels, not density-independent units.
        margin.setMargins(20, 20, 20,20);
        btn.setLayoutParams(margin);

        btn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                hideKeyboard();
                int currentSectionTag = Integer.parseInt(openSection.getTag()+"");
                Log.e("Tag of this fullChildsection is:", ""+currentSectionTag);
                // Stays true until the first failing field. Only that first failure records
                // openSection in postData and becomes the scroll target; later failures are still
                // highlighted.
                boolean verificationVar = true;
                String sketchTagVal = "";
                View firstviewNeedsToScroll = null;
                // Highlight every mandatory field of the section that is still empty.
                for(int childCount=0;childCount < fullChildSection.getChildCount();childCount++){
                    View childSection = fullChildSection.getChildAt(childCount);
                    if(childSection.getVisibility() == View.VISIBLE && childSection instanceof RelativeLayout){
                        RelativeLayout requireLayout = (RelativeLayout)childSection;
                        Log.e("Tag of this Relative is:", ""+requireLayout.getTag());
                        JSONObject tagObj = (JSONObject) requireLayout.getTag();
                        MyEntry<String,String> selectedFilterItem = buildFilterEntry(tagObj);
                        boolean isFilled;
                        try {
                            // If the tag has no readable isMandatory, the field counts as not
                            // filled.
                            isFilled = !tagObj.getBoolean("isMandatory") || selectedFilterItem != null;
                        } catch (Exception e) {
                            e.printStackTrace();
                            isFilled = false;
                        }

                        if(isFilled){
                            requireLayout.setBackgroundColor(getResources().getColor(R.color.white));
                        } else {
                            requireLayout.setBackgroundColor(getResources().getColor(R.color.mdtryhighlight));
                            // Only the presence of the sketchTag key matters here. The checks for
                            // price and for non-mandatory fields further down read it back with
                            // containsKey.
                            errorMessages.put(tagObj.optString("sketchTag"), "");
                            Log.e("HLK", tagObj.optString("sketchTag"));
                            if(verificationVar) {
                                try {
                                    postData.put("openSection", ""+currentSectionTag);
                                    Log.e("continue openSection", ""+currentSectionTag);
                                } catch (Exception e2) {
                                    e2.printStackTrace();
                                }
                                firstviewNeedsToScroll = childSection;
                            }
                            verificationVar = false;
                        }
                    }
                    else if(childSection instanceof LinearLayout){
                        LinearLayout requireLayout = (LinearLayout)childSection;

                        Log.e("Tag of this Linear is:", ""+requireLayout.getTag());
                        if(requireLayout.getTag() != null) {

                            try {
                                JSONObject tagObj = (JSONObject) requireLayout.getTag();

                                // When both keys exist, "type" wins over "fieldtype".
                                String fieldtype = tagObj.has("type") ? tagObj.getString("type") : tagObj.getString("fieldtype");
                                View retrieveView;
                                switch (fieldtype) {
                                    case "TextFieldWithSwitch":
                                        String etEnterText = "";
                                        try {
                                            retrieveView = requireLayout.findViewWithTag("edtntesval");
                                            if(retrieveView != null) {
                                                etEnterText = ""+((EditText) retrieveView).getText();
                                            }
                                            sketchTagVal = tagObj.getString("sketchTag");
                                            Log.e("#"+sketchTagVal, etEnterText);
                                            if(tagObj.getBoolean("isMandatory")) {

                                                if (fieldtype.equalsIgnoreCase("TextFieldWithSwitch")) {
                                                    //A checked switch skips the error check.
                                                    if (!((Switch) requireLayout.findViewById(R.id.swtedtbased)).isChecked()) {
                                                        if (etEnterText.trim().length() == 0
                                                                || ("price".equalsIgnoreCase(sketchTagVal) && errorMessages.containsKey(sketchTagVal))) {
                                                            requireLayout.setBackgroundColor(getResources().getColor(R.color.mdtryhighlight));
                                                            errorMessages.put(sketchTagVal, "");
                                                            Log.e("HLK", sketchTagVal);

                                                            if (verificationVar) {
                                                                try {
                                                                    postData.put("openSection", "" + currentSectionTag);
                                                                    Log.e("LinearLayout openSection", "" + currentSectionTag);
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                }
                                                                firstviewNeedsToScroll = childSection;
                                                            }
                                                            verificationVar = false;
                                                        } else {
                                                            requireLayout.setBackgroundColor(getResources().getColor(R.color.white));
                                                        }
                                                    } else {
                                                        requireLayout.setBackgroundColor(getResources().getColor(R.color.white));
                                                    }

                                                } else if (etEnterText.trim().length() == 0) {
                                                    requireLayout.setBackgroundColor(getResources().getColor(R.color.mdtryhighlight));
                                                    errorMessages.put(sketchTagVal, "");
                                                    Log.e("HLK", sketchTagVal);

                                                    if (verificationVar) {
                                                        try {
                                                            postData.put("openSection", "" + currentSectionTag);
                                                            Log.e("Linearlayout else openSection", "" + currentSectionTag);
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                        firstviewNeedsToScroll = childSection;
                                                    }
                                                    verificationVar = false;
                                                } else {
                                                    requireLayout.setBackgroundColor(getResources().getColor(R.color.white));
                                                }
                                            } else {
                                                // A non-mandatory field stays highlighted while its
                                                // sketchTag has an error entry. This branch never
                                                // clears that entry.
                                                if(errorMessages.containsKey(sketchTagVal)){
                                                    requireLayout.setBackgroundColor(getResources().getColor(R.color.mdtryhighlight));
                                                    Log.e("HLK", sketchTagVal);
                                                    if (verificationVar) {
                                                        try {
                                                            postData.put("openSection", "" + currentSectionTag);
                                                            Log.e("Linearlayout else openSection", "" + currentSectionTag);
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                        firstviewNeedsToScroll = childSection;
                                                    }
                                                    verificationVar = false;
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                    case "NormalCelltwoRadioGroup":
                                        // Flags the field only when showRegisterNumber is true and
                                        // registerNumber is present as JSONObject.NULL. A missing
                                        // key passes.
                                        if (postData.optBoolean("showRegisterNumber", false)
                                                && postData.has("registerNumber")
                                                && JSONObject.NULL == postData.get("registerNumber")) {

                                            sketchTagVal = tagObj.getString("sketchTag");
                                            requireLayout.setBackgroundColor(getResources().getColor(R.color.mdtryhighlight));
                                            errorMessages.put(sketchTagVal, "");
                                            Log.e("HLK", sketchTagVal);
                                            if (verificationVar) {
                                                try {
                                                    postData.put("openSection", "" + currentSectionTag);
                                                    Log.e("Linearlayout else openSection", "" + currentSectionTag);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                firstviewNeedsToScroll = childSection;
                                            }
                                            verificationVar = false;
                                        } else {
                                            errorMessages.remove(sketchTagVal);
                                        }
                                        break;
                                    case "NormalTextFieldCell":
                                    case "NormalTextFieldWithValueCell":
                                    case "NormalTextViewCell":

                                        String enteredText = "";
                                        retrieveView = requireLayout.findViewWithTag("etntevale");
                                        if (retrieveView != null && !fieldtype.equalsIgnoreCase("TextFieldWithSwitch")) {
                                            enteredText = "" + ((EditText) retrieveView).getText();
                                        }

                                        sketchTagVal = tagObj.getString("sketchTag");
                                        Log.e("#" + sketchTagVal, enteredText);

                                        if (tagObj.getBoolean("isMandatory")) {
                                            if (enteredText.trim().length() == 0) {
                                                requireLayout.setBackgroundColor(getResources().getColor(R.color.mdtryhighlight));
                                                errorMessages.put(sketchTagVal, "");
                                                Log.e("HLK", sketchTagVal);

                                                if (verificationVar) {
                                                    try {
                                                        postData.put("openSection", "" + currentSectionTag);
                                                        Log.e("Linearlayout else openSection", "" + currentSectionTag);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                    firstviewNeedsToScroll = childSection;
                                                }
                                                verificationVar = false;
                                            } else {
                                                requireLayout.setBackgroundColor(getResources().getColor(R.color.white));
                                            }
                                        } else {
                                            if(errorMessages.containsKey(sketchTagVal)){
                                                requireLayout.setBackgroundColor(getResources().getColor(R.color.mdtryhighlight));
                                                Log.e("HLK", sketchTagVal);
                                                if (verificationVar) {
                                                    try {
                                                        postData.put("openSection", "" + currentSectionTag);
                                                        Log.e("Linearlayout else openSection", "" + currentSectionTag);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                    firstviewNeedsToScroll = childSection;
                                                }
                                                verificationVar = false;
                                            }
                                        }
                                        break;
                                    case "tofrompicker":
                                        sketchTagVal = tagObj.getString("sketchTag");
                                        Log.e("#" + sketchTagVal, "");
                                        // Here continue skips to the next child of the for loop,
                                        // not just out of the switch. A mandatory picker is
                                        // flagged every time it is reached.
                                        if (!tagObj.getBoolean("isMandatory")) {
                                            continue;
                                        }
                                        requireLayout.setBackgroundColor(getResources().getColor(R.color.mdtryhighlight));
                                        errorMessages.put(sketchTagVal, "");
                                        Log.e("HLK", sketchTagVal);

                                        if (verificationVar) {
                                            try {
                                                postData.put("openSection", "" + currentSectionTag);
                                                Log.e("Linearlayout else openSection", "" + currentSectionTag);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            firstviewNeedsToScroll = childSection;
                                        }
                                        verificationVar = false;
                                        break;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }else if(childSection instanceof ExpandableHeightGridView){
                        // With no images, a non-purchase ad expands and highlights the image
                        // section. With images, a non-empty description must be a video URL; if it
                        // is not, a toast is shown.
                        if(imageAdapter.getCount() == 0 && !adType.equalsIgnoreCase("purchase")){
                            ((ImageView) imageHeader.getChildAt(2)).setImageResource(R.drawable.up_arrow);
                            imageChildSection.setVisibility(View.VISIBLE);
                            imageChildSection.setBackgroundColor(getResources().getColor(R.color.mdtryhighlight));
                            imageChildSection.findViewById(R.id.llonlyvideosection).setBackgroundColor(getResources().getColor(R.color.white));
                        } else if(videoUrlEdit.getText().length() > 0){
                            if(!Utility.isVideoUrl(videoUrlEdit.getText().toString().trim())) {
                                Toast.makeText(getApplicationContext(), getString(R.string.error_invalid_videourl), Toast.LENGTH_SHORT).show();
                                imageChildSection.findViewById(R.id.llonlyvideosection).setBackgroundColor(getResources().getColor(R.color.mdtryhighlight));
                                imageChildSection.setBackgroundColor(getResources().getColor(R.color.white));
                            } else {
                                continue;
                            }
                        } else {
                            ((ImageView) imageHeader.getChildAt(2)).setImageResource(R.drawable.down_arrow);
                            imageChildSection.setVisibility(View.GONE);
                            imageChildSection.setBackgroundColor(getResources().getColor(R.color.white));
                            imageChildSection.findViewById(R.id.llonlyvideosection).setBackgroundColor(getResources().getColor(R.color.white));
                            // The "true" content description is used as a flag on
                            // imageHeader.
                            imageHeader.setContentDescription("true");
                            continue;
                        }
                        // Reached only on the two error paths above. It ends the click early, so
                        // no section is opened and the submit button is not updated.
                        return;
                    }

                }

                if(!verificationVar) {
                    ImageView imgView = (ImageView)openSection.getChildAt(0);
                    imgView.setImageResource(R.drawable.deselectedtick);
                    imgView.setContentDescription("false");
                    ((TextView)openSection.getChildAt(1)).setTextColor(getResources().getColor(R.color.graytext));

                    scrollToView(firstviewNeedsToScroll);
                }else {
                    openSection.requestFocus();
                    try {
                        TextView headerTitle = (TextView)openSection.getChildAt(1);
                        Bundle params = new Bundle();
                        // The step number is the tag plus one when this is the last section, when
                        // the header is the basic-info title, or when the footer is visible.
                        // Otherwise it is the tag itself. For example, tag 2 with a visible footer
                        // logs "3. " followed by the header text.
                        params.putString("post_ad_step", ""+(isLastSection?currentSectionTag+1:(headerTitle.getText().toString().equalsIgnoreCase(getResources().getString(R.string.pattlbscinfo))?currentSectionTag+1:(sailHeader.getVisibility() == View.VISIBLE?(currentSectionTag+1):currentSectionTag))) +". "+headerTitle.getText().toString());

                        MyApplication.logFirebaseEvent(adMode, params);
                    } catch (Exception e){e.printStackTrace();}

                    animateSection(fullChildSection.getId(),200,35,openSection);

                    if(!isLastSection) {
                        ImageView imgView = (ImageView) openSection.getChildAt(0);
                        imgView.setImageResource(R.drawable.selectedtick);
                        imgView.setContentDescription("true");
                    }
                    ((TextView) openSection.getChildAt(1)).setTextColor(getResources().getColor(R.color.black));
                    openSection.setContentDescription("true");

                    int currentChild = Integer.parseInt("" + openSection.getTag());

                    Log.e("Current section",""+currentChild);
                    // Looks for the next section after this one whose field list is visible. The
                    // container index i is stored as openSection, so container indices and section
                    // tags must stay aligned.
                    for(int i=currentChild+1;i<sectionsContainer.getChildCount();i++){
                        View v1 = sectionsContainer.getChildAt(i);
                        if(v1 instanceof RelativeLayout){

                            RelativeLayout mainSection = (RelativeLayout)v1;
                            if(mainSection.getChildAt(1).getVisibility() == View.VISIBLE){
                                LinearLayout openNext = (LinearLayout)mainSection.getChildAt(1);
                                if(!isLastSection) {
                                    openNext.setContentDescription("true");
                                    // Records the completed section by its tag. The last section
                                    // is never recorded here.
                                    sectionComplete.put(currentChild, true);
                                }
                                // performClick is used only when the next section's header row is
                                // hidden, so a section whose header is already showing is not
                                // toggled.
                                if(((LinearLayout)mainSection.getChildAt(0)).getVisibility() != View.VISIBLE){
                                    openNext.performClick();
                                    try {
                                        postData.put("openSection", "" + i);
                                        Log.e("verification openSection", ""+currentSectionTag);
                                    } catch (Exception e2) {
                                        e2.printStackTrace();
                                    }
                                }
                                openNext.requestFocus();
                                scrollToView(openNext);
                                Log.e("Opened next section",""+i);
                                break;
                            }
                        }
                    }
                }

                // Submit is enabled only once section 1 has been completed and isValidForPost()
                // passes.
                submitButton.setEnabled(sectionComplete.get(1).equals(true)&&isValidForPost()?true:false);
            }
        });

        fullChildSection.addView(btn);
    }


    /**
     * Appends a newly picked image with id "-1" and order imageCount. Its name is imageCount,
     * "_NVIMG_" and the current time as yyyyMMdd_HHmmss, e.g. "3_NVIMG_" plus that stamp. Two
     * images added in the same second with the same count get the same name.
     */
    private void addImageItem(String newImagePath, int imageCount) {
        SimpleDateFormat dateformat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String nvImgNameRef = imageCount+"_NVIMG_"+dateformat.format(new Date());
        JSONObject img = new JSONObject();
        try {
            img.put("id", "-1");
            img.put("ord",imageCount);
            img.put("orig_name", nvImgNameRef);
        } catch (Exception e) {
            e.printStackTrace();
        }
        imageAdapter.imageItems.add(new ImageItem(newImagePath, img,nvImgNameRef));
        imageAdapter.notifyDataSetChanged();


        // Greys out the add button at the limit. With maxImages still at its default 0, the button
        // is disabled after the first image.
        if(imageAdapter.imageItems.size() >= maxImages){
            addImageButton.setEnabled(false);
            addImageButton.setClickable(false);
            addImageButton.setTextColor(getResources().getColor(R.color.inactive));
        } else {
            addImageButton.setEnabled(true);
            addImageButton.setClickable(true);
            addImageButton.setTextColor(getResources().getColor(R.color.bkg_sms));
        }
    }



    /**
     * Adds a button that merges the pending sailData with the current sails into postData's
     * "sails", then adds one removable row per sail.
     */
    private void addSailSection(JSONObject optJSONObject, LinearLayout sailContainer) {
        Button btn = (Button) inflater.inflate(R.layout.btnadpostctnue, null);

        try {
            // The button label always uses the Finnish name, unlike the cells, which use
            // locale_code.
            btn.setText(optJSONObject.getString("name_fi"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        ViewGroup.MarginLayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // setMargins takes pixels, so this spacing scales with screen density.
        llp.setMargins(20, 20, 20, 20);
        btn.setLayoutParams(llp);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                JSONObject sailObj = new JSONObject();


                try {
                    // A present but non-numeric value makes getInt throw. The catch below then
                    // abandons the whole save.
                    if (sailData.has("sailType") && sailData.getString("sailType") != null) {
                        sailObj.put("sailType", sailData.getInt("sailType"));
                    }

                    if (sailData.has("sailMake") && sailData.getString("sailMake") != null) {
                        sailObj.put("sailMake", sailData.getInt("sailMake"));
                    }

                    if (sailData.has("sailMaterial") && sailData.getString("sailMaterial") != null) {
                        sailObj.put("sailMaterial", sailData.getInt("sailMaterial"));
                    }

                    if (sailData.has("sailMfgYear") && sailData.getString("sailMfgYear") != null) {
                        sailObj.put("sailMfgYear", sailData.getInt("sailMfgYear"));
                    }

                    // This only runs when at least one sail field was chosen. The new sail goes
                    // first in the array, followed by every sail already in the list. Example:
                    // sailData with a type plus two existing sails gives three entries.
                    if (sailObj.length() > 0) {
                        JSONArray arr = new JSONArray();
                        arr.put(sailObj);
                        JSONObject dataObj1;

                        for (int i = 0; i < sails.size(); i++) {
                            dataObj1 = new JSONObject();
                            // A value of 0 or less counts as unset and is left out. A sail with no
                            // set fields still adds an empty object.
                            if (sails.get(i).getSailTypeId() > 0)
                                dataObj1.put("sailType", sails.get(i).getSailTypeId());
                            if (sails.get(i).getMakeId() > 0)
                                dataObj1.put("sailMake", sails.get(i).getMakeId());
                            if (sails.get(i).getMaterialId() > 0)
                                dataObj1.put("sailMaterial", sails.get(i).getMaterialId());
                            if (sails.get(i).getMfgYear() > 0)
                                dataObj1.put("sailMfgYear", sails.get(i).getMfgYear());
                            arr.put(dataObj1);
                        }//for

                        JSONObject sailObjectNew = new JSONObject();
                        sailObjectNew.put("sails", arr);
                        postData.put("sails", arr);
                        saveDraft(sailObjectNew);
                        sailData = new JSONObject();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        sailContainer.addView(btn);

        try {
            JSONObject dataObj;

            JSONArray arr = new JSONArray();
            for (int i = 0; i < sails.size(); i++) {
                final LinearLayout lyt = (LinearLayout) inflater.inflate(R.layout.selsailrow, null);
                TextView tv = (TextView) lyt.findViewById(R.id.tvsailnm);
                // Each sail records its original position, and the remove control carries the same
                // number as its tag. Removal matches on this stored index, not the list position,
                // because positions shift after earlier removals. Example: after sail 0 is
                // removed, the row tagged "2" still finds its sail, now at position 1.
                sails.get(i).setIndex(i);
                dataObj = new JSONObject();
                if (sails.get(i).getSailTypeId() > 0)
                    dataObj.put("sailType", sails.get(i).getSailTypeId());
                if (sails.get(i).getMakeId() > 0)
                    dataObj.put("sailMake", sails.get(i).getMakeId());
                if (sails.get(i).getMaterialId() > 0)
                    dataObj.put("sailMaterial", sails.get(i).getMaterialId());
                if (sails.get(i).getMfgYear() > 0)
                    dataObj.put("sailMfgYear", sails.get(i).getMfgYear());
                arr.put(dataObj);

                tv.setText(sails.get(i).getDescription());
                final TextView tvRmv = (TextView) lyt.findViewById(R.id.tvrmvrow);
                tvRmv.setTag("" + i);
                tvRmv.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View v) {
                        try {
                            int index = Integer.parseInt("" + v.getTag());
                            for (int n = 0; n < sails.size(); n++) {
                                if (sails.get(n).getIndex() == index) {
                                    sails.remove(n);
                                    break;
                                }
                            }

                            // The row is found as the grandparent of the remove control, so the
                            // control must stay nested exactly two levels inside the selsailrow
                            // layout.
                            View parent = (View) v.getParent().getParent();
                            sailContainer.removeView(parent);
                            JSONObject sailObjectNew = new JSONObject();
                            JSONArray sailsNew = new JSONArray();
                            JSONObject dataObj;
                            for (int i = 0; i < sails.size(); i++) {
                                dataObj = new JSONObject();
                                if (sails.get(i).getSailTypeId() > 0)
                                    dataObj.put("sailType", sails.get(i).getSailTypeId());
                                if (sails.get(i).getMakeId() > 0)
                                    dataObj.put("sailMake", sails.get(i).getMakeId());
                                if (sails.get(i).getMaterialId() > 0)
                                    dataObj.put("sailMaterial", sails.get(i).getMaterialId());
                                if (sails.get(i).getMfgYear() > 0)
                                    dataObj.put("sailMfgYear", sails.get(i).getMfgYear());
                                sailsNew.put(dataObj);

                            }

                            // An empty list is stored as JSON null, not an empty array, both in
                            // postData and in the saved sketch.
                            if (sailsNew.length() > 0)
                                postData.put("sails", sailsNew);
                            else {
                                postData.put("sails", JSONObject.NULL);
                            }

                            sailObjectNew.put("sails", sailsNew.length() > 0 ? sailsNew : JSONObject.NULL);

                            // The removal time becomes the activity's timestamp before the sketch
                            // is saved.
                            Date date = new Date();
                            timestamp = date.getTime();

                            saveSketchAt(sailObjectNew, true, timestamp);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });

                sailContainer.addView(lyt);
            }//for

            // The same empty-to-null rule applies when the section is first built.
            if (arr.length() > 0) {
                postData.put("sails", arr);
            } else {
                postData.put("sails", JSONObject.NULL);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }//addSailSection



    /**
     * Returns setFieldText's result. started is true when the field is optional, including engine
     * fields with no engine.
     */
    private boolean addNormalCell(JSONObject optJSONObject, LinearLayout cellContainer) {
        final RelativeLayout rlt = (RelativeLayout) inflater.inflate(R.layout.normalcell, null);
        TextView tv = (com.rey.material.widget.TextView) rlt.findViewById(R.id.tvncttl);
        String sketchTag = null;

        try {
            sketchTag = optJSONObject.getString("sketchTag");
        } catch (Exception e) {
            e.printStackTrace();
        }

        boolean started = false;

        try {

            String name = optJSONObject.getString("name_" + getString(R.string.locale_code));

            // Because && binds tighter than ||, only the country field depends on currentUserType being
            // "d"; region and town are made optional for every ad. The flag is written into the
            // descriptor itself, and that descriptor is later stored as the row's tag.
            if((currentUserType.equalsIgnoreCase("d") && optJSONObject.getString("sketchTag").equalsIgnoreCase("country")) || optJSONObject.getString("sketchTag").equalsIgnoreCase("region")  || optJSONObject.getString("sketchTag").equalsIgnoreCase("town"))
            {
              optJSONObject.put("isMandatory", false);
            }
            // optBoolean gives false when hasEngine is absent, so the engine fields are optional
            // unless hasEngine is explicitly true.
            if ((sketchTag.equalsIgnoreCase("engineMake") || sketchTag.equalsIgnoreCase
                    ("engineType") || sketchTag.equalsIgnoreCase("engineStroke") || sketchTag.equalsIgnoreCase("engineFuelType")) && !postData.optBoolean("hasEngine")) {
                optJSONObject.put("isMandatory", false);
                started = true;
            }

            if (optJSONObject.getBoolean("isMandatory")) {
                // The span covers only index 0, so just the leading asterisk is coloured.
                tv.setText("*" + name, BufferType.SPANNABLE);
                Spannable spannable = (Spannable) tv.getText();
                spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.draftred)), 0, 1,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            } else {
                started = true;
                tv.setText(name);
            }

            rlt.setTag(optJSONObject);
            rlt.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onDialogItemClicked(rlt);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

        TextView tvdata = (TextView) rlt.findViewById(R.id.tvncsbttl);

        //disable boatType and make selection when the ad is not a sketch
        if (sketchTag.equalsIgnoreCase("boatType") || sketchTag.equalsIgnoreCase("make")) {
            // A null currentAdId keeps the cell enabled. This must run after the click listener
            // is set, or that listener would come back.
            if (currentAdId != null && !currentAdId.startsWith("sketch-")) {
                tvdata.setTextColor(getResources().getColor(R.color.graytext));
                tv.setAlpha(0.5f);
                tvdata.setAlpha(0.5f);
                rlt.setOnClickListener(null);
            }
        }

        boolean sett = setFieldText(started, sketchTag, tvdata);

        // errorMessages is used here without a null check, so it must be set before cells are
        // built.
        if (errorMessages.containsKey(sketchTag)) {
            rlt.setBackgroundColor(getResources().getColor(R.color.mdtryhighlight));
        }

        cellContainer.addView(rlt);
        return sett;
    }


    /**
     * Shows sketchTag + "From" and sketchTag + "To" as "from - to". Returns true only when both
     * are non-blank.
     */
    private boolean addDateRangeCell(JSONObject optJSONObject, LinearLayout detailsSubContainer) {
        final RelativeLayout rlt = (RelativeLayout) inflater.inflate(R.layout.normalcell, null);

        TextView tv = (com.rey.material.widget.TextView) rlt.findViewById(R.id.tvncttl);
        TextView tvdata = (com.rey.material.widget.TextView) rlt.findViewById(R.id.tvncsbttl);

        String sketchTag = null;
        boolean started = false;
        try {
            sketchTag = optJSONObject.getString("sketchTag");

            String name = optJSONObject.getString("name_" + getString(R.string.locale_code));


            if (optJSONObject.getBoolean("isMandatory")) {
                tv.setText("*" + name, BufferType.SPANNABLE);
                Spannable spannable = (Spannable) tv.getText();
                spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.draftred)), 0, 1,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            } else {
                tv.setText(name);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            String fromValue = null, toValue = null;
            // A missing key and JSON null both read as empty. Example: From "2005" with no To
            // shows "2005 - " and leaves started false.
            if (postData.has(sketchTag + "From") && JSONObject.NULL != postData.get(sketchTag + "From")) {
                fromValue = postData.optString(sketchTag + "From", "");
            } else {
                fromValue = "";
            }
            if (postData.has(sketchTag + "To") && JSONObject.NULL != postData.get(sketchTag + "To")) {
                toValue = postData.optString(sketchTag + "To", "");
            } else {
                toValue = "";
            }

            if (toValue.trim().isEmpty() && fromValue.trim().isEmpty()) {
                tvdata.setText("");
            } else {
                tvdata.setText(fromValue.trim() + " - " + toValue.trim());
            }

            if (!toValue.trim().isEmpty() && !fromValue.trim().isEmpty())
                started = true;

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The displayed range is stored under sketchTag + "_name", even when it is empty.
            postData.put(sketchTag + "_name", tvdata.getText().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.c("keyname is ", " " + sketchTag);
        // Grouping is (From and To) or yearModel, so a yearModel error highlights every date range
        // cell. Concatenating a missing map entry with "" yields "null", which is why that text is
        // filtered below.
        if (errorMessages != null && (errorMessages.containsKey(sketchTag + "From") &&
                errorMessages.containsKey(sketchTag + "To") || errorMessages.containsKey("yearModel"))) {
            Log.c("keyname is ", "" + sketchTag);
            rlt.setBackgroundColor(getResources().getColor(R.color.mdtryhighlight));
            android.widget.TextView errorView = (android.widget.TextView) rlt.findViewById(R.id.txterrmsg);
            String errorMsg = "" + errorMessages.get(sketchTag);
            if (errorView != null && errorMsg != null && errorMsg.trim().length() > 0 && !errorMsg.equalsIgnoreCase("null")) {
                errorView.setVisibility(View.GONE);
                errorView.setText("" + errorMessages.get(sketchTag));
            }
        }
        rlt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onDialogItemClicked(rlt);
            }
        });
        rlt.setTag(optJSONObject);
        detailsSubContainer.addView(rlt);
        return started;
    }//addDateRangeCell


    /**
     * Returns true when the field is optional or already has a stored value.
     */
    private boolean addTextFieldCell(final JSONObject optJSONObject, final LinearLayout detailsContainer) {

        final LinearLayout lyt1 = (LinearLayout) inflater.inflate(R.layout.normalscrolledtfield, detailsContainer, false);
        TextView tv = (TextView) lyt1.findViewById(R.id.tvntettl);
        final android.widget.EditText et = (android.widget.EditText) lyt1.findViewWithTag("etntevale");
        boolean started = false;
        String sketchTag = "";

        try {
            sketchTag = optJSONObject.getString("sketchTag");

            String name = optJSONObject.getString("name_" + getString(R.string.locale_code));

            if (optJSONObject.getBoolean("isMandatory")) {

                tv.setText("*" + name, BufferType.SPANNABLE);
                Spannable spannable = (Spannable) tv.getText();
                spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.draftred)), 0, 1,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            } else {
                started = true;
                tv.setText(name);

            }

            if (postData.has(sketchTag) && postData.get(sketchTag) != JSONObject.NULL) {
                // Stored decimals are shown with a comma, e.g. 12.5 appears as 12,5.
                et.setText(postData.getString(sketchTag).replace(".", ","));
                if (!started)
                    started = true;
            }
            // Any tag containing "description", in any case, becomes a multi-line field.
            if (sketchTag.toLowerCase().contains("description")) {
                et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                et.setLines(5);
                et.setMaxLines(7);
                // let the multi-line field scroll inside the scroll view until the touch ends
                et.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        scrollView.requestDisallowInterceptTouchEvent(true);
                        int action = event.getAction();
                        switch (action & MotionEvent.ACTION_MASK) {
                            case MotionEvent.ACTION_UP:
                                scrollView.requestDisallowInterceptTouchEvent(false);
                                break;
                        }
                        // Returning false lets the android.widget.EditText still handle the touch itself.
                        return false;
                    }
                });
            }
            if (optJSONObject.has("placeholder_fi")) {
                et.setHint(optJSONObject.getString("placeholder_fi"));
                if (sketchTag.equalsIgnoreCase("nettPriceNote")) {
                    // The 200-character limit is applied only when the descriptor also has
                    // placeholder_fi.
                    InputFilter[] FilterArray;
                    FilterArray = new InputFilter[1];
                    FilterArray[0] = new InputFilter.LengthFilter(200);
                    et.setFilters(FilterArray);
                }
                if (sketchTag.equalsIgnoreCase("description")) {
                    if (adType.equalsIgnoreCase(Utility.purchaseValue)) {
                        // If the descriptor lacks placeholder_fi_p or placeholder_fi_r, this
                        // throws and the focus listener below is never attached.
                        String placeholder = optJSONObject.getString("placeholder_fi_p");
                        et.setHint(placeholder);
                    } else if (adType.equalsIgnoreCase(Utility.forRentValue)) {
                        String placeholder = optJSONObject.getString("placeholder_fi_r");
                        et.setHint(placeholder);
                    }
                }
            }

            final String tag = sketchTag;
            et.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Both gaining and losing focus mark the form as changed.
                    hasChanges = true;
                    if (!hasFocus) {

                        JSONObject dataObj = new JSONObject();
                        try {
                            // Whitespace-only input counts as empty. The key is removed from
                            // postData and an explicit JSON null is saved to the draft.
                            if (("" + et.getText()).trim().length() > 0) {
                                dataObj = putNumericOrString(tag, "" + et.getText());
                                lyt1.setBackgroundColor(getResources().getColor(R.color.white));
                                if (errorMessages != null) {
                                    if (errorMessages.containsKey(tag)) {
                                        errorMessages.remove(tag);
                                    }
                                }
                            } else {
                                postData.remove(tag);
                                dataObj.put(tag, JSONObject.NULL);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The draft is saved on every focus loss, even when the text did not
                        // change.
                        saveDraftWithLocation(dataObj, true);
                    } else {
                        try {
                            // Puts the caret at the end of existing text when the field gains
                            // focus.
                            et.setSelection(et.getText().length());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        lyt1.setTag(optJSONObject);

        // sketchTag is "" here if the descriptor had none.
        if (errorMessages.containsKey(sketchTag)) {
            lyt1.setBackgroundColor(getResources().getColor(R.color.mdtryhighlight));
        }
        detailsContainer.addView(lyt1);
        return started;
    }

    /**
     * Builds one switch row from its definition, sets it from postData and wires a per-tag
     * listener that updates postData and saves a draft.
     */
    private void addSwitchCell(final JSONObject switchData, LinearLayout inSec) {

        LinearLayout layout = (LinearLayout) inflater.inflate(com.garvolix.galmetra.R.layout.switchcell, null);
        com.rey.material.widget.TextView tvSwitchCellName = (com.rey.material.widget.TextView) layout.findViewById(com.garvolix.galmetra.R.id.tvscnm);
        final Switch swtScOpt = (Switch) layout.findViewById(com.garvolix.galmetra.R.id.swtscopt);
        // The listener is cleared before the initial setChecked so that loading the stored value
        // neither marks changes nor saves a draft.
        swtScOpt.setOnCheckedChangeListener(null);

        String title;
        try {
            // A missing localized name or sketchTag throws here; the cell is still added, with no
            // title and no listener.
            title = switchData.getString("name_" + getString(com.garvolix.galmetra.R.string.locale_code));
            tvSwitchCellName.setText(title);
            final String sketchTag = switchData.getString("sketchTag");
            // The showPriceHistory switch displays the inverse of the stored value
            swtScOpt.setChecked("showPriceHistory".equalsIgnoreCase(sketchTag) ? !postData.optBoolean(sketchTag) : postData.optBoolean(sketchTag));

            Switch.OnCheckedChangeListener messageListener;
            if (sketchTag.equalsIgnoreCase("hasEngine")) {
                messageListener = new Switch.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(Switch view, boolean checked) {
                        try {
                            // Only the changed keys go into draftPost, so saveDraft receives a
                            // delta rather than the whole post.
                            JSONObject draftPost = new JSONObject();
                            if (checked) {
                                draftPost.put(sketchTag, true);
                                postData.put(sketchTag, true);
                            } else {
                                draftPost.put("twoEngine", JSONObject.NULL);
                                draftPost.put("engineMake", JSONObject.NULL);
                                draftPost.put("engineModel", JSONObject.NULL);
                                draftPost.put("engineModelSpecification", JSONObject.NULL);
                                draftPost.put("engineMfgYear", JSONObject.NULL);
                                draftPost.put("engPower", JSONObject.NULL);
                                draftPost.put("engineType", JSONObject.NULL);
                                draftPost.put("engineStroke", JSONObject.NULL);
                                draftPost.put("engineRig", JSONObject.NULL);
                                draftPost.put("engineFuelType", JSONObject.NULL);
                                draftPost.put("coolingType", JSONObject.NULL);
                                draftPost.put("engineHours", JSONObject.NULL);
                                draftPost.put("engineDescription", JSONObject.NULL);
                                draftPost.put(sketchTag, false);

                                postData.put("twoEngine", JSONObject.NULL);
                                postData.put("engineMake", JSONObject.NULL);
                                postData.put("engineModel", JSONObject.NULL);
                                postData.put("engineModelSpecification", JSONObject.NULL);
                                postData.put("engineMfgYear", JSONObject.NULL);
                                postData.put("engPower", JSONObject.NULL);
                                postData.put("engineType", JSONObject.NULL);
                                postData.put("engineStroke", JSONObject.NULL);
                                postData.put("engineRig", JSONObject.NULL);
                                postData.put("engineFuelType", JSONObject.NULL);
                                postData.put("coolingType", JSONObject.NULL);
                                postData.put("engineHours", JSONObject.NULL);
                                postData.put("engineDescription", JSONObject.NULL);
                                postData.put(sketchTag, false);
                                if (errorMessages != null) {
                                    errorMessages.remove("engineMake");
                                    errorMessages.remove("engineType");
                                }
                            }
                            saveDraft(draftPost);

                            // After the first change this switch fires no listener, so later
                            // toggles of this view save nothing.
                            view.setOnCheckedChangeListener(null);
                            validateEngineSection();
                            Log.e("SwitchTag Not available:", sketchTag);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                };

                swtScOpt.setOnCheckedChangeListener(messageListener);
            } else if (sketchTag.equalsIgnoreCase("showExactLocation")) {
                messageListener = new Switch.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(final Switch view, boolean checked) {
                        hasChanges = true;
                        JSONObject draftPost = new JSONObject();
                        if (checked) {
                            try {
                                postData.put(sketchTag, true);
                                draftPost.put(sketchTag, true);
                                view.setOnCheckedChangeListener(null);
                                // The street address defaults to the user's address only when it
                                // is absent or JSON null, so an address already entered is kept.
                                if ("showExactLocation".equalsIgnoreCase(sketchTag) && (!postData.has("streetAddress") || (postData.has("streetAddress") && JSONObject.NULL == postData.get("streetAddress")))) {
                                    postData.put("streetAddress", currentUser.address);
                                }
                                updateLocationSection();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                postData.put(sketchTag, false);
                                draftPost.put(sketchTag, false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Turning the option off hides the address row and removes
                            // streetAddress locally, but the draft records only
                            // showExactLocation=false, not a null address.
                            ArrayList<String> listOfTags = new ArrayList<String>();
                            listOfTags.add("streetAddress");
                            hideRowsByTags(inSec, listOfTags);
                            postData.remove("streetAddress");
                            errorMessages.remove("streetAddress");
                        }
                        saveDraft(draftPost);
                    }
                };
                swtScOpt.setOnCheckedChangeListener(messageListener);
            } else if (sketchTag.equalsIgnoreCase("trailerIncluded")) {
                messageListener = new Switch.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(final Switch view, boolean checked) {
                        hasChanges = true;
                        JSONObject draftPost = new JSONObject();
                        try {
                            if(checked) {
                                postData.put(sketchTag, true);
                                draftPost.put(sketchTag, true);
                            } else {
                                // Excluding the trailer also clears trailerMake, so a stale make
                                // is not kept with trailerIncluded=false.
                                postData.put(sketchTag, false);
                                draftPost.put(sketchTag, false);
                                postData.put("trailerMake", JSONObject.NULL);
                                draftPost.put("trailerMake", JSONObject.NULL);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        view.setOnCheckedChangeListener(null);
                        updateInfoSection();
                        saveDraft(draftPost);
                    }
                };
                swtScOpt.setOnCheckedChangeListener(messageListener);

            } else if (sketchTag.equalsIgnoreCase("unused") || "twoEngine".equalsIgnoreCase(sketchTag) || "showPostingDate".equalsIgnoreCase(sketchTag)){
                messageListener = new Switch.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(final Switch view, boolean checked) {
                        hasChanges = true;
                        JSONObject draftPost = new JSONObject();
                        try {
                            if(checked) {
                                postData.put(sketchTag, true);
                                draftPost.put(sketchTag, true);
                            } else {
                                postData.put(sketchTag, false);
                                draftPost.put(sketchTag, false);
                            }
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                        view.setOnCheckedChangeListener(null);
                        updateInfoSection();
                        saveDraft(draftPost);
                    }
                };
                swtScOpt.setOnCheckedChangeListener(messageListener);
            } else if (sketchTag.equalsIgnoreCase("showPriceHistory")){
                // Without priceHistoryAllowed the value is stored as false, and because the switch shows the
                // inverse, it is drawn checked, then disabled and dimmed so it cannot be changed.
                if (sketchTag.equalsIgnoreCase("showPriceHistory") && !priceHistoryAllowed ) {
                    postData.put(sketchTag, false);
                    swtScOpt.setOnCheckedChangeListener(null);
                    swtScOpt.setEnabled(false);
                    swtScOpt.setChecked(true);
                    swtScOpt.setClickable(false);
                    swtScOpt.setFocusable(false);
                    swtScOpt.setAlpha(0.5f);
                    tvSwitchCellName.setTextColor(getResources().getColor(com.garvolix.galmetra.R.color.inactive));
                } else {
                    messageListener = new Switch.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(final Switch view, boolean checked) {
                            // This listener is only attached for showPriceHistory, so isShowHide
                            // is always true here: checked stores false and unchecked stores true,
                            // matching the inverted display.
                            boolean isShowHide = "showPriceHistory".equalsIgnoreCase(sketchTag);
                            hasChanges = true;
                            JSONObject draftPost = new JSONObject();
                            try {
                                if (checked) {
                                    postData.put(sketchTag, !isShowHide);
                                    draftPost.put(sketchTag, !isShowHide);
                                } else {
                                    postData.put(sketchTag, isShowHide);
                                    draftPost.put(sketchTag, isShowHide);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            saveDraft(draftPost);
                        }
                    };
                    swtScOpt.setOnCheckedChangeListener(messageListener);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Tapping the label toggles only an enabled switch, so the locked price-history switch
        // cannot be changed this way.
        tvSwitchCellName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(swtScOpt.isEnabled()) {
                    swtScOpt.toggle();
                }
            }
        });
        layout.setTag(switchData);
        inSec.addView(layout);

    }


    /**
     * Shows the value stored under the tip's sketchTag as HTML when present, otherwise the
     * localized tip title.
     */
    private void addTipCell(final JSONObject tipjson, LinearLayout inSec) {
        TextView tvTipText;
        LinearLayout layout = (LinearLayout) inflater.inflate(com.garvolix.galmetra.R.layout.tipcell, null);
        tvTipText = (TextView) layout.findViewById(com.garvolix.galmetra.R.id.tvtpnm);
        try{
            String sketchTag = tipjson.getString("sketchTag");
            if(postData.has(sketchTag)) {
                String value = postData.getString(sketchTag);
                Spanned spanned = Html.fromHtml(value);
                tvTipText.setText(spanned);
            } else {
                tvTipText.setText(tipjson.getString("name_" + getString(com.garvolix.galmetra.R.string.locale_code)));
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        layout.setTag(tipjson);
        inSec.addView(layout);
    }


    /**
     * Returns true when the field is optional or already has a value, and false for an empty
     * mandatory field.
     */
    private boolean addTextField(final JSONObject textFieldJson, final LinearLayout inSec) {
        LinearLayout layout = (LinearLayout) inflater.inflate(com.garvolix.galmetra.R.layout.normaltxtedtfield, inSec, false);
        TextView tvHeaderTtl = (TextView) layout.findViewById(com.garvolix.galmetra.R.id.tvntettl);
        final EditText etField = (EditText) layout.findViewWithTag("etntevale");
        TextView tvUnit = (TextView) layout.findViewById(com.garvolix.galmetra.R.id.tvntesub);
        boolean hasData = false;
        // Starts empty so that the error lookup after the try still runs if the definition cannot
        // be read.
        String sketchTag = "";
        try {
            sketchTag = textFieldJson.getString("sketchTag");
            String title = textFieldJson.getString("name_" + getString(com.garvolix.galmetra.R.string.locale_code));

            if (textFieldJson.has("unit")) {
                tvUnit.setText("" + textFieldJson.getString("unit"));
                tvUnit.setVisibility(View.VISIBLE);
            }
            if(!textFieldJson.getBoolean("isMandatory")) {
                tvHeaderTtl.setText(title);
                hasData = true;
            } else {
                tvHeaderTtl.setText("*" + title, TextView.BufferType.SPANNABLE);
                Spannable s = (Spannable) tvHeaderTtl.getText();
                // Only the leading asterisk, characters 0 to 1, is colored.
                s.setSpan(new ForegroundColorSpan(getResources().getColor(com.garvolix.galmetra.R.color.draftred)), 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                hasData = false;
            }

            if(postData.has(sketchTag) && postData.get(sketchTag) != JSONObject.NULL) {
                hasData = true;
                // A decimal point is shown as a comma, for example "12.5" becomes "12,5"; losing
                // focus normalizes the text the same way before saving.
                etField.setText(postData.getString(sketchTag).replace(".", ","));
            } else if ("streetAddress".equalsIgnoreCase(sketchTag)) {
                layout.setBackgroundColor(getResources().getColor(com.garvolix.galmetra.R.color.mdtryhighlight));
            }

            if (textFieldJson.has("inputType") && textFieldJson.getString("inputType").equalsIgnoreCase("Number")) {
                if (textFieldJson.has("minVal")) {
                    // Once minVal is present, maxVal and allowDecimalVal are required; a missing
                    // key throws and skips the rest of the setup, including the focus listener.
                    etField.setFilters(new InputFilter[]{new InputFilterMinMax(
                            textFieldJson.getString("minVal"),
                            textFieldJson.getString("maxVal"),
                            textFieldJson.getInt("allowDecimalVal")
                    )});
                }
            } else {
                if (sketchTag.equalsIgnoreCase("warrantyMonth") || sketchTag.equalsIgnoreCase("warrantyKm")) {
                    etField.setInputType(InputType.TYPE_CLASS_NUMBER);
                } else {
                    etField.setInputType(InputType.TYPE_CLASS_TEXT);
                }
            }
            if ((textFieldJson.has("dataType") && textFieldJson.getString("dataType").equalsIgnoreCase("integer"))) {
                DigitsKeyListener dl = DigitsKeyListener.getInstance("0123456789");
                etField.setKeyListener(dl);
            } else if ((textFieldJson.has("dataType") && textFieldJson.getString("dataType").equalsIgnoreCase("float"))) {
                // Both '.' and ',' are accepted because stored decimals are shown with a comma.
                DigitsKeyListener dl = DigitsKeyListener.getInstance("0123456789.,");
                etField.setKeyListener(dl);
            }
            if (textFieldJson.has("placeholder_fi")) {
                etField.setHint(textFieldJson.getString("placeholder_fi"));
                // This length limit is applied only when placeholder_fi is present.
                if (sketchTag.equalsIgnoreCase("nettPriceNote")) {
                    etField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
                }
            }
            // setFilters replaces any earlier filters, so these limits override a min/max filter
            // set above.
            if (sketchTag.equalsIgnoreCase("vin")) {
                etField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(30)});
            } else if (sketchTag.equalsIgnoreCase("warrantyDate") || "modelSpecification".equalsIgnoreCase(sketchTag) || "trailerMake".equalsIgnoreCase(sketchTag) ) {
                etField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
            }
            final String finalSketchTag = sketchTag;
            etField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    hasChanges = true;
                    if (!hasFocus) {
                        JSONObject jsonObject = new JSONObject();
                        etField.setText(etField.getText().toString().replace(".", ","));
                        try {
                            if (("" + etField.getText()).trim().length() > 0) {
                                jsonObject = putNumericOrString(finalSketchTag, "" + etField.getText());
                                layout.setBackgroundColor(getResources().getColor(com.garvolix.galmetra.R.color.white));
                            } else {
                                // An empty field removes the key locally and sends it to the draft
                                // as null.
                                layout.setBackgroundColor(getResources().getColor(com.garvolix.galmetra.R.color.white));
                                postData.remove(finalSketchTag);
                                jsonObject.put(finalSketchTag, JSONObject.NULL);
                                // An empty street address keeps its highlight and its error and
                                // returns without saving a draft.
                                if ("streetAddress".equalsIgnoreCase(finalSketchTag)) {
                                    layout.setBackgroundColor(getResources().getColor(com.garvolix.galmetra.R.color.mdtryhighlight));
                                    return;
                                }
                            }
                            if (errorMessages != null && errorMessages.containsKey(finalSketchTag)) {
                                errorMessages.remove(finalSketchTag);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        saveDraftWithLocation(jsonObject, true);
                    } else {
                        try{
                            // On focus the caret moves to the end of the existing text.
                            etField.setSelection(etField.getText().length());
                        } catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
        layout.setTag(textFieldJson);
        // errorMessages must be non-null here; a field with a pending error is highlighted when
        // built.
        if(errorMessages.containsKey(sketchTag)) {
            layout.setBackgroundColor(getResources().getColor(com.garvolix.galmetra.R.color.mdtryhighlight));
        }
        inSec.addView(layout);
        return hasData;
    }



    /**
     * Adds one numeric row for the template. Its switch, when on, stores 0 and clears the
     * companion flag. Both the input and the switch are tied to postData and draft saves.
     */
    private boolean addFieldRow(final JSONObject template, LinearLayout parent) {
        boolean isOptional = false;
        String sketch = "";
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.normaltxtedtswcfield, null);
        TextView labelView = (TextView) layout.findViewById(R.id.tvntettl);
        final EditText valueInput = (EditText) layout.findViewWithTag("edtntesval");
        TextView unitTextView = (TextView) layout.findViewById(R.id.tvntesub);
        TextView switchLabel = (TextView) layout.findViewById(R.id.swtchlbl);
        TextView taxInfoText = (TextView) layout.findViewById(R.id.tvtailbl);
        final Switch theSwitch = (Switch) layout.findViewById(R.id.swtedtbased);
        theSwitch.setOnCheckedChangeListener(null);
        android.widget.TextView errorText = (android.widget.TextView) layout.findViewById(R.id.txterrmsg);

        // Any exception below skips the remaining setup, including the listeners, but the row is
        // still tagged and added.
        try {
            sketch = template.getString("sketchTag");
            // Delivery cost uses the _dlr label keys when currentUserType is "D"; otherwise the label
            // comes from name_ plus the locale code.
            String label = sketch.equalsIgnoreCase("deliveryCost") && currentUserType.equalsIgnoreCase("D") ? template.getString("name_" + getString(R.string.locale_code) + "_dlr") : template.getString("name_" + getString(R.string.locale_code));
            if (!template.getBoolean("isMandatory")) {
                labelView.setText(label);
                isOptional = true;
            } else {
                // BufferType.SPANNABLE lets getText be cast to Spannable so that only the
                // asterisk, span 0 to 1, is coloured red.
                labelView.setText("*" + label, TextView.BufferType.SPANNABLE);
                Spannable spannable = (Spannable) labelView.getText();
                ForegroundColorSpan fcsRed = new ForegroundColorSpan(getResources().getColor(R.color.draftred));
                spannable.setSpan(fcsRed, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }

            //for deliveryCost
            String switchTagToUpdate = "";
            // A dealer-wide delivery cost replaces whatever postData held, so the check further
            // down reads the dealer's value. An empty or "0" cost is stored as 0, which later
            // turns the switch on.
            if (sketch.equalsIgnoreCase("deliveryCost") && currentUser.deliveryCostType.equalsIgnoreCase("dealerwide")) {
                if (currentUser.deliveryCost != null && currentUser.deliveryCost.length() > 0 && !currentUser.deliveryCost.equalsIgnoreCase("0")) {
                    valueInput.setText(("" + currentUser.deliveryCost).replace(".", ","));
                    postData.put(sketch, Integer.parseInt(currentUser.deliveryCost));
                } else {
                    valueInput.setText("");
                    postData.put(sketch, 0);
                }
            }

            // This is the value's companion flag in postData, isPriced for price and
            // isdeliveryCost for delivery cost.
            if (sketch.equalsIgnoreCase("price"))
                switchTagToUpdate = "isPriced";
            else if (sketch.equalsIgnoreCase("deliveryCost"))
                switchTagToUpdate = "isdeliveryCost";

            // In a purchase ad the price is an upper limit. The no-price switch and its texts are
            // hidden, and the label is replaced with a fixed mandatory one.
            if (adType.equalsIgnoreCase("purchase") && sketch.equalsIgnoreCase("price")) {
                theSwitch.setVisibility(View.GONE);
                taxInfoText.setVisibility(View.GONE);
                switchLabel.setVisibility(View.GONE);
                labelView.setText("*Hinta enintään", TextView.BufferType.SPANNABLE);
                Spannable spannable = (Spannable) labelView.getText();
                ForegroundColorSpan fcsRed = new ForegroundColorSpan(getResources().getColor(R.color.draftred));
                spannable.setSpan(fcsRed, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }

            // There are three stored states. A missing or null value shows an empty field with the
            // switch off, zero or less shows the switch on, and a positive value is shown with a
            // comma in place of a dot. The switch listener is attached only further down, so
            // setting its state here changes no data.
            if (postData.has(sketch) && postData.get(sketch) != JSONObject.NULL) {
                int i = postData.getInt(sketch);
                if (i > 0) {
                    valueInput.setText(postData.getString(sketch).replace(".", ","));
                    theSwitch.setCheckedImmediately(false);

                    // a price below 51 keeps its error mark unless the ad is for rent
                    if (!(sketch.equalsIgnoreCase("price") && postData.getInt(sketch) < 51 && !adType.equalsIgnoreCase("forrent"))) {
                        errorMessages.remove(sketch);
                    }

                } else {
                    valueInput.setText("");
                    theSwitch.setCheckedImmediately(true);
                }
            } else {
                valueInput.setText("");
                theSwitch.setCheckedImmediately(false);
            }
            // Only digits can be typed, and the filter built from the template's minVal, maxVal
            // and allowDecimalVal limits the value.
            valueInput.setInputType(InputType.TYPE_CLASS_NUMBER);
            valueInput.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
            valueInput.setFilters(new InputFilter[]{new InputFilterMinMax(template.getString("minVal"), template.getString("maxVal"), template.getInt("allowDecimalVal"))});

            final String finalSketch = sketch;
            final String finalSwitchTagToUpdate = switchTagToUpdate;
            valueInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    JSONObject dataToChange = new JSONObject();
                    hasChanges = true;
                    if (hasFocus) {
                        // Focusing the input turns the switch off. If it was on, the switch
                        // listener then sets the value to null until something is typed.
                        theSwitch.setChecked(false);
                    } else {
                        try {
                            if (("" + valueInput.getText()).trim().length() > 0) {
                                Long val = Long.parseLong(("" + valueInput.getText()).replace(",", "."));

                                // Outside rent ads a price below 51 is neither stored nor saved;
                                // the row is highlighted and its key kept in errorMessages.
                                if (finalSketch.equalsIgnoreCase("price") && val < 51 && !adType.equalsIgnoreCase("forrent")) {
                                    ((LinearLayout) valueInput.getParent().getParent()).setBackgroundColor(getResources().getColor(R.color.mdtryhighlight));
                                    errorMessages.put(finalSketch, "");
                                    return;
                                }

                                postData.put(finalSketch, val);
                                dataToChange.put(finalSketch, val);
                                postData.put(finalSwitchTagToUpdate, true);
                                dataToChange.put(finalSwitchTagToUpdate, true);
                                theSwitch.setChecked(false);
                                errorMessages.remove(finalSketch);
                            } else {
                                postData.remove(finalSketch);
                                dataToChange.put(finalSketch, JSONObject.NULL);
                                postData.put(finalSwitchTagToUpdate, false);
                                dataToChange.put(finalSwitchTagToUpdate, false);
                                // Turning the switch on runs its listener, which stores 0 with the
                                // flag false and saves the draft. A cleared field therefore ends
                                // up as an explicit zero rather than a missing key.
                                theSwitch.setChecked(true);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // A switch that is on has already saved through its own listener, so
                        // saving here as well would send the change twice.
                        if (!theSwitch.isChecked())
                            saveDraft(dataToChange);
                    }
                }
            });


            final LinearLayout finalLayout = layout;
            theSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(Switch view, boolean checked) {
                    JSONObject dataToChange = new JSONObject();
                    hasChanges = true;
                    if (checked) {
                        valueInput.setText("");
                        try {
                            valueInput.clearFocus();
                            // clearFocus can hand focus to another focusable view, possibly this
                            // input again. Its focus listener would then turn the switch back off,
                            // so focus is moved to the scroll view instead.
                            scrollView.requestFocusFromTouch();
                            postData.put(finalSketch, 0);
                            dataToChange.put(finalSketch, 0);
                            postData.put(finalSwitchTagToUpdate, false);
                            dataToChange.put(finalSwitchTagToUpdate, false);
                            finalLayout.setBackgroundColor(getResources().getColor(R.color.white));
                            hideKeyboard();
                            errorMessages.remove(finalSketch);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            if (("" + valueInput.getText()).trim().length() > 0) {
                                dataToChange.put(finalSketch, Integer.parseInt(("" + valueInput.getText())));
                                postData.put(finalSwitchTagToUpdate, true);
                                dataToChange.put(finalSwitchTagToUpdate, true);
                                errorMessages.remove(finalSketch);
                            } else {
                                valueInput.requestFocus();
                                showKeyboard();
                                dataToChange.put(finalSketch, JSONObject.NULL);
                                postData.put(finalSketch, JSONObject.NULL);
                                postData.put(finalSwitchTagToUpdate, false);
                                dataToChange.put(finalSwitchTagToUpdate, false);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // While the input keeps focus the value is still being typed; the focus
                    // listener saves the draft once focus leaves.
                    if (!valueInput.hasFocus())
                        saveDraft(dataToChange);
                }
            });

            switchLabel.setText(template.getString(sketch.equalsIgnoreCase("deliveryCost") && currentUserType.equalsIgnoreCase("D") ? "switchLabel_dlr" : "switchLabel"));
            switchLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A disabled switch, as for a dealer-wide delivery cost, cannot be toggled
                    // through its label either.
                    if (theSwitch.isEnabled())
                        theSwitch.toggle();
                }
            });

            if (!template.getString("unit").isEmpty()) {
                unitTextView.setText(template.getString("unit"));
            }

            //special handling for dealer's mandatory shipping cost, to disable it
            if (sketch.equalsIgnoreCase("deliveryCost") && currentUser.deliveryCostType.equalsIgnoreCase("dealerwide")) {
                valueInput.setFocusable(false);
                valueInput.setFocusableInTouchMode(false);
                valueInput.setEnabled(false);
                // The listener is dropped first so that forcing the switch state for a dealer-wide
                // cost neither writes to postData nor saves a draft.
                theSwitch.setOnCheckedChangeListener(null);
                theSwitch.setEnabled(false);
                if (postData.optString("deliveryCost", "").trim().length() > 0 && !postData.optString("deliveryCost", "").equalsIgnoreCase("0"))
                    theSwitch.setChecked(false);
                else
                    theSwitch.setChecked(true);
                theSwitch.setClickable(false);
                theSwitch.setFocusable(false);
                theSwitch.setAlpha(0.5f);
                switchLabel.setAlpha(0.5f);
                taxInfoText.setAlpha(0.5f);
                unitTextView.setAlpha(0.5f);
                labelView.setAlpha(0.5f);
                layout.setAlpha(0.5f);
            }
            // Fields already listed in errorMessages are highlighted as soon as the row is built.
            if (errorMessages.containsKey(sketch)) {
                layout.setBackgroundColor(getResources().getColor(R.color.mdtryhighlight));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        layout.setTag(template);
        parent.addView(layout);
        // false when a mandatory field is left without a value
        return (isOptional || (!theSwitch.isChecked() && ("" + valueInput.getText()).trim().length() <= 0)) ? isOptional : true;
    }




    private void showChoiceDialog(final RelativeLayout holderView) {
        try {
            // The row's tag carries the field template. If it cannot be read, jsonObjName and
            // currentSketchTag keep their earlier values.
            JSONObject go = (JSONObject) holderView.getTag();
            jsonObjName = go.getString("jsonobjName");
            currentSketchTag = go.getString("sketchTag");
        } catch (Exception e) {
            e.printStackTrace();
        }

        showDetailDialog(getResources().getString(R.string.merkkii));

        loadThread = new Thread(null, new Runnable() {
            public void run() {
                if (!loadThread.isInterrupted())
                    loadMakes();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The cancel button interrupts this thread; after a cancel the list is not
                        // filled and the progress view stays.
                        if (!loadThread.isInterrupted()) {
                            choiceAdapter = new SingleMakeChoiceListAdapter(AdNewPostActivity.this, R.layout.type_row, listItems);
                            if (jsonObjName.equalsIgnoreCase("make")) {
                                if (postData.has("make_name")) {
                                    try {
                                        selectedMakeName = postData.getString("make_name");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else
                                    selectedMakeName = "";
                                choiceAdapter.selectMake(selectedMakeName);
                            }
                            choiceList.setAdapter(choiceAdapter);
                            choiceAdapter.setSections(separators);
                            choiceAdapter.setItemLayoutId(R.layout.seprator);
                            choiceList.setFastScrollEnabled(true);
                            choiceList.setSelection(choiceAdapter.getSelectedPosition());
                            choiceList.smoothScrollToPosition(choiceAdapter.getSelectedPosition());
                            choiceAdapter.notifyDataSetChanged();
                            // The selection is applied again after notifyDataSetChanged so the
                            // chosen make stays in view after the refresh.
                            choiceList.setSelection(choiceAdapter.getSelectedPosition());

                            progressView.setVisibility(View.GONE);
                            dialogLoadingLayout.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
        loadThread.start();
        uploadThread = loadThread;



        dialog.show();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button confirms the choice and does nothing until the list has items.
                if (choiceAdapter != null && choiceAdapter.getCount() > 0) {
                    hasChanges = true;
                    ClickableListAdapter adapter = choiceAdapter;
                    int position = choiceAdapter.getSelectedPosition();

                    if (position >= 0) {
                        ListData.MyData data = (ListData.MyData) adapter.getItem(position);

                        TextView choiceTitle = (TextView) holderView.findViewById(R.id.tvncsbttl);
                        // makeIds and makeNames are read at the adapter's position, so they must
                        // stay in step with listItems. A negative id leaves the dialog open with
                        // nothing changed.
                        if (makeIds.get(position) >= 0) {
                            JSONObject change = new JSONObject();
                            try {
                                postData.put("make", makeIds.get(position));
                                postData.put("make_name", makeNames.get(position));
                                change.put("make", makeIds.get(position));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            String selectedItemText = data.name.toString();
                            // The title is shown and the error cleared only for a real name, not
                            // for the R.string.eivalia entry or an empty one.
                            if (!selectedItemText.equalsIgnoreCase(getResources().getString(R.string.eivalia)) && !selectedItemText.equalsIgnoreCase("")) {
                                choiceTitle.setVisibility(View.VISIBLE);
                                choiceTitle.setText(selectedItemText);
                                ((RelativeLayout) choiceTitle.getParent()).setBackgroundColor(getResources().getColor(R.color.white));
                                if (errorMessages != null && errorMessages.containsKey(jsonObjName)) {
                                    errorMessages.remove(jsonObjName);
                                }
                            }

                            // Choosing a make other than the one loaded into the dialog clears the
                            // stored model and model name; the draft is saved only in that case.
                            if (!selectedMakeName.equalsIgnoreCase(makeNames.get(position))) {
                                try {
                                    postData.remove("model");
                                    postData.remove("model_name");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                saveDraft(change);
                            }
                            dialog.dismiss();
                        }
                    }
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadThread.interrupt();
                dialog.dismiss();
            }
        });
    }


    /**
     * Builds the key and label pair for one filter from postData, picked by the object's
     * sketchTag. It returns null when postData holds nothing usable for that tag, and also when a
     * lookup throws, since each failure is only logged.
     */
    private MyEntry<String, String> buildFilterEntry(JSONObject object) {
        String sketchTag = "";

        try {
            // optString yields an empty string for a missing sketchTag, so such objects fall
            // through to the default branch.
            sketchTag = object.optString("sketchTag");
        } catch (Exception e) {
            e.printStackTrace();
        }
        switch (sketchTag) {
            case "region":
                MyEntry<String, String> temp = null;
                if (postData.has("country")) {
                    try {
                        // Region is filled only when the stored country equals 73. Any other
                        // country, or no country at all, returns null.
                        if (postData.getInt("country") == 73) {
                            temp = new MyEntry<>(postData.getString("region"), postData.getString("region_name"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return temp;

            case "town":
                MyEntry<String, String> temp2 = null;
                if (postData.has("country")) {
                    try {
                        // Town follows the same country 73 rule as region.
                        if (postData.getInt("country") == 73) {
                            temp2 = new MyEntry<>(postData.getString("town"), postData.getString("town_name"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return temp2;

            case "yearModel":
                MyEntry<String, String> temp3 = null;
                try {
                    // Both the From and the To value must be present and not JSON null. A single
                    // bound gives no entry.
                    if (postData.has(sketchTag + "From") && postData.get(sketchTag + "From") != JSONObject.NULL && postData.has(sketchTag + "To") && postData.get(sketchTag + "To") != JSONObject.NULL) {
                        if (postData.has(sketchTag + "_name")) {
                            temp3 = new MyEntry<>("111", postData.getString(sketchTag + "_name"));
                        }
                        else {
                            // Without a stored label, the label is built from the two bounds, so
                            // From 2005 and To 2010 show as "2005 - 2010".
                            temp3 = new MyEntry<>("111", postData.get(sketchTag + "From") + " - " + postData.get(sketchTag + "To"));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return temp3;
            default:
                MyEntry<String, String> temp4 = null;
                if (postData.has(sketchTag)) {
                    try {
                        // A stored "_name" label wins. Otherwise the raw value serves as both key
                        // and label, and a JSON null value gives no entry.
                        if (postData.has(sketchTag + "_name")) {
                            temp4 = new MyEntry<>(postData.getString(sketchTag), postData.getString(sketchTag + "_name"));
                        }
                        else if (postData.has(sketchTag) && JSONObject.NULL != postData.get(sketchTag)) {
                            temp4 = new MyEntry<>(postData.getString(sketchTag), postData.getString(sketchTag));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return temp4;
        }
    }


    /**
     * Closes all open sections.
     */
    private void closeOpenSections() {
        // Walks only RelativeLayout rows. Each row must hold the header LinearLayout at child 0
        // and the edit LinearLayout at child 1, with the arrow ImageView at child 2 of the edit
        // section. A different row layout throws ClassCastException here.
        for (int i = 0; i < sectionsContainer.getChildCount(); i++) {
            View view = sectionsContainer.getChildAt(i);
            if (view instanceof RelativeLayout) {
                RelativeLayout container = (RelativeLayout) view;
                LinearLayout editSection = (LinearLayout) container.getChildAt(1);
                // A row is changed only when both its edit section and its header are visible.
                // Rows in any other state are left as they are.
                if (editSection.getVisibility() == View.VISIBLE) {
                    LinearLayout headerLayout = (LinearLayout) container.getChildAt(0);
                    if (headerLayout.getVisibility() == View.VISIBLE) {
                        headerLayout.setVisibility(View.GONE);
                        ImageView arrowImage = (ImageView) editSection.getChildAt(2);
                        arrowImage.setImageResource(R.drawable.down_arrow);
                        editSection.setBackgroundColor(getResources().getColor(R.color.parentgrey));
                        Log.e("Close open section", i + "");
                    }
                }

            }
        }
    }





    /**
     * Every value is flattened with ""+value before posting. Nested arrays and objects are sent as
     * their JSON text, and JSONObject.NULL is sent as the text "null".
     */
    private JSONObject sendRequest(JSONObject postData) throws JSONException {
        Map<String, String> params = new HashMap<>();
        Iterator<String> iter = postData.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            Object value = postData.get(key);
            params.put(key, "" + value);
        }
        RestClient restClient = new RestClient(Url.adUrl);
        JSONObject response = restClient.postForm(Url.adUrl, params);
        Log.e("Response", "" + response);
        return response;

    }


    //dynamic accessories adding
    private void populateAccessories(JSONArray accessories) {
        // A null or empty list keeps the rows already shown, but the equipment section is still
        // marked below.
        if (accessories != null && accessories.length() > 0) {
            accessoriesChildSection.removeAllViews();

            for (int i = 0; i < accessories.length(); i++) {
                LinearLayout rowView = (LinearLayout)inflater.inflate(R.layout.ll_accradpost, null);
                Switch swtAccessory = (Switch) rowView.findViewById(R.id.swtAccAdPost);
                TextView texts = (TextView) rowView.findViewById(R.id.txtswAccAdPost);
                LinearLayout edtLayout = (LinearLayout)rowView.findViewById(R.id.llAccEdtsection);
                EditText textedt = (EditText) rowView.findViewById(R.id.edtAccAdPost);

                JSONObject accessory;
                try {
                    accessory = accessories.getJSONObject(i);
                    int id = accessory.getInt("id");
                    // The accessory id goes on both the switch and the edit text so either view
                    // can be traced back to its accessory.
                    swtAccessory.setTag(id);
                    textedt.setTag(id);
                    String accessoryName = accessory.getString("fi");
                    edtLayout.setTag(accessory.getString("info"));
                    // accessoryInfo must be set before this runs. It is assigned only in
                    // parseListingData, when the data carries an accessories array.
                    if(accessoryInfo.containsKey(id))
                    {
                        swtAccessory.setChecked(true);
                        edtLayout.setVisibility(View.VISIBLE);
                        textedt.setText(accessoryInfo.get(id));
                    }
                   else
                    {
                        edtLayout.setVisibility(View.GONE);
                        swtAccessory.setChecked(false);
                    }
                    texts.setText(accessoryName);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                accessoriesChildSection.addView(rowView);
            }
        }
        equipmentHeader.setTag("5");
        // Records section 5 as filled in sectionComplete.
        sectionComplete.put(5, true);

        // The HEATING key must already be in sectionComplete, because unboxing a missing entry throws
        // NullPointerException.
        if (collapsed == false  && sectionComplete.get(HEATING)==true){
            equipmentHeader.setContentDescription("true");

            ImageView logo = (ImageView) equipmentHeader.getChildAt(0);
            logo.setImageResource(R.drawable.selectedtick);
            logo.setContentDescription("true");

            TextView text = (TextView) equipmentHeader.getChildAt(1);
            text.setTextColor(getResources().getColor(R.color.black));

            text = (TextView) equipmentHeader.getChildAt(1);
            text.setTextColor(getResources().getColor(R.color.black));

            equipmentHeader.setContentDescription("true");
        }

        hideLayoutPair(accessoriesChildSection, equipmentHeader);

        equipmentHeader.setVisibility(View.VISIBLE);


    }

    //adding images on grid layout
    private void updateImageList(JSONArray imagesList, String imgSrcFileName) throws JSONException {
        if(imgSrcFileName.trim().length()==0){
        imageAdapter.imageItems.clear();
        imageAdapter.notifyDataSetChanged();
        }
        int lastIndex = 0;
        for (int i = 0; i < imagesList.length(); i++) {
            String url = imagesList.getJSONObject(i).getJSONObject("largeThumbnail").getString("url");
            String id = imagesList.getJSONObject(i).getString("id");
            // The file name is the text after the last '/'. A url without '/' gives the whole url,
            // since the index -1 plus 1 is 0.
            String fileName = url.substring(url.lastIndexOf('/') + 1);

            ImageItem item = new ImageItem(url, id, i, fileName);
            // The server image that matches the replaced name drops the adapter entry whose source
            // tag carries that name.
            if (item.fileName.equalsIgnoreCase(imgSrcFileName)) { //Replacing existing image with same name.
                try {
                    int j = 0;
                    while (j< imageAdapter.imageItems.size()) {
                        if(imageAdapter.imageItems.get(j).getSourceTag().equalsIgnoreCase(imgSrcFileName))
                        {
                            imageAdapter.imageItems.remove(j);
                            break;
                        }
                        j++;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else if (imgSrcFileName.length() > 0) {
                try {
                    int j = 0;
                    while (j< imageAdapter.imageItems.size()) {
                        if(imageAdapter.imageItems.get(j).fileName.equalsIgnoreCase(item.fileName))
                        {
                            imageAdapter.imageItems.remove(j);
                            break;
                        }
                        j++;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Inserting at i keeps the server order. The list must hold at least i entries here.
            // That holds after a clear, because i rises from 0 one step at a time.
            imageAdapter.imageItems.add(i, item);
            lastIndex = i;

        }
        // Removes items left beyond the last server index. For example, with 3 server images and 5
        // adapter items, positions 4 and 3 are checked. Items with an empty fileName, as added by
        // updateSingleImage, are kept.
        if(lastIndex<imageAdapter.imageItems.size()-1)
        {
            for(int k = imageAdapter.imageItems.size()-1;k>lastIndex;k--)
            {
               try {
                   if (imageAdapter.imageItems.get(k).fileName.length()>0)
                       imageAdapter.imageItems.remove(k);
               }catch (Exception e)
               {
                   e.printStackTrace();
               }
            }

        }

        imageAdapter.notifyDataSetChanged();
        // The submit button is off once the image count reaches maxImages. With maxImages 10, 10
        // items disable it and 9 enable it. With the default of 0 it stays disabled even when the
        // list is empty.
        if (imageAdapter.imageItems.size()>=maxImages)
        {
            addImageButton.setEnabled(false);
            addImageButton.setClickable(false);
            addImageButton.setTextColor(getResources().getColor(R.color.inactive));
        }else {
            addImageButton.setEnabled(true);
            addImageButton.setClickable(true);
            addImageButton.setTextColor(getResources().getColor(R.color.bkg_sms));
        }
        if (imageAdapter.imageItems.size() == 0) {
            emptyImagesText.setVisibility(View.VISIBLE);


        }else{
            // Any image at all marks the basic info section as filled.
            collapsed = false;

            emptyImagesText.setVisibility(View.GONE);

            ImageView logo = (ImageView) imageHeader.getChildAt(0);
            logo.setImageResource(R.drawable.selectedtick);
            logo.setContentDescription("true");

            basInfoHeader.setContentDescription("true");

            TextView text = (TextView) basInfoHeader.getChildAt(1);
            text.setTextColor(getResources().getColor(R.color.black));


        }
    }

    //update image on grid layout
    private void updateSingleImage(JSONObject imagesList, String imgSrcFileName,int position) throws JSONException {
        if(imgSrcFileName.trim().length()==0){
            imageAdapter.imageItems.clear();
            imageAdapter.notifyDataSetChanged();
        }
        JSONObject jsonObject = imagesList.getJSONObject("largeThumbnail");
        String id = imagesList.getString("id");
        int i=0;
        while (true) {
            // no matching image: the new one goes first
            if (i >= imageAdapter.imageItems.size()) {
                i = 0;
                break;
            }

            if (imageAdapter.imageItems.get(i).fileName.equalsIgnoreCase(imgSrcFileName)) { //Replacing existing image with same name.
                try {
                    imageAdapter.imageItems.remove(i);
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            i++;
        }
        String url = jsonObject.getString("url");
        // The new item gets an empty fileName, so the trailing trim in updateImageList keeps it.
        ImageItem item = new ImageItem(url, id, i, "");
        imageAdapter.imageItems.add(i, item);
        imageAdapter.notifyDataSetChanged();

        if (imageAdapter.imageItems.size()>=maxImages)
        {
            addImageButton.setEnabled(false);
            addImageButton.setClickable(false);
            addImageButton.setTextColor(getResources().getColor(R.color.inactive));
        }else {
            addImageButton.setEnabled(true);
            addImageButton.setClickable(true);
            addImageButton.setTextColor(getResources().getColor(R.color.bkg_sms));
        }

    }

    /**
     * Fills one field from postData and returns true once any non-zero value has been shown.
     * Otherwise the incoming flag is passed through. The view is made visible even when no branch
     * sets its text.
     */
    private boolean setFieldText(boolean propertiesHidden, String elementKey, TextView element) {
        element.setVisibility(View.VISIBLE);
        try {
            // A purchase ad with no region shows the wholefinland string in the region field.
            if ((elementKey.equalsIgnoreCase("region")) && adType.equalsIgnoreCase("purchase") && (!postData.has("region") || postData.get("region") == JSONObject.NULL)) {
                element.setText(getResources().getString(R.string.wholefinland));
            } else if ((elementKey.equalsIgnoreCase("region") || elementKey.equalsIgnoreCase("town")) && postData.has("region") && postData.get("region") != JSONObject.NULL && postData.getInt("region") == 15) {
                element.setText("");
            } else if (postData.has(elementKey + "_name")) {
                // A value of "0" counts as unset and shows as blank. A stored "_name" label is
                // checked before the raw value.
                if (!postData.getString(elementKey + "_name").equalsIgnoreCase("0")) {
                    element.setText(postData.getString(elementKey + "_name"));
                    if (!propertiesHidden)
                        propertiesHidden = true;
                } else {
                    element.setText("");
                }
            } else if (postData.has(elementKey) && postData.get(elementKey) != JSONObject.NULL) {
                if (!postData.getString(elementKey).equalsIgnoreCase("0")) {
                    element.setText(postData.getString(elementKey));
                    if (!propertiesHidden)
                        propertiesHidden = true;
                } else {
                    element.setText("");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return propertiesHidden;
    }

    /**
     * Rebuilds postData, originalAdData and sails from scratch on every call. Each parsed value is
     * written to both objects so they stay in step.
     */
    private void parseListingData(JSONObject data) {
        try {
            originalAdData = new JSONObject();
            postData = new JSONObject();
            sails = new ArrayList<>();

        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        try {
            // The price-drop hint applies only to forsale ads whose description lacks the
            // "sketch-" prefix and whose labels include priceDroppedInstruction.
            if (currentAdId != null && !currentAdId.startsWith("sketch-") && adType.equalsIgnoreCase("forsale") && data.has("labels") && data.get("labels") != JSONObject.NULL && data.getJSONArray("labels").length() > 0) {
                List<String> labels = new ArrayList<>();
                JSONArray array = data.getJSONArray("labels");
                for (int i = 0; i < array.length(); i++) {
                    labels.add(array.getString(i));
                }
                if (labels.contains("priceDroppedInstruction") && data.get("price") != JSONObject.NULL && data.getInt("price") > 0) {
                    int price = data.getInt("price");

                    // This gives about 90% of the price, truncated. For 12345 it is 12345 -
                    // 123450/100.0 = 11110.5, so 11110.
                    String val = "" + (int) (price - Math.ceil(price * 10) / 100.0);
                    val = Utility.formatNumber(val);
                    String value = String.format(getResources().getString(R.string.lblprcdwninst), val);
                    originalAdData.put("priceDroppedInstruction", value);
                    postData.put("priceDroppedInstruction", value);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Sail fields come from sailData when it is present. Each one is stored both as its id
            // and as its "_name" label.
            if(sailData!=null){
            if (sailData.has("sailType_name")){
                originalAdData.put("sailType_name", sailData.optString("sailType_name"));
                originalAdData.put("sailType", sailData.getInt("sailType"));
                postData.put("sailType_name", sailData.optString("sailType_name"));
                postData.put("sailType", sailData.getInt("sailType"));
            }
            if (sailData.has("sailMake_name")) {
                originalAdData.put("sailMake_name", sailData.optString("sailMake_name"));
                originalAdData.put("sailMake", sailData.getInt("sailMake"));
                postData.put("sailMake_name", sailData.optString("sailMake_name"));
                postData.put("sailMake", sailData.getInt("sailMake"));
            }
            if (sailData.has("sailMaterial_name")) {
                originalAdData.put("sailMaterial_name", sailData.optString("sailMaterial_name"));
                originalAdData.put("sailMaterial", sailData.getInt("sailMaterial"));
                postData.put("sailMaterial_name", sailData.optString("sailMaterial_name"));
                postData.put("sailMaterial", sailData.getInt("sailMaterial"));
            }
             if (sailData.has("sailMfgYear")) {
                // The year has no separate label, so the year itself is stored as "_name".
                originalAdData.put("sailMfgYear_name", sailData.getInt("sailMfgYear"));
                originalAdData.put("sailMfgYear", sailData.getInt("sailMfgYear"));
                postData.put("sailMfgYear_name", sailData.getInt("sailMfgYear"));
                postData.put("sailMfgYear", sailData.getInt("sailMfgYear"));
            }
        }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Iterator<String> keys;
        try {
            keys = data.keys();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // Each key is parsed in its own try, so one bad value skips only that key.
        while (true) {
            try {
                if (!keys.hasNext()) break;
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
            try {
                String key = keys.next();
                String valueString = data.get(key) + "";

                // A JSON null or the literal text "null" lands here. For "sketch-" ads such keys
                // are skipped entirely. currentAdId must be non-null, or each such key throws
                // and is skipped by the catch below.
                if (valueString.equalsIgnoreCase("null")) {
                    if (!currentAdId.startsWith("sketch-")) {
                        // The numeric fields price, kilometers, deliveryCost and hours become 0,
                        // while the others stay JSON null.
                        if (key.equalsIgnoreCase("price") || key.equalsIgnoreCase("kilometers") || key.equalsIgnoreCase("deliveryCost") || key.equalsIgnoreCase("hours")) {
                            postData.put(key, 0);
                            originalAdData.put(key, 0);
                        } else {
                            Log.e("OthersEmpty:" + key, "" + data.get(key));
                            postData.put(key, JSONObject.NULL);
                            originalAdData.put(key, JSONObject.NULL);
                        }
                    }
                } else {
                    // Object values store their display text under key + "_name" and their id, or
                    // else their code, under the key. An object with a name but no id or code
                    // stores only the label.
                    if (data.get(key) instanceof JSONObject) {
                        JSONObject obj = (JSONObject) data.get(key);
                        String name;
                        if (obj.has("name")) {
                            name = "name";
                        } else if (obj.has(Utility.language)) {
                            name = Utility.language;
                        } else if (key.equalsIgnoreCase("video")) {
                            if (obj.has("url")) {
                                postData.put(key, obj.getString("url"));
                                originalAdData.put(key, obj.getString("url"));
                            }
                            continue;
                        } else {
                            Log.e("Failed Parse", "" + key);
                            continue;
                        }
                        String val = obj.getString(name);
                        postData.put(key + "_name", val);
                        originalAdData.put(key + "_name", val);
                        if (obj.has("id")) {
                            originalAdData.put(key, obj.get("id"));
                            postData.put(key, obj.get("id"));
                        } else if (obj.has("code")) {
                            originalAdData.put(key, obj.get("code"));
                            postData.put(key, obj.get("code"));
                        }
                    } else if (data.get(key) instanceof JSONArray) {
                        if (key.equalsIgnoreCase("accessories")) {
                            // accessoryInfo is rebuilt here. It keeps the info text, even "null",
                            // while postData stores JSON null in that case.
                            accessoryInfo = new HashMap<>();
                            JSONArray acces = new JSONArray();
                            JSONArray array = data.getJSONArray(key);
                            for (int i = 0; i < array.length(); i++) {
                                int id = array.getJSONObject(i).getInt("id");
                                String info = array.getJSONObject(i).getString("info");
                                JSONObject temp = new JSONObject();
                                temp.put("id", id);
                                if ((info+"").equalsIgnoreCase("null")) {
                                    temp.put("info",JSONObject.NULL);
                                } else {
                                    temp.put("info", info);
                                }
                                acces.put(temp);
                                accessoryInfo.put(id,info);
                            }
                            postData.put("accessories", acces);
                            originalAdData.put("accessories", acces);
                        } else if (key.equalsIgnoreCase("sails")) {
                            if (JSONObject.NULL != data.get("sails")){
                            JSONArray array = data.getJSONArray("sails");
                            for (int i = 0; i < array.length(); i++) {
                                if (JSONObject.NULL != array.get(i)) {
                                    JSONObject temp = array.getJSONObject(i);
                                    // A sail with none of type, make, material or a positive year
                                    // is dropped. Otherwise its parts are joined with ", ".
                                    Sailbean sailbean = new Sailbean();
                                    StringBuilder sb = new StringBuilder();

                                    if (temp.has("sailType") && JSONObject.NULL != temp.get("sailType")) {
                                        sailbean.setSailTypeId(temp.getJSONObject("sailType").getInt("id"));
                                        sb.append(temp.getJSONObject("sailType").getString("fi"));
                                    }

                                    if (temp.has("sailMake") && JSONObject.NULL != temp.get("sailMake")) {
                                        sailbean.setMakeId(temp.getJSONObject("sailMake").getInt("id"));
                                        if (sb.length() > 0)
                                            sb.append(", ");
                                        sb.append(temp.getJSONObject("sailMake").getString("name"));
                                    }
                                    if (temp.has("sailMaterial") && JSONObject.NULL != temp.get("sailMaterial")) {
                                        sailbean.setMaterialId(temp.getJSONObject("sailMaterial").getInt("id"));
                                        if (sb.length() > 0)
                                            sb.append(", ");
                                        sb.append(temp.getJSONObject("sailMaterial").getString("name"));
                                    }

                                    if (temp.has("sailMfgYear") && JSONObject.NULL != temp.get("sailMfgYear") && temp.getInt("sailMfgYear")>0) {
                                        sailbean.setMfgYear(temp.getInt("sailMfgYear"));
                                        if (sb.length() > 0)
                                            sb.append(", ");
                                        sb.append(temp.getInt("sailMfgYear"));
                                    }
                                    if (sb.length() > 0) {
                                        sailbean.setDescription(sb + "");
                                        sails.add(sailbean);
                                    }
                                }
                            }
                        }
                        } else {
                            // Any other array is copied unchanged.
                            postData.put(key, data.getJSONArray(key));
                            originalAdData.put(key, data.getJSONArray(key));
                        }
                    } else {
                        String val = data.getString(key);
                        // Blank, "null" and "0" scalars are dropped. The only exceptions are the
                        // four numeric fields, which keep their value, so a price of 0 stays 0.
                        if (val != null && val.trim().length() > 0 && !val.equalsIgnoreCase("null") && !val.equalsIgnoreCase("0")) {
                            postData.put(key, data.get(key));
                            originalAdData.put(key, data.get(key));
                        } else if (key.equalsIgnoreCase("price") || key.equalsIgnoreCase("kilometers") || key.equalsIgnoreCase("deliveryCost") || key.equalsIgnoreCase("hours")) {
                            postData.put(key, data.get(key));
                            originalAdData.put(key, data.get(key));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    private ArrayList<ImageItem> getImageItems() {
        return this.imageItems;
    }


    private boolean compressImageToFile(String srcPath, String desPath) {
        int width = maxImageWidth;
        int height = maxImageHeight;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, only the dimensions are read and no pixels are
            // allocated.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(srcPath, options);
            int actualHeight = options.outHeight;
            int actualWidth = options.outWidth;
            Log.e("Size Original-W:H", actualWidth + ":" + actualHeight);
            // An image smaller than both limits keeps its own size.
            if (actualWidth < width && actualHeight < height) {
                width = actualWidth;
            } else {
                // Only the width is pinned to maxImageWidth here, and the height keeps the source
                // aspect ratio. For example, 4000x3000 with a 1280 limit becomes 1280x960.
                actualHeight = (int) (actualHeight / (actualWidth * 1.0f) * width);
            }
            Log.e("Size Requested-W:H", width + ":" + actualHeight);
            // submit(...).get() blocks until Glide has decoded the bitmap, so this must not run on
            // the main thread.
            Bitmap bitmap = Glide.with(this)
                    .asBitmap()
                    .load(srcPath)
                    .submit(width, actualHeight)
                    .get();

            FileOutputStream out = null;
            try {
                out = new FileOutputStream(new File(desPath));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            // The bitmap image is always compressed in JPEG format
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    private void hideKeyboard() {
        try {
            // Without a focused view there is no window token, so nothing is hidden.
            if (getCurrentFocus() != null) {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void hideRowsByTags(LinearLayout layout, ArrayList<String> listTag) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            View view = layout.getChildAt(i);
            // A null tag becomes the string "null" here, and the check below skips it.
            String _tag = "" + view.getTag();
            Log.e("the tag to remove:", "" + view.getTag());
            if (!_tag.equalsIgnoreCase("null")) {
                try {
                    JSONObject object = new JSONObject(_tag);
                    if (listTag.contains(object.getString("sketchTag"))) {
                        view.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }


    /**
     * This is a common method to colorize the fields that have an error
     * message and to update the state of the visible section headers
     */
    private void refreshFormState() {
        ArrayList<String> keyListAll = new ArrayList<>();
        for (String key : errorMessages.keySet()) {
            keyListAll.add(key);
        }
        // An error on either end of the year range also adds the combined key yearFromTo, so a row
        // keyed that way matches too.
        if (errorMessages.containsKey("yearFrom") || errorMessages.containsKey("yearTo")) {
            errorMessages.put("yearFromTo", "");
        }
        if (errorMessages.containsKey("yearModelFrom") || errorMessages.containsKey("yearModelTo")) {
            errorMessages.put("yearModelFrom", "");
        }

        // With no pictures on a non-purchase ad, the picture section is opened and scrolled to.
        // The image at child 2 of imageHeader shows the open or closed arrow.
        if (imageAdapter.getCount() == 0 && !adType.equalsIgnoreCase("purchase")) {
            ((ImageView) imageHeader.getChildAt(2)).setImageResource(R.drawable.up_arrow);
            imageChildSection.setVisibility(View.VISIBLE);
            imageChildSection.requestFocus();
            scrollToView(imageChildSection);
        } else {
            ((ImageView) imageHeader.getChildAt(2)).setImageResource(R.drawable.down_arrow);
            imageChildSection.setVisibility(View.GONE);
            imageChildSection.setBackgroundColor(getResources().getColor(R.color.white));
        }

        View firstScrollingView = null;
        JSONObject jsonObject = new JSONObject();
        boolean hasError = false;
        // isDoneView is set once for the whole pass. Once any section has an error, every later
        // visible section is also shown as not done. hasError, in contrast, is reset after each
        // section.
        boolean isDoneView = true;
        // Child 0 of the container is skipped. Each section is a RelativeLayout whose child 0
        // holds the rows and child 1 the header. Sections with a hidden header are left untouched.
        for (int i = 1; i < sectionsContainer.getChildCount(); i++) {
            View view = sectionsContainer.getChildAt(i);
            if (view instanceof RelativeLayout) {
                RelativeLayout sectionLayout = (RelativeLayout) view;
                if (sectionLayout.getChildAt(1).getVisibility() == View.VISIBLE) {
                    LinearLayout linearLayout = (LinearLayout) sectionLayout.getChildAt(0);
                    LinearLayout headerLayout = (LinearLayout) sectionLayout.getChildAt(1);
                    TextView sectionHeaderText = (TextView) headerLayout.getChildAt(1);
                    ImageView arrowToggle = (ImageView) headerLayout.getChildAt(0);
                    for (int j = 0; j < linearLayout.getChildCount(); j++) {
                        try {
                            // Row tags are JSON strings. A row whose key is in errorMessages is
                            // highlighted and opens its section. Every other row except
                            // NormalTipTopCell is reset to white. A tag that is not JSON throws,
                            // and that row is skipped.
                            if (linearLayout.getChildAt(j).getTag() != null) {
                                android.widget.TextView txt = (android.widget.TextView) linearLayout.getChildAt(j).findViewById(R.id.txterrmsg);
                                String _tag = linearLayout.getChildAt(j).getTag() + "";
                                JSONObject object = new JSONObject(_tag);
                                if (object.has("sketchTag")) {
                                    String tag = object.getString("sketchTag");
                                    String _key = object.getString("jsonobjName");
                                    if (errorMessages != null && errorMessages.containsKey(_key)) {
                                        Log.e("error Tag:", tag);
                                        linearLayout.setVisibility(View.VISIBLE);
                                        linearLayout.getChildAt(j).setBackgroundColor(getResources().getColor(R.color.mdtryhighlight));
                                        Log.e("HLK", tag);
                                        headerLayout.setBackgroundColor(getResources().getColor(R.color.white));


                                        if (txt != null) {
                                            txt.setVisibility(View.GONE);
                                            String val = "" + errorMessages.get(_key);
                                            txt.setText(val);
                                        }
                                        ImageView imgTick = (ImageView) headerLayout.getChildAt(2);
                                        imgTick.setImageResource(R.drawable.up_arrow);
                                        Log.e("Matched tag in view:", "" + _key);
                                        // Matched keys are removed, so keyListAll keeps only the
                                        // errors that no visible row shows.
                                        keyListAll.remove("" + _key);
                                        // Only the first errored row in iteration order is kept;
                                        // the form scrolls to it at the end.
                                        if (firstScrollingView == null) {
                                            firstScrollingView = linearLayout.getChildAt(j);
                                        }
                                        isDoneView = false;
                                        hasError = true;
                                    } else if (!object.getString("type").equalsIgnoreCase("NormalTipTopCell")) {
                                        //Make the normal views active on re-verify
                                        if (txt != null) {
                                            txt.setVisibility(View.GONE);
                                        }
                                        View childView = linearLayout.getChildAt(j);
                                        childView.setBackgroundColor(getResources().getColor(R.color.white));

                                    }
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // If currentAdId is null, the check throws and the button is left as it
                        // is.
                        try {
                            //Enable the submission button unless the value starts with "sketch-"
                            if (!currentAdId.startsWith("sketch-")) {
                                submitButton.setEnabled(true);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                    }
                    if (isDoneView) {
                        sectionHeaderText.setTextColor(getResources().getColor(R.color.black));
                        arrowToggle.setImageResource(R.drawable.selectedtick);
                        // The header's content description holds the section's done state as
                        // "true" or "false".
                        headerLayout.setContentDescription("true");
                    } else {
                        if (hasError) {
                            sectionHeaderText.setTextColor(getResources().getColor(R.color.black));
                            hasError = false;
                        } else {
                            sectionHeaderText.setTextColor(getResources().getColor(R.color.graytext));
                        }
                        arrowToggle.setImageResource(R.drawable.deselectedtick);
                        headerLayout.setContentDescription("false");
                    }
                }
            }

        }
        if (firstScrollingView != null) {
            scrollToView(firstScrollingView);
        }

    }


    /**
     * Returns true only when a row was built for a known type. Switch, NormalTipTopCell and
     * AddSailButtonCell always count as built. Unknown types, or any exception, give false and are
     * logged.
     */
    private boolean bindCellByType(final JSONObject jsonObject, final LinearLayout linearLayout) {
        boolean isValidView = false;
        try {
            String cellType = jsonObject.getString("type");
            switch (cellType) {
                case "NormalCell": {
                    isValidView = addNormalCell(jsonObject, linearLayout);
                    break;
                }
                case "Picker": {
                    isValidView = addNormalCell(jsonObject, linearLayout);
                    break;
                }
                case "tofrompicker": {
                    isValidView = addDateRangeCell(jsonObject, linearLayout);
                    break;
                }
                case "TextFieldWithSwitch": {
                    isValidView = addFieldRow(jsonObject, linearLayout);
                    break;
                }
                case "NormalTextFieldCell": {
                    isValidView = addTextField(jsonObject, linearLayout);
                    break;
                }
                case "NormalTextFieldWithValueCell": {
                    isValidView = addTextField(jsonObject, linearLayout);
                    break;
                }
                case "NormalTextViewCell": {
                    isValidView = addTextField(jsonObject, linearLayout);
                    break;
                }

                case "NormalEditScrollCell": {
                    isValidView = addTextFieldCell(jsonObject, linearLayout);
                    break;
                }
                case "Switch": {
                    addSwitchCell(jsonObject, linearLayout);
                    isValidView = true;
                    break;
                }
                case "NormalTipTopCell": {
                    addTipCell(jsonObject, linearLayout);
                    isValidView = true;
                    break;
                }

                case "AddSailButtonCell": {
                    addSailSection(jsonObject, linearLayout);
                    isValidView = true;
                    break;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!isValidView) {
            Log.d("Not valid obj:", "" + jsonObject);
        }
        return isValidView;
    }


    /**
     * The system photo picker is available on Android 13 and later. On Android 11 and 12 it needs
     * the R extension level to be at least 2.
     */
    private boolean isPhotoPickerAvailable() {
        if (Utility.isAndroid13OrLater()) {
            return true;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return SdkExtensions.getExtensionVersion(Build.VERSION_CODES.R) >= 2;
        }
        return false;
    }


    /**
     * Load make styles that are popular and all other styles
     */
    private void loadMakes() {
        try {
            // Without a boat type the query is just "?", so makes are requested with no filter.
            String query = postData.has("boatType") ? "?boatTypeId=" + postData.getString("boatType") : "?";
            String url = Url.optionsUrl + "make" + query.trim();
            Log.e("Make", "URL:--" + url);
            RestClient restClient = new RestClient(url);
            String result = restClient.getJsonArrayText(url);
            JSONArray jsonArray = new JSONArray("" + result);
            // makeIds and makeNames are parallel lists read by the same index. Like separators,
            // they are static, so all three are cleared before each load.
            makeIds.clear();
            makeNames.clear();
            separators.clear();
            int currentId = -1;
            if (postData.has("make") && postData.get("make") != JSONObject.NULL) {
                currentId = postData.getInt("make");
            }
            List<String> tempList = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String str = (jsonObject.optString("name"));
                int _id = jsonObject.getInt("id");
                if (str.trim().length() > 0 && jsonObject.optString("mostPopular").equalsIgnoreCase("true")) {
                    makeIds.add(_id);
                    makeNames.add(str);

                }
                if (str.trim().length() > 0)
                    tempList.add(str + "##" + _id);
            }
            Collections.sort(tempList, String.CASE_INSENSITIVE_ORDER);
            // The "most popular" header goes in at index 0 only when at least one make was
            // flagged. Its id of -1 marks it as a header, not a make.
            if (makeIds.size() > 0) {
                separators.add(new Seprator(0, "#"));
                makeIds.add(0, -1);
                makeNames.add(0, getResources().getString(R.string.most_popular));
            }

            char initialName = 'Z';

            // This builds the alphabetic block after the popular one. Each time the first
            // character changes, a header row with id -1 is added and its index is recorded as a
            // separator. Example: popular "Buster" and makes "Alpha", "Bella", "Buster" give names
            // [most popular, Buster, A, Alpha, B, Bella, Buster], with separators at 0, 2 and 4.
            for (int j = 0; j < tempList.size(); j++) {
                String[] str = tempList.get(j).split("##");
                if (initialName != str[0].charAt(0)) {
                    initialName = str[0].charAt(0);
                    separators.add(new Seprator(makeIds.size(), "" + str[0].charAt(0)));
                    makeIds.add(-1);
                    makeNames.add("" + str[0].charAt(0));
                }
                makeIds.add(Integer.parseInt(str[1]));
                makeNames.add(str[0]);
            }

            if (!loadThread.isInterrupted()) {
                listItems.clear();
                // The make already stored in postData gets flag false and every other row gets
                // true. With no stored make, every row gets true.
                if (currentId > 0) {
                    for (int p = 0; p < makeIds.size(); p++) {
                        if (currentId == makeIds.get(p)) {
                            listItems.add(new ListData.MyData(makeNames.get(p), false));
                        } else {
                            listItems.add(new ListData.MyData(makeNames.get(p), true));
                        }
                    }
                } else {
                    for (int p = 0; p < makeIds.size(); p++) {
                        listItems.add(new ListData.MyData(makeNames.get(p), true));
                    }
                }

            } else {
                // When the loading thread was interrupted, a single entry with id 0 is put at the
                // front instead of the full list.
                makeIds.add(0, 0);
                makeNames.add(0, getResources().getString(R.string.eivalia));
                listItems.add(new ListData.MyData(makeNames.get(0), true));
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }


    /**
     * Refresh the visible sections and the state of the submit button
     */
    private void refreshAllSections() {
        loadDraft();
        // Each section is checked only while it is visible. The submit button is updated last,
        // from isValidForPost.
        updateSectionVisibility();
        updateInfoSection();
        if (sailHeader.getVisibility() == View.VISIBLE) {
            updateSailSection();
        }
        if (engineHeader.getVisibility() == View.VISIBLE) {
            validateEngineSection();
        }
        if (heatingHeader.getVisibility() == View.VISIBLE) {
            validateHeatingSection();
        }
        if (btPosInfoHeader.getVisibility() == View.VISIBLE) {
            updateLocationSection();
        }

        // A failure in the accessory section is caught here, so the submit button state below is
        // still updated.
        try {
            if (equipmentHeader.getVisibility() == View.VISIBLE) {
                refreshAccessorySection();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        submitButton.setEnabled(isValidForPost());

    }


    private void scrollToView(final View view) {
        if (view != null) {
            final Rect actual = new Rect();
            scrollView.getHitRect(actual);
            // getLocalVisibleRect returns false only when no part of the view is on screen, so a
            // partly visible view is not scrolled to.
            if (!view.getLocalVisibleRect(actual)) {
                // The scroll is posted so it runs after the current layout pass. getTop() is
                // relative to the view's parent, so the offset matches the scroll position only
                // for direct children of the scroll content.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.smoothScrollTo(0, view.getTop());
                    }
                });
            }
        }

    }


    /**
     * Method to dispatch dialog click event based on tag
     */
    private void onDialogItemClicked(RelativeLayout relativeLayout) {
        try {

            // Here the tag is a JSONObject rather than a string. The dispatch below uses
            // jsonobjName.
            String tag = ((JSONObject) relativeLayout.getTag()).getString("sketchTag");
            String _tag = ((JSONObject) relativeLayout.getTag()).getString("jsonobjName");
            Log.e("Clicked Dialog", "" + _tag);
            Dialog spd;
            switch (_tag) {
                case "make": {
                    showChoiceDialog(relativeLayout);
                    return;
                }
                case "boatType": {
                    spd = new SingleChoiRbtnDialog(relativeLayout, false, false);
                    break;
                }
                // The model dialog opens only after a make has been chosen; otherwise nothing
                // happens.
                case "model": {
                    if (postData.has("make")) {
                        spd = new SingleChoiRbtnDialog(relativeLayout, true, true);
                        break;
                    }
                    return;
                }

                case "sailType":
                case "sailMake":
                case "sailMaterial": {
                    spd = new SingleChoiRbtnDialog(relativeLayout, true, false);

                    break;
                }


                case "color":
                case "totalOwners":
                case "sailSteering": {
                    spd = new SingleChoiRbtnDialog(relativeLayout, true, false);
                    break;
                }
                case "availability": {
                    spd = new SingleChoiRbtnDialog(relativeLayout, true, true);
                    break;
                }
                case "driveType":
                case "engineMake":
                case "engineType": {
                    spd = new SingleChoiRbtnDialog(relativeLayout, true, false);
                    break;
                }


                case "heatingMake":
                case "heatingFuelType": {
                    spd = new SingleChoiRbtnDialog(relativeLayout, true, false);
                    break;
                }

                case "year": {
                    spd = new SingleChoiRbtnDialog(relativeLayout, true, false);
                    break;
                }
                case "yearModelFrom": {
                    yearModelDialog = new YearModelAdPostDlg(AdNewPostActivity.this, relativeLayout);
                    spd = yearModelDialog;
                    break;
                }
                case "town":
                case "country": {

                    spd = new SingleChoiRbtnDialog(relativeLayout, false, false);
                    break;
                }

                case "region": {
                    // The region dialog opens only when the country id is 73. Purchase ads pass
                    // true as the first flag, all others false.
                    if (postData.has("country") && postData.getInt("country") == 73) {
                        if (adType.equalsIgnoreCase("purchase")) {
                            spd = new SingleChoiRbtnDialog(relativeLayout, true, false);
                        } else {
                            spd = new SingleChoiRbtnDialog(relativeLayout, false, false);
                        }
                        break;
                    }
                    return;
                }
                case "subType":
                case "engineMfgYear":
                case "engineStroke":
                case "engineRig":
                case "sailMfgYear":

                case "heatingMfgYear":
                case "engineFuelType":
                case "coolingType": {
                    spd = new SingleChoiRbtnDialog(relativeLayout, true, false);
                    break;
                }

                case "bodyMaterial": {
                    spd = new SingleChoiRbtnDialog(relativeLayout, true, false);
                    break;
                }
                // Keys without a dialog return without showing anything.
                default:
                    return;
            }

            spd.show();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }


    private void showKeyboard() {
        try {
            final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_IMPLICIT);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }


    /**
     * Dialog to show success message after posting successful
     */
    private void showSuccessDialog(final String adId, final String shareText) {
        final Dialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialogLight);
        View view = getLayoutInflater().inflate(R.layout.dialog_adpostsuccss, null);
        // Bundle params
        Bundle params = new Bundle();
        params.putString("post_ad_step", "6. Veneen sijainti - success");
        MyApplication.logFirebaseEvent(adMode, params);

        final String dlgdesc = getString(R.string.adpostdlgdesc);
        SpannableString spannableString = new SpannableString(dlgdesc);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Tapping the link or a share icon sets isEditable, so dismissing the dialog then
                // opens OwnAdActivity and finishes this screen. A plain dismiss keeps this screen
                // open.
                isEditable = true;
                Utility.externalActionStarted = true;
                // The promotion order screen; its back leads to the own ads.
                Intent promotion = new Intent(AdNewPostActivity.this, PromotionActivity.class);
                promotion.putExtra("selAdId", adId);
                promotion.putExtra("isfromadpost", true);
                promotion.putExtra("fromclass", "AdNewPostActivity");
                startActivity(promotion);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
                ds.setColor(getResources().getColor(R.color.colorControlActivated));
            }
        };


        int index1 = dlgdesc.indexOf("»");
        // The link covers the 11 characters before "»" plus the "»" itself, so the string must
        // contain "»" at index 11 or later. If "»" is missing, indexOf returns -1, the span start
        // is negative and setSpan throws.
        spannableString.setSpan(clickableSpan, index1 - 11, index1 + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView textView = (TextView) view.findViewById(R.id.tvdlgpostscssdesc);
        textView.setText(spannableString);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setHighlightColor(Color.TRANSPARENT);
        ImageView facebook = (ImageView) view.findViewById(R.id.imgfbsharepost);
        facebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isEditable = true;
                Utility.externalActionStarted = true;
                PackageManager pm = getPackageManager();
                try {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    String shareText2 = shareText;
                    // getPackageInfo throws NameNotFoundException when the app is not installed,
                    // which shows the toast instead of the chooser.
                    pm.getPackageInfo("com.facebook.katana", PackageManager.GET_META_DATA);
                    shareIntent.setPackage("com.facebook.katana");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText2);
                    AdNewPostActivity.this.startActivity(Intent.createChooser(shareIntent, "Share with"));
                } catch (PackageManager.NameNotFoundException e) {
                    Toast.makeText(AdNewPostActivity.this, getString(R.string.appNotInstalled), Toast.LENGTH_SHORT).show();
                }
            }
        });
        ImageView twitter = (ImageView) view.findViewById(R.id.imgtwtrsharepost);
        twitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isEditable = true;
                Utility.externalActionStarted = true;
                PackageManager pm = getPackageManager();
                try {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    String shareText2 = shareText;
                    // As above, a missing app shows the toast instead of the chooser.
                    pm.getPackageInfo("com.twitter.android", PackageManager.GET_META_DATA);
                    shareIntent.setPackage("com.twitter.android");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText2);
                    AdNewPostActivity.this.startActivity(Intent.createChooser(shareIntent, "Share with"));
                } catch (PackageManager.NameNotFoundException e) {
                    Toast.makeText(AdNewPostActivity.this, getString(R.string.appNotInstalled), Toast.LENGTH_SHORT).show();
                }
            }
        });

        builder.negativeAction(getResources().getString(R.string.promodialogcancel));
        dialog = builder.build(AdNewPostActivity.this);
        dialog.contentView(view);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (isEditable) {
                    Intent intent = new Intent(AdNewPostActivity.this, OwnAdActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        });
        dialog.negativeActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // The dialog is only shown while the activity is not finishing.
        if (dialog != null && !isFinishing())
            dialog.show();

    }


    /**
     * Rebuilds the location cells and the header tick (key 6). Private "S"/"B" for-sale ads get
     * the message, country, region/town and exact-location cells. Dealer "D" ads that are not
     * purchases get country and region/town only. Every other case hides the section.
     */
    private void updateLocationSection() {
        if ((this.currentUserType.equalsIgnoreCase("S") || this.currentUserType.equalsIgnoreCase("B"))
                && this.adType.equalsIgnoreCase("forsale")) {

            List<String> locations = new ArrayList<String>();

            locations.add("LocationSectionMessage");

            if (this.adType.equalsIgnoreCase("forsale")) {
                locations.add("country");
                try {
                    // A country value that is not an int throws here. It is caught, so region and
                    // town are simply left out.
                    if (this.postData.has("country") && this.postData.getInt("country") == 73) {
                        locations.add("region");
                        locations.add("town");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (this.postData.has("showExactLocation") && this.postData.getBoolean("showExactLocation")) {

                        // Prefills the street address from the user's profile the first time exact
                        // location is switched on. It is saved at once as a location draft, and it
                        // is put into postData before its cell is bound so the cell shows it.
                        if (!this.postData.has("streetAddress") && currentUser.address.length() > 0) {
                            this.postData.put("streetAddress", currentUser.address);
                            JSONObject data = new JSONObject();
                            data.put("streetAddress", "" + currentUser.address);
                            this.saveDraftWithLocation(data, true);
                        }
                        locations.add("streetAddress");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                locations.add("showExactLocation");

            }

            if (locations.size() > 0) {
                btPosInfoHeader.setVisibility(View.VISIBLE);

                locationChildSection.removeAllViews();
                boolean changed = true;

                int index = 0;
                try {
                    // Every cell is bound even after one reports false, because the results are
                    // only ANDed. If adDetailsJson has no entry for a key, the catch below ends
                    // the loop. The remaining cells and the header tick are then left as they
                    // were.
                    for (; index < locations.size(); index++) {
                        boolean cellState = bindCellByType(adDetailsJson.getJSONObject(locations.get(index)),
                                locationChildSection);
                        changed = changed & cellState;
                    }

                    btPosInfoHeader.setTag("6");
                    // collapsed carries over from the section updated before this one. If an
                    // earlier section was left unticked, this one is shown unticked even when all
                    // its cells are valid.
                    changed = collapsed ? false : changed;
                    sectionComplete.put(6, changed);
                    Log.e("llparentBtPosInfo.setContentDescription", "" + sectionComplete.get(6));
                    // This uses collapsed as it was before this update; the branches below change
                    // it.
                    btPosInfoHeader.setContentDescription(!collapsed + "");
                    ImageView imageView = (ImageView) btPosInfoHeader.getChildAt(0);
                    if (changed && collapsed == false) {
                        imageView.setImageResource(R.drawable.selectedtick);
                        imageView.setContentDescription("true");

                        TextView basText = (TextView) btPosInfoHeader.getChildAt(1);
                        basText.setTextColor(getResources().getColor(R.color.black));
                        TextView equText = (TextView) equipmentHeader.getChildAt(1);
                        equText.setTextColor(getResources().getColor(R.color.black));
                        equipmentHeader.setContentDescription("true");
                        collapsed = false;
                    } else {
                        imageView.setImageResource(R.drawable.deselectedtick);
                        imageView.setContentDescription("false");
                        equipmentHeader.setContentDescription("false");
                        TextView basText = (TextView) btPosInfoHeader.getChildAt(1);
                        basText.setTextColor(getResources().getColor(R.color.graytext));
                        TextView equText = (TextView) equipmentHeader.getChildAt(1);
                        equText.setTextColor(getResources().getColor(R.color.graytext));
                        collapsed = true;
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            } else {
                sectionComplete.put(6, true);
                btPosInfoHeader.setVisibility(View.GONE);
                locationChildSection.setVisibility(View.GONE);
            }
        } else if (this.currentUserType.equalsIgnoreCase("D")) {
            // for dealer location section

            List<String> locations = new ArrayList<String>();

            try {

                if (!this.adType.equalsIgnoreCase("purchase")) {
                    locations.add("country");
                    try {
                        if (this.postData.has("country") && this.postData.getInt("country") == 73) {
                            locations.add("region");
                            locations.add("town");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (locations.size() > 0) {
                        btPosInfoHeader.setVisibility(View.VISIBLE);
                        locationChildSection.removeAllViews();
                        boolean isOkay = true;
                        try {
                            for (int index = 0; index < locations.size(); index++) {
                                boolean cellState = bindCellByType(adDetailsJson.getJSONObject(locations.get(index)),
                                        locationChildSection);
                                isOkay = isOkay & cellState;
                            }

                            btPosInfoHeader.setTag("6");
                            sectionComplete.put(6, isOkay);
                            // Unlike the private-seller branch, the result stored in
                            // sectionComplete is not forced false by collapsed. Only the tick
                            // and the header description take it into account.
                            Log.e("llparentBtPosInfo.setContentDescription", "" + (isOkay && collapsed != true) + "");
                            btPosInfoHeader.setContentDescription((isOkay && collapsed != true) + "");
                            ImageView imageView = (ImageView) btPosInfoHeader.getChildAt(0);
                            if (isOkay && collapsed != true) {
                                imageView.setImageResource(R.drawable.selectedtick);
                                imageView.setContentDescription("true");
                                TextView basText = (TextView) btPosInfoHeader.getChildAt(1);
                                basText.setTextColor(getResources().getColor(R.color.black));
                                TextView equText = (TextView) equipmentHeader.getChildAt(1);
                                equText.setTextColor(getResources().getColor(R.color.black));
                                equipmentHeader.setContentDescription("true");
                                collapsed = false;
                            } else {
                                imageView.setImageResource(R.drawable.deselectedtick);
                                imageView.setContentDescription("false");
                                equipmentHeader.setContentDescription("false");
                                TextView basText = (TextView) btPosInfoHeader.getChildAt(1);
                                basText.setTextColor(getResources().getColor(R.color.graytext));
                                TextView equText = (TextView) equipmentHeader.getChildAt(1);
                                equText.setTextColor(getResources().getColor(R.color.graytext));
                                collapsed = true;
                            }
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                } else {
                    sectionComplete.put(6, true);
                    btPosInfoHeader.setVisibility(View.GONE);
                    locationChildSection.setVisibility(View.GONE);

                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }

        } else {
            sectionComplete.put(6, true);
            btPosInfoHeader.setVisibility(View.GONE);
            locationChildSection.setVisibility(View.GONE);
        }

    }


    /**
     * Rebuilds the sail cells and the footer header tick (key 2), then updates the first visible
     * accessory row after it.
     */
    public void updateSailSection() {

        List<String> engineOptions = new ArrayList<String>();

        engineOptions.add("SailSectionMessage");

        engineOptions.add("sailType");
        engineOptions.add("sailMake");
        engineOptions.add("sailMaterial");
        engineOptions.add("sailMfgYear");
        engineOptions.add("addSail");
        engineOptions.add("sailDescription");
        try {
            sailHeader.setVisibility(View.VISIBLE);
            sailChildSection.removeAllViews();
            boolean userinput = true;
            for (int i = 0; i < engineOptions.size(); i++) {
                boolean cellState = bindCellByType(adDetailsJson.getJSONObject(engineOptions.get(i)), sailChildSection);
                userinput = userinput & cellState;
                Log.e("Adpost", "Check for validate" + userinput + "&Option name=" + engineOptions.get(i));
            }

            userinput = collapsed ? false : userinput;

            sailHeader.setTag("2");
            sectionComplete.put(2, userinput);
            sailHeader.setContentDescription((!collapsed) + "");
            ImageView imageView = (ImageView) sailHeader.getChildAt(0);
            if (userinput && collapsed != true) {
                imageView.setImageResource(R.drawable.selectedtick);
                imageView.setContentDescription("true");
                TextView basText = (TextView) sailHeader.getChildAt(1);
                basText.setTextColor(getResources().getColor(R.color.black));
                // Same walk as in updateInfoSection but starting at index 3, and with no stop at a
                // Button.
                for (int i = 3; i < sectionsContainer.getChildCount(); i++) {
                    RelativeLayout parentView = (RelativeLayout) sectionsContainer.getChildAt(i);
                    if (parentView.getChildAt(1).getVisibility() != View.VISIBLE)
                        continue;
                    LinearLayout childLayout = (LinearLayout) parentView.getChildAt(1);
                    TextView titleTextView = (TextView) childLayout.getChildAt(1);
                    titleTextView.setTextColor(getResources().getColor(R.color.black));
                    if ((titleTextView.getText() + "").equalsIgnoreCase("Varusteet")) {
                        equipmentHeader.setContentDescription("true");
                    }
                    break;
                }
                collapsed = false;

            } else {
                for (int i = 3; i < sectionsContainer.getChildCount(); i++) {
                    RelativeLayout parentView = (RelativeLayout) sectionsContainer.getChildAt(i);
                    if (parentView.getChildAt(1).getVisibility() != View.VISIBLE)
                        continue;
                    LinearLayout childLayout = (LinearLayout) parentView.getChildAt(1);
                    TextView titleTextView = (TextView) childLayout.getChildAt(1);
                    titleTextView.setTextColor(getResources().getColor(R.color.graytext));
                    imageView.setImageResource(R.drawable.deselectedtick);
                    imageView.setContentDescription("false");
                    parentView.getChildAt(1).setContentDescription("false");
                    break;
                }
                collapsed = true;
            }

            hideLayoutPair(sailChildSection, sailHeader);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

    }


    /**
     * Unscheduled draft save without the location flag.
     */
    public void saveDraft(JSONObject post) {
        saveSketchAt(post, false, 0);
    }


    /**
     * Unscheduled draft save that passes the location flag through to PutSketch.
     */
    public void saveDraftWithLocation(JSONObject post, boolean isChecked) {
        submitPost(post, false, 0, isChecked);
    }


    public void saveSketchAt(final JSONObject post, final boolean schedule, final long timestamp) {
        submitPost(post, schedule, timestamp, false);
    }


    /**
     * Uploads the draft only when the network is up; offline it shows a toast and nothing is
     * queued or retried. For ads whose currentAdId does not start with "sketch-", the passed
     * object is ignored and the whole of postData is sent instead.
     */
    public void submitPost(final JSONObject post, final boolean schedule, final long timestamp, boolean isLocation) {
        if (InternetConnectionChangeReceiver.isNetworkAvailable(this)) {

            JSONObject data = post;

            if (AdNewPostActivity.this.currentAdId != null && !(AdNewPostActivity.this.currentAdId.startsWith("sketch-"))) {
                try {
                    // Round-tripping through the JSON text gives an independent copy of postData.
                    // If parsing fails, the caller's object is sent instead.
                    data = new JSONObject(postData + "");
                } catch (Exception e1) {
                    e1.printStackTrace();
                    data = post;
                }

            }

            // Non-sketch ads with pending validation errors are not uploaded; the form is
            // refreshed instead. Sketch drafts are uploaded whatever errors they hold.
            if (errorMessages != null && errorMessages.size() > 0
                    && AdNewPostActivity.this.currentAdId != null && !(AdNewPostActivity.this.currentAdId.startsWith("sketch-"))) {
                refreshFormState();
                return;
            }
            // The unscheduled path keeps isLocation and ignores timestamp. The scheduled path
            // keeps timestamp and drops isLocation.
            if (!schedule) {
                new PutSketch(data, isLocation).execute();

            } else {
                new PutSketch(data, schedule, timestamp).execute();
            }

        } else {
            Toast.makeText(this, getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Chooses the basic-info fields from adType, currentUserType and boatType, binds them, and records
     * whether all are valid under key 1.
     */
    public void updateInfoSection() {

        // Cells are appended in list order, so this order is the on-screen order of the basic-info
        // fields.
        List<String> userOperationList = new ArrayList<String>();

        userOperationList.add("boatType");
        if (boatType != 8) {
            userOperationList.add("subType");
        }
        userOperationList.add("make");
        userOperationList.add("model");
        userOperationList.add("modelSpecification");

        if (this.adType.equalsIgnoreCase("forsale")) {

            userOperationList.add("year");

            userOperationList.add("price");

            // currentAdId must be non-null for for-sale ads; unlike submitPost, it is not
            // checked here.
            if (!currentAdId.startsWith("sketch-") && postData.has("priceDroppedInstruction")) {
                userOperationList.add("priceDroppedInstruction");
            }

            if (this.currentUserType.equalsIgnoreCase("D")) {
                userOperationList.add("showPriceHistory");
                if (boatType == 8) {
                    userOperationList.add("isUnusedEngine");
                } else {
                    userOperationList.add("unused");
                    userOperationList.add("availability");
                    userOperationList.add("AvailabilityMessage");
                }

                if (userPermissions.has("E")) {
                    userOperationList.add("nettPrice");

                    userOperationList.add("nettPriceMessage");
                    userOperationList.add("nettPriceNote");
                }

                if (!userPermissions.has("M")) {
                    userOperationList.add("deliveryCost");

                    if (currentUser.deliveryCostType.equalsIgnoreCase("dealerwide")) {
                        userOperationList.add("deliveryCostMessage");
                    }
                }

            }

            if (this.currentUserType.equalsIgnoreCase("D")) {
                userOperationList.add("warrantyMonth");
                userOperationList.add("warrantyKm");
                userOperationList.add("warrantyDate");

            }

            if (boatType != 8) {
                userOperationList.add("registerNumber");
                userOperationList.add("bodyMaterial");
                userOperationList.add("color");

                userOperationList.add("boatLength");
                if (boatType == 3) {
                    userOperationList.add("boatHeight");
                }
                userOperationList.add("boatWidth");
                userOperationList.add("boatWeight");
                userOperationList.add("boatDraft");

                if (boatType == 7) {
                    userOperationList.add("engPower");
                }

                if (boatType == 3) {
                    userOperationList.add("sailSteering");
                }
                userOperationList.add("storageEquipment");
                userOperationList.add("noOfBeds");
            }

            userOperationList.add("totalOwners");
            userOperationList.add("totalownertip");

            userOperationList.add("trailerIncluded");

            try {

                // An explicit JSON null counts as not included. A value that is not a boolean
                // throws, and unlike other parse failures here it is rethrown unchecked.
                if (postData.has("trailerIncluded") && JSONObject.NULL != postData.get("trailerIncluded")) {
                    if (postData.getBoolean("trailerIncluded")) {
                        userOperationList.add("trailerMake");

                    }
                }
            } catch (JSONException e2) {
                throw new RuntimeException(e2);
            }

            userOperationList.add("description");
            if (boatType != 8) {
                userOperationList.add("showPostingDate");
            }

        } else if (this.adType.equalsIgnoreCase("purchase")) {
            userOperationList.add("price");
            userOperationList.add("yearModel");
            userOperationList.add("country");

            try {
                if (postData.has("country") && postData.getInt("country") == 73) {
                    userOperationList.add("region");
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            userOperationList.add("description");

            if (boatType != 8) {
                userOperationList.add("showPostingDate");
            }
        } else if (this.adType.equalsIgnoreCase("forrent")) {

            userOperationList.add("year");
            userOperationList.add("priceWeek");
            userOperationList.add("pricePerDay");

            if (this.currentUserType.equalsIgnoreCase("D")) {
                if (boatType == 8) {
                    userOperationList.add("isUnusedEngine");
                } else {
                    userOperationList.add("unused");
                    userOperationList.add("availability");
                    userOperationList.add("AvailabilityMessage");
                }
            }
            if (boatType != 8) {
                userOperationList.add("bodyMaterial");
                userOperationList.add("color");

                userOperationList.add("boatLength");
                if (boatType == 3) {
                    userOperationList.add("boatHeight");
                }
                userOperationList.add("boatWidth");
                userOperationList.add("boatWeight");
                userOperationList.add("boatDraft");

                if (boatType == 7) {
                    userOperationList.add("engPower");
                }

                if (boatType == 3) {
                    userOperationList.add("sailSteering");
                }
                userOperationList.add("storageEquipment");
                userOperationList.add("noOfBeds");
            }

            userOperationList.add("trailerIncluded");

            try {

                if (postData.has("trailerIncluded") && JSONObject.NULL != postData.get("trailerIncluded")) {
                    if (postData.getBoolean("trailerIncluded")) {
                        userOperationList.add("trailerMake");

                    }
                }
            } catch (JSONException e2) {
                throw new RuntimeException(e2);
            }

            userOperationList.add("description");
            if (boatType != 8) {
                userOperationList.add("showPostingDate");
            }

        }

        try {
            basInfoChildSection.removeAllViews();
            boolean changed = true;
            for (int i = 0; i < userOperationList.size(); i++) {
                boolean cellState = bindCellByType(adDetailsJson.getJSONObject(userOperationList.get(i)), basInfoChildSection);
                changed = changed & cellState;
                Log.e("Adpost", "Check for validate" + changed + "&Option name=" + userOperationList.get(i));
            }

            basInfoHeader.setTag("1");
            // Key 1 matches the "1" tag on the header. The location and sail sections use keys 6
            // and 2 in the same way.
            sectionComplete.put(1, changed);
            basInfoHeader.setContentDescription((!collapsed) + "");
            ImageView imageView = (ImageView) basInfoHeader.getChildAt(0);
            if (changed) {
                imageView.setImageResource(R.drawable.selectedtick);
                imageView.setContentDescription("true");
                TextView basText = (TextView) basInfoHeader.getChildAt(1);
                basText.setTextColor(getResources().getColor(R.color.black));
                // Rows before index 2 are skipped, and every later row is cast to RelativeLayout.
                // Reaching a Button returns from the method, which also skips the collapsed update
                // and the hideLayoutPair call below. Only the first visible row is recoloured.
                for (int i = 2; i < sectionsContainer.getChildCount(); i++) {
                    if (sectionsContainer.getChildAt(i) instanceof Button) {
                        return;
                    }
                    RelativeLayout parentView = (RelativeLayout) sectionsContainer.getChildAt(i);
                    if (parentView.getChildAt(1).getVisibility() != View.VISIBLE)
                        continue;
                    LinearLayout childLayout = (LinearLayout) parentView.getChildAt(1);
                    TextView titleTextView = (TextView) childLayout.getChildAt(1);
                    titleTextView.setTextColor(getResources().getColor(R.color.black));
                    // The equipment header is marked true only when that next visible row's title
                    // reads "Varusteet".
                    if ((titleTextView.getText() + "").equalsIgnoreCase("Varusteet")) {
                        equipmentHeader.setContentDescription("true");
                    }
                    break;
                }
                collapsed = false;

            } else {
                for (int i = 2; i < sectionsContainer.getChildCount(); i++) {
                    if (sectionsContainer.getChildAt(i) instanceof Button) {
                        return;
                    }
                    RelativeLayout parentView = (RelativeLayout) sectionsContainer.getChildAt(i);
                    if (parentView.getChildAt(1).getVisibility() != View.VISIBLE)
                        continue;
                    LinearLayout childLayout = (LinearLayout) parentView.getChildAt(1);
                    TextView titleTextView = (TextView) childLayout.getChildAt(1);
                    titleTextView.setTextColor(getResources().getColor(R.color.graytext));
                    imageView.setImageResource(R.drawable.deselectedtick);
                    imageView.setContentDescription("false");
                    parentView.getChildAt(1).setContentDescription("false");
                    break;
                }
                collapsed = true;
            }
            // Purchase ads keep the basic-info section as it is and never pass through
            // hideLayoutPair here.
            if (!this.adType.equalsIgnoreCase("purchase")) {
                hideLayoutPair(basInfoChildSection, basInfoHeader);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }


    /**
     * Builds a full-screen single-choice list dialog. Its own buttons and title view start hidden.
     */
    void showDetailDialog(String title) {
        dialog = new Dialog(this, R.style.Material_App_Dialog_Simple_Light);
        dialog.setContentView(R.layout.detailshow);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });

        // The dialog's OK action forwards to okButton. That field is reassigned below to this
        // dialog's iv_ok view, so it must be set before the user can tap OK.
        dialog.positiveAction(getString(R.string.ok)).positiveActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                okButton.performClick();
            }
        });
        dialog.negativeAction(getString(R.string.cancel)).negativeActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setTitle(title);

        okButton = (Button) dialog.findViewById(R.id.iv_ok);
        okButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        cancelButton = (Button) dialog.findViewById(R.id.iv_cancel);
        cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        TextView title_text = (TextView) dialog.findViewById(R.id.title_name);
        title_text.setText(title);
        title_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        cancelButton.setVisibility(View.GONE);
        okButton.setVisibility(View.GONE);
        title_text.setVisibility(View.GONE);
        dialogLoadingLayout = (RelativeLayout) dialog.findViewById(R.id.myrelatiview);
        progressView = (ProgressView) dialog.findViewById(R.id.myprogbar);
        choiceList = (ListView) dialog.findViewById(R.id.listView);
        choiceList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
    }


    /**
     * Shows or hides the optional sections from postData's boatType and adType.
     */
    public void updateSectionVisibility() {

        try {
            // If boatType is missing, null or unparseable, the value from the previous call is
            // kept; it starts at 0.
            if (postData.has("boatType") && JSONObject.NULL != (postData.get("boatType"))) {
                boatType = postData.getInt("boatType");
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        btPosInfoHeader.setVisibility(View.VISIBLE);

        if (!this.adType.equalsIgnoreCase("purchase")) {
            if (boatType == 4 || boatType == 3 || boatType == 11) {
                sailHeader.setVisibility(View.VISIBLE);
            } else {
                // A hidden section is stored as true, the same value a fully valid visible section
                // gets.
                sectionComplete.put(2, true);
                sailHeader.setVisibility(View.GONE);
            }

            if (boatType == 3 || boatType == 11 || boatType == 1 || boatType == 25 || boatType == 22
                    || boatType == 9 || boatType == 15 || boatType == 10 || boatType == 8) {
                engineHeader.setVisibility(View.VISIBLE);
            } else {
                sectionComplete.put(3, true);
                engineHeader.setVisibility(View.GONE);
            }

            if (boatType == 3 || boatType == 11 || boatType == 1 || boatType == 25) {
                heatingHeader.setVisibility(View.VISIBLE);
            } else {
                sectionComplete.put(HEATING, true);
                heatingHeader.setVisibility(View.GONE);
            }

            equipmentHeader.setVisibility(View.VISIBLE);
        } else {
            // Purchase ads hide every extra section and store keys 2 to 6 as true. The location
            // header made visible above is handled by updateLocationSection.
            sectionComplete.put(2, true);
            sectionComplete.put(3, true);
            sectionComplete.put(4, true);
            sectionComplete.put(5, true);
            sectionComplete.put(6, true);

            sailHeader.setVisibility(View.GONE);
            engineHeader.setVisibility(View.GONE);
            heatingHeader.setVisibility(View.GONE);
            equipmentHeader.setVisibility(View.GONE);
        }
    }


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
    public void onError(Exception e) {

    }


    @Override
    public void onSuccess(List<String> list) {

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
        if(currentAdId != null && currentAdId.startsWith("sketch-")) {
            isValid=true;
            // to verify the checkbox states
            for (int j = 1; j <= sectionComplete.size(); j++) {
                if (!sectionComplete.get(j)) {
                    Log.debug("testing", ""+sectionComplete.get(j));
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
        for (int i=0; i<accessoriesChildSection.getChildCount(); i++) {
            if(accessoriesChildSection.getChildAt(i) instanceof LinearLayout) {
                LinearLayout accessoriesSizeLayout = (LinearLayout) accessoriesChildSection.getChildAt(i);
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
                    public void onCheckedChanged(Switch view, boolean ischecked) {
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
        if(accessoriesChildSection.getChildCount()!=0){
            boolean hasdata=false;
            // Rows are scanned from index 2 up to the first Button. A row counts as filled when
            // its child 1 is visible.
            for (int i=2;i<sectionsContainer.getChildCount();i++){
                if(sectionsContainer.getChildAt(i)  instanceof Button){
                    break;
                }
                else {
                    if(sectionsContainer.getChildAt(i)  instanceof RelativeLayout){
                        RelativeLayout parlayout = (RelativeLayout) sectionsContainer.getChildAt(i);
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
        if(accessoriesChildSection!=null && (equipmentHeader.getContentDescription()+"").equalsIgnoreCase("true")){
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
            ImageView select_tick = (ImageView) imageHeader.getChildAt(0);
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
                    videoUrlEdit.setText(postData.getString("video"));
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
                pictureProcess.onProcessResult(requestCode, resultCode, data);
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
            if(currentAdId != null && !currentAdId.startsWith("sketch-")) {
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
                    if ( (videoUrlEdit.getText().length()>0) && !Utility.isVideoUrl(videoUrlEdit.getText().toString().trim())) {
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
                    if (heatingChildSection.getVisibility() == View.GONE) {
                        closeOpenSections();
                        animateSection(R.id.llchildHeatInfo, 200, 57, heatingHeader);

                    } else {
                        animateSection(R.id.llchildHeatInfo, 200, 35, heatingHeader);
                    }
                    // The break sits inside the else and the if branch returns, so there is no
                    // fall-through into the next case.
                    break;
                }
            case R.id.llParentImage:
                if (imageChildSection.getVisibility() == View.GONE) {
                    closeOpenSections();
                    animateSection(R.id.llchildImage, 200, 57, imageHeader);

                } else {
                    animateSection(R.id.llchildImage, 200, 35, imageHeader);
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
                    if (accessoriesChildSection.getVisibility() == View.GONE) {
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
                    if (locationChildSection.getVisibility() == View.GONE) {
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
                        animateSection(R.id.llchildEngInfo, 200, 57, engineHeader);
                    } else {
                        animateSection(R.id.llchildEngInfo, 200, 35, engineHeader);
                    }
                    break;

                }
            case R.id.llparentSailInfo:
                Log.e("ContentDescription Sail:", ""+v.getContentDescription());
                if (v.getContentDescription()==null||("" + v.getContentDescription()).equalsIgnoreCase("false")) {

                        return;

                } else {
                    if (sailChildSection.getVisibility() == View.GONE) {
                        closeOpenSections();
                        animateSection(R.id.llchildSailInfo, 200, 57, sailHeader);
                    } else {
                        animateSection(R.id.llchildSailInfo, 200, 35, sailHeader);
                    }
                    break;
                }

            default:
                break;

        }
    }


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

        sectionsContainer = findViewById(com.garvolix.galmetra.R.id.llMainSection);
        errorMessages = new HashMap<>();
        termsSection = findViewById(com.garvolix.galmetra.R.id.llTermConditionSection);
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

        termsText = findViewById(com.garvolix.galmetra.R.id.tvAgreeTermsCondition);
        termsText.setOnClickListener(this);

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
        termsText.setMovementMethod(LinkMovementMethod.getInstance());
        termsText.setText(styledString);
        imageHeader = findViewById(com.garvolix.galmetra.R.id.llParentImage);
        imageHeader.setOnClickListener(this);
        imageChildSection = findViewById(com.garvolix.galmetra.R.id.llchildImage);
        basInfoHeader = findViewById(com.garvolix.galmetra.R.id.llparentBasInfo);
        basInfoHeader.setOnClickListener(this);
        basInfoChildSection = findViewById(com.garvolix.galmetra.R.id.llchildBasInfo);
        sailHeader = findViewById(com.garvolix.galmetra.R.id.llparentSailInfo);
        sailHeader.setOnClickListener(this);
        sailChildSection = findViewById(com.garvolix.galmetra.R.id.llchildSailInfo);
        engineHeader = findViewById(com.garvolix.galmetra.R.id.llparentEngInfo);
        engineHeader.setOnClickListener(this);
        engineChildSection = findViewById(com.garvolix.galmetra.R.id.llchildEngInfo);
        heatingHeader = findViewById(com.garvolix.galmetra.R.id.llparentHeatInfo);
        heatingHeader.setOnClickListener(this);
        heatingChildSection = findViewById(com.garvolix.galmetra.R.id.llchildHeatInfo);

        btPosInfoHeader = findViewById(com.garvolix.galmetra.R.id.llparentBtPosInfo);
        btPosInfoHeader.setOnClickListener(this);
        locationChildSection = findViewById(com.garvolix.galmetra.R.id.llchildBtPsInfo);
        equipmentHeader = findViewById(com.garvolix.galmetra.R.id.llParentDlrAcsrs);
        equipmentHeader.setOnClickListener(this);
        accessoriesChildSection = findViewById(com.garvolix.galmetra.R.id.llchildDlrAcrs);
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
        videoUrlEdit = findViewById(com.garvolix.galmetra.R.id.edtvideourl);

        // Runs on both gain and loss of focus, so hasChanges is set even when nothing is typed.
        // Validation and the draft save happen only when focus is lost.
        videoUrlEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                JSONObject result = new JSONObject();
                hasChanges = true;
                if (!hasFocus) {
                    try {
                        Object adVideo = videoUrlEdit.getText().toString().trim();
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
        imageSourceSpinner = findViewById(com.garvolix.galmetra.R.id.spnOptImgSel);
        List<String> categories = new ArrayList<>();
        categories.add(getString(com.garvolix.galmetra.R.string.optPImage));
        categories.add(getString(com.garvolix.galmetra.R.string.optCImage));
        ArrayAdapter<String> adpt = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, categories);
        adpt.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        imageSourceSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(Spinner parent, View view, int position, long id) {
                // The first selection event comes from setting the adapter and is ignored.
                if (!isEditing) {
                    if (position == 0) {
                        if (InternetConnectionChangeReceiver.isConnected(AdNewPostActivity.this)) {
                            // For example, maxImages 20 with 5 images in the grid gives 15.
                            int remainingSlots = maxImages - imageAdapter.imageItems.size();
                            // The system photo picker needs no storage permission. Only the
                            // fallback picker asks for read/write storage.
                            if (isPhotoPickerAvailable()) {
                                Intent intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
                                intent.setType("image/*");
                                intent.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, remainingSlots);
                                photoPickerLauncher.launch(intent);
                            } else {
                                if (CheckPermission.hasPermissions(AdNewPostActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                    pickImage(remainingSlots, AdNewPostActivity.this);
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

        imageSourceSpinner.setAdapter(adpt);

        addImageButton = findViewById(com.garvolix.galmetra.R.id.btnAddNewImg);
        addImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the spinner's list. The chosen option is handled by the spinner's
                // selection listener.
                imageSourceSpinner.performClick();
            }
        });


        database = new Database(this);
        database.open();
        currentUser = database.getUser(Utility.getUserId(this));
        currentUserId = currentUser.id;
        loadingOverlay = findViewById(com.garvolix.galmetra.R.id.pvAdNewPost);
        submitButton = findViewById(com.garvolix.galmetra.R.id.btn_adpostfull);

        currentUserType = currentUser.userType;

        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        int m = 20;
        buttonParams.setMargins(m, m, m, m);
        submitButton.setLayoutParams(buttonParams);
        submitButton.setOnTouchListener(this);

        // A missing "adId" extra means a new ad keyed "sketch-" plus the user's uuid. The
        // "sketch-" prefix is what later separates new ads from edits.
        currentAdId = getIntent().getStringExtra("adId");
        if (currentAdId == null) {
            currentAdId = "sketch-" + currentUser.uuid;
        }

        try {
            String assetTxt = readAssetText("adPostForm.json");
            adDetailsJson = new JSONObject(assetTxt);
        } catch (Exception e) {
            e.printStackTrace();
        }

        userPermissions = new JSONObject();
        try {
            // Permissions are parsed only when non-null, not the literal "null" and not blank.
            // Otherwise, or on a parse error, userPermissions stays an empty object.
            if (currentUser.permissions != null
                    && !currentUser.permissions.equalsIgnoreCase("null")
                    && currentUser.permissions.trim().length() > 0)
                userPermissions = new JSONObject(currentUser.permissions);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (currentUser != null) {
            // Prefixing with "" turns a null showPriceHistory into "null", so priceHistoryAllowed is true
            // only for "Y" in any case.
            priceHistoryAllowed = "Y".equalsIgnoreCase("" + currentUser.showPriceHistory);
        }

        // Edit mode hides the terms section. The submit button is relabelled and hidden only when
        // a sketch object came with the intent.
        if (!currentAdId.startsWith("sketch-")) {
            adMode = "post_edit_ad";
            termsSection.setVisibility(View.GONE);
            if (getIntent().getStringExtra("fullSketchObj") != null) {
                submitButton.setText(getString(com.garvolix.galmetra.R.string.editAdSaveBtn));
                submitButton.setVisibility(View.GONE);
                loadFullSketch(getIntent().getStringExtra("fullSketchObj"));
            }
        } else {
            termsSection.setVisibility(View.VISIBLE);
            if (getIntent().getStringExtra("fullSketchObj") != null) {
                loadFullSketch(getIntent().getStringExtra("fullSketchObj"));
                MyApplication.trackEvent("Jätä ilmoitus", "Anna ilmoituksen tiedot", "");
            }
        }

        imageHeader.setTag("0");
        addContinueButton(imageChildSection, imageHeader, true);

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
                loadingOverlay.setVisibility(View.VISIBLE);
                view.setEnabled(false);
                hideKeyboard();
                int imageCount = imageAdapter.getCount();
                if (imageCount > 0) {
                    // Images that are not yet on the server are still uploading.
                    for (int i = 0; i < imageAdapter.imageItems.size(); i++) {
                        // A "http" prefix also matches "https" paths.
                        if (!(imageAdapter.imageItems.get(i)).getPath().startsWith("http")) {
                            ((ImageView) imageHeader.getChildAt(2)).setImageResource(com.garvolix.galmetra.R.drawable.up_arrow);
                            imageChildSection.setVisibility(View.VISIBLE);
                            collapsed = false;
                            imageChildSection.requestFocus();
                            scrollToView(imageChildSection);
                            Log.e("Wait", "Images are uploading");
                            view.setEnabled(true);
                            loadingOverlay.setVisibility(View.GONE);
                            return false;
                        }
                    }
                }
                submitButton.requestFocus();
                if (InternetConnectionChangeReceiver.isConnected(this)) {
                    loadingOverlay.setVisibility(View.VISIBLE);
                    new FinalPostSketch(postData).execute();
                } else {
                    Toast.makeText(this, getString(com.garvolix.galmetra.R.string.no_internet), Toast.LENGTH_SHORT).show();
                    view.setEnabled(true);
                    loadingOverlay.setVisibility(View.GONE);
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
                sectionComplete.put(i, false);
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
        if (imageAdapter != null && imageAdapter.getCount() == 0 && (currentAdId != null && currentAdId.startsWith("sketch-"))) {
            imageHeader.performClick();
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
                sectionComplete.put(3, isSectionValid);
                // The header's content description doubles as a "true"/"false" state flag, derived
                // from collapsed rather than from the field checks.
                engineHeader.setContentDescription((collapsed ? false : true) + "");
                ImageView statusImg = (ImageView) engineHeader.getChildAt(0);

                if (isSectionValid && !collapsed) {
                    statusImg.setImageResource(com.garvolix.galmetra.R.drawable.selectedtick);
                    statusImg.setContentDescription("true");
                    ((TextView) engineHeader.getChildAt(1)).setTextColor(getResources().getColor(com.garvolix.galmetra.R.color.black));
                    // Mark the next visible section header as reachable.
                    for (int i = 4; i < sectionsContainer.getChildCount(); i++) {
                        RelativeLayout item = (RelativeLayout) sectionsContainer.getChildAt(i);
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
                    for (int i = 4; i < sectionsContainer.getChildCount(); i++) {
                        RelativeLayout item = (RelativeLayout) sectionsContainer.getChildAt(i);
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
            sectionComplete.put(3, true);
            try {
                postData.put("hasEngine", false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            engineHeader.setVisibility(View.GONE);
            engineChildSection.setVisibility(View.GONE);
        }
    }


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
                heatingChildSection.removeAllViews();
                heatingHeader.setVisibility(View.VISIBLE);
                JSONObject optionJSON = null;
                boolean check = true;
                for (int i = 0; i < optionNames.size(); i++) {

                    // getJSONObject throws if a key is absent. The catch then skips the remaining
                    // fields, the state entry and the tick update.
                    optionJSON = adDetailsJson.getJSONObject(optionNames.get(i));

                    // The non-short-circuit & binds every heating field even after one fails,
                    // while check still ends true only if all passed.
                    check = check & bindCellByType(optionJSON, heatingChildSection);
                    Log.e("Adpost", "Check for validate" + check + "&Option name=" + optionNames.get(i));

                }


                heatingHeader.setTag("" + HEATING);
                // Stored under key 4. The section counts as done only when every field validated
                // and the section was not collapsed.
                sectionComplete.put(HEATING, !collapsed & check);
                heatingHeader.setContentDescription("" + !collapsed);

                image = (ImageView) heatingHeader.getChildAt(0);
                // This branch runs only when every field validated and the section was not
                // collapsed. Either branch records the new collapsed state.
                if (check && !collapsed) {
                    image.setImageResource(R.drawable.selectedtick);
                    image.setContentDescription("true");
                    ((TextView) heatingHeader.getChildAt(1)).setTextColor(getResources().getColor(R.color.black));
                    // Rows from child 5 on are scanned. Only the first row whose second child is
                    // visible is recoloured, then the loop stops. A label of "Varusteet" also
                    // marks the equipment header.
                    for (int k = 5; k < sectionsContainer.getChildCount(); k++) {
                        RelativeLayout rlParent = (RelativeLayout) sectionsContainer.getChildAt(k);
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
                    for (int k = 5; k < sectionsContainer.getChildCount(); k++) {
                        RelativeLayout rlParent = (RelativeLayout) sectionsContainer.getChildAt(k);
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
                hideLayoutPair(heatingChildSection, heatingHeader);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            sectionComplete.put(HEATING, true);
            heatingHeader.setVisibility(View.GONE);
            heatingChildSection.setVisibility(View.GONE);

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
        public ArrayList<ImageItem> imageItems = new ArrayList<>();

        public GridViewAdapter(Context context, int layoutResourceId, ArrayList<ImageItem> data) {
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
                    SendImageTask task = new SendImageTask(Integer.parseInt(holder.thumbnail.getContentDescription().toString()), item.getPath(), item.getOrder(), item.getSourceTag());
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
            accessoriesChildSection.removeAllViews();
            populateAccessories(jsonArray);
            refreshAccessories();

        }
    }


    /**
     * Single-choice picker for the field described by the JSON tag of the given view. Any earlier
     * pick is read from postData under that tag's "sketchTag" key.
     * Single-choice radio dialog for one form field described by entityJson; its sketchTag is the
     * key used in postData, answers and errorMessages.
     */
    public class SingleChoiRbtnDialog extends Dialog {
        ListView listView;
        SingleChoiceRadioAdapter adapter;

        ArrayList<BeanItemChoice> choices;
        boolean includeAllOption;
        String sketchValue = "";
        int selectedId = -1;
        boolean hasValueKeys;
        String selectedCode = "-1";
        int defaultIndex = 0;
        private RelativeLayout loadingLayout;
        RelativeLayout rootLayout;
        JSONObject entityJson;

        public SingleChoiRbtnDialog(RelativeLayout v, boolean allOption, boolean hasValues) {
            super(AdNewPostActivity.this, R.style.Material_App_Dialog_Simple_Light);
            this.hasValueKeys = hasValues;
            this.rootLayout = v;
            this.includeAllOption = allOption;
            // Without the "all" row, no row is preselected until a stored value matches one.
            if (!allOption) defaultIndex = -1;
            try {
                entityJson = (JSONObject) v.getTag();
                if (!entityJson.getString("sketchTag").equalsIgnoreCase("emailFrequency")) {
                    if (postData.has(entityJson.getString("sketchTag"))) {
                        // hasValueKeys decides whether the stored pick is a string code (selectedCode) or an
                        // int id (selectedId). Only one of them is ever filled.
                        if (hasValueKeys)
                            selectedCode = postData.getString(entityJson.getString("sketchTag"));
                        else selectedId = postData.getInt(entityJson.getString("sketchTag"));
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // Any read failure falls back to the "nothing selected" markers -1 and "-1".
                selectedId = -1;
                selectedCode = "-1";
            }
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.detailshow);

            layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            listView = (ListView) findViewById(R.id.listView);
            findViewById(R.id.iv_ok).setVisibility(View.GONE);
            loadingLayout = (RelativeLayout) findViewById(R.id.myrelatiview);
            findViewById(R.id.iv_cancel).setVisibility(View.GONE);
            android.widget.TextView textView = (TextView) findViewById(R.id.title_name);
            try {
                textView.setText(entityJson.getString("name_fi"));
            } catch (Exception e) {
                e.printStackTrace();
                textView.setText(getResources().getString(R.string.galmetra));
            }
            positiveAction(getString(R.string.ok)).positiveActionClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new manipulactionTask().execute();
                    SingleChoiRbtnDialog.this.dismiss();
                }
            });
            negativeAction(getString(R.string.cancel)).negativeActionClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SingleChoiRbtnDialog.this.dismiss();
                }
            });
            // Options are loaded after the layout is set, because onPostExecute fills listView and hides
            // loadingLayout.
            new AsyncTaskRunner().execute();
        }

        public class AsyncTaskRunner extends AsyncTask<String, String, String> {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(String... params) {
                choices = new ArrayList<BeanItemChoice>();
                String sketchTag = "";
                try {
                    sketchTag = entityJson.getString("entity_key");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The "all" row goes first with sort order -1 and value "-1". It is checked only when no
                // stored pick exists.
                if (includeAllOption) {
                    BeanItemChoice choice = new BeanItemChoice();
                    choice.setSortOrder(-1);
                    choice.setValue("-1");
                    try {
                        if (adType.equalsIgnoreCase("purchase") && sketchTag.equalsIgnoreCase("region"))
                            choice.setLabel(getResources().getString(R.string.wholefinland));
                        else
                            choice.setLabel(getResources().getString(R.string.lblValitse));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    if ((!hasValueKeys && selectedId == -1) || (hasValueKeys && selectedCode.equalsIgnoreCase("-1"))) {
                        choice.setChecked(true);
                    }
                    choices.add(choice);
                }

                // The model URL needs postData "make" and the town URL needs postData "region". If one is
                // missing, the exception leaves sketchValue unchanged.
                try {
                    if (sketchTag.equalsIgnoreCase("engineMake")) {
                        sketchValue = Url.optionsUrl + "make?boatTypeId=8";
                    } else if (entityJson.getString("entity_key").equalsIgnoreCase("model")) {
                        sketchValue = Url.optionsUrl + "model?makeId=" + postData.getString("make");
                    } else if (sketchTag.equalsIgnoreCase("region")) {
                        sketchValue = Url.optionsUrl + "region?countryId=73";
                    } else if (sketchTag.equalsIgnoreCase("town")) {
                        sketchValue = Url.optionsUrl + "town?regionId="+ postData.getInt("region");
                    } else if (sketchTag.equalsIgnoreCase("subType") && postData.has("boatType")) {
                        sketchValue = Url.optionsUrl + sketchTag + "?boatTypeId=" + postData.getString("boatType");
                    } else {
                        sketchValue = Url.optionsUrl + sketchTag;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {
                    if (sketchTag.equalsIgnoreCase("totalOwners")) {
                        // Owner counts are a fixed local list from 1 to 20, with no network call.
                        for (int i = 1; i <= 20; i++) {
                            BeanItemChoice choice = new BeanItemChoice();
                            choice.setSortOrder(i);
                            choice.setLabel(i + "");
                            if (selectedId == i) {
                                // choices.size() taken before add() is the index of this row, counting the "all"
                                // row if present.
                                defaultIndex = choices.size();
                                choice.setChecked(true);
                            } else {
                                choice.setChecked(false);
                            }
                            choices.add(choice);
                        }
                    } else if ("year".equalsIgnoreCase(sketchTag)) {

                        // Years run newest first, from three years past the current year down to 1901. If the
                        // current year is Y, that gives Y - 1897 rows.
                        for (int year = Calendar.getInstance().get(Calendar.YEAR) + 3; year >= 1901; year--) {
                            BeanItemChoice choice = new BeanItemChoice();
                            choice.setSortOrder(year);
                            choice.setLabel(year + "");
                            if (selectedId == year) {
                                defaultIndex = choices.size();
                                choice.setChecked(true);
                            } else {
                                choice.setChecked(false);
                            }
                            choices.add(choice);
                        }
                    } else if ("year".equalsIgnoreCase(sketchTag)) {

                        for (int year = Calendar.getInstance().get(Calendar.YEAR) + 3; year >= 1901; year--) {
                            BeanItemChoice choice = new BeanItemChoice();
                            choice.setSortOrder(year);
                            choice.setLabel(year + "");
                            if (selectedId == year) {
                                defaultIndex = choices.size();
                                choice.setChecked(true);
                            } else {
                                choice.setChecked(false);
                            }
                            choices.add(choice);
                        }
                    } else {
                        try {
                            RestClient client = new RestClient(sketchValue);
                            String response = client.getJsonArrayText(sketchValue);
                            // Concatenating with "" turns a null response into "null", so both null and a
                            // literal "null" body are skipped.
                            if (!(response + "").equalsIgnoreCase("null")) {
                                JSONArray jsonArray = new JSONArray(response + "");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    String textValue = "" + jsonArray.get(i);
                                    JSONObject jsonObject = new JSONObject(textValue);
                                    String text = "";
                                    // The label comes from "name" when present, otherwise from Utility.language.
                                    if (jsonObject.has("name")) {
                                        text = jsonObject.getString("name");
                                    } else {
                                        text = jsonObject.getString(Utility.language);
                                    }
                                    BeanItemChoice choice = new BeanItemChoice();
                                    // Id-based options keep the id only as sort order and set no value. Code-based
                                    // options store the code as the value.
                                    if (jsonObject.has("id")) {
                                        int id = jsonObject.getInt("id");
                                        if (id == 15 && sketchTag.equalsIgnoreCase("region")) continue; // skip region id 15
                                        choice.setSortOrder(id);
                                        if (selectedId == id) {
                                            defaultIndex = choices.size();
                                            choice.setChecked(true);
                                        } else {
                                            choice.setChecked(false);
                                        }
                                    } else if (jsonObject.has("code")) {
                                        String code = jsonObject.getString("code");
                                        choice.setValue(code);
                                        if ((selectedCode + "").equalsIgnoreCase(code)) {
                                            defaultIndex = choices.size();
                                            choice.setChecked(true);
                                        } else {
                                            choice.setChecked(false);
                                        }
                                    }

                                    // Models are matched and stored by their display text. This overrides any check
                                    // set from an id or code above.
                                    if ("model".equalsIgnoreCase(sketchTag)) {
                                        if ((selectedCode + "").equalsIgnoreCase(text)) {
                                            defaultIndex = choices.size();
                                            choice.setChecked(true);
                                        } else {
                                            choice.setChecked(false);
                                        }
                                        choice.setValue(text);
                                    }
                                    choice.setLabel(text);
                                    choices.add(choice);
                                }
                                // Countries are sorted by label in ascending order. Sorting moves rows, so
                                // defaultIndex is found again by id.
                                if (sketchTag.equalsIgnoreCase("country")) {
                                    Collections.sort(choices, new Comparator<BeanItemChoice>() {
                                        @Override
                                        public int compare(BeanItemChoice o2, BeanItemChoice o1) {
                                            return o2.getLabel().compareTo(o1.getLabel());

                                        }
                                    });
                                    for (int i = 0; i < choices.size(); i++) {
                                        if (selectedId == choices.get(i).getSortOrder()) {
                                            defaultIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // The result is unused; onPostExecute reads the choices and defaultIndex fields.
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                loadingLayout.setVisibility(View.GONE);
                adapter = new SingleChoiceRadioAdapter(outerActivity(), choices, defaultIndex);
                listView.setAdapter(adapter);
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Posting waits until the list has an adapter and layout. This puts the row before the
                        // selected one at the top.
                        listView.setSelection(defaultIndex - 1);
                    }
                });
            }
        }



        /**
         * Runs after a pick: onPreExecute stores the choice and its label, onPostExecute applies
         * rules for dependent fields and saves the draft.
         */
        public class manipulactionTask extends AsyncTask<String, String, String> {
            JSONObject answers;


            @Override
            protected String doInBackground(String... strings) {
                // The background step does nothing; all work runs in onPreExecute and
                // onPostExecute on the UI thread.
                return null;
            }


            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);

                if (adapter != null) {

                    if (adapter.getCount() > 0) {
                        if (adapter.selectedPosition != defaultIndex) {

                            boolean isSaveNeeded = true;
                            try {
                                // The first three checks read entity_key while the last reads
                                // sketchTag; a sail field matched by none of them falls through to
                                // the branches below.
                                if ("sailType".equalsIgnoreCase((entityJson.getString("entity_key"))) ||
                                        "sailMake".equalsIgnoreCase(entityJson.getString("entity_key")) ||
                                        "sailMaterial".equalsIgnoreCase(entityJson.getString("entity_key")) ||
                                        "sailMfgYear".equalsIgnoreCase(entityJson.getString("sketchTag"))) {
                                    // Created on the first sail answer.
                                    if (sailData == null) {
                                        sailData = new JSONObject();
                                    }
                                    // If postData has no "_name" entry for this tag, get throws,
                                    // the return is never reached and the draft is saved instead.
                                    sailData.put(entityJson.getString("sketchTag") + "_name", postData.get(entityJson.getString("sketchTag") + "_name"));
                                    outerActivity().sailData.put(entityJson.getString("sketchTag"), answers.get(entityJson.getString("sketchTag")));
                                    // Returning here skips saveDraft below, so a sail answer goes
                                    // only into sailData and is not written to the draft by this
                                    // task.
                                    return;
                                } else

                                if (entityJson.getString("sketchTag").equalsIgnoreCase("boatType")) {
                                    // Make and subType depend on the boat type, so they and their
                                    // labels are dropped; answers carries explicit nulls so the
                                    // draft drops them too.
                                    answers.put("make", JSONObject.NULL);
                                    answers.put("subType", JSONObject.NULL);
                                    postData.remove("make");
                                    postData.remove("subType");
                                    postData.remove("make_name");
                                    postData.remove("subType_name");
                                    try {
                                        // If boatType is missing or not an int, getInt throws, the
                                        // engine fields stay as they were and the sections below
                                        // are still refreshed.
                                        boatType = postData.getInt("boatType");
                                        // these boat types keep their engine data
                                        if (boatType == 3 ||
                                                boatType == 11 ||
                                                boatType == 1 ||
                                                boatType == 25 ||
                                                boatType == 22 ||
                                                boatType == 9 ||
                                                boatType == 15 ||
                                                boatType == 10) {

                                            postData.put("hasEngine", true);
                                            answers.put("hasEngine", true);


                                        } else {
                                            // Any type outside the list above, other than 8, loses
                                            // every engine field in both postData and answers.
                                            if (boatType != 8) {

                                                postData.put("twoEngine", JSONObject.NULL);
                                                postData.put("engineMake", JSONObject.NULL);
                                                postData.put("engineModel", JSONObject.NULL);
                                                postData.put("engineModelSpecification", JSONObject.NULL);
                                                postData.put("engineMfgYear", JSONObject.NULL);
                                                postData.put("engineType", JSONObject.NULL);
                                                postData.put("engineStroke", JSONObject.NULL);
                                                postData.put("engineRig", JSONObject.NULL);
                                                postData.put("engineFuelType", JSONObject.NULL);
                                                postData.put("coolingType", JSONObject.NULL);
                                                postData.put("engineHours", JSONObject.NULL);
                                                postData.put("engineDescription", JSONObject.NULL);
                                                answers.put("twoEngine", JSONObject.NULL);
                                                answers.put("engineMake", JSONObject.NULL);
                                                answers.put("engineModel", JSONObject.NULL);
                                                answers.put("engineModelSpecification", JSONObject.NULL);
                                                answers.put("engineMfgYear", JSONObject.NULL);
                                                answers.put("engineType", JSONObject.NULL);
                                                answers.put("engineStroke", JSONObject.NULL);
                                                answers.put("engineRig", JSONObject.NULL);
                                                answers.put("engineFuelType", JSONObject.NULL);
                                                answers.put("coolingType", JSONObject.NULL);
                                                answers.put("engineHours", JSONObject.NULL);
                                                answers.put("engineDescription", JSONObject.NULL);

                                                answers.put("hasEngine", false);
                                                // Type 7 keeps engPower although its other engine
                                                // data is cleared.
                                                if (boatType != 7) {
                                                    postData.put("engPower", JSONObject.NULL);
                                                    answers.put("engPower", JSONObject.NULL);
                                                }

                                            } else {
                                                // Type 8 clears only make, model, specification,
                                                // year and description; twoEngine, engineType,
                                                // stroke, rig, fuel type, cooling, hours and
                                                // engPower keep their values.
                                                postData.put("engineMake", JSONObject.NULL);
                                                postData.put("engineModel", JSONObject.NULL);
                                                postData.put("engineModelSpecification", JSONObject.NULL);
                                                postData.put("engineMfgYear", JSONObject.NULL);
                                                postData.put("engineDescription", JSONObject.NULL);
                                                postData.put("hasEngine", true);
                                                answers.put("engineMake", JSONObject.NULL);
                                                answers.put("engineModel", JSONObject.NULL);
                                                answers.put("engineModelSpecification", JSONObject.NULL);
                                                answers.put("engineMfgYear", JSONObject.NULL);
                                                answers.put("engineDescription", JSONObject.NULL);
                                                answers.put("hasEngine", true);

                                            }

                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    refreshAccessorySection();
                                    updateInfoSection();

                                } else if (entityJson.getString("sketchTag").equalsIgnoreCase("country")) {
                                    // The profile's region and town are copied only for sort order
                                    // 73 and a regionId that is neither "15" nor "0". A
                                    // non-numeric regionId or townId makes parseInt throw; the
                                    // outer catch then skips updateLocationSection, but the draft
                                    // is still saved.
                                    if (choices.get(adapter.selectedPosition).getSortOrder() == 73 && !currentUser.regionId.equalsIgnoreCase("15") && !currentUser.regionId.equalsIgnoreCase("0")) {

                                        postData.put("region", Integer.parseInt(currentUser.regionId));
                                        postData.put("town", Integer.parseInt(currentUser.townId));
                                        postData.put("region_name", currentUser.regionName);
                                        postData.put("town_name", currentUser.townName);
                                        answers.put("region", Integer.parseInt(currentUser.regionId));
                                        answers.put("town", Integer.parseInt(currentUser.townId));

                                    } else {
                                        answers.put("region", JSONObject.NULL);
                                        answers.put("town", JSONObject.NULL);

                                        postData.remove("region");
                                        postData.remove("region_name");
                                        postData.remove("town");
                                        postData.remove("town_name");

                                    }

                                    updateLocationSection();

                                } else if (entityJson.getString("sketchTag").equalsIgnoreCase("region")) {
                                    // The town belongs to the region, so a new region invalidates
                                    // it.
                                    answers.put("town", JSONObject.NULL);

                                    postData.remove("town");
                                    postData.remove("town_name");
                                    updateLocationSection();

                                    // For "forsale" ads a region change alone is not saved; the
                                    // later town pick sends the region with it.
                                    isSaveNeeded = adType.equalsIgnoreCase("forsale") ? false : true;

                                } else if (entityJson.getString("sketchTag").equalsIgnoreCase("town")) {


                                    // Sends the stored region along with the town so the draft
                                    // holds both.
                                    if (postData.has("region"))
                                        answers.put("region", postData.getInt("region"));

                                } else if (entityJson.getString("sketchTag").equalsIgnoreCase("engineType")) {

                                    // For engine type "3" any stroke value is nulled in both maps
                                    // before the engine section is validated.
                                    if (postData.has("engineType") && postData.getString("engineType").equalsIgnoreCase("3")) {
                                        answers.put("engineStroke", JSONObject.NULL);
                                        postData.put("engineStroke", JSONObject.NULL);

                                    }
                                    validateEngineSection();
                                }


                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Stays true when an exception is swallowed above, so a partly applied
                            // change is still saved.
                            if (isSaveNeeded) {
                                saveDraft(answers);
                            }

                        }

                    }


                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Set on every run, even when the selection is the default and nothing is stored.
                outerActivity().hasChanges = true;

                TextView selAns = (TextView) rootLayout.findViewById(R.id.tvncsbttl);
                answers = new JSONObject();

                // Same guard as onPostExecute: while the default index (0 unless changed) is
                // selected, nothing is stored and no draft is saved.
                if (adapter != null && adapter.getCount() > 0 && adapter.selectedPosition != defaultIndex) {
                    selAns.setVisibility(View.VISIBLE);


                    if (hasValueKeys) {
                        String tempValue = choices.get(adapter.selectedPosition).getValue();
                        String sortOrder = choices.get(adapter.selectedPosition).getLabel();
                        // A value of "-1" clears the field: answers gets an explicit null and the
                        // value and its label are removed.
                        if (!tempValue.equalsIgnoreCase(String.valueOf(-1))) {
                            try {
                                // postData and outerActivity().postData are the same object; the
                                // "_name" key holds the display label beside the stored value.
                                postData.put(entityJson.getString("sketchTag") + "_name", sortOrder);
                                selAns.setText(sortOrder);
                                answers.put(entityJson.getString("sketchTag"), tempValue);

                                outerActivity().postData.put(entityJson.getString("sketchTag"), tempValue);
                                rootLayout.setBackgroundColor(outerActivity().getResources().getColor(R.color.white));
                                outerActivity().errorMessages.remove(entityJson.getString("sketchTag"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                answers.put(entityJson.getString("sketchTag"), JSONObject.NULL);
                                outerActivity().postData.remove(entityJson.getString("sketchTag"));
                                postData.remove(entityJson.getString("sketchTag") + "_name");
                                selAns.setText("");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {

                        int value = choices.get(adapter.selectedPosition).getSortOrder();
                        String label = choices.get(adapter.selectedPosition).getLabel();
                        // Without value keys the sort order is the stored value; zero or less
                        // clears the field like "-1" above.
                        if (value > 0) {

                            try {
                                outerActivity().postData.put(entityJson.getString("sketchTag"), value);
                                postData.put(entityJson.getString("sketchTag") + "_name", label);
                                selAns.setText(label);
                                answers.put(entityJson.getString("sketchTag"), value);
                                outerActivity().errorMessages.remove(entityJson.getString("sketchTag"));


                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            rootLayout.setBackgroundColor(outerActivity().getResources().getColor(R.color.white));

                        } else {
                            try {
                                answers.put(entityJson.getString("sketchTag"), JSONObject.NULL);
                                outerActivity().postData.remove(entityJson.getString("sketchTag"));
                                postData.remove(entityJson.getString("sketchTag") + "_name");

                                // For purchase ads an empty region shows the wholefinland text
                                // instead of a blank.
                                if (adType.equalsIgnoreCase("purchase") && entityJson.getString("entity_key").equalsIgnoreCase("region")) {
                                    selAns.setText(outerActivity().getResources().getString(R.string.wholefinland));

                                } else {
                                    selAns.setText("");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else if (adapter != null) {
                    // Reached with the default entry selected; only subType reacts, dropping its
                    // value when the label is "Valitse". With an empty adapter the lookup throws
                    // and is caught, so nothing changes.
                    try {
                        if (entityJson.getString("entity_key").equalsIgnoreCase("subType")) {
                            if (adapter.items.get(adapter.selectedPosition).getLabel().equalsIgnoreCase("Valitse")) {
                                outerActivity().postData.remove(entityJson.getString("sketchTag"));
                                selAns.setText("");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }


            }
        }


        /**
         * Explicit handle on the enclosing activity for code inside the nested task.
         */
        final AdNewPostActivity outerActivity() {
            return AdNewPostActivity.this;
        }
    }


    /**
     * Restricts input to a numeric range with a limited number of decimal places.
     */
    public class InputFilterMinMax implements InputFilter {

        private double minValue;
        private double maxValue;
        private int minLength = 0;
        private int maxLength = 0;
        int decimalPlaces;

        /**
         * minLength is the digit count of min's integer part, e.g. "10.5" gives 2. If that parse
         * fails, the raw string length is used.
         */
        public InputFilterMinMax(String min, String max, int decimalPlaces) {
            try {
                int minInt = (int) Double.parseDouble(min);
                this.minLength = (minInt + "").length();
            } catch (Exception e) {
                this.minLength = min.length();
                e.printStackTrace();
            }
            // maxLength is the character length of max, e.g. "999.99" gives 6. Any longer result is
            // rejected.
            this.maxLength = max.length();
            this.minValue = Double.parseDouble(min);
            this.maxValue = Double.parseDouble(max);
            this.decimalPlaces = decimalPlaces;
        }

        /**
         * When min is below 1, only the upper bound is checked. Otherwise the check is inclusive and
         * accepts the bounds in either order.
         */
        private boolean isInRange(double a, double b, double c) {
            boolean range = false;
            if (a < 1) {
                range = b >= c;
            } else
                range = b > a ? (c >= a && c <= b) : (c >= b && c <= a);
            return range;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            try {
                int decimalLength = 0;

                // Rebuilds the text as it would be after the edit: the replaced span is removed and source
                // is inserted at dstart. For example, dest "12" with dstart = dend = 2 and source "3"
                // gives "123".
                String remainingtext = dest.toString().substring(0, dstart) + dest.toString().substring(dend, dest.toString().length());
                String newString = remainingtext.substring(0, dstart) + source.toString() + remainingtext.substring(dstart, remainingtext.length());
                // Clearing the field is always allowed.
                if (newString.length() == 0) return null;
                // disable change if decimal is more than specified.
                try {
                    String currentText = dest + "";
                    // The decimal length includes the separator and is taken from the text before the edit,
                    // e.g. "1.25" gives 3.
                    if (decimalPlaces > 0 && currentText.contains(".")) {
                        String c = currentText.substring(currentText.indexOf("."));
                        decimalLength = c.length();
                    } else if (decimalPlaces > 0 && currentText.contains(",")) {
                        String c = currentText.substring(currentText.indexOf(","));
                        decimalLength = c.length();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // A comma is accepted as the decimal separator. Text that does not parse, such as "."
                // alone, throws and the edit is rejected.
                double input = Double.parseDouble(newString.replace(",", "."));
                if (newString.length() > maxLength) {
                    return "";
                } else if (newString.trim().length() > 0 && !newString.startsWith(".") && !newString.startsWith(",") && newString.contains(".") && !newString.endsWith(".") && Double.parseDouble(newString) < minValue) {
                    return "";
                } else if (newString.length() >= minLength) {
                    if (!isInRange(minValue, maxValue, input)) {
                        return "";
                    }
                    if (decimalLength > decimalPlaces) {
                        return "";
                    }
                }
                // Returning null keeps the edit as typed. Returning "" drops it.
                return null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Any exception rejects the edit.
            return "";
        }
    }

    /**
     * Final publish. It posts the form with status "forsale", deletes the device sketch on a 200,
     * and either shows the success dialog or spreads the server's errors over the form.
     */
    public class FinalPostSketch extends AsyncTask<String, String, JSONObject> {


        public String errorMessage = "";
        public JSONObject result, requestData;
        int statusCode = 0;
        String adId = "";
        String adUrl = "";

        public FinalPostSketch(JSONObject requestData) {
            try {
                // filterPostData gets a copy made by a string round trip, so the puts in
                // doInBackground do not reach the caller's object.
                this.requestData = filterPostData(new JSONObject("" + requestData));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }


        @Override
        protected JSONObject doInBackground(String... params) {
            try {
                requestData.put("status", "forsale");
                requestData.put("adType", adType);
                RestClient client = new RestClient(Url.adsUrl);
                result = client.postJson(Url.adsUrl, requestData);
                statusCode = client.getResponseCode();
                if (statusCode == 401) {
                    boolean isSuccess = false;
                    try {
                        isSuccess = Utility.refreshAccessToken();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The post is resent only if the refresh reported success, and its status
                    // decides the outcome. Otherwise the 401 body becomes errorMessage.
                    if (isSuccess) {
                        result = client.postJson(Url.adsUrl, requestData);
                        statusCode = client.getResponseCode();
                    } else {
                        errorMessage = "" + result;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception, including a failed request, is shown as the timeout text.
                errorMessage = getString(com.garvolix.galmetra.R.string.contimeout);
            }
            return result;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            loadingOverlay.setVisibility(View.GONE);
            try {
                if (statusCode == 200) {
                    // The device sketch is deleted as soon as the final post is accepted, before
                    // the response body is inspected.
                    new RemoveSketch().execute();

                    // Without both id and adUrl, a 200 response leaves adId empty. No success
                    // dialog is shown and submit stays as it was.
                    if (result.has("adUrl") && result.has("id")) {
                        adId = result.getString("id");
                        adUrl = result.getString("adUrl");
                        errorMessage = "";
                    }

                } else {
                    if (result.has("error")) {
                        String error = "";
                        if (result.get("error") instanceof String) {
                            error = result.getString("error");


                        } else if (result.get("error") instanceof JSONObject) {
                            JSONObject errorObj = result.getJSONObject("error");
                            Iterator<String> nameItr = errorObj.keys();


                            while (nameItr.hasNext()) {
                                String fieldName = nameItr.next();

                                try {
                                    error += errorObj.get(fieldName) + "\n";
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }


                        }
                        Toast.makeText(AdNewPostActivity.this, "" + error.trim(), Toast.LENGTH_LONG).show();

                    } else {
                        // A body without an error key is read as field name to message pairs. They
                        // are collected in errorMessages and shown through refreshFormState.
                        Iterator<String> nameItr = result.keys();
                        while (nameItr.hasNext()) {
                            String fieldName = nameItr.next();
                            String message = result.getString(fieldName);

                            try {
                                errorMessages.put(fieldName, message);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (errorMessages.size() > 0) {

                            refreshFormState();
                        }

                    }
                }

            } catch (Exception err) {
                err.printStackTrace();
            }
            // errorMessage is set above by an exception or an unrecovered 401. Field messages then
            // take precedence over the toast, and submit is enabled again either way.
            if (errorMessage.trim().length() > 0) {
                loadingOverlay.setVisibility(View.GONE);
                if (errorMessages.size() > 0) {

                    refreshFormState();
                } else {
                    Toast.makeText(AdNewPostActivity.this, "" + errorMessage, Toast.LENGTH_LONG).show();
                }
                try {

                    submitButton.setEnabled(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Success is signalled only by a non-empty adId, taken from a 200 response
                // carrying both id and adUrl.
                if (adId.length() > 0) {
                    Utility.adsUpdated = true;
                    loadingOverlay.setVisibility(View.VISIBLE);
                    showSuccessDialog(adId, adUrl);

                    MyApplication.trackScreen("AdPostSuccessModel");
                }
            }

        }


    }


    /**
     * Fetches the ad named by currentAdId behind a non-cancelable loading dialog. The device
     * sketch is deleted when the ad has no images.
     */
    public class getsketchfromBackpress extends AsyncTask<String, String, JSONObject> {

        RestClient client;
        String errorMessage = "";

        public JSONObject result;
        String id = "";
        final android.app.Dialog dialog = new android.app.Dialog(AdNewPostActivity.this, com.rey.material.R.style.Material_App);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.setContentView(com.garvolix.galmetra.R.layout.transloading);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            try {
                String url = Url.adsUrl + "/" + currentAdId;
                client = new RestClient(url);
                client.fetchPreparedGet(0);
                // The body is parsed before the status check, so a 401 whose body is not JSON ends
                // in the catch without a retry.
                result = new JSONObject(client.getResponseBody());

                // The GET is repeated once on a new client after a 401, whatever the refresh
                // returned.
                if (client.getResponseCode() == 401) {
                    try {
                        Utility.refreshAccessToken();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    client = new RestClient(url);
                    client.fetchPreparedGet(0);
                    result = new JSONObject(client.getResponseBody());
                }

            } catch (Exception e) {
                e.printStackTrace();
                errorMessage = getResources().getString(com.garvolix.galmetra.R.string.somethingwrong);
                result = new JSONObject();
            }
            return result;
        }


        @Override
        protected void onPostExecute(final JSONObject result) {
            super.onPostExecute(result);
            dialog.dismiss();
            JSONObject response = result;
            if (result == null) {
                response = new JSONObject();
            }
            if (client.getResponseCode() == 200) {
                try {
                    // A fetched ad without an images key triggers RemoveSketch, which deletes the
                    // device sketch URL. One with images is kept.
                    if (!response.has("images")) {
                        new RemoveSketch().execute();

                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                // Non-200 replies are only logged; the dialog is already closed.
                Log.e("nettive", "issue is=> " + response);
            }
        }

    }


    /**
     * PUTs the form; the constructor picks the mode. isFinal only re-checks submit. checkById with
     * adId applies the reply only while adId equals timestamp. imagesOnly sends just the images
     * list through filterPostFields.
     */
    public class PutSketch extends AsyncTask<String, String, JSONObject> {

        RestClient client;
        JSONObject result, requestData;
        boolean isFinal, checkById = false, imagesOnly = false;
        long adId;

        public PutSketch(JSONObject requestData, boolean isFinal) {
            try {
                this.requestData = filterPostData(new JSONObject("" + requestData));

                this.isFinal = isFinal;
            } catch (Exception e) {
                e.printStackTrace();

            }
        }

        /**
         * adId is the value later compared with timestamp to tell whether this response is still
         * current.
         */
        public PutSketch(JSONObject requestData, boolean checkById, long adId) {
            try {

                this.adId = adId;
                this.requestData = filterPostData(new JSONObject("" + requestData));

                this.checkById = checkById;
            } catch (Exception e) {
                e.printStackTrace();

            }
        }

        public PutSketch(JSONObject requestData, boolean imagesOnly, String marker) {
            try {

                this.requestData = filterPostFields(new JSONObject("" + requestData), imagesOnly);
                this.imagesOnly = imagesOnly;
            } catch (Exception e) {
                e.printStackTrace();

            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }


        @Override
        protected JSONObject doInBackground(String... params) {
            try {
                String url = "";
                if (imagesOnly) {
                    url = Url.adsPrefix + currentAdId;
                    requestData.put("adType", adType);
                } else {
                    if (currentAdId != null && currentAdId.startsWith("sketch-")) {
                        // The sketch URL is built from Utility.getUuid, not from currentAdId,
                        // and matches the URL that RemoveSketch deletes.
                        url = Url.adsPrefix + "sketch-" + Utility.getUuid(AdNewPostActivity.this);

                    } else {
                        // Any update to a published ad marks the form as changed. This happens
                        // before the request is sent, whatever its outcome.
                        hasChanges = true;
                        url = Url.adsPrefix + currentAdId;

                        // fields of the original ad: listing fields missing from the request are sent as null,
                        // all other fields are dropped from the request

                        Iterator<String> nameItr = originalAdData.keys();
                        // Keys in requestData that originalAdData does not have are left as they
                        // are.
                        while (nameItr.hasNext()) {
                            String fieldName = nameItr.next();
                            if (Utility.listingFields.contains(fieldName)) {
                                if (!requestData.has(fieldName)) {
                                    // JSONObject.NULL serializes as null, so the key stays present
                                    // in the body.
                                    requestData.put(fieldName, JSONObject.NULL);
                                }

                            } else {
                                requestData.remove(fieldName);
                            }
                        }

                        requestData.put("adType", adType);
                    }
                }
                client = new RestClient(url);
                result = client.putJson(url, requestData);

                // After a 401 a token refresh is attempted and the same request is repeated once,
                // whatever the refresh returned. A second 401 is passed on as the result.
                if (client.getResponseCode() == 401) {
                    try {
                        Utility.refreshAccessToken();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    result = client.putJson(url, requestData);
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Any failure yields an empty object, so no error text or field messages can come
                // from it.
                return new JSONObject();
            }
            return result;
        }


        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            if (client != null) {
                client.getResponseCode();
                try {
                    if (checkById) {
                        // A checkById response is applied to the form only while its adId still
                        // equals the activity's timestamp. Once timestamp has moved on, the older
                        // response skips parsing and only refreshes accessories in the else branch
                        // below.
                        if (adId == timestamp) {
                            if (client.getResponseCode() == 200) {

                                parseListingData(result);
                                refreshAllSections();
                            } else {
                                if (result != null) {
                                    if (result.has("status")) {
                                        // A 404 status on a sketch URL is answered by creating the
                                        // sketch from the full current postData instead of showing
                                        // an error.
                                        if (result.getString("status").equalsIgnoreCase("404") && ((currentAdId != null) && currentAdId.startsWith("sketch-"))) {
                                            new CreateSketch(postData).execute();

                                        } else {
                                            String error = "";
                                            if (result.has("error")) {
                                                if (result.get("error") instanceof String) {
                                                    error = result.getString("error");


                                                } else if (result.get("error") instanceof JSONObject) {
                                                    JSONObject errorObj = result.getJSONObject("error");
                                                    Iterator<String> nameItr = errorObj.keys();


                                                    while (nameItr.hasNext()) {
                                                        String fieldName = nameItr.next();
                                                        try {
                                                            error += errorObj.get(fieldName) + "\n";
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }


                                                }
                                                Toast.makeText(AdNewPostActivity.this, "" + error.trim(), Toast.LENGTH_LONG).show();

                                            } else {

                                                Iterator<String> nameItr = result.keys();
                                                while (nameItr.hasNext()) {
                                                    String fieldName = nameItr.next();
                                                    String message = result.getString(fieldName);

                                                    try {
                                                        errorMessages.put(fieldName, message);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();

                                                    }
                                                }

                                                if (errorMessages.size() > 0) {
                                                    refreshFormState();
                                                }

                                            }

                                        }
                                    } else {

                                        String error = "";
                                        if (result.has("error")) {
                                            if (result.get("error") instanceof String) {
                                                error = result.getString("error");


                                            } else if (result.get("error") instanceof JSONObject) {
                                                JSONObject errorObj = result.getJSONObject("error");
                                                Iterator<String> nameItr = errorObj.keys();


                                                while (nameItr.hasNext()) {
                                                    String fieldName = nameItr.next();
                                                    try {
                                                        error += errorObj.get(fieldName) + "\n";
                                                    } catch (Exception e) {
                                                        e.printStackTrace();

                                                    }
                                                }


                                            }
                                            Toast.makeText(AdNewPostActivity.this, "" + error.trim(), Toast.LENGTH_LONG).show();

                                        } else {

                                            Iterator<String> nameItr = result.keys();
                                            while (nameItr.hasNext()) {
                                                String fieldName = nameItr.next();
                                                String message = result.getString(fieldName);

                                                try {
                                                    errorMessages.put(fieldName, message);
                                                } catch (Exception e) {
                                                    e.printStackTrace();

                                                }
                                            }

                                            if (errorMessages.size() > 0) {
                                                refreshFormState();
                                            }

                                        }

                                    }

                                }
                            }
                        } else {
                            // Response that no longer matches timestamp: when it carries a
                            // non-null accessories value, postData's accessories are rebuilt from
                            // toInfoJsonArray rather than taken from the response.
                            if (result.has("accessories")) {

                                if (JSONObject.NULL != result.get("accessories")) {
                                    try {
                                        JSONObject jsonObject = new JSONObject();
                                        JSONArray jsonArray = toInfoJsonArray();
                                        jsonObject.put("accessories", jsonArray);
                                        postData.put("accessories", jsonArray);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                            }

                        }
                    } else {
                        if (client.getResponseCode() == 200) {
                            if ((currentAdId != null) && (!currentAdId.startsWith("sketch-"))) {
                                // For a published ad, a save response whose userId text differs
                                // from currentUserId sets Utility.adsUpdated and closes the form.
                                // Nothing below runs for that response.
                                if (result.has("userId") && (!currentUserId.equalsIgnoreCase("" + result.get("userId")))) {
                                    Utility.adsUpdated = true;

                                    AdNewPostActivity.this.finish();
                                    return;
                                }


                            }
                            // Only full updates are handed to parseListingData. A reply to an
                            // images-only change does not overwrite the form fields.
                            if (!imagesOnly) {

                                parseListingData(result);
                            }
                            if (imagesOnly) {
                                // optJSONArray gives null when images is missing or not an array.
                                // JSONObject.put with a null value removes the key, so both copies
                                // then drop images.
                                postData.put("images", result.optJSONArray("images"));
                                originalAdData.put("images", result.optJSONArray("images"));
                                loadDraft();
                            } else {
                                // A final save only decides whether submit is enabled; the
                                // sections are not rebuilt.
                                if (isFinal) {

                                    if (isValidForPost()) {
                                        submitButton.setEnabled(true);
                                    } else {
                                        submitButton.setEnabled(false);
                                    }
                                } else {
                                    refreshAllSections();

                                }
                            }
                        } else {
                            if (result != null) {
                                if (result.has("status")) {
                                    if (result.getString("status").equalsIgnoreCase("404") && ((currentAdId != null) && currentAdId.startsWith("sketch-"))) {
                                        new CreateSketch(postData).execute();

                                    } else {
                                        String error = "";
                                        if (result.has("error")) {
                                            if (result.get("error") instanceof String) {
                                                error = result.getString("error");


                                            } else if (result.get("error") instanceof JSONObject) {
                                                JSONObject errorObj = result.getJSONObject("error");
                                                Iterator<String> nameItr = errorObj.keys();


                                                while (nameItr.hasNext()) {
                                                    String fieldName = nameItr.next();
                                                    try {
                                                        error += errorObj.get(fieldName) + "\n";
                                                    } catch (Exception e) {
                                                        e.printStackTrace();

                                                    }
                                                }


                                            }
                                            Toast.makeText(AdNewPostActivity.this, "" + error.trim(), Toast.LENGTH_LONG).show();

                                        } else {

                                            Iterator<String> nameItr = result.keys();
                                            while (nameItr.hasNext()) {
                                                String fieldName = nameItr.next();
                                                String message = result.getString(fieldName);

                                                try {
                                                    errorMessages.put(fieldName, message);
                                                } catch (Exception e) {
                                                    e.printStackTrace();

                                                }
                                            }

                                            if (errorMessages.size() > 0) {
                                                refreshFormState();
                                            }

                                        }

                                    }
                                } else {

                                    String error = "";
                                    if (result.has("error")) {
                                        if (result.get("error") instanceof String) {
                                            error = result.getString("error");


                                        } else if (result.get("error") instanceof JSONObject) {
                                            JSONObject errorObj = result.getJSONObject("error");
                                            Iterator<String> nameItr = errorObj.keys();


                                            while (nameItr.hasNext()) {
                                                String fieldName = nameItr.next();
                                                try {
                                                    error += errorObj.get(fieldName) + "\n";
                                                } catch (Exception e) {
                                                    e.printStackTrace();

                                                }
                                            }


                                        }
                                        Toast.makeText(AdNewPostActivity.this, "" + error.trim(), Toast.LENGTH_LONG).show();

                                    } else {

                                        Iterator<String> nameItr = result.keys();
                                        while (nameItr.hasNext()) {
                                            String fieldName = nameItr.next();
                                            String message = result.getString(fieldName);

                                            try {
                                                errorMessages.put(fieldName, message);
                                            } catch (Exception e) {
                                                e.printStackTrace();

                                            }
                                        }

                                        if (errorMessages.size() > 0) {
                                            refreshFormState();
                                        }

                                    }

                                }

                            }


                        }
                    }
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }

        }
    }


    /**
     * Posts the form with status "sketch" behind a loading dialog. On success it loads the
     * returned data into the form.
     */
    public class CreateSketch extends AsyncTask<String, String, JSONObject> {

        public String errorMessage = "";
        RestClient client;
        public JSONObject requestData;
        android.app.Dialog dialog;

        public CreateSketch(JSONObject requestData) {

            // Unlike the other tasks, no string copy is made here; the object goes to
            // filterPostData as passed.
            this.requestData = filterPostData(requestData);


        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new android.app.Dialog(AdNewPostActivity.this, com.rey.material.R.style.Material_App);
            dialog.setContentView(com.garvolix.galmetra.R.layout.transloading);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.setCancelable(false);
            dialog.show();

        }


        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject result = new JSONObject();
            try {
                requestData.put("status", "sketch");
                client = new RestClient(Url.adsUrl);
                result = client.postJson(Url.adsUrl, requestData);
                if (client.getResponseCode() == 401) {
                    boolean isSuccess = false;
                    try {
                        isSuccess = Utility.refreshAccessToken();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The post is repeated on a new client only when the refresh succeeded.
                    if (isSuccess) {
                        client = new RestClient(Url.adsUrl);
                        result = client.postJson(Url.adsUrl, requestData);

                    } else {
                        errorMessage = "" + result;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                errorMessage = getString(com.garvolix.galmetra.R.string.contimeout);
            }
            return result;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);


            // A 200 with an empty body is treated as a failure with a generic message.
            if (client.getResponseCode() == 200) {
                if (result.length() > 0) {
                    try {
                        parseListingData(result);
                        refreshAllSections();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(AdNewPostActivity.this, "" + getResources().getString(com.garvolix.galmetra.R.string.somethingwrong), Toast.LENGTH_SHORT).show();
                }

            } else {

            /*
             * showing error message
             * */

                if (result.has("error")) {
                    // Only an error key is shown here. A body of per-field messages is not copied
                    // into errorMessages, as the other tasks do.
                    String error = "";
                    try {
                        if (result.get("error") instanceof String) {
                            error = result.getString("error");


                        } else if (result.get("error") instanceof JSONObject) {
                            JSONObject errorObj = result.getJSONObject("error");
                            Iterator<String> nameItr = errorObj.keys();


                            while (nameItr.hasNext()) {
                                String fieldName = nameItr.next();

                                try {
                                    error += errorObj.get(fieldName) + "\n";
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }


                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Toast.makeText(AdNewPostActivity.this, "" + error.trim()
                            , Toast.LENGTH_LONG).show();
                }


            }
            if (errorMessage.length() > 0)
                Toast.makeText(AdNewPostActivity.this, "" + errorMessage, Toast.LENGTH_LONG).show();
            // The dialog is dismissed only while the activity is not finishing.
            if (!isFinishing() && (dialog != null)) {
                dialog.dismiss();
            }

        }


    }


    /**
     * Deletes the device sketch; it runs after a final post and when a fetched ad has no images.
     */
    public class RemoveSketch extends AsyncTask<String, String, JSONObject> {

        public String errorMessage = "";
        JSONObject result;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }


        @Override
        protected JSONObject doInBackground(String... params) {
            try {
                String url = Url.adsPrefix + "sketch-" + Utility.getUuid(AdNewPostActivity.this);
                RestClient client = new RestClient(url);
                // Deletes the same sketch URL that PutSketch writes to for sketches; the result is
                // not acted on.
                result = client.deleteItem(url, true);
                if (client.getResponseCode() == 401) {
                    try {
                        Utility.refreshAccessToken();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Repeated once on the same client after a 401, whatever the refresh returned.
                    result = client.deleteItem(url, true);
                }

            } catch (Exception e) {
                e.printStackTrace();
                result = new JSONObject();
            }
            return result;
        }


        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
        }
    }


    /**
     * Reloads the ad, appends one picked image to postData and saves the images list while it
     * stays within maxImages.
     */
    public class FetchFullsketchFromserver extends AsyncTask<String, String, JSONObject> {

        RestClient client;
        String errorMessage = "";

        public JSONObject result;
        JSONObject image;
        String id = "";
        final android.app.Dialog dialog = new android.app.Dialog(AdNewPostActivity.this, com.rey.material.R.style.Material_App);

        /**
         * image is the entry appended to the images list after the reload.
         */
        public FetchFullsketchFromserver(JSONObject image) {
            this.image = image;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.setContentView(com.garvolix.galmetra.R.layout.transloading);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            try {
                String url = Url.adsUrl + "/" + currentAdId;
                client = new RestClient(url);
                client.fetchPreparedGet(0);
                result = new JSONObject(client.getResponseBody());

                if (client.getResponseCode() == 401) {
                    try {
                        // After a 401 the GET is repeated once on a new client. A non-JSON first
                        // body ends in the catch instead.
                        Utility.refreshAccessToken();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    client = new RestClient(url);
                    client.fetchPreparedGet(0);
                    result = new JSONObject(client.getResponseBody());
                }

            } catch (Exception e) {
                e.printStackTrace();
                errorMessage = getResources().getString(com.garvolix.galmetra.R.string.somethingwrong);
                result = new JSONObject();
            }
            return result;
        }


        @Override
        protected void onPostExecute(final JSONObject result) {
            super.onPostExecute(result);
            dialog.dismiss();
            JSONObject response = result;
            if (result == null) {
                response = new JSONObject();
            }
            if (client.getResponseCode() == 200) {
                try {
                    // For a sketch the whole server response goes to parseListingData before the
                    // image is added. For a published ad only its images list is taken over, and
                    // the rest of postData stays as edited.
                    if (currentAdId.startsWith("sketch-")) {
                        parseListingData(response);
                    } else if (response.has("images")) {
                        postData.put("images", response.getJSONArray("images"));
                    }
                    JSONArray jsonArray;
                    if (postData.has("images")) {
                        // getJSONArray returns the array held by postData, so put appends in
                        // place. Putting it back under "images" keeps the same array.
                        jsonArray = postData.getJSONArray("images");
                        jsonArray.put(image);
                        postData.put("images", jsonArray);

                    } else {
                        jsonArray = new JSONArray();
                        jsonArray.put(image);
                        postData.put("images", jsonArray);
                    }
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("images", postData.getJSONArray("images"));

                    // The limit is checked after the append, so maxImages is the highest allowed
                    // count. With maxImages 5 and four stored images, the fifth gives length 5 and
                    // is saved; a sixth gives 6 and is not. While maxImages is 0, no append
                    // passes.
                    if (postData.has("images") && maxImages >= postData.getJSONArray("images").length()) {
                        if (currentAdId != null && currentAdId.startsWith("sketch-")) {
                            saveDraft(jsonObject);

                        } else {
                            // A published ad sends only the images list, through PutSketch's
                            // images-only constructor. Sketches go through saveDraft instead.
                            new PutSketch(jsonObject, true, "").execute();
                        }

                        Log.e("Galmetra:here putsketch", " " + jsonObject.length());
                    } else {
                        Log.e("Galmetra:here reloadputtaks", " " + jsonObject.length());
                        // Over the limit nothing is sent. loadDraft runs instead, while the
                        // appended image is still in postData's array.
                        loadDraft();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                // Non-200 replies are only logged, so the picked image is not added.
                Log.e("nettive", "issue is=> " + response);
            }
        }

    }


    /**
     * One task handles delete (335), rotate (555, 333) and move (736), chosen by action. The
     * network part runs only for delete and rotate; move only reorders locally and saves.
     */
    private class ReorderImageTask extends AsyncTask<String, Void, JSONObject> {
        String imageId;
        String position;
        int action,index;

        public ReorderImageTask(String imageId, String position, int action) {
            this.imageId = imageId;
            this.position = position;
            this.action = action;
        }
        public ReorderImageTask(String imageId, String position, int index, int action) {
            this.imageId = imageId;
            this.position = position;
            this.action = action;
            this.index = index;
        }

        android.app.Dialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Non-cancelable, so the user cannot start another image change while this one runs.
            // The finally block in onPostExecute always dismisses it.
            dialog = new android.app.Dialog(AdNewPostActivity.this, com.rey.material.R.style.Material_App);
            dialog.setContentView(R.layout.transloading);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected JSONObject doInBackground(String... uri) {
            JSONObject jsonObject = new JSONObject();

            try {
                // Delete
                if (action == 335) {
                    String imgDeltPath = Url.images  + "/" + imageId;
                    RestClient client = new RestClient(imgDeltPath);
                    jsonObject = client.deleteItem(imgDeltPath, true);
                    // A 401 is retried once, and only if the token refresh succeeds. The refresh's
                    // own failure is swallowed.
                    if (client.getResponseCode() == 401) {
                        boolean tokenRefreshed=false;
                        try {
                            tokenRefreshed=Utility.refreshAccessToken();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                        if (tokenRefreshed) {
                            jsonObject = client.deleteItem(imgDeltPath, true);
                        } else {
                            Log.e("doApiCallForDelImg errmsg", "" + jsonObject);
                        }
                    }

                } else if (action == 555 || action == 333) {
                    // Rotate: 555 turns by 90 degrees, 333 by -90 degrees
                    String client_url = Url.images  + "/" + imageId;
                    JSONObject postParams = new JSONObject();

                    if (action == 555) {
                        postParams.put("angle", 90);
                    } else {
                        postParams.put("angle", -90);
                    }

                    RestClient restClient = new RestClient(client_url);
                    jsonObject = restClient.putJson(client_url, postParams);

                    if (restClient.getResponseCode() == 401) {

                        boolean tokenRefreshed=false;

                        try {
                            tokenRefreshed=Utility.refreshAccessToken();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                        if (tokenRefreshed) {
                            jsonObject = restClient.putJson(client_url, postParams);
                        } else {
                            Log.e("doApiCallForRotateImg errmsg", "" + jsonObject);
                        }

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return jsonObject;

        }

        @Override
        protected void onPostExecute(JSONObject json) {
            try {
                if (action == 335) {

                    JSONArray temp = new JSONArray();

                    JSONArray images = postData.getJSONArray("images");
                    if (images != null) {
                        int len = images.length();
                        for (int i = 0; i < len; i++) {
                            // Ids are compared ignoring case. Every entry with the deleted id is
                            // dropped, not just the first.
                            if (!(images.getJSONObject(i).getString("id").equalsIgnoreCase(imageId))) {
                                temp.put(images.get(i));
                            }
                        }
                        postData.put("images", temp);
                    }
                    JSONObject result = json.optJSONObject("result");
                    // position is the grid index as a string. A non-number throws, and the catch
                    // shows an "ERROR:" toast.
                    int pos = Integer.parseInt(position);
                    imageAdapter.imageItems.remove(pos);

                    imageAdapter.notifyDataSetChanged();

                    // Only when the response has no "result" are the add button and the empty-list
                    // hint refreshed. Otherwise only the dialog is closed here.
                    if (result != null) {
                        dialog.dismiss();
                    } else {
                        if (imageAdapter.imageItems.size() >= maxImages) {
                            addImageButton.setEnabled(false);
                            addImageButton.setClickable(false);
                            addImageButton.setTextColor(getResources().getColor(R.color.inactive));
                        } else {
                            addImageButton.setEnabled(true);
                            addImageButton.setClickable(true);
                            addImageButton.setTextColor(getResources().getColor(R.color.bkg_sms));

                        }
                        if(imageAdapter.imageItems.size()==0){

                            emptyImagesText.setVisibility(View.VISIBLE);

                        }else{

                            emptyImagesText.setVisibility(View.GONE);

                        }

                    }
                    JSONObject postObj = new JSONObject();
                    postObj.put("images", postData.getJSONArray("images"));

                    // Ads whose description starts with "sketch-" are saved as a local draft.
                    // Others are sent with PutSketch and marked as edited.
                    if (currentAdId!=null&&currentAdId.startsWith("sketch-")) {
                        saveDraft(postObj);
                    } else {
                        PutSketch putSketch = new PutSketch(postObj, true, "");
                        putSketch.execute();
                        Utility.adEdited = true;
                    }
                } else if (action == 736) {
                    // Move the image from index to the new position
                    ImageItem imageModel = imageAdapter.imageItems.get(index);
                    int newpos = Integer.parseInt(position);
                    // newpos counts positions after the removal. For example, [A,B,C,D] with index
                    // 0 and position "2" gives [B,C,A,D].
                    imageAdapter.imageItems.remove(index);
                    imageAdapter.imageItems.add(newpos, imageModel);
                    imageAdapter.notifyDataSetChanged();
                    JSONArray newImages = new JSONArray();
                    for(int i=0;i<imageAdapter.imageItems.size();i++){
                        // Only items whose path starts with "http" go into the saved list. Their
                        // ids must parse as integers, so a non-numeric id aborts the save through
                        // the catch.
                        if(imageAdapter.imageItems.get(i).getPath().startsWith("http")){
                            newImages.put(Integer.parseInt(imageAdapter.imageItems.get(i).getImageId()));
                        }
                    }
                    // postData now holds plain integer ids in the new grid order.
                    postData.put("images",newImages);
                    JSONObject postObj = new JSONObject();
                    postObj.put("images",newImages);
                    if (currentAdId!=null&&currentAdId.startsWith("sketch-")) {
                        saveDraft(postObj);
                    } else {
                        PutSketch putSketch = new PutSketch(postObj, true, "");
                        putSketch.execute();
                        Utility.adEdited = true;
                    }

                } else if (action == 555) {


                    // The rotated image comes back with its own id and URL, so the grid item is
                    // rebuilt from the response. This branch does not save the image list.
                    JSONObject largeThumbnail = json.getJSONObject("largeThumbnail");
                    String newImgUrl = largeThumbnail.getString("url");
                    String newImgId = json.getString("id");
                    // The file name is the last URL segment, e.g. ".../img/abc.jpg" gives
                    // "abc.jpg".
                    String name = newImgUrl.substring(newImgUrl.lastIndexOf('/') + 1);
                    ImageItem imageModel = new ImageItem(newImgUrl, newImgId, index, name);

                    int newpos = Integer.parseInt(position);
                    imageAdapter.imageItems.remove(index);
                    imageAdapter.imageItems.add(newpos, imageModel);
                    imageAdapter.notifyDataSetChanged();

                    if (currentAdId==null||!currentAdId.startsWith("sketch-")) {
                        Utility.adEdited = true;
                    }
                } else if (action == 333) {

                    JSONObject largeThumbnail = json.getJSONObject("largeThumbnail");
                    String newImgUrl = largeThumbnail.getString("url");
                    String newImgId = json.getString("id");
                    String name = newImgUrl.substring(newImgUrl.lastIndexOf('/') + 1);
                    ImageItem imageModel = new ImageItem(newImgUrl, newImgId, index, name);

                    int newpos = Integer.parseInt(position);
                    imageAdapter.imageItems.remove(index);
                    imageAdapter.imageItems.add(newpos, imageModel);

                    imageAdapter.notifyDataSetChanged();

                    if (currentAdId==null||!currentAdId.startsWith("sketch-")) {
                        Utility.adEdited = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(AdNewPostActivity.this, "ERROR: " + e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                if (dialog != null)
                    dialog.dismiss();
            }
        }
    }


    /**
     * Compresses one picked image into the external cache and uploads it. On success it updates
     * the grid and reloads the sketch.
     */
    private class SendImageTask extends AsyncTask<String, Void, JSONObject> {
        RestClient client;
        JSONObject jsonObject;
        int action;

        String imageName, imageId;
        int position;

        public SendImageTask( int action,String imageId, int position, String name) {
            this.imageId = imageId;
            this.position = position;
            this.imageName=name;
            this.action = action;

        }
        private String filePath = "";
        @Override
        protected JSONObject doInBackground(String... uri) {
            try {
                // A compression failure is only logged, and the upload is still attempted with
                // filePath.
                compressImageToFile(imageId, filePath );
            }catch(Exception e){
                e.printStackTrace();
            }

            jsonObject=new JSONObject();

            try {
                client=new RestClient(Url.images);
                HashMap<String, String> advertMap=new HashMap<String, String>();
                // The server file name is always imageName plus ".jpg". The form map is sent
                // empty.
                jsonObject = client.uploadImage(Url.images, advertMap, filePath, imageName+".jpg");
                if (client.getResponseCode() == 401) {

                    // The upload is retried once after a 401, and only if the token refresh
                    // succeeds.
                    if (Utility.refreshAccessToken()) {
                        jsonObject = client.uploadImage(Url.images, advertMap, filePath, imageName + ".jpg");
                    } else {
                        Log.e("Unauthorized", "Failed to get accesstoken");
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject json) {

            try{
                imagePaths.remove(imageName);
                // Status 410 is reported through Utility.showErrorMessage, and no further handling
                // is done.
                if(client.getResponseCode()==410){
                    Utility.showErrorMessage(AdNewPostActivity.this,jsonObject);
                }else {

                    // Here "status" is read and compared as a string, so "400" and 400 both match.
                    if (json.has("status") && json.getString("status").equalsIgnoreCase("400")) {
                        try {
                            String error = json.getString("error");
                            Toast.makeText(AdNewPostActivity.this, error, Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (json.has("id")) {
                        // Within the limit, only this one item is updated before the sketch is
                        // fetched again. Above it, the whole grid is cleared and reloaded from the
                        // draft.
                        if (!postData.has("images") || postData.getJSONArray("images").length() <= maxImages) {
                            updateSingleImage(json, imageName,action);
                            FetchFullsketchFromserver fetchFullsketchFromserver = new FetchFullsketchFromserver(json);
                            fetchFullsketchFromserver.execute();
                            Log.e("Galmetra:here getfullsketchimagesendtask", postData.has("images") ? " " + postData.getJSONArray("images").length() : " 0");

                        } else {
                            getImageItems().clear();
                            imageAdapter.notifyDataSetChanged();
                            loadDraft();
                            Log.e("Galmetra:here reloadimagesendtask", " " + postData.getJSONArray("images").length());

                        }
                        Utility.adEdited = true;
                    }
                }
            }
            catch(Exception e){
                e.printStackTrace();
                Toast.makeText(AdNewPostActivity.this, "ERROR: " + e.getMessage(), Toast.LENGTH_LONG).show();

            }
        }

        @Override
        protected void onPreExecute() {
             super.onPreExecute();

            // This runs on the UI thread before doInBackground, so filePath is set before
            // compression and upload use it.
            filePath = AdNewPostActivity.this.getExternalCacheDir().toString()+"/" + imageName+".jpg";
            Log.e("SendImageTask Start:",""+filePath);

        }
    }

    /**
     * Keeps a set of radio buttons exclusive and stores the steering side taken from the checked
     * button's tag.
     */
    static class SteeringSideListener implements CompoundButton.OnCheckedChangeListener {
        AdNewPostActivity owner;
        RadioButton[] buttons;

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

            // Any change marks the form dirty, including the uncheck event of the previous button.
            owner.hasChanges = true;
            // Only the newly checked button triggers a save.
            if (b) {
                JSONObject fields = new JSONObject();

                for (int i = 0; i < buttons.length; i++) {
                    if (buttons[i] == compoundButton) {

                        try {
                            // A tag of "L" in any case gives true. Any other tag, including a null tag
                            // (which becomes "null"), gives false.
                            owner.postData.put("steeringWheelLeft", ("" + compoundButton
                                    .getTag())
                                    .equalsIgnoreCase(
                                            "L"));

                            fields.put("steeringWheelLeft", ("" + compoundButton.getTag()).equalsIgnoreCase("L"));

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    buttons[i].setCheckedImmediately(buttons[i] == compoundButton);
                }

                owner.saveDraft(fields);
            }


        }
    }

    static class OwnAdsButtonListener implements View.OnClickListener {
        AdNewPostActivity owner;
        com.rey.material.app.Dialog dialog;

        @Override
        public void onClick(View view) {

            // Every pending task is cancelled before leaving, so none of them delivers its result to a
            // finished screen. Then the own-ads list opens.
            dialog.dismiss();

            try {
                for (AsyncTask task : owner.pendingTasks) {
                    task.cancel(true);
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            Intent intent = new Intent(owner, OwnAdActivity.class);
            owner.startActivity(intent);
            owner.finish();
        }
    }

    static class PublishButtonListener implements View.OnClickListener {
        AdNewPostActivity owner;
        com.rey.material.app.Dialog dialog;

        @Override
        public void onClick(View view) {

            dialog.dismiss();

            // Sends a synthetic ACTION_DOWN at 0,0. Only a touch listener on the submit button reacts
            // to it, not a click listener.
            MotionEvent tempEvent = MotionEvent.obtain(0, 100, MotionEvent.ACTION_DOWN, 0, 0, 0);
            owner.submitButton.dispatchTouchEvent(tempEvent);

        }

    }

    static class ContactButtonListener implements View.OnClickListener {
        AdNewPostActivity owner;
        com.rey.material.app.Dialog dialog;

        @Override
        public void onClick(View view) {

            dialog.dismiss();

            // Finds the button tagged with the current user's id and checks it. If no such button
            // exists, nothing happens.
            RadioButton rButton = (RadioButton) owner.sectionsContainer
                    .findViewWithTag(Utility.getUserId(owner));
            if (rButton != null) {
                rButton.setCheckedImmediately(true);
            }

        }
    }

    static class SaveResponseButtonListener implements View.OnClickListener {
        AdNewPostActivity owner;
        com.rey.material.app.Dialog dialog;
        JSONObject response;

        @Override
        public void onClick(View view) {
            dialog.dismiss();
            // Saves the response this listener was given, after the dialog closes.
            owner.saveDraft(response);
        }
    }
}
