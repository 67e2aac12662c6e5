package com.galmetra.main;

import android.view.View;
import android.widget.Toast;

import com.galmetra.handler.Database;
import com.galmetra.util.InternetConnectionChangeReceiver;
import com.galmetra.util.Utility;
import com.garvolix.galmetra.R;
import com.rey.material.app.Dialog;
import com.rey.material.app.SimpleDialog;

import org.json.JSONObject;

/**
 * Same ad-type check as the dialog in SketchOperation, except the user is reloaded on every click
 * and the type is read from adTypes. All four fields must be set before a click.
 */
class SketchOperation$9 implements View.OnClickListener {
   String[] adTypes;
   SimpleDialog.Builder builder;
   Dialog dialog;
   SketchOperation owner;
   @Override
   public void onClick(View view) {
      if(InternetConnectionChangeReceiver.isConnected(this.owner.activity)) {
         this.dialog.dismiss();
         JSONObject permissionObj = null;

         try {
            this.owner.database = new Database(this.owner.activity);
            this.owner.database.open();
            this.owner.user = this.owner.database.getUser(Utility.getLoggedInUserId(this.owner.activity));
            // Unlike the outer check, a blank permissions string still reaches the JSONObject
            // parser. It throws, the exception is caught, and permissionObj stays null.
            if(this.owner.user.permissions != null) {
               String permissions = this.owner.user.permissions;
               if(!permissions.equalsIgnoreCase("null")) {
                  permissionObj = new JSONObject(this.owner.user.permissions);
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

         if(permissionObj != null && permissionObj.has("FR") || this.adTypes[this.builder.q()].equalsIgnoreCase(Utility.AD_TYPE_SALE) || this.adTypes[this.builder.q()].equalsIgnoreCase(Utility.AD_TYPE_OTHER)) {
            this.owner.createSketch(this.adTypes[this.builder.q()]);
         } else {
            this.owner.showNoPermissionDialog();
         }
      } else {
         Toast.makeText(this.owner.activity, this.owner.activity.getString(R.string.no_internet), 0).show();
      }

   }
}
