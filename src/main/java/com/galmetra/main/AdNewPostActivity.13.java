package com.galmetra.main;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import com.galmetra.handler.Database;
import com.galmetra.models.BeanItemChoice;
import com.galmetra.models.FullUser;
import com.galmetra.util.SingleChoiceRadioAdapter;
import com.garvolix.galmetra.R;
import com.rey.material.app.Dialog;
import com.rey.material.widget.Button;
import com.rey.material.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import net.soulwolf.image.picturelib.listener.OnPicturePickListener;
import org.json.JSONObject;

public class AdNewPostActivity extends BaseCompatActivity
        implements View.OnClickListener, OnPicturePickListener, View.OnTouchListener {


    public String adType;
    private boolean isEditing;
    private LinearLayout detailsContainer, detailsContainer2;

    private TextView titleView;
    Button submitButton;
    public JSONObject postData;

    private Database database;
    private boolean collapsed;


    private FullUser currentUser;
    private LinearLayout btPosInfoHeader, basInfoHeader;
    public boolean hasChanges;

    private LinearLayout footerLayout;
    public HashMap<String, String> errorMessages;

    LayoutInflater inflater;
    private LinearLayout contactContainer;
    private String adDescription;
    private Dialog dialog;
    long timestamp;
    JSONObject sailData;
    ArrayList<ImageItem> imageItems;
    int boatType;
    /**
     * Static, so every instance shares this list and it outlives the activity.
     */
    public static List<String> makeNames = new ArrayList<>();
    /**
     * Single-choice radio dialog for one form field described by entityJson; its sketchTag is the
     * key used in postData, answers and errorMessages.
     */
    public class SingleChoiRbtnDialog extends Dialog {
        String sketchValue = "";
        int defaultIndex = 0;
        boolean hasValueKeys;
        JSONObject entityJson;
        RelativeLayout rootLayout;
        ArrayList<BeanItemChoice> choices;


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

        SingleChoiceRadioAdapter adapter;

        /**
         * Explicit handle on the enclosing activity for code inside the nested task.
         */
        final AdNewPostActivity outerActivity() {
            return AdNewPostActivity.this;
        }
    }




}
