/*
 * Backs a list of the user's own boat ads: getView binds each BoatObjBean into a recycled row,
 * picks the status buttons from account type, ad type and the current listing filter, and wires
 * each button to a dialog. Confirming a dialog fills a MarkAdInfo and runs AsyncActionOnMyAd,
 * which sends a DELETE or a status PUT, then removes the row through TabOneFragment.removeBoat and
 * may show a result dialog. Rows of sale type "forsale" show statistics from the boat's details
 * JSON, and a one-time background fetch per boat stores statistics on it and then calls
 * notifyDataSetChanged. Seven of the dialogs share the dialog field, and the mark-hold and
 * mark-sold dialogs share pendingAction, so their handlers read whatever was stored last. Editing
 * fetches the full ad and opens AdNewPostActivity.
 */
package com.galmetra.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.jjoe64.graphview.DefaultLabelFormatter;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GridLabelRenderer;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.galmetra.main.AdNewPostActivity;
import com.galmetra.main.MyApplication;
import com.galmetra.main.OwnAdActivity;
import com.galmetra.main.TabOneFragment;
import com.galmetra.models.BoatObjBean;
import com.galmetra.models.MarkAdInfo;
import com.garvolix.galmetra.R;
import com.rey.material.app.Dialog;
import com.rey.material.app.SimpleDialog;
import com.rey.material.widget.EditText;
import com.rey.material.widget.RadioButton;
import com.rey.material.widget.Switch;
import com.rey.material.widget.TextView;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Lists the user's own ads with their statistics and status actions
public class OwnAdsAdapter extends BaseAdapter {

    /**
     * Backing list that getCount, getItem and getView index directly. The reference is kept as
     * passed in, so changes the owner makes to the list appear after notifyDataSetChanged.
     */
    List<BoatObjBean> boats;
    LayoutInflater inflater;
    public int sortOrder;
    public int adsCount;
    public int pageSize;
    public String adTypeFilter;
    /**
     * Compared case-insensitively with "D". That value switches getView to the dealer button set
     * and gives showMarkSoldDialog its dealer radio groups and price rule. Any other value,
     * including the empty default, takes the private-seller path.
     */
    public String accountType = "";
    /**
     * When non-blank, getView overrides each boat's status from listingFilter. updateStatistics
     * draws the graph only when this equals "forsale" after trimming. showMarkSoldDialog hides the
     * sold/remove radios when it contains "expired" or equals "onhold".
     */
    public String adStatus = "";
    /**
     * Compared in getView with the localized tab label strings to map the current tab to a status
     * such as onhold, sold or expired.
     */
    public String listingFilter = "";
    /**
     * Extra text handed to showActivateDialog, which appends it to the SMS body when it is not
     * blank.
     */
    public String activateDesc = "";
    // action codes handed to AsyncActionOnMyAd
    int deleteCode = 335, soldCode = 725, removedCode = 768, holdCode = 465, saleCode = 637, notForRentCode = 537, notForSaleCode = 583, activateCode = 267;
    public String priceFilter = "";
    /**
     * Action code sent when the mark-hold or mark-sold dialog is confirmed. Each of those dialogs
     * resets it when it opens, and its radio listeners switch it between holdCode or soldCode and
     * removedCode.
     */
    private int pendingAction;
    /**
     * Receives row operations: toggleBoatFlag when a row is tapped, and removeBoat plus the
     * totalAds decrement after a server action succeeds.
     */
    private final TabOneFragment tabFragment;

    String chartHtmlHead = "<html><head><script type='text/javascript' src='https://www.gstatic.com/charts/loader.js'></script><script type='text/javascript'>" +
            "google.charts.load('current', {'packages':['corechart']});google.charts.setOnLoadCallback(drawChart);function drawChart() {" +
            "var data = google.visualization.arrayToDataTable([ ['date', 'hint'],";
    String chartHtmlTail = "]);var options = { legend: {position: 'none'}, colors: ['gray'], " +
            "vAxis: { gridlines: { color: 'transparent' , count: 2 }, baselineColor:'gray',format: '0',minValue: 0, maxValue: 1, gridlines: { color: 'transparent' } } };\n" +
            "var chart = new google.visualization.AreaChart(document.getElementById('chart_div'));chart.draw(data, options);}</script></head><body leftmargin=\"0\" topmargin=\"0\" rightmargin=\"0\" bottommargin=\"0\"><div id='chart_div' style='width:" + Utility.chartWidth + "px; height:100px;'>&nbsp;&nbsp;Käsitellään…</div></body></html>";
    /**
     * Holder of the row bound most recently by getView. Click handlers use the holder passed to
     * bindButtonClicks, so they keep pointing at their own row.
     */
    private viewholder holder;
    /**
     * Only its "FB" key is read, and only for dealer accounts in showMarkSoldDialog, so it must be
     * non-null before a dealer opens that dialog.
     */
    public JSONObject userInfo;
    /**
     * Shared by seven dialog builders and by DismissClickListener and PriceConfirmClickListener.
     * Handlers read the field at click time, so each one acts on the dialog stored there last.
     */
    Dialog dialog;

    /**
     * Hosts the dialogs, toasts and progress dialogs. It is cast to OwnAdActivity in
     * showActivateDialog, showNotForSaleDialog and the view button, so those paths need an
     * OwnAdActivity.
     */
    Activity activity;

    public OwnAdsAdapter(Activity context, int resource, List<BoatObjBean> boats, TabOneFragment tabFragment) {
        this.activity = context;
        this.tabFragment = tabFragment;
        // The inflater comes from the activity, so rows are inflated with the activity's theme.
        inflater = LayoutInflater.from(context);
        this.boats = boats;
    }

    /**
     * Activation does not call the server: the dialog's text and button label come from
     * OwnAdActivity, and its button opens the messaging app with a prepared SMS. Only the negative
     * action closes the dialog without sending.
     */
    private void showActivateDialog(final String message, final MarkAdInfo info) {
        Dialog.Builder builder = Utility.createFullWidthDialogBuilder();
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_activate, null);

        TextView tvdesc = view.findViewById(R.id.tvActiveAdsDesc);
        tvdesc.setText(((OwnAdActivity) activity).descriptionText);
        Button btnSend = view.findViewById(R.id.btnDlgAct);
        btnSend.setText(((OwnAdActivity) activity).buttonText);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is closed before the SMS composer starts, so it is gone whether or
                // not the launch succeeds.
                dialog.dismiss();
                // Body is the template, then message if it has non-blank text, then a space and
                // the ad id. For example, with an empty message and ad id 123 the body is the
                // template followed by " 123".
                String smsBody = activity.getString(R.string.actsms_txt);
                if (message.trim().length() > 0)
                    smsBody = smsBody + message;
                smsBody = smsBody + " " + info.adId;

                try {
                    String recipient = activity.getString(R.string.promosms_recnum);
                    // An smsto: URI with ACTION_SENDTO targets messaging apps, and sms_body
                    // prefills the text. If no app can handle it, startActivity throws and the
                    // catch shows the appNotInstalled toast.
                    Uri uri = Uri.parse("smsto:" + recipient);
                    Intent smsSIntent = new Intent(Intent.ACTION_SENDTO, uri);
                    smsSIntent.putExtra("sms_body", smsBody);
                    activity.startActivity(smsSIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(activity, activity.getString(R.string.appNotInstalled), Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.title(activity.getResources().getString(R.string.lbl_activateAd))
                .negativeAction(activity.getResources().getString(R.string.promodialogcancel));
        dialog = builder.build(activity);
        dialog.contentView(view);
        // ADJUST_PAN pans the window rather than resizing it when the keyboard opens; every
        // full-width dialog here sets it.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        info.notes = activity.getResources().getString(R.string.lbl_activateAd);
        dialog.negativeActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Asks for confirmation before a delete. This dialog is held in a final local rather than the
     * shared field, so its handlers never touch the field. Network availability is checked at
     * confirm time; when offline, the dialog stays open and a toast is shown.
     */
    private void showDeleteDialog(final MarkAdInfo info) {
        SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialogLight);
        builder.message(activity.getResources().getString(R.string.dlgdelAdQuest))
                .title(activity.getResources().getString(R.string.galmetra))
                .positiveAction(activity.getResources().getString(R.string.ok))
                .negativeAction(activity.getResources().getString(R.string.cancel));

        final Dialog dialog = builder.build(activity);
        dialog.negativeActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.positiveActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (InternetConnectionChangeReceiver.isNetworkAvailable(activity)) {
                    dialog.dismiss();
                    // info.title must be non-null because onPostExecute calls equalsIgnoreCase on
                    // it to choose the purchase or the general delete text. The delete button sets
                    // it to the ad type.
                    new AsyncActionOnMyAd(activity, deleteCode, info).execute();
                } else {
                    Toast.makeText(activity, activity.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                }
            }
        });
        dialog.show();
    }


