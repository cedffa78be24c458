import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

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
