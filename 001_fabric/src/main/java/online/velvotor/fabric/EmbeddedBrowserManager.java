/*
 * Manages one embedded Chromium browser through MCEF: it prepares the runtime on first use, opens
 * a requested page, forwards mouse, keyboard and volume input, and closes the browser. State moves
 * from NEW to DOWNLOADING on the first open, then to READY or FAILED. FAILED is never left, so
 * later opens only report the stored failure. The runtime check and download run on a single
 * daemon thread, while MCEF initialisation and browser creation run on the client thread.
 * requestedSession holds the latest open request, so a request made during preparation is opened
 * once the runtime is ready.
 */
package online.velvotor.fabric;

import java.io.File;
import java.net.URI;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.ccbluex.liquidbounce.mcef.MCEF;
import net.ccbluex.liquidbounce.mcef.MCEFDownloadManager;
import net.ccbluex.liquidbounce.mcef.cef.MCEFBrowser;
import net.ccbluex.liquidbounce.mcef.cef.MCEFBrowserSettings;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.cef.CefApp;
import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;

@Environment(EnvType.CLIENT)
final class EmbeddedBrowserManager {
    private final class_310 client;
    private final Logger logger;
    /**
     * A single daemon thread runs setup jobs one at a time and never keeps the game process alive
     * on exit.
     */
    private final ExecutorService initializer = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Velvotor Chromium setup");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * These are volatile because the setup thread can write state and failure through fail while
     * the client thread reads them.
     */
    private volatile State state = State.NEW;
    private volatile String failure;
    private volatile BrowserSessionPayload requestedSession;
    /**
     * At most one browser exists, because openRequested closes the previous one before creating
     * another.
     */
    private MCEFBrowser browser;

    EmbeddedBrowserManager(class_310 client, Logger logger) {
        this.client = client;
        this.logger = logger;
    }

    void open(BrowserSessionPayload session) {
        // Stored first so the latest request wins in every state; several calls during a download
        // leave only the last session to be opened.
        this.requestedSession = session;

        if (this.state == State.READY) {
            openRequested();
            return;
        }

        if (this.state == State.DOWNLOADING) {
            notifyPlayer("Velvotor: Chromium wird noch vorbereitet …");
            return;
        }

        if (this.state == State.FAILED) {
            notifyPlayer("Velvotor: Eingebetteter Browser konnte nicht starten: " + this.failure);
            return;
        }

        // Only reached from NEW, so setup starts at most once.
        this.state = State.DOWNLOADING;
        notifyPlayer("Velvotor: Eingebetteter Browser wird vorbereitet. Beim ersten Start wird Chromium geladen.");
        configure();

        this.initializer.execute(() -> {
            try {
                MCEFDownloadManager resources = MCEF.INSTANCE.newResourceManager();
                if (!resources.isSystemCompatible()) {
                    throw new IllegalStateException("Dieses Betriebssystem wird von Chromium nicht unterstützt");
                }

                if (resources.requiresDownload()) {
                    this.logger.info("Downloading the embedded Chromium runtime for Velvotor");
                    resources.downloadJcef();
                }

                // Initialisation is handed back to the client thread; only the resource check and
                // the download run on this thread.
                this.client.execute(this::initializeOnClientThread);
            } catch (Exception exception) {
                fail(exception);
            }
        });
    }

    private void configure() {
        // Libraries and cache go under velvotor/mcef inside client.field_1697; mkdirs does nothing
        // when they already exist.
        File root = new File(this.client.field_1697, "velvotor/mcef");
        File libraries = new File(root, "libraries");
        File cache = new File(root, "cache");
        libraries.mkdirs();
        cache.mkdirs();

        MCEF.INSTANCE.getSettings().setLibrariesDirectory(libraries);
        MCEF.INSTANCE.getSettings().setCacheDirectory(cache);
        // The settings are applied before initialisation, which is why open calls configure before
        // queuing setup.
        MCEF.INSTANCE.getSettings().setUserAgent(
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
                        "(KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36"
        );
    }

    private void initializeOnClientThread() {
        try {
            // Skips initialize when MCEF is already initialised, and turns a false return into an
            // exception so it reaches fail.
            if (!MCEF.INSTANCE.isInitialized()) {
                if (!MCEF.INSTANCE.initialize()) {
                    throw new IllegalStateException("MCEF.initialize() meldete einen Fehler");
                }
            }

            this.state = State.READY;
            notifyPlayer("Velvotor: Eingebetteter Browser ist bereit.");
            openRequested();
        } catch (Exception exception) {
            fail(exception);
        }
    }

