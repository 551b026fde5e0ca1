package com.dalbenex.dw5;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.util.Locale;

import org.libsdl.app.SDLActivity;
import org.libsdl.app.SDLControllerManager;

/**
 * The game activity on top of SDL: keeps the system bars hidden, forwards input from pads SDL
 * doesn't handle to native code, and points the user at where the game files go.
 */
public class DW5Activity extends SDLActivity {

  /**
   * Not read anywhere in this class.
   */
  static final String SHARED = "DW5";

  private static final int STORAGE_REQUEST = 17495;

  /**
   * isExternalStorageManager and the all-files-access settings screens exist only from API 30.
   */
  private static final boolean ALL_FILES_ACCESS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;

  /** The live activity, for the static entry points. */
  private static DW5Activity current;

  /**
   * One Runnable instance, so that removeCallbacks can find and drop an earlier post of it.
   */
  private final Runnable hideBars = this::hideSystemBars;

  /** The layout edit session's UI, while one is running. */
  private LayoutEditor editor;

  private AlertDialog dialog;
  /**
   * Set only by the "Not now" button. It stays set for the life of this activity instance, so the
   * access dialog is not shown again on each resume.
   */
  private boolean notNow;

  /** The settings dialog, while it is open. */
  private SettingsDialog settings;

  /** Whether we've put the permission question to the user at least once. */
  private boolean storageAsked;

  @Override
  protected String[] getLibraries() {
    // SDLActivity loads these libraries in array order, so main comes after SDL3.
    return new String[] {"SDL3", "main"};
  }

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    current = this;
    fillDisplay();

