// Stand-in for Minecraft's KeyInput (class_11908): GLFW key, scancode and modifier bits.
package net.minecraft;

public record class_11908(int comp_4795, int scancode, int comp_4797) {
}
