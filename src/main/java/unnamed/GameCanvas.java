/*
 * Runs the whole game on one full-screen canvas: a thread loops in run, and each frame of about 50
 * ms handles keys in updateScene, advances timed state in updateInput and repaints through render.
 * Screens are integer scene ids; startScene releases the scene being left, enters the next one and
 * may show a loading bar driven by a second thread, and checkLoadDone makes it current. Nearly all
 * state is static and shared, from the image cache and item tables to sprites, map planes and
 * fade. Overlays (purchase menu, messages, dialog, text page) are tested before the scene in every
 * phase.
 */
package unnamed;

import game.Main;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends GameScreen implements Runnable,
		PlayerListener {
	/**
	 * The MIDlet that owns this canvas; run calls its quit method once the main loop has ended.
	 */
	public Main midlet;
	/**
	 * While set, the purchase menu owns the whole frame. updateScene sends every key to
	 * handleShopInput, updateInput does nothing at all, and render draws drawShop (the stage with
	 * the menu on top) instead of the current scene. openShop sets it, closeShop clears it, and
	 * onDialogResult closes it on both of its paths.
	 */
	public boolean shopOpen;
	/**
	 * The run loop tests this each frame; once it is true the loop ends, the current track is
	 * stopped and closed, and the MIDlet quits. closeTextPage also reads it: if a text page closes
	 * while it is set, the game returns to the title and the flag is cleared again.
	 */
	public boolean exitRequested;
	/**
	 * Set on the title screen only when a save record exists. resetLevel then calls loadGame
	 * before building the level, and clears the flag when it finishes.
	 */
	public boolean continueRequested;
	/**
	 * Set by the title's first entry. resetLevel then clears position, HP, stage number and story
	 * flags, even after a load, and clears the flag at its end.
	 */
	public boolean newGameRequested;
	/**
	 * While set, updateStage stops simulating and offers purchase 5 on every call instead.
	 * onDialogResult clears it whether that purchase succeeds or fails.
	 */
	public boolean pauseRequested;
	public boolean resumeRequested;
	public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * The font every scene draws with. The static initializer points it at smallFont, and all the
	 * layout constants below are measured from it.
	 */
	public static Font font;
	/**
	 * Width of one CJK glyph in the font. Menu, name box and pause text widths are multiples of
	 * it.
	 */
	public static final int CJK_CHAR_WIDTH;
	public static final int LATIN_CHAR_WIDTH;
	public static final int LINE_HEIGHT;
	public static final int ATTR_LABEL_WIDTH;
	public static final int DIGIT_WIDTH;
	public static final int TRADE_LABEL_WIDTH;
	/**
	 * Scene whose update, tick and paint routines run. It only changes in checkLoadDone, after
	 * loading ends, so during a switch it still names the scene being left.
	 */
	private int currentScene;
	/**
	 * The scene that was current at the last startScene call. Flag 2 releases it, and closeSave
	 * returns to it.
	 */
	private int previousScene;
	/**
	 * Scene that runPendingScene enters and that checkLoadDone later makes current.
	 */
	private int nextScene;
	/**
	 * Optional arguments for the next scene. The sound settings scene reads element 0 as the scene
	 * id to return to.
	 */
	private Object[] sceneArgs;
	/**
	 * startScene zeroes it, and the item list screens reuse it as the x position of their
	 * scrolling description. It starts at 240 or 120 and drops 3 pixels per paint.
	 */
	public static int sceneTicks;
	/**
	 * Bit flags of the last startScene call. checkLoadDone reads bit 0x10 to restart the music.
	 */
	public int sceneFlags;
	/**
	 * False from beginLoading until startScene has entered the new scene. The loader thread holds
	 * the bar just above 80 percent until it turns true, and checkLoadDone waits for it.
	 */
	public boolean sceneReady;
	/**
	 * True while a scene switch is in progress. Keys are ignored, each tick only calls
	 * checkLoadDone, and render draws the bar or nothing, unless the purchase menu is open.
	 */
	public boolean loading;
	public boolean showLoadingBar;
	/**
	 * Filled part of the bar, 0 to loadTotal. The loader thread adds loadStep to it; when no bar
	 * is shown, startScene sets it straight to loadTotal.
	 */
	public int loadProgress = 0;
	public int loadStep = 1;
	/**
	 * Full value of the bar, 250 from the static initializer. paintLoading scales it to 143
	 * pixels.
	 */
	public static int loadTotal;
	public static int loadBarX;
	public static int loadBarY;
	public static final int[] INTRO_IMAGES;
	public int introTicks;
	public static final int[] TITLE_IMAGES;
	public int titleIndex;
	/**
	 * Wrapped lines of the scrolling text page, or null when none is up. showMessage fills it and
	 * closeTextPage clears it.
	 */
	public static String[] pageLines;
	public static int pageHeight;
	/**
	 * Top y of the text page. It starts at 320, just below the screen, and scrollTextPage moves it
	 * up.
	 */
	public static int pageY;
	/**
	 * showMessage clears it while a text page is up, and closeTextPage sets it again. The stage
	 * only updates while it is true.
	 */
	public static boolean gameRunning;
	public static boolean textPageShown;
	/**
	 * Ticks a fully scrolled auto-closing page has been held; scrollTextPage closes the page after
	 * 40 of them.
	 */
	public static int textPageHoldTicks;
	public static boolean textPageOpaque;
	public static Image textPageImage;
	/**
	 * When true the page closes by itself after the hold. Otherwise only key 64 in
	 * handleTextPageInput closes it.
	 */
	public static boolean textPageAutoClose;
	/**
	 * Card draw grid cursor, each coordinate 0..2. cardMode 0 shows the price panel and 1 allows
	 * moving and drawing.
	 */
	public static int cardRow;
	public static int cardColumn;
	public static int cardMode;
	/**
	 * Set while the trade or skill shop screen is open; drawTrade draws nothing while it is false.
	 */
	public static boolean shopActive;
	/**
	 * Quantity in the trade popup: 1 up to 99 when buying, up to the owned count when selling.
	 */
	public static int tradeCount;
	/**
	 * Trade screen page: 0 main menu, 1 buy list, 2 sell list, 3 upgrade list.
	 */
	public static int tradeMode;
	/**
	 * x of the trade screen's scrolling description. It is reset to 120 whenever the page or the
	 * cursor changes.
	 */
	public static int tradeTextX;
	/**
	 * Ticks a quantity key has been held. After more than 10, the count changes on every tick.
	 */
	public static int holdTicks;
	/**
	 * Cleared by the trade and skill shop screens; while it is false, updateInput does not update
	 * the stage.
	 */
	public static boolean controlEnabled;
	/**
	 * Goods passed to openTrade. The buy page shows them, while the sell and upgrade pages show
	 * the bag.
	 */
	public ItemList shopItems;
	/**
	 * Main trade menu choice 0..2. It keeps its value while a list is open, and the quantity popup
	 * reads it to tell buying from selling.
	 */
	public static int tradeMenuIndex;
	/**
	 * True while the quantity popup is open over the buy or sell list.
	 */
	private static boolean quantityShown;
	/**
	 * Skills offered on the skill shop's buy page; releaseSkillShop sets it back to null.
	 */
	public static SkillData[] skills;
	/**
	 * The skill shop reuses these menu fields. menuIndex and menuTop are the list cursor and first
	 * visible row, menuCount is the x of the scrolling description, menuLevel is the page (0 menu,
	 * 1 buy, 2 upgrade), and menuStack holds a cursor per page.
	 */
	public int menuIndex;
	public int menuTop;
	public int menuCount;
	public int menuLevel;
	public int[] menuStack = new int[4];
	/**
	 * Text of the small message box. handleMessageInput compares it with fixed strings to choose
	 * which offer to open.
	 */
	public String menuTitle;
	/**
	 * True for a timed message: tickMessage counts it and hides it after 30 ticks.
	 */
	public boolean menuVisible;
	/**
	 * messageShown means a message box is up. With messageModal also set, the box replaces the
	 * scene in render and takes all keys until handleMessageInput dismisses it.
	 */
	public boolean messageShown;
	public boolean messageModal;
	public int messageTimer;
	public int messageX;
	public int messageY;
	public static final String[] PAUSE_MENU;
	public static final int PAUSE_MENU_COUNT;
	public static final int PAUSE_MENU_WIDTH;
	public static final int PAUSE_MENU_HEIGHT;
	public static final int PAUSE_MENU_X;
	public static final int PAUSE_MENU_Y;
	public static final int PAUSE_TEXT_X;
	public static final int PAUSE_TEXT_Y;
	public static final int PAUSE_LINE_HEIGHT;
	/**
	 * Cursor in the pause menu, held in 0..PAUSE_MENU.length-1 without wrapping.
	 */
	public static int pauseIndex;
	public static boolean pauseMenuShown;
	/**
	 * Entries of the purchase menu. Their order matches the purchase ids 0..4 that handleShopInput
	 * passes to smsScreen.
	 */
	public static String[] chargeMenu;
	public static boolean chargeMenuShown;
	/**
	 * Purchase state kept in its own record store. saveData writes these five flags and initState
	 * reads them back in the same order.
	 */
	public static boolean doubleExpActive;
	public static boolean chargeConfirming;
	public static boolean chargeSucceeded;
	public static boolean chargeFailed;
	/**
	 * True only while saveGame runs for a save that came with a purchase; saveGame writes it into
	 * the record.
	 */
	public static boolean chargePending;
	/**
	 * Purchase dialog. open sets up an offer by id, and onDialogResult reads the outcome through
	 * dequeue and lineCount.
	 */
	public SmsScreen smsScreen;
	public boolean[] chargeFlags = new boolean[10];
	/**
	 * Cursor in the purchase menu, clamped to 0..chargeMenu.length-1.
	 */
	public int chargeIndex;
	public static final int CHARGE_MENU_WIDTH;
	public static final int CHARGE_MENU_HEIGHT;
	public static final int CHARGE_MENU_X;
	public static final int CHARGE_MENU_Y;
	public static final int CHARGE_TEXT_X;
	public static final int CHARGE_TEXT_Y;
	/**
	 * Selected status tab 0..4. openStatusTab maps it to scenes 21, 22, 28, 30 and 31.
	 */
	public static int statusTab;
	public static final String[] TAB_NAMES;
	public static final int STAT_LEFT_X;
	public static final int STAT_RIGHT_X;
	/**
	 * Equipment slots. On the equipment tab the cursor row selects both the category of bag items
	 * listed next and the slot that equipItemAt fills.
	 */
	public static ItemList equipSlots;
	/**
	 * List shown by the current item screen: the trade goods, the bag, or a filtered list built
	 * from the bag. Screens set it on entry and several null it on exit.
	 */
	public static ItemList inventory;
	/**
	 * Cursor and first visible row of the learned skill lists on the skills and shortcut tabs.
	 */
	public static int inventoryIndex;
	public static int inventoryTop;
	public static boolean skillListFocused;
	public static int skillTextX;
	/**
	 * Eight shortcut slots, two pages of four. Each slot holds an Item, a SkillData or null.
	 */
	public static SkillList shortcuts;
	/**
	 * Image ids loaded together with the pause menu's images.
	 */
	public final int[] tabIcons = { 30, 37, 39, 38, 40 };
	public static int shortcutMode;
	public static int shortcutColumn;
	public static int shortcutPage;
	public static boolean showSkillList;
	/**
	 * Item templates from goods.bin. An item's itemId is its index here, and the bag holds copies
	 * of them.
	 */
	public static Item[] items;
	/**
	 * Skill templates from magic.bin. A skill's index is its position in this array.
	 */
	public static SkillData[] skillTable;
	public static SkillList learnedSkills;
	/**
	 * 200 story flags. resetStoryFlags sets the first two to 1 and the rest to 0, and all of them
	 * are saved and loaded.
	 */
	public static short[] storyFlags;
	/**
	 * One MIDI player per entry of sd.bin, each created on first use. The array is null until
	 * playSound first runs.
	 */
	public static Player[] players;
	public static boolean soundEnabled;
	/**
	 * Track and loop count started last. closeShop, checkLoadDone and the sound settings replay
	 * them; stopSound with immediate set sets both to -1.
	 */
	public static int currentMusic;
	public static int musicLoopCount;
	/**
	 * Time of the last sound load or stop. playSound waits 100 ms when a start would come sooner
	 * than that.
	 */
	public static long musicStartTime;
	/**
	 * Queue of int pairs {track, loops}. Each player event starts the next pair.
	 */
	public static SkillList soundQueue;
	/**
	 * Raw scene record from c.bin. parseScene decodes it from offset 0, and parseSceneTables from
	 * sceneTablesOffset.
	 */
	public static byte[] sceneData;
	public static int sceneByteCount;
	public static byte[] sceneBytes;
	/**
	 * Number of scene actors. Slots below it belong to the scene and keep their positions when
	 * removed.
	 */
	public static int actorCount;
	public static int sceneAnimCount;
	public static short[] sceneAnimIds;
	public static int[] actorValues;
	public static int[] actorOffsets;
	public static short[] actorParams;
	/**
	 * Objects decoded by parseSceneTables. objectX holds a 16-bit value per object, objectY the
	 * number of rows that follow, and each row has a frame id and a collision block.
	 */
	public static int objectCount;
	public static short[] objectX;
	public static short[] objectY;
	public static short[][] objectFrames;
	public static byte[][][] collisionData;
	public static int sceneTablesOffset;
	public static int mapStartX;
	public static int mapStartY;
	/**
	 * When non-null, the camera follows this sprite instead of target.
	 */
	public static Sprite cameraFocus;
	/**
	 * While true, key 64 on the stage does not open the purchase menu; resetLevel clears it.
	 */
	public static boolean heroMoved;
	public static boolean heroLocked;
	public static boolean heroHidden;
	/**
	 * Images shared by all animations, indexed like ResourceTable.imageNames.
	 */
	public static Image[] tileImages;
	/**
	 * Animation definitions from a.bin, each loaded on demand by loadAnim.
	 */
	public static TileMap[] tileMaps;
	public static int tileMapCount;
	public static int[] tileMapIds;
	/**
	 * spriteSlots has spriteCapacity entries. Active sprites are packed at 0..spriteCount-1, and
	 * spawned ones are taken from the top down at spawnSlot. drawList is the subset that is drawn,
	 * re-sorted by depth on each update.
	 */
	public static Sprite[] spriteSlots;
	public static Sprite[] drawList;
	public static int drawCount;
	public static int spriteCount;
	public static int spriteCapacity;
	public static int spawnSlot;
	/**
	 * Sprites spawned since the last update; updateStage moves them just after the active range.
	 */
	public static int pendingSpawns;
	/**
	 * Dialog state. dialogText is the speaker name, dialogLines the wrapped body, dialogLine the
	 * page shown (two lines each) and dialogSpeaker the number of lines.
	 */
	public static boolean dialogActive;
	public static String dialogText;
	public static String[] dialogLines;
	public static int dialogLine;
	public static int dialogSpeaker;
	/**
	 * startDialog clears it, and it is raised again when the last page is acknowledged or
	 * hideDialog runs. The stage only updates while it is true.
	 */
	public static boolean unitsReady;
	public static final int DIALOG_BOX_HEIGHT;
	public static final int DIALOG_BOX_Y;
	public static final int DIALOG_FACE_Y;
	public static final int NAME_BOX_WIDTH;
	public static final int NAME_BOX_HEIGHT;
	public static final int NAME_BOX_Y;
	/**
	 * Maps a dialog speaker code to a face image id; -1 means no face box.
	 */
	public static final byte[] FACE_IMAGES;
	public static Image faceImage;
	/**
	 * Fade state. transitionActive is set while counting and stageReady once finished.
	 * transitionTarget gives the mode: odd fades out, even fades in, -1 none. transitionTimer is
	 * the step 0..10.
	 */
	public static boolean transitionActive;
	public static boolean stageReady;
	public static int transitionTarget;
	public static int transitionTimer;
	/**
	 * Camera. It moves toward a target position with a speed and acceleration, and update reports
	 * whether it has arrived.
	 */
	public static Motion motion;
	public static Sprite target;
	/**
	 * Result of the last motion.update call.
	 */
	public static boolean targetLocked;
	/**
	 * Minimap layer in use, or -1, which hides the minimap.
	 */
	public static int miniMapLayer;
	public static short[][] miniMapCells;
	/**
	 * Visited minimap cells, [layer][row][column]. They are kept across stages, cleared on the
	 * title and saved with the game.
	 */
	public static boolean[][][] visited;
	public static int miniMapColumns;
	public static int miniMapRows;
	public static int miniMapHeroColumn;
	public static int miniMapHeroRow;
	public static Image miniMap;
	public static int miniMapX;
	public static int miniMapY;
	/**
	 * The player's bag. Its entries are copies of templates in items.
	 */
	public static ItemList bag;
	/**
	 * Stage that resetLevel loads. loadGame sets it and the title zeroes it.
	 */
	public static int stageNumber;
	/**
	 * Saved position and stats read by loadGame. A -1 in pendingX, pendingY or pendingHp means no
	 * saved value is pending.
	 */
	public static int pendingX;
	public static int pendingY;
	public static int pendingHp;
	public static int savedMaxHp;
	public static int savedMp;
	public static int savedMaxMp;
	public static int savedExp;
	public static int savedGold;
	public static short savedStrength;
	public static short savedDefense;
	public static short savedVitality;
	public static short savedSpirit;
	public static int savedLevel;
	/**
	 * Bit shifts that stand for tile width and height when drawing; initLevelData sets them.
	 */
	public static int tileShiftX;
	public static int tileShiftY;
	/**
	 * When true, the map is kept in an off-screen ring buffer, and only newly visible rows and
	 * columns are drawn each frame.
	 */
	public static boolean useBuffer;
	/**
	 * Tile grids per plane, [plane][row][column]. Planes 0 and 1 are drawn, plane 2 is the block
	 * layer, and the last plane's flag selects isometric mode.
	 */
	public static short[][][] planeCells;
	public static Image[] planeImages;
	public static byte[] planeSheetColumns;
	public static boolean mapDirty;
	public static boolean isometric;
	public static int planeCount;
	public static short[] planeRows;
	public static short[] planeColumns;
	public static byte[] planeTileWidths;
	public static byte[] planeTileHeights;
	public static byte[] planeFlags;
	/**
	 * Off-screen ring buffer, one tile larger than the screen in each direction.
	 */
	public static Image buffer;
	public static Graphics bufferGraphics;
	public static Painter bufferPainter;
	public static int bufferWidth;
	public static int bufferHeight;
	public static int mapRows;
	public static int mapColumns;
	public static int tileWidth;
	public static int tileHeight;
	public static int mapPixelWidth;
	public static int mapPixelHeight;
	public static int bufferRows;
	public static int bufferColumns;
	/**
	 * Tile range already drawn into the buffer. drawMap compares it with the visible range so it
	 * only draws what is new.
	 */
	public static int drawnFirstColumn;
	public static int drawnLastColumn;
	public static int drawnFirstRow;
	public static int drawnLastRow;
	/**
	 * Size and cell size of the block layer, taken from plane 2. getTileValue and the cell mapping
	 * functions use them.
	 */
	public static int blockRows;
	public static int blockColumns;
	public static int blockTileWidth;
	public static int blockTileHeight;
	public static int shakeX;
	/**
	 * Save screen state. saveState is 0 saving, 1 asking, 2 done. saveTicks counts its frames.
	 * saveClosed is false while the screen is open, which stops stage updates.
	 */
	public static int saveTicks;
	public static boolean saveClosed;
	public static int saveState;
	/**
	 * Image cache indexed by resource id. getImage fills it lazily and the release methods null
	 * its entries.
	 */
	public static final Image[] IMAGE_CACHE;
	/**
	 * Index table of the resource opened last; closeStream sets it back to null.
	 */
	public static byte[] resourceBuffer;
	public static int resourceOffset;
	/**
	 * Number of frames the hint has been shown, up to 40.
	 */
	public static byte cheatHintTicks;
	public static boolean vibrationEnabled;
	public static boolean lightEnabled;
	public static boolean dataLoaded;
	public static final int[] DIRECTION_KEYS;

	/**
	 * Returns the canvas that Main holds, so static code can reach instance state.
	 */
	public static GameCanvas getGame() {
		return Main.canvas;
	}

	/**
	 * The order matters here. smsScreen is built from chargeFlags before initState, and loadItems
	 * and loadSkills run before the main loop thread starts, so the loop never sees tables that
	 * are not yet loaded.
	 */
	public GameCanvas(Main midlet) {
		super(6, 7);
		this.smsScreen = new SmsScreen(midlet, this, this.chargeFlags);
		initState();
		this.midlet = midlet;
		this.setFullScreenMode(true);
		this.smsScreen.setFullScreenMode(true);
		setNumericKeys(false);
		resetStoryFlags();
		loadItems();
		loadSkills();
		Thread mainLoop = new Thread(this);
		mainLoop.start();
		// Flag 4 alone enters the intro with no bar and no release. startScene then sets
		// loadProgress to loadTotal, so the loop's first checkLoadDone makes scene 1 current.
		this.startScene(1, 4, null);
	}

	// Flags: 1 shows the loading bar, 2 releases the previous scene, 4 enters
	// the new one, 8 calls stopMusic, 0x10 restarts the music after loading.
	public final void startScene(int nextScene, int flags, Object[] args) {
		resetInput();
		this.sceneFlags = flags;
		if ((flags & 8) != 0) {
			stopMusic();
		}

		// Scene-relative timers restart on every switch; some enter routines overwrite this value
		// right away.
		sceneTicks = 0;
		this.nextScene = nextScene;
		// previousScene must be recorded before beginLoading and the release step, since
		// releaseScene releases the assets of the scene being left.
		this.previousScene = this.currentScene;
		this.showLoadingBar = (flags & 1) != 0;
		this.sceneArgs = args;
		// startScene is usually called from a key handler on the main loop thread, which stays
		// blocked while the scene is released and entered. During that time only the loader thread
		// repaints the bar.
		this.beginLoading();
		if ((flags & 2) != 0) {
			this.releaseScene(this.previousScene);
		}

		if ((flags & 4) != 0) {
			// Entering runs synchronously, so by the time startScene returns the new scene's
			// images are loaded.
			this.runPendingScene();
		}

		// Without a bar no thread advances loadProgress. Filling it here lets checkLoadDone finish
		// the switch on the next tick.
		if (!this.showLoadingBar) {
			this.loadProgress = loadTotal;
		}

		// This ends the loader thread's hold and allows checkLoadDone to complete the switch.
		this.sceneReady = true;
	}

	private void runPendingScene() {
		try {
			switch (this.nextScene) {
			// Each case calls the enter routine for nextScene, which loads its images and resets
			// its cursors. Scenes 7 and 29 and unknown ids load nothing.
			case 1:
				this.startIntro();
				return;
			case 2:
				enterSoundPrompt();
				return;
			case 3:
				enterSkipIntro();
				return;
			case 4:
				this.enterTitle();
				return;
			case 5:
				this.showAbout();
				return;
			case 6:
				showHelp();
				return;
			case 7:
			case 29:
			default:
				return;
			case 10:
				this.resetLevel();
				return;
			case 20:
				this.resetMainMenu();
				return;
			case 21:
				enterCharacterTab();
				return;
			case 22:
				this.enterEquipmentTab();
				return;
			case 23:
				openEquipTab();
				return;
			case 24:
				openConsumeTab();
				return;
			case 25:
				openSkillTab();
				return;
			case 26:
				this.enterStatsPage();
				return;
			case 27:
				enterEquipPage();
				return;
			case 28:
				this.enterSkillsTab();
				return;
			case 30:
				enterHoldingPage();
				return;
			case 31:
				this.enterShortcutTab();
				return;
			case 32:
				this.enterTrade();
				return;
			case 33:
				this.enterSave();
				return;
			case 34:
				enterGameOver();
				return;
			case 36:
				this.enterSkillShop();
				return;
			case 37:
				this.enterCardDraw();
			}
		} catch (Exception e) {
			// An exception is only printed. startScene still marks the scene ready, so the switch
			// happens with whatever was loaded.
			e.printStackTrace();
		}

	}

	private void releaseScene(int scene) {
		// Only scenes that load assets of their own have a case. The pause and status menus (20 to
		// 31) and the save scene (33) run over the loaded stage, so passing them here frees
		// nothing.
		switch (scene) {
		case 1:
			releaseIntro();
			break;
		case 2:
			releaseSoundPrompt();
			break;
		case 3:
			releaseSkipIntro();
			break;
		case 4:
			releaseTitle();
			break;
		case 5:
			releaseAbout();
			break;
		case 6:
			releaseHelp();
			break;
		case 10:
			this.releaseStage();
			break;
		case 32:
			this.releaseTrade();
			break;
		case 34:
			releaseGameOver();
			break;
		case 36:
			this.releaseSkillShop();
			break;
		case 37:
			this.releaseCardDraw();
		}

		// A collection is requested after every release, including releases that freed nothing.
		System.gc();
	}

	private void updateScene() {
		pollInput();
		// Keys go to the first active layer: the purchase menu, loading (ignored), a modal
		// message, the dialog, a running fade (ignored), the text page, and only then the current
		// scene's handler.
		if (this.shopOpen) {
			this.handleShopInput();
		} else if (this.loading) {
			// Keys are ignored while loading; updateInput finishes the switch.
			;
		} else if (this.messageShown && this.messageModal) {
			this.handleMessageInput();
		} else if (dialogActive) {
			advanceDialog();
		} else if (transitionActive) {
			// Keys are ignored until the fade has finished.
			;
		} else if (textPageShown) {
			this.handleTextPageInput();
		} else {
			switch (this.currentScene) {
			// The intro takes no keys; tickIntro ends it after 60 ticks.
			case 1:
				return;
			case 2:
				this.updateSoundPrompt();
				break;
			case 3:
				this.updateSkipIntro();
				break;
			case 4:
				this.updateTitle();
				break;
			case 5:
				this.updateAbout();
				break;
			case 6:
				this.updateHelp();
				break;
			case 7:
				this.updateSoundSetting();
				break;
			case 10:
				this.handleStageInput();
				break;
			case 20:
				this.handleMainMenuInput();
				break;
			case 21:
				this.handleStatusInput();
				break;
			case 22:
				this.handleEquipmentTabInput();
				break;
			case 23:
				this.handleEquipInput();
				break;
			case 24:
				this.handleConsumeInput();
				break;
			case 25:
				this.handleStatsInput();
				break;
			case 26:
				this.handleEquipInput2();
				break;
			case 27:
				this.handleHoldingInput();
				break;
			case 28:
				this.updateSkillsTab();
				break;
			case 29:
			default:
				break;
			case 30:
				this.handleDescriptionInput();
				break;
			case 31:
				this.updateShortcutTab();
				break;
			case 32:
				this.handleTradeInput();
				break;
			case 33:
				this.handleSaveInput();
				break;
			case 34:
				this.updateGameOver();
				break;
			case 36:
				this.handleSkillInput();
				break;
			case 37:
				this.updateCardDraw();
			}

		}
	}

	private void updateInput() {
		if (this.shopOpen) {
			return;
		}

		if (this.loading) {
			// After the switch, checkLoadDone calls updateInput again, so the new scene gets its
			// first tick in the same frame.
			this.checkLoadDone();
			return;
		}

		if (transitionActive) {
			// A fade takes the whole tick; nothing else advances until it ends.
			updateFade();
			return;
		}

		if (this.messageShown && this.messageModal) {
			this.tickMessage();
			return;
		}

		if (textPageShown) {
			scrollTextPage();
			return;
		}

		switch (this.currentScene) {
		case 1:
			this.tickIntro();
			break;
		case 5:
			this.tickAbout();
			break;
		case 6:
			this.tickHelp();
			break;
		case 10:
			// The stage advances only when the fade is done, the save screen is closed, no dialog
			// page is waiting, no shop screen holds control and no text page is up. Otherwise the
			// tick returns before timed messages are counted.
			if (stageReady && saveClosed && unitsReady && controlEnabled
					&& gameRunning && !textPageShown) {
				this.updateStage();
				break;
			}

			return;
		case 33:
			this.updateSaveState();
		}

		// Timed messages count down after the scene's tick. Modal ones were handled above and
		// never reach this point.
		if (this.messageShown && !this.messageModal) {
			this.tickMessage();
		}
	}

	public final void render(Painter painter, Graphics g) {
		g.setFont(font);
		// The clip is reset to the whole 240 by 320 screen, since paint routines such as
		// paintLoading narrow it.
		g.setClip(0, 0, 240, 320);
		if (this.shopOpen) {
			this.drawShop(painter, g);
		} else {
			if (this.loading) {
				// With no bar, nothing is drawn while loading.
				if (this.showLoadingBar) {
					this.paintLoading(painter, g);
				}

				return;
			}

			// A modal message replaces the scene entirely until it is dismissed.
			if (this.messageShown && this.messageModal) {
				this.drawMessage(painter, g);
				return;
			}

			switch (this.currentScene) {
			case 1:
				this.paintIntro(g);
				break;
			case 2:
				this.paintSoundPrompt(painter, g);
				break;
			case 3:
				this.paintSkipIntro(painter, g);
				break;
			case 4:
				this.paintTitle(painter, g);
				break;
			case 5:
				this.paintAbout(painter, g);
				break;
			case 6:
				this.paintHelp(painter, g);
				break;
			case 7:
				this.paintSoundSetting(painter, g);
				break;
			case 10:
				this.paintStage(painter, g);
				break;
			case 20:
				this.drawMainMenu(painter, g);
				break;
			case 21:
				this.drawStatus(painter, g);
				break;
			case 22:
				this.drawEquipmentTab(painter, g);
				break;
			case 23:
				this.drawEquipList(painter, g);
				break;
			case 24:
				this.drawConsumeList(painter, g);
				break;
			case 25:
				this.paintItem(painter, g);
				break;
			case 26:
				this.paintEquipPage(painter, g);
				break;
			case 27:
				this.paintCredits(painter, g);
				break;
			case 28:
				this.drawSkillsTab(painter, g);
				break;
			case 29:
			default:
				break;
			case 30:
				this.paintDescriptionPage(painter, g);
				break;
			case 31:
				this.drawShortcutTab(painter, g);
				break;
			case 32:
				this.drawTrade(painter, g);
				break;
			case 33:
				this.drawSaveStatus(painter, g);
				break;
			case 34:
				this.paintGameOver(painter, g);
				break;
			case 36:
				this.drawSkills(painter, g);
				break;
			case 37:
				this.paintCardDraw(painter, g);
			}

			// The pause menu draws no overlays. Other scenes get the fade first, then the text
			// page, a timed message and the dialog, so the dialog always ends up on top.
			if (this.currentScene != 20) {
				drawFade(g);
				if (textPageShown) {
					paintTextPage(painter, g);
				}

				if (this.messageShown && !this.messageModal) {
					this.drawMessage(painter, g);
				}

				drawDialog(painter, g);
			}
		}

	}

	private void beginLoading() {
		this.sceneReady = false;
		this.loading = true;
		this.loadProgress = 0;
		this.loadStep = 1;
		if (this.showLoadingBar) {
			// The bar image (id 24) is loaded before the loader thread starts drawing it.
			getImage(24);
		}

		if (this.showLoadingBar) {
			// Advances the loading bar while the scene is being prepared.
			Thread loader = new Thread() {
				public final void run() {
					// Each pass adds loadStep and sleeps 30 ms. With loadTotal 250, progress rises
					// by 1 and stops at 203, the first value above 80 percent, until sceneReady
					// turns true. After that the step grows by 4 per pass up to 8, giving 204,
					// 209, 217 and so on to 249, and the next pass is clamped to 250, which ends
					// the loop.
					while (loadProgress != GameCanvas.loadTotal) {
						loadProgress += loadStep;
						if (sceneReady) {
							if (showLoadingBar) {
								loadStep += 4;
								if (loadStep > 8) {
									loadStep = 8;
								}
							} else {
								loadProgress = GameCanvas.loadTotal;
							}
						}

						// The spin yields so the thread entering the scene can run.
						while (loadProgress
								* 100
								/ GameCanvas.loadTotal > 80
								&& !sceneReady) {
							Thread.yield();
						}

						// Clamping makes the exit test, which checks for equality, hit exactly
						// loadTotal.
						if (loadProgress > GameCanvas.loadTotal) {
							loadProgress = GameCanvas.loadTotal;
						}

						try {
							if (showLoadingBar) {
								GameCanvas.this.repaint();
								GameCanvas.this.serviceRepaints();
								Thread.sleep(30L);
								System.gc();
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

				}
			};
			loader.start();
			// Yielding gives the new thread a chance to draw the empty bar before the enter work
			// starts.
			Thread.yield();
		}

	}

	private static void releaseLoadingBar() {
		releaseImage(24);
	}

	private void checkLoadDone() {
		// The switch finishes only after the scene has been entered and the bar is full. The bar's
		// image is then released, because nothing else draws it.
		if (this.sceneReady && this.loadProgress >= loadTotal) {
			this.loading = false;
			this.currentScene = this.nextScene;
			this.loadProgress = loadTotal;
			releaseLoadingBar();
			this.updateInput();
			// Flag 0x10 restarts the remembered track; flag 8 in startScene had stopped it.
			if ((this.sceneFlags & 0x10) != 0) {
				playSound(currentMusic, musicLoopCount);
			}

		}
	}

	private void paintLoading(Painter painter, Graphics g) {
		fillScreen(g, 0);
		// The empty bar is drawn first. The image is then drawn again at the same spot under a
		// clip whose width follows progress, so only the top 9 rows up to that width show.
		painter.drawFrame(1, getImage(24), loadBarX, loadBarY, 0, 0, 143, 9);
		// The clip width grows with progress: at 125 of 250 it is 125 * 143 / 250 = 71 pixels.
		g.setClip(loadBarX, loadBarY, this.loadProgress * 143 / loadTotal, 9);
		g.drawImage(getImage(24), loadBarX, loadBarY, 0);
		g.setClip(0, 0, 240, 320);
	}

	private void startIntro() {
		loadImages(INTRO_IMAGES);
		this.introTicks = 0;
	}

	private static void releaseIntro() {
		releaseImages(INTRO_IMAGES);
	}

	private void tickIntro() {
		// At about 50 ms per frame the intro lasts a little over 3 seconds. Flags 6 release the
		// intro images and enter the sound prompt without a bar.
		++this.introTicks;
		if (this.introTicks > 60) {
			this.startScene(2, 6, null);
		}

	}

	private void paintIntro(Graphics g) {
		fillScreen(g, 16777215);
		// The first image is shown for 30 ticks, the second for the rest, both centred on a white
		// screen.
		if (this.introTicks < 30) {
			g.drawImage(getImage(36), 120, 160, 3);
		} else {
			g.drawImage(getImage(7), 120, 160, 3);
		}

	}

	private static void enterSoundPrompt() {
		getImage(33);
	}

	private static void releaseSoundPrompt() {
		releaseImage(33);
	}

	private void paintSoundPrompt(Painter painter, Graphics g) {
		fillScreen(g, 0);
		drawCenterIcon(painter);
		drawAltLeftButton(painter);
		drawAltRightButton(painter);
	}

	private void updateSoundPrompt() {
		// Either key stores the choice in soundEnabled, then opens the title with flags 7: bar,
		// release of the prompt image and entry of the title.
		if (isKeyPressed(48)) {
			soundEnabled = true;
			this.startScene(4, 7, null);
		} else if (isKeyPressed(64)) {
			soundEnabled = false;
			this.startScene(4, 7, null);
		}

	}

	private static void enterSkipIntro() {
		getImage(33);
	}

	private static void releaseSkipIntro() {
		releaseImage(33);
	}

	private void paintSkipIntro(Painter painter, Graphics g) {
		fillScreen(g, 0);
		g.setColor(16777215);
		g.drawString("跳过开场", 120, 160, 17);
		drawLeftButton(painter);
	}

	private void updateSkipIntro() {
		if (isKeyPressed(48)) {
			this.startScene(4, 7, null);
		}

	}

	private void enterTitle() {
		// Entering the title forgets any game in progress: the visited minimap, the pending
		// position and HP, the stage number and the story flags are all cleared, so continuing
		// must come from loadGame.
		visited = null;
		pendingHp = -1;
		pendingX = -1;
		pendingY = -1;
		stageNumber = 0;
		resetStoryFlags();
		this.titleIndex = 0;
		loadImages(TITLE_IMAGES);
		// Title track 0 starts with loop count -1, which loops it until stopped.
		playSound(0, -1);
	}

	private static void releaseTitle() {
		releaseImages(TITLE_IMAGES);
	}

	private void paintTitle(Painter painter, Graphics g) {
		fillScreen(g, 0);
		g.setColor(16711680);
		painter.drawImage(getImage(5), 0, 0, 0, 0);
		// The highlighted entry is frame titleIndex of image 6, one 47 by 12 frame per menu entry.
		painter.drawFrame(this.titleIndex, getImage(6), 120, 274, 0, 17, 47, 12);
		drawLeftButton(painter);
		drawCheatHint(painter, g);
	}

	private void updateTitle() {
		// Keys 4 and 8 move through six entries, 0 to 5, without wrapping; key 48 acts on the
		// selected entry.
		if (isKeyPressed(4) && this.titleIndex > 0) {
			--this.titleIndex;
		}

		if (isKeyPressed(8)) {
			if (this.titleIndex + 1 < 6) {
				++this.titleIndex;
			}
		} else if (isKeyPressed(48)) {
			switch (this.titleIndex) {
			case 0:
				storyFlags[0] = 1;
				this.newGameRequested = true;
				// Flags 15 = bar, release, enter and stopMusic. This path starts a new game and
				// sets storyFlags[0] first.
				this.startScene(10, 15, null);
				break;
			case 1:
				// Without a save the stage still starts, just without continueRequested, so
				// resetLevel builds stage 0 from the state that enterTitle cleared.
				if (hasSaveGame()) {
					this.continueRequested = true;
				}

				this.startScene(10, 15, null);
				break;
			case 2:
				// About, help and settings use flag 4 only, so the title images stay loaded.
				// Returning with flag 2 therefore needs no new entry.
				this.startScene(5, 4, null);
				break;
			case 3:
				this.startScene(6, 4, null);
				break;
			case 4:
				// The Integer argument tells the settings scene to return to the title, scene 4.
				this.startScene(7, 4, new Integer[] { new Integer(4) });
				break;
			case 5:
				// The run loop stops after this frame.
				this.exitRequested = true;
				break;
			default:
			}
		}

	}

	private void showAbout() {
		String text = "关于^开发公司:^示例软件工作室^官方网站:^www.studio.example^";
		// The about text uses '^' as its line break. The phone line is appended only when the
		// purchase screen's hideHotline flag is false.
		if (!this.smsScreen.hideHotline) {
			text = text + "客服电话号码：^000-00000000^";
		}

		// It is shown as an opaque-free, non-closing text page, which render draws over
		// paintAbout's backdrop.
		showMessage(text, false, false, null);
	}

	private static void releaseAbout() {
		closeTextPage();
		System.gc();
	}

	private void updateAbout() {
		if (isKeyPressed(64)) {
			// Reached only after the text page has closed, because while it is up updateScene
			// routes key 64 to handleTextPageInput.
			this.startScene(4, 2, null);
		}

	}

	private void tickAbout() {
		// This page never closes by itself, so this fires on the tick after key 64 closed it. Flag
		// 2 releases this scene and returns without entering the title, whose images were never
		// released.
		if (!textPageShown) {
			this.startScene(4, 2, null);
		}

	}

	private void paintAbout(Painter painter, Graphics g) {
		fillScreen(g, 0);
		paintTextPage(painter, g);
		drawRightButton(painter);
	}

	private static void showHelp() {
		showMessage("-帮助-^-游戏中-^2.4.6.8键:控制人物移动^确认键.5键:攻击^7.9.*.#键:快捷键^0键:切换快捷栏^左右软键:菜单及暂停^^-菜单界面-^2.4.6.8键:选择^确认键.5键:确认^左右软键:确认及返回", false, false, null);
	}

	private static void releaseHelp() {
		closeTextPage();
		System.gc();
	}

	static {
		Font.getDefaultFont();
		font = smallFont;
		CJK_CHAR_WIDTH = font.charWidth('中');
		LATIN_CHAR_WIDTH = font.charWidth('A');
		// Two pixels of line spacing are added when the font's height equals its CJK width; a
		// 12-pixel font gives 14.
		LINE_HEIGHT = CJK_CHAR_WIDTH == font.getHeight() ? CJK_CHAR_WIDTH + 2 : font.getHeight();
		// A label glyph's width is 255 divided by the number of characters in the table that
		// drawText searches: 17 characters give 15 pixels.
		ATTR_LABEL_WIDTH = 255 / "力防灵体躲闪暴击护武经验气血等级金".length();
		// Digits are cut the same way: 91 / 13 gives 7 pixels per glyph.
		DIGIT_WIDTH = 91 / "0123456789/+-".length();
		// Trade labels: 135 / 9 gives 15 pixels per glyph.
		TRADE_LABEL_WIDTH = 135 / "合计价格金钱持有数".length();
		loadTotal = 250;
		loadBarX = 48;
		loadBarY = 302;
		INTRO_IMAGES = new int[] { 26, 36, 7 };
		TITLE_IMAGES = new int[] { 33, 5, 6 };
		gameRunning = true;
		controlEnabled = true;
		PAUSE_MENU = new String[] { "角色信息", "继续游戏", "游戏设置", "回主菜单", "退出游戏" };
		PAUSE_MENU_COUNT = PAUSE_MENU.length;
		// The box is five CJK glyphs wide plus a 2-pixel border, while the entries are four glyphs
		// centred inside it. With 12-pixel glyphs the box is 62 wide at x 89 and the text starts
		// at x 96.
		PAUSE_MENU_WIDTH = CJK_CHAR_WIDTH * 5 + 2;
		PAUSE_MENU_HEIGHT = LINE_HEIGHT * PAUSE_MENU_COUNT + 2;
		PAUSE_MENU_X = (240 - PAUSE_MENU_WIDTH) / 2;
		PAUSE_MENU_Y = (320 - PAUSE_MENU_HEIGHT) / 2;
		PAUSE_TEXT_X = (240 - CJK_CHAR_WIDTH * 4) / 2;
		PAUSE_TEXT_Y = (320 - LINE_HEIGHT * PAUSE_MENU_COUNT) / 2;
		PAUSE_LINE_HEIGHT = LINE_HEIGHT;
		chargeMenu = new String[] { "购买金钱", "保存游戏", "双倍经验", "立即升级", "血气全满" };
		CHARGE_MENU_WIDTH = CJK_CHAR_WIDTH * 5 + 2;
		CHARGE_MENU_HEIGHT = LINE_HEIGHT * chargeMenu.length + 2;
		CHARGE_MENU_X = (240 - CHARGE_MENU_WIDTH) / 2;
		CHARGE_MENU_Y = (320 - CHARGE_MENU_HEIGHT) / 2;
		CHARGE_TEXT_X = (240 - CJK_CHAR_WIDTH * 4) / 2;
		CHARGE_TEXT_Y = (320 - LINE_HEIGHT * chargeMenu.length) / 2;
		TAB_NAMES = new String[] { "角色", "装备", "技能", "物品", "快捷" };
		// Stat values start five digit cells right of their labels; with DIGIT_WIDTH 7 that is x
		// 53 and x 171.
		STAT_LEFT_X = 18 + 5 * DIGIT_WIDTH;
		STAT_RIGHT_X = 136 + 5 * DIGIT_WIDTH;
		equipSlots = new ItemList(5);
		shortcuts = new SkillList(8);
		learnedSkills = new SkillList();
		storyFlags = new short[200];
		currentMusic = 0;
		musicLoopCount = -1;
		soundQueue = new SkillList();
		// allocSprites creates this many slots, and spawns count down from it.
		spriteCapacity = 240;
		unitsReady = true;
		// The dialog box is two lines tall at the bottom of the screen, and the face strip starts
		// 30 pixels above it. NAME_BOX_Y works out to DIALOG_BOX_Y - NAME_BOX_HEIGHT, so the name
		// box sits directly on the dialog box: with LINE_HEIGHT 14 the box starts at y 288 and the
		// name box at y 270.
		DIALOG_BOX_HEIGHT = LINE_HEIGHT * 2 + 4;
		DIALOG_BOX_Y = 320 - DIALOG_BOX_HEIGHT;
		DIALOG_FACE_Y = DIALOG_BOX_Y - 30;
		NAME_BOX_WIDTH = CJK_CHAR_WIDTH * 6 + 4;
		NAME_BOX_HEIGHT = LINE_HEIGHT + 4;
		NAME_BOX_Y = DIALOG_FACE_Y + 30 - NAME_BOX_HEIGHT;
		// Indexed by speaker code; code 0 maps to -1, so it shows no face box.
		FACE_IMAGES = new byte[] { -1, 10, 11, 12, 13, 14 };
		stageReady = true;
		// A target of -1 means drawFade draws nothing.
		transitionTarget = -1;
		bag = new ItemList();
		stageNumber = 0;
		pendingX = -1;
		pendingY = -1;
		pendingHp = -1;
		// The map starts in ring-buffer mode; initLevelData creates the buffer only while this is
		// true.
		useBuffer = true;
		saveClosed = true;
		// The cache has one entry per resource path, so any id below that count is valid.
		IMAGE_CACHE = new Image[ResourcePaths.paths.length];
		DIRECTION_KEYS = new int[] { 4, 4, 8, 8, 1, 2, 1, 2 };
	}

    private void updateHelp() {
        if (isKeyPressed(64)) {
            startScene(4, 2, null);
        }
    }

    private void tickHelp() {
        if (!textPageShown) {
            startScene(4, 2, null);
        }
    }

    private void paintHelp(Painter p, Graphics g) {
        fillScreen(g, 0x000000);
        drawRightButton(p);
    }

    private void updateSoundSetting() {
        if (isKeyPressed(64)) {
            // Key 64 goes back to the scene named in sceneArgs[0] with flag 2, which releases
            // nothing for this scene; the caller's images were never released.
            startScene(((Integer) this.sceneArgs[0]).intValue(), 2, null);
        }
        else {
            if (isKeyPressed(48)) {
                // Key 48 toggles the setting and plays or stops the remembered track at once.
                soundEnabled = !soundEnabled;
                if (soundEnabled) {
                    // currentMusic is -1 only after stopSound ran with immediate set; track 0 is
                    // used in that case.
                    if (currentMusic == -1) {
                        currentMusic = 0;
                    }
                    playSound(currentMusic, musicLoopCount);
                } else {
                    stopMusic();
                }
            }

        }
    }

    private void paintSoundSetting(Painter p, Graphics g) {
        fillScreen(g, 0x000000);
        g.setColor(0xFFFFFF);
        if (soundEnabled) {
            g.drawString("\u5173\u95ed\u97f3\u4e50?", 120, 160, 17);
        } else {
            g.drawString("\u6253\u5f00\u97f3\u4e50?", 120, 160, 17);
        }
        drawLeftButton(p);
        drawRightButton(p);
    }

    private static void enterGameOver() {
        getImage(2);
        playSound(6, -1);
    }

    private static void releaseGameOver() {
        releaseImage(2);
    }

    private void updateGameOver() {
        if (isKeyPressed(112)) {
            // Flags 15 stop the game over track, release its image and enter the title with a bar.
            startScene(4, 15, null);
        }
    }

    private void paintGameOver(Painter p, Graphics g) {
        fillScreen(g, 0x000000);
        p.drawImage(getImage(2), 120, 160, 0, 3);
        drawRightButton(p);
    }

    private void resetLevel() {
        // Every gate that updateInput tests for the stage is opened again, and overlays left from
        // the previous level are dropped.
        stageReady = true;
        mapDirty = true;
        unitsReady = true;
        controlEnabled = true;
        gameRunning = true;
        heroMoved = false;
        cameraFocus = null;
        transitionActive = false;
        // transitionTarget 1 with stageReady true makes drawFade paint the whole screen black on
        // every frame. The level stays hidden until startFade with an even target, or resetFade,
        // changes transitionTarget.
        transitionTarget = 1;
        transitionTimer = 0;
        dialogActive = false;
        shopActive = false;
        pauseMenuShown = false;
        heroLocked = false;
        heroHidden = false;
        // loadGame only fills stageNumber and the pending and saved fields. The new-game branch
        // runs after it, so a new game wins if both flags are set.
        if (this.continueRequested) {
            loadGame();
        }
        if (this.newGameRequested) {
            visited = null;
            pendingHp = -1;
            pendingX = -1;
            pendingY = -1;
            stageNumber = 0;
            resetStoryFlags();
        }
        // busyWait yields in a loop for 400 ms, which also gives the loader thread time to move
        // the bar.
        busyWait(400);
        // Slots are created before the scene is loaded, because loadAnimImages walks spriteSlots
        // up to spriteCount.
        allocSprites();
        // The scene must be loaded and parsed before sceneAnimIds exists. The animation for every
        // tile id is loaded before the planes and level data use them.
        loadScene(stageNumber);
        parseScene();
        parseSceneTables();

        int i;

        for (i = 0; i < sceneAnimIds.length; ++i) {
            loadAnim(sceneAnimIds[i]);
        }

        busyWait(50);
        // Planes come from entry stageNumber of /p0.bin. initLevelData then derives the map size,
        // isometric mode and the buffer from them.
        loadPlanes(0, stageNumber);
        initLevelData();

        // Images are attached again after the level data exists, running the same per-animation
        // pass over the sprite slots a second time.
        for (i = 0; i < sceneAnimIds.length; ++i) {
            loadAnimImages(sceneAnimIds[i]);
        }

        busyWait(50);
        // The camera is created only now, because its bounds need mapPixelWidth and mapPixelHeight
        // from initLevelData.
        initCamera();
        // The draw list and active count restart from zero, replacing the spriteCount that
        // parseScene set; the loop below counts the actors back in.
        drawCount = 0;
        spriteCount = 0;

        // Each scene sprite gets its own array index as index, so updateStage and
        // removeSprite can address it by position.
        for (i = 0; i < actorCount; ++i) {
            spriteSlots[i].setIndex(i);
            spriteSlots[i].reset();
            collectSprite(i);
            ++spriteCount;
        }

        // setFocusSprite snaps the camera to the player and marks the map dirty. The two calls
        // after it snap again to target with no speed, so the camera starts exactly on the player.
        setFocusSprite(Sprite.player);
        motion.setTargetX(target.x, 0, 0, true);
        motion.setTargetY(target.y, 0, 0, true);
        targetLocked = motion.update();
        // When isometric is false, the HUD animations and images are fetched here, so the first frame
        // does not stall loading them.
        if (!isometric) {
            loadAnim(28);
            loadAnim(22);
            loadAnim(23);
            getImage(17);
            getImage(34);
            getImage(29);
            getImage(27);
            getImage(28);
        }

        // One stage update before the first paint fills and sorts the draw list and moves the
        // camera.
        updateStage();
        // Both requests are consumed here, so a later restart of the stage builds from the current
        // state.
        this.newGameRequested = false;
        this.continueRequested = false;
    }

    private static void releaseStage() {
        // Drops everything resetLevel built: scene data, object tables, animations, sprite state,
        // camera, planes and buffer, minimap and HUD images. The sprite slots stay allocated until
        // the next allocSprites.
        clearScene();
        clearSceneTables();
        clearAnims();
        resetSprites();
        clearCamera();
        clearPlanes();
        releaseAll();
        clearMiniMap();
        releaseImage(38);
        releaseImage(34);
        releaseImage(17);
        releaseImage(29);
        releaseImage(27);
        System.gc();
    }

    private void updateStage() {
        if (this.pauseRequested) {
            // While pauseRequested is set, each call offers purchase 5 and reads its result at
            // once; no sprite is updated in that frame.
            this.smsScreen.open(this, 5, 1, "",
                    "\u7acb\u523b\u590d\u6d3b\u6295\u5165\u6218\u6597\uff0c2.00\u5143/\u6b21\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\uff0c\u8d2d\u4e70\u540e\u7acb\u523b\u590d\u6d3b\uff0c\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c\u518d\u6b21\u590d\u6d3b\u9700\u91cd\u65b0\u53d1\u9001\u77ed\u4fe1\u3002");
            onDialogResult();
            return;
        }

        int i;

        // Pending sprites are swapped from spawnSlot into the slots just after the active range.
        // This keeps spriteSlots[0..spriteCount) contiguous.
        if (pendingSpawns > 0) {
            for (i = 0; i < pendingSpawns; ++i) {
                int target = i + spriteCount;
                swapSprites(spriteSlots, target, spawnSlot);
                spriteSlots[target].index = target;
                spriteSlots[spawnSlot].init();
                collectSprite(target);
                ++spawnSlot;
            }

            spriteCount += pendingSpawns;
            pendingSpawns = 0;
        }

        // Sprites update in slot order, so scene actors run before spawned ones.
        for (i = 0; i < spriteCount; ++i) {
            spriteSlots[i].update();
        }

        // Sprites flagged 64 are removed after all updates. Removal compacts the slots and
        // rebuilds the draw list.
        for (i = 0; i < spriteCount; ++i) {
            Sprite s;
            if ((s = spriteSlots[i]).hasFlag(64)) {
                removeSprite(s.index);
            }
        }

        // The draw list is ordered by y times yScale, so lower sprites are drawn later and appear
        // in front.
        sortSprites(drawList, drawCount);
        // The camera follows cameraFocus when it is set, otherwise target, at that sprite's camera speed
        // and acceleration.
        if (cameraFocus != null) {
            motion.setTargetX(cameraFocus.x, cameraFocus.cameraSpeedX, cameraFocus.cameraAccelX, false);
            motion.setTargetY(cameraFocus.y, cameraFocus.cameraSpeedY, cameraFocus.cameraAccelY, false);
        } else {
            motion.setTargetX(target.x, target.cameraSpeedX,
                    target.cameraAccelX, false);
            motion.setTargetY(target.y, target.cameraSpeedY,
                    target.cameraAccelY, false);
        }

        targetLocked = motion.update();
    }

    private void paintStage(Painter p, Graphics g) {
        // The tiles go first, so sprites and the HUD are drawn over them.
        drawMap(p, g);

        int i;

        // Sprites are hidden while a text page is up; drawMap also skips the tiles then.
        if (!textPageShown) {
            for (i = 0; i < drawCount; ++i) {
                drawList[i].render(p, g);
            }
        }
        // The HUD is drawn only outside isometric mode, matching the HUD images that resetLevel
        // preloads.
        if (!isometric) {
            drawHealthBars(p, g);
            g.setColor(0x000000);
            // The bottom 29 rows, y 291 to 320, are blanked for the shortcut bar and its frame
            // image 38.
            g.fillRect(0, 291, 240, 29);
            g.setColor(0xFFFFFF);
            drawShortcutBar(p, g, 18, 291);
            p.drawImage(getImage(38), 0, 291, 0, 0);
        }

        drawMiniMap(p, g);
    }

    private void handleStageInput() {
        // Keys reach the stage only with no fade, pause menu, text page, purchase menu or message
        // up.
        if (!transitionActive && !pauseMenuShown && !textPageShown && !shopOpen && !messageShown) {
            // Key 32 opens the pause menu; key 64 opens the purchase menu unless heroMoved is set.
            if (isKeyPressed(32)) {
                showMainMenuButtons();
                return;
            }

            if (!heroMoved && isKeyPressed(64)) {
                openShop();
                return;
            }
        }

    }

    private static void drawHealthBars(Painter p, Graphics g) {
        p.drawImage(getImage(29), 0, 0, 0, 0);
        g.setColor(0xF75B1E);
        // Bars are scaled with integer math, multiplying first: 50 HP of 200 fills 50 * 130 / 200
        // = 32 of 130 pixels. MP and experience use 122 and 103 pixels. maxHp, maxMp and nextExp
        // must not be zero.
        g.fillRect(58, 4, Sprite.player.hp * 130 / Sprite.player.maxHp, 6);
        g.setColor(0x3C63F3);
        g.fillRect(56, 12, Sprite.player.mp * 122 / Sprite.player.maxMp, 6);
        g.setColor(0xBEB8F3);
        g.fillRect(56, 20, Sprite.player.exp * 103 / Sprite.player.nextExp, 6);
    }

    private static void drawScrollBar(Graphics g, int x, int y, int width, int barHeight, int scroll, int visible,
                                int total) {
        // The filled height is proportional to visible. For example, barHeight 40, visible 30 and
        // total 100 give 12.
        int filled = barHeight * visible / total;
        // This divides by total - visible, so the call needs visible != total.
        int offset = (barHeight - filled) * scroll / (total - visible);
        // With the numbers above and scroll 35 of the 70 scrollable rows, offset is (40 - 12) * 35
        // / 70 = 14, so the thumb sits halfway down.
        g.setColor(0x599910);
        g.drawRect(x, y, width, barHeight);
        g.setColor(0x9FE01F);
        g.fillRect(x, y + offset, width, filled);
    }

    /**
     * Shows a full-screen scrolling text page and pauses the stage through gameRunning. opaque
     * blacks out the scene behind it, image is drawn centred behind the text and dropped from the
     * cache when the page closes, and autoClose lets the page close itself after a hold.
     */
    public static void showMessage(String text, boolean opaque, boolean autoClose, Image image) {
        // The text is wrapped to the 240-pixel screen width, with '^' as the break character. The
        // block starts at y = 320, just below the screen, and scrollTextPage scrolls it up from
        // there.
        pageLines = TextWrap.wrapText(text, font, 240, '^');
        // The page's height in pixels decides when scrolling stops.
        pageHeight = pageLines.length * LINE_HEIGHT;
        pageY = 320;
        gameRunning = false;
        textPageShown = true;

        // The hold count restarts for each page.
        textPageHoldTicks = 0;
        textPageOpaque = opaque;
        textPageImage = image;
        textPageAutoClose = autoClose;
    }

    private static void scrollTextPage() {
        // The page rises 2 pixels per tick and stops once its bottom is above y 224; the step is
        // undone there. A 140-pixel page settles at y 84, since 82 + 140 is below 224 and the undo
        // puts it back at 84.
        pageY -= 2;
        if (pageY + pageHeight < 224) {
            pageY += 2;
            // The post-increment closes the page when the count was already 41, on the 42nd held
            // tick, about 2 seconds at 50 ms a frame.
            if (textPageAutoClose && textPageHoldTicks++ > 40) {
                gameRunning = true;
                closeTextPage();
            }
        }
    }

    private static void closeTextPage() {
        textPageShown = false;
        pageLines = null;
        gameRunning = true;
        // The image is dropped from the cache by identity, so any other user of that cached image
        // also loses it.
        releaseImage(textPageImage);
        textPageImage = null;
        // If exit was requested while the page was up, the game goes back to the title with flags
        // 15 and the request is cleared. resetFade leaves transitionTarget at -1, so no fade is
        // drawn.
        if (getGame().exitRequested) {
            getGame().startScene(4, 15, null);
            getGame().exitRequested = false;
            resetFade();
        }
    }

    private static void paintTextPage(Painter p, Graphics g) {
        // An opaque page hides the scene completely; otherwise the text is drawn over it.
        if (textPageOpaque) {
            g.setColor(0x000000);
            g.fillRect(0, 0, 240, 320);
        }

        if (textPageImage != null) {
            p.drawImage(textPageImage, 120, 160, 0, 3);
        }

        // Each line is drawn twice, a dark copy one pixel down and right as a shadow, then the
        // white text on top, centred on x 120.
        for (int i = 0; i < pageLines.length; ++i) {
            g.setColor(0x333333);
            g.drawString(pageLines[i], 121, i * LINE_HEIGHT + pageY + 1, 17);
            g.setColor(0xFFFFFF);
            g.drawString(pageLines[i], 120, i * LINE_HEIGHT + pageY, 17);
        }
    }

    private static void drawLabel(Painter p, Graphics g, String text, int textColor) {
        int width = font.stringWidth(text) + 4;
        int height = LINE_HEIGHT + 4;
        // Shifts bind after subtraction, so left is (240 - width) / 2: a 72-pixel text gives a
        // 76-pixel box at x 82.
        int left = 240 - (font.stringWidth(text) + 4) >> 1;
        int top = 320 - (LINE_HEIGHT + 4) >> 1;
        drawPanel(g, left, top, width, height);
        g.setColor(textColor);
        g.drawString(text, left + 2, top + 2, 0);
    }

    private static void handleTextPageInput() {
        // Only key 64 closes a page by hand; resetInput runs first so the same press does not also
        // reach the scene below.
        if (isKeyPressed(64)) {
            resetInput();
            closeTextPage();
        }
    }

    public static void drawPanel(Graphics g, int x, int y, int width, int height) {
        // Fills the box dark, then draws a light top edge and a darker left edge; the right and
        // bottom edges are not drawn.
        g.setColor(0x111310);
        g.fillRect(x, y, width, height);
        g.setColor(0x61615A);
        g.drawLine(x, y, x + width, y);
        g.setColor(0x3F3F3C);
        g.drawLine(x, y, x, y + height);
    }

    private static void fillPanel(Graphics g, int x, int y, int width, int height, int bgColor) {
        g.setColor(bgColor);
        g.fillRect(x, y, width, height);
        g.setColor(0x61615A);
        g.drawLine(x, y, x + width, y);
        g.setColor(0x3F3F3C);
        g.drawLine(x, y, x, y + height);
    }

    private static void drawBorder(Graphics g, int x, int y, int width, int height) {
        // Three nested one-pixel rectangles just outside the box, from x - 3 to x + width + 2,
        // form the selection frame.
        g.setColor(0x9142D3);
        g.drawRect(x - 3, y - 3, width + 5, height + 5);
        g.setColor(0xECF5F4);
        g.drawRect(x - 2, y - 2, width + 3, height + 3);
        g.setColor(0x502AA6);
        g.drawRect(x - 1, y - 1, width + 1, height + 1);
    }

    public final void openCardDraw() {
        // Flag 5 shows the bar and enters the card draw without releasing the stage, so
        // saveAndReturn can go back with flag 2 and no reload.
        startScene(37, 5, null);
    }

    private void saveAndReturn() {
        // chargePending is true only while saveGame runs.
        chargePending = true;
        // Leaving the card draw always saves first, so drawn cards and spent gold are written at
        // once.
        saveGame();
        chargePending = false;
        // Flag 2 releases the card images; the stage was never released, so it simply continues.
        startScene(10, 2, null);
    }

    private static void enterCardDraw() {
        // Each visit starts in price mode with the cursor in the top-left cell.
        cardRow = 0;
        cardColumn = 0;
        cardMode = 0;
        getImage(4);
        getImage(30);
        getImage(8);
    }

    private static void releaseCardDraw() {
        releaseImage(4);
        releaseImage(30);
        releaseImage(8);
    }

    private void updateCardDraw() {
        // The first screen only shows the price. Key 48 switches to selection mode (cardMode 1).
        // The same key then performs a draw.
        if (cardMode == 0) {
            if (isKeyPressed(48)) {
                cardMode = 1;
            }

            return;
        }

        // Keys 4 and 8 move the row (cardRow) and keys 1 and 2 move the column (cardColumn). Both
        // are clamped to 0..2 to match the 3x3 grid in paintCardDraw.
        if (isKeyPressed(4)) {
            if (cardRow > 0) {
                --cardRow;
            }

            return;
        }

        if (isKeyPressed(8)) {
            if (cardRow + 1 < 3) {
                ++cardRow;
            }

            return;
        }

        if (isKeyPressed(1)) {
            if (cardColumn > 0) {
                --cardColumn;
            }

            return;
        }

        if (isKeyPressed(2)) {
            if (cardColumn + 1 < 3) {
                ++cardColumn;
            }

            return;
        }

        if (isKeyPressed(48)) {
            // A draw costs 2000 gold. With less, only a modal message is shown and nothing else
            // changes.
            if (Sprite.player.gold < 2000) {
                showMessage("\u91d1\u94b1\u4e0d\u8db3", true, false);
            } else {
                int minItem = 0;
                int maxItem = 0;
                // 90% of draws are limited to the hero's level, the rest reach up to five levels above it
                if (RandomUtil.randomInt(0, 99) < 90) {
                    minItem = 0;
                    maxItem = Sprite.player.level;
                } else {
                    minItem = Sprite.player.level;
                    maxItem = Sprite.player.level + 5;
                }

                // Candidates collect here; when none match, the draw does nothing.
                ItemList tempList = new ItemList();
                if (minItem >= 0 && maxItem >= 0) {
                    int i;
                    // Only every fourth entry in the first quarter of items is checked. For
                    // example, a pool of 32 checks indices 0, 4.
                    for (i = 0; i < items.length / 4; i += 4) {
                        Item item;
                        if ((item = items[i]).isEquippable() &&
                                item.requiredLevel >= minItem &&
                                item.requiredLevel <= maxItem) {
                            tempList.add(item);
                        }
                    }

                    if (tempList.isEmpty()) {
                        for (i = 0; i < items.length / 4; i += 4) {
                            Item item;
                            if ((item = items[i]).isEquippable() &&
                                    item.requiredLevel >= minItem &&
                                    item.requiredLevel <= maxItem) {
                                tempList.add(item);
                            }
                        }
                    }
                }

                // With no candidate, nothing is drawn and no gold is taken.
                if (!tempList.isEmpty()) {
                    int pick = RandomUtil.randomInt(0, tempList.count - 1);
                    int cardId = tempList.items[pick].itemId;
                    // Candidates are all multiples of four, the first ids of their groups, so
                    // adding 0 to 3 stays inside the same group. r below 5 adds 3, below 10 adds
                    // 2, below 30 adds 1, otherwise nothing: base id 8 with r = 7 yields item 10.
                    int r;
                    // small chance to upgrade the drawn card by one to three grades
                    if ((r = RandomUtil.randomInt(0, 99)) < 5) {
                        cardId += 3;
                    } else if (r < 10) {
                        cardId += 2;
                    } else if (r < 30) {
                        cardId += 1;
                    }

                    // A copy goes into the bag, so the template in items stays untouched.
                    Item cardTemplate = items[cardId].copy();
                    bag.add(cardTemplate);
                    showMessage(new StringBuffer().append("\u5f97\u5230(").append(cardTemplate.name).append(")").toString(), true, false);
                    // Gold is taken only after the card is in the bag and the message is up.
                    Sprite.player.gold -= 2000;
                }
            }

            return;
        }

        if (isKeyPressed(64)) {
            // Key 64 leaves through saveAndReturn, which saves first.
            this.saveAndReturn();
        }

    }

    private void paintCardDraw(Painter p, Graphics g) {
        g.drawImage(getImage(4), 0, 0, 0);
        g.drawImage(getImage(30), 0, 0, 0);

        int x;
        int w;
        int i;
        for (i = 0; i < 3; ++i) {
            for (w = 0; w < 3; ++w) {
                // The 3 by 3 grid has cells 45 pixels apart from x 52 and 35 apart from y 107,
                // each showing image 8.
                x = 52 + w * 45;
                int h = 107 + i * 35;
                g.drawImage(getImage(8), x, h, 0);
                // The frame marks the selected cell only in selection mode.
                if (cardColumn == w && cardRow == i && cardMode == 1) {
                    drawBorder(g, x, h, 39, 29);
                }
            }
        }

        if (cardMode == 0) {
            // The price panel is three lines tall and centred vertically; with LINE_HEIGHT 14 its
            // top is (320 - 42) / 2 = 139.
            x = 320 - LINE_HEIGHT * 3 >> 1;
            g.setColor(0x52524A);
            g.fillRect(20, x, 200, LINE_HEIGHT * 3);
            g.setColor(0xFFFFFF);
            g.drawRect(20, x, 200, LINE_HEIGHT * 3);
            g.drawString("2000\u91d1\u4e00\u6b21", 120, (320 - LINE_HEIGHT * 3 >> 1) + 1, 17);
            g.drawString(new StringBuffer().append("\u6301\u6709 ").append(
                            Sprite.player.gold).toString(), 120,
                    (320 - LINE_HEIGHT * 3 >> 1) + 1 + LINE_HEIGHT + 4, 17);
        } else {
            drawLeftButton(p);
            drawAltRightButton(p);
        }

    }

    public final void openTrade(ItemList frames) {
        // The goods become both the shown list and the buy source. Stage updates stop through
        // controlEnabled, and flag 5 keeps the stage loaded for the later return with flag 2.
        controlEnabled = false;
        shopActive = true;
        inventory = frames;
        this.shopItems = frames;
        startScene(32, 5, null);
    }

    private static void enterTrade() {
        // The trade screen opens on its main menu, with the goods list scrolled to the top at six
        // rows a page.
        inventory.setScroll(0, 6, 40);
        tradeMode = 0;
        holdTicks = 0;
        tradeMenuIndex = 0;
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

    /***********************************************************************
     * 初始化
     ***********************************************************************/

    /**
     * 重置商店状态
     */
    public static void releaseTrade()
    {
        // Control returns to the stage, the list reference is dropped and the quantity goes back
        // to 1 for the next visit.
        controlEnabled = true;

        shopActive = false;
        inventory = null;
        tradeCount = 1;
        releaseImage(42);
        releaseImage(4);
        releaseImage(30);
        getImage(17);
        releaseImage(18);
        releaseImage(19);
        releaseImage(20);
        releaseImage(21);
        releaseImage(22);
        releaseImage(0);
    }

    /**
     * 进入界面时重置状态并加载图片
     */
    private void enterSkillShop()
    {
        menuCount = 0;
        menuIndex = 0;
        menuTop = 0;
        // Entering the screen clears controlEnabled and sets shopActive. drawTrade does nothing while shopActive
        // is false.
        controlEnabled = false;
        shopActive = true;
        // Page 0 is the two-entry menu, and the cursor of every page starts at 0.
        menuLevel = 0;
        for (int i = 0; i < menuStack.length; i++)
            menuStack[i] = 0;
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
    private static void releaseSkillShop()
    {
        skills = null;
        controlEnabled = true;
        shopActive = false;
        releaseImage(18);
        releaseImage(19);
        releaseImage(20);
        releaseImage(21);
        releaseImage(22);
        releaseImage(41);
        releaseImage(42);
    }

    private void handleSkillInput()
    {
        // Page 0 chooses between buying and upgrading, page 1 buys from skills, and page 2
        // upgrades from learnedSkills. Key 64 on a list returns to page 0 with cursor and scroll
        // reset; on page 0 it returns to the stage.
        switch (menuLevel)
        {
        case 0: // 技能主菜单
            if (isKeyPressed(4))
            {
                if (menuStack[menuLevel] > 0)
                    menuStack[menuLevel]--;
            }
            else if (isKeyPressed(8))
            {
                // Only two entries, so the cursor stays in 0..1.
                if (menuStack[menuLevel] < 1)
                    menuStack[menuLevel]++;
            }
            else if (isKeyPressed(48))
            {
                switch (menuStack[menuLevel])
                {
                case 0: // 购买技能
                    menuLevel = 1;
                    break;

                case 1: // 升级技能
                    menuLevel = 2;
                    break;
                }
            }
            else if (isKeyPressed(64))
            {
                // 退回上一级
                startScene(10, 2, null);
            }
            return;

        case 1: // 购买技能列表
            if (isKeyPressed(4))
            {
                if (menuIndex > 0)
                {
                    menuIndex--;
                    // Moving above the first visible row pulls the window up by one, which keeps
                    // menuIndex inside [menuTop, menuTop+5].
                    if (menuIndex < menuTop)
                        menuTop--;
                }
                // Every move restarts the description marquee at x 120.
                menuCount = 120;
            }
            else if (isKeyPressed(8))
            {
                if (menuIndex < skills.length - 1)
                {
                    menuIndex++;
                    // The list shows 6 rows starting at menuTop. When the cursor moves past the last
                    // visible row, the window scrolls by one. For example, with menuTop = 0 and menuIndex
                    // going from 5 to 6, 6 > 5, so menuTop becomes 1.
                    if (menuIndex > menuTop + 6 - 1)
                        menuTop++;
                }
                menuCount = 120;
            }
            else if (isKeyPressed(64))
            {
                menuLevel = 0;
                menuCount = 120;
                menuIndex = 0;
                menuTop = 0;
            }
            else if (isKeyPressed(48))
            {
                // stat4 is the purchase price. A failed check shows a modal message and leaves the
                // skill unbought; break and return have the same effect here, since nothing
                // follows the switch.
                SkillData skill = skills[menuIndex];
                if (Sprite.player.gold < skill.stat4)
                {
                    showMessage("金钱不足", true, false);
                    break;
                }
                else
                {
                    if (Sprite.player.level < skill.requiredLevel)
                    {
                        showMessage("等级不足", true, false); // 当前等级不足
                        break;
                    }
                    // The scan stops at the first learned skill with the same index. If no match
                    // is found, i ends equal to count, so a skill can be learned at most once.
                    int i = 0;
                    for (; i < learnedSkills.count; i++)
                    {
                        if (((SkillData) learnedSkills.get(i)).index == skill.index)
                            break;
                    }
                    if (i != learnedSkills.count)
                    {
                        showMessage("技能已存在", true, false);
                        break;
                    }
                    // The success message goes up before gold is taken and the skill is added; all
                    // three happen in the same call.
                    showMessage("购买成功", true, false);
                    Sprite.player.gold -= skill.stat4;
                    learnedSkills.add(skill);
                }
            }
            return;

        case 2: // 升级技能列表
            if (isKeyPressed(4))
            {
                if (menuIndex > 0)
                {
                    menuIndex--;
                    if (menuIndex < menuTop)
                        menuTop--;
                }
                menuCount = 120;
            }
            else if (isKeyPressed(8))
            {
                if (menuIndex < learnedSkills.count - 1)
                {
                    menuIndex++;
                    if (menuIndex > menuTop + 6 - 1)
                        menuTop++;
                }
                menuCount = 120;
            }
            else if (isKeyPressed(64))
            {
                menuLevel = 0;
                menuCount = 120;
                menuIndex = 0;
                menuTop = 0;
            }
            else if (isKeyPressed(48))
            {
                // Upgrading costs getStat() gold and stops at level 4.
                SkillData skill = (SkillData) learnedSkills.get(menuIndex);
                if (Sprite.player.gold < skill.getStat())
                {
                    showMessage("金钱不足", true, false);
                    break;
                }
                if (skill.level >= 4)
                {
                    showMessage("已经为最大等级", true, false);
                    break;
                }
                showMessage("升级成功", true, false);
                Sprite.player.gold -= skill.getStat();
                skill.levelUp();
            }
            return;
        }
    }

    private void drawSkills(Painter painter, Graphics graphics)
    {
        // Both pages share the background images 30 and 4; each menu level then draws its own
        // content.
        fillScreen(graphics, 0);
        painter.drawImage(getImage(30), 0, 0, 0, 0);
        painter.drawImage(getImage(4), 0, 0, 0, 0);

        switch (menuLevel) // 光标位置
        {
        case 0: // 技能主菜单
            int stringWidth = CJK_CHAR_WIDTH * 6;
            int editboxHeight = LINE_HEIGHT + 4;

            int editboxX = 120 - (short) (Painter.measure(17, 0, stringWidth, editboxHeight) >> 16);
            drawPanel(graphics, editboxX, 54, stringWidth, editboxHeight);
            drawPanel(graphics, editboxX, 99, stringWidth, editboxHeight);

            // The frame marks whichever of the two buttons menuStack holds for page 0.
            if (menuStack[menuLevel] == 0)
                drawBorder(graphics, editboxX, 54, stringWidth, editboxHeight);
            else
                drawBorder(graphics, editboxX, 99, stringWidth, editboxHeight);

            graphics.setColor(0x9ac6cb);
            graphics.drawString("购买技能", 120, 56, 17);
            graphics.drawString("升级技能", 120, 101, 17);
            break;

        case 1: // 购买技能列表
            // Up to six rows, 36 pixels apart from y 28, starting at menuTop.
            int itemCount = skills.length; // 总技能数量
            for (int i = 0; i < 6; i++)
            {
                int optionIndex = menuTop + i;
                if (optionIndex >= itemCount)
                    break;

                SkillData skill = skills[optionIndex];
                // Each row is a 224 by 29 panel with the skill's icon and, 44 pixels right, its
                // name.
                int rowY = 36 * i + 28;
                // This centres the text in the 36-pixel row. For example, with LINE_HEIGHT 16: (36
                // − 16 + 3) / 4 = 5, so the text sits 5 pixels below rowY.
                int strY = rowY + (36 - LINE_HEIGHT + 3) / 4;
                int strPadding = 6;

                drawPanel(graphics, strPadding, rowY, 224, 29);

                skill.draw(painter, strPadding, rowY);
                graphics.setColor(0x9ac6cb);
                graphics.drawString(skill.name, strPadding + 44, strY, 20);

                if (Sprite.player.level < skill.requiredLevel)
                {
                    // 等级不足时显示购买价格
                    painter.drawText(getImage(28), String.valueOf(skill.stat4), "0123456789/+-", 220, strY + 5, DIGIT_WIDTH, 11, 24, 0, 0);
                }
                else
                {
                    // Unlocked skills show getStat() in digit sheet 27, or '--' when requiredLevel
                    // is 4.
                    if (skill.requiredLevel == 4)
                        painter.drawText(getImage(27), "--", "0123456789/+-", 220, strY + 5, DIGIT_WIDTH, 11, 24, 1, 0);
                    else
                        painter.drawText(getImage(27), String.valueOf(skill.getStat()), "0123456789/+-", 220, strY + 5, DIGIT_WIDTH, 11, 24, 0, 0);
                }

                // Only the cursor row draws the description marquee, the icon frame and the gold
                // line at the bottom.
                if (menuIndex == optionIndex)
                {
                    // The description scrolls left 3 pixels per frame. Once its right end has
                    // passed x = 0, it restarts at the right edge (240). For example, a 300-pixel
                    // text wraps when menuCount drops below -300.
                    menuCount = menuCount - 3;
                    int stringLength = font.stringWidth(skill.description);
                    if (menuCount + stringLength < 0)
                        menuCount = 240;

                    graphics.setColor(0x0);
                    fillPanel(graphics, 2, 248, 236, 52, 0);

                    graphics.setColor(0x89bac9);
                    graphics.drawString(skill.description, menuCount, 251, 0);

                    // 光标
                    graphics.setColor(0x9142d3);
                    graphics.drawRect(3, rowY - 3, 44, 34);
                    graphics.setColor(0xecf5f4);
                    graphics.drawRect(4, rowY - 2, 42, 32);
                    graphics.setColor(0x502aa6);
                    graphics.drawRect(5, rowY - 1, 40, 30);

                    // 绘制持有金钱
                    painter.drawText(getImage(42), "金钱", "合计价格金钱持有数", 10, 300, TRADE_LABEL_WIDTH, 16, 36, 0, 0);
                    // The gold amount is drawn just after the two-character label, shifted by
                    // twice TRADE_LABEL_WIDTH.
                    painter.drawText(getImage(27), String.valueOf(Sprite.player.gold), "0123456789/+-", 14 + (TRADE_LABEL_WIDTH << 1), 300, DIGIT_WIDTH, 11, 36, 0, 0);
                }
            }

            // A scroll bar appears only beyond six skills; its 209-pixel track spans the six rows.
            if (itemCount > 6)
                drawScrollBar(graphics, 231, 28, 5, 209, menuTop, 6, itemCount);

            drawLeftButton(painter);
            drawAltRightButton(painter);
            return;

        case 2: // 升级技能列表
            // The upgrade page lists learnedSkills with their upgrade cost, and its cursor row
            // also shows the current level.
            int count = learnedSkills.count;
            for (int i = 0; i < 6; i++)
            {
                int idx = menuTop + i;
                if (idx >= count)
                    break;

                SkillData skill = (SkillData) learnedSkills.get(idx);
                int rowY = 36 * i + 28;
                int strY = rowY + (36 - LINE_HEIGHT + 3) / 4;
                int strPadding = 6;

                drawPanel(graphics, strPadding, rowY, 224, 29);

                skill.draw(painter, strPadding, rowY);
                graphics.setColor(0x9ac6cb);
                graphics.drawString(skill.name, strPadding + 44, strY, 20);

                painter.drawText(getImage(27), String.valueOf(skill.getStat()), "0123456789/+-", 204, strY + 5, DIGIT_WIDTH, 11, 24, 0, 0);

                if (menuIndex == idx)
                {
                    menuCount = menuCount - 3;

                    int stringLength = font.stringWidth(skill.description);
                    if (menuCount + stringLength < 0)
                        menuCount = 240;

                    graphics.setColor(0x0);
                    fillPanel(graphics, 2, 248, 236, 52, 0);

                    graphics.setColor(0x89bac9);
                    graphics.drawString(skill.description, menuCount, 251, 0);

                    graphics.setColor(0x9142d3);
                    graphics.drawRect(3, rowY - 3, 44, 34);
                    graphics.setColor(0xecf5f4);
                    graphics.drawRect(4, rowY - 2, 42, 32);
                    graphics.setColor(0x502aa6);
                    graphics.drawRect(5, rowY - 1, 40, 30);

                    painter.drawText(getImage(42), "金钱", "合计价格金钱持有数", 10, 300, TRADE_LABEL_WIDTH, 16, 36, 0, 0);
                    painter.drawText(getImage(27), String.valueOf(Sprite.player.gold), "0123456789/+-", 14 + (TRADE_LABEL_WIDTH << 1), 300, DIGIT_WIDTH, 11, 36, 0, 0);

                    painter.drawText(getImage(41), "等级", "力防灵体躲闪暴击护武经验气血等级金", 102, 300, ATTR_LABEL_WIDTH, 16, 36, 0, 0);
                    // The level value follows the label at 102, shifted by three times TRADE_LABEL_WIDTH.
                    painter.drawText(getImage(27), String.valueOf(skill.level), "0123456789/+-", 106 + (TRADE_LABEL_WIDTH * 3), 300, DIGIT_WIDTH, 11, 36, 0, 0);
                }
            }
            if (count > 6)
                drawScrollBar(graphics, 231, 28, 5, 209, menuTop, 6, count);
            break;

        default:
            return;
        }
        drawLeftButton(painter);
        drawAltRightButton(painter);
    }

    public final void showMessage(String string, boolean alert, boolean dirty)
    {
        // alert makes the box modal, so it blocks the scene until handleMessageInput closes it;
        // dirty makes it timed, so tickMessage hides it after 30 ticks.
        this.messageModal = alert;
        messageShown = true;
        this.menuTitle = string;
        this.messageTimer = 0;
        this.menuVisible = dirty;
        // The box is centred horizontally: a 100-pixel text gives a 104-pixel box at x 68.
        messageX = (240 - (font.stringWidth(this.menuTitle) + 4)) >> 1;
        // On the stage the box sits at y 106; elsewhere it is centred vertically.
        if (currentScene == 10)
            this.messageY = 106;
        else
            this.messageY = (320 - (LINE_HEIGHT + 4)) >> 1;
    }

    /***********************************************************************
     * 交易函数实现
     ***********************************************************************/

    /**
     * 绘制商店界面
     */
    private void drawTrade(Painter painter, Graphics graphics)
    {
        // Returns at once if the shop was not opened through openTrade or the skill shop.
        if (!shopActive)
            return; // 未激活则直接返回
        fillScreen(graphics, 0);
        painter.drawImage(getImage(30), 0, 0, 0, 0);
        painter.drawImage(getImage(4), 0, 0, 0, 0);
        switch (tradeMode)
        {
        case 0: // 购买/出售/升级装备
            // The main menu has three buttons six glyphs wide at y 54, 99 and 144; the frame marks
            // tradeMenuIndex.
            int stringWidth = CJK_CHAR_WIDTH * 6;
            int editboxHeight = LINE_HEIGHT + 4;
            int editboxX = 120 - (short) (Painter.measure(17, 0, stringWidth, editboxHeight) >> 16);
            drawPanel(graphics, editboxX, 54, stringWidth, editboxHeight);
            drawPanel(graphics, editboxX, 99, stringWidth, editboxHeight);
            drawPanel(graphics, editboxX, 144, stringWidth, editboxHeight);
            if (tradeMenuIndex == 0)
                drawBorder(graphics, editboxX, 54, stringWidth, editboxHeight);
            else
            {
                if (tradeMenuIndex == 1)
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
            // An empty list draws only the background, and key 64 read here returns to the main
            // trade menu.
            if (inventory == null || inventory.count == 0)
            {
                // 列表为空时按返回键
                if (isKeyPressed(64))
                {
                    // 恢复默认值
                    tradeMode = 0;
                    inventory.cursor = 0;
                    inventory.scrollOffset = 0;
                }
                return;
            }

            // index ends up as the on-screen row of the cursor, which positions the quantity
            // popup.
            int index = 0;
            Item[] filter = inventory.items;
            int offset = inventory.scrollOffset;
            int count = inventory.count;
            int current = inventory.cursor;
            int visibleCount = inventory.visibleRows;
            // Each visible row is a 224 by 29 panel, 36 pixels apart from y 28, with the icon, the
            // name and a price at the right.
            for (int row = 0; row < visibleCount; row++)
            {
                int itemIndex = row + offset;
                if (itemIndex >= count)
                    break;

                // Same centring as the skill rows, but based on the 29-pixel panel. With
                // LINE_HEIGHT 16 this gives (29 − 16 + 3) / 4 = 4.
                int strY = 36 * row + 28 + (29 - LINE_HEIGHT + 3) / 4;
                // Buying shows the price, selling half of it rounded down (75 gives 37), and
                // upgrading the price of the item at upgradeId.
                int correctPrice = filter[itemIndex].price;
                // 1:购买 2:出售 3:升级装备
                if (tradeMode == 2) // 出售时物品价格减半
                    correctPrice = filter[itemIndex].price >> 1;
                else if (tradeMode == 3) // 升级装备界面
                {
                    if (filter[itemIndex].upgradeId != -1)
                        // 升级价格取升级后装备的价格
                        correctPrice = items[filter[itemIndex].upgradeId].price;
                    else
                        correctPrice = 0;
                }

                // 绘制物品列表边框
                int itemY = 36 * row + 28;
                int strPadding = 6;
                drawPanel(graphics, strPadding, itemY, 224, 29);

                // 绘制物品图标和价格
                filter[itemIndex].drawIcon(painter, strPadding, itemY, 39);

                // Items with no upgrade show '--' in the alternate digit sheet.
                if (tradeMode == 3 && filter[itemIndex].upgradeId == -1)
                    painter.drawText(getImage(28), "--", "0123456789/+-", 220, strY + 2, DIGIT_WIDTH, 11, 24, 1, 0);
                else
                    painter.drawText(getImage(27), String.valueOf(correctPrice), "0123456789/+-", 220, strY + 2, DIGIT_WIDTH, 11, 24, 0, 0);

                // 绘制物品名称
                if (filter[itemIndex].equipped)
                    graphics.setColor(0x660000);
                else
                    graphics.setColor(0x9ac6cb);
                graphics.drawString(filter[itemIndex].name, strPadding + 44, strY, 20);

                // 当前光标选择的项, 区别处理
                if (current == itemIndex)
                {
                    index = row;

                    // This is the same marquee as in the skill lists, but it uses tradeTextX as
                    // the x position. 653, 676 and 696 reset it to 120.
                    tradeTextX -= 3;

                    // 绘制选择装备（物品）边框光标
                    drawBorder(graphics, 6, itemY, 224, 29);

                    // 文字框
                    fillPanel(graphics, 2, 248, 236, 52, 0);

                    // 绘制当前选择物品的信息, 如果是装备则显示装备的信息
                    if (filter[itemIndex].type != 0)
                    {
                        // For anything other than type 0, the summary lists the positive bonuses,
                        // then the required level and description of the group's base item, itemId
                        // rounded down to a multiple of four.
                        int upgradeId = filter[itemIndex].itemId;
                        Item equipInfo = items[upgradeId - upgradeId % 4]; // 同组的基础装备

                        StringBuffer strBuf = new StringBuffer();
                        if (filter[itemIndex].vitality > 0)
                            strBuf.append("体+" + filter[itemIndex].vitality + ",");
                        if (filter[itemIndex].spirit > 0)
                            strBuf.append("灵+" + filter[itemIndex].spirit + ",");
                        if (filter[itemIndex].strength > 0)
                            strBuf.append("力+" + filter[itemIndex].strength + ",");
                        if (filter[itemIndex].defense > 0)
                            strBuf.append("防+" + filter[itemIndex].defense + ",");
                        strBuf.append(equipInfo.requiredLevel + "级可装备" + "," + equipInfo.description);

                        graphics.setColor(0x89bac9);
                        graphics.drawString(strBuf.toString(), tradeTextX, 251, 0);
                        int stringLength = font.stringWidth(strBuf.toString());
                        if (tradeTextX + stringLength < 0)
                            tradeTextX = 240;
                    }
                    else
                    {
                        // 显示其他物品信息
                        graphics.setColor(0x89bac9);
                        graphics.drawString(filter[itemIndex].description, tradeTextX, 251, 0);
                    }

                    // 底部的金钱与持有数
                    painter.drawText(getImage(42), "金钱", "合计价格金钱持有数", 10, 300, TRADE_LABEL_WIDTH, 16, 36, 0, 0);
                    painter.drawText(getImage(27), String.valueOf(Sprite.player.gold), "0123456789/+-", 14 + (TRADE_LABEL_WIDTH << 1), 297, DIGIT_WIDTH, 11, 36, 0, 0);

                    painter.drawText(getImage(42), "持有数", "合计价格金钱持有数", 102, 298, TRADE_LABEL_WIDTH, 16, 36, 0, 0);
                    int idx;
                    // The owned count comes from the bag by id; 0 is shown when the bag has none.
                    if ((idx = bag.indexOfId(filter[itemIndex].itemId)) != -1)
                        painter.drawText(getImage(27), String.valueOf(bag.items[idx].count), "0123456789/+-", 106 + (TRADE_LABEL_WIDTH * 3), 297, DIGIT_WIDTH, 11, 36, 0, 0);
                    else
                        painter.drawText(getImage(27), String.valueOf(0), "0123456789/+-", 106 + (TRADE_LABEL_WIDTH * 3), 297, DIGIT_WIDTH, 11, 36, 0, 0);
                }
            }

            // 选择交易数量的弹框
            if (quantityShown)
            {
                // The popup opens just below the cursor row: with the cursor on screen row 2 its
                // top is 28 + 72 + 6 = 106.
                int height = 28 + 36 * index + 6;
                fillPanel(graphics, 60, height, 100, 52, 0x52524a);
                painter.drawText(getImage(42), "合计", "合计价格金钱持有数", 62, height + 2, TRADE_LABEL_WIDTH, 16, 0, 0, 0);
                painter.drawText(getImage(42), "价格", "合计价格金钱持有数", 62, height + 16 + 8, TRADE_LABEL_WIDTH, 16, 0, 0, 0);
                // 交易数量
                painter.drawText(getImage(27), String.valueOf(tradeCount), "0123456789/+-", 130, height + 2, DIGIT_WIDTH, 11, 17, 0, 0);
                // The popup total follows the same rules as the row price, multiplied by
                // tradeCount for buying and selling.
                int totalPrice = inventory.current().price * tradeCount;
                if (tradeMode == 2) // 出售
                    totalPrice = (inventory.current().price >> 1) * tradeCount;
                else if (tradeMode == 3) // 升级装备
                {
                    if (inventory.current().upgradeId != -1)
                        totalPrice = items[inventory.current().upgradeId].price;
                    else
                        totalPrice = 0;
                }
                // 合计价格
                painter.drawText(getImage(27), String.valueOf(totalPrice), "0123456789/+-", 130, height + 16 + 8, DIGIT_WIDTH, 11, 17, 0, 0);
                // 光标上下箭头绘制
                painter.drawFrame(0, getImage(0), 137, height + 2, 0, 0, 7, 4);
                painter.drawFrame(0, getImage(0), 137, height + 3 + 4, 1, 0, 7, 4);
            }

            drawLeftButton(painter);
            drawAltRightButton(painter);
            // 滚动条
            if (count > visibleCount)
                drawScrollBar(graphics, 231, 28, 5, visibleCount * 36 - 7, offset, visibleCount, count);
        }
    }

    /**
     * 处理商店界面的输入事件
     */
    private void handleTradeInput()
    {
        // Keys are ignored while any message is up, so a failed purchase message must be dismissed
        // first.
        if (messageShown)
            return;
        switch (tradeMode)
        {
        case 0: // 主菜单界面
            if (isKeyPressed(48))
            {
                // Buying lists the goods, selling lists the bag itself, and upgrading lists
                // bag.filterAvailable(), which is rebuilt after each upgrade.
                if (tradeMenuIndex == 0) // 购买道具
                {
                    tradeMode = 1;
                    inventory = shopItems;
                }
                else if (tradeMenuIndex == 1) // 出售道具
                {
                    tradeMode = 2;
                    inventory = bag;
                    inventory.setScroll(0, 6, 40);
                }
                else    // 升级装备
                {
                    tradeMode = 3;
                    inventory = bag.filterAvailable();
                    inventory.setScroll(0, 6, 40);
                }
                // Each new list starts its marquee at x 120.
                tradeTextX = 120;
                break;
            }
            else if (isKeyPressed(4))
            {
                if (tradeMenuIndex > 0)
                    tradeMenuIndex--;
                break;
            }
            else if (isKeyPressed(8))
            {
                // The cursor stays within the three entries 0..2.
                if (tradeMenuIndex >= 2)
                    break;
                tradeMenuIndex++; // 0 -- 1 -- 2
                break;
            }
            // Key 64 on the main menu returns to the stage with flag 2, which releases the trade
            // images; the stage was never released.
            if (isKeyPressed(64))
                startScene(10, 2, null); // 恢复上一个场景
            return;

        case 3: // 升级装备列表
            // moveCursor returns true when it used a direction key, so nothing else is checked
            // that tick.
            if (inventory.moveCursor())
            {
                tradeTextX = 120;
                break;
            }
            if (isKeyPressed(48))
            {
                upgradeItem(inventory.current());
                // The upgrade list is rebuilt after upgradeItem runs on the selected item, and its
                // scroll is reset to the top.
                inventory = bag.filterAvailable();
                inventory.setScroll(0, 6, 40);
                break;
            }
            if (isKeyPressed(64))
                tradeMode = 0; // 回到商店主菜单
            break;

        case 1: // 购买列表
        case 2: // 出售列表
            // Without the popup the list moves and key 48 opens the popup; with it, keys adjust
            // and confirm the quantity.
            if (!quantityShown)
            {
                if (inventory.moveCursor())
                {
                    tradeTextX = 120;
                    return;
                }
                // The popup always starts at quantity 1.
                if (isKeyPressed(48))
                {
                    holdTicks = 0;
                    tradeCount = 1;
                    quantityShown = true;
                    return;
                }
                else if (isKeyPressed(64)) // 返回上一级菜单
                {
                    // Leaving a list resets its cursor and scroll, so the next visit starts at the
                    // top.
                    tradeMode = 0;
                    inventory.cursor = 0;
                    inventory.scrollOffset = 0;
                    return;
                }
            }
            else
            {
                // 增加或减少交易的数量
                if (isKeyPressed(4))
                {
                    // tradeMenuIndex is not changed while a list is open, so it still holds the main-menu
                    // choice. 0 means the buy list; any other value is treated here as selling.
                    if (tradeMenuIndex == 0) // cursor3为0表示购买
                    {
                        // 购买时，限制最大数量为99
                        if (tradeCount < 99)
                            tradeCount++;
                        return;
                    }

                    // 出售时最大数量为当前拥有的数量
                    if (tradeCount < inventory.current().count)
                        tradeCount++;
                }
                else if (isKeyPressed(8))
                {
                    // The quantity never goes below 1.
                    if (tradeCount > 1)
                        tradeCount--;
                }
                else if (isKeyHeld(4))
                {
                    // A held key repeats: the first 10 ticks only count, then the quantity changes
                    // by one every tick.
                    holdTicks++;
                    if (holdTicks > 10)
                    {
                        if (tradeMenuIndex == 0)
                        {
                            if (tradeCount < 99)
                                tradeCount++;
                            return;
                        }
                        if (tradeCount < inventory.current().count)
                            tradeCount++;
                    }
                }
                else if (isKeyHeld(8))
                {
                    holdTicks++;
                    if (holdTicks > 10 && tradeCount > 1)
                        tradeCount--;
                }
                else if (isKeyReleased(12))
                    holdTicks = 0;
                else if (isKeyPressed(48)) // 确认交易
                {
                    // The total is price times quantity, and selling pays half of it by shifting:
                    // 3 items at 75 give 225 >> 1 = 112.
                    int totalPrice = inventory.current().price * tradeCount;
                    int coin = tradeMenuIndex == 0 ? totalPrice : (totalPrice >> 1); // 出售时价格减半
                    if (tradeMenuIndex == 0) // 购买
                    {
                        // A purchase needs the full total in gold; otherwise the popup stays open
                        // behind the message.
                        if (Sprite.player.gold < coin) // 检查金钱是否足够
                        {
                            showMessage("金钱不足", true, false);
                            return;
                        }

                        quantityShown = false;
                        // Buying adds tradeCount separate copies of the selected item to the bag.
                        Sprite.player.gold -= coin; // 减少金钱
                        for (int i3 = 0; i3 < tradeCount; i3++)
                            bag.add(inventory.current().copy()); // 添加物品到背包
                    }
                    else // 出售
                    {
                        quantityShown = false;
                        Sprite.player.gold += coin; // 增加金钱
                        // 卖掉全部已装备的物品时卸下该装备
                        if (inventory.current().equipped && inventory.current().count <= tradeCount)
                        {
                            // Selling every copy of an equipped item empties its slot with a blank
                            // Item, and setLevel recomputes the stats.
                            equipSlots.setAt(new Item(), equipSlots.indexOfId(inventory.current().itemId));
                            Sprite.player.setLevel(Sprite.player.level);
                        }
                        // Each pass removes one copy from the bag; the list shown is the bag
                        // itself again afterwards.
                        for (int i3 = 0; i3 < tradeCount; i3++)
                        {
                            bag.remove(inventory.current());
                            inventory = bag;
                        }
                    }
                }
                else if (isKeyPressed(64))
                {
                    quantityShown = false;
                }
            }
            return;
        }
    }

    /**
     * Only drops the text. Callers that clear messageShown also keep drawMessage from reading a
     * null menuTitle.
     */
    private void clearMessage() {
        menuTitle = null;   //对应消息框 单独拿出来的String类型 值为null
    }

    private void hideMessage() {
        messageShown = false;   //标志置为false
        clearMessage();   //调用函数清空消息对应String值
    }

    /**
     * Counts ticks only while menuVisible is set, and hides the message once the count passes 30.
     * Nothing here resets messageTimer, so whoever shows a message must reset it or the next message
     * closes at once.
     */
    private void tickMessage() {
        if (menuVisible){
            messageTimer++;   //消息显示计时加1
            if (messageTimer > 30) {
                hideMessage();
            }
        }
    }

    /**
     * Only an alert message that is not timed (menuVisible false) waits for this key. The offer is
     * picked by comparing the exact message text, so the two strings here must match the text that
     * shows the message.
     */
    private void handleMessageInput() {
        if (messageModal && !menuVisible && GameScreen.isKeyPressed(112)) {
            if (menuTitle.equals("金钱不足")) {
                smsScreen.open(this, 0, 1, "", "金钱立刻增加！发送1条短信获得2000金币，再次发送将获得3000金，以后每次发送都可获得5000金。2.00元/次，不含通信费。");
                onDialogResult();
            } else if (menuTitle.equals("等级不足")) {
                smsScreen.open(this, 3, 1, "", "练级太麻烦？轻轻松松升1级。2.00元/次，不含通信费，付费1次升1级，需发送短信1条。");
                onDialogResult();
            }

            hideMessage();
            GameScreen.resetInput();
        }

    }

    private void drawMessage(Painter painter, Graphics g) {
        // Nothing is drawn once the message has been hidden.
        if (!messageShown) {
            return;
        }

        // The box is sized to the text: its width plus 4 by LINE_HEIGHT plus 4, in a dark fill
        // with a white border.
        int width = font.stringWidth(menuTitle) + 4;
        int height = LINE_HEIGHT + 4;
        g.setColor(1118992);
        g.fillRect(messageX, messageY, width, height);
        g.setColor(16777215);
        g.drawRect(messageX, messageY, width, height);
        g.setColor(16777215);
        g.drawString(menuTitle, messageX + 2, messageY + 2, 0);
        // Only modal messages show both soft key icons, since only they wait for a key.
        if (messageModal) {
            this.drawLeftButton(painter);
            this.drawRightButton(painter);
        }

    }

    private static void resetMainMenu() {
        // Entering scene 20 shows the pause menu with its cursor on the first entry.
        pauseMenuShown = true;   //菜单页面置为true
        pauseIndex = 0;   //菜单页面索引置零
    }

    private void showMainMenuButtons() {
        // The pause and status screen images are loaded up front, because scenes 20 to 31 have no
        // enter step of their own for them.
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
        this.loadImages(this.tabIcons);
        // Flag 4 only: no bar and no release, so the stage stays loaded and drawMainMenu can paint
        // it underneath.
        startScene(20, 4, null);
    }

    private void hideMainMenu() {
        // Part of the menu images is freed before returning.
        pauseMenuShown = false;
        releaseImage(17);
        releaseImage(18);
        releaseImage(19);
        releaseImage(20);
        releaseImage(21);
        releaseImage(22);
        releaseImage(41);
        releaseImage(42);
        releaseImage(30);
        releaseImage(31);
        releaseImage(39);
        releaseImage(37);
        // Flag 0 releases and enters nothing, so resetLevel does not run and the level carries on
        // as it was.
        startScene(10, 0, null);
    }

    private void drawMainMenu(Painter painter, Graphics g) {
        // The stage is painted first, then a light one-pixel frame around a black box with the
        // five entries.
        this.paintStage(painter, g);   //渲染整个页面
        g.setColor(13027014);
        g.fillRect(PAUSE_MENU_X, PAUSE_MENU_Y, PAUSE_MENU_WIDTH, PAUSE_MENU_HEIGHT);   //画矩形
        g.setColor(0);
        g.fillRect(PAUSE_MENU_X + 1, PAUSE_MENU_Y + 1, PAUSE_MENU_WIDTH - 2, PAUSE_MENU_HEIGHT - 2);   //画矩形

        // The selected entry is drawn in a brighter colour than the others.
        for (int index = 0; index < PAUSE_MENU.length; ++index) {
            if (index == pauseIndex) {
                g.setColor(14335377);
            } else {
                g.setColor(9026249);
            }

            g.drawString(PAUSE_MENU[index], PAUSE_TEXT_X, PAUSE_TEXT_Y + index * PAUSE_LINE_HEIGHT, 0);   //画菜单选项
        }

        this.drawLeftButton(painter);   // 调用左键
        this.drawAltRightButton(painter);   // 调用右键
    }

    /**
     * The index is held in 0..length-1 and does not wrap. The confirm cases follow the order of
     * PAUSE_MENU, so reordering the items means changing the switch too.
     */
    private void handleMainMenuInput() {
        if (isKeyPressed(4)) {
            if (pauseIndex > 0) {
                --pauseIndex;   //主菜单索引减一
            }
        } else if (isKeyPressed(8)) {
            if (pauseIndex + 1 < PAUSE_MENU.length) {
                ++pauseIndex;   //主菜单索引加一
            }
        } else if (isKeyPressed(48)) {
            // Entries in order: status screens, resume, sound settings, back to title, exit.
            switch (pauseIndex) {
                case 0:
                    openCharacterTab();
                    break;
                case 1:
                    hideMainMenu();   //离开菜单
                    break;
                case 2:
                    // The settings scene returns to the pause menu, scene 20, through sceneArgs.
                    startScene(7, 4, new Integer[]{new Integer(20)});
                    break;
                case 3:
                    // currentScene is still 20 when the second startScene runs, because
                    // checkLoadDone has not yet run for the first one. Flag 2 would therefore
                    // release scene 20, which frees nothing, so releaseStage is called directly in
                    // between.
                    hideMainMenu();   //离开菜单
                    releaseStage();
                    startScene(4, 15, null);
                    break;
                case 4:
                    // The run loop ends after this frame and the MIDlet quits.
                    exitRequested = true;
                    break;
            }
         } else if (isKeyPressed(64)) {
            // Key 64 resumes the game like the second entry.
            hideMainMenu();   //离开菜单
        }
    }

    /**
     * The cursor always restarts at the first item. While shopOpen is set the rest of the game is
     * meant to stop updating.
     */
    private void openShop() {
        chargeIndex = 0;   //索引恢复零
        shopOpen = true;   //暂停为true
        stopMusic();
    }

    /**
     * Sound restarts with the track and loop count remembered in currentMusic and musicLoopCount.
     */
    private void closeShop() {
        shopOpen = false;   //暂停为false
        playSound(currentMusic, musicLoopCount);   //播放声音
    }

    private void drawShop(Painter painter, Graphics g) {
        // The stage stays visible under the menu, as it does for the pause menu.
        this.paintStage(painter, g);   //渲染页面
        g.setColor(13027014);
        g.fillRect(CHARGE_MENU_X, CHARGE_MENU_Y, CHARGE_MENU_WIDTH, CHARGE_MENU_HEIGHT);   //渲染矩形
        g.setColor(0);
        g.fillRect(CHARGE_MENU_X + 1, CHARGE_MENU_Y + 1, CHARGE_MENU_WIDTH - 2, CHARGE_MENU_HEIGHT - 2);   //渲染矩形

        // The selected entry is drawn brighter, like in the pause menu.
        for (int index = 0; index < chargeMenu.length; ++index) {   //拿出商品列表数量进行渲染
            if (index == chargeIndex) {
                g.setColor(14335377);   //渲染颜色框
            } else {
                g.setColor(9026249);
            }

            g.drawString(chargeMenu[index], CHARGE_TEXT_X, CHARGE_TEXT_Y + index * LINE_HEIGHT, 0);   //渲染列表选项
        }

        this.drawLeftButton(painter);   //渲染左键
        this.drawAltRightButton(painter);   //渲染右键
    }

    private void handleShopInput() {
        // The cursor is clamped to the five entries and does not wrap.
        if (isKeyPressed(4)) {
            --chargeIndex;   //商城光标减一
            if (chargeIndex < 0) {
                chargeIndex = 0;   //商城光标置零
                return;
            }
        } else if (isKeyPressed(8)) {
            ++chargeIndex;   //商城光标加一
            if (chargeIndex + 1 > chargeMenu.length) {
                chargeIndex = chargeMenu.length - 1;   //商城光标对应相应列表索引
                return;
            }
        } else if (isKeyPressed(64)) { //   后退
            closeShop();   //关闭商城页面
            return;
        } else if (isKeyPressed(48)){   //确认
            // The cursor position is the purchase id 0 to 4, so these texts must stay in the order
            // of chargeMenu.
            switch (chargeIndex) {
                case 0:
                    smsScreen.open(this, chargeIndex, 1, "", "金钱立刻增加！发送1条短信获得2000金币。2.00元/次，不含通信费。");
                    break;
                case 1:
                    smsScreen.open(this, chargeIndex, 1, "", "存储点太远？在战斗场景中可存储。2.00元/次，不含通信费，购买后可在战斗场景中存储1次，需发送短信1条。");
                    break;
                case 2:
                    smsScreen.open(this, chargeIndex, 1, "", "消灭敌人后，将获得双倍经验， 2.00元/次，不含通信费，付费后可一直享有双倍经验（请记得存储），需发送短信1条。");
                    break;
                case 3:
                    smsScreen.open(this, chargeIndex, 1, "", "练级太麻烦？轻轻松松升1级。2.00元/次，不含通信费，付费1次升1级，需发送短信1条。");
                    break;
                case 4:
                    smsScreen.open(this, chargeIndex, 1, "", "立刻满血满蓝，继续战斗，2.00元/次，不含通信费，购买后立刻满血满蓝，需发送1条短信，再次满血满蓝需重新发送短信。");
                    break;
            }

            // The outcome is read right after open; onDialogResult also closes this menu.
            onDialogResult();   //处理付费结果
        }

    }

    private static void saveData() {
        RecordWriter writer = null;
        try {
            // The five flags are written in a fixed order that initState reads back; the writer is
            // saved in finally, even if a write failed.
            writer = new RecordWriter("xyztsms");
            writer.writeFlag(doubleExpActive);
            writer.writeFlag(chargeMenuShown);
            writer.writeFlag(chargeConfirming);
            writer.writeFlag(chargeSucceeded);
            writer.writeFlag(chargeFailed);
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

    private static void initState() {
        RecordReader reader = null;
        try {
            // Reads the purchase flags in the order saveData wrote them. Any failure, such as a
            // missing store, is ignored and the flags keep their defaults.
            reader = new RecordReader("xyztsms");
            doubleExpActive = reader.readFlag();
            chargeMenuShown = reader.readFlag();
            chargeConfirming = reader.readFlag();
            chargeSucceeded = reader.readFlag();
            chargeFailed = reader.readFlag();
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
     * smsScreen.lineCount carries the purchase id. When the dialog reports success the reward for
     * that id is applied and all purchase flags are saved. Otherwise only ids 5 to 7 need to leave
     * or reset the screen.
     */
    public final void onDialogResult() {
        if (this.smsScreen.dequeue()) {
            this.closeShop();   //关闭当前商城
            // lineCount carries the purchase id chosen when the dialog was opened.
            switch (this.smsScreen.lineCount) {   //根据 短信界面的 lineCount进行switch选择
                case 0: //金钱
                    Sprite.player.gold += 2000;   //金钱加2000
                    // chargePending is set only for the length of saveGame, so that save can tell a
                    // paid save apart from a normal one.
                    chargePending = true;
                    saveGame();   //存档
                    chargePending = false;
                    break;
                case 1: //存档点
                    chargePending = true;
                    saveGame();   //存档
                    chargePending = false;
                    break;
                case 2: //双倍经验
                    doubleExpActive = true;   //已购买双倍经验
                    break;
                case 3:
                    // Buying a level raises it by one and lets setLevel recompute the stats for
                    // the new level.
                    Sprite.player.level += 1;
                    Sprite.player.setLevel(Sprite.player.level);
                    break;
                case 4:
                    Sprite.player.restore();
                    Sprite.player.recalculate();
                    break;
                // Purchase 5 revives the player: pauseRequested and player flag 4 are cleared, the
                // index is reset to 0, and restore and recalculate run.
                case 5:
                    pauseRequested = false;
                    Sprite.player.setFlag(4, false);
                    Sprite.player.setIndex(0);
                    Sprite.player.restore();
                    Sprite.player.recalculate();
                    break;
                case 6:
                    // Ids 6 and 7 set their flag, then restart the stage with flags 15, which
                    // releases and rebuilds the level.
                    chargeSucceeded = true;
                    getGame().startScene(10, 15, null);
                    break;
                case 7:
                    chargeFailed = true;
                    getGame().startScene(10, 15, null);
                    break;
                default:
                    break;
            }

            // Every successful purchase writes the purchase flags, whether or not they changed.
            saveData();
        } else {
            this.closeShop();   //关闭当前商城页面
            switch (this.smsScreen.lineCount) {   //根据 短信界面的 lineCount进行swich选择
                // A declined revive sends the player to the game over scene and clears
                // pauseRequested.
                case 5:
                    getGame().startScene(34, 15, null);
                    this.pauseRequested = false;
                    break;
                case 7:
                case 6:
                    // For ids 6 and 7, a failure only runs resetFade, which ends any fade on the
                    // next tick that reaches updateFade.
                    resetFade();
                    break;
                default:
                    break;
            }
        }

    }

    private static void enterCharacterTab() {
        // The character tab is tab 0, so the header highlights it.
        statusTab = 0;   //重置状态索引
    }

    private void openCharacterTab() {
        // Flag 4 only: the stage and the pause menu images stay loaded for every status tab.
        startScene(21, 4, null);
    }

    private void openStatusMenu() {
        // Flag 2 releases the status scene, which has no release case, so nothing is freed.
        startScene(20, 2, null);
    }

    /**
     * Switches to the screen for each status tab index 0 to 4.
     */
    private void openStatusTab(int index) {
        switch (index) {
            case 0:
                openCharacterTab();
                return;
            case 1:
                openEquipmentTab();
                return;
            case 2:
                openSkillsTab();
                return;
            case 3:
                openItemsTab();
                return;
            case 4:
                openShortcutTab();
                return;
            default:
                return;
        }
    }

    private void drawStatus(Painter painter, Graphics g) {
        fillScreen(g, 0);
        drawHeader(painter, g);   //渲染
        // The left side shows image 32; the panels to its right and below hold the stats.
        painter.drawImage(getImage(32), 14, 30, 0, 0);

        //渲染等级 生命值 魔法值 经验 体 灵 防 力 武 护 暴击 金币的数量--------start---------------

        drawPanel(g, 80, 30, 140, 18);
        // Each value gets a panel, a glyph label from image 41 and a number in digit sheet 27. The
        // top four panels are 28 pixels apart from y 30.
        painter.drawText(getImage(41), "等级", "力防灵体躲闪暴击护武经验气血等级金", 82, 32, ATTR_LABEL_WIDTH, 16, 0, 2, 0);
        painter.drawText(getImage(27), "" + Sprite.player.level, "0123456789/+-", 166, 33, DIGIT_WIDTH, 11, 17, 0, 0);
        drawPanel(g, 80, 58, 140, 18);
        painter.drawText(getImage(41), "血", "力防灵体躲闪暴击护武经验气血等级金", 82, 60, ATTR_LABEL_WIDTH, 16, 0, 2, 0);
        painter.drawText(getImage(27), Sprite.player.hp + "/" + Sprite.player.maxHp, "0123456789/+-", 166, 61, DIGIT_WIDTH, 11, 17, 0, 0);
        drawPanel(g, 80, 86, 140, 18);
        painter.drawText(getImage(41), "气", "力防灵体躲闪暴击护武经验气血等级金", 82, 88, ATTR_LABEL_WIDTH, 16, 0, 2, 0);
        painter.drawText(getImage(27), Sprite.player.mp + "/" + Sprite.player.maxMp, "0123456789/+-", 166, 89, DIGIT_WIDTH, 11, 17, 0, 0);
        drawPanel(g, 80, 114, 140, 18);
        painter.drawText(getImage(41), "经验", "力防灵体躲闪暴击护武经验气血等级金", 82, 116, ATTR_LABEL_WIDTH, 16, 0, 2, 0);
        painter.drawText(getImage(27), "" + Sprite.player.exp + "/" + Sprite.player.nextExp, "0123456789/+-", 166, 117, DIGIT_WIDTH, 11, 17, 0, 0);
        // Below them, two columns of four stat panels start at y 160, with values at STAT_LEFT_X
        // and STAT_RIGHT_X.
        drawPanel(g, 14, 160, 90, 18);
        painter.drawText(getImage(41), "体", "力防灵体躲闪暴击护武经验气血等级金", 18, 162, ATTR_LABEL_WIDTH, 16, 0, 2, 0);
        painter.drawText(getImage(27), "" + Sprite.player.vitality, "0123456789/+-", STAT_LEFT_X, 163, DIGIT_WIDTH, 11, 17, 0, 0);
        drawPanel(g, 14, 188, 90, 18);
        painter.drawText(getImage(41), "灵", "力防灵体躲闪暴击护武经验气血等级金", 18, 190, ATTR_LABEL_WIDTH, 16, 0, 2, 0);
        painter.drawText(getImage(27), "" + Sprite.player.spirit, "0123456789/+-", STAT_LEFT_X, 191, DIGIT_WIDTH, 11, 17, 0, 0);
        drawPanel(g, 14, 216, 90, 18);
        painter.drawText(getImage(41), "防", "力防灵体躲闪暴击护武经验气血等级金", 18, 218, ATTR_LABEL_WIDTH, 16, 0, 2, 0);
        painter.drawText(getImage(27), "" + Sprite.player.defense, "0123456789/+-", STAT_LEFT_X, 219, DIGIT_WIDTH, 11, 17, 0, 0);
        drawPanel(g, 14, 244, 90, 18);
        painter.drawText(getImage(41), "力", "力防灵体躲闪暴击护武经验气血等级金", 18, 246, ATTR_LABEL_WIDTH, 16, 0, 2, 0);
        painter.drawText(getImage(27), "" + Sprite.player.strength, "0123456789/+-", STAT_LEFT_X, 247, DIGIT_WIDTH, 11, 17, 0, 0);
        drawPanel(g, 118, 160, 90, 18);
        painter.drawText(getImage(41), "武", "力防灵体躲闪暴击护武经验气血等级金", 120, 162, ATTR_LABEL_WIDTH, 16, 0, 2, 0);
        painter.drawText(getImage(27), "" + Sprite.player.attack, "0123456789/+-", STAT_RIGHT_X, 163, DIGIT_WIDTH, 11, 17, 0, 0);
        drawPanel(g, 118, 188, 90, 18);
        painter.drawText(getImage(41), "护", "力防灵体躲闪暴击护武经验气血等级金", 120, 190, ATTR_LABEL_WIDTH, 16, 0, 2, 0);
        painter.drawText(getImage(27), "" + Sprite.player.guard, "0123456789/+-", STAT_RIGHT_X, 191, DIGIT_WIDTH, 11, 17, 0, 0);
        drawPanel(g, 118, 216, 90, 18);
        painter.drawText(getImage(41), "暴击", "力防灵体躲闪暴击护武经验气血等级金", 120, 218, ATTR_LABEL_WIDTH, 16, 0, 2, 0);
        painter.drawText(getImage(27), "" + Sprite.player.crit, "0123456789/+-", STAT_RIGHT_X, 219, DIGIT_WIDTH, 11, 17, 0, 0);
        drawPanel(g, 118, 244, 90, 18);
        painter.drawText(getImage(41), "金", "力防灵体躲闪暴击护武经验气血等级金", 120, 246, ATTR_LABEL_WIDTH, 16, 0, 2, 0);
        painter.drawText(getImage(27), "" + Sprite.player.gold, "0123456789/+-", STAT_RIGHT_X, 247, DIGIT_WIDTH, 11, 17, 0, 0);

        //渲染等级 生命值 魔法值 经验 体 灵 防 力 武 护 暴击 金币的数量--------end---------------

        this.drawAltRightButton(painter);   //渲染右键
    }

    /**
     * Moving the tab cursor opens the matching screen immediately. The index stays within
     * 0..TAB_NAMES.length-1 and does not wrap.
     */
    private void handleStatusInput() {
        if (isKeyPressed(1)) {
            if (statusTab > 0) {
                --statusTab;   //光标索引减1
                this.openStatusTab(statusTab);
                return;
            }
        } else if (isKeyPressed(2)) {
            if (statusTab + 1 < TAB_NAMES.length) {
                ++statusTab;   //光标索引加1
                this.openStatusTab(statusTab);
                return;
            }
        } else if (isKeyPressed(64)) {   //后退
            // Key 64 returns to the pause menu with flag 2; scene 21 has no release case, so
            // nothing is freed.
            openStatusMenu();   //打开状态菜单
        }
    }

    private static void enterEquipmentTab() {
        // Five rows a page with the cursor at 0; the focused flag is not touched here.
        equipSlots.setScroll(0, 5, 36);
    }

    private void openEquipmentTab() {
        startScene(22, 4, null);
    }

    private void openEquipMenu() {
        startScene(20, 0, null);
    }

    private void drawEquipmentTab(Painter painter, Graphics g) {
        fillScreen(g, 0);

        drawHeader(painter, g);
        Item[] items = equipSlots.items;
        int scrollOffset = equipSlots.scrollOffset;
        int count = equipSlots.count;
        int cursor = equipSlots.cursor;
        int visibleRows = equipSlots.visibleRows;

        // Rows are 40 pixels apart from y 30. Each shows frame index of image 9 as the slot icon
        // and the equipped item's name, or a placeholder when itemId is -1.
        for (int row = 0; row < visibleRows; ++row) {
            int index = scrollOffset + row;
            if (index >= count) {
                break;
            }

            int top = 30 + row * 40;
            // Text sits a quarter of the leftover height below the row top. For example,
            // LINE_HEIGHT 16 gives top + (29 - 16 + 3) / 4 = top + 4.
            int textY = top + (29 - LINE_HEIGHT + 3) / 4;
            drawPanel(g, 15, top, 200, 29);
            painter.drawFrame(index, getImage(9), 15, top, 0, 0, 39, 29);
            // Three nested rects are drawn as a highlight only on the cursor row, and only while
            // the list is focused.
            if (cursor == index && equipSlots.focused) {
                g.setColor(9519827);
                g.drawRect(12, top - 3, 44, 34);
                g.setColor(15529460);
                g.drawRect(13, top - 2, 42, 32);
                g.setColor(5253798);
                g.drawRect(14, top - 1, 40, 30);
            }

            if (items[index].itemId > -1) {
                g.setColor(10143435);
                g.drawString(items[index].name, 66, textY + 1, 0);
            } else {
                g.setColor(10143435);
                g.drawString("无", 66, textY + 1, 0);
            }
        }

        // The bar appears only when slots outnumber the visible rows.
        if (count > visibleRows) {
            drawScrollBar(g, 231, 30, 5, visibleRows * 40 - 11, scrollOffset, visibleRows, count);
        }

        this.drawLeftButton(painter);
        this.drawAltRightButton(painter);
    }

    /*
    -----------------------------
    装备列表输入处理
    -----------------------------
    */
    private void handleEquipmentTabInput() {
        // The focused flag marks that focus is inside the five-entry equip submenu. While it is set,
        // the cursor and keys 48 and 64 act on that submenu. While it is clear, keys 1 and 2 page
        // through TAB_NAMES instead.
        if (equipSlots.focused) {

            if (equipSlots.moveCursor()) {
            } else if (GameScreen.isKeyPressed(48)) {

                // The cursor row picks the bag category listed next (item type row + 1). equipItem
                // later uses the same equipSlots.cursor as the slot to fill, so row and slot stay
                // matched.
                switch (equipSlots.cursor) {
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
                // Input is reset so the confirm press does not also act on the list screen that
                // opens next.
                GameScreen.resetInput();

            } else if (GameScreen.isKeyPressed(64)) {

                // Key 64 leaves the submenu and puts its cursor back at the top.
                equipSlots.focused = false;
                equipSlots.cursor = 0;
            }
        } else if (GameScreen.isKeyPressed(1)) {

            // statusTab is kept within 0 to TAB_NAMES.length - 1. It only changes when it
            // can, and openStatusTab is only called when it does.
            if (statusTab > 0) {
                statusTab--;
                openStatusTab(statusTab);
            }
        } else if (GameScreen.isKeyPressed(2)) {

            if (statusTab + 1 < TAB_NAMES.length) {
                statusTab++;
                openStatusTab(statusTab);
            }
        } else if (GameScreen.isKeyPressed(48)) {

            // Key 48 moves focus into the slot list at its first row.
            equipSlots.focused = true;
            equipSlots.cursor = 0;
            GameScreen.resetInput();

        } else if (GameScreen.isKeyPressed(64)) {

            equipSlots.focused = false;
            equipSlots.cursor = 0;
            openEquipMenu();
        }
    }

    /*
    -----------------------------
    装备物品
    -----------------------------
    */
    private static boolean equipItemAt(Item item, int slot) {

        // Refuses when the player's level is below requiredLevel, or when the slot is filled and
        // the item is already equipped somewhere. A false return tells the caller to keep the item
        // in its list.
        Item slotItem = equipSlots.items[slot];

        if (Sprite.player.level < item.requiredLevel) {

            getGame().showMessage(new StringBuffer().append("\u9700\u8981\u7b49\u7ea7").append(item.requiredLevel).toString(), true, false);
            return false;
        }

        // An empty slot has itemId -1 and skips both the duplicate check and the unequip step.
        if (slotItem.itemId > -1) {

            if (equipSlots.indexOfId(item.itemId) > -1) {

                getGame().showMessage("\u5df2\u7ecf\u88c5\u5907", true, false);
                return false;
            }

            // The old item is unequipped, and its strength and defense leave the equipment totals
            // before the new item goes in.
            slotItem.equipped = false;

            Sprite.player.equipStrength -= slotItem.strength;
            Sprite.player.equipDefense -= slotItem.defense;
        }

        item.equipped = true;

        equipSlots.setAt(item, slot);

        // Stats are recomputed for the current level after the slot changes.
        Sprite.player.updateStats(Sprite.player.level);
        return true;
    }

    /**
     * 装备或使用物品
     */
    public static boolean equipItem(Item item) {
        // Equipment goes into the slot under the equipment tab's cursor.
        if (item.isEquippable()) {
            return equipItemAt(item, equipSlots.cursor);
        }
        // Type 0 items are used up: HP from vitality, energy from spirit, a permanent strength
        // gain, and bonus points and levels, then stats are recomputed for level plus levelBonus.
        if (item.type == 0) {
            Sprite.player.addHp(item.vitality);
            Sprite.player.addEnergy(item.spirit);
            Sprite.player.baseStrength += item.strength;
            Sprite.player.bonusPoints += item.bonusPoints;
            Sprite.player.levelBonus += item.levelBonus;
            Sprite.player.updateStats(Sprite.player.level + Sprite.player.levelBonus);
            // A used item leaves the bag. Other types get no effect, but the call still returns
            // true, so callers remove them from their list.
            bag.remove(item);
        }
        return true;
    }

    /*
    -----------------------------
    使用技能
    -----------------------------
    */
    public static boolean useSkill(SkillData skill) {

        // Failures show a timed, non-modal message that disappears after 30 ticks without a key
        // press.
        if (Sprite.player.level < skill.requiredLevel) {

            getGame().showMessage("\u7b49\u7ea7\u4e0d\u8db3", false, true);
            return false;
        }

        if (Sprite.player.mp < skill.mpCost) {

            getGame().showMessage("\u6c14\u529b\u4e0d\u8db3", false, true);
            return false;
        }

        // Isometric maps refuse skills after the checks pass but before any MP is spent.
        if (isometric) {
            return false;
        }

        Sprite.player.mp -= skill.mpCost;

        // The heal is a percentage of max HP. For example, 25 * 400 / 100 = 100. Multiplying first
        // keeps integer precision, but a large power * maxHp could overflow.
        Sprite.player.addHp(skill.power * Sprite.player.maxHp / 100);

        Sprite.player.addEnergy(skill.energyRestore);

        // each skill table entry is 6 ints: [3] is the skill id, [4] marks it as pending
        for (int i = 0; i < Sprite.player.skillTable.length / 6; i++) {
            if (Sprite.player.skillTable[i * 6 + 3] == skill.index && Sprite.player.skillTable[i * 6 + 4] == 1) {
                Sprite.player.useSkillEntry(i);
                break;
            }
        }

        // Each spawned sprite comes from spawnSprite and joins the active range on the next
        // updateStage.
        for (int i = 0; i < skill.spawnCount; i++) {

            // Each spawned actor takes the side of its owner, the player.
            Sprite h = spawnSprite(skill.actorType, skill.actorVariant);
            h.owner = Sprite.player;
            h.side = h.owner.side;
            h.spawn();
        }
        return true;
    }

    /*
    -----------------------------
    升级物品
    -----------------------------
    */
    private static boolean upgradeItem(Item item) {

        Item upgraded;

        // Items with no upgrade show a modal message and cost nothing.
        if (item.upgradeId == -1) {

            getGame().showMessage("\u65e0\u6cd5\u5347\u7ea7", true, false);
            return false;
        }

        // A copy is taken so that the template in items is never modified by equip flags.
        upgraded = items[item.upgradeId].copy();

        // The price is the upgraded item's own price.
        if (Sprite.player.gold < upgraded.price) {

            getGame().showMessage("\u91d1\u94b1\u4e0d\u8db3", true, false);
            return false;
        }

        Sprite.player.gold -= upgraded.price;

        // An equipped item is swapped for its upgrade in the same slot, so the equipment stays
        // complete.
        if (item.equipped) {

            equipSlots.setAt(upgraded, equipSlots.indexOfId(item.itemId));

            item.equipped = false;
            upgraded.equipped = true;

            Sprite.player.updateStats(Sprite.player.level);
        }

        // In the bag, the old item is replaced by the upgraded copy.
        bag.remove(item);
        bag.add(upgraded);

        getGame().showMessage("\u5347\u7ea7\u6210\u529f", true, false);
        return true;
    }

    /*
    -----------------------------
    打开装备背包
    -----------------------------
    */
    private static void openEquipTab() {

        // Lists bag items of type 1, six per page, for cursor row 0 of the equipment tab.
        inventory = bag.filterByType(1);
        inventory.setScroll(0, 6, 36);
        // The description marquee starts at the right edge.
        sceneTicks = 240;
        getImage(42);
    }

    private void clearActiveList() {

        // Returns to the equipment tab with flag 0, so nothing is released or re-entered and its
        // cursor and focus stay as they were.
        inventory = null;
        startScene(22, 0, null);
    }

    private void openEquipMenu2() {

        startScene(23, 4, null);
    }

    private void drawEquipList(Painter t, Graphics g) {

        fillScreen(g, 0);
        drawHeader(t, g);

        int i, y, index;

        Item[] drawItems = inventory.items;
        int scroll = inventory.scrollOffset;
        int count = inventory.count;
        int cursor = inventory.cursor;
        int visible = inventory.visibleRows;

        // Rows are 40 pixels apart from y 30. The cursor row also gets the detail panel with name,
        // strength, spirit, luck and owned count, plus the scrolling summary at the bottom.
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

                // Equipped items are named in dark red, the others in the list colour.
                if (drawItems[index].equipped) {
                    g.setColor(6684672);
                } else {
                    g.setColor(10143435);
                }

                g.drawString(drawItems[index].name, 66, 32, 20);

                // The label glyphs are looked up in this character table. The glyph width passed
                // in is ATTR_LABEL_WIDTH, 255 divided by the length of that table.
                t.drawText(getImage(41), "\u529b",
                        "\u529b\u9632\u7075\u4f53\u8eb2\u95ea\u66b4\u51fb\u62a4\u6b66\u7ecf\u9a8c\u6c14\u8840\u7b49\u7ea7\u91d1",
                        72, 54,
                        ATTR_LABEL_WIDTH, 16, 0, 0, 0);
                t.drawText(getImage(27), String.valueOf(drawItems[index].strength), "0123456789/+-", 109, 57, DIGIT_WIDTH, 11, 20, 0, 0);

                t.drawText(getImage(41), "\u7075",
                        "\u529b\u9632\u7075\u4f53\u8eb2\u95ea\u66b4\u51fb\u62a4\u6b66\u7ecf\u9a8c\u6c14\u8840\u7b49\u7ea7\u91d1",
                        72, 78,
                        ATTR_LABEL_WIDTH, 16, 0, 0, 0);
                t.drawText(getImage(27), String.valueOf(drawItems[index].spirit), "0123456789/+-", 109, 80, DIGIT_WIDTH, 11, 20, 0, 0);

                t.drawText(getImage(41), "\u66b4\u51fb",
                        "\u529b\u9632\u7075\u4f53\u8eb2\u95ea\u66b4\u51fb\u62a4\u6b66\u7ecf\u9a8c\u6c14\u8840\u7b49\u7ea7\u91d1",
                        72, 103,
                        ATTR_LABEL_WIDTH, 16, 0, 0, 0);
                t.drawText(getImage(27), String.valueOf(drawItems[index].luck), "0123456789/+-", 109, 105, DIGIT_WIDTH, 11, 20, 0, 0);

                // The glyph width here is ATTR_LABEL_WIDTH, from the 17-character label table, not
                // from this 9-character table.
                t.drawText(getImage(42), "\u6301\u6709", "\u5408\u8ba1\u4ef7\u683c\u91d1\u94b1\u6301\u6709\u6570", 72, 128,
                        ATTR_LABEL_WIDTH, 16, 0, 0, 0);
                t.drawText(getImage(27), String.valueOf(drawItems[index].count), "0123456789/+-", 109, 130, DIGIT_WIDTH, 11, 20, 0, 0);

                // The description marquee scrolls 3 pixels left per frame. It starts at x = 240
                // and wraps back there once its right edge, sceneTicks plus the text width,
                // passes x = 0.
                sceneTicks -= 3;

                g.setColor(0);
                fillPanel(g, 2, 278, 236, LINE_HEIGHT + 4, 0);

                // Items come in groups of four consecutive ids, and the level requirement and
                // description are read from the first id of the group. For example, id 13 gives 13
                // - 13 % 4 = 12. This relies on items holding an entry at every group base.
                int baseId = drawItems[index].itemId - drawItems[index].itemId % 4;
                Item baseItem = items[baseId];

                StringBuffer desc = new StringBuffer();

                if (drawItems[index].vitality > 0) {
                    desc.append("\u4f53+").append(drawItems[index].vitality).append(",");
                }

                if (drawItems[index].spirit > 0) {
                    desc.append("\u7075+").append(drawItems[index].spirit).append(",");
                }

                if (drawItems[index].strength > 0) {
                    desc.append("\u529b+").append(drawItems[index].strength).append(",");
                }

                if (drawItems[index].defense > 0) {
                    desc.append("\u9632+").append(drawItems[index].defense).append(",");
                }

                desc.append(baseItem.requiredLevel).append("\u7ea7\u53ef\u88c5\u5907,").append(baseItem.description);

                g.setColor(9026249);

                g.drawString(desc.toString(), sceneTicks, 280, 0);

                if (sceneTicks + font.stringWidth(desc.toString()) < 0) {
                    sceneTicks = 240;
                }
            }
        }

        if (count > visible) {
            drawScrollBar(g, 231, 30, 5, visible * 40 - 11, scroll, visible, count);
        }

        drawLeftButton(t);
        drawAltRightButton(t);
    }

    private void handleEquipInput() {

        // Any cursor move restarts the marquee at the right edge.
        if (inventory.moveCursor()) {
            sceneTicks = 240;
            return;
        } else if (GameScreen.isKeyPressed(64)) {
            clearActiveList();
        } else if (GameScreen.isKeyPressed(48)) {
            if (inventory.count > 0) {
                // On success the item leaves this list and the screen returns to the equipment
                // tab; on failure the message from equipItemAt stays up.
                if (equipItem(inventory.current())) {
                    inventory.remove(inventory.current());
                    clearActiveList();
                }
            }
        } else {
            return;
        }
        // Input is reset only after key 64 or key 48 was handled.
        GameScreen.resetInput();
    }

    /*
    -----------------------------
    打开消耗品背包
    -----------------------------
    */
    private static void openConsumeTab() {

        // Lists bag items of type 2, five per page, for cursor row 1 of the equipment tab.
        inventory = bag.filterByType(2);
        inventory.setScroll(0, 5, 36);
        sceneTicks = 240;
    }

    private void openConsumeMenu() {

        startScene(24, 4, null);
    }

    private void backToList() {

        startScene(22, 0, null);
    }

    private void drawConsumeList(Painter t, Graphics g) {

        // Same layout as drawEquipList, but the detail panel shows defense, vitality and spirit.
        fillScreen(g, 0);
        drawHeader(t, g);

        int i, y, index;

        Item[] drawItems = inventory.items;
        int scroll = inventory.scrollOffset;
        int count = inventory.count;
        int cursor = inventory.cursor;
        int visible = inventory.visibleRows;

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
                        ATTR_LABEL_WIDTH, 16, 0, 0, 0);
                t.drawText(getImage(27), String.valueOf(drawItems[index].defense), "0123456789/+-", 109, 57, DIGIT_WIDTH, 11, 20, 0, 0);

                t.drawText(getImage(41), "\u4f53",
                        "\u529b\u9632\u7075\u4f53\u8eb2\u95ea\u66b4\u51fb\u62a4\u6b66\u7ecf\u9a8c\u6c14\u8840\u7b49\u7ea7\u91d1",
                        72, 78,
                        ATTR_LABEL_WIDTH, 16, 0, 0, 0);
                t.drawText(getImage(27), String.valueOf(drawItems[index].vitality), "0123456789/+-", 109, 80, DIGIT_WIDTH, 11, 20, 0, 0);

                t.drawText(getImage(41), "\u7075",
                        "\u529b\u9632\u7075\u4f53\u8eb2\u95ea\u66b4\u51fb\u62a4\u6b66\u7ecf\u9a8c\u6c14\u8840\u7b49\u7ea7\u91d1",
                        72, 103,
                        ATTR_LABEL_WIDTH, 16, 0, 0, 0);
                t.drawText(getImage(27), String.valueOf(drawItems[index].spirit), "0123456789/+-", 109, 105, DIGIT_WIDTH, 11, 20, 0, 0);

                t.drawText(getImage(42), "\u6301\u6709", "\u5408\u8ba1\u4ef7\u683c\u91d1\u94b1\u6301\u6709\u6570", 72, 128,
                        ATTR_LABEL_WIDTH, 16, 0, 0, 0);
                t.drawText(getImage(27), String.valueOf(drawItems[index].count), "0123456789/+-", 109, 130, DIGIT_WIDTH, 11, 20, 0, 0);

                sceneTicks -= 3;

                g.setColor(0);
                fillPanel(g, 2, 278, 236, LINE_HEIGHT + 4, 0);

                int baseId = drawItems[index].itemId - drawItems[index].itemId % 4;
                Item baseItem = items[baseId];

                StringBuffer desc = new StringBuffer();

                if (drawItems[index].vitality > 0) {
                    desc.append("\u4f53+").append(drawItems[index].vitality).append(",");
                }

                if (drawItems[index].spirit > 0) {
                    desc.append("\u7075+").append(drawItems[index].spirit).append(",");
                }

                if (drawItems[index].strength > 0) {
                    desc.append("\u529b+").append(drawItems[index].strength).append(",");
                }

                if (drawItems[index].defense > 0) {
                    desc.append("\u9632+").append(drawItems[index].defense).append(",");
                }

                desc.append(baseItem.requiredLevel).append("\u7ea7\u53ef\u88c5\u5907,").append(baseItem.description);

                g.setColor(9026249);

                g.drawString(desc.toString(), sceneTicks, 280, 0);

                if (sceneTicks + font.stringWidth(desc.toString()) < 0) {
                    sceneTicks = 240;
                }
            }
        }

        if (count > visible) {
            drawScrollBar(g, 231, 30, 5, visible * 40 - 11, scroll, visible, count);
        }

        drawLeftButton(t);
        drawAltRightButton(t);
    }

    private void handleConsumeInput() {

        // A cursor move restarts the marquee at the right edge.
        if (inventory.moveCursor()) {
            sceneTicks = 240;
            return;
        } else if (GameScreen.isKeyPressed(64)) {
            backToList();
        } else if (GameScreen.isKeyPressed(48)) {
            if (inventory.count > 0) {

                if (equipItem(inventory.current())) {

                    // The scene change is requested before the current item is removed. inventory
                    // is not cleared here, unlike on the equipment path.
                    backToList();
                    inventory.remove(inventory.current());

                }
            }
        } else {
            return;
        }
        GameScreen.resetInput();
    }

    /*
    -----------------------------
    打开技能背包
    -----------------------------
    */
    private static void openSkillTab() {

        // Lists bag items of type 3, five per page, for cursor row 2 of the equipment tab.
        inventory = bag.filterByType(3);
        inventory.setScroll(0, 5, 36);
        sceneTicks = 240;
    }

    private void openSkillMenu() {

        startScene(25, 4, null);
    }

    private void backToMainMenu() {

        startScene(22, 0, null);
    }

    private void paintItem(Painter painter, Graphics g)
    {
        // Same layout as drawConsumeList; only the inventory it reads differs.
        fillScreen(g, 0);
        drawHeader(painter, g);
        Item drawItems[] = inventory.items;
        int scroll = inventory.scrollOffset;
        int count = inventory.count;
        int cursor = inventory.cursor;
        int visible = inventory.visibleRows;
        int index;
        // The loop stops at the end of the page or the end of the list, whichever comes first.
        // With scrollOffset 3, visibleRows 5 and count 6, it draws only rows 3 to 5.
        for(int row = 0; row < visible && (index = scroll + row) < count; row++)
        {
            int y = 30 + row * 40;
            drawItems[index].drawIcon(painter, 18, y, 39);
            if(cursor == index)
            {
                g.setColor(9519827);
                g.drawRect(15, y - 3, 44, 34);
                g.setColor(15529460);
                g.drawRect(16, y - 2, 42, 32);
                g.setColor(5253798);
                g.drawRect(17, y - 1, 40, 30);
                drawPanel(g, 63, 30, 165, 136);
                if(drawItems[index].equipped)
                    g.setColor(6684672);
                else
                    g.setColor(10143435);
                g.drawString(drawItems[index].name, 66, 32, 20);
                painter.drawText(getImage(41), "\u9632", "\u529B\u9632\u7075\u4F53\u8EB2\u95EA\u66B4\u51FB\u62A4\u6B66\u7ECF\u9A8C\u6C14\u8840\u7B49\u7EA7\u91D1", 72, 54, ATTR_LABEL_WIDTH, 16, 0, 0, 0);
                painter.drawText(getImage(27), String.valueOf(drawItems[index].defense), "0123456789/+-", 109, 57, DIGIT_WIDTH, 11, 20, 0, 0);
                painter.drawText(getImage(41), "\u4F53", "\u529B\u9632\u7075\u4F53\u8EB2\u95EA\u66B4\u51FB\u62A4\u6B66\u7ECF\u9A8C\u6C14\u8840\u7B49\u7EA7\u91D1", 72, 78, ATTR_LABEL_WIDTH, 16, 0, 0, 0);
                painter.drawText(getImage(27), String.valueOf(drawItems[index].vitality), "0123456789/+-", 109, 80, DIGIT_WIDTH, 11, 20, 0, 0);
                painter.drawText(getImage(41), "\u7075", "\u529B\u9632\u7075\u4F53\u8EB2\u95EA\u66B4\u51FB\u62A4\u6B66\u7ECF\u9A8C\u6C14\u8840\u7B49\u7EA7\u91D1", 72, 103, ATTR_LABEL_WIDTH, 16, 0, 0, 0);
                painter.drawText(getImage(27), String.valueOf(drawItems[index].spirit), "0123456789/+-", 109, 105, DIGIT_WIDTH, 11, 20, 0, 0);
                painter.drawText(getImage(42), "\u6301\u6709", "\u5408\u8BA1\u4EF7\u683C\u91D1\u94B1\u6301\u6709\u6570", 72, 128, ATTR_LABEL_WIDTH, 16, 0, 0, 0);
                painter.drawText(getImage(27), String.valueOf(drawItems[index].count), "0123456789/+-", 109, 130, DIGIT_WIDTH, 11, 20, 0, 0);
                sceneTicks -= 3;
                g.setColor(0);
                fillPanel(g, 2, 278, 236, LINE_HEIGHT + 4, 0);
                // base entry of the item's group of four
                int baseId = drawItems[index].itemId;
                // Rounds the id down to a multiple of four, so ids 8 to 11 all read their level
                // and description from items[8]. Every id in a group therefore shows the same
                // "level" text, while the bonuses come from the item itself.
                baseId -= baseId % 4;
                Item item = items[baseId];
                StringBuffer desc = new StringBuffer();
                if(drawItems[index].vitality > 0)
                    desc.append("\u4F53+").append(drawItems[index].vitality).append(",");
                if(drawItems[index].spirit > 0)
                    desc.append("\u7075+").append(drawItems[index].spirit).append(",");
                if(drawItems[index].strength > 0)
                    desc.append("\u529B+").append(drawItems[index].strength).append(",");
                if(drawItems[index].defense > 0)
                    desc.append("\u9632+").append(drawItems[index].defense).append(",");
                desc.append(item.requiredLevel).append("\u7EA7\u53EF\u88C5\u5907,").append(item.description);
                g.setColor(9026249);
                g.drawString(desc.toString(), sceneTicks, 280, 0);
                if(sceneTicks + font.stringWidth(desc.toString()) < 0)
                    sceneTicks = 240;
            }
        }
        // The scroll bar appears only when the list holds more entries than one page. Its height
        // is visibleRows * 40 - 11, so a page of 5 gives 189.
        if(count > visible)
        {
            drawScrollBar(g, 0xe7, 30, 5, visible * 40 - 11, scroll, visible, count);
        }
        drawLeftButton(painter);
        drawAltRightButton(painter);
    }

    private void handleStatsInput()
    {
        // A cursor move restarts the marquee at the right edge.
        if(inventory.moveCursor())
        {
            sceneTicks = 240;
            return;
        }
        // Key 64 returns to the equipment tab with flag 0.
        if(isKeyPressed(64))
            backToMainMenu();
        else
        {
            if(!isKeyPressed(0x30))
                return;
            // The entry is removed only when equipItem returns true. The screen switches first,
            // then the current item is taken out of the list.
            if(inventory.count > 0)
                if(equipItem(inventory.current()))
                {
                    backToMainMenu();
                    inventory.remove(inventory.current());
                }
        }
        resetInput();
    }

    private static void enterStatsPage()
    {
        // Type 4 items, for cursor row 3 of the equipment tab.
        inventory = bag.filterByType(4);
        // The list starts at index 0 with 5 rows a page. The row drawing loop reads visibleRows, so
        // this value controls how many rows appear.
        inventory.setScroll(0, 5, 36);
        sceneTicks = 240;
    }

    private void openDetailScreen()
    {
        // Flag 4 enters the page without releasing anything.
        startScene(26, 4, null);
    }

    private void openMainScreen()
    {
        startScene(22, 0, null);
    }

    private void paintEquipPage(Painter painter, Graphics g)
    {
        // Same layout as paintItem, over the type 4 list.
        fillScreen(g, 0);
        drawHeader(painter, g);
        Item drawItems[] = inventory.items;
        int scroll = inventory.scrollOffset;
        int count = inventory.count;
        int cursor = inventory.cursor;
        int visible = inventory.visibleRows;
        int index;
        for(int row = 0; row < visible && (index = scroll + row) < count; row++)
        {
            int y = 30 + row * 40;
            drawItems[index].drawIcon(painter, 18, y, 39);
            if(cursor == index)
            {
                g.setColor(9519827);
                g.drawRect(15, y - 3, 44, 34);
                g.setColor(15529460);
                g.drawRect(16, y - 2, 42, 32);
                g.setColor(5253798);
                g.drawRect(17, y - 1, 40, 30);
                drawPanel(g, 63, 30, 165, 136);
                if(drawItems[index].equipped)
                    g.setColor(6684672);
                else
                    g.setColor(10143435);
                g.drawString(drawItems[index].name, 66, 32, 20);
                painter.drawText(getImage(41), "\u9632", "\u529B\u9632\u7075\u4F53\u8EB2\u95EA\u66B4\u51FB\u62A4\u6B66\u7ECF\u9A8C\u6C14\u8840\u7B49\u7EA7\u91D1", 72, 54, ATTR_LABEL_WIDTH, 16, 0, 0, 0);
                painter.drawText(getImage(27), String.valueOf(drawItems[index].defense), "0123456789/+-", 109, 57, DIGIT_WIDTH, 11, 20, 0, 0);
                painter.drawText(getImage(41), "\u4F53", "\u529B\u9632\u7075\u4F53\u8EB2\u95EA\u66B4\u51FB\u62A4\u6B66\u7ECF\u9A8C\u6C14\u8840\u7B49\u7EA7\u91D1", 72, 78, ATTR_LABEL_WIDTH, 16, 0, 0, 0);
                painter.drawText(getImage(27), String.valueOf(drawItems[index].vitality), "0123456789/+-", 109, 80, DIGIT_WIDTH, 11, 20, 0, 0);
                painter.drawText(getImage(41), "\u7075", "\u529B\u9632\u7075\u4F53\u8EB2\u95EA\u66B4\u51FB\u62A4\u6B66\u7ECF\u9A8C\u6C14\u8840\u7B49\u7EA7\u91D1", 72, 103, ATTR_LABEL_WIDTH, 16, 0, 0, 0);
                painter.drawText(getImage(27), String.valueOf(drawItems[index].spirit), "0123456789/+-", 109, 105, DIGIT_WIDTH, 11, 20, 0, 0);
                painter.drawText(getImage(42), "\u6301\u6709", "\u5408\u8BA1\u4EF7\u683C\u91D1\u94B1\u6301\u6709\u6570", 72, 128, ATTR_LABEL_WIDTH, 16, 0, 0, 0);
                painter.drawText(getImage(27), String.valueOf(drawItems[index].count), "0123456789/+-", 109, 130, DIGIT_WIDTH, 11, 20, 0, 0);
                sceneTicks -= 3;
                g.setColor(0);
                fillPanel(g, 2, 278, 236, LINE_HEIGHT + 4, 0);
                // base entry of the item's group of four
                int baseId = drawItems[index].itemId;
                baseId -= baseId % 4;
                Item item = items[baseId];
                StringBuffer desc = new StringBuffer();
                if(drawItems[index].vitality > 0)
                    desc.append("\u4F53+").append(drawItems[index].vitality).append(",");
                if(drawItems[index].spirit > 0)
                    desc.append("\u7075+").append(drawItems[index].spirit).append(",");
                if(drawItems[index].strength > 0)
                    desc.append("\u529B+").append(drawItems[index].strength).append(",");
                if(drawItems[index].defense > 0)
                    desc.append("\u9632+").append(drawItems[index].defense).append(",");
                desc.append(item.requiredLevel).append("\u7EA7\u53EF\u88C5\u5907,").append(item.description);
                g.setColor(9026249);
                g.drawString(desc.toString(), sceneTicks, 280, 0);
                if(sceneTicks + font.stringWidth(desc.toString()) < 0)
                    sceneTicks = 240;
            }
        }
        if(count > visible)
        {
            drawScrollBar(g, 0xe7, 30, 5, visible * 40 - 11, scroll, visible, count);
        }
        drawLeftButton(painter);
        drawAltRightButton(painter);
    }

    private void handleEquipInput2()
    {
        // A cursor move restarts the marquee at the right edge.
        if(inventory.moveCursor())
        {
            sceneTicks = 240;
            return;
        }
        if(isKeyPressed(64))
            openMainScreen();
        else
        {
            if(!isKeyPressed(0x30))
                return;
            if(inventory.count > 0)
                if(equipItem(inventory.current()))
                {
                    openMainScreen();
                    inventory.remove(inventory.current());
                }
        }
        resetInput();
    }

    private static void enterEquipPage()
    {
        // Type 5 items, for cursor row 4 of the equipment tab.
        inventory = bag.filterByType(5);
        inventory.setScroll(0, 5, 36);
        sceneTicks = 240;
    }

    private void openEquipDetail()
    {
        startScene(27, 4, null);
    }

    private void openMainMenu()
    {
        startScene(22, 0, null);
    }

    private void paintCredits(Painter painter, Graphics g)
    {
        // Same layout as the other lists, with a taller detail panel that adds a strength row
        // above the owned count.
        fillScreen(g, 0);
        drawHeader(painter, g);
        Item drawItems[] = inventory.items;
        int scroll = inventory.scrollOffset;
        int count = inventory.count;
        int cursor = inventory.cursor;
        int visible = inventory.visibleRows;
        int index;
        for(int row = 0; row < visible && (index = scroll + row) < count; row++)
        {
            int y = 30 + row * 40;
            drawItems[index].drawIcon(painter, 18, y, 39);
            if(cursor == index)
            {
                g.setColor(9519827);
                g.drawRect(15, y - 3, 44, 34);
                g.setColor(15529460);
                g.drawRect(16, y - 2, 42, 32);
                g.setColor(5253798);
                g.drawRect(17, y - 1, 40, 30);
                // The panel is 156 pixels tall here, instead of 136, to fit the extra row.
                drawPanel(g, 63, 30, 165, 156);
                if(drawItems[index].equipped)
                    g.setColor(6684672);
                else
                    g.setColor(10143435);
                g.drawString(drawItems[index].name, 66, 32, 20);
                painter.drawText(getImage(41), "\u9632", "\u529B\u9632\u7075\u4F53\u8EB2\u95EA\u66B4\u51FB\u62A4\u6B66\u7ECF\u9A8C\u6C14\u8840\u7B49\u7EA7\u91D1", 72, 54, ATTR_LABEL_WIDTH, 16, 0, 0, 0);
                painter.drawText(getImage(27), String.valueOf(drawItems[index].defense), "0123456789/+-", 109, 57, DIGIT_WIDTH, 11, 20, 0, 0);
                painter.drawText(getImage(41), "\u4F53", "\u529B\u9632\u7075\u4F53\u8EB2\u95EA\u66B4\u51FB\u62A4\u6B66\u7ECF\u9A8C\u6C14\u8840\u7B49\u7EA7\u91D1", 72, 78, ATTR_LABEL_WIDTH, 16, 0, 0, 0);
                painter.drawText(getImage(27), String.valueOf(drawItems[index].vitality), "0123456789/+-", 109, 80, DIGIT_WIDTH, 11, 20, 0, 0);
                painter.drawText(getImage(41), "\u7075", "\u529B\u9632\u7075\u4F53\u8EB2\u95EA\u66B4\u51FB\u62A4\u6B66\u7ECF\u9A8C\u6C14\u8840\u7B49\u7EA7\u91D1", 72, 103, ATTR_LABEL_WIDTH, 16, 0, 0, 0);
                painter.drawText(getImage(27), String.valueOf(drawItems[index].spirit), "0123456789/+-", 109, 105, DIGIT_WIDTH, 11, 20, 0, 0);
                painter.drawText(getImage(41), "\u529B", "\u529B\u9632\u7075\u4F53\u8EB2\u95EA\u66B4\u51FB\u62A4\u6B66\u7ECF\u9A8C\u6C14\u8840\u7B49\u7EA7\u91D1", 72, 128, ATTR_LABEL_WIDTH, 16, 0, 0, 0);
                painter.drawText(getImage(27), String.valueOf(drawItems[index].strength), "0123456789/+-", 109, 130, DIGIT_WIDTH, 11, 20, 0, 0);
                painter.drawText(getImage(42), "\u6301\u6709", "\u5408\u8BA1\u4EF7\u683C\u91D1\u94B1\u6301\u6709\u6570", 72, 153, ATTR_LABEL_WIDTH, 16, 0, 0, 0);
                painter.drawText(getImage(27), String.valueOf(drawItems[index].count), "0123456789/+-", 109, 155, DIGIT_WIDTH, 11, 20, 0, 0);
                sceneTicks -= 3;
                g.setColor(0);
                fillPanel(g, 2, 278, 236, LINE_HEIGHT + 4, 0);
                // base entry of the item's group of four
                int baseId = drawItems[index].itemId;
                baseId -= baseId % 4;
                Item item = items[baseId];
                StringBuffer desc = new StringBuffer();
                if(drawItems[index].vitality > 0)
                    desc.append("\u4F53+").append(drawItems[index].vitality).append(",");
                if(drawItems[index].spirit > 0)
                    desc.append("\u7075+").append(drawItems[index].spirit).append(",");
                if(drawItems[index].strength > 0)
                    desc.append("\u529B+").append(drawItems[index].strength).append(",");
                if(drawItems[index].defense > 0)
                    desc.append("\u9632+").append(drawItems[index].defense).append(",");
                desc.append(item.requiredLevel).append("\u7EA7\u53EF\u88C5\u5907,").append(item.description);
                g.setColor(9026249);
                g.drawString(desc.toString(), sceneTicks, 280, 0);
                if(sceneTicks + font.stringWidth(desc.toString()) < 0)
                    sceneTicks = 240;
            }
        }
        if(count > visible)
        {
            drawScrollBar(g, 0xe7, 30, 5, visible * 40 - 11, scroll, visible, count);
        }
        drawLeftButton(painter);
        drawAltRightButton(painter);
    }

    private void handleHoldingInput()
    {
        if(inventory.moveCursor())
        {
            // The marquee restarts at x 120 here instead of 240.
            sceneTicks = 120;
            return;
        }
        if(isKeyPressed(64))
            openMainMenu();
        else
        {
            if(!isKeyPressed(0x30))
                return;
            if(inventory.count > 0)
                if(equipItem(inventory.current()))
                {
                    openMainMenu();
                    inventory.remove(inventory.current());
                }
        }
        resetInput();
    }

    private static void enterHoldingPage()
    {
        // The items tab lists type 0 items, six per page.
        inventory = bag.filterByType(0);
        inventory.setScroll(0, 6, 36);
        // When focused is false, the description page is in category mode, where keys 1 and 2
        // change statusTab. When true, it is in list mode, with a cursor and scrolling text.
        inventory.focused = false;
    }

    private void openItemsTab()
    {
        startScene(30, 4, null);
    }

    private void closePage()
    {
        // The list reference is dropped when returning to the pause menu.
        inventory = null;
        startScene(20, 0, null);
    }

    private void paintDescriptionPage(Painter painter, Graphics g)
    {
        fillScreen(g, 0);
        drawHeader(painter, g);
        Item drawItems[] = inventory.items;
        int scroll = inventory.scrollOffset;
        int count = inventory.count;
        int cursor = inventory.cursor;
        int visible = inventory.visibleRows;
        int index;
        for(int row = 0; row < visible && (index = scroll + row) < count; row++)
        {
            // Rows are 40 pixels apart from y 30, each with icon, name and owned count.
            int y = 30 + row * 40;
            // The name is vertically centred in the 40-pixel row. With a LINE_HEIGHT of 16, (40 -
            // 16 + 3) / 4 = 6, so the text sits 6 pixels below the row's top.
            int textY = y + (40 - LINE_HEIGHT + 3) / 4;
            drawPanel(g, 18, y, 200, 29);
            drawItems[index].drawIcon(painter, 18, y, 39);
            g.setColor(10143435);
            g.drawString(drawItems[index].name, 66, textY, 20);
            painter.drawText(getImage(27), String.valueOf(drawItems[index].count), "0123456789/+-", 192, textY + 5, DIGIT_WIDTH, 11, 24, 0, 0);
            // The marquee and selection frame are drawn only in list mode.
            if(cursor == index && inventory.focused)
            {
                sceneTicks -= 3;
                if(sceneTicks + font.stringWidth(drawItems[index].description) < 0)
                    sceneTicks = 240;
                g.setColor(0);
                fillPanel(g, 2, 278, 236, LINE_HEIGHT + 4, 0);
                g.setColor(9026249);
                g.drawString(drawItems[index].description, sceneTicks, 280, 0);
                g.setColor(9519827);
                g.drawRect(15, y - 3, 44, 34);
                g.setColor(15529460);
                g.drawRect(16, y - 2, 42, 32);
                g.setColor(5253798);
                g.drawRect(17, y - 1, 40, 30);
            }
        }
        if(count > visible)
        {
            drawScrollBar(g, 0xe7, 30, 5, visible * 40 - 11, scroll, visible, count);
        }
        drawLeftButton(painter);
        drawAltRightButton(painter);
    }

    private void handleDescriptionInput()
    {
        // In list mode, key 48 uses the current item and rebuilds the list; key 64 returns to tab
        // mode. In tab mode, keys 1 and 2 switch tabs, key 64 returns to the pause menu, and key
        // 48 enters list mode when the list has items.
        if(inventory.focused)
        {
            if(inventory.moveCursor())
            {
                sceneTicks = 120;
                return;
            }
            if(isKeyPressed(0x30))
            {
                // inventory is checked for null here, but focused was already read from it above.
                // The check only covers the list's emptiness.
                if(inventory != null && !inventory.isEmpty())
                {
                    Item item;
                    equipItem(item = inventory.current());
                    // The list is rebuilt from the bag with five rows a page, kept in list mode,
                    // with its cursor back at the top.
                    inventory = bag.filterByType(0);
                    inventory.setScroll(0, 5, 36);
                    inventory.focused = true;
                    inventory.setCursor(0);
                    resetInput();
                    return;
                }
            } else
            if(isKeyPressed(64))
            {
                inventory.focused = false;
                inventory.cursor = 0;
                return;
            }
        } else
        if(isKeyPressed(1))
        {
            // statusTab stays between 0 and TAB_NAMES.length - 1. At either end, the key does
            // nothing, and it is not cleared.
            if(statusTab > 0)
            {
                statusTab--;
                openStatusTab(statusTab);
                return;
            }
        } else
        if(isKeyPressed(2))
        {
            if(statusTab + 1 < TAB_NAMES.length)
            {
                statusTab++;
                openStatusTab(statusTab);
                return;
            }
        } else
        {
            // Key 64 in tab mode drops the list and returns to the pause menu.
            if(isKeyPressed(64))
            {
                closePage();
                resetInput();
                return;
            }
            // List mode is entered only when there is something to select.
            if(isKeyPressed(0x30) && !inventory.isEmpty())
            {
                inventory.focused = true;
                inventory.cursor = 0;
            }
        }
    }

	private static void enterSkillsTab() {
		// The skills tab opens in tab mode with its cursor and scroll at the top.
		inventoryIndex = 0;
		inventoryTop = 0;
		skillListFocused = false;
		skillTextX = 0;
	}

	private void openSkillsTab() {
		startScene(28, 4, null);
	}

	private void openHome() {
		startScene(20, 0, null);
	}

	private void drawSkillsTab(Painter painter, Graphics g) {
		fillScreen(g, 0);
		drawHeader(painter, g);
		int count = learnedSkills.count;
		// Up to six rows, 40 pixels apart from y 30, each with icon, name and level.
		for (int i = 0; i < 6; i++) {
			int index = i + inventoryTop;
			if (index >= count)
				break;
			SkillData item = (SkillData) learnedSkills.get(index);
			int y = 30 + i * 40;
			// Vertically centres the text in the 40-pixel row. Example: LINE_HEIGHT 16 gives y + 6.
			int textY = y + (40 - LINE_HEIGHT + 3) / 4;
			drawPanel(g, 18, y, 200, 29);
			item.draw(painter, 18, y);
			g.setColor(10143435);
			g.drawString(item.name, 66, textY, 20);
			painter.drawText(getImage(27), String.valueOf(item.level),
					"0123456789/+-", 192, textY + 5, DIGIT_WIDTH, 11,
					24, 0, 0);
			// The description marquee and frame appear only on the cursor row while the list is
			// focused.
			if (inventoryIndex == index && skillListFocused) {
				// scroll the description text from right to left
				skillTextX -= 3;
				if (skillTextX + font.stringWidth(item.description) < 0) {
					skillTextX = 240;
				}
				g.setColor(0);
				fillPanel(g, 2, 278, 236, LINE_HEIGHT + 4, 0);
				g.setColor(9026249);
				g.drawString(item.description, skillTextX, 280, 0);
				g.setColor(9519827);
				g.drawRect(15, y - 3, 44, 34);
				g.setColor(15529460);
				g.drawRect(16, y - 2, 42, 32);
				g.setColor(5253798);
				g.drawRect(17, y - 1, 40, 30);
			}
		}
		// The bar appears beyond six skills; its 229-pixel track starts at y 30.
		if (count > 6) {
			drawScrollBar(g, 231, 30, 5, 229, inventoryTop, 6, count);
		}
		drawLeftButton(painter);
		drawAltRightButton(painter);
	}

	private void updateSkillsTab() {
		// In list mode, keys 4 and 8 move a six-row window and key 64 returns to tab mode. In tab
		// mode, keys 1 and 2 switch tabs, key 48 focuses the list and key 64 returns to the pause
		// menu.
		if (skillListFocused) {
			if (isKeyPressed(4)) {
				if (inventoryIndex > 0) {
					inventoryIndex--;
					if (inventoryIndex < inventoryTop) {
						inventoryTop--;
					}
				}
				// Each move restarts the marquee at x 120.
				skillTextX = 120;
				return;
			} else if (isKeyPressed(8)) {
				if (inventoryIndex < learnedSkills.count - 1) {
					inventoryIndex++;
					if (inventoryIndex > inventoryTop + 6 - 1) {
						inventoryTop++;
					}
				}
				skillTextX = 120;
				return;
			} else if (isKeyPressed(64)) {
				skillListFocused = false;
				skillTextX = 120;
				return;
			}
		} else {
			if (isKeyPressed(1)) {
				if (statusTab > 0) {
					statusTab--;
					openStatusTab(statusTab);
				}
				return;
			} else if (isKeyPressed(2)) {
				if (statusTab + 1 < TAB_NAMES.length) {
					statusTab++;
					openStatusTab(statusTab);
				}
				return;
			} else if (isKeyPressed(48)) {
				skillListFocused = true;
				return;
			} else if (isKeyPressed(64)) {
				// Leaving through key 64 also drops list focus, so the next visit starts in tab
				// mode.
				openHome();
				skillListFocused = false;
				return;
			}
		}
	}

	private void enterShortcutTab() {
		// The shortcut tab starts in mode 0 with the item list shown, five rows a page, and the
		// skill cursor at the top.
		shortcutMode = 0;
		showSkillList = false;
		inventory = bag.filterByType(0);
		inventory.setScroll(0, 5, 38);
		inventory.focused = false;
		inventoryIndex = 0;
		inventoryTop = 0;
	}

	private void openShortcutTab() {
		// Each visit starts on the first slot of the current page.
		shortcutColumn = 0;
		startScene(31, 4, null);
	}

	private void closeMenu() {
		inventory = null;
		startScene(20, 0, null);
	}

	private static int indexOfItem(Object item) {
		// The first slot holding an equal object is returned, or -1. Callers clear that slot
		// before assigning, so an item or skill occupies at most one slot.
		for (int i = 0; i < shortcuts.count; ++i) {
			Object obj = shortcuts.get(i);
			if (obj != null && obj.equals(item)) {
				return i;
			}
		}
		return -1;
	}

	private void drawShortcutTab(Painter painter, Graphics g) {
		fillScreen(g, 0);
		Image bgImg = getImage(30);
		// The tab's background is image 30 centred on the screen, and the tab header goes over it.
		painter.drawImage(bgImg, 120, 160, 0, 3);
		drawHeader(painter, g);
		// Mode 1 shows image 39 near the bottom; mode 2 shows the list toggle at the top, frame 1
		// of image 40 for skills and frame 0 for items, between two copies of image 37.
		if (shortcutMode == 1) {
			painter.drawImage(getImage(39), 120, 268, 0, 17);
		} else if (shortcutMode == 2) {
			painter.drawFrame(showSkillList ? 1 : 0, getImage(40), 71, 29, 0, 0, 31,
					16);
			painter.drawImage(getImage(37), 47, 29, 0, 0);
			painter.drawImage(getImage(37), 111, 29, 2, 0);
		}
		// The list below follows the toggle: bag items of type 0, or learned skills in a five-row
		// window.
		if (!showSkillList) {
			Item[] items = inventory.items;
			int offset = inventory.scrollOffset;
			int total = inventory.count;
			int cursor = inventory.cursor;
			int visible = inventory.visibleRows;
			for (int row = 0; row < visible; row++) {
				int itemIndex = offset + row;
				if (itemIndex >= total) {
					break;
				}
				int y = 47 + row * 40;
				int textY = y + (40 - LINE_HEIGHT + 3) / 4;
				drawPanel(g, 18, y, 200, 29);
				items[itemIndex].drawIcon(painter, 18, y, 39);
				g.setColor(10143435);
				g.drawString(items[itemIndex].name, 66, textY, 20);
				painter.drawText(
						getImage(27),
						String.valueOf(items[itemIndex].count),
						"0123456789/+-",
						192,
						textY + 5,
						DIGIT_WIDTH,
						11,
						24,
						0,
						0);
				if (cursor == itemIndex) {
					g.setColor(9519827);
					g.drawRect(15, y - 3, 44, 34);
					g.setColor(15529460);
					g.drawRect(16, y - 2, 42, 32);
					g.setColor(5253798);
					g.drawRect(17, y - 1, 40, 30);
				}
			}
			if (total > visible) {
				drawScrollBar(g, 231, 47, 5, visible * 40 - 11, offset, visible,
						total);
			}
		} else {
			int total = learnedSkills.count;
			int visible = 5;
			for (int i = 0; i < visible; i++) {
				int itemIndex = i + inventoryTop;
				if (itemIndex >= total)
					break;
				SkillData item = (SkillData) learnedSkills.get(itemIndex);
				int y = 47 + i * 40;
				int textY = y + (40 - LINE_HEIGHT + 3) / 4;
				drawPanel(g, 18, y, 200, 29);
				item.draw(painter, 18, y);
				g.setColor(10143435);
				g.drawString(item.name, 66, textY, 20);
				painter.drawText(getImage(27), String.valueOf(item.level),
						"0123456789/+-", 192, textY + 5, DIGIT_WIDTH,
						11, 24, 0, 0);
				if (inventoryIndex == itemIndex) {
					g.setColor(9519827);
					g.drawRect(15, y - 3, 44, 34);
					g.setColor(15529460);
					g.drawRect(16, y - 2, 42, 32);
					g.setColor(5253798);
					g.drawRect(17, y - 1, 40, 30);
				}
			}
			if (total > visible) {
				drawScrollBar(g, 231, 47, 5, 189, inventoryTop, visible, total);
			}
		}
		// The bar is drawn at y 288 here, three pixels above its position on the stage.
		drawShortcutBar(painter, g, 18, 288);
		painter.drawImage(getImage(38), 0, 288, 0, 0);
		// In mode 1 the selection frame marks the chosen slot, 54 pixels apart like the bar's
		// slots.
		if (shortcutMode == 1) {
			g.setColor(9519827);
			// Slots are 54 pixels apart, matching drawShortcutBar.
			g.drawRect(15 + shortcutColumn * 54, 285, 44, 33);
			g.setColor(15529460);
			g.drawRect(16 + shortcutColumn * 54, 286, 42, 31);
			g.setColor(5253798);
			g.drawRect(17 + shortcutColumn * 54, 287, 40, 29);
		}
		drawLeftButton(painter);
		drawAltRightButton(painter);
	}

	private void updateShortcutTab() {
		// Mode 0 browses tabs, mode 1 picks one of four slots on the page, and mode 2 picks what
		// goes in it. Falling through to the end steps back one mode: that is how key 64 leaves
		// modes 1 and 2 and how an assignment returns to slot choice.
		if (shortcutMode == 0) {
			if (isKeyPressed(1)) {
				if (statusTab > 0) {
					statusTab--;
					openStatusTab(statusTab);
				}
				return;
			} else if (isKeyPressed(2)) {
				if (statusTab + 1 < TAB_NAMES.length) {
					statusTab++;
					openStatusTab(statusTab);
				}
				return;
			} else if (isKeyPressed(48)) {
				shortcutMode = 1;
				return;
			} else if (isKeyPressed(64)) {
				closeMenu();
				resetInput();
				return;
			}
		} else {
			// mode 1 picks a shortcut slot, mode 2 picks what goes into it
			if (shortcutMode == 1) {
				if (isKeyPressed(1)) {
					// The slot column and shortcutColumn move together and are each clamped to
					// 0..3.
					shortcuts.column--;
					if (shortcuts.column < 0) {
						shortcuts.column = 0;
					}
					shortcutColumn--;
					if (shortcutColumn < 0) {
						shortcutColumn = 0;
					}
					return;
				} else if (isKeyPressed(2)) {
					shortcuts.column++;
					// The slot column and shortcutColumn are clamped to the same range 0..3 so the
					// highlight and the stored column stay in step.
					if (shortcuts.column > 3) {
						shortcuts.column = 3;
					}
					shortcutColumn++;
					if (shortcutColumn > 3) {
						shortcutColumn = 3;
					}
					return;
				} else if (isKeyPressed(48)) {
					shortcutMode = 2;
					return;
				} else if (!isKeyPressed(64)) {
					if (isKeyPressed(65536)) {
						// Key 65536 flips between pages 0 and 1, so slot numbers run page * 4 +
						// column, 0 to 7.
						shortcutPage = shortcutPage == 1 ? 0 : 1;
					}
					return;
				}
			} else if (shortcutMode == 2) {
				// Key 3 switches the list between bag items and learned skills.
				if (isKeyPressed(3)) {
					showSkillList = !showSkillList;
					return;
				}
				if (showSkillList) {
					if (isKeyPressed(4)) {
						if (inventoryIndex > 0) {
							inventoryIndex--;
							if (inventoryIndex < inventoryTop) {
								inventoryTop--;
							}
						}
						return;
					} else if (isKeyPressed(8)) {
						if (inventoryIndex < learnedSkills.count - 1) {
							inventoryIndex++;
							// The list here shows 5 rows, against 6 in drawSkillsTab, so inventoryTop
							// scrolls when the cursor passes its fifth visible row.
							if (inventoryIndex > inventoryTop + 5 - 1) {
								inventoryTop++;
							}
						}
						return;
					} else if (isKeyPressed(64)) {
						// back to slot selection
					} else if (isKeyPressed(48)) {
						if (!learnedSkills.isEmpty()) {
							SkillData item = (SkillData) learnedSkills
									.get(inventoryIndex);
							// The skill leaves any slot it was already in before going into the
							// chosen one.
							int prevIndex = indexOfItem(item);
							if (prevIndex != -1) {
								shortcuts.setAt(null, prevIndex);
							}
							// On page 1, column 2, the skill lands in slot 6.
							shortcuts.setAt(item, shortcutPage * 4 + shortcutColumn);
						}
					} else {
						return;
					}
				} else {
					if (inventory.moveCursor()) {
						return;
					} else if (isKeyPressed(64)) {
						// back to slot selection
					} else if (isKeyPressed(48)) {
						// Items follow the same rule: removed from their old slot, then stored in
						// the chosen one.
						if (!inventory.isEmpty()) {
							Item item = inventory.current();
							int prevIndex = indexOfItem(item);
							if (prevIndex != -1) {
								shortcuts.setAt(null, prevIndex);
							}
							shortcuts.setAt(item, shortcutPage * 4 + shortcutColumn);
						}
					} else {
						return;
					}
				}
			} else {
				return;
			}
			shortcutMode--;
		}
	}

	private static void drawShortcutBar(Painter painter, Graphics g, int x, int y) {
		// Draws the four slots of the current page, 54 pixels apart from x. Items show their
		// count, skills their level, in the slot's top-left corner.
		for (int i = 0; i < 4; i++) {
			int slot = shortcutPage * 4 + i;
			Object item = shortcuts.get(slot);
			if (item != null) {
				// A slot holds either an Item, drawn with its count, or a SkillData, drawn
				// with its level.
				if (item instanceof Item) {
					Item ed = (Item) item;
					ed.drawIcon(painter, x + i * 54, y, 39);
					painter.drawText(getImage(27), String.valueOf(ed.count),
							"0123456789/+-", x + i * 54 + 2, y + 2, DIGIT_WIDTH,
							11, 0, 0, 0);
				} else {
					SkillData sd = (SkillData) item;
					sd.draw(painter, x + i * 54, y);
					painter.drawText(getImage(27), String.valueOf(sd.level),
							"0123456789/+-", x + i * 54 + 2, y + 2, DIGIT_WIDTH,
							11, 0, 0, 0);
				}
			}
		}
	}

	private static void drawHeader(Painter painter, Graphics g) {
		// Image 30 is the background; the active tab is frame statusTab of image 31, placed at 11
		// + 44 * statusTab.
		g.setColor(0);
		g.fillRect(0, 320, 240, 320);
		painter.drawImage(getImage(30), 0, 0, 0, 0);
		painter.drawFrame(statusTab, getImage(31), 11 + statusTab * 44, 4, 0, 0,
				39, 19);
	}

	private static void loadItems() {
		try {
			// goods.bin holds an unsigned 16-bit count, then per item two UTF strings and fixed
			// fields in exactly this order; every read must stay in step with the file.
			DataInputStream in = openResource("/goods.bin");
			int count = in.readUnsignedShort();
			items = new Item[count];
			for (int i = 0; i < count; i++) {
				Item item = new Item();
				// itemId is the index, which is how the bag, equipment slots and saves refer to
				// templates.
				item.itemId = (short) i;
				item.name = in.readUTF();
				item.description = in.readUTF();
				item.iconIndex = (short) in.readByte();
				item.type = (short) in.readByte();
				// value is stored as 4 bytes in the file but kept as a short.
				item.value = (short) in.readInt();
				item.rank = (short) in.readByte();
				item.agility = in.readShort();
				item.luck = in.readShort();
				item.vitality = in.readShort();
				item.spirit = in.readShort();
				item.defense = in.readShort();
				item.strength = in.readShort();
				item.slotType = (short) in.readByte();
				item.requiredLevel = (short) in.readByte();
				item.price = in.readShort();
				item.sellPrice = in.readShort();
				item.bonusPoints = in.readShort();
				item.levelBonus = in.readShort();
				item.upgradeId = in.readShort();
				items[i] = item;
			}
			// On a failure the exception is printed and entries after the failing one stay null.
			closeStream(in);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void loadSkills() {
		try {
			DataInputStream in = openResource("/magic.bin");
			// magic.bin starts with a byte count of bytes that are skipped, then an unsigned
			// 16-bit skill count.
			int count = in.readUnsignedByte();
			for (int i = 0; i < count; i++) {
				in.readByte();
			}
			count = in.readUnsignedShort();
			skillTable = new SkillData[count];
			for (int i = 0; i < count; i++) {
				SkillData skill = new SkillData();
				// index is the position, which is how saves, shortcuts and learned-skill checks
				// identify a skill.
				skill.index = i;
				skill.name = in.readUTF();
				skill.description = in.readUTF();
				skill.iconIndex = in.readByte();
				skill.requiredLevel = in.readShort();
				skill.mpCost = (short) in.readByte();
				skill.power = (short) in.readByte();
				skill.range = in.readShort();
				skill.energyRestore = in.readShort();
				skill.cooldown = in.readShort();
				skill.spawnCount = in.readShort();
				skill.stat1 = in.readShort();
				skill.stat2 = in.readShort();
				skill.stat3 = in.readShort();
				skill.stat4 = in.readShort();
				skill.actorType = (short) in.readByte();
				skill.actorVariant = (short) in.readByte();
				skill.target2 = (short) in.readByte();
				skillTable[i] = skill;
			}
			closeStream(in);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void resetStoryFlags() {
		// Flags 0 and 1 start at 1 and all others at 0.
		storyFlags[0] = 1;
		storyFlags[1] = 1;
		storyFlags[2] = 0;
		storyFlags[3] = 0;
		for (int i = 4; i < storyFlags.length; i++) {
			storyFlags[i] = 0;
		}
	}

	private static void loadSound(int slot) {
		// A player is built once per track and reused afterwards.
		if (players[slot] == null) {
			try {
				// The track's bytes are read whole into memory, sized by entrySize from the index
				// table that openResourceAt just loaded.
				DataInputStream in = openResourceAt("/sd.bin", slot);
				// The resource entry's byte length comes from entrySize for the same slot, after
				// openResourceAt has positioned the stream.
				byte[] data = new byte[entrySize(slot)];
				in.readFully(data);
				InputStream bin = new ByteArrayInputStream(data);
				players[slot] = Manager.createPlayer(bin, "audio/midi");
				players[slot].realize();
				// This canvas receives every event of the player, which drives the queue in
				// playerUpdate.
				players[slot].addPlayerListener(getGame());
				VolumeControl vc = (VolumeControl) players[slot]
						.getControl("VolumeControl");
				// Volume 80 on the 0 to 100 scale of VolumeControl.
				vc.setLevel(80);
				bin.close();
				closeStream(in);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The time is stamped even when loading failed.
			musicStartTime = System.currentTimeMillis();
		}
	}

	public static void playSound(int slot, int loops) {
		// Nothing plays while sound is off or for a negative track.
		if (!soundEnabled)
			return;
		if (slot < 0) {
			return;
		}
		// The player table is built lazily on first play; its size comes from resourceOffset, which
		// the resource open is expected to set.
		if (players == null) {
			try {
				DataInputStream dis = openResourceAt("/sd.bin", 0);
				dis.close();
				// The table is sized by the entry count that openResourceAt read from the head of
				// sd.bin.
				players = new Player[resourceOffset];
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		loadSound(slot);
		// Anything still playing is stopped before a new start.
		if (players[slot] == null || players[slot].getState() == Player.STARTED) {
			stopMusic();
		}
		try {
			// A start within 100 ms of the last load or stop waits 100 ms first.
			if (System.currentTimeMillis() - musicStartTime < 100) {
				Thread.sleep(100L);
			}
			// Track and loop count are remembered so closeShop, checkLoadDone and the settings can
			// replay them.
			musicLoopCount = loops;
			currentMusic = slot;
			players[slot].setLoopCount(loops);
			players[slot].start();
		} catch (Exception e) {
			ErrorLog.log(e, "pSd");
		}
	}

	private static void stopSound(int slot, boolean immediate) {
		// Negative tracks and players never created are ignored.
		if (slot < 0)
			return;

		if (players == null || players[slot] == null) {
			return;
		}
		try {
			// The player is stopped and deallocated but kept, so a later start can reuse it.
			players[slot].stop();
			players[slot].deallocate();
			// With immediate set the player is also closed and the remembered track forgotten; of
			// the callers here, only run passes true, as the game ends.
			if (immediate) {
				players[slot].close();
				currentMusic = -1;
				musicLoopCount = -1;
				System.gc();
			}
			musicStartTime = System.currentTimeMillis();
		} catch (Exception e) {
			ErrorLog.log(e, "sSd");
		}
	}

	public static void stopMusic() {
		// The track stays remembered, so it can be replayed later.
		stopSound(currentMusic, false);
	}

	public final void playerUpdate(Player player, String event, Object eventData) {
		// Every player event starts the next queued track, if there is one.
		if (!soundQueue.isEmpty()) {
			int[] entry = (int[]) soundQueue.get(0);
			soundQueue.removeAt(0);
			playSound(entry[0], entry[1]);
		}
	}

	public static String loadText(int slot) {
		String result = "";
		try {
			DataInputStream in = new DataInputStream(GameCanvas.class
					.getResourceAsStream("/s.bin"));
			// s.bin begins with a 2-byte header, then the strings in order. The strings before
			// slot are skipped, so the cost grows with slot. On failure the empty string is
			// returned.
			in.readUnsignedShort();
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
			// The scene record is entry index of c.bin, read whole into sceneData.
			sceneData = new byte[entrySize(index)];
			in.readFully(sceneData, 0, sceneData.length);
			closeStream(in);
		} catch (Exception e) {
			ErrorLog.log(e, "scene");
		}
	}

	private static void parseScene() {
		int pos = 0;
		// The first byte gives how many single-byte entries follow; readByteAt returns a signed
		// byte, so a count above 127 would be negative and the allocation would throw.
		sceneByteCount = readByteAt(sceneData, 0);
		pos++;
		sceneBytes = new byte[sceneByteCount];
		for (int i = 0; i < sceneByteCount; i++) {
			sceneBytes[i] = readByteAt(sceneData, pos);
			pos += 1;
		}
		// A 16-bit count of animation ids follows the single-byte entries; resetLevel loads each
		// of those animations.
		sceneAnimCount = readUnsigned(sceneData, pos, 2);
		pos += 2;
		sceneAnimIds = new short[sceneAnimCount];
		for (int i = 0; i < sceneAnimCount; i++) {
			sceneAnimIds[i] = (short) readUnsigned(sceneData, pos, 2);
			pos += 2;
		}
		actorCount = readUnsigned(sceneData, pos, 2);
		pos += 2;
		actorOffsets = new int[actorCount];
		actorParams = new short[actorCount * 4];
		actorValues = new int[actorCount];
		// each record starts with its 2-byte length; only its offset is kept
		for (int i = 0; i < actorCount; i++) {
			// Only the record's start offset is stored, not its content; later readers must index
			// sceneData with it while the same scene buffer is loaded.
			actorOffsets[i] = pos;
			// Within a record, bytes 4 to 7 hold a value and four 16-bit params start at offset
			// 14.
			actorValues[i] = readUnsigned(sceneData, pos + 4, 4);
			actorParams[i * 4 + 0] = (short) readUnsigned(sceneData, pos + 10 + 3
					+ 1, 2);
			actorParams[i * 4 + 1] = (short) readUnsigned(sceneData, pos + 12 + 3
					+ 1, 2);
			actorParams[i * 4 + 2] = (short) readUnsigned(sceneData, pos + 14 + 3
					+ 1, 2);
			actorParams[i * 4 + 3] = (short) readUnsigned(sceneData, pos + 16 + 3
					+ 1, 2);
			// The next record starts 6 bytes plus the stored length later: a record at offset 10
			// with length 20 is followed by one at 36.
			pos = 6 + readUnsigned(sceneData, pos, 2) + pos;
		}
		// parseSceneTables begins reading here, so parseScene must run first on the same sceneData.
		sceneTablesOffset = pos;
		// Scene actors are the first active sprites.
		spriteCount = actorCount;
	}

	private static void clearScene() {
		sceneByteCount = 0;
		sceneBytes = null;
		actorCount = 0;
		sceneAnimCount = 0;
		sceneAnimIds = null;
		actorValues = null;
		actorOffsets = null;
		actorParams = null;
	}

	private static void clearSceneTables() {
		objectCount = 0;
		objectX = null;
		objectY = null;
		objectFrames = null;
		collisionData = null;
	}

	private static void parseSceneTables() {
		int pos = sceneTablesOffset;
		// A zero count returns at once and leaves the object arrays null.
		objectCount = readByteAt(sceneData, pos);
		if (objectCount == 0) {
			return;
		}
		pos++;
		objectX = new short[objectCount];
		objectY = new short[objectCount];
		objectFrames = new short[objectCount][];
		collisionData = new byte[objectCount][][];
		for (int i = 0; i < objectCount; i++) {
			// Each object has a 16-bit value and a row count. Each row has a 16-bit frame and a
			// length byte n followed by n * 10 collision bytes; n = 2 takes 20 bytes.
			objectX[i] = readShortAt(sceneData, pos);
			pos += 2;
			byte rows = readByteAt(sceneData, pos);
			pos++;
			objectY[i] = rows;
			objectFrames[i] = new short[rows];
			collisionData[i] = new byte[rows][];
			for (int j = 0; j < rows; j++) {
				objectFrames[i][j] = readShortAt(sceneData, pos);
				pos += 2;
				byte rowLen = readByteAt(sceneData, pos);
				pos++;
				collisionData[i][j] = new byte[rowLen * 10];
				copyBytes(sceneData, pos, collisionData[i][j]);
				pos += collisionData[i][j].length;
			}
		}
	}

	private static void clearAnims() {
		tileImages = null;
		tileMaps = null;
		tileMapCount = 0;
		tileMapIds = null;
	}

	private static TileMap loadAnim(int index) {
		try {
			// On first use the entry count is read from the head of a.bin and the tables are sized
			// to it.
			if (tileMaps == null) {
				DataInputStream init = openResource("/a.bin");
				tileMapCount = init.readShort();
				closeStream(init);
				tileMaps = new TileMap[tileMapCount];
				tileMapIds = new int[tileMapCount];
			}
			// An entry is parsed once: its first 2 bytes are skipped and TileMap.load reads the
			// rest.
			if (tileMaps[index] == null) {
				DataInputStream in = openResourceAt("/a.bin", index);
				in.readUnsignedShort();
				TileMap gif = new TileMap();
				gif.load(in);
				closeStream(in);
				tileMaps[index] = gif;
				// The definition's version is kept next to it in tileMapIds.
				tileMapIds[index] = gif.version;
			}
			// Images are attached on every call, even when the definition was already loaded.
			loadAnimImages(index);
		} catch (Exception e) {
			ErrorLog.log(e, "anim");
		}
		// If loading failed this returns null, or throws when tileMaps was never created.
		return tileMaps[index];
	}

    public static void loadAnimImages(int idx) {
        int i,k;
        if (tileImages == null) {
            tileImages = new Image[ResourceTable.imageNames.length];
        }
        TileMap anim = tileMaps[idx];
        // Only definitions whose version has bit 0 clear get images, the same test collectSprite
        // uses to decide what is drawn.
        if ((anim.version & 1) == 0) {
            for (k = 0; k < anim.typeIds.length; k++) {
                int imgId = anim.typeIds[k];
                try {
                    // Each image is loaded once into the shared table; a failure is logged and
                    // leaves null.
                    if (tileImages[imgId] == null) {
                        tileImages[imgId] = Image.createImage(new StringBuffer().append("/").append(ResourceTable.imageNames[imgId]).toString());
                    }
                }
                catch (IOException exception) {
                    ErrorLog.log(exception, "   error animation image");
                }
            }

            // Every active sprite using this animation gets its own array of those images.
            for (k = 0; k < spriteCount; k++) {
                if (spriteSlots[k] != null && spriteSlots[k].animDef != null && spriteSlots[k].animId == idx) {
                    spriteSlots[k].animImages = new Image[anim.typeIds.length];
                    for (i = 0; i < anim.typeIds.length; i++) {
                        spriteSlots[k].animImages[i] = tileImages[anim.typeIds[i]];
                    }
                }
            }

        }
    }

    private static void resetSprites() {
        int i;
        drawCount = 0;
        spriteCount = 0;
        // Every slot is reset, loses its images and is marked free with index -1; spriteSlots must
        // already exist.
        for (i = 0; i < spriteCapacity; i++) {
            spriteSlots[i].reset();
            spriteSlots[i].animImages = null;
            spriteSlots[i].index = -1;
        }
    }

    private static void allocSprites() {
        int i;
        drawCount = 0;
        spriteCount = 0;
        spriteSlots = new Sprite[spriteCapacity];
        drawList = new Sprite[spriteCapacity];
        for (i = 0; i < spriteCapacity; i++) {
            spriteSlots[i] = new Sprite();
            spriteSlots[i].index = -1;
        }
        // The spawn cursor starts at the top, so spawns fill the slots downward.
        spawnSlot = spriteCapacity;
        pendingSpawns = 0;
    }

    public static Sprite spawnSprite(int animDefId, int animId) {
        loadAnim(animDefId);
        loadAnimImages(animDefId);
        // Spawned sprites take slots from the top of spriteSlots downward, starting at spriteCapacity.
        // There is no lower-bound check, so more than spriteCapacity spawns before allocSprites runs
        // again overrun the array.
        spawnSlot--;
        // The slot is activated with its own position as index and spawned at once; updateStage
        // moves it into the active range later.
        Sprite sprite = spriteSlots[spawnSlot].activate(spawnSlot, animDefId, animId);
        spriteSlots[spawnSlot].spawn();
        pendingSpawns++;
        return sprite;
    }

    private static void swapSprites(Sprite[] list, int a, int b) {
        // Swaps the two references.
        Sprite temp = list[b];
        list[b] = list[a];
        list[a] = temp;
    }

    public static Sprite getSprite(int idx) {
        return spriteSlots[idx];
    }

    private static void removeSprite(int idx) {
        // Scene sprites (below actorCount) keep their slot. They are only reset and flagged
        // with 28, so their indices stay stable.
        if (idx < actorCount) {
            spriteSlots[idx].reset();
            spriteSlots[idx].index = idx;
            spriteSlots[idx].setFlag(28, true);
        } else {
            int tmp = idx;
            // Later sprites are shifted down one slot by swapping, and their index is decremented,
            // so the list stays packed below spriteCount.
            for (; idx < spriteCount && tmp < spriteCount; idx++) {
                if (spriteSlots[idx + 1].index > -1) {
                    spriteSlots[idx + 1].index--;
                    spriteSlots[idx].index = -1;
                    spriteSlots[idx].reset();
                    swapSprites(spriteSlots, idx, idx + 1);
                }
            }
            spriteCount--;
        }
        // The draw list holds references into spriteSlots, so it is rebuilt after any removal.
        collectVisibleSprites();
    }

    private static void collectSprite(int idx) {
        Sprite sprite;
        // A slot is drawn when it is in use, lacks flag 80, has an animation, and that animation's
        // version has bit 0 clear.
        if ((sprite = spriteSlots[idx]).index > -1 && !sprite.hasFlag(80) && sprite.animDef != null && (sprite.animDef.version & 1) == 0) {
            drawList[drawCount] = sprite;
            drawCount++;
        }
    }

    public static void collectVisibleSprites() {
        int i;
        // The list is rebuilt in slot order, so it is unsorted until the next sortSprites.
        drawCount = 0;
        for (i = 0; i < spriteCount; i++) {
            collectSprite(i);
        }
    }

    public static void startDialog(int code, String title, String text) {

        dialogActive = true;
        // The stage pauses through unitsReady while a page is waiting.
        unitsReady = false;
        dialogLine = 0;

        dialogText = title;
        // Text is wrapped to 236 pixels, with '^' as the explicit line break. Each wrapped line
        // counts as one entry in dialogSpeaker.
        dialogLines = TextWrap.wrapText(text, font, 256 - 20, '^');
        dialogSpeaker = dialogLines.length;

        // A code of -1, or a FACE_IMAGES entry of -1, means no title box. Images 15 and 16 are
        // loaded here and freed in closeDialog.
        if(code != -1 && FACE_IMAGES[code] != -1){
            // The face image is loaded from the cache, together with the face strip (15) and image
            // 16; closeDialog releases them.
            faceImage = GameCanvas.getImage(FACE_IMAGES[code]);

            GameCanvas.getImage(15);
            GameCanvas.getImage(16);
        }

        GameScreen.resetInput();
    }

    private static void drawDialog(Painter p, Graphics g) {
        if(dialogActive){
            
            // The face strip, the face and the name box are drawn only when a face was loaded.
            if(faceImage != null){
                //drawTitleBoxDialog
                p.drawImage(getImage(15), 0, DIALOG_FACE_Y, 0, 0);
                p.drawImage(faceImage, 2, DIALOG_FACE_Y + 2, 0, 0);

                g.setColor(0);
                g.fillRect(36, NAME_BOX_Y, NAME_BOX_WIDTH, NAME_BOX_HEIGHT);
                g.setColor(13027014);
                g.drawRect(36, NAME_BOX_Y, NAME_BOX_WIDTH, NAME_BOX_HEIGHT);

                g.setColor(15975197);
                g.drawString(dialogText, 38, NAME_BOX_Y + 2, 0);
            }

            //drawDialogBoxDialog
            g.setColor(0);
            // The dialog box spans the screen width at the bottom.
            g.fillRect(0, DIALOG_BOX_Y, 240 - 2, DIALOG_BOX_HEIGHT);
            g.setColor(13027014);
            g.drawRect(0, DIALOG_BOX_Y, 240 - 2, DIALOG_BOX_HEIGHT);

            int i = 0;
            g.setColor(16777215);
            // two lines per page
            for(i = 0; i < 2; i++) {
                int index = (dialogLine*2) + i;
                if(index < dialogSpeaker){
                    g.drawString(dialogLines[index], 2, DIALOG_BOX_Y+(LINE_HEIGHT * i) + 2, 0);
                }
            }
        }
    }

    private static void hideDialog() {
        // Clears the dialog and lets the stage run again, but keeps the text.
        dialogActive = false;
        unitsReady = true;
        dialogLine = dialogSpeaker = 0;
    }

    public static void closeDialog() {
        hideDialog();
        dialogLines = null;
        dialogText = null;
        // The face is cleared from the cache by identity, then the two box images by id.
        releaseImage(faceImage);
        faceImage = null;
        releaseImage(15);
        releaseImage(16);
    }

    private static void advanceDialog() {
        if(GameScreen.isKeyPressed(16))
        {
            GameScreen.resetInput();
            // Pages show two lines each, so the page count is lines/2 rounded up. With 5 lines
            // there are 3 pages (0..2); pressing on the last page sets unitsReady instead.
            if((dialogLine + 1) < (((dialogSpeaker%2) == 0 ? 0 : 1) + (dialogSpeaker/2))) {
                // On the last page dialogActive stays true; only unitsReady is raised.
                dialogLine++;
                return;
            }
            unitsReady = true;
        }
    }

    private static void resetFade() {
        // Java's -1 % 2 is -1, so updateFade takes the countdown branch: the timer goes from 0 to
        // -1 and the fade ends on the next tick with stageReady set. A target of -1 also means
        // drawFade draws nothing.
        transitionTarget = -1;
        transitionTimer = 0;
        transitionActive = true;
        stageReady = false;
    }

    public static void startFade(int idx) {
        transitionTarget = idx;
        transitionTimer = 10;
        // Odd fade steps fade to black, counting transitionTimer up from 0 to 10. Even steps count down
        // from 10 to 0. transitionActive means the fade is running, and stageReady means it has ended.
        if(transitionTarget%2 == 1) {
            transitionTimer = 0;
        }
        transitionActive = true;
        stageReady = false;
    }

    private static void updateFade() {
        if(transitionActive) {
            // A fade lasts 10 ticks, about half a second at 50 ms per frame.
            if(transitionTarget%2 == 1) {
                transitionTimer++;
                if(transitionTimer >= 10) {
                    transitionActive = false;
                    stageReady = true;
                    transitionTimer = 10;
                }
            } else {
                transitionTimer--;
                if(transitionTimer < 0) {
                    transitionActive = false;
                    stageReady = true;
                    transitionTimer = 0;
                }
            }
        }
    }

    private static void drawFade(Graphics g) {
        // Nothing is drawn when no fade mode is set.
        if(transitionTarget == -1) {
            return;
        }
        g.setColor(0);
        // Maps transitionTimer 0..10 to a 16.16 fixed-point fraction, so transitionTimer 5 gives 32768, half a
        // cell.
        int scale = Math.min(transitionTimer*65536/10, 65536);
        if(!stageReady) {
            for(int row = 0; row < 15; row++) {
                for(int col = 0; col < 20; col++) {
                    // The screen is split into 20 by 15 cells of 12 by about 21 pixels; each black
                    // rectangle grows from its cell's top-left corner.
                    int x = (col*240)/20;
                    int y = (row*320)/15;
                    int w = (((col + 1)*240)/20) - x;
                    int h = (((row + 1)*320)/15) - y;
                    // cells further right and down grow faster
                    int cellScale = Math.min(scale + 2*scale*(row*col)/64, 65536);
                    // At half scale, cell (0,0) is half size, while cell (8,8) gets 32768 + 2 *
                    // 32768 * 64 / 64, which clamps to full.
                    g.fillRect(x, y,
                        (w*cellScale)/65536, (h*cellScale)/65536);
                }
            }
        } else if(transitionTarget%2 == 1) {
            // After a finished fade-out the screen stays fully black; a finished fade-in draws
            // nothing.
            g.fillRect(0, 0, 240, 320);
        }
    }

    private static void initCamera() {
        // Both modes cover the full 240 by 320 screen; isometric maps keep the camera 12 pixels
        // inside each edge.
        if (isometric) {
            motion = new Motion(0, 0, 240, 320, 120, 160);
            // Keeps the camera 12 pixels inside each map edge in this mode. mapPixelWidth and
            // mapPixelHeight hold the map size in pixels.
            motion.setBounds(12, 12, mapPixelWidth-12, mapPixelHeight-12);
            return;
        }
        motion = new Motion(0, 0, 240, 320, 120, 256);
        motion.setBounds(0, 0, mapPixelWidth, mapPixelHeight);
    }

    private static void setFocusSprite(Sprite sprite) {
        target = sprite;
        // A null focus is replaced with a new Sprite, so target is never null afterwards.
        if (target == null) {
            target = new Sprite();
        }
        motion.setTargetX(target.x, 0, 0, true);
        motion.setTargetY(target.y, 0, 0, true);
        targetLocked = motion.update();
        mapDirty = true;
    }

    private static void clearCamera() {
        motion = null;
        target = null;
    }

    public static void loadMiniMap(int idx, int idx2) {
        // Layer -1 hides the minimap and loads nothing.
        miniMapLayer = idx2;
        if(miniMapLayer == -1) {
            return;
        }
        miniMap = getImage(35);
        // visited has room for 9 layers, created on first use.
        if(visited == null) {
            visited = new boolean[9][][];
        }
        // The grid loads only once. clearMiniMap must null it before another map index can be
        // read.
        if(miniMapCells == null) {
            try {
                DataInputStream is = openResource(
                    new StringBuffer().append("/sm_").append(idx).append(".bin").toString());
                is.readByte();
                // The format byte is the cell size passed to readNumber: 1 for bytes, 0 for
                // shorts, anything else for ints.
                byte format = is.readByte();
                is.readShort();
                is.readShort();
                miniMapColumns = is.readShort();
                miniMapRows = is.readShort();
                miniMapCells = new short[miniMapRows][miniMapColumns];
                // Each layer's visited grid is created once with the grid's size and then kept.
                if(visited[idx2] == null) {
                    visited[idx2] = new boolean[miniMapRows][miniMapColumns];
                }
                for(int row = 0; row < miniMapRows; row++) {
                    for(int k = 0; k < miniMapColumns; k++) {
                        miniMapCells[row][k] = (short)readNumber(is, format, true);
                    }
                }
                closeStream(is);
                return;
            }
            catch(Exception exception) {
                ErrorLog.log(exception, "smd");
            }
        }
    }

    public static void visitMiniMapCell(int idx, int idx2, int idx3) {
        miniMapHeroColumn = idx3;
        miniMapHeroRow = idx2;
        miniMapLayer = idx;
        // The hero's cell is marked before the view moves, so it is always drawn.
        visited[idx][idx2][idx3] = true;
        miniMapX = idx3;
        miniMapY = idx2;
        // keep the 3x3 view inside the grid
        if(miniMapX < 0) {
            // The 3 by 3 view is clamped to fit the grid: with 10 columns and the hero in column 9
            // it starts at column 7.
            miniMapX = 0;
        } else if(miniMapX >= (miniMapColumns - 3)) {
            miniMapX = miniMapColumns - 3;
        }
        if(miniMapY < 0) {
            miniMapY = 0;
            return;
        }
        if(miniMapY >= (miniMapRows - 3)) {
            miniMapY = miniMapRows - 3;
        }
    }

    private static void clearMiniMap() {
        // Unloads the minimap image and grid and hides it; the visited cells are kept.
        miniMap = null;
        releaseImage(35);
        miniMapCells = null;
        miniMapColumns = miniMapRows = 0;
        miniMapHeroColumn = miniMapHeroRow = 0;
        miniMapX = miniMapY = 0;
        miniMapLayer = -1;
    }

    private static void drawMiniMap(Painter p, Graphics g) {
        if(miniMapLayer == -1) {
            return;
        }
        // The 3 by 3 window starts at miniMapX and miniMapY and is clamped to the grid.
        int startX = miniMapX;
        int endX = miniMapX + 2;
        int startY = miniMapY;
        int endY = miniMapY + 2;
        if(startY < 0) {
            startY = 0;
        }
        if(endY >= miniMapRows) {
            endY = miniMapRows - 1;
        }
        if(startX < 0) {
            startX = 0;
        }
        if(endX >= miniMapColumns) {
            endX = miniMapColumns - 1;
        }
        g.setColor(2368549);

        for(int row = startY; row <= endY; row++) {
            for(int col = startX; col <= endX; col++) {

                short cell;
                // Cells use the same packing as the planes: low 12 bits are tile plus one, high 4
                // bits the transform.
                int tile = ((cell = miniMapCells[row][col]) & 4095) - 1;
                int transform = (cell & 0xF000) >> 12;

                // Cells are 16 pixels wide in the top-right corner, from x 190 and y -2.
                int x = 192 + (col << 4) - (miniMapX << 4) - 2;

                int y = (row << 4) - (miniMapY << 4) - 2;

                int srcX = tile << 4;
                
                // Empty and unvisited cells are skipped; the hero's cell also gets the marker at x
                // 112 of the sheet.
                if(tile >= 0 && visited[miniMapLayer][row][col]) {
                    p.drawRegion(miniMap, srcX, 0,
                        16, 16, transform,
                        x, y, 0);
                    // marker on the current cell
                    if(miniMapHeroColumn == col && miniMapHeroRow == row) {
                        p.drawRegion(miniMap, 112,
                            0, 16, 16, 0,
                            x, y, 0);
                    }
                }
            }

        }

    }

    private static void clearPlanes() {
        planeSheetColumns = null;
        planeRows = planeColumns = null;
        planeTileWidths = planeTileHeights = null;
        planeCells = null;
    }

    private static void loadPlanes(int idx, int idx2) {
        try {
            // stageNumber follows the entry read, so loadPlaneImages picks that stage's sheets.
            stageNumber = idx2;
            DataInputStream is = openResourceAt(
                new StringBuffer().append("/p").append(idx).append(".bin").toString(), idx2);
            // Per plane the file holds a flag, column and row counts, tile width and height, then
            // the cells.
            planeCount = is.readUnsignedByte();
            planeFlags = new byte[planeCount];
            planeRows = new short[planeCount];
            planeColumns = new short[planeCount];
            planeTileWidths = new byte[planeCount];
            planeTileHeights = new byte[planeCount];
            planeCells = new short[planeCount][][];
            for(int i = 0; i < planeCount; i++) {
                planeFlags[i] = is.readByte();
                planeColumns[i] = is.readShort();
                planeRows[i] = is.readShort();
                planeTileWidths[i] = is.readByte();
                planeTileHeights[i] = is.readByte();
                // The file stores width before height, but the grid is indexed [row][col], with
                // planeRows as the row count and planeColumns as the column count.
                planeCells[i] = new short[planeRows[i]][planeColumns[i]];
                // the last plane is stored as bytes
                if(i + 1 == planeCount) {
                    // All planes but the last store 16-bit cells; the last one stores signed
                    // bytes.
                    for(int row = 0; row < planeRows[i]; row++) {
                        for(int col = 0; col < planeColumns[i]; col++) {
                            planeCells[i][row][col] = is.readByte();
                        }
                    }
                } else {
                    for(int row = 0; row < planeRows[i]; row++) {
                        for(int col = 0; col < planeColumns[i]; col++) {
                            planeCells[i][row][col] = is.readShort();
                        }
                    }
                }
            }
            closeStream(is);
            return;
        }
        catch(Exception exception) {
            ErrorLog.log(exception, "plfd");
        }
    }

    private static void initLevelData() {
        // The last plane's flag selects isometric mode; plane 0 gives the map size and plane 2 the
        // block layer.
        isometric = planeFlags[planeCount - 1] == 1;
        mapRows = planeRows[0];
        mapColumns = planeColumns[0];
        tileWidth = planeTileWidths[0];
        tileHeight = planeTileHeights[0];
        mapPixelWidth = mapColumns * tileWidth;
        mapPixelHeight = mapRows * tileHeight;
        blockRows = planeRows[2];
        blockColumns = planeColumns[2];
        blockTileWidth = planeTileWidths[2];
        blockTileHeight = planeTileHeights[2];
        shakeX = blockRows * blockTileWidth;
        // The buffer is one tile wider and taller than the screen: with 16-pixel tiles it is (240
        // + 0) / 16 * 16 + 16 = 256 wide and 336 tall.
        bufferWidth = ((240 + 240 % tileWidth)/tileWidth) * tileWidth +
            tileWidth;

        bufferHeight = ((320 + 320 % tileHeight)/tileHeight) * tileHeight +
            tileHeight;

        bufferRows = bufferHeight/tileHeight;
        bufferColumns = bufferWidth/tileWidth;
        // The buffer and its Graphics exist only in buffered mode.
        if(useBuffer) {
            buffer = Image.createImage(bufferWidth,
                bufferHeight);
            bufferGraphics = buffer.getGraphics();
        }
        loadPlaneImages();
        if(isometric) {
            // Shift amounts used in place of multiplying by tile width and height: 4 means 16
            // pixels, 3 means 8. They only match tileWidth and tileHeight when the level data uses those
            // sizes.
            tileShiftX = 4;
            tileShiftY = 3;
        } else {
            tileShiftX = 4;
            tileShiftY = 4;
        }
        // The first drawMap after this draws the whole visible range.
        mapDirty = true;
    }

    public static void loadPlaneImages() {
        int i;
        if(planeImages == null) {
            // Images are built only once per level. releasePlaneImages or releaseAll must clear
            // planeImages before another level's images can load.
            planeImages = new Image[ResourceTable.stageTileSheets[stageNumber].length];
            planeSheetColumns = new byte[planeImages.length];
           for(i = 0; i < planeImages.length; i++) {
                try {
                    int imgId = ResourceTable.stageTileSheets[stageNumber][i];
                    // Consecutive planes that use the same sheet share one Image instead of
                    // loading it twice.
                    if(i == 0 || ResourceTable.stageTileSheets[stageNumber][i - 1] != imgId) {
                        planeImages[i] = Image.createImage(
                            new StringBuffer().append("/").append(
                            ResourceTable.mapImageNames[imgId]).toString());
                    } else {
                        planeImages[i] = planeImages[i - 1];
                    }
                }
                catch(IOException exception) {
                    ErrorLog.log(exception, new StringBuffer()
                        .append("!!! /").append(
                        ResourceTable.mapImageNames[ResourceTable.stageTileSheets[stageNumber][i]]).toString());
                }
                // tiles per row in the tile sheet
                planeSheetColumns[i] = (byte)(planeImages[i].getWidth()/planeTileWidths[i]);
            }

        }
    }

    public static void releasePlaneImages() {
        // Only the plane images are dropped; the grids stay.
        planeImages = null;
        System.gc();
    }

    private static void releaseAll() {
        // Drops the grids, the images and the off-screen buffer together.
        planeCells = null;
        planeImages = null;
        planeRows = planeColumns = null;
        planeTileWidths = planeTileHeights = null;
        buffer = null;
        bufferGraphics = null;
        bufferPainter = null;
        System.gc();
    }

    private void drawMap(Painter p, Graphics g) {
        if(planeImages == null) {
            return;
        }
        // The clip size is saved so it can be restored after drawing.
        int currClipW = g.getClipWidth();
        int currClipH = g.getClipHeight();
        int camX = motion.getX();
        int camY = motion.getY();
        int camW = motion.itemWidth;
        int camH = motion.itemHeight;
        // The visible range is computed in tiles and clamped to the map; with 16-pixel tiles a
        // camera at x 100 with a 240-wide view covers columns 6 to 21.
        int tileStartX = camX >> tileShiftX;
        int tileEndX = camX + camW >> tileShiftX;
        int tileStartY = camY/tileHeight;
        int tileEndY = camY + camH >> tileShiftY;
        if(tileStartY < 0) {
            tileStartY = 0;
        }
        if(tileEndY >= mapRows) {
            tileEndY = mapRows - 1;
        }
        if(tileStartX < 0) {
            tileStartX = 0;
        }
        if(tileEndX >= mapColumns) {
            tileEndX = mapColumns - 1;
        }
        // The tile range is worked out first, but nothing is drawn while textPageShown is set.
        if(textPageShown) {
            return;
        }
        if(useBuffer) {
            // The painter is bound to the buffer's Graphics for drawing into it.
            bufferPainter = getCurrentFrame(bufferGraphics);
            // mapDirty forces a full repaint of the visible tile range. It is set by level init
            // and camera refocus, and cleared here after one full draw.
            if(mapDirty) {
                // A dirty map redraws the whole visible range into the buffer and clears the flag.
                drawnFirstColumn = tileStartX;
                drawnLastColumn = tileEndX;
                drawnFirstRow = tileStartY;
                drawnLastRow = tileEndY;
                drawPlaneLayers(bufferPainter, bufferGraphics,
                    drawnFirstColumn, drawnFirstRow, drawnLastColumn, drawnLastRow, true, 0, 0);
                mapDirty = false;
            } else {
                // only redraw the columns and rows that scrolled into view
                if(tileStartX != drawnFirstColumn ||
                    tileEndX != drawnLastColumn) {
                    // Scrolling right draws the columns after the last drawn one, scrolling left
                    // the ones before the first, across all visible rows; rows are handled the
                    // same way below.
                    if(tileEndX > drawnLastColumn) {
                        drawPlaneLayers(bufferPainter, bufferGraphics, drawnLastColumn + 1, tileStartY,
                            tileEndX, tileEndY, true, 0, 0);
                    } else {
                        drawPlaneLayers(bufferPainter, bufferGraphics, tileStartX, tileStartY,
                            drawnFirstColumn - 1, tileEndY, true, 0, 0);
                    }
                    drawnFirstColumn = tileStartX;
                    drawnLastColumn = tileEndX;
                }
                if(tileStartY != drawnFirstRow ||
                    tileEndY != drawnLastRow) {
                    if(tileEndY > drawnLastRow) {
                        drawPlaneLayers(bufferPainter, bufferGraphics, tileStartX, drawnLastRow + 1,
                            tileEndX, tileEndY, true, 0, 0);
                    } else {
                        drawPlaneLayers(bufferPainter, bufferGraphics, tileStartX, tileStartY,
                            tileEndX, drawnFirstRow - 1, true, 0, 0);
                    }
                    drawnFirstRow = tileStartY;
                    drawnLastRow = tileEndY;
                }
            }
            // the offscreen buffer wraps around, so copy it in up to four pieces
            int srcX = camX%bufferWidth;
            // The view's position in the ring buffer decides how many pieces are copied. With a
            // 256-wide buffer, camX 200 and a 240 view, srcX is 200 and wrapX is 440 % 256 = 184,
            // so 56 columns come from x 200 and the other 184 from x 0, drawn at x 56.
            int srcY = camY%bufferHeight;
            int wrapX = ((camX + camW)%bufferWidth);
            int wrapY = ((camY + camH)%bufferHeight);
            if(wrapX > srcX) {
                if(wrapY > srcY) {
                    p.drawRegion(buffer, srcX, srcY, camW, camH,
                        0, 0, 0, 0);
                } else {
                    p.drawRegion(buffer, srcX, srcY, camW, camH - wrapY,
                        0, 0, 0, 0);
                    p.drawRegion(buffer, srcX, 0, camW, wrapY,
                        0, 0, camH - wrapY, 0);
                }
            } else if(wrapY > srcY) {
                p.drawRegion(buffer, srcX, srcY, camW - wrapX, camH,
                    0, 0, 0, 0);
                p.drawRegion(buffer, 0, srcY, wrapX, camH,
                    0, camW - wrapX, 0, 0);
            } else {
                p.drawRegion(buffer, srcX, srcY, camW - wrapX,
                    camH - wrapY, 0, 0, 0, 0);
                p.drawRegion(buffer, srcX, 0, camW - wrapX, wrapY,
                    0, 0, camH - wrapY, 0);
                p.drawRegion(buffer, 0, srcY, wrapX,
                    camH - wrapY, 0, camW - wrapX, 0, 0);
                p.drawRegion(buffer, 0, 0, wrapX, wrapY,
                    0, camW - wrapX, camH - wrapY, 0);
            }
        } else {
            // Without the buffer the visible tiles are drawn straight to the screen, offset by the
            // camera.
            drawPlaneLayers(p, g, tileStartX, tileStartY, tileEndX,
                tileEndY, false, camX, camY);
        }
        // The clip size saved at the start is restored.
        g.setClip(0, 0, currClipW, currClipH);
    }

    private static void drawPlaneLayers(Painter p, Graphics g, int startX, int startY, int endX,
        int endY, boolean buffered, int offsetX, int offsetY) {
        g.setColor(0);
        if(buffered) {
            for(int row = startY; row <= endY; row++) {
                for(int col = startX; col <= endX; col++) {
                    short cell;
                    // Same cell packing as the minimap grid: low 12 bits are tile plus one (0 is
                    // empty), high 4 bits the transform. Layers 0 and 1 are drawn in that order,
                    // so layer 1 lands on top.
                    int tile = ((cell = planeCells[0][row][col]) & 4095) - 1;
                    int transform = (cell & 0xF000) >> 12;
                    // In the buffer tile positions wrap by bufferColumns and bufferRows, so column
                    // 17 of a 16-column buffer lands in buffer column 1.
                    int x = (col%bufferColumns) << tileShiftX;
                    int y = (row%bufferRows) << tileShiftY;
                    // planeSheetColumns holds tiles per sheet row, so for a sheet 8 tiles wide, tile 11
                    // comes from column 3, row 1.
                    int srcX = (tile%planeSheetColumns[0]) << tileShiftX;
                    int srcY = (tile/planeSheetColumns[0]) << tileShiftY;
                    // Empty cells decode to -1 and are skipped, leaving what the buffer held
                    // before.
                    if(tile >= 0) {
                        p.drawRegion(planeImages[0], srcX, srcY,
                            tileWidth, tileHeight, transform,
                            x, y, 0);
                    }

                    short cell2;
                    int tile2 = ((cell2 = planeCells[1][row][col]) & 4095) - 1;
                    int transform2 = (cell2 & 0xF000) >> 12;
                    int x2 = (col%bufferColumns) << tileShiftX;
                    int y2 = (row%bufferRows) << tileShiftY;
                    int srcX2 = (tile2%planeSheetColumns[1]) << tileShiftX;
                    int srcY2 = (tile2/planeSheetColumns[1]) << tileShiftY;
                    if(tile2 >= 0) {
                        p.drawRegion(planeImages[1], srcX2, srcY2,
                            tileWidth, tileHeight, transform2,
                            x2, y2, 0);
                    }

                }

            }

        } else {
            for(int row = startY; row <= endY; row++) {
                for(int col = startX; col <= endX; col++) {
                    short cell;
                    int tile = ((cell = planeCells[0][row][col]) & 4095) - 1;
                    int transform = (cell & 0xF000) >> 12;
                    // Unbuffered tiles sit at their map position minus the camera offset.
                    int x = (col * tileWidth) - offsetX;
                    int y = (row * tileHeight) - offsetY;
                    int srcX = (tile%planeSheetColumns[0]) << tileShiftX;
                    int srcY = (tile/planeSheetColumns[0]) << tileShiftY;
                    if(tile >= 0) {
                        p.drawRegion(planeImages[0],
                        srcX, srcY,
                        tileWidth, tileHeight, transform,
                        x, y, 0);
                    }

                    short cell2;
                    int tile2 = ((cell2 = planeCells[1][row][col]) & 4095) - 1;
                    int transform2 = (cell2 & 0xF000) >> 12;
                    int x2 = (col << tileShiftX) - offsetX;
                    int y2 = (row << tileShiftY) - offsetY;
                    int srcX2 = (tile2%planeSheetColumns[1]) << tileShiftX;
                    int srcY2 = (tile2/planeSheetColumns[1]) << tileShiftY;
                    if(tile2 >= 0) {
                        p.drawRegion(planeImages[1], srcX2,
                            srcY2, tileWidth, tileHeight,
                            transform2, x2,
                            y2, 0);
                    }

                }

            }

        }
    }

   public final void openSave(boolean ask) {
      // enterSave runs inside startScene and zeroes saveState, so the value set just after this
      // call is the one that counts: 1 asks first, 0 saves at once.
      startScene(33, 4, null);
      if(ask) {
         saveState = 1;
      } else {
         saveState = 0;
      }

   }

   private void closeSave() {
      // Returns to the scene before the save screen with flag 2, which releases nothing, since
      // scene 33 has no release case.
      startScene(this.previousScene, 2, null);
   }

   private static void enterSave() {
      // Entering starts in the saving state and blocks stage updates through saveClosed.
      saveTicks = 0;
      saveState = 0;
      saveClosed = false;
   }

   private void handleSaveInput() {
      // While asking, key 48 starts saving and key 64 cancels; after saving, either key closes the
      // screen.
      if(saveState == 1) {
         if(GameScreen.isKeyPressed(48)) {
            saveState = 0;
            return;
         }
         if(GameScreen.isKeyPressed(64)) {
            closeSave();
            saveClosed = true;
            return;
         }
      } else if(saveState == 2) {
         if(GameScreen.isKeyPressed(48)) {
            closeSave();
            saveClosed = true;
            return;
         }
         if(GameScreen.isKeyPressed(64)) {
            closeSave();
            saveClosed = true;
         }
      }

   }

   private void updateSaveState() {
      // The save runs on the 5th tick, so the saving label is shown for a few frames first. The
      // count then continues from 5 and closes after 20, leaving the success label up for 16
      // ticks.
      if(saveState == 0) {
         ++saveTicks;
         if(saveTicks == 5) {
            saveGame();
            saveState = 2;
            return;
         }
      } else if(saveState == 2) {
         ++saveTicks;
         if(saveTicks > 20) {
            closeSave();
            saveClosed = true;
         }
      }

   }

   private void drawSaveStatus(Painter painter, Graphics graphics) {
      // Each state shows its own centred label over the current screen.
      if(saveState == 1) {
         drawLabel(painter, graphics, "是否保存游戏", 16777215);
      } else if(saveState == 0) {
         drawLabel(painter, graphics, "正在保存游戏", 16777215);
      } else if(saveState == 2) {
         drawLabel(painter, graphics, "游戏保存成功", 16777215);
      }

      drawLeftButton(painter);
      drawAltRightButton(painter);
   }

   private static void saveGame() {
      try {
         // The record holds, in order: stage, position, HP, MP, experience and gold as ints, four
         // stats as shorts, level, the purchase flag, bag entries (id and count), equipment ids,
         // skills (id and level), eight shortcuts, story flags and visited cells.
         RecordStore store = RecordStore.openRecordStore("xyzt", true);
         ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
         DataOutputStream output = new DataOutputStream(byteStream);
         output.writeInt(stageNumber);
         output.writeInt(Sprite.player.x);
         output.writeInt(Sprite.player.y);
         output.writeInt(Sprite.player.hp);
         output.writeInt(Sprite.player.maxHp);
         output.writeInt(Sprite.player.mp);
         output.writeInt(Sprite.player.maxMp);
         output.writeInt(Sprite.player.exp);
         output.writeInt(Sprite.player.gold);
         output.writeShort(Sprite.player.strength);
         output.writeShort(Sprite.player.defense);
         output.writeShort(Sprite.player.vitality);
         output.writeShort(Sprite.player.spirit);
         output.writeInt(Sprite.player.level);
         output.writeBoolean(chargePending);
         output.writeShort(bag.count);

         int i;
         for(i = 0; i < bag.count; ++i) {
            Item item = bag.items[i];
            output.writeShort(item.itemId);
            output.writeByte(item.count);
         }

         output.writeShort(equipSlots.count);

         for(i = 0; i < equipSlots.count; ++i) {
            output.writeShort(equipSlots.items[i].itemId);
         }

         output.writeShort(learnedSkills.count);

         for(i = 0; i < learnedSkills.count; ++i) {
            SkillData skill = (SkillData)learnedSkills.get(i);
            output.writeShort(skill.index);
            output.writeByte(skill.level);
         }

         // Each shortcut is a kind byte (-1 empty, 0 item, 1 skill) followed by a 16-bit id.
         for(i = 0; i < 8; ++i) {
            Object slot = shortcuts.get(i);
            if(slot == null) {
               output.writeByte(-1);
               output.writeShort(-1);
            } else if(slot instanceof Item) {
               output.writeByte(0);
               output.writeShort(((Item)slot).itemId);
            } else {
               output.writeByte(1);
               output.writeShort(((SkillData)slot).index);
            }
         }

         output.writeShort(storyFlags.length);

         for(i = 0; i < storyFlags.length; ++i) {
            output.writeShort(storyFlags[i]);
         }

         int j;
         // A null visited is stored as a single 0 byte, and so is a null row. Every dimension goes
         // out as one byte, so each length must stay at or below 127 to read back as positive.
         if(visited != null) {
            output.writeByte(visited.length);

            for(i = 0; i < visited.length; ++i) {
               if(visited[i] == null) {
                  output.writeByte(0);
               } else {
                  output.writeByte(visited[i].length);

                  for(j = 0; j < visited[i].length; ++j) {
                     if(visited[i][j] == null) {
                        output.writeByte(0);
                     } else {
                        output.writeByte(visited[i][j].length);

                        for(int k = 0; k < visited[i][j].length; ++k) {
                           output.writeBoolean(visited[i][j][k]);
                        }
                     }
                  }
               }
            }
         } else {
            output.writeByte(0);
         }

         byte[] data = byteStream.toByteArray();
         // Record ids start at 1, so the first save adds record 1 and later saves overwrite it.
         if(store.getNumRecords() > 0) {
            store.setRecord(1, data, 0, data.length);
         } else {
            store.addRecord(data, 0, data.length);
         }

         store.closeRecordStore();
         output.close();
      } catch (Exception e) {
         ErrorLog.log(e, "!!!save ");
         return;
      }
   }

   private static void loadGame() {
      try {
         RecordStore store = RecordStore.openRecordStore("xyzt", false);
         // Fields are read back in the order saveGame wrote them; a failure is logged and leaves
         // whatever was read so far.
         byte[] record = store.getRecord(1);
         ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
         DataInputStream input = new DataInputStream(byteStream);
         // The fields come back in the same order saveGame wrote them; the order of the reads is the
         // contract here.
         stageNumber = input.readInt();
         pendingX = input.readInt();
         pendingY = input.readInt();
         pendingHp = input.readInt();
         savedMaxHp = input.readInt();
         savedMp = input.readInt();
         savedMaxMp = input.readInt();
         savedExp = input.readInt();
         savedGold = input.readInt();
         savedStrength = input.readShort();
         savedDefense = input.readShort();
         savedVitality = input.readShort();
         savedSpirit = input.readShort();
         savedLevel = input.readInt();
         chargePending = input.readBoolean();
         bag.clear();
         bag = new ItemList();
         // Each bag entry is an id and a count; the count is rebuilt by adding that many new items
         // with that id.
         short count = input.readShort();

         int i;
         for(i = 0; i < count; ++i) {
            short itemId = input.readShort();
            byte amount = input.readByte();

            for(int j = 0; j < amount; ++j) {
               bag.addNewItem(itemId);
            }
         }

         equipSlots.clear();
         equipSlots = new ItemList(5);
         count = input.readShort();

         for(i = 0; i < count; ++i) {
            short itemId = input.readShort();
            if(itemId != -1) {
               // An equipped id is matched to a bag item with that id, which is then marked
               // equipped.
               Item item = bag.findById(itemId);
               item.equipped = true;
               equipSlots.setAt(item, i);
            } else {
               equipSlots.setAt(new Item(), i);
            }
         }

         learnedSkills.clear();
         count = input.readShort();

         for(i = 0; i < count; ++i) {
            // A skill is rebuilt from its id and levelled up once per level above 1.
            SkillData skill = new SkillData(input.readShort());
            byte skillLevel = input.readByte();

            for(int j = 1; j < skillLevel; ++j) {
               skill.levelUp();
            }

            learnedSkills.add(skill);
         }

         shortcuts.clear();
         shortcuts.setSize(8);

         // Shortcuts are matched by id against the rebuilt bag and skill list; an id with no match
         // leaves the slot cleared.
         for(i = 0; i < 8; ++i) {
            byte kind = input.readByte();
            short id = input.readShort();
            int j;
            if(kind == 0) {
               for(j = 0; j < bag.count; ++j) {
                  Item item = bag.items[j];
                  if(id == item.itemId) {
                     shortcuts.setAt(item, i);
                     break;
                  }
               }
            } else if(kind == 1) {
               for(j = 0; j < learnedSkills.count; ++j) {
                  SkillData skill = (SkillData)learnedSkills.get(j);
                  if(id == skill.index) {
                     shortcuts.setAt(skill, i);
                     break;
                  }
               }
            } else {
               shortcuts.setAt(null, i);
            }
         }

         count = input.readShort();

         // Flags are read into the existing storyFlags array, which must be at least as long as the
         // saved count.
         for(i = 0; i < count; ++i) {
            storyFlags[i] = input.readShort();
         }

         byte outerCount = input.readByte();
         // If the saved outer count is 0, visited keeps its previous value and is not cleared.
         if(outerCount > 0) {
            visited = new boolean[outerCount][][];

            for(i = 0; i < outerCount; ++i) {
               byte rowCount = input.readByte();
               if(rowCount > 0) {
                  visited[i] = new boolean[rowCount][];

                  for(int j = 0; j < rowCount; ++j) {
                     byte cellCount = input.readByte();
                     if(cellCount > 0) {
                        visited[i][j] = new boolean[cellCount];

                        for(int k = 0; k < cellCount; ++k) {
                           visited[i][j][k] = input.readBoolean();
                        }
                     }
                  }
               }
            }
         }

         store.closeRecordStore();
         // closeStream also drops resourceBuffer and asks for a GC as a side effect.
         closeStream(input);
      } catch (Exception e) {
         ErrorLog.log(e, "!!!lod");
         return;
      }
   }

   private static boolean hasSaveGame() {
      try {
         RecordStore store = RecordStore.openRecordStore("xyzt", false);
         // A missing store throws, which counts as no save; only a store with at least one record
         // counts.
         if(store.getNumRecords() > 0) {
            return true;
         }
      } catch (Exception e) {
         return false;
      }

      return false;
   }

   // Maps a pixel position to a cell of the staggered diamond grid, packed as column << 16 | row.
   private static int staggeredCell(int x, int y) {
      // blockTileWidth and blockTileHeight act as cell width and height here. Both must be non-zero.
      int centerX = x / blockTileWidth * blockTileWidth + blockTileWidth / 2;
      // With 32 by 16 cells, point (40, 20) has centre (48, 24), dx = -64 and dy = -64. The sum
      // 128 is within 32 * 16 / 4 = 128, so the point lies in the diamond: column 1, row 2.
      int centerY = y / blockTileHeight * blockTileHeight + blockTileHeight / 2;
      int dx = (x - centerX) * blockTileHeight / 2;
      int dy = (y - centerY) * blockTileWidth / 2;
      int column;
      int row;
      int shiftedX;
      if(Math.abs(dx) + Math.abs(dy) <= blockTileWidth * blockTileHeight / 4) {
         column = x / blockTileWidth;
         row = y / blockTileHeight * 2;
      } else {
         shiftedX = x - blockTileWidth / 2;
         int shiftedY = y - blockTileHeight / 2;
         column = shiftedX / blockTileWidth;
         row = shiftedY / blockTileHeight * 2 + 1;
      }

      return column << 16 | row;
   }

   private static int cellKey(int x, int y) {
      // Packs tile column and row as column << 16 | row; with 16-pixel tiles, (40, 20) gives
      // column 2, row 1.
      return x / tileWidth << 16 | y / tileHeight;
   }

   // Converts a screen position to isometric cell coordinates, packed as high and low 16 bits.
   public static int isoCell(int x, int y) {
      // mapPixelWidth and mapPixelHeight offset the screen position before conversion. Adding half of
      // blockTileHeight moves the reference point to the middle of the tile.
      int shiftedX = x + mapPixelWidth;
      // With map size 320 by 320 and 32 by 16 blocks, point (0, 0) gives shifted values 320 and
      // 328 and halfX 160, so the key is (488 / 16) << 16 plus 168 / 16, that is column 30, row
      // 10.
      int shiftedY = y + (mapPixelHeight + (blockTileHeight >> 1));
      int halfWidth = blockTileWidth >> 1;
      int halfX = shiftedX >> 1;
      return ((shiftedY + halfX) / halfWidth << 16) + (shiftedY - halfX) / halfWidth;
   }

   public static int getTileValue(int x, int y, int layer, boolean staggered, boolean tileCoords) {
      int cell;
      int column;
      int row;
      // In tile coordinates the cell is read directly; outside the map the result is -1.
      if(tileCoords) {
         if(x >= 0 && y >= 0 && x < mapColumns && y < mapRows) {
            return planeCells[layer][y][x] - 1;
         } else {
            return -1;
         }
      } else {
         // Layer 2 maps pixels to cells with cellKey or, when staggered, staggeredCell, and is
         // bounded by the block layer's size.
         if(layer == 2) {
            cell = cellKey(x, y);
            if(staggered) {
               cell = staggeredCell(x, y);
            }

            column = (cell & 0xFFFF0000) >> 16;
            row = cell & 0xFFFF;
            // Layer 2 is bounded by blockColumns and blockRows instead of mapColumns and mapRows.
            if(column >= 0 && row >= 0 && column < blockColumns && row < blockRows) {
               return planeCells[layer][row][column] - 1;
            } else {
               return -1;
            }
         } else {
            cell = cellKey(x, y);
            column = (cell & 0xFFFF0000) >> 16;
            row = cell & 0xFFFF;
            if(column >= 0 && row >= 0 && column < mapColumns && row < mapRows) {
               return planeCells[layer][row][column] - 1;
            } else {
               return -1;
            }
         }
      }
   }

   /**
    * This is a recursive merge sort over the first idx sprites, ordered by y*yScale. When isometric is
    * set, the halves are still sorted, but the final merge is replaced by an O(n²) pass that swaps
    * any pair whose projected cell boxes overlap in depth order.
    */
   private void sortSprites(Sprite[] spriteList, int idx) {
      // Each level copies the two halves into new arrays before sorting them.
      if(idx > 1) {
         Sprite[] left = new Sprite[idx >> 1];
         Sprite[] right = new Sprite[idx - (idx >> 1)];

         int i;
         for(i = 0; i < idx >> 1; ++i) {
            left[i] = spriteList[i];
         }

         for(i = idx >> 1; i < idx; ++i) {
            right[i - (idx >> 1)] = spriteList[i];
         }

         this.sortSprites(left, idx >> 1);
         this.sortSprites(right, idx - (idx >> 1));
         // In isometric mode the final merge is replaced by a pairwise pass over the whole range.
         if(isometric) {
            for(i = 0; i < idx; ++i) {
               for(int j = i + 1; j < idx; ++j) {
                  int keyA = isoCell(spriteList[i].x, spriteList[i].y * spriteList[i].yScale);
                  short rowA = (short)(keyA & 0xFFFF);
                  short colA = (short)(keyA >> 16 & 0xFFFF);
                  int colEndA = colA + spriteList[i].bounds[2];
                  int rowEndA = rowA + spriteList[i].bounds[3];
                  int keyB = isoCell(spriteList[j].x, spriteList[j].y * spriteList[j].yScale);
                  short rowB = (short)(keyB & 0xFFFF);
                  short colB = (short)(keyB >> 16 & 0xFFFF);
                  int colEndB = colB + spriteList[j].bounds[2];
                  int rowEndB = rowB + spriteList[j].bounds[3];
                  if(rowEndA > rowB && colEndA > colB && (rowA >= rowEndB || colA >= colEndB)) {
                     Sprite swap = spriteList[j];
                     spriteList[j] = spriteList[i];
                     spriteList[i] = swap;
                  }
               }
            }
         } else {
            // Outside isometric mode the halves are merged back into spriteList.
            this.mergeSprites(spriteList, left, right, idx >> 1, idx - (idx >> 1));
         }
      }

   }

   private void mergeSprites(Sprite[] sprites, Sprite[] left, Sprite[] right, int leftLength, int rightLength) {
      int leftIndex = 0;
      int rightIndex = 0;

      for(int i = 0; i < leftLength + rightLength; ++i) {
         // Ties take the left element, so sprites at equal depth keep their order.
         if(leftIndex < leftLength && rightIndex < rightLength && isSmallerArea(left[leftIndex], right[rightIndex])) {
            sprites[i] = left[leftIndex];
            ++leftIndex;
         } else if(leftIndex < leftLength && rightIndex < rightLength && !isSmallerArea(left[leftIndex], right[rightIndex])) {
            sprites[i] = right[rightIndex];
            ++rightIndex;
         } else if(leftIndex >= leftLength) {
            sprites[i] = right[rightIndex];
            ++rightIndex;
         } else if(rightIndex >= rightLength) {
            sprites[i] = left[leftIndex];
            ++leftIndex;
         }
      }

   }

   private static boolean isSmallerArea(Sprite spriteA, Sprite spriteB) {
      // Depth is y times yScale; equal depth counts as smaller, which keeps the merge stable.
      return spriteA.y * spriteA.yScale <= spriteB.y * spriteB.yScale;
   }

   public static short readShortAt(byte[] data, int offset) {
      // Big-endian and signed: bytes 0x01 0x02 give 258, 0xFF 0xFE give -2.
      return (short)((data[offset] << 8) + (data[offset + 1] & 255));
   }

   public static byte readByteAt(byte[] data, int offset) {
      return data[offset];
   }

   private static byte[] copyBytes(byte[] src, int srcPos, byte[] dest) {
      System.arraycopy(src, srcPos, dest, 0, dest.length);
      return dest;
   }

   public static Image getImage(int id) {
      // Images load on first request; a failure is logged, the entry stays null and the next call
      // tries again.
      if(IMAGE_CACHE[id] == null) {
         try {
            IMAGE_CACHE[id] = Image.createImage(ResourcePaths.paths[id]);
         } catch (IOException e) {
            ErrorLog.log(e, new StringBuffer().append("!!! ").append(ResourcePaths.paths[id]).toString());
         }
      }

      return IMAGE_CACHE[id];
   }

   private static void loadImages(int[] ids) {
      for(int i = 0; i < ids.length; ++i) {
         getImage(ids[i]);
      }

   }

   private static void releaseImages(int[] ids) {
      for(int i = 0; i < ids.length; ++i) {
         // Dropping the cache reference is all a release does here.
         IMAGE_CACHE[ids[i]] = null;
      }

   }

   private static void releaseImage(Image obj) {
      if(obj != null) {
         for(int i = 0; i < IMAGE_CACHE.length; ++i) {
            // The first cache slot equal to the image is cleared.
            if(obj.equals(IMAGE_CACHE[i])) {
               IMAGE_CACHE[i] = null;
               break;
            }
         }
      }

   }

   public static void releaseImage(int id) {
      IMAGE_CACHE[id] = null;
   }

   public final void run() {
      // The loop runs once roughly every 50 ms until exitRequested is set. An exception inside one frame
      // is printed and the loop continues.
      while(!this.exitRequested) {
         try {
            this.updateScene();
            this.updateInput();
            this.repaint();
            this.serviceRepaints();
            busyWait(50);
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      // The running track's player is stopped and closed before the MIDlet quits.
      stopSound(currentMusic, true);
      this.midlet.quit();
   }

   private static void busyWait(int steps) {
      long start = System.currentTimeMillis();

      // Yields in a loop until the time has passed, instead of sleeping.
      do {
         Thread.yield();
      } while(System.currentTimeMillis() - start < steps);

   }

   public final void hideNotify() {
      if(!this.shopOpen) {
         this.openShop();
      }

   }

   private static DataInputStream openResource(String path) {
      return new DataInputStream(GameCanvas.class.getResourceAsStream(path));
   }

   // The resource starts with an index of 6-byte entries: a 4-byte end offset and a 2-byte
   // redirect to another entry (-1 for none); entries whose offset is -1 are skipped backwards.
   private static DataInputStream openResourceAt(String path, int index) throws Exception {
      DataInputStream stream = new DataInputStream(GameCanvas.class.getResourceAsStream(path));
      resourceOffset = stream.readUnsignedShort();
      // resourceBuffer holds the index table, which entrySize and later lookups read, until closeStream
      // clears it.
      resourceBuffer = new byte[resourceOffset * 6];
      stream.readFully(resourceBuffer, 0, resourceOffset * 6);
      short redirect = (short)readUnsigned(resourceBuffer, index * 6 + 4, 2);
      int offset;
      int entry;
      if(redirect == -1) {
         offset = index > 0?readUnsigned(resourceBuffer, (index - 1) * 6, 4):0;

         for(entry = index - 1; offset == -1; entry = entry - 1) {
            offset = readUnsigned(resourceBuffer, entry * 6, 4);
         }
      } else {
         offset = redirect > 0?readUnsigned(resourceBuffer, (redirect - 1) * 6, 4):0;

         for(entry = redirect - 1; offset == -1; entry = entry - 1) {
            offset = readUnsigned(resourceBuffer, entry * 6, 4);
         }
      }

      stream.skip(offset);
      return stream;
   }

   private static void closeStream(DataInputStream stream) throws IOException {
      stream.close();
      resourceBuffer = null;
      System.gc();
   }

   private static int entrySize(int index) {
      int start = 0;
      if(index > 0) {
         start = readUnsigned(resourceBuffer, (index - 1) * 6, 4);
      }

      return readUnsigned(resourceBuffer, index * 6, 4) - start;
   }

   public static int readUnsigned(byte[] data, int offset, int length) {
      int value = 0;

      for(int i = 0; i < length; ++i) {
         value <<= 8;
         value |= data[offset + i] & 255;
      }

      return value;
   }

   private static int readNumber(DataInputStream stream, int size, boolean unsigned) throws IOException {
      return size == 1?(unsigned?stream.readUnsignedByte():stream.readByte()):(size == 0?(unsigned?stream.readUnsignedShort():stream.readShort()):stream.readInt());
   }

   private static void fillScreen(Graphics graphics, int color) {
      graphics.setColor(color);
      graphics.fillRect(0, 0, 240, 320);
   }

   public static void drawLeftButton(Painter painter) {
      painter.drawFrame(1, getImage(33), 0, 302, 0, 20, 18, 18);
   }

   private static void drawRightButton(Painter painter) {
      painter.drawFrame(2, getImage(33), 222, 302, 0, 20, 18, 18);
   }

   private static void drawAltLeftButton(Painter painter) {
      painter.drawFrame(3, getImage(33), 0, 302, 0, 20, 18, 18);
   }

   public static void drawAltRightButton(Painter painter) {
      painter.drawFrame(4, getImage(33), 222, 302, 0, 20, 18, 18);
   }

   private static void drawCenterIcon(Painter painter) {
      painter.drawFrame(5, getImage(33), 120, 160, 0, 3, 18, 18);
   }

   public final Painter getCurrentFrame(Graphics graphics) {
      return painter.bind(graphics);
   }

   // Draws a short green marker for a limited number of frames once any cheat flag is set.
   private static void drawCheatHint(Painter painter, Graphics graphics) {
      // The marker stays visible for 40 frames. cheatHintTicks is never reset here, so it appears only
      // once.
      if(cheatHintTicks < 40 && (lightEnabled || vibrationEnabled || dataLoaded)) {
         short[] letters = {72, 105, 81, 78};
         graphics.setColor(65280);

         for(int i = 0; i < letters.length; ++i) {
            graphics.drawChar((char)letters[i], 120 + CJK_CHAR_WIDTH * i, 160, 17);
         }

         ++cheatHintTicks;
      }

   }
}
