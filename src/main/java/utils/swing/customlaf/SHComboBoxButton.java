/*
 * Draws a combo box arrow button: a fixed-size square marked as the right-hand blue segment, so
 * its left side merges with a neighbour. A downward chevron is painted over the normal button
 * painting.
 */
package utils.swing.customlaf;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;

import javax.swing.JButton;

public class SHComboBoxButton<T> extends JButton {

	private final GeneralPath arrowPath;
	private boolean naked;
	
	public SHComboBoxButton() {
		super();
		SHButtonUI.makeButtonSegmentedRight(this);
		SHButtonUI.makeButtonBlue(this);
		int arrowWidth = SimpleHelpLookAndFeel.scale(6);
		arrowPath = new GeneralPath();
		// The path is an up-pointing chevron centred on the origin; with a scaled width of 6 its
		// points are (-3,2), (0,-2) and (3,2).
		arrowPath.moveTo(-arrowWidth / 2f, arrowWidth / 3f);
		arrowPath.lineTo(0, -arrowWidth / 3f);
		arrowPath.lineTo(arrowWidth / 2f, arrowWidth / 3f);
		
		setMargin(new ScaledInsets(0, 0, 0, 0));
		setFocusable(false);
	}
	

	@Override public Dimension getPreferredSize() {
		return getMinimumSize();
	}
	
	@Override public Dimension getMinimumSize() {
		return new Dimension(SimpleHelpLookAndFeel.scale(26), SimpleHelpLookAndFeel.scale(26));
	}
	
	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		paintIcon(g);
	}
	
	public void paintIcon(Graphics g) {
		Graphics2D g2d = (Graphics2D)g;
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		
		AffineTransform oldTransform = g2d.getTransform();
		try {
			g2d.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			// The origin moves to the centre before the half-turn rotation, so the chevron flips
			// to point down in place. The saved transform is restored in finally.
			g2d.translate(getWidth() / 2, getHeight() / 2);
			g2d.rotate(Math.PI, 0, 0);
			g2d.setColor(SHUI.SCROLL_BUTTON_ARROW);
			g2d.draw(arrowPath);
		} finally {
			g2d.setTransform(oldTransform);
		}
	}
	
	/**
	 * Turning naked off clears the color property, so the button then uses the normal colors
	 * rather than the blue set in the constructor.
	 */
	public void setNaked(boolean naked) {
		if (naked)
			SHButtonUI.makeButtonNaked(this);
		else
			SHButtonUI.makeButtonNormal(this);
		this.naked = naked;
	}
}
