package cyou.rimuru.rimulib.world;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelStorageSource;

import java.nio.file.Path;

/** Starts the mod as Fabric does (once per JVM) and a server on a world folder. */
final class Servers {

    private Servers() {
    }

    static MinecraftServer start(Path saves) {
        FabricLoader.getInstance().invokeEntrypoints("main", ModInitializer.class, ModInitializer::onInitialize);
        MinecraftServer server = new MinecraftServer(new LevelStorageSource(saves).createAccess("world"), 7L);
        server.initServer();
        return server;
    }

    static void stop(MinecraftServer server) {
        if (server != null && !server.isStopped()) server.stopServer();
    }
}
