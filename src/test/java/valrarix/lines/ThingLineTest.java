package valrarix.lines;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class ThingLineTest
{
	@Test
	public void touchIsMeasuredInTheCameraSpaceOfTheCurrentOffset()
	{
		// A quarter of the way across the home screens the graphs give a depth offset of 4.25 and
		// a divisor of 7, so a line at depth 4.95 sits at 0.1 on the screen.
		final ThingLine line = new ThingLine("line1", 0.0f, 0.0f, 4.95f, 5, true, false);
		// Each channel comes out as this base times 1.15, so 0.5 gives 0.575 and 0.125 gives
		// 0.14375; alpha is not compared.
		line.baseColor.set(0.5f, 0.25f, 0.125f, 1.0f);
		line.checkTouch(0.25f, 0.0f, 0.1f);
		line.update(0.0f);

		// A touch right on the line adds the whole glow step of 0.15.
		assertArrayEquals(new float[] { 0.575f, 0.2875f, 0.14375f },
			new float[] { line.color.x, line.color.y, line.color.z }, 1e-4f);
	}
}
