import javax.microedition.lcdui.Graphics;

/**
 * One game object (the player, an enemy, a shot or an effect) whose behaviour is chosen by `kind`
 * in update(). Positions are 8.8 fixed point: paint shifts them right by 8, so 256 is one pixel. The
 * static fields hold state shared by every actor, mostly the boss's. Update methods mark actors
 * removed rather than deleting them.
 */
public final class Actor {

    // Sprite frame base ids
    // Each entry is a frame number shifted left by 16, the encoding spawnByCode reads with code >> 16: 0x2A0000 is frame 42.
    public static final int[] FRAME_BASES_A = {2752512, 2818048, 2883584, 2949120, 3014656};
    /**
     * neighbouring entries in both base tables differ by 65536.
     */
    public static final int[] FRAME_BASES_B = {3080192, 3145728, 3211264, 3276800, 3342336};
    public static final int[] FRAME_OFFSETS_C = {131072, 196608, 262144, 327680};
    // Spawn positions (x, y) for the paired minions
    // The x values 15360 and 46080 equal the boss sweep limits in updateBoss (60 and 180 px).
    // Every pairing of 0x3c00 or 0xb400 with 0x3200, 0x9600 or 0xfa00, with the first value varying slowest.
    // Positions carry 8 fractional bits: 15360 = 60 << 8 and 46080 = 180 << 8, with rows at 50, 150 and 250 px.
    public static final int[][] minionSpawnPositions = {{15360, 12800}, {15360, 38400}, {15360, 64000}, {46080, 12800}, {46080, 38400},
            {46080, 64000}};

    // actor kind id
    public int kind;
    // bit 0: draw mirrored
    public int drawFlags;
    // current action
    public int actionType = -1;
    public int animFrame;
    public int frameTick;
    public boolean active = true;
    public boolean animFinished;
    public boolean attached;
    public boolean alerted;
    public boolean stuck;
    public boolean dead;
    public boolean airborne;
    // index into GameCanvas.objectFlags
    public int slot;
    // this actor's index in GameCanvas.actors
    public int group;
    // world position, 8-bit fixed point
    public int posX;
    public int posY;
    // screen position, 8.8 fixed point (>> 8 = screen px), so 30 << 8 is 30 px
    public int screenX;
    public int screenY;
    public int[] palette;
    // hit box [minX,minY,maxX,maxY] relative to pos
    public int[] bounds = new int[4];
    public int[] params;
    // leader or target actor
    public Actor parent;
    public boolean spawnPending;
    public boolean removed;
    public boolean wasHit;
    public boolean initialized;
    public boolean carrying;
    public boolean flashing;
    // attack trigger: set by a path's attack tick, runAttackPattern or scanActors
    public boolean firing;
    public boolean aggressive;
    public boolean marked;
    public int lane = -1;
    public int lastTargetId = -1;
    public int health;
    public int attackPattern = -1;
    public int pathId = -1;
    public int parentOffsetX;
    public int parentOffsetY;
    public int timer;
    public int lastX;
    public int lastY;
    // direction bits / chosen direction frame
    public int direction;
    public int startDelay;
    public int attackDelay;
    public int phase;
    public static int checkpointWaypoint;
    public static int checkpointStepX;
    public static int checkpointStepY;
    public static int checkpointWeaponLevel;
    public static boolean levelJustLoaded;
    public static int scrollStepX;
    public static int scrollStepY;
    public static int waypointIndex;
    public static int weaponLevel;
    public static boolean weaponDropArmed;
    public static int shieldCounter;
    public static int specialCharge;
    public static int lockedTargetX;
    public static int lockedTargetY;
    public static Actor cursor;
    public static boolean attackCycleIdle;
    public static int shotPatternBase;
    public static boolean bossEntering = false;
    public static int specialBurstCount;
    public static int bombTimer;
    public static int[] scratchBounds = new int[4];
    public static boolean patternLatch = false;
    public static int attackInterval;
    public static int aiMode = 4;
    public static int lastModeByte = -1;
    // Per-tick steps for boss phase 6: 1537 >> 8 is 6 px vertically, and 1025 >> 8 is 4 px horizontally.
    /** Shared by every actor. updateLaunch rewrites aiSpeedY and aiSpeedX to 256 * 6 / 256 * 8 and 256 * 4 / 256 * 6, which changes how fast computeAiAction moves whichever actor calls it next. */
    public static int aiSpeedY = 1537;
    public static int aiSpeedX = 1025;
    public static int aiTargetX;
    public static int aiTargetY;
    public static boolean beamActive;
    public static int aiDirX;
    public static int aiActorIndex;
    public static boolean aiAtTarget;
    public static boolean aiCenterAttackMode = false;
    public static boolean aiChaseAttack = false;
    public static boolean aiFlyOffMode = false;
    // The columns are a used flag, then x and y.
    public static int[][] minionSlots = new int[5][3];
    public static int minionSlotIndex = 0;
    public static int aiWaitTicks = 0;
    public static int aiAttackPattern = 0;
    public static boolean aiPatternDone = false;
    public static Actor[] activeActors = new Actor[5];
    public static Actor[] queuedActors = new Actor[5];
    public static boolean aiBlockedAbove = false;
    public static Actor[] pairActors = new Actor[2];
    public boolean hiddenMinion = false;
    public boolean descended = false;
    public static boolean playerFiring;
    public static boolean cameraLooping;
    public static boolean loopWrapped;
    public static boolean loopEndPending;
    public static int loopAnchorX;
    public static int loopAnchorY;
    // longest camera step per tick, from the waypoint's data; aimAt limits scrollStepX/Y to it
    public static int scrollSpeed;
    public static int loopStartWaypoint;
    public static boolean slotsAlive;
    public static int savedScrollStepX;
    public static int savedScrollStepY;
    public static boolean autoFireBlocked = false;
    private static byte[] scriptData;
    public static int totalInvolved;
    public static int scriptTick;
    public static boolean[] scriptStepDone;
    public static boolean[] scriptStepRunning;
    public static int[] scriptSavedPaths;
    public static boolean scriptFinished;
    public static int bossTicks;
    public static int bossStage;
    public static boolean leftSpawnerDeathPending = true;
    public static boolean rightSpawnerDeathPending = true;
    public static boolean bodyDeathPending = true;
    public static boolean allowPause = true;
    public static boolean allowScroll = true;
    public static boolean alignedWithTarget = true;
    public static boolean horizontalPass = true;
    public static int diveReturnY = 0;
    public static int leftSequenceStep = -1;
    public static int rightSequenceStep = -1;
    public static int bossCountdown = 30;
    public static int lastIndexA = -1;
    public static int lastIndexB = -1;
    public static boolean levelStarted = true;
    public static boolean victory = false;
    public static int dragX = 0;
    public static int dragY = 0;
    public static boolean finishing = false;
    public static boolean swayTracking = false;
    public static int lastCoinCount = 0;
    public static int swayAnchorX = 0;
    public static int sweepDirX = -1;
    public static int kickVelocity = 0;
    public static int phaseCounter = 0;
    public static int swayMinX;
    public static int swayMaxX;
    public static int bonusIndex;
    public static int lastSound = -1;
    public static int lastSecond = -1;
    public static int timeScale;
    public static int maxBonus;
    public static boolean deathBounce = false;
    public static int patternIndex;
    public static int[] spawnOrder;
    public static int attackPhase;
    public static int[] flashPalette = new int[9];
    public static int[] jumpY = new int[9];
    public static final int[] xSteps = {10240, 30720, 51200};
    public static final int[] ySteps = {13653, 40959, 68265};
    // All six orderings of the indices 0, 1 and 2.
    public static final int[][] permutations = {{0, 1, 2}, {0, 2, 1}, {1, 0, 2}, {1, 2, 0}, {2, 0, 1}, {2, 1, 0}};
    public int maxHealth = -1;
    public static boolean savedData = false;
    public static final byte[] packedData;
    public static final byte[] endStates;
    public static final byte[] resumeStates;
    public static final byte[] loopStates;
    public static final byte[] stateTargets;
    public static int levelEndScore;
    public static int eventParam;
    public static boolean bossSpawned;
    public static int kickSpeed;
    public static int timeBonusCooldown;
    public static int maxTimer;
    public static int lastDirection2;
    public static int hitStreak;
    public static int bounce;
    public static int prevState;
    public static final byte[] PATH_DATA;
    public static final byte[] walkAnims;
    public static final byte[] endAnims;
    public static final byte[] hitFrameBytes;
    public static int activePart;
    public static int partDeathCount;
    public static int startFrameF;
    public static int bonusAwarded;
    public static int hitStreak2;
    public static int hitStreak3;
    public static int missCount;
    public static int countdown4;
    public static int spawnCount;
    public static boolean bossSpawning;
    public static boolean dropDoneC;
    public static int bonusIndex2;
    public static int hitCount;
    public static int previousType;
    public static boolean volleyActive;
    public static int volleyShots;
    public static int volleyShotIndex;
    public static int[] historyX;
    public static int[] historyY;
    public int partIndex;
    public int respawnHealth;
    public static final byte[] PART_OPEN_ACTIONS;
    public static final byte[] partAttackActions;
    public static final byte[] partCloseActions;
    public static final byte[] partRestActions;
    public static final byte[] partDeathActions;
    public static int leftGrabOffsetX;
    public static int rightGrabOffsetX;
    public static final int[] offsetsX;
    public static final int[] offsetsY;
    public int spawnCode;
    // actor created by the latest spawn
    public static Actor newActor;
    //counters
    public int counter1 = -1;
    public int attackStep;
    public int attackEntry;
    public boolean keepAim;
    //motion
    // step toward a target, set by computeStep
    public int velX;
    public int velY;
    public int pathSegment;
    public int segmentTick;
    public int pathTick;
    public boolean pathDone;
    public int parentLastX;
    public int parentLastY;
    // 1=left, 2=top, 4=right, 8=bottom
    public static int clampedEdges;
    public static boolean groupDropDue;
    public static boolean scrollStepChanged;
    // snapshots for the trail effect, newest first
    public Actor[] trail;

    static {
        int[] soundConfig = {30, 30, 100, 50};
        packedData = new byte[]{1, 7, 15, 23, 29};
        endStates = new byte[]{3, 10, 17, 25, 31};
        resumeStates = new byte[]{0, 6, 12, 19, 27};
        byte[] extraBytes = {1, 7, 15, 22, 28};
        loopStates = new byte[]{1, 7, 15, 24, 30};
        stateTargets = new byte[]{4, 11, 18, 26, 32};
        levelEndScore = 0;
        eventParam = -1;
        bossSpawned = false;
        PATH_DATA = new byte[]{0, 5, 9, 13, 17};
        walkAnims = new byte[]{1, 6, 10, 14, 18};
        endAnims = new byte[]{2, 7, 11, 15, 19};
        hitFrameBytes = new byte[]{4, 8, 12, 16, 20};
        activePart = -1;
        partDeathCount = 0;
        startFrameF = 0;
        bonusAwarded = 0;
        hitStreak2 = 0;
        hitStreak3 = 0;
        missCount = 0;
        countdown4 = 0;
        spawnCount = 0;
        bossSpawning = false;
        dropDoneC = false;
        bonusIndex2 = -1;
        hitCount = -1;
        previousType = 0;
        historyX = new int[6];
        historyY = new int[6];
        PART_OPEN_ACTIONS = new byte[]{1, 11, 6, 16};
        partAttackActions = new byte[]{3, 13, 8, 18};
        partCloseActions = new byte[]{2, 12, 7, 17};
        partRestActions = new byte[]{0, 10, 5, 15};
        partDeathActions = new byte[]{4, 14, 9, 19};
        // the four entries step by 11520 along +x, +y, -x and -y in turn.
        offsetsX = new int[]{11520, 0, -11520, 0};
        offsetsY = new int[]{0, 11520, 0, -11520};
        groupDropDue = false;
    }

    /**
     * spawnData holds one record per actor starting at GameCanvas.spawnRecordOffsets[objectId]: +1 kind, +2
     * action, +3 flags, +4 param count, +5 and +7 x and y, +9 four palette shorts, +17 the params
     * as 2-byte big-endian pairs.
     */
    public final void load(int objectId, byte[] spawnData) {
        int recordOffset = GameCanvas.spawnRecordOffsets[objectId];

        // the kind byte is signed and used as an array index, so it must be 0..127.
        kind = spawnData[recordOffset + 1];
        slot = objectId;

        drawFlags = spawnData[recordOffset + 3];

        // bits 2 to 6 must be read into the booleans before drawFlags is cleared below; bit 1 is
        // dropped.
        boolean keepBit0 = (drawFlags & 1) != 0;
        attached = (drawFlags & 4) != 0;
        alerted = (drawFlags & 8) != 0;
        stuck = (drawFlags & 16) != 0;
        dead = (drawFlags & 32) != 0;
        airborne = (drawFlags & 64) != 0;

        // only bit 0 of the spawn flags is kept
        drawFlags = 0;
        drawFlags |= keepBit0 ? 1 : 0;

        // actionType is cleared first so setAction always sees a change and resets the drawing
        // state, because the masked action is 0..255 and never -1.
        actionType = -1;
        setAction((spawnData[recordOffset + 2]) & 255);

        // positions are 8.8 fixed point, so a stored x of 100 becomes 25600.
        posX = GameCanvas.readUInt16(spawnData, recordOffset + 5) << 8;
        posY = GameCanvas.readUInt16(spawnData, recordOffset + 7) << 8;

        // the palette array is allocated once and reused when the actor is loaded again.
        if (palette == null)
            palette = new int[4];

        for (int c = 0; c < 4; c++)
            palette[c] = GameCanvas.readShortBE(spawnData, recordOffset + 9 + c * 2);

        byte paramCount;
        if ((paramCount = spawnData[recordOffset+4])> 0){
            byte[] paramBytes = new byte[paramCount*2];
            System.arraycopy(spawnData,recordOffset+17,paramBytes,0,paramBytes.length);

            params = new int[paramCount];
            // the high byte is sign-extended and the low byte is masked, so params are signed
            // 16-bit; 0xFF 0xFF reads as -1, which later code keeps as the "none" marker.
            for(int i=0;i<params.length;i++)
                params[i] = (paramBytes[i*2]<<8)|(paramBytes[i*2+1]&0xFF);
        }
        lastTargetId = -1;
        if (GameData.targetParam[kind] > -1)
        {
            lastTargetId = params[GameData.targetParam[kind]];
            // -1 is kept as the marker; any other value is taken as unsigned 16-bit, so -2 becomes
            // 65534.
            if (lastTargetId != -1)
                lastTargetId &= 65535;
        }

        if (GameData.bonusParam[kind] > 0)
        {
            params[GameData.bonusParam[kind]] +=GameData.bonusByDifficulty[GameCanvas.difficulty];
        }

        startDelay = 0;
        parent = null;

        initState();
    }

    private void initState() {
        active = true;

        lane = -1;
        if (GameData.laneParam[kind] > -1)
            lane = params[GameData.laneParam[kind]];

        pathId = -1;
        if (GameData.pathParam[kind] > -1)
        {
            pathId = params[GameData.pathParam[kind]];
            if(pathId !=-1)
                pathId &=255;
            // computeAiAction is the kind-41 roaming step: it moves screenX/screenY and rewrites the
            // shared statics aiTargetX/aiTargetY/aiDirX/aiBlockedAbove, so only kind 41 runs it here.
            if (kind == 41)
            computeAiAction(pathId);
        }

        attackPattern = -1;
        if (GameData.attackParam[kind] > -1)
        {
            attackPattern = params[GameData.attackParam[kind]];
            if(attackPattern !=-1)
                attackPattern &=65535;
        }

        counter1 = -1;
        attackStep = 0;
        attackEntry = 0;
        keepAim = false;
        velX = 0;
        velY = 0;
        attackDelay = 0;

        if (GameData.offsetParam[kind] > -1)
        {
            // parentOffsetX and parentOffsetY are kept shifted left by 9, so a param of 10 gives 5120.
            parentOffsetX = params[GameData.offsetParam[kind]] << 9;
            parentOffsetY = params[GameData.offsetParam[kind] + 1] << 9;
        }

        health = GameData.baseHealth[kind];
        boolean fast = false;
        removed = false;
        spawnPending = false;
        initialized = false;
        timer = 0;

        aggressive = true;
        carrying = true;
        flashing = false;

        wasHit = false;
        firing = false;
        phase = -1;

        switch(kind)
        {
            case 0:
                waypointIndex = params[0];
                break;
            case 8:
            case 54:
                aggressive = false;
                this.attackDelay = 100;
                break;
            case 9:
                if (actionType == 17)
                {
                    // this constant is 0x80000004, which has the sign bit and bit 2 set.
                    spawnCode = -2147483644;
                }
                break;
            case 10:
                this.attackDelay = 200;
                break;
            case 11:
                this.attackDelay = 20;
                break;
            case 13:
                setCameraRelative(false);
                break;
            case 17:
                this.attackDelay = 50;
                break;
            case 18:
                lastX = posX;

                this.attackDelay = 50;
                // the health comes from a param read as unsigned 16-bit and replaces the
                // default from GameData.
                health = params[13]&0xFFFF;
                break;
            case 21:
                counter1 = 10;
                this.attackDelay = 35;
                break;
            case 22:
                counter1 =0;

                health=params[5]&0xFFFF;
                fast = true;
                if(actionType!=7)
                    this.attackDelay=25;
                else
                    this.attackDelay=50;
                break;
            case 23:
            case 33:
            case 46:
                aggressive=false;
                if (kind == 46)
                    if(params[2]==4)
                    {
                        aggressive=true;
                        health=350;
                        phase=-1;
                    }
                break;
            case 28:
                // the action goes in the top byte; an action of 128 or more makes spawnCode
                // negative.
                spawnCode = actionType << 24;
                lane = 6;
                break;
            case 30:
            case 56:
            case 59:
                lastY = posY;
                lastX = posX;
                break;
            case 32:
                this.attackDelay = 45;
                break;
            case 34:
                aggressive = false;
                this.attackDelay = 50;
                counter1 = 0;
                health = params[1]&0xFFFF;
                fast = true;
                break;
            case 35:
                this.attackDelay = 70;
                counter1 = 30;
                if (actionType == 4)
                    health*=2;
                break;
            case 41:
                attackPattern = 46;
                counter1=0;
                this.attackDelay=30;
                fast = true;
                // this takes health before the difficulty scaling at the end of initState, so
                // maxHealth holds the unscaled value.
                if (group != GameCanvas.playerIndex)
                    maxHealth = health;
                break;
            case 43:
                this.attackDelay = 400;
                break;
            case 44:
                this.attackDelay = 45;
                break;
            case 47:
                counter1=params[2]&0xFF;
                this.attackDelay=params[7]&0xFF;
                health =params[6]&0xFFFF;
                fast = true;
                break;
            case 50:
                attackPattern=62;
                // the doubled value is scaled again below with the fast table.
                health<<=1;
                fast = true;
                break;
            default:
                break;
        }

        // attackDelay is scaled by difficulty percentage; health is scaled at the end
        this.attackDelay = (this.attackDelay * GameData.durationScale[GameCanvas.difficulty]) / 100;

        // a goal is only counted when GameCanvas.resumeState is null.
        if (GameData.goalWeight[kind] > 0 && GameCanvas.resumeState == null)
            GameCanvas.goalCount++;

        // 0 and 1 are left unscaled; with a scale of 150 a health of 40 becomes 60, and integer
        // division truncates.
        if (health > 1)
            health = (health * (fast ? GameData.fastHealthScale : GameData.healthScale)[GameCanvas.difficulty]) / 100;
    }

    /**
     * this reuses the pool actor at poolIndex and overwrites the static cursor on every call. The
     * pool actor needs a non-null palette, because System.arraycopy throws on a null target.
     */
    public final Actor spawnChild(int poolIndex) {
        cursor = GameCanvas.actors[poolIndex];
        cursor.kind = kind;
        cursor.slot = slot;
        cursor.parent = this;
        cursor.lastTargetId = -1;

        cursor.drawFlags = drawFlags;
        cursor.attached = attached;
        cursor.alerted = alerted;
        cursor.stuck = stuck;
        cursor.dead = dead;
        cursor.airborne = airborne;

        // this forces setAction to reset the child, unless the parent's own actionType is -1.
        cursor.actionType = -1;
        cursor.setAction(actionType);

        // Deep copy
        System.arraycopy(palette, 0, cursor.palette, 0, 4);

        // the child gets its own params array, so changes to it do not reach the parent.
        cursor.params = new int[params.length];
        System.arraycopy(params, 0, cursor.params, 0, params.length);

        cursor.startDelay = startDelay + params[GameData.bonusParam[cursor.kind] + 3];

        // this runs last so it sees the copied params and the computed startDelay.
        cursor.initState();

        return cursor;
    }

    public final void setCameraRelative(boolean toWorld)
    {
        // camera position is snapped to whole pixels (8.8 fixed point)
        if(toWorld)
        {
            // shifting right then left by 8 clears the fraction, so a camera at 4660 is used as
            // 4608. For negative values the shift rounds down. The two branches undo each other
            // only while the camera stays still.
            posX = (GameCanvas.cameraX>> 8<<8) + screenX;
            posY = (GameCanvas.cameraY>> 8<<8) + screenY;
        }
        else
        {
            screenX = posX - (GameCanvas.cameraX>>8<<8);
            screenY = posY - (GameCanvas.cameraY>>8<<8);
        }
    }

    public final void setAction(int action)
    {
        // with no sprite loaded for this kind, only the action is stored; no reset or draw
        // happens.
        if (GameCanvas.sprites[kind] ==null)
        {
            actionType = action;
            return;
        }

        // this reads the previous actionType, before it is replaced below.
        if (kind == 41)
            if (group != GameCanvas.playerIndex)
                aggressive = (actionType == 35 || (actionType >= 16 && actionType <= 20));

        // animFrame, frameTick and animFinished are only reset when the action really changes.
        if (action != actionType)
        {
            actionType = action;

            animFrame = 0;

            frameTick = 0;

            animFinished = false;

            // exceptions from draw are caught, so setAction never throws from here; the clip is
            // set back to the full 240x320 screen.
            try{updateBounds();}
            catch(Exception ex){
                GameCanvas.screenGraphics.setClip(0,0,GameCanvas.SCREEN_WIDTH,GameCanvas.SCREEN_HEIGHT);
                GameCanvas.screenGraphics.setColor(0);
                GameCanvas.screenGraphics.fillRect(0,0,1,1);
            }
        }
    }

    /**
     * this writes to the Sprite shared by every actor of this kind. Signs are dropped, so -5 is
     * stored as 5, and scaled is false when both corners are equal.
     */
    private void setSpriteScale(int sourceWidth, int sourceHeight, int targetWidth, int targetHeight){
        GameCanvas.sprites[kind].scaled=(sourceWidth!=targetWidth||sourceHeight!=targetHeight);
        GameCanvas.sprites[kind].scaleTargetWidth=Math.abs(targetWidth);
        GameCanvas.sprites[kind].scaleTargetHeight=Math.abs(targetHeight);
        GameCanvas.sprites[kind].scaleSourceWidth=Math.abs(sourceWidth);
        GameCanvas.sprites[kind].scaleSourceHeight=Math.abs(sourceHeight);
    }

    /**
     * returns false when no sprite is loaded for this kind.
     */
    private boolean hasMultipleBoxes() {
        Sprite sprite;
        if ((sprite=GameCanvas.sprites[kind])==null) return false;
        if (sprite.getBoxCount(sprite.getAnimFrameId(actionType,animFrame))>1) return true;
        return false;
    }

