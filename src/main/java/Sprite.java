/*
 * Loads a packed sprite format from a little-endian stream into parallel arrays of modules (pixel
 * rectangles), frames (lists of positioned modules or nested frames), collision boxes and
 * animations (timed frame records), then draws them with the MIDP Graphics API. Module pixels stay
 * compressed in modulePixels and decodeModule expands them through the current palette into a
 * shared buffer. The result is drawn straight away with drawRGB, turned into Images ahead of time
 * by buildModuleImages, or held in a static ring cache shared by sprites. Drawing runs
 * paintAnimFrame, paintFrame, paintFrameModule, paintModule, carrying a flip mask whose bit 1 acts
 * on x and bit 2 on y. When flag 536870912 is set, modules are instead regions of embedded encoded
 * images. drawText and layoutText use the frames as font glyphs, and currentPalette plus the
 * static last* and text* fields change as a side effect of painting.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

	/**
	 * Shared output of decodeModule for every sprite, so a module may hold at most 16000 pixels
	 * (for example 128 x 125), and each decode overwrites the previous result.
	 */
	public static int[] tempBuffer = new int[16000];
	/**
	 * Bit set read from the header that decides which arrays exist and how records are laid out.
	 * For example, 4 adds palette banks, 1024 switches frame-module offsets to shorts, 32768 adds
	 * collision boxes, 262144 widens animation records and 536870912 selects embedded images.
	 */
	public int formatFlags;
	public int moduleCount;
	/**
	 * Only filled when flag 2 is set; in image mode they give each module's top-left corner inside
	 * its source image.
	 */
	public byte[] moduleImageX;
	public byte[] moduleImageY;
	/**
	 * Palette bank per module, present only with flag 4; it indexes palettes, paletteMask and
	 * paletteShift.
	 */
	public byte[] moduleBank;
	public byte[] moduleWidth;
	public byte[] moduleHeight;
	/**
	 * Per frame: how many frame-module entries it has (one unsigned byte) and where they start in
	 * the frameModule* arrays.
	 */
	public byte[] frameModuleCount;
	public short[] frameModuleOffset;
	/**
	 * Four bytes per frame: signed x and y, then unsigned width and height. Text code also reads
	 * glyph sizes from here.
	 */
	public byte[] frameRects;
	public byte[] collisionRects;
	/**
	 * Prefix sums of box counts with one extra trailing entry, so frame f owns boxes
	 * collisionOffsets[f] up to collisionOffsets[f + 1] - 1.
	 */
	public short[] collisionOffsets;
	/**
	 * Module or nested frame id per entry, already extended by bits 6-7 of the entry's flags
	 * during parse.
	 */
	public short[] frameModuleIds;
	public short[] frameModuleXShort;
	public short[] frameModuleYShort;
	public byte[] frameModuleX;
	public byte[] frameModuleY;
	public byte[] frameModuleFlags;
	public byte[] frameModulePalette;
	public byte[] animFrameCount;
	public short[] animOffset;
	/**
	 * Flat animation records of 5 bytes (7 with flag 262144): frame id low byte, duration, x and y
	 * offsets, then a flags byte whose low four bits are XORed into the flip and whose bits 6-7
	 * extend the frame id.
	 */
	public byte[] animFrames;
	/**
	 * Indexed [bank][palette][color], holding 32-bit ARGB values.
	 */
	public int[][][] palettes;
	public int paletteCount;
	public int currentPalette;
	/**
	 * Passed to drawRGB as its alpha-processing switch on the direct drawing path.
	 */
	public boolean useAlpha = true;
	public short pixelFormat;
	/**
	 * Only built for pixel format 25840, where each data byte packs a color index (mask) and a
	 * repeat count (shift) per bank.
	 */
	public int[] paletteMask;
	public int[] paletteShift;
	/**
	 * Compressed data of all modules concatenated; moduleDataOffsets gives each module's start.
	 */
	public byte[] modulePixels;
	public int[] moduleDataOffsets;
	/**
	 * In palette mode indexed [palette][module]; in image mode indexed [image][palette].
	 */
	public Image[][] moduleImages;

	/**
	 * Size of the module last decoded or painted, after scaling when scaled is set; set by
	 * paintModule and decodeModule.
	 */
	public static int lastWidth;
	public static int lastHeight;
	public static int lastPalette;
	/**
	 * Up to four static image caches. Each cache gives every reserved (sprite, palette, module) a
	 * key into cacheImages, but only cacheSlots of them hold an image at once, recycled in ring
	 * order from cacheCursor.
	 */
	public static Image[][] cacheImages = new Image[4][];
	public static short[][] cacheKeys = new short[4][];
	public static int[] cacheSize = new int[4];
	public static int[] cacheCursor = new int[4];
	public static int[] cacheSlots = new int[4];
	/**
	 * Start of this sprite's key range inside cache cacheIndex; cacheIndex -1 means painting
	 * decodes on every call without caching.
	 */
	public int cacheBase;
	public int cacheIndex = -1;
	/**
	 * Optional window of the string that layoutText measures; an end of 0 or less means up to the
	 * string's end.
	 */
	public static int textStartIndex = -1;
	public static int textEndIndex = -1;
	public static int textWidth;
	public static int textHeight;
	/**
	 * Extra pixels between lines; only layoutText adds it.
	 */
	public int lineSpacing;
	/**
	 * When set, positions are scaled by target/source ratios and decoded pixels are resampled, and
	 * painting always takes the decode path.
	 */
	public boolean scaled = false;
	public int scaleSourceWidth;
	public int scaleSourceHeight;
	public int scaleTargetWidth;
	public int scaleTargetHeight;
	/**
	 * Shared resampling output; every scaled module must fit in 30000 pixels.
	 */
	public static int[] scaledBuffer = new int[30000];

	public Sprite() {
	}

	/**
	 * Searches the resource file for the record tagged id and parses it; each record is a one-byte
	 * id, a big-endian int size and that many bytes.
	 */
	public Sprite(int id) {
		try {
			// Ids 0-19 come from "/spr", 20-39 from "/spr2", and so on: id 45 gives 45 / 20 = 2,
			// so "/spr3".
			GameCanvas.openFile((id / 20) > 0 ? ("/spr" + (id / 20 + 1)) : "/spr");

			// Non-matching records are skipped by their size; the loop ends when the id matches,
			// or with an exception at end of stream.
			while (GameCanvas.resourceStream.readByte() != id) {
				int size = GameCanvas.resourceStream.readInt();
				if (size > 0)
					GameCanvas.resourceStream.skip(size);
			}

			// A size of 0 leaves the sprite empty.
			int size = GameCanvas.resourceStream.readInt();
			if (size > 0) {
				load(GameCanvas.resourceStream);
			}

			GameCanvas.closeFile();
		} catch (Exception e) {
			// On any failure, the file is closed and the sprite stays partly built. The error is
			// logged after drawing one black pixel at the screen origin.
			GameCanvas.closeFile();
			GameCanvas.screenGraphics.setClip(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
			GameCanvas.screenGraphics.setColor(0);
			GameCanvas.screenGraphics.fillRect(0, 0, 1, 1);
			System.out.println(e + ": can't load image " + id);
			e.printStackTrace();
		}
	}

	/**
	 * Parses directly from the current stream position; parse handles its own exceptions.
	 */
	public Sprite(DataInputStream dis) {
		parse(dis);
	}

	/**
	 * Same as parse with an extra catch around it; the stream must be positioned at a sprite
	 * header.
	 */
	public final void load(DataInputStream dis) {
		try {
			parse(dis);
		} catch (Exception e) {
			System.out.println("Asprite Load");
			e.printStackTrace();
		}
	}

	/**
	 * Reads sections in a fixed order: header, modules, frame modules, collision boxes, frames,
	 * animation records, animations, then either embedded images or palettes and module pixels.
	 * Each section's layout depends on formatFlags, so reading out of order misaligns everything
	 * after it; any exception is printed and leaves the sprite partly filled.
	 */
	public final void parse(DataInputStream dis) {
		try {
			// A mismatched version is only reported and parsing continues.
			short version = GameCanvas.readShortLE(dis);
			if (version != 991) {
				System.out.println("ERROR: Invalid BSprite version !");
			}

			formatFlags = GameCanvas.readIntLE(dis);
			moduleCount = GameCanvas.readUnsignedShortLE(dis);

			// Without flag 4 this stays 0 and becomes 1 below, so one bank is used.
			int bankCount = 0;

			if (moduleCount > 0) {
				if ((formatFlags & 4) != 0) {
					moduleBank = new byte[moduleCount];
				}
				if ((formatFlags & 2) != 0) {
					moduleImageX = new byte[moduleCount];
					moduleImageY = new byte[moduleCount];
				}

				moduleWidth = new byte[moduleCount];
				moduleHeight = new byte[moduleCount];

				for (int i = 0; i < moduleCount; i++) {
					if ((formatFlags & 2) != 0) {
						moduleImageX[i] = dis.readByte();
						moduleImageY[i] = dis.readByte();
					}

					if ((formatFlags & 4) != 0) {
						moduleBank[i] = dis.readByte();
						if (moduleBank[i] > bankCount)
							bankCount = moduleBank[i];
					}

					moduleWidth[i] = dis.readByte();
					moduleHeight[i] = dis.readByte();
				}
			}

			// bankCount becomes the highest bank number plus one, which is the number of palette
			// banks.
			bankCount++;

			{
				// Entries are shared by all frames; frameModuleOffset picks each frame's slice.
				int fmCount = GameCanvas.readUnsignedShortLE(dis);
				if (fmCount > 0) {

					frameModuleIds = new short[fmCount];

					if ((formatFlags & 1024) == 0) {
						frameModuleX = new byte[fmCount];
						frameModuleY = new byte[fmCount];
					} else {
						frameModuleXShort = new short[fmCount];
						frameModuleYShort = new short[fmCount];
					}

					frameModuleFlags = new byte[fmCount];

					if ((formatFlags & 16384) != 0) {
						frameModulePalette = new byte[fmCount];
					}

					for (int i = 0; i < fmCount; i++) {
						if ((formatFlags & 512) != 0) {
							// With flag 512 ids are 16-bit, otherwise one byte.
							frameModuleIds[i] = (short) GameCanvas.readUnsignedShortLE(dis);
						} else {
							frameModuleIds[i] = (short) dis.readUnsignedByte();
						}

						if ((formatFlags & 1024) == 0) {
							frameModuleX[i] = dis.readByte();
							frameModuleY[i] = dis.readByte();
						} else {
							frameModuleXShort[i] = GameCanvas.readShortLE(dis);
							frameModuleYShort[i] = GameCanvas.readShortLE(dis);
						}

						if ((formatFlags & 16384) != 0) {
							frameModulePalette[i] = dis.readByte();
						}

						frameModuleFlags[i] = dis.readByte();
						// Bits 6-7 of the flags become bits 8-9 of the id: id 5 with flags 0x40
						// becomes 5 + 256 = 261.
						frameModuleIds[i] += (frameModuleFlags[i] & 0xc0) << 2;
					}
				}
			}

			if ((formatFlags & 32768) != 0) {
				// The count is of boxes, four bytes each, laid out like frameRects.
				collisionRects = new byte[GameCanvas.readUnsignedShortLE(dis) * 4];
				dis.read(collisionRects);
			}

			{

				int frameCount = GameCanvas.readUnsignedShortLE(dis);
				if (frameCount > 0) {

					frameModuleCount = new byte[frameCount];
					frameModuleOffset = new short[frameCount];
					if ((formatFlags & 32768) != 0) {
						// One more slot than frames for the trailing total used by getBoxCount.
						collisionOffsets = new short[frameCount + 1];
					}

					short boxTotal = 0;

					for (int i = 0; i < frameCount; i++) {
						// A frame's module count is a single byte, so at most 255 entries per
						// frame; the following byte is not used.
						frameModuleCount[i] = dis.readByte();
						dis.readByte();
						frameModuleOffset[i] = GameCanvas.readShortLE(dis);

						if ((formatFlags & 32768) != 0) {
							collisionOffsets[i] = boxTotal;
							// Box counts 2, 0, 3 give offsets 0, 2, 2 and a final total of 5.
							boxTotal += dis.readByte();
						}
					}

					if ((formatFlags & 32768) != 0) {
						collisionOffsets[collisionOffsets.length - 1] = boxTotal;
					}

					frameRects = new byte[frameCount << 2];
					dis.read(frameRects);
				}
			}

			{

				int animFrameRecordCount = GameCanvas.readUnsignedShortLE(dis);

				// Record size follows flag 262144: 5 bytes, or 7 when offsets are 16-bit.
				animFrames = new byte[animFrameRecordCount * ((formatFlags & 262144) == 0 ? 5 : 7)];

				if (animFrameRecordCount > 0)
					dis.read(animFrames);
			}

			{

				int animCount = GameCanvas.readUnsignedShortLE(dis);
				animFrameCount = new byte[animCount];
				animOffset = new short[animCount];

				if (animCount > 0) {

					for (int i = 0; i < animCount; i++) {
						// As with frames, the count is one byte and the next byte is not used;
						// animOffset indexes records in animFrames.
						animFrameCount[i] = dis.readByte();
						dis.readByte();
						animOffset[i] = GameCanvas.readShortLE(dis);
					}
				}
			}

			// A sprite with no modules still keeps its frames and animations.
			if (moduleCount <= 0) {
				System.out.println("WARNING: sprite with num modules = " + moduleCount);
				return;
			}

			// Image mode: each image is an encoded byte block, optionally followed by several
			// palettes that are patched into a copy of the bytes to build one Image per palette.
			if ((formatFlags & 536870912) != 0) {
				int imageCount = dis.readUnsignedByte();
				if (moduleImages == null)
					moduleImages = new Image[imageCount][];
				for (int i = 0; i < imageCount; i++) {

					// The length is treated as unsigned 16-bit, so up to 65535 bytes.
					byte[] data = new byte[GameCanvas.readShortLE(dis) & 0xFFFF];

					dis.read(data);

					int numPalettes = dis.readUnsignedByte();
					// No palettes means one image decoded as stored.
					if (numPalettes == 0) {
						numPalettes = 1;
						moduleImages[i] = new Image[1];
						moduleImages[i][0] = Image.createImage(data, 0, data.length);
					} else {
						if (moduleImages[i] == null)
							moduleImages[i] = new Image[numPalettes];
						// A stored count of 0 stands for 256 colors, here and in the palette
						// section below.
						int numColors = dis.readUnsignedByte();
						if (numColors == 0)
							numColors = 256;
						for (int j = 0; j < numPalettes; j++) {
							// copy this palette's chunks into the image data before decoding it
							byte[] chunk = new byte[numColors * 3 + 4];
							dis.read(chunk);
							// With 16 colors the first chunk is 52 bytes written at offset 41, and
							// the second chunk is 20 bytes written at 49 + 52 = 101; the same data
							// array is reused for every palette.
							System.arraycopy(chunk, 0, data, 8 * 5 + 1, chunk.length);
							int paletteLength = chunk.length;
							chunk = new byte[numColors + 4];
							dis.read(chunk);
							System.arraycopy(chunk, 0, data, 8 * 6 + 1 + paletteLength, chunk.length);
							// Existing images are kept, so parsing again does not replace them.
							if (moduleImages[i][j] == null)
								moduleImages[i][j] = Image.createImage(data, 0, data.length);
						}
					}
					if (numPalettes > paletteCount)
						paletteCount = numPalettes;
				}

				return;
			}

			// Without flag 16777216 there are no palettes and no module pixels.
			if ((formatFlags & 16777216) == 0)
				return;

			short paletteFormat = GameCanvas.readShortLE(dis);

			if (paletteFormat == -1)
				return;

			// Each bank is replaced below by an array sized to its own palette count; paletteCount
			// ends up as the largest count.
			palettes = new int[bankCount][16][];
			int[] bankColorCounts = new int[bankCount];

			for (int j = 0; j < bankCount; j++) {
				// Banks with no palettes get an empty array and read nothing more.
				int bankPaletteCount = dis.readUnsignedByte();
				palettes[j] = new int[bankPaletteCount][];
				if (bankPaletteCount > paletteCount)
					paletteCount = bankPaletteCount;

				if (bankPaletteCount <= 0)
					continue;
				int numColors = dis.readUnsignedByte();
				if (numColors == 0)
					numColors = 256;

				bankColorCounts[j] = numColors;
				for (int i = 0; i < bankPaletteCount; ++i) {

					palettes[j][i] = new int[numColors];

					// Format -30584 stores each color as a little-endian 32-bit value used as is.
					if (paletteFormat == -30584) {
						for (int k = 0; k < numColors; ++k) {

							int v = GameCanvas.readIntLE(dis);

							if ((v & 0xFF000000) != 0xFF000000)
								useAlpha = true;

							palettes[j][i][k] = v;
						}
					} else if (paletteFormat == 17476) {
						for (int k = 0; k < numColors; ++k) {

							// Example: 0xF80A expands to 0xFF8800AA, each 4-bit channel repeated
							// into both halves of its byte.
							int v = GameCanvas.readUnsignedShortLE(dis);

							if ((v & 0xF000) != 0xF000)
								useAlpha = true;

							// expand ARGB4444 to ARGB8888
							palettes[j][i][k] = ((v & 0xF000) << 16) | ((v & 0xF000) << 12) | ((v & 0xF00) << 12) | ((v & 0xF00) << 8) | ((v & 0xF0) << 8) | ((v & 0xF0) << 4) | ((v & 0xF) << 4) | ((v & 0xF));
						}
					}
				}
			}

			// The pixel format is only present when at least one bank has palettes; otherwise it
			// stays 0 and decodeModule writes no pixels.
			if (paletteCount > 0) {

				pixelFormat = GameCanvas.readShortLE(dis);

				// 25840 equals 0x64F0, the run-length format handled in decodeModule.
				if (pixelFormat == 25840) {

					paletteMask = new int[bankCount];
					paletteShift = new int[bankCount];

					for (int j = 0; j < bankCount; j++) {
						int maxColorIndex = bankColorCounts[j] - 1;
						paletteMask[j] = 1;
						// Counts the bits needed for the highest color index. For 16 colors,
						// maxColorIndex starts at 15 and the loop exits with shift 4 and mask 16,
						// which the decrement below turns into 15.
						for (paletteShift[j] = 0; maxColorIndex != 0; maxColorIndex >>= 1, paletteMask[j] <<= 1, ++paletteShift[j])
							;
						--paletteMask[j];
					}
				}
			}

			if (moduleCount <= 0)
				return;

			// Modules are read into separate arrays first because the total size is unknown until
			// all lengths are read.
			moduleDataOffsets = new int[moduleCount];
			byte moduleData[][] = new byte[moduleCount][];
			int size = 0;

			for (int i = 0; i < moduleCount; ++i) {

				int dataSize = GameCanvas.readUnsignedShortLE(dis);

				moduleData[i] = new byte[dataSize];
				dis.read(moduleData[i], 0, dataSize);

				// Sizes 10, 0 and 25 give offsets 0, 10, 10 and a total of 35.
				moduleDataOffsets[i] = size;
				size += dataSize;
			}

			modulePixels = new byte[size];

			for (int i = 0; i < moduleCount; ++i) {
				System.arraycopy(moduleData[i], 0, modulePixels, moduleDataOffsets[i], moduleData[i].length);
			}

		} catch (Exception e) {
			System.out.println("ASprite.Load()" + e);
		}
	}

	/**
	 * After this, decodeModule can no longer run, so only modules with built or cached images can
	 * still be painted.
	 */
	public final void releasePixelData() {
		moduleDataOffsets = null;
		modulePixels = null;
	}

	/**
	 * Clears parsed data but keeps moduleImages, palette counts and cache settings.
	 */
	public final void reset() {
		formatFlags = 0;
		moduleCount = 0;
		moduleBank = null;
		moduleImageX = null;
		moduleImageY = null;

		moduleWidth = null;
		moduleHeight = null;
		frameModuleIds = null;
		frameModuleXShort = null;
		frameModuleYShort = null;
		frameModuleX = null;
		frameModuleY = null;
		frameModuleFlags = null;
		frameModulePalette = null;

		collisionRects = null;
		frameModuleCount = null;
		frameModuleOffset = null;
		collisionOffsets = null;
		frameRects = null;

		animFrames = null;

		animFrameCount = null;
		animOffset = null;

		palettes = null;

		pixelFormat = 0;
		moduleDataOffsets = null;
		modulePixels = null;
	}

	/**
	 * Drops built images; painting then decodes modules again, which needs pixel data that has not
	 * been released.
	 */
	public final void clearImages() {
		moduleImages = null;
	}

	/**
	 * Pre-builds images for modules firstModule..lastModule under palette paletteId. A copyPalette of
	 * 0 or more first copies that palette's images, so modules outside the range reuse them.
	 */
	public final void buildModuleImages(int paletteId, int firstModule, int lastModule, int copyPalette, boolean release) {
		// Image mode already has its Images from parse.
		if ((formatFlags & 536870912) != 0)
			return;

		if (moduleCount == 0)
			return;

		// -1 or a value past the end means up to the last module.
		if (lastModule == -1 || lastModule > moduleCount - 1)
			lastModule = moduleCount - 1;

		// Sized to paletteCount, so paletteId and copyPalette must be below it.
		if (moduleImages == null)
			moduleImages = new Image[paletteCount > 0 ? paletteCount : 1][];

		if (moduleImages[paletteId] == null)
			moduleImages[paletteId] = new Image[moduleCount];

		// The copy runs before building, so modules in the range get fresh images and the rest
		// keep the copied ones.
		if (copyPalette >= 0) {
			for (int moduleID = 0; moduleID < moduleCount; moduleID++) {
				moduleImages[paletteId][moduleID] = moduleImages[copyPalette][moduleID];
			}
		}

		// decodeModule reads currentPalette, so it is switched for the loop and restored
		// afterwards.
		int oldPalId = currentPalette;
		int width = 0, height = 0;
		currentPalette = paletteId;

		for (int moduleID = firstModule; moduleID <= lastModule; moduleID++) {
			width = moduleWidth[moduleID] & 0xFF;
			height = moduleHeight[moduleID] & 0xFF;

			int[] out;

			if (width <= 0 || height <= 0)
				continue;

			if ((out = decodeModule(moduleID)) == null)
				continue;

			// Uses the unscaled module size; a null decode leaves that module's slot as it was.
			moduleImages[paletteId][moduleID] = Image.createRGBImage(out, width, height, true);
		}

		currentPalette = oldPalId;

		if (release) {
			releasePixelData();
		}
	}

	/**
	 * Byte 1 of the record, read unsigned.
	 */
	public final int getFrameDuration(int animID, int frameIndex) {
		return animFrames[(animOffset[animID] + frameIndex) * ((formatFlags & 262144) == 0 ? 5 : 7) + 1] & 0xFF;
	}

	public final int getAnimLength(int animID) {
		return animFrameCount[animID] & 0xFF;
	}

	/**
	 * Frame widths and heights double as glyph advance and line height in the text code.
	 */
	public final int getCharWidth(int frameID) {
		return frameRects[(frameID << 2) + 2] & 0xFF;
	}

	private int getCharHeight(int frameID) {
		return frameRects[(frameID << 2) + 3] & 0xFF;
	}

	/**
	 * The frame id is rebuilt from the record's low byte plus bits 6-7 of its flags byte, as in
	 * getAnimFrameId.
	 */
	public final int getFrameWidth(int animID, int frameIndex) {
		int recordIndex = animOffset[animID] + frameIndex;
		int recordOffset = recordIndex * ((formatFlags & 262144) == 0 ? 5 : 7);
		int flags = animFrames[recordOffset + ((formatFlags & 262144) == 0 ? 4 : 6)] & 0xC0;
		return getCharWidth(((animFrames[recordOffset] & 0xff) | (flags << 2)));
	}

	public final int getFrameHeight(int animID, int frameIndex) {
		int recordIndex = animOffset[animID] + frameIndex;
		int recordOffset = recordIndex * ((formatFlags & 262144) == 0 ? 5 : 7);
		int flags = animFrames[recordOffset + ((formatFlags & 262144) == 0 ? 4 : 6)] & 0xC0;
		return getCharHeight(((animFrames[recordOffset] & 0xff) | (flags << 2)));
	}

	/**
	 * For animation 2 with animOffset 3, frame index 2 is record 5, starting at byte 25 (or 35
	 * with 7-byte records).
	 */
	public final int getAnimFrameId(int animID, int frameIndex) {
		int recordIndex = animOffset[animID] + frameIndex;
		int recordOffset = recordIndex * ((formatFlags & 262144) == 0 ? 5 : 7);
		int flags = animFrames[recordOffset + ((formatFlags & 262144) == 0 ? 4 : 6)] & 0xC0;
		return (animFrames[recordOffset] & 0xff) | (flags << 2);
	}

	/**
	 * Fills box with the frame's first collision box (or its frame rectangle) as left, top, right,
	 * bottom, placed at startX, startY after the record's offset and flip.
	 */
	public final void computeAnimFrameBox(int[] box, int animID, int frameIndex, int startX, int startY, int flip, int hotX, int hotY) {
		int recordIndex = animOffset[animID] + frameIndex;
		int recordOffset = recordIndex * ((formatFlags & 262144) == 0 ? 5 : 7);
		int flags = animFrames[recordOffset + ((formatFlags & 262144) == 0 ? 4 : 6)] & 0xC0;
		int relX, relY;

		int frameID = (animFrames[recordOffset] & 0xff) | (flags << 2);

		if ((formatFlags & 262144) == 0) {
			// Flipping mirrors the record offset: it is added instead of subtracted.
			relX = (flip & 1) != 0 ? (hotX + animFrames[recordOffset + 2]) : (hotX - animFrames[recordOffset + 2]);
			relY = (flip & 2) != 0 ? (hotY + animFrames[recordOffset + 3]) : (hotY - animFrames[recordOffset + 3]);
		} else {
			relX = (flip & 1) != 0 ? (hotX + (short) ((animFrames[recordOffset + 2] & 0xFF) + ((animFrames[recordOffset + 3] & 0xFF) << 8))) : (hotX - (short) ((animFrames[recordOffset + 2] & 0xFF) + ((animFrames[recordOffset + 3] & 0xFF) << 8)));
			relY = (flip & 2) != 0 ? (hotY + (short) ((animFrames[recordOffset + 4] & 0xFF) + ((animFrames[recordOffset + 5] & 0xFF) << 8))) : (hotY - (short) ((animFrames[recordOffset + 4] & 0xFF) + ((animFrames[recordOffset + 5] & 0xFF) << 8)));
		}

		if ((formatFlags & 262144) == 0) {
			// Only the low four bits of the record flags join the flip here, whereas
			// paintAnimFrame XORs the whole byte.
			fillBoxFromCollisionBox(box, frameID, startX, startY, flip ^ (animFrames[recordOffset + 4] & 0x0F), relX, relY);
		} else {
			fillBoxFromCollisionBox(box, frameID, startX, startY, flip ^ (animFrames[recordOffset + 6] & 0x0F), relX, relY);
		}
	}

	/**
	 * Returns 0 for sprites without collision data.
	 */
	public final int getBoxCount(int frameID) {
		if ((formatFlags & 32768) != 0 && collisionOffsets != null) {
			return collisionOffsets[frameID + 1] - collisionOffsets[frameID];
		}
		return 0;
	}

	/**
	 * Fills outBox with x, y, width, height of one box; an index past the frame's boxes yields all
	 * zeros, and nothing is written when collision data or outBox is missing.
	 */
	public final void readFrameBox(int frameID, int boxIndex, int[] outBox, int flip) {
		if ((formatFlags & 32768) != 0 && collisionOffsets != null && outBox != null) {
			int first = collisionOffsets[frameID];
			int last = collisionOffsets[frameID + 1];
			int count = last - first;
			if (count > 0 && boxIndex < count) {
				int idx = (first + boxIndex) << 2;
				if (collisionRects != null) {
					outBox[0] = collisionRects[idx + 0];
					outBox[1] = collisionRects[idx + 1];
					outBox[2] = collisionRects[idx + 2] & 0xFF;
					outBox[3] = collisionRects[idx + 3] & 0xFF;
				}
				if ((flip & 1) != 0) {
					// Mirrors the box about the origin: x 2 with width 6 becomes -8.
					outBox[0] = -outBox[0] - outBox[2];
				}
				if ((flip & 2) != 0) {
					outBox[1] = -outBox[1] - outBox[3];
				}
				return;
			}
			outBox[0] = 0;
			outBox[1] = 0;
			outBox[2] = 0;
			outBox[3] = 0;
		}
	}

	/**
	 * Same computation as fillBoxFromCollisionBox, but from the frame rectangle.
	 */
	private void fillBoxFromFrameRect(int[] box, int frameID, int startX, int startY, int flip, int hotX, int hotY) {
		frameID = frameID << 2;

		byte x = frameRects[frameID++];
		byte y = frameRects[frameID++];
		int width = frameRects[frameID++] & 0xFF;
		int height = frameRects[frameID] & 0xFF;

		// When flipped, the far edge x + width becomes the near edge measured from the hot spot.
		int relX = (flip & 1) != 0 ? (hotX + (x + width)) : (hotX - x);
		int relY = (flip & 2) != 0 ? (hotY + (y + height)) : (hotY - y);

		// Sizes are shifted left by 8, so startX and startY are in units of 1/256 pixel. With
		// startX 1000, x -4, width 8 and no flip, relX is 4, giving left -24 and right 2024.
		box[0] = startX - (relX << 8);
		box[1] = startY - (relY << 8);
		box[2] = box[0] + (width << 8);
		box[3] = box[1] + (height << 8);
	}

	private void fillBoxFromCollisionBox(int[] box, int frameID, int startX, int startY, int flip, int hotX, int hotY) {
		// Frames without boxes point at the end of collisionRects, so their frame rectangle is
		// used instead.
		if (collisionRects == null || collisionOffsets[frameID] * 4 >= collisionRects.length) {
			fillBoxFromFrameRect(box, frameID, startX, startY, flip, hotX, hotY);
			return;
		}

		byte x = collisionRects[collisionOffsets[frameID] * 4];
		byte y = collisionRects[collisionOffsets[frameID] * 4 + 1];
		int width = collisionRects[collisionOffsets[frameID] * 4 + 2] & 0xFF;
		int height = collisionRects[collisionOffsets[frameID] * 4 + 3] & 0xFF;

		int relX = (flip & 1) != 0 ? (hotX + (x + width)) : (hotX - x);
		int relY = (flip & 2) != 0 ? (hotY + (y + height)) : (hotY - y);

		box[0] = startX - (relX << 8);
		box[1] = startY - (relY << 8);
		box[2] = box[0] + (width << 8);
		box[3] = box[1] + (height << 8);
	}

	/**
	 * Draws one animation frame with the frame record's offset placed relative to the hot spot
	 * hotX, hotY.
	 */
	public final void paintAnimFrame(Graphics g, int animID, int frameIndex, int positionX, int positionY, int trans, int hotX, int hotY) {
		int recordIndex, relX, relY, frameID;

		recordIndex = animOffset[animID] + frameIndex;
		int recordOffset = recordIndex * ((formatFlags & 262144) == 0 ? 5 : 7);
		int flags = animFrames[recordOffset + ((formatFlags & 262144) == 0 ? 4 : 6)] & 0xC0;

		frameID = (animFrames[recordOffset] & 0xff) | (flags << 2);
		if ((formatFlags & 262144) == 0) {
			relX = (trans & 1) != 0 ? hotX + animFrames[recordOffset + 2] : hotX - animFrames[recordOffset + 2];
			relY = (trans & 2) != 0 ? hotY + animFrames[recordOffset + 3] : hotY - animFrames[recordOffset + 3];
		} else {
			relX = (trans & 1) != 0 ? hotX + (short) ((animFrames[recordOffset + 2] & 0xFF) + ((animFrames[recordOffset + 3] & 0xFF) << 8)) : hotX - (short) ((animFrames[recordOffset + 2] & 0xFF) + ((animFrames[recordOffset + 3] & 0xFF) << 8));
			relY = (trans & 2) != 0 ? hotY + (short) ((animFrames[recordOffset + 4] & 0xFF) + ((animFrames[recordOffset + 5] & 0xFF) << 8)) : hotY - (short) ((animFrames[recordOffset + 4] & 0xFF) + ((animFrames[recordOffset + 5] & 0xFF) << 8));
		}

		if ((formatFlags & 262144) == 0) {
			// The whole flags byte is XORed in, so bits 6-7 (frame id extension) also reach
			// paintFrame's flip mask.
			paintFrame(g, frameID, positionX - relX, positionY - relY, trans ^ animFrames[recordOffset + 4]);
		} else {
			paintFrame(g, frameID, positionX - relX, positionY - relY, trans ^ animFrames[recordOffset + 6]);
		}

	}

	/**
	 * Ids past the frame table are ignored; entries paint in stored order, so later ones draw on
	 * top.
	 */
	public final void paintFrame(Graphics g, int frameID, int startX, int startY, int flip) {
		if (frameID >= frameModuleCount.length)
			return;

		int count = frameModuleCount[frameID] & 0xFF;
		for (int i = 0; i < count; i++) {
			paintFrameModule(g, frameID, i, startX, startY, flip);
		}
	}

	/**
	 * Paints entry index of a frame; offsets are subtracted from the origin when flipped.
	 */
	private void paintFrameModule(Graphics g, int frameID, int index, int startX, int startY, int flip) {
		int fmIndex = frameModuleOffset[frameID] + index;
		int relX, relY;

		if ((formatFlags & 1024) == 0) {
			relX = (flip & 1) != 0 ? startX - frameModuleX[fmIndex] : startX + frameModuleX[fmIndex];
			relY = (flip & 2) != 0 ? startY - frameModuleY[fmIndex] : startY + frameModuleY[fmIndex];
		} else {
			relX = (flip & 1) != 0 ? startX - frameModuleXShort[fmIndex] : startX + frameModuleXShort[fmIndex];
			relY = (flip & 2) != 0 ? startY - frameModuleYShort[fmIndex] : startY + frameModuleYShort[fmIndex];
		}

		int entryId = frameModuleIds[fmIndex];
		int flags = frameModuleFlags[fmIndex] & 0xFF;
		// Bits 6-7 were already added to the id during parse, so this OR leaves it unchanged.
		int m = entryId | ((flags & 0xc0) << 2);

		// The palette choice persists after painting. Bit 16 of flip blocks it, and nested frames
		// get that bit from the entry flags below, so they keep the palette already chosen.
		if ((formatFlags & 16384) != 0 && (flip & 16) == 0) {
			int palID = 0;
			if (frameModulePalette != null) {
				palID = frameModulePalette[fmIndex] & 0xFF;
			}
			setPalette(palID);
		}

		// Flag 0x10 marks the entry as a nested frame that is painted recursively with the
		// combined flip.
		if ((flags & 0x10) != 0) {
			paintFrame(g, m, relX, relY, flip ^ (flags & 0x0f) | (flags & 0xf0));
		} else {
			if (m >= moduleWidth.length) {
				System.out.println("Error, module index out of bounds");
				return;
			} else {
				// When flipped, the mirrored offset is the module's far edge, so its width or
				// height is subtracted to get the top-left corner.
				if ((flip & 1) != 0) {
					relX -= moduleWidth[m] & 0xFF;
				}
				if ((flip & 2) != 0) {
					relY -= moduleHeight[m] & 0xFF;
				}
				paintModule(g, m, relX, relY, flip ^ (flags & 0x0f) | (flags & 0xf0));
			}
		}
	}

	/**
	 * Picks one of three sources for the module: direct decode and drawRGB, an image from the
	 * shared cache, or a prebuilt or embedded Image drawn with drawRegion.
	 */
	public final void paintModule(Graphics g, int moduleID, int x, int y, int transformation) {
		if (scaled) {
			// Only the position is scaled here; the pixels are resampled inside decodeModule.
			x = scaleX(x);
			y = scaleY(y);
		}

		lastWidth = moduleWidth[moduleID] & 0xFF;
		lastHeight = moduleHeight[moduleID] & 0xFF;
		if ((lastWidth <= 0) || (lastHeight <= 0))
			return;

		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();

		int w = moduleWidth[moduleID] & 0xFF;
		int h = moduleHeight[moduleID] & 0xFF;

		// Skips modules entirely outside the clip; scaled mode skips this test.
		if (((x + w >= clipX) && (y + h >= clipY) && (x < clipX + clipWidth) && (y < clipY + clipHeight)) || scaled) {
			Image img = null;
			int m = moduleID;

			// The decode path is taken whenever no prebuilt image exists for this palette and
			// module; image mode never decodes.
			if (scaled || moduleImages == null || (((formatFlags & 536870912) == 0) && ((moduleImages.length <= currentPalette) || (moduleImages[currentPalette] == null) || (moduleImages[currentPalette][moduleID] == null)))) {
				// Without a cache the module is decoded and drawn on every call, with flips
				// applied by reordering pixels in the shared buffer.
				if (cacheIndex < 0 || scaled) {

					int width, height;

					int[] out = decodeModule(m);
					width = lastWidth;
					height = lastHeight;

					if (out == null) {
						System.out.println("DecodeImage() FAILED !");
						return;
					}

					{

						// Reverses each row in place: a row of 4 pixels swaps 0 with 3 and 1 with
						// 2.
						if ((transformation & 1) != 0) {
							int a = 0, b, temp;
							for (int i = 0; i < height; i++) {
								b = a + width - 1;
								for (int k = a; k < b; k++, b--) {
									temp = out[k];
									out[k] = out[b];
									out[b] = temp;
								}
								a += width;
							}
						}

						// Swaps rows from the top and bottom inward using one temporary row.
						if ((transformation & 2) != 0) {
							int a = 0, b = (height - 1) * width;
							int[] temp = new int[width];
							while (a < b) {
								System.arraycopy(out, a, temp, 0, width);
								System.arraycopy(out, b, out, a, width);
								System.arraycopy(temp, 0, out, b, width);
								a += width;
								b -= width;
							}
						}

						// Drawing on the screen graphics clips the rectangle to the screen by hand
						// before drawRGB.
						if (g == GameCanvas.screenGraphics) {
							int drawX = x;
							int drawY = y;
							int drawHeight = height;
							int drawWidth = width;

							if (drawX < 0) {
								drawWidth += drawX;
								drawX = 0;
							}

							if (drawY < 0) {
								drawHeight += drawY;
								drawY = 0;
							}

							// This reduces to drawWidth = 240 - drawX. For example, drawX = 200 and
							// drawWidth = 60 leave 40 columns.
							if ((drawX + drawWidth) >= GameCanvas.SCREEN_WIDTH) {
								drawWidth -= (drawX - GameCanvas.SCREEN_WIDTH) + drawWidth;
							}
							if ((drawY + drawHeight) >= GameCanvas.SCREEN_HEIGHT) {
								drawHeight -= (drawY - GameCanvas.SCREEN_HEIGHT) + drawHeight;
							}

							if (drawWidth <= 0 || drawHeight <= 0)
								return;

							// The offset skips the clipped columns and rows: x -5, y -3 and width
							// 20 start at pixel 5 + 3 * 20 = 65.
							g.drawRGB(out, (drawX - x) + (drawY - y) * width, width, drawX, drawY, drawWidth, drawHeight, useAlpha);

						} else {
							g.drawRGB(out, 0, width, x, y, width, height, useAlpha);
						}

					}
					return;
				} else {
					// The cache path draws through drawRegion with the flip, and caches pixels
					// decoded without flips.
					lastPalette = currentPalette;
					// Key = module + cacheBase + palette * moduleCount: module 3 of a sprite with
					// base 100, 20 modules and palette 2 gets 143. Keys are stored as shorts, so
					// they must stay below 32768.
					int imgKey = m + cacheBase + lastPalette * moduleCount;

					if (cacheImages[cacheIndex][imgKey] == null) {

						// The cursor slot names the key to evict; its image is dropped before the
						// new key takes the slot, and the cursor advances modulo cacheSlots.
						int slot = cacheCursor[cacheIndex];
						short oldKey;

						// evict the image that used this slot before
						if ((oldKey = cacheKeys[cacheIndex][slot]) >= 0) {
							cacheImages[cacheIndex][oldKey] = null;
						}
						cacheKeys[cacheIndex][slot] = (short) imgKey;
						cacheCursor[cacheIndex] = (cacheCursor[cacheIndex] + 1) % cacheSlots[cacheIndex];

						int[] out = decodeModule(m);
						if (out == null) {
							System.out.println("DecodeImage() FAILED !");
							return;
						}

						cacheImages[cacheIndex][imgKey] = Image.createRGBImage(out, lastWidth, lastHeight, true);
					}
					img = cacheImages[cacheIndex][imgKey];
				}
			} else {
				if ((formatFlags & 536870912) != 0) {
					// With banks the image is chosen by the module's bank; a palette past that
					// image's count resets currentPalette to 0, and this reset persists.
					if ((formatFlags & 4) != 0)
						img = moduleImages[moduleBank[m]][currentPalette >= moduleImages[moduleBank[m]].length ? (currentPalette = 0) : currentPalette];
					else
						img = moduleImages[0][currentPalette];
				} else {
					if (moduleImages[currentPalette] != null)
						img = moduleImages[currentPalette][m];
				}
			}

			if (img == null)
				return;

			int regionX = 0;
			int regionY = 0;
			int regionWidth = lastWidth;
			int regionHeight = lastHeight;

			// In image mode the module is a sub-rectangle at its stored origin; otherwise the
			// whole Image is drawn.
			if ((formatFlags & 536870912) != 0) {
				regionX = moduleImageX[m] & 0xFF;
				regionY = moduleImageY[m] & 0xFF;
			} else {
				regionWidth = img.getWidth();
				regionHeight = img.getHeight();
			}

			// Maps the flip bits to MIDP sprite transforms: x mirror becomes 2 (TRANS_MIRROR), y
			// mirror 1 (TRANS_MIRROR_ROT180) and both 3 (TRANS_ROT180).
			if ((transformation & 1) != 0) {
				if ((transformation & 2) != 0) {
					transformation = 3;
				} else {
					transformation = 2;
				}
			} else {
				if ((transformation & 2) != 0) {
					transformation = 1;
				} else {
					transformation = 0;
				}
			}

			g.drawRegion(img, regionX, regionY, regionWidth, regionHeight, transformation, x, y, 0);
		}
	}

	/**
	 * Expands one module through the current palette (or the bank's palette) into tempBuffer, or
	 * scaledBuffer when scaled, and sets lastWidth and lastHeight; it returns null when no palette
	 * or size fits.
	 */
	private int[] decodeModule(int moduleID) {
		int[] out = Sprite.tempBuffer;

		int[] palette = null;

		// A palette number past a bank's count falls back to that bank's palette 0.
		if ((formatFlags & 4) != 0) {

			lastPalette = currentPalette;

			if (palettes == null)
				return null;

			palette = currentPalette >= palettes[moduleBank[moduleID]].length ? palettes[moduleBank[moduleID]][0] : palettes[moduleBank[moduleID]][currentPalette];
		} else {
			lastPalette = currentPalette;

			palette = palettes[0][currentPalette];
		}

		if (palette == null) {
			System.out.println("DecodeImage() FAILED !");
			return null;
		}

		lastWidth = moduleWidth[moduleID] & 0xFF;
		lastHeight = moduleHeight[moduleID] & 0xFF;

		// Checks the unscaled size only.
		if (lastWidth * lastHeight > Sprite.tempBuffer.length) {
			System.out.println("ERROR: sizeX x sizeY > temp.length (" + lastWidth + " x " + lastHeight + " = " + (lastWidth * lastHeight) + " > " + Sprite.tempBuffer.length + ") !!!");
			return null;
		}

		byte[] pixels = modulePixels;
		int pixelsOffset = moduleDataOffsets[moduleID];
		int outPos = 0;
		int numPixels = lastWidth * lastHeight;

		if (pixelFormat == 0x64F0) {
			// run-length: low bits select the color, high bits the repeat count
			while (outPos < numPixels) {
				int c = pixels[pixelsOffset++] & 0xFF;

				int color, repeats;

				if ((formatFlags & 4) != 0) {
					color = palette[c & paletteMask[moduleBank[moduleID]]];
					repeats = c >> paletteShift[moduleBank[moduleID]];
				} else {
					color = palette[c & paletteMask[0]];
					repeats = c >> paletteShift[0];
				}

				// The count is the stored value plus one: with shift 4 and mask 15, byte 0x35
				// writes color 5 four times.
				while ((repeats--) >= 0) {
					out[outPos++] = color;
				}
			}
		} else if (pixelFormat == 0x27F1) {
			// A byte above 0x7F starts a run of (byte - 0x80) copies of the next byte's color, so
			// 0x83 0x07 writes color 7 three times; smaller bytes are one literal index.
			while (outPos < numPixels) {
				int c = pixels[pixelsOffset++] & 0xFF;

				if (c > 0x7F) {
					int color = palette[pixels[pixelsOffset++] & 0xFF];
					c -= 0x80;
					while (c-- > 0) {
						out[outPos++] = color;
					}
				} else {
					out[outPos++] = palette[c];
				}

			}
		} else if (pixelFormat == 0x56F2) {
			// Reversed roles: a byte above 0x7F is followed by that many minus 0x80 literal
			// indices, and a smaller byte repeats the next index that many times.
			while (outPos < numPixels) {
				int c = pixels[pixelsOffset++] & 0xFF;

				if (c > 0x7F) {
					c -= 0x80;
					while (c-- > 0) {
						out[outPos++] = palette[pixels[pixelsOffset++] & 0xFF];
					}
				} else {
					int color = palette[pixels[pixelsOffset++] & 0xFF];
					while (c-- > 0) {
						out[outPos++] = color;
					}
				}

			}
		} else if (pixelFormat == 0x1600) {
			// Two 4-bit indices per byte, high nibble first; pixels are written in pairs.
			while (outPos < numPixels) {

				out[outPos++] = palette[(pixels[pixelsOffset] >> 4) & 0x0F];
				out[outPos++] = palette[pixels[pixelsOffset] & 0x0F];
				pixelsOffset++;
			}
		} else if (pixelFormat == 0x0400) {
			// Four 2-bit indices per byte, highest bits first.
			while (outPos < numPixels) {

				out[outPos++] = palette[(pixels[pixelsOffset] >> 6) & 0x03];
				out[outPos++] = palette[(pixels[pixelsOffset] >> 4) & 0x03];
				out[outPos++] = palette[(pixels[pixelsOffset] >> 2) & 0x03];
				out[outPos++] = palette[pixels[pixelsOffset] & 0x03];
				pixelsOffset++;
			}
		} else if (pixelFormat == 0x0200) {
			// Eight 1-bit indices per byte, most significant bit first.
			while (outPos < numPixels) {

				out[outPos++] = palette[(pixels[pixelsOffset] >> 7) & 0x01];
				out[outPos++] = palette[(pixels[pixelsOffset] >> 6) & 0x01];
				out[outPos++] = palette[(pixels[pixelsOffset] >> 5) & 0x01];
				out[outPos++] = palette[(pixels[pixelsOffset] >> 4) & 0x01];
				out[outPos++] = palette[(pixels[pixelsOffset] >> 3) & 0x01];
				out[outPos++] = palette[(pixels[pixelsOffset] >> 2) & 0x01];
				out[outPos++] = palette[(pixels[pixelsOffset] >> 1) & 0x01];
				out[outPos++] = palette[pixels[pixelsOffset] & 0x01];
				pixelsOffset++;
			}
		} else if (pixelFormat == 0x5602) {
			// One index byte per pixel.
			while (outPos < numPixels) {

				out[outPos++] = palette[pixels[pixelsOffset++] & 0xFF];
			}
		}

		// Width is rounded and height rounded up, so neighbouring scaled modules leave no gaps;
		// lastWidth and lastHeight then hold the scaled size.
		if (scaled) {
			int w = scaleXRound(lastWidth);
			int h = scaleYCeil(lastHeight);
			lastWidth = w;
			lastHeight = h;

			out = resampleInts(out, moduleWidth[moduleID] & 0xFF, moduleHeight[moduleID] & 0xFF, w, h);
		}

		return out;
	}

	/**
	 * Negative ids leave the palette unchanged.
	 */
	public final void setPalette(int paletteID) {
		if (paletteID < 0)
			return;

		currentPalette = paletteID;
	}

	/**
	 * Call after every sprite that uses this cache has called reserveCache, since the image table
	 * is sized to the reserved total. A negative nSlots gives every key its own slot, so nothing
	 * is ever evicted.
	 */
	public static void initCache(int cacheId, int nSlots) {
		if (nSlots < 0)
			nSlots = cacheSize[cacheId];
		cacheSlots[cacheId] = nSlots;
		cacheKeys[cacheId] = new short[nSlots];
		for (int i = 0; i < cacheKeys[cacheId].length; i++)
			cacheKeys[cacheId][i] = -1;
		cacheImages[cacheId] = new Image[cacheSize[cacheId]];
	}

	/**
	 * Resets the reserved total, so sprites must call reserveCache again before a new initCache.
	 */
	public static void releaseCache(int cacheId) {
		cacheKeys[cacheId] = null;
		cacheCursor[cacheId] = 0;
		cacheSlots[cacheId] = 0;
		cacheImages[cacheId] = null;
		cacheSize[cacheId] = 0;
	}

	/**
	 * Claims paletteCount * moduleCount consecutive keys: with 20 modules, 3 palettes and a prior
	 * total of 100, this sprite uses keys 100-159.
	 */
	public final void reserveCache(int cacheId) {
		cacheBase = cacheSize[cacheId];
		cacheSize[cacheId] += paletteCount * moduleCount;
		cacheIndex = cacheId;
	}

	/**
	 * Measures the string into the static textWidth and textHeight without drawing.
	 */
	public final void layoutText(String s) {
		textWidth = 0;
		textHeight = moduleHeight[0] & 0xFF;
		int width = 0;

		// A negative start means from 0.
		int start = textStartIndex >= 0 ? textStartIndex : 0;
		int end = textEndIndex <= 0 ? s.length() : textEndIndex;
		int glyph;

		for (int i = start; i < end; i++) {

			char c = s.charAt(i);
			if (c == ' ') {
				// Byte 130 is (32 << 2) + 2, the width of the frame for the space character; 131
				// is that frame's height.
				width += frameRects[130] & 0xFF;
				continue;
			}
			if (c == '\n' || c == '^') {
				if (width > textWidth)
					textWidth = width;
				width = 0;
				// The first line's height is module 0's height; each further line adds lineSpacing
				// plus the space frame's height.
				textHeight += lineSpacing + (frameRects[131] & 0xFF);
				continue;
			}
			if (c < 32) {
				// Code 1 skips the next character; code 2 uses the next character's code as the
				// glyph; other codes below 32 take no width.
				if (c == 1) {
					i++;
					continue;
				}
				if (c != 2)
					continue;
				// the next character is a raw glyph index
				i++;
				glyph = s.charAt(i);
			} else if (c >= 0x410 && c <= 0x44f) {
				// Cyrillic letters map to glyphs 256-287, upper and lower case sharing one glyph:
				// both 0x411 and 0x431 give 257.
				glyph = c >= 0x430 ? 256 + c - 1072 : 256 + c - 1040;
			} else if (c > 255) {
				// Other characters above 255 use their index in the first table as the glyph, or
				// their index in the second plus 0x127; characters in neither use glyph 0.
				if ((glyph = "\u011e\u015e\u0130\u0104\u0118\u015a\u0106\u0179\u017b\u0141\u0143\u011f\u015f\u0131\u0105\u0119\u015b\u0107\u017a\u017c\u0142\u0144".indexOf(c)) < 0
						&& (glyph = "\u010c\u010e\u010d\u010f\u011a\u0147\u011b\u0148\u0158\u0160\u0164\u0159\u0161\u0165\u016e\u017d\u016f\u017e".indexOf(c)) >= 0) {
					glyph += 0x127;
				}
				if (glyph < 0)
					glyph = 0;
			} else {
				glyph = c & 0xFF;
			}
			width += frameRects[(glyph << 2) + 2] & 0xFF;
		}

		if (width > textWidth)
			textWidth = width;

	}

	/**
	 * Runs the full drawText path from y 0, including painting glyphs at x 480 on the screen
	 * graphics and setting palette 0, and keeps the high half, the height of all wrapped lines.
	 */
	public final int measureTextHeight(String s, int width) {
		return drawText(s, 480, 0, width, Graphics.LEFT, false, 0) >> 16;
	}

	/**
	 * Draws s word-wrapped to width w starting at x, y; '^' breaks a line, '|' plus a digit
	 * switches palette and '$' is skipped. Paged mode continues from GameCanvas.textStart.
	 */
	public final int drawText(String s, int x, int y, int w, int align, boolean paged, int palID) {

		setPalette(palID);

		if (s == null)
			return y;

		int length = s.length();

		int pos = 0, c, glyph;

		int start = 0;

		if (paged) {
			pos = GameCanvas.textStart;

			start = GameCanvas.textStart;
		}

		// Each line advances by glyph 0's height plus 2 pixels.
		GameCanvas.lineHeight = getCharHeight(0);
		int height = GameCanvas.lineHeight + 1 + 1;
		int maxStringWidth = 0, stringWidth;
		int linesDrawn = 0;

		while (start < length) {

			stringWidth = 0;
			// breakPos and breakWidth remember the last point where the line may end; with none,
			// the line ends where it overflows.
			int breakPos = pos + 1;
			int breakWidth = 0;

			// measure one line, remembering the last place it may be broken
			while (pos < length) {
				c = s.charAt(pos);

				if (c == '^') {
					pos++;
					break;
				}
				// The palette code's digit is skipped with the bar and takes no width.
				if (c == '|') {
					pos += 2;
					continue;
				}
				if (c == '$') {
					pos++;
					continue;
				}

				if (c >= 0x410 && c <= 0x44f) {
					glyph = c >= 0x430 ? 256 + c - 1072 : 256 + c - 1040;
				} else if (c > 255) {
					if ((glyph = "\u011e\u015e\u0130\u0104\u0118\u015a\u0106\u0179\u017b\u0141\u0143\u011f\u015f\u0131\u0105\u0119\u015b\u0107\u017a\u017c\u0142\u0144".indexOf(c)) < 0
							&& (glyph = "\u010c\u010e\u010d\u010f\u011a\u0147\u011b\u0148\u0158\u0160\u0164\u0159\u0161\u0165\u016e\u017d\u016f\u017e".indexOf(c)) >= 0) {
						glyph += 0x127;
					}
					if (glyph < 0)
						glyph = 0;
				} else {
					glyph = c & 0xFF;
				}

				// A character that still fits is accepted and may become a break point.
				if ((stringWidth += getCharWidth(glyph)) <= w) {
					// Spaces are break points unless followed by '!' or '?', and the trailing
					// space's width is left out; '.' breaks after itself.
					if (glyph == 32 && pos < (s.length() - 1) && s.charAt(pos + 1) != 33 && s.charAt(pos + 1) != 63) {
						breakPos = pos;
						breakWidth = stringWidth - (frameRects[130] & 0xFF);
					} else if (glyph == 46) {
						breakPos = pos;
						breakWidth = stringWidth;
					}
					pos++;
					continue;
				}

				// Past the width, the overflowing character stays on the line unless an earlier
				// break point exists, in which case the line ends at that point.
				if (pos > 0)
					pos++;

				if (breakWidth > 0) {
					stringWidth = breakWidth;
					pos = breakPos + 1;
				}
				break;
			}

			// Lines outside the screen band are measured but not drawn, so palette codes on those
			// lines are not applied.
			if (y >= -height && y <= GameCanvas.SCREEN_HEIGHT + height) {
				int xcursor = x;

				// With w 100 and a 60-pixel line, right alignment shifts by 40 and centering by
				// 20.
				if (align == Graphics.RIGHT) {
					xcursor += w - stringWidth;
				} else if (align == Graphics.HCENTER) {
					xcursor += (w - stringWidth) / 2;
				}

				for (int i2 = start; i2 < pos && (c = s.charAt(i2)) != '^'; ++i2) {

					if (c == '|') {

						// The digit after '|' selects the palette: "|2" selects palette 2.
						setPalette(s.charAt(i2 + 1) - 48);
						++i2;
						continue;
					} else if (c == '$') {

						continue;
					} else if (c == ' ') {
						xcursor += frameRects[130] & 0xFF;
						continue;
					}

					if (c >= 0x410 && c <= 0x44f) {
						glyph = c >= 0x430 ? 256 + c - 1072 : 256 + c - 1040;
					} else if (c > 255) {
						if ((glyph = "\u011e\u015e\u0130\u0104\u0118\u015a\u0106\u0179\u017b\u0141\u0143\u011f\u015f\u0131\u0105\u0119\u015b\u0107\u017a\u017c\u0142\u0144".indexOf(c)) < 0
								&& (glyph = "\u010c\u010e\u010d\u010f\u011a\u0147\u011b\u0148\u0158\u0160\u0164\u0159\u0161\u0165\u016e\u017d\u016f\u017e".indexOf(c)) >= 0) {
							glyph += 0x127;
						}
						if (glyph < 0)
							glyph = 0;
					} else {
						glyph = c & 0xFF;
					}

					// Glyphs left of x 0 or on rows above y 0 are skipped but still advance the
					// cursor.
					if (y < 0)
						continue;

					if (xcursor >= 0)
						paintFrame(GameCanvas.screenGraphics, glyph, xcursor, y, 0);
					xcursor += getCharWidth(glyph);
				}
			}
			start = pos;
			y += height;
			maxStringWidth = maxStringWidth < stringWidth ? stringWidth : maxStringWidth;
			// Paged output stops after four lines or at the end of the text.
			if (paged) {
				linesDrawn++;
				if (start >= length) {
					GameCanvas.textEnd = pos;
					GameCanvas.textFinished = true;
				}
				// In paged mode, stops after four lines. textEnd then records where the next
				// page starts; textFinished is set above once the text's last line is drawn.
				if (linesDrawn == 4) {
					GameCanvas.textEnd = pos;
					return y;
				}
			}
		}
		// Packs the result as (x + widest line) in the low 16 bits and the y after the last line
		// in the high 16 bits. measureTextHeight reads the high half; with paged set, the early
		// return gives plain y instead.
		return x + maxStringWidth | (y << 16);
	}

	/**
	 * Nearest-neighbour resampling into the shared scaledBuffer, so dstWidth * dstHeight must fit in
	 * 30000. With srcWidth 10 and dstWidth 15, destination x 7 reads source x 4.
	 */
	private static int[] resampleInts(int[] src, int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
		int syf, rawSrc;

		int dstY = 0;

		for (int y = 0; y < dstHeight; ++y, ++dstY) {
			// Rows map the same way as columns: with source height 10 and target 15, target row 14
			// reads source row 9.
			syf = y * srcHeight / dstHeight;
			int srcY = (rawSrc = syf) < 0 ? 0 : rawSrc;
			int srcRowOffset = srcY * srcWidth;
			syf = 0;
			while (syf < dstWidth) {
				rawSrc = syf * srcWidth / dstWidth;
				int srcX = rawSrc < 0 ? 0 : rawSrc;
				Sprite.scaledBuffer[syf + dstY * dstWidth] = src[srcX + srcRowOffset];
				++syf;
			}
		}

		return Sprite.scaledBuffer;
	}

	/**
	 * Floors; scaleSourceWidth and scaleSourceHeight must be nonzero when scaled is set.
	 */
	private int scaleX(int x) {
		return (x * scaleTargetWidth) / scaleSourceWidth;
	}

	/**
	 * Rounds and never returns 0: width 7 from 240 to 320 gives (2240 + 120) / 240 = 9.
	 */
	private int scaleXRound(int x) {
		return Math.max(1, ((x * scaleTargetWidth) + (scaleSourceWidth / 2)) / scaleSourceWidth);
	}

	private int scaleY(int y) {
		return (y * scaleTargetHeight) / scaleSourceHeight;
	}

	/**
	 * Rounds up: height 7 with the same ratio gives (2240 + 239) / 240 = 10.
	 */
	private int scaleYCeil(int y) {
		return Math.max(1, ((y * scaleTargetHeight) + (scaleSourceHeight - 1)) / scaleSourceHeight);
	}

	/**
	 * Every bank must have palette palID.
	 */
	public final void setAlpha(int palID, int alpha) {
		alpha = alpha & 0xFF;

		for (int bank = 0; bank < palettes.length; bank++) {
			for (int i = 0; i < palettes[bank][palID].length; i++) {
				// Skips RGB 0xFF00FF and colors with alpha 0; alpha 128 turns 0xFF336699 into
				// 0x80336699.
				if ((palettes[bank][palID][i] & 0x00FFFFFF) != 0x00FF00FF && (palettes[bank][palID][i] >> 24) != 0) {
					palettes[bank][palID][i] = ((alpha & 0xFF) << 24) | (palettes[bank][palID][i] & 0x00FFFFFF);
				}
			}
		}
	}

	/**
	 * Applies blendPalette to each palette index from 1 up to the largest palette count of any
	 * bank, with palette 0 as base.
	 */
	public static void generateShades(Sprite spr) {
		int maxPalettes = 0;

		for (int bank = 0; bank < spr.palettes.length; bank++) {
			if (maxPalettes < spr.palettes[bank].length) {
				maxPalettes = spr.palettes[bank].length;
			}
		}

		for (int i = 1; i < maxPalettes; i++) {
			blendPalette(spr, 0, i);
		}
	}

	/**
	 * Ignores RGB 0xFF00FF and colors with alpha 0; every other entry must have equal red, green
	 * and blue.
	 */
	private static boolean isGrayscale(int[] palette) {
		for (int i = 0; i < palette.length; i++) {
			if ((palette[i] & 0x00FFFFFF) != 0x00FF00FF && ((palette[i] >> 24) & 0xFF) != 0) {
				int r = (palette[i] >> 16) & 0xFF;
				int g = (palette[i] >> 8) & 0xFF;
				int b = palette[i] & 0xFF;
				if (r != g || r != b) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Replaces a grayscale shade palette with the base colors, each taking its alpha from the
	 * shade's gray level; the shade palette must be at least as long as the base one.
	 */
	private static void blendPalette(Sprite spr, int basePalette, int shadePalette) {
		spr.useAlpha = true;

		int[] temp;

		for (int bank = 0; bank < spr.palettes.length; bank++) {
			if (basePalette < spr.palettes[bank].length && shadePalette < spr.palettes[bank].length) {
				if (isGrayscale(spr.palettes[bank][shadePalette])) {
					temp = new int[spr.palettes[bank][basePalette].length];
					for (int i = 0; i < spr.palettes[bank][basePalette].length; i++) {
						if (((spr.palettes[bank][basePalette][i] >> 24) & 0xFF) != 0) {
							// The alpha is 255 minus the shade's blue byte, so gray 0x40 yields
							// alpha 0xBF; base colors with alpha 0 are copied unchanged.
							temp[i] = (((255 - (spr.palettes[bank][shadePalette][i] & 0xFF)) << 24) & 0xFF000000) | (spr.palettes[bank][basePalette][i] & 0x00FFFFFF);
						} else {
							temp[i] = spr.palettes[bank][basePalette][i];
						}
					}
					spr.palettes[bank][shadePalette] = temp;
				}
			}
		}
	}
}
