package cyou.rimuru.rimulib.client.magic;

import net.minecraft.client.Minecraft;

import org.joml.Matrix3x2f;
import org.joml.Vector2f;
import org.joml.Vector3f;

/**
 * The <strong>white space</strong> projection: UI plates are laid out on a sphere in front
 * of the eye and each is drawn as a flat 2D blit through its own affine matrix.
 *
 * <p>{@link #DEG} converts layout units to degrees; {@link #layout} gives a point's
 * fixed-frame layout position, and {@link #seen} gives a direction in view coordinates;
 * {@link #onSphere} places layout positions in fixed coordinates, and {@link #place} turns
 * view coordinates back into yaw and pitch.
 */
final class WhiteSpaceView {

  /** The sphere's designed vertical field angle, independent of the player's slider. */
  static final float FOV_Y = 70f;
  /** The sphere's radius. */
  static final float R = 1.88f;
  /** Degrees per layout unit on the sphere. */
  static final float DEG = 0.17f;
  /** The eye's rest position relative to the sphere. */
  static final Vector3f E0 = new Vector3f(0f, 0f, 0.12f);
  /** The live FOV; zero or less falls back to the player's slider. */
  static float liveFov;

  /**
   * The plate matrices these fields produce are only valid for this view's yaw, pitch and screen
   * size.
   */
  final float width, height;
  final float focal;
  final float unit;
  /** Focal length in gui px for the live FOV. */
  final float gameFocal;
  /** Focal length in gui px for the player's FOV slider. */
  final float baseFocal;
  final Vector3f f, r, u;
  private float middleX;
  private float middleY;
  private boolean ahead;

  WhiteSpaceView(float yaw, float pitch, float width, float height) {
    this.width = width;
    this.height = height;
    // Focal length in gui px for FOV_Y. For example, height 240 gives 120 / tan 35° ≈ 171.4.
    this.focal = (float) ((height * 0.5) / Math.tan(Math.toRadians(FOV_Y * 0.5)));
    // Gui px per layout unit at the eye axis. For example, 171.4 × tan 0.17° ≈ 0.51 px.
    this.unit = focal * (float) Math.tan(Math.toRadians(DEG));
    this.gameFocal = (float) ((height * 0.5) / Math.tan(Math.toRadians(gameFov() * 0.5)));
    this.baseFocal = (float) ((height * 0.5) / Math.tan(Math.toRadians(sliderFov() * 0.5)));
    double y = Math.toRadians(yaw);
    double p = Math.toRadians(pitch);
    float sy = (float) Math.sin(y);
    float cy = (float) Math.cos(y);
    float sp = (float) Math.sin(p);
    float cp = (float) Math.cos(p);
    // Orthonormal camera basis. Yaw 0 and pitch 0 give f=(0,0,1), r=(1,0,0), u=(0,1,0). Positive
    // pitch tips f downward.
    this.f = new Vector3f(sy * cp, -sp, cy * cp);
    this.r = new Vector3f(cy, 0f, -sy);
    this.u = new Vector3f(sy * sp, cp, cy * sp);
    // Sets middleX, middleY and ahead before any project() call can read them.
    hang(0f, 0f);
  }

  /** The FOV the client renders with: the live value if set, else the slider. */
  private static float gameFov() {
    return liveFov > 0f ? liveFov : sliderFov();
  }

  /** The player's FOV slider, in degrees. */
  private static float sliderFov() {
    return Minecraft.getInstance().options.fov().get();
  }

  /** Sets the screen point the plate field is centred on for the given tilt. */
  void hang(float dyaw, float dpitch) {
    // The tilt arrives in degrees, while dir() takes layout units.
    Vector3f d = WhiteSpaceView.dir(dyaw / DEG, dpitch / DEG);
    float z = d.dot(f);
    // A direction near or behind the eye plane would make the division below explode. project()
    // drops all plates while this is false.
    ahead = z > 0.02f;
    // Uses the live focal so the field centre tracks where the game actually renders that
    // direction.
    middleX = width * 0.5f + gameFocal * d.dot(r) / z;
    middleY = height * 0.5f - gameFocal * d.dot(u) / z;
  }

