/*
 * Runs the whole game as a frame-driven state machine. Each tick calls the handler for the current
 * state number in up to four phases: 0 (init), 1 (input), 2 (update and draw) and 3 (teardown).
 * Handlers ask for a switch through setNextState, and tick applies it only at the end of the
 * frame, after teardown. The loading state routes to the menu, story, play or level-select state
 * through loadTarget. The play state builds a level by scanning map tile codes into shared entity
 * vectors, steps and draws them every frame, and saves and moves on when the level is cleared or
 * left.
 */
package unnamed;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Layout and PatternTable are implemented so their constants, such as healthPosition and
 * patternA/patternB, can be used without qualification.
 */
public final class GameScreen extends GameBase implements Layout, PatternTable {
	/**
	 * Sentinel for "no state", held by previousState before the first switch and by nextState
	 * between switches.
	 */
	private static final int UNSET = -1;

	/**
	 * Set to the outgoing state whenever a switch is applied; the play state reads it so that it
	 * does not reload after returning from the pause screen (9) or the pause menu (13).
	 */
	public static int previousState;
	/**
	 * Chooses the handler in dispatchState. It starts at the default 0, which has no handler, so
	 * the first real state is the one queued by the constructor.
	 */
	public static int state;
	/**
	 * Target written by setNextState and consumed at the end of tick; teardown handlers can read
	 * it to learn where the game is going.
	 */
	public static int nextState;
	/**
	 * Raised by setNextState and cleared once the switch has been applied.
	 */
	public static boolean stateChangePending;
	/**
	 * Makes the next tick run phase 0 for the state that has just become current.
	 */
	public static boolean needsInit;

	/**
	 * Leaves state itself alone; only the transition bookkeeping is reset, and needsInit forces an
	 * init pass on the first tick.
	 */
	private static void resetGlobals() {
		previousState = UNSET;
		nextState = UNSET;
		stateChangePending = false;
		needsInit = true;
	}

	/**
	 * Only one pending target is stored, so if several handlers call this in one frame the last
	 * call wins. Nothing switches until tick finishes the frame.
	 */
	private static void setNextState(final int next) {
		nextState = next;
		stateChangePending = true;
	}

	public TileMap map;
	public Image background;
	/**
	 * The player is an Enemy of kind 0 and shares the entity code used for monsters, machines,
	 * pickups and bullets.
	 */
	public Enemy player = new Enemy(0);
	public Sprite uiFrames;
	public Vector enemies = new Vector();
	/**
	 * The machine, pickup and bullet lists are static so that the static spawnBullet and other
	 * code can reach them without an instance; resetStage empties them between levels.
	 */
	public static Vector machines = new Vector();
	public static Vector pickups = new Vector();
	public static Vector bullets = new Vector();
	public Vector extraSprites = new Vector();
	/**
	 * Sprite resources loaded into spriteFrames in this order. spawnStageObjects picks index 0 for
	 * tile 20, 1 for 18, 2 for 21, 3 for 26, 4 for boss 44 and 5 for boss 46.
	 */
	public String[] spriteNames = {"/bug", "/monkeyA", "/alpaca", "/turtle", "/Boss1", "/Boss2"};
	public Sprite[] spriteFrames;
	public Sprite strikeFrames;
	public static Sprite bulletFrames;
	public static Sprite itemFrames;
	/**
	 * Chapter counts from 1 and level from 0; loadMap builds the map file name from chapter and
	 * level + 1.
	 */
	public static int chapter = 1;
	public static int level = 0;
	/**
	 * Level to return to when a stage is left through exitRequested; resumeSavedLevel consumes it
	 * and sets it back to 0.
	 */
	public static int savedLevel = 0;
	/**
	 * Either flag starts the 20-frame end-of-level transition in playScreen. levelCleared leads to
	 * advanceStage and exitRequested leads to resumeSavedLevel.
	 */
	public static boolean levelCleared = false;
	public static boolean exitRequested = false;
	/**
	 * 0 means no transition; once set to 1 it grows by one each frame, and the stage ends after it
	 * passes 20.
	 */
	public static int transitionTimer = 0;
	/**
	 * Frame counter for splashCountdown, reset in its init phase.
	 */
	public int waitCounter;
	public Image[] strikeImages;
	public boolean loading = false;

	/**
	 * Height of the black strips in the game-over fade, grown one pixel per frame once playerDead
	 * is set.
	 */
	public int fadeHeight;
	public boolean playerDead = false;

	public Image panelBg; // 背景
	public Image choiceIcon;

	/**
	 * Source rectangles as {x, y, width, height}. Within this class only row 14 is read, by
	 * drawMenu, to cut the selection marker out of choiceIcon.
	 */
	public int[][] frameRects = {{78, 61, 12, 12}, {90, 61, 15, 12}, {0, 0, 48, 23}, {0, 24, 48, 24}, {0, 48, 48, 24},
		{0, 0, 15, 15}, {15, 0, 21, 15}, {36, 0, 15, 15}, {0, 15, 15, 17}, {15, 15, 21, 17}, {36, 15, 15, 17},
		{0, 32, 18, 16}, {33, 32, 18, 16}, {18, 32, 15, 16}, {156, 73, 15, 13}, {156, 175, 4, 7}, {160, 175, 16, 3},
		{176, 175, 4, 7}, {156, 182, 4, 11}, {176, 182, 4, 11}, {156, 193, 4, 7}, {160, 197, 16, 3},
		{176, 193, 4, 7}, {51, 16, 15, 9}, {133, 0, 7, 7}, {140, 0, 7, 7}, {159, 0, 7, 7}, {133, 7, 7, 7},
		{159, 12, 7, 7}, {184, 16, 7, 7}, {184, 23, 7, 7}, {133, 41, 7, 7}, {140, 41, 7, 7}, {184, 41, 7, 7},
		{75, 0, 7, 7}, {82, 0, 7, 7}, {101, 0, 7, 7}, {75, 7, 7, 7}, {101, 12, 7, 7}, {126, 16, 7, 7},
		{126, 34, 7, 7}, {75, 41, 7, 7}, {82, 41, 7, 7}, {126, 41, 7, 7}, {64, 16, 39, 38}, {0, 41, 67, 57},
		{0, 0, 52, 41}, {60, 60, 20, 20}, {159, 159, 8, 8}, {167, 159, 8, 8}, {159, 167, 8, 8}, {167, 167, 8, 8},
		{51, 25, 23, 17}, {32, 41, 9, 8}, {1, 60, 19, 20}, {20, 60, 20, 20}, {40, 60, 20, 20}, {60, 40, 20, 20},
		{0, 0, 12, 12}, {12, 0, 19, 19}, {31, 0, 20, 19}, {51, 0, 19, 19}, {0, 12, 12, 12}, {12, 19, 20, 17},
		{0, 24, 12, 12}, {33, 19, 16, 13}, {49, 19, 19, 19}, {0, 36, 12, 12}, {12, 36, 16, 16}, {28, 32, 19, 19},
		{1, 41, 19, 19}, {0, 20, 20, 20}, {0, 0, 20, 20}, {20, 41, 20, 19}, {20, 20, 20, 20}, {20, 1, 20, 19},
		{40, 40, 20, 20}, {40, 20, 20, 20}, {40, 0, 20, 20}, {60, 20, 20, 20}, {60, 0, 20, 20}};

	public Image selectBg;
	public Image headImage;
	public Image[] screenImages;
	/**
	 * Index into screenImages. It stays within 0 to unlockedScreens - 1, and unlockedScreens is
	 * set to the current chapter.
	 */
	public int selectedScreen;
	public int unlockedScreens;
	/**
	 * Top-left of the 173 by 63 window panned across the selected screenshot, advanced one pixel
	 * per frame in levelSelectScreen.
	 */
	public int scrollX;
	public int scrollY;
	public int screenImageWidth;
	public int screenImageHeight;

	public Image[] openingImages;
	public Sprite openingFrames;

	/**
	 * Frames since the opening began; 90 marks the end of the intro animation and the start of the
	 * story pages.
	 */
	public int openingTick;
	/**
	 * Frames spent on the current story page; a page turns automatically once this passes 80.
	 */
	public int lineTick;
	/**
	 * Part index for the looping animation of frame 4, wrapped to 0 when isFrameEnd reports the
	 * end.
	 */
	public int flashTick;
	public int textIndex;
	/**
	 * Chooses the story and where it leads: 0 shows newsStory and then play, 1 shows bossStory and
	 * 2 shows finalStory, each followed by the main menu.
	 */
	public int storyId = 0;

	public Image menuBg;
	public Image startImage;
	public Image menuItemBg;
	/**
	 * Source rectangles in startImage for the two bobbing arrows drawn beside the main-menu label.
	 */
	public int[][] startButtonRects = {
		{13, 39, 13, 11},
		{26, 39, 13, 11}
	};

	/**
	 * The positions of the main-menu items match the cases of mainMenuScreen's confirm switch: new
	 * game, continue, help, about and quit.
	 */
	public String[] mainMenuItems = {"进入游戏", "继续游戏", "游戏帮助", "关于游戏", "退出游戏"};
	public String[] helpMenuItems = {"游戏简介", "玩法说明", "操作说明", "客户与支持", "回主菜单"};
	public String[] pauseMenuItems = {"游戏帮助", "回主菜单"};
	public String[] soundOptions = {"声音  开", "声音  关"};
	public String[] nextOptions = {"进入下关", "进入商店"};
	public String[] itemOptions = {"查看", "使用", "取消"};

	public int mainMenuCount;
	public int mainMenuIndex;
	public int nextMenuIndex;
	public int nextMenuCount;
	public int soundIndex;
	public int pauseMenuCount;
	public int pauseMenuIndex;
	public int helpToggle;
	public int itemMenuCount;
	public boolean canContinue;
	/**
	 * 1 shows the help pages 0 and 1, and 4 shows the about pages 2 and 3. The help screen's
	 * teardown sets it back to 0.
	 */
	public int menuMode;
	public static MusicPlayer musicPlayer;

	public SaveManager saveManager;
	public static int animTick;

	/**
	 * Base offsets for the main-menu layout. startOffsetX works out to -45 and titleOffsetY to 125
	 * - 95 = 30, added to the screen centre.
	 */
	public static int baseX = 0;
	public static int baseY = -95;

	public static int startOffsetX = -45 + baseX;
	public static int titleOffsetY = 125 + baseY;
	public int helpPage = 0;
	public Random random;
	public int loadingTick;
	public int loadTarget;
	public Image[] logoImages;
	public int logoTick;

	/**
	 * FloatText labels created when pickups are collected and drawn in world space until they
	 * expire.
	 */
	public static Vector floatingTexts = new Vector();
	private final static int cachedScreenWidth = GameConfig.screenWidth;

