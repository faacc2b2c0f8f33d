package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One actor of a stage: the hero, an enemy, a person or a door, read from its record in the stage
 * data, or an effect spawned while playing (a hit flash, a damage number, a skill).
 * <p>
 * A stage record starts at GameCanvas.actorOffsets[index] in GameCanvas.sceneData: u16 length,
 * u16 kind, u32 value, s16 x, s16 y, u16 animation id, then four shorts (GameCanvas.actorParams).
 * Animations hold the sequences 0 stand, 1 walk, 2 attack, 3 hurt and 4 dead.
 */
public final class Sprite
{
	/**
	 * Values of kind; a stage record supplies 0 to 7, while EFFECT, NUMBER and SKILL are set only
	 * by code.
	 */
	public static final int HERO = 0, ENEMY = 1, TALKER = 2, ITEM_SHOP = 3, SKILL_SHOP = 4, CARD_DRAW = 5, SAVE_POINT = 6, DOOR = 7;
	public static final int EFFECT = 8, NUMBER = 9, SKILL = 10;
	/** Flag bits: dead, out of play and to be removed; 16 hides an actor. */
	public static final int DEAD = 4, IDLE = 8, REMOVE = 64;

	public static Sprite player;

	public int x;
	public int y;
	public int yScale = 1;
	public int[] bounds = { 0, 0, 1, 1 };
	public int index = -1;
	/** The animation (a.bin entry) this actor is drawn with. */
	public int animId = -1;
	public TileMap animDef;
	public Image[] animImages;
	/** Camera follow speed and acceleration for this actor; 0 and 0 use the camera's default. */
	public int cameraSpeedX, cameraAccelX, cameraSpeedY, cameraAccelY;
	/** The side: 0 the hero and his skills, 1 the enemies, 2 everyone else. */
	public int side;
	public Sprite owner;

	public int level;
	public int exp;
	public int nextExp = 1;
	public int gold;
	public int hp;
	public int maxHp = 1;
	public int mp;
	public int maxMp = 1;
	public int strength;
	public int defense;
	public int vitality;
	public int spirit;
	public int attack;
	public int guard;
	public int crit;
	public int baseStrength;
	public int bonusPoints;
	public int levelBonus;
	public int equipStrength;
	public int equipDefense;
	/** Six shorts a skill: [3] the skill id, [4] 1 while its use is pending. */
	public short[] skillTable = new short[0];

	public int kind = -1;
	public int value;
	public short[] params = new short[4];
	private int flags;
	/**
	 * [0] is the frame to draw and [1] the running sequence; [2] and [3] restart at 0 with every
	 * sequence.
	 */
	private final int[] frame = new int[4];
	private int dirX;
	/**
	 * An actor starts facing down.
	 */
	private int dirY = 1;
	private int timer;
	private int cooldown;
	private boolean talking;

	public static boolean intersects(int x, int y, short width, short height, int x2, int y2, int width2, int height2)
	{
		// Boxes whose edges only touch do not overlap.
		return x < x2 + width2 && x + width > x2 && y < y2 + height2 && y + height > y2;
	}

	public final void setFlag(int mask, boolean on)
	{
		flags = on ? flags | mask : flags & ~mask;
	}

	public final boolean hasFlag(int mask)
	{
		return (flags & mask) != 0;
	}

	public final void setIndex(int index)
	{
		this.index = index;
	}

	/**
	 * Frees the slot for a later spawn.
	 */
	public final void init()
	{
		index = -1;
		flags = 0;
		kind = -1;
	}

