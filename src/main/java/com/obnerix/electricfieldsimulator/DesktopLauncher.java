/*
 * Starts the simulator on the LWJGL3 desktop backend by giving a 1920 by 1080 window configuration
 * and a new ElectricField listener to Lwjgl3Application.
 */
package com.obnerix.electricfieldsimulator;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;

public class DesktopLauncher {
	public static void main (String[] arg) {
		Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
		config.setWindowedMode(1920, 1080); // The screen size that ElectricField's layout reckons with
		new Lwjgl3Application(new ElectricField(), config);
	}
}
