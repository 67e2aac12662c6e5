/*
 * Offers paid promotion for one ad. Either button composes an SMS from a promotion text resource
 * plus the ad id and hands it to the SMS app, addressed to a number from resources. A clickable
 * part of the description opens an information dialog. When the screen was reached from ad
 * posting, back navigation sets Utility.returnFromPromotion and returns to OwnAdActivity so that
 * it reloads its current tab.
 */
package com.galmetra.main;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.galmetra.util.Utility;
import com.garvolix.galmetra.R;
import com.rey.material.app.Dialog;
import com.rey.material.app.SimpleDialog;
import com.rey.material.widget.Button;

public class PromotionActivity extends AppCompatActivity implements View.OnClickListener {

    private String adId, sourceClass;
    boolean fromAdPost = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.promotion_main);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        try {
            // The "isfromadpost" extra decides whether onBackPressed routes back to OwnAdActivity;
            // it defaults to false.
            fromAdPost = getIntent().getBooleanExtra("isfromadpost", false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        adId = getIntent().getStringExtra("selAdId");
        try {
            sourceClass = getIntent().getStringExtra("fromclass");
        } catch (Exception e) {
            e.printStackTrace();
        }

        String text = getString(R.string.promdestxt);
        SpannableString ss = new SpannableString(text);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                showPromotionDialog();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
                ds.setColor(getResources().getColor(R.color.colorPrimary));
            }
        };

        // The link starts two characters after the first "!" and includes the "»" character. For
        // example, "!" at index 10 and "»" at index 40 make indices 12 to 40 clickable, since the
        // end index 41 is exclusive.
        ss.setSpan(clickableSpan, text.indexOf("!") + 2, text.indexOf("»") + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView terms = (com.rey.material.widget.TextView) findViewById(R.id.tvPromoDescFull);
        terms.setText(ss);
        terms.setMovementMethod(LinkMovementMethod.getInstance());
        // A transparent highlight stops the span from flashing a background colour when tapped.
        terms.setHighlightColor(Color.TRANSPARENT);

        ((Button) findViewById(R.id.btn_oneadpromo)).setOnClickListener(this);
        ((Button) findViewById(R.id.btn_fiveadpromo)).setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Uses ACTION_SENDTO with an smsto: URI so only messaging apps handle it, and puts the text in
     * "sms_body". If starting the app throws, the user sees a not-installed toast.
     */
    private void sendSms(String message) {
        try {
            Uri smsUri = Uri.parse("smsto:" + getString(R.string.promosms_recnum));
            Intent sendIntent = new Intent(Intent.ACTION_SENDTO, smsUri);
            sendIntent.putExtra("sms_body", message);
            startActivity(sendIntent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(PromotionActivity.this, getString(R.string.appNotInstalled), Toast.LENGTH_SHORT).show();
        }
    }

    private void showPromotionDialog() {
        SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialogLight);

        builder.message(getString(R.string.promodialogdesc))
                .title(getString(R.string.promodialogttl))
                .negativeAction(getString(R.string.promodialogcancel));

        final Dialog dialog = builder.build(PromotionActivity.this);
        dialog.negativeActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        // The button id selects the one-ad or five-ad promotion text, and the ad id is appended
        // directly after it. Clicks from any other view send nothing.
        StringBuilder message = new StringBuilder();
        switch (v.getId()) {
            case R.id.btn_oneadpromo:
                message.append(getString(R.string.promosms_prom1));
                break;

            case R.id.btn_fiveadpromo:
                message.append(getString(R.string.promosms_prom5));
                break;

            default:
                return;
        }
        message.append(adId);
        sendSms(message.toString());
    }

    @Override
    public void onBackPressed() {
        // With CLEAR_TOP, an existing OwnAdActivity above which this screen sits is brought back
        // with the screens above it removed. The super call still runs after finish.
        if (fromAdPost) {
            Utility.returnFromPromotion = true;
            Intent in = new Intent(this, OwnAdActivity.class);
            in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(in);
            finish();
        }
        super.onBackPressed();
    }
}
