/*
 * Runs the game loop: each pass measures the elapsed time, updates input and objects unless
 * paused, lets the renderer draw, and sleeps to keep about one pass per 16 ms. Other threads steer
 * the loop through flags guarded by two monitors: mMutexStateChange for pause, resume and stop,
 * and mMutexStateChangeReaction for the handshake that lets pause() return only after the loop has
 * parked. Update-only pausing and time speed are plain fields read on each pass.
 */
package com.dralevan.bbfree;

import android.os.SystemClock;

public class EngineThread extends BaseEntity implements Runnable {
	
	private boolean mPaused = false;
	/**
	 * True while a pause() caller is waiting for the loop to confirm that it has parked in
	 * waitForPause.
	 */
	private boolean mPausedReaction = false;
	
	private boolean mUpdatePaused;
	
	private boolean mDoFinish;
	
	private long mDevFPSmeterTime = 0;
	private int mDevFPSmeterFrames = 0;
	
	
	private final Object mMutexStateChange;
	private long mTimeLastShotBegin;
	private float mTimeSpeed;
	private final Object mMutexStateChangeReaction;
	
	public EngineThread() {
		sEntityRegistry.engineThread = this;
		
		mDoFinish = false;
		
		mMutexStateChange = new Object();
		
		mTimeLastShotBegin = SystemClock.uptimeMillis();
		mTimeSpeed = 1.0f;
		
		mMutexStateChangeReaction = new Object();
	}
	
	@Override
	public void run() {
		while (!mDoFinish) {
			final long shotTimeStart = SystemClock.uptimeMillis();
			long currentDrawDelta = shotTimeStart - mTimeLastShotBegin;
			
			// FPS meter
			if (sEntityRegistry.developer) {
				calcFPS(currentDrawDelta);
			}

			float timeDeltaForUpdate = currentDrawDelta;
			// Caps the step at 100 ms so a long stall does not advance the simulation in one huge
			// jump; a 250 ms gap at speed 2.0 becomes 200 ms, then 0.2 s.
			if (timeDeltaForUpdate > 100.0f) {
				timeDeltaForUpdate = 100.0f;
			}
			timeDeltaForUpdate *= mTimeSpeed;
			boolean enableDraw = false;
			if (!isPaused()) {
				sEntityRegistry.renderer.waitForDraw();
				
				if (!sEntityRegistry.objectManager.processClear()) { // Обязательно одна вместе с renderer->waitForDraw()
					if (!mUpdatePaused) {
						float timeDeltaForUpdateInSeconds = timeDeltaForUpdate * 0.001f;
						// Reached only when the time speed is negative; the step is then replaced
						// by 1 ms.
						if (timeDeltaForUpdateInSeconds < 0.0f) {
							timeDeltaForUpdateInSeconds = 0.001f;
						}
						
						sEntityRegistry.input.process(timeDeltaForUpdateInSeconds, shotTimeStart);
						sEntityRegistry.objectManager.deferProcess();
						sEntityRegistry.objectManager.updateObjects(timeDeltaForUpdateInSeconds);
						sEntityRegistry.objectManager.physicsObjects();
					}
					
					enableDraw = true;
					
				} else {
					// When processClear reports true, the pass skips updates and drawing and drops
					// pending input.
					sEntityRegistry.input.clear();
				}
			}
			
			// Recorded before waitForPause may block, so the first pass after a resume sees the
			// whole pause as its delta and relies on the 100 ms cap.
			mTimeLastShotBegin = shotTimeStart;
			
			// Sits between the update and allowDraw, so while paused allowDraw is not called until
			// resume() or stop() releases the loop.
			waitForPause();
			
			if (enableDraw) {
				sEntityRegistry.renderer.allowDraw();
			}

			// Ограничение FPS
			final long waitTime = SystemClock.uptimeMillis() - shotTimeStart;
			// A pass whose work took 5 ms sleeps 11 ms; passes that took 0 ms, or 16 ms or more,
			// do not sleep.
			if (waitTime < 16 && waitTime > 0) {
				try {
					Thread.sleep(16 - waitTime);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	public boolean isPaused() {
		synchronized (mMutexStateChange) {
			return mPaused;
		}
	}
	
	/**
	 * Wakes the callers blocked in pause(), again each time another pause() wakes the parked loop,
	 * and waits until resume() or stop() clears mPaused.
	 */
	private void waitForPause() {
		synchronized (mMutexStateChange) {
			while (mPaused) {
				synchronized (mMutexStateChangeReaction) {
					mPausedReaction = false;
					mMutexStateChangeReaction.notifyAll();
				}
				try {
					mMutexStateChange.wait();
				} catch (InterruptedException e) {
				}
			}
		}
	}
	
	public void pause() {
		// The answer is asked for under the same lock that sets mPaused, and a loop already
		// parked is woken to give it.
		synchronized (mMutexStateChange) {
			mPaused = true;
			synchronized (mMutexStateChangeReaction) {
				mPausedReaction = true;
			}
			mMutexStateChange.notifyAll();
		}

		synchronized (mMutexStateChangeReaction) {
			while (mPausedReaction) {
				try {
					mMutexStateChangeReaction.wait();
				} catch (InterruptedException e) {
				}
			}
		}
	}

	public void resume() {
		synchronized (mMutexStateChange) {
			mPaused = false;
			mMutexStateChange.notifyAll();
		}
	}
	
	public void pauseUpdate() {
		mUpdatePaused = true;
	}
	
	public void resumeUpdate() {
		mUpdatePaused = false;
	}
	
	/**
	 * Also clears mPaused, so a loop parked in waitForPause wakes, finishes that pass, and then
	 * leaves run().
	 */
	public void stop() {
		synchronized (mMutexStateChange) {
			mPaused = false;
			
			mDoFinish = true;
			
			mMutexStateChange.notifyAll();
		}
	}

	public void setTimeSpeed(float speed) {
		mTimeSpeed = speed;
	}
	
	public float getTimeSpeed() {
		return mTimeSpeed;
	}
	
	/**
	 * Sums frame deltas, and once they pass 1000 ms posts frames/time, e.g. 62 frames in 1008 ms
	 * give about 61.5 fps; the current frame then counts toward the new window.
	 */
	private void calcFPS(long currentDrawDelta) {
		if (mDevFPSmeterTime > 1000) {
			float avgFPS = (float)mDevFPSmeterFrames / mDevFPSmeterTime * 1000.0f;
			ManipulationGameSceneActivitySetDevBar mani = 
				new ManipulationGameSceneActivitySetDevBar(avgFPS);
			sEntityRegistry.gameSceneActivity.runOnUiThread(mani);
			
			mDevFPSmeterTime = 0;
			mDevFPSmeterFrames = 0;
		}
		mDevFPSmeterTime += currentDrawDelta;
		++mDevFPSmeterFrames;
	}
	
	/**
	 * Carries one FPS value to the UI thread, where it is formatted with one decimal and shown in
	 * the dev bar.
	 */
	public class ManipulationGameSceneActivitySetDevBar extends BaseEntity implements Runnable {
		
		float mFps;
		
		ManipulationGameSceneActivitySetDevBar(float fps) {
			mFps = fps;
		}

		@Override
		public void run() {
			String str = String.format("fps: %.1f", mFps);
			sEntityRegistry.gameSceneActivity.setDevBar(str);
		}
		
	}
}