	/**
	 * Clears the actor; a stage actor (index below GameCanvas.actorCount) reads its record again.
	 */
	public final void reset()
	{
		flags = 0;
		timer = 0;
		cooldown = 0;
		talking = false;
		kind = -1;
		animDef = null;
		animImages = null;
		animId = -1;
		// Spawned actors, and actors read before the stage data is there, stay cleared.
		if (index < 0 || index >= GameCanvas.actorCount || GameCanvas.sceneData == null)
		{
			return;
		}
		byte[] data = GameCanvas.sceneData;
		// Fields by the record layout: kind at +2, x at +8, y at +10 and the animation at +12;
		// value comes from actorValues, not the record bytes.
		int record = GameCanvas.actorOffsets[index];
		kind = GameCanvas.readUnsigned(data, record + 2, 2);
		value = GameCanvas.actorValues[index];
		x = GameCanvas.readShortAt(data, record + 8);
		y = GameCanvas.readShortAt(data, record + 10);
		for (int i = 0; i < 4; i++)
		{
			params[i] = GameCanvas.actorParams[index * 4 + i];
		}
		attach(GameCanvas.readUnsigned(data, record + 12, 2), 0);
		// Everyone is neutral unless the kind below sets a side.
		side = 2;
		if (kind == HERO)
		{
			enterStage();
		}
		else if (kind == ENEMY)
		{
			side = 1;
			level = 1;
			// An enemy's params are its HP, attack and guard, and in [3] the experience it gives
			// (see hurt).
			maxHp = hp = params[0];
			attack = params[1];
			guard = params[2];
		}
	}

	private void attach(int animation, int sequence)
	{
		animId = animation;
		// Without loaded animations the actor keeps no animation and render draws nothing.
		animDef = GameCanvas.tileMaps == null ? null : GameCanvas.tileMaps[animation];
		if (animDef == null)
		{
			return;
		}
		animImages = new Image[animDef.typeIds.length];
		for (int i = 0; i < animImages.length; i++)
		{
			// Each animation names the tile images it uses by type id.
			animImages[i] = GameCanvas.tileImages[animDef.typeIds[i]];
		}
		start(sequence);
	}

	private void start(int sequence)
	{
		frame[1] = sequence;
		frame[2] = 0;
		frame[3] = 0;
		frame[0] = animDef.getFrame(sequence, 0);
	}

	private void play(int sequence)
	{
		// Asking for the running sequence again does not restart it, so play can be called every
		// frame.
		if (animDef != null && frame[1] != sequence)
		{
			start(sequence);
		}
	}

	/**
	 * The hero takes over from the one of the last stage while he lives, or starts anew, or from a
	 * loaded game, and is placed where a door or the save put him.
	 */
	private void enterStage()
	{
		side = 0;
		// Kept before player is replaced, so the last hero's state can be carried over.
		Sprite last = player;
		player = this;
		GameCanvas game = GameCanvas.getGame();
		// A loaded game wins over a carried hero; hp is not set in this branch, only from
		// pendingHp below.
		if (game.continueRequested)
		{
			level = GameCanvas.savedLevel;
			exp = GameCanvas.savedExp;
			gold = GameCanvas.savedGold;
			strength = GameCanvas.savedStrength;
			defense = GameCanvas.savedDefense;
			vitality = GameCanvas.savedVitality;
			spirit = GameCanvas.savedSpirit;
			setLevel(level);
			// Set after setLevel, which would otherwise overwrite them with derived values.
			maxHp = GameCanvas.savedMaxHp;
			maxMp = GameCanvas.savedMaxMp;
			mp = GameCanvas.savedMp;
		}
		else if (last != null && last != this && !game.newGameRequested && last.hp > 0)
		{
			level = last.level;
			exp = last.exp;
			gold = last.gold;
			hp = last.hp;
			mp = last.mp;
			strength = last.strength;
			defense = last.defense;
			vitality = last.vitality;
			spirit = last.spirit;
			baseStrength = last.baseStrength;
			bonusPoints = last.bonusPoints;
			levelBonus = last.levelBonus;
			// Called after hp and mp are copied, so they are cut to the recalculated maxima.
			setLevel(level);
		}
		else
		{
			// A fresh hero takes his gold from the record's value and his four attributes from
			// params.
			gold = value;
			strength = params[0];
			defense = params[1];
			vitality = params[2];
			spirit = params[3];
			setLevel(1);
			restore();
		}
		// -1 means nothing is pending; all three are cleared after use so the next stage start
		// does not take them again.
		if (GameCanvas.pendingX != -1)
		{
			x = GameCanvas.pendingX;
			y = GameCanvas.pendingY;
		}
		if (GameCanvas.pendingHp != -1)
		{
			// Capped at the maximum just derived.
			hp = Math.min(GameCanvas.pendingHp, maxHp);
		}
		GameCanvas.pendingX = GameCanvas.pendingY = GameCanvas.pendingHp = -1;
		GameCanvas.loadMiniMap(GameCanvas.stageNumber, GameCanvas.stageNumber);
		GameCanvas.startFade(0);
	}

