/*
 * Glide request listener that hides its progress bar when a request fails and when its resource is
 * ready. Both callbacks return false, so Glide still does its own handling of the target
 * afterwards. The progressBar field must be assigned before either callback runs.
 */
package com.dalvoto.widgets.imagepager;

import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

class ProgressHideListener implements RequestListener {

    ProgressBar progressBar;

    @Override
    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean isFirstResource) {
        progressBar.setVisibility(View.GONE);
        return false;
    }

    @Override
    public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
        progressBar.setVisibility(View.GONE);
        return false;
    }
}
