/*
 * A camera is stored as an eye position, the point it looks at, its field of view and its roll;
 * yaw and pitch come from the difference of the two points.
 */
package cyou.rimuru.rimulib.client.cinematic;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

@Environment(EnvType.CLIENT)
public record CameraPose(Vec3 position, Vec3 look, float fov, float roll) {

    /**
     * Looking along +z gives 0 degrees, and looking toward -x gives 90.
     */
    public float yaw() {
        Vec3 d = look.subtract(position);
        return (float) Math.toDegrees(Math.atan2(-d.x, d.z));
    }

    /**
     * The result is negated, so looking upward gives a negative pitch.
     */
    public float pitch() {
        Vec3 d = look.subtract(position);
        double horizontal = Math.sqrt(d.x * d.x + d.z * d.z);
        return (float) -Math.toDegrees(Math.atan2(d.y, horizontal));
    }

    /**
     * k is not clamped, so k = 0 returns this pose and k = 1 returns other.
     */
    public CameraPose lerp(CameraPose other, float k) {
        return new CameraPose(
                position.lerp(other.position, k),
                look.lerp(other.look, k),
                Mth.lerp(k, fov, other.fov),
                Mth.lerp(k, roll, other.roll)
        );
    }
}
