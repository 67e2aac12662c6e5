/*
 * Full-screen activity that pages through image URLs passed in the launching intent, wrapping the
 * page adapter in InfinitePagerAdapter so swiping loops when there is more than one image. Each
 * page is an ImageFragment that loads its URL through ImageLoader into a pinch-zoomable view. A
 * page-change listener keeps the shared currentPosition and realIndex fields, the "n / total"
 * counter and the share button's tag in step with the visible page. The share button reads that
 * tag, and downloadAndShare fetches the image with Glide, writes it to the cache directory and
 * offers it through a FileProvider URI.
 */
package com.dalvoto.widgets.imagepager;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.target.Target;
import com.dalvoto.widgets.zoom.DynamicZoomControl;
import com.dalvoto.widgets.zoom.ImageZoomView;
import com.dalvoto.widgets.zoom.PinchZoomListener;
import com.galmetra.main.CheckPermission;
import com.galmetra.util.BaseFragmentActivity;
import com.galmetra.util.Log;
import com.galmetra.util.Utility;
import com.garvolix.galmetra.R;

import java.io.File;
import java.io.FileOutputStream;

public class ImageViewPager extends BaseFragmentActivity{
	
	/**
	 * Public field that no code shown here reads or writes.
	 */
	public int pageOffset=0;
	
	ImageView shareImageView;

	/**
	 * repeatFactor is 2 when onCreate has doubled the URL array and 1 otherwise, so imageCount /
	 * repeatFactor is always the number of distinct images.
	 */
	int imageCount,startIndex,currentPosition,realIndex,repeatFactor=1;
	String imagesFrom="";
	String[] imageUrls;
	ViewPager viewPager;
	TextView  doneButton, counterView;
	ImageButton prevButton, nextButton;
	Context context;

	/**
	 * True until the first onPageScrolled callback has run showPage for the start page.
	 */
	boolean initialPageHandled;

