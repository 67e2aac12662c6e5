// Stand-in for soulwolf's picture picker library, which no registry serves. A small working
// form: execute starts the system picker (GALLERY) or the camera (CAMERA) through the activity's
// result registry; the result copies each chosen picture into the cache directory and hands the
// files' paths to the listener. A cancelled pick reports nothing.
package net.soulwolf.image.picturelib;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import net.soulwolf.image.picturelib.listener.OnPicturePickListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Call setPictureFrom and setMaxPictureCount before execute, because deliver reads both again when
 * the result arrives. Each execute registers a launcher under the fixed key "picturelib" and
 * unregisters it on the first result. The camera path starts ACTION_IMAGE_CAPTURE without an
 * output URI, so Android returns only a small thumbnail Bitmap in the "data" extra, which is saved
 * as a JPEG at quality 90.
 */
public class PictureProcess {
    private final ComponentActivity activity;
    private PictureFrom pictureFrom = PictureFrom.GALLERY;
    private int maxPictureCount = 1;
    private OnPicturePickListener listener;
    private ActivityResultLauncher<Intent> launcher;

    public PictureProcess(ComponentActivity activity) {
        this.activity = activity;
    }

    public void setPictureFrom(PictureFrom pictureFrom) {
        this.pictureFrom = pictureFrom;
    }

    public void setMaxPictureCount(int maxPictureCount) {
        this.maxPictureCount = maxPictureCount;
    }

    public void execute(OnPicturePickListener listener) {
        this.listener = listener;
        Intent intent;
        if (pictureFrom == PictureFrom.CAMERA) {
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxPictureCount > 1);
            intent = Intent.createChooser(intent, null);
        }
        launcher = activity.getActivityResultRegistry().register("picturelib",
                new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        launcher.unregister();
                        deliver(result.getResultCode(), result.getData());
                    }
                });
        launcher.launch(intent);
    }

    /** Results arrive through the activity's result registry (see execute); nothing to do here. */
    public void onProcessResult(int requestCode, int resultCode, Intent data) {
    }

    private void deliver(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || listener == null) {
            return;
        }
        try {
            List<String> paths = new ArrayList<>();
            if (pictureFrom == PictureFrom.CAMERA) {
                Bitmap bitmap = (Bitmap) data.getParcelableExtra("data");
                File file = newCacheFile(0);
                try (OutputStream out = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                }
                paths.add(file.getAbsolutePath());
            } else {
                List<Uri> uris = new ArrayList<>();
                ClipData clip = data.getClipData();
                if (clip != null) {
                    for (int i = 0; i < clip.getItemCount() && uris.size() < maxPictureCount; i++) {
                        uris.add(clip.getItemAt(i).getUri());
                    }
                } else if (data.getData() != null) {
                    uris.add(data.getData());
                }
                for (int i = 0; i < uris.size(); i++) {
                    paths.add(copyToCache(uris.get(i), i));
                }
            }
            listener.onSuccess(paths);
        } catch (Exception e) {
            listener.onError(e);
        }
    }

    private String copyToCache(Uri uri, int index) throws Exception {
        File file = newCacheFile(index);
        try (InputStream in = activity.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return file.getAbsolutePath();
    }

    private File newCacheFile(int index) {
        return new File(activity.getCacheDir(), "picked_" + System.currentTimeMillis() + "_" + index + ".jpg");
    }
}
