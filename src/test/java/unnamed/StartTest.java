/*
 * Starts the game and answers the sound prompt with the right soft key. Before the answer, the
 * canvas is current and the prompt's centre pixel is not black. After it, three sounds are loaded,
 * loadProgress is 100, effects are on and the studio logo intro has begun. About 3.8 seconds
 * later, introStart is back at -1 and the logo is gone.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import IxbeTro.JAmain;

/** J1 start and J2 sound prompt answered YES, through the Headless host. */
public class StartTest {

    @Test
    public void promptYesLoadsTheSoundsShowsTheLogoThenTheMenu() throws Exception {
        GameApp game = GameHost.start();
        assertSame(game, JAmain.display.getCurrent());
        Thread.sleep(300);
        assertNull(GameHost.paintError);
        MenuScreen menu = (MenuScreen) GameHost.get("menuScreen");
        assertTrue(menu.showSoundPrompt);
        // The prompt paints its gradient, not the black of the canvas.
        int[] pixel = new int[1];
        // A width, height and scanlength of 1 copy just the centre pixel into pixel[0].
        GameHost.screen.getRGB(pixel, 0, 1, game.getWidth() / 2, game.getHeight() / 2, 1, 1);
        // The mask drops alpha, so only the colour is compared with black.
        assertTrue((pixel[0] & 0xFFFFFF) != 0);

        GameHost.press(GameHost.SOFT_RIGHT);
        assertTrue(GameHost.waitFor(new GameHost.Check() {
            public boolean ok() { return GameApp.soundPlayer != null && !GameApp.loadSoundRequested; }
        }, 5000));
        // The loop checks the first three entries of the sounds vector.
        for (int i = 0; i < 3; i++) assertNotNull(SoundPlayer.sounds.elementAt(i));
        assertEquals(100, GameApp.loadProgress);
        assertTrue(SoundPlayer.effectsOn);
        assertNotNull(menu.studioLogo);
        assertTrue(menu.introStart != -1);

        Thread.sleep(3800);
        assertEquals(-1, menu.introStart);
        assertNull(menu.studioLogo);
        assertNull(GameHost.paintError);
    }
}
