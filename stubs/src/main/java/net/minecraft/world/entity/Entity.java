// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityInLevelCallback;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/** Anything in a level with a position, a box, riders and a way out of the level. */
public abstract class Entity {

    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private final EntityType<?> type;
    private Level level;
    private Vec3 position = Vec3.ZERO;
    private AABB bb;
    private float yRot;
    private float xRot;
    public int tickCount;
    public int invulnerableTime;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    // Rimulib's Erasure finds these two by type: keep one field of each type.
    private RemovalReason removalReason;
    private EntityInLevelCallback levelCallback = EntityInLevelCallback.NULL;
    protected final SynchedEntityData entityData = new SynchedEntityData();

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.bb = makeBoundingBox(position);
    }

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    /** Stand-in: gives the entity a known UUID before it joins a level. */
    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    /**
     * This stub names every entity by its Java class, while Minecraft gives a custom name if one
     * is set and otherwise the entity type's translated name.
     */
    public Component getName() {
        return Component.literal(getClass().getSimpleName());
    }

    public SynchedEntityData getEntityData() {
        return entityData;
    }

    // ---- position and box ----

    public Vec3 position() {
        return position;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position.x, position.y, position.z);
    }

    public net.minecraft.world.level.ChunkPos chunkPosition() {
        BlockPos at = blockPosition();
        return new net.minecraft.world.level.ChunkPos(at.getX() >> 4, at.getZ() >> 4);
    }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
        bb = makeBoundingBox(position);
        levelCallback.onMove();
    }

    protected AABB makeBoundingBox(Vec3 at) {
        double w = type.getWidth() / 2.0;
        return new AABB(at.x - w, at.y, at.z - w, at.x + w, at.y + type.getHeight(), at.z + w);
    }

    public AABB getBoundingBox() {
        return bb;
    }

    public float getEyeHeight() {
        return type.getHeight() * 0.85f;
    }

    public Vec3 getEyePosition() {
        return new Vec3(position.x, position.y + getEyeHeight(), position.z);
    }

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    /** The position at a partial tick (the stand-in keeps no previous position to blend from). */
    public Vec3 getPosition(float partialTick) {
        return position;
    }

    public Vec3 getEyePosition(float partialTick) {
        return getEyePosition();
    }

    /** Turns the view by a mouse movement: 0.15 degrees per unit, the pitch held to -90..90. */
    public void turn(double dx, double dy) {
        setXRot(Math.max(-90F, Math.min(90F, xRot + (float) dy * 0.15F)));
        setYRot(yRot + (float) dx * 0.15F);
    }

    /** The unit vector the entity looks along: yaw 0 faces +Z, pitch 90 faces down. */
    public Vec3 getLookAngle() {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        double flat = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * flat, -Math.sin(pitch), Math.cos(yaw) * flat);
    }

    /** What the entity looks at within {@code range}: the first block its sight line meets, or a miss. */
    public net.minecraft.world.phys.HitResult pick(double range, float partialTick, boolean fluids) {
        // The partial tick is ignored here, while Minecraft blends the eye position and view
        // direction across the tick.
        Vec3 eye = getEyePosition();
        return level.clip(new net.minecraft.world.level.ClipContext(eye, eye.add(getLookAngle().scale(range)),
                net.minecraft.world.level.ClipContext.Block.OUTLINE,
                fluids ? net.minecraft.world.level.ClipContext.Fluid.ANY : net.minecraft.world.level.ClipContext.Fluid.NONE, this));
    }

    // ---- ticking and damage ----

    public void tick() {
        // Only the tick count and the invulnerability countdown are kept here, while Minecraft's
        // tick also runs baseTick's fire, fluid and portal work.
        tickCount++;
        if (invulnerableTime > 0) invulnerableTime--;
    }

    public void setInvulnerableTime(int ticks) {
        invulnerableTime = ticks;
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    // ---- riding ----

    public boolean startRiding(Entity mount) {
        // An entity already riding is refused here, while Minecraft first dismounts it from its
        // old vehicle and then mounts the new one.
        if (mount == this || vehicle != null) return false;
        vehicle = mount;
        mount.passengers.add(this);
        return true;
    }

    public void stopRiding() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    public Entity getVehicle() {
        return vehicle;
    }

    public List<Entity> getPassengers() {
        return List.copyOf(passengers);
    }

    /** Riders at any depth. */
    public Iterable<Entity> getIndirectPassengers() {
        List<Entity> all = new ArrayList<>();
        for (Entity rider : passengers) {
            all.add(rider);
            rider.getIndirectPassengers().forEach(all::add);
        }
        return all;
    }

    // ---- removal ----

    public boolean isRemoved() {
        return removalReason != null;
    }

    public RemovalReason getRemovalReason() {
        return removalReason;
    }

    public void remove(RemovalReason reason) {
        setRemoved(reason);
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    /** Marks the entity removed, drops its riders and tells the level's books. */
    protected void setRemoved(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
        if (removalReason.shouldDestroy()) stopRiding();
        for (Entity rider : getPassengers()) rider.stopRiding();
        levelCallback.onRemove(reason);
    }

    public void setLevelCallback(EntityInLevelCallback callback) {
        this.levelCallback = callback;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + id + " at " + position + "]";
    }

    public enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false),
        UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldDestroy() {
            return destroy;
        }

        public boolean shouldSave() {
            return save;
        }
    }
}
