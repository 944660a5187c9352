/*
 * On each timer run, asks the given download task to check its timeouts; a null task is skipped.
 */
package unnamed;

import java.util.TimerTask;

class RefreshTask extends TimerTask {

	private DownloadTask target = null;

	public RefreshTask(DownloadTask target) {
		this.target = target;
	}

	public void run() {
		if (null != target) {
			target.checkTimeouts();
		}
	}

}
