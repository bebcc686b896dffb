/*
 * Base for simulated objects whose mass and radius are linked through the scene density as a
 * sphere's volume. Forces gathered through setForceAux and addForceAux are applied in update,
 * which integrates velocity and position unless the object is anchored or orbiting. update then
 * clears the force, so forces must be re-added before every update. Orbiting objects take their
 * position from centre, radius and phase instead. processInteractWith lets both sides of a pair
 * run interactWith, and processVariable applies scene settings.
 */
package com.dralevan.bbfree.objects;

import android.util.FloatMath;

import com.dralevan.bbfree.ObjectManager;
import com.dralevan.bbfree.SceneLoader;
import com.dralevan.bbfree.Vec2df;

public abstract class PhysicsObject extends RenderObject 
{
	public static final float GRAVITATIONAL_CONSTANT = 1E-1f;
	public static final float DEFAULT_RADIUS_MIN = 10.0f;
	public static final float DEFAULT_RADIUS = 30.0f;
	private int mPhysicsPriority;
	private final Vec2df mPos;
	private final Vec2df mVelocity;
	Vec2df mForceAux;
	private float mMass;
	private float mRadius;
	private float mRadiusMin = DEFAULT_RADIUS_MIN;
	/**
	 * Field order sets mRadiusMin first. This reads the scene density at construction and is
	 * recomputed only by setRadiusMin.
	 */
	private float mMassMin = getMassByRadius(mRadiusMin);
	private boolean mAntimatterFlag = false;
	private boolean mAnchored = false;
	private final Vec2df mOrbitCentre;
	private float mOrbitRadius = 0.0f;
	private float mOrbitPhase = 0.0f;
	private float mOrbitRps = 0.0f;
	
	public PhysicsObject()
	{
		super();
		
		setPhysicsPriority(Priorities.PHYSICS_DEFAULT);
		mPos = new Vec2df(Vec2df.zero);
		mVelocity = new Vec2df(Vec2df.zero);
		mForceAux = new Vec2df(Vec2df.zero);
		setRadius(DEFAULT_RADIUS);
		mOrbitCentre = new Vec2df(Vec2df.zero);
	}
	
	@Override
	void update(float timeDelta)
	{
		super.update(timeDelta);
		
		if (mOrbitRadius > 0.0f)
		{
			// object orbiting...
			calcOrbitPos(timeDelta);
		}
		else
		{
			if (mAnchored == false)
			{
				// Velocity changes before position, and the position step uses the new velocity.
				// For example, force (10,0), mass 5 and step 0.1 add (0.2,0) to the velocity.
				Vec2df acceleration = new Vec2df(mForceAux);		
				acceleration.div(mMass);
				acceleration.mul(timeDelta);
				mVelocity.add(acceleration);
				Vec2df offset = new Vec2df(mVelocity);
				offset.mul(timeDelta);
				mPos.add(offset);
			}
		}
		
		mForceAux.set(0.0f, 0.0f);
	}
	
	public void setPhysicsPriority(int physicsPriority)
	{
		mPhysicsPriority = physicsPriority;
	}

	public int getPhysicsPriority()
	{
		return mPhysicsPriority;
	}
	
	private void calcOrbitPos(float timeDelta)
	{
		// Phase 0 puts the object along +y from the centre. The phase advances after the position
		// is set, so setters passing 0 only reposition. With orbit radius 0 this places the object
		// at the orbit centre.
		mPos.x = mOrbitCentre.x + FloatMath.sin(mOrbitPhase) * mOrbitRadius;
		mPos.y = mOrbitCentre.y + FloatMath.cos(mOrbitPhase) * mOrbitRadius;
		
		mOrbitPhase += mOrbitRps * timeDelta;
		
		if (Math.abs(mOrbitPhase) > Math.PI * 2.0)
		{
			mOrbitPhase = (float) (mOrbitPhase % (Math.PI * 2.0));
		}
	}
	
	public void setMass(float mass)
	{
		mMass = mass;
		if (sEntityRegistry.scene.mDensity != 0.0f)
		{
			// Inverts mass = density * 4/3 * pi * r^3 and keeps the given mass: with density 1, a
			// mass of 4188.8 gives radius 10.
			setRadius((float)Math.cbrt(mMass / sEntityRegistry.scene.mDensity / (4.0f/3.0f * Math.PI)), true);
		}
		else
		{
			setRadius(0.0f, true);
		}
	}

