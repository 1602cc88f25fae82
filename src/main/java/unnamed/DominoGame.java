/*
 * Runs a grid-based domino-toppling puzzle inside a 128x128 area centred on the screen. A thread
 * started by the constructor calls repaintNow about every 50 ms, counts down the level timer and
 * performs level switches requested through pendingStep. Each paint() consumes the key flags
 * gathered by keyPressed and keyReleased, then handles input, selection, sprite updates, camera
 * tracking and drawing. Levels come from packed resource files: a repacked tile layer, a wall
 * layer and a brick grid that becomes Brick objects in the static bricks array and the
 * SpriteLayer. Intro, location map, loading bar and win screen are alternative paint modes chosen
 * by flags before the play frame.
 */
package unnamed;

import IxbeTro.JAmain;

import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Serves as both the drawing surface and the Runnable of its own game thread. It relies on
 * ScreenBase for getWidth, getGameAction, repaint and serviceRepaints, and keeps nearly all game
 * state in static fields that other classes can read.
 */
public final class DominoGame extends ScreenBase implements Runnable {
 
    /** Panel principale **/
    private Graphics screenGraphics;
    /**
     * Midlet that owns this screen; run() calls notifyDestroyed on it once the loop stops.
     */
    public JAmain host = null;
    /**
     * Base path passed in as jadfile; the sound folder is built from it by appending "snd/".
     */
    private static String dataPath;
    /**
     * Prefix for every image, the font sheet and the LEV<n>.PAK level resources.
     */
    private static String imagePath;
    /**
     * Milliseconds from the start of a frame to the end of its 50 ms wait, so normally at least
     * 50. It scales the timer interval and is passed to Brick.update.
     */
    private static long frameDelta = 0;
    /**
     * Time of the last one-unit decrement of timeLeft.
     */
    private static long lastTimerTick = 0;
    private static Thread gameThread;
    /**
     * Set at the start of each loop pass in run() and used for the 50 ms frame wait.
     */
    private static long frameStart;
    /**
     * Loop condition of run(); once stopGame clears it, the thread releases the level data and
     * ends the midlet.
     */
    private static boolean running = true;
    /**
     * When set, paint() returns at once and run() skips the body of each pass.
     */
    private static boolean paused = false;
    public static boolean backgroundDrawn = false;
    /**
     * Toggled with key 9. When on, game keys stay active during a push, and updateDragon keeps
     * following the cursor during a push but not after the level ends.
     */
    public static boolean cameraLocked = false;  
    /**
     * Nonzero means run() must call advanceLevel with this value; until then handleInput and
     * drawScene do nothing. The shown code sets it to 1 only.
     */
    private static byte pendingStep = 0;
    /**
     * levelIndex is 1-based (1..60) and (levelIndex - 1) / 15 picks the location: tileset, PAK
     * file, back colour and map target. loadProgress is the loading-bar percentage, 0..100.
     */
    public static int levelIndex, loadProgress = 0;
    public static boolean loadingLevel = false; 
    /**
     * Draw list. The dragon goes in at index 0, bricks of type 6 or lower are inserted at the
     * front, the rest are appended, and the two flags and the tile map are appended last.
     */
    public static SpriteLayer spriteList;
    /**
     * Built by buildMap with mapIdx 1 (tiles from a repacked sheet) and 2 (walls, no sheet);
     * Brick.linkMaps receives both.
     */
    private static TileMap tileMap, wallMap;
    /**
     * cameraX/cameraY are the pixel scroll of the 128x90 play strip inside the map; shakeX is
     * added as a horizontal translation of that strip.
     */
    private static int cameraX, cameraY, shakeX = 0;
    /**
     * Top-left of the 128x128 game area on the real screen, applied with graphics.translate in
     * paint().
     */
    public static int offsetX, offsetY;
    /**
     * Top of the play strip. The grey bands above (0..19) and below (110..128) hold the HUD.
     */
    private static int mapTop = 0;
    
    /** Mappa **/
    public boolean showingMap = false;
    /**
     * When true, the next map frame recomputes iconDx and iconDy toward the current target.
     */
    public boolean mapIconInit = true;
    public boolean iconArrived = false;
    /**
     * Number of steps taken from (mapX, mapY); reset to 0 when the icon arrives.
     */
    public int mapStep = 1;
    public int mapIndex = 0;
    /**
     * When the icon reached its target; the map closes 4000 ms later.
     */
    public long arrivalTime = 0;
    /**
     * Per-step movement in 1/1024 pixel; the larger axis always moves exactly 1024, i.e. one
     * pixel.
     */
    public int iconDx = 0;
    public int iconDy = 0;
    /**
     * Start point of the icon. It is overwritten with the arrival point, so the next location's
     * map starts where the last one ended.
     */
    public int mapX = 25;
    public int mapY = 88;
    /**
     * One target per location, four in all, indexed by (levelIndex - 1) / 15.
     */
    public int mapTargets[][] = new int[][] { { 25, 88 }, { 33, 66 }, { 76, 63 }, { 93, 59 } };
    public Image mapImage = null;
    public Image mapIconImage = null;

    /** Variabili griglia e mattoni **/
    private static int mapCols, mapRows;
    /**
     * Entries are int[4] {brick index, old column, old row, old direction (-1 left, 1 right)}. A
     * placement that changes a brick pushes one entry, undoMove pops one, and loadLevel empties
     * the stack.
     */
    public static Vector undoStack;
    public static Brick[] bricks;
    /**
     * Third layer of the level file, indexed [column][row]; each nonzero cell becomes a Brick, and
     * the array is dropped once they are built.
     */
    public static byte[][] levelData;
    private static Random random;
    /**
     * Created on the game thread by loadSounds and handed to every Brick through Brick.bindSound.
     */
    public static SoundPlayer soundPlayer;
    /**
     * When set, the next paint() calls resetGame instead of drawing anything.
     */
    public static boolean needsReset = false;	    
    /**
     * When set, hint dialogs, level hints and saving the reached level are all skipped, and hint
     * text no longer blocks the game keys.
     */
    public static boolean noHints = false;

    /** Immagini **/
    private static Image whiteImage = null;
    private static Image cupImage = null;
    /**
     * Back colour of the play strip, one per location, indexed by (levelIndex - 1) / 15.
     */
    public int levelBackColors[] = new int[] { 52479, 13434879, 10027263, 153 };
    private static Image gusImage = null;
    
    /** Timer e mosse rimaste **/
    private static int bricksLeft = 0, timeLeft = 0;
    /**
     * Shared 300 ms blink clock, updated at the end of drawScene.
     */
    private static long lastBlinkTime = 0;
    /**
     * When the goal walk was armed; updateDragon starts moving the dragon to the start flag 1000
     * ms later.
     */
    private static long fallStartTime = 0;
    /**
     * ballActive means a gun ball is in flight. After ballHit it stops testing bricks and rises 4
     * px per frame.
     */
    private static boolean ballActive = false, ballHit = false;
    /**
     * Ball position in map pixels. ballDir is +1 or -1 and the ball moves 6 px per frame that way;
     * ballMaxX is the map width in pixels.
     */
    private static int ballX, ballY, ballDir, ballMaxX;
    /**
     * Result of probeMove at the cursor while carrying. -1 blocks the drop; otherwise it is the
     * number of rows below cursorRow where the brick lands.
     */
    private static byte dropOffset = -1;
    
    /** Intro **/
    private static IntroScreen introScreen = null;

    /** Menù laterale **/
    private static boolean showIntro = false;
    /**
     * Text of the current dialog. While it is nonempty and hints are enabled, handleInput ignores
     * game keys, run() stops the timer and paint() draws it through drawMessage.
     */
    private static String hintText = "";
    /**
     * True while the description of the selected brick is open, toggled by the hint key.
     */
    public boolean hintOpen = false;
    /**
     * magicKeys is earned by solving with more than 15 time units left and not on a retry; each
     * one spent with key 3 adds 15. startBrickIndex is the brick under the start flag, which
     * cannot be picked up.
     */
    private static int magicKeys = 0, startBrickIndex = -1;
    /**
     * Indexed by brick type - 1, for types 1..13. It controls whether the HUD's left soft-key
     * glyph is steady or blinking.
     */
    public boolean brickHintSeen[] = { false, false, false, false, false, false, false, false, false, false, false, false, false };
    public static boolean failed = false, solved = false;
    /**
     * retryPending is set when a failed level is replayed, so the next solve earns no magic key.
     * pushing is set once the first push starts; it blocks pick-up and drop and makes the camera
     * ease toward the cursor.
     */
    private static boolean retryPending = false, pushing = false;
    /**
     * Set by advanceLevel when levelIndex reaches 61. paint() then shows only the congratulations
     * screen until fire is pressed.
     */
    private static boolean winScreen = false;
    /**
     * Flips on every drawScene and chooses red or black for the trajectory dots.
     */
    private static boolean blinkPhase = false;
    /**
     * Toggled between 0 and 1 every 300 ms; selects which whiteImage cell the cursor uses.
     */
    private static int blinkFrame = 0;
    /**
     * Side the start flag points to; once the goal walk ends, the dragon turns to face that way.
     */
    private static boolean flagFacesLeft = true;
    /**
     * Cell of the start brick. The goal walk moves the cursor, and with it the dragon, there.
     */
    private static int flagCol = 0, flagRow = 0;
    /**
     * flagSprite shows frame 0 over the start brick and is visible only if the level has one.
     * goalFlag shows frame 1 over the type-5 brick.
     */
    private static Sprite flagSprite = null, goalFlag = null;
    /**
     * Counts frames while a key is held under keyRepeatBlock; past 10 the block lifts, so a held
     * key repeats. Each release resets it.
     */
    private static int keyHoldFrames = 0;
    /**
     * Start of the current visible half of the low-time blink in drawHud.
     */
    private static long timerBlinkTime = 0;
    private static Sprite dragonSprite = null;
    /**
     * animTick counts frames up to animDelay before the dragon's next frame. wobbleIndex walks
     * through wobbleOffsets for the hover bob.
     */
    private static int animTick = 0, animDelay = 3, wobbleIndex = 0;    
    /**
     * +1 faces right and -1 faces left. It picks the mirror of the dragon, the side the carried
     * brick is held on and the push direction.
     */
    private static int facingDir = 1;
    /**
     * Index into dragonAnimations. Change it only through setDragonState, so the frame order is
     * replaced with it.
     */
    private static int dragonState = 0;
    private static Sprite fireSprite = null;
    /**
     * Per-frame vertical shifts of the hover. They sum to 0 (-10 + 10), so a full cycle returns
     * the dragon to the height it started from.
     */
    private static final int[] wobbleOffsets = new int[] {-2, -2, -1, 0, 1, 2, 2, 2, 2, 1, 0, -1, -2, -2 };
    /**
     * Frame orders by dragon state. 0 is set on pick-up and chains into 3; 1 on drop and 4 on push
     * both chain into 2; 2 and 3 keep cycling; 5 is set on a solve and 6 on a failure.
     */
    private static final int[][] dragonAnimations = new int[][] {
        {0, 1, 7},
        {1, 0, 7},
        {2, 3, 7},
        {4, 5, 7},
        {1, 6, 6, 6, 6},
        {7, 8},
        {9, 10}
    };
    /**
     * Chooses the failure text in paint(): 1, 2, 3 or 4. drawMessage sets it to -1 when its dialog
     * closes, and only then does fire continue after the level ends.
     */
    public static int failReason = 0;
    /**
     * True from the last allowed move (when a start flag exists) until the dragon has reached the
     * flag. Meanwhile pushing and cursor input are held back.
     */
    private static boolean goalTimerRunning = false;
    
