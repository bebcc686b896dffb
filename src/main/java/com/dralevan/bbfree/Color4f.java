/*
 * Holds one RGBA colour as four public floats that callers read and overwrite directly; set copies
 * all four components from another colour, and the no-argument constructor gives opaque white.
 */
package com.dralevan.bbfree;

/**
 * An RGBA colour with float components in 0..1, as glColor4f takes them.
 */
public class Color4f {
	public static final Color4f white = new Color4f(1.0f, 1.0f, 1.0f, 1.0f);
	public static final Color4f gray = new Color4f(0.5f, 0.5f, 0.5f, 1.0f);

	public float red;
	public float green;
	public float blue;
	public float alpha;

	public Color4f() {
		this(1.0f, 1.0f, 1.0f, 1.0f);
	}

	public Color4f(float r, float g, float b, float a) {
		red = r;
		green = g;
		blue = b;
		alpha = a;
	}

	public void set(Color4f color) {
		red = color.red;
		green = color.green;
		blue = color.blue;
		alpha = color.alpha;
	}
}
