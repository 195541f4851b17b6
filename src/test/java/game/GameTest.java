/*
 * Plays the game in MicroEmulator on the data GameData writes. Each test reaches a state through
 * the Phone helpers, such as the title, a new game, walking to a tile column, holding a key for
 * some frames or waiting up to a frame limit, then checks the static fields of GameScene,
 * GameCanvas, ScriptVm and TextRenderer. Those fields are static and shared between tests, so a
 * test that changes one, as keysSetAndClearTheirBits does with paused, puts it back. Columns refer
 * to the one level GameData builds: the start at 3, pickups from 5, the ladder at 11, doors at 16
 * and 25, and enemies past the wall at 24.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The game's jobs, played from the start in MicroEmulator with the generated game data. */
public class GameTest {

    static Actor player() {
        return GameScene.player;
    }

    /** The script entry the actor runs, which GameScene reads as its mode. */
    static int mode(Actor actor) {
        // Shift binds tighter than the mask, so flags 0x0201 gives 2. In the player script, entry
        // 2 is one of the entries (1, 2, 6, 10, 13) that share the still animation and stop, so
        // mode 2 is the resting state the jump tests wait for.
        return actor.flags >>> 8 & 255;
    }

    @Test
    public void startShowsTheIntroThenTheTitle() throws Exception {
        start();
        assertTrue(ScriptVm.code.length > 0);
        assertNotNull(TextRenderer.font);
        assertNotNull(TextRenderer.smallFont);
        assertTrue("the title comes 25 frames after the intro", titleFrame - introFrame >= 25);
        // Both records exist in "Nor" once the settings have been read.
        RecordStore store = RecordStore.openRecordStore("Nor", false);
        assertEquals(2, store.getNumRecords());
        store.closeRecordStore();
    }

    @Test
    public void titleMenuWrapsBothWays() {
        newGame();
        press(SOFT);
        choose(2);
        // The scene numbers the tests use: 2 is the title, 3 help, 4 the level, 6 the pause menu,
        // 7 game over and 8 the ending.
        waitUntil(() -> in(2), 50);
        assertTrue("PRESS ANY KEY waits for a key", GameScene.awaitingStart);
        press('8');
        assertFalse(GameScene.awaitingStart);
        assertEquals("SOUND OFF".equals(GameScene.menuItems[2]), GameCanvas.settings[0] == 0);
        while (GameScene.menuCursor != 0) {
            press(UP);
        }
        // The menu has items 0 to 4, so UP from the first item must wrap to the last, and DOWN
        // from the last must wrap back to 0.
        press(UP);
        assertEquals(4, GameScene.menuCursor);
        press(DOWN);
        assertEquals(0, GameScene.menuCursor);
    }

    @Test
    public void keysSetAndClearTheirBits() {
        toTitle();
        // Paused, the frames leave keyMask alone.
        GameCanvas.paused = true;
        try {
            frames(2);
            GameCanvas.keyMask = 0;
            // Each pair is a key code and the keyMask bit it must set: '0' is bit 9, and '7' is
            // 512 << 7 = 65536. -7 is passed as a raw key code.
            int[][] keys = { { UP, 4 }, { DOWN, 8 }, { LEFT, 1 }, { RIGHT, 2 }, { FIRE, 16 },
                    { '0', 512 }, { '7', 512 << 7 }, { '*', 0x80000 }, { '#', 0x100000 },
                    { SOFT, 0x200000 }, { -7, 0x400000 } };
            for (int[] key : keys) {
                down(key[0]);
                frames(1);
                assertEquals(key[1], GameCanvas.keyMask & key[1]);
                up(key[0]);
                frames(1);
                // Checking the whole mask after each release also proves that the key set no other
                // bit.
                assertEquals(0, GameCanvas.keyMask);
            }
        } finally {
            GameCanvas.paused = false;
        }
    }

    @Test
    public void soundSwitchStopsAndRestartsTheTuneAndIsSaved() throws Exception {
        toTitle();
        int before = GameCanvas.settings[0];
        choose(2);
        int after = GameCanvas.settings[0];
        // The setting is 0 or 1, so one choice of SOUND must flip it: 0 becomes 1 and 1 becomes 0.
        assertEquals(before ^ 1, after);
        assertEquals(after == 1, ScriptVm.sounds[ScriptVm.lastSound].playing);
        assertEquals(after == 1 ? "SOUND ON" : "SOUND OFF", GameScene.menuItems[2]);
        RecordStore store = RecordStore.openRecordStore("Nor", false);
        assertEquals(after, store.getRecord(2)[0]);
        store.closeRecordStore();
        // Read back as at the next start.
        GameCanvas.settings[0] = (byte) before;
        GameCanvas.loadSettings();
        assertEquals(after, GameCanvas.settings[0]);
        choose(2);
        assertEquals(before == 1, ScriptVm.sounds[ScriptVm.lastSound].playing);
    }

