/*
 * Runs the vibration on its own thread, so the caller never waits through the pause between two
 * pulses.
 */
package com.pellanex.xbrowser;

import javax.microedition.lcdui.Display;

/**
 * Vibrates once for a positive argument (a download done) and twice for a negative one (a
 * download failed), through the MIDlet's Display.
 */
class VibrateThread extends Thread {
    private final int mode;

    VibrateThread(int mode) {
        this.mode = mode;
    }

    public void run() {
        try {
            Display display = Display.getDisplay(XBrowser.self);
            if (mode > 0) {
                display.vibrate(500);
            } else if (mode < 0) {
                display.vibrate(200);
                // Display.vibrate returns at once, so this sleep leaves a 200-millisecond pause
                // after the first pulse.
                Thread.sleep(400);
                display.vibrate(200);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
