package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J2: NO (left soft key) builds the player too, and turns sound and effects off. */
public class SoundPromptNoTest {

    @Test
    public void promptNoTurnsSoundAndEffectsOff() throws Exception {
        GameHost.start();
        Thread.sleep(300);
        GameHost.press(GameHost.SOFT_LEFT);
        assertTrue(GameHost.waitFor(new GameHost.Check() {
            public boolean ok() { return GameApp.soundPlayer != null && !GameApp.loadSoundRequested; }
        }, 5000));
        assertNotNull(GameApp.soundPlayer);
        Thread.sleep(200);
        assertFalse(SoundPlayer.soundOn);
        assertFalse(SoundPlayer.effectsOn);
    }
}
