package cyou.rimuru.rimulib.skill;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/**
 * Cast state a hotkey bar needs from the set that owns the skill: how long it
 * rests, and whether it needs the skill-view on. Each namespace provides one
 * source. Skills without an owner, or a set with no source, report no state:
 * ready and nothing forced.
 */
public final class CastState {
	private static final Map<String, Source> SOURCES = new ConcurrentHashMap<>();

	private CastState() {
	}

	public static void provide(String namespace, Source source) {
		// A later source for the same namespace replaces the earlier one, so only the latest one
		// answers.
		SOURCES.put(namespace, source);
	}

	/** Time until castable again, 0 when castable or when no source is known. */
	public static int remaining(ServerPlayer player, Skill skill) {
		SkillSet set = SkillSet.of(skill);
		// A skill with no owning set, or a namespace with no source, reads as 0, which means
		// ready.
		Source source = set == null ? null : SOURCES.get(set.namespace());
		return source == null ? 0 : source.remaining(player, skill);
	}

	public static void clearCooldowns(ServerPlayer player, String namespace) {
		Source source = SOURCES.get(namespace);
		if (source != null) {
			source.clearCooldowns(player);
		}
	}

	public static boolean filmsForAll(ServerPlayer player, String namespace) {
		Source source = SOURCES.get(namespace);
		// With no source, nothing forces the skill-view on.
		return source != null && source.filmsForAll(player);
	}

	public interface Source {
		int remaining(ServerPlayer player, Skill skill);

		void clearCooldowns(ServerPlayer player);

		/** True when this source needs the skill-view on, owned or not. */
		boolean filmsForAll(ServerPlayer player);
	}
}
