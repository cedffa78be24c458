import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts a MIDlet in MicroEmulator's headless device (the large 240x320 device, memory RMS) inside
 * the test's JVM, the way the README's start command does, and waits for the game. The game's
 * state is static, so one MIDlet per JVM: surefire gives each test class its own.
 */
public final class MidletHost {

    private MidletHost() {
    }

    /** The emulator creates the MIDlet and calls its startApp, as it would for the README's command. */
    public static void start(Class<? extends MIDlet> midlet) {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--device", "org/microemu/device/large/device.xml", "--rms", "memory",
                "--appclassloader", "system", midlet.getName()});
    }

    /** Polls every 10 ms; false when timeoutMs passed first. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            GameCanvas.sleepFor(10);
        }
        return true;
    }

    /** Waits for n more play frames of the canvas loop (GameCanvas.frameCount counts them). */
    public static boolean waitFrames(int n, long timeoutMs) {
        long target = GameCanvas.frameCount + n;
        return waitFor(() -> GameCanvas.frameCount >= target, timeoutMs);
    }

    /** Waits until the canvas is in mode m (0 play, 6 results, 10 transition). */
    public static boolean waitMode(int m, long timeoutMs) {
        return waitFor(() -> GameCanvas.mode == m, timeoutMs);
    }

    /** The saved game in "GameSave", read once the frame that set mode 6 (and wrote it) is over. */
    public static byte[] savedGame() throws Exception {
        if (!waitFor(() -> GameCanvas.lastMode == 6 && GameCanvas.modeFrames > 0, 2000))
            throw new AssertionError("no frame after mode 6");
        RecordStore rs = RecordStore.openRecordStore("GameSave", false);
        try {
            if (rs.getNumRecords() != 1)
                throw new AssertionError("records: " + rs.getNumRecords());
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    /** The MIDlet the emulator runs. */
    public static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    // game keys a test holds: bit 0 up, 1 down, 2 left, 3 right, 4 fire
    public static final int UP = 1, DOWN = 2, LEFT = 4, RIGHT = 8, FIRE = 16;
    private static final int[] ACTIONS = {Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT, Canvas.FIRE};
    private static int held;

    /**
     * Holds exactly the game keys in mask: the keys that change are pressed or released on the
     * emulator's display, which queues them for the current canvas as the device's keys. A held key
     * the game has dropped (resetKeys) is pressed again.
     */
    public static void holdKeys(int mask) {
        DisplayAccess da = MIDletBridge.getMIDletAccess(midlet()).getDisplayAccess();
        Canvas c = (Canvas) da.getCurrent();
        for (int b = 0; b < ACTIONS.length; b++) {
            int m = 1 << b;
            if ((mask & m) != 0 && ((held & m) == 0 || (GameCanvas.keyState & m) == 0)) {
                da.keyPressed(c.getKeyCode(ACTIONS[b]));
            } else if ((mask & m) == 0 && (held & m) != 0) {
                da.keyReleased(c.getKeyCode(ACTIONS[b]));
            }
        }
        held = mask;
    }

    /** Presses and releases a key by its code (Canvas.KEY_STAR, KEY_NUM0, ...), as holdKeys does. */
    public static void pressKey(int keyCode) {
        DisplayAccess da = MIDletBridge.getMIDletAccess(midlet()).getDisplayAccess();
        da.keyPressed(keyCode);
        da.keyReleased(keyCode);
    }

    /** A MIDlet that does nothing; started, it gives a test the device (Image, Graphics, RecordStore). */
    public static final class Blank extends MIDlet {
        public static volatile Blank instance;

        public Blank() {
            instance = this;
        }

        protected void startApp() {
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
        }
    }
}
