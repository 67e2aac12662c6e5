package com.galmetra.main;

import android.view.View;

/**
 * Smoothly scrolls scrollView so that the top of val$view sits at the top.
 */
class ReportAdActivity$7 implements Runnable {
   final ReportAdActivity this$0;
   final View val$view;

   ReportAdActivity$7(ReportAdActivity activity, View view) {
      this.this$0 = activity;
      this.val$view = view;
   }

   @Override
   public void run() {
      this.this$0.scrollView.smoothScrollTo(0, this.val$view.getTop());
   }
}
