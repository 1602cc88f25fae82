package unnamed;

import com.nokia.mid.sound.Sound;

import java.util.Vector;

//================================================================
//
//  Represents sound items and sound settings for the domino game.
//
//================================================================
public final class SoundPlayer {

	public static boolean soundOn = true;	   // use for user settings
	public static boolean effectsOn = true;
	private static boolean muted = false;     // used by OS to block forced on to sounds

	public String basePath = "";
	public boolean looping = false;
	public boolean enabled = false;

	public GameApp progressListener = null;

	private static final String soundFiles[] = {	// extensions denote sound format:
													// .OTT = Nokia OTA tone
		"menu.ott",
		"wrong.ott",
		"good.ott" 
	};
	public static Vector sounds = new Vector();
	private Sound lastSound = null;	// released before the next sound is made

	

	public SoundPlayer( String thePath, GameApp listener ) {
		
		progressListener = listener;

		basePath = thePath;
		muted = false;	
		enabled = true;
	
		loadSounds();
	}
	

	//================================================================
	// Loads only Nokia .OTT files
	//================================================================
	private void loadSounds() {
	
		GameApp.loadProgress = 0;
		progressListener.repaintNow();
		// sounds is static and setSize keeps existing entries, so slots filled by an earlier
		// player are not read again.
		sounds.setSize(soundFiles.length);
		
		// Sound files are read between opening this archive and closeArchive after the loop.
		TextRenderer.loadResource(basePath + "SND_NOKIA.PAK");

		// Each file adds 100 / 3 = 33, which reaches 99. progress is forced to 100 after the loop.
		int sz = 100 / sounds.size();
		byte[] buff = null;
		for(int i = 0; i < soundFiles.length; i++) {

			if(sounds.elementAt(i) == null ) {

					// read sound data
					byte[] newBuff = TextRenderer.getResource( basePath + soundFiles[i] );
					sounds.setElementAt(newBuff, i);
			}

			GameApp.loadProgress += sz;
			progressListener.repaintNow();

		} // for
		
		TextRenderer.releaseResource();
		
		GameApp.loadProgress = 100;
		progressListener.repaintNow();
	} // loadSounds()
	
	
	private void playSound(int index) {

		// soundOn is not consulted here. Only effectsOn, muted and enabled gate playback.
		if( !effectsOn || muted )
			return;

		if(!enabled) 
			return;

		Sound s;
		if(lastSound != null)
			lastSound.release();
		// Looping selects WAV decoding, otherwise the data is played as a tone. Both play once at
		// full gain.
		if(looping) {
			try {
				s = lastSound = new Sound( (byte[])sounds.elementAt(index), Sound.FORMAT_WAV);
				s.setGain(0xFF);
				s.play( 1 ); 
			} catch (Exception e) {
				return;
			}
		} else {
			s = lastSound = new Sound( (byte[])sounds.elementAt(index), Sound.FORMAT_TONE);
			s.setGain(0xFF);  // device may choose to ignore me though...
			s.play( 1 );
		}

	} // playSound()


	//================================================================
	// Public Methods
	//================================================================
	
	public final void playMenu() {
		if(effectsOn)
			playSound( 0 );
	}

	public final void playWrong() {
		if(effectsOn)
			playSound( 1 );
	}

	public final void playGood() {
		if(effectsOn)
			playSound( 2 );
	}
	
	public static void configure(boolean sound, boolean effects) {
		soundOn = sound;   // use for user settings
		effectsOn = effects;
	} // configure()

} // class SoundPlayer
