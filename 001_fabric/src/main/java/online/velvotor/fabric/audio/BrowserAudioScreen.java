/*
 * Gives per-display browser audio controls: a display chooser, a volume slider, a mode cycle, an
 * output-device cycle and a done button, each applied at once through BrowserStreamManager. The
 * constructor lists the registry's displays and appends the active session's display if it is not
 * registered, then preselects that display. method_25394 shows whether the chosen display is the
 * active session and whether audio has arrived, and method_25419 hands control back to the parent.
 */
package online.velvotor.fabric.audio;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import online.velvotor.fabric.BrowserSessionPayload;
import online.velvotor.fabric.BrowserStreamManager;
import online.velvotor.fabric.ClientDisplayRegistry;

/** Client-only audio settings screen for browser streams. */
@Environment(EnvType.CLIENT)
public final class BrowserAudioScreen extends class_437 {
    private final class_437 parent;
    private final BrowserStreamManager streams;
    @Environment(EnvType.CLIENT)
    private record DisplayChoice(UUID id, String label) {}
    /**
     * Registry order first, then the active session's display appended if it was not registered.
     */
    private final List<DisplayChoice> displays = new ArrayList<>();
    /**
     * Index into displays; starts at 0 unless the active session's display is found.
     */
    private int selectedDisplay;
    private class_4185 modeButton;
    private class_4185 deviceButton;

    public BrowserAudioScreen(class_437 parent, BrowserStreamManager streams,
                              ClientDisplayRegistry registry) {
        super(class_2561.method_43470("Velvotor-Audio"));
        this.parent = parent;
        this.streams = streams;
        for (ClientDisplayRegistry.Entry entry : registry.entries())
            displays.add(new DisplayChoice(entry.definition().displayId(),
                    "Display " + entry.definition().connectionCode()));
        BrowserSessionPayload session = streams.session();
        // An active display missing from the registry is still added so its audio can be set.
        if (session != null && displays.stream().noneMatch(value ->
                value.id().equals(session.displayId())))
            displays.add(new DisplayChoice(session.displayId(), "Aktives Display"));
        if (session != null)
            for (int index = 0; index < displays.size(); index++)
                if (displays.get(index).id().equals(session.displayId())) {
                    selectedDisplay = index;
                    break;
                }
    }