	/**
	 * Nine pages of up to four lines each. Page index 7 holds a single empty line, so that page
	 * shows no text.
	 */
	public String[][] newsStory = {
		{"紧急新闻，紧急", "新闻！来自动物", "园内线人乌桑的", "报告"},
		{"潘达达在动物园", "里暴走啦！"},
		{"下面，让我们来", "采访一下当时的", "目击者。"},
		{"太可怕了，简直", "是灾难！一整队", "城管也无法阻止", "潘达达。"},
		{"似乎是因为别人", "取笑他腿短。"},
		{"潘达达究竟有什", "么不开心的事儿，", "能不能说出来让", "我们开心一下？"},
		{"据称，潘达达除", "了平常的相貌外", "还有多种伪装。"},
		{""},
		{"总之，暴走还在", "继续，请大家注", "意安全。"}
	};

	public String[][] bossStory = {
		{"追踪播报，追踪", "播报！！"},
		{"我们的草泥…哦", "不羊驼先生，已", "经在潘达达面前", "败下阵来了。"},
		{"不知道潘达达接", "下来还会干出什", "么事情来？"},
		{"他究竟有什么不", "开心的事儿，能", "不能说出来让我", "们开心一下？"},
		{"总之，暴走还在", "继续，请大家注", "意安全……"},
	};

	public String[][] finalStory = {
		{"追踪播报，追踪", "播报！！"},
		{"嗯，在广大群众", "的努力下，潘达", "达的暴走已经平", "静下来了。"},
		{"不过暴走的原因", "尚不清楚。"},
		{"他究竟有什么不", "开心的事儿，能", "不能说出来让我", "们开心一下？"},
		{"总之，暴走还可", "能会发生，请大", "家注意安全……"},
	};

	/**
	 * Same length as newsStory, and that length is what bounds the news page index in
	 * openingScreen. Entry 0 is also added to the image and frame indices of the portrait drawn
	 * for the boss and final stories.
	 */
	public final byte[] storyStepMap = {0, 1, 0, 2, 2, 0, 0, 3, 0};

	/**
	 * Tutorial state shared by the play state. tutorialMode 0 means no dialogue, 1 shows the first
	 * pages with the keeper, and 2 shows one later page in the top corner.
	 */
	public static int tutorialIndex = 0;
	public static int tutorialTimer = 0;
	public static boolean tutorialActive = false;
	public static int tutorialMode = 0;
	public Sprite tutorialFrames;
	public Image[] tutorialImages;
	/**
	 * Mode 1 steps through entries 0 to 2 and stops at index 3. Mode 2 shows one entry per
	 * activation, and when the last entry has passed the tutorial is switched off.
	 */
	public final String[][] tutorialTexts = {
		{"潘达达！？真是", "说曹操曹操就到，", "这个小瘟神怎么", "来了？我还是睁"},
		{"一眼闭一眼装作", "没看见，希望这", "家伙能早点离开", "这儿就好了…"},
		{"1，2，3键是跳", "跃，4和6键左右", "走动，记住这些", "就行了……"},
		{"忘了告诉你，按8", "键可以蹲下和匍", "匐前进，通过那", "些矮道。"},
		{"像这种地方，靠", "着墙跳跃的时候", "再按一次跳试试", "吧。"},
		{"普通攻击就是踩", "敌人，之后空中", "也可以按下跳跃", "键再跳一次哦。"}
	};
	/**
	 * Pages 0 and 1 belong to the help mode and pages 2 and 3 to the about mode of helpScreen.
	 */
	public String[][] helpTexts = {
		{"游戏介绍", "游戏中有隐藏", "关，每关场景", "不同，难度成", "级增加，探索", "挑战继而获胜"},
		{"上/2键跳跃", "左/4键左移", "右/6键右移", "下/8键蹲下", "中/5键对话/返回", "1/3键斜跳"},
		{"示例工作室", "客服电话：", "010-00000000"},
		{"客服信箱：", "support@studio.example"},
	};

	public GameScreen(Object midlet, Object display) {
		super(midlet, display);
		String[] statNames = {"生命", "等级", "经验", "生命值", "宝石数量"};
		String[] bagActions = {"查看", "合成", "取消"};
		String[] craftActions = {"合成", "取消"};
		saveManager = new SaveManager();
		helpPage = 0;
		String[][] extraStory = {
			{"最新消息，最新", "消息！"},
			{"我们不太敬爱的", "领导，管理员先", "生也被潘达达打", "倒了。"},
			{"这真是普天同", "庆……啊不，令人", "悲痛啊……"},
			{"潘达达已经冲进", "了熊猫城堡，他", "要在这个可怕的", "地方做出什么事来？"},
			{"他究竟有什么不", "开心的事儿，能", "不能说出来让我", "们开心一下？"},
			{"总之，暴走还在", "继续，请大家注", "意安全……"}
		};
		String[][] extraEnd = {
			{"潘达达在熊猫城", "堡里似乎没有找", "到他的出气筒……"},
			{"总之，暴走还在", "继续，请大家注", "意安全……"}
		};

		// Queues the logo state (2). It takes effect at the end of the first tick, whose own
		// phases run with state 0 and so do nothing.
		resetGlobals();
		setNextState(2);
	}

	/**
	 * Called on becoming visible. It restarts the frame thread and drops any stale input before
	 * resuming music.
	 */
	public final void onShow() {
		startThread();
		resetInput();

		// 恢复声音
		if (musicPlayer != null) {
			musicPlayer.resume();
		}
	}

	/**
	 * Besides stopping music, a hide during play queues the pause menu, so the game is paused when
	 * it becomes visible again.
	 */
	public final void onHide() {
		if (musicPlayer != null) {
			musicPlayer.stop();
		}

		if (state == 14) {
			setNextState(13);
		}

	}

	/**
	 * 每帧调用：阶段 0 初始化，1 输入，2 绘制，3 销毁。
	 */
	public final void tick()
		throws Exception {
		// Init runs once, before the first input phase of a newly entered state, so handlers can
		// load resources that input and draw rely on.
		if (needsInit) {
			needsInit = false;
			dispatchState(0);
		}
		dispatchState(1);
		// The font is set before every draw phase so each handler starts from the same text
		// settings.
		screen.setFont(GameConfig.font);
		dispatchState(2);
		// The switch happens only after the old state has drawn a whole frame. Teardown (phase 3)
		// still runs under the old state with nextState already set, and the new state's init
		// waits for the next tick.
		if (stateChangePending) {
			stateChangePending = false;
			needsInit = true;
			dispatchState(3);
			previousState = state;
			state = nextState;
			nextState = UNSET;
		}
	}

	/**
	 * States 1, 3, 7, 8 and 15, and any unknown number, have no handler and do nothing.
	 */
	private void dispatchState(int mode)
		throws Exception {
		switch (state) {
			case 1:
				break;
			case 2:
				logoScreen(mode);
				break;
			case 3:
				break;
			case 4:
				loadingScreen(mode);
				break;
			case 6:
				mainMenuScreen(mode);
				break;
			case 7:
				break;
			case 8:
				break;
			case 9:
				pauseScreen(mode);
				break;
			case 11:
				soundOptionsScreen(mode);
				break;
			case 12:
				openingScreen(mode);
				break;
			case 13:
				pauseMenuScreen(mode);
				break;
			case 14:
				playScreen(mode);
				break;
			case 15:
				break;
			case 16:
				helpScreen(mode);
				break;
			case 18:
				splashCountdown(mode);
				break;
			case 19:
				levelSelectScreen(mode);
				break;
			case 20:
				nextMenuScreen(mode);
				break;
			default:
				break;
		}
	}

	/**
	 * 切换到下一关并根据进度加载。
	 */
	private void advanceStage() {
		levelCleared = false;
		exitRequested = false;
		transitionTimer = 0;
		// Moves to the next chapter and level 0, then saves. Chapters 1 to 3 load straight into
		// play through the loading screen.
		chapter = chapter + 1;
		level = 0;
		saveManager.saveProgress(player);

		if (chapter <= 3) {
			loadTarget = 2;
			setNextState(4);
		} else {
			// After the last chapter, for example after clearing chapter 3 so that chapter becomes
			// 4, the game wraps to chapter 1 with lives and health reset, then plays the boss
			// story and returns to the main menu.
			canContinue = false;
			chapter = 1;
			level = 0;

			Enemy.lives = 4;
			player.health = 4;
			saveManager.saveProgress(player);

			storyId = 1;
			loadTarget = 1;
			setNextState(4);
		}
	}

	/**
	 * 恢复到已保存关卡。
	 */
	private void resumeSavedLevel() {
		levelCleared = false;
		exitRequested = false;
		// Returns to the stored level within the same chapter and clears savedLevel so the value
		// is used once.
		level = savedLevel;
		savedLevel = 0;
		transitionTimer = 0;
		saveManager.saveProgress(player);
		loadTarget = 2;
		setNextState(4);
	}

	/**
	 * 保存进度并进入游戏。
	 */
	public final void startNewGame() {
		// Saves first so that the load triggered by play's init picks up the current player data;
		// loadTarget 2 sends the loading screen on to play.
		saveManager.saveProgress(player);
		loadTarget = 2;
		setNextState(4);
	}

	/**
	 * 卸载关卡相关的地图与实体。
	 */
	private void resetStage() {
		// Empties both the instance enemy list and the static machine, bullet and pickup lists, so
		// nothing from the old level is updated once a new one is built.
		background = null;
		map = null;
		enemies.removeAllElements();
		machines.removeAllElements();
		bullets.removeAllElements();
		pickups.removeAllElements();
		extraSprites.removeAllElements();
		levelCleared = false;
		exitRequested = false;
		transitionTimer = 0;
		tutorialActive = false;
	}

	/**
	 * 加载地图、英雄、敌人与 UI 资源。
	 */
	private void loadStageData() {
		// Order matters: loadMap sets the map size, tile flags and camera, initPlayer places the
		// player against that camera, and spawnStageObjects scans the tiles and may move the
		// player onto its start tile.
		loadMap();
		System.out.println("地图信息导入成功");
		initPlayer();
		System.out.println("英雄信息导入成功");
		spawnStageObjects();
		System.out.println("场景信息导入成功");
		loadUiAssets();
		System.out.println("UI信息导入成功");
		// Saved progress is applied after placement, so whatever loadProgress restores on the
		// player overrides the fresh values set above.
		saveManager.loadProgress(player);
		System.out.println("存盘信息导入成功");

		if (musicPlayer == null) {
			musicPlayer = new MusicPlayer();
		}
		// Plays the music track numbered after the chapter, with looping requested by the true
		// argument.
		musicPlayer.playTrack(chapter, true);

		canContinue = true;
		levelCleared = false;
		exitRequested = false;
		transitionTimer = 0;
	}

