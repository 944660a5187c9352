/*
 * Moves a point from a start position to an end position with an elastic swing around the target.
 * Each update recomputes currentX and currentY from the elapsed time. The swing size on each axis
 * is that axis's distance times the amplitude factor.
 */
package unnamed;

public class ElasticMover extends TimedAnimation
  
{
	private double scaleX;
	private double scaleY;
	private double period;
	
	public ElasticMover(int type, int startX, int startY, int endX, int endY, int duration, double amplitude) 
	{
		this(type, startX, startY, endX, endY, duration, 1.0D, amplitude);
	}

	public ElasticMover(int type, int startX, int startY, int endX, int endY, int duration, double amp, double period) 
	{
		super(type, startX, startY, endX, endY, duration);
		// Scaling by the distance makes a longer move swing further; for example, 100 px with amp
		// 0.5 gives 50.
		scaleX = Math.abs(endX - startX) * amp;
		scaleY = Math.abs(endY - startY) * amp;
		
		// A negative period means half the duration, so a duration of 400 gives a period of 200.
		if (period < 0.0D) 
		{
			this.period = (duration / 2.0D);
		} 
		else 
		{
			this.period = period;
		}
	}

	protected boolean update() 
	{
		// Adding 0.5 before floor rounds to the nearest pixel.
		this.currentX = ((int) Math.floor(elasticEase(this.elapsed, this.startX, this.endX - this.startX, this.duration, this.scaleX, this.period) + 0.5D));
		this.currentY = ((int) Math.floor(elasticEase(this.elapsed, this.startY, this.endY - this.startY, this.duration, this.scaleY, this.period) + 0.5D));
		
		return true;
	}

	protected void onTick(int elapsed) 
	{
		
	}

	private double elasticEase(int time, int start, int delta, int duration, double amplitude, double period) 
	{
		double time_ = 1.0D * time / duration;
		if (time == 0) 
		{
			return start;
		}
		
		if (time_ == 1.0D) 
		{
			return start + delta;
		}
		
		// A period of zero falls back to 0.3 of the duration.
		if (period == 0.0D) 
		{
			period = duration * 0.3D;
		}
		
		// The swing follows the direction of travel, and no distance means no swing.
		if (delta < 0) 
		{
			amplitude = -amplitude;
		} 
		else if (delta == 0) 
		{
			amplitude = 0.0D;
		}

		// The envelope 1 − sqrt(1 − (t − 1)²) is 1 at t = 0 and 0 at t = 1, so the sine swing is
		// largest at the start and fades until the value settles on start + delta.
		return amplitude * (1.0D - Math.sqrt(1.0D - (time_ - 1.0D) * (time_ - 1.0D))) * Math.sin(6.283185307179586D * (time_ * duration - period / 4.0D) / period) + delta + start;
	}
}
