/*
 * Tracks which screen the game shows, and turns touch, trackball and orientation events into calls
 * on the shared Input entity. Every state change goes through the five-argument setState, which
 * switches the activity's menus and bars, loads the matching scene mission, toggles update-only
 * pausing on the engine and reports the screen to the analytics tracker. The stored state is
 * replaced only after the branch runs, so a branch can still see the state it came from. A change
 * to the current state is ignored unless forced. Touch handling keeps a pinch distance and a
 * multi-touch flag between events to tell one-finger drags from two-finger zooms.
 */
package com.dralevan.bbfree;

import android.hardware.SensorEvent;
import android.os.SystemClock;
import android.util.FloatMath;
import android.view.MotionEvent;

public class GameState extends BaseEntity {

	//multi-touch zoom
	private float mOldPinchZoomDistance = 0.0f;

	/**
	 * Set when a second finger touches and cleared only by the next ACTION_DOWN, so the finger
	 * left after a pinch produces no drag events.
	 */
	private boolean mMultiTouched = false;
	
	public enum State {
		Invalid,
		MainMenu,
		MissionSelect,
		Mission
	};

	private State mState;

	
	public GameState() {
		sEntityRegistry.gameState = this;
		
		// Starting from Invalid lets the MainMenu change below pass the no-change check, and
		// because the old state is not Mission, it loads the background mission; the activity,
		// scene, engine and tracker must already be registered.
		mState = State.Invalid;
		setState(State.MainMenu, false, null);
	}

	public State getState() {
		return mState;
	}

	//show main menu from user's will
	public void showMainMenu() {
		// The menu sound plays only on this user-triggered path, after the state change.
		showMainMenu(false);
		sEntityRegistry.soundManager.startSound(R.raw.sfx_menu);
	}

	//show main menu
	public void showMainMenu(boolean force) {
		setState(State.MainMenu, false, null, force);
	}
		

	//игрок выбрал продолжать миссию после выхода в главное меню
	public void continueMission() {
		setState(State.Mission, true, null);
	}
	
	public void selectMission() {
		setState(State.MissionSelect, true, null);
	}
	
	//игрок возобновил миссию из паузы
	public void resumeMission() {
		setState(State.Mission, true, null);
	}

	//игрок выбрал какую-то конкретно миссию
	public void loadMission(Scene.Mission mission) {
		setState(State.Mission, false, mission);
	}
	
	//игрок выбрал перезапустить миссию из паузы
	public void reloadMission() {
		// Forced, so a reload while already in Mission is not skipped; it reloads the loaded
		// mission without the start dialog, then resumes the engine loop in case it was paused.
		setState(State.Mission, false, sEntityRegistry.scene.getLoadedMission(), true, false);
		sEntityRegistry.engine.resume();
	}
	
	
	private void setState(State newState, boolean resumeMission, Scene.Mission mission) {
		setState(newState, resumeMission, mission, false);
	}
	
	private void setState(State newState, boolean resumeMission, Scene.Mission mission, boolean force) {
		setState(newState, resumeMission, mission, force, true);
	}
	
