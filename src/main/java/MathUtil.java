/**
 * Float helpers for the race and the HUD. Angles are in degrees.
 */
public final class MathUtil {
	public static float[] normalA = new float[2];
	public static float[] normalB = new float[2];
	public static float[] tempVector = new float[3];

	public static float sin(float deg) {
		return (float) Math.sin(Math.toRadians(deg));
	}

	public static float cos(float deg) {
		return (float) Math.cos(Math.toRadians(deg));
	}

	/**
	 * Angle of (x, y) from the x axis, -180..180. CLDC has no atan2; this approximation is within
	 * 0.3 degrees. Example: (1, 1) gives 45.
	 */
	public static float atan2(float y, float x) {
		float ax = Math.abs(x);
		float ay = Math.abs(y);
		if (ax == 0 && ay == 0) {
			return 0;
		}
		float t = ax > ay ? ay / ax : ax / ay;
		float deg = t * (45.0f + 15.66f * (1.0f - t));
		if (ay > ax) {
			deg = 90.0f - deg;
		}
		if (x < 0) {
			deg = 180.0f - deg;
		}
		return y < 0 ? -deg : deg;
	}

	/**
	 * i mod n in 0..n-1, also for negative i. Example: -1 with 16 gives 15.
	 */
	public static int wrapIndex(int i, int n) {
		i %= n;
		return i < 0 ? i + n : i;
	}

	/**
	 * Scales the 2D vector in place to length 1; a zero vector stays zero.
	 */
	public static void normalize(float[] v) {
		float len = (float) Math.sqrt(v[0] * v[0] + v[1] * v[1]);
		if (len > 0) {
			v[0] /= len;
			v[1] /= len;
		}
	}

	public static float clamp(float v, float min, float max) {
		return v < min ? min : (v > max ? max : v);
	}
}
