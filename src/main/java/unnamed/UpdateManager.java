/*
 * Handles update checks and the keyword and navigation-link profiles. loadAll reads the uid from a
 * bundled resource and loads each profile from its in-use record store, copying a bundled default
 * in when the stored one is missing or incomplete. checkUpdate sends device and usage details to
 * the update server on a ProfileLoader thread. That loader calls back onItemChanged with a result
 * or onItemSelected on failure. A result may save new profiles, show a confirm popup and queue a
 * download, and commandAction2 acts on the popup's Ok.
 */
package unnamed;

import java.io.DataInputStream;

import com.pellanex.xbrowser.BrowserUi;
import com.pellanex.xbrowser.BrowserUtils;
import com.pellanex.xbrowser.XBrowser;

public class UpdateManager implements CommandListener2, ItemCallback {

    /**
     * Loader of the check in flight; onItemSelected ignores callbacks from any other loader.
     */
    private ProfileLoader request;
    private boolean failed;
    private ConfirmPopup dialog;
    public static String version = "1.2.0";
    public static String defaultUid = "0000000";
    /**
     * uid comes from loadUid, appNumber may be replaced by a cityId, and area by a loader version;
     * all of them are sent with the next check.
     */
    public static String uid = "0000000";
    public static String appNumber = "23";
    public static String area = "1";
    public static String buildNumber = "7";
    public static KeywordProfile keywordList;
    public static NavLinkProfile navLinkList;

    public UpdateManager()
    {
        failed = false;
    }

    public void loadAll()
    {
        loadUid();
        loadKeywords();
        loadNavLinks();
    }

    public static void restoreProfiles()
    {
        restoreKeywordProfile();
        restoreNavLinkProfile();
    }

    public void checkUpdate()
    {
        // onItemChanged sets this flag, so once a response has been handled, later checks return
        // here.
        if(BrowserSettings.firstRun)
            return;
        if(request != null)
            request = null;
        String imeiCode = "n/a";
        try
        {
            // Reads a vendor device-ID system property for the detected platform, or else a
            // generated session id; any exception also falls back to the generated id. A missing
            // property yields null, which the URL builder appends as the text null.
            if(Platform.detectPlatform() == 4100)
                imeiCode = System.getProperty("com.nokia.mid.imei");
            else
            if(Platform.detectPlatform() == 4102)
                imeiCode = System.getProperty("com.sonyericsson.imei");
            else
            if(Platform.detectPlatform() == 4103)
                imeiCode = System.getProperty("IMEI");
            else
                imeiCode = BrowserUtils.generateSessionId();
        }
        catch(Exception _ex)
        {
            imeiCode = BrowserUtils.generateSessionId();
        }
        String userName = Integer.toString(BrowserSettings.userId);
        // The query carries the version, app number, area, user id, device id, uid and build
        // number, plus four usage counters that onItemChanged resets to 1.
        String url = (new StringBuffer()).append("http://").append(BrowserSettings.userServerHost).append("/xmedia/check.php?s=").append(version).append("&n=").append(appNumber).append("&a=").append(area).append("&u=").append(userName).append("&i=").append(imeiCode).append("&al=").append(uid).append("&bn=").append(buildNumber).append("&tjp=").append(BrowserSettings.tabCount).append("&tja=").append(BrowserSettings.bookmarkCount).append("&tjw=").append(BrowserSettings.historyCount).append("&tjad=").append(BrowserSettings.cacheSize).toString();
        String detail = (String)null;
        String statDetail = "";
        if(BrowserSettings.pvStats != null)
            statDetail = BrowserSettings.pvStats.toString();
        // Stats are sent as tjzj, and the value is empty when pvStats is null.
        detail = "&tjzj=" + statDetail;
        url = url + detail;
        // The request runs on its own thread, so this method returns at once and the result
        // arrives through the callbacks.
        request = new ProfileLoader(url, this);
        (new Thread(request)).start();
        String response = null;
        StringBuffer result = null;
        DataInputStream inputStream = null;
    }