	/**
	 * Менеджем состояний игры
	 * Есть два взаимоисключающих режима работы: изменение миссии новая/возобновленная (если resumeMission - то миссия возобновлена)
	 */
	private void setState(State newState, boolean resumeMission, Scene.Mission mission, boolean force, boolean showStartMissionDialog) {
		
		//ничего не делаем, если state не изменился и силой не попытались вызвать менеджер
		if (!force && mState == newState) {
			return;
		}
	
		
		switch (newState) {
			case Invalid: {
				break;
			} case MainMenu: {
				sEntityRegistry.gameSceneActivity.showMainMenu();
				sEntityRegistry.gameSceneActivity.showLogo();
				
				sEntityRegistry.gameSceneActivity.hideMissionSelectionBar();
				sEntityRegistry.gameSceneActivity.hideTimeSpeedBar();
				sEntityRegistry.gameSceneActivity.hideZoomBar();
				sEntityRegistry.gameSceneActivity.hideLifeBar();

				// Leaving a running mission for the menu only freezes updates and keeps the
				// mission for continueMission; a forced call drops it and loads the background
				// mission instead.
				if (mState == State.Mission && !force) {
					//поставим на паузу игру, покажем предложение продолжить
					sEntityRegistry.engine.pauseUpdate();

					sEntityRegistry.gameSceneActivity.showContinueRestart();
				} else {
					sEntityRegistry.gameSceneActivity.hideContinueRestart();
					
					//загрузим фоновую миссию и продолжим играть
					sEntityRegistry.scene.loadMission(Scene.Mission.MainMenuBackground);
					
					sEntityRegistry.engine.resumeUpdate();
				}
				

				sEntityRegistry.tracker.trackPageView(newState.name());
				sEntityRegistry.tracker.dispatch();
				
				break;
			} case MissionSelect: {
				sEntityRegistry.gameSceneActivity.hideMainMenu();
				sEntityRegistry.gameSceneActivity.hideLogo();
				sEntityRegistry.gameSceneActivity.showMissionSelectionBar();

				sEntityRegistry.gameSceneActivity.hideTimeSpeedBar();
				sEntityRegistry.gameSceneActivity.hideZoomBar();
				sEntityRegistry.gameSceneActivity.hideLifeBar();
				
				sEntityRegistry.scene.loadMission(Scene.Mission.MissionSelect);
				
				sEntityRegistry.engine.resumeUpdate();

				sEntityRegistry.tracker.trackPageView(newState.name());

				break;
			} case Mission: {
				sEntityRegistry.gameSceneActivity.hideMainMenu();
				sEntityRegistry.gameSceneActivity.hideLogo();
				sEntityRegistry.gameSceneActivity.hideMissionSelectionBar();

				sEntityRegistry.gameSceneActivity.showTimeSpeedBar();
				sEntityRegistry.gameSceneActivity.showZoomBar();
				sEntityRegistry.gameSceneActivity.showLifeBar();				


				//не грузим ничего, возвращаемся в игру
				if (!resumeMission) {
					//если просто из меню начали новую миссию - загрузим нужную миссию
					sEntityRegistry.scene.loadMission(mission, showStartMissionDialog);
					
					//compact memory
					Runtime.getRuntime().gc();

					//обновим время начала миссии
					sEntityRegistry.missionStartTime = SystemClock.uptimeMillis();
					
					sEntityRegistry.tracker.setCustomVar(1, "MissionID", mission.name(), 2);
					sEntityRegistry.tracker.trackPageView(newState.name());
				}
				
				// Runs for both new and resumed missions, lifting the update pause set when the
				// menu was shown.
				sEntityRegistry.engine.resumeUpdate();
				
				break;
			} default: {
				break;
			}
		}

		mState = newState;
	}

	public void onTrackballEvent(MotionEvent event) {
		sEntityRegistry.input.trackBallShift(new Vec2df(event.getX(), event.getY()), event.getEventTime());
	}

	public void onTouchEvent(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mOldPinchZoomDistance = 0.0f;
			sEntityRegistry.input.touchScreenTouchStart(
				new Vec2df(event.getX(0), event.getY(0)),
				event.getEventTime()
			);
			mMultiTouched = false;
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_CANCEL:
			// A nonzero stored distance marks an active pinch; a pinch whose two fingers start at
			// the same point counts as none.
			if (mOldPinchZoomDistance != 0.0f) {
				final float dist = calcDistance(event);
				sEntityRegistry.input.pinchZoomEnd(dist, event.getEventTime());
			} else if (!mMultiTouched) {
				sEntityRegistry.input.touchScreenTouchEnd(
					new Vec2df(event.getX(0), event.getY(0)),
					event.getEventTime()
				);
			}
			mOldPinchZoomDistance = 0.0f;
			break;

		case MotionEvent.ACTION_MOVE:
			if (mOldPinchZoomDistance != 0.0f) {
				final float dist = calcDistance(event);
				sEntityRegistry.input.pinchZoomMove(dist, event.getEventTime());
				mOldPinchZoomDistance = dist;
			} else if (!mMultiTouched) {
				sEntityRegistry.input.touchScreenTouchMove(
					new Vec2df(event.getX(0), event.getY(0)),
					event.getEventTime()
				);
			}
			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			// Starts a pinch from the distance between the first two pointers and cancels the
			// one-finger gesture begun at ACTION_DOWN.
			mOldPinchZoomDistance = calcDistance(event);
			sEntityRegistry.input.pinchZoomStart(mOldPinchZoomDistance, event.getEventTime());
			sEntityRegistry.input.touchScreenTouchCancel(new Vec2df(event.getX(0), event.getY(0)),
				event.getEventTime()
			);
			mMultiTouched = true;
			break;
		}
	}

	public void onOrientationEvent(SensorEvent event) {
		sEntityRegistry.input.orientationTilt(
			new Vec2df(event.values[1], event.values[2]), 
			SystemClock.uptimeMillis()
		);
	}	
	
	public void MissionSelectPast() {
		sEntityRegistry.input.triggerEvent(Input.TriggerEvent.MissionSelectPast);
	}
	
	public void MissionSelectFuture() {
		sEntityRegistry.input.triggerEvent(Input.TriggerEvent.MissionSelectFuture);
	}
	
	/**
	 * Straight-line distance between pointers 0 and 1, e.g. (0,0) and (30,40) give 50; the event
	 * must hold at least two pointers.
	 */
	private float calcDistance(MotionEvent event) {
		final float dx = event.getX(0) - event.getX(1);
		final float dy = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(dx*dx + dy*dy);
	}
}
