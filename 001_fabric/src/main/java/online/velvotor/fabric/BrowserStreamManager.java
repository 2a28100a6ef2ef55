/*
 * Holds at most one browser stream session per display id and forwards commands either to the
 * session for a given display or to the currently active one. open replaces any session already
 * held for that display and makes the new one active. sendClick and select change the active
 * display, while close(UUID) falls back to the earliest-opened remaining session. Audio setters
 * that take an id fall back to the shared audio settings when no session exists for that id, so
 * settings can still change for displays that are not streaming. Every public method synchronizes
 * on the manager, so the map and the active id change together.
 */
package online.velvotor.fabric;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import online.velvotor.fabric.audio.BrowserAudioPlayer;
import online.velvotor.fabric.audio.BrowserAudioSettings;
import online.velvotor.protocol.BrowserAction;

import org.slf4j.Logger;

/** Keeps one browser stream session per display and routes input to the active one. */
@Environment(EnvType.CLIENT)
public final class BrowserStreamManager {
	private final class_310 client;
	private final Logger logger;
	private final BrowserAudioSettings audioSettings;
	/**
	 * Insertion-ordered so that close(UUID) can pick the oldest remaining session as the new
	 * active one.
	 */
	private final Map<UUID, BrowserStreamSession> sessions = new LinkedHashMap<>();
	/**
	 * Either null or a key of sessions; every method that removes keys also reassigns this field.
	 */
	private UUID activeDisplay;

	public BrowserStreamManager(class_310 client, Logger logger, BrowserAudioSettings audioSettings) {
		this.client = client;
		this.logger = logger;
		this.audioSettings = audioSettings;
	}

	public synchronized void open(BrowserSessionPayload payload) {
		// The old session for this display is closed before its replacement is created, so a
		// replaced session is not left running.
		BrowserStreamSession previous = sessions.remove(payload.displayId());
		if (previous != null)
			previous.close();
		BrowserStreamSession session = new BrowserStreamSession(client, logger, audioSettings);
		sessions.put(payload.displayId(), session);
		activeDisplay = payload.displayId();
		session.open(payload);
	}

	public synchronized void close() {
		sessions.values().forEach(BrowserStreamSession::close);
		sessions.clear();
		activeDisplay = null;
	}

	public synchronized void close(UUID displayId) {
		BrowserStreamSession removed = sessions.remove(displayId);
		if (removed != null)
			removed.close();
		if (displayId.equals(activeDisplay)) {
			// Falls back to the first remaining key in insertion order: with A, B and C open and B
			// active, closing B makes A active; an empty map gives null.
			activeDisplay = sessions.keySet().stream().findFirst().orElse(null);
		}
	}

	public synchronized void select(UUID displayId) {
		// Unknown ids are ignored, which keeps activeDisplay pointing at a key of sessions.
		if (sessions.containsKey(displayId)) {
			activeDisplay = displayId;
		}
	}

	public synchronized BrowserSessionPayload session() {
		BrowserStreamSession active = active();
		return active == null ? null : active.session();
	}

	public synchronized class_2960 textureId(UUID displayId) {
		BrowserStreamSession session = sessions.get(displayId);
		return session == null ? null : session.textureId(displayId);
	}

	public synchronized class_2960 toolbarTextureId(UUID displayId) {
		BrowserStreamSession session = sessions.get(displayId);
		return session == null ? null : session.toolbarTextureId(displayId);
	}

	public synchronized boolean sendClick(UUID displayId, int x, int y, String button) {
		// A click focuses its display first, so later keyboard, scroll and toolbar calls, which
		// use the active session, go to the display last clicked.
		select(displayId);
		BrowserStreamSession session = sessions.get(displayId);
		return session != null && session.sendClick(displayId, x, y, button);
	}

