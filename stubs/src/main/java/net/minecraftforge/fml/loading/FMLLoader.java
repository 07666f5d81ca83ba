// Stand-in for Forge (not served by any registry here): called members only. This edition is
// not run on Forge, so no Forge version is ever running here.
package net.minecraftforge.fml.loading;

public final class FMLLoader {

    private FMLLoader() {
    }

    public static VersionInfo versionInfo() {
        throw new IllegalStateException("Forge is not running");
    }

    public record VersionInfo(String mcVersion) {
    }
}
