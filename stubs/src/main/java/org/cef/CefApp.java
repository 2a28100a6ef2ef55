// Stand-in for JCEF's CefApp: one message-loop pump gives every open stand-in browser its frame.
package org.cef;

import net.ccbluex.liquidbounce.mcef.MCEF;
import net.ccbluex.liquidbounce.mcef.cef.MCEFBrowser;

public final class CefApp {
    private static final CefApp INSTANCE = new CefApp();

    private CefApp() {
    }

    public static CefApp getInstance() {
        return INSTANCE;
    }

    public void N_DoMessageLoopWork() {
        MCEF.INSTANCE.browsers().forEach(MCEFBrowser::pump);
    }
}
