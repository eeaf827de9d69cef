/*
 * Paints Swing buttons as anti-aliased rounded rectangles, circles or joined segments. The shape
 * and colors come from client properties, which the static make* helpers and SegmentedButtonGroup
 * set on each button. createUI returns one shared instance for every button, and the installed
 * listener keeps each button non-opaque, so paint draws the whole background itself. paint builds
 * one shape and draws a soft shadow under it, then the fill from getFill, the border from
 * getBorderColor and any inner divider. It then lets BasicButtonUI draw the icon and text, and
 * paintText gives disabled text its own look.
 */
package utils.swing.customlaf;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Line2D;
import java.awt.geom.RoundRectangle2D;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicButtonUI;

import multirelease.swing.customlaf.LegacySwingUtils;

import utils.ostools.osx.OSMac;

public class SHButtonUI extends BasicButtonUI {
	
	// INITS

	private static final Object ROUND    = "round";
	/**
	 * Values for the "color" client property are compared with ==, so a button matches only while
	 * it holds these same objects. A null or any other value gets the normal colors.
	 */
	private static final Object KEY_COLOR = "color";
	private static final Object VALUE_COLOR_RED   = 1;
	private static final Object VALUE_COLOR_GREEN = 2;
	private static final Object VALUE_COLOR_BLUE  = 3;
	private static final Object VALUE_COLOR_NAKED = 4;
	/**
	 * Values for the "segmented" client property, also compared with ==. They decide which sides
	 * of the shape are pushed past the button bounds, so neighbouring buttons look joined.
	 */
	private static final Object KEY_SEGMENTED            = "segmented";
	private static final Object VALUE_SEGMENTED_LEFT     = 1;
	private static final Object VALUE_SEGMENTED_CENTER   = 2;
	private static final Object VALUE_SEGMENTED_RIGHT    = 3;
	private static final Object VALUE_SEGMENTED_TOP      = 4;
	private static final Object VALUE_SEGMENTED_MIDDLE   = 5;
	private static final Object VALUE_SEGMENTED_BOTTOM   = 6;
	/**
	 * One instance is returned for every button, so anything kept in its fields, such as
	 * colorType, is shared by all of them. Per-button choices live only in client properties and
	 * the button model.
	 */
	private static final SHButtonUI buttonUI = new SHButtonUI();
	
	/**
	 * Read once, when the shared instance is created at class initialisation. It chooses the light
	 * or dark shadow, the disabled text style and the color set for every button.
	 */
	private SHStyle.ColorType colorType = SHStyle.ColorType.getCurrent();
	
	/**
	 * Half-pixel border on Retina displays and one pixel elsewhere. getBorderStrokeWidth returns
	 * the same widths, so shapes sized from it line up with the drawn border.
	 */
	private static final Stroke borderStrokeHiDPI = new BasicStroke(0.5f);
	private static final Stroke borderStroke = new BasicStroke(1f);
	
	/**
	 * Whenever the opaque property changes, it is forced back to false. Setting false when it is
	 * already false fires no further event, so this does not loop.
	 */
	static final PropertyChangeListener opaqueListener = evt -> ((JComponent)evt.getSource()).setOpaque(false);
	
	/**
	 * The component must be a JButton or the cast fails. The icon-text gap is passed through the
	 * look and feel scaling each time this runs. Rollover is switched on so the model reports
	 * hover for the fill, and the shared instance is returned.
	 */
	public static ComponentUI createUI(JComponent c) {
		JButton b = (JButton)c;
		
		b.setIconTextGap(SimpleHelpLookAndFeel.scale(b.getIconTextGap()));
		b.setRolloverEnabled(true);
		c.setOpaque(false);
		return buttonUI;
	}
	
	// COLORS AND DIMENSIONS
	
	public static Stroke getBorderStroke() {
		if (OSMac.isOSXRetina())
			return borderStrokeHiDPI;
		else
			return borderStroke;
	}
	
	public static float getBorderStrokeWidth() {
		if (OSMac.isOSXRetina())
			return 0.5f;
		else
			return 1.0f;
	}
	/**
	 * Registers the listener that keeps the button non-opaque. uninstallListeners removes the same
	 * shared listener, so it does not stay on a button after its UI is replaced.
	 */
	@Override
	protected void installListeners(AbstractButton b) {
		super.installListeners(b);
		b.addPropertyChangeListener("opaque", opaqueListener);
	}

