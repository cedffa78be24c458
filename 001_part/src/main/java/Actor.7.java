public final class Actor {

    public       int        kind;
    /**
     * Each entry is a frame number shifted left by 16, the encoding spawnEffect reads with action
     * >> 16: 0x2A0000 is frame 42.
     */
    public static final int[]      FRAME_BASES_A  = {0x2A0000, 0x2B0000, 0x2C0000, 0x2D0000, 0x2E0000};
    public static final int[]      FRAME_BASES_B  = {0x2F0000, 0x300000, 0x310000, 0x320000, 0x330000};
    public static final int[]       FRAME_OFFSETS_C  = {0x20000, 0x30000, 0x40000, 0x50000};
    /**
     * Positions carry 8 fractional bits: 15360 = 60 << 8 and 46080 = 180 << 8, with rows at 50,
     * 150 and 250 px.
     */
    public static final int[][]     GRID_POSITIONS = {{15360, 12800}, {15360, 38400}, {15360, 64000}, {46080, 12800}, {46080, 38400},
            {46080, 64000}};
    public int          drawFlags;
    public        int          actionType     = -1;
    public int          drawLayer;
    public int          imageIndex;
    public    boolean             active          = true;
    public    boolean             attached;
    public    boolean             dead;
    public    boolean             airborne;
    public    int             group;
    public int                   posX;
    /**
     * posX2 and posY2 carry 8 fractional bits, so 30 << 8 is 30 px.
     */
    public int                   posX2;
    public int                   posY2;

    public  int[]               palette;
    public  int[]               bounds          = new int[4];       //current bounding rectangle
    public  int[]               params;

    public        Actor             parent;

    public static int sharedCounter;
    public static int sharedState;
    public static int scrollStepX;
    public static int scrollStepY;
    public static int difficulty;
    public static int playerX;
    public static int playerY;
    public static int sharedValue;

    /**
     * The columns are a used flag, then x and y.
     */
    public static int[][]  slotTable = new int[5][3];
    public static int   slotIndex = 0;
    public static boolean alarmSet = false;
    public static Actor[] slotActors  = new Actor[5];
    public static int   lastBonus;
    public static int[]    sharedPalette;
    public static boolean    facingLeft = false;
    public static int   cycleSlot = 0;
    public static int[]      statBuffer    = new int[9];

    public static final byte[] moveBytes;
    public static int   eventCount;
    public static final byte[] stepBytes;
    public static final byte[] hitBytes;

    public static Actor mainPlayer;

    public boolean         initialized;
    public int            health;
    public int            energy;
    public int            timer;
    public int             duration;
    public int           lastX;
    public int           lastY;
    public int           variant;
    public int           delay;
    public int           phase;
    public int           lane = -1;
    public int           countdown3;
    public boolean       aggressive;
    public  boolean             grabbed;
    public  boolean             jumping;

    //counters
    public int           counter1        = -1;
    public boolean         attacking2;

    public int           animIndex2       = -1;
    public int            animFrame        = -1;
    public  int           subTimer;
    public  int           frameIndex;

    //motion
    public int           velX;
    public int           velY;

    public int           counterA;
    public int           counterB;
    public int           counterC;

    public int          homeDrawX;
    public int          hold;

    public static int pendingMask;


    /**
     * Spawns one actor chosen by the bit fields of action, then sets up mainPlayer right after
     * allocateActor, and returns activeActorCount. A nonzero low 16 bits spawns from the current
     * animation entry and needs animIndex2 >= 0. Bits 16 to 23 give frame action >> 16 (1769472 =
     * 0x1B0000 is frame 27), and bits 24 to 30 give frame action >> 24. Negative values are fixed
     * codes with the sign bit set.
     */
    public final int spawnEffect(int action) {
        int i;
        if (action > 0) {
            if (((action & 0xffff) != 0) && (animIndex2 >= 0)) {
                GameCanvas.allocateActor(group, action);
                mainPlayer.setFrame(GameCanvas.levelTiles[animIndex2][frameIndex][0]);
                // Entry bytes 1 and 2 are pixel offsets from the spawner, shifted into position
                // units with 8 fractional bits.
                mainPlayer.posX2 = posX2 + (GameCanvas.levelTiles[animIndex2][frameIndex][1] << 8);
                mainPlayer.posY2 = posY2 + (GameCanvas.levelTiles[animIndex2][frameIndex][2] << 8);
                byte[] temp = new byte[mainPlayer.params.length];
                // Entry bytes 3 to 12 become params 0 to 9 as signed bytes. params needs at least
                // 10 slots, and any slots beyond 9 are reset to 0.
                System.arraycopy(GameCanvas.levelTiles[animIndex2][frameIndex], 3, temp, 0, 10);
                for (i = 0; i < temp.length; i++) {
                    mainPlayer.params[i] = temp[i];
                }
                mainPlayer.timer = 0;
                mainPlayer.countdown3 = mainPlayer.params[7];
                mainPlayer.aggressive = mainPlayer.countdown3 > 0;
                // A nonzero low byte takes priority over the exact codes below, which all have a
                // zero low byte.
                if ((action & 0xff) != 0) {
                    mainPlayer.palette = GameCanvas.jitterX;
                    mainPlayer.lane = GameCanvas.playerActor.lane;
                } else if (action == 3072) {
                    // Wraps playerY by a spacing of params[2] px and counts whole spacings in
                    // timer. With params[2] = 20 the spacing is 5120, so playerY 12800 gives posY2
                    // 2560 and timer 3.
                    mainPlayer.posY2 = playerY % (mainPlayer.params[2] << 8);
                    mainPlayer.posX2 = playerX;
                    mainPlayer.timer = playerY / (mainPlayer.params[2] << 8) + 1;
                } else if (action == 256) {
                    mainPlayer.posY2 = playerY % (mainPlayer.params[2] << 8);
                    mainPlayer.posX2 = playerX;
                } else if (action == 1280) {
                    mainPlayer.posY2 = playerY;
                    mainPlayer.posX2 = playerX;
                } else if (action == 1536) {
                    mainPlayer.posY2 -= 70 << 8;
                } else if ((action == 3328) || (action == 512)) {
                    mainPlayer.parent = this;
                    mainPlayer.health = GameCanvas.levelTiles[animIndex2][frameIndex][1] << 8;
                    mainPlayer.energy = GameCanvas.levelTiles[animIndex2][frameIndex][2] << 8;
                } else if (action == 3584) {
                    mainPlayer.kind = 42;
                    mainPlayer.setFrame(3);
                }
                // Kind 15 spawners place by variant using side3, the average of both offsets, and
                // drawFlags 32 mirrors x. With offsets of 10 and 20 px, variant 1 unmirrored
                // shifts by (5, 15) px.
                if (kind == 15) {
                    int side1 = (GameCanvas.levelTiles[animIndex2][frameIndex][1] << 8);
                    int side2 = (GameCanvas.levelTiles[animIndex2][frameIndex][2] << 8);
                    int side3 = (side1 + side2) / 2;
                    if (variant == 0) {
                        mainPlayer.posX2 = posX2 + side1;
                        mainPlayer.posY2 = posY2 + side2;
                    } else if (variant == 4) {
                        mainPlayer.posX2 = posX2 + side1;
                        mainPlayer.posY2 = posY2 - side2;
                    } else if ((variant == 1) || (variant == 7)) {
                        mainPlayer.posX2 = posX2 + ((drawFlags == 32) ? (-side3 + side1) : (side3 - side1));
                        mainPlayer.posY2 = posY2 + side3;
                    } else if ((variant == 3) || (variant == 5)) {
                        mainPlayer.posX2 = posX2 + ((drawFlags == 32) ? (-side3 + side1) : (side3 - side1));
                        mainPlayer.posY2 = posY2 - side3;
                    } else if ((variant == 2) || (variant == 6)) {
                        mainPlayer.posX2 = posX2 + ((drawFlags == 32) ? (-side2) : (side2));
                        mainPlayer.posY2 = posY2 + side1;
                    }
                }
                mainPlayer.updatePlacement(true);
                // params[0] = 0 gives a fixed velocity from params 1 and 2, with action 256 adding
                // 8 px upward. params[0] = 1 aims at a Manhattan speed of params[3] px.
                if (mainPlayer.params[0] == 0) {
                    mainPlayer.velX = mainPlayer.params[1] << 8;
                    mainPlayer.velY = mainPlayer.params[2] << 8;
                    if (action == 256) {
                        mainPlayer.velY -= 2048;
                    }
                } else if (mainPlayer.params[0] == 1) {
                    // With no cached direction, the step is computed once and stored on the
                    // spawner, so later shots of the burst reuse it.
                    if ((velX == 0) && (velY == 0)) {
                        mainPlayer.computeStep(mainPlayer.params[3] << 8, GameCanvas.enemyCount);
                        velX = mainPlayer.velX;
                        velY = mainPlayer.velY;
                    } else {
                        // Rescales the cached direction to the new speed: (300, -100) at speed
                        // 1024 gives (768, -256). dis is nonzero here because the all-zero case
                        // takes the other branch.
                        int dis = Math.abs(velX) + Math.abs(velY);
                        int ve1 = mainPlayer.params[3] << 8;
                        mainPlayer.velX = ve1 * velX / dis;
                        mainPlayer.velY = ve1 * velY / dis;
                    }
                }
                // Without jumping set, the cache is dropped after every shot, so each shot
                // re-aims.
                if (!jumping) {
                    velX = velY = 0;
                }
                switch (mainPlayer.actionType) {
                    case 21:
                    case 22:
                    case 58:
                    case 60:
                        GameCanvas.triggerMenuC(15);
                }
            } else if (action == 21) {
                GameCanvas.allocateActor(group, action);
                mainPlayer.lane = GameCanvas.playerActor.lane;
                mainPlayer.setFrame(27);
                mainPlayer.posX2 = GameCanvas.playerActor.posX2;
                mainPlayer.posY2 = GameCanvas.playerActor.posY2;
                mainPlayer.updatePlacement(true);
                mainPlayer.params[0] = 3;
            } else if ((action & 0xff0000) != 0) {
                if ((action == 1769472) || (action == 65536)) {
                    GameCanvas.triggerMenuC(9);
                } else if ((action == 1835008) || (action == 131072) || (action == 196608) || (action == 917504)
                        || (action == 786432) || (action == 851968) || (action == 1245184) || (action == 720896) || (action == 983040)) {
                    GameCanvas.triggerMenuC(10);
                } else if (action == 2228224) {
                    GameCanvas.triggerMenuC(12);
                } else if (action >= FRAME_BASES_B[0] && action <= FRAME_BASES_B[4]) {
                    GameCanvas.triggerMenuC(10);
                }
                GameCanvas.allocateActor(group, action);
                mainPlayer.parent = this;
                mainPlayer.setFrame(action >> 16);
                if (action == 1441792) {
                    mainPlayer.lane = 1;
                    mainPlayer.posY2 = posY2 + (30 << 8);
                    if (facingLeft) {
                        mainPlayer.posX2 = posX2 - (30 << 8);
                    } else {
                        mainPlayer.posX2 = posX2 + (30 << 8);
                    }
                } else if (action == 1048576) {
                    mainPlayer.posX2 = posX2 + GameData.spawnOffsets[cycleSlot * 2];
                    mainPlayer.posY2 = posY2 + GameData.spawnOffsets[cycleSlot * 2 + 1];
                } else if (action == 2228224) {
                    mainPlayer.posX2 = 120 << 8;
                    mainPlayer.posY2 = 160 << 8;
                } else if (action == 1310720) {
                    mainPlayer.posX2 = playerX;
                    mainPlayer.posY2 = playerY;
                    mainPlayer.parent = null;
                } else if (action == 3407872) {
                    mainPlayer.posX2 = playerX;
                    mainPlayer.posY2 = playerY;
                    mainPlayer.parent = null;
                } else if (action == 1966080) {
                    mainPlayer.posX2 = posX2;
                    mainPlayer.posY2 = posY2;
                    mainPlayer.lane = 6;
                } else {
                    mainPlayer.posX2 = posX2;
                    mainPlayer.posY2 = posY2;
                }
                mainPlayer.updatePlacement(true);
                lastX = posX2;
                lastY = posY2;
            } else if ((action & 0x7f000000) != 0) {
                GameCanvas.allocateActor(group, action);
                mainPlayer.setFrame(action >> 24);
                mainPlayer.lane = 6;
                mainPlayer.posX2 = posX2;
                mainPlayer.posY2 = posY2;
                mainPlayer.palette = GameCanvas.recoilOffsets;
                if (group == GameCanvas.enemyCount) {
                    mainPlayer.posY2 -= 10 << 8;
                }
                mainPlayer.updatePlacement(true);
            }
        } else if ((action == -2147483640) || (action == -2147483639)) {
            GameCanvas.allocateActor(group, action);
            mainPlayer.lane = GameCanvas.playerActor.lane;
            mainPlayer.setFrame(18);
            mainPlayer.posX2 = posX2;
            mainPlayer.posY2 = posY2;
            mainPlayer.posY2 = action == -2147483640 ? posY2 - (0 << 8) : posY2;
            mainPlayer.updatePlacement(true);
        } else if (action == -2147483616) {
            GameCanvas.allocateActor(group, action);
            mainPlayer.parent = this;
            mainPlayer.attached = true;
            mainPlayer.posX2 = posX2;
            mainPlayer.posY2 = posY2 - (2 << 8);
            mainPlayer.updatePlacement(true);
        } else if (action == -2147483600) {
            GameCanvas.allocateActor(group, action);
            mainPlayer.kind = 25;
            mainPlayer.setFrame(2);
            mainPlayer.posX2 = 120 << 8;
            mainPlayer.posY2 = 270 << 8;
            mainPlayer.updatePlacement(true);
        } else if (action == -2147483568) {
            GameCanvas.allocateActor(group, action);
            mainPlayer.parent = this;
            mainPlayer.kind = 15;
            mainPlayer.setFrame(4);
            mainPlayer.animIndex2 = animIndex2;
            mainPlayer.duration = 2000;
            mainPlayer.lane = params[5];
            mainPlayer.countdown3 = GameData.baseValues[15] * GameData.stageRates[GameCanvas.currentStage] / 100;
            mainPlayer.aggressive = true;
            mainPlayer.posX2 = posX2;
            mainPlayer.posY2 = posY2;
            mainPlayer.updatePlacement(true);
        } else if (action == -2147483552) {
            GameCanvas.allocateActor(group, action);
            mainPlayer.parent = this;
            mainPlayer.kind = 50;
            mainPlayer.setFrame(15);
            mainPlayer.setBehavior(1002);
            mainPlayer.variant = GameCanvas.random.nextInt() & 3;
            mainPlayer.phase = 13;
            mainPlayer.initialized = true;
            mainPlayer.posX2 = posX2;
            mainPlayer.posY2 = posY2 - (66 << 8);
            mainPlayer.updatePlacement(true);
        } else if (action == -2147483536) {
            GameCanvas.allocateActor(group, action);
            mainPlayer.kind = 41;
            // slotIndex must be 0 to 4. The slot is flagged used in column 0 and its actor is kept
            // in slotActors.
            mainPlayer.setFrame(slotIndex == 0 ? 37 : 38);
            mainPlayer.posX2 = slotTable[slotIndex][1];
            mainPlayer.posY2 = slotTable[slotIndex][2];
            slotTable[slotIndex][0] = 1;
            mainPlayer.updatePlacement(true);
            slotActors[slotIndex] = mainPlayer;
        }

        return GameCanvas.activeActorCount;
    }

    /**
     * Runs the attack pattern of table animIndex2, spawning with mode. With repeat set, every
     * entry spawns at once and frameIndex is restored afterwards.
     */
    private void animate(int mode, boolean repeat) {
        if (animIndex2 < 0) { return; }
        if (!repeat) {
            frameIndex = subTimer % GameCanvas.levelTiles[animIndex2].length;
            int duration1 = GameCanvas.levelTiles[animIndex2][frameIndex][8];
            jumping = (GameCanvas.levelTiles[animIndex2][0][9] != 0);
            boolean p = false;
            // A negative counter1 with attacking2 set means an attack was just triggered, so the
            // first step fires at once. With attacking2 clear, a negative counter1 only counts
            // further down and never reaches zero.
            if ((counter1 >= 0) || (!attacking2)) {
                p = true;
            } else {
                spawnEffect(mode);
                // Byte 7 of the first entry is the number of steps in one cycle. Byte 8 of each
                // entry is the wait after that step, and byte 9 of the first entry sets jumping.
                if (GameCanvas.levelTiles[animIndex2][0][7] > 1) {
                    counter1 = duration1;
                    subTimer++;
                } else {
                    counter1 = duration;
                    subTimer = 0;
                    if ((kind == 41) && (group != GameCanvas.enemyCount)) {
                        alarmSet = true;
                    }
                }
            }
            // Steps with a stored wait of zero fire within this same call. The loop only exits
            // when counter1 was nonzero before its decrement, so counter1 = N fires on the (N+1)th
            // call.
            while (true) {
                if (p) {
                    if (counter1-- == 0) {
                        spawnEffect(mode);
                        attacking2 = true;
                        subTimer++;
                        if (subTimer >= GameCanvas.levelTiles[animIndex2][0][7]) {
                            // At the end of a cycle the next cycle waits for duration, and the
                            // cached aim is dropped.
                            counter1 = duration;
                            subTimer = 0;
                            velX = velY = 0;
                            if ((kind == 41) && (group != GameCanvas.enemyCount)) {
                                alarmSet = true;
                            }
                        } else {
                            counter1 = duration1;
                            p = false;
                        }
                    } else {
                        break;
                    }
                } else {
                    frameIndex = subTimer % GameCanvas.levelTiles[animIndex2].length;
                    duration1 = GameCanvas.levelTiles[animIndex2][frameIndex][8];
                    p = true;
                }
            }
        } else {
            int backup = frameIndex;
            for (frameIndex = 0; frameIndex < GameCanvas.levelTiles[animIndex2].length; frameIndex++) {
                spawnEffect(mode);
            }
            frameIndex = backup;
        }
    }

    /**
     * Moves the actor one tick and returns the frame value to show, starting from actionType.
     */
    private int advance(boolean b) {
        int value;
        value = actionType;
        int moveX = 0;
        int moveY = 0;

        grabbed = false;
        if (airborne) {
            updatePlacement(false);
        }

        // delay is a start wait counted down before any movement. A negative animFrame means no
        // scripted movement.
        if ((animFrame >= 0) && (delay-- <= 0)) {
            if (animFrame == 1000) {
                posX2 -= scrollStepX;
                posY2 -= scrollStepY;
                updatePlacement(true);
                return 0;
            } else if (animFrame >= 1001) {
                posX2 += (variant & 1) != 0 ? ((animFrame == 1002) ? (8 << 8) : (512)) :
                        -((animFrame == 1002) ? (8 << 8) : (512));
                posY2 += (variant & 2) != 0 ? ((animFrame == 1002) ? (8 << 8) : (512)) :
                        -((animFrame == 1002) ? (8 << 8) : (512));
                // Direction changes stop after five; after that the actor drifts without
                // clampToBounds.
                if ((counterA < 5)) {
                    clampToBounds();
                    if(pendingMask > 0) {
                        counterA++;
                        // Bits 1 and 2 of pendingMask force positive x and y. Bits 4 and 8 clear
                        // them (variant &= 2 keeps only the y bit).
                        if((pendingMask & 1) != 0) {
                            variant |= 1;
                        } else if ((pendingMask & 4) != 0) {
                            variant &= 2;
                        }

                        if((pendingMask & 2) != 0) {
                            variant |= 2;
                        } else if ((pendingMask & 8) != 0) {
                            variant &= 1;
                        }
                    }
                }
                updatePlacement(true);
                return 0;
            }
            // This is a two-level table. frameStarts[animFrame] up to frameStarts[animFrame + 1]
            // lists this path's segments, and each of those frameStarts slots gives a segment's
            // start in frameData. The last path and the last segment end at their array's length.
            int as = GameCanvas.frameStarts[animFrame],
                    ns = (animFrame == GameCanvas.entryCount - 1) ? GameCanvas.frameStarts.length : GameCanvas.frameStarts[animFrame + 1];
            // Once past the last segment the actor no longer takes scripted steps, and grabbed
            // marks the path as done.
            if (counterA >= ns - as) {
                grabbed = true;
            } else {
                int is = GameCanvas.frameStarts[as + counterA],
                        in = ((as + counterA == GameCanvas.frameStarts.length - 1) ?
                                GameCanvas.frameData.length : GameCanvas.frameStarts[as + counterA + 1]) - is;
                // A segment is one frame value followed by triples of dx, dy (signed pixels) and
                // an unsigned tick count.
                value = GameCanvas.frameData[is];
                int
                        in2 = (in - 1) / 3,
                        b2 = 0;
                counterB++;
                counterC++;
                int i;
                // This picks the first triple whose running tick total reaches counterB. With
                // counts 4 and 6, ticks 1 to 4 use the first triple and ticks 5 to 10 the second.
                for (i = 1; i <= in2; i++) {
                    b2 += GameCanvas.frameData[is + 3 * i] & 0xff;
                    if (counterB <= b2) {
                        break;
                    }
                }
                // Only the last tick of the final triple ends the segment and moves on to the next
                // one.
                if ((i == in2) && (counterB == b2)) {
                    counterB = 0;
                    counterA++;
                }
                moveX = GameCanvas.frameData[is + 3 * i - 2] << 8;
                moveY = GameCanvas.frameData[is + 3 * i - 1] << 8;
                // Mirrors the scripted step by the param after this kind's flip index: bit 1 flips
                // x and bit 2 flips y. Kinds 23 and 46 and the enemyCount group are never flipped.
                if ((GameData.flipParamIndex[kind] > -1) && (kind != 23) && (group != GameCanvas.enemyCount)) {
                    if (((params[GameData.flipParamIndex[kind] + 1] & 1) != 0) && (kind != 46)) {
                        moveX = -moveX;
                    }
                    if (((params[GameData.flipParamIndex[kind] + 1] & 2) != 0) && (kind != 46)) {
                        moveY = -moveY;
                    }
                }
                // The parent's movement since the last call is added so the child rides along.
                // parent must be non-null, and homeDrawX/hold keep the parent's previous position.
                if (b) {
                    moveX += parent.posX2 - homeDrawX;
                    moveY += parent.posY2 - hold;
                    homeDrawX = parent.posX2;
                    hold = parent.posY2;
                }
                // steer toward the player while keeping the current speed
                if (((kind == 8) || (kind == 54) || (kind == 10) && (value == 0)) && (params[10] > 0)) {
                    int speed = Math.abs(moveX) + Math.abs(moveY);
                    int homing = params[10];
                    int toPlayerX = GameCanvas.playerActor.posX2 - posX2;
                    int toPlayerY = GameCanvas.playerActor.posY2 - posY2;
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
                posX2 += moveX;
                posY2 += moveY;
                int id = (animFrame == GameCanvas.entryCount - 1) ?
                        GameCanvas.auxData.length : GameCanvas.auxOffsets[animFrame + 1];
                id -= GameCanvas.auxOffsets[animFrame];
                for (int i2 = 0; i2 < id; i2++) {
                    // auxData lists, per path, the tick counts (counterC) at which an attack
                    // starts. Setting counter1 to -1 with attacking2 set makes animate fire on its
                    // next call.
                    if (counterC == (GameCanvas.auxData[GameCanvas.auxOffsets[animFrame] + i2] & 0xff)) {
                        attacking2 = true;
                        counter1 = -1;
                        subTimer = 0;
                        velX = velY = 0;
                        break;
                    }
                }
            }
        }
        updatePlacement(true);

        // 2560 has a nonzero low 16 bits and a zero low byte, so it takes spawnEffect's table
        // branch.
        if ((kind != 11) && (group != GameCanvas.enemyCount) && (kind != 41)) {
            animate(2560, false);
        }

        // Kinds 8 and 54 swap the paired frames 7/8 and 10/11 by horizontal direction. Moving
        // right or standing still gives the lower frame; moving left gives the higher one.
        if (((kind == 8) || (kind == 54)) && (value >= 7) || (kind == 24) && (value == 6)) {
            if (((kind == 8) || (kind == 54)) && (moveX >= 0) && ((value == 8) || (value == 11))) {
                value--;
            }
            if (((kind == 8) || (kind == 54)) && (moveX < 0) && ((value == 7) || (value == 10))) {
                value++;
            }
        } else if (((kind == 8) || (kind == 54) || (kind == 24)) && (!grabbed) && ((moveX != 0) || (moveY != 0))) {
            value = pickFrame(moveX, moveY,
                    ((kind != 8) && (kind != 54)), kind == 13 ? 1 : 0);
        } else if (kind == 10 && value == 0) {
            value = pickFrame(moveX, moveY, false, 1);
            if ((value != actionType) && (timer <= 0)) {
                timer = 5;
            }
            if (--timer > 0) {
                value = actionType;
            }
        }

        return value;
    }

    /**
     * Flags for removal every actor from activeActorCount on whose action has bits 8 to 15 set,
     * before findUnits runs.
     */
    private void broadcastEvent(int type) {
        for (int i = GameCanvas.activeActorCount; i < GameCanvas.actors.length; i++) {
            if ((GameCanvas.actors[i].action & 0xff00) != 0) {
                GameCanvas.actors[i].removed = true;
            }
        }
        findUnits(626, 2, type);
    }

    /**
     * A negative result lowers difficulty by that amount, not below 0, and always decrements
     * maxRowIndex. A positive result raises it by one up to 3; beyond that recordStat(2) runs
     * instead. difficulty (0 to 3) then selects the player's animation table.
     */
    private void adjustAmmo(int result) {
        if (result < 0) {
            if (difficulty > 0) {
                difficulty += result;
                if (difficulty < 0) {
                    difficulty = 0;
                }
                // 150994944 is 9 << 24, so this effect is frame 9 via the top-byte branch. 2097152
                // and 0x210000 give frames 32 and 33.
                GameCanvas.playerActor.spawnEffect(150994944);
                mainPlayer.setBehavior(1001);
                mainPlayer.variant = GameCanvas.random.nextInt() & 3;
            }
            GameCanvas.maxRowIndex--;
        } else if (result > 0) {
            if (difficulty < 3) {
                difficulty++;
                GameCanvas.playerActor.spawnEffect(2097152);
            } else {
                recordStat(2);
                GameCanvas.playerActor.spawnEffect(0x210000);
            }
        }
        GameCanvas.playerActor.animIndex2 = GameData.levelTable[GameCanvas.colorPhase][difficulty / 1];
    }

    /**
     * Box test on absolute bounds, made of left, top, right and bottom offsets added to the
     * position. Edges that touch count as overlapping.
     */
    private static boolean overlaps(int i, int i2) {
        if (GameCanvas.actors[i].posX2 + GameCanvas.actors[i].bounds[0] > GameCanvas.actors[i2].posX2 + GameCanvas.actors[i2].bounds[2]) {
            return false;
        } else if (GameCanvas.actors[i].posX2 + GameCanvas.actors[i].bounds[2] < GameCanvas.actors[i2].posX2 + GameCanvas.actors[i2].bounds[0]) {
            return false;
        } else if (GameCanvas.actors[i].posY2 + GameCanvas.actors[i].bounds[1] > GameCanvas.actors[i2].posY2 + GameCanvas.actors[i2].bounds[3]) {
            return false;
        } else if (GameCanvas.actors[i].posY2 + GameCanvas.actors[i].bounds[3] < GameCanvas.actors[i2].posY2 + GameCanvas.actors[i2].bounds[1]) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * bounds is reused across calls; when imageIndex is negative it keeps its previous contents.
     */
    public final void updateBounds() {
        if (bounds == null) {
            bounds = new int[4];
        }
        if (imageIndex >= 0) {
            GameCanvas.sprites[kind].fillBounds(bounds, actionType, drawLayer, 0, 0, drawFlags, 0, 0);
        }
    }

}
