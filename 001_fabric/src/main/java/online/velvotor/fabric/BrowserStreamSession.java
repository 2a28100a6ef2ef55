package online.velvotor.fabric;

import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import online.velvotor.fabric.audio.BrowserAudioSettings;
import online.velvotor.protocol.BrowserAction;
import online.velvotor.protocol.BrowserActionType;

import org.slf4j.Logger;

/**
 * One display's browser session: a local session runs the page in the embedded browser, any other
 * session's page runs on the Velvotor server, which takes its input as browser actions. Keeps the
 * display's textures and toolbar, applies the player's input and sends it on as browser actions
 * whenever the server listens for them.
 */
@Environment(EnvType.CLIENT)
final class BrowserStreamSession {
    private static final String LOCAL_PREFIX = "velvotor-local://";

    private final class_310 client;
    private final Logger logger;
    private final BrowserAudioSettings audioSettings;
    private BrowserSessionPayload session;
    private EmbeddedBrowserManager browser;
    private boolean local;
    private String url = "";
    private String typed = "";
    private boolean editing;
    private boolean volumeApplied;
    private int pointerX = -1;
    private int pointerY = -1;
    private class_2960 toolbarTexture;
    private String drawnToolbar;

    BrowserStreamSession(class_310 client, Logger logger, BrowserAudioSettings audioSettings) {
        this.client = client;
        this.logger = logger;
        this.audioSettings = audioSettings;
    }

    void open(BrowserSessionPayload payload) {
        this.session = payload;
        this.url = payload.pageUrl();
        this.local = payload.streamUrl().startsWith(LOCAL_PREFIX);
        if (this.local) {
            this.browser = new EmbeddedBrowserManager(this.client, this.logger);
            this.browser.open(payload);
        }
    }

    void close() {
        if (this.browser != null) this.browser.close();
        if (this.toolbarTexture != null) this.client.method_1531().method_4615(this.toolbarTexture);
        this.toolbarTexture = null;
    }

    BrowserSessionPayload session() {
        return this.session;
    }

    class_2960 textureId(UUID displayId) {
        return this.browser == null ? null : this.browser.textureId();
    }

    class_2960 toolbarTextureId(UUID displayId) {
        if (!this.session.control()) return null;
        drawToolbar();
        return this.toolbarTexture;
    }

    boolean canControl() {
        return this.session.control() && ready();
    }

    boolean sendClick(UUID displayId, int x, int y, String button) {
        if (!canControl()) return false;
        this.pointerX = x;
        this.pointerY = y;
        if (this.browser != null) this.browser.click(x, y, button);
        send(BrowserActionType.CLICK, x, y, 0.0, 0.0, button, false);
        return true;
    }

    boolean sendMove(UUID displayId, int x, int y) {
        if (!canControl()) return false;
        if (x == this.pointerX && y == this.pointerY) return true;
        this.pointerX = x;
        this.pointerY = y;
        if (this.browser != null) this.browser.move(x, y);
        send(BrowserActionType.MOVE, x, y, 0.0, 0.0, "", false);
        return true;
    }

    boolean sendScroll(double deltaX, double deltaY) {
        if (!canControl()) return false;
        int x = Math.max(0, this.pointerX);
        int y = Math.max(0, this.pointerY);
        if (this.browser != null) this.browser.scroll(x, y, deltaY);
        send(BrowserActionType.SCROLL, x, y, deltaX, deltaY, "", false);
        return true;
    }

    boolean sendHistoryBack() {
        if (!canControl()) return false;
        if (this.browser != null) this.browser.back();
        send(BrowserActionType.BACK, 0, 0, 0.0, 0.0, "", false);
        return true;
    }

    boolean sendHistoryForward() {
        if (!canControl()) return false;
        if (this.browser != null) this.browser.forward();
        send(BrowserActionType.FORWARD, 0, 0, 0.0, 0.0, "", false);
        return true;
    }

    boolean sendReload() {
        if (!canControl()) return false;
        if (this.browser != null) this.browser.reload();
        send(BrowserActionType.RELOAD, 0, 0, 0.0, 0.0, "", false);
        return true;
    }

    boolean sendText(String text) {
        if (!canControl()) return false;
        if (this.browser != null) this.browser.text(text);
        send(BrowserActionType.TEXT, 0, 0, 0.0, 0.0, text, false);
        return true;
    }

    boolean sendKey(String key) {
        if (!canControl()) return false;
        if (this.browser != null) this.browser.key(key);
        send(BrowserActionType.KEY, 0, 0, 0.0, 0.0, key, true);
        send(BrowserActionType.KEY, 0, 0, 0.0, 0.0, key, false);
        return true;
    }

    boolean sendKeyEvent(String key, boolean down) {
        if (!canControl()) return false;
        if (this.browser != null) this.browser.key(key, down);
        send(BrowserActionType.KEY, 0, 0, 0.0, 0.0, key, down);
        return true;
    }

    boolean beginToolbarInput() {
        if (!canControl()) return false;
        this.editing = true;
        this.typed = this.url;
        return true;
    }

