/*
 * Accessor exposing a proto chunk's scheduled-tick list and its per-position tick set.
 */
package cyou.rimuru.rimulib.mixin;

import java.util.List;
import java.util.Set;

import net.minecraft.world.ticks.ProtoChunkTicks;
import net.minecraft.world.ticks.SavedTick;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ProtoChunkTicks.class)
public interface ProtoChunkTicksAccessor {
    /**
     * The ticks list field.
     */
    @Accessor("ticks")
    List<SavedTick<?>> rimulib$ticks();

    /**
     * The ticksPerPosition set, which is a separate collection from the ticks list.
     */
    @Accessor("ticksPerPosition")
    Set<SavedTick<?>> rimulib$ticksPerPosition();
}
