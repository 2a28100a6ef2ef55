// Stand-in for Minecraft's CameraRenderState (class_12075): where the camera is.
package net.minecraft;

public class class_12075 {
    public class_243 field_63078;
}
