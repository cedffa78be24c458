import javax.microedition.lcdui.Graphics;

/**
 * One game object whose behaviour is chosen by `type` in update(). Positions are 8.8 fixed point:
 * paint shifts them right by 8, so 256 is one pixel. The static fields hold state shared by every
 * actor, mostly the boss's.
 */
public final class Actor {
    public static final int[] DROP_SET_A = {2752512, 2818048, 2883584, 2949120, 3014656};
    public static final int[] DROP_SET_B = {3080192, 3145728, 3211264, 3276800, 3342336};
    public static final int[] DROP_SET_C = {131072, 196608, 262144, 327680};
    /**
     * The x values 15360 and 46080 equal the boss sweep limits in updateBoss (60 and 180 px).
     */
    public static final int[][] SLOT_POSITIONS = {{15360, 12800}, {15360, 38400}, {15360, 64000}, {46080, 12800}, {46080, 38400},
            {46080, 64000}};
    public int type;
    public int drawFlags;
    public int actionType = -1;
    public int frame;
    public int frameTimer;
    public boolean looping = true;
    public boolean animFinished;
    public boolean onGround;
    public boolean hasDropped;
    public boolean paused;
    public boolean hidden;
    public int group;
    public int posX;
    public int posY;
    public int screenX;
    public int screenY;
    public int[] params;
    public Actor parent;
    public boolean removed;
    public boolean invincible;
    public boolean init;
    public boolean anchored;
    public boolean highlighted;
    public boolean stunned;
    public boolean aggressive;
    public boolean solid;
    public int lane = -1;
    public int hitPoints;
    public int attackPattern = -1;
    public int linkId = -1;
    public int velX;
    public int velY;
    public int timer;
    public int textScroll;
    public int accelX;
    public int accelY;
    public int delay;
    public int fireDelay;
    public int countdown;
    public static int scrollX;
    public static int scrollY;
    public static int scrollSpeed;
    public static boolean bossFlag;
    public static int bounce;
    public static int camTargetX;
    public static int camTargetY;
    public static int lastSpawn;
    public static boolean bossActive = false;
    public static int bossCount;
    public static int[] moduleInfo = new int[4];
    public static boolean bossEntered = false;
    public static int attackInterval;
    public static int difficulty = 4;
    public static int selectedIndex = -1;
    /**
     * Per-tick steps for boss phase 6: 1537 >> 8 is 6 px vertically, and 1025 >> 8 is 4 px
     * horizontally.
     */
    public static int stepY = 1537;
    public static int stepX = 1025;
    public static int targetX;
    public static int targetY;
    public static boolean beamsOn;
    public static int dir;
    public static int waveCount;
    public static int[][] slotData = new int[5][3];
    public static int savedX = 0;
    public static int savedY = 0;
    public static int savedZ = 0;
    public boolean spawned = false;
    public static boolean bossSpawned;
    public static int bossTimer;
    public static int bossFrame;
    public static boolean atCenter = true;
    public static boolean laneMoving = true;
    public static int goalY = 0;
    public static int phaseTimer = 30;
    public static int sweepDir = -1;
    public static int paletteIndex;
    public static boolean generate;
    public static int count;
    public static int shotIndex;
    public static int[] shotX;
    public static int[] shotY;
    public int variant;
    public int subtype;
    public int volleyTimer = -1;
    public int bonusType;
    public int volleyStep;

