import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Before;
import org.junit.Test;

/**
 * Sound. MicroEmulator's MMAPI needs no started emulator: Manager.createPlayer makes a MIDI
 * player in any JVM (with no audio line it has no sequencer, yet it goes through realize, prefetch,
 * start and stop). Its VolumeControl is a dummy, so the volume is not observable here.
 */
public class SoundTest {

    private GameThread sound;

    @Before
    public void load() {
        GameCanvas.soundVolume = GameThread.midVolume;
        sound = new GameThread();
        sound.loadSounds(0);
        sound.loadSounds(-2);
    }

    @Test
    public void loadsBothFilesByOffsetAndPlaysAndStopsById() throws Exception {
        // each file: u16, one u16 end offset per sound, then the clips back to back in id order
        byte[] main = resource("/sound.bin");
        byte[] extra = resource("/sound1.bin");
        assertArrayEquals(Arrays.copyOfRange(main, 2 + 2 * 18, main.length), concat(0, 18));
        assertArrayEquals(Arrays.copyOfRange(extra, 2 + 2 * 2, extra.length), concat(18, 20));
        for (int id = 0; id < 20; id++) {
            assertEquals("format of " + id, 0, GameThread.soundKinds[id][0]);
            assertEquals("magic of " + id, "MThd", new String(GameThread.soundData[id], 0, 4, "ISO-8859-1"));
        }

        // a sound played as MIDI (3) and an effect (14) each start and stop
        for (int id : new int[] {3, 14}) {
            sound.playSound(id);
            assertEquals(id, GameCanvas.playingSoundId);
            assertEquals(Player.STARTED, sound.p.getState());
            assertEquals(id == 3, sound.isMidiPlaying());

            Player playing = sound.p;
            sound.stopPlayer();
            assertEquals(-1, GameCanvas.playingSoundId);
            assertNull(sound.p);
            assertEquals(Player.CLOSED, playing.getState());
        }
    }

    @Test
    public void queueAndStopRequestsRunOnTheSoundThread() {
        GameThread.queueSound(8);
        assertEquals("a sound not played as MIDI cannot be queued", -1, GameThread.pendingSound);
        GameThread.queueSound(2);
        GameThread.queueSound(4);
        assertEquals("the first request wins", 2, GameThread.pendingSound);

        sound.start();
        try {
            assertTrue(MidletHost.waitFor(() -> GameCanvas.playingSoundId == 2, 3000));
            assertTrue(MidletHost.waitFor(() -> GameThread.pendingSound == -1, 3000));

            GameThread.stopRequest = 1;
            assertTrue(MidletHost.waitFor(() -> GameThread.stopRequest == -1, 3000));
            assertEquals(-1, GameCanvas.playingSoundId);
            assertNull(sound.p);
        } finally {
            GameThread.running = false;
        }
    }

    @Test
    public void playingRulesAndDoneFlags() {
        GameCanvas.soundVolume = 0;
        sound.playSound(1);
        assertEquals("volume 0 mutes", -1, GameCanvas.playingSoundId);
        GameCanvas.soundVolume = 70;

        sound.playSound(2);
        sound.playSound(8);
        assertEquals("a sound not played as MIDI never cuts off a started player", 2, GameCanvas.playingSoundId);
        sound.playSound(18);
        assertEquals("ids above 6 do not cut off sound 0..6", 2, GameCanvas.playingSoundId);
        Player playing = sound.p;
        sound.playSound(2);
        assertSame("the sound already playing is not restarted", playing, sound.p);

        GameThread.soundEnabled[5] = false;
        GameThread.syncDoneFlags();
        assertTrue(GameThread.isSoundDone(5));
        assertFalse(GameThread.isSoundDone(2));
        // the player's end of media marks the sound done and releases the player
        sound.playerUpdate(sound.p, PlayerListener.END_OF_MEDIA, null);
        assertTrue(GameThread.isSoundDone(2));
        assertEquals(-1, GameCanvas.playingSoundId);
        assertFalse(GameThread.isSoundDone(-1));

        byte[] loaded = GameThread.soundData[0];
        sound.loadSounds(0);
        assertSame("a file loads once", loaded, GameThread.soundData[0]);

        // an effect loadSounds found to be WAV: the host's WAV player has no volume control, so
        // playSound fails after making it, and the player is released, not left behind
        int[] kind = GameThread.soundKinds[14];
        GameThread.soundKinds[14] = new int[] {1, 1};
        sound.playSound(14);
        GameThread.soundKinds[14] = kind;
        assertNull(sound.p);
        assertEquals(-1, GameCanvas.playingSoundId);
    }

    @Test
    public void aSoundOfOneByteIsDisabled() throws Exception {
        // a /sound.bin where sound 4 is one byte long, seen first by a class loader of its own
        File dir = Files.createTempDirectory("sound").toFile();
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(new byte[2]);
        for (int id = 0, end = 0; id < 18; id++) {
            end += id == 4 ? 1 : 2;
            file.write(end >> 8);
            file.write(end);
        }
        file.write(new byte[35]);
        Files.write(new File(dir, "sound.bin").toPath(), file.toByteArray());
        URL classes = GameThread.class.getProtectionDomain().getCodeSource().getLocation();
        URL midp = Manager.class.getProtectionDomain().getCodeSource().getLocation();
        try (URLClassLoader loader = new URLClassLoader(new URL[] {dir.toURI().toURL(), classes, midp},
                ClassLoader.getSystemClassLoader().getParent())) {
            Class<?> c = loader.loadClass("GameThread");
            c.getMethod("loadSounds", int.class).invoke(c.getConstructor().newInstance(), 0);
            boolean[] enabled = (boolean[]) c.getField("soundEnabled").get(null);
            byte[][] data = (byte[][]) c.getField("soundData").get(null);
            assertFalse(enabled[4]);
            assertNull(data[4]);
            assertTrue(enabled[3] && enabled[5]);
            assertEquals(2, data[5].length);
        }
    }

    private static byte[] concat(int from, int to) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int id = from; id < to; id++) {
            out.write(GameThread.soundData[id], 0, GameThread.soundData[id].length);
        }
        return out.toByteArray();
    }

    static byte[] resource(String name) throws Exception {
        try (InputStream in = GameCanvas.class.getResourceAsStream(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }
}
