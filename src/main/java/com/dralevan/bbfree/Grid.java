/*
 * Stores a vertsAcross by vertsDown mesh of vertices and draws it with OpenGL ES 1.x as indexed
 * triangles. Positions, texture coordinates and colours go into direct native-order buffers,
 * either as floats or as 16.16 fixed-point ints, chosen once in the constructor; the index buffer
 * is filled once and then not changed. Callers fill vertices with set; beginDrawing sets the
 * client array state that draw relies on, and endDrawing turns it off. generateHardwareBuffers
 * uploads the data into GL11 buffer objects, after which set no longer changes what draw shows,
 * until invalidateHardwareBuffers or releaseHardwareBuffers returns draw to the client buffers.
 */
package com.dralevan.bbfree;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * A grid of vertices, each with a position, a texture coordinate and a colour, drawn as indexed
 * triangles (two per cell). The data lives in client buffers, or in GL11 buffer objects once
 * generateHardwareBuffers has run.
 */
public class Grid extends BaseEntity {
	/**
	 * 1.0 in 16.16 fixed point; put multiplies by this, so 0.5f is stored as 0x8000 (32768).
	 */
	private static final int FIXED_ONE = 0x10000;

	private final int mVertsAcross;
	private final int mVertsDown;
	private final boolean mUseFixedPoint;
	/**
	 * Passed to every pointer call so that GL reads the buffers in the format allocateCoordinates
	 * chose.
	 */
	private final int mCoordinateType;

	private final Buffer mVertexBuffer;
	private final Buffer mTexCoordBuffer;
	private final Buffer mColorBuffer;
	private final CharBuffer mIndexBuffer;
	private final int mIndexCount;

	private boolean mUseHardwareBuffers = false;
	/**
	 * Buffer object names in the order vertex, texture coordinate, colour, index; all zero while
	 * no buffer objects are in use.
	 */
	private final int[] mBufferIds = new int[4];

	public Grid(int vertsAcross, int vertsDown, boolean useFixedPoint) {
		mVertsAcross = vertsAcross;
		mVertsDown = vertsDown;
		mUseFixedPoint = useFixedPoint;
		mCoordinateType = useFixedPoint ? GL10.GL_FIXED : GL10.GL_FLOAT;

		// Each vertex takes 3 position, 2 texture and 4 colour components.
		final int vertexCount = vertsAcross * vertsDown;
		mVertexBuffer = allocateCoordinates(vertexCount * 3);
		mTexCoordBuffer = allocateCoordinates(vertexCount * 2);
		mColorBuffer = allocateCoordinates(vertexCount * 4);

		// Two triangles of three indices per cell, so a 3 by 2 grid has 2 cells and 12 indices.
		// Indices are 16-bit chars drawn as GL_UNSIGNED_SHORT, so the grid must have at most 65536
		// vertices, because the char cast keeps only the low 16 bits.
		mIndexCount = (vertsAcross - 1) * (vertsDown - 1) * 6;
		mIndexBuffer = ByteBuffer.allocateDirect(mIndexCount * 2).order(ByteOrder.nativeOrder())
				.asCharBuffer();
		for (int j = 0; j < vertsDown - 1; j++) {
			for (int i = 0; i < vertsAcross - 1; i++) {
				// For cell (i, j): b is a's right neighbour, c is a's vertex in the next row and d
				// is c's right neighbour. With 3 across, cell (1, 0) gives a=1, b=2, c=4, d=5 and
				// the triangles (1,2,4) and (2,5,4).
				final char a = (char) (j * vertsAcross + i);
				final char b = (char) (a + 1);
				final char c = (char) (a + vertsAcross);
				final char d = (char) (c + 1);
				mIndexBuffer.put(a).put(b).put(c).put(b).put(d).put(c);
			}
		}
		// Rewinds after the relative puts so that glDrawElements and glBufferData read from the
		// first index.
		mIndexBuffer.position(0);
	}

	/**
	 * count is in components; each one takes 4 bytes, as either a float or an int.
	 */
	private Buffer allocateCoordinates(int count) {
		ByteBuffer bytes = ByteBuffer.allocateDirect(count * 4).order(ByteOrder.nativeOrder());
		return mUseFixedPoint ? bytes.asIntBuffer() : bytes.asFloatBuffer();
	}

	private void put(Buffer buffer, int index, float value) {
		// Absolute puts leave the buffer position at 0, which the pointer calls rely on. The int
		// cast truncates towards zero, so 0.3f gives 19660.
		if (mUseFixedPoint) {
			((IntBuffer) buffer).put(index, (int) (value * FIXED_ONE));
		} else {
			((FloatBuffer) buffer).put(index, value);
		}
	}