    /**
     * Draws one frame and, if `animate` is set, advances the animation. There is no output when
     * the type has no sprite or when a non-looping animation has finished; such an animation also
     * stops advancing.
     */
    public final void paint(Graphics graphics, boolean animate) {
        if (GameCanvas.sprites[type] == null) {
            return;
        }
        if (!looping && animFinished) {
            return;
        }
        Sprite sprite;
        int palette;
        if (highlighted) {
            sprite = GameCanvas.sprites[type];
            palette = 1;
        } else {
            sprite = GameCanvas.sprites[type];
            palette = 0;
        }
        // The Sprite is shared by every actor of this type. Palette and the 0x4000 flag bit are
        // therefore written on every paint, in both directions, so one actor's state never carries
        // over to the next.
        sprite.setPalette(palette);
        if (type == 41) {
            Sprite[] sprites;
            Sprite bridgeSprite;
            int flags;
            // For type 41, bit 0x4000 is set for the player, for fixedActors[4] and for action
            // types 35, 36, 42 and 22, and cleared for all others.
            if (this != GameCanvas.playerActor && this != GameCanvas.fixedActors[4]) {
                if (actionType != 35 && actionType != 36 && actionType != 42 && actionType != 22) {
                    bridgeSprite = GameCanvas.sprites[type];
                    flags = bridgeSprite.flags & ~0x4000;
                } else {
                    sprites = GameCanvas.sprites;
                    bridgeSprite = sprites[type];
                    flags = bridgeSprite.flags | 0x4000;
                }
            } else {
                sprites = GameCanvas.sprites;
                bridgeSprite = sprites[type];
                flags = bridgeSprite.flags | 0x4000;
            }
            bridgeSprite.flags = flags;
        }
        if (type == 46) {
            Sprite switchSprite;
            int flags;
            // For type 46, bit 0x4000 is cleared only when params[2] is 2 or 4.
            if (params[2] != 2 && params[2] != 4) {
                switchSprite = GameCanvas.sprites[type];
                flags = switchSprite.flags | 0x4000;
            } else {
                switchSprite = GameCanvas.sprites[type];
                flags = switchSprite.flags & ~0x4000;
            }
            switchSprite.flags = flags;
        }
        // These type-22 actors are not drawn at certain boss phases (boss.countdown) and boss
        // states.
        if (type == 22 && variant == 7 && GameCanvas.boss.countdown == 3) {
            return;
        }
        if (type == 22 && variant == 4 && GameCanvas.boss.countdown == 3) {
            return;
        }
        if (type == 22 && GameCanvas.boss.countdown == 2 && GameCanvas.boss.params[2] == 1) {
            return;
        }
        if (type == 22 && GameCanvas.boss.params[2] == 0 && GameCanvas.boss.anchored) {
            return;
        }
        if (type == 25 && actionType == 0) {
            // scrolling text band, repeated across the screen width
            GameCanvas.setClipArea(0, -1, 0, (0 + screenY >> 8) - 20, 240, 42);
            int offset = 0;
            // Repeats the text every length * 10 px from textScroll until x reaches 240.
            // getText(1016) must be non-empty, or offset never grows and this loop never ends.
            while (true) {
                int current = offset;
                if (textScroll + current >= 240) {
                    break;
                }
                GameCanvas.drawText(GameCanvas.getText(1016), textScroll + current + 0, (0 + screenY >> 8) - 5, 240, 4, false, 1);
                offset = current + GameCanvas.getText(1016).length() * 10;
            }
            // Puts back the full 240x320 clip after the band.
            GameCanvas.restoreClip(graphics, 0, 0, 240, 320);
        } else if (type != 33 && type != 34) {
            if (type == 22) {
                Sprite beamSprite = GameCanvas.sprites[type];
                Sprite bossSprite = GameCanvas.sprites[GameCanvas.boss.type];
                if (GameCanvas.boss.countdown == 3) {
                    if (GameCanvas.boss.actionType == 8) {
                        int stage;
                        int clamped;
                        // Stage is the frames left in the boss clip divided by one sixth of its
                        // length, clamped to 2..5. Example: 60 frames at frame 10 gives (60 - 10)
                        // / 10 = 5. The boss clip needs at least 6 frames, or the divisor is zero.
                        if ((stage = (bossSprite.getFrameCount(GameCanvas.boss.actionType) - GameCanvas.boss.frame) / (bossSprite.getFrameCount(GameCanvas.boss.actionType) / 6)) <= 1) {
                            clamped = 2;
                            stage = clamped;
                        } else if (stage > 5) {
                            clamped = 5;
                            stage = clamped;
                        }
                        beamSprite.setPalette(stage);
                    }
                    if (GameCanvas.boss.actionType == 9) {
                        int stage;
                        int clamped;
                        // Same stage rule as action 8, but counted up from the current frame, so
                        // the palette rises as the clip plays.
                        if ((stage = GameCanvas.boss.frame / (bossSprite.getFrameCount(GameCanvas.boss.actionType) / 6)) <= 1) {
                            clamped = 2;
                            stage = clamped;
                        } else if (stage > 5) {
                            clamped = 5;
                            stage = clamped;
                        }
                        beamSprite.setPalette(stage);
                    }
                    if (GameCanvas.boss.actionType == 13) {
                        beamSprite.setPalette(2);
                    }
                }
                if (GameCanvas.boss.countdown == 5) {
                    int stage;
                    int clamped;
                    if ((stage = GameCanvas.boss.frame / (bossSprite.getFrameCount(GameCanvas.boss.actionType) / 6)) <= 1) {
                        clamped = 2;
                        stage = clamped;
                    } else if (stage > 5) {
                        clamped = 5;
                        stage = clamped;
                    }
                    beamSprite.setPalette(stage);
                }
            } else if (type == 41 && beamsOn && group != GameCanvas.enemyCount) {
                // two glowing vertical beams, drawn from the outer colour to the white core
                int top = 0;
                int end;
                // Outside phase type 4, the beams run from y 320 px (81920) up to 15 px above the
                // actor. In phase type 4, they run from the top of the screen down to 15 px below
                // it.
                if (LevelData.phaseTypes[countdown] != 4) {
                    top = 81920;
                    end = screenY - 3840;
                } else {
                    end = screenY + 3840;
                }
                int bottom = end;
                int offsetX = 19;
                // Pass one draws at +19 px and pass two at -19 px from screenX. Each beam is 9
                // lines wide, drawn from the outer pair inwards to the single centre line.
                for (int pass = 0; pass < 2; pass++) {
                    graphics.setColor(936954);
                    GameCanvas.drawLine((screenX >> 8) - 4 + offsetX, top >> 8, (screenX >> 8) - 4 + offsetX, bottom >> 8);
                    GameCanvas.drawLine((screenX >> 8) + 4 + offsetX, top >> 8, (screenX >> 8) + 4 + offsetX, bottom >> 8);
                    graphics.setColor(1087221);
                    GameCanvas.drawLine((screenX >> 8) - 3 + offsetX, top >> 8, (screenX >> 8) - 3 + offsetX, bottom >> 8);
                    GameCanvas.drawLine((screenX >> 8) + 3 + offsetX, top >> 8, (screenX >> 8) + 3 + offsetX, bottom >> 8);
                    graphics.setColor(1752319);
                    GameCanvas.drawLine((screenX >> 8) - 2 + offsetX, top >> 8, (screenX >> 8) - 2 + offsetX, bottom >> 8);
                    GameCanvas.drawLine((screenX >> 8) + 2 + offsetX, top >> 8, (screenX >> 8) + 2 + offsetX, bottom >> 8);
                    graphics.setColor(11665407);
                    GameCanvas.drawLine((screenX >> 8) - 1 + offsetX, top >> 8, (screenX >> 8) - 1 + offsetX, bottom >> 8);
                    GameCanvas.drawLine((screenX >> 8) + 1 + offsetX, top >> 8, (screenX >> 8) + 1 + offsetX, bottom >> 8);
                    graphics.setColor(16777215);
                    GameCanvas.drawLine((screenX >> 8) + offsetX, top >> 8, (screenX >> 8) + offsetX, bottom >> 8);
                    offsetX = -offsetX;
                }
            } else if (type == 54) {
                if (params[12] >= 0) {
                    GameCanvas.sprites[type].setPalette(1);
                } else {
                    GameCanvas.sprites[type].setPalette(0);
                }
            } else if (this == GameCanvas.playerActor && actionType <= 4) {
                paintShadow(graphics);
            }
        } else {
            // Types 33 and 34 take the shared static paletteIndex, or palette 3 while highlighted.
            GameCanvas.sprites[type].setPalette(highlighted ? 3 : paletteIndex);
        }
        // screen shake
        int shakeY = 0;
        // Alternates between -3 and +3 px on even and odd ticks for as long as shakeTimer is not
        // negative.
        if (GameCanvas.shakeTimer >= 0) {
            shakeY = GameCanvas.shakeTimer % 2 == 0 ? -3 : 3;
        }
        // `+` binds tighter than `>>`, so this is screenX >> 8.
        int drawX = 0 + screenX >> 8;
        int drawY = (0 + screenY >> 8) + shakeY;
        // Reads the frame's size, masked to 0..255. A frame that is not 10x10 is drawn scaled, and
        // its position is divided by the same ratio. Example: drawX 100 with width 20 becomes 50.
        if (isScaled()) {
            Sprite scaledSprite;
            (scaledSprite = GameCanvas.sprites[type]).getModuleInfo(scaledSprite.getFrameModule(actionType, frame), 1, moduleInfo, 0);
            int frameWidth = moduleInfo[2] & 0xff;
            int frameHeight = moduleInfo[3] & 0xff;
            if (frameWidth != 10 || frameHeight != 10) {
                setScale(frameWidth, frameHeight, 10, 10);
                drawX = drawX * 10 / frameWidth;
                drawY = drawY * 10 / frameHeight;
            }
        }
        // Type 23 overlays looping clips driven by the global frameCount, not by this actor's
        // frame. Clip 10 or 11 is chosen by params[2] and is skipped when params[2] is -1 or
        // during boss phase 3 attacks 8, 9 and 13. Clip 16 plays only in actions 0, 12 and 14.
        if (type == 23) {
            if ((GameCanvas.boss.countdown != 3 || GameCanvas.boss.actionType != 9 && GameCanvas.boss.actionType != 8 && GameCanvas.boss.actionType != 13) && params[2] != -1) {
                GameCanvas.sprites[type].paintModuleAt(graphics, params[2] == 0 ? 10 : 11, (int) GameCanvas.frameCount % GameCanvas.sprites[type].getFrameCount(10), drawX, drawY, drawFlags, 0, 0);
            }
            if (actionType == 0 || actionType == 12 || actionType == 14) {
                GameCanvas.sprites[type].paintModuleAt(graphics, 16, (int) GameCanvas.frameCount % GameCanvas.sprites[type].getFrameCount(16), drawX, drawY, drawFlags, 0, 0);
            }
        }
        GameCanvas.sprites[type].paintModuleAt(graphics, actionType, frame, drawX, drawY, drawFlags, 0, 0);
        GameCanvas.sprites[type].frameChanged = false;
        if (animate) {
            advanceFrame();
        }
    }

