/*
 * Runs the game loop and the canvas it draws on. A thread running run() repaints in a loop, and
 * each paint stores the Graphics and calls GameScene.runFrame to run one frame. Frame timing, a
 * blink phase and a once-per-second frame rate are kept in static fields so other classes can read
 * them directly. Key events set and clear bits in keyMask, which holds the current held-key state.
 * Two records in a record store hold a 4-byte header and the settings bytes, and a read creates
 * both records on first use; startGame must run before any frame is painted, because run() only
 * repaints once ready is set.
 */
package game;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable {

    /**
     * Read by the frame loop on every pass; volatile so a change made on another thread takes
     * effect on the next frame without locking.
     */
    public static volatile boolean limitFps;

    /**
     * Set by startGame; until then run() keeps counting frames and sleeping but never repaints.
     */
    public static boolean ready;

    /**
     * Starts true; cleared by startGame and showNotify, set again by hideNotify.
     */
    public static boolean paused;

    public static MainMidlet midlet = null;

    public static Graphics graphics = null;

    public static DirectGraphics directGraphics = null;

    public static Thread gameThread = null;

    public static long frameStartMillis;

    /**
     * Sum of measured frame work since the last fps update. Only frameTimeMillis is added, so
     * limiter sleep time is not counted.
     */
    public static long fpsTimer;

    /**
     * Held keys as bits: 1, 2, 4 and 8 for left, right, up and down, 16 for fire, 32 to 256 for
     * game actions A to D, 512 to 262144 for digits 0 to 9, 524288 for star, 1048576 for pound,
     * then the key codes -6, -7 and -5 at 2097152, 4194304 and 8388608.
     */
    public static int keyMask;

    /**
     * Time spent on the last frame's repaint, measured before the limiter sleeps.
     */
    public static long frameTimeMillis;

    /**
     * True for four frames, then false for the next four.
     */
    public static boolean blinkOn;

    public static boolean toggle;

    /**
     * Contents of record 1; both reading and writing use exactly 4 bytes.
     */
    public static byte[] headerBytes;

    /**
     * Contents of record 2; byte 0 is the flag that toggleSetting flips and setSetting applies.
     */
    public static byte[] settings;

    /**
     * Incremented on every pass, even before ready is set; it drives blinkOn and the text wave.
     */
    public static int frameCounter;

    public static int fpsCounter;

    public static int fps;

    private static final Runtime runtime;

    /**
     * Flips the low bit of byte 0, applies the result and saves record 2. For 0 or 1 this switches
     * between off and on; a stored 3 gives 2, which is not 1, so it switches off.
     */
    public static int toggleSetting() {
        int value = settings[0] ^ 1;
        setSetting(value == 1);
        saveSettings();
        return value;
    }

    /**
     * Turning on plays ScriptVm.lastSound again; turning off stops all sounds.
     */
    public static void setSetting(boolean enabled) {
        if (enabled) {
            settings[0] = 1;
            ScriptVm.playSample(ScriptVm.lastSound, 0);
        } else {
            settings[0] = 0;
            ScriptVm.stopAllSounds();
        }
    }

    static {
        headerBytes = new byte[4];
        settings = new byte[] { 0, 0, 0 };
        ready = false;
        paused = true;
        runtime = Runtime.getRuntime();
        limitFps = true;
    }

    public static void setMidlet(MainMidlet midlet) {
        GameCanvas.midlet = midlet;
    }

    /**
     * Game data is initialised before ready is set, so the loop never paints a frame before that
     * data exists.
     */
    public static void startGame() {
        GameScene.initGameData();
        ready = true;
        paused = false;
    }

    /**
     * Never returns. While limitFps is set, each pass sleeps so that a frame takes at least 90 ms,
     * about 11 frames per second. Example: a 30 ms paint is followed by a 60 ms sleep; a 120 ms
     * paint gets no sleep.
     */
    public void run() {
        while (true) {
            frameStartMillis = System.currentTimeMillis();
            if (ready) {
                repaint();
                // serviceRepaints blocks until paint has finished, so frameTimeMillis covers the
                // whole frame.
                serviceRepaints();
                // Lets other threads run between frames.
                Thread.yield();
            }

            ++frameCounter;
            ++fpsCounter;
            blinkOn = (frameCounter & 7) < 4;
            toggle = !toggle;
            frameTimeMillis = System.currentTimeMillis() - frameStartMillis;
            if (limitFps) {
                long remaining = 90L - frameTimeMillis;
                if (remaining > 0L) {
                    try {
                        Thread.sleep(remaining);
                    } catch (Exception e) {
                    }
                }
            }

            fpsTimer += frameTimeMillis;
            // Once more than 999 ms of frame time has been summed, the frames counted in that time
            // become fps and both counters restart.
            if (fpsTimer > 999L) {
                fps = fpsCounter;
                fpsCounter = 0;
                fpsTimer = 0L;
            }
        }
    }

    /**
     * Stores the Graphics and its DirectGraphics wrapper in static fields, where drawing code can
     * use them during this frame, then runs the frame.
     */
    public void paint(Graphics g) {
        graphics = g;
        directGraphics = DirectUtils.getDirectGraphics(g);
        GameScene.runFrame();
    }

    /**
     * Sounds are stopped and the thread reference is dropped before the midlet exits.
     */
    public static void shutdown() {
        ScriptVm.stopAllSounds();
        gameThread = null;
        System.gc();
        midlet.exit();
    }

    /**
     * The run loop does not check paused, so painting goes on while hidden; the flag is left for
     * other code to read.
     */
    public void hideNotify() {
        paused = true;
        GameScene.requestStart();
    }

    public void showNotify() {
        paused = false;
    }

    /**
     * Each press sets one bit for the raw key code and, separately, one bit for its game action,
     * so a digit key that also maps to a game action sets two bits.
     */
    public void keyPressed(int keyCode) {
        switch (keyCode) {
            case -7:
                keyMask |= 4194304;
                break;
            case -6:
                keyMask |= 2097152;
                break;
            case -5:
                keyMask |= 8388608;
                break;
            case KEY_POUND:
                keyMask |= 1048576;
                break;
            case KEY_STAR:
                keyMask |= 524288;
                break;
            case KEY_NUM0:
                keyMask |= 512;
                break;
            case KEY_NUM1:
                keyMask |= 1024;
                break;
            case KEY_NUM2:
                keyMask |= 2048;
                break;
            case KEY_NUM3:
                keyMask |= 4096;
                break;
            case KEY_NUM4:
                keyMask |= 8192;
                break;
            case KEY_NUM5:
                keyMask |= 16384;
                break;
            case KEY_NUM6:
                keyMask |= 32768;
                break;
            case KEY_NUM7:
                keyMask |= 65536;
                break;
            case KEY_NUM8:
                keyMask |= 131072;
                break;
            case KEY_NUM9:
                keyMask |= 262144;
        }

        switch (getGameAction(keyCode)) {
            case UP:
                keyMask |= 4;
                break;
            case LEFT:
                keyMask |= 1;
                break;
            case RIGHT:
                keyMask |= 2;
                break;
            case DOWN:
                keyMask |= 8;
                break;
            case FIRE:
                keyMask |= 16;
                break;
            case GAME_A:
                keyMask |= 32;
                break;
            case GAME_B:
                keyMask |= 64;
                break;
            case GAME_C:
                keyMask |= 128;
                break;
            case GAME_D:
                keyMask |= 256;
        }

    }

    /**
     * Clears exactly the bits that keyPressed sets for the same code, so each bit stays set until
     * its own key is released.
     */
    public void keyReleased(int keyCode) {
        switch (keyCode) {
            case -7:
                keyMask &= ~4194304;
                break;
            case -6:
                keyMask &= ~2097152;
                break;
            case -5:
                keyMask &= ~8388608;
                break;
            case KEY_POUND:
                keyMask &= ~1048576;
                break;
            case KEY_STAR:
                keyMask &= ~524288;
                break;
            case KEY_NUM0:
                keyMask &= ~512;
                break;
            case KEY_NUM1:
                keyMask &= ~1024;
                break;
            case KEY_NUM2:
                keyMask &= ~2048;
                break;
            case KEY_NUM3:
                keyMask &= ~4096;
                break;
            case KEY_NUM4:
                keyMask &= ~8192;
                break;
            case KEY_NUM5:
                keyMask &= ~16384;
                break;
            case KEY_NUM6:
                keyMask &= ~32768;
                break;
            case KEY_NUM7:
                keyMask &= ~65536;
                break;
            case KEY_NUM8:
                keyMask &= ~131072;
                break;
            case KEY_NUM9:
                keyMask &= ~262144;
        }

        switch (getGameAction(keyCode)) {
            case UP:
                keyMask &= ~4;
                break;
            case LEFT:
                keyMask &= ~1;
                break;
            case RIGHT:
                keyMask &= ~2;
                break;
            case DOWN:
                keyMask &= ~8;
                break;
            case FIRE:
                keyMask &= ~16;
                break;
            case GAME_A:
                keyMask &= ~32;
                break;
            case GAME_B:
                keyMask &= ~64;
                break;
            case GAME_C:
                keyMask &= ~128;
                break;
            case GAME_D:
                keyMask &= ~256;
        }

    }

    public static void saveHeader() {
        writeRecord(1);
    }

    public static void saveSettings() {
        writeRecord(2);
    }

    public static void loadHeader() {
        readRecord(1);
    }

    public static void loadSettings() {
        readRecord(2);
    }

    /**
     * Record 1 receives the 4 header bytes; any other number writes settings to record 2.
     * setRecord needs the records to exist already, which readRecord ensures on an empty store.
     * Errors are dropped.
     */
    private static void writeRecord(int record) {
        try {
            RecordStore store = RecordStore.openRecordStore("Nor", true);
            if (record == 1) {
                store.setRecord(1, headerBytes, 0, 4);
            } else {
                store.setRecord(2, settings, 0, settings.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }

    }

    /**
     * On an empty store, both records are added from the current arrays, and then the header array
     * alone is zeroed. Otherwise the requested record is copied into its array from offset 0, so a
     * stored record must fit in that array. Returns false only when an exception is caught.
     */
    private static boolean readRecord(int record) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("Nor", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(headerBytes, 0, 4);
                store.addRecord(settings, 0, settings.length);

                for (int i = 0; i < 4; ++i) {
                    headerBytes[i] = 0;
                }

                return true;
            } else {
                if (record == 1) {
                    store.getRecord(1, headerBytes, 0);
                } else {
                    store.getRecord(2, settings, 0);
                }
                return true;
            }
        } catch (Exception e) {
            return false;
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Requests a collection; the catch keeps any exception from reaching the caller.
     */
    public static void collectGarbage() {
        try {
            System.gc();
        } catch (Exception e) {
        }

    }

    /**
     * Three collection requests 50 ms apart, about 150 ms in all; an interruption skips the passes
     * that remain.
     */
    public static void collectGarbageThoroughly() {
        try {
            for (int i = 0; i < 3; ++i) {
                System.gc();
                Thread.sleep(50L);
            }

        } catch (Exception e) {
        }
    }
}
