/*
 * Moves a point on a circle around (originX, originY) by rotating the start position through an
 * angle. While a target animation is set and unfinished, the angle is the target's current X;
 * otherwise it is a share of delay that grows with elapsed time. fromPos and toPos are scratch
 * buffers reused by every update.
 */
package unnamed;

public class ChaseTween extends TimedAnimation
{
    public ChaseTween (int i, int j, int k, int originX, int originY, int j1, int delay)
    {
        super (i, j, k, 0x7fffffff, 0x7fffffff, j1);
        this.originX = originX;
        this.originY = originY;
        this.delay = delay;
        fromPos = new int[2];
        toPos = new int[2];
    }

    protected boolean update ()
    {
        if (target != null)
        {
            if (target.isFinished ())
            {
                // A finished target is detached and cleared, so later updates fall through to the
                // delay branch.
                removeChild (target);
                target = null;
            } else
            {
                int angle = target.getCurrentX ();
                fromPos[0] = startX - originX;
                fromPos[1] = startY - originY;
                ImageTransform.rotatePoint (fromPos, toPos, 1.0D, 1.0D, angle);
                currentX = toPos[0] + originX;
                currentY = toPos[1] + originY;
            }
        } else
        if (delay != 0)
        {
            // This is integer division: elapsed 250, delay 360 and duration 1000 give angle 90. A
            // zero delay leaves the position where it is.
            int angle = (elapsed * delay) / duration;
            fromPos[0] = startX - originX;
            fromPos[1] = startY - originY;
            ImageTransform.rotatePoint (fromPos, toPos, 1.0D, 1.0D, angle);
            currentX = toPos[0] + originX;
            currentY = toPos[1] + originY;
        }
        return true;
    }

    protected void onTick (int i)
    {
        if (target != null)
        {
            target.reset ();
        }
    }

    private int originX;
    private int originY;
    private int delay;
    private TimedAnimation target;
    private int fromPos[];
    private int toPos[];
}
