package com.dralevan.bbfree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dralevan.bbfree.host.ShadowGLSurfaceView;
import com.dralevan.bbfree.objects.PlayerBall;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

/**
 * The host's part of a run under Robolectric: launches GameSceneActivity as the launcher would,
 * lets game time pass (Robolectric's clock moves only when told), touches the screen and tells
 * what it shows. Used by the start command and the tests.
 */
public class Play {
	public final ActivityController<GameSceneActivity> controller;
	public final GameSceneActivity activity;

	public Play() {
		// an hour-long track: Robolectric loops a finished one without end
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
		controller = Robolectric.buildActivity(GameSceneActivity.class).setup();
		activity = controller.get();
		frames(10);
	}

	public static EntityRegistry registry() {
		return BaseEntity.sEntityRegistry;
	}

	public int framesDrawn() {
		ShadowGLSurfaceView gl = Shadow.extract(registry().glSurfaceView);
		return gl.getFrames();
	}

	/** Lets about {@code seconds} of game time pass. */
	public void seconds(double seconds) {
		frames((int) (seconds * 20));
	}

	/** Waits for a rendered frame, then moves the clock 50 ms and runs what was posted to the UI. */
	public void frames(int count) {
		for (int i = 0; i < count; i++) {
			int before = framesDrawn();
			long deadline = System.currentTimeMillis() + 200;
			while (framesDrawn() == before && System.currentTimeMillis() < deadline) {
				Thread.yield();
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	public boolean shown(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	public void click(int id) {
		activity.findViewById(id).performClick();
		frames(3);
	}

	/** Clicks a button of the dialog on top. */
	public void clickDialog(int buttonId) {
		dialog().findViewById(buttonId).performClick();
		frames(3);
	}

	public static Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** The text of a part (title, message, button) of the dialog on top. */
	public static String dialogText(int id) {
		return ((TextView) dialog().findViewById(id)).getText().toString();
	}

	/** A touch at a screen point: down, held for {@code seconds} of game time, up. */
	public void touch(float x, float y, double seconds) {
		long down = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		seconds(seconds);
		long up = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, x, y, 0));
		frames(3);
	}

	/** Main menu, Select mission, a tap on the first mission's ball (the centre), Start. */
	public void startFirstMission() {
		click(R.id.mainMenuSelectMission);
		touch(240, 400, 0);
		seconds(2.5);
		clickDialog(R.id.positiveButton);
	}

	public void back() {
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		frames(3);
	}

	public static PlayerBall player() {
		return (PlayerBall) registry().objectManager.getSingletoneObject(ObjectManager.SingletoneObject.PlayerBall);
	}

	public String epochBar() {
		return ((TextView) activity.findViewById(R.id.missionSelectionBarText)).getText().toString();
	}

	public ProgressBarSimply lifeBar() {
		ViewGroup frame = (ViewGroup) activity.findViewById(R.id.mainFrame);
		for (int i = 0; i < frame.getChildCount(); i++) {
			if (frame.getChildAt(i) instanceof ProgressBarSimply) {
				return (ProgressBarSimply) frame.getChildAt(i);
			}
		}
		return null;
	}

	/** One line of what the screen shows. */
	public String describe() {
		StringBuilder s = new StringBuilder("state " + registry().gameState.getState());
		int[] ids = {R.id.logo, R.id.mainMenu, R.id.mainMenuContinueRestartButtons,
				R.id.missionSelectionBar, R.id.shareMenu, R.id.getFullVersionMenu};
		for (int id : ids) {
			if (shown(id)) {
				s.append(" | ").append(activity.getResources().getResourceEntryName(id));
			}
		}
		if (shown(R.id.missionSelectionBar)) {
			s.append(" '").append(epochBar())
					.append("' past ").append(shown(R.id.missionSelectionBarPast))
					.append(" future ").append(shown(R.id.missionSelectionBarFuture));
		}
		if (lifeBar().getVisibility() == View.VISIBLE) {
			s.append(String.format(" | life %.2f", lifeBar().getValue()));
		}
		Dialog dialog = dialog();
		if (dialog != null) {
			s.append(" | dialog");
			for (int id : new int[] {R.id.title, R.id.text, R.id.negativeButton, R.id.positiveButton}) {
				View part = dialog.findViewById(id);
				if (part != null && part.getVisibility() == View.VISIBLE) {
					s.append(" [").append(((TextView) part).getText()).append("]");
				}
			}
		}
		return s.toString();
	}

	/** The thread that Engine starts. */
	public static Thread engineThread() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("Engine")) {
				return thread;
			}
		}
		return null;
	}

	public void destroy() {
		controller.pause().stop().destroy();
	}
}
