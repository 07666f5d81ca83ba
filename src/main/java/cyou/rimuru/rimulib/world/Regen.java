package cyou.rimuru.rimulib.world;

import com.google.common.collect.ImmutableList;

import cyou.rimuru.rimulib.Rimulib;
import cyou.rimuru.rimulib.mixin.MinecraftServerAccessor;
import cyou.rimuru.rimulib.terrain.Carving;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLevelEvents;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Util;
import net.minecraft.world.entity.ai.village.VillageSiege;
import net.minecraft.world.entity.npc.CatSpawner;
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTraderSpawner;
import net.minecraft.world.level.CustomSpawner;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.dimension.end.EnderDragonFight;
import net.minecraft.world.level.levelgen.PatrolSpawner;
import net.minecraft.world.level.levelgen.PhantomSpawner;
import net.minecraft.world.level.storage.DerivedLevelData;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.level.storage.WorldData;

/**
 * Deletes a loaded level and opens it again.
 *
 * <p>The level is closed, its files are moved to a trash folder that is deleted in the background,
 * and a new level is opened in its place. {@link ServerLevelEvents#UNLOAD} and
 * {@link ServerLevelEvents#LOAD} are fired for the old and the new level.
 */
public final class Regen {

    /** What becomes of the ender dragon fight when the end is made again. */
    public enum Dragon {
        /** The fight starts over as in a new world. */
        FRESH,
        /** The fight is recorded as already won, with no dragon. */
        GONE
    }