    /** Input tastiera **/
    private static int heldKeys = 0;
    /**
     * Key flags pressed since the last frame; takePressedKeys reads and clears them once per
     * paint().
     */
    private static int pressedKeys = 0;
    private static int releasedKeys = 0;
    /**
     * Dialog built lazily from hintText; setting it to null makes drawMessage build a new one.
     */
    public ScrollingText messageBox = null;
    /**
     * Makes drawHud set the out-of-moves prompt only once per level; loadLevel clears it.
     */
    private boolean hintShown = false;
    /**
     * Start time of the two-second centred message, or -1 when none is showing.
     */
    public static long messageStartTime = 0;
    public static String messageText = "";
    private static final Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public boolean gusBlink = false;
    /**
     * Indexed by image index (nameIndex in loadLevelData), not by brick type, and passed as the
     * first Brick constructor argument.
     */
    public static final int[] brickMass = { 14, 2, 14, 14, 14, 14, 8, 5, 4, 5 };
    /**
     * Image name for each image index; the brick types map onto it as 7 and 8 to "tnt", 9 to
     * "spring", 10 and 11 to "catapult", 12 and 13 to "cannon".
     */
    public static final String[] brickImageNames = { "orange", "red", "blue", "yellow", "green", "black", "tnt", "spring", "catapult", "cannon" };
    /**
     * Index into bricks of the brick under the cursor or being carried, or -1 for none.
     */
    public static int selectedBrick = -1;
    /**
     * Shown by the hint key. Types 1..6 use index type - 1, 7 and 8 use 6, 9 uses 7, 10 and 11 use
     * 8, and 12 and 13 use 9.
     */
    public String[] brickDescriptions = {
        "SIMPLE BRICK|when it falls it pushes the brick next to it   ",
        "SOLID BRICK|it can't fall down, the other bricks change direction when they hit solid bricks. Attention: it can be broken  ",
        "ROLLING BRICK|this brick will stop ONLY when it's standing on another brick or when it falls out of the screen  ",
        "DIVIDING BRICK|if a brick falls over another one, this will be divided in 2 bricks that will fall down in 2 opposite directions ",
        "LAST TO FALL BRICK|this is the most important brick, it must be the last one to fall down and it can't be moved like all the others  ",
        "DELAYED BRICK|when it's hit it will change the direction of the hitting brick and it will fall down after few seconds ",
        "DYNAMITE TNT|blowing up will make the 3 bricks around falling down, 2 in the direction of the explosion, 1 in the other direction  ",
        "SPRING|when a brick falls over a spring, it will be launched upwards, with no change of direction. Attention: do not let a brick falls over another one or both will be broken  ",
        "SRINGBOARD|when a brick falls on the highest part of the springboard the brick on the other side will be lanuched high upwards while the first brick will fall down in the other direction  ",
        "GUN|it fires a ball, when the ball hits a brick this will fall down  "
    };
    static {
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    }
    /**
     * cellWidth is one fifth of whiteImage's width and cellHeight its full height; both are set in
     * the constructor.
     */
    private static int cellWidth = 0, cellHeight = 0;

    /** Posizione del cursore sulla griglia **/
    public static int cursorCol = 0, cursorRow = 0;
    /**
     * When set, drawHud draws nothing, including the timed message.
     */
    public boolean suppressHud = false;

    /** Immagini livelli e valori di default livelli
     * */
    private static final String[][] levelImageNames = new String[][] {
        {"l1.png", "moai.png"}, 		{"l2.png", "azteco.png"}, 		{"l3.png", "egizio.png"},
        {"l4.png", "indiano.png"} 
    };

    /**
     * One {time, moves} pair per level, 60 rows indexed by levelNum - 1; level 10, for example,
     * starts with 200 time units and 4 moves.
     */
    private static final int[][] levelSettings = new int[][] {
        {90, 2}, {120, 2}, {90, 1}, {90, 2}, {120, 1}, {90, 1}, {90, 1}, {90, 1}, {130, 2},
        {200, 4}, {110, 3}, {160, 4}, {120, 2}, {120, 2},
        {180, 2}, {60, 3}, {80, 4}, {100, 2}, {100, 3}, {60, 1}, {80, 3},
        {100, 2}, {150, 3}, {120, 2}, {100, 2}, {120, 2},
        {150, 1}, {120, 4}, {140, 2}, {180, 3}, {200, 3},
        {180, 2}, {150, 2}, {200, 3}, {200, 4},
        {180, 3},{200, 3},{150, 2},{200, 3},
        {180, 3},{220, 3},{220, 3},{240, 3},{260, 4},
        {300, 4},{150, 2},{180, 3},{180, 2},{200, 3},
        {150, 2},{180, 3},{200, 3},{200, 3},{150, 2},
        {200, 3},{200, 3},{220, 4},{200, 4},{100, 4},
        {200, 5}
    };
    
    /**
     * Prepends zeros until the string has sDesired characters, e.g. ("7", 3) gives "007"; a string
     * already that long or longer comes back unchanged because the loop count is zero or negative.
     */
    private static String padLeft( String in, int sDesired ) { // aggiunge zeri a sinistra fino a sDesired cifre
        int sTrovati = in.length();
        for( int i = 0; i < ( sDesired - sTrovati ); ++i )
            in = "0" + in;
        return in;
    }
    
    private void loadSounds() {
        // Runs on the game thread when loadSoundRequested is set.
        soundPlayer = new SoundPlayer( dataPath + "snd/", this );
    }

    /** Cosa fa quando il canvas viene nascosto **/
    public final void hideNotify() {
        // Hiding the screen while the game loop runs sends the player back to the intro screen
        // through pauseOnHide.
        if( running )
            pauseOnHide( true );
    }

    /**
     * Replaces every cell equal to value in place. It assumes a rectangular array with at least
     * one row.
     */
    private static void replaceValue( byte value, byte newValue, byte arrayElement[][] ) {
        int rows = arrayElement.length, cols = arrayElement[0].length;
        for ( int i = 0; i < rows; i++ ) {
            for ( int j = 0; j < cols; j++ ) {
                if ( arrayElement[ i ][ j ] == value ) arrayElement[ i ][ j ] = newValue;
            }
        }
    }
    
    /** Costruisce tileMap/wallMap dalla griglia; per la tileMap compatta le tile usate in una nuova immagine **/
    private void buildMap( int mapIdx, byte mapRef[][], int gridW, int gridH, Image tileSheet ) {
        // Arrays are indexed [column][row], so the first dimension gives the column count.
        mapCols = mapRef.length;
        mapRows = mapRef[ 0 ].length;

        Image tmp;
        // For the tile layer, only tiles the level uses are copied into a new, smaller sheet and
        // the grid is renumbered to match.
        if ( mapIdx == 1 ) {
            // The sheet is cut into 10x10 cells numbered 1-based in row-major order; grid value n
            // refers to cell n - 1.
            int sheetRows = tileSheet.getHeight() / 10; 
            int sheetCols = tileSheet.getWidth() / 10;
            int usedLength = sheetRows * sheetCols;
            int[] tiles = new int[ usedLength ];
            for ( int m = 0; m < usedLength; m++ ) {
                tiles[ m ] = 0;
            }
            int freeTiles = 0;           
            for ( int i = 0; i < mapCols; i++ ) {
                for( int j = 0; j < mapRows; j++ ) {
                	int mapValue  = mapRef[ i ][ j ];
                    // Cells holding 0 are counted as tile 1, which keeps that tile in the packed
                    // sheet; the 0 cells themselves are never rewritten.
                    if ( mapValue == 0 ) mapValue++;
                    tiles[ mapValue - 1 ]++;
                }
            }
            
            // freeTiles is the number of distinct tiles in use.
            for ( int h = 0; h < usedLength; h++ ) {
                if ( tiles[ h ] != 0 ) freeTiles++;
            }

            // Finds the integer square root rounded down: the loop stops at the first side with
            // side*side >= freeTiles and steps back one if it overshot. For freeTiles 10, side 4
            // gives 16 > 10, so side becomes 3.
            int side = 0;
            for ( side = 0; ; ++side ) {
                if ( side * side > freeTiles ) { side--; break; }
                if ( side * side >= freeTiles ) break;
            }
           
            // The packed sheet starts square and grows in height until it holds every tile; 10
            // tiles give 3x4.
            int w = side; int h = side;
            
            while ( ( w * h ) < freeTiles ) h++;
            // Width must be even and at most 250; each step moves a column's worth into height.
            // 3x4 becomes 2x5, which already holds 10 tiles.
            while ( w > 250 || ( w & 1 ) > 0 ) { w--; h++; }
            
            while ( ( w * h ) < freeTiles ) h++;
            
            // The new image is filled with ARGB 0, so cells not written stay transparent.
            Graphics g = ( tmp = DirectUtils.createImage( 10 * w, 10 * h, 0 ) ).getGraphics();
            int iNewTile = 0, tempTileX, tempTileY;
           
            // For each used tile the clip is set to its destination cell and the whole sheet is
            // drawn shifted so that the source cell lands there. With sheetCols 8, n = 12 (source
            // 4,1) and destination (1,1), the sheet is drawn at (-30, 0).
            for ( int n = 0; n < usedLength; ++n ) {
                if ( tiles[ n ] != 0 ) {
                    byte oldTile = ( byte )( n + 1 );
                    byte newTile = ( byte )( iNewTile + 1 );
                    tempTileX = iNewTile % w; tempTileY = iNewTile / w;
                    int tx = n % sheetCols, ty = n / sheetCols;
                    g.setClip( tempTileX*10, tempTileY*10, 10, 10 );
                    g.drawImage( tileSheet, ( tempTileX - tx ) * 10, ( tempTileY - ty ) * 10, Graphics.TOP | Graphics.LEFT );
                    // New ids never exceed the old one, and every used id below it was already
                    // renamed, so renumbering in place never merges two tiles.
                    replaceValue( oldTile, newTile, mapRef );
                    iNewTile++;
                }
            }
            // TileMap is built from the packed image instead of the original sheet.
            tileSheet = tmp;
            JAmain.Systemgc();
        }
        TileMap target = new TileMap( mapCols, mapRows, tileSheet, gridW, gridH );
        int lineNumberTile = 0;
        
        for ( int i = 0; i < mapRef.length; i++ ) {
            // Copies the grid into the TileMap column by column, clamping negative values to 0.
            for ( ; lineNumberTile < mapRef[ 0 ].length; ++lineNumberTile ) target.setTile( i, lineNumberTile, Math.max( 0, mapRef[ i ][ lineNumberTile ] ) );
            lineNumberTile = 0;
        }
        // mapIdx 1 fills tileMap; any other value fills wallMap.
        if ( mapIdx == 1 ) tileMap = target;
        else { wallMap = target; }
    }

