/*
 * Checks the game's resources under Robolectric. The first test checks that every string resource
 * is non-empty and that each dialog-link string names a base whose title, message, image and
 * button strings exist. The second loads each mission with a non-negative number and checks that
 * it yields a player ball and that SceneLoader logs no error. Each test launches the activity
 * through Play and destroys it at its end.
 */
package com.dralevan.bbfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
	/**
	 * The only values a dialog button's action string may hold; any other value fails the action
	 * check below.
	 */
	private static final List<String> ACTIONS = Arrays.asList("mission_start", "mission_select",
			"main_menu", "get_full_version", "mission_retry");

	/**
	 * Looks up a string id by field name; the checks below treat -1 as no such field.
	 */
	private static int string(String name) {
		return Scene.getResourceIdByClassAndFieldName(R.string.class, name);
	}

	@Test
	public void everyStringResolvesAndEveryDialogLinkLeadsToAWholeDialog() throws Exception {
		Play play = new Play();
		for (Field field : R.string.class.getFields()) {
			assertFalse(field.getName(), play.activity.getString(field.getInt(null)).isEmpty());
		}
		for (Field field : R.string.class.getFields()) {
			String name = field.getName();
			// Only link strings go on, for example mission_dialog_win_01_02 or
			// mission_dialog_free_last; the value of each is the base name of one dialog's
			// strings.
			if (!name.matches("mission_dialog_(start|win|fail)_\\d\\d_\\d\\d|mission_dialog_(free|full)_last")) {
				continue;
			}
			String base = play.activity.getString(field.getInt(null));
			assertNotEquals(name, -1, string(base + "_title"));
			assertNotEquals(name, -1, string(base + "_message"));
			int image = string(base + "_image");
			// The image string's value must itself name a drawable field.
			assertNotEquals(-1, Scene.getResourceIdByClassAndFieldName(R.drawable.class, play.activity.getString(image)));
			for (String side : new String[] {"positive", "negative"}) {
				int caption = string(base + "_button_" + side + "_caption");
				int action = string(base + "_button_" + side + "_action");
				// For each side, caption and action are both present or both absent.
				assertEquals(name, caption == -1, action == -1);
				assertTrue(name, action == -1 || ACTIONS.contains(play.activity.getString(action)));
			}
			// The negative action is required even where a dialog has no positive button.
			assertNotEquals(name, -1, string(base + "_button_negative_action"));
		}
		play.destroy();
	}

	@Test
	public void everyMissionLoadsWithoutASceneError() {
		Play play = new Play();
		ShadowLog.clear();
		for (Scene.Mission mission : Scene.Mission.values()) {
			if (mission.getMissionNo() >= 0) {
				Play.registry().scene.loadMission(mission, false);
				Play.registry().engine.resume();
				// a frame asked for before the load may be drawn first, then the one that clears
				play.frames(3);
				assertTrue(mission.name(), Play.registry().objectManager
						.getSingletoneObject(ObjectManager.SingletoneObject.PlayerBall) != null);
			}
		}
		// Only errors fail the test; lower-level SceneLoader logs from all loads pass.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SceneLoader")) {
			assertTrue(item.msg, item.type < Log.ERROR);
		}
		play.destroy();
	}
}
