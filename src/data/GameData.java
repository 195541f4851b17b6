/*
 * Writes the game data that ScriptVm reads: /data/m.dat (magic, counts, the 16-byte names with
 * their code offsets, then the code shorts, all little-endian) and the chunks /data/m.<n>. Chunk 0
 * holds the shared palette and the sound bytes; the others hold one sprite or the level tiles.
 * The build runs it before the tests: java src/data/GameData.java <folder>. Art is a blank
 * placeholder: every sprite is a flat-colour block.
 */
package game;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GameData {

    static short[] code = new short[16384];

    static int size;

    static List<byte[]> chunks = new ArrayList<>();

    static List<String> names = new ArrayList<>();

    static List<Integer> nameIds = new ArrayList<>();

    // Shared palette, ARGB 4444. Index 0 is see-through in frame tables and in sprites whose first
    // pixel is 0.
    static final int[] PALETTE = { 0xF000, 0xFFFF, 0xF6AF, 0xF0A0, 0xF842, 0xFF22, 0xFFE0, 0xF888,
            0xF0FF, 0xFF0F, 0xFF80, 0xF222, 0xF00A, 0xF060, 0xF606, 0xFFAA };

    static final int WHITE = 1, SKY = 2, GREEN = 3, BROWN = 4, RED = 5, YELLOW = 6, GREY = 7,
            CYAN = 8, MAGENTA = 9, ORANGE = 10, DARK = 11, NAVY = 12, FOREST = 13, PURPLE = 14,
            PINK = 15;

    // Tile ids, indexes of GameScene.tileFlags: floor (2), wall (4), ladder top (3), ladder (1).
    static final int FLOOR = 1, WALL = 7, LADDER_TOP = 31, LADDER = 39;

    static int emit(int value) {
        code[size] = (short) value;
        return size++;
    }

    static void op(int op, int sub, int... args) {
        emit(op | sub << 8);
        for (int arg : args) {
            emit(arg);
        }
    }

    /** An entry table of n code offsets, filled in by at(). */
    static int table(int n) {
        int base = size;
        size += n;
        return base;
    }

    /** Entry e of the table at base starts at the next instruction. */
    static void at(int base, int... entries) {
        for (int e : entries) {
            code[base + e] = (short) size;
        }
    }

    static void name(String name, int id) {
        names.add(name);
        nameIds.add(id);
    }

    static int chunk(byte[] data) {
        chunks.add(data);
        return chunks.size() - 1;
    }

    /** A resource entry: cache slot (-1), chunk, unused, shared palette offset and byte length. */
    static int resource(byte[] data) {
        int id = emit(-1);
        emit(chunk(data));
        emit(0);
        emit(0);
        emit(PALETTE.length * 2);
        return id;
    }

    static byte[] paletted(int width, int height, byte[] pixels) {
        Bytes b = new Bytes();
        b.short16(width).short16(height).short16(0).short16(0).bytes(pixels);
        return b.toByteArray();
    }

    static byte[] flat(int width, int height, int colour) {
        byte[] pixels = new byte[width * height];
        java.util.Arrays.fill(pixels, (byte) colour);
        return paletted(width, height, pixels);
    }

    /** A frame table of flat blocks, one colour per frame. */
    static byte[] frames(int width, int height, int... colours) {
        Bytes b = new Bytes();
        int count = colours.length;
        b.int32(0).int32(0).int32(20).int32(20 + 8 * count).int32(0);
        for (int i = 0; i < count; i++) {
            b.bytes(new byte[] { 0, 0, (byte) width, (byte) height, 0, 0, 0, 0 });
        }
        for (int colour : colours) {
            for (int i = 0; i < width * height; i++) {
                b.write(colour);
            }
        }
        return b.toByteArray();
    }

    /** Animation data: the frame count, then one tile byte per frame, packed two to a short. */
    static int animation(int... tiles) {
        int start = size;
        byte[] bytes = new byte[tiles.length + 2];
        bytes[0] = (byte) tiles.length;
        for (int i = 0; i < tiles.length; i++) {
            bytes[i + 1] = (byte) tiles[i];
        }
        for (int i = 0; i + 1 < bytes.length; i += 2) {
            emit(bytes[i] & 0xFF | (bytes[i + 1] & 0xFF) << 8);
        }
        return start;
    }

    /** Length-prefixed lines as ScriptVm.readEntry reads them; "" is an empty entry. */
    static int text(String... lines) {
        int start = size;
        for (String line : lines) {
            int length = line.length();
            byte[] bytes = new byte[2 + length + (length & 1)];
            bytes[0] = (byte) length;
            for (int i = 0; i < length; i++) {
                bytes[i + 1] = (byte) line.charAt(i);
            }
            for (int i = 0; i < bytes.length; i += 2) {
                emit(bytes[i] & 0xFF | (bytes[i + 1] & 0xFF) << 8);
            }
        }
        return start;
    }

    // The opcodes of ScriptVm.execute that the scripts use.
    static void loadFrames(int res) { op(1, 0, res); }
    static void loadImage(int res) { op(1, 1, res); }
    static void loadGrid(int res, int columns, int rows) { op(1, 2, res, columns | rows << 8); }
    static void keepLoaded() { op(1, 4); }
    static void loadLevel(int level) { op(1, 6, level); }
    static void pool(int slot) { op(1, 7, slot); }
    static void setFlag(int bit) { op(5, bit); }
    static void clearFlag(int bit) { op(6, bit); }
    static void frameTicks(int ticks) { op(8, ticks); }
    static void animate(int data) { op(11, 0, data); }
    static void waitTicks(int ticks) { op(12, ticks); }
    static void rect(int index, int value) { op(13, index, value); }
    static void type(int type) { op(14, 0, type); }
    static void speedX(int v) { op(14, 1, v); }
    static void speedY(int v) { op(14, 2, v); }
    static void accelY(int v) { op(14, 4, v); }
    static void register(int r, int v) { op(15, r, v); }
    static void gotoEntry(int entry) { op(17, entry); }
    static void stop() { op(19, 1); }
    static void font(int res) { op(24, 0, res); }
    static void smallFont(int res) { op(24, 1, res); }
    static void loadSound(int sound) { op(25, 0, sound); }
    static void loopSound(int sound) { op(25, 2, sound); }

    /** A level object's script: entry 0 sets its sprite, type and animation. */
    static int object(int entries, int res, int type, int animation) {
        int base = table(entries);
        at(base, 0);
        loadFrames(res);
        type(type);
        animate(animation);
        frameTicks(4);
        return base;
    }

    public static void main(String[] args) throws IOException {
        // Chunk 0: the shared palette at offset 0, then the sound bytes.
        Bytes shared = new Bytes();
        for (int colour : PALETTE) {
            shared.short16(colour);
        }
        byte[] tune = { 2, 74, 58, 64, 4, 13, 120, 9, 0 };
        shared.bytes(tune);
        chunk(shared.toByteArray());

        // code[0] doubles as the default animation: one frame, tile 0.
        emit(1);

        // Sprites. The font holds 61 glyphs of 6x8 in two style columns, each a 5x6 block, so
        // that lines 7 pixels apart stay apart.
        byte[] glyphs = new byte[12 * 8 * 61];
        for (int g = 0; g < 61; g++) {
            for (int y = 2; y < 8; y++) {
                for (int x = 0; x < 5; x++) {
                    glyphs[(g * 8 + y) * 12 + x] = WHITE;
                    glyphs[(g * 8 + y) * 12 + 6 + x] = DARK;
                }
            }
        }
        int fontRes = resource(paletted(12, 8 * 61, glyphs));
        int[] icons = new int[46];
        java.util.Arrays.fill(icons, WHITE);
        icons[6] = RED;
        icons[21] = PURPLE;
        icons[27] = YELLOW;
        icons[45] = GREEN;
        int smallFontRes = resource(frames(7, 7, icons));
        int introRes = resource(flat(128, 32, NAVY));
        int titleRes = resource(flat(128, 128, FOREST));
        int helpRes = resource(flat(128, 128, PURPLE));
        int endingRes = resource(flat(128, 128, NAVY));
        int endingGridRes = resource(flat(16, 16, YELLOW));
        int skyRes = resource(flat(128, 128, SKY));
        int cloudRes = resource(frames(24, 8, WHITE, WHITE));
        int hudRes = resource(flat(16, 16, CYAN));

        // The tile sheet: 8 tiles of 16 pixels to a row, tile t at (t - 1) & 7, (t - 1) >> 3.
        byte[] sheet = new byte[128 * 96];
        int[][] tileColours = { { FLOOR, BROWN }, { WALL, GREY }, { LADDER_TOP, ORANGE },
                { LADDER, YELLOW } };
        for (int[] tc : tileColours) {
            int ox = (tc[0] - 1 & 7) * 16, oy = (tc[0] - 1 >> 3) * 16;
            for (int y = 0; y < 16; y++) {
                for (int x = 0; x < 16; x++) {
                    sheet[(oy + y) * 128 + ox + x] = (byte) tc[1];
                }
            }
        }
        int tilesRes = resource(paletted(128, 96, sheet));

        int playerRes = resource(frames(12, 20, CYAN, CYAN));
        int enemyRes = resource(frames(14, 14, RED, ORANGE));
        int trapRes = resource(frames(12, 12, DARK, DARK));
        int coinRes = resource(frames(8, 8, YELLOW, YELLOW));
        int energyRes = resource(frames(8, 8, RED, RED));
        int fullEnergyRes = resource(frames(10, 10, PINK, PINK));
        int questRes = resource(frames(10, 10, GREEN, GREEN));
        int lifeRes = resource(frames(10, 10, CYAN, CYAN));
        int checkpointRes = resource(frames(6, 22, WHITE, WHITE));
        int exitRes = resource(frames(16, 22, MAGENTA, MAGENTA));
        int keyRes = resource(frames(10, 6, ORANGE, ORANGE));
        int doorRes = resource(frames(16, 22, BROWN, DARK));
        int bonusRes = resource(frames(10, 10, PURPLE, PURPLE));
        int speakerRes = resource(frames(12, 20, GREEN, GREEN));
        int pickupRes = resource(frames(12, 20, ORANGE, ORANGE));
        int fireballRes = resource(frames(8, 8, ORANGE, YELLOW));
        int sparkleRes = resource(frames(12, 12, WHITE, YELLOW));

        // A sound entry: cache slot (-1), offset in chunk 0 and byte size.
        int tuneSound = emit(-1);
        emit(PALETTE.length * 2);
        emit(tune.length);

        int still = animation(0);
        int blink = animation(0, 1);
        int open = animation(1);

        // Texts, in capitals, digits and the punctuation that TextRenderer maps. An empty entry
        // starts a new page, and two end the text.
        int helpText = text("HOW TO PLAY", " ", "LEFT, RIGHT: WALK", "UP, DOWN: LADDERS",
                "5 OR FIRE: JUMP", "1 AND 3: LONG JUMP", "7 AND 9: FIREBALL", "  (COSTS A COIN)",
                "SOFT KEY: PAUSE", "", "GET EVERY QUEST", "ITEM AND BONUS,", "THEN TOUCH THE EXIT.",
                " ", "A KEY OPENS ITS", "TWO DOORS: PRESS", "UP AT A DOOR.", "", "");
        int endingText = text("WELL DONE!", " ", "EVERY STAGE IS", "CLEARED.", "", "THANKS FOR",
                "PLAYING!", "", "");
        int bonusTable = table(8);
        for (int i = 0; i < 8; i++) {
            at(bonusTable, i);
            text("BONUS " + (i + 1) + " FOUND!", "", "");
        }
        int[] exclamTables = new int[12];
        for (int stage = 0; stage < 12; stage++) {
            int base = exclamTables[stage] = table(16);
            at(base, 0, 1, 2, 3, 4, 5, 6, 7);
            text("HELLO! THIS IS", (stage == 0 ? "TRAINING." : "STAGE " + stage + "."), "", "");
            at(base, 8, 9, 10, 11, 12, 13, 14, 15);
            text("TAKE ME ALONG,", "PLEASE!", "", "");
        }

        // Level objects. Entry 0 sets each one up, entry 1 runs when the level loads (and for
        // enemies, coins and energy when a life is lost), entry 2 when it is collected or opened.
        int player = object(14, playerRes, 1, still);
        rect(3, 0);
        stop();
        at(player, 1, 2, 6, 10, 13);
        animate(still);
        stop();
        at(player, 3);
        animate(blink);
        speedX(640);
        setFlag(1);
        stop();
        at(player, 4);
        speedY(-1200);
        accelY(100);
        setFlag(1);
        stop();
        at(player, 5);
        accelY(100);
        setFlag(1);
        stop();
        at(player, 7);
        waitTicks(5);
        gotoEntry(2);
        at(player, 8);
        waitTicks(5);
        stop();
        at(player, 9);
        speedY(-600);
        speedX(-300);
        accelY(100);
        setFlag(1);
        stop();
        at(player, 11);
        speedY(-1000);
        accelY(100);
        setFlag(1);
        stop();
        at(player, 12);
        clearFlag(7);
        waitTicks(3);
        setFlag(7);
        waitTicks(3);
        gotoEntry(2);

        int[] enemies = new int[4];
        for (int t = 8; t < 12; t++) {
            int base = enemies[t - 8] = object(12, enemyRes, t, blink);
            rect(3, 2);
            if (t == 11) {
                setFlag(6);
            }
            stop();
            at(base, 1);
            gotoEntry(t < 10 ? 3 : 2);
            at(base, 2);
            speedX(0);
            waitTicks(10);
            gotoEntry(2);
            at(base, 3);
            speedX(200);
            setFlag(1);
            if (t < 10) {
                stop();
            } else {
                waitTicks(20);
                gotoEntry(2);
            }
            at(base, 4, 5, 6, 8);
            stop();
            at(base, 7);
            speedX(0);
            waitTicks(6);
            gotoEntry(2);
            at(base, 9, 10);
            rect(2, 4);
            waitTicks(6);
            gotoEntry(1);
            at(base, 11);
            speedY(-800);
            accelY(100);
            setFlag(1);
            waitTicks(12);
            clearFlag(0);
            stop();
        }

        int trap = object(2, trapRes, 2, still);
        rect(3, 0);
        stop();
        at(trap, 1);
        speedX(200);
        accelY(100);
        setFlag(1);
        stop();

        // Type, sprite, and whether it stays in sight once touched: the checkpoint, the exit and
        // the characters do. Entry 1 only stops.
        int[][] itemKinds = { { 16, coinRes, 0 }, { 17, energyRes, 0 }, { 18, fullEnergyRes, 0 },
                { 19, questRes, 0 }, { 21, lifeRes, 0 }, { 24, keyRes, 0 }, { 40, bonusRes, 0 },
                { 22, checkpointRes, 1 }, { 23, exitRes, 1 }, { 48, speakerRes, 1 },
                { 56, pickupRes, 1 } };
        int[] items = new int[64];
        for (int[] kind : itemKinds) {
            boolean stays = kind[2] == 1;
            int base = items[kind[0]] = object(3, kind[1], kind[0], stays ? still : blink);
            at(base, 1);
            stop();
            // Touched: type 0 so that the touch is not counted again this frame, and off unless
            // it stays.
            at(base, 2);
            type(0);
            if (!stays) {
                clearFlag(0);
            }
            stop();
        }
        int door = object(3, doorRes, 32, still);
        stop();
        at(door, 1);
        stop();
        at(door, 2);
        animate(open);
        stop();

        int fireball = table(3);
        name("FireBall", fireball);
        at(fireball, 0, 1);
        loadFrames(fireballRes);
        animate(blink);
        frameTicks(1);
        stop();
        at(fireball, 2);
        speedX(1200);
        setFlag(1);
        waitTicks(12);
        clearFlag(0);
        stop();

        int sparkle = table(1);
        name("PickSp", sparkle);
        at(sparkle, 0);
        loadFrames(sparkleRes);
        animate(blink);
        frameTicks(2);
        stop();

        // The level: 4 x 1 cells of 8 x 8 tiles. Row 7 is the floor, with a drop at columns 0
        // and 1; a ladder at column 11 climbs to a platform with a wall block; a full wall at
        // column 24 closes off the last cell, which the two doors reach.
        int[][] grid = new int[8][32];
        for (int x = 2; x < 32; x++) {
            grid[7][x] = FLOOR;
        }
        for (int y = 4; y < 7; y++) {
            grid[y][11] = LADDER;
        }
        grid[3][11] = LADDER_TOP;
        grid[3][12] = grid[3][13] = grid[3][14] = FLOOR;
        grid[2][14] = WALL;
        for (int y = 0; y < 7; y++) {
            grid[y][24] = WALL;
        }
        byte[] tiles = new byte[4 * 64];
        for (int cell = 0; cell < 4; cell++) {
            for (int y = 0; y < 8; y++) {
                for (int x = 0; x < 8; x++) {
                    tiles[cell * 64 + y * 8 + x] = (byte) grid[y][cell * 8 + x];
                }
            }
        }
        int tileChunk = chunk(tiles);

        // Objects by cell: script, tile x, tile y. The first type 1 is the start marker and the
        // second the player, listed in cell 1 so that it runs wherever the camera is.
        int[][] objects = { { player, 3, 6 }, { items[16], 5, 6 }, { items[17], 6, 6 },
                { items[18], 7, 6 },
                { player, 8, 6 }, { items[19], 9, 6 }, { items[21], 13, 2 }, { items[22], 15, 6 },
                { door, 16, 6 }, { items[24], 17, 6 }, { items[48], 18, 6 }, { items[56], 19, 6 },
                { items[23], 20, 6 }, { items[40], 21, 6 }, { trap, 22, 4 },
                { door, 25, 6 }, { enemies[0], 27, 6 }, { enemies[2], 28, 6 },
                { enemies[1], 29, 6 }, { enemies[3], 31, 6 } };
        int level = size;
        emit(4);
        emit(1);
        emit(0);
        emit(0);
        emit(4);
        emit(objects.length);
        for (int cell = 0; cell < 4; cell++) {
            int first = 0;
            while (first < objects.length && objects[first][1] < cell * 8) {
                first++;
            }
            emit(cell);
            emit(0);
            emit(first);
        }
        emit(tileChunk);
        emit(tiles.length);
        for (int[] object : objects) {
            emit(object[0]);
            emit(object[1]);
            emit(object[2]);
        }

        // Scene scripts, run from entry 0 with no actor.
        int init = table(1);
        at(init, 0);
        loadImage(fontRes);
        font(fontRes);
        loadFrames(smallFontRes);
        smallFont(smallFontRes);
        keepLoaded();
        stop();

        int intro = table(1);
        at(intro, 0);
        loadImage(introRes);
        pool(0);
        stop();

        int title = table(1);
        at(title, 0);
        loadImage(titleRes);
        pool(0);
        loadSound(tuneSound);
        loopSound(tuneSound);
        stop();

        int help = table(1);
        at(help, 0);
        loadImage(helpRes);
        pool(0);
        register(1, helpText);
        stop();

        int ending = table(1);
        at(ending, 0);
        loadImage(endingRes);
        pool(0);
        loadGrid(endingGridRes, 1, 1);
        pool(1);
        register(1, endingText);
        stop();

        // Every stage loads the one level.
        int maps = table(12);
        at(maps, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11);
        loadImage(tilesRes);
        loadLevel(level);
        stop();

        int mapInit = table(1);
        at(mapInit, 0);
        loadImage(skyRes);
        pool(0);
        loadFrames(cloudRes);
        pool(1);
        loadGrid(hudRes, 1, 1);
        pool(5);
        stop();

        name("init", init);
        name("intro", intro);
        name("title", title);
        name("help", help);
        name("ending", ending);
        name("maps", maps);
        name("mapInit", mapInit);
        name("bilye_texts", bonusTable);
        for (int stage = 0; stage < 12; stage++) {
            name("exclam" + stage, exclamTables[stage]);
        }
        // ScriptVm.execute reads two arguments ahead of the last instruction.
        emit(0);
        emit(0);
        write(new File(args[0]));
    }

    static void write(File folder) throws IOException {
        folder.mkdirs();
        Bytes dat = new Bytes();
        dat.int32(1129532487).int32(size).int32(names.size()).int32(0);
        for (int i = 0; i < names.size(); i++) {
            byte[] entry = new byte[16];
            byte[] chars = names.get(i).getBytes("ISO-8859-1");
            System.arraycopy(chars, 0, entry, 0, chars.length);
            dat.bytes(entry).short16(nameIds.get(i));
        }
        for (int i = 0; i < size; i++) {
            dat.short16(code[i]);
        }
        save(new File(folder, "m.dat"), dat.toByteArray());
        for (int i = 0; i < chunks.size(); i++) {
            save(new File(folder, "m." + i), chunks.get(i));
        }
    }

    static void save(File file, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    /** Little-endian writer. */
    static class Bytes extends ByteArrayOutputStream {

        Bytes short16(int v) {
            write(v & 0xFF);
            write(v >> 8 & 0xFF);
            return this;
        }

        Bytes int32(int v) {
            return short16(v & 0xFFFF).short16(v >>> 16);
        }

        Bytes bytes(byte[] b) {
            write(b, 0, b.length);
            return this;
        }
    }
}
