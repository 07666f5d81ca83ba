// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world.phys;

import java.util.Optional;

/** An axis-aligned box. */
public class AABB {

    public final double minX;
    public final double minY;
    public final double minZ;
    public final double maxX;
    public final double maxY;
    public final double maxZ;

    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.minX = Math.min(x1, x2);
        this.minY = Math.min(y1, y2);
        this.minZ = Math.min(z1, z2);
        this.maxX = Math.max(x1, x2);
        this.maxY = Math.max(y1, y2);
        this.maxZ = Math.max(z1, z2);
    }

    public AABB(Vec3 from, Vec3 to) {
        this(from.x, from.y, from.z, to.x, to.y, to.z);
    }

    public AABB inflate(double amount) {
        return new AABB(minX - amount, minY - amount, minZ - amount, maxX + amount, maxY + amount, maxZ + amount);
    }

    /** Grown on the side each component of {@code by} points to. */
    public AABB expandTowards(Vec3 by) {
        return new AABB(by.x < 0 ? minX + by.x : minX, by.y < 0 ? minY + by.y : minY, by.z < 0 ? minZ + by.z : minZ,
                by.x > 0 ? maxX + by.x : maxX, by.y > 0 ? maxY + by.y : maxY, by.z > 0 ? maxZ + by.z : maxZ);
    }

    public boolean intersects(AABB o) {
        return minX < o.maxX && maxX > o.minX && minY < o.maxY && maxY > o.minY && minZ < o.maxZ && maxZ > o.minZ;
    }

    /** The smallest box holding both. */
    public AABB minmax(AABB o) {
        return new AABB(Math.min(minX, o.minX), Math.min(minY, o.minY), Math.min(minZ, o.minZ),
                Math.max(maxX, o.maxX), Math.max(maxY, o.maxY), Math.max(maxZ, o.maxZ));
    }

    /** The overlap of both. */
    public AABB intersect(AABB o) {
        return new AABB(Math.max(minX, o.minX), Math.max(minY, o.minY), Math.max(minZ, o.minZ),
                Math.min(maxX, o.maxX), Math.min(maxY, o.maxY), Math.min(maxZ, o.maxZ));
    }

    public boolean contains(Vec3 p) {
        return p.x >= minX && p.x < maxX && p.y >= minY && p.y < maxY && p.z >= minZ && p.z < maxZ;
    }

    public Vec3 getCenter() {
        return new Vec3((minX + maxX) / 2, (minY + maxY) / 2, (minZ + maxZ) / 2);
    }

    /** Where the segment from {@code from} to {@code to} first enters the box, if it does. */
    public Optional<Vec3> clip(Vec3 from, Vec3 to) {
        double[] d = {to.x - from.x, to.y - from.y, to.z - from.z};
        double[] o = {from.x, from.y, from.z};
        double[] lo = {minX, minY, minZ};
        double[] hi = {maxX, maxY, maxZ};
        double enter = 0, leave = 1;
        for (int i = 0; i < 3; i++) {
            if (Math.abs(d[i]) < 1.0E-12) {
                if (o[i] < lo[i] || o[i] > hi[i]) return Optional.empty();
                continue;
            }
            double a = (lo[i] - o[i]) / d[i];
            double b = (hi[i] - o[i]) / d[i];
            enter = Math.max(enter, Math.min(a, b));
            leave = Math.min(leave, Math.max(a, b));
        }
        // A segment that starts inside the box or on its face yields its start point here, since
        // enter begins at 0; Minecraft's clip only counts an entry face crossed after the start,
        // so it gives empty in that case.
        return enter <= leave ? Optional.of(new Vec3(o[0] + d[0] * enter, o[1] + d[1] * enter, o[2] + d[2] * enter))
                : Optional.empty();
    }

    @Override
    public String toString() {
        return "AABB[" + minX + ", " + minY + ", " + minZ + "] -> [" + maxX + ", " + maxY + ", " + maxZ + "]";
    }
}
