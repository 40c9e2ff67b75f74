package com.nokia.mid.ui;

/**
 * Stand-in for the phone's backlight control (Nokia UI API), which no registry serves. There is
 * no backlight on the emulator, so the call changes nothing.
 */
public class DeviceControl {
   /**
    * Both arguments are ignored here; on Nokia phones this call sets the light to the given level.
    */
   public static void setLights(int num, int level) {
   }
}
