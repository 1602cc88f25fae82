package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap extends Sprite {
    // Map size
    public int rows;
    public int cols;

    private int visibleCols;
    private int visibleRows;

    // Tile size
    public int tileWidth;
    public int tileHeight;

    // Tile data
    private byte[][] tiles;
    public int startX;
    public int startY;
    public int firstCol;
    public int endCol;
    public int firstRow;
    public int endRow;

    public boolean blank;
    public short[] pixels;
    public int imageWidth;
    public int tilesPerRow = 0;

    /**
     * Constructor
     */
    public TileMap(int numCols, int numRows, Image tileSet, int tileWidth, int tileHeight) {
        // The map is blank when no tileset image is given
        if (tileSet != null) {
            blank = false;
        } else {
            blank = true;
        }

        // Init tile array
        tiles = new byte[numCols][numRows];

        // Save the map dimension and tile size
        cols = numCols;
        rows = numRows;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;

        // -1 means not yet computed. The first paint derives these counts from the clip size and
        // keeps them.
        visibleCols = visibleRows = -1;

        // Tell the map how big it has to be!
        width = this.tileWidth * numCols;
        height = this.tileHeight * numRows;

        // Save raw tileset data
        if (!blank) {
            DirectGraphics dg = DirectUtils.getDirectGraphics(tileSet.getGraphics());

            // The whole tileset is read once into 16-bit pixels in the device's native format.
            // Painting then copies from this array instead of the image.
            pixels = new short[tileSet.getWidth() * tileSet.getHeight()];
            dg.getPixels(pixels, 0, tileSet.getWidth(), 0, 0, tileSet.getWidth(),
                         tileSet.getHeight(), dg.getNativePixelFormat());

            imageWidth = tileSet.getWidth();
            // Tiles are numbered left to right, then top to bottom, with tilesPerRow tiles on each
            // image row.
            tilesPerRow = imageWidth / this.tileWidth;
        }
    }

    /**
     * Paints the visible tiles from the cached tileset pixels
     */
    public final void paint(Graphics g) {
        int startXdraw;
        int startYdraw;
        int endXdraw;
        int endYdraw;
        int xpos;
        int ypos;
        int x;
        int y;
        byte tileIndex;

        // A blank map has no tileset pixels to draw from.
        if (!super.visible || blank) return;

        // Nokia direct graphics for raw pixel drawing
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        // Calculate visible rows & cols
        // Note: here we add one tile because the screen might be not multiple of the tile size
        // so there might be a little gap on the screen without this adjustment
        if (visibleCols == -1) {
            // For a 128 px clip and 16 px tiles this gives 128/16+1 = 9. A 130 px clip leaves a
            // remainder, so it gives 8+1+1 = 10.
            visibleCols = (clipWidth / tileWidth) + 1;
            visibleRows = (clipHeight / tileHeight) + 1;

            if (clipWidth % tileWidth > 0) {
                visibleCols++;
            }

            if (clipHeight % tileHeight > 0) {
                visibleRows++;
            }
        }

        // Calculate tiles that must be painted on the map
        firstCol = Math.max(0, (-this.x + clipX) / tileWidth);
        firstRow = Math.max(0, (-this.y + clipY) / tileHeight);
        endCol = Math.min(firstCol + visibleCols, cols);
        endRow = Math.min(firstRow + visibleRows, rows);

        // Define the starting point of the map painted on the screen
        // (Note: the offset is needed so that the tiles appear in the right place)
        startX = (firstCol * tileWidth) + this.x;
        startY = (firstRow * tileHeight) + this.y;

        // Tile offsets relative to the first visible tile, advanced before each use
        x = y = 0;
        // The offsets start one tile back because each loop adds a tile before the offset is used.
        y -= tileHeight;

        int nativePixelFormat = directGraphics.getNativePixelFormat();

        // Paint loop over the visible rows and columns
        for (ypos = firstRow; ypos < endRow; ypos++) {
            y += tileHeight;
            x = 0;
            x -= tileWidth;

            for (xpos = firstCol; xpos < endCol; xpos++) {
                x += tileWidth;

                // 0 or negative means an empty cell. setTile truncates to a byte, so indexes from
                // 128 to 255 become negative and are skipped.
                if ((tileIndex = tiles[xpos][ypos]) <= 0) {
                    continue;
                }

                startXdraw = startYdraw = endXdraw = endYdraw = 0;

                // Pixels that fall outside the clip are trimmed. The same amount is skipped inside
                // the source tile.
                if (x + startX < clipX) {
                    startXdraw = clipX - (x + startX);
                }

                if (y + startY < clipY) {
                    startYdraw = clipY - (y + startY);
                }

                if (x + startX + tileWidth > clipX + clipWidth) {
                    endXdraw = x + startX + tileWidth - clipX - clipWidth;
                }

                if ((y + startY) + tileHeight > clipY + clipHeight) {
                    endYdraw = (y + startY) + tileHeight - clipY - clipHeight;
                }

                // The tile is drawn only if some part of it remains after trimming.
                if (tileWidth > startXdraw && tileHeight > startYdraw && tileWidth > endXdraw && tileHeight > endYdraw) {
                    // Tile numbers are 1-based: tile n sits at column (n-1)%tilesPerRow and row
                    // (n-1)/tilesPerRow. With 4 tiles per row, tile 6 starts at tileWidth +
                    // tileHeight*imageWidth in the pixel array.
                    directGraphics.drawPixels(pixels, false, ((tileIndex - 1) % tilesPerRow) * tileWidth +
                                              ((tileIndex - 1) / tilesPerRow) * tileHeight * imageWidth +
                                              startXdraw + startYdraw * imageWidth, imageWidth, (x + startX) + startXdraw, (y + startY) +
                                              startYdraw, tileWidth - startXdraw - endXdraw, tileHeight - startYdraw - endYdraw,
                                              0, nativePixelFormat);
                }
            }
        }
    }

    /**
     * Get tile at column x row y
     */
    public final int getTile(int col, int row) {
        return tiles[col][row];
    }

    /**
     * Set tile at column x row y
     */
    public final void setTile(int col, int row, int index) {
        // Only the low 8 bits of the index are kept.
        tiles[col][row] = (byte)index;
    }
}