    private void openRequested() {
        BrowserSessionPayload session = this.requestedSession;
        // Nothing is opened when close has cleared the request or the runtime is not ready.
        if (session == null || this.state != State.READY) return;

        closeBrowser();
        try {
            URI target = URI.create(session.pageUrl());
            // Only http and https URLs are loaded. Any other scheme, or a string that URI.create
            // cannot parse, ends in fail and sets the state to FAILED.
            if (!"http".equalsIgnoreCase(target.getScheme()) && !"https".equalsIgnoreCase(target.getScheme())) {
                throw new IllegalArgumentException("Nur HTTP- und HTTPS-Webseiten sind erlaubt");
            }

            this.browser = MCEF.INSTANCE.createBrowser(
                    target.toString(),
                    false,
                    session.width(),
                    session.height(),
                    new MCEFBrowserSettings(session.fps(), false)
            );
            // Start page media at a low volume.
            setVolume(10);
            this.logger.info("Opened embedded browser for display {} at {}", session.displayId(), target);
        } catch (Exception exception) {
            fail(exception);
        }
    }

    void tick() {
        // Pumps the CEF message loop once per call while READY; runtime errors from the pump are
        // ignored, so tick never throws them.
        if (this.state != State.READY) return;
        try {
            CefApp.getInstance().N_DoMessageLoopWork();
        } catch (RuntimeException ignored) {
        }
    }

    class_2960 textureId() {
        // Returns null until the browser's texture is ready, and also while no browser exists.
        return this.browser != null && this.browser.isTextureReady() ? this.browser.getTextureLocation() : null;
    }

    boolean ready() { return this.browser != null && this.state == State.READY; }
    void navigate(String url) { if (this.browser != null) this.browser.loadURL(url); }

    void back() { if (this.browser != null && this.browser.canGoBack()) this.browser.goBack(); }

    void forward() { if (this.browser != null && this.browser.canGoForward()) this.browser.goForward(); }
    void reload() { if (this.browser != null) this.browser.reload(); }

    void setVolume(int percent) {
        if (this.browser == null) return;
        // Clamps to 0..100 and scales to 0..1, so 10 gives 0.1, 150 gives 1.0 and -5 gives 0.0.
        // The script applies the volume to every current audio and video element and applies it
        // again whenever nodes are added to the document.
        double volume = Math.max(0, Math.min(100, percent)) / 100.0;
        String script = "(() => { const apply=()=>document.querySelectorAll('audio,video').forEach(m=>m.volume="
                + volume + "); apply(); new MutationObserver(apply).observe(document.documentElement,{childList:true,subtree:true}); })();";
        this.browser.executeJavaScript(script, this.browser.getURL(), 0);
    }

    void move(int x, int y) { if (this.browser != null) this.browser.sendMouseMove(x, y); }

    void click(int x, int y, String button) {
        if (this.browser == null) return;
        // Any button name other than "right", including null, is sent as the left button, and
        // press and release go to the same point as one click.
        int code = "right".equals(button) ? GLFW.GLFW_MOUSE_BUTTON_RIGHT : GLFW.GLFW_MOUSE_BUTTON_LEFT;
        this.browser.sendMousePress(x, y, code);
        this.browser.sendMouseRelease(x, y, code);
    }

    /**
     * Divides by 120, so an amount of 240 is sent as 2.0 wheel steps.
     */
    void scroll(int x, int y, double amount) { if (this.browser != null) this.browser.sendMouseWheel(x, y, amount / 120.0); }

    void text(String text) {
        if (this.browser == null || text == null) return;
        // chars() yields UTF-16 code units, so a character outside the Basic Multilingual Plane is
        // sent as two surrogate chars.
        text.chars().forEach(codepoint -> this.browser.sendKeyTyped((char) codepoint, 0));
    }

    void key(String name, boolean down) {
        if (this.browser == null) return;
        int key = glfwKey(name);
        if (key == GLFW.GLFW_KEY_UNKNOWN) return;
        // A "Control+" prefix adds the control modifier: "Control+a" sends key A with control
        // held.
        int modifiers = name.startsWith("Control+") ? GLFW.GLFW_MOD_CONTROL : 0;
        if (down) this.browser.sendKeyPress(key, 0, modifiers);
        else this.browser.sendKeyRelease(key, 0, modifiers);
    }

    /**
     * Sends a press followed by a release.
     */
    void key(String name) { key(name, true); key(name, false); }

    void close() {
        // Clearing the request first stops a setup that finishes later from opening the page.
        this.requestedSession = null;
        closeBrowser();
    }

