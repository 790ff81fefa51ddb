package valrarix._engine20;

/**
 * Plays a run of mesh frames in a loop at a frame rate: the current frame, the next one and how
 * far it has blended toward it.
 */
public class AnimPlayer {
	/**
	 * Frame numbers are inclusive at both ends.
	 */
	private final int firstFrame;
	private final int lastFrame;
	private final float framesPerSecond;
	private float time = 0.0f;

	public AnimPlayer(int firstFrame, int lastFrame, float framesPerSecond) {
		this.firstFrame = firstFrame;
		this.lastFrame = lastFrame;
		this.framesPerSecond = framesPerSecond;
	}

	/**
	 * Advances the animation by timeDelta seconds, wrapping after the last frame.
	 */
	public void update(float timeDelta) {
		// time stays in 0 up to the frame count, counted from firstFrame. For frames 3..6 at 10
		// fps, 0.5 s from 3.2 gives 8.2 % 4 = 0.2.
		time = (time + timeDelta * framesPerSecond) % (lastFrame - firstFrame + 1);
	}

	public int getCurrentFrame() {
		return firstFrame + (int)time;
	}

	public int getBlendFrame() {
		final int next = getCurrentFrame() + 1;
		// The last frame blends back into the first, so the loop has no seam.
		return (next > lastFrame) ? firstFrame : next;
	}

	public float getBlendFrameAmount() {
		return time - (int)time;
	}
}
