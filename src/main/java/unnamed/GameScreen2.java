package unnamed;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen2 extends GameScreen implements Runnable, PlayerListener {

    public boolean paused;
    public boolean dataLoaded;
    public boolean introSkipped;
    public boolean inventoryOpen;
    public static Font font;
    public static final int fontHeight;

    private Object[] eventArgs;

    public static int frameCounter;
    public int cursor;

    public static int checkBackKey;
    public static int checkStartKey;
    public static int activeIndex;

    public static final int[] introMusicNotes;
    public int introTicks;
    public static final int[] optionNotes;
    public int retryCount;
    public static String[] buttonLabels;
    public static int endTick;
    public static int handleInput;
    public static boolean scrollMessage;
    public static boolean finishMessage;

    public static int bannerIndex;
    public static boolean bannerShown;

    public static Image bannerImage;
    public static boolean autoClose;
    public static int eventStep;

    public static int eventId;
    public static int eventFlag;
    public static boolean active;
    public static int coinCount;
    public static int holdTicks2;
    public static boolean loaded;
    public ItemList currentFight;

    public static int cursor3;

    public static SkillData[] mapTiles;

    public int exp;
    public boolean messageShown;
    public static final int MENU_LEFT;
    public static final int MENU_RIGHT;
    public static final int MENU_UP;

    public static boolean mainMenuOpen;
    public static boolean pendingBack;

    public SmsScreen dialogBox;
    public static ItemList activeList;

    public static ItemList2 equipSlots;

    public final int[] shopPriceIds = new int[]{30, 37, 39, 38, 40};

    public static int energy;

    public static int equipColumn;

    public static int equipPage;

    public static boolean equipFocusOnList;

    public static ItemData[] cardPool;

    public static SkillData[] itemTypes;

    public static Player[] players;

    public static boolean musicOn;

    public static int currentSound;
    public static int currentLoops;
    public static long lastSoundTime;

    public static ItemList2 messageStock;

    public static byte[] mapData;

    public static int mapWidth;

    public static int sceneSpriteCount;

    public static short[] sceneTileIds;
    public static int[] itemCounts;
    public static int[] itemIds;
    public static Sprite cache;
    public static boolean fadeOut;
    public static boolean fadeIn;

    public static boolean flashOn;
    public static Sprite[] enemyList;
    public static Sprite[] partyList;
    public static int frameTick;
    public static int spriteCount;
    public static int freeIndex;

    public static int allocCount;
    public static boolean dialogOpen;
    public static boolean dialogDone;

    public static boolean dialogOpen2;
    public static boolean fadeDone;
    public static int dialogWidth;
    public static int dialogHeight;

    public static Motion camera;

    public static Sprite dialogFace;

    public static boolean battleActive;

    public static boolean[][][] fogGrid;

    public static ItemList inventory;

    public static int levelIndex;
    public static int attack;
    public static int defense;
    public static int lastSlot;

    public static boolean busy;

    public static boolean redrawNeeded;

    private void updateMap() {
        if (isKeyPressed(64)) {
            startScene(4, 2, null);
        }
    }

    private void updateStage() {
        if (!finishMessage) {
            startScene(4, 2, null);
        }
    }

    private void paintStage(Painter p, Graphics g) {
        fillScreen(g, 0x000000);
        drawHud(p);
    }

    private void updateBattle() {
        if (isKeyPressed(64)) {
            startScene(((Integer) this.eventArgs[0]).intValue(), 2, null);
        }
        else {
            if (isKeyPressed(48)) {
                musicOn = !musicOn;
                if (musicOn) {
                    // -1 means no sound has been chosen yet, so turning music on falls back to
                    // sound 0.
                    if (currentSound == -1) {
                        currentSound = 0;
                    }
                    playSound(currentSound, currentLoops);
                } else {
                    clearScreen();
                }
            }

        }
    }

    private void paintBattle(Painter p, Graphics g) {
        fillScreen(g, 0x000000);
        g.setColor(0xFFFFFF);
        if (musicOn) {
            g.drawString("\u5173\u95ed\u97f3\u4e50?", 120, 160, 17);
        } else {
            g.drawString("\u6253\u5f00\u97f3\u4e50?", 120, 160, 17);
        }
        drawLeftButton(p);
        drawHud(p);
    }

    private static void showHelpTopic() {
        getImage(2);
        playSound(6, -1);
    }

    private static void showLoad() {
        unloadImage(2);
    }

    private void updateHelp() {
        if (isKeyPressed(112)) {
            startScene(4, 15, null);
        }
    }

    private void paintHelp(Painter p, Graphics g) {
        fillScreen(g, 0x000000);
        p.drawImage(getImage(2), 120, 160, 0, 3);
        drawHud(p);
    }

    private void resetLevel() {
        fadeDone = true;
        redrawNeeded = true;
        dialogDone = true;
        loaded = true;
        scrollMessage = true;
        fadeOut = false;
        cache = null;
        dialogOpen2 = false;
        dialogWidth = 1;
        dialogHeight = 0;
        dialogOpen = false;
        active = false;
        mainMenuOpen = false;
        fadeIn = false;
        flashOn = false;
        fadeOut = false;
        redrawNeeded = true;
        // Saved data is reloaded first, so the level chosen below reflects the save.
        if (this.dataLoaded) {
            loadGame();
        }
        // Starting without the intro resets progress: fog, stats and slots are cleared and the
        // level returns to 0.
        if (this.introSkipped) {
            fogGrid = (boolean[][][]) null;
            lastSlot = -1;
            attack = -1;
            defense = -1;
            levelIndex = 0;
            fogGrid = (boolean[][][]) null;
            initStock();
        }
        setMode(400);
        allocSprites();
        // The scene must be loaded and parsed before sceneTileIds exists. The animation for every
        // tile id is loaded before the planes and level data use them.
        loadScene(levelIndex);
        parseScene();
        parseSceneTables();

        int i;

        for (i = 0; i < sceneTileIds.length; ++i) {
            loadAnim(sceneTileIds[i]);
        }

        setMode(50);
        loadPlanes(0, levelIndex);
        initLevelData();

        // Key codes are mapped only after initLevelData, once the level's tile data is present.
        for (i = 0; i < sceneTileIds.length; ++i) {
            mapKeyCode(sceneTileIds[i]);
        }

        setMode(50);
        initCamera();
        frameTick = 0;
        spriteCount = 0;

        // Each scene sprite gets its own array index as spriteIndex, so startBattle and
        // removeSprite can address it by position.
        for (i = 0; i < sceneSpriteCount; ++i) {
            enemyList[i].setIndex(i);
            enemyList[i].reset();
            collectSprite(i);
            ++spriteCount;
        }

        setFocusSprite(Sprite.hero);
        // Passing true snaps the camera straight to the hero's face target instead of easing
        // toward it.
        camera.setTargetX(dialogFace.targetX, 0, 0, true);
        camera.setTargetY(dialogFace.targetYAlt, 0, 0, true);
        battleActive = camera.update();
        // When busy is false, the HUD animations and images are fetched here, so the first frame
        // does not stall loading them.
        if (!busy) {
            loadAnim(28);
            loadAnim(22);
            loadAnim(23);
            getImage(17);
            getImage(34);
            getImage(29);
            getImage(27);
            getImage(27);
            getImage(28);
            getImage(34);
        }

        startBattle();
        // The one-shot flags are cleared, so a later reset neither reloads the save nor restarts
        // from level 0.
        this.introSkipped = false;
        this.dataLoaded = false;
    }

    private static void showStart() {
        clearScene();
        clearSceneTables();
        clearImages();
        resetSprites();
        clearCamera();
        clearPlanes();
        releaseAll();
        clearCollision();
        unloadImage(38);
        unloadImage(34);
        unloadImage(17);
        unloadImage(29);
        unloadImage(27);
        System.gc();
    }

    private void startBattle() {
        if (this.inventoryOpen) {
            this.dialogBox.open(this, 5, 1, "",
                    "\u7acb\u523b\u590d\u6d3b\u6295\u5165\u6218\u6597\uff0c2.00\u5143/\u6b21\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\uff0c\u8d2d\u4e70\u540e\u7acb\u523b\u590d\u6d3b\uff0c\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c\u518d\u6b21\u590d\u6d3b\u9700\u91cd\u65b0\u53d1\u9001\u77ed\u4fe1\u3002");
            onDialogResult();
            return;
        }

        int i;

        // Pending sprites are swapped from freeIndex into the slots just after the active range.
        // This keeps enemyList[0..spriteCount) contiguous.
        if (allocCount > 0) {
            for (i = 0; i < allocCount; ++i) {
                int target = i + spriteCount;
                swapSprites(enemyList, target, freeIndex);
                enemyList[target].spriteIndex = target;
                enemyList[freeIndex].init();
                collectSprite(target);
                ++freeIndex;
            }

            spriteCount += allocCount;
            allocCount = 0;
        }

        for (i = 0; i < spriteCount; ++i) {
            enemyList[i].update();
        }

        // Sprites flagged with key 64 are removed only after every sprite has updated, so this
        // frame's updates all run on the same set.
        for (i = 0; i < spriteCount; ++i) {
            Sprite s;
            if ((s = enemyList[i]).hasKey(64)) {
                removeSprite(s.spriteIndex);
            }
        }

        sortSprites(partyList, frameTick);
        // The camera follows cache when it is set, otherwise dialogFace, and is clamped to that
        // target's min/max bounds.
        if (cache != null) {
            camera.setTargetX(cache.targetX, cache.minX, cache.maxX, false);
            camera.setTargetY(cache.targetY, cache.minY, cache.maxY, false);
        } else {
            camera.setTargetX(dialogFace.targetX, dialogFace.minX,
                    dialogFace.maxX, false);
            camera.setTargetY(dialogFace.targetY, dialogFace.minY,
                    dialogFace.maxY, false);
        }

        battleActive = camera.update();
    }

    private void renderUnits(Painter p, Graphics g) {
        System.currentTimeMillis();
        drawMap(p, g);
        System.currentTimeMillis();

        int i;

        if (!finishMessage) {
            for (i = 0; i < frameTick; ++i) {
                partyList[i].render(p, g);
            }
        }
        System.currentTimeMillis();
        if (!busy) {
            drawHealthBars(p, g);
            g.setColor(0x000000);
            // This is the bottom HUD strip, rows 291 to 319 (29 pixels), under the equipment
            // slots.
            g.fillRect(0, 291, 240, 29);
            g.setColor(0xFFFFFF);
            drawEquipSlots(p, g, 18, 291);
            p.drawImage(getImage(38), 0, 291, 0, 0);
        }

        drawCollision(p, g);
    }

    private void updateStart() {
        // The start keys are ignored while any dialog, menu, message or pause is showing.
        if (!dialogOpen2 && !mainMenuOpen && !finishMessage && !paused && !messageShown) {
            if (isKeyPressed(32)) {
                showMainMenuButtons();
                return;
            }

            if (!fadeOut && isKeyPressed(64)) {
                openShop();
                return;
            }
        }

    }

    private static void drawHealthBars(Painter p, Graphics g) {
        p.drawImage(getImage(29), 0, 0, 0, 0);
        g.setColor(0xF75B1E);
        // Each bar's width is scaled to its maximum length. For example, hp 50 of maxHp 100 gives
        // 50 * 130 / 100 = 65 pixels. maxHp, maxMp and nextExp must be nonzero, or the integer
        // division throws ArithmeticException.
        g.fillRect(58, 4, Sprite.hero.hp * 130 / Sprite.hero.maxHp, 6);
        g.setColor(0x3C63F3);
        g.fillRect(56, 12, Sprite.hero.mp * 122 / Sprite.hero.maxMp, 6);
        g.setColor(0xBEB8F3);
        g.fillRect(56, 20, Sprite.hero.exp * 103 / Sprite.hero.nextExp, 6);
    }

    private static void drawBar(Graphics g, int x, int y, int width, int barHeight, int item, int value,
                                int maxvalue) {
        // The filled height is proportional to value. For example, barHeight 40, value 30 and
        // maxvalue 100 give 12.
        int filled = barHeight * value / maxvalue;
        // This divides by maxvalue - value, so the call needs value != maxvalue.
        int offset = (barHeight - filled) * item / (maxvalue - value);
        g.setColor(0x599910);
        g.drawRect(x, y, width, barHeight);
        g.setColor(0x9FE01F);
        g.fillRect(x, y + offset, width, filled);
    }

    public static void showMessage(String s, boolean flag, boolean flag1, Image bm) {
        // The text is wrapped to the 240-pixel screen width, with '^' as the break character. The
        // block starts at y = 320, just below the screen, and updateBounce scrolls it up from
        // there.
        buttonLabels = TextWrap.wrapText(s, font, 240, '^');
        // This is the total height of the wrapped text. For example, 5 lines at a font height of
        // 16 give 80.
        endTick = buttonLabels.length * fontHeight;
        handleInput = 320;
        scrollMessage = false;
        finishMessage = true;

        bannerIndex = 0;
        bannerShown = flag;
        bannerImage = bm;
        autoClose = flag1;
    }

    private static void updateBounce() {
        // The text moves up 2 pixels per tick.
        handleInput -= 2;
        int textY;
        // The scroll stops once the bottom of the text would rise above y = 224. The step is then
        // undone, so the text holds still at that point.
        if ((textY = handleInput + endTick) < 224) {
            handleInput += 2;
            // The post-increment means an auto-closing message closes on the 42nd tick after it
            // stops scrolling, not the 41st.
            if (autoClose && bannerIndex++ > 40) {
                scrollMessage = true;
                closeDialog();
            }
        }
    }

    private static void closeDialog() {
        finishMessage = false;
        buttonLabels = null;
        scrollMessage = true;
        releaseImage(bannerImage);
        bannerImage = null;
        // A pending exit request is honored only once the message has closed. The flag is cleared
        // so it fires just once.
        if (getInstance().exitRequested) {
            getInstance().startScene(4, 15, null);
            getInstance().exitRequested = false;
            resetFade();
        }
    }

    private static void paintHud(Painter p, Graphics g) {
        if (bannerShown) {
            g.setColor(0x000000);
            g.fillRect(0, 0, 240, 320);
        }

        if (bannerImage != null) {
            p.drawImage(bannerImage, 120, 160, 0, 3);
        }

        for (int i = 0; i < buttonLabels.length; ++i) {
            g.setColor(0x333333);
            // The text is drawn twice: a dark copy 1 pixel right and 1 pixel down as a shadow,
            // then the white copy on top.
            g.drawString(buttonLabels[i], 121, i * fontHeight + handleInput + 1, 17);
            g.setColor(0xFFFFFF);
            g.drawString(buttonLabels[i], 120, i * fontHeight + handleInput, 17);
        }
    }

    private static void drawLabel(Painter p, Graphics g, String text, int textColor) {
        int width = font.stringWidth(text) + 4;
        int height = fontHeight + 4;
        // Subtraction binds tighter than >>, so this centers the panel. For example, a text width
        // of 96 gives width 100 and left = (240 - 100) / 2 = 70.
        int left = 240 - (font.stringWidth(text) + 4) >> 1;
        // This is the same centering applied vertically on the 320-pixel screen.
        int top = 320 - (fontHeight + 4) >> 1;
        drawPanel(g, left, top, width, height);
        g.setColor(textColor);
        g.drawString(text, left + 2, top + 2, 0);
    }

    private static void updateHud() {
        if (isKeyPressed(64)) {
            resetInput();
            closeDialog();
        }
    }

    public static void drawPanel(Graphics g, int x, int y, int width, int height) {
        g.setColor(0x111310);
        g.fillRect(x, y, width, height);
        g.setColor(0x61615A);
        g.drawLine(x, y, x + width, y);
        g.setColor(0x3F3F3C);
        g.drawLine(x, y, x, y + height);
    }

    private static void fillRoundRect(Graphics g, int x, int y, int width, int height, int bgColor) {
        g.setColor(bgColor);
        g.fillRect(x, y, width, height);
        g.setColor(0x61615A);
        g.drawLine(x, y, x + width, y);
        g.setColor(0x3F3F3C);
        g.drawLine(x, y, x, y + height);
    }

    private static void drawBorder(Graphics g, int x, int y, int width, int height) {
        g.setColor(0x9142D3);
        g.drawRect(x - 3, y - 3, width + 5, height + 5);
        g.setColor(0xECF5F4);
        g.drawRect(x - 2, y - 2, width + 3, height + 3);
        g.setColor(0x502AA6);
        g.drawRect(x - 1, y - 1, width + 1, height + 1);
    }

    public final void clearSession() {
        startScene(37, 5, null);
    }

    private void saveAndReturn() {
        // pendingBack is true only while saveGame runs.
        pendingBack = true;
        saveGame();
        pendingBack = false;
        startScene(10, 2, null);
    }

    private static void loadMenuImages() {
        eventStep = 0;
        eventId = 0;
        eventFlag = 0;
        getImage(4);
        getImage(30);
        getImage(8);
    }

    private static void clearBattleStats() {
        unloadImage(4);
        unloadImage(30);
        unloadImage(8);
    }

    private void updateTutorial() {
        // The first screen only shows the price. Key 48 switches to selection mode (eventFlag 1).
        // The same key then performs a draw.
        if (eventFlag == 0) {
            if (isKeyPressed(48)) {
                eventFlag = 1;
            }

            return;
        }

        // Keys 4 and 8 move the row (eventStep) and keys 1 and 2 move the column (eventId). Both
        // are clamped to 0..2 to match the 3x3 grid in paintDialog.
        if (isKeyPressed(4)) {
            if (eventStep > 0) {
                --eventStep;
            }

            return;
        }

        if (isKeyPressed(8)) {
            if (eventStep + 1 < 3) {
                ++eventStep;
            }

            return;
        }

        if (isKeyPressed(1)) {
            if (eventId > 0) {
                --eventId;
            }

            return;
        }

        if (isKeyPressed(2)) {
            if (eventId + 1 < 3) {
                ++eventId;
            }

            return;
        }

        if (isKeyPressed(48)) {
            // A draw costs 2000 gold. The gold is taken only if a card is actually given, so an
            // empty candidate list costs nothing.
            if (Sprite.hero.gold < 2000) {
                showNotice("\u91d1\u94b1\u4e0d\u8db3", true, false);
            } else {
                int minItem = 0;
                int maxItem = 0;
                int roll;
                // 90% of draws are limited to the hero's level, the rest reach up to five levels above it
                if ((roll = RandomUtil.randomInt(0, 99)) < 90) {
                    minItem = 0;
                    maxItem = Sprite.hero.level;
                } else {
                    minItem = Sprite.hero.level;
                    maxItem = Sprite.hero.level + 5;
                }

                ItemList tempList = new ItemList();
                if (minItem >= 0 && maxItem >= 0) {
                    int i;
                    // Only every fourth entry in the first quarter of cardPool is checked. For
                    // example, a pool of 32 checks indices 0, 4.
                    for (i = 0; i < cardPool.length / 4; i += 4) {
                        ItemData item;
                        if ((item = cardPool[i]).isEquippable() &&
                                item.requiredLevel >= minItem &&
                                item.requiredLevel <= maxItem) {
                            tempList.add(item);
                        }
                    }

                    if (tempList.isEmpty()) {
                        for (i = 0; i < cardPool.length / 4; i += 4) {
                            ItemData item;
                            if ((item = cardPool[i]).isEquippable() &&
                                    item.requiredLevel >= minItem &&
                                    item.requiredLevel <= maxItem) {
                                tempList.add(item);
                            }
                        }
                    }
                }

                if (!tempList.isEmpty()) {
                    int pick = RandomUtil.randomInt(0, tempList.count - 1);
                    int cardId = tempList.items[pick].itemId;
                    int r;
                    // small chance to upgrade the drawn card by one to three grades
                    if ((r = RandomUtil.randomInt(0, 99)) < 5) {
                        cardId += 3;
                    } else if (r < 10) {
                        cardId += 2;
                    } else if (r < 30) {
                        cardId += 1;
                    }

                    // The inventory gets a copy, so later changes to the owned card are kept apart
                    // from the pool entry.
                    ItemData cardTemplate = cardPool[cardId].copy();
                    inventory.add(cardTemplate);
                    showNotice(new StringBuffer().append("\u5f97\u5230(").append(cardTemplate.name).append(")").toString(), true, false);
                    Sprite.hero.gold -= 2000;
                }
            }

            return;
        }

        if (isKeyPressed(64)) {
            this.saveAndReturn();
        }

    }

    private void paintDialog(Painter p, Graphics g) {
        g.drawImage(getImage(4), 0, 0, 0);
        g.drawImage(getImage(30), 0, 0, 0);

        int x;
        int w;
        int i;
        for (i = 0; i < 3; ++i) {
            for (w = 0; w < 3; ++w) {
                // The cells are 45 pixels apart horizontally and 35 vertically, starting at (52,
                // 107). The highlight border is drawn only in selection mode.
                x = 52 + w * 45;
                int h = 107 + i * 35;
                g.drawImage(getImage(8), x, h, 0);
                if (eventId == w && eventStep == i && eventFlag == 1) {
                    drawBorder(g, x, h, 39, 29);
                }
            }
        }

        if (eventFlag == 0) {
            // This vertically centers a box three font lines tall. For example, a font height of
            // 16 gives y = (320 - 48) / 2 = 136.
            x = 320 - fontHeight * 3 >> 1;
            g.setColor(0x52524A);
            g.fillRect(20, x, 200, fontHeight * 3);
            g.setColor(0xFFFFFF);
            g.drawRect(20, x, 200, fontHeight * 3);
            g.drawString("2000\u91d1\u4e00\u6b21", 120, (320 - fontHeight * 3 >> 1) + 1, 17);
            g.drawString(new StringBuffer().append("\u6301\u6709 ").append(
                            Sprite.hero.gold).toString(), 120,
                    (320 - fontHeight * 3 >> 1) + 1 + fontHeight + 4, 17);
        } else {
            drawLeftButton(p);
            drawAltRightButton(p);
        }

    }

    public final void setFrame(ItemList frames) {
        loaded = false;
        active = true;
        // The list is stored both statically and on this instance before scene 32 starts, so that
        // scene can read it.
        activeList = frames;
        this.currentFight = frames;
        startScene(32, 5, null);
    }

    private static void initMenuData() {
        activeList.setScroll(0, 6, 40);
        coinCount = 0;
        holdTicks2 = 0;
        cursor3 = 0;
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
        getImage(0);
    }
}
