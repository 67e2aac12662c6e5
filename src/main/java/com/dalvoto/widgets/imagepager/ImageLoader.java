package com.dalvoto.widgets.imagepager;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.target.Target;
import com.dalvoto.widgets.zoom.DynamicZoomControl;
import com.dalvoto.widgets.zoom.ImageZoomView;
import com.garvolix.galmetra.R;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images for ImageZoomView pages through Glide on a cached thread pool and posts the results
 * to the UI thread. Each view remembers only the URL it was last asked to show, and results for
 * any other URL are dropped.
 */
public class ImageLoader {
  
    Context context;

    ExecutorService executor;


    private class PhotoToLoad {
        public String url;
        public ImageView imageView;

        public ImageZoomView zoomView;
        public ProgressBar progressBar;

        public PhotoToLoad(String u, ImageZoomView i, ProgressBar p) {
            url = u;
            zoomView = i;
            progressBar = p;
        }
    }

    /**
     * Weak keys let views that are no longer referenced be collected. The map is synchronized
     * because it is written on the UI thread and read from worker threads.
     */
    private Map<ImageZoomView, String> viewUrls =
            Collections.synchronizedMap(new WeakHashMap<ImageZoomView, String>());

    public ImageLoader(Fragment fragment) {
        context = fragment.getContext();
        executor = Executors.newCachedThreadPool();
    }

    private void submitLoad(String url, final ImageZoomView v, ProgressBar progressBar) {
        PhotoToLoad p = new PhotoToLoad(url, v, progressBar);
        executor.submit(new PhotosLoader(p));
    }

    public void displayImage(String url, final ImageZoomView imageView, DynamicZoomControl mZoomControl, ProgressBar progressBar) {
        // The URL is recorded before the work is submitted so the worker sees it as current. A
        // later call for the same view overwrites it, which makes the earlier load stale.
        viewUrls.put(imageView, url);
        submitLoad(url,imageView,progressBar);
    }

    /**
     * Loads the bitmap on a worker thread and hands it to the UI thread.
     */
    class PhotosLoader implements Runnable {
        PhotoToLoad photoToLoad;

        PhotosLoader(PhotoToLoad photoToLoad) {
            this.photoToLoad = photoToLoad;
        }

        @Override
        public void run() {
            // return if request is stale
            if (isRequestStale(photoToLoad))
                return;
            
            Bitmap bmp = null;

            try {
                FutureTarget<Bitmap> mFutureTarget = Glide.with(context).asBitmap()
                        .load(photoToLoad.url)
                        .submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);

                // get() blocks this worker thread until Glide finishes. SIZE_ORIGINAL decodes the
                // image at full size. On any failure bmp stays null and the displayer shows the
                // failure drawable.
                bmp = mFutureTarget.get();
            }
            catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            // return if request is stale
            if (isRequestStale(photoToLoad))
                return;
            
            // create a runnable to display bitmap and execute it in UI Thread
            BitmapDisplayer bd = new BitmapDisplayer(bmp, photoToLoad);
            // The progress bar's context must be an Activity, otherwise this cast throws.
            Activity a = (Activity) photoToLoad.progressBar.getContext();
            a.runOnUiThread(bd);
        }
    }

    /**
     * Checks whether this request for view was stale.
     * This is the key to make this view reusable.
     * @param photoToLoad the request to check
     * @return true if the image request was stale
     */
    boolean isRequestStale(PhotoToLoad photoToLoad) {
        // A null result means the view was never registered or has been collected, so the request
        // counts as stale.
        String tag = viewUrls.get(photoToLoad.zoomView);
        if (tag == null || !tag.equals(photoToLoad.url))
            return true;
        return false;
    }


    /**
     * This is the UI Thread Runnable that receives a Bitmap or null if the load fails
     */
    class BitmapDisplayer implements Runnable {
        Bitmap bitmap;
        PhotoToLoad photoToLoad;

        public BitmapDisplayer(Bitmap bitmap, PhotoToLoad photoToLoad) {
            this.bitmap = bitmap;
            this.photoToLoad = photoToLoad;
        }

        /**
         * The check is repeated on the UI thread because displayImage may have run for this view
         * after this runnable was posted.
         */
        public void run() {
            // return if request is stale
            if (isRequestStale(photoToLoad))
                return;
            if (bitmap != null) {
                // if the image was fetched, set it into the intended imageview
                photoToLoad.progressBar.setVisibility(View.GONE);
                // PhotoToLoad's constructor never sets imageView, so requests built here take the
                // zoomView branch.
                if (photoToLoad.imageView != null) {
                    photoToLoad.imageView.setVisibility(View.VISIBLE);
                    photoToLoad.imageView.setImageBitmap(bitmap);
                }else {
                    photoToLoad.zoomView.setVisibility(View.VISIBLE);
                    photoToLoad.zoomView.setImage(bitmap);
                }
            }
            else {
                // display the failure drawable instead of an image
                photoToLoad.progressBar.setVisibility(View.GONE);
                if (photoToLoad.imageView != null) {
                    photoToLoad.imageView.setVisibility(View.VISIBLE);
                    photoToLoad.imageView.setImageBitmap(BitmapFactory.
                            decodeResource(context.getResources(),R.drawable.uncheckbox));
                }else{
                    photoToLoad.zoomView.setVisibility(View.VISIBLE);
                    photoToLoad.zoomView.setImage(BitmapFactory.
                            decodeResource(context.getResources(),
                                    R.drawable.uncheckbox));

                }
            }
        }
    }
}
