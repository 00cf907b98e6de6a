/*
 * A MIDlet that keeps one GameCanvas and makes it the current display whenever the platform starts
 * or resumes it.
 */
package jdev;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CatMID extends MIDlet
{
	private GameCanvas screen = new GameCanvas();
	private static CatMID instance;

	public CatMID()
	{
		instance = this;
	}

	public void destroyApp(boolean unconditional)
	{
	}

	public void pauseApp()
	{
	}

	/**
	 * Works through the static instance that the constructor stores, and clears that instance once
	 * the platform has been notified.
	 */
	public static void exit()
	{
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

	public void startApp()
	{
		if (screen == null)
			screen = new GameCanvas();

		Display.getDisplay(this).setCurrent(screen);
	}
}
