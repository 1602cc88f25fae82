package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J6: the options menu flips sound, background art and camera, and Back returns to the main menu;
 * with the background off, the level's gradient fills the whole centred play view.
 */
public class OptionsTest {

    @Test
    public void eachOptionFlipsItsSettingAndItsLabel() throws Exception {
        GameHost.startToMenu();
        GameHost.select(2);
        assertEquals(2, GameHost.menu("menuMode"));
        String[] items = (String[]) GameHost.menu("menuItems");
        assertEquals("Sound ON", items[1]);

        GameHost.select(1);
        assertFalse(SoundPlayer.soundOn);
        assertFalse(SoundPlayer.effectsOn);
        assertEquals("Sound OFF", items[1]);
        GameHost.select(1);
        assertTrue(SoundPlayer.soundOn && SoundPlayer.effectsOn);
        assertEquals("Sound ON", items[1]);

        GameHost.select(2);
        assertTrue(GameApp.skipLevelArt);
        assertEquals("Backgr. OFF", items[2]);
        GameHost.select(3);
        assertTrue(GameApp.cameraLocked);
        assertEquals("Camera OFF", items[3]);

        GameHost.select(0);
        assertEquals(0, GameHost.menu("menuMode"));

        GameHost.startLevelOne();
        assertTrue(GameApp.offsetX > 0);
        assertEquals(GameHost.pixel(GameHost.screen, GameApp.offsetX + 1, GameApp.offsetY + 1),
                GameHost.pixel(GameHost.screen, GameApp.offsetX + 127, GameApp.offsetY + 1));
    }
}
