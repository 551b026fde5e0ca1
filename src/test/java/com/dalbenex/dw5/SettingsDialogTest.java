/*
 * Checks the settings dialog that DW5Activity.showSettings opens and the layout edit bar from
 * beginLayoutEdit, against the settings, cheats and edit state kept by GameLibrary. Each test
 * resets the shadow, launches a fresh activity and dismisses the dialog shown at start. Widgets
 * are found by label text: find walks the view tree, control takes the widget in the label's row,
 * and shown and ticked read its text and tick state. Settings are indexed by SettingsDialog's
 * constants; live gets every change, while stored gets only changes sent as active.
 */
package com.dalbenex.dw5;

import static com.dalbenex.dw5.SettingsDialog.ANISO;
import static com.dalbenex.dw5.SettingsDialog.ANTI_ALIAS;
import static com.dalbenex.dw5.SettingsDialog.FRAME_SKIP;
import static com.dalbenex.dw5.SettingsDialog.RESOLUTION;
import static com.dalbenex.dw5.SettingsDialog.VSYNC;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import libmain.GameLibrary;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The settings dialog, its cheats and the layout edit bar, as the native game opens them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsDialogTest {

  /**
   * Kept so that tests can pause and destroy the activity.
   */
  private ActivityController<DW5Activity> controller;
  private DW5Activity activity;

  @Before
  public void launch() {
    GameLibrary.reset();
    ShadowEnvironment.addExternalDir("primary");
    controller = Robolectric.buildActivity(DW5Activity.class).create().start().resume().visible();
    activity = controller.get();
    // With no game present, the start shows the "Game files" dialog. Dismissing it means a dialog
    // opened later is the latest one.
    ShadowDialog.getLatestDialog().dismiss();
  }

  /**
   * Relies on showSettings leaving a SettingsDialog as the latest dialog.
   */
  private SettingsDialog open() {
    activity.showSettings();
    return (SettingsDialog) ShadowDialog.getLatestDialog();
  }

  /** The first view in the tree under {@code root} that shows {@code text}, or null. */
  private static TextView find(View root, String text) {
    if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
      return (TextView) root;
    }
    if (root instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
        TextView found = find(((ViewGroup) root).getChildAt(i), text);
        if (found != null) return found;
      }
    }
    return null;
  }

  /** The control beside {@code label}, or with {@code at}, one of a stepper's parts. */
  private static View control(SettingsDialog dialog, String label, int... at) {
    // Takes child 1 of the label's parent row. For a stepper, that child is a group: child 0 shows
    // the value, child 1 steps back and child 2 steps forward.
    View view = ((ViewGroup) find(dialog.getWindow().getDecorView(), label).getParent())
        .getChildAt(1);
    return at.length == 0 ? view : ((ViewGroup) view).getChildAt(at[0]);
  }

  /**
   * Controls that are not TextViews, such as the resolution bar, keep their text in a private
   * field.
   */
  private static String shown(View control) {
    return control instanceof TextView
        ? ((TextView) control).getText().toString()
        : ReflectionHelpers.getField(control, "text");
  }

  /**
   * The tick is held as a Boolean tag, so a null or other tag counts as unticked.
   */
  private static boolean ticked(View box) {
    return Boolean.TRUE.equals(box.getTag());
  }

  @Test
  public void opensOnceWithEveryWidgetLoadedFromTheGame() {
    // Worked example: 55% of the 1920x1080 output is 1056x594. AA 2 shows MSAA 2X, and ASPECT 1
    // shows 16:9. HDR_AVAILABLE 0 disables the HDR box, and SCALE 120 and OPACITY 40 show as
    // percentages.
    GameLibrary.live = new int[] {55, 2, 3, 0, 1, 1, 1, 0, 0, 120, 40, 1920, 1080};
    SettingsDialog dialog = open();
    // A second call while the dialog is open does not open another one.
    activity.showSettings();
    // The "Game files" dialog that the start showed, and one settings dialog.
    assertEquals(2, ShadowDialog.getShownDialogs().size());
    View root = dialog.getWindow().getDecorView();
    for (String tab : new String[] {"GRAPHICS", "PERFORMANCE", "DISPLAY", "CONTROLS", "CHEATS"}) {
      find(root, tab).performClick();
      // After a tab is clicked, its label's grandparent must be shown.
      assertTrue(tab, ((View) find(root, tab).getParent().getParent()).isShown());
    }
    assertEquals("55% (1056x594)", shown(control(dialog, "RENDER RESOLUTION")));
    assertEquals("MSAA 2X", shown(control(dialog, "ANTI-ALIASING", 0)));
    assertEquals("GAME DEFAULT", shown(control(dialog, "ANISOTROPIC FILTERING", 0)));
    assertFalse(ticked(control(dialog, "VERTICAL SYNC")));
    assertTrue(ticked(control(dialog, "FRAME SKIP")));
    assertEquals("16:9", shown(control(dialog, "ASPECT RATIO", 0)));
    assertTrue(ticked(control(dialog, "FPS COUNTER")));
    assertFalse(control(dialog, "HDR").isEnabled());
    assertEquals("120%", shown(control(dialog, "BUTTON SIZE")));
    assertEquals("40%", shown(control(dialog, "BUTTON OPACITY")));

    int forced = WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
    activity.getWindow().addFlags(forced);
    // BACK closes the dialog and hides the bars again, which clears the forced flag.
    find(root, "BACK").performClick();
    assertFalse(dialog.isShowing());
    // Hiding the bars reposts itself under Robolectric, so the looper never idles: run by task.
    for (int i = 0; i < 10 && (activity.getWindow().getAttributes().flags & forced) != 0; i++) {
      ShadowLooper.runMainLooperOneTask();
    }
    assertEquals(0, activity.getWindow().getAttributes().flags & forced);
  }

  @Test
  public void sliderSendsWhileDraggedAndStoresOnRelease() {
    View bar = control(open(), "RENDER RESOLUTION");
    // Layout gives the bar a width, so a touch at x=40 of 190 maps to 55.
    bar.layout(0, 0, 190, 26);
    bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 40, 10, 0));
    assertEquals(55, GameLibrary.live[RESOLUTION]);
    // While the finger is down, only live changes; stored keeps the default of 100 until release.
    assertEquals(100, GameLibrary.stored[RESOLUTION]);
    assertEquals("55% (1056x594)", shown(bar));
    bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 40, 10, 0));
    assertEquals(55, GameLibrary.stored[RESOLUTION]);
  }

  @Test
  public void steppersWrapBothWaysAndStoreAnisotropyAsSamples() {
    SettingsDialog dialog = open();
    // Stepping back from OFF wraps to the last choice, MSAA 4X, which is stored as 3.
    control(dialog, "ANTI-ALIASING", 1).performClick();
    assertEquals("MSAA 4X", shown(control(dialog, "ANTI-ALIASING", 0)));
    assertEquals(3, GameLibrary.stored[ANTI_ALIAS]);
    // Stepping forward from MSAA 4X wraps to OFF.
    control(dialog, "ANTI-ALIASING", 2).performClick();
    assertEquals("OFF", shown(control(dialog, "ANTI-ALIASING", 0)));
    assertEquals(0, GameLibrary.stored[ANTI_ALIAS]);

    // Anisotropy wraps from GAME DEFAULT back to 16X. Forward twice goes through GAME DEFAULT to
    // 2X, and the sample count is what gets stored.
    control(dialog, "ANISOTROPIC FILTERING", 1).performClick();
    assertEquals("16X", shown(control(dialog, "ANISOTROPIC FILTERING", 0)));
    assertEquals(16, GameLibrary.stored[ANISO]);
    control(dialog, "ANISOTROPIC FILTERING", 2).performClick();
    control(dialog, "ANISOTROPIC FILTERING", 2).performClick();
    assertEquals("2X", shown(control(dialog, "ANISOTROPIC FILTERING", 0)));
    assertEquals(2, GameLibrary.stored[ANISO]);
  }

  @Test
  public void togglesStoreOnOffAndDefaultsReload() {
    SettingsDialog dialog = open();
    // VSYNC goes from its default 1 to 0, and FRAME_SKIP goes from 0 to 1.
    control(dialog, "VERTICAL SYNC").performClick();
    control(dialog, "FRAME SKIP").performClick();
    control(dialog, "ANTI-ALIASING", 2).performClick();
    assertEquals(0, GameLibrary.stored[VSYNC]);
    assertEquals(1, GameLibrary.stored[FRAME_SKIP]);

    // DEFAULTS resets the game's settings and reloads every widget from them.
    find(dialog.getWindow().getDecorView(), "DEFAULTS").performClick();
    assertEquals(1, GameLibrary.stored[VSYNC]);
    assertTrue(ticked(control(dialog, "VERTICAL SYNC")));
    assertFalse(ticked(control(dialog, "FRAME SKIP")));
    assertEquals("OFF", shown(control(dialog, "ANTI-ALIASING", 0)));
  }

  @Test
  public void cheatTicksLoadFromTheGameAndSendChanges() {
    // The dialog reads the cheats when it opens, and each tick is sent to the game right away.
    // Index 2 is UNLOCK ALL and index 0 is INFINITE HEALTH.
    GameLibrary.cheats[2] = true;
    SettingsDialog dialog = open();
    assertTrue(ticked(control(dialog, "UNLOCK ALL")));
    control(dialog, "UNLOCK ALL").performClick();
    control(dialog, "INFINITE HEALTH").performClick();
    assertFalse(GameLibrary.cheats[2]);
    assertTrue(GameLibrary.cheats[0]);
    assertTrue(ticked(control(dialog, "INFINITE HEALTH")));
  }

  @Test
  public void moveControlsShowsOneEditBarUntilDone() {
    SettingsDialog dialog = open();
    // MOVE CONTROLS closes the dialog and opens an edit session.
    find(dialog.getWindow().getDecorView(), "MOVE CONTROLS").performClick();
    assertFalse(dialog.isShowing());
    assertTrue(GameLibrary.editing);
    ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
    int views = decor.getChildCount();
    // A second begin while the bar is up adds no view.
    activity.beginLayoutEdit();
    assertEquals(views, decor.getChildCount());

    find(decor, "RESET").performClick();
    assertEquals(1, GameLibrary.layoutResets);
    // DONE ends the session and removes the bar.
    find(decor, "DONE").performClick();
    assertFalse(GameLibrary.editing);
    assertNull(find(decor, "RESET"));
  }

  @Test
  public void editBarGoesWithTheActivity() {
    activity.beginLayoutEdit();
    // The decor view is taken before destroy so the check can still look inside it afterwards.
    View decor = activity.getWindow().getDecorView();
    controller.pause().stop().destroy();
    assertNull(find(decor, "RESET"));
  }
}
