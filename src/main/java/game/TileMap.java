package game;

/** Static world tile map: cell layout, tile data, camera and visible actors. */
public class TileMap {

    /** Tile indices, 64 (8x8) per cell. */
    public static byte[] tileData = new byte[4096];

    /** Sprite whose pixels hold the tile graphics. */
    public static Sprite tileSheet;

    /** Maps a grid position to its cell slot, or -1 when the cell is empty. */
    public static byte[] cellIndex = new byte[64];

    /** First actor index of each cell; the next entry marks its end. */
    public static byte[] actorStart = new byte[150];

    /** Index into ScriptVm.code where the level's actor entries begin. */
    public static int dataOffset;

    /** Log2 of the cell column count, for fast cell lookups. */
    public static int mapShift;

    /** Map width in cells. */
    public static int mapCols;

    /** Map height in cells. */
    public static int mapRows;

    /** Map width in tiles. */
    public static int widthInTiles;

    /** Map height in tiles. */
    public static int heightInTiles;

    /** Total world width in actor position units. */
    public static int worldWidth;

    /** Total world height in actor position units. */
    public static int worldHeight;

    /** Number of actors in the world. */
    public static int objectCount;

    /** Actor indices collected from the drawn cells. */
    public static byte[] visibleList = new byte[128];

    /** Camera left edge in world position units. */
    public static int cameraX;

    /** Camera top edge in world position units. */
    public static int cameraY;

    /** Number of tiles drawn this frame. */
    public static int drawCount;

    /** Number of visible actor indices collected this frame. */
    public static int visibleCount;

    /** Places an actor at the given tile position. */
    public static void placeActor(Actor e, int tileX, int tileY) {
        // A tile is 22 units before the 7-bit shift. x lands mid-tile (1408 is 11 << 7) and y on
        // the tile's bottom edge; tileX 2 gives 7040.
        e.posX = (tileX * 22 << 7) + 1408;
        e.posY = tileY * 22 + 22 << 7;
        if (e.screenRect != null) {
            e.screenRect[0] = e.posX;
            e.screenRect[1] = e.posY;
        }
    }

    /** Loads map data from ScriptVm.code at position p. */
    public static void loadLevel(int p) {
        short[] d = ScriptVm.code;
        GameCanvas.collectGarbage();
        mapCols = d[p + 0];
        mapRows = d[p + 1];
        // Lookups use (row << mapShift) + col, so mapCols must be a power of two and cols times
        // rows must fit the 64 cellIndex slots.
        mapShift = GameScene.log2(mapCols);
        int cellCount = d[p + 4];
        objectCount = d[p + 5];
        widthInTiles = mapCols << 3;
        heightInTiles = mapRows << 3;
        worldWidth = 176 * mapCols << 7;
        worldHeight = 176 * mapRows << 7;
        // Cells not listed below stay -1 and read as empty.
        for (int i = 0; i < 64; i++) {
            cellIndex[i] = -1;
        }
        p += 6;
        int idx = 0;
        while (idx < cellCount) {
            // Each record is three shorts, with the grid id at +0 and the cell's first actor index
            // at +2.
            int cellId = d[p];
            cellIndex[cellId] = (byte) idx;
            actorStart[idx] = (byte) d[p + 2];
            idx++;
            p += 3;
        }
        // This sentinel lets actorStart[ci + 1] bound the last cell's actors.
        actorStart[idx] = (byte) objectCount;
        int tileBytes = d[p + 1] & 0xFFFF;
        ScriptVm.openChunk(d[p]);
        ScriptVm.readFullyAt(tileData, 0, tileBytes);
        ScriptVm.closeStream();
        p += 2;
        // Actor records from here are three shorts: script base, tile x, tile y.
        dataOffset = p;
        GameObject.resetAll();
        idx = 0;
        while (idx < objectCount) {
            Actor e = GameObject.allocSlot();
            int tx = d[p + 1];
            int ty = d[p + 2];
            e.scriptBase = d[p] & 0xFFFF;
            // These scripts run before placeActor, so a screenRect they create also receives the
            // spawn position.
            e.runAt(0, e);
            e.runAt(1, e);
            e.update();
            placeActor(e, tx, ty);
            if (e.screenRect != null) {
                // The range in tiles runs from the start of the cell left of the actor's cell to
                // the end of the cell right of it, clamped to the map. tx 13 gives 0 to 24.
                int l = (tx & ~7) - 8;
                int r = l + 24;
                e.screenRect[4] = Math.max(l, 0);
                e.screenRect[5] = Math.min(r, widthInTiles);
            }
            idx++;
            p += 3;
        }
        GameObject.pushHandle(-127);
    }

