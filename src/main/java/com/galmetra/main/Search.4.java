/*
 * Builds a search filter on a search screen through several modal dialogs and keeps the chosen
 * criteria in JSON objects. searchParams holds the raw values keyed by field name, displayFilters
 * and adFilters receive the same numeric values, and displayValues keeps the label text. Each
 * dialog resets the shared dialogCancelled flag (and minValue/maxValue for ranges) when it opens,
 * and its dismiss listener reads them back to decide whether to commit. After a commit or reset,
 * refreshResults runs, and updateCriteriaVisibility derives which criteria sections are shown
 * purely from the keys present in searchParams.
 */
package com.galmetra.main;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.galmetra.util.BaseFragmentActivity;
import com.galmetra.util.Utility;
import com.garvolix.galmetra.R;
import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.SimpleDialog;
import com.rey.material.widget.EditText;
import org.json.JSONException;
import org.json.JSONObject;

public class Search extends BaseFragmentActivity implements View.OnClickListener {

    /**
     * Section containers that the reset dialog hides or clears and that updateCriteriaVisibility
     * toggles; they must be bound before any dialog here runs, or those calls throw
     * NullPointerException.
     */
    LinearLayout technicalInfoLayout, accessoriesLayout, engineCriteriaLayout, filterPanel, accessoriesLayout2;
    LinearLayout conditionSectionLayout, accessoriesCriteriaLayout, engineLayout, featuresSectionLayout, extrasSectionLayout, equipmentSectionLayout, makeModelTagLayout, boatTypeTagLayout, dateCriteriaLayout;
    LinearLayout boatInfoLayout, boatEmptyLayout, engineDetails, engineEmptyLayout, accessoriesOptionsLayout, extrasOptionsLayout;

    public TextView criteriaText,boatLengthLabel,draftLabel, heightText, conditionLabel,countText,coolingField,coolingTypeText,engineFuelField,engineTypeField,engineHoursLabel,dayPriceValue,
    criteriaValueText,engineMakeText,engineTypeValue;
    /**
     * Raw criteria by field key, such as "yearFrom" or "sailType"; its keys alone decide section
     * visibility in updateCriteriaVisibility, and the dialogs pre-fill their inputs from it.
     */
    public JSONObject searchParams = new JSONObject();
    /**
     * Label text per criterion key, reparsed from defaultSearchJson on reset; the range dialog
     * stores a "title:label" string under the upper key only.
     */
    public JSONObject displayValues;
    /**
     * Range values shared between showMinMaxDialog and its dismiss listener; they are emptied each
     * time the dialog opens, so a stale value from an earlier range never leaks into a new one.
     */
    String minValue = "";
    String maxValue = "";

    public JSONObject displayFilters = new JSONObject();

    /**
     * Besides the range values, a reset seeds this object with adType "forsale".
     */
    public JSONObject adFilters = new JSONObject();

    LinearLayout  agentsLayout;
    /**
     * Set true only by a dialog's cancel listener and reset to false whenever a dialog opens, so a
     * dismiss listener commits unless that listener ran.
     */
    private boolean dialogCancelled;
    TextView countrySelector, dayText, durationText;
    private TextView dialogTitleLabel;

    /**
     * Rejects any keystroke that would leave the text outside an inclusive numeric range: the new
     * text is judged as the existing text followed by the typed characters.
     */
    public class InputFilterMinMax implements InputFilter {

        private Long minValue;
        private Long maxValue;

        /**
         * Both bounds must be decimal integer strings; "" or "null" makes the constructor throw
         * NumberFormatException.
         */
        public InputFilterMinMax(String min, String max) {
            this.minValue = Long.parseLong(min);
            this.maxValue = Long.parseLong(max);
        }

        // Accepts the two bounds in either order.
        private boolean isInRange(Long a, Long b, Long c) {
            // Both ends are inclusive: with bounds 0 and 1000, the values 0 and 1000 pass and 1001
            // fails, and equal bounds let only that one value through.
            return b > a ? c >= a && c <= b : c >= b && c <= a;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            try {
                // The typed text is always appended to the whole current text, whatever the cursor
                // position. With range 0–1000 and "12" present, typing "3" gives 123, which is
                // kept, while "5" typed after "999" gives 9995, which is refused.
                Long input = Long.parseLong(dest.toString() + source.toString());
                if (isInRange(minValue, maxValue, input))
                    return null;
            } catch (NumberFormatException nfe) {
            }
            // Returning "" drops the typed characters, and null keeps them. Non-digits, an empty
            // result from a deletion, or a number too long for a long all land here through the
            // caught NumberFormatException.
            return "";
        }

    }


