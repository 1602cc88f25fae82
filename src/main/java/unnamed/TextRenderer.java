/*
 * Draws text from bitmap font sheets, and also holds helpers for a one-record RecordStore,
 * rectangle overlap tests, marker-delimited byte grids and a packed resource file. loadFonts must
 * run before any text call: it turns the fixed width tables into per-character sheet offsets and
 * widths and makes font 0 active. setFont then swaps the shared active fields that
 * textWidth, charWidth and drawText read. setResourceClass must come before loadResource,
 * which fills resourceData for getResource to search until releaseResource drops it.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public abstract class TextRenderer
{
    public static RecordStore recordStore;
    public static Class resourceClass;
    public static final char[] sectionMarkers = { 'B', 'M', 'E' };
    /**
     * Glyph order to character code: entry k is the character under which the k-th glyph of a
     * sheet is stored, counting left to right, then row by row. Both width tables have exactly as
     * many entries as this map.
     */
    private static final int[] charIndexMap = {
        65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80,
        81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 48, 49, 50, 51, 52, 53,
        54, 55, 56, 57, 46, 44, 59, 58, 33, 63, 40, 41, 97, 98, 99, 100,
        101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113,
        114, 115, 116, 117, 118, 119, 120, 121, 122, 64, 35, 91, 93, 45, 39
    };
    /**
     * One inner array per sheet row of the first font, giving each glyph's pixel width. The number
     * of rows also sets the line height, which is the image height divided by 3.
     */
    private static final int[][] fontWidths1 = {
        { 9, 7, 8, 8, 6, 6, 8, 8, 4, 6, 9, 6, 10, 7, 8, 7, 9, 8, 8, 9, 8, 8, 11, 8 },
        { 9, 7, 8, 7, 8, 8, 8, 8, 8, 7, 8, 8, 4, 5, 4, 4, 5, 8, 5, 5, 7, 7, 8, 8, 8, 6, 7, 8 },
        { 5, 6, 7, 5, 10, 8, 8, 8, 7, 6, 7, 5, 7, 8, 11, 7, 7, 7, 13, 11, 13, 8, 8, 7 }
    };
    private static final int[][] fontWidths2 = {
        { 5, 4, 4, 4, 3, 3, 4, 4, 1, 3, 4, 3, 5, 4, 4, 4, 4, 4, 4, 3, 4, 5, 5, 5, 3, 4, 4, 3, 3, 4, 4, 4 },
        { 4, 3, 4, 4, 1, 1, 1, 1, 1, 3, 2, 2, 4, 4, 4, 4, 3, 4, 4, 3, 1, 2, 4, 1, 6, 4, 4, 4, 4, 3, 3, 3, 4, 5, 5, 4, 4, 3, 0, 0, 0, 0, 2, 1 }
    };
    private static Image fontImage1;
    private static Image fontImage2;
    /**
     * Indexed by character: [0] holds the glyph's x in the sheet and [1] its y. Characters not in
     * charIndexMap stay at 0.
     */
    private static int[][] glyphOffsets1;
    private static int[] glyphWidths1;
    private static int lineHeight1;
    private static int[][] glyphOffsets2;
    private static int[] glyphWidths2;
    private static int lineHeight2;
    /**
     * The active* fields and spaceWidth are shared state, copied from one font by loadFonts or
     * setFont and read by every measuring and drawing method.
     */
    private static Image activeFontImage;
    private static int[] activeGlyphWidths;
    private static int[][] activeGlyphOffsets;
    private static int spaceWidth;
    private static int activeLineHeight;
    public static int resourceSize;
    public static byte[] resourceData;
    
    static {
        TextRenderer.resourceClass = null;
        TextRenderer.glyphOffsets1 = null;
        TextRenderer.glyphWidths1 = null;
        TextRenderer.lineHeight1 = 0;
        TextRenderer.glyphOffsets2 = null;
        TextRenderer.glyphWidths2 = null;
        TextRenderer.lineHeight2 = 0;
        TextRenderer.activeFontImage = null;
        TextRenderer.activeGlyphWidths = null;
        TextRenderer.activeGlyphOffsets = null;
        TextRenderer.spaceWidth = 0;
        TextRenderer.activeLineHeight = 0;
        TextRenderer.resourceSize = 0;
        TextRenderer.resourceData = null;
    }
    
    public static void openStore(final String name) {
        try {
            TextRenderer.recordStore = RecordStore.openRecordStore(name, true);
        }
        catch (Exception ex) {}
    }
    
    public static void closeStore() {
        try {
            TextRenderer.recordStore.closeRecordStore();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Keeps a single record: when any record id has been issued, the newest id is overwritten,
     * otherwise a first record is added. Every exception is swallowed, including the
     * NullPointerException raised when openStore was never called.
     */
    public static void saveRecord(final String s) {
        final byte[] bytes = s.getBytes();
        try {
            final int lastId = TextRenderer.recordStore.getNextRecordID() - 1;
            if (lastId > 0) {
                TextRenderer.recordStore.setRecord(lastId, bytes, 0, bytes.length);
            }
            else {
                TextRenderer.recordStore.addRecord(bytes, 0, bytes.length);
            }
            TextRenderer.recordStore.getNumRecords();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Returns the newest record as a String, or null when no record exists or reading fails.
     */
    public static String loadRecord() {
        byte[] record = null;
        try {
            final int nextRecordID = TextRenderer.recordStore.getNextRecordID();
            if (nextRecordID - 1 > 0) {
                record = TextRenderer.recordStore.getRecord(nextRecordID - 1);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        if (record != null) {
            return new String(record);
        }
        return null;
    }
    
    /**
     * Arguments are two rectangles as x, y, width, height. Edges count as inclusive, so rectangles
     * that only touch overlap: (0,0,10,10) and (10,0,5,5) pass all four tests because 10 <= 0+10.
     */
    public static boolean rectsIntersect(final int x1, final int y1, final int w1, final int h1, final int x2, final int y2, final int w2, final int h2) {
        return x1 <= x2 + w2 && x2 <= x1 + w1 && y1 <= y2 + h2 && y2 <= y1 + h1;
    }
    
    public static void setResourceClass(final Class resourceClass) {
        TextRenderer.resourceClass = resourceClass;
    }
    
    // Scans the stream for the marker string (null if the stream ends first), then reads a width x height byte grid stored column by column.
    private static byte[][] findSection(final InputStream inputStream, final String marker, final int mode) {
        try {
            int matched = 0;
            final byte[] oneByte = new byte[1];
            while (true) {
                // Matching moves one byte at a time; any mismatch restarts the match at the first
                // marker character.
                if (inputStream.read(oneByte, 0, 1) < 0) {
                    return null;
                }
                if (oneByte[0] != (byte)marker.charAt(matched)) {
                    matched = 0;
                }
                else if (++matched >= marker.length()) {
                    // Right after the marker come two size bytes, the first dimension and then the
                    // second. Each is read as a single unsigned byte, so a grid is at most 255 by
                    // 255.
                    int colsRead = inputStream.read();
                    int cols;
                    if (colsRead < 0) {
                        cols = colsRead + 256;
                    }
                    else {
                        cols = colsRead;
                    }
                    int rowsRead = inputStream.read();
                    int rows;
                    if (rowsRead < 0) {
                        rows = rowsRead + 256;
                    }
                    else {
                        rows = rowsRead;
                    }
                    final byte[][] grid = new byte[cols][rows];
                    final byte[] cell = new byte[1];
                    int i = 0;
                    // For each value of the second index, every value of the first index is read
                    // in turn.
                    while (i < rows) {
                        int j = 0;
                        while (j < cols) {
                            inputStream.read(cell, 0, 1);
                            byte value = cell[0];
                            if (mode == 1) {
                                if (value == 255) {
                                    ++value;
                                }
                                // In mode 1 each stored byte is raised by one, wrapping in byte
                                // arithmetic: a stored -1 becomes 0, and a stored 127 becomes
                                // -128, which the next check then replaces.
                                grid[j][i] = (byte)(value + 1);
                            }
                            else {
                                grid[j][i] = value;
                            }
                            // Two results are remapped whatever the mode: -128 becomes 18 and -127
                            // becomes 24.
                            if (grid[j][i] == -128) {
                                grid[j][i] = 18;
                            }
                            else if (grid[j][i] == -127) {
                                grid[j][i] = 24;
                            }
                            ++j;
                        }
                        ++i;
                    }
                    return grid;
                }
            }
        }
        catch (Exception ex) {
            // Any I/O or allocation failure ends the search with null instead of a partial grid.
            return null;
        }
    }
    
    /**
     * Builds the marker as name, then the letter chosen by section, then "!": openSection(in,
     * "lvl", 0) searches for "lvlB!". Sections 0 and 1 get the +1 shift and section 2 is read raw.
     * A section outside 0 to 2 throws, since sectionMarkers has three entries.
     */
    public static byte[][] openSection(final InputStream inputStream, final String name, final int section) {
        int mode = 1;
        if (section == 2) {
            mode = 0;
        }
        return findSection(inputStream, name + TextRenderer.sectionMarkers[section] + "!", mode);
    }
    
    public static void loadFonts(final String filename, final String filename2) {
        // Each font is built only once; later calls skip it while still resetting the active font
        // to font 0.
        if (TextRenderer.fontImage1 == null && filename != "" && filename != null) {
            TextRenderer.glyphOffsets1 = new int[2][];
            TextRenderer.glyphOffsets1[0] = new int[256];
            TextRenderer.glyphOffsets1[1] = new int[256];
            TextRenderer.glyphWidths1 = new int[256];
            TextRenderer.fontImage1 = PakImageLoader.getOrLoadImage(filename, false);
            TextRenderer.lineHeight1 = TextRenderer.fontImage1.getHeight() / TextRenderer.fontWidths1.length;
            int rowY = 0;
            int glyph = 0;
            for (int i = 0; i < TextRenderer.fontWidths1.length; ++i) {
                int penX = 0;
                for (int j = 0; j < TextRenderer.fontWidths1[i].length; ++j) {
                    // Pen x restarts at 0 on every row and grows by each width. In font 1 the
                    // first three glyphs sit at x 0, 9 and 16, and every glyph in row r sits at y
                    // r * lineHeight1.
                    TextRenderer.glyphOffsets1[0][TextRenderer.charIndexMap[glyph]] = penX;
                    TextRenderer.glyphOffsets1[1][TextRenderer.charIndexMap[glyph]] = rowY;
                    TextRenderer.glyphWidths1[TextRenderer.charIndexMap[glyph]] = TextRenderer.fontWidths1[i][j];
                    penX += TextRenderer.fontWidths1[i][j];
                    ++glyph;
                }
                rowY += TextRenderer.lineHeight1;
            }
        }
        if (TextRenderer.fontImage2 == null && filename2 != "" && filename2 != null) {
            TextRenderer.glyphOffsets2 = new int[2][];
            TextRenderer.glyphOffsets2[0] = new int[256];
            TextRenderer.glyphOffsets2[1] = new int[256];
            TextRenderer.glyphWidths2 = new int[256];
            TextRenderer.fontImage2 = PakImageLoader.getOrLoadImage(filename2, false);
            TextRenderer.lineHeight2 = TextRenderer.fontImage2.getHeight() / TextRenderer.fontWidths2.length;
            int rowY = 0;
            int glyph = 0;
            for (int k = 0; k < TextRenderer.fontWidths2.length; ++k) {
                int penX = 0;
                for (int l = 0; l < TextRenderer.fontWidths2[k].length; ++l) {
                    TextRenderer.glyphOffsets2[0][TextRenderer.charIndexMap[glyph]] = penX;
                    TextRenderer.glyphOffsets2[1][TextRenderer.charIndexMap[glyph]] = rowY;
                    TextRenderer.glyphWidths2[TextRenderer.charIndexMap[glyph]] = TextRenderer.fontWidths2[k][l];
                    penX += TextRenderer.fontWidths2[k][l];
                    ++glyph;
                }
                rowY += TextRenderer.lineHeight2;
            }
        }
        // Font 0 is always left active after loading, with a 10-pixel space.
        TextRenderer.activeFontImage = TextRenderer.fontImage1;
        TextRenderer.activeGlyphOffsets = TextRenderer.glyphOffsets1;
        TextRenderer.activeGlyphWidths = TextRenderer.glyphWidths1;
        TextRenderer.spaceWidth = 10;
        TextRenderer.activeLineHeight = TextRenderer.lineHeight1;
    }
    
    /**
     * Only 0 and 1 are recognised; any other value leaves the current font in place.
     */
    public static void setFont(final int font) {
        if (font == 0) {
            TextRenderer.activeFontImage = TextRenderer.fontImage1;
            TextRenderer.activeGlyphOffsets = TextRenderer.glyphOffsets1;
            TextRenderer.activeGlyphWidths = TextRenderer.glyphWidths1;
            TextRenderer.spaceWidth = 10;
            TextRenderer.activeLineHeight = TextRenderer.lineHeight1;
        }
        else if (font == 1) {
            TextRenderer.activeFontImage = TextRenderer.fontImage2;
            TextRenderer.activeGlyphOffsets = TextRenderer.glyphOffsets2;
            TextRenderer.activeGlyphWidths = TextRenderer.glyphWidths2;
            TextRenderer.spaceWidth = 3;
            TextRenderer.activeLineHeight = TextRenderer.lineHeight2;
        }
    }
    
    public static int lineHeight() {
        return TextRenderer.activeLineHeight;
    }
    
    /**
     * Each non-space glyph adds its width plus a one-pixel gap, matching how far drawText
     * advances. In font 1 the first two glyphs in sheet order measure 9+1+7+1 = 18. Characters
     * above 255 run past the 256-entry table and throw.
     */
    public static int textWidth(final String text) {
        int width = 0;
        for (int i = text.length() - 1; i >= 0; --i) {
            final char c;
            if ((c = text.charAt(i)) == ' ') {
                width += TextRenderer.spaceWidth;
            }
            else {
                width += TextRenderer.activeGlyphWidths[c] + 1;
            }
        }
        return width;
    }
    
    /**
     * Unlike textWidth, this leaves out the one-pixel gap that follows each glyph.
     */
    public static int charWidth(final char c) {
        if (c == ' ') {
            return TextRenderer.spaceWidth;
        }
        return TextRenderer.activeGlyphWidths[c];
    }
    
    /**
     * x and y are the top-left corner of the text. The clip is saved first because clipRect only
     * narrows the current clip, so it has to be put back after every glyph.
     */
    public static void drawText(final Graphics graphics, final String text, final int x, final int y) {
        final int length = text.length();
        int penX = 0;
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        for (int i = 0; i < length; ++i) {
            final char c;
            if ((c = text.charAt(i)) == ' ') {
                penX += TextRenderer.spaceWidth;
            }
            else {
                final int glyphWidth = TextRenderer.activeGlyphWidths[c];
                final int glyphX = TextRenderer.activeGlyphOffsets[0][c];
                final int glyphY = TextRenderer.activeGlyphOffsets[1][c];
                // Clip to the glyph cell, then draw the font sheet shifted so the glyph lands there
                graphics.clipRect(x + penX, y, glyphWidth, TextRenderer.activeLineHeight);
                // Anchor 20 is TOP|LEFT. With a glyph at sheet x 16 and the pen at x 100, the
                // sheet is drawn at 84 so that column 16 lands on 100.
                graphics.drawImage(TextRenderer.activeFontImage, x - glyphX + penX, y - glyphY, 20);
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                penX += glyphWidth + 1;
            }
        }
    }
    
    public static void drawChar(final Graphics graphics, final char c, final int x, final int y) {
        drawText(graphics, String.valueOf(c), x, y);
    }
    
    /**
     * Reads the resource twice: the first pass counts bytes to size resourceData exactly, and the
     * second fills it, looping because read may return fewer bytes than asked. A missing resource
     * or unset resourceClass results in false.
     */
    public static boolean loadResource(final String name) {
        try {
            final InputStream resourceAsStream = TextRenderer.resourceClass.getResourceAsStream(name);
            TextRenderer.resourceSize = 0;
            while (resourceAsStream.read() != -1) {
                ++TextRenderer.resourceSize;
            }
            resourceAsStream.close();
            TextRenderer.resourceData = new byte[TextRenderer.resourceSize];
            final InputStream resourceAsStream2 = TextRenderer.resourceClass.getResourceAsStream(name);
            int offset = 0;
            do {
                offset += resourceAsStream2.read(TextRenderer.resourceData, offset, TextRenderer.resourceSize - offset);
            } while (offset < TextRenderer.resourceSize);
            resourceAsStream2.close();
        }
        catch (Exception ex) {
            return false;
        }
        return true;
    }
    
    public static void releaseResource() {
        TextRenderer.resourceData = null;
        System.gc();
    }
    
    // Pack entries: name length, data length (little-endian ints), name bytes, data bytes.
    public static byte[] getResource(final String name) {
        if (TextRenderer.resourceData == null) {
            return null;
        }
        // An entry at i has its name at i+8 and its data at i+8+nameLength, and the next entry
        // starts right after the data. The loop only stops on a match, or when reading past the
        // end throws and null is returned.
        int i = 0;
        try {
            while (true) {
                final int nameLength = readInt(TextRenderer.resourceData, i);
                final int dataLength = readInt(TextRenderer.resourceData, i + 4);
                final int nameStart;
                i = (nameStart = i + 8) + nameLength;
                // Only the text after the last '/' is compared, so "/data/map.bin" is looked up as
                // "map.bin".
                if (new String(TextRenderer.resourceData, nameStart, nameLength).compareTo(name.substring(name.lastIndexOf('/') + 1)) == 0) {
                    // The returned array is a separate copy, so it stays valid after
                    // releaseResource.
                    final byte[] copy = new byte[dataLength];
                    for (int j = 0; j < dataLength; ++j) {
                        copy[j] = TextRenderer.resourceData[j + i];
                    }
                    return copy;
                }
                i += dataLength;
            }
        }
        catch (Exception ex) {
            return null;
        }
    }
    
    /**
     * Little-endian: bytes 0x10, 0x02, 0, 0 give 16 + 2*256 = 528.
     */
    public static int readInt(final byte[] data, final int offset) {
        return unsignedByte(data[offset]) + (unsignedByte(data[offset + 1]) << 8)
                + (unsignedByte(data[offset + 2]) << 16) + (unsignedByte(data[offset + 3]) << 24);
    }
    
    /**
     * Maps a signed byte to 0 to 255, so -1 becomes 255.
     */
    public static int unsignedByte(final byte b) {
        int value = b;
        if (b < 0) {
            value += 256;
        }
        return value;
    }
}
