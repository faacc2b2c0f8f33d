package unnamed;

import game.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the SMS billing screen, which sends a paid text message to buy an offer. Billing is
 * not rebuilt here: every offer answers unpaid. Only a test may set paid.
 */
public class SmsScreen extends Canvas
{
	/** The id of the last offer opened. */
	public int lineCount = -1;
	public boolean hideHotline;
	boolean paid;

	public SmsScreen(Main midlet, Canvas game, boolean[] purchases)
	{
	}

	public void open(Canvas game, int offer, int messages, String number, String text)
	{
		lineCount = offer;
	}

	/** Whether the last offer was paid for. */
	public boolean dequeue()
	{
		return paid;
	}

	protected void paint(Graphics g)
	{
	}
}
