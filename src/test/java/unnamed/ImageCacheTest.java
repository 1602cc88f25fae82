/*
 * Checks that looking up a missing image in ImageCache leaves no stream open on the pack.
 * CountingLoader defines its own copy of Anchor, so resource lookups through that class reach its
 * getResourceAsStream. That method raises the shared open counter and wraps each stream so that
 * closing it lowers the counter again. The test points ImageCache at that class and at OUT.PAK,
 * expects null for none.png, and expects the counter back at zero.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

import IxbeTro.JAmain;

/** ImageCache reading OUT.PAK through a class whose loader counts the streams it opens and closes. */
public class ImageCacheTest {
    static class Anchor {}

    /**
     * Streams opened minus streams closed. JUnit builds a new instance for each test, so the count
     * starts at zero.
     */
    private int open;

    private class CountingLoader extends ClassLoader {
        CountingLoader() {
            super(JAmain.class.getClassLoader());
        }

        Class anchor() throws IOException {
            // Reads through the parent, so loading the class bytes leaves open untouched.
            InputStream in = getParent().getResourceAsStream("unnamed/ImageCacheTest$Anchor.class");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int b; (b = in.read()) != -1; ) out.write(b);
            // Defining the class here makes this loader its defining loader, so
            // Class.getResourceAsStream on it reaches the counting override.
            return defineClass(Anchor.class.getName(), out.toByteArray(), 0, out.size());
        }

        public InputStream getResourceAsStream(String name) {
            open++;
            return new FilterInputStream(getParent().getResourceAsStream(name)) {
                public void close() throws IOException {
                    open--;
                    super.close();
                }
            };
        }
    }

    @Test
    public void aMissedImageClosesThePack() throws Exception {
        ImageCache.setResourceClass(new CountingLoader().anchor());
        ImageCache.resourceName = JAmain.GFX + "OUT.PAK";
        assertNull(ImageCache.loadImageInternal(JAmain.GFX + "none.png", false, false));
        assertEquals(0, open);
    }
}
