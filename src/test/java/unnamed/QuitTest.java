package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import IxbeTro.JAmain;

/** J8: Quit on the main menu ends the game thread and the MIDlet. */
public class QuitTest {

    @Test
    public void quitEndsTheGame() throws Exception {
        GameHost.startToMenu();
        for (int i = 0; i < 3; i++) {
            GameHost.press(GameHost.RIGHT);
            Thread.sleep(500);
        }
        GameHost.press(GameHost.FIRE);
        assertTrue(GameHost.waitFor(new GameHost.Check() {
            public boolean ok() throws Exception { return GameHost.get("gameThread") == null; }
        }, 3000));
        assertTrue(GameHost.waitFor(new GameHost.Check() {
            public boolean ok() { return !(JAmain.display.getCurrent() instanceof GameApp); }
        }, 3000));
    }
}