    public void loadUid()
    {
        try
        {
            byte buf[] = BrowserUtils.readStream(getClass().getResourceAsStream("/uv.sav"));
            String temp = new String(buf);
            // Takes the text between uid= and the next &: "a&uid=123&b" gives 123. Without uid=
            // the substring throws, the exception is caught, and uid keeps its value.
            temp = temp.substring(temp.indexOf("uid="));
            uid = temp.substring(4, temp.indexOf("&"));
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public void onItemChanged(ProfileLoader cls)
    {
        // Marks the check as done and restarts the usage counters from 1 before the next report.
        BrowserSettings.firstRun = true;
        BrowserSettings.tabCount = 1;
        BrowserSettings.bookmarkCount = 1;
        BrowserSettings.historyCount = 1;
        cls.keywords.save();
        cls.navigation.save();
        // A non-empty cityId from the response becomes the app number sent with later checks.
        if(cls.navigation.cityId != null && cls.navigation.cityId.length() > 0)
            appNumber = cls.navigation.cityId;
        if(!BrowserSettings.hasUser)
            return;
        System.out.println((new StringBuffer()).append("result = ").append(cls.profileInfo.index).toString());
        int totalHeight = BrowserUi.cell0x8.lineHeight();
        String message = (String)null;
        // Result codes 1, 2, 4 and 5 each show the same popup when a name is present; other codes
        // show nothing.
        switch(cls.profileInfo.index)
        {
        default:
            break;

        case 1:
            if(cls.profileInfo.name == null || cls.profileInfo.name.length() <= 0)
                break;
            message = (new StringBuffer()).append(cls.profileInfo.name).append(cls.profileInfo.hint == null || cls.profileInfo.hint.length() == 0 ? "" : cls.profileInfo.hint).toString();
            // The popup height grows by one line per 12 characters: 30 characters with a 16-pixel
            // line give 108 + 2 * 18 = 144.
            totalHeight = 108 + (message.length() / 12) * (totalHeight + 2);
            dialog = ConfirmPopup.create(message, 1, "Ok", 2, "\u041e\u0442\u043c\u0435\u043d\u0430", 1, this, null, false, totalHeight, -1);
            cls.loaded = true;
            break;

        case 4:
            if(cls.profileInfo.name == null || cls.profileInfo.name.length() <= 0)
                break;
            message = (new StringBuffer()).append(cls.profileInfo.name).append(cls.profileInfo.hint == null || cls.profileInfo.hint.length() == 0 ? "" : cls.profileInfo.hint).toString();
            totalHeight = 108 + (message.length() / 12) * (totalHeight + 2);
            dialog = ConfirmPopup.create(message, 1, "Ok", 2, "\u041e\u0442\u043c\u0435\u043d\u0430", 1, this, null, false, totalHeight, -1);
            cls.loaded = true;
            break;

        case 2:
            if(cls.profileInfo.name == null || cls.profileInfo.name.length() <= 0)
                break;
            message = (new StringBuffer()).append(cls.profileInfo.name).append(cls.profileInfo.hint == null || cls.profileInfo.hint.length() == 0 ? "" : cls.profileInfo.hint).toString();
            totalHeight = 108 + (message.length() / 12) * (totalHeight + 2);
            dialog = ConfirmPopup.create(message, 1, "Ok", 2, "\u041e\u0442\u043c\u0435\u043d\u0430", 1, this, null, false, totalHeight, -1);
            cls.loaded = true;
            break;

        case 5:
            if(cls.profileInfo.name == null || cls.profileInfo.name.length() <= 0)
                break;
            message = (new StringBuffer()).append(cls.profileInfo.name).append(cls.profileInfo.hint == null || cls.profileInfo.hint.length() == 0 ? "" : cls.profileInfo.hint).toString();
            totalHeight = 108 + (message.length() / 12) * (totalHeight + 2);
            dialog = ConfirmPopup.create(message, 1, "Ok", 2, "\u041e\u0442\u043c\u0435\u043d\u0430", 1, this, null, false, totalHeight, -1);
            cls.loaded = true;
            break;
        }
        // A positive status with a URL longer than 10 characters queues a download of that URL
        // into the xad folder under the storage root, named after its last path segment.
        if(cls.statusCode > 0 && cls.url != null && cls.url.length() > 10)
        {
            String name = cls.url.substring(cls.url.lastIndexOf('/') + 1);
            String dir = (new StringBuffer()).append(BrowserSettings.storageRoot).append("xad/").toString();
            BrowserUtils.createDirectories(dir);
            boolean downloadInitialized[] = new boolean[1];
            DownloadManager.getInstance().addDownload(downloadInitialized, cls.url, "", (new StringBuffer()).append(dir).append(name).toString(), true, true);
            if(cls.version != null)
                area = cls.version;
        }
    }

    public void onItemSelected(ProfileLoader cls, String details)
    {
        // Only the current loader may report failure; stale loaders are ignored.
        if(request != cls)
            return;
        try
        {
            request = null;
        }
        catch(Exception _ex) { }
        failed = true;
    }

    public void loadKeywords()
    {
        keywordList = KeywordProfile.load("keyword.inuse");
        // A stored profile counts as valid only when it has entries and its last key is set;
        // otherwise the bundled default is written over keyword.inuse and loaded again.
        if(keywordList == null || keywordList.count <= 0 || keywordList.keys[keywordList.count - 1] == null)
        {
            DataInputStream inputStream = null;
            try
            {
                byte buf[] = BrowserUtils.readStream(getClass().getResourceAsStream("/update/rmskeyword.profile.txt"));
                BrowserUtils.writeRecordStore("keyword.inuse", buf, true);
                keywordList = KeywordProfile.load("keyword.inuse");
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public void loadNavLinks()
    {
        navLinkList = NavLinkProfile.load("navlink.inuse");
        // Validity here means the last city's name at selectedIndex - 1 is set, so selectedIndex
        // is treated as one-based.
        if(navLinkList == null || navLinkList.cityCount <= 0 || navLinkList.cities[navLinkList.cityCount - 1].names[navLinkList.cities[navLinkList.cityCount - 1].selectedIndex - 1] == null)
        {
            DataInputStream inputStream = null;
            try
            {
                byte buf[] = BrowserUtils.readStream(getClass().getResourceAsStream("/update/rmsnavlink.profile.txt"));
                BrowserUtils.writeRecordStore("navlink.inuse", buf, true);
                navLinkList = NavLinkProfile.load("navlink.inuse");
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public static void restoreKeywordProfile()
    {
        KeywordProfile restoreProfile = KeywordProfile.load("keyword.profile");
        // keyword.profile is copied over keyword.inuse only when it passes the same validity test
        // as loadKeywords.
        if(restoreProfile == null || restoreProfile.count <= 0 || restoreProfile.keys[restoreProfile.count - 1] == null)
            return;
        DataInputStream inputStream = null;
        byte buf[] = BrowserUtils.readRecordStore("keyword.profile", false);
        BrowserUtils.writeRecordStore("keyword.inuse", buf, true);
    }

    public static void restoreNavLinkProfile()
    {
        NavLinkProfile restoreProfile = NavLinkProfile.load("navlink.profile");
        // Same copy rule as restoreKeywordProfile, using the navigation-link validity test.
        if(restoreProfile == null || restoreProfile.cityCount <= 0 || restoreProfile.cities[restoreProfile.cityCount - 1].names[restoreProfile.cities[restoreProfile.cityCount - 1].selectedIndex - 1] == null)
            return;
        DataInputStream inputStream = null;
        byte buf[] = BrowserUtils.readRecordStore("navlink.profile", false);
        BrowserUtils.writeRecordStore("navlink.inuse", buf, true);
    }

    public void commandAction2(Widget widget, int command, Object object, int index)
    {
        if(widget == dialog && command == 258)
            if(dialog.applyAnchor() == 1)
            {
                if((request.profileInfo.index == 1 || request.profileInfo.index == 2) && request.profileInfo.url != null && request.profileInfo.url.length() > 10)
                    if(request.profileInfo.url.startsWith("http://") && request.profileInfo.url.endsWith("jad"))
                    {
                        try
                        {
                            XBrowser.self.platformRequest(request.profileInfo.url);
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }
                    } else
                    {
                        boolean downloadInitialized[] = new boolean[1];
                        DownloadManager.getInstance().addDownload(downloadInitialized, request.profileInfo.url, "", "", true, true);
                    }
            } else
            if(dialog.applyAnchor() == 2);
    }
}
