/*
 * The MIDlet entry point: on first start it keeps itself and its Display in static fields, points
 * the image cache and pak loader at the packed graphics file, and shows a new GameApp. destroyApp
 * clears those statics and ends the MIDlet.
 */
package IxbeTro;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameApp;
import unnamed.ImageCache;
import unnamed.PakImageLoader;
import unnamed.TextRenderer;

public class JAmain extends MIDlet {
	public static JAmain me;
	public static Display display;
	public static boolean mmapienabled;

	public boolean started = false;

	public static final String RES = "/IxbeTro/";
	public static final String GFX = RES + "gfx/128/";
    public static boolean cacheit = false;

    public void startApp() {
		// startApp is called again on resume after a pause, so the flag keeps setup from running
		// twice.
		if (started) return;
		started = true;



		me = this;
		display = Display.getDisplay(this);

        ImageCache.resourceName = GFX + "OUT.PAK";
        ImageCache.setResourceClass(getClass());
        PakImageLoader.setResourceClass(getClass());
        PakImageLoader.loadPak(ImageCache.resourceName);
        TextRenderer.setResourceClass(getClass());
        GameApp game = new GameApp(this,GFX,RES);
		display.setCurrent(game);
	}
	public void pauseApp() {
	}
	public void destroyApp(boolean root) {
        started = false;
        display.setCurrent(null);
        display = null;
        me = null;
        notifyDestroyed();
	}

	/**
	 * Asks for garbage collection, then sleeps 25 ms to give it time; any exception from the sleep
	 * is ignored.
	 */
	public static void Systemgc() {
		System.gc();
		try {
			Thread.currentThread().sleep(25);
		} catch (Exception e) {}
	}
}
