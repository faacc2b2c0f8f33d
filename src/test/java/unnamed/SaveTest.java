/*
 * Checks saving and continuing. A save made at the save point brings back position, stats, bag,
 * equipment, skills, shortcuts, story flags and visited map cells after the state in memory is
 * wiped. Continue without a save enters the stage already in memory. The paid-message shop gives
 * its rewards only once paid, and it records the purchase in a record store.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveTest
{
	@Test
	public void aGameSavedAtTheSavePointComesBackOnContinue() throws Exception
	{
		newGame();
		Sprite hero = Sprite.player;
		Item sword = new Item(4);
		SkillData fireball = new SkillData(0);
		synchronized (GameScreen.class)
		{
			// Each kind of state the save should cover is first set to a value that can be told
			// apart, so that each restore is checked below.
			hero.setLevel(3);
			hero.gold = 777;
			hero.exp = 12;
			GameCanvas.bag.add(sword);
			GameCanvas.bag.addNewItem((short) 0);
			GameCanvas.equipSlots.cursor = 0;
			GameCanvas.equipItem(sword);
			GameCanvas.learnedSkills.add(fireball);
			GameCanvas.shortcuts.setAt(fireball, 2);
			GameCanvas.storyFlags[5] = 9;
		}
		meet(actor(Sprite.SAVE_POINT));
		waitForScene(33);
		press(FIRE);
		waitForScene(10);
		int x = hero.x;
		int y = hero.y;
		int hp = hero.hp;

		// start() restarts the game, and then the bag, skills, shortcuts, flag and player are
		// wiped, so these values can only come back from the save.
		start();
		synchronized (GameScreen.class)
		{
			GameCanvas.bag.clear();
			GameCanvas.learnedSkills.clear();
			GameCanvas.shortcuts.clear();
			GameCanvas.storyFlags[5] = 0;
			Sprite.player = null;
		}
		waitForScene(2);
		press(RIGHT_SOFT);
		waitForScene(4);
		press(DOWN);
		press(FIRE);
		waitForPlay();
		hero = Sprite.player;
		assertEquals(0, GameCanvas.stageNumber);
		assertEquals(x, hero.x);
		assertEquals(y, hero.y);
		assertEquals(hp, hero.hp);
		assertEquals(3, hero.level);
		assertEquals(777, hero.gold);
		assertEquals(12, hero.exp);
		assertEquals(1, GameCanvas.bag.findById((short) 0).count);
		assertTrue(GameCanvas.bag.findById((short) 4).equipped);
		assertEquals(4, GameCanvas.equipSlots.items[0].itemId);
		assertEquals(0, ((SkillData) GameCanvas.learnedSkills.get(0)).index);
		assertEquals(0, ((SkillData) GameCanvas.shortcuts.get(2)).index);
		assertEquals(9, GameCanvas.storyFlags[5]);
		// visited is indexed by stage, then y/80 and x/80, so the cell the hero saved in must be
		// marked.
		assertTrue(GameCanvas.visited[0][y / 80][x / 80]);
	}

	@Test
	public void continueWithoutASaveEntersTheStageInMemory() throws Exception
	{
		try
		{
			// Deleting the store makes sure continue finds no save, and the exception for a store
			// that does not exist is ignored.
			RecordStore.deleteRecordStore("xyzt");
		} catch (Exception e)
		{
			// no save yet
		}
		title();
		press(DOWN);
		press(FIRE);
		waitForPlay();
		assertEquals(0, GameCanvas.stageNumber);
		// x 100 is where a new game places the hero.
		assertEquals(100, Sprite.player.x);

		// After a game over the dead hero is not carried over: he starts as on a first start.
		dieNextToAnEnemy();
		press(FIRE);
		waitForScene(4);
		press(DOWN);
		press(FIRE);
		waitForPlay();
		assertFalse(Sprite.player.hasFlag(Sprite.DEAD));
		assertEquals(1, Sprite.player.level);
		assertEquals(Sprite.player.maxHp, Sprite.player.hp);
	}

	@Test
	public void aChargeUnpaidGivesNothingAndOnePaidGivesGoldAndIsRecorded() throws Exception
	{
		newGame();
		Sprite hero = Sprite.player;
		// With paid false, the offer opened by RIGHT_SOFT closes on FIRE, and gold stays at the
		// starting 1000.
		press(RIGHT_SOFT);
		assertTrue(game.shopOpen);
		press(FIRE);
		assertFalse(game.shopOpen);
		assertEquals(1000, hero.gold);

		// Once paid, the third offer turns on double exp and the gold offer adds 2000, giving
		// 3000. The purchase flag is written to its own record store.
		game.smsScreen.paid = true;
		press(RIGHT_SOFT);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		assertTrue(GameCanvas.doubleExpActive);
		press(RIGHT_SOFT);
		press(FIRE);
		assertEquals(3000, hero.gold);
		RecordReader flags = new RecordReader("xyztsms");
		assertTrue(flags.readFlag());
		flags.close();
	}
}
