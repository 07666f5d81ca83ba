package cyou.rimuru.rimulib.mc1201.client.magic;

import org.joml.Matrix3x2f;
import org.joml.Vector2f;
import org.joml.Vector3f;

/// One 3D projection in whose coordinates every plate's flat pixels become a sheet on a
/// spherical shell around the view.
final class WhiteSpaceView {

	// projection constants — DEG is the angle one plate pixel spans, K its size on the shell
	static final float FOV_Y = 70;
	static final float NECK = 0.12f;
	static final float R = 1.88f;
	static final float DEG = 0.17f;
	/**
	 * With R 1.88 and DEG 0.17, K is about 1.88 × tan(0.17°) ≈ 0.00558 metres per texel.
	 */
	static final float K = (float) (R * Math.tan(Math.toRadians(DEG)));
	static final float NEAR = 0.25f;

	// 0 is the screen's own ortho, 1 the pure sphere projection
	static final float PERSPECTIVE = 0.35f;

	/**
	 * The sphere's centre sits NECK ahead of the origin on +z; the eye sits NECK along the view
	 * direction, so turning swings the eye as a head would.
	 */
	static final Vector3f E0 = new Vector3f(0, 0, NECK);

	final float width, height;
	final float focal;

	final Vector3f f = new Vector3f(), r = new Vector3f(), u = new Vector3f();
	final Vector3f eye = new Vector3f();

	WhiteSpaceView(float yaw, float pitch, float width, float height) {
		this.width = width;
		this.height = height;
		// Focal length in pixels for a vertical field of view of FOV_Y; a height of 720 gives
		// about 514.
		this.focal = (float) (height * 0.5 / Math.tan(Math.toRadians(FOV_Y * 0.5)));

		double psi = Math.toRadians(yaw), theta = Math.toRadians(pitch);
		float sp = (float) Math.sin(psi), cp = (float) Math.cos(psi);
		float st = (float) Math.sin(theta), ct = (float) Math.cos(theta);
		// Forward, right and up form an orthonormal basis for yaw psi and pitch theta; a positive
		// pitch looks down, since forward's y is −sin theta.
		f.set(sp * ct, -st, cp * ct);
		r.set(cp, 0, -sp);
		u.set(sp * st, ct, cp * st);
		eye.set(f).mul(NECK);
	}

	/// the unit direction behind a plate pixel at `x`,`y`, each pixel spanning [#DEG] degrees
	static Vector3f dir(float x, float y) {
		double a = Math.toRadians(x * DEG), b = Math.toRadians(y * DEG);
		return new Vector3f((float) (Math.sin(a) * Math.cos(b)), (float) Math.sin(b), (float) (Math.cos(a) * Math.cos(b)));
	}

	/// a point at `dist` from [#E0] along a pixel's direction
	static Vector3f onSphere(float x, float y, float dist) {
		return dir(x, y).mul(dist).add(E0.x, E0.y, E0.z);
	}

	/// One tracked surface: a flat sheet placed on the shell, projected to the screen and
	/// hit-tested through its own map.
	static final class Plate {
		final String id;
		/// the surface's centre
		final Vector3f centre;
		/// the sheet's across and across-up directions, each texel scaled by [#K]
		final Vector3f a = new Vector3f(), b = new Vector3f();
		/// sheet size, in its own texels
		final int w, h;
		int kind;
		int index = -1;
		float alpha = 1, content = 1, sx = 1, sy = 1, pivotX, pivotY, shake;
		boolean interactive;
		/// how much of the projection bows in: 1 is the pure sphere, 0 the screen's own ortho
		float perspective = PERSPECTIVE;
		/// hit-tested as the inscribed circle rather than the rectangle
		boolean round;

		Object ref;

		/// the sheet's local→screen map — `null` when it was not projected
		Matrix3x2f m;

		/// depth along the view direction, as last projected
		float depth;

		/// distance from [#E0], or [#sortDist] when that is set
		float dist;

		/// an override for [#dist]; `NaN` when unset
		float sortDist = Float.NaN;

		/// the plate this sheet rides, offset by `onX`,`onY` in its local space
		Plate on;
		float onX, onY;

		Plate(String id, Vector3f centre, int w, int h) {
			this.id = id;
			this.centre = centre;
			this.w = w;
			this.h = h;
			this.pivotX = w * 0.5f;
			this.pivotY = h * 0.5f;
			Vector3f n = new Vector3f(centre).sub(E0).normalize();
			// across never tilts (zero roll); across-up follows from the normal
			a.set(n.z, 0, -n.x).normalize();
			a.cross(n, b);
		}

		/// move the surface towards [#E0] along its normal by `metres`
		Plate lift(float metres) {
			Vector3f n = new Vector3f(centre).sub(E0).normalize();
			// n is mutated in place, which is harmless because it is a fresh copy.
			centre.sub(n.mul(metres));
			return this;
		}

		/// where a texel of the flat sheet lands in space
		Vector3f point(float x, float y) {
			return new Vector3f(centre).add(new Vector3f(a).mul((x - w * 0.5f) * K))
				.add(new Vector3f(b).mul((y - h * 0.5f) * K));
		}

