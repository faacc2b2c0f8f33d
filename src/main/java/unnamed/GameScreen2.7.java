package unnamed;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen2 extends GameScreen implements Runnable, PlayerListener {

    public boolean dataLoaded;

    public static Font font;

    // font height
    public static final int fontHeight;

    public static final int dialogRows;

    public static int frameCounter;

    public int cursor;

    public static int activeIndex;

    public static boolean finishMessage;

    public String levelName;

    public static final int MENU_LEFT;
    public static final int MENU_UP;
    public static final int MENU_DOWN;

    public static ItemData[] cardPool;

    public static SkillData[] itemTypes;

    public static ItemList2 bagItems;
    public static short[] flags2;

    public static Player[] players;

    public static boolean musicOn;
    public static int currentSound, currentLoops;
    public static long lastSoundTime;

    public static ItemList2  messageStock;

    public static byte[] mapBytes;
    public static int mapWidth;

    public static int sceneSpriteCount;

    public static Image[] animImages;

    public static TileMap[] animDefs;

    // sprites
    public static Sprite[] enemyList;
    public static Sprite[] partyList;
    public static int spriteCount, allocCount, maxSprites, freeIndex, spawnCount;

    // dialog
    public static boolean dialogOpen;
    public static String dialogTitle;
    public static String[] dialogText;
    public static int dialogPage, dialogPageCount;
    public static boolean dialogDone;

    // dialog layout constants
    public static final int dialogBoxHeight;
    public static final int dialogBoxY;
    public static final int titleIconY;
    public static final int titleBoxWidth;
    public static final int titleBoxHeight;
    public static final int titleBoxY;
    public static final byte[] menuCodes;
    public static Image menuIcon;

    // fade
    public static boolean fadeDone,fadeFinished;
    public static int fadeStep;
    public static int fadeIndex;

    public static Motion camera;
    public static Sprite dialogFace;
    public static boolean battleActive;
    public static int battleTurn;

    public static short[][] collisionGrid;
    public static boolean[][][] fogGrid;
    public static int battleRound, battleMonster, battleHp;
    public static int battleMp;
    public static Image collisionTiles;
    public static int shopIndex, shopCount;

    public static int levelIndex;
    public static int iconCount,iconTotal;
    
    public static boolean iconVisible;
    public static short[][][] mapLayers;

    public static Image[] npcImages;

    public static byte[] mapData2;
    public static boolean mapLoaded, busy;
    public static int mapIndex;
    public static short[] npcX, npcY;
    public static byte[] planeTileW, planeTileH, planeFlags;
    public static Image offscreen;
    public static Graphics curGraphics;
    public static Painter curPainter;
    public static int bufferWidth, bufferHeight;
    public static int mapRows, mapCols;
    public static int tileOffX, tileH;
    public static int animFrame, animTimer;
    public static int animSpeed, bufferCols;
    public static int drawMinX, drawMaxX, drawMinY, drawMaxY;
    public static int layer2Rows, layer2Cols;
    public static int layer2TileW, layer2TileH;
    public static int layer2Tiles;

    public static void mapKeyCode(int idx) {
        int i,k;
        if (animImages == null) {
            animImages = new Image[ResourceTable.imageNames.length];
        }
        TileMap anim = animDefs[idx];
        // Animations with bit 0 of version set get no images loaded and are not attached to
        // sprites. collectSprite also leaves them out of drawing.
        if ((anim.version & 1) == 0) {
            for (k = 0; k < anim.typeIds.length; k++) {
                int imgId = anim.typeIds[k];
                try {
                    // Images are cached by image id in animImages and shared by every animation
                    // that uses them. A failed load leaves null and is retried on the next call.
                    if (animImages[imgId] == null) {
                        animImages[imgId] = Image.createImage(new StringBuffer().append("/").append(ResourceTable.imageNames[imgId]).toString());
                    }
                }
                catch (IOException exception) {
                    ErrorLog.report(exception, "   error animation image");
                }
            }

            // Every live sprite using this animation gets its own array of references into the
            // shared image cache.
            for (k = 0; k < allocCount; k++) {
                if (enemyList[k] != null && enemyList[k].animDef != null && enemyList[k].animId == idx) {
                    enemyList[k].animImages = new Image[anim.typeIds.length];
                    for (i = 0; i < anim.typeIds.length; i++) {
                        enemyList[k].animImages[i] = animImages[anim.typeIds[i]];
                    }
                }
            }

        }
    }

    private static void resetSprites() {
        int i;
        spriteCount = 0;
        allocCount = 0;
        for (i = 0; i < maxSprites; i++) {
            enemyList[i].reset();
            enemyList[i].animImages = null;
            enemyList[i].index = -1;
        }
    }

    private static void allocSprites() {
        int i;
        spriteCount = 0;
        allocCount = 0;
        enemyList = new Sprite[maxSprites];
        partyList = new Sprite[maxSprites];
        for (i = 0; i < maxSprites; i++) {
            enemyList[i] = new Sprite();
            enemyList[i].index = -1;
        }
        freeIndex = maxSprites;
        spawnCount = 0;
    }

    public static Sprite getFrame(int animDefId, int animId) {
        loadAnim(animDefId);
        mapKeyCode(animDefId);
        // Spawned sprites take slots from the top of enemyList downward, starting at maxSprites.
        // There is no lower-bound check, so more than maxSprites spawns before allocSprites runs
        // again overrun the array.
        freeIndex--;
        Sprite sprite = enemyList[freeIndex].activate(freeIndex, animDefId, animId);
        enemyList[freeIndex].spawn();
        spawnCount++;
        return sprite;
    }

    private static void swapSprites(Sprite[] list, int a, int b) {
        Sprite temp = list[b];
        list[b] = list[a];
        list[a] = temp;
    }

    public static Sprite getIcon(int idx) {
        return enemyList[idx];
    }

    private static void removeSprite(int idx) {
        // Scene sprites (below sceneSpriteCount) keep their slot. They are only reset and flagged
        // with 28, so their indices stay stable.
        if (idx < sceneSpriteCount) {
            int tmp = idx;
            enemyList[idx].reset();
            enemyList[idx].index = tmp;
            enemyList[idx].setFlag(28, true);
        } else {
            int tmp = idx;
            // Later sprites are shifted down one slot by swapping, and their index is decremented,
            // so the list stays packed below allocCount.
            for (; idx < allocCount && tmp < allocCount; idx++) {
                if (enemyList[idx].index > -1) {
                    enemyList[idx + 1].index--;
                    enemyList[idx].index = -1;
                    enemyList[idx].reset();
                    swapSprites(enemyList, idx, idx + 1);
                }
            }
            allocCount--;
        }
        // The draw list holds references into enemyList, so it is rebuilt after any removal.
        collectVisibleSprites();
    }

    private static void collectSprite(int idx) {
        Sprite sprite;
        // A sprite is drawn only if its slot is in use (index > -1), flag 80 is not set, and its
        // animation has bit 0 of version clear.
        if ((sprite = enemyList[idx]).index > -1 && !sprite.hasFlag(80) && sprite.animDef != null && (sprite.animDef.version & 1) == 0) {
            partyList[spriteCount] = sprite;
            spriteCount++;
        }
    }

    public static void collectVisibleSprites() {
        int i;
        spriteCount = 0;
        for (i = 0; i < allocCount; i++) {
            collectSprite(i);
        }
    }

    public static void startDialog(int code, String title, String text) {

        dialogOpen = true;
        dialogDone = false;
        dialogPage = 0;

        dialogTitle = title;
        // Text is wrapped to 236 pixels, with '^' as the explicit line break. Each wrapped line
        // counts as one entry in dialogPageCount.
        dialogText = TextWrap.wrapText(text, font, 256 - 20, '^');
        dialogPageCount = dialogText.length;

        // A code of -1, or a menuCodes entry of -1, means no title box. Images 15 and 16 are
        // loaded here and freed in closeDialog2.
        if(code != -1 && menuCodes[code] != -1){
            menuIcon = GameScreen2.getImage(menuCodes[code]);

            GameScreen2.getImage(15);
            GameScreen2.getImage(16);
        }

        GameScreen.resetInput();
    }

    private static void drawDialog(Painter p, Graphics g) {
        if(dialogOpen){
            
            if(menuIcon != null){
                //drawTitleBoxDialog
                p.drawImage(getImage(15), 0, titleIconY, 0, 0);
                p.drawImage(menuIcon, 2, titleIconY + 2, 0, 0);

                g.setColor(0);
                g.fillRect(36, titleBoxY, titleBoxWidth, titleBoxHeight);
                g.setColor(13027014);
                g.drawRect(36, titleBoxY, titleBoxWidth, titleBoxHeight);

                g.setColor(15975197);
                g.drawString(dialogTitle, 38, titleBoxY + 2, 0);
            }

            //drawDialogBoxDialog
            g.setColor(0);
            g.fillRect(0, dialogBoxY, 240 - 2, dialogBoxHeight);
            g.setColor(13027014);
            g.drawRect(0, dialogBoxY, 240 - 2, dialogBoxHeight);

            int i = 0;
            g.setColor(16777215);
            // two lines per page
            for(i = 0; i < 2; i++) {
                // Page p shows lines 2p and 2p+1. A missing second line on the last page is
                // skipped.
                int index = (dialogPage*2) + i;
                if(index < dialogPageCount){
                    g.drawString(dialogText[index], 0 + 2, dialogBoxY+(fontHeight * i) + 2, 0);
                }
            }
        }
    }

    private static void hideDialog() {
        dialogOpen = false;
        dialogDone = true;
        dialogPage = dialogPageCount = 0;
    }

    public static void closeDialog2() {
        hideDialog();
        dialogText = null;
        dialogTitle = null;
        releaseImage(menuIcon);
        menuIcon = null;
        unloadImage(15);
        unloadImage(16);
    }

    private static void advanceDialog() {
        if(GameScreen.isKeyPressed(16))
        {
            GameScreen.resetInput();
            // Pages show two lines each, so the page count is lines/2 rounded up. With 5 lines
            // there are 3 pages (0..2); pressing on the last page sets dialogDone instead.
            if((dialogPage + 1) < (((dialogPageCount%2) == 0 ? 0 : 1) + (dialogPageCount/2))) {
                dialogPage++;
                return;
            }
            dialogDone = true;
        }
    }

    private static void resetFade() {
        fadeStep = -1;
        fadeIndex = 0;
        fadeDone = true;
        fadeFinished = false;
    }

    public static void startFade(int idx) {
        fadeStep = idx;
        fadeIndex = 10;
        // Odd fade steps fade to black, counting fadeIndex up from 0 to 10. Even steps count down
        // from 10 to 0. fadeDone means the fade is running, and fadeFinished means it has ended.
        if(fadeStep%2 == 1) {
            fadeIndex = 0;
        }
        fadeDone = true;
        fadeFinished = false;
    }

    private static void updateFade() {
        if(fadeDone) {
            if(fadeStep%2 == 1) {
                fadeIndex++;
                if(fadeIndex >= 10) {
                    fadeDone = false;
                    fadeFinished = true;
                    fadeIndex = 10;
                }
            } else {
                fadeIndex--;
                if(fadeIndex < 0) {
                    fadeDone = false;
                    fadeFinished = true;
                    fadeIndex = 0;
                }
            }
        }
    }

    private static void drawFade(Graphics g) {
        if(fadeStep == -1) {
            return;
        }
        g.setColor(0);
        // Maps fadeIndex 0..10 to a 16.16 fixed-point fraction, so fadeIndex 5 gives 32768, half a
        // cell.
        int scale = Math.min(fadeIndex*65536/10, 65536);
        if(!fadeFinished) {
            for(int row = 0; row < 15; row++) {
                for(int col = 0; col < 20; col++) {
                    int x = (col*240)/20;
                    int y = (row*320)/15;
                    int w = (((col + 1)*240)/20) - x;
                    int h = (((row + 1)*320)/15) - y;
                    // cells further right and down grow faster
                    int cellScale = Math.min(scale + 2*scale*(row*col)/64, 65536);
                    g.fillRect(x + 0, y + 0,
                        (w*cellScale)/65536, (h*cellScale)/65536);
                }
            }
        } else if(fadeStep%2 == 1) {
            g.fillRect(0, 0, 240, 320);
        }
    }

    private static void initCamera() {
        if (busy) {
            camera = new Motion(0, 0, 240, 320, 120, 160);
            // Keeps the camera 12 pixels inside each map edge in this mode. animFrame and
            // animTimer hold the map size in pixels.
            camera.setBounds(12, 12, animFrame-12, animTimer-12);
            return;
        }
        camera = new Motion(0, 0, 240, 320, 120, 256);
        camera.setBounds(0, 0, animFrame, animTimer);
    }

    private static void setFocusSprite(Sprite sprite) {
        dialogFace = sprite;
        // With no focus sprite, a fresh Sprite is used, so the camera targets its default
        // position.
        if (dialogFace == null) {
            dialogFace = new Sprite();
        }
        camera.setTargetX(dialogFace.posX, 0, 0, true);
        camera.setTargetY(dialogFace.posY, 0, 0, true);
        battleActive = camera.update();
        // The camera may jump, so the next map draw repaints everything.
        mapLoaded = true;
    }

    private static void clearCamera() {
        camera = null;
        dialogFace = null;
    }

    public static void loadCollisionMap(int idx, int idx2) {
        battleTurn = idx2;
        if(battleTurn == -1) {
            return;
        }
        collisionTiles = getImage(35);
        // Nine fog layers, one per idx2 value, are kept across calls. An idx2 outside 0..8 throws.
        if(fogGrid == null) {
            fogGrid = new boolean[9][][];
        }
        // The grid loads only once. clearCollision must null it before another map index can be
        // read.
        if(collisionGrid == null) {
            try {
                DataInputStream is = openResource(
                    new StringBuffer().append("/sm_").append(idx).append(".bin").toString());
                is.readByte();
                byte format = is.readByte();
                is.readShort();
                is.readShort();
                battleRound = is.readShort();
                battleMonster = is.readShort();
                // The header gives width then height, and the grid is indexed [row][col].
                collisionGrid = new short[battleMonster][battleRound];
                if(fogGrid[idx2] == null) {
                    fogGrid[idx2] = new boolean[battleMonster][battleRound];
                }
                for(int row = 0; row < battleMonster; row++) {
                    for(int k = 0; k < battleRound; k++) {
                        collisionGrid[row][k] = (short)readNumber(is, format, true);
                    }
                }
                closeStream(is);
                return;
            }
            catch(Exception exception) {
                ErrorLog.report(exception, "smd");
            }
        }
    }

    public static void setCollisionTarget(int idx, int idx2, int idx3) {
        battleHp = idx3;
        battleMp = idx2;
        battleTurn = idx;
        // Marks the cell as discovered before clamping. The indices are not range-checked.
        fogGrid[idx][idx2][idx3] = true;
        shopIndex = idx3;
        shopCount = idx2;
        // keep the 3x3 view inside the grid
        if(shopIndex < 0) {
            shopIndex = 0;
        } else if(shopIndex >= (battleRound - 3)) {
            shopIndex = battleRound - 3;
        }
        if(shopCount < 0) {
            shopCount = 0;
            return;
        }
        if(shopCount >= (battleMonster - 3)) {
            shopCount = battleMonster - 3;
        }
    }

    private static void clearCollision() {
        collisionTiles = null;
        unloadImage(35);
        collisionGrid = (short[][]) null;
        battleRound = battleMonster = 0;
        battleHp = battleMp = 0;
        shopIndex = shopCount = 0;
        battleTurn = -1;
    }

    private static void drawCollision(Painter p, Graphics g) {
        if(battleTurn == -1) {
            return;
        }
        int startX = shopIndex;
        int endX = shopIndex + 2;
        int startY = shopCount;
        int endY = shopCount + 2;
        if(startY < 0) {
            startY = 0;
        }
        if(endY >= battleMonster) {
            endY = battleMonster - 1;
        }
        if(startX < 0) {
            startX = 0;
        }
        if(endX >= battleRound) {
            endX = battleRound - 1;
        }
        g.setColor(2368549);

        for(int row = startY; row <= endY; row++) {
            for(int col = startX; col <= endX; col++) {

                short cell;
                // Cell layout: the low 12 bits hold tile number plus one, so 0 means an empty cell
                // and gives tile -1, which is skipped below; the high 4 bits hold the transform.
                int tile = ((cell = collisionGrid[row][col]) & 4095) - 1;
                int transform = (cell & 0xF000) >> 12;

                // Cells are 16 pixels, drawn with the window's left edge at x = 190.
                int x = 192 + (col << 4) - (shopIndex << 4) - 2;

                int y = 0 + (row << 4) - (shopCount << 4) - 2;

                int srcX = tile << 4;
                
                if(tile >= 0 && fogGrid[battleTurn][row][col]) {
                    p.drawRegion(collisionTiles, srcX, 0,
                        16, 16, transform,
                        x, y, 0);
                    // marker on the current cell
                    if(battleHp == col && battleMp == row) {
                        // The marker tile sits at x = 112 in the sheet, which is slot 7.
                        p.drawRegion(collisionTiles, 112,
                            0, 16, 16, 0,
                            x, y, 0);
                    }
                }
            }

        }

    }

    private static void clearPlanes() {
        mapData2 = null;
        npcX = npcY = null;
        planeTileW = planeTileH = null;
        mapLayers = (short[][][]) null;
    }

    private static void loadPlanes(int idx, int idx2) {
        try {
            levelIndex = idx2;
            DataInputStream is = openResourceAt(
                new StringBuffer().append("/p").append(idx).append(".bin").toString(), idx2);
            mapIndex = is.readUnsignedByte();
            planeFlags = new byte[mapIndex];
            npcX = new short[mapIndex];
            npcY = new short[mapIndex];
            planeTileW = new byte[mapIndex];
            planeTileH = new byte[mapIndex];
            mapLayers = new short[mapIndex][][];
            for(int i = 0; i < mapIndex; i++) {
                planeFlags[i] = is.readByte();
                npcY[i] = is.readShort();
                npcX[i] = is.readShort();
                planeTileW[i] = is.readByte();
                planeTileH[i] = is.readByte();
                // The file stores width before height, but the grid is indexed [row][col], with
                // npcX as the row count and npcY as the column count.
                mapLayers[i] = new short[npcX[i]][npcY[i]];
                // the last plane is stored as bytes
                if(i + 1 == mapIndex) {
                    for(int row = 0; row < npcX[i]; row++) {
                        for(int col = 0; col < npcY[i]; col++) {
                            mapLayers[i][row][col] = is.readByte();
                        }
                    }
                } else {
                    for(int row = 0; row < npcX[i]; row++) {
                        for(int col = 0; col < npcY[i]; col++) {
                            mapLayers[i][row][col] = is.readShort();
                        }
                    }
                }
            }
            closeStream(is);
            return;
        }
        catch(Exception exception) {
            ErrorLog.report(exception, "plfd");
        }
    }

    private static void initLevelData() {
        // The flag on the last plane chooses between the two camera and tile-height setups.
        busy = planeFlags[mapIndex - 1] == 1;
        mapRows = npcX[0];
        mapCols = npcY[0];
        tileOffX = planeTileW[0];
        tileH = planeTileH[0];
        animFrame = mapCols * tileOffX;
        animTimer = mapRows * tileH;
        // Plane 2 supplies a second size set. Level data needs at least three planes, or this
        // throws.
        layer2Rows = npcX[2];
        layer2Cols = npcY[2];
        layer2TileW = planeTileW[2];
        layer2TileH = planeTileH[2];
        layer2Tiles = layer2Rows * layer2TileW;
        // One tile wider than the screen rounded up to whole tiles, so a partly scrolled column
        // still has room. With 16-pixel tiles, (240 + 0)/16*16 + 16 gives 256.
        bufferWidth = ((240 + 240 % tileOffX)/tileOffX) * tileOffX +
            tileOffX;

        // Same rounding for height. With 8-pixel tiles this gives 320 + 8 = 328.
        bufferHeight = ((320 + (320) % tileH)/tileH) * tileH +
            tileH;

        // Buffer height and width in tiles. These are the moduli used to wrap tile positions into
        // the offscreen buffer.
        animSpeed = bufferHeight/tileH;
        bufferCols = bufferWidth/tileOffX;
        if(iconVisible) {
            offscreen = Image.createImage(bufferWidth,
                bufferHeight);
            curGraphics = offscreen.getGraphics();
        }
        loadPlaneImages();
        if(busy) {
            // Shift amounts used in place of multiplying by tile width and height: 4 means 16
            // pixels, 3 means 8. They only match tileOffX and tileH when the level data uses those
            // sizes.
            iconCount = 4;
            iconTotal = 3;
        } else {
            iconCount = 4;
            iconTotal = 4;
        }
        mapLoaded = true;
    }

    public static void loadPlaneImages() {
        int i;
        if(npcImages == null) {
            // Images are built only once per level. releasePlaneImages or releaseAll must clear
            // npcImages before another level's images can load.
            npcImages = new Image[ResourceTable.frameSizes[levelIndex].length];
            mapData2 = new byte[npcImages.length];
           for(i = 0; i < npcImages.length; i++) {
                try {
                    int imgId = ResourceTable.frameSizes[levelIndex][i];
                    // Consecutive entries that name the same image share one Image instead of
                    // loading it twice.
                    if(!(i > 0) || ResourceTable.frameSizes[levelIndex][i - 1] != imgId) {
                        npcImages[i] = Image.createImage(
                            new StringBuffer().append("/").append(
                            ResourceTable.mapImageNames[imgId]).toString());
                    } else {
                        npcImages[i] = npcImages[i - 1];
                    }
                }
                catch(IOException exception) {
                    ErrorLog.report(exception, new StringBuffer()
                        .append("!!! /").append(
                        ResourceTable.mapImageNames[ResourceTable.frameSizes[levelIndex][i]]).toString());
                }
                // tiles per row in the tile sheet
                mapData2[i] = (byte)(npcImages[i].getWidth()/planeTileW[i]);
            }

        }
    }

    public static void releasePlaneImages() {
        npcImages = null;
        System.gc();
    }

    private static void releaseAll() {
        mapLayers = (short[][][]) null;
        npcImages = null;
        npcX = npcY = null;
        planeTileW = planeTileH = null;
        offscreen = null;
        curGraphics = null;
        curPainter = null;
        System.gc();
    }

    private void drawMap(Painter p, Graphics g) {
        if(npcImages == null) {
            return;
        }
        int currClipW = g.getClipWidth();
        int currClipH = g.getClipHeight();
        int camX = camera.getX();
        int camY = camera.getY();
        int camW = camera.itemWidth;
        int camH = camera.itemHeight;
        int tileStartX = camX >> iconCount;
        int tileEndX = camX + camW >> iconCount;
        int tileStartY = camY/tileH;
        int tileEndY = camY + camH >> iconTotal;
        if(tileStartY < 0) {
            tileStartY = 0;
        }
        if(tileEndY >= mapRows) {
            tileEndY = mapRows - 1;
        }
        if(tileStartX < 0) {
            tileStartX = 0;
        }
        if(tileEndX >= mapCols) {
            tileEndX = mapCols - 1;
        }
        // The tile range is worked out first, but nothing is drawn while finishMessage is set.
        if(finishMessage) {
            return;
        }
        if(iconVisible) {
            curPainter = getCurrentFrame(curGraphics);
            // mapLoaded forces a full repaint of the visible tile range. It is set by level init
            // and camera refocus, and cleared here after one full draw.
            if(mapLoaded) {
                drawMinX = tileStartX;
                drawMaxX = tileEndX;
                drawMinY = tileStartY;
                drawMaxY = tileEndY;
                drawPlaneLayers(curPainter, curGraphics,
                    drawMinX, drawMinY, drawMaxX, drawMaxY, true, 0, 0);
                mapLoaded = false;
            } else {
                // only redraw the columns and rows that scrolled into view
                if(tileStartX != drawMinX ||
                    tileEndX != drawMaxX) {
                    if(tileEndX > drawMaxX) {
                        drawPlaneLayers(curPainter, curGraphics, drawMaxX + 1, tileStartY,
                            tileEndX, tileEndY, true, 0, 0);
                    } else {
                        drawPlaneLayers(curPainter, curGraphics, tileStartX, tileStartY,
                            drawMinX - 1, tileEndY, true, 0, 0);
                    }
                    drawMinX = tileStartX;
                    drawMaxX = tileEndX;
                }
                if(tileStartY != drawMinY ||
                    tileEndY != drawMaxY) {
                    if(tileEndY > drawMaxY) {
                        drawPlaneLayers(curPainter, curGraphics, tileStartX, drawMaxY + 1,
                            tileEndX, tileEndY, true, 0, 0);
                    } else {
                        drawPlaneLayers(curPainter, curGraphics, tileStartX, tileStartY,
                            tileEndX, drawMinY - 1, true, 0, 0);
                    }
                    drawMinY = tileStartY;
                    drawMaxY = tileEndY;
                }
            }
            // the offscreen buffer wraps around, so copy it in up to four pieces
            int srcX = camX%bufferWidth;
            int srcY = camY%bufferHeight;
            int wrapX = ((camX + camW)%bufferWidth);
            int wrapY = ((camY + camH)%bufferHeight);
            if(wrapX > srcX) {
                if(wrapY > srcY) {
                    p.drawRegion(offscreen, srcX, srcY, camW, camH,
                        0, 0, 0, 0);
                } else {
                    p.drawRegion(offscreen, srcX, srcY, camW, camH - wrapY,
                        0, 0, 0, 0);
                    p.drawRegion(offscreen, srcX, 0, camW, wrapY,
                        0, 0, 0 + camH - wrapY, 0);
                }
            } else if(wrapY > srcY) {
                p.drawRegion(offscreen, srcX, srcY, camW - wrapX, camH,
                    0, 0, 0, 0);
                p.drawRegion(offscreen, 0, srcY, wrapX, camH,
                    0, 0 + camW - wrapX, 0, 0);
            } else {
                p.drawRegion(offscreen, srcX, srcY, camW - wrapX,
                    camH - wrapY, 0, 0, 0, 0);
                p.drawRegion(offscreen, srcX, 0, camW - wrapX, wrapY,
                    0, 0, 0 + camH - wrapY, 0);
                p.drawRegion(offscreen, 0, srcY, wrapX,
                    camH - wrapY, 0, 0 + camW - wrapX, 0, 0);
                p.drawRegion(offscreen, 0, 0, wrapX, wrapY,
                    0, 0 + camW - wrapX, 0 + camH - wrapY, 0);
            }
        } else {
            drawPlaneLayers(p, g, tileStartX, tileStartY, tileEndX,
                tileEndY, false, camX, camY);
        }
        // Restores the clip saved at entry, since drawRegion calls may have narrowed it.
        g.setClip(0, 0, currClipW, currClipH);
    }

    private static void drawPlaneLayers(Painter p, Graphics g, int startX, int startY, int endX,
        int endY, boolean buffered, int offsetX, int offsetY) {
        g.setColor(0);
        if(buffered) {
            for(int row = startY; row <= endY; row++) {
                for(int col = startX; col <= endX; col++) {
                    short cell;
                    // Same cell packing as the collision grid: low 12 bits are tile plus one (0 is
                    // empty), high 4 bits the transform. Layers 0 and 1 are drawn in that order,
                    // so layer 1 lands on top.
                    int tile = ((cell = mapLayers[0][row][col]) & 4095) - 1;
                    int transform = (cell & 0xF000) >> 12;
                    // Buffer coordinates wrap modulo the buffer size in tiles, so a map tile
                    // always lands in the same buffer slot and scrolling only has to repaint the
                    // newly exposed edge.
                    int x = (col%bufferCols) << iconCount;
                    int y = (row%animSpeed) << iconTotal;
                    // mapData2 holds tiles per sheet row, so for a sheet 8 tiles wide, tile 11
                    // comes from column 3, row 1.
                    int srcX = (tile%mapData2[0]) << iconCount;
                    int srcY = (tile/mapData2[0]) << iconTotal;
                    if(tile >= 0) {
                        p.drawRegion(npcImages[0], srcX, srcY,
                            tileOffX, tileH, transform,
                            x, y, 0);
                    }

                    short cell2;
                    int tile2 = ((cell2 = mapLayers[1][row][col]) & 4095) - 1;
                    int transform2 = (cell2 & 0xF000) >> 12;
                    int x2 = (col%bufferCols) << iconCount;
                    int y2 = (row%animSpeed) << iconTotal;
                    int srcX2 = (tile2%mapData2[1]) << iconCount;
                    int srcY2 = (tile2/mapData2[1]) << iconTotal;
                    if(tile2 >= 0) {
                        p.drawRegion(npcImages[1], srcX2, srcY2,
                            tileOffX, tileH, transform2,
                            x2, y2, 0);
                    }

                }

            }

        } else {
            for(int row = startY; row <= endY; row++) {
                for(int col = startX; col <= endX; col++) {
                    short cell;
                    int tile = ((cell = mapLayers[0][row][col]) & 4095) - 1;
                    int transform = (cell & 0xF000) >> 12;
                    int x = (col * tileOffX) - offsetX;
                    int y = (row * tileH) - offsetY;
                    int srcX = (tile%mapData2[0]) << iconCount;
                    int srcY = (tile/mapData2[0]) << iconTotal;
                    if(tile >= 0) {
                        p.drawRegion(npcImages[0],
                        srcX, srcY,
                        tileOffX, tileH, transform,
                        x, y, 0);
                    }

                    short cell2;
                    int tile2 = ((cell2 = mapLayers[1][row][col]) & 4095) - 1;
                    int transform2 = (cell2 & 0xF000) >> 12;
                    int x2 = (col << iconCount) - offsetX;
                    int y2 = (row << iconTotal) - offsetY;
                    int srcX2 = (tile2%mapData2[1]) << iconCount;
                    int srcY2 = (tile2/mapData2[1]) << iconTotal;
                    if(tile2 >= 0) {
                        p.drawRegion(npcImages[1], srcX2,
                            srcY2, tileOffX, tileH,
                            transform2, x2,
                            y2, 0);
                    }

                }

            }

        }
    }
}
