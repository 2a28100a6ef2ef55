// Stand-in for Minecraft's Element (class_364): something on a screen.
package net.minecraft;

public interface class_364 {
}
