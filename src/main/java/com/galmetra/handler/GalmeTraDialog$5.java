package com.galmetra.handler;

/**
 * Runnable that moves the min wheel to its first entry. dialog must be set before run.
 */
class GalmeTraDialog$5 implements Runnable {
  GalmeTraDialog dialog;
  
  @Override
  public void run() {
    dialog.minWheel.setSelection(0);
  }
}
