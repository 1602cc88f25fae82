package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J2: NO (left soft key) builds the player too, and turns sound and effects off on the next key. */
public class SoundPromptNoTest {

    @Test
    public void promptNoTurnsSoundOffOnTheNextKey() throws Exception {
        GameHost.start();
        Thread.sleep(300);
        GameHost.press(GameHost.SOFT_LEFT);
        assertTrue(GameHost.waitFor(new GameHost.Check() {
            public boolean ok() { return GameApp.soundPlayer != null && !GameApp.loadSoundRequested; }
        }, 5000));
        assertNotNull(GameApp.soundPlayer);
        assertTrue(SoundPlayer.soundOn);
        GameHost.press(GameHost.RIGHT);
        assertFalse(SoundPlayer.soundOn);
        assertFalse(SoundPlayer.effectsOn);
    }
}
