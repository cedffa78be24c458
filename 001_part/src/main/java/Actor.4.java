public final class Actor {

    public static final int[] FRAME_BASES_A = { 2752512, 2818048, 2883584, 2949120, 3014656 };
    public static final int[] FRAME_BASES_B = { 3080192, 3145728, 3211264, 3276800, 3342336 };
    public static final int[] FRAME_OFFSETS_C = { 131072, 196608, 262144, 327680 };
    public static final int[][] frameOffsets = { { 15360, 12800 }, { 15360, 38400 }, { 15360, 64000 }, { 46080, 12800 }, { 46080, 38400 }, { 46080, 64000 } };
    public int kind;
    public int drawFlags;
    public int actionType = -1;
    public int bonusType;
    public boolean active = true;
    public boolean onGround;
    public boolean attached;
    public boolean dead;
    public int slot;
    public int group;
    public int posX;
    public int posY;
    public int posX2;
    public int posY2;
    public int[] bounds = new int[4];
    public int[] params;
    public boolean removed;
    public boolean hidden2;
    public boolean initialized;
    public boolean carrying;
    public boolean attacking;
    public boolean attacking2;
    public boolean aggressive;
    public boolean bursting;
    public int lane = -1;
    public int countdown3;
    public int animIndex2 = -1;
    public int animFrame = -1;
    public int energy;
    public int timer;
    public int lastX;
    public int damage;
    public int variant;
    public int coins;
    public int duration;
    public int phase;
    public static int frameCounter4;
    public static int frameCounter;
    public static int activeOwner;
    public static int cycleCount;
    public static boolean bossFlag;
    public static int bulletSpeedP;
    public static int dirY;
    public static int currentIndex;
    public static int ammo;
    public static boolean soundOn;
    public static int cooldown;
    public static int invulnTimer;
    public static Actor cursor;
    public static boolean armed;
    public static int ammoBonus;
    public static boolean bossActive = false;
    public static int hitTimer;
    public static int flashTimer;
    public static int[] levelData = new int[4];
    public static int frameRate = 4;
    public static int noneId = -1;
    public static int stepFlagA = 1537;
    public static int stepFlagB = 1025;
    public static int ammo2;
    public static int levelIndex;
    public static int pairedIndex;
    public static int[][] cellGrid = new int[5][3];
    public static Actor[] activeMinions = new Actor[5];
    public boolean hidden = false;
    public static boolean hasDropped;
    public static boolean groundedFlag;
    public static boolean autoMove;
    public static boolean bossSpawned;
    public static int lives;
    public static int scratchA;
    public static int bonusCount;
    public static int anchorIndex;
    public static int ammoIndex;
    public static int countdown;
    public static boolean hasShield = false;
    private static byte[] frameData;
    public static int frameCounter2;
    public static int idleCounter;
    public static boolean[] canMoveFlags;
    public static boolean[] keyStates;
    public static int[] savedTypes;
    public static boolean allDone;
    public static int lastBonus;
    public static int bounce;
    public static int hitStreak;
    public static final byte[] PATH_DATA;
    public static final byte[] SOUND_DATA;
    public static Actor player;
    public int counter1 = -1;
    public int subTimer;
    public int counterA;
    public int counterB;
    public int counterC;
    public boolean grabbed;
    public int hold;
    public static boolean canFire;
    public static boolean headingSet;

    private void updatePhaseCycle() {
        if (actionType <= 3) {
            if (phase == -1) {
                phase = 0;
                aggressive = false;
            }
            advance(false);
            switch (phase) {
                case 0: // '\0'
                    if (timer++ >= params[1]) {
                        phase = 1;
                        timer = 0;
                        aggressive = true;
                        setAction(1);
                        Game.triggerMenuC(8);
                    }
                    break;

                case 1: // '\001'
                    if (timer++ >= params[2]) {
                        phase = 2;
                        timer = 0;
                        aggressive = false;
                        setAction(0);
                    }
                    break;

                case 2: // '\002'
                    if (onGround)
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
            if (onGround)
                setAction(7);
        } else if (actionType == 7 && onGround) {
            timer = params[1] + 1;
            setAction(0);
            phase = 0;
        }
        applyPosition(false);
    }

    private void updateSpawnPhase() {
        if (phase == -1)
            phase = 0;
        advance(false);
        if (countdown3 <= 0 && phase != 2) {
            phase = 2;
            timer = 0;
            animIndex2 = -1;
        }
        switch (phase) {
            case 0: // '\0'
                if (timer++ >= params[1]) {
                    phase = 1;
                    timer = 0;
                    setAction(1);
                }
                break;

            case 1: // '\001'
                if (actionType != 2 && onGround) {
                    setAction(2);
                    counter1 = 0;
                }
                break;

            case 2: // '\002'
                if (timer++ == 5)
                    removed = true;
                if (aggressive) {
                    recordStat(0);
                    aggressive = false;
                    spawnEffect(0x30000);
                    if (params[2] >= 0) {
                        spawnEffect(params[2] << 24);
                        player.resetAnimation(1001);
                        player.variant = Game.random.nextInt() & 3;
                    }
                }
                break;
        }
    }

    private void applyLevelSetup() {
        removed = true;
        if (actionType == 3) {
            if (params[0] != -1)
                Game.freeLevelSprites();
            Game.inputLocked = params[0] != -1;
            Game.dialogTimer = 0;
            Game.exitRequested = true;
            Game.exitConfirm = false;
            Game.ammoCount = params[1] & 0xff;
            Game.bgOffset = params[4] & 0xff;
            Game.bgScale = 0;
            Game.bgHeight = 240;
            Game.mode = 10;
            if (params[6] == 1)
                Game.needsRedraw = true;
        } else if (actionType == 0) {
            Game.lastSelectedB = 6;
            Game.flashTimer = 4;
            Game.hudX = 0;
        }
    }

    private void updateHitReaction() {
        if (!initialized) {
            aggressive = false;
            if (params[2] <= 0) {
                initialized = true;
                aggressive = true;
            } else if (timer++ >= params[2]) {
                setAction(0);
                if (onGround) {
                    initialized = true;
                    aggressive = true;
                    timer = 0;
                }
            }
            if (!initialized) {
                applyPosition(false);
                return;
            }
        }
        if (countdown3 <= 0) {
            if (aggressive) {
                spawnEffect(0x10000);
                aggressive = false;
                attacking = false;
                Game.objectFlags[slot] |= 4;
                recordStat(0);
                setAction(4);
            }
            applyPosition(false);
            return;
        }
        if (posY2 > 54613) {
            attacking = false;
            aggressive = false;
            if (actionType != 1 && actionType != 3)
                setAction(1);
            if (actionType == 1 && onGround)
                setAction(3);
            applyPosition(false);
            return;
        }
        int action = 5;
        if (posY2 > 35840)
            animIndex2 = -1;
        advance(false);
        if (attacking2)
            action = 2;
        updateFlipState();
        setAction(action);
        if (attacking2 && onGround)
            attacking2 = false;
    }

    private void updatePlayerControl() {
        if (cooldown > 0 && cooldown <= 10)
            cooldown--;
        if (Game.playerActor != this)
            return;
        if (Game.capturing)
            return;
        if (invulnTimer < 300) {
            invulnTimer++;
            if (invulnTimer == 299)
                Game.triggerMenuC(13);
        }
        if (hitTimer > 0) {
            hitTimer--;
            tickSpecialAttack();
        }
        int action = 0;
        if (carrying) {
            if (initialized) {
                if (removed) {
                    if (timer <= 0) {
                        boolean moved = true;
                        if (posX2 <= 29952) {
                            posX2 += 1536;
                            moved = false;
                        } else if (posX2 >= 32000) {
                            posX2 -= 1536;
                            moved = false;
                        }
                        if (posY2 >= 41984) {
                            posY2 -= 1536;
                            moved = false;
                        } else if (posY2 <= 39936) {
                            posY2 += 1536;
                            moved = false;
                        }
                        if (moved)
                            timer = 1;
                    } else {
                        action = 8;
                        if (timer++ > 16)
                            posY2 -= Tables.driftY[Game.colorPhase] * 2;
                        if (posY2 + bounds[3] + 0x1400 < 0) {
                            timer = 0;
                            Game.mode = 6;
                            if (Game.setFlagAndCheckComplete()) {
                                Game.inputDone = Game.insertScore(false);
                                Game.hardMode = false;
                                Game.backupSaveData[179] = 1;
                            }
                            Game.updateScore();
                            Game.persistGameData(true);
                            Game.drawBackdrop();
                        }
                    }
                    if (Game.flashLevel <= 6)
                        Game.flashLevel++;
                } else {
                    boolean moved = true;
                    if (posX2 <= 30208) {
                        posX2 += Tables.driftX[Game.colorPhase];
                        action = 2;
                    }
                    if (posX2 >= 31744) {
                        posX2 -= Tables.driftX[Game.colorPhase];
                        action = 1;
                    }
                    posY2 += Tables.driftY[Game.colorPhase];
                    if (posY2 + bounds[3] + 6400 > 81920)
                        posY2 = 81920 - bounds[3] - 6400;
                }
                setAction(action);
                return;
            }
            countdown3 = Tables.baseHealth[5];
            timer++;
            if (timer < 30) {
                posY2 -= 1412;
                setAction(6);
                return;
            } else {
                if (timer < 58) {
                    if (Game.levelData[currentIndex * 9 + 2 - 1] != 0)
                        initialized = true;
                } else {
                    initialized = true;
                    if (Game.levelData[currentIndex * 9 + 2 - 1] == 0)
                        carrying = false;
                    timer = -1;
                }
            }
        }
        boolean musicHeld = Game.musicOn & !hasShield;
        if (countdown3 > 0) {
            action = updateMotion(true);
            if (!initialized)
                action = 6;
            if (!bossActive)
                if (Game.isKeyPressed(0x2010)) {
                    if (!musicHeld) {
                        if (!hasDropped)
                            counter1 = 0;
                        hasDropped = true;
                    }
                } else if (hasFlag(0x100) && invulnTimer == 300) {
                    spawnEffect(0x220000);
                    invulnTimer = 0;
                    Game.lastSelectedB = 6;
                    hitTimer = 10;
                }
        }
        if (hidden2) {
            action = 5;
            setAction(5);
            if (actionType == 5) {
                if (Game.maxRowIndex < 0)
                    Game.freshStart = false;
                if (bonusType == 0) {
                    Game.triggerMenuC(7);
                    invulnTimer = 300;
                    Game.lastSelectedB = 6;
                    Game.currentMenu2 = 0;
                    Game.lastRowIndex = 0;
                    cooldown = 0;
                } else if (bonusType == 1) {
                    spawnEffect(0x1D0000);
                } else if (onGround) {
                    hidden2 = false;
                    initialized = false;
                    carrying = true;
                    invulnTimer = 300;
                    timer = 0;
                    posY2 = 102400;
                    posX2 = 30720;
                    hasDropped = false;
                    if (Game.maxRowIndex < 0) {
                        Game.triggerMenuC(6);
                        Game.remainingTries--;
                        Game.maxRowIndex = 2;
                        Game.drawBackdrop();
                        Game.mode = 6;
                        Game.updateScore();
                        Game.inputDone = Game.insertScore(false);
                        Game.persistGameData(true);
                        countdown3 = -1;
                        return;
                    }
                    spawnEffect(0x220000);
                    hitTimer = 10;
                    return;
                }
            }
        }
        setAction(action);
        if (initialized || !initialized && timer >= 30)
            clampToBounds();
        if (canStep(posX, posY, 0)) {
            if (!hidden2 && !bossFlag && !carrying) {
                takeDamage(40);
                adjustAmmo(-2);
            }
            if (bossFlag || carrying && !initialized)
                findFreeSpot(0);
        }
        lastX = posX2;
        damage = posY2;
        applyPosition(true);
        if (countdown3 > 0) {
            boolean onBeat = Game.fadeAlpha % 4 == 0;
            if ((musicHeld || hasDropped) && !bossActive && onBeat)
                animate(ammo / 1 + ammoBonus, false);
            if (!musicHeld && onBeat && subTimer == 0 && hasFlag(0x2010)) {
                counter1 = 0;
                animate(ammo / 1 + ammoBonus, false);
            }
            if (subTimer == 0) {
                armed = true;
                hasDropped = false;
            } else {
                armed = false;
            }
            if (!hidden2 && !bossFlag && !carrying)
                findUnits(197, 6, 10);
            if (Game.lastRowIndex > 0 && !bossActive) {
                if (Game.lastRowIndex % 32 == 0) {
                    int savedAnim = animIndex2;
                    animIndex2 = 1;
                    animate(22, true);
                    animIndex2 = savedAnim;
                }
                Game.lastRowIndex--;
            }
            if (!bossActive && Game.hitStreak >= 3 && Game.isKeyPressed(0x40000) && flashTimer == 0)
                flashTimer = 16;
            if (!bossActive && flashTimer == 12 || flashTimer == 16) {
                int savedAnim = animIndex2;
                animIndex2 = 95;
                animate(22, true);
                animIndex2 = savedAnim;
                if (flashTimer == 12) {
                    Game.hitStreak = 0;
                    Game.idleFrames = 0;
                }
                Game.triggerMenuC(15);
            }
            if (flashTimer > 0)
                flashTimer--;
        }
        pushHistory();
    }

    public final void followCamera() {
        if (Game.lastSelectedB >= 0)
            return;
        int next = currentIndex + 1;
        if (Game.actorPositions[next * 2] != -1 && approxDistance(Game.actorPositions[next * 2], Game.actorPositions[next * 2 + 1]) < (Game.levelData[currentIndex * 9 + 0] << 8) * (Game.isActionSet(5) ? 5 : 1)) {
            if ((Game.levelData[next * 9 + 9 - 1] & 1) != 0 && (Game.cursorIndex == 0 && ammo <= 1 || Game.cursorIndex == 1 && ammo == 0))
                soundOn = true;
            hasShield = (Game.levelData[next * 9 + 9 - 1] & 0x10) != 0;
            if (!groundedFlag) {
                currentIndex = next;
                next++;
                posX = Game.actorPositions[currentIndex * 2];
                posY = Game.actorPositions[currentIndex * 2 + 1];
                applyPosition(false);
                bonusCount = Game.levelData[currentIndex * 9 + 0] << 8;
                if (Game.actorPositions[next * 2] != -1)
                    setHeadingTo(Game.actorPositions[next * 2], Game.actorPositions[next * 2 + 1]);
                if (Game.levelData[currentIndex * 9 + 3 - 1] != 0 && Game.levelData[currentIndex * 9 + 5 - 1] == -1 && !bossSpawned) {
                    groundedFlag = true;
                    autoMove = false;
                    if (Game.actorPositions[next * 2] != -1 && Game.actorPositions[next * 2] == Game.actorPositions[currentIndex * 2]) {
                        lives = posX;
                        scratchA = posY + 40960 >> 12 << 12;
                        bursting = true;
                    } else if (Game.actorPositions[next * 2] != -1 && Game.actorPositions[next * 2 + 1] == Game.actorPositions[currentIndex * 2 + 1]) {
                        scratchA = posY;
                        lives = posX + 30976 >> 12 << 12;
                        bursting = false;
                    }
                    anchorIndex = currentIndex;
                } else if (Game.levelData[currentIndex * 9 + 4 - 1] != 0) {
                    frameCounter4 = currentIndex;
                    frameCounter = bulletSpeedP;
                    activeOwner = dirY;
                    cycleCount = ammo;
                    Game.bonusAux = Game.hudX;
                }
                if (!Game.playerActor.removed && Game.playerActor.initialized)
                    Game.playerActor.carrying = Game.levelData[currentIndex * 9 + 2 - 1] != 0;
            } else {
                currentIndex = next;
                if (!bossSpawned && Game.levelData[currentIndex * 9 + 5 - 1] == 0) {
                    if (bursting)
                        posY = scratchA + ((posY >> 8) % 16 - 16 << 8);
                    else
                        posX = lives + ((posX >> 8) % 16 - 16 << 8);
                    autoMove = true;
                    currentIndex = anchorIndex;
                } else {
                    posX = Game.actorPositions[currentIndex * 2];
                    posY = Game.actorPositions[currentIndex * 2 + 1];
                    applyPosition(false);
                    if (bossSpawned) {
                        autoMove = false;
                        groundedFlag = false;
                        bossSpawned = false;
                    }
                }
                bonusCount = Game.levelData[currentIndex * 9 + 0] << 8;
                int nextIdx = currentIndex + 1;
                if (Game.actorPositions[nextIdx * 2] != -1)
                    setHeadingTo(Game.actorPositions[nextIdx * 2], Game.actorPositions[nextIdx * 2 + 1]);
            }
        }
        posX += bulletSpeedP * (Game.isActionSet(5) && !headingSet ? 5 : 1);
        posY += dirY * (Game.isActionSet(5) && !headingSet ? 5 : 1);
        if (headingSet)
            headingSet = false;
        Game.camX = posX - 30976;
        Game.camY = posY - 40960;
    }

    private void updateAttackPhase() {
        if (countdown3 <= 0) {
            spawnEffect(0x10000);
            removed = true;
            aggressive = false;
            if (findTargetLeader())
                if (kind == 24) {
                    spawnEffect(params[6] << 24);
                    player.resetAnimation(1001);
                    player.variant = Game.random.nextInt() & 3;
                } else if ((kind == 54 || kind == 8) && params[12] >= 0 && params[12] != 18) {
                    spawnEffect(params[12] << 24);
                    player.resetAnimation(1001);
                    player.variant = Game.random.nextInt() & 3;
                } else if (kind != 32 && canFire) {
                    spawnEffect(0x12000000);
                    player.resetAnimation(89);
                    canFire = false;
                }
            recordStat(0);
            return;
        }
        if (kind != 32 && kind != 10)
            drawFlags = 32;
        if (kind == 8 || kind == 54) {
            if (bounds[1] + posY2 >= 0)
                aggressive = true;
            if (attached)
                return;
        }
        setAction(advance(false));
    }

    private void updateRetreat() {
        int nextAction = actionType;
        if (countdown3 > 0) {
            int result;
            switch (result = advance(false)) {
                case 0:
                case 2: // '\002'
                    attacking2 = result == 2;
                    nextAction = result;
                    break;

                case 1: // '\001'
                    if (!attacking2)
                        nextAction = result;
                    if (onGround) {
                        nextAction = 2;
                        attacking2 = true;
                    }
                    break;
            }
            if (attacking)
                attacking = false;
            else if (hidden2) {
                if (actionType != 1)
                    attacking = true;
                hidden2 = false;
            }
            if (attacking2)
                animate(2560, false);
        } else {
            if (aggressive) {
                timer = 22;
                aggressive = false;
                attacking = false;
                lane--;
                nextAction = 3;
                onGround = false;
                spawnEffect(params[6] << 24);
                player.resetAnimation(1001);
                player.variant = Game.random.nextInt() & 3;
            }
            if (nextAction == 3 && onGround)
                nextAction = 4;
            else if (nextAction == 4 && onGround) {
                nextAction = 5;
                Game.triggerMenuC(11);
            } else if (nextAction == 5 && onGround) {
                removed = true;
                recordStat(0);
                return;
            }
            posY += 256;
            posX += 256;
            applyPosition(false);
            timer--;
            findUnits(201, 2, 5);
        }
        setAction(nextAction);
    }

    public final void loadFrameTable() {
        int index = 0;
        byte tableId = (byte) (params[3] & 0xff);
        frameData = Game.animFrames[tableId];
        canMoveFlags = new boolean[frameData.length / 4];
        keyStates = new boolean[frameData.length / 4];
        savedTypes = new int[frameData.length / 4];
    }

    public static void releaseFrameTable() {
        frameData = null;
        canMoveFlags = null;
        keyStates = null;
        savedTypes = null;
        frameCounter2 = 0;
        idleCounter = 0;
        allDone = false;
    }

    // Records are 4 bytes: flags, start tick, owner slot, animation frame.
    public static void runFrameTable() {
        allDone = true;
        for (int offset = 0; offset < frameData.length; offset += 4) {
            int frameIdx = offset / 4;
            if ((frameData[offset] & 0xf0) != 16 && !canMoveFlags[frameIdx]) {
                cursor = null;
                int ownerId = frameData[offset + 2] & 0xff;
                for (int actorIdx = 0; actorIdx < Game.activeActorCount; actorIdx++)
                    if (Game.actors[actorIdx].slot == ownerId) {
                        cursor = Game.actors[actorIdx];
                        break;
                    }

                if (cursor == null) {
                    if ((Game.objectFlags[frameData[offset + 2] & 0xff] & 1) != 0)
                        continue;
                    int spawnedIdx = Game.spawnObject(frameData[offset + 2] & 0xff, 0);
                    cursor = Game.actors[spawnedIdx];
                }
                if (frameData[offset + 1] == idleCounter && !keyStates[frameIdx] && !canMoveFlags[frameIdx] && (frameIdx == 0 || keyStates[frameIdx - 1] || canMoveFlags[frameIdx - 1])) {
                    if ((frameData[offset] & 2) != 0) {
                        canMoveFlags[frameIdx + 1] = true;
                        if (Game.bitIndex == 5 && cursor.kind == 41 && cursor.group != Game.enemyCount) {
                            cursor.posX2 = 61440;
                            cursor.posY2 = 81920;
                        } else {
                            cursor.posX2 = (frameData[offset + 4 + 2] << 9) + 30976;
                            cursor.posY2 = (frameData[offset + 4 + 3] << 9) + 40960;
                        }
                    }
                    savedTypes[frameIdx] = cursor.animFrame;
                    cursor.resetAnimation(frameData[offset + 3]);
                    keyStates[frameIdx] = true;
                    idleCounter = 0;
                    frameCounter2++;
                }
                if (!canMoveFlags[frameIdx] && !keyStates[frameIdx] && !cursor.dead && (frameData[offset] & 2) == 0)
                    cursor.applyPosition(true);
                if (keyStates[frameIdx]) {
                    int stepResult = cursor.advance(false);
                    if ((frameData[offset] & 4) == 0)
                        cursor.setAction(stepResult);
                    if (cursor.grabbed) {
                        if ((frameData[offset] & 1) != 0)
                            cursor.removed = true;
                        else
                            cursor.resetAnimation(savedTypes[frameIdx]);
                        canMoveFlags[frameIdx] = true;
                        keyStates[frameIdx] = false;
                    }
                }
                if (!canMoveFlags[frameIdx])
                    allDone = false;
            }
        }

        if (allDone) {
            canMoveFlags = null;
            keyStates = null;
        }
        idleCounter++;
    }

    private void resetAnimation(int frame) {
        counterB = 0;
        counterA = 0;
        counterC = 0;
        animFrame = frame;
        grabbed = false;
    }

    private void updateDeadState() {
        if (countdown3 <= 0) {
            if (aggressive) {
                spawnEffect(0x10000);
                recordStat(0);
                aggressive = false;
                attacking = false;
                setAction(13);
                spawnEffect(0x12000000);
                player.resetAnimation(1000);
                timer = 0;
            } else if (timer++ >= 100)
                removed = true;
            posX2 -= bulletSpeedP;
            posY2 -= dirY;
            applyPosition(true);
            return;
        }
        if (initialized) {
            int nextAction = actionType;
            if (animFrame >= 0) {
                drawFlags = 0;
                nextAction = advance(false);
            } else {
                posX2 -= bulletSpeedP;
                posY2 -= dirY;
                applyPosition(true);
            }
            if (nextAction != actionType && counterA != 0)
                if (!carrying) {
                    nextAction = (nextAction + actionType) / 2;
                    carrying = true;
                    posX2 = lastX - bulletSpeedP;
                    posY2 = damage - dirY;
                } else if (timer++ == 3) {
                    timer = 0;
                    carrying = false;
                } else {
                    nextAction = actionType;
                    posX2 = lastX - bulletSpeedP;
                    posY2 = damage - dirY;
                }
            else {
                actionType = nextAction;
                timer = 0;
            }
            updateFlipState();
            setAction(nextAction);
            applyPosition(true);
            lastX = posX2;
            damage = posY2;
            return;
        } else {
            spawnEffect(-2147483568);
            initialized = true;
            carrying = false;
            animIndex2 = -1;
            return;
        }
    }
}
