// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world.damagesource;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** What last hurt a living entity, for its death message. */
public class CombatTracker {

    private final LivingEntity mob;
    private DamageSource last;

    public CombatTracker(LivingEntity mob) {
        this.mob = mob;
    }

    public void recordDamage(DamageSource source, float damage) {
        last = source;
    }

    public Component getDeathMessage() {
        if (last == null) return Component.translatable("death.attack.generic", mob.getName());
        Entity by = last.getEntity();
        return by == null ? Component.translatable("death.attack." + last.getMsgId(), mob.getName())
                : Component.translatable("death.attack." + last.getMsgId() + ".player", mob.getName(), by.getName());
    }
}
