/*
 * Owns the game's mission catalogue and the per-scene play settings, and registers itself in
 * sEntityRegistry when constructed. loadMission pauses the engine, defers clearing of all objects,
 * resets settings, then either builds the main-menu or mission-select scene here (and resumes the
 * engine) or hands the mission to SceneLoader. Missions are numbered by epoch, with the numbering
 * derived from enum constant names and from getMissionCountInEpoch. Time speed and life limits are
 * clamped into range on every change, and the results are pushed to the activity's bars through
 * small Runnables posted to the UI thread.
 */
package com.dralevan.bbfree;

import java.lang.reflect.Field;

import android.util.Log;

import com.dralevan.bbfree.objects.Background;
import com.dralevan.bbfree.objects.Ball;
import com.dralevan.bbfree.objects.Horizon;
import com.dralevan.bbfree.objects.MissionSelectBall;
import com.dralevan.bbfree.objects.MissionSelectCamera;
import com.dralevan.bbfree.objects.ParticleSystem;
import com.dralevan.bbfree.objects.TrackingCamera;

public class Scene extends BaseEntity {
	// number of epochs
	public static int EPOCH_COUNT = 17;
	// max count of missions in epoch
	public static int MAX_MISSIONS_IN_EPOCH = 10;
	
	/**
	 * Current time speed and its bounds; checkTimeSpeed keeps mTimeSpeed inside [mTimeSpeedMin,
	 * mTimeSpeedMax] after every setter.
	 */
	private float    mTimeSpeed;
	private float    mTimeSpeedMin;
	private float    mTimeSpeedMax;
	
	/**
	 * Life limits are fractions kept within 0..1 with min not above max by checkLifeLimits.
	 */
	private float    mLifeMinLimit   = 0.0f;
	private float    mLifeMaxLimit   = 1.0f;
	
	private boolean  mDisableObjectViewableOptimisation  = false;
	
	/**
	 * Restored to DEFAULT_DENSITY by reset on every mission load.
	 */
	public float mDensity;
	private static float DEFAULT_DENSITY = 1.0f;
	
	/**
	 * Bound shape passed to cameras, as the mission-select camera does with Square.
	 */
	public enum Shape {
		Circle,
		Square
	}
	
	public Scene() {
		super();
		// Publishes this instance as the registry's scene, so other entities reach it through
		// sEntityRegistry.
		sEntityRegistry.scene = this;
		mLoadedMission = Mission.Invalid;
	}
	
	/**
	 * Constants named mission_EE_MM carry epoch and mission ids parsed from their names; the three
	 * non-mission constants keep -1 for all ids.
	 */
	public enum Mission {
		Invalid(),
		MainMenuBackground(),
		MissionSelect(),
		
		mission_00_00(),              // 0
		
		mission_01_00(),              // 1
		mission_01_01(),              // 2
		mission_01_02(),              // 3
		
		mission_02_00(),              // 4
		mission_02_01(),              // 5
		mission_02_02(),              // 6
		
		mission_03_00(),              // 7
		mission_03_01(),              // 8
		mission_03_02(),              // 9
		
		mission_04_00(),              // 10
		mission_04_01(),              // 11
		mission_04_02(),              // 12
		
		mission_05_00(),              // 13
		mission_05_01(),              // 14
		mission_05_02(),              // 15
		
		mission_06_00(),              // 16
		mission_06_01(),              // 17
		mission_06_02(),              // 18
		
		mission_07_00(),              // 19
		mission_07_01(),              // 20
		mission_07_02(),              // 21
		
		mission_08_00(),              // 22
		mission_08_01(),              // 23
		mission_08_02(),              // 24
		
		mission_09_00(),              // 25
		mission_09_01(),              // 26
		mission_09_02(),              // 27
		
		mission_10_00(),              // 28
		mission_10_01(),              // 29
		mission_10_02(),              // 30
		
