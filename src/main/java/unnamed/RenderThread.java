/*
 * Endless render loop: it refreshes the display and ticks EventScheduler, then sleeps for the rest
 * of a getMode() millisecond period, at least 1 ms.
 */
package unnamed;

class RenderThread extends Thread {
	int counter = 0;

	private RenderThread() {
	}

	public void run() {
		long startTime = 0L;
		long elapsed = 0L;

		while (true) {
			startTime = System.currentTimeMillis();
			DisplayManager.refresh();
			EventScheduler.tick();

			try {
				elapsed = System.currentTimeMillis() - startTime;
				// A 50 ms period with 12 ms of work sleeps 38 ms.
				if (EventScheduler.getMode() - elapsed > 1L) {
					Thread.sleep(EventScheduler.getMode() - elapsed);
				} else {
					Thread.sleep(1L);
				}

				synchronized (this) {
					if (EventScheduler.isPaused()) {
						// While paused the thread waits on itself, so resuming needs a notify on
						// this thread.
						this.wait();
					}
				}
			} catch (InterruptedException e) {
				;
			}
		}
	}

	RenderThread(Marker owner) {
		this();
	}
}
