/*
 * Stand-in for the platform's com.nokia.mid.ui.DeviceControl (platform UI this host lacks): the
 * emulator window has no backlight, so lighting requests are accepted and do nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    private DeviceControl() {
    }

    public static void flashLights(long duration) {
    }
}
