// Stand-in for MCEF, the embedded Chromium for Minecraft: nothing to download, initialize() succeeds,
// and its browsers are MCEFBrowser stand-ins that keep their state and render nothing.
package net.ccbluex.liquidbounce.mcef;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.ccbluex.liquidbounce.mcef.cef.MCEFBrowser;
import net.ccbluex.liquidbounce.mcef.cef.MCEFBrowserSettings;

public final class MCEF {
    public static final MCEF INSTANCE = new MCEF();
    private final MCEFSettings settings = new MCEFSettings();
    private final List<MCEFBrowser> browsers = new CopyOnWriteArrayList<>();
    private volatile boolean initialized;

    private MCEF() {
    }

    public MCEFDownloadManager newResourceManager() {
        return new MCEFDownloadManager();
    }

    public MCEFSettings getSettings() {
        return settings;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean initialize() {
        initialized = true;
        return true;
    }

    public MCEFBrowser createBrowser(String url, boolean transparent, int width, int height, MCEFBrowserSettings browserSettings) {
        if (!initialized) {
            throw new IllegalStateException("MCEF is not initialized");
        }
        MCEFBrowser browser = new MCEFBrowser(url, width, height, browserSettings.maximumFps());
        browsers.add(browser);
        return browser;
    }

    /** Every browser created so far, the newest last. */
    public List<MCEFBrowser> browsers() {
        return List.copyOf(browsers);
    }
}
