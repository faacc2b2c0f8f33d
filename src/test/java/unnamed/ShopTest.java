/*
 * Drives the item shop, skill shop and card draw met on the first stage through key presses,
 * checking gold and the bag after each buy, sell, upgrade or refusal. Each shop is reached with
 * meet. The outcome of each step is read from the message left in game.menuTitle.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import org.junit.Test;

public class ShopTest
{
	@Test
	public void theItemShopBuysSellsAtHalfPriceUpgradesAndRefusesWithoutGold() throws Exception
	{
		newGame();
		Sprite hero = Sprite.player;
		meet(actor(Sprite.ITEM_SHOP));
		waitForScene(32);
		// FIRE enters buying; after item 4 is selected, FIRE, UP and FIRE buy two, so gold drops
		// by twice the price.
		press(FIRE);
		select(GameCanvas.inventory, 4);
		press(FIRE);
		press(UP);
		press(FIRE);
		int price = GameCanvas.items[4].price;
		assertEquals(1000 - 2 * price, hero.gold);
		assertEquals(2, GameCanvas.bag.findById((short) 4).count);

		press(RIGHT_SOFT);
		// DOWN then FIRE opens selling. One item 4 sells for price/2 with integer division, for
		// example 75 when the price is 150.
		press(DOWN);
		press(FIRE);
		select(GameCanvas.inventory, 4);
		press(FIRE);
		press(FIRE);
		assertEquals(1000 - 2 * price + price / 2, hero.gold);
		assertEquals(1, GameCanvas.bag.findById((short) 4).count);

		press(RIGHT_SOFT);
		press(DOWN);
		// The next entry upgrades: item 4 leaves the bag, item 5 comes in, and only items[5].price
		// is charged.
		press(FIRE);
		select(GameCanvas.inventory, 4);
		int gold = hero.gold;
		press(FIRE);
		assertEquals("升级成功", game.menuTitle);
		assertEquals(gold - GameCanvas.items[5].price, hero.gold);
		assertEquals(-1, GameCanvas.bag.indexOfId(4));
		assertEquals(1, GameCanvas.bag.findById((short) 5).count);
		press(FIRE);

		press(RIGHT_SOFT);
		// With no gold the buy is refused. Once the message is dismissed, messageShown is false
		// and gold is still 0.
		hero.gold = 0;
		press(UP);
		press(UP);
		press(FIRE);
		press(FIRE);
		press(FIRE);
		assertEquals("金钱不足", game.menuTitle);
		press(FIRE);
		assertFalse(game.messageShown);
		assertEquals(0, hero.gold);
		press(RIGHT_SOFT);
		press(RIGHT_SOFT);
		press(RIGHT_SOFT);
		waitForScene(10);
	}

	@Test
	public void theSkillShopSellsOnceChecksTheLevelAndUpgradesToLevelFour() throws Exception
	{
		newGame();
		Sprite hero = Sprite.player;
		meet(actor(Sprite.SKILL_SHOP));
		waitForScene(36);
		press(FIRE);
		press(FIRE);
		assertEquals("购买成功", game.menuTitle);
		// The first skill costs skillTable[0].stat4, and buying it again is refused because it is
		// already learned.
		assertEquals(1000 - GameCanvas.skillTable[0].stat4, hero.gold);
		press(FIRE);
		press(FIRE);
		assertEquals("技能已存在", game.menuTitle);
		press(FIRE);
		hero.gold = 5000;
		// Two DOWNs pick a skill above the hero's level, so the number of learned skills stays at
		// 1.
		press(DOWN);
		press(DOWN);
		press(FIRE);
		assertEquals("等级不足", game.menuTitle);
		press(FIRE);
		assertEquals(1, GameCanvas.learnedSkills.count);

		press(RIGHT_SOFT);
		press(DOWN);
		press(FIRE);
		SkillData skill = (SkillData) GameCanvas.learnedSkills.get(0);
		for (int level = 2; level <= 4; level++)
		{
			// The cost is read before each upgrade and checked against the gold lost; gold is set
			// back to 5000 each round.
			int cost = skill.getStat();
			press(FIRE);
			assertEquals("升级成功", game.menuTitle);
			press(FIRE);
			assertEquals(level, skill.level);
			assertEquals(5000 - cost, hero.gold);
			hero.gold = 5000;
		}
		press(FIRE);
		// Past level 4 the upgrade is refused and nothing is charged.
		assertEquals("已经为最大等级", game.menuTitle);
		assertEquals(5000, hero.gold);
	}

	/**
	 * Adds up the counts of all bag entries, so a drawn card counts once whether it stacks or
	 * makes a new entry.
	 */
	private static int units()
	{
		int units = 0;
		for (int i = 0; i < GameCanvas.bag.count; i++)
		{
			units += GameCanvas.bag.items[i].count;
		}
		return units;
	}

	@Test
	public void aCardDrawCosts2000AndLeavingSaves() throws Exception
	{
		newGame();
		Sprite hero = Sprite.player;
		meet(actor(Sprite.CARD_DRAW));
		waitForScene(37);
		// With the starting 1000 gold a draw is refused; with 2500 it costs 2000 and leaves 500.
		press(FIRE);
		press(FIRE);
		assertEquals("金钱不足", game.menuTitle);
		press(FIRE);
		int units = units();
		hero.gold = 2500;
		press(FIRE);
		assertTrue(game.menuTitle.startsWith("得到("));
		assertEquals(500, hero.gold);
		assertEquals(units + 1, units());
		press(FIRE);
		press(RIGHT_SOFT);
		waitForScene(10);
		// Leaving the card draw saves, so the record store holds at least one record.
		assertTrue(javax.microedition.rms.RecordStore.openRecordStore("xyzt", false).getNumRecords() > 0);
	}
}
