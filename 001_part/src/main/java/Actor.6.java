/**
 * One game object whose per-frame behaviour is picked by kind, action and phase. Positions in
 * posX2/posY2 carry 8 fractional bits, so whole-unit offsets are shifted left by 8 before they are
 * added.
 */
public final class Actor {
	public static final int[] FRAME_BASES_A = { 0x2a0000, 0x2b0000, 0x2c0000, 0x2d0000, 0x2e0000 };
	public static final int[] FRAME_BASES_B = { 0x2f0000, 0x300000, 0x310000, 0x320000, 0x330000 };
	public static final int[] FRAME_OFFSETS_C = { 0x020000, 0x030000, 0x040000, 0x050000 };
	public static final int[][] frameOffsets = { { 0x3c00, 0x3200 }, { 0x3c00, 0x9600 }, { 0x3c00, 0xfa00 },
	        { 0xb400, 0x3200 }, { 0xb400, 0x9600 }, { 0xb400, 0xfa00 } };

	public int kind;
	public int drawFlags;
	public int actionType = -1;
	public int bonusType;
	public boolean active = true;
	public boolean onGround;
	public boolean attached;
	public boolean dead;
	public boolean airborne;
	public int slot;
	public int group;
	public int posX;
	public int posY;
	public int posX2;
	public int posY2;
	public int[] bounds = new int[4];
	public int[] params;
	public Actor parent;
	public boolean spawnPending;
	public boolean removed;
	public boolean hidden2;
	public boolean initialized;
	public boolean carrying;
	public boolean attacking;
	public boolean aggressive;
	public boolean bursting;
	public int lane = -1;
	public int lastTargetId = -1;
	public int animFrame = -1;
	public int behavior = -1;
	public int energy;
	public int timer;
	public int lastX;
	public int damage;
	public int variant;
	public int duration;
	public int phase;
	public static int activeOwner;
	public static int cycleCount;
	public static boolean bossFlag;
	public static int bulletSpeedP;
	public static int dirY;
	public static boolean deathBounce;
	public static int cooldown;
	public static Actor cursor;
	public static int bossTimer;
	public static int noneId = -1;
	public static int accelY = 0x401;
	public static int ammo2;
	public static int goalY;
	public static int levelIndex;
	public static int pairedIndex;
	public static int[][] cellGrid = new int[5][3];
	public static int counterX = 0;
	public static int animCounter = 0;
	public static int counterZ = 0;
	public static boolean firstHit;
	public static boolean autoMove;
	public static int lives;
	public static int bonusCount;
	public static int ammoIndex;
	public static boolean soundOn = true;
	public static int dragX = 0;
	public static int dragY = 0;
	/**
	 * All six orderings of the indices 0, 1 and 2.
	 */
	public static final int[][] permutations = { { 0, 1, 2 }, { 0, 2, 1 }, { 1, 0, 2 }, { 1, 2, 0 }, { 2, 0, 1 },
	        { 2, 1, 0 } };
	public int homeLane = -1;
	public static int lastDirection;
	public static int prevState;
	public static int bounce;
	public static int linkedA;
	public static int linkedB;
	public static boolean bonusAwarded;
	public static int hitCount;
	public static int missCount;
	public static int[] cooldowns;
	public static int[] historyY;
	public int animIndex;
	public int budget;
	public static final byte[] idleSeq;
	public static final byte[] SOUND_DATA;
	public static final byte[] loopSeq;
	public static final byte[] endSeq;
	public static final byte[] pauseSeq;
	public static int pathX;
	public static int pathY;
	public static final int[] offsetsX;
	public static final int[] offsetsY;
	public int action;
	public static Actor player;
	public int counter1 = -1;
	public int subTimer;
	public int velX;
	public int velY;
	public boolean grabbed;
	public int homeDrawX;
	public int hold;
	public int countdown3;

