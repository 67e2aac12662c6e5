package com.galmetra.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.galmetra.util.BaseFragmentActivity;
import com.galmetra.util.Utility;
import com.garvolix.galmetra.R;
import com.garnoro.WelcomeFragment;

import java.util.HashMap;

/**
 * The "more options" screen of the top bar: own ads, a new ad, feedback, account closing,
 * favourite dealers, and the login or, when signed in, the logout.
 */
public class UserOptions extends BaseFragmentActivity implements View.OnClickListener {

    /** The draft mark on the new-ad row; DeleteExistingPost hides it when the draft is deleted. */
    public View sketchIcon;
    private TextView loginText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.setPendingUrl("UserOptions");
        setContentView(R.layout.useroptions);
        // The top bar's new-ad button casts its host to Search; this screen has its own row.
        findViewById(R.id.btnNewPost).setVisibility(View.GONE);
        sketchIcon = findViewById(R.id.ivSketchIcon);
        loginText = (TextView) findViewById(R.id.rowLoginLogout);
        int[] rows = {R.id.rowOwnAds, R.id.rowNewAd, R.id.rowFeedback, R.id.rowCloseAccount,
                R.id.rowFavDealers, R.id.rowLoginLogout};
        for (int row : rows) {
            findViewById(row).setOnClickListener(this);
        }
        refreshLoginState(this);
    }

    @Override
    public void onResume() {
        Utility.setPendingUrl("UserOptions");
        super.onResume();
        refreshLoginState(this);
    }

    @Override
    protected void onDestroy() {
        Utility.setCurrentUrl("UserOptions");
        super.onDestroy();
    }

    /** Shows the rows that need a login only to a signed-in user, and login or logout. */
    public void refreshLoginState(Context context) {
        boolean signedIn = Utility.getLoginToken(context).length() > 0;
        int visibility = signedIn ? View.VISIBLE : View.GONE;
        findViewById(R.id.rowOwnAds).setVisibility(visibility);
        findViewById(R.id.rowFavDealers).setVisibility(visibility);
        findViewById(R.id.rowCloseAccount).setVisibility(visibility);
        sketchIcon.setVisibility(visibility);
        loginText.setText(signedIn ? R.string.opt_logout : R.string.opt_login);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rowOwnAds:
                startActivity(new Intent(this, OwnAdActivity.class));
                break;
            case R.id.rowNewAd:
                if (Utility.getLoginToken(this).length() > 0) {
                    new SketchOperation(this).loadSketch("sketch-" + Utility.getUuid(this));
                } else {
                    // "OA" makes the login load the draft once it succeeds.
                    WelcomeFragment.newInstance(2, "OA").show(getSupportFragmentManager(), "dialog");
                }
                break;
            case R.id.rowFeedback:
                startActivity(new Intent(this, UserFeedback.class));
                break;
            case R.id.rowCloseAccount:
                startActivity(new Intent(this, UserFeedback.class).putExtra("isForAcctClose", true));
                break;
            case R.id.rowFavDealers:
                startActivity(new Intent(this, FavDealerActivity.class));
                break;
            case R.id.rowLoginLogout:
                if (Utility.getLoginToken(this).length() > 0) {
                    // SplashScreen carries out the pending logout on the restart.
                    Utility.setForceLogout(this, true);
                    Intent splash = new Intent(this, SplashScreen.class);
                    splash.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(splash);
                    finish();
                } else {
                    handleDialogAction("LOGIN", new HashMap<String, String>(), this, "");
                }
                break;
        }
    }
}
