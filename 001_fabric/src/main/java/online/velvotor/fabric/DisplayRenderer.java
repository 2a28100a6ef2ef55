/*
 * Draws each synced display as a textured quad in the world, plus an optional one-block strip
 * above it for a toolbar texture. render filters the registry entries by the current dimension and
 * by the camera's distance to the display centre. It uses the browser stream texture when one
 * exists and otherwise the entry's own texture, then builds four corner points from the display's
 * block bounds and facing. renderSurface emits those corners as camera-relative vertices with a
 * normal chosen from the facing. The only state is the two collaborators passed in; nothing is
 * cached between frames.
 */
package online.velvotor.fabric;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.minecraft.class_12249;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4588;
import net.minecraft.class_4608;

import online.velvotor.protocol.DisplayDefinition;
import online.velvotor.protocol.DisplayFacing;

import org.joml.Matrix4f;

@Environment(EnvType.CLIENT)
public final class DisplayRenderer {
    /**
     * Pushes each quad 0.011 blocks out from the block face, so it sits just in front of the
     * blocks rather than in their plane.
     */
    private static final double OFFSET = 0.011;

    private final ClientDisplayRegistry displays;
    private final BrowserStreamManager streams;

    public DisplayRenderer(ClientDisplayRegistry displays, BrowserStreamManager streams) {
        this.displays = displays;
        this.streams = streams;
    }

    public void render(WorldRenderContext context) {
        // Each of these early returns skips the whole frame when the camera state, the client
        // world or the camera position is absent.
        if (context.worldState().field_63082 == null) return;

        class_310 client = class_310.method_1551();
        if (client.field_1687 == null) return;

        class_243 camera = context.worldState().field_63082.field_63078;
        if (camera == null) return;

        // Each display's dimensionKey is compared against this string, so displays in other
        // dimensions are skipped.
        String dimension = client.field_1687.method_27983().method_29177().toString();

        for (ClientDisplayRegistry.Entry entry : this.displays.entries()) {
            DisplayDefinition display = entry.definition();
            if (!dimension.equals(display.dimensionKey())) continue;

            int interactionDistance = display.interactionDistance();
            // Compared as squares to avoid a square root: with interactionDistance 32 the cutoff
            // is 1024, so the camera must be within 32 blocks of the display centre.
            if (distanceSquared(camera, display) > interactionDistance * interactionDistance) continue;

            class_2960 browserTexture = this.streams.textureId(display.displayId());
            // Uses the registry entry's texture until the stream manager returns a browser texture
            // for this display.
            class_2960 texture = browserTexture == null ? entry.textureId() : browserTexture;
            renderDisplay(context, camera, display, texture);

            class_2960 toolbarTexture = this.streams.toolbarTextureId(display.displayId());
            if (toolbarTexture != null) {
                renderSurface(context, camera, display, toolbarTexture, toolbarCorners(display));
            }
        }
    }

    private static void renderDisplay(WorldRenderContext context, class_243 camera, DisplayDefinition display, class_2960 texture) {
        renderSurface(context, camera, display, texture, corners(display));
    }

    /**
     * Expects four corners in the order rectangle builds them and gives them UVs (0,1), (1,1),
     * (1,0), (0,0), so the texture's top row lands on the two top corners and the image is
     * upright. Each vertex also gets opaque white colour, a fixed overlay and light value, and the
     * facing normal, and the chained calls keep that order for every vertex.
     */
    private static void renderSurface(WorldRenderContext context, class_243 camera, DisplayDefinition display, class_2960 texture, Point[] p) {
        Matrix4f matrix = context.matrices().method_23760().method_23761();
        class_4588 consumer = context.consumers().method_73477(
                class_12249.method_75994(texture)
        );

        // Positions become camera-relative while still in double and are only then narrowed to
        // float; see relative.
        normal(consumer.method_22918(matrix, relative(p[0].x, camera.field_1352), relative(p[0].y, camera.field_1351), relative(p[0].z, camera.field_1350))
                .method_1336(255, 255, 255, 255).method_22913(0, 1).method_22922(class_4608.field_21444)
                .method_60803(15728880), display.facing());
        normal(consumer.method_22918(matrix, relative(p[1].x, camera.field_1352), relative(p[1].y, camera.field_1351), relative(p[1].z, camera.field_1350))
                .method_1336(255, 255, 255, 255).method_22913(1, 1).method_22922(class_4608.field_21444)
                .method_60803(15728880), display.facing());
        normal(consumer.method_22918(matrix, relative(p[2].x, camera.field_1352), relative(p[2].y, camera.field_1351), relative(p[2].z, camera.field_1350))
                .method_1336(255, 255, 255, 255).method_22913(1, 0).method_22922(class_4608.field_21444)
                .method_60803(15728880), display.facing());
        normal(consumer.method_22918(matrix, relative(p[3].x, camera.field_1352), relative(p[3].y, camera.field_1351), relative(p[3].z, camera.field_1350))
                .method_1336(255, 255, 255, 255).method_22913(0, 0).method_22922(class_4608.field_21444)
                .method_60803(15728880), display.facing());
    }

