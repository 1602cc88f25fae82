/*
 * Checks that menu items 4 and 5 each open a scrolling text popup, that down and up keys move its
 * page, and that fire closes it. The page is read by reflection from the popup's private field.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;

import org.junit.Test;

/** J7: Credits and Help open their text over the menu; down and up scroll it; fire closes it. */
public class CreditsHelpTest {

    /**
     * Reads the current page of the popup now on screen.
     */
    private static int line() throws Exception {
        Field f = ScrollingTextBox.class.getDeclaredField("pageIndex");
        f.setAccessible(true);
        return f.getInt(MenuScreen.popup);
    }

    @Test
    public void creditsAndHelpScrollAndClose() throws Exception {
        GameHost.startToMenu();
        for (int item = 4; item <= 5; item++) {
            GameHost.select(item);
            assertNotNull(MenuScreen.popup);
            GameHost.press(GameHost.DOWN);
            GameHost.press(GameHost.DOWN);
            // Starts from page 0, so two downs give 2.
            assertEquals(2, line());
            GameHost.press(GameHost.UP);
            assertEquals(1, line());
            GameHost.press(GameHost.FIRE);
            // Gives the popup time to close before checking that it is gone.
            Thread.sleep(200);
            assertNull(MenuScreen.popup);
        }
    }
}
