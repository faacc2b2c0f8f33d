package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Shared game screen that runs the message box, main menu, shop, SMS purchase results, status page
 * and inventory list. Most menu state is static, so it is shared by every instance.
 */
public final class GameScreen2 extends GameScreen implements Runnable, PlayerListener {
   public boolean paused;   //是否暂停游戏
   public boolean dirty;
   public boolean dataLoaded;
   public boolean inventoryOpen;
   public static Font font;   //字体
   public static final int fontHeight;   //字体font的高度
   public static final int columnWidth;
   public static final int digitColor;
   public static String[] buttonLabels;
   public static int abilityPoints;
   public static int holdTicks2;
   public static boolean loaded;
   public ItemList currentFight;
   public static int cursor3;
   public static SkillData[] mapTiles;
   public int hp;
   public int mp;
   public int exp;
   public int gold;
   /**
    * Per-instance cursor slots, four entries. No code here reads or writes them.
    */
   public int[] subCursor = new int[4];
   public String levelName;   //提示消息文本
   public boolean dirtyFlag;
   public boolean messageShown;   //布尔判断类型，是否有消息
   public boolean messageAlert;   //布尔判断类型，是否消息提示
   public int mapX;   //消息显示计时
   public int messageX;   //消息的x坐标
   public int messageY;   //消息的y坐标
   public static final String[] mainMenuItems;   //菜单选项
   public static final int MENU_LEFT;
   public static final int MENU_RIGHT;
   public static final int MENU_UP;
   public static final int MENU_DOWN;
   public static final int MENU_BACK;
   public static final int MENU_OK;
   public static final int MENU_CANCEL;
   public static final int MENU_EXTRA;
   public static int mainMenuIndex;   //菜单选择索引
   public static boolean mainMenuOpen;   //是否打开菜单
   public static String[] shopMenuItems;   //商店菜单选项
   public static boolean hasPurchasedA;
   public static boolean hasPurchasedB;
   public static boolean autoSave;
   public static boolean autoPlay;
   public static boolean debugOn;
   public static boolean pendingBack;
   public SmsScreen dialogBox;   //短信付费对话框
   public int cursor2;   //商城光标选择
   public static final int stateItemList;
   public static final int stateEquipList;
   public static final int stateHolding;
   public static final int stateDescription;
   public static final int stateClose;
   public static final int stateMain;
   public static int selectedIndex;   //状态光标选择
   public static final String[] menuTitles;
   public static final int TAB_SHOP;
   public static final int TAB_ITEM;
   public static ItemList equipList;
   public static ItemList activeList;
   /**
    * Image ids for the shop price graphics, loaded together when the main menu buttons are shown.
    */
   public final int[] shopPriceIds = new int[]{30, 37, 39, 38, 40};
   public static Player[] players;   //音效播放器
   public static int currentSound;   //当前播放声音
   public static int currentLoops;
   public static int[] valueTable;


    /**
     * Only drops the text. Callers that clear messageShown also keep drawMessage from reading a
     * null levelName.
     */
    private void clearMessage() {
        levelName = null;   //对应消息框 单独拿出来的String类型 值为null
    }

    private void hideMessage() {
        messageShown = false;   //标志置为false
        clearMessage();   //调用函数清空消息对应String值
    }

    /**
     * Counts ticks only while dirtyFlag is set, and hides the message once the count passes 30.
     * Nothing here resets mapX, so whoever shows a message must reset it or the next message
     * closes at once.
     */
    private void closeSubMenu() {
        if (dirtyFlag){
            mapX++;   //消息显示计时加1
            if (mapX > 30) {
                hideMessage();
            }
        }
    }