		mission_11_00(),              // 31
		mission_11_01(),              // 32
		mission_11_02(),              // 33
		
		mission_12_00(),              // 34
		mission_12_01(),              // 35
		mission_12_02(),              // 36
		
		mission_13_00(),              // 37
		mission_13_01(),              // 38
		mission_13_02(),              // 39
		
		mission_14_00(),              // 40
		mission_14_01(),              // 41
		mission_14_02(),              // 42
		
		mission_15_00(),              // 43
		mission_15_01(),              // 44
		mission_15_02(),              // 45
		
		mission_16_00(),              // 46
		
		;
		
		/**
		 * Only names starting with "mission_" are parsed, so Invalid, MainMenuBackground and
		 * MissionSelect stay at -1.
		 */
		private Mission() {
			if (name().startsWith("mission_")) {
				// Characters 8-9 of "mission_05_02" are "05" and characters 11-12 are "02", so the
				// name must keep this exact two-digit layout.
				mEpochId = Integer.parseInt(name().substring(8, 10));
				mMissionId = Integer.parseInt(name().substring(11, 13));
				// Running number: epoch 0 has one mission, and each later epoch three, so
				// mission_05_02 gives 2 + 1 + (5 - 1) * 3 = 15, matching the index comments above.
				mMissionNo = mMissionId;
				if (mEpochId > 0) {
					mMissionNo++;
				}
				if (mEpochId > 1) {
					mMissionNo += (mEpochId - 1) * 3;
				}
			}
		}
		
		public int getEpochId() {
			return mEpochId;
		}
		public int getMissionId() {
			return mMissionId;
		}
		public int getMissionNo() {
			return mMissionNo;
		}
		
		private int mEpochId = -1;
		private int mMissionId = -1;
		private int mMissionNo = -1;
	}
	
	public void loadMission(Mission mission) {
		loadMission(mission, true);
	}
	
	/**
	 * Teardown happens before the new scene is built; the object manager calls are deferred, so
	 * clearing and adding are queued rather than applied at once.
	 */
	public void loadMission(Mission mission, boolean showStartMissionDialog) {
		sEntityRegistry.engine.pause();
		sEntityRegistry.objectManager.deferClear();
		
		// While the scene is being built, getLoadedMission reports Invalid; the real mission is
		// stored only after loading finishes.
		mLoadedMission = Mission.Invalid;
		reset();
		
		switch (mission) {
		case MainMenuBackground:
			loadSceneMainMenuBackground();
			sEntityRegistry.engine.resume();
			break;
		case MissionSelect:
			loadSceneMissionSelect();
			sEntityRegistry.engine.resume();
			break;
		// Mission scenes come from SceneLoader, and this branch does not resume the engine, unlike
		// the two built-in scenes.
		default:
			mSceneLoader.loadScene(mission);
			if (showStartMissionDialog) {
				sEntityRegistry.gameSceneActivity.showMissionDialog(
						mission, MissionDialogBuilder.Type.Start);
			}
			break;
		}
		mLoadedMission = mission;
	}

	public Mission getLoadedMission() {
		return mLoadedMission;
	}
	
	private Mission mLoadedMission;
	private final SceneLoader  mSceneLoader = new SceneLoader();
	
