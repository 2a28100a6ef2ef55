/*
 * Constants shared by both ends of the protocol: plugin channel names, the wire version that every
 * codec writes first and rejects on mismatch, and size and length limits.
 */
package online.velvotor.protocol;

public final class ProtocolConstants {
    public static final String HANDSHAKE_CHANNEL = "velvotor:handshake";
    public static final String SESSION_CHANNEL = "velvotor:session";
    public static final String SESSION_CLOSE_CHANNEL = "velvotor:session_close";
    public static final String DISPLAY_CHANNEL = "velvotor:display";
    public static final String CONTROL_MODE_CHANNEL = "velvotor:control_mode";
    public static final String BROWSER_ACTION_CHANNEL = "velvotor:browser_action";
    public static final int PROTOCOL_VERSION = 10;
    /**
     * 16 * 1024 * 1024 = 16,777,216 bytes, a 16 MiB cap.
     */
    public static final int MAX_MEDIA_PACKET_BYTES = 16 * 1024 * 1024;
    public static final String MINECRAFT_VERSION = "1.21.11";
    public static final int MAX_VERSION_LENGTH = 32;
    public static final int MAX_CAPABILITIES_LENGTH = 256;

    private ProtocolConstants() {
    }
}
