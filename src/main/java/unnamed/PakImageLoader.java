package unnamed;

import IxbeTro.JAmain;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

// This loads the images in the files even if the files are from a PAK
// Names of image files and names of images contained within the pak file is important!

public abstract class PakImageLoader {

	// class used to open resource streams
	public static Class resourceClass = null;

    // to reload images faster (cache the output of the createImage method)
    public static Hashtable imageCache;

    // helper for reading files
    public static StringBuffer nameBuffer = new StringBuffer();
    /**
     * Set once the read offset would reach or pass the end of the PAK data.
     */
    public static boolean endOfData = false;
    public static byte[] data = null;
    public static int dataLength = 0;
    public static int readOffset = 0;


    /**
     * Returns null if the image is not found or memory runs out while creating it.
     */
    public static final Image getOrLoadImage(String name, boolean cache) {
        Image returnImage = null;
        if (imageCache == null)
            imageCache = new Hashtable();

        try {
            if (imageCache.containsKey(name))
                returnImage = (Image) imageCache.get(name);
            else
                returnImage = findImageInPak(name, cache, false);
        } catch (OutOfMemoryError ooe) {
        }
        
        return returnImage;
    }


    // delete all loaded resources in cache
    public static void clearCache() {
      // Setting the table to null makes the next load create a fresh one.
      if (imageCache != null) {
        imageCache.clear();
        imageCache = null;
      }

      System.gc();
    }


    public static final Image getImage(String name) {
        if (imageCache != null && imageCache.containsKey(name))
            return (Image) imageCache.get(name);
        return findImageInPak(name, false, false);
    }


    /**
     * Sets the class used to open resource streams.
     */
    public static void setResourceClass(Class _resClass) {
        resourceClass = _resClass;
    }

    //----------------------------------------------------------------------
    // Main imaging.PAK file loader
    //----------------------------------------------------------------------
    public static void loadPak(String resourcefilename) {

        dataLength = 0;
        int numbytesread = 0;

        // The stream is read twice, first to count the bytes and then to fill an array of exactly
        // that size; any error leaves data as far as it got.
        try {
            // 1 - find out how big the file on disk is and count bytes
            InputStream is = resourceClass.getResourceAsStream(resourcefilename);

            // read from file until EOF
            while (is.read() != -1) dataLength++;
            is.close();
            System.gc();

            // 2 - allocate array for file size
            int offset = 0;
            data = new byte[dataLength];

            // 3- read file again, to fill the array with correct byte count
            is = resourceClass.getResourceAsStream(resourcefilename);
            // read may return fewer bytes than asked, so the loop continues until the buffer is
            // full or the stream ends.
            do {
                numbytesread = is.read(data, offset, dataLength-offset);
                offset += numbytesread;
            } while (numbytesread != -1 && offset < dataLength);

            is.close();
            System.gc();
        } catch (Exception e) {
        }
    } // loadPak (resource)


    // reset the byte reader to to the start of the buffer
    // use this to read content from an array of data
    public static void resetReadPosition() {
        readOffset = 0;
        endOfData = false;
    }


    public static void skipBytes(int howFar) {
        // The offset does not move when the skip would reach the end; only endOfData is set.
        if ((readOffset+howFar) >= dataLength)
            endOfData = true;
        else
            readOffset += howFar;
    }


    // Locating Images based on names in the loaded PAK data
    // when loading all images, every image is cached and none is returned
    public static Image findImageInPak(String imageFileName, boolean cache, boolean loadAll) {
		Image returnImage = null;

        if (imageCache == null)
            imageCache = new Hashtable();

        try {
            resetReadPosition();
            int strlen = 0;
            int rawlen = 0;
            String imgName;
            while (!endOfData) {
                // read next image name length
                strlen = TextRenderer.readInt(data, readOffset+0);

                // read its size next to the name length
                rawlen = TextRenderer.readInt(data, readOffset+4);
                skipBytes(8);

                // read the image name, its len is known ahead of time
                nameBuffer.setLength(0);
                for (int i=0; i < strlen; i++)
                    nameBuffer.append( (char) data[readOffset + i]);

                skipBytes(strlen);

                // build the full resource path of the image
                imgName = JAmain.GFX+nameBuffer.toString();

                // compare with user given name, and see if that's what the method is looking for
                if (imgName.compareTo(imageFileName) == 0 || loadAll) {

                    // create the image from the PAK data
                    returnImage = Image.createImage(data, readOffset, rawlen);

                    // cache? default is NO
                    if (cache || loadAll) {
                        imageCache.put(imgName, returnImage);
                    }

                    // find image: found the image, can stop now
                    if (!loadAll)
                      return returnImage;
                }

                // skip the size of the image
                skipBytes(rawlen);
            }

        } catch (Exception e) {
        }

        // when loading all images, no single image is returned
        if (loadAll) return null;

        // the escape mechanism: return a resource file directly
        try {
            // Images not found in the PAK are loaded from the resource path itself, and are not
            // cached.
            returnImage = Image.createImage(imageFileName);
            return returnImage;
        } catch (Exception e) {}

        return null;
    }

}
