package unnamed;

import IxbeTro.JAmain;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {
    private int returnMode; // menu mode to return to when leaving the options menu
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Set by finish and by the in-game Resume entry; while true, paint draws nothing, and load
     * clears it again.
     */
    public boolean done = false;
    /**
     * Shared by all instances; while non-null, paint draws it over a gradient and handleKey
     * forwards every key to it, and paint drops it once its own paint returns true.
     */
    public static ScrollingTextBox popup = null;
    /**
     * Passed as the last constructor argument to each ScrollingTextBox built for the Credits and
     * Help pages.
     */
    public static int textAreaHeight = 2048;
    public static Font menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Points at one of the shared static label arrays, so the label edits made in the options menu
     * change that shared array and persist across loads.
     */
    private String[] menuItems;
    // menu items
    private static final String[] mainMenuItems = {
            "Start",
            "Continue",
            "Options",
            "Quit",
            "Credits",
            "Help"
    };
    private static final String[] gameMenuItems = {
            "Resume",
            "Undo Move",
            "Restart",
            "Options",
            "Quit",
    };
    private static final String[] optionMenuItems = {
            "Back",
            "Sound ON",
            "Backgr. ON",
            "Camera ON",
    };
    private static final String[] storyText = {
            "--THE STORY--|" +
                    "The domino-topple mania has infected the world and the young dragon Gus O'Line has just signed up the big world Domino Quake championship tournament. " +
                    "You will help him out find the right solution to the puzzle and see the bricks falling down to the goal. " +
                    "There are few objects on the scene: springs, guns, dynamite and springboards. Use them! " +
                    "You will be surprised of the cool evolutions of the bricks! " +
                    "Every race takes place on the most evocative locations on earth, from the Rapa Nui Island to India, visiting the ruins of the ancient Aztecs and the gold sands of the Sphinx. " +
                    "A fall of fun is waiting for you!|" +
                    "--INSTRUCTIONS--|" +
                    "KeysPad or 4,6,8,2|    Move Left, Right, Up or Down|" +
                    "Key 1|    Drop a Brick|" +
                    "Key 3|    Use a Bonus Key|" +
                    "Key 5 or FIRE|    Catch or Release a Brick|" +
                    "Key 7|    Undo last move|" +
                    "Key 9|    Dynamic Camera ON-OFF|" +
                    "Left Soft Key or Star|    Show Help GUI|" +
                    "Right Soft Key or Pound|    Enter Option Menu|" +
                    "|Have Fun!!!|",
    };
    private static final String[] creditsText = {
            "DominoQUAKE - CREDITS||Executive Producer|    Marco Bellini||Game Design|    Paolo Ventura|    Marco Bellini||Programming|    Paolo Ventura||Graphics|    Luca Ferraro|    Anna Greco||Sound Design|    Paolo Ventura|    Marco Bellini|||Copyright 2006 Pixelforge||",
    };
    /**
     * Index into menuItems of the label shown in the centre; load resets it to 0.
     */
    private int selectedItem;
    private Image backgroundImage;
    private Image foregroundImage;
    private Image smokeImage;
    private Image arrowsImage;
    /**
     * 0 selects the main menu, 1 the in-game menu and 2 the options menu, both in load and in
     * handleKey.
     */
    private int menuMode;
    private static String basePath = "";
    private static String baseUri = "";

    private static Random random;
    private SoundPlayer sound;
    /**
     * Start time of the logo screen, or -1 once the logo has timed out and the menu may be drawn
     * and used.
     */
    public long introStart = -1;
    /**
     * Refreshed on input and on non-menu screens; on the main menu, 15000 ms without a refresh
     * makes paint leave in demo mode.
     */
    public long lastInputTime = 0;

    /**
     * A third of the smoke image width, so the strip is cut into frames of this width.
     */
    private static int smokeFrameWidth;

    /**
     * Runs 0 to 12 while a puff is shown and rests at 0 between puffs.
     */
    private static int smokeFrame = 0;
    /**
     * Pixel offsets of the two puffs, measured from the top-left of the centred background image.
     */
    private static final int[][] smokePositions = {
            {68, 47},
            {73, 45},
    };

    public Image studioLogo = null;
    /**
     * Horizontal pixel shift applied to both visible labels during a slide; 0 when idle.
     */
    public int menuOffset = 0;
    public long arrowAnimTime = 0;
    public boolean showSoundPrompt = true;
    /**
     * Fraction bits used by drawGradient's fixed-point steps; 8 means steps are kept in 1/256
     * units.
     */
    public int fixedPointBits = 8;
    /**
     * Paint frames left before the next puff; reloaded to 30 after each puff.
     */
    public long smokeCountdown = 0;
    /**
     * -1 while sliding to the next item, 1 while sliding to the previous one, 0 when idle;
     * handleKey ignores menu keys while it is non-zero.
     */
    public int scrollDirection = 0;
    public GameApp app = null;
    /**
     * Records a NO answer to the sound prompt until handleKey can apply it once.
     */
    private static boolean muteRequested = false;

    /**
     * Nulls every image first, because load only fetches the arrows and smoke strips when they are
     * null; then it starts the logo timer so paint shows the logo before the menu.
     */
    private MenuScreen(String basePath, String baseUri, String backgroundFile, String foregroundFile, int mode, int returnMode) {
        backgroundImage = foregroundImage = smokeImage = arrowsImage = null;
        studioLogo = null;
        load(basePath, baseUri, backgroundFile, foregroundFile, mode, returnMode);
        introStart = System.currentTimeMillis();
    }

    /**
     * Opens the main menu (mode 0) with no mode to return to.
     */
    public MenuScreen(GameApp app, String basePath, String baseUri, String backgroundFile, String foregroundFile) {
        this(basePath, baseUri, backgroundFile, foregroundFile, 0, -1);
        this.app = app;
    }

    /**
     * Reloads the main menu with new art; the arrows and smoke images are kept because they are
     * already loaded.
     */
    public final void setImages(String backgroundFile, String foregroundFile) {
        load(basePath, baseUri, backgroundFile, foregroundFile, 0, -1);
    }

    /**
     * Switches to the in-game menu; the null file names keep the current background and
     * foreground.
     */
    public final void showInGameMenu() {
        load(basePath, baseUri, null, null, 1, -1);
    }

    /**
     * Sets the mode and paths, loads any named images, picks the label array for the mode and
     * resets the selection and idle timer; the same call is used for the first setup and for every
     * menu switch.
     */
    private void load(String basePath, String baseUri, String backgroundFile, String foregroundFile, int mode, int returnMode) {
        menuMode = mode;
        this.basePath = basePath;
        this.baseUri = baseUri;
        this.returnMode = returnMode;

        // A null or empty name leaves the previously loaded image in place, which is how the
        // options and in-game menus reuse the current art.
        if (backgroundFile != "" && backgroundFile != null)
            backgroundImage = PakImageLoader.getOrLoadImage(basePath + backgroundFile, JAmain.cacheit);
        if (foregroundFile != "" && foregroundFile != null)
            foregroundImage = PakImageLoader.getOrLoadImage(basePath + foregroundFile, JAmain.cacheit);
        if (arrowsImage == null) {
            arrowsImage = PakImageLoader.getOrLoadImage(basePath + "arrows.png", JAmain.cacheit);
        }
        if (smokeImage == null) {
            smokeImage = PakImageLoader.getOrLoadImage(basePath + "smoke.png", JAmain.cacheit);
            // The smoke strip holds three frames side by side, so each frame is one third of its
            // width.
            smokeFrameWidth = smokeImage.getWidth() / 3;
            smokeFrame = 0;
        }

        switch (menuMode) {
            case 0:
                menuItems = mainMenuItems; // main menu
                break;
            case 1:
                menuItems = gameMenuItems; // in-game menu
                break;
            case 2:
                menuItems = optionMenuItems; // options menu
                // The label reads ON only when a sound player has been picked up and both music
                // and effects are on; otherwise it reads OFF.
                if (sound != null && SoundPlayer.soundOn && SoundPlayer.effectsOn)
                    optionMenuItems[1] = "Sound ON";
                else
                    optionMenuItems[1] = "Sound OFF";
                break;
        }
        selectedItem = 0;
        // create Random object on the very first run
        if (random == null) {
            random = new Random();
            random.setSeed(System.currentTimeMillis());
        }
        // Clearing done lets paint draw again after a previous finish or resume.
        done = false;
        JAmain.Systemgc();
        lastInputTime = System.currentTimeMillis();
        TextRenderer.setFont(0);
    }

    /**
     * Fills the screen with horizontal bands from endColor at the top to startColor at the bottom,
     * using fixed-point steps; qty must be non-zero or the divisions throw ArithmeticException.
     */
    private void drawGradient(Graphics g, int startColor, int endColor, int qty) {
        // extract the r, g, b values from start and end colors
        int r1 = (startColor & 0xFF0000) >> 16;
        int g1 = (startColor & 0xFF00) >> 8;
        int b1 = (startColor & 0xFF);
        int r2 = (endColor & 0xFF0000) >> 16;
        int g2 = (endColor & 0xFF00) >> 8;
        int b2 = (endColor & 0xFF);

        // calculate the color step increments
        int dr = ((r2 - r1) << fixedPointBits) / qty,
                dg = ((g2 - g1) << fixedPointBits) / qty,
                db = ((b2 - b1) << fixedPointBits) / qty,
                dl = (screenHeight << fixedPointBits) / qty;
        // draw the gradient using filled rectangle primitives
        int j = 0;

        g.setClip(0, 0, screenWidth, screenHeight);
        for (int i = qty; i >= 0; i--) {
            // At i = qty the channel is close to the end colour and at i = 0 it is exactly the
            // start colour, so the top band is near endColor.
            g.setColor((r1 + ((i * dr) >> fixedPointBits)) << 16 | (g1 + ((i * dg) >> fixedPointBits)) << 8 | b1 + ((i * db) >> fixedPointBits));
            g.fillRect(0, j, screenWidth, dl >> fixedPointBits);
            j += dl >> fixedPointBits;
        }
        // Band heights round down, so with screenHeight 350 and qty 32 the bands are 10 px and
        // cover 330 px, and the last 20 px are filled here in the colour of the last band.
        if (j < screenHeight)   // fill gap
        {
            g.fillRect(0, j, screenWidth, screenHeight - j);
        }
    }


    /**
     * Draws exactly one state per call, in priority order: nothing when done, the sound prompt,
     * the logo with load progress, an open popup, then the sliding menu with the smoke animation
     * and arrows.
     */
    public final void paint(Graphics g, int w, int h) {
        if (done)
            return;
        // The idle timeout only counts when no prompt, sound load, popup or logo is showing.
        if (!GameApp.loadSoundRequested && !showSoundPrompt && popup == null && introStart == -1) {
            if ((System.currentTimeMillis() - lastInputTime) > 15000 && menuMode == 0) {
                // idle too long on the main menu: leave in demo mode
                GameApp.demoMode = true;
                finish(false);
                return;
            }
        }
        // Stored in the static fields so drawGradient and the popups built in handleKey use the
        // current size.
        screenWidth = w;
        screenHeight = h;
        int tw;
        int x, y;
        g.translate(GameApp.offsetX, GameApp.offsetY);
        g.setClip(0, 0, w, h);
        g.setColor(0xCCFF);
        g.fillRect(0, 0, w, h);
        TextRenderer.setFont(0);
        // Resetting introStart here keeps the logo from timing out while the prompt waits for an
        // answer.
        if (showSoundPrompt) {
            drawGradient(g, 0x4ddc, 0xdddd, 32);
            TextRenderer.drawText(g, " Enable Sound ?", 0, h / 2);
            TextRenderer.drawText(g, "NO", 0, h - TextRenderer.lineHeight());
            tw = TextRenderer.textWidth("YES");
            TextRenderer.drawText(g, "YES", w - tw, h - TextRenderer.lineHeight());
            introStart = System.currentTimeMillis(); // reset timer
            return;
        }
        if (introStart != -1 || GameApp.loadSoundRequested) {
            if (studioLogo == null)
                try {
                    studioLogo = Image.createImage(basePath + "javart.png");
                } catch (Exception ex) {
                }
            // While GameApp.loadSoundRequested is set, the logo and progress bar stay on screen regardless
            // of the timer. Every path in this block returns before the menu is drawn.
            if (System.currentTimeMillis() - introStart < 3500 || GameApp.loadSoundRequested) {
                g.drawImage(studioLogo, (w - studioLogo.getWidth()) >> 1, (h - studioLogo.getHeight()) >> 1, Graphics.LEFT | Graphics.TOP);
            } else {
                introStart = -1;
            }
            // progress bar
            g.setColor(0xff0000);
            // The bar width is the load percentage of the screen width, e.g. 50 on a 240 px screen
            // gives 120 px.
            g.fillRect(0, h - 12, (w * GameApp.loadProgress) / 100, 10);
            // Keeps the idle timer from running while the logo or loading bar is up.
            lastInputTime = System.currentTimeMillis();
            return;
        }
        if (studioLogo != null) {
            // The logo is no longer needed once the menu is drawn, so the reference is dropped.
            studioLogo = null; // free up space
        }
        if (popup != null) {
            drawGradient(g, 0x4ddc, 0xdddd, 32);
            if (popup.paint(g)) {
                popup = null;
            }
            lastInputTime = System.currentTimeMillis();
            return;
        }
        // The countdown only moves between puffs (smokeFrame 0): it runs from 30 down to 0, a
        // 13-frame puff plays, and the next paint with smokeFrame back at 0 reloads 30.
        if (smokeCountdown <= 0 && smokeFrame == 0) {
            smokeCountdown = 30;
        } else if (smokeFrame == 0) {
            smokeCountdown--;
        }
        if (backgroundImage != null) {
            g.drawImage(backgroundImage, (w - backgroundImage.getWidth()) / 2, (h - backgroundImage.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
            if (smokeCountdown <= 0) {
                // Clips to one frame at the first puff's position; subtracting smokeFrame makes
                // the puff rise one pixel per paint frame.
                g.setClip(smokePositions[0][0] + (w - smokeFrameWidth - backgroundImage.getWidth()) / 2, smokePositions[0][1] - smokeFrame + (h - smokeImage.getHeight() - backgroundImage.getHeight()) / 2, smokeFrameWidth, smokeImage.getHeight());
                // smokeFrame / 4 moves to the next strip column every four paint frames; the
                // second puff uses smokeFrame / 3.
                g.drawImage(smokeImage, smokePositions[0][0] - smokeFrameWidth * (smokeFrame / 4) + (w - smokeFrameWidth - backgroundImage.getWidth()) / 2, smokePositions[0][1] - smokeFrame + (h - smokeImage.getHeight() - backgroundImage.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
                g.setClip(smokePositions[1][0] - smokeFrameWidth / 4 + (w - backgroundImage.getWidth()) / 2, smokePositions[1][1] - smokeFrame + (h - smokeImage.getHeight() - backgroundImage.getHeight()) / 2, smokeFrameWidth, smokeImage.getHeight());
                g.drawImage(smokeImage, smokePositions[1][0] - smokeFrameWidth * (smokeFrame / 3) - smokeFrameWidth / 4 + (w - backgroundImage.getWidth()) / 2, smokePositions[1][1] - smokeFrame + (h - smokeImage.getHeight() - backgroundImage.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
                smokeFrame++;
                if (smokeFrame > 12) {
                    smokeFrame = 0;
                }
                g.setClip(0, 0, w, h);
            }
        }
        int lh = TextRenderer.lineHeight();
        // The arrows strip holds four frames of equal width.
        int sprw = arrowsImage.getWidth() / 4;
        int sprh = arrowsImage.getHeight();
        // Width between the two arrows; the next label is drawn w2 to the right so it starts out
        // past the clip.
        int w2 = w - sprw * 2;

        x = w / 2 - TextRenderer.textWidth(menuItems[selectedItem]) / 2;

        // Near the bottom when there is art, centred vertically when there is none.
        y = h - lh * 2;
        if (backgroundImage == null && foregroundImage == null) {
            y = h / 2 - lh;
        }
        try {
            g.setColor(0xFF9900);
            g.fillRect(0, y - lh / 4, w, lh + lh / 2);
            g.setColor(0);
            g.drawRect(-1, y - lh / 4, w + 2, lh + lh / 2);
            // Clips the labels to the space between the arrows so the sliding labels are cut off
            // at the arrows.
            g.setClip(sprw, y, w2, lh * 2);
            if (scrollDirection < 0) {
                // s is half the remaining distance to where the next label should be centred, so a
                // 40 px gap closes as 20, 10, 5, 2, 1, 1, and when s reaches 0 the index advances
                // and the offset resets.
                int s = ((x + w2 + menuOffset) - (w / 2 - TextRenderer.textWidth(menuItems[selectedItem + 1]) / 2)) / 2;
                menuOffset -= s;
                if (s == 0) {
                    selectedItem -= scrollDirection;
                    x = w / 2 - TextRenderer.textWidth(menuItems[selectedItem]) / 2;
                    scrollDirection = 0;
                    menuOffset = 0;
                }
            } else if (scrollDirection > 0) {
                // On the first frame of a backward slide the index drops and the offset jumps to a
                // negative value; later frames halve it, and integer division truncates toward
                // zero, so it reaches 0 and ends the slide.
                if (menuOffset >= 0) {
                    selectedItem--;
                    x = w2 - TextRenderer.textWidth(menuItems[selectedItem]) / 2;
                    menuOffset = w2 - TextRenderer.textWidth(menuItems[selectedItem + 1]) / 2 - (x + w2);
                } else {
                    menuOffset = menuOffset / 2;
                    if (menuOffset == 0)
                        scrollDirection = 0;
                }
            }
            // the next item is drawn beside the current one; past the last item the index error is swallowed
            TextRenderer.drawText(g, menuItems[selectedItem], x + menuOffset, y);
            TextRenderer.drawText(g, menuItems[selectedItem + 1], x + w2 + menuOffset, y);
        } catch (Exception e) {
        }
        // Moves y down so the arrow sprites sit centred on the label bar.
        y += lh - lh / 2 - sprh / 2;
        int dx = 0, dx2 = 0;
        // Every 250 ms one paint frame uses the alternate arrow frames, giving a short flicker.
        if (System.currentTimeMillis() - arrowAnimTime > 250) {
            dx = 2;
            dx2 = 2;
            arrowAnimTime = System.currentTimeMillis();
        }
        // At the first item the left arrow never animates, and at the last the right arrow never
        // does.
        if (selectedItem <= 0) {
            dx = 0;
        } else if (selectedItem >= menuItems.length - 1)
            dx2 = 0;
        g.setClip(0, y, sprw, sprh);
        // Under the clip, the left arrow shows strip column dx: 0 normally, 2 when animated.
        g.drawImage(arrowsImage, -dx * sprw, y, Graphics.LEFT | Graphics.TOP);
        g.setClip(w - sprw * 1, y, sprw, sprh);
        // The image is placed so the clip shows column 1 + dx2: 1 normally, 3 when animated.
        g.drawImage(arrowsImage, w - sprw * 1 - dx2 * sprw - sprw, y, Graphics.LEFT | Graphics.TOP);
        g.setClip(0, 0, w, h);

        g.translate(-GameApp.offsetX, -GameApp.offsetY);
    }


    /**
     * Marks the menu finished, drops the image references and starts play; true continues a saved
     * game, false starts a new one.
     */
    private void finish(boolean continueGame) {
        done = true;
        // hints to the GC to free memory
        backgroundImage = foregroundImage = smokeImage = arrowsImage = null;
        app.startGame(continueGame);
    }


    public final void handleKey(int key) {
        if (showSoundPrompt) {
            // either soft key answers the sound prompt; 0x10000 answers NO
            if ((key & 0x10000) != 0 || (key & 0x20000) != 0) {
                // Answering with either soft key requests the sound load; the 0x20000 bit answers
                // YES and clears any earlier mute request.
                showSoundPrompt = false;
                GameApp.loadSoundRequested = true;
                if ((key & 0x10000) != 0) {
                    muteRequested = true;
                } else {
                    muteRequested = false;
                }
            }
            return;
        }
        // Until the sound player exists, keys after the prompt are ignored.
        if (GameApp.loadSoundRequested && sound == null)
            return;
        if (sound == null)
            sound = GameApp.soundPlayer;
        // A NO answer is applied here only once a sound player has been taken, then cleared so it
        // runs once.
        if (muteRequested) {
            SoundPlayer.configure(false, false);
            muteRequested = false;
        }
        // No menu input is taken while the logo is showing.
        if (introStart != -1)
            return;
        if (popup != null) {
            popup.handleKey(key);
            return;
        }

        // Menu keys are ignored until the current slide finishes in paint.
        if (scrollDirection != 0)
            return;
        if ((key & 0x100) != 0) { // select
            lastInputTime = System.currentTimeMillis();
            switch (menuMode) {
                case 0:
                    // The tested indexes follow the order of mainMenuItems.
                    if (selectedItem == 0) // start
                    {
                        GameApp.demoMode = false;
                        finish(false);
                    }
                    if (selectedItem == 1) // continue game
                    {
                        GameApp.demoMode = false;
                        finish(true);
                    }
                    if (selectedItem == 2) // options
                        load(basePath, baseUri, null, null, 2, menuMode);
                    if (selectedItem == 3) // quit
                        GameApp.stopRunning();
                    if (selectedItem == 4) // credits
                    {
                        // Creates a popup only when none is open; paint then shows it until it
                        // reports being finished.
                        if (popup == null)
                            popup = new ScrollingTextBox(creditsText[0], 0, 0, screenWidth, screenHeight, 8, 6, menuFont, textAreaHeight);
                    }
                    if (selectedItem == 5) // help
                    {
                        if (popup == null)
                            popup = new ScrollingTextBox(storyText[0], 0, 0, screenWidth, screenHeight, 8, 6, menuFont, textAreaHeight);
                    }
                    break;
                case 1:
                    // The tested indexes follow the order of gameMenuItems, and each entry except
                    // Options and Quit hides the menu afterwards.
                    if (selectedItem == 0) // resume
                    {
                        done = true;
                        GameApp.setMenuVisible(false);
                    }
                    if (selectedItem == 1) // undo move
                    {
                        GameApp.undoMove();
                        GameApp.setMenuVisible(false);
                    }
                    if (selectedItem == 2) // restart
                    {
                        GameApp.previousLevel();
                        GameApp.setMenuVisible(false);
                    }
                    if (selectedItem == 3) // options
                        load(basePath, baseUri, null, null, 2, menuMode);
                    if (selectedItem == 4) // quit
                        app.returnToMenu();
                    break;
                case 2:
                    if (selectedItem == 0) // back
                        load(basePath, baseUri, null, null, returnMode, -1);
                    if (selectedItem == 1) // sound
                    {
                        // Flips both flags, and the label reads ON only if both end up on.
                        SoundPlayer.configure(!SoundPlayer.soundOn, !SoundPlayer.effectsOn);
                        if (SoundPlayer.soundOn && SoundPlayer.effectsOn)
                            optionMenuItems[1] = "Sound ON";
                        else
                            optionMenuItems[1] = "Sound OFF";
                    }
                    if (selectedItem == 2) // background
                    {
                        GameApp.skipLevelArt = !GameApp.skipLevelArt;
                        // The label names the state just set: OFF while the level art is
                        // skipped.
                        if (GameApp.skipLevelArt)
                            optionMenuItems[2] = "Backgr. OFF";
                        else
                            optionMenuItems[2] = "Backgr. ON";
                    }
                    if (selectedItem == 3) // camera
                    {
                        GameApp.cameraLocked = !GameApp.cameraLocked;
                        // The label reads OFF while the camera is locked.
                        if (GameApp.cameraLocked)
                            optionMenuItems[3] = "Camera OFF";
                        else
                            optionMenuItems[3] = "Camera ON";
                    }
            }
            return;
        }
        // Only starts the slide; paint moves the labels and changes selectedItem, and the guard
        // blocks moving before the first item.
        if ((key & 4) != 0 && selectedItem - 1 >= 0) { // previous item
            sound.playMenu();
            lastInputTime = System.currentTimeMillis();
            scrollDirection = 1;
            return;
        }
        // Likewise starts a forward slide, blocked at the last item.
        if ((key & 0x20) != 0 && selectedItem + 1 < menuItems.length) { // next item
            sound.playMenu();
            lastInputTime = System.currentTimeMillis();
            scrollDirection = -1;
        }
    }
}
