// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/** Where the game looks from: a position and a rotation in degrees. */
public class Camera {

    private Vec3 position = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private boolean detached;
    private Entity entity;
    private float fov = 70F;

    /** Places the camera for a frame at {@code entity}'s eyes (the stand-in has no third person). */
    public void setup(Entity entity, boolean detached, float partialTick) {
        this.entity = entity;
        this.detached = detached;
        alignWithEntity(partialTick);
        fov = calculateFov(partialTick);
    }

    private void alignWithEntity(float partialTick) {
        setRotation(entity.getYRot(), entity.getXRot());
        setPosition(entity.getEyePosition(partialTick));
    }

    /** The field of view from the options. */
    private float calculateFov(float partialTick) {
        return Minecraft.getInstance().options.fov().get();
    }

    public boolean isDetached() {
        return detached;
    }

    public Entity entity() {
        return entity;
    }

    /** The field of view of the last {@link #setup}. */
    public float fov() {
        return fov;
    }

    public Vec3 position() {
        return position;
    }

    public float yRot() {
        return yRot;
    }

    public float xRot() {
        return xRot;
    }

    /** Which way the camera faces, from its yaw and pitch. */
    public Quaternionf rotation() {
        return new Quaternionf().rotationYXZ((float) Math.PI - yRot * ((float) Math.PI / 180F), -xRot * ((float) Math.PI / 180F), 0F);
    }

    public void setPosition(Vec3 position) {
        this.position = position;
    }

    public void setRotation(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
    }
}
