/*
 * End-to-end test that runs the main entrypoints, starts a server on a temporary save folder,
 * places one player and checks that server ticks drive erasure, the ward broadcast and a column
 * cut spread over ticks. The ward, the erasure, the newcomer and the cut are all set up before the
 * first tick, because the first tick is where the newcomer's removal and the ward packet are
 * checked.
 */
package cyou.rimuru.rimulib;

import cyou.rimuru.rimulib.api.CarveApi;
import cyou.rimuru.rimulib.api.EraseApi;
import cyou.rimuru.rimulib.api.WardApi;
import cyou.rimuru.rimulib.bulwark.BulwarkPayload;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

class RimulibFabricTest {

    /**
     * JUnit fills this with a fresh temporary folder, which the server's world storage uses.
     */
    @TempDir
    Path saves;

    /**
     * An anonymous LivingEntity of size 0.6 by 1.95, positioned and added to the level.
     */
    private static LivingEntity mob(ServerLevel level, double x, double y, double z) {
        LivingEntity mob = new LivingEntity(new EntityType<>(0.6f, 1.95f), level) { };
        mob.setPos(x, y, z);
        level.addFreshEntity(mob);
        return mob;
    }

    @Test
    void fabricStartsTheModAndServerTicksRunErasureLingeringCutsAndWards() {
        // Runs every "main" entrypoint; the ws_open sound being registered shows that Rimulib's
        // initializer ran.
        FabricLoader.getInstance().invokeEntrypoints("main", ModInitializer.class, ModInitializer::onInitialize);
        assertTrue(BuiltInRegistries.SOUND_EVENT.containsKey(Identifier.fromNamespaceAndPath("rimulib", "ws_open")));

        MinecraftServer server = new MinecraftServer(new LevelStorageSource(saves).createAccess("world"), 5L);
        server.initServer();
        ServerLevel level = server.overworld();
        ServerPlayer player = new ServerPlayer(server, level);
        player.setPos(0, 64, 0);
        server.getPlayerList().placeNewPlayer(player);
        // The player's client listens for wards, as Rimulib's client does.
        boolean listening = ClientPlayNetworking.registerGlobalReceiver(BulwarkPayload.TYPE, (payload, context) -> { });
        try {
            WardApi.raise(level, UUID.randomUUID(), new Vec3(100, 64, 100), 8, (ward, threat) -> null)
                    .hold(WardApi.dome(4), 100, 0xFF00FF00);
            EraseApi.strike(EraseApi.unmake(DamageTypes.GENERIC_KILL, DamageTypes.MAGIC), level, mob(level, 200, 64, 200), null);
            // Placed 3 blocks from the struck mob after the strike, so it arrives as a newcomer
            // where something was unmade.
            LivingEntity newcomer = mob(level, 200, 64, 203);
            CarveApi.Cut cut = CarveApi.column(level, new Vec3(8.5, 70, 8.5), 4).start();

            server.tickServer(() -> true);
            assertTrue(newcomer.isRemoved(), "a newcomer where something was unmade");
            assertTrue(player.connection.sent().stream().anyMatch(
                    packet -> packet instanceof ClientboundCustomPayloadPacket custom && custom.payload() instanceof BulwarkPayload));
            // The cut spreads over ticks, so the test ticks up to 200 times and stops early once
            // it is done.
            for (int i = 0; i < 200 && !cut.done(); i++) server.tickServer(() -> true);
            assertTrue(cut.done());
            // (8, 0, 8) lies under the cut's centre (8.5, 8.5) and must be air, while (20, 0, 8),
            // 11.5 blocks off in x, must be untouched.
            assertTrue(level.getBlockState(new BlockPos(8, 0, 8)).isAir());
            assertFalse(level.getBlockState(new BlockPos(20, 0, 8)).isAir());
        } finally {
            if (listening) ClientPlayNetworking.unregisterGlobalReceiver(BulwarkPayload.TYPE.id());
            // The server is stopped in finally so a failed assertion does not leave it running.
            server.stopServer();
        }
    }
}
