/*
 * Base for animations that move from a start point to an end point over a number of cycles, with
 * Integer.MAX_VALUE meaning an unbounded duration or no end coordinate. onCycle advances one step,
 * lets the subclass update, snaps to the end on the last step and notifies the owner. When the run
 * ends it reports through onAdded and either stops or, with repeat set, restarts.
 */
package unnamed;

public abstract class TimedAnimation extends Animation
{
   protected int startX;
   protected int startY;
   protected int endX;
   protected int endY;
   protected int currentX;
   protected int currentY;
   protected int duration;
   protected int elapsed;

   private boolean reversing;
   private boolean repeat;
   private int repeatCount;


   public TimedAnimation(int anchor, int startX, int startY,
                         int endX, int endY, int duration)
   {
      super(anchor);
      // Rejects an unset start, a non-positive duration, and an unbounded duration combined with a
      // missing end coordinate.
      if ((startX == Integer.MAX_VALUE) || (startY == Integer.MAX_VALUE) || 
          (duration <= 0) ||
          (  (duration == Integer.MAX_VALUE)
          && ( (endX == Integer.MAX_VALUE) || (endY == Integer.MAX_VALUE))))
      {
         throw ExceptionConstants.illegalArgument;
      }
      initialize(startX, startY, endX, endY, duration);
      repeat = false;
      repeatCount = 0;
   }

   protected boolean onCycle()
   {
      elapsed++;
      // With duration 30, steps run at elapsed 1 to 30 and the call reaching 31 ends the run; an
      // unbounded run ends on the call after update returned false.
      if (((duration != Integer.MAX_VALUE) && (elapsed > duration))
        || ((duration == Integer.MAX_VALUE) && (reversing)))
      {
         if (getOwner() != null)
            getOwner().onAdded(this);
         if (!repeat)
            return false; // end of lifetime
         initialize(this.startX, startY, endX, endY, duration);
         repeatCount++;
         onTick(repeatCount);
         // A repeat whose start equals its end has nothing to move, so if the animation isn't
         // running a further cycle runs at once.
         if ((startX == endX) && (startY == endY))
         {
            if (!isRunning())
               onCycle();
         }
         return true;
      }
      reversing = !update();

      // snap to the end position once the end state is reached
      if ((endX != Integer.MAX_VALUE) && (endY != Integer.MAX_VALUE)
         && (  ((duration == Integer.MAX_VALUE) && (reversing)) 
            || ((duration != Integer.MAX_VALUE) && (elapsed == duration))))
      {
         currentX = endX;
         currentY = endY;   
      }

      if (getOwner() != null)
         getOwner().onChanged(this);

      tickChildren();
      return true;
   }

   public void reset()
   {
      super.reset();
      initialize(startX, startY, endX, endY, duration);
   }

   protected abstract void onTick(int repeatCount);

   /**
    * Percent of elapsed over duration, e.g. 10 of 40 gives 25; unbounded runs report only 0 or
    * 100.
    */
   public int getProgress()
   {
      if (duration == Integer.MAX_VALUE)
         return (reversing) ? 100 : 0;
      return (elapsed <= duration) ? elapsed * 100 / duration : 100;
   }

   public boolean isFinished()
   {
      if (duration == Integer.MAX_VALUE)
         return reversing;
      return elapsed > duration;
   }

   public void setRepeat(boolean repeat)
   {
      this.repeat = repeat;
      if (repeat)
         repeatCount = 0;
   }

   public boolean isRepeat()
   {
      return repeat;
   }

   public int getRepeatCount()
   {
      return (repeat) ? repeatCount : 0;
   }

   public int getCurrentX()
   {
      if ((endX != Integer.MAX_VALUE)
            && isFinished())
         return endX;
      return currentX;
   }

   public int getCurrentY()
   {
      if ((endY != Integer.MAX_VALUE)
            && isFinished())
         return endY;
      return currentY;
   }

   public int getEndX()
   {
      return endX;
   }

   private void initialize(int startX, int startY, int endX, int endY, int duration)
   {
      this.duration = duration;
      this.startX = startX;
      this.startY = startY;
      this.endX = endX;
      this.endY = endY;
      currentX = startX;
      currentY = startY;
      elapsed = 0;
      reversing = false;
   }
}
