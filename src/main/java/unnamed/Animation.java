package unnamed;

public abstract class Animation {

	/**
	 * A period of 0 or less means tick() never does anything.
	 */
	private int period;
	/**
	 * onCycle runs once every interval ticks.
	 */
	private int interval;
	//Ticks counted in the current cycle
	private int tickCount;
	//Whether the animation is suspended
	private boolean suspended;
	//Notified when the animation ends
	private ItemObserver owner;
	
	private ObjectList children;

	/**
	 * Limit kind: 0 none, 1 milliseconds, 2 ticks. It is kept after the limit runs out so reset
	 * can restart it.
	 */
	private int mode;
	
	/**
	 * Same values as mode, but set to 0 when the limit runs out. isRunning reads this field.
	 */
	private int type;
	private long startTime;
	/**
	 * The limit given to start2, restored by reset.
	 */
	private long initialValue;

	//Ticks or milliseconds left
	private long remaining;

	/**
	 * Constructs a generic <code>Animation</code> instance using the
	 * specified animation cycle period measured in ticks.
	 * @param period the cycle period after which an animation update should occur
	 * @throws IllegalArgumentException if <code>period</code> is less than zero
	 */
	protected Animation(int period) {
		if (period < 0) { 
			throw ExceptionConstants.illegalArgument;
		} 
		// Set the settings
		this.period = period;
		this.interval  = period;
		
		this.type =  0;
		
		this.mode 		 = 0;

		this.remaining     = 0;
		this.initialValue  = 0;

		this.suspended = false;
		this.owner     = null;
	}

	/**
	 * Returns the cycle period, in ticks, used to initialize an
	 * <code>Animation</code> instance.
	 * @return the cycle period measured in ticks
	 */
	public int getPeriod() {
		return period;
		
	}

	/**
	 * Adds the specified <code>Animation</code>
	 * instance to this <code>Animation</code> instance's collection of
	 * child <code>Animation</code> instances that will
	 * be updated whenever this animation is updated.
	 * @param child the <code>Animation</code> instance to add
	 * @throws IllegalArgumentException if <code>child</code> is null
	 */
	public void addChild(Animation child) {
		if (child == null) {
			throw ExceptionConstants.illegalArgument;
		}
		// Created lazily. removeChild sets it back to null when the last child is removed.
		if  (children == null) {
			children = new ObjectList();
		}
		children.add(child);
	}

	/**
	 * Removes the specified <code>Animation</code>
	 * instance from this <code>Animation</code> instance's
	 * collection of child <code>Animation</code>
	 * instances (whose <code>tick</code> methods are
	 * called whenever this animation's <code>tick</code>
	 * method is called).
	 * @param child the <code>Animation</code> instance
	 * to be removed
	 */
	public void removeChild(Animation child) {
		if  (child == null) {
			return;		
		}
		if  (children == null) {
			return;
		}
		children.remove(child);
		if  (children.size() == 0) {
			children = null;
		}
	}

	/** Same as addChild; the name most widgets call. */
	public void addAnimation(Animation child) {
		addChild(child);
	}

	/** Same as removeChild (null-safe); the name most widgets call. */
	public void removeAnimation(Animation child) {
		removeChild(child);
	}

	/***
	 * Clears the suspension and restarts the current cycle.
	 * A timed animation takes the current time as its start time,
	 * an animation without a limit notifies its owner.
	 */
	public final void stop() {
		this.suspended = false;
		this.tickCount = 0;
		
		// startTime is set only here, so after start2(1, ...) call stop or reset. Otherwise
		// startTime is 0 and the limit runs out on the first tick. A tick limit is not restored
		// here.
		if  (this.mode == 1) {
			this.startTime = System.currentTimeMillis();
		}
		// notify the owner unless a limit is set
		if  (this.owner != null && this.mode == 0) {
			this.owner.onRemoved(this);
		}
	}

	/**
	 * Suspends this animation instance, halting its progress until
	 * the {@link #stop}-method is called.
	 */
	public final void suspend() {
		this.suspended = true;
		
	}

	/**
	 * Returns whether this animation instance is currently suspended
	 * @return <code>true</code> if this animation instance is
	 * currently suspended, <code>false</code> otherwise
	 */
	public final boolean isSuspended() {
		return suspended;
	}

