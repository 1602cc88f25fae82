/*
 * Tests each brick kind's rules by building small boards from strings, starting one brick and
 * stepping every brick a fixed number of times, then checking flags, frames and positions. The
 * game host is started once for the class, and each test clears the static win and fail flags
 * first. board fills the shared bricks array that run and the tests index, and installs the map
 * both for Brick and in the running game.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import IxbeTro.JAmain;

/** The brick's rules, through the real Brick on small TileMap boards, inside the Headless host. */
public class BrickTest {
    /**
     * Character codes for board cells; index 0 is the empty cell, which board skips by testing
     * indexOf > 0 rather than >= 0.
     */
    private static final String KEYS = ".obrykTSCGgtcq";
    /**
     * Brick type for each character, matched by index to KEYS: 'r' is at index 3, so it gets type
     * 2, and 'y' at index 4 gets type 4.
     */
    private static final int[] TYPES = {0, 1, 3, 2, 4, 6, 7, 9, 10, 12, 5, 8, 11, 13};
    /**
     * Set by board and read by run; its order is reading order, so bricks[0] is the leftmost
     * letter of the highest row holding one.
     */
    private Brick[] bricks;

    /**
     * The host is started once and shared by all tests, so game state lasts from one test to the
     * next.
     */
    @BeforeClass
    public static void host() throws Exception {
        GameHost.start();
    }

    @Before
    public void clear() {
        // These flags are static and keep their values between tests, so each test starts with
        // both false.
        GameApp.failed = false;
        GameApp.won = false;
    }