    @Test
    public void helpTypesItsPagesThenReturnsToTheTitle() {
        toTitle();
        choose(3);
        assertTrue(waitUntil(() -> in(3), 50));
        int typed = GameScene.charIndex;
        frames(3);
        assertTrue("typing", GameScene.charIndex > typed);
        down('7');
        assertTrue("7 types fast", waitUntil(() -> GameScene.textFinished, 40));
        up('7');
        // scrollStart 0 means the first page. Confirming a finished page moves to the text after
        // the first empty entry, so scrollStart becomes positive.
        assertEquals(0, GameScene.scrollStart);
        press(FIRE);
        assertTrue("the second page", GameScene.scrollStart > 0);
        assertTrue(GameScene.textId != 0);
        // Confirm while typing closes the text.
        press(FIRE);
        assertTrue(waitUntil(() -> in(2), 30));
    }

    @Test
    public void startGameLoadsTrainingWithThePlayerAtTheStart() {
        toTitle();
        choose(0);
        assertTrue("the loading screen reads TRAINING", waitUntil(
                () -> "TRAINING".equals(TextRenderer.textBuffer.toString()), 20));
        inLevel();
        assertEquals(0, GameScene.stage);
        assertEquals(3, column(player()));
        assertEquals(GameScene.spawnPoint.posX, player().posX);
        assertEquals(3, GameScene.lives);
        assertEquals(5, GameScene.energy);
        assertEquals(5, GameScene.coins);
        // One quest item (type 19) and one bonus (type 40) are placed in the level data, which
        // these totals match.
        assertEquals(1, GameScene.questTarget);
        assertEquals(1, GameScene.bonusTotal);
    }

    @Test
    public void continueStartsAtTheSavedStage() throws Exception {
        toTitle();
        // With no save record, CONTINUE falls back to stage 1, the first stage after training.
        RecordStore.deleteRecordStore("Nor");
        choose(1);
        inLevel();
        assertEquals("no save gives stage 1", 1, GameScene.stage);
        // Test key * ends the level, which saves the next stage.
        press('*');
        assertTrue(waitUntil(() -> GameScene.stage == 2, 20));
        inLevel();
        toTitle();
        assertEquals("CONTINUE is preselected", 1, GameScene.menuCursor);
        choose(1);
        inLevel();
        assertEquals(2, GameScene.stage);
    }

    @Test
    public void playerWalksJumpsClimbsAndIsBlocked() {
        newGame();
        int x = player().posX;
        hold(RIGHT, 6);
        assertTrue(player().posX > x);
        assertFalse(player().mirrored);
        hold(LEFT, 3);
        assertTrue(player().mirrored);
        int floor = player().posY;
        press('5');
        frames(4);
        assertTrue("jumps", player().posY < floor);
        assertTrue("lands", waitUntil(() -> player().posY == floor && mode(player()) == 2, 40));
        x = player().posX;
        press('3');
        waitUntil(() -> mode(player()) == 2, 40);
        // 3 * 22 * 128 is 8448, the same number the climb check below expects as the platform
        // height.
        assertTrue("a charged jump carries on", player().posX - x > 3 * 22 * 128);
        // The ladder fills column 11 from row 4 to row 6, with its top tile at row 3, level with
        // the platform tiles in columns 12 to 14.
        walkTo(11);
        hold(UP, 20);
        // Multiplication binds before the shift, so this is (3 * 22) << 7 = 8448.
        assertEquals("climbs to the platform", 3 * 22 << 7, player().posY);
        hold(RIGHT, 20);
        // The wall tile at row 2 of column 14 sits on the last platform tile, so walking right
        // stops in column 13.
        assertEquals("the wall block stops the walk", 13, column(player()));
        walkTo(11);
        hold(DOWN, 4);
        assertTrue("climbs down", GameScene.climbing);
        press('1');
        assertTrue("jumps off the ladder", waitUntil(() -> player().posY == floor, 40));
        assertTrue(column(player()) < 11);
    }

    @Test
    public void fallingBelowTheWorldCostsALife() {
        newGame();
        // Row 7 has no floor at columns 0 and 1, so holding LEFT from column 3 walks the player
        // off the level into the drop.
        down(LEFT);
        waitUntil(() -> GameScene.lives == 2, 60);
        up(LEFT);
        assertEquals(2, GameScene.lives);
        assertTrue("kept half a tile inside the world", player().posX >= 1408);
        assertEquals("NEVER GIVE UP!!!", GameScene.message);
    }

