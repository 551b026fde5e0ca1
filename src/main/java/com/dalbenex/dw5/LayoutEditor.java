/*
 * Builds a bar along the bottom of the window while a layout edit session runs and removes it
 * again, wiring its buttons to native calls. show() builds the bar and attaches it to the decor
 * view, and hide() detaches it. The bar field is the state they share, so repeat calls to either
 * do nothing. Done ends the native session and then hides the bar; Reset only calls native code
 * and leaves the bar showing.
 */
package com.dalbenex.dw5;

import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The layout edit session's UI: a bar at the bottom of the screen with a drag hint, Reset and
 * Done.
 */
class LayoutEditor {
  private final DW5Activity activity;
  /**
   * Non-null exactly while the bar is attached; show and hide check it to skip repeat calls.
   */
  private View bar;

  LayoutEditor(DW5Activity activity) {
    this.activity = activity;
  }

  void show() {
    if (bar != null) return;

    LinearLayout bar = new LinearLayout(activity);
    bar.setOrientation(LinearLayout.HORIZONTAL);
    bar.setGravity(Gravity.CENTER_VERTICAL);
    bar.setPadding(dp(14), dp(7), dp(14), dp(7));
    bar.setClickable(true); // absorbs its own presses
    GradientDrawable background = new GradientDrawable();
    background.setColor(0xF00F0D0D); // near-black
    background.setCornerRadius(dp(10));
    background.setStroke(dp(2), 0xFFB8241A); // red outline
    bar.setBackground(background);

    TextView hint = new TextView(activity);
    hint.setText("DRAG A CONTROL TO MOVE IT");
    hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
    hint.setTextColor(0xFFEBB85C);
    // Width 0 with weight 1 lets the hint take whatever width the two fixed 92dp buttons leave
    // over.
    bar.addView(hint, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

    TextView reset = button("RESET");
    reset.setOnClickListener(v -> DW5Activity.nativeEditReset());
    TextView done = button("DONE");
    done.setTextColor(0xFFEBB85C);
    // Ends the native session before removing the bar. hide clears the field, so a later show
    // builds a fresh bar.
    done.setOnClickListener(
        v -> {
          DW5Activity.nativeEditEnd();
          hide();
        });
    LinearLayout.LayoutParams resetParams = new LinearLayout.LayoutParams(dp(92), dp(34));
    resetParams.setMargins(dp(8), 0, 0, 0);
    bar.addView(reset, resetParams);
    LinearLayout.LayoutParams doneParams = new LinearLayout.LayoutParams(dp(92), dp(34));
    doneParams.setMargins(dp(8), 0, 0, 0);
    bar.addView(done, doneParams);

    // Added to the decor view, bottom center.
    FrameLayout.LayoutParams lp =
        new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    lp.bottomMargin = dp(26);
    ((ViewGroup) activity.getWindow().getDecorView()).addView(bar, lp);
    // Stored only after the bar is in the decor view, which hide relies on when it asks the bar
    // for its parent.
    this.bar = bar;
  }

  void hide() {
    if (bar == null) return;
    ((ViewGroup) bar.getParent()).removeView(bar);
    bar = null;
  }

  private TextView button(String label) {
    TextView b = new TextView(activity);
    b.setText(label);
    b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
    b.setTextColor(0xFFEDE8E0);
    b.setGravity(Gravity.CENTER);
    b.setClickable(true);
    b.setFocusable(true);
    GradientDrawable g = new GradientDrawable();
    g.setColor(0xFF292423); // dark grey
    g.setCornerRadius(dp(6));
    b.setBackground(g);
    return b;
  }

  /**
   * Converts dp to pixels and rounds to the nearest pixel: at density 2.75, dp(14) gives (int)
   * (38.5 + 0.5) = 39.
   */
  private int dp(float dp) {
    return (int) (dp * activity.getResources().getDisplayMetrics().density + 0.5f);
  }
}
