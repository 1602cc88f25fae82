package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J5: loading a level after the first saves "N;" in JADNMQ, and Continue starts there. */
public class ContinueTest {

    private static String saved() {
        TextRenderer.openStore("JADNMQ");
        String s = TextRenderer.loadRecord();
        TextRenderer.closeStore();
        return s;
    }

    @Test
    public void continueStartsAtTheSavedLevel() throws Exception {
        GameHost.startToMenu();
        GameHost.startLevelOne();
        assertNull(saved());
        GameHost.winLevelOne();
        assertEquals("2;", saved());

        GameHost.press(GameHost.SOFT_RIGHT);
        GameHost.select(4);                          // Quit, to the main menu
        assertEquals(0, GameHost.menu("menuMode"));
        GameHost.select(1);                          // Continue
        GameHost.waitForLevel(2);
        assertEquals(2, GameApp.level);
        assertTrue(((String) GameHost.get("messageText")).startsWith("Red bricks"));
    }
}