    private static void setFacing( int dir ) {
        // Mirror mode 2 draws the dragon facing left and 0 facing right.
        if ( dir < 0 ) ( dragonSprite ).mirror = 2; 
        else ( dragonSprite ).mirror = 0;
        facingDir = dir;
    }

/**
 * Linear scan of all bricks for one at the cell. Index ex is skipped, and -1 skips none.
 */
private static boolean isOccupied( int col, int row, int ex ) {
    int count = bricks.length;
    for ( int idx = 0; idx < count; idx++ ) {
        if ( idx != ex && bricks[ idx ].cellCol == col && bricks[ idx ].cellRow == row ) return true;
    }
    return false;
}

/** Salta il cursore fino a 3 celle nella direzione data **/
private boolean moveCursor( int key ) {
    // A false result makes handleInput step a single cell instead. That always happens during a
    // push with the camera locked.
    if ( cameraLocked && pushing ) return false;
    // Any exception, such as indexing bricks with selectedBrick -1, ends in false and so in a
    // single step.
    try {
        // While carrying, left and right accept a cell up to three away where probeMove gives 0 or
        // 1, dropping the cursor by that amount, so the carried brick can follow a one-row step.
        // Up and down accept only a distance of 0.
        if ( placingBrick ) {
            if ( key == 2 ) {
                for ( int left = cursorCol - 1; left > cursorCol - 4; left-- ) {
                    byte dist;
                    if ( ( dist = ( byte )bricks[ selectedBrick ].probeMove( left, cursorRow, facingDir ) ) != -1 && dist < 2 ) { cursorRow += dist; cursorCol = left; return true; }
                }
                return false;
            }
            if ( key == 5 ) {
                for ( int right = cursorCol + 1; right < cursorCol + 4; right++ ) {
                    byte dist;
                    if ( ( dist = ( byte )bricks[ selectedBrick ].probeMove( right, cursorRow, facingDir ) ) != -1 && dist < 2 ) { cursorRow += dist; cursorCol = right; return true; }
                }
                return false;
            }
            if ( key == 6 ) {
                for ( int down = cursorRow + 1; down < cursorRow + 4; down++ ) {
                    if ( bricks[ selectedBrick ].probeMove( cursorCol, down, facingDir ) == 0 ) { cursorRow = down; return true; }
                }
                return false;
            }
            if ( key == 1 ) {
                for ( int up = cursorRow - 1; up > cursorRow - 4; up-- ) {
                    if ( bricks[ selectedBrick ].probeMove( cursorCol, up, facingDir ) == 0 ) { cursorRow = up; return true; }
                }
                return false;
            }
            return false;
        }
        // When not carrying, the cursor jumps to the nearest brick up to three cells away in the
        // key's direction, ignoring the selected brick. The codes match handleInput: 1 up, 2 left,
        // 5 right, 6 down.
        if ( key == 6 ) {
            int down = cursorRow + 1;
            while ( down < cursorRow + 4 ) { if ( isOccupied( cursorCol, down, selectedBrick ) ) { cursorRow = down; return true; } else down++; }
            return false;
        }
        if ( key == 1 ) {
            int up = cursorRow - 1;
            while ( up > cursorRow - 4 ) { if ( isOccupied( cursorCol, up, selectedBrick ) ) { cursorRow = up; return true; } else up--; }
            return false;
        }
        if ( key == 2 ) {
            int left = cursorCol - 1;
            while ( left > cursorCol - 4 ) { if ( isOccupied( left, cursorRow, selectedBrick ) ) { cursorCol = left; return true; } else left--; }
            return false;
        }
        if ( key == 5 ) {
            int right = cursorCol + 1;
            while ( right < cursorCol + 4 ) { if ( isOccupied( right, cursorRow, selectedBrick ) ) { cursorCol = right; return true; } else right++; }
            return false;
        }
        return false;
    } catch ( Exception e ) { return false; }
}

/**
 * Turns a key code into flags. The game action sets bit (1 << action), kept only where
 * GAME_ACTION_MASK allows it. Star or soft key -6 sets the hint bit, pound or -7 the menu bit, and
 * keys 1, 3, 7 and 9 set 0x200 (push), 0x400 (bonus time), 0x800 (undo) and 0x1000 (camera).
 */
private int keyToFlags( int key ) {
    int flags = 0;
    int action = 0;

    if ( key != 0 ) {
        // If getGameAction throws, action stays 0 and only the explicit key bits are kept.
        try { action = getGameAction( key ); } catch ( Exception ex ) { }
    }

    if ( key == KEY_STAR || key == -6 ) flags |= KEY_HINT_MASK;
    if ( key == KEY_POUND || key == -7 ) flags |= KEY_MENU_MASK;
    if ( key == KEY_NUM1 ) flags |= 0x200;
    if ( key == KEY_NUM3 ) flags |= 0x400;
    if ( key == KEY_NUM7 ) flags |= 0x800;
    if ( key == KEY_NUM9 ) flags |= 0x1000;

    int actionMask = 1 << action;
    return flags | ( actionMask & GAME_ACTION_MASK );
}

public final void keyPressed( int input ) {
    // A press sets both the held level and the one-frame pressed edge.
    int flags = keyToFlags( input );
    heldKeys |= flags;
    pressedKeys |= flags;
}

private static int takePressedKeys() {
    // Read-and-clear, once per paint(), so each press is handled by exactly one frame's
    // edge-driven code.
    int pressed = pressedKeys;
    pressedKeys = 0;
    return pressed;
}

public final void keyReleased( int input ) {
    // Release bits are only collected here. handleInput clears them from heldKeys after it has
    // looked at them.
    keyHoldFrames = 0;
    releasedKeys |= keyToFlags( input );
}

/**
 * After a jump by moveCursor, further movement waits until the keys are released or held more than
 * 10 frames.
 */
private static boolean keyRepeatBlock = false;
/**
 * True while the dragon carries the selected brick.
 */
private static boolean placingBrick = false;

/**
 * held holds this frame's pressed edges, used for actions; movement reads the level-held heldKeys
 * instead.
 */
private void handleInput( int held ) {
    if ( loadingLevel || pendingStep != 0 ) return;

    // The menu key returns to the intro screen, which also covers the pause case.
    if ( ( held & KEY_MENU_MASK ) != 0 ) { pauseOnHide( true ); return; }
    if ( hintOpen ) {
        // With the brick description open, a key closes it only when no brick is selected;
        // otherwise the hint key toggles it inside drawMessage's flow.
        if ( held != 0 && selectedBrick == -1 ) hintOpen = false;
        return;
    }

    // A hint dialog blocks game keys until drawMessage clears hintText.
    if ( hintText != "" && !noHints ) return;

    if ( heldKeys != 0 && keyRepeatBlock ) keyHoldFrames++;
    if ( keyHoldFrames > 10 ) keyRepeatBlock = false;

    // Game keys work when no push is running, or with the camera locked during a push, and in both
    // cases only before the level ends.
    if ( ( !pushing && !failed && !solved ) || ( cameraLocked && !failed && !solved ) ) {
        // The hint key toggles the selected brick's description, marks its type as seen, and picks
        // the text with the type-to-index mapping.
        if ( ( held & KEY_HINT_MASK ) != 0 ) {
            if ( selectedBrick != -1 ) hintOpen = !hintOpen;
            if ( selectedBrick != -1 && hintOpen ) {
                brickHintSeen[ bricks[ selectedBrick ].type - 1 ] = true;
                if ( bricks[ selectedBrick ].type < 7 ) { hintText = brickDescriptions[ bricks[ selectedBrick ].type - 1 ]; }
                else if ( ( bricks[ selectedBrick ].type == 7 ) || ( bricks[ selectedBrick ].type == 8 ) ) { hintText = brickDescriptions[ 6 ]; }
                else if ( bricks[ selectedBrick ].type == 9 ) { hintText = brickDescriptions[ 7 ]; }
                else if ( ( bricks[ selectedBrick ].type == 10 ) || ( bricks[ selectedBrick ].type == 11 ) ) { hintText = brickDescriptions[ 8 ]; }
                else if ( ( bricks[ selectedBrick ].type == 12 ) || ( bricks[ selectedBrick ].type == 13 ) ) { hintText = brickDescriptions[ 9 ]; }
            } else if ( !hintOpen ) { hintText = ""; }
            return;
        }
        if ( ( held & 0x800 ) != 0 ) {
            undoMove();
            return;
        }
        if ( ( held & 0x1000 ) != 0 ) {  
            String condition = cameraLocked ? "ON" : "OFF";
            showMessage( new StringBuffer().append("Camera ").append( condition ).toString() );
            cameraLocked = !cameraLocked;
            return;
        }
        // Key 3 trades one magic key for 15 more time units.
        if ( ( ( held & 0x400 ) != 0 ) && magicKeys > 0 ) {
            showMessage( "Bonus Time +15" );
            magicKeys--;
            timeLeft += 15;
            return;
        }
        // Key 1 pushes the selected domino (type below 7) in the facing direction, unless a brick
        // is carried or the goal walk is armed; push(false) is used when facing right. It starts
        // the fire animation.
        if ( ( selectedBrick != -1 ) && ( bricks[ selectedBrick ].type < 7 ) && ( ( held & 0x200 ) != 0 ) && !placingBrick && !goalTimerRunning ) {
            setDragonState( 4 );
            fireSprite.frameIndex = 0;
            if ( !pushing ) {
                if ( facingDir > 0 ) { bricks[ selectedBrick ].push( false ); }
                else { bricks[ selectedBrick ].push( true ); }
                pushing = true;
                return;
            }
        } else if ( ( ( held & KEY_FIRE ) != 0 ) && !pushing ) {
            // Fire picks up the selected brick if it is not the green type 5, moves remain, and it
            // is not the start brick. Reinserting it at list position 1 keeps it next to the
            // dragon at position 0.
            if ( ( selectedBrick != -1 ) && ( bricks[ selectedBrick ].type != 5 ) && ( !placingBrick ) && ( bricksLeft > 0 ) && ( startBrickIndex != selectedBrick ) ) {
                bricks[ selectedBrick ].selected = true;
                spriteList.remove( bricks[ selectedBrick ] );
                spriteList.insert( bricks[ selectedBrick ], 1 );
                setDragonState( 0 );
                placingBrick = true;
                return;
            }
            // Fire drops the carried brick only where dropOffset allows. A move is charged, and
            // undo data saved, only if the cell changes, or the direction changes for a brick of
            // type above 6.
            if ( ( placingBrick ) && ( selectedBrick != -1 ) && ( dropOffset != -1 ) ) {
                bricks[ selectedBrick ].selected = false;
                boolean newFacingLeft = ( facingDir != 1 );
                if ( ( bricks[ selectedBrick ].cellCol != cursorCol ) || ( bricks[ selectedBrick ].cellRow != ( cursorRow + dropOffset ) ) || ( newFacingLeft != bricks[ selectedBrick ].facingLeft && bricks[ selectedBrick ].type > 6 ) ) {
                    bricksLeft--;
                    int[] lastPos = new int[ 4 ];
                    lastPos[ 0 ] = selectedBrick; lastPos[ 1 ] = bricks[ selectedBrick ].cellCol; lastPos[ 2 ] = bricks[ selectedBrick ].cellRow; lastPos[ 3 ] = ( bricks[ selectedBrick ].facingLeft ? -1 : 1);
                    undoStack.addElement( lastPos );
                    // The last move, on a level with a start flag, arms the goal walk: one second
                    // later the dragon flies to the flag.
                    if ( ( bricksLeft == 0 ) && flagSprite.visible ) { goalTimerRunning = true; fallStartTime = System.currentTimeMillis(); }
                }
                bricks[ selectedBrick ].cellCol = cursorCol;
                bricks[ selectedBrick ].cellRow = ( cursorRow + dropOffset );
                // Directional bricks (type above 6) take the dragon's facing before settling.
                if ( bricks[ selectedBrick ].type < 7 ) { bricks[ selectedBrick ].settle(); }
                else { bricks[ selectedBrick ].setDirection( facingDir ); bricks[ selectedBrick ].settle(); }
                setDragonState( 1 ); placingBrick = false;
                if ( bricks[ selectedBrick ].type > 8 && bricks[ selectedBrick ].type < 12 ) {
                    spriteList.remove( bricks[ selectedBrick ] );
                    spriteList.insert( bricks[ selectedBrick ], spriteList.size() - 1 );
                }
                selectedBrick = -1;
            }
            return;
        }
        // With no moves left and a start flag, or while a jump blocks repeat, movement is ignored
        // and only the release bookkeeping runs.
        if ( ( ( bricksLeft == 0 && !pushing && flagSprite.visible ) || keyRepeatBlock ) && !noHints ) {
            heldKeys &= ~releasedKeys; releasedKeys = 0;
            if ( heldKeys == 0 ) keyRepeatBlock = false;
            return;
        }
        if ( ( heldKeys & KEY_LEFT ) != 0 ) {
            // Left is clamped at -1, so the cursor can sit one cell left of the map. Turning
            // around restarts the dragon's animation at frame 2.
            if ( !moveCursor( 2 ) ) cursorCol = Math.max( -1, --cursorCol ); else keyRepeatBlock = true;
            if ( facingDir != -1 ) { ( dragonSprite ).frameIndex = 2; animTick = 0; }
            setFacing( -1 );
        } else if ( ( heldKeys & KEY_RIGHT ) != 0 ) {
            if ( !moveCursor( 5 ) ) cursorCol = Math.min( ++cursorCol, tileMap.cols - 1 ); else keyRepeatBlock = true;
            if ( facingDir != 1 ) { ( dragonSprite ).frameIndex = 2; animTick = 0; }
            setFacing( 1 );
        } else if ( ( heldKeys & KEY_UP ) != 0 ) {
            if ( !moveCursor( 1 ) ) cursorRow = Math.max( 0, --cursorRow ); else keyRepeatBlock = true;
        } else if ( ( heldKeys & KEY_DOWN ) != 0 ) {
            if ( !moveCursor( 6 ) ) cursorRow = Math.min( ++cursorRow, tileMap.rows - 1 ); else keyRepeatBlock = true;
        } else keyRepeatBlock = false;
        // The drop offset is recomputed every frame, so it always matches the current cursor and
        // facing.
        if ( placingBrick && selectedBrick != -1 ) { dropOffset = ( byte )bricks[ selectedBrick ].probeMove( cursorCol, cursorRow, facingDir ); }
        heldKeys &= ~releasedKeys; releasedKeys = 0;
        return;
    }
    // After a failure the cursor still moves freely within the map, which lets the player look
    // around.
    if ( failed ) {
        if ( ( heldKeys & KEY_LEFT ) != 0 ) cursorCol = Math.max( 0, --cursorCol );
        if ( ( heldKeys & KEY_RIGHT ) != 0 ) cursorCol = Math.min( ++cursorCol, tileMap.cols - 1 );
        if ( ( heldKeys & KEY_UP ) != 0 ) cursorRow = Math.max( 0, --cursorRow );
        if ( ( heldKeys & KEY_DOWN ) != 0 ) cursorRow = Math.min( ++cursorRow, tileMap.rows - 1 );
        heldKeys &= ~releasedKeys;
        releasedKeys = 0;
    }
}

/**
 * Keeps selection tied to the cursor. Any non-fallen brick on the cursor cell, or in the same or a
 * neighbouring column one row above or below, snaps the cursor onto it when no key is held, and a
 * brick exactly under the cursor becomes selected. With cursor (4,2), brick (5,3) and facingDir 1,
 * the cursor snaps to (5,3) and the brick is selected the next frame.
 */
private static void updateSelection() {
    if( !placingBrick ) selectedBrick = -1;
    for ( int idx = 0; idx < bricks.length; idx++ ) {
        if ( !pushing && !placingBrick && !bricks[ idx ].fallen && ( ( ( ( cursorCol == bricks[ idx ].cellCol ) && ( cursorRow == bricks[ idx ].cellRow ) ) ) || ( ( ( cursorCol == bricks[ idx ].cellCol ) || ( cursorCol == bricks[ idx ].cellCol + facingDir ) || ( cursorCol == bricks[ idx ].cellCol - facingDir ) ) && ( cursorRow + 1 == bricks[ idx ].cellRow ) ) || ( ( ( cursorCol == bricks[ idx ].cellCol ) || ( cursorCol == bricks[ idx ].cellCol + facingDir ) || ( cursorCol == bricks[ idx ].cellCol - facingDir ) ) && ( cursorRow - 1 == bricks[ idx ].cellRow ) ) ) ) {
            if( ( cursorCol == bricks[ idx ].cellCol ) && ( cursorRow == bricks[ idx ].cellRow ) ) selectedBrick = idx;
            if( heldKeys == 0 ) {
                cursorCol = bricks[idx].cellCol;
                cursorRow = bricks[idx].cellRow;
            }
        }
    }
}

/**
 * Ending running makes run() leave its loop, clean up and destroy the midlet.
 */
public static void stopGame() { running = false; paused = false; showIntro = false; needsReset = false; }

/**
 * Drops all level data and returns to the intro screen; bricks and introScreen must already exist.
 */
public final void resetGame() {
    for ( int i = 0; i < bricks.length; i++ ) { bricks[ i ] = null; }
    bricks = null;
    ImageCache.clearCache(); 
    dragonSprite = null;

    if( spriteList != null )
        while( spriteList.size() > 0 )
            spriteList.remove( spriteList.get( 0 ) );

    tileMap = null; wallMap = null; levelData = null; gusImage = null; cupImage = null;
    JAmain.Systemgc();
    pendingStep = 0;
    showIntro = true;
    // Reloads the intro screen's pictures.
    introScreen.load( "logo.png", "gus.png" );
    needsReset = false;
}

/**
 * Restores the most recent placement (cell and direction) and gives back one move. Only allowed
 * before a push starts and before the level ends.
 */
public static void undoMove() {
    if ( !pushing && !solved && !failed && undoStack.size() != 0 ) {
        showMessage( "Undo last move" );
        int[] lastPos;
        if ( ( lastPos = ( int[] )undoStack.lastElement() ) != null ) {
            bricks[ lastPos[ 0 ] ].cellCol = lastPos[ 1 ];
            bricks[ lastPos[ 0 ] ].cellRow = lastPos[ 2 ];
            bricks[ lastPos[ 0 ] ].setDirection( lastPos[ 3 ] );
            bricks[ lastPos[ 0 ] ].settle();
            bricksLeft++;
            // Each entry is its own array, so removing by equality removes exactly this last
            // entry.
            undoStack.removeElement( undoStack.lastElement() );
            undoStack.trimToSize();
        }
    }
}

/**
 * Character codes of the keys '1', '3', '7', '9', '*' and '#', as used for numeric key codes.
 */
private static final int KEY_NUM1 = 49, KEY_NUM3 = 51, KEY_NUM7 = 55, KEY_NUM9 = 57, KEY_STAR = 42, KEY_POUND = 35;
private static final int GAME_ACTION_MASK = 358;
/**
 * Placed above the game-action bits so the two sets never collide.
 */
private static final int KEY_HINT_MASK = 0x10000, KEY_MENU_MASK = 0x20000;
/** Bit delle azioni di gioco (1 << azione) **/
private static final int KEY_UP = 0x2, KEY_LEFT = 0x4, KEY_RIGHT = 0x20, KEY_DOWN = 0x40, KEY_FIRE = 0x100;

/**
 * Computes the centring offsets, loads the font sheet and cursor strip, resets level state and
 * starts the game thread showing the intro. On a 176x208 screen the offsets are 24 and 40.
 */
public DominoGame( JAmain midlet, String path, String jadfile ) {
    super(false);
    host = midlet;
    imagePath = path;
    dataPath = jadfile;
    
    int screenW = getWidth();
    int screenH = getHeight();
	// Screens shorter than 128 pixels are treated as 128 tall, so offsetY never goes negative.
	int gameH128 = (getHeight() < 128) ? 128 : screenH;   
	    
    offsetX = (screenW - 128) / 2;
    offsetY = (gameH128 - 128) / 2;
	
    mapTop = 19;
    spriteList = new SpriteLayer();
    Bootstrap.loadFonts( imagePath + "fonts.png" );   
    whiteImage = ImageCache.loadImage( imagePath + "white.png", false );
    cellWidth = whiteImage.getWidth() / 5; cellHeight = whiteImage.getHeight();
    random = new Random();
    random.setSeed( System.currentTimeMillis()*System.currentTimeMillis() / ( System.currentTimeMillis() + System.currentTimeMillis() ) );
    pendingStep = 0;
    levelIndex = 1;
    introScreen = null;
    tileMap = null; wallMap = null; levelData = null;
    failed = false; solved = false; pushing = false; bricksLeft = 0;
    running = true; paused = false;
    showIntro = true;
    ( gameThread = new Thread( this ) ).start();
    undoStack = new Vector( 4, 1 );
    needsReset = false;

    JAmain.Systemgc();
}
    
/**
 * Moves one level forward for positive delta, otherwise back, then loads it. 61 opens the win
 * screen instead, and 0 wraps to 60. Callers that want to replay a level first decrement
 * levelIndex and then pass 1.
 */
private void advanceLevel( int delta ) {
    if( delta > 0 )
        levelIndex++;
    else
        levelIndex--;
        
     if( levelIndex == 61 ) {
        pendingStep = 0;
        loadingLevel = false;
        winScreen = true;
        return;
    }

    if( levelIndex == 0 )
        levelIndex = 60;

    if( levelIndex < 61 )
        loadLevel( levelIndex );

    loadingLevel = false;
    pendingStep = 0;
}

/**
 * Saves the reached level, frees the previous level, shows the location map when a location
 * starts, then loads tiles, bricks and the dragon and resets the per-level state. Runs on the game
 * thread.
 */
private void loadLevel( int levelNum ) {
    JAmain.Systemgc();
	
    // dragonSprite is null before the first level after start or reset, so only later loads are
    // saved, as "N;" for loadSavedLevel.
    if( ( dragonSprite != null ) && ( ! noHints ) ) {
        String Lev = levelNum + ";";
        Bootstrap.openRecord( "JADNMQ" );
        Bootstrap.writeRecord( Lev );
        Bootstrap.closeRecord();           
    }
    ImageCache.clearCache();
    dragonSprite = null;
    cameraX = 0;
    cameraY = 0;
    if( ! ( spriteList == null ) ) while( spriteList.size() > 0 ) spriteList.remove( spriteList.get( 0 ) );
    tileMap = null; wallMap = null; levelData = null;
    JAmain.Systemgc();
    
    // all'inizio di ogni location mostra la mappa
    if( ( ( ( levelNum - 1 ) % 15 ) == 0 ) && !loadingLevel && !showingMap ) showingMap = true;
        
    if( showingMap ) {
        // Blocks this thread, repainting about every 50 ms, until paint()'s map animation clears
        // showingMap four seconds after the icon arrives.
        do {
            long maxTime = System.currentTimeMillis();
            Thread.yield();
            repaintNow();
            serviceRepaints();
            while ( ( System.currentTimeMillis() - maxTime ) < 50 ) {
                Thread.yield();
            }
        } while( showingMap );
    }
    
    // While loadingLevel is set, paint() shows only the progress bar; loadProgress climbs through
    // 18, 19, 20, 40, 44..64, 65, 80 and 100.
    loadingLevel = true;
    loadProgress = 0;
    repaintNow();
    loadLevelData();
    setupDragon();
    messageBox = null;
    failed = false; solved = false; pushing = false; goalTimerRunning = false; placingBrick = false; selectedBrick = -1; hintShown = false; hintText = "";
    // Time and move allowance for the level from levelSettings.
    timeLeft = levelSettings[ levelNum - 1 ][0]; bricksLeft = levelSettings[ levelNum - 1 ][1];
    undoStack.removeAllElements();
    JAmain.Systemgc();
    loadProgress = 100;
    repaintNow();
    // Keys pressed during loading are discarded.
    heldKeys = 0; pressedKeys = 0;
    // Levels 1..10 open with their tutorial hint.
    if( ( levelNum < 11 ) && ( ! noHints ) ) hintText = levelHints[ levelNum - 1 ];
}

/**
 * Creates the dragon and fire sprites when absent, puts the dragon at the map origin, first in
 * spriteList, and turns it toward the cursor.
 */
private void setupDragon() {
    if ( dragonSprite == null ) {
        dragonSprite = new Sprite( imagePath + "dragon.png", 11, 0, 0 );
        dragonState = 0;
        fireSprite = new Sprite( imagePath + "fire.png", 4, 0, 0 );
        // The fire frames play forward and back: 0, 1, 2, 1, 0.
        int[] fireAnim = { 0, 1, 2, 1, 0 };
        fireSprite.setFrameOrder( fireAnim );
        ( fireSprite ).visible = false;
    }
    dragonSprite.moveTo( 0, 0 );
    setDragonState( 2 );
    ( dragonSprite ).visible = true;
    spriteList.insert( dragonSprite, 0 );
    if( cursorCol * 10 <= dragonSprite.x ) setFacing( -1 ); else setFacing( 1 );
    loadProgress = 80;
    repaintNow();
    setDragonState( 2 );
}
   
/**
 * Shows hintText in a ScrollingText, built on first use and with mode 1 after a failure. When its
 * paint reports it finished, the hint, the open description and the failure reason are cleared;
 * failReason -1 then lets fire continue.
 */
private void drawMessage( Graphics graphics, int held ) {
    if ( noHints ) return;
    boolean valueChanged = false;
    if( failed ) valueChanged = true;
    if ( messageBox == null ) {
        int h = smallFont.getHeight();
        messageBox = new ScrollingText( hintText, 14, 32, 100, h * 5, 4, 4, smallFont, 4608, imagePath + "mapicon.png", valueChanged ? 1 : 0 );
    } else { messageBox.handleKey( held ); }

    if( messageBox.paint( graphics ) ) { hintText = ""; hintOpen = false; messageBox = null; failReason = -1; }
}

/**
 * Tutorial text for levels 1..10, indexed by levelNum - 1.
 */
private final static String[] levelHints = { 
    "The Domino-Topple mania has infected the world and the young dragon Gus O'Line has just signed up the big world Domino Quake championship tournament. You will help him out find the right solution to the puzzle and see the bricks falling down to the goal.!Remember green brick MUST be last to fall!",
    "Red bricks are solid and can't fall down, the other bricks change direction when they hit solid bricks!",
    "Blue brick will stop ONLY when it's standing on another brick!",
    "Yellow-Orange brick, if a brick falls over it, this will be divided in 2 bricks!",
    "Use the Gun to shoot a ball and hit so a very far brick!",
    "The spring, when a brick falls over a spring, it will be launched upwards",
    "Remember, you can use the '7' key to undo last move",
    "Ehi! A TNT, blowing up will make the 3 bricks around falling down",
    "Magic Keys may be used hitting the '3' key, 15 more seconds will be added",
    "Left FunctionKey will help you to remember bricks and tools usage!"
    };
        
/**
 * Reads the three layers of entry "Map<levelIndex - 1>" from LEV<location + 1>.PAK: 0 tiles, 1
 * walls, 2 bricks. For level 17 that is entry "Map16" in LEV2.PAK. Layer 2 is read from the stream
 * reopened for layer 1.
 */
private void loadLevelData() {
    Image tx = ImageCache.loadImage( imagePath + levelImageNames[ ( levelIndex - 1 ) / 15 ][ 0 ], JAmain.cacheit );
    String decoder = "Map" + ( levelIndex - 1 );
    loadProgress = 18;
    repaintNow();
    String s = imagePath + "LEV" + ( ( ( levelIndex - 1)/15 ) + 1 ) + ".PAK";
    InputStream read = getClass().getResourceAsStream(s);
    loadProgress = 19;
    repaintNow();
    byte arrayDecoderValue[][] = Bootstrap.readLevel( read, decoder, 0 );

    try { read.close(); } catch( Exception unused1 ) { unused1.printStackTrace(); }
    int tileW = 10, tileH = 10;

    buildMap( 1, arrayDecoderValue, tileW, tileH, tx );

    JAmain.Systemgc();
    loadProgress = 20;     
    repaintNow();
    read = getClass().getResourceAsStream( s );
            
    arrayDecoderValue = Bootstrap.readLevel( read, decoder, 1 );
    buildMap( 2, arrayDecoderValue, tileW, tileH, null );
    JAmain.Systemgc();
    loadProgress = 40;
    repaintNow();

    levelData = Bootstrap.readLevel( read, decoder, 2 );
    try { read.close(); } catch( Exception unused1 ) { unused1.printStackTrace(); }
    flagSprite = new Sprite( imagePath + "flags.png", 2, 0, 0 );
    int[] flagFrameOrder = { 0 };
    flagSprite.setFrameOrder( flagFrameOrder );
    ( ( Sprite )flagSprite ).visible = false;
    goalFlag = new Sprite( imagePath + "flags.png", 2, 0, 0 );
    flagFrameOrder[ 0 ] = 1;
    goalFlag.setFrameOrder( flagFrameOrder );
    ( ( Sprite )goalFlag ).visible = false;
    loadProgress = 44;
    repaintNow();
    int brickCount = 0;

    // Counts the nonzero cells of the brick layer to size the bricks array.
    for( int x = 0; x < levelData[ 0 ].length; x++ ) { for( int y = 0; y < levelData.length; y++ ) { if( levelData[ y ][ x ] != 0 ) brickCount++; } }    

    bricks = new Brick[ brickCount ];
    int brickIndex = 0;
    cursorCol = 0; cursorRow = 0;
    startBrickIndex = -1;

    // Rows form the outer loop, so bricks are numbered row by row from the top.
    for( int x = 0; x < levelData[ 0 ].length; x++ ) {
        for( int y = 0; y < levelData.length; y++ ) {
            if( ! (levelData[ y ][ x ] == 0) ) {
                short[] brickData = new short[ 3 ];

                brickData[ 0 ] = ( short )levelData[ y ][ x ]; brickData[ 1 ] = ( short )y; brickData[ 2 ] = ( short )x;
               
                // A type-5 brick gets the goal flag placed above it.
                if( brickData[ 0 ] == 5 ) { goalFlag.moveTo( y * 10 - 5 + goalFlag.width / 2 - 1, x * 10 - goalFlag.height + 5 ); ((Sprite)goalFlag).visible = true; }
                else if( ( brickData[ 0 ] == -1 ) || ( brickData[ 0 ] == -2 ) ) {
                    // mattone di partenza: -1 bandiera a destra, -2 a sinistra
                    if( brickData[ 0 ] == -1 ) {
                        flagFacesLeft = false;
                        flagSprite.moveTo( y * 10 - 5, x * 10 - flagSprite.height + 5 );
                    } else {
                        flagFacesLeft = true;
                        flagSprite.moveTo( y * 10 + 5, x * 10 - flagSprite.height + 5 );
                    }
                    flagCol = y; flagRow = x;
                    cursorCol = y; cursorRow = x;
                    startBrickIndex = brickIndex;
                    brickData[ 0 ] = 1;
                    ((Sprite)flagSprite).visible = true;
                }
                // Maps the brick type to an image index: types 1..7 to type - 1, 8..10 to type -
                // 2, 11 to 8, 12 and 13 to 9. So 8 gives 6 ("tnt") and 11 gives 8 ("catapult").
                int nameIndex = brickData[ 0 ] - 1;
                if( ( brickData[ 0 ] == 8 ) || ( brickData[ 0 ] == 9 ) || ( brickData[ 0 ] == 10 ) ) nameIndex--;
                if( brickData[ 0 ] == 11 ) nameIndex = 8;
                if( ( brickData[ 0 ] == 12 ) || ( brickData[ 0 ] == 13 ) ) nameIndex = 9;
                // Loads the image into the cache before Brick is constructed with the same name.
                ImageCache.loadImage( imagePath + brickImageNames[ nameIndex ] + ".png", true );
                    
                bricks[ brickIndex ] = new Brick( brickMass[ nameIndex ], imagePath + brickImageNames[ nameIndex ] + ".png", ( byte )brickData[ 0 ], brickData[ 1 ], brickData[ 2 ], bricks, this );
                Brick.bindSound( soundPlayer );
                bricks[ brickIndex ].index = ( byte )brickIndex;
                    
                // Directional bricks (type above 6) are appended; the rest are inserted at the
                // front of spriteList.
                if( brickData[ 0 ] > 6 ) spriteList.add( bricks[ brickIndex ] );
                else spriteList.insert( bricks[ brickIndex ], 0 );
                    Brick.linkMaps( tileMap, wallMap );
                    // Progress runs from 44 to just under 64: 5120 / 256 is 20. With 8 bricks,
                    // brick 4 gives 44 + (640 * 4 >> 8) = 54.
                    loadProgress = 44 + ( 5120 / bricks.length * brickIndex >> 8 );
                    repaintNow();
                    brickIndex++;
                }
            }
        }
        levelData = null;
        // Without a start brick the cursor begins at the middle of the map.
        if( cursorCol == 0 && cursorRow == 0 ) { cursorCol = tileMap.cols / 2; cursorRow = tileMap.rows / 2;}
        JAmain.Systemgc();
        // Flags and tile map are appended after every brick.
        spriteList.add( ( goalFlag ) );
        spriteList.add( ( flagSprite ) );
        JAmain.Systemgc();
        tileMap.setViewport( 0, 0 );
        spriteList.add( ( tileMap ) );
        cameraX = 0; cameraY = 0;
        spriteList.setOffset( 0, 0, 130, 90 );
        JAmain.Systemgc();
        loadProgress = 65;
        repaintNow();
           
    }

