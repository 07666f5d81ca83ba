package cyou.rimuru.rimulib.mc1211.client.magic;

import net.minecraft.client.Minecraft;

import org.joml.Matrix3x2f;
import org.joml.Vector2f;
import org.joml.Vector3f;

/**
 * The projection maths of {@link WhiteSpace}.
 *
 * <p>Every position is a point on a viewing sphere centred at {@link #E0},
 * found from layout coordinates (yaw and pitch in units of {@link #DEG}
 * degrees) and a radius. The view projects those points to screen pixels
 * for a camera yaw and pitch.
 */
final class WhiteSpaceView {

    /** Field of view (degrees) the layout scale is based on. */
    static final float FOV_Y = 70.0f;

    /** Reference sphere radius (metres) and degrees per layout unit. */
    static final float R = 1.88f;
    /**
     * Every layout coordinate is multiplied by this, so 100 layout units are 17 degrees.
     */
    static final float DEG = 0.17f;

    /** Centre of the viewing sphere, offset along the forward axis. */
    static final Vector3f E0 = new Vector3f(0.0f, 0.0f, 0.12f);

    // ---- view geometry -----------------------------------------------------

    /** Screen size in pixels. */
    final float width, height;

    /** The view's forward axis. */
    final Vector3f f;

    /** The right and up axes — never rolled. */
    final Vector3f r, u;

    /** Screen pixels per layout unit. */
    final float unit;

    /** Focal length in pixels at {@link #FOV_Y}. */
    final float focal;

    /** Focal length at the live field of view. */
    final float gameFocal;

    /** Focal length at the field of view set in the options. */
    final float baseFocal;

    private float middleX, middleY;
    private boolean ahead;

    WhiteSpaceView(float yaw, float pitch, float width, float height) {
        this.width = width;
        this.height = height;
        // Half the screen height over tan(half fov). At 1080 px and 70°, tan 35° ≈ 0.700, so focal
        // ≈ 771 px.
        this.focal = (float) (height * 0.5 / Math.tan(Math.toRadians(FOV_Y * 0.5)));
        // The pixel width of DEG degrees at the reference fov. With focal ≈ 771, tan 0.17° ≈
        // 0.00297, so unit ≈ 2.29 px.
        this.unit = focal * (float) Math.tan(Math.toRadians(DEG));
        // The live fov, including zoom and film pull, sets where the layout's middle lands. Plate
        // sizes still follow unit.
        this.gameFocal =
            (float) (height * 0.5 / Math.tan(Math.toRadians(gameFov() * 0.5)));
        this.baseFocal =
            (float) (height * 0.5 / Math.tan(Math.toRadians(sliderFov() * 0.5)));

        double psi = Math.toRadians(yaw), theta = Math.toRadians(pitch);
        float sp = (float) Math.sin(psi), cp = (float) Math.cos(psi);
        float st = (float) Math.sin(theta), ct = (float) Math.cos(theta);
        // The three axes are orthonormal. The right axis has no vertical part, so the view never
        // rolls. A positive pitch tilts the forward axis down.
        this.f = new Vector3f(sp * ct, -st, cp * ct);
        this.r = new Vector3f(cp, 0.0f, -sp);
        this.u = new Vector3f(sp * st, ct, cp * st);
        // Until hang is called again, the layout is centred straight ahead.
        hang(0.0f, 0.0f);
    }

    /** The live field of view; used when positive. */
    static float liveFov;
    private static float gameFov() {
        // Zero or negative means no live fov has been reported, so the options value is used.
        return liveFov > 0 ? liveFov : sliderFov();
    }

    private static float sliderFov() {
        // The options fov is an integer option; the cast unboxes it.
        return ((Integer) Minecraft.getInstance().options.fov().get()).intValue();
    }

    /** Sets the screen point the layout is centred on from a yaw and pitch in degrees. */
    void hang(float yaw, float pitch) {
        // Degrees are turned into layout units because dir multiplies by DEG again.
        Vector3f p = dir(yaw / DEG, pitch / DEG);
        float z = p.dot(f);
        // Points at or behind the camera plane would make the divide below flip or blow up. When
        // this is false, project clears every transform.
        ahead = z > 0.02f;
        middleX = width * 0.5f + gameFocal * p.dot(r) / z;
        middleY = height * 0.5f - gameFocal * p.dot(u) / z;
    }

