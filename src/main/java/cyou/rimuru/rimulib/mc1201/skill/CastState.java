/*
 * Lets each namespace plug in a Source that answers cooldown questions for its players. Sources
 * sit in a concurrent map keyed by namespace; remaining finds the namespace through the skill's
 * SkillSet, while the other two take it directly.
 */
package cyou.rimuru.rimulib.mc1201.skill;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

public final class CastState {

    public interface Source {
        int remaining(ServerPlayer player, Skill skill);

        void clearCooldowns(ServerPlayer player);

        boolean filmsForAll(ServerPlayer player);
    }

    private static final Map<String, Source> SOURCES = new ConcurrentHashMap<>();

    private CastState() {
    }

    /**
     * A later call for the same namespace replaces the earlier source.
     */
    public static void provide(String namespace, Source source) {
        SOURCES.put(namespace, source);
    }

    public static int remaining(ServerPlayer player, Skill skill) {
        SkillSet set = SkillSet.of(skill);
        Source source = set == null ? null : SOURCES.get(set.namespace());
        // A skill outside any set, or a namespace without a source, reports 0; filmsForAll
        // likewise falls back to false.
        return source == null ? 0 : source.remaining(player, skill);
    }

    public static void clearCooldowns(ServerPlayer player, String namespace) {
        Source source = SOURCES.get(namespace);
        if (source != null) source.clearCooldowns(player);
    }

    public static boolean filmsForAll(ServerPlayer player, String namespace) {
        Source source = SOURCES.get(namespace);
        return source != null && source.filmsForAll(player);
    }
}
