package com.syrorio.utils.sound;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;

public class SoundUtils {

	/** The first mixer that can play the sound, or null. */
	public static Mixer getMixer(SampledSound sound) {
		DataLine.Info info = new DataLine.Info(Clip.class, sound.getFormat());
		for (Mixer.Info mi : AudioSystem.getMixerInfo()) {
			Mixer m = AudioSystem.getMixer(mi);
			if (m.isLineSupported(info)) return m;
		}
		return null;
	}

	/** Plays the sound through the mixer without waiting for it to end. */
	public static void playSound(SampledSound sound, Mixer mixer) throws LineUnavailableException {
		final Clip clip = (Clip) mixer.getLine(new DataLine.Info(Clip.class, sound.getFormat()));
		clip.open(sound.getFormat(), sound.getData(), 0, sound.getData().length);
		clip.addLineListener(e -> {
			if (e.getType() == LineEvent.Type.STOP) clip.close();
		});
		clip.start();
	}
}
