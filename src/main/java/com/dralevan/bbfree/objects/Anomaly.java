/*
 * Draws a physics object as four sprites that cross-fade in an endless loop. update advances a
 * phase in [0, 1) by one full cycle every mSpriteCyclePeriod time units, and render turns that
 * phase into two adjacent sprites and their blend weights. needProcessRender tests visibility and
 * stores the result in mViewable, and that stored value then gates both update and interaction.
 * Because mViewable starts false, the anomaly neither animates nor interacts until a render check
 * has seen it on screen. A pair-emission mass percent is also held here and can be set from scene
 * variables.
 */
package com.dralevan.bbfree.objects;

import com.dralevan.bbfree.Color4f;
import com.dralevan.bbfree.R;
import com.dralevan.bbfree.SceneLoader;

public class Anomaly extends PhysicsObject {

	private final static int SPRITE_COUNT = 4;
	private final static float DEFAULT_SPRITE_CYCLE_PERIOD = 4;
	private final float mSpriteCyclePeriod = DEFAULT_SPRITE_CYCLE_PERIOD;
	private float mSpriteCyclePhase = 0;
	private float mSpriteAngle = 0;
	private boolean mViewable;
	private static float DEFAULT_PAIR_EMISSION_MASS_PERCENT_SPEED_MIN = 0.2f;
	private float mPairEmissionMassPercent = DEFAULT_PAIR_EMISSION_MASS_PERCENT_SPEED_MIN;
	RenderObject.simpleSquareMesh[] mSimpleSquareMesh;

	public Anomaly() {
		setUpdatePriority(Priorities.UPDATE_ANOMALY);
		setRenderPriority(Priorities.RENDER_ANOMALY);
		setPhysicsPriority(Priorities.PHYSICS_ANOMALY);
		mSimpleSquareMesh = new RenderObject.simpleSquareMesh[SPRITE_COUNT];
		// Each instance gets its own fixed rotation in [0, 360) degrees, which both sprite draws
		// in render use.
		mSpriteAngle = (float) (Math.random() * 360);
	}

	@Override
	public void init() {
		super.init();
		// render picks slots 0..3 through t1 and t2, so all four meshes must exist before the
		// first render.
		mSimpleSquareMesh[0] = new RenderObject.simpleSquareMesh(true, R.drawable.bb_anomaly_01);
		mSimpleSquareMesh[1] = new RenderObject.simpleSquareMesh(true, R.drawable.bb_anomaly_02);
		mSimpleSquareMesh[2] = new RenderObject.simpleSquareMesh(true, R.drawable.bb_anomaly_03);
		mSimpleSquareMesh[3] = new RenderObject.simpleSquareMesh(true, R.drawable.bb_anomaly_04);
	}
	
	@Override
	public void render() {
		super.render();
		// cross-fade between the current sprite and the next one
		float a1 = mSpriteCyclePhase * SPRITE_COUNT;
		// Example: phase 0.6 gives a1 = 2.4, so t1 = 2, t2 = 3 and d = 0.4. Phase 0.9 gives t1 =
		// 3, and t2 wraps to 0 so the cycle closes.
		int t1 = (int) Math.floor(a1);
		// This covers a1 landing exactly on SPRITE_COUNT.
		if (t1 >= SPRITE_COUNT)
			t1 = 0;
		int t2 = t1 + 1;
		if (t2 >= SPRITE_COUNT)
			t2 = 0;
		float d = a1 - t1;
		Color4f color = new Color4f(1.0f, 1.0f, 1.0f, 1-d);
		mSimpleSquareMesh[t1].render(getPos(), getRadius(), mSpriteAngle, color);
		// The second sprite gets alpha d, so the two weights always sum to 1. In the 0.6 example
		// sprite 2 draws at 0.6 and sprite 3 at 0.4.
		color.alpha = 1 - color.alpha;
		mSimpleSquareMesh[t2].render(getPos(), getRadius(), mSpriteAngle, color);
	}

	@Override
	public void update(float timeDelta) {
		// With the period of 4, the phase grows by 0.25 per time unit. Java's % keeps the sign, so
		// a positive phase wraps back into [0, 1).
		mSpriteCyclePhase += timeDelta / mSpriteCyclePeriod;
		if (Math.abs(mSpriteCyclePhase) >= 1)
			mSpriteCyclePhase %= 1;
	}
	
	@Override
	boolean needProcessUpdate() {
		return mViewable;
	}

	@Override
	boolean needProcessRender() {
		// This has a side effect: it refreshes the flag that needProcessUpdate and
		// needProcessInteractWith return.
		mViewable = checkViewableInCircle();
		return mViewable;
	}

	@Override
	boolean needProcessInteractWith() {
		return mViewable;
	}
	
	public void setPairEmissionMassPercent(float pairEmissionMassPercentNew) {
		mPairEmissionMassPercent = pairEmissionMassPercentNew;
	}

	public float getPairEmissionMassPercent() {
		return mPairEmissionMassPercent;
	}
	
	@Override
	public boolean processVariable(String varName, String value) {
		// Keys not handled here go up the superclass chain, and the result reports whether any
		// level consumed the key.
		boolean processed = true; 
		if (varName.contentEquals("setPairEmissionMassPercent")) {
			setPairEmissionMassPercent(SceneLoader.valueAsFloat(value));
		} else
			processed = super.processVariable(varName, value);
		return processed;
	}

}
