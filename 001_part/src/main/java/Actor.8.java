import javax.microedition.lcdui.Graphics;

// Game entity: player, enemies, projectiles and effects.
// This part holds movement, bounds checking, targeting and the trail effect.
public final class Actor
{
    public static final int[]   frameBasesA     = { 0x2A00<<8, 0x2B00<<8, 0x2C00<<8, 0x2D00<<8, 0x2E00<<8 };
    public static final int[]   FRAME_BASES_B     = { 0x2F00<<8, 0x3000<<8, 0x3100<<8, 0x3200<<8, 0x3300<<8 };
    public static final int[]   FRAME_OFFSETS_C  = { 0x02<<16, 0x03<<16, 0x04<<16, 0x05<<16 };
    // {x, y} pairs in fixed point
    public static final int[][] frameOffsets = { new int[] { 60*256, 200*64 },
        new int[] { 60*256, 600*64 },
        new int[] { 60*256, 1000*64 },
        new int[] { 180*256, 200*64 },
        new int[] { 180*256, 600*64 },
        new int[] { 180*256, 1000*64 }};

    public int             kind;       // actor kind id
    public int             drawFlags;  // bit 0: draw mirrored
    public int             action = -1;// current action
    public int             actionFrame;
    public boolean         active = true;
    public int             slot;       // index into GameCanvas.objectFlags
    public int             group;      // collision group / owner tag
    public int             posX;       // world position, 8-bit fixed point
    public int             posY;
    public int             posX2;      // screen position, 8-bit fixed point (>> 8 = screen px)
    public int             posY2;
    public int[]           bounds = new int[4];  // hit box [minX,minY,maxX,maxY] relative to pos
    public int[]           params;
    public Actor           parent;     // leader or target actor
    public boolean         hidden2;
    public boolean         marked;
    public boolean         attacking;
    public boolean         matchFound; // set when scanActors finds a match
    public int             lane = -1;
    public int             startY;
    public int             dir;        // direction bits / chosen direction frame
    public static int stepX;
    public static int stepY;
    public static int difficulty;
    public static boolean roundOver;
    public static int eventPhase;
    public static int timeLeft;
    public static int score;
    public static int bonusScore;
    public static Actor cursor;
    public static int stageIndex;
    public static int dropLevel;
    public static boolean hasShield = false;
    public static int laneRate = 4;
    public static boolean pipeRide;
    public static int waveTimer;
    public static int shimmerTimer = 0;
    public static Actor[] slotActors = new Actor[5];
    public static boolean groundedFlag;
    public static boolean autoMove;
    public static boolean bossSpawned;
    public static boolean bossDefeated;
    public static int pathX;
    public static int maxStep;          // longest step computed by aimAt
    public static int pathY;
    public static int cooldown;
    public static int bossTimer;
    public static boolean bonusAwarded = false;
    public static boolean[] clearedStages;
    public static int frameCounter3;
    public static int stage;
    public static boolean enabledA = true, enabledB = true, enabledC = true, enabledD = true, enabledE = true;
    public static boolean atCenter = true;
    public static boolean enabledG = true;
    public static int hoverBaseY = 0;
    public static int eventCode = -1;
    public static int eventParam = -1;
    public static int countdown2 = 30;
    public static int lastIndexA = -1, lastIndexB = -1;
    public static boolean firstFrame = true;
    public static boolean debugDraw = false, debugTrace = false;
    public static int lastSound = -1;
    public static int freezeTimer;
    public static final byte[] packedData;
    public static int bonusTimer;
    public static int currentTime;
    public static boolean deathBounce;
    public static int  hitCount;
    public static int  missCount;
    public static int  combo;
    public static int  bounce;
    public static Actor lastSpawned;   // actor created by the latest spawn
    public int velX, velY;             // step toward a target, set by computeStep
    public static int clampMask;       // 1=left, 2=top, 4=right, 8=bottom
    public static boolean aiAttacking;
    public static boolean headingSet;
    public Actor[] trail;              // snapshots for the trail effect, newest first

