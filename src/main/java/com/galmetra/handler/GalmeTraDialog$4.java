package com.galmetra.handler;

import com.wx.wheelview.widget.WheelView;

/**
 * Runnable that moves the max wheel to its last entry. dialog must be set before run.
 */
class GalmeTraDialog$4 implements Runnable {
  GalmeTraDialog dialog;
  
  @Override
  public void run() {
    WheelView wheel = dialog.maxWheel;
    wheel.setSelection(wheel.getWheelCount() - 1);
  }
}