  /** The view-frame coordinates (right, up, forward) of a tilt direction. */
  float[] seen(float dyaw, float dpitch) {
    Vector3f d = dir(dyaw / DEG, dpitch / DEG);
    return new float[]{d.dot(r), d.dot(u), d.dot(f)};
  }

  /** Turns view-frame coordinates from {@link #seen} back into yaw and pitch, in degrees. */
  float[] place(float[] seen) {
    Vector3f d = new Vector3f(r).mul(seen[0]).add(new Vector3f(u).mul(seen[1]))
        .add(new Vector3f(f).mul(seen[2]));
    // Expects a unit vector, which is what seen() returns, since r, u and f are orthonormal.
    // Otherwise asin can leave its domain.
    return new float[]{(float) Math.toDegrees(Math.atan2(d.x, d.z)),
        (float) Math.toDegrees(Math.asin(d.y))};
  }

  /** Unit direction for a layout position. */
  static Vector3f dir(float a, float b) {
    // Layout (0,0) gives (0,0,1). a turns around the vertical axis and b tilts up.
    double ya = Math.toRadians(a * DEG);
    double pi = Math.toRadians(b * DEG);
    return new Vector3f((float) (Math.sin(ya) * Math.cos(pi)), (float) (Math.sin(pi)),
        (float) (Math.cos(ya) * Math.cos(pi)));
  }

  /** The fixed-frame point for a layout position at the given radius. */
  static Vector3f onSphere(float a, float b, float radius) {
    // The sphere is centred on E0, not on the origin.
    return dir(a, b).mul(radius).add(E0);
  }

  /** A point's layout position in the fixed frame, inverse to {@link #onSphere}. */
  static float[] layout(Vector3f p) {
    // A point equal to E0 normalises a zero vector and yields NaN.
    Vector3f d = new Vector3f(p).sub(E0).normalize();
    return new float[]{(float) Math.toDegrees(Math.atan2(d.x, d.z)) / DEG,
        (float) Math.toDegrees(Math.asin(d.y)) / DEG};
  }

  /** Yaw and pitch, in degrees, aiming at a point with no tilt. */
  static float[] aim(Vector3f p) {
    return aim(p, 0f, 0f);
  }

  /** Yaw and pitch, in degrees, aiming at a point under the given tilt. */
  static float[] aim(Vector3f p, float dyaw, float dpitch) {
    float[] lay = layout(p);
    // Converts layout units to tangent offsets in the live view. This is unit / gameFocal, i.e.
    // tan DEG × tan(fov/2) / tan(FOV_Y/2).
    double k = Math.tan(Math.toRadians(DEG)) * Math.tan(Math.toRadians(gameFov() * 0.5))
        / Math.tan(Math.toRadians(FOV_Y * 0.5));
    // Negated so that turning by this offset brings the point to the screen centre.
    double x = -lay[0] * k;
    double y = -lay[1] * k;
    double q = Math.sqrt(x * x + y * y + 1);
    x /= q;
    y /= q;
    double z = 1 / q;
    Vector3f hang = WhiteSpaceView.dir(dyaw / DEG, dpitch / DEG);
    double r = Math.sqrt(y * y + z * z);
    double ph = Math.atan2(z, y);
    // The clamp keeps rounding from pushing acos outside [-1, 1].
    double c = Math.acos(Math.max(-1, Math.min(1, hang.y / r)));
    // Of the two pitch solutions, takes the one nearer zero.
    double pi = Math.abs(c - ph) < Math.abs(-c - ph) ? c - ph : -c - ph;
    double v = y * Math.sin(pi) + z * Math.cos(pi);
    double ya = Math.atan2(hang.x, hang.z) - Math.atan2(x, v);
    return new float[]{(float) Math.toDegrees(ya), (float) Math.toDegrees(pi)};
  }

  /** A flat UI plate placed on the sphere, optionally riding on a parent plate. */
  static final class Plate {
    final String id;
    final Vector3f centre;
    final int w;
    final int h;
    int kind;
    int index = -1;
    float alpha = 1f;
    float content = 1f;
    /** Separate x/y scale about the pivot. */
    float sx = 1f;
    float sy = 1f;
    float pivotX;
    float pivotY;
    /** Horizontal shake offset applied at the pivot. */
    float shake;
    boolean interactive;
    /** Circle, not square: hit-testing uses the inscribed circle. */
    boolean round;
    /** Caller-owned payload. */
    Object ref;
    /** Plate-local to gui matrix; null while the plate is not in view. */
    Matrix3x2f m;
    /** Sort distance. */
    float dist;
    /** Optional sort-only override; NaN uses the radius. */
    float sortDist = Float.NaN;
    Plate on;
    float onX;
    float onY;

