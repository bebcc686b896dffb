/*
 * Checks the first launch: music plays, the game is in the main menu with its menu, logo,
 * full-version and share views shown, and the scene behind them moves. It runs one second and
 * compares the frame count and the position of the camera-tracked object. Then it reads
 * ObjectManager's private render list by reflection and checks the render priorities of the
 * background layers and the order they come in.
 */
package com.dralevan.bbfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;

import com.dralevan.bbfree.objects.Background;
import com.dralevan.bbfree.objects.PhysicsObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void opensOnTheMainMenuOverAMovingScene() throws Exception {
		List<MediaPlayer> music = new ArrayList<MediaPlayer>();
		// Records each MediaPlayer as it is created, so music.get(0) is the first player the game
		// made.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> music.add(player));
		Play play = new Play();
		assertTrue(music.get(0).isPlaying());
		assertEquals(GameState.State.MainMenu, Play.registry().gameState.getState());
		assertTrue(play.shown(R.id.mainMenu));
		assertTrue(play.shown(R.id.logo));
		assertTrue(play.shown(R.id.getFullVersionMenu));
		assertTrue(play.shown(R.id.shareMenu));
		PhysicsObject tracked = (PhysicsObject) Play.registry().objectManager
				.getSingletoneObject(ObjectManager.SingletoneObject.CameraTrackingObject);
		assertTrue(tracked != null);
		// Copied so that the check after one second compares against the starting value even if
		// getPos returns the object's own vector.
		Vec2df before = new Vec2df(tracked.getPos());
		int frames = play.framesDrawn();
		play.seconds(1);
		assertTrue(play.framesDrawn() > frames);
		assertNotEquals(0f, before.distance(tracked.getPos()), 0f);

		// the scene's three background layers, in the order they draw
		Field renderList = ObjectManager.class.getDeclaredField("mRenderObjects");
		// The field is private; setAccessible lets the test read it.
		renderList.setAccessible(true);
		List<Integer> layers = new ArrayList<Integer>();
		for (Object o : (List<?>) renderList.get(Play.registry().objectManager)) {
			if (o instanceof Background) {
				layers.add(((Background) o).getRenderPriority());
			}
		}
		// Only Background entries are collected, in list order, so another layer or a change in
		// order fails this check.
		assertEquals(Arrays.asList(10, 11, 1100), layers);
		play.destroy();
	}
}
