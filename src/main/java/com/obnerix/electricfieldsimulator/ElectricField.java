/*
 * Runs a touch-driven electric field simulation on libGDX with three screens picked by
 * menuLessonSim: a start menu, a scrollable lesson image and the simulation itself. create loads
 * the textures, lays out button positions from the screen size, seeds one positive charge at the
 * centre, fills a grid of field magnitudes and angles, and installs an input processor. That
 * processor's touchDown, touchDragged and touchUp callbacks move through gamestate, menustate and
 * helpOpen to place, drag and remove charges, and they rebuild the grid whenever a source charge
 * moves. render reads the grid to draw fading arrows, steps any released test charge with a Verlet
 * update, and records its trail in a ring buffer. eField and potential sum point-charge terms over
 * the shared charge lists and are called from both the callbacks and render.
 */
package com.obnerix.electricfieldsimulator;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;

import java.util.ArrayList;

/**
 * Stores every position as the lower-left corner of its texture in y-up screen coordinates, while
 * touch events report y growing downward, so each callback converts with getHeight() - screenY
 * before comparing or storing.
 */
class ElectricField extends ApplicationAdapter {
	boolean toggle = true;
	private SpriteBatch batch;
	private ShapeRenderer shapeRenderer;
	private Texture resetButton, movPos, movNeg, redCircle, blueCircle, lesson,
			learnPencil, lessonScreen, helpScreen1, helpScreen2, lessonSimButton, simulation;
	/**
	 * Lower-left draw positions as {x, y}, computed once in create from the screen size and the
	 * texture sizes.
	 */
	private float[] learnPenLoc,lessonSimButtonLoc,resetButtonLoc, menuPCharge, menuNCharge, menuNMove, menuPMove;
	/**
	 * helpOpen is 0 while no help page shows, and 1 or 2 while the matching full-screen help image
	 * replaces the simulation; taps step it 1 to 2 to 0.
	 */
	private int menuLessonSim = 0, helpOpen = 0; //0 is Menu, 1 is Lesson, 2 is Sim
	/**
	 * Lower-left corners of the placed source charges; index k in the X list and index k in the Y
	 * list describe the same charge, so every add, set and remove touches both lists.
	 */
	private ArrayList<Double> posCircleX, posCircleY, negCircleX, negCircleY;
	/**
	 * vectorMagnitude and vectorAngle are allocated with these sizes in create, so the loops that
	 * walk the grid rely on these values staying the same afterwards.
	 */
	private int row = 6, column = 10; // Number of rows and columns for the vector mesh
	private int gamestate = 0, menustate = 0; //(0)means base menu, (1)means dragging positive circle,(2)means dragging negative circle, (3)means dragging positive circle from menu, (4)means dragging negative circle from menu, (5) means dragging positive test charge from menu, (6) means dragging negative test charge from menu, (7)dragging positive test charge, (8) dragging negative test charge
	private int activeCircle; // index in ArrayList of the circle being touched
	/**
	 * eField ends up holding the array that eField() returns, which is magAngle itself, so both
	 * names refer to the same two values.
	 */
	private double[] eField, magAngle;
	/**
	 * eFieldMag caps the field magnitude fed to a test charge step, and timestep enters squared:
	 * 1e-10 * 30000 * 30000 = 0.09, the most one substep can add to the step-to-step displacement
	 * before the potential doubling in render.
	 */
	private double eFieldMag = 1.e-10, timestep = 30000;
	private double[][] vectorMagnitude, vectorAngle; // 2D array to contain vector data
	/**
	 * Running minimum and maximum over the grid; each recompute first resets them to values
	 * outside any real magnitude so the first grid point replaces both.
	 */
	private double vectorMagMin = 99999999, vectorMagMax = 0; // Set the largest and smallest vectors
	private double vectorSaturation = 250; // Max vector magnitude = min vector mag x saturation
	/**
	 * Each holds {x, y, state}, where x and y are the lower-left corner and state is 0 when off
	 * screen, 1 when placed or being dragged but not moving, and 2 when moving under the field.
	 */
	private double [] movPosCharge, movNegCharge;
	private boolean chargePlaced = true; // Whether any source charges are on the screen
	/**
	 * Wraps redArrow so the rotating TextureRegion draw overload can be used for the grid arrows.
	 */
	private TextureRegion textureRegion;
	private Texture redArrow, menuBackground, extrasButton, help;
	/**
	 * menuWidth is replaced in create by a sixth of the screen width. textureScaling is the screen
	 * height the art is sized for: most textures draw at scale getHeight()/1440, e.g. 0.75 on a
	 * 1080 px tall screen.
	 */
	private float menuWidth = 400, textureScaling = 1440;
	private float[] extrasButtonLocation, helpButtonLocation; //0,1 normal 2,3 alt
	/**
	 * Ring buffers of trail points, traceLength entries of {x, y} each; an entry of (0, 0) is
	 * treated as unwritten when drawing, which is why clearing fills them with zeros.
	 */
	private float[][] nLine,pLine;
	/**
	 * Count of slots written in the current lap of the ring buffer, which is also the next index
	 * to write; after the first write it runs from 1 to traceLength, then writing wraps to slot 0.
	 */
	private int nLineLength=0, pLineLength=0;
	/**
	 * verletNX/NY and verletPX/PY hold each test charge's position one substep ago, which the
	 * Verlet update needs; maxPotentialN and maxPotentialP hold the potential at the release
	 * point, negated for the negative charge.
	 */
	private double verletXTemp, verletYTemp, verletNX, verletNY, verletPX, verletPY, maxPotentialN, maxPotentialP;
	/**
	 * traceLength sets the trail capacity; pLine and nLine are allocated with it, and the trail
	 * drawing loops index up to traceLength - 1.
	 */
	private int nLineCount=0, pLineCount=0, traceLength=500;
	/**
	 * lessonY is the y of the lesson image's bottom edge, which stays at or below 0; lessonDragY
	 * is the touch y that the next scroll step is measured from.
	 */
	private int lessonDragY,lessonY;

	
	/**
	 * Sets up assets, layout and input once; the layout uses the screen size at this moment, and
	 * nothing in this class recomputes it afterwards.
	 */
	@Override
	public void create () {
		batch = new SpriteBatch();
		shapeRenderer = new ShapeRenderer();
		redCircle = new Texture("redCircle.png");
		blueCircle = new Texture("blueCircle.png");
		movPos = new Texture("movingPositiveCharge.png");
		movNeg = new Texture("movingNegativeCharge.png");
		learnPencil = new Texture("learnPencil.png");
		lessonScreen = new Texture("lesson.png");
		lessonSimButton = new Texture("simulationButton.png");
		helpScreen1 = new Texture("helpScreen1.png");
		helpScreen2 = new Texture("helpScreen2.png");
		resetButton = new Texture("reset.png");
		extrasButton = new Texture("plusSign.png");
		help = new Texture("help.png");
		menuBackground = new Texture("rightExtrasBanner.png");
		simulation = new Texture("simulation.png");
		lesson = new Texture("learnButton.png");
		redArrow = new Texture("redArrow.png");
		textureRegion = new TextureRegion(redArrow);
		// Puts the top of the lesson image at the top of the screen: the image draws at full
		// screen width, so its height scales by W/textureWidth, e.g. a 1000x3000 image on a
		// 1920x1080 screen draws 5760 px tall, giving lessonY = 1080 - 5760 = -4680.
		lessonY = Gdx.graphics.getHeight()- lessonScreen.getHeight()*Gdx.graphics.getWidth()/lessonScreen.getWidth();


		// Divides as integers before converting to float, e.g. 1920 / 6 = 320.
		menuWidth = Gdx.graphics.getWidth()/6;
		extrasButtonLocation = new float[4]; // 0,1 = base extras (For when menu is IS NOT open, 2,3 for when menu IS open)
		menuPCharge = new float[2]; // Location of source positive charge
		menuNCharge = new float[2]; // Location of source negative charge
		menuNMove = new float[2]; // Location of moving negative charge
		menuPMove = new float[2]; // Location of moving positive charge
		resetButtonLoc = new float[2]; // X and Y coordinate locations for reset button
		helpButtonLocation = new float[4]; // 0,1 = base extras (For when menu is IS NOT open, 2,3 for when menu IS open)
		learnPenLoc = new float[2];
		lessonSimButtonLoc = new float[2];

		// Height left over in the menu column after the five stacked textures; the gaps below use
		// 1/8, 1/4, 1/8, 1/4 and 1/8 of it, 7/8 in all, which leaves the last eighth above the top
		// item. For example, 1080 px minus 600 px of textures leaves 480, so the reset button sits
		// at y = 60.
		float menuHeightFreeSpace= Gdx.graphics.getHeight() - redCircle.getHeight() - blueCircle.getHeight() - movNeg.getHeight() - movPos.getHeight() - resetButton.getHeight();
		// Uses integer arithmetic: on a 1920 px wide screen 1920*24/25 = 1843, so the unscaled
		// button's right edge lands at x = 1843.
		extrasButtonLocation[0] = Gdx.graphics.getWidth()*24/25 - extrasButton.getWidth(); // X coordinate of the base text location
		extrasButtonLocation[1] = Gdx.graphics.getHeight()*19/20 - extrasButton.getHeight(); // Y coordinate of the base text location
		// While the menu is open, the button is shifted left by menuWidth so it stays beside the
		// panel instead of under it.
		extrasButtonLocation[2] = Gdx.graphics.getWidth()*69/70 - menuWidth - extrasButton.getWidth(); // X coordinate of the menu text location
		extrasButtonLocation[3] = Gdx.graphics.getHeight()*29/30 - extrasButton.getHeight(); // Y coordinate of the menu text location
		helpButtonLocation[0] = Gdx.graphics.getWidth()*24/25 - help.getWidth(); // X coordinate of the base text location
		// Stacks the help button below the plus button by help's scaled height, h * H / 1440, plus
		// a gap of H/25, which is 43 px on a 1080 px screen.
		helpButtonLocation[1] = extrasButtonLocation[1] - help.getHeight()*Gdx.graphics.getHeight()/textureScaling -Gdx.graphics.getHeight()/25; // Y coordinate of the base text location
		helpButtonLocation[2] = Gdx.graphics.getWidth()*69/70 - menuWidth - help.getWidth(); // X coordinate of the menu text location
		helpButtonLocation[3] = extrasButtonLocation[3] - help.getHeight()*Gdx.graphics.getHeight()/textureScaling -Gdx.graphics.getHeight()/25; // Y coordinate of the menu text location
		// Places reset and the pencil side by side inside the menu strip, with learnPenLoc[0]
		// derived from this x so the pair moves together.
		resetButtonLoc[0] = Gdx.graphics.getWidth() -menuWidth*2/3 - (resetButton.getWidth()+learnPencil.getWidth())/3;
		resetButtonLoc[1] = menuHeightFreeSpace/8;
		learnPenLoc[0] = resetButtonLoc[0] + resetButton.getWidth() + (menuWidth-resetButton.getWidth()-learnPencil.getWidth())/3f;
		learnPenLoc[1] = menuHeightFreeSpace/8;
		// With textureScaling at 1440, this reduces to H * width / 5400, which is one fifth of the
		// button's drawn width, since render draws it at scale H/1080.
		lessonSimButtonLoc[0] = Gdx.graphics.getHeight()*1440*lessonSimButton.getWidth()/(1080*textureScaling*5);
		lessonSimButtonLoc[1] = lessonSimButton.getHeight()/3;

		// Centres each menu item in the strip at W - menuWidth/2, then stacks them bottom-up from
		// the reset button: negative test charge, positive test charge, negative source, positive
		// source.
		menuNMove[0] = Gdx.graphics.getWidth() - menuWidth/2f - movPos.getWidth()/2;
		menuNMove[1] = resetButtonLoc[1] + resetButton.getHeight() + menuHeightFreeSpace/4f;
		menuPMove[0] = Gdx.graphics.getWidth() - menuWidth/2f - movPos.getWidth()/2;
		menuPMove[1] = menuNMove[1] + movNeg.getHeight() + menuHeightFreeSpace/8f;
		menuNCharge[0] = Gdx.graphics.getWidth() - menuWidth/2f - blueCircle.getWidth()/2;
		menuNCharge[1] = menuPMove[1] + movPos.getHeight() + menuHeightFreeSpace/4f;
		menuPCharge[0] = Gdx.graphics.getWidth() - menuWidth/2f - redCircle.getWidth()/2;
		menuPCharge[1] = menuNCharge[1] + blueCircle.getHeight() + menuHeightFreeSpace/8f;

		posCircleX = new ArrayList<Double>();
		posCircleY = new ArrayList<Double>();
		negCircleX = new ArrayList<Double>();
		negCircleY = new ArrayList<Double>();
		// Both test charges start in state 0, so render neither moves nor draws them until one is
		// dragged out of the menu.
		movNegCharge = new double [3];
		movPosCharge = new double [3];
		movNegCharge[2] = 0;
		movPosCharge[2] = 0;

		// The new arrays are full of zeros, which the trail drawing reads as empty slots.
		nLine = new float[traceLength][2];
		pLine = new float[traceLength][2];
		eField = new double [2]; // Array to contain vector magnitude and angle
		vectorMagnitude = new double[row][column]; // 2D array for magnitude weights
		vectorAngle = new double[row][column]; // 2D array for angle weights
		// Seeds one positive charge centred on the screen so the first grid computed below has a
		// field to show.
		posCircleX.add(Gdx.graphics.getWidth()/2.0 - redCircle.getWidth()/2);
		posCircleY.add(Gdx.graphics.getHeight()/2.0 - redCircle.getHeight()/2);
		magAngle = new double[2]; // Array to contain vector magnitude and angle

		// Samples the field at the centre of each grid cell. With integer math on a 1920x1080
		// screen, x = 192j + (1920 - 1728)/2 = 96 + 192j and y = 180i + (1080 - 900)/2 = 90 +
		// 180i.
		for (int i=0; i<row; i++) {
			for (int j=0; j<column; j++) {
				eField = eField (Gdx.graphics.getWidth()*j/column + (Gdx.graphics.getWidth() - (column - 1) * Gdx.graphics.getWidth() / column)/2, // X coordinate
						Gdx.graphics.getHeight()*i/row + (Gdx.graphics.getHeight() - (row - 1) * Gdx.graphics.getHeight() / row)/2); // Y coordinate
				vectorMagnitude[i][j] = eField[0];
				vectorAngle[i][j] = (180 * eField[1] / Math.PI); // Convert angle to degrees
				if (vectorMagnitude[i][j]>vectorMagMax) vectorMagMax=vectorMagnitude[i][j]; // Finds the max and min magnitudes
				if (vectorMagnitude[i][j]<vectorMagMin) vectorMagMin=vectorMagnitude[i][j];
			}
		}
		// Limits the spread of arrow opacities: with min 1e-6 and max 1e-3 the ratio is 1000 >
		// 250, so max becomes 2.5e-4, and every arrow at or above that draws fully opaque.
		if (vectorMagMax/vectorMagMin > vectorSaturation) vectorMagMax = vectorSaturation * vectorMagMin; // Caps the max magnitude at the saturation ratio

		// All three touch callbacks share gamestate and activeCircle: touchDown picks what is
		// under the finger, touchDragged moves it, and touchUp commits it and returns gamestate to
		// 0.
		Gdx.input.setInputProcessor(new InputProcessor() {
			@Override
			public boolean keyDown(int keycode) {
				return false;
			}

			@Override
			public boolean keyUp(int keycode) {
				return false;
			}

			@Override
			public boolean keyTyped(char character) {
				return false;
			}

			// Each hit test flips screenY and checks a box centred on the texture's middle, loc +
			// size/2, with half-size size * k * H / 1440 / 2; later tests in this method can
			// overwrite gamestate set by earlier ones.
			@Override
			public boolean touchDown(int screenX, int screenY, int pointer, int button) {
				if (menuLessonSim == 0) {
					// Matches the drawn simulation button exactly: render places it at y =
					// H*53/105 - h*s (4/7 - 1/15 = 53/105) and scales by s = H/1440 about its
					// centre, so it spans H*53/105 + h(1-3s)/2 up to H*53/105 + h(1-s)/2.
					if (screenX > Gdx.graphics.getWidth()/2 - simulation.getWidth() * (Gdx.graphics.getHeight() / textureScaling) / 2
							&& screenX < Gdx.graphics.getWidth()/2 + simulation.getWidth() * (Gdx.graphics.getHeight() / textureScaling) / 2
							&& Gdx.graphics.getHeight() - screenY > Gdx.graphics.getHeight()*53/105 + simulation.getHeight() * (1 - 3*Gdx.graphics.getHeight() / textureScaling) / 2
							&& Gdx.graphics.getHeight() - screenY < Gdx.graphics.getHeight()*53/105 + simulation.getHeight() * (1 - Gdx.graphics.getHeight() / textureScaling) / 2) {
						menuLessonSim = 2;
					}
					// Matches the drawn lesson button: it is drawn at y = H*4/7 and scaled by s
					// about its centre, so it covers H*4/7 + h(1-s)/2 up to H*4/7 + h(1+s)/2.
					if (screenX > Gdx.graphics.getWidth() / 2 - lesson.getWidth() * (Gdx.graphics.getHeight() / textureScaling) / 2
							&& screenX < Gdx.graphics.getWidth() / 2 + lesson.getWidth() * (Gdx.graphics.getHeight() / textureScaling) / 2
							&& Gdx.graphics.getHeight() - screenY > Gdx.graphics.getHeight() * 4 / 7 + lesson.getHeight() * (1 - Gdx.graphics.getHeight() / textureScaling) / 2
							&& Gdx.graphics.getHeight() - screenY < Gdx.graphics.getHeight() * 4 / 7 + lesson.getHeight() * (1 + Gdx.graphics.getHeight() / textureScaling) / 2) {
						menuLessonSim = 1;
					}
				}
				else if (menuLessonSim == 1) {
					// Factor 2.06 against a drawn scale of H/1080 makes the box 2.06 * 0.75 =
					// 1.545 times the drawn size; on a 1080 px screen a 100 px texture draws 100
					// px wide and accepts taps from loc - 27.25 to loc + 127.25.
					if (screenX > lessonSimButtonLoc[0] + lessonSimButton.getWidth() * (1 - 2.06 * Gdx.graphics.getHeight() / textureScaling) / 2
							&& screenX < lessonSimButtonLoc[0] + lessonSimButton.getWidth() * (1 + 2.06 * Gdx.graphics.getHeight() / textureScaling) / 2
							&& Gdx.graphics.getHeight() - screenY > lessonSimButtonLoc[1] + lessonSimButton.getHeight() * (1 - 2.06 * Gdx.graphics.getHeight() / textureScaling) / 2
							&& Gdx.graphics.getHeight() - screenY < lessonSimButtonLoc[1] + lessonSimButton.getHeight() * (1 + 2.06 * Gdx.graphics.getHeight() / textureScaling) / 2) {
						menuLessonSim = 2;
					}
					// Records where a possible scroll starts so touchDragged can move the image by
					// the finger's travel.
					lessonDragY = screenY;
				}
				else if (menuLessonSim == 2) {
					// The pencil is drawn only while the menu is open, so the tap is only accepted
					// when menustate is 1.
					if (menustate == 1 && helpOpen == 0 && screenX > learnPenLoc[0] + learnPencil.getWidth() * (1 - 2.06 * Gdx.graphics.getHeight() / textureScaling) / 2
							&& screenX < learnPenLoc[0] + learnPencil.getWidth() * (1 + 2.06 * Gdx.graphics.getHeight() / textureScaling) / 2
							&& Gdx.graphics.getHeight() - screenY > learnPenLoc[1] + learnPencil.getHeight() * (1 - 2.06 * Gdx.graphics.getHeight() / textureScaling) / 2
							&& Gdx.graphics.getHeight() - screenY < learnPenLoc[1] + learnPencil.getHeight() * (1 + 2.06 * Gdx.graphics.getHeight() / textureScaling) / 2) {
						menuLessonSim = 1;
					}
					// Factor 1.5 against a drawn scale of H/1440 gives a box 1.5 times the drawn
					// circle; if circles overlap, the loop keeps the last matching index.
					for (int i = 0; i < posCircleX.size(); i++) {
						if (helpOpen == 0 && screenX>posCircleX.get(i) + redCircle.getWidth() * (1 - 1.5 * Gdx.graphics.getHeight() / textureScaling) / 2
								&& screenX<posCircleX.get(i) + redCircle.getWidth() * (1 + 1.5 * Gdx.graphics.getHeight() / textureScaling) / 2
								&& Gdx.graphics.getHeight() - screenY > posCircleY.get(i) + redCircle.getHeight() * (1 - 1.5 * Gdx.graphics.getHeight() / textureScaling) / 2
								&& Gdx.graphics.getHeight() - screenY < posCircleY.get(i) + redCircle.getHeight() * (1 + 1.5 * Gdx.graphics.getHeight() / textureScaling) / 2) {
							gamestate = 1; //positive circle in build zone active
							activeCircle = i; // Sets the active circle, chosen from list of where it is in the ArrayList
						}
					} // Sets up dragging of build zone circles
					// Runs after the positive loop, so a negative circle under the finger takes
					// priority over an overlapping positive one.
					for (int i = 0; i < negCircleX.size(); i++) {
						if (helpOpen == 0 && screenX>negCircleX.get(i) + blueCircle.getWidth() * (1 - 1.5 * Gdx.graphics.getHeight() / textureScaling) / 2
								&& screenX<negCircleX.get(i) + blueCircle.getWidth() * (1 + 1.5 * Gdx.graphics.getHeight() / textureScaling) / 2
								&& Gdx.graphics.getHeight() - screenY > negCircleY.get(i) + blueCircle.getHeight() * (1 - 1.5 * Gdx.graphics.getHeight() / textureScaling) / 2
								&& Gdx.graphics.getHeight() - screenY < negCircleY.get(i) + blueCircle.getHeight() * (1 + 1.5 * Gdx.graphics.getHeight() / textureScaling) / 2){
							gamestate = 2; //negative circle in build zone active
							activeCircle = i;
						}
					}
					// State 1 stops render from integrating this charge until it is released
					// again; this check comes after the circle loops, so grabbing a test charge
					// wins over a source charge beneath it.
					if (helpOpen == 0 && movNegCharge[2] >= 1 && screenX > movNegCharge[0] + movNeg.getWidth() * (1 - 1.5 * Gdx.graphics.getHeight() / textureScaling) / 2
							&& screenX < movNegCharge[0] + movNeg.getWidth() * (1 + 1.5 * Gdx.graphics.getHeight() / textureScaling) / 2
							&& Gdx.graphics.getHeight() - screenY > movNegCharge[1] + movNeg.getHeight() * (1 - 1.5 * Gdx.graphics.getHeight() / textureScaling) / 2
							&& Gdx.graphics.getHeight() - screenY < movNegCharge[1] + movNeg.getHeight() * (1 + 1.5 * Gdx.graphics.getHeight() / textureScaling) / 2) {
						movNegCharge[2] = 1;
						gamestate = 8;
					}
					if (helpOpen == 0 && movPosCharge[2] >= 1 && screenX > movPosCharge[0] + movPos.getWidth() * (1 - 1.5 * Gdx.graphics.getHeight() / textureScaling) / 2
							&& screenX < movPosCharge[0] + movPos.getWidth() * (1 + 1.5 * Gdx.graphics.getHeight() / textureScaling) / 2
							&& Gdx.graphics.getHeight() - screenY > movPosCharge[1] + movPos.getHeight() * (1 - 1.5 * Gdx.graphics.getHeight() / textureScaling) / 2
							&& Gdx.graphics.getHeight() - screenY < movPosCharge[1] + movPos.getHeight() * (1 + 1.5 * Gdx.graphics.getHeight() / textureScaling) / 2) {
						movPosCharge[2] = 1;
						gamestate = 7;
					}
					// The else-if keeps a single tap from opening and then immediately closing the
					// menu, since the closed and open positions are tested in turn.
					if (menustate == 0 && helpOpen == 0 && screenX>extrasButtonLocation[0] + extrasButton.getWidth() * (1 - 2.06 * Gdx.graphics.getHeight() / textureScaling) / 2
							&& screenX<extrasButtonLocation[0] + extrasButton.getWidth() * (1 + 2.06 * Gdx.graphics.getHeight() / textureScaling) / 2
							&& Gdx.graphics.getHeight() - screenY > extrasButtonLocation[1] + extrasButton.getHeight() * (1 - 2.06 * Gdx.graphics.getHeight() / textureScaling) / 2
							&& Gdx.graphics.getHeight() - screenY < extrasButtonLocation[1] + extrasButton.getHeight() * (1 + 2.06 * Gdx.graphics.getHeight() / textureScaling) / 2) {
						menustate = 1; // Opens the menu when the plus sign is touched
					}
					else if (menustate == 1 && helpOpen == 0 && screenX>extrasButtonLocation[2] + extrasButton.getWidth() * (1 - 2.06 * Gdx.graphics.getHeight() / textureScaling) / 2
							&& screenX<extrasButtonLocation[2] + extrasButton.getWidth() * (1 + 2.06 * Gdx.graphics.getHeight() / textureScaling) / 2
							&& Gdx.graphics.getHeight() - screenY > extrasButtonLocation[3] + extrasButton.getHeight() * (1 - 2.06 * Gdx.graphics.getHeight() / textureScaling) / 2
							&& Gdx.graphics.getHeight() - screenY < extrasButtonLocation[3] + extrasButton.getHeight() * (1 + 2.06 * Gdx.graphics.getHeight() / textureScaling) / 2) {
						menustate = 0; // Closes the menu when the plus sign is touched
					}
					// Clears the source charges, both test charges and both trails in one step.
					if (menustate == 1 && helpOpen == 0 && screenX>resetButtonLoc[0] + resetButton.getWidth() * (1 - 2.06 * Gdx.graphics.getHeight() / textureScaling) / 2
							&& screenX<resetButtonLoc[0] + resetButton.getWidth() * (1 + 2.06 * Gdx.graphics.getHeight() / textureScaling) / 2
							&& Gdx.graphics.getHeight() - screenY > resetButtonLoc[1] + resetButton.getHeight() * (1 - 2.06 * Gdx.graphics.getHeight() / textureScaling) / 2
							&& Gdx.graphics.getHeight() - screenY < resetButtonLoc[1] + resetButton.getHeight() * (1 + 2.06 * Gdx.graphics.getHeight() / textureScaling) / 2) {
						posCircleX.clear();
						posCircleY.clear();
						negCircleX.clear();
						negCircleY.clear();
						movPosCharge[2] = 0;
						movNegCharge[2] = 0;
						// The grid is not recomputed here; setting chargePlaced to false makes
						// render skip the arrows instead.
						chargePlaced=false;
						// Zeroing marks every slot as unwritten, so render draws no trail
						// segments.
						for (int i=0; i<nLine.length; i++){
							for (int j=0; j<nLine[0].length; j++) {
								nLine[i][j] = 0;
							}
						}
						for (int i=0; i<pLine.length; i++){
							for (int j=0; j<pLine[0].length; j++) {
								pLine[i][j] = 0;
							}
						}
					}
					// The help buttons respond only while help is closed; otherwise the else-if
					// branches below step the open page 1 to 2 and then 2 back to 0.
					if (menustate == 0 && helpOpen == 0 && screenX>helpButtonLocation[0] + help.getWidth() * (1 - 2.06 * Gdx.graphics.getHeight() / textureScaling) / 2
							&& screenX<helpButtonLocation[0] + help.getWidth() * (1 + 2.06 * Gdx.graphics.getHeight() / textureScaling) / 2
							&& Gdx.graphics.getHeight() - screenY > helpButtonLocation[1] + help.getHeight() * (1 - 2.06 * Gdx.graphics.getHeight() / textureScaling) / 2
							&& Gdx.graphics.getHeight() - screenY < helpButtonLocation[1] + help.getHeight() * (1 + 2.06 * Gdx.graphics.getHeight() / textureScaling) / 2) {
						helpOpen = 1;
					}
					else if (menustate == 1 && helpOpen == 0 && screenX>helpButtonLocation[2] + help.getWidth() * (1 - 2.06 * Gdx.graphics.getHeight() / textureScaling) / 2
							&& screenX<helpButtonLocation[2] + help.getWidth() * (1 + 2.06 * Gdx.graphics.getHeight() / textureScaling) / 2
							&& Gdx.graphics.getHeight() - screenY > helpButtonLocation[3] + help.getHeight() * (1 - 2.06 * Gdx.graphics.getHeight() / textureScaling) / 2
							&& Gdx.graphics.getHeight() - screenY < helpButtonLocation[3] + help.getHeight() * (1 + 2.06 * Gdx.graphics.getHeight() / textureScaling) / 2) {
						helpOpen = 1;
					}
					else if(helpOpen == 2){
						helpOpen = 0;
					}
					else if(helpOpen == 1) {
						helpOpen = 2;
					}
					// Starts a drag from the menu without adding anything yet; touchDragged adds
					// the charge only once the finger leaves the menu strip. The else-if chain
					// lets a single tap pick at most one menu item.
					if (helpOpen == 0 && menustate == 1 && screenX>menuPCharge[0] + redCircle.getWidth() * (1 - 1.5 * Gdx.graphics.getHeight() / textureScaling) / 2
							&& screenX<menuPCharge[0] + redCircle.getWidth() * (1 + 1.5 * Gdx.graphics.getHeight() / textureScaling) / 2
							&& Gdx.graphics.getHeight() - screenY > menuPCharge[1] + redCircle.getWidth() * (1 - 1.5 * Gdx.graphics.getHeight() / textureScaling) / 2
							&& Gdx.graphics.getHeight() - screenY < menuPCharge[1] + redCircle.getWidth() * (1 + 1.5 * Gdx.graphics.getHeight() / textureScaling) / 2) {
						gamestate = 3; // Lets the user drag a positive charge out of the menu
					}
					else if (helpOpen == 0 && menustate == 1 && screenX>menuNCharge[0] + blueCircle.getWidth() * (1 - 1.5 * Gdx.graphics.getHeight() / textureScaling) / 2
							&& screenX<menuNCharge[0] + blueCircle.getWidth() * (1 + 1.5 * Gdx.graphics.getHeight() / textureScaling) / 2
							&& Gdx.graphics.getHeight() - screenY > menuNCharge[1] + blueCircle.getWidth() * (1 - 1.5 * Gdx.graphics.getHeight() / textureScaling) / 2
							&& Gdx.graphics.getHeight() - screenY < menuNCharge[1] + blueCircle.getWidth() * (1 + 1.5 * Gdx.graphics.getHeight() / textureScaling) / 2) {
						gamestate = 4; // Lets the user drag a negative charge out of the menu
					}
					else if (helpOpen == 0 && menustate == 1 && screenX>menuPMove[0] + movPos.getWidth() * (1 - 1.5 * Gdx.graphics.getHeight() / textureScaling) / 2
							&& screenX<menuPMove[0] + movPos.getWidth() * (1 + 1.5 * Gdx.graphics.getHeight() / textureScaling) / 2
							&& Gdx.graphics.getHeight() - screenY > menuPMove[1] + movPos.getHeight() * (1 - 1.5 * Gdx.graphics.getHeight() / textureScaling) / 2
							&& Gdx.graphics.getHeight() - screenY < menuPMove[1] + movPos.getHeight() * (1 + 1.5 * Gdx.graphics.getHeight() / textureScaling) / 2) {
						gamestate = 5; // Lets the user drag a positive moving charge out of the menu
					}
					else if (helpOpen == 0 && menustate == 1 && screenX>menuNMove[0] + movNeg.getWidth() * (1 - 1.5 * Gdx.graphics.getHeight() / textureScaling) / 2
							&& screenX<menuNMove[0] + movNeg.getWidth() * (1 + 1.5 * Gdx.graphics.getHeight() / textureScaling) / 2
							&& Gdx.graphics.getHeight() - screenY > menuNMove[1] + movNeg.getHeight() * (1 - 1.5 * Gdx.graphics.getHeight() / textureScaling) / 2
							&& Gdx.graphics.getHeight() - screenY < menuNMove[1] + movNeg.getHeight() * (1 + 1.5 * Gdx.graphics.getHeight() / textureScaling) / 2) {
						gamestate = 6; // Lets the user drag a negative moving charge out of the menu
					}
				}
				return false;
			}

			// Commits whatever touchDown and touchDragged started; only the simulation screen
			// reacts to release.
			@Override
			public boolean touchUp(int screenX, int screenY, int pointer, int button) {
				if (menuLessonSim == 2) {
					if (gamestate == 1 || gamestate == 2) {
						vectorMagMax = 0; // Resets the max and min magnitudes
						vectorMagMin = 999999999;
						chargePlaced = true;
						// Dropping a source charge onto the open menu strip deletes it.
						if (menustate == 1 && screenX > Gdx.graphics.getWidth() - menuWidth) {
							if (gamestate == 1) {
								// activeCircle is an int, so ArrayList.remove takes it as an index
								// here, not as an element to search for.
								posCircleX.remove(activeCircle); // These next lines remove the circle from the ArrayList if it is dragged to the menu
								posCircleY.remove(activeCircle);
								if (posCircleX.size() == 0 && negCircleX.size() == 0)
									chargePlaced = false; // If there are no other circles on the screen, there are no charges placed
							} else if (gamestate == 2) {
								negCircleX.remove(activeCircle);
								negCircleY.remove(activeCircle);
								if (posCircleX.size() == 0 && negCircleX.size() == 0) chargePlaced = false;
							}
						}
						// Rebuilds the grid from the final charge positions, the same way create
						// does.
						for (int i = 0; i < row; i++) {
							for (int j = 0; j < column; j++) {
								eField = eField(Gdx.graphics.getWidth() * j / column + (Gdx.graphics.getWidth() - (column - 1) * Gdx.graphics.getWidth() / column) / 2, // X coordinate
										Gdx.graphics.getHeight() * i / row + (Gdx.graphics.getHeight() - (row - 1) * Gdx.graphics.getHeight() / row) / 2); // Y coordinate
								vectorMagnitude[i][j] = eField[0];
								vectorAngle[i][j] = (180 * eField[1] / Math.PI); // Convert angle to degrees
								if (vectorMagnitude[i][j] > vectorMagMax)
									vectorMagMax = vectorMagnitude[i][j]; // Finds the max and min magnitudes
								if (vectorMagnitude[i][j] < vectorMagMin) vectorMagMin = vectorMagnitude[i][j];
							}
						}
						if (vectorMagMax / vectorMagMin > vectorSaturation)
							vectorMagMax = vectorSaturation * vectorMagMin; // Caps the max magnitude at the saturation ratio
						gamestate = 0;
					}
					else if (gamestate == 3 || gamestate == 4 || gamestate == 5 || gamestate == 6) {
						gamestate = 0;
					}
					else if (gamestate == 7 || gamestate == 8) {
						// Dropping a test charge on the open menu takes it off screen and wipes
						// its trail.
						if (menustate == 1 && screenX > Gdx.graphics.getWidth() - menuWidth) {
							if (gamestate == 7) {
								movPosCharge[2] = 0;
								for (int i = 0; i < pLine.length; i++) {
									for (int j = 0; j < pLine[0].length; j++) {
										pLine[i][j] = 0;
									}
								}
							}
							else {
								movNegCharge[2] = 0;
								for (int i = 0; i < nLine.length; i++) {
									for (int j = 0; j < nLine[0].length; j++) {
										nLine[i][j] = 0;
									}
								}
							}
						}
						else if (gamestate == 7) {
							// Offsets by half the texture so the charge is centred under the
							// finger.
							movPosCharge[0] = screenX - movPos.getWidth() / 2;
							movPosCharge[1] = Gdx.graphics.getHeight() - screenY - movPos.getHeight() / 2;
							// Setting the previous position equal to the current one gives the
							// Verlet update zero initial velocity.
							verletPX = movPosCharge[0];
							verletPY = movPosCharge[1];
							// Records the potential at the charge's centre; render doubles the
							// force whenever the charge later reaches a higher value than this.
							maxPotentialP = potential(movPosCharge[0] + movPos.getWidth() / 2, movPosCharge[1] + movPos.getHeight() / 2);
							// State 2 starts the motion on the next frame.
							movPosCharge[2] = 2;
							for (int i = 0; i < pLine.length; i++) {
								for (int j = 0; j < pLine[0].length; j++) {
									pLine[i][j] = 0;
								}
							}
							// Seeds the trail with the release point and restarts the ring buffer
							// at one entry.
							pLine[0][0] = (float) movPosCharge[0] + movPos.getWidth() / 2;
							pLine[0][1] = (float) movPosCharge[1] + movPos.getHeight() / 2;
							pLineLength = 1;
						}
						else {
							movNegCharge[0] = screenX - movPos.getWidth() / 2;
							movNegCharge[1] = Gdx.graphics.getHeight() - screenY - movPos.getHeight() / 2;
							verletNX = movNegCharge[0];
							verletNY = movNegCharge[1];
							// Negated because a negative charge's potential energy has the
							// opposite sign; render compares against the same negated value.
							maxPotentialN = -potential(movNegCharge[0] + movNeg.getWidth() / 2, movNegCharge[1] + movNeg.getHeight() / 2);
							movNegCharge[2] = 2;
							for (int i = 0; i < nLine.length; i++) {
								for (int j = 0; j < nLine[0].length; j++) {
									nLine[i][j] = 0;
								}
							}
							nLine[0][0] = (float) movNegCharge[0] + movNeg.getWidth() / 2;
							nLine[0][1] = (float) movNegCharge[1] + movNeg.getHeight() / 2;
							nLineLength = 1;
						}
						gamestate = 0;
					}
				}
				return false;
			}

			// Updates whatever touchDown selected, recomputing the grid when a source charge
			// moved.
			@Override
			public boolean touchDragged(int screenX, int screenY, int pointer) {
				if (menuLessonSim == 1) {
					// The new bottom edge must stay strictly between 0 and the starting lessonY,
					// so the image cannot scroll past either end. lessonDragY advances only when a
					// move is accepted, so a rejected move is measured from the same anchor on the
					// next event.
					if(lessonY+lessonDragY-screenY<0 && lessonY+lessonDragY-screenY>Gdx.graphics.getHeight()-lessonScreen.getHeight()*Gdx.graphics.getWidth()/lessonScreen.getWidth()) {
						lessonY = lessonY + (lessonDragY - screenY);
						lessonDragY = screenY;
					}
				}
				else if (menuLessonSim == 2) {
					if (gamestate == 1) { // If a positive circle from the build zone is actively being pulled, it follows the touch drag
						posCircleX.set(activeCircle, (double) screenX - redCircle.getWidth() / 2); // Sets the updated location into the ArrayList
						posCircleY.set(activeCircle, (double) Gdx.graphics.getHeight() - screenY - redCircle.getHeight() / 2);
					} else if (gamestate == 2) { // If a negative circle from the build zone is actively being pulled, it follows the touch drag
						negCircleX.set(activeCircle, (double) screenX - redCircle.getWidth() / 2);
						negCircleY.set(activeCircle, (double) Gdx.graphics.getHeight() - screenY - redCircle.getHeight() / 2);
					} else if (gamestate == 3) {
						// Adds the charge only once the finger is left of the menu strip, then
						// switches to gamestate 1 so the following drag events move that new
						// entry.
						if (screenX < Gdx.graphics.getWidth() - menuWidth) {
							posCircleX.add((double) screenX - redCircle.getWidth() / 2);
							posCircleY.add((double) Gdx.graphics.getHeight() - screenY - redCircle.getHeight() / 2);
							activeCircle = posCircleX.size() - 1; // Index of the newly added circle
							gamestate = 1;
						}
					} else if (gamestate == 4) {
						if (screenX < Gdx.graphics.getWidth() - menuWidth) {
							negCircleX.add((double) screenX - blueCircle.getWidth() / 2);
							negCircleY.add((double) Gdx.graphics.getHeight() - screenY - blueCircle.getHeight() / 2);
							activeCircle = negCircleX.size() - 1; // Index of the newly added circle
							gamestate = 2;
						}
					} else if (gamestate == 5) {
						// The test charge appears once it leaves the strip, in state 1 so it stays
						// still until release.
						if (screenX < Gdx.graphics.getWidth() - menuWidth) {
							movPosCharge[0] = screenX - movPos.getWidth() / 2;
							movPosCharge[1] = Gdx.graphics.getHeight() - screenY - movPos.getHeight() / 2;
							movPosCharge[2] = 1;
							gamestate = 7;
						}
					} else if (gamestate == 6) {
						if (screenX < Gdx.graphics.getWidth() - menuWidth) {
							movNegCharge[0] = screenX - movNeg.getWidth() / 2;
							movNegCharge[1] = Gdx.graphics.getHeight() - screenY - movNeg.getHeight() / 2;
							movNegCharge[2] = 1;
							gamestate = 8;
						}
					} else if (gamestate == 7) {
						// Keeps the charge in state 1 while dragging so render does not integrate
						// it.
						movPosCharge[0] = screenX - movPos.getWidth() / 2;
						movPosCharge[1] = Gdx.graphics.getHeight() - screenY - movPos.getHeight() / 2;
						movPosCharge[2] = 1;
					} else if (gamestate == 8) {
						movNegCharge[0] = screenX - movNeg.getWidth() / 2;
						movNegCharge[1] = Gdx.graphics.getHeight() - screenY - movNeg.getHeight() / 2;
						movNegCharge[2] = 1;
					}
					// Recomputes all row*column field samples on every drag event, which makes the
					// arrows follow a moving source charge live.
					if (gamestate == 1 || gamestate == 2) {
						vectorMagMax = 0; // Resets the max and min magnitudes
						vectorMagMin = 999999999;
						for (int i = 0; i < row; i++) { // Recomputes the vectors one at a time, iterating through all the rows and columns
							for (int j = 0; j < column; j++) {
								eField = eField(Gdx.graphics.getWidth() * j / column + (Gdx.graphics.getWidth() - (column - 1) * Gdx.graphics.getWidth() / column) / 2,
										Gdx.graphics.getHeight() * i / row + (Gdx.graphics.getHeight() - (row - 1) * Gdx.graphics.getHeight() / row) / 2);
								vectorMagnitude[i][j] = eField[0];
								vectorAngle[i][j] = (180 * eField[1] / Math.PI);
								if (vectorMagnitude[i][j] > vectorMagMax)
									vectorMagMax = vectorMagnitude[i][j]; // Finds the max and min magnitudes
								if (vectorMagnitude[i][j] < vectorMagMin) vectorMagMin = vectorMagnitude[i][j];
							}
						}
						if (vectorMagMax / vectorMagMin > vectorSaturation)
							vectorMagMax = vectorSaturation * vectorMagMin; // Caps the max magnitude at the saturation ratio
					}
				}
				return false;
			}

			@Override
			public boolean mouseMoved(int screenX, int screenY) {
				return false;
			}

			@Override
			public boolean scrolled(float amountX, float amountY) {
				return false;
			}
		});
	}