    /** '#' is a wall; letters are bricks as in the level files. */
    private Brick[] board(String... rows) {
        // Width comes from the first row only, so every row must be at least that long.
        TileMap map = new TileMap(rows[0].length(), rows.length, null, 10, 10);
        // The first pass counts bricks so the array is exactly the right size before any Brick is
        // built, since each Brick takes the array.
        int count = 0;
        for (int r = 0; r < rows.length; r++)
            for (int c = 0; c < rows[r].length(); c++)
                if (KEYS.indexOf(rows[r].charAt(c)) > 0) count++;
        bricks = new Brick[count];
        int n = 0;
        for (int r = 0; r < rows.length; r++) {
            for (int c = 0; c < rows[r].length(); c++) {
                char ch = rows[r].charAt(c);
                if (ch == '#') map.setTile(c, r, 1);
                // '#' is not in KEYS, so a wall cell also ends here after its tile is set.
                if (KEYS.indexOf(ch) <= 0) continue;
                int type = TYPES[KEYS.indexOf(ch)];
                // Maps the type to a sprite slot: type 2 gives 1, type 9 gives 7, types 10 and 11
                // both give 8, and 12 and 13 give 9.
                int sprite = type <= 7 ? type - 1 : type <= 10 ? type - 2 : type == 11 ? 8 : 9;
                bricks[n] = new Brick(GameApp.spriteFrames[sprite], JAmain.GFX + GameApp.brickNames[sprite] + ".png",
                        (byte) type, c, r, bricks, GameHost.game);
                // Index equals the brick's place in the array, in the same reading order.
                bricks[n].index = (byte) n;
                n++;
            }
        }
        Brick.setBoard(null, map);
        try {
            // Also puts the map into the game's private field by reflection, so game code that
            // reads it sees the test board.
            GameHost.set("boardGrid", map);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return bricks;
    }

    /**
     * One step advances every brick once, in array order, with the same fixed arguments.
     */
    private void run(int steps) {
        for (int s = 0; s < steps; s++)
            for (int i = 0; i < bricks.length; i++) bricks[i].advance(0, 0, 1000, 1000, 1, 50);
    }

    @Test
    public void dropDistanceFindsTheLandingRowOrRefuses() {
        // The springboard 'C' is bricks[0] at column 5, the plain 'o' is bricks[1] at column 6;
        // the floor has a gap under column 2 and a wall at column 0 of row 3.
        board("........",
              "........",
              "........",
              "#....Co.",
              "##.#####");
        Brick springboard = bricks[0], plain = bricks[1];
        assertEquals(1, plain.dropDistance(1, 2, 1));          // falls a row, lands on the wall
        assertEquals(0, plain.dropDistance(0, 2, 1));
        assertEquals(-1, plain.dropDistance(20, 2, 1));        // off the board
        assertEquals(-1, springboard.dropDistance(0, 2, 1));   // its two columns would fall apart
        assertEquals(0, springboard.dropDistance(3, 3, 1));
        assertEquals(-1, springboard.dropDistance(6, 2, 1));   // a cell another brick stands on
        assertEquals(-1, plain.dropDistance(5, 2, 1));
        assertEquals(1, plain.dropDistance(6, 2, 1));          // but a plain brick may stand on its far end
    }

    @Test
    public void plainBricksToppleIntoTheNextAndTheLastLiesDown() {
        // Three plain bricks side by side on a full floor; the first one is started and the rest
        // must be hit in turn.
        board("........",
              ".ooo....",
              "########");
        bricks[0].tick(false);
        run(120);
        for (int i = 0; i < 3; i++) assertTrue(bricks[i].landed);
        // Frame 6 is what the test checks for the last brick lying down.
        assertEquals(6, bricks[2].frame);
        assertFalse(GameApp.failed);
    }

    @Test
    public void redIsSolidAndTurnsTheChainBack() {
        // The red brick is the third one, so the second brick is started and runs into it.
        board("........",
              "..oor...",
              "########");
        bricks[1].tick(false);
        run(120);
        assertTrue(bricks[0].landed);
        assertTrue(bricks[0].flipped);
        assertFalse(bricks[2].landed);
        assertEquals(44, bricks[2].x);
    }

    @Test
    public void blueRollsUntilItMeetsABrick() {
        // The blue brick stands right of the first plain one, with open floor up to the plain
        // brick at column 7.
        board("..........",
              ".ob....o..",
              "##########");
        bricks[0].tick(false);
        run(400);
        assertTrue(bricks[2].landed);
        assertTrue(bricks[1].x > 60);
    }

    @Test
    public void yellowDividesTheBrickFallingOnIt() {
        // bricks[0] stands on a ledge above the lower row, which is plain, yellow, plain, plain
        // from column 1; indices 1 to 4 follow in that order.
        board("........",
              ".o......",
              "##......",
              "........",
              ".oyoo...",
              "########");
        bricks[0].tick(false);
        run(300);
        assertEquals(4, bricks[0].type);              // the falling brick became the yellow's twin
        assertTrue(bricks[2].landed);
        assertTrue(bricks[2].flipped);               // the yellow fell the other way
        assertTrue(bricks[1].landed && bricks[1].flipped);
        assertTrue(bricks[3].landed && !bricks[3].flipped);
    }

    @Test
    public void greenFallingLastWinsAndBeforeAnotherFails() {
        // The green brick is at column 3; in the first board a plain brick at column 7 is never
        // reached, in the second board there is none.
        board("..........",
              ".oog...o..",
              "##########");
        bricks[0].tick(false);
        run(200);
        assertTrue(GameApp.failed);                   // the brick at 7 had not fallen
        // @Before runs only once per test, so the flags are cleared by hand before the second
        // board.
        clear();
        board("..........",
              ".oog......",
              "##########");
        bricks[0].tick(false);
        run(200);
        assertTrue(GameApp.won);
        assertFalse(GameApp.failed);
    }

    @Test
    public void aPushedRedBrickBreaks() {
        // A lone red brick; starting it marks it blocked at once, and two steps are enough for the
        // level to fail.
        board("....",
              ".r..",
              "####");
        bricks[0].tick(false);
        assertTrue(bricks[0].blocked);
        run(2);
        assertTrue(GameApp.failed);
    }

    @Test
    public void blackTurnsTheHittingBrickBackThenFalls() throws Exception {
        board("..........",
              "..ok......",
              "##########");
        bricks[0].tick(false);
        run(40);
        assertTrue(bricks[0].flipped);
        assertTrue(bricks[1].landed);
        int x = bricks[1].x;
        // A real-time pause between the two batches of steps, before the black brick is checked
        // lying down.
        Thread.sleep(100);
        run(40);
        assertEquals(6, bricks[1].frame);
        assertTrue(bricks[1].x >= x);
    }

    @Test
    public void tntBlowsUpAndTipsTheBricksAroundIt() throws Exception {
        // Indices: 0 and 1 are the bricks on the upper ledge, 2 is the pushed brick, 3 the TNT, 4
        // the brick three cells right of the TNT.
        board("...........",
              "....oo.....",
              "....##.....",
              "...........",
              "..oT..o....",
              "###########");
        bricks[2].tick(false);
        run(120);
        assertTrue(bricks[3].done && bricks[3].finished);
        assertTrue(bricks[4].landed && !bricks[4].flipped);   // three cells ahead, same row
        assertTrue(bricks[0].landed && bricks[0].flipped);    // one ahead, three up: thrown back
        assertTrue(bricks[1].landed && !bricks[1].flipped);   // two ahead, three up
    }

    @Test
    public void springThrowsTheFallingBrickUpAndOn() {
        // The upper floor has a gap at column 3 with the spring under it, so the second plain
        // brick falls onto the spring.
        board("..........",
              ".oo.......",
              "###.######",
              "...S......",
              "##########");
        bricks[0].tick(false);
        run(150);
        assertTrue(bricks[2].done);
        // The position is joined into one string so a failure shows x and row together.
        assertEquals("thrown two cells on, onto the upper floor", "54,1", bricks[1].x + "," + bricks[1].row);
    }

    @Test
    public void springboardThrowsTheBrickOnItsOtherSide() {
        board("..........",
              ".oo.......",
              "###.......",
              "...........".substring(0, 10),
              "...Co.....",
              "##########");
        bricks[0].tick(false);
        run(200);
        assertTrue(bricks[2].finished);
        assertTrue(bricks[3].landed && !bricks[3].flipped);
        assertTrue(bricks[3].x >= 64);
        assertTrue(bricks[1].flipped);
    }

    @Test
    public void gunFiresItsBall() throws Exception {
        // The gun is the second brick; the fired ball is read from the game's private ballActive
        // field.
        board("..........",
              ".oG.......",
              "##########");
        bricks[0].tick(false);
        run(60);
        assertTrue(bricks[1].finished);
        assertTrue((Boolean) GameHost.get("ballActive"));
    }
}
