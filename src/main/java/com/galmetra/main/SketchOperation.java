/*
 * Runs the sketch (draft ad) flow for one activity through dialogs and background requests.
 * loadSketch stores adId and starts getSketchOperation, which GETs the sketch for that id. For ids
 * starting with sketch, a 200 opens the edit/delete dialog and a 404 opens the ad type dialog. The
 * ad type dialog checks the local user's permissions, then either starts CreateSketch or shows the
 * no-permission dialog. CreateSketch POSTs a default body built from the user record and opens
 * AdNewPostActivity with the server's reply. The fields user, database and adId are shared and are
 * rewritten by the tasks and click handlers.
 */
package com.galmetra.main;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.galmetra.handler.Database;
import com.galmetra.models.FullUser;
import com.galmetra.util.InternetConnectionChangeReceiver;
import com.galmetra.util.Log;
import com.galmetra.util.RestClient;
import com.galmetra.util.Url;
import com.galmetra.util.Utility;
import com.garvolix.galmetra.R;
import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.SimpleDialog;
import com.rey.material.widget.Button;

import org.json.JSONException;
import org.json.JSONObject;

public class SketchOperation {
    AppCompatActivity activity;
    /**
     * Local user record, reloaded from Database by showAdTypeDialog, its OK handler and both
     * tasks; CreateSketch reads its fields to fill the request body and its uuid to build the new
     * adId.
     */
    FullUser user;
    Database database;
    /**
     * Set by loadSketch and read by getSketchOperation both for the URL and for the sketch-prefix
     * check, so it must be assigned before that task executes.
     */
    String adId;

    public SketchOperation(AppCompatActivity activity) {
        this.activity = activity;

    }

    /**
     * Offers editing or deleting an existing sketch. Edit passes the sketch JSON as a string
     * extra, together with adId, to AdNewPostActivity. Delete starts DeleteExistingPost only while
     * connected; otherwise the dialog stays open and a toast is shown.
     */
    private void showEditDialog(JSONObject sketchObj, String adId) {
        Dialog.Builder builder = null;
        builder = new SimpleDialog.Builder(R.style.SimpleDialogLight) {
            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                super.onPositiveActionClicked(fragment);
            }

            @Override
            public void onNegativeActionClicked(DialogFragment fragment) {
                super.onNegativeActionClicked(fragment);
            }

            @Override
            protected void onBuildDone(Dialog dialog) {
                // -1 and -2 are the Android MATCH_PARENT and WRAP_CONTENT values, so the dialog
                // spans the width and wraps its content height.
                dialog.layoutParams(-1, -2);
            }

        };

        View view = this.activity.getLayoutInflater().inflate(R.layout.fragment_opteditnewpost, null);
        Button opt_gotoeditpost = (Button) view.findViewById(R.id.btn_gotoeditpost);
        Button opt_deleteeditpost = (Button) view.findViewById(R.id.btn_deleteeditpost);
        builder.negativeAction(this.activity.getString(R.string.cancel));
        Dialog dialog = builder.build(this.activity);
        // The content view is attached after build, and the button listeners below capture this
        // dialog so each action can dismiss it first.
        dialog.contentView(view);

