/*
 * Base activity that gives subclasses two ways to obtain an image file path: camera capture into a
 * cache-directory file, and a gallery picker. launchCamera builds a timestamped JPEG file, wraps
 * it in a URI, stores it in photoUri and starts the camera through the caller's launcher. photoUri
 * is saved and restored with the instance state, so it survives recreation while the camera is
 * open. getPickedFilePath then turns the result into an absolute path: request code 111 reads the
 * media DATA column, and code 333 finds the captured file by name. pickImage passes its arguments
 * on to startPicker, which runs a PictureProcess over the gallery.
 */
package com.galmetra.main;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.galmetra.util.Log;
import com.garvolix.galmetra.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.soulwolf.image.picturelib.PictureFrom;
import net.soulwolf.image.picturelib.PictureProcess;
import net.soulwolf.image.picturelib.listener.OnPicturePickListener;

public class BaseCompatActivity extends AppCompatActivity {

    PictureProcess pictureProcess;
    /**
     * Set by launchCamera and restored in onRestoreInstanceState; code 333 of getPickedFilePath
     * dereferences it, so that path needs a camera launch or a restored value first.
     */
    Uri photoUri;

    private File createImageFile(Context context) {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
                Locale.US).format(new Date());
        String imageFileName = "JPG_" + timeStamp + "_";
        File storageDir = context.getCacheDir();

        return new File(storageDir, imageFileName + ".jpg");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        try {
            super.onRestoreInstanceState(savedInstanceState);
            // The try catches any failure in the restore; if the super call throws, photoUri keeps
            // its current value.
            photoUri = savedInstanceState.getParcelable("file_uri");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable("file_uri", photoUri);
    }

    protected void launchCamera( ActivityResultLauncher<Intent> launcher) {


        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile(this);
            } catch (Exception ex) {
                ex.printStackTrace();
                // Error occurred while creating the File
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    photoUri = Uri
                            .fromFile(photoFile);
                } else {
                    photoUri = FileProvider
                            .getUriForFile(
                                    this,
                                    getString(R.string.file_provider_authority),
                                    photoFile);


                }



                // The camera writes the full image to photoUri, and getPickedFilePath later finds
                // it again in the cache directory by file name.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // If no camera app resolves the intent or the file cannot be made, the method
                // returns without launching anything or telling the user.
                launcher.launch(takePictureIntent);

            }
        }
    }

    protected void pickImage(int pickImageChooserCode, OnPicturePickListener pickListener) {
        // The chooser code is passed on unchanged and becomes the picker's maximum picture count.
        startPicker(pickImageChooserCode, pickListener);
    }

    String getPickedFilePath(int requestCode, Intent data) {

        File file;
        String test = "";

        // Code 111 expects a URI in data and reads its MediaStore DATA column; a null cursor, no
        // rows or a missing column leave the path empty.
        if (requestCode == 111 && data != null) {

            Uri uri = data.getData();

            // Look up the file path of the picked image
            String[] filePathColumn = { MediaStore.Images.Media.DATA };
            Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
            if( cursor!=null ) {
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                if (cursor.moveToFirst() && columnIndex >= 0) {
                    test = cursor.getString(columnIndex);
                }
                Log.e("File Path:", "" + test);
                cursor.close();
            }


        }
        else if(requestCode == 333)
        {

            // Uses the URI's last segment as the file name and expects the capture directly in the
            // cache directory; a missing or zero-length file counts as a failed pick.
            String fileName = this.photoUri.getLastPathSegment();

            File cacheDir = getCacheDir();

            file = new File(cacheDir, fileName);

            if(file.exists() && file.length()!=0) {
                test = file.getAbsolutePath();
            }
            else {
                Toast.makeText(this, getString(R.string.pickFailed), Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // Other codes, and code 111 without data, show the failure toast.
            Toast.makeText(this, getString(R.string.pickFailed), Toast.LENGTH_LONG).show();
        }


        // The result is never null; every failure returns an empty string.
        return test;


    }

    public void startPicker(int code,OnPicturePickListener processPicListener) {
        pictureProcess = new PictureProcess(this);
        pictureProcess.setPictureFrom(PictureFrom.GALLERY);
        // The code argument sets how many pictures the picker allows.
        pictureProcess.setMaxPictureCount(code);
        pictureProcess.execute(processPicListener);
    }
}
