/*
 * Creates the game canvas once, on the first startApp, and shows it; a later startApp reuses it.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

/**
 * The MIDlet: builds the one game canvas and shows it.
 */
public final class Main extends MIDlet
{
	public static GameCanvas canvas;

	protected void startApp()
	{
		// Clearing Main.canvas makes the next startApp build a new canvas.
		if (canvas == null)
		{
			canvas = new GameCanvas(this);
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
	}

	public void quit()
	{
		destroyApp(true);
		notifyDestroyed();
	}
}