    /** A direction given in degrees, in view axes (right, up, forward). */
    float[] seen(float yaw, float pitch) {
        Vector3f p = dir(yaw / DEG, pitch / DEG);
        return new float[] {p.dot(r), p.dot(u), p.dot(f)};
    }

    /** ({@code yaw°}, {@code pitch°}) of a direction given in view axes. */
    float[] place(float[] a) {
        Vector3f p = new Vector3f(r).mul(a[0]).add(new Vector3f(u).mul(a[1])).add(new Vector3f(f).mul(a[2]));
        // asin expects a unit vector. Since the axes are orthonormal, this undoes seen(...). Pitch
        // comes out in [-90°, 90°].
        return new float[]{(float) Math.toDegrees(Math.atan2(p.x, p.z)), (float) Math.toDegrees(Math.asin(p.y))};
    }

    static Vector3f dir(float x, float y) {
        // Layout units to radians. Yaw 0 with pitch 0 points along +z.
        double yaw = Math.toRadians(x * DEG), pitch = Math.toRadians(y * DEG);
        return new Vector3f(
            (float) (Math.sin(yaw) * Math.cos(pitch)),
            (float) Math.sin(pitch),
            (float) (Math.cos(yaw) * Math.cos(pitch)));
    }

    static Vector3f onSphere(float x, float y, float radius) {
        // The sphere is centred on E0, not on the camera.
        return dir(x, y).mul(radius).add(E0);
    }

    /** A viewing-sphere point's layout coordinates. */
    static float[] layout(Vector3f p) {
        // Inverse of onSphere. The radius is dropped, so every point on one ray from E0 gives the
        // same layout.
        Vector3f n = new Vector3f(p).sub(E0).normalize();
        return new float[] {
            (float) Math.toDegrees(Math.atan2(n.x, n.z)) / DEG,
            (float) Math.toDegrees(Math.asin(n.y)) / DEG
        };
    }

    // ---- the plate-local affine --------------------------------------------

    /**
     * One drawn quad: its centre on the viewing sphere, its size in
     * plate-local pixels, and the affine that maps plate-local pixels to
     * screen pixels once projected.
     */
    static final class Plate {
        final String id;
        final Vector3f centre;
        final int w, h;
        int kind;
        int index = -1;
        float alpha = 1.0f;
        float content = 1.0f;

        /** Scale about the pivot (plate-local pixels), applied on top of the projection. */
        float sx = 1.0f, sy = 1.0f, pivotX, pivotY;

        /** A horizontal pixel offset applied with the pivot scale. */
        float shake;

        boolean interactive;

        /** Whether hit-testing uses a disc instead of the rectangle. */
        boolean round;

        Object ref;
        /** Plate-local to screen transform; {@code null} when not drawn. */
        Matrix3x2f m;
        /** Distance used for ordering. */
        float dist;
        /** Overrides {@link #dist} when set; NaN otherwise. */
        float sortDist = Float.NaN;
        /** The plate this one is drawn on, at offset ({@link #onX}, {@link #onY}). */
        Plate on;
        float onX, onY;

        Plate(String id, Vector3f centre, int w, int h) {
            this.id = id;
            this.centre = centre;
            this.w = w;
            this.h = h;
            this.pivotX = w * 0.5f;
            this.pivotY = h * 0.5f;
        }

        /** Moves the centre toward the sphere's centre by the given metres. */
        Plate lift(float metres) {
            // The centre vector is changed in place, so anything holding the same Vector3f moves
            // with it. Negative metres push the plate outward.
            Vector3f n = new Vector3f(centre).sub(E0).normalize();
            centre.sub(n.mul(metres));
            return this;
        }

        /** A plate-local position placed on the sphere around the centre. */
        Vector3f point(float lx, float ly) {
            float[] aim = layout(centre);
            float dist = centre.distance(E0);
            // Plate pixels to layout units: 1:1 at the reference radius R, half that at 2R.
            float s = R / dist;
            return onSphere(aim[0] + (lx - w * 0.5f) * s, aim[1] - (ly - h * 0.5f) * s, dist);
        }

