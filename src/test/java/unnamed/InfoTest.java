/*
 * Checks what the left soft key shows in level 1. With a brick selected, it shows that brick's
 * description and marks the brick seen. On an empty cell, where selectedBrick is -1, it shows an
 * empty message that fire closes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J11: * shows the selected brick's description and marks it seen, or the legend of all bricks. */
public class InfoTest {

    @Test
    public void infoShowsTheDescriptionOrTheLegend() throws Exception {
        GameApp game = GameHost.startToMenu();
        GameHost.playLevel(1);
        // The cursor lands on brick 1, while its description and seen flag are entry 0, one below
        // the selected brick.
        GameHost.press(GameHost.RIGHT);
        assertEquals(1, GameApp.selectedBrick);
        GameHost.press(GameHost.SOFT_LEFT);
        assertTrue(game.messageShown);
        assertEquals(game.brickDescriptions[0], GameHost.get("messageText"));
        assertTrue(game.brickSeen[0]);
        GameHost.closeMessages();
        assertFalse(game.messageShown);

        GameHost.goTo(0, 9);
        assertEquals(-1, GameApp.selectedBrick);
        GameHost.press(GameHost.SOFT_LEFT);
        assertTrue(game.messageShown);
        assertEquals("", GameHost.get("messageText"));
        GameHost.press(GameHost.FIRE);
        assertFalse(game.messageShown);
    }
}
