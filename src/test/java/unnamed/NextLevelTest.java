package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J14: after a win fire loads the next level, with the map before a new location, and a magic key. */
public class NextLevelTest {

    @Test
    public void winLoadsTheNextLocationAndEarnsAKey() throws Exception {
        GameHost.startToMenu();
        GameHost.playLevel(15);
        assertEquals(0, GameHost.get("bonusCount"));
        GameHost.solveAndPush(new int[][] {{18, 9, 3, 9}, {20, 9, 6, 9}});
        assertTrue(GameHost.waitForEnd());
        assertTrue(GameApp.won);
        Thread.sleep(1000);
        GameHost.press(GameHost.FIRE);
        assertTrue(GameHost.waitFor(() -> GameHost.game.showMap, 3000));
        GameHost.waitForLevel(16);
        assertEquals(1, GameHost.get("bonusCount"));
    }
}
