/*
 * Runs the mission select screen by treating a fractional epoch index as a zoom level: each epoch
 * maps to a viewport minimum dimension and back. Slides move the epoch at once and are snapped to
 * a whole epoch after 300 ms without a new slide. Changes of the whole epoch or of the
 * mission-selected flag are posted to the selection bar on the UI thread. Once a mission is
 * selected, epoch input is ignored, and after 2 seconds the tracked ball's mission is loaded once.
 */
package com.dralevan.bbfree.objects;

import android.os.SystemClock;
import android.util.FloatMath;

import com.dralevan.bbfree.BaseEntity;
import com.dralevan.bbfree.ObjectManager;
import com.dralevan.bbfree.Scene;

public class MissionSelectCamera extends TrackingCamera {
	
	/**
	 * Compared with summed fdt, while SLIDE_TIMEOUT is in milliseconds of uptime.
	 */
	private static float MISSION_SELECTED_LOAD_TIMEOUT = 2f;
	private static long SLIDE_TIMEOUT = 300;
	
	/**
	 * Fractional; the floor, after clamping, is the selected epoch.
	 */
	private float mSelectedEpoch = 0f;
	private long mTimeLastSlide = 0;
	private boolean mNeedSlideRefine = false;
	
	private int mOldSelectedEpoch = -1;
	private boolean mMissionSelected = false;
	private boolean mOldMissionSelected = false;
	
	private float mMissionSelectedLoadTimeout = 0f;
	private boolean mMissionSelectedLoadCalled = false;
	
	/**
	 * -1 means no limit; otherwise the highest epoch that can be reached.
	 */
	private int mEpochLimit = -1;
	
	public MissionSelectCamera(int selectedEpoch,int epochLimit){
		super();
		mSelectedEpoch = selectedEpoch;
		mEpochLimit = epochLimit;
		// Sets the zoom directly at construction instead of easing.
		setSelectedEpochNow();
	}
	
	public void update(float fdt){
		super.update(fdt);
		
		// Reposts the last epoch with the new flag, so a picked mission hides both arrows.
		if(mOldMissionSelected != mMissionSelected){
			Runnable runnable = new ManipulationGameSceneActivitySetEpoch(mOldSelectedEpoch, mMissionSelected);
			sEntityRegistry.gameSceneActivity.runOnUiThread(runnable);
			mOldMissionSelected = mMissionSelected;
		}
		
		if(mMissionSelected){
			mMissionSelectedLoadTimeout += fdt;
			// The flag keeps the load to one call; if no tracking ball exists yet, it is retried
			// every frame.
			if((mMissionSelectedLoadCalled == false) && (mMissionSelectedLoadTimeout > MISSION_SELECTED_LOAD_TIMEOUT)){
				// The cast needs the tracking object to be a MissionSelectBall.
				MissionSelectBall ball = (MissionSelectBall) sEntityRegistry.objectManager.getSingletoneObject(ObjectManager.SingletoneObject.CameraTrackingObject);
				if(ball != null){
					Runnable runnable = new ManipulationGameSceneActivityLoadMission(ball.getMission());
					sEntityRegistry.gameSceneActivity.runOnUiThread(runnable);
					mMissionSelectedLoadCalled = true;
				}
			}
		}else{
			if(mNeedSlideRefine && ((SystemClock.uptimeMillis() - mTimeLastSlide) > SLIDE_TIMEOUT)){
				stopSlideEpoch();
			}
			
			// mOldSelectedEpoch starts at -1, so the first update always publishes the epoch bar.
			if(mOldSelectedEpoch != getSelectedEpochInt()){
				mOldSelectedEpoch = getSelectedEpochInt();
				
				Runnable runnable = new ManipulationGameSceneActivitySetEpoch(mOldSelectedEpoch, mMissionSelected);
				sEntityRegistry.gameSceneActivity.runOnUiThread(runnable);
			}
		}
		
	}
	
	public class ManipulationGameSceneActivitySetEpoch extends BaseEntity implements Runnable{
		int mSelectedEpoch;
		boolean mMissionSelected;
		
		ManipulationGameSceneActivitySetEpoch(int selectedEpoch, boolean missionSelected){
			mSelectedEpoch = selectedEpoch;
			mMissionSelected = missionSelected;
		}
		
		@Override
		public void run(){
			// Example: 5 epochs, limit 2, epoch 2 shows the left arrow and no right arrow.
			boolean left = !mMissionSelected && mSelectedEpoch > 0;
			boolean right = !mMissionSelected && mSelectedEpoch < sEntityRegistry.scene.getEpochCount() - 1;
			
			if(right && (mEpochLimit >= 0) && (mSelectedEpoch >= mEpochLimit)){
				right = false;
			}
			
			sEntityRegistry.gameSceneActivity.setMissionSelectionBar(sEntityRegistry.scene.getEpochName(mSelectedEpoch), left, right);
		}
	}
	