    private void closeBrowser() {
        MCEFBrowser closing = this.browser;
        // The field is cleared at once so later calls see no browser, while the captured instance
        // is shut down in the task below.
        this.browser = null;
        if (closing == null) return;

        Runnable closeTask = () -> {
            try {
                // Stop and unload all media elements before closing the browser.
                closing.executeJavaScript(
                        "(() => { document.querySelectorAll('audio,video').forEach(media => {"
                                + "try { media.pause(); media.muted=true; media.volume=0; media.removeAttribute('src'); media.load(); } catch (_) {}"
                                + "}); })();",
                        closing.getURL(),
                        0
                );
                pumpCef();
                closing.close();
                pumpCef();
            } catch (RuntimeException exception) {
                this.logger.debug("Could not finish embedded browser cleanly", exception);
            }
            // Pump the CEF message loop a few more times after closing.
            scheduleClosePump(50);
            scheduleClosePump(150);
            scheduleClosePump(350);
        };
        // Runs the shutdown at once when method_18854 reports true, and otherwise queues it with
        // client.execute.
        if (this.client.method_18854()) closeTask.run();
        else this.client.execute(closeTask);
    }

    /**
     * Waits off-thread for the delay, then queues one pump on the client thread; the three calls
     * above fire 50, 150 and 350 ms after the shutdown task ran.
     */
    private void scheduleClosePump(long delayMillis) {
        CompletableFuture.delayedExecutor(delayMillis, TimeUnit.MILLISECONDS)
                .execute(() -> this.client.execute(this::pumpCef));
    }

    private void pumpCef() {
        try {
            CefApp.getInstance().N_DoMessageLoopWork();
        } catch (RuntimeException ignored) {
        }
    }

    private void fail(Exception exception) {
        // Uses the exception's class name when the exception has no message.
        this.failure = exception.getMessage() == null ? exception.getClass().getSimpleName() : exception.getMessage();
        this.state = State.FAILED;
        this.logger.error("Embedded Velvotor browser failed", exception);
        // Queued to the client thread because fail can run on the setup thread.
        this.client.execute(() -> notifyPlayer("Velvotor: Chromium-Fehler: " + this.failure));
    }

    private void notifyPlayer(String message) {
        // Drops the message when field_1724 is null.
        if (this.client.field_1724 != null) this.client.field_1724.method_7353(class_2561.method_43470(message), false);
    }

    private static int glfwKey(String name) {
        // Strips a "Control+" prefix, then maps a single letter of either case, or a digit, by its
        // offset from GLFW's A or 0 key, so "b" gives GLFW_KEY_A + 1. Named keys use the table
        // below; anything else gives GLFW_KEY_UNKNOWN, which key ignores.
        String value = name.startsWith("Control+") ? name.substring("Control+".length()) : name;
        if (value.length() == 1) {
            char character = Character.toUpperCase(value.charAt(0));
            if (character >= 'A' && character <= 'Z') return GLFW.GLFW_KEY_A + character - 'A';
            if (character >= '0' && character <= '9') return GLFW.GLFW_KEY_0 + character - '0';
        }
        return switch (value) {
            case "Enter" -> GLFW.GLFW_KEY_ENTER;
            case "Backspace" -> GLFW.GLFW_KEY_BACKSPACE;
            case "Tab" -> GLFW.GLFW_KEY_TAB;
            case "Delete" -> GLFW.GLFW_KEY_DELETE;
            case "Insert" -> GLFW.GLFW_KEY_INSERT;
            case "Home" -> GLFW.GLFW_KEY_HOME;
            case "End" -> GLFW.GLFW_KEY_END;
            case "PageUp" -> GLFW.GLFW_KEY_PAGE_UP;
            case "PageDown" -> GLFW.GLFW_KEY_PAGE_DOWN;
            case "ArrowLeft" -> GLFW.GLFW_KEY_LEFT;
            case "ArrowRight" -> GLFW.GLFW_KEY_RIGHT;
            case "ArrowUp" -> GLFW.GLFW_KEY_UP;
            case "ArrowDown" -> GLFW.GLFW_KEY_DOWN;
            case "Space" -> GLFW.GLFW_KEY_SPACE;
            case "Shift" -> GLFW.GLFW_KEY_LEFT_SHIFT;
            case "Control" -> GLFW.GLFW_KEY_LEFT_CONTROL;
            case "Alt" -> GLFW.GLFW_KEY_LEFT_ALT;
            default -> GLFW.GLFW_KEY_UNKNOWN;
        };
    }

    @Environment(EnvType.CLIENT)
    private enum State { NEW, DOWNLOADING, READY, FAILED }
}