    /**
     * Repeating the current state does nothing, so calling it every frame does not restart the
     * animation.
     */
    private static void setDragonState( int state ) { if ( state == dragonState ) return; dragonState = state; ( dragonSprite ).setFrameOrder( dragonAnimations[ state ] ); animTick = 0; }

    /**
     * Per frame: hover bob, animation step, easing toward the cursor, the goal walk, and holding
     * the carried brick beside the dragon.
     */
    private void updateDragon() {
        if ( dragonSprite == null ) return;
        // The bob pauses while firing or carrying; after the 14th entry one frame resets the
        // index.
        if ( wobbleIndex < wobbleOffsets.length ) {
            if ( !fireSprite.visible && !placingBrick ) {
                dragonSprite.shift( 0, wobbleOffsets[ wobbleIndex ] );
                ++wobbleIndex;
            }
        } else {
            wobbleIndex = 0;
        }
        // The dragon advances one frame on every fourth call (animTick 0..3 with animDelay 3),
        // about every 200 ms at 50 ms frames.
        if ( animTick >= animDelay ) {
            dragonSprite.nextFrame();
            // On the last frame, looping states 2 and 3 step on once more, 0 switches to 3, and 1
            // and 4 switch to 2.
            if ( dragonSprite.frameIndex >= dragonSprite.getFrameCount() - 1 ) {
                if ( dragonState == 2 || dragonState == 3 ) { dragonSprite.nextFrame(); }
                else if ( dragonState == 0 ) { setDragonState( 3 ); }
                else if ( dragonState == 1 || dragonState == 4 ) { setDragonState( 2 ); }
            }
            animTick = 0;
        } else {
            ++animTick;
        }
        // The dragon stays put during a push unless the camera is locked, and with the camera
        // locked it stays put once the level ends.
        if ( ( ( pushing && !solved && !failed ) && !cameraLocked ) || ( cameraLocked && ( solved || failed ) ) ) return;
        // Distance from the dragon to its spot beside the cursor; each frame it moves a quarter of
        // the way. A distance of 40 moves 10 px, while 3 moves 0 because 3 >> 2 is 0.
        int distanceX = dragonSprite.x - cursorCol * 10;
        int distanceY = dragonSprite.y - cursorRow * 10 + dragonSprite.height / 2;
        if ( placingBrick ) {
            distanceX -= 5;
            if ( facingDir > 0 ) { distanceX += dragonSprite.width - 3; }
        } else if ( facingDir > 0 ) { distanceX += dragonSprite.width; } else { distanceX -= 14; }
        if ( ( Math.abs( distanceX ) > 0 ) || ( Math.abs( distanceY ) > 0 ) ) { dragonSprite.shift( -( distanceX >> 2 ), -( distanceY >> 2 ) ); }
        int distanceTotal = Math.abs( distanceX >> 2 ) + Math.abs( distanceY >> 2 );
        // One second after the last move the cursor jumps to the start flag and the dragon flies
        // there. On arrival (no easing step left) it faces the flag's side and the walk ends.
        if ( goalTimerRunning && ( System.currentTimeMillis() - fallStartTime ) > 1000 ) {
            cursorCol = flagCol; cursorRow = flagRow;
            if ( flagCol * 10 > dragonSprite.x ) { setFacing( 1 ); } else { setFacing( -1 ); }
            if ( distanceTotal == 0 ) { if ( !flagFacesLeft ) { setFacing( 1 ); } else { setFacing( -1 ); } goalTimerRunning = false; }
        } else if ( goalTimerRunning ) return;
        // The rest only positions a carried brick.
        if ( !placingBrick || selectedBrick == -1 ) return;
        int positionY = 0;
        // Types 10 and 11 are held half the dragon's height lower.
        if ( bricks[ selectedBrick ].type == 10 || bricks[ selectedBrick ].type == 11 ) { positionY = dragonSprite.height / 2; }
        if ( facingDir < 0 ) {
            // When facing left, directional bricks are mirrored with flip mode 2 and held on the
            // dragon's left side.
            if ( bricks[ selectedBrick ].type > 6 ) { bricks[ selectedBrick ].flipMode = 2; bricks[ selectedBrick ].moveTo( dragonSprite.x - bricks[ selectedBrick ].width + 6, dragonSprite.y + positionY ); }
            else { bricks[ selectedBrick ].moveTo( dragonSprite.x, dragonSprite.y ); }
        } else {
            if ( bricks[ selectedBrick ].type > 6 ) { bricks[ selectedBrick ].flipMode = 0; }
            bricks[ selectedBrick ].moveTo( dragonSprite.x + dragonSprite.width - 6, dragonSprite.y + positionY );
        }
    }
   
private void updateWorld() {
    // Updates the dragon, then every brick with the camera, the 128x90 view size, the last frame
    // time and a 50 ms step.
    updateDragon();
    for ( int idx = 0; idx < bricks.length; idx++ ) {
        if ( bricks[ idx ] != null ) bricks[ idx ].update( cameraX, cameraY, 128, 90, frameDelta, 50L );
    }
}

/**
 * Called to leave the intro. A resume takes the saved level from the record store; if none is
 * valid, levelIndex keeps its value. The map is shown, and levelIndex is lowered by one so that
 * advanceLevel(1) on the game thread loads that level.
 */
public final void startGame( boolean resume ) {
    hintOpen = false;

    if ( resume ) {
        Bootstrap.openRecord( "JADNMQ" );
        loadSavedLevel();
        Bootstrap.closeRecord();
    } else { levelIndex = 1; }

    loadingLevel = false;
    showIntro = false;
    showingMap = true;
    loadingLevel = false;
    magicKeys = 0;
    // A new game starts the map icon at the first target.
    if(levelIndex == 1) { mapX = mapTargets[0][0]; mapY = mapTargets[0][1]; }
    JAmain.Systemgc();
    levelIndex = ( levelIndex - 1);
    pendingStep = 1; 
}

/**
 * Reads the saved "N;" record into levelIndex and returns false if there is no record or no ';'.
 * Integer.parseInt throws on non-numeric text.
 */
private static boolean loadSavedLevel() {
    boolean haveLevel = true;
    String s;
    if ( ( s = Bootstrap.readRecord() ) != null ) {
        int idxSemicolon;
        if ( ( idxSemicolon = s.indexOf( ";" ) ) == -1 ) return false;
        levelIndex = Integer.parseInt( s.substring( 0, idxSemicolon ) );
    } else return false;
    return haveLevel;
}

/**
 * Draws time (top centre), moves left (bottom centre), magic keys (top left) and the soft-key
 * glyphs, sets the out-of-moves prompt, then the timed message.
 */
private void drawHud( Graphics graphics ) {
    if( suppressHud ) return;
    Bootstrap.selectFont( 0 );
    graphics.setClip( 0, 0, 128, 128 );
    int width1 = Bootstrap.textWidth( "@000" );
    // sotto i 15 secondi il tempo lampeggia
    if( ( ( System.currentTimeMillis() - timerBlinkTime ) < 500 ) || timeLeft > 15 ) Bootstrap.drawText( graphics, padLeft( String.valueOf( timeLeft ), 3 ), 64 - width1 / 2 + Bootstrap.charWidth('@'), 2 ); else if( ( System.currentTimeMillis() - timerBlinkTime ) > 1000 ) timerBlinkTime = System.currentTimeMillis();
    Bootstrap.drawText( graphics, "@", 64 - width1 / 2, 2 );
    int originalBricksToFall = bricksLeft;
    String text2 = padLeft( String.valueOf( originalBricksToFall ), 2 );
    int width2 = Bootstrap.textWidth( "#" + text2 );
    String s = "#" + text2;
    int x = ( 128 / 2 ) - ( width2 / 2 );
    int y = 128 - Bootstrap.fontHeight() - 2;
    Bootstrap.drawText( graphics, s, x, y );
    String infoLeft = "-";
    // For a brick type whose description was never opened, the "]" glyph blinks, following bit 2
    // of the clock; once seen it stays.
    if ( ( selectedBrick != -1 ) && ( brickHintSeen[ bricks[ selectedBrick ].type - 1 ] == false ) ) {
        if ( ( System.currentTimeMillis() & 4 ) == 0 ) infoLeft = "]";
    } else if ( selectedBrick != -1 && brickHintSeen[ bricks[ selectedBrick ].type - 1 ] ) { infoLeft = "]"; }
    Bootstrap.drawText( graphics, infoLeft, 2, 128 - Bootstrap.fontHeight() - 2 );
    String infoRight = "[";
    Bootstrap.drawText( graphics, infoRight, 128-Bootstrap.charWidth('[') - 2, 128 - Bootstrap.fontHeight() - 2 );
    Bootstrap.drawText( graphics, "'" + padLeft( String.valueOf( magicKeys ), 2 ), 2, 2 );
    // Set once per level when no moves remain and no push has started; the text depends on whether
    // the level has a start flag.
    if ( bricksLeft == 0 && !pushing && !hintShown ) {
        if( ( ( Sprite )flagSprite ).visible ) hintText = "OK!!!|Now Press '1' Key To Push The Brick|GOOD LUCK!";
        else hintText = "WELL DONE!!!|Now You MUST Find the RIGHT Brick to Push, than press '1' Key To Push The Brick|GOOD LUCK!";
        hintShown = true;
    }
    drawTimedMessage( graphics );
}

/**
 * Shows a centred message for two seconds via drawTimedMessage.
 */
private static void showMessage( String sMessage ) {
    messageText = sMessage;
    messageStartTime = System.currentTimeMillis();
}

private static void drawTimedMessage( Graphics graphics ) {
    // Hidden once the level ends. After two seconds it clears itself and sets the start time to
    // -1.
    if ( ( messageStartTime != -1 ) && !failed && !solved ) {
        if ( ( System.currentTimeMillis() - messageStartTime ) < 2000 ) {
            Bootstrap.selectFont( 0 );
            Bootstrap.drawText( graphics, messageText, 64 - Bootstrap.textWidth( messageText ) / 2, 64 - Bootstrap.fontHeight() / 2 );
        } else { messageText = ""; messageStartTime = -1; }
    } else return;
}

/**
 * The ball starts 20 px right of x, or 10 px left of it, and 5 px below y. With x 50 and dir -1 it
 * starts at 40.
 */
public static void launchBall( int x, int y, int dir ) {
    int x2 = 20;
    if ( dir < 0 ) x2 = -10;
    ballActive = true;
    ballX = x + x2; ballY = y + 5; ballDir = dir;
    ballMaxX = ( tileMap.cols * 10 );
    ballHit = false;
}

/**
 * Draws overlays in map pixel coordinates: blast arcs, cursor, drop ghost, blast markers,
 * trajectories, the gun ball with its hit test, the fire breath and the pointer. It also detects a
 * stalled push and drives the blink clock.
 */
private void drawScene( Graphics graphics ) {
    if ( pendingStep != 0 ) return;
    graphics.setColor( 0xffffff );
    // Bricks of type 7 or 8 that are not broken and have frameCounter 16 or more get three nested
    // arcs growing 2 px per frame: type 7 from 0 to 90 degrees, type 8 from 90 to 180. With
    // frameCounter 20 and a 10x10 brick the outer arc is 50x60.
    for ( int idx = 0; idx < bricks.length; idx++ ) {
        if ( ( ( ( ( bricks[ idx ].type != 7 ) && ( bricks[ idx ].type != 8 ) ) || bricks[ idx ].frameCounter < 16 )
                || bricks[ idx ].broken ) ) continue;
        int w = bricks[ idx ].width + bricks[ idx ].frameCounter * 2;
        int h = bricks[ idx ].height * 2 + bricks[ idx ].frameCounter * 2;
        if ( bricks[ idx ].type == 7 ) {
            graphics.drawArc( bricks[ idx ].x + bricks[ idx ].width / 2 - w / 2, bricks[ idx ].y - h / 2 + 5, w, h, 0, 90 );
            graphics.drawArc( bricks[ idx ].x + bricks[ idx ].width / 2 - w / 4, bricks[ idx ].y - h / 4 + 5, w / 2, h / 2, 0, 90 );
            graphics.drawArc( bricks[ idx ].x + bricks[ idx ].width / 2 - w / 8, bricks[ idx ].y - h / 8 + 5, w / 4, h / 4, 0, 90 );
        } else {
            graphics.drawArc( bricks[ idx ].x + bricks[ idx ].width / 2 - w / 2, bricks[ idx ].y - h / 2 + 5, w, h, 90, 90 ); int style = 90;
            graphics.drawArc( bricks[ idx ].x + bricks[ idx ].width / 2 - w / 4, bricks[ idx ].y - h / 4 + 5, w / 2, h / 2, style, 90 );
            graphics.drawArc( bricks[ idx ].x + bricks[ idx ].width / 2 - w / 8, bricks[ idx ].y - h / 8 + 5, w / 4, h / 4, style, 90 );
        }
    }
    Image tmpImg = whiteImage;
    // A domino under the cursor gets the cursor cell chosen by blinkFrame. Other types start their
    // own animation once 300 ms have passed.
    if ( ( selectedBrick != -1 ) && !placingBrick ) {
        if ( bricks[ selectedBrick ].type < 7 ) {
            int dx = 0, dy = 0;
            if ( facingDir < 0 && blinkFrame > 0 ) { dx = 1; dy = -cellWidth + 6; }
            graphics.setClip( cursorCol * 10 + 10 - 6 + dy, cursorRow * 10 + 10 - tmpImg.getHeight(), cellWidth, cellHeight );
            graphics.drawImage( tmpImg, cursorCol * 10 + 10 - 6 - ( blinkFrame + dx ) * cellWidth + dy, cursorRow * 10 + 10 - tmpImg.getHeight(), 20 );
        } else if ( ( System.currentTimeMillis() - lastBlinkTime ) > 300 ) { bricks[ selectedBrick ].animating = true; }
    }
    if ( ( selectedBrick != -1 ) ) {
        // bty is the landing row in pixels.
        int tx = cursorCol * 10, ty = cursorRow * 10, bty = ty + dropOffset * 10;
        int iSizeMul = 1;
        // Ghost width in cells: 2 for types above 9, 3 for types 7 and 8, otherwise 1. It is drawn
        // toward the facing side, and only on frames where the 300 ms blink period has elapsed.
        if ( bricks[ selectedBrick ].type > 9 ) iSizeMul = 2;
        else if ( bricks[ selectedBrick ].type == 7 || bricks[ selectedBrick ].type == 8 ) iSizeMul = 3;
        if ( dropOffset != -1 && placingBrick ) {
            if ( ( System.currentTimeMillis() - lastBlinkTime ) > 300 ) {
                for ( int idx = 0; idx < iSizeMul; idx++ ) graphics.fillRect( tx + 10 * idx * facingDir, bty + 5, 10, 5 );
            }
        }
        graphics.setColor( 0xff0000 );
        // A carried brick is marked at its landing cell; a placed one at its own cell and facing.
        int selX = cursorCol, selY = cursorRow + dropOffset, selDir = facingDir;
        if ( !placingBrick ) {
            selX = bricks[ selectedBrick ].cellCol;
            selY = bricks[ selectedBrick ].cellRow;
            if ( bricks[ selectedBrick ].facingLeft ) { selDir = -1; } else { selDir = 1; }
        }
        // TNT (types 7 and 8) marks three cells: three ahead on its own row, and one and two ahead
        // three rows up.
        if ( ( dropOffset != -1 || !placingBrick ) && ( ( bricks[ selectedBrick ].type == 7 ) || ( bricks[ selectedBrick ].type == 8 ) ) && bricks[ selectedBrick ].visible ) {
            int off1 = 0, off2 = 0, off3 = 0, off4 = 0;
            ( tmpImg ) = whiteImage;
            if ( blinkFrame == 1 ) {
                off2 = 0; off3 = -cellWidth + 6;
                ( off4 ) = -( blinkFrame ) * cellWidth;
                ( off1 ) = -( blinkFrame + 1 ) * cellWidth;
            }
            // Facing left swaps the cell offsets so the markers keep the same look when mirrored.
            if ( selDir < 0 && ( ( bricks[ selectedBrick ].type == 8 ) || ( bricks[ selectedBrick ].type == 7 ) ) ) {
                ( off2 ) = off3; off3 = 0; int temp = ( off4 ); ( off4 ) = off1; ( off1 ) = temp;
            }
            ( graphics ).setClip( ( selX + 3 * selDir ) * 10 + 10 - 6 + off2, ( selY ) * 10 + 10 - tmpImg.getHeight(),
                cellWidth, cellHeight ); ( graphics ).drawImage( tmpImg, ( selX + 3 * selDir ) * 10 + 10 - 6 + off4 + off2, ( selY ) * 10 + 10 - tmpImg.getHeight(), 20 );
            ( graphics ).setClip( ( selX + 1 * selDir ) * 10 + 10 - 6 + off3, ( selY - 3 ) * 10 + 10 - tmpImg.getHeight(),
                cellWidth, cellHeight ); ( graphics ).drawImage( tmpImg, ( selX + 1 * selDir ) * 10 + 10 - 6 + off1 + off3, ( selY - 3 ) * 10 + 10 - tmpImg.getHeight(), 20 );
            ( graphics ).setClip( ( selX + 2 * selDir ) * 10 + 10 - 6 + off2, ( selY - 3 ) * 10 + 10 - tmpImg.getHeight(),
                cellWidth, cellHeight ); ( graphics ).drawImage( tmpImg, ( selX + 2 * selDir ) * 10 + 10 - 6 + off4 + off2, ( selY - 3 ) * 10 + 10 - tmpImg.getHeight(), 20 );
        }
        graphics.setColor( 0xFFFFFF );
    }

    // Types 9..11 show their path as 2x2 dots by summing the step vectors of Brick.springPath
    // (type 9) or Brick.gunPath (10, 11). The first two steps are skipped, and odd or even steps
    // alternate with the clock's parity.
    if ( ( selectedBrick != -1 ) && ( ( dropOffset != -1 || !placingBrick ) && ( ( bricks[ selectedBrick ].type > 8 && bricks[ selectedBrick ].type < 12 ) ) ) ) {
        if ( blinkPhase ) graphics.setColor( 0xff0000 ); else graphics.setColor( 0 );
        int pathX, pathY;
        int selX = cursorCol, selY = cursorRow + dropOffset, selDir = facingDir;
        if ( !placingBrick ) {
            selX = bricks[ selectedBrick ].cellCol;
            selY = bricks[ selectedBrick ].cellRow;
            // A placed type 11 points left and the others right.
            if ( bricks[ selectedBrick ].type == 11 ) { selDir = -1; } else { selDir = 1; }
        }
        if ( ( bricks[ selectedBrick ].type == 9 ) && bricks[ selectedBrick ].visible ) {
            pathX = 0; pathY = 0;
            for ( int idx = 0; idx < Brick.springPath[ 0 ].length; idx++ ) {
                pathX += Brick.springPath[ 0 ][ idx ]; pathY += Brick.springPath[ 1 ][ idx ];
                if ( ( idx > 1 ) && ( ( System.currentTimeMillis() % 2 == 0 && ( idx & 1 ) > 0 ) || ( System.currentTimeMillis() % 2 != 0 && ( idx & 1 ) == 0 ) ) ) {
                    graphics.fillRect( selX * 10 + pathX * facingDir + 5 + 1, selY * 10 - bricks[ selectedBrick ].height + 10 + pathY, 2, 2 );
                }
            }
        }
        if ( ( bricks[ selectedBrick ].type == 10 || bricks[ selectedBrick ].type == 11 ) && bricks[ selectedBrick ].visible ) {
            pathX = 0; pathY = 0;
            for (int idx = 0; idx < Brick.gunPath[ 0 ].length; idx++ ) {
                pathX += Brick.gunPath[ 0 ][ idx ]; pathY += Brick.gunPath[ 1 ][ idx ];
                if ( idx > 1 && ( ( System.currentTimeMillis() % 2 == 0 && ( idx & 1 ) > 0 ) || ( System.currentTimeMillis() % 2 != 0 && ( idx & 1 ) == 0 ) ) ) {
                    graphics.fillRect( selX * 10 + ( pathX + 10 ) * selDir + 10, selY * 10 - bricks[selectedBrick].height + 10 + pathY, 2, 2 );
                }
            }
        }
        graphics.setColor( 0xffffff );
    }
    // The ball is drawn as three circles and moves 6 px per frame.
    if ( ballActive ) {
        graphics.setColor( 0x000000 );
        graphics.fillArc( ballX - 1, ballY - 1, 10, 10, 0, 360 );
        graphics.setColor( 0x777777 );
        graphics.fillArc( ballX, ballY, 8, 8, 0, 360 );
        graphics.setColor( 0xffffff );
        graphics.fillArc( ballX + 2, ballY + 1, 2, 2, 0, 360 );
        ballX += 6 * ballDir;
        // While the ball is away from the view centre, the cursor follows it, and during a push
        // the camera follows the cursor.
        if ( ballActive && !ballHit && !Bootstrap.collides( ballX, ballY, 10, 10, cameraX + 64, cameraY + 64, 1, 1 ) ) { cursorCol = ballX / 10; cursorRow = ballY / 10; }
        if ( ballX > ballMaxX || ballX < 0 ) { ballActive = false; }
        if ( ballHit ) { ballY -= 4; } else {
            // The first standing domino (type below 7) within 8 px horizontally and 3 vertically
            // of the ball is pushed in the ball's direction.
            for ( int i = 0; i < bricks.length; i++ ) {
                if ( !( bricks[ i ].type < 7 ) || bricks[ i ].fallen ) continue;
                int dx = Math.abs( ballX - bricks[ i ].x );
                int dy = Math.abs( ballY - bricks[ i ].y );
                if ( dx <= 8 && dy <= 3 ) {
                    ballHit = true;
                    if ( ballDir > 0 ) bricks[ i ].push( false ); else bricks[ i ].push( true );
                    break;
                }
            }
        }
    }
    // Fire shows only in dragon state 4, in front of the dragon's mouth, and steps on the frames
    // where animTick is 0.
    if ( dragonState == 4 ) { ( fireSprite ).visible = true; }
    else { ( fireSprite ).visible = false; }
   
    if ( ( fireSprite ).visible ) {
        int fireOffsetX = 0;
        fireOffsetX += dragonSprite.width;
        if ( facingDir < 0 ) { fireOffsetX = -fireSprite.width; fireSprite.mirror = 2; }
        else { fireSprite.mirror = 0; }
        fireSprite.moveTo( dragonSprite.x + fireOffsetX, dragonSprite.y + ( dragonSprite.height / 2 ) - ( fireSprite.height / 2 ) );
        if ( animTick == 0 ) fireSprite.nextFrame();
        fireSprite.paint( graphics );
    }
    // A bobbing pointer above the selected brick, taken from whiteImage's fifth cell, moves
    // through the 12 fireBob offsets, one per frame.
    if ( !placingBrick && !pushing && !failed && selectedBrick != -1 ) {
        int fireAdjust = -5;
        fireAdjust += fireBob[ fireFrame ]; tmpImg = whiteImage;
        graphics.setClip( cursorCol * 10, cursorRow * 10 - 10 + fireAdjust, tmpImg.getWidth() / 5, tmpImg.getHeight() );
        graphics.drawImage( tmpImg, cursorCol * 10 - 4 * tmpImg.getWidth() / 5, cursorRow * 10 - 10 + fireAdjust, 20 );
        ++fireFrame; if ( fireFrame >= fireBob.length ) fireFrame = 0;
    }

    // durante la spinta: se nessun mattone è ancora in movimento, la partita è persa
    int fallingBrickCount = 0;
    // During a push without a ball in flight, a brick still falling, flying or launched counts as
    // motion. If none does, the level fails with reason 3.
    if ( pushing && !ballActive ) {
        for ( int i = 0; i < bricks.length; i++ ) {
            if ( bricks[ i ].fallen && !bricks[ i ].standing && ( ( bricks[ i ].frameCounter < 6 || bricks[ i ].frameCounter == 12 ) && bricks[ i ].type != 3 || bricks[ i ].type == 3 && !bricks[ i ].broken )
                    || bricks[ i ].flying
                    || !bricks[ i ].broken && bricks[ i ].launched && bricks[ i ].fallen && bricks[ i ].type > 6 ) {
                fallingBrickCount++;
                break;
            }
        }
    } else fallingBrickCount = 1;

    if ( fallingBrickCount == 0 && !solved ) triggerFail( 3 );            
    // blinkFrame flips every 300 ms on the shared clock, while blinkPhase flips every frame.
    if ( ( System.currentTimeMillis() - lastBlinkTime ) > 300 ) blinkFrame ^= 1;    
    if ( ( System.currentTimeMillis() - lastBlinkTime ) > 300 ) { lastBlinkTime = System.currentTimeMillis(); }
    blinkPhase = !blinkPhase;
}

/**
 * Only the first call has an effect. The cursor is centred so the camera shows the map and the
 * reason is stored; with no map loaded, only failed is set.
 */
public static void triggerFail( int frameIndex ) {
    if ( failed ) return;
    failed = true;
    if ( tileMap == null ) return;
    cursorCol = tileMap.cols / 2;
    cursorRow = tileMap.rows / 2;
    failReason = frameIndex;
}