	/**
	 * Builds the menu backdrop: three parallax background layers, a central ball that the camera
	 * tracks and six balls orbiting it.
	 */
	private void loadSceneMainMenuBackground() {
		Horizon h1 = new Horizon();
		h1.setRadius(3000.0f);
		h1.setBehavior(Horizon.Behavior.Reflective);
		
		sEntityRegistry.objectManager.deferSetSingletoneObject(
				ObjectManager.SingletoneObject.Horizon, h1);
		
		Background back1 = new Background();
		back1.setTexture(R.drawable.bb_back1);
		back1.setTextureScale(1.5f);
		back1.setMoveScale(0.9f);
		back1.setRenderPriority(10);
		sEntityRegistry.objectManager.deferAddObject(back1);

		Background back2 = new Background();
		back2.setTexture(R.drawable.bb_back2);
		back2.setTextureScale(2.2f);
		back2.setMoveScale(0.2f);
		back2.setRenderPriority(11);
		sEntityRegistry.objectManager.deferAddObject(back2);
		
		Background back3 = new Background();
		back3.setTexture(R.drawable.bb_back2);
		back3.setTextureScale(3.4f);
		back3.setMoveScale(2.2f);
		back3.setRenderPriority(1100);
		sEntityRegistry.objectManager.deferAddObject(back3);
		
		// b1 sits at the origin and is the tracking target, so the other balls' velocities are
		// computed relative to it.
		Ball b1 = new Ball();
		b1.setRadius(100);
		b1.setPos(new Vec2df(0, 0));
		b1.setForceGenerate(1200.0f, false);
		b1.setForceAddictionGravity(true);
		sEntityRegistry.objectManager.deferSetSingletoneObject(
				ObjectManager.SingletoneObject.CameraTrackingObject, b1);

		Ball  b2 = new Ball();
		b2.setRadius(30);
		b2.setPos(new Vec2df(0, -180));
		b2.setForceGenerate(1200.0f, false);
		b2.setForceAddictionGravity(true);
		// Each satellite's velocity is perpendicular to its offset from b1 at the origin, with
		// magnitude from Ball.calcOrbitalSpeed, so it starts on a circular-style orbit.
		b2.setVelocity(new Vec2df(Ball.calcOrbitalSpeed(b2, b1), 0.0f));
		sEntityRegistry.objectManager.deferAddObject(b2);

		Ball  b2_ = new Ball();
		b2_.setRadius(20);
		b2_.setPos(new Vec2df(180, 0));
		b2_.setForceGenerate(1200.0f, false);
		b2_.setForceAddictionGravity(true);
		b2_.setVelocity(new Vec2df(0.0f, Ball.calcOrbitalSpeed(b2_, b1)));
		sEntityRegistry.objectManager.deferAddObject(b2_);

		Ball  b2__ = new Ball();
		b2__.setRadius(15);
		b2__.setPos(new Vec2df(0, 180));
		b2__.setForceGenerate(1200.0f, false);
		b2__.setForceAddictionGravity(true);
		b2__.setVelocity(new Vec2df(-Ball.calcOrbitalSpeed(b2__, b1), 0.0f));
		sEntityRegistry.objectManager.deferAddObject(b2__);

		Ball  b2___ = new Ball();
		b2___.setRadius(40);
		b2___.setPos(new Vec2df(-180, 0));
		b2___.setForceGenerate(1200.0f, false);
		b2___.setForceAddictionGravity(true);
		b2___.setVelocity(new Vec2df(0.0f, -Ball.calcOrbitalSpeed(b2___, b1)));
		sEntityRegistry.objectManager.deferAddObject(b2___);

		Ball  b3 = new Ball();
		b3.setRadius(50);
		b3.setPos(new Vec2df(0, 350));
		b3.setForceGenerate(1200.0f, false);
		b3.setForceAddictionGravity(true);
		b3.setVelocity(new Vec2df(Ball.calcOrbitalSpeed(b3, b1),0.0f));
		sEntityRegistry.objectManager.deferAddObject(b3);
		

		Ball  b3_ = new Ball();
		b3_.setRadius(40);
		b3_.setPos(new Vec2df(500, 0));
		b3_.setForceGenerate(1200.0f, false);
		b3_.setForceAddictionGravity(true);
		b3_.setVelocity(new Vec2df(0, Ball.calcOrbitalSpeed(b3_, b1)));
		sEntityRegistry.objectManager.deferAddObject(b3_);

		// Viewport centre is offset from the origin, so the orbiting system is not in the middle
		// of the screen.
		TrackingCamera cam = new TrackingCamera();
		cam.setViewportSizeMinDim(1300.0f);
		cam.setTrackingSizeRatio(2.0f);
		cam.setViewportCenter(new Vec2df(1200.0f, -700.0f));
		sEntityRegistry.objectManager.deferSetSingletoneObject(
				ObjectManager.SingletoneObject.Camera, cam);
	}
	
