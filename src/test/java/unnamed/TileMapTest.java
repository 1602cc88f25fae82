package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The board's tile layer drawn into a clip, as the game draws it with the camera moved. */
public class TileMapTest {

    @Test
    public void paintDrawsTheTilesInsideAClipAwayFromTheCorner() throws Exception {
        GameHost.start();
        Image tileset = Image.createImage(10, 10);
        Graphics tg = tileset.getGraphics();
        tg.setColor(0xFF0000);
        tg.fillRect(0, 0, 10, 10);
        TileMap map = new TileMap(3, 1, tileset, 10, 10);
        for (int c = 0; c < 3; c++) map.setTile(c, 0, 1);

        Image screen = Image.createImage(30, 10);
        Graphics g = screen.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 30, 10);
        g.setClip(15, 0, 15, 10);
        map.paint(g);
        assertEquals(0xFFFFFF, GameHost.pixel(screen, 5, 5));
        assertEquals(0xFF0000, GameHost.pixel(screen, 16, 5));
        assertEquals(0xFF0000, GameHost.pixel(screen, 25, 5));

        // A map built without a tileset draws nothing, whatever its cells hold.
        TileMap blank = new TileMap(3, 1, null, 10, 10);
        blank.setTile(0, 0, 1);
        g.setClip(0, 0, 30, 10);
        blank.paint(g);
        assertEquals(0xFFFFFF, GameHost.pixel(screen, 5, 5));
    }
}
