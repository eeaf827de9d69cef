/*
 * Picks random colours on the straight RGB line between two end colours, split at their midpoint:
 * foreground colours come from the middle-to-max half and background colours from the
 * min-to-middle half.
 */
package utils.swing.icons.colorproviders;

import java.awt.Color;

/**
 * Colourafies a greyscale demand over 1, from a range of two strongish strting colours (like blue and orange).
 * 
 *
 */
public class TwoHueColourProvider extends StaticColorProvider
{
	private final Color min;
	private final Color middle;
	private final Color max;
	
	public TwoHueColourProvider(Color min,Color max)
	{
		this.min=min;
		this.max=max;
		
		// Integer division truncates, so red 0 and 255 give a middle red of 127.
		this.middle=new Color(min.getRed()+(max.getRed()-min.getRed())/2,
				min.getGreen()+(max.getGreen()-min.getGreen())/2,
				min.getBlue()+(max.getBlue()-min.getBlue())/2);
	}
	
	protected Color produceNextColor()
	{
		return nextColor(true);
	}

	protected Color produceNextBackgroundColor()
	{
		return nextColor(false);
	}
	
	protected Color nextColor(boolean up)
	{
		double rand = Math.random();
		Color left;
		Color right;
		if (up)
		{
			left=middle;
			right=max;
		}
		else
		{
			left=min;
			right=middle;
		}
		int diffR=right.getRed()-left.getRed();
		int diffG=right.getGreen()-left.getGreen();
		int diffB=right.getBlue()-left.getBlue();
		
		// One rand serves all three channels, keeping the result on the line; e.g. diff 128 and
		// rand 0.5 add 64.
		return new Color(
				(int)(left.getRed()+diffR*rand),
				(int)(left.getGreen()+diffG*rand),
				(int)(left.getBlue()+diffB*rand));
	}
	
}
