/*
 * Keeps the camera on the tracking singleton by centring the viewport on it inertially and sizing
 * it to the tracking ratio times the object's radius. The ratio is clamped between a minimum and a
 * maximum. Each update lowers that maximum to the camera's bound radius over the object radius.
 * The base camera's update runs afterwards.
 */
package com.dralevan.bbfree.objects;

import com.dralevan.bbfree.ObjectManager;
import com.dralevan.bbfree.SceneLoader;
import com.dralevan.bbfree.Vec2df;

public class TrackingCamera extends InertialCamera {

	public static float DEFAULT_TRACKING_SIZE_RATIO = 4.0f;
	private float mTrackingSizeRatio = DEFAULT_TRACKING_SIZE_RATIO;

	public static float DEFAULT_TRACKING_SIZE_RATIO_MIN = 3.0f;
	private float mTrackingSizeRatioMin = DEFAULT_TRACKING_SIZE_RATIO_MIN;

	public static float DEFAULT_TRACKING_SIZE_RATIO_MAX = 30.0f;
	private float mTrackingSizeRatioMax = DEFAULT_TRACKING_SIZE_RATIO_MAX;
	private float mTrackingSizeRatioMaxBounded = DEFAULT_TRACKING_SIZE_RATIO_MAX;

	protected BaseObject getTrackingObject() {
		return sEntityRegistry.objectManager.getSingletoneObject(ObjectManager.SingletoneObject.CameraTrackingObject);
	}

	public void update(float dt) {
		BaseObject trackingObject = getTrackingObject();
		if(trackingObject != null) {
			// A tracking object that isn't a PhysicsObject ends the update early, skipping
			// super.update as well; a null one only skips the tracking.
			if(!PhysicsObject.class.isInstance(trackingObject)) {
				return;
			}

			Vec2df pos = ((PhysicsObject) trackingObject).getPos();
			float radius = ((PhysicsObject) trackingObject).getRadius();

			setViewportCenterInert(pos);

			// Example: bound radius 100 and object radius 5 give 20, below the configured 30, so a
			// ratio of 25 is clamped to 20 and the viewport's min dimension becomes 100.
			mTrackingSizeRatioMaxBounded = mTrackingSizeRatioMax;
			float trackingSizeRatioMaxBoundedNew = getBoundRadius()/radius;
			if(mTrackingSizeRatioMaxBounded > trackingSizeRatioMaxBoundedNew) {
				mTrackingSizeRatioMaxBounded = trackingSizeRatioMaxBoundedNew;
			}
			// The ratio is kept within the new bound.
			checkTrackingSize();
			if(mTrackingSizeRatio > 0.0f) {
				setViewportSizeMinDimInert(mTrackingSizeRatio * radius);
			}
		}

		super.update(dt);
	}

	/**
	 * Each setter clamps at once, so order matters: ratio 4 followed by min 5 gives 5, and
	 * lowering min back to 3 keeps 5.
	 */
	public void setTrackingSizeRatio(float trackingSizeRatio) {
		mTrackingSizeRatio = trackingSizeRatio;
		checkTrackingSize();
	}
	public void setTrackingSizeRatioMin(float trackingSizeRatioMin) {
		mTrackingSizeRatioMin = trackingSizeRatioMin;
		checkTrackingSize();
	}
	/**
	 * Clamps against the bounded max from the last update; the new max only takes effect when the
	 * next update recomputes the bound.
	 */
	public void setTrackingSizeRatioMax(float trackingSizeRatioMax) {
		mTrackingSizeRatioMax = trackingSizeRatioMax;
		checkTrackingSize();
	}

	public float getTrackingSizeRatioMin() {
		return mTrackingSizeRatioMin;
	}

	public float getTrackingSizeRatioMax() {
		return mTrackingSizeRatioMax;
	}

	public float getTrackingSizeRatioMaxBounded() {
		return mTrackingSizeRatioMaxBounded;
	}

	/**
	 * Clamps to [min, bounded max] using the bound from the latest update, or the default max
	 * before any update. If min exceeds the bound, min wins.
	 */
	private void checkTrackingSize() {
		if(mTrackingSizeRatio < mTrackingSizeRatioMin) {
			mTrackingSizeRatio = mTrackingSizeRatioMin;
		} else if(mTrackingSizeRatio > mTrackingSizeRatioMaxBounded) {
			mTrackingSizeRatio = mTrackingSizeRatioMaxBounded;
		}
	}

	public float getTrackingSizeRatio() {
		return mTrackingSizeRatio;
	}

	/**
	 * Returns true for its three ratio ids; any other id goes to the parent.
	 */
	public boolean processVariable(String variableId, String value) {
		if(variableId.contentEquals("setTrackingSizeRatio")) {
			setTrackingSizeRatio(SceneLoader.valueAsFloat(value));
		} else if(variableId.contentEquals("setTrackingSizeRatioMin")) {
			setTrackingSizeRatioMin(SceneLoader.valueAsFloat(value));
		} else if(variableId.contentEquals("setTrackingSizeRatioMax")) {
			setTrackingSizeRatioMax(SceneLoader.valueAsFloat(value));
		} else {
			return super.processVariable(variableId, value);
		}
		return true;
	}
}
