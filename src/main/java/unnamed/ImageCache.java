package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public abstract class ImageCache  {
	public static String resourceName = "";  // shared JAR/PAK resource name
	public static Class  resourceClass = null;   // used to load resources from PAK/JAR

	public static Hashtable cache;

	public final static Image loadImage( String filename, boolean memCache ) {

		Image i = null;

		if(cache == null)
			cache = new Hashtable();

		// An OutOfMemoryError while loading yields null instead of propagating.
		try {
			if(cache.containsKey(filename))						// check cache first
				i = (Image)cache.get(filename);
			else
				i = loadImageInternal( filename, memCache, false );  // by default not archival download
		} 
		catch(OutOfMemoryError e) {} 

		return i;
	}


	// Clean up the cache
	public static void clearCache() {
		if(cache!=null) {
			cache.clear();
			// Nulling makes the next load build a fresh table.
			cache = null;
		}
		System.gc();
	}


	// Loads image from PAK file, JAR, or MIDlet resource folder
	public final static Image getImage(String filename) {

		// Check recent cache first
		if(cache != null) {

			if(cache.containsKey(filename))
				return (Image)cache.get(filename);
			else
				return loadImageInternal( filename, true, false );

		}// if

        return loadImageInternal(filename, true, false); 

	} // getImage()

	
	public static void setResourceClass(Class c) {
		resourceClass = c;
	}

	/**
	 * Scans the resource as a run of entries: 4-byte name length, 4-byte data size, name bytes,
	 * then data. A match is decoded and returned. With archiveOnly the scan continues to the end
	 * and returns the match, or null on a miss. Otherwise a miss or any exception falls back to
	 * Image.createImage(filename).
	 */
	public final static Image loadImageInternal(String filename, boolean memCache, boolean archiveOnly)  {

		Image tmpImage = null;
		DataInputStream stream = null;

		if(cache == null)
			cache = new Hashtable();

		try {
			stream = new DataInputStream(resourceClass.getResourceAsStream(resourceName));

			byte[] buffer = new byte[128];
			byte[] imageData = null;
			int filesize = 0;
			int nread = 0;
			String imgFilename;



			while(nread >= 0) {

				if((nread = stream.read( buffer, 0, 1)) == -1)   // 4 byte name length, 4 byte data size
					break;
				stream.readFully( buffer, 1, 7 );

				int nameLength = TextRenderer.readInt( buffer, 0 );
				int dataSize = TextRenderer.readInt( buffer, 4 );

				stream.readFully( buffer, 0, nameLength ); // read the filename

				imgFilename = new String(buffer, 0, nameLength);

				// archive entries are stored without their path
				if(imgFilename.compareTo(filename.substring((filename.lastIndexOf('/')+1))) == 0)
				{	   // it's a match!

					filesize = dataSize;
					imageData = new byte[filesize];
					int nbytes = 0;
					// read may return fewer bytes than asked, so this loops until the entry is
					// complete or the stream ends.
					do {
						nread = stream.read(imageData, nbytes, filesize - nbytes);
						nbytes += nread;
					} while(nread != -1 && nbytes < filesize);

					// It's a match, so create this resource image and put into cache
					tmpImage = Image.createImage( imageData, 0, imageData.length );
					if(memCache || archiveOnly)
						cache.put( filename, tmpImage );

					if(!archiveOnly) {
						try {
							stream.close();
							stream = null;   // make sure
						} catch (Exception cx) {}
						return tmpImage;
					}
				} else {
					// Skips the data of a non-matching entry; what skipBytes leaves is read past.
					int skipped = stream.skipBytes(dataSize);
					if(skipped < dataSize)
						stream.readFully(new byte[dataSize - skipped]);
				}
			} // while

			stream.close();
			stream = null;   // make sure
			if(archiveOnly)
				return tmpImage;   // null when the file is not found

		} catch(Exception e) {
			try {
				stream.close();
			} catch (Exception cx) {}
			System.gc();
		}

		try {
			tmpImage = Image.createImage( filename );
		} catch(Exception e) {
			tmpImage = null;
		}

		return tmpImage;

	} // loadImageInternal

} // class ImageCache
