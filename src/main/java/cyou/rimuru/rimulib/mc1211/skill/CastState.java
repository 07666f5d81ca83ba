package cyou.rimuru.rimulib.mc1211.skill;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/** Spell progress the mod owns but rimulib needs.
 * Registered per namespace; rimulib knows interfaces, not the things behind
 * them. Without a source, remaining is 0 and filmsForAll is false. */
public final class CastState {
    private CastState() {}

    /** One mod's spell progress, answered fresh every call. Every method is per player. */
    public interface Source {
        /** Ticks left on this spell's cooldown, 0 when ready. */
        int remaining(ServerPlayer player, Skill skill);

        /** Zero every spell cooldown for this player. */
        void clearCooldowns(ServerPlayer player);

        /** True while this player films for everyone. */
        boolean filmsForAll(ServerPlayer player);
    }

    private static final Map<String, Source> SOURCES = new ConcurrentHashMap<>();

    /** Install a mod's spell progress under its namespace, a second call wins. */
    public static void provide(String namespace, Source source) {
        // Replaces any earlier source for the namespace.
        SOURCES.put(namespace, source);
    }

    /**
     * A skill outside any set, or whose namespace has no source, reports 0 ticks, so it always
     * reads as ready.
     */
    public static int remaining(ServerPlayer player, Skill skill) {
        SkillSet set = SkillSet.of(skill);
        Source source = set == null ? null : SOURCES.get(set.namespace());
        return source == null ? 0 : source.remaining(player, skill);
    }

    public static void clearCooldowns(ServerPlayer player, String namespace) {
        Source source = SOURCES.get(namespace);
        // Does nothing when the namespace has no source.
        if (source != null) source.clearCooldowns(player);
    }

    public static boolean filmsForAll(ServerPlayer player, String namespace) {
        Source source = SOURCES.get(namespace);
        // False when the namespace has no source.
        return source != null && source.filmsForAll(player);
    }
}