	/**
	 * Counts 80 drawn frames, then plays the boss story (storyId 1) through the loading screen.
	 */
	private void splashCountdown(int mode) {
		if (mode == 0) {
			waitCounter = 0;
		}
		if (mode == 2) {
			waitCounter++;
			if (80 == waitCounter) {
				canContinue = false;
				storyId = 1;
				loadTarget = 1;
				setNextState(4);
			}
		}
	}

	/**
	 * 主循环：处理输入、角色逻辑与绘制。
	 *
	 * @param mode 当前生命周期阶段
	 * @throws Exception 资源加载或输入过程中抛出的异常
	 */
	private void playScreen(int mode)
		throws Exception {
		if (mode == 0) {
			resetInput();
			loading = true;
			// Coming back from the pause menu or pause screen keeps the level already in memory;
			// the matching teardown below skips unloading for those same targets.
			if (previousState == 13 || previousState == 9) {
				loading = false;
				return;
			}

			// Four strike sheets; updateMachines swaps these into machine animations according to
			// animId.
			strikeImages = new Image[4];
			for (int i = 0; i < strikeImages.length; ++i) {
				strikeImages[i] = loadImage("strike" + i);
			}
			loadStageData(); // 加载关卡数据
			// The tutorial art and frames exist only in chapter 1; the keeper drawing below also
			// runs only in chapter 1.
			if (chapter == 1) {
				tutorialIndex = 0;
				tutorialTimer = 0;
				tutorialMode = 0;
				tutorialImages = new Image[5];
				tutorialImages[0] = loadImage("open4");
				tutorialImages[1] = loadImage("open5");
				tutorialImages[2] = loadImage("keeper");
				tutorialImages[3] = loadImage("zzz");
				tutorialImages[4] = loadImage("3");
				tutorialFrames = new Sprite();
				tutorialFrames.load("/teach");
			}
			loading = false;
		}

		if (mode == 1) {
			// Input stops while the game-over fade is running.
			if (playerDead) {
				return;
			}

			if (!levelCleared && !exitRequested) {
				// Tutorial: waiting for player input to advance
				if (tutorialActive && tutorialMode == 1) {
					int action = pollAction();
					if (action == 5 || action == 18) {
						tutorialIndex++;
						if (tutorialIndex >= 3) {
							tutorialIndex = 3;
							tutorialMode = 0;
							tutorialTimer = 0;
						}
					} else if (action == 19) { // skip
						tutorialIndex = 3;
						tutorialMode = 0;
						tutorialTimer = 0;
					}
				} else if (transitionTimer <= 0 && !player.flashing && player.state != 5) {
					handleInput();
				}

				// Tutorial timing logic
				if (tutorialActive && tutorialMode != 0) {
					switch (tutorialMode) {
						case 1:
							// Mode 1 also turns pages on its own every 60 frames and closes after
							// page 2.
							if (++tutorialTimer >= 60) {
								tutorialIndex++;
								if (tutorialIndex >= 3) {
									tutorialIndex = 3;
									tutorialTimer = 0;
									tutorialMode = 0;
								} else {
									tutorialTimer = 0;
								}
							}
							break;
						case 2:
							// Mode 2 shows one page for 60 frames, then steps the index and
							// closes. Passing the last text also switches the tutorial off for
							// good.
							if (++tutorialTimer >= 60) {
								tutorialIndex++;
								if (tutorialIndex >= tutorialTexts.length) {
									tutorialIndex = tutorialTexts.length - 1; // Stay at last text
									tutorialTimer = 0;
									tutorialMode = 0;
									tutorialActive = false; // Tutorial finished
								} else {
									tutorialTimer = 0;
									tutorialMode = 0;
								}
							}
							break;
						default:
							break;
					}
				} else {
					// Increment timer for animations (keeper, zzz, etc.)
					if (++tutorialTimer > 11) {
						tutorialTimer = 0;
					}
				}
			}
		}

		if (mode == 2) {
			if (loading) {
				levelCleared = false;
				exitRequested = false;
			}

			// The camera stays still during a level transition and while the player is hidden.
			if (transitionTimer <= 0 && !player.hidden) {
				TileMap.followTarget(player);
			}

			fillScreen(0, screen);
			final int width = GameConfig.screenWidth;
			// The background scrolls at half the camera speed and wraps every screen width. For
			// example, with a width of 240 and camX 500 the offset is 250 % 240 = 10, so one copy
			// is drawn at -10 and the second at 230 to fill the gap.
			final int bgOffset = ((TileMap.camX / 2) % width);
			screen.drawImage(background, -bgOffset, 0, 0);
			if (bgOffset != 0) {
				screen.drawImage(background, width - bgOffset, 0, 0);
			}
			// Layer 0 and then layer 1 of the map are drawn before any entity, so every entity
			// appears over both.
			if (map != null) {
				map.draw(screen, -TileMap.camX, -TileMap.camY, 0);
			}
			if (map != null) {
				map.draw(screen, -TileMap.camX, -TileMap.camY, 1);
			}

			// Tutorial: keeper and zzz
			if (chapter == 1 && level == 0) {
				// The keeper sits at fixed world coordinates, shifted by the camera. While
				// dialogue mode 1 is shown it uses frame 1, three pixels higher; otherwise frame 0
				// is drawn with the animated sleep mark.
				if (tutorialMode == 1) {
					drawFrame(tutorialFrames, tutorialImages[2], 153 - TileMap.camX, 325 - TileMap.camY, false, false, 1, 0);
				} else {
					drawFrame(tutorialFrames, tutorialImages[2], 153 - TileMap.camX, 328 - TileMap.camY, false, false, 0, 0);

					drawFrame(tutorialFrames, tutorialImages[3], 143 - TileMap.camX, 318 - TileMap.camY, false, false, 2, (tutorialTimer % 12) / 2);
				}
			}

			// Update order is also draw order, so machines sit under bullets, the player, enemies
			// and pickups, and each list is updated only once per frame.
			updateMachines();
			updateProjectiles();
			updatePlayer();
			updateEnemies();
			updatePickups();

			// Expired texts are removed during the walk. The index steps back after a removal,
			// so the text that moves into its place is not skipped.
			for (int i = 0; i < floatingTexts.size(); ++i) {
				final FloatText ft = (FloatText) floatingTexts.elementAt(i);
				if (ft.isExpired()) {
					floatingTexts.removeElementAt(i--);
					continue;
				}
				ft.draw(screen, TileMap.camX, TileMap.camY);
			}
			// The HUD is painted after all world objects so it stays on top.
			paintState(screen);

			// Tutorial dialogue
			if (tutorialActive && tutorialMode != 0) {
				switch (tutorialMode) {
					case 1:
						screen.drawImage(tutorialImages[0], 52, 95, 0);
						screen.drawImage(tutorialImages[1], 60, 100, 0);
						screen.setColor(0);
						// The page index is clamped to the last text, so an index past the end
						// still draws a valid page.
						int idx = (tutorialIndex >= tutorialTexts.length - 1) ? tutorialTexts.length - 1 : tutorialIndex;
						for (int j = 0; j < tutorialTexts[idx].length; j++) {
							drawText(tutorialTexts[idx][j], 105, 100 + j * GameConfig.fontHeight, GameConfig.anchorTopLeft);
						}
						// Drawn with a bottom-left anchor at y 320, so its bottom edge sits on
						// that line.
						screen.drawImage(tutorialImages[4], 0, 320, Graphics.BOTTOM | Graphics.LEFT);
						break;

					case 2:
						screen.drawImage(tutorialImages[0], 12, 15, 0);
						screen.drawImage(tutorialImages[1], 20, 20, 0);
						screen.setColor(0);
						int sIdx = (tutorialIndex >= tutorialTexts.length - 1) ? tutorialTexts.length - 1 : tutorialIndex;
						for (int j = 0; j < tutorialTexts[sIdx].length; j++) {
							drawText(tutorialTexts[sIdx][j], 65, 20 + j * GameConfig.fontHeight, GameConfig.anchorTopLeft);
						}
						break;

					default:
						break;
				}
			}

			// Game over animation: update and draw fade effect
			if (playerDead) {
				// Draws a black strip of growing height every 32 pixels. Once fadeHeight reaches
				// 32 the strips cover the screen, and at 80 the final story (storyId 2) is queued
				// with lives and health restored and saved.
				fadeHeight++;
				screen.setColor(0);
				for (int i = 0; i < GameConfig.screenHeight; i += 32) {
					screen.fillRect(0, i, GameConfig.screenWidth, fadeHeight);
				}
				if (80 == fadeHeight) {
					canContinue = false;
					storyId = 2;
					loadTarget = 1;
					setNextState(4);
					Enemy.lives = 4;
					player.health = 4;
					saveManager.saveProgress(player);
					return;
				}
			}

			// The same strip effect is driven by the player's own timer, giving 30 - timer pixels
			// per strip while the player is flashing.
			if (player.flashing) {
				screen.setColor(0);
				for (int i = 0; i < GameConfig.screenHeight; i += 32) {
					screen.fillRect(0, i, GameConfig.screenWidth, 30 - player.timer);
				}
			}

			// Clearing a level locks the player into a right-facing state 1 and starts the
			// transition. An exit request only starts it if one is not already running.
			if (levelCleared) {
				transitionTimer = 1;
				levelCleared = false;
				player.facingRight = true;
				player.setState(1, 1);
				player.activated = true;
			} else if (exitRequested && transitionTimer <= 0) {
				transitionTimer = 1;
			}

			// The timer starts at 1 and is bumped each frame, so the level ends on the 20th frame
			// after the trigger. The level's tile flags are saved first, then the game returns to
			// the saved level or moves to the next chapter.
			if (transitionTimer > 0) {
				transitionTimer++;
				if (transitionTimer > 20) {
					SaveManager.saveLevel(chapter, level, TileMap.getTileFlags());
					if (exitRequested) {
						// 离开关卡，恢复到进度点
						exitRequested = false;
						resumeSavedLevel();
					} else {
						advanceStage();
					}
					return;
				}
			}
		}

		// Levels are unloaded only when leaving for somewhere other than the pause states, so
		// pausing keeps the stage in memory for play's init shortcut.
		if (mode == 3 && nextState != 13 && nextState != 9) {
			resetStage();
			strikeImages = null;
			tutorialIndex = 0;
			tutorialTimer = 0;
			tutorialMode = 0;
			tutorialImages = null;
			tutorialFrames = null;
			System.gc();
		}
	}