	/**
	 * A null colour leaves the vertex colour as it was.
	 */
	public void set(int i, int j, float x, float y, float z, float u, float v, Color4f color) {
		// Vertices are stored row by row. i must be below vertsAcross, since a larger i writes
		// into a vertex of the next row without an error.
		final int vertex = j * mVertsAcross + i;
		put(mVertexBuffer, vertex * 3, x);
		put(mVertexBuffer, vertex * 3 + 1, y);
		put(mVertexBuffer, vertex * 3 + 2, z);
		put(mTexCoordBuffer, vertex * 2, u);
		put(mTexCoordBuffer, vertex * 2 + 1, v);
		if (color != null) {
			put(mColorBuffer, vertex * 4, color.red);
			put(mColorBuffer, vertex * 4 + 1, color.green);
			put(mColorBuffer, vertex * 4 + 2, color.blue);
			put(mColorBuffer, vertex * 4 + 3, color.alpha);
		}
	}

	/**
	 * Static so several grids can share one begin/end pair. The texture and colour arrays are
	 * switched explicitly in both cases, so state left by earlier drawing does not carry over; the
	 * flags should match the ones passed to draw.
	 */
	public static void beginDrawing(GL10 gl, boolean useTexture, boolean useColor) {
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		if (useTexture) {
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glEnable(GL10.GL_TEXTURE_2D);
		} else {
			gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glDisable(GL10.GL_TEXTURE_2D);
		}
		if (useColor) {
			gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		} else {
			gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		}
	}

	/**
	 * Turns off all three arrays, including any that beginDrawing left off; GL_TEXTURE_2D stays as
	 * beginDrawing set it.
	 */
	public static void endDrawing(GL10 gl) {
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
	}

	public void draw(GL10 gl, boolean useTexture, boolean useColor) {
		// Client-array path: the pointers go straight to the direct buffers, which must stay at
		// position 0.
		if (!mUseHardwareBuffers) {
			gl.glVertexPointer(3, mCoordinateType, 0, mVertexBuffer);
			if (useTexture) {
				gl.glTexCoordPointer(2, mCoordinateType, 0, mTexCoordBuffer);
			}
			if (useColor) {
				gl.glColorPointer(4, mCoordinateType, 0, mColorBuffer);
			}
			gl.glDrawElements(GL10.GL_TRIANGLES, mIndexCount, GL10.GL_UNSIGNED_SHORT, mIndexBuffer);
		} else {
			// Buffer-object path: each pointer call takes offset 0 into whatever buffer is bound
			// at that moment, so every bind must come before its pointer call.
			GL11 gl11 = (GL11) gl;
			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, mBufferIds[0]);
			gl11.glVertexPointer(3, mCoordinateType, 0, 0);
			if (useTexture) {
				gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, mBufferIds[1]);
				gl11.glTexCoordPointer(2, mCoordinateType, 0, 0);
			}
			if (useColor) {
				gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, mBufferIds[2]);
				gl11.glColorPointer(4, mCoordinateType, 0, 0);
			}
			gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, mBufferIds[3]);
			gl11.glDrawElements(GL11.GL_TRIANGLES, mIndexCount, GL11.GL_UNSIGNED_SHORT, 0);
			// Unbinding afterwards keeps later client-array draws from having their pointers read
			// as offsets into these buffer objects.
			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
			gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
		}
	}

	/**
	 * Copies the grid into GL11 buffer objects; a GL without GL11 keeps the client buffers.
	 */
	public void generateHardwareBuffers(GL10 gl) {
		// Runs only once while buffers are in use; a repeated call does nothing.
		if (!mUseHardwareBuffers && gl instanceof GL11) {
			GL11 gl11 = (GL11) gl;
			gl11.glGenBuffers(4, mBufferIds, 0);
			final Buffer[] data = {mVertexBuffer, mTexCoordBuffer, mColorBuffer};
			for (int k = 0; k < data.length; k++) {
				gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, mBufferIds[k]);
				// Size in bytes is the component count times 4, matching the float or int that
				// each coordinate takes.
				gl11.glBufferData(GL11.GL_ARRAY_BUFFER, data[k].capacity() * 4, data[k],
						GL11.GL_STATIC_DRAW);
			}
			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
			gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, mBufferIds[3]);
			// Each index is a 2-byte char.
			gl11.glBufferData(GL11.GL_ELEMENT_ARRAY_BUFFER, mIndexCount * 2, mIndexBuffer,
					GL11.GL_STATIC_DRAW);
			gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
			// Set last, so draw switches paths only after all four buffers hold data.
			mUseHardwareBuffers = true;
		}
	}

	/**
	 * Forgets the buffer objects without deleting them, as after the GL context was lost.
	 */
	public void invalidateHardwareBuffers() {
		mUseHardwareBuffers = false;
		// With the flag cleared, draw uses the client buffers again and a later
		// generateHardwareBuffers uploads anew.
		Arrays.fill(mBufferIds, 0);
	}

	public void releaseHardwareBuffers(GL10 gl) {
		if (mUseHardwareBuffers) {
			((GL11) gl).glDeleteBuffers(4, mBufferIds, 0);
			invalidateHardwareBuffers();
		}
	}
}
