/*
 * Runs a tile-based brick-toppling puzzle on a 128x128 play area centred on the screen. A
 * background thread started by the constructor repaints about every 50 ms, counts down the level
 * timer and, whenever transition is nonzero, calls changeLevel, which loads a level from three
 * sections of LEV.PAK: board tiles, overlay tiles and brick layout. Almost all per-frame work
 * happens in paint, which shows the menu, the loading bar, the map animation or the end image;
 * otherwise it runs handleInput, updateCursor and updateBricks, moves the camera, paints the
 * sprite layer, drawWorld overlays and the HUD. Key handlers only OR bit flags into static masks
 * that paint consumes. Nearly all state is static and shared between the two threads.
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
import javax.microedition.lcdui.game.GameCanvas;

/**
 * A canvas and a Runnable: the constructor starts a thread that runs this object's run loop, and
 * that loop drives every paint through repaintNow.
 */
public final class GameApp extends GameCanvas implements Runnable {
  // Key flags built by keyToFlags; the low bits are 1 << game action
  private static final int FLAG_UP = 0x2;
  private static final int FLAG_LEFT = 0x4;
  private static final int FLAG_RIGHT = 0x20;
  private static final int FLAG_DOWN = 0x40;
  private static final int FLAG_FIRE = 0x100;
  /**
   * These flags sit above bit 8, so they never overlap the game-action bits that keyToFlags keeps
   * through its 0x166 mask.
   */
  private static final int FLAG_PUSH = 0x200;
  private static final int FLAG_BONUS = 0x400;
  private static final int FLAG_UNDO = 0x800;
  private static final int FLAG_CAMERA = 0x1000;
  /**
   * INFO comes from the star key or the left soft key. MENU comes from the pound key or the right
   * soft key.
   */
  private static final int FLAG_INFO = 0x10000;
  private static final int FLAG_MENU = 0x20000;

  public JAmain app = null;

  /**
   * Clearing this ends the run loop, which then releases the level data and calls notifyDestroyed.
   */
  private static boolean running = true;
  private static boolean paused = false;
  private Graphics activeGraphics;

  /**
   * Prefix for every image, font and LEV.PAK resource path.
   */
  private static String imagePath;
  /**
   * Prefix for data files; the sound player reads from its "snd/" subfolder.
   */
  private static String dataPath;

  public static int level;
  public static SpriteLayer spriteList;
  private static TileMap boardGrid;
  private static TileMap overlayGrid;
  /**
   * Top-left of the visible window in board pixels. paint clamps it to the board, and it is passed
   * to Brick.advance and to the sprite layer.
   */
  private static int cameraX;
  private static int cameraY;
  /**
   * Shift that centres the 128x128 play area on the real screen; paint translates by it and back
   * each frame.
   */
  public static int offsetX;
  public static int offsetY;
  private static int boardOffsetX = 0;
  private static int boardOffsetY = 0;
  /**
   * Measured length of the last frame in ms. The run loop uses it to scale the countdown, and
   * updateBricks passes it on to Brick.advance.
   */
  private static long frameTime = 0L;
  private static long lastCountdownTick = 0L;
  private static long frameStart;
  private static Thread gameThread;
  /**
   * When true, paint fills the play area with the location gradient instead of loading and drawing
   * the parallax background image.
   */
  public static boolean skipLevelArt = false;
  /**
   * While a simulation runs with this set, handleInput keeps accepting keys, moveCursor refuses
   * jumps so the cursor steps one cell, updateDragon leaves the dragon in place, and the camera
   * follows the cursor.
   */
  public static boolean cameraLocked = false;
  /**
   * A nonzero value tells the run thread to call changeLevel with it. A positive value means next
   * level, anything else means previous.
   */
  private static byte transition = 0;
  private static int boardWidth;
  private static int boardHeight;
  /**
   * Loading-bar percentage (0 to 100), set at fixed checkpoints during loadLevel and drawn while
   * loading is true.
   */
  public static int loadProgress = 0;
  public static boolean loading = false;
  /**
   * Cursor cell on the board. Cells are 10 px square, so cursorX * 10 is the pixel column used for
   * drawing.
   */
  public static int cursorX = 0;
  public static int cursorY = 0;
  /**
   * Makes the next paint call returnToMenu instead of drawing a frame.
   */
  public static boolean restartRequested = false;
  /**
   * Index of the next demoScript entry. Setting it to the last index makes paint stop after
   * handleInput.
   */
  private static int demoStep = 0;
  public static boolean demoMode = false;
  private static Image levelBackground = null;
  private static Image endImage = null;
  private static Random random;
  /**
   * Brick placed on the start marker. handleInput refuses to pick it up, and -1 means the level
   * has no start marker.
   */
  private static int startBrickIndex = -1;
  /**
   * Facing of the start marker: -1 in the level data means left, -2 means right.
   */
  private static boolean startFacingRight = true;
  private static int startX = 0;
  private static int startY = 0;
  /**
   * One int[4] record per counted move: brick index, old column, old row, and old direction (-1
   * flipped, 1 not). undoMove pops from the end.
   */
  public static Vector undoStack;

  private static AnimatedSprite startFlag = null;
  private static AnimatedSprite goalFlag = null;

  private static int movesLeft = 0;
  private static int bonusCount = 0;

  public static boolean failed = false;
  public static boolean won = false;
  /**
   * Set when a failed level is retried, so the following win does not award a bonus; cleared after
   * that win.
   */
  private static boolean skipBonus = false;
  /**
   * True from the moment a brick is pushed until the level is won or failed. Most editing input is
   * ignored while it is set.
   */
  private static boolean simulating = false;
  /**
   * Set when changeLevel steps past level 60; paint then shows the end image until FIRE.
   */
  private static boolean endSequence = false;

  /**
   * Flipped on every drawWorld call; it alternates the colour of the spring trajectory dots.
   */
  private static boolean blinkOn = false;
  private static boolean ballActive = false;
  private static boolean ballHit = false;
  private static int ballX;
  private static int ballY;
  private static int ballDir;
  /**
   * Right edge of the board in pixels. The ball stops once it passes this edge or goes left of 0.
   */
  private static int ballLimitX;
  public static SoundPlayer soundPlayer;

  /**
   * Remaining time. The run loop decrements it roughly once a second, and when it drops below 0
   * the level fails with reason 4.
   */
  private static int secondsLeft = 0;

  /**
   * One row per group of 15 levels: [0] is the tile sheet packed by loadBoard, [1] is the parallax
   * background drawn behind the board.
   */
  private static final String[][] levelFiles = {
      {"l1.png", "moai.png"}, {"l2.png", "azteco.png"}, {"l3.png", "egizio.png"},
      {"l4.png", "indiano.png"}
  };

  /**
   * Indexed by level - 1 for levels 1 to 60. [0] is the starting seconds and [1] the number of
   * moves; for example, level 10 starts with 200 s and 4 moves.
   */
  private static final int[][] levelLimits = {
      {90, 2}, {120, 2}, {90, 1}, {90, 2}, {120, 1},
      {90, 1}, {90, 1}, {90, 1}, {130, 2}, {200, 4},
      {110, 3}, {160, 4}, {120, 2}, {120, 2}, {180, 2},
      {60, 3}, {80, 4}, {100, 2}, {100, 3}, {60, 1},
      {80, 3}, {100, 2}, {150, 3}, {120, 2}, {100, 2},
      {120, 2}, {150, 1}, {120, 3}, {140, 2}, {180, 3},
      {200, 3}, {180, 2}, {150, 2}, {200, 3}, {200, 4},
      {180, 3}, {200, 3}, {150, 2}, {200, 3}, {180, 3},
      {220, 3}, {220, 3}, {240, 3}, {260, 4}, {300, 4},
      {150, 2}, {180, 3}, {180, 2}, {200, 3}, {150, 2},
      {180, 3}, {200, 3}, {200, 3}, {150, 2}, {200, 3},
      {200, 3}, {220, 4}, {200, 4}, {100, 4}, {200, 5}
  };

  private static AnimatedSprite dragon = null;

  /**
   * Counts updateDragon calls since the last frame change. With dragonFrameDelay 3 the frame
   * advances on every fourth call, about every 200 ms at 50 ms per frame.
   */
  private static int dragonFrameTimer = 0;
  private static int dragonFrameDelay = 3;
  /**
   * Position in wobbleOffsets. Each half of that table sums to zero, so a full cycle leaves the
   * dragon at the height it started from.
   */
  private static int wobbleIndex = 0;
  private static boolean carryingBrick = false;
  /**
   * Facing of the dragon and of any dropped directional brick: 1 is right, -1 is left. Always set
   * through setPushDirection so the sprite flip stays in step.
   */
  private static int pushDirection = 1;
  /**
   * Index into dragonAnimations. updateDragon chains 0 into 3 and returns 1 and 4 to 2; 2 and 3
   * loop.
   */
  private static int dragonState = 0;
  private static AnimatedSprite fireActor = null;
  private static Image whiteImage = null;
  /**
   * white.png is a strip of five equal frames. The highlight and marker code clips to one frame
   * and shifts the image by multiples of this width.
   */
  private static int whiteFrameW = 0;
  private static int whiteFrameH = 0;
  private static final int[] wobbleOffsets = {
      -3, -2, -1, 0, 1, 2, 3,
      3, 2, 1, 0, -1, -2, -3
  };

  /**
   * Frame sequences per dragonState. setDragonState installs one, and updateDragon decides what
   * follows when a sequence ends.
   */
  public int[][] dragonAnimations = {
      {0, 1, 12},
      {1, 0, 12},
      {3, 4, 12},
      {5, 6, 12},
      {7, 7, 7, 7, 8}, // fire
      {9, 12}, // win
      {10, 11} // error
  };

  public boolean showMap = false;
  /**
   * When true, paint recomputes mapDx and mapDy from the current icon position to the target
   * location before moving the icon.
   */
  public boolean computeMapPath = true;
  public boolean mapArrived = false;
  public Image mapImage = null;
  public Image mapIcon = null;
  /**
   * Steps taken from (mapX, mapY). The icon position is the start plus mapStep times the per-step
   * increments.
   */
  public int mapStep = 1;
  public int mapTarget = 0;
  public long mapArrivalTime = 0L;
  /**
   * Per-step icon movement in 10-bit fixed point (1024 is one pixel). The dominant axis moves
   * exactly one pixel per step.
   */
  public int mapDx = 0;
  public int mapDy = 0;
  public int mapX = 23;
  public int mapY = 87;
  /**
   * Icon position on the map for each group of 15 levels, in play-area pixels.
   */
  public int[][] mapLocations = {{23, 87}, {31, 65}, {73, 62}, {90, 59}};
  /**
   * Number of bands in the gradient. The two colour tables hold one packed 0xRRGGBB value per
   * group of 15 levels.
   */
  public int gradientSteps = 16;
  public int[] gradientTop = {16764108, 13369446, 13395711, 7310};
  public int[] gradientBottom = {7981823, 16776960, 18612, 1566};
  /**
   * Level that startGame uses when demoMode is set.
   */
  public byte startLevel = 1;
  /**
   * Scripted input for demo mode. handleInput consumes one entry per frame and maps each value to
   * a key flag in its switch.
   */
  public byte[] demoScript = {6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 1, 6, 6, 6, 6, 6, 2, 2, 6, 6,
      6, 6, 6, 6, 6, 6, 2, 6, 6, 6, 6, 6, 1, 6, 6, 6, 6, 6, 6, 3, 6, 6, 6, 6, 6, 1, 6, 6, 6, 6, 3, 6, 6, 6, 6, 6, 6, 6,
      6, 6, 1, 6, 6, 6, 6, 6, 2, 6, 6, 6, 6, 6, 2, 6, 6, 6, 6, 6, 6, 6, 2, 6, 6, 6, 6, 3, 6, 6, 6, 6, 6, 6, 6, 6,
      0, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6,
      6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6};

