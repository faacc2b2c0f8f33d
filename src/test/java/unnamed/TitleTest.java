/*
 * From the title menu, DOWN, DOWN, FIRE opens the text page in scene 5, and RIGHT_SOFT closes it
 * back to scene 4.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import org.junit.Test;

public class TitleTest
{
	@Test
	public void theIntroLeadsToTheTitleAndAboutOpensAndCloses() throws Exception
	{
		title();
		press(DOWN);
		press(DOWN);
		press(FIRE);
		waitForScene(5);
		assertTrue(GameCanvas.textPageShown);
		press(RIGHT_SOFT);
		waitForScene(4);
		assertFalse(GameCanvas.textPageShown);
	}
}