	private void updateStateMachine() {// state machine
		if (!initialized) {
			initialized = true;
			aggressive = false;
			phase = 0;
			if (actionType == 0) {
				animIndex = 0;
				// Scales the base cost by a difficulty percentage. For example, params[1]=200 with
				// a scale of 150 gives a budget of 300.
				budget = (params[1] * GameData.costScale[GameCanvas.difficulty]) / 100;
			} else if (actionType == 10) {
				animIndex = 1;
			} else if (actionType == 5) {
				animIndex = 2;
			} else if (actionType == 15) {
				animIndex = 3;
			}
		}
		// Stays pinned to the parent, offset by whole units. For example, params[5]=3 adds 0x300.
		posX2 = parent.posX2 + (params[5] << 8);
		posY2 = parent.posY2 + (params[6] << 8);
		moveAndCollide(true);
		lastX = posX2;
		if (removed) {
			return;
		}
		// The phase != 4 test makes this run once per depletion rather than on every frame while
		// countdown3 stays at or below zero.
		if (countdown3 <= 0 && phase != 4) {
			phase = 4;
			aggressive = false;
			setAction(pauseSeq[animIndex]);
			if (animIndex == 0) {
				// prevState counts completed cycles. On the third cycle (value 2) the parent goes
				// to phase 3, which line 212 later uses to block the respawn.
				if (prevState == 2) {
					parent.phase = 3;
				} else {
					parent.phase = 4;
				}
				parent.airborne = true;
				lastDirection = -1;
				spawnEffect(0x20000);
				prevState++;
			} else {
				spawnEffect(0x10000);
			}
		}
		switch (phase) {
			default:
			break;
			case 0:
			if ((animIndex == lastDirection || (lastDirection == 2 && animIndex == 3))
			        && (lastDirection != 1
			                || (group != linkedA && group != linkedB)
			                || parent.phase == 7)) {
				setAction(idleSeq[animIndex]);
			}
			if (actionType == idleSeq[animIndex] && onGround) {
				phase = 1;
				counter1 = 0;
				subTimer = 0;
				aggressive = true;
				setAction(SOUND_DATA[animIndex]);
				if (animIndex == 2 || animIndex == 3) {
					for (int i = 0; i < 4; i++) {
						cooldowns[i] = 0;
						historyY[i] = 0;
					}
					hitCount = 0;
					missCount = 0;
				} else if (animIndex == 1) {
					soundOn = !soundOn;
					if (soundOn) {
						counter1 = 20;
					}
				}
			}
			break;
			case 1:
			animate(animIndex == 0 ? 3328 : 2560, false);
			if (counter1 == duration - 1) {
				phase = 3;
				if (animIndex == 2 || animIndex == 3) {
					bonusAwarded = true;
					hitCount += 3;
				}
			}
			break;
			case 2:
			setAction(loopSeq[animIndex]);
			if (onGround) {
				phase = 0;
				setAction(endSeq[animIndex]);
			}
			break;
			case 3:
			if (animIndex >= 0) {
				phase = 2;
			}
			break;
			case 4:
			// The comparison uses the value before the increment, so the wait ends only once timer
			// has already passed the low byte of params[4].
			if (timer++ > (params[4] & 0xff)) {
				if (animIndex == 1) {
					if (group == linkedA) {
						linkedA = -1;
					}
					if (group == linkedB) {
						linkedB = -1;
					}
				}
				if (animIndex == 0 && parent.phase != 3) {
					// Each respawn raises the budget by 40% with integer truncation: 100, then
					// 140, then 196.
					budget = (budget * 14) / 10;
					countdown3 = budget;
					timer = 0;
					phase = 0;
					parent.phase = 5;
					parent.airborne = false;
					aggressive = true;
					bounce = prevState;
					// Later cycles get extra health of prevState*50, scaled by difficulty. For
					// example, prevState=2 at a scale of 100 adds 100.
					countdown3 += (((prevState * 50) * GameData.costScale[GameCanvas.difficulty]) / 100);
					homeLane = countdown3;
					setAction(endSeq[animIndex]);
				}
			}
			break;
		}
		if (parent.phase == 5) {
			attacking = false;
			return;
		}
		updateFlipState();
	}

	private void updateDying() {
		if (timer++ == 0) {
			// lastX is reused here as a countdown that starts at 88 and drops by 10 each frame.
			lastX = 88;
		}
		// Action 0x80000030 always lives 15 frames. Any other action uses the low byte of
		// params[3].
		if (action == 0x80000030 ? timer > 15 : timer > (params[3] & 0xff)) {
			removed = true;
		}
		lastX -= 10;
		moveAndCollide(true);
	}

	/**
	 * The jitter restarts from the saved lastX/damage, so it does not accumulate. The remainder
	 * can be negative, so range 2 gives -1..1 whole units per axis.
	 */
	private void scatter(int range) {// small jitter
		posX2 = lastX;
		posY2 = damage;
		posX2 += ((GameCanvas.random.nextInt() % range) << 8);
		posY2 += ((GameCanvas.random.nextInt() % range) << 8);
		moveAndCollide(true);
	}

