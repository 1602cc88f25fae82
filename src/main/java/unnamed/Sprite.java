package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base of everything drawn on the play area: a position and size in pixels, and whether it is
 * painted. SpriteLayer shifts it by its offset with move, paints it, then puts it back with
 * setPosition.
 */
public abstract class Sprite {
    public int x;
    public int y;
    public int width;
    public int height;
    public boolean visible = true;

    public final void move(int dx, int dy) {
        x += dx;
        y += dy;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public abstract void paint(Graphics g);
}