    // The app's own assets folder, one of the places the game is looked for.
    File files = getExternalFilesDir(null);
    // getExternalFilesDir returns null when shared storage isn't available; in that case the
    // folder is skipped.
    if (files != null) {
      //noinspection ResultOfMethodCallIgnored
      new File(files, "assets").mkdirs();
    }
  }

  @Override
  protected void onDestroy() {
    // A newer instance may already have set current before this one is destroyed, so clear it only
    // if it still points here.
    if (current == this) {
      current = null;
    }
    if (editor != null) {
      editor.hide();
    }
    super.onDestroy();
  }

  /** Shows a long toast on the UI thread; callable from any thread. */
  public static void showToast(String text) {
    // Take a local copy so the posted lambda keeps a non-null activity even if current changes in
    // the meantime.
    final DW5Activity at = current;
    if (at == null || text == null) return;
    at.runOnUiThread(() -> Toast.makeText(at, text, Toast.LENGTH_LONG).show());
  }

  /** Starts a layout edit session and shows its bar. */
  public void beginLayoutEdit() {
    nativeEditLayout();
    if (editor == null) {
      editor = new LayoutEditor(this);
    }
    editor.show();
    hideSystemBars();
  }

  /** Opens the settings dialog, unless it is already showing. */
  public void showSettings() {
    // May be called off the UI thread. The isShowing check keeps repeated calls from stacking
    // dialogs.
    runOnUiThread(() -> {
      if (settings != null && settings.isShowing()) return;
      settings = new SettingsDialog(this);
      // Dropping the reference on dismiss lets the next call open a fresh dialog, and the bars are
      // hidden again afterwards.
      settings.setOnDismissListener(d -> {
        settings = null;
        hideSystemBars();
      });
      settings.show();
      hideSystemBars();
    });
  }

  @Override
  protected void onResume() {
    super.onResume();
    hideSystemBars();
    askForGame();
  }

  @Override
  protected void onPause() {
    // Let go of any pad input still held before the app goes to the background.
    nativeLooseRelease();
    super.onPause();
  }

  /** Lays the window out under the display cutout. */
  private void fillDisplay() {
    Window window = getWindow();
    WindowManager.LayoutParams params = window.getAttributes();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      window.setDecorFitsSystemWindows(false);
      // LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS exists only from API 30. Older versions get
      // SHORT_EDGES.
      params.layoutInDisplayCutoutMode =
          WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
    } else {
      params.layoutInDisplayCutoutMode =
          WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }
    window.setAttributes(params);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      // Hide the bars again whenever they show up.
      window.getDecorView().setOnApplyWindowInsetsListener((v, insets) -> {
        if (insets.isVisible(WindowInsets.Type.statusBars())
            || insets.isVisible(WindowInsets.Type.navigationBars())) {
          // Inset changes can arrive in bursts, so drop any hide that is still pending and queue
          // just one.
          v.removeCallbacks(hideBars);
          v.post(hideBars);
        }
        // The insets are returned unchanged so the rest of the view tree still receives them.
        return insets;
      });
    }
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus) {
      hideSystemBars();
    }
  }

  private void hideSystemBars() {
    // While this flag is set the status bar is kept visible, so it has to be cleared before hiding
    // the bars.
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    // Before API 30 only the legacy visibility flags exist. IMMERSIVE_STICKY lets a swipe show the
    // bars briefly, and they then hide again.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
      getWindow()
          .getDecorView()
          .setSystemUiVisibility(
              View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                  | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                  | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                  | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                  | View.SYSTEM_UI_FLAG_FULLSCREEN
                  | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
      return;
    }
    getWindow().setDecorFitsSystemWindows(false);
    WindowInsetsController controller = getWindow().getInsetsController();
    if (controller != null) {
      controller.hide(WindowInsets.Type.systemBars());
      // A swipe shows the bars only transiently, without leaving the hidden state.
      controller.setSystemBarsBehavior(
          WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
  }

  /**
   * Whether the shared storage can be read: all files access on API 30 and up, otherwise the
   * read and write storage permissions.
   */
  private boolean hasStorageAccess() {
    if (ALL_FILES_ACCESS) {
      return Environment.isExternalStorageManager();
    }
    // Both permissions must be granted.
    return checkSelfPermission(READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        && checkSelfPermission(WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Looks for the game in the app's assets folder and in the shared DW5 folder. When it isn't
   * found, asks for storage access or tells the user where the game goes.
   */
  private void askForGame() {
    // onResume calls this every time, so don't open a second dialog over one that is already up.
    if (dialog != null && dialog.isShowing()) return;

    File files = getExternalFilesDir(null);
    // The app's own folder needs no storage permission, so it is checked before asking for access.
    if (files != null && hasGame(new File(files, "assets"))) return;

    if (!hasStorageAccess()) {
      // Said no already: not our screen to re-show every time the user comes back.
      if (notNow) return;
      askAllFilesAccess();
      return;
    }

    // The folder is created so the user can find it. If creating it fails, hasGame simply finds
    // nothing there.
    File dir = new File(Environment.getExternalStorageDirectory(), "DW5");
    //noinspection ResultOfMethodCallIgnored
    dir.mkdirs();
    // The game is accepted either directly in DW5 or in DW5/assets.
    if (hasGame(dir) || hasGame(new File(dir, "assets"))) return;

    tellWhereTheGameGoes();
  }

  /** Whether {@code dir} holds a default.xbe or a disc image (.iso). */
  private static boolean hasGame(File dir) {
    if (new File(dir, "default.xbe").exists()) return true;
    File[] children = dir.listFiles();
    // listFiles returns null when the folder is missing or can't be read.
    if (children == null) return false;
    for (File child : children) {
      // Case-insensitive, so ".ISO" matches as well. Locale.ROOT keeps "I" an "i" in every locale.
      if (child.getName().toLowerCase(Locale.ROOT).endsWith(".iso")) return true;
    }
    return false;
  }

  private void askAllFilesAccess() {
    dialog =
        new AlertDialog.Builder(this)
            .setTitle("Storage access")
            .setMessage(
                "DW5 Android reads the game from a DW5 folder on your phone's storage:\n"
                    + "\n/storage/emulated/0/DW5\n\n"
                    + (ALL_FILES_ACCESS
                        ? "On the next screen turn on \"Allow access to manage all files\""
                            + " for DW5 Android, then come back."
                        : "Allow DW5 Android to access your storage on the next screen."))
            .setCancelable(false)
            .setPositiveButton("Allow access", (d, which) -> openAccessSettings())
            .setNegativeButton("Not now", (d, which) -> notNow = true)
            .show();
  }

  private void tellWhereTheGameGoes() {
    dialog =
        new AlertDialog.Builder(this)
            .setTitle("Game files")
            .setMessage(
                "Copy the game into a DW5 folder on your phone's storage:\n"
                    + "\n/storage/emulated/0/DW5\n\n"
                    + "or into a DW5 folder at the top of your SD card.\n\n"
                    + "Its disc image (.iso), or default.xbe with its data files beside it."
                    + " The game starts as soon as they are there.")
            .setPositiveButton("OK", null)
            .show();
  }

  private void openAccessSettings() {
    if (!ALL_FILES_ACCESS) {
      // A denial with "Don't ask again" leaves the system dialog no way to show again: only app
      // settings can reach it then.
      if (storageAsked && !shouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE)) {
        startActivity(
            new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName())));
        return;
      }
      // shouldShowRequestPermissionRationale is false both before the first request and after
      // "Don't ask again". This flag tells those two cases apart.
      storageAsked = true;
      requestPermissions(new String[] {READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE},
          STORAGE_REQUEST);
      return;
    }
    try {
      // Fall back from the per-app all-files screen, to the general all-files list, to the app
      // details page, depending on which one the device provides.
      startActivity(
          new Intent(
              Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
              Uri.parse("package:" + getPackageName())));
    } catch (ActivityNotFoundException e) {
      try {
        startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
      } catch (ActivityNotFoundException e2) {
        startActivity(
            new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName())));
      }
    }
  }

  static native void nativeEditLayout();

  static native void nativeEditReset();

  static native void nativeEditEnd();

  static native void nativeSettingsSet(int port, int value, boolean active);

  static native int[] nativeSettings();

  static native void nativeSettingsDefaults();

  static native void nativeCheatSet(int index, boolean active);

  static native boolean[] nativeCheats();

  /** Input from pads SDL doesn't handle. */
  private static native void nativeLooseKey(int key, boolean down);

  private static native void nativeLooseAxes(float lx, float ly, float rx, float ry,
      float lt, float rt, float hx, float hy);

  private static native void nativeLooseRelease();

  /** Gamepad buttons and D-pad arrows from pads SDL doesn't handle go to native code. */
  @Override
  public boolean dispatchKeyEvent(KeyEvent ev) {
    // DPAD_UP through DPAD_RIGHT are consecutive key codes. isGamepadButton doesn't cover them.
    boolean dpad =
        ev.getKeyCode() >= KeyEvent.KEYCODE_DPAD_UP && ev.getKeyCode() <= KeyEvent.KEYCODE_DPAD_RIGHT;
    if (!KeyEvent.isGamepadButton(ev.getKeyCode()) && !dpad) {
      return super.dispatchKeyEvent(ev);
    }
    // Events from devices SDL already tracks go to super, so SDL handles them.
    if (!loose(ev, InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK)) {
      return super.dispatchKeyEvent(ev);
    }
    // Only the first press and the release are sent, not key repeats.
    if (ev.getRepeatCount() == 0) {
      // Key-up events have a repeat count of 0, so releases always get through.
      nativeLooseKey(ev.getKeyCode(), ev.getAction() == KeyEvent.ACTION_DOWN);
    }
    // Consumed here, so SDL never sees the event as well.
    return true;
  }

  /** Sticks, triggers and hat of pads SDL doesn't handle go to native code. */
  @Override
  public boolean dispatchGenericMotionEvent(MotionEvent ev) {
    // Only ACTION_MOVE carries axis positions. Everything else goes to SDL.
    if (!loose(ev, InputDevice.SOURCE_JOYSTICK)
        || ev.getActionMasked() != MotionEvent.ACTION_MOVE) {
      return super.dispatchGenericMotionEvent(ev);
    }
    nativeLooseAxes(
        ev.getAxisValue(MotionEvent.AXIS_X), ev.getAxisValue(MotionEvent.AXIS_Y),
        ev.getAxisValue(MotionEvent.AXIS_Z), ev.getAxisValue(MotionEvent.AXIS_RZ),
        Math.max(ev.getAxisValue(MotionEvent.AXIS_LTRIGGER), ev.getAxisValue(MotionEvent.AXIS_BRAKE)),
        Math.max(ev.getAxisValue(MotionEvent.AXIS_RTRIGGER),
            ev.getAxisValue(MotionEvent.AXIS_GAS)),
        ev.getAxisValue(MotionEvent.AXIS_HAT_X), ev.getAxisValue(MotionEvent.AXIS_HAT_Y));
    return true;
  }

  /** Whether the event comes from a {@code source} device that isn't one of SDL's joysticks. */
  private static boolean loose(InputEvent ev, int source) {
    // Sources are bit masks and a device can have several bits set. Any shared bit counts as a
    // match, except the class bits: a keyboard shares the button class with a gamepad.
    return (source & ev.getSource() & ~InputDevice.SOURCE_CLASS_MASK) != 0
        && !SDLControllerManager.isDeviceSDLJoystick(ev.getDeviceId());
  }
}