    /**
     * Asks for confirmation and then resets every criterion to the defaults.
     */
    private void showSearchDialog() throws JSONException {
        final Dialog searchDialog;
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialogLight) {
            @Override
            public void b(DialogFragment fragment) {
                super.b(fragment);
            }

            @Override
            public void f(DialogFragment fragment) {
                super.f(fragment);
            }

            @Override
            protected void l(Dialog dialog) {
                dialog.K(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            }
        };
        LayoutInflater factory = getLayoutInflater();

        View textEntryView = factory.inflate(R.layout.layout_dialog_simplemsgtxt, null);

        builder.h(textEntryView)
                .o(getString(R.string.ok))
                .i(getString(R.string.cancel));
        searchDialog = builder.build(this);
        searchDialog.setTitle(getResources().getString(R.string.tyhhaku));

        // Reset order matters: sections are hidden and groups cleared first, then the JSON objects
        // are replaced, and only then is visibility recomputed, so every "empty" placeholder
        // shows.
        searchDialog.k0(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    technicalInfoLayout.setVisibility(View.INVISIBLE);
                    accessoriesLayout.setVisibility(View.INVISIBLE);
                    engineCriteriaLayout.setVisibility(View.INVISIBLE);
                    filterPanel.setVisibility(View.INVISIBLE);
                    accessoriesLayout2.setVisibility(View.INVISIBLE);

                    clearGroup("llTechnicalInformation", conditionSectionLayout);
                    clearGroup("llAccessories", accessoriesCriteriaLayout);
                    clearGroup("llEngineCriteria", engineLayout);
                    clearGroup("llHeatingCriteria", featuresSectionLayout);
                    clearGroup("llSailCriteria", extrasSectionLayout);
                    clearGroup("llsijanta", equipmentSectionLayout);
                    clearGroup("llmarkkimalli", makeModelTagLayout);
                    clearGroup("llvenetypelaji", boatTypeTagLayout);
                    clearGroup("llSrchtxtAndPstngMdfctnDate", dateCriteriaLayout);

                    searchParams = new JSONObject();
                    displayFilters = new JSONObject();
                    adFilters = new JSONObject();
                    adFilters.put("adType", "forsale");
                    try {
                        // If this parse fails, displayValues keeps its previous object, because
                        // the exception is only printed.
                        displayValues = new JSONObject(defaultSearchJson);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Runs after the fresh objects are in place so that it works on the empty
                    // state.
                    resetCriteria("All");

                    updateCriteriaVisibility();


                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Outside the try block, so results refresh and the dialog closes even if a JSON
                // step above threw.
                refreshResults();
                searchDialog.dismiss();
            }
        });
        searchDialog.S(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchDialog.dismiss();
            }
        });
        searchDialog.show();
    }

    /**
     * matches() requires the whole string to fit Utility.digitsPattern, not just a prefix; a null
     * input throws from Pattern.matcher.
     */
    private boolean matchesPatternW(String input) {

        return Utility.digitsPattern.matcher(input).matches();
    }

    /**
     * Same whole-string match, against Utility.registrationPattern.
     */
    private boolean matchesPatternV(String input) {

        return Utility.registrationPattern.matcher(input).matches();
    }

    private static void consumeBoolean(Boolean b) {
        b.booleanValue();
    }

    /**
     * Edits a numeric range stored under the keys from and to. minVal and maxVal bound both fields
     * through InputFilterMinMax, and title prefixes the stored label.
     */
    private void showMinMaxDialog(final String from, final String to, final TextView valueView, final String minVal, final String maxVal, final String title) {
        minValue = "";
        maxValue = "";
        dialogCancelled = false;
        final Dialog minMaxPriceDialog;
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialogLight) {
            @Override
            public void b(DialogFragment fragment) {
                super.b(fragment);
            }

            @Override
            public void f(DialogFragment fragment) {
                super.f(fragment);
            }

            @Override
            protected void l(Dialog dialog) {
                dialog.K(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            }
        };
        LayoutInflater factory = getLayoutInflater();

        View textEntryView = factory.inflate(R.layout.minmaxdialog, null);
        final EditText minEdt = textEntryView.findViewById(R.id.edtminval);
        final EditText maxEdt = textEntryView.findViewById(R.id.edtmaxval);

        minEdt.setHint(getString(R.string.lblMinLimit));
        maxEdt.setHint(getString(R.string.lblMaxLimit));
        // Both fields share the same bounds, so the filter alone does not keep the minimum below
        // the maximum.
        minEdt.setFilters(new InputFilter[]{new InputFilterMinMax("" + minVal, "" + maxVal)});
        maxEdt.setFilters(new InputFilter[]{new InputFilterMinMax("" + minVal, "" + maxVal)});

        final com.rey.material.widget.TextView alertMSg = textEntryView.findViewById(R.id.TvAlertMag);

        // Pre-fills each field from an earlier commit; a missing key leaves the hint visible.
        try {
            if (searchParams.has(to)) {
                maxEdt.setText(searchParams.getString(to));
            }
            if (searchParams.has(from)) {
                minEdt.setText(searchParams.getString(from));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        builder.h(textEntryView).o(getString(R.string.ok))
                .i(getString(R.string.cancel));
        minMaxPriceDialog = builder.build(this);
        minMaxPriceDialog.setTitle(title);
        // The OK path and the back key both go through validatePriceRange; neither dismisses
        // directly here.
        minMaxPriceDialog.k0(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validatePriceRange(from, to, minEdt, maxEdt, minMaxPriceDialog, alertMSg);
            }
        });
        minMaxPriceDialog.S(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogCancelled = true;
                minMaxPriceDialog.dismiss();
            }
        });

        // Acts on ACTION_UP only, so one back press validates once, and returning true consumes
        // the key so the validation above is the only response.
        minMaxPriceDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    validatePriceRange(from, to, minEdt, maxEdt, minMaxPriceDialog, alertMSg);
                    return true;
                }
                return false;
            }
        });


        // Commits only when not cancelled. Values above zero are stored as Long in searchParams,
        // displayFilters and adFilters, and a zero becomes "" so it counts as unset.
        minMaxPriceDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (!dialogCancelled) {
                    try {
                        // If minValue is not a parseable number, the exception skips the rest of
                        // this block, including the max branch, and leaves both strings as they
                        // were.
                        if (Double.parseDouble(minValue) > 0) {
                            searchParams.put(from, Long.parseLong(minValue));
                            displayFilters.put(from, Long.parseLong(minValue));
                            adFilters.put(from, Long.parseLong(minValue));
                        } else {
                            minValue = "";
                        }

                        if (Double.parseDouble(maxValue) > 0) {
                            searchParams.put(to, Long.parseLong(maxValue));
                            displayFilters.put(to, Long.parseLong(maxValue));
                            adFilters.put(to, Long.parseLong(maxValue));
                        } else {
                            maxValue = "";
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    valueView.setVisibility(View.VISIBLE);
                    valueView.setText("");

                    // With both bounds empty the label stays blank and the stored display value
                    // for the upper key becomes "".
                    if (minValue.length() == 0 && maxValue.length() == 0) {
                        valueView.setText("");
                        try {
                            displayValues.put(to, "");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // The label is built in parts: with a min of 500 and no max it reads the
                        // formatted min plus " €", then " - ", and nothing after; with only a max
                        // it starts with " - ".
                        if (minValue.length() != 0) {
                            minValue = formatPrice(minValue);

                            valueView.setText(minValue + " €");
                        }


                        valueView.append(" - ");
                        if (maxValue.length() != 0) {
                            maxValue = formatPrice(maxValue);
                            valueView.append(maxValue + " €");
                        }


                        try {
                            displayValues.put(to, title + ":" + valueView.getText().toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    refreshResults();
                }
            }
        });
        minMaxPriceDialog.show();
    }

    /**
     * Derives each section's visibility from which keys are present in searchParams, regardless of
     * their values, except for sailCondition and undrivenBoat, whose values are checked.
     */
    private void updateCriteriaVisibility() {
        if (searchParams.has("noOfBedsTo") || searchParams.has("noOfBedsFrom") ||
                searchParams.has("boatHeightTo") || searchParams.has("boatHeightFrom") ||
                searchParams.has("boatDraftTo") || searchParams.has("boatDraftFrom") ||
                searchParams.has("yearFrom") || searchParams.has("yearTo") ||
                searchParams.has("bodyMaterial") || searchParams.has("sailSteering"))
        {
            boatInfoLayout.setVisibility(View.VISIBLE);
            boatEmptyLayout.setVisibility(View.GONE);
        }
        else
        {
            boatInfoLayout.setVisibility(View.GONE);
            boatEmptyLayout.setVisibility(View.VISIBLE);
        }

        if(searchParams.has("engineHoursFrom") ||searchParams.has("engineHoursTo") || searchParams.has("engineMfgYearTo") || searchParams.has("engineMfgYearFrom") ||
                searchParams.has("engineRig") || searchParams.has("engineStroke") || searchParams.has("engineType") || searchParams.has("engineFuelType") ||
                searchParams.has("coolingType") || searchParams.has("engineMake"))
        {
            engineDetails.setVisibility(View.VISIBLE);
            engineEmptyLayout.setVisibility(View.GONE);
        }
        else
        {
            engineDetails.setVisibility(View.GONE);
            engineEmptyLayout.setVisibility(View.VISIBLE);
        }

        // When heating keys are present, extrasOptionsLayout is not touched; only the absent case
        // makes it visible.
        if(searchParams.has("heatingMake") ||  searchParams.has("heatingFuelType"))
        {
            accessoriesOptionsLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            accessoriesOptionsLayout.setVisibility(View.GONE);
            extrasOptionsLayout.setVisibility(View.VISIBLE);
        }

        if(searchParams.has("sailType") || searchParams.has("sailMake") || searchParams.has("sailMaterial"))
        {
            extrasSectionLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            extrasSectionLayout.setVisibility(View.GONE);
        }
        // A sailCondition of anything other than "and", ignoring case, counts as an active sail
        // criterion.
        if (searchParams.has("sailCondition")) {
            try {
                if (!searchParams.getString("sailCondition").equalsIgnoreCase("and")) {
                    extrasSectionLayout.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // When the rlClearAllSec view is gone, active heating and sail sections collapse into
        // dayText/durationText showing the muokattu string. This must follow the blocks above
        // because it overrides their visibility.
        if (findViewById(R.id.rlClearAllSec).getVisibility() == View.GONE) {

            if (searchParams.has("heatingMake") ||  searchParams.has("heatingFuelType")) {
                dayText.setText(getResources().getString(R.string.muokattu));
                accessoriesOptionsLayout.setVisibility(View.GONE);
                dayText.setVisibility(View.VISIBLE);
            }

            if (searchParams.has("sailType") || searchParams.has("sailMake") || searchParams.has("sailMaterial")) {
                durationText.setText(getResources().getString(R.string.muokattu));
                extrasSectionLayout.setVisibility(View.GONE);
                durationText.setVisibility(View.VISIBLE);
            }
            if (searchParams.has("sailCondition")) {
                try {
                    if (!searchParams.getString("sailCondition").equalsIgnoreCase("and")) {
                        durationText.setText(getResources().getString(R.string.muokattu));
                        extrasSectionLayout.setVisibility(View.GONE);
                        durationText.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Comes last so that any undrivenBoat value other than "false" forces the boat info
        // section open even when no other boat key is set.
        if (searchParams.has("undrivenBoat")) {
            try {
                if (!searchParams.getString("undrivenBoat").equalsIgnoreCase("false")) {
                    boatInfoLayout.setVisibility(View.VISIBLE);
                    boatEmptyLayout.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * Edits a single free-text criterion under keyId, with msg as the hint; committing is left to
     * applyTextSearch in the dismiss listener.
     */
    private void showCustomEditDialog(final String keyId, final TextView valueView, final String title, final String msg) {
        dialogCancelled = false;
        final Dialog eTextDialog;
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialogLight) {
            @Override
            public void b(DialogFragment fragment) {
                super.b(fragment);
            }

            @Override
            public void f(DialogFragment fragment) {
                super.f(fragment);
            }

            @Override
            protected void l(Dialog dialog) {
                dialog.K(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

            }
        };

        LayoutInflater factory = getLayoutInflater();

        View textEntryView = factory.inflate(R.layout.layout_dialog_custom, null);
        final EditText freeTextEdit = textEntryView.findViewById(R.id.etAdIDtoEdt);
        freeTextEdit.setHint(msg);
        if (searchParams.has(keyId)) {
            try {
                freeTextEdit.setText(searchParams.getString(keyId));
                // Moves the cursor to the end of the pre-filled text so typing appends to it.
                freeTextEdit.setSelection(freeTextEdit.getText().length());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        builder.h(textEntryView)
                .o(getString(R.string.ok))
                .i(getString(R.string.cancel));
        eTextDialog = builder.build(this);
        eTextDialog.setTitle(title);
        eTextDialog.k0(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                eTextDialog.dismiss();

            }
        });
        // Only this listener sets dialogCancelled, so every other way of dismissing the dialog
        // still applies the entered text.
        eTextDialog.S(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogCancelled = true;
                eTextDialog.dismiss();
            }
        });
        // The commit happens on dismiss rather than in the OK listener, so the text is read after
        // the dialog closes, whatever closed it.
        eTextDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (!dialogCancelled) {
                    applyTextSearch(title, freeTextEdit, keyId, valueView);
                }
            }
        });
        eTextDialog.show();
    }


}
