/*
 * Checks start-up when the replacement server is stopped before the splash registers. The test
 * waits for the splash's confirm popup and presses FIRE to retry, then waits for a different popup
 * object. It then moves right and presses FIRE, and expects the browser screen with a page screen
 * and no user in BrowserSettings.
 */
package com.pellanex.xbrowser;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import testsupport.Phone;
import unnamed.BrowserSettings;
import unnamed.ConfirmPopup;

/**
 * With the server stopped the splash's registration fails; its popup offers a retry
 * ("Ok") or going on without activation ("Отмена").
 */
public class StartupWithoutServerTest {

	@Test
	public void failedRegistrationRetriesOrGoesOnWithoutActivation() throws Exception {
		Phone.start();
		Phone.server.stop();
		// Passing null as the old popup accepts any confirm popup shown on the splash.
		ConfirmPopup first = waitForPopup(null);
		// "Ok": a new attempt, which fails again and asks again
		Phone.press(Phone.FIRE);
		waitForPopup(first);
		// "Отмена": the browser opens without a user
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		Phone.waitForScreen(BrowserScreen.class, 5000);
		assertFalse(BrowserSettings.hasUser);
		assertNotNull(((BrowserScreen) Phone.screen()).pageScreen);
	}

	/** The splash's popup once it is there (and is not the one given). */
	private static ConfirmPopup waitForPopup(final ConfirmPopup old) throws Exception {
		Phone.waitFor("the splash's registration popup", new Phone.Check() {
			public boolean ok() {
				// A retry counts only once a popup object other than the given one is the splash's
				// listener.
				return Phone.screen() instanceof SplashScreen && Phone.screen().getListener() instanceof ConfirmPopup
						&& Phone.screen().getListener() != old;
			}
		}, 15000);
		return (ConfirmPopup) Phone.screen().getListener();
	}
}
