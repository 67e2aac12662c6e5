/*
 * Shows the signed-in user's own ads as tabs in mainPager, each tab a TabOneFragment list filtered
 * by ad status, with a second pager, vifPager, layered in mainLayout for paging through single
 * ads. Users whose userType is "S" get for-sale, expired and sold tabs; all others get for-sale,
 * on-hold, expired and sold, while the tab count follows Utility.isDealer. currentTabFragment is
 * the shared handle to the visible tab's list. updateCurrentTabFragment re-resolves it on tab
 * changes, and the vifPager callbacks use it to load more ads and to drive the matching CarPager
 * through refreshCarPager. Back press hides the ad pager and restores the list position, or
 * reloads the current tab after a return from PromotionActivity.
 */
package com.galmetra.main;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.appnexus.opensdk.InitListener;
import com.appnexus.opensdk.XandrAd;
import com.google.android.material.tabs.TabLayout;
import com.dalvoto.widgets.CustomViewPager;
import com.galmetra.handler.Database;
import com.galmetra.models.BoatObjBean;
import com.galmetra.models.FullUser;
import com.galmetra.util.BaseFragmentActivity;
import com.galmetra.util.GetSSLToken;
import com.galmetra.util.InternetConnectionChangeReceiver;
import com.galmetra.util.Log;
import com.galmetra.util.RestClient;
import com.galmetra.util.Url;
import com.galmetra.util.Utility;
import com.garvolix.galmetra.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OwnAdActivity extends BaseFragmentActivity {

    /**
     * Position in vifPager when the ad view is closed, clamped to the list size in onBackPressed
     * and read later by the posted selection runnable.
     */
    int selectedPage;
    /**
     * Activation dialog texts. onCreate sets them from string resources, and
     * GetMessagesForShowActiveAds overwrites them with server values when the request succeeds.
     */
    public String descriptionText = "";
    public String buttonText = "";
    public String priceText = "";
    /**
     * Both are set to 1 in onCreate.
     */
    int initialTab, initialItem;
    private TabLayout tabLayout;
    private FullUser user;
    public FrameLayout mainLayout;
    private Database database;
    private LinearLayout listHideLayout;
    /**
     * Used by startAdPost to load the user's saved ad draft under the key "sketch-" plus the user
     * uuid.
     */
    private SketchOperation sketchOperation;
    /**
     * Index of the selected tab, written by the mainPager page-change listener.
     */
    protected int currentPage;
    // Chosen sort row of the own-ads tabs (dealer for-sale tab, all others).
    int sortPosition, dealerSortPosition;
    /**
     * List fragment of the tab now shown in mainPager. It stays null until
     * updateCurrentTabFragment finds an attached TabOneFragment whose tabPosition matches the
     * pager's current item.
     */
    public TabOneFragment currentTabFragment;

    public CustomViewPager mainPager;
    private SectionsPagerAdapter sectionsAdapter;
    public CustomViewPager vifPager;
    /**
     * CarPager last matched in refreshCarPager. Its ad view is cleared before another one is
     * chosen and when the ad view is closed.
     */
    CarPager carPager;
    private boolean isSetUp = false;

    /**
     * Opens the single-ad screen for adId, passed on as the "fullAdId" extra. If the current tab
     * fragment is still unresolved, it tries to resolve it so later vifPager callbacks have a list
     * to use.
     */
    private void openSingleAd(String adId) {
        Intent in = new Intent();
        in.setClass(OwnAdActivity.this, CarAdviewSingle.class);
        in.putExtra("fullAdId", adId);
        startActivity(in);
        if (currentTabFragment == null) {
            updateCurrentTabFragment();
        }
    }

    /**
     * getItemPosition returns POSITION_NONE, so this makes the pager discard and re-create its tab
     * fragments rather than keep them.
     */
    private void notifyPagerChanged() {
        if (sectionsAdapter != null) sectionsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        // The ad-view branch runs whenever mainLayout's first child is anything other than
        // vifPager. Otherwise the default back behaviour closes the activity.
        if (this.mainLayout.getChildAt(0) != vifPager) {
            // The slide-down animation is forced to 300 ms, and only when it ends is the list
            // layout brought back on top of the ad pager.
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.anim_actdown);
            animation.setDuration((long) 300);
            animation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation anim) {
                }

                public void onAnimationEnd(Animation anim) {
                    listHideLayout.bringToFront();
                }

                public void onAnimationRepeat(Animation anim) {
                }
            });
            this.vifPager.startAnimation(animation);
            // On a normal close, the list is re-synced with the ad the user was viewing. After a
            // promotion, the current tab is reloaded instead.
            if (!Utility.returnFromPromotion) {
                // Looks up the TabOneFragment for the current tab directly, stopping at the first
                // match, rather than relying on a possibly stale currentTabFragment.
                Iterator it = getSupportFragmentManager().getFragments().iterator();
                while (it.hasNext()) {
                    Fragment currentFragment = (Fragment) it.next();
                    if (currentFragment instanceof TabOneFragment) {
                        TabOneFragment fragment = (TabOneFragment) currentFragment;
                        if (fragment.tabPosition == this.mainPager.getCurrentItem()) {
                            currentTabFragment = fragment;
                            break;
                        }
                    }
                }
                selectedPage = this.vifPager.getCurrentItem();
                // Clamps the pager index to the last loaded ad. For example, index 12 with 10
                // boats loaded becomes 9.
                if (selectedPage >= currentTabFragment.boats.size()) {
                    selectedPage = currentTabFragment.boats.size() - 1;
                }
                // Marks the ad that was open as viewed so the list adapter can show it that way
                // after notifyDataSetChanged.
                currentTabFragment.boats.get(selectedPage).setViewed(true);
                // The scroll is posted so it runs after the list view has handled the pending
                // adapter change.
                currentTabFragment.adListView.post(new Runnable() {
                    @Override
                    public void run() {
                        currentTabFragment.adListView.setSelection(selectedPage);

                    }
                });
                currentTabFragment.adapter.notifyDataSetChanged();
                currentTabFragment.updateKplCount(currentTabFragment.totalAds);
            } else if (this.mainPager != null) {
                // Move away and back to force the current page to reload
                int i = this.mainPager.getCurrentItem();
                // getChildCount counts the page views the pager holds, not the adapter's tab
                // count. For example, with i = 0 and two held pages, maxCount is 1, so the pager
                // moves to 1 and back to 0. On the last held page it moves to i - 1 instead.
                int maxCount = this.mainPager.getChildCount() - 1;
                if (i < maxCount) {
                    CustomViewPager customViewPager = this.mainPager;
                    customViewPager.setCurrentItem(i + 1);
                } else {
                    CustomViewPager customViewPager2 = this.mainPager;
                    customViewPager2.setCurrentItem(i - 1);
                }
                this.mainPager.setCurrentItem(i);
            }
            // The flag is cleared so the next close does not reload the tab again.
            Utility.returnFromPromotion = false;
            setActionBarHidden(false);
            if (carPager != null) {
                carPager.clearAdView();
            }
            // Returning here keeps the activity open; only the ad view is dismissed.
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Records this screen as the pending destination in Utility; onDestroy records it as the
        // current one.
        Utility.setPendingUrl("OwnAdActivity");

        setContentView(R.layout.ownad_main);

        getSupportActionBar().setElevation(0);

        sketchOperation = new SketchOperation(this);

        // Defaults used until, or unless, the messages request replaces them.
        descriptionText = getResources().getString(R.string.dlgactvtdesc);
        buttonText = getResources().getString(R.string.dlgactvtbtn);

        // Runs the messages fetch off the main thread; its result updates the dialog texts in
        // onPostExecute.
        new GetMessagesForShowActiveAds().execute();
        try {
            // Stores the screen width in pixels, density and dp in Utility. For example, 1080 px
            // at density 2.75 gives 392 dp, because the cast truncates 392.7.
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            Utility.screenWidthPx = dm.widthPixels;
            Utility.screenDensity = dm.density;
            Utility.screenWidthDp = (int) (Utility.screenWidthPx / Utility.screenDensity);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.e("My Actual Width:-", "" + Utility.screenWidthDp);
        try {
            // Initialises the ad SDK. The completion callback ignores the result, and any
            // exception is only printed.
            XandrAd.init(6931, this, true, new InitListener() {
                @Override
                public void onInitFinished(boolean success) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        initialTab = 1;
        initialItem = 1;
        vifPager = findViewById(R.id.vifviewpager);
        // Keeps one ad page on each side of the current one alive in vifPager.
        vifPager.setOffscreenPageLimit(1);

        // The database is opened before the user lookup. The user is loaded only when a login
        // token exists, so user stays null for signed-out sessions.
        this.database = new Database(this);
        this.database.open();
        this.listHideLayout = (LinearLayout) findViewById(R.id.llhideListvew);
        this.sectionsAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        if (Utility.getLoginToken(this).length() > 0) {
            user = database.getUser(Utility.getUserId(this));
            // Dealer status comes from userType "D", compared case-insensitively.
            // SectionsPagerAdapter.getCount reads it, so it must be set before the adapter is
            // attached.
            if (user.userType != null && user.userType.equalsIgnoreCase("D")) {
                Utility.isDealer = true;
            } else {
                Utility.isDealer = false;
            }
            Utility.userGender = user.gender;
        } else {
            Utility.userGender = "";
        }

        mainPager = (CustomViewPager) findViewById(R.id.container);
        mainPager.enabled = true;
        mainLayout = (FrameLayout) findViewById(R.id.frammainLayout);

        // Each tab change re-creates the tab fragments, re-resolves currentTabFragment and reports
        // a screen name. The labels mirror the tab sets in SectionsPagerAdapter for "S" users and
        // for all others.
        mainPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                notifyPagerChanged();
                OwnAdActivity.this.updateCurrentTabFragment();
                mainPager.enabled = true;
                String screenName = "";
                if (user != null && "S".equalsIgnoreCase(user.userType)) {
                    switch (position) {
                        case 0:
                            screenName = getResources().getString(R.string.ownad_forsale);
                            break;
                        case 1:
                            screenName = getResources().getString(R.string.ownad_expired);
                            break;
                        case 2:
                            screenName = getResources().getString(R.string.ownad_recentsold);
                            break;
                        default:
                            break;
                    }
                } else {
                    switch (position) {
                        case 0:
                            screenName = getResources().getString(R.string.ownad_forsale);
                            break;
                        case 1:
                            screenName = getResources().getString(R.string.ownad_hold);
                            break;
                        case 2:
                            screenName = getResources().getString(R.string.ownaddealer_expired);
                            break;
                        case 3:
                            screenName = getResources().getString(R.string.ownaddealer_sold);
                            break;
                        default:
                            break;
                    }
                }
                MyApplication.trackScreen(getResources().getString(R.string.user_ownadpost) + " - " + screenName);
            }

            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            public void onPageScrollStateChanged(int arg0) {

            }
        });

        // The listener is registered before the adapter is set, and setupWithViewPager then builds
        // the tabs from getPageTitle.
        mainPager.setAdapter(sectionsAdapter);

        this.tabLayout = (TabLayout) findViewById(R.id.tabs);
        this.tabLayout.setupWithViewPager(this.mainPager);

        // Fragments may not be attached yet, so currentTabFragment can still be null after this
        // call.
        updateCurrentTabFragment();

        // A "fullAdId" extra in the launching intent opens that ad straight away.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String fullAdId = extras.getString("fullAdId");
            if (fullAdId != null) {
                openSingleAd(fullAdId);
            }
        }

        vifPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
                // Zero offset and zero pixels mean the pager has settled exactly on page arg0.
                if (arg1 == 0f && arg2 == 0) {
                    if (currentTabFragment == null) {
                        updateCurrentTabFragment();
                    }
                    // When the list reports hasMore and the pager rests on page 0, that page gets
                    // the same handling as a selection. Clearing hasMore makes this happen once.
                    if (currentTabFragment.hasMore && arg0 == 0) {
                        onPageSelected(0);
                        currentTabFragment.hasMore = false;
                    }
                    if (currentTabFragment.refreshPending) {
                        currentTabFragment.refreshPending = false;
                    }
                }
            }

            @Override
            public void onPageSelected(int arg0) {
                // Passing !hasMore as openVif means the ad is shown in vifPager only when the list
                // has no more pages flagged.
                refreshCarPager(arg0, !currentTabFragment.hasMore, true);
                Log.e("number>onpageselected called", "" + arg0);
                // When the last loaded ad is selected and another server page exists, the next
                // page is loaded. For example, 20 boats, arg0 = 19, currentPage 1 and pageCount 3
                // triggers loadAds(false).
                if (arg0 == currentTabFragment.boats.size() - 1 && (currentTabFragment.currentPage + 1) <= currentTabFragment.pageCount) {
                    currentTabFragment.loadAds(false);
                } else if (currentTabFragment.currentPage == currentTabFragment.pageCount) {
                    Log.e("Stop", "On last page");
                } else if (currentTabFragment.currentPage == 0) {
                    Log.e("Stop", "On first page");
                }
                Utility.vifPageChanged = false;
                // Set on every selection; the scroll callback clears it once the pager settles.
                currentTabFragment.refreshPending = true;
                MyApplication.trackScreen("VIF");
            }

        });
        // Clears the unread count badge on the launcher icon.
        ShortcutBadger.removeCount(this);
        // The initial tab does not go through the page-change listener, so its screen is reported
        // here as the for-sale tab.
        MyApplication.trackScreen(getResources().getString(R.string.user_ownadpost) + " - " + getResources().getString(R.string.ownad_forsale));
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.addpostmenu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Records this screen as the current one in Utility as the activity is destroyed.
        Utility.setCurrentUrl("OwnAdActivity");
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.e("OwnAds", "OnNewIntentCalled");
        Bundle extras = intent.getExtras();
        if (extras != null) {
            String fullAdId = extras.getString("fullAdId");
            if (fullAdId != null) {
                openSingleAd(fullAdId);
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_addpost) {
            startAdPost();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        Utility.setPendingUrl("OwnAdActivity");

        // Set by PromotionActivity when it returns after an ad post. The move-away-and-back trick
        // reloads the current tab, then the flag is cleared.
        if (Utility.returnFromPromotion) {
            if (this.mainPager != null) {
                // Move away and back to force the current page to reload
                int i = this.mainPager.getCurrentItem();
                int maxCount = this.mainPager.getChildCount() - 1;
                if (i < maxCount) {
                    CustomViewPager customViewPager = this.mainPager;
                    customViewPager.setCurrentItem(i + 1);
                } else {
                    CustomViewPager customViewPager2 = this.mainPager;
                    customViewPager2.setCurrentItem(i - 1);
                }
                this.mainPager.setCurrentItem(i);
            }
            Utility.returnFromPromotion = false;
        }
    }


    /**
     * Without a network connection, only a toast is shown. If mobile verification or profile
     * details are still needed, it marks an SSL token as pending and starts GetSSLToken for the
     * ad-post URL instead of opening the editor. Otherwise it loads the user's stored draft.
     */
    public void startAdPost() {
        if (InternetConnectionChangeReceiver.isNetworkAvailable(this)) {
            if (Utility.isMobileVerificationRequired(this) || Utility.isMissingDetails(MyApplication.getAppContext())) {
                Utility.sslTokenPending = true;

                try {
                    if (InternetConnectionChangeReceiver.isNetworkAvailable(this)) {
                        GetSSLToken sendData = new GetSSLToken(OwnAdActivity.this, Url.adPostUrl, Url.adPostUrl, true);
                        sendData.execute();
                    } else {
                        Toast.makeText(this, getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
            sketchOperation.loadSketch("sketch-" + user.uuid);
        } else {
            Toast.makeText(this, getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Clears the previous ad view, then finds the CarPager fragment whose adPosition equals arg0
     * and makes it current.
     */
    public void refreshCarPager(int arg0, boolean openVif, boolean refreshFoundPost) {
        if (carPager != null) {
            carPager.clearAdView();
        }

        for (Fragment currentFragment : getSupportFragmentManager().getFragments()) {
            if (currentFragment instanceof CarPager) {
                CarPager pager = (CarPager) currentFragment;
                if (pager.adPosition == arg0) {
                    carPager = pager;
                    // A Thread can be started only once, so the NEW check starts the pager's
                    // background work on the first selection only. The "view_item" event, with a
                    // 1-based list position of arg0 + 1, is tracked at the same time.
                    if (carPager.backgroundThread.getState() == Thread.State.NEW) {
                        carPager.backgroundThread.start();
                        List<BoatObjBean> boats = new ArrayList<>();
                        boats.add(carPager.boat);
                        MyApplication.trackItemList(boats, "Omat ilmoitukset", (arg0 + 1), "view_item");
                    }
                    if (openVif) {
                        // Clearing openVif limits showAdInPager to the first matching fragment,
                        // while refreshViewAndFetchUnread still runs for every match.
                        openVif = false;//only first page should be opened
                        carPager.showAdInPager(this, vifPager, arg0);
                    }
                    carPager.refreshViewAndFetchUnread(refreshFoundPost);
                }
            }
        }
    }

    /**
     * Scans the attached fragments for the TabOneFragment whose tabPosition equals the current
     * tab. If several match, the last one wins; if none match, the field keeps its old value.
     */
    public void updateCurrentTabFragment() {
        for (Fragment currentFragment : getSupportFragmentManager().getFragments()) {
            if (currentFragment instanceof TabOneFragment) {
                TabOneFragment fragment = (TabOneFragment) currentFragment;
                if (fragment.tabPosition == mainPager.getCurrentItem()) {
                    currentTabFragment = fragment;
                }
            }
        }
    }

    public void setActionBarHidden(boolean hide) {
        if (hide) {
            this.getSupportActionBar().hide();
        } else {
            this.getSupportActionBar().show();
        }
    }

    /**
     * Fetches the server's message texts and replaces the activation dialog description, button
     * text and price text with the values found.
     */
    public class GetMessagesForShowActiveAds extends AsyncTask<String, String, JSONArray> {

        public GetMessagesForShowActiveAds() {
        }

        @Override
        protected JSONArray doInBackground(String... args) {
            // Starts from an empty array, so any failure, including an exception, yields an empty
            // result rather than null.
            JSONArray response = new JSONArray();

            try {
                String url = "";

                {
                    url = Url.restInternalUrl + "messages";
                }


                RestClient client = new RestClient(url);
                String responseString = client.getJsonArrayText(url);
                if (client.getResponseCode() == 200) {
                    response = new JSONArray(responseString);
                } else if (client.getResponseCode() == 401) {
                    try {

                        Utility.refreshAccessToken();
                        client = new RestClient(url);
                        responseString = client.getJsonArrayText(url);
                        response = new JSONArray(responseString);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    response = new JSONArray();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(JSONArray response) {
            super.onPostExecute(response);
            if (response != null) {
                if (response.length() > 0) {
                    try {
                        for (int i = 0; i < response.length(); i++) {
                            JSONObject obj = response.getJSONObject(i);
                            if (obj.getString("key").equalsIgnoreCase("nv_ad_activation_description")) {
                                // The regex matches a literal backslash followed by n, so escaped
                                // line breaks in the server text become real newlines.
                                String description = obj.getString("fi").replaceAll("\\\\n", "\n");
                                descriptionText = description;
                            } else if (obj.getString("key").equalsIgnoreCase("nv_ad_activation_button")) {
                                buttonText = obj.getString("fi");
                            } else if (obj.getString("key").equalsIgnoreCase("nv_remove_ad_from_sale_notification_price")) {
                                priceText = obj.getString("fi");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        descriptionText = getResources().getString(R.string.dlgactvtdesc);
                        buttonText = getResources().getString(R.string.dlgactvtbtn);
                        priceText = "";
                    }
                }

            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Builds the own-ads tabs. Each tab's TabOneFragment is given a status filter, a heading, the
     * user and its tab position.
     */
    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {


        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * If user is null, the concatenation throws inside the try, so uType stays empty and the
         * non-"S" tab set is used. Any position outside the defined tabs gets a TabTwoFragment.
         */
        public Fragment getItem(int position) {
            String uType = "";
            try {
                uType = user.userType + "";
            } catch (Exception e) {
                e.printStackTrace();
            }
            if ("S".equalsIgnoreCase(uType)) {
                switch (position) {
                    case 0:
                        return TabOneFragment.newInstance("forsale", "", user,
                                position);
                    case 1:
                        // One tab covers both the expired and the removed statuses, passed as a
                        // comma-separated filter.
                        return TabOneFragment.newInstance("expired,removed",
                                getResources().getString(R.string.ownad_expired),
                                user, position);
                    case 2:
                        return TabOneFragment.newInstance("sold", getResources()
                                .getString(R.string.ownad_recentsold), user, position);
                    default:
                        return TabTwoFragment.newInstance(1);
                }
            } else {
                switch (position) {
                    case 0:
                        return TabOneFragment.newInstance("forsale", "", user,
                                position);
                    case 1:
                        return TabOneFragment.newInstance("onhold",
                                getResources().getString(R.string.ownad_hold), user, position);
                    case 2:
                        return TabOneFragment.newInstance("expired,removed",
                                getResources().getString(R.string.ownaddealer_expired),
                                user, position);
                    case 3:
                        return TabOneFragment.newInstance("sold",
                                getResources().getString(R.string.ownaddealer_sold),
                                user, position);
                    default:
                        return TabTwoFragment.newInstance(1);
                }
            }
        }

        /**
         * The count follows Utility.isDealer, not the "S" check used for the tab contents: 4 tabs
         * for dealers and 3 otherwise.
         */
        public int getCount() {
            if (Utility.isDealer) {
                return 4;
            } else {
                return 3;
            }
        }

        /**
         * Titles follow the same user-type split as getItem. Positions without a tab get a null
         * title.
         */
        public CharSequence getPageTitle(int position) {
            String uType = "";
            try {
                uType = user.userType + "";
            } catch (Exception e) {
                e.printStackTrace();
            }

            if ("S".equalsIgnoreCase(uType)) {
                switch (position) {
                    case 0:
                        return getResources().getString(R.string.ownad_forsale);
                    case 1:
                        return getResources().getString(R.string.ownad_expired);
                    case 2:
                        return getResources().getString(R.string.ownad_recentsold);
                    default:
                        return null;
                }
            } else {
                switch (position) {
                    case 0:
                        return getResources().getString(R.string.ownad_forsale);
                    case 1:
                        return getResources().getString(R.string.ownad_hold);
                    case 2:
                        return getResources().getString(R.string.ownaddealer_expired);
                    case 3:
                        return getResources().getString(R.string.ownaddealer_sold);
                    default:
                        return null;
                }
            }
        }

        /**
         * Always reporting POSITION_NONE makes every notifyDataSetChanged, including the one on
         * each tab change, rebuild all tab fragments.
         */
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }
}
