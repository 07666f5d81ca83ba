package cyou.rimuru.rimulib.mc1211.client.text;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * Marks which textures belong to the bundled white-space and tess fonts, so they can be
 * sampled smoothly. A weak set: textures drop out once nothing else holds them.
 */
public final class WhiteSpaceFonts {

    /**
     * The WeakHashMap uses identity-independent equals of the textures as keys and never holds
     * them alive.
     */
    private static final Set<AbstractTexture> SMOOTH = Collections.newSetFromMap(new WeakHashMap<>());

    private WhiteSpaceFonts() {
    }

    /** Tags {@code texture} when {@code location} is one of this library's white-space or tess textures. */
    public static void note(ResourceLocation location, AbstractTexture texture) {
        if (location.getNamespace().equals("rimulib")
                && (location.getPath().startsWith("white_space_") || location.getPath().startsWith("tess_"))) {
            SMOOTH.add(texture);
        }
    }

    /** Whether {@code texture} was tagged by {@link #note}. */
    public static boolean smooth(AbstractTexture texture) {
        return SMOOTH.contains(texture);
    }
}
