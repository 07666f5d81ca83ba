package cyou.rimuru.rimulib;

import java.lang.reflect.InvocationTargetException;

import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLLoader;

/**
 * Forge entry point. Loads the mod class of the edition that matches the running
 * Minecraft version by name, so the other edition's classes are never touched.
 */
@Mod("rimulib")
public final class RimulibForge {

    /**
     * Chooses an edition from the running Minecraft version, so any 1.21.x uses mc1211 and every
     * other version falls back to mc1201.
     */
    public RimulibForge() throws Throwable {
        String edition = FMLLoader.versionInfo().mcVersion().startsWith("1.21") ? "mc1211" : "mc1201";
        try {
            // The class name is built at runtime so only the chosen edition's classes are ever
            // loaded.
            Class.forName(RimulibForge.class.getPackageName() + "." + edition + ".RimulibMod")
                    .getConstructor().newInstance();
        } catch (java.lang.reflect.InvocationTargetException wrapper) {
            // getConstructor().newInstance() wraps anything the constructor throws.
            throw wrapper.getCause();
        }
    }
}