	public float getMass()
	{
		return mMass;
	}
	
	public void setRadius(float radius)
	{
		setRadius(radius, false);
	}
	
	public void setRadius(float radius, boolean dontReSetMass)
	{
		boolean changedHere = false;
		
		if (radius < 0.0f)
		{
			radius = 0.0f;
			changedHere  = true;
		}
		
		// A radius below the minimum kills the object and leaves mRadius unchanged, so any
		// recomputed mass below comes from the old radius.
		if (radius < mRadiusMin)
		{
			die();
		}
		else
		{
			mRadius = radius;
		}
		
		// The mass follows the radius unless the caller asked to keep it, but a negative radius
		// always forces the recompute.
		if ((dontReSetMass == false) || (changedHere))
		{
			mMass = getMassByRadius(mRadius);
		}
	}
	
	public static float getMassByRadius(float radius)
	{
		if (radius != 0.0f)
		{
			return (float)(sEntityRegistry.scene.mDensity * 4.0f / 3.0f * Math.PI * Math.pow(radius, 3.0f));
		}
		else
		{
			return 0.0f;
		}
	}

	public float getRadius()
	{
		return mRadius;
	}
	
	public void setRadiusMin(float radiusMin)
	{
		mRadiusMin = radiusMin;
		mMassMin = getMassByRadius(radiusMin);
	}
	
	public float getRadiusMin()
	{
		return mRadiusMin;
	}

	public float getMassMin()
	{
		return mMassMin;
	}

	public void setAnchored(boolean anchored)
	{
		mAnchored = anchored;
	}
	
	public boolean getAnchored()
	{
		return mAnchored;
	}
	
	public void setOrbit(Vec2df orbitCentre, float orbitRadius, float orbitPhase, float orbitRps)
	{
		mOrbitCentre.set(orbitCentre);
		mOrbitRadius = orbitRadius;
		mOrbitPhase = orbitPhase;
		mOrbitRps = orbitRps;
		
		calcOrbitPos(0.0f);
	}
	
	public float getOrbitRadius()
	{
		return mOrbitRadius;
	}
	
	public void setOrbitCentre(Vec2df orbitCentre)
	{
		mOrbitCentre.set(orbitCentre);
		
		calcOrbitPos(0.0f);
	}
	
	public void setOrbitRadius(float orbitRadius)
	{
		mOrbitRadius = orbitRadius;
		
		calcOrbitPos(0.0f);
		
	}
	
	public void setOrbitPhase(float orbitPhase)
	{
		mOrbitPhase = orbitPhase;
		
		calcOrbitPos(0.0f);
	}
	
	public void setOrbitRps(float orbitRps)
	{
		mOrbitRps = orbitRps;
		
		calcOrbitPos(0.0f);
	}

	public void setPos(Vec2df pos)
	{
		mPos.set(pos);
	}
	
	public Vec2df getPos()
	{
		return mPos;
	}

	public void setVelocity(Vec2df velocity)
	{
		// Anchored and orbiting objects ignore new velocities and forces, since update never
		// integrates them.
		if ((mAnchored == false) && !(mOrbitRadius > 0.0f))
		{
			mVelocity.set(velocity);
		}
	}
	
	public Vec2df getVelocity()
	{
		return mVelocity;
	}

	public void setForceAux(Vec2df forceAux)
	{
		if ((mAnchored == false) && !(mOrbitRadius > 0.0f))
		{
			mForceAux.set(forceAux);	
		}
	}
	
	public Vec2df getForceAux()
	{
		return mForceAux;
	}
	
	public void addForceAux(Vec2df forceAux)
	{
		if ((mAnchored == false) && !(mOrbitRadius > 0.0f))
		{
			mForceAux.add(forceAux);
		}
	}
	
	public void setAntimatterFlag(boolean antimatterFlag)
	{
		mAntimatterFlag = antimatterFlag;
	}
	
	public boolean getAntimatterFlag()
	{
		return mAntimatterFlag;
	}

	boolean interactWith(PhysicsObject pair, boolean fromAnotherObject)
	{
		return true;
	}

	boolean needProcessInteractWith()
	{
		return true;
	}

	/**
	 * On a first call that returns true, the pair is called back with fromAnotherObject true,
	 * which stops further callbacks. If needProcessInteractWith is false, interactWith is skipped.
	 */
	public void processInteractWith(PhysicsObject pair, boolean fromAnotherObject)
	{		
		if (needProcessInteractWith() && interactWith(pair, fromAnotherObject)) 
		{
			if (fromAnotherObject == false)
			{
				pair.processInteractWith(this, true);
			}
		}
	}
	