	/**
	 * Draws one of the three screens; on the simulation screen it also advances the test charges,
	 * one trail point per frame each, so their motion is tied to the frame rate.
	 */
	@Override
	public void render () {
		if(menuLessonSim == 0) {
			Gdx.gl.glClearColor(1, 1, 1, 1);
			Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
			batch.begin();
			// This draw overload scales by H/1440 about the texture's centre (the origin
			// arguments), which is why the hit tests in touchDown use loc + size*(1 ± scale)/2.
			batch.draw(lesson, Gdx.graphics.getWidth() / 2 - lesson.getWidth() / 2, Gdx.graphics.getHeight()*4/7, lesson.getWidth() / 2, lesson.getHeight() / 2, lesson.getWidth(), lesson.getHeight(), Gdx.graphics.getHeight() / textureScaling, Gdx.graphics.getHeight() / textureScaling, 0, 0, 0, lesson.getWidth(), lesson.getHeight(), false, false);
			// Places the simulation button H/15 below the lesson button's anchor, plus its own
			// scaled height.
			batch.draw(simulation, Gdx.graphics.getWidth() / 2 - simulation.getWidth() / 2, Gdx.graphics.getHeight()*4/7 - Gdx.graphics.getHeight() / 15 - simulation.getHeight()*Gdx.graphics.getHeight()/textureScaling, simulation.getWidth() / 2, simulation.getHeight() / 2, simulation.getWidth(), simulation.getHeight(), Gdx.graphics.getHeight() / textureScaling, Gdx.graphics.getHeight() / textureScaling, 0, 0, 0, simulation.getWidth(), simulation.getHeight(), false, false);
			batch.end();
		}
		else if(menuLessonSim == 1){
			Gdx.gl.glClearColor(1, 1, 1, 1);
			Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
			batch.begin();
			// Stretches the lesson image to the screen width, keeping its aspect ratio, at the
			// scroll offset lessonY.
			batch.draw(lessonScreen,0,lessonY,Gdx.graphics.getWidth(),lessonScreen.getHeight()*Gdx.graphics.getWidth()/lessonScreen.getWidth());
			// Drawn at scale H/1080, matching the 2.06 hit box in touchDown.
			batch.draw(lessonSimButton, lessonSimButtonLoc[0], lessonSimButtonLoc[1], lessonSimButton.getWidth() / 2, lessonSimButton.getHeight() / 2, lessonSimButton.getWidth(), lessonSimButton.getHeight(), Gdx.graphics.getHeight()*1440/(1080f*textureScaling), Gdx.graphics.getHeight()*1440/(1080f*textureScaling), 0, 0, 0, lessonSimButton.getWidth(), lessonSimButton.getHeight(), false, false);
			batch.end();
		}
		else if(menuLessonSim == 2) {
			if (helpOpen == 0) {
				Gdx.gl.glClearColor(1, 1, 1, 1);
				Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

				batch.begin();
				if (chargePlaced == true) { //Vector arrows aren't drawn unless electric charges have been placed
					for (int i = 0; i < row; i++) { // Draws the vectors one at a time, iterating through all the rows and columns
						for (int j = 0; j < column; j++) {
							// Arrow opacity is magnitude / vectorMagMax, held at 1 for arrows at
							// or above the saturated maximum.
							if (vectorMagnitude[i][j] / vectorMagMax < 1) {
								batch.setColor(1, 1, 1, (float) (vectorMagnitude[i][j] / vectorMagMax));
							} else {
								batch.setColor(1, 1, 1, 1);
							}
							// Subtracting the arrow's own size centres its image on the same grid
							// point eField was sampled at; scale X follows screen width against
							// 2560 and scale Y follows screen height against 1440.
							batch.draw(textureRegion, // Draw the vector and move/rotate it based on coordinates, scale, and rotation
									Gdx.graphics.getWidth() * j / column + (Gdx.graphics.getWidth() - (column - 1) * Gdx.graphics.getWidth() / column - redArrow.getWidth()) / 2, // X coordinate
									Gdx.graphics.getHeight() * i / row + (Gdx.graphics.getHeight() - (row - 1) * Gdx.graphics.getHeight() / row - redArrow.getHeight()) / 2, // Y coordinate
									redArrow.getWidth() / 2, redArrow.getHeight() / 2, // OriginX and OriginY, for center of rotation
									redArrow.getWidth(), redArrow.getHeight(), // Width and height of the actual image, not vector
									Gdx.graphics.getWidth() / 2560f, Gdx.graphics.getHeight() / textureScaling, // Scale X and scale Y, based on the screen size
									(float) vectorAngle[i][j]); // Rotates the vector based on the computed angle
						}
					}
				}
				batch.setColor(1, 1, 1, 1); // Sets color back to normal to draw the circles
				for (int i = 0; i < posCircleX.size(); i++) { // Draws the charge circles
					batch.draw(redCircle, (float) posCircleX.get(i).doubleValue(), (float) posCircleY.get(i).doubleValue(), redCircle.getWidth() / 2, redCircle.getHeight() / 2, redCircle.getWidth(), redCircle.getHeight(), Gdx.graphics.getHeight() / textureScaling, Gdx.graphics.getHeight() / textureScaling, 0, 0, 0, redCircle.getWidth(), redCircle.getHeight(), false, false);
				}
				for (int i = 0; i < negCircleX.size(); i++) {
					batch.draw(blueCircle, (float) negCircleX.get(i).doubleValue(), (float) negCircleY.get(i).doubleValue(), blueCircle.getWidth() / 2, blueCircle.getHeight() / 2, blueCircle.getWidth(), blueCircle.getHeight(), Gdx.graphics.getHeight() / textureScaling, Gdx.graphics.getHeight() / textureScaling, 0, 0, 0, blueCircle.getWidth(), blueCircle.getHeight(), false, false);
				}
				batch.end();

				// Blending has to be enabled for the alpha fade of the trail to show.
				shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
				Gdx.gl.glEnable(GL20.GL_BLEND);
				Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

				// Walks the ring buffer: slots below pLineLength were written this lap, and
				// pLineLength onward hold the previous lap, oldest first. The alpha value is each
				// point's age rank over 50; with pLineLength 100, slot 100 gives 0, slot 499 gives
				// 7.98, slot 0 gives 8, and slot 99 gives 9.98, so the faint tail covers the
				// oldest 50 points.
				for (int i=0; i<traceLength-1; i++) {
					if(i<=pLineLength-1) {
						if(((traceLength-pLineLength+i)/traceLength)>.2){
							shapeRenderer.setColor(1, 0, 0, 1);
						}
						else {
							shapeRenderer.setColor(1, 0, 0, (float) ((traceLength-pLineLength+i)/(traceLength*.2/2)));
						}
					}
					else {
						if ((i-pLineLength)/traceLength>.2) {
							shapeRenderer.setColor(1, 0, 0, 1);
						} else {
							shapeRenderer.setColor(1, 0, 0, (float) ((i-pLineLength)/(traceLength*.2/2)));
						}
					}
					// Skips slots still at (0, 0), and skips the pair from the newest point to the
					// oldest, which are not neighbours along the path.
					if((pLine [i+1][0] != 0 || pLine [i+1][1] != 0) && i!=pLineLength-1) {
						// Line width works out to H * 0.0052, which is 5.625 px on a 1080 px tall
						// screen.
						shapeRenderer.rectLine(pLine[i][0], pLine[i][1], pLine[i + 1][0], pLine[i + 1][1], Gdx.graphics.getHeight()*10800/(1440f * textureScaling)); // line width
					}
				}

				// Joins slot traceLength-1 to slot 0 across the wrap; when pLineLength equals
				// traceLength, slot 0 is the oldest and the join is skipped.
				if((pLine [traceLength-1][0] != 0 || pLine [traceLength-1][1] != 0) && pLineLength!= traceLength) {
					shapeRenderer.rectLine(pLine[traceLength-1][0], pLine[traceLength-1][1], pLine[0][0], pLine[0][1], Gdx.graphics.getHeight()*10800/(1440f * textureScaling)); // line width
				}
				// Same ring-buffer drawing as above, for the negative test charge in blue.
				for (int i=0; i<traceLength-1; i++) {
					if(i<=nLineLength-1) {
						if(((traceLength-nLineLength+i)/traceLength)>.2) {
							shapeRenderer.setColor(0, 0, 1, 1);
						}
						else {
							shapeRenderer.setColor(0, 0, 1, (float) ((traceLength-nLineLength+i)/(traceLength*.2/2)));
						}
					}
					else{
						if((i-nLineLength)/traceLength > .2) {
							shapeRenderer.setColor(0, 0, 1, 1);
						}
						else {
							shapeRenderer.setColor(0, 0, 1, (float) ((i-nLineLength)/(traceLength*.2/2)));
						}
					}
					if((nLine [i+1][0] != 0 || nLine [i+1][1] != 0) && i!=nLineLength-1) {
						shapeRenderer.rectLine(nLine[i][0], nLine[i][1], nLine[i + 1][0], nLine[i + 1][1], Gdx.graphics.getHeight() * 10800 / (1440f * textureScaling)); // line width
					}
				}
				if((nLine [traceLength-1][0] != 0 || nLine [traceLength-1][1] != 0) && nLineLength!=traceLength) {
					shapeRenderer.rectLine(nLine[traceLength-1][0], nLine[traceLength-1][1], nLine[0][0], nLine[0][1], Gdx.graphics.getHeight() * 10800 / (1440f * textureScaling)); // line width
				}
				shapeRenderer.end();

				batch.begin();
				// Integrates before drawing, so the sprite shows the position after this frame's
				// five substeps.
				if (movNegCharge[2] >= 1) {
					if (movNegCharge[2] == 2) {
						for (int i = 0; i < 5; i++) {
							eField = eField(movNegCharge[0] + movNeg.getWidth() / 2, movNegCharge[1] + movNeg.getHeight() / 2);
							// Caps the magnitude at eFieldMag so a charge passing close to a
							// source does not jump across the screen.
							if(eField[0] > eFieldMag){
								eField[0] = eFieldMag;
							}
							// Doubles the force when the charge's sign-adjusted potential rises
							// above its value at release.
							if(-potential(movNegCharge[0] + movNeg.getWidth() / 2, movNegCharge[1] + movNeg.getHeight() / 2) > maxPotentialN){
								eField[0] = 2* eField[0];
							}
							verletXTemp = movNegCharge[0];
							verletYTemp = movNegCharge[1];
							// Verlet step x_new = 2x - x_prev - E*dt*dt: the minus sign makes the
							// negative charge accelerate against the field direction.
							movNegCharge[0] = 2 * movNegCharge[0] - verletNX - eField[0] * Math.cos(eField[1]) * timestep * timestep;
							movNegCharge[1] = 2 * movNegCharge[1] - verletNY - eField[0] * Math.sin(eField[1]) * timestep * timestep;
							verletNX = verletXTemp;
							verletNY = verletYTemp;
						}
						// Appends the centre point; when the buffer is full, the else branch
						// restarts at slot 0 and overwrites the oldest lap.
						if (nLineLength < traceLength) {
							nLine[nLineLength][0] = (float) movNegCharge[0] + movNeg.getWidth() / 2;
							nLine[nLineLength][1] = (float) movNegCharge[1] + movNeg.getHeight() / 2;
							nLineLength++;
						}
						else {
							nLineLength = 0;
							nLine[nLineLength][0] = (float) movNegCharge[0] + movNeg.getWidth() / 2;
							nLine[nLineLength][1] = (float) movNegCharge[1] + movNeg.getHeight() / 2;
							nLineLength++;
						}
						nLineCount++;
					}
					batch.draw(movNeg, (float) movNegCharge[0], (float) movNegCharge[1], movNeg.getWidth() / 2, movNeg.getHeight() / 2, movNeg.getWidth(), movNeg.getHeight(), Gdx.graphics.getHeight() / textureScaling, Gdx.graphics.getHeight() / textureScaling, 0, 0, 0, movNeg.getWidth(), movNeg.getHeight(), false, false);
				}
				if (movPosCharge[2] >= 1) {
					if (movPosCharge[2] == 2) {
						for (int i = 0; i < 5; i++) {
							eField = eField(movPosCharge[0] + movPos.getWidth() / 2, movPosCharge[1] + movPos.getHeight() / 2);
							if(eField[0] > eFieldMag){
								eField[0] = eFieldMag;
							}
							if(potential(movPosCharge[0] + movPos.getWidth() / 2, movPosCharge[1] + movPos.getHeight() / 2) > maxPotentialP){
								eField[0] = 2* eField[0];
							}
							verletXTemp = movPosCharge[0];
							verletYTemp = movPosCharge[1];
							// Same Verlet step with a plus sign, so the positive charge
							// accelerates along the field.
							movPosCharge[0] = 2 * movPosCharge[0] - verletPX + eField[0] * Math.cos(eField[1]) * timestep * timestep;
							movPosCharge[1] = 2 * movPosCharge[1] - verletPY + eField[0] * Math.sin(eField[1]) * timestep * timestep;
							verletPX = verletXTemp;
							verletPY = verletYTemp;
						}
						if (pLineLength < traceLength) {
							pLine[pLineLength][0] = (float) movPosCharge[0] + movPos.getWidth() / 2;
							pLine[pLineLength][1] = (float) movPosCharge[1] + movPos.getHeight() / 2;
							pLineLength++;
						}
						else {
							pLineLength = 0;
							pLine[pLineLength][0] = (float) movPosCharge[0] + movPos.getWidth() / 2;
							pLine[pLineLength][1] = (float) movPosCharge[1] + movPos.getHeight() / 2;
							pLineLength++;
						}
						pLineCount++;
					}
					batch.draw(movPos, (float) movPosCharge[0], (float) movPosCharge[1], movPos.getWidth() / 2, movPos.getHeight() / 2, movPos.getWidth(), movPos.getHeight(), Gdx.graphics.getHeight() / textureScaling, Gdx.graphics.getHeight() / textureScaling, 0, 0, 0, movPos.getWidth(), movPos.getHeight(), false, false);
				}
				// Drawn after the charges so the open menu panel covers anything beneath it.
				if (menustate == 1) {
					batch.draw(extrasButton, extrasButtonLocation[2], extrasButtonLocation[3], extrasButton.getWidth() / 2, extrasButton.getHeight() / 2, extrasButton.getWidth(), extrasButton.getHeight(), 1440 * Gdx.graphics.getHeight() / (1080f * textureScaling), 1440 * Gdx.graphics.getHeight() / (1080f * textureScaling), 0, 0, 0, extrasButton.getWidth(), extrasButton.getHeight(), false, false);
					// The panel texture is drawn at its own size, unscaled.
					batch.draw(menuBackground, Gdx.graphics.getWidth() - menuWidth, 0);
					batch.draw(resetButton, resetButtonLoc[0], resetButtonLoc[1], resetButton.getWidth() / 2, resetButton.getHeight() / 2, resetButton.getWidth(), resetButton.getHeight(), 1440 * Gdx.graphics.getHeight() / (1080f * textureScaling), 1440 * Gdx.graphics.getHeight() / (1080f * textureScaling), 0, 0, 0, resetButton.getWidth(), resetButton.getHeight(), false, false);
					batch.draw(learnPencil, learnPenLoc[0], learnPenLoc[1], learnPencil.getWidth() / 2, learnPencil.getHeight() / 2, learnPencil.getWidth(), learnPencil.getHeight(), 1440 * Gdx.graphics.getHeight() / (1080f * textureScaling), 1440 * Gdx.graphics.getHeight() / (1080f * textureScaling), 0, 0, 0, learnPencil.getWidth(), learnPencil.getHeight(), false, false);
					batch.draw(redCircle, menuPCharge[0], menuPCharge[1], redCircle.getWidth() / 2, redCircle.getHeight() / 2, redCircle.getWidth(), redCircle.getHeight(), Gdx.graphics.getHeight() / textureScaling, Gdx.graphics.getHeight() / textureScaling, 0, 0, 0, redCircle.getWidth(), redCircle.getHeight(), false, false);
					batch.draw(blueCircle, menuNCharge[0], menuNCharge[1], blueCircle.getWidth() / 2, blueCircle.getHeight() / 2, blueCircle.getWidth(), blueCircle.getHeight(), Gdx.graphics.getHeight() / textureScaling, Gdx.graphics.getHeight() / textureScaling, 0, 0, 0, blueCircle.getWidth(), blueCircle.getHeight(), false, false);
					batch.draw(help, helpButtonLocation[2], helpButtonLocation[3], help.getWidth() / 2, help.getHeight() / 2, help.getWidth(), help.getHeight(), 1440 * Gdx.graphics.getHeight() / (1080f * textureScaling), 1440 * Gdx.graphics.getHeight() / (1080f * textureScaling), 0, 0, 0, help.getWidth(), help.getHeight(), false, false);
					// Dims the menu icon to 25% alpha while that test charge is on screen; the
					// colour is reset afterwards so later draws are not tinted.
					if (movPosCharge[2] != 0) {
						batch.setColor(1, 1, 1, 0.25f);
						batch.draw(movPos, menuPMove[0], menuPMove[1], movPos.getWidth() / 2, movPos.getHeight() / 2, movPos.getWidth(), movPos.getHeight(), Gdx.graphics.getHeight() / textureScaling, Gdx.graphics.getHeight() / textureScaling, 0, 0, 0, movPos.getWidth(), movPos.getHeight(), false, false);
						batch.setColor(1, 1, 1, 1);
					} else
						batch.draw(movPos, menuPMove[0], menuPMove[1], movPos.getWidth() / 2, movPos.getHeight() / 2, movPos.getWidth(), movPos.getHeight(), Gdx.graphics.getHeight() / textureScaling, Gdx.graphics.getHeight() / textureScaling, 0, 0, 0, movPos.getWidth(), movPos.getHeight(), false, false);
					if (movNegCharge[2] != 0) {
						batch.setColor(1, 1, 1, 0.25f);
						batch.draw(movNeg, menuNMove[0], menuNMove[1], movNeg.getWidth() / 2, movNeg.getHeight() / 2, movNeg.getWidth(), movNeg.getHeight(), Gdx.graphics.getHeight() / textureScaling, Gdx.graphics.getHeight() / textureScaling, 0, 0, 0, movNeg.getWidth(), movNeg.getHeight(), false, false);
						batch.setColor(1, 1, 1, 1);
					} else
						batch.draw(movNeg, menuNMove[0], menuNMove[1], movNeg.getWidth() / 2, movNeg.getHeight() / 2, movNeg.getWidth(), movNeg.getHeight(), Gdx.graphics.getHeight() / textureScaling, Gdx.graphics.getHeight() / textureScaling, 0, 0, 0, movNeg.getWidth(), movNeg.getHeight(), false, false);
				} else {
					batch.draw(extrasButton, extrasButtonLocation[0], extrasButtonLocation[1], extrasButton.getWidth() / 2, extrasButton.getHeight() / 2, extrasButton.getWidth(), extrasButton.getHeight(), 1440 * Gdx.graphics.getHeight() / (1080f * textureScaling), 1440 * Gdx.graphics.getHeight() / (1080f * textureScaling), 0, 0, 0, extrasButton.getWidth(), extrasButton.getHeight(), false, false);
					batch.draw(help, helpButtonLocation[0], helpButtonLocation[1], help.getWidth() / 2, help.getHeight() / 2, help.getWidth(), help.getHeight(), 1440 * Gdx.graphics.getHeight() / (1080f * textureScaling), 1440 * Gdx.graphics.getHeight() / (1080f * textureScaling), 0, 0, 0, help.getWidth(), help.getHeight(), false, false);
				}
				batch.end();
			} else {
				batch.begin();
				if (helpOpen == 1) batch.draw(helpScreen1, 0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
				else if (helpOpen == 2) batch.draw(helpScreen2, 0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
				batch.end();
			}
		}
	}
	
	/**
	 * Frees the GPU resources; the list matches the textures loaded in create, and the
	 * TextureRegion shares redArrow so it needs no separate call.
	 */
	@Override
	public void dispose () {
		batch.dispose();
		shapeRenderer.dispose();
		for (Texture texture : new Texture[] {redCircle, blueCircle, movPos, movNeg, learnPencil, lessonScreen, lessonSimButton, helpScreen1,
				helpScreen2, resetButton, extrasButton, help, menuBackground, simulation, lesson, redArrow}) texture.dispose();
	}

	/**
	 * Returns the field at (x, y) as {magnitude, angle in radians}. The result is the shared
	 * magAngle array, so each call overwrites the previous one. Callers that keep it in eField
	 * must read both entries before calling again, and writes into it, such as the clamp in
	 * render, last only until the next call. Each charge adds its displacement divided by the
	 * squared distance raised to 3/2. For example, a positive charge 10 px to the left adds 10 /
	 * 100^1.5 = 10 / 1000 = 1e-2 in +x, and a negative charge flips the sign. With no charges
	 * the result is magnitude 0 and angle atan2(0, 0) = 0.
	 */
	private double[] eField (double x, double y) {
		double vectorX = 0; // Starts the vector at 0, 0
		double vectorY = 0;
		for (int k=0; k<posCircleX.size(); k++) {
			// Stored positions are lower-left corners, so half the texture size is added to get
			// each charge's centre.
			double vectorXtemp = x - (posCircleX.get(k) + redCircle.getWidth() / 2); // Subtract position, center on circles
			double vectorYtemp = y - (posCircleY.get(k) + redCircle.getHeight() / 2);
			// The exponent 3/2. is the double 1.5; written as 3/2 it would be the integer 1.
			vectorX = vectorX + vectorXtemp / Math.pow((vectorXtemp*vectorXtemp + vectorYtemp*vectorYtemp), 3/2.); // Contribution of a positive charge
			vectorY = vectorY + vectorYtemp / Math.pow((vectorXtemp*vectorXtemp + vectorYtemp*vectorYtemp), 3/2.);
		}
		for (int k=0; k<negCircleX.size(); k++) { // Loops through all the negative circles if there are any
			double vectorXtemp = x - (negCircleX.get(k) + redCircle.getWidth() / 2);
			double vectorYtemp = y - (negCircleY.get(k) + redCircle.getHeight() / 2);
			vectorX = vectorX - vectorXtemp / Math.pow((vectorXtemp*vectorXtemp + vectorYtemp*vectorYtemp), 3/2.); // Contribution of a negative charge
			vectorY = vectorY - vectorYtemp / Math.pow((vectorXtemp*vectorXtemp + vectorYtemp*vectorYtemp), 3/2.);
		}

		// Converting to polar form lets render rotate the arrow by the angle and fade it by the
		// magnitude.
		magAngle[0] = Math.sqrt(vectorX*vectorX+vectorY*vectorY); // Magnitude of the field vector
		magAngle[1] = Math.atan2(vectorY, vectorX); // Angle in radians
		return magAngle;
	}

	/**
	 * Sums 1/r over the positive charges and subtracts 1/r for the negative ones, measured from
	 * each charge's centre; a positive charge 10 px away and a negative one 20 px away give 0.1 -
	 * 0.05 = 0.05. At a charge's exact centre the distance is 0 and that term becomes infinite.
	 */
	private double potential (double x, double y) {
		double potential = 0;
		for (int k=0; k<posCircleX.size(); k++) {
			double vectorXtemp = x - (posCircleX.get(k) + redCircle.getWidth() / 2);
			double vectorYtemp = y - (posCircleY.get(k) + redCircle.getHeight() / 2);
			potential = potential + 1/Math.sqrt((vectorXtemp*vectorXtemp + vectorYtemp*vectorYtemp));
		}
		for (int k=0; k<negCircleX.size(); k++) { // Loops through all the negative circles if there are any
			double vectorXtemp = x - (negCircleX.get(k) + redCircle.getWidth() / 2);
			double vectorYtemp = y - (negCircleY.get(k) + redCircle.getHeight() / 2);
			potential = potential - 1/Math.sqrt((vectorXtemp*vectorXtemp + vectorYtemp*vectorYtemp));
		}
		return potential;
	}
}
