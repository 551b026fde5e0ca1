// Stand-in for SDL's Android Java, which no registry serves: the part that tracks joysticks.
// It does only what DW5Activity calls of it: tells whether SDL handles a device as a joystick.
package org.libsdl.app;

import android.view.InputDevice;

public class SDLControllerManager {

  /** Whether Android reports the device as a joystick or a gamepad, the devices SDL opens. */
  public static boolean isDeviceSDLJoystick(int deviceId) {
    InputDevice device = InputDevice.getDevice(deviceId);
    if (device == null) return false;
    return device.supportsSource(InputDevice.SOURCE_JOYSTICK)
        || device.supportsSource(InputDevice.SOURCE_GAMEPAD);
  }
}