	public synchronized boolean sendMove(UUID displayId, int x, int y) {
		// Unlike clicks, moves do not change focus, so hovering over another display leaves
		// keyboard input where it was.
		BrowserStreamSession session = sessions.get(displayId);
		return session != null && session.sendMove(displayId, x, y);
	}

	public synchronized boolean sendHistoryBack() {
		// active() runs twice here, but both calls happen under the same lock, so they return the
		// same session.
		return active() != null && active().sendHistoryBack();
	}

	public synchronized boolean sendHistoryForward() {
		return active() != null && active().sendHistoryForward();
	}

	public synchronized boolean sendReload() {
		return active() != null && active().sendReload();
	}

	public synchronized boolean beginToolbarInput() {
		return active() != null && active().beginToolbarInput();
	}

	public synchronized boolean toolbarEditing() {
		return active() != null && active().toolbarEditing();
	}

	public synchronized void appendToolbarText(String text) {
		if (active() != null)
			active().appendToolbarText(text);
	}

	public synchronized void handleToolbarKey(String key) {
		if (active() != null)
			active().handleToolbarKey(key);
	}

	public synchronized boolean canControl() {
		return active() != null && active().canControl();
	}

	public synchronized boolean sendText(String text) {
		return active() != null && active().sendText(text);
	}

	public synchronized boolean sendKeyEvent(String key, boolean down) {
		return active() != null && active().sendKeyEvent(key, down);
	}

	public synchronized boolean sendKey(String key) {
		return active() != null && active().sendKey(key);
	}

	public synchronized boolean sendScroll(double dx, double dy) {
		return active() != null && active().sendScroll(dx, dy);
	}

	public synchronized BrowserAudioSettings.Setting setVolume(int percent) {
		// The id-less variants return null when nothing is active and leave stored settings
		// untouched.
		return active() == null ? null : active().setVolume(percent);
	}

	public synchronized BrowserAudioSettings.Setting setVolume(UUID id, int percent) {
		BrowserStreamSession session = sessions.get(id);
		// Without a live session the change goes straight to the shared settings store under the
		// same id.
		return session == null ? audioSettings.setVolume(id, percent) : session.setVolume(id, percent);
	}

	public synchronized BrowserAudioSettings.Setting setAudioMode(BrowserAudioSettings.Mode mode) {
		return active() == null ? null : active().setAudioMode(mode);
	}

	public synchronized BrowserAudioSettings.Setting setAudioMode(UUID id, BrowserAudioSettings.Mode mode) {
		BrowserStreamSession session = sessions.get(id);
		return session == null ? audioSettings.setMode(id, mode)
				: session.setAudioMode(id, mode);
	}

	public synchronized BrowserAudioSettings.Setting setAudioDevice(UUID id, String device) {
		BrowserStreamSession session = sessions.get(id);
		return session == null ? audioSettings.setDevice(id, device) : session.setAudioDevice(id, device);
	}

	public synchronized BrowserAudioSettings.Setting audioSetting() {
		return active() == null ? null : active().audioSetting();
	}

	public synchronized BrowserAudioSettings.Setting audioSetting(UUID id) {
		BrowserStreamSession session = sessions.get(id);
		return session == null ? audioSettings.get(id) : session.audioSetting(id);
	}

	public synchronized List<String> audioDevices() {
		return BrowserAudioPlayer.availableDevices();
	}

	public synchronized boolean hasReceivedAudio() {
		return active() != null && active().hasReceivedAudio();
	}

	public synchronized void applyRemoteAction(BrowserAction action) {
		// Remote actions for displays that have no session are dropped.
		BrowserStreamSession session = sessions.get(action.displayId());
		if (session != null)
			session.applyRemoteAction(action);
	}

	public synchronized void tick() {
		sessions.values().forEach(BrowserStreamSession::tick);
	}

	/**
	 * Only called from synchronized methods, so it needs no lock of its own.
	 */
	private BrowserStreamSession active() {
		return activeDisplay == null ? null : sessions.get(activeDisplay);
	}
}
