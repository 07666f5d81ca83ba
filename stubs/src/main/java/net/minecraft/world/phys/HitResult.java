// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world.phys;

/** What a ray hit, and where. */
public abstract class HitResult {

    protected final Vec3 location;

    protected HitResult(Vec3 location) {
        this.location = location;
    }

    public Vec3 getLocation() {
        return location;
    }

    public abstract Type getType();

    public enum Type {
        MISS,
        BLOCK,
        ENTITY
    }
}