    /** Clamps the camera to the world bounds. */
    public static void clampCamera() {
        if (cameraX < 0) {
            cameraX = 0;
        } else {
            // 22528 is one cell, the 128-pixel screen width, so the camera stops a full screen
            // short of the far edge.
            cameraX = Math.min(worldWidth - 22528, cameraX);
        }
        if (cameraY < 0) {
            cameraY = 0;
        } else {
            cameraY = Math.min(worldHeight - 22528, cameraY);
        }
    }

    /** Renders a 5x2 block of cells around the camera, then the visible actors. */
    public static void renderWorld() {
        drawCount = 0;
        visibleCount = 0;
        GameObject.viewX = cameraX;
        GameObject.viewY = cameraY;
        // The outer columns lie off screen and draw no tiles, but their actors are still collected
        // and run each frame.
        int ciX = (cameraX >> 7) / 176;
        int ciY = (cameraY >> 7) / 176;
        drawCell(ciX - 2, ciY);
        drawCell(ciX - 1, ciY);
        drawCell(ciX, ciY);
        drawCell(ciX + 1, ciY);
        drawCell(ciX + 2, ciY);
        drawCell(ciX - 2, ciY + 1);
        drawCell(ciX - 1, ciY + 1);
        drawCell(ciX, ciY + 1);
        drawCell(ciX + 1, ciY + 1);
        drawCell(ciX + 2, ciY + 1);
        drawVisible();
        ScriptVm.graphics.setClip(0, 0, 128, 128);
    }

    /** Runs, updates and draws all collected visible actors in list order. */
    public static void drawVisible() {
        int index = 0;
        for (int i = visibleCount; i-- > 0;) {
            Actor e = GameObject.slots[visibleList[index++] & 0xFF];
            if ((e.flags & 1) != 0) {
                e.execute(e, null);
                e.update();
                GameScene.updateEntity(e);
                e.draw();
            }
        }
    }

    /** Draws a cell using direct pixel blit and collects its actors. Returns cell idx or -1. */
    public static int drawCell(int cx, int cy) {
        if (cx < 0 || cy < 0 || cx >= mapCols || cy >= mapRows) {
            return -1;
        }
        int ci = cellIndex[(cy << mapShift) + cx];
        if (ci < 0) {
            return -1;
        }

        int bx = cx * 176 - (cameraX >> 7);
        int by = cy * 176 - (cameraY >> 7);
        // This converts a world offset to pixels at 8/11, so a 22-unit tile becomes 16 pixels.
        bx = (bx << 3) / 11;
        by = (by << 3) / 11;
        int rx = bx + 128;
        int ry = by + 128;

        int ti = ci << 6;

        // These loops skip tiles wholly off the left or top; ti steps 1 per column and 8 per row.
        while (bx + 16 < 0) {
            bx += 16;
            ti += 1;
        }
        // The right and bottom limits stay within 144 so that a tile straddling pixel 128 still
        // draws.
        while (rx > 144) {
            rx -= 16;
        }

        while (by + 16 < 0) {
            by += 16;
            ti += 8;
        }
        while (ry > 144) {
            ry -= 16;
        }

        int ry2 = by;
        while (ry2 < ry) {
            int ti2 = ti;
            int rx2 = bx;
            while (rx2 < rx) {
                // 0 means no tile; other values are 1-based into a sheet 8 tiles of 16 pixels
                // wide. Tile 10 gives ox 16 and oy 2048, which is row 1, column 1.
                int tidx = tileData[ti2++];
                if (tidx > 0) {
                    tidx--;
                    int ox = (tidx & 7) << 4;
                    int oy = (tidx >> 3) << 11;
                    ScriptVm.directGraphics.drawPixels(tileSheet.pixels, true,
                            oy + ox, 128, rx2, ry2, 16, 16, 0, 4444);
                    drawCount++;
                }
                rx2 += 16;
            }
            ry2 += 16;
            ti += 8;
        }

        ScriptVm.graphics.setClip(0, 0, 128, 128);
        int idx = actorStart[ci];
        int end = actorStart[ci + 1];
        while (idx < end) {
            // visibleList holds 128 entries shared by all ten cells drawn per frame.
            visibleList[visibleCount++] = (byte) idx++;
        }
        return ci;
    }

    /** Returns the tile value at (px, py) in tile units, or 0 outside the map. */
    public static int getTileAt(int px, int py) {
        if (px < 0 || px >= widthInTiles || py < 0 || py >= heightInTiles) {
            return 0;
        }
        int cellGrid = (py >> 3 << mapShift) + (px >> 3);
        int ci = cellIndex[cellGrid];
        if (ci < 0) {
            return 0;
        }
        // For example, px 10 and py 3 read cell column 1 at offset 26.
        return tileData[(ci << 6) + ((py & 7) << 3) + (px & 7)];
    }
}
