/*
 * Yields random medium-light colours, each RGB channel drawn on its own, and background colours
 * are drawn exactly like foreground ones.
 */
package utils.swing.icons.colorproviders;

import java.awt.Color;
import java.util.Random;

public class PastelColorProvider extends StaticColorProvider
{
	private final Random r;
	
	
	public PastelColorProvider()
	{
		this(new Random());
	}
	
	public PastelColorProvider(Random r)
	{
		this.r=r;
	}
	
	public Color produceNextColor()
	{
		return new Color(col(),col(),col());
	}
	protected Color produceNextBackgroundColor()
	{
		return produceNextColor();
	}
	
	private int col()
	{
		// nextInt(150) gives 0 to 149, so every channel falls in 80 to 229.
		return 80+r.nextInt(150);
	}
	
}
