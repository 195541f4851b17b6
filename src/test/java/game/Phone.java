package game;

import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;

/**
 * Starts game.MainMidlet in MicroEmulator without a window, as its Headless launcher does, and
 * plays it with the phone's keys. Frames are counted on GameCanvas.frameCounter.
 */
class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT = -6;

    static int introFrame, titleFrame;

    static MainMidlet midlet;

    /** Starts the game once and, on the intro, presses 5 five times to turn the test keys on. */
    static synchronized void start() {
        if (midlet != null) {
            return;
        }
        org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "game.MainMidlet" });
        midlet = (MainMidlet) MIDletBridge.getCurrentMIDlet();
        waitUntil(() -> GameScene.currentScene == 1 && GameScene.fadeTimer <= 0, 100);
        introFrame = GameCanvas.frameCounter;
        for (int i = 0; i < 5; i++) {
            press('5');
        }
        waitUntil(() -> GameScene.currentScene == 2 && GameScene.sceneInitialized[2], 100);
        titleFrame = GameCanvas.frameCounter;
    }

    /** Waits for the game loop to run the frames; a loop that has stopped fails the test. */
    static void frames(int count) {
        int end = GameCanvas.frameCounter + count;
        long deadline = System.currentTimeMillis() + 1000L * count + 2000L;
        while (GameCanvas.frameCounter < end) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the game loop stopped");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static void down(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    }

    static void up(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    /** Holds the key for the given frames, then lets it go for one. */
    static void hold(int key, int count) {
        down(key);
        frames(count);
        up(key);
        frames(1);
    }

    static void press(int key) {
        hold(key, 2);
    }

    /** Waits until the condition holds, at most the given frames, and says whether it held. */
    static boolean waitUntil(BooleanSupplier condition, int count) {
        int end = GameCanvas.frameCounter + count;
        while (!condition.getAsBoolean()) {
            if (GameCanvas.frameCounter > end) {
                return false;
            }
            frames(1);
        }
        return true;
    }

    static boolean fading() {
        return GameScene.fadeTimer > 0;
    }

    /** Whether the scene has started and its fade is over. */
    static boolean in(int scene) {
        return GameScene.currentScene == scene && GameScene.sceneInitialized[scene] && !fading();
    }

    /** Moves the menu cursor to the item and confirms it. */
    static void choose(int item) {
        while (GameScene.menuCursor != item) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Brings the game to the title menu from wherever it is. */
    static void toTitle() {
        start();
        for (int i = 0; i < 100; i++) {
            waitUntil(() -> !fading(), 50);
            switch (GameScene.currentScene) {
            case 2:
                if (!GameScene.sceneInitialized[2]) {
                    frames(1);
                } else if (GameScene.awaitingStart) {
                    press(FIRE);
                } else {
                    return;
                }
                break;
            case 4:
                press(SOFT);
                break;
            case 6:
                choose(2);
                break;
            case 3:
            case 7:
            case 8:
                press(FIRE);
                break;
            default:
                frames(5);
            }
        }
        throw new AssertionError("the title was not reached");
    }

    /** START GAME from the title, and waits until the level is in play. */
    static void newGame() {
        toTitle();
        choose(0);
        inLevel();
    }

    static int[] types = new int[128];

    /** Waits until the level is in play, and notes the type of each of its objects. */
    static void inLevel() {
        waitUntil(() -> in(4) && GameScene.fadeDirection < 0 && GameScene.transitionTimer == 0, 200);
        for (int i = 0; i < TileMap.objectCount; i++) {
            types[i] = GameObject.slots[i].flags >>> 24;
        }
    }

    static int column(Actor actor) {
        return (actor.posX >> 7) / 22;
    }

    /** The first level object of the type, as it was when the level came into play. */
    static Actor object(int type) {
        for (int i = 0; i < TileMap.objectCount; i++) {
            if (types[i] == type) {
                return GameObject.slots[i];
            }
        }
        throw new AssertionError("no object of type " + type);
    }

    /** Walks the player to the middle of the tile column, closing each text on the way. */
    static void walkTo(int column) {
        int middle = (column * 22 + 11) << 7;
        boolean right = GameScene.player.posX < middle;
        int key = right ? RIGHT : LEFT;
        down(key);
        waitUntil(() -> {
            if (GameScene.textId != 0) {
                up(key);
                press(FIRE);
                down(key);
            }
            return right ? GameScene.player.posX >= middle : GameScene.player.posX <= middle;
        }, 200);
        up(key);
        frames(1);
    }
}
