package valrarix._engine20;

import javax.microedition.khronos.opengles.GL;

/** A wrapper for OpenGL objects. */
interface GLWrapper {
	/** Wrap GL object. Return replacement GL object. */
	GL wrap(GL r);
}
