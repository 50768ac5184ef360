/*
 * Serves as both the click and the cancel listener of a dialog, so every button press and every
 * cancellation call run, which finishes the activity passed in; which button was pressed makes no
 * difference.
 */
package com.company.zxinglibrary.android;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Finishes the given activity when a dialog is clicked or cancelled.
 */
public final class FinishListener
    implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener{

  private final Activity activityToFinish;

  public FinishListener(Activity activityToFinish) {
    this.activityToFinish = activityToFinish;
  }

  @Override
  public final void onCancel(DialogInterface dialogInterface) {
    run();
  }

  @Override
  public final void onClick(DialogInterface dialogInterface, int i) {
    run();
  }

  private void run() {
    activityToFinish.finish();
  }

}
