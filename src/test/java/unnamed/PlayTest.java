package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J10: moving the cursor and the dragon, carrying and dropping a brick, the HUD timer. */
public class PlayTest {

    @Test
    public void cursorCarryDropAndTimer() throws Exception {
        GameHost.startToMenu();
        GameHost.playLevel(1);
        assertEquals(2, GameApp.cursorX);
        assertEquals(9, GameApp.cursorY);

        GameHost.press(GameHost.RIGHT);               // jumps to the next brick; the dragon faces right
        assertEquals(3, GameApp.cursorX);
        GameHost.press(GameHost.RIGHT);               // over the gap at 4 to the brick at 5
        assertEquals(5, GameApp.cursorX);
        assertEquals(0, ((AnimatedSprite) GameHost.get("dragon")).flipMode);
        GameHost.press(GameHost.LEFT);
        assertEquals(3, GameApp.cursorX);
        assertEquals(2, ((AnimatedSprite) GameHost.get("dragon")).flipMode);

        GameHost.goTo(2, 9);                          // the start brick can't be lifted
        GameHost.press(GameHost.FIRE);
        assertFalse((Boolean) GameHost.get("carryingBrick"));

        GameHost.goTo(13, 9);
        GameHost.press(GameHost.FIRE);
        assertTrue((Boolean) GameHost.get("carryingBrick"));
        GameHost.press(GameHost.RIGHT);               // the next free cell the brick may stand on
        assertEquals(14, GameApp.cursorX);
        GameHost.press(GameHost.FIRE);                // dropped one cell on: a move, recorded for undo
        assertEquals(14, GameApp.bricks[7].col);
        assertEquals(1, GameHost.get("movesLeft"));
        assertEquals(1, GameApp.undoStack.size());

        int seconds = (Integer) GameHost.get("secondsLeft");
        Thread.sleep(2200);
        assertTrue((Integer) GameHost.get("secondsLeft") <= seconds - 2);
        GameHost.set("secondsLeft", 1);
        assertTrue(GameHost.waitForEnd());
        Thread.sleep(300);
        assertEquals(4, GameApp.failReason);
        assertTrue(GameHost.waitFor(() -> ((String) GameHost.get("messageText")).endsWith("TIME IS OUT!"), 3000));
        assertNull(GameHost.paintError);
    }
}
