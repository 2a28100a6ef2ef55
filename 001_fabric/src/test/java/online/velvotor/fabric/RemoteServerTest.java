/*
 * Checks the client against a scripted server driven by "remote" lines. Those lines make the
 * handshake, send display and session payloads, deliver browser actions and toggle control mode,
 * while printed "[remote]" lines show what the client sent back. A local session (velvotor-local
 * scheme) opens the embedded browser, and server actions reach it. A stream session does not open
 * one; input goes only to the server as browser actions. It also covers a reconnect dropping stale
 * payloads and a server that never gets a handshake.
 */
package online.velvotor.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.ccbluex.liquidbounce.mcef.cef.MCEFBrowser;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.impl.networking.Connection;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_634;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RemoteServerTest {
    /**
     * Sends the same corners and facing as Game.createDisplay, so the synced display draws at
     * Game.DISPLAY_QUAD, with the join code 123-456.
     */
    private static final String DISPLAY = "remote display tafel 10 64 5 12 66 5 NORTH 64 123-456";
    private static final String LOCAL_SESSION = "remote session tafel velvotor-local://tafel https://example.org true";

    @TempDir
    Path run;

    @Test
    void joiningAVelvotorServerSendsACompatibleHandshake() {
        Game game = new Game(run);
        // The handshake lists every capability in one line and reports it as compatible.
        assertEquals("[remote] handshake protocol 10, mod 1.0.0, minecraft 1.21.11, capabilities handshake-v1,display-sync-v1,"
                + "session-ticket-v3,multistream-v1,jpeg-v1,h264-v1,pcm16-v1,opus-v1,buffer-clock-v1,embedded-chromium-v1,"
                + "control-mode-v1,remote-input-v1, compatible true\n", game.play("remote"));
    }

    @Test
    void serverDisplaysAndSessionsOpenAndClose() {
        Game game = new Game(run);
        game.play("remote", DISPLAY);
        assertTrue(game.play("render").contains("velvotor:placeholder/"));
        game.play(LOCAL_SESSION, "tick 2");
        MCEFBrowser browser = Game.browser();
        assertEquals("https://example.org", browser.getURL());
        assertTrue(game.play("render").contains(browser.getTextureLocation() + " " + Game.DISPLAY_QUAD));
        game.play("remote close tafel");
        assertTrue(browser.isClosed());
        assertTrue(game.play("render").contains("velvotor:placeholder/"));
        // Clearing the server displays leaves nothing to draw; substring(1) skips the empty line
        // printed by "remote clear".
        assertEquals("[render] nothing drawn\n", game.play("remote clear", "render").substring(1));
    }

    @Test
    void serverActionsAndControlModeReachTheBrowserAndInputReachesTheServer() {
        Game game = new Game(run);
        game.play("remote", DISPLAY, LOCAL_SESSION, "tick 2");
        MCEFBrowser browser = Game.browser();
        game.play("remote action tafel NAVIGATE 0 0 0 0 https://example.net", "remote action tafel CLICK 10 20 0 0 right",
                "remote action tafel KEY 0 0 0 0 Enter true");
        // Server actions become browser calls: the right-button click at 10 20 is button 1, and
        // key Enter with the down flag is keydown 257.
        assertTrue(browser.calls().containsAll(List.of("load https://example.net", "press 10 20 1", "keydown 257 0")));
        // In control mode, local input is sent to the server as browser actions. The second aim at
        // pitch -22.7 edits the toolbar URL field.
        String input = game.play("remote control start", "look 11.5 64 0.5 0 0", "mouse left", "scroll 0 1", "type a", "key 257",
                "look 11 64 0.5 0 -22.7", "mouse left", "type /b", "key 257");
        // Scroll up by one notch is sent as a vertical delta of -120, key 257 gives an Enter down
        // and an Enter up, and the URL field submission becomes a NAVIGATE action with the
        // appended path.
        assertEquals(List.of("[remote] control mode ACTIVE", "[remote] browser action MOVE 640 331 0.0 0.0 '' false",
                "[remote] browser action CLICK 640 331 0.0 0.0 'left' false",
                "[remote] browser action SCROLL 640 331 -0.0 -120.0 '' false",
                "[remote] browser action TEXT 0 0 0.0 0.0 'a' false",
                "[remote] browser action KEY 0 0 0.0 0.0 'Enter' true", "[remote] browser action KEY 0 0 0.0 0.0 'Enter' false",
                "[remote] browser action NAVIGATE 0 0 0.0 0.0 'https://example.net/b' false"), lines(input));
        assertEquals("https://example.net/b", browser.getURL());
        int before = browser.calls().size();
        game.play("remote control stop", "type c");
        // After control stop, typed text neither reaches the browser nor adds a call.
        assertEquals(before, browser.calls().size());
    }

    @Test
    void controlModeRequestGivesUpAfterAHundredTicksWithoutASession() {
        Game game = new Game(run);
        game.play("remote");
        // The request and 98 ticks print nothing, because without a session the client keeps
        // waiting.
        assertEquals("\n", game.play("remote control start", "tick 98").substring(1));
        // One more tick gives up: the client sends a stop and explains in chat that a browser
        // session is needed first.
        assertEquals("[remote] control mode STOP\n[chat] Velvotor: Kein Controllerzugriff. Öffne zuerst mit /display open <URL> "
                + "eine Browsersitzung.\n", game.play("tick"));
    }

    @Test
    void aSessionThatIsNotLocalTakesInputOnlyThroughTheServerAndIgnoresServerActions() {
        Game game = new Game(run);
        game.play("remote", DISPLAY, "remote session tafel wss://127.0.0.1:9/stream https://example.org true");
        // Browser count is read after the stream session opens, so a NAVIGATE that opened a
        // browser would raise it.
        int browsers = net.ccbluex.liquidbounce.mcef.MCEF.INSTANCE.browsers().size();
        String output = game.play("remote action tafel NAVIGATE 0 0 0 0 https://example.net", "look 11.5 64 0.5 0 0", "mouse left");
        assertTrue(output.contains("[remote] browser action CLICK 640 331 0.0 0.0 'left' false"));
        assertEquals(browsers, net.ccbluex.liquidbounce.mcef.MCEF.INSTANCE.browsers().size());
    }

    @Test
    void payloadsFromBeforeAReconnectAreIgnored() {
        Game game = new Game(run);
        game.play("remote");
        game.main.remote().command(DISPLAY.split(" "));
        assertEquals("[render] nothing drawn\n", game.play("rejoin", "render").substring(1));
    }

    @Test
    void aServerThatDoesNotListenOnTheHandshakeChannelGetsNoHandshake() {
        Game game = new Game(run);
        List<String> received = new ArrayList<>();
        boolean[] advertised = {false};
        // A server stub that first says it does not listen on any channel and records every
        // channel it receives on.
        Connection.open(new Connection.Server() {
            @Override
            public boolean listens(class_2960 channel) {
                return advertised[0];
            }

            @Override
            public void receive(class_2960 channel, byte[] data) {
                received.add(channel.toString());
            }
        });
        // Fires the join event by hand, then ticks 41 times while the server does not listen, then
        // 3 more after it starts listening. No handshake arrives in either phase, so the client
        // does not retry once the channel appears.
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(new class_634(), payload -> { }, class_310.method_1551());
        game.play("tick 41");
        advertised[0] = true;
        game.play("tick 3");
        assertEquals(List.of(), received);
    }

    private static List<String> lines(String output) {
        // Drops blank lines, which come from commands that printed nothing.
        return output.lines().filter(line -> !line.isEmpty()).toList();
    }
}