    // Picks a direction frame from a movement vector; mirrored frames set drawFlags bit 0.
    private int pickFrame( int x, int y, boolean flag, int round )
    {
        int num = 0;
        int absX = Math.abs( x );
        int absY = Math.abs( y );
        dir = 0;
        if ( x > 0 )
            dir |= 1;
        if ( y > 0 )
            dir |= 2;
        if ( flag )
        {
            // With flag, an axis counts as straight only when it is more than twice the other,
            // e.g. x=10, y=4. Without flag it must be more than four times the other.
            if ( absX > 2 * absY )
                dir |= 4;
            else if ( absY > 2 * absX )
                dir |= 8;
        }
        else if ( absY > 4 * absX )
            dir |= 16;
        else if ( absX > 4 * absY )
            dir |= 128;
        else if ( absX > absY )
            dir |= 64;
        else
            dir |= 32;
        switch ( dir )
        {
            case 0:
                num = 7;
                break;
            case 1:
                num = 1;
                break;
            case 2:
                num = 5;
                break;
            case 3:
                num = 3;
                break;
            case 4:
            case 6:
                num = 6;
                break;
            case 5:
            case 7:
                num = 2;
                break;
            case 8:
            case 9:
                num = 0;
                break;
            case 10:
            case 11:
                num = 4;
                break;
            case 16:
            case 17:
                num = 0;
                break;
            case 18:
            case 19:
                num = 6;
                break;
            case 32:
                num = 11;
                break;
            case 33:
                num = 1;
                break;
            case 34:
                num = 7;
                break;
            case 35:
                num = 5;
                break;
            case 64:
                num = 10;
                break;
            case 65:
                num = 2;
                break;
            case 66:
                num = 8;
                break;
            case 67:
                num = 4;
                break;
            case 128:
            case 130:
                num = 9;
                break;
            case 129:
            case 131:
                num = 3;
                break;
            default:
                break;
        }
        // dir keeps the unmirrored frame; only the return value is mirrored. drawFlags bit 0 is
        // only ever set here, never cleared.
        dir = num;
        if ( !flag || num <= 4 )
        {
            if ( !flag && num > 6 )
            {
                // Without flag, frames 7 to 11 mirror 5 to 1, e.g. 11 becomes 1.
                num = 12 - num;
                drawFlags |= 0x1;
            }
        }
        else
        {
            // With flag, frames 5 to 7 are drawn as mirrors of 3 to 1, e.g. 6 becomes 2.
            num = 8 - num;
            drawFlags |= 0x1;
        }
        return round + num;
    }

    // true if any of the given key bits is pressed
    public static boolean hasFlag(int flag) {
        return (GameCanvas.keyState & flag) != 0;
    }