	public static float calcGravityForce(float mass1, float mass2, float r)
	{
		// With the constant 0.1, masses 100 and 100 at distance 10 give 0.1*10000/100 = 10.
		return (float) (GRAVITATIONAL_CONSTANT * mass1 * mass2 / Math.pow(r, 2.0));
	}

	
	public static float calcGravityForce2(float mass1, float mass2, float r2)
	{
		return GRAVITATIONAL_CONSTANT * mass1 * mass2 / r2;
	}
	
	boolean checkViewableInBox()
	{
		boolean result = false;
		
		BaseCamera camera = (BaseCamera)sEntityRegistry.objectManager.getSingletoneObject(ObjectManager.SingletoneObject.Camera);

		if (camera != null)
		{
			Vec2df camCenterOffset = new Vec2df(getPos());
			camCenterOffset.sub(camera.getViewportCenter());
			
			// Subtracting the radius lets the centre sit up to one radius beyond the viewport size
			// on each axis. With no camera the result is false.
			camCenterOffset.x = Math.abs(camCenterOffset.x) - getRadius(); 
			camCenterOffset.y = Math.abs(camCenterOffset.y) - getRadius();
			
			if (!((camCenterOffset.x > camera.getViewportSize().x)
					|| (camCenterOffset.y > camera.getViewportSize().y)))
			{
				result = true;
			}
		}
		
		return result;
	}
	
	boolean checkViewableInCircle()
	{
		boolean result = false;
		
		BaseCamera camera = (BaseCamera)sEntityRegistry.objectManager.getSingletoneObject(ObjectManager.SingletoneObject.Camera);

		if (camera != null)
		{			
			Vec2df camCenterOffset = new Vec2df(getPos());
			camCenterOffset.sub(camera.getViewportCenter());
			
			if (!(camCenterOffset.length() - getRadius() > camera.getViewportSizeMaxDim() * 1.5))
			{
				result = true;
			}
		}
		
		return result;
	}

	/**
	 * Works through momentum, so velocity changes by impulse/mass: mass 2, velocity (1,0) and
	 * impulse (4,0) give (3,0). This is not blocked for anchored or orbiting objects.
	 */
	public void addImpulse(Vec2df impulse)
	{	
		mVelocity.mul(getMass());
		mVelocity.add(impulse);
		mVelocity.div(getMass());
	}
	
	/**
	 * setMass and setRadius each recompute the other, so whichever comes later in the scene wins.
	 */
	@Override
	public boolean processVariable(String variable, String value)
	{
		boolean result = true;
		
		if (variable.contentEquals("setMass"))
		{
			setMass(SceneLoader.valueAsFloat(value));
		}
		else
		if (variable.contentEquals("setRadius"))
		{
			setRadius(SceneLoader.valueAsFloat(value));
		}
		else
		if (variable.contentEquals("setRadiusMin"))
		{
			setRadiusMin(SceneLoader.valueAsFloat(value));				
		}
		else		
		if (variable.contentEquals("setAnchored"))
		{
			setAnchored(SceneLoader.valueAsBoolean(value));
		}
		else
		if (variable.contentEquals("setOrbitCentre"))
		{
			setOrbitCentre(SceneLoader.valueAsVec2df(value));				
		}
		else		
		if (variable.contentEquals("setOrbitRadius"))
		{
			setOrbitRadius(SceneLoader.valueAsFloat(value));				
		}
		else
		if (variable.contentEquals("setOrbitPhase"))
		{
			setOrbitPhase(SceneLoader.valueAsFloat(value));
		}
		else
		if (variable.contentEquals("setOrbitRps"))
		{
			setOrbitRps(SceneLoader.valueAsFloat(value));
		}
		else
		if (variable.contentEquals("setPos"))
		{
			setPos(SceneLoader.valueAsVec2df(value));
		}
		else
		if (variable.contentEquals("setVelocity"))
		{
			setVelocity(SceneLoader.valueAsVec2df(value));
		}
		else		
		if (variable.contentEquals("setAntimatterFlag"))
		{
			setAntimatterFlag(SceneLoader.valueAsBoolean(value));
		}
		else
		{
			result = super.processVariable(variable, value);
		}
		
		return result;
	}
}
