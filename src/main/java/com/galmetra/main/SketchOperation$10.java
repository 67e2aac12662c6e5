package com.galmetra.main;

import android.view.View;

import com.rey.material.app.Dialog;

/**
 * Dismisses its dialog. The dialog field must be set before any click.
 */
class SketchOperation$10 implements View.OnClickListener {
   Dialog dialog;
   @Override
   public void onClick(View view) {
      this.dialog.dismiss();
   }
}
