import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.app.ui.Message;

/**
 * Platform requests. MIDlet.platformRequest is final; MicroEmulator's headless host answers
 * it with an info message, which is what a test can see.
 */
public class PlatformRequestTest {

    /** Started by the emulator; like the game, it hands itself to PlatformRequestThread. */
    public static final class Requester extends MIDlet {
        protected void startApp() {
            new PlatformRequestThread(this);
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
        }
    }

    @Test
    public void aQueuedUrlIsHandedToThePlatformOnce() {
        List<String> answers = new CopyOnWriteArrayList<>();
        Message.addListener((level, title, text, error) -> answers.add(text));
        MidletHost.start(Requester.class);

        PlatformRequestThread.url = "http://example.com/more";
        PlatformRequestThread.pending = true;
        assertTrue(MidletHost.waitFor(() -> !answers.isEmpty(), 3000));
        GameCanvas.sleepFor(1200);

        assertEquals(1, answers.size());
        assertEquals("MIDlet requests that the device handle the following URL: http://example.com/more", answers.get(0));
        assertFalse(PlatformRequestThread.pending);
    }
}
