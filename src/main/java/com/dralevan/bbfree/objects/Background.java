/*
 * Covers the camera view with one texture tiled in a grid, with a parallax offset. init builds the
 * mesh from whatever texture was set before it, so setTexture must come before init to have any
 * effect. render looks up the camera singleton, sizes the tiles from either the texture width or
 * the camera size, and draws a square grid of tiles around the camera center. The grid is shifted
 * by mMoveScale so the pattern moves at a fraction of the camera's speed. Scene variables set the
 * scale, the parallax factor, the texture name and the camera lock.
 */
package com.dralevan.bbfree.objects;

import android.util.FloatMath;

import com.dralevan.bbfree.ObjectManager;
import com.dralevan.bbfree.SceneLoader;
import com.dralevan.bbfree.Vec2df;

public class Background extends RenderObject {

	private float mTextureScale;
	private float mMoveScale;
	private boolean mUseTexture;
	private int mTextureResourceId;
	private boolean mLockScaleToCam;
	
	public Background() {
		setUpdatePriority(Priorities.UPDATE_BACKGROUND);
		setRenderPriority(Priorities.RENDER_BACKGROUND);
		setTextureScale(1.0f);
		setMoveScale(1.0f);
		mUseTexture = false;
		mLockScaleToCam = false;
	}
	
	public void setTextureScale(float textureScaleNew) {
		mTextureScale = textureScaleNew;
	}
	
	public void setMoveScale(float moveScaleNew) {
		mMoveScale = moveScaleNew;
	}
	
	public void setTexture(int textureResourceIdNew) {
		mTextureResourceId = textureResourceIdNew;
		mUseTexture = true;
	}

	public void setTexture(String textureName) {
		// A lookup result of -1 means the name was not found, and in that case any texture chosen
		// earlier stays in place.
		int textureId = sEntityRegistry.scene.getDrawableResourceId(textureName);
		if (textureId != -1) {
			setTexture(textureId);
		}
	}
	
	public void setLockScaleToCam(boolean lockScaleToCamNew) {
		mLockScaleToCam = lockScaleToCamNew;
	}

	@Override
	public void init() {
		super.init();
		// The mesh is built once from the current settings, so texture changes made after init do
		// not reach it.
		mSimpleSquareMesh = new RenderObject.simpleSquareMesh(mUseTexture, mTextureResourceId);
	}

	@Override 
	public void render() {
		super.render();
		BaseCamera camera = (BaseCamera) sEntityRegistry.objectManager.getSingletoneObject(ObjectManager.SingletoneObject.Camera);
		if (camera != null) {
			float cameraSizeMaxDim = camera.getViewportSizeMaxDim();
			Vec2df cameraCenter = new Vec2df(camera.getViewportCenter());
			float texDim;
			// When locked, the tile size follows the camera's larger viewport dimension, so
			// zooming keeps the texture the same size on screen. Otherwise the size is fixed in
			// world units from the texture width.
			if (mLockScaleToCam)
				texDim = cameraSizeMaxDim * mTextureScale;
			else
				texDim = mSimpleSquareMesh.getTextureDimX() * mTextureScale;
			// A zero or negative size skips drawing, which also avoids dividing by zero below.
			if (texDim > 0) {
				// tile the texture around the camera center, shifted by the parallax offset
				float texDim2 = texDim * 2;
				Vec2df offset = new Vec2df(cameraCenter);
				offset.mul(mMoveScale);
				// This subtracts whole tile steps so the offset lands in [cameraCenter,
				// cameraCenter + texDim2). Example: center x 10, mMoveScale 0.5, texDim2 8 gives
				// offset 5. floor(-5/8) is -1, so the offset becomes 13, which lies in [10, 18).
				offset.x -= FloatMath.floor((offset.x - cameraCenter.x) / texDim2) * texDim2;
				offset.y -= FloatMath.floor((offset.y - cameraCenter.y) / texDim2) * texDim2;
				// The two extra rings make sure the grid still covers the view after the offset
				// shift. Example: size 100 and texDim2 8 give 14, which means 29 by 29 tiles.
				int tiles = (int)(cameraSizeMaxDim / texDim2) + 2;
				Vec2df pos = new Vec2df();
				for (int tileX = -tiles; tileX <= tiles; tileX++) {
					pos.x = offset.x + tileX * texDim2;
					for (int tileY = -tiles; tileY <= tiles; tileY++) {
						pos.y = offset.y + tileY * texDim2;
						mSimpleSquareMesh.render(pos, texDim);
					}
				}
			}
		}
	}
	
	@Override
	public boolean processVariable(String varName, String value) {
		boolean processed = true; 
		if (varName.contentEquals("setTextureScale")) {
			setTextureScale(SceneLoader.valueAsFloat(value));
		} else if (varName.contentEquals("setMoveScale")) {
			setMoveScale(SceneLoader.valueAsFloat(value));
		} else if (varName.contentEquals("setTexture")) {
			setTexture(value.trim());
		} else if (varName.contentEquals("setLockScaleToCam")) {
			setLockScaleToCam(SceneLoader.valueAsBoolean(value));
		} else
			processed = super.processVariable(varName, value);
		return processed;
	}
}
