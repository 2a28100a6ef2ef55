// Stand-in for Minecraft's MutableText (class_5250): a literal text, equal to another with the same content.
package net.minecraft;

public record class_5250(String text) implements class_2561 {
    @Override
    public String getString() {
        return text;
    }
}
