/*
 * Checks a sprite loader and renderer against MicroEmulator images. Each sprite comes either from
 * the /spr, /spr2, ... resource files or from a byte body built with the little-endian Body
 * writer; the tests parse it into a Sprite, query its animations, frames and boxes, and draw it
 * onto white images whose pixels are read back with getRGB. A blank MIDlet is started once before
 * all tests. Some tests set the static GameCanvas.screenGraphics, which the loader's error mark
 * and drawText draw on. The Sprite caches and the GameCanvas text tables are static, so their
 * state is shared between tests.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Sprites and text, drawn onto MicroEmulator images. */
public class SpriteTest {

    /**
     * Colours as getRGB reports them, with alpha 0xFF, so a pixel read back from a blank image
     * compares equal to WHITE.
     */
    static final int WHITE = 0xFFFFFFFF, RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF, YELLOW = 0xFFFFFF00;

    /**
     * Runs once for the class, so every test draws on the same emulated device.
     */
    @BeforeClass
    public static void device() {
        MidletHost.start(MidletHost.Blank.class);
    }

    @Test
    public void loadsTheLastSpriteOfEachFileByIdAndDrawsIt() throws Exception {
        Image screen = blank(240, 320);
        GameCanvas.screenGraphics = screen.getGraphics();
        // a file holds records [id u8][size s32][body]; ids 0..19 are in /spr, 20..39 in /spr2, ...
        // the last record of each file is the one the scan reaches after skipping all others
        int files = 0;
        // The file counter rises only after a file is read: after /spr it is 1 and the next name
        // is /spr2. When the loop ends, it holds the number of files found.
        for (String name = "/spr"; GameCanvas.class.getResource(name) != null; name = "/spr" + (++files + 1)) {
            DataInputStream file = new DataInputStream(new ByteArrayInputStream(SoundTest.resource(name)));
            int id = -1;
            byte[] body = null;
            // Each pass overwrites id and body, so only the last record of the file survives the
            // scan.
            while (file.available() > 0) {
                // readByte is signed, so this reads ids 0 to 127 as written.
                id = file.readByte();
                body = new byte[file.readInt()];
                file.readFully(body);
            }
            Sprite loaded = new Sprite(id);
            // Parsing the record body directly gives the expected sprite; matching arrays prove
            // that Sprite(id) found the same record.
            Sprite record = new Sprite(new DataInputStream(new ByteArrayInputStream(body)));
            assertTrue("sprite " + id, loaded.moduleCount > 0);
            assertArrayEquals(record.frameRects, loaded.frameRects);
            assertArrayEquals(record.animFrames, loaded.animFrames);
            assertTrue(Arrays.deepEquals(record.palettes, loaded.palettes));
            assertArrayEquals(record.modulePixels, loaded.modulePixels);
            // Frame 0 is drawn at the centre of the 240x320 screen, away from the origin that a
            // failed load marks.
            loaded.paintFrame(GameCanvas.screenGraphics, 0, 120, 160, 0);
        }
        assertTrue(files >= 2);
        // A failed load would leave the origin black, as errorsTheLoaderChecks shows.
        assertEquals("no sprite failed to load", WHITE, pixel(screen, 0, 0));
    }

    @Test
    public void parsesEverySectionAndDrawsByFrameAnimationAndModule() {
        // the same sprite with 16-bit anim-frame offsets (flag 0x40000) and with 8-bit ones
        for (boolean shortOffsets : new boolean[] {true, false}) {
            parsesAndDraws(new Sprite(new DataInputStream(testSprite(991, shortOffsets))));
        }
    }

