/*
 * Runs the game screen. It builds the game's shared objects in BaseEntity.sEntityRegistry and lays
 * fading menus, sliders, a life bar and dialogs over a GLSurfaceView. onCreate fixes the order: it
 * reads the build flags, starts the analytics tracker, builds the UI, then creates the engine,
 * game state and sound. Touch, trackball, the back key and orientation sensor events go to the
 * registry's game state. The show, hide and set methods let callers drive the overlays. Lifecycle
 * methods pause and resume the engine, GL view, sound, wake lock and sensor in pairs, and options
 * are written to storage on stop.
 */
package com.dralevan.bbfree;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.Timer;
import java.util.TimerTask;

public class GameSceneActivity extends Activity implements SensorEventListener {

	/**
	 * Dialog ids passed to showDialog. They are told apart in onCreateDialog and onPrepareDialog.
	 */
	public final static int THEORY_DIALOG = 0;
	public final static int MISSION_DIALOG = 1;
	public final static int OPTIONS_DIALOG = 2;
	public final static int OPTIONS_DIALOG_RESETMISSIONS = 3;
	public final static int RATE_US_DIALOG = 4;
	/**
	 * Parameters for the mission dialog. showMissionDialog sets them just before
	 * showDialog(MISSION_DIALOG), and onCreateDialog reads them when it builds that dialog.
	 */
	private MissionDialogBuilder.Type mMissionDialogType;
	private Scene.Mission mMissionDialogMission;

	private PowerManager mPowerManager;
	/**
	 * Acquired in onResume and released in onPause, so the bright-screen lock is held only while
	 * the activity is in the foreground.
	 */
	private PowerManager.WakeLock mWakeLock;

	private Timer mTimer;

	private Animation mAnimFadeIn = null;
	private Animation mAnimFadeOut = null;
	private Animation mAnimFadeScaleIn = null;
	private Animation mAnimFadeScaleOut = null;

	/**
	 * Pairs an overlay view with a visibility flag. showControl and hideControl test the flag, not
	 * the view, so repeated calls do nothing and the fade-in is not restarted. The flag starts
	 * false whatever the view's own visibility is.
	 */
	private class ControlHelper {
		View mView;
		boolean mVisible = false;

		ControlHelper(View view) {
			mView = view;
		}
	}

	private ControlHelper mMainMenu = null;
	private ControlHelper mLogo = null;
	private ControlHelper mMissionSelectionBar = null;
	private ControlHelper mGetFullVersionMenu = null;
	private ControlHelper mShareMenu = null;
	private TextView mMissionSelectionBarText = null;
	private Button mMissionSelectionBarPast = null;
	private Button mMissionSelectionBarFuture = null;
	private View mMainMenuContinueRestartButtons = null;

	private CustomDialog mOptionsDialog = null;

	private ControlHelper mTimeSpeedBar = null;
	private ControlHelper mZoomBar = null;
	private ControlHelper mLifeBar = null;

	private SensorManager mSensorManager = null;

	private View mDevBar = null;
	private TextView mDevBarText = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The registry is filled here, so the tracker and activity are in place before loadUI and
		// the later constructors run.
		BaseEntity.sEntityRegistry.gameSceneActivity = this;
		BaseEntity.sEntityRegistry.tracker = GoogleAnalyticsTracker.getInstance();
		setContentView(R.layout.gamescene);
		// The results of these bare constructors are discarded. The rest of this activity reaches
		// options, engine, renderer, game state and sound manager only through
		// BaseEntity.sEntityRegistry.
		new SavableOptions();
		// Both checks must run before the tracker starts and before loadUI, since both read the
		// developer and isFullVersion flags.
		checkDeveloper();
		checkVersion();
		// A different tracker account is used for the full and the free build.
		if (BaseEntity.sEntityRegistry.isFullVersion) {
			BaseEntity.sEntityRegistry.tracker.start("UA-00000000-3", this);
		} else {
			BaseEntity.sEntityRegistry.tracker.start("UA-00000000-2", this);
		}
		loadUI();

