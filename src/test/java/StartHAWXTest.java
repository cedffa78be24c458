import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * GloftHAWX started by the emulator, then paused, resumed and destroyed the way the
 * emulator's MIDlet access drives a MIDlet's life cycle.
 */
public class StartHAWXTest {

    /** True once no frame has run for 400 ms (6 frames' time), within 3 s. */
    static boolean framesStop() {
        return MidletHost.waitFor(() -> {
            long f = GameCanvas.frameCount;
            GameCanvas.sleepFor(400);
            return GameCanvas.frameCount == f;
        }, 3000);
    }

    @Test
    public void startShowsTheGameThenPauseResumeAndDestroy() throws Exception {
        MidletHost.start(GloftHAWX.class);
        MIDlet midlet = MidletHost.midlet();
        Display display = Display.getDisplay(midlet);
        GameCanvas canvas = GloftHAWX.canvas;

        // the canvas made itself current (startApp returned before setCurrent)
        assertNotNull(canvas);
        assertTrue(MidletHost.waitFor(() -> display.getCurrent() == canvas && canvas.isShown(), 2000));
        // the sound thread runs, with the sounds of both files
        assertTrue(GameCanvas.soundThread.isAlive());
        for (int id = 0; id < 20; id++) {
            assertNotNull("sound " + id, GameThread.soundData[id]);
        }
        // the level: its 16 objects, and the player spawned from it
        assertEquals(16, GameCanvas.spawnRecordOffsets.length);
        assertEquals(5, GameCanvas.playerActor.kind);
        // the frame loop runs
        assertTrue(MidletHost.waitFrames(15, 3000));

        // paused, while the device shows another screen: the game stands still
        MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
        access.pauseApp();
        display.setCurrent(new Canvas() {
            protected void paint(Graphics g) {
            }
        });
        assertTrue(MidletHost.waitFor(() -> !canvas.isShown(), 2000));
        assertTrue(framesStop());
        // resumed: startApp shows the canvas again and the frames go on
        access.startApp();
        assertTrue(MidletHost.waitFor(() -> display.getCurrent() == canvas && canvas.isShown(), 2000));
        assertTrue(MidletHost.waitFrames(15, 3000));

        // destroyed, as the emulator destroys a MIDlet: the canvas is let go and no frame runs any more
        access.destroyApp(true);
        assertNull(GloftHAWX.canvas);
        assertTrue(framesStop());
    }
}
