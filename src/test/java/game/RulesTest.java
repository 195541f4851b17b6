/*
 * Builds actors and game state by hand, calls the GameScene, GameObject, TileMap, ScriptVm and
 * Actor methods directly, and checks the values they leave behind. Those classes keep their state
 * in static fields, so setUp rewrites the fields these tests read before each test. Positions are
 * pixels shifted left by 7, and a tile is 22 pixels wide, as in actor(). Tests that swap in their
 * own arrays (fireballs, code, name tables, tile maps) leave them set for later tests.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The rules that the jobs rest on, run on the game's classes with no emulator. */
public class RulesTest {

    Actor player, enemy;

    /**
     * Packs the type into the top byte of flags, the mode into bits 8 to 15 and 0x35 into the low
     * byte, then centres the actor in the column on tile row 7; for column 5, posX is (5 * 22 +
     * 11) << 7 = 15488 and posY is 154 << 7 = 19712.
     */
    static Actor actor(int type, int mode, int column) {
        Actor actor = new Actor();
        actor.reset();
        actor.flags = type << 24 | mode << 8 | 0x35;
        actor.screenRect = new int[8];
        actor.sprite = new Sprite();
        actor.sprite.cellWidth = 14;
        actor.sprite.cellHeight = 14;
        actor.posX = (column * 22 + 11) << 7;
        actor.posY = 7 * 22 << 7;
        return actor;
    }

    @Before
    public void setUp() {
        // Player (mode 2) and enemy (type 8, mode 1) share column 5 and row 7, so they touch; the
        // tests read the enemy's screenRect[3] as its hit points.
        GameObject.scratchShorts = new short[64];
        player = actor(1, 2, 5);
        enemy = actor(8, 1, 5);
        enemy.screenRect[3] = 2;
        GameScene.player = player;
        GameScene.previousMode = 2;
        GameScene.hurtTimer = 0;
        GameScene.textId = 0;
        GameScene.transitionTimer = 0;
        GameScene.activeFireballs = 0;
        GameScene.energy = 5;
        GameScene.lives = 3;
    }

    @Test
    public void stompDamagesUnlessTheEnemyHasFlag8() {
        // Ten pixels above the enemy and falling at speedY 300 with previousMode 4 counts as a
        // stomp: one hit point goes, the enemy takes mode 10 and the player bounces into mode 4.
        player.posY -= 10 << 7;
        player.speedY = 300;
        GameScene.previousMode = 4;
        GameScene.updateEntity(enemy);
        assertEquals(1, enemy.screenRect[3]);
        assertEquals(10, enemy.flags >>> 8 & 255);
        assertEquals("the player bounces", 4, player.flags >>> 8 & 255);
        assertEquals(5, GameScene.energy);

        Actor spiked = actor(8, 1, 5);
        // With flag 8 the same stomp leaves the hit points and costs the player one energy and a
        // 32-tick hurt timer instead.
        spiked.flags |= 8;
        spiked.screenRect[3] = 2;
        GameScene.updateEntity(spiked);
        assertEquals(2, spiked.screenRect[3]);
        assertEquals("hurt instead", 4, GameScene.energy);
        assertEquals(32, GameScene.hurtTimer);
    }

    @Test
    public void fireballsDamageOrBounceOffFlag40() {
        Actor fireball = actor(0, 2, 5);
        // Six fireball slots, of which only the first keeps bit 1 of flags, the bit the test reads
        // as still flying.
        GameScene.fireballs = new Actor[] { fireball, actor(0, 0, 0), actor(0, 0, 0),
                actor(0, 0, 0), actor(0, 0, 0), actor(0, 0, 0) };
        for (int i = 1; i < 6; i++) {
            GameScene.fireballs[i].flags &= ~1;
        }
        // Moving the player to x 0 keeps it off the enemy, so only the fireball touches.
        player.posX = 0;
        GameScene.activeFireballs = 1;
        enemy.flags |= 0x40;
        GameScene.updateEntity(enemy);
        assertEquals(2, enemy.screenRect[3]);
        assertTrue(fireball.mirrored);
        assertEquals(0x40, fireball.flags & 0x40);
        assertEquals("still flying", 1, fireball.flags & 1);

        enemy.flags &= ~0x40;
        // At one hit point the fireball kills: the enemy goes to mode 11 and the fireball's bit 1
        // clears; the re-armed fireball is then left alone.
        enemy.screenRect[3] = 1;
        GameScene.updateEntity(enemy);
        assertEquals(0, fireball.flags & 1);
        assertEquals("the last hit point kills", 11, enemy.flags >>> 8 & 255);
        fireball.flags |= 1;
        GameScene.updateEntity(enemy);
        assertEquals("a dying enemy takes no fireball", 1, fireball.flags & 1);
    }

