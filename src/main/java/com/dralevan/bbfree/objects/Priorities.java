/*
 * Integer priority constants for physics, render and update ordering, with -1 as each group's
 * default value. The mission-select ball reuses the default physics value and the ordinary ball's
 * render and update values, so changing those also changes it.
 */
package com.dralevan.bbfree.objects;

public class Priorities {
	public static final int PHYSICS_DEFAULT = -1;
	public static final int PHYSICS_HORIZON = 100;
	public static final int PHYSICS_BLACKHOLE = 500;
	public static final int PHYSICS_BALL = 1000;
	public static final int PHYSICS_ANOMALY = 5000;

	public static final int PHYSICS_MISSION_SELECT_BALL = PHYSICS_DEFAULT;

	public static final int RENDER_DEFAULT = -1;
	public static final int RENDER_BACKGROUND = 10;
	public static final int RENDER_BLACKHOLE = 500;
	public static final int RENDER_BALL = 1000;
	public static final int RENDER_ANOMALY = 2000;
	public static final int RENDER_PARTICLESYSTEM = 3000;

	public static final int RENDER_HORIZON = 4000;

	public static final int RENDER_MISSION_SELECT_BALL = RENDER_BALL;

	public static final int UPDATE_DEFAULT = -1;
	public static final int UPDATE_BACKGROUND = -1;
	public static final int UPDATE_BLACKHOLE = 500;
	public static final int UPDATE_BALL = 1000;
	public static final int UPDATE_ANOMALY = 1000;
	/**
	 * Background and horizon share the default update value of -1.
	 */
	public static final int UPDATE_HORIZON = -1;
	public static final int UPDATE_PARTICLESYSTEM = 3000;
	public static final int UPDATE_CAMERA = 10000;

	public static final int UPDATE_MISSION_SELECT_BALL = UPDATE_BALL;
}
