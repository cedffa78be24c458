/**
 * Holds per-actor state plus static fields shared by every Actor. Update methods mark actors
 * removed rather than deleting them.
 */
public final class Actor {

    public static final int[] FRAME_BASES_A = { 0x2A0000, 0x2B0000, 0x2C0000, 0x2D0000, 0x2E0000 };
    public static final int[] FRAME_BASES_B = { 0x2F0000, 0x300000, 0x310000, 0x320000, 0x330000 };
    public static final int[] FRAME_OFFSETS_C = { 0x020000, 0x030000, 0x040000, 0x050000 };
    /**
     * Every pairing of 0x3c00 or 0xb400 with 0x3200, 0x9600 or 0xfa00, with the first value
     * varying slowest.
     */
    public static final int[][] frameOffsets = {
            { 0x3c00, 0x3200 },
            { 0x3c00, 0x9600 },
            { 0x3c00, 0xfa00 },
            { 0xb400, 0x3200 },
            { 0xb400, 0x9600 },
            { 0xb400, 0xfa00 }
    };
    public int aimSpeed;
    public int actionType = -1;
    public int bonusType;
    public boolean visible = true;
    public boolean onGround;
    public boolean alerted;
    public boolean frozen;
    public boolean airborne;
    public int anchorIndex;
    public int group;
    public int posX, posY, posX2, posY2;
    public int[] bounds = new int[4];
    public int[] params;
    public Actor parent;
    public boolean removed;
    public boolean invulnerable;
    public boolean initialized;
    public boolean halted;
    public boolean attacking2;
    public boolean attacking;
    public boolean aggressive;
    public int lane = -1;
    public int lastTargetId = -1;
    public int countdown3;
    public int animIndex2 = -1;
    public int animFrame = -1;
    public int drawFlags;
    public int drawOffsetY;
    public int timer;
    public int zOrder;
    public static int frameCounter4;
    public static int currentIndex;
    public static int activeOwner;
    public static int stageCount;
    public static boolean hitLocked;
    public static int ammo;
    public static int bossTimer;
    public static int bulletSpeedP;
    public static int spawnTimer;
    public static int cooldown;
    public static int waveCount;
    public static int camTargetX;
    public static int camTargetY;
    public static Actor cursor;
    public static boolean armed;
    public static int invulnTimer;
    public static boolean bossActive = false;
    public static int animSpeedP = 4;
    public static int noneId = -1;
    public static boolean aiAttacking;
    public static int cycleCount;
    public static int[][] slotTable = new int[5][3];
    public static Actor[] activeMinions = new Actor[5];
    public boolean hidden = false;
    public static boolean bossSpawned;
    public static int phaseTimer;
    public static int phaseIndex;
    public static boolean hasShield = false;
    public static boolean[] slotUsed;
    public static int frameCounter3;
    public static int stage;
    public static boolean enabledA = true;
    public static boolean enabledB = true;
    public static boolean enabledC = true;
    public static boolean enabledG = true;
    public static boolean atCenter = true;
    public static int hoverBaseY = 0;
    public static int eventCode = -1;
    public static int eventParam = -1;
    public static int countdown2 = 30;
    public static int lastIndexA = -1;
    public static int lastIndexB = -1;
    public static boolean debugDraw = false;
    public static boolean debugTrace = false;
    public static int lastTarget = 0;
    public static int tempVal = 0;
    public static int lastSound = -1;
    public static int kickSpeed = 0;
    public static int rangeMinX;
    public static int rangeMaxX;
    /**
     * All six orderings of {0, 1, 2}, in lexicographic order.
     */
    public static final int[][] permutations = {
            new int[] { 0, 1, 2 },
            new int[] { 0, 2, 1 },
            new int[] { 1, 0, 2 },
            new int[] { 1, 2, 0 },
            new int[] { 2, 0, 1 },
            new int[] { 2, 1, 0 }
    };
    public int homeLane = -1;
    public static final byte[] packedData;
    public int action;
    public static Actor player;
    public int counter1 = -1;
    public int subTimer;
    public boolean jumping;
    public int velX, velY;
    public boolean grabbed;

