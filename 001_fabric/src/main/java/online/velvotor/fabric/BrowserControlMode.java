/*
 * Tracks whether keyboard, character and scroll input goes to the browser instead of the game, and
 * turns that input into calls on BrowserStreamManager. Control starts in one of two ways. start()
 * sets a pending request that tick() grants once streams.canControl() is true, or abandons after
 * 100 ticks. activateFromBrowser enters control directly, and a fast triple left click on a
 * display also triggers it. While control is active, the handle methods return true to consume
 * events, and keys go out as toolbar edits, as press/release pairs in game-input mode, or as key
 * names and text otherwise. Three quick presses of the exit key reset all state and tell the
 * server through a ControlModePayload.
 */
package online.velvotor.fabric;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;

import org.lwjgl.glfw.GLFW;

import online.velvotor.protocol.ControlModeAction;

/**
 * Interprets local keystrokes while browser control mode is active. Movement
 * keys are released every tick so the player does not keep walking, jumping,
 * sneaking or sprinting while input goes to the browser. Pressing the exit key
 * three times quickly leaves control mode.
 */
@Environment(EnvType.CLIENT)
public final class BrowserControlMode {
    /**
     * Largest gap allowed between two consecutive exit-key presses in one sequence. Presses at 0,
     * 0.5 and 1.2 s count 1, 2 and 3 and exit control, while a 0.9 s gap restarts the count at 1.
     */
    private static final long TRIPLE_PRESS_WINDOW_NANOS = 800_000_000L;

    private final class_310 client;
    private final BrowserStreamManager streams;
    private final class_304 exitKey;
    private boolean active;
    private boolean requested;
    /**
     * Ticks spent waiting for canControl(). The count only advances while a request is pending and
     * being refused.
     */
    private int requestTicks;
    private int exitPresses;
    /**
     * Number of upcoming character events to swallow, so that exit-key presses which type a
     * character do not reach the browser as text.
     */
    private int ignoredExitCharacters;
    private long lastExitPressNanos;
    private int rapidClicks;
    private long lastClickNanos;
    /**
     * Selects game-input mode, in which keys go out as separate press and release events and typed
     * characters are dropped.
     */
    private boolean gameInput;

    public BrowserControlMode(class_310 client, BrowserStreamManager streams, class_304 exitKey) {
        this.client = client; this.streams = streams; this.exitKey = exitKey;
    }

    /**
     * Unlike reset(), this leaves the triple-click counters untouched and marks a request that
     * tick() resolves later.
     */
    public void start() {
        active = false;
        requested = true;
        requestTicks = 0;
        exitPresses = 0;
        ignoredExitCharacters = 0;
        lastExitPressNanos = 0L;
        gameInput = false;
    }

    public void reset() {
        active = false;
        requested = false;
        requestTicks = 0;
        exitPresses = 0;
        ignoredExitCharacters = 0;
        lastExitPressNanos = 0L;
        rapidClicks = 0;
        lastClickNanos = 0L;
        gameInput = false;
    }

    public boolean active() { return active; }

    public void tick() {
        if (requested && !active) {
            if (streams.canControl()) {
                active = true;
                requested = false;
                sendAction(ControlModeAction.ACTIVE);
            } else if (++requestTicks >= 100) {
                reset();
                sendAction(ControlModeAction.STOP);
                if (client.field_1724 != null) {
                    client.field_1724.method_7353(class_2561.method_43470("Velvotor: Kein Controllerzugriff. \u00d6ffne zuerst mit /display open <URL> eine Browsersitzung."), false);
                }
            }
        }
        if (!active) return;
        // This runs on every active tick, including the tick that granted control, and forces
        // these seven key bindings back to unpressed so held keys cannot stay down.
        client.field_1690.field_1894.method_23481(false);
        client.field_1690.field_1881.method_23481(false);
        client.field_1690.field_1913.method_23481(false);
        client.field_1690.field_1849.method_23481(false);
        client.field_1690.field_1903.method_23481(false);
        client.field_1690.field_1832.method_23481(false);
        client.field_1690.field_1867.method_23481(false);
    }

