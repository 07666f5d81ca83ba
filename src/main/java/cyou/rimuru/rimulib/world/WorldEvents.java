/*
 * Wires the world-shape features to Fabric events by registering the server-to-client shapes
 * payload and forwarding level loads, player joins and server stop to WorldShapes. Fresh state is
 * released while the server is stopping. Package-level helpers fire the level load and unload
 * events directly.
 */
package cyou.rimuru.rimulib.world;

import cyou.rimuru.rimulib.net.RimuNet;
import cyou.rimuru.rimulib.terrain.Fresh;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLevelEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

public final class WorldEvents {
	private WorldEvents() {
	}

	public static void init() {
		RimuNet.s2c(WorldShapesPayload.TYPE, WorldShapesPayload.CODEC);

		Identifier early = Identifier.fromNamespaceAndPath("rimulib", "world_shapes");
		// Ordering this phase before the default phase makes WorldShapes.loaded run before any
		// load listener registered without a phase.
		ServerLevelEvents.LOAD.addPhaseOrdering(early, Event.DEFAULT_PHASE);
		ServerLevelEvents.LOAD.register(early, (server, level) -> WorldShapes.loaded(level));

		ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> WorldShapes.joined(handler.getPlayer()));
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> WorldShapes.stopped());
		// SERVER_STOPPING fires before SERVER_STOPPED, so Fresh is released before
		// WorldShapes.stopped runs.
		ServerLifecycleEvents.SERVER_STOPPING.register(server -> Fresh.releaseAll());
	}

	static void unload(MinecraftServer server, ServerLevel level) {
		ServerLevelEvents.UNLOAD.invoker().onLevelUnload(server, level);
	}

	static void load(MinecraftServer server, ServerLevel level) {
		ServerLevelEvents.LOAD.invoker().onLevelLoad(server, level);
	}
}
