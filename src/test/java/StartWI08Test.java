import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The same game started through GloftWI08, and ended by its static exit(). */
public class StartWI08Test {

    @Test
    public void startsTheSameGameAndExitStopsTheLoop() {
        MidletHost.start(GloftWI08.class);
        GloftWI08 midlet = GloftWI08.instance;
        assertSame(midlet, MidletHost.midlet());
        GameCanvas canvas = GloftWI08.canvas;
        assertTrue(MidletHost.waitFor(() -> Display.getDisplay(midlet).getCurrent() == canvas && canvas.isShown(), 2000));
        assertEquals(5, GameCanvas.playerActor.kind);
        assertTrue(MidletHost.waitFrames(15, 3000));

        // MicroEmulator stops the display's event thread when the MIDlet is destroyed, and a loop
        // caught in serviceRepaints at that moment never comes back (the host's doing): exit()
        // is called while the loop sleeps between two frames
        Thread loop = null;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                loop = "GameCanvas".equals(e.getClassName()) && "run".equals(e.getMethodName()) ? t : loop;
            }
        }
        Thread frameLoop = loop;
        assertTrue(MidletHost.waitFor(() -> frameLoop.getState() == Thread.State.TIMED_WAITING, 2000));
        GloftWI08.exit();

        // the loop ends, and stops the sound thread as it does; no frame runs after
        assertFalse(GameCanvas.running);
        assertTrue(MidletHost.waitFor(() -> !frameLoop.isAlive() && !GameCanvas.soundThread.isAlive(), 3000));
        assertFalse(GameThread.running);
        long f = GameCanvas.frameCount;
        GameCanvas.sleepFor(400);
        assertEquals(f, GameCanvas.frameCount);
        // and the MIDlet is gone: destroyed, and the emulator has dropped it
        assertNull(GloftWI08.instance);
        assertNull(GloftWI08.canvas);
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }
}
