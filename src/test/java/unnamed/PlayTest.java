/*
 * Plays the first stage with simulated keys and direct changes to Sprite fields, checking fights,
 * death, doors, collision, the damage and experience rules, and the camera's Motion. State is
 * changed inside a block synchronized on GameScreen.class; the test then presses or holds keys and
 * waits for a condition on the shared statics.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import org.junit.Test;

public class PlayTest
{
	@Test
	public void killingAnEnemyGivesGoldAndExpAndLevelsUp() throws Exception
	{
		newGame();
		Sprite hero = Sprite.player;
		Sprite enemy = actor(Sprite.ENEMY);
		int gold;
		synchronized (GameScreen.class)
		{
			// The hero is put 23 left of the enemy on the same row so that holding RIGHT brings
			// him into reach. Enemy hp 1 makes one hit kill, and exp 10 short of nextExp makes the
			// reward level him up.
			hero.x = enemy.x - 23;
			hero.y = enemy.y;
			hero.exp = hero.nextExp - 10;
			enemy.hp = 1;
			gold = hero.gold;
		}
		hold(RIGHT, 120);
		press(FIRE);
		waitFor("the kill", new Condition()
		{
			public boolean holds()
			{
				return Sprite.player.level == 2;
			}
		});
		assertTrue(enemy.hasFlag(Sprite.DEAD));
		assertEquals(gold + enemy.value, hero.gold);
		// Exp 20 at level 2 means what went past the threshold is carried over, as the gainExp
		// checks below show.
		assertEquals(20, hero.exp);
	}

	@Test
	public void theHeroDyingEndsInGameOverThenTheTitle() throws Exception
	{
		newGame();
		// dieNextToAnEnemy leaves hp at 0, and FIRE on the game-over screen leads to scene 4.
		dieNextToAnEnemy();
		assertEquals(0, Sprite.player.hp);
		press(FIRE);
		waitForScene(4);
	}

	@Test
	public void aDoorLeadsToTheOtherStageAndBack() throws Exception
	{
		newGame();
		final Sprite door = actor(Sprite.DOOR);
		synchronized (GameScreen.class)
		{
			// Standing on the door makes the stage switch, and params[0] and params[1] give the
			// arrival x and y. The gold is set to check that the hero carries over.
			Sprite.player.x = door.x;
			Sprite.player.y = door.y;
			Sprite.player.gold = 4321;
		}
		waitFor("stage 1", new Condition()
		{
			public boolean holds()
			{
				return GameCanvas.stageNumber == 1 && Sprite.player.x == door.params[0] && !game.loading;
			}
		});
		waitForPlay();
		assertEquals(door.params[1], Sprite.player.y);
		assertEquals(4321, Sprite.player.gold);
		final Sprite back = actor(Sprite.DOOR);
		synchronized (GameScreen.class)
		{
			Sprite.player.x = back.x;
			Sprite.player.y = back.y;
		}
		waitFor("stage 0", new Condition()
		{
			public boolean holds()
			{
				return GameCanvas.stageNumber == 0 && Sprite.player.x == back.params[0];
			}
		});
	}

	@Test
	public void wallsAndTheMapEdgeStopTheHero() throws Exception
	{
		newGame();
		Sprite hero = Sprite.player;
		synchronized (GameScreen.class)
		{
			// At x 190 a wall is to the right, so RIGHT leaves x unchanged while LEFT moves him;
			// at x 9 the map edge stops LEFT.
			hero.x = 190;
			hero.y = 200;
		}
		hold(RIGHT, 120);
		assertEquals(190, hero.x);
		hold(LEFT, 120);
		assertTrue(hero.x < 190);
		synchronized (GameScreen.class)
		{
			hero.x = 9;
		}
		hold(LEFT, 120);
		assertEquals(9, hero.x);
	}

	@Test
	public void damageIsAttackLessGuardAtLeastOneAndExpLevelsUpAtNextExp() throws Exception
	{
		newGame();
		Sprite hero = Sprite.player;
		Sprite enemy = actor(Sprite.ENEMY);
		synchronized (GameScreen.class)
		{
			hero.crit = 0;
			// Crit 0 makes the hits predictable: 10 takes 8 hp, so the enemy's guard is 2, and 1
			// still takes 1 as the minimum.
			enemy.hurt(10, hero);
			assertEquals(enemy.maxHp - 8, enemy.hp);
			enemy.hurt(1, hero);
			assertEquals(enemy.maxHp - 9, enemy.hp);
			hero.exp = 0;
			// One point short of nextExp keeps level 1; the last point levels up and sets exp back
			// to 0.
			hero.gainExp(hero.nextExp - 1);
			assertEquals(1, hero.level);
			hero.gainExp(1);
			assertEquals(2, hero.level);
			assertEquals(0, hero.exp);
		}
	}

	@Test
	public void theCameraRestsWhereItIsPutAndComesBackThereAfterAShake()
	{
		// The first update puts the camera at 500-120=380 and 400-160=240, and a shake must end
		// back on that point.
		Motion camera = new Motion(500, 400, 240, 320, 120, 160);
		assertTrue(camera.update());
		assertEquals(380, camera.getX());
		assertEquals(240, camera.getY());
		camera.shake(2, 2);
		while (camera.shaking)
		{
			camera.update();
		}
		assertEquals(380, camera.getX());
		assertEquals(240, camera.getY());
	}
}
