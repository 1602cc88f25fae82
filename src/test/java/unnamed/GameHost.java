package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

import IxbeTro.JAmain;

/**
 * Test helper: starts the MIDlet in MicroEmulator's Headless host and gives that host a display
 * that paints the current canvas whenever the game asks for a repaint, as the Swing window does.
 */
public final class GameHost {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    public static GameApp game;
    public static Image screen;
    public static Throwable paintError;

    public static GameApp start() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "IxbeTro.JAmain"});
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        Field contextField = J2SEDeviceDisplay.class.getDeclaredField("context");
        contextField.setAccessible(true);
        final EmulatorContext context = (EmulatorContext) contextField.get(display);
        final DisplayComponent painter = (DisplayComponent) proxy(DisplayComponent.class, new InvocationHandler() {
            public Object invoke(Object p, Method m, Object[] a) {
                if (m.getName().equals("repaintRequest")) paint();
                return null;
            }
        });
        contextField.set(display, proxy(EmulatorContext.class, new InvocationHandler() {
            public Object invoke(Object p, Method m, Object[] a) throws Exception {
                return m.getName().equals("getDisplayComponent") ? painter : m.invoke(context, a);
            }
        }));
        waitFor(new Check() { public boolean ok() { return JAmain.display != null && JAmain.display.getCurrent() instanceof GameApp; } }, 10000);
        GameApp g = (GameApp) JAmain.display.getCurrent();
        screen = Image.createImage(g.getWidth(), g.getHeight());
        game = g;
        return g;
    }

    /** Answers the sound prompt with YES and waits for the main menu. */
    public static GameApp startToMenu() throws Exception {
        start();
        Thread.sleep(300);
        press(SOFT_RIGHT);
        waitFor(new Check() { public boolean ok() { return GameApp.soundPlayer != null && !GameApp.loadSoundRequested; } }, 10000);
        Thread.sleep(3800);
        return game;
    }

    private static Object proxy(Class type, InvocationHandler handler) {
        return Proxy.newProxyInstance(GameHost.class.getClassLoader(), new Class[] {type}, handler);
    }

    static synchronized void paint() {
        if (game == null) return;
        try {
            game.paint(screen.getGraphics());
        } catch (Throwable t) {
            if (paintError == null) paintError = t;
        }
    }

    /** The RGB colour of one pixel of the image. */
    public static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    public static void press(int key) throws InterruptedException {
        game.keyPressed(key);
        Thread.sleep(90);
        game.keyReleased(key);
        Thread.sleep(170);
    }

    public interface Check { boolean ok() throws Exception; }

    public static boolean waitFor(Check check, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (check.ok()) return true;
            Thread.sleep(20);
        }
        return check.ok();
    }

    public static Object get(String name) throws Exception {
        Field f = GameApp.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(game);
    }

    public static Object menu(String name) throws Exception {
        Field f = MenuScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(get("menuScreen"));
    }

    public static void set(String name, Object value) throws Exception {
        Field f = GameApp.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(game, value);
    }

    /** Slides the menu on screen to the item, then selects it with FIRE. */
    public static void select(int item) throws Exception {
        for (int i = 0; i < 12 && (Integer) menu("selectedItem") != item; i++) {
            press((Integer) menu("selectedItem") < item ? RIGHT : LEFT);
            waitFor(() -> (Integer) menu("scrollDirection") == 0, 3000);
        }
        press(FIRE);
    }

    /** Presses FIRE until the message box is closed. */
    public static void closeMessages() throws Exception {
        for (int i = 0; i < 30 && !"".equals(get("messageText")); i++) press(FIRE);
    }

    /** Waits until the level is loaded, the map and loading screen gone, and play has begun. */
    public static void waitForLevel(final int level) throws Exception {
        for (int ok = 0; ok < 10; ) {
            Thread.sleep(50);
            ok = GameApp.loading || game.showMap || GameApp.level != level || GameApp.bricks == null
                    || ((Byte) get("transition")).byteValue() != 0 ? 0 : ok + 1;
        }
    }

    /** Continue from the main menu at the given level, as saved in the record store. */
    public static void playLevel(int level) throws Exception {
        TextRenderer.openStore("JADNMQ");
        TextRenderer.saveRecord(level + ";");
        TextRenderer.closeStore();
        select(1);
        waitForLevel(level);
        closeMessages();
    }

    /** Moves the cursor with the arrow keys until it stands on the cell. */
    public static boolean goTo(int col, int row) throws Exception {
        for (int i = 0; i < 60; i++) {
            if (GameApp.cursorX < col) press(RIGHT);
            else if (GameApp.cursorX > col) press(LEFT);
            else if (GameApp.cursorY > row) press(UP);
            else if (GameApp.cursorY < row) press(DOWN);
            else return true;
        }
        return false;
    }

    /** Start on the main menu: level 1, its hint closed. */
    public static void startLevelOne() throws Exception {
        press(FIRE);
        waitForLevel(1);
        closeMessages();
    }

    /** Wins level 1 by filling its two gaps, then fire loads level 2. */
    public static void winLevelOne() throws Exception {
        solveAndPush(new int[][] {{13, 9, 4, 9}, {15, 9, 7, 9}});
        if (!waitForEnd() || !GameApp.won) throw new AssertionError("level 1 not won");
        Thread.sleep(1000);
        press(FIRE);
        waitForLevel(2);
    }

    /** Makes the moves, each {col, row, dropCol, dropRow}, then pushes the start brick with key 1. */
    public static void solveAndPush(int[][] moves) throws Exception {
        for (int i = 0; i < moves.length; i++) moveBrick(moves[i][0], moves[i][1], moves[i][2], moves[i][3]);
        Thread.sleep(1500);
        waitFor(new Check() { public boolean ok() throws Exception { return !(Boolean) get("countdownActive"); } }, 5000);
        closeMessages();
        press(game.KEY_NUM1);
    }

    public static boolean waitForEnd() throws Exception {
        return waitFor(new Check() { public boolean ok() { return GameApp.won || GameApp.failed; } }, 40000);
    }

    /** Picks up the brick at (col, row) and drops it at the column dropCol of row dropRow. */
    public static void moveBrick(int col, int row, int dropCol, int dropRow) throws Exception {
        goTo(col, row);
        press(FIRE);
        goTo(dropCol, dropRow);
        press(FIRE);
    }
}
