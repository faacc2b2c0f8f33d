package unnamed;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public final class GameScreen2 extends GameScreen implements Runnable, PlayerListener
{
    public boolean dirty;
    public boolean inventoryOpen;
    public int hp;                  // 技能列表光标
    public int mp;                  // 技能列表滚动偏移
    public int exp;                 // 技能说明文字滚动位置
    public int gold;                // 技能界面状态
    public int[] subCursor = new int[4];   // 子游标数组
    public static Font font;        // 全局字体
    public static final int charWidth;
    public static final int fontHeight;
    public static final int columnWidth;
    public static final int digitColor;
    public static final int dialogRows;
    private int sceneId;            // 场景ID
    public static int eventFlag;
    public static boolean active;   // 激活状态
    public static int healCount;     // 交易数量
    public static int coinCount;     // 商店界面状态
    public static int abilityPoints; // 物品说明文字滚动位置
    public static int holdTicks2;   // 长按计时器
    public static boolean loaded;
    public ItemList currentFight;   // 商店出售的物品列表
    public static int cursor3;      // 商店主菜单光标
    public String levelName;        // 提示消息文本
    public boolean dirtyFlag;
    public boolean messageShown;    // 消息显示标记
    public boolean messageAlert;    // 消息提示标记
    public int mapX;
    public int messageX;            // 消息框X坐标
    public int messageY;            // 消息框Y坐标
    private static boolean buying;  // 是否正在选择交易数量
    public static SkillData[] mapTiles;    // 可购买的技能
    public static ItemList equipList;      // 装备列表
    public static ItemList activeList;     // 当前列表
    public static ItemData[] cardPool;     // 物品数据表
    public static ItemList2 bagItems;      // 已学会的技能
    public static ItemList inventory;      // 背包物品

    /***********************************************************************
     * 初始化
     ***********************************************************************/

    /**
     * 重置商店状态
     */
    public static void init()
    {
        // This marks the screen as not active and sets the trade quantity back to 1 before the
        // screen is entered again.
        loaded = true;

        active = false;
        activeList = null;
        healCount = 1;
        playSound(42);
        playSound(4);
        playSound(30);
        getImage(17);
        playSound(18);
        playSound(19);
        playSound(20);
        playSound(21);
        playSound(22);
        playSound(0);
    }

    /**
     * 进入界面时重置状态并加载图片
     */
    private void enter()
    {
        exp = 0;
        hp = 0;
        mp = 0;
        // Entering the screen clears loaded and sets active. drawTrade does nothing while active
        // is false.
        loaded = false;
        active = true;
        gold = 0;
        for (int i1 = 0; i1 < subCursor.length; i1++)
            subCursor[i1] = 0;
        getImage(41);
        getImage(42);
        getImage(4);
        getImage(30);
        getImage(17);
        getImage(18);
        getImage(19);
        getImage(20);
        getImage(21);
        getImage(22);
        getImage(27);
        getImage(28);
    }

    /**
     * 重置卸载
     */
    private static void exit()
    {
        // Leaving drops the purchasable skill table. It is needed again before list 1 can be drawn
        // or used.
        mapTiles = null;
        loaded = true;
        active = false;
        playSound(18);
        playSound(19);
        playSound(20);
        playSound(21);
        playSound(22);
        playSound(41);
        playSound(42);
    }



    private void handleSkillInput()
    {
        switch (gold)
        {
        case 0: // 技能主菜单
            if (isKeyPressed(4))
            {
                if (subCursor[gold] > 0)
                    subCursor[gold]--;
            }
            else if (isKeyPressed(8))
            {
                // The skill menu has two entries (0 and 1), so the cursor stays in that range.
                if (subCursor[gold] < 1)
                    subCursor[gold]++;
            }
            else if (isKeyPressed(48))
            {
                switch (subCursor[gold])
                {
                case 0: // 购买技能
                    gold = 1;
                    break;

                case 1: // 升级技能
                    gold = 2;
                    break;
                }
            }
            else if (isKeyPressed(64))
            {
                // 退回上一级
                startScene(10, 2, null);
            }
            // Each case returns on its own, so no key reaches another state's handling in the same
            // frame.
            return;

        case 1: // 购买技能列表
            if (isKeyPressed(4))
            {
                if (hp > 0)
                {
                    hp--;
                    // Moving above the first visible row pulls the window up by one, which keeps
                    // hp inside [mp, mp+5].
                    if (hp < mp)
                        mp--;
                }
                // Any cursor movement restarts the description marquee at x = 120, the middle of
                // the 240-pixel screen.
                exp = 120;
            }
            else if (isKeyPressed(8))
            {
                // Down stops at the last entry. With an empty list the bound is -1, so the cursor
                // never moves.
                if (hp < mapTiles.length - 1)
                {
                    hp++;
                    // The list shows 6 rows starting at mp. When the cursor moves past the last
                    // visible row, the window scrolls by one. For example, with mp = 0 and hp
                    // going from 5 to 6, 6 > 5, so mp becomes 1.
                    if (hp > mp + 6 - 1)
                        mp++;
                }
                exp = 120;
            }
            else if (isKeyPressed(64))
            {
                gold = 0;
                exp = 120;
                hp = 0;
                mp = 0;
            }
            else if (isKeyPressed(48))
            {
                SkillData skill = mapTiles[hp];
                // Buying uses stat4 as the price, while upgrading uses getStat(). The gold check
                // runs before the level check, so a player short on both sees only the gold
                // message.
                if (Hero.current.gold < skill.stat4)
                {
                    showMessage("金钱不足", true, false);
                    break;
                }
                else
                {
                    if (Hero.current.level < skill.requiredLevel)
                    {
                        showMessage("等级不足", true, false); // 当前等级不足
                        break;
                    }
                    // The scan stops at the first learned skill with the same index. If no match
                    // is found, i1 ends equal to count, so a skill can be learned at most once.
                    int i1 = 0;
                    for (; i1 < bagItems.count; i1++)
                    {
                        if (((SkillData) bagItems.get(i1)).index == skill.index)
                            break;
                    }
                    if (i1 != bagItems.count)
                    {
                        showMessage("技能已存在", true, false);
                        break;
                    }
                    showMessage("购买成功", true, false);
                    Hero.current.gold -= skill.stat4;
                    bagItems.add(skill);
                }
            }
            return;

        case 2: // 升级技能列表
            if (isKeyPressed(4))
            {
                if (hp > 0)
                {
                    hp--;
                    if (hp < mp)
                        mp--;
                }
                exp = 120;
            }
            else if (isKeyPressed(8))
            {
                // The bound here is the number of learned skills, not the shop table.
                if (hp < bagItems.count - 1)
                {
                    hp++;
                    if (hp > mp + 6 - 1)
                        mp++;
                }
                exp = 120;
            }
            else if (isKeyPressed(64))
            {
                gold = 0;
                exp = 120;
                hp = 0;
                mp = 0;
            }
            else if (isKeyPressed(48))
            {
                SkillData skill = (SkillData) bagItems.get(hp);
                if (Hero.current.gold < skill.getStat())
                {
                    showMessage("金钱不足", true, false);
                    break;
                }
                // Level 4 is the cap. An upgrade at that level is refused before any gold is
                // taken.
                if (skill.level >= 4)
                {
                    showMessage("已经为最大等级", true, false);
                    break;
                }
                showMessage("升级成功", true, false);
                Hero.current.gold -= skill.getStat();
                skill.levelUp();
            }
            return;
        }
    }

    private void drawSkills(Painter painter, Graphics graphics)
    {
        fillScreen(graphics, 0);
        painter.drawImage(getImage(30), 0, 0, 0, 0);
        painter.drawImage(getImage(4), 0, 0, 0, 0);

        switch (gold) // 光标位置
        {
        case 0: // 技能主菜单
            int stringWidth = charWidth * 6;
            int editboxHeight = fontHeight + 4;

            // The high 16 bits of the packed result are read as a signed offset. The box is then
            // placed at the screen centre (120) minus that offset.
            int editboxX = 120 - (short) (Painter.measure(17, 0, stringWidth, editboxHeight) >> 16);
            drawPanel(graphics, editboxX, 54, stringWidth, editboxHeight);
            drawPanel(graphics, editboxX, 99, stringWidth, editboxHeight);

            if (subCursor[gold] == 0)
                drawBorder(graphics, editboxX, 54, stringWidth, editboxHeight);
            else
                drawBorder(graphics, editboxX, 99, stringWidth, editboxHeight);

            graphics.setColor(0x9ac6cb);
            graphics.drawString("购买技能", 120, 56, 17);
            graphics.drawString("升级技能", 120, 101, 17);
            break;

        case 1: // 购买技能列表
            int itemCount = mapTiles.length; // 总技能数量
            for (int i = 0; i < 6; i++)
            {
                int optionIndex = mp + i;
                if (optionIndex >= itemCount)
                    break;

                SkillData skill = mapTiles[optionIndex];
                int rowY = 36 * i + 28;
                // This centres the text in the 36-pixel row. For example, with fontHeight 16: (36
                // − 16 + 3) / 4 = 5, so the text sits 5 pixels below rowY.
                int strY = rowY + (36 - fontHeight + 3) / 4;
                int strPadding = 6;

                drawPanel(graphics, strPadding, rowY, 224, 29);

                skill.draw(painter, strPadding, rowY);
                graphics.setColor(0x9ac6cb);
                graphics.drawString(skill.name, strPadding + 44, strY, 20);

                if (Hero.current.level < skill.requiredLevel)
                {
                    // 等级不足时显示购买价格
                    painter.drawText(getImage(28), String.valueOf(skill.stat4), "0123456789/+-", 220, strY + 5, digitColor, 11, 24, 0, 0);
                }
                else
                {
                    // A skill whose requiredLevel is 4 shows "--" instead of a cost.
                    if (skill.requiredLevel == 4)
                        painter.drawText(getImage(27), "--", "0123456789/+-", 220, strY + 5, digitColor, 11, 24, 1, 0);
                    else
                        painter.drawText(getImage(27), String.valueOf(skill.getStat()), "0123456789/+-", 220, strY + 5, digitColor, 11, 24, 0, 0);
                }


                if (hp == optionIndex)
                {
                    // The description scrolls left 3 pixels per frame. Once its right end has
                    // passed x = 0, it restarts at the right edge (240). For example, a 300-pixel
                    // text wraps when exp drops below -300.
                    exp = exp - 3;
                    int stringLength = font.stringWidth(skill.description);
                    if (exp + stringLength < 0)
                        exp = 240;

                    graphics.setColor(0x0);
                    fillRoundRect(graphics, 2, 248, 236, 52, 0);

                    graphics.setColor(0x89bac9);
                    graphics.drawString(skill.description, exp, 251, 0);

                    // 光标
                    graphics.setColor(0x9142d3);
                    graphics.drawRect(3, rowY - 3, 44, 34);
                    graphics.setColor(0xecf5f4);
                    graphics.drawRect(4, rowY - 2, 42, 32);
                    graphics.setColor(0x502aa6);
                    graphics.drawRect(5, rowY - 1, 40, 30);

                    // 绘制持有金钱
                    painter.drawText(getImage(42), "金钱", "合计价格金钱持有数", 10, 300, dialogRows, 16, 36, 0, 0);
                    // The gold amount is drawn just after the two-character label, shifted by
                    // twice dialogRows.
                    painter.drawText(getImage(27), String.valueOf(Hero.current.gold), "0123456789/+-", 14 + (dialogRows << 1), 300, digitColor, 11, 36, 0, 0);
                }
            }

            // The scroll bar is drawn only when there are more entries than the 6 visible rows.
            // Its track is 209 pixels tall.
            if (itemCount > 6)
                drawBar(graphics, 231, 28, 5, 209, mp, 6, itemCount);

            drawLeftButton(painter);
            drawAltRightButton(painter);
            return;

        case 2: // 升级技能列表
            int count = bagItems.count;
            for (int i = 0; i < 6; i++)
            {
                int idx = mp + i;
                if (idx >= count)
                    break;

                SkillData skill = (SkillData) bagItems.get(idx);
                int rowY = 36 * i + 28;
                int strY = rowY + (36 - fontHeight + 3) / 4;
                int strPadding = 6;

                drawPanel(graphics, strPadding, rowY, 224, 29);

                skill.draw(painter, strPadding, rowY);
                graphics.setColor(0x9ac6cb);
                graphics.drawString(skill.name, strPadding + 44, strY, 20);

                painter.drawText(getImage(27), String.valueOf(skill.getStat()), "0123456789/+-", 204, strY + 5, digitColor, 11, 24, 0, 0);

                if (hp == idx)
                {
                    exp = exp - 3;

                    int stringLength = font.stringWidth(skill.description);
                    if (exp + stringLength < 0)
                        exp = 240;

                    graphics.setColor(0x0);
                    fillRoundRect(graphics, 2, 248, 236, 52, 0);

                    graphics.setColor(0x89bac9);
                    graphics.drawString(skill.description, exp, 251, 0);

                    graphics.setColor(0x9142d3);
                    graphics.drawRect(3, rowY - 3, 44, 34);
                    graphics.setColor(0xecf5f4);
                    graphics.drawRect(4, rowY - 2, 42, 32);
                    graphics.setColor(0x502aa6);
                    graphics.drawRect(5, rowY - 1, 40, 30);

                    painter.drawText(getImage(42), "金钱", "合计价格金钱持有数", 10, 300, dialogRows, 16, 36, 0, 0);
                    painter.drawText(getImage(27), String.valueOf(Hero.current.gold), "0123456789/+-", 14 + (dialogRows << 1), 300, digitColor, 11, 36, 0, 0);

                    painter.drawText(getImage(41), "等级", "力防灵体躲闪暴击护武经验气血等级金", 102, 300, columnWidth, 16, 36, 0, 0);
                    // The level value follows the label at 102, shifted by three times dialogRows.
                    painter.drawText(getImage(27), String.valueOf(skill.level), "0123456789/+-", 106 + (dialogRows * 3), 300, digitColor, 11, 36, 0, 0);
                }
            }
            if (count > 6)
                drawBar(graphics, 231, 28, 5, 209, mp, 6, count);
            break;

        default:
            return;
        }
        drawLeftButton(painter);
        drawAltRightButton(painter);
    }

    public final void showMessage(String string, boolean alert, boolean dirty)
    {
        this.messageAlert = alert;
        messageShown = true;
        this.levelName = string;
        this.mapX = 0;
        this.dirtyFlag = dirty;
        // Centres a box 4 pixels wider than the text on the 240-wide screen. For a 100-pixel text:
        // (240 − 104) >> 1 = 68.
        messageX = (240 - (font.stringWidth(this.levelName) + 4)) >> 1;
        if (sceneId == 10)
            this.messageY = 106;
        else
            this.messageY = (320 - (fontHeight + 4)) >> 1;
    }

    /***********************************************************************
     * 交易函数实现
     ***********************************************************************/

    /**
     * 绘制商店界面
     */
    private void drawTrade(Painter painter, Graphics graphics)
    {
        if (!active)
            return; // 未激活则直接返回
        fillScreen(graphics, 0);
        painter.drawImage(getImage(30), 0, 0, 0, 0);
        painter.drawImage(getImage(4), 0, 0, 0, 0);
        switch (coinCount)
        {
        case 0: // 购买/出售/升级装备
            int stringWidth = charWidth * 6;
            int editboxHeight = fontHeight + 4;
            int editboxX = 120 - (short) (Painter.measure(17, 0, stringWidth, editboxHeight) >> 16);
            drawPanel(graphics, editboxX, 54, stringWidth, editboxHeight);
            drawPanel(graphics, editboxX, 99, stringWidth, editboxHeight);
            drawPanel(graphics, editboxX, 144, stringWidth, editboxHeight);
            if (cursor3 == 0)
                drawBorder(graphics, editboxX, 54, stringWidth, editboxHeight);
            else
            {
                if (cursor3 == 1)
                    drawBorder(graphics, editboxX, 99, stringWidth, editboxHeight);
                else
                    drawBorder(graphics, editboxX, 144, stringWidth, editboxHeight);
            }

            graphics.setColor(0x9ac6cb);
            graphics.drawString("购买道具", 120, 56, 17);
            graphics.drawString("出售道具", 120, 101, 17);
            graphics.drawString("升级装备", 120, 146, 17);
            drawLeftButton(painter);
            drawAltRightButton(painter);
            return;

        case 1: // 购买物品列表
        case 2: // 出售物品列表
        case 3: // 升级装备列表
            if (activeList == null || activeList.count == 0)
            {
                // 列表为空时按返回键
                if (isKeyPressed(64))
                {
                    // 恢复默认值
                    coinCount = 0;
                    activeList.cursor = 0;
                    activeList.scrollOffset = 0;
                }
                return;
            }

            int index = 0;
            ItemData[] filter = activeList.items;
            int offset = activeList.scrollOffset;
            int count = activeList.count;
            int current = activeList.cursor;
            int visibleCount = activeList.visibleRows;
            for (int row = 0; row < visibleCount; row++)
            {
                int itemIndex = row + offset;
                if (itemIndex >= count)
                    break;

                // Same centring as the skill rows, but based on the 29-pixel panel. With
                // fontHeight 16 this gives (29 − 16 + 3) / 4 = 4.
                int strY = 36 * row + 28 + (29 - fontHeight + 3) / 4;
                int correctPrice = filter[itemIndex].price;
                // 1:购买 2:出售 3:升级装备
                if (coinCount == 2) // 出售时物品价格减半
                    correctPrice = filter[itemIndex].price >> 1;
                else if (coinCount == 3) // 升级装备界面
                {
                    if (filter[itemIndex].upgradeId != -1)
                        // 升级价格取升级后装备的价格
                        correctPrice = cardPool[filter[itemIndex].upgradeId].price;
                    else
                        correctPrice = 0;
                }

                // 绘制物品列表边框
                int itemY = 36 * row + 28;
                int strPadding = 6;
                drawPanel(graphics, strPadding, itemY, 224, 29);

                // 绘制物品图标和价格
                filter[itemIndex].drawIcon(painter, strPadding, itemY, 39);

                if (coinCount == 3 && filter[itemIndex].upgradeId == -1)
                    painter.drawText(getImage(28), "--", "0123456789/+-", 220, strY + 2, digitColor, 11, 24, 1, 0);
                else
                    painter.drawText(getImage(27), String.valueOf(correctPrice), "0123456789/+-", 220, strY + 2, digitColor, 11, 24, 0, 0);

                // 绘制物品名称
                if (filter[itemIndex].equipped)
                    graphics.setColor(0x660000);
                else
                    graphics.setColor(0x9ac6cb);
                graphics.drawString(filter[itemIndex].name, strPadding + 44, strY, 20);

                // 当前光标选择的项, 区别处理
                if (current == itemIndex)
                {
                    // This records the on-screen row of the selection, not the list index. The
                    // quantity popup is positioned from it below.
                    index = row;

                    // This is the same marquee as in the skill lists, but it uses abilityPoints as
                    // the x position. 653, 676 and 696 reset it to 120.
                    abilityPoints -= 3;

                    // 绘制选择装备（物品）边框光标
                    drawBorder(graphics, 6, itemY, 224, 29);

                    // 文字框
                    fillRoundRect(graphics, 2, 248, 236, 52, 0);

                    // 绘制当前选择物品的信息, 如果是装备则显示装备的信息
                    if (filter[itemIndex].type != 0)
                    {
                        int upgradeId = filter[itemIndex].itemId;
                        // Items come in groups of four ids. The base item of the group is id
                        // rounded down to a multiple of 4 (13 → 12). The level requirement and
                        // description always come from that base item, not from the upgraded one.
                        ItemData equipInfo = cardPool[upgradeId - upgradeId % 4]; // 同组的基础装备

                        StringBuffer strBuf = new StringBuffer();
                        if (filter[itemIndex].bodyBonus > 0)
                            strBuf.append("体+" + filter[itemIndex].bodyBonus + ",");
                        if (filter[itemIndex].spiritBonus > 0)
                            strBuf.append("灵+" + filter[itemIndex].spiritBonus + ",");
                        if (filter[itemIndex].powerBonus > 0)
                            strBuf.append("力+" + filter[itemIndex].powerBonus + ",");
                        if (filter[itemIndex].defenseBonus > 0)
                            strBuf.append("防+" + filter[itemIndex].defenseBonus + ",");
                        // The stat bonuses come from the selected item. The trailing level and
                        // description come from the group's base item.
                        strBuf.append(equipInfo.reqLevel + "级可装备" + "," + equipInfo.description);

                        graphics.setColor(0x89bac9);
                        graphics.drawString(strBuf.toString(), abilityPoints, 251, 0);
                        int stringLength = font.stringWidth(strBuf.toString());
                        if (abilityPoints + stringLength < 0)
                            abilityPoints = 240;
                    }
                    else
                    {
                        // 显示其他物品信息
                        graphics.setColor(0x89bac9);
                        graphics.drawString(filter[itemIndex].description, abilityPoints, 251, 0);
                    }

                    // 底部的金钱与持有数
                    painter.drawText(getImage(42), "金钱", "合计价格金钱持有数", 10, 300, dialogRows, 16, 36, 0, 0);
                    painter.drawText(getImage(27), String.valueOf(Hero.current.gold), "0123456789/+-", 14 + (dialogRows << 1), 297, digitColor, 11, 36, 0, 0);

                    painter.drawText(getImage(42), "持有数", "合计价格金钱持有数", 102, 298, dialogRows, 16, 36, 0, 0);
                    int idx;
                    // indexOfId returns -1 when the bag holds none of the item, and 0 is shown in
                    // that case.
                    if ((idx = inventory.indexOfId(filter[itemIndex].itemId)) != -1)
                        painter.drawText(getImage(27), String.valueOf(inventory.items[idx].count), "0123456789/+-", 106 + (dialogRows * 3), 297, digitColor, 11, 36, 0, 0);
                    else
                        painter.drawText(getImage(27), String.valueOf(0), "0123456789/+-", 106 + (dialogRows * 3), 297, digitColor, 11, 36, 0, 0);
                }
            }

            // 选择交易数量的弹框
            if (buying)
            {
                // The popup opens just below the top of the selected row: 28 is the list top, 36
                // the row pitch, and 6 the extra offset.
                int height = 28 + 36 * index + 6;
                fillRoundRect(graphics, 60, height, 100, 52, 0x52524a);
                painter.drawText(getImage(42), "合计", "合计价格金钱持有数", 62, height + 2, dialogRows, 16, 0, 0, 0);
                painter.drawText(getImage(42), "价格", "合计价格金钱持有数", 62, height + 16 + 8, dialogRows, 16, 0, 0, 0);
                // 交易数量
                painter.drawText(getImage(27), String.valueOf(healCount), "0123456789/+-", 130, height + 2, digitColor, 11, 17, 0, 0);
                // The total for buying is price × quantity. For upgrades it is the target item's
                // price, whatever the quantity.
                int totalPrice = activeList.current().price * healCount;
                if (coinCount == 2) // 出售
                    totalPrice = (activeList.current().price >> 1) * healCount;
                else if (coinCount == 3) // 升级装备
                {
                    if (activeList.current().upgradeId != -1)
                        totalPrice = cardPool[activeList.current().upgradeId].price;
                    else
                        totalPrice = 0;
                }
                // 合计价格
                painter.drawText(getImage(27), String.valueOf(totalPrice), "0123456789/+-", 130, height + 16 + 8, digitColor, 11, 17, 0, 0);
                // 光标上下箭头绘制
                painter.drawFrame(0, getImage(0), 137, height + 2, 0, 0, 7, 4);
                painter.drawFrame(0, getImage(0), 137, height + 3 + 4, 1, 0, 7, 4);
            }

            drawLeftButton(painter);
            drawAltRightButton(painter);
            // 滚动条
            if (count > visibleCount)
                drawBar(graphics, 231, 28, 5, visibleCount * 36 - 7, offset, visibleCount, count);
        }
    }

    /**
     * 处理商店界面的输入事件
     */
    private void handleTradeInput()
    {
        // While a message is up, no shop key is processed, so a purchase cannot be repeated under
        // the message.
        if (messageShown)
            return;
        switch (coinCount)
        {
        case 0: // 主菜单界面
            if (isKeyPressed(48))
            {
                if (cursor3 == 0) // 购买道具
                {
                    coinCount = 1;
                    // The buy list is the current shop list, used as it stands.
                    activeList = currentFight;
                }
                else if (cursor3 == 1) // 出售道具
                {
                    coinCount = 2;
                    activeList = inventory;
                    // Selling works directly on the inventory list, so its cursor and scroll are
                    // reset each time that list is opened.
                    activeList.setScroll(0, 6, 40);
                }
                else    // 升级装备
                {
                    coinCount = 3;
                    activeList = inventory.filterAvailable();
                    activeList.setScroll(0, 6, 40);
                }
                abilityPoints = 120;
                break;
            }
            else if (isKeyPressed(4))
            {
                if (cursor3 > 0)
                    cursor3--;
                break;
            }
            else if (isKeyPressed(8))
            {
                // The shop menu has three entries (0–2). Down stops at 2.
                if (cursor3 >= 2)
                    break;
                cursor3++; // 0 -- 1 -- 2
                break;
            }
            if (isKeyPressed(64))
                startScene(10, 2, null); // 恢复上一个场景
            return;

        case 3: // 升级装备列表
            // moveCursor returning true means the selection moved. The marquee restarts and no
            // other key is checked in that frame.
            if (activeList.moveCursor())
            {
                abilityPoints = 120;
                break;
            }
            if (isKeyPressed(48))
            {
                isVisible(activeList.current());
                // The upgrade list is rebuilt after isVisible runs on the selected item, and its
                // scroll is reset to the top.
                activeList = inventory.filterAvailable();
                activeList.setScroll(0, 6, 40);
                break;
            }
            if (isKeyPressed(64))
                coinCount = 0; // 回到商店主菜单
            break;

        case 1: // 购买列表
        case 2: // 出售列表
            if (!buying)
            {
                if (activeList.moveCursor())
                {
                    abilityPoints = 120;
                    return;
                }
                if (isKeyPressed(48))
                {
                    // Opening the quantity popup always starts at 1 unit, with the hold counter
                    // cleared.
                    holdTicks2 = 0;
                    healCount = 1;
                    buying = true;
                    return;
                }
                else if (isKeyPressed(64)) // 返回上一级菜单
                {
                    coinCount = 0;
                    activeList.cursor = 0;
                    activeList.scrollOffset = 0;
                    return;
                }
            }
            else
            {
                // 增加或减少交易的数量
                if (isKeyPressed(4))
                {
                    // cursor3 is not changed while a list is open, so it still holds the main-menu
                    // choice. 0 means the buy list; any other value is treated here as selling.
                    if (cursor3 == 0) // cursor3为0表示购买
                    {
                        // 购买时，限制最大数量为99
                        if (healCount < 99)
                            healCount++;
                        return;
                    }

                    // 出售时最大数量为当前拥有的数量
                    if (healCount < activeList.current().count)
                        healCount++;
                }
                else if (isKeyPressed(8))
                {
                    // The quantity never goes below 1.
                    if (healCount > 1)
                        healCount--;
                }
                else if (isKeyHeld(4))
                {
                    holdTicks2++;
                    // A held key repeats only after more than 10 ticks. After that it changes the
                    // amount by one on every tick until release.
                    if (holdTicks2 > 10)
                    {
                        if (cursor3 == 0)
                        {
                            if (healCount < 99)
                                healCount++;
                            return;
                        }
                        if (healCount < activeList.current().count)
                            healCount++;
                    }
                }
                else if (isKeyHeld(8))
                {
                    holdTicks2++;
                    if (holdTicks2 > 10 && healCount > 1)
                        healCount--;
                }
                else if (isKeyReleased(12))
                    holdTicks2 = 0;
                else if (isKeyPressed(48)) // 确认交易
                {
                    int totalPrice = activeList.current().price * healCount;
                    // A sale pays half of the whole total, rounded down once. For example, price
                    // 15 × 3 = 45, and 45 >> 1 = 22. The popup instead shows (price >> 1) × count,
                    // which is 7 × 3 = 21.
                    int coin = cursor3 == 0 ? totalPrice : (totalPrice >> 1); // 出售时价格减半
                    if (cursor3 == 0) // 购买
                    {
                        if (Hero.current.gold < coin) // 检查金钱是否足够
                        {
                            showMessage("金钱不足", true, false);
                            return;
                        }

                        buying = false;
                        Hero.current.gold -= coin; // 减少金钱
                        // Each unit is added as its own copy of the shop item, so the shop list
                        // entry itself never goes into the bag.
                        for (int i3 = 0; i3 < healCount; i3++)
                            inventory.add(activeList.current().copy()); // 添加物品到背包
                    }
                    else // 出售
                    {
                        buying = false;
                        Hero.current.gold += coin; // 增加金钱
                        // 卖掉全部已装备的物品时卸下该装备
                        if (activeList.current().equipped && activeList.current().count <= healCount)
                        {
                            equipList.setAt(new ItemData(), equipList.indexOfId(activeList.current().itemId));
                            // This is called with the level the hero already has, right after the
                            // equipment slot is cleared.
                            Hero.current.setLevel(Hero.current.level);
                        }
                        for (int i3 = 0; i3 < healCount; i3++)
                        {
                            inventory.remove(activeList.current());
                            activeList = inventory;
                        }
                    }
                }
                else if (isKeyPressed(64))
                {
                    buying = false;
                }
            }
            return;
        }
    }
}