	/**
	 * Handles direction and action input for the player.
	 */
	private void handleInput() {
		if (loading) {
			return;
		}

		// 3 is treated as left and 4 as right; -1, meaning no direction, also clears the player's
		// activated flag.
		final int dpadX = pollDirection();
		if (dpadX == -1) {
			player.activated = false;
		}
		int action = pollAction();

		// Player state picks the controls. In states 0 and 1 the direction walks and action 1
		// jumps, diagonally if a direction is held. State 2 steers without turning while a turn is
		// in progress. States 6 and 7 crawl, and action 1 stands up.
		switch (player.state) {
			case 0:
				player.turnAhead = false;

				if (dpadX == 3) {
					player.walkLeft();
				} else if (dpadX == 4) {
					player.walkRight();
				}
				if (action == 1) {
					if (dpadX == 3) {
						player.jumpLeft();
					} else if (dpadX == 4) {
						player.jumpRight();
					} else {
						player.jump();
					}
				}
				// In state 0, action 2 starts a crouch. The crouched states 6 and 7 are handled
				// below.
				if (action == 2) {
					player.startCrouch();
				}
				break;
			case 1:
				player.turnAhead = false;
				if (dpadX == 3) {
					player.walkLeft();
				} else if (dpadX == 4) {
					player.walkRight();
				}
				if (action == 1) {
					if (dpadX == 3) {
						player.jumpLeft();
					} else if (dpadX == 4) {
						player.jumpRight();
					} else {
						player.jump();
						player.turnAhead = false;
					}
				} else if (action == 3) { // 左移
					player.walkingRight = false;
				} else if (action == 4) { // 右移
					player.walkingRight = true;
				}
				break;
			case 2:
				if (dpadX == 3) { // Left
					if (!player.turning) {
						player.movingRight = false;
						player.movingLeft = true;
						player.facingRight = false;
					}
				} else if (dpadX == 4) { // Right
					if (!player.turning) {
						player.movingRight = true;
						player.movingLeft = false;
						player.facingRight = true;
					}
				}
				if (action == 1) {
					if (dpadX == 3) {
						player.jumpLeft();
					} else if (dpadX == 4) {
						player.jumpRight();
					} else {
						player.jump();
					}
					player.turnAhead = false;
				} else if (action == 3) {
					player.walkLeft();
					player.movingRight = false;
				} else if (action == 4) {
					player.walkRight();
					player.movingLeft = false;
				}
				break;
			case 6:
			case 7:
				player.turnAhead = false;

				if (dpadX == 3) {
					player.startCrawlLeft();
				} else if (dpadX == 4) {
					player.startCrawlRight();
				}

				if (action == 1) {
					player.endCrouch();
				}
				break;
			default:
				break;
		}

		// Actions 7 and 9 give diagonal jumps whatever the player state is, and they run after the
		// state switch, so they can follow a move made above.
		if (action == 7) {
			player.jumpLeft();
		}
		if (action == 9) {
			player.jumpRight();
		}
		// 19 opens the pause menu (13) and 18 the pause screen (9); play's init and teardown both
		// treat these two targets as a return into the same level.
		if (action == 19) {
			setNextState(13);
			return;
		}
		if (action == 18) {
			setNextState(9);
			return;
		}
	}

	private void updatePlayer() {
		// After death the player is neither updated nor drawn.
		if (playerDead) {
			return;
		}
		player.update(this);
		player.advanceFrame();
		player.render();

		// Death is detected from the shared life counter that the HUD shows, not from the health
		// value.
		if (Enemy.getLives() == 0) {
			playerDead = true;
			return;
		}
	}

	/**
	 * 遍历敌人列表处理 AI、移动与碰撞。
	 */
	private void updateEnemies() { // 处理所有敌人的更新
		for (int i = 0; i < enemies.size(); i++) {
			final Enemy enemy = (Enemy) enemies.elementAt(i);
			if (enemy.isRemovable()) {
				// Bosses (44 and 46) stay in the list after they become removable until their
				// deathCounter passes 80, so their death is still updated and drawn; other enemies
				// are dropped at once, and i steps back so the next one is not skipped.
				if (enemy.kind == 44 || enemy.kind == 46) { // BOSS
					if (enemy.deathCounter > 80) {
						enemies.removeElementAt(i--);
						continue;
					}
				} else {
					enemies.removeElementAt(i--);
					continue;
				}
			}
			// Bosses are updated wherever they are, while other enemies only when near the player.
			// Contact is not checked in enemy states 5 and 3.
			if (enemy.isNearby(player) || enemy.kind == 44 || enemy.kind == 46) {
				enemy.updateEnemy(player);
				enemy.draw();
				enemy.advanceFrame();
				if (enemy.state != 5 && enemy.state != 3) {
					player.handlePlayerContact(enemy, player);
				}
			}
		}
	}

	/**
	 * 更新机关。
	 */
	private void updateMachines() { // 处理装载机关的更新
		// Walks backwards so removing an element does not shift entries that have not been visited
		// yet.
		for (int i = machines.size() - 1; i >= 0; --i) {
			final Enemy machine = (Enemy) machines.elementAt(i);

			if (machine.isRemovable()) {
				machines.removeElementAt(i);
			} else if (machine.isNearby(player)) {
				// A negative animId leaves the machine without update or drawing, though kind 10
				// still checks contact below.
				if (machine.animId >= 0) {
					machine.updateItem(i);
					// 按动画选择机关图片
					switch (machine.animId) {
						case 0:
						case 1:
							machine.animation.sheetImage = strikeImages[0];
							break;
						case 2:
							machine.animation.sheetImage = strikeImages[1];
							break;
						case 4:
						case 5:
						case 6:
							machine.animation.sheetImage = strikeImages[3];
							break;
						case 7:
						case 8:
						case 9:
							machine.animation.sheetImage = strikeImages[2];
							break;
						default:
							break;
					}
					// Kind 10 machines are stepped and animated but never drawn, while still
					// touching the player below.
					if (machine.kind != 10) {
						machine.draw();
					}
					machine.advanceFrame();
				}

				if (machine.kind == 10) {
					player.handlePlayerContact(machine, player);
				}
			}
		}
	}

	/**
	 * 处理已发射的投射物，推进位置并检测命中。
	 */
	private void updateProjectiles() { // 处理发射的子弹的更新
		// Reverse iteration, as in updateMachines, so removal is safe during the walk.
		for (int i = bullets.size() - 1; i >= 0; --i) {
			final Enemy bullet = (Enemy) bullets.elementAt(i);

			if (bullet.isRemovable()) {
				bullets.removeElementAt(i);
			} else if (bullet.isNearby(player)) {
				if (bullet.animId >= 0) {
					bullet.updateBullet();
					bullet.draw();
					// 更新子弹的动画显示
					bullet.advanceFrame();
				}

				// Kind 100 bullets test contact against every enemy, each enemy being passed as
				// the receiving side. All other kinds test contact against the player.
				if (bullet.kind != 100) {
					// 检测子弹与角色的碰撞情况
					player.handlePlayerContact(bullet, player);
				} else {
					for (int j = 0; j < enemies.size(); ++j) {
						((Enemy) enemies.elementAt(j)).handlePlayerContact(bullet,
							(Enemy) enemies.elementAt(j));
					}
				}
			}
		}
	}

	/**
	 * 更新可拾取道具逻辑，处理收集逻辑。
	 */
	private void updatePickups() { // 处理所有的可拾取品的更新
		// A pickup leaves the list when it is removable or has been touched. One out of range is
		// skipped and kept, and i steps back after each removal.
		for (int i = 0; i < pickups.size(); ++i) {
			final Enemy pickup = (Enemy) pickups.elementAt(i);
			if (!pickup.isRemovable()) {
				if (!pickup.isNearby(player)) {
					continue;
				}
				pickup.updateItem(i);
				pickup.draw();
				pickup.advanceFrame();
				if (!player.collidesWith(pickup)) {
					continue;
				}
				// 进行道具/宝石与角色的碰撞检测，并根据情况进行GET提示
				switch (pickup.kind) {
					case 30:
						floatingTexts.addElement(new FloatText(0, pickup.posX, pickup.posY, "太阳石获得"));
						break;
					case 31:
						floatingTexts.addElement(new FloatText(-1, pickup.posX, pickup.posY, "月亮石获得"));
						break;
					case 32:
						floatingTexts.addElement(new FloatText(0, pickup.posX, pickup.posY, "星星石获得"));
						break;
					case 33: // 生命
						player.health += 1;
						if (player.health > player.maxHealth) {
							player.health = 4;
						}
						floatingTexts.addElement(new FloatText(0, pickup.posX, pickup.posY, "生命+1"));
						break;
					default:
						break;
				}
			}
			pickups.removeElementAt(i--);
		}
	}

	private void paintState(Graphics g) {
		// The HUD is drawn only during play, even though paintState is called from playScreen
		// alone.
		if (state == 14) {
			// 绘制UI按钮背景
			uiFrames.drawFrame(g, GameConfig.centerX, GameConfig.centerY, false, false, 1, 0);
			// 绘制的UI(生命)
			uiFrames.drawFrame(g, Layout.livesPosition[0], Layout.livesPosition[1], false, false, 0, Enemy.getLives());
			// 生命栏
			int fulls = (player.health >> 1);
			int has = (player.health % 2);
			for (int i = 0; i < fulls; ++i) {
				uiFrames.drawFrame(g, Layout.healthPosition[0] + i * 20, Layout.healthPosition[1], false, false, 2, 0);
			}
			if (has > 0) {
				uiFrames.drawFrame(g, Layout.healthPosition[0] + fulls * 20, Layout.healthPosition[1], false, false, 2, 1);
			}
		}
	}

	private void helpScreen(int mode) {
		if (mode == 1) {
			int k = pollAction();
			// In help mode, 5 returns to the pause menu if a game is loaded and otherwise to the
			// main menu, while 18 and 19 flip between pages 0 and 1. The about mode uses pages 2
			// and 3 and always returns to the main menu.
			switch (menuMode) {
				case 1:
					switch (k) {
						case 5:
							if (canContinue) {
								setNextState(13);
								break;
							}
							setNextState(6);
							break;
						case 18:
							helpPage = 0;
							break;
						case 19:
							helpPage = 1;
							break;
						default:
							break;
					}
					break;
				case 4:
					switch (k) {
						case 5:
							setNextState(6);
							break;
						case 18:
							helpPage = 2;
							break;
						case 19:
							helpPage = 3;
							break;
						default:
							break;
					}
					break;
				// With any other mode only key 19 is handled, with the same return rule as help
				// mode.
				default:
					if (k == 19) {
						if (canContinue) {
							setNextState(13);
							break;
						}
						setNextState(6);
					}
					break;
			}
		}
		if (mode == 2) {
			initMenuAssets();
			switch (menuMode) {
				case 1: {
					drawPanel(0, 9, 12, true);
					drawImage(choiceIcon, 0, 0, 0);

					int lines = helpTexts[helpPage].length;
					setColor(0);
					for (int line = 0; line < lines; ++line) {
						// Lines are centred vertically as a block. For example, 6 lines at a font
						// height of 12 on a 320-pixel screen start at (320 - 72) / 2 = 124.
						drawText(helpTexts[helpPage][line], GameConfig.centerX, (GameConfig.screenHeight - lines * GameConfig.fontHeight) / 2 + line * GameConfig.fontHeight, GameConfig.anchorTopCenter);
					}
					break;
				}
				case 4: {
					drawPanel(0, 9, 12, true);
					drawImage(choiceIcon, 0, 0, 0);

					int lines = helpTexts[helpPage].length;
					setColor(0);
					for (int line = 0; line < lines; ++line) {
						drawText(helpTexts[helpPage][line], GameConfig.centerX, (GameConfig.screenHeight - lines * GameConfig.fontHeight) / 2 + line * GameConfig.fontHeight, GameConfig.anchorTopCenter);
					}
					break;
				}
				default:
					break;
			}
		}
		if (mode == 3) {
			menuMode = 0; // 清空菜单模式
		}
	}

