/*
 * Waits on the idle main menu until demo mode turns on, then checks that level 1 runs with no
 * hint, that nothing is saved, and that one key press ends the demo back at the menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J9: 15 s without a key on the main menu starts level 1 in demo mode; a key ends it. */
public class DemoTest {

    @Test
    public void idleMenuPlaysTheDemoUntilAKey() throws Exception {
        GameHost.startToMenu();
        assertFalse(GameApp.demoMode);
        // Allows 17 s, the 15 s idle time plus some margin.
        assertTrue(GameHost.waitFor(new GameHost.Check() {
            public boolean ok() { return GameApp.demoMode; }
        }, 17000));
        GameHost.waitForLevel(1);
        assertEquals("", GameHost.get("messageText"));
        // The demo must not have saved a record.
        TextRenderer.openStore("JADNMQ");
        assertNull(TextRenderer.loadRecord());
        TextRenderer.closeStore();
        // The demo is still running after a further 1.5 s without keys.
        Thread.sleep(1500);
        assertTrue(GameApp.demoMode);
        GameHost.press(GameHost.FIRE);
        assertTrue(GameHost.waitFor(new GameHost.Check() {
            public boolean ok() throws Exception { return (Boolean) GameHost.get("inMenu"); }
        }, 2000));
        assertFalse(GameApp.demoMode);
        assertEquals(0, GameHost.menu("menuMode"));
    }
}
