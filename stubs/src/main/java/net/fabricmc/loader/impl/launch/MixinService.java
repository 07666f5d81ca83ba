// Stand-in for Fabric Loader's launcher (not served by any registry here): the Mixin service of the stand-in java agent.
package net.fabricmc.loader.impl.launch;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.logging.LoggerAdapterConsole;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinInternal;
import org.spongepowered.asm.service.IMixinService;
import org.spongepowered.asm.service.IMixinServiceBootstrap;
import org.spongepowered.asm.service.IPropertyKey;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.util.ReEntranceLock;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Mixin's view of the game: classes and their bytes come from the application class loader. */
public final class MixinService implements IMixinService, IClassProvider, IClassBytecodeProvider, IClassTracker {

    static volatile IMixinTransformerFactory transformerFactory;
    static final Set<String> loaded = ConcurrentHashMap.newKeySet();

    private final ReEntranceLock lock = new ReEntranceLock(1);

    /**
     * Classes, class bytes and resources come from the application class loader, whereas Fabric's
     * own service reads them through its Knot class loader.
     */
    private static ClassLoader loader() {
        return ClassLoader.getSystemClassLoader();
    }

    @Override public String getName() { return "Stand-in launcher"; }
    @Override public boolean isValid() { return true; }
    @Override public void prepare() { }
    @Override public MixinEnvironment.Phase getInitialPhase() { return MixinEnvironment.Phase.PREINIT; }
    @Override public void init() { }
    @Override public void beginPhase() { }
    @Override public void checkEnv(Object bootSource) { }
    @Override public ReEntranceLock getReEntranceLock() { return lock; }
    @Override public IClassProvider getClassProvider() { return this; }
    @Override public IClassBytecodeProvider getBytecodeProvider() { return this; }
    @Override public ITransformerProvider getTransformerProvider() { return null; }
    @Override public IClassTracker getClassTracker() { return this; }
    @Override public IMixinAuditTrail getAuditTrail() { return null; }
    @Override public Collection<String> getPlatformAgents() { return List.of(); }
    @Override public IContainerHandle getPrimaryContainer() { return new ContainerHandleVirtual("class path"); }
    @Override public Collection<IContainerHandle> getMixinContainers() { return List.of(); }
    @Override public InputStream getResourceAsStream(String name) { return loader().getResourceAsStream(name); }
    @Override public MixinEnvironment.CompatibilityLevel getMinCompatibilityLevel() { return MixinEnvironment.CompatibilityLevel.JAVA_8; }
    @Override public MixinEnvironment.CompatibilityLevel getMaxCompatibilityLevel() { return MixinEnvironment.CompatibilityLevel.JAVA_25; }
    @Override
    public ILogger getLogger(String name) {
        // what Mixin catches and handles itself (such as the missing classes of @Pseudo targets) is not shown
        return new LoggerAdapterConsole(name) {
            @Override
            public void catching(Level level, Throwable t) {
            }
        };
    }

    @Override
    public String getSideName() {
        return FabricLoader.getInstance().getEnvironmentType() == EnvType.CLIENT ? "CLIENT" : "SERVER";
    }

    @Override
    public void offer(IMixinInternal internal) {
        if (internal instanceof IMixinTransformerFactory factory) transformerFactory = factory;
    }

    // IClassProvider

    @Override public URL[] getClassPath() { return new URL[0]; }
    @Override public Class<?> findClass(String name) throws ClassNotFoundException { return Class.forName(name, true, loader()); }
    @Override public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException { return Class.forName(name, initialize, loader()); }
    @Override public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException { return findClass(name, initialize); }

    // IClassBytecodeProvider: the class file as the class path holds it

    @Override
    public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException {
        return getClassNode(name, true, 0);
    }

    @Override
    public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
        return getClassNode(name, runTransformers, 0);
    }

    /**
     * runTransformers is ignored, so the bytes are always those on the class path; Fabric's
     * service, when it is true, gives Mixin the bytes after its pre-mixin transformers, such as
     * access wideners.
     */
    @Override
    public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags) throws ClassNotFoundException, IOException {
        try (InputStream in = loader().getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (in == null) throw new ClassNotFoundException(name);
            ClassNode node = new ClassNode();
            new ClassReader(in).accept(node, readerFlags);
            return node;
        }
    }

    // IClassTracker

    @Override public void registerInvalidClass(String name) { }
    /**
     * A class counts as loaded only once MixinAgent.transform has recorded its name, so classes
     * under its skipped prefixes or from the bootstrap loader never count; Fabric's service asks
     * its class loader instead.
     */
    @Override public boolean isClassLoaded(String name) { return loaded.contains(name); }
    @Override public String getClassRestrictions(String name) { return ""; }

    /** Named in META-INF/services: points Mixin at this service. */
    public static final class Bootstrap implements IMixinServiceBootstrap {
        @Override public String getName() { return "Stand-in launcher"; }
        @Override public String getServiceClassName() { return MixinService.class.getName(); }
        @Override public void bootstrap() { }
    }

    /** Named in META-INF/services: Mixin's global properties, kept in a map. */
    public static final class Properties implements IGlobalPropertyService {
        private record Key(String name) implements IPropertyKey { }

        private final Map<IPropertyKey, Object> values = new ConcurrentHashMap<>();

        @Override public IPropertyKey resolveKey(String name) { return new Key(name); }
        @Override public void setProperty(IPropertyKey key, Object value) { values.put(key, value); }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T getProperty(IPropertyKey key) {
            return (T) values.get(key);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T getProperty(IPropertyKey key, T defaultValue) {
            return (T) values.getOrDefault(key, defaultValue);
        }

        @Override
        public String getPropertyString(IPropertyKey key, String defaultValue) {
            Object value = values.get(key);
            return value != null ? value.toString() : defaultValue;
        }
    }
}
