// Stand-in for SDL's Android Java, which no registry serves: the activity that the game runs in.
// It does only what DW5Activity calls of it: loads the native libraries when it is created.
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class SDLActivity extends Activity {

  /** The libraries this activity loaded, in the order it loaded them. */
  public final List<String> loaded = new ArrayList<>();

  /** The native libraries to load, in order. */
  protected String[] getLibraries() {
    return new String[] {"SDL3", "main"};
  }

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    for (String library : getLibraries()) {
      System.loadLibrary(library);
      loaded.add(library);
    }
  }
}
