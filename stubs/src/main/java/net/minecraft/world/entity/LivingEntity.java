// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world.entity;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.CombatTracker;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** An entity with health that can be hurt and die, holding items in two hands. */
public abstract class LivingEntity extends Entity {

    // Rimulib's Doom finds this by type: keep it the only static Float accessor declared here.
    private static final EntityDataAccessor<Float> DATA_HEALTH_ID = new EntityDataAccessor<>(9);

    private final float maxHealth;
    protected boolean dead;
    public int deathTime;
    /** Ticks left of the hurt flash; set when the entity is hurt. */
    public int hurtTime;
    protected float hurtDir;
    private final CombatTracker combatTracker = new CombatTracker(this);
    private ItemStack mainHand = ItemStack.EMPTY;
    private ItemStack offHand = ItemStack.EMPTY;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        this(type, level, 20f);
    }

    /** Stand-in: a living entity with this much health. */
    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level, float maxHealth) {
        super(type, level);
        this.maxHealth = maxHealth;
        entityData.define(DATA_HEALTH_ID, maxHealth);
    }

    public float getHealth() {
        return entityData.get(DATA_HEALTH_ID);
    }

    public void setHealth(float health) {
        entityData.set(DATA_HEALTH_ID, Math.max(0f, Math.min(getMaxHealth(), health)));
    }

    /** The direction the last hit came from, in degrees relative to the entity. */
    public float getHurtDir() {
        return hurtDir;
    }

    public float getMaxHealth() {
        return maxHealth;
    }

    public boolean isDeadOrDying() {
        return getHealth() <= 0f;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && getHealth() > 0f;
    }

    public CombatTracker getCombatTracker() {
        return combatTracker;
    }

    /**
     * Hurts the entity; ignored while it is removed, dying, or still in its hurt cooldown. Health
     * that falls to zero brings death.
     */
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isRemoved() || isDeadOrDying() || invulnerableTime > 0) return false;
        combatTracker.recordDamage(source, amount);
        setHealth(getHealth() - amount);
        invulnerableTime = 20;
        if (isDeadOrDying()) die(source);
        return true;
    }

    public void die(DamageSource source) {
        if (isRemoved() || dead) return;
        combatTracker.recordDamage(source, 0f);
        dead = true;
    }

    /** Counts a dead body down; it leaves the level 20 ticks after dying. */
    @Override
    public void tick() {
        super.tick();
        if (isDeadOrDying() && !isRemoved() && ++deathTime >= 20) remove(RemovalReason.KILLED);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? mainHand : offHand;
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) mainHand = stack;
        else offHand = stack;
    }

    public ItemStack getMainHandItem() {
        return mainHand;
    }

    public ItemStack getOffhandItem() {
        return offHand;
    }
}
