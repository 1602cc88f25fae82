/*
 * Walks the main menu's selectedItem with the arrow keys. Left at item 0 stays at 0, five rights
 * reach items 1 to 5, a sixth right stays at 5, and left then gives 4.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J3: left and right slide through the main menu items, and stop at both ends. */
public class MainMenuTest {

    @Test
    public void arrowsSlideToTheNeighbouringItems() throws Exception {
        GameHost.startToMenu();
        assertEquals(0, GameHost.menu("selectedItem"));
        GameHost.press(GameHost.LEFT);
        // The sleeps let each slide finish before the index is read.
        Thread.sleep(400);
        assertEquals(0, GameHost.menu("selectedItem"));
        for (int i = 1; i <= 5; i++) {
            GameHost.press(GameHost.RIGHT);
            Thread.sleep(600);
            assertEquals(i, GameHost.menu("selectedItem"));
        }
        GameHost.press(GameHost.RIGHT);
        Thread.sleep(400);
        assertEquals(5, GameHost.menu("selectedItem"));
        GameHost.press(GameHost.LEFT);
        Thread.sleep(600);
        assertEquals(4, GameHost.menu("selectedItem"));
    }
}
