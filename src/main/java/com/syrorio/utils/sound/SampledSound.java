package com.syrorio.utils.sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/** A short sound decoded into memory, ready to play. */
public class SampledSound {
	private final String name;
	private final AudioFormat format;
	private final byte[] data;

	public SampledSound(String name, InputStream in) throws IOException, UnsupportedAudioFileException {
		this.name = name;
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) bout.write(buf, 0, n);
		try (AudioInputStream ais = AudioSystem.getAudioInputStream(new ByteArrayInputStream(bout.toByteArray()))) {
			format = ais.getFormat();
			data = ais.readAllBytes();
		}
	}

	public String getName() {
		return name;
	}

	public AudioFormat getFormat() {
		return format;
	}

	public byte[] getData() {
		return data;
	}
}
