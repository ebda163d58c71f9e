/**
 * Holds a rectangle with kind and group bytes plus display and input state. create builds a kind-0
 * region from its bounds, contains hit-tests a point, and commitState copies pending state into
 * the current fields under one lock that every region shares.
 */
public class HitRegion {

	public byte kind;
	public byte group;
	public int x, y, width, height;
	public boolean visible;
	public boolean enabled;
	boolean[] flags;
	boolean dirty;
	boolean[] stateFlags;
	int frameCount;
	short delay;
	long lastTime;

	private static final Object lock = new Object();

	boolean changed;
	StatusFlags owner;
	byte pendingState;
	boolean pendingHeld;
	boolean pendingActive;
	byte state;
	boolean held;
	boolean active;

	public HitRegion(byte kind, byte group) {
		this.kind = kind;
		this.group = group;
		this.visible = true;
		this.lastTime = MainCanvas.currentTimeMillis();
	}

	public static HitRegion create(byte group, int x, int y, int width, int height) {
		HitRegion region = new HitRegion((byte)0, group);
		region.x = x;
		region.y = y;
		region.width = width;
		region.height = height;
		return region;
	}

	public boolean contains(int px, int py) {
		// The left and top edges are inside and the right and bottom edges are not: x 10 with
		// width 5 covers 10 through 14.
		return px >= x && px < x + width && py >= y && py < y + height;
	}

	void commitState() {
		synchronized(lock) {
			state = pendingState;
			held = pendingHeld;
			active = pendingActive;
			// pendingHeld is not reset, so held keeps its value on later commits until it is set
			// again.
			pendingState = 0;
			pendingActive = false;
		}
	}

}
