// Part of the stand-in game: what the player sees and is told, printed as it happens and kept
// until the game hands it out with the reply to a typed line.
package net.minecraft.client.main;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

public final class Console {
    private static final List<String> LINES = new ArrayList<>();
    private static PrintStream echo;

    private Console() {
    }

    public static synchronized void print(String line) {
        LINES.add(line);
        if (echo != null) {
            echo.println(line);
        }
    }

    static synchronized void echoTo(PrintStream stream) {
        echo = stream;
        LINES.clear();
    }

    static synchronized String drain() {
        String text = String.join("\n", LINES);
        LINES.clear();
        return text;
    }
}