    /**
     * Draws one frame in a fixed order: reset check, key edges, grey bands and back colour, then
     * the first matching mode among intro, loading bar, location map and win screen, and finally
     * the play frame with its HUD and end-of-level handling.
     */
    public final void paint(Graphics graphics) {
        if (paused) return; if (needsReset) { resetGame(); return; }    
        screenGraphics = graphics; if (paused) return;
        int heldInput = takePressedKeys();
        // Grey bands behind the HUD above and below the play strip.
        if (!showIntro) { graphics.setColor(0x555555); graphics.fillRect(0, 0, getWidth(), 19); graphics.fillRect(0, 110, getWidth(), 18); backgroundDrawn = true; }
        if (!showIntro && backgroundDrawn && !(winScreen)) { screenGraphics.setClip(0, mapTop, 128, 90); screenGraphics.setColor(levelBackColors[( levelIndex - 1) / 15]); screenGraphics.fillRect(0, mapTop, 128, 90); }
        if (showIntro) {
            graphics.setColor(0); graphics.fillRect(0, 0, getWidth(), getHeight());
            if (introScreen == null) { introScreen = new IntroScreen(this, imagePath, dataPath, "logo.png", "gus.png"); }
            // The intro screen receives this frame's key edges directly.
            introScreen.draw(graphics, 128, 128); introScreen.handleKey(heldInput); return;
        }
        graphics.translate( offsetX, offsetY );
        graphics.setClip( 0, 0, 128, 128 );
        if( loadingLevel ) {
            graphics.setColor( 0 ); graphics.fillRect( 0, 0, getWidth(), getHeight() );
            Font f = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
            graphics.setFont( f );
            // The bar is 124 px at 100 %, so 40 % is 49 px.
            int percent = loadProgress * 124 / 100;
            // Level 17 reads "Location 2 - Puzzle 2".
            String msg = "Location " + String.valueOf( ( ( levelIndex - 1) / 15 ) + 1 ) + " - Puzzle " + String.valueOf( ( ( levelIndex - 1) % 15 ) + 1 );
            graphics.setColor(0x888888); graphics.fillRect( 3, 59, 124, 12 );
            graphics.setColor(0xffffff); graphics.drawString( msg, 64 - f.stringWidth( msg ) / 2, 59 - f.getHeight(), Graphics.TOP | Graphics.LEFT );
            graphics.setColor(0xff6600); graphics.fillRect( 2, 58, percent, 12 );
            graphics.translate( -offsetX, -offsetY ); return;
        }
        if( showingMap ) {
            mapIndex = ( levelIndex - 1 ) / 15;
            graphics.setColor( 0x00ccff );
            graphics.fillRect( 0, 0, getWidth(), getHeight() );
            if( mapImage == null ) {
                mapImage = ImageCache.loadImage( imagePath + "map.png", JAmain.cacheit );
                mapIconImage = ImageCache.loadImage( imagePath + "mapicon.png", JAmain.cacheit );
                mapIconInit = true;
            }
            graphics.drawImage( mapImage, 64 - mapImage.getWidth() / 2, 64 - mapImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT );
            if( mapIconInit ) {
                // passo dell'icona in virgola fissa (10 bit)
                iconDx = mapTargets[ mapIndex ][ 0 ] - mapX;
                iconDy = mapTargets[ mapIndex ][ 1 ] - mapY;
                if( iconDx == 0 ) iconDx = 1; if( iconDy == 0 ) iconDy = 1;
                if( Math.abs( iconDx ) > Math.abs( iconDy ) ) {
                    iconDy = ( iconDy << 10 ) / Math.abs( iconDx ); iconDx = 1 << 10; if( mapTargets[ mapIndex ][ 0 ] < mapX ) iconDx *= -1;
                } else {
                    iconDx = ( iconDx << 10 ) / Math.abs( iconDy ); iconDy = 1 << 10; if( mapTargets[ mapIndex ][ 1 ] < mapY ) iconDy *= -1;
                }
                mapIconInit = false;
            }
            // Position is the start plus mapStep steps, converted back from 1/1024 pixels.
            int drawX = ( ( mapX << 10 ) + iconDx * mapStep ) >> 10;
            int drawY = ( ( mapY << 10 ) + iconDy * mapStep ) >> 10;
            if( ! iconArrived ) mapStep++;
            // Within 5 px of the target the icon stops. The arrival point becomes the next start,
            // and the icon starts blinking on bit 3 of the clock.
            if( ( Math.abs( drawX - mapTargets[ mapIndex ][ 0 ] ) < 5 ) && ( Math.abs( drawY - mapTargets[ mapIndex ][ 1 ] ) < 5 ) ) {
                if( ! iconArrived ) { iconArrived = true; arrivalTime = System.currentTimeMillis(); mapX = drawX; mapY = drawY; mapStep = 0; mapIndex++; mapIndex = mapIndex & 3; }
            }
            if( ( ! iconArrived ) || ( iconArrived ) && ( ( System.currentTimeMillis() & 8 ) > 0 ) ) graphics.drawImage( mapIconImage, drawX - mapIconImage.getWidth() / 2, drawY - mapIconImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT );
            // Four seconds after arrival the images are released, so the next map visit reloads
            // them and recomputes the step; clearing showingMap releases loadLevel's wait loop.
            if( ( iconArrived ) && ( System.currentTimeMillis() - arrivalTime > 4000 ) ) { mapIconImage = null; mapImage = null; showingMap = false; iconArrived = false; }
            graphics.translate( -offsetX, -offsetY ); return;
        }
        if( winScreen ) {
            graphics.setColor(0x00ccff); graphics.fillRect(0, 0, 128, 128);
            // On the first win frame the level data is freed and the two win pictures are loaded.
            if( gusImage == null ) {
                tileMap = null; wallMap = null; levelData = null; ImageCache.clearCache(); dragonSprite = null;
                JAmain.Systemgc();
                gusImage = ImageCache.loadImage( imagePath + "gus.png", JAmain.cacheit );
                cupImage = ImageCache.loadImage( imagePath + "cup.png", JAmain.cacheit );
            }
            int winX = 64 - gusImage.getWidth() / 2;
            int winY = 64 - gusImage.getHeight() / 2;
            graphics.drawImage( gusImage, winX, winY, Graphics.TOP | Graphics.LEFT );
            graphics.drawImage( cupImage, 78, 35, Graphics.TOP | Graphics.LEFT );
            graphics.setColor( 0xffffff );
            // The spark lines switch between two sets every frame.
            if( gusBlink ) graphics.drawLine( 80, 32, 79, 28 ); else graphics.drawLine( 86, 32, 83, 27 );
            if( gusBlink ) graphics.drawLine( 89, 32, 90, 25 ); else graphics.drawLine( 93, 32, 96, 27 );
            if( gusBlink ) graphics.drawLine( 99, 32, 103, 28 );
            gusBlink = ! gusBlink;
            Bootstrap.selectFont( 0 );
            String youWon = "Congratulations!";
            int textWidth = Bootstrap.textWidth( youWon );
            int textHeight = Bootstrap.fontHeight();
            int centerX = 64 - textWidth / 2;
            int bottomY = 128 - textHeight * 2;
            Bootstrap.drawText( graphics, youWon, centerX, bottomY );
            int userKeyInput = heldInput;
            // Fire leaves the win screen and returns to the intro via resetGame.
            if( ( userKeyInput & KEY_FIRE ) != 0 ) { winScreen = false; gusImage = null; resetGame(); }
            graphics.setClip( 0, 0, 128, 128 ); 
            graphics.translate( -offsetX, -offsetY ); 
            return;
        }
        // Game order per frame: input, selection, world update, then the camera.
        handleInput( heldInput );
        updateSelection();
        updateWorld();
        int topLeftX = 64 - ( dragonSprite.width >> 1 );
        int topLeftY = 45 - ( dragonSprite.height >> 1 );
        // Normally the camera centres the dragon in the 128x90 strip at (64, 45). During a push it
        // moves a quarter of the way toward the cursor each frame.
        if ( !pushing ) { cameraX = dragonSprite.x - topLeftX; cameraY = dragonSprite.y - topLeftY; }
        else { int deltaX = ( cursorCol * 10 - 64 - 5 - cameraX ) / 4; int deltaY = ( cursorRow * 10 - 45 - 5 - cameraY ) / 4; cameraX += deltaX; cameraY += deltaY; }
        // Clamped to the map; for a map smaller than the view, the lower clamps win and the camera
        // stays at 0.
        if ( ( cameraX + 128 ) > ( mapCols * 10 ) ) cameraX = mapCols * 10 - 128;
        if ( ( cameraY + 90 ) > ( mapRows * 10 ) ) cameraY = mapRows * 10 - 90;
        if ( cameraX < 0 ) cameraX = 0;
        if ( cameraY < 0 ) cameraY = 0;
        spriteList.setOffset( cameraX, cameraY, 130, 90 );
        // Sprites are painted in strip coordinates, then the overlays in map coordinates through
        // the camera translation, which is undone afterwards.
        screenGraphics.translate( shakeX, mapTop );
        screenGraphics.setClip( 0, 0, 130, 90 );
        spriteList.paint( screenGraphics );
        screenGraphics.setClip( 0, 0, getWidth(), getHeight() );
        screenGraphics.translate( -cameraX, -cameraY );
        drawScene( screenGraphics );
        screenGraphics.translate( cameraX, cameraY );
        screenGraphics.translate( -shakeX, -mapTop );
        drawHud( graphics );
        graphics.setStrokeStyle( Graphics.SOLID );
        graphics.setColor( 0xffcc00 );
        graphics.fillRect( 0, 19, 128, 1 ); graphics.fillRect( 0, 109, 128, 1 );
        // End-of-level handling waits until the fire animation (state 4) is over. A failure puts
        // its reason into hintText, and the sound plays only when the state changes.
        if ( ( failed || solved ) && !( dragonState == 4 ) ) {
            String endMessage = "";
            if ( failed && failReason != -1 ) {
                hintText = "Ooooh Noooo!";
                if ( failReason == 1 ) { hintText += "|Green brick must be the LAST to FALL"; }
                else if ( failReason == 2 ) { hintText += "|You've broken a brick"; }
                else if ( failReason == 3 ) { hintText += "|You MUST use ALL the bricks and ALL the objects"; }
                else if ( failReason == 4 ) { hintText += "|Sorry... TIME IS OUT!"; }
                if ( dragonState != 6 ) { soundPlayer.playWrong(); }
                setDragonState( 6 );
            } else if ( solved ) {
                endMessage = "Yuppi Yeaaah!";
                if ( dragonState != 5 ) { soundPlayer.playGood(); }
                setDragonState( 5 );
            }
            int textXB = 64 - Bootstrap.textWidth( endMessage ) / 2;
            int textYB = 64 - Bootstrap.fontHeight() * 2;
            if ( solved ) { Bootstrap.selectFont( 0 ); Bootstrap.drawText( graphics, endMessage, textXB, textYB ); }
            int userKeyInput = heldInput;
            // Fire works only after drawMessage has set failReason to -1. After a failure the same
            // level reloads through --levelIndex and advanceLevel(1); after a solve the next level
            // loads, with a magic key if more than 15 time units remain and it was not a retry.
            if ( ( userKeyInput & KEY_FIRE ) != 0 && failReason == -1 ) {
                if ( failed ) {
                    --levelIndex; pendingStep = 1; failed = false; retryPending = true; return;
                }
                pendingStep = 1; solved = false;
                if( timeLeft > 15 && retryPending == false ) magicKeys++;
                retryPending = false; return;
            }
        }
        graphics.setClip( 0, 0, 128, 128 );
        // The dialog is drawn last, over everything else.
        if ( hintText != "" ) { drawMessage( graphics, heldInput ); }
        graphics.translate( -offsetX, -offsetY );
    }

