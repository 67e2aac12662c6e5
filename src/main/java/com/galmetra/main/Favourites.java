/*
 * Entry screen for favourites, which shows the no-favourites layout and hides the main layout on
 * each resume. If a refresh token is stored and the user id isn't "0", it opens FavMainActivity
 * and finishes itself. Otherwise it clears the refresh token and stays, and a tap on the header
 * text opens the WelcomeFragment dialog when the user isn't logged in. The screen is tracked once
 * in onCreate.
 */
package com.galmetra.main;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import com.galmetra.util.BaseFragmentActivity;
import com.galmetra.util.Utility;
import com.garvolix.galmetra.R;
import com.garnoro.WelcomeFragment;

public class Favourites extends BaseFragmentActivity implements View.OnClickListener {

    public Resources resources;

    private RelativeLayout mainLayout;
    /**
     * Static, so it holds the layout of the most recently created instance.
     */
    static RelativeLayout noFavouritesLayout;

    View internetView;

    String pageName = "Favourites";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.setPendingUrl("Favourites");
        setContentView(R.layout.favourite);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        initViews();
        resources = this.getResources();

        MyApplication
                .trackScreen(getResources().getString(R.string.favmain_ttl)
                        + " - "
                        + getResources().getString(R.string.activefav_tabttl));
    }

    private void initViews() {
        internetView = findViewById(R.id.internet);
        mainLayout = (RelativeLayout) findViewById(R.id.myrelative_layout);
        noFavouritesLayout = (RelativeLayout) findViewById(R.id.nofavourite);
        final View favtext = findViewById(R.id.favourityheadertext3);
        favtext.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        Utility.setCurrentUrl("Favourites");
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        Utility.setPendingUrl("Favourites");

        Utility.favMode = 3;
        noFavouritesLayout.setVisibility(View.VISIBLE);
        mainLayout.setVisibility(View.GONE);

        // An empty token or a user id of "0" counts as logged out, and the token is reset to "".
        if (Utility.getRefreshToken(this).length() <= 0 || Utility.getUserId(this).equalsIgnoreCase("0")) {
            Utility.setRefreshToken(this, "");
        } else {
            Intent intent = new Intent(this, FavMainActivity.class);
            startActivity(intent);
            // Finishing removes this screen, so back from FavMainActivity doesn't return here.
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:

                finish();

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.favourityheadertext2:
            case R.id.favourityheadertext3:
                // When already logged in, the tap does nothing.
                if (!Utility.isLoggedIn) {
                    WelcomeFragment dialog = WelcomeFragment.newInstance(3, "");
                    dialog.show(getSupportFragmentManager(), "dialog");
                }
                break;
        }

    }

}