    @Test
    public void attackSpendsACoinAndFiresAFireball() {
        newGame();
        press('7');
        assertEquals(4, GameScene.coins);
        Actor fireball = null;
        // An active fireball has flag bit 0 set, and the loop keeps the last one found in the
        // pool.
        for (Actor f : GameScene.fireballs) {
            if ((f.flags & 1) != 0) {
                fireball = f;
            }
        }
        assertNotNull(fireball);
        int x = fireball.posX;
        frames(2);
        assertTrue("flies ahead", fireball.posX > x);
        // The fireball script clears flag 0 twelve ticks after it sets the speed, so a 20-frame
        // wait should see every fireball go out.
        assertTrue("goes out", waitUntil(() -> activeFireballs() == 0, 20));
        // In the air as well.
        press('5');
        frames(3);
        press('9');
        // Firing while airborne costs a coin too: 4 becomes 3.
        assertEquals(3, GameScene.coins);
    }

    static int activeFireballs() {
        int count = 0;
        for (Actor f : GameScene.fireballs) {
            // Adds flag bit 0 of each pooled fireball, so the result counts the active ones.
            count += f.flags & 1;
        }
        return count;
    }

    /** Through the doors to the enemies' room. */
    static void toEnemies() {
        newGame();
        // Column 17 holds the key, which the door at 16 needs before UP sends the player out of
        // the door at 25.
        walkTo(17);
        walkTo(16);
        press(UP);
        waitUntil(() -> column(player()) == 25, 20);
    }

    static int enemyHitPoints() {
        int sum = 0;
        for (int type = 8; type < 12; type++) {
            // Each enemy script stores 2 at rect index 3 on setup, so the sum starts at 8 and
            // drops when any enemy takes damage.
            sum += object(type).screenRect[3];
        }
        return sum;
    }

    @Test
    public void enemiesHurtOnTouchAndTakeFireballs() {
        toEnemies();
        down(RIGHT);
        assertTrue("touching hurts", waitUntil(() -> GameScene.energy == 4, 100));
        up(RIGHT);
        assertTrue(GameScene.hurtTimer > 20);
        frames(3);
        boolean shown = (player().flags & 0x10) != 0;
        frames(1);
        assertTrue("blinks", shown != ((player().flags & 0x10) != 0));
        // Each fireball either damages the enemy it meets or, from a flag 0x40 one, bounces.
        // The enemies walk about, so each shot is aimed at the nearest one.
        boolean hit = false;
        for (int shot = 0; shot < 6 && !hit; shot++) {
            // Waits out the hurt blink and any player entry from 4 up. The entries below 4 are
            // setup, the still ones and walking, so the shot is fired from the ground.
            waitUntil(() -> GameScene.hurtTimer == 0 && mode(player()) < 4, 60);
            Actor target = object(8);
            for (int type = 9; type < 12; type++) {
                Actor enemy = object(type);
                if (Math.abs(enemy.posX - player().posX) < Math.abs(target.posX - player().posX)) {
                    target = enemy;
                }
            }
            // One frame of walking turns the player to face the target before '7' fires.
            hold(target.posX < player().posX ? LEFT : RIGHT, 1);
            int hitPoints = enemyHitPoints();
            press('7');
            hit = waitUntil(() -> enemyHitPoints() < hitPoints || bounced(), 15);
        }
        assertTrue(hit);
    }

