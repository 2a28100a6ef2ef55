// Stand-in for MCEF's browser: keeps its URL, history, size and frame rate, records (and logs) every
// pointer, key and script call, and has a texture that is ready after the first message-loop pump.
// It renders nothing.
package net.ccbluex.liquidbounce.mcef.cef;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.class_2960;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MCEFBrowser {
    private static final Logger LOGGER = LoggerFactory.getLogger("mcef");
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    private final class_2960 texture = class_2960.method_60655("mcef", "browser/" + NEXT_ID.incrementAndGet());
    private final List<String> history = new ArrayList<>();
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private final int width;
    private final int height;
    private final int fps;
    private int historyIndex;
    private volatile boolean textureReady;
    private volatile boolean closed;

    public MCEFBrowser(String url, int width, int height, int fps) {
        this.width = width;
        this.height = height;
        this.fps = fps;
        history.add(url);
        record("open " + url + " " + width + "x" + height + " " + fps + " fps");
    }

    public boolean isTextureReady() {
        return textureReady;
    }

    public class_2960 getTextureLocation() {
        return texture;
    }

    public synchronized String getURL() {
        return history.get(historyIndex);
    }

    public synchronized void loadURL(String url) {
        history.subList(historyIndex + 1, history.size()).clear();
        history.add(url);
        historyIndex++;
        record("load " + url);
    }

    public synchronized boolean canGoBack() {
        return historyIndex > 0;
    }

    public synchronized void goBack() {
        historyIndex--;
        record("back " + getURL());
    }

    public synchronized boolean canGoForward() {
        return historyIndex < history.size() - 1;
    }

    public synchronized void goForward() {
        historyIndex++;
        record("forward " + getURL());
    }

    /**
     * Only logged; no page is loaded again.
     */
    public void reload() {
        record("reload " + getURL());
    }

    /**
     * Only logs the script, ignoring url and line, and runs nothing; CEF runs the script in the
     * page.
     */
    public void executeJavaScript(String script, String url, int line) {
        record("script " + script);
    }

    public void sendMouseMove(int x, int y) {
        record("move " + x + " " + y);
    }

    public void sendMousePress(int x, int y, int button) {
        record("press " + x + " " + y + " " + button);
    }

    public void sendMouseRelease(int x, int y, int button) {
        record("release " + x + " " + y + " " + button);
    }

    public void sendMouseWheel(int x, int y, double amount) {
        record("wheel " + x + " " + y + " " + amount);
    }

    /**
     * Modifiers are dropped here; MCEF passes them on with the character.
     */
    public void sendKeyTyped(char character, int modifiers) {
        record("typed " + character);
    }

    public void sendKeyPress(int keyCode, long scanCode, int modifiers) {
        record("keydown " + keyCode + " " + modifiers);
    }

    public void sendKeyRelease(int keyCode, long scanCode, int modifiers) {
        record("keyup " + keyCode + " " + modifiers);
    }

    public void close() {
        closed = true;
        record("close");
    }

    /** One message-loop pump: the stand-in's first "frame" makes the texture ready. */
    public void pump() {
        if (!closed) {
            textureReady = true;
        }
    }

    public boolean isClosed() {
        return closed;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public int fps() {
        return fps;
    }

    /** The calls the browser got, oldest first. */
    public List<String> calls() {
        return List.copyOf(calls);
    }

    private void record(String call) {
        calls.add(call);
        LOGGER.info("{} {}", texture, call);
    }
}
