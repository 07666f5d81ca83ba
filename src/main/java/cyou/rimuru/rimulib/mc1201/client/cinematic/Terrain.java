package cyou.rimuru.rimulib.mc1201.client.cinematic;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side collision helpers for camera paths. {@link #above} lifts
 * points onto the ground surface; {@link #sighted} finds where a camera
 * seeing {@code look} stops being blocked by geometry.
 */
public final class Terrain
{

    private Terrain()
    {
    }

    /**
     * Lift {@code point} to at least {@code margin} blocks above the
     * {@code MOTION_BLOCKING} surface of its column.
     *
     * @param point point
     * @param margin margin
     * @return the result
     */
    public static Vec3 above(Vec3 point, double margin)
    {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null)
        {
            return point;
        }
        // Column is taken at the floored block coordinates, so negative fractions round toward
        // negative infinity.
        int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING,
                Mth.m_14107_(point.f_82479_), Mth.m_14107_(point.f_82481_));
        // A heightmap at or just above the world floor means no blocks in the column, so lifting
        // would add nothing useful.
        if (top <= level.m_141937_() + 1)
        {
            return point; // empty column: keep the point as is
        }
        // Only raises: a point already high enough is returned unchanged.
        return point.f_82480_ < top + margin ? new Vec3(point.f_82479_, top + margin, point.f_82481_) : point;
    }

    /**
     * The first position, climbing from {@code pos} in 6-block steps up to
     * {@code limit}, whose line to {@code look} is clear of blocks (or hits
     * within 6 blocks of it), or {@code pos} if the whole climb is blocked.
     *
     * @param pos pos
     * @param look look
     * @param limit limit
     * @return the result
     */
    public static Vec3 sighted(Vec3 pos, Vec3 look, double limit)
    {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null)
        {
            return pos;
        }
        // Prefers the camera entity over the player so the clip context uses whoever is currently
        // viewing.
        Entity viewer = Minecraft.m_91087_().m_91288_() != null ? Minecraft.m_91087_().m_91288_() : Minecraft.m_91087_().f_91074_;
        if (viewer == null)
        {
            return pos;
        }
        // With limit below 0 no step is tried and pos comes back; otherwise heights 0, 6, 12… up
        // to limit are tested.
        for (double up = 0; up <= limit; up += 6)
        {
            Vec3 at = pos.m_82520_(0, up, 0);
            HitResult hit = level.m_45547_(new ClipContext(at, look, ClipContext.Block.VISUAL,
                    ClipContext.Fluid.NONE, viewer));
            // 36 is 6 squared: a block hit within 6 blocks of look counts as seeing it.
            if (hit.m_6662_() != HitResult.Type.BLOCK || hit.m_82450_().m_82557_(look) < 36.0)
            {
                return at;
            }
        }
        return pos;
    }
}
