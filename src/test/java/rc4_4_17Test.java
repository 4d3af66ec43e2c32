/*
 * Runs the sketch in its own window, feeds it synthetic mouse presses on the AWT event thread, and
 * polls its fields until they reach an expected state. Each test gets a fresh sketch from start,
 * which stop halts afterwards. Tests use click to act on the sketch, and waitFor or settledTotal
 * to wait for it, because the sketch changes its fields on its own thread rather than on the test
 * thread. The checks cover the idle first frame, the start/pause toggle, graph markers,
 * right-click reset, and how keys with a shared prefix lower the first means.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import processing.core.PApplet;

/** Runs the sketch in a real window (Xvfb on a machine with no display) and clicks it. */
public class rc4_4_17Test {

	rc4_4_17 sketch;

	@BeforeClass
	public static void loadMouseEvent() throws Exception {
		// Loaded here, before any window exists: loading it on the first click can deadlock with
		// the toolkit thread, which loads it too when a window appears under the pointer.
		Class.forName(MouseEvent.class.getName());
	}

	@Before
	public void start() throws Exception {
		sketch = new rc4_4_17();
		PApplet.runSketch(new String[] { "rc4_4_17" }, sketch);
		// Blocks until one frame has been drawn and firstcall is cleared, so every test starts
		// from state set by the first draw.
		waitFor("first frame", () -> sketch.frameCount > 0 && !sketch.firstcall);
	}

	@After
	public void stop() {
		sketch.noLoop();
		sketch.dispose();
		// The frame can be null, so it is disposed only when present.
		if (sketch.frame != null) sketch.frame.dispose();
	}

	void click(int x, int y, int button) throws Exception {
		// The mask records which button is held, so the press event reports the same button as its
		// button field.
		int mask = InputEvent.getMaskForButton(button);
		// Only BUTTON3 is flagged as a popup trigger, and the click count is one.
		MouseEvent event = new MouseEvent(sketch, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
				mask, x, y, 1, button == MouseEvent.BUTTON3, button);
		// invokeAndWait returns only after the event thread has dispatched the press, but fields
		// may change later, so callers still poll with waitFor.
		EventQueue.invokeAndWait(() -> sketch.dispatchEvent(event));
	}

	void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// A 30-second deadline makes the assert fail the test instead of looping forever.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Waits until total holds still for half a second, far longer than one batch takes. */
	int settledTotal() throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		int before;
		// Two readings 500 ms apart must match: readings of 20000 then 20000 return 20000, while
		// 10000 then 20000 sample again.
		do {
			assertTrue("total never settled", System.currentTimeMillis() < end);
			before = sketch.total;
			Thread.sleep(500);
		} while (sketch.total != before);
		return before;
	}

	static float mean(float[] values, int from, int to) {
		float sum = 0;
		for (int i = from; i < to; i++) sum += values[i];
		// The range must not be empty: with from equal to to, the division is 0/0 and returns NaN.
		return sum / (to - from);
	}

	void startRun(int atLeast) throws Exception {
		// This point falls outside both graph areas clicked in these tests, so it toggles the run.
		click(450, 620, MouseEvent.BUTTON1);
		waitFor("trials", () -> sketch.total >= atLeast);
	}

	@Test
	public void firstFrameShowsZeroedMeansAndWaits() throws Exception {
		assertFalse(sketch.loopon);
		assertEquals("no trials without a click", 0, settledTotal());
		for (float[] diff : new float[][] { sketch.diffA, sketch.diffB, sketch.diffC, sketch.diffD })
			assertEquals(0f, mean(diff, 0, 256), 0f);
	}

	@Test
	public void leftClickStartsAndSecondClickPauses() throws Exception {
		startRun(30000);
		assertTrue(sketch.loopon);
		click(450, 620, MouseEvent.BUTTON1);
		waitFor("pause", () -> !sketch.loopon);
		int total = settledTotal();
		// A pause takes effect only between batches, so a total such as 30000 passes and 35000
		// fails.
		assertEquals("whole batches of 10000", 0, total % 10000);
		assertEquals(total, sketch.count);
		Thread.sleep(500);
		assertEquals("paused", total, sketch.total);
		assertEquals(85.3f, mean(sketch.diffA, 0, 256), 3f);
		assertEquals(85.3f, mean(sketch.diffC, 0, 256), 3f);
		assertTrue(mean(sketch.diffB, 0, 256) > 0 && mean(sketch.diffD, 0, 256) > 0);
	}

	@Test
	public void clickInTopGraphPlacesMarkerWithoutStarting() throws Exception {
		click(700, 150, MouseEvent.BUTTON1);
		waitFor("marker", () -> sketch.graph1val == 700);
		assertEquals(0, sketch.graph2val);
		assertFalse(sketch.loopon);
		startRun(10000);
		click(650, 60, MouseEvent.BUTTON1);
		waitFor("marker", () -> sketch.graph1val == 650);
		assertTrue("still running", sketch.loopon);
	}

	@Test
	public void clickInBottomGraphPlacesMarker() throws Exception {
		click(820, 500, MouseEvent.BUTTON1);
		waitFor("marker", () -> sketch.graph2val == 820);
		assertEquals(0, sketch.graph1val);
		assertFalse(sketch.loopon);
	}

	@Test
	public void rightClickInGraphResetsEverything() throws Exception {
		click(700, 150, MouseEvent.BUTTON1);
		click(750, 400, MouseEvent.BUTTON1);
		startRun(20000);
		click(700, 150, MouseEvent.BUTTON3);
		waitFor("reset", () -> !sketch.loopon && sketch.total == 0);
		assertEquals(0, settledTotal());
		assertEquals(0, sketch.count);
		assertEquals(0, sketch.graph1val);
		assertEquals(0, sketch.graph2val);
		for (float[] diff : new float[][] { sketch.diffA, sketch.diffB, sketch.diffC, sketch.diffD })
			for (float d : diff) assertEquals(0f, d, 0f);
	}

	@Test
	public void sharedKeyPrefixLowersTheFirstFourMeans() throws Exception {
		startRun(20000);
		float unrelated = mean(sketch.diffA, 0, 4), shared = mean(sketch.diffB, 0, 4);
		// The shared-prefix mean must sit more than 6 below the unrelated one; with an unrelated
		// mean of 85, shared must be under 79.
		assertTrue("shared " + shared + " against unrelated " + unrelated, shared < unrelated - 6);
		assertEquals(72f, shared, 4f);
	}
}