    static boolean bounced() {
        for (Actor f : GameScene.fireballs) {
            // Of the enemies, only type 11 sets flag 6 (0x40) in its setup, and this test counts
            // any fireball carrying that bit as a bounce.
            if ((f.flags & 0x40) != 0) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void trapMovesTurnsOnceBouncesAndStops() {
        newGame();
        Actor trap = object(2);
        // The trap starts at row 4 of column 22, above the floor, and its entry 1 gives it speed
        // 200 and gravity 100.
        assertTrue("bounces", waitUntil(() -> trap.speedY == -1280, 30));
        // The full wall at column 24 stands two columns to the trap's right.
        assertTrue("turns at the wall", waitUntil(() -> trap.mirrored, 30));
        assertTrue("stops", waitUntil(() -> (trap.flags & 1) == 0, 30));
        int x = trap.posX;
        frames(3);
        assertEquals(x, trap.posX);
    }

    @Test
    public void pickupsCountUpToTheirLimits() {
        newGame();
        // Starting from 3, the energy pickup at column 6 raises it to 4, and the full-energy
        // pickup at 7 must stop it at 5.
        GameScene.energy = 3;
        walkTo(6);
        assertEquals(6, GameScene.coins);
        assertEquals(4, GameScene.energy);
        walkTo(7);
        assertEquals(5, GameScene.energy);
        assertEquals("FULL ENERGY!", GameScene.message);
        walkTo(9);
        assertEquals(1, GameScene.questCollected);
        assertEquals("collected once", 6, GameScene.coins);
        // The coin does not stay on screen once touched, so its touched entry clears flag 0, and
        // type 0 keeps a second touch from counting.
        assertEquals(0, object(16).flags & 1);
        walkTo(11);
        hold(UP, 20);
        // The extra life sits at row 2 of column 13, on the platform, which is why the player
        // climbs first.
        walkTo(13);
        assertEquals(4, GameScene.lives);
        // Walking back over the ladder top at column 10 drops the player to the floor before it
        // heads on to the checkpoint at 15.
        walkTo(10);
        waitUntil(() -> !GameScene.climbing && GameScene.onGround, 30);
        walkTo(15);
        assertSame(object(22), GameScene.spawnPoint);
    }

    @Test
    public void keyOpensTheDoorsThatLeadToTheOtherOne() {
        newGame();
        walkTo(16);
        press(UP);
        assertEquals("KEY NOT FOUND!", GameScene.message);
        walkTo(17);
        assertEquals("KEY!", GameScene.message);
        walkTo(16);
        press(UP);
        assertTrue("out at the other door", waitUntil(() -> column(player()) == 25, 20));
        // The player comes out of the second door level with it.
        assertEquals(GameScene.player.posY, object(32).posY);
    }

    @Test
    public void bonusIsCountedAndShowsItsText() {
        newGame();
        walkTo(20);
        down(RIGHT);
        assertTrue(waitUntil(() -> GameScene.bonusCollected == 1, 20));
        up(RIGHT);
        // findNameId gives the table base, and entry 0 of the bonus table holds the offset of
        // "BONUS 1 FOUND!".
        assertEquals(ScriptVm.code[ScriptVm.findNameId("bilye_texts")], GameScene.textId);
        assertTrue("typed into the box", waitUntil(() -> GameScene.textFinished, 40));
        press(FIRE);
        assertEquals(0, GameScene.textId);
        frames(2);
        // Touching the bonus sets its type to 0 and clears its flag, so further frames must not
        // count it again.
        assertEquals("counted once", 1, GameScene.bonusCollected);
    }

    @Test
    public void exitClearsTheLevelOnceEverythingIsCollected() {
        newGame();
        walkTo(20);
        // The bonus at column 21 is still ahead, and the help text asks for every quest item and
        // bonus before the exit.
        assertEquals("COLLECT ALL QUEST ITEMS!", GameScene.message);
        walkTo(22);
        down(LEFT);
        assertTrue(waitUntil(() -> "LEVEL CLEAR!".equals(GameScene.message), 20));
        up(LEFT);
        assertTrue(waitUntil(() -> GameScene.stage == 1, 50));
        inLevel();
        // Reloading the save must give stage 1, the stage after training.
        GameScene.loadGame();
        assertEquals("the next stage is saved", 1, GameScene.stage);
    }

    @Test
    public void charactersSpeakAndArePickedUp() {
        newGame();
        walkTo(17);
        down(RIGHT);
        assertTrue(waitUntil(() -> GameScene.textId != 0, 20));
        up(RIGHT);
        // The speaker at column 18 shows entry 0 of the exclam0 table, the training greeting.
        assertEquals(ScriptVm.code[ScriptVm.findNameId("exclam0")], GameScene.textId);
        press(FIRE);
        Actor pickup = object(56);
        down(RIGHT);
        assertTrue(waitUntil(() -> GameScene.grabbedEntity == pickup, 20));
        up(RIGHT);
        // Entry 8 of the same table holds the TAKE ME ALONG text for the pickup character at
        // column 19.
        assertEquals(ScriptVm.code[ScriptVm.findNameId("exclam0") + 8], GameScene.textId);
        press(FIRE);
        assertEquals(0, pickup.flags & 1);
        assertNull(GameScene.selectedPickup);
        // Handles on the stack are one above their slot index, hence the - 1. The newest handle is
        // expected to be the sparkle spawned where the pickup stood.
        Actor sparkle = GameObject.slots[GameObject.handleStack[GameObject.stackTop - 1] - 1];
        assertEquals(ScriptVm.findNameId("PickSp"), sparkle.scriptBase);
        assertEquals(pickup.posX, sparkle.posX);
    }

    @Test
    public void losingEveryLifeEndsTheGame() {
        newGame();
        Actor coin = object(16);
        walkTo(15);
        // The coin at column 5 lies on the way to the checkpoint, so it is gone before the first
        // fall.
        assertEquals(0, coin.flags & 1);
        walkTo(2);
        down(LEFT);
        waitUntil(() -> GameScene.lives == 2, 60);
        up(LEFT);
        inLevel();
        assertEquals("back at the checkpoint", 15, column(player()));
        assertEquals("the coin is back", 1, coin.flags & 1);
        // The first fall left 2 lives, and two more falls reach 0. After the last fall no level
        // loads, so inLevel is skipped.
        for (int lives = 2; lives > 0; lives--) {
            walkTo(2);
            down(LEFT);
            waitUntil(() -> GameScene.transitionTimer > 0, 60);
            up(LEFT);
            if (lives > 1) {
                inLevel();
            }
        }
        assertTrue(waitUntil(() -> in(7), 80));
        press(FIRE);
        assertTrue(waitUntil(() -> in(2), 20));
    }

    @Test
    public void pauseMenuResumesOrDropsTheLevel() {
        newGame();
        walkTo(5);
        int x = player().posX;
        press(SOFT);
        assertEquals(6, GameScene.currentScene);
        hold(RIGHT, 5);
        assertEquals("frozen", x, player().posX);
        // The pause menu resumes with item 0 and drops the level with item 2.
        choose(0);
        assertEquals(4, GameScene.currentScene);
        assertEquals(x, player().posX);
        press(SOFT);
        choose(2);
        // Dropping the level clears the level scene's initialized flag, so the next visit sets the
        // scene up again.
        assertFalse(GameScene.sceneInitialized[4]);
        assertTrue(waitUntil(() -> in(2), 20));
    }

    @Test
    public void clearingStageElevenShowsTheEnding() {
        newGame();
        // Each '*' ends the current stage, counting stage up from 0 (training) to 12. After the
        // twelfth press the ending follows instead of a level, so inLevel is skipped.
        for (int stage = 1; stage <= 12; stage++) {
            press('*');
            int next = stage;
            assertTrue(waitUntil(() -> GameScene.stage == next, 20));
            if (stage < 12) {
                inLevel();
            }
        }
        assertTrue(waitUntil(() -> in(8), 30));
        // The ending scene script stores its text offset in register 1, and the ending scene shows
        // that text.
        assertEquals(ScriptVm.registers[1], GameScene.textId);
        press(FIRE);
        assertTrue(waitUntil(() -> in(2), 20));
    }

    @Test
    public void backgroundPausesTheLoopWithNoSecondThread() throws Exception {
        toTitle();
        choose(3);
        waitUntil(() -> in(3), 50);
        // pauseApp must stop the game loop, so the typing index stays the same over three frames.
        host().pauseApp();
        int typed = GameScene.charIndex;
        frames(3);
        assertEquals(typed, GameScene.charIndex);
        host().startApp();
        frames(3);
        assertTrue(GameScene.charIndex > typed);
        Thread thread = GameCanvas.gameThread;
        // Showing another screen hides the canvas. Three frames pass first, so the typing has
        // stopped before the index is read.
        midlet.setScreen(new javax.microedition.lcdui.Form("away"));
        frames(3);
        typed = GameScene.charIndex;
        frames(3);
        assertEquals(typed, GameScene.charIndex);
        midlet.setScreen(null);
        frames(3);
        assertTrue(GameScene.charIndex > typed);
        assertSame(thread, GameCanvas.gameThread);
        // Counts every stack currently in GameCanvas.run. Exactly one means that resuming reused
        // the loop and did not start a second thread.
        int loops = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement element : stack) {
                loops += element.getClassName().equals("game.GameCanvas")
                        && element.getMethodName().equals("run") ? 1 : 0;
            }
        }
        assertEquals(1, loops);
    }

    static org.microemu.MIDletAccess host() {
        return org.microemu.MIDletBridge.getMIDletAccess();
    }

    @Test
    public void testKeysFlyTheCameraAndEndTheLevel() {
        newGame();
        assertTrue("turned on at the intro", GameScene.playerActive);
        press('0');
        assertTrue(GameScene.freeCamera);
        int y = player().posY;
        hold(UP, 3);
        // 2 * 1024 = 2048: in three frames of UP the free camera must lift the player at least
        // that far.
        assertTrue("flies", player().posY <= y - 2 * 1024);
        press('0');
        assertFalse(GameScene.freeCamera);
        press('*');
        assertTrue(waitUntil(() -> GameScene.stage == 1, 20));
    }
}
