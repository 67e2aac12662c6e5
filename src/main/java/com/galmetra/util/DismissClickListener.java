/*
 * Click handler that dismisses whatever dialog the adapter's shared dialog field holds.
 */
package com.galmetra.util;

import android.view.View;

class DismissClickListener implements View.OnClickListener {
    OwnAdsAdapter adapter;

    @Override
    public void onClick(View view) {
        adapter.dialog.dismiss();
    }
}