    @Test
    public void theLastEnergyCostsALifeOnlyOnce() {
        // The touch takes the last energy: lives go from 3 to 2, the player enters mode 11 and
        // transitionTimer starts at 40.
        GameScene.energy = 1;
        GameScene.updateEntity(enemy);
        assertEquals(2, GameScene.lives);
        assertEquals(11, player.flags >>> 8 & 255);
        assertEquals(40, GameScene.transitionTimer);
        assertEquals("NEVER GIVE UP!!!", GameScene.message);
        // Once the player is in mode 11, another loseLife call must not take a second life.
        GameScene.previousMode = 11;
        GameScene.loseLife();
        assertEquals(2, GameScene.lives);
    }

    @Test
    public void touchesCompareWidthsAcross() {
        // As Actor.update stores them: the width in cellHeight, the height in cellWidth.
        player.sprite.cellHeight = 12;
        player.sprite.cellWidth = 20;
        enemy.sprite.cellHeight = 8;
        enemy.sprite.cellWidth = 26;
        // The widths in cellWidth are larger than those in cellHeight, so whether a 15- or 7-pixel
        // gap counts as a touch shows which field is read.
        enemy.posX = player.posX + (15 << 7);
        GameScene.updateEntity(enemy);
        assertEquals("10 pixels apart is no touch", 5, GameScene.energy);
        enemy.posX = player.posX + (7 << 7);
        GameScene.updateEntity(enemy);
        assertEquals(4, GameScene.energy);
    }

    @Test
    public void animationTileBytesAreUnsigned() {
        // One frame, tile 200.
        GameObject.scratchShorts = new short[] { (short) (1 | 200 << 8) };
        // Row 200 must exist; the byte 200 is -56 as a Java byte, so reading it signed would not
        // give 200 or reach that row.
        player.sprite.frameData = new byte[201][8];
        player.sprite.frameData[200][2] = 9;
        player.update();
        assertEquals(200, player.animState >>> 8 & 255);
        assertEquals(9, player.sprite.cellHeight);
    }

    @Test
    public void pickupsStopAtTheirLimits() {
        // Each pickup is already at its limit (25 coins, 5 energy, 5 lives) and must not raise it;
        // the last case puts the coin one column, 22 pixels, away.
        GameScene.coins = 25;
        GameScene.updateEntity(actor(16, 0, 5));
        assertEquals(25, GameScene.coins);
        GameScene.updateEntity(actor(17, 0, 5));
        assertEquals(5, GameScene.energy);
        GameScene.lives = 5;
        GameScene.updateEntity(actor(21, 0, 5));
        assertEquals(5, GameScene.lives);
        Actor far = actor(16, 0, 6);
        GameScene.coins = 3;
        GameScene.updateEntity(far);
        assertEquals("a tile away is not a touch", 3, GameScene.coins);
    }

    @Test
    public void exitStartsTheClearOnceAndOnlyOnFoot() {
        // Type 23 is the exit; with a quest target of 1 and none collected it only sets the
        // message.
        Actor exit = actor(23, 0, 5);
        GameScene.questTarget = 1;
        GameScene.questCollected = 0;
        GameScene.bonusTotal = GameScene.bonusCollected = 0;
        GameScene.updateEntity(exit);
        assertEquals("COLLECT ALL QUEST ITEMS!", GameScene.message);
        assertEquals(0, GameScene.transitionTimer);
        GameScene.questCollected = 1;
        // Mode 4 blocks the clear, mode 3 starts it (timer 40, player mode 13), and a timer
        // already running at 30 is not restarted.
        GameScene.previousMode = 4;
        GameScene.updateEntity(exit);
        assertEquals("not in a jump", 0, GameScene.transitionTimer);
        GameScene.previousMode = 3;
        GameScene.updateEntity(exit);
        assertEquals(40, GameScene.transitionTimer);
        assertEquals(13, player.flags >>> 8 & 255);
        GameScene.transitionTimer = 30;
        GameScene.updateEntity(exit);
        assertEquals(30, GameScene.transitionTimer);
    }

    @Test
    public void handleStackKeepsOrderAndShrinksFromTheTop() {
        // The bottom entry -127 is the world marker; each allocated slot's handle is pushed above
        // it, so three slots bring stackTop to 4.
        GameObject.resetAll();
        GameObject.pushHandle(-127);
        Actor a = GameObject.allocSlot();
        GameObject.pushLastHandle();
        Actor b = GameObject.allocSlot();
        GameObject.pushLastHandle();
        Actor c = GameObject.allocSlot();
        GameObject.pushLastHandle();
        assertEquals(4, GameObject.stackTop);
        assertEquals(3, GameObject.lastHandle);
        // Removing a middle handle zeroes its entry without moving stackTop; removing the top one
        // drops stackTop past the zeroed entries down to the marker.
        GameObject.removeHandle(b);
        assertEquals("zeroed in place", 0, GameObject.handleStack[2]);
        assertEquals(4, GameObject.stackTop);
        GameObject.removeHandle(a);
        assertEquals("found past the emptied entry", 0, GameObject.handleStack[1]);
        GameObject.removeHandle(c);
        assertEquals("down to the world marker", 1, GameObject.stackTop);
        assertEquals(-127, GameObject.handleStack[0]);
        GameObject.removeHandle(b);
        assertEquals("not found leaves it", 1, GameObject.stackTop);
    }

