package cyou.rimuru.rimulib.client.cinematic;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;
import net.minecraft.class_3532;

@Environment(EnvType.CLIENT)
public record CameraPose(class_243 position, class_243 look, float fov, float roll) {

    public float yaw() {
        // Heading of the vector from position to look; atan2(-x, z) gives 0 when facing +z and 90
        // when facing -x.
        class_243 d = look.method_1020(position);
        return (float) Math.toDegrees(Math.atan2(-d.field_1352, d.field_1350));
    }

    public float pitch() {
        class_243 d = look.method_1020(position);
        double horizontal = Math.sqrt(d.field_1352 * d.field_1352 + d.field_1350 * d.field_1350);
        // Negated so looking upward gives a negative pitch; a look point straight above yields
        // -90.
        return (float) -Math.toDegrees(Math.atan2(d.field_1351, horizontal));
    }

    /**
     * Blends every field linearly by k, so k=0 returns this pose and k=1 returns other.
     */
    public CameraPose lerp(CameraPose other, float k) {
        return new CameraPose(
                position.method_35590(other.position, k),
                look.method_35590(other.look, k),
                class_3532.method_16439(k, fov, other.fov),
                class_3532.method_16439(k, roll, other.roll)
        );
    }
}
