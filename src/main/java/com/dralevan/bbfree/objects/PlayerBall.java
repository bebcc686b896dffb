/*
 * Turns player input into an emission direction and percent. During interactions it applies
 * forces, mass exchange, horizon and anomaly effects, while summing the mass of other matter
 * balls. update adds the player's own mass and shows the player's share of that total on the life
 * bar. It then checks that share against the scene's win and fail limits and clears the sum for
 * the next round of interactWith calls. Sounds, life-bar values and mission dialogs are posted to
 * the UI thread as Runnable objects.
 */
package com.dralevan.bbfree.objects;

import com.dralevan.bbfree.BaseEntity;
import com.dralevan.bbfree.MissionDialogBuilder;
import com.dralevan.bbfree.R;
import com.dralevan.bbfree.Vec2df;

public class PlayerBall extends Ball {
	private float mMatterBallMassSum = 0;
	/**
	 * Starting at -1 marks that no update has finished yet, so the first update skips the mission
	 * checks.
	 */
	private float mMatterBallMassSumOld = -1;
	private float mMassOld = -1;

	//collision type values
	// 1 - mass up
	//-1 - mass down
	// 2 - reflect
	private int mCollisionType = 0;
	/**
	 * A sound plays only when the new code is nonzero and differs from this one, so contact codes
	 * 1, 1, 1 over three frames sound once while 1, 0, 1 sound twice.
	 */
	private int mCollisionTypePrev = 0;

	/**
	 * Shared by win and fail so only the first of them fires; nothing in this class clears it.
	 */
	private boolean mTriggerMissionCommited = false;

	public PlayerBall() {
		PARTICLE_MIN_FREQUENCY = 20;
		PARTICLE_MAX_FREQUENCY = 60;
	}

	@Override
	public void update(float timeDelta) {
		super.update(timeDelta);

		//setLifeBar
		mMatterBallMassSum += getMass();
		// Example: player mass 2 and other matter 6 give a total of 8 and a bar of 0.25, re-posted
		// only when the total or the player's mass changed since the last frame.
		if(mMatterBallMassSum > 0.0f && (mMatterBallMassSum != mMatterBallMassSumOld || getMass() != mMassOld)) {
			ManipulationGameSceneActivitySetLifeBar setPercent_executor = new ManipulationGameSceneActivitySetLifeBar(getMass()/mMatterBallMassSum);
			sEntityRegistry.gameSceneActivity.runOnUiThread(setPercent_executor);
		}

		//check mission win/fail
		if(mMatterBallMassSumOld >= 0.0f) {
			checkMissionTriggers();
		}
		// The reset comes after the mission check, which needs the total including the player's
		// mass; the next frame's interactWith calls then start summing from zero.
		mMatterBallMassSumOld = mMatterBallMassSum;
		mMassOld = getMass();
		mMatterBallMassSum = 0;

		//reset output energy
		mEmissionMassPercent = 0;

		//play collision sound
		if(mCollisionType != mCollisionTypePrev && mCollisionType != 0) {
			switch(mCollisionType) {
			case 1:
				ManipulationGameSceneActivitySoundPlay execUp = new ManipulationGameSceneActivitySoundPlay(R.raw.sfx_mass_up);
				sEntityRegistry.gameSceneActivity.runOnUiThread(execUp);
				break;
			case -1:
				ManipulationGameSceneActivitySoundPlay execDown = new ManipulationGameSceneActivitySoundPlay(R.raw.sfx_mass_down);
				sEntityRegistry.gameSceneActivity.runOnUiThread(execDown);
				break;
			case 2:
				ManipulationGameSceneActivitySoundPlay execReflect = new ManipulationGameSceneActivitySoundPlay(R.raw.sfx_reflect);
				sEntityRegistry.gameSceneActivity.runOnUiThread(execReflect);
			}
		}

		mCollisionTypePrev = mCollisionType;
		mCollisionType = 0;
	}

	@Override
	void initMeshes() {
		mSimpleSquareMesh = new simpleSquareMesh(true, R.drawable.bb_ball_player);
		mOverlay = new simpleSquareMesh(true, R.drawable.bb_ball_overlay_player);
	}

	/**
	 * Changes the caller's vector in place into a unit direction from the ball to the touch point;
	 * emission grows linearly with dt between the two delays. Example: delays 0.1 and 0.5 with
	 * percents 0.01 and 0.05 at dt 0.3 give 0.01 + 0.04 * 0.5 = 0.03.
	 */
	public void touchControl(float dt, Vec2df vector) {
		vector.sub(getPos());
		vector.normalize();
		mEmissionMassVector.set(vector);

		if(dt < mEmissionMinDelay) {
			mEmissionMassPercent = mEmissionMassPercentSpeedMin;
		} else if(dt < mEmissionMaxDelay) {
			mEmissionMassPercent = mEmissionMassPercentSpeedMin + (mEmissionMassPercentSpeedMax-mEmissionMassPercentSpeedMin)*(dt-mEmissionMinDelay)/(mEmissionMaxDelay-mEmissionMinDelay);
		} else {
			mEmissionMassPercent = mEmissionMassPercentSpeedMax;
		}
	}

	/**
	 * The length returned by normalize scales the max percent, so a length of 0.5 asks for half of
	 * it; a zero vector leaves direction and percent untouched.
	 */
	public void tiltControl(float dt, Vec2df vector) {
		float speed = vector.normalize();
		if(speed == 0f)
			return;

		mEmissionMassVector.set(vector);

		mEmissionMassPercent = speed * mEmissionMassPercentSpeedMax;
	}