        /** Screen pixels in, plate pixels out — {@code null} without an invertible transform. */
        Vector2f local(float px, float py) {
            // A near-zero determinant, such as a zero pivot scale, has no usable inverse, so hits
            // are refused.
            if (m == null || Math.abs(m.determinant()) < 1e-6f) {
                return null;
            }
            return new Matrix3x2f(m).invert().transformPosition(px, py, new Vector2f());
        }

        boolean contains(Vector2f l) {
            if (l == null) return false;
            // A round plate hits within the disc inscribed in its rectangle, diameter = shorter
            // side. Edges count as inside.
            if (round) return l.distance(w * 0.5f, h * 0.5f) <= Math.min(w, h) * 0.5f;
            return l.x >= 0 && l.y >= 0 && l.x <= w && l.y <= h;
        }
    }

    /** Builds a plate's screen transform and ordering distance. */
    void project(Plate p) {
        float dist = p.centre.distance(E0);
        // Ordering distance is set even when the plate is not drawn, so sorting still works.
        p.dist = Float.isNaN(p.sortDist) ? dist : p.sortDist;
        if (!ahead) {
            p.m = null;
            return;
        }
        float[] aim = layout(p.centre);
        float x = middleX + aim[0] * unit;
        float y = middleY - aim[1] * unit;
        // A plate at radius R gets unit screen px per plate px. At 2.29 px/unit and dist R/2, that
        // is ≈ 4.58 px.
        float s = unit * R / dist;
        Matrix3x2f m = new Matrix3x2f(s, 0, 0, s, x - s * p.w * 0.5f, y - s * p.h * 0.5f);
        // The pivot step is skipped only at scale 1 with no shake. The shake moves only the
        // pivot-in translation, which shifts the whole plate sideways.
        if (p.sx != 1.0f || p.sy != 1.0f || p.shake != 0) {
            // Scale about the plate's own pivot.
            m.translate(p.pivotX + p.shake, p.pivotY).scale(p.sx, p.sy).translate(-p.pivotX, -p.pivotY);
        }
        // The plate's own projection and shake are dropped here. The parent must be projected
        // first this frame, or this follows whatever transform it still holds. A null parent
        // transform keeps the plate's own.
        if (p.on != null && p.on.m != null) {
            // A plate drawn on another one follows that plate's transform.
            m = new Matrix3x2f(p.on.m).translate(p.onX, p.onY);
            if (p.sx != 1.0f || p.sy != 1.0f)
                m.translate(p.pivotX, p.pivotY).scale(p.sx, p.sy).translate(-p.pivotX, -p.pivotY);
        }
        p.m = m;
    }

    /** Yaw and pitch (degrees) that bring a sphere point to the screen middle. */
    static float[] aim(Vector3f point) { return aim(point, 0f, 0f); }

    static float[] aim(Vector3f point, float yaw, float pitch) {
        float[] aim = layout(point);
        // Equals unit / gameFocal, so (x, y, 1) is the camera-space ray for the point's layout
        // offset.
        double t = Math.tan(Math.toRadians(DEG)) * Math.tan(Math.toRadians(gameFov() * 0.5))
            / Math.tan(Math.toRadians(FOV_Y * 0.5));
        double x = -aim[0] * t, y = -aim[1] * t, z = 1.0;
        double p = Math.sqrt(x * x + y * y + z * z);
        x /= p;
        y /= p;
        z /= p;
        // Solve the pitch that tilts the ray onto the middle's height, taking the nearer root.
        Vector3f mid = dir(yaw / DEG, pitch / DEG);
        double s = Math.sqrt(y * y + z * z);
        double phi = Math.atan2(z, y);
        // Clamped so a middle height the ray cannot reach gives 0 or π instead of NaN.
        double asin = Math.acos(Math.max(-1, Math.min(1, mid.y / s)));
        double sa = Math.abs(asin - phi) < Math.abs(-asin - phi) ? asin - phi : -asin - phi;
        double vy = y * Math.sin(sa) + z * Math.cos(sa);
        // Yaw is the middle's heading minus the tilted ray's heading.
        double psi = Math.atan2(mid.x, mid.z) - Math.atan2(x, vy);
        return new float[]{(float) Math.toDegrees(psi), (float) Math.toDegrees(sa)};
    }

}
