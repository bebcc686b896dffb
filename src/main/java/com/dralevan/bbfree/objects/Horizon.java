/*
 * Marks the edge of the playing area as an anchored physics object. The behavior chooses the
 * texture once in init, so setBehavior must come before init to change the look. For a square
 * shape, render draws four line sprites just outside the radius. The line thickness is scaled by
 * the camera's smaller viewport dimension, so it stays a fixed fraction of the view at any zoom.
 * Other shapes draw nothing here. Scene variables can set the behavior.
 */
package com.dralevan.bbfree.objects;

import com.dralevan.bbfree.ObjectManager;
import com.dralevan.bbfree.R;
import com.dralevan.bbfree.Scene;
import com.dralevan.bbfree.Vec2df;

public class Horizon extends PhysicsObject {

	private static float LINE_WIDTH = 0.2f;

	public enum Behavior {Elimination, Reflective};
	
	private Scene.Shape mShape;
	private Behavior mBehavior;
	
	public Horizon() {
		setUpdatePriority(Priorities.UPDATE_HORIZON);
		setRenderPriority(Priorities.RENDER_HORIZON);
		setPhysicsPriority(Priorities.PHYSICS_HORIZON);
		setAnchored(true);
		setShape(Scene.Shape.Square);
		setBehavior(Behavior.Reflective);
	}

	@Override
	public void init() {
		super.init();
		// Any value other than Elimination, including Reflective, gets the reflective texture.
		switch (mBehavior) {
		case Elimination:
			mSimpleSquareMesh = new RenderObject.simpleSquareMesh(true, R.drawable.bb_horizon_elimination);
			break;
		default:
			mSimpleSquareMesh = new RenderObject.simpleSquareMesh(true, R.drawable.bb_horizon_reflective);
			break;
		}
	}
	
	@Override
	public void render() {
		super.render();
		BaseCamera camera = (BaseCamera) sEntityRegistry.objectManager.getSingletoneObject(ObjectManager.SingletoneObject.Camera);
		if (camera != null) {
			switch (mShape) {
			case Square:
				// one line per side, width scaled to the camera view
				float cameraSizeMinDim = camera.getViewportSizeMinDim(); 
				float radius = getRadius();
				Vec2df pos = new Vec2df();
				// Example: a min dimension of 100 gives lineDim = 0.2 * 100 / 2 = 10.
				float lineDim = LINE_WIDTH * cameraSizeMinDim / 2;
				// Each line's center sits lineDim beyond the radius on its axis, so a radius of
				// 500 puts lines at x = 510 and x = -510. The angles 0, 180, 90 and 270 turn the
				// same sprite to face each side.
				pos.set(radius + lineDim, 0);
				mSimpleSquareMesh.render(pos, lineDim, lineDim/2+radius, 0);
				pos.set(-(radius + lineDim), 0);
				mSimpleSquareMesh.render(pos, lineDim, lineDim/2+radius, 180);
				pos.set(0, radius + lineDim);
				mSimpleSquareMesh.render(pos, lineDim, lineDim/2+radius, 90);
				pos.set(0, -(radius + lineDim));
				mSimpleSquareMesh.render(pos, lineDim, lineDim/2+radius, 270);
				break;
			default:
				break;
			}
		}
	}
	
	public void setShape(Scene.Shape shapeNew) {
		mShape = shapeNew;
	}
	
	public Scene.Shape getShape() {
		return mShape;
	}

	public void setBehavior(Behavior behaviorNew) {
		mBehavior = behaviorNew;
	}
	
	public Behavior getBehavior() {
		return mBehavior;
	}
	
	@Override
	public boolean processVariable(String varName, String value) {
		boolean processed = true; 
		if (varName.contentEquals("setBehavior")) {
			// An unknown value returns false and leaves the behavior unchanged, without asking the
			// superclass.
			if (value.contentEquals("Elimination"))
				setBehavior(Behavior.Elimination);
			else if (value.contentEquals("Reflective"))
				setBehavior(Behavior.Reflective);
			else
				processed = false;
		} else
			processed = super.processVariable(varName, value);
		return processed;
	}
}
