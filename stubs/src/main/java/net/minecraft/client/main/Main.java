// Stand-in for Minecraft (not served by any registry here): the game's start, run by hand.
package net.minecraft.client.main;

import com.mojang.blaze3d.systems.RenderSystem;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelStorageSource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

/**
 * Starts the game with the mods on the class path and stops by itself: the mods' main and client
 * entrypoints, a server with its levels and one player, the client in the overworld as that
 * player, then {@code ticks} server and client ticks (default 100) with a frame after each, and
 * last the mod's log files ({@code logs/rimulib/} under the game directory).
 * Frames open the game window (without a display, the window starts its own Xvfb).
 */
public final class Main {

    private Main() {
    }

    public static void main(String[] args) throws IOException {
        int ticks = args.length > 0 ? Integer.parseInt(args[0]) : 100;
        Path gameDir = FabricLoader.getInstance().getGameDir();
        for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
            System.out.println("[game] mod " + mod.getMetadata().getId() + " " + mod.getMetadata().getVersion().getFriendlyString());
        }

        Minecraft client = Minecraft.getInstance();
        client.start();

        MinecraftServer server = new MinecraftServer(new LevelStorageSource(gameDir.resolve("saves")).createAccess("world"), 0L);
        server.initServer();
        join(server, client);
        System.out.println("[game] server started; player joined the overworld");

        RenderSystem.getDevice();
        int tick = 0;
        for (; tick < ticks && client.isRunning(); tick++) {
            server.tickServer(() -> true);
            client.tick();
            client.gameRenderer.render(runsNormally -> 0F, true);
        }
        System.out.println("[game] ran " + tick + " ticks and frames");

        client.disconnect();
        ClientPlayNetworking.connect(null);
        server.stopServer();
        System.out.println("[game] stopped");

        Path logs = gameDir.resolve("logs").resolve("rimulib");
        if (Files.isDirectory(logs)) {
            List<Path> files;
            try (Stream<Path> all = Files.list(logs)) {
                files = all.filter(file -> file.toString().endsWith(".log")).sorted().toList();
            }
            for (Path file : files) {
                System.out.println("---- " + gameDir.relativize(file));
                System.out.print(Files.readString(file));
            }
        }
        System.exit(0);
    }

    /**
     * One player joins the server's overworld at (0.5, 64, 0.5) with the client: as in the game,
     * the client is connected and in its level before the server places the player, so payloads
     * sent at Fabric's JOIN reach the client's receivers.
     */
    public static ServerPlayer join(MinecraftServer server, Minecraft client) {
        ServerPlayer player = new ServerPlayer(server, server.overworld());
        player.setPos(0.5, 64, 0.5);
        ClientPlayNetworking.connect(player);
        client.level = new ClientLevel(Level.OVERWORLD);
        client.player = new LocalPlayer(client.level);
        client.player.setPos(0.5, 64, 0.5);
        server.getPlayerList().placeNewPlayer(player);
        return player;
    }
}
