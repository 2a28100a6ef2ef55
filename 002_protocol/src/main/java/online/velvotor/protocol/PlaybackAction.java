/*
 * Kinds of PlaybackControl command; PlaybackControl only requires one to be non-null.
 */
package online.velvotor.protocol;

public enum PlaybackAction {
    PREPARE,
    START,
    PAUSE,
    RESUME,
    STOP
}