	/**
	 * Requires panelBg to be loaded already. The pause menu init and initMenuAssetsBase are what
	 * load it.
	 */
	private void initMenuAssets() {
		fillScreen(0, screen);
		drawImage(panelBg, 0, 0, 0);
		// Draws the panel a second time mirrored, anchored at its own width, so the two copies sit
		// side by side.
		drawRegionEx(panelBg, 0, 0, panelBg.getWidth(), panelBg.getHeight(), Sprite.TRANS_MIRROR, panelBg.getWidth(), 0,
			0); // 水平反转
	}

	/**
	 * 绘制UI面板/窗口：仅设置面板颜色。
	 */
	private void drawPanel(final int x, final int y, final int height, final boolean predialog) {
		// Only the current colour is set; the position, height and flag arguments do not change
		// what is drawn.
		setColor(4072495);
	}

	/**
	 * 绘制菜单面板。
	 */
	private void drawMenu(final int size, final String[] items, final int indicatorIndex) {
		int labelHeight = menuItemBg.getHeight();
		// The subtraction is evaluated before the shift, so the whole remainder is halved. For
		// example, with 2 items, a label height of 20 and a screen height of 320, y = (320 - 25)
		// >> 1 = 147, and the rows fall at 147 and 172.
		int y = GameConfig.screenHeight - (labelHeight * (size - 1) + (size - 1) * 5) >> 1;
		for (int i = 0; i < size; ++i) {
			drawImage(menuItemBg, GameConfig.centerX, y + i * labelHeight + i * 5, GameConfig.anchorCenter);
		}
		int itemCount = items.length;
		setColor(16711680);
		for (int i = 0; i < itemCount; ++i) {
			// The highlighted item and the others share an outline colour and differ only in their
			// fill colour.
			if (indicatorIndex == i) {
				drawTextColored(items[i], GameConfig.centerX, y + i * labelHeight + i * 5 - GameConfig.fontHeight / 2, 8868932, 16777215, GameConfig.anchorTopCenter);
			} else {
				drawTextColored(items[i], GameConfig.centerX, y + i * labelHeight + i * 5 - GameConfig.fontHeight / 2, 8868932, 16767884, GameConfig.anchorTopCenter);
			}
		}
		// The marker is placed flush with the right edge of the item background, on the
		// highlighted row.
		drawRegion(choiceIcon, GameConfig.centerX + menuItemBg.getWidth() / 2 - frameRects[14][2], y + indicatorIndex * labelHeight + indicatorIndex * 5,
			frameRects[14][0], frameRects[14][1], frameRects[14][2], frameRects[14][3], GameConfig.anchorTopLeft);
	}

	private void pauseMenuScreen(int mode) {
		if (mode == 0) {
			// Images are loaded once and kept after teardown. panelBg is shared with
			// initMenuAssetsBase, so whichever loads first supplies the image both use.
			if (menuItemBg == null) {
				menuItemBg = loadImage("choice-1");
			}
			if (panelBg == null) {
				panelBg = loadImage("ingame_option_bg");
			}
			if (choiceIcon == null) {
				choiceIcon = loadImage("choice-2");
			}

			// The cursor, pauseMenuIndex, is reset to 0 on teardown.
			pauseMenuCount = pauseMenuItems.length;
		}
		if (mode == 1) {
			int key = pollAction();

			// 处理方向键
			switch (key) {
				case 1:
				case 8: {
					// Adding count - 1 before the modulo keeps the index non-negative. For
					// example, moving up from 0 with 2 items gives (0 + 1) % 2 = 1.
					pauseMenuIndex = ((pauseMenuIndex + pauseMenuCount - 1) % pauseMenuCount);
					break;
				}
				case 2:
				case 14: {
					pauseMenuIndex = (pauseMenuIndex + 1) % pauseMenuCount;
					break;
				}
				case 3:
				case 4:
				case 10:
				case 12: {
					// Left and right only flip helpToggle while the first item is highlighted; the
					// flag only controls the extra image drawn below.
					if (pauseMenuIndex == 0) {
						helpToggle = 1 - helpToggle;
					}
					break;
				}
				case 5:
				case 18: {
					switch (pauseMenuIndex) {
						case 0: {
							setNextState(16);
							menuMode = 1;
							helpPage = 0;
							break;
						}
						case 1: { // 回到主界面
							// Returning to the title saves the level's tile flags, marks the game
							// as not continuable and unloads the stage directly, because play's
							// own teardown does not run from this state.
							SaveManager.saveLevel(chapter, level, TileMap.getTileFlags());
							canContinue = false;
							resetStage();
							setNextState(6);
							break;
						}
						default:
							break;
					}
					break;
				}
				case 19: {
					// Resuming goes back to play, whose init sees previousState 13 and keeps the
					// loaded level.
					setNextState(14);
					break;
				}
				default:
					break;
			}
		}
		if (mode == 2) {
			// 绘制背景
			try {
				int width = GameConfig.screenWidth;
				int height = GameConfig.screenHeight;

				setColor(16759808);
				// Each box is three stacked rounded rectangles, an outline, a highlight inset by 1
				// and a fill inset by 2, sized in CJK character widths and font heights.
				fillRoundRect(0, 0, width, height, 10, 10);

				// 阴影背景
				screen.setColor(3355443);
				screen.fillRoundRect((width - GameConfig.cjkCharWidth * 9) / 2, (height - GameConfig.fontHeight * 4) / 2, GameConfig.cjkCharWidth * 9, GameConfig.fontHeight * 4, 10, 10);

				screen.setColor(16769639);
				screen.fillRoundRect((width - GameConfig.cjkCharWidth * 9) / 2 + 1, (height - GameConfig.fontHeight * 4) / 2 + 1, GameConfig.cjkCharWidth * 9 - 2, GameConfig.fontHeight * 4 - 2, 10, 10);

				// 填充背景
				screen.setColor(16759808);
				screen.fillRoundRect((width - GameConfig.cjkCharWidth * 9) / 2 + 2, (height - GameConfig.fontHeight * 4) / 2 + 2, GameConfig.cjkCharWidth * 9 - 4, GameConfig.fontHeight * 4 - 4, 10, 10);

				// 设置文本颜色
				screen.setColor(0);

				// 游戏帮助
				drawText("游戏帮助", (width - GameConfig.cjkCharWidth * 4) / 2, (height - GameConfig.fontHeight) / 2 - GameConfig.fontHeight, GameConfig.anchorTopLeft);

				// 返回主画面
				drawText("返回标题画面", (width - GameConfig.cjkCharWidth * 6) / 2, (height - GameConfig.fontHeight) / 2 + GameConfig.fontHeight, GameConfig.anchorTopLeft);

				// 选中状态
				switch (pauseMenuIndex) {
					case 0: {
						setColor(14584101);
						drawText("游戏帮助", (width - GameConfig.cjkCharWidth * 4) / 2, (height - GameConfig.fontHeight) / 2 - GameConfig.fontHeight, GameConfig.anchorTopLeft);
						break;
					}
					case 1: {
						setColor(14584101);
						drawText("返回标题画面", (width - GameConfig.cjkCharWidth * 6) / 2, (height - GameConfig.fontHeight) / 2 + GameConfig.fontHeight, GameConfig.anchorTopLeft);
						break;
					}
					default:
						break;
				}

				// 绘制确定按钮
				screen.setColor(3355443);
				screen.fillRoundRect(0, height - GameConfig.fontHeight, GameConfig.cjkCharWidth * 3, GameConfig.fontHeight, 10, 10);
				screen.setColor(16769639);
				screen.fillRoundRect(1, height - GameConfig.fontHeight + 1, GameConfig.cjkCharWidth * 3 - 2, GameConfig.fontHeight - 2, 10, 10);
				screen.setColor(16759808);
				screen.fillRoundRect(2, height - GameConfig.fontHeight + 2, GameConfig.cjkCharWidth * 3 - 4, GameConfig.fontHeight - 4, 10, 10);
				screen.setColor(0);
				drawText("确定", 6, height - GameConfig.fontHeight, GameConfig.anchorTopLeft);

				// 绘制返回按钮
				screen.setColor(3355443);
				screen.fillRoundRect(width - GameConfig.cjkCharWidth * 3, height - GameConfig.fontHeight, GameConfig.cjkCharWidth * 3, GameConfig.fontHeight, 10, 10);
				screen.setColor(16769639);
				screen.fillRoundRect(width - GameConfig.cjkCharWidth * 3 + 1, height - GameConfig.fontHeight + 1, GameConfig.cjkCharWidth * 3 - 2, GameConfig.fontHeight - 2, 10, 10);
				screen.setColor(16759808);
				screen.fillRoundRect(width - GameConfig.cjkCharWidth * 3 + 2, height - GameConfig.fontHeight + 2, GameConfig.cjkCharWidth * 3 - 4, GameConfig.fontHeight - 4, 10, 10);
				screen.setColor(0);
				drawText("返回", width - GameConfig.cjkCharWidth * 2 - 6, height - GameConfig.fontHeight, GameConfig.anchorTopLeft);

				// These images are created from resources on every frame inside the try, so if any
				// load throws, the remaining drawing for that frame is skipped.
				drawImage(Image.createImage("/ingame_option_bg.png"), GameConfig.centerX, GameConfig.centerY, GameConfig.anchorCenter);

				// 根据菜单索引加载相应选项
				if (pauseMenuIndex == 1) {
					drawImage(Image.createImage("/choice-1.png"), GameConfig.centerX + 1, 134, GameConfig.anchorCenter);
				} else {
					drawImage(Image.createImage("/choice-2.png"), GameConfig.centerX + 1, 200, GameConfig.anchorCenter);
				}

				if (helpToggle == 1) {
					drawImage(Image.createImage("/choice-3.png"), GameConfig.centerX + 1, 160, GameConfig.anchorCenter);
				}
			} catch (Exception e) {
				// 错误处理：忽略异常
			}
		}
		if (mode == 3) {
			pauseMenuIndex = 0;
		}
	}

