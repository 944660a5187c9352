/*
 * Timer task; each run calls BrowserUtils.resetListener.
 */
package com.pellanex.xbrowser;

import java.util.TimerTask;

class RefreshTask extends TimerTask
{
  public RefreshTask() {}

  public void run()
	{	BrowserUtils.resetListener();	}
}
