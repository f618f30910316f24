// Stand-in for Forge's DistExecutor: runs code only on the given side; this host is a client.
package net.minecraftforge.fml;

import java.util.function.Supplier;

import net.minecraftforge.api.distmarker.Dist;

public final class DistExecutor {
    private static Dist side = Dist.CLIENT;

    private DistExecutor() {
    }

    public static void setSide(Dist dist) {
        side = dist;
    }

    public static void unsafeRunWhenOn(Dist dist, Supplier<Runnable> toRun) {
        if (dist == side) {
            toRun.get().run();
        }
    }
}