    private void followLeader() {
        if (parent.countdown3 <= 0 || parent.removed) {
            removed = true;
            return;
        }
        if (countdown3 <= 0) {
            spawnEffect(0x00010000);
            recordStat(0);
            removed = true;
            parent.setDrawFlags(-1);
            return;
        }
        posX = parent.posX;
        posY = parent.posY;
        posX2 = parent.posX2;
        posY2 = parent.posY2;
        int anim = actionType;
        // Once initialized is true it stays true, because !initialized makes the inner test false.
        // It stays false only while a living grandparent exists and the parent is not attacking.
        initialized = !(parent.parent != null && parent.parent.countdown3 > 0 && !parent.attacking && !initialized);
        if (parent.grabbed) {
            animIndex2 = -1;
        }
        if (initialized) {
            int dx = Main.playerActor.posX2 - posX2;
            int dy = Main.playerActor.posY2 - posY2;
            aimSpeed = 32;
            anim = pickFrame(dx, dy, true, 0);
        }
        advance(false);
        // The attack flag moves from the parent to this actor. Clearing it on the parent means
        // each parent attack starts one attack here.
        if (!attacking && parent.attacking) {
            attacking = true;
            parent.attacking = false;
            counter1 = -1;
        }
        // Attack animations sit 5 entries after their base ones.
        if (attacking)
            anim += 5;
        updateFlipState();
        parent.attacking2 = attacking2;
        setAnimation(anim);
        // This is cleared after setAnimation, so a landing still shows the attack frame for this
        // call.
        if (attacking && onGround)
            attacking = false;
        // Bounds are copied last so the hitbox matches the parent's after this update.
        System.arraycopy(parent.bounds, 0, bounds, 0, 4);
    }

    private void checkAggro() {
        if (!alerted) {
            // With params[1] set, this waits for bit 2 of objectFlags at params[1], and at
            // params[2] if that is not -1, using the low 16 bits as the index. Without params[1],
            // it alerts once posY is at least cameraActor2.posY - 4096.
            if (params[1] != -1) {
                if ((Main.objectFlags[params[1] & 0xffff] & 2) == 0)
                    return;
                if (params[2] != -1 && (Main.objectFlags[params[2] & 0xffff] & 2) == 0)
                    return;
                timer = 0;
                alerted = true;
                Main.needsRedraw = false;
                Main.levelLoaded = true;
            } else if (posY + 2048 >= Main.cameraActor2.posY - 2048) {
                timer = 0;
                alerted = true;
                Main.needsRedraw = false;
                Main.levelLoaded = true;
            }
        } else {
            // Post-increment means resetLevel fires only once timer already read 15. While the
            // player's countdown3 is 0 or less, timer keeps counting and nothing resets.
            if (timer++ >= 15 && Main.playerActor.countdown3 > 0) {
                resetLevel();
                alerted = false;
                removed = true;
            }
        }
    }

    public static void resetLevel() {
        Main.playerActor.halted = true;
        Main.playerActor.removed = true;
        Main.scrollRow = 0;
        Main.hudRowCount = 0;
        cooldown = 0;
        Main.freshStart = false;
        Main.triggerMenuC(5);
    }