	private void nextMenuScreen(final int mode) {
		// Queues play right away; the switch is applied at the end of this same tick, after one
		// input and one draw pass.
		if (mode == 0) {
			setNextState(14);
		}
		if (mode == 1) {
			int k = pollAction();
			switch (k) {
				case 1:
				case 8: {
					nextMenuIndex = (nextMenuIndex + nextMenuCount - 1) % nextMenuCount;
					break;
				}
				case 2:
				case 14: {
					nextMenuIndex = (nextMenuIndex + 1) % nextMenuCount;
					break;
				}
				case 5:
				case 18: {
					switch (nextMenuIndex) {
						case 0: {
							// The next level is built in place here rather than through the
							// loading screen; play's init then sees previousState 20 and loads the
							// stage data again.
							resetStage();
							loadStageData();
							setNextState(14);
							break;
						}
						case 1: {
							setNextState(19);
							break;
						}
						default:
							break;
					}
					break;
				}
				default:
					break;
			}
		}
		if (mode == 2) {
			initMenuAssets();

			drawPanel(0, 9, 7, true);

			// 进入下关
			drawMenu(nextMenuCount, nextOptions, nextMenuIndex);
		}
	}

	private void levelSelectScreen(final int mode) {
		if (mode == 0) {
			selectBg = loadImage("select_bg");
			headImage = loadImage("head");
			screenImages = new Image[5];
			for (int s = 0; s < screenImages.length; ++s) {
				screenImages[s] = loadImage("screen" + s);
			}
			// Screens beyond the chapter reached cannot be chosen; the left and right handlers
			// below clamp to 0 and unlockedScreens - 1.
			unlockedScreens = chapter;
			selectedScreen = 0;
			screenImageWidth = screenImages[0].getWidth();
			screenImageHeight = screenImages[0].getHeight();
			scrollX = 0;
			scrollY = 0;
		}

		if (mode == 1) {
			int k = pollAction();
			switch (k) {
				case 3:
				case 10: {
					if (selectedScreen == 0) {
						return;
					}
					selectedScreen--;
					if (selectedScreen < 0) {
						selectedScreen = 0;
					}
					screenImageWidth = screenImages[selectedScreen].getWidth();
					screenImageHeight = screenImages[selectedScreen].getHeight();
					scrollX = 0;
					scrollY = 0;
					break;
				}
				case 4:
				case 12: {
					if (selectedScreen == (unlockedScreens - 1)) {
						return;
					}
					selectedScreen++;
					if (selectedScreen >= unlockedScreens) {
						selectedScreen = unlockedScreens - 1;
					}
					screenImageWidth = screenImages[selectedScreen].getWidth();
					screenImageHeight = screenImages[selectedScreen].getHeight();
					scrollX = 0;
					scrollY = 0;
					break;
				}
				case 5:
				case 18: {
					// Screen index n starts chapter n + 1 at level 0, saves, and loads play
					// through the loading screen.
					chapter = selectedScreen + 1;
					level = 0;
					saveManager.saveProgress(player);
					loadTarget = 2;
					setNextState(4);
					break;
				}
				case 19: {
					canContinue = false;
					setNextState(6);
					break;
				}
				default:
					break;
			}
		}
		if (mode == 2) {
			fillScreen(0, screen);
			drawImage(selectBg, GameConfig.centerX, GameConfig.centerY, GameConfig.anchorCenter);
			// The head marker moves 40 pixels per screen index, starting at x 40.
			drawImage(headImage, 40 * selectedScreen + 40, 40, GameConfig.anchorCenter);
			// The screenshot pans one pixel per frame on both axes and stops one short of its
			// limit. For example, an image 300 pixels wide stops at scrollX 126, since 127 reaches
			// 300 - 173 and is set back.
			scrollX++;
			if (scrollX >= screenImageWidth - 173) {
				scrollX = screenImageWidth - 173 - 1;
			}
			scrollY++;
			if (scrollY >= screenImageHeight - 63) {
				scrollY = screenImageHeight - 63 - 1;
			}
			drawRegion(screenImages[selectedScreen], 35, 188, scrollX, scrollY, 173, 63, GameConfig.anchorTopLeft);
		}
		if (mode == 3) {
			selectBg = null;
			headImage = null;
			screenImages = null;
		}
	}

	private void openingScreen(int mode) {
		if (mode == 0) {
			// Expects musicPlayer to exist already; it is created in initMenuAssetsBase or
			// loadStageData.
			musicPlayer.playTrack(1, true);
			openingImages = new Image[9];
			for (int i = 0; i < openingImages.length; ++i) {
				openingImages[i] = loadImage("open" + i);
			}
			openingFrames = new Sprite();
			openingFrames.load("/opening");
			openingTick = 0;
			lineTick = 0;
			textIndex = 0;
			flashTick = 0;
		}
		if (mode == 1) {
			int key = pollAction();

			// Skip (19) ends the story at once: the news story goes on to play, and the boss and
			// final stories go to the main menu.
			if (key == 19) {
				if (storyId == 0) {
					loadTarget = 2;
					setNextState(4);
				} else if (storyId == 1) {
					loadTarget = 0;
					setNextState(4);
				} else if (storyId == 2) {
					loadTarget = 0;
					setNextState(4);
				}
			} else if (key == 18) {
				// Before frame 90, speed-up (18) jumps to the end of the intro animation; after
				// that each press turns a page, and pressing past pages + 1 leaves the story.
				if (openingTick < 90) {
					openingTick = 90;
				} else {
					textIndex++;
					lineTick = 0;
					if (storyId == 0) {
						int pages = newsStory.length;
						if (textIndex > pages + 1) {
							loadTarget = 2;
							setNextState(4);
						}
					} else if (storyId == 1) {
						int pages = bossStory.length;
						if (textIndex > pages + 1) {
							loadTarget = 0;
							setNextState(4);
						}
					} else if (storyId == 2) {
						int pages = finalStory.length;
						if (textIndex > pages + 1) {
							loadTarget = 0;
							setNextState(4);
						}
					}
				}
			}
		}
		if (mode == 2) {
			fillScreen(0, screen);
			openingTick++;
			// Timeline: image 0 is always drawn; image 1 is added for frames 41 to 60, images 2
			// and 3 for 61 to 90; from frame 91 the looping frame 4, the bulletin image and the
			// text pages appear.
			drawFrame(openingFrames, openingImages[0], GameConfig.centerX, GameConfig.centerY, false, false, 0, 0);
			if (openingTick > 60) {
				drawFrame(openingFrames, openingImages[2], GameConfig.centerX, GameConfig.centerY, false, false, 2,
					0);
			}
			if (openingTick > 40 && openingTick <= 60) {
				drawFrame(openingFrames, openingImages[1], GameConfig.centerX, GameConfig.centerY, false, false, 1,
					0);
			} else if (openingTick > 60 && openingTick <= 90) {
				drawFrame(openingFrames, openingImages[3], GameConfig.centerX, GameConfig.centerY, false, false, 3,
					0);
			} else if (openingTick > 90) { // 公告显示
				if (openingFrames.isFrameEnd(4, ++flashTick)) {
					flashTick = 0;
				}
				drawFrame(openingFrames, openingImages[3], GameConfig.centerX, GameConfig.centerY, false, false, 4,
					flashTick);
				drawFrame(openingFrames, openingImages[4], GameConfig.centerX, GameConfig.centerY, false, false, 5,
					0);

				setColor(0);
				// 在公告图上面显示字体效果
				if (storyId == 0) {
					// The news page is clamped to index 8, the last entry of storyStepMap, so the
					// last page stays on screen until the story ends.
					int idx = (textIndex > storyStepMap.length - 1) ? storyStepMap.length - 1 : textIndex;
					for (int j = 0; j < newsStory[idx].length; j++) {
						if (textIndex > storyStepMap.length - 1) {
							drawText(newsStory[storyStepMap.length - 1][j],
								GameConfig.screenWidth - openingImages[4].getWidth() + 6, 75 + j * GameConfig.fontHeight, GameConfig.anchorTopLeft);
						} else {
							drawText(newsStory[textIndex][j],
								GameConfig.screenWidth - openingImages[4].getWidth() + 6, 75 + j * GameConfig.fontHeight, GameConfig.anchorTopLeft);
						}
					}
					// Pages turn every 81 frames. The news story leaves for play once textIndex
					// passes 9, one page after the clamped last page.
					if (++lineTick > 80) {
						textIndex++;
						if (textIndex > storyStepMap.length) {
							loadTarget = 2;
							setNextState(4);
							return;
						}
						lineTick = 0;
					}
				} else if (storyId == 1) {
					int idx = (textIndex > bossStory.length - 1) ? bossStory.length - 1 : textIndex;
					for (int j = 0; j < bossStory[idx].length; j++) {
						drawText(bossStory[idx][j],
							90, 75 + j * GameConfig.fontHeight, GameConfig.anchorTopLeft);
					}
					// The portrait image and frame come from storyStepMap[0], which is 0, so image
					// 5 with frame 6 is used.
					drawFrame(openingFrames, openingImages[5 + storyStepMap[0]], GameConfig.centerX, GameConfig.centerY,
						false, false, 6 + storyStepMap[0], 0);
					if (++lineTick > 80) {
						textIndex++;
						// The boss and final stories end once textIndex passes their page count,
						// 5, and go to the main menu.
						if (textIndex > bossStory.length) {
							loadTarget = 0;
							setNextState(4);
							return;
						}
						lineTick = 0;
					}
				} else if (storyId == 2) {
					int idx = (textIndex > finalStory.length - 1) ? finalStory.length - 1 : textIndex;
					for (int j = 0; j < finalStory[idx].length; j++) {
						drawText(finalStory[idx][j],
							90, 75 + j * GameConfig.fontHeight, GameConfig.anchorTopLeft);
					}
					drawFrame(openingFrames, openingImages[5 + storyStepMap[0]], GameConfig.centerX, GameConfig.centerY,
						false, false, 6 + storyStepMap[0], 0);
					if (++lineTick > 80) {
						textIndex++;
						if (textIndex > finalStory.length) {
							loadTarget = 0;
							setNextState(4);
							return;
						}
						lineTick = 0;
					}
				}
			}
			// 绘制软件按钮
			setColor(16777215);
			drawText("跳过", GameConfig.screenWidth - 6, GameConfig.screenHeight - 6, GameConfig.anchorBottomRight);
			drawText("加速", 6, GameConfig.screenHeight - 6, GameConfig.anchorBottomLeft);
		}
		if (mode == 3) {
			openingImages = null;
			openingFrames = null;
			openingTick = 0;
			lineTick = 0;
			textIndex = 0;
			flashTick = 0;
			System.gc();
		}
	}