	/**
	 * Lays out one MissionSelectBall per mission around a fixed centre ball for epoch 0, then
	 * places the camera on the first epoch not yet fully completed.
	 */
	private void loadSceneMissionSelect() {
		// загружаем фон
		Background back = new Background();
		back.setTexture(R.drawable.bb_back1);
		back.setTextureScale(0.8f);
		back.setLockScaleToCam(true);
		back.setMoveScale(0.9f);
		back.setRenderPriority(10);
		sEntityRegistry.objectManager.deferAddObject(back);
		
		// миссия нулевой эпохи стоит в центре, без орбиты
		MissionSelectBall centerBall = new MissionSelectBall(0, 0);
		centerBall.setRadius(80.0f);
		sEntityRegistry.objectManager.deferAddObject(centerBall);
		
		float phi = 0;
		// строим миссии
		for (int e = 1; e < getEpochCount(); ++e) {
			// Each epoch's group is rotated a further 2π/48, and inside an epoch the three balls
			// are 2π/3 apart.
			phi += 2.0 * Math.PI / 48;
			for (int m = 0; m < getMissionCountInEpoch(e); ++m) {
				MissionSelectBall ball = new MissionSelectBall(e, m);
				// Size and orbit grow with e² + 1: epoch 1 gives radius 160 and orbit 360. The
				// last epoch uses radius factor 100 and a negative last orbit argument, so epoch
				// 16 gets radius 25700 on orbit 46260.
				if (e < getEpochCount() - 1) {
					ball.setRadius((float)(80 * (Math.pow(e, 2.0) + 1.0)));
					ball.setOrbit(Vec2df.zero, (float)(180 * (Math.pow(e, 2.0) + 1.0)), phi + m * (float)Math.PI * 2f / 3f, 0.5f);
				}
				else {
					ball.setRadius((float)(100 * (Math.pow(e, 2.0) + 1.0)));
					ball.setOrbit(Vec2df.zero, (float)(180 * (Math.pow(e, 2.0) + 1.0)), phi + m * (float)Math.PI * 2f / 3f, -0.5f);
				}
				sEntityRegistry.objectManager.deferAddObject(ball);
			}
		}
		
		// With nothing completed getLastCompletedEpochId returns -1, so selection starts at epoch
		// 0; when all are done it is clamped to the last epoch.
		int selectedEpoch = getLastCompletedEpochId() + 1;			
		if (selectedEpoch >= EPOCH_COUNT) {
			selectedEpoch = EPOCH_COUNT - 1;
		}
		
		// A negative lastEpochLimit means no limit; otherwise selection cannot pass it.
		if (sEntityRegistry.lastEpochLimit >= 0 && selectedEpoch > sEntityRegistry.lastEpochLimit) {
			selectedEpoch = sEntityRegistry.lastEpochLimit;
		}
		
		
		// The camera gets the selected epoch as its limit; in developer mode with the option set,
		// -1 is passed instead.
		int epochLimit = selectedEpoch;
		if (sEntityRegistry.developer && sEntityRegistry.options.developerAllowAnyEpoch) {
			epochLimit = -1;
		}
		
		MissionSelectCamera cam = new MissionSelectCamera(selectedEpoch, epochLimit);
			
		cam.setSizeInertia(2.0f);
		cam.setBound(Scene.Shape.Square, 500000);
		
		cam.setTrackingSizeRatio(2.0f);
		sEntityRegistry.objectManager.deferSetSingletoneObject(
				ObjectManager.SingletoneObject.Camera, cam);
		
		ParticleSystem particle = new ParticleSystem();
		sEntityRegistry.objectManager.deferSetSingletoneObject(
				ObjectManager.SingletoneObject.ParticleSystem, particle);
	}
	
