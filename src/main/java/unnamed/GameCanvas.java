package unnamed;

import game.Main;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends GameScreen implements Runnable,
		PlayerListener {
	public Main midlet;
	public boolean shopOpen;
	public boolean exitRequested;
	public boolean continueRequested;
	public boolean newGameRequested;
	public boolean pauseRequested;
	public boolean resumeRequested;
	public static Font smallFont = Font.getFont(0, 0, 8);
	public static Font font;
	public static final int CJK_CHAR_WIDTH;
	public static final int LATIN_CHAR_WIDTH;
	public static final int LINE_HEIGHT;
	public static final int ATTR_LABEL_WIDTH;
	public static final int DIGIT_WIDTH;
	public static final int TRADE_LABEL_WIDTH;
	private int currentScene;
	private int previousScene;
	private int nextScene;
	private Object[] sceneArgs;
	public static int sceneTicks;
	public int sceneFlags;
	public boolean sceneReady;
	public boolean loading;
	public boolean showLoadingBar;
	public int loadProgress = 0;
	public int loadStep = 1;
	public static int loadTotal;
	public static int loadBarX;
	public static int loadBarY;
	public static final int[] INTRO_IMAGES;
	public int introTicks;
	public static final int[] TITLE_IMAGES;
	public int titleIndex;
	public static String[] pageLines;
	public static int pageLineCount;
	public static int pageFirstLine;
	public static boolean gameRunning;
	public static boolean textPageShown;
	public static int textPageTop;
	public static boolean textPageScrollable;
	public static Image textPageImage;
	public static boolean textPageAutoClose;
	public static int textScroll;
	public static int textScrollMax;
	public static int textTimer;
	public static boolean blinkOn;
	public static int blinkTimer;
	public static int cursorX;
	public static int cursorY;
	public static int cursorFrame;
	public static boolean controlEnabled;
	public ItemList shopItems;
	public static int shopIndex;
	private static boolean shopDirty;
	public static Skill[] skills;
	public int menuIndex;
	public int menuTop;
	public int menuCount;
	public int menuLevel;
	public int[] menuStack = new int[4];
	public String menuTitle;
	public boolean menuVisible;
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
	public static int pauseIndex;
	public static boolean pauseMenuShown;
	public static String[] chargeMenu;
	public static boolean chargeMenuShown;
	public static boolean doubleExpActive;
	public static boolean chargeConfirming;
	public static boolean chargeSucceeded;
	public static boolean chargeFailed;
	public static boolean chargePending;
	public SmsScreen smsScreen;
	public boolean[] chargeFlags = new boolean[10];
	public int chargeIndex;
	public static final int CHARGE_MENU_WIDTH;
	public static final int CHARGE_MENU_HEIGHT;
	public static final int CHARGE_MENU_X;
	public static final int CHARGE_MENU_Y;
	public static final int CHARGE_TEXT_X;
	public static final int CHARGE_TEXT_Y;
	public static int chargeMenuIndex;
	public static final String[] TAB_NAMES;
	public static final int STAT_LEFT_X;
	public static final int STAT_RIGHT_X;
	public static ItemList shortcutItems;
	public static ItemList inventory;
	public static int inventoryIndex;
	public static int inventoryTop;
	public static boolean inventoryChanged;
	public static int equipIndex;
	public static SkillList equipped;
	public final int[] tabIcons = { 30, 37, 39, 38, 40 };
	public static int tabIndex;
	public static int listIndex;
	public static int listTop;
	public static boolean listFocused;
	public static Item[] items;
	public static Skill[] skillTable;
	public static SkillList learnedSkills;
	public static short[] storyFlags;
	public static Player[] players;
	public static boolean soundEnabled;
	public static int currentMusic;
	public static int musicLoopCount;
	public static long musicStartTime;
	public static SkillList activeEffects;
	public static byte[] saveBuffer;
	public static int saveLength;
	public static byte[] mapBytes;
	public static int mapColumns;
	public static int mapRows;
	public static short[] groundTiles;
	public static int[] tileFlags;
	public static int[] tileAnimations;
	public static short[] objectTiles;
	public static int objectCount;
	public static short[] objectX;
	public static short[] objectY;
	public static short[][] objectFrames;
	public static byte[][][] collisionData;
	public static int mapId;
	public static int mapStartX;
	public static int mapStartY;
	public static Hero hero;
	public static boolean heroMoved;
	public static boolean heroLocked;
	public static boolean heroHidden;
	public static Image[] tileImages;
	public static TileMap[] tileMaps;
	public static int tileMapCount;
	public static int[] tileMapIds;
	public static Hero[] enemies;
	public static Hero[] npcs;
	public static int enemyCount;
	public static int npcCount;
	public static int viewportWidth;
	public static int spawnTimer;
	public static int spawnIndex;
	public static boolean dialogActive;
	public static String dialogText;
	public static String[] dialogLines;
	public static int dialogLine;
	public static int dialogSpeaker;
	public static boolean unitsReady;
	public static final int DIALOG_BOX_HEIGHT;
	public static final int DIALOG_BOX_Y;
	public static final int DIALOG_FACE_Y;
	public static final int NAME_BOX_WIDTH;
	public static final int NAME_BOX_HEIGHT;
	public static final int NAME_BOX_Y;
	public static final byte[] FACE_IMAGES;
	public static Image faceImage;
	public static boolean transitionActive;
	public static boolean stageReady;
	public static int transitionTarget;
	public static int transitionTimer;
	public static Motion motion;
	public static Hero target;
	public static boolean targetLocked;
	public static int targetIndex;
	public static short[][] paths;
	public static boolean[][][] visited;
	public static int pathStartX;
	public static int pathStartY;
	public static int pathEndX;
	public static int pathEndY;
	public static Image miniMap;
	public static int miniMapX;
	public static int miniMapY;
	public static ItemList dropItems;
	public static int stageNumber;
	public static int pendingMap;
	public static int pendingX;
	public static int pendingY;
	public static int eventIndex;
	public static int eventStep;
	public static int eventTimer;
	public static int eventX;
	public static int eventY;
	public static short eventTargetX;
	public static short eventTargetY;
	public static short eventSpeed;
	public static short eventDirection;
	public static int weatherType;
	public static int weatherTimer;
	public static int weatherCount;
	public static boolean weatherEnabled;
	public static short[][][] animationFrames;
	public static Image[] effectImages;
	public static byte[] effectTypes;
	public static boolean effectsPaused;
	public static boolean effectsVisible;
	public static int effectCount;
	public static short[] effectX;
	public static short[] effectY;
	public static byte[] effectFrames;
	public static byte[] effectTimers;
	public static byte[] effectKinds;
	public static Image buffer;
	public static Graphics bufferGraphics;
	public static Painter bufferPainter;
	public static int viewX;
	public static int viewY;
	public static int viewWidth;
	public static int viewHeight;
	public static int scrollX;
	public static int scrollY;
	public static int targetScrollX;
	public static int targetScrollY;
	public static int mapPixelWidth;
	public static int mapPixelHeight;
	public static int tileWidth;
	public static int tileHeight;
	public static int firstColumn;
	public static int firstRow;
	public static int lastColumn;
	public static int lastRow;
	public static int bufferColumn;
	public static int bufferRow;
	public static int shakeX;
	public static int shakeY;
	public static boolean mapReady;
	public static int shakeTimer;
	public static final Image[] IMAGE_CACHE;
	public static byte[] resourceBuffer;
	public static int resourceOffset;
	public static byte resourceType;
	public static boolean vibrationEnabled;
	public static boolean lightEnabled;
	public static boolean dataLoaded;
	public static final int[] DIRECTION_KEYS;

	public static GameCanvas getGame() {
		return Main.canvas;
	}

	/**
	 * The order matters here. smsScreen is built from chargeFlags before initState, and loadTables
	 * and loadConfig run before the main loop thread starts, so the loop never sees tables that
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
		setNumericKeys(false);
		initStock();
		loadTables();
		loadConfig();
		Thread mainLoop = new Thread(this);
		mainLoop.start();
		// The first scene uses flag 4 only: no bar and nothing to release.
		this.startScene(1, 4, (Object[]) null);
	}

	// Flags: 1 shows the loading bar, 2 releases the previous scene, 4 enters
	// the new one, 8 calls clearScreen, 0x10 restarts the music after loading.
	public final void startScene(int nextScene, int flags, Object[] args) {
		resetInput();
		this.sceneFlags = flags;
		if ((flags & 8) != 0) {
			clearScreen();
		}

		sceneTicks = 0;
		this.nextScene = nextScene;
		// previousScene must be recorded before beginLoading and the release step, since
		// onSceneLoaded releases the assets of the scene being left.
		this.previousScene = this.currentScene;
		this.showLoadingBar = (flags & 1) != 0;
		this.sceneArgs = args;
		this.beginLoading();
		// Flag 2 releases the old scene's resources before flag 4 builds the new one, so both
		// scenes never hold their images at once.
		if ((flags & 2) != 0) {
			this.onSceneLoaded(this.previousScene);
		}

		if ((flags & 4) != 0) {
			this.runPendingScene();
		}

		// Without the bar, progress is marked complete so checkLoadDone can switch scenes on the
		// next update.
		if (!this.showLoadingBar) {
			this.loadProgress = loadTotal;
		}

		// sceneReady is set last; the loader thread and checkLoadDone both wait on it, so
		// everything above must finish first.
		this.sceneReady = true;
	}

	/**
	 * Prepares nextScene from its id. Exceptions are caught and printed so a failed setup still
	 * lets startScene set sceneReady and the loading state end.
	 */
	private void runPendingScene() {
		try {
			switch (this.nextScene) {
			case 1:
				this.startIntro();
				return;
			case 2:
				showIntroScreen();
				return;
			case 3:
				showNewGame();
				return;
			case 4:
				this.startGame();
				return;
			case 5:
				this.showAbout();
				return;
			case 6:
				showHelp();
				return;
			case 7:
			// Scenes 7 and 29 and unknown ids need no setup.
			case 29:
			default:
				return;
			case 10:
				this.showStage();
				return;
			case 20:
				this.resetMainMenu();
				return;
			case 21:
				resetStatusIndex();
				return;
			case 22:
				this.confirmPlayerSelect();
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
				this.resetSelection();
				return;
			case 30:
				enterHoldingPage();
				return;
			case 31:
				this.initInventoryMenu();
				return;
			case 32:
				this.enterEquipScreen();
				return;
			case 33:
				this.resetSaveState();
				return;
			case 34:
				showHelpTopic();
				return;
			case 36:
				this.enter();
				return;
			case 37:
				this.showBanner();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Releases what the given scene loaded; each case pairs with a setup case in runPendingScene.
	 * The gc afterwards frees memory before the next scene loads.
	 */
	private void onSceneLoaded(int scene) {
		switch (scene) {
		case 1:
			loadIntroAssets();
			break;
		case 2:
			showMenuScreen();
			break;
		case 3:
			showContinue();
			break;
		case 4:
			loadGameData();
			break;
		case 5:
			showWelcome();
			break;
		case 6:
			showExit();
			break;
		case 10:
			this.showStart();
			break;
		case 32:
			this.init();
			break;
		case 34:
			showLoad();
			break;
		case 36:
			this.exit();
			break;
		case 37:
			this.clearBattleState();
		}

		System.gc();
	}

	/**
	 * Input goes to the topmost overlay first: shop, then loading (ignored), modal message,
	 * dialog, transition (ignored) and text page. The scene sees keys only when none of these is
	 * active.
	 */
	private void updateScene() {
		pollInput();
		if (this.shopOpen) {
			this.updateShopInput();
		} else if (this.loading) {
			;
		} else if (this.messageShown && this.messageModal) {
			this.handleMessageInput();
		} else if (dialogActive) {
			advanceDialog();
		} else if (transitionActive) {
			;
		} else if (textPageShown) {
			this.handleTextPageInput();
		} else {
			switch (this.currentScene) {
			case 1:
				return;
			case 2:
				this.updateMenuOption();
				break;
			case 3:
				this.updateSkipIntro();
				break;
			case 4:
				this.updateOptions();
				break;
			case 5:
				this.updateConfirm();
				break;
			case 6:
				this.updateMap();
				break;
			case 7:
				this.updateBattle();
				break;
			case 10:
				this.updateStart();
				break;
			case 20:
				this.handleMainMenuInput();
				break;
			case 21:
				this.handleStatusInput();
				break;
			case 22:
				this.handlePlayerSelectInput();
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
				this.handleStatsPageInput();
				break;
			case 27:
				this.handleHoldingInput();
				break;
			case 28:
				this.updateItemList();
				break;
			case 29:
			default:
				break;
			case 30:
				this.handleDescriptionInput();
				break;
			case 31:
				this.updateEquipMenu();
				break;
			case 32:
				this.handleTradeInput();
				break;
			case 33:
				this.handleSaveInput();
				break;
			case 34:
				this.updateHelp();
				break;
			case 36:
				this.handleSkillInput();
				break;
			case 37:
				this.updateTutorial();
			}

		}
	}

	/**
	 * Per-frame logic with the same priority order as updateScene. A non-modal message still ticks
	 * after the scene logic.
	 */
	private void updateInput() {
		if (this.shopOpen) {
			return;
		}

		if (this.loading) {
			this.checkLoadDone();
			return;
		}

		if (transitionActive) {
			updateTransition();
			return;
		}

		if (this.messageShown && this.messageModal) {
			this.updateMessage();
			return;
		}

		if (textPageShown) {
			updateTextPage();
			return;
		}

		switch (this.currentScene) {
		case 1:
			this.tickIntro();
			break;
		case 5:
			this.updateWait();
			break;
		case 6:
			this.updateStage();
			break;
		case 10:
			// The battle starts only once stage, map and units are all ready and control is
			// enabled; until then the frame returns early and skips the message update.
			if (stageReady && mapReady && unitsReady && controlEnabled
					&& gameRunning && !textPageShown) {
				this.startBattle();
				break;
			}

			return;
		case 33:
			this.updateRespawn();
		}

		if (this.messageShown && !this.messageModal) {
			this.updateMessage();
		}
	}

	/**
	 * Every frame resets the clip to the full 240x320 screen, since other drawing code may leave a
	 * narrower clip.
	 */
	public final void render(Painter painter, Graphics g) {
		g.setFont(font);
		g.setClip(0, 0, 240, 320);
		if (this.shopOpen) {
			this.drawShop(painter, g);
		} else {
			if (this.loading) {
				if (this.showLoadingBar) {
					this.paintLoading(painter, g);
				}

				// While loading, nothing from the scene is drawn; the screen shows only the bar,
				// if there is one.
				return;
			}

			if (this.messageShown && this.messageModal) {
				this.drawMessage(painter, g);
				return;
			}

			switch (this.currentScene) {
			case 1:
				this.paintIntro(g);
				break;
			case 2:
				this.paintMainMenu(painter, g);
				break;
			case 3:
				this.paintSkipIntro(painter, g);
				break;
			case 4:
				this.paintOptions(painter, g);
				break;
			case 5:
				this.paintStatus(painter, g);
				break;
			case 6:
				this.paintStage(painter, g);
				break;
			case 7:
				this.paintBattle(painter, g);
				break;
			case 10:
				this.renderUnits(painter, g);
				break;
			case 20:
				this.drawMainMenu(painter, g);
				break;
			case 21:
				this.drawStatus(painter, g);
				break;
			case 22:
				this.drawInventory(painter, g);
				break;
			case 23:
				this.drawStats(painter, g);
				break;
			case 24:
				this.paintQuest(painter, g);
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
				this.drawItemList(painter, g);
				break;
			case 29:
			default:
				break;
			case 30:
				this.paintDescriptionPage(painter, g);
				break;
			case 31:
				this.drawEquipMenu(painter, g);
				break;
			case 32:
				this.drawTrade(painter, g);
				break;
			case 33:
				this.drawSaveStatus(painter, g);
				break;
			case 34:
				this.paintHelp(painter, g);
				break;
			case 36:
				this.drawSkills(painter, g);
				break;
			case 37:
				this.paintDialog(painter, g);
			}

			// Scene 20 skips the fade and all overlays drawn after it.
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
			getImage(24);
		}

		// The loader thread is started only when the bar is shown; otherwise startScene sets
		// loadProgress to loadTotal itself.
		if (this.showLoadingBar) {
			// Advances the loading bar while the scene is being prepared.
			Thread loader = new Thread() {
				public final void run() {
					// The loader runs only while loadProgress differs from loadTotal; the clamp
					// below is what lets it land on loadTotal exactly, since loadStep can
					// overshoot it.
					while (loadProgress != GameCanvas.loadTotal) {
						loadProgress += loadStep;
						if (sceneReady) {
							if (showLoadingBar) {
								// Once the scene is ready the bar speeds up by 4 per tick, capped
								// at 8, so the last part fills quickly but stays visible.
								loadStep += 4;
								if (loadStep > 8) {
									loadStep = 8;
								}
							} else {
								// With no bar shown there is nothing to animate, so progress jumps
								// straight to the end and the loop exits.
								loadProgress = GameCanvas.loadTotal;
							}
						}

						// Holds the bar at about 80% until the scene reports ready, so the bar
						// never fills ahead of the work. With loadTotal 250 this means progress
						// stops just past 200.
						while (loadProgress
								* 100
								/ GameCanvas.loadTotal > 80
								&& !sceneReady) {
							Thread.yield();
						}

						if (loadProgress > GameCanvas.loadTotal) {
							loadProgress = GameCanvas.loadTotal;
						}

						try {
							if (showLoadingBar) {
								GameCanvas.this.repaint();
								GameCanvas.this.serviceRepaints();
								// The 30 ms sleep and forced repaint give the bar a visible frame
								// rate; they only run when the bar is shown.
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
			Thread.yield();
		}

	}

	private static void showLoading() {
		releaseImage(24);
	}

	private void checkLoadDone() {
		// The scene switch waits for both conditions: the scene work must be done and the bar must
		// have reached the end. currentScene changes only here.
		if (this.sceneReady && this.loadProgress >= loadTotal) {
			this.loading = false;
			this.currentScene = this.nextScene;
			this.loadProgress = loadTotal;
			showLoading();
			// Runs one update of the new scene right away, so it is already stepped before its
			// first paint.
			this.updateInput();
			if ((this.sceneFlags & 0x10) != 0) {
				playSound(currentMusic, musicLoopCount);
			}

		}
	}

	private void paintLoading(Painter painter, Graphics g) {
		fillScreen(g, 0);
		painter.drawFrame(1, getImage(24), loadBarX, loadBarY, 0, 0, 143, 9);
		// The clip width scales the bar image to progress: at 125 of 250 it is 143*125/250 = 71
		// pixels wide.
		g.setClip(loadBarX, loadBarY, this.loadProgress * 143 / loadTotal, 9);
		g.drawImage(getImage(24), loadBarX, loadBarY, 0);
		g.setClip(0, 0, 240, 320);
	}

	private void startIntro() {
		loadImages(INTRO_IMAGES);
		this.introTicks = 0;
	}

	private static void loadIntroAssets() {
		releaseImages(INTRO_IMAGES);
	}

	/**
	 * After 60 ticks the intro moves to scene 2, releasing its images with flag 2.
	 */
	private void tickIntro() {
		++this.introTicks;
		if (this.introTicks > 60) {
			this.startScene(2, 6, (Object[]) null);
		}

	}

	private void paintIntro(Graphics g) {
		fillScreen(g, 16777215);
		// Shows image 36 for the first 30 ticks, then image 7.
		if (this.introTicks < 30) {
			g.drawImage(getImage(36), 120, 160, 3);
		} else {
			g.drawImage(getImage(7), 120, 160, 3);
		}

	}

	private static void showIntroScreen() {
		getImage(33);
	}

	private static void showMenuScreen() {
		releaseImage(33);
	}

	private void paintMainMenu(Painter painter, Graphics g) {
		fillScreen(g, 0);
		drawCenterIcon(painter);
		drawAltLeftButton(painter);
		drawAltRightButton(painter);
	}

	/**
	 * Both keys enter scene 4 and differ only in whether sound is on.
	 */
	private void updateMenuOption() {
		if (isKeyPressed(48)) {
			soundEnabled = true;
			this.startScene(4, 7, (Object[]) null);
		} else if (isKeyPressed(64)) {
			soundEnabled = false;
			this.startScene(4, 7, (Object[]) null);
		}

	}

	private static void showNewGame() {
		getImage(33);
	}

	private static void showContinue() {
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
			this.startScene(4, 7, (Object[]) null);
		}

	}

	/**
	 * Clears the pending map target and the visited table before a run, then restocks and loads
	 * the title images.
	 */
	private void startGame() {
		visited = (boolean[][][]) null;
		pendingY = -1;
		pendingMap = -1;
		pendingX = -1;
		stageNumber = 0;
		visited = (boolean[][][]) null;
		initStock();
		this.titleIndex = 0;
		loadImages(TITLE_IMAGES);
		playSound(0, -1);
	}

	private static void loadGameData() {
		releaseImages(TITLE_IMAGES);
	}

	private void paintOptions(Painter painter, Graphics g) {
		fillScreen(g, 0);
		g.setColor(16711680);
		painter.drawImage(getImage(5), 0, 0, 0, 0);
		painter.drawFrame(this.titleIndex, getImage(6), 120, 274, 0, 17, 47, 12);
		drawLeftButton(painter);
		drawTitleLetters(painter, g);
	}

	/**
	 * titleIndex stays within 0..5, one value for each of the six options.
	 */
	private void updateOptions() {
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
				// Flags 15 = bar, release, enter and clearScreen. This path starts a new game and
				// sets storyFlags[0] first.
				this.startScene(10, 15, (Object[]) null);
				break;
			case 1:
				// Continue enters scene 10 even with no save data; continueRequested is set only
				// when a save exists.
				if (hasSaveData()) {
					this.continueRequested = true;
				}

				this.startScene(10, 15, (Object[]) null);
				break;
			case 2:
				this.startScene(5, 4, (Object[]) null);
				break;
			case 3:
				this.startScene(6, 4, (Object[]) null);
				break;
			case 4:
				// The Integer argument travels in sceneArgs to the new scene.
				this.startScene(7, 4, new Integer[] { new Integer(4) });
				break;
			case 5:
				this.exitRequested = true;
				break;
			default:
			}
		}

	}

	private void showAbout() {
		String text = "关于^开发公司:^示例软件工作室^官方网站:^www.studio.example^";
		// The hotline line is added only while smsScreen.hideHotline is false.
		if (!this.smsScreen.hideHotline) {
			text = text + "客服电话号码：^000-00000000^";
		}

		showMessage(text, false, false, (Image) null);
	}

	private static void showWelcome() {
		closeDialog();
		System.gc();
	}

	private void updateConfirm() {
		if (isKeyPressed(64)) {
			this.startScene(4, 2, (Object[]) null);
		}

	}

	private void updateWait() {
		if (!textPageShown) {
			this.startScene(4, 2, (Object[]) null);
		}

	}

	private void paintStatus(Painter painter, Graphics g) {
		fillScreen(g, 0);
		paintTextPage(painter, g);
		drawBackButton(painter);
	}

	private static void showHelp() {
		showMessage("-帮助-^-游戏中-^2.4.6.8键:控制人物移动^确认键.5键:攻击^7.9.*.#键:快捷键^0键:切换快捷栏^左右软键:菜单及暂停^^-菜单界面-^2.4.6.8键:选择^确认键.5键:确认^左右软键:确认及返回", false, false, (Image) null);
	}

	private static void showExit() {
		closeDialog();
		System.gc();
	}

	static {
		Font.getDefaultFont();
		font = smallFont;
		CJK_CHAR_WIDTH = font.charWidth('中');
		LATIN_CHAR_WIDTH = font.charWidth('A');
		// When a CJK glyph is exactly as tall as the font, 2 pixels are added so that lines do not
		// touch.
		LINE_HEIGHT = CJK_CHAR_WIDTH == font.getHeight() ? CJK_CHAR_WIDTH + 2 : font.getHeight();
		// Width of one label glyph, taken from a strip image width divided by the number of glyphs
		// in the strip.
		ATTR_LABEL_WIDTH = 255 / "力防灵体躲闪暴击护武经验气血等级金".length();
		DIGIT_WIDTH = 91 / "0123456789/+-".length();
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
		PAUSE_MENU_WIDTH = CJK_CHAR_WIDTH * 5 + 2;
		PAUSE_MENU_HEIGHT = LINE_HEIGHT * PAUSE_MENU_COUNT + 2;
		// Centers the menu on the 240x320 screen. The text box is 4 characters wide against the
		// 5-character frame, which leaves a margin.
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
		STAT_LEFT_X = 18 + 5 * DIGIT_WIDTH;
		STAT_RIGHT_X = 136 + 5 * DIGIT_WIDTH;
		shortcutItems = new ItemList(5);
		equipped = new SkillList(8);
		learnedSkills = new SkillList();
		storyFlags = new short[200];
		currentMusic = 0;
		musicLoopCount = -1;
		activeEffects = new SkillList();
		viewportWidth = 240;
		unitsReady = true;
		DIALOG_BOX_HEIGHT = LINE_HEIGHT * 2 + 4;
		DIALOG_BOX_Y = 320 - DIALOG_BOX_HEIGHT;
		DIALOG_FACE_Y = DIALOG_BOX_Y - 30;
		NAME_BOX_WIDTH = CJK_CHAR_WIDTH * 6 + 4;
		NAME_BOX_HEIGHT = LINE_HEIGHT + 4;
		NAME_BOX_Y = DIALOG_FACE_Y + 30 - NAME_BOX_HEIGHT;
		FACE_IMAGES = new byte[] { -1, 10, 11, 12, 13, 14 };
		stageReady = true;
		transitionTarget = -1;
		dropItems = new ItemList();
		stageNumber = 0;
		pendingMap = -1;
		pendingX = -1;
		pendingY = -1;
		weatherEnabled = true;
		mapReady = true;
		// There is one cache slot per resource path, so image ids index both arrays.
		IMAGE_CACHE = new Image[ResourcePaths.paths.length];
		DIRECTION_KEYS = new int[] { 4, 4, 8, 8, 1, 2, 1, 2 };
		int[] transformFlags = new int[] { 4096, 16384, 8192, 32768, 4096, 16384, 8192,
				32768 };
		int[] mirrorFlags = new int[] { 4096, 16384, 4096, 16384, 4096, 16384, 4096,
				16384 };
	}
}
