/*
 * Checks DisplayManager's loop on an emulator that Phone.start launches once for the class. A
 * panel set as the screen gets painted, and a pressed key reaches the panel's listener before the
 * panel itself, with the order recorded in a string.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import testsupport.Phone;

/**
 * The paint and key loop on the emulator with no window: DisplayManager's screen is painted by
 * the render thread, and a key reaches the panel's listener (the top overlay) before the screen.
 */
public class ToolkitLoopTest {

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	@Test
	public void screenSetByDisplayManagerIsPainted() throws Exception {
		final int[] painted = new int[1];
		final ComponentPanel panel = new ComponentPanel(30) {
			public void paint(GraphicsContext g) {
				super.paint(g);
				painted[0]++;
			}
		};
		DisplayManager.setScreen(panel);
		// Two paints within 5 seconds are required, so a single paint when the screen is set does
		// not pass.
		Phone.waitFor("the panel to be painted twice", new Phone.Check() {
			public boolean ok() {
				return painted[0] >= 2;
			}
		}, 5000);
	}

	@Test
	public void keyGoesToTheOverlayFirstThenToTheScreen() throws Exception {
		final StringBuffer seen = new StringBuffer();
		ComponentPanel panel = new ComponentPanel(30) {
			public void onKeyPressed(int keyCode) {
				seen.append("screen " + (char) keyCode + ";");
			}
		};
		panel.setListener(new FlagQuery() {
			public boolean isLoaded(int keyCode) {
				seen.append("overlay " + (char) keyCode + ";");
				// Returning false lets the key go on to the screen, as the expected order below
				// shows.
				return false;
			}

			public boolean isPending(int keyCode) {
				return false;
			}

			public boolean isFailed(int keyCode) {
				return false;
			}
		});
		DisplayManager.setScreen(panel);
		// '2' also shows the keys are not turned (turned, it would arrive as '4').
		Phone.press('2');
		assertEquals("overlay 2;screen 2;", seen.toString());
	}
}