		// set up engine and glview
		BaseEntity.sEntityRegistry.glSurfaceView = (GLSurfaceView) findViewById(R.id.glsurfaceview);
		// With false, GLSurfaceView picks an EGL config without a depth buffer.
		BaseEntity.sEntityRegistry.glSurfaceView
				.setEGLConfigChooser(false);
		new Engine();
		// setRenderer takes the renderer the registry holds at this point, so this line stays
		// after new Engine().
		BaseEntity.sEntityRegistry.glSurfaceView
				.setRenderer(BaseEntity.sEntityRegistry.renderer);
		// With WHEN_DIRTY, the view draws only when a render is requested or the surface is
		// recreated, not in a continuous loop.
		BaseEntity.sEntityRegistry.glSurfaceView
				.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		// components and game state
		new GameState();
		
		BaseEntity.sEntityRegistry.engine.start();
		
		// WakeLock
		mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The tag string only labels this lock; acquiring and releasing it happen in onResume and
		// onPause.
		mWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
				"GameSceneActivity");

		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// Sound Manager
		new SoundManager();

		// Volume control stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Music starts at create time without checking options.soundMusicEnable; only
		// buttonOptionsChangeMusic consults that flag.
		BaseEntity.sEntityRegistry.soundManager.startBackMusic(R.raw.backmusic_morning_wave);
	}

	/**
	 * Runs on a Timer thread. When it fires, it loads the main menu background mission only if the
	 * game is still in the MainMenu state, so a state change before then cancels the load.
	 */
	private class DeferredLoadMainMenuBackground extends TimerTask {
		private final EntityRegistry mEntityRegistry;

		DeferredLoadMainMenuBackground(EntityRegistry entityRegistry) {
			mEntityRegistry = entityRegistry;
		}

		public void run() {
			if (mEntityRegistry.gameState.getState() == GameState.State.MainMenu) {
				mEntityRegistry.scene.loadMission(Scene.Mission.MainMenuBackground);
			}
		}
	}

	/**
	 * Loads the fade animations and wraps the layout's overlay views. It then builds the time,
	 * zoom and life bars in code and adds them to mainFrame. setContentView must already have run,
	 * or every findViewById here returns null.
	 */
	private void loadUI() {
		mAnimFadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		mAnimFadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		mAnimFadeScaleIn = AnimationUtils.loadAnimation(this, R.anim.fade_scale_in);
		mAnimFadeScaleOut = AnimationUtils.loadAnimation(this, R.anim.fade_scale_out);
		mMainMenu = new ControlHelper(findViewById(R.id.mainMenu));
		mLogo = new ControlHelper(findViewById(R.id.logo));
		mMissionSelectionBar = new ControlHelper(findViewById(R.id.missionSelectionBar));
		mGetFullVersionMenu = new ControlHelper(findViewById(R.id.getFullVersionMenu));
		mShareMenu = new ControlHelper(findViewById(R.id.shareMenu));
		mMissionSelectionBarText = (TextView) findViewById(R.id.missionSelectionBarText);
		mMissionSelectionBarPast = (Button) findViewById(R.id.missionSelectionBarPast);
		mMissionSelectionBarFuture = (Button) findViewById(R.id.missionSelectionBarFuture);
		mMainMenuContinueRestartButtons = findViewById(R.id.mainMenuContinueRestartButtons);
		// Time, zoom, life bar below
		FrameLayout mainFrame = (FrameLayout) findViewById(R.id.mainFrame);
		// time bar
		SeekBarSimply timeSpeedBarSeekBar = new SeekBarSimply(this,
				R.drawable.time_bar_handle, R.drawable.time_bar_min, R.drawable.time_bar_max,
				false);
		mTimeSpeedBar = new ControlHelper(timeSpeedBarSeekBar);
		SeekBarSimply.OnSeekBarSimplyListener timeSpeedBarListener = new SeekBarSimply.OnSeekBarSimplyListener() {
			public void onValueChanged(SeekBarSimply seekBarSimply, float newValue,
					boolean byUser) {
				// Only changes made by the user are forwarded; changes reported with byUser false
				// raise no input event.
				if (byUser) {
					BaseEntity.sEntityRegistry.input.triggerEvent(
							Input.TriggerEvent.MissionTimeSpeedChange, new Vec2df(newValue, 0));
				}
			}
		};
		timeSpeedBarSeekBar.setOnSeekBarSimplyListener(timeSpeedBarListener);
		// The time bar spans the width at the bottom of the frame.
		LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		mainFrame.addView(mTimeSpeedBar.mView, params);
		// Starting GONE matches ControlHelper's initial false flag, so the first showTimeSpeedBar
		// actually shows it.
		mTimeSpeedBar.mView.setVisibility(View.GONE); // by default
		// zoom bar
		SeekBarSimply zoomBarSeekBar = new SeekBarSimply(this, R.drawable.zoom_bar_handle,
				R.drawable.zoom_bar_min, R.drawable.zoom_bar_max, true);
		mZoomBar = new ControlHelper(zoomBarSeekBar);
		SeekBarSimply.OnSeekBarSimplyListener zoomBarListener = new SeekBarSimply.OnSeekBarSimplyListener() {
			public void onValueChanged(SeekBarSimply seekBarSimply, float newValue,
					boolean byUser) {
				if (byUser) {
					// The slider value is inverted before it is sent: a handle at 0.25 sends a
					// zoom value of 0.75, and a handle at 0 sends 1.
					BaseEntity.sEntityRegistry.input.triggerEvent(
							Input.TriggerEvent.MissionZoomChange,
							new Vec2df(1.0f - newValue, 0));
				}
			}
		};
		zoomBarSeekBar.setOnSeekBarSimplyListener(zoomBarListener);
		// The zoom bar is a vertical strip on the right edge, full height.
		params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.FILL_PARENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		mainFrame.addView(mZoomBar.mView, params);
		mZoomBar.mView.setVisibility(View.GONE); // by default
		// life bar
		ProgressBarSimply lifeBarProgressBar = new ProgressBarSimply(this,
				R.drawable.life_bar_back, R.drawable.life_bar_progress,
				R.drawable.life_bar_min_limit, R.drawable.life_bar_max_limit, false);
		mLifeBar = new ControlHelper(lifeBarProgressBar);
		// The life bar spans the width at the top and has no listener; it is only set from code
		// through setLifeBarValue and setLifeBarLimits.
		params = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		mainFrame.addView(mLifeBar.mView, params);
		mLifeBar.mView.setVisibility(View.GONE); // by default
		// dev bar
		if (BaseEntity.sEntityRegistry.developer) {
			mDevBar = findViewById(R.id.devBar);
			mDevBar.setVisibility(View.VISIBLE);
			mDevBarText = (TextView) findViewById(R.id.devBarText);
		}

		// -- Market version --
		if (!BaseEntity.sEntityRegistry.isFullVersion) {
			showControl(mGetFullVersionMenu);
		}
		// Share
		showControl(mShareMenu);
	}

	/**
	 * Each button*Click method has the public void name(View) shape that a layout's
	 * android:onClick needs, and it hands the action to the game state.
	 */
	public void buttonContinueClick(View view) {
		BaseEntity.sEntityRegistry.gameState.continueMission();
	}

	public void buttonRestartClick(View view) {
		BaseEntity.sEntityRegistry.gameState.reloadMission();
	}

	/**
	 * The logo and main menu are hidden before the dialog opens. The theory and rate dialogs show
	 * them again from their own buttons.
	 */
	public void buttonOptionsClick(View view) {
		// Hide logo & mainMenu
		hideLogo();
		hideMainMenu();
		// Show options dialog
		showDialog(OPTIONS_DIALOG);
		BaseEntity.sEntityRegistry.tracker.trackEvent("UIEvent", "ShowPage", "options", 0);
	}

	public void buttonTheoryClick(View view) {
		// Hide logo & mainMenu
		hideLogo();
		hideMainMenu();
		// Show theory dialog
		showDialog(THEORY_DIALOG);
		BaseEntity.sEntityRegistry.tracker.trackEvent("UIEvent", "ShowPage", "theory", 0);
	}

	/**
	 * It is reached from checkStartCount during onResume as well as from any other caller.
	 */
	public void showDialogMarketRateCurrentVersion() {
		// Hide logo & mainMenu
		hideLogo();
		hideMainMenu();
		// Show dialog
		showDialog(RATE_US_DIALOG);
		BaseEntity.sEntityRegistry.tracker.trackEvent("UIEvent", "ShowPage", "rate_query", 0);
	}

	public void buttonSelectMission(View view) {
		BaseEntity.sEntityRegistry.gameState.selectMission();
	}

	public void buttonPastClick(View view) {
		BaseEntity.sEntityRegistry.gameState.MissionSelectPast();
	}

	public void buttonFutureClick(View view) {
		BaseEntity.sEntityRegistry.gameState.MissionSelectFuture();
	}

	/**
	 * Copies every control of the options dialog into options. mOptionsDialog is set only once
	 * onCreateDialog has built OPTIONS_DIALOG.
	 */
	public void buttonOptionsChange(final View view) {
		// Save new values in options
		OptionsDialogBuilder.writeToOptions(mOptionsDialog);
	}

	public void buttonOptionsChangeMusic(final View view) {
		// Call General handler
		buttonOptionsChange(view);
		if (BaseEntity.sEntityRegistry.options.soundMusicEnable) {
			BaseEntity.sEntityRegistry.soundManager.startBackMusic(R.raw.backmusic_morning_wave);
		} else {
			BaseEntity.sEntityRegistry.soundManager.stopBackMusic();
		}
	}

	public void buttonOptionsChangeSfx(final View view) {
		// Call General handler
		buttonOptionsChange(view);
		// Turning effects off stops the sounds playing now; turning them on starts nothing.
		if (!BaseEntity.sEntityRegistry.options.soundSFXEnable) {
			BaseEntity.sEntityRegistry.soundManager.stopSounds();
		}
	}

	public void buttonOptionsResetMissionsClick(final View view) {
		showDialog(OPTIONS_DIALOG_RESETMISSIONS);
	}

	/**
	 * Stops sound, GL rendering, the engine, the wake lock and sensor updates. onResume undoes
	 * each of them in roughly the reverse order.
	 */
	@Override
	public void onPause() {
		super.onPause();
		BaseEntity.sEntityRegistry.soundManager.pauseAll();
		// gl view
		BaseEntity.sEntityRegistry.glSurfaceView.onPause();
		// engine pause
		BaseEntity.sEntityRegistry.engine.pause();
		// WakeLock
		mWakeLock.release();
		// Sensor manager
		if (mSensorManager != null) {
			// Unregistering here pairs with the registration in onResume, so no orientation events
			// arrive while paused.
			mSensorManager.unregisterListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// engine resume
		BaseEntity.sEntityRegistry.engine.resume();
		// gl view
		BaseEntity.sEntityRegistry.glSurfaceView.onResume();
		// WakeLock
		mWakeLock.acquire();
		// Sensor manager
		if (mSensorManager != null) {
			// Devices without an orientation sensor return null here, and the game then runs
			// without orientation input.
			Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
			if (sensor != null) {
				// With a null handler, sensor events are delivered on the main thread.
				mSensorManager.registerListener(this, sensor,
						SensorManager.SENSOR_DELAY_GAME, null);
			}
		}
		// checkStartCount runs on every resume, so start_count counts resumes, not only cold
		// launches.
		BaseEntity.sEntityRegistry.soundManager.resumeAll();
		// Check for rate us
		checkStartCount();
	}

	@Override
	public void onDestroy() {
		
		// The engine is shut down before the activity's own teardown, and the tracker stops last.
		BaseEntity.sEntityRegistry.engine.onDestroy();
		super.onDestroy();

		BaseEntity.sEntityRegistry.tracker.stop();
	}

	@Override
	protected void onStop() {
		// Options are saved on every stop, so changes made in dialogs persist even if the process
		// is later killed.
		super.onStop();
		// Write options back
		BaseEntity.sEntityRegistry.options.writeToStorage();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		// Both pointer handlers return true, so every trackball and touch event counts as consumed
		// here.
		BaseEntity.sEntityRegistry.gameState.onTrackballEvent(event);
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		BaseEntity.sEntityRegistry.gameState.onTouchEvent(event);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;

		// For Back: in MainMenu the activity finishes, and in MissionSelect or Mission it returns
		// to the main menu. Back in any other state, and every other key, is reported as not
		// handled.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			result = true;

			// process in game state
			switch (BaseEntity.sEntityRegistry.gameState.getState()) {
			case MainMenu:
				finish();
				break;

			case MissionSelect:
				BaseEntity.sEntityRegistry.gameState.showMainMenu();
				break;

			case Mission:
				BaseEntity.sEntityRegistry.gameState.showMainMenu();
				break;

			default:
				result = false;
				break;
			}

			break;

		default:
			break;
		}

		return result;
	}

	/**
	 * Shows the view with a fade-in only on a hidden-to-visible change. The flag flips even when
	 * the view is null.
	 */
	private void showControl(ControlHelper ch) {
		if (!ch.mVisible) {
			if (ch.mView != null) {
				ch.mView.setVisibility(View.VISIBLE);
				ch.mView.startAnimation(mAnimFadeIn);
			}
			ch.mVisible = true;
		}
	}

	/**
	 * Hides at once with GONE and no fade-out animation. The flag flips even when the view is
	 * null.
	 */
	private void hideControl(ControlHelper ch) {
		if (ch.mVisible) {
			if (ch.mView != null) {
				ch.mView.setVisibility(View.GONE);
			}
			ch.mVisible = false;
		}
	}

	protected void showLogo() {
		showControl(mLogo);
	}

	protected void hideLogo() {
		hideControl(mLogo);
	}

	/**
	 * Works on the view directly with no ControlHelper flag, so each call sets visibility again.
	 */
	protected void showContinueRestart() {
		if (mMainMenuContinueRestartButtons != null) {
			mMainMenuContinueRestartButtons.setVisibility(View.VISIBLE);
		}
	}

	protected void hideContinueRestart() {
		if (mMainMenuContinueRestartButtons != null) {
			mMainMenuContinueRestartButtons.setVisibility(View.GONE);
		}
	}

	/**
	 * The full-version offer is shown only in the free build; the share menu always goes along
	 * with the main menu.
	 */
	protected void showMainMenu() {
		showControl(mMainMenu);

		// Market version
		if (!BaseEntity.sEntityRegistry.isFullVersion) {
			showControl(mGetFullVersionMenu);
		}
		// Share
		showControl(mShareMenu);
	}

	protected void hideMainMenu() {
		hideControl(mMainMenu);

		// Market version
		if (!BaseEntity.sEntityRegistry.isFullVersion) {
			hideControl(mGetFullVersionMenu);
		}
		// Share
		hideControl(mShareMenu);
	}

	protected void showMissionSelectionBar() {
		showControl(mMissionSelectionBar);
	}

	protected void hideMissionSelectionBar() {
		hideControl(mMissionSelectionBar);
	}

	protected void showTimeSpeedBar() {
		showControl(mTimeSpeedBar);
	}

	protected void hideTimeSpeedBar() {
		hideControl(mTimeSpeedBar);
	}

	/**
	 * Shown only when the option allows it. hideZoomBar has no such check, so the bar can still be
	 * hidden after the option is turned off.
	 */
	protected void showZoomBar() {
		if (BaseEntity.sEntityRegistry.options.controlsZoomSliderEnable) {
			showControl(mZoomBar);
		}
	}

	protected void hideZoomBar() {
		hideControl(mZoomBar);
	}

	protected void showLifeBar() {
		showControl(mLifeBar);
	}

	protected void hideLifeBar() {
		hideControl(mLifeBar);
	}

	/**
	 * Stores the mission and type for onCreateDialog, then reports Win or Fail to the tracker with
	 * the mission's whole-second duration. Other types are shown but not reported.
	 */
	public void showMissionDialog(Scene.Mission mission, MissionDialogBuilder.Type type) {
		// Set dialog params
		mMissionDialogMission = mission;
		mMissionDialogType = type;
		// Show mission dialog
		showDialog(MISSION_DIALOG);
		// Game event
		float missionTime = SystemClock.uptimeMillis()
				- BaseEntity.sEntityRegistry.missionStartTime;
		// Convert to seconds
		missionTime = missionTime / 1000f;
		// Int time
		int missionSeconds = (int) missionTime;
		switch (type) {
		case Win:
			BaseEntity.sEntityRegistry.tracker.trackEvent("MissionEvent", "Win", mission.name(), missionSeconds);
			break;

		case Fail:
			BaseEntity.sEntityRegistry.tracker.trackEvent("MissionEvent", "Fail", mission.name(),
					missionSeconds);
			break;

		default:
			break;
		}
	}

	/**
	 * These casts hold because loadUI put a SeekBarSimply in each of the two seek-bar helpers and
	 * a ProgressBarSimply in mLifeBar. A call before loadUI fails on the null helper.
	 */
	public void setZoomBarValue(float value) {
		((SeekBarSimply) mZoomBar.mView).setValue(value);
	}

	public void setTimeSpeedBarValue(float value) {
		((SeekBarSimply) mTimeSpeedBar.mView).setValue(value);
	}

	public void setLifeBarValue(float value) {
		((ProgressBarSimply) mLifeBar.mView).setValue(value);
	}

	public void setLifeBarLimits(float minLimit, float maxLimit) {
		((ProgressBarSimply) mLifeBar.mView).setLimits(minLimit, maxLimit);
	}

	/**
	 * INVISIBLE, not GONE, keeps a disabled arrow's space in the layout, so the text does not move
	 * when arrows appear or disappear.
	 */
	public void setMissionSelectionBar(String text, boolean pastEnable, boolean futureEnable) {
		if (mMissionSelectionBarText != null) {
			mMissionSelectionBarText.setText(text);
		}
		if (mMissionSelectionBarPast != null) {
			mMissionSelectionBarPast.setVisibility(pastEnable ? View.VISIBLE
					: View.INVISIBLE);
		}
		if (mMissionSelectionBarFuture != null) {
			mMissionSelectionBarFuture
					.setVisibility(futureEnable ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/**
	 * onPrepareDialog runs before every showing of a dialog, while onCreateDialog runs once per
	 * id. Refilling the checkboxes here keeps them in step with options each time they are opened.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case OPTIONS_DIALOG:
			// Check-box
			OptionsDialogBuilder.readFromOptions(dialog);
			break;

		default:
			break;
		}
	}

	public void setDevBar(String text) {
		if (mDevBarText != null) {
			mDevBarText.setText(text);
		}
	}

	/**
	 * Builds each dialog the first time its id is shown, and the activity keeps it for later
	 * showings. Unknown ids return null.
	 */
	@Override
	protected CustomDialog onCreateDialog(int id) {

		CustomDialog dialog = null;

		if (id == MISSION_DIALOG) {
			// Options are written to storage when the mission dialog is first built.
			dialog = MissionDialogBuilder.build(this, mMissionDialogMission, mMissionDialogType);
			// Write options back
			BaseEntity.sEntityRegistry.options.writeToStorage();
		}

		else {
			switch (id) {
			case THEORY_DIALOG: {
				// Build dialog
				CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
				dialog = customBuilder.setTitle(R.string.theory_dialog_title)
						.setMessage(R.string.theory_dialog_message)
						.setImage(R.drawable.spark01).setBackPressed(new OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								// Closing the theory dialog puts back the logo and main menu that
								// buttonTheoryClick hid.
								arg0.dismiss();
								// Show logo & mainMenu
								showLogo();
								showMainMenu();
							}
						}).create();
				break;
			}

			case OPTIONS_DIALOG: {
				// Build dialog
				dialog = OptionsDialogBuilder.build(this);
				// This reference is kept so the options buttons can read the dialog's controls
				// later.
				mOptionsDialog = dialog;
				break;
			}
			case OPTIONS_DIALOG_RESETMISSIONS: {
				// Build dialog
				CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
				dialog = customBuilder
						.setTitle(R.string.reset_missions_dialog_title)
						.setMessage(R.string.reset_missions_dialog_message)
						.setImage(R.drawable.reset_missions_dialog_image)
						.setPositiveButton(R.string.reset_missions_dialog_reset_button,
								new OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										// Reset opened earlier missions
										BaseEntity.sEntityRegistry.options.resetMissionCompleted();
									}
								})
						.setNegativeButton(R.string.reset_missions_dialog_cancel_button,
								new OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0, int arg1) {
										arg0.dismiss();
									}
								}).create();
				break;
			}
			case RATE_US_DIALOG: {
				// Build dialog
				CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
				dialog = customBuilder
						.setTitle(R.string.rate_us_dialog_title)
						.setMessage(R.string.rate_us_dialog_message)
						.setImage(R.drawable.rate_us_dialog_image)
						.setPositiveButton(R.string.rate_us_dialog_rate_button,
								new OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										// Call Market
										callMarketRateCurrentVersion();
										// Show main menu
										showLogo();
										showMainMenu();
										// Set flag
										BaseEntity.sEntityRegistry.options.user_rated = true;
										BaseEntity.sEntityRegistry.tracker.trackEvent("UIEvent",
												"ShowPage", "rate_ok", 0);
									}
								})
						.setNegativeButton(R.string.rate_us_dialog_cancel_button,
								new OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0, int arg1) {
										arg0.dismiss();
										// Show main menu
										showLogo();
										showMainMenu();
										BaseEntity.sEntityRegistry.tracker.trackEvent("UIEvent",
												"ShowPage", "rate_cancel", 0);
									}
								}).create();
				break;
			}
			default:
				break;
			}
		}

		return dialog;
	}

	/**
	 * Sets the developer flag when the lookup of a raw resource named developer does not return
	 * -1.
	 */
	private void checkDeveloper() {
		BaseEntity.sEntityRegistry.developer = Scene.getResourceIdByClassAndFieldName(R.raw.class,
				"developer") != -1;
	}

	/**
	 * Free and full builds are told apart only by these resource values: the full-version flag and
	 * the epoch limit.
	 */
	private void checkVersion() {
		Resources res = getResources();
		BaseEntity.sEntityRegistry.isFullVersion = res.getBoolean(R.bool.is_full_version);
		BaseEntity.sEntityRegistry.lastEpochLimit = res.getInteger(R.integer.last_epoch_limit);
	}

	public void buttonGetFullVersionClick(View view) {
		callMarketGetFullVersion();
	}

	public void buttonShareClick(View view) {
		callShare();
		BaseEntity.sEntityRegistry.tracker.trackEvent("UIEvent", "ShowPage", "share", 0);
	}

	public void callMarketGetFullVersion() {
		// Call market
		Intent browserIntent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id=com.dralevan.bb"));
		startActivity(browserIntent);
	}

	public void callMarketRateCurrentVersion() {
		// The store id is this class's Java package name, not read from the installed package.
		String packageName = this.getClass().getPackage().getName();
		// Call market
		Intent browserIntent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id=" + packageName));
		startActivity(browserIntent);
	}

	public void callShare() {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.share_subject));
		sendIntent.putExtra(Intent.EXTRA_TEXT, getText(R.string.share_text));
		// A chooser lets the user pick the app that sends the shared subject and text.
		startActivity(Intent.createChooser(sendIntent, getText(R.string.share_menu_title)));
				
	}

	/**
	 * Asks for a rating only while user_rated is false. The full build asks when start_count is 5;
	 * the free build asks at 5, 10 and 15. The test runs before the increment, so a count of 4
	 * shows nothing and becomes 5, and the next resume asks.
	 */
	private void checkStartCount() {
		// Rate us at 5-th start (full) or at 5, 10, 15 start (market)
		if (!BaseEntity.sEntityRegistry.options.user_rated) {
			if ((BaseEntity.sEntityRegistry.isFullVersion && (BaseEntity.sEntityRegistry.options.start_count == 5))
					|| (!BaseEntity.sEntityRegistry.isFullVersion && ((BaseEntity.sEntityRegistry.options.start_count == 5)
							|| (BaseEntity.sEntityRegistry.options.start_count == 10) || (BaseEntity.sEntityRegistry.options.start_count == 15)))) {
				// Show dialog
				showDialogMarketRateCurrentVersion();
			}
		}
		BaseEntity.sEntityRegistry.options.start_count++;
	}

	/**
	 * Listener that sets its view to GONE when the animation ends, so a fade-out can finish before
	 * the view leaves the layout. The start and repeat callbacks do nothing.
	 */
	protected class setVisibilityGoneAfterAnimation implements Animation.AnimationListener {
		private final View mView;

		setVisibilityGoneAfterAnimation(View view) {
			mView = view;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			mView.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Only orientation readings go to the game state; events from other sensor types are
		// ignored.
		synchronized (this) {
			if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
				BaseEntity.sEntityRegistry.gameState.onOrientationEvent(event);
			}
		}
	}
}
