import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/**
 * The level end when a life is lost within the level-end trigger's 15 ticks (kind 51, set off once the
 * boss is gone): the player is hit as the trigger starts counting and flies back in while it
 * counts, and the level still ends in the results with the mission saved. The level is played
 * up to the trigger with PlayThroughTest's steering (about 1050 frames, 70 s), the craft kept out
 * of harm on the way by the guard every player-damage test of the game reads (levelJustLoaded),
 * so that no life lost on the way has it flying in when the trigger starts counting.
 */
public class LevelEndTest {

    static Actor trigger() {
        for (int i = 0; i < GameCanvas.levelSlotCount; i++) {
            if (PlayThroughTest.live(i) && GameCanvas.actors[i].kind == 51)
                return GameCanvas.actors[i];
        }
        return null;
    }

    @Test
    public void aLifeLostWhileTheLevelEndTriggerCountsStillEndsInResultsWithTheSave() throws Exception {
        PlayThroughTest.start();
        Actor p = GameCanvas.playerActor;
        Actor.levelJustLoaded = true;
        PlayThroughTest.playUntil(() -> trigger() != null && trigger().alerted, 3000);
        // a hit as a shot deals it, given between two frames (a frame's work takes a few of its 66 ms)
        GameCanvas.sleepFor(30);
        Actor.levelJustLoaded = false;
        assertTrue(trigger().timer < 15 && !p.carrying && !p.wasHit);
        Method damage = Actor.class.getDeclaredMethod("takeDamage", int.class);
        Method lifeLost = Actor.class.getDeclaredMethod("adjustWeaponLevel", int.class);
        damage.setAccessible(true);
        lifeLost.setAccessible(true);
        damage.invoke(p, 10);
        lifeLost.invoke(p, -2);
        // the fly-in of the next life starts before the trigger's ticks are over
        assertTrue(MidletHost.waitFor(() -> !p.initialized, 2000) && trigger() != null);

        assertTrue(MidletHost.waitMode(6, 30000));
        byte[] save = MidletHost.savedGame();
        assertTrue(GameCanvas.levelCleared);
        assertEquals(1, save[0]);
    }
}
