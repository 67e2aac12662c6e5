package com.galmetra.main;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.method.DigitsKeyListener;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import com.galmetra.models.FullUser;
import com.galmetra.util.ClickableListAdapter;
import com.galmetra.util.ListData;
import com.galmetra.util.Seprator;
import com.garvolix.galmetra.R;
import com.rey.material.app.Dialog;
import com.rey.material.widget.Button;
import com.rey.material.widget.EditText;
import com.rey.material.widget.ProgressView;
import com.rey.material.widget.Switch;
import com.rey.material.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.soulwolf.image.picturelib.listener.OnPicturePickListener;
import org.json.JSONObject;

/**
 * Screen for a new ad. postData holds the field values and errorMessages the keys of fields shown
 * as invalid. Each edit passes saveDraft only the keys it changed.
 */
public class AdNewPostActivity extends BaseCompatActivity implements View.OnClickListener, OnPicturePickListener, View.OnTouchListener {

    LayoutInflater inflater;
    public JSONObject postData;
    private LinearLayout detailsContainer;
    public List<ListData.MyData> listItems = new ArrayList<ListData.MyData>();
    private SingleMakeChoiceListAdapter choiceAdapter;
    Map<Integer, Boolean> checkedStates = new HashMap<>();
    private ListView choiceList;
    private Button backButton;
    private Button cancelButton;

    private Dialog dialog;
    public boolean hasChanges;
    private Thread loadThread, uploadThread;
    private ScrollView scrollView;

    private TextView titleText;
    String currentSketchTag;
    String jsonObjName;
    String draftText;
    public static List<Seprator> separators = new ArrayList<>();

    public static List<Integer> makeIds = new ArrayList<>();
    public static List<String> makeNames = new ArrayList<>();
    public static ArrayList<String> valueList = new ArrayList<>();

    private ProgressView progressView;
    private RelativeLayout bottomBar;
    private LinearLayout footerLayout;
    private FullUser currentUser;
    private String adTitle;
    long timestamp;
    public HashMap<String, String> errorMessages;
    public String adType;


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
            // Delivery cost uses the _dlr label keys when adTitle is "D"; otherwise the label
            // comes from name_ plus the locale code.
            String label = sketch.equalsIgnoreCase("deliveryCost") && adTitle.equalsIgnoreCase("D") ? template.getString("name_" + getString(R.string.locale_code) + "_dlr") : template.getString("name_" + getString(R.string.locale_code));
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

            switchLabel.setText(template.getString(sketch.equalsIgnoreCase("deliveryCost") && adTitle.equalsIgnoreCase("D") ? "switchLabel_dlr" : "switchLabel"));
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
                theSwitch.setSwipable(false);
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
                                        draftText = postData.getString("make_name");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else
                                    draftText = "";
                                choiceAdapter.selectMake(draftText);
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
                            bottomBar.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
        loadThread.start();
        uploadThread = loadThread;



        dialog.show();

        backButton.setOnClickListener(new View.OnClickListener() {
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
                            if (!draftText.equalsIgnoreCase(makeNames.get(position))) {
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

}
