package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** EXIT ends the MIDlet, so it runs in a JVM of its own. */
public class ExitTest {

    @Test
    public void exitStopsTheSoundsAndEndsTheMidlet() throws Exception {
        toTitle();
        if (GameCanvas.settings[0] == 0) {
            choose(2);
        }
        assertTrue(ScriptVm.sounds[ScriptVm.lastSound].playing);
        while (GameScene.menuCursor != 4) {
            press(DOWN);
        }
        assertEquals("EXIT", GameScene.menuItems[GameScene.menuCursor]);
        // The loop stops with the MIDlet, so no frames are counted from here.
        down(FIRE);
        for (int i = 0; i < 50 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
            Thread.sleep(100);
        }
        assertNotSame("MicroEmulator took the MIDlet down", midlet, MIDletBridge.getCurrentMIDlet());
        assertFalse(ScriptVm.sounds[ScriptVm.lastSound].playing);
        assertTrue(GameCanvas.paused);
    }
}
