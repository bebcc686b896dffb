/*
 * Drives the in-mission camera: it follows the registered camera tracking object, falling back to
 * the player ball, and keeps the on-screen zoom bar in step with its tracking size ratio. Each
 * setter for the ratio, its minimum or its maximum first calls the superclass and then posts the
 * normalized value to the UI thread through a small Runnable.
 */
package com.dralevan.bbfree.objects;

import com.dralevan.bbfree.BaseEntity;
import com.dralevan.bbfree.ObjectManager;

public class MissionCamera extends TrackingCamera{
	
	
	@Override
	public void init(){
		setCenterInertia(-1f);
		// Pushes the starting ratio to the zoom bar before any setter has run.
		updateZoomBar();
	}
	
	@Override
	protected BaseObject getTrackingObject(){
		BaseObject trackingObject = sEntityRegistry.objectManager.getSingletoneObject(ObjectManager.SingletoneObject.CameraTrackingObject);
		// If neither singleton is registered, null is returned.
		if(trackingObject == null) {
			trackingObject = sEntityRegistry.objectManager.getSingletoneObject(ObjectManager.SingletoneObject.PlayerBall);
		}
		return trackingObject;
	}
	
	/**
	 * Lets callers change the ratio without posting a UI update; the one-argument override passes
	 * true.
	 */
	public void setTrackingSizeRatio(float v, boolean needUpdateZoomBar){
		super.setTrackingSizeRatio(v);
		if(needUpdateZoomBar){
			updateZoomBar();
		}
	}
	
	@Override
	public void setTrackingSizeRatio(float v){
		setTrackingSizeRatio(v, true);
	}
	
	@Override
	public void setTrackingSizeRatioMin(float v){
		super.setTrackingSizeRatioMin(v);
		updateZoomBar();
	}
	
	@Override
	public void setTrackingSizeRatioMax(float v){
		super.setTrackingSizeRatioMax(v);
		updateZoomBar();
	}
	
	/**
	 * Holds a value computed on the game side and applies it on the UI thread.
	 */
	public class ManipulationGameSceneActivitySetZoom extends BaseEntity implements Runnable{
		float mValue;
		
		ManipulationGameSceneActivitySetZoom(float value){
			mValue = value;
		}
		
		@Override
		public void run(){
			sEntityRegistry.gameSceneActivity.setZoomBarValue(mValue);
		}
		
	}
	
	/**
	 * Example: ratio 1.5, min 1, bounded max 3 gives 1 - 0.5 / 2 = 0.75.
	 */
	private void updateZoomBar(){
		
		// zoom bar shows the tracking size ratio normalized to [min, bounded max], inverted
		Runnable runnable = new ManipulationGameSceneActivitySetZoom(
				1f - (getTrackingSizeRatio() - getTrackingSizeRatioMin()) / (getTrackingSizeRatioMaxBounded() - getTrackingSizeRatioMin())
				);
		sEntityRegistry.gameSceneActivity.runOnUiThread(runnable);
	}
	

}
