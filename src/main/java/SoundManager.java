import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Static sound manager class
 */
public final class SoundManager {
	
	public static final String[] mimeTypes = { // audio formats supported
		"audio/x-wav", "audio/mpeg", "audio/x-mmf", "audio/amr",
		"audio/midi", "audio/x-tone-seq"};
	public static Vector players = new Vector(); // running audio codecs
	public static Vector sources = new Vector(); // imported resources
	public static Vector types = new Vector(); // imported formats
	public static int playerCount = 0; // total instance count
	public static int currentIndex = -1; // current loaded item
	public static int volume = 100; // default volume level
	public static SoundManager instance = null; // instance pointer
	public static boolean loopFlag = false; // loop condition
	
	/************************************** Methods *************************************************/
	
	public SoundManager() { // constructor
		if (instance == null)
			instance = this;
	}

	/**
	 * Returns a 1-based handle so 0 can mean failure; type 5 and any load error both return 0.
	 */
	public final static int loadSound(String resourcePath, byte type) { // load a resource
		if (type == 5)
			return 0; // tone sequences are not loaded
		Player p = null;
		try {
			p = Manager.createPlayer(
					instance.getClass().getResourceAsStream(resourcePath), mimeTypes[type]);
			p.realize();
			players.addElement(p);
			sources.addElement(resourcePath);
			types.addElement(new Byte(type));
			// currentIndex is 0-based while the returned handle is one higher.
			currentIndex = playerCount; // index of added sound is last index
			return ++playerCount;
		} catch (Exception err) {
			if (p != null)
				p.close(); // a player that failed to realize is released
		}
		return 0;
	}

	public final static int releaseSound(int sndIndex) { // release a resource
		// Handles are 1-based; the slot stays in the vectors so later handles keep their
		// positions.
		sndIndex--;
		if ((sndIndex < players.size()) && (sndIndex >= 0)) {
			Player p = (Player) players.elementAt(sndIndex);
			if (p != null)
				p.close();
			players.setElementAt(null, sndIndex); // null out references
			sources.setElementAt(null, sndIndex);
			types.setElementAt(null, sndIndex);
		}
		return 0;
	}

	public final static void playSound(int sndIndex, int loopCount) {
		sndIndex--;
		if ((sndIndex >= players.size()) || (sndIndex < 0))
			return;
		Player p = (Player) players.elementAt(sndIndex);
		if ((p == null) || (volume == 0) || (loopCount == 0))
			return; // nothing to play
		// A different sound stops all others first; a closed player is rebuilt from its stored
		// path and format.
		if (sndIndex != currentIndex) { // new sound assigned
			stopAll(); // stop any sounds already playing
			if (p.getState() == Player.CLOSED) { // closed player is recreated
				try {
					p = Manager.createPlayer(
							instance.getClass().getResourceAsStream(
									(String) sources.elementAt(sndIndex)),
							mimeTypes[((Byte) types.elementAt(sndIndex)).byteValue()]);
					p.realize();
					players.setElementAt(p, sndIndex);
				} catch (Exception err) {
					return;
				}
			}
			currentIndex = sndIndex;
			try {
				p.prefetch();
			} catch (Exception err) {
			}
		} else { // applying same sound again
			// When loopFlag is set and the same sound is no longer playing, it carries on from
			// where it is without a restart.
			if ((!loopFlag) || (p.getState() == Player.STARTED)) { // not looping, or looping & still playing
				try {
					p.stop();
				} catch (Exception err) {
				}
			}
		}
		if (!loopFlag) { // play requested sound
			try {
				p.setMediaTime(0L);
			} catch (Exception err) {
			}
			// Any count below -1 becomes -1, which the media API treats as endless looping.
			if (loopCount < -1)
				loopCount = -1;
			p.setLoopCount(loopCount);
		}
		try {
			p.start();
		} catch (Exception err) {
		}
		loopFlag = false; // reset loop signal
	}

	public final static void stopAll() { // stop all sounds
		loopFlag = false;
		currentIndex = -1;
		Player p = null;
		for (int i = 0; i < playerCount; i++) {
			p = (Player) players.elementAt(i);
			if (p != null) {
				if ((p.getState() == Player.PREFETCHED) || (p.getState() == Player.STARTED)) {
					try {
						p.stop();
					} catch (Exception err) {
					}
					try {
						p.deallocate();
					} catch (Exception err) {
					}
				}
			}
		}
	}

	public final static int setVolume(int volumeLevel) {
		if (volumeLevel < 0)
			volumeLevel = 0;
		if (volumeLevel > 5)
			volumeLevel = 5;
		// Volume is stored as 0 to 100 in steps of 20 but only checked against zero here; it is
		// not applied to players.
		volume = volumeLevel * 20;
		return volumeLevel;
	}

}
