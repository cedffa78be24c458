/**
 * The static data tables the actors read. Per-kind tables are indexed by actor kind (0..63);
 * per-difficulty tables by GameCanvas.difficulty; per-craft tables by GameCanvas.craftIndex. A
 * param-index table holds the index into the actor's params[] of that value, -1 where the kind has
 * none. Percent scales are applied as x * table[i] / 100.
 */
public final class GameData {

    public static final int KINDS = 64;

    // Index into params[] of the actor index that becomes lastTargetId.
    public static int[] targetParam = fill(KINDS, -1);
    // Index into params[] that gets bonusByDifficulty added; tested with > 0.
    public static int[] bonusParam = fill(KINDS, -1);
    // Index into params[] of the draw lane (0..6).
    public static int[] laneParam = fill(KINDS, -1);
    // Index into params[] of the movement path id (pathId).
    public static int[] pathParam = fill(KINDS, -1);
    // Index into params[] of the attack pattern id (attackPattern).
    public static int[] attackParam = fill(KINDS, -1);
    // Index into params[] of the path flip word's predecessor: params[i + 1] bit 1 mirrors x, bit 2 y.
    public static int[] flipParamIndex = fill(KINDS, -1);
    // Index into params[] of the x offset from the parent; the y offset, params[i + 1], follows it.
    public static int[] offsetParam = fill(KINDS, -1);
    // Index into params[] of the formation size of a leader chain; always a valid index.
    public static int[] formationParam = fill(KINDS, 0);
    // Starting health of each kind (Actor.health); the player (kind 5) has more.
    public static int[] baseHealth = fill(KINDS, 10);
    // A kind with weight > 0 counts towards GameCanvas.goalCount.
    public static int[] goalWeight = fill(KINDS, 0);
    // Score for each kill of a kind.
    public static int[] killScore = fill(KINDS, 100);

    // Per difficulty, in percent.
    public static int[] durationScale = fill(5, 100);
    public static int[] healthScale = fill(5, 100);
    public static int[] fastHealthScale = fill(5, 100);
    public static int[] healthPercent = fill(5, 100);
    public static int[] partHealthScale = fill(5, 100);
    public static int[] stageRates = fill(32, 100);
    public static int[] healthTable = fill(32, 100);
    // Per difficulty, added.
    public static int[] bonusByDifficulty = fill(5, 0);
    public static int[] slotDelay = fill(5, 0);

    // Per craft: move speed (8.8 per tick), autopilot speeds at level start and end.
    public static int[] speedTable = fill(3, 512);
    public static int[] driftX = fill(3, 512);
    public static int[] driftY = fill(3, 512);
    // Per craft and weapon level 0..3 (Actor.weaponLevel): the player's attack pattern id.
    public static int[][] playerAttackPatterns = {{0, 1, 2, 3}, {0, 1, 2, 3}, {0, 1, 2, 3}};
    // Per craft: ticks between attack cycles.
    public static int[] playerAttackDelay = fill(3, 8);

    // The kind-41 boss's pattern codes (0..6) by phase, and the ticks each phase lasts.
    public static int[] bossPattern = {0, 2, 4, 3};
    public static int[] bossPatternDurations = {150, 60, 120, 60};
    // Ticks between attack cycles in the chasing mode with aiChaseAttack, cycled.
    public static int[] chaseAttackDelays = {30};
    // Launch ramp of the homing missile, 8.8 per tick upward; the last entry is the cruise speed.
    public static int[] launchSpeeds = {256, 512, 1024};
    // Damage of a player shot, by spawnCode - 1.
    public static int[] damageTable = fill(255, 10);
    // (x, y) 8.8 offsets for effect 0x100000, by pair.
    public static int[] spawnOffsets = new int[16];

    private static int[] fill(int n, int value) {
        int[] a = new int[n];
        for (int i = 0; i < n; i++) {
            a[i] = value;
        }
        return a;
    }

    static {
        // The kinds the level uses (tools/gen_data.py): the player 5, the enemies 8 and 17, the
        // ground target 13 (its turret 15 takes the lane from its params[5]), the pickups and
        // effects 28, the boss 50. Their params: [0] lane, [1] path, [2] attack pattern, [3]
        // formation size of a kind-8 chain.
        laneParam[5] = 0;
        laneParam[8] = 0;
        laneParam[13] = 0;
        laneParam[17] = 0;
        laneParam[50] = 0;
        pathParam[8] = 1;
        pathParam[17] = 1;
        attackParam[8] = 2;
        attackParam[17] = 2;
        formationParam[8] = 3;

        baseHealth[5] = 100;
        baseHealth[8] = 20;
        baseHealth[17] = 20;
        // pickups are not targets: player shots only hit actors with health
        baseHealth[28] = 0;
        // doubled at the start of the fight: phase 0 takes 500
        baseHealth[50] = 250;

        killScore[17] = 150;
        killScore[50] = 5000;
    }
}
