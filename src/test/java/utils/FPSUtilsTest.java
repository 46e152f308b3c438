package utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The wheel's frame timer, which scales each frame's alignment and inertia steps. */
public class FPSUtilsTest {

	@Test
	public void firstFrameStepsNothing() {
		FPSUtils fps = new FPSUtils();
		fps.update();
		assertEquals(0f, fps.getFPSindependentSpeed(3.5f), 0f);
	}
}