    // Moves by key or touch input and returns the pose to show.
    public final int updateMotion(boolean withReverseGravity)
    {
        int res = 0;
        // The reverse gravity masks add extra keys to the plain ones (4100, 16392). Only the plain
        // keys move at full speed, the extra ones at 7/10, e.g. a speed of 512 (2 px) becomes 358.
        int leftKeys = withReverseGravity ? 37380 : 4100;
        int rightKeys = withReverseGravity ? 149512 : 16392;
        // Of the 3585 keys only 1025 climbs at full speed and sets pose 13; the rest move at 7/10
        // and only with reverse gravity. The 65538 down branch works the same way.
        if (hasFlag(3585))
        {
            if (hasFlag(1025))
            {
                posY2 -= GameData.speedTable[GameCanvas.colorPhase];
                res = 13;
            }
            else if (withReverseGravity)
                posY2 -= GameData.speedTable[GameCanvas.colorPhase] * 7 / 10;
        }
        else if (hasFlag(229378))
        {
            if (hasFlag(65538))
                posY2 += GameData.speedTable[GameCanvas.colorPhase];
            else if (withReverseGravity)
                posY2 += GameData.speedTable[GameCanvas.colorPhase] * 7 / 10;
        }
        // Horizontal poses are set after the vertical one, so a diagonal press shows 1 or 2 (3 or
        // 4 after 7 idle frames), not 13.
        if (hasFlag(leftKeys))
        {
            res = 1;
            if (GameCanvas.idleFrames >= 7)
                res += 2;
            if (hasFlag(4100))
                posX2 -= GameData.speedTable[GameCanvas.colorPhase];
            else
                posX2 -= GameData.speedTable[GameCanvas.colorPhase] * 7 / 10;
        }
        else if (hasFlag(rightKeys))
        {
            res = 2;
            if (GameCanvas.idleFrames >= 7)
                res += 2;
            if (hasFlag(16392))
                posX2 += GameData.speedTable[GameCanvas.colorPhase];
            else
                posX2 += GameData.speedTable[GameCanvas.colorPhase] * 7 / 10;
        }
        // Keys 512 and 2048 override any pose chosen above.
        if (hasFlag(512))
        {
            res = 14;
        }
        else if (hasFlag(2048))
        {
            res = 15;
        }
        // touch input: move toward the touched point
        if (GameCanvas.focusSlot2 != -1 && GameCanvas.hoverIndex != -1)
        {
            // Taps at y >= 299 over the bottom corner buttons, and taps on the 33x32 areas tested
            // below, never move the player.
            if ((GameCanvas.focusSlot2 <= GameCanvas.buttonWidth || GameCanvas.focusSlot2 >= 240 - GameCanvas.boxWidth) && GameCanvas.hoverIndex >= 299)
            {
                return res;
            }
            if (GameCanvas.currentMenu == 5)
            {
                if (GameCanvas.isPointerOver(59, 79, 33, 32) || GameCanvas.isPointerOver(150, 79, 33, 32))
                    return res;
            }
            else if (GameCanvas.isPointerOver(2, 60, 33, 32) || GameCanvas.isPointerOver(205, 60, 33, 32))
                return res;
            // own position in screen px
            int playerx = posX2 >> 8;
            // Screen y sits 45 px below posY2 >> 8; the snap below undoes this with (hoverIndex -
            // 45) << 8.
            int playery = (posY2 >> 8) + 45;
            // Writes back to GameCanvas.hoverIndex, so a target above 45 px is raised to 45 for
            // later readers too.
            if (GameCanvas.hoverIndex < 45)
                GameCanvas.hoverIndex = 45;
            // Targets at y 320 or more are ignored.
            if (GameCanvas.hoverIndex < 320)
            {
                if (GameCanvas.currentMenu == 5 && GameCanvas.confirmCount == 1)
                    GameCanvas.camShake++;
                if (GameCanvas.focusSlot2 < playerx)
                {
                    // walking left
                    if (Math.abs(playery - GameCanvas.hoverIndex) < 20)
                    {
                        // Full speed when the other axis is within 20 px, otherwise 7/10.
                        posX2 -= GameData.speedTable[GameCanvas.colorPhase];
                    }
                    else
                        posX2 -= GameData.speedTable[GameCanvas.colorPhase] * 7 / 10;
                    if (GameCanvas.hoverIndex < playery)
                    {
                        res = 14;
                    }
                    else
                    {
                        res = 1;
                        if (GameCanvas.idleFrames >= 7)
                            res += 2;
                    }
                }
                else if (GameCanvas.focusSlot2 > playerx)
                {
                    // walking right
                    if (Math.abs(playery - GameCanvas.hoverIndex) < 20)
                        posX2 += GameData.speedTable[GameCanvas.colorPhase];
                    else
                        posX2 += GameData.speedTable[GameCanvas.colorPhase] * 7 / 10;
                    if (GameCanvas.hoverIndex < playery)
                    {
                        res = 15;
                    }
                    else
                    {
                        res = 2;
                        if (GameCanvas.idleFrames >= 7)
                            res += 2;
                    }
                }
                // vertical movement toward target y
                if (GameCanvas.hoverIndex < playery)
                {
                    if (Math.abs(playerx - GameCanvas.focusSlot2) < 20)
                        posY2 -= GameData.speedTable[GameCanvas.colorPhase];
                    else
                        posY2 -= GameData.speedTable[GameCanvas.colorPhase] * 7 / 10;
                    // Overwrites 14 or 15 from the horizontal branch, so an upward target always
                    // ends with pose 13.
                    res = 13;
                }
                else if (GameCanvas.hoverIndex > playery)
                {
                    if (Math.abs(playerx - GameCanvas.focusSlot2) < 20)
                        posY2 += GameData.speedTable[GameCanvas.colorPhase];
                    else
                        posY2 += GameData.speedTable[GameCanvas.colorPhase] * 7 / 10;
                }
                // snap to target when closer than one step
                if (Math.abs(playerx - GameCanvas.focusSlot2) < GameData.speedTable[GameCanvas.colorPhase] >> 8)
                    posX2 = GameCanvas.focusSlot2 << 8;
                // The shift binds before <, so the threshold is one step in whole pixels.
                if (Math.abs(playery - GameCanvas.hoverIndex) < GameData.speedTable[GameCanvas.colorPhase] >> 8)
                    posY2 = GameCanvas.hoverIndex - 45 << 8;
                // The highlight clears only once both axes are within one step.
                if (Math.abs(playerx - GameCanvas.focusSlot2) < GameData.speedTable[GameCanvas.colorPhase] >> 8 && Math.abs(playery - GameCanvas.hoverIndex) < GameData.speedTable[GameCanvas.colorPhase] >> 8)
                {
                    GameCanvas.highlightRow = -1;
                    GameCanvas.highlightCol = -1;
                }
            }
        }
        return res;
    }

