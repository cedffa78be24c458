import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Game over: the player holds fire and never moves, so the enemies take its three lives
 * (about 360 frames, 25 s).
 */
public class GameOverTest {

    @Test
    public void theLastLifeLostEndsInResultsWithTheScoreSaved() throws Exception {
        MidletHost.start(GloftHAWX.class);
        assertTrue(MidletHost.waitFor(() -> GameCanvas.playerActor != null, 3000));
        Actor p = GameCanvas.playerActor;
        int lowest = GameCanvas.livesLeft;
        long end = System.currentTimeMillis() + 60000;
        while (GameCanvas.mode != 6 && System.currentTimeMillis() < end) {
            lowest = Math.min(lowest, GameCanvas.livesLeft);
            // fire is pressed anew each time the player has flown in
            MidletHost.holdKeys(p.initialized && !p.carrying && !p.wasHit ? MidletHost.FIRE : 0);
            GameCanvas.sleepFor(5);
        }
        MidletHost.holdKeys(0);
        // the results come after the last life: lives went below 0, the level was not cleared
        assertEquals(6, GameCanvas.mode);
        assertEquals(-1, lowest);
        assertFalse(GameCanvas.levelCleared);
        assertTrue(GameCanvas.score > 0);

        byte[] save = MidletHost.savedGame();
        assertEquals(180, save.length);
        assertEquals(0, save[0]);
        assertEquals(0, save[179]);
        assertEquals(GameCanvas.score, GameCanvas.readShortBE(save, 20) << 16 | GameCanvas.readUInt16(save, 22));
        assertEquals(0, GameCanvas.readShortBE(save, 24) << 16 | GameCanvas.readUInt16(save, 26));
    }
}
