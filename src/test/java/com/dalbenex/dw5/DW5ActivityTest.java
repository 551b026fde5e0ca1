/*
 * Checks DW5Activity under Robolectric: how it sets up the window at start, where it looks for a
 * game, the dialogs about game files and storage access, toasts sent from other threads, and how
 * pad input is split between SDL and the native methods. Each test resets the GameLibrary shadow
 * and adds a primary external volume, then starts the activity through launch(). It then reads
 * what the shadows recorded: dialogs, toasts, started intents, and the settings, keys and axes
 * GameLibrary keeps. GameLibrary's fields are static and outlive a single test, so the reset has
 * to come before every launch.
 */
package com.dalbenex.dw5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import libmain.GameLibrary;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DW5ActivityTest {

  /**
   * Runs before every test, because GameLibrary's static fields keep values from earlier tests in
   * the same process. The external dir gives Environment.getExternalStorageDirectory() a primary
   * volume that the activity can search and write.
   */
  @Before
  public void storage() {
    GameLibrary.reset();
    ShadowEnvironment.addExternalDir("primary");
  }

  /**
   * Drives the lifecycle up to a visible window, so creation, resume and the first window setup
   * have all run before a test looks.
   */
  private static ActivityController<DW5Activity> launch() {
    return Robolectric.buildActivity(DW5Activity.class).create().start().resume().visible();
  }

  /**
   * Marks the all-files app op as errored for this uid and package, which the activity treats as
   * no storage access. The package string must be the app's own, or the mode applies to nothing.
   */
  private static void denyStorage() {
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class))
        .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(),
            "com.dalbenex.dw5", AppOpsManager.MODE_ERRORED);
  }

  /**
   * Returns the latest dialog only while it is still showing, so a dismissed dialog counts as
   * none.
   */
  private static AlertDialog shownDialog() {
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    return dialog != null && dialog.isShowing() ? dialog : null;
  }

  /**
   * Reads the title through the shadow, since AlertDialog has no getter for it.
   */
  private static String title(AlertDialog dialog) {
    return shadowOf(dialog).getTitle().toString();
  }

  @Test
  public void startLoadsSdlLaysOutUnderCutoutAndHidesBars() {
    DW5Activity activity = launch().get();
    // SDLActivity's onCreate fills loaded in the order it loads the libraries, so this also checks
    // that SDL3 comes before main.
    assertEquals(Arrays.asList("SDL3", "main"), activity.loaded);
    assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS,
        activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
    // The start creates an assets folder under the app's own external files dir.
    assertTrue(new File(activity.getExternalFilesDir(null), "assets").isDirectory());
    assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
        activity.getWindow().getInsetsController().getSystemBarsBehavior());

    // Gaining focus clears a forced-not-fullscreen flag straight away.
    int forced = WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
    activity.getWindow().addFlags(forced);
    activity.onWindowFocusChanged(true);
    assertEquals(0, activity.getWindow().getAttributes().flags & forced);

    activity.getWindow().addFlags(forced);
    activity.getWindow().getDecorView().dispatchApplyWindowInsets(
        new WindowInsets.Builder().setVisible(WindowInsets.Type.statusBars(), true).build());
    // Insets that report visible status bars also clear the flag, but only from a posted task, so
    // the flag is still set right after dispatch.
    assertTrue((activity.getWindow().getAttributes().flags & forced) != 0);
    ShadowLooper.idleMainLooper();
    assertEquals(0, activity.getWindow().getAttributes().flags & forced);
  }

  @Test
  public void gameFoundInEachPlaceShowsNoDialog() throws Exception {
    // There are three places a game can be: default.xbe in the app's assets folder, GAME.ISO at
    // the top of a DW5 folder on shared storage, and game.iso in that folder's assets subfolder.
    File assets = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "assets");
    File dw5 = new File(Environment.getExternalStorageDirectory(), "DW5");
    File[] games = {new File(assets, "default.xbe"), new File(dw5, "GAME.ISO"),
        new File(dw5, "assets/game.iso")};
    // Only one file exists during each launch, and it is deleted before the next, so each pass
    // shows that one place is searched. The path is the assertion message, so a failure names the
    // place.
    for (File game : games) {
      game.getParentFile().mkdirs();
      assertTrue(game.createNewFile());
      launch();
      assertNull(game.getPath(), shownDialog());
      assertTrue(game.delete());
    }
  }

  @Test
  public void noGameCreatesTheFolderAndTellsWhereItGoes() {
    // With no game anywhere, the start shows the "Game files" dialog and also creates the DW5
    // folder.
    launch();
    assertEquals("Game files", title(shownDialog()));
    assertTrue(new File(Environment.getExternalStorageDirectory(), "DW5").isDirectory());
  }

  /** Presses "Allow access" on the dialog shown and returns the screen that it opened. */
  private static Intent allowAccess(DW5Activity activity) {
    AlertDialog dialog = shownDialog();
    assertEquals("Storage access", title(dialog));
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Under Robolectric hiding the bars can repost itself without end: run the looper by task.
    for (int i = 0; i < 10 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
      ShadowLooper.runMainLooperOneTask();
    }
    // Taking the intent removes it from the shadow's queue, so a second call in the same test sees
    // only the screen opened after it.
    Intent screen = shadowOf(activity).getNextStartedActivity();
    // Every screen tried carries the app's package as its data URI.
    assertEquals("package:com.dalbenex.dw5", screen.getDataString());
    return screen;
  }

  @Test
  public void noStorageAccessAsksForItOnTheScreensThatExist() {
    denyStorage();
    ActivityController<DW5Activity> controller = launch();
    DW5Activity activity = controller.get();
    // Robolectric does not check for a handler by default, so the first choice, the app's
    // all-files screen, is the one started.
    assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
        allowAccess(activity).getAction());

    // A device with neither all-files screen: only the app details page resolves.
    shadowOf(activity.getApplication()).checkActivities(true);
    // The ResolveInfo is matched to the exact intent, both action and package URI, so only the app
    // details screen gets a handler.
    ResolveInfo settings = new ResolveInfo();
    settings.activityInfo = new ActivityInfo();
    settings.activityInfo.packageName = "com.android.settings";
    settings.activityInfo.name = "AppDetails";
    shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
        new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:com.dalbenex.dw5")), settings);
    // Coming back with access still denied asks again, and this time the only screen that resolves
    // is the one picked.
    controller.pause().resume();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, allowAccess(activity).getAction());
  }

  @Test
  public void notNowIsNotAskedAgain() {
    denyStorage();
    ActivityController<DW5Activity> controller = launch();
    AlertDialog dialog = shownDialog();
    // Pressing "Not now" dismisses the dialog once the looper has run.
    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    ShadowLooper.idleMainLooper();
    assertFalse(dialog.isShowing());
    controller.pause().resume();
    assertNull(shownDialog());
    // A total of one shown dialog means no other dialog, storage or game files, appeared at the
    // resume or before it.
    assertEquals(1, ShadowDialog.getShownDialogs().size());
  }

  @Test
  public void toastFromAnyThreadShowsLong() throws Exception {
    launch();
    // Calling showToast off the main thread posts the toast. It appears only after the main looper
    // idles, and it is long.
    Thread game = new Thread(() -> DW5Activity.showToast("Saved"));
    game.start();
    // Joining makes sure the post has happened before the looper runs.
    game.join();
    ShadowLooper.idleMainLooper();
    assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
  }

  @Test
  public void toastWithoutTextOrActivityShowsNothing() {
    ActivityController<DW5Activity> controller = launch();
    // A null text shows nothing, and after destroy the static call has no activity to show
    // through, so both calls produce no toast.
    DW5Activity.showToast(null);
    controller.pause().stop().destroy();
    DW5Activity.showToast("late");
    ShadowLooper.idleMainLooper();
    assertEquals(0, ShadowToast.shownToastCount());
  }

  /** Registers an input device with Android under {@code id}, reporting {@code sources}. */
  private static void device(int id, int sources) {
    InputDevice device = ShadowInputDevice.makeInputDeviceNamed("pad " + id);
    // InputDevice has no public setters, so the id and source bits are written into its private
    // fields. Events made with the same deviceId then resolve to this device.
    ReflectionHelpers.setField(device, "mId", id);
    ReflectionHelpers.setField(device, "mSources", sources);
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(InputManager.class))
        .addInputDevice(device);
  }

  /**
   * Builds a gamepad-source key event from deviceId. A repeat count of 1 marks an auto-repeat.
   */
  private static KeyEvent key(int action, int code, int repeat, int deviceId) {
    return new KeyEvent(0, 0, action, code, repeat, 0, deviceId, 0, 0,
        InputDevice.SOURCE_GAMEPAD);
  }

  /**
   * Builds a one-pointer joystick move with fixed X 0.5, RZ -1 and HAT_Y 1, plus the two trigger
   * values passed in. The expected arrays in the tests come from these values.
   */
  private static MotionEvent stick(int deviceId, float lt, float brake) {
    MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
    MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
    coords.setAxisValue(MotionEvent.AXIS_X, 0.5f);
    coords.setAxisValue(MotionEvent.AXIS_RZ, -1f);
    coords.setAxisValue(MotionEvent.AXIS_LTRIGGER, lt);
    coords.setAxisValue(MotionEvent.AXIS_BRAKE, brake);
    coords.setAxisValue(MotionEvent.AXIS_HAT_Y, 1f);
    return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
        new MotionEvent.PointerProperties[] {properties},
        new MotionEvent.PointerCoords[] {coords}, 0, 0, 1, 1, deviceId, 0,
        InputDevice.SOURCE_JOYSTICK, 0);
  }

  @Test
  public void loosePadGoesToNativeCodeWithoutRepeats() {
    // Device 7 reports only a keyboard source, so isDeviceSDLJoystick returns false and its pad
    // keys go to nativeLooseKey.
    device(7, InputDevice.SOURCE_KEYBOARD);
    ActivityController<DW5Activity> controller = launch();
    DW5Activity activity = controller.get();
    assertTrue(activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 7)));
    assertTrue(activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, 0, 7)));
    activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 1, 7));
    activity.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, 0, 7));
    // The repeated A press is dropped, leaving three messages: A down, left down and A up. Only
    // left is still held.
    assertEquals(Collections.singleton(KeyEvent.KEYCODE_DPAD_LEFT), GameLibrary.held);
    assertEquals(3, GameLibrary.keyMessages);

    assertTrue(activity.dispatchGenericMotionEvent(stick(7, 0.25f, 0.75f)));
    // Axes arrive as lx, ly, rx, ry, lt, rt, hx, hy. X 0.5 goes to lx, RZ -1 to ry and HAT_Y 1 to
    // hy. lt is 0.75, the BRAKE value, while LTRIGGER is 0.25.
    assertArrayEquals(new float[] {0.5f, 0, 0, -1, 0.75f, 0, 0, 1}, GameLibrary.axes, 0);
    // Pausing calls nativeLooseRelease once, which clears the held keys and zeroes the axes in the
    // shadow.
    controller.pause();
    assertEquals(1, GameLibrary.releases);
    assertTrue(GameLibrary.held.isEmpty());
  }

  @Test
  public void sdlJoysticksAndOtherKeysStayWithSdl() {
    // Device 8 reports gamepad and joystick, so SDL keeps both its key and its motion. Device 7 is
    // loose, but KEYCODE_A is not a pad button, so it is not sent either.
    device(8, InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK);
    device(7, InputDevice.SOURCE_KEYBOARD);
    DW5Activity activity = launch().get();
    activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 8));
    activity.dispatchGenericMotionEvent(stick(8, 1, 0));
    activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0, 7));
    assertEquals(0, GameLibrary.keyMessages);
    assertArrayEquals(new float[8], GameLibrary.axes, 0);
  }
}
