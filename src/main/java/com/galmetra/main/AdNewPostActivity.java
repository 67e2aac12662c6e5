package com.galmetra.main;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import com.dalvoto.widgets.ExpandableHeightGridView;
import com.dalvoto.widgets.MySpinner;
import com.galmetra.handler.Database;
import com.galmetra.handler.YearModelAdPostDlg;
import com.galmetra.models.FullUser;
import com.galmetra.util.ListData;
import com.galmetra.util.Log;
import com.galmetra.util.Seprator;
import com.rey.material.app.Dialog;
import com.rey.material.widget.Button;
import com.rey.material.widget.EditText;
import com.rey.material.widget.ProgressView;
import com.rey.material.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.soulwolf.image.picturelib.listener.OnPicturePickListener;
import org.json.JSONObject;

public class AdNewPostActivity extends BaseCompatActivity implements View.OnClickListener, OnPicturePickListener,
        View.OnTouchListener {
    public static List<Seprator> separators = new ArrayList<>();
    private ScrollView scrollView;
    private LinearLayout contentLayout;
    private LinearLayout basInfoHeader;
    private LinearLayout detailsSection;
    private LinearLayout engineLayout;
    private LinearLayout basInfoChildSection;
    private LinearLayout engineChildSection;
    public List<ListData.MyData> listItems;
    List<String> imagePaths;
    List<AsyncTask> pendingTasks;
    private LinearLayout accessoriesLayout;
    private LinearLayout contactContainer;
    private Dialog dialog;
    private int maxImages;
    CheckBox termsCheckBox;
    long timestamp;
    private LinearLayout imageChildSection;
    private LinearLayout btPosInfoHeader;
    private String emptyText;
    private ExpandableHeightGridView imageGrid;
    private LinearLayout equipmentHeader;
    public JSONObject postData;
    ArrayList<Sailbean> sails;
    private boolean collapsed;
    private Button backButton;
    private Button cancelButton;
    Button submitButton;
    private LinearLayout basicInfoLayout;
    Map<Integer, Boolean> imageSelectionState;
    LinearLayout photoContainer;
    private EditText descriptionEdit;
    private LinearLayout detailsContainer;
    TextView priceLabel;
    private boolean isDealer;
    private String adTitle;
    private String adDescription;
    private JSONObject adDetailsJson;
    private Thread loadThread;
    private LinearLayout footerLayout;
    private ProgressView progressView;
    public boolean hasChanges;
    private RelativeLayout bottomBar;
    private LinearLayout detailsContainer2;
    private Thread uploadThread;
    private TextView statusText;
    private ListView choiceList;
    private GridViewAdapter imageAdapter;
    private String pickedImagePath;
    LayoutInflater inflater;
    TextView emptyImagesText;
    private Database database;
    private FullUser currentUser;
    LinearLayout accessoriesRowContainer;
    JSONObject sailData;
    public JSONObject originalAdData;
    public HashMap<String, String> errorMessages;
    private MySpinner boatTypeSpinner;
    JSONObject pendingJson;
    public YearModelAdPostDlg yearModelDialog;
    public static List<Integer> makeIds = new ArrayList<>();
    public static List<String> makeNames = new ArrayList<>();
    boolean isEditable;
    boolean needsReload;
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
    String draftText;
    String currentSketchTag;
    String jsonObjName;
    HashMap<Integer, String> accessoryInfo;
    int boatTypeId;
    ActivityResultLauncher<Intent> cameraLauncher;
    ActivityResultLauncher<Intent> cameraLauncher2;

    /**
     * Both result launchers are registered here, during construction, because AndroidX only allows
     * registerForActivityResult before the activity reaches STARTED.
     */
    public AdNewPostActivity() {
        this.maxImages = 0;
        this.listItems = new ArrayList();
        this.imagePaths = new ArrayList();
        this.pendingTasks = new ArrayList();
        this.emptyText = "";
        this.imageSelectionState = new HashMap();
        this.pendingJson = new JSONObject();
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
        this.draftText = "";
        this.currentSketchTag = "";
        this.jsonObjName = "";
        this.cameraLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                // -1 is Activity.RESULT_OK; cancelled or failed picks leave everything unchanged.
                if (result.getResultCode() == -1) {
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
        this.cameraLauncher2 = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                // -1 is Activity.RESULT_OK; any other result is ignored.
                if (result.getResultCode() == -1) {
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
                                    cur.moveToFirst();
                                    int columnIndex = cur.getColumnIndex(filePath[0]);
                                    String filePath2 = cur.getString(columnIndex);
                                    listData.add(filePath2);
                                    Log.e("File Path:", "" + filePath2);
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
        this.imageSelectionState.put(5, Boolean.TRUE);
        try {
            if (this.adType.equalsIgnoreCase(this.adTypePurchase) || !this.postData.has("boatType") || this.postData.getInt("boatType") == 19 || this.postData.getInt("boatType") == 20 || this.postData.getInt("boatType") == 21 || this.postData.getInt("boatType") == 8) {
                // 8 is View.GONE and 0 is View.VISIBLE.
                this.equipmentHeader.setVisibility(8);
                this.detailsContainer2.setVisibility(8);
                // Forces a fresh fetch the next time the section becomes visible.
                this.needsReload = true;
                boolean hasAccessories = false;
                // The first two children are skipped and the scan stops at the first Button. Each
                // row in between is assumed to be a RelativeLayout.
                for (int a = 2; a < this.accessoriesRowContainer.getChildCount() && !(this.accessoriesRowContainer.getChildAt(a) instanceof Button); a++) {
                    RelativeLayout checkboxContainer = (RelativeLayout) this.accessoriesRowContainer.getChildAt(a);
                    if (checkboxContainer.getChildAt(1).getVisibility() == 0) {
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
            this.equipmentHeader.setVisibility(0);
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
     * Plain data holder. getCount2 reads the value set by setCount.
     */
    public class Sailbean {
        public String description;
        public int count;
        public int makeId;
        public int height;
        public int mfgYear;
        public int index;

        public int getMakeId() {
            return this.makeId;
        }

        public int getHeight() {
            return this.height;
        }

        public int getIndex() {
            return this.index;
        }

        public int getCount2() {
            return this.count;
        }

        public int getMfgYear() {
            return this.mfgYear;
        }

        public String getDescription() {
            return this.description;
        }

        public void setMakeId(int makeId2) {
            this.makeId = makeId2;
        }

        public void setHeight(int height2) {
            this.height = height2;
        }

        public void setIndex(int index2) {
            this.index = index2;
        }

        public void setCount(int count2) {
            this.count = count2;
        }

        public void setMfgYear(int mfgYear2) {
            this.mfgYear = mfgYear2;
        }

        public void setDescription(String description2) {
            this.description = description2;
        }
    }

}
