package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J6: the options menu flips sound, background art and camera, and Back returns to the main menu. */
public class OptionsTest {

    private static void select(int item) throws Exception {
        while ((Integer) GameHost.menu("selectedItem") < item) {
            GameHost.press(GameHost.RIGHT);
            Thread.sleep(500);
        }
        while ((Integer) GameHost.menu("selectedItem") > item) {
            GameHost.press(GameHost.LEFT);
            Thread.sleep(500);
        }
        GameHost.press(GameHost.FIRE);
    }

    @Test
    public void eachOptionFlipsItsSettingAndItsLabel() throws Exception {
        GameHost.startToMenu();
        select(2);
        assertEquals(2, GameHost.menu("menuMode"));
        String[] items = (String[]) GameHost.menu("menuItems");
        assertEquals("Sound ON", items[1]);

        select(1);
        assertFalse(SoundPlayer.soundOn);
        assertFalse(SoundPlayer.effectsOn);
        assertEquals("Sound OFF", items[1]);
        select(1);
        assertTrue(SoundPlayer.soundOn && SoundPlayer.effectsOn);
        assertEquals("Sound ON", items[1]);

        select(2);
        assertTrue(GameApp.skipLevelArt);
        assertEquals("Backgr. OFF", items[2]);
        select(3);
        assertTrue(GameApp.cameraFollow);
        assertEquals("Camera OFF", items[3]);

        select(0);
        assertEquals(0, GameHost.menu("menuMode"));
    }
}