    // Keeps the hit box inside the 240x320 screen area
    private void clampToBounds()
    {
        // how far the hit box is outside each boundary
        int deltaX = 0;
        int deltaY = 0;
        clampMask = 0;
        if (posX2 + bounds[2] > 61440)
        {
            clampMask |= 4;
            // The +1 leaves the right edge one unit inside: an edge at 61450 gives deltaX 11 and
            // ends at 61439, just under 240 px.
            deltaX = posX2 + bounds[2] - 61440 + 1;
        }
        else if (posX2 + bounds[0] < 0)
        {
            clampMask |= 1;
            // deltaX is negative here, so subtracting moves the box right until its left edge is
            // exactly 0.
            deltaX = posX2 + bounds[0] - 0;
        }
        // The bottom test adds 25 px (6400) below the hit box and compares against 81920, which is
        // 320 px.
        if (posY2 + bounds[3] + 6400 > 81920)
        {
            clampMask |= 8;
            deltaY = posY2 + bounds[3] + 6400 - 81920 + 1;
        }
        else if (posY2 + bounds[1] < 0)
        {
            clampMask |= 2;
            deltaY = posY2 + bounds[1] - 0;
        }
        posX2 -= deltaX;
        posY2 -= deltaY;
        syncPosition(true);
    }

    // Tests whether world (x, y) touches a solid tile.
    // mode 0: the four hit box corners. Otherwise: the four neighbours 8 px away;
    // mode 1 also updates the direction bits.
    private boolean canStep( int x, int y, int mode )
    {
        boolean result = false;
        if ( mode != 0 )
        {
            // Left is tested before right and up before down, so at most one side of each pair is
            // reported. 8*256 is 8 px.
            if ( GameCanvas.isSolidAt( x - 8*256, y ) )
            {
                if ( mode == 1 )
                {
                    dir |= 1;
                }
                result = true;
            }
            else if ( GameCanvas.isSolidAt( x + 8*256, y ) )
            {
                if ( mode == 1 )
                {
                    // Clears every bit except bit 1, not only bit 0.
                    dir &= 2;
                }
                result = true;
            }
            if ( GameCanvas.isSolidAt( x, y - 8*256 ) )
            {
                if ( mode == 1 )
                {
                    dir |= 2;
                }
                result = true;
            }
            else if ( GameCanvas.isSolidAt( x, y + 8*256 ) )
            {
                if ( mode == 1 )
                {
                    // Keeps only bit 0.
                    dir &= 1;
                }
                result = true;
            }
        }
        else
        {
            if ( GameCanvas.isSolidAt( x + bounds[0], y + bounds[1] ) )
                result = true;
            if ( GameCanvas.isSolidAt( x + bounds[2], y + bounds[1] ) )
                result = true;
            if ( GameCanvas.isSolidAt( x + bounds[0], y + bounds[3] ) )
                result = true;
            if ( GameCanvas.isSolidAt( x + bounds[2], y + bounds[3] ) )
                result = true;
        }
        return result;
    }

    /*
     * Moves sideways to the nearest free position, up to 15 steps of 16 px
     */
    private void findFreeSpot( int numArgs )
    {
        int num = 0;
        int num2;
        // Tries distances of 16 to 240 px (4096 units per step). If every one is blocked on both
        // sides, posX stays put.
        while ( ++num <= 15 )
        {
            // The right side is tried first at each distance, and num2 keeps whichever side gets
            // used. Positions at or past dataLength, or at or below 0, count as blocked.
            if ( ( ( num2 = posX + 16*256 * num ) >= GameCanvas.dataLength || canStep( num2, posY, numArgs ) ) && ( ( num2 = posX - 16*256 * num ) <= 0 || canStep( num2, posY, numArgs ) ) )
            {
                continue;
            }
            posX = num2;
            syncPosition( false );
            break;
        }
    }