    /**
     * Only an alert message that is not timed (dirtyFlag false) waits for this key. The offer is
     * picked by comparing the exact message text, so the two strings here must match the text that
     * shows the message.
     */
    private void handleMessageInput() {
        if (messageAlert && !dirtyFlag && GameScreen.isKeyPressed(112)) {
            if (levelName.equals("金钱不足")) {
                // Purchase id 0 is the same id onDialogResult treats as the gold reward.
                dialogBox.open(this, 0, 1, "", "金钱立刻增加！发送1条短信获得2000金币，再次发送将获得3000金，以后每次发送都可获得5000金。2.00元/次，不含通信费。");
                // The result is read straight after open, so the dialog must settle its outcome
                // before dequeue is called.
                onDialogResult();
            } else if (levelName.equals("等级不足")) {
                // Purchase id 3 is handled in onDialogResult as one level up.
                dialogBox.open(this, 3, 1, "", "练级太麻烦？轻轻松松升1级。2.00元/次，不含通信费，付费1次升1级，需发送短信1条。");
                onDialogResult();
            }

            // The message is hidden and input reset whichever text matched, so the same key press
            // is not seen again next frame.
            hideMessage();
            GameScreen.resetInput();
        }

    }

    /**
     * The box is sized to the text with 2 px padding on each side. For example, text 60 px wide in
     * a 16 px font gives a 64 x 20 box.
     */
    private void drawMessage(Painter painter, Graphics g) {
        if (!messageShown) {
            return;
        }

        int width = font.stringWidth(levelName) + 4;
        int height = fontHeight + 4;
        g.setColor(1118992);
        g.fillRect(messageX, messageY, width, height);
        g.setColor(16777215);
        g.drawRect(messageX, messageY, width, height);
        g.setColor(16777215);
        g.drawString(levelName, messageX + 2, messageY + 2, 0);
        // Alert messages also draw the soft key and HUD so the player can see which key confirms.
        if (messageAlert) {
            this.drawLeftButton(painter);
            this.drawHud(painter);
        }

    }

    /**
     * Opens the menu with the cursor always on the first entry.
     */
    private static void resetMainMenu() {
        mainMenuOpen = true;   //菜单页面置为true
        mainMenuIndex = 0;   //菜单页面索引置零
    }

    /**
     * Loads every image the menu and its sub-screens need, plus the shop price images, before
     * switching scene, so nothing has to load mid-draw.
     */
    private void showMainMenuButtons() {
        getImage(17);
        getImage(18);
        getImage(19);
        getImage(20);
        getImage(21);
        getImage(22);
        getImage(41);
        getImage(27);
        getImage(28);
        getImage(30);
        getImage(34);
        getImage(37);
        getImage(39);
        getImage(31);
        getImage(40);
        getImage(32);
        this.loadImages(this.shopPriceIds);
        startScene(20, 4, null);
    }

    /**
     * Closes the menu before the scene change, so the next frame no longer treats input as menu
     * input.
     */
    private void hideMainMenu() {
        mainMenuOpen = false;
        playSound(17);
        playSound(18);
        playSound(19);
        playSound(20);
        playSound(21);
        playSound(22);
        playSound(41);
        playSound(42);
        playSound(30);
        playSound(31);
        playSound(39);
        playSound(37);
        startScene(10, 0, null);
    }

    private void drawMainMenu(Painter painter, Graphics g) {
        this.renderUnits(painter, g);   //渲染整个页面
        g.setColor(13027014);
        // An outer filled rect with a 1 px smaller filled rect on top gives a 1 px border.
        g.fillRect(MENU_DOWN, MENU_BACK, MENU_RIGHT, MENU_UP);   //画矩形
        g.setColor(0);
        g.fillRect(MENU_DOWN + 1, MENU_BACK + 1, MENU_RIGHT - 2, MENU_UP - 2);   //画矩形

        for (int index = 0; index < mainMenuItems.length; ++index) {
            if (index == mainMenuIndex) {
                g.setColor(14335377);
            } else {
                g.setColor(9026249);
            }

            g.drawString(mainMenuItems[index], MENU_OK, MENU_CANCEL + index * MENU_EXTRA, 0);   //画菜单选项
        }

        this.drawLeftButton(painter);   // 调用左键
        this.drawAltRightButton(painter);   // 调用右键
    }