	/**
	 * Points the shared sprite at a different sheet before drawing, so one set of frame data can
	 * be drawn over several images. The sheet stays set after the call.
	 */
	private static void drawFrame(Sprite sprite, Image sheetImage, int x, int y, boolean flipH, boolean flipV,
		int frameIdx, int partIdx) {
		sprite.sheetImage = sheetImage;
		sprite.drawFrame(screen, x, y, flipH, flipV, frameIdx, partIdx);
	}

	private void soundOptionsScreen(int mode) {
		if (mode == 0) {
			// Index 0 means sound on and 1 means off, taken from the global music setting each
			// time the screen opens.
			soundIndex = MusicPlayer.musicEnabled ? 0 : 1;
		}
		if (mode == 1) {
			int k = pollAction();

			switch (k) {
				case 3:
				case 4:
				case 10:
				case 12: {
					soundIndex = 1 - soundIndex;
					break;
				}
				case 5:
				case 18: {
					// Confirming stores the setting, then restarts the current track only if
					// turning on while nothing plays, or stops the music if turning off.
					MusicPlayer.setMusicEnabled(soundIndex == 0);
					if (soundIndex == 0 && !musicPlayer.isPlaying()) {
						musicPlayer.playTrack(musicPlayer.currentTrack, true);
					}
					if (soundIndex == 1) {
						musicPlayer.stop();
					}
					break;
				}
				case 19: {
					// Back returns to the pause menu while a game is loaded, otherwise to the main
					// menu.
					setNextState(canContinue ? 13 : 6);
					break;
				}
				default:
					break;
			}
		}
		if (mode == 2) {
			initMenuAssets();
			drawPanel(0, 9, 7, true);

			try {
				drawImage(Image.createImage("/ui_sound.png"), GameConfig.centerX, GameConfig.centerY, GameConfig.anchorCenter);

				// The label is drawn twice, first offset by one pixel in the first colour and then
				// in place in black, to give it a shadow.
				setColor(16777215);
				drawText(soundOptions[soundIndex], GameConfig.centerX + 1, 98 - GameConfig.cjkCharWidth + 1,
					GameConfig.anchorTopCenter);

				// 绘制文本
				setColor(0);
				drawText(soundOptions[soundIndex], GameConfig.centerX, 98 - GameConfig.cjkCharWidth, GameConfig.anchorTopCenter);

				if (soundIndex == 1) {
					drawImage(Image.createImage("/choice-3.png"), GameConfig.centerX + 1, 160, GameConfig.anchorCenter);
				}

			} catch (Exception e) {
			}
		}
		if (mode == 3) {
			soundIndex = 0;
		}
	}

	private void pauseScreen(int mode) {
		if (mode == 0) {
			// The count is filled in only the first time this screen opens.
			if (itemMenuCount == 0) {
				itemMenuCount = itemOptions.length;
			}
		}
		if (mode == 1) {
			int k = pollAction();
			switch (k) {
				case 5:
				case 18:
				// Any of the three keys resumes play; play's init sees previousState 9 and keeps
				// the level.
				case 19: {
					setNextState(14);
					break;
				}
				default:
					break;
			}
		}
		if (mode == 2) {
			drawText("暂停", GameConfig.centerX, GameConfig.centerY - GameConfig.cjkCharWidth, GameConfig.anchorTopCenter);
		}
	}

	private void initMenuAssetsBase() {
		if (menuBg == null) {
			menuBg = loadImage("menubg");
		}
		if (startImage == null) {
			startImage = loadImage("start_w");
		}
		if (panelBg == null) {
			panelBg = loadImage("UI_d");
		}
		if (choiceIcon == null) {
			choiceIcon = loadImage("ui_gw");
		}
		// The main-menu cursor goes back to the first item every time the menu initialises.
		mainMenuCount = mainMenuItems.length;
		mainMenuIndex = 0;
		if (musicPlayer == null) {
			musicPlayer = new MusicPlayer();
		}
		if (saveManager == null) {
			saveManager = new SaveManager();
		}
		// Called on every main-menu entry, so the player object always holds the stored progress
		// when the menu appears.
		saveManager.loadProgress(player);
		System.out.println("------------------------------");
	}

	private void mainMenuScreen(int mode)
		throws IOException {
		if (mode == 0) {
			// Clears the game-over fade and death flag left by the last game, so play can start a
			// fresh fade later.
			fadeHeight = 0;
			helpPage = 0;
			playerDead = false;
			if (random == null) {
				random = new Random();
			}
			initMenuAssetsBase();
		}
		if (mode == 1) {
			int k = pollAction();
			switch (k) {
				case 3:
				case 10: {
					// Left and right cycle through the five items, wrapping at both ends as in the
					// pause menu.
					mainMenuIndex = (mainMenuIndex + mainMenuCount - 1) % mainMenuCount;
					break;
				}
				case 4:
				case 12: {
					mainMenuIndex = (mainMenuIndex + 1) % mainMenuCount;
					break;
				}

				case 5: {
					switch (mainMenuIndex) {
						case 0: {
							// A new game resets lives, health and position to chapter 1 level 0,
							// turns the tutorial on, clears the stores, and plays the news story
							// through the loading screen before play.
							loadTarget = 1;
							setNextState(4);

							Enemy.lives = 4;
							player.health = 4;
							chapter = 1;
							level = 0;
							tutorialActive = true; // Enable tutorial
							if (saveManager == null) {
								saveManager = new SaveManager();
							}
							saveManager.resetStores();
							storyId = 0;

							saveManager.saveProgress(player);
							break;
						}
						case 1: {
							// Continue uses saved progress when loadProgress succeeds. Otherwise
							// it restarts at chapter 1 level 0 through the story screen, without
							// turning the tutorial on.
							if (!saveManager.loadProgress(player)) {
								loadTarget = 1;
								setNextState(4);

								Enemy.lives = 4;
								player.health = 4;
								chapter = 1;
								level = 0;
								saveManager.saveProgress(player);
								break;
							}
							loadTarget = 2;
							setNextState(4);
							break;
						}
						case 2: {
							setNextState(16);
							menuMode = 1;
							helpPage = 0;
							break;
						}
						case 3: {
							setNextState(16);
							menuMode = 4;
							helpPage = 2;
							break;
						}
						case 4: {
							// The quit item calls the base method exitRequested(), which is
							// separate from the static exitRequested flag.
							exitRequested();
							break;
						}
						default:
							break;
					}
					break;
				}
				default:
					break;
			}
		}
		if (mode == 2) {
			animTick++;
			fillScreen(0, screen);
			drawImage(menuBg, GameConfig.centerX, GameConfig.centerY, GameConfig.anchorCenter);

			screen.setColor(16711824);
			// The highlighted item is the only label shown, drawn as a one-pixel shadow under the
			// main text.
			screen.drawString(mainMenuItems[mainMenuIndex], GameConfig.centerX + 1, GameConfig.centerY + titleOffsetY + 1,
				GameConfig.anchorTopCenter);

			screen.setColor(16771584);
			screen.drawString(mainMenuItems[mainMenuIndex], GameConfig.centerX, GameConfig.centerY + titleOffsetY,
				GameConfig.anchorTopCenter);

			// The two arrows bob with GameBase.wave of animTick * 22 and of its negation, scaled
			// down by 64, so they move in mirrored phase.
			drawRegion(
				startImage, (GameBase.wave(animTick * 22) >> 6) + GameConfig.centerX + startOffsetX - 1,
				GameConfig.centerY + titleOffsetY,
				startButtonRects[0][0], startButtonRects[0][1], startButtonRects[0][2], startButtonRects[0][3],
				GameConfig.anchorTopLeft);

			drawRegion(
				startImage, (GameBase.wave(-animTick * 22) >> 6) + GameConfig.centerX + 10 + startOffsetX + 65 + 1,
				GameConfig.centerY + titleOffsetY,
				startButtonRects[1][0], startButtonRects[1][1], startButtonRects[1][2], startButtonRects[1][3],
				GameConfig.anchorTopLeft);
		}
		if (mode == 3) {
			// Only images used by this screen alone are released; panelBg and choiceIcon stay
			// loaded for the other menus.
			menuBg = null;
			startImage = null;
			mainMenuIndex = 0;
		}
	}

	private void loadingScreen(int mode) {
		if (mode == 0) {
			if (logoImages != null) {
				logoImages = null;
			}
			loadingTick = 0;
			logoTick = 0;
			// Music is stopped while loading; the target state restarts it where needed, as
			// loadStageData and openingScreen do.
			if (musicPlayer != null) {
				musicPlayer.stop();
			}

		}
		if (mode == 2) {
			try {
				screen.setColor(0);
				screen.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
				screen.setColor(16777215);
				screen.drawString("读取中......", (GameConfig.screenWidth - GameConfig.cjkCharWidth * 5) / 2, (GameConfig.screenHeight - GameConfig.fontHeight) / 2, GameConfig.anchorTopLeft);

				// The check runs before the step, so the switch is requested on the 24th drawn
				// frame, once loadingTick has reached 184. The real loading happens in the target
				// state's init on the tick after the switch.
				if (loadingTick >= 180) {
					// loadTarget 0 leads to the main menu, 1 to the story, 2 to play and 3 to
					// level select.
					switch (loadTarget) {
						case 0:
							setNextState(6);
							break;
						case 1:
							setNextState(12);
							break;
						case 2:
							setNextState(14);
							break;
						case 3:
							setNextState(19);
							break;
						default:
							break;
					}
				}
			} catch (Exception e) {
			}
			// Steps by 8 and wraps below 200, so the value stays bounded even if a switch is
			// pending.
			loadingTick = (loadingTick + 8) % 200;
		}
		if (mode == 3) {
			loadingTick = 0;
		}
	}

	private void initPlayer() {
		player.softReset();
		// The player's animation is loaded only once and reused across levels.
		if (player.animation.sheetImage == null) {
			player.loadAnimation("/pandada");
		}

		// Default spawn point, matching the camera centred on it in loadMap. A player tile (39)
		// found by spawnStageObjects moves the player afterwards.
		player.posX = 50;
		player.posY = 280;

		player.playAnimation(0);
		player.idle();

		// The hitbox is set in screen coordinates, so the camera has to be in place before this
		// call.
		player.setHitbox(player.posX - TileMap.camX, player.posY - TileMap.camY);
		player.facingRight = true;
	}

