package utils.swing.icons.colorproviders;

import java.awt.Color;

public interface ColorProvider
{
	/**
	 * @param key controls the hue of the colour do taste, values range exclusively from [0,1]
	 * @return colour of choice this next time.
	 */
	public Color nextColor(double key);
	
	/**
	 * Gives the next background colour for the same key; implementations may ignore the key
	 * entirely.
	 */
	public Color nextBackgroundColor(double key);
	
}