    @Override
    protected void method_25426() {
        // With no displays nothing can be chosen, and currentDisplay would fail on an empty list,
        // so control goes straight back to the parent.
        if (displays.isEmpty()) {
            method_25419();
            return;
        }
        DisplayChoice display = currentDisplay();
        // Controls start from the stored values for the chosen display.
        BrowserAudioSettings.Setting setting = streams.audioSetting(display.id());
        // Controls sit in a 220-pixel column centred horizontally, one row every 28 pixels, with
        // the done button lower down.
        int left = field_22789 / 2 - 110;
        int top = field_22790 / 2 - 72;
        method_37063(class_4185.method_46430(class_2561.method_43470("Display: " + display.label()),
                button -> cycleDisplay()).method_46434(left, top, 220, 20).method_46431());
        method_37063(new VolumeSlider(left, top + 28, 220, 20, setting.volumePercent()));
        modeButton = method_37063(class_4185.method_46430(modeLabel(setting.mode()), button ->
                cycleMode()).method_46434(left, top + 56, 220, 20).method_46431());
        deviceButton = method_37063(class_4185.method_46430(deviceLabel(setting.deviceName()), button ->
                cycleDevice()).method_46434(left, top + 84, 220, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Fertig"), button -> method_25419())
                .method_46434(left, top + 120, 220, 20).method_46431());
    }

    @Override
    public void method_25394(class_332 drawContext, int mouseX, int mouseY, float delta) {
        super.method_25394(drawContext, mouseX, mouseY, delta);
        drawContext.method_27534(field_22793, field_22785, field_22789 / 2, field_22790 / 2 - 102,
                0xffffff);
        BrowserSessionPayload session = streams.session();
        // The status counts as active only when the session's display is the one selected here.
        boolean selectedIsActive = session != null
                && session.displayId().equals(currentDisplay().id());
        String status = selectedIsActive
                ? (streams.hasReceivedAudio()
                ? "Stream-Ton: PCM wird empfangen" : "Stream-Ton: wartet auf PCM")
                : "Stream-Ton: Display ist derzeit nicht verbunden";
        // Green only when audio has been received and the selected display is the active one;
        // amber otherwise.
        drawContext.method_27534(field_22793,
                class_2561.method_43470(status), field_22789 / 2, field_22790 / 2 + 76,
                streams.hasReceivedAudio() && selectedIsActive ? 0x55ff55 : 0xffcc55);
        drawContext.method_27534(field_22793,
                class_2561.method_43470("Einstellungen gelten nur auf deinem Client."),
                field_22789 / 2, field_22790 / 2 + 90, 0xaaaaaa);
    }

    @Override
    public void method_25419() {
        if (field_22787 != null) field_22787.method_1507(parent);
    }

    @Override
    public boolean method_25421() { return false; }

    private DisplayChoice currentDisplay() {
        // Clamps the index so any stale value still picks a valid entry.
        return displays.get(Math.max(0, Math.min(selectedDisplay, displays.size() - 1)));
    }

    private void cycleDisplay() {
        // Wraps to 0 after the last display; the list is not empty here because the buttons only
        // exist once method_25426 got past its empty check.
        selectedDisplay = (selectedDisplay + 1) % displays.size();
        method_41843();
    }

    private void cycleMode() {
        UUID displayId = currentDisplay().id();
        BrowserAudioSettings.Setting current = streams.audioSetting(displayId);
        // Cycles STEREO to MONO to OFF and back to STEREO; the label is updated directly from the
        // new mode.
        BrowserAudioSettings.Mode next = switch (current.mode()) {
            case STEREO -> BrowserAudioSettings.Mode.MONO;
            case MONO -> BrowserAudioSettings.Mode.OFF;
            case OFF -> BrowserAudioSettings.Mode.STEREO;
        };
        streams.setAudioMode(displayId, next);
        modeButton.method_25355(modeLabel(next));
    }

    private void cycleDevice() {
        UUID displayId = currentDisplay().id();
        BrowserAudioSettings.Setting current = streams.audioSetting(displayId);
        List<String> devices = streams.audioDevices();
        // A saved device that is no longer listed gives -1, so (−1 + 1 + n) % n selects entry 0,
        // the default; with 3 devices, index 2 wraps to (2 + 1 + 3) % 3 = 0.
        int index = devices.indexOf(current.deviceName());
        String next = devices.get((index + 1 + devices.size()) % devices.size());
        streams.setAudioDevice(displayId, next);
        deviceButton.method_25355(deviceLabel(next));
    }

    private static class_2561 modeLabel(BrowserAudioSettings.Mode mode) {
        return class_2561.method_43470("Audiomodus: " + switch (mode) {
            case STEREO -> "Stereo"; case MONO -> "Mono"; case OFF -> "Aus";
        });
    }

    private static class_2561 deviceLabel(String device) {
        String label = BrowserAudioSettings.Setting.DEFAULT_DEVICE.equals(device)
                ? "Systemstandard" : device;
        // Names over 30 characters keep their first 27 characters plus an ellipsis so the label
        // fits the button.
        if (label.length() > 30) label = label.substring(0, 27) + "\u2026";
        return class_2561.method_43470("Wiedergabeger\u00e4t: " + label);
    }

    @Environment(EnvType.CLIENT)
    private final class VolumeSlider extends class_357 {
        private VolumeSlider(int x, int y, int width, int height, int percent) {
            // The stored percent is passed to the super constructor as a fraction, and the label
            // is set once right away.
            super(x, y, width, height, class_2561.method_43473(), percent / 100.0);
            method_25346();
        }

        @Override
        protected void method_25346() {
            // Shows field_22753 times 100, rounded; for example 0.426 shows 43%.
            method_25355(class_2561.method_43470("Lautst\u00e4rke: " + Math.round(field_22753 * 100.0) + "%"));
        }

        @Override
        protected void method_25344() {
            // Each call stores the rounded percent for whichever display is chosen at that moment.
            streams.setVolume(currentDisplay().id(), (int) Math.round(field_22753 * 100.0));
        }
    }
}
