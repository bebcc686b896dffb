/*
 * Tests game rules through Play: mission select over a saved game, clamping of life limits and
 * time speed, and how scene lines are parsed. SceneLoader's private interpretLine is reached by
 * reflection, so single lines can be fed to the running game. The @After method destroys whichever
 * Play was assigned last. Each test must therefore leave play set, and any earlier Play must be
 * destroyed by hand.
 */
package com.dralevan.bbfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import com.dralevan.bbfree.objects.PhysicsObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	private Play play;

	@After
	public void destroy() {
		play.destroy();
	}

	/** Launches over a saved game where the first {@code missions} missions are completed. */
	private void launchWithCompleted(int missions) {
		play = new Play();
		// The first launch only gives access to the activity's private preferences and is ended
		// before they are written.
		play.destroy();
		SharedPreferences.Editor saved = play.activity.getPreferences(Activity.MODE_PRIVATE).edit();
		// Writes missionCompleted_0 up to missionCompleted_(missions-1); with 4, keys 0 to 3 are
		// set.
		for (int i = 0; i < missions; i++) {
			saved.putBoolean("missionCompleted_" + i, true);
		}
		// commit writes synchronously, so the second launch reads the saved progress at start.
		saved.commit();
		play = new Play();
	}

	/** One line of a scene named "scene", read as SceneLoader reads each line of a scene file. */
	private static boolean sceneLine(SceneLoader loader, String text, int lineNo) throws Exception {
		Method line = SceneLoader.class.getDeclaredMethod("interpretLine", String.class, String.class, int.class);
		line.setAccessible(true);
		// The scene name "scene" is what each error message must contain, as the parsing test
		// checks.
		return (Boolean) line.invoke(loader, text, "scene", lineNo);
	}

	@Test
	public void missionSelectOpensAfterTheLastCompletedEpochButNeverPastTheFreeLimit() {
		launchWithCompleted(4);
		Scene scene = Play.registry().scene;
		// Four completed missions give last completed epoch 1, and the bar opens on that epoch
		// with only the past arrow shown.
		assertEquals(1, scene.getLastCompletedEpochId());
		play.click(R.id.mainMenuSelectMission);
		play.seconds(0.5);
		assertEquals("Quark soup", play.epochBar());
		assertTrue(play.shown(R.id.missionSelectionBarPast));
		assertFalse(play.shown(R.id.missionSelectionBarFuture));
		assertFalse(scene.checkAllMissionsDone(Scene.Mission.mission_02_00));
		// Destroyed here because the next launch replaces play, and the @After method ends only
		// the last one.
		play.destroy();

		launchWithCompleted(10);
		scene = Play.registry().scene;
		assertEquals(3, scene.getLastCompletedEpochId());
		// Ten completed missions give epoch 3, yet the bar stays on the same epoch and its future
		// arrow stays hidden.
		assertTrue(scene.checkAllMissionsDone(Scene.Mission.mission_02_01));
		assertFalse(scene.checkAllMissionsDone(Scene.Mission.mission_01_01));
		play.click(R.id.mainMenuSelectMission);
		play.seconds(0.5);
		assertEquals("Quark soup", play.epochBar());
		assertFalse(play.shown(R.id.missionSelectionBarFuture));
		// A click on the hidden future arrow must not move past the free limit.
		play.click(R.id.missionSelectionBarFuture);
		play.seconds(0.5);
		assertEquals("Quark soup", play.epochBar());
	}

	@Test
	public void lifeLimitsAndTimeSpeedAreClampedToTheirRanges() {
		play = new Play();
		Scene scene = Play.registry().scene;
		// A max below the min is raised to the min: (0.8, 0.3) gives 0.8 for both.
		scene.setLifeLimits(0.8f, 0.3f);
		assertEquals(0.8f, scene.getLifeMinLimit(), 0f);
		assertEquals(0.8f, scene.getLifeMaxLimit(), 0f);
		// Both limits are clamped to 0..1.
		scene.setLifeLimits(-1f, 2f);
		assertEquals(0f, scene.getLifeMinLimit(), 0f);
		assertEquals(1f, scene.getLifeMaxLimit(), 0f);
		scene.setTimeSpeedBounds(1f, 3f);
		// 5 is above the bounds 1..3, so the speed becomes 3.
		scene.setTimeSpeed(5f);
		assertEquals(3f, Play.registry().engine.getTimeSpeed(), 0f);
		// Half the range: 1 + 0.5 × (3 - 1) = 2.
		scene.setTimeSpeedPart(0.5f);
		assertEquals(2f, Play.registry().engine.getTimeSpeed(), 0f);
	}

	@Test
	public void aSceneLineWithAnUnknownCommandOrVariableStopsLoadingWithAnError() throws Exception {
		play = new Play();
		SceneLoader loader = new SceneLoader();
		ShadowLog.clear();
		// A comment line is accepted even if it holds an unknown word.
		assertTrue(sceneLine(loader, "// a comment Bogus", 1));
		assertTrue(sceneLine(loader, "Ball setRadius=20 setPos=2500,-2500", 2));
		// This line and the three after it fail, each logging one error: an unknown command, an
		// unknown variable, an Import of an unknown scene and an unknown Physics variable.
		assertFalse(sceneLine(loader, "Bogus setRadius=20", 3));
		assertFalse(sceneLine(loader, "Ball setRadius=20 setPos=-2500,2500 setColour=red", 4));
		assertFalse(sceneLine(loader, "Import scene=mission_back_200", 5));
		assertFalse(sceneLine(loader, "Physics setGravity=1", 6));
		int errors = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SceneLoader")) {
			if (item.type == Log.ERROR) {
				errors++;
				assertTrue(item.msg, item.msg.contains("scene:"));
			}
		}
		assertEquals(4, errors);
		// Lets the game run so that the one accepted ball is in place before the hit tests.
		play.frames(3);
		// inside the main menu's square horizon, outside the circle that its own hit test uses
		ObjectManager objects = Play.registry().objectManager;
		assertTrue(objects.getNearestCollisionWithWorldPoint(new Vec2df(2500, -2500)) != null);
		assertTrue(objects.getNearestCollisionWithWorldPoint(new Vec2df(-2500, 2500)) == null);
	}

	@Test
	public void anAntigravityFieldPushesAwayABallThatRespondsOnlyToAntigravity() throws Exception {
		play = new Play();
		SceneLoader loader = new SceneLoader();
		// off screen, outside the horizon's hit circle and away from the main menu's balls
		sceneLine(loader, "Mission setDisableObjectViewableOptimisation=true", 1);
		sceneLine(loader, "Ball setRadius=60 setPos=2500,-2500 setForceGenerateRange=1000 setForceGenerateAGravity=true", 2);
		sceneLine(loader, "Ball setRadius=10 setPos=2500,-2200 setForceAddictionAGravity=true", 3);
		play.frames(3);
		// The responder sits 300 units from the field ball's centre, well inside its range of
		// 1000.
		PhysicsObject responder = Play.registry().objectManager.getNearestCollisionWithWorldPoint(new Vec2df(2500, -2200));
		play.seconds(1);
		// The field ball lies below it at y -2500, so a push away raises y above -2200.
		assertTrue(responder.getPos().y > -2200);
	}
}
