/*
 * Plays the last level from a saved record, makes five moves and checks the level is won. Then one
 * fire starts the end sequence and a second returns to the menu with the end image released.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J16: after level 60 the end picture shows; fire returns to the main menu. */
public class EndTest {

    @Test
    public void lastLevelShowsTheEndThenTheMenu() throws Exception {
        GameHost.startToMenu();
        GameHost.playLevel(60);
        // Each move is {col, row, dropCol, dropRow}.
        GameHost.solveAndPush(new int[][] {{24, 9, 5, 9}, {26, 9, 8, 9}, {28, 9, 11, 9}, {30, 9, 14, 9}, {32, 9, 17, 9}});
        assertTrue(GameHost.waitForEnd());
        assertTrue(GameApp.won);
        Thread.sleep(1000);
        GameHost.press(GameHost.FIRE);
        // The first fire starts the end sequence; the second one leaves it.
        assertTrue(GameHost.waitFor(new GameHost.Check() {
            public boolean ok() throws Exception { return (Boolean) GameHost.get("endSequence"); }
        }, 3000));
        GameHost.press(GameHost.FIRE);
        assertTrue((Boolean) GameHost.get("inMenu"));
        assertTrue(GameHost.get("endImage") == null);
    }
}
