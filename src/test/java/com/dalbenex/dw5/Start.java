package com.dalbenex.dw5;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: DW5Activity started as Android's launcher starts it, under Robolectric, with shared
 * storage present; prints what then shows on screen. -Dcalls=showSettings,beginLayoutEdit,
 * showToast:TEXT makes the calls that the native game makes, in turn, printing the screen after
 * each. Run by `mvn -q test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

  @Test
  public void start() {
    ShadowEnvironment.addExternalDir("primary");
    DW5Activity activity =
        Robolectric.buildActivity(DW5Activity.class).create().start().resume().visible().get();
    print(activity);
    for (String call : System.getProperty("calls", "").split(",")) {
      if (call.isEmpty()) continue;
      System.out.println("> " + call);
      if (call.equals("showSettings")) {
        activity.showSettings();
      } else if (call.equals("beginLayoutEdit")) {
        activity.beginLayoutEdit();
      } else if (call.startsWith("showToast:")) {
        DW5Activity.showToast(call.substring("showToast:".length()));
      }
      ShadowLooper.runMainLooperOneTask();
      print(activity);
    }
  }

  /** Prints the texts of the activity's window, of the dialog over it and of the last toast. */
  private static void print(DW5Activity activity) {
    StringBuilder screen = new StringBuilder();
    texts(activity.getWindow().getDecorView(), screen);
    Dialog dialog = ShadowDialog.getLatestDialog();
    if (dialog != null && dialog.isShowing()) texts(dialog.getWindow().getDecorView(), screen);
    if (ShadowToast.getLatestToast() != null) {
      screen.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
    }
    System.out.print(screen);
  }

  private static void texts(View view, StringBuilder screen) {
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      screen.append(((TextView) view).getText()).append('\n');
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), screen);
    }
  }
}
