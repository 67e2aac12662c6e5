/*
 * Confirm handler for an asking-price dialog: a non-blank entry is stored in adInfo.imageUrl, the
 * adapter's shared dialog is dismissed, and AsyncActionOnMyAd runs with activateCode. A blank
 * entry, or no network, only shows a toast.
 */
package com.galmetra.util;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.galmetra.models.BoatObjBean;
import com.galmetra.models.MarkAdInfo;
import com.garvolix.galmetra.R;
import com.rey.material.widget.EditText;

class PriceConfirmClickListener implements View.OnClickListener {
    /**
     * Every field must be assigned before the first click. adapter.dialog is read at click time,
     * so the dismiss acts on the dialog stored there last.
     */
    EditText priceInput;
    MarkAdInfo adInfo;
    OwnAdsAdapter adapter;
    BoatObjBean boat;
    OwnAdsAdapter.viewholder holder;

    @Override
    public void onClick(View view) {
        String ask_price = priceInput.getText().toString();
        if (ask_price.trim().length() > 0) {
            adInfo.imageUrl = ask_price;
            if (InternetConnectionChangeReceiver.isNetworkAvailable(adapter.activity)) {
                adapter.dialog.dismiss();
                adapter.new AsyncActionOnMyAd(adapter.activity, adapter.activateCode, adInfo, holder, boat).execute();
            } else {
                Context context = adapter.activity;
                Toast.makeText(context, context.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
            }
        } else {
            Context context = adapter.activity;
            Toast.makeText(context, context.getResources().getString(R.string.erranswerblank), Toast.LENGTH_SHORT).show();
        }

    }
}
