package com.galmetra.main;

import com.rey.material.app.DialogFragment;
import com.rey.material.app.SimpleDialog;

/**
 * A builder whose two overrides only pass through to the superclass.
 */
class SketchOperation$8 extends SimpleDialog.Builder {
   @Override
   public void b(DialogFragment fragment) {
      super.b(fragment);
   }

   @Override
   public void f(DialogFragment fragment) {
      super.f(fragment);
   }
}
