/*
 * Opens the maps of all 60 levels in LEV.PAK and checks their layers. Each run of 15 levels shares
 * one tile sheet, and the sheet's 10-pixel cells give the tile count. Every background cell must
 * lie from 0 to that count, and each brick layer must hold a cell valued 5.
 */
package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import IxbeTro.JAmain;

/** The 60 maps of LEV.PAK, read as GameApp.loadLevelData reads them. */
public class LevelDataTest {

    @Test(timeout = 60000)
    public void everyMapIsFoundHoldsAGreenBrickAndFitsItsTileSheet() throws Exception {
        GameHost.start();
        for (int level = 1; level <= 60; level++) {
            Image sheet;
            synchronized (GameHost.class) {                // the loader's read position is shared with paint
                // Level 1 gives 0/15+1 = 1, level 16 gives 15/15+1 = 2, and level 60 gives 59/15+1
                // = 4.
                sheet = PakImageLoader.getOrLoadImage(JAmain.GFX + "l" + ((level - 1) / 15 + 1) + ".png", false);
            }
            // A 40 by 30 sheet gives 4 * 3 = 12 tiles.
            int tiles = (sheet.getWidth() / 10) * (sheet.getHeight() / 10);
            InputStream in = GameApp.class.getResourceAsStream(JAmain.GFX + "LEV.PAK");
            String name = "Map" + (level - 1);
            // The layers are asked for in order 0, 1, 2 on one stream, since openSection reads
            // forward from where the last call stopped.
            byte[][] back = TextRenderer.openSection(in, name, 0);
            byte[][] walls = TextRenderer.openSection(in, name, 1);
            byte[][] bricks = TextRenderer.openSection(in, name, 2);
            in.close();
            assertNotNull(back);
            assertNotNull(walls);
            boolean green = false;
            for (int c = 0; c < back.length; c++) {
                for (int r = 0; r < back[0].length; r++) {
                    assertTrue("level " + level, back[c][r] >= 0 && back[c][r] <= tiles);
                    green |= bricks[c][r] == 5;
                }
            }
            assertTrue("level " + level, green);
        }
    }
}
