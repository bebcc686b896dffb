/*
 * Shared by every entity through the static registry in BaseEntity; entity constructors such as
 * those of Engine, EngineThread and GameState store themselves in their fields, so each such field
 * stays null until its owner is built.
 */
package com.dralevan.bbfree;

import android.opengl.GLSurfaceView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import javax.microedition.khronos.opengles.GL10;

public class EntityRegistry {
	public	boolean						useVBO;
	/**
	 * When true, the engine loop measures the frame rate and posts it to the dev bar.
	 */
	public	boolean						developer;

	public	Engine						engine;
	public	EngineThread				engineThread;
	public	GameSceneActivity			gameSceneActivity;
	public	GL10						gl;
	public	GLSurfaceView				glSurfaceView;
	public	Input						input;
	public	ObjectManager				objectManager;
	public SavableOptions				options;
	public	Renderer					renderer;
	public	Scene						scene;
	public	TextureManager				textureManager;
	public	GameState					gameState;
	public	SoundManager				soundManager;
	
	public	long						missionStartTime;
	
	//играем ли мы уже версию, купленную на Маркете
	public	boolean						isFullVersion;
	
	//последняя эпоха, которая не была ограничена лимитом
	public	int							lastEpochLimit;
	
	GoogleAnalyticsTracker					tracker;
	
	public EntityRegistry() {
		useVBO 		= false;
		developer	= false;
		
		isFullVersion = false;
		
		lastEpochLimit = -1;
	}
}
