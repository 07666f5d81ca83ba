package cyou.rimuru.rimulib.world;

import cyou.rimuru.rimulib.Rimulib;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Named chunk shapers that dimensions can point at by id.
 */
public final class WorldShapers {

	private static final Map<String, ChunkShaper> SHAPERS = new ConcurrentHashMap<>();
	/**
	 * Ids already warned about. add returns true only the first time, so each missing id is logged
	 * once.
	 */
	private static final Set<String> MISSING = ConcurrentHashMap.newKeySet();

	private WorldShapers() { }

	/** Registers a shaper under an id. */
	public static void register(String id, ChunkShaper shaper) {
		SHAPERS.put(id, shaper);
	}

	/** The shaper registered under an id, or {@code null} if there is none; a missing non-empty id is warned about once. */
	public static ChunkShaper get(String id) {
		ChunkShaper shaper = SHAPERS.get(id);
		// An empty id names no shaper, so it draws no warning.
		if (shaper == null && !id.isEmpty() && MISSING.add(id)) {
			Rimulib.log().warn("No shaper named {} so its dimensions keep their own land", id);
		}
		return shaper;
	}

}
