/*
 * Checks what a new game loads for stage 0. The hero is at 100,200 with 1000 gold, and three
 * enemies are among sprites that all have animation data. There is a 24 by 30 map with a minimap,
 * 24 items and 3 skills.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static unnamed.GameDriver.*;

import org.junit.Test;

public class StageTest
{
	@Test
	public void aNewGameLoadsTheFirstStageWithHeroEnemiesAndMap() throws Exception
	{
		newGame();
		assertEquals(0, GameCanvas.stageNumber);
		Sprite hero = Sprite.player;
		assertEquals(Sprite.HERO, hero.kind);
		assertEquals(100, hero.x);
		assertEquals(200, hero.y);
		assertEquals(1000, hero.gold);
		int spriteSlots = 0;
		for (int i = 0; i < GameCanvas.spriteCount; i++)
		{
			Sprite actor = GameCanvas.spriteSlots[i];
			assertNotNull(actor.animDef);
			spriteSlots += actor.kind == Sprite.ENEMY ? 1 : 0;
		}
		assertEquals(3, spriteSlots);
		assertEquals(24, GameCanvas.mapRows);
		assertEquals(30, GameCanvas.mapColumns);
		assertNotNull(GameCanvas.miniMapCells);
		assertEquals(24, GameCanvas.items.length);
		assertEquals(3, GameCanvas.skillTable.length);
	}
}