	private void downloadAndShare(final String url){
		// onPreExecute shows a blocking dialog on the UI thread, doInBackground only fetches, and
		// onPostExecute does the file write and share back on the UI thread.
		new AsyncTask<Void,Void,Void>(){
			Bitmap bitmap = null;
			Dialog progressDialog;

			@Override
			protected Void doInBackground(Void... params){
				try{

					FutureTarget<Bitmap> mFutureTarget = Glide.with(context).asBitmap()
							.load(url)
							.submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);

					// Blocks this background thread until Glide finishes decoding at the source's
					// full size; any failure is caught below and leaves bitmap null.
					bitmap = mFutureTarget.get();

				}
				catch (Exception e){
					e.printStackTrace();
				}

				return null;
			}
			@Override
			protected void onPostExecute(Void aVoid){
				// The dismiss is skipped when the activity is already finishing.
				if(progressDialog!=null && !ImageViewPager.this.isFinishing()){
					progressDialog.dismiss();
				}
				Uri uri = null;

				if(bitmap != null) {
					// A millisecond timestamp name gives each share its own file, so a pending
					// share from an earlier tap is not overwritten.
					File imagePath = new File(context.getCacheDir(), System.currentTimeMillis() + ".jpg");
					Log.info("Directory path: ", imagePath.getAbsolutePath());

					try {
						FileOutputStream stream = new FileOutputStream(imagePath);
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
						stream.close();
						// The content URI's authority comes from a string resource and must match
						// a FileProvider declared by the app for the cache directory.
						uri = FileProvider.getUriForFile(ImageViewPager.this, getString(R.string.file_provider_authority), imagePath);

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// A null URI covers both a failed download and a failed write or URI lookup, and
				// both end in the same toast.
				if(uri != null) {
					Intent shareIntent = new Intent();
					shareIntent.setAction(Intent.ACTION_SEND);
					shareIntent.putExtra(Intent.EXTRA_STREAM,
							uri);
					shareIntent.setType("image/*");
					shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					startActivity(Intent.createChooser(shareIntent, "Share Image"));
				}
				else {
					Toast.makeText(ImageViewPager.this, getString(R.string.imagenotavail), Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			protected void onPreExecute(){
				super.onPreExecute();
				progressDialog = new Dialog(ImageViewPager.this,com.rey.material.R.style.Material_App);
				progressDialog.setContentView(R.layout.transloading);
				progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
		}.execute();
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        // The window feature request has to come before setContentView, and Android throws if it
        // comes after.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.imageviewpager);
        startIndex = ((Integer) getIntent().getExtras().get("currentimage"));
        imageUrls = ((String[]) getIntent().getExtras().get("imgUrls"));
		initialPageHandled = true;
		if(getIntent().getExtras().get("imagesFrom")!=null && getIntent().getExtras().get("imagesFrom").toString().trim().length()>0)
			imagesFrom = ((String)getIntent().getExtras().get("imagesFrom"));
        // Any length under 4 other than 1 is doubled, so two or three URLs become four or six. For
        // example, [a, b, c] becomes [a, b, c, a, b, c].
        if (imageUrls.length < 4 && imageUrls.length != 1) {

			String [] imageUrls2;
			
			imageUrls2 = new String[imageUrls.length * 2];

			for (int i = 0; i < 2; i++) {
				for (int j = 0; j < imageUrls.length; j++) {
					imageUrls2[j + i * imageUrls.length] = imageUrls[j];
				}
			}
			imageUrls = imageUrls2;
			repeatFactor = 2;
		}
		imageCount = imageUrls.length;
		Log.e("Total length of Imageview pager",""+imageCount);
	    doneButton = (TextView) findViewById(R.id.valmis);
		doneButton.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	            finish();
	        }
	    });	            
        prevButton = (ImageButton) findViewById(R.id.imagePrev);
        nextButton = (ImageButton) findViewById(R.id.imageNext);
        shareImageView = (ImageView) findViewById(R.id.ivShrImage);


		context = this;

		// A single image gets the plain adapter and no navigation bar; any other count is wrapped
		// so paging wraps around.
		if(imageCount == 1) {

			FragmentStatePagerAdapter adapter = new ImageAdapter(getSupportFragmentManager());
		    viewPager = (ViewPager) findViewById(R.id.viewPager);
		    viewPager.setAdapter(adapter);
			findViewById(R.id.llNavFullImg).setVisibility(View.GONE);
		}else{
			InfinitePagerAdapter wrapperAdapter = new InfinitePagerAdapter(new ImageAdapter(getSupportFragmentManager()));
			viewPager = (ViewPager) findViewById(R.id.viewPager);
			viewPager.setOffscreenPageLimit(1);
			viewPager.setAdapter(wrapperAdapter);
		}

		((InfiniteViewPager) viewPager).setCurrentItem(startIndex);
		currentPosition = ((InfiniteViewPager) viewPager).getCurrentItem();


        counterView = (TextView) findViewById(R.id.imagecounter);
        // Shows startIndex within the distinct images. With three URLs doubled to six and
        // startIndex 4, this reads "2 / 3".
        counterView.setText(Html.fromHtml("<b>" + (startIndex % (imageCount/repeatFactor) + 1) + "</b>")
        		+" "+Html.fromHtml("<b>/</b>")+" "+Html.fromHtml("<b>" + imageCount/repeatFactor + "</b>"));
		counterView.setTypeface(Utility.fontTypeface, Typeface.BOLD);
		counterView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        prevButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		// Both arrow buttons step one position from currentPosition, which the page
        		// listener keeps current.
        		int i= currentPosition - 1;
        		if (imageCount == 1)
        			return;
				((InfiniteViewPager) viewPager).setOldCurrentItem(i);
        	}
        });	            
        nextButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		int i= currentPosition + 1;
        		if (imageCount == 1)
        			return;
				((InfiniteViewPager) viewPager).setOldCurrentItem(i);
        	}
        });

		shareImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The tag holds the URL that showPage stored for the visible page.
				String imageUrl=""+v.getTag();
				downloadAndShare(imageUrl);
			}
		});
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
        	private void showPage(int position){
				currentPosition = position;
				// Maps a pager position back to a distinct image. With three URLs doubled to six,
				// position 7 gives 7 % 3 = 1, so the counter shows "2 / 3". Because the doubled
				// array repeats the original order, imageUrls[1] is the original second URL.
				realIndex = position % (imageCount/repeatFactor);
				Log.e("current",""+realIndex);

				counterView.setText(Html.fromHtml("<b>" + (realIndex + 1) + "</b>")+" "+Html.fromHtml("<b>/</b>")+" "+Html.fromHtml("<b>" + imageCount/repeatFactor + "</b>"));
				counterView.setTypeface(Utility.fontTypeface, Typeface.BOLD);
				counterView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				shareImageView.setTag(""+imageUrls[realIndex]);

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Gives the start page its share tag, since the setCurrentItem call in onCreate
				// ran before this listener was added.
				if (initialPageHandled) {
					showPage(position);
					initialPageHandled = false;
				}
			}

            @Override
			public void onPageSelected(int position) {
				showPage(position);
            }            

			public void onPageScrollStateChanged(int state) {


			}
        });     
        
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults){
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Results are checked in order, and the first denied permission ends the handling. A
		// denial where no rationale should be shown opens CheckPermission's dialog, and any other
		// denial shows a toast.
		if (requestCode == CheckPermission.storageRequestCode) {
				for (int i = 0; i < grantResults.length; i++) {
					if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
						continue;
					} else if (!shouldShowRequestPermissionRationale(permissions[i])){ // Denied with "never ask again"
						CheckPermission.showPermissionDialog(ImageViewPager.this, permissions);
						return;
					}else{ // Denied
						Toast.makeText(ImageViewPager.this, getResources().getString(R.string.no_permission), Toast.LENGTH_LONG).show();
						return;
					}
				}
				// With every permission granted, the share is retried once with the URL tagged on
				// the share button.
				if (grantResults.length > 0) {
					try {
						String imageUrl="" + (findViewById(R.id.ivShrImage)).getTag();
						downloadAndShare(imageUrl);
					}catch(Exception e){
						e.printStackTrace();
					}
				}
		}
	}


	@Override
	public void onStart() {
		super.onStart();
	}

    /**
     * Each page receives the whole URL array plus its own index and picks its URL from the array.
     */
    public ImageFragment createPageFragment(int index, String[] queryCollection) {
		ImageFragment fragment = new ImageFragment();
		Bundle args = new Bundle();
		args.putInt("args", index);
		args.putStringArray("query",queryCollection);
		args.putString("imagesFrom",imagesFrom);
		fragment.setArguments(args);
		Log.e("IF",""+index);
		return fragment;
	}

	public static class ImageFragment extends Fragment {
    	
    	
    	DynamicZoomControl mZoomControl;
		PinchZoomListener mPinchZoomListener;
		ImageZoomView mZoomView;
		public ProgressBar progressBar;
		ImageLoader imageLoader;
		String[] urls;
		int argIndex;
		String sourceName;

		/**
		 * Runs after onCreateView, so mZoomView and progressBar are already bound from the
		 * inflated layout.
		 */
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			argIndex = getArguments() != null ? getArguments().getInt("args") : 0;
			urls =  (String[]) (getArguments() != null ? getArguments().getStringArray("query") :0);
			sourceName=  getArguments() != null ? getArguments().getString("imagesFrom") : "";

			mZoomControl = new DynamicZoomControl();
			
			mPinchZoomListener = new PinchZoomListener(getActivity().getApplicationContext());
	    	mPinchZoomListener.setZoomControl(mZoomControl);
	    	mZoomView.setOnTouchListener(mPinchZoomListener);
	    	// Wires the view and control to one shared zoom state, then starts centred (pan 0.5,
	    	// 0.5) at zoom 1 and notifies observers so the view applies it.
	    	mZoomView.setZoomState(mZoomControl.getZoomState());
	    	mZoomControl.setAspectQuotient(mZoomView.getAspectQuotient());
	    	mZoomControl.getZoomState().setPanX(0.5f);
	    	mZoomControl.getZoomState().setPanY(0.5f);
	    	mZoomControl.getZoomState().setZoom(1.0f);
	    	mZoomControl.getZoomState().notifyObservers();
	    	
			imageLoader=new ImageLoader(this);

			// The zoom view stays hidden while the progress bar shows; ImageLoader's UI-thread
			// displayer reveals it with the image or the failure drawable.
			mZoomView.setVisibility(View.GONE);
			imageLoader.displayImage(urls[argIndex],mZoomView,mZoomControl,progressBar);
		}
        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
             View v = inflater.inflate(R.layout.imagefragment, null);
             mZoomView=(ImageZoomView)v.findViewById(R.id.imageView);
			 progressBar = ((ProgressBar)v.findViewById(R.id.progress_bar));
             return v;
        }
	}

	public class ImageAdapter extends FragmentStatePagerAdapter {
		public ImageAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

        @Override
        public int getCount() {
        	// Counts the doubled array as well, so when wrapped, the infinite adapter's modulo
        	// runs over every copy.
        	return imageCount;
        }

        @Override
		public Fragment getItem(int position) {
			return createPageFragment(position,imageUrls);
		}
	}       
}
