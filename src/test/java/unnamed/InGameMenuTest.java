/*
 * Drives level 1 through each in-game menu item and checks its effect. Moving brick 7 from column
 * 13 to column 4 spends one of the level's two moves. Resume keeps that move, and Undo Move gives
 * it back. Restart is then checked by the identity of the bricks array. Hiding the canvas is the
 * other way into the menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J15: # or hiding the screen opens the in-game menu: Resume, Undo Move, Restart, Options, Quit. */
public class InGameMenuTest {

    /**
     * Opens the menu with the right soft key, checks it is in mode 1, then selects an item by
     * index, 0 to 4.
     */
    private static void choose(int item) throws Exception {
        GameHost.press(GameHost.SOFT_RIGHT);
        assertTrue((Boolean) GameHost.get("inMenu"));
        assertEquals(1, GameHost.menu("menuMode"));
        GameHost.select(item);
    }

    @Test
    public void inGameMenuItemsDoTheirJobs() throws Exception {
        GameApp game = GameHost.startToMenu();
        GameHost.startLevelOne();

        GameHost.moveBrick(13, 9, 4, 9);
        assertEquals(1, GameHost.get("movesLeft"));
        choose(0);                                   // Resume
        assertFalse((Boolean) GameHost.get("inMenu"));
        assertEquals(4, GameApp.bricks[7].col);
        choose(1);                                   // Undo Move
        assertFalse((Boolean) GameHost.get("inMenu"));
        assertEquals(2, GameHost.get("movesLeft"));
        assertEquals(13, GameApp.bricks[7].col);

        // Restart is seen by identity: the reloaded level must build a new bricks array.
        Brick[] before = GameApp.bricks;
        choose(2);                                   // Restart
        // Level 1 is already current, so waiting for loading first makes sure the reload has begun
        // before waitForLevel can return.
        GameHost.waitFor(new GameHost.Check() { public boolean ok() { return GameApp.loading; } }, 3000);
        GameHost.waitForLevel(1);
        assertNotSame(before, GameApp.bricks);

        // The menu must open without the soft key here, so the remaining items are reached by
        // select alone.
        game.hideNotify();
        assertTrue((Boolean) GameHost.get("inMenu"));
        GameHost.select(3);                          // Options
        assertEquals(2, GameHost.menu("menuMode"));
        GameHost.press(GameHost.FIRE);              // Back
        assertEquals(1, GameHost.menu("menuMode"));
        // Quit returns to menu mode 0, the main menu, so inMenu stays true.
        GameHost.select(4);                          // Quit
        assertTrue((Boolean) GameHost.get("inMenu"));
        assertEquals(0, GameHost.menu("menuMode"));
    }
}