	/**
	 * A spawned actor takes the given slot and animation.
	 */
	public final Sprite activate(int slot, int animation, int sequence)
	{
		// init clears the old flags and kind before the slot is used again.
		init();
		index = slot;
		kind = EFFECT;
		owner = null;
		side = 2;
		timer = 0;
		attach(animation, sequence);
		return this;
	}

	/**
	 * Places a spawned actor at its owner, or at the hero, facing the same way.
	 */
	public final void spawn()
	{
		Sprite from = owner != null ? owner : player;
		if (from != null)
		{
			x = from.x;
			y = from.y;
			dirX = from.dirX;
			dirY = from.dirY;
		}
		if (owner != null)
		{
			kind = SKILL;
		}
	}

	public final void update()
	{
		// Free slots (index -1) and actors out of play do nothing.
		if (index < 0 || hasFlag(IDLE))
		{
			return;
		}
		switch (kind)
		{
		case HERO:
			updateHero();
			break;
		case ENEMY:
			updateEnemy();
			break;
		case DOOR:
			updateDoor();
			break;
		case EFFECT:
			// An effect advances without looping and goes as soon as advance reports true.
			if (animDef.advance(frame, false))
			{
				setFlag(REMOVE, true);
			}
			return;
		case NUMBER:
			// A damage number rises one pixel a tick and is removed after 21 ticks.
			y--;
			if (++timer > 20)
			{
				setFlag(REMOVE, true);
			}
			return;
		case SKILL:
			updateSkill();
			break;
		default:
			break;
		}
		if (animDef != null)
		{
			// Dead actors pass false, so their sequence is not looped.
			animDef.advance(frame, !hasFlag(DEAD));
		}
	}

	private void updateHero()
	{
		if (hasFlag(DEAD))
		{
			return;
		}
		// The update after a talk starts only closes the dialog and skips input for that frame.
		if (talking)
		{
			talking = false;
			GameCanvas.closeDialog();
			return;
		}
		if (GameCanvas.miniMapCells != null)
		{
			// One mini-map cell per 80 by 80 pixels, for example x 500 is column 6; min keeps the
			// far edge inside the grid.
			GameCanvas.visitMiniMapCell(GameCanvas.miniMapLayer, Math.min(y / 80, GameCanvas.miniMapRows - 1), Math.min(x / 80, GameCanvas.miniMapColumns - 1));
		}
		if (cooldown > 0)
		{
			cooldown--;
		}
		// 65536 is number key 0 (1 << 16); it flips between the two shortcut pages.
		if (GameScreen.isKeyPressed(65536))
		{
			GameCanvas.shortcutPage = GameCanvas.shortcutPage == 1 ? 0 : 1;
		}
		// Keys 7, 9, * and # use shortcuts 0 to 3 of the current page, so slots run 0 to 7.
		int[] shortcutKeys = { 1 << 23, 1 << 25, 1 << 26, 1 << 27 };
		for (int i = 0; i < 4; i++)
		{
			if (GameScreen.isKeyPressed(shortcutKeys[i]))
			{
				useShortcut(GameCanvas.shortcutPage * 4 + i);
			}
		}
		// Fire talks to the person in front or swings at the point 16 pixels ahead; either way the
		// hero does not walk this frame and waits 8 ticks for the next fire.
		if (GameScreen.isKeyPressed(16) && cooldown == 0)
		{
			cooldown = 8;
			play(2);
			Sprite other = facing();
			if (other == null)
			{
				// reach is a half-width: an enemy within 28 pixels of that point on both axes is
				// hit.
				hitEnemies(x + dirX * 16, y + dirY * 16, 28, attack);
			}
			else
			{
				meet(other);
			}
			return;
		}
		int dx = GameScreen.isKeyHeld(1) ? -1 : GameScreen.isKeyHeld(2) ? 1 : 0;
		// Horizontal wins when both are held, so the hero never moves diagonally.
		int dy = dx != 0 ? 0 : GameScreen.isKeyHeld(4) ? -1 : GameScreen.isKeyHeld(8) ? 1 : 0;
		if (dx != 0 || dy != 0)
		{
			dirX = dx;
			dirY = dy;
			// The hero walks 3 pixels a tick.
			step(dx * 3, dy * 3);
			play(1);
		}
		else if (cooldown == 0)
		{
			play(0);
		}
	}

