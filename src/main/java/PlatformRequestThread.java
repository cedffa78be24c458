/*
 * Background poller: other code queues a URL by setting url then pending, and the thread started
 * in the constructor hands it to the stored MIDlet's platformRequest.
 */
import javax.microedition.midlet.MIDlet;

public final class PlatformRequestThread implements Runnable {
    private static MIDlet midlet;
    static boolean pending;
    static String url;

    public PlatformRequestThread(MIDlet midlet) {
            PlatformRequestThread.midlet = midlet;
            new Thread(this).start();
    }

    // Polls every half second and issues the queued platform request, if any.
    public final void run() {
        while (true) {
            try {
                if (pending) {
                    try {
                        // Cleared before the call, so a request that throws is dropped, not
                        // retried.
                        pending = false;
                        midlet.platformRequest(url);
                    } catch (Exception ignored) {}
                }
                Thread.sleep(500L);
            } catch (Exception ignored) {}
        }
    }
}
