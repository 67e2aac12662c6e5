/*
 * Binds boat listings (BoatObjBean) to swipeable list rows for two host screens, choosing
 * behaviour by whether Utility.getPendingUrl() names the search results screen or a favourites
 * screen. generateView inflates a row and caches its views in a viewholder tag; fillValues fills
 * text, icons and banner ad slots from the bean, then calls setupItemListeners to wire the clicks
 * and load the image. Favourite, hide and unfavourite actions change the beans and Utility's
 * shared favourite state, start background requests and ask the host activity, cast to
 * SearchResult or FavMainActivity, to refresh. showDeleteDialog must run before its okButton and
 * cancelButton fields get listeners, and the dialog field is shared by both dialogs.
 */
package com.galmetra.util;

import android.animation.Animator;
import android.app.Activity;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.appnexus.opensdk.AdListener;
import com.appnexus.opensdk.AdView;
import com.appnexus.opensdk.BannerAdView;
import com.appnexus.opensdk.NativeAdResponse;
import com.appnexus.opensdk.ResultCode;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.dalvoto.widgets.MySpinner;
import com.dalvoto.widgets.imagepager.BasicAuthorization;
import com.galmetra.main.AsyncActionForAd;
import com.galmetra.main.AsyncActionForHideAd;
import com.galmetra.main.FavMainActivity;
import com.galmetra.main.MyApplication;
import com.galmetra.main.SearchResult;
import com.galmetra.models.BoatObjBean;
import com.galmetra.models.FullUser;
import com.galmetra.models.MarkAdInfo;
import com.garvolix.galmetra.R;
import com.rey.material.app.Dialog;
import com.rey.material.app.SimpleDialog;
import com.rey.material.widget.Spinner;
import com.rey.material.widget.Switch;
import com.rey.material.widget.TextView;
import com.garnoro.WelcomeFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * BaseSwipeAdapter calls generateView only when a new row view is needed and fillValues on every
 * bind, so anything a bean changes on a row must be set again in fillValues for the next bean
 * shown in that view.
 */
public class CommonPageAdapter extends BaseSwipeAdapter {
    /**
     * Host screen. Many handlers cast it to SearchResult or FavMainActivity, so the activity
     * passed in must match the screen named by the pending URL.
     */
    Activity activity;

    /**
     * Used only to show WelcomeFragment when a user without a login token taps a favourite or
     * unhide control.
     */
    FragmentManager fragmentManager;
    LayoutInflater inflater;
    /**
     * Layout inflated for every row; it must contain each id that generateView looks up.
     */
    int itemLayoutId;
    public int listType;
    /**
     * The caller's list itself, not a copy; markFavourite and the unfavourite handler change flags
     * on its elements in place.
     */
    List<BoatObjBean> boats;
    JSONObject jsonData;
    /**
     * Overwritten by generateView and fillValues with the last row handled; the click handlers use
     * the holder passed to setupItemListeners, not this field.
     */
    private viewholder holder;

