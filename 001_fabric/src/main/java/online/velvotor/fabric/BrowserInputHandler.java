/*
 * Casts a ray from the player's eye along the look direction against every known display in the
 * current dimension and keeps the nearest hit. It then converts the hit point into browser pixels
 * or a toolbar position. remoteClick, remoteScroll and remoteMove each start from target() and
 * select the hit display in BrowserStreamManager before acting. Scroll and move are sent only when
 * the current session belongs to that display, and the toolbar band responds only to left clicks.
 * Pixel coordinates use the session's resolution, while toolbar coordinates use
 * BrowserToolbarImage's width.
 */
package online.velvotor.fabric;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1268;
import net.minecraft.class_243;
import net.minecraft.class_310;

import online.velvotor.protocol.DisplayDefinition;

/**
 * Forwards clicks, scrolling and pointer movement to the nearest streamed
 * display the player is looking at, including the toolbar strip above it.
 */
@Environment(EnvType.CLIENT)
public final class BrowserInputHandler {
    /**
     * Tolerance for near-parallel rays and for edge tests, so a point lying exactly on a display
     * border still counts as inside.
     */
    private static final double EPSILON = 0.0001D;
    private final class_310 client;
    private final ClientDisplayRegistry displays;
    private final BrowserStreamManager streams;

    public BrowserInputHandler(class_310 client, ClientDisplayRegistry displays, BrowserStreamManager streams) {
        this.client = client; this.displays = displays; this.streams = streams;
    }

    /**
     * Returns whether anything was sent. A hit display is selected even when the click itself is
     * then refused.
     */
    public boolean remoteClick(String button) {
        RemoteHit remote = target();
        if (remote == null) return false;
        streams.select(remote.display().displayId());
        if (remote.toolbar()) {
            if (!"left".equals(button)) return false;
            int x = toolbarPixelAt(remote.display(), remote.point());
            int width = BrowserToolbarImage.widthFor(remote.display().facing(), remote.display().minX(), remote.display().minZ(), remote.display().maxX(), remote.display().maxZ());
            int buttonWidth = BrowserToolbarImage.buttonWidth(width);
            boolean sent;
            // The toolbar is split from left to right into back, forward, the reload area up to
            // urlStart, and the address field. A click on the address field starts toolbar editing
            // and notifies VelvotorClient.
            if (x < buttonWidth) {
                sent = streams.sendHistoryBack();
            } else if (x < buttonWidth * 2) {
                sent = streams.sendHistoryForward();
            } else if (x < BrowserToolbarImage.urlStart(width)) {
                sent = streams.sendReload();
            } else {
                sent = streams.beginToolbarInput();
                if (sent) VelvotorClient.handleBrowserToolbarFocus();
            }
            // Swing the main hand as feedback once the toolbar action was sent.
            if (sent) client.field_1724.method_6104(class_1268.field_5808);
            return sent;
        }
        Pixel pixel = pixelAt(remote.display(), remote.point());
        boolean sent = streams.sendClick(remote.display().displayId(), pixel.x(), pixel.y(), button);
        if (sent) client.field_1724.method_6104(class_1268.field_5808);
        return sent;
    }

    public boolean remoteScroll(double horizontal, double vertical) {
        RemoteHit remote = target();
        if (remote == null || remote.toolbar()) return false;
        streams.select(remote.display().displayId());
        BrowserSessionPayload session = streams.session();
        // Requires the active session to belong to the hit display. The scroll is negated and
        // scaled by 120, as in keyboard-mode scrolling.
        return session != null && session.displayId().equals(remote.display().displayId())
                && streams.sendScroll(-horizontal * 120.0D, -vertical * 120.0D);
    }

    public void remoteMove() {
        RemoteHit remote = target();
        if (remote == null || remote.toolbar()) return;
        streams.select(remote.display().displayId());
        BrowserSessionPayload session = streams.session();
        if (session != null && session.displayId().equals(remote.display().displayId())) {
            Pixel pixel = pixelAt(remote.display(), remote.point());
            streams.sendMove(remote.display().displayId(), pixel.x(), pixel.y());
        }
    }

    /**
     * Returns null when there is no world or player. Distances are measured along a normalised
     * direction, so they are in blocks and can be compared across displays.
     */
    private RemoteHit target() {
        if (client.field_1687 == null || client.field_1724 == null) return null;
        String dimension = client.field_1687.method_27983().method_29177().toString();
        class_243 eye = client.field_1724.method_33571();
        class_243 direction = client.field_1724.method_5828(1.0F).method_1029();
        RemoteHit closest = null;
        for (ClientDisplayRegistry.Entry entry : displays.entries()) {
            DisplayDefinition display = entry.definition();
            if (!display.dimensionKey().equals(dimension)) continue;
            RemoteHit hit = intersect(display, eye, direction);
            if (hit != null && (closest == null || hit.distance() < closest.distance())) closest = hit;
        }
        return closest;
    }

