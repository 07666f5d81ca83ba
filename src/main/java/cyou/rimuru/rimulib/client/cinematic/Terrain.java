package cyou.rimuru.rimulib.client.cinematic;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/** Client-side helpers that keep a camera position clear of terrain. */
public final class Terrain {

    private Terrain() {}

    /**
     * Keep {@code pos} at least {@code margin} above the motion-blocking
     * surface of its column.
     * <p>
     * Returns {@code pos} untouched when there is no level or the column reads
     * {@code minY + 1} or lower, i.e. nothing usable is known about it.
     */
    public static Vec3 above(Vec3 pos, double margin) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return pos;
        }
        int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, Mth.floor(pos.x), Mth.floor(pos.z));
        // A column at or near the bottom of the world is taken to hold no surface worth clearing,
        // so the camera is not lifted over a void.
        if (top <= level.getMinY() + 1) {
            return pos;
        }
        // Only ever raises; a position already high enough is returned as the same instance.
        return pos.y < top + margin ? new Vec3(pos.x, top + margin, pos.z) : pos;
    }

    /**
     * Raise {@code pos} in six-block steps, up to {@code reach}, until the
     * segment to {@code look} is clear or only blocked within six blocks of
     * {@code look}. Returns {@code pos} when no step qualifies.
     * <p>
     * {@link ClipContext.Fluid#NONE}: fluids do not block the view.
     */
    public static Vec3 sighted(Vec3 pos, Vec3 look, double reach) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return pos;
        }
        // The first step is zero, so the original position is tried before any lift; a negative
        // {@code reach} tries nothing and returns {@code pos}.
        for (double up = 0; up <= reach; up += 6) {
            Vec3 at = pos.add(0, up, 0);
            HitResult hit = level.clip(new ClipContext(at, look, ClipContext.Block.VISUAL,
                    ClipContext.Fluid.NONE, CollisionContext.empty()));
            // A hit within 6 blocks (36 squared) of the target counts as a clear view, since the
            // target may stand on or in that block.
            if (hit.getType() != HitResult.Type.BLOCK || hit.getLocation().distanceToSqr(look) < 36.0) {
                return at;
            }
        }
        return pos;
    }
}