		/// texel from screen, through the inverse of [#m]; `null` without a usable map
		Vector2f local(float x, float y) {
			// A near-singular map (determinant under 1e-6) cannot be inverted reliably, so
			// hit-testing reports no texel.
			if (m == null || Math.abs(m.determinant()) < 1e-6f) {
				return null;
			}
			return new Matrix3x2f(m).invert().transformPosition(x, y, new Vector2f());
		}

		boolean contains(Vector2f p) {
			if (p == null) {
				return false;
			}
			if (round) {
				return p.distance(w * 0.5f, h * 0.5f) <= Math.min(w, h) * 0.5f;
			}
			return p.x >= 0 && p.y >= 0 && p.x <= w && p.y <= h;
		}
	}

	/// Project one plate into [Plate#m] — false when it is behind the near plane or too far
	/// off-axis. The map is the projection's Jacobian at the plate's centre, with its rotation
	/// split off and blended towards a flat scale by the plate's perspective.
	boolean project(Plate p) {
		Vector3f d = new Vector3f(p.centre).sub(eye);
		p.dist = Float.isNaN(p.sortDist) ? p.centre.distance(E0) : p.sortDist;

		float x0 = d.dot(r), y0 = d.dot(u), z0 = d.dot(f);
		p.depth = z0;
		// Besides the near plane, anything more than six times its depth off-axis, about 80.5° off
		// the view, is culled to keep the map from blowing up.
		if (z0 < NEAR || Math.abs(x0) > z0 * 6 || Math.abs(y0) > z0 * 6) {
			p.m = null;
			return false;
		}

		float sx0 = width * 0.5f + focal * x0 / z0;
		float sy0 = height * 0.5f - focal * y0 / z0;

		// the projection's Jacobian at the centre, in screen pixels
		float j00 = jx(p.a, x0, z0);
		float j01 = jy(p.a, y0, z0);
		float j10 = jx(p.b, x0, z0);
		float j11 = jy(p.b, y0, z0);

		// split off the Jacobian's rotation, so only its stretch is blended
		float turn = (float) Math.atan2(j01 - j10, j00 + j11);
		float cos = (float)Math.cos(turn), sin = (float)Math.sin(turn);
		float s00 = cos * j00 + sin * j01, s01 = -sin * j00 + cos * j01;
		float s10 = cos * j10 + sin * j11, s11 = -sin * j10 + cos * j11;

		// The flat scale is the focal length over the distance from the eye, so at perspective 0
		// the sheet is a rotated uniform scale with no foreshortening.
		float flat = (focal / d.length()) * (1 - p.perspective);
		s00 = flat + p.perspective * s00; s01 *= p.perspective;
		s10 *= p.perspective; s11 = flat + p.perspective * s11;

		float m00 = K * (cos * s00 - sin * s01), m01 = K * (sin * s00 + cos * s01);
		float m10 = K * (cos * s10 - sin * s11), m11 = K * (sin * s10 + cos * s11);
		// Chosen so the sheet's centre texel (w/2, h/2) lands on the projected centre sx0, sy0.
		float m20 = sx0 - m00 * p.w * 0.5f - m10 * p.h * 0.5f;
		float m21 = sy0 - m01 * p.w * 0.5f - m11 * p.h * 0.5f;
		Matrix3x2f m = new Matrix3x2f(m00, m01, m10, m11, m20, m21);
		if (p.sx != 1 || p.sy != 1 || p.shake != 0) {
			m.translate(p.pivotX + p.shake, p.pivotY).scale(p.sx, p.sy).translate(-p.pivotX, -p.pivotY);
		}
		// A riding plate ignores its own projection and shake and uses its host's map. The host
		// must be projected first in the same frame, or the map is stale or missing.
		if (p.on != null && p.on.m != null) {
			// a riding plate takes its host's current map instead
			m = new Matrix3x2f(p.on.m).translate(p.onX, p.onY);
			if (p.sx != 1 || p.sy != 1) {
				m.translate(p.pivotX, p.pivotY).scale(p.sx, p.sy).translate(-p.pivotX, -p.pivotY);
			}
		}
		p.m = m;
		return true;
	}

	private float jx(Vector3f v, float x0, float z0) {
		// The derivative of focal·x/z along v: (vr·z − x·vf)/z².
		return focal * (v.dot(r) * z0 - x0 * v.dot(f)) / (z0 * z0);
	}

	private float jy(Vector3f v, float y0, float z0) {
		return -focal * (v.dot(u) * z0 - y0 * v.dot(f)) / (z0 * z0);
	}

	/// The yaw/pitch, in degrees, whose view looks at `target` — refined over six fixpoint
	/// rounds, since the eye itself moves with the angles.
	static float[] aim(Vector3f target) {
		double psi = Math.atan2(target.x - E0.x, target.z), theta = 0;
		for (int i = 0; i < 6; i++) {
			// The eye depends on the angles being solved for, so each round recomputes the eye
			// from the last estimate and re-aims at the target from there.
			Vector3f eye = new Vector3f((float)(Math.sin(psi) * Math.cos(theta)), (float)-Math.sin(theta), (float)(Math.cos(psi) * Math.cos(theta))).mul(NECK);
			Vector3f d = new Vector3f(target).sub(eye);
			psi = Math.atan2(d.x, d.z);
			theta = -Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z));
		}
		return new float[] {(float) Math.toDegrees(psi), (float) Math.toDegrees(theta)};
	}
}