  private static MenuScreen menuScreen = null;
  private static boolean inMenu = false;
  public Image upFrame;
  public Image downFrame;
  private static String messageText = "";
  public boolean messageShown = false;
  /**
   * Indexed by brick type - 1. It is set when the player opens a brick's description and makes the
   * HUD icon stop flashing for that type.
   */
  public boolean[] brickSeen = new boolean[13];
  public boolean hudHidden = false;

  /**
   * Frame counts of each brick sprite sheet, parallel to brickNames. Both tables are indexed by
   * the sprite type that loadLevelData derives from the brick type.
   */
  public static final int[] spriteFrames = {
      14, 2, 14, 14, 14,
      14, 8, 5, 4, 5
  };

  public static final String[] brickNames = {
      "orange", "red", "blue", "yellow", "green", "black",
      "tnt", "spring", "catapult", "cannon"
  };

  /**
   * One image per brickNames entry, loaded once by the constructor and drawn in the legend panel.
   */
  public static Image[] brickImages;
  public static int selectedBrick = -1;

  /**
   * Latest dropDistance result for the carried brick at the cursor. -1 marks a spot where the
   * brick cannot be dropped; any other value is added to cursorY for the drop row.
   */
  private static byte moveOffset = -1;
  /**
   * Time of the last blink renewal. drawWorld renews it once more than 300 ms have passed, so the
   * "more than 300 ms" checks hold only on that renewal frame.
   */
  private static long lastBlinkTime = 0L;
  private static long demoBlinkTime = 0L;
  private static long shotStartTime = 0L;
  private static long shakeTime = 0L;
  /**
   * Alternates between 0 and 1 every ~300 ms and picks which white.png frame the highlights use.
   */
  private static int blinkFrame = 0;

  public static Brick[] bricks;
  /**
   * Third map section of the level, whose nonzero cells become bricks. It is set to null once the
   * Brick objects exist.
   */
  public static byte[][] levelData;

