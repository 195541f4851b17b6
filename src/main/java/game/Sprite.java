/*
 * Loads images from ScriptVm data chunks into a fixed cache of 32 Sprite objects and draws them as
 * 16-bit pixel arrays through DirectGraphics. frameIndex maps an asset id to its cache slot, with
 * -1 meaning not loaded. The entries after an id hold its chunk number, and the byte offset and
 * byte length of a shared palette. The loaders read palette indices and convert them to colours
 * through tempShorts, so pixels holds colours, not indices. Loading an id that is already loaded
 * returns the cached sprite, and releaseFrame frees the slot and marks the id unloaded again.
 */
package game;

import javax.microedition.lcdui.Image;

public class Sprite {

    public static Sprite[] cache;

    /**
     * Count of occupied slots, raised in findFreeSlot and lowered in freeSlot.
     */
    public static int cacheCount;

    /**
     * releaseAll frees only the slots from this index up, so lower slots stay loaded.
     */
    public static int releaseStart;

    public static Sprite[] pool;

    public static short[] frameIndex;

    /**
     * Asset id held by this slot; 0 or less means the slot is free.
     */
    public int cacheKey;

    public Image image;

    public Image alphaImage;

    public boolean hasAlpha;

    public int width;

    public int height;

    public byte[][] frameData;

    public short[] pixels;

    /**
     * Start of each frame within pixels, stored as an unsigned 16-bit value and read back with &
     * 0xffff.
     */
    public short[] frameOffsets;

    public int columns;

    public int rows;

    public int cellWidth;

    public int cellHeight;

    // Palette of the sprite being loaded.
    public static short[] tempShorts;

    /**
     * Staging buffer for one frame in drawFlipped; it holds 4096 pixels, for example 64x64.
     */
    public static short[] tempPixels;

    static {
        cache = new Sprite[32];
        cacheCount = 0;
        pool = new Sprite[8];
        for (int i = 0; i < 32; ++i) {
            cache[i] = new Sprite();
        }

        tempShorts = new short[256];
        tempPixels = new short[4096];
    }

    /**
     * Returns the lowest slot whose cacheKey is 0 or less. When all 32 slots hold sprites, the
     * game shuts down.
     */
    private static int findFreeSlot() {
        int slot;
        for (slot = 0; slot < 32 && cache[slot].cacheKey > 0; ++slot) {
        }

        if (slot == 32) {
            GameCanvas.shutdown();
        }

        ++cacheCount;
        return slot;
    }

    /**
     * Chunk layout: width, height, palette size, a short that is not used, the palette colours,
     * then one index byte per pixel in row order. Example: a 16x8 sprite reads 128 index bytes.
     */
    public static Sprite loadPalettedFrame(int id) {
        if (frameIndex[id] == -1) {
            int slot = findFreeSlot();
            Sprite sprite = cache[slot];
            frameIndex[id] = (short) slot;
            short chunk = frameIndex[id + 1];
            boolean sharedPalette = loadPalette(id + 3);
            ScriptVm.openChunk(chunk);

            int spriteWidth = ScriptVm.readUnsignedShort();
            int spriteHeight = ScriptVm.readUnsignedShort();
            int paletteSize = ScriptVm.readUnsignedShort();
            ScriptVm.readUnsignedShort();
            int count = spriteWidth * spriteHeight;
            sprite.width = spriteWidth;
            sprite.height = spriteHeight;
            sprite.pixels = new short[count];
            sprite.cacheKey = id;
            // When a shared palette is already in tempShorts, it is used and the chunk's own copy
            // is skipped.
            if (sharedPalette) {
                ScriptVm.skipBytes(paletteSize * 2);
            } else {
                for (int i = 0; i < paletteSize; ++i) {
                    tempShorts[i] = ScriptVm.readShort();
                }
            }

            // A first pixel with palette index 0 marks the sprite as transparent.
            int first = ScriptVm.readUnsignedByte();
            // Colour 0 is forced to 0, so every index-0 pixel of this sprite has zero alpha in the
            // 4444 ARGB format.
            if (first == 0) {
                sprite.hasAlpha = true;
                tempShorts[0] = 0;
            } else {
                sprite.hasAlpha = false;
            }
            sprite.pixels[0] = tempShorts[first];

            // The first pixel is already stored, so the loop reads the remaining count-1 bytes
            // into positions 1 onward.
            --count;
            int pos = 1;
            while (count-- > 0) {
                sprite.pixels[pos++] = tempShorts[ScriptVm.readUnsignedByte()];
            }

            ScriptVm.closeStream();
            return sprite;
        } else {
            return getFrame(id);
        }
    }

