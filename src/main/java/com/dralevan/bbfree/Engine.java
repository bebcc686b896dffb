/*
 * Builds the engine's entity graph and drives its worker thread through a start, pause, resume and
 * destroy cycle. The constructor creates the scene, renderer, texture manager, object manager,
 * input and engine-thread entities, each of which registers itself in the shared registry, then
 * wraps the registered engine thread in a named Thread. The public lifecycle calls mostly delegate
 * to that registered engine thread, and pause, resume and onDestroy act only after start has
 * launched it. Pausing whole frames and pausing only updates are two separate switches.
 */
package com.dralevan.bbfree;

import android.util.FloatMath;

import com.dralevan.bbfree.objects.Background;
import com.dralevan.bbfree.objects.Ball;
import com.dralevan.bbfree.objects.ParticleSystem;
import com.dralevan.bbfree.objects.PhysicsObject;
import com.dralevan.bbfree.objects.TrackingCamera;

public class Engine extends BaseEntity {
	
	private boolean mSurfaceCreated = false;
	
	private boolean mStarted;
	
	private Thread mThread;
	
	public Engine() {
		// Registered before the other entities are built, so their constructors can already reach
		// the engine through the registry.
		sEntityRegistry.engine			= this;
		
		mStarted						= false;
		
		// каждая сущность сама регистрируется в sEntityRegistry
	    new Scene();
	    new Renderer();
	    new TextureManager();
	    new ObjectManager();
	    new Input();
	    // Must come before the Thread below, which wraps whatever sEntityRegistry.engineThread
	    // holds at that moment.
	    new EngineThread();

	    mThread 						= new Thread(sEntityRegistry.engineThread);
	    mThread.setName("Engine");
	    
	    //проинициализируем переменные
	    sEntityRegistry.scene.reset();
	}
	
	private void testGenTrackingCamera() {
		TrackingCamera camera = new TrackingCamera();
		camera.setViewportSizeMinDim(800.0f);
		camera.setViewportSizeMinDimInert(250.0f);
		sEntityRegistry.objectManager.deferSetSingletoneObject(ObjectManager.SingletoneObject.Camera, camera);
	}
	
	private void testGen1() {
		testGenTrackingCamera();
		testGenBack3();
		testGenBall2();
		testGenParticleSystem();
	}

	private void testGenBack3() {
		Background back1 = new Background();
		back1.setTexture(R.drawable.bb_back1);
		back1.setTextureScale(1.00f);
		back1.setMoveScale(0.9f);
		back1.setRenderPriority(10);
		sEntityRegistry.objectManager.deferAddObject(back1);
		
		Background back2 = new Background();
		back2.setTexture(R.drawable.bb_back2);
		back2.setTextureScale(1.2f);
		back2.setMoveScale(0.2f);
		back2.setRenderPriority(11);
		sEntityRegistry.objectManager.deferAddObject(back2);
		
		Background back3 = new Background();
		back3.setTexture(R.drawable.bb_back2);
		back3.setTextureScale(1.4f);
		back3.setMoveScale(2.2f);
		back3.setRenderPriority(10000);
		sEntityRegistry.objectManager.deferAddObject(back3);
	}

	private void testGenBall2() {
		Ball ball;
		
		ball = new Ball();
		ball.setRadius(80.0f);
		ball.setAnchored(true);
		ball.setForceGenerate(10000.0f, false);
		ball.setForceAddictionGravity(true);
		ball.setParticleEmission(30.0f, new Vec2df(-30.0f, 30.0f));
		
		sEntityRegistry.objectManager.deferAddObject(ball);
		
		Ball ball2 = new Ball();
		ball2.setRenderPriority(1001);
		ball2.setRadius(50.0f);
		ball2.setPos(new Vec2df(0.0f, -150.0f));
		ball2.setForceAddictionGravity(true);
		// орбитальная скорость на расстоянии 150 от центрального шара
		float vel = FloatMath.sqrt((float) Math.pow(ball.getMass(), 2.0) * PhysicsObject.GRAVITATIONAL_CONSTANT / ((ball.getMass() + ball2.getMass()) * 150.0f));
		ball2.setVelocity(new Vec2df(vel, 0));
		ball2.setParticleEmission(40.0f, new Vec2df(50.0f, 50.0f));
		sEntityRegistry.objectManager.deferSetSingletoneObject(ObjectManager.SingletoneObject.CameraTrackingObject, ball2);
	}

	private void testGenParticleSystem() {
		ParticleSystem particleSystem = new ParticleSystem();
		sEntityRegistry.objectManager.deferSetSingletoneObject(ObjectManager.SingletoneObject.ParticleSystem, particleSystem);
	}
	
	/**
	 * The first call launches the loop thread; every later call while started is treated as
	 * resume, since a Java Thread can be started only once.
	 */
	public void start() {
		if (mStarted) {
			resume();
		} else {
			mStarted = true;
			mThread.start();
		}
	}

	private void preloadTextureList() {
		sEntityRegistry.textureManager.getByResourceId(R.drawable.bb_back1);
		sEntityRegistry.textureManager.getByResourceId(R.drawable.bb_back2);
		sEntityRegistry.textureManager.getByResourceId(R.drawable.bb_ball_player);
		sEntityRegistry.textureManager.getByResourceId(R.drawable.bb_ball_smaller);
		sEntityRegistry.textureManager.getByResourceId(R.drawable.bb_ball_bigger);
		sEntityRegistry.textureManager.getByResourceId(R.drawable.bb_ball_smaller_anti);
		sEntityRegistry.textureManager.getByResourceId(R.drawable.bb_ball_bigger_anti);
	}


	public void onSurfaceReady() {
	}
	
	public void onSurfaceCreated() {
		mSurfaceCreated = true;
	}
	
	public boolean getSurfaceCreated() {
		return mSurfaceCreated;
	}
	
	/**
	 * Guarded because EngineThread.pause blocks until the loop confirms it has parked; before
	 * start no loop runs to confirm, so the caller would wait forever.
	 */
	public void pause() {
		if (mStarted) {
			sEntityRegistry.engineThread.pause();
		}
	}
	
	public boolean isPaused() {
		return sEntityRegistry.engineThread.isPaused();
	}
	
	public void resume() {
		if (mStarted) {
			sEntityRegistry.engineThread.resume();
		}
	}
	
	/**
	 * Unlike pause, the loop keeps running and drawing; only the input and object updates are
	 * skipped.
	 */
	public void pauseUpdate() {
		sEntityRegistry.engineThread.pauseUpdate();
	}
	
	public void resumeUpdate() {
		sEntityRegistry.engineThread.resumeUpdate();
	}

	/**
	 * Stops the renderer and then the loop, then joins the thread so no pass is still running when
	 * this returns; if the waiting thread is interrupted during the join, the engine thread is
	 * interrupted instead.
	 */
	public void onDestroy() {
		if (mStarted) {
			sEntityRegistry.renderer.stop();
			sEntityRegistry.engineThread.stop();
			try {
				mThread.join();
			} catch (InterruptedException e) {
				mThread.interrupt();
			}
			mThread = null;
			mStarted = false;
		}
	}

	/**
	 * The factor multiplies each frame's update time after the 100 ms cap, so 2.0 turns a 30 ms
	 * frame into 60 ms of simulated time.
	 */
	public void setTimeSpeed(float speed) {	
		sEntityRegistry.engineThread.setTimeSpeed(speed);
	}
	
	public float getTimeSpeed() {
		return sEntityRegistry.engineThread.getTimeSpeed();
	}
}