	public final int getEpochCount() {
		return EPOCH_COUNT;
	}
	
	public final String getEpochName(int epochId) {
		if (epochId < 0 || epochId >= getEpochCount()) {
			return null;
		}
		return (String)sEntityRegistry.gameSceneActivity.getText(getEpochNameResourceId(epochId));
	}
	
	public final int getMissionCountInEpoch(int epochId) {
		if (epochId < 0 || epochId >= getEpochCount()) {
			return -1;
		}
		// The first and the last epoch hold one mission each, and the rest hold three, giving 47
		// missions numbered 0..46.
		return ((epochId == 0 || epochId == EPOCH_COUNT - 1) ? 1 : 3);
	}
	
	// начальный номер миссии в эпохе. если миссия первая в игре то ее номер 0
	public final int getFirstMissionNoInEpoch(int epochId) {
		if (epochId < 0 || epochId >= getEpochCount()) {
			return -1;
		}
		int ret = 0;
		// Sums the sizes of the earlier epochs: epoch 2 starts at 1 + 3 = 4.
		for (int i = 0; i < epochId; i++) {
			ret += getMissionCountInEpoch(i);
		}
		return ret;
	}
	
	public final Mission getMissionByEpochIdAndMissionId(int epochId, int missionId) {
		int mic = getMissionCountInEpoch(epochId);
		// An epoch out of range yields -1 and so returns Invalid, as does a missionId at or above
		// the epoch's count.
		if (mic < 0 || missionId >= mic) {
			return Mission.Invalid;
		}
		// Rebuilds the constant's name, so enum names must follow this format for valueOf to find
		// them.
		String name = String.format("mission_%02d_%02d", epochId, missionId);
		return Mission.valueOf(name);
	}
	
	public final Mission getMissionByNo(int missionNo) {
		// Linear scan; -1 matches Invalid first, since it is declared first and the non-mission
		// constants all carry -1.
		for (Mission m : Mission.values()) {
			if (m.getMissionNo() == missionNo) {
				return m;
			}
		}
		return Mission.Invalid;
	}
	
	// последняя полностью пройденная эпоха
	public final int getLastCompletedEpochId() {
		// Walks epochs in order and stops at the first incomplete mission, so an epoch counts only
		// if it and every earlier epoch are complete.
		for (int i = 0; i < EPOCH_COUNT; ++i) {
			int firstMisNo = getFirstMissionNoInEpoch(i);
			
			for (int m = 0; m < getMissionCountInEpoch(i); ++m) {
				// missionCompleted is indexed by mission number, the first number of the epoch
				// plus the mission id.
				if (sEntityRegistry.options.missionCompleted[firstMisNo + m] == false) {
					// Returns -1 when mission 0 is incomplete.
					return i - 1;
				}
			}
		}
		return EPOCH_COUNT - 1;
	}
	public final String getMissionNameByEpochIdAndMissionId(int epochId, int missionId) {
		return (String)sEntityRegistry.gameSceneActivity.getText(
				getMissionNameResourceId(epochId, missionId));
	}
	
	/**
	 * Looks up the string resource named like "epoch_05" through reflection on R.string.
	 */
	private final int getEpochNameResourceId(int epochId) {
		String name = String.format("epoch_%02d", epochId);
		return getResourceIdByClassAndFieldName(R.string.class, name);
	}
	
	private final int getMissionNameResourceId(int epochId, int missionId) {
		String name = String.format("mission_%02d_%02d", epochId, missionId);
		return getResourceIdByClassAndFieldName(R.string.class, name);
	}
	
	public final int getDrawableResourceId(String drawableName) {
		return getResourceIdByClassAndFieldName(R.drawable.class, drawableName);
	}
	