    /**
     * Draws one frame and, if `animate` is set, advances the animation. There is no output when
     * the kind has no sprite or when a non-looping animation has finished; such an animation also
     * stops advancing.
     */
    public final void paint(Graphics graphics, boolean animate) {
        if (GameCanvas.sprites[kind] == null) {
            return;
        }
        if (!active && animFinished) {
            return;
        }
        Sprite sprite;
        int paletteId;
        if (flashing) {
            sprite = GameCanvas.sprites[kind];
            paletteId = 1;
        } else {
            sprite = GameCanvas.sprites[kind];
            paletteId = 0;
        }
        // The Sprite is shared by every actor of this kind. Palette and the 0x4000 flag bit are
        // therefore written on every paint, in both directions, so one actor's state never carries
        // over to the next.
        sprite.setPalette(paletteId);
        if (kind == 41) {
            Sprite[] sprites;
            Sprite bridgeSprite;
            int flags;
            // For kind 41, bit 0x4000 is set for the player, for fixedActors[4] and for action
            // types 35, 36, 42 and 22, and cleared for all others.
            if (this != GameCanvas.playerActor && this != GameCanvas.fixedActors[4]) {
                if (actionType != 35 && actionType != 36 && actionType != 42 && actionType != 22) {
                    bridgeSprite = GameCanvas.sprites[kind];
                    flags = bridgeSprite.formatFlags & ~0x4000;
                } else {
                    sprites = GameCanvas.sprites;
                    bridgeSprite = sprites[kind];
                    flags = bridgeSprite.formatFlags | 0x4000;
                }
            } else {
                sprites = GameCanvas.sprites;
                bridgeSprite = sprites[kind];
                flags = bridgeSprite.formatFlags | 0x4000;
            }
            bridgeSprite.formatFlags = flags;
        }
        if (kind == 46) {
            Sprite switchSprite;
            int flags;
            // For kind 46, bit 0x4000 is cleared only when params[2] is 2 or 4.
            if (params[2] != 2 && params[2] != 4) {
                switchSprite = GameCanvas.sprites[kind];
                flags = switchSprite.formatFlags | 0x4000;
            } else {
                switchSprite = GameCanvas.sprites[kind];
                flags = switchSprite.formatFlags & ~0x4000;
            }
            switchSprite.formatFlags = flags;
        }
        // These kind-22 actors are not drawn at certain boss phases (boss.phase) and boss
        // states.
        if (kind == 22 && partIndex == 7 && GameCanvas.boss.phase == 3) {
            return;
        }
        if (kind == 22 && partIndex == 4 && GameCanvas.boss.phase == 3) {
            return;
        }
        if (kind == 22 && GameCanvas.boss.phase == 2 && GameCanvas.boss.params[2] == 1) {
            return;
        }
        if (kind == 22 && GameCanvas.boss.params[2] == 0 && GameCanvas.boss.carrying) {
            return;
        }
        if (kind == 25 && actionType == 0) {
            // scrolling text band, repeated across the screen width
            GameCanvas.setClipArea(0, -1, 0, (screenY >> 8) - 20, GameCanvas.SCREEN_WIDTH, 42);
            int offset = 0;
            // Repeats the text every length * 10 px from lastX until x reaches 240.
            // getText(1016) must be non-empty, or offset never grows and this loop never ends.
            while (true) {
                int current = offset;
                if (lastX + current >= GameCanvas.SCREEN_WIDTH) {
                    break;
                }
                GameCanvas.drawText(GameCanvas.getText(1016), lastX + current, (screenY >> 8) - 5, GameCanvas.SCREEN_WIDTH, Graphics.LEFT, false, 1);
                offset = current + GameCanvas.getText(1016).length() * 10;
            }
            // Puts back the full 240x320 clip after the band.
            GameCanvas.restoreClip(graphics, 0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
        } else if (kind != 33 && kind != 34) {
            if (kind == 22) {
                Sprite beamSprite = GameCanvas.sprites[kind];
                Sprite bossSprite = GameCanvas.sprites[GameCanvas.boss.kind];
                if (GameCanvas.boss.phase == 3) {
                    if (GameCanvas.boss.actionType == 8) {
                        int paletteStep;
                        int clamped;
                        // paletteStep is the frames left in the boss clip divided by one sixth of its
                        // length, clamped to 2..5. Example: 60 frames at frame 10 gives (60 - 10)
                        // / 10 = 5. The boss clip needs at least 6 frames, or the divisor is zero.
                        if ((paletteStep = (bossSprite.getAnimLength(GameCanvas.boss.actionType) - GameCanvas.boss.animFrame) / (bossSprite.getAnimLength(GameCanvas.boss.actionType) / 6)) <= 1) {
                            clamped = 2;
                            paletteStep = clamped;
                        } else if (paletteStep > 5) {
                            clamped = 5;
                            paletteStep = clamped;
                        }
                        beamSprite.setPalette(paletteStep);
                    }
                    if (GameCanvas.boss.actionType == 9) {
                        int paletteStep;
                        int clamped;
                        // Same paletteStep rule as action 8, but counted up from the current frame, so
                        // the palette rises as the clip plays.
                        if ((paletteStep = GameCanvas.boss.animFrame / (bossSprite.getAnimLength(GameCanvas.boss.actionType) / 6)) <= 1) {
                            clamped = 2;
                            paletteStep = clamped;
                        } else if (paletteStep > 5) {
                            clamped = 5;
                            paletteStep = clamped;
                        }
                        beamSprite.setPalette(paletteStep);
                    }
                    if (GameCanvas.boss.actionType == 13) {
                        beamSprite.setPalette(2);
                    }
                }
                if (GameCanvas.boss.phase == 5) {
                    int paletteStep;
                    int clamped;
                    if ((paletteStep = GameCanvas.boss.animFrame / (bossSprite.getAnimLength(GameCanvas.boss.actionType) / 6)) <= 1) {
                        clamped = 2;
                        paletteStep = clamped;
                    } else if (paletteStep > 5) {
                        clamped = 5;
                        paletteStep = clamped;
                    }
                    beamSprite.setPalette(paletteStep);
                }
            } else if (kind == 41 && beamActive && group != GameCanvas.playerIndex) {
                // two glowing vertical beams, drawn from the outer colour to the white core
                int beamFromY = 0;
                int end;
                // Outside phase type 4, the beams run from y 320 px (81920) up to 15 px above the
                // actor. In phase type 4, they run from the top of the screen down to 15 px below
                // it.
                if (GameData.bossPattern[phase] != 4) {
                    beamFromY = 81920;
                    end = screenY - 3840;
                } else {
                    end = screenY + 3840;
                }
                int beamToY = end;
                int offsetX = 19;
                // Pass one draws at +19 px and pass two at -19 px from screenX. Each beam is 9
                // lines wide, drawn from the outer pair inwards to the single centre line.
                for (int pass = 0; pass < 2; pass++) {
                    graphics.setColor(936954);
                    GameCanvas.drawLine((screenX >> 8) - 4 + offsetX, beamFromY >> 8, (screenX >> 8) - 4 + offsetX, beamToY >> 8);
                    GameCanvas.drawLine((screenX >> 8) + 4 + offsetX, beamFromY >> 8, (screenX >> 8) + 4 + offsetX, beamToY >> 8);
                    graphics.setColor(1087221);
                    GameCanvas.drawLine((screenX >> 8) - 3 + offsetX, beamFromY >> 8, (screenX >> 8) - 3 + offsetX, beamToY >> 8);
                    GameCanvas.drawLine((screenX >> 8) + 3 + offsetX, beamFromY >> 8, (screenX >> 8) + 3 + offsetX, beamToY >> 8);
                    graphics.setColor(1752319);
                    GameCanvas.drawLine((screenX >> 8) - 2 + offsetX, beamFromY >> 8, (screenX >> 8) - 2 + offsetX, beamToY >> 8);
                    GameCanvas.drawLine((screenX >> 8) + 2 + offsetX, beamFromY >> 8, (screenX >> 8) + 2 + offsetX, beamToY >> 8);
                    graphics.setColor(11665407);
                    GameCanvas.drawLine((screenX >> 8) - 1 + offsetX, beamFromY >> 8, (screenX >> 8) - 1 + offsetX, beamToY >> 8);
                    GameCanvas.drawLine((screenX >> 8) + 1 + offsetX, beamFromY >> 8, (screenX >> 8) + 1 + offsetX, beamToY >> 8);
                    graphics.setColor(16777215);
                    GameCanvas.drawLine((screenX >> 8) + offsetX, beamFromY >> 8, (screenX >> 8) + offsetX, beamToY >> 8);
                    offsetX = -offsetX;
                }
            } else if (kind == 54) {
                if (params[12] >= 0) {
                    GameCanvas.sprites[kind].setPalette(1);
                } else {
                    GameCanvas.sprites[kind].setPalette(0);
                }
            } else if (this == GameCanvas.playerActor && actionType <= 4) {
                drawTrail(graphics);
            }
        } else {
            // Kinds 33 and 34 take the shared static bonusIndex, or palette 3 while flashing.
            GameCanvas.sprites[kind].setPalette(flashing ? 3 : bonusIndex);
        }
        // screen shake
        int shakeY = 0;
        // Alternates between -3 and +3 px on even and odd ticks for as long as shakeTimer is not
        // negative.
        if (GameCanvas.shakeTimer >= 0) {
            shakeY = GameCanvas.shakeTimer % 2 == 0 ? -3 : 3;
        }
        int drawX = screenX >> 8;
        int drawY = (screenY >> 8) + shakeY;
        // Reads box 1's size, masked to 0..255. A frame that is not 10x10 is drawn scaled, and
        // its position is divided by the same ratio. Example: drawX 100 with width 20 becomes 50.
        if (hasMultipleBoxes()) {
            Sprite scaledSprite;
            (scaledSprite = GameCanvas.sprites[kind]).readFrameBox(scaledSprite.getAnimFrameId(actionType, animFrame), 1, scratchBounds, 0);
            int frameWidth = scratchBounds[2] & 0xff;
            int frameHeight = scratchBounds[3] & 0xff;
            if (frameWidth != 10 || frameHeight != 10) {
                setSpriteScale(frameWidth, frameHeight, 10, 10);
                drawX = drawX * 10 / frameWidth;
                drawY = drawY * 10 / frameHeight;
            }
        }
        // Kind 23 overlays looping clips driven by the global frameCount, not by this actor's
        // frame. Clip 10 or 11 is chosen by params[2] and is skipped when params[2] is -1 or
        // during boss phase 3 attacks 8, 9 and 13. Clip 16 plays only in actions 0, 12 and 14.
        if (kind == 23) {
            if ((GameCanvas.boss.phase != 3 || GameCanvas.boss.actionType != 9 && GameCanvas.boss.actionType != 8 && GameCanvas.boss.actionType != 13) && params[2] != -1) {
                GameCanvas.sprites[kind].paintAnimFrame(graphics, params[2] == 0 ? 10 : 11, (int) GameCanvas.frameCount % GameCanvas.sprites[kind].getAnimLength(10), drawX, drawY, drawFlags, 0, 0);
            }
            if (actionType == 0 || actionType == 12 || actionType == 14) {
                GameCanvas.sprites[kind].paintAnimFrame(graphics, 16, (int) GameCanvas.frameCount % GameCanvas.sprites[kind].getAnimLength(16), drawX, drawY, drawFlags, 0, 0);
            }
        }
        GameCanvas.sprites[kind].paintAnimFrame(graphics, actionType, animFrame, drawX, drawY, drawFlags, 0, 0);
        GameCanvas.sprites[kind].scaled = false;
        if (animate) {
            advanceFrame();
        }
    }

    /**
     * A negative frameTick freezes the animation, and a frame duration of 0 holds the current
     * frame. animFinished is set when the last frame is entered, not when it ends, and is never
     * cleared here. A one-frame clip wraps straight back to 0 and is marked finished at once.
     */
    private void advanceFrame() {
        if (GameCanvas.sprites[kind] == null) {
            return;
        }
        if (frameTick < 0) {
            return;
        }
        int duration;
        if ((duration = GameCanvas.sprites[kind].getFrameDuration(actionType, animFrame)) == 0) {
            return;
        }
        frameTick++;
        if (duration > frameTick) {
            return;
        }
        frameTick = 0;
        animFrame++;
        if (animFrame >= GameCanvas.sprites[kind].getAnimLength(actionType)) {
            animFrame = 0;
        }
        if (animFrame == GameCanvas.sprites[kind].getAnimLength(actionType) - 1) {
            animFinished = true;
        }
    }

    /**
     * Saves the old position so that the fade slowdown at the end can scale this tick's movement.
     */
    public final void update() {
        int oldX = this.posX;
        int oldY = this.posY;
        switch (kind) {
            case 0:
                applyLevelSetup();
                break;
            case 2:
                updateSlotState();
                break;
            case 3:
                updateNormal();
                break;
            case 4:
                updateNormal();
                break;
            case 5:
            case 6:
            case 7:
            case 58:
                {
                    int oldScreenX = this.screenX;
                    int oldScreenY = this.screenY;
                    updatePlayerControl();
                    if (this == GameCanvas.playerActor && GameCanvas.fadeAlpha > 0) {
                        // While fading, the player's screen movement is cut to 80%. Example: a
                        // 10-unit step becomes 8. Integer division truncates toward zero.
                        this.screenX = oldScreenX + (this.screenX - oldScreenX) * 8 / 10;
                        this.screenY = oldScreenY + (this.screenY - oldScreenY) * 8 / 10;
                    }
                    break;
                }
            case 8:
            case 10:
            case 24:
            case 32:
            case 54:
                updateFormationEnemy();
                break;
            case 9:
                updateBullet();
                break;
            case 11:
                updateCrashingEnemy();
                break;
            case 12:
                updateGrabbing();
                break;
            case 13:
                updateGroundTarget();
                break;
            case 15:
                updateTurret();
                break;
            case 16:
            case 35:
            case 45:
                updateDestructible();
                break;
            case 17:
            case 43:
                updateChase();
                break;
            case 18:
                updateMultiPartBoss();
                if (GameCanvas.mode == 2 && pathId == -1 && actionType == 0) {
                    GameCanvas.bossFightActive = true;
                }
                break;
            case 19:
            case 27:
            case 30:
            case 40:
            case 49:
            case 56:
                updatePathFollower();
                break;
            case 21:
                updateSpawnPhase();
                break;
            case 22:
                updatePhaseCycle();
                break;
            case 23:
                if (GameCanvas.mode == 8) {
                    break;
                }
                GameCanvas.bossFightActive = true;
                updateNormal();
                break;
            case 25:
                updateBanner();
                break;
            case 26:
                updateFalling();
                break;
            case 28:
                updateItemOrEffect();
                break;
            case 29:
                updateNormal();
                break;
            case 31:
                updateStateMachine();
                break;
            case 33:
                updateCarrier();
                GameCanvas.bossFightActive = true;
                break;
            case 34:
                updateMovement();
                break;
            case 39:
                runWindupAnimation();
                break;
            case 41:
                // A kind-41 actor in group playerIndex is drawn flashing, moves under player control
                // and never runs the bridge logic.
                if (group == GameCanvas.playerIndex) {
                    flashing = true;
                    updatePlayerControl();
                    break;
                }
                runBehaviorTree();
                GameCanvas.bossFightActive = true;
                break;
            case 42:
                if (actionType == 3) {
                    updateBullet();
                    break;
                }
                updateLaunch();
                break;
            case 44:
                updateMovement();
                break;
            case 46:
                GameCanvas.bossFightActive = true;
                updateNormal();
                break;
            case 47:
                updateDelayedEnemy();
                break;
            case 50:
                GameCanvas.bossFightActive = true;
                updateBoss();
                break;
            case 51:
                updateLevelEndTrigger();
                break;
            case 53:
                updateFadeTarget();
                break;
            case 60:
                // Kind 60 acts once: it starts the transition named by params[0], then removes
                // itself.
                GameCanvas.startTransition(params[0]);
                removed = true;
                break;
            default:
                break;
        }
        // while fading, other actors move at a fraction of their speed
        if (this != GameCanvas.playerActor && (kind != 9 || spawnCode != 21) && GameCanvas.fadeAlpha > 0) {
            // Movement is divided by 8, or by 16 for kind 9 with a nonzero low spawnCode byte. Kind
            // 9 spawnCode 21 is exempt. Example: a 40-unit step becomes 5 (or 2). Steps smaller than
            // the divisor are lost.
            int divisor = 8;
            if (kind == 9 && (spawnCode & 0xff) != 0) {
                divisor = 16;
            }
            this.posX = oldX + (this.posX - oldX) / divisor;
            this.posY = oldY + (this.posY - oldY) / divisor;
            setCameraRelative(false);
            return;
        }
    }

    /**
     * Waits until objectFlags bit 8 is set for params[1], and also for params[2] unless that is
     * -1; the low 16 bits are the index. The fade is applied on the following tick, and the actor
     * then removes itself. With params[1] == -1, alerted is never set here.
     */
    private void updateFadeTarget() {
        if (!alerted) {
            if (params[1] != -1) {
                if ((GameCanvas.objectFlags[params[1] & 0xffff] & 8) == 0) {
                    return;
                }
                if (params[2] != -1 && (GameCanvas.objectFlags[params[2] & 0xffff] & 8) == 0) {
                    return;
                }
                alerted = true;
                return;
            }
        } else if (!initialized) {
            // A positive params[0] sets both fadeAlpha and fadeTarget. Otherwise only fadeAlpha is
            // zeroed.
            if (params[0] > 0) {
                GameCanvas.fadeAlpha = params[0];
                GameCanvas.fadeTarget = GameCanvas.fadeAlpha;
            } else {
                GameCanvas.fadeAlpha = 0;
            }
            initialized = true;
            removed = true;
        }
    }

    /**
     * Boss state machine keyed on phase: -1 enters, 0 sweeps and attacks, 1 and 5 are pauses
     * between stages, 2 dives, 6 roams, and 12 dies.
     */
    private void updateBoss() {
        if (!initialized) {
            initialized = true;
            attached = true;
            setCameraRelative(false);
            bossEntering = true;
            aggressive = false;
        }
        updateHitFlash();
        switch (phase) {
            case -1:
                // entering the screen
                setCameraRelative(false);
                // Entry ends once the boss passes 80 px (20480). Keys are reset so that input held
                // during the entry is dropped.
                if (screenY > 20480) {
                    phase = 0;
                    counter1 = 0;
                    attackStep = 0;
                    patternLatch = false;
                    attackInterval = 50;
                    bossEntering = false;
                    GameCanvas.resetKeys();
                    aggressive = true;
                    return;
                }
                break;
            case 0:
                if (health <= 0) {
                    phase = 1;
                }
                // Sweeps between 60 and 180 px at 3 px per tick (768).
                if (screenX <= 15360) {
                    sweepDirX = 1;
                }
                if (screenX >= 46080) {
                    sweepDirX = -1;
                }
                screenX += sweepDirX * 768;
                setCameraRelative(true);
                // The post-increment makes an attack start every attackInterval + 1 ticks.
                // Patterns 62, 63 and 64 cycle, because 65 wraps back to 62.
                if (timer++ >= attackInterval) {
                    timer = 0;
                    attackPattern++;
                    counter1 = 0;
                    attackStep = 0;
                    patternLatch = false;
                    if (attackPattern > 64) {
                        attackPattern = 62;
                    }
                    setAction(0);
                }
                // patternLatch marks the current pattern as done, so each pattern runs once per
                // interval.
                if (attackPattern == 62 && !patternLatch) {
                    attackDelay = 20;
                    runAttackPattern(2560, false);
                    setAction(1);
                    if (attackStep == 0 && animFinished) {
                        setAction(0);
                        patternLatch = true;
                    }
                    attackInterval = 50;
                }
                if (attackPattern == 63 && !patternLatch) {
                    if (actionType == 0) {
                        setAction(2);
                    }
                    if (actionType == 2 && animFinished) {
                        runAttackPattern(512, false);
                        setAction(3);
                    }
                    if (actionType == 3 && animFinished) {
                        setAction(0);
                        patternLatch = true;
                    }
                    attackInterval = 50;
                }
                if (attackPattern == 64 && !patternLatch) {
                    if (actionType == 0) {
                        setAction(4);
                    }
                    if (actionType == 4 && animFinished) {
                        setAction(5);
                        // historyX and historyY must hold at least 4 entries.
                        for (int slot = 0; slot < 4; slot++) {
                            historyX[slot] = 0;
                            historyY[slot] = 0;
                        }
                        volleyShots = 0;
                        volleyShotIndex = 0;
                    }
                    if (actionType == 5) {
                        runAttackPattern(2560, false);
                        if (attackStep == 0 && !patternLatch) {
                            volleyActive = true;
                            volleyShots += 4;
                            attackEntry = 0;
                            patternLatch = true;
                        }
                        if (animFinished) {
                            setAction(6);
                        }
                    }
                    if (actionType == 6 && animFinished) {
                        setAction(0);
                        patternLatch = true;
                    }
                    attackInterval = 70;
                }
                updateSpawn();
                return;
            case 1:
                // bossCountdown counts down. The effect fires at 20, and phase 2 starts on the tick
                // after it drops below 0. Phase 2 hit points are twice the low byte of params[6].
                if (bossCountdown == 20) {
                    spawnByCode(983040);
                    aggressive = false;
                    setAction(7);
                    loopEndPending = true;
                }
                if (bossCountdown < 0) {
                    phase = 2;
                    aggressive = true;
                    health = (params[6] & 0xff) * 2;
                    attackPattern = 65;
                    bossCountdown = 20;
                    counter1 = 0;
                    attackStep = 0;
                    patternLatch = false;
                    diveReturnY = 15360;
                    lockedTargetY = diveReturnY;
                    horizontalPass = false;
                }
                bossCountdown--;
                return;
            case 2:
                if (health <= 0) {
                    phase = 5;
                    bossCountdown = 20;
                }
                // During actions 7 and 10, the boss first locks lockedTargetX to the player's x. It
                // then moves 2 px per tick (512) toward that x and snaps to it once within 2 px.
                if (actionType == 7 || actionType == 10) {
                    if (horizontalPass) {
                        if (alignedWithTarget) {
                            lockedTargetX = GameCanvas.playerActor.screenX;
                            alignedWithTarget = false;
                        } else {
                            int sweepDir;
                            if (screenX <= lockedTargetX - 512) {
                                screenX += 512;
                                sweepDir = 1;
                                sweepDirX = sweepDir;
                            } else if (screenX >= lockedTargetX + 512) {
                                screenX -= 512;
                                sweepDir = -1;
                                sweepDirX = sweepDir;
                            }
                            if (screenX > lockedTargetX - 512 && screenX < lockedTargetX + 512) {
                                screenX = lockedTargetX;
                                alignedWithTarget = true;
                                setAction(10);
                            }
                        }
                    }
                    if (alignedWithTarget) {
                        if (horizontalPass) {
                            // The dive depth is at least 270 px (69120). diveReturnY keeps the starting
                            // height to climb back to.
                            if (lockedTargetY < 69120) {
                                lockedTargetY = 69120;
                                diveReturnY = screenY;
                            }
                            horizontalPass = false;
                        } else {
                            // dive down to the target, then climb back
                            if (screenY <= lockedTargetY) {
                                // Descends 10 px per tick (2560) until past lockedTargetY, then
                                // climbs 5 px per tick (1280). Reaching diveReturnY re-arms tracking and
                                // fires attack 9 or 8.
                                screenY += 2560;
                            } else {
                                screenY -= 1280;
                                lockedTargetY = diveReturnY;
                            }
                            if (screenY <= diveReturnY) {
                                horizontalPass = true;
                                counter1 = 0;
                                attackStep = 0;
                                patternLatch = false;
                                if (attackPattern == 65) {
                                    setAction(9);
                                }
                                if (attackPattern == 77) {
                                    setAction(8);
                                }
                            }
                            // While diving, the boss drifts sideways 1 px per tick between 48 and
                            // 192 px.
                            if (screenX < 12288) {
                                sweepDirX = 1;
                            }
                            if (screenX > 49152) {
                                sweepDirX = -1;
                            }
                            screenX += sweepDirX * 256;
                        }
                    }
                }
                timer++;
                // Actions 9 and 8 alternate: pattern 65 fires 9 and sets 77, and 77 fires 8 and
                // sets 65.
                if (actionType == 9) {
                    attackDelay = 40;
                    runAttackPattern(2560, false);
                    setAction(9);
                    if (attackStep == 0) {
                        setAction(7);
                        timer = 0;
                        attackPattern++;
                        counter1 = 0;
                        attackStep = 0;
                        patternLatch = false;
                        attackPattern = 77;
                    }
                }
                if (actionType == 8) {
                    attackDelay = 40;
                    runAttackPattern(2560, false);
                    setAction(8);
                    if (attackStep == 0) {
                        setAction(7);
                        timer = 0;
                        attackPattern++;
                        counter1 = 0;
                        attackStep = 0;
                        patternLatch = false;
                        attackPattern = 65;
                    }
                }
                setCameraRelative(true);
                return;
            case 5:
                // At bossCountdown 7 the boss switches to action 11. When the timer runs out, it
                // rises 60 px (15360) and phase 6 gets the low byte of params[7] as hit points.
                if (bossCountdown == 20) {
                    spawnByCode(983040);
                    aggressive = false;
                }
                if (bossCountdown == 7) {
                    setAction(11);
                }
                if (bossCountdown < 0) {
                    setAction(11);
                    screenY -= 15360;
                    setCameraRelative(true);
                    phase = 6;
                    aggressive = true;
                    health = params[7] & 0xff;
                    attackPattern = 79;
                    bossCountdown = 20;
                    counter1 = 0;
                    attackStep = 0;
                    patternLatch = false;
                }
                bossCountdown--;
                return;
            case 6:
                // Chases the player's lane, moving toward aiTargetX and aiTargetY each tick without
                // overshooting.
                lane = GameCanvas.playerActor.lane;
                if (health <= 0) {
                    phase = 12;
                    bossCountdown = 20;
                }
                if (!touchesSolid(posX, this.posY - 8192, 0)) {
                    if (screenY != aiTargetY) {
                        if (screenY > aiTargetY) {
                            screenY -= aiSpeedY;
                            screenY = screenY < aiTargetY ? aiTargetY : screenY;
                        } else {
                            screenY += aiSpeedY;
                            screenY = screenY > aiTargetY ? aiTargetY : screenY;
                        }
                    } else {
                        // pick a new random height, kept between 40 and 125
                        int roll;
                        int offset;
                        int sum;
                        int upper;
                        int clamped;
                        // roll lies in -29..29, so the offset is 51..79 or -79..-50 px. Example: a
                        // target of 100 px with roll 10 gives 160, clamped to 125. The upper clamp
                        // is applied before the lower one.
                        aiTargetY = (clamped = (upper = (sum = (offset = (roll = GameCanvas.random.nextInt() % 30) > 0 ? roll + 50 : roll - 50) + (aiTargetY >> 8)) > 125
                                ? 125 : sum) < 40 ? 40 : upper) << 8;
                    }
                } else {
                    screenY -= scrollStepY;
                    int edge;
                    // When touchesSolid is true here, the boss rises by scrollStepY and heads for the far
                    // edge: 240 px (61440) from the left half, or 0 from the right half.
                    if (screenX < 30720) {
                        aiDirX = 1;
                        edge = 61440;
                    } else {
                        aiDirX = -1;
                        edge = 0;
                    }
                    aiTargetX = edge;
                }
                // Reverses horizontal direction when touchesSolid is true two steps ahead.
                if (touchesSolid(posX + aiDirX * aiSpeedX * 2, this.posY, 0)) {
                    aiDirX *= -1;
                    aiTargetX = aiDirX == -1 ? 5120 : 15728640;
                }
                if (screenX != aiTargetX) {
                    if (screenX > aiTargetX) {
                        screenX -= aiSpeedX;
                        screenX = screenX < aiTargetX ? aiTargetX : screenX;
                    } else {
                        screenX += aiSpeedX;
                        screenX = screenX > aiTargetX ? aiTargetX : screenX;
                    }
                } else {
                    // pick a new random column, kept between 20 and 156
                    int roll;
                    int offset;
                    int sum;
                    int upper;
                    int clamped;
                    // Same roll as the vertical one, clamped to 20..156 px.
                    aiTargetX = (clamped = (upper = (sum = (offset = (roll = GameCanvas.random.nextInt() % 30) > 0 ? roll + 50 : roll - 50) + (aiTargetX >> 8)) > 156
                            ? 156 : sum) < 20 ? 20 : upper) << 8;
                    aiDirX = screenX < aiTargetX ? 1 : -1;
                }
                // Every 60 ticks, action 11 goes to 12 and 12 goes to 13. Action 14 goes back to
                // 11, and 13 becomes 14 when its clip ends. Each of these ticks starts a volley.
                if (timer % 60 == 0) {
                    timer = 0;
                    Actor target;
                    int action;
                    if (actionType == 11) {
                        attackPattern = 86;
                        target = this;
                        action = 12;
                        target.setAction(action);
                    } else if (actionType == 12) {
                        attackPattern = -1;
                        target = this;
                        action = 13;
                        target.setAction(action);
                    } else if (actionType == 14) {
                        attackPattern = 79;
                        target = this;
                        action = 11;
                        target.setAction(action);
                    }
                    patternLatch = true;
                }
                timer++;
                if (actionType == 13 && animFinished) {
                    setAction(14);
                }
                if (patternLatch) {
                    attackDelay = 60;
                    runAttackPattern(2560, false);
                    if (attackStep == 0) {
                        counter1 = 0;
                        attackStep = 0;
                        patternLatch = false;
                    }
                }
                // In action 14, an effect is spawned at timer 7, 14, 21, 28 and 35, five in all.
                if (actionType == 14 && timer % 7 == 0 && timer <= 35) {
                    spawnByCode(-2147483552);
                }
                setCameraRelative(true);
                return;
            case 12:
                lane = GameCanvas.playerActor.lane - 1;
                // The death sequence runs once at bossCountdown 20. After the timer drops below 0,
                // the boss is removed and the object named by the low 16 bits of params[8] is
                // spawned on the ground.
                if (bossCountdown == 20) {
                    GameCanvas.shakeTimer = 10;
                    spawnByCode(983040);
                    clearBulletsAndDamageAll(20);
                    aggressive = false;
                    recordStat(0);
                    GameCanvas.bossFightActive = false;
                    GameCanvas.levelEnding = true;
                    GameCanvas.playSound(11);
                }
                if (bossCountdown < 0) {
                    removed = true;
                    int spawnedIdx = GameCanvas.spawnObject(params[8] & 0xffff, 0);
                    GameCanvas.actors[spawnedIdx].attached = true;
                }
                bossCountdown--;
                return;
            case 13:
                {
                    // This uses the shared static bossCountdown as its lifetime. Once that is below
                    // 19, the actor is removed.
                    if (bossCountdown < 19) {
                        removed = true;
                        return;
                    }
                    advance(false);
                    // On overlap the actor is always removed. The player takes 10 damage and loses 2
                    // weapon levels and a life only while its wasHit, its carrying and levelJustLoaded
                    // are clear.
                    if (overlaps(group, GameCanvas.playerIndex)) {
                        removed = true;
                        if (!GameCanvas.playerActor.wasHit && !levelJustLoaded && !GameCanvas.playerActor.carrying) {
                            GameCanvas.playerActor.takeDamage(10);
                            adjustWeaponLevel(-2);
                        }
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Spawns the volley queued in phase 0 (volleyActive set, volleyShots shots queued,
     * volleyShotIndex the next one), one shot per tick. Each shot takes the next entry of the
     * attack table attackPattern, through spawnByCode's table branch like runAttackPattern; the queue closes
     * once every shot is out.
     */
    private void updateSpawn() {
        if (!volleyActive) {
            return;
        }
        if (volleyShotIndex >= volleyShots) {
            volleyActive = false;
            return;
        }
        attackEntry = volleyShotIndex % GameCanvas.attackPatterns[attackPattern].length;
        spawnByCode(2560);
        volleyShotIndex++;
    }

	private void updateSlotState() {
		if (params[6] != 0) {
			attached = true;

			slotsAlive = false;
			for (int slot = 0; slot < 4; slot++) {
				// A slot counts when it is used and its object has neither flag 2 nor flag 4; -1
				// marks an empty slot.
				if (params[slot] == -1
						|| (GameCanvas.objectFlags[params[slot] & 0xffff] & 2) != 0
						|| (GameCanvas.objectFlags[params[slot] & 0xffff] & 4) != 0) {
					continue;
				}

				slotsAlive = true;
				break;
			}

			if (victory && GameCanvas.missionIndex == 8) {
				slotsAlive = false;
			}
			if (slotsAlive) {
				// initialized is only set at the end of the method, so the save happens on the
				// first call only and must come before zeroing; otherwise the restore below would
				// bring back 0.
				if (!initialized) {
					savedScrollStepX = scrollStepX;
					savedScrollStepY = scrollStepY;
				}

				scrollStepX = 0;
				scrollStepY = 0;
			} else {
				removed = true;
				scrollStepX = savedScrollStepX;
				scrollStepY = savedScrollStepY;
				scrollStepChanged = true;
				if (victory) {
					victory = false;
				}
			}

			
		} else {
			// Both -1 and 0 mean no spawn timer is set, and the actor is removed.
			if (params[5] != -1 && params[5] != 0) {
				attached = true;

				int blocked = 0;
				if ((GameCanvas.objectFlags[params[4] & 0xffff] & 2) != 0
						|| (GameCanvas.objectFlags[params[4] & 0xffff] & 4) != 0) {
					blocked = 1;
				}
				if (blocked != 0) {
					removed = true;
				} else if (timer < (params[5] & 0xffff)
						+ GameData.slotDelay[GameCanvas.difficulty]) {
					boolean allDone = true;
					for (int slot = 0; slot < 4; slot++) {
						if (params[slot] == -1
								|| (GameCanvas.objectFlags[params[slot] & 0xffff] & 2) != 0) {
							continue;
						}
						allDone = false;
						break;
					}

					if (allDone) {
						timer++;
					}
				} else {
					timer = 0;
					for (int slot = 0; slot < 4; slot++) {
						if (params[slot] != -1) {
							GameCanvas.spawnActorById(params[slot] & 0xffff);
						}
					}
				}
			} else {
				removed = true;
			}
		}

		initialized = true;
	}
	
	private void updateMovement() {
		if (health <= 0) {
			spawnByCode(131072);
			removed = true;

			aggressive = false;
			flashing = false;
			if (params[6] != -1) {
				spawnByCode(params[6] << 24);
				newActor.startPath(1001);
				// direction gets a random value 0..3.
				newActor.direction = GameCanvas.random.nextInt() & 3;
			}

			recordStat(0);

		} else {
			setAction(advance(false));
			updateHitFlash();

		}
	}

	/**
	 * Kinds 3, 4, 23, 29 and 46 have no update of their own. This is the least a level object does:
	 * it follows its path (advance, which also runs its attack table) and shows the frame the path
	 * gives. Only an aggressive one can lose health; when it runs out it leaves the small explosion,
	 * counts as a kill and is removed, as in updateFormationEnemy.
	 */
	private void updateNormal() {
		if (health <= 0) {
			spawnByCode(0x10000);
			removed = true;
			aggressive = false;
			recordStat(0);
			return;
		}
		setAction(advance(false));
		updateHitFlash();
	}
	
	private int computeAiAction(int fallbackAction) {
		int newAction = fallbackAction;
		
		if (!touchesSolid(posX, posY - 8 * 1024, 0)) {
			aiBlockedAbove = false;

			if (screenY != aiTargetY) {
				if (screenY > aiTargetY) {
					screenY -= aiSpeedY;
					screenY = screenY < aiTargetY ? aiTargetY : screenY;
				} else {
					screenY += aiSpeedY;
					screenY = screenY > aiTargetY ? aiTargetY : screenY;
				}
			} else {
				// Java's remainder keeps the sign, so offset is -29..29; it is then pushed to
				// 51..79 or -79..-50 (0 becomes -50). The new target is taken in whole units,
				// clamped to 20..125, then scaled back. Example: aiTargetY 100 << 8 and offset 12 give
				// 162, clamped to 125, so aiTargetY becomes 32000.
				int offset = GameCanvas.random.nextInt() % 30;
				offset = offset > 0 ? offset + 50 : offset - 50;
				aiTargetY = offset + (aiTargetY >> 8);
				aiTargetY = aiTargetY > 50 + 75 ? 50 + 75 : aiTargetY;
				aiTargetY = aiTargetY < 50 - 30 ? 50 - 30 : aiTargetY;
				aiTargetY <<= 8;
			}

			if (!aiBlockedAbove) {
				int distance = Math.abs((screenX - (120 << 8)) >> 8);

				if (distance > 40) {
					aiDirX = screenX > (120 << 8) ? -1 : 1;
					aiTargetX = aiDirX == 1 ? 200 << 8 : 40 << 8;
				}
			}
		} else {
			screenY -= scrollStepY;
			if (!aiBlockedAbove) {
				aiBlockedAbove = true;
				aiDirX = screenX > (120 << 8) ? -1 : 1;
				aiTargetX = aiDirX == 1 ? 200 << 8 : 40 << 8;
			}
		}
		
		// Looks ahead two steps in the current direction and reverses when touchesSolid succeeds there.
		if (touchesSolid(posX + aiDirX * aiSpeedX * 2, posY, 0)) {
			aiDirX *= -1;
			aiTargetX = aiDirX == -1 ? 40 << 8 : 200 << 8;
		}

		if (aiBlockedAbove) {
			if (aiDirX == 1) {
				screenX += aiSpeedX;
			} else {
				screenX -= aiSpeedX;
			}
		} else if (screenX != aiTargetX) {
			if (screenX > aiTargetX) {
				screenX -= aiSpeedX;
				screenX = screenX < aiTargetX ? aiTargetX : screenX;
			} else {
				screenX += aiSpeedX;
				screenX = screenX > aiTargetX ? aiTargetX : screenX;
			}
		} else {
			// Reached the horizontal target, so the idle action 16 is chosen below.
			aiDirX = 0;
		}
		
		// 18 moves right, 17 left, 16 idle.
		if (aiDirX == 1) {
			newAction = 18;
		} else if (aiDirX == -1) {
			newAction = 17;
		} else if (aiDirX == 0) {
			newAction = 16;
		}
		
		return newAction;
		
	}

	private void runBehaviorTree() {
		// Paired minions run only this short routine: hidden ones spawn an effect every 20 ticks,
		// visible ones attack whenever timer reaches attackDelay (16 when spawned).
		for (int i = 0; i < pairActors.length; i++) {
			if (pairActors[i] == this) {
				if (!animFinished) {
					setCameraRelative(true);
					return;
				}

				animFrame = GameCanvas.sprites[41].getAnimLength(47) - 1;

				if (hiddenMinion) {
					timer++;
					if (timer >= 20) {
						timer = 0;
						spawnByCode(256 * 256 * 61);
					}
				} else {
					timer++;
					if (timer >= attackDelay) {
						timer = 0;
						firing = true;
						runAttackPattern(2560, true);
					}
				}

				setCameraRelative(true);
				return;
			}  
		}
		
		if (!initialized) {
			initialized = true;
			attached = true;
			aiActorIndex = group;
			beamActive = false;
			aiAtTarget = false;
			aiDirX = -1;
			lastModeByte = -1;
			health = maxHealth;
		}

		// Each waypoint has nine values and the ninth holds the mode: bits 0x0c select chasing
		// (4) or the boss pattern (8); 0x80, 0x40 and 0x20 set aiCenterAttackMode, aiChaseAttack and
		// aiFlyOffMode. Fly-off takes precedence over centre-attack, and both over the mode bits.
		aiMode = GameCanvas.waypointData[waypointIndex * 9 + 9 - 1] & 0x0c;
		// Any change of the mode value restarts every per-mode counter; lastModeByte starts at -1 so the
		// first read always resets.
		if (lastModeByte != GameCanvas.waypointData[waypointIndex * 9 + 9 - 1]) {
			timer = 0;
			phase = 0;
			lastModeByte = GameCanvas.waypointData[waypointIndex * 9 + 9 - 1];
			beamActive = false;

			aiWaitTicks = 0;
			attackStep = 0;
			attackDelay = counter1 = 0;
			aiAttackPattern = 0;
		}

		aiCenterAttackMode = (GameCanvas.waypointData[waypointIndex * 9 + 9 - 1] & 0x80) != 0;
		aiChaseAttack = (GameCanvas.waypointData[waypointIndex * 9 + 9 - 1] & 0x40) != 0;
		aiFlyOffMode = (GameCanvas.waypointData[waypointIndex * 9 + 9 - 1] & 0x20) != 0;

		int action = actionType;
		if (health > 0) {
			if (aiFlyOffMode) { // Fly off screen, then wait outside it
				if (timer < 10) {
					action = 18;
					screenY -= aiSpeedY;
					screenX = screenX + aiSpeedX;
					if (screenY >> 8 < -40 || screenX > (GameCanvas.SCREEN_WIDTH * 256)) {
						action = 16;
						screenX = -30 * 256;
						screenY = 256 * 160;
						timer = 10;
					}
				}
			} else if (aiCenterAttackMode) { // Move to center, attack, then fly away
				// Health is refilled every tick, so this mode cannot reach the out-of-health
				// branch.
				health = maxHealth;
				int gap;
				if (timer < 10) {
					aiTargetY = 130 << 8;
					aiTargetX = 120 << 8;
					action = 16;
					gap = Math.abs(screenY - aiTargetY) >> 8;
					if (gap > 8) {
						if (screenY > aiTargetY)
							screenY -= aiSpeedY;
						else
							screenY += aiSpeedY;
					}

					gap = Math.abs(screenX - aiTargetX) >> 8;
					if (gap <= 5) {
						timer = 10;
						aiWaitTicks = 0;
					} else {
						if (screenX <= aiTargetX) {
							action = 18;
							screenX += aiSpeedX;
						} else {
							action = 17;
							screenX -= aiSpeedX;
						}
					}
				} else if (timer == 10) { // Wait, then attack
					if (aiWaitTicks < 4) {
						action = 16;
						aiWaitTicks++;
					} else {
						action = 16;
						timer = 11;
						aiWaitTicks = 0;
						// runAttackPattern reads attackPattern and firing, so they are swapped in only
						// around the call and restored after it.
						int savedAttackPattern = attackPattern;
						attackPattern = 105 - 4;
						firing = true;
						runAttackPattern(2560, true);
						attackPattern = savedAttackPattern;
						firing = false;
					}
				} else if (timer < 31) {
					timer++;
					action = 16;
				} else if (timer == 31) {
					aiTargetY = 256 * -10;
					action = 35;
					if (screenY > aiTargetY) {
						screenY -= aiSpeedY * 2;
						screenY = screenY < aiTargetY ? aiTargetY : screenY;
					} else {
						timer++;
					}
				} else {
					action = 16;
					screenX = -30 * 256;
					screenY = 256 * GameCanvas.SCREEN_HEIGHT;
				}
			} else {
				if (aiMode == 4) { // Chasing mode
					// Same refill: the chasing mode also keeps health at maxHealth.
					health = maxHealth;

					// Setting aiTargetY to the current height makes the next computeAiAction call see
					// the actor at its goal and pick a new random height from here.
					if (screenY < 256 * 20) {
						aiTargetY = screenY;
					}

					{
						action = computeAiAction(action);
						beamActive = false;

						timer++;

						startPath(pathId);

						if (aiChaseAttack) {
							if (aiPatternDone || aiAttackPattern == 0) {
								aiPatternDone = false;

								counter1 = attackDelay = GameData.chaseAttackDelays[phase];
								phase++;

								if (phase >= GameData.chaseAttackDelays.length) {
									phase = 0;
								}

								aiAttackPattern = 46;
								if ((GameCanvas.random.nextInt() & 1) != 0) {
									aiAttackPattern = 102;
								}
							}

							int savedAttackPattern = attackPattern;
							attackPattern = aiAttackPattern;
							runAttackPattern(2560, false);
							attackPattern = savedAttackPattern;
						}
					}
				
				} else if (aiMode == 8) {
					if (actionType == 42) {
						if (!animFinished) {
							setCameraRelative(true);
							return;
						}

						screenY += 200 << 8;
						setCameraRelative(true);
					}

					aiTargetY = 40 << 8;

					int patternType = GameData.bossPattern[phase];
					if (patternType != 1) {
						timer++;
						if (timer >= GameData.bossPatternDurations[phase]) {
							if (actionType != 44 && actionType != 45 && actionType != 42 && (patternType == 4 || patternType == 5)) {
								setAction(patternType == 5 ? 45 : 44);
								setCameraRelative(true);
								beamActive = false;
								return;
							} else if (actionType != 42 && (patternType == 3 || patternType == 5)) {
								if (!animFinished && actionType == 45) {
									setCameraRelative(true);
									return;
								}
								setAction(42);
								setCameraRelative(true);
								beamActive = false;
								return;
							} else {
								if (!animFinished) {
									setCameraRelative(true);
									return;
								}

								timer = 0;
								phase++;
								if (phase >= GameData.bossPattern.length) {
									phase = 0;
								}
								pathDone = false;
								aiAtTarget = false;
								beamActive = false;
								attackStep = 0;
								attackDelay = counter1 = 0;
								aiAttackPattern = 0;
								aiWaitTicks = 0;

								descended = false;
							}
						}
					}

					action = 16;
					switch (GameData.bossPattern[phase]) {
					case 0: // Patrol and attack
						action = computeAiAction(16);

						if (aiPatternDone || aiAttackPattern == 0) {
							aiPatternDone = false;
							attackDelay = counter1 = 30;
							aiAttackPattern = 46;
							if ((GameCanvas.random.nextInt() & 1) != 0) {
								aiAttackPattern = 102;
							}
						}

						int savedAttackPattern = attackPattern;
						attackPattern = aiAttackPattern;
						runAttackPattern(2560, false);
						attackPattern = savedAttackPattern;
						break;
					case 1: // Move to the player's position, then attack
						if (pathDone) {
							aiAtTarget = false;
							beamActive = false;

							action = 35;

							if (timer < 12) {
								if (screenX < aiTargetX - 3 * 256) {
									screenX += 3 * 256;
									action = 18;
								} else if (screenX > aiTargetX + 3 * 256) {
									screenX -= 3 * 256;
									action = 17;
								}
							} else {
								phase++;
								if (phase >= GameData.bossPattern.length) {
									phase = 0;
								}
								pathDone = false;
								aiAtTarget = false;
								beamActive = false;
								// -2 plus the increment below leaves -1, and the next phase's
								// generic increment brings it to 0, so the new pattern starts from
								// zero.
								timer = -2;
								aiWaitTicks = 0;
							}
							timer++;

							break;
						} else {
							
							if (!aiAtTarget) {
								if (timer != -1) {
									startPath(pathId);
									aiTargetX = GameCanvas.playerActor.screenX;
									lockedTargetX = aiTargetX;
									lockedTargetY = GameCanvas.playerActor.screenY;
									action = 35;
								}

								if (screenY > aiTargetY) {
									screenY -= aiSpeedY;
									screenY = screenY < aiTargetY ? aiTargetY : screenY;
									action = 35;
								} else if (screenY < aiTargetY) {
									screenY += aiSpeedY;
									screenY = screenY > aiTargetY ? aiTargetY : screenY;
									action = 36;
								}

								if (screenX > aiTargetX) {
									screenX -= aiSpeedX;
									screenX = screenX < aiTargetX ? aiTargetX
											: screenX;
									action = 17;
								} else if (screenX < aiTargetX) {
									screenX += aiSpeedX;
									screenX = screenX > aiTargetX ? aiTargetX
											: screenX;
									action = 18;
								}

								if (screenX == aiTargetX && screenY == aiTargetY) {
									aiAtTarget = true;
								}
								
								
							} else {
								firing = false;
								action = advance(false);

								if (firing && pathSegment == 0) {
									spawnByCode(20 << 16);
									firing = false;
								} else if (firing && pathSegment != 0) {
									firing = false;
									spawnByCode(-2147483600);
								}
							}
						}

						// After the first tick timer is -1, so the player's position is captured
						// once per pattern entry, not followed every tick.
						timer = -1;
						break;
					case 2:
						break;
					case 4:
					case 5:
						if (GameData.bossPattern[phase] == 5) {
							// Descend first, then wait before attacking
							if (!descended) {
								if (actionType != 29 && actionType != 32) {
									if (screenY > 0) {
										aiTargetY = 0;
										action = computeAiAction(16);
										break;
									}
									aiTargetY = 40 << 8;
									action = 29;
									break;
								}
								if (screenY < (40 << 8)) {
									action = 32;
									computeAiAction(32);
									break;
								}
							}
							descended = true;
							// Holds for 20 ticks after the descent before attacking.
							if (aiWaitTicks < 20) {
								aiWaitTicks++;
								setCameraRelative(true);
								return;
							}
						}

						if (beamActive) {
							if (!animFinished) {
								setCameraRelative(true);
								return;
							}

							if (GameData.bossPattern[phase] == 4) {
								setAction(31);
							}

							// Contact damage applies only while the player's box overlaps 24 units
							// either side of the boss on x.
							if (GameCanvas.playerActor.screenX + GameCanvas.playerActor.bounds[0] < screenX + 24 * 256
									&& GameCanvas.playerActor.screenX + GameCanvas.playerActor.bounds[2] > screenX - 24 * 256
									&& !GameCanvas.playerActor.wasHit && !levelJustLoaded && !GameCanvas.playerActor.carrying) {
								GameCanvas.playerActor.takeDamage(10);
								adjustWeaponLevel(-2);
							}

							setCameraRelative(true);
							return;
						}
						if (timer < 10) {
							int moveAction = GameData.bossPattern[phase] == 5 ? 29 : 16;
							if (screenY > (260 << 8)) {
								action = computeAiAction(moveAction);
								// Cancels the generic increment, so timer holds at its value while
								// the boss is still low on screen.
								timer--;
							} else {
								setAction(moveAction);

								if (timer == 0) {
									aiTargetX = GameCanvas.playerActor.screenX;
									spawnByCode(-2147483616);
								}

								// Closes in on the x captured at timer 0 by 3 units per tick;
								// within 3 units the attack starts.
								if (screenX < aiTargetX - 3 * 256) {
									screenX += 3 * 256;
								} else if (screenX > aiTargetX + 3 * 256) {
									screenX -= 3 * 256;
								} else {
									timer = 10;
								}

								firing = false;
								action = advance(false);

								if (firing && pathSegment != 0) {
									firing = false;
									spawnByCode(-2147483600);
								}
							}
						} else {
							attackStep = 0;
							counter1 = 0;
							action = 43;
							
							if (GameData.bossPattern[phase] == 5) {
								action = 32;
							} else if (!animFinished || actionType != 43) {
								setAction(43);
								setCameraRelative(true);
								return;
							}

							beamActive = true;
						}
						break;
					case 3:
						break;
					case 6:
						// The generic step above has already added one to timer for this pattern;
						// undoing it means timer only grows at the check below, topping out at
						// bossPatternDurations[phase] - 2, so the generic end-of-pattern
						// transition never fires and the phase only ends through action 47.
						timer--;

						if (!animFinished) {
							setCameraRelative(true);
							return;
						}

						if (actionType == 47) {
							timer = 0;
							phase++;
							if (phase >= GameData.bossPattern.length) {
								phase = 0;
							}
							pathDone = false;
							aiAtTarget = false;
							beamActive = false;
							attackStep = 0;
							attackDelay = counter1 = 0;
							aiAttackPattern = 0;
						} else if (actionType == 46) {

							animFrame = GameCanvas.sprites[41].getAnimLength(46) - 1;

							if (timer <= 1) {
								// spotB is redrawn until it differs from spotA, then shifted by 3,
								// so one minion uses the x = 60 rows and the other the x = 180
								// rows, at different heights.
								int spotA = Math.abs(GameCanvas.random.nextInt()) % 3;
								int spotB = Math.abs(GameCanvas.random.nextInt()) % 3;
								while (spotA == spotB) {
									spotB = Math.abs(GameCanvas.random.nextInt()) % 3;
								}
								spotB += 3;

								// Decides which of the two is hidden (action 48) and which is
								// visible (action 47).
								int hiddenIndex = GameCanvas.random.nextInt() & 1;

								// Spawn the two minions; one of them is hidden
								GameCanvas.allocateActor(group, 0);
								newActor.lane = lane;
								newActor.kind = 41;
								newActor.screenX = minionSpawnPositions[spotA][0];
								newActor.screenY = minionSpawnPositions[spotA][1];
								newActor.setCameraRelative(true);
								
								if (hiddenIndex == 0) {
									newActor.hiddenMinion = true;
									newActor.setAction(48);
								} else {
									newActor.hiddenMinion = false;
									newActor.setAction(47);
								}
								newActor.attackDelay = 16;
								newActor.attackPattern = 105;
								newActor.setCameraRelative(true);

								pairActors[0] = null;
								pairActors[0] = newActor;

								GameCanvas.allocateActor(group, 0);
								newActor.lane = lane;
								newActor.kind = 41;
								newActor.setAction(47);
								newActor.screenX = minionSpawnPositions[spotB][0];
								newActor.screenY = minionSpawnPositions[spotB][1];
								newActor.setCameraRelative(true);

								if (hiddenIndex == 0) {
									newActor.hiddenMinion = false;
									newActor.setAction(47);
								} else {
									newActor.hiddenMinion = true;
									newActor.setAction(48);
								}

								newActor.attackDelay = 16;
								newActor.attackPattern = 105;
								newActor.setCameraRelative(true);

								pairActors[1] = null;
								pairActors[1] = newActor;

								timer = 1;
							}
						

							// Once the timer runs out, live minions are sent to action 46 and
							// removed once that clip has finished; when none remain the boss takes action
							// 47, which ends the phase on a later tick.
							if (timer + 2 < GameData.bossPatternDurations[phase]) {
								timer++;
							} else {
								if ((pairActors[0] != null && !pairActors[0].removed)
										|| (pairActors[1] != null && !pairActors[1].removed)) {
									for (int slot = 0; slot < 2; slot++) {
										if (pairActors[slot] != null) {
											if (pairActors[slot].animFinished
													&& pairActors[slot].actionType == 46) {
												pairActors[slot].removed = true;
											} else {
												pairActors[slot].setAction(46);
											}
										}
									}
								} else {
									setAction(47);
								}
							}
						} else {
							setAction(46);
						}

						setCameraRelative(true);
						return;
					}
				}
				
			}
			updateHitFlash();

		}
		// Out of health
		else {		
		
			beamActive = false;
			
			// Runs once: after action becomes 40 or 21 the minion slots are not cleared again.
			if (actionType != 21 && actionType != 40) {
				for (int slot = 0; slot < activeActors.length; slot++) {
					if (activeActors[slot] != null) {
						activeActors[slot].removed = true;
						activeActors[slot] = null;
					}
					if (queuedActors[slot] != null) {
						queuedActors[slot].removed = true;
						queuedActors[slot] = null;
					}
				}

				// Dying state
				action = 40;
				clearBulletsAndDamageAll(20);
			
				GameCanvas.bossFightActive = false;
				GameCanvas.levelEnding = true;
				GameCanvas.playSound(11);
			}

			// Dying (40) turns into dead (21) only once its clip has finished, and dead removes the
			// actor only once its own clip has finished.
			if (actionType == 40 && animFinished) {
				action = 21;
				GameCanvas.bannerId = 10;
			}

			// Dead state
			if (actionType == 21 && animFinished) {
				recordStat(0);
				removed = true;

				loopEndPending = true;
			}
		}

		setAction(action);
		setCameraRelative(true);
	}
	
	private void runWindupAnimation() {
		setCameraRelative(false);

		if (!initialized) {
			initialized = true;
			setAction(3);
		}

		// The postfix compares the old value: after params[2] ticks actions 3 and 0 alternate for
		// 6 ticks, then action 4, then removal once its clip has finished.
		if (timer++ >= params[2]) {
			if (timer < params[2] + 6) {
				if ((timer % 2) == 0) {
					setAction(0);
				} else {
					setAction(3);
				}
			} else if (timer == params[2] + 6) {
				setAction(4);
			} else {
				if (animFinished) {
					removed = true;
					runAttackPattern(2560, true);
				}
			}
		}
	}

	private void updateLaunch() {
		attached = cameraLooping;

		setCameraRelative(false);

		if (!initialized) {
			int activationOffsetY = palette[1] << 8;
			if ((screenY + activationOffsetY) < 0) {
				initialized = true;

				// Scales the low 16 bits of params[0] by the difficulty percentage with
				// truncation, e.g. 200 at 150 percent gives 300.
				health = ((params[0] & 0xffff)
						* GameData.healthPercent[GameCanvas.difficulty])
						/ 100;
				timer = 0;

				setAction(0);
			}
		} else if (health <= 0) {
			// Only the first tick after health runs out records the stat and spawns effects.
			if (timer++ == 0) {
				setAction(1);

				recordStat(0);

				runAttackPattern(3584, true);

				if (params[3] >= 0) {
					spawnByCode(params[3] << 24);
					newActor.startPath(1001);
					newActor.direction = GameCanvas.random.nextInt() & 3;
				}
			} else if (animFinished) {
				if (!attached) {
					setAction(2);
				}

				else {
					// Clearing initialized lets an attached actor start over from the launch
					// check.
					initialized = false;
					setAction(2);
				}
			}
		} else {
			if (aiActorIndex > 0) {

				if (GameCanvas.isActorVisible(this)) {
					int horizontalStep;
					if (screenY > GameCanvas.actors[aiActorIndex].screenY) {
						aiSpeedY = 256 * 6;
						horizontalStep = 256 * 4;
					} else {
						aiTargetX = screenX;
						aiTargetY = screenY;
						aiSpeedY = 256 * 8;
						horizontalStep = 256 * 6;
					}
					aiSpeedX = horizontalStep;
				}

				if (overlaps(group, aiActorIndex)) {
					// Negative health sends it into the death branch on the next tick.
					health = -1;
					aiTargetX = 120 << 8;
					aiDirX = GameCanvas.actors[aiActorIndex].screenX - aiTargetX > 0 ? -1 : 1;
					aiSpeedY = 256 * 6;
					aiSpeedX = 256 * 4;
				}
			}
		}

	}

    private void updatePhaseCycle() {
        if (actionType <= 3) {
            if (phase == -1) {
                phase = 0;
                aggressive = false;
            }
            advance(false);
            switch (phase) {
                case 0:
                    if (timer++ >= params[1]) {
                        phase = 1;
                        timer = 0;
                        aggressive = true;
                        setAction(1);
                        GameCanvas.playSound(8);
                    }
                    break;

                case 1:
                    if (timer++ >= params[2]) {
                        phase = 2;
                        timer = 0;
                        aggressive = false;
                        setAction(0);
                    }
                    break;

                case 2:
                    if (animFinished)
                        setAction(0);
                    if (timer++ >= params[3]) {
                        phase = 1;
                        timer = 0;
                        aggressive = true;
                        setAction(1);
                    }
                    break;
            }
            return;
        } else if (actionType == 6) {
            if (animFinished)
                setAction(7);
        } else if (actionType == 7 && animFinished) {
            timer = params[1] + 1;
            setAction(0);
            phase = 0;
        }
        setCameraRelative(false);
    }

    private void updateSpawnPhase() {
        if (phase == -1)
            phase = 0;
        advance(false);
        if (health <= 0 && phase != 2) {
            phase = 2;
            timer = 0;
            attackPattern = -1;
        }
        switch (phase) {
            case 0:
                if (timer++ >= params[1]) {
                    phase = 1;
                    timer = 0;
                    setAction(1);
                }
                break;

            case 1:
                if (actionType != 2 && animFinished) {
                    setAction(2);
                    counter1 = 0;
                }
                break;

            case 2:
                if (timer++ == 5)
                    removed = true;
                if (aggressive) {
                    recordStat(0);
                    aggressive = false;
                    spawnByCode(0x30000);
                    if (params[2] >= 0) {
                        spawnByCode(params[2] << 24);
                        newActor.startPath(1001);
                        newActor.direction = GameCanvas.random.nextInt() & 3;
                    }
                }
                break;
        }
    }

    private void applyLevelSetup() {
        removed = true;
        if (actionType == 3) {
            if (params[0] != -1)
                GameCanvas.freeLevelSprites();
            GameCanvas.nextLevelPending = params[0] != -1;
            GameCanvas.dialogTimer = 0;
            GameCanvas.exitRequested = true;
            GameCanvas.exitConfirm = false;
            GameCanvas.ammoCount = params[1] & 0xff;
            GameCanvas.bgOffset = params[4] & 0xff;
            GameCanvas.bgScale = 0;
            GameCanvas.bgHeight = 240;
            GameCanvas.mode = 10;
            if (params[6] == 1)
                GameCanvas.bossFightActive = true;
        } else if (actionType == 0) {
            GameCanvas.bannerId = 6;
            GameCanvas.bannerBlinks = 4;
            GameCanvas.hudX = 0;
        }
    }

    private void updateDelayedEnemy() {
        if (!initialized) {
            aggressive = false;
            if (params[2] <= 0) {
                initialized = true;
                aggressive = true;
            } else if (timer++ >= params[2]) {
                setAction(0);
                if (animFinished) {
                    initialized = true;
                    aggressive = true;
                    timer = 0;
                }
            }
            if (!initialized) {
                setCameraRelative(false);
                return;
            }
        }
        if (health <= 0) {
            if (aggressive) {
                spawnByCode(0x10000);
                aggressive = false;
                flashing = false;
                GameCanvas.objectFlags[slot] |= 4;
                recordStat(0);
                setAction(4);
            }
            setCameraRelative(false);
            return;
        }
        if (screenY > 54613) {
            flashing = false;
            aggressive = false;
            if (actionType != 1 && actionType != 3)
                setAction(1);
            if (actionType == 1 && animFinished)
                setAction(3);
            setCameraRelative(false);
            return;
        }
        int action = 5;
        if (screenY > 35840)
            attackPattern = -1;
        advance(false);
        if (firing)
            action = 2;
        updateHitFlash();
        setAction(action);
        if (firing && animFinished)
            firing = false;
    }

    private void updatePlayerControl() {
        if (shieldCounter > 0 && shieldCounter <= 10)
            shieldCounter--;
        if (GameCanvas.playerActor != this)
            return;
        if (GameCanvas.capturing)
            return;
        if (specialCharge < 300) {
            specialCharge++;
            if (specialCharge == 299)
                GameCanvas.playSound(13);
        }
        if (specialBurstCount > 0) {
            specialBurstCount--;
            spawnBlast();
        }
        int action = 0;
        if (carrying) {
            if (initialized) {
                if (removed) {
                    if (timer <= 0) {
                        boolean centered = true;
                        if (screenX <= 29952) {
                            screenX += 1536;
                            centered = false;
                        } else if (screenX >= 32000) {
                            screenX -= 1536;
                            centered = false;
                        }
                        if (screenY >= 41984) {
                            screenY -= 1536;
                            centered = false;
                        } else if (screenY <= 39936) {
                            screenY += 1536;
                            centered = false;
                        }
                        if (centered)
                            timer = 1;
                    } else {
                        action = 8;
                        if (timer++ > 16)
                            screenY -= GameData.driftY[GameCanvas.craftIndex] * 2;
                        if (screenY + bounds[3] + 0x1400 < 0) {
                            timer = 0;
                            GameCanvas.mode = 6;
                            if (GameCanvas.setFlagAndCheckComplete()) {
                                GameCanvas.newHighScore = GameCanvas.insertScore(false);
                                GameCanvas.hardMode = false;
                                GameCanvas.backupSaveData[179] = 1;
                            }
                            GameCanvas.addRoundBonus();
                            GameCanvas.persistGameData(true);
                            GameCanvas.drawBackdrop();
                        }
                    }
                    if (GameCanvas.shadeLevel <= 6)
                        GameCanvas.shadeLevel++;
                } else {
                    boolean centered = true;
                    if (screenX <= 30208) {
                        screenX += GameData.driftX[GameCanvas.craftIndex];
                        action = 2;
                    }
                    if (screenX >= 31744) {
                        screenX -= GameData.driftX[GameCanvas.craftIndex];
                        action = 1;
                    }
                    screenY += GameData.driftY[GameCanvas.craftIndex];
                    if (screenY + bounds[3] + 6400 > 81920)
                        screenY = 81920 - bounds[3] - 6400;
                }
                setAction(action);
                return;
            }
            health = GameData.baseHealth[5];
            timer++;
            if (timer < 30) {
                screenY -= 1412;
                setAction(6);
                return;
            } else {
                if (timer < 58) {
                    if (GameCanvas.waypointData[waypointIndex * 9 + 2 - 1] != 0)
                        initialized = true;
                } else {
                    initialized = true;
                    if (GameCanvas.waypointData[waypointIndex * 9 + 2 - 1] == 0)
                        carrying = false;
                    timer = -1;
                }
            }
        }
        boolean autoFire = GameCanvas.autoFire & !autoFireBlocked;
        if (health > 0) {
            action = updateMotion(true);
            if (!initialized)
                action = 6;
            if (!bossEntering)
                if (GameCanvas.isKeyPressed(0x2010)) {
                    if (!autoFire) {
                        if (!playerFiring)
                            counter1 = 0;
                        playerFiring = true;
                    }
                } else if (isKeyHeld(0x100) && specialCharge == 300) {
                    spawnByCode(0x220000);
                    specialCharge = 0;
                    GameCanvas.bannerId = 6;
                    specialBurstCount = 10;
                }
        }
        if (wasHit) {
            action = 5;
            setAction(5);
            if (actionType == 5) {
                if (GameCanvas.livesLeft < 0)
                    GameCanvas.freshStart = false;
                if (animFrame == 0) {
                    GameCanvas.playSound(7);
                    specialCharge = 300;
                    GameCanvas.bannerId = 6;
                    GameCanvas.currentMenu2 = 0;
                    GameCanvas.barrageTimer = 0;
                    shieldCounter = 0;
                } else if (animFrame == 1) {
                    spawnByCode(0x1D0000);
                } else if (animFinished) {
                    wasHit = false;
                    initialized = false;
                    carrying = true;
                    specialCharge = 300;
                    timer = 0;
                    screenY = 102400;
                    screenX = 30720;
                    playerFiring = false;
                    if (GameCanvas.livesLeft < 0) {
                        GameCanvas.playSound(6);
                        GameCanvas.remainingTries--;
                        GameCanvas.livesLeft = 2;
                        GameCanvas.drawBackdrop();
                        GameCanvas.mode = 6;
                        GameCanvas.addRoundBonus();
                        GameCanvas.newHighScore = GameCanvas.insertScore(false);
                        GameCanvas.persistGameData(true);
                        health = -1;
                        return;
                    }
                    spawnByCode(0x220000);
                    specialBurstCount = 10;
                    return;
                }
            }
        }
        setAction(action);
        if (initialized || !initialized && timer >= 30)
            clampToBounds();
        if (touchesSolid(posX, posY, 0)) {
            if (!wasHit && !levelJustLoaded && !carrying) {
                takeDamage(40);
                adjustWeaponLevel(-2);
            }
            if (levelJustLoaded || carrying && !initialized)
                findFreeSpot(0);
        }
        lastX = screenX;
        lastY = screenY;
        setCameraRelative(true);
        if (health > 0) {
            boolean onBeat = GameCanvas.fadeAlpha % 4 == 0;
            if ((autoFire || playerFiring) && !bossEntering && onBeat)
                runAttackPattern(weaponLevel / 1 + shotPatternBase, false);
            if (!autoFire && onBeat && attackStep == 0 && isKeyHeld(0x2010)) {
                counter1 = 0;
                runAttackPattern(weaponLevel / 1 + shotPatternBase, false);
            }
            if (attackStep == 0) {
                attackCycleIdle = true;
                playerFiring = false;
            } else {
                attackCycleIdle = false;
            }
            if (!wasHit && !levelJustLoaded && !carrying)
                scanActors(197, 6, 10);
            if (GameCanvas.barrageTimer > 0 && !bossEntering) {
                if (GameCanvas.barrageTimer % 32 == 0) {
                    int savedAttackPattern = attackPattern;
                    attackPattern = 1;
                    runAttackPattern(22, true);
                    attackPattern = savedAttackPattern;
                }
                GameCanvas.barrageTimer--;
            }
            if (!bossEntering && GameCanvas.bonusStock >= 3 && GameCanvas.isKeyPressed(0x40000) && bombTimer == 0)
                bombTimer = 16;
            if (!bossEntering && bombTimer == 12 || bombTimer == 16) {
                int savedAttackPattern = attackPattern;
                attackPattern = 95;
                runAttackPattern(22, true);
                attackPattern = savedAttackPattern;
                if (bombTimer == 12) {
                    GameCanvas.bonusStock = 0;
                    GameCanvas.sideKeyFrames = 0;
                }
                GameCanvas.playSound(15);
            }
            if (bombTimer > 0)
                bombTimer--;
        }
        pushTrail();
    }

    public final void followCamera() {
        if (GameCanvas.bannerId >= 0)
            return;
        int next = waypointIndex + 1;
        if (GameCanvas.waypointPositions[next * 2] != -1 && distanceTo(GameCanvas.waypointPositions[next * 2], GameCanvas.waypointPositions[next * 2 + 1]) < (GameCanvas.waypointData[waypointIndex * 9 + 0] << 8) * (GameCanvas.isActionSet(5) ? 5 : 1)) {
            if ((GameCanvas.waypointData[next * 9 + 9 - 1] & 1) != 0 && (GameCanvas.difficulty == 0 && weaponLevel <= 1 || GameCanvas.difficulty == 1 && weaponLevel == 0))
                weaponDropArmed = true;
            autoFireBlocked = (GameCanvas.waypointData[next * 9 + 9 - 1] & 0x10) != 0;
            if (!cameraLooping) {
                waypointIndex = next;
                next++;
                posX = GameCanvas.waypointPositions[waypointIndex * 2];
                posY = GameCanvas.waypointPositions[waypointIndex * 2 + 1];
                setCameraRelative(false);
                scrollSpeed = GameCanvas.waypointData[waypointIndex * 9 + 0] << 8;
                if (GameCanvas.waypointPositions[next * 2] != -1)
                    aimAt(GameCanvas.waypointPositions[next * 2], GameCanvas.waypointPositions[next * 2 + 1]);
                if (GameCanvas.waypointData[waypointIndex * 9 + 3 - 1] != 0 && GameCanvas.waypointData[waypointIndex * 9 + 5 - 1] == -1 && !loopEndPending) {
                    cameraLooping = true;
                    loopWrapped = false;
                    if (GameCanvas.waypointPositions[next * 2] != -1 && GameCanvas.waypointPositions[next * 2] == GameCanvas.waypointPositions[waypointIndex * 2]) {
                        loopAnchorX = posX;
                        loopAnchorY = posY + 40960 >> 12 << 12;
                        marked = true;
                    } else if (GameCanvas.waypointPositions[next * 2] != -1 && GameCanvas.waypointPositions[next * 2 + 1] == GameCanvas.waypointPositions[waypointIndex * 2 + 1]) {
                        loopAnchorY = posY;
                        loopAnchorX = posX + 30976 >> 12 << 12;
                        marked = false;
                    }
                    loopStartWaypoint = waypointIndex;
                } else if (GameCanvas.waypointData[waypointIndex * 9 + 4 - 1] != 0) {
                    checkpointWaypoint = waypointIndex;
                    checkpointStepX = scrollStepX;
                    checkpointStepY = scrollStepY;
                    checkpointWeaponLevel = weaponLevel;
                    GameCanvas.bonusAux = GameCanvas.hudX;
                }
                if (!GameCanvas.playerActor.removed && GameCanvas.playerActor.initialized)
                    GameCanvas.playerActor.carrying = GameCanvas.waypointData[waypointIndex * 9 + 2 - 1] != 0;
            } else {
                waypointIndex = next;
                if (!loopEndPending && GameCanvas.waypointData[waypointIndex * 9 + 5 - 1] == 0) {
                    if (marked)
                        posY = loopAnchorY + ((posY >> 8) % 16 - 16 << 8);
                    else
                        posX = loopAnchorX + ((posX >> 8) % 16 - 16 << 8);
                    loopWrapped = true;
                    waypointIndex = loopStartWaypoint;
                } else {
                    posX = GameCanvas.waypointPositions[waypointIndex * 2];
                    posY = GameCanvas.waypointPositions[waypointIndex * 2 + 1];
                    setCameraRelative(false);
                    if (loopEndPending) {
                        loopWrapped = false;
                        cameraLooping = false;
                        loopEndPending = false;
                    }
                }
                scrollSpeed = GameCanvas.waypointData[waypointIndex * 9 + 0] << 8;
                int nextIdx = waypointIndex + 1;
                if (GameCanvas.waypointPositions[nextIdx * 2] != -1)
                    aimAt(GameCanvas.waypointPositions[nextIdx * 2], GameCanvas.waypointPositions[nextIdx * 2 + 1]);
            }
        }
        posX += scrollStepX * (GameCanvas.isActionSet(5) && !scrollStepChanged ? 5 : 1);
        posY += scrollStepY * (GameCanvas.isActionSet(5) && !scrollStepChanged ? 5 : 1);
        if (scrollStepChanged)
            scrollStepChanged = false;
        GameCanvas.cameraX = posX - 30976;
        GameCanvas.cameraY = posY - 40960;
    }

    private void updateFormationEnemy() {
        if (health <= 0) {
            spawnByCode(0x10000);
            removed = true;
            aggressive = false;
            if (isChainDestroyed())
                if (kind == 24) {
                    spawnByCode(params[6] << 24);
                    newActor.startPath(1001);
                    newActor.direction = GameCanvas.random.nextInt() & 3;
                } else if ((kind == 54 || kind == 8) && params[12] >= 0 && params[12] != 18) {
                    spawnByCode(params[12] << 24);
                    newActor.startPath(1001);
                    newActor.direction = GameCanvas.random.nextInt() & 3;
                } else if (kind != 32 && groupDropDue) {
                    spawnByCode(0x12000000);
                    newActor.startPath(89);
                    groupDropDue = false;
                }
            recordStat(0);
            return;
        }
        if (kind != 32 && kind != 10)
            drawFlags = 32;
        if (kind == 8 || kind == 54) {
            if (bounds[1] + screenY >= 0)
                aggressive = true;
            if (attached)
                return;
        }
        setAction(advance(false));
    }

    private void updateCrashingEnemy() {
        int nextAction = actionType;
        if (health > 0) {
            int pathAction;
            switch (pathAction = advance(false)) {
                case 0:
                case 2:
                    firing = pathAction == 2;
                    nextAction = pathAction;
                    break;

                case 1:
                    if (!firing)
                        nextAction = pathAction;
                    if (animFinished) {
                        nextAction = 2;
                        firing = true;
                    }
                    break;
            }
            if (flashing)
                flashing = false;
            else if (wasHit) {
                if (actionType != 1)
                    flashing = true;
                wasHit = false;
            }
            if (firing)
                runAttackPattern(2560, false);
        } else {
            if (aggressive) {
                timer = 22;
                aggressive = false;
                flashing = false;
                lane--;
                nextAction = 3;
                animFinished = false;
                spawnByCode(params[6] << 24);
                newActor.startPath(1001);
                newActor.direction = GameCanvas.random.nextInt() & 3;
            }
            if (nextAction == 3 && animFinished)
                nextAction = 4;
            else if (nextAction == 4 && animFinished) {
                nextAction = 5;
                GameCanvas.playSound(11);
            } else if (nextAction == 5 && animFinished) {
                removed = true;
                recordStat(0);
                return;
            }
            posY += 256;
            posX += 256;
            setCameraRelative(false);
            timer--;
            scanActors(201, 2, 5);
        }
        setAction(nextAction);
    }

    public final void loadScript() {
        scriptData = GameCanvas.scripts[(byte) (params[3] & 0xff)];
        scriptStepDone = new boolean[scriptData.length / 4];
        scriptStepRunning = new boolean[scriptData.length / 4];
        scriptSavedPaths = new int[scriptData.length / 4];
    }

    public static void releaseScript() {
        scriptData = null;
        scriptStepDone = null;
        scriptStepRunning = null;
        scriptSavedPaths = null;
        totalInvolved = 0;
        scriptTick = 0;
        scriptFinished = false;
    }

    // Records are 4 bytes: flags, start tick, owner object, path id.
    public static void runScript() {
        scriptFinished = true;
        for (int offset = 0; offset < scriptData.length; offset += 4) {
            int recordIndex = offset / 4;
            if ((scriptData[offset] & 0xf0) != 16 && !scriptStepDone[recordIndex]) {
                cursor = null;
                int ownerId = scriptData[offset + 2] & 0xff;
                for (int actorIdx = 0; actorIdx < GameCanvas.levelSlotCount; actorIdx++)
                    if (GameCanvas.actors[actorIdx].slot == ownerId) {
                        cursor = GameCanvas.actors[actorIdx];
                        break;
                    }

                if (cursor == null) {
                    if ((GameCanvas.objectFlags[scriptData[offset + 2] & 0xff] & 1) != 0)
                        continue;
                    int spawnedIdx = GameCanvas.spawnObject(scriptData[offset + 2] & 0xff, 0);
                    cursor = GameCanvas.actors[spawnedIdx];
                }
                if (scriptData[offset + 1] == scriptTick && !scriptStepRunning[recordIndex] && !scriptStepDone[recordIndex] && (recordIndex == 0 || scriptStepRunning[recordIndex - 1] || scriptStepDone[recordIndex - 1])) {
                    if ((scriptData[offset] & 2) != 0) {
                        scriptStepDone[recordIndex + 1] = true;
                        if (GameCanvas.missionIndex == 5 && cursor.kind == 41 && cursor.group != GameCanvas.playerIndex) {
                            cursor.screenX = 61440;
                            cursor.screenY = 81920;
                        } else {
                            cursor.screenX = (scriptData[offset + 4 + 2] << 9) + 30976;
                            cursor.screenY = (scriptData[offset + 4 + 3] << 9) + 40960;
                        }
                    }
                    scriptSavedPaths[recordIndex] = cursor.pathId;
                    cursor.startPath(scriptData[offset + 3]);
                    scriptStepRunning[recordIndex] = true;
                    scriptTick = 0;
                    totalInvolved++;
                }
                if (!scriptStepDone[recordIndex] && !scriptStepRunning[recordIndex] && !cursor.dead && (scriptData[offset] & 2) == 0)
                    cursor.setCameraRelative(true);
                if (scriptStepRunning[recordIndex]) {
                    int pathAction = cursor.advance(false);
                    if ((scriptData[offset] & 4) == 0)
                        cursor.setAction(pathAction);
                    if (cursor.pathDone) {
                        if ((scriptData[offset] & 1) != 0)
                            cursor.removed = true;
                        else
                            cursor.startPath(scriptSavedPaths[recordIndex]);
                        scriptStepDone[recordIndex] = true;
                        scriptStepRunning[recordIndex] = false;
                    }
                }
                if (!scriptStepDone[recordIndex])
                    scriptFinished = false;
            }
        }

        if (scriptFinished) {
            scriptStepDone = null;
            scriptStepRunning = null;
        }
        scriptTick++;
    }

    private void startPath(int path) {
        segmentTick = 0;
        pathSegment = 0;
        pathTick = 0;
        pathId = path;
        pathDone = false;
    }

    private void updateGroundTarget() {
        if (health <= 0) {
            if (aggressive) {
                spawnByCode(0x10000);
                recordStat(0);
                aggressive = false;
                flashing = false;
                setAction(13);
                spawnByCode(0x12000000);
                newActor.startPath(1000);
                timer = 0;
            } else if (timer++ >= 100)
                removed = true;
            screenX -= scrollStepX;
            screenY -= scrollStepY;
            setCameraRelative(true);
            return;
        }
        if (initialized) {
            int nextAction = actionType;
            if (pathId >= 0) {
                drawFlags = 0;
                nextAction = advance(false);
            } else {
                screenX -= scrollStepX;
                screenY -= scrollStepY;
                setCameraRelative(true);
            }
            if (nextAction != actionType && pathSegment != 0)
                if (!carrying) {
                    nextAction = (nextAction + actionType) / 2;
                    carrying = true;
                    screenX = lastX - scrollStepX;
                    screenY = lastY - scrollStepY;
                } else if (timer++ == 3) {
                    timer = 0;
                    carrying = false;
                } else {
                    nextAction = actionType;
                    screenX = lastX - scrollStepX;
                    screenY = lastY - scrollStepY;
                }
            else {
                actionType = nextAction;
                timer = 0;
            }
            updateHitFlash();
            setAction(nextAction);
            setCameraRelative(true);
            lastX = screenX;
            lastY = screenY;
            return;
        } else {
            spawnByCode(-2147483568);
            initialized = true;
            carrying = false;
            attackPattern = -1;
            return;
        }
    }

    private void updateTurret() {
        if (parent.health <= 0 || parent.removed) {
            removed = true;
            return;
        }
        if (health <= 0) {
            spawnByCode(0x00010000);
            recordStat(0);
            removed = true;
            parent.setHealth(-1);
            return;
        }
        posX = parent.posX;
        posY = parent.posY;
        screenX = parent.screenX;
        screenY = parent.screenY;
        int anim = actionType;
        // Once initialized is true it stays true, because !initialized makes the inner test false.
        // It stays false only while a living grandparent exists and the parent is not firing.
        initialized = !(parent.parent != null && parent.parent.health > 0 && !parent.firing && !initialized);
        if (parent.pathDone) {
            attackPattern = -1;
        }
        if (initialized) {
            int dx = GameCanvas.playerActor.screenX - screenX;
            int dy = GameCanvas.playerActor.screenY - screenY;
            drawFlags = 32;
            anim = pickFrame(dx, dy, true, 0);
        }
        advance(false);
        // The attack flag moves from the parent to this actor. Clearing it on the parent means
        // each parent attack starts one attack here.
        if (!firing && parent.firing) {
            firing = true;
            parent.firing = false;
            counter1 = -1;
        }
        // Attack animations sit 5 entries after their base ones.
        if (firing)
            anim += 5;
        updateHitFlash();
        parent.flashing = flashing;
        setAction(anim);
        // firing is cleared after setAction, so the call in which the attack clip finishes still
        // shows the attack frame.
        if (firing && animFinished)
            firing = false;
        // Bounds are copied last so the hitbox matches the parent's after this update.
        System.arraycopy(parent.bounds, 0, bounds, 0, 4);
    }

    /**
     * Called on the kind-13 vehicle by its kind-15 turret when the turret dies. A health of -1
     * sends the vehicle into its death branch on its next update (the same -1 a carrier gives its
     * riders in updateCarrier), so the vehicle and its turret fall together either way round.
     */
    private void setHealth(int newHealth) {
        health = newHealth;
    }

    private void updateLevelEndTrigger() {
        if (!alerted) {
            // With params[1] set, this waits for bit 2 of objectFlags at params[1], and at
            // params[2] if that is not -1, using the low 16 bits as the index. Without params[1],
            // it alerts once posY is at least cameraActor.posY - 4096.
            if (params[1] != -1) {
                if ((GameCanvas.objectFlags[params[1] & 0xffff] & 2) == 0)
                    return;
                if (params[2] != -1 && (GameCanvas.objectFlags[params[2] & 0xffff] & 2) == 0)
                    return;
                timer = 0;
                alerted = true;
                GameCanvas.bossFightActive = false;
                GameCanvas.levelEnding = true;
            } else if (posY + 2048 >= GameCanvas.cameraActor.posY - 2048) {
                timer = 0;
                alerted = true;
                GameCanvas.bossFightActive = false;
                GameCanvas.levelEnding = true;
            }
        } else {
            // Post-increment means startExitRun fires only once timer already read 15. While the
            // player's health is 0 or less, timer keeps counting and nothing resets.
            if (timer++ >= 15 && GameCanvas.playerActor.health > 0) {
                startExitRun();
                alerted = false;
                removed = true;
            }
        }
    }

    public static void startExitRun() {
        GameCanvas.playerActor.carrying = true;
        GameCanvas.playerActor.removed = true;
        GameCanvas.scrollRow = 0;
        GameCanvas.hudRowCount = 0;
        shieldCounter = 0;
        GameCanvas.freshStart = false;
        GameCanvas.playSound(5);
    }

    private void updateBullet() {
        if (spawnCode > 0) {
            if ((spawnCode & 65535) != 0) {
                if (aggressive) {
                    // An aggressive actor that runs out is marked removed. For spawnCode 2816, 3072 and
                    // 256 an effect spawns and the call ends. Other codes still finish this update.
                    if (health <= 0) {
                        this.removed = true;
                        if (spawnCode == 2816 || spawnCode == 3072 || spawnCode == 256) {
                            spawnByCode(65536);
                            return;
                        }
                    }
                }
                if (params[0] == 0 || params[0] == 1) {
                    if (initialized) {
                        screenX += velX;
                        screenY += velY;
                    }
                    if (params[0] != 0 || params[6] != 0) {
                        if (params[8] > 0)
                            velY -= params[8];
                    } else {
                        // Homing window: counter1 in [params[8] & 255, (params[8] & 255) +
                        // (params[9] & 255)). For example, 10 and 20 steer while counter1 runs 10
                        // through 29.
                        counter1++;
                        if (counter1 < (params[8] & 255) + (params[9] & 255)
                                && counter1 >= (params[8] & 255)) {
                            // steer toward the player while keeping the current speed
                            int totalVelocity = Math.abs(velX) + Math.abs(velY);
                            int dx = GameCanvas.playerActor.screenX - screenX;
                            int dy = GameCanvas.playerActor.screenY - screenY;
                            int norm;
                            // `+` binds tighter than `>>`, so norm is (|dx| + |dy|) >> 8 and dx /
                            // norm is the direction to the player scaled to an L1 length of about
                            // 256. When the player is under 256 units away, norm is 0 and steering
                            // is skipped, so nothing divides by zero.
                            if ((norm = Math.abs(dx) + Math.abs(dy) >> 8) != 0) {
                                int steerX = velX + 1 * dx / norm;
                                int steerY = velY + 1 * dy / norm;
                                int steerNorm;
                                if ((steerNorm = Math.abs(steerX) + Math.abs(steerY)) != 0) {
                                    // This rescales the steered vector back to the old L1 speed.
                                    // Example: vel (1024, 0) and player at dx 0, dy 25600 give
                                    // norm 100, steer (1024, 256), steerNorm 1280 and new vel
                                    // (819, 204). The L1 speed is 1023 after truncation.
                                    velX = steerX * totalVelocity / steerNorm;
                                    velY = steerY * totalVelocity / steerNorm;
                                }
                            }
                        }
                    }
                    // This hands a spawnCode-22 shot over to mode 3. Timer starts at the last launchSpeeds
                    // index, so the launch ramp is skipped and the period check counts from zero.
                    // Setting initialized to false makes the next call pick a target.
                    if (spawnCode == 22 && timer++ > (params[8] & 255)) {
                        this.params[0] = 3;
                        timer = GameData.launchSpeeds.length - 1;
                        initialized = false;
                        setCameraRelative(true);
                        return;
                    }
                    if (actionType != 25 || screenY < 75776) {
                        if (actionType == 29) {
                            if (timer++ >= 15 || health <= 0) {
                                removed = true;
                                attackPattern = 38;
                                runAttackPattern(2560, true);
                                spawnByCode(262144);
                            }
                        } else {
                            if (spawnCode == 3072) {
                                if (timer-- == 0) {
                                    this.removed = true;
                                    spawnByCode(131072);
                                }
                            } else {
                                if (spawnCode == 256) {
                                    if (screenY >= 74240) {
                                        this.removed = true;
                                        spawnByCode(131072);
                                    }
                                } else {
                                    if (spawnCode == 1280 && this.actionType == 59) {
                                        if (animFinished) {
                                            this.removed = true;
                                            attackPattern = 50;
                                            runAttackPattern(1536, true);
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        this.removed = true;
                        attackPattern = 20;
                        runAttackPattern(2560, true);
                        spawnByCode(262144);
                    }
                } else {
                    if (params[0] == 2) {
                        if (initialized) {
                            // params[1] must be nonzero here, since `%` by zero throws. The actor
                            // re-aims at speed params[3] << 8 only while it is more than 25600
                            // above the player.
                            if (timer % params[1] == 0) {
                                if (screenY < GameCanvas.playerActor.screenY - 25600)
                                    computeStep(params[3] << 8, GameCanvas.playerIndex);
                            }
                            screenX += velX;
                            screenY += velY;
                            timer++;
                        } else {
                            velX = 0;
                            velY = params[3] << 8;
                        }
                    } else {
                        // any other mode
                        if (spawnCode == 21) {
                            screenX = GameCanvas.playerActor.screenX;
                            screenY = GameCanvas.playerActor.screenY;
                            if (shieldCounter > 0) {
                                // There is no break, so every overlapping actor whose spawnCode has
                                // a bit of 0xFF00 set is handled in one call. Codes 3328 and 512 are
                                // never removed here, but they still reset shieldCounter to 10.
                                for (int i = GameCanvas.levelSlotCount; i < GameCanvas.actors.length; ++i) {
                                    if ((GameCanvas.actors[i].spawnCode & 65280) != 0) {
                                        if (Actor.overlaps(group, i)) {
                                            if (GameCanvas.actors[i].spawnCode != 3328 && GameCanvas.actors[i].spawnCode != 512)
                                                GameCanvas.actors[i].removed = true;
                                            shieldCounter = 10;
                                            removed = true;
                                        }
                                    }
                                }
                            } else {
                                this.removed = true;
                            }
                        } else {
                            if (spawnCode == 22) {
                                if (initialized) {
                                    // A params[1] of 0 means every call. Testing it first keeps
                                    // the modulo from dividing by zero.
                                    if (this.params[1] == 0 || (timer - (GameData.launchSpeeds.length - 1))
                                            % this.params[1] == 0) {
                                        // A parent slot other than lastTargetId means the slot now holds
                                        // another unit. The actor then stops chasing and rises at
                                        // the last launchSpeeds value.
                                        if (parent != null && parent.slot != lastTargetId) {
                                            velX = 0;
                                            velY = -GameData.launchSpeeds[GameData.launchSpeeds.length - 1];
                                        } else {
                                            if (parent != null && !parent.removed && parent.aggressive
                                                    && parent.screenY < screenY - 5120) {
                                                computeStep(2048, parent.group);
                                            } else {
                                                if (parent != null && velX == 0) {
                                                    velY = -GameData.launchSpeeds[GameData.launchSpeeds.length - 1];
                                                }
                                            }
                                        }
                                    }
                                    if (parent == null || parent.removed
                                            || parent.screenY >= screenY - 5120) {
                                        velX = 0;
                                        velY = -GameData.launchSpeeds[GameData.launchSpeeds.length - 1];
                                    }
                                    // While timer is below the last index, velY follows the
                                    // negated launchSpeeds ramp and overrides any steering set
                                    // above.
                                    if (timer < GameData.launchSpeeds.length - 1)
                                        velY = -GameData.launchSpeeds[timer];
                                    screenX += velX;
                                    screenY += velY;
                                    timer++;
                                } else {
                                    // First mode-3 call. It picks the first grid unit that meets
                                    // all of these: alive or maxHealth > 0, aggressive, lane at
                                    // most the player's, more than 5120 above, and within 15360
                                    // horizontally. The break keeps the first match in grid order.
                                    screenY += 1536;
                                    velX = 0;
                                    parent = null;
                                    for (int i = GameCanvas.firstActive; i < GameCanvas.enemyEnd; ++i) {
                                        cursor = GameCanvas.actors[GameCanvas.activeIndices[i]];
                                        if (cursor.lane <= GameCanvas.playerActor.lane && (cursor.health > 0
                                                || cursor.maxHealth > 0)) {
                                            if (cursor.aggressive && (cursor.screenY < screenY - 5120)) {
                                                if (Math.abs(cursor.screenX - screenX) <= 15360) {
                                                    parent = cursor;
                                                    computeStep(-velY, parent.group);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    scanActors(1137, 16, 0);
                                    // Stored so later calls can tell whether the parent's slot was
                                    // reused.
                                    if (parent != null)
                                        lastTargetId = parent.slot;
                                }
                            } else {
                                if (spawnCode == 3328 || spawnCode == 512) {
                                    if (this.actionType == 31) {
                                        if (parent.health <= 0)
                                            this.removed = true;
                                        // parentOffsetX and parentOffsetY act as the offset from the
                                        // parent's position.
                                        screenX = parent.screenX + this.parentOffsetX;
                                        screenY = parent.screenY + this.parentOffsetY;
                                        updateBounds();
                                        if (animFinished)
                                            this.removed = true;
                                    } else {
                                        if (this.actionType == 55) {
                                            updateBounds();
                                            if (parent.health <= 0)
                                                this.removed = true;
                                            if (animFinished)
                                                this.removed = true;
                                        } else {
                                            if (!animFinished) {
                                                if (animFrame == 7) {
                                                    attackPattern = 37;
                                                    runAttackPattern(2560, true);
                                                }
                                            } else
                                                this.removed = true;
                                        }
                                    }
                                } else {
                                    if (spawnCode == 1024) {
                                        if (timer++ == 1)
                                            this.removed = true;
                                    }
                                }
                            }
                        }
                    }
                }
                if (actionType == 39) {
                    attackPattern = 70;
                    keepAim = true;
                    spawnByCode(1024);
                } else if (actionType == 41) {
                    attackPattern = 78;
                    keepAim = true;
                    spawnByCode(1024);
                }
                // initialized is set only after this point, so every branch above sees false on
                // the first call.
                setCameraRelative(true);
                initialized = true;
                // Shots whose spawnCode has a zero low byte hit the player and the allies. Any other
                // code damages the units in the active list below. Removed actors and spawnCode 1280
                // never collide.
                if ((spawnCode & 255) == 0) {
                    if (removed)
                        return;
                    if (spawnCode == 1280)
                        return;
                    if (GameCanvas.scrollRow > 0) {
                        if (overlaps(group, GameCanvas.allyIndexA)) {
                            GameCanvas.actors[GameCanvas.allyIndexA].takeDamage(0);
                            removed = true;
                        }
                        if (overlaps(group, GameCanvas.allyIndexB)) {
                            GameCanvas.actors[GameCanvas.allyIndexB].takeDamage(0);
                            removed = true;
                        }
                    }
                    // Shots with spawnCode 3328 or 512 survive touching the player. Damage needs the player's
                    // wasHit and carrying clear, levelJustLoaded clear, and shieldCounter at or below 0.
                    if (!removed && overlaps(group, GameCanvas.playerIndex)) {
                        if (spawnCode != 3328 && spawnCode != 512)
                            removed = true;
                        if (!GameCanvas.playerActor.wasHit && !levelJustLoaded && shieldCounter <= 0
                                && !GameCanvas.playerActor.carrying) {
                            GameCanvas.playerActor.takeDamage(10);
                            adjustWeaponLevel(-2);
                            return;
                        }
                    }
                    return;
                }
                // damage every vulnerable unit in the collision grid that this actor touches
                for (int i = GameCanvas.firstActive; i < GameCanvas.activeEnd; ++i) {
                    cursor = GameCanvas.actors[GameCanvas.activeIndices[i]];
                    if ((cursor.health > 0 || cursor.maxHealth > 0) && cursor.aggressive
                            && overlaps(group, GameCanvas.activeIndices[i])) {
                        if (spawnCode != 21) {
                            // A positive params[9] overrides the table damage; otherwise
                            // damageTable is indexed by spawnCode - 1. nextInt() can be negative, but
                            // % 3 still gives 0 for about one value in three.
                            cursor.takeDamage(params[9] > 0 ? params[9] : GameData.damageTable[spawnCode - 1]);
                            if (GameCanvas.random.nextInt() % 3 == 0)
                                spawnByCode(-2147483640);
                        } else if (lane == cursor.lane) {
                            cursor.takeDamage(GameData.damageTable[spawnCode - 1]);
                            shieldCounter = 0;
                            removed = true;
                        }
                        // The loop keeps going after removed is set, so one non-21 actor can
                        // damage several overlapping units in the same call.
                        if (spawnCode != 21)
                            removed = true;
                    }
                }
                // Shots other than spawnCode 21 that touch a solid tile spawn an effect and then fall
                // through to the removal at the end of the method.
                if (spawnCode == 21 || !touchesSolid(posX, posY, 0))
                    return;
                spawnByCode(-2147483639);
            } else {
                return;
            }
        } else if (this.spawnCode != -2147483640 && this.spawnCode != -2147483639) {
            // Held 512 above the player. While the condition holds, each call appends playerIndex +
            // 1 to GameCanvas.laneRedraws on the player's lane.
            if (this.spawnCode == -2147483644) {
                setAction(17);
                if (!GameCanvas.playerActor.carrying && GameCanvas.playerActor.health > 0 && !bossEntering
                        && (GameCanvas.autoFire & !autoFireBlocked ? !attackCycleIdle : isKeyHeld(8208))) {
                    lane = GameCanvas.playerActor.lane;
                    GameCanvas.laneRedraws[lane][GameCanvas.laneRedrawCounts[lane]++] = GameCanvas.playerIndex + 1;
                }
                screenX = GameCanvas.playerActor.screenX;
                screenY = GameCanvas.playerActor.screenY - 512;
                return;
            }
            if (this.spawnCode != -2147483616)
                return;
            screenX = parent.screenX;
            screenY = parent.screenY - 512;
            setAction(24);
            // Kept only while beamActive is off, the parent is alive and aiMode is 8.
            // Otherwise it falls to the removal below.
            if (!beamActive && parent.health > 0 && aiMode == 8)
                return;
        } else if (!animFinished) {
            return;
        }
        this.removed = true;
    }

    /**
     * Copies both coordinate pairs even when the parent is removed. The return value lets callers
     * drop themselves in the same call.
     */
    private boolean syncWithParent() {
        screenX = parent.screenX;
        screenY = parent.screenY;
        posX = parent.posX;
        posY = parent.posY;
        return parent.removed;
    }

    /**
     * Kind 18 is the multi-part boss. The level object is the body (bossIndex), and its parts are
     * clones of the same kind with the body as parent (spawnChild), so the index the canvas
     * recorded for a part picks its body. bossPartC and bossPartD have no code of their own.
     */
    private void updateMultiPartBoss() {
        if (group == GameCanvas.bossIndex) {
            updateBossBody();
        } else if (group == GameCanvas.bossPartA) {
            runLeftSpawner();
        } else if (group == GameCanvas.bossPartB) {
            runRightSpawner();
        } else if (group == GameCanvas.leftPartIndex) {
            runLeftSequence();
        } else if (group == GameCanvas.rightPartIndex) {
            runRightSequence();
        }
    }

    private void updateBossBody() {
        // Only the body is aggressive from stage 3 on. The right spawner is aggressive only in
        // stage 1 and the left only in stage 2, and each death advances the stage.
        aggressive = bossStage >= 3;
        int anim = this.actionType;
        if (pathId != -1) {
            advance(false);
            // Once grabbed, the body, all six parts and the fight end in the same call.
            if (pathDone) {
                removed = true;
                GameCanvas.actors[GameCanvas.bossPartA].removed = true;
                GameCanvas.actors[GameCanvas.bossPartB].removed = true;
                GameCanvas.actors[GameCanvas.bossPartC].removed = true;
                GameCanvas.actors[GameCanvas.bossPartD].removed = true;
                GameCanvas.actors[GameCanvas.leftPartIndex].removed = true;
                GameCanvas.actors[GameCanvas.rightPartIndex].removed = true;
                resetBossState();
            }
        } else {
            if (bossStage < 4) {
                if (kickVelocity == 0) {
                    // patrol inside the current range, following the player once close
                    swayMinX = 12288;
                    swayMaxX = 49152;
                    if (bossStage == 2) {
                        swayMinX = 49152;
                        swayMaxX = 61440;
                        swayAnchorX = (swayMinX + swayMaxX) / 2;
                        finishing = false;
                        swayTracking = true;
                    } else {
                        if (bossStage == 1) {
                            swayMinX = 0;
                            swayMaxX = 12288;
                            swayAnchorX = (swayMinX + swayMaxX) / 2;
                            finishing = false;
                            swayTracking = true;
                        } else {
                            if ((isKeyHeld(4100) || isKeyHeld(16392)) && GameCanvas.coinCount != lastCoinCount
                                    && (screenX > swayMinX || screenX < swayMaxX)) {
                                finishing = true;
                                lastCoinCount = GameCanvas.coinCount;
                                finishing = false;
                            }
                        }
                    }
                    if (finishing) {
                        if (isKeyHeld(37380))
                            screenX += 1024;
                        else
                            screenX -= 1024;
                        if (screenX < swayMinX || screenX > swayMaxX) {
                            finishing = false;
                            swayTracking = false;
                        }
                    }
                    // Tracking starts within 10240 of the player, anchored at the current x. The
                    // first step points away from the player.
                    if (!swayTracking && Math.abs(screenX - GameCanvas.playerActor.screenX) < 10240) {
                        swayTracking = true;
                        swayAnchorX = screenX;
                        sweepDirX = screenX - GameCanvas.playerActor.screenX <= 0 ? -1 : 1;
                    }
                    if (swayTracking) {
                        // Direction flips when the body is more than 12800 from the anchor, and it
                        // is forced back inside the range. Each step is 512.
                        if (Math.abs(screenX - swayAnchorX) > 12800)
                            sweepDirX = -sweepDirX;
                        if (screenX < swayMinX)
                            sweepDirX = 1;
                        else {
                            if (screenX > swayMaxX)
                                sweepDirX = -1;
                        }
                        screenX += sweepDirX * 512;
                        // Stages 1 and 2 never leave tracking here.
                        if ((Math.abs(swayAnchorX - GameCanvas.playerActor.screenX) > 10240)) {
                            if (bossStage != 2 && bossStage != 1)
                                swayTracking = false;
                        }
                    } else {
                        if (screenX - GameCanvas.playerActor.screenX < 0)
                            screenX += 512;
                        else
                            screenX -= 512;
                    }
                } else {
                    // Spawners set kickVelocity to ±15, which steps 15, 12, 9, 6, 3 down to 0. That
                    // moves the body 45 << 8 = 11520 before patrol resumes.
                    screenX += kickVelocity << 8;
                    kickVelocity = kickVelocity > 0 ? kickVelocity - 3 : kickVelocity + 3;
                }
                setCameraRelative(true);
            }
        }
        if (bossStage < 4) {
            // This runs every 50 counts, starting at 0. Stage 0 resets lastIndexA/B unless already
            // -2 and advances once both are -2. Stage 1 starts runRightSequence through
            // rightSequenceStep, and stage 2 starts runLeftSequence through leftSequenceStep.
            if (bossTicks % 50 == 0) {
                switch (bossStage) {
                    case 0:
                        if (lastIndexA != -2)
                            lastIndexA = 0;
                        if (lastIndexB != -2)
                            lastIndexB = 0;
                        if (lastIndexA == -2 && lastIndexB == -2)
                            bossStage = 1;
                        break;
                    case 1:
                        rightSequenceStep = 0;
                        break;
                    case 2:
                        leftSequenceStep = 0;
                        break;
                    default:
                        break;
                }
            }
            bossTicks++;
        }
        if (health > 0) {
            if (bossStage == 3)
                bossStage = 4;
            if (bossStage < 4)
                anim = 0;
            else {
                // From stage 4 on, the 50-count block is skipped, so bossTicks advances only
                // here, spawning two actors every 70 counts.
                if (bossTicks++ % 70 == 0) {
                    GameCanvas.spawnActorById(params[1]);
                    GameCanvas.spawnActorById(params[2]);
                }
                // Horizontal pass: lockedTargetX latches to the player's x once. The body then slides
                // 512 per call and snaps when within 512, and alignedWithTarget starts the vertical pass.
                if (horizontalPass) {
                    if (alignedWithTarget) {
                        lockedTargetX = GameCanvas.playerActor.screenX;
                        alignedWithTarget = false;
                    } else {
                        if (screenX <= lockedTargetX - 512) {
                            screenX += 512;
                            sweepDirX = 1;
                        } else {
                            if (screenX >= lockedTargetX + 512) {
                                screenX -= 512;
                                sweepDirX = -1;
                            }
                        }
                        if (screenX > lockedTargetX - 512 && screenX < lockedTargetX + 512) {
                            screenX = lockedTargetX;
                            alignedWithTarget = true;
                        }
                    }
                }
                if (alignedWithTarget) {
                    if (horizontalPass) {
                        // Vertical pass: lockedTargetY is raised to 51200 if lower, with diveReturnY
                        // set to 15360. screenY grows 2560 per call until past it, then shrinks 1280
                        // per call until reaching diveReturnY, which re-arms the horizontal pass.
                        // Meanwhile x bounces 256 per call between 12288 and 49152.
                        if (lockedTargetY < 51200) {
                            lockedTargetY = 51200;
                            diveReturnY = 15360;
                        }
                        horizontalPass = false;
                    } else {
                        if (screenY <= lockedTargetY)
                            screenY += 2560;
                        else {
                            screenY -= 1280;
                            lockedTargetY = diveReturnY;
                        }
                        if (screenY <= diveReturnY)
                            horizontalPass = true;
                        if (screenX < 12288)
                            sweepDirX = 1;
                        if (screenX > 49152)
                            sweepDirX = -1;
                        screenX += sweepDirX * 256;
                    }
                }
                setCameraRelative(true);
                // Keeps anim 1 from the death latch while actionType is 1 and its clip has not
                // finished.
                if (this.actionType != 1 || animFinished)
                    anim = 2;
            }
            updateHitFlash();
        } else {
            this.flashing = false;
            // bodyDeathPending is static, so this advances the stage only once however many calls see
            // health at 0.
            if (bodyDeathPending) {
                bodyDeathPending = false;
                bossStage++;
                anim = 1;
            }
            if (pathId != -1)
                bossStage = 5;
            // bossCountdown starts at 30. The setup block runs on the first call, and the end block
            // (recordStat, removal, resetBossState) runs on the 31st, when it reaches 0.
            if (bossStage == 5) {
                anim = 3;
                if (bossCountdown == 30) {
                    GameCanvas.shakeTimer = 10;
                    spawnByCode(983040);
                    clearBulletsAndDamageAll(20);
                    if (pathId == -1) {
                        GameCanvas.bossFightActive = false;
                        GameCanvas.levelEnding = true;
                    }
                    GameCanvas.playSound(11);
                    GameCanvas.actors[GameCanvas.bossIndex].lane = GameCanvas.playerActor.lane - 1;
                    GameCanvas.actors[GameCanvas.bossPartA].lane = GameCanvas.playerActor.lane - 1;
                    GameCanvas.actors[GameCanvas.bossPartB].lane = GameCanvas.playerActor.lane - 1;
                    GameCanvas.actors[GameCanvas.bossPartA].removed = true;
                    GameCanvas.actors[GameCanvas.bossPartB].removed = true;
                    GameCanvas.actors[GameCanvas.bossPartC].removed = true;
                    GameCanvas.actors[GameCanvas.bossPartD].removed = true;
                }
                if (bossCountdown <= 0) {
                    recordStat(0);
                    removed = true;
                    loopEndPending = true;
                    resetBossState();
                }
                if (pathId != -1 && bossCountdown % 3 == 0) {
                    spawnByCode(301989888);
                    newActor.pathId = 87 + GameCanvas.randomRange(0, 1);
                    newActor.airborne = true;
                    spawnByCode(301989888);
                    newActor.pathId = 89 + GameCanvas.randomRange(-1, 1);
                    newActor.airborne = true;
                    spawnByCode(301989888);
                    newActor.pathId = 92 + GameCanvas.randomRange(0, 1);
                    newActor.airborne = true;
                }
                bossCountdown--;
            }
            // Reaching stage 4 here refills health to 150% of the level's healthTable entry
            // (40 becomes 60) and moves on to stage 5.
            if (bossStage == 4) {
                health = 150 * GameData.healthTable[GameCanvas.levelIndex] / 100;
                bossStage++;
            }
            setCameraRelative(true);
        }
        setAction(anim);
    }

    private void runLeftSpawner() {
        aggressive = bossStage == 2;
        int anim = 0;
        if (syncWithParent()) {
            removed = true;
            return;
        }
        if (health > 0) {
            anim = 4;
            updateHitFlash();
        } else {
            this.flashing = false;
            // leftSpawnerDeathPending limits the death handling to one call. That call advances the stage, sets
            // the left part to anim 27 with health 40, kicks the body +15 and spawns two
            // actors.
            if (leftSpawnerDeathPending) {
                leftSpawnerDeathPending = false;
                bossStage++;
                spawnByCode(786432);
                recordStat(0);
                GameCanvas.actors[GameCanvas.leftPartIndex].setAction(27);
                GameCanvas.actors[GameCanvas.leftPartIndex].health = 40;
                kickVelocity = 15;
                GameCanvas.spawnActorById(params[1]);
                GameCanvas.spawnActorById(params[2]);
            }
            anim = 5;
        }
        setAction(anim);
        GameCanvas.actors[GameCanvas.leftPartIndex].flashing = this.flashing;
    }

    private void runRightSpawner() {
        aggressive = bossStage == 1;
        int anim = 0;
        if (syncWithParent()) {
            removed = true;
            return;
        }
        if (health > 0) {
            anim = 6;
            updateHitFlash();
        } else {
            this.flashing = false;
            if (rightSpawnerDeathPending) {
                rightSpawnerDeathPending = false;
                bossStage++;
                spawnByCode(851968);
                recordStat(0);
                GameCanvas.actors[GameCanvas.rightPartIndex].setAction(28);
                // Multiplying before dividing keeps the scaling exact: healthTable 150 gives 60,
                // and 75 gives 30.
                GameCanvas.actors[GameCanvas.rightPartIndex].health = 40 * GameData.healthTable[GameCanvas.levelIndex] / 100;
                kickVelocity = -15;
                GameCanvas.spawnActorById(params[1]);
                GameCanvas.spawnActorById(params[2]);
            }
            anim = 7;
        }
        setAction(anim);
        GameCanvas.actors[GameCanvas.rightPartIndex].flashing = this.flashing;
    }

    /**
     * leftSequenceStep runs -1 (idle), then 0 (requested by updateBossBody), then 1 (anim 9 playing),
     * then 2 (anim 10 through runAttackPattern, once anim 9 has finished). It then returns to -1
     * with anim 11, and anim 8 follows once anim 11 has finished.
     */
    private void runLeftSequence() {
        if (syncWithParent()) {
            removed = true;
            return;
        }
        if (leftSequenceStep == 0) {
            setAction(9);
            leftSequenceStep = 1;
        }
        if (actionType == 9 && animFinished) {
            leftSequenceStep = 2;
            setAction(10);
            attackPattern = 8;
            // counter1 and attackStep are cleared before runAttackPattern. The phase ends on the first call
            // that leaves attackStep at 0 after runAttackPattern.
            counter1 = 0;
            attackStep = 0;
        }
        if (leftSequenceStep == 2) {
            runAttackPattern(2560, false);
            if (attackStep == 0) {
                leftSequenceStep = -1;
                setAction(11);
            }
        } else {
            if (actionType == 11) {
                if (animFinished) {
                    setAction(8);
                }
            }
        }
    }

    /**
     * Mirrors runLeftSequence, driven by rightSequenceStep with animations 13, 14, 15, 12 and
     * attack pattern 7.
     */
    private void runRightSequence() {
        if (syncWithParent()) {
            removed = true;
            return;
        }
        if (rightSequenceStep == 0) {
            setAction(13);
            rightSequenceStep = 1;
        }
        if (actionType == 13 && animFinished) {
            rightSequenceStep = 2;
            setAction(14);
            attackPattern = 7;
            counter1 = 0;
            attackStep = 0;
        }
        if (rightSequenceStep == 2) {
            runAttackPattern(2560, false);
            if (attackStep == 0) {
                rightSequenceStep = -1;
                setAction(15);
            }
        } else {
            if (actionType == 15) {
                if (animFinished) {
                    setAction(12);
                }
            }
        }
    }

	private void updateStateMachine() {
		if (!initialized) {
			initialized = true;
			aggressive = false;
			phase = 0;
			if (actionType == 0) {
				partIndex = 0;
				// Scales the base health by a difficulty percentage. For example, params[1]=200 with
				// a scale of 150 gives a respawnHealth of 300.
				respawnHealth = (params[1] * GameData.partHealthScale[GameCanvas.difficulty]) / 100;
			} else if (actionType == 10) {
				partIndex = 1;
			} else if (actionType == 5) {
				partIndex = 2;
			} else if (actionType == 15) {
				partIndex = 3;
			}
		}
		// Stays pinned to the parent, offset by whole units. For example, params[5]=3 adds 0x300.
		screenX = parent.screenX + (params[5] << 8);
		screenY = parent.screenY + (params[6] << 8);
		setCameraRelative(true);
		lastX = screenX;
		if (removed) {
			return;
		}
		// The phase != 4 test makes this run once per depletion rather than on every frame while
		// health stays at or below zero.
		if (health <= 0 && phase != 4) {
			phase = 4;
			aggressive = false;
			setAction(partDeathActions[partIndex]);
			if (partIndex == 0) {
				// partDeathCount counts completed cycles. On the third cycle (value 2) the parent goes
				// to phase 3, which the respawn test below (parent.phase != 3) uses to block it.
				if (partDeathCount == 2) {
					parent.phase = 3;
				} else {
					parent.phase = 4;
				}
				parent.airborne = true;
				activePart = -1;
				spawnByCode(0x20000);
				partDeathCount++;
			} else {
				spawnByCode(0x10000);
			}
		}
		switch (phase) {
			default:
			break;
			case 0:
			if ((partIndex == activePart || (activePart == 2 && partIndex == 3))
			        && (activePart != 1
			                || (group != bonusIndex2 && group != hitCount)
			                || parent.phase == 7)) {
				setAction(PART_OPEN_ACTIONS[partIndex]);
			}
			if (actionType == PART_OPEN_ACTIONS[partIndex] && animFinished) {
				phase = 1;
				counter1 = 0;
				attackStep = 0;
				aggressive = true;
				setAction(partAttackActions[partIndex]);
				if (partIndex == 2 || partIndex == 3) {
					for (int i = 0; i < 4; i++) {
						historyX[i] = 0;
						historyY[i] = 0;
					}
					volleyShots = 0;
					volleyShotIndex = 0;
				} else if (partIndex == 1) {
					levelStarted = !levelStarted;
					if (levelStarted) {
						counter1 = 20;
					}
				}
			}
			break;
			case 1:
			runAttackPattern(partIndex == 0 ? 3328 : 2560, false);
			if (counter1 == attackDelay - 1) {
				phase = 3;
				if (partIndex == 2 || partIndex == 3) {
					volleyActive = true;
					volleyShots += 3;
				}
			}
			break;
			case 2:
			setAction(partCloseActions[partIndex]);
			if (animFinished) {
				phase = 0;
				setAction(partRestActions[partIndex]);
			}
			break;
			case 3:
			if (partIndex >= 0) {
				phase = 2;
			}
			break;
			case 4:
			// The comparison uses the value before the increment, so the wait ends only once timer
			// has already passed the low byte of params[4].
			if (timer++ > (params[4] & 0xff)) {
				if (partIndex == 1) {
					if (group == bonusIndex2) {
						bonusIndex2 = -1;
					}
					if (group == hitCount) {
						hitCount = -1;
					}
				}
				if (partIndex == 0 && parent.phase != 3) {
					// Each respawn raises respawnHealth by 40% with integer truncation: 100, then
					// 140, then 196.
					respawnHealth = (respawnHealth * 14) / 10;
					health = respawnHealth;
					timer = 0;
					phase = 0;
					parent.phase = 5;
					parent.airborne = false;
					aggressive = true;
					startFrameF = partDeathCount;
					// Later cycles get extra health of partDeathCount*50, scaled by difficulty. For
					// example, partDeathCount=2 at a scale of 100 adds 100.
					health += partDeathCount * 50 * GameData.partHealthScale[GameCanvas.difficulty] / 100;
					maxHealth = health;
					setAction(partRestActions[partIndex]);
				}
			}
			break;
		}
		if (parent.phase == 5) {
			flashing = false;
			return;
		}
		updateHitFlash();
	}

	private void updateBanner() {
		if (timer++ == 0) {
			// lastX is reused here as a countdown that starts at 88 and drops by 10 each frame.
			lastX = 88;
		}
		// spawnCode 0x80000030 always lives 15 frames. Any other code uses the low byte of
		// params[3].
		if (spawnCode == 0x80000030 ? timer > 15 : timer > (params[3] & 0xff)) {
			removed = true;
		}
		lastX -= 10;
		setCameraRelative(true);
	}

	/**
	 * The jitter restarts from the saved lastX/lastY, so it does not accumulate. The remainder
	 * can be negative, so range 2 gives -1..1 whole units per axis.
	 */
	private void scatter(int range) {
		screenX = lastX;
		screenY = lastY;
		screenX += (GameCanvas.random.nextInt() % range) << 8;
		screenY += (GameCanvas.random.nextInt() % range) << 8;
		setCameraRelative(true);
	}

	private void updateGrabbing() {
		// A grabTimer of 0 ends the grab. 101 is the start value set by the 0x07000000 pickup.
		if (GameCanvas.grabTimer == 0) {
			if (phase == -1) {
				parent = GameCanvas.playerActor;
				return;
			}
			pathDone = false;
			params[GameData.pathParam[kind]] = 0x71;
			startPath(params[GameData.pathParam[kind]]);
			attackPattern = -1;
			phase = 2;
			lane = 6;
			timer = 0;
		} else if (GameCanvas.grabTimer == 101) {
			if (!marked) {
				GameCanvas.grabTimer--;
				screenX = GameCanvas.playerActor.screenX + 0xf000;
			} else {
				screenX = GameCanvas.playerActor.screenX - 0xf000;
			}
			screenY = GameCanvas.playerActor.screenY;
			pathDone = false;
			phase = 0;
			params[GameData.pathParam[kind]] = 0x70;
			startPath(params[GameData.pathParam[kind]]);
			lane = params[GameData.laneParam[kind]];
			attackPattern = -1;
			return;
		}
		switch (phase) {
			case 0:
			parentLastX = parent.screenX;
			parentLastY = parent.screenY;
			phase = 1;
			break;
			case 1:
			if (!pathDone) {
				advance(true);
			} else {
				phase = 3;
				leftGrabOffsetX = -0x1e00;
				rightGrabOffsetX = 0x1e00;
				lane = GameCanvas.playerActor.lane;
				attackPattern = GameData.playerAttackPatterns[GameCanvas.craftIndex][0];
				attackDelay = GameData.playerAttackDelay[GameCanvas.craftIndex];
				counter1 = 0;
				attackStep = 0;
				pathDone = false;
			}
			break;
			case 2:
			if (!pathDone) {
				advance(false);
			} else {
				params[GameData.pathParam[kind]] = 0x70;
				pathId = params[GameData.pathParam[kind]];
				phase = -1;
				lane = -1;
				pathDone = false;
			}
			break;
			case 3:
			// The offset from the player grows by 0x200 per frame until it reaches 0x1e00 on the
			// side given by marked.
			if (marked && leftGrabOffsetX > -0x1e00) {
				leftGrabOffsetX -= 0x200;
			} else if (!marked && rightGrabOffsetX < 0x1e00) {
				rightGrabOffsetX += 0x200;
			}
			if (wasHit) {
				phase = 4;
			}
			break;
			case 4:
			if (marked && leftGrabOffsetX > -0x1e00) {
				leftGrabOffsetX -= 0x200;
			} else if (!marked && rightGrabOffsetX < 0x1e00) {
				rightGrabOffsetX += 0x200;
			}
			if (animFinished) {
				phase = 3;
				wasHit = false;
			}
			break;
			case 5:
			if (animFinished) {
				phase = 3;
			}
			break;
		}
		if ((phase >= 3) && (phase <= 5)) {
			screenX = (marked ? leftGrabOffsetX : rightGrabOffsetX) + GameCanvas.playerActor.screenX;
			screenY = GameCanvas.playerActor.screenY + 0x1000;
			if (!marked) {
				// The grab only runs out while not marked.
				GameCanvas.grabTimer--;
			}
			setCameraRelative(true);
			// If the new spot is blocked, the player is shifted back by the same amount, this
			// actor returns to the last position, and the offset shrinks toward 0xa00.
			if (touchesSolid(posX, this.posY, 0)) {
				phase = 5;
				GameCanvas.playerActor.screenX += lastX - screenX;
				GameCanvas.playerActor.screenY += lastY - screenY;
				screenX = lastX;
				screenY = lastY;
				if (marked && leftGrabOffsetX < -0xa00) {
					leftGrabOffsetX += 0x200;
				} else if (!marked && rightGrabOffsetX > 0xa00) {
					rightGrabOffsetX -= 0x200;
				}
			}
		}
		if (phase != -1) {
			if (marked) {
				// This appends to the lane's buffer and bumps its count, so lane must be a valid
				// buffer index whenever phase is not -1.
				GameCanvas.laneRedraws[lane][GameCanvas.laneRedrawCounts[lane]++] = GameCanvas.layoutD;
			} else {
				GameCanvas.laneRedraws[lane][GameCanvas.laneRedrawCounts[lane]++] = GameCanvas.explosionCount;
			}
		}
		setCameraRelative(true);
		if (lane == GameCanvas.playerActor.lane
		        && !GameCanvas.playerActor.carrying
		        && GameCanvas.activeAttacker == null
		        && phase > 2
		        && (GameCanvas.autoFire || playerFiring)) {
			runAttackPattern(shotPatternBase, false);
		}
		if (phase < 2) {
			// Toggling makes flashing true on every other frame.
			flashing = !flashing;
		} else {
			flashing = false;
		}
		scanActors(0xc5, 66, 1);
		// These fields hold the last accepted position. The blocked-step revert above and scatter
		// both read them back.
		lastX = screenX;
		lastY = screenY;
	}

	private void updateItemOrEffect() {
		if ((spawnCode & 0x7f000000) != 0) {
			if (spawnCode == 0x09000000) {
				weaponDropArmed = false;
			}
			if (!carrying) {
				screenX += velX;
				screenY += velY;
				setCameraRelative(true);
				// This is the third uncarried frame, because timer is compared before it is
				// incremented.
				if (timer++ == 2) {
					GameCanvas.playSound(19);
					removed = true;
					return;
				}
			} else {
				advance(false);
				if (touchesSolid(posX, this.posY, 1)) {
					findFreeSpot(2);
				}
				// Pickups only apply while the player still has health.
				if (overlaps(group, GameCanvas.playerIndex) && GameCanvas.playerActor.health > 0) {
					timer = 0;
					switch (spawnCode) {
						case 0x08000000:
						GameCanvas.grabTimer = 0;
						GameCanvas.grabCooldown = 300;
						GameCanvas.playSound(14);
						removed = true;
						break;
						case 0x09000000:
						adjustWeaponLevel(1);
						GameCanvas.playerActor.spawnByCode(0x180000);
						GameCanvas.playSound(14);
						removed = true;
						break;
						case 0x07000000:
						GameCanvas.grabCooldown = 0;
						GameCanvas.grabTimer = 101;
						GameCanvas.playSound(14);
						removed = true;
						break;
						case 0x06000000:
						// Power stops at 5. Further pickups count as items instead.
						if (GameCanvas.powerLevel < 5) {
							GameCanvas.powerLevel++;
							GameCanvas.playerActor.spawnByCode(0x1f0000);
							GameCanvas.playSound(16);
						} else {
							recordStat(2);
							GameCanvas.playerActor.spawnByCode(0x210000);
							GameCanvas.playSound(14);
						}
						removed = true;
						break;
						case 0x0a000000:
						spawnByCode(0x15);
						shieldCounter = 100;
						newActor.attached = true;
						removed = true;
						GameCanvas.playSound(14);
						break;
						// This pickup is not removed here. It moves a third of the gap per frame,
						// and after three moves (timer 0, 1 and 2) it reaches the player's
						// position at pickup. For example, a gap of 0x3000 gives 0x1000 per frame.
						case 0x12000000:
						recordStat(3);
						velX = (GameCanvas.playerActor.screenX - screenX) / 3;
						velY = (GameCanvas.playerActor.screenY - screenY) / 3;
						GameCanvas.playerActor.spawnByCode(0x180000);
						GameCanvas.playSound(19);
						break;
						case 0x24000000:
						case 0x25000000:
						case 0x26000000:
						recordStat(2);
						removed = true;
						GameCanvas.objectFlags[slot] |= 8;
						int effect = 0x270000;
						if (spawnCode == 0x25000000) {
							effect = 0x280000;
						} else if (spawnCode == 0x26000000) {
							effect = 0x290000;
						}
						spawnByCode(effect);
						newActor.drawFlags = drawFlags;
						break;
					}
					carrying = false;
					return;
				}
			}
		} else if ((spawnCode & 0xff0000) != 0) {
			if (spawnCode == 0x160000) {
				if (!animFinished) {
					screenX += dragX;
					screenY += dragY;
					setCameraRelative(true);
					return;
				}
				lane = 1;
				kind = 0x1b;
				int rnd = GameCanvas.random.nextInt();
				setAction((rnd > 0 ? rnd : -rnd) % 6);
				screenY += 0x5a00;
				setCameraRelative(true);
				// levelStarted is toggled as a flag, so only every other finished clip continues past
				// this point.
				if (levelStarted) {
					levelStarted = false;
					return;
				}
			} else if (spawnCode == 0x230000) {
				if (animFinished) {
					removed = true;
					return;
				}
				screenX = lastX;
				screenY = lastY;
				setCameraRelative(true);
				if (animFrame == 7) {
					clearBulletsAndDamageAll(5);
				}
			} else if (spawnCode == 0x220000) {
				if (animFinished) {
					removed = true;
					return;
				}
			} else if (spawnCode == 0x180000
			        || spawnCode == 0x190000
			        || spawnCode == 0x1f0000
			        || spawnCode == 0x200000
			        || spawnCode == 0x210000) {
				if (animFinished) {
					removed = true;
				}
				screenX = GameCanvas.playerActor.screenX;
				screenY = GameCanvas.playerActor.screenY;
				setCameraRelative(true);
				return;
			} else if (spawnCode == 0x270000 || spawnCode == 0x280000 || spawnCode == 0x290000) {
				if (animFinished) {
					removed = true;
				}
				setCameraRelative(false);
				return;
			} else if (spawnCode == 0x3d0000) {
				if (animFinished) {
					removed = true;
				}
				if (overlaps(group, GameCanvas.playerIndex) && GameCanvas.playerActor.health > 0) {
					GameCanvas.playerActor.takeDamage(999);
				}
				setCameraRelative(true);
				return;
			} else if (animFinished) {
				removed = true;
				return;
			} else if (spawnCode != 0x40000 && spawnCode != 0x10000 && parent != null && parent.kind == 0xb) {
				parent.scatter(2);
				screenX = parent.lastX;
				screenY = parent.lastY;
			}
		}
	}

	private void updateDestructible() {
		setCameraRelative(false);
		// Counts down to removal. From the 6 that a dying neighbour sets below, the actor is
		// removed on the fifth call. A negative timer keeps falling until another actor resets it.
		if (kind == 0x10 && actionType == 1) {
			timer--;
			if (timer == 1) {
				removed = true;
				spawnByCode(0x20000);
				recordStat(0);
			}
			return;
		}
		if (kind == 35) {
			if (actionType == 24 || actionType == 26) {
				// Only actors from levelSlotCount onward are checked.
				for (int i = GameCanvas.levelSlotCount; i < GameCanvas.actors.length; i++) {
					if (GameCanvas.actors[i].kind == 9 && (GameCanvas.actors[i].spawnCode & 0xffff) != 0) {
						if (overlaps(group, i)) {
							setAction(25);
							GameCanvas.objectFlags[slot] |= 8;
						}
					}
				}
				if (health <= 0 && aggressive) {
					setAction(25);
					GameCanvas.objectFlags[slot] |= 8;
				} else if (health >= 1) {
					// Any remaining health is pinned to 10.
					health = 10;
				}
				boolean touchesPlayer = overlaps(group, GameCanvas.playerIndex);
				if ((actionType == 24
				        && (touchesPlayer || overlaps(group, aiActorIndex)))) {
					// No damage is dealt while the player's wasHit or carrying flag is set, or while
					// levelJustLoaded is set.
					if (!GameCanvas.playerActor.wasHit && !levelJustLoaded && !GameCanvas.playerActor.carrying) {
						if (touchesPlayer) {
							GameCanvas.playerActor.takeDamage(10);
						}
						adjustWeaponLevel(-2);
					}
					setAction(25);
					GameCanvas.objectFlags[slot] |= 8;
				}
				return;
			} else if (actionType == 25) {
				if (animFinished) {
					removed = true;
				}
				return;
			} else if (actionType == 4) {
				advance(false);
			}
		}
		if (health <= 0 && aggressive) {
			aggressive = false;
			if (kind == 16 && actionType == 2) {
				spawnByCode(0x130000);
			} else {
				spawnByCode(0x20000);
			}
			spawnByCode(0x1e0000);
			// A negative drop code means no drop. Otherwise the code moves into the top byte to
			// form an item spawn code such as 0x06000000.
			int paramIndex = kind == 45 ? 1 : 2;
			if (params[paramIndex] >= 0) {
				spawnByCode(params[paramIndex] << 24);
				newActor.startPath(0x3e9);
				newActor.direction = GameCanvas.random.nextInt() & 0x3;
			}
			recordStat(0);
			if (kind == 16) {
				if (actionType == 2) {
					setAction(0);
				} else {
					removed = true;
				}
				if (lastTargetId != -1
				        && GameCanvas.actors[lastTargetId].kind == 16
				        && GameCanvas.actors[lastTargetId].actionType == 1
				        && GameCanvas.actors[lastTargetId].timer < 0) {
					GameCanvas.actors[lastTargetId].timer = 6;
				}
			} else if (kind == 35) {
				if (actionType == 4) {
					setAction(5);
					GameCanvas.objectFlags[slot] |= 4;
				} else {
					removed = true;
				}
			} else {
				removed = true;
			}
		}
	}

	private void updatePathFollower() {
		int nextAction = advance(false);
		if (kind == 0x13) {
			if (spawnPending && !initialized) {
				initialized = true;
				// Picks a fixed drift of -2..2 whole units per axis, applied on every later frame.
				lastX = (GameCanvas.random.nextInt() % 3) << 8;
				lastY = (GameCanvas.random.nextInt() % 3) << 8;
			}
			screenX += lastX;
			screenY += lastY;
		} else if (kind == 0x1e || kind == 0x38 || kind == 0x3b) {
			if (kind == 0x1e && nextAction == 0xb) {
				spawnByCode(0x1b0000);
			} else {
				setAction(nextAction);
			}
			if (kind == 0x38 && (nextAction == 0xf || nextAction == 0x10)) {
				if (overlaps(group, GameCanvas.hitTable[aiActorIndex])
				        || overlaps(group, GameCanvas.hitTable[GameCanvas.playerIndex])) {
					setAction(0x10);
				} else {
					setAction(0xf);
				}
			}
			if (actionType == 15 || actionType == 16) {
				attached = true;
				if (pathDone) {
					startPath(pathId);
					posX = lastX;
					this.posY = lastY;
					setCameraRelative(false);
				}
			}
		} else if (kind == 0x28 && nextAction == 0xe) {
			spawnByCode(0x10000);
			removed = true;
		} else if (kind == 0x1b) {
			screenY -= scrollStepY;
			// Removal once screenY passes 0x15e00.
			if ((screenY - 0x1e00) > 0x14000) {
				removed = true;
			}
		}
		setCameraRelative(true);
	}

	private void updateFalling() {
		if (params[6] != 0) {
			attached = true;
		}
		if (pathId == -1) {
			posY += params[1] << 8;
		} else {
			setAction(advance(false));
		}
		setCameraRelative(loopWrapped && params[6] != 0);
		if (params[6] != 0) {
			// With params[6] set, the actor wraps back above the top after passing 0x14000.
			if (screenY > 0x14000) {
				screenY = -0x1e00;
			}
			setCameraRelative(true);
		}
	}

	private void updateChase() {
		if (health <= 0) {
			setAction(2);
			spawnByCode(0x30000);
			removed = true;
			aggressive = false;
			recordStat(0);
			scanActors(0x1c5, 2, 5);
			return;
		}
		if (!pathDone) {
			advance(false);
		} else {
			if (velY == 0) {// line up horizontally with the player, then drop
				// The step of 0x400 equals the width of the ±0x200 alignment window, so the actor
				// cannot jump past it.
				velX = screenX < GameCanvas.playerActor.screenX ? 0x400 : -0x400;
				screenX += velX;
				if (screenX >= (GameCanvas.playerActor.screenX - 0x200) && screenX <= (GameCanvas.playerActor.screenX + 0x200)) {
					velX = 0;
					velY = 0x800;
				}
			} else {
				screenY += velY;
			}
			setCameraRelative(true);
		}
		updateHitFlash();
	}

	private void updateCarrier() {
		if (health <= 0) {
			setCameraRelative(true);
			if (timer == 0) {
				flashing = false;
				aggressive = false;
				setAction(2);
				spawnByCode(0x1c0000);
				// params[4..7] hold the indices of up to four attached actors in their low 16
				// bits. -1 marks an empty slot. They are all released when this actor dies.
				if (params[9] >= 0) {
					spawnByCode(params[9] << 24);
					newActor.startPath(0x59);
				}
				for (int i = 0; i < 4; i++) {
					if (params[4 + i] != -1) {
						cursor = GameCanvas.actors[params[4 + i] & 0xffff];
						cursor.health = -1;
						params[4 + i] = -1;
						cursor.attached = false;
					}
				}
			}
			timer++;
			// The death sequence lasts 15 frames.
			if (timer >= 15) {
				removed = true;
				recordStat(0);
				return;
			}
			scanActors(0x1e1, 10, 5);
			return;
		}
		int nextAction = advance(false);
		if (nextAction == 2) {
			// Forces the death branch on the next frame.
			health = -1;
		} else {
			setAction(nextAction);
			updateHitFlash();
		}
		for (int i = 0; i < 4; i++) {
			if (params[4 + i] != -1) {
				cursor = GameCanvas.actors[params[4 + i] & 0xffff];
				if (!cursor.removed) {
					if (cursor.health <= 0) {
						params[4 + i] = -1;
						cursor.removed = true;
						cursor.attached = false;
					} else {
						cursor.attached = true;
						cursor.screenX = screenX + offsetsX[i];
						cursor.screenY = screenY + offsetsY[i];
					}
				}
			}
		}
	}

	private void takeDamage(int amount) {
		health -= amount;
		wasHit = true;
		// The 0x09000000 drop happens at most once until weaponDropArmed is set again. Touching that
		// item also clears the flag.
		if (kind != 5 && weaponDropArmed & health <= 0) {
			spawnByCode(0x09000000);
			newActor.startPath(0x3e9);
			weaponDropArmed = false;
		}
	}

	private void recordStat(int stat) {
		switch (stat) {
			case 0:
			GameCanvas.killCount++;
			GameCanvas.score += GameData.killScore[kind];
			break;
			case 2:
			GameCanvas.itemCount++;
			break;
			case 3:
			GameCanvas.bonusPickups++;
			GameCanvas.bonusStock++;
			// Stock is capped at 3, but bonusPickups keeps counting.
			if (GameCanvas.bonusStock > 3) {
				GameCanvas.bonusStock = 3;
			}
			break;
		}
	}

    /**
     * Spawns one actor chosen by the bit fields of code, then sets up newActor right after
     * allocateActor, and returns levelSlotCount. A nonzero low 16 bits spawns from entry attackEntry
     * of attack pattern attackPattern and needs attackPattern >= 0. Bits 16 to 23 give frame
     * code >> 16 (1769472 = 0x1B0000 is frame 27), and bits 24 to 30 give frame code >> 24.
     * Negative values are fixed codes with the sign bit set.
     */
    public final int spawnByCode(int code) {
        int i;
        if (code > 0) {
            if (((code & 0xffff) != 0) && (attackPattern >= 0)) {
                GameCanvas.allocateActor(group, code);
                newActor.setAction(GameCanvas.attackPatterns[attackPattern][attackEntry][0]);
                // Entry bytes 1 and 2 are pixel offsets from the spawner, shifted into position
                // units with 8 fractional bits.
                newActor.screenX = screenX + (GameCanvas.attackPatterns[attackPattern][attackEntry][1] << 8);
                newActor.screenY = screenY + (GameCanvas.attackPatterns[attackPattern][attackEntry][2] << 8);
                byte[] entryParams = new byte[newActor.params.length];
                // Entry bytes 3 to 12 become params 0 to 9 as signed bytes. params needs at least
                // 10 slots, and any slots beyond 9 are reset to 0.
                System.arraycopy(GameCanvas.attackPatterns[attackPattern][attackEntry], 3, entryParams, 0, 10);
                for (i = 0; i < entryParams.length; i++) {
                    newActor.params[i] = entryParams[i];
                }
                newActor.timer = 0;
                newActor.health = newActor.params[7];
                newActor.aggressive = newActor.health > 0;
                // A nonzero low byte takes priority over the exact codes below, which all have a
                // zero low byte.
                if ((code & 0xff) != 0) {
                    newActor.palette = GameCanvas.bulletPalette;
                    newActor.lane = GameCanvas.playerActor.lane;
                } else if (code == 3072) {
                    // Wraps lockedTargetY by a spacing of params[2] px and counts whole spacings in
                    // timer. With params[2] = 20 the spacing is 5120, so lockedTargetY 12800 gives screenY
                    // 2560 and timer 3.
                    newActor.screenY = lockedTargetY % (newActor.params[2] << 8);
                    newActor.screenX = lockedTargetX;
                    newActor.timer = lockedTargetY / (newActor.params[2] << 8) + 1;
                } else if (code == 256) {
                    newActor.screenY = lockedTargetY % (newActor.params[2] << 8);
                    newActor.screenX = lockedTargetX;
                } else if (code == 1280) {
                    newActor.screenY = lockedTargetY;
                    newActor.screenX = lockedTargetX;
                } else if (code == 1536) {
                    newActor.screenY -= 70 << 8;
                } else if ((code == 3328) || (code == 512)) {
                    newActor.parent = this;
                    newActor.parentOffsetX = GameCanvas.attackPatterns[attackPattern][attackEntry][1] << 8;
                    newActor.parentOffsetY = GameCanvas.attackPatterns[attackPattern][attackEntry][2] << 8;
                } else if (code == 3584) {
                    newActor.kind = 42;
                    newActor.setAction(3);
                }
                // Kind 15 spawners place by direction using entryMid, the average of both offsets, and
                // drawFlags 32 mirrors x. With offsets of 10 and 20 px, direction 1 unmirrored
                // shifts by (5, 15) px.
                if (kind == 15) {
                    int entryX = GameCanvas.attackPatterns[attackPattern][attackEntry][1] << 8;
                    int entryY = GameCanvas.attackPatterns[attackPattern][attackEntry][2] << 8;
                    int entryMid = (entryX + entryY) / 2;
                    if (direction == 0) {
                        newActor.screenX = screenX + entryX;
                        newActor.screenY = screenY + entryY;
                    } else if (direction == 4) {
                        newActor.screenX = screenX + entryX;
                        newActor.screenY = screenY - entryY;
                    } else if ((direction == 1) || (direction == 7)) {
                        newActor.screenX = screenX + ((drawFlags == 32) ? (-entryMid + entryX) : (entryMid - entryX));
                        newActor.screenY = screenY + entryMid;
                    } else if ((direction == 3) || (direction == 5)) {
                        newActor.screenX = screenX + ((drawFlags == 32) ? (-entryMid + entryX) : (entryMid - entryX));
                        newActor.screenY = screenY - entryMid;
                    } else if ((direction == 2) || (direction == 6)) {
                        newActor.screenX = screenX + ((drawFlags == 32) ? (-entryY) : (entryY));
                        newActor.screenY = screenY + entryX;
                    }
                }
                newActor.setCameraRelative(true);
                // params[0] = 0 gives a fixed velocity from params 1 and 2, with code 256 adding
                // 8 px upward. params[0] = 1 aims at a Manhattan speed of params[3] px.
                if (newActor.params[0] == 0) {
                    newActor.velX = newActor.params[1] << 8;
                    newActor.velY = newActor.params[2] << 8;
                    if (code == 256) {
                        newActor.velY -= 2048;
                    }
                } else if (newActor.params[0] == 1) {
                    // With no cached direction, the step is computed once and stored on the
                    // spawner, so later shots of the burst reuse it.
                    if ((velX == 0) && (velY == 0)) {
                        newActor.computeStep(newActor.params[3] << 8, GameCanvas.playerIndex);
                        velX = newActor.velX;
                        velY = newActor.velY;
                    } else {
                        // Rescales the cached direction to the new speed: (300, -100) at speed
                        // 1024 gives (768, -256). oldSpeed is nonzero here because the all-zero case
                        // takes the other branch.
                        int oldSpeed = Math.abs(velX) + Math.abs(velY);
                        int newSpeed = newActor.params[3] << 8;
                        newActor.velX = newSpeed * velX / oldSpeed;
                        newActor.velY = newSpeed * velY / oldSpeed;
                    }
                }
                // Without keepAim set, the cache is dropped after every shot, so each shot
                // re-aims.
                if (!keepAim) {
                    velX = velY = 0;
                }
                switch (newActor.actionType) {
                    case 21:
                    case 22:
                    case 58:
                    case 60:
                        GameCanvas.playSound(15);
                }
            } else if (code == 21) {
                GameCanvas.allocateActor(group, code);
                newActor.lane = GameCanvas.playerActor.lane;
                newActor.setAction(27);
                newActor.screenX = GameCanvas.playerActor.screenX;
                newActor.screenY = GameCanvas.playerActor.screenY;
                newActor.setCameraRelative(true);
                newActor.params[0] = 3;
            } else if ((code & 0xff0000) != 0) {
                if ((code == 1769472) || (code == 65536)) {
                    GameCanvas.playSound(9);
                } else if ((code == 1835008) || (code == 131072) || (code == 196608) || (code == 917504)
                        || (code == 786432) || (code == 851968) || (code == 1245184) || (code == 720896) || (code == 983040)) {
                    GameCanvas.playSound(10);
                } else if (code == 2228224) {
                    GameCanvas.playSound(12);
                } else if (code >= FRAME_BASES_B[0] && code <= FRAME_BASES_B[4]) {
                    GameCanvas.playSound(10);
                }
                GameCanvas.allocateActor(group, code);
                newActor.parent = this;
                newActor.setAction(code >> 16);
                if (code == 1441792) {
                    newActor.lane = 1;
                    newActor.screenY = screenY + (30 << 8);
                    if (deathBounce) {
                        newActor.screenX = screenX - (30 << 8);
                    } else {
                        newActor.screenX = screenX + (30 << 8);
                    }
                } else if (code == 1048576) {
                    newActor.screenX = screenX + GameData.spawnOffsets[patternIndex * 2];
                    newActor.screenY = screenY + GameData.spawnOffsets[patternIndex * 2 + 1];
                } else if (code == 2228224) {
                    newActor.screenX = 120 << 8;
                    newActor.screenY = 160 << 8;
                } else if (code == 1310720) {
                    newActor.screenX = lockedTargetX;
                    newActor.screenY = lockedTargetY;
                    newActor.parent = null;
                } else if (code == 3407872) {
                    newActor.screenX = lockedTargetX;
                    newActor.screenY = lockedTargetY;
                    newActor.parent = null;
                } else if (code == 1966080) {
                    newActor.screenX = screenX;
                    newActor.screenY = screenY;
                    newActor.lane = 6;
                } else {
                    newActor.screenX = screenX;
                    newActor.screenY = screenY;
                }
                newActor.setCameraRelative(true);
                lastX = screenX;
                lastY = screenY;
            } else if ((code & 0x7f000000) != 0) {
                GameCanvas.allocateActor(group, code);
                newActor.setAction(code >> 24);
                newActor.lane = 6;
                newActor.screenX = screenX;
                newActor.screenY = screenY;
                newActor.palette = GameCanvas.effectPalette;
                if (group == GameCanvas.playerIndex) {
                    newActor.screenY -= 10 << 8;
                }
                newActor.setCameraRelative(true);
            }
        } else if ((code == -2147483640) || (code == -2147483639)) {
            GameCanvas.allocateActor(group, code);
            newActor.lane = GameCanvas.playerActor.lane;
            newActor.setAction(18);
            newActor.screenX = screenX;
            newActor.screenY = screenY;
            newActor.screenY = code == -2147483640 ? screenY - (0 << 8) : screenY;
            newActor.setCameraRelative(true);
        } else if (code == -2147483616) {
            GameCanvas.allocateActor(group, code);
            newActor.parent = this;
            newActor.attached = true;
            newActor.screenX = screenX;
            newActor.screenY = screenY - (2 << 8);
            newActor.setCameraRelative(true);
        } else if (code == -2147483600) {
            GameCanvas.allocateActor(group, code);
            newActor.kind = 25;
            newActor.setAction(2);
            newActor.screenX = 120 << 8;
            newActor.screenY = 270 << 8;
            newActor.setCameraRelative(true);
        } else if (code == -2147483568) {
            GameCanvas.allocateActor(group, code);
            newActor.parent = this;
            newActor.kind = 15;
            newActor.setAction(4);
            newActor.attackPattern = attackPattern;
            newActor.attackDelay = 2000;
            newActor.lane = params[5];
            newActor.health = GameData.baseHealth[15] * GameData.stageRates[GameCanvas.currentStage] / 100;
            newActor.aggressive = true;
            newActor.screenX = screenX;
            newActor.screenY = screenY;
            newActor.setCameraRelative(true);
        } else if (code == -2147483552) {
            GameCanvas.allocateActor(group, code);
            newActor.parent = this;
            newActor.kind = 50;
            newActor.setAction(15);
            newActor.startPath(1002);
            newActor.direction = GameCanvas.random.nextInt() & 3;
            newActor.phase = 13;
            newActor.initialized = true;
            newActor.screenX = screenX;
            newActor.screenY = screenY - (66 << 8);
            newActor.setCameraRelative(true);
        } else if (code == -2147483536) {
            GameCanvas.allocateActor(group, code);
            newActor.kind = 41;
            // minionSlotIndex must be 0 to 4. The slot is flagged used in column 0 and its actor is kept
            // in activeActors.
            newActor.setAction(minionSlotIndex == 0 ? 37 : 38);
            newActor.screenX = minionSlots[minionSlotIndex][1];
            newActor.screenY = minionSlots[minionSlotIndex][2];
            minionSlots[minionSlotIndex][0] = 1;
            newActor.setCameraRelative(true);
            activeActors[minionSlotIndex] = newActor;
        }

        return GameCanvas.levelSlotCount;
    }

    /**
     * Runs the attack pattern of table attackPattern, spawning with code. With allAtOnce set, every
     * entry spawns at once and attackEntry is restored afterwards.
     */
    private void runAttackPattern(int code, boolean allAtOnce) {
        if (attackPattern < 0) { return; }
        if (!allAtOnce) {
            attackEntry = attackStep % GameCanvas.attackPatterns[attackPattern].length;
            int stepWait = GameCanvas.attackPatterns[attackPattern][attackEntry][8];
            keepAim = (GameCanvas.attackPatterns[attackPattern][0][9] != 0);
            boolean stepLoaded = false;
            // A negative counter1 with firing set means an attack was just triggered, so the
            // first step fires at once. With firing clear, a negative counter1 only counts
            // further down and never reaches zero.
            if ((counter1 >= 0) || (!firing)) {
                stepLoaded = true;
            } else {
                spawnByCode(code);
                // Byte 7 of the first entry is the number of steps in one cycle. Byte 8 of each
                // entry is the wait after that step, and byte 9 of the first entry sets keepAim.
                if (GameCanvas.attackPatterns[attackPattern][0][7] > 1) {
                    counter1 = stepWait;
                    attackStep++;
                } else {
                    counter1 = attackDelay;
                    attackStep = 0;
                    if ((kind == 41) && (group != GameCanvas.playerIndex)) {
                        aiPatternDone = true;
                    }
                }
            }
            // Steps with a stored wait of zero fire within this same call. The loop only exits
            // when counter1 was nonzero before its decrement, so counter1 = N fires on the (N+1)th
            // call.
            while (true) {
                if (stepLoaded) {
                    if (counter1-- == 0) {
                        spawnByCode(code);
                        firing = true;
                        attackStep++;
                        if (attackStep >= GameCanvas.attackPatterns[attackPattern][0][7]) {
                            // At the end of a cycle the next cycle waits for attackDelay, and the
                            // cached aim is dropped.
                            counter1 = attackDelay;
                            attackStep = 0;
                            velX = velY = 0;
                            if ((kind == 41) && (group != GameCanvas.playerIndex)) {
                                aiPatternDone = true;
                            }
                        } else {
                            counter1 = stepWait;
                            stepLoaded = false;
                        }
                    } else {
                        break;
                    }
                } else {
                    attackEntry = attackStep % GameCanvas.attackPatterns[attackPattern].length;
                    stepWait = GameCanvas.attackPatterns[attackPattern][attackEntry][8];
                    stepLoaded = true;
                }
            }
        } else {
            int savedAttackEntry = attackEntry;
            for (attackEntry = 0; attackEntry < GameCanvas.attackPatterns[attackPattern].length; attackEntry++) {
                spawnByCode(code);
            }
            attackEntry = savedAttackEntry;
        }
    }

    /**
     * Moves the actor one tick and returns the frame value to show, starting from actionType.
     */
    private int advance(boolean rideParent) {
        int nextAction;
        nextAction = actionType;
        int moveX = 0;
        int moveY = 0;

        pathDone = false;
        if (airborne) {
            setCameraRelative(false);
        }

        // startDelay is a start wait counted down before any movement. A negative pathId means no
        // scripted movement.
        if ((pathId >= 0) && (startDelay-- <= 0)) {
            if (pathId == 1000) {
                screenX -= scrollStepX;
                screenY -= scrollStepY;
                setCameraRelative(true);
                return 0;
            } else if (pathId >= 1001) {
                screenX += (direction & 1) != 0 ? ((pathId == 1002) ? (8 << 8) : (512)) :
                        -((pathId == 1002) ? (8 << 8) : (512));
                screenY += (direction & 2) != 0 ? ((pathId == 1002) ? (8 << 8) : (512)) :
                        -((pathId == 1002) ? (8 << 8) : (512));
                // Direction changes stop after five; after that the actor drifts without
                // clampToBounds.
                if ((pathSegment < 5)) {
                    clampToBounds();
                    if(clampedEdges > 0) {
                        pathSegment++;
                        // Bits 1 and 2 of clampedEdges force positive x and y. Bits 4 and 8 clear
                        // them (direction &= 2 keeps only the y bit).
                        if((clampedEdges & 1) != 0) {
                            direction |= 1;
                        } else if ((clampedEdges & 4) != 0) {
                            direction &= 2;
                        }

                        if((clampedEdges & 2) != 0) {
                            direction |= 2;
                        } else if ((clampedEdges & 8) != 0) {
                            direction &= 1;
                        }
                    }
                }
                setCameraRelative(true);
                return 0;
            }
            // This is a two-level table. pathStarts[pathId] up to pathStarts[pathId + 1]
            // lists this path's segments, and each of those pathStarts slots gives a segment's
            // start in pathData. The last path and the last segment end at their array's length.
            int firstSegmentSlot = GameCanvas.pathStarts[pathId],
                    endSegmentSlot = (pathId == GameCanvas.pathCount - 1) ? GameCanvas.pathStarts.length : GameCanvas.pathStarts[pathId + 1];
            // Once past the last segment the actor no longer takes scripted steps, and pathDone
            // marks the path as done.
            if (pathSegment >= endSegmentSlot - firstSegmentSlot) {
                pathDone = true;
            } else {
                int segmentStart = GameCanvas.pathStarts[firstSegmentSlot + pathSegment],
                        segmentLength = ((firstSegmentSlot + pathSegment == GameCanvas.pathStarts.length - 1) ?
                                GameCanvas.pathData.length : GameCanvas.pathStarts[firstSegmentSlot + pathSegment + 1]) - segmentStart;
                // A segment is one frame value followed by triples of dx, dy (signed pixels) and
                // an unsigned tick count.
                nextAction = GameCanvas.pathData[segmentStart];
                int
                        stepCount = (segmentLength - 1) / 3,
                        tickSum = 0;
                segmentTick++;
                pathTick++;
                int i;
                // This picks the first triple whose running tick total reaches segmentTick. With
                // counts 4 and 6, ticks 1 to 4 use the first triple and ticks 5 to 10 the second.
                for (i = 1; i <= stepCount; i++) {
                    tickSum += GameCanvas.pathData[segmentStart + 3 * i] & 0xff;
                    if (segmentTick <= tickSum) {
                        break;
                    }
                }
                // Only the last tick of the final triple ends the segment and moves on to the next
                // one.
                if ((i == stepCount) && (segmentTick == tickSum)) {
                    segmentTick = 0;
                    pathSegment++;
                }
                moveX = GameCanvas.pathData[segmentStart + 3 * i - 2] << 8;
                moveY = GameCanvas.pathData[segmentStart + 3 * i - 1] << 8;
                // Mirrors the scripted step by the param after this kind's flip index: bit 1 flips
                // x and bit 2 flips y. Kinds 23 and 46 and the playerIndex group are never flipped.
                if ((GameData.flipParamIndex[kind] > -1) && (kind != 23) && (group != GameCanvas.playerIndex)) {
                    if (((params[GameData.flipParamIndex[kind] + 1] & 1) != 0) && (kind != 46)) {
                        moveX = -moveX;
                    }
                    if (((params[GameData.flipParamIndex[kind] + 1] & 2) != 0) && (kind != 46)) {
                        moveY = -moveY;
                    }
                }
                // The parent's movement since the last call is added so the child rides along.
                // parent must be non-null, and parentLastX/parentLastY keep the parent's previous position.
                if (rideParent) {
                    moveX += parent.screenX - parentLastX;
                    moveY += parent.screenY - parentLastY;
                    parentLastX = parent.screenX;
                    parentLastY = parent.screenY;
                }
                // steer toward the player while keeping the current speed
                if (((kind == 8) || (kind == 54) || (kind == 10) && (nextAction == 0)) && (params[10] > 0)) {
                    int speed = Math.abs(moveX) + Math.abs(moveY);
                    int homing = params[10];
                    int toPlayerX = GameCanvas.playerActor.screenX - screenX;
                    int toPlayerY = GameCanvas.playerActor.screenY - screenY;
                    int distance;
                    // Skipped when the Manhattan offset is under 256 (one pixel), which keeps the
                    // division defined.
                    if ((distance = Math.abs(toPlayerX) + Math.abs(toPlayerY) >> 8) != 0) {
                        int newX = moveX + homing * toPlayerX / distance;
                        int newY = moveY + homing * toPlayerY / distance;
                        int newSpeed;
                        // newSpeed is zero when the pull exactly cancels the step; the step is
                        // then left as it was.
                        if ((newSpeed = Math.abs(newX) + Math.abs(newY)) != 0) {
                            moveX = newX * speed / newSpeed;
                            moveY = newY * speed / newSpeed;
                        }
                    }
                }
                screenX += moveX;
                screenY += moveY;
                int triggerCount = (pathId == GameCanvas.pathCount - 1) ?
                        GameCanvas.attackTicks.length : GameCanvas.attackTickStarts[pathId + 1];
                triggerCount -= GameCanvas.attackTickStarts[pathId];
                for (int trigger = 0; trigger < triggerCount; trigger++) {
                    // attackTicks lists, per path, the tick counts (pathTick) at which an attack
                    // starts. Setting counter1 to -1 with firing set makes runAttackPattern fire on its
                    // next call.
                    if (pathTick == (GameCanvas.attackTicks[GameCanvas.attackTickStarts[pathId] + trigger] & 0xff)) {
                        firing = true;
                        counter1 = -1;
                        attackStep = 0;
                        velX = velY = 0;
                        break;
                    }
                }
            }
        }
        setCameraRelative(true);

        // 2560 has a nonzero low 16 bits and a zero low byte, so it takes spawnByCode's table
        // branch.
        if ((kind != 11) && (group != GameCanvas.playerIndex) && (kind != 41)) {
            runAttackPattern(2560, false);
        }

        // Kinds 8 and 54 swap the paired frames 7/8 and 10/11 by horizontal direction. Moving
        // right or standing still gives the lower frame; moving left gives the higher one.
        if (((kind == 8) || (kind == 54)) && (nextAction >= 7) || (kind == 24) && (nextAction == 6)) {
            if (((kind == 8) || (kind == 54)) && (moveX >= 0) && ((nextAction == 8) || (nextAction == 11))) {
                nextAction--;
            }
            if (((kind == 8) || (kind == 54)) && (moveX < 0) && ((nextAction == 7) || (nextAction == 10))) {
                nextAction++;
            }
        } else if (((kind == 8) || (kind == 54) || (kind == 24)) && (!pathDone) && ((moveX != 0) || (moveY != 0))) {
            nextAction = pickFrame(moveX, moveY,
                    ((kind != 8) && (kind != 54)), kind == 13 ? 1 : 0);
        } else if (kind == 10 && nextAction == 0) {
            nextAction = pickFrame(moveX, moveY, false, 1);
            if ((nextAction != actionType) && (timer <= 0)) {
                timer = 5;
            }
            if (--timer > 0) {
                nextAction = actionType;
            }
        }

        return nextAction;
    }

    /**
     * Flags for removal every actor from levelSlotCount on whose spawnCode has bits 8 to 15 set,
     * before scanActors runs.
     */
    private void clearBulletsAndDamageAll(int amount) {
        for (int i = GameCanvas.levelSlotCount; i < GameCanvas.actors.length; i++) {
            if ((GameCanvas.actors[i].spawnCode & 0xff00) != 0) {
                GameCanvas.actors[i].removed = true;
            }
        }
        scanActors(626, 2, amount);
    }

    /**
     * A negative change lowers weaponLevel by that amount, not below 0, and always decrements
     * livesLeft. A positive change raises it by one up to 3; beyond that recordStat(2) runs
     * instead. weaponLevel (0 to 3) then selects the player's attack pattern.
     */
    private void adjustWeaponLevel(int change) {
        if (change < 0) {
            if (weaponLevel > 0) {
                weaponLevel += change;
                if (weaponLevel < 0) {
                    weaponLevel = 0;
                }
                // 150994944 is 9 << 24, so this effect is frame 9 via the top-byte branch. 2097152
                // and 0x210000 give frames 32 and 33.
                GameCanvas.playerActor.spawnByCode(150994944);
                newActor.startPath(1001);
                newActor.direction = GameCanvas.random.nextInt() & 3;
            }
            GameCanvas.livesLeft--;
        } else if (change > 0) {
            if (weaponLevel < 3) {
                weaponLevel++;
                GameCanvas.playerActor.spawnByCode(2097152);
            } else {
                recordStat(2);
                GameCanvas.playerActor.spawnByCode(0x210000);
            }
        }
        GameCanvas.playerActor.attackPattern = GameData.playerAttackPatterns[GameCanvas.craftIndex][weaponLevel];
    }

    /**
     * Box test on absolute bounds, made of left, top, right and bottom offsets added to the
     * position. Edges that touch count as overlapping.
     */
    private static boolean overlaps(int indexA, int indexB) {
        if (GameCanvas.actors[indexA].screenX + GameCanvas.actors[indexA].bounds[0] > GameCanvas.actors[indexB].screenX + GameCanvas.actors[indexB].bounds[2]) {
            return false;
        } else if (GameCanvas.actors[indexA].screenX + GameCanvas.actors[indexA].bounds[2] < GameCanvas.actors[indexB].screenX + GameCanvas.actors[indexB].bounds[0]) {
            return false;
        } else if (GameCanvas.actors[indexA].screenY + GameCanvas.actors[indexA].bounds[1] > GameCanvas.actors[indexB].screenY + GameCanvas.actors[indexB].bounds[3]) {
            return false;
        } else if (GameCanvas.actors[indexA].screenY + GameCanvas.actors[indexA].bounds[3] < GameCanvas.actors[indexB].screenY + GameCanvas.actors[indexB].bounds[1]) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * bounds is reused across calls; when frameTick is negative it keeps its previous contents.
     */
    public final void updateBounds() {
        if (bounds == null) {
            bounds = new int[4];
        }
        if (frameTick >= 0) {
            GameCanvas.sprites[kind].computeAnimFrameBox(bounds, actionType, animFrame, 0, 0, drawFlags, 0, 0);
        }
    }

    // Picks a direction frame from a movement vector; mirrored frames set drawFlags bit 0.
    private int pickFrame( int dx, int dy, boolean eightWay, int frameBase )
    {
        int frame = 0;
        int absX = Math.abs( dx );
        int absY = Math.abs( dy );
        direction = 0;
        if ( dx > 0 )
            direction |= 1;
        if ( dy > 0 )
            direction |= 2;
        if ( eightWay )
        {
            // With eightWay, an axis counts as straight only when it is more than twice the other,
            // e.g. dx=10, dy=4. Without eightWay it must be more than four times the other.
            if ( absX > 2 * absY )
                direction |= 4;
            else if ( absY > 2 * absX )
                direction |= 8;
        }
        else if ( absY > 4 * absX )
            direction |= 16;
        else if ( absX > 4 * absY )
            direction |= 128;
        else if ( absX > absY )
            direction |= 64;
        else
            direction |= 32;
        switch ( direction )
        {
            case 0:
                frame = 7;
                break;
            case 1:
                frame = 1;
                break;
            case 2:
                frame = 5;
                break;
            case 3:
                frame = 3;
                break;
            case 4:
            case 6:
                frame = 6;
                break;
            case 5:
            case 7:
                frame = 2;
                break;
            case 8:
            case 9:
                frame = 0;
                break;
            case 10:
            case 11:
                frame = 4;
                break;
            case 16:
            case 17:
                frame = 0;
                break;
            case 18:
            case 19:
                frame = 6;
                break;
            case 32:
                frame = 11;
                break;
            case 33:
                frame = 1;
                break;
            case 34:
                frame = 7;
                break;
            case 35:
                frame = 5;
                break;
            case 64:
                frame = 10;
                break;
            case 65:
                frame = 2;
                break;
            case 66:
                frame = 8;
                break;
            case 67:
                frame = 4;
                break;
            case 128:
            case 130:
                frame = 9;
                break;
            case 129:
            case 131:
                frame = 3;
                break;
            default:
                break;
        }
        // direction keeps the unmirrored frame; only the return value is mirrored. drawFlags bit 0 is
        // only ever set here, never cleared.
        direction = frame;
        if ( !eightWay || frame <= 4 )
        {
            if ( !eightWay && frame > 6 )
            {
                // Without eightWay, frames 7 to 11 mirror 5 to 1, e.g. 11 becomes 1.
                frame = 12 - frame;
                drawFlags |= 0x1;
            }
        }
        else
        {
            // With eightWay, frames 5 to 7 are drawn as mirrors of 3 to 1, e.g. 6 becomes 2.
            frame = 8 - frame;
            drawFlags |= 0x1;
        }
        return frameBase + frame;
    }

    // true if any of the given key bits is pressed
    public static boolean isKeyHeld(int keyMask) {
        return (GameCanvas.keyState & keyMask) != 0;
    }

    // Moves by key or touch input and returns the pose to show.
    public final int updateMotion(boolean withDiagonals)
    {
        int pose = 0;
        // With withDiagonals the masks add the diagonal keys to the plain ones (4100, 16392). Only
        // the plain keys move at full speed, the extra ones at 7/10, e.g. a speed of 512 (2 px)
        // becomes 358.
        int leftKeys = withDiagonals ? 37380 : 4100;
        int rightKeys = withDiagonals ? 149512 : 16392;
        // Of the 3585 keys only 1025 climbs at full speed and sets pose 13; the rest move at 7/10
        // and only with reverse gravity. The 65538 down branch works the same way.
        if (isKeyHeld(3585))
        {
            if (isKeyHeld(1025))
            {
                screenY -= GameData.speedTable[GameCanvas.craftIndex];
                pose = 13;
            }
            else if (withDiagonals)
                screenY -= GameData.speedTable[GameCanvas.craftIndex] * 7 / 10;
        }
        else if (isKeyHeld(229378))
        {
            if (isKeyHeld(65538))
                screenY += GameData.speedTable[GameCanvas.craftIndex];
            else if (withDiagonals)
                screenY += GameData.speedTable[GameCanvas.craftIndex] * 7 / 10;
        }
        // Horizontal poses are set after the vertical one, so a diagonal press shows 1 or 2 (3 or
        // 4 after 7 idle frames), not 13.
        if (isKeyHeld(leftKeys))
        {
            pose = 1;
            if (GameCanvas.sideKeyFrames >= 7)
                pose += 2;
            if (isKeyHeld(4100))
                screenX -= GameData.speedTable[GameCanvas.craftIndex];
            else
                screenX -= GameData.speedTable[GameCanvas.craftIndex] * 7 / 10;
        }
        else if (isKeyHeld(rightKeys))
        {
            pose = 2;
            if (GameCanvas.sideKeyFrames >= 7)
                pose += 2;
            if (isKeyHeld(16392))
                screenX += GameData.speedTable[GameCanvas.craftIndex];
            else
                screenX += GameData.speedTable[GameCanvas.craftIndex] * 7 / 10;
        }
        // Keys 512 and 2048 override any pose chosen above.
        if (isKeyHeld(512))
        {
            pose = 14;
        }
        else if (isKeyHeld(2048))
        {
            pose = 15;
        }
        // touch input: move toward the touched point
        if (GameCanvas.pointerX != -1 && GameCanvas.pointerY != -1)
        {
            // Taps at y >= 299 over the bottom corner buttons, and taps on the 33x32 areas tested
            // below, never move the player.
            if ((GameCanvas.pointerX <= GameCanvas.leftSoftKeyWidth || GameCanvas.pointerX >= GameCanvas.SCREEN_WIDTH - GameCanvas.rightSoftKeyWidth) && GameCanvas.pointerY >= 299)
            {
                return pose;
            }
            if (GameCanvas.currentMenu == 5)
            {
                if (GameCanvas.isPointerOver(59, 79, 33, 32) || GameCanvas.isPointerOver(150, 79, 33, 32))
                    return pose;
            }
            else if (GameCanvas.isPointerOver(2, 60, 33, 32) || GameCanvas.isPointerOver(205, 60, 33, 32))
                return pose;
            // own position in screen px
            int playerX = screenX >> 8;
            // Screen y sits 45 px below screenY >> 8; the snap below undoes this with (pointerY -
            // 45) << 8.
            int playerY = (screenY >> 8) + 45;
            // Writes back to GameCanvas.pointerY, so a target above 45 px is raised to 45 for
            // later readers too.
            if (GameCanvas.pointerY < 45)
                GameCanvas.pointerY = 45;
            // Targets at y 320 or more are ignored.
            if (GameCanvas.pointerY < GameCanvas.SCREEN_HEIGHT)
            {
                if (GameCanvas.currentMenu == 5 && GameCanvas.confirmCount == 1)
                    GameCanvas.camShake++;
                if (GameCanvas.pointerX < playerX)
                {
                    // walking left
                    if (Math.abs(playerY - GameCanvas.pointerY) < 20)
                    {
                        // Full speed when the other axis is within 20 px, otherwise 7/10.
                        screenX -= GameData.speedTable[GameCanvas.craftIndex];
                    }
                    else
                        screenX -= GameData.speedTable[GameCanvas.craftIndex] * 7 / 10;
                    if (GameCanvas.pointerY < playerY)
                    {
                        pose = 14;
                    }
                    else
                    {
                        pose = 1;
                        if (GameCanvas.sideKeyFrames >= 7)
                            pose += 2;
                    }
                }
                else if (GameCanvas.pointerX > playerX)
                {
                    // walking right
                    if (Math.abs(playerY - GameCanvas.pointerY) < 20)
                        screenX += GameData.speedTable[GameCanvas.craftIndex];
                    else
                        screenX += GameData.speedTable[GameCanvas.craftIndex] * 7 / 10;
                    if (GameCanvas.pointerY < playerY)
                    {
                        pose = 15;
                    }
                    else
                    {
                        pose = 2;
                        if (GameCanvas.sideKeyFrames >= 7)
                            pose += 2;
                    }
                }
                // vertical movement toward target y
                if (GameCanvas.pointerY < playerY)
                {
                    if (Math.abs(playerX - GameCanvas.pointerX) < 20)
                        screenY -= GameData.speedTable[GameCanvas.craftIndex];
                    else
                        screenY -= GameData.speedTable[GameCanvas.craftIndex] * 7 / 10;
                    // Overwrites 14 or 15 from the horizontal branch, so an upward target always
                    // ends with pose 13.
                    pose = 13;
                }
                else if (GameCanvas.pointerY > playerY)
                {
                    if (Math.abs(playerX - GameCanvas.pointerX) < 20)
                        screenY += GameData.speedTable[GameCanvas.craftIndex];
                    else
                        screenY += GameData.speedTable[GameCanvas.craftIndex] * 7 / 10;
                }
                // snap to target when closer than one step
                if (Math.abs(playerX - GameCanvas.pointerX) < GameData.speedTable[GameCanvas.craftIndex] >> 8)
                    screenX = GameCanvas.pointerX << 8;
                // The shift binds before <, so the threshold is one step in whole pixels.
                if (Math.abs(playerY - GameCanvas.pointerY) < GameData.speedTable[GameCanvas.craftIndex] >> 8)
                    screenY = GameCanvas.pointerY - 45 << 8;
                // The highlight clears only once both axes are within one step.
                if (Math.abs(playerX - GameCanvas.pointerX) < GameData.speedTable[GameCanvas.craftIndex] >> 8 && Math.abs(playerY - GameCanvas.pointerY) < GameData.speedTable[GameCanvas.craftIndex] >> 8)
                {
                    GameCanvas.highlightRow = -1;
                    GameCanvas.highlightCol = -1;
                }
            }
        }
        return pose;
    }

    // Keeps the hit box inside the 240x320 screen area
    private void clampToBounds()
    {
        // how far the hit box is outside each boundary
        int deltaX = 0;
        int deltaY = 0;
        clampedEdges = 0;
        if (screenX + bounds[2] > 61440)
        {
            clampedEdges |= 4;
            // The +1 leaves the right edge one unit inside: an edge at 61450 gives deltaX 11 and
            // ends at 61439, just under 240 px.
            deltaX = screenX + bounds[2] - 61440 + 1;
        }
        else if (screenX + bounds[0] < 0)
        {
            clampedEdges |= 1;
            // deltaX is negative here, so subtracting moves the box right until its left edge is
            // exactly 0.
            deltaX = screenX + bounds[0] - 0;
        }
        // The bottom test adds 25 px (6400) below the hit box and compares against 81920, which is
        // 320 px.
        if (screenY + bounds[3] + 6400 > 81920)
        {
            clampedEdges |= 8;
            deltaY = screenY + bounds[3] + 6400 - 81920 + 1;
        }
        else if (screenY + bounds[1] < 0)
        {
            clampedEdges |= 2;
            deltaY = screenY + bounds[1] - 0;
        }
        screenX -= deltaX;
        screenY -= deltaY;
        setCameraRelative(true);
    }

    // Tests whether world (x, y) touches a solid tile.
    // mode 0: the four hit box corners. Otherwise: the four neighbours 8 px away;
    // mode 1 also updates the direction bits.
    private boolean touchesSolid( int x, int y, int mode )
    {
        boolean solid = false;
        if ( mode != 0 )
        {
            // Left is tested before right and up before down, so at most one side of each pair is
            // reported. 8*256 is 8 px.
            if ( GameCanvas.isSolidAt( x - 8*256, y ) )
            {
                if ( mode == 1 )
                {
                    direction |= 1;
                }
                solid = true;
            }
            else if ( GameCanvas.isSolidAt( x + 8*256, y ) )
            {
                if ( mode == 1 )
                {
                    // Clears every bit except bit 1, not only bit 0.
                    direction &= 2;
                }
                solid = true;
            }
            if ( GameCanvas.isSolidAt( x, y - 8*256 ) )
            {
                if ( mode == 1 )
                {
                    direction |= 2;
                }
                solid = true;
            }
            else if ( GameCanvas.isSolidAt( x, y + 8*256 ) )
            {
                if ( mode == 1 )
                {
                    // Keeps only bit 0.
                    direction &= 1;
                }
                solid = true;
            }
        }
        else
        {
            if ( GameCanvas.isSolidAt( x + bounds[0], y + bounds[1] ) )
                solid = true;
            if ( GameCanvas.isSolidAt( x + bounds[2], y + bounds[1] ) )
                solid = true;
            if ( GameCanvas.isSolidAt( x + bounds[0], y + bounds[3] ) )
                solid = true;
            if ( GameCanvas.isSolidAt( x + bounds[2], y + bounds[3] ) )
                solid = true;
        }
        return solid;
    }

    /*
     * Moves sideways to the nearest free position, up to 15 steps of 16 px
     */
    private void findFreeSpot( int mode )
    {
        int steps = 0;
        int candidateX;
        // Tries distances of 16 to 240 px (4096 units per step). If every one is blocked on both
        // sides, posX stays put.
        while ( ++steps <= 15 )
        {
            // The right side is tried first at each distance, and candidateX keeps whichever side gets
            // used. Positions at or past levelWidth, or at or below 0, count as blocked.
            if ( ( ( candidateX = posX + 16*256 * steps ) >= GameCanvas.levelWidth || touchesSolid( candidateX, posY, mode ) ) && ( ( candidateX = posX - 16*256 * steps ) <= 0 || touchesSolid( candidateX, posY, mode ) ) )
            {
                continue;
            }
            posX = candidateX;
            setCameraRelative( false );
            break;
        }
    }

    // wasHit requests flashing for a single update
    private void updateHitFlash()
    {
        // flashing lasts one update. A wasHit set while flashing waits for the next update, so
        // flashing is never true twice in a row.
        if ( flashing )
        {
            flashing = false;
        }
        else
        {
            if ( wasHit )
            {
                flashing = true;
                wasHit = false;
            }
        }
    }

    // Follows the parent chain to its leader; true if no leader up the target chain is active.
    private boolean isChainDestroyed()
    {
        // cursor is static and is left at the last actor visited.
        cursor = this;
        boolean destroyed = false;
        // params is read at the end even when this test fails, so it must be set for every kind
        // that reaches here.
        if ( ( GameCanvas.objectFlags[slot] & 8 ) != 0 && ( kind == 24 || params[GameData.formationParam[kind]] > 1 ) )
        {
            destroyed = true;
            while ( cursor.parent != null )
            {
                cursor = cursor.parent;
            }
            // Walks lastTargetId links from the root. A link of -1 ends the walk with true; an
            // actor with health > 0 or aggressive set ends it with false.
            while ( cursor.health <= 0 && !cursor.aggressive )
            {
                if ( cursor.lastTargetId == -1 )
                {
                    groupDropDue = destroyed & params[GameData.formationParam[kind]] > 2;
                    return destroyed;
                }
                cursor = GameCanvas.actors[cursor.lastTargetId];
            }
            destroyed = false;
        }
        groupDropDue = destroyed & ( params[GameData.formationParam[kind]] > 2 );
        return destroyed;
    }

    // Sets velX/velY to a step of the given speed toward the actor; returns the Manhattan distance
    private int computeStep( int speed, int targetId )
    {
        int toTargetX = GameCanvas.actors[targetId].screenX - screenX;
        int toTargetY = GameCanvas.actors[targetId].screenY - screenY;
        int distance;
        if ( ( distance = Math.abs(toTargetX) + Math.abs(toTargetY) ) != 0 )
        {
            // Scaled by the Manhattan distance, so |velX| + |velY| is at most speed:
            // toTargetX=300, toTargetY=-100, speed=8 gives 6 and -2.
            velX = speed * toTargetX / distance;
            velY = speed * toTargetY / distance;
        }
        else
        {
            // On top of the target the step points straight down (+y) at full speed.
            velX = 0;
            velY = speed;
        }
        return distance;
    }

    private static void resetBossState()
    {
        bossTicks = 0;
        bossStage = 0;
        leftSpawnerDeathPending = true;
        rightSpawnerDeathPending = true;
        bodyDeathPending = true;
        allowPause = true;
        allowScroll = true;
        alignedWithTarget = true;
        horizontalPass = true;
        diveReturnY = 0;
        leftSequenceStep = -1;
        rightSequenceStep = -1;
        lastIndexA = -1;
        lastIndexB = -1;
        bossCountdown = 31;
        finishing = false;
        swayTracking = false;
        sweepDirX = -1;
    }

    // Resets the global state for a new game
    public static void resetGame()
    {
        cameraLooping = false;
        loopWrapped = false;
        loopEndPending = false;
        lockedTargetX = 0;
        lockedTargetY = 0;
        autoFireBlocked = false;
        resetBossState();
        playerFiring = false;
        weaponDropArmed = false;
        // Needs GameCanvas.playerActor to exist; its attackPattern and attackDelay come from the current craftIndex.
        GameCanvas.playerActor.attackPattern = GameData.playerAttackPatterns[GameCanvas.craftIndex][weaponLevel];
        GameCanvas.playerActor.attackDelay = GameData.playerAttackDelay[GameCanvas.craftIndex];
        // Four per craftIndex: craftIndex 2 gives shotPatternBase 9.
        shotPatternBase = 1 + GameCanvas.craftIndex * 4;
        GameCanvas.playerActor.counter1 = 0;
        GameCanvas.playerActor.attackStep = 0;
        shieldCounter = 0;
        specialCharge = 300;
        levelStarted = true;
        leftGrabOffsetX = 0;
        rightGrabOffsetX = 0;
        volleyActive = false;
        volleyShots = 0;
        volleyShotIndex = 0;
        timeBonusCooldown = 0;
        cursor = null;
        newActor = null;
        aiMode = 4;
        aiDirX = 0;
        beamActive = false;
        timeScale = 0;
        GameCanvas.score = 0;
        GameCanvas.roundBonus = 0;
        patternLatch = false;
        resetActors();
        GameCanvas.statShots = 0;
        GameCanvas.statHits = 0;
        GameCanvas.killCount = 0;
        GameCanvas.itemCount = 0;
        GameCanvas.statTime = 0;
        GameCanvas.eventCounter = 0;
        GameCanvas.eventTimer = 0;
    }

    // Clears the static actor tables of the last game, so that no pool actor reused by the new
    // game is taken for a paired minion or removed as a stale minion slot
    private static void resetActors()
    {
        for ( int i = 0; i < activeActors.length; i++ )
        {
            activeActors[i] = null;
            queuedActors[i] = null;
        }
        for ( int i = 0; i < pairActors.length; i++ )
        {
            pairActors[i] = null;
        }
    }

    // Approximate distance from (posX, posY): longer leg plus shorter^2 * 110/256 / longer
    private int distanceTo( int x, int y )
    {
        int dx = x - posX;
        int dy = y - posY;
        if ( dx < 0 )
            dx = -dx;
        if ( dy < 0 )
            dy = -dy;
        if ( dy >= dx )
        {
            if ( dy == 0 )
                return 0;
            // Example: dx=768, dy=1024 (3 and 4 px) gives 1024 + 247 = 1271, against an exact
            // 1280.
            return dy + ( dx * dx * 110 / dy >> 8 );
        }
        if ( dx == 0 )
            return 0;
        return dx + ( dy * dy * 110 / dx >> 8 );
    }

    // Sets scrollStepX/scrollStepY toward (x, y), limited to scrollSpeed
    private void aimAt( int x, int y )
    {
        int dy = y - posY;
        int dx = x - posX;
        int dist;
        if ( ( dist = distanceTo( x, y ) ) == 0 )
        {
            // At zero distance scrollStepChanged is left unchanged; this method only ever sets it to
            // true.
            scrollStepY = 0;
            scrollStepX = 0;
            return;
        }
        // Within reach the step lands exactly on the target; otherwise it is scaled down. For
        // example dx=2000, dy=0, scrollSpeed=500 gives scrollStepX 500, since dist is 2000 on a straight
        // line.
        if ( dist <= scrollSpeed )
        {
            scrollStepX = dx;
            scrollStepY = dy;
        }
        else
        {
            scrollStepX = dx * scrollSpeed / dist;
            scrollStepY = dy * scrollSpeed / dist;
        }
        scrollStepChanged = true;
    }

    // Walks the active actor list, keeps those matching the filter bits and applies the action bits
    private void scanActors( int filter, int actions, int damage )
    {
        int start = GameCanvas.firstActive;
        // Filter bit 0 stops the scan at enemyEnd instead of activeEnd.
        int end = ( filter & 1 ) != 0 ? GameCanvas.enemyEnd : GameCanvas.activeEnd;
        for ( int idx = start; idx < end; idx++ )
        {
            // cursor is static and keeps the last actor examined after the scan.
            cursor = GameCanvas.actors[GameCanvas.activeIndices[idx]];
            // Bit 0x400 keeps actors more than 20 px above (5120) and within 60 px sideways
            // (15360).
            if ( ( ( filter & 4 ) == 0 || cursor.lane == lane ) && ( ( filter & 8 ) == 0 || cursor.lane == GameCanvas.playerActor.lane )
                    && ( ( filter & 0x10 ) == 0 || cursor.lane <= GameCanvas.playerActor.lane ) && ( ( filter & 0x20 ) == 0 || cursor.health > 0 || cursor.maxHealth > 0 )
                    && ( ( filter & 0x40 ) == 0 || cursor.aggressive || group == GameCanvas.playerIndex && ( cursor.kind == 8 || cursor.kind == 54 ) )
                    && ( ( filter & 0x100 ) == 0 || cursor.group != group ) && ( ( filter & 0x200 ) == 0 || cursor.active )
                    && ( ( filter & 0x80 ) == 0 || overlaps( group, GameCanvas.activeIndices[idx] ) )
                    && ( ( filter & 0x400 ) == 0 || cursor.screenY < screenY - 5120 && cursor.screenX - screenX < 15360 && cursor.screenX - screenX > -15360 ) )
            {
                if ( ( actions & 2 ) != 0 )
                {
                    cursor.takeDamage( damage );
                }
                if ( ( actions & 4 ) != 0 && !wasHit )
                {
                    if ( shieldCounter == 0 )
                    {
                        takeDamage( 40 );
                        adjustWeaponLevel( -2 );
                    }
                    else if ( shieldCounter == 100 )
                    {
                        // Only the first actor with spawnCode 21 (the shield) is triggered, and the
                        // whole scan stops there.
                        for ( int k = GameCanvas.levelSlotCount; k < GameCanvas.actors.length; k++ )
                        {
                            if ( GameCanvas.actors[k].spawnCode == 21 )
                            {
                                GameCanvas.actors[k].removed = true;
                                shieldCounter = 10;
                                return;
                            }
                        }
                    }
                }
                if ( ( actions & 8 ) != 0 )
                {
                    firing = true;
                }
                if ( ( actions & 0x10 ) != 0 )
                {
                    // Action 0x10 takes the first match and stops, so 0x40 is never applied to
                    // that match.
                    parent = cursor;
                    return;
                }
                if ( ( actions & 0x40 ) != 0 )
                {
                    wasHit = true;
                }
            }
        }
    }

    // Adds a snapshot of the current pose at the front of the trail
    private void pushTrail()
    {
        // trail must be allocated before this is called. Every snapshot shifts one place back and
        // the oldest falls off.
        Actor snapshot = new Actor();
        snapshot.kind = 52;
        snapshot.setAction( actionType );
        snapshot.animFrame = animFrame;
        snapshot.posX = posX;
        snapshot.posY = posY;
        for ( int t = trail.length - 1; t > 0; t-- )
        {
            trail[t] = trail[t - 1];
        }
        trail[0] = snapshot;
    }

    // Moves (posX, posY) up to |speed| toward (x, y) without overshooting; true once there
    private boolean stepToward( int x, int y, int speed )
    {
        int dist = distanceTo( x, y );
        int step;
        if ( ( step = Math.abs( speed ) ) > dist )
        {
            step = dist;
        }
        if ( step == 0 )
        {
            return posX == x && posY == y;
        }
        // Under one pixel away the division below would be by zero, so this counts as arrived
        // without moving.
        if ( dist >> 8 == 0 )
        {
            return true;
        }
        // Worked: from (0,0) toward (2560,0) at speed 512, dist is 2560, dx = 512*10/10 = 512 and
        // dy = 0.
        int dx = step * ( x - posX >> 8 ) / ( dist >> 8 );
        int dy = step * ( y - posY >> 8 ) / ( dist >> 8 );
        // A zero step on an axis snaps that axis straight to the target.
        if ( dx == 0 )
        {
            posX = x;
        }
        if ( dy == 0 )
        {
            posY = y;
        }
        int nextX = dx + posX;
        int nextY = dy + posY;
        // Crossing the target on an axis clamps to it, which keeps the move from overshooting.
        if ( ( posX <= x ) != ( nextX <= x ) )
        {
            nextX = x;
        }
        if ( ( posY <= y ) != ( nextY <= y ) )
        {
            nextY = y;
        }
        posX = nextX;
        posY = nextY;
        // Arrival is judged in whole pixels, not fixed point units.
        return nextX >> 8 == x >> 8 && nextY >> 8 == y >> 8;
    }

    // Draws the trail snapshots, older ones fainter, and pulls each toward the player
    private void drawTrail( Graphics graphics )
    {
        if ( trail != null )
        {
            for ( int t = 0; t < trail.length; t++ )
            {
                if ( trail[t] == null )
                {
                    // Snapshots fill from index 0, so the first null ends the list.
                    return;
                }
                trail[t].setCameraRelative( false );
                Sprite sprite = GameCanvas.sprites[trail[t].kind];
                // Alpha falls with age: 114 for the newest, 39 at t = 4 (114 - 94*4/5).
                sprite.setAlpha( sprite.currentPalette, 114 - 94 * t / 5 );
                // Only snapshots at or below the player's y are drawn.
                if ( trail[t].screenY >= GameCanvas.playerActor.screenY )
                {
                    trail[t].paint( graphics, true );
                }
                // The sprite is looked up by kind, so full alpha is restored for other users of
                // it.
                sprite.setAlpha( sprite.currentPalette, 255 );
                // The pull speed grows with age: t << 7 is 0 for the newest and 128 (half a pixel)
                // for t = 1. It runs after drawing, so the move shows on the next frame.
                trail[t].stepToward( GameCanvas.playerActor.posX, GameCanvas.playerActor.posY, t << 7 );
            }
        }
    }

    // Spawns an actor at a random x, at a height set by specialBurstCount
    private void spawnBlast()
    {
        spawnByCode( 2293760 );
        // x falls between 10240 and 51200, that is 40 to 200 px.
        newActor.lastX = newActor.screenX = GameCanvas.randomRange( 10240, 51200 );
        // Each step of specialBurstCount is 32 px: 0 puts the blast at the top, 10 at 81920 (320 px),
        // 7 at 57344 (224 px).
        newActor.lastY = newActor.screenY = 81920 - ( 10 - specialBurstCount ) * 81920 / 10;
        newActor.setCameraRelative( true );
    }
}
