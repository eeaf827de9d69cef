package utils.swing.icons.colorproviders;

import java.awt.Color;

/**
 * Colourafies a greyscale demand over 1, from a desired strongish strting colour.
 * 
 *
 */
public class HueColourProvider extends StaticColorProvider
{
	private final boolean colorUp;
	private final Color base;
	
	public HueColourProvider(Color brightBase)
	{
		this(brightBase,true);
	}
	
	
	/**
	 * 
	 * @param brightBase colour to start from, represnting a demand of 0.
	 * @param colorUp whether to be generating up the spectrum or down for backgrounds (redundant?)
	 */
	public HueColourProvider(Color brightBase, boolean colorUp)
	{
		base=brightBase;
		this.colorUp=colorUp;
	}
	
	/**
	 * Foreground goes up towards white when colorUp, down towards black otherwise; backgrounds
	 * take the opposite direction.
	 */
	protected Color produceNextColor()
	{
		if (colorUp)
			return nextUpColor();
		else
			return nextDownColor();
	}
	
	protected Color nextUpColor()
	{
		double rand = Math.random();
		// Each channel moves a random fraction of the way from base to 255, so the result stays
		// within 0 to 255; e.g. red 100 with rand 0.5 gives 177.
		return new Color(
				(int)(base.getRed()+((255-base.getRed())*rand)),
				(int)(base.getGreen()+((255-base.getGreen())*rand)),
				(int)(base.getBlue()+((255-base.getBlue())*rand)));
	}

	protected Color produceNextBackgroundColor()
	{
		
		if (!colorUp)
			return nextUpColor();
		else
			return nextDownColor();
	}
	
	protected Color nextDownColor()
	{
		double rand = Math.random();
		// Scales every channel by the same random factor, giving a darker shade of base anywhere
		// between black and base itself.
		return new Color(
				(int)(base.getRed()*rand),
				(int)(base.getGreen()*rand),
				(int)(base.getBlue()*rand));
	}
	
}