    /**
     * The index is held in 0..length-1 and does not wrap. The confirm cases follow the order of
     * mainMenuItems, so reordering the items means changing the switch too.
     */
    private void handleMainMenuInput() {
        if (isKeyPressed(4)) {
            if (mainMenuIndex > 0) {
                --mainMenuIndex;   //主菜单索引减一
            }
        } else if (isKeyPressed(8)) {
            if (mainMenuIndex + 1 < mainMenuItems.length) {
                ++mainMenuIndex;   //主菜单索引加一
            }
        } else if (isKeyPressed(48)) {
            switch (mainMenuIndex) {
                case 0:
                    openItemMenu();
                    break;
                case 1:
                    hideMainMenu();   //离开菜单
                    break;
                case 2:
                    startScene(7, 4, new Integer[]{new Integer(20)});
                    break;
                case 3:
                    hideMainMenu();   //离开菜单
                    // The menu is hidden before the start screen is shown, so it does not stay
                    // open behind it.
                    showStart();   //显示开始页面
                    startScene(4, 15, null);
                    break;
                case 4:
                    dirty = true;
                    break;
            }
         } else if (isKeyPressed(64)) {
            hideMainMenu();   //离开菜单
        }
    }

    /**
     * The cursor always restarts at the first item. While paused is set the rest of the game is
     * meant to stop updating.
     */
    private void openShop() {
        cursor2 = 0;   //索引恢复零
        paused = true;   //暂停为true
        clearScreen();   //清屏
    }

    /**
     * Sound restarts with the track and loop count remembered in currentSound and currentLoops.
     */
    private void closeShop() {
        paused = false;   //暂停为false
        playSound(currentSound, currentLoops);   //播放声音
    }

    private void drawShop(Painter painter, Graphics g) {
        this.renderUnits(painter, g);   //渲染页面
        g.setColor(13027014);
        g.fillRect(stateHolding, stateDescription, stateItemList, stateEquipList);   //渲染矩形
        g.setColor(0);
        g.fillRect(stateHolding + 1, stateDescription + 1, stateItemList - 2, stateEquipList - 2);   //渲染矩形

        for (int index = 0; index < shopMenuItems.length; ++index) {   //拿出商品列表数量进行渲染
            if (index == cursor2) {
                g.setColor(14335377);   //渲染颜色框
            } else {
                g.setColor(9026249);
            }

            g.drawString(shopMenuItems[index], stateClose, stateMain + index * fontHeight, 0);   //渲染列表选项
        }

        this.drawLeftButton(painter);   //渲染左键
        this.drawAltRightButton(painter);   //渲染右键
    }

    /**
     * The cursor is clamped to 0..length-1. The cursor value doubles as the purchase id given to
     * the dialog, so shop item order must match cases 0 to 4 in onDialogResult.
     */
    private void handleShopInput() {
        if (isKeyPressed(4)) {
            --cursor2;   //商城光标减一
            if (cursor2 < 0) {
                cursor2 = 0;   //商城光标置零
                return;
            }
        } else if (isKeyPressed(8)) {
            ++cursor2;   //商城光标加一
            if (cursor2 + 1 > shopMenuItems.length) {
                cursor2 = shopMenuItems.length - 1;   //商城光标对应相应列表索引
                return;
            }
        } else if (isKeyPressed(64)) { //   后退
            closeShop();   //关闭商城页面
            return;
        } else if (isKeyPressed(48)){   //确认
            switch (cursor2) {
                case 0:
                    dialogBox.open(this, cursor2, 1, "", "金钱立刻增加！发送1条短信获得2000金币。2.00元/次，不含通信费。");
                    break;
                case 1:
                    dialogBox.open(this, cursor2, 1, "", "存储点太远？在战斗场景中可存储。2.00元/次，不含通信费，购买后可在战斗场景中存储1次，需发送短信1条。");
                    break;
                case 2:
                    dialogBox.open(this, cursor2, 1, "", "消灭敌人后，将获得双倍经验， 2.00元/次，不含通信费，付费后可一直享有双倍经验（请记得存储），需发送短信1条。");
                    break;
                case 3:
                    dialogBox.open(this, cursor2, 1, "", "练级太麻烦？轻轻松松升1级。2.00元/次，不含通信费，付费1次升1级，需发送短信1条。");
                    break;
                case 4:
                    dialogBox.open(this, cursor2, 1, "", "立刻满血满蓝，继续战斗，2.00元/次，不含通信费，购买后立刻满血满蓝，需发送1条短信，再次满血满蓝需重新发送短信。");
                    break;
            }

            // Reads the result right after the dialog opens. Both outcomes call closeShop.
            onDialogResult();   //处理付费结果
        }

    }