    private static void parsesAndDraws(Sprite s) {
        assertEquals(2, s.moduleCount);
        assertEquals(2, s.paletteCount);
        assertEquals(2, s.getAnimLength(0));
        assertEquals(1, s.getAnimLength(1));
        assertEquals(9, s.getFrameDuration(0, 1));
        assertEquals("flag bits 0xC0 are bits 8-9", 0x102, s.getAnimFrameId(1, 0));
        assertEquals(2, s.getBoxCount(1));
        int[] box = new int[4];
        s.readFrameBox(1, 1, box, 0);
        // Raw box bytes come back unchanged, and 200 stays positive, so box bytes are read
        // unsigned.
        assertArrayEquals(new int[] {-3, 4, 200, 7}, box);
        // animation 0's first entry: frame 1 at (-10, 3); the frame's first collision box (1, -1, 2, 3)
        s.computeAnimFrameBox(box, 0, 0, 0, 0, 0, 0, 0);
        // Left is -10 + 1 = -9, top is 3 - 1 = 2, right is -9 + 2 = -7 and bottom is 2 + 3 = 5,
        // each shifted into 8.8 fixed point.
        assertArrayEquals(new int[] {-9 << 8, 2 << 8, -7 << 8, 5 << 8}, box);
        // A 1 in the sixth argument mirrors the box about x = 0, so left and right become 7 and 9.
        s.computeAnimFrameBox(box, 0, 0, 0, 0, 1, 0, 0);
        assertArrayEquals(new int[] {7 << 8, 2 << 8, 9 << 8, 5 << 8}, box);

        Image img = blank(24, 24);
        Graphics g = img.getGraphics();
        // frame 1: module 0 (2x2, colour 1) at (0, 0), module 1 (3x1: 2, 2, 3) at (4, 1)
        s.paintFrame(g, 1, 5, 5, 0);
        // Module 0 covers (5..6, 5..6), column 7 stays blank, and module 1 at (9..11, 6) runs
        // green, green, blue.
        assertEquals(RED, pixel(img, 6, 6));
        assertEquals(WHITE, pixel(img, 7, 5));
        assertEquals(GREEN, pixel(img, 9, 6));
        assertEquals(BLUE, pixel(img, 11, 6));
        s.paintFrame(g, 1, 15, 15, 1);
        // Mirroring places a module at anchor - x - width. Module 1 then spans 8..10, reversed so
        // blue comes first, and module 0 spans 13..14.
        assertEquals("mirrored", BLUE, pixel(img, 8, 16));
        assertEquals(GREEN, pixel(img, 10, 16));
        assertEquals(RED, pixel(img, 14, 15));
        s.paintAnimFrame(g, 0, 0, 10, 10, 0, 0, 0);
        // Anim 0's first entry offsets frame 1 by (-10, 3), so the frame is drawn at (0, 13).
        assertEquals(RED, pixel(img, 0, 13));
        assertEquals(GREEN, pixel(img, 4, 14));

        s.setPalette(1);
        // A negative palette leaves palette 1 selected, so colour 1 draws as yellow.
        s.setPalette(-1);
        s.paintModule(g, 0, 20, 20, 0);
        assertEquals(YELLOW, pixel(img, 21, 21));
    }

    @Test
    public void cachesScalesAndShadesModules() {
        Sprite s = new Sprite(new DataInputStream(testSprite(991)));
        Image img = blank(24, 24);
        Graphics g = img.getGraphics();
        // cache 0 with one slot: the key is module + palette * moduleCount, the older image goes
        s.reserveCache(0);
        Sprite.initCache(0, 1);
        s.paintModule(g, 0, 0, 0, 0);
        assertEquals(RED, pixel(img, 0, 0));
        assertTrue(Sprite.cacheImages[0][0] != null);
        s.setPalette(1);
        s.paintModule(g, 0, 3, 0, 0);
        assertEquals(YELLOW, pixel(img, 3, 0));
        // Module 0 in palette 1 has the key 0 + 1 * 2 = 2. With one slot, storing it dropped key
        // 0.
        assertTrue(Sprite.cacheImages[0][2] != null && Sprite.cacheImages[0][0] == null);
        Sprite.releaseCache(0);

        s.setPalette(0);
        s.scaled = true;
        s.scaleSourceWidth = s.scaleSourceHeight = 1;
        s.scaleTargetWidth = s.scaleTargetHeight = 2;
        // The position is scaled as well as the size, so the 2x2 module at (5, 5) covers 10..13 on
        // both axes.
        s.paintModule(g, 0, 5, 5, 0);
        assertEquals("2x2 drawn as 4x4 at (10, 10)", RED, pixel(img, 13, 13));
        assertEquals(WHITE, pixel(img, 14, 13));
        assertEquals(WHITE, pixel(img, 9, 10));

        // a module 130 px wide (a width byte above 127), red then green, scaled 1:1
        int[] row = new int[130];
        // Pixels 0..64 keep colour 0 (red) and 65..129 take colour 1 (green).
        Arrays.fill(row, 65, 130, 1);
        Sprite wide = new Sprite(new DataInputStream(new Body().s(991).i(0x01000000).s(1).b(130, 1).s(0, 0, 0, 0)
                .s(0x8888).b(1, 2).i(RED, GREEN).s(0x5602).s(130).b(row).in()));
        wide.scaled = true;
        wide.scaleSourceWidth = wide.scaleSourceHeight = wide.scaleTargetWidth = wide.scaleTargetHeight = 1;
        Image strip = blank(140, 1);
        wide.paintModule(strip.getGraphics(), 0, 0, 0, 0);
        assertEquals(RED, pixel(strip, 64, 0));
        assertEquals(GREEN, pixel(strip, 129, 0));

        s.setAlpha(0, 0x80);
        // Only non-zero entries take the new alpha 0x80; entry 0 stays 0.
        assertArrayEquals("transparent entries stay", new int[] {0, 0x80FF0000, 0x8000FF00, 0x800000FF}, s.palettes[0][0]);
        s.palettes[0][1] = new int[] {0, 0xFF404040, 0xFF000000, 0xFFFFFFFF};
        // Entry 1 takes red's RGB from palette 0 with alpha 0xFF - 0x40 = 0xBF. Black grey gives
        // 0xFF and white gives 0x00.
        Sprite.generateShades(s);
        assertArrayEquals("a grey palette becomes palette 0 with alpha 255 - grey",
                new int[] {0, 0xBFFF0000, 0xFF00FF00, 0x000000FF}, s.palettes[0][1]);
    }

