// Stand-in for Fabric Loader's platform agent: tells sponge-mixin the side. One JVM holds the client and its
// integrated server, as in single-player, so the side is CLIENT.
package net.fabricmc.loader.impl.launch;

import java.util.Collection;
import java.util.List;

import org.spongepowered.asm.launch.platform.IMixinPlatformServiceAgent;
import org.spongepowered.asm.launch.platform.MixinPlatformAgentAbstract;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;

public final class FabricMixinSideAgent extends MixinPlatformAgentAbstract implements IMixinPlatformServiceAgent {
    @Override
    public void init() {
    }

    @Override
    public String getSideName() {
        return "CLIENT";
    }

    @Override
    public Collection<IContainerHandle> getMixinContainers() {
        return List.of();
    }
}
