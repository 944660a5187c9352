/*
 * Moves a point from its start to its end position along a bounce-out curve. update recomputes
 * both coordinates from the elapsed time on each call, rounds them to the nearest integer and
 * always returns true.
 */
package unnamed;

public class BounceTween extends TimedAnimation
{
    public BounceTween (int i, int j, int k, int l, int i1, int j1)
    {
        super (i, j, k, l, i1, j1);
    }

    protected boolean update ()
    {
        currentX = (int)Math.floor (bounceOut (elapsed, startX, endX - startX, duration) + 0.5D);
        currentY = (int)Math.floor (bounceOut (elapsed, startY, endY - startY, duration) + 0.5D);
        return true;
    }

    protected void onTick (int i)
    {
    }

    private double bounceOut (int time, int start, int change, int total)
    {
        elapsed2 = time;
        duration2 = total;
        // The cut points are 4/11, 8/11 and 10/11, and 7.5625 is 121/16, so each parabola touches
        // start + change at its edge. For example, progress 0.5 gives 0.765625 of change, and
        // progress 1 gives exactly 1.0.
        progress = elapsed2 / duration2;
        if (progress < 0.36363636363636365D)
        {
            return change * (7.5625D * progress * progress) + start;
        }
        if (progress < 0.72727272727272729D)
        {
            progress -= 0.54545454545454541D;
            return change * (7.5625D * progress * progress + 0.75D) + start;
        }
        if (progress < 0.90909090909090906D)
        {
            progress -= 0.81818181818181823D;
            return change * (7.5625D * progress * progress + 0.9375D) + start;
        } else
        {
            progress -= 0.95454545454545459D;
            return change * (7.5625D * progress * progress + 0.984375D) + start;
        }
    }

    private double elapsed2;
    private double duration2;
    private double progress;
}
