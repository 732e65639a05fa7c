/*
 * Drives the simulator end to end. Each test runs DesktopLauncher.main on its own thread and waits
 * until Gdx.app, Gdx.input and the registered input processor all exist. It then feeds touches and
 * reads ElectricField's fields by reflection. Every touch and read is posted to the render thread
 * through onRender and awaited, so state is never read mid-frame. Geometry helpers rebuild screen
 * points from the listener's textures and location arrays. After each test, end() asks the app to
 * exit, and the launcher thread must finish within 30 seconds.
 */
package com.obnerix.electricfieldsimulator;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Texture;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import java.awt.GraphicsEnvironment;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

/**
 * Runs the program as its launcher does, sends touches through the input processor that
 * ElectricField registers, on the render thread, and reads ElectricField's own state.
 * Points are in drawing coordinates (y grows upward); touch() turns them into screen ones.
 */
public class ElectricFieldTest {
	/**
	 * touch() tests only DOWN and DRAG, so any other value acts as a release.
	 */
	private static final int DOWN = 0, DRAG = 1, UP = 2;
	/**
	 * Stays inside the application loop until exit, which is why end() joins it.
	 */
	private Thread program;
	private ElectricField field;
	/**
	 * Pixel size read from the running graphics rather than assumed from the launcher's
	 * configuration; every test point is derived from it.
	 */
	private int width, height;

	/**
	 * Holds one connection to the display for the whole run: an X server that xvfb-run starts
	 * resets when its last client leaves, and refuses the next program that starts meanwhile.
	 */
	@BeforeClass
	public static void holdDisplay () {
		GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
	}