	@Override
	protected void uninstallListeners(AbstractButton b) {
		super.uninstallListeners(b);
		b.removePropertyChangeListener("opaque", opaqueListener);
	}
	
	public static Color getBorderColor(SHUI.ButtonColor button, boolean enabled) {
		if (enabled)
			return button.border;
		else
			return button.getDisabledBorder();
	}
	
	/**
	 * Delegates to the ButtonColor gradient, with height sizing the gradient to the button. The
	 * overload below passes false for both selected and rollover.
	 */
	public static Paint getFill(SHUI.ButtonColor color, boolean enabled, int height, boolean isSelected, boolean isRollover) {
		return color.getGradient(enabled, height, isSelected, isRollover);
	}
	
	public static Paint getFill(SHUI.ButtonColor color, boolean enabled, int height) {
		return color.getGradient(enabled, height, false, false);
	}

	@Override
	public void paint(Graphics g, JComponent c) {
		AbstractButton button = (AbstractButton)c;
		// With content area filling turned off, no shadow, fill or border is drawn, and
		// super.paint draws only the icon and text.
		if (button.isContentAreaFilled()) {
			Graphics2D g2d = (Graphics2D)g;
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			
			float stroke = getBorderStrokeWidth();
			int arc = SHStyle.ARC;
			// The full stroke width is taken off the height so the bottom border line stays inside
			// the component, while the width loses only half a stroke.
			float height = button.getHeight() - stroke;
			
			Shape shape;
			Object segmentedProperty = button.getClientProperty(KEY_SEGMENTED); //the value of this property may be null or one of the above
			// Round wins over segmentation: any non-null value draws an ellipse filling the
			// button. A segment value still adds the inner divider drawn further down.
			if (button.getClientProperty(ROUND) != null) {
				shape	= new Arc2D.Double(0, 0, button.getWidth() - (stroke / 2), height, 0, 360, Arc2D.OPEN);
			} else if (segmentedProperty == null) {
				shape = new RoundRectangle2D.Double(0, 0, button.getWidth() - (stroke / 2), height, arc, arc);
			} else
				if (segmentedProperty == VALUE_SEGMENTED_LEFT) {
					// Segment shapes push the corners that should look square past the button
					// edges, where painting is clipped. Left adds 10 to the width so the right
					// corners fall outside; a 60-wide button gets a 70-wide shape ending 10 px
					// past its right edge.
					shape = new RoundRectangle2D.Double(0, 0, button.getWidth() + 10, height, arc, arc);
				} else
					if (segmentedProperty == VALUE_SEGMENTED_CENTER) {
						// Center starts 5 px left of the button and ends 5 px right of it, so
						// neither side shows rounded corners.
						shape = new RoundRectangle2D.Double(-5, 0, button.getWidth() + 10, height, arc, arc);
					} else
						if (segmentedProperty == VALUE_SEGMENTED_RIGHT) {
							// Right starts 5 px to the left but ends at width - 1, so only its
							// right corners stay rounded and visible.
							shape = new RoundRectangle2D.Double(-5, 0, button.getWidth() + 4, height, arc, arc);
						} else
							if (segmentedProperty == VALUE_SEGMENTED_TOP) {
								// Top, middle and bottom are the vertical forms of left, center
								// and right: height + 10 hides the lower corners, and a -5 offset
								// hides the upper ones.
								shape = new RoundRectangle2D.Double(0, 0, button.getWidth() - (stroke / 2), height + 10, arc, arc);
							} else
								if (segmentedProperty == VALUE_SEGMENTED_MIDDLE) {
									shape = new RoundRectangle2D.Double(0, -5, button.getWidth() - (stroke / 2), height + 10, arc, arc);
								} else { //then the property must equal VALUE_SEGMENTED_BOTTOM
									// Starts 5 px above the button and ends one pixel above
									// height, so only the lower corners stay rounded.
									shape = new RoundRectangle2D.Double(0, -5, button.getWidth() - (stroke / 2), height + 4, arc, arc);
								}

			Shape clip = g2d.getClip();
			try {
				// For the shadow, a strip reaching from two pixels above the bottom edge to two
				// below it is set as the clip. The button shape, shifted down by shadowHeight, is
				// filled through that strip, so only the shifted lower outline shows.
				int shadowHeight = 2;

				Rectangle rect = new Rectangle(1, button.getHeight() - 2, button.getWidth() - 2, 2 + shadowHeight);
				// The cyclic gradient runs horizontally from transparent at rect.x to alpha 100 at
				// midX and back again. For a 100-wide button the strip spans x 1 to 99 and midX is
				// 50, so the shadow is darkest in the centre and fades out at both ends.
				int midX = rect.width / 2 + rect.x;

				GradientPaint p;
				// Light themes use a translucent grey shadow and dark themes a translucent black
				// one.
				if (colorType.isLight())
					p = new GradientPaint(rect.x, 0, new Color(192, 192, 192, 0), midX, 0, new Color(192, 192, 192, 100), true);
				else
					p = new GradientPaint(rect.x, 0, new Color(0, 0, 0, 0), midX, 0, new Color(0, 0, 0, 100), true);
				// setClip replaces the current clip. The original is saved above and restored in
				// the outer finally, so the fill and border that follow are not limited to the
				// strip.
				g2d.setClip(rect);
				g2d.setPaint(p);

				AffineTransform transform = g2d.getTransform();
				try {
					// The translation is undone in the inner finally before the clip is restored,
					// so later drawing uses the unshifted shape.
					g2d.translate(0, shadowHeight);
					g2d.fill(shape);
				} finally {
					g2d.setTransform(transform);
				}
			} finally {
				g2d.setClip(clip);
			}

			Paint fill;
			// The fill depends on the color property and the model state. When no paint is
			// returned, filling is skipped and only the border is drawn.
			if ((fill = getFill(button)) != null) {
				g2d.setPaint(fill);
				g2d.fill(shape);
			}
			g2d.setStroke(getBorderStroke());
			g2d.setColor(getBorderColor(button));
			g2d.draw(shape);

			//for segmented buttons draw inner border(s)
			if (segmentedProperty != null) {
				// Left and center shapes have no visible right edge, since it lies outside the
				// button, so a vertical divider is drawn at width - stroke. Right and bottom
				// segments show their own outer edge.
				if ((segmentedProperty == VALUE_SEGMENTED_LEFT) || (segmentedProperty == VALUE_SEGMENTED_CENTER)) {
					g2d.draw(new Line2D.Float(button.getWidth() - stroke, 0, button.getWidth() - stroke, height));
				} else
					if ((segmentedProperty == VALUE_SEGMENTED_TOP) || (segmentedProperty == VALUE_SEGMENTED_MIDDLE)) {
						// Top and middle segments get a horizontal divider along the bottom
						// instead.
						g2d.draw(new Line2D.Float(0, button.getHeight() - stroke, button.getWidth(), button.getHeight() - stroke));
					}
			}
		}
		// Runs last so the icon and text are drawn over the background.
		super.paint(g, c);
	}

