/*
 * Tests the display commands that run in the world the player joins: the wand selection, create,
 * list, connect, open, quality, fps, range, delete and session clear. It also covers the display
 * file saved under the world and the local config limit. Game.createDisplay gives the wand, marks
 * corners 10 64 5 and 12 66 5 and creates the display, so most assertions compare against
 * Game.DISPLAY_QUAD. Several tests start a second Game on the same run folder after "quit" to
 * prove that displays and settings load from disk. Messages are checked verbatim in German.
 */
package online.velvotor.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.ccbluex.liquidbounce.mcef.cef.MCEFBrowser;
import net.minecraft.class_1802;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_9334;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerJobsTest {
    @TempDir
    Path run;

    @Test
    void wandIsGivenAndMarksTheCorners() {
        Game game = new Game(run);
        // Without the wand in hand, attacking a block prints nothing.
        assertEquals("\n", game.play("attack 10 64 5"));
        assertEquals("[chat] Linksklick: Ecke 1 · Rechtsklick: Ecke 2\n", game.play("/display wand"));
        class_1799 hand = game.main.player().method_6047();
        assertTrue(hand.method_31574(class_1802.field_8406));
        // The wand is recognised by its item type and its custom name component.
        assertEquals(class_2561.method_43470("Velvotor Display-Auswahl"), hand.method_58694(class_9334.field_49631));
        assertEquals("[overlay] Velvotor: Ecke 1 = 10, 64, 5\n", game.play("attack 10 64 5"));
        assertEquals("[overlay] Velvotor: Ecke 2 = 12, 66, 5\n", game.play("use 12 66 5"));
    }

    @Test
    void createBuildsAFacingDisplayUsesUpTheWandAndSendsIt() throws IOException {
        Game game = new Game(run);
        assertTrue(game.createDisplay("Kino").contains("[chat] Lokales Display 'Kino' erstellt."));
        // Creating the display consumes the wand, leaving the main hand empty.
        assertTrue(game.main.player().method_6047().method_7960());
        // The render output holds exactly one placeholder quad, whose texture name ends in a
        // 36-character UUID.
        assertTrue(game.play("render").matches("(?s)\\[render] quad velvotor:placeholder/[-0-9a-f]{36} " + Game.DISPLAY_QUAD + "\n"));
        assertTrue(game.play("/display list").matches("(?s)\\[chat] - Kino · \\d{3}-\\d{3}\n"));
        JsonArray saved = JsonParser.parseString(Files.readString(run.resolve("saves/world/data/velvotor-displays.json"))).getAsJsonArray();
        // The saved entry records the facing worked out from the player's side, here NORTH.
        assertEquals("NORTH", saved.get(0).getAsJsonObject().get("facing").getAsString());
        // Seen from the south side the same area faces south.
        game.play("look 11 64 12 180 0");
        game.createDisplay("Sued");
        assertTrue(game.play("render").contains("10.000,64.000,6.011 13.000,64.000,6.011"));
    }

    @Test
    void openNormalisesTheUrlAndOpensTheConnectedDisplayInTheEmbeddedBrowser() {
        Game game = new Game(run);
        game.createDisplay("Kino");
        // The URL given without a scheme is opened as https, and the defaults are 1280x720 at 30
        // fps.
        String output = game.open("example.org/seite");
        assertTrue(output.contains("[chat] Lokaler Browser wird geöffnet …"));
        assertTrue(output.contains("[chat] Velvotor: Eingebetteter Browser ist bereit."));
        MCEFBrowser browser = Game.browser();
        assertEquals("https://example.org/seite", browser.getURL());
        assertEquals(1280, browser.width());
        assertEquals(720, browser.height());
        assertEquals(30, browser.fps());
        assertTrue(game.play("render").contains("quad " + browser.getTextureLocation() + " " + Game.DISPLAY_QUAD));
    }

    @Test
    void openWithoutConnectionPicksTheNearestDisplay() {
        Game first = new Game(run);
        first.createDisplay("Nah");
        // The first game saves two displays, Nah at z 5 and Fern at z 50, and quits. The second
        // game, on the same folder, stands at z 45, so opening without a connection picks Fern,
        // whose north face is at 49.989.
        first.play("look 0.5 64 40 0 0", "/display wand", "attack 10 64 50", "use 12 66 50", "/display create Fern", "quit");
        Game game = new Game(run);
        game.play("look 11 64 45 0 0");
        game.open("example.org");
        assertTrue(game.play("render").contains(Game.browser().getTextureLocation() + " 13.000,64.000,49.989"));
    }

    @Test
    void connectQualityFpsAndRangeChangeTheConnectedDisplay() {
        Game game = new Game(run);
        game.createDisplay("Kino");
        String code = game.play("/display list").replaceAll("(?s).*· (\\d{3}-\\d{3}).*", "$1");
        // A second display exists, so connecting by code must select Kino rather than whichever
        // display was made last.
        game.play("/display wand", "attack 10 64 50", "use 12 66 50", "/display create Zweites");
        assertEquals("[chat] Mit 'Kino' verbunden.\n", game.play("/display connect " + code));
        assertEquals("[chat] Lokale Auflösung: 1920x1080\n", game.play("/display quality fullhd"));
        // Besides named presets such as fullhd, a width-x-height value is accepted; the later one
        // wins.
        assertEquals("[chat] Lokale Auflösung: 800x600\n", game.play("/display quality 800x600"));
        assertEquals("[chat] Lokale FPS: 60\n", game.play("/display fps 60"));
        game.open("example.org");
        MCEFBrowser browser = Game.browser();
        assertEquals(800, browser.width());
        assertEquals(600, browser.height());
        assertEquals(60, browser.fps());
        assertTrue(game.play("render").contains(browser.getTextureLocation() + " " + Game.DISPLAY_QUAD));
        assertEquals("[chat] Lokale Reichweite: 2 Blöcke\n", game.play("/display range 2"));
        // With a range of 2 blocks, the display is no longer drawn from where the player stands.
        assertFalse(game.play("render").contains(Game.DISPLAY_QUAD));
    }

    @Test
    void deleteClosesItsSessionAndKeepsTheOthers() {
        Game game = new Game(run);
        game.play("look 0.5 64 40 0 0", "/display wand", "attack 10 64 50", "use 12 66 50", "/display create Fern", "look 0.5 64 0.5 0 0");
        game.createDisplay("Kino");
        game.open("example.org");
        MCEFBrowser browser = Game.browser();
        // The name matches regardless of case: "kino" deletes Kino.
        assertEquals("[chat] Lokales Display 'Kino' gelöscht.\n", game.play("/display delete kino"));
        assertTrue(browser.isClosed());
        String render = game.play("render", "/display list");
        assertFalse(render.contains(Game.DISPLAY_QUAD));
        assertTrue(render.contains("placeholder/"));
        assertTrue(render.contains("- Fern"));
    }

    @Test
    void sessionClearClosesTheBrowserAndKeepsTheDisplay() {
        Game game = new Game(run);
        game.createDisplay("Kino");
        game.open("example.org");
        assertEquals("[chat] Lokale Browsersitzung geschlossen. Das Display bleibt erhalten.\n", game.play("/display session clear"));
        assertTrue(Game.browser().isClosed());
        assertTrue(game.play("render").contains("placeholder/"));
    }

    @Test
    void displaysAreSavedLoadedAndSentOnJoin() throws IOException {
        Game first = new Game(run);
        // The first start writes the local config with a limit of 4 displays.
        assertEquals("{\n  \"max-local-displays\": 4\n}\n", Files.readString(run.resolve("config/velvotor-local.json")));
        first.createDisplay("Kino");
        first.play("quit");
        Game game = new Game(run);
        assertTrue(game.play("render").contains("placeholder/"));
        assertTrue(game.play("/display list").contains("- Kino"));
        // A rejoin sends the saved displays again, so the display quad is drawn after it.
        assertTrue(game.play("rejoin", "render").contains(Game.DISPLAY_QUAD));
    }

    @Test
    void commandsReportWhatIsMissingOrWrong() throws IOException {
        Files.createDirectories(run.resolve("config"));
        // With the limit set to 1, the second create further down is refused.
        Files.writeString(run.resolve("config/velvotor-local.json"), "{\"max-local-displays\": 1}");
        Game game = new Game(run);
        assertTrue(game.play("/display create Kino").contains("Wähle zuerst zwei Ecken mit /display wand."));
        assertTrue(game.play("/display open example.org").contains("Erstelle zuerst ein Display."));
        assertTrue(game.play("/display quality hd").contains("Verbinde dich zuerst mit einem Display."));
        String notVertical = "Das Display muss eine senkrechte, genau einen Block tiefe Fläche sein.";
        // Corners at the same height give a flat area, which is rejected.
        assertTrue(game.play("/display wand", "attack 10 64 5", "use 12 64 5", "/display create Flach").contains(notVertical));
        // Replacing corner 2 with z 7 makes the area three blocks deep along z, which is also
        // rejected.
        assertTrue(game.play("use 12 66 7", "/display create Tief").contains(notVertical));
        game.createDisplay("Kino");
        assertTrue(game.createDisplay("Zweites").contains("Maximal 1 lokale Browserdisplays sind aktiv."));
        assertTrue(game.play("/display connect Nirgends").contains("Lokales Display nicht gefunden."));
        // Deleting an unknown name, and the unsupported quality values below, print nothing.
        assertEquals("\n", game.play("/display delete Nirgends"));
        assertEquals("\n\n", game.play("/display quality 4k", "/display quality 100x100"));
        assertTrue(game.play("/display fps 10").contains("[error]"));
        assertTrue(game.play("/display range 200").contains("[error]"));
        assertTrue(game.play("/display open http://exa mple.org").contains("Verwendung: /display open <http(s)://URL>"));
        game.open("example.org");
        // The rejected quality commands left the default width of 1280 in place.
        assertEquals(1280, Game.browser().width());
    }
}