  /**
   * Shown as the opening message for levels 1 to 10, indexed by level - 1, except in demo mode.
   */
  private static final String[] levelHints = {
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
   * Legend labels, drawn next to the matching brickImages entry when the panel is open.
   */
  public String[] brickDisplayNames = {
      "Simple brick", "Solid brick", "Rolling", "Dividing",
      "Last to fall brick", "Delayed brick", "Push 3 bricks around", "Throw the brick",
      "Throw the opposite brick", "Shot a ball"
  };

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

  /**
   * Chooses the failure text in paint: 1 to 4 are the shown cases, 0 is the initial value.
   * drawMessage sets it to -1 when a message closes, and paint accepts FIRE on the win or fail
   * screen only at -1.
   */
  public static int failReason = 0;
  /**
   * Set when the last move is used while the start flag is visible. updateDragon then walks the
   * dragon back to the start, and pushing waits until it clears.
   */
  private static boolean countdownActive = false;
  /**
   * Set after a successful cursor jump. It blocks movement until all keys are released or the key
   * has been held for more than 10 frames.
   */
  private static boolean keyRepeat = false;
  /**
   * Keys currently held. handleInput removes released keys only after it has acted, so a tap
   * shorter than one frame still acts once.
   */
  private static int keysPressed = 0;
  /**
   * Keys pressed since paint last read them. It is consumed once per frame as one-shot actions
   * (FIRE, PUSH, UNDO and similar).
   */
  private static int keysPressedSinceRead = 0;
  private static int keysReleased = 0;
  private static final Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  /**
   * Frames a key has been held while keyRepeat is set. It is reset only on release, so after the
   * first delay movement repeats every frame.
   */
  private static int keyHeldTicks = 0;
  private static long timerBlinkTime = 0L;
  /**
   * Scroller for messageText, created on first need by drawMessage and dropped when it reports it
   * has finished.
   */
  public ScrollingTextBox messageBox = null;
  private boolean hintShown = false;
  public static long statusStartTime = 0L;
  public static String statusText = "";
  public int fireFrame = 0;
  /**
   * Vertical offsets of the bouncing marker above the selected brick, one per frame, in a loop.
   */
  private static final int[] fireOffsets = {
      -1, -2, -4, -5, -5, -5, -4,
      -2, -1, 0, 0, 0
  };
  /**
   * Asks the run thread to create the sound player on its next idle pass, outside paint.
   */
  public static boolean loadSoundRequested = false;

  static {
    Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
  }

  private void createSoundPlayer() {
    // Sound files are looked up under the data path; the player also receives this canvas.
    soundPlayer = new SoundPlayer(dataPath + "snd/", this);
  }


  /**
   * Fixes the play area offsets, loads shared images, sets the game to start in the menu and
   * starts the game thread, which begins repainting at once.
   */
  public GameApp(JAmain midlet, String imagePath, String soundPath) {
    super(false);
    setFullScreenMode(true);
    this.app = midlet;
    GameApp.imagePath = imagePath;
    dataPath = soundPath;
    int screenWidth = getWidth();
    int height = getHeight();
    // Height is raised to at least 128 so offsetY is never negative; width has no such floor. For
    // example, a 176x208 screen gives offsetX 24 and offsetY 40.
    if (height < 128) {
      height = 128;
    }
    offsetX = (screenWidth - 128) / 2;
    offsetY = (height - 128) / 2;

    spriteList = new SpriteLayer();

    TextRenderer.loadFonts(
        imagePath + "fonts.png",
        imagePath + "fonts_small.png");

    upFrame = PakImageLoader.getOrLoadImage(
        imagePath + "upframe.png", false);
    downFrame = PakImageLoader.getOrLoadImage(
        imagePath + "downframe.png", false);
    whiteImage = PakImageLoader.getOrLoadImage(
        imagePath + "white.png", false);
    // The highlight image holds five frames side by side; its full height is one frame.
    whiteFrameW = whiteImage.getWidth() / 5;
    whiteFrameH = whiteImage.getHeight();

    brickImages = new Image[brickNames.length];
    for (int i = 0; i < brickNames.length; i++) {
      brickImages[i] = PakImageLoader.getOrLoadImage(
          imagePath + brickNames[i] + ".png", JAmain.cacheit);
    }

    random = new Random();
    // Seeds the random source used for screen shake from the current time.
    random.setSeed(System.currentTimeMillis() * System.currentTimeMillis()
        / (System.currentTimeMillis() + System.currentTimeMillis()));

    PakImageLoader.resetReadPosition();

    transition = 0;
    level = 1;
    menuScreen = null;
    boardGrid = null;
    overlayGrid = null;
    levelData = null;
    failed = false;
    won = false;
    simulating = false;
    movesLeft = 0;
    running = true;
    paused = false;
    // inMenu makes the first paints draw the menu; the menu screen itself is created lazily by
    // paint.
    inMenu = true;
    gameThread = new Thread(this);
    gameThread.start();
    undoStack = new Vector(4, 1);
    restartRequested = false;
    JAmain.Systemgc();
  }

  /**
   * Prepends zeros until the text reaches targetLength. For example, padLeft("7", 3) gives "007";
   * longer text is returned unchanged.
   */
  private static String padLeft(String text, int targetLength) {
    int length = text.length();
    for (int i = 0; i < targetLength - length; i++) {
      text = "0" + text;
    }
    return text;
  }


  /**
   * Opens the in-game menu when the canvas is hidden while the game is running; setMenuVisible
   * ignores the call if the game is paused.
   */
  public void hideNotify() {
    if (running) {
      setMenuVisible(true);
    }
  }

  /**
   * Rewrites every cell equal to oldValue. It assumes a rectangular grid with a non-empty first
   * row.
   */
  private static void replaceValue(byte oldValue, byte newValue, byte[][] grid) {
    int rows = grid.length;
    int cols = grid[0].length;
    for (int i = 0; i < rows; i++) {
      for (int j = 0; j < cols; j++) {
        if (grid[i][j] == oldValue) {
          grid[i][j] = newValue;
        }
      }
    }
  }

  /**
   * Builds a TileMap from a column-major grid (grid[x][y]) of 10x10 tiles. Mode 1 becomes
   * boardGrid and first repacks the source sheet so that only the tiles the grid uses are kept;
   * any other mode becomes overlayGrid with the source used as given.
   */
  private void loadBoard(int mode, byte[][] grid, int cellWidth, int cellHeight, Image source) {
    boardWidth = grid.length;
    boardHeight = grid[0].length;

    // Packs the tiles used by the grid into a compact atlas and renumbers the grid
    if (mode == 1) {
      // Tile rows and tile columns of the source sheet. Tile values are 1-based indices into this
      // sheet, read row by row.
      int tileHeight = source.getHeight() / 10;
      int tileWidth = source.getWidth() / 10;
      int tileCount = tileHeight * tileWidth;
      int[] usage = new int[tileCount];

      for (int i = 0; i < tileCount; i++) {
        usage[i] = 0;
      }

      for (int i = 0; i < boardWidth; i++) {
        for (int j = 0; j < boardHeight; j++) {
          int value = grid[i][j];
          // A 0 cell is counted as tile 1, so tile 1 stays in the atlas. The cell itself keeps 0,
          // because replaceValue is never asked to change zeros.
          if (value == 0) {
            value++;
          }
          usage[value - 1]++;
        }
      }

      int usedTiles = 0;
      for (int i = 0; i < tileCount; i++) {
        if (usage[i] != 0) {
          usedTiles++;
        }
      }

      // Finds the square root of usedTiles, rounded down unless the count is a perfect square. For
      // 10 the loop passes width 3 (9 < 10), reaches 4 (16 > 10) and steps back to 3; for 9 it
      // stops at 3.
      int width = 0;
      while (true) {
        if (width * width > usedTiles) {
          width--;
          break;
        }
        if (width * width >= usedTiles) {
          break;
        }
        width++;
      }

      int side1 = width;
      int side2;
      // Grows the second side until the atlas holds every used tile. For 10 tiles it starts at 3
      // and 3*3 = 9 is short, so side2 becomes 4.
      for (side2 = width; side1 * side2 < usedTiles; side2++) {
      }

      // The first side must be even and at most 250 tiles; each step trades a column for a row.
      // For 10 tiles, 3x4 becomes 2x5, and the check below confirms 2*5 >= 10.
      while (side1 > 250 || (side1 & 1) > 0) {
        side1--;
        side2++;
      }

      while (side1 * side2 < usedTiles) {
        side2++;
      }

      // The atlas is side1 tiles wide and side2 tiles tall, 10 px per tile.
      Image img = DirectUtils.createImage(side1 * 10, side2 * 10, 0);
      Graphics g = img.getGraphics();
      byte newValue = 1;
      int count = 0;

      // The count-th used tile is copied to atlas slot (count % side1, count / side1), and its
      // value i+1 in the grid is renumbered to count+1. Because count never exceeds i, a new
      // number is never larger than a later old value, so cells already renumbered are never
      // matched again.
      for (int i = 0; i < tileCount; i++) {
        if (usage[i] != 0) {
          byte oldValue = (byte) (i + 1);
          newValue += (byte) count;
          int xTile = count % side1;
          int yTile = count / side1;
          int xSrc = i % tileWidth;
          int ySrc = i / tileWidth;
          g.setClip(xTile * 10, yTile * 10, 10, 10);
          // Clipping to the destination slot and offsetting the whole sheet puts source tile
          // (xSrc, ySrc) exactly in that slot.
          g.drawImage(source, (xTile - xSrc) * 10, (yTile - ySrc) * 10, Graphics.LEFT | Graphics.TOP);
          replaceValue(oldValue, newValue, grid);
          newValue -= (byte) count;
          count++;
        }
      }

      source = img;
      JAmain.Systemgc();
    }

    TileMap map = new TileMap(boardWidth, boardHeight, source, cellWidth, cellHeight);

    for (int i = 0; i < grid.length; i++) {
      for (int j = 0; j < grid[0].length; j++) {
        // Negative cell values are clamped to 0 in the map.
        map.setTile(i, j, Math.max(0, grid[i][j]));
      }
    }

    if (mode == 1) {
      boardGrid = map;
    } else {
      overlayGrid = map;
    }
  }

  /**
   * Flips the dragon sprite with its facing; updateDragon and the drop code read pushDirection to
   * place the dragon and the carried brick.
   */
  private static void setPushDirection(int direction) {
    if (direction < 0) {
      dragon.flipMode = 2; // LEFT
    } else {
      dragon.flipMode = 0;
    }
    pushDirection = direction;
  }

  /**
   * Linear scan over all bricks for one at cell (x, y). ignoredIndex excludes one brick; -1
   * excludes none.
   */
  private static boolean isOccupied(int x, int y, int ignoredIndex) {
    int count = bricks.length;
    for (int i = 0; i < count; i++) {
      if (i != ignoredIndex && bricks[i].col == x && bricks[i].row == y) {
        return true;
      }
    }
    return false;
  }

  /**
   * Moves the cursor up to 3 cells in direction (UP, LEFT, RIGHT or DOWN), jumping to the
   * first cell that qualifies. Returns false when nothing qualifies or when any exception is
   * thrown, and the cursor then stays where it was.
   */
  private boolean moveCursor(int direction) {
    // When cursor stepping is enabled during a simulation, jumps are refused, so the caller falls
    // back to stepping one cell.
    if (cameraLocked && simulating) {
      return false;
    }
    try {
      if (!carryingBrick) {
        if (direction == DOWN) {
          // Without a brick in hand, the cursor jumps to the nearest brick within the next three
          // cells. For example, from row 4 it checks rows 5, 6 and 7 in that order.
          for (int i = cursorY + 1; i < cursorY + 4; i++) {
            if (isOccupied(cursorX, i, selectedBrick)) {
              cursorY = i;
              return true;
            }
          }
        } else if (direction == UP) {
          for (int i = cursorY - 1; i > cursorY - 4; i--) {
            if (isOccupied(cursorX, i, selectedBrick)) {
              cursorY = i;
              return true;
            }
          }
        } else if (direction == LEFT) {
          for (int i = cursorX - 1; i > cursorX - 4; i--) {
            if (isOccupied(i, cursorY, selectedBrick)) {
              cursorX = i;
              return true;
            }
          }
        } else if (direction == RIGHT) {
          for (int i = cursorX + 1; i < cursorX + 4; i++) {
            if (isOccupied(i, cursorY, selectedBrick)) {
              cursorX = i;
              return true;
            }
          }
        }
        return false;
      } else {
        // CARRYING A BRICK
        byte status;
        if (direction == LEFT) {
          for (int i = cursorX - 1; i > cursorX - 4; i--) {
            // dropDistance returns -1 when the brick can't go there. A result of 0 or 1 is a vertical
            // adjustment that is added to cursorY.
            if ((status = bricks[selectedBrick].dropDistance(i, cursorY, pushDirection)) != -1 && status < 2) {
              cursorY += status;
              cursorX = i;
              return true;
            }
          }
        } else if (direction == RIGHT) {
          for (int i = cursorX + 1; i < cursorX + 4; i++) {
            if ((status = bricks[selectedBrick].dropDistance(i, cursorY, pushDirection)) != -1 && status < 2) {
              cursorY += status;
              cursorX = i;
              return true;
            }
          }
        } else if (direction == DOWN) {
          for (int i = cursorY + 1; i < cursorY + 4; i++) {
            // Vertical moves while carrying accept only cells where dropDistance is exactly 0, so
            // the brick would sit at the cursor row with no adjustment.
            if ((status = bricks[selectedBrick].dropDistance(cursorX, i, pushDirection)) == 0) {
              cursorY = i;
              return true;
            }
          }
        } else if (direction == UP) {
          for (int i = cursorY - 1; i > cursorY - 4; i--) {
            if ((status = bricks[selectedBrick].dropDistance(cursorX, i, pushDirection)) == 0) {
              cursorY = i;
              return true;
            }
          }
        }
        return false;
      }
    } catch (Exception e) {
      return false;
    }
  }


  private int keyToFlags(int key) {
    int flags = 0;
    int action = 0;

    if (key != 0) {
      try {
        // getGameAction can throw for a key code with no mapping; action then stays 0, and bit 0
        // is removed by the mask below.
        action = getGameAction(key);
      } catch (Exception e) {
      }
    }

    // -6 and -7 are the left and right soft keys
    if (key == KEY_STAR || key == -6) {
      flags |= FLAG_INFO;
    }
    if (key == KEY_POUND || key == -7) {
      flags |= FLAG_MENU;
    }
    if (key == KEY_NUM1) {
      flags |= FLAG_PUSH;
    }
    if (key == KEY_NUM3) {
      flags |= FLAG_BONUS;
    }
    if (key == KEY_NUM7) {
      flags |= FLAG_UNDO;
    }
    if (key == KEY_NUM9) {
      flags |= FLAG_CAMERA;
    }

    // Only the UP, LEFT, RIGHT, DOWN and FIRE game actions are kept
    return flags | 1 << action & 0x166;
  }


  /**
   * Records the key both as held (keysPressed, for cursor movement) and as a one-shot press
   * (keysPressedSinceRead, for actions read by paint).
   */
  public void keyPressed(int key) {
    int flags = keyToFlags(key);
    keysPressed |= flags;
    keysPressedSinceRead |= flags;
  }

  /**
   * Returns the one-shot presses gathered since the last call and clears them; paint calls it once
   * per frame.
   */
  private static int takeKeysPressed() {
    int value = keysPressedSinceRead;
    keysPressedSinceRead = 0;
    return value;
  }

  /**
   * Releasing any key restarts the auto-repeat delay. Released flags are removed from keysPressed
   * only after handleInput has acted.
   */
  public void keyReleased(int key) {
    keyHeldTicks = 0;
    keysReleased |= keyToFlags(key);
  }

  /**
   * Applies one frame of input in a fixed order. Menu first, then demo override, then open
   * messages, then win/fail/simulation lockout, then one-shot actions (info, undo, camera, bonus,
   * push, fire), and cursor movement last. Each one-shot action returns, so only one acts per
   * frame.
   */
  private void handleInput(int keys) {
    if (loading || transition != 0) {
      return;
    }

    if ((keys & FLAG_MENU) != 0) {
      setMenuVisible(true);
      return;
    }

    // In demo mode, any real key press ends the demo. Otherwise the script replaces the input:
    // action entries go into keys, as a one-shot press would, and movement entries go into
    // keysPressed, as a held key would.
    if (demoMode) {
      if (keys != 0) {
        // Exit demo mode on any key press
        demoStep = demoScript.length - 1;
        demoMode = false;
        returnToMenu();
        return;
      }
      keys = 0;
      keysPressed = 0;
      keysReleased = 0;

      byte currentDemoMove = demoScript[demoStep];
      switch (currentDemoMove) {
        case 0:
          keys = FLAG_PUSH; // Push the selected brick
          break;
        case 1:
          keys = FLAG_FIRE; // Pick up or drop a brick
          break;
        case 2:
          keysPressed |= FLAG_LEFT; // Move left
          break;
        case 3:
          keysPressed |= FLAG_RIGHT; // Move right
          break;
        case 4:
          keysPressed |= FLAG_UP; // Move up
          break;
        case 5:
          keysPressed |= FLAG_DOWN; // Move down
          break;
        case 6:
          // Idle state, no action
          break;
        case 7:
          keys = FLAG_INFO; // Brick info
          break;
        case 8:
          keys = FLAG_UNDO; // Undo
          break;
        case 9:
          keys = FLAG_CAMERA; // Camera toggle
          break;
        case 10:
          keys = FLAG_BONUS; // Bonus time
          break;
      }

      demoStep++;

      // The demo ends one entry before the end of the script, the same value that paint checks.
      if (demoStep >= demoScript.length - 1) {
        demoMode = false;
        returnToMenu();
        return;
      }
    }


    // While the legend panel or a description is open, input goes no further. Any key closes it,
    // but only when no brick is selected.
    if (messageShown) {
      if (keys != 0 && selectedBrick == -1) {
        messageShown = false;
      }
      return;
    }

    // A pending message is handled by drawMessage, which receives the frame's keys itself.
    if (messageText != "" && !demoMode) {
      return;
    }

    // Handle key repeat logic
    if (keysPressed != 0 && keyRepeat) {
      keyHeldTicks++;
    }
    if (keyHeldTicks > 10) {
      keyRepeat = false;
    }

    // Handle failed/won state or camera control
    if ((simulating || failed || won) && !(cameraLocked && !failed && !won)) {
      // After a failure the cursor can be moved one cell per frame across the whole board to look
      // around.
      if (failed) {
        if ((keysPressed & FLAG_LEFT) != 0) {
          cursorX = Math.max(0, --cursorX);
        }
        if ((keysPressed & FLAG_RIGHT) != 0) {
          cursorX = Math.min(++cursorX, boardGrid.cols - 1);
        }
        if ((keysPressed & FLAG_UP) != 0) {
          cursorY = Math.max(0, --cursorY);
        }
        if ((keysPressed & FLAG_DOWN) != 0) {
          cursorY = Math.min(++cursorY, boardGrid.rows - 1);
        }
        keysPressed &= ~keysReleased;
        keysReleased = 0;
      }
      return;
    }

    // Handle actions based on keys pressed
    if ((keys & FLAG_INFO) != 0) {
      messageShown = !messageShown;
      if (selectedBrick != -1 && messageShown) {
        // Types 7 to 13 share descriptions: 7 and 8 show entry 6, 9 shows entry 7, 10 and 11 show
        // entry 8, and 12 and 13 show entry 9.
        brickSeen[bricks[selectedBrick].type - 1] = true;

        if (bricks[selectedBrick].type < 7) {
          messageText = brickDescriptions[bricks[selectedBrick].type - 1];
        } else if (bricks[selectedBrick].type == 7 || bricks[selectedBrick].type == 8) {
          messageText = brickDescriptions[6];
        } else if (bricks[selectedBrick].type == 9) {
          messageText = brickDescriptions[7];
        } else if (bricks[selectedBrick].type == 10 || bricks[selectedBrick].type == 11) {
          messageText = brickDescriptions[8];
        } else if (bricks[selectedBrick].type == 12 || bricks[selectedBrick].type == 13) {
          messageText = brickDescriptions[9];
        }
      } else if (!messageShown) {
        messageText = "";
      }
      return;
    }

    if ((keys & FLAG_UNDO) != 0) {
      undoMove();
      return;
    }

    if ((keys & FLAG_CAMERA) != 0) {
      String message = cameraLocked ? "ON" : "OFF";
      showStatus("Camera " + message);
      cameraLocked = !cameraLocked;
      return;
    }

    // Spends one bonus for 15 extra seconds; the key does nothing when bonusCount is 0.
    if ((keys & FLAG_BONUS) != 0 && bonusCount > 0) {
      showStatus("Bonus Time +15");
      bonusCount--;
      secondsLeft += 15;
      return;
    }

    // Pushing is allowed only for a selected brick of type below 7, with no brick carried and no
    // walk back to the start under way. It plays the fire animation and starts the simulation by
    // ticking the brick toward the side the dragon faces.
    if (selectedBrick != -1 && bricks[selectedBrick].type < 7 && (keys & FLAG_PUSH) != 0 && !carryingBrick
        && !countdownActive) {
      setDragonState(4);
      fireActor.frame = 0;
      if (!simulating) {
        bricks[selectedBrick].tick(!(pushDirection > 0));
        simulating = true;
        return;
      }
    } else if ((keys & FLAG_FIRE) != 0 && !simulating) {
      if (selectedBrick != -1 && bricks[selectedBrick].type != 5 && !carryingBrick) {
        if (movesLeft <= 0 || startBrickIndex == selectedBrick) {
          return;
        }
        bricks[selectedBrick].active = true;
        spriteList.remove(bricks[selectedBrick]);
        spriteList.insert(bricks[selectedBrick], 1);
        setDragonState(0);
        carryingBrick = true;
        return;
      }

      // FIRE while carrying drops the brick at the cursor row plus moveOffset. It is refused when
      // moveOffset is -1.
      if (carryingBrick && selectedBrick != -1 && moveOffset != -1) {
        bricks[selectedBrick].active = false;
        boolean facingLeft = pushDirection != 1;
        // A move is counted and recorded for undo only if the brick's cell changed, or, for types
        // above 6, its facing changed. Picking up a brick and dropping it where it was costs
        // nothing.
        if (bricks[selectedBrick].col != cursorX || bricks[selectedBrick].row != cursorY + moveOffset
            || (facingLeft != bricks[selectedBrick].flipped && bricks[selectedBrick].type > 6)) {
          --movesLeft;
          int[] undoData = new int[4];
          undoData[0] = selectedBrick;
          undoData[1] = bricks[selectedBrick].col;
          undoData[2] = bricks[selectedBrick].row;
          undoData[3] = bricks[selectedBrick].flipped ? -1 : 1;
          undoStack.addElement(undoData);
          // Using the last move while the start flag is visible starts the walk back to the start
          // brick, which updateDragon carries out after one second.
          if (movesLeft == 0 && startFlag.visible) {
            countdownActive = true;
            shotStartTime = System.currentTimeMillis();
          }
        }
        bricks[selectedBrick].col = cursorX;
        bricks[selectedBrick].row = cursorY + moveOffset;

        if (bricks[selectedBrick].type < 7) {
          bricks[selectedBrick].updatePosition();
        } else {
          // Types above 6 take the dragon's facing when dropped; the simpler types keep their own
          // direction.
          bricks[selectedBrick].setDirection(pushDirection);
          bricks[selectedBrick].updatePosition();
        }

        setDragonState(1);
        carryingBrick = false;

        // Types 9 to 11 are moved next to the end of the sprite list after a drop.
        if (bricks[selectedBrick].type > 8 && bricks[selectedBrick].type < 12) {
          spriteList.remove(bricks[selectedBrick]);
          spriteList.insert(bricks[selectedBrick], spriteList.size() - 1);
        }
        selectedBrick = -1;
      }
      return;
    }

    // Handle cursor movement
    if (((movesLeft == 0 && !simulating && startFlag.visible) || keyRepeat) && !demoMode) {
      keysPressed &= ~keysReleased;
      keysReleased = 0;
      if (keysPressed == 0) {
        keyRepeat = false;
      }
      return;
    }

    if ((keysPressed & FLAG_LEFT) != 0) {
      if (!moveCursor(LEFT)) {
        // When no jump target exists, the cursor steps one cell. Leftward stepping stops at -1
        // while the other directions stop at the board edges.
        cursorX = Math.max(-1, --cursorX);
      } else {
        keyRepeat = true;
      }
      // Turning around restarts the dragon's animation from frame 2.
      if (pushDirection != -1) {
        dragon.frame = 2;
        dragonFrameTimer = 0;
      }
      setPushDirection(-1);
    } else if ((keysPressed & FLAG_RIGHT) != 0) {
      if (!moveCursor(RIGHT)) {
        cursorX = Math.min(++cursorX, boardGrid.cols - 1);
      } else {
        keyRepeat = true;
      }
      if (pushDirection != 1) {
        dragon.frame = 2;
        dragonFrameTimer = 0;
      }
      setPushDirection(1);
    } else if ((keysPressed & FLAG_UP) != 0) {
      if (!moveCursor(UP)) {
        cursorY = Math.max(0, --cursorY);
      } else {
        keyRepeat = true;
      }
    } else if ((keysPressed & FLAG_DOWN) != 0) {
      if (!moveCursor(DOWN)) {
        cursorY = Math.min(++cursorY, boardGrid.rows - 1);
      } else {
        keyRepeat = true;
      }
    } else {
      keyRepeat = false;
    }

    // While carrying, the drop offset is recomputed for the new cursor cell every frame; the drop
    // code and the markers read it.
    if (carryingBrick && selectedBrick != -1) {
      moveOffset = bricks[selectedBrick].dropDistance(cursorX, cursorY, pushDirection);
    }

    // Held keys lose their flags only here, after movement, so a press and release within one
    // frame still moved the cursor once.
    keysPressed &= ~keysReleased;
    keysReleased = 0;
  }

  // Snaps the cursor onto a nearby brick and selects the brick under it
  private static void updateCursor() {
    if (!carryingBrick) {
      selectedBrick = -1;
    }
    for (int idx = 0; idx < bricks.length; ++idx) {
      // A brick matches when the cursor is on it, or one row above or below it within one column
      // either side. Only an exact match selects it. When no key is held, the cursor snaps onto
      // the matching brick, and a later match in the array wins.
      if (!simulating && !carryingBrick && !bricks[idx].landed
          && (cursorX == bricks[idx].col && cursorY == bricks[idx].row
          || (cursorX == bricks[idx].col || cursorX == bricks[idx].col + pushDirection
          || cursorX == bricks[idx].col - pushDirection) && cursorY + 1 == bricks[idx].row
          || (cursorX == bricks[idx].col || cursorX == bricks[idx].col + pushDirection
          || cursorX == bricks[idx].col - pushDirection) && cursorY - 1 == bricks[idx].row)) {
        if (cursorX == bricks[idx].col && cursorY == bricks[idx].row) {
          selectedBrick = idx;
        }
        if (keysPressed == 0) {
          cursorX = bricks[idx].col;
          cursorY = bricks[idx].row;
        }
      }
    }
  }

  /**
   * Stops the run loop and clears the menu and restart flags; cleanup happens on the game thread
   * after the loop exits.
   */
  public static void stopRunning() {
    running = false;
    paused = false;
    inMenu = false;
    restartRequested = false;
  }

  /**
   * Drops every reference to the current level, clears the image cache and the sprite list, and
   * shows the title menu again. It expects a level to have been loaded, since it reads
   * bricks.length.
   */
  public void returnToMenu() {
    int count = bricks.length;
    for (int i = 0; i < count; i++) {
      bricks[i] = null;
    }
    bricks = null;

    PakImageLoader.clearCache();
    dragon = null;

    if (spriteList != null) {
      while (spriteList.size() > 0) {
        spriteList.remove(spriteList.get(0));
      }
    }

    boardGrid = null;
    overlayGrid = null;
    levelData = null;
    levelBackground = null;
    endImage = null;

    PakImageLoader.resetReadPosition();
    JAmain.Systemgc();

    transition = 0;
    inMenu = true;
    menuScreen.setImages("int.png", null);
    restartRequested = false;
  }

  /**
   * Only between simulations and before the level is decided. It restores the last moved brick's
   * cell and direction from the top undo record and gives the move back.
   */
  public static void undoMove() {
    if (!simulating && !won && !failed && undoStack.size() != 0) {
      showStatus("Undo last move");
      int[] data = (int[]) undoStack.lastElement();
      if (data != null) {
        bricks[data[0]].col = data[1];
        bricks[data[0]].row = data[2];
        bricks[data[0]].setDirection(data[3]);
        bricks[data[0]].updatePosition();
        movesLeft++;
        undoStack.removeElement(undoStack.lastElement());
        undoStack.trimToSize();
      }
    }
  }

  /**
   * Decrements level and sets transition 1, which changeLevel turns back into an increment, so the
   * run thread reloads the level that was current.
   */
  public static void previousLevel() {
    level--;
    transition = 1;
  }

  /**
   * Showing the menu is refused while paused or stopped. Hiding it also clears a carry flag left
   * without a selected brick.
   */
  public static void setMenuVisible(boolean visible) {
    if (visible && !paused && running) {
      menuScreen.showInGameMenu();
      inMenu = true;
    } else if (!visible) {
      inMenu = false;
      if (carryingBrick && selectedBrick == -1) {
        carryingBrick = false;
      }
    }
  }


  /**
   * Runs on the game thread. Stepping past 60 starts the end sequence without loading; stepping
   * below 1 wraps to 60.
   */
  private void changeLevel(int direction) {
    if (direction > 0) {
      ++level;
    } else {
      --level;
    }
    if (level == 61) {
      transition = 0;
      loading = false;
      endSequence = true;
    }
    if (level == 0) {
      level = 60;
    }
    if (level < 61) {
      loadLevel(level);
    }
    loading = false;
    transition = 0;
  }

  /**
   * Replaces the current level with levelNumber, blocking the game thread while the map animation
   * plays, then loading the maps, bricks and dragon and resetting all per-level state and limits.
   */
  private void loadLevel(int levelNumber) {
    levelBackground = null;
    JAmain.Systemgc();

    // The dragon exists only if a level was already loaded in this session, so progress is saved
    // as "N;" on level changes but not on the first load after the menu; readSavedLevel reads this
    // format back.
    if (dragon != null && !demoMode) {
      String storedLevel = levelNumber + ";";
      TextRenderer.openStore("JADNMQ");
      TextRenderer.saveRecord(storedLevel);
      TextRenderer.closeStore();
    }

    PakImageLoader.clearCache();
    dragon = null;
    cameraX = 0;
    cameraY = 0;

    if (spriteList != null) {
      while (spriteList.size() > 0) {
        spriteList.remove(spriteList.get(0));
      }
    }

    boardGrid = null;
    overlayGrid = null;
    levelData = null;
    JAmain.Systemgc();

    // The first level of each location (1, 16, 31, 46) forces the map; startGame also sets
    // showMap.
    if ((levelNumber - 1) % 15 == 0 && !loading && !showMap) {
      showMap = true;
    }

    if (showMap) {
      // Blocks this thread, repainting every 50 ms, until paint's map animation arrives and clears
      // showMap.
      do {
        long startTime = System.currentTimeMillis();
        Thread.yield();
        repaintNow();
        serviceRepaints();
        while (System.currentTimeMillis() - startTime < 50L) {
          Thread.yield();
        }
      } while (showMap);
    }

    loading = true;
    loadProgress = 0;
    repaintNow();

    loadLevelData();  // The actual data loading happens here
    setupDragon();

    messageBox = null;
    failed = false;
    won = false;
    simulating = false;
    countdownActive = false;
    carryingBrick = false;
    selectedBrick = -1;
    hintShown = false;
    messageText = "";
    // Per-level time and move limits; levelNumber must be 1 to 60.
    secondsLeft = levelLimits[levelNumber - 1][0];
    movesLeft = levelLimits[levelNumber - 1][1];
    undoStack.removeAllElements();
    JAmain.Systemgc();
    loadProgress = 100;
    repaintNow();
    keysPressed = 0;
    keysPressedSinceRead = 0;

    if (levelNumber < 11 && !demoMode) {
      messageText = levelHints[levelNumber - 1];
    }
  }


  /**
   * Creates the dragon for the level's location and the fire sprite the first time after they were
   * dropped, then places the dragon at the origin in its idle state, facing the cursor.
   */
  private void setupDragon() {
    if (dragon == null) {
      int spriteSheetIndex = (level - 1) / 15 + 1;
      dragon = new AnimatedSprite(
          imagePath + "dragon" + spriteSheetIndex + ".png",
          13, 0, 0);
      dragonState = 0;

      fireActor = new AnimatedSprite(
          imagePath + "fire.png",
          4, 0, 0);

      int[] fireFrames = {0, 1, 2, 1, 0};
      fireActor.setFrames(fireFrames);
      fireActor.visible = false;
    }

    dragon.setPosition(0, 0);
    setDragonState(2);
    dragon.visible = true;
    spriteList.insert(dragon, 0);

    // The dragon starts at x 0, so only a cursor in column 0 or left of it makes it face left.
    if (cursorX * 10 <= dragon.x) {
      setPushDirection(-1);  // LEFT
    } else {
      setPushDirection(1);   // RIGHT
    }

    loadProgress = 80;  // Adjust loading progress
    repaintNow();

    setDragonState(2);
  }


  /**
   * Number of frames the screen shakes. paint scales the shake by it and lowers it once per frame.
   */
  public static void setShakeTime(int time) {
    shakeTime = time;
  }


  /**
   * Shows messageText in a scrolling box. The box is built on the first call, and later calls pass
   * it the frame's keys. When the box reports it has finished, the message is cleared and
   * failReason is set to -1, which lets FIRE continue on the win or fail screen.
   */
  private void drawMessage(Graphics g, int key) {
    if (demoMode) {
      return;
    }
    int type = 0;
    if (failed) {
      type = 1;
    }
    if (messageBox == null) {
      int height = smallFont.getHeight();
      messageBox = new ScrollingTextBox(messageText, 14, 32, 100, height * 5, 4, 4, smallFont, 4608,
          imagePath + "toolTipsIcon.png", type);
    } else {
      messageBox.handleKey(key);
    }
    if (messageBox.paint(g)) {
      messageText = "";
      messageShown = false;
      messageBox = null;
      failReason = -1;
    }
  }

  /**
   * The three maps for the level are read in order from one stream: layer 0 tiles, layer 1
   * overlay, layer 2 bricks. Each openSection call continues from where the previous one stopped.
   */
  private void loadLevelData() {
    Image loadedImage = PakImageLoader.getOrLoadImage(
        imagePath + levelFiles[(level - 1) / 15][0], JAmain.cacheit);

    String levelDataName = "Map" + (level - 1);
    loadProgress = 18;
    repaintNow();

    // One stream serves all three sections, so they must be read in the order 0, 1, 2 before
    // closing.
    InputStream mapsIn = getClass().getResourceAsStream(imagePath + "LEV.PAK");
    loadProgress = 19;
    repaintNow();

    loadBoard(1, TextRenderer.openSection(mapsIn, levelDataName, 0), 10, 10, loadedImage);
    JAmain.Systemgc();
    loadProgress = 20;
    repaintNow();

    loadBoard(2, TextRenderer.openSection(mapsIn, levelDataName, 1), 10, 10, null);
    JAmain.Systemgc();
    loadProgress = 40;
    repaintNow();

    levelData = TextRenderer.openSection(mapsIn, levelDataName, 2);
    try {
      mapsIn.close();
    } catch (Exception e) {
      e.printStackTrace();
    }

    startFlag = new AnimatedSprite(
        imagePath + "flags.png", 2, 0, 0);
    int[] sequence = {0};
    startFlag.setFrames(sequence);
    startFlag.visible = false;

    goalFlag = new AnimatedSprite(
        imagePath + "flags.png", 2, 0, 0);
    sequence[0] = 1;
    goalFlag.setFrames(sequence);
    goalFlag.visible = false;

    loadProgress = 44;
    repaintNow();

    // Bricks are counted and then created in the same order, row by row and left to right within a
    // row, so brick indices follow that scan.
    int brickCount = 0;
    for (int i = 0; i < levelData[0].length; i++) {
      for (int j = 0; j < levelData.length; j++) {
        if (levelData[j][i] != 0) {
          brickCount++;
        }
      }
    }
    bricks = new Brick[brickCount];

    int bx = 0;
    cursorX = 0;
    cursorY = 0;
    startBrickIndex = -1;

    for (int i = 0; i < levelData[0].length; i++) {
      for (int j = 0; j < levelData.length; j++) {
        if (levelData[j][i] != 0) {
          short[] brickData = new short[3];
          brickData[0] = levelData[j][i];
          brickData[1] = (short) j;  // column
          brickData[2] = (short) i;  // row

          // Type 5 marks the goal; the goal flag is placed over its cell.
          if (brickData[0] == 5) {
            goalFlag.setPosition(j * 10 - 5 + goalFlag.width / 2 - 1,
                i * 10 - goalFlag.height + 5);
            goalFlag.visible = true;
          } else if (brickData[0] == -1 || brickData[0] == -2) {
            if (brickData[0] == -1) {
              startFacingRight = false;
              startFlag.setPosition(j * 10 - 5, i * 10 - startFlag.height + 5);
            } else {
              startFacingRight = true;
              startFlag.setPosition(j * 10 + 5, i * 10 - startFlag.height + 5);
            }
            startX = j;
            startY = i;
            cursorX = j;
            cursorY = i;
            startBrickIndex = bx;
            brickData[0] = 1;
            startFlag.visible = true;
          }

          // Maps brick type to sprite sheet: types 1 to 7 use sheets 0 to 6, 8 also uses 6, 9 uses
          // 7, 10 and 11 use 8, and 12 and 13 use 9. For example, type 10 gives 10 - 1 - 1 = 8.
          int spriteType = brickData[0] - 1;
          if (brickData[0] == 8 || brickData[0] == 9 || brickData[0] == 10) {
            spriteType--;
          }
          if (brickData[0] == 11) {
            spriteType = 8;
          }
          if (brickData[0] == 12 || brickData[0] == 13) {
            spriteType = 9;
          }

          bricks[bx] = new Brick(
              spriteFrames[spriteType],
              imagePath + brickNames[spriteType] + ".png",
              (byte) brickData[0], brickData[1], brickData[2], bricks, this);

          Brick.setSoundPlayer(soundPlayer);
          bricks[bx].index = (byte) bx;

          // Bricks of type above 6 are appended to the sprite list; the others are inserted at its
          // front.
          if (brickData[0] > 6) {
            spriteList.add(bricks[bx]);
          } else {
            spriteList.insert(bricks[bx], 0);
          }

          Brick.setBoard(boardGrid, overlayGrid);

          // Spreads about 20 percent of the bar over brick creation: 5120 / n * bx >> 8 is roughly
          // 20 * bx / n. With 10 bricks it gives 512 * bx >> 8 = 2 * bx, so the bar goes from 44
          // to 62.
          loadProgress = 44 + (5120 / bricks.length * bx >> 8);
          repaintNow();

          bx++;
        }
      }
    }

    levelData = null;

    // With no start marker (or one at cell 0,0), the cursor starts in the middle of the board.
    if (cursorX == 0 && cursorY == 0) {
      cursorX = boardGrid.cols / 2;
      cursorY = boardGrid.rows / 2;
    }

    JAmain.Systemgc();
    spriteList.add(goalFlag);
    spriteList.add(startFlag);
    JAmain.Systemgc();
    boardGrid.setPosition(0, 0);
    spriteList.add(boardGrid);
    cameraX = 0;
    cameraY = 0;
    spriteList.setOffset(0, 0, 130, 130);
    JAmain.Systemgc();

    loadProgress = 65;
    repaintNow();
  }


  /**
   * Switching to the current state does nothing, so callers that set a state every frame do not
   * restart its animation.
   */
  private void setDragonState(int state) {
    if (state == dragonState) {
      return;
    }
    dragonState = state;
    dragon.setFrames(dragonAnimations[state]);
    dragonFrameTimer = 0;
  }

  /**
   * Per-frame dragon update: idle wobble, animation timing, easing toward the cursor, the timed
   * walk back to the start, and keeping a carried brick at the dragon's side.
   */
  private void updateDragon() {
    if (dragon == null) {
      return;
    }

    if (wobbleIndex < wobbleOffsets.length) {
      // The wobble pauses while the dragon breathes fire or carries a brick, and resumes where it
      // stopped.
      if (fireActor.visible || carryingBrick) {
      } else {
        dragon.move(0, wobbleOffsets[wobbleIndex]);
        ++wobbleIndex;
      }
    } else {
      wobbleIndex = 0;
    }

    if (dragonFrameTimer >= dragonFrameDelay) {
      dragon.nextFrame();
      // At the end of a sequence, the looping states skip on, state 0 hands over to 3, and states
      // 1 and 4 return to idle state 2.
      if (dragon.frame >= dragon.frameCount() - 1) {
        if (dragonState == 2 || dragonState == 3) {
          dragon.nextFrame();
        } else if (dragonState == 0) {
          setDragonState(3);
        } else if (dragonState == 1 || dragonState == 4) {
          setDragonState(2);
        }
      }
      dragonFrameTimer = 0;
    } else {
      ++dragonFrameTimer;
    }

    // The dragon stays put while a simulation runs without cursor stepping, and on the win or fail
    // screen while cursor stepping is enabled.
    if ((simulating && !won && !failed && !cameraLocked) || (cameraLocked && (won || failed))) {
      return;
    }

    // Distance from the dragon to the spot beside the cursor cell on the side it faces, or
    // slightly offset when carrying.
    int dx = dragon.x - cursorX * 10;
    int dy = dragon.y - cursorY * 10 + dragon.height / 2;

    if (carryingBrick) {
      dx = dx - 5;
      if (pushDirection > 0) {
        dx += dragon.width - 3;
      }
    } else if (pushDirection > 0) {
      dx += dragon.width;
    } else {
      dx = dx - 14;
    }

    if (Math.abs(dx) > 0 || Math.abs(dy) > 0) {
      // Moves a quarter of the remaining distance per frame. For example, dx 20 moves 5 px, then
      // 4, then 3. Because of the shift, a positive remainder under 4 is not closed.
      dragon.move(-(dx >> 2), -(dy >> 2));
    }

    // One second after the last move is used, the cursor jumps to the start brick and the dragon
    // walks there. Once its step has shrunk to zero, it faces away from the marker's direction and
    // the countdown ends.
    if (countdownActive && System.currentTimeMillis() - shotStartTime > 1000L) {
      cursorX = startX;
      cursorY = startY;
      if (startX * 10 > dragon.x) {
        setPushDirection(1);
      } else {
        setPushDirection(-1);
      }
      if (Math.abs(dx >> 2) + Math.abs(dy >> 2) == 0) {
        if (!startFacingRight) {
          setPushDirection(1);
        } else {
          setPushDirection(-1);
        }
        countdownActive = false;
      }
    } else if (countdownActive) {
      return;
    }

    if (carryingBrick && selectedBrick != -1) {
      int extraOffsetY = 0;
      // Types 10 and 11 ride half a dragon height lower.
      if (bricks[selectedBrick].type == 10 || bricks[selectedBrick].type == 11) {
        extraOffsetY = dragon.height / 2;
      }

      if (pushDirection < 0) {
        if (bricks[selectedBrick].type > 6) {
          bricks[selectedBrick].flipMode = 2; // LEFT
          bricks[selectedBrick].setPosition(dragon.x - bricks[selectedBrick].width + 6,
              dragon.y + extraOffsetY);
        } else {
          bricks[selectedBrick].setPosition(dragon.x, dragon.y);
        }
      } else {
        if (bricks[selectedBrick].type > 6) {
          bricks[selectedBrick].flipMode = 0;
        }
        bricks[selectedBrick].setPosition(dragon.x + dragon.width - 6, dragon.y + extraOffsetY);
      }
    }
  }

  private void updateBricks() {
    updateDragon();
    for (int i = 0; i < bricks.length; i++) {
      if (bricks[i] != null) {
        // Each brick advances with the camera window (128x130 px), the measured frame time and the
        // nominal 50 ms frame.
        bricks[i].advance(cameraX, cameraY, 128, 130, frameTime, 50L);
      }
    }
  }

  /**
   * Reads the stored record and sets level from the text before the first ';'. It returns false
   * when there is no record or no delimiter; the store must be opened by the caller.
   */
  private static boolean readSavedLevel() {
    String storeContent = TextRenderer.loadRecord();
    if (storeContent != null) {
      int delimiterIndex = storeContent.indexOf(";");
      if (delimiterIndex == -1) {
        return false;
      }
      String savedLevelStr = storeContent.substring(0, delimiterIndex);
      level = Integer.parseInt(savedLevelStr);
      return true;
    }
    return false;
  }

  /**
   * Chooses the starting level (saved, first, or the demo's), leaves the menu and asks for the
   * map. The run thread then loads it, because level - 1 plus the transition's increment gives the
   * chosen level back.
   */
  public void startGame(boolean loadSaved) {
    demoStep = 0;
    messageShown = false;

    if (loadSaved) {
      TextRenderer.openStore("JADNMQ");
      readSavedLevel();
      TextRenderer.closeStore();
    } else {
      level = 1;
    }

    if (demoMode) {
      level = startLevel;
    }

    loading = false;
    inMenu = false;
    showMap = true;
    loading = false;
    bonusCount = 0;

    if (level == 1) {
      mapX = mapLocations[0][0];
      mapY = mapLocations[0][1];
    }

    JAmain.Systemgc();
    --level;
    transition = 1;
  }

  /**
   * Draws the frames, timer, move count, bonus count and corner icons in play-area coordinates. It
   * also queues the hint shown when no moves remain.
   */
  private void drawHud(Graphics g) {
    if (hudHidden) {
      return;
    }

    TextRenderer.setFont(0);
    g.setClip(0, 0, 128, 128);
    g.drawImage(upFrame, 64 - upFrame.getWidth() / 2, 0, 20);
    g.drawImage(downFrame, 0, 128 - downFrame.getHeight(), 20);

    // Only the width of this four-glyph string is used, to centre the timer and its icon.
    String timerText = "@000";
    int x = 64 - TextRenderer.textWidth(timerText) / 2;
    int y = 2;

    // Above 15 seconds the timer is always drawn. At 15 or less it is drawn for 500 ms, hidden
    // until 1000 ms, and then the cycle restarts.
    if (System.currentTimeMillis() - timerBlinkTime < 500L || secondsLeft > 15) {
      String formattedTime = padLeft(String.valueOf(secondsLeft), 3);
      TextRenderer.drawText(g, formattedTime, x + TextRenderer.charWidth('@'), y);
    } else if (System.currentTimeMillis() - timerBlinkTime <= 1000L) {
    } else {
      timerBlinkTime = System.currentTimeMillis();
    }

    TextRenderer.drawText(g, "@", x, y);
    String movesText = padLeft(String.valueOf(movesLeft), 2);
    String movesDisplay = "#" + movesText;
    x = 64 - TextRenderer.textWidth(movesDisplay) / 2;
    y = 128 - TextRenderer.lineHeight() - 2;
    TextRenderer.drawText(g, movesDisplay, x, y);

    String iconText = "-";
    // The info icon is shown steadily for a selected type already seen. For an unseen type it
    // flickers with bit 2 of the clock.
    if (selectedBrick != -1 && !brickSeen[bricks[selectedBrick].type - 1]
        && (System.currentTimeMillis() & 4L) == 0L) {
      iconText = "]";
    } else if (selectedBrick != -1 && brickSeen[bricks[selectedBrick].type - 1]) {
      iconText = "]";
    }

    TextRenderer.drawText(g, iconText, 2, 128 - TextRenderer.lineHeight() - 2);

    TextRenderer.drawText(g, "[", 128 - TextRenderer.charWidth('[') - 2,
        128 - TextRenderer.lineHeight() - 2);

    String bonusText = "'" + padLeft(String.valueOf(bonusCount), 2);
    TextRenderer.drawText(g, bonusText, 2, 2);

    // Display hints when necessary
    if (movesLeft == 0 && !simulating && !hintShown) {
      if (startFlag.visible) {
        messageText = "OK!!!|Now Press '1' Key To Push The Brick|GOOD LUCK!";
      } else {
        messageText = "WELL DONE!!!|Now You MUST Find the RIGHT Brick to Push, than press '1' Key To Push The Brick|GOOD LUCK!";
      }
      hintShown = true;
    }

    drawStatus(g);
  }


  /**
   * The status line is shown centred by drawStatus for two seconds from now.
   */
  private static void showStatus(String message) {
    statusText = message;
    statusStartTime = System.currentTimeMillis();
  }

  private static void drawStatus(Graphics g) {
    // A start time of -1 means no status; the line is never drawn on the win or fail screen.
    if (statusStartTime != -1L && !failed && !won) {
      if (System.currentTimeMillis() - statusStartTime < 2000L) {
        TextRenderer.setFont(0);
        int textWidth = TextRenderer.textWidth(statusText);
        int lineHeight = TextRenderer.lineHeight();
        TextRenderer.drawText(g, statusText, 64 - textWidth / 2, 64 - lineHeight / 2);
      } else {
        statusText = "";
        statusStartTime = -1L;
      }
    }
  }

  /**
   * Starts the ball 20 px right of the brick, or 10 px left of it when going left, 5 px below its
   * top. It runs until it leaves the board horizontally.
   */
  public static void launchBall(int brickX, int brickY, int direction) {
    int initialX = 20;
    if (direction < 0) {
      initialX = -10;
    }
    ballActive = true;
    ballX = brickX + initialX;
    ballY = brickY + 5;
    ballDir = direction;
    ballLimitX = boardGrid.cols * 10;
    ballHit = false;
  }

  /**
   * Draws per-frame overlays in board pixels (paint has translated by the camera). It also moves
   * the ball and checks for bricks it hits, detects that a simulation has run out of motion, and
   * advances the blink timers.
   */
  private void drawWorld(Graphics g) {
    if (transition != 0) {
      return;
    }

    int whiteValue = 0xFFFFFF;
    g.setColor(whiteValue);

    // Draw special effects for bricks of type 7 or 8
    for (int i = 0; i < bricks.length; i++) {
      // Bricks of types 7 and 8 from frame 16 on, while unfinished, show three nested arcs growing
      // with the frame. Type 7 uses the quarter from 0 to 90 degrees and type 8 the quarter from
      // 90 to 180.
      if ((bricks[i].type == 7 || bricks[i].type == 8) && bricks[i].frame >= 16 && !bricks[i].finished) {
        int ovalWidth = bricks[i].width + bricks[i].frame * 2;
        int ovalHeight = bricks[i].height * 2 + bricks[i].frame * 2;
        int xPos, yPos;

        if (bricks[i].type == 7) {
          xPos = bricks[i].x + bricks[i].width / 2 - ovalWidth / 2;
          yPos = bricks[i].y - ovalHeight / 2 + 5;

          g.drawArc(xPos, yPos, ovalWidth, ovalHeight, 0, 90);
          g.drawArc(bricks[i].x + bricks[i].width / 2 - ovalWidth / 4,
              bricks[i].y - ovalHeight / 4 + 5, ovalWidth / 2, ovalHeight / 2, 0, 90);
          g.drawArc(bricks[i].x + bricks[i].width / 2 - ovalWidth / 8,
              bricks[i].y - ovalHeight / 8 + 5, ovalWidth / 4, ovalHeight / 4, 0, 90);
        } else {
          xPos = bricks[i].x + bricks[i].width / 2 - ovalWidth / 2;
          yPos = bricks[i].y - ovalHeight / 2 + 5;

          g.drawArc(xPos, yPos, ovalWidth, ovalHeight, 90, 90);
          g.drawArc(bricks[i].x + bricks[i].width / 2 - ovalWidth / 4,
              bricks[i].y - ovalHeight / 4 + 5, ovalWidth / 2, ovalHeight / 2, 90, 90);
          g.drawArc(bricks[i].x + bricks[i].width / 2 - ovalWidth / 8,
              bricks[i].y - ovalHeight / 8 + 5, ovalWidth / 4, ovalHeight / 4, 90, 90);
        }
      }
    }

    int highlightOffsetX = 0;
    int highlightOffsetY = 0;

    // Draw highlight effects for selected bricks
    if (selectedBrick != -1 && !carryingBrick) {
      if (bricks[selectedBrick].type < 7) {
        if (pushDirection < 0 && blinkFrame > 0) {
          highlightOffsetX = 1;
          highlightOffsetY = -whiteFrameW + 6;
        }

        g.setClip(cursorX * 10 + 10 - 6 + highlightOffsetY,
            cursorY * 10 + 10 - whiteImage.getHeight(),
            whiteFrameW, whiteFrameH);

        g.drawImage(whiteImage,
            cursorX * 10 + 10 - 6 - (blinkFrame + highlightOffsetX) * whiteFrameW + highlightOffsetY,
            cursorY * 10 + 10 - whiteImage.getHeight(),
            Graphics.LEFT | Graphics.TOP);
      } else {
        long timeSinceLastBlink = System.currentTimeMillis() - lastBlinkTime;
        // Selected bricks above type 6 are flagged as waiting only on the blink renewal frame.
        if (timeSinceLastBlink > 300L) {
          bricks[selectedBrick].waiting = true;
        }
      }
    }

    // Draw the drop marker and the targets of a TNT brick
    if (selectedBrick != -1) {
      int sparkX = cursorX * 10;
      int sparkY = cursorY * 10;
      int groundY = sparkY + moveOffset * 10;
      int sparkCount = 1;  // Marker width in cells

      // The drop marker is one cell wide, two for types above 9, and three for types 7 and 8, and
      // extends in the facing direction.
      if (bricks[selectedBrick].type > 9) {
        sparkCount = 2;
      } else if (bricks[selectedBrick].type == 7 || bricks[selectedBrick].type == 8) {
        sparkCount = 3;
      }

      // The marker is drawn on the drop row only for a valid spot, and only on the blink renewal
      // frame, so it flashes about every 300 ms.
      if (moveOffset != -1 && carryingBrick &&
          System.currentTimeMillis() - lastBlinkTime > 300L) {
        for (int i = 0; i < sparkCount; i++) {
          g.fillRect(sparkX + i * 10 * pushDirection, groundY + 5, 10, 5);
        }
      }

      g.setColor(0xFF0000);

      int displayBrickIndex = selectedBrick;
      int displayCursorX = cursorX;
      int displayCursorY = cursorY + moveOffset;
      int displayPushDirection = pushDirection;

      // Use the brick's own place when it is not carried
      if (!carryingBrick) {
        displayCursorX = bricks[displayBrickIndex].col;
        displayCursorY = bricks[displayBrickIndex].row;
        displayPushDirection = bricks[displayBrickIndex].flipped ? -1 : 1;
      }

      // Mark the three bricks a TNT brick will push
      if (!(moveOffset == -1 && carryingBrick) &&
          (bricks[displayBrickIndex].type == 7 || bricks[displayBrickIndex].type == 8) &&
          bricks[displayBrickIndex].visible) {

        int highlightStartX = 0;
        int highlightEndX = 0;
        int highlightStartY = 0;
        int highlightEndY = 0;

        if (blinkFrame == 1) {
          highlightStartX = 0;
          highlightEndX = -whiteFrameW + 6;
          highlightEndY = -blinkFrame * whiteFrameW;
          highlightStartY = -(blinkFrame + 1) * whiteFrameW;
        }

        // Reverse horizontal offsets if direction is negative
        if (displayPushDirection < 0 &&
            (bricks[displayBrickIndex].type == 8 || bricks[displayBrickIndex].type == 7)) {
          highlightStartX = highlightEndX;
          highlightEndX = 0;

          int temp = highlightEndY;
          highlightEndY = highlightStartY;
          highlightStartY = temp;
        }
        g.setClip((displayCursorX + displayPushDirection * 3) * 10 + 10 - 6 + highlightStartX,
            displayCursorY * 10 + 10 - whiteImage.getHeight(),
            whiteFrameW, whiteFrameH);
        g.drawImage(whiteImage,
            (displayCursorX + displayPushDirection * 3) * 10 + 10 - 6 + highlightEndY + highlightStartX,
            displayCursorY * 10 + 10 - whiteImage.getHeight(),
            Graphics.LEFT | Graphics.TOP);

        g.setClip((displayCursorX + displayPushDirection * 1) * 10 + 10 - 6 + highlightEndX,
            (displayCursorY - 3) * 10 + 10 - whiteImage.getHeight(),
            whiteFrameW, whiteFrameH);
        g.drawImage(whiteImage,
            (displayCursorX + displayPushDirection * 1) * 10 + 10 - 6 + highlightStartY + highlightEndX,
            (displayCursorY - 3) * 10 + 10 - whiteImage.getHeight(),
            Graphics.LEFT | Graphics.TOP);

        g.setClip((displayCursorX + displayPushDirection * 2) * 10 + 10 - 6 + highlightStartX,
            (displayCursorY - 3) * 10 + 10 - whiteImage.getHeight(),
            whiteFrameW, whiteFrameH);
        g.drawImage(whiteImage,
            (displayCursorX + displayPushDirection * 2) * 10 + 10 - 6 + highlightEndY + highlightStartX,
            (displayCursorY - 3) * 10 + 10 - whiteImage.getHeight(),
            Graphics.LEFT | Graphics.TOP);
      }
      g.setColor(whiteValue);
    }

    // Dotted trajectories of springs and springboards
    if (selectedBrick != -1 && (moveOffset != -1 || !carryingBrick) &&
        bricks[selectedBrick].type > 8 && bricks[selectedBrick].type < 12) {

      if (blinkOn) {
        g.setColor(0xFF0000);
      } else {
        g.setColor(0x000000);
      }

      int brickIndex = selectedBrick;
      int gridX = cursorX;
      int gridY = cursorY + moveOffset;
      int normalizedDirection = pushDirection;

      if (!carryingBrick) {
        gridX = bricks[selectedBrick].col;
        gridY = bricks[selectedBrick].row;
        // A resting springboard takes its side from its type: 11 faces left, 10 faces right.
        normalizedDirection = (bricks[selectedBrick].type == 11) ? -1 : 1;
      }

      if (bricks[brickIndex].type == 9 && bricks[brickIndex].visible) {
        int sparkOffsetX = 0;
        int sparkOffsetY = 0;

        for (int i = 0; i < Brick.SHIFT_TABLE[0].length; i++) {
          sparkOffsetX += Brick.SHIFT_TABLE[0][i];
          sparkOffsetY += Brick.SHIFT_TABLE[1][i];

          if (i > 1 && ((System.currentTimeMillis() % 2L == 0L && (i & 1) > 0) ||
              (System.currentTimeMillis() % 2L != 0L && (i & 1) == 0))) {
            g.fillRect(gridX * 10 + sparkOffsetX * pushDirection + 5 + 1,
                gridY * 10 - bricks[brickIndex].height + 10 + sparkOffsetY, 2, 2);
          }
        }
      }

      if ((bricks[brickIndex].type == 10 || bricks[brickIndex].type == 11) &&
          bricks[brickIndex].visible) {
        int sparkOffsetX = 0;
        int sparkOffsetY = 0;

        for (int i = 0; i < Brick.ROTATE_TABLE[0].length; i++) {
          sparkOffsetX += Brick.ROTATE_TABLE[0][i];
          sparkOffsetY += Brick.ROTATE_TABLE[1][i];

          if (i > 1 && ((System.currentTimeMillis() % 2L == 0L && (i & 1) > 0) ||
              (System.currentTimeMillis() % 2L != 0L && (i & 1) == 0))) {
            g.fillRect(gridX * 10 + (sparkOffsetX + 10) * normalizedDirection + 10,
                gridY * 10 - bricks[brickIndex].height + 10 + sparkOffsetY, 2, 2);
          }
        }
      }
      g.setColor(whiteValue);
    }

    // Ball logic
    if (ballActive) {
      int ballOutlineColor = 0x000000;
      g.setColor(ballOutlineColor);
      g.fillArc(ballX - 1, ballY - 1, 10, 10, 0, 360);
      g.setColor(0x777777);
      g.fillArc(ballX, ballY, 8, 8, 0, 360);
      g.setColor(whiteValue);
      g.fillArc(ballX + 2, ballY + 1, 2, 2, 0, 360);

      // The ball moves 6 px per frame.
      ballX += 6 * ballDir;

      // While the ball has hit nothing and does not cover the screen centre, the cursor follows
      // it, so a camera that follows the cursor keeps it in view.
      if (ballActive && !ballHit && !TextRenderer.rectsIntersect(
          ballX, ballY, 10, 10,
          cameraX + 64, cameraY + 64, 1, 1)) {
        cursorX = ballX / 10;
        cursorY = ballY / 10;
      }

      if (ballX > ballLimitX || ballX < 0) {
        ballActive = false;
      }

      // After a hit the ball rises 4 px per frame until it leaves the board horizontally, which
      // never happens on a straight rise.
      if (ballHit) {
        ballY -= 4;
      } else {
        for (int i = 0; i < bricks.length; i++) {
          if (bricks[i].type < 7 && !bricks[i].landed) {
            int horizontalDist = Math.abs(ballX - bricks[i].x);
            int verticalDist = Math.abs(ballY - bricks[i].y);

            // A hit is a standing brick of type below 7 within 8 px horizontally and 3 px
            // vertically of the ball. It is toppled in the ball's direction, and only the first
            // such brick counts.
            if (horizontalDist <= 8 && verticalDist <= 3) {
              ballHit = true;

              if (ballDir > 0) {
                bricks[i].tick(false);
              } else {
                bricks[i].tick(true);
              }
              break;
            }
          }
        }
      }
    }

    // Fire effect management
    if (dragonState == 4) {
      fireActor.visible = true;
    } else {
      fireActor.visible = false;
    }

    if (fireActor.visible) {
      int fireX = dragon.width;

      if (pushDirection < 0) {
        fireX = -fireActor.width;
        fireActor.flipMode = 2;
      } else {
        fireActor.flipMode = 0;
      }

      fireActor.setPosition(dragon.x + fireX, dragon.y + dragon.height / 2 - fireActor.height / 2);

      // The flame advances only on frames where the dragon's frame timer has just reset, which
      // keeps the two animations in step.
      if (dragonFrameTimer == 0) {
        fireActor.nextFrame();
      }
      fireActor.paint(g);
    }

    // Bouncing marker above the selected brick
    if (!carryingBrick && !simulating && !failed && selectedBrick != -1) {
      g.setClip(cursorX * 10, cursorY * 10 - 10 - 5 + fireOffsets[fireFrame],
          whiteImage.getWidth() / 5, whiteImage.getHeight());
      g.drawImage(whiteImage, cursorX * 10 - 4 * whiteImage.getWidth() / 5,
          cursorY * 10 - 10 - 5 + fireOffsets[fireFrame], 20);

      fireFrame++;
      if (fireFrame >= fireOffsets.length) {
        fireFrame = 0;
      }
    }

    // The level fails once nothing is moving any more
    int activeBricksCount = 0;

    // During a simulation with no ball in flight, the first brick still counted as active ends the
    // search. Finding none fails the level with reason 3. Outside a simulation the count is forced
    // to 1, so this check never fails the level.
    if (simulating && !ballActive) {
      for (int i = 0; i < bricks.length; i++) {
        if (bricks[i].landed && !bricks[i].pushed && ((bricks[i].frame < 6 || bricks[i].frame == 12) &&
            bricks[i].type != 3 || bricks[i].type == 3 && !bricks[i].finished) || bricks[i].unsupported ||
            !bricks[i].finished && bricks[i].done && bricks[i].landed && bricks[i].type > 6) {
          activeBricksCount++;
          break;
        }
      }
    } else {
      activeBricksCount = 1;
    }

    if (activeBricksCount == 0 && !won) {
      failLevel(3);
    }
    // Both blink effects trigger on the same renewal frame; the timestamp is updated last so the
    // first check still sees the old time.
    if (System.currentTimeMillis() - lastBlinkTime > 300L) {
      blinkFrame ^= 1;
    }
    if (System.currentTimeMillis() - lastBlinkTime > 300L) {
      lastBlinkTime = System.currentTimeMillis();
    }
    blinkOn = !blinkOn;
  }

  /**
   * Only the first failure counts. It stores the reason and centres the cursor on the board,
   * unless no board is loaded.
   */
  public static void failLevel(int reason) {
    if (failed) {
      return;
    }
    failed = true;
    if (boardGrid == null) {
      return;
    }
    cursorX = boardGrid.cols / 2;
    cursorY = boardGrid.rows / 2;
    failReason = reason;
  }

  /**
   * One frame of the whole game. It shows the menu, loading bar, map or end image when they apply;
   * otherwise it updates input, cursor, dragon and bricks, moves the camera and draws board,
   * overlays, HUD and messages. Each path translates back before returning.
   */
  public void paint(Graphics g) {
    if (paused) {
      return;
    }
    if (restartRequested) {
      returnToMenu();
    } else {
      activeGraphics = g;
      if (!paused) {
        // One-shot presses are taken once per frame, before any screen is chosen, so they are
        // consumed even by the menu.
        int inputKeys = takeKeysPressed();

        // Draw the gradient if not in menu or showing the end
        if (!inMenu && skipLevelArt && !endSequence) {
          int gradientR = (gradientTop[(level - 1) / 15] & 16711680) >> 16;
          int gradientG = (gradientTop[(level - 1) / 15] & 65280) >> 8;
          int gradientB = gradientTop[(level - 1) / 15] & 255;
          int gradientBR = (gradientBottom[(level - 1) / 15] & 16711680) >> 16;
          int gradientBG = (gradientBottom[(level - 1) / 15] & 65280) >> 8;
          int gradientBB = gradientBottom[(level - 1) / 15] & 255;

          int dr = (gradientBR - gradientR << 10) / gradientSteps;
          int dg = (gradientBG - gradientG << 10) / gradientSteps;
          int db = (gradientBB - gradientB << 10) / gradientSteps;
          int stepHeight = (128 << 10) / gradientSteps;

          activeGraphics.translate(offsetX, offsetY);
          activeGraphics.setClip(0, 0, 128, 128);
          int y = 0;

          for (int i = gradientSteps; i >= 0; --i) {
            int intR = gradientR + (i * dr >> 10);
            int intG = gradientG + (i * dg >> 10);
            int intB = gradientB + (i * db >> 10);

            int intColor = (intR << 16) | (intG << 8) | intB;
            activeGraphics.setColor(intColor);
            activeGraphics.fillRect(0, y, 128, stepHeight >> 10);
            y += stepHeight >> 10;
          }

          if (y < 128) {
            activeGraphics.fillRect(0, y, 128, 128 - y);
          }
          activeGraphics.translate(-offsetX, -offsetY);
        }

        // Drawing the menu
        if (inMenu) {
          g.setColor(0);
          g.fillRect(0, 0, getWidth(), getHeight());

          if (menuScreen == null) {
            menuScreen = new MenuScreen(this, imagePath, dataPath, "int.png", null);
          }

          menuScreen.paint(g, 128, 128);
          menuScreen.handleKey(inputKeys);
          return;
        }

        g.translate(offsetX, offsetY);
        g.setClip(0, 0, 128, 128);

        // Drawing loading screen
        if (loading) {
          int barWidth = 0;

          g.setColor(0);
          g.fillRect(0, 0, getWidth(), getHeight());
          TextRenderer.setFont(1);

          // Scales progress to the 124 px bar; for example, 65 percent gives 80 px.
          barWidth = loadProgress * 124 / 100;

          String loadingLabel = "Location " + ((level - 1) / 15 + 1)
              + " - Puzzle " + ((level - 1) % 15 + 1);

          g.setColor(8947848);
          g.fillRect(3, 59, 124, 12);
          TextRenderer.drawText(g, loadingLabel, 64 - TextRenderer.textWidth(loadingLabel) / 2, 59 - TextRenderer.lineHeight() - 2);
          g.setColor(16737792);
          g.fillRect(2, 58, barWidth, 12);
          g.translate(-offsetX, -offsetY);
          return;
        }

        // Drawing the map
        if (showMap) {
          int mapPosX = 0;
          int mapPosY = 0;

          mapTarget = (level - 1) / 15;
          g.setColor(52479);
          g.fillRect(0, 0, getWidth(), getHeight());

          if (mapImage == null) {
            mapImage = PakImageLoader.getOrLoadImage(
                imagePath + "map.png", JAmain.cacheit);
            mapIcon = PakImageLoader.getOrLoadImage(
                imagePath + "mapicon.png", JAmain.cacheit);
            computeMapPath = true;
          }
          g.drawImage(mapImage, 64 - mapImage.getWidth() / 2, 64 - mapImage.getHeight() / 2, 20);

          if (computeMapPath) {
            mapDx = mapLocations[mapTarget][0] - mapX;
            mapDy = mapLocations[mapTarget][1] - mapY;

            // A zero component is made 1, so the division below never divides by zero when the
            // icon already stands on the target.
            if (mapDx == 0) {
              mapDx = 1;
            }
            if (mapDy == 0) {
              mapDy = 1;
            }

            // The longer axis moves exactly 1 px per step and the shorter one a fraction. From
            // (23, 87) to (31, 65), dy is -22 and dx is 8, so mapDx = 8192 / 22 = 372 (about 0.36
            // px per step) and mapDy = -1024.
            if (Math.abs(mapDx) > Math.abs(mapDy)) {
              mapDy = (mapDy << 10) / Math.abs(mapDx);
              mapDx = 1024;
              if (mapLocations[mapTarget][0] < mapX) {
                mapDx *= -1;
              }
            } else {
              mapDx = (mapDx << 10) / Math.abs(mapDy);
              mapDy = 1024;
              if (mapLocations[mapTarget][1] < mapY) {
                mapDy *= -1;
              }
            }
            computeMapPath = false;
          }

          mapPosX = mapX + (mapDx * mapStep >> 10);
          mapPosY = mapY + (mapDy * mapStep >> 10);

          if (!mapArrived) {
            mapStep++;
          }

          // Check if icon reached target location
          if (Math.abs(mapPosX - mapLocations[mapTarget][0]) < 5 && Math.abs(mapPosY - mapLocations[mapTarget][1]) < 5 && !mapArrived) {
            mapArrived = true;
            mapArrivalTime = System.currentTimeMillis();
            mapX = mapPosX;
            mapY = mapPosY;
            mapStep = 0;
            mapTarget++;
            mapTarget &= 3;
          }

          // Draw map icon depending on arrival status
          if (!mapArrived || (mapArrived && (System.currentTimeMillis() & 8L) > 0L)) {
            g.drawImage(mapIcon, mapPosX - mapIcon.getWidth() / 2, mapPosY - mapIcon.getHeight() / 2, 20);
          }

          if (mapArrived && System.currentTimeMillis() - mapArrivalTime > 4000L) {
            mapIcon = null;
            mapImage = null;
            showMap = false;
            mapArrived = false;
          }
          g.translate(-offsetX, -offsetY);
          return;
        }

        // Handle end game sequence
        if (endSequence) {
          g.setColor(52479);
          g.fillRect(0, 0, 128, 128);

          // On its first frame the end screen drops the level's board, cache and dragon before
          // loading the end image, and does so only once.
          if (endImage == null) {
            boardGrid = null;
            overlayGrid = null;
            levelData = null;
            PakImageLoader.clearCache();
            dragon = null;
            JAmain.Systemgc();
            endImage = PakImageLoader.getOrLoadImage(
                imagePath + "end.png", JAmain.cacheit);
          }

          g.drawImage(endImage, 0, 0, 20);

          if ((inputKeys & FLAG_FIRE) != 0) {
            endSequence = false;
            endImage = null;
            returnToMenu();
          }
          g.setClip(0, 0, 128, 128);
          g.translate(-offsetX, -offsetY);
          return;
        }

        // loadLevel drops the dragon before it sets loading, so a paint in between has no level.
        if (dragon == null) {
          g.translate(-offsetX, -offsetY);
          return;
        }

        // Handle screen shake effect
        int shakeOffsetX = 0;
        int shakeOffsetY = 0;

        if (shakeTime > 0L) {
          shakeOffsetX = (Math.abs(random.nextInt()) % 10 - 5) * (int) shakeTime / 30;
          shakeOffsetY = (Math.abs(random.nextInt()) % 10 - 5) * (int) shakeTime / 30;
          g.translate(shakeOffsetX, shakeOffsetY);

          if (g != activeGraphics) {
            activeGraphics.translate(shakeOffsetX, shakeOffsetY);
          }
        }

        handleInput(inputKeys);

        // After the demo ends, the frame stops here; the screen translation is not undone on this
        // path.
        if (demoStep >= demoScript.length - 1) {
          return;
        }

        updateCursor();
        updateBricks();

        int cameraCenterX = 64 - (dragon.width >> 1);
        int cameraCenterY = 65 - (dragon.height >> 1);

        // Outside a simulation the camera centres on the dragon. During one it moves a quarter of
        // the way toward the cursor each frame.
        if (!simulating) {
          cameraX = dragon.x - cameraCenterX;
          cameraY = dragon.y - cameraCenterY;
        } else {
          int simCameraX = (cursorX * 10 - 64 - 5 - cameraX) / 4;
          int simCameraY = (cursorY * 10 - 65 - 5 - cameraY) / 4;
          cameraX += simCameraX;
          cameraY += simCameraY;
        }

        // Clamped so the view stays on the board: a board 30 cells wide (300 px) allows cameraX up
        // to 172. A board smaller than the view ends up at 0 because the lower clamps run last.
        if (cameraX + 128 > boardWidth * 10) {
          cameraX = boardWidth * 10 - 128;
        }
        if (cameraY + 130 > boardHeight * 10) {
          cameraY = boardHeight * 10 - 130;
        }
        if (cameraX < 0) {
          cameraX = 0;
        }
        if (cameraY < 0) {
          cameraY = 0;
        }

        if (levelBackground == null && !skipLevelArt) {
          levelBackground = PakImageLoader.getOrLoadImage(
              imagePath + levelFiles[(level - 1) / 15][1], false);
        }
        if (levelBackground != null && !skipLevelArt) {
          // Drawing the background image with the camera position
          int backgroundX = (levelBackground.getWidth() - 128) * cameraX / 152;
          int backgroundY = (levelBackground.getHeight() - 128) * cameraY / 152;

          activeGraphics.setClip(0, 0, getWidth(), getHeight());
          activeGraphics.drawImage(levelBackground, -backgroundX, -backgroundY, 20);
        } else if (skipLevelArt) {
          levelBackground = null;
        }

        // The sprite layer is painted in screen space using the camera offset. drawWorld then runs
        // translated by the negative camera, so it can use board pixels.
        spriteList.setOffset(cameraX, cameraY, 130, 130);
        activeGraphics.translate(boardOffsetX, boardOffsetY);
        activeGraphics.setClip(0, 0, 130, 130);
        spriteList.paint(activeGraphics);
        activeGraphics.setClip(0, 0, getWidth(), getHeight());
        activeGraphics.translate(-cameraX, -cameraY);
        drawWorld(activeGraphics);
        activeGraphics.translate(cameraX, cameraY);
        activeGraphics.translate(-boardOffsetX, -boardOffsetY);

        if (shakeTime > 0L) {
          g.translate(-shakeOffsetX, -shakeOffsetY);

          if (g != activeGraphics) {
            activeGraphics.translate(-shakeOffsetX, -shakeOffsetY);
          }
          --shakeTime;
        }

        drawHud(g);
        g.setStrokeStyle(Graphics.SOLID);

        // Once the flame has finished, the win or fail screen runs. The failure text is composed
        // from failReason, and each sound plays only when the dragon first enters its state.
        if ((failed || won) && dragonState != 4) {
          String winText;
          int winX;
          int winY;
          winText = "";
          if (failed && failReason != -1) {
            messageText = "Ooooh Noooo!";
            if (failReason == 1) {
              messageText += "|Green brick must be the LAST to FALL";
            } else if (failReason == 2) {
              messageText += "|You've broken a brick";
            } else if (failReason == 3) {
              messageText += "|You MUST use ALL the bricks and ALL the objects";
            } else if (failReason == 4) {
              messageText += "|Sorry... TIME IS OUT!";
            }
            if (dragonState != 6) {
              soundPlayer.playWrong();
            }
            setDragonState(6);
          } else {
            if (won) {
              winText = "Yuppi Yeaaah!";
              if (dragonState != 5) {
                soundPlayer.playGood();
              }
              setDragonState(5);
            }
          }
          winX = 64 - TextRenderer.textWidth(winText) / 2;
          winY = 64 - TextRenderer.lineHeight() * 2;
          if (won) {
            TextRenderer.setFont(0);
            TextRenderer.drawText(g, winText, winX, winY);
          }
          // FIRE continues only after the message has been dismissed, which sets failReason to -1.
          // A failure reloads the same level and marks the next win as bonus-free. A win loads the
          // next level and earns a bonus with more than 15 seconds left.
          if ((inputKeys & FLAG_FIRE) != 0 && failReason == -1) {
            if (failed) {
              --level;
              transition = 1;
              failed = false;
              skipBonus = true;
              return;
            }
            transition = 1;
            won = false;
            if (secondsLeft > 15 && !skipBonus) {
              ++bonusCount;
            }
            skipBonus = false;
            return;
          }
        }

        g.setClip(0, 0, 128, 128);

        // With the info display open and no text, a legend panel lists every brick sprite's first
        // frame with its name, stacked and centred vertically.
        if (messageShown && messageText == "") {
          int brickHeightSum = 0;
          int highestBrickY = 0;
          for (int i = 0; i < brickImages.length; ++i) {
            brickHeightSum += brickImages[i].getHeight();
          }
          int panelY = 64 - (brickHeightSum / 2);
          g.setColor(8912896);
          g.fillRoundRect(0, panelY - 2, 128, brickHeightSum + 4, 10, 14);
          TextRenderer.setFont(1);
          int fontHeight = TextRenderer.lineHeight();
          highestBrickY = panelY;

          for (int i = 0; i < brickImages.length; ++i) {
            g.setClip(2, highestBrickY,
                brickImages[i].getWidth() / spriteFrames[i],
                brickImages[i].getHeight());
            g.drawImage(brickImages[i], 2, highestBrickY, 20);
            g.setClip(0, 0, 128, 128);

            int xOffset = (i < 6) ? -4 : 4;
            TextRenderer.drawText(g, brickDisplayNames[i],
                brickImages[i].getWidth() / spriteFrames[i] + xOffset,
                highestBrickY + brickImages[i].getHeight() / 2 - fontHeight / 2);

            highestBrickY += brickImages[i].getHeight();
          }
        } else if (messageText != "") {
          drawMessage(g, inputKeys);
        }

        // The demo label is shown for 500 ms of each cycle of about one second.
        if (demoMode && System.currentTimeMillis() - demoBlinkTime < 500L) {
          TextRenderer.setFont(0);
          TextRenderer.drawText(g, "DEMO MODE",
              64 - TextRenderer.textWidth("DEMO MODE") / 2, 64);
        } else if (System.currentTimeMillis() - demoBlinkTime > 1000L) {
          demoBlinkTime = System.currentTimeMillis();
        }
        g.translate(-offsetX, -offsetY);
      }
    }
  }

  /**
   * Paints synchronously, so the loading code sees each progress step on screen before it
   * continues.
   */
  public void repaintNow() {
    repaint();
    serviceRepaints();
  }

  /**
   * Game thread: about one repaint per 50 ms, the level countdown, and level changes or sound
   * set-up between frames. It exits when running is cleared.
   */
  public void run() {
    while (running) {
      if (!paused) {
        frameStart = System.currentTimeMillis();
        repaintNow();

        // Yields until at least 50 ms have passed since the frame started, giving about 20 frames
        // per second.
        while (System.currentTimeMillis() - frameStart < 50L) {
          Thread.yield();
        }

        if (!inMenu && !loading && !won) {
          frameTime = System.currentTimeMillis() - frameStart;
          // The tick interval is stretched by the frame time: a 50 ms frame gives one second per
          // tick, a 60 ms frame 1200 ms. The clock stops while any message or the info display is
          // open.
          if (System.currentTimeMillis() - lastCountdownTick >= frameTime * 1000L / 50L) {
            lastCountdownTick = System.currentTimeMillis();
            if (messageText == "" && !messageShown) {
              secondsLeft--;
            }
            if (secondsLeft < 0 && !won) {
              secondsLeft = 0;
              failLevel(4);
            }
          }
        }
        // Level changes run on this thread, so while changeLevel loads, frames come only from
        // loadLevel's own repaintNow calls and its map wait loop.
        if (transition != 0) {
          changeLevel(transition);
        } else if (loadSoundRequested) {
          createSoundPlayer();
          loadSoundRequested = false;
        }
      }
    }
    // After the loop, the large references are dropped before the MIDlet is told it is destroyed.
    bricks = null;
    boardGrid = null;
    overlayGrid = null;
    spriteList = null;
    activeGraphics = null;
    levelData = null;
    gameThread = null;
    levelBackground = null;
    brickImages = null;
    JAmain.Systemgc();
    app.notifyDestroyed();
  }

}
