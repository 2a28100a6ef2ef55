// Stand-in for MCEF's download manager: the stand-in browser needs no Chromium download.
package net.ccbluex.liquidbounce.mcef;

public final class MCEFDownloadManager {
    public boolean isSystemCompatible() {
        return true;
    }

    public boolean requiresDownload() {
        return false;
    }

    public void downloadJcef() {
    }
}