	public class ManipulationGameSceneActivityLoadMission extends BaseEntity implements Runnable{
		Scene.Mission mMission;
		
		ManipulationGameSceneActivityLoadMission(Scene.Mission mission){
			mMission = mission;
		}
		
		@Override
		public void run(){
			sEntityRegistry.gameState.loadMission(mMission);
		}
	}

	public int getSelectedEpochInt(){
		// Floor then clamp: 2.7 gives 2, and -0.3 floors to -1 and clamps to 0.
		int result = (int) FloatMath.floor(mSelectedEpoch);
		int epochcount = sEntityRegistry.scene.getEpochCount();
		if(result < 0) {
			result = 0;
		}else if(result > epochcount - 1){
			result = epochcount - 1;
		}
		if((mEpochLimit >= 0) && (result > mEpochLimit)) {
			result = mEpochLimit;
		}
		return result;
	}
	
	private float calcMinDimByEpochId(float selectedEpoch){
		// minDim = 180 * (e^2 + 1) / 0.7, so epoch 0 gives about 257.1 and epoch 2 about 1285.7.
		return (float)(180f * (Math.pow(selectedEpoch, 2) + 1) / 0.7);
	}
	
	/**
	 * Inverse of calcMinDimByEpochId: 1285.7 gives 2; below about 257.1 the root is NaN, which the
	 * int cast in getViewableEpochInt turns into 0.
	 */
	public float getViewableEpoch(){
		return FloatMath.sqrt(
				(float)(getViewportSizeMinDim() * 0.7 / 180f - 1)
					);
	}
	
	public int getViewableEpochInt(){
		int result = (int) FloatMath.floor(getViewableEpoch());
		int epochcount = sEntityRegistry.scene.getEpochCount();
		if(result < 0) {
			result = 0;
		}else if(result > epochcount - 1){
			result = epochcount - 1;
		}
		if((mEpochLimit >= 0) && (result > mEpochLimit)) {
			result = mEpochLimit;
		}
		return result;
	}
	
	/**
	 * Passes the same value to both setters, while setSelectedEpochInert passes it only to the
	 * Inert one.
	 */
	public void setSelectedEpochNow(){
		if(mMissionSelected == false){
			float minDim = calcMinDimByEpochId(mSelectedEpoch);
			setViewportSizeMinDimInert(minDim);
			setViewportSizeMinDim(minDim);			
		}
	}
	
	public void setSelectedEpochInert(){
		if(mMissionSelected == false){
			float minDim = calcMinDimByEpochId(mSelectedEpoch);
			setViewportSizeMinDimInert(minDim);			
		}
	}
	
	public void setSelectedEpochInert(int selectedEpoch){
		if(mMissionSelected == false){
			mSelectedEpoch = selectedEpoch;
			checkEpoch();
			setSelectedEpochInert();
		}
	}
	
	/**
	 * The upper bound is epochCount + 1, so with 5 epochs the float may reach 6 while
	 * getSelectedEpochInt still reports 4.
	 */
	private void checkEpoch(){
		int epochcount = sEntityRegistry.scene.getEpochCount();
		if(mSelectedEpoch < 0f) {
			mSelectedEpoch = 0f;
		}else if(mSelectedEpoch > epochcount + 1f){
			mSelectedEpoch = epochcount + 1f;
		}
		if((mEpochLimit >= 0) && (mSelectedEpoch > mEpochLimit)) {
			mSelectedEpoch = mEpochLimit;
		}
	}
	
	/**
	 * The timestamp is renewed on every slide, which holds back the snap until sliding pauses.
	 */
	public void slideEpochByOffset(float offset, boolean refine){
		if(mMissionSelected == false){
			mTimeLastSlide = SystemClock.uptimeMillis();
			mSelectedEpoch += offset;
			checkEpoch();
			if(refine) {
				mNeedSlideRefine = true;
			}
			setSelectedEpochNow();
		}
	}
	
	/**
	 * Snaps to the whole epoch and sets only the Inert zoom value.
	 */
	public void stopSlideEpoch(){
		if(mMissionSelected == false){
			mSelectedEpoch = getSelectedEpochInt();
			mNeedSlideRefine = false;
			setSelectedEpochInert();
		}
	}
	
	/**
	 * One-way: nothing in this class sets the flag back to false.
	 */
	public void setMissionSelected(){
		if(mMissionSelected == false){
			mMissionSelected = true;
		}
	}
	
	public boolean getMissionSelected(){
		return mMissionSelected;
	}
	
	


}