	private void updateGrabbing() {// grabbing logic
		// A grabTimer of 0 ends the grab. 101 is the start value set by the 0x07000000 pickup.
		if (GameCanvas.grabTimer == 0) {
			if (phase == -1) {
				parent = GameCanvas.playerActor;
				return;
			}
			grabbed = false;
			params[GameData.kindSlot[kind]] = 0x71;
			setBehavior(params[GameData.kindSlot[kind]]);
			animFrame = -1;
			phase = 2;
			lane = 6;
			timer = 0;
		} else if (GameCanvas.grabTimer == 101) {
			if (!bursting) {
				GameCanvas.grabTimer--;
				posX2 = GameCanvas.playerActor.posX2 + 0xf000;
			} else {
				posX2 = GameCanvas.playerActor.posX2 - 0xf000;
			}
			posY2 = GameCanvas.playerActor.posY2;
			grabbed = false;
			phase = 0;
			params[GameData.kindSlot[kind]] = 0x70;
			setBehavior(params[GameData.kindSlot[kind]]);
			lane = params[GameData.kindSlotTwo[kind]];
			animFrame = -1;
			return;
		}
		switch (phase) {
			case 0:
			homeDrawX = parent.posX2;
			hold = parent.posY2;
			phase = 1;
			break;
			case 1:
			if (!grabbed) {
				advance(true);
			} else {
				phase = 3;
				pathX = -0x1e00;
				pathY = 0x1e00;
				lane = GameCanvas.playerActor.lane;
				animFrame = GameData.levelTable[GameCanvas.currentLevel][0];
				duration = GameData.layerLimit[GameCanvas.currentLevel];
				counter1 = 0;
				subTimer = 0;
				grabbed = false;
			}
			break;
			case 2:
			if (!grabbed) {
				advance(false);
			} else {
				params[GameData.kindSlot[kind]] = 0x70;
				behavior = params[GameData.kindSlot[kind]];
				phase = -1;
				lane = -1;
				grabbed = false;
			}
			break;
			case 3:
			// The offset from the player grows by 0x200 per frame until it reaches 0x1e00 on the
			// side given by bursting.
			if (bursting && pathX > -0x1e00) {
				pathX -= 0x200;
			} else if (!bursting && pathY < 0x1e00) {
				pathY += 0x200;
			}
			if (hidden2) {
				phase = 4;
			}
			break;
			case 4:
			if (bursting && pathX > -0x1e00) {
				pathX -= 0x200;
			} else if (!bursting && pathY < 0x1e00) {
				pathY += 0x200;
			}
			if (onGround) {
				phase = 3;
				hidden2 = false;
			}
			break;
			case 5:
			if (onGround) {
				phase = 3;
			}
			break;
		}
		if ((phase >= 3) && (phase <= 5)) {
			posX2 = (bursting ? pathX : pathY) + GameCanvas.playerActor.posX2;
			posY2 = GameCanvas.playerActor.posY2 + 0x1000;
			if (!bursting) {
				// The grab only runs out while not bursting.
				GameCanvas.grabTimer--;
			}
			moveAndCollide(true);
			// If the new spot is blocked, the player is shifted back by the same amount, this
			// actor returns to the last position, and the offset shrinks toward 0xa00.
			if (canStep(posX, this.posY, 0)) {
				phase = 5;
				GameCanvas.playerActor.posX2 += (lastX - posX2);
				GameCanvas.playerActor.posY2 += (damage - posY2);
				posX2 = lastX;
				posY2 = damage;
				if (bursting && pathX < -0xa00) {
					pathX += 0x200;
				} else if (!bursting && pathY > 0xa00) {
					pathY -= 0x200;
				}
			}
		}
		if (phase != -1) {
			if (bursting) {
				// This appends to the lane's buffer and bumps its count, so lane must be a valid
				// buffer index whenever phase is not -1.
				GameCanvas.frameBuffers[lane][GameCanvas.layerCounts[lane]++] = GameCanvas.layoutD;
			} else {
				GameCanvas.frameBuffers[lane][GameCanvas.layerCounts[lane]++] = GameCanvas.explosionCount;
			}
		}
		moveAndCollide(true);
		if (lane == GameCanvas.playerActor.lane
		        && !GameCanvas.playerActor.carrying
		        && GameCanvas.activeAttacker == null
		        && phase > 2
		        && (GameCanvas.musicOn || firstHit)) {
			animate(bossTimer, false);
		}
		if (phase < 2) {
			// Toggling makes attacking true on every other frame.
			attacking = !attacking;
		} else {
			attacking = false;
		}
		findUnits(0xc5, 66, 1);
		// These fields hold the last accepted position. The blocked-step revert above and scatter
		// both read them back.
		lastX = posX2;
		damage = posY2;
	}

