// Plain stand-in for Nokia's com.nokia.mid.ui.DeviceControl (not served by any registry):
// only the member the code calls. There is no back-light to flash here, so it does nothing.
package com.nokia.mid.ui;

public class DeviceControl {

    /**
     * The duration argument goes unused.
     */
    public static void flashLights(int duration) {
    }
}