    /**
     * Identity-based, so only the exact level object being closed matches. Synchronized, so other
     * threads can call discarding() while close() runs on the server thread.
     */
    private static final Set<ServerLevel> DISCARDING =
            Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));

    private Regen() {
    }

    /** Whether {@code level} is being closed by this class right now. */
    public static boolean discarding(ServerLevel level) {
        return DISCARDING.contains(level);
    }

    /**
     * Close the level of {@code key}, delete its files, and open it again as {@code shape}.
     *
     * <p>Only works on the server thread, with the level loaded and no players in it.
     *
     * @return the new level, or {@code null} when it could not be made again
     */
    public static ServerLevel remake(MinecraftServer server, ResourceKey<Level> key,
            WorldShape shape, Dragon dragon, boolean spawning) {
        return remake(server, key, shape, "", dragon, spawning);
    }

    /**
     * Close the level of {@code key}, delete its files, and open it again as {@code shape}, laid by
     * {@code shaper}.
     *
     * @return the new level, or {@code null} when it could not be made again
     */
    public static ServerLevel remake(MinecraftServer server, ResourceKey<Level> key,
            WorldShape shape, String shaper, Dragon dragon, boolean spawning) {
        ServerLevel old = server.getLevel(key);
        // All preconditions are checked before anything changes, so a refused call leaves the
        // level, its files and the recorded shape untouched.
        if (old == null || !server.isSameThread() || !old.players().isEmpty()) {
            Rimulib.log().error("Could not make {} again: {}", key.identifier(), old == null
                    ? "it is not loaded"
                    : !server.isSameThread() ? "not on the server thread" : "players are still in it");
            return null;
        }

        // The shape is recorded before the old level closes and the new one is built, so it is
        // already in place when the new level opens.
        WorldShapes.set(server, key, shape, shaper, spawning);

        MinecraftServerAccessor access = (MinecraftServerAccessor) server;
        // The trash path is fixed before the level closes. Its nanoTime suffix gives repeated
        // remakes of one key separate folders.
        Path trash = trash(access, key);
        // Order matters: close the level before moving its files, clear them before opening, and
        // delete the trash only after the new level is open.
        discard(server, old);
        clear(access, key, trash);
        // The new level starts from no files for this key, so its terrain is generated again.
        ServerLevel fresh = open(server, access, key, dragon);
        // Deletion runs in the background, so the remake does not wait on a large folder.
        deleteLater(trash);
        WorldShapes.broadcast(server);
        Rimulib.log().info("{} was deleted and made again {}", key.identifier(), shape);
        return fresh;
    }

    /**
     * Make {@code key} again with the region files of the level {@code stage}, which is then
     * opened again empty.
     *
     * <p>Only works on the server thread, with both levels loaded and no players in them. The stage
     * should be saved first, see {@link #stageSaved}.
     *
     * @return the new level of {@code key}, or {@code null} when it could not be made again
     */
    public static ServerLevel swap(MinecraftServer server, ResourceKey<Level> key,
            ResourceKey<Level> stage, WorldShape shape, String shaper, Dragon dragon, boolean spawning) {
        ServerLevel old = server.getLevel(key);
        ServerLevel from = server.getLevel(stage);
        // Any failed check returns before either level is touched.
        if (old == null || from == null || !server.isSameThread()
                || !old.players().isEmpty() || !from.players().isEmpty()) {
            Rimulib.log().error("Could not make {} again from {}", key.identifier(), stage.identifier());
            return null;
        }

        WorldShapes.set(server, key, shape, shaper, spawning);

        MinecraftServerAccessor access = (MinecraftServerAccessor) server;
        Path trash = trash(access, key);
        discard(server, old);
        // The stage is closed too, because its folder is moved below.
        discard(server, from);

        // clear() empties this key's region folder and creates the trash folder that the stage's
        // leftovers are moved into.
        clear(access, key, trash);

        // The stage's region files move into the level's folder, and the rest of the stage goes
        // to the trash.
        Path stageDir = access.rimulib$storage().getDimensionPath(stage);
        Path dir = access.rimulib$storage().getDimensionPath(key);
        try {
            Files.createDirectories(dir);
            if (Files.isDirectory(stageDir.resolve("region"))) {
                // The target was moved aside by clear() just above, so the move does not collide
                // with the old region folder.
                Files.move(stageDir.resolve("region"), dir.resolve("region"));
            }
            if (Files.exists(stageDir)) {
                Files.move(stageDir, trash.resolve("stage"));
            }
        } catch (IOException e) {
            // A failed move is only logged. Both levels are still opened, and the new one may then
            // have no region files from the stage.
            Rimulib.log().error("Could not move the land of {} into {}", stage.identifier(), key.identifier(), e);
        }

        ServerLevel fresh = open(server, access, key, dragon);
        // The stage comes back with no files. The dragon argument only matters when the stage is
        // the end.
        open(server, access, stage, Regen.Dragon.GONE);

        deleteLater(trash);
        WorldShapes.broadcast(server);
        Rimulib.log().info("{} was deleted and made again {} from {}", key.identifier(), shape, stage.identifier());
        return fresh;
    }

    /**
     * Saves the chunks of {@code stage}; the future completes on the server thread once they are
     * written.
     */
    public static CompletableFuture<Void> stageSaved(MinecraftServer server, ServerLevel stage) {
        stage.getChunkSource().save(false);
        // The write is finished with a no-op run on the server's executor, so callers continue on
        // the server thread, as swap() requires.
        return stage.getChunkSource().chunkMap.synchronize(true).thenRunAsync(() -> { }, server);
    }

    /** Abandons the level's carvings, tells the unload listeners, and closes the level. */
    private static void discard(MinecraftServer server, ServerLevel level) {
        // Listeners hear of the unload while the level is still open.
        Carving.abandonIn(level);
        ServerLevelEvents.UNLOAD.invoker().onLevelUnload(server, level);
        DISCARDING.add(level);
        try {
            level.close();
        } catch (IOException e) {
            Rimulib.log().error("Could not close {} cleanly", level.dimension().identifier(), e);
        } finally {
            // Removed even when close() throws, so the set never keeps a dead level.
            DISCARDING.remove(level);
        }
    }

    private static Path trash(MinecraftServerAccessor access, ResourceKey<Level> key) {
        // ':' is not allowed in Windows file names. For example, minecraft:the_nether becomes
        // minecraft_the_nether_ followed by the nanoTime.
        return access.rimulib$storage().getLevelPath(LevelResource.ROOT)
                .resolve("rimulib_trash")
                .resolve(key.identifier().toString().replace(':', '_') + "_" + System.nanoTime());
    }

    /**
     * Move {@code key}'s files into {@code trash}, deleting them in place when that fails. The
     * overworld's folder is the world root, so only its own parts are moved.
     */
    private static void clear(MinecraftServerAccessor access, ResourceKey<Level> key, Path trash) {
        Path dir = access.rimulib$storage().getDimensionPath(key);
        try {
            Files.createDirectories(trash);
            if (key == Level.OVERWORLD) {
                // The overworld's folder is the world root, which also holds other levels and
                // world data. Only these parts are moved.
                for (String sub : OVERWORLD_PARTS) {
                    if (Files.exists(dir.resolve(sub))) {
                        Files.move(dir.resolve(sub), trash.resolve(sub));
                    }
                }
            } else if (Files.exists(dir)) {
                Files.move(dir, trash.resolve("dimension"));
            }
        } catch (IOException e) {
            // Some parts may already sit in the trash. The rest is deleted here, and delete()
            // skips paths that are gone.
            Rimulib.log().warn("Could not move {} aside so it is deleted in place", key.identifier(), e);
            if (key == Level.OVERWORLD) {
                for (String sub : OVERWORLD_PARTS) {
                    delete(dir.resolve(sub));
                }
            } else {
                delete(dir);
            }
        }
    }

    private static ServerLevel open(MinecraftServer server, MinecraftServerAccessor access,
            ResourceKey<Level> key, Dragon dragon) {
        ServerLevel fresh = create(server, access, key, dragon);
        // Replaces the closed level under the same key in the server's level map.
        access.rimulib$levels().put(key, fresh);
        // Same world border setup as any other level, so the border limit and player border
        // listeners cover the new level.
        fresh.getWorldBorder().setAbsoluteMaxSize(server.getAbsoluteMaxWorldSize());
        server.getPlayerList().addWorldborderListener(fresh);
        ServerLevelEvents.LOAD.invoker().onLevelLoad(server, fresh);
        return fresh;
    }

    private static void deleteLater(Path trash) {
        // Runs on the IO pool, off the server thread.
        Util.ioPool().execute(() -> delete(trash));
    }

    /** Record {@code shape} for {@code key}, unless a shape is already recorded for it. */
    public static void adopt(MinecraftServer server, ResourceKey<Level> key, WorldShape shape, boolean spawning) {
        adopt(server, key, shape, "", spawning);
    }

    /**
     * Record {@code shape} and {@code shaper} for {@code key}, unless a shape is already recorded
     * for it.
     */
    public static void adopt(MinecraftServer server, ResourceKey<Level> key, WorldShape shape,
            String shaper, boolean spawning) {
        // A shape recorded earlier, even by remake, is kept. The new values are then dropped.
        if (WorldShapes.get(key) == null) {
            WorldShapes.set(server, key, shape, shaper, spawning);
        }
    }

    /** Builds a new level as the server does; for the end, the dragon fight is set by {@code dragon}. */
    private static ServerLevel create(MinecraftServer server, MinecraftServerAccessor access,
            ResourceKey<Level> key, Dragon dragon) {
        WorldData data = server.getWorldData();
        Registry<LevelStem> stems = server.registryAccess().lookupOrThrow(Registries.LEVEL_STEM);
        LevelStem stem = stems.getValueOrThrow(ResourceKey.create(Registries.LEVEL_STEM, key.identifier()));
        long seed = BiomeManager.obfuscateSeed(server.getWorldGenSettings().options().seed());

        if (key == Level.END) {
            EnderDragonFight fight = dragon == Dragon.FRESH
                    ? EnderDragonFight.createDefault()
                    : new EnderDragonFight(false, true, true, Optional.empty(), 0,
                    Optional.empty(), Optional.empty(), java.util.List.of(), java.util.List.of());
            // Stored in the server's data storage before the end level is built, replacing the
            // fight recorded there.
            server.getDataStorage().set(EnderDragonFight.TYPE, fight);
        }

        if (key == Level.OVERWORLD) {
            ServerLevelData overworld = data.overworldData();
            // Only the overworld gets the custom spawners and the world's own level data. Other
            // levels read through a DerivedLevelData over the overworld's data.
            List<CustomSpawner> spawners = ImmutableList.of(new PhantomSpawner(), new PatrolSpawner(),
                    new CatSpawner(), new VillageSiege(), new WanderingTraderSpawner(server.getDataStorage()));
            return new ServerLevel(server, access.rimulib$executor(), access.rimulib$storage(), overworld, key,
                    stem, data.isDebugWorld(), seed, spawners, true);
        } else {
            return new ServerLevel(server, access.rimulib$executor(), access.rimulib$storage(),
                    new DerivedLevelData(data, data.overworldData()), key, stem, data.isDebugWorld(), seed,
                    ImmutableList.of(), false);
        }
    }

    private static void delete(Path path) {
        // A missing path is not an error, so calling this twice is harmless.
        if (!Files.exists(path)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(path)) {
            // Deepest paths come first in reverse order, so each folder is empty when it is
            // deleted. The first failure stops the loop and is logged.
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(p);
            }
        } catch (IOException e) {
            Rimulib.log().error("Could not delete {}", path, e);
        }
    }

    /** The overworld's own folders inside the world root. */
    private static final String[] OVERWORLD_PARTS = {"region", "entities", "poi"};
}
