public final class Actor {

    // Sprite frame base ids
    public static final int[] FRAME_BASES_A = {2752512, 2818048, 2883584, 2949120, 3014656};
    /**
     * neighbouring entries in both base tables differ by 65536.
     */
    public static final int[] FRAME_BASES_B = {3080192, 3145728, 3211264, 3276800, 3342336};
    public static final int[] FRAME_OFFSETS_C = {131072, 196608, 262144, 327680};
    public static final int[][] frameOffsets = {{15360, 12800}, {15360, 38400}, {15360, 64000}, {46080, 12800}, {46080, 38400},
            {46080, 64000}};

    public int kind;
    public int drawFlags;
    public int actionType = -1;
    public int bonusType;
    public int drawLayer;
    public boolean active = true;
    public boolean onGround;
    public boolean attached;
    public boolean alerted;
    public boolean stuck;
    public boolean dead;
    public boolean airborne;
    public int slot;
    public int group;
    public int posX;
    public int posY;
    public int posX2;
    public int posY2;
    public int[] palette;
    public int[] bounds = new int[4];
    public int[] params;
    public Actor parent;
    public boolean spawnPending;
    public boolean removed;
    public boolean hidden2;
    public boolean initialized;
    public boolean carrying;
    public boolean attacking;
    public boolean attacking2;
    public boolean aggressive;
    public boolean marked;
    public int lane = -1;
    public int lastTargetId = -1;
    public int countdown3;
    public int animFrame = -1;
    public int animIndex2 = -1;
    public int health;
    public int energy;
    public int timer;
    public int lastX;
    public int damage;
    public int stepX;
    public int coins;
    public int duration;
    public int phase;
    public static int scratchX;
    public static int scratchY;
    public static int scratchZ;
    public static int stage;
    public static boolean levelJustLoaded;
    public static int pathX;
    public static int pathY;
    public static int stageId;
    public static int lastBonus;
    public static boolean dropDone;
    public static int bonusCount;
    public static int anchorIndex;
    public static int camTargetX;
    public static int camTargetY;
    public static Actor cursor;
    public static boolean mirrored;
    public static int flashTimer;
    public static boolean debugDraw = false;
    public static int diffX;
    public static int diffY;
    public static int[] scratchBounds = new int[4];
    public static boolean debugTrace = false;
    public static int startFrameB;
    public static int frameRate = 4;
    public static int lastDirection = -1;
    public static int maskHigh = 1537;
    public static int maskLow = 1025;
    public static int startFrameC;
    public static int startFrameD;
    public static boolean hitA;
    public static int absX;
    public static int absY;
    public static boolean hitB;
    public static boolean autoMove = false;
    public static boolean isRetreating = false;
    public static boolean isPatrolling = false;
    public static int[][] cellGrid = new int[5][3];
    public static int cycleCount = 0;
    public static int cycleIndex = 0;
    public static int lastTick = 0;
    public static boolean isHunting = false;
    public static Actor[] activeActors = new Actor[5];
    public static Actor[] queuedActors = new Actor[5];
    public static boolean bossActive = false;
    public static Actor[] pairActors = new Actor[2];
    public boolean redrawNeeded = false;
    public boolean highlighted = false;
    public static boolean aiMoved;
    public static boolean aiAttacking;
    public static boolean hitAB;
    public static boolean turning;
    public static int ammo;
    public static int cooldown;
    public static int ammoIndex;
    public static int soundId;
    public static boolean levelClear;
    public static int animIndex;
    public static int animIndex1;
    public static boolean paused = false;
    private static byte[] packedBuffer;
    public static int totalInvolved;
    public static int countdown;
    public static boolean[] canMoveFlags;
    public static boolean[] blockedFlags;
    public static int[] sineTable;
    public static boolean firstHit;
    public static int phaseTimer;
    public static int patternSize;
    public static boolean allowMove = true;
    public static boolean allowJump = true;
    public static boolean allowFire = true;
    public static boolean allowPause = true;
    public static boolean allowScroll = true;
    public static boolean allowSpawn = true;
    public static boolean allowTimer = true;
    public static int bonusTimer = 0;
    public static int nextEvent = -1;
    public static int eventCode = -1;
    public static int eventDelay = 30;
    public static int lastIndexA = -1;
    public static int lastIndexB = -1;
    public static boolean levelStarted = true;
    public static boolean victory = false;
    public static int dragX = 0;
    public static int dragY = 0;
    public static boolean finishing = false;
    public static boolean armed = false;
    public static int splitFrontId = 0;
    public static int splitBackId = 0;
    public static int behaviorId = -1;
    public static int lives = 0;
    public static int phaseCounter = 0;
    public static int swayCenter;
    public static int swayPos;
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
    /**
     * all six orderings of 0, 1 and 2.
     */
    public static final int[][] permutations = {{0, 1, 2}, {0, 2, 1}, {1, 0, 2}, {1, 2, 0}, {2, 0, 1}, {2, 1, 0}};
    public int homeLane = -1;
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
    public static int attackFrame;
    public static int startFrameE;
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
    public static boolean finishingC;
    public static int nextSpawnTimer;
    public static int nextSpawnTimer2;
    public static int[] historyX;
    public static int[] historyY;
    public int posX1;
    public int posY1;
    public static final byte[] SOUND_DATA;
    public static final byte[] idleSeq;
    public static final byte[] loopSeq;
    public static final byte[] endSeq;
    public static final byte[] pauseSeq;
    public static int totalActive;
    public static int activeSlots;
    public static final int[] offsetsX;
    public static final int[] offsetsY;
    public int infoBits;
    public static Actor focusActor;
    public int counter1 = -1;
    public int subTimer;
    public int frameIndex;
    public boolean jumping;
    public int velX;
    public int velY;
    public int turnDelay;
    public int turnTimer;
    public int hitTimer;
    public boolean toggle;
    public int hitX;
    public int hitY;
    public static int idleCounter;
    public static boolean mirroredB;
    public static boolean bossFlag;
    public Actor[] children;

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
        attackFrame = -1;
        startFrameE = 0;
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
        SOUND_DATA = new byte[]{1, 11, 6, 16};
        idleSeq = new byte[]{3, 13, 8, 18};
        loopSeq = new byte[]{2, 12, 7, 17};
        endSeq = new byte[]{0, 10, 5, 15};
        pauseSeq = new byte[]{4, 14, 9, 19};
        // the four entries step by 11520 along +x, +y, -x and -y in turn.
        offsetsX = new int[]{11520, 0, -11520, 0};
        offsetsY = new int[]{0, 11520, 0, -11520};
        mirroredB = false;
    }

    /**
     * spawnData holds one record per actor starting at Game.colorTable2[spriteIndex]: +1 kind, +2
     * action, +3 flags, +4 param count, +5 and +7 x and y, +9 four palette shorts, +17 the params
     * as 2-byte big-endian pairs.
     */
    public final void load(int spriteIndex, byte[] spawnData) {
        int recordOffset = Game.colorTable2[spriteIndex];

        // the kind byte is signed and used as an array index, so it must be 0..127.
        kind = (spawnData[recordOffset + 1]);
        slot = spriteIndex;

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
        posX = Game.readUInt16(spawnData, recordOffset + 5) << 8;
        posY = Game.readUInt16(spawnData, recordOffset + 7) << 8;

        // the palette array is allocated once and reused when the actor is loaded again.
        if (palette == null)
            palette = new int[4];

        for (int c = 0; c < 4; c++)
            palette[c] = Game.readShortBE(spawnData, recordOffset + 9 + c * 2);

        byte count;
        if ((count = spawnData[recordOffset+4])> 0){
            byte[] raw = new byte[count*2];
            System.arraycopy(spawnData,recordOffset+17,raw,0,raw.length);

            params = new int[count];
            // the high byte is sign-extended and the low byte is masked, so params are signed
            // 16-bit; 0xFF 0xFF reads as -1, which later code keeps as the "none" marker.
            for(int n=0;n<params.length;n++)
                params[n] = (raw[n*2]<<8)|(raw[n*2+1]&0xFF);
        }
        lastTargetId = -1;
        if (ActorData.targetParam[kind] > -1)
        {
            lastTargetId = params[ActorData.targetParam[kind]];
            // -1 is kept as the marker; any other value is taken as unsigned 16-bit, so -2 becomes
            // 65534.
            if (lastTargetId != -1)
                lastTargetId &= 65535;
        }

        if (ActorData.bonusParam[kind] > 0)
        {
            params[ActorData.bonusParam[kind]] +=ActorData.bonusByDifficulty[Game.difficulty];
        }

        coins = 0;
        parent = null;

        initState();
    }

    private void initState() {
        active = true;

        lane = -1;
        if (ActorData.laneParam[kind] > -1)
            lane = params[ActorData.laneParam[kind]];

        animIndex2 = -1;
        if (ActorData.aiParam[kind] > -1)
        {
            animIndex2 = params[ActorData.aiParam[kind]];
            if(animIndex2 !=-1)
                animIndex2 &=255;
            computeAiAction(animIndex2);
        }

        animFrame = -1;
        if (ActorData.animParam[kind] > -1)
        {
            animFrame = params[ActorData.animParam[kind]];
            if(animFrame !=-1)
                animFrame &=65535;
        }

        counter1 = -1;
        subTimer = 0;
        frameIndex = 0;
        jumping = false;
        velX = 0;
        velY = 0;
        duration = 0;

        if (ActorData.healthParam[kind] > -1)
        {
            // health and energy are kept shifted left by 9, so a param of 10 gives 5120.
            health = params[ActorData.healthParam[kind]] << 9;
            energy = params[ActorData.healthParam[kind] + 1] << 9;
        }

        countdown3 = ActorData.defaultCountdown[kind];
        boolean fast = false;
        removed = false;
        spawnPending = false;
        initialized = false;
        timer = 0;

        aggressive = true;
        carrying = true;
        attacking = false;

        hidden2 = false;
        attacking2 = false;
        phase = -1;

        switch(kind)
        {
            case 0:
                stageId = params[0];
                break;
            case 8:
            case 54:
                aggressive = false;
                this.duration = 100;
                break;
            case 9:
                if (actionType == 17)
                {
                    // this constant is 0x80000004, which has the sign bit and bit 2 set.
                    infoBits = -2147483644;
                }
                break;
            case 10:
                this.duration = 200;
                break;
            case 11:
                this.duration = 20;
                break;
            case 13:
                setCameraRelative(false);
                break;
            case 17:
                this.duration = 50;
                break;
            case 18:
                lastX = posX;

                this.duration = 50;
                // the countdown comes from a param read as unsigned 16-bit and replaces the
                // default from ActorData.
                countdown3 = params[13]&0xFFFF;
                break;
            case 21:
                counter1 = 10;
                this.duration = 35;
                break;
            case 22:
                counter1 =0;

                countdown3=params[5]&0xFFFF;
                fast = true;
                if(actionType!=7)
                    this.duration=25;
                else
                    this.duration=50;
                break;
            case 23:
            case 33:
            case 46:
                aggressive=false;
                if (kind == 46)
                    if(params[2]==4)
                    {
                        aggressive=true;
                        countdown3=350;
                        phase=-1;
                    }
                break;
            case 28:
                // the action goes in the top byte; an action of 128 or more makes infoBits
                // negative.
                infoBits = (actionType<<24);
                lane = 6;
                break;
            case 30:
            case 56:
            case 59:
                damage = posY;
                lastX = posX;
                break;
            case 32:
                this.duration = 45;
                break;
            case 34:
                aggressive = false;
                this.duration = 50;
                counter1 = 0;
                countdown3 = params[1]&0xFFFF;
                fast = true;
                break;
            case 35:
                this.duration = 70;
                counter1 = 30;
                if (actionType == 4)
                    countdown3*=2;
                break;
            case 41:
                animFrame = 46;
                counter1=0;
                this.duration=30;
                fast = true;
                // this takes countdown3 before the difficulty scaling at the end of initState, so
                // homeLane holds the unscaled value.
                if (group != Game.currentGroup)
                    homeLane = countdown3;
                break;
            case 43:
                this.duration = 400;
                break;
            case 44:
                this.duration = 45;
                break;
            case 47:
                counter1=params[2]&0xFF;
                this.duration=params[7]&0xFF;
                countdown3 =params[6]&0xFFFF;
                fast = true;
                break;
            case 50:
                animFrame=62;
                // the doubled value is scaled again below with the fast table.
                countdown3<<=1;
                fast = true;
                break;
            default:
                break;
        }

        // durations and countdowns are scaled by difficulty percentage
        this.duration = (this.duration * ActorData.durationScale[Game.difficulty]) / 100;

        // a goal is only counted when Game.resumeState is null.
        if (ActorData.goalWeight[kind] > 0 && Game.resumeState == null)
            Game.goalCount++;

        // 0 and 1 are left unscaled; with a scale of 150 a countdown of 40 becomes 60, and integer
        // division truncates.
        if (countdown3 > 1)
            countdown3 = (countdown3 * (fast ? ActorData.fastCountdownScale : ActorData.countdownScale)[Game.difficulty]) / 100;
    }

    /**
     * this reuses the pool actor at index i and overwrites the static cursor on every call. The
     * pool actor needs a non-null palette, because System.arraycopy throws on a null target.
     */
    public final Actor spawnChild(int i) {
        cursor = Game.actorPool[i];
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

        cursor.coins = coins + params[ActorData.bonusParam[cursor.kind] + 3];

        // this runs last so it sees the copied params and the computed coins.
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
            posX = (Game.cameraX>> 8<<8) + posX2;
            posY = (Game.cameraY>> 8<<8) + posY2;
        }
        else
        {
            posX2 = posX - (Game.cameraX>>8<<8);
            posY2 = posY - (Game.cameraY>>8<<8);
        }
    }

    public final void setAction(int i)
    {
        // with no sprite loaded for this kind, only the action is stored; no reset or draw
        // happens.
        if (Game.sprites[kind] ==null)
        {
            actionType = i;
            return;
        }

        // this reads the previous actionType, before it is replaced below.
        if (kind == 41)
            if (group != Game.currentGroup)
                aggressive = (actionType == 35 || (actionType >= 16 && actionType <= 20));

        // bonusType, drawLayer and onGround are only reset when the action really changes.
        if (i != actionType)
        {
            actionType = i;

            bonusType = 0;

            drawLayer = 0;

            onGround = false;

            // exceptions from draw are caught, so setAction never throws from here; the clip is
            // set back to the full 240x320 screen.
            try{draw();}
            catch(Exception ex){
                Game.screenGraphics.setClip(0,0,240,320);
                Game.screenGraphics.setColor(0);
                Game.screenGraphics.fillRect(0,0,1,1);
            }
        }
    }

    /**
     * this writes to the Sprite shared by every actor of this kind. Signs are dropped, so -5 is
     * stored as 5, and hasBounds is false when both corners are equal.
     */
    private void setSpriteBounds(int x1, int y1, int x2, int y2){
        Game.sprites[kind].hasBounds=(x1!=x2||y1!=y2);
        Game.sprites[kind].boundX2=Math.abs(x2);
        Game.sprites[kind].boundY2=Math.abs(y2);
        Game.sprites[kind].boundX1=Math.abs(x1);
        Game.sprites[kind].boundY1=Math.abs(y1);
    }

    /**
     * returns false when no sprite is loaded for this kind.
     */
    private boolean hasMultipleFrames() {
        Sprite sprite;
        if ((sprite=Game.sprites[kind])==null) return false;
        if (sprite.getFrameCount(sprite.getAnimation(actionType,bonusType))>1) return true;
        return false;
    }
}
