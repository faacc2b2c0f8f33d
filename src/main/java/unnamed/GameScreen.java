package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The Canvas base of the game screen. Key events from the device are kept as bit masks that the
 * scenes test once per frame: 1 left, 2 right, 4 up, 8 down, 16 fire or 5, 32 left soft key, 64
 * right soft key, and 1 << (16 + n) for number key n, with * and # at 1 << 26 and 1 << 27.
 */
public abstract class GameScreen extends Canvas
{
	private static int held;
	private static int down;
	private static int up;
	private static int pressed;
	private static int released;
	private static boolean numericOnly;

	private final int leftSoftKey;
	private final int rightSoftKey;
	public Painter painter = new Painter();

	/**
	 * The soft keys are given as positive numbers; the device reports them as negative key codes,
	 * for example 6 and 7 for -6 and -7.
	 */
	public GameScreen(int leftSoftKey, int rightSoftKey)
	{
		// Stored negated so that mask can compare them directly with the key codes the device
		// reports.
		this.leftSoftKey = -leftSoftKey;
		this.rightSoftKey = -rightSoftKey;
	}

	public abstract void render(Painter painter, Graphics g);

	public abstract Painter getCurrentFrame(Graphics graphics);

	protected final void paint(Graphics g)
	{
		render(getCurrentFrame(g), g);
	}

	/**
	 * With numericOnly set, number keys give only their own bits; otherwise 2, 4, 6, 8 and 5 also
	 * act as up, left, right, down and fire.
	 */
	public static void setNumericKeys(boolean numeric)
	{
		numericOnly = numeric;
	}

	private int mask(int keyCode)
	{
		if (keyCode == leftSoftKey)
		{
			return 32;
		}
		if (keyCode == rightSoftKey)
		{
			return 64;
		}
		int bits = 0;
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
		{
			// Number key n sets bit 16 + n, so key 0 gives 1 << 16 and key 9 gives 1 << 25.
			bits = 1 << (16 + keyCode - KEY_NUM0);
			if (!numericOnly)
			{
				// Indexed by digit: 2 adds up (4), 4 left (1), 5 fire (16), 6 right (2) and 8 down
				// (8).
				bits |= new int[] { 0, 0, 4, 0, 1, 16, 2, 0, 8, 0 }[keyCode - KEY_NUM0];
			}
			return bits;
		}
		if (keyCode == KEY_STAR)
		{
			return 1 << 26;
		}
		if (keyCode == KEY_POUND)
		{
			return 1 << 27;
		}
		try
		{
			// getGameAction throws IllegalArgumentException for a code it does not know; such keys
			// give no bits.
			switch (getGameAction(keyCode))
			{
			case LEFT:
				return 1;
			case RIGHT:
				return 2;
			case UP:
				return 4;
			case DOWN:
				return 8;
			case FIRE:
				return 16;
			default:
				return 0;
			}
		} catch (IllegalArgumentException e)
		{
			return 0;
		}
	}

	protected final void keyPressed(int keyCode)
	{
		int bits = mask(keyCode);
		// These fields are shared with pollInput and resetInput, which lock the same class object
		// because they are static synchronized.
		synchronized (GameScreen.class)
		{
			held |= bits;
			// down gathers presses until the next poll, so a key pressed and released between two
			// frames is still seen.
			down |= bits;
		}
	}

	protected final void keyReleased(int keyCode)
	{
		int bits = mask(keyCode);
		synchronized (GameScreen.class)
		{
			held &= ~bits;
			up |= bits;
		}
	}

	/**
	 * Takes the keys pressed and released since the last poll as this frame's input.
	 */
	public static synchronized void pollInput()
	{
		pressed = down;
		released = up;
		down = 0;
		up = 0;
	}

	/**
	 * Drops this frame's presses and releases, so the key that caused a change is not seen again.
	 */
	public static synchronized void resetInput()
	{
		pressed = 0;
		released = 0;
		down = 0;
		up = 0;
	}

	public static boolean isKeyPressed(int keys)
	{
		return (pressed & keys) != 0;
	}

	public static boolean isKeyHeld(int keys)
	{
		return (held & keys) != 0;
	}

	public static boolean isKeyReleased(int keys)
	{
		return (released & keys) != 0;
	}
}
