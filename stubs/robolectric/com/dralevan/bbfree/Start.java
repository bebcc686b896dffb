package com.dralevan.bbfree;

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
		mPlay.back();
		show("back key");
		Thread engine = Play.engineThread();
		mPlay.destroy();
		engine.join(5000);
		System.out.println("destroyed; engine thread " + (engine.isAlive() ? "still running" : "ended"));
	}
}