	private void handleItemHit() {
		if ((action & 0x7f000000) != 0) {
			if (action == 0x09000000) {
				deathBounce = false;
			}
			if (!carrying) {
				posX2 += velX;
				posY2 += velY;
				moveAndCollide(true);
				// This is the third uncarried frame, because timer is compared before it is
				// incremented.
				if (timer++ == 2) {
					GameCanvas.triggerMenuC(19);
					removed = true;
					return;
				}
			} else {
				advance(false);
				if (canStep(posX, this.posY, 1)) {
					findFreeSpot(2);
				}
				// Pickups only apply while the player still has health.
				if (overlaps(group, GameCanvas.enemyCount) && GameCanvas.playerActor.countdown3 > 0) {
					timer = 0;
					switch (action) {
						case 0x08000000:
						GameCanvas.grabTimer = 0;
						GameCanvas.grabCooldown = 300;
						GameCanvas.triggerMenuC(14);
						removed = true;
						break;
						case 0x09000000:
						adjustAmmo(1);
						GameCanvas.playerActor.spawnEffect(0x180000);
						GameCanvas.triggerMenuC(14);
						removed = true;
						break;
						case 0x07000000:
						GameCanvas.grabCooldown = 0;
						GameCanvas.grabTimer = 101;
						GameCanvas.triggerMenuC(14);
						removed = true;
						break;
						case 0x06000000:
						// Power stops at 5. Further pickups count as items instead.
						if (GameCanvas.powerLevel < 5) {
							GameCanvas.powerLevel++;
							GameCanvas.playerActor.spawnEffect(0x1f0000);
							GameCanvas.triggerMenuC(16);
						} else {
							recordStat(2);
							GameCanvas.playerActor.spawnEffect(0x210000);
							GameCanvas.triggerMenuC(14);
						}
						removed = true;
						break;
						case 0x0a000000:
						spawnEffect(0x15);
						cooldown = 100;
						player.attached = true;
						removed = true;
						GameCanvas.triggerMenuC(14);
						break;
						// This pickup is not removed here. It moves a third of the gap per frame,
						// and after three moves (timer 0, 1 and 2) it reaches the player's
						// position at pickup. For example, a gap of 0x3000 gives 0x1000 per frame.
						case 0x12000000:
						recordStat(3);
						velX = (GameCanvas.playerActor.posX2 - posX2) / 3;
						velY = (GameCanvas.playerActor.posY2 - posY2) / 3;
						GameCanvas.playerActor.spawnEffect(0x180000);
						GameCanvas.triggerMenuC(19);
						break;
						case 0x24000000:
						case 0x25000000:
						case 0x26000000:
						recordStat(2);
						removed = true;
						GameCanvas.objectFlags[slot] |= 8;
						int effect = 0x270000;
						if (action == 0x25000000) {
							effect = 0x280000;
						} else if (action == 0x26000000) {
							effect = 0x290000;
						}
						spawnEffect(effect);
						player.drawFlags = drawFlags;
						break;
					}
					carrying = false;
					return;
				}
			}
		} else if ((action & 0xff0000) != 0) {
			if (action == 0x160000) {
				if (!onGround) {
					posX2 += dragX;
					posY2 += dragY;
					moveAndCollide(true);
					return;
				}
				lane = 1;
				kind = 0x1b;
				int rnd = GameCanvas.random.nextInt();
				setAction((rnd > 0 ? rnd : -rnd) % 6);
				posY2 += 0x5a00;
				moveAndCollide(true);
				// soundOn is toggled as a flag, so only every other landing continues past this
				// point.
				if (soundOn) {
					soundOn = false;
					return;
				}
			} else if (action == 0x230000) {
				if (onGround) {
					removed = true;
					return;
				}
				posX2 = lastX;
				posY2 = damage;
				moveAndCollide(true);
				if (bonusType == 7) {
					broadcastEvent(5);
				}
			} else if (action == 0x220000) {
				if (onGround) {
					removed = true;
					return;
				}
			} else if (action == 0x180000
			        || action == 0x190000
			        || action == 0x1f0000
			        || action == 0x200000
			        || action == 0x210000) {
				if (onGround) {
					removed = true;
				}
				posX2 = GameCanvas.playerActor.posX2;
				posY2 = GameCanvas.playerActor.posY2;
				moveAndCollide(true);
				return;
			} else if (action == 0x270000 || action == 0x280000 || action == 0x290000) {
				if (onGround) {
					removed = true;
				}
				moveAndCollide(false);
				return;
			} else if (action == 0x3d0000) {
				if (onGround) {
					removed = true;
				}
				if (overlaps(group, GameCanvas.enemyCount) && GameCanvas.playerActor.countdown3 > 0) {
					GameCanvas.playerActor.takeDamage(999);
				}
				moveAndCollide(true);
				return;
			} else if (onGround) {
				removed = true;
				return;
			} else if (action != 0x40000 && action != 0x10000 && parent != null && parent.kind == 0xb) {
				parent.scatter(2);
				posX2 = parent.lastX;
				posY2 = parent.damage;
			}
		}
	}

