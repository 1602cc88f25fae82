package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class SpriteLayer {
    // Sprite collection
    private Vector sprites = new Vector();
    
    // Layer offset
    private int offsetX = 0;
    private int offsetY = 0;

    /**
     * Add a Sprite to the layer
     */
    public final void add(Sprite sprite) {
        // Nulls are rejected here so the paint loop never meets a null element.
        if (sprite == null) throw new NullPointerException();
        sprites.addElement(sprite);
    }

    /**
     * Insert a Sprite into the layer at a specific index position
     */
    public final void insert(Sprite sprite, int index) {
        if (sprite == null) throw new NullPointerException();
        sprites.insertElementAt(sprite, index);
    }

    /**
     * Remove a Sprite from the layer
     */
    public final void remove(Sprite sprite) {
        if (sprite == null) throw new NullPointerException();
        sprites.removeElement(sprite);
    }

    /**
     * Get the Sprite count
     */
    public final int size() {
        return sprites.size();
    }

    /**
     * Get a Sprite
     */
    public final Sprite get(int index) {
        return (Sprite)sprites.elementAt(index);
    }

    /**
     * Set offset (position) of the layer
     */
    public final void setOffset(int offsetX, int offsetY, int containerWidth, int containerHeight) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    /**
     * Paint the layer
     */
    public final void paint(Graphics g) {
        // Note that paint order is backwise for objects index
        for (int s = sprites.size() - 1; s >= 0; s--) {
            Sprite sprite = (Sprite)sprites.elementAt(s);

            if (sprite.visible) {
                // The sprite is shifted by the negated layer offset, painted, then put back. The
                // stored positions therefore stay in layer coordinates: with offset (10,5), a
                // sprite at (50,20) paints at (40,15) and keeps (50,20).
                int savedX = sprite.x;
                int savedY = sprite.y;

                // Translate layer position to screen coordinates
                sprite.move(-offsetX, -offsetY);
                
                // Paint the sprite
                sprite.paint(g);
                
                // Restore the original position
                sprite.setPosition(savedX, savedY);
            }
        }
    }
}
