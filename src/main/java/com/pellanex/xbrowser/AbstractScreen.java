/*
 * Declares what each screen hosted by a BrowserScreen must supply: a selection index, handlers for
 * pressed, held, released and action key events, and hooks for showing, activation and disposal.
 */
package com.pellanex.xbrowser;

/**
 * Base class for screens hosted by a {@link BrowserScreen}.
 */
abstract class AbstractScreen {

    protected BrowserScreen host;

    AbstractScreen(BrowserScreen browser) {
        this.host = browser;
    }

    abstract int getSelection();

    abstract boolean handleKeyPressed(int keyCode);

    abstract boolean handleKeyHeld(int keyCode);

    abstract boolean handleKeyReleased(int keyCode);

    abstract boolean handleKeyAction(int keyCode);

    abstract void dispose();

    abstract void onShow();

    abstract void setActive(boolean active);
}
