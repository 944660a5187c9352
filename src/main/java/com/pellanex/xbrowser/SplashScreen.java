/*
 * Runs the start-up screen: it lays out two logos and two labels, then drives start-up through
 * scheduled events that call back into onProgress. Event 16385 loads icons and settings. With a
 * stored user, 16386 then opens the browser screen; without one, 16387 starts a registration
 * request. The request runs on a background ProfileLoader thread guarded by a 16388 timeout and
 * reports through onItemSelected or onItemChanged. It may end in a confirm popup handled by
 * commandAction2.
 */
package com.pellanex.xbrowser;

import unnamed.DisplayManager;
import unnamed.ProgressListener;
import unnamed.EventScheduler;
import unnamed.ConfirmPopup;
import unnamed.Widget;
import unnamed.CommandListener2;
import unnamed.Platform;
import unnamed.ItemCallback;
import unnamed.TextLabel;
import unnamed.UpdateManager;
import unnamed.ProfileLoader;
import unnamed.ComponentPanel;
import unnamed.ImageSprite;
import unnamed.BitmapImage;
import unnamed.BrowserSettings;

//欢迎界面
public class SplashScreen extends ComponentPanel implements
        ProgressListener, CommandListener2, ItemCallback {

    /**
     * Set together with setVisible(true), and onKeyPressed ignores keys until then.
     */
    private boolean ready = false;
    private ImageSprite logos[];
    private TextLabel labels[];

    /**
     * The current loader. Callbacks from any other loader are dropped by identity checks.
     */
    private ProfileLoader registrationTask;
    private ConfirmPopup alertDialog;

    public SplashScreen() {
        super(30);
        // Hidden until start-up work decides what to show.
        super.setVisible(false);

        String path = "/about/product_logo_large.png";
        BitmapImage logo = BitmapImage.loadFromPath(path);
        logos = new ImageSprite[2];
        logos[0] = new ImageSprite(0, logo);

        path = "/about/product_powered.png";
        logo = BitmapImage.loadFromPath(path);
        logos[1] = new ImageSprite(0, logo);

        labels = new TextLabel[2];
        labels[0] = new TextLabel(0, "3G", BrowserUi.cell1x0, 16777215);
        labels[1] = new TextLabel(0,
                "\u041f\u0435\u0440\u0435\u0432\u043E\u0434 Alex Sample",
                BrowserUi.cell0x8, 16777215);
    }

    @Override
    public void onHide() {
        setBackgroundColor(0);

        // Each element is centred horizontally. logos[0] is pinned near the top, while the rest
        // stack upward from the bottom edge. Example in portrait with height 320 and a 20-pixel
        // logos[1]: it sits at y 298, and labels[1] ends 2 pixels above it.
        logos[1].x = (getWidth() - logos[1].getWidth()) / 2;
        labels[1].x = (getWidth() - labels[1].getWidth()) / 2;
        labels[0].x = (getWidth() - labels[0].getWidth()) / 2;
        logos[0].x = (getWidth() - logos[0].getWidth()) / 2;

        if (DisplayManager.isLandscape()) {
            logos[0].y = 50;
            logos[1].y = (getHeight() - logos[1].getHeight()) - 4;
            labels[1].y = (logos[1].y - labels[1].getHeight()) - 14;
            labels[0].y = (labels[1].y - labels[0].getHeight()) - 16;
        } else {
            logos[0].y = 10;
            logos[1].y = (getHeight() - logos[1].getHeight()) - 2;
            labels[1].y = (logos[1].y - labels[1].getHeight()) - 2;
            labels[0].y = (labels[1].y - labels[0].getHeight()) - 5;
        }
        addComponent(logos[0]);
        addComponent(logos[1]);
        addComponent(labels[0]);
        addComponent(labels[1]);

        // Starts the chain: event 16385 will reach onProgress with this screen as actor.
        EventScheduler.schedule(2, 16385, 2, true, this);
    }

    @Override
    public void onDestroy() {
        // All four event codes are cancelled before the fields are nulled, so no pending timer
        // reaches onProgress with the arrays gone.
        EventScheduler.cancel(this, 16385);
        EventScheduler.cancel(this, 16386);
        EventScheduler.cancel(this, 16387);
        EventScheduler.cancel(this, 16388);

        removeAll();
        logos = null;
        labels = null;

        registrationTask = null;
        alertDialog = null;

        XBrowser.self.CleanupPrevScreen();
    }

    @Override
    public void onKeyPressed(int keyCode) {
        if (ready) {
            // Only game action 8 is handled, and only once ready is set. It opens the browser
            // screen with a null second argument.
            keyCode = BrowserUtils.translateKey(keyCode);
            if (keyCode == 8) {
                XBrowser.self.gotoBrowserScreen(0, null, 0);
            }
        }
    }

    public void onProgress(ProgressListener actor, int eventCode) {
        // All scheduled events share this entry point. Each branch cancels its own code first, so
        // it runs once per scheduling.
        if (actor != this)
            return;
        if (eventCode == 16385) {
            EventScheduler.cancel(actor, 16385);
            try {
                BrowserUi.initIcons();

                // The profiles the last check.php answer saved are put in use before they are loaded.
                UpdateManager.restoreProfiles();
                new UpdateManager().loadAll();
                BrowserSettings.flushPendingMode();

            } catch (Exception e) {
                // A failure in any init step is printed, and start-up still goes on to the user
                // check.
                e.printStackTrace();
            }

            // Without a stored user, 16387 starts registration after a 500 delay. With one, the
            // screen is shown and 16386 opens the browser after 4000.
            if (!BrowserSettings.hasUser) {
                EventScheduler
                        .schedule(1, 16387, 500, true, this);
                labels[1].setText("\u0410\u043A\u0442\u0438\u0432\u0430\u0446\u0438\u044F...");
                labels[1].x = (getWidth() - labels[1].getWidth()) / 2;
            } else {
                labels[1]
                        .setText("\u0417\u0430\u0433\u0440\u0443\u0437\u043A\u0430...");
                labels[1].x = (getWidth() - labels[1].getWidth()) / 2;
                EventScheduler.schedule(1, 16386, 4000, true,
                        this);
                setVisible(true);
                ready = true;
            }
        } else if (eventCode == 16386) {
            EventScheduler.cancel(actor, 16386);
            try {
                XBrowser.self.gotoBrowserScreen(0, "", 0);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (eventCode == 16387) {
            EventScheduler.cancel(actor, 16387);

            startRegistration();
        } else if (eventCode == 16388) {
            EventScheduler.cancel(actor, 16388);
            // On timeout the loader's listener is cleared, then onItemSelected is called directly
            // with the current loader and a fixed message. It therefore passes the identity check
            // and takes the path userId selects.
            if (registrationTask != null) {
                registrationTask.setListener(null);
            }
            onItemSelected(registrationTask,
                    "\u041E\u0436\u0438\u0434\u0430\u043D\u0438\u0435 \u0441\u0435\u0442\u0438...");
        }
    }

    private void startRegistration() {
        // Any earlier timeout is replaced by a fresh 50000 one. registrationTask is nulled so a
        // loader still running from an earlier attempt fails the callbacks' identity checks.
        EventScheduler.cancel(this, 16388);
        registrationTask = null;
        EventScheduler.schedule(1, 16388, 50000,
                true, this);
        labels[1].setText("\u0410\u043A\u0442\u0438\u0432\u0430\u0446\u0438\u044F...");
        labels[1].x = (getWidth() - labels[1].getWidth()) / 2;

        if (registrationTask != null) {
            registrationTask = null;
        }
        String imei = "n/a";
        try {
            // For three platform codes the serial comes from a platform-specific system property.
            // Any other platform, or an exception, uses a generated session id.
            if (Platform.detectPlatform() == 4100) {
                imei = System.getProperty("com.nokia.mid.imei");
            } else if (Platform.detectPlatform() == 4102) {
                imei = System.getProperty("com.sonyericsson.imei");
            } else if (Platform.detectPlatform() == 4103) {
                imei = System.getProperty("IMEI");
            } else {
                imei = BrowserUtils.generateSessionId();
            }
        } catch (Exception ee) {
            imei = BrowserUtils.generateSessionId();
        }
        String user = Integer.toString(BrowserSettings.userId);
        String channelId = UpdateManager.area;
        String serial = imei;
        String version = UpdateManager.version;
        String appNumber = UpdateManager.appNumber;
        String buildNumber = UpdateManager.buildNumber;
        String tjp = Integer.toString(BrowserSettings.tabCount);
        String tja = Integer.toString(BrowserSettings.bookmarkCount);
        String tjw = Integer.toString(BrowserSettings.historyCount);
        String tjad = Integer.toString(BrowserSettings.cacheSize);
        // Missing page-view stats are sent as an empty value.
        String tjzj = BrowserSettings.pvStats == null ? ""
                : BrowserSettings.pvStats.toString();

        // Builds the check request on BrowserSettings.userServerHost from version, app number,
        // channel, user, serial, uid, build number and the stored counters.
        StringBuffer buffer = new StringBuffer();
        buffer.append("http://");
        buffer.append(BrowserSettings.userServerHost);
        buffer.append("/xmedia/check.php?s=");
        buffer.append(version);
        buffer.append("&n=");
        buffer.append(appNumber);
        buffer.append("&a=");
        buffer.append(channelId);
        buffer.append("&u=");
        buffer.append(user);
        buffer.append("&i=");
        buffer.append(serial);
        buffer.append("&al=");
        buffer.append(UpdateManager.uid);
        buffer.append("&bn=");
        buffer.append(buildNumber);
        buffer.append("&tjp=");
        buffer.append(tjp);
        buffer.append("&tja=");
        buffer.append(tja);
        buffer.append("&tjw=");
        buffer.append(tjw);
        buffer.append("&tjad=");
        buffer.append(tjad);
        buffer.append("&tjzj=");
        buffer.append(tjzj);
        String url = buffer.toString();

        // The loader runs on its own thread and reports to this screen through the ItemCallback
        // methods.
        registrationTask = new ProfileLoader(url, this);
        new Thread(registrationTask).start();
    }

    // ///////////////////////////////////////////////////////////////
//                                                              ///
    // ItemCallback methods                                     ///
//                                                              ///
    // ///////////////////////////////////////////////////////////////

    public void onItemSelected(ProfileLoader task, String errorMsg) {
        // Answers from stale loaders are ignored. The timeout is cancelled because this answer
        // arrived.
        if (task != registrationTask) {
            return;
        }
        EventScheduler.cancel(this, 16388);

        // A userId still at -1 shows the message and a two-button popup. The button choice is
        // handled in commandAction2.
        if (BrowserSettings.userId == -1) {
            labels[1].setText(errorMsg);
            labels[1].x = (getWidth() - labels[1].getWidth()) / 2;
            setVisible(true);

            alertDialog = null;
            alertDialog = ConfirmPopup
                    .create(
                            "\u0422\u0430\u0439\u043C-\u0430\u0443\u0442 \u0437\u0430\u043F\u0440\u043E\u0441\u0430 \u0438\u0441\u0442\u0435\u043A, \u043F\u043E\u043F\u0440\u043E\u0431\u044B\u0432\u0430\u0442\u044C \u0430\u043A\u0442\u0438\u0432\u0438\u0440\u043E\u0432\u0430\u0442\u044C \u043F\u043E\u0432\u0442\u043E\u0440\u043D\u043E? (\u0417\u0430\u043C\u0435\u0442\u044C\u0442\u0435, \u0431\u0435\u0437 \u0430\u043A\u0442\u0438\u0432\u0430\u0446\u0438\u0438 \u0432\u044B \u043D\u0435 \u0441\u043C\u043E\u0436\u0435\u0442\u0435 \u043F\u043E\u043B\u044C\u0437\u043E\u0432\u0430\u0442\u044C\u0441\u044F \u0444\u0443\u043D\u043A\u0446\u0438\u0435\u0439 \u043F\u0440\u043E\u0441\u043C\u043E\u0442\u0440\u0430 \u0432\u0435\u0431-\u0441\u0442\u0440\u0430\u043D\u0438\u0446)",
                            1, "Ok", 2,
                            "\u041E\u0442\u043C\u0435\u043D\u0430", 1,
                            this, null, false, 108, 36);
        } else {

            // Otherwise the loader goes through onItemChanged, which either retries or completes
            // registration.
            onItemChanged(registrationTask);
            labels[1]
                    .setText("profile failed, but reg ok");
            labels[1].x = (getWidth() - labels[1].getWidth()) / 2;
        }
    }

    public void onItemChanged(ProfileLoader task) {
        if (task != registrationTask) {
            return;
        }

        // A failed result switches userServerHost to a second host and starts a new request.
        if (!task.resultOk) {
            // retry with new server
            BrowserSettings.userServerHost = "zy1.backup.example";
            startRegistration();
        } else {
            BrowserSettings.tabCount = 1;
            BrowserSettings.bookmarkCount = 1;
            BrowserSettings.historyCount = 1;
            // The counters are reset to 1 and the user id is read from
            // ProfileLoader.getErrorCode(). hasUser is set only for a positive id.
            BrowserSettings.userId = ProfileLoader.getErrorCode();
            if (BrowserSettings.userId > 0) {
                BrowserSettings.hasUser = true;
            }
            EventScheduler.cancel(this, 16388);
            labels[1].setText("\u0423\u0441\u043F\u0435\u0448\u043D\u043E!");
            labels[1].x = (getWidth() - labels[1].getWidth()) / 2;
            // The browser screen opens after a 2000 delay through event 16386.
            EventScheduler.schedule(1, 16386, 2000, true,
                    this);
            setVisible(true);
            ready = true;
        }
    }

    // ///////////////////////////////////////////////////////////////
//                                                              ///
    // CommandListener2 methods                                 ///
//                                                              ///
    // ///////////////////////////////////////////////////////////////

    public void commandAction2(Widget widget, int command, Object data,
                               int index) {
        // Only command 258 from the current popup is handled. Action 1 restarts registration. Any
        // other choice continues without it and opens the browser after 2000 through 16386.
        if (widget == alertDialog) {
            if (command == 258) {
                int action = alertDialog.applyAnchor();
                if (action != 1) {
                    labels[1]
                            .setText("\u0412\u0445\u043E\u0434 \u0431\u0435\u0437 \u0430\u043A\u0442\u0438\u0432\u0430\u0446\u0438\u0438...");
                    labels[1].x = (getWidth() - labels[1].getWidth()) / 2;
                    EventScheduler.schedule(1, 16386, 2000,
                            true, this);
                    setVisible(true);
                    ready = true;
                } else {
                    startRegistration();
                }
            }
        }
    }

    public void onShow() {
        try {
            // Recomputes the layout from the current width, height and orientation. The portrait
            // gaps differ slightly from onHide. After onDestroy the arrays are null, so the
            // resulting exception is caught and printed.
            logos[1].x = (getWidth() - logos[1].getWidth()) / 2;
            labels[1].x = (getWidth() - labels[1].getWidth()) / 2;
            labels[0].x = (getWidth() - labels[0].getWidth()) / 2;
            logos[0].x = (getWidth() - logos[0].getWidth()) / 2;
            if (DisplayManager.isLandscape()) {
                logos[0].y = 50;
                logos[1].y = (getHeight() - logos[1].getHeight()) - 4;
                labels[1].y = (logos[1].y - labels[1].getHeight()) - 14;
                labels[0].y = (labels[1].y - labels[0].getHeight()) - 16;
            } else {
                logos[0].y = 10;
                logos[1].y = (getHeight() - logos[1].getHeight()) - 2;
                labels[1].y = (logos[1].y - labels[1].getHeight()) - 4;
                labels[0].y = (labels[1].y - labels[0].getHeight()) - 4;
            }
            // A non-idle popup is re-centred horizontally and kept 10 pixels above the bottom
            // edge.
            if (alertDialog != null && !alertDialog.isIdle()) {
                alertDialog.x = (getWidth() - alertDialog.getWidth()) / 2;
                alertDialog.y = (getHeight() - alertDialog.getHeight()) - 10;
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

}
