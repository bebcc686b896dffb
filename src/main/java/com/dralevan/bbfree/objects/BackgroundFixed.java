/*
 * Draws one textured square at the world origin, sized from the texture width times mTextureScale.
 * Unlike the tiled background, it never reads the camera. The mesh is always textured and is built
 * in init from the texture id, so setTexture has to come before init. Scene variables set the
 * scale and the texture name.
 */
package com.dralevan.bbfree.objects;

import com.dralevan.bbfree.SceneLoader;
import com.dralevan.bbfree.Vec2df;

public class BackgroundFixed extends RenderObject {

	private float mTextureScale;
	private int mTextureResourceId;
	
	public BackgroundFixed() {
		setUpdatePriority(Priorities.UPDATE_BACKGROUND);
		setRenderPriority(Priorities.RENDER_BACKGROUND);
		setTextureScale(1.0f);
	}
	
	public void setTextureScale(float textureScaleNew) {
		mTextureScale = textureScaleNew;
	}
	public void setTexture(int textureResourceIdNew) {
		mTextureResourceId = textureResourceIdNew;
	}

	public void setTexture(String textureName) {
		int textureId = sEntityRegistry.scene.getDrawableResourceId(textureName);
		// A lookup result of -1 means the name was unknown, and the previous id is kept.
		if (textureId != -1) {
			setTexture(textureId);
		}
	}
	
	@Override
	public void init() {
		super.init();
		mSimpleSquareMesh = new RenderObject.simpleSquareMesh(true, mTextureResourceId);
	}

	@Override 
	public void render() {
		super.render();
		float texDim = mSimpleSquareMesh.getTextureDimX() * mTextureScale;
		// The square is anchored at the origin, so it stays fixed in world space and does not
		// follow the camera.
		mSimpleSquareMesh.render(Vec2df.zero, texDim);
	}
	
	@Override
	public boolean processVariable(String varName, String value) {
		boolean processed = true; 
		if (varName.contentEquals("setTextureScale")) {
			setTextureScale(SceneLoader.valueAsFloat(value));
		} else if (varName.contentEquals("setTexture")) {
			setTexture(value.trim());
		} else
			processed = super.processVariable(varName, value);
		return processed;
	}
}
