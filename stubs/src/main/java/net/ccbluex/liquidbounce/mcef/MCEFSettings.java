// Stand-in for MCEF's settings: where Chromium would keep its libraries and cache, and its user agent.
package net.ccbluex.liquidbounce.mcef;

import java.io.File;

public final class MCEFSettings {
    private File librariesDirectory;
    private File cacheDirectory;
    private String userAgent;

    public void setLibrariesDirectory(File librariesDirectory) {
        this.librariesDirectory = librariesDirectory;
    }

    public void setCacheDirectory(File cacheDirectory) {
        this.cacheDirectory = cacheDirectory;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }
}
