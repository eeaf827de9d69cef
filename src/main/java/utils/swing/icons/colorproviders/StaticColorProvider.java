/*
 * Wraps colour generation in subclasses with optional fixed overrides: each public getter returns
 * the override when one is set and otherwise calls the matching produce method. The key argument
 * is accepted for the ColorProvider contract but ignored.
 */
package utils.swing.icons.colorproviders;

import java.awt.Color;

/**
 * A thing to manage overriding of colours IN BACKGROUND and providing pastels, shades and grey shades.
 *
 */
public abstract class StaticColorProvider implements ColorProvider
{
	private Color overrideForeground=null;
	public Color overrideBackground=null;
	
	public StaticColorProvider()
	{
		
	}
	
	public Color nextColor(double key)
	{
		return nextColor();
	}
	public Color nextBackgroundColor(double key)
	{
		// The background override wins over generation; the foreground path never consults it.
		if (overrideBackground!=null)
			return overrideBackground;
		return nextBackgroundColor();
	}
	

	public final Color nextColor()
	{
		if (overrideForeground!=null)
			return overrideForeground;
		else
		{
			return produceNextColor();
		}
	}
	
	public final Color nextBackgroundColor()
	{
		if (overrideBackground!=null)
			return overrideBackground;
		else
		{
			return produceNextBackgroundColor();
		}
	}
	

	protected abstract Color produceNextColor();

	protected abstract Color produceNextBackgroundColor();
	/**
	 * Passing null clears the override, so generated background colours resume.
	 */
	public void setOverrideBackground(Color overrideBackground)
	{
		this.overrideBackground = overrideBackground;
	}
	
	
}