    public void registerDisplayClick(String button) {
        // A fast triple left click switches to full browser control.
        if (!"left".equals(button) || active) return;
        long now = System.nanoTime();
        // Clicks at most 0.7 s apart extend the run; a longer gap starts the count over at 1.
        rapidClicks = now - lastClickNanos <= 700_000_000L ? rapidClicks + 1 : 1;
        lastClickNanos = now;
        // The counter resets after the third click even when activateFromBrowser declines because
        // streams cannot be controlled.
        if (rapidClicks >= 3) { activateFromBrowser(false); rapidClicks = 0; }
    }

    /**
     * Enters control at once, with no pending request. The gameInput flag and the exit counters
     * are refreshed even when control is already active, but ACTIVE is sent only when control goes
     * from inactive to active.
     */
    public void activateFromBrowser(boolean gameInput) {
        if (!streams.canControl()) return;
        this.gameInput = gameInput; requested = false; requestTicks = 0; exitPresses = 0;
        ignoredExitCharacters = 0; lastExitPressNanos = 0L;
        if (!active) { active = true; sendAction(ControlModeAction.ACTIVE); }
    }

    public boolean handleKey(class_11908 event, int action) {
        if (!active) return false;
        // While control is active, the exit key is consumed for press, repeat and release alike.
        if (exitKey.method_1417(event)) {
            if (action == GLFW.GLFW_PRESS) {
                long now = System.nanoTime();
                exitPresses = now - lastExitPressNanos <= TRIPLE_PRESS_WINDOW_NANOS ? exitPresses + 1 : 1;
                lastExitPressNanos = now;
                // Each exit press that produces a character queues one character event to swallow.
                if (producesCharacter(event.comp_4795())) ignoredExitCharacters++;
                if (exitPresses >= 3) {
                    // reset() inside stopAndNotifyServer sets the queue to zero, so it is restored
                    // to 1 afterwards. handleCharacter checks the queue before the active flag, so
                    // the character from the final press is still swallowed after control ends.
                    boolean swallowCharacter = producesCharacter(event.comp_4795());
                    stopAndNotifyServer();
                    ignoredExitCharacters = swallowCharacter ? 1 : 0;
                }
            }
            return true;
        }
        // Any other key press breaks an exit sequence that is in progress.
        if (action == GLFW.GLFW_PRESS) { exitPresses = 0; lastExitPressNanos = 0L; }
        // Toolbar editing takes precedence over both input modes. Releases are dropped, and
        // presses or repeats go to the toolbar; only control letters and named keys are
        // translated, because gameInput is false in this call.
        if (streams.toolbarEditing()) {
            if (action == GLFW.GLFW_RELEASE) return true;
            if (event.comp_4795() == GLFW.GLFW_KEY_ESCAPE) { streams.handleToolbarKey("Escape"); return true; }
            String key = browserKey(event, false);
            if (key != null) streams.handleToolbarKey(key);
            return true;
        }
        // Game-input mode forwards presses and releases as a down/up pair but drops auto-repeat.
        if (gameInput) {
            String key = browserKey(event, true);
            if (key != null && action != GLFW.GLFW_REPEAT) streams.sendKeyEvent(key, action == GLFW.GLFW_PRESS);
            return true;
        }
        // Text mode sends only named keys and control shortcuts, on press or repeat. Printable
        // characters arrive separately through handleCharacter.
        if (action == GLFW.GLFW_RELEASE) return true;
        String key = browserKey(event, gameInput);
        if (key != null) streams.sendKey(key);
        return true;
    }

    public boolean handleCharacter(class_11905 event) {
        if (ignoredExitCharacters > 0) { ignoredExitCharacters--; return true; }
        if (!active) return false;
        if (streams.toolbarEditing()) { streams.appendToolbarText(event.method_74226()); return true; }
        // In game-input mode typed text is dropped, because the keys were already sent as
        // press/release events.
        if (gameInput) return true;
        String text = event.method_74226();
        if (!text.isEmpty()) streams.sendText(text);
        return true;
    }

