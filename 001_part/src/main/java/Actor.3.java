public final class Actor {
	public static final int FRAME_OFFSETS_A[] = { 2752512, 2818048, 2883584, 2949120, 3014656 };
	
	public static final int FRAME_OFFSETS_B[] = { 3080192, 3145728, 3211264, 3276800, 3342336 };
	
	public static final int FRAME_OFFSETS_C[] = { 131072, 196608, 262144, 327680 };
	
	// Spawn positions (x, y) for the paired minions
	public static final int frameOffsets[][] = { { 60 * 256, 50 * 256 }, { 60 * 256, 150 * 256 }, { 60 * 256, 250 * 256 }, { 180 * 256, 50 * 256 }, { 180 * 256, 150 * 256 }, { 180 * 256, 250 * 256 } };

	public int kind;
	public int drawFlags;

	public int actionType = -1;

	public int bonusType;

	public boolean active = true;

	public boolean onGround;
	public boolean attached;
	public boolean dead;
	public boolean airborne;
	public int group;

	public int posX;
	public int posY;
	public int posX2;
	public int posY2;

	public int[] palette;
	public int bounds[] = new int[4];
	public int[] params;

	public Actor parent;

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

	public int health;

	public int timer;

	public int duration;
	public int phase;

	public static int globalCounter = 0;
	public static int frameCounter = 0;
	public static int activeOwner;
	public static boolean soundOn;
	public static int bulletSpeedP;
	public static int dirY;
	public static int currentIndex;
	public static int camTargetX;
	public static int camTargetY;
	
	public static int[] levelData = new int[4];

	public static int frameRate = 4;

	public static int ammo2 = 0;
	public static int goalY;

	public static boolean isRetreating = false;
	public static boolean isPatrolling = false;
	public static boolean isHunting = false;

	public static int[][] slotData = new int[5][3];
	public static int animCounter = 0;
	public static int counterZ = 0;
	public static boolean levelClear = false;

	public static Actor[] activeMinions = new Actor[5];
	public static Actor[] activeActor = new Actor[5];

	public static boolean turning = false;

	public static Actor[] pairedActors = new Actor[2];

	public boolean hidden = false;
	public boolean hasDropped = false;
	
	public static boolean groundedFlag;
	public static boolean bossSpawned;
	public static int stateValue;
	public static boolean anyHit;
	public static int ammoIndex;
	public static int countdown;

	public int homeLane = -1;

	public static Actor player;

	public int counter1 = -1;

	public int subTimer;

	public int counterA;

	public boolean grabbed;

	public static boolean headingSet;
	
	private void updateSlotState() {
		if (params[6] != 0) {
			attached = true;

			anyHit = false;
			for (int slot = 0; slot < 4; slot++) {
				// A slot counts when it is used and its object has neither flag 2 nor flag 4; -1
				// marks an empty slot.
				if (params[slot] == -1
						|| (GameCanvas.objectFlags[params[slot] & 0xffff] & 2) != 0
						|| (GameCanvas.objectFlags[params[slot] & 0xffff] & 4) != 0) {
					continue;
				}

				anyHit = true;
				break;
			}

			if (victory && GameCanvas.bitIndex == 8) {
				anyHit = false;
			}
			if (anyHit) {
				// initialized is only set at the end of the method, so the save happens on the
				// first call only and must come before zeroing; otherwise the restore below would
				// bring back 0.
				if (!initialized) {
					ammoIndex = bulletSpeedP;
					countdown = dirY;
				}

				bulletSpeedP = 0;
				dirY = 0;
			} else {
				removed = true;
				bulletSpeedP = ammoIndex;
				dirY = countdown;
				headingSet = true;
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
						+ GameData.slotDelay[GameCanvas.cursorIndex]) {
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
		if (countdown3 <= 0) {
			spawnEffect(131072);
			removed = true;

			aggressive = false;
			attacking = false;
			if (params[6] != -1) {
				spawnEffect(params[6] << 24);
				player.applyAnimFrame(1001);
				// variant gets a random value 0..3.
				player.variant = (GameCanvas.random.nextInt() & 3);
			}

			recordStat(0);

		} else {
			setAction(advance(false));
			updateFlipState();

		}
	}
	
	public static int noneId = -1;
	/**
	 * Shared by every actor. updateLaunch rewrites speedY and accelY to 256 * 6 / 256 * 8 and 256
	 * * 4 / 256 * 6, which changes how fast computeAiAction moves whichever actor calls it next.
	 */
	public static int speedY = 256 * 6 + 1;
	public static int accelY = 256 * 4 + 1;
	public static int levelIndex;
	public static int pairedIndex;
		
	private int computeAiAction(int action) {
		int newAction = action;
		
		if (!canStep(posX, posY - 8 * 1024, 0)) {
			turning = false;

			if (posY2 != goalY) {
				if (posY2 > goalY) {
					posY2 -= speedY;
					posY2 = posY2 < goalY ? goalY : posY2;
				} else {
					posY2 += speedY;
					posY2 = posY2 > goalY ? goalY : posY2;
				}
			} else {
				// Java's remainder keeps the sign, so offset is -29..29; it is then pushed to
				// 51..79 or -79..-50 (0 becomes -50). The new target is taken in whole units,
				// clamped to 20..125, then scaled back. Example: goalY 100 << 8 and offset 12 give
				// 162, clamped to 125, so goalY becomes 32000.
				int offset = GameCanvas.random.nextInt() % 30;
				offset = offset > 0 ? offset + 50 : offset - 50;
				goalY = offset + (goalY >> 8);
				goalY = goalY > 50 + 75 ? 50 + 75 : goalY;
				goalY = goalY < 50 - 30 ? 50 - 30 : goalY;
				goalY <<= 8;
			}

			if (!turning) {
				int distance = Math.abs((posX2 - (120 << 8)) >> 8);

				if (distance > 40) {
					levelIndex = posX2 > (120 << 8) ? -1 : 1;
					ammo2 = levelIndex == 1 ? 200 << 8 : 40 << 8;
				}
			}
		} else {
			posY2 -= dirY;
			if (!turning) {
				turning = true;
				levelIndex = posX2 > (120 << 8) ? -1 : 1;
				ammo2 = levelIndex == 1 ? 200 << 8 : 40 << 8;
			}
		}
		
		// Looks ahead two steps in the current direction and reverses when canStep succeeds there.
		if (canStep(posX + levelIndex * accelY * 2, posY, 0)) {
			levelIndex *= -1;
			ammo2 = levelIndex == -1 ? 40 << 8 : 200 << 8;
		}

		if (turning) {
			if (levelIndex == 1) {
				posX2 += accelY;
			} else {
				posX2 -= accelY;
			}
		} else if (posX2 != ammo2) {
			if (posX2 > ammo2) {
				posX2 -= accelY;
				posX2 = posX2 < ammo2 ? ammo2 : posX2;
			} else {
				posX2 += accelY;
				posX2 = posX2 > ammo2 ? ammo2 : posX2;
			}
		} else {
			// Reached the horizontal target, so the idle action 16 is chosen below.
			levelIndex = 0;
		}
		
		// 18 moves right, 17 left, 16 idle.
		if (levelIndex == 1) {
			newAction = 18;
		} else if (levelIndex == -1) {
			newAction = 17;
		} else if (levelIndex == 0) {
			newAction = 16;
		}
		
		return newAction;
		
	}

	public static boolean aiAttacking;
	public static boolean aiMoved;

	public static boolean victory;

	private void runBehaviorTree() {
		// Paired minions run only this short routine: hidden ones spawn an effect every 20 ticks,
		// visible ones attack whenever timer reaches duration (16 when spawned).
		for (int i = 0; i < pairedActors.length; i++) {
			if (pairedActors[i] == this) {
				if (!onGround) {
					updateFrame(true);
					return;
				}

				bonusType = GameCanvas.spriteSheets[41].getEntryFlag(47) - 1;

				if (hidden) {
					timer++;
					if (timer >= 20) {
						timer = 0;
						spawnEffect(256 * 256 * 61);
					}
				} else {
					timer++;
					if (timer >= duration) {
						timer = 0;
						attacking2 = true;
						animate(2560, true);
					}
				}

				updateFrame(true);
				return;
			}  
		}
		
		if (!initialized) {
			initialized = true;
			attached = true;
			pairedIndex = group;
			aiAttacking = false;
			aiMoved = false;
			levelIndex = -1;
			noneId = -1;
			countdown3 = homeLane;
		}

		// Each level entry has nine values and the ninth holds the mode: bits 0x0c select chasing
		// (4) or the boss pattern (8); 0x80, 0x40 and 0x20 are the retreat, patrol and hunt flags.
		// Hunting takes precedence over retreating, and both over the mode bits.
		frameRate = GameCanvas.levelData[currentIndex * 9 + 9 - 1] & 0x0c;
		// Any change of the mode value restarts every per-mode counter; noneId starts at -1 so the
		// first read always resets.
		if (noneId != GameCanvas.levelData[currentIndex * 9 + 9 - 1]) {
			timer = 0;
			phase = 0;
			noneId = GameCanvas.levelData[currentIndex * 9 + 9 - 1];
			aiAttacking = false;

			animCounter = 0;
			subTimer = 0;
			duration = counter1 = 0;
			counterZ = 0;
		}

		isRetreating = (GameCanvas.levelData[currentIndex * 9 + 9 - 1] & 0x80) != 0;
		isPatrolling = (GameCanvas.levelData[currentIndex * 9 + 9 - 1] & 0x40) != 0;
		isHunting = (GameCanvas.levelData[currentIndex * 9 + 9 - 1] & 0x20) != 0;

		int action = actionType;
		if (countdown3 > 0) {
			if (isHunting) { // Fly off screen, then wait outside it
				if (timer < 10) {
					action = 18;
					posY2 -= speedY;
					posX2 = posX2 + accelY;
					if (posY2 >> 8 < -40 || posX2 > (240 * 256)) {
						action = 16;
						posX2 = -30 * 256;
						posY2 = 256 * 160;
						timer = 10;
					}
				}
			} else if (isRetreating) { // Move to center, attack, then fly away
				// Health is refilled every tick, so this mode cannot reach the out-of-health
				// branch.
				countdown3 = homeLane;
				int dT;
				if (timer < 10) {
					goalY = 130 << 8;
					ammo2 = 120 << 8;
					action = 16;
					dT = Math.abs(posY2 - goalY) >> 8;
					if (dT > 8) {
						if (posY2 > goalY)
							posY2 -= speedY;
						else
							posY2 += speedY;
					}

					dT = Math.abs(posX2 - ammo2) >> 8;
					if (dT <= 5) {
						timer = 10;
						animCounter = 0;
					} else {
						if (posX2 <= ammo2) {
							action = 18;
							posX2 += accelY;
						} else {
							action = 17;
							posX2 -= accelY;
						}
					}
				} else if (timer == 10) { // Wait, then attack
					if (animCounter < 4) {
						action = 16;
						animCounter++;
					} else {
						action = 16;
						timer = 11;
						animCounter = 0;
						// animate reads animIndex2 and attacking2, so they are swapped in only
						// around the call and restored after it.
						int oAnimIndex2 = animIndex2;
						animIndex2 = 105 - 4;
						attacking2 = true;
						animate(2560, true);
						animIndex2 = oAnimIndex2;
						attacking2 = false;
					}
				} else if (timer < 31) {
					timer++;
					action = 16;
				} else if (timer == 31) {
					goalY = 256 * -10;
					action = 35;
					if (posY2 > goalY) {
						posY2 -= speedY * 2;
						posY2 = posY2 < goalY ? goalY : posY2;
					} else {
						timer++;
					}
				} else {
					action = 16;
					posX2 = -30 * 256;
					posY2 = 256 * 320;
				}
			} else {
				if (frameRate == 4) { // Chasing mode
					// Same refill: the chasing mode also keeps countdown3 at homeLane.
					countdown3 = homeLane;

					// Setting goalY to the current height makes the next computeAiAction call see
					// the actor at its goal and pick a new random height from here.
					if (posY2 < 256 * 20) {
						goalY = posY2;
					}

					{
						action = computeAiAction(action);
						aiAttacking = false;

						timer++;

						applyAnimFrame(animFrame);

						if (isPatrolling) {
							if (levelClear || counterZ == 0) {
								levelClear = false;

								counter1 = duration = GameData.patrolDurations[phase];
								phase++;

								if (phase >= GameData.patrolDurations.length) {
									phase = 0;
								}

								counterZ = 46;
								if ((GameCanvas.random.nextInt() & 1) != 0) {
									counterZ = 102;
								}
							}

							int oAnimIndex2 = animIndex2;
							animIndex2 = counterZ;
							animate(2560, false);
							animIndex2 = oAnimIndex2;
						}
					}
				
				} else if (frameRate == 8) {
					if (actionType == 42) {
						if (!onGround) {
							updateFrame(true);
							return;
						}

						posY2 += 200 << 8;
						updateFrame(true);
					}

					goalY = 40 << 8;

					int aux = GameData.bossPattern[phase];
					if (aux != 1) {
						timer++;
						if (timer >= GameData.bossPatternDurations[phase]) {
							if (actionType != 44 && actionType != 45 && actionType != 42 && (aux == 4 || aux == 5)) {
								setAction(aux == 5 ? 45 : 44);
								updateFrame(true);
								aiAttacking = false;
								return;
							} else if (actionType != 42 && (aux == 3 || aux == 5)) {
								if (!onGround && actionType == 45) {
									updateFrame(true);
									return;
								}
								setAction(42);
								updateFrame(true);
								aiAttacking = false;
								return;
							} else {
								if (!onGround) {
									updateFrame(true);
									return;
								}

								timer = 0;
								phase++;
								if (phase >= GameData.bossPattern.length) {
									phase = 0;
								}
								grabbed = false;
								aiMoved = false;
								aiAttacking = false;
								subTimer = 0;
								duration = counter1 = 0;
								counterZ = 0;
								animCounter = 0;

								hasDropped = false;
							}
						}
					}

					action = 16;
					switch (GameData.bossPattern[phase]) {
					case 0: // Patrol and attack
						action = computeAiAction(16);

						if (levelClear || counterZ == 0) {
							levelClear = false;
							duration = counter1 = 30;
							counterZ = 46;
							if ((GameCanvas.random.nextInt() & 1) != 0) {
								counterZ = 102;
							}
						}

						int oAnimIndex2 = animIndex2;
						animIndex2 = counterZ;
						animate(2560, false);
						animIndex2 = oAnimIndex2;
						break;
					case 1: // Move to the player's position, then attack
						if (grabbed) {
							aiMoved = false;
							aiAttacking = false;

							action = 35;

							if (timer < 12) {
								if (posX2 < ammo2 - 3 * 256) {
									posX2 += 3 * 256;
									action = 18;
								} else if (posX2 > ammo2 + 3 * 256) {
									posX2 -= 3 * 256;
									action = 17;
								}
							} else {
								phase++;
								if (phase >= GameData.bossPattern.length) {
									phase = 0;
								}
								grabbed = false;
								aiMoved = false;
								aiAttacking = false;
								// -2 plus the increment below leaves -1, and the next phase's
								// generic increment brings it to 0, so the new pattern starts from
								// zero.
								timer = -2;
								animCounter = 0;
							}
							timer++;

							break;
						} else {
							
							if (!aiMoved) {
								if (timer != -1) {
									applyAnimFrame(animFrame);
									ammo2 = GameCanvas.playerActor.posX2;
									camTargetX = ammo2;
									camTargetY = GameCanvas.playerActor.posY2;
									action = 35;
								}

								if (posY2 > goalY) {
									posY2 -= speedY;
									posY2 = posY2 < goalY ? goalY : posY2;
									action = 35;
								} else if (posY2 < goalY) {
									posY2 += speedY;
									posY2 = posY2 > goalY ? goalY : posY2;
									action = 36;
								}

								if (posX2 > ammo2) {
									posX2 -= accelY;
									posX2 = posX2 < ammo2 ? ammo2
											: posX2;
									action = 17;
								} else if (posX2 < ammo2) {
									posX2 += accelY;
									posX2 = posX2 > ammo2 ? ammo2
											: posX2;
									action = 18;
								}

								if (posX2 == ammo2 && posY2 == goalY) {
									aiMoved = true;
								}
								
								
							} else {
								attacking2 = false;
								action = advance(false);

								if (attacking2 && counterA == 0) {
									spawnEffect(20 << 16);
									attacking2 = false;
								} else if (attacking2 && counterA != 0) {
									attacking2 = false;
									spawnEffect(-2147483600);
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
							if (!hasDropped) {
								if (actionType != 29 && actionType != 32) {
									if (posY2 > 0) {
										goalY = 0;
										action = computeAiAction(16);
										break;
									}
									goalY = 40 << 8;
									action = 29;
									break;
								}
								if (posY2 < (40 << 8)) {
									action = 32;
									computeAiAction(32);
									break;
								}
							}
							hasDropped = true;
							// Holds for 20 ticks after the descent before attacking.
							if (animCounter < 20) {
								animCounter++;
								updateFrame(true);
								return;
							}
						}

						if (aiAttacking) {
							if (!onGround) {
								updateFrame(true);
								return;
							}

							if (GameData.bossPattern[phase] == 4) {
								setAction(31);
							}

							// Contact damage applies only while the player's box overlaps 24 units
							// either side of the boss on x.
							if (GameCanvas.playerActor.posX2 + GameCanvas.playerActor.bounds[0] < posX2 + 24 * 256
									&& GameCanvas.playerActor.posX2 + GameCanvas.playerActor.bounds[2] > posX2 - 24 * 256
									&& !GameCanvas.playerActor.hidden2 && !soundOn && !GameCanvas.playerActor.carrying) {
								GameCanvas.playerActor.takeDamage(10);
								adjustAmmo(-2);
							}

							updateFrame(true);
							return;
						}
						if (timer < 10) {
							int moveAction = GameData.bossPattern[phase] == 5 ? 29 : 16;
							if (posY2 > (260 << 8)) {
								action = computeAiAction(moveAction);
								// Cancels the generic increment, so timer holds at its value while
								// the boss is still low on screen.
								timer--;
							} else {
								setAction(moveAction);

								if (timer == 0) {
									ammo2 = GameCanvas.playerActor.posX2;
									spawnEffect(-2147483616);
								}

								// Closes in on the x captured at timer 0 by 3 units per tick;
								// within 3 units the attack starts.
								if (posX2 < ammo2 - 3 * 256) {
									posX2 += 3 * 256;
								} else if (posX2 > ammo2 + 3 * 256) {
									posX2 -= 3 * 256;
								} else {
									timer = 10;
								}

								attacking2 = false;
								action = advance(false);

								if (attacking2 && counterA != 0) {
									attacking2 = false;
									spawnEffect(-2147483600);
								}
							}
						} else {
							subTimer = 0;
							counter1 = 0;
							action = 43;
							
							if (GameData.bossPattern[phase] == 5) {
								action = 32;
							} else if (!onGround || actionType != 43) {
								setAction(43);
								updateFrame(true);
								return;
							}

							aiAttacking = true;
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

						if (!onGround) {
							updateFrame(true);
							return;
						}

						if (actionType == 47) {
							timer = 0;
							phase++;
							if (phase >= GameData.bossPattern.length) {
								phase = 0;
							}
							grabbed = false;
							aiMoved = false;
							aiAttacking = false;
							subTimer = 0;
							duration = counter1 = 0;
							counterZ = 0;
						} else if (actionType == 46) {

							bonusType = GameCanvas.spriteSheets[41].getEntryFlag(46) - 1;

							if (timer <= 1) {
								// type2 is redrawn until it differs from type1, then shifted by 3,
								// so one minion uses the x = 60 rows and the other the x = 180
								// rows, at different heights.
								int type1 = Math.abs(GameCanvas.random.nextInt()) % 3;
								int type2 = Math.abs(GameCanvas.random.nextInt()) % 3;
								while (type1 == type2) {
									type2 = Math.abs(GameCanvas.random.nextInt()) % 3;
								}
								type2 += 3;

								// Decides which of the two is hidden (action 48) and which is
								// visible (action 47).
								int hpOrder = GameCanvas.random.nextInt() & 1;

								// Spawn the two minions; one of them is hidden
								GameCanvas.allocateActor(group, 0);
								player.lane = lane;
								player.kind = 41;
								player.posX2 = frameOffsets[type1][0];
								player.posY2 = frameOffsets[type1][1];
								player.updateFrame(true);
								
								if (hpOrder == 0) {
									player.hidden = true;
									player.setAction(48);
								} else {
									player.hidden = false;
									player.setAction(47);
								}
								player.duration = 16;
								player.animIndex2 = 105;
								player.updateFrame(true);

								pairedActors[0] = null;
								pairedActors[0] = player;

								GameCanvas.allocateActor(group, 0);
								player.lane = lane;
								player.kind = 41;
								player.setAction(47);
								player.posX2 = frameOffsets[type2][0];
								player.posY2 = frameOffsets[type2][1];
								player.updateFrame(true);

								if (hpOrder == 0) {
									player.hidden = false;
									player.setAction(47);
								} else {
									player.hidden = true;
									player.setAction(48);
								}

								player.duration = 16;
								player.animIndex2 = 105;
								player.updateFrame(true);

								pairedActors[1] = null;
								pairedActors[1] = player;

								timer = 1;
							}
						

							// Once the timer runs out, live minions are sent to action 46 and
							// removed after landing in it; when none remain the boss takes action
							// 47, which ends the phase on a later tick.
							if (timer + 2 < GameData.bossPatternDurations[phase]) {
								timer++;
							} else {
								if ((pairedActors[0] != null && !pairedActors[0].removed)
										|| (pairedActors[1] != null && !pairedActors[1].removed)) {
									for (int slot = 0; slot < 2; slot++) {
										if (pairedActors[slot] != null) {
											if (pairedActors[slot].onGround
													&& pairedActors[slot].actionType == 46) {
												pairedActors[slot].removed = true;
											} else {
												pairedActors[slot].setAction(46);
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

						updateFrame(true);
						return;
					}
				}
				
			}
			updateFlipState();

		}
		// Out of health
		else {		
		
			aiAttacking = false;
			
			// Runs once: after action becomes 40 or 21 the minion slots are not cleared again.
			if (actionType != 21 && actionType != 40) {
				for (int slot = 0; slot < activeMinions.length; slot++) {
					if (activeMinions[slot] != null) {
						activeMinions[slot].removed = true;
						activeMinions[slot] = null;
					}
					if (activeActor[slot] != null) {
						activeActor[slot].removed = true;
						activeActor[slot] = null;
					}
				}

				// Dying state
				action = 40;
				broadcastEvent(20);
			
				GameCanvas.needsRedraw = false;
				GameCanvas.levelLoaded = true;
				GameCanvas.triggerMenuC(11);
			}

			// Dying (40) turns into dead (21) only on landing, and dead removes the actor only on
			// landing.
			if (actionType == 40 && onGround) {
				action = 21;
				GameCanvas.lastSelectedB = 10;
			}

			// Dead state
			if (actionType == 21 && onGround) {
				recordStat(0);
				removed = true;

				bossSpawned = true;
			}
		}

		setAction(action);
		updateFrame(true);
	}
	
	private void runWindupAnimation() {
		updateFrame(false);

		if (!initialized) {
			initialized = true;
			setAction(3);
		}

		// The postfix compares the old value: after params[2] ticks actions 3 and 0 alternate for
		// 6 ticks, then action 4, then removal on landing.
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
				if (onGround) {
					removed = true;
					animate(2560, true);
				}
			}
		}
	}

	private void updateLaunch() {
		attached = groundedFlag;

		updateFrame(false);

		if (!initialized) {
			int explodeOffset = palette[1] << 8;
			if ((posY2 + explodeOffset) < 0) {
				initialized = true;

				// Scales the low 16 bits of params[0] by the difficulty percentage with
				// truncation, e.g. 200 at 150 percent gives 300.
				countdown3 = ((params[0] & 0xffff)
						* GameData.healthPercent[GameCanvas.cursorIndex])
						/ 100;
				timer = 0;

				setAction(0);
			}
		} else if (countdown3 <= 0) {
			// Only the first tick after health runs out records the stat and spawns effects.
			if (timer++ == 0) {
				setAction(1);

				recordStat(0);

				animate(3584, true);

				if (params[3] >= 0) {
					spawnEffect(params[3] << 24);
					player.applyAnimFrame(1001);
					player.variant = (GameCanvas.random.nextInt() & 3);
				}
			} else if (onGround) {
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
			if (pairedIndex > 0) {

				if (GameCanvas.isActorVisible(this)) {
					int temp;
					if (posY2 > GameCanvas.actors[pairedIndex].posY2) {
						speedY = 256 * 6;
						temp = 256 * 4;
					} else {
						ammo2 = posX2;
						goalY = posY2;
						speedY = 256 * 8;
						temp = 256 * 6;
					}
					accelY = temp;
				}

				if (overlaps(group, pairedIndex)) {
					// Negative health sends it into the death branch on the next tick.
					countdown3 = -1;
					ammo2 = 120 << 8;
					levelIndex = GameCanvas.actors[pairedIndex].posX2 - ammo2 > 0 ? -1 : 1;
					speedY = (int) (256 * 6);
					accelY = 256 * 4;
				}
			}
		}

	}
}
