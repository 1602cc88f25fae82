/*
 * Moves brick 7 in level 1, then checks three number keys through their status text. Key 7 puts
 * the brick back at column 13, restores the move and empties the undo stack. Key 9 locks the
 * camera, and pressing it again unlocks it. Key 3 without a magic key adds no time. With
 * bonusCount set to 1, it adds 15 seconds and spends the key.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J12: 7 undoes the last move, 9 switches the camera, 3 spends a magic key for 15 seconds. */
public class UndoCameraBonusTest {

    @Test
    public void undoCameraAndBonusKeys() throws Exception {
        GameApp game = GameHost.startToMenu();
        GameHost.playLevel(1);
        GameHost.moveBrick(13, 9, 4, 9);
        assertEquals(1, GameHost.get("movesLeft"));
        GameHost.press(game.KEY_NUM7);
        assertEquals(13, GameApp.bricks[7].col);
        assertEquals(2, GameHost.get("movesLeft"));
        assertEquals(0, GameApp.undoStack.size());
        assertEquals("Undo last move", GameApp.statusText);

        GameHost.press(game.KEY_NUM9);
        assertTrue(GameApp.cameraLocked);
        assertEquals("Camera OFF", GameApp.statusText);
        GameHost.press(game.KEY_NUM9);
        assertFalse(GameApp.cameraLocked);
        assertEquals("Camera ON", GameApp.statusText);

        int seconds = (Integer) GameHost.get("secondsLeft");
        GameHost.press(game.KEY_NUM3);                // no magic key yet
        // The timer may tick during the press, so the count may fall but must not rise.
        assertTrue((Integer) GameHost.get("secondsLeft") <= seconds);
        GameHost.set("bonusCount", 1);
        seconds = (Integer) GameHost.get("secondsLeft");
        GameHost.press(game.KEY_NUM3);
        // Fourteen rather than 15 leaves room for one second to tick away between the read and the
        // press.
        assertTrue((Integer) GameHost.get("secondsLeft") >= seconds + 14);
        assertEquals(0, GameHost.get("bonusCount"));
        assertEquals("Bonus Time +15", GameApp.statusText);
    }
}