    /**
     * Intersects the ray with the display's front plane, which sits 0.011 blocks outside the
     * occupied blocks. For NORTH and WEST the plane lies before minZ or minX; for SOUTH and EAST
     * it lies past maxZ + 1 or maxX + 1. A ray moving away from that face, or almost parallel to
     * it, is rejected.
     */
    private static RemoteHit intersect(DisplayDefinition display, class_243 eye, class_243 direction) {
        double distance;
        switch (display.facing()) {
            case NORTH -> {
                if (direction.field_1350 <= EPSILON) return null;
                distance = (display.minZ() - 0.011D - eye.field_1350) / direction.field_1350;
            }
            case SOUTH -> {
                if (direction.field_1350 >= -EPSILON) return null;
                distance = (display.maxZ() + 1.011D - eye.field_1350) / direction.field_1350;
            }
            case WEST -> {
                if (direction.field_1352 <= EPSILON) return null;
                distance = (display.minX() - 0.011D - eye.field_1352) / direction.field_1352;
            }
            case EAST -> {
                if (direction.field_1352 >= -EPSILON) return null;
                distance = (display.maxX() + 1.011D - eye.field_1352) / direction.field_1352;
            }
            default -> throw new IllegalStateException("Unexpected facing");
        }
        // Hits behind or at the eye, or beyond the display's interaction distance, are ignored.
        if (distance <= EPSILON || distance > display.interactionDistance()) return null;
        class_243 point = eye.method_1019(direction.method_1021(distance));
        boolean horizontalInside = switch (display.facing()) {
            case NORTH, SOUTH -> point.field_1352 >= display.minX() - EPSILON && point.field_1352 <= display.maxX() + 1.0D + EPSILON;
            case WEST, EAST -> point.field_1350 >= display.minZ() - EPSILON && point.field_1350 <= display.maxZ() + 1.0D + EPSILON;
        };
        // The vertical range reaches maxY + 2 to include a one-block toolbar strip above the
        // screen. For minY 64 and maxY 66, the screen spans 64 to 67 and the toolbar 67 to 68, so
        // a hit at 67.5 is a toolbar hit.
        if (!horizontalInside || point.field_1351 < display.minY() - EPSILON || point.field_1351 > display.maxY() + 2.0D + EPSILON) return null;
        boolean toolbar = point.field_1351 >= display.maxY() + 1.0D - EPSILON;
        return new RemoteHit(display, point, distance, toolbar);
    }

    /**
     * Measures from the viewer's left edge and from the top, then scales by the session
     * resolution, falling back to 1280x720 without a session. For example, a NORTH display with
     * minX 10 and maxX 13 is 4 blocks wide, so a hit at x 12.0 gives 14 - 12 = 2 blocks and pixel
     * 2 / 4 * 1280 = 640.
     */
    private Pixel pixelAt(DisplayDefinition display, class_243 hit) {
        double horizontal = switch (display.facing()) {
            case NORTH -> (display.maxX() + 1.0D) - hit.field_1352;
            case SOUTH -> hit.field_1352 - display.minX();
            case WEST -> hit.field_1350 - display.minZ();
            case EAST -> (display.maxZ() + 1.0D) - hit.field_1350;
        };
        double vertical = (display.maxY() + 1.0D) - hit.field_1351;
        double widthBlocks = switch (display.facing()) {
            case NORTH, SOUTH -> display.maxX() - display.minX() + 1.0D;
            case WEST, EAST -> display.maxZ() - display.minZ() + 1.0D;
        };
        double heightBlocks = display.maxY() - display.minY() + 1.0D;
        BrowserSessionPayload session = streams.session();
        int width = session == null ? 1280 : session.width();
        int height = session == null ? 720 : session.height();
        return new Pixel(clamp((int) Math.floor(horizontal / widthBlocks * width), width), clamp((int) Math.floor(vertical / heightBlocks * height), height));
    }

    /**
     * Keeps a coordinate within 0 to maximum - 1, so at width 1280 a hit exactly on the right edge
     * maps to 1279 rather than 1280.
     */
    private static int clamp(int value, int maximum) { return Math.max(0, Math.min(maximum - 1, value)); }

    /**
     * Uses the same horizontal mapping as pixelAt, but scales to the toolbar image width so the
     * result can be compared with buttonWidth and urlStart.
     */
    private static int toolbarPixelAt(DisplayDefinition display, class_243 hit) {
        double horizontal = switch (display.facing()) {
            case NORTH -> (display.maxX() + 1.0D) - hit.field_1352;
            case SOUTH -> hit.field_1352 - display.minX();
            case WEST -> hit.field_1350 - display.minZ();
            case EAST -> (display.maxZ() + 1.0D) - hit.field_1350;
        };
        double widthBlocks = switch (display.facing()) {
            case NORTH, SOUTH -> display.maxX() - display.minX() + 1.0D;
            case WEST, EAST -> display.maxZ() - display.minZ() + 1.0D;
        };
        int width = BrowserToolbarImage.widthFor(display.facing(), display.minX(), display.minZ(), display.maxX(), display.maxZ());
        return clamp((int) Math.floor(horizontal / widthBlocks * width), width);
    }

    /**
     * toolbar is true when the hit lies in the strip above maxY + 1.
     */
    @Environment(EnvType.CLIENT) private record RemoteHit(DisplayDefinition display, class_243 point, double distance, boolean toolbar) {}
    @Environment(EnvType.CLIENT) private record Pixel(int x, int y) {}
}
