package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public final class GameScreen2 extends GameScreen implements Runnable, PlayerListener {
    public boolean running;
    public boolean active;
    public static Font font;
    public static final int fontHeight;
    public static final int digitColor;
    public static int frameCounter;
    public static final int LEFT_MARGIN;
    public static final int TOP_MARGIN;
    public static final int RIGHT_MARGIN;
    public static final int BOTTOM_MARGIN;
    public static final int ROW_HEIGHT;
    public static final int COLUMN_WIDTH;
    public static final int ICON_SIZE;
    public static final int LINE_SPACING;
    public static int gameState;
    public static boolean initialized;
    public static String[] textLines;
    public static boolean soundEnabled;
    public static boolean musicEnabled;
    public static boolean saveExists;
    public int tickCount;
    public static int selectedIndex;
    public static final String[] menuTitles;
    public static ItemList equipList;
    public static ItemList activeList;
    public static ItemData[] cardPool;
    public static ItemList inventory;
    public static boolean busy;

    /*
    -----------------------------
    12. 装备列表输入处理
    -----------------------------
    */
    private void handleInput() {
        // The dirty flag marks that focus is inside the five-entry equip submenu. While it is set,
        // the cursor and keys 48 and 64 act on that submenu. While it is clear, keys 1 and 2 page
        // through menuTitles instead.
        if (equipList.dirty) {

            // When moveCursor returns true it has consumed this frame's movement, so no key action
            // is taken.
            if (equipList.moveCursor()) {
            } else if (GameScreen.isKeyPressed(48)) {

                switch (equipList.cursor) {
                    case 0:
                        openEquipMenu2();//装备
                        break;
                    case 1:
                        openConsumeMenu();//消耗
                        break;
                    case 2:
                        openSkillMenu();//技能
                        break;
                    case 3:
                        openDetailScreen();//面板
                        break;
                    case 4:
                        openEquipDetail();//图鉴
                        break;
                }
                // Clearing input after the switch stops the same key press from being seen again
                // by the scene that was just opened.
                GameScreen.resetInput();

            } else if (GameScreen.isKeyPressed(64)) {

                equipList.dirty = false;
                equipList.cursor = 0;
            }
        } else if (GameScreen.isKeyPressed(1)) {

            // selectedIndex is kept within 0 to menuTitles.length - 1. It only changes when it
            // can, and drawBattleStatus is only called when it does.
            if (selectedIndex > 0) {
                selectedIndex--;
                drawBattleStatus(selectedIndex);
            }
        } else if (GameScreen.isKeyPressed(2)) {

            if (selectedIndex + 1 < menuTitles.length) {
                selectedIndex++;
                drawBattleStatus(selectedIndex);
            }
        } else if (GameScreen.isKeyPressed(48)) {

            equipList.dirty = true;
            equipList.cursor = 0;
            GameScreen.resetInput();

        } else if (GameScreen.isKeyPressed(64)) {

            equipList.dirty = false;
            equipList.cursor = 0;
            openEquipMenu();
        }
    }

    /*
    -----------------------------
    13. 装备物品
    -----------------------------
    */
    private static boolean equipItemAt(ItemData item, int slot) {

        ItemData slotItem = equipList.items[slot];

        if (Hero.player.level < item.requiredLevel) {

            instance().showMessage(new StringBuffer().append("\u9700\u8981\u7b49\u7ea7").append(item.requiredLevel).toString(), true, false);
            return false;
        }

        // An id of -1 or lower marks an empty slot. The duplicate check only runs when the slot is
        // occupied, so an already-equipped item can be placed again into an empty slot.
        if (slotItem.id > -1) {

            if (equipList.indexOfId(item.id) > -1) {

                instance().showMessage("\u5df2\u7ecf\u88c5\u5907", true, false);
                return false;
            }

            slotItem.equipped = false;

            // Only strength and defense are subtracted by hand. The new item's bonuses are
            // expected to be applied by updateStats.
            Hero.player.equipStrength -= slotItem.strength;
            Hero.player.equipDefense -= slotItem.defense;
        }

        item.equipped = true;

        equipList.setAt(item, slot);

        Hero.player.updateStats(Hero.player.level);
        return true;
    }

    /**
     * 装备或使用物品
     */
    public static boolean equipItem(ItemData item) {
        if (item.isEquippable()) {
            return equipItemAt(item, equipList.cursor);
        }
        if (item.kind == 0) {
            Hero.player.addHp(item.hpRestore);
            Hero.player.addEnergy(item.energyRestore);
            Hero.player.baseStrength += item.strength;
            Hero.player.bonusPoints += item.bonusPoints;
            Hero.player.levelBonus += item.levelBonus;
            // levelBonus is added before recalculating, so stats are rebuilt for level plus the
            // accumulated bonus. The equip paths rebuild with level alone.
            Hero.player.updateStats(Hero.player.level + Hero.player.levelBonus);
            inventory.remove(item);
        }
        return true;
    }

    /*
    -----------------------------
    14. 使用技能
    -----------------------------
    */
    public static boolean useSkill(SkillData skill) {

        if (Hero.player.level < skill.requiredLevel) {

            instance().showMessage("\u7b49\u7ea7\u4e0d\u8db3", false, true);
            return false;
        }

        if (Hero.player.energy < skill.energyCost) {

            instance().showMessage("\u6c14\u529b\u4e0d\u8db3", false, true);
            return false;
        }

        if (busy) {
            return false;
        }

        Hero.player.energy -= skill.energyCost;

        // The heal is a percentage of max HP. For example, 25 * 400 / 100 = 100. Multiplying first
        // keeps integer precision, but a large hpPercent * maxHp could overflow.
        Hero.player.addHp(skill.hpPercent * Hero.player.maxHp / 100);

        Hero.player.addEnergy(skill.energyRestore);

        // each skill table entry is 6 ints: [3] is the skill id, [4] marks it as pending
        for (int i = 0; i < Hero.player.skillTable.length / 6; i++) {
            // Only the first pending entry for this skill id is consumed.
            if (Hero.player.skillTable[i * 6 + 3] == skill.id && Hero.player.skillTable[i * 6 + 4] == 1) {
                Hero.player.useSkillEntry(i);
                break;
            }
        }

        for (int i = 0; i < skill.spawnCount; i++) {

            // Each spawned actor inherits the player's stage so that it appears alongside its
            // owner.
            Hero h = getFrame(skill.actorType, skill.actorVariant);
            h.owner = Hero.player;
            h.stage = h.owner.stage;
            h.spawn();
        }
        return true;
    }

    /*
    -----------------------------
    15. 升级物品
    -----------------------------
    */
    private static boolean upgradeItem(ItemData item) {

        ItemData upgraded;

        if (item.upgradeId == -1) {

            instance().showMessage("\u65e0\u6cd5\u5347\u7ea7", true, false);
            return false;
        }

        // A copy is taken so that the template in cardPool is never modified by equip flags.
        upgraded = cardPool[item.upgradeId].copy();

        if (Hero.player.gold < upgraded.price) {

            instance().showMessage("\u91d1\u94b1\u4e0d\u8db3", true, false);
            return false;
        }

        Hero.player.gold -= upgraded.price;

        if (item.equipped) {

            // The equipped slot is found by the old item's id, so this must run before the
            // inventory swap, while the old item is still in the slot.
            equipList.setAt(upgraded, equipList.indexOfId(item.id));

            item.equipped = false;
            upgraded.equipped = true;

            Hero.player.updateStats(Hero.player.level);
        }

        inventory.remove(item);
        inventory.add(upgraded);

        instance().showMessage("\u5347\u7ea7\u6210\u529f", true, false);
        return true;
    }

    /*
    -----------------------------
    16. 打开装备背包
    -----------------------------
    */
    private static void openEquipTab() {

        // Type 1 is the equipment filter. The list shows 6 rows, against 5 for the consumable and
        // skill tabs, and the marquee starts at x = 240.
        activeList = inventory.filterByType(1);
        activeList.setScroll(0, 6, 36);
        frameCounter = 240;
        getImage(42);
    }

    private void clearActiveList() {

        activeList = null;
        startScene(22, 0, null);
    }

    private void openEquipMenu2() {

        startScene(23, 4, null);
    }

    private void drawEquipList(Painter t, Graphics g) {

        fillScreen(g, 0);
        drawHeader(t, g);

        int i, y, index;

        ItemData[] drawItems = activeList.items;
        int scroll = activeList.scrollOffset;
        int count = activeList.count;
        int cursor = activeList.cursor;
        int visible = activeList.visibleRows;

        // Only the rows from scrollOffset to scrollOffset + visibleRows are drawn, and drawing
        // stops early at count. Each row is 40 pixels tall, starting at y = 30.
        for (i = 0; i < visible; i++) {

            index = scroll + i;

            if (index >= count) break;

            y = 30 + i * 40;

            drawItems[index].drawIcon(t, 18, y, 39);

            if (cursor == index) {

                g.setColor(9519827);
                g.drawRect(15, y - 3, 44, 34);

                g.setColor(15529460);
                g.drawRect(16, y - 2, 42, 32);

                g.setColor(5253798);
                g.drawRect(17, y - 1, 40, 30);

                drawPanel(g, 63, 30, 165, 136);

                if (drawItems[index].equipped) {
                    g.setColor(6684672);
                } else {
                    g.setColor(10143435);
                }

                g.drawString(drawItems[index].name, 66, 32, 20);

                // The label glyphs are looked up in this character table. The glyph width passed
                // in is 255 divided by the table length, which is 255 / 17 = 15 with integer
                // division. The table and the divisor must change together.
                t.drawText(getImage(41), "\u529b",
                        "\u529b\u9632\u7075\u4f53\u8eb2\u95ea\u66b4\u51fb\u62a4\u6b66\u7ecf\u9a8c\u6c14\u8840\u7b49\u7ea7\u91d1",
                        72, 54,
                        255
                        / "\u529b\u9632\u7075\u4f53\u8eb2\u95ea\u66b4\u51fb\u62a4\u6b66\u7ecf\u9a8c\u6c14\u8840\u7b49\u7ea7\u91d1"
                        .length(), 16, 0, 0, 0);
                t.drawText(getImage(27), new StringBuffer().append("").append(drawItems[index].strength).toString(), "0123456789/+-", 109, 57, digitColor, 11, 20, 0, 0);

                t.drawText(getImage(41), "\u7075",
                        "\u529b\u9632\u7075\u4f53\u8eb2\u95ea\u66b4\u51fb\u62a4\u6b66\u7ecf\u9a8c\u6c14\u8840\u7b49\u7ea7\u91d1",
                        72, 78,
                        255
                        / "\u529b\u9632\u7075\u4f53\u8eb2\u95ea\u66b4\u51fb\u62a4\u6b66\u7ecf\u9a8c\u6c14\u8840\u7b49\u7ea7\u91d1"
                        .length(), 16, 0, 0, 0);
                t.drawText(getImage(27), new StringBuffer().append("").append(drawItems[index].spirit).toString(), "0123456789/+-", 109, 80, digitColor, 11, 20, 0, 0);

                t.drawText(getImage(41), "\u66b4\u51fb",
                        "\u529b\u9632\u7075\u4f53\u8eb2\u95ea\u66b4\u51fb\u62a4\u6b66\u7ecf\u9a8c\u6c14\u8840\u7b49\u7ea7\u91d1",
                        72, 103,
                        255
                        / "\u529b\u9632\u7075\u4f53\u8eb2\u95ea\u66b4\u51fb\u62a4\u6b66\u7ecf\u9a8c\u6c14\u8840\u7b49\u7ea7\u91d1"
                        .length(), 16, 0, 0, 0);
                t.drawText(getImage(27), new StringBuffer().append("").append(drawItems[index].critical).toString(), "0123456789/+-", 109, 105, digitColor, 11, 20, 0, 0);

                // The glyph width here is still computed from the 17-character label table, not
                // from this 9-character table, so it is 15 rather than 255 / 9.
                t.drawText(getImage(42), "\u6301\u6709", "\u5408\u8ba1\u4ef7\u683c\u91d1\u94b1\u6301\u6709\u6570", 72, 128,
                        255
                        / "\u529b\u9632\u7075\u4f53\u8eb2\u95ea\u66b4\u51fb\u62a4\u6b66\u7ecf\u9a8c\u6c14\u8840\u7b49\u7ea7\u91d1"
                        .length(), 16, 0, 0, 0);
                t.drawText(getImage(27), new StringBuffer().append("").append(drawItems[index].quantity).toString(), "0123456789/+-", 109, 130, digitColor, 11, 20, 0, 0);

                // The description marquee scrolls 3 pixels left per frame. It starts at x = 240
                // and wraps back there once its right edge, frameCounter plus the text width,
                // passes x = 0.
                frameCounter -= 3;

                g.setColor(0);
                fillRoundRect(g, 2, 278, 236, fontHeight + 4, 0);

                // Items come in groups of four consecutive ids, and the level requirement and
                // description are read from the first id of the group. For example, id 13 gives 13
                // - 13 % 4 = 12. This relies on cardPool holding an entry at every group base.
                int baseId = drawItems[index].id - drawItems[index].id % 4;
                ItemData baseItem = cardPool[baseId];

                StringBuffer desc = new StringBuffer();

                if (drawItems[index].vitality > 0) {
                    desc.append(new StringBuffer().append("\u4f53+").append(drawItems[index].vitality).append(",").toString());
                }

                if (drawItems[index].spirit > 0) {
                    desc.append(new StringBuffer().append("\u7075+").append(drawItems[index].spirit).append(",").toString());
                }

                if (drawItems[index].strength > 0) {
                    desc.append(new StringBuffer().append("\u529b+").append(drawItems[index].strength).append(",").toString());
                }

                if (drawItems[index].defense > 0) {
                    desc.append(new StringBuffer().append("\u9632+").append(drawItems[index].defense).append(",").toString());
                }

                desc.append(new StringBuffer().append(baseItem.requiredLevel).append("\u7ea7\u53ef\u88c5\u5907,").append(baseItem.description)
                        .toString());

                g.setColor(9026249);

                g.drawString(desc.toString(), frameCounter, 280, 0);

                // The wrap test uses the full string width, so a long description scrolls
                // completely off screen before it restarts.
                if (frameCounter + font.stringWidth(desc.toString()) < 0) {
                    frameCounter = 240;
                }
            }
        }

        // The scroll bar appears only when there are more items than visible rows. Its height,
        // visible * 40 - 11, spans the drawn rows.
        if (count > visible) {
            drawBar(g, 231, 30, 5, visible * 40 - 11, scroll, visible, count);
        }

        drawLeftButton(t);
        drawAltRightButton(t);
    }

    private void handleEquipInput() {

        // A cursor move restarts the marquee for the newly selected item and skips resetInput.
        if (activeList.moveCursor()) {
            frameCounter = 240;
            return;
        } else if (GameScreen.isKeyPressed(64)) {
            clearActiveList();
        } else if (GameScreen.isKeyPressed(48)) {
            if (activeList.count > 0) {
                if (equipItem(activeList.current())) {
                    // The item is removed from the filtered view only after equipItem succeeds, so
                    // a failed equip leaves the list unchanged.
                    activeList.remove(activeList.current());
                    clearActiveList();
                }
            }
        } else {
            return;
        }
        GameScreen.resetInput();
    }

    /*
    -----------------------------
    18. 打开消耗品背包
    -----------------------------
    */
    private static void openConsumeTab() {

        activeList = inventory.filterByType(2);
        activeList.setScroll(0, 5, 36);
        frameCounter = 240;
    }

    private void openConsumeMenu() {

        startScene(24, 4, null);
    }

    private void backToList() {

        startScene(22, 0, null);
    }

    private void drawConsumeList(Painter t, Graphics g) {

        fillScreen(g, 0);
        drawHeader(t, g);

        int i, y, index;

        ItemData[] drawItems = activeList.items;
        int scroll = activeList.scrollOffset;
        int count = activeList.count;
        int cursor = activeList.cursor;
        int visible = activeList.visibleRows;

        for (i = 0; i < visible; i++) {

            index = scroll + i;

            if (index >= count) break;

            y = 30 + i * 40;

            drawItems[index].drawIcon(t, 18, y, 39);

            if (cursor == index) {

                g.setColor(9519827);
                g.drawRect(15, y - 3, 44, 34);

                g.setColor(15529460);
                g.drawRect(16, y - 2, 42, 32);

                g.setColor(5253798);
                g.drawRect(17, y - 1, 40, 30);

                drawPanel(g, 63, 30, 165, 136);

                if (drawItems[index].equipped) {
                    g.setColor(6684672);
                } else {
                    g.setColor(10143435);
                }

                g.drawString(drawItems[index].name, 66, 32, 20);

                t.drawText(getImage(41), "\u9632",
                        "\u529b\u9632\u7075\u4f53\u8eb2\u95ea\u66b4\u51fb\u62a4\u6b66\u7ecf\u9a8c\u6c14\u8840\u7b49\u7ea7\u91d1",
                        72, 54,
                        255
                        / "\u529b\u9632\u7075\u4f53\u8eb2\u95ea\u66b4\u51fb\u62a4\u6b66\u7ecf\u9a8c\u6c14\u8840\u7b49\u7ea7\u91d1"
                        .length(), 16, 0, 0, 0);
                t.drawText(getImage(27), String.valueOf(drawItems[index].defense), "0123456789/+-", 109, 57, digitColor, 11, 20, 0, 0);

                t.drawText(getImage(41), "\u4f53",
                        "\u529b\u9632\u7075\u4f53\u8eb2\u95ea\u66b4\u51fb\u62a4\u6b66\u7ecf\u9a8c\u6c14\u8840\u7b49\u7ea7\u91d1",
                        72, 78,
                        255
                        / "\u529b\u9632\u7075\u4f53\u8eb2\u95ea\u66b4\u51fb\u62a4\u6b66\u7ecf\u9a8c\u6c14\u8840\u7b49\u7ea7\u91d1"
                        .length(), 16, 0, 0, 0);
                t.drawText(getImage(27), String.valueOf(drawItems[index].vitality), "0123456789/+-", 109, 80, digitColor, 11, 20, 0, 0);

                t.drawText(getImage(41), "\u7075",
                        "\u529b\u9632\u7075\u4f53\u8eb2\u95ea\u66b4\u51fb\u62a4\u6b66\u7ecf\u9a8c\u6c14\u8840\u7b49\u7ea7\u91d1",
                        72, 103,
                        255
                        / "\u529b\u9632\u7075\u4f53\u8eb2\u95ea\u66b4\u51fb\u62a4\u6b66\u7ecf\u9a8c\u6c14\u8840\u7b49\u7ea7\u91d1"
                        .length(), 16, 0, 0, 0);
                t.drawText(getImage(27), String.valueOf(drawItems[index].spirit), "0123456789/+-", 109, 105, digitColor, 11, 20, 0, 0);

                // The width is again derived from the 17-character table, so it matches the other
                // labels at 15.
                t.drawText(getImage(42), "\u6301\u6709", "\u5408\u8ba1\u4ef7\u683c\u91d1\u94b1\u6301\u6709\u6570", 72, 128,
                        255
                        / "\u529b\u9632\u7075\u4f53\u8eb2\u95ea\u66b4\u51fb\u62a4\u6b66\u7ecf\u9a8c\u6c14\u8840\u7b49\u7ea7\u91d1"
                        .length(), 16, 0, 0, 0);
                t.drawText(getImage(27), new StringBuffer().append("").append(drawItems[index].quantity).toString(), "0123456789/+-", 109, 130, digitColor, 11, 20, 0, 0);

                frameCounter -= 3;

                g.setColor(0);
                fillRoundRect(g, 2, 278, 236, fontHeight + 4, 0);

                int baseId = drawItems[index].id - drawItems[index].id % 4;
                ItemData baseItem = cardPool[baseId];

                StringBuffer desc = new StringBuffer();

                if (drawItems[index].vitality > 0) {
                    desc.append(new StringBuffer().append("\u4f53+").append(drawItems[index].vitality).append(",").toString());
                }

                if (drawItems[index].spirit > 0) {
                    desc.append(new StringBuffer().append("\u7075+").append(drawItems[index].spirit).append(",").toString());
                }

                if (drawItems[index].strength > 0) {
                    desc.append(new StringBuffer().append("\u529b+").append(drawItems[index].strength).append(",").toString());
                }

                if (drawItems[index].defense > 0) {
                    desc.append(new StringBuffer().append("\u9632+").append(drawItems[index].defense).append(",").toString());
                }

                desc.append(new StringBuffer().append(baseItem.requiredLevel).append("\u7ea7\u53ef\u88c5\u5907,").append(baseItem.description)
                        .toString());

                g.setColor(9026249);

                g.drawString(desc.toString(), frameCounter, 280, 0);

                if (frameCounter + font.stringWidth(desc.toString()) < 0) {
                    frameCounter = 240;
                }
            }
        }

        if (count > visible) {
            drawBar(g, 231, 30, 5, visible * 40 - 11, scroll, visible, count);
        }

        drawLeftButton(t);
        drawAltRightButton(t);
    }

    private void handleConsumeInput() {

        if (activeList.moveCursor()) {
            frameCounter = 240;
            return;
        } else if (GameScreen.isKeyPressed(64)) {
            backToList();
        } else if (GameScreen.isKeyPressed(48)) {
            if (activeList.count > 0) {

                if (equipItem(activeList.current())) {

                    // The scene change is requested before the current item is removed. activeList
                    // is not cleared here, unlike on the equipment path.
                    backToList();
                    activeList.remove(activeList.current());

                }
            }
        } else {
            return;
        }
        GameScreen.resetInput();
    }

    /*
    -----------------------------
    20. 打开技能背包
    -----------------------------
    */
    private static void openSkillTab() {

        activeList = inventory.filterByType(3);
        activeList.setScroll(0, 5, 36);
        frameCounter = 240;
    }

    private void openSkillMenu() {

        startScene(25, 4, null);
    }

    private void backToMainMenu() {

        startScene(22, 0, null);
    }
}
