import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.World;

/**
 * A car: its 3D model in the garage or the race world, and its place in a race.
 */
public final class TrackData {
	/**
	 * Player 1's finish time in two-player mode, the time the rival car drives to.
	 */
	public static int recordTime = 0;

	public Node root;
	public int tuning;

	public TrackPath path;
	public int segment;
	public int lastSegment;
	public int lap;
	public boolean lapCompleted;

	/**
	 * Distance covered since the grid, in world units.
	 */
	public float progress;

	/**
	 * Distance from the start line; negative on the grid.
	 */
	public float distance;

	public float speed;
	public float topSpeed;
	public float grip = 1.0f;
	public int finishTime = -1;
	public int health = 3;
	public boolean showCash;
	public float[] maxSpeeds;
	public float heading;
	private float[] position = new float[2];

	/**
	 * Takes the first node of model resource modelId as the root; root stays null when the
	 * resource is missing.
	 */
	public void load(int modelId, int variant, boolean flag) {
		Object3D[] objects = SpriteRenderer.loadResource(modelId);
		root = null;
		for (int i = 0; i < objects.length && root == null; i++) {
			if (objects[i] instanceof Node) {
				root = (Node) objects[i];
			}
		}
	}

	public void attach(float[] origin, float angle, World world) {
		if (root == null) {
			return;
		}
		root.setTranslation(origin[0], origin[1], origin[2]);
		root.setOrientation(angle, 0.0f, 0.0f, 1.0f);
		world.addChild(root);
	}

	public void setTuning(int level) {
		tuning = level;
	}

	public void setHighlighted(boolean on) {
		if (root != null) {
			root.setRenderingEnable(on);
		}
	}

	public void setRotation(float angle) {
		if (root != null) {
			root.setOrientation(angle, 0.0f, 0.0f, 1.0f);
		}
	}

	public float[] getPosition() {
		return position;
	}

	/**
	 * Puts the car on its path at distance from the start line, step further than before.
	 * Updates segment, lap and heading, and moves the model along.
	 */
	public void advance(float step) {
		distance += step;
		progress += step;
		int n = path.points.length;
		float s = path.startLine() + distance;
		if (path.pathType == 0) {
			s -= path.length * (float) Math.floor(s / path.length);
			lap = distance < 0 ? 0 : (int) (distance / path.length);
			lapCompleted = lap >= 1;
		} else {
			s = MathUtil.clamp(s, 0, path.starts[n - 1]);
		}
		int i = 0;
		while (i < n - 1 && path.starts[i + 1] <= s) {
			i++;
		}
		lastSegment = segment;
		segment = i;
		heading = path.headings[i];
		short[] a = path.points[i];
		short[] b = path.points[(i + 1) % n];
		float t = path.lengths[i] > 0 ? (s - path.starts[i]) / path.lengths[i] : 0;
		position[0] = a[0] + (b[0] - a[0]) * t;
		position[1] = a[1] + (b[1] - a[1]) * t;
		if (root != null) {
			root.setTranslation(position[0], position[1], 0.0f);
			root.setOrientation(180.0f - heading, 0.0f, 0.0f, 1.0f);
		}
	}
}