    /**
     * A negative frameTimer freezes the animation, and a frame duration of 0 holds the current
     * frame. animFinished is set when the last frame is entered, not when it ends, and is never
     * cleared here. A one-frame clip wraps straight back to 0 and is marked finished at once.
     */
    private void advanceFrame() {
        if (GameCanvas.sprites[type] == null) {
            return;
        }
        if (frameTimer < 0) {
            return;
        }
        int duration;
        if ((duration = GameCanvas.sprites[type].getFrameDuration(actionType, frame)) == 0) {
            return;
        }
        frameTimer++;
        if (duration > frameTimer) {
            return;
        }
        frameTimer = 0;
        frame++;
        if (frame >= GameCanvas.sprites[type].getFrameCount(actionType)) {
            frame = 0;
        }
        if (frame == GameCanvas.sprites[type].getFrameCount(actionType) - 1) {
            animFinished = true;
        }
    }

    /**
     * Saves the old position so that the fade slowdown at the end can scale this tick's movement.
     */
    public final void update() {
        int oldX = this.posX;
        int oldY = this.posY;
        switch (type) {
            case 0:
                updatePlayer();
                break;
            case 2:
                updatePedestrian();
                break;
            case 3:
                updatePlane();
                break;
            case 4:
                updateMonorail();
                break;
            case 5:
            case 6:
            case 7:
            case 58:
                {
                    int oldScreenX = this.screenX;
                    int oldScreenY = this.screenY;
                    updateMove();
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
                updateFade();
                break;
            case 9:
                updateExplosion();
                break;
            case 11:
                updateSwing();
                break;
            case 12:
                updateGrabbing();
                break;
            case 13:
                updateSpin();
                break;
            case 15:
                updateDying();
                break;
            case 16:
            case 35:
            case 45:
                updateWalkAnim();
                break;
            case 17:
            case 43:
                updateChaser();
                break;
            case 18:
                updateDoor();
                if (GameCanvas.gameMode == 2 && linkId == -1 && actionType == 0) {
                    GameCanvas.needsRedraw = true;
                }
                break;
            case 19:
            case 27:
            case 30:
            case 40:
            case 49:
            case 56:
                updateScripted();
                break;
            case 21:
                updateTurret();
                break;
            case 22:
                updateLaser();
                break;
            case 23:
                if (GameCanvas.gameMode == 8) {
                    break;
                }
                GameCanvas.needsRedraw = true;
                updateBeam();
                break;
            case 25:
                updateBanner();
                break;
            case 26:
                updateFalling();
                break;
            case 28:
                updateRetreat();
                break;
            case 29:
                updateNormal();
                break;
            case 31:
                updateStateMachine();
                break;
            case 33:
                updateSummon();
                GameCanvas.needsRedraw = true;
                break;
            case 34:
                updateCrate();
                break;
            case 39:
                updateBubble();
                break;
            case 41:
                // A type-41 actor in group enemyCount moves as a highlighted mover and never runs
                // the bridge logic.
                if (group == GameCanvas.enemyCount) {
                    highlighted = true;
                    updateMove();
                    break;
                }
                updateBridge();
                GameCanvas.needsRedraw = true;
                break;
            case 42:
                if (actionType == 3) {
                    updateExplosion();
                    break;
                }
                updateProjectile();
                break;
            case 44:
                updateSpinner();
                break;
            case 46:
                GameCanvas.needsRedraw = true;
                updateSwitch();
                break;
            case 47:
                updateRail();
                break;
            case 50:
                GameCanvas.needsRedraw = true;
                updateBoss();
                break;
            case 51:
                updatePlatform();
                break;
            case 53:
                updateFadeTarget();
                break;
            case 60:
                // Type 60 acts once: it starts the transition named by params[0], then removes
                // itself.
                GameCanvas.startTransition(params[0]);
                removed = true;
                break;
            default:
                break;
        }
        // while fading, other actors move at a fraction of their speed
        if (this != GameCanvas.playerActor && (type != 9 || subtype != 21) && GameCanvas.fadeAlpha > 0) {
            // Movement is divided by 8, or by 16 for type 9 with a nonzero low subtype byte. Type
            // 9 subtype 21 is exempt. Example: a 40-unit step becomes 5 (or 2). Steps smaller than
            // the divisor are lost.
            int divisor = 8;
            if (type == 9 && (subtype & 0xff) != 0) {
                divisor = 16;
            }
            this.posX = oldX + (this.posX - oldX) / divisor;
            this.posY = oldY + (this.posY - oldY) / divisor;
            syncPosition(false);
            return;
        }
    }

    /**
     * Waits until objectFlags bit 8 is set for params[1], and also for params[2] unless that is
     * -1; the low 16 bits are the index. The fade is applied on the following tick, and the actor
     * then removes itself. With params[1] == -1, hasDropped is never set here.
     */
    private void updateFadeTarget() {
        if (!hasDropped) {
            if (params[1] != -1) {
                if ((GameCanvas.objectFlags[params[1] & 0xffff] & 8) == 0) {
                    return;
                }
                if (params[2] != -1 && (GameCanvas.objectFlags[params[2] & 0xffff] & 8) == 0) {
                    return;
                }
                hasDropped = true;
                return;
            }
        } else if (!init) {
            // A positive params[0] sets both fadeAlpha and fadeTarget. Otherwise only fadeAlpha is
            // zeroed.
            if (params[0] > 0) {
                GameCanvas.fadeAlpha = params[0];
                GameCanvas.fadeTarget = GameCanvas.fadeAlpha;
            } else {
                GameCanvas.fadeAlpha = 0;
            }
            init = true;
            removed = true;
        }
    }

    /**
     * Boss state machine keyed on countdown: -1 enters, 0 sweeps and attacks, 1 and 5 are pauses
     * between stages, 2 dives, 6 roams, and 12 dies.
     */
    private void updateBoss() {
        if (!init) {
            init = true;
            onGround = true;
            syncPosition(false);
            bossActive = true;
            aggressive = false;
        }
        updateFlipState();
        switch (countdown) {
            case -1:
                // entering the screen
                syncPosition(false);
                // Entry ends once the boss passes 80 px (20480). Keys are reset so that input held
                // during the entry is dropped.
                if (screenY > 20480) {
                    countdown = 0;
                    volleyTimer = 0;
                    bonusType = 0;
                    bossEntered = false;
                    attackInterval = 50;
                    bossActive = false;
                    GameCanvas.resetKeys();
                    aggressive = true;
                    return;
                }
                break;
            case 0:
                if (hitPoints <= 0) {
                    countdown = 1;
                }
                // Sweeps between 60 and 180 px at 3 px per tick (768).
                if (screenX <= 15360) {
                    sweepDir = 1;
                }
                if (screenX >= 46080) {
                    sweepDir = -1;
                }
                screenX += sweepDir * 768;
                syncPosition(true);
                // The post-increment makes an attack start every attackInterval + 1 ticks.
                // Patterns 62, 63 and 64 cycle, because 65 wraps back to 62.
                if (timer++ >= attackInterval) {
                    timer = 0;
                    attackPattern++;
                    volleyTimer = 0;
                    bonusType = 0;
                    bossEntered = false;
                    if (attackPattern > 64) {
                        attackPattern = 62;
                    }
                    setActionType(0);
                }
                // bossEntered marks the current pattern as done, so each pattern runs once per
                // interval.
                if (attackPattern == 62 && !bossEntered) {
                    fireDelay = 20;
                    animate(2560, false);
                    setActionType(1);
                    if (bonusType == 0 && animFinished) {
                        setActionType(0);
                        bossEntered = true;
                    }
                    attackInterval = 50;
                }
                if (attackPattern == 63 && !bossEntered) {
                    if (actionType == 0) {
                        setActionType(2);
                    }
                    if (actionType == 2 && animFinished) {
                        animate(512, false);
                        setActionType(3);
                    }
                    if (actionType == 3 && animFinished) {
                        setActionType(0);
                        bossEntered = true;
                    }
                    attackInterval = 50;
                }
                if (attackPattern == 64 && !bossEntered) {
                    if (actionType == 0) {
                        setActionType(4);
                    }
                    if (actionType == 4 && animFinished) {
                        setActionType(5);
                        // shotX and shotY must hold at least 4 entries.
                        for (int slot = 0; slot < 4; slot++) {
                            shotX[slot] = 0;
                            shotY[slot] = 0;
                        }
                        count = 0;
                        shotIndex = 0;
                    }
                    if (actionType == 5) {
                        animate(2560, false);
                        if (bonusType == 0 && !bossEntered) {
                            generate = true;
                            count += 4;
                            volleyStep = 0;
                            bossEntered = true;
                        }
                        if (animFinished) {
                            setActionType(6);
                        }
                    }
                    if (actionType == 6 && animFinished) {
                        setActionType(0);
                        bossEntered = true;
                    }
                    attackInterval = 70;
                }
                updateSpawn();
                return;
            case 1:
                // phaseTimer counts down. The effect fires at 20, and phase 2 starts on the tick
                // after it drops below 0. Phase 2 hit points are twice the low byte of params[6].
                if (phaseTimer == 20) {
                    spawnEffect(983040);
                    aggressive = false;
                    setActionType(7);
                    bossSpawned = true;
                }
                if (phaseTimer < 0) {
                    countdown = 2;
                    aggressive = true;
                    hitPoints = (params[6] & 0xff) * 2;
                    attackPattern = 65;
                    phaseTimer = 20;
                    volleyTimer = 0;
                    bonusType = 0;
                    bossEntered = false;
                    goalY = 15360;
                    camTargetY = goalY;
                    laneMoving = false;
                }
                phaseTimer--;
                return;
            case 2:
                if (hitPoints <= 0) {
                    countdown = 5;
                    phaseTimer = 20;
                }
                // During actions 7 and 10, the boss first locks camTargetX to the player's x. It
                // then moves 2 px per tick (512) toward that x and snaps to it once within 2 px.
                if (actionType == 7 || actionType == 10) {
                    if (laneMoving) {
                        if (atCenter) {
                            camTargetX = GameCanvas.playerActor.screenX;
                            atCenter = false;
                        } else {
                            int direction;
                            if (screenX <= camTargetX - 512) {
                                screenX += 512;
                                direction = 1;
                                sweepDir = direction;
                            } else if (screenX >= camTargetX + 512) {
                                screenX -= 512;
                                direction = -1;
                                sweepDir = direction;
                            }
                            if (screenX > camTargetX - 512 && screenX < camTargetX + 512) {
                                screenX = camTargetX;
                                atCenter = true;
                                setActionType(10);
                            }
                        }
                    }
                    if (atCenter) {
                        if (laneMoving) {
                            // The dive depth is at least 270 px (69120). goalY keeps the starting
                            // height to climb back to.
                            if (camTargetY < 69120) {
                                camTargetY = 69120;
                                goalY = screenY;
                            }
                            laneMoving = false;
                        } else {
                            // dive down to the target, then climb back
                            if (screenY <= camTargetY) {
                                // Descends 10 px per tick (2560) until past camTargetY, then
                                // climbs 5 px per tick (1280). Reaching goalY re-arms tracking and
                                // fires attack 9 or 8.
                                screenY += 2560;
                            } else {
                                screenY -= 1280;
                                camTargetY = goalY;
                            }
                            if (screenY <= goalY) {
                                laneMoving = true;
                                volleyTimer = 0;
                                bonusType = 0;
                                bossEntered = false;
                                if (attackPattern == 65) {
                                    setActionType(9);
                                }
                                if (attackPattern == 77) {
                                    setActionType(8);
                                }
                            }
                            // While diving, the boss drifts sideways 1 px per tick between 48 and
                            // 192 px.
                            if (screenX < 12288) {
                                sweepDir = 1;
                            }
                            if (screenX > 49152) {
                                sweepDir = -1;
                            }
                            screenX += sweepDir * 256;
                        }
                    }
                }
                timer++;
                // Actions 9 and 8 alternate: pattern 65 fires 9 and sets 77, and 77 fires 8 and
                // sets 65.
                if (actionType == 9) {
                    fireDelay = 40;
                    animate(2560, false);
                    setActionType(9);
                    if (bonusType == 0) {
                        setActionType(7);
                        timer = 0;
                        attackPattern++;
                        volleyTimer = 0;
                        bonusType = 0;
                        bossEntered = false;
                        attackPattern = 77;
                    }
                }
                if (actionType == 8) {
                    fireDelay = 40;
                    animate(2560, false);
                    setActionType(8);
                    if (bonusType == 0) {
                        setActionType(7);
                        timer = 0;
                        attackPattern++;
                        volleyTimer = 0;
                        bonusType = 0;
                        bossEntered = false;
                        attackPattern = 65;
                    }
                }
                syncPosition(true);
                return;
            case 5:
                // At phaseTimer 7 the boss switches to action 11. When the timer runs out, it
                // rises 60 px (15360) and phase 6 gets the low byte of params[7] as hit points.
                if (phaseTimer == 20) {
                    spawnEffect(983040);
                    aggressive = false;
                }
                if (phaseTimer == 7) {
                    setActionType(11);
                }
                if (phaseTimer < 0) {
                    setActionType(11);
                    screenY -= 15360;
                    syncPosition(true);
                    countdown = 6;
                    aggressive = true;
                    hitPoints = params[7] & 0xff;
                    attackPattern = 79;
                    phaseTimer = 20;
                    volleyTimer = 0;
                    bonusType = 0;
                    bossEntered = false;
                }
                phaseTimer--;
                return;
            case 6:
                // Chases the player's lane, moving toward targetX and targetY each tick without
                // overshooting.
                lane = GameCanvas.playerActor.lane;
                if (hitPoints <= 0) {
                    countdown = 12;
                    phaseTimer = 20;
                }
                if (!canStep(posX, this.posY - 8192, 0)) {
                    if (screenY != targetY) {
                        if (screenY > targetY) {
                            screenY -= stepY;
                            screenY = screenY < targetY ? targetY : screenY;
                        } else {
                            screenY += stepY;
                            screenY = screenY > targetY ? targetY : screenY;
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
                        targetY = (clamped = (upper = (sum = (offset = (roll = GameCanvas.random.nextInt() % 30) > 0 ? roll + 50 : roll - 50) + (targetY >> 8)) > 125
                                ? 125 : sum) < 40 ? 40 : upper) << 8;
                    }
                } else {
                    screenY -= bounce;
                    int edge;
                    // When canStep is true here, the boss rises by bounce and heads for the far
                    // edge: 240 px (61440) from the left half, or 0 from the right half.
                    if (screenX < 30720) {
                        dir = 1;
                        edge = 61440;
                    } else {
                        dir = -1;
                        edge = 0;
                    }
                    targetX = edge;
                }
                // Reverses horizontal direction when canStep is true two steps ahead.
                if (canStep(posX + dir * stepX * 2, this.posY, 0)) {
                    dir *= -1;
                    targetX = dir == -1 ? 5120 : 15728640;
                }
                if (screenX != targetX) {
                    if (screenX > targetX) {
                        screenX -= stepX;
                        screenX = screenX < targetX ? targetX : screenX;
                    } else {
                        screenX += stepX;
                        screenX = screenX > targetX ? targetX : screenX;
                    }
                } else {
                    // pick a new random column, kept between 20 and 156
                    int roll;
                    int offset;
                    int sum;
                    int upper;
                    int clamped;
                    // Same roll as the vertical one, clamped to 20..156 px.
                    targetX = (clamped = (upper = (sum = (offset = (roll = GameCanvas.random.nextInt() % 30) > 0 ? roll + 50 : roll - 50) + (targetX >> 8)) > 156
                            ? 156 : sum) < 20 ? 20 : upper) << 8;
                    dir = screenX < targetX ? 1 : -1;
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
                        target.setActionType(action);
                    } else if (actionType == 12) {
                        attackPattern = -1;
                        target = this;
                        action = 13;
                        target.setActionType(action);
                    } else if (actionType == 14) {
                        attackPattern = 79;
                        target = this;
                        action = 11;
                        target.setActionType(action);
                    }
                    bossEntered = true;
                }
                timer++;
                if (actionType == 13 && animFinished) {
                    setActionType(14);
                }
                if (bossEntered) {
                    fireDelay = 60;
                    animate(2560, false);
                    if (bonusType == 0) {
                        volleyTimer = 0;
                        bonusType = 0;
                        bossEntered = false;
                    }
                }
                // In action 14, an effect is spawned at timer 7, 14, 21, 28 and 35, five in all.
                if (actionType == 14 && timer % 7 == 0 && timer <= 35) {
                    spawnEffect(-2147483552);
                }
                syncPosition(true);
                return;
            case 12:
                lane = GameCanvas.playerActor.lane - 1;
                // The death sequence runs once at phaseTimer 20. After the timer drops below 0,
                // the boss is removed and the object named by the low 16 bits of params[8] is
                // spawned on the ground.
                if (phaseTimer == 20) {
                    GameCanvas.shakeTimer = 10;
                    spawnEffect(983040);
                    broadcastEvent(20);
                    aggressive = false;
                    recordStat(0);
                    GameCanvas.needsRedraw = false;
                    GameCanvas.levelLoaded = true;
                    GameCanvas.triggerMenuC(11);
                }
                if (phaseTimer < 0) {
                    removed = true;
                    int index = GameCanvas.spawnObject(params[8] & 0xffff, 0);
                    GameCanvas.actors[index].onGround = true;
                }
                phaseTimer--;
                return;
            case 13:
                {
                    // This uses the shared static phaseTimer as its lifetime. Once that is below
                    // 19, the actor is removed.
                    if (phaseTimer < 19) {
                        removed = true;
                        return;
                    }
                    animateActor(false);
                    // On overlap the actor is always removed. The player takes 10 damage and loses
                    // 2 ammo only when not invincible, not anchored, and bossFlag is clear.
                    if (overlaps(group, GameCanvas.enemyCount)) {
                        removed = true;
                        if (!GameCanvas.playerActor.invincible && !bossFlag && !GameCanvas.playerActor.anchored) {
                            GameCanvas.playerActor.takeDamage(10);
                            adjustAmmo(-2);
                        }
                    }
                    break;
                }
            default:
                break;
        }
    }
}
