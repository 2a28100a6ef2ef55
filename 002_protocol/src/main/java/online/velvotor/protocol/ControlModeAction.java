/*
 * Control mode steps, sent as one byte by ordinal, so their order matters.
 */
package online.velvotor.protocol;

public enum ControlModeAction {
    START,
    ACTIVE,
    STOP
}
