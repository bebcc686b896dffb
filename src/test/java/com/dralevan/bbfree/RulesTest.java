package com.dralevan.bbfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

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
		play.destroy();
		SharedPreferences.Editor saved = play.activity.getPreferences(Activity.MODE_PRIVATE).edit();
		for (int i = 0; i < missions; i++) {
			saved.putBoolean("missionCompleted_" + i, true);
		}
		saved.commit();
		play = new Play();
	}

	@Test
	public void missionSelectOpensAfterTheLastCompletedEpochButNeverPastTheFreeLimit() {
		launchWithCompleted(4);
		Scene scene = Play.registry().scene;
		assertEquals(1, scene.getLastCompletedEpochId());
		play.click(R.id.mainMenuSelectMission);
		play.seconds(0.5);
		assertEquals("Quark soup", play.epochBar());
		assertTrue(play.shown(R.id.missionSelectionBarPast));
		assertFalse(play.shown(R.id.missionSelectionBarFuture));
		assertFalse(scene.checkAllMissionsDone(Scene.Mission.mission_02_00));
		play.destroy();

		launchWithCompleted(10);
		scene = Play.registry().scene;
		assertEquals(3, scene.getLastCompletedEpochId());
		assertTrue(scene.checkAllMissionsDone(Scene.Mission.mission_02_01));
		assertFalse(scene.checkAllMissionsDone(Scene.Mission.mission_01_01));
		play.click(R.id.mainMenuSelectMission);
		play.seconds(0.5);
		assertEquals("Quark soup", play.epochBar());
		assertFalse(play.shown(R.id.missionSelectionBarFuture));
		play.click(R.id.missionSelectionBarFuture);
		play.seconds(0.5);
		assertEquals("Quark soup", play.epochBar());
	}

	@Test
	public void lifeLimitsAndTimeSpeedAreClampedToTheirRanges() {
		play = new Play();
		Scene scene = Play.registry().scene;
		scene.setLifeLimits(0.8f, 0.3f);
		assertEquals(0.8f, scene.getLifeMinLimit(), 0f);
		assertEquals(0.8f, scene.getLifeMaxLimit(), 0f);
		scene.setLifeLimits(-1f, 2f);
		assertEquals(0f, scene.getLifeMinLimit(), 0f);
		assertEquals(1f, scene.getLifeMaxLimit(), 0f);
		scene.setTimeSpeedBounds(1f, 3f);
		scene.setTimeSpeed(5f);
		assertEquals(3f, Play.registry().engine.getTimeSpeed(), 0f);
		scene.setTimeSpeedPart(0.5f);
		assertEquals(2f, Play.registry().engine.getTimeSpeed(), 0f);
	}

	@Test
	public void aSceneLineWithAnUnknownCommandOrVariableStopsLoadingWithAnError() throws Exception {
		play = new Play();
		SceneLoader loader = new SceneLoader();
		Method line = SceneLoader.class.getDeclaredMethod("interpretLine", String.class, String.class, int.class);
		line.setAccessible(true);
		ShadowLog.clear();
		assertTrue((Boolean) line.invoke(loader, "// a comment Bogus", "scene", 1));
		assertTrue((Boolean) line.invoke(loader, "Ball setRadius=20 setPos=2500,-2500", "scene", 2));
		assertFalse((Boolean) line.invoke(loader, "Bogus setRadius=20", "scene", 3));
		assertFalse((Boolean) line.invoke(loader, "Ball setRadius=20 setPos=-2500,2500 setColour=red", "scene", 4));
		assertFalse((Boolean) line.invoke(loader, "Import scene=mission_back_200", "scene", 5));
		assertFalse((Boolean) line.invoke(loader, "Physics setGravity=1", "scene", 6));
		int errors = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SceneLoader")) {
			if (item.type == Log.ERROR) {
				errors++;
				assertTrue(item.msg, item.msg.contains("scene:"));
			}
		}
		assertEquals(4, errors);
		play.frames(3);
		// inside the main menu's square horizon, outside the circle that its own hit test uses
		ObjectManager objects = Play.registry().objectManager;
		assertTrue(objects.getNearestCollisionWithWorldPoint(new Vec2df(2500, -2500)) != null);
		assertTrue(objects.getNearestCollisionWithWorldPoint(new Vec2df(-2500, 2500)) == null);
	}
}
