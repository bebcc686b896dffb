/*
 * Plays through mission selection and missions on a fresh Play per test: the epoch bar and its
 * past and future arrows, the start dialog that opens after a tap, winning, failing and retrying,
 * the end of the free epochs, the time and zoom bars with pinch zoom, and tilt and trackball
 * steering. Helpers find a mission ball through the game's own hit test, tap it, confirm its start
 * dialog and run seconds until a result dialog appears. Input is sent as MotionEvents and
 * orientation sensor events built in the test, and each helper runs frames afterwards so the game
 * handles the input before the asserts.
 */
package com.dralevan.bbfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dralevan.bbfree.objects.MissionCamera;
import com.dralevan.bbfree.objects.MissionSelectBall;
import com.dralevan.bbfree.objects.TrackingCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class MissionFlowTest {
	private Play play;

	@Before
	public void launch() {
		play = new Play();
	}

	@After
	public void destroy() {
		play.destroy();
	}

	/** Finds where the mission's ball shows on screen, through the game's own hit test. */
	private void tapMission(Scene.Mission mission) {
		// Scans a 480 by 800 area on a 20 px grid, row by row from the top left, and taps the
		// first point whose nearest hit is that mission's ball.
		for (int y = 20; y < 800; y += 20) {
			for (int x = 20; x < 480; x += 20) {
				Object hit = Play.registry().objectManager.getNearestCollisionWithScreenPoint(new Vec2df(x, y));
				if (hit instanceof MissionSelectBall && ((MissionSelectBall) hit).getMission() == mission) {
					play.touch(x, y, 0);
					return;
				}
			}
		}
		// Reached when no grid point hits the ball, for example when the ball is off screen or
		// falls between grid points.
		throw new AssertionError("no ball for " + mission + " on screen");
	}

	/** From mission select: picks the mission, starts it and plays without input until a result shows. */
	private void playMission(Scene.Mission mission) {
		tapMission(mission);
		// Waits past the two seconds before the start dialog opens; its positive button starts the
		// mission.
		play.seconds(2.5);
		play.clickDialog(R.id.positiveButton);
		// Up to 60 one-second steps with no input; the loop stops at the first dialog of any kind,
		// win or loss.
		for (int i = 0; i < 60 && Play.dialog() == null; i++) {
			play.seconds(1);
		}
	}

	private void dialogSays(int titleId) {
		assertNotNull(Play.dialog());
		assertEquals(play.activity.getString(titleId),
				Play.dialogText(R.id.title));
	}

	@Test
	public void missionSelectShowsTheFirstEpochOnly() {
		play.click(R.id.mainMenuSelectMission);
		assertEquals(GameState.State.MissionSelect, Play.registry().gameState.getState());
		assertTrue(play.shown(R.id.missionSelectionBar));
		assertFalse(play.shown(R.id.mainMenu));
		// A fresh game has only the first epoch open, so neither arrow may show.
		assertEquals("Big Bang", play.epochBar());
		assertFalse(play.shown(R.id.missionSelectionBarPast));
		assertFalse(play.shown(R.id.missionSelectionBarFuture));
	}

	@Test
	public void tapHighlightsAMissionAndTwoSecondsLaterItsStartDialogOpens() {
		play.click(R.id.mainMenuSelectMission);
		// The screen centre holds mission 00_00; the tap alone must not open a dialog.
		play.touch(240, 400, 0);
		assertNull(Play.dialog());
		assertFalse(play.shown(R.id.missionSelectionBarPast));
		play.seconds(2.5);
		assertEquals(Scene.Mission.mission_00_00, Play.registry().scene.getLoadedMission());
		dialogSays(R.string.mission_dialog_start_defined_00_00_title);
		assertEquals("Back", Play.dialogText(R.id.negativeButton));
		// The start dialog keeps the engine paused until its positive button is clicked.
		assertTrue(Play.registry().engine.isPaused());
		play.clickDialog(R.id.positiveButton);
		assertFalse(Play.registry().engine.isPaused());
		assertTrue(play.shown(R.id.glsurfaceview));
		assertEquals(GameState.State.Mission, Play.registry().gameState.getState());
	}

	@Test
	public void winningSavesTheMissionAndOpensTheNextEpochWherePastAndFutureMove() {
		play.click(R.id.mainMenuSelectMission);
		playMission(Scene.Mission.mission_00_00);
		dialogSays(R.string.mission_dialog_win_default_title);
		// With no input the player must keep at least 90% of its life through the win.
		assertTrue(play.lifeBar().getValue() >= 0.9f);
		// The win must already be saved under missionCompleted_0 before the dialog is closed.
		assertTrue(play.activity.getPreferences(Activity.MODE_PRIVATE).getBoolean("missionCompleted_0", false));
		play.clickDialog(R.id.positiveButton);
		// Closing the win dialog must move to the next epoch, where only the past arrow shows.
		assertEquals("Inflation", play.epochBar());
		assertTrue(play.shown(R.id.missionSelectionBarPast));
		assertFalse(play.shown(R.id.missionSelectionBarFuture));
		play.click(R.id.missionSelectionBarPast);
		play.seconds(0.5);
		assertEquals("Big Bang", play.epochBar());
		assertTrue(play.shown(R.id.missionSelectionBarFuture));
		// A trackball move with y = 3 must step the selection one epoch forward, back to
		// Inflation.
		play.activity.onTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 3, 0));
		play.seconds(1);
		assertEquals("Inflation", play.epochBar());
	}

	@Test
	public void touchSteersThePlayerAwayByEmittingMatterUntilTheMissionFailsAndRetryReloadsIt() {
		play.startFirstMission();
		float mass = Play.player().getMass();
		// the player's ball sits at the centre of the screen: touch above it
		play.touch(240, 100, 1);
		assertTrue(Play.player().getMass() < mass);
		assertTrue(Play.player().getVelocity().y < 0);
		float life = play.lifeBar().getValue();
		// Up to ten more one-second touches keep the player losing matter until the fail dialog
		// shows; life must have dropped by then.
		for (int i = 0; i < 10 && Play.dialog() == null; i++) {
			play.touch(240, 100, 1);
		}
		assertTrue(play.lifeBar().getValue() < life);
		dialogSays(R.string.mission_dialog_fail_default_title);
		play.clickDialog(R.id.positiveButton);
		assertNull(Play.dialog());
		assertEquals(GameState.State.Mission, Play.registry().gameState.getState());
		// Retry reloads the mission, so the player is back at its starting radius of 40.
		assertEquals(40f, Play.player().getRadius(), 0.01f);
	}

	@Test
	public void winningTheLastFreeEpochOffersTheFullVersion() {
		play.click(R.id.mainMenuSelectMission);
		Scene scene = Play.registry().scene;
		// Win dialogs are checked and closed for every mission except those in epoch 2 from
		// mission 2 on; the last mission played must leave the free-last dialog open.
		for (int epoch = 0; epoch <= 2; epoch++) {
			for (int mission = 0; mission < scene.getMissionCountInEpoch(epoch); mission++) {
				playMission(scene.getMissionByEpochIdAndMissionId(epoch, mission));
				if (epoch < 2 || mission < 2) {
					dialogSays(R.string.mission_dialog_win_default_title);
					play.clickDialog(R.id.positiveButton);
					play.seconds(1);
				}
			}
		}
		dialogSays(R.string.mission_dialog_free_last_default_title);
		play.clickDialog(R.id.positiveButton);
		// Its positive button must open the full version's store page and return to the main menu.
		Intent market = shadowOf(play.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.dralevan.bb", market.getDataString());
		assertEquals(GameState.State.MainMenu, Play.registry().gameState.getState());
		play.click(R.id.mainMenuSelectMission);
		// Mission select must then open on the third epoch with no future arrow, and the game must
		// stay the free version.
		assertEquals("Quark soup", play.epochBar());
		assertFalse(play.shown(R.id.missionSelectionBarFuture));
		assertFalse(Play.registry().isFullVersion);
	}

	@Test
	public void timeSpeedBarZoomBarAndPinchAct() {
		play.startFirstMission();
		SeekBarSimply timeBar = null;
		SeekBarSimply zoomBar = null;
		ViewGroup frame = (ViewGroup) play.activity.findViewById(R.id.mainFrame);
		for (int i = 0; i < frame.getChildCount(); i++) {
			View child = frame.getChildAt(i);
			if (child instanceof SeekBarSimply) {
				// The two bars are told apart by shape: the wider one is taken as the time bar,
				// the taller one as the zoom bar.
				if (child.getWidth() > child.getHeight()) {
					timeBar = (SeekBarSimply) child;
				} else {
					zoomBar = (SeekBarSimply) child;
				}
			}
		}
		// the handle starts at the left end, just past the 32 px arrow
		drag(timeBar, 40, timeBar.getHeight() - 10, timeBar.getWidth(), timeBar.getHeight() - 10);
		assertEquals(3f, Play.registry().engine.getTimeSpeed(), 0.01f);

		MissionCamera camera = (MissionCamera) Play.registry().objectManager
				.getSingletoneObject(ObjectManager.SingletoneObject.Camera);
		float ratio = camera.getTrackingSizeRatio();
		// Two fingers go from 100 to 150 px apart; the spread must lower the tracking size ratio.
		pinch(MotionEvent.ACTION_DOWN, 1, 0);
		// The pointer index is shifted into the action so that the second finger is the one going
		// down and up.
		pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 100);
		pinch(MotionEvent.ACTION_MOVE, 2, 150);
		pinch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 150);
		assertTrue(camera.getTrackingSizeRatio() < ratio);

		// the vertical handle sits below the 32 px top arrow, as far down as the value is low
		int track = zoomBar.getHeight() - 48 - 32 - 32;
		// Handle centre is the 32 px arrow, plus the part of the track above the handle for this
		// value, plus half the 48 px handle; with a 288 px track and value 0.5 that is 32 + 144 +
		// 24 = 200.
		int handleY = 32 + Math.round(track * (1 - zoomBar.getValue())) + 24;
		// Dragging to the bottom takes the value to its minimum, which must put the ratio at its
		// upper bound.
		drag(zoomBar, zoomBar.getWidth() - 10, handleY, zoomBar.getWidth() - 10, zoomBar.getHeight());
		assertEquals(camera.getTrackingSizeRatioMaxBounded(), camera.getTrackingSizeRatio(), 0.01f);

		// a smaller bound on the view, as a scene's setBoundRadius gives: the ratio follows the bound
		camera.setBoundRadius(Play.player().getRadius() * 10);
		// Two frames run before the new bound is checked.
		play.frames(2);
		assertTrue(camera.getTrackingSizeRatioMaxBounded() <= 10f);
		assertEquals(camera.getTrackingSizeRatioMaxBounded(), camera.getTrackingSizeRatio(), 0.01f);

		// a ratio that a scene sets before the camera's first update stays as set
		TrackingCamera loading = new TrackingCamera();
		loading.setTrackingSizeRatio(8f);
		assertEquals(8f, loading.getTrackingSizeRatio(), 0f);
	}

	private void drag(View bar, float fromX, float fromY, float toX, float toY) {
		// Events go straight to the bar view, not through the activity, and three frames then run
		// so the game reads the new value.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, toX, toY, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toX, toY, 0));
		play.frames(3);
	}

	/** Fingers at the screen centre and {@code apart} pixels below it. */
	private void pinch(int action, int fingers, float apart) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
		for (int i = 0; i < fingers; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = 240;
			coords[i].y = 400 + i * apart;
		}
		// Pressure and size 1, with no meta state, button state, edge flags or source; each call
		// also runs two frames.
		play.activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, fingers, properties, coords,
				0, 0, 1, 1, 0, 0, 0, 0));
		play.frames(2);
	}

	/** Holds a tilt for half a second, a sensor reading each frame as the device sends them. */
	private void tilt(float x, float y) {
		for (int i = 0; i < 10; i++) {
			// TYPE_ORIENTATION values are azimuth, pitch and roll; x and y go into the second and
			// third slots.
			play.activity.onSensorChanged(SensorEventBuilder.newBuilder()
					.setSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION))
					.setValues(new float[] {0, x, y}).build());
			play.frames(1);
		}
	}

	@Test
	public void tiltAndTrackballSteerOnlyWhenEnabledInOptionsWithADeadZoneAndAClamp() {
		play.startFirstMission();
		float mass = Play.player().getMass();
		// With tilt and trackball off in options, neither input may take matter from the ball.
		tilt(20, 20);
		play.activity.onTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, 1, 0));
		play.frames(2);
		assertEquals(mass, Play.player().getMass(), 0f);

		play.back();
		play.click(R.id.mainMenuOptions);
		// Both controls are switched on in the options dialog, then Continue resumes the same
		// mission.
		Play.dialog().findViewById(R.id.options_tilt_movement).performClick();
		Play.dialog().findViewById(R.id.options_trackball_movement).performClick();
		Play.dialog().onBackPressed();
		play.click(R.id.mainMenuContinue);

		// (3, -4) lies inside the dead zone, so the mass must not change.
		tilt(3, -4);
		assertEquals(mass, Play.player().getMass(), 0f);
		// x inside the range, y past the clamp: the push is away from the tilt on both axes
		tilt(10, -60);
		assertTrue(Play.player().getMass() < mass);
		assertTrue(Play.player().getVelocity().x < 0);
		assertTrue(Play.player().getVelocity().y > 0);

		// Copied so that the velocity before the trackball moves can be compared with the one
		// after.
		Vec2df before = new Vec2df(Play.player().getVelocity());
		for (int i = 0; i < 10; i++) {
			play.activity.onTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0.5f, -3, 0));
			play.frames(1);
		}
		// x is inverted, y clamped to -1: matter leaves towards (-x, -y), the ball goes (+x, +y)
		assertTrue(Play.player().getVelocity().x > before.x);
		assertTrue(Play.player().getVelocity().y > before.y);
	}
}
