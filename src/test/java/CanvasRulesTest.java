/*
 * Exercises the static byte readers of GameCanvas, its five-entry score table and its save record
 * on hand-set statics. The blank MIDlet is started only so that the emulator provides RecordStore.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The canvas's readers, the score table and the saved game. */
public class CanvasRulesTest {

    @Test
    public void readersKeepTheirByteOrders() throws Exception {
        // Read little-endian, 78 56 34 12 gives 0x12345678 and FE FF FF FF gives -2. FE FF then
        // reads once unsigned and once signed, and each read advances the stream.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(new byte[] {
                0x78, 0x56, 0x34, 0x12, -2, -1, -1, -1, -2, -1, -2, -1}));
        assertEquals(0x12345678, GameCanvas.readIntLE(in));
        assertEquals(-2, GameCanvas.readIntLE(in));
        assertEquals(65534, GameCanvas.readUnsignedShortLE(in));
        short count = GameCanvas.readShortLE(in);
        assertEquals(-2, count);
        byte[] be = {-1, -2, 0x12, 0x34};
        assertEquals(65534, GameCanvas.readUInt16(be, 0));
        assertEquals(-2, GameCanvas.readShortBE(be, 0));
        assertEquals(0x1234, GameCanvas.readShortBE(be, 2));
    }

    @Test
    public void scoresEnterTheTableAndTheSaveRoundTrips() throws Exception {
        GameCanvas.scoreTable = new int[] {500, 400, 300, 200, 100};
        GameCanvas.score = 350;
        // 350 goes in between 400 and 300 and pushes 100 out; 50 is below the last entry, now 200.
        assertTrue(GameCanvas.insertScore(false));
        GameCanvas.score = 50;
        assertFalse(GameCanvas.insertScore(false));
        GameCanvas.roundBonus = 200;
        GameCanvas.addRoundBonus();
        assertEquals(250, GameCanvas.score);
        assertEquals(0, GameCanvas.roundBonus);
        // 250 beats the last entry, 200, and replaces it.
        assertTrue(GameCanvas.insertScore(false));
        assertArrayEquals(new int[] {500, 400, 350, 300, 250}, GameCanvas.scoreTable);

        MidletHost.start(MidletHost.Blank.class);
        GameCanvas.levelCount = 2;
        GameCanvas.missionIndex = 1;
        // Mission 1 of 2 is flagged but mission 0 isn't, so the missions aren't complete.
        assertFalse(GameCanvas.setFlagAndCheckComplete());
        GameCanvas.persistGameData(true);
        GameCanvas.scoreTable = new int[] {70000, 400, 350, 300, 250};
        // The second write still leaves a single 180-byte record, and 70000, above 65535, shows
        // that more than 16 bits of a score survive.
        GameCanvas.persistGameData(true);
        RecordStore store = RecordStore.openRecordStore("GameSave", false);
        assertEquals(1, store.getNumRecords());
        assertEquals(180, store.getRecord(1).length);
        store.closeRecordStore();

        GameCanvas.scoreTable = new int[5];
        GameCanvas.backupSaveData = new byte[180];
        Method read = GameCanvas.class.getDeclaredMethod("loadSaveData");
        read.setAccessible(true);
        read.invoke(null);
        assertArrayEquals(new int[] {70000, 400, 350, 300, 250}, GameCanvas.scoreTable);
        // Byte 1 holds the flag of mission 1.
        assertEquals(1, GameCanvas.backupSaveData[1]);
        GameCanvas.missionIndex = 0;
        assertTrue("every mission done", GameCanvas.setFlagAndCheckComplete());
    }
}