    @Test
    public void drawsTextLineByLineWithPaletteChangesAndWraps() {
        Sprite font = new Sprite(new DataInputStream(font()));
        Image img = blank(60, 60);
        // drawText draws through GameCanvas.screenGraphics. In the next call ^ ends a line and |1
        // switches to palette 1. The result packs the widest line, 8, below bit 16, and the bottom
        // y, 0 + 2 lines of 10 = 20, above it.
        GameCanvas.screenGraphics = img.getGraphics();
        // glyph A is 4 px wide, B 6, space 3; a line is glyph 0's height 8 plus 2
        assertEquals(8 | 20 << 16, font.drawText("AA^A|1A", 0, 0, 60, 4, false, 0));
        assertEquals(RED, pixel(img, 4, 0));
        assertEquals(RED, pixel(img, 0, 10));
        assertEquals(BLUE, pixel(img, 4, 10));
        // In a width of 12, "AA " takes 4 + 4 + 3 = 11 and the next A would pass 12, so the text
        // wraps. The bottom is then 30 + 2 * 10 = 50.
        assertEquals(8 | 50 << 16, font.drawText("AA AA", 0, 30, 12, 4, false, 0));
        assertEquals(RED, pixel(img, 0, 40));

        font.layoutText("AB^A");
        // The widest line "AB" is 4 + 6 = 10.
        assertEquals(10, Sprite.textWidth);
        assertEquals(3 + 8, Sprite.textHeight);

        GameCanvas.textIds = new int[] {1022};
        GameCanvas.texts = new String[] {"Score"};
        // getText finds the id in textIds and returns the string at the same index.
        assertEquals("Score", GameCanvas.getText(1022));
        assertEquals("a missing id gives the number", "7", GameCanvas.getText(7));
    }

    @Test
    public void errorsTheLoaderChecks() {
        Image screen = blank(240, 320);
        GameCanvas.screenGraphics = screen.getGraphics();
        Sprite missing = new Sprite(119);
        // Sprite 119 has no file, so loading fails and marks the screen origin black.
        assertEquals("a missing sprite marks the screen origin", 0xFF000000, pixel(screen, 0, 0));
        assertEquals(0, missing.moduleCount);

        Sprite otherVersion = new Sprite(new DataInputStream(testSprite(990)));
        assertEquals("another version is only logged", 2, otherVersion.moduleCount);
        Image img = blank(24, 24);
        otherVersion.paintFrame(img.getGraphics(), 2, 5, 5, 0);
        for (int y = 0; y < 24; y++) {
            for (int x = 0; x < 24; x++) {
                assertEquals("an unknown frame draws nothing", WHITE, pixel(img, x, y));
            }
        }
    }

    /**
     * Flags 0x01048000 (palettes and pixels, 16-bit anim-frame offsets, collision boxes), or
     * 0x01008000 with 8-bit offsets: two modules, two frames with three boxes, three anim frames
     * (7 or 5 bytes each) in two animations, two 4-colour ARGB8888 palettes, run-length
     * pixels (0x64F0: the low 2 bits the colour, the rest one less than the run).
     */
    static ByteArrayInputStream testSprite(int version) {
        // Defaults to the 16-bit anim-frame offsets.
        return testSprite(version, true);
    }