	private void updateActionEnd() {// end action
		moveAndCollide(false);
		// Counts down to removal. From the 6 set at line 619, the actor is removed on the fifth
		// call. A negative timer keeps falling until another actor resets it.
		if (kind == 0x10 && actionType == 1) {
			timer--;
			if (timer == 1) {
				removed = true;
				spawnEffect(0x20000);
				recordStat(0);
			}
			return;
		}
		if (kind == 35) {
			if (actionType == 24 || actionType == 26) {
				// Only actors from activeActorCount onward are checked.
				for (int chk = GameCanvas.activeActorCount; chk < GameCanvas.actors.length; chk++) {
					if (GameCanvas.actors[chk].kind == 9 && (GameCanvas.actors[chk].action & 0xffff) != 0) {
						if (overlaps(group, chk)) {
							setAction(25);
							GameCanvas.objectFlags[slot] |= 8;
						}
					}
				}
				if (countdown3 <= 0 && aggressive) {
					setAction(25);
					GameCanvas.objectFlags[slot] |= 8;
				} else if (countdown3 >= 1) {
					// Any remaining health is pinned to 10.
					countdown3 = 10;
				}
				boolean bossHit = overlaps(group, GameCanvas.enemyCount);
				if ((actionType == 24
				        && (bossHit || overlaps(group, pairedIndex)))) {
					// No damage is dealt while the player is hidden2, while bossFlag is set, or
					// while the player is carrying.
					if (!GameCanvas.playerActor.hidden2 && !bossFlag && !GameCanvas.playerActor.carrying) {
						if (bossHit) {
							GameCanvas.playerActor.takeDamage(10);
						}
						adjustAmmo(-2);
					}
					setAction(25);
					GameCanvas.objectFlags[slot] |= 8;
				}
				return;
			} else if (actionType == 25) {
				if (onGround) {
					removed = true;
				}
				return;
			} else if (actionType == 4) {
				advance(false);
			}
		}
		if (countdown3 <= 0 && aggressive) {
			aggressive = false;
			if (kind == 16 && actionType == 2) {
				spawnEffect(0x130000);
			} else {
				spawnEffect(0x20000);
			}
			spawnEffect(0x1e0000);
			// A negative drop code means no drop. Otherwise the code moves into the top byte to
			// form an item action such as 0x06000000.
			int paramIndex = kind == 45 ? 1 : 2;
			if (params[paramIndex] >= 0) {
				spawnEffect(params[paramIndex] << 24);
				player.setBehavior(0x3e9);
				player.variant = GameCanvas.random.nextInt() & 0x3;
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

	private void updateAnimation() {
		int next = advance(false);
		if (kind == 0x13) {
			if (spawnPending && !initialized) {
				initialized = true;
				// Picks a fixed drift of -2..2 whole units per axis, applied on every later frame.
				lastX = (GameCanvas.random.nextInt() % 3) << 8;
				damage = (GameCanvas.random.nextInt() % 3) << 8;
			}
			posX2 += (lastX);
			posY2 += (damage);
		} else if (kind == 0x1e || kind == 0x38 || kind == 0x3b) {
			if (kind == 0x1e && next == 0xb) {
				spawnEffect(0x1b0000);
			} else {
				setAction(next);
			}
			if (kind == 0x38 && (next == 0xf || next == 0x10)) {
				if (overlaps(group, GameCanvas.hitTable[pairedIndex])
				        || overlaps(group, GameCanvas.hitTable[GameCanvas.enemyCount])) {
					setAction(0x10);
				} else {
					setAction(0xf);
				}
			}
			if (actionType == 15 || actionType == 16) {
				attached = true;
				if (grabbed) {
					setBehavior(behavior);
					posX = lastX;
					this.posY = damage;
					moveAndCollide(false);
				}
			}
		} else if (kind == 0x28 && next == 0xe) {
			spawnEffect(0x10000);
			removed = true;
		} else if (kind == 0x1b) {
			posY2 -= dirY;
			// Removal once posY2 passes 0x15e00.
			if ((posY2 - 0x1e00) > 0x14000) {
				removed = true;
			}
		}
		moveAndCollide(true);
	}

	private void updateFalling() {
		if (params[6] != 0) {
			attached = true;
		}
		if (behavior == -1) {
			posY += params[1] << 8;
		} else {
			setAction(advance(false));
		}
		moveAndCollide(autoMove && params[6] != 0);
		if (params[6] != 0) {
			// With params[6] set, the actor wraps back above the top after passing 0x14000.
			if (posY2 > 0x14000) {
				posY2 = -0x1e00;
			}
			moveAndCollide(true);
		}
	}

	private void updateChase() {
		if (countdown3 <= 0) {
			setAction(2);
			spawnEffect(0x30000);
			removed = true;
			aggressive = false;
			recordStat(0);
			findUnits(0x1c5, 2, 5);
			return;
		}
		if (!grabbed) {
			advance(false);
		} else {
			if (velY == 0) {// line up horizontally with the player, then drop
				// The step of 0x400 equals the width of the ±0x200 alignment window, so the actor
				// cannot jump past it.
				velX = posX2 < GameCanvas.playerActor.posX2 ? 0x400 : -0x400;
				posX2 += velX;
				if (posX2 >= (GameCanvas.playerActor.posX2 - 0x200) && posX2 <= (GameCanvas.playerActor.posX2 + 0x200)) {
					velX = 0;
					velY = 0x800;
				}
			} else {
				posY2 += velY;
			}
			moveAndCollide(true);
		}
		updateFlipState();
	}

	private void updateSummon() {
		if (countdown3 <= 0) {
			moveAndCollide(true);
			if (timer == 0) {
				attacking = false;
				aggressive = false;
				setAction(2);
				spawnEffect(0x1c0000);
				// params[4..7] hold the indices of up to four attached actors in their low 16
				// bits. -1 marks an empty slot. They are all released when this actor dies.
				if (params[9] >= 0) {
					spawnEffect(params[9] << 24);
					player.setBehavior(0x59);
				}
				for (int i = 0; i < 4; i++) {
					if (params[4 + i] != -1) {
						cursor = GameCanvas.actors[params[4 + i] & 0xffff];
						cursor.countdown3 = -1;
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
			findUnits(0x1e1, 10, 5);
			return;
		}
		int next = advance(false);
		if (next == 2) {
			// Forces the death branch on the next frame.
			countdown3 = -1;
		} else {
			setAction(next);
			updateFlipState();
		}
		for (int i = 0; i < 4; i++) {
			if (params[4 + i] != -1) {
				cursor = GameCanvas.actors[params[4 + i] & 0xffff];
				if (!cursor.removed) {
					if (cursor.countdown3 <= 0) {
						params[4 + i] = -1;
						cursor.removed = true;
						cursor.attached = false;
					} else {
						cursor.attached = true;
						cursor.posX2 = posX2 + offsetsX[i];
						cursor.posY2 = posY2 + offsetsY[i];
					}
				}
			}
		}
	}

	private void takeDamage(int amount) {
		countdown3 -= amount;
		hidden2 = true;
		// The 0x09000000 drop happens at most once until deathBounce is set again. Touching that
		// item also clears the flag.
		if (kind != 5 && deathBounce & countdown3 <= 0) {
			spawnEffect(0x09000000);
			player.setBehavior(0x3e9);
			deathBounce = false;
		}
	}

	private void recordStat(int stat) {
		switch (stat) {
			case 0:
			GameCanvas.killCount++;
			GameCanvas.score += GameData.blinkStep[kind];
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
}
