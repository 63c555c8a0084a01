/*
 * A MIDP Canvas runs the game on one thread. run() repaints about every frameDelayMs milliseconds,
 * and paint passes each frame through renderFrame, which clamps the time step, into runFrame.
 * runFrame sends the handler that dispatchState picks by state message 0 on entry, 1 to update, 2
 * to draw and 3 on leaving, then moves to nextState when stateChangePending is set. Level loading
 * runs as numbered steps, one per loadStep call, until stepLimit. Shared static state also lives
 * here: the object pool, the camera, the save record, string tables, an indexed resource-pack
 * reader, and fixed-point trigonometry with 256 angle units per turn.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements GameListener, Runnable {

	/**
	 * Number of the active state, chosen in dispatchState; runFrame replaces it with nextState
	 * after sending message 3 to the old handler.
	 */
	public static int state;
	/**
	 * runFrame copies this into state when stateChangePending is true, then sets it to -1.
	 */
	public static int nextState;
	public static boolean stateChangePending;
	/**
	 * Makes the next runFrame reset frameCount and stateTime and send message 0 once before any
	 * update.
	 */
	public static boolean stateEntered;
	public static int frameCount;
	/**
	 * Milliseconds since the state was entered, summed from frameDelta each frame.
	 */
	public static int stateTime;

	/**
	 * Play-area rectangle. Load step 93 sets clipY to 16 and clipH to the screen height minus 32,
	 * leaving 16-pixel bars above and below, and fillTranslucentRect clips to it.
	 */
	static int clipX;
	static int clipY;
	static int clipW;
	static int clipH;

	/**
	 * Map size in 16-pixel tiles, taken from tile layer 1 in load step 95.
	 */
	static int mapCols;
	static int mapRows;
	static int parallaxWidth;
	static int parallaxHeight;

	static int lookAheadX;
	static int spareY;
	/**
	 * Camera position in pixels; scrollCamera clamps it between the camMin and camMax values and
	 * moves both tile layers to it.
	 */
	static int camX;
	static int camY;

	/**
	 * Highest camera position: map size in pixels minus the visible size, computed in load step
	 * 95.
	 */
	public static int camMaxX;
	public static int camMaxY;
	public static int camMinX;
	public static int camMinY;
	public static int extraX;
	public static int extraY;
	static int panX;
	static int panTimer;
	static boolean panLocked;
	static int shakeTime;
	static int shakeDuration;
	static int shakeAmpX;
	static int shakeAmpY;
	/**
	 * Object that cullObjects never detaches; removeObject clears it when it removes it as a type
	 * 40 object in mode 1.
	 */
	static GameObject heldObject;
	static int selectedFlags;
	static boolean bossHidden;

	/**
	 * Visible area as left, top, right and bottom in 8.8 fixed point, rebuilt on each scrollCamera
	 * call.
	 */
	static int[] viewBounds = new int[4];
	/**
	 * viewBounds widened by clipW * 70 / 100 pixels on all four sides, in 8.8 fixed point; with
	 * clipW 176 that is 123 pixels.
	 */
	static int[] limitBounds = new int[4];

	/**
	 * Chooses the camera update in scrollCamera: 0 calls GameLogic.updateCamera(false), 1 calls
	 * GameLogic.snapCamera, and other values leave camX and camY as they are before clamping.
	 */
	static int cameraMode;
	/**
	 * Level index into levelNameIds, levelRequirements and levelTypeFlags, -1 before any level;
	 * the save record keeps it as a signed byte.
	 */
	public static int currentLevel = -1;
	/**
	 * Level chosen in level select; handleRankings shows its five record times and recordTime
	 * updates them. It is read from byte 202 of the save record.
	 */
	public static int bestLevel = -1;
	public static boolean savedFlag;
	/**
	 * Highest level reached outside level select; handleLevelSelect scans levels 0 up to this
	 * value.
	 */
	public static int maxUnlocked;
	/**
	 * Last level that handleLevelSelect found playable in order; bestLevel is capped to it.
	 */
	public static int lastLevel;

	/**
	 * loadSoundEngine passes entry 3 as the sound volume.
	 */
	static final int[] sectionPercents = new int[] {
	0, 33, 80, 100
	};
	/**
	 * Read from bytes 4 and 3 of the save record.
	 */
	static int startLives = 3;
	static int maxLives = 3;
	/**
	 * Track that resumeGame restarts on channel 0, or -1 for none; saveMusicState fills it
	 * together with resumeMusicLoop.
	 */
	static int resumeMusic = -1;
	static int currentMusic = -1;
	static boolean resumeMusicLoop;

	/**
	 * Picks what loadStep does in each step: 0 loads fonts and base sprites, 1 runs loadLevelStep,
	 * 2 runs GameLogic.runCleanupStep.
	 */
	public static int loadMode;
	/**
	 * Step number passed to the loaders; loadStep advances it after each step until it reaches
	 * stepLimit and sets stepDone.
	 */
	public static int stepIndex;
	public static int stepLimit;
	public static int loadTarget;
	public static int targetState;
	static int returnState;
	public static int stepTotal;
	public static boolean loadStarted;
	public static boolean stepDone;
	public static boolean loadPaused;
	public static boolean loadFailed;
	/**
	 * Progress text written by the loaders, such as the index of the sprite being loaded.
	 */
	public static String statusText;
	static boolean firstFrame;
	static boolean showLoadingBar;
	static boolean pollWhileLoading;
	static boolean pauseOpened;
	public static int selectedRow = -1;
	public static int selectedColumn = -1;
	public static boolean listLocked = false;
	/**
	 * Slot 9 receives the position of bestLevel inside its pack when level select opens.
	 */
	public static int[] savedCursors = new int[10];

	public static int[] currentTable;
	/**
	 * Copy of the current list's item ids, filled by setItems. A set top bit marks an entry that
	 * the cursor skips. Lists longer than 20 items do not fit.
	 */
	public static int[] entryTable = new int[20];
	public static int listType;
	/**
	 * Index into entryTable of the selected entry; scrollTop is the first visible row and
	 * visibleRows the page height.
	 */
	public static int cursor;
	public static int scrollTop;
	public static int tableLength;
	public static int visibleRows;
	public static int menuFadeAction;
	public static boolean anySelected = false;
	static boolean busy = false;
	static int packIndex = 0;
	public static int lastPackIndex = -1;

	static final int[] colorPalette = new int[] {
	14835037, 1201877, 16371768, 4249262
	};
	public static final int[] mainMenuItems = new int[] {
	91, 69, 152, 72, 73, 75, 77
	};
	public static final int[] pauseMenuItems = new int[] {
	92, 93, 223, 73, 68, 77
	};
	public static int[] levelNameIds = new int[] {
	141, 142, 143, 144, 145, 146, 147, 148
	};
	/**
	 * handleResults compares the selected entry against 214, 215 and 216 after masking off the top
	 * four bits.
	 */
	public static int[] resultsMenuItems = new int[] {
	215, 214, 216
	};
	public static int[] packAItems = new int[] {
	162, 163
	};
	public static int[] packBItems = new int[] {
	162, 163, 165
	};
	public static int[] packCItems = new int[] {
	162, 163, 165
	};
	/**
	 * Levels grouped into packs of 2, 3 and 3 entries, 8 in all, matching levelNameIds.
	 * levelPackIndex, levelIndexInPack and advanceLevel walk these lengths, and advanceLevel skips
	 * an entry whose top bit is set.
	 */
	public static int[][] packSpans = new int[][] {
	packAItems, packBItems, packCItems
	};

	/**
	 * True while a popup is open. runFrame then sends the state handler no message 1 and redraws
	 * it only when redrawNeeded is set.
	 */
	public static boolean transitionActive = false;
	public static boolean popupAnswered = false;
	/**
	 * 0 for a plain message from showMessage, 1 for a question from askQuestion or
	 * askQuestionText. popupTextId keeps the question's text id, or -1 when the text was passed
	 * directly, so handleResults can tell which question was answered.
	 */
	public static int popupKind;
	public static int popupTextId;
	public static String currentLevelName;
	/**
	 * Answer index of the question; askQuestion sets the default, and handleResults acts on choice
	 * 1.
	 */
	public static int popupChoice;
	public static boolean popupCancellable;
	public static int textHeight;
	static boolean cancelRequested;
	static int dialogPageCount;
	static boolean dialogShown;
	static int dialogState;
	static int transitionState;
	static int transitionStep;
	static int transitionSize = 16;
	public static int rankIndex = 0;
	public static int rankScore = 0;
	public static int rankBonus = 0;
	public static int rankRings = 0;
	public static int rankEnemies = 0;
	public static String[] rankLetters = new String[] {
	"S", "A", "B", "C"
	};
	public static long rankTimeSlow = 300000L;
	public static long rankTimeFast = 150000L;
	public static int totalRings = 0;
	public static int totalEnemies = 0;

	static boolean musicOn;
	static int unlockFlags;
	static boolean hasSaveRecord;
	static boolean sfxOn;
	/**
	 * One int per level, stored little-endian at bytes 10 to 41 of the save record.
	 */
	static int[] bestTimes = new int[8];
	/**
	 * Five best times per level, 8 levels by 5 places. Level L uses entries L * 5 to L * 5 + 4,
	 * fastest first, and 0 marks an empty place. They are stored at bytes 42 to 201 of the save
	 * record.
	 */
	static int[] recordTimes = new int[40];
	static int languageIndex;
	static int warmupFrames = 0;
	public int splashStep;
	/**
	 * Lines of text 202, split by splitLines in base loading step 6.
	 */
	static String[] rankNames;
	static boolean firstRun = true;
	/**
	 * Eight text ids, set in the constructor, from which drawLoadingHint picks.
	 */
	public int[] hintTextIds;
	static int menuStep = 0;
	public static int bonusCount = 0;
	public static int extraCount = 0;
	boolean textMode;
	static String[] aboutLines;
	static int helpPage = 0;
	static int helpPageCount = 0;
	static int helpSection;
	static boolean noticeEnabled;
	static int textY;
	static String[] splashLines;
	public static int bonusPhase = 0;
	public static int levelPhase = 0;
	/**
	 * Set by level select and cleared when it returns to the main menu.
	 */
	static boolean timeAttackMode = false;
	int loadedLevel;
	static long bestTime = 0L;
	static GameObject lastObject;

	/**
	 * Row i lists the flags that level i needs, and the code here tests only the first entry. Flag
	 * n is bit (n - 17) / 2 of unlockFlags, so 17 is bit 0 and 27 is bit 5; -1 means no
	 * requirement.
	 */
	static final int[][] levelRequirements = new int[][] {
	{-1}, {17}, {19}, {-1}, {21}, {23}, {25}, {27, 29}
	};
	static final int[] levelRewards = new int[] {
	18, 20, 22, 24, 26, 28, 30
	};
	static int checkpointX;
	static int checkpointY;
	static int checkpointLevel;
	public static boolean checkpointSet;
	static int[] snapshot;
	static int snapshotFlags;
	static int[] savedPlayer;
	static GameObject mapMarker;
	static int mapState;
	static int currentItem;
	static int itemX;
	static int resultMode;
	static int resultCode;

	/**
	 * Sprites indexed as in spriteNames, filled by loadLevelStep one index per step; sprites the
	 * level does not use are set to null.
	 */
	public static Sprite[] sprites;
	/**
	 * Two tile sets built in load steps 87 and 90: index 0 for tile layer 0 and index 1 for layer
	 * 1.
	 */
	public static Sprite[] tileSets;
	public static Sprite[] fonts;
	public static Sprite splashSprite;
	public static Sprite hudSprite;
	public static Sprite uiSprite;
	public static Sprite creditsSprite;
	public static String menuText;
	public static int menuTextLines;
	public static int menuFadeDirection;
	public static long menuFadeTime;
	boolean useCachedText;
	int[] textSlots;
	public static boolean redrawNeeded = false;
	public static boolean selectionChanged = false;
	static GameData[] tileLayers;
	public static byte[] levelData;
	static Object cache;
	public static long spriteLoadMask;
	public static int spriteLoadIndex;

	/**
	 * Both parse the digits after the slash, giving 12 and 8. Level L's data pack is "/" + (12 +
	 * L), so level 0 opens "/12", and tile set t comes from "/" + (8 + t).
	 */
	static final int packBase = Integer.parseInt("/12".substring("/12".indexOf('/') + 1, "/12".length()));
	static final int tileBase = Integer.parseInt("/8".substring("/8".indexOf('/') + 1, "/8".length()));

	/**
	 * Per-level type bits. The low byte picks the tile set pack through getTileSetIndex, so 513
	 * gives set 1 and 258 gives set 2; bit 0 is tested by isSpecialLevel.
	 */
	static final int[] levelTypeFlags = new int[] {
	0, 256, 1, 1, 513, 2, 258, 514
	};
	static byte[][] layerBlocks;
	/**
	 * Names indexed like sprites; load step 99 prints the name of every sprite slot left non-null.
	 */
	static String[] spriteNames = new String[] {
	"SPR_SONIC", "SPR_ACCELERATOR", "SPR_SONIC_BOOST_WAV", "SPR_SONIC_BOOST_DETAIL", "SPR_ENEMY",
	"SPR_CIRCLE", "SPR_BONUS", "SPR_LV_END", "SPR_ITEM ", "SPR_DETAIL ", "SPR_ROPE ", "SPR_BLOCKER ",
	"SPR_PLATFORM", "SPR_BUBBLE", "SPR_BOSS ", "SPR_GREECE_CIRCLE ", "SPR_GREECE_ITEM ", "SPR_FIST ",
	"SPR_SHADOWS ", "SPR_SONIC_WEREHOG ", "SPR_ENEMY_CREATOR \t", "SPR_BLAST ", "SPR_MISC \t",
	"SPR_MECC \t", "SPR_SPARKLIES ", "SPR_BALL ", "SPR_CHECKPOINT \t", "SPR_MOVINGWALL ",
	"SPR_FIRETHROWER ", "SPR_SONICSAFETYCOVER \t", "SPR_FINALBOSS \t", "SPR_WINDOW \t",
	"SPR_EUROP_CIRCLE \t", "SPR_EUROP_ITEM \t", "SPR_MAGNET \t\t", "SPR_POST \t\t", "SPR_SPIKE \t\t",
	"SPR_DRUM \t\t", "SPR_ENEMY_FISH \t", "SPR_ENEMY_BUG \t\t", "SPR_ENEMY_BIRD \t",
	"SPR_ENEMY_MINIBOSS \t"
	};

	public static GameObject[] activeObjects;
	/**
	 * Preallocated objects that createObjectAt reuses through the slot from GameUi.findFreeSlot;
	 * object types 0 and 19 take slot 0.
	 */
	public static GameObject[] objectPool;
	/**
	 * Maps a pool slot to its position in objectList, or -1 when the object is not active.
	 */
	public static byte[] objectIndex;
	/**
	 * Object records in the layout that createObjectAt reads; removeObject and detachObject change
	 * flag bits in entry 0 of a record.
	 */
	public static short[][] objectRecords;
	public static byte[] consumedRecords;
	public static short[][] triggerRecords;
	public static int triggerRecordCount;
	/**
	 * Records of objects with spawn ids above 20000; removeObject deletes their entry and
	 * decrements spawnRecordCount.
	 */
	public static short[][] spawnRecords;
	public static int objectCount;
	public static int activeCount;
	public static int spawnRecordCount;
	static int objectRecordCount;
	/**
	 * Active objects in unordered slots 0 to objectCount - 1; detachObject keeps them packed.
	 */
	public static GameObject[] objectList = new GameObject[30];
	public static int objectListCount;
	public static GameObject[] drawList = new GameObject[25];
	public static int drawListCount;
	static int spawnCursor;
	static int[] spawnQueueX;
	static int[] spawnQueueY;
	static int spawnQueueHead = -1;
	static int removedIdCount;
	/**
	 * Spawn ids of removed objects, appended by removeObject in removal order.
	 */
	static short[] removedSpawnIds = new short[360];
	static byte[] tileData;
	public static int levelCounter = 0;
	public static int ringCount = 0;
	public static int scoreCount = 0;
	public static boolean bonusActive = false;
	public static boolean shieldActive = false;
	public static int comboCount = 0;
	public static int comboTimer = 0;
	public static int hitCount = 0;
	public static int enemyCount = 0;
	public static int itemCount = 0;
	public static int bonusTimer = 0;

	/**
	 * Keys whose masks are in here are dropped from keyDown at once in keyReleased, instead of
	 * being reported through keyUp.
	 */
	static int keyMaskCache;
	static int keyHeld;
	/**
	 * Bits of pressed keys, set in keyPressed; runFrame clears all of them at the end of any frame
	 * in which keyUp is non-zero.
	 */
	static int keyDown;
	static int keyUp;
	static int pressedKeys;
	static int[][] pathNodes = new int[600][];
	static int pathNodeCount = 0;
	public static int maxWaterRects = 10;
	/**
	 * Up to maxWaterRects rectangles as left, top, right and bottom in 8.8 fixed point, appended
	 * by createObjectAt for type 105 records.
	 */
	public static int[][] waterRects;
	public static int waterRectCount;
	public static String inputText = "";
	public static int[] typedDigits = new int[32];
	public static boolean sawHashKey = false;
	public static int toggledCodes;
	public static int keyLogHead;
	public static final String[] secretCodes = new String[] {
	"00", "11", "99", "98", "33", "77"
	};
	/**
	 * Bytes of resource 9 of the level pack, read in load step 11.
	 */
	static byte[] scriptData;
	static boolean preloadPending;
	static boolean scriptRunning;
	static int scriptPos;
	static int scriptEnd;
	static int scriptTimer;
	static int scriptDelay;
	static int scriptOpCount;
	static int scriptCamTargetX;
	static int scriptCamTargetY;
	static int scriptCamSteps;
	static int scriptTarget;
	static boolean scriptSkippable;
	static int scriptDepth;
	static GameObject[] scriptObjects;
	static int[] scriptVars;
	public static boolean scriptDone = false;
	static boolean scriptSkip = false;
	static int fadeState;
	static int fadeTimer;
	static int scriptCamX;
	static int scriptCamY;
	static int scriptStart;
	static boolean dialogWait;
	static int holdCounter;
	static int holdLimit;
	static int effectType;
	static int effectTimer;
	static int effectRepeat;
	static boolean hudVisible;
	static int messageTimer = 0;
	static int dialogSpeaker = -1;
	static int dialogTextId = -1;
	static int leftSoftKey = -1;
	static int rightSoftKey = -1;
	static boolean messageFlag;
	static boolean dialogActive = false;
	static int dialogStepX = 0;
	static int dialogStepY = 0;
	static int dialogWidth = 48;
	static int dialogHeight = 7;
	static int barValue = 0;
	static int dialogPage = 0;
	static int dialogX = 0;
	static int dialogY = 0;
	static String skipLabel = "5 >>";
	static String[] dialogPages;
	static GameObject dialogIcon = null;
	static int dialogIconTimer = 0;
	static boolean dialogClosing = false;
	static boolean trailActive;
	public static int timerMinutes;
	public static int levelTimer;
	public static int timerSeconds;
	static int timerMillis;
	static int timerFrames;
	static boolean pauseFlag = false;
	public static long levelStartTime = 0L;
	public static String timeText;
	static int[][] bestMarks = new int[][] {
	{-1, 0}, {-1, 0}, {-1, 0}
	};
	static int bestMarkCount = 0;
	static String scoreText = "999";
	static int cachedSpeedBar = 999;
	static int cachedBossBar = 999;
	static boolean hudDirty = true;
	static int cachedGaugeBar = 999;
	static int cachedWideGaugeBar = 999;
	static int cachedLives = 999;
	static boolean timerDirty = true;
	static boolean isNewRecord = false;
	static boolean creditsDone;

	/**
	 * Graphics of the paint call in progress, set by renderFrame. The static drawing helpers all
	 * go through it, so they work only during a frame.
	 */
	public static Graphics gfx = null;
	private static Graphics lastGraphics = null;
	static boolean pendingPaint;
	/**
	 * Negative while the frame thread is not running. startThread sets 0 and starts the thread;
	 * requestStop, or an exception during a frame, sets -1, which ends the loop in run.
	 */
	static int threadState;
	static long frameStart;
	/**
	 * Set by resumePainting to force a redraw; the state handlers redraw when this or redrawNeeded
	 * is set, and renderFrame clears it after the frame.
	 */
	static boolean repaintNow;
	private static int screenWidth = 0;
	private static int screenHeight = 0;
	static Display display;
	/**
	 * Keeps renderFrame calls from overlapping. The constructor sets it so that paints before
	 * run() starts do nothing, and run clears it.
	 */
	private static boolean inPaint;
	static MIDlet midlet;
	/**
	 * Target milliseconds per frame; run sleeps for whatever remains of it after each repaint.
	 */
	private static int frameDelayMs = 62;
	private long lastTick;
	private Image backBuffer = null;
	private Graphics backGfx = null;
	/**
	 * Milliseconds since the previous frame, clamped by renderFrame to 0..1000.
	 */
	static int frameDelta;
	private static long frameTimeBase;
	static int elapsedMs;
	static int paintCount;
	static GameCanvas activeCanvas;
	/**
	 * Hold counters for 20 actions: keyNow holds this frame and keyPrev the previous one, and
	 * updateKeyHistory advances them.
	 */
	static byte[] keyPrev;
	static byte[] keyNow;
	/**
	 * keyActionMap maps key codes to action numbers, and keyCodeMap maps other codes to values;
	 * setKeyMapping picks one of them by its flag.
	 */
	private static Hashtable keyActionMap;
	private static Hashtable keyCodeMap;

	/**
	 * One unit in 8.8 fixed point and the scale of the sineTable values; mulFixed and divFixed
	 * round at this scale.
	 */
	static final int trigScale = 256;
	static Random random;
	private static int[] sineTable;
	private static int[] invTable;
	/**
	 * Angle units per full turn, so the turn constants below are 64, 128, 192 and 256.
	 */
	static final int angleSteps = 256;
	static final int quarterTurn = degToAngle(90);
	static final int halfTurn = degToAngle(180);
	static final int threeQuarterTurn = degToAngle(270);
	static final int fullTurn = degToAngle(360);
	// pi in 8.8 fixed point
	static final int piFixed = 804;
	/**
	 * Two clipped endpoints written by intersectSegment, as {x, y} pairs.
	 */
	static int[][] segmentOut = new int[2][2];

	/**
	 * Path of the open pack. openPack does nothing when asked for the same path, and seekResource
	 * reopens the pack from it.
	 */
	private static String loadedPath;
	private static InputStream resStream;
	/**
	 * Bytes consumed from resStream since it was opened, kept so that seekOffset can skip forward
	 * or reopen to go back.
	 */
	private static int resOffset;
	private static short resTotal;
	/**
	 * Offset table of the current block, with one entry more than it has resources, so resource i
	 * spans blockOffsets[i] to blockOffsets[i + 1].
	 */
	private static int[] blockOffsets;
	private static short blockTableCount;
	/**
	 * First resource index of each block. Block 0 is the pack file itself; block b above 0 is read
	 * from the path plus "." and b.
	 */
	private static short[] blockStarts;
	private static int blockIndex;
	/**
	 * First byte of the resource that seekResource found last; it is consumed there, so readBytes
	 * returns only the bytes after it.
	 */
	static int lastByte;
	private static boolean pendingSeek;
	private static byte[] skipBuffer;
	/**
	 * Byte strings loaded once by loadStringBlock; getBlockString decodes entry i.
	 */
	static byte[][] stringTable;
	private static int bytesRead = 0;
	static int stringCount;
	static String charset = "UTF-8";
	/**
	 * Text of the current language: all strings in one byte array, with stringOffsets marking
	 * where each one starts.
	 */
	private static byte[] stringData;
	private static int[] stringOffsets;
	private static String[] stringCache;
	private static String langEN = "EN";
	private static String langDE = "DE";
	private static String langFR = "FR";
	private static String langIT = "IT";
	private static String langES = "ES";
	private static String langBR = "BR";
	private static String langPT = "PT";
	private static String langJP = "JP";
	private static String langCN = "CN";
	private static String langKR = "KR";
	private static String langRU = "RU";
	private static String langTR = "TR";
	private static String langPL = "PL";
	private static String langCZ = "CZ";

	/**
	 * Saves which track was playing before stopping channel 0, then sets pendingPaint, so
	 * renderFrame skips frames and run only sleeps until resumeGame.
	 */
	protected final void pauseGame() {
		saveMusicState();
		GameLogic.stopSound(0);
		pausePainting();
	}

	/**
	 * Painting resumes first, which resets the frame clock, and then the saved track restarts with
	 * its loop setting.
	 */
	protected final void resumeGame() {
		resumePainting();
		GameLogic.playMusic(0, resumeMusic, resumeMusicLoop);
		GameUi.clearAllFlags();
	}

	public void hideNotify() {
		pauseGame();
	}

	public void showNotify() {
		resumeGame();
	}

	/**
	 * Starts the looping track for the current level unless channel 0 is already playing, so it
	 * can be called repeatedly. The first test that matches wins, so the order decides the track
	 * for a level that passes several tests.
	 */
	static void playLevelMusic() {
		try {
			if (GameData.isPlaying(0)) {
				return;
			}
			if (isStandardLevel(currentLevel)) {
				GameLogic.playMusic(0, 7, true);
			} else if (GameUi.isMarked(currentLevel)) {
				GameLogic.playMusic(0, 8, true);
			} else if (isSpecialLevel(currentLevel)) {
				GameLogic.playMusic(0, 4, true);
			} else if (GameUi.isFinalBossLevel(currentLevel)) {
				GameLogic.playMusic(0, 9, true);
			} else if (GameUi.hasTypeOne(currentLevel)) {
				GameLogic.playMusic(0, 6, true);
			} else if (GameUi.hasTypeTwo(currentLevel)) {
				GameLogic.playMusic(0, 5, true);
			} else if (GameUi.hasTypeThree(currentLevel)) {
				GameLogic.playMusic(0, -1, true);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Reads the string block "/0", prepares 10 sound slots, sets the volume from
	 * sectionPercents[3] and loads tracks from "/3". An exception stops the loading silently.
	 */
	static void loadSoundEngine() {
		statusText = "-- LOAD SOUND ENGINE --";
		try {
			loadStringBlock("/0");

			GameData.initSounds(10);
			GameData.setVolume(sectionPercents[3]);

			// level music tracks are loaded per level, all other sounds up front
			for (int track = 0; track < 10; track++) {
				if (track == 7 || track == 8 || track == 4 || track == 9 || track == 6 || track == 5 || track == -1) {
					continue;
				}

				GameData.loadSound("/3", track);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Reports false while musicOn is off, whatever the channel is doing, and also on any
	 * exception.
	 */
	static boolean isSoundPlaying(int channel) {
		if (musicOn) {
			try {
				return GameData.isPlaying(channel);
			} catch (Exception e) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Remembers the track on channel 0 for resumeGame, or -1 when nothing is playing or the check
	 * fails. Tracks 2 and 3 are marked not to loop on resume; every other track loops.
	 */
	static void saveMusicState() {
		resumeMusic = -1;
		try {
			if (currentMusic >= 0 && GameData.isPlaying(0)) {
				resumeMusic = currentMusic;
				resumeMusicLoop = true;
				if (currentMusic == 2 || currentMusic == 3) {
					resumeMusicLoop = false;
				}
			}
		} catch (Exception e) {
			resumeMusic = -1;
		}
	}

	/**
	 * Exceptions from any handler, and from checkTypedCode, are swallowed here.
	 */
	public final void dispatchState(int nMsg) throws Exception {
		try {
			// Messages are 0 on entering, 1 to update, 2 to draw and 3 on leaving, as runFrame
			// sends them. States with no case get nothing, and GameUi.checkTypedCode runs after
			// the handler on each call.
			switch (state) {
				case 1:
				SceneEvents.initGame(this, nMsg);
				break;

				case 2:
				SceneEvents.showSplash(this, nMsg);
				break;

				case 3:
				SceneEvents.showTitleMenu(this, nMsg);
				break;

				case 4:
				SceneEvents.showLoadingScreen(this, nMsg);
				break;

				case 6:
				SceneEvents.showMainMenu(this, nMsg);
				break;

				case 7:
				SceneEvents.showOptionsMenu(this, nMsg);
				break;

				case 10:
				SceneEvents.showContinueMenu(this, nMsg);
				break;

				case 11:
				SceneEvents.showPauseMenu(this, nMsg);
				break;

				case 13:
				SceneEvents.runGamePlay(this, nMsg);
				break;

				case 14:
				SceneEvents.showAboutScreen(this, nMsg);
				break;

				case 15:
				SceneEvents.showHelpPages(nMsg);
				break;

				case 18:
				SceneEvents.showLevelResults(this, nMsg);
				break;

				case 19:
				SceneEvents.showGameOver(this, nMsg);
				break;

				case 21:
				handleLevelSelect(this, nMsg);
				break;

				case 22:
				handleRankings(nMsg);
				break;

				case 23:
				handleResults(nMsg);
				break;

				case 24:
				SceneEvents.showLevelIntro(this, nMsg);
				break;

				case 25:
				SceneEvents.showItemUnlock(this, nMsg);
				break;

				case 26:
				handleCredits(nMsg);
				break;

				default:
				break;
			}
			GameUi.checkTypedCode();
		} catch (Exception e) {
		}
	}

	/**
	 * Runs one frame: key state, the entry message, update and draw, then any state switch, the
	 * counters and sound. Message 3 goes to the old handler before state changes, and the new
	 * handler gets message 0 at the start of the next frame.
	 */
	public final void runFrame() throws Exception {
		GameLogic.updateKeyState();

		if (stateEntered) {
			stateEntered = false;
			frameCount = 0;
			stateTime = 0;
			dispatchState(0);
		}
		// While a popup is open the state handler gets no update; its screen is redrawn under the
		// popup only when redrawNeeded is set.
		if (transitionActive) {
			GameUi.updatePopup();

			if (redrawNeeded) {
				dispatchState(2);
				redrawNeeded = false;
				if (transitionActive) {
					GameUi.drawPopupSoftKeys(gfx);
					// States 11 and 19 get black 16-pixel bars at the top and bottom before the
					// popup is drawn.
					if (state == 11 || state == 19) {
						gfx.setColor(0);
						fillRect(0, getScreenHeight() - 16, getScreenWidth(), 16);
						fillRect(0, 0, getScreenWidth(), 16);
					}
					GameUi.drawPopup(gfx);
				}
			}

			// If the popup closed during this frame, updates resume at once after
			// GameUi.resetFlagSets. In that frame message 2 came before message 1, the reverse of
			// the normal order.
			if (!transitionActive) {
				GameUi.resetFlagSets();
				dispatchState(1);
			}
		} else {
			// Normal order: update first, then draw only if the update did not open a popup.
			dispatchState(1);
			if (!transitionActive) {
				dispatchState(2);
				GameLogic.drawSoftKeys(gfx);
			}
		}

		// A state switch was requested during this frame. The old handler gets message 3, then
		// state takes nextState and stateEntered queues message 0 for the next frame.
		if (stateChangePending) {
			dispatchState(3);
			stateChangePending = false;
			stateEntered = true;
			state = nextState;
			nextState = -1;
		}
		frameCount++;
		stateTime += frameDelta;
		try {
			GameData.updateSound();
		} catch (Exception e) {
		}

		// Any release reported in keyUp clears every bit of keyDown, not only the released key,
		// after the frame has seen it.
		if (keyUp != 0) {
			keyDown = 0;
		}
		keyUp = 0;
	}

	/**
	 * Runs one loading step per call, so loading spreads over frames. In mode 0 only steps 1 and 6
	 * do work, and stepIndex advances past the others anyway. With stepLimit 100 the last step run
	 * is 99, after which stepDone stops the count.
	 */
	public final void loadStep() {
		if (loadMode == 0) {
			switch (stepIndex) {
				case 1:
				openPack("/5");
				// Two sprites from pack "/5", resources 1 and 2, with their palettes chosen by
				// masks 3 and 1.
				creditsSprite = loadSprite(1, 3, true, true);
				hudSprite = loadSprite(2, 1, true, true);
				closeResource();
				break;

				case 6:
				try {
					// Language index 0 opens "/EN". Text 202 for rankNames is read right after the
					// pack is loaded.
					loadTextPack(new StringBuffer().append("/").append(getLanguageCode(languageIndex)).toString(), 0);

					rankNames = splitLines(GameUi.getTextUpper(202));

					openPack("/2");

					// Font from resource 0 of "/2": mask 7 is given, but with buildPalettes false
					// no palette is built here. Its character table is resource 1.
					fonts[0] = loadSprite(0, 7, false, false);

					fonts[0].setCharMap(0);
					fonts[0].setCharTable((short[]) readObjectAt(1));
					closeResource();
				} catch (Exception e) {
				}
				break;

				default:
				break;
			}
		} else if (loadMode == 1) {
			loadLevelStep();
		} else if (loadMode == 2) {
			GameLogic.runCleanupStep();
		}
		if (!stepDone) {
			stepIndex++;
			if (stepIndex >= stepLimit) {
				stepDone = true;
			}
		}
	}

	static Sprite loadSprite(int resIndex, int paletteMask, boolean buildPalettes, boolean withCache) {
		return loadSpriteInto(null, resIndex, paletteMask, buildPalettes, withCache);
	}

	static Sprite reloadSprite(Sprite sprite, int resIndex, int paletteMask, boolean buildPalettes, boolean withCache) {
		return loadSpriteInto(sprite, resIndex, paletteMask, buildPalettes, withCache);
	}

	/**
	 * Reads resource resIndex from the pack opened last, so openPack must come first. A Sprite
	 * that is passed in is reused instead of allocating a new one.
	 */
	static Sprite loadSpriteInto(Sprite sprite, int resIndex, int paletteMask, boolean buildPalettes, boolean withCache) {
		if (sprite == null) {
			sprite = new Sprite();
		}

		sprite.load(readBytes(resIndex), 0);
		// Bit i of paletteMask builds palette i: 3 builds palettes 0 and 1, and 15 builds 0
		// to 3. Nothing is built unless buildPalettes is set, and the cache needs both flags.
		for (int i = 0; paletteMask >> i != 0; i++) {
			if (((paletteMask >> i) & 1) != 0 && buildPalettes) {
				sprite.buildPalette(i, 0, -1, -1);
			}
		}
		if (buildPalettes && withCache) {
			sprite.buildCache();
		}
		return sprite;
	}

	/**
	 * Copies itemIds into entryTable, which has room for 20 entries, and keeps itemIds as
	 * currentTable; cursorSlot and rowCount go to GameUi.setScroll.
	 */
	public static void setItems(int cursorSlot, int[] itemIds, int rowCount) {
		currentTable = itemIds;
		tableLength = itemIds.length;
		for (int i = 0; i < tableLength; i++) {
			entryTable[i] = itemIds[i];
		}

		GameUi.setScroll(cursorSlot, rowCount);
	}

	// entries with the top bit set cannot be selected
	public static void handleListInput() {
		anySelected = false;
		for (int i = 0; i < tableLength; i++) {
			// A list with no selectable entry is left alone; otherwise the do-while loops below
			// could never find an entry to stop on.
			if ((entryTable[i] & 0x80000000) != Integer.MIN_VALUE) {
				anySelected = true;
				break;
			}
		}
		if (!anySelected) {
			return;
		}

		// Moving up. Past the first entry the cursor wraps to the last one and the last page is
		// shown: with 7 entries and 5 visible rows, scrollTop becomes 2. The loop repeats to step
		// over unselectable entries.
		if (GameUi.testFlag(1028, false)) {
			do {
				cursor--;
				if (cursor < scrollTop) {
					scrollTop--;
				}

				if (cursor < 0) {
					cursor = tableLength - 1;
					scrollTop = 0 > tableLength - visibleRows ? 0 : tableLength - visibleRows;
				}
			} while ((entryTable[cursor] & 0x80000000) == Integer.MIN_VALUE);
			redrawNeeded = true;

			// In state 11 the list is not redrawn; selectionChanged is set instead.
			if (state == 11) {
				redrawNeeded = false;
				selectionChanged = true;
			}
		}
		// Moving down wraps from the last entry to the first and resets scrollTop to 0.
		if (GameUi.testFlag(2304, false)) {
			do {
				cursor++;
				if (cursor > scrollTop + visibleRows - 1) {
					scrollTop++;
				}

				if (cursor == tableLength) {
					cursor = 0;
					scrollTop = 0;
				}
			} while ((entryTable[cursor] & 0x80000000) == Integer.MIN_VALUE);
			redrawNeeded = true;

			if (state == 11) {
				redrawNeeded = false;
				selectionChanged = true;
			}
		}
	}

	static final void fillColorRect(int color, int x, int y, int w, int h) {
		gfx.setColor(color);
		fillRect(x, y, w, h);
	}

	/**
	 * Alpha is a percentage turned into the top byte of an ARGB color, so 50 gives 127. The clip
	 * is reset to the play area first.
	 */
	static final void fillTranslucentRect(int color, int alpha, int x, int y, int w, int h) {
		gfx.setClip(clipX, clipY, clipW, clipH);

		GameLogic.setRgbColor(255 * alpha / 100 << 24 | color & 0xffffff);

		GameLogic.fillClippedRect(x, y, w, h);
	}

	/**
	 * Opens a plain message popup. The text is wrapped to 156 pixels and prepared once, and
	 * textHeight is kept for layout; popupTextId -1 marks text that was not taken from the table.
	 */
	public static void showMessage(String text) {
		popupKind = 0;
		popupTextId = -1;
		currentLevelName = text;
		menuText = fonts[0].wrapText(currentLevelName, 156);
		fonts[0].prepareText(menuText);
		textHeight = Sprite.getTextHeight();
		redrawNeeded = true;
	}

	/**
	 * Opens a question popup for text id textId; the answer comes back in popupChoice once
	 * popupAnswered is set, which is how handleResults reads it.
	 */
	public static void askQuestion(int textId, int defaultChoice, boolean cancellable) {
		popupKind = 1;
		popupCancellable = cancellable;
		popupTextId = textId;
		currentLevelName = GameUi.getTextUpper(textId);
		popupChoice = defaultChoice;
		menuText = fonts[0].wrapText(currentLevelName, 156);
		fonts[0].prepareText(menuText);
		textHeight = Sprite.getTextHeight();
		redrawNeeded = true;
	}

	/**
	 * Same as askQuestion for a ready-made string, with popupTextId -1 so that no text id can
	 * match it.
	 */
	public static void askQuestionText(String text, int defaultChoice, boolean cancellable) {
		popupKind = 1;
		popupCancellable = cancellable;
		popupTextId = -1;
		currentLevelName = text;
		popupChoice = defaultChoice;
		menuText = fonts[0].wrapText(currentLevelName, 156);
		fonts[0].prepareText(menuText);
		textHeight = Sprite.getTextHeight();
		redrawNeeded = true;
	}

	/**
	 * Fills the single placeholder "%s0" with value.
	 */
	public static String replaceArg(String template, String value) {
		return replaceArgs(template, new String[] { value });
	}

	// replaces "%sN" (N = 0..9) with args[N]
	public static String replaceArgs(String template, String[] args) {
		String result = "";
		if (template.indexOf('%') < 0) {
			return template;
		}
		int startPos = 0;
		int foundPos = 0;

		// For example, "Got %s0 rings" with {"5"} gives "Got 5 rings". A '%' in one of the last two
		// positions, or no further '%', copies the rest and ends the loop.
		do {
			if ((foundPos = template.indexOf('%', foundPos)) < 0
					|| foundPos >= template.length() - 2) {

				result = new StringBuffer().append(result)
					.append(template.substring(startPos)).toString();

				foundPos = -1;
				continue;
			}

			int index;
			// Only the character two places after '%' is checked for a digit; the one in between
			// is not checked. A '%' without a digit there is kept, and the search goes on one
			// character later.
			if ((index = template.charAt(foundPos + 2) - 0x30) < 0 ||
					index > 9) {
				foundPos++;
				continue;
			}

			result = new StringBuffer().append(result)
					.append(template.substring(startPos, foundPos))
					.toString();

			result = new StringBuffer().append(result).append(args[index])
					.toString();

			// Skips the three characters of the placeholder.
			foundPos += 3;
			startPos = foundPos;
		} while (foundPos >= 0);
		return result;
	}

	/**
	 * Reads record 1 of the store "sn" as 203 bytes. Bytes 0 to 2 are flags, 3 and 4 are lives, 5
	 * is skipped, 6 is savedFlag, and 7 is currentLevel as a signed byte, so -1 survives. Byte 8
	 * is maxUnlocked and 9 is unlockFlags, followed by 8 and then 40 little-endian ints, with
	 * bestLevel in byte 202. An exception leaves the remaining fields as they were.
	 */
	public static void loadSaveData() {
		try {
			byte[] buffer = new byte[203];
			RecordStore rs;
			if ((rs = RecordStore.openRecordStore("sn", true)) != null && rs.getNumRecords() > 0) {
				rs.getRecord(1, buffer, 0);
				int pos = 0;

				hasSaveRecord = (buffer[pos++] & 0xFF) != 0;
				sfxOn = (buffer[pos++] & 0xFF) != 0;
				musicOn = (buffer[pos++] & 0xFF) != 0;
				maxLives = buffer[pos++];
				startLives = buffer[pos++];
				pos++;
				savedFlag = (buffer[pos++] & 0xFF) != 0;
				currentLevel = buffer[pos++];
				maxUnlocked = buffer[pos++] & 0xFF;
				unlockFlags = buffer[pos++] & 0xFF;

				for (int i = 0; i < 8; i++) {
					// Little-endian: the bytes 0x10, 0x27, 0, 0 give 10000.
					bestTimes[i] =
						(buffer[pos++] & 0xff) + ((buffer[pos++] & 0xff) << 8) +
						((buffer[pos++] & 0xff) << 16) +
						((buffer[pos++] & 0xff) << 24);
				}

				for (int i = 0; i < 40; i++) {
					recordTimes[i] =
						(buffer[pos++] & 0xff) + ((buffer[pos++] & 0xff) << 8) +
						((buffer[pos++] & 0xff) << 16) +
						((buffer[pos++] & 0xff) << 24);
				}

				bestLevel = buffer[pos] & 0xFF;
			} else {
				// An empty store gets a zero-filled record, so record 1 exists on the next load;
				// the defaults in memory stay.
				rs.addRecord(buffer, 0, 203);
			}

			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Resets progress in memory only. The sound flags and lives are kept, and this method writes
	 * nothing to the record store.
	 */
	public static void resetSaveData() {
		currentLevel = -1;
		maxUnlocked = 0;
		bestLevel = -1;
		lastLevel = 0;
		packIndex = 0;
		savedFlag = false;
		int i;

		for (i = 0; i < bestTimes.length; i++) {
			bestTimes[i] = 0;
		}
		for (i = 0; i < recordTimes.length; i++) {
			recordTimes[i] = 0;
		}

		unlockFlags = 0;
	}

	/**
	 * With useCachedText the platform font draws the text in color textSlots[palette]; otherwise
	 * fonts[font] draws it with that palette.
	 */
	final void drawFontText(int font, int palette, String text, int x, int y, int anchor) {
		if (useCachedText) {
			setColor(textSlots[palette]);
			drawText(text, x, y, anchor);
			return;
		}
		fonts[font].setPalette(palette);
		fonts[font].drawString(gfx, text, x, y, anchor);
	}

	/**
	 * One game update: the script runs when preloadPending is set, the camera moves before the
	 * world updates, and culling runs last on the updated positions.
	 */
	final void updateGame() throws Exception {
		if (preloadPending) {
			GameLogic.runScript();
		}
		scrollCamera();
		GameLogic.updateWorld();
		cullObjects();
	}

	public final void drawLoadingHint() {
		switch (menuStep) {
			case 0:
			int index;
			// Hints 0 to 3 are for normal levels and 4 to 7 for marked ones. One is chosen on the
			// first call and kept, because nothing resets menuStep.
			if (!GameUi.isMarked(currentLevel)) {
				index = absInt(getRandom()) % 4;
			} else {
				index = absInt(getRandom()) % 4 + 4;
			}
			menuText = GameUi.getTextUpper(hintTextIds[index]);
			menuText = fonts[0].wrapText(menuText, getScreenWidth() - 60);

			fonts[0].prepareText(menuText);

			menuStep = 1;
			break;

			default:
			break;
		}

		fonts[0].setPalette(4);

		// Drawn at half the screen width and 15 pixels above half the screen height.
		fonts[0].drawPage(gfx, menuText, getScreenWidth() >> 1,
		(getScreenHeight() >> 1) + 5 - 20, 3);
	}

	/**
	 * Splits on '\n' into at most 200 lines and drops anything after the 200th. "a\nb" gives {"a",
	 * "b"}, a trailing newline gives a final empty string, and "" gives {""}.
	 */
	public static String[] splitLines(String text) {
		String[] lines = new String[200];
		String remaining = text;
		int count = 0;
		for (int i = 0; i < 200; i++) {
			int newlinePos;

			if ((newlinePos = remaining.indexOf("\n")) == -1) {
				lines[count++] = remaining;
				break;
			}
			String line = remaining.substring(0, newlinePos);
			remaining = remaining.substring(newlinePos + 1);

			lines[count++] = line;
		}

		String[] result = new String[count];
		for (int i = 0; i < count; i++) {
			result[i] = lines[i];
		}
		return result;
	}

	public final void advanceLevel() {
		// First check: if the current level needs a flag that unlockFlags lacks, go to phase 2.
		// With levelPhase already 2 this check is passed over and the level advances. For level 1
		// the flag is 17, which is bit 0.
		if ((levelPhase != 2) &&
				((levelRequirements[currentLevel][0] > 0) &&
				 (((unlockFlags >> ((levelRequirements[currentLevel][0] - 17) >> 1)) & 1) ==
				  0))) {
			levelPhase = 2;
			setLevelState();
			return;
		}

		// The last level has no next one, so phase 0 ends the run.
		if (currentLevel >= levelNameIds.length - 1) {
			levelPhase = 0;
			setLevelState();
			return;
		}
		currentLevel++;
		int startIndex = 0;
		// startIndex is the first level after the current pack. The packSpans lengths 2, 3 and 3
		// add up to the 8 entries of levelNameIds. Moving from level 1 to level 2 reaches startIndex
		// 2, so packIndex becomes 1 with offset 0.
		for (int i = 0; i <= packIndex; i++) {
			startIndex += packSpans[i].length;
		}

		if (currentLevel >= startIndex) {
			packIndex++;
		}
		int offset = currentLevel;
		for (int i = 0; i < packIndex; i++) {
			offset -= packSpans[i].length;
		}

		if ((packSpans[packIndex][offset] & 0x80000000) == Integer.MIN_VALUE) {
			currentLevel++;
		}

		// Skipping an entry can pass the last level, which also leads to phase 0.
		if (currentLevel > levelNameIds.length - 1) {
			levelPhase = 0;
			setLevelState();
			return;
		}
		levelPhase = 1;
		setLevelState();
	}

	/**
	 * Phase 0 goes to state 26 through loading state 4 with loadTarget 2. Phases 1 and 2 set
	 * menuFadeAction 4 with target states 24 and 25.
	 */
	public static void setLevelState() {
		switch (levelPhase) {
			case 0:
			loadTarget = 2;
			targetState = 26;
			GameUi.setPendingState(4);
			return;

			case 1:
			menuFadeAction = 4;
			targetState = 24;
			break;

			case 2:
			menuFadeAction = 4;
			targetState = 25;
			return;

			default:
			break;
		}
	}

	public static void handleLevelSelect(GameCanvas canvas, int nMsg) throws Exception {
		if (nMsg == 0) {
			GameLogic.setSoftKeys(41, 39, false);
			menuFadeDirection = 1;
			menuFadeTime = 0L;
			timeAttackMode = true;
			// Walks levels 0 to maxUnlocked in order. Levels with requirement -1 are passed over;
			// otherwise the first missing flag stops the walk, and each satisfied one becomes
			// lastLevel. With unlockFlags 1 and maxUnlocked 4, level 1 (flag 17, bit 0) sets
			// lastLevel to 1, and level 2 (flag 19, bit 1) stops the walk. lastLevel keeps its
			// previous value when nothing sets it.
			for (int i = 0; i <= maxUnlocked; i++) {
				if (levelRequirements[i][0] >= 0) {
					if (((unlockFlags >>
						  ((levelRequirements[i][0] - 17) /
						   2)) & 1) == 0) {
						break;
					}
					lastLevel = i;
				}
			}

			// bestLevel is kept within 0 to lastLevel before the list is built.
			if (bestLevel < 0) {
				bestLevel = 0;
			}
			if (lastLevel < bestLevel) {
				bestLevel = lastLevel;
			}

			// packIndex must be set before levelIndexInPack, which reads it.
			packIndex = levelPackIndex(bestLevel);
			savedCursors[9] = levelIndexInPack(bestLevel);
			lastPackIndex = levelPackIndex(lastLevel);

			GameLogic.buildLevelList();

			redrawNeeded = true;
		}
		if (nMsg == 1) {
			GameLogic.handleLevelListInput(canvas);

			// Picking needs a selectable entry. The cursor position becomes a global level index,
			// and the rankings state 22 is set as the target.
			if (GameUi.testFlag(49184, false) && anySelected) {
				bestLevel = GameUi.globalLevelIndex(cursor);
				currentLevel = bestLevel;
				menuFadeAction = 4;
				targetState = 22;
			}
			if (GameUi.testFlag(65536, false)) {
				GameUi.setPendingState(6);
				timeAttackMode = false;
			}
			GameUi.updateMenuFade(true);
		}

		// Draws only when something changed or a full repaint is forced.
		if (nMsg == 2 && (redrawNeeded || repaintNow)) {
			GameUi.drawTitleScreen();
			GameUi.drawSelectionMenu();
			setClip(0, 0, getScreenWidth(), getScreenHeight());

			redrawNeeded = false;
		}
	}

	/**
	 * Shows the five record times of bestLevel. testFlag(49184) targets state 13 with loadTarget
	 * 1, and testFlag(65536) heads back to level select.
	 */
	public static void handleRankings(int nMsg) throws Exception {
		if (nMsg == 0) {
			GameLogic.setSoftKeys(41, 43, false);
			GameUi.resetFlagSets();
			redrawNeeded = true;
		}
		if (nMsg == 1) {
			if (GameUi.testFlag(49184, false)) {
				menuFadeAction = 1;
				targetState = 13;
				loadTarget = 1;
			} else if (GameUi.testFlag(65536, false)) {
				menuFadeAction = 4;
				targetState = 21;
			}
			GameUi.updateMenuFade(true);
		}
		if (nMsg == 2 && (redrawNeeded || repaintNow)) {
			GameUi.drawTitleScreen();

			uiSprite.paintFrame(gfx, 0, 0, getScreenWidth() >> 1, 0, 0, 0, 0);
			fonts[0].drawString(gfx, GameUi.getTextUpper(levelNameIds[bestLevel]), getScreenWidth() >> 1, 8, 3);
			int y = 48;

			fonts[0].setPalette(4);
			fonts[0].drawString(gfx, GameUi.getTextUpper(208), getScreenWidth() >> 1, 48, 3);

			y += 30;
			// Five rows 20 pixels apart from y 78, each with the label text 209 + i and the
			// formatted time.
			for (int i = 0; i < 5; i++) {
				fonts[0].setPalette(1);
				fonts[0].drawString(gfx, GameUi.getTextUpper(209 + i),
					(getScreenWidth() >> 1) - 38, y, 3);

				fonts[0].drawString(gfx, formatTime(recordTimes[bestLevel * 5 + i]),
					(getScreenWidth() >> 1) + 30, y, 3);

				y += 20;
			}
			redrawNeeded = false;
		}
	}

	// inserts the time into the level's top 5, returns its place or -1
	static int recordTime(long nTime) {
		// A time of 0 or less is never recorded.
		if (nTime <= 0L) {
			return -1;
		}
		int[] arr = new int[5];
		int nNewTimePos = -1;
		int nListIndex = 0;
		// Stored times at or below nTime stay ahead of it and empty places (0) do not, so the new
		// time goes before the first slower or empty place. The rest shift down one, and the fifth
		// drops off. With {100, 200, 0, 0, 0} and 150 the list becomes {100, 150, 200, 0, 0} and 1
		// is returned. A time slower than five stored times returns -1 and changes nothing.
		for (int i = 0; i < 5; i++) {
			if ((recordTimes[bestLevel * 5 + nListIndex] <= nTime) &&
					(recordTimes[bestLevel * 5 + nListIndex] > 0) ||
					nNewTimePos >= 0) {
				arr[i] = recordTimes[bestLevel * 5 + nListIndex];
				nListIndex++;
			} else {
				arr[i] = (int) nTime;
				nNewTimePos = i;
			}
		}

		for (int i = 0; i < 5; i++) {
			recordTimes[bestLevel * 5 + i] = arr[i];
		}
		return nNewTimePos;
	}

	/**
	 * Results screen. On entry bestTime is recorded and the settings are saved when it placed;
	 * loadedLevel then holds that place, 0 to 4, or -1.
	 */
	public final void handleResults(int nMsg) throws Exception {
		if (nMsg == 0) {
			setItems(0, resultsMenuItems, 5);
			GameLogic.setSoftKeys(-1, 39, false);
			GameUi.resetFlagSets();
			loadedLevel = recordTime(bestTime);

			if (loadedLevel >= 0) {
				GameUi.saveSettings();
			}
			menuFadeDirection = 1;
			menuFadeTime = 0L;
			redrawNeeded = true;
		}
		if (nMsg == 1) {
			if (popupAnswered) {
				popupAnswered = false;
				menuFadeTime = 0L;
				menuFadeDirection = 1;
				// Choice 1 on text 95 goes to loading state 4 aimed at state 13, and choice 1 on
				// text 94 returns to the main menu. Other answers keep the screen open.
				if (popupTextId == 95 && popupChoice == 1) {
					targetState = 13;
					loadTarget = 1;
					GameUi.setPendingState(4);
					return;
				}
				if (popupTextId == 94 && popupChoice == 1) {
					GameUi.setPendingState(6);
					timeAttackMode = false;
					return;
				}
			} else {
				handleListInput();
				if (GameUi.testFlag(49184, false)) {
					// The top four bits are masked off before the item ids are compared.
					if ((entryTable[cursor] & 0xfffffff) == 214) {
						menuFadeAction = 4;
						targetState = 21;
					} else if ((entryTable[cursor] & 0xfffffff) == 215) {
						menuFadeAction = 2;
						askQuestion(95, 0, true);
					} else if ((entryTable[cursor] & 0xfffffff) == 216) {
						menuFadeAction = 2;
						askQuestion(94, 0, true);
					}
				}
			}
			GameUi.updateMenuFade(true);
		}
		if (nMsg == 2 && (redrawNeeded || repaintNow)) {
			// In the frame a popup closes, runFrame draws before it updates, so popupAnswered can
			// still be set here; after the restart choice the screen is not drawn.
			if (popupAnswered && popupTextId == 95 && popupChoice == 1) {
				return;
			}

			GameUi.drawTitleScreen();

			if (!transitionActive) {
				GameUi.drawTitleScreen();

				uiSprite.paintFrame(gfx, 0, 0, getScreenWidth() >> 1, 0, 0, 0, 0);
				int titleId = 204;
				if (isNewRecord) {
					titleId = 205;
				}

				fonts[0].drawString(gfx, GameUi.getTextUpper(titleId), getScreenWidth() >> 1, 8, 3);

				fonts[0].setPalette(1);

				String timeLine =
				new StringBuffer().append(GameUi.getTextUpper(206))
				.append("    ").append(formatTime(bestTime)).toString();

				fonts[0].drawString(gfx, timeLine, getScreenWidth() >> 1, 48, 3);
				String rankLine;
				// Text 207 with the place label 209 + place when a place was won and isNewRecord
				// is false; otherwise text 222.
				if (!isNewRecord && loadedLevel >= 0) {
					rankLine =
					new StringBuffer().append(GameUi.getTextUpper(207))
					.append("    ").append(GameUi.getTextUpper(209 + loadedLevel)).toString();
				} else {
					rankLine = GameUi.getTextUpper(222);
				}

				fonts[0].drawString(gfx, rankLine, getScreenWidth() >> 1, 78, 3);
				GameUi.drawMenuList(gfx, 152);

				setClip(0, 0, getScreenWidth(), getScreenHeight());
			}

			redrawNeeded = false;
		}
	}

	/**
	 * Subtracts the pack lengths 2, 3 and 3 until the value goes negative. Level 4 gives 4 - 2 =
	 * 2, then 2 - 3 < 0, so pack 1. Levels 8 and above give 3.
	 */
	static int levelPackIndex(int nLevel) {
		int nCurrentPackIndex = 0;
		int value = nLevel;
		for (int i = 0; i < 3; i++) {
			value -= packSpans[i].length;
			if (value < 0) {
				return nCurrentPackIndex;
			}
			nCurrentPackIndex++;
		}

		return 3;
	}

	/**
	 * Offset within the pack given by the packIndex field, not by nLevel: level 4 with packIndex 1
	 * gives 2. Callers set packIndex first.
	 */
	static int levelIndexInPack(int nLevel) {
		int offset = nLevel;
		for (int i = 0; i < packIndex; i++) {
			offset -= packSpans[i].length;
		}
		return offset;
	}

	GameCanvas() {
	}

	/**
	 * Sets up the canvas before the thread starts. inPaint stays true until run() clears it, the
	 * clock bases are taken, and state 1 is set.
	 */
	GameCanvas(Object midlet, Object display) {
		activeCanvas = this;
		threadState = -1;
		inPaint = true;
		GameCanvas.midlet = (MIDlet) midlet;
		GameCanvas.display = (Display) display;

		setFullScreenMode(true);
		initKeyMap();

		frameTimeBase = System.currentTimeMillis();
		lastTick = frameTimeBase;

		languageIndex = 0;
		splashStep = 0;
		hintTextIds = new int[] {
		189, 190, 191, 192, 193, 194, 195, 196};
		textMode = false;
		loadedLevel = -1;
		useCachedText = false;
		// These calls replace entries that initKeyMap wrote, so KEY_NUM2 maps to action 8 instead
		// of 1, and the same happens for keys 4, 6, 8 and 5.
		setKeyMapping(false, KEY_NUM2, 8);
		setKeyMapping(false, KEY_NUM4, 10);
		setKeyMapping(false, KEY_NUM6, 12);
		setKeyMapping(false, KEY_NUM8, 14);
		setKeyMapping(false, KEY_NUM5, 11);

		Display.getDisplay(GloftSOUN.instance);

		GameUi.resetStateMachine();
		state = 1;
	}

	/**
	 * The flag sets 32768 and 65536 are cleared after every frame, so each frame sees only what
	 * was set for it.
	 */
	final void processFrame() throws Exception {
		runFrame();
		clearConfirmFlags();
	}

	static void clearConfirmFlags() {
		GameUi.clearFlags(32768);
		GameUi.clearFlags(65536);
	}

	/**
	 * Low byte of levelTypeFlags: level 4 (513) gives 1 and level 6 (258) gives 2.
	 */
	static int getTileSetIndex(int levelToPlayIndex) {
		return levelTypeFlags[levelToPlayIndex] & 0xFF;
	}

	static boolean isStandardLevel(int levelToPlayIndex) {
		// A level is standard when the low byte of levelTypeFlags is 0 and it is not marked.
		if (((levelTypeFlags[levelToPlayIndex] & 0xFF) != 0) ||
				GameUi.isMarked(levelToPlayIndex)) {
			return false;
		}
		return true;
	}

	/**
	 * Bit 0 of levelTypeFlags is set for levels 2, 3 and 4, and GameUi.isBossLevel must also
	 * agree.
	 */
	static boolean isSpecialLevel(int levelToPlayIndex) {
		if ((levelTypeFlags[levelToPlayIndex] & 1) != 0 &&
				GameUi.isBossLevel(levelToPlayIndex)) {
			return true;
		}
		return false;
	}

	/**
	 * Level loading schedule, one step per call. Step 1 prepares and saves, 2 swaps the music, 7
	 * to 12 read level data and the script, 13 to 84 load sprites from "/7", 87 to 91 build the
	 * tile sets, and 92 to 95 build the tile layers. Steps 98 and 99 reset the camera, HUD and
	 * timers. Step numbers without a case only set statusText to "load Idle".
	 */
	public final void loadLevelStep() {
		if (stepIndex == 1) {
			GameUi.prepareLevel();

			// bit n set: sprite n is loaded for the level
			spriteLoadMask = 34361835528L;
			// maxUnlocked only grows, and it does not grow while timeAttackMode is set by level
			// select.
			if (!timeAttackMode && maxUnlocked < currentLevel) {
				maxUnlocked = currentLevel;
			}
			GameUi.saveSettings();

			Sprite.resetCache(1);
			// Marked levels get a sprite cache limit of 25 instead of 50.
			if (GameUi.isMarked(currentLevel)) {
				Sprite.setCacheLimit(1, 25);
			} else {
				Sprite.setCacheLimit(1, 50);
			}
		} else if (stepIndex == 2) {
			openPack("/3");

			// drop the music tracks of the previous level
			for (int i = 0; i < 10; i++) {
				if (i == 7 || i == 8 || i == 4 || i == 9 || i == 6 || i == 5 || i == -1) {
					try {
						GameData.unloadSound(i);
					} catch (Exception e) {
					}
				}
			}

			// The tests run in the same order as in playLevelMusic.
			try {
				if (isStandardLevel(currentLevel)) {
					GameData.loadSound("/3", 7);
				} else if (GameUi.isMarked(currentLevel)) {
					GameData.loadSound("/3", 8);
				} else if (isSpecialLevel(currentLevel)) {
					GameData.loadSound("/3", 4);
				} else if (GameUi.isFinalBossLevel(currentLevel)) {
					GameData.loadSound("/3", 9);
				} else if (GameUi.hasTypeOne(currentLevel)) {
					GameData.loadSound("/3", 6);
				} else if (GameUi.hasTypeTwo(currentLevel)) {
					GameData.loadSound("/3", 5);
				}
			} catch (Exception e) {
			}
			closeResource();
		} else if (stepIndex == 7) {
			statusText = "OPEN Level PACK --";

			openPack(
			  new StringBuffer().append("/").append(packBase + currentLevel).
			  toString());
			GameObject.globalCounter = 0;
		} else if (stepIndex == 10) {
			// Resource 8 of the level pack goes to GameUi.loadLevel, and resource 9 is the script.
			levelData = readBytes(8);
			GameUi.loadLevel(levelData);
			GameUi.clearSnapshot();
		} else if (stepIndex == 11) {
			scriptData = readBytes(9);
		} else if (stepIndex == 12) {
			statusText = "CLOSE Level PACK --";

			closeResource();
		} else if (stepIndex == 13) {
			statusText = "OPEN SPRITES PACK --";

			openPack("/7");
			spriteLoadIndex = 0;
			if (GameUi.isMarked(currentLevel)) {
				// On marked levels sprite 19 is loaded here while the pack is open, and the
				// per-sprite steps skip it.
				sprites[19] = reloadSprite(sprites[19], 19, 1, true, true);
			}
		} else if (stepIndex >= 20 &&
				   stepIndex < 20 + 64) {
			statusText =
			new StringBuffer().append("SPRITES --").append(spriteLoadIndex).
			toString();

			// Step 39 handles index 20 as well, and advancing stepIndex here keeps spriteLoadIndex
			// equal to stepIndex - 20.
			if (GameUi.isMarked(currentLevel) && spriteLoadIndex == 19) {
				spriteLoadIndex++;
				stepIndex++;
			}

			// Sprites outside the mask, and every index from 42 up, end up null.
			if ((spriteLoadMask & (1L << spriteLoadIndex)) == 0L ||
					spriteLoadIndex >= 42) {
				sprites[spriteLoadIndex] = null;
			} else {
				if (spriteLoadIndex == 0) {
					sprites[spriteLoadIndex] = reloadSprite(sprites[spriteLoadIndex], spriteLoadIndex, 1, true, true);
				} else if (spriteLoadIndex == 7) {
					sprites[spriteLoadIndex] = reloadSprite(sprites[spriteLoadIndex], spriteLoadIndex, 1, true, true);
				} else if (spriteLoadIndex == 6) {
					sprites[spriteLoadIndex] = reloadSprite(sprites[spriteLoadIndex], spriteLoadIndex, 1, true, true);
				} else if (spriteLoadIndex == 12) {
					sprites[spriteLoadIndex] = reloadSprite(sprites[spriteLoadIndex], spriteLoadIndex, 3, true, true);
				} else if (spriteLoadIndex == 14) {
					sprites[spriteLoadIndex] = reloadSprite(sprites[spriteLoadIndex], spriteLoadIndex, 15, true, true);
				} else if (spriteLoadIndex == 13) {
					sprites[spriteLoadIndex] = loadSpriteInto(sprites[spriteLoadIndex], spriteLoadIndex, 1, true, true);
				} else if (spriteLoadIndex == 24) {
					// sprite 24 is not loaded in this step
				} else if (spriteLoadIndex == 1 ||
						spriteLoadIndex == 11 ||
						spriteLoadIndex == 23 ||
						spriteLoadIndex == 31 ||
						spriteLoadIndex == 32 ||
						spriteLoadIndex == 33) {

					// These sprites build palette 1 (mask 2) and use it on marked levels, and use
					// palette 0 otherwise.
					sprites[spriteLoadIndex] = reloadSprite(sprites[spriteLoadIndex], spriteLoadIndex,
									GameUi.isMarked(currentLevel) ?
									2 : 1, true, true);

					sprites[spriteLoadIndex].setPalette(
					GameUi.isMarked(currentLevel) ? 1 : 0);
				} else if (spriteLoadIndex == 4) {
					if (GameUi.isMarked(currentLevel)) {
						sprites[spriteLoadIndex] = reloadSprite(sprites[spriteLoadIndex], spriteLoadIndex, 1, true, true);
					} else {
						sprites[spriteLoadIndex] = reloadSprite(sprites[spriteLoadIndex], spriteLoadIndex, 1, true, true);
					}
				} else if (spriteLoadIndex == 15) {
					sprites[spriteLoadIndex] = reloadSprite(sprites[spriteLoadIndex], spriteLoadIndex, 3, true, true);
				} else if (spriteLoadIndex == 21 ||
						spriteLoadIndex == 2 ||
						spriteLoadIndex == 3 ||
						spriteLoadIndex == 35) {
					// On marked levels these four slots keep whatever they held before.
					if (!GameUi.isMarked(currentLevel)) {
						sprites[spriteLoadIndex] = reloadSprite(sprites[spriteLoadIndex], spriteLoadIndex, 1, true, true);
					}
				} else {
					sprites[spriteLoadIndex] = reloadSprite(sprites[spriteLoadIndex], spriteLoadIndex, 1, true, true);
				}
			}
			spriteLoadIndex++;
		} else if (stepIndex == 20 + 64) {
			statusText = "CLOSE SPRITES PACK --";

			closeResource();
		} else if (stepIndex == 98) {
			// Places the camera at once and sorts the object records before play starts.
			GameLogic.updateCamera(true);
			pauseFlag = false;
			hudDirty = true;
			timerDirty = true;
			dialogActive = false;
			levelTimer = 0;
			GameLogic.sortObjectRecords(0);
		} else if (stepIndex == 99) {
			levelCounter = 0;
			levelStartTime = 0L;
			ActorController.unlockKeys();
			GameUi.buildPaths();
			// Logs the name of each loaded sprite to standard output.
			for (int i = 0; i < sprites.length; i++) {
				if (sprites[i] == null) {
					continue;
				}

				System.out.println(
				new StringBuffer().append(" used sprite ").append(
				spriteNames[i]).toString());
			}
			warmupFrames = 0;
		} else if (stepIndex == 87) {
			tileSets = new Sprite[2];
			tileSets[1] = new Sprite();
			tileSets[0] = new Sprite();
		} else if (stepIndex == 88) {
			statusText = "Open TileSet PACK --";

			// The low byte of levelTypeFlags picks the tile set. tileBase is 8, so set 1 opens "/9".
			int nTileSetPack = getTileSetIndex(currentLevel);
			openPack(
			  new StringBuffer().append("/").append(tileBase +
					   nTileSetPack).toString());
		} else if (stepIndex == 89) {
			// nothing to load in this step
		} else if (stepIndex == 90) {
			// Both tile sets take palette 1 on marked levels and palette 0 otherwise, as the
			// sprites do.
			tileSets[1] = loadSprite(1,
							  GameUi.isMarked(currentLevel) ?
							  2 : 1, true, true);

			tileSets[1].setPalette(
			GameUi.isMarked(currentLevel) ? 1 : 0);

			tileSets[0] = loadSprite(0,
							  GameUi.isMarked(currentLevel) ?
							  2 : 1, true, true);

			tileSets[0].setPalette(
			GameUi.isMarked(currentLevel) ? 1 : 0);
		} else if (stepIndex == 91) {
			statusText = "Close TileSet PACK --";

			closeResource();
		} else if (stepIndex == 92) {
			statusText = "OPEN Level PACK --";

			openPack(
			  new StringBuffer().append("/").append(packBase +
					   currentLevel).toString());
		} else if (stepIndex == 93) {
			// The tile view is the screen minus the two 16-pixel bars. Resources 0 to 5 are three
			// blocks for each tile layer, and resource 7 is the tile data.
			clipW = getScreenWidth();
			clipH = getScreenHeight() - 32;
			clipY = 16;
			tileLayers = new GameData[3];

			GameData.setViewport(clipW, clipH, 16, 16);

			layerBlocks = new byte[6][];

			layerBlocks[0] = readBytes(0);
			layerBlocks[1] = readBytes(1);
			layerBlocks[2] = readBytes(2);
			layerBlocks[3] = readBytes(3);
			layerBlocks[4] = readBytes(4);
			layerBlocks[5] = readBytes(5);

			tileData = readBytes(7);
		} else if (stepIndex == 94) {
			closeResource();

			// The pack is closed and memory reclaimed before the layers are built from the blocks
			// already read.
			requestGc();
		} else if (stepIndex == 95) {
			tileLayers[0] = new GameData();

			GameData.initLayer(0, layerBlocks[0], layerBlocks[1], layerBlocks[2],
							  tileSets[0], 0, 16, 1, 1);

			GameData.setLayerPosition(0, 0, 0);

			tileLayers[1] = new GameData();

			GameData.initLayer(1, layerBlocks[3], layerBlocks[4], layerBlocks[5],
							  tileSets[1], 0, 16, 0, 0);

			GameData.setLayerPosition(1, 0, 0);

			// Map extent comes from layer 1. A layer 1600 pixels wide gives 100 columns and, with
			// a 176-pixel view, camMaxX 1424.
			mapCols = GameData.getLayerWidth(1) / 16;
			mapRows = GameData.getLayerHeight(1) / 16;

			camMaxX = mapCols * 16 - clipW;
			camMaxY = mapRows * 16 - clipH;

			// The raw blocks are dropped once both layers are built.
			layerBlocks = null;
		} else if (stepIndex == 97) {
			statusText = "CLOSE Level PACK --";
		} else {
			statusText = "load Idle";
		}
	}

	/**
	 * Removes an object permanently: logs its spawn id, flags its record, detaches it, drops a
	 * spawned record's entry, and lets it go if it was held.
	 */
	static void removeObject(GameObject o) {
		if (o == null) {
			return;
		}
		// Spawn ids are logged only while the 360-entry removedSpawnIds array has room; later ones are
		// dropped.
		if (o.spawnId != -1 && removedIdCount < removedSpawnIds.length) {
			removedSpawnIds[removedIdCount++] = (short) o.spawnId;
		}

		short[][] records = GameCanvas.objectRecords;
		// Objects with ids above 20000 are kept in spawnRecords. Their entry is dropped below and
		// they are counted out of spawnRecordCount.
		if (o.spawnId > 20000) {
			records = spawnRecords;
		}

		// The record entry gets bit 4 here and loses bit 2 in detachObject, so these flag changes
		// go before the detach.
		o.attributes |= 0x40000;
		if (o.recordIndex != -1 && records[o.recordIndex] != null) {
			records[o.recordIndex][0] |= 4;
		}
		detachObject(o);

		if (o.spawnId > 20000) {
			if (o.recordIndex != -1) {
				records[o.recordIndex] = null;
			}
			spawnRecordCount--;
		}

		// A held type 40 object in mode 1 is let go.
		if (o.objectType == 40 && o.mode == 1 && heldObject == o) {
			heldObject.mode = 0;
			heldObject = null;
			SpriteBehaviors.resetScroll(o);
		}
	}

	/**
	 * Takes an object out of objectList. Unlike removeObject it sets no removal bit in the record;
	 * it only clears the bit with value 2 that createObjectAt set. An object that is not in the
	 * list is ignored.
	 */
	static void detachObject(GameObject o) {
		if (o == null) {
			return;
		}

		short[][] records = GameCanvas.objectRecords;
		if (o.spawnId > 20000) {
			records = spawnRecords;
		}

		byte index;
		if ((index = objectIndex[o.poolSlot]) < 0) {
			return;
		}

		// This is a swap-remove: the last active object fills the freed slot, so objectList is
		// unordered and removal takes constant time. objectIndex maps a pool slot to its active
		// slot, and -1 means inactive.
		objectList[index] = objectList[objectCount - 1];
		if (o.recordIndex != -1 && records[o.recordIndex] != null) {
			records[o.recordIndex][0] &= ~2;
		}

		objectIndex[objectList[index].poolSlot] = index;
		objectIndex[o.poolSlot] = -1;
		objectList[objectCount - 1] = null;
		objectCount--;

		// These references are cleared so that a detached object is not kept as the stage object
		// or the focus.
		if (o == GameObject.stageObject) {
			GameObject.stageObject = null;
		}
		if (o == GameObject.focus) {
			GameObject.focus = null;
		}
	}

	// detaches objects that moved too far from the player horizontally
	static void cullObjects() {
		// objectCount is read once. detachObject shrinks it and moves the last object into slot i,
		// which this pass then skips until the next frame. Slots past the shrunken count are
		// nulled.
		int n = GameCanvas.objectCount;
		for (int i = 0; i < n; i++) {
			if (i >= GameCanvas.objectCount) {
				objectList[i] = null;
			} else {
				GameObject o;
				// Objects exempt from culling: the held, stage, focus, anchor and partner objects,
				// several object types, item objects, and a few types depending on params[2] or
				// modeTimer.
				if ((o = objectList[i]) != heldObject &&
						o != GameObject.stageObject &&
						o != GameObject.focus &&
						o != GameObject.anchor &&
						o != GameObject.hero.partner &&
						o.objectType != 60 &&
						o.objectType != 58 &&
						o.objectType != 55 &&
						o.objectType != 59 &&
						o.objectType != 1073741824 &&
						o.objectType != 49 &&
						(o.objectType != 37 || o.params[2] != 3) &&
						(o.objectType != 65543 || o.params[2] != 1) &&
						(o.objectType != 45 || o.modeTimer <= 0)) {
					if (GameObject.items != null) {
						boolean isItem = false;

						for (int j = 0; j < GameObject.items.length; j++) {
							if (o == GameObject.items[j]) {
								isItem = true;
								break;
							}
						}

						if (isItem) {
							continue;
						}
					}

					int objX = o.posX;
					// The limit is (clipW + 16) pixels in 8.8 fixed point; with clipW 176 that is
					// 192 pixels, or 49152 units, on either side.
					if (GameObject.hero.posX - objX > clipW + 16 << 8 ||
							GameObject.hero.posX - objX < -(clipW + 16 << 8)) {
						detachObject(o);
					}
				}
			}
		}
	}

	static GameObject createObject(short[] params) {
		return createObjectAt(-1, params);
	}

	/**
	 * Builds an object from params; nRecordIndex is its index in objectRecords or spawnRecords, or
	 * -1 for a direct call.
	 */
	static GameObject createObjectAt(int nRecordIndex, short[] params) {
		// params holds [0] flags, [1] spawn id, [2] type, [3] id, [4] x, [5] y, [6]
		// attribute, then the arguments, so args gets the length minus 7. Bit 2 of [0] is set here
		// and cleared again when type 106 comes from a record.
		params[0] |= 2;
		int nIndex = 2;
		short nType = params[nIndex++];
		short nId = params[nIndex++];
		short nX = params[nIndex++];
		short nY = params[nIndex++];
		short nParam = params[nIndex++];

		short[] args = new short[params.length - 5 - 2];
		for (int i = 0; i < args.length; i++) {
			args[i] = params[nIndex++];
		}

		GameObject o = null;
		// Type 106 is built only from direct calls; when it comes from a record it is dropped and
		// its bit is cleared again.
		if (nType == 106 && nRecordIndex != -1) {
			params[0] &= ~2;
			return null;
		}

		// params[0] with the bit of value 4, the bit removeObject sets in a record, gets no pooled
		// object. Types 19 and 0 always use pool slot 0. When GameUi.findFreeSlot returns -1, a
		// new GameObject is made instead.
		if ((params[0] & 4) == 0) {
			byte poolIndex = GameUi.findFreeSlot();
			if (nType == 19 || nType == 0) {
				poolIndex = 0;
			}

			if (poolIndex != -1) {
				o = objectPool[poolIndex];
				SpriteBehaviors.resetEntity(o);
				o.poolSlot = poolIndex;
				o.recordIndex = (short) nRecordIndex;
				o.spawnId = params[1];
			}
		}

		if (o == null && (params[0] & 4) == 0) {
			o = new GameObject();
		}

		switch (nType) {
			case 0:
			case 19:
			GameObject.hero = (Vehicle) o;
			GameObject.hero.init(196608, nX, nY, args[0] != 0, nType);
			break;

			case 1:
			case 37:
			SpriteBehaviors.initEntity(o, 65537, nType, nX, nY, args);
			break;

			case 4:
			SpriteBehaviors.initEntity(o, 65542, nType, nX, nY, args);
			break;

			case 5:
			case 7:
			case 8:
			case 15:
			case 16:
			case 18:
			case 22:
			case 23:
			case 24:
			case 32:
			case 33:
			if (nType == 7 && args[1] == 3) {
				SpriteBehaviors.initEntity(o, 52, nType, nX, nY, args);
			} else {
				SpriteBehaviors.initEntity(o, Integer.MIN_VALUE, nType, nX, nY, args);
			}

			if (nType == 5 && args[1] == 2) {
				o.stateFlags |= 0x801a0;
			}
			break;

			case 6:
			SpriteBehaviors.initEntity(o, 65543, nType, nX, nY, args);
			// A type 6 object with params[7] above 0 spawns that many followers, spaced
			// (params[8], params[9]) pixels apart, stopping at the first failed spawn; entry 10 of
			// its record is then zeroed.
			if (o.params[7] > 0) {
				for (int i = 0; i < o.params[7]; i++) {
					short[] followerParams = new short[6];
					followerParams[0] = (short) (o.attributes & 1);
					followerParams[1] = (short) o.params[0];
					followerParams[2] = o.drawOrder;

					GameObject follower = SpriteBehaviors.spawnEntityAt(65543, 6,
									  (o.posX >> 8) + (i + 1) * o.params[8],
									  (o.posY >> 8) + (i + 1) * o.params[9],
									  followerParams);
					if (follower == null) {
						break;
					}

					follower.attributes = o.attributes;
					follower.setStepFlags(nParam);
				}

				objectRecords[o.recordIndex][10] = 0;
			}
			break;

			case 9:
			SpriteBehaviors.initEntity(o, 41, nType, nX, nY, args);
			break;

			case 10:
			SpriteBehaviors.initEntity(o, 42, nType, nX, nY, args);
			break;

			case 11:
			if (args[1] != 20 && args[1] != 21) {
				SpriteBehaviors.initEntity(o, 65538, nType, nX, nY, args);
				o.stateFlags |= 0x1ef;
				break;
			}
			SpriteBehaviors.initEntity(o, Integer.MIN_VALUE, nType, nX, nY, args);
			o.stateFlags |= 0x42000;
			break;

			case 12:
			SpriteBehaviors.initEntity(o, 44, nType, nX, nY, args);
			break;

			case 13:
			SpriteBehaviors.initEntity(o, 45, nType, nX, nY, args);
			break;

			case 14:
			GameObject.stageObject = SpriteBehaviors.initEntity(o, 65539, nType, nX, nY, args);
			break;

			case 17:
			SpriteBehaviors.initEntity(o, 65547, nType, nX, nY, args);
			break;

			case 20:
			SpriteBehaviors.initEntity(o, 48, nType, nX, nY, args);
			break;

			case 25:
			SpriteBehaviors.initEntity(o, 50, nType, nX, nY, args);
			break;

			case 26:
			SpriteBehaviors.initEntity(o, 51, nType, nX, nY, args);
			break;

			case 27:
			SpriteBehaviors.initEntity(o, 53, nType, nX, nY, args);
			o.stateFlags |= 0x1e0;
			break;

			case 28:
			SpriteBehaviors.initEntity(o, 54, nType, nX, nY, args);
			break;

			case 30:
			if (args[1] == 25) {
				SpriteBehaviors.initEntity(o, 61, nType, nX, nY, args);
				break;
			}
			GameObject.stageObject = SpriteBehaviors.initEntity(o, 55, nType, nX, nY, args);
			GameObject.stageObject.spawnMarker();
			break;

			case 31:
			SpriteBehaviors.initEntity(o, 56, nType, nX, nY, args);
			break;

			case 34:
			SpriteBehaviors.initEntity(o, 62, nType, nX, nY, args);
			break;

			case 36:
			SpriteBehaviors.initEntity(o, Integer.MIN_VALUE, nType, nX, nY, args);
			o.stateFlags |= 0x801a0;
			break;

			case 38:
			SpriteBehaviors.initEntity(o, 65545, nType, nX, nY, args);
			break;

			case 39:
			SpriteBehaviors.initEntity(o, 65548, nType, nX, nY, args);
			break;

			case 40:
			SpriteBehaviors.initEntity(o, Integer.MIN_VALUE, nType, nX, nY, args);
			o.stateFlags |= 0x42000;
			break;

			// Types 100 and 101 become path nodes of kind 0 and 1, and no object is returned.
			case 100:
			int[] spawn = new int[] {
					nId, 0, nParam & 0xffff, nX, nY, args[0]
					};

			GameUi.addPathNode(spawn);

			return null;

			case 101:
			spawn = new int[] {
					nId, 1, nParam & 0xffff, nX, nY, args[0]
					};

			GameUi.addPathNode(spawn);

			return null;

			case 102:
			SpriteBehaviors.initEntity(o, 37, -1, nX, nY, args);
			break;

			case 103:
			SpriteBehaviors.initEntity(o, 38, -1, nX, nY, args);
			break;

			case 104:
			SpriteBehaviors.initEntity(o, 39, -1, nX, nY, args);
			break;

			case 105:
			// rectangle snapped to the 16 pixel grid, in 8.8 fixed point
			waterRects[waterRectCount] = new int[4];
			// For example nX 23 gives (23 + 8) / 16 * 16 = 16, which is 4096 in fixed point.
			waterRects[waterRectCount][0] = (nX + 8) / 16 * 16 << 8;
			waterRects[waterRectCount][1] = (nY + 8) / 16 * 16 << 8;
			waterRects[waterRectCount][2] = (nX + args[0] + 8) / 16 * 16 << 8;
			waterRects[waterRectCount][3] = (nY + args[1] + 8) / 16 * 16 << 8;
			waterRectCount++;

			return null;

			case 106:
			SpriteBehaviors.initEntity(o, 40, nType, nX, nY, args);
			break;

			default:
			return null;
		}

		// Shared ending for every built object: step flags, id and sprite.
		o.setStepFlags(nParam);
		o.objectId = nId;
		GameUi.attachSprite(nType, o);
		return o;
	}

	/**
	 * Moves the camera, clamps it, places both tile layers on it and recomputes viewBounds and
	 * limitBounds.
	 */
	public static void scrollCamera() {
		switch (cameraMode) {
			case 0:
			GameLogic.updateCamera(false);
			break;

			case 1:
			GameLogic.snapCamera();
			break;

			default:
			break;
		}

		// Marked and boss levels skip the horizontal clamp, while the vertical clamp below applies
		// to every level.
		if (!GameUi.isMarked(currentLevel) &&
				!GameUi.isBossLevel(currentLevel)) {
			camX = GameUi.clamp(camX, camMinX, camMaxX);
		}

		camY = GameUi.clamp(camY, camMinY, camMaxY);

		GameData.setLayerPosition(0, camX, camY);
		GameData.setLayerPosition(1, camX, camY);

		viewBounds[0] = camX << 8;
		viewBounds[1] = camY << 8;
		viewBounds[2] = camX + clipW << 8;
		viewBounds[3] = camY + clipH << 8;

		limitBounds[0] = camX - clipW * 70 / 100 << 8;
		limitBounds[1] = camY - clipW * 70 / 100 << 8;
		limitBounds[2] = camX + clipW + clipW * 70 / 100 << 8;
		limitBounds[3] = camY + clipH + clipW * 70 / 100 << 8;
	}

	protected void keyPressed(int keyCode) {
		keyDown |= GameUi.keyToMask(keyCode);
	}

	protected void keyRepeated(int keyCode) {
	}

	protected void keyReleased(int keyCode) {
		// typedDigits is a 32-entry ring buffer, and keyLogHead wraps to 0.
		typedDigits[keyLogHead] = GameUi.digitValue(keyCode);

		if (keyCode == KEY_POUND) {
			sawHashKey = true;
		}
		keyLogHead++;
		if (keyLogHead >= typedDigits.length) {
			keyLogHead = 0;
		}
		int mask = GameUi.keyToMask(keyCode);
		if ((keyMaskCache & mask) != 0) {
			keyDown &= ~mask;
			return;
		}
		keyUp |= mask;
	}

	/**
	 * Removes the object with this id if GameUi.findById finds one.
	 */
	static void releaseObject(int id) {
		GameObject o;
		if ((o = GameUi.findById(id)) != null) {
			removeObject(o);
		}
	}

	// wraps the text and packs it two lines per page
	static String[] getDialogPages(int textId) {
		// The text is "\\4", a speaker name, " \\1", then the line itself; text 217 is the name
		// used by default.
		String text =
		new StringBuffer().append("\\4").append(GameUi.getTextUpper(217))
		.append(" \\1").append(GameUi.getTextUpper(textId)).toString();

		// Speaker 1 gets name 218 only while bit 0 of Vehicle.abilityMask is set; otherwise the
		// default name remains.
		if (dialogSpeaker == 1 && (Vehicle.abilityMask & 1) != 0) {
			text =
			new StringBuffer().append("\\4").append(GameUi.getTextUpper(218))
			.append(" \\1").append(GameUi.getTextUpper(textId)).toString();
		} else if (dialogSpeaker == 2) {
			text =
			new StringBuffer().append("\\4").append(GameUi.getTextUpper(220))
			.append(" \\1").append(GameUi.getTextUpper(textId)).toString();
		} else if (dialogSpeaker == 3) {
			text =
			new StringBuffer().append("\\4").append(GameUi.getTextUpper(219))
			.append(" \\1").append(GameUi.getTextUpper(textId)).toString();
		}
		menuText = text;
		menuText = fonts[0].wrapText(menuText, getScreenWidth() - 10);

		int index = 0;
		int foundPos = 0;
		int lineCounter = 0;

		// Counts the lines; a newline at the very end does not start another line.
		do {
			lineCounter++;
			if ((foundPos = menuText.indexOf('\n', foundPos)) >= 0 &&
					foundPos != menuText.length() - 1) {
				foundPos++;
			} else {
				foundPos = -1;
			}
		} while (foundPos >= 0);

		int pageCount;
		// Two lines per page, rounded up: 5 lines give 3 pages of 2, 2 and 1 lines.
		String[] pages = new String[pageCount = (lineCounter >> 1) + lineCounter % 2];
		for (int i = 0; i < pageCount; i++) {
			pages[i] = "";
		}
		int linePos = 0;
		for (int j = 0; j < pageCount; j++) {
			int counter = 0;
			do {
				counter++;
				if ((linePos = menuText.indexOf('\n', linePos)) >= 0 &&
						linePos != menuText.length() - 1) {
					pages[j] =
							new StringBuffer().append(pages[j]).append(
							menuText.substring(index, linePos)).append('\n').toString();

					linePos++;
					index = linePos;
				} else {
					linePos = menuText.length();
					pages[j] =
							new StringBuffer().append(pages[j]).append(
							menuText.substring(index, linePos)).toString();

					counter = 2;
				}
			} while (counter < 2);
		}
		return pages;
	}

	/**
	 * A time of 0 or less shows the dashed placeholder.
	 */
	public static String formatTime(long ms) {
		String sTime = "--  :  --  :  --";
		if (ms <= 0L) {
			return sTime;
		}
		return GameUi.formatClock(ms);
	}

	/**
	 * creditsDone is set while drawing, so the move to state 14 happens in the next frame's
	 * update.
	 */
	public static void handleCredits(int nMsg) throws Exception {
		if (nMsg == 0) {
			GameLogic.setSoftKeys(-1, 44, true);
			creditsDone = false;
			GameUi.resetFlagSets();
		}
		if (nMsg == 1 && creditsDone) {
			GameUi.setPendingState(14);
		}
		if (nMsg == 2) {
			drawCredits();
		}
	}

	public static void drawCredits() {
		setClip(0, 0, getScreenWidth(), getScreenHeight());

		if (creditsSprite != null) {
			creditsSprite.paintFrame(gfx, 1, 0, 88, 110, 0, 0, 0);
		}

		String msCreditsText =
		fonts[0].wrapText(GameUi.getTextUpper(182), getScreenWidth() - 60);

		fonts[0].drawPage(gfx, msCreditsText,
		getScreenWidth() >> 1, getScreenHeight() >> 1, 3);

		if (GameUi.testFlag(32768, false)) {
			creditsDone = true;
		}
	}

	/**
	 * Does nothing when the thread is already running. The screen size starts at 176 by 220 until
	 * sizeChanged reports otherwise, and the random generator is seeded from the clock.
	 */
	protected final void startThread() {
		if (threadState >= 0) {
			return;
		}

		screenWidth = 176;
		screenHeight = 220;

		keyPrev = new byte[20];
		keyNow = new byte[20];

		seedRandom(System.currentTimeMillis());

		threadState = 0;
		new Thread(this).start();
	}

	/**
	 * Drops the key buffers and the string block, then asks for garbage collection.
	 */
	protected final void stopThread() {
		keyPrev = null;
		keyNow = null;

		stringTable = null;

		requestGc();
	}

	protected static void pausePainting() {
		pendingPaint = true;
	}

	/**
	 * Acts only after a pause. Resetting frameStart, frameTimeBase and lastTick gives the first
	 * frame a small delta instead of the time spent paused; the canvas is shown again and the key
	 * counters are cleared.
	 */
	protected final void resumePainting() {
		if (pendingPaint) {
			long now;
			frameStart = now = System.currentTimeMillis();
			frameTimeBase = now;
			lastTick = now;
			pendingPaint = false;

			setFullScreen();
			repaintNow = true;
			repaint();
			clearKeyState();
		}
	}

	public void sizeChanged(int w, int h) {
		screenWidth = w;
		screenHeight = h;
	}

	protected final void setFullScreen() {
		if (display.getCurrent() != this) {
			display.setCurrent(this);
		}

		setFullScreenMode(true);
	}

	/**
	 * Maps the number keys, star and pound to action numbers, and maps the raw codes 21 and 22 to
	 * actions 18 and 19.
	 */
	protected static void initKeyMap() {
		initKeyTables();

		keyActionMap.put(new Integer(KEY_NUM0), new Integer(6));
		keyActionMap.put(new Integer(KEY_NUM1), new Integer(7));
		keyActionMap.put(new Integer(KEY_NUM2), new Integer(1));
		keyActionMap.put(new Integer(KEY_NUM3), new Integer(9));
		keyActionMap.put(new Integer(KEY_NUM4), new Integer(3));
		keyActionMap.put(new Integer(KEY_NUM5), new Integer(5));
		keyActionMap.put(new Integer(KEY_NUM6), new Integer(4));
		keyActionMap.put(new Integer(KEY_NUM7), new Integer(13));
		keyActionMap.put(new Integer(KEY_NUM8), new Integer(2));
		keyActionMap.put(new Integer(KEY_NUM9), new Integer(15));
		keyActionMap.put(new Integer(KEY_POUND), new Integer(17));
		keyActionMap.put(new Integer(KEY_STAR), new Integer(16));
		keyActionMap.put(new Integer(21), new Integer(18));
		keyActionMap.put(new Integer(22), new Integer(19));
		keyCodeMap.put(new Integer(20), new Integer(5));
		keyCodeMap.put(new Integer(1), new Integer(1));
		keyCodeMap.put(new Integer(6), new Integer(2));
		keyCodeMap.put(new Integer(2), new Integer(3));
		keyCodeMap.put(new Integer(5), new Integer(4));
	}

	/**
	 * Ends the loop in run, which then stops and asks for the MIDlet to be destroyed.
	 */
	protected static void requestStop() {
		threadState = -1;
	}

	public void run() {
		try {
			setFullScreen();
			inPaint = false;
			// Each pass repaints, waits for paint to finish, then sleeps for the rest of
			// frameDelayMs, at least 1 ms: a 20 ms frame leaves 42 ms. lastTick is capped at now
			// in case the clock goes back.
			while (threadState >= 0) {
				if (!pendingPaint) {
					repaint();
					serviceRepaints();

					long now = System.currentTimeMillis();
					lastTick = Math.min(lastTick, now);
					try {
						Thread.sleep(Math.max(1L, frameDelayMs - (now - lastTick)));
					} catch (Exception e) {
					}

					lastTick = System.currentTimeMillis();
				} else {
					// While paused the loop only sleeps 1 ms per pass until resumePainting clears
					// pendingPaint.
					lastTick = Math.min(lastTick, System.currentTimeMillis());

					try {
						Thread.sleep(1L);
					} catch (Exception e) {
					}
				}
			}
		} catch (Exception e) {
			threadState = -1;
		}

		// When the loop ends, the buffers are dropped and the MIDlet asks to be destroyed.
		stopThread();

		midlet.notifyDestroyed();
	}

	public void paint(Graphics graphics) {
		renderFrame(graphics);
	}

	/**
	 * Skips the frame while paused or while a paint is already running. An exception from the
	 * frame sets threadState to -1, which stops run.
	 */
	private void renderFrame(Graphics graphics) {
		if (pendingPaint || inPaint) {
			return;
		}
		inPaint = true;

		updateKeyHistory();

		frameStart = System.currentTimeMillis();
		// A 5000 ms gap counts as 1000, and a clock that goes back gives 0.
		frameDelta = (int) (frameStart - frameTimeBase);
		if (frameDelta < 0) {
			frameDelta = 0;
		}
		if (frameDelta > 1000) {
			frameDelta = 1000;
		}
		frameTimeBase = frameStart;

		elapsedMs += frameDelta;
		paintCount++;
		try {
			lastGraphics = graphics;
			gfx = graphics;
			processFrame();
		} catch (Exception e) {
			threadState = -1;
		}
		repaintNow = false;
		inPaint = false;
	}

	// counts how long each key is held; keys 18 and 19 go negative and are cleared on the next frame
	private static void updateKeyHistory() {
		// Hold counters stop at 126, inside the byte range.
		for (int i = 0; i < 20; i++) {
			keyPrev[i] = keyNow[i];
			if (keyNow[i] != 0) {
				if (keyNow[i] < 0) {
					keyNow[i] = 0;
				} else if (keyNow[i] < 126) {
					keyNow[i]++;
					if (i >= 18) {
						keyNow[i] *= -1;
					}
				}
			}
		}
	}

	public static void initKeyTables() {
		keyCodeMap = new Hashtable();
		keyActionMap = new Hashtable();
	}

	/**
	 * useCodeMap picks keyCodeMap instead of keyActionMap, and an existing entry for keyCode is
	 * replaced.
	 */
	public static void setKeyMapping(boolean useCodeMap, int keyCode, int action) {
		Integer key = new Integer(keyCode);
		Hashtable subMap;
		if (useCodeMap) {
			subMap = keyCodeMap;
		} else {
			subMap = keyActionMap;
		}

		if (subMap.get(key) != null) {
			subMap.remove(key);
		}

		subMap.put(key, new Integer(action));
	}

	public static void clearKeyState() {
		if (keyPrev != null && keyNow != null) {
			for (int i = 0; i < 20; i++) {
				keyPrev[i] = 0;
				keyNow[i] = 0;
			}
		}
	}

	/**
	 * Opens the pack and reads resource idA as the sine table, or clears the table when idA is
	 * negative.
	 */
	static void loadTrigTable(String resPackFile, int idA, int idB) throws Exception {
		openPack(resPackFile);
		if (idA >= 0) {
			sineTable = (int[]) readObjectAt(idA);
		} else {
			sineTable = null;
		}

		if (idB >= 0) {
			readObjectAt(idB);
		}

		closeResource();
	}

	/**
	 * 8.8 fixed point: 3 becomes 768.
	 */
	static int toFixed(int src) {
		return src << 8;
	}

	static final void seedRandom(long seed) {
		if (random == null) {
			random = new Random(seed);
			return;
		}
		random.setSeed(seed);
	}

	static final int getRandom() {
		return random.nextInt();
	}

	/**
	 * 90 degrees gives 64 units, and angleToDeg turns 64 back into 90.
	 */
	static int degToAngle(int deg) {
		return deg * angleSteps / 360;
	}

	static int angleToDeg(int a) {
		return (a * 360) >> 8;
	}

	/**
	 * Shifts by a quarter turn: cosAngle(0) reads sinAngle(64).
	 */
	static int cosAngle(int a) {
		return sinAngle(quarterTurn - a);
	}

	/**
	 * sineTable comes from loadTrigTable and must be loaded first. It must hold quarterTurn + 1
	 * values scaled by 256; the other quadrants mirror the first.
	 */
	static int sinAngle(int a) {
		if (a < 0) {
			a *= -1;
		}

		int wrapped;

		// Masking with fullTurn - 1 wraps the angle into 0..255, which works because fullTurn is a
		// power of two; 300 becomes 44.
		if ((wrapped = a & (fullTurn - 1)) <= quarterTurn) {
			return sineTable[wrapped];
		}
		if (wrapped < halfTurn) {
			return -sineTable[halfTurn - wrapped];
		}
		if (wrapped <= threeQuarterTurn) {
			return -sineTable[wrapped - halfTurn];
		}
		return sineTable[fullTurn - wrapped];
	}

	/**
	 * Returns cosAngle scaled by 256 and divided by sinAngle, or Integer.MAX_VALUE when the sine
	 * value is 0.
	 */
	static int tanAngle(int a) {
		int sin;

		if ((sin = sinAngle(a)) == 0) {
			return Integer.MAX_VALUE;
		}

		return toFixed(cosAngle(a)) / sin;
	}

	/**
	 * Linear search over [a, b) for the first unit whose tanAngle bracket holds nTan. With no
	 * match it falls back to a quarter or three-quarter turn when a bound is one of them, and to 0
	 * otherwise.
	 */
	private static int findAngleForTan(int a, int b, int nTan) {
		for (int i = a; i < b; i++) {
			if (tanAngle(i) <= nTan && nTan < tanAngle(i + 1)) {
				return i;
			}
		}

		if (a == quarterTurn || b == quarterTurn) {
			return quarterTurn;
		} else if (a == threeQuarterTurn || b == threeQuarterTurn) {
			return threeQuarterTurn;
		}

		return 0;
	}

	/**
	 * Picks the quadrant from the signs of x and y and searches only that range with the ratio y *
	 * 256 / x; directions along an axis return fixed angles.
	 */
	static int findVectorAngle(int x, int y) {
		if (x > 0) {
			if (y > 0) {
				return findAngleForTan(0, quarterTurn, (y * trigScale) / x);
			} else if (y == 0) {
				return 0;
			} else {
				return findAngleForTan(threeQuarterTurn, fullTurn, (y * trigScale) / x);
			}
		} else if (x == 0) {
			if (y > 0) {
				return quarterTurn;
			} else if (y == 0) {
				return 0;
			} else {
				return threeQuarterTurn;
			}
		} else {
			if (y > 0) {
				return findAngleForTan(quarterTurn, halfTurn, (y * trigScale) / x);
			} else if (y == 0) {
				return halfTurn;
			} else {
				return findAngleForTan(halfTurn, threeQuarterTurn, (y * trigScale) / x);
			}
		}
	}

	/**
	 * invTable is built on the first call with 257 entries, one per ratio 0..256. Each case
	 * divides the smaller magnitude by the larger, so the index stays within 0..256, then mirrors
	 * the result into its octant; x 10 with y 5 reads invTable[128]. The zero vector gives 0.
	 */
	static int atan2Angle(int x, int y) {
		if (invTable == null) {
			invTable = new int[trigScale + 1];

			for (int i = 0; i < trigScale + 1; i++) {
				invTable[i] = findVectorAngle(trigScale, i);
			}
		}

		if (x == 0) {
			if (y > 0) {
				return quarterTurn;
			} else if (y == 0) {
				return 0;
			} else {
				return threeQuarterTurn;
			}
		} else if (x > 0) {
			if (y >= 0) {
				if (x >= y) {
					return invTable[(y * trigScale) / x];
				} else {
					return quarterTurn - invTable[(x * trigScale) / y];
				}
			} else {
				int absY = y * -1;
				if (x >= absY) {
					return fullTurn - invTable[(absY * trigScale) / x];
				} else {
					return threeQuarterTurn + invTable[(x * trigScale) / absY];
				}
			}
		} else {
			int absX = x * -1;
			if (y >= 0) {
				if (absX >= y) {
					return halfTurn - invTable[(y * trigScale) / absX];
				} else {
					return quarterTurn + invTable[(absX * trigScale) / y];
				}
			} else {
				int absY = y * -1;
				if (absX >= absY) {
					return halfTurn + invTable[(absY * trigScale) / absX];
				} else {
					return threeQuarterTurn - invTable[(absX * trigScale) / absY];
				}
			}
		}
	}

	/**
	 * Rounds to nearest: 1.5 (384) times 2.0 (512) gives 196608, plus 128, shifted right by 8,
	 * gives 768, which is 3.0.
	 */
	static int mulFixed(int b1, int b2) {
		return (int) ((((long) b1) * b2 + (trigScale >> 1)) >> 8);
	}

	/**
	 * Rounds by computing twice the quotient, adding 1 and halving: 3.0 (768) over 2.0 (512) gives
	 * 769 >> 1 = 384, which is 1.5. a2 must not be 0.
	 */
	static int divFixed(int a1, int a2) {
		return (int) ((((((long) a1) << 8) << 1) / (a2) + 1L) >> 1);
	}

	// clips the line through (dstX, dstY) and (srcX, srcY) to the rectangle; result in segmentOut
	static int intersectSegment(int dstX, int dstY, int srcX, int srcY, int rectX, int rectY, int rectWidth, int rectHeight) {
		// Returns 0 when the line misses the rectangle, 2 when both clipped points coincide, and 4
		// otherwise. Vertical and zero-slope lines are handled separately, which also keeps
		// divFixed away from a zero divisor.
		int left = rectX;
		int right = rectX + rectWidth;
		int top = rectY;
		int bottom = rectY + rectHeight;

		int cx1, cy1, cx2, cy2;

		if (dstX - srcX == 0) {
			if (srcX < left || srcX > right) {
				return 0;
			}
			cx1 = srcX;
			cy1 = top;
			cx2 = srcX;
			cy2 = bottom;
		} else {
			int nSlope;

			if ((nSlope = divFixed(dstY - srcY, dstX - srcX)) == 0) {
				if (srcY < top || srcY > bottom) {
					return 0;
				}
				cx1 = left;
				cy1 = srcY;
				cx2 = right;
				cy2 = srcY;
			} else {
				// nY0 is where the line crosses x = 0. Each side is tried, and a y outside the
				// rectangle is pulled to the top or bottom edge, with x solved from the line; an x
				// still outside means no intersection.
				int nY0 = -mulFixed(nSlope, srcX) + srcY;

				cx1 = left;
				cy1 = mulFixed(nSlope, cx1) + nY0;

				if (cy1 < top || cy1 > bottom) {
					cy1 = cy1 < top ? top : bottom;

					cx1 = divFixed(nY0 - cy1, -nSlope);
					if (cx1 < left || cx1 > right) {
						return 0;
					}
				}

				cx2 = right;
				cy2 = mulFixed(nSlope, cx2) + nY0;

				if (cy2 < top || cy2 > bottom) {
					cy2 = cy2 < top ? top : bottom;

					cx2 = divFixed(nY0 - cy2, -nSlope);
					if (cx2 < left || cx2 > right) {
						return 0;
					}
				}
			}
		}

		segmentOut[0][0] = cx1;
		segmentOut[0][1] = cy1;
		segmentOut[1][0] = cx2;
		segmentOut[1][1] = cy2;

		if (cx1 == cx2 && cy1 == cy2) {
			return 2;
		}

		return 4;
	}

	static final int absInt(int n) {
		return Math.abs(n);
	}

	static final int maxInt(int n1, int n2) {
		return Math.max(n1, n2);
	}

	/**
	 * Loads from the application's resources by absolute path; getResourceAsStream returns null
	 * when the resource is absent.
	 */
	public static InputStream openResource(String resPathName) {
		return "".getClass().getResourceAsStream(resPathName);
	}

	// pack layout: total count, block count, block start indices, then per block an offset table
	static void openPack(String path) {
		// Asking for the open pack again does nothing. The header is read as little-endian shorts,
		// then block 0's offset table follows.
		if (loadedPath != null && path.compareTo(loadedPath) == 0) {
			return;
		}
		closeResource();

		loadedPath = path;

		resStream = openStream(loadedPath);
		resTotal = (short) readShortRes();
		blockTableCount = (short) readShortRes();

		blockStarts = new short[blockTableCount];

		for (int i = 0; i < blockTableCount; ++i) {
			blockStarts[i] = (short) readShortRes();
		}

		blockIndex = 0;
		loadOffsets();
	}

	private static InputStream openStream(String fileName) {
		return openResource(fileName);
	}

	/**
	 * Number of resources in the current block: up to the next block's start, or up to resTotal
	 * for the last block. With resTotal 10 and blockStarts {0, 6}, block 0 reads 7 offsets and
	 * block 1 reads 5.
	 */
	private static void loadOffsets() {
		int offTotal;
		if (blockIndex == blockTableCount - 1) {
			offTotal = resTotal - blockStarts[blockIndex];
		} else {
			offTotal = blockStarts[blockIndex + 1] - blockStarts[blockIndex];
		}

		blockOffsets = new int[offTotal + 1];
		for (int i = 0; i < offTotal + 1; ++i) {
			blockOffsets[i] = readIntRes();
		}
	}

	/**
	 * loadedPath, blockIndex and the offset tables survive, so seekResource can reopen the same
	 * pack while resStream is null.
	 */
	static void closeResource() {
		if (resStream != null) {
			try {
				resStream.close();
			} catch (Exception e) {
			}
			resStream = null;
		}

		resOffset = 0;

		requestGc();
	}

	/**
	 * Finds the block holding resIndex by scanning blockStarts from the end, and opens that block
	 * if it is not current or the stream is closed. It then seeks to the resource, reads its first
	 * byte into lastByte and returns the remaining length. Offsets {0, 5, 12} give resource 1 a
	 * length of 7, so 6 is returned.
	 */
	static int seekResource(int resIndex) {
		int i;
		for (i = blockTableCount - 1; i >= 0 && blockStarts[i] > resIndex; --i) {
		}

		if (blockIndex != i) {
			blockIndex = i;

			closeResource();

			// Block 0 is reopened through openPack, which needs loadedPath cleared first or it
			// would return at once.
			if (blockIndex == 0) {
				String path = loadedPath;
				loadedPath = null;
				openPack(path);
			} else {
				resStream = openStream(
				  new StringBuffer().append(loadedPath).append(".").append(
				  blockIndex).toString());
				loadOffsets();
			}
		} else if (resStream == null) {
			if (blockIndex == 0) {
				String path = loadedPath;
				loadedPath = null;
				openPack(path);
			} else {
				resStream = openStream(
				  new StringBuffer().append(loadedPath).append(".").append(
				  blockIndex).toString());
			}
		}

		resIndex -= blockStarts[blockIndex];
		int offset = blockOffsets[resIndex],
			len = blockOffsets[resIndex + 1] - blockOffsets[resIndex];
		seekOffset(offset);
		pendingSeek = false;

		if (len > 0) {
			lastByte = readByteRes() & 0xFF;
			--len;
		}

		return len;
	}

	static byte[] readBytes(int resIndex) {
		byte data[] = new byte[seekResource(resIndex)];
		readBytesInto(data, 0, data.length);
		return data;
	}

	/**
	 * Going forward skips the difference. Going back closes and reopens the file, and because
	 * closeResource resets resOffset to 0, the full offset is then skipped.
	 */
	static void seekOffset(int offset) {
		if (resOffset == offset) {
			return;
		}
		if (resOffset > offset) {
			closeResource();
			if (blockIndex == 0) {
				resStream = openStream(loadedPath);
			} else {
				resStream = openStream(
				  new StringBuffer().append(loadedPath).append(".").append(
				  blockIndex).toString());
			}
		} else {
			offset -= resOffset;
		}

		skipBytes(offset);
	}

	/**
	 * Skips by reading into a 256-byte scratch buffer, in chunks of up to 256 bytes.
	 */
	static void skipBytes(int offset) {
		if (offset == 0) {
			return;
		}

		if (skipBuffer == null) {
			skipBuffer = new byte[256];
		}

		while (offset > 256) {
			readBytesInto(skipBuffer, 0, 256);
			offset -= 256;
		}

		if (offset > 0) {
			readBytesInto(skipBuffer, 0, offset);
		}
	}

	/**
	 * Returns -1 at the end of the stream and 0 after an exception; resOffset advances in either
	 * case.
	 */
	static int readByteRes() {
		int result = 0;
		try {
			result = resStream.read();
		} catch (Exception e) {
		}
		++resOffset;
		return result;
	}

	/**
	 * Little-endian: the bytes 0x34, 0x12 give 0x1234.
	 */
	static int readShortRes() {
		return (readByteRes() & 0xFF) |
			   ((readByteRes() & 0xFF) << 8);
	}

	static int readIntRes() {
		return (readByteRes() & 0xFF) |
			   ((readByteRes() & 0xFF) << 8) |
			   ((readByteRes() & 0xFF) << 16) |
			   ((readByteRes() & 0xFF) << 24);
	}

	/**
	 * Loops because read can return fewer bytes than were asked for. resOffset advances by the
	 * full length even if the read failed.
	 */
	static int readBytesInto(byte data[], int offset, int length) {
		int pos = offset;
		int remaining = length;
		int count = 0;
		try {
			while (remaining > 0) {
				count = resStream.read(data, pos, remaining);
				remaining -= count;
				pos += count;
			}
		} catch (Exception e) {
		}
		resOffset += length;
		return length;
	}

	/**
	 * readObject counts its bytes into bytesRead, and adding them to resOffset keeps later seeks
	 * in step.
	 */
	static Object readObjectAt(int resIndex) {
		seekResource(resIndex);
		bytesRead = 0;
		Object object = readObject(resStream);
		resOffset += bytesRead;
		return object;
	}

	/**
	 * Runs once; later calls keep the first table. The open pack stream is set aside and restored
	 * after reading. Each entry is a length byte followed by that many bytes, so the count and
	 * each length are at most 255.
	 */
	static void loadStringBlock(String fileName) {
		if (stringTable == null) {
			InputStream stream = resStream;

			resStream = openStream(fileName);
			int count;
			stringTable = new byte[count = readByteRes()][];
			for (int i = 0; i < count; ++i) {
				int length = readByteRes();
				stringTable[i] = new byte[length];
				readBytesInto(stringTable[i], 0, length);
			}

			try {
				resStream.close();
			} catch (Exception e) {
			}
			resStream = stream;
		}
	}

	/**
	 * Indices past the table give "", as does a decoding error.
	 */
	static String getBlockString(int index) {
		if (index >= stringTable.length) {
			return "";
		}

		try {
			return new String(stringTable[index], "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	static final int getScreenWidth() {
		return screenWidth;
	}

	static final int getScreenHeight() {
		return screenHeight;
	}

	static final void requestGc() {
		System.gc();
	}

	static final void setColor(int color) {
		gfx.setColor(color);
	}

	static final int getClipX() {
		return gfx.getClipX();
	}

	static final int getClipY() {
		return gfx.getClipY();
	}

	static final int getClipWidth() {
		return gfx.getClipWidth();
	}

	static final int getClipHeight() {
		return gfx.getClipHeight();
	}

	static final void setClip(int x, int y, int width, int height) {
		gfx.setClip(x, y, width, height);
	}

	static final void drawLine(int x1, int y1, int x2, int y2) {
		gfx.drawLine(x1, y1, x2, y2);
	}

	static final void fillRect(int x, int y, int width, int height) {
		gfx.fillRect(x, y, width, height);
	}

	static final void drawRect(int x, int y, int width, int height) {
		gfx.drawRect(x, y, width, height);
	}

	// drawString does not accept VCENTER, BASELINE is used instead
	private static final int fixTextAnchor(int anchor) {
		if ((anchor & Graphics.VCENTER) != 0) {
			anchor = (anchor & ~Graphics.VCENTER) | Graphics.BASELINE;
		}
		return anchor;
	}

	static final void drawText(String text, int x, int y, int anchor) {
		anchor = fixTextAnchor(anchor);
		try {
			gfx.drawString(text, x, y, anchor);
		} catch (Exception e) {
		}
	}

	static final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		gfx.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	/**
	 * Two bytes little-endian; the cast makes 0xFF, 0xFF come out as -1.
	 */
	static short readShort(byte data[], int offset) {
		return (short) ((data[offset++] & 0xFF) |
					   ((data[offset] & 0xFF) << 8));
	}

	static int readInt(byte data[], int offset) {
		return (data[offset++] & 0xFF) |
			   ((data[offset++] & 0xFF) << 8) |
			   ((data[offset++] & 0xFF) << 16) |
			   ((data[offset] & 0xFF) << 24);
	}

	// header byte: bits 0-2 element type (0 byte, 1 short, 2 int, otherwise nested arrays),
	// bit 3 selects a 16 bit length, the high nibble gives the stored width or the nesting depth
	static Object readObject(InputStream is) {
		Object object = null;
		try {
			int token, widthOrDepth, type, length;
			token = readByte(is);
			widthOrDepth = token >> 4;
			type = token & 7;

			// Bit 3 selects a 16-bit length, otherwise the length is one byte.
			if ((token & 8) != 0) {
				length = readUnsignedShort(is);
			} else {
				length = readByte(is);
			}

			switch (type) {
				case 0:
					byte bytes[] = new byte[length];
					for (int i = 0; i < length; ++i) {
						bytes[i] = (byte) readByte(is);
					}

					object = bytes;
					break;
				case 1:
					short shorts[] = new short[length];
					// Short and int arrays with width 0 are stored as signed bytes, so 0xFF reads
					// as -1. Width 1 means 16-bit values, and int arrays use 32-bit values for any
					// larger width.
					if (widthOrDepth == 0) {
						for (int i = 0; i < length; ++i) {
							shorts[i] = (short) (byte) readByte(is);
						}
					} else {
						for (int i = 0; i < length; ++i) {
							shorts[i] = (short) readUnsignedShort(is);
						}
					}

					object = shorts;
					break;
				case 2:
					int ints[] = new int[length];
					if (widthOrDepth == 0) {
						for (int i = 0; i < length; ++i) {
							ints[i] = (byte) readByte(is);
						}
					} else if (widthOrDepth == 1) {
						for (int i = 0; i < length; ++i) {
							ints[i] = (short) readUnsignedShort(is);
						}
					} else {
						for (int i = 0; i < length; ++i) {
							ints[i] = readIntStream(is);
						}
					}

					object = ints;
					break;

				default:
					Object arrays[];
					// Nested arrays: type & 3 picks the element kind. Depth 2 gives an array of
					// one-dimensional arrays, and other depths give an array of two-dimensional
					// ones. Each child is read with its own header by recursion.
					switch (type & 3) {
						case 0:
							if (widthOrDepth == 2) {
								arrays = new byte[length][];
							} else {
								arrays = new byte[length][][];
							}
							break;
						case 1:
							if (widthOrDepth == 2) {
								arrays = new short[length][];
							} else {
								arrays = new short[length][][];
							}
							break;
						default:
							if (widthOrDepth == 2) {
								arrays = new int[length][];
							} else {
								arrays = new int[length][][];
							}
							break;
					}

					for (int i = 0; i < length; ++i) {
						arrays[i] = readObject(is);
					}

					object = arrays;
					break;
			}
		} catch (Exception e) {
		}
		// An exception at this level returns null.
		return object;
	}

	/**
	 * Counts only bytes actually read, not the end-of-stream result.
	 */
	static int readByte(InputStream is) throws Exception {
		int result = is.read();

		if (result >= 0) {
			++bytesRead;
		}

		return result;
	}

	static int readUnsignedShort(InputStream is) throws Exception {
		return (readByte(is) & 0xFF) |
			   ((readByte(is) & 0xFF) << 8);
	}

	static int readIntStream(InputStream is) throws Exception {
		return (readByte(is) & 0xFF) |
			   ((readByte(is) & 0xFF) << 8) |
			   ((readByte(is) & 0xFF) << 16) |
			   ((readByte(is) & 0xFF) << 24);
	}

	/**
	 * Like readBytesInto, but for any stream, and it counts into bytesRead instead of resOffset.
	 */
	static int readFully(InputStream is, byte data[], int offset, int length) {
		int pos = offset;
		int remaining = length;
		int count = 0;
		try {
			while (remaining > 0) {
				count = is.read(data, pos, remaining);
				remaining -= count;
				pos += count;
			}
		} catch (Exception e) {
		}
		bytesRead += length;
		return length;
	}

	/**
	 * Indices 0 to 13 give a two-letter code, such as "FR" for 2; others give null.
	 */
	static String getLanguageCode(int languageIndex) {
		switch (languageIndex) {
			case 0:
				return langEN;
			case 1:
				return langDE;
			case 2:
				return langFR;
			case 3:
				return langIT;
			case 4:
				return langES;
			case 5:
				return langBR;
			case 6:
				return langPT;
			case 7:
				return langJP;
			case 8:
				return langCN;
			case 9:
				return langKR;
			case 10:
				return langRU;
			case 11:
				return langTR;
			case 12:
				return langPL;
			case 13:
				return langCZ;
			default:
				return null;
		}
	}

	private static int readStringTable(InputStream is) {
		try {
			stringCount = readIntStream(is);

			// stringOffsets[0] stays 0. String i spans stringOffsets[i] to stringOffsets[i + 1],
			// and the last offset is the data size. The return value is the number of bytes held.
			stringOffsets = new int[stringCount + 1];

			for (int i = 1; i < stringCount + 1; ++i) {
				stringOffsets[i] = readIntStream(is);
			}

			stringData = new byte[stringOffsets[stringCount]];

			readFully(is, stringData, 0, stringData.length);
		} catch (Exception e) {
		}
		// Three strings with 20 data bytes give 20 + 16 = 36.
		return stringData.length + (stringCount + 1 << 2);
	}

	/**
	 * Drops the old strings, then reads the table at resource resIndex of the pack and closes the
	 * pack.
	 */
	static void loadTextPack(String fileName, int resIndex) {
		clearStringCache();
		openPack(fileName);
		seekResource(resIndex);
		readStringTable(resStream);
		closeResource();
	}

	static final void setCharset(String newCharset) {
		charset = newCharset;
	}

	/**
	 * Returns null for an empty entry and on any error, such as a bad index or charset.
	 */
	static String getStringEntry(int stringIndex) {
		try {
			int length;
			if ((length = stringOffsets[stringIndex + 1] - stringOffsets[stringIndex]) == 0) {
				return null;
			}
			return new String(stringData, stringOffsets[stringIndex], length, charset);
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Releases the cache and the table, leaving stringCount at 0.
	 */
	static void clearStringCache() {
		if (stringCache != null) {
			for (int i = 0; i < stringCount; ++i) {
				stringCache[i] = null;
			}

			stringCache = null;
		}

		stringOffsets = null;
		stringData = null;
		stringCount = 0;
	}
}