    // hidden2 requests attacking for a single update
    private void updateFlipState()
    {
        // attacking lasts one update. A hidden2 set while attacking waits for the next update, so
        // attacking is never true twice in a row.
        if ( attacking )
        {
            attacking = false;
        }
        else
        {
            if ( hidden2 )
            {
                attacking = true;
                hidden2 = false;
            }
        }
    }

    // Follows the parent chain to its leader; true if no leader up the target chain is active.
    private boolean findTargetLeader()
    {
        // cursor is static and is left at the last actor visited.
        cursor = this;
        boolean result = false;
        // params is read at the end even when this test fails, so it must be set for every kind
        // that reaches here.
        if ( ( GameCanvas.objectFlags[slot] & 8 ) != 0 && ( kind == 24 || params[GameData.kindIndex[kind]] > 1 ) )
        {
            result = true;
            while ( cursor.parent != null )
            {
                cursor = cursor.parent;
            }
            // Walks lastTargetId links from the root. A link of -1 ends the walk with true; an
            // actor with countdown3 > 0 or aggressive set ends it with false.
            while ( cursor.countdown3 <= 0 && !cursor.aggressive )
            {
                if ( cursor.lastTargetId == -1 )
                {
                    aiAttacking = result & params[GameData.kindIndex[kind]] > 2;
                    return result;
                }
                cursor = GameCanvas.actors[cursor.lastTargetId];
            }
            result = false;
        }
        aiAttacking = result & ( params[GameData.kindIndex[kind]] > 2 );
        return result;
    }

    // Sets velX/velY to a step of the given speed toward the actor; returns the Manhattan distance
    private int computeStep( int targetId, int fps )
    {
        int tx = GameCanvas.actors[targetId].posX2 - posX2;
        int ty = GameCanvas.actors[targetId].posY2 - posY2;
        int distance;
        if ( ( distance = Math.abs(tx) + Math.abs(ty) ) != 0 )
        {
            // Scaled by the Manhattan distance, so |velX| + |velY| is at most fps: tx=300,
            // ty=-100, fps=8 gives 6 and -2.
            velX = fps * tx / distance;
            velY = fps * ty / distance;
        }
        else
        {
            // On top of the target the step points straight down (+y) at full speed.
            velX = 0;
            velY = fps;
        }
        return distance;
    }

    private static void resetGlobals()
    {
        frameCounter3 = 0;
        stage = 0;
        enabledA = true;
        enabledB = true;
        enabledC = true;
        enabledD = true;
        enabledE = true;
        atCenter = true;
        enabledG = true;
        hoverBaseY = 0;
        eventCode = -1;
        eventParam = -1;
        lastIndexA = -1;
        lastIndexB = -1;
        countdown2 = 31;
        debugDraw = false;
        debugTrace = false;
        lastSound = -1;
    }

