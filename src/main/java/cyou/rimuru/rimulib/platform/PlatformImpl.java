/*
 * Answers Platform's queries through FabricLoader.getInstance(), exposed as the single INSTANCE
 * since the constructor is private. Most methods are one-line lookups; modOwning is the one with
 * logic, matching the location a class was loaded from against each loaded mod's origin paths.
 */
package cyou.rimuru.rimulib.platform;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

import java.net.URISyntaxException;
import java.nio.file.Path;
import java.security.CodeSource;
import java.util.Optional;

/** The Fabric implementation of {@link Platform}, over Fabric Loader. */
public final class PlatformImpl implements Platform {

    public static final PlatformImpl INSTANCE = new PlatformImpl();

    private PlatformImpl() {
    }

    @Override
    public String loader() {
        // A fixed name that RimulibApi.loader() reports, as CoreTest checks.
        return "fabric";
    }

    @Override
    public Path gameDir() {
        return FabricLoader.getInstance().getGameDir();
    }

    @Override
    public Path configDir() {
        return FabricLoader.getInstance().getConfigDir();
    }

    @Override
    public boolean isModLoaded(String id) {
        return FabricLoader.getInstance().isModLoaded(id);
    }

    @Override
    public Optional<String> modVersion(String id) {
        // Empty when no mod with this id is loaded; otherwise the friendly form of the metadata
        // version.
        return FabricLoader.getInstance().getModContainer(id)
                .map(mod -> mod.getMetadata().getVersion().getFriendlyString());
    }

    @Override
    public Optional<String> modName(String id) {
        return FabricLoader.getInstance().getModContainer(id).map(mod -> mod.getMetadata().getName());
    }

    @Override
    public Optional<String> modOwning(Class<?> clazz) {
        // A class can have no code source, for example one from the JDK's bootstrap loader, and
        // then no mod owns it.
        CodeSource source = clazz.getProtectionDomain().getCodeSource();
        if (source == null) return Optional.empty();
        Path path;
        try {
            // Both sides are made absolute and normalized so that equals compares like with like;
            // a location that cannot become a path ends in empty.
            path = Path.of(source.getLocation().toURI()).toAbsolutePath().normalize();
        } catch (URISyntaxException | IllegalArgumentException e) {
            return Optional.empty();
        }
        // The first mod with a matching origin path wins; when none matches, the result is empty.
        for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
            for (Path origin : mod.getOrigin().getPaths()) {
                if (origin.toAbsolutePath().normalize().equals(path)) return Optional.of(mod.getMetadata().getId());
            }
        }
        return Optional.empty();
    }

    @Override
    public boolean isClient() {
        return FabricLoader.getInstance().getEnvironmentType() == EnvType.CLIENT;
    }

    @Override
    public boolean isDevelopment() {
        return FabricLoader.getInstance().isDevelopmentEnvironment();
    }
}