	private void useShortcut(int slot)
	{
		Object use = GameCanvas.shortcuts.get(slot);
		if (use instanceof SkillData)
		{
			GameCanvas.useSkill((SkillData) use);
		}
		else if (use instanceof Item)
		{
			Item item = (Item) use;
			// Equipping may take the item from the bag; the shortcut is cleared once none is left.
			if (GameCanvas.bag.indexOfId(item.itemId) != -1)
			{
				GameCanvas.equipItem(item);
			}
			if (GameCanvas.bag.indexOfId(item.itemId) == -1)
			{
				GameCanvas.shortcuts.setAt(null, slot);
			}
		}
	}

	/**
	 * The actor, other than an enemy, that stands within reach in front of the hero.
	 */
	private Sprite facing()
	{
		// The point 20 pixels ahead; an actor counts when within 20 pixels of it on both axes.
		int fx = x + dirX * 20;
		int fy = y + dirY * 20;
		for (int i = 0; i < GameCanvas.spriteCount; i++)
		{
			Sprite other = GameCanvas.spriteSlots[i];
			// Only kinds TALKER to SAVE_POINT answer fire; enemies are left to hitEnemies and
			// doors to updateDoor.
			if (other != this && other.kind >= TALKER && other.kind <= SAVE_POINT && !other.hasFlag(IDLE)
					&& Math.abs(other.x - fx) < 20 && Math.abs(other.y - fy) < 20)
			{
				return other;
			}
		}
		return null;
	}

	/**
	 * What happens when the hero presses fire facing a person.
	 */
	private void meet(Sprite other)
	{
		GameCanvas game = GameCanvas.getGame();
		switch (other.kind)
		{
		case TALKER:
			talking = true;
			// A talker's text is the pair of entries starting at its value.
			GameCanvas.startDialog(other.params[0], GameCanvas.loadText(other.value), GameCanvas.loadText(other.value + 1));
			return;
		case ITEM_SHOP:
			ItemList stock = new ItemList();
			for (int i = 0; i < 4; i++)
			{
				// A negative param is an empty stock slot; the later params may still hold items.
				if (other.params[i] >= 0)
				{
					stock.addNewItem(other.params[i]);
				}
			}
			game.openTrade(stock);
			return;
		case SKILL_SHOP:
			int count = 0;
			// Unlike the item shop, the skill list ends at the first negative param, and each
			// param indexes skillTable.
			while (count < 4 && other.params[count] >= 0)
			{
				count++;
			}
			GameCanvas.skills = new SkillData[count];
			for (int i = 0; i < count; i++)
			{
				GameCanvas.skills[i] = GameCanvas.skillTable[other.params[i]];
			}
			game.startScene(36, 5, null);
			return;
		case CARD_DRAW:
			game.openCardDraw();
			return;
		case SAVE_POINT:
			game.openSave(true);
			return;
		default:
			return;
		}
	}

	/**
	 * Moves by dx, dy unless the map's blocking layer or its edge is in the way.
	 */
	private boolean step(int dx, int dy)
	{
		int nx = x + dx;
		int ny = y + dy;
		// A margin of 8 pixels on the left, top and right, but 1 at the bottom; a tile value of 0
		// or more blocks the step.
		if (nx < 8 || ny < 8 || nx > GameCanvas.mapPixelWidth - 8 || ny > GameCanvas.mapPixelHeight - 1
				|| GameCanvas.getTileValue(nx, ny, 2, false, false) >= 0)
		{
			return false;
		}
		x = nx;
		y = ny;
		// A horizontal step clears dirY, so an actor always faces one of four ways.
		dirX = Math.max(-1, Math.min(1, dx));
		dirY = dx != 0 ? 0 : Math.max(-1, Math.min(1, dy));
		return true;
	}

