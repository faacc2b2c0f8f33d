package unnamed;

import static org.junit.Assert.fail;

import game.Main;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs game.Main in MicroEmulator without a window (240x320, record stores in memory) and presses
 * keys as a player does. Holding the GameScreen.class lock stops the game loop at its next frame.
 */
final class GameDriver
{
	/**
	 * Negative key codes as the device reports them; they go to keyPressed unchanged.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	interface Condition
	{
		boolean holds();
	}

	private static boolean booted;
	static GameCanvas game;

	private static synchronized void boot()
	{
		// The emulator is set up once per run; later starts reuse it.
		if (booted)
		{
			return;
		}
		booted = true;
		EmulatorContext context = new EmulatorContext()
		{
			private final DisplayComponent displayComponent = new NoUiDisplayComponent();
			private final InputMethod inputMethod = new J2SEInputMethod();
			private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private final FontManager fontManager = new J2SEFontManager();

			public DisplayComponent getDisplayComponent()
			{
				return displayComponent;
			}

			public InputMethod getDeviceInputMethod()
			{
				return inputMethod;
			}

			public DeviceDisplay getDeviceDisplay()
			{
				return deviceDisplay;
			}

			public FontManager getDeviceFontManager()
			{
				return fontManager;
			}

			public InputStream getResourceAsStream(String name)
			{
				return GameDriver.class.getResourceAsStream(name);
			}

			public boolean platformRequest(String url)
			{
				return false;
			}
		};
		// Record stores live in memory, so nothing is read from or written to disk; they last as
		// long as the JVM does.
		new Common(context).initParams(new ArrayList(Arrays.asList(new String[] { "--rms", "memory", "--resizableDevice", "240", "320" })),
				new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
	}

	/** Starts the MIDlet as the emulator does and returns its canvas. */
	static GameCanvas start() throws Exception
	{
		boot();
		if (game != null)
		{
			// Ends the previous game's loop and gives it time to stop before its static state is
			// released.
			game.exitRequested = true;
			Thread.sleep(200);
			// Without this, startApp would reuse the old canvas.
			Main.canvas = null;
			// What leaving a stage releases, as going back to the title would.
			Method release = GameCanvas.class.getDeclaredMethod("releaseStage", new Class[0]);
			release.setAccessible(true);
			release.invoke(null, new Object[0]);
		}
		// A context is set only while the MIDlet is built, then cleared.
		MIDletBridge.setThreadMIDletContext(new MIDletContext());
		Main midlet = new Main();
		MIDletBridge.setCurrentMIDlet(midlet);
		MIDletBridge.setThreadMIDletContext(null);
		MIDletBridge.getMIDletAccess(midlet).startApp();
		game = Main.canvas;
		return game;
	}

	/** From the intro through the sound prompt (music off) to the title menu. */
	static GameCanvas title() throws Exception
	{
		start();
		waitForScene(2);
		press(RIGHT_SOFT);
		waitForScene(4);
		return game;
	}

	/** Title option 0, until the hero can move. */
	static GameCanvas newGame() throws Exception
	{
		title();
		press(FIRE);
		waitForPlay();
		return game;
	}

	static void waitForPlay()
	{
		waitFor("play", new Condition()
		{
			public boolean holds()
			{
				// Scene 10 alone is not enough: the stage must be loaded, no fade may be running
				// and the hero must exist.
				return scene() == 10 && !game.loading && GameCanvas.stageReady && !GameCanvas.transitionActive && Sprite.player != null;
			}
		});
	}

	static int scene()
	{
		try
		{
			// currentScene is private, so it is read through reflection.
			Field field = GameCanvas.class.getDeclaredField("currentScene");
			field.setAccessible(true);
			return field.getInt(game);
		} catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}

	static void waitForScene(final int scene)
	{
		waitFor("scene " + scene, new Condition()
		{
			public boolean holds()
			{
				return scene() == scene && !game.loading;
			}
		});
	}

	static void waitFor(String what, Condition condition)
	{
		// After 30 seconds the test fails, naming the scene it was stuck on.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.holds())
		{
			if (System.currentTimeMillis() > end)
			{
				fail("timed out waiting for " + what + " (scene " + scene() + ")");
			}
			sleep(20);
		}
		// A short settle after the condition holds, so the next key reaches a running scene.
		sleep(120);
	}

	static void press(int keyCode)
	{
		// Press and release at once: the press still reaches the next poll through down, and the
		// 200 ms let the game take it.
		game.keyPressed(keyCode);
		game.keyReleased(keyCode);
		sleep(200);
	}

	static void hold(int keyCode, int millis)
	{
		game.keyPressed(keyCode);
		sleep(millis);
		game.keyReleased(keyCode);
		sleep(100);
	}

	static void sleep(int millis)
	{
		try
		{
			Thread.sleep(millis);
		} catch (InterruptedException e)
		{
			throw new AssertionError(e);
		}
	}

	/** Walks the hero up to the actor from below and presses fire. */
	static void meet(Sprite actor)
	{
		// Moved under the input lock, which holds the game loop, so the hero does not jump in the
		// middle of a frame.
		synchronized (GameScreen.class)
		{
			Sprite.player.x = actor.x;
			// The walk up turns the hero to face the actor; from 23 below, the point 20 ahead
			// falls within reach of it.
			Sprite.player.y = actor.y + 23;
		}
		hold(UP, 120);
		press(FIRE);
	}

	/** Puts the hero with 1 HP next to an enemy and waits for the game over. */
	static void dieNextToAnEnemy()
	{
		Sprite enemy = actor(Sprite.ENEMY);
		synchronized (GameScreen.class)
		{
			// 20 to the left is within the enemy's attack distance of 28, and 1 HP falls to any
			// hit, since damage is at least 1.
			Sprite.player.x = enemy.x - 20;
			Sprite.player.y = enemy.y;
			Sprite.player.hp = 1;
		}
		waitForScene(34);
	}

	/** Presses down until the list's cursor is on the item. */
	static void select(ItemList list, int itemId)
	{
		// The item must be in the list at or below the cursor, or this keeps pressing.
		while (list.current().itemId != itemId)
		{
			press(DOWN);
		}
	}

	/** The first stage actor of a kind. */
	static Sprite actor(int kind)
	{
		// Searches every sprite slot, so a spawned actor of the kind counts as well.
		for (int i = 0; i < GameCanvas.spriteCount; i++)
		{
			if (GameCanvas.spriteSlots[i].kind == kind)
			{
				return GameCanvas.spriteSlots[i];
			}
		}
		throw new AssertionError("no actor of kind " + kind);
	}
}