        opt_gotoeditpost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Intent goEditPost = new Intent(activity, AdNewPostActivity.class);
                // The JSON crosses to the next activity as text; a null sketchObj would arrive as
                // the string null.
                goEditPost.putExtra("fullSketchObj", "" + String.valueOf(sketchObj));
                goEditPost.putExtra("adId", adId);
                activity.startActivity(goEditPost);

            }
        });

        opt_deleteeditpost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (InternetConnectionChangeReceiver.isConnected(activity)) {
                    dialog.dismiss();
                    new DeleteExistingPost(activity, adId).execute();
                } else {
                    Toast.makeText(activity, activity.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                }
            }
        });


        dialog.negativeActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

            }


        });


        dialog.show();
    }


    /**
     * Tells the user they lack rental permission; the positive action opens a mail app addressed
     * to R.string.rentmail.
     */
    final void showNoPermissionDialog() {
        SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialogLight);


        builder.message(activity.getString(R.string.noPermissionToRent));
        builder.title(activity.getString(R.string.noPermttl));
        builder.negativeAction(activity.getString(R.string.cancel));
        builder.positiveAction(activity.getString(R.string.sahkoposti));


        Dialog dialog = builder.build(activity);

        dialog.negativeActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();


            }


        });

        dialog.positiveActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                try {
                    Intent sendEmailIntent = new Intent(Intent.ACTION_SENDTO);
                    sendEmailIntent.setData(Uri.parse("mailto:" + activity.getResources().getString(R.string.rentmail)));
                    sendEmailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
                    sendEmailIntent.putExtra(Intent.EXTRA_TEXT, "");
                    // Subject and body start empty; the chooser lets the user pick which mail app
                    // handles the mailto URI.
                    activity.startActivity(Intent.createChooser(sendEmailIntent, "Send email using..."));
                } catch (ActivityNotFoundException e) {
                    // No app handles SENDTO: fall back to a generic mail intent
                    Intent sendEmailIntent = new Intent(Intent.ACTION_SEND);
                    sendEmailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{activity.getResources().getString(R.string.rentmail)});
                    sendEmailIntent.setType("message/rfc822");
                    activity.startActivity(Intent.createChooser(sendEmailIntent, activity.getString(R.string.car_sendmail)));
                }

            }
        });

        dialog.show();
    }


    /**
     * Shows a single-choice list of ad types. OK re-reads the user, checks permissions and either
     * creates a sketch or explains the missing permission; without a connection it only shows a
     * toast and keeps the dialog open.
     */
    public void showAdTypeDialog() {
        try {
            // Any failure here is only printed, because the OK handler loads the user again before
            // the permission check.
            database = new Database(activity);
            database.open();
            user = database.getUser(Utility.getUserId(activity));
        } catch (Exception e) {
            e.printStackTrace();
        }

        SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialogLight) {
            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                super.onPositiveActionClicked(fragment);
            }

            @Override
            public void onNegativeActionClicked(DialogFragment fragment) {
                super.onNegativeActionClicked(fragment);
            }
        };
        String[] adtypes = activity.getResources().getStringArray(R.array.arr_postadtypes);
        // These values pair with the labels in R.array.arr_postadtypes by position. Keep both
        // arrays in the same order and length, because adValue is indexed by builder.getSelectedIndex().
        final String[] adValue = {Utility.forSaleValue, Utility.forRentValue};

        // Preselects index 0, so getSelectedIndex starts at the first entry, whose value is
        // forSaleValue.
        builder.items(adtypes, 0);

        builder.title(activity.getResources().getString(R.string.ttlAdTypeDlg));

        builder.positiveAction(activity.getString(R.string.ok));
        builder.negativeAction(activity.getString(R.string.cancel));
        Dialog dialog = builder.build(activity);

        dialog.positiveActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (InternetConnectionChangeReceiver.isConnected(activity)) {
                    dialog.dismiss();
                    JSONObject permissionObj = null;

                    try {
                        // The user is read again on each click, so the check uses current permissions.
                        database = new Database(activity);
                        database.open();
                        user = database.getUser(Utility.getUserId(activity));

                        // Missing, blank or literal "null" permissions leave permissionObj null,
                        // as does a parse failure in the catch below, so only the chosen ad type
                        // can pass the check.
                        if (user.permissions == null || user.permissions.equalsIgnoreCase("null") ||
                                user.permissions.trim().length() <= 0) {
                        } else {
                            permissionObj = new JSONObject(user.permissions);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    // Creation is allowed when permissions contain the key FR, or the selected
                    // value equals forSaleValue or purchaseValue ignoring case. Example: with
                    // permissions {} and index 0 chosen, adValue[0] is forSaleValue, so
                    // createSketch runs; with index 1, the no-permission dialog shows unless
                    // forRentValue matches purchaseValue.
                    if ((permissionObj != null && permissionObj.has("FR"))
                            || (adValue[builder.getSelectedIndex()].equalsIgnoreCase(Utility.forSaleValue)) || (adValue[builder.getSelectedIndex()].equalsIgnoreCase(Utility.purchaseValue))) {

                        createSketch(adValue[builder.getSelectedIndex()]);

                    } else {
                        showNoPermissionDialog();
                    }
                } else {
                    Toast.makeText(activity, activity.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                }

            }
        });

        dialog.negativeActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

            }
        });

        dialog.show();


    }
    /**
     * Fetches the sketch named by the outer adId field; execute params are ignored. A transparent,
     * non-cancelable overlay blocks input until onPostExecute closes it.
     */
    public class getSketchOperation extends AsyncTask<String, String, JSONObject> {
        public JSONObject result;
        RestClient client;
        android.app.Dialog loadingDialog;
        public String errorMessage = "";

        @Override
        protected JSONObject doInBackground(String... params) {

            try {
                String urlString = Url.sketchUrl + "/" + adId;
                client = new RestClient(urlString);
                client.fetchPreparedGet(0);

                // The body is parsed before the status is checked. A body that is not a JSON
                // object throws into the catch, which yields an empty result and the
                // somethingwrong message.
                result = new JSONObject(client.getResponseBody());
                if (client.getResponseCode() == 401) {
                    // Token expired: refresh it and retry once
                    try {
                        // A refresh failure is only printed; the retry below still runs, and a
                        // second 401 is not retried.
                        Utility.refreshAccessToken();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    client = new RestClient(urlString);
                    client.fetchPreparedGet(0);

                    result = new JSONObject(client.getResponseBody());
                }

            } catch (Exception e) {
                e.printStackTrace();
                errorMessage = activity.getString(R.string.somethingwrong);
                // An empty object is the failure signal that onPostExecute tests with length() ==
                // 0.
                result = new JSONObject();
            }

            return result;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {

            super.onPostExecute(jsonObject);

            // The user is reloaded on the main thread before the response is handled.
            database = new Database(activity);
            database.open();

            user = database.getUser(Utility.getUserId(activity));


            if (loadingDialog != null)
                loadingDialog.dismiss();


            // A null or empty result, whether from an exception or a body of {}, ends with only
            // the error toast.
            if (jsonObject == null || jsonObject.length() == 0) {
                Toast.makeText(activity, "" + errorMessage, Toast.LENGTH_LONG).show();
            } else {
                // Only sketch-prefixed ids are handled. A 200 shows the edit dialog with the
                // fetched object, and a 404 offers to create a new sketch; other ids or statuses
                // just close the overlay.
                if (adId.startsWith("sketch")) {

                    try {
                        if (client.getResponseCode() == 200) {

                            showEditDialog(result, adId);

                        } else if (client.getResponseCode() == 404) {
                            showAdTypeDialog();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            loadingDialog = new android.app.Dialog(activity,
                    com.rey.material.R.style.Material_App);
            loadingDialog.setContentView(R.layout.transloading);
            loadingDialog.getWindow().setBackgroundDrawableResource(
                    android.R.color.transparent);
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        }
    }

    /**
     * Stores the id in the shared field and then starts the fetch task, which reads adId instead
     * of execute params.
     */
    public void loadSketch(String s) {
        adId=s;
        new getSketchOperation().execute();
    }



    /**
     * Creates a new sketch on the server from defaults plus the user's profile, then opens it for
     * editing. Shows the same blocking overlay as getSketchOperation.
     */
    public class CreateSketch extends AsyncTask<String, String, JSONObject> {

        RestClient client;
        android.app.Dialog loadingDialog;
        public JSONObject result;
        public String errorMessage = "";
        String adType;

        public CreateSketch(String adType) {
            this.adType = adType;

        }

        @Override
        protected JSONObject doInBackground(String... params) {


            JSONObject boatObject = new JSONObject();

            try {
                database = new Database(activity);
                database.open();

                user = database.getUser(Utility.getUserId(activity));

                result = new JSONObject();
                // Fixed defaults for every new sketch: status sketch, boatType 1 and hasEngine
                // true, plus the chosen adType.
                result.put("status", "sketch");

                //Default boat Type
                result.put("boatType", 1);

                result.put("adType", adType);
                result.put("hasEngine", true);

                // Users whose type is not D get showExactLocation true. D users get deliveryCost
                // as an integer, but only when it is non-blank; a non-numeric value throws
                // NumberFormatException into the catch.
                if (!user.userType.equalsIgnoreCase("D")) {
                    result.put("showExactLocation", true);
                } else {
                    if (user.deliveryCost.trim().length() > 0)
                        result.put("deliveryCost", Integer.parseInt(user.deliveryCost));
                }


                // Compared with the literal forsale, so showRegisterNumber is added only when
                // adType equals that text ignoring case.
                if (adType.equalsIgnoreCase("forsale")) {
                    result.put("showRegisterNumber", true);

                }
                if (user.countryId != null && user.countryId.trim().length() > 0)
                    result.put("country", Integer.parseInt(user.countryId));

                // Region and town are sent unless regionId is 0 or 15. Example: regionId 7 and
                // townId 3 add region 7 and town 3; a non-numeric townId throws into the catch.
                if (!(user.regionId.equalsIgnoreCase("0") || user.regionId.equalsIgnoreCase("15"))) {
                    result.put("region", Integer.parseInt(user.regionId));

                    result.put("town", Integer.parseInt(user.townId));
                }


                client = new RestClient(Url.sketchUrl);
                // postJson returns the parsed reply, and client keeps its status code for
                // onPostExecute.
                boatObject = client.postJson(Url.sketchUrl, result);
                Log.e("ResponseCode", "" + client.getResponseCode());

                if (client.getResponseCode() == 401) {
                    // Token expired: refresh it and retry once
                    boolean refreshed = false;
                    try {
                        refreshed = Utility.refreshAccessToken();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The same client and body are posted again only when the refresh reports
                    // success. Otherwise the first reply's text becomes errorMessage, which
                    // onPostExecute shows as a toast.
                    if (refreshed) {
                        boatObject = client.postJson(Url.sketchUrl, result);
                        Log.e("ResponseCode", "" + client.getResponseCode());
                    } else {
                        errorMessage = "" + boatObject;
                    }
                }


            } catch (Exception e) {
                e.printStackTrace();
                // The exception path leaves an empty reply and the contimeout message; client may
                // still be set if the failure came after its creation.
                boatObject = new JSONObject();
                errorMessage = activity.getString(R.string.contimeout);
            }

            return boatObject;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {

            super.onPostExecute(jsonObject);

            // client is null when an exception occurred before it was created. In that case the
            // loading overlay is closed and errorMessage is shown.
            if (client != null) {
                if (client.getResponseCode() == 200) {
                    if (jsonObject.length() > 0) {
                        Intent editPost = new Intent(activity, AdNewPostActivity.class);
                        editPost.putExtra("fullSketchObj", "" + jsonObject);
                        // The sketch- prefix matches the startsWith check in getSketchOperation,
                        // so later loads of this id take the edit-dialog path.
                        editPost.putExtra("adId", "sketch-" + user.uuid);
                        activity.startActivity(editPost);
                    } else {
                        Toast.makeText(activity, activity.getResources().getString(R.string.somethingwrong), Toast.LENGTH_SHORT).show();
                    }
                } else if (client.getResponseCode() == 403) {

                    // A 403 reply without an error key closes silently apart from any
                    // errorMessage.
                    if (jsonObject.has("error")) {
                        try {
                            Toast.makeText(activity, "" + jsonObject.getString("error"), Toast.LENGTH_LONG).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else if (client.getResponseCode() == 410) {
                    // A 410 is handed to Utility.showErrorMessage. Any other status closes
                    // with only errorMessage shown, if one was set.
                    Utility.showErrorMessage(activity, jsonObject);
                }

            }

            // errorMessage is shown after the status handling, so a toast can appear even after a
            // status branch has already acted.
            if (errorMessage.length() > 0)
                Toast.makeText(activity, "" + errorMessage, Toast.LENGTH_LONG).show();

            // The overlay is dismissed last in every path, including when client is null.
            if (loadingDialog != null)
                loadingDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            loadingDialog = new android.app.Dialog(activity,
                    com.rey.material.R.style.Material_App);
            loadingDialog.setContentView(R.layout.transloading);
            loadingDialog.getWindow().setBackgroundDrawableResource(
                    android.R.color.transparent);
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        }
    }

    /**
     * Starts CreateSketch for the chosen ad type; a failure to start is only printed.
     */
    protected void createSketch(String adType) {
        try {
            new CreateSketch(adType).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