	/**
	 * Reads a public static int field, such as a generated resource id, by name; each caught
	 * reflection failure is logged and yields -1.
	 */
	public static final int getResourceIdByClassAndFieldName(Class clazz, String fieldName) {
		try {
			Field field = clazz.getField(fieldName);
			// The null target works because resource id fields are static.
			return field.getInt(null);
		} catch (SecurityException e) {
			Log.e("getResourceIdByClassAndFieldName", "SecurityException. class: " + clazz.toString() + " field: " + fieldName);
			return -1;
		} catch (NoSuchFieldException e) {
			Log.e("getResourceIdByClassAndFieldName", "NoSuchFieldException. class: " + clazz.toString() + " field: " + fieldName);
			return -1;
		} catch (IllegalArgumentException e) {
			Log.e("getResourceIdByClassAndFieldName", "IllegalArgumentException. class: " + clazz.toString() + " field: " + fieldName);
			return -1;
		} catch (IllegalAccessException e) {
			Log.e("getResourceIdByClassAndFieldName", "IllegalAccessException. class: " + clazz.toString() + " field: " + fieldName);
			return -1;
		}
	}
	
	/**
	 * Restores defaults at every loadMission: time speed 1 within bounds 1..2, full life range
	 * 0..1, and viewability optimisation enabled.
	 */
	public void reset() {
		mDensity = DEFAULT_DENSITY;
		
		// Bounds are set before the speed so the new speed is clamped against the new bounds;
		// setTimeSpeed also forwards the value to the engine thread.
		setTimeSpeedBounds(1.0f, 2.0f);
		setTimeSpeed(1.0f);
		
		setLifeLimits(0.0f, 1.0f);
		
		setDisableObjectViewableOptimisation(false);
	}
	
	/**
	 * Maps a 0..1 fraction linearly onto the bounds: with bounds 1..2, a part of 0.5 gives 1.5.
	 * The time speed bar is not updated from here.
	 */
	public void setTimeSpeedPart(float timeSpeedPart) {
		setTimeSpeed(mTimeSpeedMin + (mTimeSpeedMax - mTimeSpeedMin) * timeSpeedPart, false);
	}
	
	public void setTimeSpeed(float timeSpeed, boolean doUpdateTimeSpeedBar) {
		mTimeSpeed = timeSpeed;
		checkTimeSpeed();
		
		// The engine thread gets the clamped value, not the requested one.
		sEntityRegistry.engineThread.setTimeSpeed(mTimeSpeed);
		
		if (doUpdateTimeSpeedBar) {
			updateTimeSpeedBar();
		}
	}
	
	public void setTimeSpeed(float timeSpeed) {
		setTimeSpeed(timeSpeed, true);
	}
	
	public float getTimeSpeed() {
		return mTimeSpeed;
	}
	
	/**
	 * If max is below min, max is raised to min; the current speed is then re-clamped but not
	 * forwarded to the engine thread.
	 */
	public void setTimeSpeedBounds(float timeSpeedMin, float timeSpeedMax) {
		mTimeSpeedMin = timeSpeedMin;
		mTimeSpeedMax = timeSpeedMax;
		checkTimeSpeedBounds();
		checkTimeSpeed();
	}
	
	public float getTimeSpeedMin() {
		return mTimeSpeedMin;
	}
	
	public float getTimeSpeedMax() {
		return mTimeSpeedMax;
	}
	
	private void checkTimeSpeedBounds() {
		if (mTimeSpeedMax < mTimeSpeedMin) {
			mTimeSpeedMax = mTimeSpeedMin;
		}
	}
	
	private void checkTimeSpeed() {
		if (mTimeSpeed < mTimeSpeedMin) {
			mTimeSpeed = mTimeSpeedMin;
		}
		else if (mTimeSpeed > mTimeSpeedMax) {
			mTimeSpeed = mTimeSpeedMax;
		}
	}
	
