// Stand-in for Minecraft's WorldRenderState (class_11658): the camera of the frame.
package net.minecraft;

public class class_11658 {
    public class_12075 field_63082;
}
