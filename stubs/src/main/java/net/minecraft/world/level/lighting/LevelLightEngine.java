// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world.level.lighting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;

/**
 * A level's light: keeps which sections it was told hold blocks and which chunks it was asked to
 * light; no light values are worked out.
 */
public class LevelLightEngine {

    private final Set<SectionPos> filled = Collections.synchronizedSet(new HashSet<>());
    private final List<ChunkPos> propagated = Collections.synchronizedList(new ArrayList<>());

    /** {@code empty} false: the section now holds blocks. */
    public void updateSectionStatus(SectionPos pos, boolean empty) {
        if (empty) filled.remove(pos);
        else filled.add(pos);
    }

    public void propagateLightSources(ChunkPos pos) {
        propagated.add(pos);
    }

    /** Whether the section was last told it holds blocks. */
    public boolean toldFilled(SectionPos pos) {
        return filled.contains(pos);
    }

    /** The chunks asked to light, in order. */
    public List<ChunkPos> propagated() {
        synchronized (propagated) {
            return List.copyOf(propagated);
        }
    }
}
