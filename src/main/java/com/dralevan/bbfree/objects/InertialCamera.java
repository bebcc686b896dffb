/*
 * Makes the camera ease toward a target center and a target smaller-side size instead of jumping
 * to them. The targets live in the Inert fields. Each update moves the real viewport by the
 * fraction inertia times timeDelta of the remaining gap, then calls the base update so aspect and
 * bounds apply to the eased values in that same frame. The overridden setters snap both the real
 * value and the target, while the Inert setters move only the target and so produce a smooth
 * glide. An inertia of zero or less snaps to the target every update.
 */
package com.dralevan.bbfree.objects;

import com.dralevan.bbfree.SceneLoader;
import com.dralevan.bbfree.Vec2df;

public class InertialCamera extends BaseCamera {

	private final Vec2df mViewportCenterInert = new Vec2df(0,0);
	private float mCenterInertia;
	private float mViewportSizeMinDimInert;
	private float mSizeInertia;

	public InertialCamera() {
		setCenterInertia(2);
		// This matches the base camera's default 100 by 100 viewport, so a new camera does not
		// zoom on its first frames.
		mViewportSizeMinDimInert = 100;
		setSizeInertia(1);
	}

	@Override
	public void update(float timeDelta) {
		if (mCenterInertia > 0) {
			Vec2df newCenter = new Vec2df(mViewportCenterInert);
			newCenter.sub(getViewportCenter());
			// Example: center (0, 0), target (10, 0), inertia 2 and timeDelta 0.1 give a step of
			// (2, 0), so 20% of the gap closes in this update.
			newCenter.mul(mCenterInertia * timeDelta);
			newCenter.add(getViewportCenter());
			// super is called here because the override would also reset the target to this midway
			// point and stop the easing.
			super.setViewportCenter(newCenter);
		} else {
			super.setViewportCenter(mViewportCenterInert);
		}
		if (mSizeInertia > 0) {
			// Example: size 100, target 50, inertia 1 and timeDelta 0.1 give 95.
			float newSize = getViewportSizeMinDim() + (mViewportSizeMinDimInert - getViewportSizeMinDim()) * mSizeInertia * timeDelta;
			super.setViewportSizeMinDim(newSize);
		} else {
			super.setViewportSizeMinDim(mViewportSizeMinDimInert);
		}
		super.update(timeDelta);
	}
	
	@Override
	public void setViewportCenter(Vec2df center) {
		super.setViewportCenter(center);
		setViewportCenterInert(center);
	}
	
	public void setViewportCenterInert(Vec2df center) {
		mViewportCenterInert.set(center);
	}

	public Vec2df getViewportCenterInert() {
		return mViewportCenterInert;
	}
	
	public void setCenterInertia(float centerInertiaNew) {
		mCenterInertia = centerInertiaNew;
	}
	
	public float getCenterInertia() {
		return mCenterInertia;
	}

	@Override
	public void setViewportSizeMinDim(float dim) {
		super.setViewportSizeMinDim(dim);
		setViewportSizeMinDimInert(dim);
	}

	public void setViewportSizeMinDimInert(float dim) {
		mViewportSizeMinDimInert = dim;
	}
	
	public void setSizeInertia(float sizeInertiaNew) {
		mSizeInertia = sizeInertiaNew;
	}
	
	public float getSizeInertia() {
		return mSizeInertia;
	}

	@Override
	public boolean processVariable(String varName, String value) {
		// Keys handled by BaseCamera, such as setViewportCenter, reach the overrides here through
		// dynamic dispatch, so they snap both the view and the target.
		boolean processed = true; 
		if (varName.contentEquals("setViewportSizeMinDimInert")) {
			setViewportSizeMinDimInert(SceneLoader.valueAsFloat(value));
		} else if (varName.contentEquals("setSizeInertia")) {
			setSizeInertia(SceneLoader.valueAsFloat(value));
		} else if (varName.contentEquals("setViewportCenterInert")) {
			setViewportCenterInert(SceneLoader.valueAsVec2df(value));
		} else if (varName.contentEquals("setCenterInertia")) {
			setCenterInertia(SceneLoader.valueAsFloat(value));
		} else
			processed = super.processVariable(varName, value);
		return processed;
	}
}
