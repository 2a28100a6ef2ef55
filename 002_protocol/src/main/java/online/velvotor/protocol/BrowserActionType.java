/*
 * Browser action kinds, sent on the wire by ordinal, so their order matters.
 */
package online.velvotor.protocol;

public enum BrowserActionType {
    NAVIGATE,
    BACK,
    FORWARD,
    RELOAD,
    MOVE,
    CLICK,
    SCROLL,
    TEXT,
    KEY
}