    private void updateBehavior() {
        if (action > 0) {
            if ((action & 65535) != 0) {
                if (aggressive) {
                    // An aggressive actor that runs out is marked removed. For 2816, 3072 and 256
                    // an effect spawns and the call ends. Other actions still finish this update.
                    if (countdown3 <= 0) {
                        this.removed = true;
                        if (action == 2816 || action == 3072 || action == 256) {
                            spawnEffect(65536);
                            return;
                        }
                    }
                }
                if (params[0] == 0 || params[0] == 1) {
                    if (initialized) {
                        posX2 += velX;
                        posY2 += velY;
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
                            int dx = Main.playerActor.posX2 - posX2;
                            int dy = Main.playerActor.posY2 - posY2;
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
                    // This hands action 22 over to mode 3. Timer starts at the last fallSpeeds
                    // index, so the launch ramp is skipped and the period check counts from zero.
                    // Setting initialized to false makes the next call pick a target.
                    if (action == 22 && timer++ > (params[8] & 255)) {
                        this.params[0] = 3;
                        timer = GameData.fallSpeeds.length - 1;
                        initialized = false;
                        refreshState(true);
                        return;
                    }
                    if (actionType != 25 || posY2 < 75776) {
                        if (actionType == 29) {
                            if (timer++ >= 15 || countdown3 <= 0) {
                                removed = true;
                                animIndex2 = 38;
                                animate(2560, true);
                                spawnEffect(262144);
                            }
                        } else {
                            if (action == 3072) {
                                if (timer-- == 0) {
                                    this.removed = true;
                                    spawnEffect(131072);
                                }
                            } else {
                                if (action == 256) {
                                    if (posY2 >= 74240) {
                                        this.removed = true;
                                        spawnEffect(131072);
                                    }
                                } else {
                                    if (action == 1280 && this.actionType == 59) {
                                        if (onGround) {
                                            this.removed = true;
                                            animIndex2 = 50;
                                            animate(1536, true);
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        this.removed = true;
                        animIndex2 = 20;
                        animate(2560, true);
                        spawnEffect(262144);
                    }
                } else {
                    if (params[0] == 2) {
                        if (initialized) {
                            // params[1] must be nonzero here, since `%` by zero throws. The actor
                            // re-aims at speed params[3] << 8 only while it is more than 25600
                            // above the player.
                            if (timer % params[1] == 0) {
                                if (posY2 < Main.playerActor.posY2 - 25600)
                                    computeStep(params[3] << 8, Main.enemyCount);
                            }
                            posX2 += velX;
                            posY2 += velY;
                            timer++;
                        } else {
                            velX = 0;
                            velY = params[3] << 8;
                        }
                    } else {
                        // any other mode
                        if (action == 21) {
                            posX2 = Main.playerActor.posX2;
                            posY2 = Main.playerActor.posY2;
                            if (cooldown > 0) {
                                // There is no break, so every overlapping actor with a bit of
                                // 0xFF00 set is handled in one call. Actions 3328 and 512 are
                                // never removed here, but they still reset cooldown to 10.
                                for (int i = Main.activeActorCount; i < Main.actors.length; ++i) {
                                    if ((Main.actors[i].action & 65280) != 0) {
                                        if (Actor.overlaps(group, i)) {
                                            if (Main.actors[i].action != 3328 && Main.actors[i].action != 512)
                                                Main.actors[i].removed = true;
                                            cooldown = 10;
                                            removed = true;
                                        }
                                    }
                                }
                            } else {
                                this.removed = true;
                            }
                        } else {
                            if (action == 22) {
                                if (initialized) {
                                    // A params[1] of 0 means every call. Testing it first keeps
                                    // the modulo from dividing by zero.
                                    if (this.params[1] == 0 || (timer - (GameData.fallSpeeds.length - 1))
                                            % this.params[1] == 0) {
                                        // A changed anchorIndex means the parent's slot now holds
                                        // another unit. The actor then stops chasing and rises at
                                        // the last fallSpeeds value.
                                        if (parent != null && parent.anchorIndex != lastTargetId) {
                                            velX = 0;
                                            velY = -GameData.fallSpeeds[GameData.fallSpeeds.length - 1];
                                        } else {
                                            if (parent != null && !parent.removed && parent.aggressive
                                                    && parent.posY2 < posY2 - 5120) {
                                                computeStep(2048, parent.group);
                                            } else {
                                                if (parent != null && velX == 0) {
                                                    velY = -GameData.fallSpeeds[GameData.fallSpeeds.length - 1];
                                                }
                                            }
                                        }
                                    }
                                    if (parent == null || parent.removed
                                            || parent.posY2 >= posY2 - 5120) {
                                        velX = 0;
                                        velY = -GameData.fallSpeeds[GameData.fallSpeeds.length - 1];
                                    }
                                    // While timer is below the last index, velY follows the
                                    // negated fallSpeeds ramp and overrides any steering set
                                    // above.
                                    if (timer < GameData.fallSpeeds.length - 1)
                                        velY = -GameData.fallSpeeds[timer];
                                    posX2 += velX;
                                    posY2 += velY;
                                    timer++;
                                } else {
                                    // First mode-3 call. It picks the first grid unit that meets
                                    // all of these: alive or homeLane > 0, aggressive, lane at
                                    // most the player's, more than 5120 above, and within 15360
                                    // horizontally. The break keeps the first match in grid order.
                                    posY2 += 1536;
                                    velX = 0;
                                    parent = null;
                                    for (int i = Main.cellGridStart; i < Main.cellGridEnd; ++i) {
                                        cursor = Main.actors[Main.cellGrid[i]];
                                        if (cursor.lane <= Main.playerActor.lane && (cursor.countdown3 > 0
                                                || cursor.homeLane > 0)) {
                                            if (cursor.aggressive && (cursor.posY2 < posY2 - 5120)) {
                                                if (Math.abs(cursor.posX2 - posX2) <= 15360) {
                                                    parent = cursor;
                                                    computeStep(-velY, parent.group);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    findUnits(1137, 16, 0);
                                    // Stored so later calls can tell whether the parent's slot was
                                    // reused.
                                    if (parent != null)
                                        lastTargetId = parent.anchorIndex;
                                }
                            } else {
                                if (action == 3328 || action == 512) {
                                    if (this.actionType == 31) {
                                        if (parent.countdown3 <= 0)
                                            this.removed = true;
                                        // drawFlags and drawOffsetY act as the offset from the
                                        // parent's position.
                                        posX2 = parent.posX2 + this.drawFlags;
                                        posY2 = parent.posY2 + this.drawOffsetY;
                                        draw();
                                        if (onGround)
                                            this.removed = true;
                                    } else {
                                        if (this.actionType == 55) {
                                            draw();
                                            if (parent.countdown3 <= 0)
                                                this.removed = true;
                                            if (onGround)
                                                this.removed = true;
                                        } else {
                                            if (!onGround) {
                                                if (bonusType == 7) {
                                                    animIndex2 = 37;
                                                    animate(2560, true);
                                                }
                                            } else
                                                this.removed = true;
                                        }
                                    }
                                } else {
                                    if (action == 1024) {
                                        if (timer++ == 1)
                                            this.removed = true;
                                    }
                                }
                            }
                        }
                    }
                }
                if (actionType == 39) {
                    animIndex2 = 70;
                    jumping = true;
                    spawnEffect(1024);
                } else if (actionType == 41) {
                    animIndex2 = 78;
                    jumping = true;
                    spawnEffect(1024);
                }
                // initialized is set only after this point, so every branch above sees false on
                // the first call.
                refreshState(true);
                initialized = true;
                // Actions with a zero low byte hit the player and the allies. Any other action
                // damages units in the collision grid below. Removed actors and action 1280 never
                // collide.
                if ((action & 255) == 0) {
                    if (removed)
                        return;
                    if (action == 1280)
                        return;
                    if (Main.scrollRow > 0) {
                        if (overlaps(group, Main.allyIndexA)) {
                            Main.actors[Main.allyIndexA].takeDamage(0);
                            removed = true;
                        }
                        if (overlaps(group, Main.allyIndexB)) {
                            Main.actors[Main.allyIndexB].takeDamage(0);
                            removed = true;
                        }
                    }
                    // Actions 3328 and 512 survive touching the player. Damage needs the player
                    // vulnerable and not halted, hitLocked clear, and cooldown at or below 0.
                    if (!removed && overlaps(group, Main.enemyCount)) {
                        if (action != 3328 && action != 512)
                            removed = true;
                        if (!Main.playerActor.invulnerable && !hitLocked && cooldown <= 0
                                && !Main.playerActor.halted) {
                            Main.playerActor.takeDamage(10);
                            signalHit(-2);
                            return;
                        }
                    }
                    return;
                }
                // damage every vulnerable unit in the collision grid that this actor touches
                for (int i = Main.cellGridStart; i < Main.collisionGridEnd; ++i) {
                    cursor = Main.actors[Main.cellGrid[i]];
                    if ((cursor.countdown3 > 0 || cursor.homeLane > 0) && cursor.aggressive
                            && overlaps(group, Main.cellGrid[i])) {
                        if (action != 21) {
                            // A positive params[9] overrides the table damage; otherwise
                            // damageTable is indexed by action - 1. nextInt() can be negative, but
                            // % 3 still gives 0 for about one value in three.
                            cursor.takeDamage(params[9] > 0 ? params[9] : GameData.damageTable[action - 1]);
                            if (Main.random.nextInt() % 3 == 0)
                                spawnEffect(-2147483640);
                        } else if (lane == cursor.lane) {
                            cursor.takeDamage(GameData.damageTable[action - 1]);
                            cooldown = 0;
                            removed = true;
                        }
                        // The loop keeps going after removed is set, so one non-21 actor can
                        // damage several overlapping units in the same call.
                        if (action != 21)
                            removed = true;
                    }
                }
                // Off-view actors other than 21 spawn an effect and then fall through to the
                // removal at the end of the method.
                if (action == 21 || !isOutOfView(posX, posY, 0))
                    return;
                spawnEffect(-2147483639);
            } else {
                return;
            }
        } else if (this.action != -2147483640 && this.action != -2147483639) {
            // Held 512 above the player. While the condition holds, each call appends enemyCount +
            // 1 to layoutC on the player's lane.
            if (this.action == -2147483644) {
                setAnimation(17);
                if (!Main.playerActor.halted && Main.playerActor.countdown3 > 0 && !bossActive
                        && (Main.musicOn & !hasShield ? !armed : hasFlag(8208))) {
                    lane = Main.playerActor.lane;
                    Main.layoutC[lane][Main.layerCounts[lane]++] = Main.enemyCount + 1;
                }
                posX2 = Main.playerActor.posX2;
                posY2 = Main.playerActor.posY2 - 512;
                return;
            }
            if (this.action != -2147483616)
                return;
            posX2 = parent.posX2;
            posY2 = parent.posY2 - 512;
            setAnimation(24);
            // Kept only while aiAttacking is off, the parent is alive and animSpeedP is 8.
            // Otherwise it falls to the removal below.
            if (!aiAttacking && parent.countdown3 > 0 && animSpeedP == 8)
                return;
        } else if (!onGround) {
            return;
        }
        this.removed = true;
    }

    /**
     * Copies both coordinate pairs even when the parent is removed. The return value lets callers
     * drop themselves in the same call.
     */
    private boolean syncWithTarget() {
        posX2 = parent.posX2;
        posY2 = parent.posY2;
        posX = parent.posX;
        posY = parent.posY;
        return parent.removed;
    }

    private void updateStage() {
        // Only the body is aggressive from stage 3 on. The right spawner is aggressive only in
        // stage 1 and the left only in stage 2, and each death advances the stage.
        aggressive = stage >= 3;
        int anim = this.actionType;
        if (animFrame != -1) {
            advance(false);
            // Once grabbed, the body, all six parts and the fight end in the same call.
            if (grabbed) {
                removed = true;
                Main.actors[Main.bossPartA].removed = true;
                Main.actors[Main.bossPartB].removed = true;
                Main.actors[Main.bossPartC].removed = true;
                Main.actors[Main.bossPartD].removed = true;
                Main.actors[Main.leftPartIndex].removed = true;
                Main.actors[Main.rightPartIndex].removed = true;
                endBossFight();
            }
        } else {
            if (stage < 4) {
                if (kickSpeed == 0) {
                    // patrol inside the current range, following the player once close
                    rangeMinX = 12288;
                    rangeMaxX = 49152;
                    if (stage == 2) {
                        rangeMinX = 49152;
                        rangeMaxX = 61440;
                        tempVal = (rangeMinX + rangeMaxX) / 2;
                        debugDraw = false;
                        debugTrace = true;
                    } else {
                        if (stage == 1) {
                            rangeMinX = 0;
                            rangeMaxX = 12288;
                            tempVal = (rangeMinX + rangeMaxX) / 2;
                            debugDraw = false;
                            debugTrace = true;
                        } else {
                            if ((hasFlag(4100) || hasFlag(16392)) && Main.coinCount != lastTarget
                                    && (posX2 > rangeMinX || posX2 < rangeMaxX)) {
                                debugDraw = true;
                                lastTarget = Main.coinCount;
                                debugDraw = false;
                            }
                        }
                    }
                    if (debugDraw) {
                        if (hasFlag(37380))
                            posX2 += 1024;
                        else
                            posX2 -= 1024;
                        if (posX2 < rangeMinX || posX2 > rangeMaxX) {
                            debugDraw = false;
                            debugTrace = false;
                        }
                    }
                    // Tracking starts within 10240 of the player, anchored at the current x. The
                    // first step points away from the player.
                    if (!debugTrace && Math.abs(posX2 - Main.playerActor.posX2) < 10240) {
                        debugTrace = true;
                        tempVal = posX2;
                        lastSound = posX2 - Main.playerActor.posX2 <= 0 ? -1 : 1;
                    }
                    if (debugTrace) {
                        // Direction flips when the body is more than 12800 from the anchor, and it
                        // is forced back inside the range. Each step is 512.
                        if (Math.abs(posX2 - tempVal) > 12800)
                            lastSound = -lastSound;
                        if (posX2 < rangeMinX)
                            lastSound = 1;
                        else {
                            if (posX2 > rangeMaxX)
                                lastSound = -1;
                        }
                        posX2 += lastSound * 512;
                        // Stages 1 and 2 never leave tracking here.
                        if ((Math.abs(tempVal - Main.playerActor.posX2) > 10240)) {
                            if (stage != 2 && stage != 1)
                                debugTrace = false;
                        }
                    } else {
                        if (posX2 - Main.playerActor.posX2 < 0)
                            posX2 += 512;
                        else
                            posX2 -= 512;
                    }
                } else {
                    // Spawners set kickSpeed to ±15, which steps 15, 12, 9, 6, 3 down to 0. That
                    // moves the body 45 << 8 = 11520 before patrol resumes.
                    posX2 += kickSpeed << 8;
                    kickSpeed = kickSpeed > 0 ? kickSpeed - 3 : kickSpeed + 3;
                }
                refreshState(true);
            }
        }
        if (stage < 4) {
            // This runs every 50 counts, starting at 0. Stage 0 resets lastIndexA/B unless already
            // -2 and advances once both are -2. Stage 1 starts runRightSequence through
            // eventParam, and stage 2 starts runLeftSequence through eventCode.
            if (frameCounter3 % 50 == 0) {
                switch (stage) {
                    case 0:
                        if (lastIndexA != -2)
                            lastIndexA = 0;
                        if (lastIndexB != -2)
                            lastIndexB = 0;
                        if (lastIndexA == -2 && lastIndexB == -2)
                            stage = 1;
                        break;
                    case 1:
                        eventParam = 0;
                        break;
                    case 2:
                        eventCode = 0;
                        break;
                    default:
                        break;
                }
            }
            frameCounter3++;
        }
        if (countdown3 > 0) {
            if (stage == 3)
                stage = 4;
            if (stage < 4)
                anim = 0;
            else {
                // From stage 4 on, the 50-count block is skipped, so frameCounter3 advances only
                // here, spawning two actors every 70 counts.
                if (frameCounter3++ % 70 == 0) {
                    Main.spawnActorById(params[1]);
                    Main.spawnActorById(params[2]);
                }
                // Horizontal pass: camTargetX latches to the player's x once. The body then slides
                // 512 per call and snaps when within 512, and enabledG starts the vertical pass.
                if (atCenter) {
                    if (enabledG) {
                        camTargetX = Main.playerActor.posX2;
                        enabledG = false;
                    } else {
                        if (posX2 <= camTargetX - 512) {
                            posX2 += 512;
                            lastSound = 1;
                        } else {
                            if (posX2 >= camTargetX + 512) {
                                posX2 -= 512;
                                lastSound = -1;
                            }
                        }
                        if (posX2 > camTargetX - 512 && posX2 < camTargetX + 512) {
                            posX2 = camTargetX;
                            enabledG = true;
                        }
                    }
                }
                if (enabledG) {
                    if (atCenter) {
                        // Vertical pass: camTargetY is raised to 51200 if lower, with hoverBaseY
                        // set to 15360. posY2 grows 2560 per call until past it, then shrinks 1280
                        // per call until reaching hoverBaseY, which re-arms the horizontal pass.
                        // Meanwhile x bounces 256 per call between 12288 and 49152.
                        if (camTargetY < 51200) {
                            camTargetY = 51200;
                            hoverBaseY = 15360;
                        }
                        atCenter = false;
                    } else {
                        if (posY2 <= camTargetY)
                            posY2 += 2560;
                        else {
                            posY2 -= 1280;
                            camTargetY = hoverBaseY;
                        }
                        if (posY2 <= hoverBaseY)
                            atCenter = true;
                        if (posX2 < 12288)
                            lastSound = 1;
                        if (posX2 > 49152)
                            lastSound = -1;
                        posX2 += lastSound * 256;
                    }
                }
                refreshState(true);
                // Keeps anim 1 from the death latch while actionType is 1 and the body is
                // airborne.
                if (this.actionType != 1 || onGround)
                    anim = 2;
            }
            updateFlipState();
        } else {
            this.attacking2 = false;
            // enabledC is static, so this advances the stage only once however many calls see
            // countdown3 at 0.
            if (enabledC) {
                enabledC = false;
                stage++;
                anim = 1;
            }
            if (animFrame != -1)
                stage = 5;
            // countdown2 starts at 30. The setup block runs on the first call, and endBossFight
            // runs on the 31st, when it reaches 0.
            if (stage == 5) {
                anim = 3;
                if (countdown2 == 30) {
                    Main.frameRate = 10;
                    spawnEffect(983040);
                    setDelay(20);
                    if (animFrame == -1) {
                        Main.needsRedraw = false;
                        Main.levelLoaded = true;
                    }
                    Main.triggerMenuC(11);
                    Main.actors[Main.bossIndex].lane = Main.playerActor.lane - 1;
                    Main.actors[Main.bossPartA].lane = Main.playerActor.lane - 1;
                    Main.actors[Main.bossPartB].lane = Main.playerActor.lane - 1;
                    Main.actors[Main.bossPartA].removed = true;
                    Main.actors[Main.bossPartB].removed = true;
                    Main.actors[Main.bossPartC].removed = true;
                    Main.actors[Main.bossPartD].removed = true;
                }
                if (countdown2 <= 0) {
                    recordStat(0);
                    removed = true;
                    bossSpawned = true;
                    endBossFight();
                }
                if (animFrame != -1 && countdown2 % 3 == 0) {
                    spawnEffect(301989888);
                    player.animFrame = 87 + Main.randomRange(0, 1);
                    player.airborne = true;
                    spawnEffect(301989888);
                    player.animFrame = 89 + Main.randomRange(-1, 1);
                    player.airborne = true;
                    spawnEffect(301989888);
                    player.animFrame = 92 + Main.randomRange(0, 1);
                    player.airborne = true;
                }
                countdown2--;
            }
            // Reaching stage 4 here refills countdown3 to 150% of the level's healthTable entry
            // (40 becomes 60) and moves on to stage 5.
            if (stage == 4) {
                countdown3 = 150 * GameData.healthTable[Main.levelIndex] / 100;
                stage++;
            }
            refreshState(true);
        }
        setAnimation(anim);
    }

    private void runLeftSpawner() {
        aggressive = stage == 2;
        int anim = 0;
        if (syncWithTarget()) {
            removed = true;
            return;
        }
        if (countdown3 > 0) {
            anim = 4;
            updateFlipState();
        } else {
            this.attacking2 = false;
            // enabledA limits the death handling to one call. That call advances the stage, sets
            // the left part to anim 27 with countdown3 40, kicks the body +15 and spawns two
            // actors.
            if (enabledA) {
                enabledA = false;
                stage++;
                spawnEffect(786432);
                recordStat(0);
                Main.actors[Main.leftPartIndex].setAnimation(27);
                Main.actors[Main.leftPartIndex].countdown3 = 40;
                kickSpeed = 15;
                Main.spawnActorById(params[1]);
                Main.spawnActorById(params[2]);
            }
            anim = 5;
        }
        setAnimation(anim);
        Main.actors[Main.leftPartIndex].attacking2 = this.attacking2;
    }

    private void runRightSpawner() {
        aggressive = stage == 1;
        int anim = 0;
        if (syncWithTarget()) {
            removed = true;
            return;
        }
        if (countdown3 > 0) {
            anim = 6;
            updateFlipState();
        } else {
            this.attacking2 = false;
            if (enabledB) {
                enabledB = false;
                stage++;
                spawnEffect(851968);
                recordStat(0);
                Main.actors[Main.rightPartIndex].setAnimation(28);
                // Multiplying before dividing keeps the scaling exact: healthTable 150 gives 60,
                // and 75 gives 30.
                Main.actors[Main.rightPartIndex].countdown3 = 40 * GameData.healthTable[Main.levelIndex] / 100;
                kickSpeed = -15;
                Main.spawnActorById(params[1]);
                Main.spawnActorById(params[2]);
            }
            anim = 7;
        }
        setAnimation(anim);
        Main.actors[Main.rightPartIndex].attacking2 = this.attacking2;
    }

    /**
     * eventCode runs -1 (idle), then 0 (requested by updateStage), then 1 (anim 9 in the air),
     * then 2 (anim 10 through animate). It then returns to -1 with anim 11 and to anim 8 on
     * landing.
     */
    private void runLeftSequence() {
        if (syncWithTarget()) {
            removed = true;
            return;
        }
        if (eventCode == 0) {
            setAnimation(9);
            eventCode = 1;
        }
        if (actionType == 9 && onGround) {
            eventCode = 2;
            setAnimation(10);
            animIndex2 = 8;
            // counter1 and subTimer are cleared before animate. The phase ends on the first call
            // that leaves subTimer at 0 after animate.
            counter1 = 0;
            subTimer = 0;
        }
        if (eventCode == 2) {
            animate(2560, false);
            if (subTimer == 0) {
                eventCode = -1;
                setAnimation(11);
            }
        } else {
            if (actionType == 11) {
                if (onGround) {
                    setAnimation(8);
                }
            }
        }
    }

    /**
     * Mirrors runLeftSequence, driven by eventParam with animations 13, 14, 15, 12 and animIndex2
     * 7.
     */
    private void runRightSequence() {
        if (syncWithTarget()) {
            removed = true;
            return;
        }
        if (eventParam == 0) {
            setAnimation(13);
            eventParam = 1;
        }
        if (actionType == 13 && onGround) {
            eventParam = 2;
            setAnimation(14);
            animIndex2 = 7;
            counter1 = 0;
            subTimer = 0;
        }
        if (eventParam == 2) {
            animate(2560, false);
            if (subTimer == 0) {
                eventParam = -1;
                setAnimation(15);
            }
        } else {
            if (actionType == 15) {
                if (onGround) {
                    setAnimation(12);
                }
            }
        }
    }
}
