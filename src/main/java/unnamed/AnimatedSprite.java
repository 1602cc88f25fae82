package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedSprite extends Sprite {
    public int[] defaultFrames;
    public int[] customFrames;
    public int frame;
    public int flipMode = 0;
    public int cellHeight;
    public int cellWidth;
    public String imagePath;
    public int frameCount = 0;
    public int columns;
    private DirectGraphics directGraphics;

    /**
     * numFrames is kept as columns, the number of cells across the strip. It is also the frame
     * count when no image is passed to setCellSize.
     */
    public AnimatedSprite(String imagePath, int numFrames, int cellW, int cellH) {
        loadImage(imagePath, numFrames, cellW, cellH);
    }
    
    public final void loadImage(String path, int frames, int cellW, int cellH) {
        imagePath = path;
        columns = frames;
        Image image = ImageCache.loadImage(imagePath, true);

        // With both cell arguments zero, the image width is split evenly across the frames. For
        // example, a strip 128 px wide with 8 frames gives 16 px cells of full image height.
        if (cellW == 0 && cellH == 0) {
            // Frames specified in a row
            cellW = image.getWidth() / frames;
            cellH = image.getHeight();
        } else {
            // Frames specified in grid
            cellW = image.getWidth() / cellW;
            cellH = image.getHeight() / cellH;
        }

        // With a null image, frameCount is taken from columns.
        setCellSize(null, cellW, cellH);
    }

    /**
     * Paints the current frame, clipped to a single cell
     */
    public final void paint(Graphics g) {
        if (!visible) return;
        if (imagePath == null || imagePath == "") return;

        directGraphics = DirectUtils.getDirectGraphics(g);
        Image image = ImageCache.getImage(imagePath);

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        // frame indexes the active order; the value read here is the cell within the strip.
        int frame = activeFrames()[this.frame];
        int transform = 0;
        int x = 0;
        int y = 0;
        
        // Flip mode 2 draws the strip mirrored
        if (flipMode == 2) {
            transform = DirectGraphics.FLIP_HORIZONTAL;
        }
        
        // Shift the strip so the current frame lies inside the clip
        x = -cellWidth * frame;
        if (flipMode == 2) {
            // The mirrored strip has its cells in reverse order, so frame f sits in column
            // columns-f-1. With 8 columns of 16 px, frame 0 shifts 112 px.
            x = -(columns - frame - 1) * cellWidth;
        }
        
        // clipRect intersects with the current clip. The saved clip is restored afterwards so
        // later drawing is not confined to this cell.
        g.clipRect(this.x, this.y, cellWidth, cellHeight);
        directGraphics.drawImage(image, this.x + x, this.y + y, Graphics.TOP | Graphics.LEFT, transform);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Sets the cell size and builds the frame collection
     */
    public final synchronized void setCellSize(Image image, int width, int height) {
        if (cellWidth != width || cellHeight != height) {
            cellWidth = width;
            cellHeight = height;
            
            // Set Sprite properties
            this.width = width;
            this.height = height;
        }

        // Get the number of frames in the image
        int oldFrameCount = frameCount;
        if (image != null) {
            // With an image, the frame count is the whole cells across times the whole cells down.
            frameCount = image.getWidth() / cellWidth * (image.getHeight() / cellHeight);
        } else {
            frameCount = columns;
        }

        // Generate the animation frame collection with the right frame number
        if (frameCount != oldFrameCount) {
            customFrames = null;
            initDefaultFrames();
            frame = 0;
        } else {
            if (customFrames == null) initDefaultFrames();
        }
    }

    private void initDefaultFrames() {
        defaultFrames = new int[frameCount];
        
        for (int i = 0; i < frameCount; i++) {
            defaultFrames[i] = i;
        }
    }

    private int[] activeFrames() {
        if (customFrames != null) {
            return customFrames;
        } else {
            return defaultFrames;
        }
    }

    /**
     * Get the active frame number of the Sprite
     */
    public final int frameCount() {
        return activeFrames().length;
    }

    /**
     * Advance to the next frame
     */
    public final void nextFrame() {
        // Wraps to 0 after the last frame. An empty frame order makes this a division by zero.
        frame = ++frame % frameCount();
    }

    /**
     * Go back to the previous frame
     */
    public final void previousFrame() {
        // Stepping back from frame 0 wraps to the last frame.
        if (--frame < 0) {
            frame = frameCount() - 1;
        }
    }

    /**
     * Specify in which order will be played Sprite frames
     */
    public final void setFrames(int[] frames) {
        // The index is reset so it cannot point past the end of a shorter new order.
        frame = 0;

        if (frames == null) {
            customFrames = null;
            initDefaultFrames();
        } else {
            customFrames = new int[frames.length];

            // The frames are copied, so later changes to the caller's array do not affect
            // playback. The values are not checked against frameCount.
            System.arraycopy(frames, 0, customFrames, 0, frames.length);
        }
    }
}