    public boolean handleScroll(double horizontal, double vertical) {
        if (!active) return false;
        // Scroll deltas are negated and scaled by 120, so a vertical step of 1.0 becomes -120.0.
        streams.sendScroll(-horizontal * 120.0, -vertical * 120.0);
        return true;
    }

    private void stopAndNotifyServer() {
        reset();
        sendAction(ControlModeAction.STOP);
    }

    private void sendAction(ControlModeAction action) {
        // When canSend reports the channel unavailable, the action is dropped without notice.
        if (ClientPlayNetworking.canSend(ControlModePayload.TYPE)) ClientPlayNetworking.send(new ControlModePayload(action));
    }

    /**
     * True for key codes from space through grave accent, for the two world keys, and for keypad
     * digits through keypad equals. These are the presses treated as being followed by a character
     * event.
     */
    private static boolean producesCharacter(int key) {
        return (key >= GLFW.GLFW_KEY_SPACE && key <= GLFW.GLFW_KEY_GRAVE_ACCENT)
                || (key >= GLFW.GLFW_KEY_WORLD_1 && key <= GLFW.GLFW_KEY_WORLD_2)
                || (key >= GLFW.GLFW_KEY_KP_0 && key <= GLFW.GLFW_KEY_KP_EQUAL);
    }

    /**
     * Control plus a letter takes priority, so Ctrl with the C key gives Control+C. Named keys
     * come next and work in both modes. Only game-input mode adds lowercase letters, digits, Space
     * and the modifier names. Anything else returns null, and the caller then sends nothing.
     */
    private static String browserKey(class_11908 event, boolean gameInput) {
        boolean control = (event.comp_4797() & GLFW.GLFW_MOD_CONTROL) != 0;
        if (control && event.comp_4795() >= GLFW.GLFW_KEY_A && event.comp_4795() <= GLFW.GLFW_KEY_Z) {
            return "Control+" + (char) ('A' + event.comp_4795() - GLFW.GLFW_KEY_A);
        }
        String special = switch (event.comp_4795()) {
            case GLFW.GLFW_KEY_ESCAPE -> "Escape";
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> "Enter";
            case GLFW.GLFW_KEY_TAB -> "Tab";
            case GLFW.GLFW_KEY_BACKSPACE -> "Backspace";
            case GLFW.GLFW_KEY_DELETE -> "Delete";
            case GLFW.GLFW_KEY_INSERT -> "Insert";
            case GLFW.GLFW_KEY_UP -> "ArrowUp";
            case GLFW.GLFW_KEY_DOWN -> "ArrowDown";
            case GLFW.GLFW_KEY_LEFT -> "ArrowLeft";
            case GLFW.GLFW_KEY_RIGHT -> "ArrowRight";
            case GLFW.GLFW_KEY_HOME -> "Home";
            case GLFW.GLFW_KEY_END -> "End";
            case GLFW.GLFW_KEY_PAGE_UP -> "PageUp";
            case GLFW.GLFW_KEY_PAGE_DOWN -> "PageDown";
            default -> null;
        };
        if (special != null) return special;
        if (gameInput) {
            if (event.comp_4795() >= GLFW.GLFW_KEY_A && event.comp_4795() <= GLFW.GLFW_KEY_Z) return String.valueOf((char) ('a' + event.comp_4795() - GLFW.GLFW_KEY_A));
            if (event.comp_4795() >= GLFW.GLFW_KEY_0 && event.comp_4795() <= GLFW.GLFW_KEY_9) return String.valueOf((char) ('0' + event.comp_4795() - GLFW.GLFW_KEY_0));
            return switch (event.comp_4795()) {
                case GLFW.GLFW_KEY_SPACE -> "Space";
                case GLFW.GLFW_KEY_LEFT_SHIFT, GLFW.GLFW_KEY_RIGHT_SHIFT -> "Shift";
                case GLFW.GLFW_KEY_LEFT_CONTROL, GLFW.GLFW_KEY_RIGHT_CONTROL -> "Control";
                case GLFW.GLFW_KEY_LEFT_ALT, GLFW.GLFW_KEY_RIGHT_ALT -> "Alt";
                default -> null;
            };
        }
        return null;
    }
}
