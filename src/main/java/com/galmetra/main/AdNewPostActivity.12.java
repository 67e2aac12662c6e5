package com.galmetra.main;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import com.dalvoto.widgets.MySpinner;
import com.galmetra.handler.Database;
import com.galmetra.models.BeanItemChoice;
import com.galmetra.models.FullUser;
import com.galmetra.util.RestClient;
import com.galmetra.util.SingleChoiceRadioAdapter;
import com.galmetra.util.Url;
import com.galmetra.util.Utility;
import com.garvolix.galmetra.R;
import com.rey.material.app.Dialog;
import com.rey.material.widget.Button;
import com.rey.material.widget.TextView;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import net.soulwolf.image.picturelib.listener.OnPicturePickListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdNewPostActivity extends BaseCompatActivity implements View.OnClickListener, OnPicturePickListener, View.OnTouchListener {
  private Database database;
  private LinearLayout contactContainer;
  private boolean isEditing;
  private LinearLayout contentLayout;
  private LinearLayout accessoriesLayout;
  private FullUser currentUser;
  private String adTitle;
  private String adDescription;
  private boolean collapsed;
  public boolean hasChanges;
  public JSONObject postData;
  public String adType;
  long timestamp;
  private TextView headerText;
  Button submitButton;
  private Button cancelButton;
  private SingleMakeChoiceListAdapter choiceAdapter;
  private LinearLayout engineChildSection;
  private LinearLayout footerLayout;

  private MySpinner boatTypeSpinner;
  private String emptyText = "";
  private Thread uploadThread, loadThread;
  List<AsyncTask> pendingTasks = new ArrayList<>();
  LayoutInflater inflater;

  /**
   * Single-choice picker for the field described by the JSON tag of the given view. Any earlier
   * pick is read from postData under that tag's "sketchTag" key.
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
    RelativeLayout tagLayout;
    JSONObject entityJson;

    public SingleChoiRbtnDialog(RelativeLayout v, boolean allOption, boolean hasValues) {
      super(AdNewPostActivity.this, R.style.Material_App_Dialog_Simple_Light);
      this.hasValueKeys = hasValues;
      this.tagLayout = v;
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
                  // The label comes from "name" when present, otherwise from Utility.LABEL_KEY.
                  if (jsonObject.has("name")) {
                    text = jsonObject.getString("name");
                  } else {
                    text = jsonObject.getString(Utility.LABEL_KEY);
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
        adapter = new SingleChoiceRadioAdapter(getOuterActivity(), choices, defaultIndex);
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
}
