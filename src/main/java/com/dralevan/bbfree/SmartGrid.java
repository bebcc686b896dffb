package com.dralevan.bbfree;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Buffer creation is deferred to draw, where a GL context is at hand.
 */
public class SmartGrid extends Grid {
	boolean mNeedLoadHardwareBuffers = false;	// true если нужен вызов loadHardwareBuffers перед draw
	boolean mUseHardwareBuffers = false;	// true если данные для рисования подготовлены
	GL10 mGl = null;	// для finalize это нужно

	public SmartGrid(int vertsAcross, int vertsDown, boolean useFixedPoint) {
		super(vertsAcross, vertsDown, useFixedPoint);
	}

	@Override
	public void draw(GL10 gl, boolean useTexture, boolean useColor) {
		if(mNeedLoadHardwareBuffers) {
			// Old buffer handles are invalidated before new ones are generated.
			if(mUseHardwareBuffers) {
				// нужно инвалидировать данные о hardware буферах
				realInvalidateHardwareBuffers();
			}
			if(sEntityRegistry.useVBO) {
				realGenerateHardwareBuffers(gl);
				mUseHardwareBuffers = true;
			} else {
				// Here true means ready to draw, not that VBOs exist.
				mUseHardwareBuffers = true; // можем рисовать, но без буферов
			}
			mNeedLoadHardwareBuffers = false;
		}
		// Requires the context to implement GL11, otherwise a ClassCastException is thrown.
		GL11 gl11 = (GL11)gl;
		boolean disableTexture = false;
		// Texturing is switched off only for this draw and then re-enabled unconditionally.
		if(useTexture == false) {
			gl.glDisable(GL10.GL_TEXTURE_2D);
			disableTexture = true;
		}
		super.draw(gl11, useTexture, useColor);
		if(disableTexture) {
			gl.glEnable(GL10.GL_TEXTURE_2D);
		}
	}
	
	/**
	 * Пометить, что нужно вызвать loadHardwareBuffers перед следующей функцией draw
	 */
	public void markNeedLoadHardwareBuffers() {
		mNeedLoadHardwareBuffers = true;
	}

	private void realInvalidateHardwareBuffers() {
		super.invalidateHardwareBuffers();
	}
	private void realReleaseHardwareBuffers(GL10 gl) {
		super.releaseHardwareBuffers(gl);
	}
	private void realGenerateHardwareBuffers(GL10 gl) {
		// The context is kept so finalize can release the buffers.
		mGl = gl;
		super.generateHardwareBuffers(gl);
	}

	@Override
	protected void finalize() {
		// Only buffers generated through realGenerateHardwareBuffers are released.
		if(mGl != null)
			realReleaseHardwareBuffers(mGl);
	}
}
