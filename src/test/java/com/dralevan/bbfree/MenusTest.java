/*
 * Drives the main menu and its dialogs through the Play helper: the Back key path out of a
 * mission, the options dialog and its saved settings, resetting missions, the theory dialog, the
 * rate-us prompt, the share and full-version intents, and pausing and destroying. Each test starts
 * from a fresh Play made in launch, and destroy tears it down unless the test already did. players
 * records every MediaPlayer the game creates, in creation order, so tests can check which one is
 * playing. Some tests write activity preferences between a destroy and a new Play to start from a
 * chosen saved state.
 */
package com.dralevan.bbfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.CheckBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MenusTest {
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
	private Play play;

	@Before
	public void launch() {
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		play = new Play();
	}

	@After
	public void destroy() {
		// Tests that destroy and recreate Play leave a live activity behind; an activity that is
		// already destroyed is skipped so destroy does not run twice.
		if (!play.activity.isDestroyed()) {
			play.destroy();
		}
	}

	/**
	 * Looks the checkbox up in the dialog currently shown, so the options dialog must be open.
	 */
	private CheckBox option(int id) {
		return (CheckBox) Play.dialog().findViewById(id);
	}

	@Test
	public void backKeyLeavesAMissionForContinueOrRestartThenMissionSelectThenTheGame() {
		play.startFirstMission();
		play.touch(240, 100, 0.5);
		// Back from a running mission shows the main menu with Continue and Restart, and the
		// mission stays paused: a second of frames must leave the player where it was.
		play.back();
		assertEquals(GameState.State.MainMenu, Play.registry().gameState.getState());
		assertTrue(play.shown(R.id.mainMenuContinueRestartButtons));
		// Copied so that later frames cannot change the value being compared.
		Vec2df paused = new Vec2df(Play.player().getPos());
		play.seconds(1);
		assertEquals(0f, paused.distance(Play.player().getPos()), 0f);

		play.click(R.id.mainMenuContinue);
		assertEquals(GameState.State.Mission, Play.registry().gameState.getState());
		assertEquals(Scene.Mission.mission_00_00, Play.registry().scene.getLoadedMission());
		// Half a second after Continue the player must have moved from its paused position, so the
		// mission is running again.
		play.seconds(0.5);
		assertTrue(paused.distance(Play.player().getPos()) > 0f);

		play.back();
		play.click(R.id.mainMenuRestart);
		assertEquals(GameState.State.Mission, Play.registry().gameState.getState());
		assertNull(Play.dialog());
		// After Restart the player must be exactly at the origin.
		assertEquals(0f, Play.player().getPos().length(), 0f);

		// Select Mission and then Back return to a main menu without Continue and Restart; one
		// more Back finishes the activity.
		play.back();
		play.click(R.id.mainMenuSelectMission);
		play.back();
		assertEquals(GameState.State.MainMenu, Play.registry().gameState.getState());
		assertFalse(play.shown(R.id.mainMenuContinueRestartButtons));
		play.back();
		assertTrue(play.activity.isFinishing());
	}

	@Test
	public void optionsShowSaveAndSwitchMusicAndSurviveARestart() {
		play.click(R.id.mainMenuOptions);
		assertFalse(play.shown(R.id.mainMenu));
		assertTrue(option(R.id.options_sound_music).isChecked());
		assertFalse(option(R.id.options_tilt_movement).isChecked());
		// Music is on by default, and the first player created is playing.
		assertTrue(players.get(0).isPlaying());

		// Unchecking music must leave the player in state END. Checking it again is checked
		// through the newest entry in players, not the first.
		option(R.id.options_sound_music).performClick();
		assertFalse(Play.registry().options.soundMusicEnable);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
		option(R.id.options_sound_music).performClick();
		assertTrue(players.get(players.size() - 1).isPlaying());

		option(R.id.options_sound_sfx).performClick();
		option(R.id.options_tilt_movement).performClick();
		option(R.id.options_zoom_slider).performClick();
		assertFalse(Play.registry().options.soundSFXEnable);
		assertTrue(Play.registry().options.controlsMovementTiltEnable);
		Play.dialog().onBackPressed();
		assertTrue(play.shown(R.id.mainMenu));
		// Destroying and creating a new Play checks that the options were saved and are read back
		// at launch.
		play.destroy();

		play = new Play();
		play.click(R.id.mainMenuOptions);
		assertTrue(option(R.id.options_tilt_movement).isChecked());
		assertFalse(option(R.id.options_sound_sfx).isChecked());
		Play.dialog().onBackPressed();
		play.startFirstMission();
		// The zoom slider toggle is checked after the restart through the number of visible seek
		// bars in a mission.
		assertEquals(1, countVisibleSeekBars());
	}

	/**
	 * Counts only direct children of mainFrame that are SeekBarSimply and isShown, so hidden bars
	 * and bars nested deeper are not counted.
	 */
	private int countVisibleSeekBars() {
		android.view.ViewGroup frame = (android.view.ViewGroup) play.activity.findViewById(R.id.mainFrame);
		int count = 0;
		for (int i = 0; i < frame.getChildCount(); i++) {
			if (frame.getChildAt(i) instanceof SeekBarSimply && frame.getChildAt(i).isShown()) {
				count++;
			}
		}
		return count;
	}

	@Test
	public void resetMissionsClearsCompletedOnlyWhenConfirmed() {
		// Preferences are written while no game runs; the new Play then loads them as two
		// completed missions.
		play.destroy();
		play.activity.getPreferences(Activity.MODE_PRIVATE).edit()
				.putBoolean("missionCompleted_0", true).putBoolean("missionCompleted_1", true).commit();
		play = new Play();
		play.click(R.id.mainMenuOptions);
		View reset = Play.dialog().findViewById(R.id.options_reset_missions);
		reset.performClick();
		play.frames(2);
		// The negative button, clicked after two frames, must leave mission 1 completed.
		play.clickDialog(R.id.negativeButton);
		assertTrue(Play.registry().options.missionCompleted[1]);
		reset.performClick();
		play.frames(2);
		assertEquals(play.activity.getString(R.string.reset_missions_dialog_title),
				Play.dialogText(R.id.title));
		// Confirming clears both saved flags.
		play.clickDialog(R.id.positiveButton);
		assertFalse(Play.registry().options.missionCompleted[0]);
		assertFalse(Play.registry().options.missionCompleted[1]);
	}

	@Test
	public void theoryDialogOpensOverAHiddenMenuAndBackBringsTheMenuBack() {
		play.click(R.id.mainMenuTheory);
		assertFalse(play.shown(R.id.mainMenu));
		assertFalse(play.shown(R.id.logo));
		// Compared with a literal string rather than a resource, so the check depends on the
		// resources the test loads.
		assertEquals("Theory", Play.dialogText(R.id.title));
		Play.dialog().onBackPressed();
		play.frames(2);
		assertNull(Play.dialog());
		assertTrue(play.shown(R.id.mainMenu));
		assertTrue(play.shown(R.id.logo));
	}

	/** Restarts the activity with the given saved start count and resumes it once more. */
	private void resumeWithStartCount(int count, boolean rated) {
		play.destroy();
		play.activity.getPreferences(Activity.MODE_PRIVATE).edit()
				.putInt("start_count", count - 1).putBoolean("user_rated", rated).commit();
		play = new Play();
		play.controller.pause().resume();
		play.frames(2);
	}

	@Test
	public void rateUsAsksOnTheFifthTenthAndFifteenthResumeUnlessRated() {
		// Each of these counts must show the prompt over a hidden menu; the negative button brings
		// the menu back. Count 7, or count 5 when already rated, must show no dialog.
		for (int count : new int[] {5, 10, 15}) {
			resumeWithStartCount(count, false);
			assertEquals(play.activity.getString(R.string.rate_us_dialog_title),
					Play.dialogText(R.id.title));
			assertFalse(play.shown(R.id.mainMenu));
			play.clickDialog(R.id.negativeButton);
			assertTrue(play.shown(R.id.mainMenu));
		}
		resumeWithStartCount(7, false);
		assertNull(Play.dialog());
		resumeWithStartCount(5, true);
		assertNull(Play.dialog());
	}

	@Test
	public void rateSendsTheMarketIntentForThisPackageAndMarksRated() {
		resumeWithStartCount(5, false);
		// The positive button must open the store page for this package, record user_rated and
		// bring the menu back.
		play.clickDialog(R.id.positiveButton);
		Intent market = shadowOf(play.activity).getNextStartedActivity();
		assertEquals("market://details?id=com.dralevan.bbfree", market.getDataString());
		assertTrue(Play.registry().options.user_rated);
		assertTrue(play.shown(R.id.mainMenu));
	}

	@Test
	public void shareAndGetFullVersionStartTheirIntents() {
		// Share must start a chooser that wraps an ACTION_SEND intent carrying the subject and
		// text from resources.
		play.click(R.id.mainShareButton);
		Intent chooser = shadowOf(play.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(play.activity.getText(R.string.share_subject).toString(),
				share.getCharSequenceExtra(Intent.EXTRA_SUBJECT).toString());
		assertEquals(play.activity.getText(R.string.share_text).toString(),
				share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());

		// The full-version button must open, by ACTION_VIEW, the store page of a different package
		// from the one above.
		play.click(R.id.mainGetFullVersionMenuButton);
		Intent market = shadowOf(play.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.dralevan.bb", market.getDataString());
	}

	@Test
	public void pauseParksEngineSoundAndWakeLockAndDestroyEndsTheEngineThread() throws InterruptedException {
		// Launch holds a wake lock; pause must release it, pause the engine and stop the music,
		// and resume must restore all three.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		play.controller.pause();
		assertTrue(Play.registry().engine.isPaused());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertFalse(players.get(0).isPlaying());
		play.controller.resume();
		assertFalse(Play.registry().engine.isPaused());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(players.get(0).isPlaying());

		// Home while a mission's start dialog holds the engine paused: the pause that onPause adds
		// must return, not wait for an engine loop that is already parked
		play.click(R.id.mainMenuSelectMission);
		// Taps the mission ball at the screen centre and waits past the two seconds after which
		// the start dialog holds the engine paused.
		play.touch(240, 400, 0);
		play.seconds(2.5);
		assertTrue(Play.registry().engine.isPaused());
		// The second pause runs on its own thread, so a call that never returns fails the test
		// after two seconds instead of hanging it.
		Thread home = new Thread(() -> Play.registry().engine.pause());
		home.start();
		home.join(2000);
		if (home.isAlive()) {
			// onDestroy is called before fail, to end the engine while the pause call is still
			// waiting.
			Play.registry().engine.onDestroy();
			fail("a second pause in a row never returns");
		}

		// Taken before destroy, which must end this thread within two seconds.
		Thread engine = Play.engineThread();
		play.destroy();
		engine.join(2000);
		assertFalse(engine.isAlive());
	}
}
