package cyou.rimuru.rimulib.world;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import cyou.rimuru.rimulib.Rimulib;
import cyou.rimuru.rimulib.net.RimuNet;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLevelEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Per-dimension shapes (normal, inverted or custom) set while the server runs, kept in the overworld's saved data and
 * sent to clients.
 */
public final class WorldShapes {

	/**
	 * One dimension's shape.
	 *
	 * @param shape how the land is shaped
	 * @param lo the lowest height of the dimension's band
	 * @param hi the highest height of the dimension's band
	 * @param spawning false if nothing should spawn there
	 * @param shaper the id of the {@link ChunkShaper} used for a custom shape, empty otherwise
	 */
	public record Entry(WorldShape shape, int lo, int hi, boolean spawning, String shaper) {

		/**
		 * The shape is saved by enum name, so renaming a constant stops old saves from reading.
		 * Entries saved without a shaper read back with an empty one.
		 */
		static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
			Codec.STRING.xmap(WorldShape::valueOf, Enum::name).fieldOf("shape").forGetter(Entry::shape),
			Codec.INT.fieldOf("lo").forGetter(Entry::lo),
			Codec.INT.fieldOf("hi").forGetter(Entry::hi),
			Codec.BOOL.fieldOf("spawning").forGetter(Entry::spawning),
			Codec.STRING.optionalFieldOf("shaper", "").forGetter(Entry::shaper)
		).apply(i, Entry::new));

		/** An entry for a shape that needs no named shaper. */
		public Entry(WorldShape shape, int lo, int hi, boolean spawning) {
			this(shape, lo, hi, spawning, "");
		}

		/** Whether the land is upside down. */
		public boolean inverted() {
			return shape == WorldShape.INVERTED;
		}

		/** Whether the land is shaped by a named {@link ChunkShaper}. */
		public boolean custom() {
			return shape == WorldShape.CUSTOM;
		}

	}

	/** Saved data holding the entries by dimension id. */
	static final class State extends SavedData {

		static final Codec<State> CODEC = RecordCodecBuilder.create(i -> i.group(
			Codec.unboundedMap(Codec.STRING, Entry.CODEC).fieldOf("worlds").forGetter(s -> s.worlds)
		).apply(i, State::new));

		static final SavedDataType<State> TYPE = new SavedDataType<>(Identifier.fromNamespaceAndPath("rimulib", "world_shapes"), State::new, CODEC, null);

		final Map<String, Entry> worlds;

		State() {
			this(Map.of());
		}

		State(Map<String, Entry> worlds) {
			// Map.of() cannot be changed, so the entries are copied into a map that set can add to
			// and remove from.
			this.worlds = new LinkedHashMap<>(worlds);
		}

	}

	private static final Map<ResourceKey<Level>, Entry> SHAPES = new ConcurrentHashMap<>();
	/**
	 * Lets get skip the lookup when no dimension has an entry. It is recomputed after every change
	 * to SHAPES.
	 */
	private static volatile boolean any;
	/**
	 * Never reset, not even when the server stops.
	 */
	private static final AtomicLong HELD = new AtomicLong();

	private WorldShapes() { }

	static void init() {
		Identifier early = Identifier.fromNamespaceAndPath("rimulib", "world_shapes");
		// Load the saved shapes in a phase that runs before the default one.
		ServerLevelEvents.LOAD.addPhaseOrdering(early, Event.DEFAULT_PHASE);
		ServerLevelEvents.LOAD.register(early, (server, level) -> loaded(level));
		// Each joining player gets the current shapes.
		ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> joined(handler.getPlayer()));
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> stopped());
	}

	/** Reads the saved shapes when the overworld loads. */
	static void loaded(ServerLevel level) {
		// The saved data lives in the overworld's storage, so it is read only when the
		// overworld loads.
		if (level.dimension() == Level.OVERWORLD) {
			level.getServer().getDataStorage().computeIfAbsent(State.TYPE).worlds.forEach(
				(key, entry) -> SHAPES.put(ResourceKey.create(Registries.DIMENSION, Identifier.parse(key)), entry)
			);
			any = !SHAPES.isEmpty();
		}
	}

	/** Sends a joining player the current shapes. */
	static void joined(ServerPlayer player) {
		send(player);
	}

	/** Forgets the shapes of a stopped server. */
	static void stopped() {
		// The entries belong to the stopped server.
		SHAPES.clear();
		any = false;
	}

	/** The entry for a dimension, or {@code null} if it has none. */
	public static Entry get(ResourceKey<Level> key) {
		return any ? SHAPES.get(key) : null;
	}

	/** Whether this dimension is upside down. */
	public static boolean inverted(Level level) {
		Entry entry = get(level.dimension());
		return entry != null && entry.inverted();
	}

	/** The shaper for this dimension's land, or {@code null} if it has no custom shape or the shaper is missing. */
	public static ChunkShaper shaper(Level level) {
		Entry entry = get(level.dimension());
		return entry != null && entry.custom() ? WorldShapers.get(entry.shaper()) : null;
	}

	/** Whether things may spawn in this dimension. True for a dimension without an entry. */
	public static boolean spawning(Level level) {
		Entry entry = get(level.dimension());
		return entry == null || entry.spawning();
	}

	/**
	 * Mirrors {@code y} about the band of an inverted dimension; heights outside the band and in other dimensions are
	 * returned as they are. Mirroring twice gives back {@code y}.
	 */
	public static int mirror(Level level, int y) {
		Entry entry = get(level.dimension());
		// With a band of -64 to 319, y 0 becomes 255 and 255 becomes 0.
		return entry != null && entry.inverted() && y >= entry.lo() && y <= entry.hi() ? entry.lo() + entry.hi() - y : y;
	}

	/**
	 * Mirrors the bottom {@code y} of something {@code height} tall in an inverted dimension, so that its new bottom is
	 * where its top was.
	 */
	public static double mirror(Level level, double y, double height) {
		Entry entry = get(level.dimension());
		// Unlike the int form, this ignores the band bounds. The +1 treats the band as reaching hi
		// + 1. With a band of -64 to 319, a thing 2 tall at y 0 fills [0, 2) and moves to 254,
		// filling [254, 256).
		return entry != null && entry.inverted() ? entry.lo() + entry.hi() + 1 - y - height : y;
	}

	/** The lowest and highest height of a dimension, narrowed to the generator's range for dimensions with a ceiling. */
	public static int[] band(MinecraftServer server, ResourceKey<Level> key) {
		LevelStem stem = server.registryAccess().lookupOrThrow(Registries.LEVEL_STEM)
			.getValueOrThrow(ResourceKey.create(Registries.LEVEL_STEM, key.identifier()));
		DimensionType type = stem.type().value();
		int lo = type.minY();
		// Inclusive top: minY -64 with height 384 gives 319.
		int hi = type.minY() + type.height() - 1;
		// With a ceiling, the band is narrowed to what the generator actually fills, for example a
		// type reaching 255 with a generation depth of 128 gives 0 to 127.
		if (type.hasCeiling()) {
			ChunkGenerator generator = stem.generator();
			lo = Math.max(lo, generator.getMinY());
			hi = Math.min(hi, generator.getMinY() + generator.getGenDepth() - 1);
		}
		return new int[] { lo, hi };
	}

	/**
	 * Sets a dimension's shape and saves it. {@link WorldShape#NORMAL} with spawning on removes the dimension's entry.
	 */
	public static void set(MinecraftServer server, ResourceKey<Level> key, WorldShape shape, boolean spawning) {
		set(server, key, shape, "", spawning);
	}

	/**
	 * {@link #set(MinecraftServer, ResourceKey, WorldShape, boolean)} with the id of the {@link ChunkShaper} used when
	 * the shape is {@link WorldShape#CUSTOM}.
	 */
	public static void set(MinecraftServer server, ResourceKey<Level> key, WorldShape shape, String shaper, boolean spawning) {
		// The band is taken now and stored in the entry. This throws for an unknown dimension
		// before anything changes.
		int[] band = band(server, key);
		State state = server.getDataStorage().computeIfAbsent(State.TYPE);
		String id = key.identifier().toString();
		// NORMAL with spawning is what a dimension without an entry already means, so the entry is
		// dropped.
		if (shape == WorldShape.NORMAL && spawning) {
			SHAPES.remove(key);
			state.worlds.remove(id);
		}
		else {
			// A shaper id is kept only for CUSTOM.
			Entry entry = new Entry(shape, band[0], band[1], spawning, shape == WorldShape.CUSTOM ? shaper : "");
			SHAPES.put(key, entry);
			state.worlds.put(id, entry);
		}
		// Marks the state so the change is written on the next save. Clients are not told;
		// broadcast does that.
		state.setDirty();
		any = !SHAPES.isEmpty();
		Rimulib.log().info("{} is now {}{} between {} and {}{}", id, shape, shape == WorldShape.CUSTOM ? " (" + shaper + ')' : "", band[0], band[1],
			spawning ? "" : " with nothing spawning");
	}

	/** A payload with every dimension's shape ordinal and band. */
	public static WorldShapesPayload payload() {
		Map<String, int[]> worlds = new LinkedHashMap<>();
		SHAPES.forEach((key, entry) -> worlds.put(key.identifier().toString(),
			new int[] { entry.shape().ordinal(), entry.lo(), entry.hi() }));
		return new WorldShapesPayload(worlds);
	}

	/** Sends the shapes to every player who can receive them. */
	public static void broadcast(MinecraftServer server) {
		WorldShapesPayload payload = payload();
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			if (RimuNet.canSend(player, WorldShapesPayload.TYPE)) {
				RimuNet.send(player, payload);
			}
		}
	}

	private static void send(ServerPlayer player) {
		if (RimuNet.canSend(player, WorldShapesPayload.TYPE)) {
			RimuNet.send(player, payload());
		}
	}

	/** Counts a spawn that was held back. */
	public static void heldSpawn() {
		HELD.incrementAndGet();
	}

	/** How many spawns were held back. */
	public static long held() {
		return HELD.get();
	}

	/** A copy of every dimension's entry. */
	public static Map<ResourceKey<Level>, Entry> all() {
		return Map.copyOf(SHAPES);
	}

	/** Whether the server still uses this level for its dimension. */
	static boolean live(ServerLevel level) {
		// A level that has been replaced for its dimension no longer matches.
		return level.getServer().getLevel(level.dimension()) == level;
	}

}