	@Before
	public void start () throws Exception {
		// Clearing the statics left by the previous test makes the loop below wait for this
		// program's own Gdx.app and Gdx.input instead of stale ones.
		Gdx.app = null;
		Gdx.input = null;
		program = new Thread(() -> DesktopLauncher.main(new String[0]));
		program.start();
		// The assertion also fails early if the launcher thread has already died, for example
		// because no window could be created.
		long end = System.currentTimeMillis() + 30000;
		while (Gdx.app == null || Gdx.input == null) {
			assertTrue("the program did not start", program.isAlive() && System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		// Input exists before the listener registers its processor; waiting here keeps the first
		// touch from reaching a null processor.
		waitFor(() -> Gdx.input.getInputProcessor() != null);
		field = onRender(() -> (ElectricField) Gdx.app.getApplicationListener());
		width = onRender(Gdx.graphics::getWidth);
		height = onRender(Gdx.graphics::getHeight);
	}

	@After
	public void end () throws Exception {
		// Exit is posted so that it runs on the render thread; the null check covers a start()
		// that failed before the app existed.
		if (Gdx.app != null) Gdx.app.postRunnable(() -> Gdx.app.exit());
		program.join(30000);
		assertFalse("the program did not end", program.isAlive());
	}

	@Test
	public void simulationButtonOpensSimulationAndTapBesideDoesNothing () throws Exception {
		float[] simulation = simulationButton();
		assertEquals(0, (int) value("menuLessonSim"));
		tap(new float[] {width / 4, simulation[1]});
		assertEquals(0, (int) value("menuLessonSim"));
		openSimulation();
		assertEquals(1, ((List<?>) value("posCircleX")).size());
		assertTrue(value("chargePlaced"));
		float[] charge = onRender(() -> sourceCentre("posCircle", 0));
		assertEquals(width / 2, charge[0], 1);
		assertEquals(height / 2, charge[1], 1);
		double[][] magnitude = value("vectorMagnitude");
		assertEquals(6, magnitude.length);
		assertEquals(10, magnitude[0].length);
		assertArrowsPointAwayFrom(charge);
		assertTrue("arrows fade with distance", magnitude[0][0] < magnitude[2][4]);
		// In a 1920 by 1080 window, sample (0,0) lies at (96,90), about 974 from the centre, and
		// (2,4) lies at (864,450), about 132 away. That makes farther about 7.4, so
		// magnitude[2][4] must be about 54.8 times magnitude[0][0], within 1%.
		double farther = distance(samplePoint(0, 0), charge) / distance(samplePoint(2, 4), charge);
		assertEquals("the field falls off as 1/r^2", farther * farther, magnitude[2][4] / magnitude[0][0], farther * farther / 100);
	}

	@Test
	public void lessonOpensAtTopScrollsWithinEdgesAndOpensSimulation () throws Exception {
		Texture lesson = value("lesson"), lessonScreen = value("lessonScreen");
		// The lessonY at which the lesson image, scaled to full width, touches the window top. For
		// example, a 960 by 1500 image in a 1920-wide window scales to 3000 tall, so top is -1920.
		int top = height - lessonScreen.getHeight() * width / lessonScreen.getWidth();
		// Taps half the lesson texture's height above height*4/7, which the test uses as the
		// lesson button's lower edge.
		tap(new float[] {width / 2, height * 4 / 7 + lesson.getHeight() / 2f});
		assertEquals(1, (int) value("menuLessonSim"));
		assertEquals(top, (int) value("lessonY"));
		// An upward drag of 100 raises lessonY by 100, so the page follows the finger.
		drag(new float[] {width / 2, height / 2}, new float[] {width / 2, height / 2 + 100});
		assertEquals(top + 100, (int) value("lessonY"));
		// This drag would take lessonY to top - 100, past the top. The whole drag is expected to
		// be rejected rather than clamped, so lessonY stays at top + 100.
		drag(new float[] {width / 2, height / 2}, new float[] {width / 2, height / 2 - 200});
		assertEquals("a drag past the top is ignored", top + 100, (int) value("lessonY"));
		// Ten upward drags of height/2 each (5400 in a 1080-high window) push toward the bottom
		// limit. The last accepted lessonY must lie in [-height/2, 0).
		for (int drags = 0; drags < 10; drags++) {
			drag(new float[] {width / 2, height / 4}, new float[] {width / 2, height * 3 / 4});
		}
		int bottom = value("lessonY");
		assertTrue("a drag past the bottom is ignored", bottom < 0 && bottom >= -height / 2);
		tap(centre("lessonSimButtonLoc", 0, "lessonSimButton"));
		assertEquals(2, (int) value("menuLessonSim"));
	}

	@Test
	public void draggedSourceChargeMovesAndArrowsFollow () throws Exception {
		openSimulation();
		float[] target = {width / 4, height / 3};
		// Arrows are checked after the drag but before release, so they must follow the charge
		// while it is still held.
		onRender(() -> touch(DOWN, sourceCentre("posCircle", 0)));
		onRender(() -> touch(DRAG, target));
		assertArrowsPointAwayFrom(target);
		onRender(() -> touch(UP, target));
		// The 1 pixel tolerance absorbs the rounding done in touch().
		assertArrayEquals(target, onRender(() -> sourceCentre("posCircle", 0)), 1);
		assertArrowsPointAwayFrom(target);
	}

	@Test
	public void plusSignOpensAndClosesMenu () throws Exception {
		openSimulation();
		openMenu();
		// extrasButtonLocation holds x,y pairs. The pair at index 0 is used while the menu is
		// closed, and the pair at index 2 while it is open.
		tap(centre("extrasButtonLocation", 2, "extrasButton"));
		assertEquals(0, (int) value("menustate"));
	}

	@Test
	public void chargeDraggedOutOfMenuIsPlacedAndOneReleasedInsideIsNot () throws Exception {
		openSimulation();
		openMenu();
		float[] positive = onRender(() -> sourceCentre("posCircle", 0)), negative = {width / 4, height / 2};
		drag(centre("menuNCharge", 0, "blueCircle"), negative);
		assertEquals(1, ((List<?>) value("negCircleX")).size());
		assertArrayEquals(negative, onRender(() -> sourceCentre("negCircle", 0)), 1);
		float[] middle = {(positive[0] + negative[0]) / 2, (positive[1] + negative[1]) / 2};
		// Both charges push the midpoint's field toward the negative charge, so the nearest arrow
		// must point there within 30 degrees.
		int[] sample = nearestSample(middle);
		float[] point = samplePoint(sample[0], sample[1]);
		double towardNegative = Math.atan2(negative[1] - point[1], negative[0] - point[0]);
		assertEquals(0, angleBetween(arrowAngle(sample[0], sample[1]), towardNegative), 30);
		// A charge taken from the menu and released over the menu strip is not added, so both
		// counts stay at 1.
		drag(centre("menuPCharge", 0, "redCircle"), overMenu());
		assertEquals(1, ((List<?>) value("posCircleX")).size());
		assertEquals(1, ((List<?>) value("negCircleX")).size());
	}

	@Test
	public void chargeReleasedOverOpenMenuIsRemovedAndOverClosedMenuStays () throws Exception {
		openSimulation();
		float[] overMenu = overMenu();
		drag(onRender(() -> sourceCentre("posCircle", 0)), overMenu);
		assertEquals(1, ((List<?>) value("posCircleX")).size());
		assertTrue(value("chargePlaced"));
		openMenu();
		// Pressing and releasing on the charge that now sits over the open menu removes it, which
		// also clears chargePlaced.
		drag(overMenu, overMenu);
		assertEquals(0, ((List<?>) value("posCircleX")).size());
		assertFalse("arrows are hidden", value("chargePlaced"));
	}

	@Test
	public void testChargesMoveUnderFieldLeaveTrailsAndCanBeHeldAndTakenAway () throws Exception {
		openSimulation();
		openMenu();
		float[] source = onRender(() -> sourceCentre("posCircle", 0));
		// The positive test charge starts width/8 left of the source and is repelled. The negative
		// one starts height/4 below it and is attracted. The waits below require 20 pixels of
		// movement in each direction.
		float[] positiveStart = {source[0] - width / 8, source[1]}, negativeStart = {source[0], source[1] - height / 4};
		drag(centre("menuPMove", 0, "movPos"), positiveStart);
		drag(centre("menuNMove", 0, "movNeg"), negativeStart);
		waitFor(() -> distance(testChargeCentre("movPosCharge", "movPos"), source) > width / 8 + 20);
		onRender(() -> touch(DOWN, testChargeCentre("movPosCharge", "movPos")));
		float[] held = onRender(() -> testChargeCentre("movPosCharge", "movPos"));
		waitFor(() -> distance(testChargeCentre("movNegCharge", "movNeg"), source) < height / 4 - 20);
		assertTrue(this.<Integer>value("pLineLength") > 1 && this.<Integer>value("nLineLength") > 1);
		waitFrames(10);
		// Tolerance 0: the pressed charge must not move at all during ten frames.
		assertArrayEquals("a pressed test charge stays put", held, onRender(() -> testChargeCentre("movPosCharge", "movPos")), 0);
		onRender(() -> touch(UP, overMenu()));
		// Releasing over the menu must set the third element of the test charge's state to 0.
		assertEquals(0, ((double[]) value("movPosCharge"))[2], 0);
		assertTrue("its trail is gone", isEmpty(value("pLine")));
		assertFalse(isEmpty(value("nLine")));
	}

	@Test
	public void resetRemovesAllChargesAndTrails () throws Exception {
		openSimulation();
		openMenu();
		drag(centre("menuNCharge", 0, "blueCircle"), new float[] {width / 4, height / 2});
		drag(centre("menuPMove", 0, "movPos"), new float[] {width / 3, height / 3});
		drag(centre("menuNMove", 0, "movNeg"), new float[] {width / 3, height * 2 / 3});
		// This uses field() rather than value() because the condition already runs on the render
		// thread. value() would post a second task there and wait on it from the same thread until
		// the timeout.
		waitFor(() -> this.<Integer>field("pLineLength") > 1 && this.<Integer>field("nLineLength") > 1);
		tap(centre("resetButtonLoc", 0, "resetButton"));
		assertEquals(0, ((List<?>) value("posCircleX")).size() + ((List<?>) value("negCircleX")).size());
		assertEquals(0, ((double[]) value("movPosCharge"))[2], 0);
		assertEquals(0, ((double[]) value("movNegCharge"))[2], 0);
		assertTrue(isEmpty(value("pLine")) && isEmpty(value("nLine")));
		assertFalse(value("chargePlaced"));
	}

	@Test
	public void helpShowsTwoPagesAndHoldsTestChargesStill () throws Exception {
		openSimulation();
		openMenu();
		float[] source = onRender(() -> sourceCentre("posCircle", 0));
		drag(centre("menuNMove", 0, "movNeg"), new float[] {source[0], source[1] - height / 4});
		tap(centre("extrasButtonLocation", 2, "extrasButton"));
		tap(centre("helpButtonLocation", 0, "help"));
		// helpOpen goes 1, 2, 0 as the taps below advance and close the pages. The negative test
		// charge must stay still while help is open and move again afterwards.
		assertEquals(1, (int) value("helpOpen"));
		float[] shown = onRender(() -> testChargeCentre("movNegCharge", "movNeg"));
		waitFrames(10);
		assertArrayEquals("test charges stand still under help", shown, onRender(() -> testChargeCentre("movNegCharge", "movNeg")), 0);
		tap(new float[] {width / 4, height / 4});
		assertEquals(2, (int) value("helpOpen"));
		tap(new float[] {width / 4, height / 4});
		assertEquals(0, (int) value("helpOpen"));
		waitFor(() -> distance(testChargeCentre("movNegCharge", "movNeg"), shown) > 0);
	}

	@Test
	public void pencilInOpenMenuOpensLesson () throws Exception {
		openSimulation();
		openMenu();
		tap(centre("learnPenLoc", 0, "learnPencil"));
		assertEquals(1, (int) value("menuLessonSim"));
	}

	/** The centre of the main menu's Simulation button, as render() draws it. */
	private float[] simulationButton () throws Exception {
		Texture simulation = value("simulation");
		// textureScaling is unboxed from the reflected field. The button's lower edge is
		// height*4/7 - height/15 minus the scaled texture height; half the unscaled height is then
		// added to land inside it.
		float scale = height / (float) value("textureScaling");
		return new float[] {width / 2, height * 4 / 7 - height / 15 - simulation.getHeight() * scale + simulation.getHeight() / 2f};
	}

	/** A point inside the menu strip, clear of its items. */
	private float[] overMenu () throws Exception {
		// A quarter of menuWidth in from the right edge, at half height.
		return new float[] {width - (float) field("menuWidth") / 4, height / 2};
	}

	private void openSimulation () throws Exception {
		tap(simulationButton());
		assertEquals(2, (int) value("menuLessonSim"));
	}

	private void openMenu () throws Exception {
		tap(centre("extrasButtonLocation", 0, "extrasButton"));
		assertEquals(1, (int) value("menustate"));
	}

	private void assertArrowsPointAwayFrom (float[] charge) throws Exception {
		// All 60 arrows must lie within 1 degree of the line running outward from the charge.
		for (int i = 0; i < 6; i++) {
			for (int j = 0; j < 10; j++) {
				float[] point = samplePoint(i, j);
				double away = Math.atan2(point[1] - charge[1], point[0] - charge[0]);
				assertEquals("arrow " + i + "," + j, 0, angleBetween(arrowAngle(i, j), away), 1);
			}
		}
	}

	/** The centre of grid sample (i, j), where ElectricField computes each arrow's field. */
	private float[] samplePoint (int i, int j) {
		// Integer arithmetic spaces samples width/10 and height/6 apart and centres the grid in
		// the leftover margin. In 1920 by 1080, x runs 96, 288 … 1824 and y runs 90, 270 … 990.
		return new float[] {width * j / 10 + (width - 9 * width / 10) / 2, height * i / 6 + (height - 5 * height / 6) / 2};
	}

	private int[] nearestSample (float[] point) {
		int[] nearest = {0, 0};
		for (int i = 0; i < 6; i++) {
			for (int j = 0; j < 10; j++) {
				// The strict comparison keeps the earlier sample on ties.
				if (distance(samplePoint(i, j), point) < distance(samplePoint(nearest[0], nearest[1]), point)) nearest = new int[] {i, j};
			}
		}
		return nearest;
	}

	private double arrowAngle (int i, int j) throws Exception {
		// vectorAngle is stored in degrees.
		return Math.toRadians(this.<double[][]>value("vectorAngle")[i][j]);
	}

	private static double angleBetween (double a, double b) {
		// atan2 of sin and cos wraps the difference into (-π, π], so the result lies in 0 to 180.
		// For example, 350° against 10° gives 20.
		return Math.toDegrees(Math.abs(Math.atan2(Math.sin(a - b), Math.cos(a - b))));
	}

	private static double distance (float[] a, float[] b) {
		return Math.hypot(a[0] - b[0], a[1] - b[1]);
	}

	/**
	 * A trail counts as cleared when every point is (0,0).
	 */
	private static boolean isEmpty (float[][] trail) {
		for (float[] point : trail) {
			if (point[0] != 0 || point[1] != 0) return false;
		}
		return true;
	}

	/** The centre of a sprite whose lower-left corner is location[at], location[at + 1]. */
	private float[] centre (String location, int at, String texture) throws Exception {
		float[] corner = field(location);
		Texture sprite = field(texture);
		return new float[] {corner[at] + sprite.getWidth() / 2f, corner[at + 1] + sprite.getHeight() / 2f};
	}

	private float[] sourceCentre (String lists, int index) throws Exception {
		Texture sprite = field("redCircle");
		// Sources are parallel X and Y lists of lower-left corners. The redCircle size is used for
		// negative sources too.
		return new float[] {(float) (this.<List<Double>>field(lists + "X").get(index) + sprite.getWidth() / 2f),
				(float) (this.<List<Double>>field(lists + "Y").get(index) + sprite.getHeight() / 2f)};
	}

	private float[] testChargeCentre (String charge, String texture) throws Exception {
		double[] state = field(charge);
		Texture sprite = field(texture);
		// Elements 0 and 1 of a test charge's state are its lower-left corner.
		return new float[] {(float) state[0] + sprite.getWidth() / 2f, (float) state[1] + sprite.getHeight() / 2f};
	}

	private void tap (float[] point) throws Exception {
		drag(point, point);
	}

	/** Presses at from, drags to to and releases there, each touch in a frame of its own. */
	private void drag (float[] from, float[] to) throws Exception {
		onRender(() -> touch(DOWN, from));
		onRender(() -> touch(DRAG, to));
		onRender(() -> touch(UP, to));
	}

	/** Runs on the render thread. */
	private Void touch (int kind, float[] point) {
		InputProcessor processor = Gdx.input.getInputProcessor();
		// Drawing y grows upward and screen y downward, so y = 90 in a 1080-high window becomes
		// screenY 990.
		int screenX = Math.round(point[0]), screenY = Math.round(height - point[1]);
		if (kind == DOWN) processor.touchDown(screenX, screenY, 0, Input.Buttons.LEFT);
		else if (kind == DRAG) processor.touchDragged(screenX, screenY, 0);
		else processor.touchUp(screenX, screenY, 0, Input.Buttons.LEFT);
		// Returns null so the method fits Callable<Void> for onRender.
		return null;
	}

	private void waitFrames (int frames) throws Exception {
		// Reads the frame id on the render thread, then waits for that many later frames.
		long first = onRender(Gdx.graphics::getFrameId);
		waitFor(() -> Gdx.graphics.getFrameId() >= first + frames);
	}

	/** Checks the condition once a frame, for 20 seconds at most. */
	private void waitFor (Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		// Each poll posts one task and waits for it. Posted runnables run once per frame, so
		// polling follows the frame rate without sleeping.
		while (!onRender(condition)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
		}
	}

	private <T> T value (String name) throws Exception {
		// field() reads directly and belongs only in code already running on the render thread.
		// value() is the form to use from the test thread.
		return onRender(() -> field(name));
	}

	@SuppressWarnings("unchecked")
	private <T> T field (String name) throws Exception {
		Field declared = ElectricField.class.getDeclaredField(name);
		// Lets reflection read the field whatever its declared access.
		declared.setAccessible(true);
		return (T) declared.get(field);
	}

	private <T> T onRender (Callable<T> work) throws Exception {
		// FutureTask serves as the posted Runnable. get() rethrows a failing callable as
		// ExecutionException and gives up after 20 seconds with TimeoutException, so a stuck
		// render thread fails the test instead of hanging it.
		FutureTask<T> task = new FutureTask<T>(work);
		Gdx.app.postRunnable(task);
		return task.get(20, TimeUnit.SECONDS);
	}
}