	public void shiftControl(float dt, Vec2df vector) {
		float speed = vector.normalize();
		if(speed == 0f)
			return;

		mEmissionMassVector.set(vector);

		mEmissionMassPercent = speed * mEmissionMassPercentSpeedMax;
	}

	private void checkSizeFlag(Ball ball) {
		if(ball.getRadius() > getRadius()) {
			ball.mBiggerFlag = true;
		} else {
			ball.mBiggerFlag = false;
		}
	}

	/**
	 * Only nonzero codes overwrite mCollisionType, so the last nonzero code of the frame picks the
	 * sound. Returns true for NPC balls and for unmatched objects, false for the rest.
	 */
	@Override
	public boolean interactWith(PhysicsObject otherObject, boolean fromAnotherObject) {
		//process Horizon
		if(Horizon.class.isInstance(otherObject)) {
			int collision = applyHorizon((Horizon) otherObject);
			if(collision != 0) {
				mCollisionType = collision;
			}

			return false;
		}

		//process NPCBall
		if(NPCBall.class.isInstance(otherObject)) {
			float distance = applyBallForces((Ball) otherObject);
			((Ball) otherObject).setPlayerDistanceMinusPlayerRadius(distance - getRadius());
			int collision = applyBallMaterialExchange((Ball) otherObject, distance);
			if(collision != 0) {
				mCollisionType = collision;
			}
			checkSizeFlag((Ball) otherObject);
			// Antimatter balls stay out of the total, and so out of the life bar and the mission
			// limits.
			if(!otherObject.getAntimatterFlag()) {
				mMatterBallMassSum += otherObject.getMass();
			}
			return true;
		}

		//process Ball
		if(Ball.class.isInstance(otherObject)) {
			float distance = applyBallForces((Ball) otherObject);
			((Ball) otherObject).setPlayerDistanceMinusPlayerRadius(distance - getRadius());
			int collision = applyBallMaterialExchange((Ball) otherObject, distance);
			if(collision != 0) {
				mCollisionType = collision;
			}
			checkSizeFlag((Ball) otherObject);
			if(!otherObject.getAntimatterFlag()) {
				mMatterBallMassSum += otherObject.getMass();
			}
			return false;
		}

		//process Anomaly
		if(Anomaly.class.isInstance(otherObject)) {
			applyAnomaly((Anomaly) otherObject);
			return false;
		}

		return true;
	}

	@Override
	public void die() {
		super.die();
		triggerMissionFail();
	}

	public class ManipulationGameSceneActivitySetLifeBar extends BaseEntity implements Runnable {
		float mValue;
		ManipulationGameSceneActivitySetLifeBar (float value) {
			mValue = value;
		}

		public void run() {
			sEntityRegistry.gameSceneActivity.setLifeBarValue(mValue);
		}
	}

	/**
	 * Example: a max limit of 0.6 with total 10 and player mass 6 gives 0.6, which is a win; a
	 * share below the min limit is a fail.
	 */
	private void checkMissionTriggers() {
		//no matter mass - nothing to calculate
		if(mMatterBallMassSum <= 0.0f) {
			return;
		}
		//do percent calculus
		if(getMass()/mMatterBallMassSum >= sEntityRegistry.scene.getLifeMaxLimit()) {
			triggerMissionWin();
		} else if(getMass()/mMatterBallMassSum < sEntityRegistry.scene.getLifeMinLimit()) {
			triggerMissionFail();
		}
	}

	private void triggerMissionWin() {
		if(!mTriggerMissionCommited) {
			mTriggerMissionCommited = true;
			sEntityRegistry.options.missionCompleted[sEntityRegistry.scene.getLoadedMission().getMissionNo()] = true;
			ManipulationGameSceneActivityShowMissionDialog showMissionDialogWin_executor = new ManipulationGameSceneActivityShowMissionDialog(MissionDialogBuilder.Type.Win);
			sEntityRegistry.gameSceneActivity.runOnUiThread(showMissionDialogWin_executor);
		}
	}

	private void triggerMissionFail() {
		if(!mTriggerMissionCommited) {
			mTriggerMissionCommited = true;
			ManipulationGameSceneActivityShowMissionDialog showMissionDialogDead_executor = new ManipulationGameSceneActivityShowMissionDialog(MissionDialogBuilder.Type.Fail);
			sEntityRegistry.gameSceneActivity.runOnUiThread(showMissionDialogDead_executor);
		}
	}

	public class ManipulationGameSceneActivityShowMissionDialog extends BaseEntity implements Runnable {
		MissionDialogBuilder.Type mType = null;

		ManipulationGameSceneActivityShowMissionDialog (MissionDialogBuilder.Type type) {
			mType = type;
		}

		public void run() {
			sEntityRegistry.gameSceneActivity.showMissionDialog(sEntityRegistry.scene.getLoadedMission(), mType);
		}
	}

	public class ManipulationGameSceneActivitySoundPlay extends BaseEntity implements Runnable {
		int mResourceId;

		ManipulationGameSceneActivitySoundPlay (int resourceId) {
			mResourceId = resourceId;
		}

		public void run() {
			// The last argument is drawn from 0.7 up to 1.3, so repeated sounds vary.
			sEntityRegistry.soundManager.startSound(mResourceId, 1.0f, 1,
													0, 0.7f + (float)Math.random()*0.6f);
		}
	}
}
