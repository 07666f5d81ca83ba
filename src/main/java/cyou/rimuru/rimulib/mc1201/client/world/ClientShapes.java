package cyou.rimuru.rimulib.mc1201.client.world;

import cyou.rimuru.rimulib.mc1201.world.WorldShape;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.Level;

/** The client's mirror of the world shapes the server sends, keyed by dimension id. */
public final class ClientShapes {

    /**
     * The map is replaced whole with an immutable copy, so readers see either the old map or the
     * new one, never a mix.
     */
    private static volatile Map<String, int[]> worlds = Map.of();
    /**
     * This default applies until the server sends a value through ambient(float).
     */
    private static volatile float ambient = 0.35F;

    private ClientShapes() {}

    /** Accepts the server's shapes, then reloads the renderers only when the current level's answer flipped. */
    public static void accept(Map<String, int[]> next) {
        Minecraft minecraft = Minecraft.m_91087_();
        // The current level's answer is read before the swap so it can be compared afterwards.
        boolean was = inverted(minecraft.f_91073_);
        worlds = Map.copyOf(next);
        if (minecraft.f_91073_ != null && was != inverted(minecraft.f_91073_)) {
            minecraft.f_91060_.m_109818_();
        }
    }

    public static void clear() {
        worlds = Map.of();
    }

    /** Whether the server marked the level's shape as {@link WorldShape#INVERTED}. */
    public static boolean inverted(Level level) {
        if (level == null) {
            return false;
        }
        int[] entry = worlds.get(level.m_46472_().m_135782_().toString());
        // Slot 0 holds a WorldShape ordinal, so server and client must declare the constants in
        // the same order. A dimension without an entry is not inverted.
        return entry != null && entry[0] == WorldShape.INVERTED.ordinal();
    }

    /** The ambient light level, or {@code 0} where the level isn't {@link #inverted}. */
    public static float ambient(Level level) {
        return inverted(level) ? ambient : 0.0F;
    }

    public static void ambient(float value) {
        // Clamped into [0, 1], so 1.5 becomes 1.
        ambient = Math.max(0.0F, Math.min(1.0F, value));
    }
}
