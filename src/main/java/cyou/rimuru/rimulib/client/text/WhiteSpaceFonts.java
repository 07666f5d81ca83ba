package cyou.rimuru.rimulib.client.text;

import com.mojang.renderpearl.api.textures.GpuTexture;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.Identifier;

/**
 * Records the textures of the mod's {@code white_space_*} font atlases, and which of those
 * belong to {@code white_space_title*} fonts.
 */
public final class WhiteSpaceFonts {

    /**
     * Weak keys, so an entry goes once its texture is otherwise unreachable. Neither set is
     * synchronized.
     */
    private static final Set<GpuTexture> SMOOTH = Collections.newSetFromMap(new WeakHashMap<>());
    /** Title atlases, a subset of {@link #SMOOTH}. */
    private static final Set<GpuTexture> TITLES = Collections.newSetFromMap(new WeakHashMap<>());

    private WhiteSpaceFonts() { }

    public static void note(Identifier location, AbstractTexture texture) {
        if (!location.getNamespace().equals("rimulib") || !location.getPath().startsWith("white_space_")) return;
        SMOOTH.add(texture.getTexture());
        // A white_space_title path also starts with white_space_, so it is always in SMOOTH too.
        // Textures outside the rimulib namespace are ignored.
        if (location.getPath().startsWith("white_space_title")) TITLES.add(texture.getTexture());
    }

    public static boolean smooth(GpuTexture texture) { return SMOOTH.contains(texture); }
    public static boolean title(GpuTexture texture) { return TITLES.contains(texture); }
}
