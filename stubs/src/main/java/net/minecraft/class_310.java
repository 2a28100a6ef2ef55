// Stand-in for Minecraft's MinecraftClient (class_310): run directory, player, world, open screen,
// options, texture manager and the queue of tasks the game thread runs at each tick.
package net.minecraft;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class class_310 {
    private static volatile class_310 instance;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread thread = Thread.currentThread();
    private final class_1060 textureManager = new class_1060();
    public final File field_1697;
    public final class_315 field_1690 = new class_315();
    public class_746 field_1724;
    public class_638 field_1687;
    public class_437 field_1755;

    public class_310(File runDirectory) {
        field_1697 = runDirectory;
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    public void method_1507(class_437 screen) {
        field_1755 = screen;
        if (screen != null) {
            screen.init(this, 854, 480);
        }
    }

    public class_1060 method_1531() {
        return textureManager;
    }

    public boolean method_18854() {
        return Thread.currentThread() == thread;
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs the tasks queued so far; the game thread calls it at the start of each tick. */
    public void runTasks() {
        for (int queued = tasks.size(); queued > 0; queued--) {
            tasks.remove().run();
        }
    }
}