	private Paint getFill(AbstractButton button) {
		// Armed, meaning pressed, counts as selected, so the button shows its selected gradient
		// while the mouse is held down.
		boolean isSelected = button.getModel().isSelected() || button.getModel().isArmed();
		boolean isRollover = button.getModel().isRollover();
		Object colorProperty = button.getClientProperty(KEY_COLOR);
		// Colors apply to the fill only while the button is enabled, so a disabled colored button
		// gets the normal gradient. getBorderColor still uses its color regardless.
		if (button.isEnabled() && (colorProperty != null)) {
			if (colorProperty == VALUE_COLOR_BLUE)
				return getFill(SHUI.BUTTON_BLUE.get(colorType), button.getModel().isEnabled(), button.getHeight(), isSelected, isRollover);
			if (colorProperty == VALUE_COLOR_GREEN) {
				return getFill(SHUI.BUTTON_GREEN.get(colorType), button.getModel().isEnabled(), button.getHeight(), isSelected, isRollover);
			}
			if (colorProperty == VALUE_COLOR_RED) {
				return getFill(SHUI.BUTTON_RED.get(colorType), button.getModel().isEnabled(), button.getHeight(), isSelected, isRollover);
			}
			if (colorProperty == VALUE_COLOR_NAKED) {
				return getFill(SHUI.BUTTON_NAKED.get(colorType), button.getModel().isEnabled(), button.getHeight(), isSelected, isRollover);
			}
		}
		return getFill(SHUI.BUTTON_NORMAL.get(colorType), button.getModel().isEnabled(), button.getHeight(), isSelected, isRollover);
	}
	protected Color getBorderColor(AbstractButton button) {
		// Combo box arrow buttons always get the normal border, even though SHComboBoxButton marks
		// itself blue, so only their fill can be blue.
		if (button instanceof SHComboBoxButton)
			return getBorderColor(SHUI.BUTTON_NORMAL.get(colorType), button.isEnabled());
		else {
			Object colorProperty = button.getClientProperty(KEY_COLOR);
			if (colorProperty != null) {
				if (colorProperty == VALUE_COLOR_BLUE)
					return getBorderColor(SHUI.BUTTON_BLUE.get(colorType), button.getModel().isEnabled());
				if (colorProperty == VALUE_COLOR_GREEN) {
					return getBorderColor(SHUI.BUTTON_GREEN.get(colorType), button.getModel().isEnabled());
				}
				if (colorProperty == VALUE_COLOR_RED) {
					return getBorderColor(SHUI.BUTTON_RED.get(colorType), button.getModel().isEnabled());
				}
				if (colorProperty == VALUE_COLOR_NAKED) {
					return getBorderColor(SHUI.BUTTON_NAKED.get(colorType), button.getModel().isEnabled());
				}
			}
			return getBorderColor(SHUI.BUTTON_NORMAL.get(colorType), button.getModel().isEnabled());
		}
	}
	/**
	 * Skips the default update, which would first fill an opaque component's background with a
	 * plain rectangle. paint draws the whole background here.
	 */
	@Override
	public void update(Graphics g, JComponent c) {
		paint(g, c);
	}
	
	
	public static void makeButtonNormal(JButton button) {
		// A null value removes the property, so the fill and border fall back to BUTTON_NORMAL.
		button.putClientProperty(KEY_COLOR, null);
	}
	
