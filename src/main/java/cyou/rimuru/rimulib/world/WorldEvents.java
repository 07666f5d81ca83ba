package cyou.rimuru.rimulib.world;

import cyou.rimuru.rimulib.net.RimuNet;
import cyou.rimuru.rimulib.terrain.Fresh;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerWorldEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;

public final class WorldEvents {
	private WorldEvents() {
	}

	public static void init() {
		RimuNet.s2c(WorldShapesPayload.TYPE);

		class_2960 early = class_2960.method_60655("rimulib", "world_shapes");
		// Puts the early phase ahead of the default one, so WorldShapes learns of a level before
		// default-phase LOAD listeners run.
		ServerWorldEvents.LOAD.addPhaseOrdering(early, Event.DEFAULT_PHASE);
		ServerWorldEvents.LOAD.register(early, (server, level) -> WorldShapes.loaded(level));

		ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> WorldShapes.joined(handler.method_32311()));
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> WorldShapes.stopped());
		// STOPPING fires before STOPPED, so Fresh is released before WorldShapes clears.
		ServerLifecycleEvents.SERVER_STOPPING.register(server -> Fresh.releaseAll());
	}

	static void unload(MinecraftServer server, class_3218 level) {
		// Runs every registered UNLOAD listener, as the platform event would.
		ServerWorldEvents.UNLOAD.invoker().onWorldUnload(server, level);
	}

	static void load(MinecraftServer server, class_3218 level) {
		ServerWorldEvents.LOAD.invoker().onWorldLoad(server, level);
	}
}