	/**
	 * Sends the speed as its fraction of the bounds range, the inverse of setTimeSpeedPart.
	 */
	private void updateTimeSpeedBar() {
		ManipulationGameSceneActivitySetTimeSpeed helper = 
			new ManipulationGameSceneActivitySetTimeSpeed((mTimeSpeed - mTimeSpeedMin)/(mTimeSpeedMax - mTimeSpeedMin));
		sEntityRegistry.gameSceneActivity.runOnUiThread(helper);
	}
	
	/**
	 * Captures the value at creation and applies it to the activity when run on the UI thread.
	 */
	public class ManipulationGameSceneActivitySetTimeSpeed extends BaseEntity implements Runnable {
		ManipulationGameSceneActivitySetTimeSpeed(float value) {
			super();
			this.mValue = value;
		}

		public void run() {
			sEntityRegistry.gameSceneActivity.setTimeSpeedBarValue(mValue);
		}
		float mValue;
	}
	
	
	/**
	 * Clamps the limits and always posts the result to the life bar, even when nothing changed.
	 */
	public void setLifeLimits(float minLimit, float maxLimit) {
		mLifeMinLimit = minLimit;
		mLifeMaxLimit = maxLimit;
		checkLifeLimits();
		updateLifeLimitsBar();
	}
	
	public void setDisableObjectViewableOptimisation(boolean set) {
		mDisableObjectViewableOptimisation = set;
	}
	
	final public boolean getDisableObjectViewableOptimisation() {
		return mDisableObjectViewableOptimisation;
	}
	
	/**
	 * Each limit is first clamped to 0..1, then max is raised to min: (0.8, 0.3) becomes (0.8,
	 * 0.8).
	 */
	private void checkLifeLimits() {
		if (mLifeMinLimit < 0.0f) {
			mLifeMinLimit = 0.0f;
		} else if (mLifeMinLimit > 1.0f) {
			mLifeMinLimit = 1.0f;
		}
		if (mLifeMaxLimit < 0.0f) {
			mLifeMaxLimit = 0.0f;
		} else if (mLifeMaxLimit > 1.0f) {
			mLifeMaxLimit = 1.0f;
		}
		if (mLifeMaxLimit < mLifeMinLimit) {
			mLifeMaxLimit = mLifeMinLimit;
		}
	}
	
	public float getLifeMinLimit() {
		return mLifeMinLimit;
	}
	
	public float getLifeMaxLimit() {
		return mLifeMaxLimit;
	}
	
	private void updateLifeLimitsBar() {
		ManipulationGameSceneActivitySetLifeLimits helper = 
			new ManipulationGameSceneActivitySetLifeLimits(mLifeMinLimit, mLifeMaxLimit);
		sEntityRegistry.gameSceneActivity.runOnUiThread(helper);
	}
	
	/**
	 * Carries the clamped limits to setLifeBarLimits on the UI thread.
	 */
	public class ManipulationGameSceneActivitySetLifeLimits extends BaseEntity implements Runnable {
		ManipulationGameSceneActivitySetLifeLimits(float min, float max) {
			super();
			this.mMin = min;
			this.mMax = max;
		}

		public void run() {
			sEntityRegistry.gameSceneActivity.setLifeBarLimits(mMin, mMax);
		}
		float mMin;
		float mMax;
	}

	/**
	 * True only when the mission belongs to the epoch set as lastEpochLimit and every mission of
	 * that epoch is marked completed.
	 */
	public boolean checkAllMissionsDone(Mission mission) {
		if (mission.getEpochId() == sEntityRegistry.lastEpochLimit) {
			int firstMisNo = getFirstMissionNoInEpoch(sEntityRegistry.lastEpochLimit);

			for (int m = 0; m < getMissionCountInEpoch(sEntityRegistry.lastEpochLimit); ++m) {
				if (sEntityRegistry.options.missionCompleted[firstMisNo + m] == false) {
					return false;
				}
			}
			return true;
		}
		return false;
	}
	
}
