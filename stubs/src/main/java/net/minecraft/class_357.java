// Stand-in for Minecraft's SliderWidget (class_357): a value from 0 to 1 that the player drags.
package net.minecraft;

public abstract class class_357 extends class_339 {
    protected double field_22753;

    protected class_357(int x, int y, int width, int height, class_2561 message, double value) {
        super(message);
        field_22753 = value;
    }

    protected abstract void method_25346();

    protected abstract void method_25344();

    @Override
    public void click() {
    }

    /** Drags the slider to the value (clamped to 0..1). */
    public void slide(double value) {
        double previous = field_22753;
        field_22753 = Math.max(0.0, Math.min(1.0, value));
        if (previous != field_22753) {
            method_25344();
        }
        method_25346();
    }
}