	public static void makeButtonRed(JButton button) {
		button.putClientProperty(KEY_COLOR, VALUE_COLOR_RED);
	}
	public static void makeButtonGreen(JButton button) {
		button.putClientProperty(KEY_COLOR, VALUE_COLOR_GREEN);
	}
	public static void makeButtonBlue(JButton button) {
		button.putClientProperty(KEY_COLOR, VALUE_COLOR_BLUE);
	}
	
	/**
	 * Each helper sets one position on one button. SegmentedButtonGroup assigns these positions in
	 * order for a whole row or column.
	 */
	public static void makeButtonSegmentedRight(AbstractButton button) {
		button.putClientProperty(KEY_SEGMENTED, VALUE_SEGMENTED_RIGHT);
	}
	public static void makeButtonSegmentedLeft(AbstractButton button) {
		button.putClientProperty(KEY_SEGMENTED, VALUE_SEGMENTED_LEFT);
	}
	public static void makeButtonSegmentedTop(AbstractButton button) {
		button.putClientProperty(KEY_SEGMENTED, VALUE_SEGMENTED_TOP);
	}
	public static void makeButtonSegmentedBottom(AbstractButton button) {
		button.putClientProperty(KEY_SEGMENTED, VALUE_SEGMENTED_BOTTOM);
	}
	public static void makeButtonSegmentedCenter(AbstractButton button) {
		button.putClientProperty(KEY_SEGMENTED, VALUE_SEGMENTED_CENTER);
	}
	public static void removeSegmentation(AbstractButton button) {
		button.putClientProperty(KEY_SEGMENTED, null);
	}
	
	
	public static void makeButtonNaked(AbstractButton button) {
		button.putClientProperty(KEY_COLOR, VALUE_COLOR_NAKED);
	}
	

	/**
	 * Assigns segment positions in the order buttons are added, horizontally or vertically. Each
	 * new last button demotes the previous last one to a center or middle piece.
	 */
	public static class SegmentedButtonGroup {
		private AbstractButton previousButton = null;
		private byte buttonCount = 0;
		private final boolean vertical;

		public SegmentedButtonGroup() {
			this(false);
		}

		public SegmentedButtonGroup(boolean vertical) {
			this.vertical = vertical;
		}

		/**
		 * Passing single button will effectively remove segmentation property from it.
		 */
		public static void createSegmentedButtonGroup(boolean vertical, AbstractButton... buttons) {
			// A lone button is not joined to anything, so its segmentation is cleared. An empty
			// array creates a group that changes nothing.
			if (buttons.length == 1) //removes segmented property from the button
				removeSegmentation(buttons[0]);
			else {
				SegmentedButtonGroup group = new SegmentedButtonGroup(vertical);
				for (AbstractButton button : buttons) {
					group.addButton(button);
				}
			}
		}

