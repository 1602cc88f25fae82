/*
 * Follows Start from the main menu into level 1. Fire leaves the menu and shows the map, and its
 * icon is there half a second later. Then loading rises, and level 1 arrives with its hint, two
 * moves, 90 seconds and no paint error.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J4: Start shows the location map, the loading screen, then level 1 with its hint. */
public class StartGameTest {

    @Test
    public void startShowsTheMapThenLevelOneWithItsHint() throws Exception {
        GameApp game = GameHost.startToMenu();
        GameHost.press(GameHost.FIRE);
        assertFalse((Boolean) GameHost.get("inMenu"));
        assertTrue(game.showMap);
        Thread.sleep(500);
        assertNotNull(game.mapIcon);
        // The map comes before loading, so this wait allows the longest time.
        assertTrue(GameHost.waitFor(new GameHost.Check() {
            public boolean ok() { return GameApp.loading; }
        }, 15000));
        GameHost.waitForLevel(1);
        // Only the opening words of the hint are matched.
        assertTrue(((String) GameHost.get("messageText")).startsWith("The Domino-Topple mania"));
        Thread.sleep(300);
        assertNotNull(game.messageBox);
        assertEquals(2, GameHost.get("movesLeft"));
        assertEquals(90, GameHost.get("secondsLeft"));
        assertNull(GameHost.paintError);
    }
}