    @Test
    public void tileLookupReadsTheCellOrZero() {
        // The test places an 8 by 8 tile block in cell 1, so x 10, y 3 is column 2, row 3 of block
        // 0, index 3 * 8 + 2; cells set to -1 read as 0.
        TileMap.mapCols = 2;
        TileMap.mapShift = 1;
        TileMap.widthInTiles = 16;
        TileMap.heightInTiles = 8;
        for (int i = 0; i < 64; i++) {
            TileMap.cellIndex[i] = -1;
        }
        TileMap.cellIndex[1] = 0;
        TileMap.tileData[3 * 8 + 2] = 7;
        assertEquals(7, TileMap.getTileAt(10, 3));
        assertEquals("an empty cell", 0, TileMap.getTileAt(2, 3));
        assertEquals("outside", 0, TileMap.getTileAt(16, 3));
        assertEquals(0, TileMap.getTileAt(10, -1));
    }

    @Test
    public void textEntriesTakeTheirLengthInShorts() {
        // "ABC" (3 shorts), "" (1), "WXYZ" (3).
        ScriptVm.code = new short[] { 3 | 'A' << 8, 'B' | 'C' << 8, 0, 0, 4 | 'W' << 8,
                'X' | 'Y' << 8, 'Z', 0 };
        // The low byte of the first short is the length; the characters land from strBuffer[1],
        // with a 0 after them.
        assertEquals(3, ScriptVm.readEntry(0));
        assertEquals("ABC", new String(ScriptVm.strBuffer, 1, 3));
        assertEquals(0, ScriptVm.strBuffer[4]);
        ScriptVm.skipEntries(0, 1);
        assertEquals(0, ScriptVm.lastLength);
        // Skipping two entries from 0 returns 7, the index just past the third entry, and leaves
        // that entry's text in strBuffer.
        assertEquals(7, ScriptVm.skipEntries(0, 2));
        assertEquals("WXYZ", new String(ScriptVm.strBuffer, 1, 4));
    }

    @Test
    public void namesMatchWholeOrGiveZero() {
        // Names are zero-terminated bytes; 40000 stored as a short must come back as 40000, so ids
        // read unsigned.
        ScriptVm.nameTable = new byte[][] { "maps\0".getBytes(), "mapInit\0".getBytes() };
        ScriptVm.nameIds = new short[] { 10, (short) 40000 };
        assertEquals(10, ScriptVm.findNameId("maps"));
        assertEquals(40000, ScriptVm.findNameId("mapInit"));
        assertEquals(0, ScriptVm.findNameId("mapX"));
        // exclam10 comes first and starts with exclam1, so a prefix match would wrongly return 10.
        ScriptVm.nameTable = new byte[][] { "exclam10\0".getBytes(), "exclam1\0".getBytes() };
        assertEquals("a longer name first", 40000, ScriptVm.findNameId("exclam1"));
    }

    @Test
    public void scriptsWaitJumpAndChangeEntry() {
        Actor actor = actor(8, 0, 1);
        // Entry table at 1: entry 0 at 3, entry 1 at 8. Entry 0 waits 3 ticks, sets speed X
        // and goes to entry 1, which sets speed Y and stops.
        ScriptVm.code = new short[] { 0, 3, 8, 12 | 3 << 8, 14 | 1 << 8, 5, 17 | 1 << 8, 0,
                14 | 2 << 8, 7, 19 | 1 << 8, 0, 0 };
        // scratchShorts is pointed at the same code, so the actor's scripts and animations read
        // one array.
        GameObject.scratchShorts = ScriptVm.code;
        actor.scriptBase = 1;
        actor.runAt(0, actor);
        assertEquals(2, actor.waitTicks);
        actor.execute(actor, null);
        actor.execute(actor, null);
        assertEquals(0, actor.speedX);
        actor.execute(actor, null);
        assertEquals("resumes on the third call", 5, actor.speedX);
        assertEquals(7, actor.speedY);
        assertEquals(1, actor.flags >>> 8 & 255);
        assertEquals("a new entry flags the AI", 0x80, actor.flags & 0x80);
        assertEquals(-1, actor.pc);
    }

    @Test
    public void setAnimRestartsOnlyWhenForcedOrNew() {
        // With the actor already in mode 3, an unforced setAnim(3) keeps speedX; forcing it clears
        // speedX, reloads pc and sets the 0x15 bits.
        GameObject.scratchShorts = new short[] { 0, 0, 0, 9, 0 };
        player.speedX = 640;
        player.flags = player.flags & ~0xFF00 | 3 << 8;
        player.setAnim(3, false);
        assertEquals(640, player.speedX);
        player.setAnim(3, true);
        assertEquals(0, player.speedX);
        assertEquals(9, player.pc);
        assertEquals(0x15, player.flags & 0x15);
    }
}