	private boolean hitEnemies(int cx, int cy, int reach, int power)
	{
		boolean hit = false;
		for (int i = 0; i < GameCanvas.spriteCount; i++)
		{
			Sprite enemy = GameCanvas.spriteSlots[i];
			// Dead or idle enemies are skipped; every enemy in reach is hit, not only the first.
			if (enemy.kind == ENEMY && !enemy.hasFlag(DEAD | IDLE) && Math.abs(enemy.x - cx) < reach && Math.abs(enemy.y - cy) < reach)
			{
				enemy.hurt(power, this);
				hit = true;
			}
		}
		return hit;
	}

	/**
	 * Damage is the attack less the guard, at least 1, doubled on a critical hit; the number shows
	 * above the actor.
	 */
	public final void hurt(int power, Sprite by)
	{
		// For example power 12 against guard 15 still does 1, or 2 on a critical hit.
		int damage = Math.max(1, power - guard);
		// crit is a percentage: with crit 5, 5 of the 100 values from 0 to 99 double the damage.
		if (RandomUtil.randomInt(0, 99) < by.crit)
		{
			damage *= 2;
		}
		hp = Math.max(0, hp - damage);
		Sprite number = GameCanvas.spawnSprite(28, 0);
		number.kind = NUMBER;
		number.value = damage;
		number.x = x;
		number.y = y - 40;
		Sprite flash = GameCanvas.spawnSprite(23, 0);
		flash.x = x;
		flash.y = y - 16;
		// Only the blow that brings hp to 0 sets DEAD and pays out; hitEnemies skips dead enemies,
		// so the reward comes once.
		if (hp > 0)
		{
			play(3);
			return;
		}
		setFlag(DEAD, true);
		play(4);
		if (this == player)
		{
			GameCanvas.getGame().pauseRequested = true;
		}
		else if (player != null)
		{
			// The enemy's value is its gold and params[3] its experience, doubled while
			// doubleExpActive is set.
			player.gold += value;
			player.gainExp(GameCanvas.doubleExpActive ? params[3] * 2 : params[3]);
		}
	}

	/**
	 * Reaching nextExp raises the level: every attribute grows by one and HP and MP refill.
	 */
	public final void gainExp(int amount)
	{
		exp += amount;
		// A loop, so one large gain can pass several levels. At level 1 (nextExp 50) a gain of 150
		// leaves 100, and level 2 needs 110, so the hero stops at level 2 with 100.
		while (exp >= nextExp)
		{
			exp -= nextExp;
			strength++;
			defense++;
			vitality++;
			spirit++;
			setLevel(level + 1);
			// After setLevel, so HP and MP fill to the new maxima.
			restore();
			GameCanvas.spawnSprite(22, 0);
		}
	}

	private void updateEnemy()
	{
		if (hasFlag(DEAD))
		{
			// The body stays for 16 ticks before it is removed.
			if (++timer > 15)
			{
				setFlag(REMOVE, true);
			}
			return;
		}
		if (cooldown > 0)
		{
			cooldown--;
		}
		if (player == null || player.hasFlag(DEAD))
		{
			play(0);
			return;
		}
		int dx = player.x - x;
		int dy = player.y - y;
		// Distance counted along both axes: under 28 the enemy strikes every 30 ticks, under 120
		// it chases, further off it stands.
		int distance = Math.abs(dx) + Math.abs(dy);
		if (distance < 28)
		{
			if (cooldown == 0)
			{
				cooldown = 30;
				play(2);
				player.hurt(attack, this);
			}
		}
		else if (distance < 120)
		{
			int sx = dx > 0 ? 1 : dx < 0 ? -1 : 0;
			int sy = dy > 0 ? 1 : dy < 0 ? -1 : 0;
			// Steps along the longer axis, and tries the vertical step when the sideways one is
			// blocked; enemies move 1 pixel a tick.
			if (Math.abs(dx) < Math.abs(dy) || !step(sx, 0))
			{
				step(0, sy);
			}
			play(1);
		}
		else
		{
			play(0);
		}
	}

