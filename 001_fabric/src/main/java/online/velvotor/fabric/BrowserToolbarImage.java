/*
 * Draws the browser toolbar with Java2D into an ARGB image, then copies it pixel by pixel into the
 * game's image type for use as a texture. The layout is a row of three equal button slots (back,
 * forward, reload) followed by a rounded URL field that fills the rest of the width. widthFor,
 * buttonWidth and urlStart compute the same geometry that create draws with.
 */
package online.velvotor.fabric;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;

import online.velvotor.protocol.DisplayFacing;

/** Renders the browser toolbar into a texture image. */
@Environment(EnvType.CLIENT)
final class BrowserToolbarImage {
	static final int HEIGHT = 128;
	private BrowserToolbarImage() {}

	static int widthFor(DisplayFacing facing, int minX, int minZ, int maxX, int maxZ) {
		int spanBlocks = switch (facing) {
			case NORTH, SOUTH -> maxX - minX + 1;
			case WEST, EAST -> maxZ - minZ + 1;
		};
		// Each block of span gets HEIGHT pixels, clamped to 128..4096: a north-facing display with
		// minX 0 and maxX 2 is 384 wide, and a 40-block one is cut to 4096.
		return Math.max(HEIGHT, Math.min(4096, spanBlocks * HEIGHT));
	}

	static int buttonWidth(int width) {
		// A quarter of the width, clamped to 24..64: width 384 gives 64 and width 128 gives 32, so
		// urlStart is 192 or 96.
		return Math.min(64, Math.max(24, width / 4));
	}

	static int urlStart(int width) {
		return buttonWidth(width) * 3;
	}

	static class_1011 create(String url, boolean editing, int width, String status) {
		BufferedImage source = new BufferedImage(width, HEIGHT, BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = source.createGraphics();
		try {
			int buttonWidth = buttonWidth(width);
			int urlStart = urlStart(width);
			graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			graphics.setColor(new Color(31, 31, 38));
			graphics.fillRect(0, 0, width, HEIGHT);

			graphics.setStroke(new BasicStroke(6.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			graphics.setColor(new Color(220, 220, 225));
			arrow(graphics, buttonWidth / 2, 64, false, buttonWidth);
			arrow(graphics, buttonWidth + buttonWidth / 2, 64, true, buttonWidth);
			reload(graphics, buttonWidth * 2 + buttonWidth / 2, 64, buttonWidth);

			// While editing, the field is filled lighter and outlined in blue.
			graphics.setColor(editing ? new Color(71, 74, 92) : new Color(43, 43, 52));
			graphics.fillRoundRect(urlStart, 20,
					Math.max(1, width - urlStart - 18), 88, 24, 24);
			if (editing) {
				graphics.setColor(new Color(105, 155, 255));
				graphics.setStroke(new BasicStroke(3.0f));
				graphics.drawRoundRect(urlStart, 20,
						Math.max(1, width - urlStart - 18), 88, 24, 24);
			}
			graphics.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 34));
			graphics.setColor(new Color(232, 232, 236));
			FontMetrics metrics = graphics.getFontMetrics();
			String label = status == null ? "" : status;
			int statusWidth = metrics.stringWidth(label);
			String displayUrl = url == null ? "" : url;
			// Reserves room for the status label plus the text inset and right margin, and always
			// leaves at least 8 pixels for the URL.
			int maxTextWidth = Math.max(8, width - urlStart - statusWidth - 84);
			// Drop leading characters until the URL (and cursor) fits
			while (!displayUrl.isEmpty()
					&& metrics.stringWidth(displayUrl + (editing ? "|" : "")) > maxTextWidth) {
				displayUrl = displayUrl.substring(1);
			}
			graphics.drawString(displayUrl + (editing ? "|" : ""), urlStart + 24, 76);
			// The status is drawn right-aligned, 28 pixels from the edge, only when it is narrower
			// than the field minus 40 pixels; otherwise it is omitted, although its width was
			// still reserved above.
			if (!label.isEmpty() && statusWidth < width - urlStart - 40) {
				graphics.setColor(new Color(155, 205, 255));
				graphics.drawString(label, width - statusWidth - 28, 76);
			}
		} finally {
			graphics.dispose();
		}
		class_1011 result = new class_1011(width, HEIGHT, false);
		for (int y = 0; y < HEIGHT; y++) {
			for (int x = 0; x < width; x++) {
				int argb = source.getRGB(x, y);
				// Swap red and blue channels: ARGB -> ABGR
				int abgr = argb & 0xff00ff00 | (argb & 0x00ff0000) >> 16 | (argb & 0x000000ff) << 16;
				result.method_4305(x, y, abgr);
			}
		}
		return result;
	}

	private static void arrow(Graphics2D graphics, int centerX, int centerY,
			boolean forward, int buttonWidth) {
		int size = Math.max(8, Math.min(18, buttonWidth / 3));
		// direction mirrors the shape: for back (1) the tip sits at centerX - size on the left,
		// for forward (-1) on the right. With buttonWidth 64, size is 18, so the back arrow's tip
		// is at x 14 and its shaft ends at 46.
		int direction = forward ? -1 : 1;
		graphics.drawLine(centerX - size * direction, centerY,
				centerX + (size - 4) * direction, centerY);
		graphics.drawLine(centerX - size * direction, centerY,
				centerX - 3 * direction, centerY - size + 4);
		graphics.drawLine(centerX - size * direction, centerY,
				centerX - 3 * direction, centerY + size - 4);
	}

	private static void reload(Graphics2D graphics, int centerX, int centerY, int buttonWidth) {
		int size = Math.max(10, Math.min(18, buttonWidth / 3));
		// Arc angles run counterclockwise from three o'clock, so starting at 35 degrees and
		// sweeping 285 leaves a gap on the right; the two lines below add an arrowhead at its
		// upper-right end.
		graphics.drawArc(centerX - size, centerY - size, size * 2, size * 2, 35, 285);
		graphics.drawLine(centerX + size - 3, centerY - size + 3, centerX + size - 1, centerY - 1);
		graphics.drawLine(centerX + size - 3, centerY - size + 3, centerX + 2, centerY - size + 6);
	}
}
