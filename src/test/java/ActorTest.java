/*
 * Checks how Actor decodes level spawn records, scales starting health by difficulty, and handles
 * damage and its one-time item drop. Each test sets GameCanvas and GameData statics directly, then
 * calls Actor methods, reaching private ones through reflection.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;

import org.junit.Test;

/** The rules the actors rest on: spawn records, difficulty scaling, damage and the drop. */
public class ActorTest {

    /** A spawn record as the level stores it: kind, action, flags, x, y, 4 palette shorts, params. */
    static byte[] record(int kind, int action, int flags, int x, int y, int[] palette, int... params) {
        // Layout: a zero byte, then kind, action, flags and the param count as single bytes, then
        // x, y, the palette and the params as big-endian 16-bit words. write keeps only the low 8
        // bits, so v >> 8 then v gives the high and then the low byte: 40000 becomes 0x9C, 0x40.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(kind);
        out.write(action);
        out.write(flags);
        out.write(params.length);
        for (int v : new int[] {x, y, palette[0], palette[1], palette[2], palette[3]}) {
            out.write(v >> 8);
            out.write(v);
        }
        for (int v : params) {
            out.write(v >> 8);
            out.write(v);
        }
        return out.toByteArray();
    }

    static Actor load(byte[] record) {
        // Actor.load takes an object index into spawnRecordOffsets, so the offsets are set first;
        // {0} makes the given record object 0.
        GameCanvas.spawnRecordOffsets = new int[] {0};
        Actor a = new Actor();
        a.load(0, record);
        return a;
    }

    @Test
    public void loadDecodesTheSpawnRecord() {
        GameData.targetParam[4] = 0;
        GameData.bonusParam[4] = 2;
        GameData.bonusByDifficulty[GameCanvas.difficulty] = 5;
        byte[] two = record(4, 200, 1 | 2 | 4 | 16 | 64, 40000, 10, new int[] {-2, 300, 0, 7}, -1, -300, 0x1234);
        byte[] one = record(4, 0, 8 | 32, 0, 0, new int[4], -2, 0, 0);
        byte[] both = new byte[one.length + two.length];
        System.arraycopy(one, 0, both, 0, one.length);
        System.arraycopy(two, 0, both, one.length, two.length);
        // Record one comes first, so object 1 starts at one.length and the load has to go through
        // the offset table.
        GameCanvas.spawnRecordOffsets = new int[] {0, one.length};

        Actor a = new Actor();
        a.load(1, both);
        assertEquals(4, a.kind);
        assertEquals(1, a.slot);
        assertEquals(200, a.actionType);
        assertEquals("only bit 0 stays in drawFlags", 1, a.drawFlags);
        assertTrue(a.attached && a.stuck && a.airborne);
        assertFalse(a.alerted || a.dead);
        assertEquals(40000 << 8, a.posX);
        assertEquals(10 << 8, a.posY);
        // The palette and params come back signed: the words 0xFFFE and 0xFED4 give -2 and -300,
        // while x and y above read unsigned.
        assertArrayEquals(new int[] {-2, 300, 0, 7}, a.palette);
        // params[2] is 0x1234, which is greater than 0, so the difficulty bonus of 5 is added to
        // it.
        assertArrayEquals(new int[] {-1, -300, 0x1234 + 5}, a.params);
        assertEquals("-1 is kept", -1, a.lastTargetId);

        Actor b = new Actor();
        b.load(0, both);
        assertEquals(0, b.slot);
        assertTrue(b.alerted && b.dead);
        assertFalse(b.attached || b.stuck || b.airborne);
        assertEquals(0, b.drawFlags);
        assertEquals("other targets are unsigned", 65534, b.lastTargetId);
    }

    @Test
    public void initStateScalesHealthByDifficulty() {
        int d = GameCanvas.difficulty;
        GameData.healthScale[d] = 150;
        GameData.fastHealthScale[d] = 50;
        GameData.baseHealth[3] = 41;
        assertEquals("41 * 150 / 100", 61, load(record(3, 0, 0, 0, 0, new int[4], 0)).health);
        // kind 22 takes its health from params[5] and scales it with the fast table
        assertEquals(20, load(record(22, 0, 0, 0, 0, new int[4], 0, 0, 0, 0, 0, 40)).health);
        // With a scale of 300, a base of 1 would become 3; a health of 1 is left as it is.
        GameData.healthScale[d] = 300;
        GameData.baseHealth[3] = 1;
        assertEquals("1 is left unscaled", 1, load(record(3, 0, 0, 0, 0, new int[4], 0)).health);
    }

    @Test
    public void damageHitsAndTheFirstDeathDropsOnce() throws Exception {
        // Slot i holds actor i in group i. With levelSlotCount 3, slots 3 and 4 are the free ones,
        // and a drop lands first in 3.
        GameCanvas.actors = new Actor[] {new Actor(), new Actor(), new Actor(), new Actor(), new Actor()};
        for (int i = 0; i < 5; i++) {
            GameCanvas.actors[i].group = i;
            GameCanvas.actors[i].params = new int[16];
        }
        GameCanvas.levelSlotCount = 3;
        GameCanvas.slotUsed = new boolean[5];
        // takeDamage isn't public, so it is reached through reflection.
        Method takeDamage = Actor.class.getDeclaredMethod("takeDamage", int.class);
        takeDamage.setAccessible(true);
        Actor enemy = GameCanvas.actors[0];
        Actor other = GameCanvas.actors[1];
        enemy.kind = other.kind = 3;
        enemy.health = other.health = 10;
        Actor.weaponDropArmed = true;

        // 10 - 4 leaves 6: a hit that doesn't kill sets wasHit and drops nothing.
        takeDamage.invoke(enemy, 4);
        assertEquals(6, enemy.health);
        assertTrue("hit", enemy.wasHit);
        assertFalse(GameCanvas.slotUsed[3]);

        // The next 6 brings health to exactly 0, which counts as the death.
        takeDamage.invoke(enemy, 6);
        assertTrue("the death drops an item", GameCanvas.slotUsed[3]);
        Actor drop = GameCanvas.actors[3];
        assertEquals(28, drop.kind);
        assertEquals(0x09000000, drop.spawnCode);
        assertEquals(9, drop.actionType);
        assertEquals(0x3e9, drop.pathId);
        assertFalse(Actor.weaponDropArmed);

        // Overkill keeps the negative health, and there is no drop because the first death cleared
        // weaponDropArmed.
        takeDamage.invoke(other, 20);
        assertEquals(-10, other.health);
        assertFalse("one drop until weaponDropArmed is set again", GameCanvas.slotUsed[4]);
        // Drops are re-armed, but kind 5 is the player, whose death still drops nothing.
        Actor.weaponDropArmed = true;
        Actor player = GameCanvas.actors[2];
        player.kind = 5;
        takeDamage.invoke(player, 10);
        assertFalse("the player drops nothing", GameCanvas.slotUsed[4]);
    }
}