    /**
     * Writes five flags in a fixed order. initState must read them back in the same order, and a
     * new flag has to be added at the end of both.
     */
    private static void saveData() {
        RecordWriter writer = null;
        try {
            writer = new RecordWriter("xyztsms");
            writer.writeFlag(hasPurchasedA);
            writer.writeFlag(hasPurchasedB);
            writer.writeFlag(autoSave);
            writer.writeFlag(autoPlay);
            writer.writeFlag(debugOn);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                writer.save();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Any read failure is swallowed. Flags read before the failure keep their new values and the
     * rest keep what they had, so a missing record leaves the defaults.
     */
    private static void initState() {
        RecordReader reader = null;
        try {
            reader = new RecordReader("xyztsms");
            hasPurchasedA = reader.readFlag();
            hasPurchasedB = reader.readFlag();
            autoSave = reader.readFlag();
            autoPlay = reader.readFlag();
            debugOn = reader.readFlag();
        } catch (Exception ex) {

        } finally {
            try {
                reader.close();
            } catch (Exception ex) {
                // ignore
            }
        }
    }

    /**
     * dialogBox.lineCount carries the purchase id. When the dialog reports success the reward for
     * that id is applied and all purchase flags are saved. Otherwise only ids 5 to 7 need to leave
     * or reset the screen.
     */
    public final void onDialogResult() {
        if (this.dialogBox.dequeue()) {
            this.closeShop();   //关闭当前商城
            switch (this.dialogBox.lineCount) {   //根据 短信界面的 lineCount进行switch选择
                case 0: //金钱
                    Hero.hero.gold += 2000;   //金钱加2000
                    // pendingBack is set only for the length of saveGame, so that save can tell a
                    // paid save apart from a normal one.
                    pendingBack = true;
                    saveGame();   //存档
                    pendingBack = false;
                    break;
                case 1: //存档点
                    pendingBack = true;
                    saveGame();   //存档
                    pendingBack = false;
                    break;
                case 2: //双倍经验
                    hasPurchasedA = true;   //已购买双倍经验
                    break;
                case 3:
                    Hero.hero.level += 1;
                    // The level is raised first, then setLevel is called with the new value so
                    // derived stats follow it.
                    Hero.hero.setLevel(Hero.hero.level);
                    break;
                case 4:
                    Hero.hero.restore();
                    Hero.hero.recalculate();
                    break;
                // Clears the inventory state and flag 4, resets the index, then restores and
                // recalculates, in that order.
                case 5:
                    inventoryOpen = false;
                    Hero.hero.setFlag(4, false);
                    Hero.hero.setIndex(0);
                    Hero.hero.restore();
                    Hero.hero.recalculate();
                    break;
                case 6:
                    autoPlay = true;
                    getInstance().startScene(10, 15, null);
                    break;
                case 7:
                    debugOn = true;
                    getInstance().startScene(10, 15, null);
                    break;
                default:
                    break;
            }

            saveData();
        } else {
            this.closeShop();   //关闭当前商城页面
            switch (this.dialogBox.lineCount) {   //根据 短信界面的 lineCount进行swich选择
                case 5:
                    getInstance().startScene(34, 15, null);
                    this.inventoryOpen = false;
                    break;
                case 7:
                case 6:
                    resetFade();
                    break;
                default:
                    break;
            }
        }

    }

    private static void resetStatusIndex() {
        selectedIndex = 0;   //重置状态索引
    }

    private void openItemMenu() {
        startScene(21, 4, null);
    }

    private void openStatusMenu() {
        startScene(20, 2, null);
    }

    /**
     * Despite the name, this draws nothing. It switches to the screen for each status tab index 0
     * to 4.
     */
    private void drawBattleStatus(int index) {
        switch (index) {
            case 0:
                openItemMenu();
                return;
            case 1:
                openSkillMenu2();
                return;
            case 2:
                openPurchase();
                return;
            case 3:
                openHoldingDetail();
                return;
            case 4:
                openEquip();
                return;
            default:
                return;
        }
    }

    /**
     * Labels are drawn from a glyph strip whose character order is given by the third argument. A
     * label can only use characters found in that string.
     */
    private void drawStatus(Painter painter, Graphics g) {
        fillScreen(g, 0);
        drawHeader(painter, g);   //渲染
        painter.drawImage(getImage(32), 14, 30, 0, 0);

        //渲染等级 生命值 魔法值 经验 体 灵 防 力 武 护 暴击 金币的数量--------start---------------

        drawPanel(g, 80, 30, 140, 18);
        painter.drawText(getImage(41), "等级", "力防灵体躲闪暴击护武经验气血等级金", 82, 32, columnWidth, 16, 0, 2, 0);
        // Numbers use the glyph string "0123456789/+-", so only digits, '/', '+' and '-' can
        // appear. A value such as "120/150" is fine.
        painter.drawText(getImage(27), "" + Hero.hero.level, "0123456789/+-", 166, 33, digitColor, 11, 17, 0, 0);
        drawPanel(g, 80, 58, 140, 18);
        painter.drawText(getImage(41), "血", "力防灵体躲闪暴击护武经验气血等级金", 82, 60, columnWidth, 16, 0, 2, 0);
        painter.drawText(getImage(27), Hero.hero.hp + "/" + Hero.hero.maxHp, "0123456789/+-", 166, 61, digitColor, 11, 17, 0, 0);
        drawPanel(g, 80, 86, 140, 18);
        painter.drawText(getImage(41), "气", "力防灵体躲闪暴击护武经验气血等级金", 82, 88, columnWidth, 16, 0, 2, 0);
        painter.drawText(getImage(27), Hero.hero.mp + "/" + Hero.hero.maxMp, "0123456789/+-", 166, 89, digitColor, 11, 17, 0, 0);
        drawPanel(g, 80, 114, 140, 18);
        painter.drawText(getImage(41), "经验", "力防灵体躲闪暴击护武经验气血等级金", 82, 116, columnWidth, 16, 0, 2, 0);
        painter.drawText(getImage(27), "" + Hero.hero.exp + "/" + Hero.hero.maxExp, "0123456789/+-", 166, 117, digitColor, 11, 17, 0, 0);
        drawPanel(g, 14, 160, 90, 18);
        painter.drawText(getImage(41), "体", "力防灵体躲闪暴击护武经验气血等级金", 18, 162, columnWidth, 16, 0, 2, 0);
        painter.drawText(getImage(27), "" + Hero.hero.vitality, "0123456789/+-", TAB_SHOP, 163, digitColor, 11, 17, 0, 0);
        drawPanel(g, 14, 188, 90, 18);
        painter.drawText(getImage(41), "灵", "力防灵体躲闪暴击护武经验气血等级金", 18, 190, columnWidth, 16, 0, 2, 0);
        painter.drawText(getImage(27), "" + Hero.hero.spirit, "0123456789/+-", TAB_SHOP, 191, digitColor, 11, 17, 0, 0);
        drawPanel(g, 14, 216, 90, 18);
        painter.drawText(getImage(41), "防", "力防灵体躲闪暴击护武经验气血等级金", 18, 218, columnWidth, 16, 0, 2, 0);
        painter.drawText(getImage(27), "" + Hero.hero.defense, "0123456789/+-", TAB_SHOP, 219, digitColor, 11, 17, 0, 0);
        drawPanel(g, 14, 244, 90, 18);
        painter.drawText(getImage(41), "力", "力防灵体躲闪暴击护武经验气血等级金", 18, 246, columnWidth, 16, 0, 2, 0);
        painter.drawText(getImage(27), "" + Hero.hero.strength, "0123456789/+-", TAB_SHOP, 247, digitColor, 11, 17, 0, 0);
        drawPanel(g, 118, 160, 90, 18);
        painter.drawText(getImage(41), "武", "力防灵体躲闪暴击护武经验气血等级金", 120, 162, columnWidth, 16, 0, 2, 0);
        painter.drawText(getImage(27), "" + Hero.hero.attack, "0123456789/+-", TAB_ITEM, 163, digitColor, 11, 17, 0, 0);
        drawPanel(g, 118, 188, 90, 18);
        painter.drawText(getImage(41), "护", "力防灵体躲闪暴击护武经验气血等级金", 120, 190, columnWidth, 16, 0, 2, 0);
        painter.drawText(getImage(27), "" + Hero.hero.guard, "0123456789/+-", TAB_ITEM, 191, digitColor, 11, 17, 0, 0);
        drawPanel(g, 118, 216, 90, 18);
        painter.drawText(getImage(41), "暴击", "力防灵体躲闪暴击护武经验气血等级金", 120, 218, columnWidth, 16, 0, 2, 0);
        painter.drawText(getImage(27), "" + Hero.hero.crit, "0123456789/+-", TAB_ITEM, 219, digitColor, 11, 17, 0, 0);
        drawPanel(g, 118, 244, 90, 18);
        painter.drawText(getImage(41), "金", "力防灵体躲闪暴击护武经验气血等级金", 120, 246, columnWidth, 16, 0, 2, 0);
        painter.drawText(getImage(27), "" + Hero.hero.gold, "0123456789/+-", TAB_ITEM, 247, digitColor, 11, 17, 0, 0);

        //渲染等级 生命值 魔法值 经验 体 灵 防 力 武 护 暴击 金币的数量--------end---------------

        this.drawAltRightButton(painter);   //渲染右键
    }

    /**
     * Moving the tab cursor opens the matching screen immediately. The index stays within
     * 0..menuTitles.length-1 and does not wrap.
     */
    private void handleStatusInput() {
        if (isKeyPressed(1)) {
            if (selectedIndex > 0) {
                --selectedIndex;   //光标索引减1
                this.drawBattleStatus(selectedIndex);   //渲染状态
                return;
            }
        } else if (isKeyPressed(2)) {
            if (selectedIndex + 1 < menuTitles.length) {
                ++selectedIndex;   //光标索引加1
                this.drawBattleStatus(selectedIndex);   //根据状态索引判别渲染状态
                return;
            }
        } else if (isKeyPressed(64)) {   //后退
            openStatusMenu();   //打开状态菜单
        }
    }

    /**
     * Sets up the equipment list scroll with the arguments 0, 5 and 36.
     */
    private static void confirmPlayerSelect() {
        equipList.setScroll(0, 5, 36);
    }

    private void openSkillMenu2() {
        startScene(22, 4, null);
    }

    private void openEquipMenu() {
        startScene(20, 0, null);
    }

    /**
     * Rows are 40 px apart with 29 px panels. Only rows that exist up to count are drawn.
     */
    private void drawInventory(Painter painter, Graphics g) {
        fillScreen(g, 0);

        drawHeader(painter, g);
        Item[] items = equipList.items;
        int scrollOffset = equipList.scrollOffset;
        int count = equipList.count;
        int cursor = equipList.cursor;
        int visibleRows = equipList.visibleRows;

        for (int row = 0; row < visibleRows; ++row) {
            int index = scrollOffset + row;
            if (index >= count) {
                break;
            }

            int top = 30 + row * 40;
            // Text sits a quarter of the leftover height below the row top. For example,
            // fontHeight 16 gives top + (29 - 16 + 3) / 4 = top + 4.
            int textY = top + (29 - fontHeight + 3) / 4;
            drawPanel(g, 15, top, 200, 29);
            painter.drawCell(index, getImage(9), 15, top, 0, 0, 39, 29);
            // Three nested rects are drawn as a highlight only on the cursor row, and only while
            // the list is flagged dirty.
            if (cursor == index && equipList.dirty) {
                g.setColor(9519827);
                g.drawRect(12, top - 3, 44, 34);
                g.setColor(15529460);
                g.drawRect(13, top - 2, 42, 32);
                g.setColor(5253798);
                g.drawRect(14, top - 1, 40, 30);
            }

            // An itemId below 0 marks an empty slot, which is shown as "无".
            if (items[index].itemId > -1) {
                g.setColor(10143435);
                g.drawString(items[index].name, 66, textY + 1, 0);
            } else {
                g.setColor(10143435);
                g.drawString("无", 66, textY + 1, 0);
            }
        }

        // The scroll bar appears only when entries overflow the visible rows. With 5 rows its
        // height is 5 * 40 - 11 = 189.
        if (count > visibleRows) {
            drawBar(g, 231, 30, 5, visibleRows * 40 - 11, scrollOffset, visibleRows, count);
        }

        this.drawLeftButton(painter);
        this.drawAltRightButton(painter);
    }

}
