package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen2 extends GameScreen implements Runnable, PlayerListener {

	public boolean dirty;
	public static Font font;
	public boolean inventoryOpen;
	public static final int fontHeight;
	public static final int columnWidth;
	public static final int digitColor;
	public static int selectedIndex;
	public static final String[] menuTitles;
	public static final int TAB_SHOP;
	public static final int TAB_ITEM;
	public static ItemList equipList;
	public static ItemList activeList;
	public static int cursorIndex;
	public static int gradeMax;
	public static boolean bgmEnabled;
	public static int spriteIndex;
	public static ItemList2 equipSlots;
	public final int[] shopPriceIds = { 30, 37, 39, 38, 40 };
	public static int energy;
	public static int equipColumn;
	public static int equipPage;
	public static boolean equipFocusOnList;
	public static ItemData[] cardPool;
	public static SkillData[] itemTypes;
	public static ItemList2 bagItems;
	public static short[] flags2;
	public static Player[] players;
	public static boolean musicOn;
	public static int currentSound;
	public static int currentLoops;
	public static long lastSoundTime;
	public static ItemList2 messageStock;
	public static byte[] mapData;
	public static int mapWidth;
	public static byte[] bufferData;
	public static int sceneSpriteCount;
	public static int sceneTileCount;
	public static short[] sceneTileIds;
	public static int[] itemCounts;
	public static int[] itemIds;
	public static short[] enemyIds;
	public static int enemyCount;
	public static short[] enemyMp;
	public static short[] enemyHp;
	public static short[][] layerRows;
	public static byte[][][] layerTiles;
	public static int sceneEnd;
	public static Image[] animImages;
	public static TileMap[] animDefs;
	public static int animCount;
	public static int[] animLengths;
	public static int spriteCount;
	public static ItemList inventory;
	public static int dialogIndex;

	private static void resetSelection() {
		cursorIndex = 0;
		gradeMax = 0;
		bgmEnabled = false;
		spriteIndex = 0;
	}

	private void openPurchase() {
		startScene(28, 4, null);
	}

	private void openHome() {
		startScene(20, 0, null);
	}

	private void drawItemList(Painter painter, Graphics g) {
		fillScreen(g, 0);
		drawHeader(painter, g);
		int count = bagItems.count;
		for (int i = 0; i < 6; i++) {
			int index = i + gradeMax;
			if (index >= count)
				break;
			SkillData item = (SkillData) bagItems.get(index);
			int y = 30 + i * 40;
			// Vertically centres the text in the 40-pixel row. Example: fontHeight 16 gives y + 6.
			int textY = y + (40 - fontHeight + 3) / 4;
			drawPanel(g, 18, y, 200, 29);
			item.draw(painter, 18, y);
			g.setColor(10143435);
			g.drawString(item.name, 66, textY, 20);
			painter.drawDigits(getImage(27), String.valueOf(item.level),
					"0123456789/+-", 192, textY + 5, digitColor, 11,
					24, 0, 0);
			if (cursorIndex == index && bgmEnabled) {
				// scroll the description text from right to left
				spriteIndex -= 3;
				// Once the text has moved fully past the left edge it wraps back to x 240, the
				// right side of the screen.
				if (spriteIndex + font.stringWidth(item.description) < 0) {
					spriteIndex = 240;
				}
				g.setColor(0);
				fillRoundRect(g, 2, 278, 236, fontHeight + 4, 0);
				g.setColor(9026249);
				g.drawString(item.description, spriteIndex, 280, 0);
				g.setColor(9519827);
				g.drawRect(15, y - 3, 44, 34);
				g.setColor(15529460);
				g.drawRect(16, y - 2, 42, 32);
				g.setColor(5253798);
				g.drawRect(17, y - 1, 40, 30);
			}
		}
		if (count > 6) {
			drawBar(g, 231, 30, 5, 229, gradeMax, 6, count);
		}
		drawLeftButton(painter);
		drawAltRightButton(painter);
	}

	private void updateItemList() {
		if (bgmEnabled) {
			if (isKeyPressed(4)) {
				if (cursorIndex > 0) {
					cursorIndex--;
					if (cursorIndex < gradeMax) {
						gradeMax--;
					}
				}
				// Restarts the description scroll at this x position after each cursor move or
				// exit.
				spriteIndex = 120;
				return;
			} else if (isKeyPressed(8)) {
				if (cursorIndex < bagItems.count - 1) {
					cursorIndex++;
					// Keeps the cursor inside the 6 visible rows by scrolling one row when it
					// moves past the last one.
					if (cursorIndex > gradeMax + 6 - 1) {
						gradeMax++;
					}
				}
				spriteIndex = 120;
				return;
			} else if (isKeyPressed(64)) {
				bgmEnabled = false;
				spriteIndex = 120;
				return;
			}
		} else {
			if (isKeyPressed(1)) {
				if (selectedIndex > 0) {
					selectedIndex--;
					drawBattleStatus(selectedIndex);
				}
				return;
			} else if (isKeyPressed(2)) {
				if (selectedIndex + 1 < menuTitles.length) {
					selectedIndex++;
					drawBattleStatus(selectedIndex);
				}
				return;
			} else if (isKeyPressed(48)) {
				bgmEnabled = true;
				return;
			} else if (isKeyPressed(64)) {
				openHome();
				bgmEnabled = false;
				return;
			}
		}
	}

	private void initInventoryMenu() {
		energy = 0;
		equipFocusOnList = false;
		// The equip list shows type-0 items, 5 rows of 38 pixels, starting at scroll 0.
		activeList = inventory.filterByType(0);
		activeList.setScroll(0, 5, 38);
		activeList.dirty = false;
		cursorIndex = 0;
		gradeMax = 0;
	}

	private void openEquip() {
		equipColumn = 0;
		startScene(31, 4, null);
	}

	private void closeMenu() {
		activeList = null;
		startScene(20, 0, null);
	}

	private static int indexOfItem(Object item) {
		for (int i = 0; i < equipSlots.count; ++i) {
			Object obj = equipSlots.get(i);
			if (obj != null && obj.equals(item)) {
				return i;
			}
		}
		return -1;
	}

	private void drawEquipMenu(Painter painter, Graphics g) {
		fillScreen(g, 0);
		Image bgImg = getImage(30);
		painter.drawImage(bgImg, 120, 160, 0, 3);
		drawHeader(painter, g);
		// Mode 1 shows the slot-picking hint; mode 2 shows the list tab toggle with its focus
		// frame.
		if (energy == 1) {
			painter.drawImage(getImage(39), 120, 268, 0, 17);
		} else if (energy == 2) {
			painter.drawFrame(equipFocusOnList ? 1 : 0, getImage(40), 71, 29, 0, 0, 31,
					16);
			painter.drawImage(getImage(37), 47, 29, 0, 0);
			painter.drawImage(getImage(37), 111, 29, 2, 0);
		}
		if (!equipFocusOnList) {
			ItemData[] items = activeList.items;
			int offset = activeList.scrollOffset;
			int total = activeList.count;
			int cursor = activeList.cursor;
			int visible = activeList.visibleRows;
			for (int row = 0; row < visible; row++) {
				int listIndex = offset + row;
				if (listIndex >= total) {
					break;
				}
				int y = 47 + row * 40;
				int textY = y + (40 - fontHeight + 3) / 4;
				drawPanel(g, 18, y, 200, 29);
				items[listIndex].drawIcon(painter, 18, y, 39);
				g.setColor(10143435);
				g.drawString(items[listIndex].name, 66, textY, 20);
				painter.drawDigits(
						getImage(27),
						String.valueOf(items[listIndex].count),
						"0123456789/+-",
						192,
						textY + 5,
						digitColor,
						11,
						24,
						0,
						0);
				if (cursor == listIndex) {
					g.setColor(9519827);
					g.drawRect(15, y - 3, 44, 34);
					g.setColor(15529460);
					g.drawRect(16, y - 2, 42, 32);
					g.setColor(5253798);
					g.drawRect(17, y - 1, 40, 30);
				}
			}
			if (total > visible) {
				drawBar(g, 231, 47, 5, visible * 40 - 11, offset, visible,
						total);
			}
		} else {
			int total = bagItems.count;
			int visible = 5;
			for (int i = 0; i < visible; i++) {
				int itemIndex = i + gradeMax;
				if (itemIndex >= total)
					break;
				SkillData item = (SkillData) bagItems.get(itemIndex);
				int y = 47 + i * 40;
				int textY = y + (40 - fontHeight + 3) / 4;
				drawPanel(g, 18, y, 200, 29);
				item.draw(painter, 18, y);
				g.setColor(10143435);
				g.drawString(item.name, 66, textY, 20);
				painter.drawDigits(getImage(27), String.valueOf(item.level),
						"0123456789/+-", 192, textY + 5, digitColor,
						11, 24, 0, 0);
				if (cursorIndex == itemIndex) {
					g.setColor(9519827);
					g.drawRect(15, y - 3, 44, 34);
					g.setColor(15529460);
					g.drawRect(16, y - 2, 42, 32);
					g.setColor(5253798);
					g.drawRect(17, y - 1, 40, 30);
				}
			}
			if (total > visible) {
				drawBar(g, 231, 47, 5, 189, gradeMax, visible, total);
			}
		}
		drawEquipSlots(painter, g, 18, 288);
		painter.drawImage(getImage(38), 0, 288, 0, 0);
		if (energy == 1) {
			g.setColor(9519827);
			// Slots are 54 pixels apart, matching drawEquipSlots.
			g.drawRect(15 + equipColumn * 54, 285, 44, 33);
			g.setColor(15529460);
			g.drawRect(16 + equipColumn * 54, 286, 42, 31);
			g.setColor(5253798);
			g.drawRect(17 + equipColumn * 54, 287, 40, 29);
		}
		drawLeftButton(painter);
		drawAltRightButton(painter);
	}

	private void updateEquipMenu() {
		if (energy == 0) {
			if (isKeyPressed(1)) {
				if (selectedIndex > 0) {
					selectedIndex--;
					drawBattleStatus(selectedIndex);
				}
				return;
			} else if (isKeyPressed(2)) {
				if (selectedIndex + 1 < menuTitles.length) {
					selectedIndex++;
					drawBattleStatus(selectedIndex);
				}
				return;
			} else if (isKeyPressed(48)) {
				energy = 1;
				return;
			} else if (isKeyPressed(64)) {
				closeMenu();
				resetInput();
				return;
			}
		} else {
			// mode 1 picks a shortcut slot, mode 2 picks what goes into it
			if (energy == 1) {
				if (isKeyPressed(1)) {
					equipSlots.column--;
					if (equipSlots.column < 0) {
						equipSlots.column = 0;
					}
					equipColumn--;
					if (equipColumn < 0) {
						equipColumn = 0;
					}
					return;
				} else if (isKeyPressed(2)) {
					equipSlots.column++;
					// The slot column and equipColumn are clamped to the same range 0..3 so the
					// highlight and the stored column stay in step.
					if (equipSlots.column > 3) {
						equipSlots.column = 3;
					}
					equipColumn++;
					if (equipColumn > 3) {
						equipColumn = 3;
					}
					return;
				} else if (isKeyPressed(48)) {
					energy = 2;
					return;
				} else if (!isKeyPressed(64)) {
					if (isKeyPressed(65536)) {
						equipPage = equipPage == 1 ? 0 : 1;
					}
					return;
				}
			} else if (energy == 2) {
				if (isKeyPressed(3)) {
					equipFocusOnList = !equipFocusOnList;
					return;
				}
				if (equipFocusOnList) {
					if (isKeyPressed(4)) {
						if (cursorIndex > 0) {
							cursorIndex--;
							if (cursorIndex < gradeMax) {
								gradeMax--;
							}
						}
						return;
					} else if (isKeyPressed(8)) {
						if (cursorIndex < bagItems.count - 1) {
							cursorIndex++;
							// The list here shows 5 rows, against 6 in drawItemList, so gradeMax
							// scrolls when the cursor passes its fifth visible row.
							if (cursorIndex > gradeMax + 5 - 1) {
								gradeMax++;
							}
						}
						return;
					} else if (isKeyPressed(64)) {
						// back to slot selection
					} else if (isKeyPressed(48)) {
						if (!bagItems.isEmpty()) {
							SkillData item = (SkillData) bagItems
									.get(cursorIndex);
							// An item may occupy only one slot, so its old slot is cleared before
							// it is placed. Slot index is page * 4 + column, giving 0 to 7.
							int prevIndex = indexOfItem(item);
							if (prevIndex != -1) {
								equipSlots.setAt(null, prevIndex);
							}
							equipSlots.setAt(item, equipPage * 4 + equipColumn);
						}
					} else {
						return;
					}
				} else {
					if (activeList.moveCursor()) {
						return;
					} else if (isKeyPressed(64)) {
						// back to slot selection
					} else if (isKeyPressed(48)) {
						if (!activeList.isEmpty()) {
							ItemData item = (ItemData) activeList.current();
							int prevIndex = indexOfItem(item);
							if (prevIndex != -1) {
								equipSlots.setAt(null, prevIndex);
							}
							equipSlots.setAt(item, equipPage * 4 + equipColumn);
						}
					} else {
						return;
					}
				}
			} else {
				return;
			}
			// Leaving the mode by confirm or back falls through here: mode 2 returns to slot
			// picking (1) and mode 1 returns to tab browsing (0). Every key that should stay in
			// the mode must return before this line.
			energy--;
		}
	}

	private static void drawEquipSlots(Painter painter, Graphics g, int x, int y) {
		for (int i = 0; i < 4; i++) {
			int slot = equipPage * 4 + i;
			Object item = equipSlots.get(slot);
			if (item != null) {
				// A slot holds either an ItemData, drawn with its count, or a SkillData, drawn
				// with its level.
				if (item instanceof ItemData) {
					ItemData ed = (ItemData) item;
					ed.drawIcon(painter, x + i * 54, y, 39);
					painter.drawDigits(getImage(27), String.valueOf(ed.count),
							"0123456789/+-", x + i * 54 + 2, y + 2, digitColor,
							11, 0, 0, 0);
				} else {
					SkillData sd = (SkillData) item;
					sd.draw(painter, x + i * 54, y);
					painter.drawDigits(getImage(27), String.valueOf(sd.level),
							"0123456789/+-", x + i * 54 + 2, y + 2, digitColor,
							11, 0, 0, 0);
				}
			}
		}
	}

	private static void drawHeader(Painter painter, Graphics g) {
		g.setColor(0);
		// The fill starts at y 320, below a 320-pixel-high screen.
		g.fillRect(0, 320, 240, 320);
		painter.drawImage(getImage(30), 0, 0, 0, 0);
		painter.drawFrame(selectedIndex, getImage(31), 11 + selectedIndex * 44, 4, 0, 0,
				39, 19);
	}

	private static void initSound() {
		try {
			DataInputStream in = openResource("/goods.bin");
			int count = in.readUnsignedShort();
			cardPool = new ItemData[count];
			for (int i = 0; i < count; i++) {
				ItemData item = new ItemData();
				item.itemId = (short) i;
				item.name = in.readUTF();
				item.description = in.readUTF();
				item.iconIndex = (short) in.readByte();
				item.type = (short) in.readByte();
				// The stored int is cut to a short, so values outside the short range wrap.
				item.value = (short) in.readInt();
				item.rank = (short) in.readByte();
				item.agility = in.readShort();
				item.luck = in.readShort();
				item.hp = in.readShort();
				item.mp = in.readShort();
				item.def = in.readShort();
				item.attack = in.readShort();
				item.slotType = (short) in.readByte();
				item.level = (short) in.readByte();
				item.price = in.readShort();
				item.sellPrice = in.readShort();
				item.statBonus1 = in.readShort();
				item.statBonus2 = in.readShort();
				item.upgradeId = in.readShort();
				cardPool[i] = item;
			}
			closeStream(in);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void initGraphics() {
		try {
			DataInputStream in = openResource("/magic.bin");
			// A byte-counted block at the start of the file is skipped before the skill records.
			int count = in.readUnsignedByte();
			for (int i = 0; i < count; i++) {
				in.readByte();
			}
			count = in.readUnsignedShort();
			itemTypes = new SkillData[count];
			for (int i = 0; i < count; i++) {
				SkillData skill = new SkillData();
				skill.index = i;
				skill.name = in.readUTF();
				skill.description = in.readUTF();
				skill.iconIndex = in.readByte();
				skill.cost = in.readShort();
				skill.mpCost = (short) in.readByte();
				skill.power = (short) in.readByte();
				skill.range = in.readShort();
				skill.duration = in.readShort();
				skill.cooldown = in.readShort();
				skill.castTime = in.readShort();
				skill.stat1 = in.readShort();
				skill.stat2 = in.readShort();
				skill.stat3 = in.readShort();
				skill.stat4 = in.readShort();
				skill.target = (short) in.readByte();
				skill.element = (short) in.readByte();
				skill.target2 = (short) in.readByte();
				itemTypes[i] = skill;
			}
			closeStream(in);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void initStock() {
		// The first two flags start set and all the rest cleared.
		flags2[0] = 1;
		flags2[1] = 1;
		flags2[2] = 0;
		flags2[3] = 0;
		for (int i = 4; i < flags2.length; i++) {
			flags2[i] = 0;
		}
	}

	private static void loadSound(int slot) {
		if (players[slot] == null) {
			try {
				DataInputStream in = openResourceAt("/sd.bin", slot);
				// The resource entry's byte length comes from getCode for the same slot, after
				// openResourceAt has positioned the stream.
				byte[] data = new byte[getCode(slot)];
				in.readFully(data);
				InputStream bin = new ByteArrayInputStream(data);
				players[slot] = Manager.createPlayer(bin, "audio/midi");
				players[slot].realize();
				players[slot].addPlayerListener(getInstance());
				VolumeControl vc = (VolumeControl) ((Controllable) players[slot])
						.getControl("VolumeControl");
				// Volume level runs 0..100 in the MMAPI VolumeControl.
				vc.setLevel(80);
				bin.close();
				closeStream(in);
			} catch (Exception e) {
				e.printStackTrace();
			}
			lastSoundTime = System.currentTimeMillis();
		}
	}

	public static void playSound(int slot, int loops) {
		if (!musicOn)
			return;
		if (slot < 0) {
			return;
		}
		// The player table is built lazily on first play; its size comes from dialogIndex, which
		// the resource open is expected to set.
		if (players == null) {
			try {
				DataInputStream dis = openResourceAt("/sd.bin", 0);
				dis.close();
				players = new Player[dialogIndex];
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		loadSound(slot);
		// State 400 is Player.STARTED: anything still playing is stopped before a new start.
		if (players[slot] == null || players[slot].getState() == 400) {
			clearScreen();
		}
		try {
			// Two sound operations closer than 100 ms apart wait first, spacing out calls to the
			// player.
			if (System.currentTimeMillis() - lastSoundTime < 100) {
				Thread.sleep(100L);
			}
			currentLoops = loops;
			currentSound = slot;
			// A loop count of -1 means loop forever in the MMAPI player.
			players[slot].setLoopCount(loops);
			players[slot].start();
		} catch (Exception e) {
			ErrorLog.log(e, "pSd");
		}
	}

	private static void stopSound(int slot, boolean immediate) {
		if (slot < 0)
			return;

		if (players == null || players[slot] == null) {
			return;
		}
		try {
			players[slot].stop();
			players[slot].deallocate();
			// Without immediate the player is only stopped and deallocated, so it stays in the
			// table and can be started again without reloading.
			if (immediate) {
				players[slot].close();
				currentSound = -1;
				currentLoops = -1;
				System.gc();
			}
			lastSoundTime = System.currentTimeMillis();
		} catch (Exception e) {
			ErrorLog.log(e, "sSd");
		}
	}

	public static void clearScreen() {
		stopSound(currentSound, false);
	}

	/**
	 * Any player event pops the oldest queued [slot, loops] pair and plays it, so queued sounds
	 * start one after another as events arrive.
	 */
	public final void playerUpdate(Player player, String event, Object eventData) {
		if (!messageStock.isEmpty()) {
			int[] entry = (int[]) messageStock.get(0);
			messageStock.removeAt(0);
			playSound(entry[0], entry[1]);
		}
	}

	public static String enqueue(int slot) {
		String result = "";
		try {
			DataInputStream in = new DataInputStream("".getClass()
					.getResourceAsStream("/s.bin"));
			in.readUnsignedShort();
			// Strings are stored back to back, so reaching entry n means reading past the n
			// earlier ones; the leading short is skipped unused.
			for (int i = 0; i < slot; i++) {
				in.readUTF();
			}
			result = in.readUTF();
			closeStream(in);
		} catch (Exception e) {
			ErrorLog.log(e, "s");
		}
		return result;
	}

	private static void loadScene(int index) {
		try {
			DataInputStream in = openResourceAt("/c.bin", index);
			mapData = new byte[getCode(index)];
			in.readFully(mapData, 0, mapData.length);
			closeStream(in);
		} catch (Exception e) {
			ErrorLog.log(e, "scene");
		}
	}

	private static void parseScene() {
		int pos = 0;
		// The first byte gives how many single-byte entries follow; readByte2 returns a signed
		// byte, so a count above 127 would be negative and the allocation would throw.
		mapWidth = readByte2(mapData, 0);
		pos++;
		bufferData = new byte[mapWidth];
		for (int i = 0; i < mapWidth; i++) {
			bufferData[i] = readByte2(mapData, pos);
			pos += 1;
		}
		sceneTileCount = readUnsigned(mapData, pos, 2);
		pos += 2;
		sceneTileIds = new short[sceneTileCount];
		for (int i = 0; i < sceneTileCount; i++) {
			sceneTileIds[i] = (short) readUnsigned(mapData, pos, 2);
			pos += 2;
		}
		sceneSpriteCount = readUnsigned(mapData, pos, 2);
		pos += 2;
		itemIds = new int[sceneSpriteCount];
		enemyIds = new short[sceneSpriteCount * 4];
		itemCounts = new int[sceneSpriteCount];
		// each record starts with its 2-byte length; only its offset is kept
		for (int i = 0; i < sceneSpriteCount; i++) {
			// Only the record's start offset is stored, not its content; later readers must index
			// mapData with it while the same scene buffer is loaded.
			itemIds[i] = pos;
			// The 4-byte value sits right after the length field and two more header bytes, at
			// record offset 4.
			itemCounts[i] = readUnsigned(mapData, pos + 4, 4);
			// The four shorts start 14 bytes into the record (10 + 3 + 1) and are 2 bytes apart,
			// ending at offset 21. A body shorter than 16 bytes would let these reads run into the
			// next record.
			enemyIds[i * 4 + 0] = (short) readUnsigned(mapData, pos + 10 + 3
					+ 1, 2);
			enemyIds[i * 4 + 1] = (short) readUnsigned(mapData, pos + 12 + 3
					+ 1, 2);
			enemyIds[i * 4 + 2] = (short) readUnsigned(mapData, pos + 14 + 3
					+ 1, 2);
			enemyIds[i * 4 + 3] = (short) readUnsigned(mapData, pos + 16 + 3
					+ 1, 2);
			// Each record is a 2-byte length, then 4 more header bytes, then that many body bytes,
			// so the next record starts 6 + length bytes later. Example: a record at pos 100 with
			// length 20 puts the next one at 126.
			pos = 6 + readUnsigned(mapData, pos, 2) + pos;
		}
		// parseSceneTables begins reading here, so parseScene must run first on the same mapData.
		sceneEnd = pos;
		spriteCount = sceneSpriteCount;
	}

	private static void clearScene() {
		mapWidth = 0;
		bufferData = null;
		sceneSpriteCount = 0;
		sceneTileCount = 0;
		sceneTileIds = null;
		itemCounts = null;
		itemIds = null;
		enemyIds = null;
	}

	private static void clearSceneTables() {
		enemyCount = 0;
		enemyMp = null;
		enemyHp = null;
		layerRows = null;
		layerTiles = null;
	}

	private static void parseSceneTables() {
		int pos = sceneEnd;
		// A zero count returns early and leaves the table arrays as they were; clearSceneTables
		// should run before so stale tables are not left behind.
		enemyCount = readByte2(mapData, pos);
		if (enemyCount == 0) {
			return;
		}
		pos++;
		enemyMp = new short[enemyCount];
		enemyHp = new short[enemyCount];
		layerRows = new short[enemyCount][];
		layerTiles = new byte[enemyCount][][];
		for (int i = 0; i < enemyCount; i++) {
			enemyMp[i] = readShort2(mapData, pos);
			pos += 2;
			// The row count is a signed byte, so a stored value above 127 comes back negative and
			// the array allocation below throws.
			byte rows = readByte2(mapData, pos);
			pos++;
			enemyHp[i] = rows;
			layerRows[i] = new short[rows];
			layerTiles[i] = new byte[rows][];
			for (int j = 0; j < rows; j++) {
				layerRows[i][j] = readShort2(mapData, pos);
				pos += 2;
				byte rowLen = readByte2(mapData, pos);
				pos++;
				// Each row holds rowLen entries of 10 bytes. Example: rowLen 3 copies 30 bytes and
				// advances pos by 30.
				layerTiles[i][j] = new byte[rowLen * 10];
				copyBytes(mapData, pos, layerTiles[i][j]);
				pos += layerTiles[i][j].length;
			}
		}
	}

	private static void clearImages() {
		animImages = null;
		animDefs = null;
		animCount = 0;
		animLengths = null;
	}

	private static TileMap loadAnim(int index) {
		try {
			if (animDefs == null) {
				DataInputStream init = openResource("/a.bin");
				animCount = init.readShort();
				closeStream(init);
				animDefs = new TileMap[animCount];
				animLengths = new int[animCount];
			}
			// Each animation is parsed on first use and cached; the count comes once from the head
			// of the file.
			if (animDefs[index] == null) {
				DataInputStream in = openResourceAt("/a.bin", index);
				in.readUnsignedShort();
				TileMap gif = new TileMap();
				gif.load(in);
				closeStream(in);
				animDefs[index] = gif;
				animLengths[index] = gif.version;
			}
			mapKeyCode(index);
		} catch (Exception e) {
			ErrorLog.log(e, "anim");
		}
		// If loading failed this returns null, or throws when animDefs was never created.
		return animDefs[index];
	}

}
