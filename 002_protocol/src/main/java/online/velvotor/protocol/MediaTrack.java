/*
 * Video or audio track, sent by ordinal byte, so their order matters.
 */
package online.velvotor.protocol;

public enum MediaTrack {
    VIDEO,
    AUDIO
}
