/**
 * A race line of path points in world units. A loop (pathType 0) closes from the last point to the
 * first and has its start and finish line at finishIndex; a sprint (pathType 1) starts at point 1
 * and finishes at finishIndex.
 */
public final class TrackPath {
	public short[][] points;
	public int pathType;
	public int finishIndex;
	public int laps = 1;

	/**
	 * Distance along the path from point 0 to each point.
	 */
	public float[] starts;

	/**
	 * Length of the segment from each point to the next.
	 */
	public float[] lengths;

	/**
	 * HUD heading of each segment: 180 minus its angle from the x axis.
	 */
	public float[] headings;

	/**
	 * How far the path turns at each point, 0..180 degrees.
	 */
	public float[] turns;

	/**
	 * A loop's lap length, or the distance to a sprint's last point.
	 */
	public float length;

	public TrackPath(int pathType, int finishIndex, int laps, short[][] points) {
		this.pathType = pathType;
		this.finishIndex = finishIndex;
		this.laps = laps;
		this.points = points;
		int n = points.length;
		starts = new float[n];
		lengths = new float[n];
		headings = new float[n];
		turns = new float[n];
		for (int i = 0; i < n; i++) {
			short[] a = points[i];
			short[] b = points[(i + 1) % n];
			float dx = b[0] - a[0];
			float dy = b[1] - a[1];
			lengths[i] = (float) Math.sqrt(dx * dx + dy * dy);
			headings[i] = 180.0f - MathUtil.atan2(dy, dx);
			starts[i] = length;
			if (pathType == 0 || i < n - 1) {
				length += lengths[i];
			}
		}
		if (pathType == 1) {
			// A sprint's last segment leads nowhere.
			lengths[n - 1] = 0;
			headings[n - 1] = headings[n - 2];
		}
		for (int i = 0; i < n; i++) {
			float turn = headings[i] - headings[MathUtil.wrapIndex(i - 1, n)];
			turn = Math.abs(turn - 360.0f * (int) Math.floor((turn + 180.0f) / 360.0f));
			turns[i] = (pathType == 1 && i == 0) ? 0 : turn;
		}
	}

	/**
	 * Distance from point 0 to the start line.
	 */
	public float startLine() {
		return pathType == 0 ? starts[finishIndex] : starts[1];
	}

	/**
	 * Distance from the start line to the finish: all laps of a loop, or start to finishIndex.
	 */
	public float raceLength() {
		return pathType == 0 ? laps * length : starts[finishIndex] - starts[1];
	}

	/**
	 * Highest speed that passes point i without damage: (20 + 1200 / turn) * grip, no limit on
	 * straight points. Example: a 30 degree turn with grip 1 gives 60.
	 */
	public float safeSpeed(int i, float grip) {
		if (turns[i] < 1.0f) {
			return 1000.0f;
		}
		return (20.0f + 1200.0f / turns[i]) * grip;
	}
}
