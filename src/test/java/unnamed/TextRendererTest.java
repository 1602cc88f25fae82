/*
 * Tests openSection on a stream built by hand, and loadResource on a real pack. Layers 0, 1 and 2
 * match the markers B!, M! and E!. Each call reads forward to the next section for the given map
 * and returns null when the stream ends first.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;

import IxbeTro.JAmain;

public class TextRendererTest {

    /**
     * getBytes uses the platform charset, and ASCII markers give one byte per character, so
     * marker.length() matches the bytes written.
     */
    private static void section(ByteArrayOutputStream out, String marker, int cols, int rows, int[] cells) {
        out.write(marker.getBytes(), 0, marker.length());
        // write(int) keeps only the low 8 bits, so counts and cells must fit 0 to 255. That is why
        // 0xFF and 0xFE come back as -1 and -2.
        out.write(cols);
        out.write(rows);
        for (int i = 0; i < cells.length; i++) out.write(cells[i]);
    }

    @Test(timeout = 5000)
    public void openSectionReadsTheThreeLayersOfOneMapInOrder() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        section(out, "Map1B!", 1, 1, new int[] {9});          // another map, passed over
        // After Map1 this name goes on with 1, not B!, so a match on the prefix alone would stop
        // here.
        section(out, "Map11B!", 1, 1, new int[] {9});         // a longer name holding the same start
        section(out, "Map1B!", 3, 2, new int[] {0xFF, 0, 4, 1, 2, 0xFF});
        section(out, "Map1M!", 2, 1, new int[] {0, 0xFF});
        section(out, "Map1E!", 2, 2, new int[] {0, 5, 0xFF, 0xFE});
        InputStream in = new ByteArrayInputStream(out.toByteArray());

        // The first section holds 9 and comes back as 10, one higher.
        byte[][] first = TextRenderer.openSection(in, "Map1", 0);
        assertArrayEquals(new byte[] {10}, first[0]);

        // Tiles and walls are stored one lower; cells are [column][row], read row after row.
        byte[][] tiles = TextRenderer.openSection(in, "Map1", 0);
        assertEquals(3, tiles.length);
        // The stored rows 0xFF 0 4 and 1 2 0xFF become 0 1 5 and 2 3 0 once one is added, with
        // 0xFF wrapping round to 0. Column 0 takes the first cell of each row, giving {0, 2}.
        assertArrayEquals(new byte[] {0, 2}, tiles[0]);
        assertArrayEquals(new byte[] {1, 3}, tiles[1]);
        assertArrayEquals(new byte[] {5, 0}, tiles[2]);

        byte[][] walls = TextRenderer.openSection(in, "Map1", 1);
        assertArrayEquals(new byte[] {1}, walls[0]);
        assertArrayEquals(new byte[] {0}, walls[1]);

        // Bricks are read as stored, the start brick's -1 and -2 included.
        byte[][] bricks = TextRenderer.openSection(in, "Map1", 2);
        // The stored rows 0 5 and 0xFF 0xFE give column 0 {0, -1} and column 1 {5, -2}.
        assertArrayEquals(new byte[] {0, -1}, bricks[0]);
        assertArrayEquals(new byte[] {5, -2}, bricks[1]);

        // A map that the stream does not hold.
        assertNull(TextRenderer.openSection(in, "Map2", 0));
    }

    @Test
    public void loadResourceReadsThePackAgainAfterARelease() {
        TextRenderer.setResourceClass(JAmain.class);
        // Two rounds show that after releaseResource the pack loads again and good.ott can still
        // be found.
        for (int i = 0; i < 2; i++) {
            assertTrue(TextRenderer.loadResource(JAmain.RES + "snd/SND_NOKIA.PAK"));
            assertNotNull(TextRenderer.getResource("good.ott"));
            TextRenderer.releaseResource();
        }
    }
}
