/*
 * Horizontal facings, sent by ordinal byte, so their order matters.
 */
package online.velvotor.protocol;

public enum DisplayFacing {
    NORTH,
    SOUTH,
    WEST,
    EAST
}