	/**
	 * Limits how long this animation runs. Mode 2 counts ticks,
	 * mode 1 counts milliseconds. A limit of 0 removes the limit.
	 *
	 * @param mode the limit mode, 1 or 2
	 * @param remaining the limit measured according to <code>mode</code>
	 * @throws IllegalArgumentException if <code>mode</code> is not
	 * 1 or 2 or <code>remaining</code> is negative
	 */
	public final void start2(int mode, long remaining) {
		
		if  (   (mode != 2 && mode != 1) ||
			    remaining < 0) {
			
			throw ExceptionConstants.illegalArgument;
		}
		// A limit of 0 clears any limit, whatever the mode.
		if  (remaining == 0) {
			
			this.type = 0;
			
			this.mode 		   = 0;
			this.remaining     = 0;
			this.initialValue = 0;
		}
		else {
			
			this.type = mode;
			
			this.mode 		   = mode;
			this.remaining     = remaining;
			this.initialValue = remaining;
		}	
	}

	/**
	 * Returns whether a limit is still active.
	 * @return {@code true} if the limit has not run out yet,
	 * otherwise {@code false}
	 */
	public final boolean isRunning() {
		
		return type != 0;
	}

	/**
	 * Restarts this animation and its children from the
	 * initial limit set previously
	 */
	public void reset() {
		
		// Suspends while restoring itself and its children. The final stop clears the suspension
		// and restarts the current cycle.
		this.suspend();
		this.tickCount   = 0;
		
		if  (this.mode 		   != 0) {
			this.start2(this.mode, this.initialValue);
		}
		if (children != null) {
			for (int i = 0; i < children.size(); i++) {
				((Animation) children.get(i)).reset();
				
			}  
		}
		this.stop();
	}

	/**
	 * Sets the owner of this animation. When the end is reached,
	 * the owner's <code>onRemoved</code> method is called.
	 * @param owner the new owner
	 */
	public final void setOwner(ItemObserver owner) {
		
		this.owner = owner;
		
	}

	/**
	 * Returns the owner of this animation.
	 * @return the owner
	 * @see #setOwner
	 */
	public final ItemObserver getOwner() {
		
		return owner;
		}

	/**
	 * Advances this animation by one tick. While a limit is active
	 * only the limit is counted down, otherwise <code>onCycle</code>
	 * is called once every interval.
	 * @return whether a repaint is needed
	 */
	protected boolean tick() {
		if (suspended ||  period <= 0) {
			
			return false;
		}
		// While a limit is active, onCycle, update and the children are never run, and the method
		// returns false.
		if (type == 2) {
			remaining--;
			
			if (remaining <= 0) {
				this.type = 0;
				
				if (owner != null) {
					owner.onRemoved(this);
				}				
			}
			return false;
			}
		else if (type == 1) {
			
			if (System.currentTimeMillis() - startTime >= remaining) {
				this.type = 0;
				
				if (owner != null) {
					owner.onRemoved(this);
				}				
			}
			return false;
			}	
		boolean res = false;
		// Count cycles and call onCycle() every <interval> times
		++tickCount;	
		// With a period of 3, onCycle runs on ticks 3, 6, 9 and so on.
		if (tickCount == interval) 
		{
			res = onCycle();
			
			tickCount     = 0;
		}
		return res;
	}

	/**
	 * Handles a cycle event, this method is called from <code>tick()</code>.
	 */
	protected boolean onCycle() {
		// update runs first, then each child gets one tick per cycle of this animation.
		boolean res = update();
		
		if (this.tickChildren()) {
			res = true;
		}
		return res;
	}

	/**
	 * Calls <code>tick()</code> on all children.
	 */
	protected final boolean tickChildren() {
		boolean res = false;
		
		if (children != null) {
			
			for (int i = 0; i < children.size(); i++) {
			
				if  (((Animation)children.get(i)).tick()) {
					res = true;
					
					// A child's tick may have removed the last child through removeChild, which
					// sets the list to null.
					if (children == null) {
						// the children were removed during the tick
						break;
					}
				}
			}
		}
		return res;
	}

	/**
	 * Update to perform current animation update.
	 * Called every cycle.
	 */
	protected abstract boolean update(); 
		
}
