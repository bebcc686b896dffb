package com.dralevan.bbfree;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.dralevan.bbfree.host.ShadowGLSurfaceView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

/** Test helper: launches the game as the launcher would and lets game time pass. */
class Play {
	final ActivityController<GameSceneActivity> controller;
	final GameSceneActivity activity;

	Play() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		controller = Robolectric.buildActivity(GameSceneActivity.class).setup();
		activity = controller.get();
		frames(10);
	}

	static EntityRegistry registry() {
		return BaseEntity.sEntityRegistry;
	}

	int framesDrawn() {
		ShadowGLSurfaceView gl = Shadow.extract(registry().glSurfaceView);
		return gl.getFrames();
	}

	/** Lets about {@code seconds} of game time pass, a frame at a time. */
	void seconds(double seconds) {
		frames((int) (seconds * 20));
	}

	/** Advances the clock 50 ms per rendered frame and runs what the engine posted to the UI. */
	void frames(int count) {
		for (int i = 0; i < count; i++) {
			int before = framesDrawn();
			long deadline = System.currentTimeMillis() + 200;
			while (framesDrawn() == before && System.currentTimeMillis() < deadline) {
				Thread.yield();
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	boolean shown(int id) {
		View view = activity.findViewById(id);
		return view.getVisibility() == View.VISIBLE;
	}

	void click(int id) {
		activity.findViewById(id).performClick();
		frames(3);
	}

	void destroy() {
		controller.pause().stop().destroy();
	}
}
