package online.velvotor.fabric;

import java.nio.file.Path;
import java.util.List;

import net.ccbluex.liquidbounce.mcef.MCEF;
import net.ccbluex.liquidbounce.mcef.cef.MCEFBrowser;
import net.minecraft.client.main.Main;

/** Plays the stand-in game with Velvotor loaded, the way a player types into it. */
final class Game {
    /** The quad of the display made by {@link #createDisplay}: 3x3 blocks facing north at z = 5. */
    static final String DISPLAY_QUAD = "13.000,64.000,4.989 10.000,64.000,4.989 10.000,67.000,4.989 13.000,67.000,4.989";
    /**
     * This is the game instance driven by every played line.
     */
    final Main main;

    Game(Path runDirectory) {
        main = new Main(runDirectory);
    }

    /**
     * Each line's output is followed by '\n', even when the line prints nothing. Output therefore
     * starts with "\n" when the first line is silent.
     */
    String play(String... lines) {
        StringBuilder output = new StringBuilder();
        for (String line : lines) {
            output.append(main.run(line)).append('\n');
        }
        return output.toString();
    }

    String createDisplay(String name) {
        // The corners 10 64 5 and 12 66 5 take in the blocks x 10 to 12 and y 64 to 66. That makes
        // the 3x3 area of DISPLAY_QUAD.
        return play("/display wand", "attack 10 64 5", "use 12 66 5", "/display create " + name);
    }

    /** Opens a page on the display and ticks until the embedded browser shows it. */
    String open(String url) {
        // "tick 3" lets the embedded browser come up and load the page.
        return play("/display open " + url, "tick 3");
    }

    /**
     * Returns the browser created most recently. If no browser exists yet, get(-1) throws
     * IndexOutOfBoundsException.
     */
    static MCEFBrowser browser() {
        List<MCEFBrowser> browsers = MCEF.INSTANCE.browsers();
        return browsers.get(browsers.size() - 1);
    }
}
