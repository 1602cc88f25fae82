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
        GameApp game = GameHost.startToMenu();
        GameHost.press(GameHost.FIRE);
        GameHost.waitForLevel(1);
        GameHost.closeMessages();
        assertNull(saved());
        GameHost.solveAndPush(new int[][] {{13, 9, 4, 9}, {15, 9, 7, 9}});
        assertTrue(GameHost.waitForEnd());
        assertTrue(GameApp.won);
        Thread.sleep(1000);
        GameHost.press(GameHost.FIRE);
        GameHost.waitForLevel(2);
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
