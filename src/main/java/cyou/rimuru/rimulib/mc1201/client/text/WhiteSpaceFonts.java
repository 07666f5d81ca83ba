/*
 * Records textures whose location is in the rimulib namespace and whose path starts with
 * white_space_ or tess_, so smooth can later report whether a given texture object was recorded.
 */
package cyou.rimuru.rimulib.mc1201.client.text;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.ResourceLocation;

/** Remembers the textures of this mod's white_space_ and tess_ sheets so
 *  they can be sampled smoothly. */
public final class WhiteSpaceFonts {
    /**
     * Weak keys let a recorded texture drop out once nothing else references it; the set is not
     * synchronized.
     */
    private static final Set<AbstractTexture> SMOOTH =
        Collections.newSetFromMap(new WeakHashMap<>());

    private WhiteSpaceFonts() {}

    public static void note(ResourceLocation location, AbstractTexture texture) {
        if (location.m_135827_().equals("rimulib")
                && (location.m_135815_().startsWith("white_space_")
                || location.m_135815_().startsWith("tess_")))
            SMOOTH.add(texture);
    }

    public static boolean smooth(AbstractTexture texture) {
        return SMOOTH.contains(texture);
    }
}
