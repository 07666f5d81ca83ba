package cyou.rimuru.rimulib.client.world;

import cyou.rimuru.rimulib.world.WorldShape;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * The client half of {@link cyou.rimuru.rimulib.world.WorldShape}: which dimensions are
 * inverted, as {@code ambient()} reads them. Empty by default, rewritten wholesale.
 */
public final class ClientShapes {

    private static volatile Map<String, int[]> worlds = Map.of(); // dimension id → shape data, ordinal first
    /** Ambient level used in inverted dimensions. */
    private static volatile float ambient = 0.35f;
    /** One-entry cache of the last lookup. */
    private static volatile Hit last;

    private record Hit(Map<String, int[]> worlds, ResourceKey<Level> key, boolean inverted) {}

    private ClientShapes() {}

    public static void accept(Map<String, int[]> next) {
        final var mc = Minecraft.getInstance();
        // This is read before the swap so the old and new answers can be compared.
        final boolean wasInverted = inverted(mc.level);
        worlds = Map.copyOf(next);
        // relight only when the answer changed for the current level
        if (mc.level != null && wasInverted != inverted(mc.level))
            mc.levelExtractor.allChanged();
    }

    /**
     * Unlike accept, this never triggers a relight.
     */
    public static void clear() {
        worlds = Map.of();
    }

    /** True when {@code level}'s dimension is drawn INVERTED. */
    public static boolean inverted(Level level) {
        // worlds is read once, so the emptiness check, the cache test and the lookup all use the
        // same snapshot.
        final var now = worlds;
        if (level == null || now.isEmpty()) return false;
        final ResourceKey<Level> key = level.dimension();
        Hit h = last;
        // These are reference checks. accept and clear always install a new map, so a cached hit
        // from an older map never matches.
        if (h != null && h.worlds == now && h.key == key) return h.inverted;
        final var e = now.get(key.identifier().toString());
        // Each array needs at least one element, since e[0] holds the WorldShape ordinal.
        final boolean answer = e != null && e[0] == WorldShape.INVERTED.ordinal();
        last = new Hit(now, key, answer);
        return answer;
    }

    /** The ambient level for {@code level}: the stored value when inverted, else 0. */
    public static float ambient(Level level) {
        return inverted(level) ? ambient : 0f;
    }

    /** Sets the ambient level, clamped to 0..1. */
    public static void ambient(float value) { ambient = Math.max(0f, Math.min(1f, value)); }
}
