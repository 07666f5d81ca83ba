/*
 * Describes a camera by a position, a look target, a field of view and a roll. It derives yaw and
 * pitch in degrees from the offset d and blends two poses field by field.
 */
package cyou.rimuru.rimulib.mc1201.client.cinematic;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public record CameraPose(Vec3 position, Vec3 look, float fov, float roll) {

    public float yaw() {
        Vec3 d = look.m_82546_(position);
        // With d pointing along +z this gives 0 degrees, and along -x it gives 90.
        return (float) Math.toDegrees(Math.atan2(-d.f_82479_, d.f_82481_));
    }

    public float pitch() {
        Vec3 d = look.m_82546_(position);
        double horizontal = Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_);
        // Negated, so a d that rises as much as it runs horizontally gives -45.
        return (float) -Math.toDegrees(Math.atan2(d.f_82480_, horizontal));
    }

    /**
     * k = 0 returns this pose's values and k = 1 returns other's, with fov and roll blended
     * linearly.
     */
    public CameraPose lerp(CameraPose other, float k) {
        return new CameraPose(position.m_165921_(other.position, k),
                look.m_165921_(other.look, k),
                Mth.m_14179_(k, fov, other.fov),
                Mth.m_14179_(k, roll, other.roll));
    }
}
