/*
 * Keeps the display definitions received in sync messages, keyed by display id in arrival order,
 * and gives each one a placeholder texture that shows its connection code in a blocky digit font.
 * apply either clears everything or replaces one display's entry and texture. findAt resolves a
 * block position and face to the display that covers it. Textures are registered through the
 * client's method_1531 and their ids are handed to its method_4615 when an entry is replaced or
 * cleared.
 */
package online.velvotor.fabric;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import online.velvotor.protocol.DisplayDefinition;
import online.velvotor.protocol.DisplaySyncMessage;

@Environment(EnvType.CLIENT)
public final class ClientDisplayRegistry {
	private static final int TEXTURE_WIDTH = 256;
	private static final int TEXTURE_HEIGHT = 128;
	private static final int GLYPH_SCALE = 5;
	/**
	 * 5x7 bitmaps, with '1' marking a filled cell, for the digits and '-'; no other character has
	 * a glyph.
	 */
	private static final Map<Character, String[]> GLYPHS = Map.ofEntries(
			Map.entry('0', glyph("11111", "10001", "10011", "10101", "11001", "10001", "11111")),
			Map.entry('1', glyph("00100", "01100", "00100", "00100", "00100", "00100", "01110")),
			Map.entry('2', glyph("11111", "00001", "00001", "11111", "10000", "10000", "11111")),
			Map.entry('3', glyph("11111", "00001", "00001", "01111", "00001", "00001", "11111")),
			Map.entry('4', glyph("10001", "10001", "10001", "11111", "00001", "00001", "00001")),
			Map.entry('5', glyph("11111", "10000", "10000", "11111", "00001", "00001", "11111")),
			Map.entry('6', glyph("11111", "10000", "10000", "11111", "10001", "10001", "11111")),
			Map.entry('7', glyph("11111", "00001", "00010", "00100", "01000", "01000", "01000")),
			Map.entry('8', glyph("11111", "10001", "10001", "11111", "10001", "10001", "11111")),
			Map.entry('9', glyph("11111", "10001", "10001", "11111", "00001", "00001", "11111")),
			Map.entry('-', glyph("00000", "00000", "00000", "11111", "00000", "00000", "00000")));
	private final class_310 client;
	private final Map<UUID, Entry> displays = new LinkedHashMap<>();

	public ClientDisplayRegistry(class_310 client) {
		this.client = client;
	}

	public void apply(DisplaySyncMessage message) {
		if (message.action() == DisplaySyncMessage.Action.CLEAR) {
			clear();
			return;
		}
		DisplayDefinition definition = message.display();
		// The texture id depends only on the display id, so the old entry's id goes to method_4615
		// before the same id is registered again.
		Entry old = displays.remove(definition.displayId());
		if (old != null)
			client.method_1531().method_4615(old.textureId());
		class_2960 textureId = class_2960.method_60655(
				"velvotor", "placeholder/" + definition.displayId());
		class_1011 image = placeholder(definition.connectionCode());
		class_1043 texture = new class_1043(() -> "Velvotor code " + definition.connectionCode(), image);
		client.method_1531().method_4616(textureId, texture);
		texture.method_4524();
		displays.put(definition.displayId(), new Entry(definition, textureId));
	}

	public Collection<Entry> entries() {
		// Returns a copy, so callers can iterate it while apply or clear changes the map.
		return List.copyOf(displays.values());
	}

	public Optional<DisplayDefinition> findAt(String dimensionKey, class_2338 position, class_2350 face) {
		// Bounds are inclusive on all three axes, and the first match in arrival order wins.
		// Facing is compared by constant name because the display's facing and the block face are
		// different enum types.
		return displays.values()
				.stream()
				.map(Entry::definition)
				.filter(display -> display.dimensionKey().equals(dimensionKey))
				.filter(display -> display.facing().name().equals(face.name()))
				.filter(display -> position.method_10263() >= display.minX() && position.method_10263() <= display.maxX())
				.filter(display -> position.method_10264() >= display.minY() && position.method_10264() <= display.maxY())
				.filter(display -> position.method_10260() >= display.minZ() && position.method_10260() <= display.maxZ())
				.findFirst();
	}

	public void clear() {
		for (Entry entry : displays.values())
			client.method_1531().method_4615(entry.textureId());
		displays.clear();
	}

	private static class_1011 placeholder(String code) {
		class_1011 image = new class_1011(TEXTURE_WIDTH, TEXTURE_HEIGHT, false);
		image.method_4326(0, 0, TEXTURE_WIDTH, TEXTURE_HEIGHT, 0xff000000);
		int glyphWidth = 5 * GLYPH_SCALE;
		int spacing = 10;
		// For the code "123-456", 7 glyphs of 25 pixels plus 6 gaps of 10 give 235, so startX is
		// (256 - 235) / 2 = 10.
		int textWidth = code.length() * glyphWidth + (code.length() - 1) * spacing;
		int startX = (TEXTURE_WIDTH - textWidth) / 2;
		// Seven rows of 5 pixels make 35, so starting at 46 leaves 46 pixels above and 47 below in
		// the 128-pixel height.
		int startY = 46;
		for (int index = 0; index < code.length(); index++) {
			String[] glyph = GLYPHS.get(code.charAt(index));
			if (glyph == null)
				continue;
			int glyphX = startX + index * (glyphWidth + spacing);
			for (int row = 0; row < glyph.length; row++) {
				for (int column = 0; column < glyph[row].length(); column++) {
					if (glyph[row].charAt(column) == '1') {
						image.method_4326(glyphX + column * GLYPH_SCALE, startY + row * GLYPH_SCALE,
								GLYPH_SCALE, GLYPH_SCALE, 0xffffffff);
					}
				}
			}
		}
		return image;
	}

	private static String[] glyph(String... rows) {
		// Varargs helper that lets each glyph be written as a list of rows inside Map.entry.
		return rows;
	}

	@Environment(EnvType.CLIENT)
	public record Entry(DisplayDefinition definition, class_2960 textureId) {
	}
}