    // Loads a shared palette into tempShorts when the entry defines one.
    private static boolean loadPalette(int entry) {
        // A negative offset means there is no shared palette. Otherwise the palette sits at that
        // byte offset in chunk 0, and the next entry gives its length in bytes, so 512 bytes load
        // 256 colours, which fills tempShorts.
        short offset = frameIndex[entry];
        if (offset < 0) {
            return false;
        } else {
            ScriptVm.openChunk(0);
            ScriptVm.skipBytes(offset);
            int count = frameIndex[entry + 1] / 2;

            for (int i = 0; i < count; ++i) {
                tempShorts[i] = ScriptVm.readShort();
            }

            ScriptVm.closeStream();
            return true;
        }
    }

    /**
     * Chunk layout: five ints, among them the palette size and the start and end offsets of the
     * frame table; then the palette, one 8-byte header per frame, and all frames' index bytes back
     * to back. Example: offsets 40 and 56 give two frames, and frames of 10x12 and 8x8 get pixel
     * offsets 0 and 120, 184 pixels in all.
     */
    public static Sprite loadFrameTable(int id) {
        if (frameIndex[id] == -1) {
            int slot = findFreeSlot();
            Sprite sprite = cache[slot];
            frameIndex[id] = (short) slot;
            sprite.cacheKey = id;
            sprite.pixels = null;
            sprite.image = null;
            sprite.frameData = null;
            sprite.frameOffsets = null;
            boolean sharedPalette = loadPalette(id + 3);
            ScriptVm.openChunk(frameIndex[id + 1]);
            int paletteSize = ScriptVm.readInt();
            ScriptVm.readInt();
            int tableStart = ScriptVm.readInt();
            int tableEnd = ScriptVm.readInt();
            ScriptVm.readInt();
            int frameCount = (tableEnd - tableStart) / 8;
            if (sharedPalette) {
                ScriptVm.skipBytes(paletteSize * 2);
            } else {
                for (int i = 0; i < paletteSize; ++i) {
                    tempShorts[i] = ScriptVm.readShort();
                }
            }

            // Here index 0 is transparent in every sprite, whatever its first pixel is.
            tempShorts[0] = 0;
            sprite.frameData = new byte[frameCount][8];
            sprite.frameOffsets = new short[frameCount];
            int total = 0;

            for (int i = 0; i < frameCount; ++i) {
                ScriptVm.readFully(sprite.frameData[i]);
                sprite.frameOffsets[i] = (short) (total & 0xffff);
                total += (sprite.frameData[i][2] & 255) * (sprite.frameData[i][3] & 255);
            }

            sprite.pixels = new short[total];

            for (int i = 0; i < total; ++i) {
                sprite.pixels[i] = tempShorts[ScriptVm.readUnsignedByte()];
            }

            ScriptVm.closeStream();
            return sprite;
        } else {
            return getFrame(id);
        }
    }

    /**
     * Only valid for a loaded id; a -1 entry makes the array access throw.
     */
    public static Sprite getFrame(int id) {
        return cache[frameIndex[id]];
    }

    /**
     * Also drops TileLayer.backImage, then requests a single collection.
     */
    public static void releaseAll() {
        for (int i = releaseStart; i < 32; ++i) {
            cache[i].release();
        }

        TileLayer.backImage = null;
        GameCanvas.collectGarbage();
    }

    /**
     * Ids of 0 or less and ids that are not loaded are ignored, so a second release of the same id
     * has no effect.
     */
    public static void releaseFrame(int id) {
        if (id > 0) {
            short slot = frameIndex[id];
            if (slot >= 0 && cache[slot].cacheKey > 0) {
                freeSlot(slot);
                GameCanvas.collectGarbage();
            }
        }
    }

    public void release() {
        releaseFrame(this.cacheKey);
    }