    boolean toolbarEditing() {
        return this.editing;
    }

    void appendToolbarText(String text) {
        if (this.editing) this.typed += text;
    }

    void handleToolbarKey(String key) {
        if (!this.editing) return;
        switch (key) {
            case "Backspace" -> {
                if (!this.typed.isEmpty()) this.typed = this.typed.substring(0, this.typed.length() - 1);
            }
            case "Escape" -> this.editing = false;
            case "Enter" -> {
                this.editing = false;
                navigate(this.typed.strip());
            }
            default -> {
            }
        }
    }

    BrowserAudioSettings.Setting setVolume(int percent) {
        return setVolume(this.session.displayId(), percent);
    }

    BrowserAudioSettings.Setting setVolume(UUID displayId, int percent) {
        return applyAudio(displayId, this.audioSettings.setVolume(displayId, percent));
    }

    BrowserAudioSettings.Setting setAudioMode(BrowserAudioSettings.Mode mode) {
        return setAudioMode(this.session.displayId(), mode);
    }

    BrowserAudioSettings.Setting setAudioMode(UUID displayId, BrowserAudioSettings.Mode mode) {
        return applyAudio(displayId, this.audioSettings.setMode(displayId, mode));
    }

    BrowserAudioSettings.Setting setAudioDevice(UUID displayId, String device) {
        return applyAudio(displayId, this.audioSettings.setDevice(displayId, device));
    }

    BrowserAudioSettings.Setting audioSetting() {
        return audioSetting(this.session.displayId());
    }

    BrowserAudioSettings.Setting audioSetting(UUID displayId) {
        return this.audioSettings.get(displayId);
    }

    boolean hasReceivedAudio() {
        return false;
    }

    void applyRemoteAction(BrowserAction action) {
        if (this.browser == null) return;
        switch (action.type()) {
            case NAVIGATE -> {
                this.url = action.value();
                this.browser.navigate(this.url);
            }
            case BACK -> this.browser.back();
            case FORWARD -> this.browser.forward();
            case RELOAD -> this.browser.reload();
            case MOVE -> this.browser.move(action.x(), action.y());
            case CLICK -> this.browser.click(action.x(), action.y(), action.value());
            case SCROLL -> this.browser.scroll(action.x(), action.y(), action.deltaY());
            case TEXT -> this.browser.text(action.value());
            case KEY -> this.browser.key(action.value(), action.down());
        }
    }

    void tick() {
        if (this.browser != null) {
            this.browser.tick();
            if (!this.volumeApplied && this.browser.ready()) {
                this.volumeApplied = true;
                applyAudio(this.session.displayId(), audioSetting());
            }
        }
        if (this.toolbarTexture != null) drawToolbar();
    }

    /** A local session is ready with its browser; any other takes input through the server. */
    private boolean ready() {
        return this.local ? this.browser.ready() : ClientPlayNetworking.canSend(BrowserActionPayload.TYPE);
    }

    private void navigate(String target) {
        if (target.isEmpty() || !canControl()) return;
        this.url = target.matches("(?i)^https?://.*") ? target : "https://" + target;
        if (this.browser != null) this.browser.navigate(this.url);
        send(BrowserActionType.NAVIGATE, 0, 0, 0.0, 0.0, this.url, false);
    }

    private void send(BrowserActionType type, int x, int y, double deltaX, double deltaY, String value, boolean down) {
        if (ClientPlayNetworking.canSend(BrowserActionPayload.TYPE)) {
            ClientPlayNetworking.send(new BrowserActionPayload(new BrowserAction(
                    this.session.displayId(), type, x, y, deltaX, deltaY, value, down)));
        }
    }

    private BrowserAudioSettings.Setting applyAudio(UUID displayId, BrowserAudioSettings.Setting setting) {
        if (displayId.equals(this.session.displayId()) && this.browser != null) {
            this.browser.setVolume(setting.mode() == BrowserAudioSettings.Mode.OFF ? 0 : setting.volumePercent());
        }
        return setting;
    }

    /** Draws the toolbar texture again when what it shows has changed. */
    private void drawToolbar() {
        String shown = this.editing ? this.typed : this.url;
        String status = ready() ? "" : "lädt";
        String drawn = shown + '\n' + this.editing + '\n' + status;
        if (drawn.equals(this.drawnToolbar) && this.toolbarTexture != null) return;
        this.drawnToolbar = drawn;
        int width = BrowserToolbarImage.widthFor(this.session.facing(), this.session.minX(), this.session.minZ(),
                this.session.maxX(), this.session.maxZ());
        class_1011 image = BrowserToolbarImage.create(shown, this.editing, width, status);
        class_2960 id = class_2960.method_60655("velvotor", "toolbar/" + this.session.displayId());
        class_1043 texture = new class_1043(() -> "Velvotor toolbar " + this.session.displayId(), image);
        this.client.method_1531().method_4616(id, texture);
        texture.method_4524();
        this.toolbarTexture = id;
    }
}
