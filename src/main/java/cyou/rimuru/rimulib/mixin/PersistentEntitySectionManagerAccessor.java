/*
 * Accessor for the entity manager's permanent storage, which lets ServerLevelMixin close that
 * storage on its own.
 */
package cyou.rimuru.rimulib.mixin;

import net.minecraft.world.level.entity.EntityPersistentStorage;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(PersistentEntitySectionManager.class)
public interface PersistentEntitySectionManagerAccessor {
    /**
     * Returns the permanentStorage field as held by the manager.
     */
    @Accessor("permanentStorage")
    EntityPersistentStorage<?> rimulib$storage();
}
