// Stand-in for the native game library (libmain: the game and its renderer), which is not rebuilt.
// A Robolectric shadow of DW5Activity's native methods that keeps what the game is sent: its
// settings, cheats, layout edit session and the input of pads that SDL doesn't handle.
package libmain;

import com.dalbenex.dw5.DW5Activity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(DW5Activity.class)
public class GameLibrary extends ShadowActivity {

  /** RESOLUTION, ANTI_ALIAS, ANISO, VSYNC, FRAME_SKIP, ASPECT, FPS, HDR, HDR_AVAILABLE, SCALE,
   * OPACITY, OUT_W, OUT_H, as SettingsDialog numbers them. */
  private static final int[] DEFAULTS = {100, 0, 0, 1, 0, 0, 0, 0, 1, 100, 60, 1920, 1080};

  /** The settings in effect, transient ones included. */
  public static int[] live;
  /** The settings saved. */
  public static int[] stored;
  public static boolean[] cheats;
  /** Whether a layout edit session is open, and how often its layout was reset. */
  public static boolean editing;
  public static int layoutResets;
  /** The loose pad: keys held, key messages received, last axes, and releases. */
  public static Set<Integer> held;
  public static int keyMessages;
  public static float[] axes;
  public static int releases;

  static {
    reset();
  }

  /** A fresh game, as a new process has: Robolectric keeps one process for all tests. */
  public static void reset() {
    live = DEFAULTS.clone();
    stored = DEFAULTS.clone();
    cheats = new boolean[9];
    editing = false;
    layoutResets = 0;
    held = new HashSet<>();
    keyMessages = 0;
    axes = new float[8];
    releases = 0;
  }

  @Implementation
  protected static void nativeEditLayout() {
    editing = true;
  }

  @Implementation
  protected static void nativeEditReset() {
    layoutResets++;
  }

  @Implementation
  protected static void nativeEditEnd() {
    editing = false;
  }

  @Implementation
  protected static void nativeSettingsSet(int port, int value, boolean active) {
    live[port] = value;
    if (active) stored[port] = value;
  }

  @Implementation
  protected static int[] nativeSettings() {
    return live.clone();
  }

  @Implementation
  protected static void nativeSettingsDefaults() {
    live = DEFAULTS.clone();
    stored = DEFAULTS.clone();
  }

  @Implementation
  protected static void nativeCheatSet(int index, boolean active) {
    cheats[index] = active;
  }

  @Implementation
  protected static boolean[] nativeCheats() {
    return cheats.clone();
  }

  @Implementation
  protected static void nativeLooseKey(int key, boolean down) {
    keyMessages++;
    if (down) {
      held.add(key);
    } else {
      held.remove(key);
    }
  }

  @Implementation
  protected static void nativeLooseAxes(float lx, float ly, float rx, float ry,
      float lt, float rt, float hx, float hy) {
    axes = new float[] {lx, ly, rx, ry, lt, rt, hx, hy};
  }

  @Implementation
  protected static void nativeLooseRelease() {
    held.clear();
    Arrays.fill(axes, 0);
    releases++;
  }
}