    static ByteArrayInputStream testSprite(int version, boolean shortOffsets) {
        // Each 7-byte entry is frame, duration, x and y as 16-bit values, then flags, for example
        // frame 1, 5, -10, 3, 0. The 5-byte form holds the same values as single bytes.
        int[] anims = shortOffsets
                ? new int[] {1, 5, -10, -1, 3, 0, 0, 0, 9, 0, 0, 0, 0, 1, 2, 6, 0, 0, 0, 0, 0x40}
                : new int[] {1, 5, -10, 3, 0, 0, 9, 0, 0, 1, 2, 6, 0, 0, 0x40};
        // In order: version, flags, module sizes, frame modules, boxes, frames, frame rects, anim
        // frames, animations, palettes and pixels. Module 0's byte 3 << 2 | 1 is a run of 4 in
        // colour 1, which fills its 2x2. Module 1 is a run of 2 in colour 2, then byte 3, a run of
        // 1 in colour 3.
        return new Body().s(version).i(shortOffsets ? 0x01048000 : 0x01008000)
                .s(2).b(2, 2, 3, 1)
                .s(2).b(0, 0, 0, 0, 1, 4, 1, 0)
                .s(3).b(-1, -2, 5, 6, 1, -1, 2, 3, -3, 4, 200, 7)
                .s(2).b(1, 0).s(0).b(1).b(2, 0).s(0).b(2)
                .b(0, 0, 2, 2, 0, 0, 7, 2)
                .s(3).b(anims)
                .s(2).b(2, 0).s(0).b(1, 0).s(2)
                .s(0x8888).b(2, 4).i(0, RED, GREEN, BLUE).i(0, YELLOW, 0xFF00FFFF, 0xFFFF00FF)
                .s(0x64F0)
                .s(1).b(3 << 2 | 1).s(2).b(1 << 2 | 2, 3).in();
    }

    /** One 2x3 module in colour 1; 128 frames, the glyphs: A (65) draws the module. */
    static ByteArrayInputStream font() {
        Body b = new Body().s(991).i(0x01000000).s(1).b(2, 3).s(1).b(0, 0, 0, 0).s(128);
        for (int c = 0; c < 128; c++) {
            // Frame 65 has one module at offset 0; every other frame has none, so it draws nothing
            // but still advances by its width.
            b.b(c == 65 ? 1 : 0, 0).s(0);
        }
        for (int c = 0; c < 128; c++) {
            // Frame rect widths give the glyph advances: 4 for frame 0 and A, 6 for B, 3 for
            // space, 0 for the rest. All are 8 high.
            b.b(0, 0, c == 0 || c == 65 ? 4 : c == 66 ? 6 : c == 32 ? 3 : 0, 8);
        }
        // Palette 0 maps colour 1 to red and palette 1 maps it to blue. The module's six bytes all
        // select colour 1.
        return b.s(0).s(0).s(0x8888).b(2, 2).i(0, RED).i(0, BLUE).s(0x5602).s(6).b(1, 1, 1, 1, 1, 1).in();
    }

    /** Little-endian writer for sprite bodies. */
    static final class Body {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Body b(int... v) {
            for (int x : v) {
                // ByteArrayOutputStream.write keeps only the low 8 bits, so negative values such
                // as -10 are written as their two's-complement byte.
                out.write(x);
            }
            return this;
        }

        Body s(int... v) {
            for (int x : v) {
                // Low byte first: -10 becomes F6 FF.
                b(x, x >> 8);
            }
            return this;
        }

        Body i(int... v) {
            for (int x : v) {
                // Two 16-bit halves, low half first, give a 32-bit little-endian value; >> 16
                // keeps the sign for negative colours.
                s(x, x >> 16);
            }
            return this;
        }

        ByteArrayInputStream in() {
            return new ByteArrayInputStream(out.toByteArray());
        }
    }

    static Image blank(int w, int h) {
        Image img = Image.createImage(w, h);
        Graphics g = img.getGraphics();
        // setColor ignores alpha, and the opaque image reads back as 0xFFFFFFFF.
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, w, h);
        return img;
    }

    static int pixel(Image img, int x, int y) {
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }
}