	private void loadMap() {
		try {
			background = Image.createImage("/screenbg01.png");
		} catch (IOException e) {
			e.printStackTrace();
		}

		map = null;
		// Map files are named /map_<chapter>_<level + 1>.map. For example, chapter 2 level 0 loads
		// /map_2_1.map with /screen02.png; chapter 3 levels 1 and 3 use the /screen01.png tiles
		// instead.
		if (chapter == 3 && (level == 1 || level == 3)) {
			map = new TileMap("/map_" + chapter + "_" + (level + 1) + ".map", "/screen01.png");
		} else {
			map = new TileMap("/map_" + chapter + "_" + (level + 1) + ".map", "/screen0" + chapter + ".png");
		}

		// Centres the camera on the default spawn point used by initPlayer.
		TileMap.setCamera(50 - GameConfig.centerX, 280 - GameConfig.centerY);
	}

	private void spawnStageObjects() {
		// Sprite sets are loaded once and shared by every later level; only the entity lists are
		// rebuilt each time.
		if (spriteFrames == null) {
			spriteFrames = new Sprite[6];
			for (int type = 0; type < 6; ++type) {
				spriteFrames[type] = new Sprite();
				spriteFrames[type].load(spriteNames[type]);
			}

		}
		if (strikeFrames == null) {
			strikeFrames = new Sprite();
			strikeFrames.load("/strike");
		}

		if (bulletFrames == null) {
			bulletFrames = new Sprite();
			bulletFrames.load("/bullet");
		}

		if (itemFrames == null) {
			itemFrames = new Sprite();
			itemFrames.load("/item");
		}

		final int mapW = TileMap.mapWidth;
		final int mapH = TileMap.mapHeight;

		for (int y = 0; y < mapH; ++y) {
			for (int x = 0; x < mapW; ++x) {
				// Tile codes are stored row by row, one byte per 16-pixel tile, so tile (x, y)
				// sits at x + mapW * y.
				byte tileValue = TileMap.getTileFlags()[x + mapW * y];

				// Code 39 places the player at the tile's top-left corner, overriding the default
				// spawn.
				if (tileValue == 39) { // 主角
					System.out.println("知道到在主角了");
					int actualX = x * 16;
					int actualY = y * 16;

					player.posX = actualX;
					player.posY = actualY;
					player.playAnimation(0);
					player.setHitbox(player.posX - TileMap.camX, player.posY - TileMap.camY);
					player.facingRight = true;
				} else if (tileValue == 44) {
					System.out.println("发现BOSS1");
					Enemy monster = new Enemy(44);
					monster.setAnimation(spriteFrames[4]);
					monster.setState(1, 0);

					int actualX = x * 16;
					int actualY = y * 16;

					monster.posX = actualX;
					monster.posY = actualY;
					monster.facingRight = false;

					enemies.addElement(monster);
				} else if (tileValue == 46) {
					System.out.println("发现BOSS2");
					Enemy monster = new Enemy(46);
					monster.setAnimation(spriteFrames[5]);
					monster.setState(1, 0);

					int actualX = x * 16;
					int actualY = y * 16;

					monster.posX = actualX;
					monster.posY = actualY;
					monster.facingRight = false;

					enemies.addElement(monster);
				} else if (tileValue >= 18 && tileValue < 30) {
					int actualX = x * 16;
					int actualY = y * 16;

					Enemy monster = null;
					switch (tileValue) {
						case 18:
							monster = new Enemy(18);
							monster.setAnimation(spriteFrames[1]);
							monster.setState(6, PatternTable.patternB[1]);
							break;
						case 20:
							monster = new Enemy(20);
							monster.setAnimation(spriteFrames[0]);
							monster.setState(6, PatternTable.patternB[0]);
							break;
						case 21:
							monster = new Enemy(21);
							monster.setAnimation(spriteFrames[2]);
							monster.setState(6, PatternTable.patternB[2]);
							break;
						case 26:
							monster = new Enemy(26);
							monster.setAnimation(spriteFrames[3]);
							monster.setState(1, PatternTable.patternA[3]);
							break;
						default:
							break;
					}

					if (monster != null) {
						monster.posX = actualX;
						monster.posY = actualY;
						monster.facingRight = true;

						enemies.addElement(monster);
					}
				} else if (tileValue >= 30 && tileValue <= 33) {
					int actualX = (x * 16) + 8;
					int actualY = (y * 16) + 16;

					Enemy item = new Enemy(tileValue);
					item.setAnimation(itemFrames);
					item.posX = actualX;
					item.posY = actualY;

					int animIndex = -1;
					switch (tileValue) {
						case 30:
							animIndex = 0;
							break;
						case 31:
							animIndex = 1;
							break;
						case 32:
							animIndex = 2;
							break;
						case 33:
							animIndex = 3;
							break;
						default:
							// debugAssert is passed true here, so the check always passes. Unknown
							// codes are skipped by the -1 test below.
							debugAssert(true, "Anim Can't be -1");
							break;
					}
					if (animIndex == -1) {
						continue;
					}
					item.playAnimation(animIndex);
					pickups.addElement(item);
				} else {
					switch (tileValue) {
						// Codes 40 to 43 become machines at the tile's bottom-right corner using
						// animation 2. 40 and 43 get delay -1, while 41 and 42 get delay 40.
						case 40: {
							int actualX = x * 16 + 16;
							int actualY = y * 16 + 16;

							Enemy item = new Enemy(tileValue);
							item.setAnimation(strikeFrames);
							item.posX = actualX;
							item.posY = actualY;
							item.delay = -1;
							item.playAnimation(2);

							machines.addElement(item);
							break;
						}
						case 41: {
							int actualX = x * 16 + 16;
							int actualY = y * 16 + 16;

							Enemy item = new Enemy(tileValue);
							item.setAnimation(strikeFrames);
							item.posX = actualX;
							item.posY = actualY;
							item.delay = 40;
							item.playAnimation(2);
							machines.addElement(item);
							break;
						}
						case 42: {
							int actualX = x * 16 + 16;
							int actualY = (y * 16) + 16;

							Enemy item = new Enemy(tileValue);
							item.setAnimation(strikeFrames);
							item.posX = actualX;
							item.posY = actualY;
							item.delay = 40;
							item.playAnimation(2);
							machines.addElement(item);
							break;
						}
						case 43: {
							int actualX = x * 16 + 16;
							int actualY = y * 16 + 16;

							Enemy item = new Enemy(tileValue);
							item.setAnimation(strikeFrames);
							item.posX = actualX;
							item.posY = actualY;
							item.delay = -1;
							item.playAnimation(2);

							machines.addElement(item);
							break;
						}
						default:
							// Codes 2 to 17 become machines at the bottom centre of their tile.
							// Only 2, 5, 6, 10 and 14 get an animation; code 3 and unlisted codes
							// end up negative and are skipped.
							if (tileValue >= 2 && tileValue < 18) {
								int actualX = x * 16 + 8;
								int actualY = y * 16 + 16;

								Enemy item = new Enemy(tileValue);
								item.setAnimation(strikeFrames);
								item.posX = actualX;
								item.posY = actualY;

								int animIndex = -1;
								switch (tileValue) {
									case 2:
										animIndex = 0;
										break;
									case 3:
										animIndex = -100;
										break;
									case 5:
										animIndex = 2;
										// Delays the machine by its vertical position so stacked
										// machines are out of step. For example, if centerY were
										// 160, a tile at row 6 (actualY 112) gets (160 - 20 - 112)
										// % 40 = 28.
										item.delay = (GameConfig.centerY - 20 - actualY) % 40;
										break;
									case 6:
										animIndex = 4;
										item.delay = 1;
										break;
									case 10:
										animIndex = 3;
										break;
									case 14:
										animIndex = 7;
										break;
									default:
										break;
								}
								if (animIndex < 0) {
									continue;
								}
								item.playAnimation(animIndex);
								machines.addElement(item);
								System.out.println("装载机关成功" + tileValue);
							}
							break;
					}
				}
			}
		}

		// Chapter 3 level 4 starts with two kind-100 bullets, which updateProjectiles tests
		// against enemies instead of the player.
		if (chapter == 3 && level == 4) {
			spawnBullet(100, 64, 0, false);
			spawnBullet(100, 256, 0, false);
		}
	}

	private void loadUiAssets() {
		if (uiFrames == null) {
			uiFrames = new Sprite();
			uiFrames.load("/ui_full");
		}
	}

	/**
	 * start Bullet
	 */
	public static void spawnBullet(int type, int x, int y, boolean dir) {
		Enemy bullet = new Enemy(type);
		bullet.setAnimation(bulletFrames);
		bullet.posX = x;
		bullet.posY = y;
		bullet.facingRight = dir;

		int animIndex = -1;
		switch (type) {
			case 100:
				animIndex = 0;
				// Type 100 starts with inPlay false, while types 101 and 102 start with it true.
				bullet.inPlay = false;
				break;
			case 101:
				animIndex = 3;
				bullet.inPlay = true;
				break;
			case 102:
				bullet.delay = 1;
				animIndex = 4;
				bullet.inPlay = true;
				break;
			default:
				break;
		}
		if (animIndex >= 0) {
			bullet.playAnimation(animIndex);
			bullets.addElement(bullet);
		}
	}

	private void loadLogos() {
		// Three logo images shown one after another by drawLogo.
		logoImages = new Image[3]; // logo0,1,2
		for (int i = 0; i < 3; ++i) {
			logoImages[i] = GameBase.loadImage("logo" + i);
		}
		logoTick = 0;
	}

	private void logoScreen(int mode) {
		if (mode == 0) {
			loadLogos();
		}
		if (mode == 2) {
			drawLogo();
		}
		if (mode == 3) {
			logoImages = null;
		}
	}

	private void drawLogo() {
		fillScreen(16777215, screen);
		logoTick++;
		// Each logo is shown for about 29 frames, with a blank white frame at ticks 30, 60 and 90.
		// After frame 90 the loading screen is queued, leading to the main menu.
		if (logoTick < 30) {
			drawImage(logoImages[0], (GameConfig.screenWidth - logoImages[0].getWidth()) / 2,
				(GameConfig.screenHeight - logoImages[0].getHeight()) / 2, GameConfig.anchorTopLeft);
		} else if (logoTick > 30 && logoTick < 60) {
			drawImage(logoImages[1], GameConfig.centerX, GameConfig.centerY, GameConfig.anchorCenter);
		} else if (logoTick > 60 && logoTick < 90) {
			drawImage(logoImages[2], GameConfig.centerX, GameConfig.centerY, GameConfig.anchorCenter);
		}
		if (logoTick > 90) {
			// Once past 90, the tick is held at 120, so later draws before the switch show a plain
			// white frame.
			logoTick = 120;
			loadTarget = 0;
			setNextState(4);
		}
	}

	public final void showNotify() {
		onShow();
	}

	public final void hideNotify() {
		onHide();
	}

	/**
	 * Fills the whole screen with the given colour, leaving that colour set on the graphics
	 * context.
	 */
	private static void fillScreen(int iColor, Graphics g) {
		g.setColor(iColor);
		g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
	}
}
