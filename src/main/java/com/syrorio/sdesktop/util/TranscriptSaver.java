package com.syrorio.sdesktop.util;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/**
 * Saves the text of a chat window to a file the user picks.
 */
public class TranscriptSaver
{
	public static void saveTranscript(Component parent, Document chat)
	{
		JFileChooser chooser = new JFileChooser();
		chooser.setSelectedFile(new File("chat-transcript.txt"));
		if (chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION) return;
		File file = chooser.getSelectedFile();
		try
		{
			saveTranscript(file, chat);
			System.out.println("[TranscriptSaver] Saved transcript to " + file);
		}
		catch (Exception x)
		{
			System.out.println("[TranscriptSaver] Unable to save transcript: " + x);
			JOptionPane.showMessageDialog(parent, x.getMessage(), "", JOptionPane.ERROR_MESSAGE);
		}
	}

	static void saveTranscript(File file, Document chat) throws IOException, BadLocationException
	{
		String text = chat.getText(0, chat.getLength());
		Files.write(file.toPath(), text.replace("\n", System.lineSeparator()).getBytes(StandardCharsets.UTF_8));
	}
}