    /**
     * Holds the most recently built dialog from showDeleteDialog or showFavouriteDialog; dismiss
     * calls in the listeners act on whichever one it holds when they run.
     */
    Dialog dialog;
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
        // The position doubles as the id, so ids shift whenever the list changes.
        return position;
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        // BaseSwipeAdapter uses this id to find the SwipeLayout inside each row.
        return R.id.swipe_layout;
    }

    /**
     * result must hold only BoatObjBean items: the raw List is assigned unchecked, so a wrong
     * element type fails only when a row is bound.
     */
    public CommonPageAdapter(Activity context, int layoutId, List result, JSONObject jsonData, FragmentManager fragmentManager) {
        activity = context;
        inflater = LayoutInflater.from(context);
        this.fragmentManager = fragmentManager;
        itemLayoutId = layoutId;
        boats = result;
        this.jsonData = jsonData;
        spinnerOptions.add(activity.getString(R.string.optFavAdv));
        spinnerOptions.add(activity.getString(R.string.optHideAdv));
        // One adapter instance is shared by the hide spinner of every row.
        optionAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, spinnerOptions);
        optionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    public int currentPage;
    public int pageCount;
    public String queryJson;
    public String listName = "";

    /**
     * Builds, but does not show, the unfavourite confirmation. The layout's own OK and Cancel
     * buttons are hidden and the dialog's positive and negative actions simply click them, so
     * callers set the outcome by putting listeners on okButton and cancelButton after this call,
     * then either show the dialog or click okButton directly. Each call replaces dialog, okButton
     * and cancelButton.
     */
    final void showDeleteDialog(final BoatObjBean bean) {
        Dialog.Builder builder = Utility.createFullWidthDialogBuilder();
        builder.contentView(R.layout.delete_alert_dialog);
        dialog = builder.build(activity);
        okButton = (com.rey.material.widget.Button) dialog.findViewById(R.id.iv_ok);
        okButton.setVisibility(View.GONE);
        cancelButton = (com.rey.material.widget.Button) dialog.findViewById(R.id.iv_cancel);
        cancelButton.setVisibility(View.GONE);
        dialog.positiveAction(activity.getString(R.string.ok)).positiveActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                okButton.performClick();
            }
        });
        dialog.negativeAction(activity.getString(R.string.cancel)).negativeActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelButton.performClick();
            }
        });
        TextView title_name = dialog.findViewById(R.id.title_name);
    }

    /**
     * Hidden buttons from the delete dialog layout; they carry the callers' handlers and are
     * clicked by the dialog's actions.
     */
    Button okButton;
    Button cancelButton;

    /**
     * Loads the signed-in user's profile before the favourite dialog opens, so the dialog's
     * dealer-sharing switch starts from the server's showFavoriteListToDealer value. A loading
     * dialog covers the request; a null result closes it and shows nothing else.
     */
    public class GetUserInfoTask extends AsyncTask<Void, Void, FullUser> {
        Activity activity;
        android.app.Dialog loadingDialog;
        BoatObjBean boat;
        viewholder holder;
        public GetUserInfoTask(Activity context, BoatObjBean boat, viewholder holder) {
            super();
            this.activity = context;
            this.boat = boat;
            this.holder = holder;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A Material_App dialog with a transparent window background lets the transloading
            // layout float over the screen. Back closes only the dialog; the task keeps running.
            loadingDialog = new android.app.Dialog(activity, com.rey.material.R.style.Material_App);
            loadingDialog.setContentView(R.layout.transloading);
            loadingDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            loadingDialog.setCancelable(true);
            loadingDialog.show();
        }

        @Override
        protected FullUser doInBackground(Void... url) {
            JSONObject jsonObject = new JSONObject();
            FullUser fullUser = null;
            try {
                // The user is selected by the uuid from Utility.getUuid. A thrown fetch is only
                // printed, and the response code is read afterwards either way.
                RestClient client = new RestClient(Url.internalUserUrl + "?includePeople=true&includePermissions=true&sites=Galmetra,Garvolix&uuid=" + Utility.getUuid(activity));

                try {
                    client.fetchPreparedGet(0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                Log.e("Response", "" + jsonObject);
                // Retry once when the user is not found
                if (client.getResponseCode() == 404) {
                    // A fresh RestClient is built for the second attempt; if that one also fails,
                    // fullUser stays null.
                    client = new RestClient(Url.internalUserUrl + "?includePeople=true&includePermissions=true&sites=Galmetra,Garvolix&uuid=" + Utility.getUuid(activity));
                    try {
                        client.fetchPreparedGet(0);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // Only a 200 response is parsed; any other code, or a JSON error caught below,
                // leaves fullUser null. A parsed profile also stores its email through
                // Utility.setUserEmail.
                if (client.getResponseCode() == 200) {
                    jsonObject = new JSONObject(client.getResponseBody());
                    fullUser = new FullUser(jsonObject);
                    Utility.setUserEmail(activity, fullUser.email);
                } else {
                    int responseCode = client.getResponseCode();
                }

            } catch (Exception e) {
                e.printStackTrace();

            }
            return fullUser;
        }

        @Override
        protected void onPostExecute(FullUser result) {
            super.onPostExecute(result);
            if (loadingDialog != null) loadingDialog.dismiss();
            try {

                if (result != null) {
                    if (result.id.length() > 0)
                        showFavouriteDialog(activity, boat, holder, result.showFavoriteListToDealer);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Offers the choices for a listing that is not yet a favourite: add it to favourites, hide it,
     * or cancel, and, for non-dealers, a switch for sharing the favourite list with dealers whose
     * start value is showInSerach. Each action button checks the network first and shows a toast
     * instead when offline.
     */
    private void showFavouriteDialog(final Activity activity, final BoatObjBean bean, final viewholder holder, boolean showInSerach) {
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialogLight);
        View fav_askDigLayout = activity.getLayoutInflater().inflate(R.layout.dialog_askfav, null);
        dialog = builder.build(activity);
        dialog.contentView(fav_askDigLayout);
        // ADJUST_PAN pans the window so a focused field stays visible when the keyboard opens,
        // instead of resizing the dialog.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        final com.rey.material.widget.Button buttonCancel = (com.rey.material.widget.Button) fav_askDigLayout.findViewById(R.id.btnCloseFavDlg);
        buttonCancel.setText(activity.getResources().getString(R.string.promodialogcancel));
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        com.rey.material.widget.Button buttonMarkUnMarkFav = (com.rey.material.widget.Button) fav_askDigLayout.findViewById(R.id.btnMakRmvFav);
        buttonMarkUnMarkFav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An offline tap shows the toast and returns before dismiss, so the dialog stays
                // open.
                if (!InternetConnectionChangeReceiver.isNetworkAvailable(activity)) {
                    Toast.makeText(activity, CommonPageAdapter.this.activity.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                    return;
                }

                markFavourite(bean, holder);

                dialog.dismiss();
            }
        });
        com.rey.material.widget.Button buttonHideAdv = (com.rey.material.widget.Button) fav_askDigLayout.findViewById(R.id.btnHideAd);
        // Fast-lane listings get no hide button.
        if (bean.isFastLane())
            buttonHideAdv.setVisibility(View.GONE);
        buttonHideAdv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!InternetConnectionChangeReceiver.isNetworkAvailable(CommonPageAdapter.this.activity)) {
                    Toast.makeText(CommonPageAdapter.this.activity, CommonPageAdapter.this.activity.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Hiding from this dialog runs the same in-place fade as the spinner's hide
                // option.
                toggleHidden(bean, holder, true);

                dialog.dismiss();
            }
        });

        // Tapping the label toggles the switch; this depends on the label and sw_allowoffer
        // sharing the same LinearLayout parent.
        TextView showtodlr = (TextView) fav_askDigLayout.findViewById(R.id.tvallowofferlbl);
        showtodlr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((Switch) ((LinearLayout) view.getParent()).findViewById(R.id.sw_allowoffer)).toggle();
            }
        });

        Switch showFavToDlrSwitch = (Switch) fav_askDigLayout.findViewById(R.id.sw_allowoffer);
        LinearLayout dlrSec = (LinearLayout) fav_askDigLayout.findViewById(R.id.llshowtodlrsec);
        // Dealer accounts lose the whole sharing section. For others setChecked runs before the
        // listener is attached, so seeding the start value sends no PUT; every later change posts
        // the new value when online.
        if (Utility.isDealer) {
            dlrSec.setVisibility(View.GONE);
        } else {
            showFavToDlrSwitch.setChecked(showInSerach);
            showFavToDlrSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(Switch sw, boolean checked) {
                    if (InternetConnectionChangeReceiver.isNetworkAvailable(activity)) {
                        postShowFavToDealer(checked, activity);
                    } else
                        Toast.makeText(activity, activity.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                }
            });
        }
        // Skips showing on a finishing activity, where adding the dialog window can fail.
        if (dialog != null && !activity.isFinishing()) {
            dialog.show();
        }
    }


    /**
     * Hides (hide true) or restores a listing in place: sets both hidden flags on the bean,
     * cross-fades the row with its hide cover, schedules a refresh on the SearchResult handler and
     * sends the change in the background. The activity must be a SearchResult.
     */
    final void toggleHidden(final BoatObjBean bean, final viewholder holder, boolean hide) {
        if (hide) {
            bean.setHidden(true);
            bean.setHiddenInList(true);
        } else {
            bean.setHidden(false);
            bean.setHiddenInList(false);
        }
        // With the hidden flag just cleared, the icon falls through to the favourite or plain
        // star.
        if (!hide) {
            if (bean.isHidden())
                holder.favouriteStar.setImageResource(R.drawable.icon_eye_hidden);
            else if (bean.isFavourite())
                holder.favouriteStar.setImageResource(R.drawable.fav_sel);
            else
                holder.favouriteStar.setImageResource(R.drawable.fav_unsel);
        }
        if (hide) {
            // Hide: the row fades to alpha 0 over showDuration (300 ms); when that ends it turns
            // INVISIBLE, keeping its space, and the cover fades in over another 300 ms. The
            // refresh is delayed by showDuration * 2 = 600 ms, so both fades have run before the
            // list refreshes.
            holder.fullLayout.animate().alpha(0f).setDuration(showDuration).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    holder.fullLayout.setVisibility(View.INVISIBLE);
                    holder.hideCover.setVisibility(View.VISIBLE);
                    holder.hideCover.animate().alpha(1f).setDuration(showDuration);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            ((SearchResult) activity).refreshHandler.sendEmptyMessageDelayed(0, showDuration * 2);
        } else {
            // Restore: the cover fades out over hideDuration (200 ms), then the row is shown
            // again. setAlpha(1f) is needed because the hide fade left the row at alpha 0. The
            // refresh is delayed by the same 200 ms.
            holder.hideCover.animate().alpha(0f).setDuration(hideDuration).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    holder.hideCover.setVisibility(View.GONE);
                    holder.fullLayout.setVisibility(View.VISIBLE);
                    holder.fullLayout.setAlpha(1f);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            ((SearchResult) activity).refreshHandler.sendEmptyMessageDelayed(0, hideDuration);
        }
        // The action code sent depends on the direction, 644 for hide and 756 for restore, and
        // AsyncActionForHideAd receives the bean itself.
        if (hide)
            new AsyncActionForHideAd(activity, 644, bean).execute();
        else
            new AsyncActionForHideAd(activity, 756, bean).execute();
    }


    /**
     * Attaches the row's click handlers for the current screen and starts the image load. It runs
     * on every bind, so each listener replaces the one left from the row's previous bean. Handlers
     * read holder.position when clicked, which fillValues keeps current.
     */
    private void setupItemListeners(final viewholder holder, final BoatObjBean bean) {
        if (Utility.getPendingUrl().contains("SearchResult") ||
                Utility.getPendingUrl().contains("Favourites") ||
                Utility.getPendingUrl().contains("FavMainActivity")) {
            if (Utility.getPendingUrl().contains("SearchResult")) {
                // Fast-lane rows swap the top border for the left and bottom fast-lane markers;
                // both states are set explicitly because row views are reused.
                if (bean.isFastLane()) {
                    holder.topBorderView.setVisibility(View.GONE);
                    holder.leftFastlaneView.setVisibility(View.VISIBLE);
                    holder.bottomFastlaneView.setVisibility(View.VISIBLE);
                } else {
                    holder.topBorderView.setVisibility(View.VISIBLE);
                    holder.leftFastlaneView.setVisibility(View.GONE);
                    holder.bottomFastlaneView.setVisibility(View.GONE);
                }

                // Opening a listing: the pager is brought to the front and slides up with
                // anim_actup shortened to 300 ms. If the pager already shows this position,
                // setCurrentItem would report no page change, so onCarPageChanged is called
                // directly instead.
                holder.fullLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Animation anim = AnimationUtils.loadAnimation(activity, R.anim.anim_actup);
                        anim.setDuration(300);
                        ((SearchResult) activity).viewPager.bringToFront();
                        ((SearchResult) activity).viewPager.startAnimation(anim);
                        Utility.resetAddCounter(activity);
                        if (((SearchResult) activity).viewPager.getCurrentItem() == holder.position) {
                            ((SearchResult) activity).onCarPageChanged(holder.position, true);
                        } else {
                            ((SearchResult) activity).viewPager.setCurrentItem(holder.position);
                        }

                        ((SearchResult) activity).setActionBarHidden(true);

                        // Tracking uses the activity's list name, or the fixed fast-lane name for
                        // fast-lane beans, with a 1-based index: the row at position 0 is reported
                        // as 1.
                        String listName = ((SearchResult) activity).listName;
                        if (bean.isFastLane())
                            listName = "Ohituskaista";

                        List<BoatObjBean> list = new ArrayList();
                        list.add(bean);
                        MyApplication.trackItemList(list, listName, holder.position + 1, "select_item");
                    }
                });

                // The ad info area finds wdspaceview through its own parent and calls
                // Utility.showDsaInfo only when a view sits there, taking the first child as an
                // AdView.
                holder.clickAdView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LinearLayout adsectionLayout = (LinearLayout) ((LinearLayout) v.getParent()).findViewById(R.id.wdspaceview);
                        if (adsectionLayout.getChildCount() > 0) {
                            Utility.showDsaInfo(((SearchResult) activity), (AdView) adsectionLayout.getChildAt(0));
                        }
                    }
                });

                // suppressSelection starts true in each viewholder, so only the first selection
                // callback that viewholder ever gets is ignored and just clears the flag. Later
                // picks act: position 0 marks the listing as favourite and position 1 hides it,
                // matching the order the constructor adds to spinnerOptions. An offline pick shows
                // a toast and does nothing else.
                holder.spinnerHideOption.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(Spinner v, View view, int pos, long id) {
                        if (!holder.suppressSelection) {
                            if (pos == 0) {
                                if (!InternetConnectionChangeReceiver.isNetworkAvailable(activity)) {
                                    Toast.makeText(activity, activity.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                markFavourite(bean, holder);

                            } else if (pos == 1) {
                                if (!InternetConnectionChangeReceiver.isNetworkAvailable(activity)) {
                                    Toast.makeText(activity, activity.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                toggleHidden(bean, holder, true);

                            }

                        }

                        holder.suppressSelection = false;
                    }
                });

                holder.spinnerHideOption.setAdapter(this.optionAdapter);

                // Restoring a hidden listing needs a non-empty login token; without one the
                // welcome dialog opens unless Utility.welcomeDialogShown is already set. Any
                // exception is printed.
                holder.llUnhide.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if (Utility.getLoginToken(activity).length() > 0) {
                                if (InternetConnectionChangeReceiver.isNetworkAvailable(activity))
                                    toggleHidden(bean, holder, false);
                                else
                                    Toast.makeText(activity, activity.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                            } else if (!Utility.welcomeDialogShown) {
                                WelcomeFragment.newInstance(3, "FAV").show(fragmentManager, "dialog");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                // Star tap on the search screen, when logged in and online: a hidden listing is
                // restored; a favourite goes through the unfavourite flow. Otherwise non-dealers
                // load their profile first (GetUserInfoTask) to reach the favourite dialog, while
                // dealers mark fast-lane listings at once and get the option spinner opened for
                // other listings.
                holder.favouriteStar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if (Utility.getLoginToken(activity).length() > 0) {
                                if (InternetConnectionChangeReceiver.isNetworkAvailable(activity)) {
                                    if (bean.isHidden()) {
                                        toggleHidden(bean, holder, false);
                                        return;
                                    }

                                    if (!bean.isFavourite()) {
                                        if (bean.isFastLane()) {
                                            if (Utility.isDealer) {
                                                markFavourite(bean, holder);
                                            } else {
                                                new GetUserInfoTask(activity, bean, holder).execute();
                                            }
                                        } else if (!Utility.isDealer) {
                                            new GetUserInfoTask(activity, bean, holder).execute();
                                        } else {
                                            holder.spinnerHideOption.performClick();
                                        }
                                    } else {
                                        // showDeleteDialog must run first: it creates new okButton
                                        // and cancelButton instances, and the listeners below go
                                        // on those.
                                        showDeleteDialog(bean);
                                        okButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // Clears the favourite flag on the copies of the
                                                // listing in boats: for fast-lane beans every entry
                                                // whose id matches case-insensitively across the
                                                // whole list, for others the entry at the index of
                                                // the id in SearchResult.searchResultIds, which
                                                // assumes that list lines up with boats.
                                                if (bean.isFastLane()) {
                                                    for (int count = 0; count < boats.size(); count += 1) {
                                                        if (bean.getId().equalsIgnoreCase(boats.get(count).getId())) {
                                                            boats.get(count).setFavourite(false);
                                                        }
                                                    }
                                                } else {
                                                    if (SearchResult.searchResultIds.contains(bean.getId())) {
                                                        boats.get(SearchResult.searchResultIds.indexOf(bean.getId())).setFavourite(false);
                                                    }
                                                }

                                                // After one confirmation, later unfavourites skip
                                                // the dialog everywhere, because the flag lives in
                                                // Utility rather than in this adapter.
                                                Utility.skipUnfavouriteConfirm = true;

                                                bean.setFavourite(false);
                                                bean.setListPosition(holder.position);

                                                MarkAdInfo info = new MarkAdInfo();
                                                info.adId = bean.getId();
                                                info.adCategory = bean.getAdCategory();
                                                // The server request uses action code 768 with the
                                                // listing's id and category; the id is then dropped
                                                // from Utility.favouriteIds and favouritesChanged is
                                                // set.
                                                new AsyncActionForAd(activity, 768, info).execute();

                                                Utility.favouriteIds.remove(bean.getId());
                                                dialog.dismiss();

                                                ((SearchResult) activity).refreshHandler.sendEmptyMessage(0);
                                                Utility.favouritesChanged = true;
                                            }
                                        });
                                        cancelButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialog.dismiss();
                                            }
                                        });

                                        // The first unfavourite shows the dialog; once
                                        // skipUnfavouriteConfirm is set, the OK handler runs
                                        // straight away.
                                        if (!Utility.skipUnfavouriteConfirm) {
                                            dialog.show();
                                        } else {
                                            okButton.performClick();
                                        }
                                    }
                                } else {
                                    Toast.makeText(activity, activity.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                                }
                            } else if (!Utility.welcomeDialogShown) {
                                WelcomeFragment.newInstance(3, "FAV").show(fragmentManager, "dialog");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
            }
            // The favourites screens get their own handlers; activity must then be a
            // FavMainActivity.
            if (Utility.getPendingUrl().contains("Favourites") || Utility.getPendingUrl().contains("FavMainActivity")) {
                holder.fullLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Animation anim = AnimationUtils.loadAnimation(activity, R.anim.anim_actup);
                        anim.setDuration(300);
                        Utility.resetAddCounter(activity);

                        // mainPager page 0 selects forSaleViewPager and any other page
                        // soldViewPager. The chosen pager slides up and moves to the row, or
                        // selectPage is called when it already shows that position.
                        if (((FavMainActivity) activity).mainPager.getCurrentItem() == 0) {
                            ((FavMainActivity) activity).forSaleViewPager.bringToFront();
                            ((FavMainActivity) activity).forSaleViewPager.startAnimation(anim);
                            if (((FavMainActivity) activity).forSaleViewPager.getCurrentItem() != holder.position)
                                ((FavMainActivity) activity).forSaleViewPager.setCurrentItem(holder.position);
                            else
                                ((FavMainActivity) activity).selectPage(holder.position, true);
                        } else {
                            ((FavMainActivity) activity).soldViewPager.bringToFront();
                            ((FavMainActivity) activity).soldViewPager.startAnimation(anim);
                            if (((FavMainActivity) activity).soldViewPager.getCurrentItem() != holder.position)
                                ((FavMainActivity) activity).soldViewPager.setCurrentItem(holder.position);
                            else
                                ((FavMainActivity) activity).selectPage(holder.position, true);
                        }
                        ((FavMainActivity) activity).setActionBarHidden(true);

                        List<BoatObjBean> list = new ArrayList<>();
                        list.add(bean);
                        // Tracked under the fixed favourites list name with a 1-based index.
                        MyApplication.trackItemList(list, "Suosikkilistaus", holder.position + 1, "select_item");
                    }
                });

                // On the favourites screens the star only removes. After the confirmation, or at
                // once when skipUnfavouriteConfirm is set, beans whose status is sold, expired or
                // removed (case-insensitive) go to soldPage.unfavourite and all others to
                // forSalePage.unfavourite, together with the row position.
                holder.favouriteStar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if (Utility.getLoginToken(activity).length() > 0) {
                                if (InternetConnectionChangeReceiver.isNetworkAvailable(activity)) {
                                    showDeleteDialog(bean);
                                    okButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Utility.skipUnfavouriteConfirm = true;
                                            if (bean.getStatus().equalsIgnoreCase("sold") || bean.getStatus().equalsIgnoreCase("expired") ||
                                                    bean.getStatus().equalsIgnoreCase("removed")) {
                                                ((FavMainActivity) activity).soldPage.unfavourite(bean.getId(), holder.position);
                                            } else {
                                                ((FavMainActivity) activity).forSalePage.unfavourite(bean.getId(), holder.position);
                                            }
                                            dialog.dismiss();
                                        }
                                    });
                                    cancelButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                        }
                                    });

                                    if (Utility.skipUnfavouriteConfirm) {
                                        okButton.performClick();
                                    } else {
                                        dialog.show();
                                    }
                                } else {
                                    Toast.makeText(activity, activity.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                                }
                            } else if (!Utility.welcomeDialogShown) {
                                // Here the welcome dialog gets an empty second argument, where the
                                // search screen passes FAV.
                                WelcomeFragment.newInstance(3, "").show(fragmentManager, "dialog");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });

                // The confirm text revealed by swiping the row open removes the favourite without
                // a dialog, using the same sold or for-sale split as the star.
                holder.deleteConfirmText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {

                            if (Utility.getLoginToken((FavMainActivity) activity).length() > 0) {
                                if (InternetConnectionChangeReceiver.isNetworkAvailable((FavMainActivity) activity)) {
                                    if (bean.getStatus().equalsIgnoreCase("sold") || bean.getStatus().equalsIgnoreCase("expired") ||
                                            bean.getStatus().equalsIgnoreCase("removed")) {
                                        ((FavMainActivity) activity).soldPage.unfavourite(bean.getId(), holder.position);
                                    } else {
                                        ((FavMainActivity) activity).forSalePage.unfavourite(bean.getId(), holder.position);
                                    }
                                } else {
                                    Toast.makeText((FavMainActivity) activity, activity.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                                }
                            } else if (!Utility.welcomeDialogShown) {
                                WelcomeFragment.newInstance(3, "").show(fragmentManager, "dialog");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
        // A null or empty URL shows place_holder at once. Otherwise the progress bar stays visible
        // until Glide reports success or failure; both callbacks return false, so Glide still sets
        // the image, or the place_holder error drawable, into carImage.
        if (bean.getImageUrl() != null && bean.getImageUrl().length() > 0) {
            holder.progressBar.setVisibility(View.VISIBLE);
            Object url;
            // When Url.production is false the request goes through GlideUrl with a Basic
            // Authorization header; production builds load the plain URL string.
            if (!Url.production) {
                LazyHeaders headers = new LazyHeaders.Builder()
                        .addHeader("Authorization", new BasicAuthorization("YOUR_USERNAME", "YOUR_PASSWORD"))
                        .build();
                url = new GlideUrl(bean.getImageUrl(), headers);
            } else {
                url = bean.getImageUrl();
            }
            RequestOptions requestOptions = new RequestOptions();
            requestOptions.error(R.drawable.place_holder);

            Glide.with(activity).load(url).listener(new RequestListener() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean isFirstResource) {
                    if (holder.progressBar != null)
                        holder.progressBar.setVisibility(View.GONE);
                    return false;
                }

                @Override
                public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                    holder.progressBar.setVisibility(View.GONE);
                    return false;
                }
            }).apply(requestOptions).into(holder.carImage);
        } else {
            holder.carImage.setImageResource(R.drawable.place_holder);
            holder.progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Marks a listing as favourite locally and on the server: flags the matching beans in boats,
     * adds the id to Utility.favouriteIds, records the row position on the bean, sends action code
     * 625 and asks SearchResult to refresh. Every caller checks the network first, and the
     * activity must be a SearchResult.
     */
    final void markFavourite(BoatObjBean bean, viewholder holder) {
        if (bean.isFastLane()) {
            for (int count = 0; count < boats.size(); count += 1) {
                if (bean.getId().equalsIgnoreCase(boats.get(count).getId())) {
                    boats.get(count).setFavourite(true);
                }
            }
        } else {
            // indexOf returns the first match, and that index is used in boats directly, so the
            // two lists must share their order.
            if (SearchResult.searchResultIds.contains(bean.getId())) {
                boats.get(SearchResult.searchResultIds.indexOf(bean.getId())).setFavourite(true);
            }
        }

        bean.setFavourite(true);
        Utility.favouriteIds.add(bean.getId());

        bean.setListPosition(holder.position);

        MarkAdInfo info = new MarkAdInfo();
        info.adId = bean.getId();
        info.adCategory = bean.getAdCategory();
        new AsyncActionForAd(activity, 625, info).execute();

        ((SearchResult) activity).refreshHandler.sendEmptyMessage(0);
        Utility.favouritesChanged = true;
    }

    /**
     * Filled in the constructor; index 0 (favourite) and index 1 (hide) are the spinner positions
     * handled in setupItemListeners.
     */
    List<String> spinnerOptions = new ArrayList<>();

    /**
     * Tracks a list banner's outcome on its bean. A loaded ad sets status 22 and rebinds the list,
     * whose 22 branch then shows the cached banner in its slot; a failed request sets 33, hides
     * the banner's parent and detaches the banner, and the next bind of that slot asks the cached
     * banner to load again. The other callbacks do nothing.
     */
    private void attachAdListener(final BannerAdView adView, final BoatObjBean bean) {
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded(AdView view) {
                bean.setAdStatus(22);
                Log.debug("CommonPageAdapter", "onAdLoaded");
                notifyDataSetChanged();
            }

            @Override
            public void onAdRequestFailed(AdView view, ResultCode resultCode) {
                try {
                    bean.setAdStatus(33);
                    Log.debug("CommonPageAdapter", "onAdRequestFailed");
                    // The parent is null when the banner was never added or has already been
                    // detached.
                    if (adView.getParent() != null) {
                        ((ViewGroup) adView.getParent()).setVisibility(View.GONE);
                        ((ViewGroup) adView.getParent()).removeView(adView);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAdLoaded(NativeAdResponse nativeAdResponse) {
                bean.setAdStatus(22);
                Log.debug("CommonPageAdapter", "onAdLoaded");
                notifyDataSetChanged();
            }

            @Override
            public void onAdClicked(AdView view) {

            }

            @Override
            public void onAdClicked(AdView view, String s) {

            }

            @Override
            public void onAdExpanded(AdView view) {

            }

            @Override
            public void onAdCollapsed(AdView view) {

            }

            @Override
            public void onAdImpression(AdView view) {

            }

            @Override
            public void onLazyAdLoaded(AdView view) {

            }
        });
    }

    ArrayAdapter<String> optionAdapter;

    /**
     * The PUT runs on its own thread because network access on the main thread throws
     * NetworkOnMainThreadException. The body is {"Galmetra":{"showFavoriteListToDealer":value}}.
     * Failures are only printed, and the user sees no feedback.
     */
    private void postShowFavToDealer(final Boolean showFavToDlr, final Activity activity) {
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                String urlRate = "";
                try {
                    JSONObject jsonObject = new JSONObject();
                    JSONObject jsonObject1 = new JSONObject();
                    jsonObject1.put("showFavoriteListToDealer", showFavToDlr);
                    jsonObject.put("Galmetra", jsonObject1);

                    JSONObject response = new JSONObject();
                    // The settings URL is USER_SETTINGS with the device uuid appended; the result
                    // of putJson is not read.
                    urlRate = Url.USER_SETTINGS + Utility.getUuid(activity);

                    RestClient restUtilNew = new RestClient(urlRate);
                    restUtilNew.putJson(urlRate, jsonObject);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // A null ThreadGroup puts the thread in the current thread's group; nothing waits for it,
        // so the method returns at once.
        Thread thread = new Thread(null, runnable);
        thread.start();
    }

    /**
     * Fade lengths in milliseconds used by toggleHidden; hiding runs two showDuration fades back
     * to back.
     */
    int showDuration = 300;
    int hideDuration = 200;
    /**
     * Banners for the list ad slots, keyed by adapter position, so a reused row at the same
     * position gets the same banner back instead of a new request. Entries are only added, never
     * removed.
     */
    HashMap<Integer, View> adViewCache = new HashMap<>();

    /**
     * Binds a bean into a possibly reused row: visibility and alpha are set explicitly in both
     * branches because the view may still show state from another bean. Display errors are printed
     * and do not stop setupItemListeners, which has its own try.
     */
    @Override
    public void fillValues(int position, View convertView) {

        final BoatObjBean bean = boats.get(position);
        holder = (viewholder) convertView.getTag();
        // The position is updated on every bind; click handlers read it later to move the pager
        // and for tracking.
        holder.position = position;

        try {
            if (Utility.getPendingUrl().contains("SearchResult") ||
                    Utility.getPendingUrl().contains("Favourites") ||
                    Utility.getPendingUrl().contains("FavMainActivity")) {
                // Badge labels are padded with a space on each side; an empty label hides the
                // badge.
                holder.adTypeName.setVisibility(View.VISIBLE);
                if (bean.getAdTypeName().equals("")) {
                    holder.adTypeName.setVisibility(View.GONE);
                } else {
                    holder.adTypeName.setVisibility(View.VISIBLE);
                    holder.adTypeName.setText(" " + bean.getAdTypeName() + " ");
                }

                holder.updateLogo.setVisibility(View.VISIBLE);
                if (bean.getUpdateLabel().equals("")) {
                    holder.updateLogo.setVisibility(View.GONE);
                } else {
                    holder.updateLogo.setVisibility(View.VISIBLE);
                    holder.updateLogo.setText(" " + bean.getUpdateLabel() + " ");
                }

                // Make, model and specification may carry HTML, so they go through Html.fromHtml;
                // unlike the engine fields below, they are not trimmed before the empty check.
                if (!bean.getMake().equalsIgnoreCase("")) {
                    holder.make.setVisibility(View.VISIBLE);
                    holder.make.setText(Html.fromHtml(bean.getMake()));
                } else {
                    holder.make.setVisibility(View.GONE);
                }

                if (!bean.getModel().equalsIgnoreCase("")) {
                    holder.model.setVisibility(View.VISIBLE);
                    holder.model.setText(Html.fromHtml(bean.getModel()));
                } else {
                    holder.model.setVisibility(View.GONE);
                }

                if (!bean.getModelSpecification().equalsIgnoreCase("")) {
                    holder.modelSpec.setVisibility(View.VISIBLE);
                    holder.modelSpec.setText(Html.fromHtml(bean.getModelSpecification()));
                } else {
                    holder.modelSpec.setVisibility(View.GONE);
                }

                if (bean.getEngineMake().trim().length() > 0) {
                    holder.engineMake.setVisibility(View.VISIBLE);
                    holder.engineMake.setText(bean.getEngineMake());
                } else {
                    holder.engineMake.setVisibility(View.GONE);
                }

                if (bean.getEnginePower().trim().length() > 0) {
                    holder.enginePower.setVisibility(View.VISIBLE);
                    holder.enginePower.setText(bean.getEnginePower());
                } else {
                    holder.enginePower.setVisibility(View.GONE);
                }

                // The engine year is shown in brackets, so 2015 becomes (2015).
                if (bean.getEngineYear().trim().length() > 0) {
                    holder.engineYear.setVisibility(View.VISIBLE);
                    holder.engineYear.setText("(" + bean.getEngineYear() + ")");
                } else {
                    holder.engineYear.setVisibility(View.GONE);
                }

                // Listings whose type is forrent (case-insensitive) never show a year.
                if (bean.getListingType().equalsIgnoreCase("forrent")) {
                    holder.year.setVisibility(View.GONE);
                } else {
                    if (!bean.getYear().equalsIgnoreCase("")) {
                        holder.year.setVisibility(View.VISIBLE);
                        holder.year.setText(bean.getYear());
                    } else {
                        holder.year.setVisibility(View.GONE);
                    }
                }

                holder.price.setVisibility(View.VISIBLE);
                // The price view is shown when there is price text or the price is not hidden.
                if (bean.getPrice().trim().length()>0 || !bean.isPriceHidden()) {
                    holder.price.setVisibility(View.VISIBLE);
                    holder.price.setText(Html.fromHtml(bean.getPrice()));

                    // Price text is shown as it is. With none, the label is empty only when the
                    // seller type is not dealer and the status is not forsale; otherwise the fixed
                    // no-price label is shown. For example a private seller's sold listing with no
                    // price shows nothing, while any dealer listing shows the label.
                    String priceListed = bean.getPrice().trim().length() > 0 ? bean.getPrice() : ((!"dealer".equalsIgnoreCase(bean.getSellerType()) && ("dealer".equalsIgnoreCase(bean.getSellerType()) || !"forsale".equalsIgnoreCase(bean.getStatus()))) ? "" : "Ei hinnoiteltu");
                    holder.price.setText(Html.fromHtml(priceListed));

                    // A comma follows the price when the year is visible; the year's visibility
                    // was set just above, so this order matters.
                    if (holder.year.getVisibility() == View.VISIBLE)
                        holder.price.append(",");
                } else {
                    holder.price.setVisibility(View.GONE);
                }

                holder.town.setVisibility(View.VISIBLE);
                // Postal code and town are combined, so 12345 and Town give "12345 Town"; either
                // one alone is shown by itself, and with neither the view is hidden.
                if (!bean.getTown().equalsIgnoreCase("")) {
                    holder.town.setVisibility(View.VISIBLE);
                    if (bean.getPostalCode().trim().length() > 0)
                        holder.town.setText(bean.getPostalCode() + " " + bean.getTown());
                    else
                        holder.town.setText(bean.getTown());
                } else if(bean.getPostalCode().trim().length() > 0) {
                    holder.town.setVisibility(View.VISIBLE);
                    holder.town.setText(bean.getPostalCode());
                } else {
                    holder.town.setVisibility(View.GONE);
                }

                // Rows hidden in the list start with the cover fully opaque and the content GONE.
                // Otherwise alpha is reset to 1, because a finished hide fade leaves the content
                // at 0.
                if (bean.isHiddenInList()) {
                    holder.hideCover.setAlpha(1f);
                    holder.hideCover.setVisibility(View.VISIBLE);
                    holder.fullLayout.setVisibility(View.GONE);
                } else {
                    holder.hideCover.setVisibility(View.GONE);
                    holder.fullLayout.setVisibility(View.VISIBLE);
                    holder.fullLayout.setAlpha(1f);
                }

                holder.priceStatus.setVisibility(View.GONE);

                if (!bean.getBusinessLabel().equals("")) {
                    holder.likeText.setVisibility(View.VISIBLE);
                    holder.likeText.setText(" " + bean.getBusinessLabel() + " ");
                } else {
                    holder.likeText.setVisibility(View.GONE);
                }

                if (bean.isTrailerIncluded())
                    holder.trailerText.setVisibility(View.VISIBLE);
                else
                    holder.trailerText.setVisibility(View.GONE);
            }
            // Favourites screens: a reused row is closed in case it was left swiped open, and
            // listings with status sold, expired or removed keep their star at half opacity.
            if (Utility.getPendingUrl().contains("Favourites") ||
                    Utility.getPendingUrl().contains("FavMainActivity")) {
                holder.swipeLayout.close();
                if (bean.isFavourite())
                    holder.favouriteStar.setImageResource(R.drawable.fav_sel);
                else
                    holder.favouriteStar.setImageResource(R.drawable.fav_unsel);
                if (bean.getStatus().equalsIgnoreCase("sold") || bean.getStatus().equalsIgnoreCase("expired") ||
                        bean.getStatus().equalsIgnoreCase("removed"))
                    holder.favouriteStar.setAlpha(0.5f);
                else
                    holder.favouriteStar.setAlpha(1f);
            } else {
                // Search screen: the hidden eye icon takes precedence over the favourite star, and
                // the star is removed for sold, expired or removed listings.
                if (bean.isHidden())
                    holder.favouriteStar.setImageResource(R.drawable.icon_eye_hidden);
                else if (bean.isFavourite())
                    holder.favouriteStar.setImageResource(R.drawable.fav_sel);
                else
                    holder.favouriteStar.setImageResource(R.drawable.fav_unsel);

                if (bean.getStatus().equalsIgnoreCase("sold") || bean.getStatus().equalsIgnoreCase("expired") ||
                        bean.getStatus().equalsIgnoreCase("removed")) {
                    holder.favouriteStar.setVisibility(View.GONE);
                } else {
                    holder.favouriteStar.setVisibility(View.VISIBLE);
                }

                boolean isAdsEnabled = ((SearchResult) activity).isAdsEnabled();
                if (isAdsEnabled) {
                    // actualPosition counts rows from the first slot after the results. With 2
                    // result ids that slot is position 31, then 61, 91 and so on; with 20 ids the
                    // second clause cannot hold (49 is not below 34), and the third gives 49, 79,
                    // 109. Position 1 always qualifies.
                    int actualPosition = position - (SearchResult.searchResultIds.size() + 29);
                    // Banner slots: the second row, right after the search results, then every 30 rows
                    if (position == 1 || (SearchResult.searchResultIds.size() + 29 < 34 && SearchResult.searchResultIds.size() + 29 == position) || (position > 34 && actualPosition % 30 == 0)) {
                        // Row 1 uses the activity's shared parade banner instead of a cached one.
                        // At activity adStatus 22 it is moved into this row, with detachAdBanner
                        // called first because a View can have only one parent; at 33 it is asked
                        // to load again without being added.
                        if (position == 1 && holder.adSpaceLayout.getChildCount() == 0) {
                            if (((SearchResult) activity).adStatus == 22) {
                                ((SearchResult) activity).detachAdBanner();
                                holder.adSpaceLayout.addView(((SearchResult) activity).getParadeAdView());
                                holder.adSectionLayout.setVisibility(View.VISIBLE);
                                holder.adSpaceLayout.setVisibility(View.VISIBLE);
                            } else if (((SearchResult) activity).adStatus == 33) {
                                BannerAdView adView = (BannerAdView) ((SearchResult) activity).getParadeAdView();
                                adView.loadAd();
                            }
                        } else if (position == 1 && holder.adSpaceLayout.getChildCount() == 1) {
                            if (((SearchResult) activity).paused) {
                                if (holder.adSpaceLayout != null && holder.adSpaceLayout.getChildCount() > 0) {
                                    if (holder.adSpaceLayout.getChildAt(0) instanceof BannerAdView) {
                                        BannerAdView adView = (BannerAdView) holder.adSpaceLayout.getChildAt(0);
                                        adView.loadAd();
                                        ((SearchResult) activity).paused = false;
                                    }
                                }
                            }
                        } else if ((SearchResult.searchResultIds.size() + 29 < 34 && SearchResult.searchResultIds.size() + 29 == position) || (position > 34 && actualPosition % 30 == 0)) {
                            // Marks the bean so a later non-slot bind of this bean leaves its ad
                            // container in place.
                            bean.setAdSlot(true);
                            // Status 22 without a cached banner resets to 11 and rebinds, so the
                            // 11 branch below creates a fresh one.
                            if (bean.getAdStatus() == 22) {
                                BannerAdView adView = (BannerAdView) adViewCache.get(position);
                                if (adView == null) {
                                    Log.e("Sandwich", "Old add null");
                                    bean.setAdStatus(11);
                                    notifyDataSetChanged();
                                } else {
                                    if (holder.adSpaceLayout.getChildCount() == 0)
                                        holder.adSpaceLayout.addView(adView);
                                    holder.adSectionLayout.setVisibility(View.VISIBLE);
                                    holder.adSpaceLayout.setVisibility(View.VISIBLE);
                                }
                            } else if (bean.getAdStatus() == 11) {
                                // A list banner is created only for an empty container: full
                                // width, wrap height, 20 px side margins, resized to fit, then
                                // loaded, given its listener, added and cached under this
                                // position.
                                if (holder.adSpaceLayout.getChildCount() == 0) {
                                    BannerAdView adView = ((SearchResult) activity).createListBanner();
                                    adView.setResizeAdToFitContainer(true);
                                    FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                                    layoutParam.setMargins(20, 0, 20, 0);
                                    adView.setLayoutParams(layoutParam);

                                    adView.loadAd();
                                    attachAdListener(adView, bean);
                                    holder.adSpaceLayout.addView(adView);
                                    adViewCache.put(position, adView);
                                    holder.adSpaceLayout.setVisibility(View.VISIBLE);
                                }
                            } else if (bean.getAdStatus() == 33) {
                                // After a failed request the cached banner is asked to load again,
                                // and attachAdListener's callbacks move the status on.
                                BannerAdView adView = (BannerAdView) adViewCache.get(position);
                                if (adView != null)
                                    adView.loadAd();
                            }
                        }
                    } else {
                        // Non-slot rows drop any banner a reused view still holds, unless the bean
                        // was marked as an ad slot.
                        if (!bean.isAdSlot()) {
                            holder.adSpaceLayout.removeAllViews();
                            holder.adSectionLayout.setVisibility(View.GONE);
                            holder.adSpaceLayout.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            setupItemListeners(holder, bean);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Creates a row view and its viewholder. Views are looked up only for the three handled
     * screens, so for any other pending URL the holder's fields stay null.
     */
    @Override
    public View generateView(int position, ViewGroup parent) {
        // With no root passed, the layout's own root layout parameters are dropped and the list
        // assigns its own.
        View boatView = inflater.inflate(itemLayoutId, null);
        holder = new viewholder();

        if (Utility.getPendingUrl().contains("SearchResult") ||
                Utility.getPendingUrl().contains("Favourites") ||
                Utility.getPendingUrl().contains("FavMainActivity")) {
            holder.swipeLayout = (SwipeLayout) boatView.findViewById(R.id.swipe_layout);
            // Favourites rows swipe open in pull-out mode to reveal the delete confirmation;
            // search rows have swiping turned off.
            if (Utility.getPendingUrl().contains("FavMainActivity") || Utility.getPendingUrl().contains("Favourites")) {
                holder.swipeLayout.close();
                holder.deleteConfirmText = boatView.findViewById(R.id.tvcnfdelete);
                holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
            } else {
                holder.swipeLayout.setSwipeEnabled(false);
            }

            holder.fullLayout = (LinearLayout) boatView.findViewById(R.id.full_layout);

            // Titles, engine details, price and the update badge use Utility.fontTypeface in bold;
            // year, town and the other secondary texts use its regular style.
            holder.make = (android.widget.TextView) boatView.findViewById(R.id.make);
            holder.make.setTypeface(Utility.fontTypeface, Typeface.BOLD);

            holder.model = (android.widget.TextView) boatView.findViewById(R.id.model);
            holder.model.setTypeface(Utility.fontTypeface, Typeface.BOLD);

            holder.modelSpec = (android.widget.TextView) boatView.findViewById(R.id.tvModelSpecification);
            holder.modelSpec.setTypeface(Utility.fontTypeface, Typeface.BOLD);

            holder.engineMake = (android.widget.TextView) boatView.findViewById(R.id.engine_make);
            holder.engineMake.setTypeface(Utility.fontTypeface, Typeface.BOLD);

            holder.enginePower = (android.widget.TextView) boatView.findViewById(R.id.engine_power);
            holder.enginePower.setTypeface(Utility.fontTypeface, Typeface.BOLD);

            holder.year = (android.widget.TextView) boatView.findViewById(R.id.year);
            holder.year.setTypeface(Utility.fontTypeface);

            holder.engineYear = (android.widget.TextView) boatView.findViewById(R.id.engine_year);
            holder.engineYear.setTypeface(Utility.fontTypeface);

            holder.price = (android.widget.TextView) boatView.findViewById(R.id.price);
            holder.price.setTypeface(Utility.fontTypeface, Typeface.BOLD);

            holder.town = (android.widget.TextView) boatView.findViewById(R.id.town);
            holder.town.setTypeface(Utility.fontTypeface);

            holder.carImage = (ImageView) boatView.findViewById(R.id.carimage_small);
            holder.leftFastlaneView = (android.widget.TextView) boatView.findViewById(R.id.VWfastlaneLeftview);
            holder.bottomFastlaneView = (android.widget.TextView) boatView.findViewById(R.id.vwfastlanebtmview);
            holder.updateLogo = (android.widget.TextView) boatView.findViewById(R.id.new_update_logo);
            holder.updateLogo.setTypeface(Utility.fontTypeface, Typeface.BOLD);

            holder.progressBar = (ProgressBar) boatView.findViewById(R.id.progressbar);

            holder.favouriteStar = (ImageButton) boatView.findViewById(R.id.favouritestar);
            holder.likeText = (android.widget.TextView) boatView.findViewById(R.id.liike);
            holder.likeText.setTypeface(Utility.fontTypeface);
            holder.trailerText = (android.widget.TextView) boatView.findViewById(R.id.tvTrailerIncluded);
            holder.trailerText.setTypeface(Utility.fontTypeface);
            holder.priceStatus = (android.widget.TextView) boatView.findViewById(R.id.price_status);
            holder.priceStatus.setTypeface(Utility.fontTypeface);
            holder.adTypeName = (android.widget.TextView) boatView.findViewById(R.id.adtypenametxt);
            holder.adTypeName.setTypeface(Utility.fontTypeface);
            holder.adSpaceLayout = (LinearLayout) boatView.findViewById(R.id.wdspaceview);
            holder.adSectionLayout = (LinearLayout) boatView.findViewById(R.id.llMainDSAsection);
            holder.topBorderView = boatView.findViewById(R.id.viewSearchResultDSATopborder);
            holder.clickAdView = boatView.findViewById(R.id.rlClickDSAView);
            holder.spinnerHideOption = (MySpinner) boatView.findViewById(R.id.spnOptHideSel);
            holder.hideCover = (LinearLayout) boatView.findViewById(R.id.llhide_cover);
            holder.llUnhide = (LinearLayout) boatView.findViewById(R.id.llunhide);
        }
        // fillValues reads the holder back from this tag on every bind.
        boatView.setTag(holder);
        return boatView;
    }

    /**
     * Per-row cache of views plus the row's current position and the spinner's suppressSelection
     * flag; one exists for each row view and lives as long as that view.
     */
    class viewholder {
        int position;
        SwipeLayout swipeLayout;
        android.widget.TextView deleteConfirmText;
        LinearLayout fullLayout;
        android.widget.TextView make;
        android.widget.TextView model;
        android.widget.TextView modelSpec;
        android.widget.TextView engineMake;
        android.widget.TextView enginePower;
        android.widget.TextView year;
        android.widget.TextView engineYear;
        android.widget.TextView price;
        android.widget.TextView town;
        ImageView carImage;
        android.widget.TextView leftFastlaneView;
        android.widget.TextView bottomFastlaneView;
        ProgressBar progressBar;
        ImageButton favouriteStar;
        android.widget.TextView likeText;
        android.widget.TextView trailerText;
        android.widget.TextView priceStatus;
        android.widget.TextView adTypeName;
        android.widget.TextView updateLogo;
        MySpinner spinnerHideOption;
        LinearLayout adSpaceLayout;
        LinearLayout adSectionLayout;
        View topBorderView;
        RelativeLayout clickAdView;
        /**
         * True until the spinner's first selection callback, which is then ignored.
         */
        boolean suppressSelection = true;
        LinearLayout hideCover;
        LinearLayout llUnhide;
    }

}
