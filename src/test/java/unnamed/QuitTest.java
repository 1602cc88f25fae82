package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import org.microemu.MIDletBridge;

import IxbeTro.JAmain;

/** J8: Quit on the main menu ends the game thread and the MIDlet. */
public class QuitTest {

    @Test
    public void quitEndsTheGame() throws Exception {
        GameHost.startToMenu();
        GameHost.select(3);
        assertTrue(GameHost.waitFor(new GameHost.Check() {
            public boolean ok() throws Exception { return GameHost.get("gameThread") == null; }
        }, 3000));
        assertTrue(GameHost.waitFor(new GameHost.Check() {
            public boolean ok() { return MIDletBridge.getCurrentMIDlet() != JAmain.me; }
        }, 3000));
    }
}
