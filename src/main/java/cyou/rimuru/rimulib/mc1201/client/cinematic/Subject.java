package cyou.rimuru.rimulib.mc1201.client.cinematic;

import net.minecraft.world.phys.Vec3;

/**
 * What a camera shot films: a moving point with a facing and a point to
 * watch.
 */
public interface Subject
{

    /**
     * Where the feet are this frame; the base everything else offsets from.
     *
     * @param partialTick partialTick
     * @return feet
     */
    Vec3 feet(float partialTick);

    /**
     * The point the camera keeps centered.
     *
     * @return the result
     */
    Vec3 target();

    /**
     * Horizontal facing: the direction of the action.
     *
     * @return the result
     */
    Vec3 forward();

    /**
     * Eye position (feet + 1.62).
     *
     * @param partialTick partialTick
     * @return eye
     */
    default Vec3 eye(float partialTick)
    {
        return feet(partialTick).m_82520_(0, 1.62, 0);
    }

    /**
     * The shot's origin. Defaults to {@link #feet}.
     *
     * @param partialTick partialTick
     * @return the result
     */
    default Vec3 anchor(float partialTick)
    {
        return feet(partialTick);
    }

    /**
     * Horizontal right (perpendicular to {@link #forward}).
     *
     * @return the result
     */
    default Vec3 right()
    {
        Vec3 f = forward();
        // Rotating forward a quarter turn in the horizontal plane: forward (0,0,1) gives right
        // (-1,0,0); the y component is always dropped.
        return new Vec3(-f.f_82481_, 0, f.f_82479_);
    }

    /**
     * {@code anchor} offset by {@code r} along {@link #right}, {@code u} up
     * and {@code f} along {@link #forward}.
     *
     * @param anchor anchor
     * @param r r
     * @param u u
     * @param f f
     * @return the result
     */
    default Vec3 frame(Vec3 anchor, double r, double u, double f)
    {
        Vec3 fw = forward();
        Vec3 rt = right();
        // Only x and z are mixed from right and forward; u is added straight to y, so "up" is
        // world-vertical whatever forward's tilt.
        return anchor.m_82520_(rt.f_82479_ * r + fw.f_82479_ * f, u, rt.f_82481_ * r + fw.f_82481_ * f);
    }

    /**
     * A point around {@code target()}, framed along the horizontal line from
     * the feet to the target (or {@link #forward} when they coincide):
     * {@code side} to its right, {@code up} above, {@code back} behind it.
     *
     * @param partialTick partialTick
     * @param side side
     * @param up up
     * @param back back
     * @return the result
     */
    default Vec3 aroundTarget(float partialTick, double side, double up, double back)
    {
        Vec3 t = target();
        Vec3 d = t.m_82546_(feet(partialTick));
        Vec3 fw = new Vec3(d.f_82479_, 0, d.f_82481_);
        // Below 0.01 blocks of horizontal separation the direction is unstable, so the subject's
        // own forward is used instead of normalizing a near-zero vector.
        fw = fw.m_82556_() < 1.0e-4 ? forward() : fw.m_82541_();
        Vec3 rt = new Vec3(-fw.f_82481_, 0, fw.f_82479_);
        // Back is subtracted along the feet-to-target line, so a positive back puts the point on
        // the feet's side of the target.
        return t.m_82520_(rt.f_82479_ * side - fw.f_82479_ * back, up, rt.f_82481_ * side - fw.f_82481_ * back);
    }

    /**
     * Whether this subject wants {@link #clear} applied to its poses. Off by
     * default.
     *
     * @return the result
     */
    default boolean clears()
    {
        return false;
    }

    /**
     * The clearance for {@code pose}. Default is the identity.
     *
     * @param pose pose
     * @param partialTick partialTick
     * @return the clear result
     */
    default CameraPose clear(CameraPose pose, float partialTick)
    {
        return pose;
    }

    /**
     * Swing {@code point} around a vertical axis through {@code pivot}.
     *
     * @param point point
     * @param pivot pivot
     * @param degrees degrees
     * @return the result
     */
    static Vec3 orbit(Vec3 point, Vec3 pivot, double degrees)
    {
        double a = Math.toRadians(degrees);
        double x = point.f_82479_ - pivot.f_82479_;
        double z = point.f_82481_ - pivot.f_82481_;
        // Height is kept from point; only the horizontal offset from pivot is rotated, e.g.
        // (1,y,0) about the origin by 90 degrees becomes (0,y,1).
        return new Vec3(pivot.f_82479_ + x * Math.cos(a) - z * Math.sin(a), point.f_82480_,
                pivot.f_82481_ + x * Math.sin(a) + z * Math.cos(a));
    }

}
