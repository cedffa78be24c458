import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The game screen: loads the resources and the level, runs the frame loop (input, actors,
 * scripts, timers, drawing into a 240x320 back buffer) and holds the state the actors share.
 * Every member the other classes use is static; one canvas exists at a time.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    // screen size in pixels; positions elsewhere are 8.8 fixed point (256 = 1 px)
    public static final int SCREEN_WIDTH = 240;
    public static final int SCREEN_HEIGHT = 320;

    // milliseconds per frame
    public static final int FRAME_MS = 66;

    // slots added after the level objects, and the slots for bullets, effects and pickups
    public static final int EXTRA_LEVEL_SLOTS = 16;
    public static final int DYNAMIC_SLOTS = 96;

    // draw lanes 0..6 and the entries each lane list holds per frame
    public static final int LANES = 7;
    public static final int LANE_CAPACITY = 32;

    // sprite id of the font used by drawText
    public static final int FONT_SPRITE = 0;

    // string ids: banners are BANNER_TEXT + bannerId; 1016 is the scrolling band
    public static final int BANNER_TEXT = 1000;
    public static final int TEXT_MISSION_COMPLETE = 1020;
    public static final int TEXT_GAME_OVER = 1021;
    public static final int TEXT_SCORE = 1022;
    public static final int TEXT_KILLS = 1023;
    public static final int TEXT_ITEMS = 1024;
    public static final int TEXT_BEST = 1025;

    // frames the results screen waits before a key continues, and before it continues by itself
    public static final int RESULTS_FRAMES = 30;
    public static final int RESULTS_TIMEOUT = 400;
    public static final int TRANSITION_FRAMES = 40;
    // frames after levelEnding before the player starts its exit run
    public static final int LEVEL_END_FRAMES = 45;

    public static final String SAVE_STORE = "GameSave";
    public static final int SAVE_SIZE = 180;
    // backupSaveData: [0..19] mission done flags by missionIndex, [20..39] score table (5 x s32),
    // [179] all missions complete
    public static final int SAVE_SCORES = 20;

    // -------------------------------------------------------------------------------------------
    // actors

    /**
     * Slots [0, levelSlotCount) hold level objects made by spawnObject; slots from
     * levelSlotCount on hold what allocateActor makes. Every slot is a non-null Actor whose
     * group is its own index.
     */
    public static Actor[] actors;
    public static int levelSlotCount;
    // the player's index in actors
    public static int playerIndex = -1;
    public static Actor playerActor;

    /**
     * Rebuilt every frame: [firstActive, enemyEnd) the live units other than the player,
     * [enemyEnd, activeEnd) the live bullets, effects and pickups (kinds 9, 28, 42).
     */
    public static int[] activeIndices;
    public static int firstActive;
    public static int enemyEnd;
    public static int activeEnd;
    // identity map of actor indices
    public static int[] hitTable;

    public static Actor boss;
    public static Actor[] fixedActors = new Actor[5];
    public static Actor activeAttacker;
    // the actor that follows the camera path; not in actors
    public static Actor cameraActor;
    public static int allyIndexA = -1;
    public static int allyIndexB = -1;
    public static int bossIndex = -1;
    public static int bossPartA = -1;
    public static int bossPartB = -1;
    public static int bossPartC = -1;
    public static int bossPartD = -1;
    public static int leftPartIndex = -1;
    public static int rightPartIndex = -1;

    /**
     * Per level object: 1 spawned, 2 its actor is gone (set when the slot is freed), 4 killed,
     * 8 destroyed or collected.
     */
    public static int[] objectFlags;

    /**
     * Per lane, actor indices + 1 to draw once more after that lane (0 draws nothing); actors
     * append, the canvas empties them every frame.
     */
    public static int[][] laneRedraws;
    public static int[] laneRedrawCounts;
    public static int layoutD;
    public static int explosionCount;

    // -------------------------------------------------------------------------------------------
    // camera and level data

    public static int cameraX;
    public static int cameraY;
    // waypoints (x, y) in world 8.8, ended by x == -1
    public static int[] waypointPositions;
    // 9 ints per waypoint
    public static int[] waypointData;
    // offset of each object's spawn record in spawnData
    public static int[] spawnRecordOffsets;
    public static byte[] spawnData;
    // level width, 8.8
    public static int levelWidth;
    // scripts, 4-byte records
    public static byte[][] scripts;
    // attack patterns [pattern][step][13 bytes]
    public static byte[][][] attackPatterns;
    // movement paths: [0, pathCount) first segment slot of each path, then each segment's
    // offset in pathData
    public static int[] pathStarts;
    public static byte[] pathData;
    public static int pathCount;
    // per path, its attack ticks in attackTicks
    public static int[] attackTickStarts;
    public static byte[] attackTicks;
    // palettes given by reference to bullets and to drops
    public static int[] bulletPalette = new int[4];
    public static int[] effectPalette = new int[4];
    // null on a fresh level start
    public static Object resumeState;
    public static int goalCount;

    // -------------------------------------------------------------------------------------------
    // selection

    public static int difficulty = 1;
    public static int currentStage;
    public static int levelIndex;
    // mission number, the level's index in /level.bin
    public static int missionIndex;
    // selected craft
    public static int craftIndex;

    // -------------------------------------------------------------------------------------------
    // game flow and HUD

    // 0 playing, 6 results, 10 transition
    public static int mode;
    // set every tick while a boss or special encounter runs: the boss bar shows
    public static boolean bossFightActive;
    // the level-end sequence has started
    public static boolean levelEnding;
    // banner shown, -1 none; the camera waits while one shows
    public static int bannerId = -1;
    // banner blinks
    public static int bannerBlinks;
    public static int hudX;
    public static int bonusAux;
    // end fade 0..7
    public static int shadeLevel;
    public static boolean nextLevelPending;
    public static int dialogTimer;
    public static boolean exitRequested;
    public static boolean exitConfirm;
    public static int ammoCount;
    public static int bgOffset;
    public static int bgScale;
    public static int bgHeight;
    public static boolean capturing;
    public static boolean freshStart = true;
    public static boolean hardMode;
    public static boolean newHighScore;
    public static int remainingTries;
    // lives left
    public static int livesLeft = 2;
    public static byte[] backupSaveData = new byte[SAVE_SIZE];
    public static int currentMenu2;
    public static int barrageTimer;
    // special stock 0..3
    public static int bonusStock;
    // weapon power 0..5
    public static int powerLevel;
    public static int grabTimer;
    public static int grabCooldown;
    // screen shake, -1 none
    public static int shakeTimer = -1;
    public static int fadeAlpha;
    public static int fadeTarget;
    public static long frameCount;
    // fire automatically
    public static boolean autoFire;
    public static int scrollRow;
    public static int hudRowCount;
    public static int coinCount;
    public static int currentMenu;
    public static int confirmCount;
    public static int camShake;

    // -------------------------------------------------------------------------------------------
    // scores and statistics

    public static int score;
    public static int killCount;
    public static int itemCount;
    public static int bonusPickups;
    public static int roundBonus;
    public static int statShots;
    public static int statHits;
    public static int statTime;
    public static int eventCounter;
    public static int eventTimer;
    // best scores, highest first
    public static int[] scoreTable = new int[5];

    // -------------------------------------------------------------------------------------------
    // input

    /**
     * Held keys: bit 0 up, 1 down, 2 left, 3 right, 4 fire, 8 + n KEY_NUMn, 18 '*' or '#'.
     */
    public static int keyState;
    // keys pressed since the last frame, same bits
    public static int keyEdges;
    public static boolean anyPress;
    // pointer x and y in screen px, -1 when no pointer is down
    public static int pointerX = -1;
    public static int pointerY = -1;
    public static int highlightRow = -1;
    public static int highlightCol = -1;
    // widths of the bottom-left and bottom-right soft key zones
    public static int leftSoftKeyWidth = 40;
    public static int rightSoftKeyWidth = 40;
    // frames of continued sideways movement
    public static int sideKeyFrames;

    // -------------------------------------------------------------------------------------------
    // drawing and text

    public static Image backBuffer;
    // everything draws into this; set before the first Sprite loads
    public static Graphics screenGraphics;
    // by actor kind
    public static Sprite[] sprites = new Sprite[GameData.KINDS];
    public static Sprite fontSprite;
    public static int[] textIds;
    public static String[] texts;
    public static int textStart;
    public static int textEnd;
    public static boolean textFinished;
    public static int lineHeight;

    // -------------------------------------------------------------------------------------------
    // sound and files

    // id of the sound the sound thread is playing, -1 none
    public static int playingSoundId = -1;
    // sound volume 0..100, 0 mutes
    public static int soundVolume;
    public static DataInputStream resourceStream;
    public static GameThread soundThread;

    public static Random random = new Random();

    // -------------------------------------------------------------------------------------------
    // canvas state

    // the frame loop runs while this is set
    public static boolean running = true;
    public static boolean[] slotUsed;
    public static int reuseCursor;
    public static int levelCount;
    public static int levelMusic = -1;
    public static int bgColor;
    public static int tileColor;
    public static byte[] collisionMap;
    public static int mapWidth;
    public static int mapHeight;
    public static int tileSize = 16;
    // object ids of allyIndexA, allyIndexB, bossIndex, bossPartA..D, leftPartIndex, rightPartIndex
    public static int[] roleObjects = new int[9];
    public static int lastWaypoint;
    public static int pendingScript = -1;
    public static int bannerFrames;
    public static int levelEndFrames;
    public static int lastMode;
    public static int modeFrames;
    public static int transitionText = -1;
    public static boolean levelCleared;
    public static int bossMaxHealth;
    public static int[] fadeRows = new int[SCREEN_WIDTH * 8];

    public GameCanvas(MIDlet midlet)
    {
        // the back buffer exists before the first paint and before any sprite loads
        backBuffer = Image.createImage(SCREEN_WIDTH, SCREEN_HEIGHT);
        screenGraphics = backBuffer.getGraphics();

        setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);

        playingSoundId = -1;
        shakeTimer = -1;
        bannerId = -1;
        pointerX = -1;
        pointerY = -1;
        highlightRow = -1;
        highlightCol = -1;
        soundVolume = GameThread.midVolume;
        running = true;

        // sounds load before any sprite: both read through the one resourceStream
        GameThread.running = true;
        soundThread = new GameThread();
        soundThread.loadSounds(0);
        soundThread.loadSounds(-2);
        soundThread.start();

        new PlatformRequestThread(midlet);

        loadSaveData();
        loadTexts();
        fontSprite = new Sprite(FONT_SPRITE);

        newGame();

        new Thread(this).start();
    }

    // -------------------------------------------------------------------------------------------
    // frame loop

    public final void run()
    {
        while (running)
        {
            long start = System.currentTimeMillis();
            // the game stands still while another screen is shown
            if (isShown())
            {
                try
                {
                    tick();
                    drawFrame();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                repaint();
                serviceRepaints();
            }
            long wait = FRAME_MS - (System.currentTimeMillis() - start);
            sleepFor(wait > 0 ? (int) wait : 1);
        }
        GameThread.running = false;
        soundThread.stopPlayer();
    }

    private static void tick()
    {
        // the presses this frame sees; one that comes while it runs is kept for the next
        int edges = keyEdges;
        if (mode != lastMode)
        {
            lastMode = mode;
            modeFrames = 0;
        }
        if (mode == 6)
        {
            updateResults();
        }
        else if (mode == 10)
        {
            updateTransition();
        }
        else
        {
            updateGame();
        }
        keyEdges &= ~edges;
        anyPress = false;
    }

    private static void updateGame()
    {
        frameCount++;
        statTime++;

        // left or right keys, diagonals included
        if ((keyState & (37380 | 149512)) != 0)
            sideKeyFrames++;
        else
            sideKeyFrames = 0;

        for (int l = 0; l < LANES; l++)
            laneRedrawCounts[l] = 0;
        buildActiveIndices();
        bossFightActive = false;

        cameraActor.followCamera();
        if (Actor.waypointIndex != lastWaypoint)
        {
            lastWaypoint = Actor.waypointIndex;
            startScript(waypointData[lastWaypoint * 9 + 5]);
        }

        if (Actor.scriptStepDone != null)
        {
            Actor.runScript();
        }
        else if (pendingScript >= 0)
        {
            int id = pendingScript;
            pendingScript = -1;
            startScript(id);
        }

        for (int i = 0; i < actors.length; i++)
        {
            Actor a = actors[i];
            // the player keeps running while removed: that is its exit run
            if (!slotUsed[i] || (a.removed && a != playerActor))
                continue;
            a.update();
            if (sprites[a.kind] != null)
                a.updateBounds();
        }

        releaseActors();

        if (shakeTimer >= 0)
            shakeTimer--;
        if (grabCooldown > 0)
            grabCooldown--;

        if (bannerId >= 0)
        {
            if (++bannerFrames >= (bannerBlinks > 0 ? bannerBlinks : 2) * 8)
            {
                bannerId = -1;
                bannerFrames = 0;
                bannerBlinks = 0;
            }
        }

        // after a boss falls or a level-end trigger fires the player flies off; Actor code
        // usually starts that itself, this only makes sure it happens, also when the end of a
        // new life's fly-in has cleared carrying after the trigger had set it
        if (levelEnding)
        {
            if (++levelEndFrames >= LEVEL_END_FRAMES && playerActor.health > 0)
            {
                playerActor.carrying = true;
                playerActor.removed = true;
            }
        }
    }

    /**
     * Units first, then bullets, effects and pickups; the player is not listed.
     */
    private static void buildActiveIndices()
    {
        int n = 0;
        for (int pass = 0; pass < 2; pass++)
        {
            for (int i = 0; i < actors.length; i++)
            {
                Actor a = actors[i];
                if (!slotUsed[i] || a.removed || a == playerActor)
                    continue;
                if (isBulletOrEffect(a) == (pass == 1))
                    activeIndices[n++] = i;
            }
            if (pass == 0)
                enemyEnd = n;
        }
        firstActive = 0;
        activeEnd = n;
    }

    // bullets (9, 42), effects and pickups (28): what allocateActor makes
    private static boolean isBulletOrEffect(Actor a)
    {
        return a.kind == 9 || a.kind == 28 || a.kind == 42;
    }

    /**
     * Frees the slots of removed actors (never the player's). Bullets, effects and pickups that
     * have left the screen by 80 px are removed first. A freed level object gets objectFlags bit 2.
     */
    private static void releaseActors()
    {
        for (int i = levelSlotCount; i < actors.length; i++)
        {
            Actor a = actors[i];
            if (slotUsed[i] && isBulletOrEffect(a)
                    && (a.screenX < -(80 << 8) || a.screenX > (SCREEN_WIDTH + 80) << 8 || a.screenY < -(80 << 8) || a.screenY > (SCREEN_HEIGHT + 80) << 8))
                a.removed = true;
        }
        for (int i = 0; i < actors.length; i++)
        {
            Actor a = actors[i];
            if (!slotUsed[i] || !a.removed || a == playerActor)
                continue;
            slotUsed[i] = false;
            if (i < levelSlotCount && a.slot >= 0)
                objectFlags[a.slot] |= 2;
            // scans over the dynamic slots test spawnCode, so a free slot matches none of them
            a.slot = -1;
            a.spawnCode = 0;
        }
    }

    private static void updateResults()
    {
        modeFrames++;
        if ((modeFrames > RESULTS_FRAMES && anyPress) || modeFrames > RESULTS_TIMEOUT)
        {
            if (levelCleared && missionIndex + 1 < levelCount)
                loadLevel(missionIndex + 1, false);
            else
                newGame();
        }
    }

    private static void updateTransition()
    {
        modeFrames++;
        if (modeFrames >= TRANSITION_FRAMES)
        {
            exitRequested = false;
            transitionText = -1;
            if (nextLevelPending)
            {
                // the level exit freed the sprites: go on with the next level
                nextLevelPending = false;
                if (missionIndex + 1 < levelCount)
                {
                    loadLevel(missionIndex + 1, false);
                }
                else
                {
                    levelCleared = true;
                    mode = 6;
                }
            }
            else
            {
                mode = 0;
            }
        }
    }

    private static void newGame()
    {
        livesLeft = 2;
        powerLevel = 0;
        bonusStock = 0;
        grabTimer = 0;
        freshStart = true;
        loadLevel(0, true);
    }

    // -------------------------------------------------------------------------------------------
    // drawing

    private static void drawFrame()
    {
        Graphics g = screenGraphics;
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        if (mode == 6)
        {
            drawResults(g);
        }
        else if (mode == 10)
        {
            g.setColor(0);
            g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            if (transitionText >= 0)
                drawText(getText(transitionText), 0, 150, SCREEN_WIDTH, Graphics.HCENTER, false, 0);
        }
        else
        {
            drawGame(g);
        }
    }

    private static void drawGame(Graphics g)
    {
        drawBackground(g);

        // lane -1 and below first, 0..6 in order, 7 and above last
        for (int pass = -1; pass <= LANES; pass++)
        {
            for (int i = 0; i < actors.length; i++)
            {
                Actor a = actors[i];
                if (!slotUsed[i] || (a.removed && a != playerActor))
                    continue;
                int lane = a.lane < 0 ? -1 : (a.lane > LANES ? LANES : a.lane);
                if (lane == pass)
                    a.paint(g, true);
            }
            if (pass >= 0 && pass < LANES)
            {
                for (int k = 0; k < laneRedrawCounts[pass] && k < LANE_CAPACITY; k++)
                {
                    int index = laneRedraws[pass][k] - 1;
                    if (index >= 0 && slotUsed[index])
                        actors[index].paint(g, false);
                }
            }
        }
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

        drawHud(g);

        if (shadeLevel > 0)
            drawShade(g, shadeLevel * 32);
    }

    /**
     * The level colour, then the solid tiles of the collision map under the camera.
     */
    private static void drawBackground(Graphics g)
    {
        g.setColor(bgColor);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        if (collisionMap == null)
            return;
        int left = cameraX >> 8;
        int top = cameraY >> 8;
        g.setColor(tileColor);
        for (int ty = (top < 0 ? 0 : top / tileSize); ty < mapHeight && ty * tileSize < top + SCREEN_HEIGHT; ty++)
        {
            for (int tx = (left < 0 ? 0 : left / tileSize); tx < mapWidth && tx * tileSize < left + SCREEN_WIDTH; tx++)
            {
                if (collisionMap[ty * mapWidth + tx] != 0)
                    g.fillRect(tx * tileSize - left, ty * tileSize - top, tileSize, tileSize);
            }
        }
    }

    private static void drawHud(Graphics g)
    {
        drawText(String.valueOf(score), 4, 2, 150, Graphics.LEFT, false, 0);
        drawText("x" + livesLeft, 156, 2, 80, Graphics.RIGHT, false, 0);
        drawText("P" + powerLevel + " B" + bonusStock, 4, SCREEN_HEIGHT - 16, 150, Graphics.LEFT, false, 0);

        if (bossFightActive && boss != null && !boss.removed)
        {
            if (boss.health > bossMaxHealth)
                bossMaxHealth = boss.health;
            int w = bossMaxHealth > 0 && boss.health > 0 ? 200 * boss.health / bossMaxHealth : 0;
            g.setColor(0xFFFFFF);
            g.drawRect(19, 23, 201, 5);
            g.setColor(0xE02020);
            g.fillRect(20, 24, w, 4);
        }

        // the banner blinks while it shows
        if (bannerId >= 0 && (bannerFrames / 4) % 2 == 0)
            drawText(getText(BANNER_TEXT + bannerId), 0, 150, SCREEN_WIDTH, Graphics.HCENTER, false, 0);
    }

    private static void drawResults(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        drawText(getText(levelCleared ? TEXT_MISSION_COMPLETE : TEXT_GAME_OVER), 0, 40, SCREEN_WIDTH, Graphics.HCENTER, false, 0);
        drawText(getText(TEXT_SCORE) + " " + score, 20, 90, 200, Graphics.LEFT, false, 0);
        drawText(getText(TEXT_KILLS) + " " + killCount, 20, 110, 200, Graphics.LEFT, false, 0);
        drawText(getText(TEXT_ITEMS) + " " + itemCount, 20, 130, 200, Graphics.LEFT, false, 0);
        drawText(getText(TEXT_BEST), 20, 170, 200, Graphics.LEFT, false, 0);
        for (int i = 0; i < scoreTable.length; i++)
            drawText((i + 1) + ". " + scoreTable[i], 40, 190 + i * 18, 160, Graphics.LEFT, false, 0);
    }

    /**
     * Darkens the whole back buffer: alpha 0..255 of black over it.
     */
    private static void drawShade(Graphics g, int alpha)
    {
        if (alpha > 255)
            alpha = 255;
        int argb = alpha << 24;
        for (int i = 0; i < fadeRows.length; i++)
            fadeRows[i] = argb;
        for (int y = 0; y < SCREEN_HEIGHT; y += 8)
            g.drawRGB(fadeRows, 0, SCREEN_WIDTH, 0, y, SCREEN_WIDTH, 8, true);
    }

    public final void paint(Graphics g)
    {
        g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    // -------------------------------------------------------------------------------------------
    // level loading

    /**
     * Loads level `index` of /level.bin. The file, big-endian (DataInputStream):
     *
     *   u8   levelCount (at most 20: one mission flag each in backupSaveData)
     *   per level: s32 size, then size bytes of level body
     *
     * Level body:
     *   s32  background colour 0xRRGGBB
     *   s32  colour of the solid tiles
     *   s8   sound id queued as music at the start (-1 none; ids 0..6 and 18 can be queued)
     *   u8   kind count, then per kind: u8 kind (0..63), u8 sprite id; sprites[kind] is
     *        new Sprite(id), and kinds may share an id
     *   9 x s16  object ids whose actor index is recorded (-1 none): allyIndexA, allyIndexB,
     *        bossIndex (also becomes boss), bossPartA, bossPartB, bossPartC, bossPartD,
     *        leftPartIndex, rightPartIndex
     *   u16  object count, u16 spawn data length, then the spawn data: one record per object,
     *        back to back, as Actor.load reads it:
     *          +0 u8 unused (0), +1 s8 kind, +2 u8 action,
     *          +3 u8 flags (1 mirrored, 4 attached, 8 alerted, 16 stuck, 32 dead, 64 airborne),
     *          +4 u8 param count n (1..127), +5 u16 x and +7 u16 y in world px,
     *          +9 4 x s16 palette, +17 n x s16 params (-1 = none)
     *        so a record is 17 + 2n bytes; spawnRecordOffsets[i] is the offset of record i
     *   u8   count, then that many u16 object ids spawned at load, in order. The first one of a
     *        player kind (5, 6, 7, 58) becomes playerActor: list it first. The player starts
     *        below the screen at (120, 400) px and flies in.
     *   u16  waypoint count n, then per waypoint: s32 x, s32 y (world 8.8; the camera shows the
     *        point at screen (121, 160)), then 9 x s16 waypointData:
     *          [0] speed in px per tick, also the arrival distance, [1] player autopilot,
     *          [2] hold, [3] checkpoint, [4] -1 hold / 0 loop, [5] script started when the
     *          camera reaches this waypoint (-1 none), [6] [7] unused, [8] mode bits
     *        The camera starts at waypoint 0 and only moves once waypoint 1 is within its
     *        distance, so waypoint 1 usually repeats waypoint 0. The loader ends the path with
     *        x == -1.
     *   u8   script count, then per script: u16 record count, 4 bytes per record (scripts)
     *   u8   attack pattern count, then per pattern: u8 step count, 13 bytes per step
     *        (attackPatterns)
     *   u8   path count (pathCount), then per path: u8 segment count, per segment u8 length
     *        and that many bytes (a frame value, then dx s8, dy s8, ticks u8 triples); then u8
     *        tick count and that many u8 attack ticks (attackTicks)
     *   u16  map width, u16 map height (tiles), u8 tile size (px), then width * height bytes,
     *        row by row, 0 = free: the collision map of isSolidAt, tile (0, 0) at world (0, 0).
     *        levelWidth is the map width in 8.8 (240 px without a map).
     */
    public static void loadLevel(int index, boolean startNewGame)
    {
        Actor.releaseScript();
        pendingScript = -1;
        for (int k = 0; k < sprites.length; k++)
            sprites[k] = null;
        runGarbageCollection();

        int[] kindIds = null;
        int[] spriteIds = null;
        int[] initialObjects = null;
        try
        {
            openFile("/level.bin");
            DataInputStream in = resourceStream;
            levelCount = in.readUnsignedByte();
            for (int n = 0; n < index; n++)
                in.skip(in.readInt());
            in.readInt();

            bgColor = in.readInt();
            tileColor = in.readInt();
            levelMusic = in.readByte();

            int kinds = in.readUnsignedByte();
            kindIds = new int[kinds];
            spriteIds = new int[kinds];
            for (int k = 0; k < kinds; k++)
            {
                kindIds[k] = in.readUnsignedByte();
                spriteIds[k] = in.readUnsignedByte();
            }

            for (int r = 0; r < roleObjects.length; r++)
                roleObjects[r] = in.readShort();

            int objectCount = in.readUnsignedShort();
            spawnData = new byte[in.readUnsignedShort()];
            in.readFully(spawnData);
            spawnRecordOffsets = new int[objectCount];
            for (int i = 0, off = 0; i < objectCount; i++)
            {
                spawnRecordOffsets[i] = off;
                off += 17 + 2 * (spawnData[off + 4] & 0xff);
            }
            objectFlags = new int[objectCount];

            initialObjects = new int[in.readUnsignedByte()];
            for (int i = 0; i < initialObjects.length; i++)
                initialObjects[i] = in.readUnsignedShort();

            int waypoints = in.readUnsignedShort();
            waypointPositions = new int[(waypoints + 1) * 2];
            waypointData = new int[(waypoints + 1) * 9];
            for (int waypoint = 0; waypoint < waypoints; waypoint++)
            {
                waypointPositions[waypoint * 2] = in.readInt();
                waypointPositions[waypoint * 2 + 1] = in.readInt();
                for (int k = 0; k < 9; k++)
                    waypointData[waypoint * 9 + k] = in.readShort();
            }
            waypointPositions[waypoints * 2] = -1;
            waypointPositions[waypoints * 2 + 1] = -1;
            waypointData[waypoints * 9 + 5] = -1;

            scripts = new byte[in.readUnsignedByte()][];
            for (int s = 0; s < scripts.length; s++)
            {
                scripts[s] = new byte[in.readUnsignedShort() * 4];
                in.readFully(scripts[s]);
            }

            attackPatterns = new byte[in.readUnsignedByte()][][];
            for (int p = 0; p < attackPatterns.length; p++)
            {
                attackPatterns[p] = new byte[in.readUnsignedByte()][13];
                for (int s = 0; s < attackPatterns[p].length; s++)
                    in.readFully(attackPatterns[p][s]);
            }

            pathCount = in.readUnsignedByte();
            attackTickStarts = new int[pathCount];
            int[] segmentStarts = new int[256 * pathCount + 1];
            int[] firstSegment = new int[pathCount];
            int segments = 0;
            ByteArrayOutputStream pathBytes = new ByteArrayOutputStream();
            ByteArrayOutputStream tickBytes = new ByteArrayOutputStream();
            for (int p = 0; p < pathCount; p++)
            {
                firstSegment[p] = segments;
                int count = in.readUnsignedByte();
                for (int s = 0; s < count; s++)
                {
                    segmentStarts[segments++] = pathBytes.size();
                    byte[] segment = new byte[in.readUnsignedByte()];
                    in.readFully(segment);
                    pathBytes.write(segment, 0, segment.length);
                }
                attackTickStarts[p] = tickBytes.size();
                byte[] ticks = new byte[in.readUnsignedByte()];
                in.readFully(ticks);
                tickBytes.write(ticks, 0, ticks.length);
            }
            pathStarts = new int[pathCount + segments];
            for (int p = 0; p < pathCount; p++)
                pathStarts[p] = pathCount + firstSegment[p];
            System.arraycopy(segmentStarts, 0, pathStarts, pathCount, segments);
            pathData = pathBytes.toByteArray();
            attackTicks = tickBytes.toByteArray();

            mapWidth = in.readUnsignedShort();
            mapHeight = in.readUnsignedShort();
            tileSize = in.readUnsignedByte();
            collisionMap = new byte[mapWidth * mapHeight];
            in.readFully(collisionMap);
            levelWidth = (mapWidth > 0 ? mapWidth * tileSize : SCREEN_WIDTH) << 8;

            closeFile();
        }
        catch (Exception e)
        {
            closeFile();
            System.out.println(e + ": can't load level " + index);
            e.printStackTrace();
            return;
        }

        // sprites open their own files, so they load after the level file is closed
        Sprite[] byId = new Sprite[128];
        for (int k = 0; k < kindIds.length; k++)
        {
            if (byId[spriteIds[k]] == null)
                byId[spriteIds[k]] = new Sprite(spriteIds[k]);
            sprites[kindIds[k]] = byId[spriteIds[k]];
        }

        levelSlotCount = spawnRecordOffsets.length + EXTRA_LEVEL_SLOTS;
        actors = new Actor[levelSlotCount + DYNAMIC_SLOTS];
        slotUsed = new boolean[actors.length];
        activeIndices = new int[actors.length];
        hitTable = new int[actors.length];
        for (int i = 0; i < actors.length; i++)
        {
            Actor a = new Actor();
            a.group = i;
            a.slot = -1;
            a.removed = true;
            a.palette = new int[4];
            a.params = new int[16];
            actors[i] = a;
            hitTable[i] = i;
        }
        laneRedraws = new int[LANES][LANE_CAPACITY];
        laneRedrawCounts = new int[LANES];
        reuseCursor = 0;

        missionIndex = index;
        currentStage = index;
        levelIndex = index;
        mode = 0;
        lastMode = 0;
        goalCount = 0;
        levelEnding = false;
        levelEndFrames = 0;
        levelCleared = false;
        resumeState = null;
        bossFightActive = false;
        bannerId = -1;
        bannerFrames = 0;
        shakeTimer = -1;
        fadeAlpha = 0;
        fadeTarget = 0;
        shadeLevel = 0;
        grabCooldown = 0;
        barrageTimer = 0;
        nextLevelPending = false;
        exitRequested = false;
        transitionText = -1;
        playerActor = null;
        playerIndex = -1;
        boss = null;
        bossMaxHealth = 0;
        allyIndexA = allyIndexB = bossIndex = -1;
        bossPartA = bossPartB = bossPartC = bossPartD = -1;
        leftPartIndex = rightPartIndex = -1;
        resetKeys();

        // the camera path starts at waypoint 0 unless a kind-0 object names another
        Actor.waypointIndex = 0;
        Actor.scrollStepX = 0;
        Actor.scrollStepY = 0;
        for (int i = 0; i < initialObjects.length; i++)
            spawnObject(initialObjects[i], 0);

        cameraActor = new Actor();
        cameraActor.group = -1;
        cameraActor.params = new int[4];
        cameraActor.posX = waypointPositions[Actor.waypointIndex * 2];
        cameraActor.posY = waypointPositions[Actor.waypointIndex * 2 + 1];
        cameraX = cameraActor.posX - 30976;
        cameraY = cameraActor.posY - 40960;
        lastWaypoint = Actor.waypointIndex;
        // the initial objects were placed before the camera stood at its waypoint
        for (int i = 0; i < levelSlotCount; i++)
        {
            if (slotUsed[i])
                actors[i].setCameraRelative(false);
        }

        if (playerActor != null)
        {
            // pushTrail needs the trail allocated: five snapshots (kind 52)
            playerActor.trail = new Actor[5];
            playerActor.screenX = 120 << 8;
            playerActor.screenY = 400 << 8;
            playerActor.setCameraRelative(true);
        }

        if (startNewGame)
            Actor.resetGame();

        startScript(waypointData[lastWaypoint * 9 + 5]);

        if (levelMusic >= 0)
            GameThread.queueSound(levelMusic);
    }

    /**
     * Starts script `id` of scripts; the camera actor carries the id in params[3], where
     * loadScript reads it. A script already running makes it wait.
     */
    private static void startScript(int id)
    {
        if (id < 0)
            return;
        if (Actor.scriptStepDone != null)
        {
            pendingScript = id;
            return;
        }
        Actor.releaseScript();
        cameraActor.params[3] = id;
        cameraActor.loadScript();
    }

    // -------------------------------------------------------------------------------------------
    // spawning

    /**
     * Makes level object `objectId` (its spawn record) in a free level slot and returns the slot.
     * The second argument is always 0 and unused.
     */
    public static int spawnObject(int objectId, int unused)
    {
        int i = freeSlot(0, levelSlotCount);
        Actor a = actors[i];
        slotUsed[i] = true;
        a.load(objectId, spawnData);
        a.setCameraRelative(false);
        // a new instance: spawned, not gone, killed or collected
        objectFlags[objectId] = 1;

        if (playerActor == null && (a.kind == 5 || a.kind == 6 || a.kind == 7 || a.kind == 58))
        {
            playerActor = a;
            playerIndex = i;
        }
        if (a.kind == 50)
            boss = a;
        for (int r = 0; r < roleObjects.length; r++)
        {
            if (roleObjects[r] != objectId)
                continue;
            switch (r)
            {
                case 0: allyIndexA = i; break;
                case 1: allyIndexB = i; break;
                case 2: bossIndex = i; boss = a; break;
                case 3: bossPartA = i; break;
                case 4: bossPartB = i; break;
                case 5: bossPartC = i; break;
                case 6: bossPartD = i; break;
                case 7: leftPartIndex = i; break;
                case 8: rightPartIndex = i; break;
            }
        }
        return i;
    }

    public static void spawnActorById(int objectId)
    {
        spawnObject(objectId, 0);
    }

    /**
     * Makes a blank bullet, effect or pickup in a dynamic slot for the actor at index ownerGroup
     * and leaves it in Actor.newActor, where spawnByCode sets it up. A code whose low 16 bits
     * are zero (positive) is an effect or item, kind 28; anything else a bullet, kind 9.
     */
    public static void allocateActor(int ownerGroup, int code)
    {
        int i = freeSlot(levelSlotCount, actors.length);
        Actor a = actors[i];
        Actor owner = actors[ownerGroup];
        slotUsed[i] = true;

        a.kind = (code > 0 && (code & 0xffff) == 0) ? 28 : 9;
        a.spawnCode = code;
        a.slot = owner.slot;
        a.lane = owner.lane;
        a.removed = false;
        a.actionType = -1;
        a.drawFlags = 0;
        a.params = new int[16];
        if (a.palette == null || a.palette == bulletPalette || a.palette == effectPalette)
            a.palette = new int[4];
        a.parent = null;
        a.attached = false;
        a.airborne = false;
        a.dead = false;
        a.initialized = false;
        a.animFinished = false;
        a.wasHit = false;
        // as initState gives every loaded actor: an item is collectable while carrying is set
        a.carrying = true;
        a.flashing = false;
        a.firing = false;
        a.aggressive = false;
        a.health = 0;
        a.timer = 0;
        a.phase = -1;
        a.startDelay = 0;
        a.velX = 0;
        a.velY = 0;
        a.counter1 = -1;
        a.attackStep = 0;
        a.attackEntry = 0;
        a.attackPattern = -1;
        a.pathId = -1;
        a.pathSegment = 0;
        a.segmentTick = 0;
        a.pathTick = 0;
        a.pathDone = false;

        if (ownerGroup == playerIndex && (code & 0xffff) != 0)
            statShots++;

        Actor.newActor = a;
    }

    /**
     * The first free slot in [from, to); with none free, the slots are taken over in turn,
     * never the player's.
     */
    private static int freeSlot(int from, int to)
    {
        for (int i = from; i < to; i++)
        {
            if (!slotUsed[i])
                return i;
        }
        reuseCursor = (reuseCursor + 1) % (to - from);
        if (actors[from + reuseCursor] == playerActor)
            reuseCursor = (reuseCursor + 1) % (to - from);
        return from + reuseCursor;
    }

    // -------------------------------------------------------------------------------------------
    // level queries

    /**
     * World point in 8.8; outside the map nothing is solid.
     */
    public static boolean isSolidAt(int worldX, int worldY)
    {
        if (collisionMap == null || worldX < 0 || worldY < 0)
            return false;
        int tx = (worldX >> 8) / tileSize;
        int ty = (worldY >> 8) / tileSize;
        if (tx >= mapWidth || ty >= mapHeight)
            return false;
        return collisionMap[ty * mapWidth + tx] != 0;
    }

    /**
     * True when the actor's box (screen position plus bounds) touches the 240x320 screen.
     */
    public static boolean isActorVisible(Actor a)
    {
        return a.screenX + a.bounds[2] >= 0 && a.screenX + a.bounds[0] <= SCREEN_WIDTH << 8
                && a.screenY + a.bounds[3] >= 0 && a.screenY + a.bounds[1] <= SCREEN_HEIGHT << 8;
    }

    /**
     * The camera fast-forward switch (5x path speed); this build has none.
     */
    public static boolean isActionSet(int n)
    {
        return false;
    }

    public static void startTransition(int id)
    {
        transitionText = id;
        nextLevelPending = false;
        mode = 10;
    }

    public static void freeLevelSprites()
    {
        for (int k = 0; k < sprites.length; k++)
            sprites[k] = null;
        for (int c = 0; c < 4; c++)
            Sprite.releaseCache(c);
        runGarbageCollection();
    }

    // -------------------------------------------------------------------------------------------
    // missions, scores and the saved game

    /**
     * Marks mission missionIndex done; true when every mission of /level.bin is done.
     */
    public static boolean setFlagAndCheckComplete()
    {
        backupSaveData[missionIndex] = 1;
        levelCleared = true;
        for (int m = 0; m < levelCount; m++)
        {
            if (backupSaveData[m] == 0)
                return false;
        }
        return true;
    }

    /**
     * Puts score into the score table; true if it got a place. Both callers pass false, and the
     * flag changes nothing.
     */
    public static boolean insertScore(boolean unused)
    {
        for (int i = 0; i < scoreTable.length; i++)
        {
            if (score > scoreTable[i])
            {
                for (int k = scoreTable.length - 1; k > i; k--)
                    scoreTable[k] = scoreTable[k - 1];
                scoreTable[i] = score;
                return true;
            }
        }
        return false;
    }

    // adds the round bonus to the score for the results screen
    public static void addRoundBonus()
    {
        score += roundBonus;
        roundBonus = 0;
    }

    /**
     * Writes backupSaveData, with the score table in it, to the record store. Both callers pass
     * true, and the flag changes nothing.
     */
    public static void persistGameData(boolean unused)
    {
        for (int i = 0; i < scoreTable.length; i++)
        {
            int v = scoreTable[i];
            int o = SAVE_SCORES + i * 4;
            backupSaveData[o] = (byte) (v >> 24);
            backupSaveData[o + 1] = (byte) (v >> 16);
            backupSaveData[o + 2] = (byte) (v >> 8);
            backupSaveData[o + 3] = (byte) v;
        }
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore(SAVE_STORE, true);
            if (rs.getNumRecords() == 0)
                rs.addRecord(backupSaveData, 0, backupSaveData.length);
            else
                rs.setRecord(1, backupSaveData, 0, backupSaveData.length);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        try
        {
            if (rs != null)
                rs.closeRecordStore();
        }
        catch (Exception e)
        {
        }
    }

    // reads the saved game, if there is one, into backupSaveData and the score table
    private static void loadSaveData()
    {
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore(SAVE_STORE, false);
            byte[] data = rs.getRecord(1);
            System.arraycopy(data, 0, backupSaveData, 0, Math.min(data.length, backupSaveData.length));
            for (int i = 0; i < scoreTable.length; i++)
            {
                int o = SAVE_SCORES + i * 4;
                scoreTable[i] = (backupSaveData[o] << 24) | ((backupSaveData[o + 1] & 0xff) << 16)
                        | ((backupSaveData[o + 2] & 0xff) << 8) | (backupSaveData[o + 3] & 0xff);
            }
        }
        catch (Exception e)
        {
            // no saved game yet
        }
        try
        {
            if (rs != null)
                rs.closeRecordStore();
        }
        catch (Exception e)
        {
        }
    }

    // clears the screen for the results or game over screen
    public static void drawBackdrop()
    {
        screenGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    // -------------------------------------------------------------------------------------------
    // text and drawing helpers

    /**
     * /text.bin, big-endian: u16 count, then per string u16 id and the string as readUTF reads
     * it. Text may use Sprite.drawText's markup ('^' new line, '|d' palette d, '$').
     */
    private static void loadTexts()
    {
        try
        {
            openFile("/text.bin");
            int count = resourceStream.readUnsignedShort();
            textIds = new int[count];
            texts = new String[count];
            for (int i = 0; i < count; i++)
            {
                textIds[i] = resourceStream.readUnsignedShort();
                texts[i] = resourceStream.readUTF();
            }
        }
        catch (Exception e)
        {
            System.out.println(e + ": can't load text");
            textIds = new int[0];
            texts = new String[0];
        }
        closeFile();
    }

    /**
     * String `id` of the string table; a missing id gives the number itself, so the result is
     * never empty.
     */
    public static String getText(int id)
    {
        for (int i = 0; i < textIds.length; i++)
        {
            if (textIds[i] == id)
                return texts[i];
        }
        return String.valueOf(id);
    }

    // draws with the font sprite into screenGraphics; align Graphics.LEFT, HCENTER or RIGHT
    public static int drawText(String s, int x, int y, int w, int align, boolean paged, int palette)
    {
        return fontSprite.drawText(s, x, y, w, align, paged, palette);
    }

    // in screenGraphics' current colour
    public static void drawLine(int x1, int y1, int x2, int y2)
    {
        screenGraphics.drawLine(x1, y1, x2, y2);
    }

    // the first two arguments are unused
    public static void setClipArea(int unusedA, int unusedB, int x, int y, int w, int h)
    {
        screenGraphics.setClip(x, y, w, h);
    }

    public static void restoreClip(Graphics g, int x, int y, int w, int h)
    {
        g.setClip(x, y, w, h);
    }

    // -------------------------------------------------------------------------------------------
    // sound

    // plays sound effect id through the sound thread
    public static void playSound(int id)
    {
        soundThread.playSound(id);
    }

    // -------------------------------------------------------------------------------------------
    // input

    private int keyBit(int keyCode)
    {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
            return 1 << (8 + keyCode - KEY_NUM0);
        if (keyCode == KEY_STAR || keyCode == KEY_POUND)
            return 1 << 18;
        int action = 0;
        try
        {
            action = getGameAction(keyCode);
        }
        catch (Exception e)
        {
        }
        switch (action)
        {
            case UP: return 1;
            case DOWN: return 2;
            case LEFT: return 4;
            case RIGHT: return 8;
            case FIRE: return 16;
        }
        return 0;
    }

    protected final void keyPressed(int keyCode)
    {
        int bit = keyBit(keyCode);
        keyState |= bit;
        keyEdges |= bit;
        anyPress = true;
    }

    protected final void keyReleased(int keyCode)
    {
        keyState &= ~keyBit(keyCode);
    }

    protected final void pointerPressed(int x, int y)
    {
        pointerX = x;
        pointerY = y;
        anyPress = true;
    }

    protected final void pointerDragged(int x, int y)
    {
        pointerX = x;
        pointerY = y;
    }

    protected final void pointerReleased(int x, int y)
    {
        pointerX = -1;
        pointerY = -1;
    }

    // keys pressed since the last frame
    public static boolean isKeyPressed(int mask)
    {
        return (keyEdges & mask) != 0;
    }

    public static void resetKeys()
    {
        keyState = 0;
        keyEdges = 0;
        pointerX = -1;
        pointerY = -1;
    }

    // true while a pointer is down inside the screen rectangle
    public static boolean isPointerOver(int x, int y, int w, int h)
    {
        return pointerX != -1 && pointerY != -1 && pointerX >= x && pointerX < x + w
                && pointerY >= y && pointerY < y + h;
    }

    protected final void hideNotify()
    {
        GameThread.stopRequest = 1;
    }

    protected final void showNotify()
    {
        if (levelMusic >= 0 && mode != 6)
            GameThread.queueSound(levelMusic);
    }

    // -------------------------------------------------------------------------------------------
    // resources and small helpers

    /**
     * Reads the whole resource into memory and sets resourceStream to it, so skip always skips
     * the full count. Only one file is open at a time.
     */
    public static void openFile(String name) throws IOException
    {
        InputStream is = GameCanvas.class.getResourceAsStream(name);
        if (is == null)
            throw new IOException("no resource " + name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = is.read(buf)) > 0)
            out.write(buf, 0, n);
        is.close();
        resourceStream = new DataInputStream(new ByteArrayInputStream(out.toByteArray()));
    }

    public static void closeFile()
    {
        try
        {
            if (resourceStream != null)
                resourceStream.close();
        }
        catch (Exception e)
        {
        }
        resourceStream = null;
    }

    // signed 32-bit little-endian
    public static int readIntLE(DataInputStream dis) throws IOException
    {
        int b0 = dis.readUnsignedByte();
        int b1 = dis.readUnsignedByte();
        int b2 = dis.readUnsignedByte();
        int b3 = dis.readUnsignedByte();
        return b0 | (b1 << 8) | (b2 << 16) | (b3 << 24);
    }

    // unsigned 16-bit little-endian
    public static int readUnsignedShortLE(DataInputStream dis) throws IOException
    {
        int b0 = dis.readUnsignedByte();
        int b1 = dis.readUnsignedByte();
        return b0 | (b1 << 8);
    }

    // signed 16-bit little-endian
    public static short readShortLE(DataInputStream dis) throws IOException
    {
        int b0 = dis.readUnsignedByte();
        int b1 = dis.readUnsignedByte();
        return (short) (b0 | (b1 << 8));
    }

    // unsigned 16-bit big-endian
    public static int readUInt16(byte[] data, int off)
    {
        return ((data[off] & 0xff) << 8) | (data[off + 1] & 0xff);
    }

    // signed 16-bit big-endian
    public static int readShortBE(byte[] data, int off)
    {
        return (short) ((data[off] << 8) | (data[off + 1] & 0xff));
    }

    public static void sleepFor(int ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
        }
    }

    public static void runGarbageCollection()
    {
        System.gc();
    }

    // uniform in [min, max], both included
    public static int randomRange(int min, int max)
    {
        return min + Math.abs(random.nextInt() % (max - min + 1));
    }
}
