/*
 * Static helpers for runtime permissions. hasPermissions tests a set of permissions.
 * showPermissionDialog uses buildMessage to list a localized reason for each permission and offers
 * to open this app's system settings page. Three public request codes and a protected array of
 * five permissions are declared for use by other code.
 */
package com.galmetra.main;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.garvolix.galmetra.R;
import com.rey.material.app.Dialog;
import com.rey.material.app.SimpleDialog;

/**
 * A utility class to check permission
 *
 */
public class CheckPermission {


    /**
     * The three codes are distinct, so a permission result can be matched to its request by code.
     */
    public static int locationRequestCode = 707;
    public static int storageRequestCode = 407;
    public static int cameraRequestCode = 207;

    /**
     * READ_EXTERNAL_STORAGE appears here but has no reason line in buildMessage.
     */
    protected static String[] permissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.CAMERA};


    /**
     * Adds one newline-prefixed line per recognized permission, in the order given.
     * READ_EXTERNAL_STORAGE and any permission not listed add nothing, and duplicates add repeated
     * lines. Example: {CAMERA, READ_EXTERNAL_STORAGE} yields "\n" followed by the perm_camera
     * text.
     */
    private static  String buildMessage(Activity activity, String[] permissions){
        String permissionRequiredFors="";
        for (int i=0;i<permissions.length;i++){

            if (Manifest.permission.CAMERA.equalsIgnoreCase(permissions[i])){
                permissionRequiredFors+='\n'+activity.getString(R.string.perm_camera);
            }
            else if (Manifest.permission.CALL_PHONE.equalsIgnoreCase(permissions[i])){
                permissionRequiredFors+='\n'+activity.getString(R.string.perm_phone);
            }
            else if (Manifest.permission.ACCESS_FINE_LOCATION.equalsIgnoreCase(permissions[i])){
                permissionRequiredFors+='\n'+activity.getString(R.string.perm_location);
            }
            else if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equalsIgnoreCase(permissions[i])){
                permissionRequiredFors+='\n'+activity.getString(R.string.perm_storage);
            }
        }

        return permissionRequiredFors;
    }

    /**
     * The message is the go_setpermission text followed directly by the reason lines; each of
     * those starts with a newline, so each reason sits on its own line.
     */
    public static void showPermissionDialog(final Activity activity, String[] permissions){

        SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialogLight);
        String permissionsFor = buildMessage(activity, permissions);
        builder.message(activity.getResources().getString(R.string.go_setpermission)+permissionsFor)
                .title(activity.getResources().getString(R.string.galmetra))
                .positiveAction(activity.getResources().getString(R.string.gotosetg))
                .negativeAction(activity.getResources().getString(R.string.cancel));
       final Dialog dialog = builder.build(activity);
        dialog.negativeActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.positiveActionClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // Opens the system app-details screen for this package, where permissions can be
                // granted by hand. NEW_TASK allows starting it from the given activity, and
                // NO_HISTORY with EXCLUDE_FROM_RECENTS keep it out of the back stack and recents
                // once the user leaves it.
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                activity.startActivity(intent);
            }

        });


        dialog.show();
    }

    /**
     * Returns false at the first permission not granted. A null context, a null array or no
     * permissions at all returns true without any check.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission)
                        != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

}
