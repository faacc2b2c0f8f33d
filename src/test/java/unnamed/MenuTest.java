/*
 * Drives the running game with simulated key presses through the pause menu and the character
 * menu's tabs, checking equipping, potion use and shortcut keys against the static state in
 * GameCanvas and Sprite. Each test starts from newGame or the characterMenu helper and waits for a
 * scene number after a press before asserting, so each check runs only once the menu has switched.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import org.junit.Test;

public class MenuTest
{
	/** From play through the pause menu to the character menu's first tab. */
	private static void characterMenu() throws Exception
	{
		newGame();
		press(LEFT_SOFT);
		waitForScene(20);
		press(FIRE);
		waitForScene(21);
	}

	@Test
	public void thePauseMenuResumesAndOpensTheCharacterMenuTabs() throws Exception
	{
		newGame();
		press(LEFT_SOFT);
		waitForScene(20);
		press(RIGHT_SOFT);
		waitForScene(10);
		characterMenu();
		// Each RIGHT moves one tab on, so the tabs come in the order 21, 22, 28, 30, 31; the later
		// tests count their RIGHT presses against this order.
		press(RIGHT);
		waitForScene(22);
		press(RIGHT);
		waitForScene(28);
		press(RIGHT);
		waitForScene(30);
		press(RIGHT);
		waitForScene(31);
		// RIGHT_SOFT on the last tab leaves the character menu and goes back to the pause menu.
		press(RIGHT_SOFT);
		waitForScene(20);
	}

	@Test
	public void theEquipTabWearsAWeaponFromTheBag() throws Exception
	{
		characterMenu();
		int attack = Sprite.player.attack;
		// Item 4 goes into the bag so the equip tab has a weapon to offer, and the attack read
		// just before is the baseline for the stat check.
		GameCanvas.bag.addNewItem((short) 4);
		press(RIGHT);
		waitForScene(22);
		// The first FIRE enters the tab and the second opens the list, scene 23; the third FIRE
		// wears the weapon and returns to 22.
		press(FIRE);
		press(FIRE);
		waitForScene(23);
		press(FIRE);
		waitForScene(22);
		assertEquals(4, GameCanvas.equipSlots.items[0].itemId);
		assertTrue(GameCanvas.equipSlots.items[0].equipped);
		assertEquals(attack + GameCanvas.items[4].strength, Sprite.player.attack);
		press(RIGHT_SOFT);
		assertFalse(GameCanvas.equipSlots.focused);
	}

	@Test
	public void equippingChecksTheLevelAndWhatIsWornAndSwaps() throws Exception
	{
		newGame();
		synchronized (GameScreen.class)
		{
			// Cursor 4 picks the slot that item 20 is tried in; the call is refused on its level
			// and leaves its message in game.menuTitle.
			GameCanvas.equipSlots.cursor = 4;
			assertFalse(GameCanvas.equipItem(new Item(20)));
			assertEquals("需要等级3", game.menuTitle);
			GameCanvas.equipSlots.cursor = 0;
			// Emptying slot 0 first lets the sword go on whatever newGame put in that slot.
			GameCanvas.equipSlots.setAt(new Item(), 0);
			Item sword = new Item(4);
			assertTrue(GameCanvas.equipItem(sword));
			// A second item 4 is refused because that id is already worn.
			assertFalse(GameCanvas.equipItem(new Item(4)));
			assertEquals("已经装备", game.menuTitle);
			int attack = Sprite.player.attack;
			Item better = new Item(5);
			// Wearing item 5 in the same slot swaps it in: the sword is marked unequipped and its
			// strength is taken off before the new one's is added.
			assertTrue(GameCanvas.equipItem(better));
			assertFalse(sword.equipped);
			assertSame(better, GameCanvas.equipSlots.items[0]);
			assertEquals(attack - sword.strength + better.strength, Sprite.player.attack);
		}
	}

	@Test
	public void theItemsTabUsesAPotionAndTheLastOneIsGone() throws Exception
	{
		characterMenu();
		// Two potions (item 0) mean the first use leaves one and the second removes the entry, and
		// hp 1 makes the heal visible, capped at maxHp.
		GameCanvas.bag.addNewItem((short) 0);
		GameCanvas.bag.addNewItem((short) 0);
		Sprite.player.hp = 1;
		for (int i = 0; i < 3; i++)
		{
			press(RIGHT);
		}
		waitForScene(30);
		press(FIRE);
		press(FIRE);
		assertEquals(Math.min(1 + GameCanvas.items[0].vitality, Sprite.player.maxHp), Sprite.player.hp);
		assertEquals(1, GameCanvas.bag.findById((short) 0).count);
		press(FIRE);
		assertEquals(-1, GameCanvas.bag.indexOfId(0));
	}

	@Test
	public void theShortcutTabPutsAPotionOnAKeyThatUsesItInPlay() throws Exception
	{
		characterMenu();
		GameCanvas.bag.addNewItem((short) 0);
		for (int i = 0; i < 4; i++)
		{
			press(RIGHT);
		}
		waitForScene(31);
		// FIRE enters the shortcut tab, RIGHT moves to shortcut slot 1, and the next two FIREs put
		// the potion on it.
		press(FIRE);
		press(RIGHT);
		press(FIRE);
		press(FIRE);
		assertEquals(0, ((Item) GameCanvas.shortcuts.get(1)).itemId);
		press(RIGHT_SOFT);
		press(RIGHT_SOFT);
		waitForScene(20);
		// DOWN then FIRE in the pause menu leads back to play, scene 10.
		press(DOWN);
		press(FIRE);
		waitForScene(10);
		Sprite.player.hp = 1;
		// Key '9' fires shortcut slot 1, and using the only potion heals the hero and empties the
		// slot.
		press('9');
		assertEquals(Math.min(1 + GameCanvas.items[0].vitality, Sprite.player.maxHp), Sprite.player.hp);
		assertEquals(null, GameCanvas.shortcuts.get(1));
	}
}
