/*
 * Fades linearly from a start colour to an end colour, alpha included, giving one colour per
 * nextColor call. With andBack it turns at the end and fades back, ping-ponging; without it, it
 * keeps returning the end colour once reached.
 */
package utils.swing.images;

import java.awt.Color;

public class ColorFader
{
	private final Color startColor;
	private final Color endColor;
	private final boolean andBack;
	private final int steps;
	
	private int step=0;
	private boolean goingBack=false;
	
	public ColorFader(Color startColor, Color endColor, int steps,boolean andBack)
	{
		this.startColor = startColor;
		this.endColor = endColor;
		this.andBack=andBack;
		this.steps=steps;
		
	}
	
	public boolean atStart()
	{
		return step==0;
	}
	
	public Color nextColor()
	{
		int r=startColor.getRed();
		int g=startColor.getGreen();
		int b=startColor.getBlue();
		int a=startColor.getAlpha();
		int er=endColor.getRed();
		int eg=endColor.getGreen();
		int eb=endColor.getBlue();
		int ea=endColor.getAlpha();
		// Example: with 4 steps, step 1 gives factor 0.25, a quarter of the way.
		double factor=(double)step/steps;
		Color nextColor = new Color((int)(r+(er-r)*factor),(int)(g+(eg-g)*factor),(int)(b+(eb-b)*factor),(int)(a+(ea-a)*factor));
		
		// The colour is computed before step moves, so the first call returns the start colour.
		if (step == steps)
		{
			if (andBack && !goingBack )
			{
				goingBack=true;
				step--;
			}
		}
		else if (step==0)
		{
			if (goingBack)
			{
				goingBack=false;
			}
			step++;
		}
		else
		{
			if (goingBack )
			{
				step--;
			}
			else 
			{
				step++;
			}
		}
		return nextColor;
	}
}
