/*
 * Checks that the music setting, off by default, decides whether the title tune's media Player
 * runs. The setting is reached from the title menu, and the test then leaves it again.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import javax.microedition.media.Player;

import org.junit.Test;

public class MusicTest
{
	@Test
	public void theMusicSettingDecidesWhetherTheTitleTunePlays() throws Exception
	{
		title();
		assertFalse(GameCanvas.soundEnabled);
		assertTrue(GameCanvas.players == null || GameCanvas.players[0] == null);
		// Four DOWNs from the title menu reach the entry that opens scene 7, where each FIRE flips
		// GameCanvas.soundEnabled.
		for (int i = 0; i < 4; i++)
		{
			press(DOWN);
		}
		press(FIRE);
		waitForScene(7);
		press(FIRE);
		assertTrue(GameCanvas.soundEnabled);
		// The tune starts after the switch, so the test polls until players[0] exists and reports
		// STARTED.
		waitFor("the title tune", new Condition()
		{
			public boolean holds()
			{
				return GameCanvas.players[0] != null && GameCanvas.players[0].getState() == Player.STARTED;
			}
		});
		press(FIRE);
		assertFalse(GameCanvas.soundEnabled);
		assertTrue(GameCanvas.players[0].getState() != Player.STARTED);
		press(RIGHT_SOFT);
		waitForScene(4);
	}
}
