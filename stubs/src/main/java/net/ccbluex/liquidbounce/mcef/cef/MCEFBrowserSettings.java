// Stand-in for MCEF's per-browser settings: the frame rate limit and a second flag.
package net.ccbluex.liquidbounce.mcef.cef;

public record MCEFBrowserSettings(int maximumFps, boolean flag) {
}
