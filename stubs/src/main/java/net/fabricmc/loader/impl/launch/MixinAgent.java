// Stand-in for Fabric Loader's launcher (not served by any registry here): a java agent that applies mixins.
package net.fabricmc.loader.impl.launch;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;

/**
 * {@code -javaagent:stand-in-agent.jar}: starts Mixin and MixinExtras, adds the mixin configs that
 * each mod's fabric.mod.json names under "mixins" (entries for the other environment are left out),
 * and runs Mixin's transformer on every class the application class loader defines.
 */
public final class MixinAgent implements ClassFileTransformer {

    /** Classes of the JDK and of the libraries that Mixin itself runs on: never targets. */
    private static final String[] SKIPPED = {
            "java/", "javax/", "jdk/", "sun/", "com/sun/", "org/spongepowered/", "org/objectweb/asm/",
            "com/llamalad7/mixinextras/", "net/fabricmc/loader/impl/launch/", "com/google/gson/",
            "org/apache/", "org/junit/", "org/opentest4j/", "org/slf4j/"};

    private final IMixinTransformer transformer;

    private MixinAgent(IMixinTransformer transformer) {
        this.transformer = transformer;
    }

    public static void premain(String args, Instrumentation instrumentation) {
        // the launcher sets up the game log; here log4j's API (used by Mixin's helpers) logs to the console
        if (System.getProperty("log4j2.loggerContextFactory") == null) {
            System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        }
        MixinBootstrap.init();
        boolean client = FabricLoader.getInstance().getEnvironmentType() == EnvType.CLIENT;
        for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
            for (String config : mod.getMetadata().mixins(env -> client ? "client".equals(env) || "*".equals(env) : !"client".equals(env))) {
                Mixins.addConfiguration(config);
            }
        }
        gotoPhase(MixinEnvironment.Phase.INIT);
        gotoPhase(MixinEnvironment.Phase.DEFAULT);
        IMixinTransformer transformer = MixinService.transformerFactory.createTransformer();
        MixinExtrasBootstrap.init();
        instrumentation.addTransformer(new MixinAgent(transformer));
    }

    /** Mixin moves between phases when the game's launcher says so; here, before any game class loads. */
    private static void gotoPhase(MixinEnvironment.Phase phase) {
        try {
            Method method = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            method.setAccessible(true);
            method.invoke(null, phase);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        if (loader == null || className == null || redefined != null) return null;
        for (String prefix : SKIPPED) {
            if (className.startsWith(prefix)) return null;
        }
        String name = className.replace('/', '.');
        MixinService.loaded.add(name);
        try {
            byte[] out = transformer.transformClassBytes(name, name, bytes);
            return out == bytes ? null : out;
        } catch (Throwable t) {
            // the JVM drops what a transformer throws: say it, or the class loads without its mixins
            System.err.println("[stand-in launcher] mixins failed on " + name + ": " + t);
            t.printStackTrace();
            return null;
        }
    }
}