	/**
	 * The hero walking into a door fades the screen out; once it is black the other stage loads
	 * with the hero at the door's target.
	 */
	private void updateDoor()
	{
		if (player == null)
		{
			return;
		}
		// timer 1 marks a fade already started, so the stage changes on the next update; the stage
		// and pending position must be set before the scene starts.
		if (timer == 1)
		{
			timer = 0;
			GameCanvas.stageNumber = value;
			GameCanvas.pendingX = params[0];
			GameCanvas.pendingY = params[1];
			GameCanvas.getGame().startScene(10, 15, null);
		}
		else if (Math.abs(player.x - x) < 12 && Math.abs(player.y - y) < 12)
		{
			timer = 1;
			GameCanvas.startFade(1);
		}
	}

	/**
	 * A skill flies the way its owner faces for 20 ticks, or until it hurts the enemies it meets.
	 */
	private void updateSkill()
	{
		x += dirX * 6;
		y += dirY * 6;
		// Hits at twice the owner's attack; a skill without an owner only flies out its 20 ticks.
		if (++timer > 20 || owner != null && owner.hitEnemies(x, y, 16, owner.attack * 2))
		{
			setFlag(REMOVE, true);
		}
	}

	public final void render(Painter painter, Graphics g)
	{
		if (animDef == null || animImages == null)
		{
			return;
		}
		// Positions are in map pixels; subtracting the camera position from GameCanvas.motion
		// gives screen pixels.
		int sx = x - GameCanvas.motion.getX();
		int sy = y - GameCanvas.motion.getY();
		if (kind == NUMBER)
		{
			// animImages[0] serves as the digit strip: glyphs 8 by 11, no spacing, centred on the
			// actor.
			painter.drawText(animImages[0], String.valueOf(value), "0123456789", sx, sy, 8, 11, Graphics.HCENTER | Graphics.TOP, 0, 0);
			return;
		}
		// Facing left draws the frame mirrored.
		animDef.draw(painter, animImages, sx, sy, frame[0], dirX < 0, false);
	}

	public final void addHp(int amount)
	{
		// Clamped to 0 up to maxHp, so a negative amount lowers hp without going below 0.
		hp = Math.max(0, Math.min(maxHp, hp + amount));
	}

	public final void addEnergy(int amount)
	{
		mp = Math.max(0, Math.min(maxMp, mp + amount));
	}

	public final void restore()
	{
		hp = maxHp;
		mp = maxMp;
	}

	public final void setLevel(int level)
	{
		this.level = level;
		// For example level 3 needs 3 * 3 * 20 + 30 = 210 experience.
		nextExp = level * level * 20 + 30;
		// levelBonus counts as extra levels for the derived stats only, not for nextExp.
		updateStats(level + levelBonus);
	}

	public final void recalculate()
	{
		updateStats(level + levelBonus);
	}

	/**
	 * Derives the maxima, attack, guard and critical chance from a level, the attributes and the
	 * worn equipment (GameCanvas.equipSlots).
	 */
	public final void updateStats(int level)
	{
		int bodyBonus = 0;
		int spiritBonus = 0;
		int luck = 0;
		equipStrength = 0;
		equipDefense = 0;
		ItemList worn = GameCanvas.equipSlots;
		for (int i = 0; i < worn.count; i++)
		{
			Item item = worn.items[i];
			// Empty slots (id -1) add nothing.
			if (item.itemId > -1)
			{
				equipStrength += item.strength;
				equipDefense += item.defense;
				bodyBonus += item.vitality;
				spiritBonus += item.spirit;
				luck += item.luck;
			}
		}
		// For example level 2 with vitality 5 and no bonus or gear gives 50 + 20 + 25 = 95 HP.
		maxHp = 50 + level * 10 + (vitality + bonusPoints + bodyBonus) * 5;
		maxMp = 20 + level * 5 + (spirit + spiritBonus) * 3;
		attack = strength + baseStrength + equipStrength + level * 2;
		guard = defense + equipDefense + level;
		crit = 5 + luck;
		// A lower maximum, as when gear comes off, cuts the current value; a higher one does not
		// refill it.
		hp = Math.min(hp, maxHp);
		mp = Math.min(mp, maxMp);
	}

	public final void useSkillEntry(int entry)
	{
		// Each skill takes six shorts; clearing [4] marks its use as no longer pending.
		skillTable[entry * 6 + 4] = 0;
		play(2);
	}
}
