package com.dralevan.bbfree;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (mvn -q test -Pstart), not a test: runs the game under Robolectric as a user
 * would, through the main menu, mission select and the first mission, printing what the screen
 * shows as it changes, then ends the activity and its engine thread.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	private Play mPlay;

	private void show(String what) {
		System.out.println(what + ": " + mPlay.describe());
	}

	@Test
	public void run() throws InterruptedException {
		mPlay = new Play();
		show("launched");
		mPlay.seconds(1);
		show("1 s later, " + mPlay.framesDrawn() + " frames drawn");
		mPlay.click(R.id.mainMenuSelectMission);
		mPlay.seconds(1);
		show("select mission");
		mPlay.touch(240, 400, 0.1);
		mPlay.seconds(2.5);
		show("tapped the first mission");
		mPlay.clickDialog(R.id.positiveButton);
		for (int second = 5; second <= 60 && Play.dialog() == null; second += 5) {
			mPlay.seconds(5);
			show("playing, " + second + " s");
		}
		mPlay.clickDialog(R.id.positiveButton);
		mPlay.seconds(1);
		show("after the mission");
		mPlay.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		mPlay.frames(3);
		show("back key");
		Thread engine = Play.registry().engineThread == null ? null : findEngineThread();
		mPlay.destroy();
		if (engine != null) {
			engine.join(5000);
		}
		System.out.println("destroyed; engine thread " + (engine == null || !engine.isAlive() ? "ended" : "still running"));
	}

	private static Thread findEngineThread() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("Engine")) {
				return thread;
			}
		}
		return null;
	}
}
