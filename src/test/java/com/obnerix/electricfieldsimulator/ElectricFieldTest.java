package com.obnerix.electricfieldsimulator;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Texture;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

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
	private static final int DOWN = 0, DRAG = 1, UP = 2;
	private Thread program;
	private ElectricField field;
	private int width, height;

	@Before
	public void start () throws Exception {
		Gdx.app = null;
		Gdx.input = null;
		program = new Thread(() -> DesktopLauncher.main(new String[0]));
		program.start();
		long end = System.currentTimeMillis() + 30000;
		while (Gdx.app == null || Gdx.input == null) {
			assertTrue("the program did not start", program.isAlive() && System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		waitFor(() -> Gdx.input.getInputProcessor() != null);
		field = onRender(() -> (ElectricField) Gdx.app.getApplicationListener());
		width = onRender(Gdx.graphics::getWidth);
		height = onRender(Gdx.graphics::getHeight);
	}

	@After
	public void end () throws Exception {
		if (Gdx.app != null) Gdx.app.postRunnable(() -> Gdx.app.exit());
		program.join(30000);
		assertFalse("the program did not end", program.isAlive());
	}

	@Test
	public void simulationButtonOpensSimulationAndTapBesideDoesNothing () throws Exception {
		Texture simulation = value("simulation");
		float scale = height / (float) value("textureScaling");
		float simulationY = height * 4 / 7 - height / 15 - simulation.getHeight() * scale + simulation.getHeight() / 2f;
		assertEquals(0, (int) value("menuLessonSim"));
		tap(new float[] {width / 2 - simulation.getWidth() * scale, simulationY});
		assertEquals(0, (int) value("menuLessonSim"));
		tap(new float[] {width / 2, simulationY});
		assertEquals(2, (int) value("menuLessonSim"));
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
	}

	private void assertArrowsPointAwayFrom (float[] charge) throws Exception {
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
		return new float[] {width * j / 10 + (width - 9 * width / 10) / 2, height * i / 6 + (height - 5 * height / 6) / 2};
	}

	private double arrowAngle (int i, int j) throws Exception {
		return Math.toRadians(this.<double[][]>value("vectorAngle")[i][j]);
	}

	private static double angleBetween (double a, double b) {
		return Math.toDegrees(Math.abs(Math.atan2(Math.sin(a - b), Math.cos(a - b))));
	}

	private float[] sourceCentre (String lists, int index) throws Exception {
		Texture sprite = field("redCircle");
		return new float[] {(float) (this.<List<Double>>field(lists + "X").get(index) + sprite.getWidth() / 2f),
				(float) (this.<List<Double>>field(lists + "Y").get(index) + sprite.getHeight() / 2f)};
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
		int screenX = Math.round(point[0]), screenY = Math.round(height - point[1]);
		if (kind == DOWN) processor.touchDown(screenX, screenY, 0, Input.Buttons.LEFT);
		else if (kind == DRAG) processor.touchDragged(screenX, screenY, 0);
		else processor.touchUp(screenX, screenY, 0, Input.Buttons.LEFT);
		return null;
	}

	/** Checks the condition once a frame, for 20 seconds at most. */
	private void waitFor (Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!onRender(condition)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
		}
	}

	private <T> T value (String name) throws Exception {
		return onRender(() -> field(name));
	}

	@SuppressWarnings("unchecked")
	private <T> T field (String name) throws Exception {
		Field declared = ElectricField.class.getDeclaredField(name);
		declared.setAccessible(true);
		return (T) declared.get(field);
	}

	private <T> T onRender (Callable<T> work) throws Exception {
		FutureTask<T> task = new FutureTask<T>(work);
		Gdx.app.postRunnable(task);
		return task.get(20, TimeUnit.SECONDS);
	}

}
