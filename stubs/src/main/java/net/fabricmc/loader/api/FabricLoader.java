// Stand-in for Fabric Loader (not served by any registry here): called members only.
// Mods are found the way the loader finds them on a development class path: every
// fabric.mod.json resource is one mod, whose origin is the class path entry holding it.
package net.fabricmc.loader.api;

import com.google.gson.JsonParser;
import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.metadata.ModMetadata;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class FabricLoader {

    private static final FabricLoader INSTANCE = new FabricLoader();

    private Map<String, ModContainer> mods;
    private EnvType environment = EnvType.valueOf(System.getProperty("fabric.env", "CLIENT"));

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /** The folder the game runs in: the working directory, or {@code fabric.gameDir}. */
    public Path getGameDir() {
        return Path.of(System.getProperty("fabric.gameDir", "")).toAbsolutePath();
    }

    public Path getConfigDir() {
        return getGameDir().resolve("config");
    }

    public EnvType getEnvironmentType() {
        return environment;
    }

    /** Set by the stand-in game when it starts a dedicated server or a client. */
    public void setEnvironmentType(EnvType environment) {
        this.environment = environment;
    }

    public boolean isDevelopmentEnvironment() {
        return Boolean.parseBoolean(System.getProperty("fabric.development", "true"));
    }

    public boolean isModLoaded(String id) {
        return mods().containsKey(id);
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods().get(id));
    }

    public Collection<ModContainer> getAllMods() {
        return mods().values();
    }

    private final java.util.Set<String> invoked = new java.util.HashSet<>();

    /**
     * Stand-in for the game start: hands each entrypoint of {@code key} to {@code invoker}. The
     * game starts once, so a key already invoked in this JVM is not invoked again.
     */
    public <T> void invokeEntrypoints(String key, Class<T> type, java.util.function.Consumer<? super T> invoker) {
        synchronized (invoked) {
            if (!invoked.add(key)) return;
        }
        getEntrypoints(key, type).forEach(invoker);
    }

    /** A new instance of each class that a mod lists under {@code entrypoints.<key>}, mod by mod. */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> entrypoints = new ArrayList<>();
        for (ModContainer mod : getAllMods()) {
            for (String name : mod.getMetadata().entrypoints(key)) {
                try {
                    entrypoints.add(type.cast(Class.forName(name).getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("entrypoint " + key + " of " + mod.getMetadata().getId() + ": " + name, e);
                }
            }
        }
        return entrypoints;
    }

    private synchronized Map<String, ModContainer> mods() {
        if (mods != null) return mods;
        Map<String, ModContainer> found = new LinkedHashMap<>();
        try {
            Enumeration<URL> all = FabricLoader.class.getClassLoader().getResources("fabric.mod.json");
            while (all.hasMoreElements()) {
                URL url = all.nextElement();
                try (var in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    ModMetadata meta = new ModMetadata(JsonParser.parseReader(in).getAsJsonObject());
                    found.putIfAbsent(meta.getId(), new ModContainer(meta, origin(url)));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        mods = found;
        return mods;
    }

    private static Path origin(URL url) throws IOException {
        try {
            if ("jar".equals(url.getProtocol())) {
                return Path.of(((JarURLConnection) url.openConnection()).getJarFileURL().toURI());
            }
            return Path.of(url.toURI()).getParent();
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }
}
