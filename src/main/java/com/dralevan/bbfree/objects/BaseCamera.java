/*
 * Keeps a viewport as a center and a size in world units and holds it inside a square or circular
 * bound. Each setter that changes geometry only raises mNeedCheckBounds, and update applies the
 * clamp at most once per call. Between a setter and the next update, the viewport can therefore
 * lie outside the bound. The first update reads the renderer's aspect ratio, and from then on
 * every size change keeps width / height equal to that ratio. Subclasses that override update must
 * call super.update so these steps still run.
 */
package com.dralevan.bbfree.objects;

import com.dralevan.bbfree.Scene;
import com.dralevan.bbfree.SceneLoader;
import com.dralevan.bbfree.Vec2df;

public abstract class BaseCamera extends BaseObject {
	
	private final Vec2df mViewportCenter;
	private final Vec2df mViewportSize;
	private float mAspectRatio;
	/**
	 * Setting this back to false makes the next update read the renderer aspect ratio again.
	 */
	public boolean mAspectRatioInitialize;

	private float mBoundRadius;
	private Scene.Shape mBoundShape;

	private boolean mNeedCheckBounds;

	public BaseCamera() {
		setUpdatePriority(Priorities.UPDATE_CAMERA);
		mViewportSize = new Vec2df(100, 100);
		mAspectRatio = 1;
		mAspectRatioInitialize = false;
		mViewportCenter = new Vec2df(0, 0);
		mNeedCheckBounds = false;
		// The defaults are a 100 by 100 viewport at the origin inside a square bound of 10000.
		setBound(Scene.Shape.Square, 10000);
	}
	
	@Override
	public void update(float timeDelta) {
		if (!mAspectRatioInitialize) {
			setAspectRatio(sEntityRegistry.renderer.getAspectRatio());
			mAspectRatioInitialize = true;
		}
		if (mNeedCheckBounds) {
			checkBounds();
			mNeedCheckBounds = false;
		}
	}
	
	public void setBoundShape(Scene.Shape boundShapeNew) {
		mBoundShape = boundShapeNew;
		mNeedCheckBounds = true;
	}

	public Scene.Shape getBoundShape() {
		return mBoundShape;
	}

	public void setBoundRadius(float boundRadiusNew) {
		mBoundRadius = boundRadiusNew;
		mNeedCheckBounds = true;
	}

	public float getBoundRadius() {
		return mBoundRadius;
	}

	public void setBound(Scene.Shape boundShapeNew, float boundRadiusNew) {
		setBoundShape(boundShapeNew);
		setBoundRadius(boundRadiusNew);
	}

	public void setViewportWidth(float x) {
		mViewportSize.x = x;
		// Width is kept and height derived from it. Example: width 100 at aspect 1.5 gives height
		// 66.67.
		mViewportSize.y = mViewportSize.x / mAspectRatio;
		mNeedCheckBounds = true;
	}

	public void setViewportHeight(float y) {
		mViewportSize.y = y;
		mViewportSize.x = mViewportSize.y * mAspectRatio;
		mNeedCheckBounds = true;
	}

	public void setViewportSizeMinDim(float dim) {
		// Below aspect 1 the width is the smaller side. Example: aspect 0.5 and dim 50 give width
		// 50 and height 100.
		if (mAspectRatio < 1)
			setViewportWidth(dim);
		else
			setViewportHeight(dim);
		mNeedCheckBounds = true;
	}

	public float getViewportSizeMinDim() {
		return (mAspectRatio < 1) ? mViewportSize.x : mViewportSize.y;
	}

	public void setViewportSizeMaxDim(float dim) {
		if (mAspectRatio < 1)
			setViewportHeight(dim);
		else
			setViewportWidth(dim);
		mNeedCheckBounds = true;
	}

	public float getViewportSizeMaxDim() {
		return (mAspectRatio < 1) ? mViewportSize.y : mViewportSize.x;
	}
	
	public void setAspectRatio(float aspectRatioNew) {
		mAspectRatio = aspectRatioNew;
		// Width is kept and height is recomputed from the new ratio.
		mViewportSize.y = mViewportSize.x / mAspectRatio;
		mNeedCheckBounds = true;
	}
	
	public Vec2df getViewportSize() {
		// This returns the internal vector itself. Changing it moves the camera without raising
		// the bound-check flag.
		return mViewportSize;
	}

	public void setViewportCenter(Vec2df center) {
		mViewportCenter.set(center);
		mNeedCheckBounds = true;
	}

	public Vec2df getViewportCenter() {
		return mViewportCenter;
	}

	private void checkBounds() {
		// The viewport shrinks to fit the radius. Each setter keeps the aspect, so fixing the
		// width can already fix the height. Example: radius 80 and 100x66.7 at aspect 1.5 become
		// 80x53.3, and the second test then fails.
		if (mBoundRadius < mViewportSize.x)
			setViewportWidth(mBoundRadius);
		if (mBoundRadius < mViewportSize.y)
			setViewportHeight(mBoundRadius);
		switch (mBoundShape) {
		case Square:
			// The center is clamped to plus or minus (radius minus the full size) on each axis.
			// Example: radius 10000 and width 100 allow |x| up to 9900.
			float maxX = mBoundRadius - mViewportSize.x;
			float maxY = mBoundRadius - mViewportSize.y;
			if (mViewportCenter.x > maxX)
				mViewportCenter.x = maxX;
			if (mViewportCenter.x < -maxX)
				mViewportCenter.x = -maxX;
			if (mViewportCenter.y > maxY)
				mViewportCenter.y = maxY;
			if (mViewportCenter.y < -maxY)
				mViewportCenter.y = -maxY;
			break;
		case Circle:
			// The center is scaled toward the origin so its length is at most the radius minus
			// half the smaller side. Example: radius 100 and a 40x30 view give a limit of 85, so
			// (0, 170) becomes (0, 85).
			float minRadius = (mViewportSize.x < mViewportSize.y) ? mViewportSize.x : mViewportSize.y;
			float maxVec = mBoundRadius - 0.5f * minRadius;
			float curVec = mViewportCenter.length();
			if (curVec > maxVec)
				mViewportCenter.div(curVec / maxVec);
			break;
		default:
			break;
		}
	}
	
	@Override
	public boolean processVariable(String varName, String value) {
		// Only radius, min dimension and center can be set this way. The bound shape cannot be set
		// from the scene.
		boolean processed = true; 
		if (varName.contentEquals("setBoundRadius")) {
			setBoundRadius(SceneLoader.valueAsFloat(value));
		} else if (varName.contentEquals("setViewportSizeMinDim")) {
			setViewportSizeMinDim(SceneLoader.valueAsFloat(value));
		} else if (varName.contentEquals("setViewportCenter")) {
			setViewportCenter(SceneLoader.valueAsVec2df(value));
		} else
			processed = super.processVariable(varName, value);
		return processed;
	}
}
