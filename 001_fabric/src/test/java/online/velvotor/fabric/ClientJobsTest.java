/*
 * Drives the client side of the display mod through the Game helper, which feeds typed lines to
 * the game and returns what it printed. Each test checks the embedded browser's recorded calls,
 * rendered quads, a key binding's state, screens or saved audio settings. Most tests build one
 * display between the corners 10 64 5 and 12 66 5, open example.org on it, then aim the player
 * with look lines whose position, yaw and pitch pick a display pixel or a toolbar button. Browser
 * effects are read from the call log after a size snapshot taken beforehand.
 */
package online.velvotor.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.ccbluex.liquidbounce.mcef.cef.MCEFBrowser;
import net.minecraft.class_1043;
import net.minecraft.class_1011;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientJobsTest {
    /**
     * Stands at x 11.5, the horizontal middle of the 10 to 13 display, one block north of it,
     * looking straight south; the tests expect this to hit pixel 640 331 of the 1280x720 page.
     */
    private static final String CENTER = "look 11.5 64 0.5 0 0";
    /**
     * Sent three times in a row, as in the control-mode test, this puts the client into control
     * mode: the held movement binding reads as released and typed keys go to the page.
     */
    private static final String TRIPLE_CLICK = "mouse left";

    @TempDir
    Path run;

    private Game openedDisplay() {
        Game game = new Game(run);
        game.createDisplay("Kino");
        game.open("example.org");
        return game;
    }

    /**
     * Returns only the calls made since the snapshot index, dropping entries that start with
     * "script" (such as the volume scripts), so the expected lists hold just input and navigation
     * calls.
     */
    private static List<String> newCalls(MCEFBrowser browser, int before) {
        List<String> calls = browser.calls();
        return calls.subList(before, calls.size()).stream().filter(call -> !call.startsWith("script")).toList();
    }

    @Test
    void eachDisplayGetsAPlaceholderShowingItsCode() {
        Game game = new Game(run);
        game.createDisplay("Kino");
        // Pulls the six-digit join code, written as three digits, a dash and three digits, out of
        // the display list line.
        String code = game.play("/display list").replaceAll("(?s).*· (\\d{3}-\\d{3}).*", "$1");
        // The placeholder quad's texture id is taken from the render output and looked up again
        // under the velvotor namespace below.
        String id = game.play("render").replaceAll("(?s).*quad (velvotor:placeholder/\\S+) .*", "$1");
        class_1043 texture = (class_1043) class_310.method_1551().method_1531()
                .getTexture(class_2960.method_60655("velvotor", id.substring("velvotor:".length())));
        assertEquals("Velvotor code " + code, texture.toString());
        class_1011 image = texture.getImage();
        // The dash, fourth of seven 5x7 glyphs drawn five pixels a dot: only its middle row is lit.
        int dashX = 10 + 3 * 35;
        assertEquals(0xffffffff, image.getColor(dashX, 46 + 3 * 5));
        assertEquals(0xff000000, image.getColor(dashX, 46));
    }

    @Test
    void worldRenderingShowsTheBrowserWithinReachAndTheToolbarAbove() {
        Game game = new Game(run);
        game.createDisplay("Kino");
        // Before any page is opened, the display is drawn with its placeholder texture.
        assertTrue(game.play("render").contains("placeholder/"));
        game.open("example.org");
        String render = game.play("render");
        assertTrue(render.contains("quad " + Game.browser().getTextureLocation() + " " + Game.DISPLAY_QUAD));
        assertTrue(render.contains("quad velvotor:toolbar/"));
        // The toolbar quad spans y 67 to 68, directly above the display's top edge at y 67, at the
        // same depth 4.989 in front of the z = 5 block.
        assertTrue(render.contains("13.000,67.000,4.989 10.000,67.000,4.989 10.000,68.000,4.989 13.000,68.000,4.989"));
        // Standing 200 blocks away draws nothing; substring(1) drops the empty line that the look
        // command printed.
        assertEquals("[render] nothing drawn\n", game.play("look 0.5 64 200 0 0", "render").substring(1));
    }

    @Test
    void pointerMovesClicksAndScrollsAtThePixelLookedAt() {
        Game game = openedDisplay();
        MCEFBrowser browser = Game.browser();
        int before = browser.calls().size();
        game.play(CENTER, "mouse left", "mouse right", "mouse left release", "scroll 0 1");
        // The right button gives press and release with button 1. The trailing left release adds
        // no call, and one notch of scroll up reaches the page as wheel -1.0.
        assertEquals(List.of("move 640 331", "press 640 331 0", "release 640 331 0", "press 640 331 1", "release 640 331 1",
                "wheel 640 331 -1.0"), newCalls(browser, before));
    }

    @Test
    void pixelMappingFollowsTheFacing() {
        Game game = new Game(run);
        // Each row gives the standing spot, the two wand corners, and a look spot a quarter of the
        // way across the display from its left edge as seen from the front. For the north-facing
        // row, (13 - 12.25) / 3 = 0.25, and 0.25 of 1280 is the expected pixel 320; the south,
        // west and east rows work the same way along their own axes.
        String[][] facings = {
                {"look 0.5 64 0.5 0 0", "10 64 5", "12 66 5", "look 12.25 64 0.5 0 0"},
                {"look 0.5 64 20 180 0", "10 64 15", "12 66 15", "look 10.75 64 20 180 0"},
                {"look 30 64 10 0 0", "35 64 10", "35 66 12", "look 30 64 10.75 -90 0"},
                {"look 40 64 30 0 0", "35 64 30", "35 66 32", "look 40 64 32.25 90 0"}};
        for (String[] facing : facings) {
            game.play(facing[0], "/display wand", "attack " + facing[1], "use " + facing[2], "/display create Kino");
            game.open("example.org");
            MCEFBrowser browser = Game.browser();
            game.play(facing[3], "mouse left");
            // Every facing must map to the same pixel, so a wrong axis or a flipped direction
            // shows up as a missing press call.
            assertTrue(browser.calls().contains("press 320 331 0"), String.join(" ", facing) + ": " + browser.calls());
        }
    }

    @Test
    void clicksOnTheToolbarOrBesideTheDisplayDoNotReachThePage() {
        Game game = openedDisplay();
        MCEFBrowser browser = Game.browser();
        int before = browser.calls().size();
        // Pitch -22.7 aims up at the toolbar, where x 11.75 is the reload button. Turning around
        // with yaw 180 aims beside the display, so that click and the scroll reach no page.
        game.play("look 11.75 64 0.5 0 -22.7", "mouse left", "look 11.5 64 0.5 180 0", "mouse left", "scroll 0 1");
        assertEquals(List.of("reload https://example.org"), newCalls(browser, before));
    }

    @Test
    void toolbarButtonsAndUrlField() {
        Game game = openedDisplay();
        MCEFBrowser browser = Game.browser();
        // x 11 on the toolbar is the URL field, which starts with the current address. "/a" is
        // typed, one key 259 press deletes the "a", "b" is typed, and key 257 submits
        // example.org/b.
        game.play("look 11 64 0.5 0 -22.7", "mouse left", "type /a", "key 259", "type b", "key 257");
        assertEquals("https://example.org/b", browser.getURL());
        // x 12.8 is back, 12.25 forward and 11.75 reload on the toolbar; the browser logs each
        // with the URL it was on.
        game.play("look 12.8 64 0.5 0 -22.7", "mouse left", "look 12.25 64 0.5 0 -22.7", "mouse left", "look 11.75 64 0.5 0 -22.7", "mouse left");
        assertTrue(browser.calls().containsAll(List.of("back https://example.org", "forward https://example.org/b", "reload https://example.org/b")));
        // Key 256 drops the edit that appended "x", so the following 257 loads nothing new and the
        // URL stays example.org/b.
        game.play("look 11 64 0.5 0 -22.7", "mouse left", "type x", "key 256", "key 257");
        assertEquals("https://example.org/b", browser.getURL());
        game.play("mouse left");
        // One key 259 press per character of the current URL empties the field before the new
        // address is typed.
        for (int i = 0; i < "https://example.org/b".length(); i++) {
            game.play("key 259");
        }
        game.play("type neu.example", "key 257");
        assertEquals("https://neu.example", browser.getURL());
    }

    @Test
    void controlModeTakesKeysReleasesMovementAndEndsWithTheExitKey() {
        Game game = openedDisplay();
        MCEFBrowser browser = Game.browser();
        // Key 87 while aiming at the display, before control mode, presses the game's movement
        // binding.
        game.play(CENTER, "key 87");
        assertTrue(class_310.method_1551().field_1690.field_1894.method_1434());
        game.play(TRIPLE_CLICK, TRIPLE_CLICK, TRIPLE_CLICK);
        assertFalse(class_310.method_1551().field_1690.field_1894.method_1434());
        int before = browser.calls().size();
        // The exit key types "[" too; three presses in a row leave, another key in between does not.
        game.play("type hi", "key 257", "key 91", "type [", "key 91", "type [", "key 65", "key 91", "type [", "type j");
        // Three exit key presses each followed by "[" end control mode, so "k" never reaches the
        // page and key 87 presses the binding again.
        game.play("key 91", "type [", "key 91", "type [", "key 91", "type [", "type k", "key 87");
        assertEquals(List.of("typed h", "typed i", "keydown 257 0", "keyup 257 0", "typed j"), newCalls(browser, before));
        assertTrue(class_310.method_1551().field_1690.field_1894.method_1434());
    }

    @Test
    void publicHooksFocusTheBrowserAndClick() {
        Game game = openedDisplay();
        MCEFBrowser browser = Game.browser();
        game.play(CENTER);
        int before = browser.calls().size();
        // With keyboard focus, key 65 reaches the page as keydown and keyup, while the typed "a"
        // does not.
        VelvotorClient.handleBrowserKeyboardFocus(true);
        game.play("key 65", "key 65 release", "type a");
        // After toolbar focus, the typed "b" reaches the page as typed b.
        VelvotorClient.handleBrowserToolbarFocus();
        game.play("type b");
        // The remote click returns true and clicks at the pixel under the CENTER aim set earlier.
        assertTrue(VelvotorClient.handleRemoteClick("left"));
        assertEquals(List.of("keydown 65 0", "keyup 65 0", "typed b", "press 640 331 0", "release 640 331 0"),
                newCalls(browser, before));
    }

    @Test
    void audioCommandsSetTheConnectedDisplay() {
        Game game = new Game(run);
        assertEquals("[error] Kein Velvotor-Display verbunden.\n", game.play("/velvotor audiostatus"));
        game.createDisplay("Kino");
        game.open("example.org");
        assertEquals("[feedback] Velvotor-Lautstärke: 50%\n", game.play("/velvotor volume 50"));
        // The volume is pushed into the page by a script, with 50% written as m.volume=0.5.
        assertTrue(Game.browser().calls().getLast().contains("m.volume=0.5"));
        assertEquals("[feedback] Velvotor-Audio: mono · 50%\n", game.play("/velvotor audio mono"));
        assertEquals("[feedback] Velvotor-Audio: off · 50%\n", game.play("/velvotor audio off"));
        // Audio mode off mutes the page with m.volume=0.0 while the stored volume stays 50%, as
        // the status line shows.
        assertTrue(Game.browser().calls().getLast().contains("m.volume=0.0)"));
        assertEquals("[feedback] Velvotor-Audio: off · 50%\n", game.play("/velvotor audiostatus"));
        // Volumes above 100 are rejected.
        assertTrue(game.play("/velvotor volume 101").startsWith("[error]"));
    }

    @Test
    void audioScreenChangesAndSavesTheDisplaySettings() throws IOException {
        Game game = new Game(run);
        // Key 93 opens the audio screen; without a connected browser display it only prints a chat
        // line.
        assertEquals("[chat] Velvotor: Kein Browserdisplay verbunden.\n", game.play("key 93"));
        game.createDisplay("Kino");
        game.open("example.org");
        String screen = game.play("key 93", "screen");
        // A fresh display starts at 10% volume, stereo and the system default device.
        assertTrue(screen.contains("[screen] 1: Lautstärke: 10%\n[screen] 2: Audiomodus: Stereo\n[screen] 3: Wiedergabegerät: Systemstandard\n[screen] 4: Fertig"));
        assertTrue(screen.contains("[screen] text: Stream-Ton: wartet auf PCM"));
        // Clicking button 2 switches the mode from stereo to mono, and sliding widget 1 to 0.25
        // sets 25%.
        game.play("click 2", "slide 1 0.25");
        assertTrue(game.play("screen").contains("[screen] 1: Lautstärke: 25%\n[screen] 2: Audiomodus: Mono"));
        // The settings are stored per display under "displays" in config/velvotor-audio.json; with
        // one display, the first entry is that display.
        JsonObject saved = JsonParser.parseString(Files.readString(run.resolve("config/velvotor-audio.json")))
                .getAsJsonObject().getAsJsonObject("displays").entrySet().iterator().next().getValue().getAsJsonObject();
        assertEquals(25, saved.get("volume-percent").getAsInt());
        assertEquals("mono", saved.get("mode").getAsString());
        // Button 4 closes the screen, leaving none open.
        assertEquals("[screen] none\n", game.play("click 4", "screen").substring(1));
    }

    @Test
    void rejoiningClearsSessionsDisplaysAndControlMode() {
        Game game = openedDisplay();
        MCEFBrowser browser = Game.browser();
        // Control mode is entered before the rejoin, so the test also proves that rejoining ends
        // it.
        game.play(CENTER, TRIPLE_CLICK, TRIPLE_CLICK, TRIPLE_CLICK, "rejoin");
        assertTrue(browser.isClosed());
        assertTrue(game.play("render").contains("placeholder/"));
        int before = browser.calls().size();
        game.play("type x");
        // With control mode gone and the browser closed, typing reaches no page.
        assertEquals(List.of(), newCalls(browser, before));
    }
}
