package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J13: key 1 sets off the chain; a win, and each way a level fails with its reason. */
public class PushTest {

    private static void expectFail(int reason, String text) throws Exception {
        assertTrue(GameHost.waitForEnd());
        assertTrue(GameApp.failed);
        Thread.sleep(300);
        assertEquals(reason, GameApp.failReason);
        assertTrue(GameHost.waitFor(() -> ((String) GameHost.get("messageText")).endsWith(text), 3000));
        GameHost.closeMessages();
        GameHost.press(GameHost.FIRE);               // after a fail, fire reloads the level
    }

    @Test
    public void pushWinsOrFailsWithItsReason() throws Exception {
        GameApp game = GameHost.startToMenu();
        GameHost.playLevel(1);
        GameHost.press(game.KEY_NUM1);                // the gaps stop the chain
        expectFail(3, "You MUST use ALL the bricks and ALL the objects");
        GameHost.waitForLevel(1);
        assertEquals(1, GameApp.level);
        GameHost.closeMessages();

        GameHost.goTo(9, 9);                          // the brick before the green one
        GameHost.press(game.KEY_NUM1);
        expectFail(1, "Green brick must be the LAST to FALL");
        GameHost.waitForLevel(1);
        GameHost.closeMessages();

        GameHost.winLevelOne();                       // the green brick falls last
        GameHost.closeMessages();
        GameHost.goTo(10, 9);                         // the red brick breaks when pushed
        GameHost.press(game.KEY_NUM1);
        expectFail(2, "You've broken a brick");
    }
}
