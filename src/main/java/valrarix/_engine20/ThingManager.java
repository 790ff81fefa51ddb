package valrarix._engine20;

import java.util.ArrayList;

/**
 * The things of a scene, updated and drawn in the order they were added. A preference change
 * rebuilds the scene on the main thread while the render thread draws it, so every call holds the
 * manager.
 */
public class ThingManager {
	/**
	 * Every method holds the manager, so the main thread's rebuild and the render thread's drawing
	 * never see the list half-changed.
	 */
	private final ArrayList<Thing> things = new ArrayList<Thing>();

	public synchronized void add(Thing thing) {
		things.add(thing);
	}

	public synchronized void clear() {
		things.clear();
	}

	public synchronized int count() {
		return things.size();
	}

	public synchronized void update(float timeDelta) {
		// A thing that adds or clears here changes the list mid-loop, and ArrayList's iterator
		// then throws.
		for (Thing thing : things)
			thing.update(timeDelta);
	}

	public synchronized void render(RenderManager rm) {
		for (Thing thing : things)
			thing.render(rm);
	}

	/**
	 * Fills dest with the things whose targetName is name, and puts a null after the last one
	 * when there is room.
	 */
	public synchronized void getByTargetname(Thing[] dest, String name) {
		int n = 0;
		// Matches past dest.length are dropped.
		for (int i = 0; i < things.size() && n < dest.length; ++i) {
			final Thing thing = things.get(i);
			if (name.equals(thing.targetName))
				dest[n++] = thing;
		}
		// A full array gets no null, so readers must also stop at dest.length.
		if (n < dest.length)
			dest[n] = null;
	}
}
