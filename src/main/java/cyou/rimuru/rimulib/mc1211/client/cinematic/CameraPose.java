package cyou.rimuru.rimulib.mc1211.client.cinematic;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * A camera placed in the world: where it sits, the point it looks at, how wide it sees and how far it is rolled.
 */
public record CameraPose(Vec3 position, Vec3 look, float fov, float roll) {

    /** The yaw that turns a camera at {@link #position()} toward {@link #look()}. */
    public float yaw() {
        Vec3 d = look.subtract(position);
        // Yaw 0 faces +z and yaw 90 faces -x, so a look point one block toward -x gives atan2(1,
        // 0) = 90 degrees.
        return (float) Math.toDegrees(Math.atan2(-d.x, d.z));
    }

    /** The pitch that goes with {@link #yaw()}. */
    public float pitch() {
        Vec3 d = look.subtract(position);
        double horizontal = Math.sqrt(d.x * d.x + d.z * d.z);
        // Negated so a look point above the camera gives a negative pitch, matching how the game
        // counts pitch upward.
        return (float) -Math.toDegrees(Math.atan2(d.y, horizontal));
    }

    /** Interpolates position, look point, fov and roll linearly. */
    public CameraPose lerp(CameraPose other, float k) {
        // Mth.lerp takes the factor first, unlike Vec3.lerp, which takes it last.
        return new CameraPose(position.lerp(other.position, k), look.lerp(other.look, k), Mth.lerp(k, fov, other.fov),
                Mth.lerp(k, roll, other.roll));
    }
}