    /**
     * Sets the id's frameIndex entry back to -1, so the next load reads the chunk again, and drops
     * every array so its memory can be collected.
     */
    private static void freeSlot(int slot) {
        Sprite sprite = cache[slot];
        int key = cache[slot].cacheKey;
        frameIndex[key] = -1;
        sprite.cacheKey = 0;
        sprite.pixels = null;
        sprite.image = null;
        sprite.frameData = null;
        sprite.frameOffsets = null;
        sprite.alphaImage = null;
        --cacheCount;
    }

    /**
     * Splits the image into equal cells by integer division. Example: a width of 50 split into 4
     * columns gives 12-pixel cells and leaves the last 2 pixel columns out.
     */
    public void setGrid(int columns, int rows) {
        this.columns = columns;
        this.rows = rows;
        cellWidth = width / columns;
        cellHeight = height / rows;
    }

    /**
     * Anchor bit 4 centres horizontally and bit 1 right-aligns; bit 8 centres vertically and bit 2
     * bottom-aligns. Each of these also applies the frame's offset bytes, and the x offset changes
     * sign when flip is set. Example: bottom alignment with a height of 10 and a y offset of -3
     * moves y up by 13. Frames entirely outside the 128x128 screen are skipped. The others are
     * copied to tempPixels and drawn from there, with 8192 as the horizontal flip flag.
     */
    public void drawFlipped(int frame, int x, int y, boolean flip, int anchor) {
        byte[] data = frameData[frame];
        int frameWidth = data[2] & 0xff;
        int frameHeight = data[3] & 0xff;
        int offsetX = flip ? (int) data[0] : -data[0];
        if ((anchor & 4) != 0) {
            x -= frameWidth / 2 + offsetX;
        } else if ((anchor & 1) != 0) {
            x -= frameWidth + offsetX;
        }

        if ((anchor & 8) != 0) {
            y += data[1] - frameHeight / 2;
        } else if ((anchor & 2) != 0) {
            y += data[1] - frameHeight;
        }

        if (x < 128 && x + frameWidth > 0 && y < 128 && y + frameHeight > 0) {
            System.arraycopy(pixels, frameOffsets[frame] & 0xffff, tempPixels, 0, frameWidth * frameHeight);
            GameCanvas.directGraphics.drawPixels(tempPixels, true, 0, frameWidth, x, y, frameWidth, frameHeight, flip ? 8192 : 0, 4444);
        }
    }

    /**
     * Cells are numbered row by row. Example: in a 48-wide image with 4 columns of 12x10 cells,
     * cell 5 is in row 1, column 1, and starts at 1*10*48 + 1*12 = 492.
     */
    public void drawCell(int cell, int x, int y) {
        ScriptVm.directGraphics.drawPixels(pixels, hasAlpha, cell / columns * cellHeight * width + cell % columns * cellWidth, width, x, y, cellWidth, cellHeight, 0, 4444);
    }

    /**
     * Does not clip; the source coordinates index straight into pixels, whose rows are width
     * apart.
     */
    public void drawRegion(int x, int y, int srcX, int srcY, int regionWidth, int regionHeight) {
        GameCanvas.directGraphics.drawPixels(pixels, hasAlpha, srcY * width + srcX, width, x, y, regionWidth, regionHeight, 0, 4444);
    }

    public void drawAt(int x, int y) {
        GameCanvas.directGraphics.drawPixels(pixels, hasAlpha, 0, width, x, y, width, height, 0, 4444);
    }

    /**
     * Uses the same anchor bits as drawFlipped, but checks right-alignment before centring and
     * applies no frame offsets.
     */
    public void drawClipped(int x, int y, int srcX, int srcY, int regionWidth, int regionHeight, int anchor) {
        if ((anchor & 1) != 0) {
            x -= regionWidth;
        } else if ((anchor & 4) != 0) {
            x -= regionWidth / 2;
        }

        if ((anchor & 2) != 0) {
            y -= regionHeight;
        } else if ((anchor & 8) != 0) {
            y -= regionHeight / 2;
        }

        if (x < 128 && x + regionWidth > 0 && y < 128 && y + regionHeight > 0) {
            drawRegion(x, y, srcX, srcY, regionWidth, regionHeight);
        }

    }

    public void draw(int x, int y, int anchor) {
        drawClipped(x, y, 0, 0, width, height, anchor);
    }
}
