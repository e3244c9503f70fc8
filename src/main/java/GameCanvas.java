/*
 * Runs the whole game on one MIDP canvas. A game thread loops in run: each frame it steps a
 * line-based script interpreter, services any pending SMS purchase prompt, advances the mission
 * clock and updates the screen chosen by the static gameState, then repaints and waits until
 * frameDelay milliseconds have passed. Key events arrive on the platform event thread in
 * keyPressed, which sets movement flags, fires weapons and drives the GridMenu screens, whose
 * choices come back through onAction. Scripts from ResourcePak archives load the map and tileset,
 * spawn Actors into the shared sprites list and SpriteEffects into effects, and paint draws tiles,
 * depth-sorted actors, drops and the HUD. Settings, player names and per-slot progress are kept in
 * RecordStores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Runnable supplies the frame loop, CommandListener handles the name-entry form, and the
 * constructor registers this canvas as the static GridMenu.listener, so menu selections reach
 * onAction.
 */
public class GameCanvas extends Canvas
		implements Runnable, GridListener, CommandListener {
	/**
	 * showResult prints these labels in the order 0, 2, 1, 3, 4, 5. Label 2 is paired with
	 * summaryStats[1] and label 5 with scoreTotals[1], so the array order is not the display
	 * order.
	 */
	static final String[] summaryLabels = { "消灭机器人", "完成时间", "摧毁建筑物"
			, "本任务得分", "任务总得分", "目前排名" };
	/**
	 * Index 0 counts kills of actors whose sprite matches destructibleFiles 0 to 3. Index 1 counts
	 * kills of actors matching entry 6 or 8. computeScore weighs them 5 and 20 points.
	 */
	public int[] killStats = new int[2];
	/**
	 * hours, minutes and seconds form the count-up mission clock. updateClock advances them
	 * outside countdown mode, loadGameResourcesFromPak zeroes them, and computeScore and
	 * showResult read them.
	 */
	public byte hours;
	public byte minutes;
	public byte seconds;
	/**
	 * Slot 0 holds the sum of missionScores written by computeScore. Slot 1 is shown as the rank;
	 * it is stored in the save record and a new slot starts it at 1.
	 */
	public int[] scoreTotals = new int[2];
	/**
	 * updateStats fills these with kills, buildings, the current mission score and the running
	 * total, in that order.
	 */
	public int[] summaryStats = new int[4];
	/**
	 * There is one score per mission, six to match missionNumbers. saveGame writes all of them
	 * after unlockedLevel and scoreTotals, and onAction reads them back in the same order.
	 */
	public int[] missionScores = new int[6];
	static final String[] resultMenuItems = { "下一关", "退出游戏" };
	long elapsedMillis;
	static final String enemyLabel = "敌人";
	static final String timeUpMessage = "时间到，任务失败！";
	static final String missionFailed = "任务失败！";
	static final String missionSelect = "任务选择";
	static final String missionLabel = "任务";
	static final String[] missionNumbers = { "一", "二", "三", "四", "五", "六" };
	static final String colon = ":";
	/**
	 * Main menu item 1 shows entry 0 and item 2 shows entry 1, because keyPressed indexes this
	 * array with menuIndex - 1.
	 */
	static final String[] helpTexts = {
			"\n            - 特勤机甲队 -\n\n    人类不断地外星扩张终于导致了外来生物的进攻。主动出击，消灭外星机器人，保卫家园是你光荣的使命。扣人心弦的故事情节，绚丽紧张的战斗场面，独具特色的武器装备。在地球的危难之际，你将力挽狂澜，获得最终的胜利。\n\n          - 按键说明 -\n \n*键：切换武器\n5键：攻击及确定\n数字键：8方向行走\n左软键：系统菜单\n右软键：任务菜单\n",
			"\n           - 特勤机甲队 -\n\n 版本号：1.0\n\n公司名称\n 示例游戏工作室\n客服电话\n０００００００００００\n" };
	static final String[] mainMenuItems = { "开始游戏", "游戏帮助", "关于游戏", "退出游戏" };
	static final String newCharLabel = "新建角色";
	static final String[] onOffLabels = { "开", "关" };
	static final String selectCharLabel = "选择角色";
	static final String pressAnyKey = "按任意键开始";
	static final String loadingText = "正在加载...";
	static final String[] statusTabs = { "人物", "装备", "武器", "任务" };
	static final String currentMissionLabel = "当前任务：";
	static final String[] settingsItems = { "退出游戏", "音效：", "振动：", "返回游戏" };
	static final String savingText = "正在保存数据...";
	static final String gameOverText = "游戏结束...";
	static final String exitingMissionText = "正在退出任务...";
	static final String exitingText = "正在退出游戏...";
	static final String enterNameText = "输入玩家名字：";
	static final String noAmmoText = "弹药不足";
	static final String gotText = "得到：";
	static final byte ONE = 1;
	static final byte SEVEN = 7;
	static final byte SIX = 6;
	static final byte NINE = 9;
	/**
	 * gameState is static and is written by both the game thread and the key-event thread. run,
	 * paint and keyPressed each switch on it.
	 */
	static byte gameState;
	/**
	 * showMessage stores the state it interrupted here. switchGameState returns to it, or to
	 * STATE_PLAY when the message was opened while STATE_MESSAGE was already current.
	 */
	byte returnState;
	static final byte STATE_LOAD = 100;
	static final byte STATE_TITLE = 101;
	static final byte STATE_HELP = 102;
	static final byte STATE_MENU = 104;
	static final byte STATE_SAVING = 99;
	static final byte STATE_PLAY = 11;
	static final byte STATE_PAUSE = 12;
	static final byte STATE_BLANK = 13;
	static final byte STATE_MESSAGE = 14;
	static final byte STATE_MISSION_SELECT = 15;
	static final byte STATE_RESULT = 16;
	static final byte STATE_OPTIONS = 18;
	static final byte STATE_LIST_MENU = 37;
	static final byte STATE_CHAR = 38;
	static final byte STATE_BRIEF = 39;
	/**
	 * KEY_0 to KEY_POUND equal the character codes of the phone keys. keyPressed compares the
	 * absolute value of the key code, so a negative platform code such as -1 matches ACTION_UP.
	 */
	static final byte KEY_0 = 48;
	static final byte KEY_1 = 49;
	static final byte KEY_2 = 50;
	static final byte KEY_3 = 51;
	static final byte KEY_4 = 52;
	static final byte KEY_5 = 53;
	static final byte KEY_6 = 54;
	static final byte KEY_7 = 55;
	static final byte KEY_8 = 56;
	static final byte KEY_9 = 57;
	static final byte KEY_STAR = 42;
	static final byte KEY_POUND = 35;
	static final byte ACTION_UP = 1;
	static final byte ACTION_DOWN = 6;
	static final byte ACTION_LEFT = 2;
	static final byte ACTION_RIGHT = 5;
	static final byte KEY_SELECT = 20;
	static final byte KEY_SOFT_RIGHT = 22;
	static final byte KEY_SOFT_LEFT = 21;
	/**
	 * The flag names do not follow the keys: key 2 sets downKey, 4 sets rightKey, 6 sets leftKey
	 * and 8 sets upKey. handleMovementKeys then maps each flag to the direction constant of the
	 * same name.
	 */
	boolean downKey;
	boolean upKey;
	boolean rightKey;
	boolean leftKey;
	/**
	 * While this is true, keyPressed ignores every key. showText and clearAllOverlays set it, and
	 * the fire handler holds it while it runs.
	 */
	boolean inputBusy;
	boolean idleKey;
	boolean releasedFlag;
	/**
	 * This is set when lane 0 or lane 1 fires and cleared by any key release. While it is set, run
	 * repeats the shot every second frame.
	 */
	boolean fireHeld;
	static final int LINE_LIMIT = 20;
	static final Font smallFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_BOLD, Font.SIZE_SMALL);
	static final Font largeFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_BOLD, Font.SIZE_LARGE);
	/**
	 * Values 1 to 4 are the four axis moves and 5 to 8 are diagonals. movePlayer splits any value
	 * above 4 into axis moves, and canMove and moveViewport halve the vertical step when
	 * moveDirection is above 4.
	 */
	static final byte UP = 3;
	static final byte DOWN = 1;
	static final byte LEFT = 2;
	static final byte RIGHT = 4;
	static final byte DOWN_RIGHT = 5;
	static final byte DOWN_LEFT = 6;
	static final byte UP_RIGHT = 7;
	static final byte UP_LEFT = 8;
	/**
	 * These are 24-bit RGB values passed straight to Graphics.setColor.
	 */
	static final int COLOR_RED = 16711680;
	static final int COLOR_BROWN = 12933414;
	static final int COLOR_WHITE = 16777215;
	static final int COLOR_YELLOW = 16776960;
	static final int COLOR_GRAY = 7500402;
	static final int COLOR_BLACK = 0;
	static final int COLOR_PURPLE = 9175114;
	static final int COLOR_SLATE_BLUE = 4803023;
	static final int COLOR_BLUE = 255;
	static final int COLOR_PANEL = 6724044;
	/**
	 * These select cases in rotateImage and drawRotatedImage and are not MIDP transform codes. The
	 * flip values lie far from the degree values, so one switch can accept both.
	 */
	public static final int ROTATE_90 = 90;
	public static final int ROTATE_180 = 180;
	public static final int ROTATE_270 = 270;
	public static final int FLIP_HORIZONTAL = 8192;
	public static final int FLIP_VERTICAL = 16384;
	/**
	 * drawingHud, removingActor and effectsPaused are 0/1 busy flags shared by the game thread and
	 * the key-event thread.
	 */
	public static int drawingHud = 0;
	public static int removingActor = 0;
	public static int effectsPaused = 0;
	public static boolean musicAllowed = true;
	/**
	 * recordScore sets this. showMissionMenu then presses down missionIndex + 1 times so the
	 * cursor starts just past the mission last played.
	 */
	public static boolean restoreCursor = false;
	/**
	 * When true, run updates every monster each frame, even off screen, and updateMonster aims
	 * monsters at actors with id 8, 9 or 10 instead of at the player.
	 */
	public static boolean fastMode = false;
	public boolean resumeFlag = false;
	/**
	 * These hold the countdown value that startMissionTimer sets and updateClock decrements.
	 */
	public byte timerHours;
	public byte timerMinutes;
	public byte timerSeconds;
	public String minutesText;
	public String secondsText;
	/**
	 * When placeMode is 1, spawnSprite clears canPlace if a new actor overlaps the player's spawn
	 * box.
	 */
	public byte placeMode = 0;
	public boolean canPlace = true;
	public static boolean playerDied = false;
	/**
	 * While fire is held this counts 0 to 199 and wraps. Auto-fire happens on even values, so
	 * every second frame.
	 */
	private byte fireTimer = 0;
	private boolean showKillCounter = false;
	public boolean countdownMode = false;
	public boolean timerShown = false;
	/**
	 * updateClock counts time only while this is true. While it is false, currentTimeMillis tracks
	 * the current time, so paused time is never counted.
	 */
	private boolean timerRunning = false;
	private int timerCounter;
	private long currentTimeMillis;
	private Thread gameThread;
	/**
	 * This is the minimum length of one frame in milliseconds. It is also added to messageTicks
	 * and animTimer each frame, so message timeouts are measured in frame time.
	 */
	public static int frameDelay;
	/**
	 * pakArchive is replaced by loadMap, loadGameResources and clearAllOverlays. commonPak stays
	 * open, and runScript and loadDropImages fall back to it when the current archive lacks a
	 * name.
	 */
	static ResourcePak pakArchive;
	static ResourcePak commonPak;
	public static int screenWidth;
	public static int screenHeight;
	String spacer = " ";
	public static SoundPlayer soundPlayer = null;
	/**
	 * Random.nextInt() can be negative, so callers either wrap the remainder in Math.abs or
	 * compare it with a value it can reach from both signs.
	 */
	static Random random = new Random();
	static Image adImage;
	static String[] selectedSubtitles;
	static Image[] borderTiles;
	static Image heartImage;
	static Image weaponImage;
	static Image backBuffer;
	Image splashImage;
	Image menuImage;
	static Image[] weaponFrames;
	static Image[] playerFrames;
	static Image[] enemyFramesA;
	static Image[] enemyFramesB;
	static Image[] monsterFrames;
	static Image[][] effectFrames;
	static Image[] hudIcons;
	static Image numberFont;
	int menuIndex;
	int blinkFrame;
	int missionIndex;
	GridMenu helpMenu;
	GridMenu mainMenu;
	String statusText;
	Command cmd_ok = new Command("确定", Command.OK, 0);
	Command cmd_back = new Command("返回", Command.BACK, 0);
	/**
	 * Index 0 is music and index 1 is vibration. The pair is stored as record 1 of the "ST" store.
	 */
	static byte[] settingsBytes = new byte[2]; // {音效，震动}
	public static Image overlayImage;
	public int panelX;
	public int panelY;
	/**
	 * KEY_STAR cycles player.targetLane through 0 to maxWeapons - 1.
	 */
	public static int maxWeapons = 3;
	/**
	 * This is the highest mission index the player may start. recordScore raises it and caps it at
	 * levelCount - 1.
	 */
	public byte unlockedLevel = 0;
	public byte levelCount = 6;
	public String missionText;
	/**
	 * The stage bytes start with a 4-byte header (width, height, tile width, tile height),
	 * followed by two bytes per cell (ground and upper). A negative byte marks a blocking cell, so
	 * readers take the absolute value for the tile number.
	 */
	byte[] mapData;
	public static byte[] actorData;
	public static byte actorRecordSize = 44;
	Image tileset;
	static Actor player;
	static Actor target;
	/**
	 * sprites is shared by both threads. loadLevel adds the player first, and monster loops start
	 * at index 1. removeActor shifts later indices, so actors are looked up by uid rather than by
	 * position.
	 */
	static ObjectList sprites = new ObjectList();
	/**
	 * SpriteEffects are updated in run and drawn in paint. run drops finished effects, and drops
	 * all of them while effectsPaused is nonzero.
	 */
	static ObjectList effects = new ObjectList();
	/**
	 * This is the number of layer bytes per cell that isWalkable tests for a negative value.
	 */
	byte collisionPoints = 2;
	/**
	 * viewX and viewY are the map scroll offsets and are zero or negative. A world point is drawn
	 * at world + view, so paint places column x at (x << 4) + viewX.
	 */
	int viewX;
	int viewY;
	int bufferOffsetX;
	int bufferOffsetY;
	String prevScriptName;
	/**
	 * These form the trigger table read from the stage. tileIds are cell indices and tileNames are
	 * the script files that movePlayer runs when the player enters those cells. clearTileText
	 * nulls a name to disable its trigger.
	 */
	String[] tileNames;
	int[] tileIds;
	int mapWidth;
	int mapHeight;
	int tileWidth;
	int tileHeight;
	int viewCols;
	int viewRows;
	/**
	 * This cache holds up to imageCacheSize split image arrays keyed by resource name.
	 * getCachedImages fills it in order and clearImageCache empties it.
	 */
	static byte imageCacheCount;
	static byte imageCacheSize = 6;
	static String[] imageCacheNames = new String[imageCacheSize];
	static Image[][] imageCache = new Image[imageCacheSize][1];
	byte flagByte;
	/**
	 * canMove writes these as side outputs. The fire key and updateMonster read them straight
	 * after calling it.
	 */
	int blockerUid;
	int lastTileIdx;
	boolean blockedByTile;
	boolean blockedByActor;
	/**
	 * This is the read cursor into mapData for readByte and readBytes. loadLevel zeroes it before
	 * parsing.
	 */
	int offset;
	int frameCounter;
	int ammoShowTicks;
	int idleTicks;
	String pendingMap = null;
	/**
	 * This is the cell index under the player's hitbox centre at the last move. A trigger fires
	 * only when the cell changes.
	 */
	int lastPlayerTile;
	String levelPath;
	boolean levelReady;
	String savedMap;
	String currentMap = " ";
	int nextUid;
	boolean hasSave;
	boolean mapLoading = false;
	int markerX;
	int markerY;
	int spawnOffsetX;
	int spawnOffsetY;
	int originX;
	int originY;
	byte modeByte;
	int spareCounter;
	/**
	 * spawnGroup and spawnInArea record requests here only while pendingCount + 1 <
	 * pendingCapacity, so at most 5 entries are ever stored.
	 */
	int pendingCapacity = 6;
	int[] pendingTypes = new int[pendingCapacity];
	int[] pendingCounts = new int[pendingCapacity];
	int pendingCount;
	int tickCount;
	int floorTile;
	/**
	 * skillData is a table of big-endian 16-bit values. The first entry holds the row count, then
	 * each row has skillColumns entries of skillEntrySize bytes, as readStat indexes them.
	 */
	static byte skillColumns = 10;
	static byte skillEntrySize = 2;
	static byte[] skillData;
	String[] skillNames;
	public static int sharedCounter;
	int saveSlot;
	TextField nameField;
	boolean bannerShown;
	long animTimer = 3000L;
	byte choiceByte = 0;
	int poundKey = 35;
	int[] scoreTable;
	int[] rankTable;
	/**
	 * There is one level per skill row, and all are set to 1 at mission start. computePrice
	 * compounds the base price levelFlags[type] - 1 times.
	 */
	static byte[] levelFlags;
	String levelName;
	int selection = 0;
	int healTicks = 0;
	int step = 1;
	int scrollPos = 0;
	/**
	 * Ammo is counted per weapon lane. Firing lane 0 never decrements its count. Pickups and a
	 * confirmed purchase refill lanes 1 and 2.
	 */
	static int[] ammoCounts = { 10, 0, 0 }; // 弹药数量
	/**
	 * killActor matches an actor's sprite name against this list. Entries 0 to 10 get the lane -4
	 * effect, 0 to 3 also count as kills, 6 and 8 count as buildings, and 11 and 12 only run
	 * onSpriteDestroyed.
	 */
	static String[] destructibleFiles = { "/d1.i", "/d2.i", "/d3.i", "/d4.i", "/w1.i", "/w2.i", "/w3.i",
			"/b1.i", "/b2.i", "/b3.i", "/oil.i", "/m-10.i", "/m-11.i" };
	/**
	 * rangeActorTypes and rangeValues are parallel arrays giving the fire range in tiles for actor
	 * ids in the first array. spawnSprite gives every other id a range of 2.
	 */
	static int[] rangeActorTypes = { 19, 2, 3, 20, 17, 18 };
	static int[] rangeValues = { 2, 2, 4, 4, 8, 10 };
	static int[] countdownSpawnTypes = { 20 };
	/**
	 * Index + 4 is the effectFrames slot, so entry i names the image for type i - 4.
	 */
	static String[] effectFiles = { "/m-4.i", "/m-3.i", "/m-2.i", "/m-1.i", "/m0.i", "/m1.i", "/m2.i", "/m3.i",
			"/m4.i" };
	static byte[] noShadowIds = { 2, 10, 11, 12, 13, 14, 15 };
	/**
	 * The index is the drop type. Types 0 to 2 are animated 16 x 25 frames that applyPickup acts
	 * on, and types 3 and 4 are whole images that killActor chooses for buildings.
	 */
	public static String[] dropFiles = { "/zd1.i", "/zd2.i", "/help.i", "/m-11.i", "/m-10.i" };
	/**
	 * These parallel arrays hold up to MAX_SLOTS dropped items. addDropItem only appends and stops
	 * once slotCount reaches 60. A pickup clears slotUsed but the slot is not handed out again.
	 */
	public static final byte MAX_SLOTS = 60;
	public static int[] slotX = new int[MAX_SLOTS];
	public static int[] slotY = new int[MAX_SLOTS];
	public static boolean[] slotUsed = new boolean[MAX_SLOTS];
	public static byte[] slotType = new byte[MAX_SLOTS];
	public static Image[][] dropImages;
	public static byte[] slotFlag = new byte[MAX_SLOTS];
	public static byte slotCount = 0;
	public static byte[] slotTimer = new byte[MAX_SLOTS];
	/**
	 * loadDropImages sets these sizes per drop type. Visibility and pickup tests use them as the
	 * item's box.
	 */
	public static int[] hitWidths = new int[dropFiles.length];
	public static int[] hitHeights = new int[dropFiles.length];
	GridMenu optionsMenu;
	GridMenu messageMenu;
	GridMenu missionBriefMenu;
	GridMenu charSelectMenu;
	GridMenu missionSelectMenu;
	GridMenu resultMenu;
	/**
	 * SCRIPT_RUNNING means stepScript runs one line per frame. SCRIPT_BUSY means a loader or
	 * message holds the script. SCRIPT_WAIT_INPUT means no script is active, which the trigger,
	 * blocking and death checks require.
	 */
	public static final byte SCRIPT_RUNNING = 3;
	public static final byte SCRIPT_BUSY = 4;
	public static final byte SCRIPT_WAIT_INPUT = 5;
	public static byte bonusType;
	static String[] dialogLines;
	String dialogText;
	/**
	 * dialogText and dialogLine are not read in the code shown here. messageTicks counts
	 * milliseconds against messageTimeout while STATE_MESSAGE is shown.
	 */
	int dialogLine;
	int messageTimeout;
	int messageTicks;
	static String[] messageLines;
	static String[] briefLines;
	boolean menuEnabled = true;
	String banner;
	String emptyText = " ";
	/**
	 * scriptLine indexes the next line of scriptLines to execute. scriptVars holds the ScriptVar
	 * entries made by command '7' and read by conditions.
	 */
	private static int scriptLine;
	private static ObjectList scriptLines;
	public static ObjectList scriptVars;
	public static int scriptState;
	String curScriptName;
	public static byte[] saveBuffer;
	SpriteEffect currentEffect;
	/**
	 * These bounds are in tiles. canMove applies them only to the player, moveViewport clamps
	 * scrolling to them, and script command 'q' sets them. loadLevel resets them to the whole map.
	 */
	public int boundMinX;
	public int boundMinY;
	public int boundMaxX;
	public int boundMaxY;
	/**
	 * 0 means no prompt; 1 is the revive prompt, 3 the weapon purchase and 4 the next-level
	 * purchase. While it is nonzero, paint shows only the prompt. '*' sets smsSend and '#' sets
	 * smsPending, and run acts on both.
	 */
	private int smsState = 0;
	public String smsNumber = "SMS_NUMBER";
	public String codeA = "SMS_CODE_A";
	public String codeB = "SMS_CODE_B";
	public String codeC = "SMS_CODE_C";
	private boolean smsPending = false;
	private boolean smsSend = false;
	private boolean smsQueued = false;
	/**
	 * This is true while runMission steps var.s synchronously, so run does not step the same
	 * script at the same time.
	 */
	boolean scripting;
	/**
	 * Both layers are indexed [x][y] and hold tile numbers starting at 1. A 0 means empty, and
	 * paint fills an empty ground cell with black.
	 */
	byte[][] groundTiles;
	byte[][] upperTiles;
	/**
	 * This is the pixel origin of each 16 x 16 cell of the tileset, in row-major order.
	 */
	public int[] tileOriginX;
	public int[] tileOriginY;
	int tilesetCols;
	int tileValue;

	public GameCanvas() {
		setFullScreenMode(true);
		// 屏幕尺寸
		screenWidth = 176;
		screenHeight = 208;
		try {
			// On first run the store is empty, so both settings are written as on. Later runs read
			// record 1. Any failure leaves settingsBytes as it was.
			RecordStore rs = RecordStore.openRecordStore("ST", true);
			if (rs.getNumRecords() > 0) {
				settingsBytes = rs.getRecord(1);
			} else {
				settingsBytes[1] = settingsBytes[0] = 1;// 默认开，震动音乐
				rs.addRecord(settingsBytes, 0, settingsBytes.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
		}

		GridMenu.listener = this;
		pakArchive = new ResourcePak("/ma.pak", true);
		commonPak = new ResourcePak("/co.pak", true);
		splashImage = pakArchive.loadImage("/s.i");
		gameState = STATE_LOAD;
		frameDelay = 120;
		// gameThread is still null in a new canvas, so every construction starts the frame loop.
		if (gameThread == null) {
			gameThread = new Thread(this);
			gameThread.start();
		}
	}

	public void setVibration(boolean on) {
		if (on) {
			settingsBytes[1] = 1;
		} else {
			settingsBytes[1] = 0;
		}
		saveSettings();
	}

	/**
	 * soundPlayer is created by loadGameResources, which runs before the options menu can be
	 * reached.
	 */
	public void setMusicEnabled(boolean on) {
		if (on) {
			settingsBytes[0] = 1;
			soundPlayer.playAsync(true);
		} else {
			settingsBytes[0] = 0;
			soundPlayer.stopPlayer();
		}
		saveSettings();
	}

	/**
	 * This overwrites record 1, which the constructor created on first run. Failures are ignored,
	 * so the setting then lasts only until exit.
	 */
	private void saveSettings() {
		try {
			RecordStore rs = RecordStore.openRecordStore("ST", true);
			rs.setRecord(1, settingsBytes, 0, settingsBytes.length);
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * 震动
	 */
	public void vibrate() {
		// Vibration is skipped when the setting is off; otherwise the device vibrates for 1000 ms.
		if (settingsBytes[1] == 0) {
			return;
		}
		try {
			GameMidlet.display.vibrate(1000);
		} catch (Exception e) {
		}
	}

	/**
	 * OK with a non-blank name appends a new name record and rebuilds the slot menu. A blank name
	 * returns early and leaves the form on screen. Back, or a completed OK, returns the display to
	 * this canvas.
	 */
	public void commandAction(Command c, Displayable d) {
		if (c == cmd_ok) {
			if (nameField.getString().trim().length() <= 0) {
				return;
			}
			saveName(nameField.getString(), false, 0);
			showSlotMenu();
		}
		GameMidlet.display.setCurrent(this);
	}

	/**
	 * With replace false the name is appended as a new record. With replace true, record index is
	 * overwritten, and record ids start at 1.
	 */
	public void saveName(String name, boolean replace, int index) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(os);
		try {
			RecordStore rs = RecordStore.openRecordStore("RLS", true);
			dos.writeUTF(name);
			byte[] data = os.toByteArray();
			if (!replace) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(index, data, 0, data.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * This switches to /oe.pak, loads the title art and the border tiles used by drawPanel, and
	 * enters STATE_TITLE. It is reached from the splash at frame 10, from resetLevel and from the
	 * mission menu's back key.
	 */
	public void loadGameResources() {
		System.gc();
		pakArchive = new ResourcePak("/oe.pak", true);
		menuImage = pakArchive.loadImage("/m.i");
		adImage = pakArchive.loadImage("/ad.i");
		borderTiles = splitImage(pakArchive.loadImage("/r.i"), 8, 8, -1);
		menuIndex = 0;
		gameState = STATE_TITLE;
		if (soundPlayer == null) {
			soundPlayer = new SoundPlayer("/bg.mid", SoundPlayer.TYPE_MIDI);
		}
		if (settingsBytes[0] == 1) {
			soundPlayer.playAsync(true);
		} else {
			soundPlayer.stopPlayer();
		}
	}

	/**
	 * Returns true only when the message is sent and the connection closes without error. If
	 * Connector.open fails, smssender stays null and the result is false.
	 */
	public boolean sendSms(String num, String body) {
		MessageConnection smssender = null;
		boolean bOK = true;
		try {
			String destination = "sms://" + num;
			smssender = (MessageConnection) Connector.open(destination);
			TextMessage mess = (TextMessage) smssender
					.newMessage(MessageConnection.TEXT_MESSAGE);
			mess.setAddress(destination);
			mess.setPayloadText(body);
			smssender.send(mess);
		} catch (Throwable t) {
			bOK = false;
		}

		if (smssender != null) {
			try {
				smssender.close();
				return bOK;
			} catch (Exception e) {
				return false;
			}
		}
		return false;
	}

	public void run() {
		while (true) {
			long startTime = System.currentTimeMillis();
			// runMission sets scripting while it steps var.s itself; skipping here keeps two
			// threads from advancing the same scriptLine.
			if (!scripting) {
				stepScript();
			}
			// A confirmed weapon purchase sets lane 1 to 10 shots and lane 2 to 5 on success. Both
			// confirm and cancel close the prompt.
			if (smsState == 3) {
				if (smsSend) {
					if (sendSms(smsNumber, codeB + "goodluck")) {
						ammoCounts[1] = 10;
						ammoCounts[2] = 5;
					}
					smsSend = false;
					smsState = 0;
					System.out.println("smsState=3");
				}
				if (smsPending) {
					smsPending = false;
					smsState = 0;
				}
			}
			// On the next-level prompt, a successful send scores the mission and shows the result
			// screen. A failed send or a cancel runs the end script instead.
			if (smsState == 4) {
				if (smsSend) {
					boolean sent = sendSms(smsNumber, codeC + "goodluck");
					smsSend = false;
					smsState = 0;
					if (sent) {
						updateStats();
						computeScore();
						showResult();
					} else {
						playEndMusic();
					}
					System.out.println("smsState=4");
				}
				if (smsPending) {
					smsPending = false;
					smsState = 0;
					playEndMusic();
				}
			}

			// On the revive prompt, a successful send restores health to 100. A failed send or a
			// cancel runs the end script.
			if (smsState == 1) {
				if (smsSend) {
					boolean sent = sendSms(smsNumber, codeA + "goodluck");
					smsSend = false;
					smsState = 0;
					if (sent) {
						player.healthCurrent = 100;
					} else {
						playEndMusic();
					}
					System.out.println(player.healthCurrent
							+ "11111111111111111111111smsState=1");
				}
				if (smsPending) {
					smsPending = false;
					smsState = 0;
					playEndMusic();
				}
			}
			// frameCounter drives the splash delay, the 20-frame banner, the wipe in STATE_BLANK
			// and healing every 12 frames. showText and switchGameState reset it.
			frameCounter++;
			ammoShowTicks++;

			updateClock();
			switch (gameState) {
			case STATE_PLAY:
				if (player.healthCurrent <= 0 && scriptState == SCRIPT_WAIT_INPUT) {
					// This is set again on every frame while health is at or below zero and no
					// script (such as the end script) runs, and paint shows only the prompt while
					// smsState is nonzero.
					smsState = 1;
					System.out.println("++++++++++");
				}
				// The clock is re-enabled every play frame, so it stops only while a menu or
				// script has just cleared timerRunning.
				if (timerShown) {
					timerRunning = true;
				}

				// handleMovementKeys moves the player from the held flags, and
				// handleMovementKeysNow then picks up any drop the player now touches.
				handleMovementKeys();
				handleMovementKeysNow();
				// Every 12th frame adds healTicks health, capped at healthMax by addHealth.
				if (frameCounter % 12 == 0) {
					addHealth(healTicks);
				}

				// Auto-fire waits while a fire key handler is active (drawingHud). Lane 0 spawns a
				// lane 3 effect and a lane 0 effect. Lane 1 spends one shot per burst and, when
				// empty, falls back to lane 0 and fires again through keyPressed. Lane 2 does not
				// repeat.
				if (fireHeld && drawingHud == 0) {
					fireTimer++;
					if (fireTimer >= 200) {
						fireTimer = 0;
					}
					if (fireTimer % 2 == 0) {
						if (player.targetLane == 0) {
							player.targetLane = 3;
							spawnEffect(player);
							player.targetLane = 0;
							spawnEffect(player);
						} else if (player.targetLane == 1) {
							if (ammoCounts[player.targetLane] > 0) {
								spawnEffect(player);
								ammoCounts[player.targetLane]--;
							} else {
								player.targetLane = 0;
								refreshWeaponImage();
								loadWeaponImages();
								keyPressed(KEY_5);
							}
						}
					}
				}
				// Finished effects are removed in place. The i-- keeps the loop on the element
				// that shifted into the freed index.
				for (int i = 0; i < effects.size(); i++) {
					currentEffect = (SpriteEffect) effects.get(i);
					if (!currentEffect.finished && effectsPaused == 0) {
						currentEffect.update();
					} else {
						effects.removeAt(i);
						System.gc();
						i--;
					}
				}
				// Index 0 is the player, so monster loops start at 1. In normal mode only
				// on-screen monsters update, and the active flag also decides which actors paint
				// draws.
				if (sprites.size() > 0) {
					if (!fastMode) {
						for (int i = 1; i < sprites.size(); i++) {
							Actor mon = (Actor) sprites.get(i);
							if (isOnScreen(mon) && removingActor == 0) {
								updateMonster(mon);
								mon.active = true;
							} else {
								mon.active = false;
							}
						}
					} else if (fastMode) {
						for (int i = 1; i < sprites.size(); i++) {
							// removingActor is set while removeActor removes an actor, and monster
							// updates skip that frame.
							if (removingActor == 0) {
								Actor mon = (Actor) sprites.get(i);
								updateMonster(mon);
								mon.active = true;
							}
						}
					}
				}
				break;
			case STATE_MESSAGE:
				// For example, a 5000 ms message at 120 ms per frame closes after 42 frames,
				// because 41 × 120 = 4920 and 42 × 120 = 5040.
				messageTicks += frameDelay;
				if (messageMenu != null) {
					messageMenu.advanceScroll();
				}
				if (messageTicks >= messageTimeout) {
					switchGameState();
				}
				break;
			case STATE_RESULT:
				// The result screen refreshes summaryStats every frame.
				updateStats();
				break;
			case STATE_LOAD:
				// The splash stays for ten frames, about 1.2 s at 120 ms each, before the menu
				// resources load.
				if (frameCounter == 10) {
					splashImage = null;
					loadGameResources();
				}
				break;
			case STATE_TITLE:
			case STATE_MENU:
				repaint();
				serviceRepaints();
				break;
			case STATE_HELP:
				helpMenu.advanceScroll();
				repaint();
				break;
			default:
				break;
			}
			// checkTimeout runs after the state update so an expired countdown starts its script
			// in the same frame.
			checkTimeout();
			repaintNow();
			// This busy-waits with yield until frameDelay has passed. A frame that already ran
			// longer starts the next one at once.
			while (System.currentTimeMillis() - startTime < frameDelay) {
				Thread.yield();
			}
		}
	}

	/**
	 * Sums per-character widths, which wrapText and the centred strings use.
	 */
	public static int stringWidth(String s, Font font) {
		int temp = 0;
		for (int ii = 0; ii < s.length(); ii++) {
			temp += font.charWidth(s.charAt(ii));
		}
		return temp;
	}

	public static void drawImageIfPresent(Graphics g, Image img, int x, int y) {
		if (img != null) {
			// Anchor 20 is Graphics.TOP | Graphics.LEFT.
			g.drawImage(img, x, y, 20);
		}
	}

	/**
	 * Returns a new ARGB image with alpha. ROTATE_90 turns counter-clockwise and swaps width and
	 * height: a 2 x 1 image [A, B] becomes a 1 x 2 column with B above A. ROTATE_270 turns
	 * clockwise, ROTATE_180 reverses the pixel order, and the flips mirror rows or columns. Any
	 * other value, including 0, returns the input image.
	 */
	public static Image rotateImage(Image img, int degree) {
		int iw = img.getWidth();
		int ih = img.getHeight();
		int[] rowPixels = new int[iw];
		int size = iw * ih;
		int[] srcPixels = new int[size];
		int[] destPixels = new int[size];
		switch (degree) {
		case ROTATE_90:
			img.getRGB(srcPixels, 0, iw, 0, 0, iw, ih);
			for (int y = 0; y < ih; y++) {
				for (int x = 0; x < iw; x++) {
					rowPixels[x] = srcPixels[y * iw + x];
				}
				for (int x = 0; x < iw; x++) {
					destPixels[ih * x + y] = rowPixels[iw - x - 1];
				}
			}
			img = Image.createRGBImage(destPixels, ih, iw, true);
			break;
		case ROTATE_180:
			img.getRGB(srcPixels, 0, iw, 0, 0, iw, ih);
			for (int i = 0; i < size; i++) {
				destPixels[size - i - 1] = srcPixels[i];
			}
			img = Image.createRGBImage(destPixels, iw, ih, true);
			break;
		case ROTATE_270:
			img.getRGB(srcPixels, 0, iw, 0, 0, iw, ih);
			for (int y = 0; y < ih; y++) {
				for (int x = 0; x < iw; x++) {
					rowPixels[x] = srcPixels[y * iw + x];
				}
				for (int x = 0; x < iw; x++) {
					destPixels[ih * x + ih - y - 1] = rowPixels[x];
				}
			}
			img = Image.createRGBImage(destPixels, ih, iw, true);
			break;
		// The horizontal flip mirrors each row back into srcPixels, so this case needs no
		// destination buffer.
		case FLIP_HORIZONTAL:
			img.getRGB(srcPixels, 0, iw, 0, 0, iw, ih);
			for (int y = 0; y < ih; y++) {
				for (int x = 0; x < iw; x++) {
					rowPixels[x] = srcPixels[y * iw + x];
				}
				for (int x = 0; x < iw; x++) {
					srcPixels[y * iw + x] = rowPixels[iw - x - 1];
				}
			}
			img = Image.createRGBImage(srcPixels, iw, ih, true);
			break;
		case FLIP_VERTICAL:
			img.getRGB(srcPixels, 0, iw, 0, 0, iw, ih);
			for (int y = 0; y < ih; y++) {
				for (int x = 0; x < iw; x++) {
					rowPixels[x] = srcPixels[y * iw + x];
				}
				for (int x = 0; x < iw; x++) {
					destPixels[(ih - y - 1) * iw + x] = rowPixels[x];
				}
			}
			img = Image.createRGBImage(destPixels, iw, ih, true);
			break;
		default:
			break;
		}
		return img;
	}

	public void drawRotatedImage(Graphics g, Image img, int x, int y,
			int direction) {
		int transform = 0;
		// MIDP transforms rotate clockwise, so ROTATE_90 maps to TRANS_ROT270 and ROTATE_270 to
		// TRANS_ROT90, matching the counter-clockwise turn of rotateImage. FLIP_VERTICAL
		// and any other value draw untransformed.
		switch (direction) {
		case ROTATE_90:
			transform = Sprite.TRANS_ROT270;
			break;
		case ROTATE_180:
			transform = Sprite.TRANS_ROT180;
			break;
		case ROTATE_270:
			transform = Sprite.TRANS_ROT90;
			break;
		case FLIP_HORIZONTAL:
			transform = Sprite.TRANS_MIRROR;
			break;
		default:
			break;
		}
		// A transformed copy is created on every call before drawing at the top-left anchor.
		g.drawImage(Image.createImage(img, 0, 0, img.getWidth(), img.getHeight(),
				transform), x, y, 20);
	}

	/**
	 * The text is drawn in c1 at the four one-pixel offsets and then in c2 on top, giving an
	 * outline.
	 */
	public static void drawOutlinedString(Graphics g, String string,
			int x, int y, int c1, int c2) {
		g.setColor(c1);
		g.drawString(string, x - 1, y, 20);
		g.drawString(string, x + 1, y, 20);
		g.drawString(string, x, y - 1, 20);
		g.drawString(string, x, y + 1, 20);
		g.setColor(c2);
		g.drawString(string, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Cuts frames row by row into floor(width / w) × floor(height / h) images. Pixels exactly
	 * 0xFFF8F8F8 become fully transparent. A member of 0 or more returns a one-element array
	 * holding only that frame; -1 returns every frame.
	 */
	public static Image[] splitImage(Image sourceImage, int w, int h,
			int member) {
		int offset = 0;
		int sourceWidth = sourceImage.getWidth();
		int sourceHeight = sourceImage.getHeight();
		int len = sourceWidth / w * (sourceHeight / h);
		Image[] array = new Image[len];
		int i = 0;
		while (i < len) {
			array[i] = Image.createImage(w, h);
			// offset is -w * i, so drawX and drawY are negative offsets that slide frame i to the
			// origin before drawing. With a 32-pixel-wide source and w = h = 8, frame 1 draws at (-8, 0)
			// and frame 5 at (-8, -8), the second frame of the second row.
			int drawX = offset % sourceWidth;
			int drawY = offset / sourceWidth * h;
			if (member >= 0 && member == i) {
				Image[] tempArray = new Image[1];
				tempArray[0] = Image.createImage(w, h);
				tempArray[0].getGraphics().drawImage(sourceImage, drawX, drawY, 20);
				int[] pixels = new int[w * h];
				tempArray[0].getRGB(pixels, 0, w, 0, 0, w, h);
				for (int j = 0; j < pixels.length; j++) {
					if (pixels[j] == 0xFFF8F8F8) {
						pixels[j] = 0;
					}
				}
				tempArray[0] = Image.createRGBImage(pixels, w, h, true);
				return tempArray;
			}
			array[i].getGraphics().drawImage(sourceImage, drawX, drawY, 20);
			int[] pixels = new int[w * h];
			array[i].getRGB(pixels, 0, w, 0, 0, w, h);
			for (int j = 0; j < pixels.length; j++) {
				if (pixels[j] == 0xFFF8F8F8) {
					pixels[j] = 0;
				}
			}
			array[i] = Image.createRGBImage(pixels, w, h, true);
			i++;
			offset -= w;
		}
		System.gc();
		return array;
	}

	/**
	 * Appending '\n' flushes the last line. A break happens at a newline, which is dropped, or
	 * once the summed width reaches width, when the character that crossed the limit starts the
	 * next line. For example, "ab\ncd" gives "ab" and "cd", and "" gives one empty line.
	 */
	public static String[] wrapText(String text, int width) {
		int lastBreakIndex = 0;
		int lineWidth = 0;
		ObjectList tempList = new ObjectList();
		String textStr = text + '\n';
		for (int i = 0; i < textStr.length(); i++) {
			lineWidth += smallFont.charWidth(textStr.charAt(i));
			if (lineWidth >= width || textStr.charAt(i) == '\n') {
				tempList.add(textStr.substring(lastBreakIndex, i));
				lastBreakIndex = i;
				if (textStr.charAt(i) == '\n') {
					lastBreakIndex++;
				}
				lineWidth = 0;
			}
		}
		String[] result = new String[tempList.size()];
		for (int i = 0; i < tempList.size(); i++) {
			result[i] = (String) tempList.get(i);
		}
		return result;
	}

	/**
	 * Starts a mission. It blanks the screen, loads actor data, a fresh player, HUD art and the
	 * skill table, and clears counters and drop slots. It then loads effect frames, runs var.s
	 * through runMission and, when b is false, queues the mission script, so mission index 0 runs
	 * "/1.s".
	 */
	public void loadGameResourcesFromPak(boolean b) {
		try {
			showText("");
			actorData = pakArchive.loadBytes("/x.spr");
			player = new Actor(0, 0);
			player.kind = Actor.KIND_PLAYER;
			heartImage = pakArchive.loadImage("/hp.i");
			hudIcons = splitImage(commonPak.loadImage("/mImg.i"), 8, 7, -1);
			skillData = pakArchive.loadBytes("/sk.g");
			// The first two bytes of the skill table give the row count as a big-endian 16-bit
			// value.
			skillNames = new String[skillData[0] << 8 | skillData[1] & 0xff];
			fastMode = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		viewY = 0;
		viewX = 0;
		levelFlags = new byte[skillNames.length];
		for (int i = 1; i < skillNames.length; i++) {
			levelFlags[i] = 1;
		}
		levelFlags[0] = 1;
		for (int i = 0; i < killStats.length; i++) {
			killStats[i] = 0;
		}
		for (int i = 0; i < summaryStats.length; i++) {
			summaryStats[i] = 0;
		}
		for (int i = 0; i < MAX_SLOTS; i++) {
			slotX[i] = 0;
			slotY[i] = 0;
			slotUsed[i] = false;
			slotTimer[i] = 0;
			slotFlag[i] = 0;
		}
		slotCount = 0;
		// dropImages is recreated empty so each drop type loads on its first use through
		// loadDropImages.
		dropImages = new Image[dropFiles.length][];
		for (int i = 0; i < dropFiles.length; i++) {
			dropImages[i] = null;
			slotType[i] = 0;
		}
		// effectFrames holds one entry per effectFiles name, indexed by type + 4, so types -4 to 4
		// use slots 0 to 8. It must exist before the loadEffectFrames calls below.
		effectFrames = new Image[effectFiles.length][];
		player.targetLane = 0;
		hours = 0;
		minutes = 0;
		seconds = 0;
		// The HUD weapon icon is frame targetLane of the 16 x 16 sheet /mf.i.
		weaponImage = splitImage(commonPak.loadImage("/mf.i"), 16, 16,
				player.targetLane)[0];
		numberFont = commonPak.loadImage("/num.i");
		showKillCounter = false;
		// Order matters here. loadWeaponImages reads the slot for player.targetLane,
		// loadPlayerFrames reads slot 7 (type 3), loadEnemyFrames reads slots 2
		// and 3 (types -2 and -1), and loadEnemyImages reads slot 4 (type 0). Each slot must be
		// loaded before its reader runs.
		loadEffectFrames(player.targetLane);
		loadWeaponImages();
		loadEffectFrames(3);
		loadPlayerFrames();
		loadEffectFrames(-2);
		loadEffectFrames(-1);
		loadEnemyFrames(new int[] { -2, -1 });
		loadEnemyImages();
		// The blank state is painted before runMission blocks this thread on var.s.
		gameState = STATE_BLANK;
		repaintNow();
		runMission();
		if (!b) {
			runScript(commonPak, "/" + (missionIndex + 1) + ".s");
			scriptState = SCRIPT_RUNNING;
		}
		// The player walks 8 pixels per step. tryMove and spawnBlocks change moveStep only for the
		// length of their own calls.
		player.moveStep = 8;
	}

	/**
	 * The slot name is rewritten from the first space-separated word of levelName. The record
	 * holds unlockedLevel as a byte, then both scoreTotals and all six missionScores as ints, the
	 * order onAction reads. Store "S" + saveSlot gets record 1 replaced or created.
	 */
	public void saveGame() {
		saveName(getSplitPart(levelName, 1, " "), true, saveSlot);
		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(stream);
			out.writeByte(unlockedLevel);
			out.writeInt(scoreTotals[0]);
			out.writeInt(scoreTotals[1]);
			for (int i = 0; i < missionScores.length; i++) {
				out.writeInt(missionScores[i]);
			}
			RecordStore rs = RecordStore.openRecordStore("S" + saveSlot, true);
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, stream.toByteArray(), 0,
						stream.toByteArray().length);
			} else {
				rs.addRecord(stream.toByteArray(), 0,
						stream.toByteArray().length);
			}
			out.close();
			rs.closeRecordStore();
		} catch (Exception e) {
		}
		showMessage(savingText, 5000, false);
	}

	/**
	 * This also empties sprites, so the player must be added again; loadLevel does that.
	 */
	public static void clearImageCache() {
		sprites.clearAll();
		imageCacheNames = null;
		imageCache = null;
		System.gc();
		imageCacheNames = new String[imageCacheSize];
		imageCache = new Image[imageCacheSize][1];
		imageCacheCount = 0;
	}

	/**
	 * The lookup compares names in a linear scan. On a miss the image is loaded, split into w x h
	 * frames and appended in the next slot.
	 */
	public static Image[] getCachedImages(ResourcePak pak, String name, int w,
			int h) {
		int imageIndex = -1;
		for (int i = 0; i < imageCacheCount; i++) {
			if (name.compareTo(imageCacheNames[i]) == 0) {
				imageIndex = i;
				break;
			}
		}
		if (imageIndex == -1) {
			imageCacheNames[imageCacheCount] = name;
			imageCache[imageCacheCount] = splitImage(pak.loadImage(name), w, h,
					-1);
			imageCacheCount++;
			return imageCache[imageCacheCount - 1];
		}
		return imageCache[imageIndex];
	}

	/**
	 * Opening with create set to true makes an empty store when none exists. Only a store with at
	 * least one record counts as present.
	 */
	private boolean recordStoreExists(String name) {
		try {
			RecordStore rs = RecordStore.openRecordStore(name, true);
			int records = rs.getNumRecords();
			rs.closeRecordStore();
			if (records <= 0) {
				return false;
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public int parseIntValue(String value) {
		return parseInt(value);
	}

	public String intToString(int value) {
		return String.valueOf(value);
	}

	/**
	 * The screen blanks and the map name is recorded even when it is already current, but then the
	 * archive is kept. resetLevel sets currentMap to " " so the next call always reloads.
	 */
	public void loadMap(String name) {
		gameState = STATE_BLANK;
		mapLoading = true;
		pendingMap = name;
		if (currentMap.compareTo(name) == 0) {
			return;
		}
		releaseLevelImage();
		clearImageCache();
		pakArchive = null;
		System.gc();
		currentMap = name;
		pakArchive = new ResourcePak(name, true);
	}

	public final int getViewColumn() {
		if (tileWidth <= 0) {
			return 0;
		}
		return Math.abs(viewX) / tileWidth;
	}

	public final int getViewRow() {
		if (tileHeight <= 0) {
			return 0;
		}
		return Math.abs(viewY) / tileHeight;
	}

	/**
	 * One extra column is drawn unless the map's right edge sits exactly on the screen edge. For
	 * example, with 16-pixel tiles and 11 view columns, a 20-column map at viewX -144 ends at 320
	 * - 144 = 176, so 11 columns are drawn.
	 */
	public final int getMaxColumn() {
		if (mapWidth * tileWidth + viewX == screenWidth) {
			return viewCols;
		}
		return viewCols + 1;
	}

	public final int getMaxRow() {
		if (mapHeight * tileHeight + viewY == screenHeight) {
			return viewRows;
		}
		return viewRows + 1;
	}

	public final byte getTile(int x, int y, int layer) {
		return getTile(mapWidth * y + x, layer);
	}

	/**
	 * The +4 skips the header and Math.abs strips the blocking sign. For example, cell (3, 2) on a
	 * 20-wide map is offset 43, and its ground byte sits at 43 * 2 + 4 = 90.
	 */
	public final byte getTile(int offset, int layer) {
		return (byte) Math.abs(mapData[offset * 2 + layer + 4]);
	}

	public byte readByte() {
		byte val = mapData[offset];
		offset++;
		return val;
	}

	public void readBytes(byte[] buffer) {
		for (int i = 0; i < buffer.length; i++) {
			buffer[i] = mapData[offset];
			offset++;
		}
	}

	/**
	 * Parses a stage from the current archive: header, both tile layers, the trigger table and the
	 * floor tile. It then loads the tileset and precomputes cell origins. The script stays BUSY
	 * while it runs, and bounds and view reset to cover the whole map.
	 */
	public boolean loadLevel(String stageName, String tilesetName) {
		scriptState = SCRIPT_BUSY;
		viewY = 0;
		viewX = 0;
		prevScriptName = curScriptName;
		tileNames = null;
		clearImageCache();
		System.gc();
		nextUid = 0;
		// clearImageCache has just emptied sprites, so the player lands at index 0.
		sprites.add(player);
		player.reset();
		offset = 0;
		mapData = pakArchive.loadBytes(stageName);
		mapWidth = readByte();
		mapHeight = readByte();
		tileWidth = readByte();
		tileHeight = readByte();
		groundTiles = new byte[mapWidth][mapHeight];
		upperTiles = new byte[mapWidth][mapHeight];
		for (int mapY = 0; mapY < mapHeight; mapY++) {
			for (int mapX = 0; mapX < mapWidth; mapX++) {
				groundTiles[mapX][mapY] = (byte) Math.abs(mapData[offset]);
				offset++;
				upperTiles[mapX][mapY] = (byte) Math.abs(mapData[offset]);
				offset++;
			}
		}
		byte tileCount = readByte();
		tileNames = new String[tileCount];
		tileIds = new int[tileCount];
		// Each trigger record is a big-endian 16-bit cell index, a one-byte name length and that
		// many name bytes.
		for (int i = 0; i < tileCount; i++) {
			int id = readByte() << 8 | readByte() & 0xff;
			byte sz = readByte();
			tileIds[i] = id;
			String temp = new String(mapData, offset, sz);
			offset += sz;
			tileNames[i] = temp;
		}
		floorTile = readByte();
		loadTileImage(tilesetName);
		// The tileset is cut into 16-pixel cells whatever tileWidth says. A 128 x 64 image gives 8
		// columns and 4 rows, and tile 10 then comes from (16, 16).
		int xx = tileset.getWidth() >> 4;
		int yy = tileset.getHeight() >> 4;
		tilesetCols = xx;
		int count = xx * yy;
		tileOriginX = new int[count];
		tileOriginY = new int[count];
		for (int k = 0; k < yy; k++) {
			for (int m = 0; m < xx; m++) {
				tileOriginX[k * xx + m] = m << 4;
				tileOriginY[k * xx + m] = k << 4;
			}
		}
		levelPath = tilesetName;
		viewCols = screenWidth / tileWidth;
		viewRows = screenHeight / tileHeight;
		scriptState = SCRIPT_RUNNING;
		boundMinY = 0;
		boundMinX = 0;
		boundMaxX = mapWidth;
		boundMaxY = mapHeight;
		return true;
	}

	public void releaseLevelImage() {
		effects.clearAll();
		tileset = null;
		System.gc();
	}

	/**
	 * When the current archive returns null for the name, the common archive is tried.
	 */
	public void loadTileImage(String name) {
		releaseLevelImage();
		Image image = pakArchive.loadImage(name);
		if (image == null) {
			image = commonPak.loadImage(name);
		}
		tileset = image;
		System.gc();
	}

	/**
	 * Entries with a null name are skipped, so a trigger cleared by clearTileText no longer
	 * matches.
	 */
	public int findMessageIndex(int id) {
		for (int i = 0; i < tileIds.length; i++) {
			if (id == tileIds[i] && tileNames[i] != null) {
				return i;
			}
		}
		return -1;
	}

	public static boolean isFireKey(int key) {
		if (key != KEY_SOFT_RIGHT && key != KEY_5 && key != KEY_SELECT) {
			return false;
		}
		return true;
	}

	/**
	 * 键盘按下
	 */
	public void keyPressed(int keycode) {
		int key = Math.abs(keycode);
		// Keys that arrive while a handler or loader holds inputBusy are dropped rather than
		// queued.
		if (inputBusy) {
			return;
		}
		// '#' during any purchase prompt marks a cancel for run to act on. The state switch below
		// still sees the key.
		if (key == KEY_POUND && (smsState == 3 || smsState == 1 || smsState == 4)) {
			smsPending = true;
		}

		switch (gameState) {
		case STATE_PLAY:
			switch (key) {
			case ACTION_UP:
			case KEY_2:
				downKey = true;
				break;
			case ACTION_LEFT:
			case KEY_4:
				rightKey = true;
				break;
			case ACTION_RIGHT:
			case KEY_6:
				leftKey = true;
				break;
			case ACTION_DOWN:
			case KEY_8:
				upKey = true;
				break;
			// Fire holds inputBusy and, for lanes 0 and 1, drawingHud for the whole handler, so
			// auto-fire and reentrant keys wait. Both flags are cleared on every return path
			// shown.
			case KEY_SELECT:
			case KEY_5:
				inputBusy = true;
				if (player.targetLane == 0 || player.targetLane == 1) {
					drawingHud = 1;
				}
				if (player.hurtFlag == 0) {
					// Melee comes first. If an actor, not a tile, is in the way, it loses half of
					// player.attack in health and nothing is fired.
					if (!canMove(player) && !blockedByTile) {
						Actor sprite = getSpriteByUid(blockerUid);
						if (sprite != null) {
							sprite.healthCurrent -= player.attack / 2;
							if (sprite.attack > 0) {
								sprite.clearTimer();
							}
							if (sprite.healthCurrent <= 0) {
								killActor(sprite, sprite.uid);
							}
							inputBusy = false;
							return;
						}
					}
					// Lane 0 first spawns a lane 3 effect. Lanes above 0 need ammo: they enter the
					// hit state for readStat(lane, 9), spawn a shot and spend one round, and lane
					// 1 also starts auto-fire.
					if (player.targetLane >= 0
							&& ammoCounts[player.targetLane] >= 0) {
						if (player.targetLane == 0) {
							player.targetLane = 3;
							spawnEffect(player);
							player.targetLane = 0;
						}
						if (player.targetLane > 0) {
							if (ammoCounts[player.targetLane] > 0) {
								player.setState(Actor.STATE_HIT,
										readStat(player.targetLane, 9));
								spawnEffect(player);
								ammoCounts[player.targetLane]--;
								if (player.targetLane == 1) {
									fireHeld = true;
								}
							} else {
								// With no ammo left the weapon drops to lane 0. inputBusy is
								// cleared first so the recursive keyPressed is not ignored.
								player.targetLane = 0;
								refreshWeaponImage();
								loadWeaponImages();
								inputBusy = false;
								keyPressed(KEY_5);
							}
						} else if (player.targetLane == 0) {
							// Lane 0 never spends ammo. It spawns its shot and starts auto-fire.
							player.setState(Actor.STATE_HIT,
									readStat(player.targetLane, 9));
							spawnEffect(player);
							fireHeld = true;
						}
					}
				}
				drawingHud = 0;
				inputBusy = false;
				return;
			// The soft key opens the options menu and pauses the clock. The labels are copied so
			// updateMenuLabels can write the on/off text without changing settingsItems.
			case KEY_SOFT_LEFT: {
				timerRunning = false;
				String[] items = new String[settingsItems.length];
				for (int i = 0; i < settingsItems.length; i++) {
					items[i] = settingsItems[i];
				}
				optionsMenu = new GridMenu(null, items, 22, 12,
						settingsItems.length, 1, 75);
				updateMenuLabels();
				optionsMenu.centerY();
				optionsMenu.centerX();
				optionsMenu.wrapTitle();
				optionsMenu.focus();
				optionsMenu.setVisible(true);
				gameState = STATE_OPTIONS;
				break;
			}
			// The mission text is wrapted to screenWidth - 40 pixels and shown in a non-selectable
			// menu; the soft key returns to play.
			case KEY_SOFT_RIGHT: {
				timerRunning = false;
				String[] lines = wrapText(currentMissionLabel + "\n" + missionText,
						screenWidth - 40);
				missionBriefMenu = new GridMenu(null, lines, 4, 4, lines.length,
						1, screenWidth - 30);
				missionBriefMenu.centerX();
				missionBriefMenu.centerY();
				missionBriefMenu.enabled = false;
				gameState = STATE_BRIEF;
				break;
			}
			// '#' opens the weapon purchase prompt unless the revive or next-level prompt is
			// already up.
			case KEY_POUND:
				if (smsState != 1 && smsState != 4) {
					smsQueued = true;
					smsState = 3;
				}
				break;
			// Outside a prompt, '*' cycles the weapon lane, reloads its icon and makes sure its
			// effect frames and rotations are loaded. During a prompt it confirms, and run sends
			// the message on the next frame.
			case KEY_STAR:
				if (smsState != 1 && smsState != 3 && smsState != 4) {
					drawingHud = 1;
					player.targetLane++;
					if (player.targetLane >= maxWeapons) {
						player.targetLane = 0;
					}
					refreshWeaponImage();
					drawingHud = 0;
					loadEffectFrames(player.targetLane);
					loadWeaponImages();
				} else {
					smsSend = true;
				}
				break;
			// Corner keys set two flags, which handleMovementKeys turns into a diagonal.
			case KEY_1:
				downKey = true;
				rightKey = true;
				break;
			case KEY_3:
				downKey = true;
				leftKey = true;
				break;
			case KEY_7:
				upKey = true;
				rightKey = true;
				break;
			case KEY_9:
				upKey = true;
				leftKey = true;
				break;
			default:
				break;
			}
			// Drops are checked right away so a pickup does not wait for the next frame.
			handleMovementKeysNow();
			idleTicks = 0;
			inputBusy = false;
			break;
		case STATE_PAUSE:
			timerRunning = false;
			scriptState = SCRIPT_RUNNING;
			gameState = STATE_PLAY;
			break;
		// The menu moves its cursor first, so missionIndex already reflects this key. Selecting a
		// locked mission, above unlockedLevel, does nothing.
		case STATE_MISSION_SELECT:
			missionSelectMenu.onKey(key);
			missionIndex = missionSelectMenu.getCursor();
			switch (key) {
			case KEY_SELECT:
			case KEY_SOFT_RIGHT:
			case KEY_5:
				if (missionIndex > unlockedLevel) {
					break;
				}
				// Menu art and menus are released before the mission resources load. Afterwards
				// the state is STATE_SAVING, which run and paint skip, until a later state change.
				if (menuImage != null) {
					menuImage = null;
				}
				if (mainMenu != null) {
					mainMenu = null;
				}
				if (charSelectMenu != null) {
					charSelectMenu = null;
				}
				missionSelectMenu = null;
				System.gc();
				loadGameResourcesFromPak(false);
				gameState = STATE_SAVING;
				break;
			case KEY_SOFT_LEFT:
				// After a result screen the back key returns to the title. Otherwise it returns to
				// character selection.
				if (resumeFlag) {
					resumeFlag = false;
					missionSelectMenu = null;
					System.gc();
					loadGameResources();
					return;
				}
				missionSelectMenu = null;
				gameState = STATE_CHAR;
				break;
			default:
				break;
			}
			break;
		case STATE_RESULT:
			resultMenu.onKey(key);
			break;
		case STATE_OPTIONS:
			optionsMenu.onKey(key);
			if (key == KEY_SOFT_LEFT) {
				optionsMenu = null;
				gameState = STATE_PLAY;
			}
			break;
		case STATE_CHAR:
			charSelectMenu.onKey(key);
			if (key == KEY_SOFT_LEFT) {
				charSelectMenu = null;
				gameState = STATE_MENU;
			}
			break;
		case STATE_BRIEF:
			missionBriefMenu.onKey(key);
			if (key == KEY_SOFT_LEFT) {
				missionBriefMenu = null;
				gameState = STATE_PLAY;
			}
			break;
		// Any key on the title builds the main menu and enters it.
		case STATE_TITLE:
			mainMenu = new GridMenu(null, mainMenuItems, 23, 22,
					mainMenuItems.length, 1, 82);
			mainMenu.align = 1;
			mainMenu.centerY();
			mainMenu.hideEmpty = true;
			mainMenu.wrapTitle();
			mainMenu.focus();
			gameState = STATE_MENU;
			repaint();
			break;
		case STATE_HELP:
			helpMenu.onKey(key);
			// Fire keys return focus to the main menu but keep helpMenu. The soft key also drops
			// it.
			if (isFireKey(key)) {
				mainMenu.focus();
				gameState = STATE_MENU;
			}
			if (key == KEY_SOFT_LEFT) {
				helpMenu = null;
				gameState = STATE_MENU;
			}
			repaint();
			break;
		case STATE_MENU:
			mainMenu.onKey(key);
			menuIndex = mainMenu.getCursor();
			switch (key) {
			case KEY_SELECT:
			case KEY_SOFT_RIGHT:
			case KEY_5:
				switch (menuIndex) {
				// Start opens the character slot menu. Help and About wrap their text into a
				// scrolling frameless menu, and Exit ends the MIDlet.
				case 0:
					showSlotMenu();
					gameState = STATE_CHAR;
					break;
				case 1:
				case 2: {
					String[] temp = wrapText(helpTexts[menuIndex - 1],
							screenWidth - 20);
					helpMenu = new GridMenu(null, temp, -2, 5, 10, 1,
							screenWidth);
					helpMenu.enabled = false;
					helpMenu.textColor = COLOR_WHITE;
					helpMenu.drawFrame = false;
					helpMenu.clipEnabled = true;
					gameState = STATE_HELP;
					break;
				}
				case 3:
					GameMidlet.exit();
					break;
				default:
					break;
				}
				repaint();
				serviceRepaints();
				break;
			case KEY_SOFT_LEFT:
				gameState = STATE_TITLE;
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Entry 0 is always "new character". Entry i + 1 is the name in record i + 1 of "RLS", so a
	 * menu cursor equals the record id, and saveGame and saveName address the same slot through
	 * saveSlot. At most four rows show at once.
	 */
	private void showSlotMenu() {
		String[] labels = new String[1];
		labels[0] = newCharLabel;
		try {
			RecordStore rs = RecordStore.openRecordStore("RLS", true);
			if (rs.getNumRecords() > 0) {
				labels = new String[rs.getNumRecords() + 1];
				labels[0] = newCharLabel;
				for (int i = 0; i < rs.getNumRecords(); i++) {
					byte[] data = rs.getRecord(i + 1);
					ByteArrayInputStream stream = new ByteArrayInputStream(
							data);
					labels[i + 1] = new DataInputStream(stream).readUTF();
				}
			}
			rs.closeRecordStore();
		} catch (Exception e) {
		}
		int l = labels.length;
		if (l > 4) {
			l = 4;
		}
		charSelectMenu = new GridMenu(selectCharLabel, labels, 0, 0, l,
				1, screenWidth - 40);
		charSelectMenu.align = 1;
		charSelectMenu.centerY();
		charSelectMenu.wrapTitle();
		charSelectMenu.focus();
	}

	/**
	 * Missions up to unlockedLevel are enabled.
	 */
	public void showMissionMenu() {
		String[] labels = new String[missionNumbers.length];
		for (int i = 0; i < missionNumbers.length; i++) {
			labels[i] = missionLabel + missionNumbers[i];
		}
		missionSelectMenu = new GridMenu(missionSelect, labels, 23, 10, 4, 1,
				screenWidth - 40);
		missionSelectMenu.centerX();
		missionSelectMenu.centerY();
		missionSelectMenu.wrapTitle();
		missionSelectMenu.focus();
		missionSelectMenu.enabledCount = unlockedLevel;
		// Pressing down missionIndex + 1 times leaves the cursor on the mission after the last one
		// played; after mission 0 it rests on 1.
		if (restoreCursor) {
			for (int i = 0; i <= missionIndex; i++) {
				missionSelectMenu.onKey(ACTION_DOWN);
			}
		}
	}

	/**
	 * Any release clears every direction flag and fire, so releasing one of two held keys also
	 * stops the other.
	 */
	protected void keyReleased(int keycode) {
		fireHeld = false;
		releasedFlag = false;
		leftKey = false;
		rightKey = false;
		upKey = false;
		downKey = false;
		idleKey = false;
	}

	private int randomScaled(int base, int scale, int diff) {
		return Math.abs(base * (scale + random.nextInt() % diff) / 100);
	}

	/**
	 * At or below zero health, clamps it to 0 and spawns the lane -4 effect, then restores the
	 * weapon lane.
	 */
	public void checkPlayerDeathNow() {
		// status becomes 1 on every call, whatever the player's health.
		player.status = 1;
		if (player.healthCurrent <= 0) {
			drawingHud = 1;
			player.healthCurrent = 0;
			int attackLane = player.targetLane;
			player.targetLane = -4;
			spawnEffect(player);
			player.targetLane = attackLane;
			playerDied = true;
			drawingHud = 0;
		}
	}

	/**
	 * This is static so the SMS paths in run can call it. It runs "/endM.s", from the common
	 * archive when the current one lacks it.
	 */
	public static void playEndMusic() {
		playerDied = false;
		GameMidlet.gameCanvas.runScript(commonPak, "/endM.s");
	}

	/**
	 * The effect starts at the actor's frame centre. Callers set actor.targetLane before calling
	 * to choose the effect, as the fire and death code does.
	 */
	public SpriteEffect spawnEffect(Actor actor) {
		SpriteEffect effect = new SpriteEffect((byte) 0, actor, this,
				actor.posX + actor.frameWidth / 2, actor.posY + actor.frameHeight / 2);
		effects.add(effect);
		return effect;
	}

	/**
	 * Finds the sprite's index in destructibleFiles to pick the death effect, kill counters and
	 * drop type. An unmatched name keeps type index 0 but still gets an effect, the destroy
	 * callback and removal. Entries 11 and 12 skip the effect and are not removed here.
	 */
	public void killActor(Actor actor, int uid) {
		if (actor == null) {
			return;
		}
		int typeIndex = 0;
		String name = actor.spriteName;
		int i = 0;
		while (i < destructibleFiles.length) {
			if (name.compareTo(destructibleFiles[i]) != 0) {
				i++;
				continue;
			}
			if (i >= 0 && i <= 10) {
				actor.targetLane = -4;
			} else if (i >= 11 && i <= 12) {
				if (actor != null) {
					onSpriteDestroyed(actor);
				}
				player.hurtFlag = 0;
				return;
			}
			if (i >= 0 && i <= 3) {
				killStats[0]++;
			}
			typeIndex = i;
			break;
		}
		actor.setFacing(1);
		SpriteEffect effect = spawnEffect(actor);
		effect.endTarget = actor;
		// A drop happens when abs(nextInt % 20) is at most 5, 6 of 20 values. The second roll
		// picks type 0 for 0 to 2, type 1 for 3 to 6 and type 2 for 7 to 9.
		if (Math.abs(random.nextInt() % 20) <= 5) {
			int r = Math.abs(random.nextInt() % 10);
			if (r <= 2) {
				effect.dropType = 0;
			} else if (r <= 6) {
				effect.dropType = 1;
			} else {
				effect.dropType = 2;
			}
		}
		// Building sprites override the drop: entry 6 gives type 3 and entry 8 gives type 4. Both
		// also count in killStats[1].
		if (actor.spriteName.compareTo(destructibleFiles[6]) == 0
				|| actor.spriteName.compareTo(destructibleFiles[8]) == 0) {
			if (typeIndex >= 4 && typeIndex <= 6) {
				effect.dropType = 3;
			}
			if (typeIndex >= 7 && typeIndex <= 9) {
				effect.dropType = 4;
			}
			effect.endTarget = actor;
			killStats[1]++;
		}
		if (actor != null) {
			onSpriteDestroyed(actor);
		}
		player.hurtFlag = 0;
		removeActor(uid);
	}

	/**
	 * Places a drop of the given type at the sprite's position and loads that type's images on
	 * first use. Nothing is added once all 60 slots have been handed out.
	 */
	public void addDropItem(Actor sprite, byte type) {
		if (sprite == null) {
			return;
		}
		byte i = slotCount;
		if (i >= MAX_SLOTS) {
			return;
		}
		loadDropImages(type);
		slotX[i] = sprite.posX;
		slotY[i] = sprite.posY;
		slotType[i] = type;
		slotUsed[i] = true;
		slotCount++;
	}

	/**
	 * Each row has skillColumns entries of two bytes, and the + 1 skips the header entry. For
	 * example, readStat(1, 9) reads bytes 40 and 41: 1*10*2 + 9*2 + 2 = 40.
	 */
	public static int readStat(int type, int stat) {
		int index = type * skillColumns * skillEntrySize + stat * skillEntrySize
				+ 1 * skillEntrySize;
		return skillData[index] << 8 | skillData[index + 1] & 0xff;
	}

	public void onAction(Object source, int action, int item) {
		// "Next" on the result screen saves progress and returns to mission selection. "Exit"
		// unloads the level and goes back to the title.
		if (source == resultMenu) {
			switch (item) {
			case 0:
				recordScore();
				clearAllOverlays();
				break;
			case 1:
				resetLevel();
				break;
			default:
				break;
			}
			resultMenu = null;
			System.gc();
		} else if (source == optionsMenu) {
			switch (item) {
			case 0:
				showMessage(exitingText, 5000, false);
				repaintNow();
				resetLevel();
				break;
			// Each toggle flips its setting, saves it, and rewrites the menu labels so the on/off
			// text follows.
			case 1: // 音效
				if (settingsBytes[0] == 1) {
					setMusicEnabled(false);
				} else {
					setMusicEnabled(true);
				}
				updateMenuLabels();
				break;
			case 2: // 震动
				if (settingsBytes[1] == 1) {
					setVibration(false);
				} else {
					setVibration(true);
				}
				updateMenuLabels();
				break;
			case 3: // 返回游戏
				optionsMenu = null;
				gameState = STATE_PLAY;
				break;
			default:
				break;
			}
		} else if (source == charSelectMenu) {
			// Row 0 opens a name form limited to five characters. Any other row loads save store
			// "S" + row if it has a record, or starts fresh with rank 1 and zero scores, then
			// shows mission selection.
			if (charSelectMenu.getCursor() == 0) {
				Form nickname = new Form(newCharLabel);
				nameField = new TextField(enterNameText, "", 5, 0);
				nickname.append(nameField);
				nickname.addCommand(cmd_ok);
				nickname.addCommand(cmd_back);
				nickname.setCommandListener(this);
				GameMidlet.display.setCurrent(nickname);
			} else {
				saveSlot = charSelectMenu.getCursor();
				hasSave = recordStoreExists("S" + saveSlot);
				if (hasSave) {
					try {
						RecordStore rs = RecordStore.openRecordStore("S"
								+ saveSlot, true);
						if (rs.getNumRecords() <= 0) {
							scriptState = SCRIPT_RUNNING;
							rs.closeRecordStore();
							return;
						}
						byte[] data = rs.getRecord(1);
						ByteArrayInputStream stream = new ByteArrayInputStream(
								data);
						DataInputStream in = new DataInputStream(stream);
						unlockedLevel = in.readByte();
						scoreTotals[0] = in.readInt();
						scoreTotals[1] = in.readInt();
						for (int i = 0; i < missionScores.length; i++) {
							missionScores[i] = in.readInt();
						}
						rs.closeRecordStore();
					} catch (Exception e) {
					}
				} else {
					unlockedLevel = 0;
					scoreTotals[0] = 0;
					scoreTotals[1] = 1;
					for (int i = 0; i < missionScores.length; i++) {
						missionScores[i] = 0;
					}
				}
				levelName = charSelectMenu.labels[saveSlot];
				showMissionMenu();
				gameState = STATE_MISSION_SELECT;
			}
		}
	}

	/**
	 * The base price grows by readStat(type, 7) percent for each level above 1. With base 100,
	 * growth 10 and level 3: 100 → 110 → 121.
	 */
	public int computePrice(int type) {
		int price = readStat(type, 6);
		for (int i = 1; i < levelFlags[type]; i++) {
			price = price * (100 + readStat(type, 7)) / 100;
		}
		return price;
	}

	public void addHealth(int gain) {
		player.healthCurrent += gain;
		if (player.healthCurrent > player.healthMax) {
			player.healthCurrent = player.healthMax;
		}
	}

	public void addPower(int gain) {
		player.power += gain;
		if (player.power > player.maxPower) {
			player.power = player.maxPower;
		}
	}

	public void repaintNow() {
		repaint();
		serviceRepaints();
	}

	public void repaintRegion(int x, int y, int width, int height) {
		repaint(x, y, width, height);
		serviceRepaints();
	}

	/**
	 * Diagonal pairs are tested before single flags, so two held keys give one diagonal move. The
	 * player's state updates whether or not it moved.
	 */
	public void handleMovementKeys() {
		if (downKey && rightKey) {
			movePlayer(DOWN_RIGHT);
		} else if (downKey && leftKey) {
			movePlayer(DOWN_LEFT);
		} else if (upKey && rightKey) {
			movePlayer(UP_RIGHT);
		} else if (upKey && leftKey) {
			movePlayer(UP_LEFT);
		} else if (upKey) {
			movePlayer(UP);
		} else if (downKey) {
			movePlayer(DOWN);
		} else if (leftKey) {
			movePlayer(LEFT);
		} else if (rightKey) {
			movePlayer(RIGHT);
		} else if (idleKey) {
			idleTicks++;
		}
		player.updateState();
	}

	/**
	 * Returns true only when canMove reports another actor in the way with a positive
	 * blockerUid.
	 */
	public boolean updateMonster(Actor sprite) {
		if (sprite == null) {
			return false;
		}
		sprite.updateState();
		if (!sprite.visible) {
			return false;
		}
		// Distances are in whole tiles. fireRange is set in spawnSprite.
		int dx = Math.abs(sprite.posX - player.posX) / tileWidth;
		int dy = Math.abs(sprite.posY - player.posY) / tileHeight;
		byte old = sprite.facing;
		if (fastMode) {
			// In fast mode the first actor with id 8, 9 or 10 sets the facing. The distances dx
			// and dy are still measured from the player.
			for (int i = 1; i < sprites.size(); i++) {
				Actor tmp = (Actor) sprites.get(i);
				if (gameState == STATE_PLAY
						&& (tmp.actorId == 8 || tmp.actorId == 9 || tmp.actorId == 10)) {
					if (dx <= sprite.fireRange && dx > 0) {
						if (sprite.posX > tmp.posX) {
							sprite.setFacing(LEFT);
						} else if (sprite.posX < tmp.posX) {
							sprite.setFacing(RIGHT);
						}
						// nextInt() % 5 ranges from -4 to 4, so == 1 holds about one time in ten.
						if (random.nextInt() % 5 == 1) {
							sprite.setState(Actor.STATE_HIT, 2000 - sprite.attack * 2);
						}
						break;
					}
					if (dy <= sprite.fireRange && dy > 0) {
						if (sprite.posY > tmp.posY) {
							sprite.setFacing(UP);
						} else if (sprite.posY < tmp.posY) {
							sprite.setFacing(DOWN);
						}
						if (random.nextInt() % 5 == 1) {
							sprite.setState(Actor.STATE_HIT, 1000);
						}
					}
					break;
				}
			}
		} else if (dx <= sprite.fireRange && dx > 0) {
			if (sprite.posX > player.posX) {
				sprite.setFacing(LEFT);
			} else if (sprite.posX < player.posX) {
				sprite.setFacing(RIGHT);
			}
			if (random.nextInt() % 5 == 1) {
				sprite.setState(Actor.STATE_HIT, 2000 - sprite.attack * 2);
			}
		} else if (dy <= sprite.fireRange && dy > 0) {
			if (sprite.posY > player.posY) {
				sprite.setFacing(UP);
			} else if (sprite.posY < player.posY) {
				sprite.setFacing(DOWN);
			}
			if (random.nextInt() % 5 == 1) {
				sprite.setState(Actor.STATE_HIT, 1000);
			}
		}

		// Blocked by another actor with a positive uid, the monster may attack and stays put.
		// Blocked otherwise, it turns at random and steps only if the new facing is free.
		if (!canMove(sprite)) {
			if (!blockedByTile && blockedByActor) {
				if (blockerUid > 0) {
					if (random.nextInt() % 5 == 1) {
						sprite.setState(Actor.STATE_HIT, 500);
					}
					return true;
				}
				sprite.facing = old;
				randomTurn(sprite, 1);
				return false;
			}
			randomTurn(sprite, 1);
			if (canMove(sprite)) {
				moveSpriteStep(sprite);
			}
		} else {
			moveSpriteStep(sprite);
		}
		// About one call in 30 also picks a new random facing, so wandering monsters change course
		// now and then.
		if (sprite.visible) {
			randomTurn(sprite, 30);
		}
		return false;
	}

	/**
	 * The script resumes, and the state returns to what showMessage interrupted. Returning to
	 * STATE_BLANK restarts the wipe at frame 0.
	 */
	private void switchGameState() {
		messageTicks = 0;
		messageMenu = null;
		scriptState = SCRIPT_RUNNING;
		if (gameState == returnState) {
			gameState = STATE_PLAY;
		} else {
			gameState = returnState;
		}
		if (gameState == STATE_BLANK) {
			frameCounter = 0;
		}
		repaintNow();
	}

	protected void paint(Graphics g) {
		// Any nonzero smsState replaces the whole screen with its prompt until run resets it to 0.
		switch (smsState) {
		case 0:
			g.setFont(smallFont);
			switch (gameState) {
			case STATE_PLAY:
			case STATE_OPTIONS:
				if (gameState == STATE_PLAY) {
					timerRunning = true;
				}
				try {
					// Nothing is drawn before a level has set the tile size.
					if (tileWidth != 0 && tileHeight != 0 && gameState != STATE_BLANK) {
						animTimer += frameDelay;
						g.setColor(0);
						g.fillRect(0, 0, screenWidth, screenHeight);
						// These are the first visible tile row and column. One extra row and
						// column are drawn so partly scrolled tiles at the edges are covered.
						int screenTop = -viewY / tileHeight;
						int screenLeft = -viewX / tileWidth;
						int rows = viewRows + 1;
						int cols = viewCols + 1;
						int bottom = screenTop + rows;
						int right = screenLeft + cols;
						for (int y = screenTop; y < bottom; y++) {
							if (y < mapHeight && y >= 0) {
								for (int x = screenLeft; x < right; x++) {
									if (x >= 0 && x < mapWidth) {
										tileValue = groundTiles[x][y];
										if (tileValue != 0) {
											// Tile numbers start at 1 in the tileset. Cell
											// positions use << 4, so this drawing assumes 16-pixel
											// tiles.
											int c = (tileValue - 1) % tilesetCols << 4;
											int r = (tileValue - 1) / tilesetCols << 4;
											g.drawRegion(tileset, c, r, tileWidth,
													tileHeight, 0, (x << 4) + viewX,
													(y << 4) + viewY, 20);
										} else {
											g.fillRect((x << 4) + viewX, (y << 4)
													+ viewY, tileWidth, tileHeight);
										}
									}
								}
							}
						}
						// The player (index 0) and active monsters are collected with their bottom
						// edge as the sort key.
						int[] array = new int[sprites.size()];
						int[] indexes = new int[sprites.size()];
						int spriteCount = 0;
						for (int i = 0; i < sprites.size(); i++) {
							Actor mon = (Actor) sprites.get(i);
							if (i == 0 || mon.active) {
								array[spriteCount] = mon.posY + mon.frameHeight;
								indexes[spriteCount] = i;
								spriteCount++;
							}
						}
						// sort by bottom edge
						for (int i = 0; i < spriteCount - 1; i++) {
							int min = array[i];
							int o = indexes[i];
							int minAt = i;
							for (int j = i + 1; j < spriteCount; j++) {
								if (array[j] < min) {
									min = array[j];
									o = indexes[j];
									minAt = j;
								}
							}
							array[minAt] = array[i];
							array[i] = min;
							indexes[minAt] = indexes[i];
							indexes[i] = o;
						}
						// Visible drops are copied out, and each used slot's animation counter
						// cycles from 0 to 100.
						int[] droppedY = new int[MAX_SLOTS];
						byte[] droppedType = new byte[MAX_SLOTS];
						int[] droppedX = new int[MAX_SLOTS];
						byte[] droppedFrame = new byte[MAX_SLOTS];
						byte[] droppedFlag = new byte[MAX_SLOTS];
						byte numVisible = 0;
						for (int i = 0; i < slotCount; i++) {
							if (slotUsed[i]) {
								if (isDropVisible(i)) {
									droppedY[numVisible] = slotY[i];
									droppedX[numVisible] = slotX[i];
									droppedType[numVisible] = slotType[i];
									droppedFrame[numVisible] = slotTimer[i];
									droppedFlag[numVisible] = slotFlag[i];
									numVisible++;
								}
								if (++slotTimer[i] > 100) {
									slotTimer[i] = 0;
								}
							}
						}
						// sort
						for (int i = 0; i < numVisible - 1; i++) {
							int min = droppedY[i];
							for (int j = i + 1; j < numVisible; j++) {
								if (droppedY[j] < min) {
									min = droppedY[j];
									int temp = droppedX[j];
									byte temp2 = droppedType[j];
									byte temp3 = droppedFrame[j];
									byte temp4 = droppedFlag[j];
									droppedY[j] = droppedY[i];
									droppedX[j] = droppedX[i];
									droppedType[j] = droppedType[i];
									droppedFrame[j] = droppedFrame[i];
									droppedFlag[j] = droppedFlag[i];
									droppedY[i] = min;
									droppedX[i] = temp;
									droppedType[i] = temp2;
									droppedFrame[i] = temp3;
									droppedFlag[i] = temp4;
								}
							}
						}
						// draw
						for (int y = screenTop; y < bottom; y++) {
							if (y < mapHeight && y >= 0) {
								for (int x = screenLeft; x < right; x++) {
									if (x >= 0 && x < mapWidth) {
										tileValue = upperTiles[x][y];
										if (tileValue != 0) {
											int c = (tileValue - 1) % tilesetCols << 4;
											int r = (tileValue - 1) / tilesetCols << 4;
											g.drawRegion(tileset, c, r, tileWidth,
													tileHeight, 0, (x << 4) + viewX,
													(y << 4) + viewY, 20);
										}
									}
								}
							}
						}
						for (int i = 0; i < spriteCount; i++) {
							Actor mon = (Actor) sprites.get(indexes[i]);
							mon.draw(g, viewX, viewY);
						}
						for (int i = 0; i < numVisible; i++) {
							// Animated drop types show frame 1 on counter values divisible by 5
							// and frame 0 otherwise, so they flicker.
							byte dropFrame = 0;
							if (droppedFrame[i] % 5 == 0 && droppedType[i] < 3) {
								dropFrame++;
								if (dropFrame > 2) {
									dropFrame = 0;
								}
							}
							g.drawImage(dropImages[droppedType[i]][dropFrame],
									droppedX[i] + viewX, droppedY[i] + viewY, 20);
						}
					}
					for (int i = 0; i < effects.size(); i++) {
						currentEffect = (SpriteEffect) effects.get(i);
						currentEffect.draw(g, viewX, viewY);
					}
				} catch (Exception e) {
				}

				drawImageIfPresent(g, weaponImage, 4, screenHeight - 25);
				if (optionsMenu != null) {
					optionsMenu.draw(g);
				}
				if (ammoShowTicks > 0) {
					drawingHud = 1;
					g.setColor(COLOR_RED);
					// The ammo count shows only for lanes above 0; lane 0 has no count.
					if (player.targetLane > 0) {
						g.drawImage(hudIcons[1], 26, screenHeight - 20, 20);
						drawNumbers(g, numberFont, "" + ammoCounts[player.targetLane],
								32, screenHeight - 20, 8, 0);
					}
					drawingHud = 0;
				}
				// The banner set by showText shows for the first 20 frames after it.
				if (frameCounter < 20 && banner != null) {
					g.setFont(largeFont);
					drawOutlinedString(g, banner,
							(screenWidth - stringWidth(banner, largeFont)) / 2,
							50, 0, COLOR_RED);
					g.setFont(smallFont);
				}
				drawHealthBar(g);
				if (timerShown) {
					drawTimer(g, countdownMode);
				}
				drawKillCounter(g, showKillCounter);
				drawHud(g);
				g.setColor(0);
				g.setFont(smallFont);
				g.drawString("#购买武器", 50, screenHeight - 25, 0);
				break;
			// While a map loads the screen is plain black. Otherwise lines every 8 pixels, shifted
			// by frameCounter, give a moving wipe.
			case STATE_BLANK:
				g.setColor(0);
				if (mapLoading) {
					g.fillRect(0, 0, screenWidth, screenHeight);
					break;
				}
				for (int d = 0; d < screenHeight; d += 8) {
					g.drawLine(0, d + frameCounter - 1, screenWidth, d
							+ frameCounter - 1);
				}
				break;
			case STATE_MESSAGE:
				if (messageMenu != null) {
					messageMenu.draw(g);
				}
				break;
			// When returning from a result screen the menu backdrop is redrawn here, since the
			// mission menu does not paint one.
			case STATE_MISSION_SELECT:
				if (resumeFlag) {
					g.setColor(0);
					g.fillRect(0, 0, screenWidth, screenHeight);
					g.drawImage(menuImage, 0, -12, 20);
				}
				if (missionSelectMenu != null) {
					missionSelectMenu.draw(g);
				}
				break;
			case STATE_RESULT:
				if (resultMenu != null) {
					resultMenu.draw(g);
				}
				break;
			// The character menu is drawn over the main menu so both are visible.
			case STATE_CHAR:
			case STATE_MENU:
				g.drawImage(menuImage, 0, -12, 20);
				mainMenu.focus();
				mainMenu.draw(g);
				if (charSelectMenu != null) {
					charSelectMenu.focus();
					charSelectMenu.draw(g);
				}
				break;
			case STATE_BRIEF:
				if (missionBriefMenu != null) {
					missionBriefMenu.draw(g);
				}
				break;
			case STATE_LOAD:
				g.setColor(COLOR_WHITE);
				g.fillRect(0, 0, screenWidth, screenHeight);
				break;
			case STATE_TITLE:
				g.setColor(COLOR_WHITE);
				g.drawImage(menuImage, 0, -12, 20);
				// blinkFrame cycles 1, 2, 3, 4, 0. The prompt shows when it is above 1, three
				// frames of five, and the side image bobs with it.
				if (blinkFrame++ >= 4) {
					blinkFrame = 0;
				}
				if (blinkFrame > 1) {
					g.drawString(pressAnyKey,
							(screenWidth - stringWidth(pressAnyKey, smallFont)) / 2,
							110, 20);
				}
				if (adImage != null) {
					g.drawImage(adImage, screenWidth - 10,
							screenHeight - 13 + blinkFrame, 20);
				}
				break;
			case STATE_HELP:
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				helpMenu.draw(g);
				break;
			default:
				break;
			}
			break;
		case 1:
			g.setColor(COLOR_WHITE);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(0);
			// Anchor 33 is HCENTER | BOTTOM, so each prompt line is centred on the screen's middle
			// column.
			g.drawString("购买复活请发短信", screenWidth / 2, screenHeight / 2 - 40, 33);
			g.drawString("资费：1元，确认？", screenWidth / 2, screenHeight / 2 - 20, 33);
			g.drawString("*键确认，#键取消", screenWidth / 2, screenHeight / 2, 33);
			break;
		case 3:
			g.setColor(COLOR_WHITE);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(0);
			g.drawString("要使用大火力武器请发短信！", screenWidth / 2, screenHeight / 2 - 40,
					33);
			g.drawString("资费：1元，确认？", screenWidth / 2, screenHeight / 2 - 20, 33);
			g.drawString("*键确认，#键取消", screenWidth / 2, screenHeight / 2, 33);
			break;
		case 4:
			g.setColor(COLOR_WHITE);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(0);
			g.drawString("要进入下一关吗请发短信！", screenWidth / 2, screenHeight / 2 - 40,
					33);
			g.drawString("资费：1元，确认？", screenWidth / 2, screenHeight / 2 - 20, 33);
			g.drawString("*键确认，#键取消", screenWidth / 2, screenHeight / 2, 33);
			break;
		default:
			break;
		}
	}

	/**
	 * The HUD shows the player's tile column and row in the bitmap digit font.
	 */
	public void drawHud(Graphics g) {
		int xx = player.posX / tileWidth;
		int yy = player.posY / tileHeight;
		g.setColor(COLOR_RED);
		g.setFont(smallFont);
		g.drawImage(hudIcons[1], screenWidth - 60, 8, 20);
		drawNumbers(g, numberFont, ":" + xx, screenWidth - 55, 8, 8, 0);
		g.drawImage(hudIcons[2], screenWidth - 30, 8, 20);
		drawNumbers(g, numberFont, ":" + yy, screenWidth - 25, 8, 8, 0);
	}

	public void drawHealthBar(Graphics g) {
		drawImageIfPresent(g, heartImage, 4, 2);
		g.setColor(COLOR_RED);
		drawNumbers(g, numberFont, " " + player.healthCurrent,
				4 + heartImage.getWidth(), 8, 8, 0);
	}

	/**
	 * Runs a trigger script when the hitbox centre enters a new trigger cell. It then moves each
	 * axis step, scrolling the view when free and trying to slide around a corner when blocked.
	 */
	public void movePlayer(int direction) {
		player.setDirection(direction);
		int tile = tileIndex(player.posX + player.hitOffsetX + player.hitW / 2,
				player.posY + player.hitOffsetY + player.hitH / 2);
		int index = findMessageIndex(tile);
		// A trigger script runs once on entering its cell, and only while no script is running.
		if (index != -1 && lastPlayerTile != tile && scriptState == SCRIPT_WAIT_INPUT) {
			runScript(pakArchive, "/" + tileNames[index]);
			scriptState = SCRIPT_RUNNING;
		}
		lastPlayerTile = tile;
		if (direction <= 4) {
			player.moveDirection = direction;
			if (canMove(player)) {
				scrollView(direction);
			} else {
				tryMove(direction);
			}
		} else {
			player.moveDirection = direction;
			// Diagonals are applied as the moves listed in player.diagonalParts, then the facing is set
			// back to the diagonal.
			for (int ii = 0; ii < player.diagonalParts.length; ii++) {
				player.setDirection(player.diagonalParts[ii]);
				if (canMove(player)) {
					scrollView(player.diagonalParts[ii]);
				} else {
					tryMove(player.diagonalParts[ii]);
				}
			}
			player.setFacing(player.moveDirection);
		}
	}

	/**
	 * Only acts after canMove was blocked by a tile. It probes a point four pixels beyond the
	 * hitbox and, if that cell is walkable, shifts sideways toward the cell's edge. moveStep is 4
	 * during the call and restored after.
	 */
	public void tryMove(int direction) {
		if (!blockedByTile) {
			return;
		}
		int sx = player.posX + player.hitOffsetX;
		int sy = player.posY + player.hitOffsetY;
		int sx2 = sx + player.hitW / 2;
		int sy2 = sy + player.hitH / 2;
		int sx3 = sx + player.hitW;
		int sy3 = sy + player.hitH;
		int oldStep = player.moveStep;
		player.moveStep = 4;
		switch (direction) {
		case DOWN:
			if (isWalkable(tileIndex(sx2, sy - player.moveStep))) {
				int x0 = sx2 / tileWidth * tileWidth;
				if (player.posX - x0 < 0) {
					scrollView(LEFT);
					break;
				}
				scrollView(RIGHT);
			}
			break;
		case LEFT:
			if (isWalkable(tileIndex(sx3 + player.moveStep, sy2))) {
				int y0 = (sy2 / tileHeight - 1) * tileHeight;
				if (player.posY - y0 < 0) {
					scrollView(UP);
					break;
				}
				scrollView(DOWN);
			}
			break;
		case UP:
			if (isWalkable(tileIndex(sx2, sy3 + player.moveStep))) {
				int x0 = sx2 / tileWidth * tileWidth;
				if (player.posX - x0 < 0) {
					scrollView(LEFT);
					break;
				}
				scrollView(RIGHT);
			}
			break;
		case RIGHT:
			if (isWalkable(tileIndex(sx - player.moveStep, sy2))) {
				int y0 = (sy2 / tileHeight - 1) * tileHeight;
				if (player.posY - y0 < 0) {
					scrollView(UP);
					break;
				}
				scrollView(DOWN);
			}
			break;
		default:
			break;
		}
		player.moveStep = oldStep;
	}

	/**
	 * Besides the result, this sets lastTileIdx, blockedByTile, blockedByActor and blockerUid,
	 * which callers read straight after the call. Every call overwrites them, so nothing may call
	 * canMove between a test and the read that depends on it.
	 */
	public boolean canMove(Actor sprite) {
		lastTileIdx = -1;
		blockedByTile = false;
		blockedByActor = false;
		int x = sprite.posX + sprite.hitOffsetX;
		int y = sprite.posY + sprite.hitOffsetY;
		int adx = sprite.posX;
		int ady = sprite.posY;
		int n = sprite.moveStep;
		// Diagonal movement (moveDirection above 4) halves only the vertical probe. Horizontal
		// probes always use the full moveStep.
		if (sprite.moveDirection > 4) {
			n /= 2;
		}
		switch (sprite.facing) {
		case DOWN:
			y += n;
			ady += n;
			break;
		case LEFT:
			x -= sprite.moveStep;
			adx -= sprite.moveStep;
			break;
		case UP:
			y -= n;
			ady -= n;
			break;
		case RIGHT:
			x += sprite.moveStep;
			adx += sprite.moveStep;
			break;
		default:
			break;
		}
		int loX = 0;
		int loY = 0;
		int hiX = mapWidth;
		int hiY = mapHeight;
		// Only the player is limited by the script bounds. Other actors may use the whole map.
		if (sprite.equals(player)) {
			loX = boundMinX;
			loY = boundMinY;
			hiX = boundMaxX;
			hiY = boundMaxY;
		}
		// The frame must stay fully inside the bounds. With boundMaxX 20 and 16-pixel tiles, adx +
		// frameWidth must stay below 320.
		if (adx >= loX * tileWidth && ady >= loY * tileHeight
				&& adx + sprite.frameWidth < hiX * tileWidth
				&& ady + sprite.frameHeight < hiY * tileHeight) {
			// Nine hitbox points are probed: the mid-edges, the four corners and the centre. The
			// first unwalkable one stops the test.
			lastTileIdx = tileIndex(x + sprite.hitW / 2, y);
			if (!isWalkable(lastTileIdx)) {
				blockedByTile = true;
				return false;
			}
			lastTileIdx = tileIndex(x + sprite.hitW / 2, y + sprite.hitH);
			if (!isWalkable(lastTileIdx)) {
				blockedByTile = true;
				return false;
			}
			lastTileIdx = tileIndex(x, y + sprite.hitH / 2);
			if (!isWalkable(lastTileIdx)) {
				blockedByTile = true;
				return false;
			}
			lastTileIdx = tileIndex(x + sprite.hitW, y + sprite.hitH / 2);
			if (!isWalkable(lastTileIdx)) {
				blockedByTile = true;
				return false;
			}
			lastTileIdx = tileIndex(x, y);
			if (!isWalkable(lastTileIdx)) {
				blockedByTile = true;
				return false;
			}
			lastTileIdx = tileIndex(x + sprite.hitW, y);
			if (!isWalkable(lastTileIdx)) {
				blockedByTile = true;
				return false;
			}
			lastTileIdx = tileIndex(x + sprite.hitW, y + sprite.hitH);
			if (!isWalkable(lastTileIdx)) {
				blockedByTile = true;
				return false;
			}
			lastTileIdx = tileIndex(x, y + sprite.hitH);
			if (!isWalkable(lastTileIdx)) {
				blockedByTile = true;
				return false;
			}
			lastTileIdx = tileIndex(x + sprite.hitW / 2, y + sprite.hitH / 2);
			if (!isWalkable(lastTileIdx)) {
				blockedByTile = true;
				return false;
			}
			boolean free = true;
			for (int i = 0; i < sprites.size(); i++) {
				Actor tmp = (Actor) sprites.get(i);
				int wx = Math.abs(tmp.posX - sprite.posX) / tileWidth;
				int wy = Math.abs(tmp.posY - sprite.posY) / tileHeight;
				// Only actors within two tiles on both axes are checked. An equal uid marks the
				// moving actor itself.
				if (tmp.uid != sprite.uid && wx < 2 && wy < 2) {
					if (tmp.containsPoint(x, y)) {
						free = false;
					} else if (tmp.containsPoint(x + sprite.hitW, y)) {
						free = false;
					} else if (tmp.containsPoint(x, y + sprite.hitH)) {
						free = false;
					} else if (tmp.containsPoint(x + sprite.hitW, y + sprite.hitH)) {
						free = false;
					} else if (tmp.containsPoint(x + sprite.hitW / 2, y
							+ sprite.hitH / 2)) {
						free = false;
					}
					if (!free) {
						// A marked, living monster touching the player (index 0) while no script
						// runs reports itself as the blocker.
						if (sprite.kind != Actor.KIND_PLAYER && i == 0 && sprite.marked
								&& sprite.healthCurrent > 0 && scriptState == SCRIPT_WAIT_INPUT) {
							blockedByActor = true;
							blockerUid = sprite.uid;
						}
						// When the player is blocked, blockerUid names the actor in the way, and
						// the fire key uses it for melee damage.
						if (sprite.kind == Actor.KIND_PLAYER) {
							blockerUid = ((Actor) sprites.get(i)).uid;
							Actor other = (Actor) sprites.get(i);
							if (other != null && scriptState == SCRIPT_WAIT_INPUT && other.marked) {
								other.setDirection(player.facing);
							}
						}
						return false;
					}
				}
			}
			return true;
		}
		// Leaving the bounds resets blockerUid to -1 only for the actor whose uid is 0.
		if (sprite.uid == 0) {
			blockerUid = -1;
		}
		return false;
	}

	/**
	 * Writes the current on or off word after the music and vibration labels of the open options
	 * menu.
	 */
	public void updateMenuLabels() {
		String s = onOffLabels[0];
		if (settingsBytes[0] == 0) {
			s = onOffLabels[1];
		}
		optionsMenu.labels[1] = settingsItems[1] + s;
		String s2 = onOffLabels[0];
		if (settingsBytes[1] == 0) {
			s2 = onOffLabels[1];
		}
		optionsMenu.labels[2] = settingsItems[2] + s2;
	}

	/**
	 * With n = 1 the test always passes, so the sprite always takes a random facing, possibly its
	 * current one. With n = 30 the remainder is 0 about one time in 30.
	 */
	public void randomTurn(Actor sprite, int n) {
		if (sprite == null) {
			return;
		}
		int r = 0;
		if (random.nextInt() % n == 0) {
			r = Math.abs(random.nextInt() % 4) + 1;
		}
		switch (r) {
		case 1:
			sprite.setFacing(1);
			break;
		case 2:
			sprite.setFacing(2);
			break;
		case 3:
			sprite.setFacing(3);
			break;
		case 4:
			sprite.setFacing(4);
			break;
		default:
			break;
		}
	}

	/**
	 * Invisible or non-collidable sprites do not move or animate. The frame wraps at
	 * framesPerDirection.
	 */
	public void moveSpriteStep(Actor sprite) {
		if (sprite == null) {
			return;
		}
		if (sprite.visible && sprite.collidable) {
			switch (sprite.facing) {
			case DOWN:
				sprite.posY += sprite.moveStep;
				break;
			case LEFT:
				sprite.posX -= sprite.moveStep;
				break;
			case UP:
				sprite.posY -= sprite.moveStep;
				break;
			case RIGHT:
				sprite.posX += sprite.moveStep;
				break;
			default:
				break;
			}
			if (++sprite.frame >= sprite.framesPerDirection) {
				sprite.frame = 0;
			}
		}
	}

	/**
	 * A cell blocks when its ground byte is 0 or any of the first collisionPoints bytes is
	 * negative. An index outside mapData throws and counts as blocked, so probes past the data
	 * block movement.
	 */
	public boolean isWalkable(int idx) {
		try {
			if (mapData[idx * 2 + 4] == 0) {
				return false;
			}
			for (int ii = 0; ii < collisionPoints; ii++) {
				if (mapData[idx * 2 + ii + 4] < 0) {
					return false;
				}
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Row-major cell index: (40, 20) with 16-pixel tiles on a 20-wide map is 1 * 20 + 2 = 22.
	 */
	public int tileIndex(int x, int y) {
		return y / tileHeight * mapWidth + x / tileWidth;
	}

	/**
	 * Overlap test in world pixels against the view rectangle. viewX and viewY are zero or
	 * negative, so their absolute values give the view's world origin.
	 */
	public boolean isOnScreen(Actor sprite) {
		if (sprite == null) {
			return false;
		}
		if (sprite.posX + sprite.frameWidth > Math.abs(viewX)
				&& sprite.posY + sprite.frameHeight > Math.abs(viewY)
				&& sprite.posX < Math.abs(viewX) + screenWidth
				&& sprite.posY < Math.abs(viewY) + screenHeight) {
			return true;
		}
		return false;
	}

	/**
	 * The drop's box size comes from its type, so that type's images must already be loaded.
	 */
	public boolean isDropVisible(int index) {
		if (index >= 0 && index < MAX_SLOTS) {
			int w = hitWidths[slotType[index]];
			int h = hitHeights[slotType[index]];
			if (slotX[index] + w > Math.abs(viewX)
					&& slotY[index] + h > Math.abs(viewY)
					&& slotX[index] < Math.abs(viewX) + screenWidth
					&& slotY[index] < Math.abs(viewY) + screenHeight) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Decides whether the view should scroll. For LEFT the player's screen centre must be at or
	 * right of x = screenWidth / 2, for RIGHT at or left of it, for UP at or below the middle row
	 * and for DOWN at or above it. Any other direction gives true.
	 */
	public boolean isInDirection(int direction) {
		int xx = player.screenX + player.frameWidth / 2;
		int yy = player.screenY + player.frameHeight / 2;
		int scrx = screenWidth / 2;
		int scry = screenHeight / 2;
		if (direction == LEFT) {
			if (xx < scrx) {
				return false;
			}
			return true;
		}
		if (direction == RIGHT) {
			if (xx > scrx) {
				return false;
			}
			return true;
		}
		if (direction == UP) {
			if (yy < scry) {
				return false;
			}
			return true;
		}
		if (direction == DOWN) {
			if (yy > scry) {
				return false;
			}
			return true;
		}
		return true;
	}

	/**
	 * A negative uid gives null, as does any exception from the lookup.
	 */
	public Actor getSpriteByUid(int n) {
		if (n < 0) {
			return null;
		}
		try {
			int index = findSpriteIndex(n);
			return (Actor) sprites.get(index);
		} catch (Exception e) {
			return null;
		}
	}

	public int findSpriteIndex(int n) {
		try {
			for (int i = 0; i < sprites.size(); i++) {
				if (((Actor) sprites.get(i)).uid == n) {
					return i;
				}
			}
			return -1;
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Scrolls within the script bounds and returns false at an edge so scrollView moves the player
	 * on screen instead. Diagonal moves halve only the vertical delta. With boundMaxY 30, 16-pixel
	 * tiles and height 208, UP scrolls while viewY > 208 - 480 = -272.
	 */
	public boolean moveViewport(int direction, int n) {
		int delta = n;
		if (player.moveDirection > 4) {
			delta = n / 2;
		}
		switch (direction) {
		case DOWN:
			if (viewY < -boundMinY * tileHeight) {
				viewY += delta;
				return true;
			}
			return false;
		case LEFT:
			if (viewX - n > screenWidth - boundMaxX * tileWidth - n) {
				viewX -= n;
				return true;
			}
			return false;
		case UP:
			if (viewY - delta > screenHeight - boundMaxY * tileHeight - delta) {
				viewY -= delta;
				return true;
			}
			return false;
		case RIGHT:
			if (viewX < -boundMinX * tileWidth) {
				viewX += n;
				return true;
			}
			return false;
		default:
			return true;
		}
	}

	/**
	 * The camera follows only while the player is past the screen centre and the view can still
	 * move. Otherwise the player moves on screen within the screen rectangle.
	 */
	private void scrollView(int direction) {
		if (isInDirection(direction)) {
			if (moveViewport(direction, player.moveStep)) {
				player.step(direction);
			} else {
				player.moveWithinBounds(direction, 0, 0, screenWidth,
						screenHeight);
			}
		} else {
			player.moveWithinBounds(direction, 0, 0, screenWidth,
					screenHeight);
		}
	}

	/**
	 * Script command '0' positions the view from the origin by scrolling count tiles and then
	 * depth tiles, one whole tile per step. For example, count 3 gives three LEFT scrolls of
	 * tileWidth.
	 */
	public void spawnBlocks(int count, int depth) {
		scriptState = SCRIPT_BUSY;
		viewY = 0;
		viewX = 0;
		player.reset();
		player.moveDirection = 1;
		int tempMoveStep = player.moveStep;
		player.moveStep = tileWidth;
		for (int i = 0; i < count * tileWidth; i += player.moveStep) {
			scrollView(LEFT);
		}
		player.moveStep = tileHeight;
		for (int i = 0; i < depth * tileHeight; i += player.moveStep) {
			scrollView(UP);
		}
		player.moveStep = tempMoveStep;
		scriptState = SCRIPT_RUNNING;
	}

	/**
	 * Text wraps to screenWidth - 34, 142 pixels. The script is held BUSY until switchGameState
	 * resumes it after timeout milliseconds.
	 */
	public void showMessage(String msg, int timeout, boolean clipEnabled) {
		messageTimeout = timeout;
		messageLines = wrapText(msg, screenWidth - 34);
		int l = messageLines.length;
		messageMenu = new GridMenu(null, messageLines, 0, 34, l, 1,
				screenWidth - 18);
		messageMenu.enabled = false;
		messageMenu.clipEnabled = clipEnabled;
		messageMenu.setVisible(true);
		messageMenu.centerY();
		returnState = gameState;
		gameState = STATE_MESSAGE;
		scriptState = SCRIPT_BUSY;
	}

	/**
	 * Drops all level resources, clears the map name so the next loadMap reloads, and returns to
	 * the title through loadGameResources.
	 */
	public void resetLevel() {
		effects.clearAll();
		currentMap = " ";
		if (levelPath != null) {
			levelPath = null;
		}
		if (tileset != null) {
			tileset = null;
		}
		if (tileNames != null) {
			tileNames = null;
		}
		clearImageCache();
		if (dropImages != null) {
			dropImages = null;
		}
		if (mapData != null) {
			mapData = null;
		}
		if (optionsMenu != null) {
			optionsMenu = null;
		}
		if (effectFrames != null) {
			effectFrames = null;
		}
		System.gc();
		loadGameResources();
	}

	/**
	 * Picks random cells with x from 0 to mapWidth - 2 and y from 1 to mapHeight - 3. The cell and
	 * its right and lower neighbours must be floor tiles, walkable and free of actors. The search
	 * repeats until a cell qualifies, then the actor gets a random facing.
	 */
	public void spawnGroup(int type, int n) {
		if (pendingCount + 1 < pendingCapacity) {
			pendingTypes[pendingCount] = type;
			pendingCounts[pendingCount] = n;
			pendingCount++;
		}
		int yy = 0;
		int xx = 0;
		int canPlaceHere = 0;
		for (int i = 0; i < n; i++) {
			while (canPlaceHere == 0) {
				xx = Math.abs(random.nextInt() % (mapWidth - 1));
				yy = Math.abs(random.nextInt() % (mapHeight - 3)) + 1;
				if (getTile(xx, yy, 0) == floorTile
						&& getTile(xx + 1, yy, 0) == floorTile
						&& getTile(xx, yy + 1, 0) == floorTile
						&& isWalkable(yy * mapWidth + xx)
						&& isWalkable(yy * mapWidth + xx + 1)
						&& isWalkable((yy + 1) * mapWidth + xx)
						&& !isTileOccupied(xx, yy)) {
					canPlaceHere = 1;
				}
			}
			spawnSprite(type, Math.abs(random.nextInt() % 4) + 1, xx, yy);
			canPlaceHere = 0;
		}
	}

	/**
	 * Four points of every actor, the player included, are tested: top-left, top-right, mid-left
	 * and bottom-left.
	 */
	private boolean isTileOccupied(int ti, int tj) {
		for (int i = 0; i < sprites.size(); i++) {
			Actor s = (Actor) sprites.get(i);
			if (s.posX / tileWidth == ti && s.posY / tileHeight == tj) {
				return true;
			}
			if ((s.posX + s.frameWidth) / tileWidth == ti
					&& s.posY / tileHeight == tj) {
				return true;
			}
			if (s.posX / tileWidth == ti
					&& (s.posY + s.frameHeight / 2) / tileHeight == tj) {
				return true;
			}
			if (s.posX / tileWidth == ti
					&& (s.posY + s.frameHeight) / tileHeight == tj) {
				return true;
			}
		}
		return false;
	}

	/**
	 * After "next" on the result screen, this frees level art, reloads the menu archive and shows
	 * mission selection. resumeFlag makes that menu draw its own backdrop, and its back key
	 * returns to the title. Keys are blocked meanwhile.
	 */
	private void clearAllOverlays() {
		inputBusy = true;
		effects.clearAll();
		currentMap = " ";
		if (levelPath != null) {
			levelPath = null;
		}
		if (tileset != null) {
			tileset = null;
		}
		clearImageCache();
		if (mapData != null) {
			mapData = null;
		}
		if (optionsMenu != null) {
			optionsMenu = null;
		}
		if (effectFrames != null) {
			effectFrames = null;
		}
		if (weaponImage != null) {
			weaponImage = null;
		}
		if (numberFont != null) {
			numberFont = null;
		}
		if (dropImages != null) {
			dropImages = null;
		}
		System.gc();
		pakArchive = new ResourcePak("/oe.pak", true);
		if (menuImage == null) {
			menuImage = pakArchive.loadImage("/m.i");
		}
		if (borderTiles == null) {
			borderTiles = splitImage(pakArchive.loadImage("/r.i"), 8, 8, -1);
		}
		resumeFlag = true;
		showMissionMenu();
		gameState = STATE_MISSION_SELECT;
		repaint();
		inputBusy = false;
	}

	public Actor spawnSprite(int actorId, int facing, int tx, int ty) {
		// Ids start at 1 on each level, because loadLevel resets the counter. getSpriteByUid and
		// removeActor look actors up by their uid field.
		nextUid++;
		scriptState = SCRIPT_BUSY;
		Actor actor = new Actor(actorId, nextUid);
		// Every pass sets the default range of 2, and a match sets its range and ends the loop by
		// moving i to the end.
		for (int i = 0; i < rangeActorTypes.length; i++) {
			actor.fireRange = 2;
			if (actor.actorId == rangeActorTypes[i]) {
				actor.fireRange = rangeValues[i];
				i = rangeActorTypes.length;
			}
		}
		actor.setFacing(facing);
		actor.posX = tx * tileWidth;
		actor.posY = ty * tileHeight;
		// If the new actor overlaps the player's spawn box, it is nudged down one tile, then up
		// one if still blocked, then one tile right or left at the player's row. Each attempt is
		// checked by canMove with the actor's own facing.
		if (actor.kind != Actor.KIND_PLAYER
				&& (actor.containsPoint(player.hitOffsetX, spawnOffsetY + player.hitOffsetY)
						|| actor.containsPoint(spawnOffsetX + player.hitOffsetX,
								spawnOffsetY + player.hitOffsetY + player.hitH)
						|| actor.containsPoint(spawnOffsetX + player.hitOffsetX
								+ player.hitW, spawnOffsetY + player.hitOffsetY
								+ player.hitH)
						|| actor.containsPoint(spawnOffsetX + player.hitOffsetX
								+ player.hitW, spawnOffsetY + player.hitOffsetY))) {
			if (placeMode == 1) {
				canPlace = false;
			}
			actor.posY += tileHeight;
			if (!canMove(actor)) {
				actor.posY -= tileHeight * 2;
			}
			if (!canMove(actor)) {
				actor.posX += tileWidth;
				actor.posY = player.posY;
			}
			if (!canMove(actor)) {
				actor.posX -= tileWidth * 2;
				actor.posY = player.posY;
			}
		}
		sprites.add(actor);
		scriptState = SCRIPT_RUNNING;
		return actor;
	}

	/**
	 * The arguments are a cell column and row, combined into the cell index the trigger table
	 * stores.
	 */
	public void clearTileText(int x, int y) {
		int index = findMessageIndex(y * mapWidth + x);
		if (index >= 0) {
			tileNames[index] = null;
		}
	}

	public void setFastMode(boolean ff) {
		if (ff) {
			fastMode = true;
		} else {
			fastMode = false;
		}
	}

	/**
	 * removingActor tells run to skip monster updates while the list shifts. blockerUid is cleared
	 * because it may name the removed actor.
	 */
	public void removeActor(int uid) {
		removingActor = 1;
		if (uid < 0) {
			removingActor = 0;
			return;
		}
		blockerUid = -1;
		sprites.removeAt(findSpriteIndex(uid));
		removingActor = 0;
	}

	/**
	 * counter is whole minutes, so a counter of 5 starts the display at 5:00. The reference time
	 * is taken now.
	 */
	public void startMissionTimer(int counter, boolean countdown) {
		countdownMode = countdown;
		timerRunning = true;
		this.timerCounter = counter;
		timerMinutes = (byte) this.timerCounter;
		timerSeconds = 0;
		currentTimeMillis = currentTime();
		timerShown = true;
	}

	public void removeBlocker() {
		// Removes the actor last recorded in blockerUid.
		removeActor(blockerUid);
	}

	/**
	 * Shows a banner over the blank state and blocks keys and menus. Script command 'I' calls
	 * resumeGame to lift both.
	 */
	public void showText(String text) {
		mapLoading = false;
		banner = text;
		frameCounter = 0;
		gameState = STATE_BLANK;
		inputBusy = true;
		bannerShown = true;
		menuEnabled = false;
	}

	/**
	 * Negative health is clamped to 0 before play resumes.
	 */
	public void resumeGame() {
		if (player.healthCurrent < 0) {
			player.healthCurrent = 0;
		}
		gameState = STATE_PLAY;
		menuEnabled = true;
		inputBusy = false;
		rebuildBackBuffer(true);
	}

	/**
	 * var.s is stepped to completion on the calling thread, until it reaches ';' or its last line,
	 * so script variables exist before the mission script starts.
	 */
	public void runMission() {
		scripting = true;
		scriptVars = new ObjectList();
		scriptLines = new ObjectList();
		runScript(pakArchive, "/var.s");
		scriptState = SCRIPT_RUNNING;
		while (scriptState != SCRIPT_WAIT_INPUT) {
			stepScript();
		}
		scripting = false;
	}

	private void addVar(String variable) {
		scriptLines.add(variable);
	}

	/**
	 * Splits the script on '\r' and trims each line, so both CR and CRLF files work. The appended
	 * '\r' flushes the last line, and blank lines are dropped. A name missing from the given
	 * archive is read from the common one.
	 */
	private boolean runScript(ResourcePak pak, String script) {
		if (script == null) {
			return false;
		}
		if (pak.indexOf(script) < 0) {
			pak = commonPak;
		}
		scriptState = SCRIPT_BUSY;
		curScriptName = script;
		String text = pak.getString(script) + '\r';
		int lineStart = 0;
		scriptLine = 0;
		scriptLines.clearAll();
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '\r') {
				String s = text.substring(lineStart, i).trim();
				lineStart = i;
				if (s.trim().length() > 0) {
					scriptLines.add(s);
				}
				System.out.println(s);
			}
		}
		System.gc();
		scriptState = SCRIPT_RUNNING;
		return true;
	}

	private void runScriptFile(String filename) {
		savedMap = pendingMap;
		scriptState = SCRIPT_WAIT_INPUT;
		runScript(pakArchive, filename);
		scriptLine = -1;
	}

	/**
	 * The first character is the command and the rest is a comma-separated argument list. A line
	 * ending in ':' is a label and does nothing. For example, "7score,10" creates variable score
	 * with value 10, and "8score,5,+" adds 5 to it.
	 */
	public final boolean executeCommand(String line) {
		if (line.charAt(line.length() - 1) == ':') {
			return true;
		}
		System.out.println("CID:" + (int) line.charAt(0) + "[" + line
				+ "]");
		ScriptVar var = new ScriptVar();
		switch (line.charAt(0)) {
		case '0':
			spawnBlocks(getIntArg(line, 1), getIntArg(line, 2));
			break;
		case '1':
			break;
		case '2':
			resetLevel();
			break;
		case '3':
			loadLevel(getArg(line, 1), getArg(line, 2));
			break;
		case '4': {
			int timeout = getIntArg(line, 2);
			if (timeout <= 0) {
				timeout = 1000;
			}
			showMessage(getArg(line, 1), timeout, getBoolArg(line, 3));
			break;
		}
		case '6':
			runScriptFile(getArg(line, 1));
			break;
		case '7': {
			String varStr = getArg(line, 1);
			int varInt = getIntArg(line, 2);
			var.name = varStr;
			var.value = varInt;
			scriptVars.add(var);
			break;
		}
		case '8': {
			int value = getIntArg(line, 2);
			String op = getArg(line, 3);
			ScriptVar target = (ScriptVar) scriptVars.get(findVarIndex(getArg(line, 1)));
			if (op != null) {
				if (op.trim().length() > 0) {
					switch (op.charAt(0)) {
					case '*':
						target.value *= value;
						break;
					case '+':
						target.value += value;
						break;
					case '-':
						target.value -= value;
						break;
					case '/':
						target.value /= value;
						break;
					default:
						target.value = value;
						break;
					}
					break;
				}
				target.value = value;
				break;
			}
			target.value = value;
			break;
		}
		case '9':
			// When the condition holds, execution jumps to the label. Otherwise a named label
			// means continue with the next line, and an empty one skips forward to the line "a".
			if (evalCondition(getArg(line, 1))) {
				findLabel(getArg(line, 2));
				break;
			}
			if (getArg(line, 2).length() > 0) {
				break;
			}
			for (int i = scriptLine; i < scriptLines.size()
					&& ((String) scriptLines.get(i)).compareTo("a") != 0; i++) {
				scriptLine++;
			}
			break;
		case ':':
			findLabel(getArg(line, 1));
			break;
		// ';' ends the script: the state becomes idle and scriptLine moves past the end.
		case ';':
			scriptState = SCRIPT_WAIT_INPUT;
			scriptLine = scriptLines.size();
			break;
		case '<':
			spawnSprite(getIntArg(line, 1),
					parseDirection(getArg(line, 2).toLowerCase()),
					getIntArg(line, 3), getIntArg(line, 4));
			break;
		case '>':
			player.setFacing(parseDirection(getArg(line, 1).toLowerCase()));
			break;
		case '@':
			removeActor(getIntArg(line, 1));
			break;
		case 'C':
			getSpriteByUid(getIntArg(line, 1)).visible = getBoolArg(line, 2);
			break;
		case 'E':
			removeBlocker();
			break;
		case 'H':
			showText(getArg(line, 1));
			break;
		case 'I':
			resumeGame();
			break;
		case 'M':
			loadMap(getArg(line, 1));
			break;
		case 'S':
			clearTileText(getIntArg(line, 1), getIntArg(line, 2));
			break;
		case 'U':
			saveGame();
			break;
		case 'V':
			addHealth(player.healthMax);
			addPower(player.maxPower);
			break;
		// A count that is not a positive number is taken from the script variable named by the
		// same argument.
		case 'd': {
			int qty = getIntArg(line, 2);
			if (qty <= 0) {
				qty = ((ScriptVar) scriptVars.get(findVarIndex(getArg(line, 2)))).value;
			}
			spawnGroup(getIntArg(line, 1), qty);
			break;
		}
		case 'e':
			missionText = getArg(line, 1);
			break;
		case 'i': {
			int timeValue = getIntArg(line, 1);
			boolean countdown = getBoolArg(line, 2);
			if (timeValue > 0) {
				startMissionTimer(timeValue, countdown);
			}
			break;
		}
		case 'j':
			timerShown = false;
			break;
		case 'k':
			showKillCounter = getBoolArg(line, 1);
			break;
		case 'l':
			recordScore();
			break;
		case 'm':
			clearAllOverlays();
			break;
		case 'n':
			setFastMode(getBoolArg(line, 1));
			break;
		case 'o':
			spawnInArea(getIntArg(line, 1), getIntArg(line, 2),
					getIntArg(line, 3), getIntArg(line, 4),
					getIntArg(line, 5), getIntArg(line, 6));
			break;
		// Ending mission 1, 2 or 3 opens the next-level purchase prompt. Missions 0 and 4 go
		// straight to scoring and the result screen, and mission 5 shows game over and returns to
		// the title.
		case 'p':
			System.out.println("missionState=" + missionIndex);
			if (missionIndex != 0 && missionIndex != 5 && missionIndex != 4) {
				smsState = 4;
				break;
			}
			if (missionIndex != 5) {
				updateStats();
				computeScore();
				showResult();
				break;
			}
			showMessage(gameOverText, 4000, false);
			repaintNow();
			resetLevel();
			break;
		case 'q':
			boundMinX = getIntArg(line, 1);
			boundMinY = getIntArg(line, 2);
			boundMaxX = getIntArg(line, 3);
			boundMaxY = getIntArg(line, 4);
			break;
		default:
			System.out.println("CER");
			break;
		}
		return true;
	}

	/**
	 * Only the first letter is checked: l, r and u give their direction, and anything else gives
	 * DOWN.
	 */
	public int parseDirection(String dir) {
		char rawDir = dir.charAt(0);
		if (rawDir == 'l') {
			return LEFT;
		}
		if (rawDir == 'r') {
			return RIGHT;
		}
		if (rawDir == 'u') {
			return UP;
		}
		return DOWN;
	}

	public int oppositeDirection(int direction) {
		switch (direction) {
		case DOWN:
			return UP;
		case LEFT:
			return RIGHT;
		case UP:
			return DOWN;
		case RIGHT:
			return LEFT;
		default:
			return DOWN;
		}
	}

	/**
	 * Operators are searched in the order <, =, >, ! and the first one present splits the text.
	 * The left side is a variable name and the right side a number, so "m<1" tests whether m is
	 * below 1. With no operator the result is false.
	 */
	public final boolean evalCondition(String cond) {
		String[] operators = { "<", "=", ">", "!" };
		int opID = 0;
		int idx = 0;
		for (int i = 0; i < operators.length; i++) {
			idx = cond.indexOf(operators[i]);
			if (idx >= 0) {
				opID = i;
				break;
			}
		}
		if (idx < 0) {
			return false;
		}
		int val1 = getVarValue(cond.substring(0, idx));
		int val2 = parseInt(cond.substring(idx + 1, cond.length()));
		switch (opID) {
		case 0:
			return val1 < val2;
		case 1:
			return val1 == val2;
		case 2:
			return val1 > val2;
		case 3:
			return val1 != val2;
		default:
			return true;
		}
	}

	/**
	 * The match ignores case. scriptLine is set to the label's own line, and stepScript's
	 * increment then moves to the line after it. An unknown label leaves scriptLine unchanged.
	 */
	public final void findLabel(String label) {
		String labelString = label.toLowerCase();
		for (int i = 0; i < scriptLines.size(); i++) {
			if (scriptLines.get(i).toString().toLowerCase()
					.compareTo(labelString + ":") == 0) {
				scriptLine = i;
				break;
			}
		}
	}

	public final int findVarIndex(String name) {
		String varName = name.toLowerCase();
		for (int i = 0; i < scriptVars.size(); i++) {
			if (((ScriptVar) scriptVars.get(i)).name.toLowerCase()
					.compareTo(varName) == 0) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * An unknown variable reads as 0.
	 */
	public final int getVarValue(String name) {
		String varName = name.toLowerCase();
		for (int i = 0; i < scriptVars.size(); i++) {
			ScriptVar var = (ScriptVar) scriptVars.get(i);
			if (var.name.toLowerCase().compareTo(varName) == 0) {
				return var.value;
			}
		}
		return 0;
	}

	/**
	 * Parts are 1-based and taken after the command character. Parts are not trimmed, so a space
	 * after a comma reaches the caller, and getIntArg then reads 0.
	 */
	public final String getArg(String line, int index) {
		try {
			String temp = line.substring(1, line.length()).trim();
			return getSplitPart(temp + ",", index, ",");
		} catch (Exception e) {
			return null;
		}
	}

	public final boolean getBoolArg(String line, int index) {
		try {
			if (getArg(line, index).toLowerCase().compareTo("true") != 0) {
				return false;
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public final int getIntArg(String line, int index) {
		try {
			return parseInt(getArg(line, index));
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * One command per call, so a script advances one line per frame and pauses the clock while it
	 * runs. Reaching the end clears the lines and makes the script idle.
	 */
	public final void stepScript() {
		if (scriptState == SCRIPT_RUNNING) {
			timerRunning = false;
			if (scriptLine < scriptLines.size()) {
				executeCommand((String) scriptLines.get(scriptLine));
				scriptLine++;
			} else {
				scriptState = SCRIPT_WAIT_INPUT;
				scriptLines.clearAll();
			}
		}
	}

	/**
	 * Draws a framed panel from the 3 x 3 border pieces: 1 and 7 repeat along the top and bottom,
	 * 3 and 5 down the sides, and 0, 2, 6 and 8 are the corners. When v is false the fill uses
	 * COLOR_PANEL; otherwise the current colour.
	 */
	public static void drawPanel(Graphics g, int x, int y, int w, int h,
			boolean v) {
		if (!v) {
			g.setColor(COLOR_PANEL);
		}
		g.fillRect(x + 3, y + 3, w - 6, h - 6);
		g.setClip(x - 3, y, w - 4, h);
		for (int i = 0; i < w / borderTiles[1].getWidth() + 1; i++) {
			drawImageIfPresent(g, borderTiles[1], x
					+ borderTiles[1].getWidth() * i + 4, y);
			drawImageIfPresent(g, borderTiles[7], x
					+ borderTiles[1].getWidth() * i + 4, y + h
					- borderTiles[7].getHeight());
		}
		g.setClip(x, y + 3, w, h - 6);
		for (int i = 0; i < h / borderTiles[3].getHeight() + 1; i++) {
			drawImageIfPresent(g, borderTiles[3], x,
					y + borderTiles[3].getHeight() * i);
			drawImageIfPresent(g, borderTiles[5], x + w - borderTiles[5]
					.getWidth(), y + borderTiles[5].getHeight() * i);
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		drawImageIfPresent(g, borderTiles[0], x, y);
		drawImageIfPresent(g, borderTiles[2], x + w - borderTiles[2]
				.getWidth(), y);
		drawImageIfPresent(g, borderTiles[6], x, y + h
				- borderTiles[6].getHeight());
		drawImageIfPresent(g, borderTiles[8], x + w - borderTiles[8]
				.getWidth(), y + h - borderTiles[8].getHeight());
	}

	/**
	 * Parts are 1-based. getSplitPart("a,b,c,", 2, ",") starts after the first comma at 2 and ends
	 * at the second comma at 3, giving "b". A part past the last separator gives null.
	 */
	public static String getSplitPart(String str, int index, String separator) {
		int start = findSplitStart(str, index, separator);
		if (start == -1) {
			return null;
		}
		return str.substring(start, findSplitEnd(str, index, separator));
	}

	public static int findSplitStart(String str, int index, String separator) {
		if (index == 1) {
			return 0;
		}
		int pos = 0;
		int count = 1;
		do {
			int found = str.indexOf(separator, pos);
			count++;
			if (found == -1) {
				return -1;
			}
			pos = found + separator.length();
		} while (count != index);
		return pos;
	}

	public static int findSplitEnd(String str, int index, String separator) {
		int count = 0;
		int pos = 0;
		while (true) {
			int found = str.indexOf(separator, pos);
			count++;
			if (found == -1) {
				return str.length();
			}
			if (count == index) {
				return found;
			}
			pos = found + separator.length();
		}
	}

	/**
	 * Any parse failure, including null, gives 0.
	 */
	public static int parseInt(String value) {
		try {
			return Integer.parseInt(value);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * The whole /mf.i sheet is reloaded to take one 16 x 16 frame for the current lane. The ammo
	 * display counter restarts.
	 */
	private void refreshWeaponImage() {
		weaponImage = splitImage(commonPak.loadImage("/mf.i"),
				16, 16, player.targetLane)[0];
		ammoShowTicks = 0;
	}

	/**
	 * Type 0 adds 3 lane 1 shots and type 1 adds one lane 2 shot, both capped at 10. Type 2 adds 5
	 * health, capped at 100.
	 */
	private void applyPickup(int type) {
		switch (type) {
		case 0:
			ammoCounts[1] += 3;
			if (ammoCounts[1] > 10) {
				ammoCounts[1] = 10;
			}
			break;
		case 1:
			ammoCounts[2]++;
			if (ammoCounts[2] > 10) {
				ammoCounts[2] = 10;
			}
			break;
		case 2:
			player.healthCurrent += 5;
			if (player.healthCurrent > 100) {
				player.healthCurrent = 100;
			}
			break;
		default:
			break;
		}
	}

	private boolean passThrough(boolean flag) {
		return flag;
	}

	private long currentTime() {
		return System.currentTimeMillis();
	}

	/**
	 * Only the countdown is drawn, as m:ss. Single-digit minutes shift the text right so it stays
	 * centred in its box.
	 */
	private void drawTimer(Graphics g, boolean countdown) {
		if (countdown) {
			updateTimeText(timerHours, timerMinutes, timerSeconds);
			g.setColor(0);
			g.fillRoundRect(screenWidth - 53, screenHeight - 23, 50, 13, 4, 4);
			int x = screenWidth - 48;
			if (timerMinutes < 10) {
				x = screenWidth - 44;
			}
			drawNumbers(g, numberFont, minutesText + ":" + secondsText, x,
					screenHeight - 20, 8, 0);
		}
	}

	/**
	 * Seconds are zero-padded, so 7 becomes "07"; minutes are not.
	 */
	private void updateTimeText(byte hourCount, byte minuteCount, byte secondCount) {
		minutesText = String.valueOf(minuteCount);
		secondsText = String.valueOf(secondCount);
		if (secondCount < 10) {
			secondsText = "0" + String.valueOf(secondCount);
		} else {
			secondsText = String.valueOf(secondCount);
		}
	}

	/**
	 * The countdown drops one second whenever at least a second has passed. From 4:00 the seconds
	 * wrap to 59 and the minutes fall to 3. After 0:00 the minutes reach -1, which checkTimeout
	 * detects. The reference time advances by the whole elapsed time, so a long frame counts as
	 * one second.
	 */
	private void updateClock() {
		if (timerShown) {
			if (timerRunning) {
				if (countdownMode) {
					if (timerMinutes >= 0 && timerSeconds >= 0) {
						elapsedMillis = currentTime() - currentTimeMillis;
						if (elapsedMillis >= 1000L) {
							timerSeconds--;
							if (timerSeconds < 0) {
								timerSeconds = 59;
								// Whenever the countdown leaves an even minute, four actors of a
								// type from countdownSpawnTypes are placed in the 10 x 5 tile area at
								// tile (5, 26).
								if (timerMinutes % 2 == 0) {
									int ef = Math.abs(random.nextInt()
											% countdownSpawnTypes.length);
									spawnInArea(countdownSpawnTypes[ef], 4, 5, 26, 10, 5);
								}
								timerMinutes--;
							}
							currentTimeMillis += elapsedMillis;
						}
					}
				} else {
					// The count-up clock wraps after 24 hours.
					elapsedMillis = currentTime() - currentTimeMillis;
					if (elapsedMillis >= 1000L) {
						seconds++;
						if (seconds >= 60) {
							seconds = 0;
							minutes++;
							if (minutes >= 60) {
								minutes = 0;
								hours++;
								if (hours >= 24) {
									hours = 0;
								}
							}
						}
						currentTimeMillis += elapsedMillis;
					}
				}
			} else {
				elapsedMillis = currentTime() - currentTimeMillis;
				if (elapsedMillis >= 1L) {
					currentTimeMillis += elapsedMillis;
				}
			}
		}
	}

	/**
	 * The time-up script "/miss31.s" starts, and the display is set to 0:00.
	 */
	private void checkTimeout() {
		if (countdownMode && timerRunning && timerMinutes < 0) {
			timerMinutes = 0;
			timerSeconds = 0;
			runScript(pakArchive, "/miss31.s");
			scriptState = SCRIPT_RUNNING;
		}
	}

	private void drawKillCounter(Graphics g, boolean counter) {
		if (counter) {
			// The counter shows how many actors besides the player remain in sprites.
			int countValue = sprites.size() - 1;
			g.setColor(0);
			g.fillRoundRect(screenWidth - 29, screenHeight - 25, 26, 17, 4, 4);
			int x = screenWidth - 24;
			if (countValue < 10) {
				x = screenWidth - 20;
			}
			drawNumbers(g, numberFont, String.valueOf(countValue), x,
					screenHeight - 20, 8, 0);
		}
	}

	/**
	 * Like spawnGroup, but positions are random pixels inside the areaW x areaH tile area starting
	 * at (tileX, tileY). The probe's hitbox offset decides the tested cell. Each search repeats
	 * until a cell qualifies.
	 */
	public void spawnInArea(int type, int count, int tileX, int tileY,
			int areaW, int areaH) {
		if (pendingCount + 1 < pendingCapacity) {
			pendingTypes[pendingCount] = type;
			pendingCounts[pendingCount] = count;
			pendingCount++;
		}
		int row = 0;
		int col = 0;
		int found = 0;
		for (int i = 0; i < count; i++) {
			Actor probe = new Actor(type, count);
			while (found == 0) {
				probe.posX = Math.abs(random.nextInt() % (areaW * tileWidth)) + tileX * tileWidth;
				probe.posY = Math.abs(random.nextInt() % (areaH * tileHeight)) + tileY * tileHeight;
				col = (probe.posX + probe.hitOffsetX) / tileWidth;
				row = (probe.posY + probe.hitOffsetY) / tileHeight;
				if (getTile(col, row, 0) == floorTile
						&& getTile(col + 1, row, 0) == floorTile
						&& getTile(col, row + 1, 0) == floorTile
						&& isWalkable(row * mapWidth + col)
						&& isWalkable(row * mapWidth + col + 1)
						&& isWalkable((row + 1) * mapWidth + col)
						&& !isTileOccupied(col, row)) {
					found = 1;
				}
			}
			spawnSprite(type, Math.abs(random.nextInt() % 4) + 1, col, row);
			found = 0;
		}
	}

	/**
	 * Frames are assumed square, so a 64 x 16 image gives four 16 x 16 frames. Type -2 loads
	 * "/m-2.i" into slot 2. An already filled slot is kept.
	 */
	public void loadEffectFrames(int type) {
		if (effectFrames[type + 4] != null) {
			return;
		}
		Image image = commonPak.loadImage("/m" + type + ".i");
		int width = image.getWidth();
		int height = image.getHeight();
		int frames = width / height;
		if (frames == 0) {
			frames = 1;
		}
		effectFrames[type + 4] = splitImage(image, width / frames, height, -1);
	}

	/**
	 * A one-character String's hashCode is its character code, so '7' picks cell 7 and the strip
	 * is drawn at dx - 56 for w = 8. ':' picks cell 10. Each glyph is clipped to one w-wide
	 * window, and the clip is restored afterwards.
	 */
	public void drawNumbers(Graphics g, Image image, String text, int x, int y,
			int w, int gap) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		for (int i = 0; i < text.length(); i++) {
			int code = text.substring(i, i + 1).hashCode();
			int dx = i * (w + gap) + x;
			int digit = code - 48;
			g.setClip(dx, y, w, image.getHeight());
			g.drawImage(image, dx - digit * w, y, Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * The summary text becomes the title of a full-screen menu whose two choices reach onAction.
	 */
	public void showResult() {
		String s = "\n" + summaryLabels[0] + ":" + summaryStats[0] + "\n"
				+ summaryLabels[2] + ":" + summaryStats[1] + "\n"
				+ summaryLabels[1] + ":" + hours + ":" + minutes + ":" + seconds
				+ "\n" + summaryLabels[3] + ":" + missionScores[missionIndex]
				+ "\n" + summaryLabels[4] + ":" + scoreTotals[0] + "\n"
				+ summaryLabels[5] + ":" + scoreTotals[1] + "\n";
		String[] labels = new String[2];
		labels[0] = resultMenuItems[0];
		labels[1] = resultMenuItems[1];
		resultMenu = new GridMenu(s, labels, 0, 0, 1, 2, 70);
		resultMenu.hasFixedWidth = true;
		resultMenu.hasFixedHeight = true;
		resultMenu.fixedWidth = screenWidth;
		resultMenu.fixedHeight = screenHeight - 2;
		resultMenu.wrapTitle();
		resultMenu.centerX();
		resultMenu.focus();
		gameState = STATE_RESULT;
	}

	public void updateStats() {
		summaryStats[0] = killStats[0];
		summaryStats[1] = killStats[1];
		summaryStats[2] = missionScores[missionIndex];
		summaryStats[3] = scoreTotals[0];
	}

	/**
	 * For example, 12 kills, 2 buildings and 5:30 give 60 + 40 + (400 - 330) + 200 = 370. Any time
	 * over 400 seconds, or an hour or more, gives no time bonus. The total is then recomputed over
	 * all six missions.
	 */
	public void computeScore() {
		int killScore = killStats[0] * 5;
		int buildingScore = killStats[1] * 20;
		int elapsed = minutes * 60 + seconds;
		int timeBonus;
		if (elapsed <= 400 && hours <= 0) {
			timeBonus = 400 - elapsed;
		} else {
			timeBonus = 0;
		}
		missionScores[missionIndex] = killScore + buildingScore + timeBonus + 200;
		int total = 0;
		for (int i = 0; i < missionScores.length; i++) {
			total += missionScores[i];
		}
		scoreTotals[0] = total;
	}

	/**
	 * Finishing the highest unlocked mission unlocks the next one, capped at levelCount - 1, which
	 * is 5. Progress is saved and the mission menu will open just past this mission.
	 */
	public void recordScore() {
		if (unlockedLevel <= missionIndex) {
			unlockedLevel++;
		}
		if (unlockedLevel >= levelCount) {
			unlockedLevel--;
		}
		saveGame();
		restoreCursor = true;
	}

	/**
	 * Each visible drop is tested at five points: top middle, bottom middle, left middle, right
	 * middle and centre. The first hit is collected and the method returns, so at most one drop is
	 * picked up per call.
	 */
	public void handleMovementKeysNow() {
		for (int i = 0; i < slotCount; i++) {
			if (slotUsed[i] && isDropVisible(i)) {
				int x1 = slotX[i] + hitWidths[slotType[i]] / 2;
				int y1 = slotY[i];
				if (player.containsPoint(x1, y1)) {
					slotUsed[i] = false;
					applyPickup(slotType[i]);
					return;
				}
				int x2 = slotX[i] + hitWidths[slotType[i]] / 2;
				int y2 = slotY[i] + hitHeights[slotType[i]];
				if (player.containsPoint(x2, y2)) {
					slotUsed[i] = false;
					applyPickup(slotType[i]);
					return;
				}
				int x3 = slotX[i];
				int y3 = slotY[i] + hitHeights[slotType[i]] / 2;
				if (player.containsPoint(x3, y3)) {
					slotUsed[i] = false;
					applyPickup(slotType[i]);
					return;
				}
				int x4 = slotX[i] + hitWidths[slotType[i]];
				int y4 = slotY[i] + hitHeights[slotType[i]] / 2;
				if (player.containsPoint(x4, y4)) {
					slotUsed[i] = false;
					applyPickup(slotType[i]);
					return;
				}
				int x5 = slotX[i] + hitWidths[slotType[i]] / 2;
				int y5 = slotY[i] + hitHeights[slotType[i]] / 2;
				if (player.containsPoint(x5, y5)) {
					slotUsed[i] = false;
					applyPickup(slotType[i]);
					return;
				}
			}
		}
	}

	/**
	 * Types 0 to 2 are cut into 16 x 25 frames. Other types use the whole image as one frame. The
	 * size is stored for visibility and pickup tests.
	 */
	public static void loadDropImages(int type) {
		if (dropImages[type] != null) {
			return;
		}
		ResourcePak pak = pakArchive;
		if (pak.indexOf(dropFiles[type]) == -1) {
			pak = commonPak;
		}
		Image image = pak.loadImage(dropFiles[type]);
		int w;
		int h;
		if (type < 3) {
			w = 16;
			h = 25;
		} else {
			w = image.getWidth();
			h = image.getHeight();
		}
		dropImages[type] = splitImage(image, w, h, -1);
		hitWidths[type] = w;
		hitHeights[type] = h;
	}

	/**
	 * Renders ground and upper tiles into an off-screen image of the view plus three tiles on each
	 * side, clamped near the map edges. With 11 view columns the buffer is 17 columns wide.
	 * bufferOffset holds the negated world position of its top-left corner.
	 */
	public void rebuildBackBuffer(boolean refresh) {
		int marginY = 3;
		int marginX = 3;
		if (backBuffer != null) {
			backBuffer = null;
			System.gc();
		}
		int cols = viewCols + 2 * marginX;
		int rows = viewRows + 2 * marginY;
		backBuffer = Image.createImage(cols * tileWidth, rows * tileHeight);
		Graphics g = backBuffer.getGraphics();
		int startCol = -1 * viewX / tileWidth;
		int startRow = -1 * viewY / tileHeight;
		if (viewX > -marginX * tileWidth) {
			startCol = marginX;
		}
		if (viewX < -(mapWidth - 2 * marginX - viewCols) * tileWidth) {
			startCol = mapWidth - 2 * marginX - viewCols + marginX;
		}
		if (viewY > -marginY * tileHeight) {
			startRow = marginY;
		}
		if (viewY < -(mapHeight - 2 * marginY - viewRows) * tileHeight) {
			startRow = mapHeight - 2 * marginY - viewRows + marginY;
		}
		int row = startRow - marginY;
		int bufRow = 0;
		while (row < startRow + rows - marginY) {
			int col = startCol - marginX;
			int bufCol = 0;
			while (col < startCol + cols - marginX) {
				int tile = getTile(col, row, 0);
				if (tile != 0) {
					g.drawRegion(tileset, (tile - 1) % tilesetCols << 4, (tile - 1) / tilesetCols << 4,
							tileWidth, tileHeight, 0, bufCol * tileWidth, bufRow * tileHeight, 20);
				} else {
					g.setColor(0);
					g.fillRect(bufCol * tileWidth, bufRow * tileHeight, tileWidth, tileHeight);
				}
				tile = getTile(col, row, 1);
				if (tile != 0) {
					g.drawRegion(tileset, (tile - 1) % tilesetCols << 4, (tile - 1) / tilesetCols << 4,
							tileWidth, tileHeight, 0, bufCol * tileWidth, bufRow * tileHeight, 20);
				}
				col++;
				bufCol++;
			}
			row++;
			bufRow++;
		}
		bufferOffsetX = -1 * (startCol - marginX) * tileWidth;
		bufferOffsetY = -1 * (startRow - marginY) * tileHeight;
	}

	/**
	 * Builds eight images: two frames of the current lane's effect, each at 0, 90, 180 and 270
	 * degrees counter-clockwise. The lane's effectFrames slot must already be loaded.
	 */
	public static void loadWeaponImages() {
		if (weaponFrames != null) {
			weaponFrames = null;
			System.gc();
		}
		weaponFrames = new Image[8];
		for (int i = 0; i < weaponFrames.length / 2; i++) {
			for (int j = 0; j < 2; j++) {
				weaponFrames[2 * i + j] = rotateImage(
						effectFrames[player.targetLane + 4][j], 90 * i);
			}
		}
	}

	public static void loadPlayerFrames() {
		// Built once and kept across missions, even after effectFrames is cleared.
		if (playerFrames != null) {
			return;
		}
		playerFrames = new Image[8];
		for (int i = 0; i < playerFrames.length / 2; i++) {
			for (int j = 0; j < 2; j++) {
				playerFrames[2 * i + j] = rotateImage(effectFrames[7][j], 90 * i);
			}
		}
	}

	/**
	 * Built once, only while all three enemy and monster arrays are still null, from the first
	 * frame of each given effect type at four rotations.
	 */
	public static void loadEnemyFrames(int[] types) {
		if (enemyFramesA == null && enemyFramesB == null && monsterFrames == null) {
			enemyFramesA = new Image[4];
			enemyFramesB = new Image[4];
			for (int i = 0; i < enemyFramesA.length; i++) {
				enemyFramesA[i] = rotateImage(effectFrames[types[0] + 4][0], 90 * i);
				enemyFramesB[i] = rotateImage(effectFrames[types[1] + 4][0], 90 * i);
			}
		}
	}

	/**
	 * Built once from effect slot 4 (type 0): two frames at four rotations, kept across missions.
	 */
	public static void loadEnemyImages() {
		if (monsterFrames != null) {
			return;
		}
		monsterFrames = new Image[8];
		for (int i = 0; i < monsterFrames.length / 2; i++) {
			for (int j = 0; j < 2; j++) {
				monsterFrames[2 * i + j] = rotateImage(effectFrames[4][j], 90 * i);
			}
		}
	}

	/**
	 * In mission 0, destroying actor 1 decrements script variable m and destroying actor 4
	 * decrements n. The actor's title script runs when its counter reaches 0. In other missions
	 * the title script runs on every destruction.
	 */
	public void onSpriteDestroyed(Actor sprite) {
		if (missionIndex == 0) {
			if (sprite.actorId == 1) {
				int remaining = getVarValue("m");
				remaining--;
				setVarValue("m", remaining);
				if (remaining <= 0) {
					runScript(pakArchive, sprite.title);
				}
			} else if (sprite.actorId == 4) {
				int remaining = getVarValue("n");
				remaining--;
				setVarValue("n", remaining);
				if (remaining <= 0) {
					runScript(pakArchive, sprite.title);
				}
			}
		} else {
			runScript(pakArchive, sprite.title);
		}
	}

	/**
	 * The variable must already exist, because findVarIndex gives -1 for an unknown name.
	 */
	private void setVarValue(String name, int value) {
		((ScriptVar) scriptVars.get(findVarIndex(name))).value = value;
	}
}
