import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;


import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Flying and fighting, the boss and the level clear on one play of the shipped level through GloftHAWX, driven
 * with the device's keys as a player would: the methods run in name order and each plays on
 * from where the one before stopped (run alone, a method plays from the start). The level takes
 * about 1300 frames at 15 a second.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayThroughTest {

    static final int BOSS_OBJECT = 11;

    // what the run has seen: by kind, the level actors killed, the shots fired and the ones seen moving
    static final int[] kills = new int[64];
    static final int[] shots = new int[64];
    static final boolean[] moved = new boolean[64];
    static final List<Integer> bossPhases = new ArrayList<>();
    static int[] lastX, lastY, lastHealth, stepX, stepY;
    static boolean[] wasLive, shotSeen;
    static long lastFrame = -1;
    static boolean exitRun;

    @BeforeClass
    public static void start() {
        MidletHost.start(GloftHAWX.class);
        assertTrue(MidletHost.waitFor(() -> GameCanvas.playerActor != null && GameCanvas.frameCount > 0, 5000));
        int n = GameCanvas.actors.length;
        lastX = new int[n];
        lastY = new int[n];
        lastHealth = new int[n];
        stepX = new int[n];
        stepY = new int[n];
        wasLive = new boolean[n];
        shotSeen = new boolean[n];
    }

    static boolean live(int i) {
        return GameCanvas.slotUsed[i] && !GameCanvas.actors[i].removed;
    }

    static int objectKind(int object) {
        return GameCanvas.spawnData[GameCanvas.spawnRecordOffsets[object] + 1];
    }

    /** Reads the new frame's state into the run's record. */
    static void observe(int frames) {
        Actor[] as = GameCanvas.actors;
        Actor p = GameCanvas.playerActor;
        for (int i = 0; i < as.length; i++) {
            Actor a = as[i];
            boolean l = live(i);
            if (i < GameCanvas.levelSlotCount) {
                if (l && wasLive[i] && (a.screenX != lastX[i] || a.screenY != lastY[i]) && a.screenY > 0) {
                    moved[a.kind] = true;
                }
                // a kind 13 lies as a wreck for 100 ticks: it counts when its health runs out
                if (a.kind == 13 ? wasLive[i] && lastHealth[i] > 0 && a.health <= 0
                        : !l && wasLive[i] && a != p && (lastHealth[i] <= 0 || a.health <= 0 || (a.kind == 50 && a.phase == 12))) {
                    kills[a.kind]++;
                }
                if (l && a == GameCanvas.boss && (bossPhases.isEmpty() || bossPhases.get(bossPhases.size() - 1) != a.phase)) {
                    bossPhases.add(a.phase);
                }
            } else {
                boolean shot = l && a.kind == 9 && a.slot >= 0 && a.slot != p.slot;
                if (shot && !shotSeen[i]) {
                    shots[objectKind(a.slot)]++;
                }
                shotSeen[i] = shot;
            }
            stepX[i] = l && wasLive[i] ? (a.screenX - lastX[i]) / frames : a.velX;
            stepY[i] = l && wasLive[i] ? (a.screenY - lastY[i]) / frames : a.velY;
            wasLive[i] = l;
            lastX[i] = a.screenX;
            lastY[i] = a.screenY;
            lastHealth[i] = a.health;
        }
        if (p.removed && p.carrying && p.actionType == 8) {
            exitRun = true;
        }
    }

    /**
     * Plays on, frame by frame, until done holds or the frame limit passes: fires all the time,
     * flies to the pickups, then under the lowest enemy or the boss, and sidesteps what comes at it.
     */
    static void playUntil(BooleanSupplier done, int maxFrames) {
        long end = GameCanvas.frameCount + maxFrames;
        while (!done.getAsBoolean()) {
            assertFalse("the game ended", GameCanvas.mode == 6);
            assertTrue("frame limit", GameCanvas.frameCount < end);
            assertTrue(MidletHost.waitFor(() -> GameCanvas.frameCount != lastFrame || GameCanvas.mode == 6, 3000));
            int frames = (int) Math.max(1, GameCanvas.frameCount - lastFrame);
            lastFrame = GameCanvas.frameCount;
            observe(frames);
            Actor p = GameCanvas.playerActor;
            MidletHost.holdKeys(GameCanvas.mode == 0 && p.initialized && !p.carrying && !p.wasHit ? steer(p) : 0);
        }
        MidletHost.holdKeys(0);
    }

    static int steer(Actor p) {
        Actor[] as = GameCanvas.actors;
        Actor boss = GameCanvas.boss;
        // a pickup first: the point where the player can meet it on the lower screen
        int goalX = p.screenX, goalY = 240 << 8;
        boolean goal = false;
        for (int i = 0; i < as.length && !goal; i++) {
            Actor a = as[i];
            int top = a.spawnCode >>> 24 & 0x7f;
            for (int t = 1; t < 150 && live(i) && a.kind == 28 && a.carrying && (top == 6 || top == 9 || top == 18 || top == 36) && on(a) && !goal; t++) {
                int x = bounce(a.screenX + stepX[i] * t, 8 << 8, 232 << 8), y = bounce(a.screenY + stepY[i] * t, 8 << 8, 312 << 8);
                goal = y > 150 << 8 && y < 280 << 8 && Math.max(Math.abs(x - p.screenX), Math.abs(y - p.screenY)) <= 512 * t;
                goalX = goal ? x : goalX;
                goalY = goal ? y : goalY;
            }
        }
        // else under the lowest enemy above the player, or the boss
        Actor target = null;
        for (int i = 0; i < GameCanvas.levelSlotCount; i++) {
            Actor a = as[i];
            if (live(i) && (a.kind == 8 || a.kind == 13 || a.kind == 17) && a.health > 0 && on(a) && a.screenY < p.screenY - (20 << 8)
                    && (target == null || a.screenY > target.screenY)) {
                target = a;
            }
        }
        if (!goal && target != null) {
            goalX = target.screenX;
        } else if (!goal && boss != null && live(boss.group) && boss.phase >= 0) {
            // in phase 2 off its centre, so that its dive on the player's x can be dodged
            goalX = boss.screenX + (boss.phase != 2 ? 0 : boss.screenX < 120 << 8 ? 14 << 8 : -14 << 8);
        }
        int toX = Integer.signum((goalX >> 9) - (p.screenX >> 9)), toY = Integer.signum((goalY >> 9) - (p.screenY >> 9));
        // of: towards the goal, stay, the four ways, the first that stays clear longest
        int[][] moves = {{toX, toY}, {0, 0}, {-1, 0}, {1, 0}, {0, -1}, {0, 1}};
        int move = 0, clear = -1;
        for (int m = 0; m < moves.length; m++) {
            int c = clearTicks(p, moves[m][0], moves[m][1], 5 << 8) * (HORIZON + 1) + clearTicks(p, moves[m][0], moves[m][1], 1 << 8);
            if (c > clear) {
                move = m;
                clear = c;
            }
        }
        int[] d = moves[move];
        return MidletHost.FIRE | (d[0] < 0 ? MidletHost.LEFT : d[0] > 0 ? MidletHost.RIGHT : 0) | (d[1] < 0 ? MidletHost.UP : d[1] > 0 ? MidletHost.DOWN : 0);
    }

    static final int HORIZON = 36;

    /**
     * Ticks, up to HORIZON, that the player moving by dx, dy (2 px a tick) stays margin (8.8)
     * clear of what can hit it, each moving on as it moved in the last frame. The boss in phase 2 is
     * followed as its code moves it: to the x it locked on, 2 px a tick, then down 10 px a tick,
     * going on sideways by its last x step; in its other phases it is avoided as the units are.
     */
    static int clearTicks(Actor p, int dx, int dy, int margin) {
        Actor[] as = GameCanvas.actors;
        Actor boss = GameCanvas.boss;
        boolean dive = boss != null && live(boss.group) && boss.phase == 2;
        int bx = dive ? boss.screenX : 0, by = dive ? boss.screenY : 0;
        // 0 heading for the dive point, 1 diving, 2 climbing back, 3 waiting at the top
        int state = !Actor.alignedWithTarget ? 0 : Actor.horizontalPass ? 3 : dive && stepY[boss.group] < 0 ? 2 : 1;
        for (int t = 1; t <= HORIZON; t++) {
            int x = Math.max(12 << 8, Math.min(228 << 8, p.screenX + dx * 512 * t));
            int y = Math.max(100 << 8, Math.min(287 << 8, p.screenY + dy * 512 * t));
            if (state == 0) {
                int d = Actor.lockedTargetX - bx;
                bx = Math.abs(d) < 512 ? Actor.lockedTargetX : bx + Integer.signum(d) * 512;
                state = bx == Actor.lockedTargetX ? 1 : 0;
            } else if (state == 1) {
                // it dives on with the x step it came with
                bx += stepX[boss.group];
                by += 2560;
                state = by > 69120 ? 2 : 1;
            } else if (state == 2 && by > Actor.diveReturnY) {
                bx += stepX[boss.group];
                by -= 1280;
            }
            if (dive && Math.abs(bx - x) < (24 << 8) + margin && Math.abs(by - y) < (24 << 8) + margin) {
                return t - 1;
            }
            for (int i = 0; i < as.length; i++) {
                Actor a = as[i];
                boolean hostile = i < GameCanvas.levelSlotCount ? a.kind == 8 || a.kind == 17 || a.kind == 50 && !dive
                        : (a.kind == 9 || a.kind == 50) && a.slot != p.slot;
                if (!live(i) || !hostile) {
                    continue;
                }
                int ax = a.screenX + stepX[i] * t, ay = a.screenY + stepY[i] * t;
                if (Math.abs(ax - x) < (a.bounds[2] - a.bounds[0]) / 2 + (8 << 8) + margin && Math.abs(ay - y) < (a.bounds[3] - a.bounds[1]) / 2 + (8 << 8) + margin) {
                    return t - 1;
                }
            }
        }
        return HORIZON;
    }

    /** v folded into [lo, hi] as by bounces off both ends. */
    static int bounce(int v, int lo, int hi) {
        int u = Math.floorMod(v - lo, 2 * (hi - lo));
        return lo + (u > hi - lo ? 2 * (hi - lo) - u : u);
    }

    static boolean on(Actor a) {
        int x = a.screenX >> 8, y = a.screenY >> 8;
        return x > 0 && x < 240 && y > 0 && y < 310;
    }

    /** Holds keys for 6 frames and returns how far the player went, in 8.8 px: {dx, dy}. */
    static int[] fly(int keys) {
        Actor p = GameCanvas.playerActor;
        int x = p.screenX, y = p.screenY;
        MidletHost.holdKeys(keys);
        assertTrue(MidletHost.waitFrames(6, 2000));
        MidletHost.holdKeys(0);
        assertTrue(MidletHost.waitFrames(1, 1000));
        return new int[] {p.screenX - x, p.screenY - y};
    }

    static boolean bossShown() {
        return GameCanvas.boss != null && live(GameCanvas.boss.group);
    }

    // the boss's slot has been freed
    static boolean bossBeaten() {
        return (GameCanvas.objectFlags[BOSS_OBJECT] & 2) != 0;
    }

    @Test
    public void a_keysMoveAndFireShotsKillTwoKindsOfEnemyAndPickupsAreCollected() {
        Actor p = GameCanvas.playerActor;
        playUntil(() -> p.initialized && !p.carrying, 200);
        // each key moves the player its way only (2 px a frame); without fire no shot leaves
        int[] left = fly(MidletHost.LEFT);
        int fired = GameCanvas.statShots;
        int[] right = fly(MidletHost.RIGHT), up = fly(MidletHost.UP), down = fly(MidletHost.DOWN);
        assertTrue(left[0] <= -1024 && left[1] == 0 && right[0] >= 1024 && right[1] == 0);
        assertTrue(up[1] <= -1024 && up[0] == 0 && down[1] >= 1024 && down[0] == 0);
        assertEquals(fired, GameCanvas.statShots);
        // fire: the player's shots appear and fly up
        playUntil(() -> GameCanvas.statShots >= fired + 4, 30);
        boolean rising = false;
        for (int i = GameCanvas.levelSlotCount; i < GameCanvas.actors.length; i++) {
            rising |= live(i) && GameCanvas.actors[i].kind == 9 && GameCanvas.actors[i].slot == p.slot && stepY[i] < 0;
        }
        assertTrue(rising);

        // the bomb: the three kind-13 kills drop its pickups, collected they charge it, and a
        // moment later '*' fires it
        playUntil(() -> GameCanvas.bonusStock == 3, 400);
        assertEquals(3, kills[13]);
        long later = GameCanvas.frameCount + 5;
        playUntil(() -> GameCanvas.frameCount >= later, 10);
        MidletHost.pressKey(Canvas.KEY_STAR);
        playUntil(() -> GameCanvas.bonusStock == 0, 10);
        boolean missile = false;
        for (int i = GameCanvas.levelSlotCount; i < GameCanvas.actors.length; i++) {
            missile |= live(i) && GameCanvas.actors[i].spawnCode == 22;
        }
        assertTrue(missile);

        // up to the boss: both kinds of enemy move on the screen and shoot, the player's shots
        // kill them, and each kill counts and scores by its kind (100 and 150)
        playUntil(PlayThroughTest::bossShown, 600);
        assertTrue(moved[8] && moved[17]);
        assertTrue(shots[8] > 0 && shots[17] > 0);
        assertTrue(kills[8] > 0 && kills[17] > 0);
        assertEquals(kills[8] + kills[13] + kills[17], GameCanvas.killCount);
        assertEquals(100 * kills[8] + 100 * kills[13] + 150 * kills[17], GameCanvas.score);
        // pickups: the power-up, the medal, the weapon dropped by a kill
        assertTrue(GameCanvas.powerLevel + GameCanvas.itemCount + Actor.weaponLevel > 0);
    }

    @Test
    public void b_theBossComesRunsItsPhasesAndIsBeaten() {
        playUntil(PlayThroughTest::bossShown, 600);
        Actor boss = GameCanvas.boss;
        assertEquals(50, boss.kind);
        assertEquals(BOSS_OBJECT, boss.slot);
        int score = GameCanvas.score, killed = GameCanvas.killCount, chasers = kills[17];
        playUntil(PlayThroughTest::bossBeaten, 1200);
        // in: -1, then fights, pauses and changes: 0, 1, 2, 5, 6, and falls: 12
        assertEquals(Arrays.asList(-1, 0, 1, 2, 5, 6, 12), bossPhases);
        assertEquals(1, kills[50]);
        // its kill counts and scores 5000, beside a kind 17 its fall takes along if one was left
        int along = kills[17] - chasers;
        assertEquals(killed + 1 + along, GameCanvas.killCount);
        assertEquals(score + 5000 + 150 * along, GameCanvas.score);
    }

    @Test
    public void c_theLevelClearEndsInResultsWithTheMissionFlagAndScoreSaved() throws Exception {
        playUntil(PlayThroughTest::bossBeaten, 1800);
        playUntil(() -> GameCanvas.mode == 6, 300);
        byte[] save = MidletHost.savedGame();
        assertTrue(exitRun);
        assertTrue(GameCanvas.levelCleared);
        assertEquals(GameCanvas.score, GameCanvas.scoreTable[0]);
        assertEquals(180, save.length);
        // mission 0 done, all missions done, the score table's best entry
        assertEquals(1, save[0]);
        assertEquals(1, save[179]);
        assertEquals(GameCanvas.score, GameCanvas.readShortBE(save, 20) << 16 | GameCanvas.readUInt16(save, 22));
    }
}
