package com.syrorio.sdesktop.util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * Draws the picture a blanked screen shows the customer: the background colour, the branding icon
 * and the technician's title and message, centred, written as a screen-sized BMP.
 */
public class BlankDisplayBMPGenerator
{
	public static void generateBitmapImage(File target, String title, String message, ImageIcon icon, Color background) throws IOException
	{
		Dimension size = new Dimension(1920, 1080);
		if (!GraphicsEnvironment.isHeadless()) size = Toolkit.getDefaultToolkit().getScreenSize();

		BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		try
		{
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g.setColor(background);
			g.fillRect(0, 0, size.width, size.height);

			int y = size.height / 3;
			if (icon != null)
			{
				g.drawImage(icon.getImage(), (size.width - icon.getIconWidth()) / 2, y - icon.getIconHeight(), null);
				y += 40;
			}
			g.setColor(Color.WHITE);
			y = drawCentred(g, title, new Font(Font.SANS_SERIF, Font.BOLD, 32), size.width, y + 40);
			drawCentred(g, message, new Font(Font.SANS_SERIF, Font.PLAIN, 20), size.width, y + 20);
		}
		finally
		{
			g.dispose();
		}
		if (!ImageIO.write(image, "bmp", target)) throw new IOException("No BMP writer available");
	}

	private static int drawCentred(Graphics2D g, String text, Font font, int width, int y)
	{
		if (text == null || text.isEmpty()) return y;
		g.setFont(font);
		FontMetrics fm = g.getFontMetrics();
		for (String line : text.split("\n"))
		{
			y += fm.getHeight();
			g.drawString(line, (width - fm.stringWidth(line)) / 2, y);
		}
		return y;
	}
}