		public static void createSegmentedButtonGroup(AbstractButton b1, AbstractButton b2) {
			createSegmentedButtonGroup(false, b1, b2);
		}

		public static void createSegmentedButtonGroup(boolean vertical, AbstractButton b1, AbstractButton b2) {
			SegmentedButtonGroup group = new SegmentedButtonGroup(vertical);
			group.addButton(b1);
			group.addButton(b2);
		}

		public static void createSegmentedButtonGroup(AbstractButton... buttons) {
			createSegmentedButtonGroup(false, buttons);
		}

		/**
		 * With three horizontal buttons A, B and C, A becomes LEFT and B becomes RIGHT; then C
		 * becomes RIGHT and B is changed to CENTER. The vertical branch does the same with TOP,
		 * BOTTOM and MIDDLE.
		 */
		public void addButton(AbstractButton button) {
			if (!vertical) {
				if (buttonCount == 0) {
					button.putClientProperty(SHButtonUI.KEY_SEGMENTED, SHButtonUI.VALUE_SEGMENTED_LEFT);
				} else if (buttonCount == 1) {
					button.putClientProperty(SHButtonUI.KEY_SEGMENTED, SHButtonUI.VALUE_SEGMENTED_RIGHT);
				} else {
					button.putClientProperty(SHButtonUI.KEY_SEGMENTED, SHButtonUI.VALUE_SEGMENTED_RIGHT);
					previousButton.putClientProperty(SHButtonUI.KEY_SEGMENTED, SHButtonUI.VALUE_SEGMENTED_CENTER);
				}
			} else {
				if (buttonCount == 0) {
					button.putClientProperty(SHButtonUI.KEY_SEGMENTED, SHButtonUI.VALUE_SEGMENTED_TOP);
				} else if (buttonCount == 1) {
					button.putClientProperty(SHButtonUI.KEY_SEGMENTED, SHButtonUI.VALUE_SEGMENTED_BOTTOM);
				} else {
					button.putClientProperty(SHButtonUI.KEY_SEGMENTED, SHButtonUI.VALUE_SEGMENTED_BOTTOM);
					previousButton.putClientProperty(SHButtonUI.KEY_SEGMENTED, SHButtonUI.VALUE_SEGMENTED_MIDDLE);
				}
			}
			// The previous button is kept so the next add can demote it; from the third add on it
			// is never null.
			previousButton = button;
			buttonCount++;
		}
	}
	
	
	
	/**
	 * The baseline is textRect.y plus the font ascent. getTextShiftOffset adds BasicButtonUI's
	 * pressed-text shift to both coordinates, and the mnemonic character is underlined.
	 */
	@Override
	protected void paintText(Graphics g, JComponent c, Rectangle textRect, String text) {
		AbstractButton b = (AbstractButton)c;
		ButtonModel model = b.getModel();
		FontMetrics fm		= LegacySwingUtils.getFontMetrics(c, g);
		int mnemonicIndex = b.getDisplayedMnemonicIndex();
		
		/* Draw the Text */
		if (model.isEnabled()) {
			g.setColor(b.getForeground());
			LegacySwingUtils.drawStringUnderlineCharAt(c, g, text, mnemonicIndex, textRect.x + getTextShiftOffset(),
					textRect.y + fm.getAscent() + getTextShiftOffset());
		} else if (colorType.isLight())
		{
			// Disabled text in light themes is drawn twice: a brighter copy one pixel lower, then
			// a darker copy at the normal position, giving an engraved look.
			g.setColor(b.getBackground().brighter());
			LegacySwingUtils.drawStringUnderlineCharAt(c, g, text, mnemonicIndex, textRect.x + getTextShiftOffset(),
					textRect.y + fm.getAscent() + getTextShiftOffset() + 1);
			g.setColor(b.getBackground().darker());
			LegacySwingUtils.drawStringUnderlineCharAt(c, g, text, mnemonicIndex, textRect.x + getTextShiftOffset(),
					textRect.y + fm.getAscent() + getTextShiftOffset());
		} else {
			// Dark themes draw disabled text once, in the look and feel's inactive text color.
			g.setColor(UIManager.getColor("textInactiveText"));
			LegacySwingUtils.drawStringUnderlineCharAt(c, g, text, mnemonicIndex,
					textRect.x + getTextShiftOffset(), textRect.y + fm.getAscent() + getTextShiftOffset());
		}
	}
}