    /**
     * Asks for a repaint and waits until it is done, so the frame is painted before the caller
     * goes on.
     */
    public final void repaintNow() { repaint(); serviceRepaints(); }
   
    /**
     * Game loop: repaint, wait until 50 ms have passed, tick the timer, then perform any requested
     * level switch or sound load.
     */
    public final void run() {       
        while( running ) {
            if ( ! paused ) {
                frameStart = System.currentTimeMillis();
                repaintNow();
                // Busy-wait that yields the processor until the 50 ms frame time is reached.
                while ( ( System.currentTimeMillis() - frameStart ) < 50 ) { Thread.yield(); }
                if ( ! showIntro && ! loadingLevel ) {
                    if ( ! solved ) {
                        frameDelta = System.currentTimeMillis() - frameStart;
                        // The timer interval is 20 * frameDelta ms: 1000 ms at 50 ms frames and
                        // 1200 ms at 60 ms frames, so slow frames slow the clock as well.
                        if( ( System.currentTimeMillis() - lastTimerTick ) >= ( frameDelta * 1000 / 50 ) ) {                                
                            lastTimerTick = System.currentTimeMillis();
                            // Time stands still while a hint or brick description is open.
                            if ( hintText == "" && ! hintOpen ) timeLeft--;
                            if ( timeLeft  < 0 && !solved ) { timeLeft = 0; triggerFail( 4 ); }
                        }
                    }
                }              
                // The level switch runs on this thread and may block while the map shows; continue
                // starts a fresh frame.
                if ( pendingStep != 0 ) { advanceLevel( pendingStep ); continue; }
                if ( loadSoundRequested ) { loadSounds(); loadSoundRequested = false; }
            }
        }

        // After the loop, level data is released and the midlet is destroyed.
        bricks = null;
        tileMap = null;
        wallMap = null;
        spriteList = null;
        screenGraphics = null;
        levelData = null;
        gameThread = null;

        JAmain.Systemgc();
        host.notifyDestroyed();
    }

    /**
     * Hiding while the loop runs resets and shows the intro screen. Showing again leaves the intro
     * and drops a carry state that has no selected brick.
     */
    public static void pauseOnHide( boolean hide ) {
        if ( hide && !paused && running ) { introScreen.reset(); showIntro = true; return; }
        if ( !hide ) {
            showIntro = false;
            if ( placingBrick && selectedBrick == -1 ) placingBrick = false;
        }
    }

    /**
     * Lowers levelIndex so that run()'s advanceLevel(1) reloads the current level.
     */
    public static void retreatLevel() { --levelIndex; pendingStep = 1; }

    /**
     * Vertical offsets for the bobbing pointer, one per frame.
     */
    private static final int[] fireBob = new int[] { -1, -2, -4, -5, -5, -5, -4, -2, -1, 0, 0, 0 };

    public int fireFrame = 0;

    /**
     * When set, run() builds the SoundPlayer on the game thread and clears the flag.
     */
    public static boolean loadSoundRequested = false;

}