    Plate(String id, Vector3f centre, int w, int h) {
      this.id = id;
      this.centre = centre;
      this.w = w;
      this.h = h;
      // Scale and shake default to acting about the plate centre.
      this.pivotX = w * 0.5f;
      this.pivotY = h * 0.5f;
    }

    /** Moves the centre toward the eye by {@code metres}. */
    Plate lift(float metres) {
      // Mutates the centre vector in place, so any other holder of the same Vector3f sees it move.
      // A negative distance pushes the plate away from the eye.
      Vector3f n = new Vector3f(centre).sub(E0).normalize();
      centre.sub(n.mul(metres));
      return this;
    }

    /** The fixed-frame point under this plate's pixel (x, y). */
    Vector3f point(float x, float y) {
      float[] at = WhiteSpaceView.layout(centre);
      float radius = centre.distance(E0);
      // Layout units per plate pixel, chosen to match the gui scale used in project(). At radius R
      // this is one layout unit per pixel.
      float s = R / radius;
      // Plate y grows downward while layout b grows upward.
      return WhiteSpaceView.onSphere(at[0] + (x - w * 0.5f) * s, at[1] - (y - h * 0.5f) * s,
          radius);
    }

    /** A gui point in plate-local pixels, or null when the matrix is missing or singular. */
    Vector2f local(float x, float y) {
      if (m == null) {
        return null;
      }
      float det = m.determinant();
      // A zero sx or sy makes the matrix singular, so such a plate is never hit.
      if (Math.abs(det) < 1e-6f) {
        return null;
      }
      Matrix3x2f inv = new Matrix3x2f(m).invert();
      return inv.transformPosition(x, y, new Vector2f());
    }

    /** Whether a plate-local point lies inside the plate. */
    boolean contains(Vector2f p) {
      if (p == null) {
        return false;
      }
      if (round) {
        // Uses the circle inscribed in the shorter side.
        return p.distance(w * 0.5f, h * 0.5f) <= Math.min(w, h) * 0.5f;
      }
      return p.x >= 0 && p.y >= 0 && p.x <= w && p.y <= h;
    }
  }

  /**
   * Computes a plate's gui matrix from its place on the sphere, applying its scale and
   * shake about the pivot. A plate riding on a parent takes the parent's matrix, offset by
   * (onX, onY).
   */
  void project(Plate p) {
    float radius = p.centre.distance(E0);
    // Set before the ahead check, so plates still get a sort distance when not drawn.
    p.dist = Float.isNaN(p.sortDist) ? radius : p.sortDist;
    if (!ahead) {
      p.m = null;
      return;
    }
    float[] at = layout(p.centre);
    float x = middleX + at[0] * unit;
    float y = middleY - at[1] * unit;
    // Gui px per plate pixel. At radius R this equals unit; nearer plates draw larger.
    float s = unit * R / radius;
    Matrix3x2f m =
        new Matrix3x2f(s, 0f, 0f, s, x - s * p.w * 0.5f, y - s * p.h * 0.5f);
    if (p.sx != 1f || p.sy != 1f || p.shake != 0f) {
      // The result maps q to pivot + shake + scale × (q − pivot). Shake is in plate pixels and is
      // not scaled by sx or sy.
      m.translate(p.pivotX + p.shake, p.pivotY).scale(p.sx, p.sy)
          .translate(-p.pivotX, -p.pivotY);
    }
    if (p.on != null && p.on.m != null) {
      // Replaces the plate's own sphere placement and its shake. It uses the parent's matrix only
      // if the parent already has one, so the parent should be projected first.
      m = new Matrix3x2f(p.on.m).translate(p.onX, p.onY);
      if (p.sx != 1f || p.sy != 1f) {
        m.translate(p.pivotX, p.pivotY).scale(p.sx, p.sy).translate(-p.pivotX, -p.pivotY);
      }
    }
    p.m = m;
  }
}
