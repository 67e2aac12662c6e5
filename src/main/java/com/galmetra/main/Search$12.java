package com.galmetra.main;

import android.widget.Toast;

import com.garvolix.galmetra.R;

/**
 * Shows a long toast, since 1 is Toast.LENGTH_LONG, saying no data was found. Failures are only
 * logged.
 */
class Search$12 implements Runnable {
   final Search this$0;

   Search$12(Search search) {
      this.this$0 = search;
   }

   @Override
   public void run() {
      try {
         Toast.makeText(this.this$0.getApplicationContext(), this.this$0.getResources().getString(R.string.nodatafound), 1).show();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }
}
