/*
 * Codecs sent by ordinal byte; MediaPacket ties JPEG and H264 to video and the rest to audio.
 */
package online.velvotor.protocol;

public enum MediaCodec {
    JPEG,
    H264,
    PCM16,
    OPUS
}
