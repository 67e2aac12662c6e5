package com.galmetra.main;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ext.SdkExtensions;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;
import androidx.activity.result.ActivityResultLauncher;

import com.bumptech.glide.Glide;
import com.galmetra.handler.Database;
import com.galmetra.handler.YearModelAdPostDlg;
import com.galmetra.util.ListData;
import com.galmetra.util.Log;
import com.galmetra.util.RestClient;
import com.galmetra.util.Seprator;
import com.galmetra.util.Url;
import com.galmetra.util.Utility;
import com.garvolix.galmetra.R;
import com.rey.material.app.Dialog;
import com.rey.material.app.SimpleDialog;
import com.rey.material.widget.Button;
import com.rey.material.widget.EditText;
import com.rey.material.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import net.soulwolf.image.picturelib.listener.OnPicturePickListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdNewPostActivity extends BaseCompatActivity implements View.OnClickListener, OnPicturePickListener, View.OnTouchListener {

    public static List<Seprator> separators = new ArrayList<>();
    public static List<Integer> makeIds = new ArrayList<>();
    public static List<String> makeNames = new ArrayList<>();
  public static  ArrayList<String> imagePaths2 = new ArrayList<>();
    public List<ListData.MyData> listItems = new ArrayList<>();
    public HashMap<String, String> errorMessages;
    public JSONObject postData;
    public YearModelAdPostDlg yearModelDialog;
    public String adType;
    JSONObject pendingJson = new JSONObject();
    String adMode, tag, draftText, parentTag;
    boolean isEditable = false;
    Button submitButton;
    int maxImageWidth, maxImageHeight;
    long timestamp;
    ArrayList<ImageItem> imageItems;
    ActivityResultLauncher<Intent> photoPickerLauncher;
    ActivityResultLauncher<Intent> galleryLauncher;
    private LinearLayout basicInfoLayout, detailsSection, accessoriesLayout, btPosInfoHeader, equipmentHeader, infoSection2, imageChildSection, contactContainer;
    private EditText descriptionEdit;
    private TextView headerText;
    private ScrollView scrollView;
    private String adDescription;
    private Dialog dialog;     //Common dialog variable
    private SingleMakeChoiceListAdapter choiceAdapter;
    private Thread loadThread;
    private GridViewAdapter imageAdapter;
    LinearLayout accessoriesRowContainer;
    private Database database;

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
        // The image at child 2 of contactContainer shows the open or closed arrow.
        if (imageAdapter.getCount() == 0 && !adType.equalsIgnoreCase("purchase")) {
            ((ImageView) contactContainer.getChildAt(2)).setImageResource(R.drawable.up_arrow);
            imageChildSection.setVisibility(View.VISIBLE);
            imageChildSection.requestFocus();
            scrollToView(imageChildSection);
        } else {
            ((ImageView) contactContainer.getChildAt(2)).setImageResource(R.drawable.down_arrow);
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
        for (int i = 1; i < accessoriesRowContainer.getChildCount(); i++) {
            View view = accessoriesRowContainer.getChildAt(i);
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

                        // If adDescription is null, the check throws and the button is left as it
                        // is.
                        try {
                            //Enable the submission button unless the value starts with "sketch-"
                            if (!adDescription.startsWith("sketch-")) {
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
        } else if (Build.VERSION.SDK_INT >= 30) {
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
        if (basicInfoLayout.getVisibility() == View.VISIBLE) {
            updateSailSection();
        }
        if (detailsSection.getVisibility() == View.VISIBLE) {
            validateEngineSection();
        }
        if (accessoriesLayout.getVisibility() == View.VISIBLE) {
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
                String newUrl = Url.siteUrl + "app-promotion?id_ad=" + adId;
                Utility.openUrl(AdNewPostActivity.this, newUrl, true);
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

        builder.h(view).i(getResources().getString(R.string.promodialogcancel));
        dialog = builder.build(AdNewPostActivity.this);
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
        dialog.S(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // The dialog is only shown while the activity is not finishing.
        if (dialog != null && !isFinishing())
            dialog.show();

    }

}
