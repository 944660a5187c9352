/*
 * Checks that ticking a group moves its child along a CurveMotion transition: x is 50 after 5 of
 * 10 ticks, and after more ticks the child sits at (100,50) with its transition removed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class AnimationTest {

	@Test
	public void childInAGroupMovesToTheEndOfItsTransition() {
		GroupComponent group = new GroupComponent(1, 0, 0, 240, 320);
		GroupComponent child = new GroupComponent(1, 0, 0, 10, 10);
		// Straight line from (0,0) to (100,50) in 10 ticks.
		child.setTransition(new CurveMotion(1, 0, 0, 0, 100, 50, 10, 0.0F, 0.0F));
		group.addComponent(child);

		for (int i = 0; i < 5; i++) {
			group.tick();
		}
		assertEquals(50, child.x);
		for (int i = 0; i < 10; i++) {
			group.tick();
		}
		assertEquals(100, child.x);
		assertEquals(50, child.y);
		assertNull(child.getTransition());
	}
}