    private static Point[] toolbarCorners(DisplayDefinition display) {
        // The toolbar strip spans exactly one block directly above the display: with maxY 64 it
        // runs from y 65 to y 66.
        double bottom = display.maxY() + 1;
        double top = bottom + 1;

        return switch (display.facing()) {
            case NORTH -> {
                double z = display.minZ() - OFFSET;
                yield rectangle(display.maxX() + 1, z, display.minX(), z, bottom, top);
            }
            case SOUTH -> {
                double z = display.maxZ() + 1 + OFFSET;
                yield rectangle(display.minX(), z, display.maxX() + 1, z, bottom, top);
            }
            case WEST -> {
                double x = display.minX() - OFFSET;
                yield rectangle(x, display.minZ(), x, display.maxZ() + 1, bottom, top);
            }
            case EAST -> {
                double x = display.maxX() + 1 + OFFSET;
                yield rectangle(x, display.maxZ() + 1, x, display.minZ(), bottom, top);
            }
        };
    }

    /**
     * Block bounds are inclusive, so the far edge is max + 1, and the face sits OFFSET outside the
     * display on the side it faces. Left and right swap with the facing so the image is not
     * mirrored: for NORTH with minX 10 and maxX 12, left is x 13 and right is x 10.
     */
    private static Point[] corners(DisplayDefinition display) {
        double bottom = display.minY();
        double top = display.maxY() + 1;

        return switch (display.facing()) {
            case NORTH -> {
                double z = display.minZ() - OFFSET;
                yield rectangle(display.maxX() + 1, z, display.minX(), z, bottom, top);
            }
            case SOUTH -> {
                double z = display.maxZ() + 1 + OFFSET;
                yield rectangle(display.minX(), z, display.maxX() + 1, z, bottom, top);
            }
            case WEST -> {
                double x = display.minX() - OFFSET;
                yield rectangle(x, display.minZ(), x, display.maxZ() + 1, bottom, top);
            }
            case EAST -> {
                double x = display.maxX() + 1 + OFFSET;
                yield rectangle(x, display.maxZ() + 1, x, display.minZ(), bottom, top);
            }
        };
    }

    /**
     * Returns bottom-left, bottom-right, top-right, top-left, which is the order renderSurface
     * relies on for its UVs.
     */
    private static Point[] rectangle(double leftX, double leftZ, double rightX, double rightZ, double bottom, double top) {
        return new Point[] {
                new Point(leftX, bottom, leftZ),
                new Point(rightX, bottom, rightZ),
                new Point(rightX, top, rightZ),
                new Point(leftX, top, leftZ)
        };
    }

    /**
     * Unit normal pointing out of the face, on the same side toward which the quad was offset.
     */
    private static class_4588 normal(class_4588 consumer, DisplayFacing facing) {
        return switch (facing) {
            case NORTH -> consumer.method_22914(0, 0, -1);
            case SOUTH -> consumer.method_22914(0, 0, 1);
            case WEST -> consumer.method_22914(-1, 0, 0);
            case EAST -> consumer.method_22914(1, 0, 0);
        };
    }

    /**
     * Subtracting in double before the cast keeps precision at large world coordinates, where the
     * absolute values would lose their fractional digits as floats.
     */
    private static float relative(double coordinate, double camera) { return (float) (coordinate - camera); }

    private static double distanceSquared(class_243 camera, DisplayDefinition display) {
        // Centre of the inclusive block span: minX 10 and maxX 12 give (10 + 12 + 1) / 2 = 11.5.
        double centerX = (display.minX() + display.maxX() + 1) / 2.0;
        double centerY = (display.minY() + display.maxY() + 1) / 2.0;
        double centerZ = (display.minZ() + display.maxZ() + 1) / 2.0;
        return camera.method_1028(centerX, centerY, centerZ);
    }

    @Environment(EnvType.CLIENT)
    private record Point(double x, double y, double z) {}
}
