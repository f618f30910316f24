// Stand-in for Fabric Loader's class loading: a java agent that hands every mod's mixin configs to sponge-mixin
// and passes each newly loaded class through the mixin transformer.
package net.fabricmc.loader.impl.launch;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.List;

import net.fabricmc.loader.impl.ModMetadata;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

public final class FabricAgent {
    private static final List<String> PASSED_OVER = List.of(
            "java/", "jdk/", "sun/", "org/spongepowered/", "org/objectweb/", "com/llamalad7/");

    private FabricAgent() {
    }

    /**
     * Fabric Loader applies mixins in its own class loader; this stub instead adds every mod's
     * mixin configs and steps the environment through INIT to DEFAULT before installing a java
     * agent transformer, so classes loaded earlier in the JVM are never transformed.
     */
    public static void premain(String arguments, Instrumentation instrumentation) throws ReflectiveOperationException {
        MixinBootstrap.init();
        for (ModMetadata mod : ModMetadata.readAll()) {
            for (String config : mod.mixinConfigs()) {
                Mixins.addConfiguration(config);
            }
        }
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        IMixinTransformer transformer = ((FabricMixinService) MixinService.getService()).transformerFactory().createTransformer();
        MixinExtrasBootstrap.init();
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String className, Class<?> redefined,
                                    ProtectionDomain domain, byte[] bytes) {
                if (className == null || redefined != null || PASSED_OVER.stream().anyMatch(className::startsWith)) {
                    return null;
                }
                String name = className.replace('/', '.');
                byte[] transformed = transformer.transformClassBytes(name, name, bytes);
                return transformed == bytes ? null : transformed;
            }
        });
    }
}