    // Resets the global state for a new game
    public static void resetGame()
    {
        autoMove = false;
        bossSpawned = false;
        bossDefeated = false;
        score = 0;
        bonusScore = 0;
        bonusAwarded = false;
        resetGlobals();
        groundedFlag = false;
        roundOver = false;
        // Needs GameCanvas.player to exist; its energy and rate come from the current colorPhase.
        GameCanvas.player.energy = GameData.energyTable[GameCanvas.colorPhase][difficulty / 1];
        GameCanvas.player.rate = GameData.rateTable[GameCanvas.colorPhase];
        // Four per colorPhase: colorPhase 2 gives stageIndex 9.
        stageIndex = 1 + GameCanvas.colorPhase * 4;
        GameCanvas.player.hitCounter = 0;
        GameCanvas.player.hitDelay = 0;
        eventPhase = 0;
        timeLeft = 300;
        firstFrame = true;
        combo = 0;
        bounce = 0;
        deathBounce = false;
        hitCount = 0;
        missCount = 0;
        bonusTimer = 0;
        cursor = null;
        lastSpawned = null;
        laneRate = 4;
        waveTimer = 0;
        pipeRide = false;
        freezeTimer = 0;
        GameCanvas.roundScore = 0;
        GameCanvas.roundBonus = 0;
        hasShield = false;
        resetActors();
        GameCanvas.statShots = 0;
        GameCanvas.statHits = 0;
        GameCanvas.statKills = 0;
        GameCanvas.statItems = 0;
        GameCanvas.statTime = 0;
        GameCanvas.eventCounter = 0;
        GameCanvas.eventTimer = 0;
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

    // Sets stepX/stepY toward (x, y), limited to maxStep
    private void aimAt( int x, int y )
    {
        int dy = y - posY;
        int dx = x - posX;
        int dist;
        if ( ( dist = distanceTo( x, y ) ) == 0 )
        {
            // At zero distance headingSet is left unchanged; this method only ever sets it to
            // true.
            stepY = 0;
            stepX = 0;
            return;
        }
        // Within reach the step lands exactly on the target; otherwise it is scaled down. For
        // example dx=2000, dy=0, maxStep=500 gives stepX 500, since dist is 2000 on a straight
        // line.
        if ( dist <= maxStep )
        {
            stepX = dx;
            stepY = dy;
        }
        else
        {
            stepX = dx * maxStep / dist;
            stepY = dy * maxStep / dist;
        }
        headingSet = true;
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
            if ( ( ( filter & 4 ) == 0 || cursor.lane == lane ) && ( ( filter & 8 ) == 0 || cursor.lane == GameCanvas.player.lane )
                    && ( ( filter & 0x10 ) == 0 || cursor.lane <= GameCanvas.player.lane ) && ( ( filter & 0x20 ) == 0 || cursor.countdown3 > 0 || cursor.recoveryTimer > 0 )
                    && ( ( filter & 0x40 ) == 0 || cursor.aggressive || group == GameCanvas.playerGroup && ( cursor.kind == 8 || cursor.kind == 54 ) )
                    && ( ( filter & 0x100 ) == 0 || cursor.group != group ) && ( ( filter & 0x200 ) == 0 || cursor.targetable )
                    && ( ( filter & 0x80 ) == 0 || isRelated( group, GameCanvas.activeIndices[idx] ) )
                    && ( ( filter & 0x400 ) == 0 || cursor.posY2 < posY2 - 5120 && cursor.posX2 - posX2 < 15360 && cursor.posX2 - posX2 > -15360 ) )
            {
                if ( ( actions & 2 ) != 0 )
                {
                    cursor.takeHit( damage );
                }
                if ( ( actions & 4 ) != 0 && !hidden2 )
                {
                    if ( eventPhase == 0 )
                    {
                        takeHit( 40 );
                        adjustEnergy( -2 );
                    }
                    else if ( eventPhase == 100 )
                    {
                        // Only the first role 21 actor is triggered, and the whole scan stops
                        // there.
                        for ( int k = GameCanvas.dynamicStart; k < GameCanvas.actors.length; k++ )
                        {
                            if ( GameCanvas.actors[k].role == 21 )
                            {
                                GameCanvas.actors[k].triggered = true;
                                eventPhase = 10;
                                return;
                            }
                        }
                    }
                }
                if ( ( actions & 8 ) != 0 )
                {
                    matchFound = true;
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
                    hidden2 = true;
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
        snapshot.setAction( action );
        snapshot.actionFrame = actionFrame;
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
                trail[t].syncPosition( false );
                Sprite sprite = GameCanvas.sprites[trail[t].kind];
                // Alpha falls with age: 114 for the newest, 39 at t = 4 (114 - 94*4/5).
                sprite.setColor( sprite.color, 114 - 94 * t / 5 );
                // Only snapshots at or below the player's y are drawn.
                if ( trail[t].posY2 >= GameCanvas.player.posY2 )
                {
                    trail[t].draw( graphics, true );
                }
                // The sprite is looked up by kind, so full alpha is restored for other users of
                // it.
                sprite.setColor( sprite.color, 255 );
                // The pull speed grows with age: t << 7 is 0 for the newest and 128 (half a pixel)
                // for t = 1. It runs after drawing, so the move shows on the next frame.
                trail[t].stepToward( GameCanvas.player.posX, GameCanvas.player.posY, t << 7 );
            }
        }
    }

    // Spawns an actor at a random x, at a height set by dropLevel
    private void spawnDrop()
    {
        spawnEffect( 2293760 );
        // x falls between 10240 and 51200, that is 40 to 200 px.
        lastSpawned.startX = lastSpawned.posX2 = GameCanvas.randomRange( 10240, 51200 );
        // Each dropLevel is 32 px: 0 puts the drop at the top, 10 at 81920 (320 px), 7 at 57344
        // (224 px).
        lastSpawned.startY = lastSpawned.posY2 = 81920 - ( 10 - dropLevel ) * 81920 / 10;
        lastSpawned.syncPosition( true );
    }
}