    /**
     * Single-button dialog that shows server error text. It uses a local dialog too, so the shared
     * field is left as it was.
     */
    private void showMessageDialog(final String message) {
        SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialogLight);
        String body = message;
        builder.message(body)
                .title(activity.getResources().getString(R.string.galmetra))
                .positiveAction(activity.getResources().getString(R.string.ok));
        final Dialog dialog = builder.build(activity);
        dialog.positiveActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Two-line result dialog. The message is split on "##": "A##B" puts A in the first view and B
     * in the second, and a message without "##" fills only the first and leaves the second unset.
     */
    private void showSuccessDialog(final String message, int code) {
        Dialog.Builder builder = Utility.createFullWidthDialogBuilder();
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_marksuccess, null);
        android.widget.TextView tvsuccessmsg1 = view.findViewById(R.id.tvsuccessmsg1);
        android.widget.TextView tvsuccessmsg2 = view.findViewById(R.id.tvsuccessmsg2);
        String msgs[] = message.split("##");
        tvsuccessmsg1.setText(msgs[0]);
        if (msgs.length > 1)
            tvsuccessmsg2.setText(msgs[1]);
        // Delete and removed results get an OK positive button; every other code gets only the
        // cancel-labelled negative button. Both listeners are registered, so whichever button
        // exists closes the dialog.
        if (code == deleteCode || code == removedCode)
            builder.positiveAction(activity.getResources().getString(R.string.ok));
        else
            builder.negativeAction(activity.getResources().getString(R.string.promodialogcancel));
        dialog = builder.build(activity);
        dialog.contentView(view);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        dialog.positiveActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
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
     * Defaults to status "onhold" with holdCode. For rent ads (info.title "forrent") both radios
     * are hidden, so hold is the only outcome. For other ads the second radio switches to status
     * "removed" with removedCode, swaps the text and hides the make/model block.
     */
    private void showMarkHoldDialog(String makeModel, String year, String regNo, final MarkAdInfo info) {
        final Dialog.Builder builder = Utility.createFullWidthDialogBuilder();
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_markhold, null);
        final android.widget.TextView tvMsgHold = view.findViewById(R.id.tvMsgHold);
        // Prefixing "" turns a null title into the text "null", so this comparison cannot throw
        // when the title is unset.
        if ("forrent".equalsIgnoreCase("" + info.title))
            tvMsgHold.setText(activity.getResources().getString(R.string.txtmarkholdTypeR));
        else
            tvMsgHold.setText(activity.getResources().getString(R.string.dlgmarkholddsc));
        // These defaults stay in force until a radio callback changes them, so confirming without
        // touching the radios sends a hold.
        info.url = "onhold";
        pendingAction = holdCode;
        RadioButton rb_mrkhold = view.findViewById(R.id.rb_mrkhold);
        RadioButton rb_odmrkntfrsl = view.findViewById(R.id.rb_odmrkntfrsl);
        if ("forrent".equalsIgnoreCase("" + info.title)) {
            rb_mrkhold.setVisibility(View.GONE);
            rb_odmrkntfrsl.setVisibility(View.GONE);
        }
        final android.widget.TextView tvMkMdlYr = view.findViewById(R.id.tvMkMdlYr);
        CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Manual mutual exclusion: when one radio turns on, the other is set by an
                // identity comparison. That nested setChecked(false) re-enters this listener with
                // b false and reaches the same state. The branch below then follows whichever
                // radio is checked; for example, checking the second radio leads to removedCode
                // and status "removed".
                if (b) {
                    rb_mrkhold.setChecked(rb_mrkhold == compoundButton);
                    rb_odmrkntfrsl.setChecked(rb_odmrkntfrsl == compoundButton);
                }
                if (rb_mrkhold.isChecked()) {
                    pendingAction = holdCode;
                    info.url = "onhold";
                    if ("forrent".equalsIgnoreCase("" + info.title))
                        tvMsgHold.setText(activity.getResources().getString(R.string.txtmarkholdTypeR));
                    else
                        tvMsgHold.setText(activity.getResources().getString(R.string.dlgmarkholddsc));
                    tvMkMdlYr.setVisibility(View.VISIBLE);
                } else {
                    pendingAction = removedCode;
                    info.url = "removed";
                    tvMsgHold.setText(activity.getResources().getString(R.string.optmovetoexpiredesc));
                    tvMkMdlYr.setVisibility(View.GONE);
                }
            }
        };
        rb_mrkhold.setOnCheckedChangeListener(listener);
        rb_odmrkntfrsl.setOnCheckedChangeListener(listener);
        String galmetraInfo = "";
        // Builds the HTML summary: the registration line only if regNo is non-blank, then make and
        // model always, then the year only if non-blank. For example, regNo "", makeModel "Buster
        // XL" and year "2010" give the make/model line followed by a year line. Trimming removes
        // the stray space when make or model is empty.
        if (regNo.trim().length() > 0)
            galmetraInfo = galmetraInfo + "Rek.nro <b>" + regNo + "</b><br>";

        galmetraInfo = galmetraInfo + "Merkki & Malli <b>" + makeModel.trim() + "</b>";
        if (year.trim().length() > 0)
            galmetraInfo = galmetraInfo + "<br>Vuosi <b>" + year + "</b>";
        tvMkMdlYr.setText(Html.fromHtml(galmetraInfo));


        builder.title(activity.getResources().getString(R.string.lbl_ttlmarkhold))
                .positiveAction(activity.getResources().getString(R.string.tallenna))
                .negativeAction(activity.getResources().getString(R.string.cancel));
        dialog = builder.build(activity);
        dialog.contentView(view);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        info.notes = activity.getResources().getString(R.string.lbl_ttlmarkhold);
        // pendingAction and info.url are read when the button is clicked, so they reflect the last
        // radio choice and not the state when the dialog opened.
        dialog.positiveActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (InternetConnectionChangeReceiver.isNetworkAvailable(activity)) {
                    dialog.dismiss();
                    new AsyncActionOnMyAd(activity, pendingAction, info).execute();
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
     * Confirming sends status "sold" with notForRentCode. Because the status is "sold",
     * AsyncActionOnMyAd also attaches a soldInfo object built from this info. On success the row
     * is removed and no result dialog is shown. The make/model label is hidden, so makeModel does
     * not appear.
     */
    private void showMarkNotForRentDialog(String makeModel, final MarkAdInfo info) {
        final Dialog.Builder builder = Utility.createFullWidthDialogBuilder();
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_marknotforrent, null);
        info.url = "sold";
        android.widget.TextView tvmkmdl = view.findViewById(R.id.tvmkmdl);
        tvmkmdl.setVisibility(View.GONE);
        info.notes = activity.getResources().getString(R.string.lbl_mark_notforrent);

        builder.title(activity.getResources().getString(R.string.lbl_mark_notforrent))
                .positiveAction(activity.getResources().getString(R.string.tallenna))
                .negativeAction(activity.getResources().getString(R.string.cancel));
        dialog = builder.build(activity);
        dialog.contentView(view);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);


        dialog.positiveActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (InternetConnectionChangeReceiver.isNetworkAvailable(activity)) {
                    dialog.dismiss();
                    new AsyncActionOnMyAd(activity, notForRentCode, info).execute();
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
     * Shared by the mark-for-sale and mark-for-rent buttons; both send status "forsale" with
     * saleCode. info.title selects the wording: "forsale" gets the sale-type title and text, and
     * any other value gets the generic ones. notes follows the same choice. The title must be
     * non-null here because equalsIgnoreCase is called on it directly.
     */
    private void showMarkSaleDialog(String makeModel, String year, String regNo, final MarkAdInfo info) {
        Dialog.Builder builder = Utility.createFullWidthDialogBuilder();
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_marksale, null);
        info.url = "forsale";
        android.widget.TextView tvmkmdl = view.findViewById(R.id.tvmkmdl);
        android.widget.TextView txtMarksale = view.findViewById(R.id.txtMarksale);
        String galmetraInfo = "";
        if (regNo.trim().length() > 0)
            galmetraInfo = galmetraInfo + "Rek.nro <b>" + regNo + "</b><br>";

        galmetraInfo = galmetraInfo + "Merkki & Malli <b>" + makeModel.trim() + "</b>";
        if (year.trim().length() > 0)
            galmetraInfo = galmetraInfo + "<br>Vuosi <b>" + year + "</b>";
        tvmkmdl.setText(Html.fromHtml(galmetraInfo));
        String ddlgtitle = activity.getResources().getString(R.string.lbl_ttlmarksale);
        if (info.title.equalsIgnoreCase("forsale")) {
            txtMarksale.setText(activity.getString(R.string.txtmarksaleTypeS));
            ddlgtitle = activity.getResources().getString(R.string.lbl_ttlmarkSaleTypeS);
            info.notes = activity.getResources().getString(R.string.lbl_ttlmarkSaleTypeS);
        } else {
            txtMarksale.setText(activity.getString(R.string.dlgmarksaledsc));
            info.notes = activity.getResources().getString(R.string.dlgmarksaledsc);
        }
        builder.title(ddlgtitle);

        builder.positiveAction(activity.getResources().getString(R.string.tallenna))
                .negativeAction(activity.getResources().getString(R.string.cancel));
        dialog = builder.build(activity);
        dialog.contentView(view);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        dialog.positiveActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (InternetConnectionChangeReceiver.isNetworkAvailable(activity)) {
                    dialog.dismiss();
                    new AsyncActionOnMyAd(activity, saleCode, info).execute();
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
     * Defaults are status "sold", exchangeTrade true (highlighted), soldThroughGalmetra false
     * (enabled) and action soldCode. The switch and the direct or exchange radios then overwrite
     * these.
     */
    private void showMarkSoldDialog(final MarkAdInfo info) {
        Dialog.Builder builder = Utility.createFullWidthDialogBuilder();
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_marksold, null);
        info.url = "sold";
        info.highlighted = true;
        info.enabled = false;
        pendingAction = soldCode;
        // Text and the switch section change together when a dealer picks sold or move-to-expired
        // below.
        android.widget.TextView tvUsrMsg = view.findViewById(R.id.tvUsrMsg);
        final LinearLayout llsecmarksold = view.findViewById(R.id.llsecmarksold);
        tvUsrMsg.setText(activity.getResources().getString(R.string.dlgmarksolddesc));
        final Switch sw_soldByVene = view.findViewById(R.id.sw_soldByVene);
        sw_soldByVene.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(Switch aSwitch, boolean b) {
                // The switch state becomes soldThroughGalmetra in the request.
                info.enabled = b;
            }
        });
        // Two dealer-only radio groups: sold versus move to expired, and direct versus exchange
        // sale. Other accounts see neither group, so they always send the defaults, apart from the
        // switch.
        final LinearLayout llsecbtnsole = view.findViewById(R.id.lloptdlrmrksld);
        LinearLayout llsectypesell = view.findViewById(R.id.lloptdlrtypsell);
        if (accountType.equalsIgnoreCase("D")) {
            llsecbtnsole.setVisibility(View.VISIBLE);
            llsectypesell.setVisibility(View.VISIBLE);
            RadioButton rb_mrksld = llsecbtnsole.findViewById(R.id.rb_mrksld);

            RadioButton rb_mrkntfrsl = llsecbtnsole.findViewById(R.id.rb_mrkntfrsl);
            // Same mutual-exclusion pattern as the hold dialog. Picking the second radio switches
            // to removedCode and status "removed" and hides the switch section. Because the status
            // is then not "sold", no soldInfo is sent.
            CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (b) {
                        rb_mrksld.setChecked(rb_mrksld == compoundButton);
                        rb_mrkntfrsl.setChecked(rb_mrkntfrsl == compoundButton);
                    }
                    if (rb_mrksld.isChecked()) {
                        pendingAction = soldCode;
                        info.url = "sold";
                        tvUsrMsg.setText(activity.getResources().getString(R.string.dlgmarksolddesc));
                        llsecmarksold.setVisibility(View.VISIBLE);
                    } else {
                        pendingAction = removedCode;
                        info.url = "removed";
                        tvUsrMsg.setText(activity.getResources().getString(R.string.optmovetoexpiredesc));
                        llsecmarksold.setVisibility(View.GONE);
                    }
                }
            };
            rb_mrksld.setOnCheckedChangeListener(listener);
            rb_mrkntfrsl.setOnCheckedChangeListener(listener);

            RadioButton rb_drctsell = llsectypesell.findViewById(R.id.rb_drctsell);
            RadioButton rb_exchsl = llsectypesell.findViewById(R.id.rb_exchsl);
            // Direct sale clears highlighted and exchange sets it. That flag becomes exchangeTrade
            // in soldInfo.
            CompoundButton.OnCheckedChangeListener listener2 = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (b) {
                        rb_drctsell.setChecked(rb_drctsell == compoundButton);
                        rb_exchsl.setChecked(rb_exchsl == compoundButton);
                    }
                    if (rb_drctsell.isChecked()) {
                        info.highlighted = false;
                    } else {
                        info.highlighted = true;
                    }
                }
            };
            rb_drctsell.setOnCheckedChangeListener(listener2);
            rb_exchsl.setOnCheckedChangeListener(listener2);


            // Expired ads hide the sold/remove choice, which leaves sold as the only outcome. The
            // onhold check below does the same for any account type.
            if ((adStatus).contains("expired")) {
                llsecbtnsole.setVisibility(View.GONE);
            }

        } else {
            llsecbtnsole.setVisibility(View.GONE);
            llsectypesell.setVisibility(View.GONE);
        }
        if (this.adStatus.equalsIgnoreCase("onhold"))
            llsecbtnsole.setVisibility(View.GONE);
        android.widget.TextView tvttlfinnboat = view.findViewById(R.id.tvttlfinnboat);

        final EditText etSellingPrice = view.findViewById(R.id.etSellingPrice);
        // The red-asterisk price title appears only for dealers whose userInfo has "FB". info.url
        // is always "sold" at this point, having just been set. The confirm handler checks the
        // requirement again against the current radio choice.
        if (accountType.equalsIgnoreCase("D") && userInfo.has("FB") && info.url.equalsIgnoreCase("sold")) {
            ForegroundColorSpan mForegroundColorSpanRed = new ForegroundColorSpan(activity.getResources().getColor(R.color.draftred));
            SpannableString str = new SpannableString("*" + activity.getResources().getString(R.string.dlgmarksoldsbttl));
            str.setSpan(mForegroundColorSpanRed, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvttlfinnboat.setText(str, android.widget.TextView.BufferType.SPANNABLE);
        } else {
            tvttlfinnboat.setVisibility(View.GONE);
            etSellingPrice.setHint(activity.getResources().getString(R.string.dlgmarksoldnofin));
        }
        // Number input. soldPrice is parsed later with Integer.parseInt, so a value beyond int
        // range fails to parse and is left out of the request.
        etSellingPrice.setInputType(InputType.TYPE_CLASS_NUMBER);
        info.notes = activity.getResources().getString(R.string.lbl_mark_sold);
        builder.title(activity.getResources().getString(R.string.lbl_mark_sold))
                .positiveAction(activity.getResources().getString(R.string.tallenna))
                .negativeAction(activity.getResources().getString(R.string.cancel));
        dialog = builder.build(activity);
        dialog.contentView(view);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        dialog.positiveActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The price is copied into info before validation. A dealer with "FB" who still
                // has sold selected must enter a non-blank price; otherwise a toast appears and
                // the dialog stays open. In every other case an empty price may be sent, and
                // AsyncActionOnMyAd then leaves soldPrice out.
                String sp = etSellingPrice.getText().toString();
                info.price = sp;
                if (accountType.equalsIgnoreCase("D") && info.url.equalsIgnoreCase("sold")) {
                    if (userInfo.has("FB")) {
                        if (sp.trim().length() > 0)
                            info.price = sp;
                        else {
                            Toast.makeText(activity, activity.getResources().getString(R.string.err_dlrsldprice), Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                }
                if (InternetConnectionChangeReceiver.isNetworkAvailable(activity)) {
                    dialog.dismiss();
                    new AsyncActionOnMyAd(activity, pendingAction, info).execute();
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
     * Counterpart of the hold dialog for private sellers: it sends status "removed" with
     * notForSaleCode, and on success the row is removed with no result dialog. The built-in
     * explanation text is replaced by OwnAdActivity.priceText whenever that is non-blank.
     */
    private void showNotForSaleDialog(String makeModel, String year, String regNo, final MarkAdInfo info) {
        Dialog.Builder builder = Utility.createFullWidthDialogBuilder();

        String dialogMsg = "Ilmoituksesi ei enää näy ostajille, kun poistat sen myynnistä. Voit laittaa ilmoituksesi takaisin myytäväksi lähettämällä tekstiviestin Uusi 110011, jossa numero 110011 tarkoittaa Nettimoton ilmoitus ID:tä. numeroon 12345. Palvelu maksaa ... euroa ja se veloitetaan puhelinlaskussasi.";
        if (((OwnAdActivity) activity).priceText.trim().length() > 0)
            dialogMsg = ((OwnAdActivity) activity).priceText;
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_marknotforsale, null);
        info.url = "removed";
        android.widget.TextView tvmkmdl = view.findViewById(R.id.tvmkmdl);
        TextView tvRmSalePriceMsg = view.findViewById(R.id.tvRmSalePriceMsg);
        tvRmSalePriceMsg.setText(dialogMsg);
        String galmetraInfo = "";
        if (regNo.trim().length() > 0)
            galmetraInfo = galmetraInfo + "Rek.nro <b>" + regNo + "</b><br>";

        galmetraInfo = galmetraInfo + "Merkki & Malli <b>" + makeModel.trim() + "</b>";
        if (year.trim().length() > 0)
            galmetraInfo = galmetraInfo + "<br>Vuosi <b>" + year + "</b>";
        tvmkmdl.setText(Html.fromHtml(galmetraInfo));
        info.notes = activity.getResources().getString(R.string.lbl_notforsale);
        builder.title(activity.getResources().getString(R.string.lbl_ttlnotforsale))
                .positiveAction(activity.getResources().getString(R.string.tallenna))
                .negativeAction(activity.getResources().getString(R.string.cancel));
        dialog = builder.build(activity);
        dialog.contentView(view);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);


        dialog.positiveActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (InternetConnectionChangeReceiver.isNetworkAvailable(activity)) {
                    dialog.dismiss();
                    new AsyncActionOnMyAd(activity, notForSaleCode, info).execute();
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

    @Override
    public int getCount() {
        return boats.size();
    }

    @Override
    public Object getItem(int position) {
        return boats.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the position, so ids shift when a row before it is removed.
        return position;
    }

    /**
     * Binds one row in this order: reuse or create the holder, fill texts and image, set up
     * statistics, choose status buttons, then rebind click listeners. Every call rebinds all
     * listeners, so a recycled row's buttons act on the boat it now shows.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final BoatObjBean boat = boats.get(position);
        // View-holder pattern: view lookups and typeface setup run only when a row is first
        // inflated. Recycled rows get their holder back from the view tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.ownad_row, null);
            holder = new viewholder();
            holder.fullLayout = convertView.findViewById(R.id.full_layout);
            holder.makeText = convertView.findViewById(R.id.make);
            holder.makeText.setTypeface(Utility.fontTypeface, Typeface.BOLD);
            holder.engineMakeText = convertView.findViewById(R.id.engine_make);
            holder.enginePowerText = convertView.findViewById(R.id.engine_power);
            holder.engineYearText = convertView.findViewById(R.id.engine_year);
            holder.modelText = convertView.findViewById(R.id.model);
            holder.modelText.setTypeface(Utility.fontTypeface, Typeface.BOLD);
            holder.yearText = convertView.findViewById(R.id.year);
            holder.yearText.setTypeface(Utility.fontTypeface);
            holder.priceText = convertView.findViewById(R.id.price);
            holder.priceText.setTypeface(Utility.fontTypeface, Typeface.BOLD);
            holder.progressBar = convertView.findViewById(R.id.progressbar);
            holder.carImage = convertView.findViewById(R.id.carimage_small);
            holder.favouriteButton = convertView.findViewById(R.id.favouritestar);
            holder.priceStatusText = convertView.findViewById(R.id.price_status);
            holder.priceStatusText.setTypeface(Utility.fontTypeface);
            holder.adTypeText = convertView.findViewById(R.id.adtypenametxt);
            holder.adTypeText.setTypeface(Utility.fontTypeface);
            holder.newUpdateLogo = convertView.findViewById(R.id.new_update_logo);
            holder.newUpdateLogo.setTypeface(Utility.fontTypeface, Typeface.BOLD);
            holder.boatIdText = convertView.findViewById(R.id.boatID);

            holder.visiblePart = convertView.findViewById(R.id.llvisiblepart);
            holder.extraPart = convertView.findViewById(R.id.llextpart);
            holder.expandArrow = convertView.findViewById(R.id.imgownAdExp);
            // hitTotalCount
            holder.hitCountText = convertView.findViewById(R.id.tvHitCnt);
            holder.visitorsCountText = convertView.findViewById(R.id.tvVisitosTotalCount);
            holder.favoritesCountText = convertView.findViewById(R.id.tvMarkAsFavoriteCount);
            holder.contactCountText = convertView.findViewById(R.id.tvContactRequestTotalCount);
            holder.searchAgentCountText = convertView.findViewById(R.id.tvSearchAgentMailCount);
            holder.statsGraph = convertView.findViewById(R.id.graph);
            holder.promoteButton = convertView.findViewById(R.id.btn_promote);
            holder.viewButton = convertView.findViewById(R.id.btn_view);
            holder.editButton = convertView.findViewById(R.id.btn_edit);
            holder.markSoldButton = convertView.findViewById(R.id.btn_mark_sold);
            holder.markHoldButton = convertView.findViewById(R.id.btn_mark_hold);
            holder.markNotForRentButton = convertView.findViewById(R.id.btn_mark_notforrent);
            holder.deleteButton = convertView.findViewById(R.id.btn_delAd);
            holder.markForRentButton = convertView.findViewById(R.id.btn_mark_forrent);
            holder.markForSaleButton = convertView.findViewById(R.id.btn_mark_sale);
            holder.notForSaleButton = convertView.findViewById(R.id.btn_notforsale);
            holder.activateButton = convertView.findViewById(R.id.btn_activateAd);
            holder.questImage = convertView.findViewById(R.id.imgquestpdg);
            holder.statisticsSection = convertView.findViewById(R.id.llSectionViewStatics);
            convertView.setTag(holder);
        } else {
            holder = (viewholder) convertView.getTag();
        }
        // Refreshed on every bind because handlers read holder.position at click time to locate
        // the row for toggleBoatFlag, the pager and sortIndex.
        holder.position = position;
        // Status starts as the ad type and may be overwritten below from listingFilter, so the
        // button choice depends on both.
        boat.setStatus(boat.getAdType());
        // Row texts and the image are filled only when Utility.getPendingUrl contains
        // "OwnAdActivity". The statistics and button logic below runs in every case.
        if (Utility.getPendingUrl().contains("OwnAdActivity")) {
            holder.adTypeText.setVisibility(View.VISIBLE);
            // "forsale" rows get no type badge; rent and purchase rows get a padded, localized
            // badge.
            if ((boat.getAdType()).equalsIgnoreCase("forsale")) {
                holder.adTypeText.setVisibility(View.GONE);
            } else if (boat.getAdType().equalsIgnoreCase("forrent")) {
                holder.adTypeText.setVisibility(View.VISIBLE);
                holder.adTypeText.setText(" " + activity.getString(R.string.adtype_rent) + " ");
            } else if ((boat.getAdType()).equalsIgnoreCase("purchase")) {
                holder.adTypeText.setVisibility(View.VISIBLE);
                holder.adTypeText.setText(" " + activity.getString(R.string.adtype_purchase) + " ");
            }
            holder.newUpdateLogo.setVisibility(View.GONE);

            if (!(boat.getMake()).equalsIgnoreCase("")) {
                holder.makeText.setVisibility(View.VISIBLE);
                holder.makeText.setText(Html.fromHtml(boat.getMake()));
            } else
                holder.makeText.setVisibility(View.GONE);

            holder.modelText.setVisibility(View.VISIBLE);
            if (!boat.getModel().equalsIgnoreCase("")) {
                holder.modelText.setVisibility(View.VISIBLE);
                holder.modelText.setText(Html.fromHtml(boat.getModel()));
            } else
                holder.modelText.setVisibility(View.GONE);

            // The year is followed by ", " so it reads as a prefix to the text after it.
            if (!(boat.getYear()).equalsIgnoreCase("")) {
                holder.yearText.setVisibility(View.VISIBLE);
                holder.yearText.setText(boat.getYear());
                holder.yearText.append(", ");
            } else
                holder.yearText.setVisibility(View.GONE);

            holder.priceText.setVisibility(View.VISIBLE);
            // Price HTML is shown unless it is blank or exactly "0". Failing that, a for-sale ad
            // whose price field is not empty shows the lblnoshpcost text instead.
            if (boat.getPriceHtml().trim().length() > 0 && !(boat.getPriceHtml()).equalsIgnoreCase("0")) {
                holder.priceText.setVisibility(View.VISIBLE);
                holder.priceText.setText(Html.fromHtml(boat.getPriceHtml()));
            } else if ((boat.getAdType()).equalsIgnoreCase("forsale") && !boat.isPriceEmpty()) {
                holder.priceText.setText(activity.getResources().getString(R.string.lblnoshpcost));
            }
            if (!(boat.getEngineMake()).equalsIgnoreCase("")) {
                holder.engineMakeText.setVisibility(View.VISIBLE);
                holder.engineMakeText.setText(Html.fromHtml(boat.getEngineMake()));
            } else
                holder.engineMakeText.setVisibility(View.GONE);

            if (!(boat.getEnginePower()).equalsIgnoreCase("")) {
                holder.enginePowerText.setVisibility(View.VISIBLE);
                holder.enginePowerText.setText(Html.fromHtml(boat.getEnginePower()));
            } else
                holder.enginePowerText.setVisibility(View.GONE);

            if (!boat.getEngineYear().equalsIgnoreCase("")) {
                holder.engineYearText.setVisibility(View.VISIBLE);
                holder.engineYearText.setText(Html.fromHtml(boat.getEngineYear()));
            } else
                holder.engineYearText.setVisibility(View.GONE);

            // The expanded flag lives on the boat, so it survives view recycling. Tapping the
            // visible part toggles it through tabFragment.
            if (boat.isExpanded()) {
                holder.extraPart.setVisibility(View.VISIBLE);
                holder.expandArrow.setImageResource(R.drawable.up_arrow);
            } else {
                holder.extraPart.setVisibility(View.GONE);
                holder.expandArrow.setImageResource(R.drawable.down_arrow);
            }
            holder.priceStatusText.setVisibility(View.GONE);
            holder.boatIdText.setVisibility(View.VISIBLE);
            if (!boat.getAdId().equals("")) {
                holder.boatIdText.setVisibility(View.VISIBLE);
                holder.boatIdText.setText("ID " + boat.getAdId());
            } else
                holder.boatIdText.setVisibility(View.GONE);

            // With no image URL the placeholder is set at once and the spinner hidden. Otherwise
            // Glide loads the image with the placeholder as its error image, and the listener
            // hides the spinner on success or failure. Returning false lets Glide still put the
            // result or error drawable into the view.
            if (boat.getImageUrl() == null || boat.getImageUrl().length() == 0) {
                holder.carImage.setImageResource(R.drawable.place_holder);
                holder.progressBar.setVisibility(View.GONE);
            } else {
                RequestOptions requestOptions = new RequestOptions();
                requestOptions = requestOptions.error(R.drawable.place_holder);
                final ProgressBar rowProgressBar = holder.progressBar;
                Glide.with(activity).load(boat.getImageUrl())
                        .listener(new RequestListener() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean isFirstResource) {
                                if (rowProgressBar != null)
                                    rowProgressBar.setVisibility(View.GONE);
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                                rowProgressBar.setVisibility(View.GONE);
                                return false;
                            }
                        })
                        .apply(requestOptions).into(holder.carImage);
            }
        }

        // Only rows whose sale type is "forsale" get statistics. The details JSON is parsed on
        // every bind; a parse failure leaves jObj null, and updateStatistics then throws inside
        // its own catch.
        JSONObject jObj = null;
        if (boat.getSaleType().equalsIgnoreCase("forsale")) {
            try {
                jObj = new JSONObject(boat.getDetailsJson());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The flag is set before the task starts, so rebinding during or after the fetch never
            // starts a second one for the same boat. THREAD_POOL_EXECUTOR lets several rows fetch
            // in parallel instead of queueing on AsyncTask's serial default.
            if (!boat.isStatsLoaded()) {
                boat.setStatsLoaded(true);
                new MakeApicallForStatistics(holder, boat).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            updateStatistics(jObj, holder);
        } else {
            holder.statisticsSection.setVisibility(View.GONE);
        }
        holder.questImage.setVisibility(View.GONE);
        // Promote and edit follow sale type; the dealer onhold case below shows edit again.
        if ((boat.getSaleType()).equalsIgnoreCase("forsale")) {
            holder.promoteButton.setVisibility(View.VISIBLE);
            holder.editButton.setVisibility(View.VISIBLE);

        } else {
            holder.promoteButton.setVisibility(View.GONE);
            holder.editButton.setVisibility(View.GONE);
        }
        // A non-blank adStatus lets the tab label in listingFilter decide the status. The hold tab
        // gives onhold for dealers and expired for others, the sold tabs (including recent sold)
        // give sold, and the expired tabs give expired. Any other label keeps the ad type.
        if (adStatus.trim().length() != 0) {
            if (listingFilter.equalsIgnoreCase(activity.getString(R.string.ownad_hold))) {
                if (this.accountType.equalsIgnoreCase("D")) {
                    boat.setStatus("onhold");
                } else
                    boat.setStatus("expired");
            } else if (listingFilter.equalsIgnoreCase(activity.getString(R.string.ownad_sold)) || listingFilter.equalsIgnoreCase(activity.getString(R.string.ownaddealer_sold))) {
                boat.setStatus("sold");
            } else if (listingFilter.equalsIgnoreCase(activity.getString(R.string.ownad_expired)) || listingFilter.equalsIgnoreCase(activity.getString(R.string.ownaddealer_expired))) {
                boat.setStatus("expired");
            } else if (listingFilter.equalsIgnoreCase(activity.getString(R.string.ownad_recentsold))) {
                boat.setStatus("sold");
            }
        }
        // Dealer buttons by status: forsale gives sold and hold; forrent gives not-for-rent and
        // hold; purchase gives delete; sold gives for-rent or for-sale depending on ad type;
        // onhold gives the same plus edit and sold; expired gives for-sale and sold. Each branch
        // first hides the eight status buttons so recycled rows start clean.
        if ("D".equalsIgnoreCase("" + accountType)) {
            if (boat.getStatus().equalsIgnoreCase("forsale")) {
                hideAllButtons(holder);
                holder.markSoldButton.setVisibility(View.VISIBLE);
                holder.markHoldButton.setVisibility(View.VISIBLE);
            } else if (boat.getStatus().equalsIgnoreCase("forrent")) {
                hideAllButtons(holder);
                holder.markNotForRentButton.setVisibility(View.VISIBLE);
                holder.markHoldButton.setVisibility(View.VISIBLE);
            } else if (boat.getStatus().equalsIgnoreCase("purchase")) {
                hideAllButtons(holder);
                holder.deleteButton.setVisibility(View.VISIBLE);
            } else if (boat.getStatus().equalsIgnoreCase("sold")) {
                hideAllButtons(holder);
                if (boat.getAdType().equalsIgnoreCase("forrent"))
                    holder.markForRentButton.setVisibility(View.VISIBLE);
                else
                    holder.markForSaleButton.setVisibility(View.VISIBLE);
            } else if (boat.getStatus().equalsIgnoreCase("onhold")) {
                hideAllButtons(holder);
                if (boat.getAdType().equalsIgnoreCase("forrent"))
                    holder.markForRentButton.setVisibility(View.VISIBLE);
                else
                    holder.markForSaleButton.setVisibility(View.VISIBLE);
                holder.editButton.setVisibility(View.VISIBLE);
                holder.markSoldButton.setVisibility(View.VISIBLE);
            } else if (boat.getStatus().equalsIgnoreCase("expired")) {
                hideAllButtons(holder);
                holder.markForSaleButton.setVisibility(View.VISIBLE);
                holder.markSoldButton.setVisibility(View.VISIBLE);
            }
        } else {
            // Private-seller buttons by status: forsale gives sold and not-for-sale; purchase
            // gives delete; expired gives activate and sold; sold gives activate only. This set
            // has no forrent or onhold branch.
            if (boat.getStatus().equalsIgnoreCase("forsale")) {
                hideAllButtons(holder);
                holder.markSoldButton.setVisibility(View.VISIBLE);
                holder.notForSaleButton.setVisibility(View.VISIBLE);
            } else if (boat.getStatus().equalsIgnoreCase("purchase")) {
                hideAllButtons(holder);
                holder.deleteButton.setVisibility(View.VISIBLE);
            } else if (boat.getStatus().equalsIgnoreCase("expired")) {
                hideAllButtons(holder);
                holder.activateButton.setVisibility(View.VISIBLE);
                holder.markSoldButton.setVisibility(View.VISIBLE);
            } else if (boat.getStatus().equalsIgnoreCase("sold")) {
                hideAllButtons(holder);
                holder.activateButton.setVisibility(View.VISIBLE);
            }
        }
        // A failure while wiring listeners is caught and logged, so the row view is still
        // returned.
        try {
            bindButtonClicks(holder, boat);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * Replaces every listener on the row. Handlers capture this boat and holder and build a fresh
     * MarkAdInfo on each click, whose sortIndex is the row index that removeBoat later receives.
     */
    private void bindButtonClicks(final viewholder holder, final BoatObjBean boat) {
        holder.visiblePart.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Only the visible part toggles expansion; the fragment gets the row index.
                tabFragment.toggleBoatFlag(activity, "abc", holder.position);
            }
        });

        holder.promoteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    if (InternetConnectionChangeReceiver.isNetworkAvailable(activity)) {
                        // The promotion page address is the site URL plus the ad id as the id_ad
                        // query parameter.
                        String promoUrl = Url.siteUrl + "app-promotion?id_ad=" + boat.getAdId();
                        Utility.openUrl(activity, promoUrl, true);
                    } else {
                        Toast.makeText(activity, activity.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        holder.viewButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (InternetConnectionChangeReceiver.isNetworkAvailable(activity)) {
                    // Opens the full-screen pager at this row: the pager is brought to the front,
                    // animated in over 300 ms, made visible and moved to the position. Then the
                    // action bar is hidden, the pager refreshed, and a select_item event recorded
                    // with a 1-based index.
                    Utility.resetAddCounter(activity);
                    Animation growAnim = AnimationUtils.loadAnimation(activity, R.anim.anim_actup);
                    growAnim.setDuration(300);
                    ((OwnAdActivity) activity).vifPager.bringToFront();
                    ((OwnAdActivity) activity).vifPager.startAnimation(growAnim);
                    ((OwnAdActivity) activity).vifPager.setVisibility(View.VISIBLE);
                    ((OwnAdActivity) activity).vifPager.setCurrentItem(holder.position);
                    ((OwnAdActivity) activity).setActionBarHidden(true);
                    ((OwnAdActivity) activity).refreshCarPager(holder.position, true, true);
                    List<BoatObjBean> arrBoatObjs = new ArrayList<>();
                    arrBoatObjs.add(boat);
                    MyApplication.trackItemList(arrBoatObjs, "Omat ilmoitukset", holder.position + 1, "select_item");
                } else {
                    Toast.makeText(activity, activity.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                }
            }
        });
        holder.markSoldButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MarkAdInfo info = new MarkAdInfo();
                info.adId = boat.getAdId();
                info.sortIndex = holder.position;
                showMarkSoldDialog(info);
            }
        });

        holder.notForSaleButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MarkAdInfo info = new MarkAdInfo();
                info.adId = boat.getAdId();
                info.sortIndex = holder.position;
                showNotForSaleDialog(boat.getMake() + " " + boat.getModel(), boat.getYear(), boat.getRegNumber(), info);
            }
        });
        holder.activateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MarkAdInfo info = new MarkAdInfo();
                info.adId = boat.getAdId();
                info.sortIndex = holder.position;
                showActivateDialog(activateDesc, info);
            }
        });

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MarkAdInfo info = new MarkAdInfo();
                info.adId = boat.getAdId();
                info.sortIndex = holder.position;
                // The title is set so the delete result can tell purchase ads apart.
                info.title = boat.getAdType();
                Log.e("Delete position=", "" + holder.position);
                showDeleteDialog(info);
            }
        });
        // Both sale buttons pass the ad type as title; showMarkSaleDialog uses it only to pick the
        // wording.
        holder.markForSaleButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MarkAdInfo info = new MarkAdInfo();
                info.adId = boat.getAdId();
                info.sortIndex = holder.position;
                info.title = boat.getAdType();
                showMarkSaleDialog(boat.getMake() + " " + boat.getModel(), boat.getYear(), boat.getRegNumber(), info);
            }
        });
        // Mark for rent reuses the sale dialog: a "forrent" title gets the generic texts and still
        // sends status "forsale".
        holder.markForRentButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MarkAdInfo info = new MarkAdInfo();
                info.adId = boat.getAdId();
                info.sortIndex = holder.position;
                info.title = boat.getAdType();
                showMarkSaleDialog(boat.getMake() + " " + boat.getModel(), boat.getYear(), boat.getRegNumber(), info);
            }
        });
        holder.markHoldButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MarkAdInfo info = new MarkAdInfo();
                info.adId = boat.getAdId();
                info.sortIndex = holder.position;
                // The hold dialog needs the ad type to detect rent ads and hide its radios.
                info.title = boat.getAdType();
                showMarkHoldDialog(boat.getMake() + " " + boat.getModel(), boat.getYear(), boat.getRegNumber(), info);
            }
        });
        holder.markNotForRentButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MarkAdInfo info = new MarkAdInfo();
                info.adId = boat.getAdId();
                info.sortIndex = holder.position;
                showMarkNotForRentDialog(boat.getMake() + " " + boat.getModel(), info);
            }
        });
        holder.editButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (InternetConnectionChangeReceiver.isNetworkAvailable(activity)) {
                    // The full ad is fetched before the editor opens; the task shows its own
                    // progress dialog.
                    new GetAdInfoFromServer(activity, boat).execute();
                } else {
                    Toast.makeText(activity, activity.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Hides the eight status buttons. Promote, view and edit are set separately in getView.
     */
    private void hideAllButtons(viewholder holder) {
        holder.markSoldButton.setVisibility(View.GONE);
        holder.markHoldButton.setVisibility(View.GONE);
        holder.markNotForRentButton.setVisibility(View.GONE);
        holder.deleteButton.setVisibility(View.GONE);
        holder.markForRentButton.setVisibility(View.GONE);
        holder.markForSaleButton.setVisibility(View.GONE);
        holder.notForSaleButton.setVisibility(View.GONE);
        holder.activateButton.setVisibility(View.GONE);
    }

    /**
     * Fills the statistics section from a JSON object. A null object or a missing key throws into
     * the catch, which can leave the section half filled, since it is made visible before the keys
     * are read.
     */
    private void updateStatistics(JSONObject jsonStats, viewholder holder) {
        try {
            if (jsonStats.length() > 0) {
                holder.statisticsSection.setVisibility(View.VISIBLE);
                // totalPageViews feeds both the visitors counter and the hit-count line, and that
                // line is hidden when the value is zero or below.
                int hitCount = jsonStats.getInt("totalPageViews");
                holder.visitorsCountText.setText(hitCount + "");
                holder.favoritesCountText.setText(jsonStats.getString("favorites"));
                holder.contactCountText.setText(jsonStats.getString("contactRequests"));
                holder.searchAgentCountText.setText(jsonStats.getString("searchAgentMatches"));
                JSONArray pagVw = new JSONArray();
                pagVw = jsonStats.getJSONArray("pageViews");
                holder.hitCountText.setVisibility(View.VISIBLE);
                if (hitCount > 0) {
                    holder.hitCountText.setVisibility(View.VISIBLE);
                    holder.hitCountText.setText(activity.getString(R.string.ttlhitcnt) + " " + hitCount);
                } else {

                    holder.hitCountText.setVisibility(View.GONE);
                }
                // The graph is drawn only when there is at least one page-view entry and adStatus
                // is "forsale"; otherwise it is cleared and hidden.
                if (pagVw.length() > 0 && this.adStatus.trim().equalsIgnoreCase("forsale")) {
                    // The array has one slot more than the data: point 0 is a fixed (0,0) origin,
                    // and entry i goes to x = i+1. For page views 3 and 7 the points are (0,0),
                    // (1,3) and (2,7), giving maxX 2 and maxY 7.
                    DataPoint dataPoints[] = new DataPoint[pagVw.length() + 1];
                    dataPoints[0] = new DataPoint(0, 0);
                    // Both maxima start at 1, so an all-zero series still gets a non-empty axis
                    // range of 0..1.
                    int iMaxY = 1;
                    int iMaxX = 1;
                    for (int i = 0; i < pagVw.length(); i++) {
                        try {
                            JSONObject pageViewObj = pagVw.getJSONObject(i);
                            int pageView = pageViewObj.getInt("pageView");
                            if (iMaxY < pageView)
                                iMaxY = pageView;
                            dataPoints[i + 1] = new DataPoint(i + 1, pageView);
                            // maxX advances only after a successful parse, so an entry that fails
                            // is skipped and does not widen the x range.
                            iMaxX = i + 1;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    LineGraphSeries<DataPoint> series = new LineGraphSeries<>(dataPoints);
                    holder.statsGraph.setVisibility(View.VISIBLE);
                    // Manual bounds from 0 to the maxima make the whole series fill the viewport
                    // with no padding.
                    holder.statsGraph.getViewport().setXAxisBoundsManual(true);
                    holder.statsGraph.getViewport().setMinX(0);
                    holder.statsGraph.getViewport().setMaxX(iMaxX);

                    holder.statsGraph.getGridLabelRenderer().setGridStyle(GridLabelRenderer.GridStyle.NONE);
                    holder.statsGraph.getViewport().setYAxisBoundsManual(true);
                    holder.statsGraph.getViewport().setMinY(0);
                    holder.statsGraph.getViewport().setMaxY(iMaxY);
                    holder.statsGraph.getGridLabelRenderer().setHorizontalLabelsVisible(false);
                    series.setDrawBackground(true);
                    series.setBackgroundColor(Color.parseColor("#c9c9ce"));
                    Paint paint = new Paint();
                    paint.setStyle(Paint.Style.FILL);
                    series.setCustomPaint(paint);
                    // The graph belongs to a recycled row, so old series are removed before the
                    // new one is added.
                    holder.statsGraph.removeAllSeries();
                    holder.statsGraph.addSeries(series);
                    holder.statsGraph.setBackgroundColor(activity.getResources().getColor(R.color.white));

                    // labels are shown as whole numbers
                    holder.statsGraph.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter() {
                        @Override
                        public String formatLabel(double value, boolean isValueX) {
                            // Casting to int before the default formatter turns a tick of 2.5 into
                            // 2.
                            return super.formatLabel((int) value, isValueX);
                        }
                    });
                } else {
                    holder.statsGraph.removeAllSeries();
                    holder.statsGraph.setVisibility(View.GONE);
                }
            } else {
                holder.statisticsSection.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Caches a row's views. position is its only data field, and getView refreshes it on each
     * bind.
     */
    public class viewholder {
        int position;
        RelativeLayout fullLayout;
        LinearLayout visiblePart;
        android.widget.TextView makeText;
        android.widget.TextView engineMakeText;
        android.widget.TextView enginePowerText;
        android.widget.TextView engineYearText;
        android.widget.TextView modelText;
        android.widget.TextView yearText;
        android.widget.TextView priceText;
        ImageView carImage;
        android.widget.TextView newUpdateLogo;
        ProgressBar progressBar;
        ImageButton favouriteButton;
        android.widget.TextView priceStatusText;
        android.widget.TextView adTypeText;
        android.widget.TextView boatIdText;
        LinearLayout extraPart;
        android.widget.TextView hitCountText;
        ImageView expandArrow;
        android.widget.TextView visitorsCountText;
        android.widget.TextView favoritesCountText;
        android.widget.TextView contactCountText;
        android.widget.TextView searchAgentCountText;
        GraphView statsGraph;
        LinearLayout statisticsSection;
        com.rey.material.widget.Button promoteButton;
        com.rey.material.widget.Button viewButton;
        com.rey.material.widget.Button editButton;
        com.rey.material.widget.Button markSoldButton;
        com.rey.material.widget.Button markHoldButton;
        com.rey.material.widget.Button markNotForRentButton;
        com.rey.material.widget.Button deleteButton;
        com.rey.material.widget.Button markForRentButton;
        com.rey.material.widget.Button markForSaleButton;
        com.rey.material.widget.Button notForSaleButton;
        com.rey.material.widget.Button activateButton;
        ImageView questImage;

    }

    /**
     * Fetches statistics for one ad off the UI thread, stores them on the boat as a string, and
     * then rebinds the list.
     */
    public class MakeApicallForStatistics extends AsyncTask<String, JSONObject, JSONObject> {
        BoatObjBean boat;
        viewholder holder;

        public MakeApicallForStatistics(viewholder holder, BoatObjBean boat) {
            this.holder = holder;
            this.boat = boat;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(String... args) {
            RestClient client = null;
            JSONObject jObj = null;
            try {
                // GET to adStatsUrl plus the ad id. A 200 response is parsed and saved on the
                // boat. A 401 refreshes the token (a refresh failure is only logged) and retries
                // once with a new client, saving only if the retry returns 200.
                String url = Url.adStatsUrl + boat.getAdId();
                client = new RestClient(url);
                try {
                    client.fetchPreparedGet(0);
                    if (client.getResponseCode() == 200) {
                        jObj = new JSONObject(client.getResponseBody());
                        boat.setStatistics("" + jObj);
                    } else if (client.getResponseCode() == 401) {
                        try {
                            Utility.refreshAccessToken();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        client = new RestClient(url);
                        client.fetchPreparedGet(0);
                        jObj = new JSONObject(client.getResponseBody());
                        if (client.getResponseCode() == 200) boat.setStatistics("" + jObj);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
            // The parsed object is returned only when the last response was 200; any other code
            // gives an empty object.
            if (client.getResponseCode() == 200)
                return jObj;
            else
                return new JSONObject();
        }

        protected void onPostExecute(JSONObject jObj) {
            super.onPostExecute(jObj);
            // The result itself is not inspected; notifyDataSetChanged rebinds the visible rows.
            OwnAdsAdapter.this.notifyDataSetChanged();
        }
    }

    /**
     * Loads the full ad for editing behind a progress dialog that cannot be cancelled, then opens
     * AdNewPostActivity with it.
     */
    public class GetAdInfoFromServer extends AsyncTask<Void, Void, JSONObject> {
        BoatObjBean boat;
        Activity activity;
        RestClient client;
        String adId;
        android.app.Dialog progressDialog;

        public GetAdInfoFromServer(Activity activity, BoatObjBean boat) {
            this.activity = activity;
            adId = boat.getAdId();
            this.boat = boat;
        }

        @Override
        protected JSONObject doInBackground(Void... args) {
            JSONObject jObj = new JSONObject();
            try {
                // GET to adUrl plus "/" and the ad id. A 401 refreshes the token and retries once.
                // Any exception, including an unparsable body, gives an empty object.
                String url = Url.adUrl + "/" + adId;
                this.client = new RestClient(url);
                client.fetchPreparedGet(0);
                jObj = new JSONObject(client.getResponseBody());
                if (client.getResponseCode() == 401) {
                    try {
                        Utility.refreshAccessToken();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    this.client = new RestClient(url);
                    client.fetchPreparedGet(0);
                    jObj = new JSONObject(client.getResponseBody());
                }

            } catch (Exception e) {
                e.printStackTrace();
                jObj = new JSONObject();
            }

            return jObj;
        }


        @Override
        protected void onPostExecute(JSONObject jObj) {
            super.onPostExecute(jObj);
            // The progress dialog is dismissed only while the activity is not finishing, and a
            // failed dismiss is caught.
            if (progressDialog != null && !activity.isFinishing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Needs a 200 from the last request and a non-empty body. The editor receives the ad
            // type, the ad id, an edit title and the whole JSON as a string. Anything else shows
            // the somethingwrong toast.
            if (jObj != null && client.getResponseCode() == HttpURLConnection.HTTP_OK && jObj.length() > 0) {
                try {
                    Intent adpostIntet = new Intent(activity, AdNewPostActivity.class);
                    adpostIntet.putExtra("adTypeToPost", boat.getAdType());
                    adpostIntet.putExtra("adId", boat.getAdId() + "");
                    adpostIntet.putExtra("mytitle", activity.getString(R.string.editAdTitle));
                    adpostIntet.putExtra("fullSketchObj", jObj + "");
                    activity.startActivity(adpostIntet);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(activity, activity.getString(R.string.somethingwrong), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Full-screen loading overlay with a transparent background; setCancelable(false)
            // stops back from closing it while the request runs.
            progressDialog = new android.app.Dialog(activity, com.rey.material.R.style.Material_App);
            progressDialog.setContentView(R.layout.transloading);
            progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Runs one ad action on the server. actionCode chooses between a DELETE and a status PUT, and
     * then decides what happens to the row and which dialog, if any, appears.
     */
    public class AsyncActionOnMyAd extends AsyncTask<String, JSONObject, JSONObject> {
        Context context;
        int actionCode;
        MarkAdInfo adInfo;
        RestClient client;
        JSONObject resultJson;
        String requestUrl = "";
        BoatObjBean boat;
        viewholder holder;

        android.app.Dialog progressDialog;

        /**
         * Form used by the dialogs in this adapter; holder and boat stay null.
         */
        public AsyncActionOnMyAd(Context context, int actionCode, MarkAdInfo adInfo) {
            this.context = context;
            this.actionCode = actionCode;
            this.adInfo = adInfo;
        }

        /**
         * Five-argument form, used by PriceConfirmClickListener.
         */
        public AsyncActionOnMyAd(Context context, int actionCode, MarkAdInfo adInfo, viewholder holder, BoatObjBean boat) {
            this.context = context;
            this.actionCode = actionCode;
            this.adInfo = adInfo;
            this.holder = holder;
            this.boat = boat;

        }


        @Override
        protected JSONObject doInBackground(String... args) {
            resultJson = new JSONObject();
            try {
                // Delete sends a DELETE to restBaseUrl plus "ad/" and the id. Unlike the PUT
                // branch, it has no 401 retry.
                if (actionCode == deleteCode) {
                    requestUrl = Url.restBaseUrl + "ad/" + adInfo.adId;
                    client = new RestClient(requestUrl);
                    resultJson = client.deleteItem(requestUrl, true);
                } else {
                    // Every other code sends a PUT to adItemUrl plus the id, with adInfo.url as
                    // the status value.
                    requestUrl = Url.adItemUrl + adInfo.adId;
                    Log.e("Mark URL:", "" + requestUrl);
                    client = new RestClient(requestUrl);
                    JSONObject jsonparam = new JSONObject();
                    // With status "sold" the body also gets soldInfo. For example:
                    // {"status":"sold","soldInfo":{"soldPrice":15000,"soldThroughGalmetra":false,"exchangeTrade":true,"soldDate":"yyyy-MM-dd"}}.
                    if (adInfo.url.equalsIgnoreCase("sold")) {
                        JSONObject soldInfoObj = new JSONObject();
                        try {
                            // soldPrice is added only for a non-blank price that parses as an int.
                            // Text such as "12 000" throws NumberFormatException, which is logged,
                            // and the key is left out.
                            if (adInfo.price != null && adInfo.price.trim().length() > 0)
                                soldInfoObj.put("soldPrice", Integer.parseInt(adInfo.price));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            soldInfoObj.put("soldThroughGalmetra", adInfo.enabled);
                            soldInfoObj.put("exchangeTrade", adInfo.highlighted);
                            // soldDate is today's date in the device's default time zone,
                            // formatted as four-digit year, month and day.
                            Date date = new Date();
                            SimpleDateFormat sdfO = new SimpleDateFormat("yyyy-MM-dd");
                            String curodr = sdfO.format(date);
                            soldInfoObj.put("soldDate", curodr);
                            jsonparam.put("soldInfo", soldInfoObj);
                            Log.debug("Galmetra", "" + soldInfoObj);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // A failure in putJson is caught here, so the 401 check below still runs on
                    // the client's response code.
                    try {
                        jsonparam.put("status", adInfo.url);
                        resultJson = client.putJson(requestUrl, jsonparam);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // A 401 triggers one token refresh. The same body is sent again only when the
                    // refresh returns true; otherwise the first response is kept and logged.
                    if (client.getResponseCode() == 401) {
                        boolean isSuccess = false;
                        try {
                            isSuccess = Utility.refreshAccessToken();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (!isSuccess) {
                            String errTxt = "" + resultJson;
                            Log.e("doAPICallForAdAction errmsg", "" + errTxt);
                        } else {
                            resultJson = client.putJson(requestUrl, jsonparam);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The same object is also kept in resultJson, which onPostExecute reads directly.
            return resultJson;
        }

        @Override
        protected void onPostExecute(JSONObject jobObj) {
            super.onPostExecute(jobObj);
            // The progress dialog comes from onPreExecute, so it is closed before any result
            // handling or dialogs.
            progressDialog.dismiss();

            try {
                // On 200 the row is removed by sortIndex and an event is recorded with
                // adInfo.notes as its label. Hold, sale, not-for-rent and not-for-sale return
                // right after that with no message. Sold, delete and removed build a message for
                // showSuccessDialog. Any other code, activateCode included, removes nothing and
                // reaches showSuccessDialog with an empty message.
                if (client.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    String resMsg = "";
                    Log.e("Success delete MyAd", "Get result in main thread");
                    if (actionCode == soldCode) {
                        // The two parts joined by "##" become the two lines of the success dialog.
                        resMsg = activity.getResources().getString(R.string.mrksoldsuccess1) + "##" +
                                activity.getResources().getString(R.string.mrksoldsuccess2);
                        tabFragment.removeBoat(activity, "abc", adInfo.sortIndex);
                        MyApplication.trackEvent("Omat ilmoitukset", adInfo.notes, "");
                    } else if (actionCode == holdCode) {
                        tabFragment.removeBoat(activity, "abc", adInfo.sortIndex);
                        MyApplication.trackEvent("Omat ilmoitukset", adInfo.notes, "");
                        return;
                    } else if (actionCode == deleteCode) {
                        // Purchase ads get their own delete text. totalAds is decremented before
                        // the row is removed so the fragment's count matches the shorter list.
                        if (adInfo.title.equalsIgnoreCase("purchase"))
                            resMsg = activity.getResources().getString(R.string.dlgdelTypePSuccess);
                        else
                            resMsg = activity.getResources().getString(R.string.dlgdelSuccess);
                        tabFragment.totalAds--;
                        tabFragment.removeBoat(activity, "abc", adInfo.sortIndex);
                        MyApplication.trackEvent("Omat ilmoitukset", adInfo.notes, "");
                    } else if (actionCode == removedCode) {
                        tabFragment.removeBoat(activity, "abc", adInfo.sortIndex);
                        // Every dialog here that uses removedCode sets url to "removed", so in
                        // this adapter the expired-success text is the one chosen.
                        if ("removed".equalsIgnoreCase(adInfo.url) || "expired".equalsIgnoreCase(adInfo.url))
                            resMsg = activity.getResources().getString(R.string.dlgexpiredSuccess);
                        else
                            resMsg = activity.getResources().getString(R.string.dlgRemSaleSuccess);
                        MyApplication.trackEvent("Omat ilmoitukset", adInfo.notes, "");
                    } else if (actionCode == saleCode) {
                        tabFragment.removeBoat(activity, "abc", adInfo.sortIndex);
                        MyApplication.trackEvent("Omat ilmoitukset", adInfo.notes, "");
                        return;
                    } else if (actionCode == notForRentCode) {
                        tabFragment.removeBoat(activity, "abc", adInfo.sortIndex);
                        MyApplication.trackEvent("Omat ilmoitukset", adInfo.notes, "");
                        return;
                    } else if (actionCode == notForSaleCode) {
                        tabFragment.removeBoat(activity, "abc", adInfo.sortIndex);
                        MyApplication.trackEvent("Omat ilmoitukset", adInfo.notes, "");
                        return;
                    }
                    showSuccessDialog("" + resMsg, actionCode);
                } else {
                    // Expected error shape is
                    // {"status":"ERROR","result":{"error_messages":{...}}}. Only the first value
                    // the key iterator yields is shown; for example {"price":"too low"} shows "too
                    // low". An ERROR body without error_messages shows nothing.
                    if (jobObj.has("status") && jobObj.getString("status").equalsIgnoreCase("ERROR")) {
                        if (jobObj.has("result") && jobObj.getJSONObject("result").has("error_messages")) {
                            JSONObject jsonError = jobObj.getJSONObject("result").getJSONObject("error_messages");
                            Iterator<String> iter1 = jsonError.keys();
                            String dialogTxt = "";
                            while (iter1.hasNext()) {
                                String key = iter1.next();
                                try {
                                    dialogTxt = "" + jsonError.get(key);
                                    break;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            if (dialogTxt.trim().length() > 0)
                                showMessageDialog(dialogTxt);
                        }
                    } else {
                        // Other failures show the first non-"status" value of the response; for
                        // example {"message":"x"} shows "x". An empty response, such as one from a
                        // failed request, shows nothing.
                        Iterator<String> iter1 = resultJson.keys();
                        String dialogTxt = "";
                        while (iter1.hasNext()) {
                            String key = iter1.next();
                            try {
                                if ("status".equalsIgnoreCase(key))
                                    continue;
                                dialogTxt = "" + resultJson.get(key);
                                break;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (dialogTxt.trim().length() > 0)
                            showMessageDialog(dialogTxt);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Built from the adapter's activity rather than the context argument, so it appears
            // over that activity.
            progressDialog = new android.app.Dialog(activity, com.rey.material.R.style.Material_App);
            progressDialog.setContentView(R.layout.transloading);
            progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }
}
