/*
 * Each Ball is a game body that renders as two textured squares, pulls on or pushes away other
 * balls, trades matter with them on contact, and can shed mass as thrust, particles and new child
 * balls. The object manager drives each ball through the PhysicsObject hooks: the needProcess
 * checks gate work on the viewability cached during the render pass, interactWith dispatches on
 * the pair's type, and update turns the emission state into forces, mass loss and particles.
 * Anomaly contact sets a flag that the next update consumes for exactly one frame. Scene files
 * configure all of this through processVariable.
 */
package com.dralevan.bbfree.objects;

import android.util.FloatMath;

import com.dralevan.bbfree.Color4f;
import com.dralevan.bbfree.ObjectManager;
import com.dralevan.bbfree.R;
import com.dralevan.bbfree.SceneLoader;
import com.dralevan.bbfree.Vec2df;

public class Ball extends PhysicsObject {	

	/**
	 * Rotation rates are divided by the ball's radius in updateAngles, so smaller balls spin
	 * faster.
	 */
	static float ROTATION_BASE_SPEED = 1.5f * 300.0f; //grad/sec
    static float ROTATION_OVERLAY_SPEED = 800.0f; //grad/sec
    
// particles:
    private static float PARTICLE_INITIAL_VELOCITY_DISPERSION = 10.0f;
    private static float PARTICLE_TTL = 1.0f; //sec
    private static float PARTICLE_RADIUS_MUL = 0.2f;
    private static float PARTICLE_INITIAL_VELOCITY_FACTOR = 1.0f;
    
    /**
     * Particle frequency is interpolated between these two emission percentages in update.
     */
    private static float DEFAULT_EMISSION_MASS_PERCENT_SPEED_MIN = 0.1f;
    private static float DEFAULT_EMISSION_MASS_PERCENT_SPEED_MAX = 0.4f;
    private static float DEFAULT_EMISSION_MIN_DELAY = 0.2f; //sec
    private static float DEFAULT_EMISSION_MAX_DELAY = 0.8f; //sec
    private static float DEFAULT_EMISSION_MATTER_SPEED = 300.0f; //pix/sec
    private static float DEFAULT_EMISSION_MATTER_BALL_MIN_MASS_MUL = 0.03f;
    private static float DEFAULT_EMISSION_MATTER_BALL_VELOCITY_MUL = 1.0f;

    /**
     * Both angles are kept within (-360, 360) by updateAngles; the overlay turns opposite to the
     * base unless the ball generates anti-gravity.
     */
    float mBaseAngle, mOverlayAngle; // grad
    float mOverlayRadiusMul = 1.0f;
    /**
     * A field is generated only while mForceGenerateRange is above zero; this flag picks its kind,
     * and the two addiction flags choose which kinds of field move this ball.
     */
    boolean mForceGenerateAGravity;
    boolean mForceAddictionGravity;
    boolean mForceAddictionAGravity;
    float mForceGenerateRange;
    protected int PARTICLE_MIN_FREQUENCY = 2;
    protected int PARTICLE_MAX_FREQUENCY = 4;
    float mEmissionMassPercentSpeedMin = DEFAULT_EMISSION_MASS_PERCENT_SPEED_MIN;
    float mEmissionMassPercentSpeedMax = DEFAULT_EMISSION_MASS_PERCENT_SPEED_MAX;
    float mEmissionMinDelay = DEFAULT_EMISSION_MIN_DELAY;
    float mEmissionMaxDelay = DEFAULT_EMISSION_MAX_DELAY;
    private float mEmissionMatterSpeed = DEFAULT_EMISSION_MATTER_SPEED;
    private float mEmissionMatterBallMinMassMul = DEFAULT_EMISSION_MATTER_BALL_MIN_MASS_MUL;
    private float mEmissionMatterBallVelocityMul = DEFAULT_EMISSION_MATTER_BALL_VELOCITY_MUL;
    
    /**
     * Fraction of the mass shed per second; zero means no emission.
     */
    float mEmissionMassPercent = 0.0f;
    /**
     * Selects the bigger-ball texture instead of the smaller one when rendering.
     */
    boolean mBiggerFlag = false;
    
// cached for better performance:
    private boolean mViewable; // private, read through function
    
// meshes:
    protected simpleSquareMesh mSimpleSquareMesh2 = null;
    /**
     * Drawn over the base mesh, scaled by mOverlayRadiusMul and turned by mOverlayAngle.
     */
    RenderObject.simpleSquareMesh mOverlay = null;
    
// internal values:
    private float mEmittedMass = 0.0f;
    /**
     * When set, each frame picks a fresh random emission direction; set only by the scene variable
     * setAutoEmissionMassPercent.
     */
    private boolean mAutoEmission = false;
    
// for better performance:    
    private boolean mDisableObjectViewableOptimisation = false;
    
// for object disappearing with distance to player:
    private float mPlayerDistanceMinusPlayerRadius = 1.0E30f;
    /**
     * The default distance is huge, so until setPlayerDistanceMinusPlayerRadius is called a
     * disappearing ball uses its far alphas.
     */
    private boolean mDisappearing = false;
    private float mDisappearingFarBallAlpha = 0.00f; // invisible
    private float mDisappearingFarOverlayAlpha = 0.00f; // invisible
    private float mDisappearingNearBallAlpha = 1.0f;
    private float mDisappearingNearOverlayAlpha = 1.0f;
    private float mDisappearingFarDistance = 200.0f;
    private float mDisappearingNearDistance = 50.0f;
    
// for anomalies:
    private boolean mAnomalyEmission = false; // to be emission
    /**
     * Stored by applyAnomaly on contact and copied into mEmissionMassPercent by the next update.
     */
    private float mAnomalyEmissionMassPercent = 0.0f;

    /*
     * Methods
     */
    public Ball() {
    	// The three priorities place balls relative to other object kinds in the update, render
    	// and physics passes.
    	setUpdatePriority( Priorities.UPDATE_BALL );
    	setRenderPriority( Priorities.RENDER_BALL );
    	setPhysicsPriority( Priorities.PHYSICS_BALL );

// default forces and emission:
    	setForceGenerate( 0, false );
    	setForceAddictionGravity( false );
    	setForceAddictionAGravity( false );

    	// The particle vector is final and is filled in place by setParticleEmission, so it is
    	// created here once.
    	setParticleEmissionFrequency(0.0f);
    	mParticleEmissionVector = new Vec2df();
    	mParticleEmissionLeftover = 0.0f; 
    	
    	mEmissionMassVector = new Vec2df();
    }
    
    void initMeshes() {
    	// The antimatter flag picks the whole texture set, so it must be set before this runs;
    	// init calls it after super.init.
    	if( !getAntimatterFlag() ) {
			mSimpleSquareMesh = new RenderObject.simpleSquareMesh(true, R.drawable.bb_ball_smaller);
			mSimpleSquareMesh2 = new RenderObject.simpleSquareMesh(true, R.drawable.bb_ball_bigger);
			mOverlay = new RenderObject.simpleSquareMesh(true, R.drawable.bb_ball_overlay_mat);
    	}
		else {
 			mSimpleSquareMesh = new RenderObject.simpleSquareMesh(true, R.drawable.bb_ball_smaller_anti);
 			mSimpleSquareMesh2 = new RenderObject.simpleSquareMesh(true, R.drawable.bb_ball_bigger_anti);
			mOverlay = new RenderObject.simpleSquareMesh(true, R.drawable.bb_ball_overlay_anti);
    	}		
    }
    
    // overrides
    @Override
    public void init() {
    	// super.init runs first, before the meshes are built and before the scene flag that turns
    	// off the viewability shortcut is read.
    	super.init();

    	initMeshes();
    	mDisableObjectViewableOptimisation = sEntityRegistry.scene.getDisableObjectViewableOptimisation();
    }

    @Override
    public boolean markNeedLoadHardwareBuffers() {
    	// When the base class reports nothing to reload, the overlay and second mesh are skipped
    	// as well.
    	if( !super.markNeedLoadHardwareBuffers() ) {
    		return false;
    	}
    	if( mOverlay != null ) {
    		mOverlay.markNeedLoadHardwareBuffers();
    	}
    	if( mSimpleSquareMesh2 != null ) {
    		mSimpleSquareMesh2.markNeedLoadHardwareBuffers();
    	}
    	return true;
    }
    
    void renderMeshes() {
    	Color4f ballColor;
    	Color4f overlayColor;
    	if( !mDisappearing )
    	{
    		// Without fading, both layers share the same opaque white tint.
    		overlayColor = ballColor = Color4f.white;
    	}
    	else
    	{
    		float balpha, oalpha;
        	// Ball radius is subtracted as well, so the alpha depends on the gap between the two
        	// surfaces.
        	float distance = mPlayerDistanceMinusPlayerRadius - getRadius();
    		if( distance > mDisappearingFarDistance )
    		{
    			balpha = mDisappearingFarBallAlpha;
    			oalpha = mDisappearingFarOverlayAlpha;
    		}
    		else if( distance > mDisappearingNearDistance )
    		{
    			// Linear blend across the band. With near 50, far 200 and a gap of 125, ias is 75
    			// / 150 = 0.5, so with the default alphas the ball is drawn at 0.5 × 0 + 0.5 × 1 =
    			// 0.5.
    			float ias = ( distance - mDisappearingNearDistance ) / ( mDisappearingFarDistance - mDisappearingNearDistance );
				balpha = ias * mDisappearingFarBallAlpha + ( 1 - ias )  * mDisappearingNearBallAlpha;
				oalpha = ias * mDisappearingFarOverlayAlpha + ( 1 - ias )  * mDisappearingNearOverlayAlpha;
    		}
    		else {
    			balpha = mDisappearingNearBallAlpha;
    			oalpha = mDisappearingNearOverlayAlpha;
    		}
    		ballColor = new Color4f(1, 1, 1, balpha);
    		overlayColor = new Color4f(1, 1, 1, oalpha);
    	}
    	if( !mBiggerFlag )
    	{
    		mSimpleSquareMesh.render( getPos(), getRadius(), mBaseAngle, ballColor );
    	}
    	else
    	{
    		mSimpleSquareMesh2.render( getPos(), getRadius(), mBaseAngle, ballColor );
    	}
    	// The overlay is always drawn last, on top of whichever base mesh was chosen.
    	mOverlay.render( getPos(), getRadius() * mOverlayRadiusMul, mOverlayAngle, overlayColor );
    }

    @Override
	public void render() {
    	// overlay and base
    	super.render();
		renderMeshes();
 	}

	@Override
	public boolean interactWith( PhysicsObject pair, boolean fromAnotherObject ) {
		// Types not listed below leave the result true.
		boolean res = true;
		// isInstance also matches subclasses, so the more specific ball types are checked before
		// the plain Ball branch.
		if( Horizon.class.isInstance(pair) ) {
			applyHorizon((Horizon) pair);
			res = false;
		}		
		else if( PlayerBall.class.isInstance(pair) ) {
			res = true;
		}
		else if( NPCBall.class.isInstance(pair) ) {
			// applyBallForces returns the centre distance, which the exchange reuses to test for
			// contact.
			float sep = applyBallForces( (Ball) pair );
			applyBallMaterialExchange((Ball) pair, sep);
			res = true;
		}
		else if( Ball.class.isInstance(pair) ) {
			float sep = applyBallForces( (Ball) pair );
			applyBallMaterialExchange((Ball) pair, sep);
			res = false;
		}
		else if( Anomaly.class.isInstance(pair) ) {
			applyAnomaly((Anomaly) pair);
			res = false;
		}


		return res;
	};

	@Override
	boolean needProcessUpdate() {
		// When the scene turns off the shortcut, every ball updates regardless of the view.
		if( mDisableObjectViewableOptimisation ) {
			return true;
		}
		// mViewable is the value stored by the latest needProcessRender call, so the update gating
		// lags one render pass behind.
		return mViewable;
	}

	@Override
	boolean needProcessRender() {
		// The viewability test is cached here and reused by the update and interaction checks.
		mViewable = checkViewableInCircle();
		return mViewable;
	}

	@Override
	boolean needProcessInteractWith() {
		if( mDisableObjectViewableOptimisation ) {
			return true;
		}
		return mViewable;
	}
    
    void updateAngles(float dtime) {
		// The radius guard avoids dividing by zero. With radius 10 and dtime 0.1 the base angle
		// grows by 450 × 0.1 / 10 = 4.5 degrees.
		if( getRadius() > 0 ){
			mBaseAngle += ROTATION_BASE_SPEED * dtime / getRadius(); 
    		if( !mForceGenerateAGravity ) {
    			mOverlayAngle -= ROTATION_OVERLAY_SPEED * dtime / getRadius();
    		}
    		else {
    			mOverlayAngle += ROTATION_OVERLAY_SPEED * dtime / getRadius();
    		}
		}
    	if( Math.abs(mBaseAngle) > 360.0f ) {
    		// Java's float remainder keeps the sign, so negative angles stay negative while
    		// dropping whole turns.
    		mBaseAngle %= 360.0f;
    	}
    	if( Math.abs(mOverlayAngle) > 360.0f ) {
    		mOverlayAngle %= 360.0f;
    	}
    }

    @Override
    public void update(float dtime) {
    	
    	// An anomaly only takes effect while no other emission runs; otherwise its pending flag is
    	// dropped.
    	if( mEmissionMassPercent == 0 && mAnomalyEmission ) {
    		mEmissionMassPercent = mAnomalyEmissionMassPercent;
    	}
    	else {
    		mAnomalyEmission = false;
    	}
    	
    	if( mEmissionMassPercent > 0.0f ) {
    		
    		if( mAutoEmission || mAnomalyEmission ) {
	    		// Each component is drawn from (-1, 1], and the vector is then normalised to a
	    		// unit direction.
	    		mEmissionMassVector.set( 1.0f - (float)Math.random() * 2.0f, 1.0f - (float)Math.random() * 2.0f );
	    		mEmissionMassVector.normalize();
    		}
	    	
	     	// The thrust grows with emission speed, fraction and mass; it is mirrored so the ball
	     	// is pushed opposite to where matter leaves.
	     	float emissionForceValue = mEmissionMatterSpeed * mEmissionMassPercent * getMass();
    		Vec2df thrust = new Vec2df( mEmissionMassVector );
	    	thrust.mul( emissionForceValue );
    		thrust.mirror();
    		
    		mForceAux.add( thrust );
	    		    	
			// The lost mass builds up until it exceeds both the base minimum mass and the child
			// fraction of the current mass. With fraction 0.25, mass 100 and dtime 0.1, each frame
			// sheds 2.5; against a 0.03 × 100 = 3 threshold, a child of mass 5 appears on the
			// second frame.
			float dmass = mEmissionMassPercent * dtime * getMass();
			mEmittedMass += dmass;
			if( ( mEmittedMass > getMassMin() ) && ( mEmittedMass > mEmissionMatterBallMinMassMul * getMass() ) ) {
				// create new ball!
				Ball emittedMassBall = new Ball();
				emittedMassBall.setAntimatterFlag( getAntimatterFlag() );
				emittedMassBall.setMass(mEmittedMass);
				emittedMassBall.setRadiusMin( getRadiusMin() );
				Vec2df emittedMassBallVelocity = new Vec2df( mEmissionMassVector );
				emittedMassBallVelocity.mul( mEmissionMatterSpeed * mEmissionMatterBallVelocityMul );
				emittedMassBallVelocity.add( getVelocity() );
				emittedMassBall.setVelocity( emittedMassBallVelocity );
	    		Vec2df emittedMassBallPos = new Vec2df( mEmissionMassVector );
	    		// The child is placed beyond the parent's surface by twice its own radius along
	    		// the emission direction, then shifted by the parent's velocity times dtime.
	    		emittedMassBallPos.mul( getRadius() + 2.0f * emittedMassBall.getRadius() );
	    		emittedMassBallPos.add( getPos() );
	    		Vec2df sub = new Vec2df( getVelocity() );
	    		sub.mirror();
	    		sub.mul( dtime );
	    		emittedMassBallPos.sub( sub );
				emittedMassBall.setPos( emittedMassBallPos );
				// Adding is deferred because this runs inside the manager's update pass.
				sEntityRegistry.objectManager.deferAddObject( emittedMassBall );
				mEmittedMass = 0;
			}
			// Mass is removed every frame whether or not a child ball was spawned; the accumulator
			// only decides when the lost mass becomes a new ball.
			setMass( getMass() - dmass );

			Vec2df pv = new Vec2df( mEmissionMassVector );
			pv.mul( getRadius() * PARTICLE_INITIAL_VELOCITY_FACTOR );
	
			// Defaults trace: fraction 0.25 with min 0.1 and max 0.4 gives 2 + 4 × 0.15 / 0.3 = 4
			// particles per second, cut to an int.
			int emissionFreq = (int)( PARTICLE_MIN_FREQUENCY + ( PARTICLE_MAX_FREQUENCY * ( mEmissionMassPercent - mEmissionMassPercentSpeedMin ) / ( mEmissionMassPercentSpeedMax - mEmissionMassPercentSpeedMin ) ) );
	    	setParticleEmission( emissionFreq, pv );
    	}
    	else {
	    	// With no emission, both the particle rate and the particle vector are cleared.
	    	setParticleEmission( 0.0f, Vec2df.zero );
    	}
    	
    	// super.update runs after the thrust is queued in mForceAux and before particles are
    	// placed from the position.
    	super.update(dtime);

    	// emitting:
    	float tmp = mParticleEmissionFrequency * dtime + mParticleEmissionLeftover; 
    	int emitCount = (int)(tmp);
    	mParticleEmissionLeftover = tmp - emitCount;
    	if( emitCount > 0 ) {
            ParticleSystem p = (ParticleSystem)(sEntityRegistry.objectManager.getSingletoneObject( ObjectManager.SingletoneObject.ParticleSystem ));
            // If the particle system singleton is missing, this frame's particles are dropped, yet
            // the leftover has already been reduced.
            if( p != null ) {
            	Vec2df resultVelocity = new Vec2df( mParticleEmissionVector );
            	
            	Color4f color;
        		if( !getAntimatterFlag() ) {
                	color = new Color4f( 1.0f, 0.8f, 0.0f, 1.0f );
        		}
        		else {
                	color = new Color4f( 0.0f, 1.0f, 1.0f, 1.0f );
        		}
            	
            	resultVelocity.add( getVelocity() );
            	
            	// Particles start on the ball's surface along the emission direction, shifted back
            	// by one frame of the ball's motion.
            	Vec2df resultFrom = new Vec2df( mParticleEmissionVector );
            	resultFrom.normalize();
            	resultFrom.mul( getRadius() );
            	resultFrom.add( getPos() );
                Vec2df pp = new Vec2df( getVelocity() );
                pp.mul( dtime );
            	resultFrom.sub( pp );
            	
            	p.emit ( emitCount,
            				PARTICLE_TTL, getRadius() * PARTICLE_RADIUS_MUL,
            				resultFrom, 0.0f,
            				resultVelocity, PARTICLE_INITIAL_VELOCITY_DISPERSION,
            				color
            			);
            }
    	}
    	
		updateAngles( dtime );
    	
		// Anomaly emission lasts a single frame: both the flag and the fraction are reset here,
		// and a new contact is needed to renew them.
		if( mAnomalyEmission ) {
			mAnomalyEmission = false;
			mEmissionMassPercent = 0;
		}
    }
    
    public void setForceGenerate( float xrange, boolean generateAGravity ) {
    	mForceGenerateRange = xrange;
    	mForceGenerateAGravity = generateAGravity;
    }
    public void setForceGenerateRange( float xrange ) {
    	mForceGenerateRange = xrange;
    }
    public void setForceGenerateAGravity( boolean generateAGravity ) {
    	mForceGenerateAGravity = generateAGravity;
    }
    public void setForceAddictionGravity( boolean addict ) {
    	mForceAddictionGravity = addict;
    }
    public void setForceAddictionAGravity( boolean addict ) {
    	mForceAddictionAGravity = addict;
    }
    
    public float getForceGenerateRange() {
    	return mForceGenerateRange;
    }
    public boolean getForceGenerateAGravity() {
    	return mForceGenerateAGravity;
    }
    public boolean getForceAddictionGravity() {
    	return mForceAddictionGravity;
    }
    public boolean getForceAddictionAGravity() {
    	return mForceAddictionAGravity;
    }
    
 // particle emission:
    private float mParticleEmissionFrequency; // per second
    public void setParticleEmissionFrequency( float value ) { mParticleEmissionFrequency = value; };
    public float getParticleEmissionFrequency() { return mParticleEmissionFrequency; };
    
    private final Vec2df mParticleEmissionVector; // pix / sec
    /**
     * Copies into the existing vector, so the caller's object is not kept.
     */
    public void setParticleEmissionVector( Vec2df v ) { mParticleEmissionVector.set( v ); };
    public Vec2df getParticleEmissionVector() { return mParticleEmissionVector; };
    
    /**
     * The fractional part of the particle count, carried from one update to the next.
     */
    private float mParticleEmissionLeftover; // for rounding error protection

    public void setParticleEmission( float freq, Vec2df v ) {
        mParticleEmissionFrequency = freq;
        mParticleEmissionVector.set( v );
    }
    
// ball emission:
    
    Vec2df mEmissionMassVector;

    public void setEmissionMatterBallMinMassMul (
			float emissionMatterBallMinMassMul ) {
		mEmissionMatterBallMinMassMul = emissionMatterBallMinMassMul;
	}

	public void setEmissionMatterBallVelocityMul ( 
			float emissionMatterBallVelocityMul ) {
		mEmissionMatterBallVelocityMul = emissionMatterBallVelocityMul;
	}
	
	/**
	 * Requires a field on b1, and a b2 that is free (neither anchored nor in orbit) and drawn to
	 * the kind of field b1 generates: normal gravity when b1's anti-gravity flag is false,
	 * anti-gravity otherwise.
	 */
	private boolean isFirstObjectAffectSecond(Ball b1, Ball b2) {
		return ( b1.getForceGenerateRange() > 0 )
				&& !b2.getAnchored()
				&& ( b2.getOrbitRadius() == 0 )
				&& ( b2.getForceAddictionGravity() || b2.getForceAddictionAGravity() )
				&& ( !( b1.getForceGenerateRange() > 0 ) || ( !b1.getForceGenerateAGravity() ? b2.getForceAddictionGravity() : b2.getForceAddictionAGravity() ) )
				;
	}
    
	/**
	 * Forces go into the aux force of either ball; the centre distance is always returned, even
	 * when no force applies.
	 */
	final float applyBallForces( Ball pair ) {
        // gravitation force:
		    Vec2df accel = new Vec2df( pair.getPos() );
		    accel.sub( getPos() );
		    float distance = accel.normalize();
            boolean xaff = isFirstObjectAffectSecond( this, pair ); 
            boolean yaff = isFirstObjectAffectSecond( pair, this ); 
	        // Skipped when neither side affects the other, when both generate fields but differ in
	        // their anti-gravity addiction, or when the distance exceeds both ranges.
	        if ( !xaff && !yaff
	        	|| ( ( ( getForceGenerateRange() > 0.0f ) && ( pair.getForceGenerateRange() > 0.0f ) )
	        		&& ( getForceAddictionAGravity() != pair.getForceAddictionAGravity() ) // local A and B always ignore each other
	        	)
	        	|| ( ( getForceGenerateRange() < distance ) && ( pair.getForceGenerateRange() < distance ) ) // out of range
    	    			) {
	        }
	        else {
		        // The force size comes from both masses and the distance, and the same magnitude
		        // is used for both balls.
		        float forceValue = calcGravityForce(getMass(), pair.getMass(), distance);

		        accel.mul( forceValue );
	        	// The kind of force is the kind of field this ball generates if it generates one,
	        	// and the pair's otherwise.
	        	boolean objectAGravity = ( ( getForceGenerateRange() > 0.0f ) ? getForceGenerateAGravity() : pair.getForceGenerateAGravity() );
		        if( !objectAGravity ) {
		        	// Normal gravity pulls this ball toward the pair; the vector is then mirrored
		        	// in place, so the pair is pulled back toward this ball.
		        	if( getForceAddictionGravity() && yaff ) {
		        		addForceAux(accel);
		        	}
		        	if( pair.getForceAddictionGravity() && xaff ) {
			        	accel.mirror();
		        		pair.addForceAux( accel );
		        	}
		        }
		        else {
		        	// Anti-gravity pushes the pair away along accel, and the mirrored vector
		        	// pushes this ball away. The mirror comes second because it changes accel in
		        	// place.
		        	if( pair.getForceAddictionAGravity() && xaff ) {
		        		pair.addForceAux(accel);
		        	}
		        	if( getForceAddictionAGravity() && yaff ) {
			        	accel.mirror();
		        		addForceAux( accel );
		        	}
		        }
	        }
        return distance;
	}
	    
 	// mass of the bigger ball after exchange; rootno selects the root
 	private final float matExchangeSameMat_m1( float square, float M, float L, int rootno ) {
 		float _d1L3 = (float) ( square * Math.pow( L , 3) ); //ro*L**3;
 		float _27d1L3Mpi = (float)( 27.0f *_d1L3 * M * Math.PI ); // 27*ro*L**3*M*Pi +/-
 		float _longupper = FloatMath.sqrt(9.424778f) * FloatMath.sqrt( (float) ( -( _d1L3 * ( _d1L3 * Math.PI - 3.0f * M ) * Math.pow( 8.0f * _d1L3 * Math.PI + 3.0f * M , 2.0) ) ) ); // upper: 9*Sqrt( -ro*(- 3*M + ro*L**3*Pi)*(3*M + 8*ro*L**3*Pi)**2*Pi)*Sqrt(Pi)
 		float _lower = (float)( 169.64600329384882 * _d1L3 );
 		switch( rootno ) {
 		case 0: return ( _27d1L3Mpi + _longupper ) / _lower;
 		case 1: return ( _27d1L3Mpi - _longupper ) / _lower;
 		}
 		return -1.0f;
 	}

 	/**
 	 * m[0] and m[1] are updated in place. If the root is not positive, including NaN from a
 	 * negative square-root term, both masses stay unchanged.
 	 */
 	private final void getMassAfterMaterialExchangeSameMat( float L, float[] m) {
	    // The sum M of the two masses is kept through the exchange.
	    float M = m[0]+m[1];
	    float vn = matExchangeSameMat_m1( sEntityRegistry.scene.mDensity, M, L, 0 );
	    if(vn>0){
	       // The ball that was heavier before the exchange receives the root value; the other gets
	       // the remainder, so the sum M is kept.
	       if( m[0]>m[1] ){
			      m[0] = vn;
			      m[1] = M-vn;				
	       }
	       else {
			      m[1] = vn;
			      m[0] = M-vn;				
	       }
	       // A negative share is clamped to zero and its deficit is taken from the other ball,
	       // which keeps the sum.
	       if( m[0] < 0.0f ) {
	    	   m[1] += m[0]; m[0] = 0.0f;
	       }
	       else if( m[1] < 0.0f ) {
	    	   m[0] += m[1]; m[1] = 0.0f;
	       }
	    }
	}
	
	/**
	 * The radii are moved so that their sum equals d, leaving the balls just touching. With r 30
	 * and 20 at d 40, r[0] = (900 − 400 + 1600) / 80 = 26.25 and r[1] = 13.75.
	 */
	private final void getRadiusAfterMaterialExchangeDiffMat( float d, float[] r ) {
		r[0] = (float) ( Math.pow( r[0], 2 ) - Math.pow( r[1], 2 ) + Math.pow( d, 2 ) ) / ( 2*d );
		r[1] = d - r[0];
	}

 	/**
 	 * Returns 0 when the balls are apart, 1 when this ball ends heavier, and -1 otherwise.
 	 */
 	final int applyBallMaterialExchange( Ball pair , float d ) {
 // check for length to sum of radius:
 		if( d > getRadius() + pair.getRadius() ) {
 			return 0;
 		}

		int biggest;
		if ( getAntimatterFlag() == pair.getAntimatterFlag() ) {
		    // Same matter flows between the balls; opposite matter annihilates, which shrinks both
		    // radii.
		    float[] m = { getMass(), pair.getMass() }; 
		    getMassAfterMaterialExchangeSameMat( d, m );
		    if ( m[ 0 ] > m[ 1 ] ) {
		    // giving mass to me
		    		Vec2df pv = new Vec2df( pair.getVelocity() );
		    		pv.mul( m[ 0 ] - getMass() );
		    		addImpulse( pv );
		    		biggest = 1;
		    }
		    else {
			    // let make impulse energy proportional to mass:
	    		Vec2df pv = new Vec2df( getVelocity() );
	    		pv.mul( m[ 1 ] - pair.getMass() );
	    		pair.addImpulse( pv );
		    		biggest = -1;
		    }
		    // Masses are set only after the impulse, because the impulse reads the old mass to
		    // find the gain.
		    setMass( m[ 0 ] );
		    pair.setMass( m[ 1 ] );
		}
		else {
		    float[] r = { getRadius(), pair.getRadius() }; 
		    getRadiusAfterMaterialExchangeDiffMat( d, r );
		    setRadius(r[0]);
		    pair.setRadius(r[1]);
		    biggest = -1;
		}
		return biggest;
	}
    
	/**
	 * Returns 0 when nothing changes, 2 after a bounce and -1 after the ball is cut down. A Circle
	 * horizon has no effect here.
	 */
	final int applyHorizon( Horizon horizon ) {
		int ret = 0;
		switch( horizon.getShape() ) {
		case Circle: {
			break;
		}
		case Square: {
	    	Vec2df pos = new Vec2df( getPos() );
	    	Vec2df apos = new Vec2df( Math.abs(pos.x),  Math.abs(pos.y) );
	    	float radius = getRadius();  
	    	float hradius = horizon.getRadius();  
	    	// The square has half-side hradius around the origin, and a ball fully inside is left
	    	// untouched.
	    	if( ( apos.x + radius < hradius ) && ( apos.y + radius < hradius ) ) {
	    		break;
	    	}
			switch( horizon.getBehavior() ) {
			case Reflective: {
		    	boolean moved = false;

		    	Vec2df velocity = new Vec2df( getVelocity() );
		    	if( apos.x + radius > hradius ) {
		    		// Each axis is clamped and reflected on its own. With hradius 100, radius 10
		    		// and x 95, x becomes 90 and the x velocity flips.
		    		pos.x = Math.signum( pos.x ) * ( hradius - radius );
		    		velocity.x = -velocity.x;
		    		moved = true;
		    	}
		    	if( apos.y + radius > hradius ) {
		    		pos.y = Math.signum( pos.y ) * ( hradius - radius );
		    		velocity.y = -velocity.y;
		    		moved = true;
		    	}
		    	
		    	if( moved ) {
			    	setPos(pos);
		    		setVelocity(velocity);
		    		ret = 2;
		    	}
		    	break;
			}
			case Elimination: {
				float xdif = hradius - apos.x;
				float ydif = hradius - apos.y;
		    	boolean needSetX = false;
		    	boolean needSetY = false;

				// The radius shrinks to the gap left to the wall, with a floor of 0. For x 95 the
				// gap is 5, so the radius becomes 5 and x stays at 95 − 0 = 95.
				if( xdif < radius ) {
					radius = ( xdif > 0 ) ? xdif : 0; 
		    		needSetX = true;
		    	}
		    	// The y test compares against the radius already cut by the x test.
		    	if( ydif < radius ) {
					radius = ( ydif > 0 ) ? ydif : 0; 
		    		needSetY = true;
				}
				if( needSetX ) {
		    		pos.x = Math.signum( pos.x ) * ( hradius - radius );  
		    	}
		    	if( needSetY ) {
		    		pos.y = Math.signum( pos.y ) * ( hradius - radius );  
		    	}
				if( ( needSetX || needSetY ) ) {
		    		setRadius(radius);
			    	setPos(pos);
			    	ret = -1;
				}
				break;
			}
			}
			break;
		}
		}
		return ret;
	}

	final void applyAnomaly( Anomaly anomaly ) {
		// Overlap is measured by centre distance against the sum of the two radii.
		float distance = getPos().distance( anomaly.getPos() );
        if ( distance > this.getRadius() + anomaly.getRadius() ) {
        	return;
        }        
		// Only flags the emission; update applies it on the next frame if no other emission is
		// running.
		mAnomalyEmission = true;
		mAnomalyEmissionMassPercent = anomaly.getPairEmissionMassPercent();
	}

 	public void setEmissionMassPercentSpeedMin(
 			float emissionMassPercentSpeedMin) {
 		mEmissionMassPercentSpeedMin = emissionMassPercentSpeedMin;
 	}
 	public void setEmissionMassPercentSpeedMax(
 			float emissionMassPercentSpeedMax) {
 		mEmissionMassPercentSpeedMax = emissionMassPercentSpeedMax;
 	}
 	public void setEmissionMinDelay(float emissionMinDelay) {
 		mEmissionMinDelay = emissionMinDelay;
 	}
 	public void setEmissionMaxDelay(float emissionMaxDelay) {
 		mEmissionMaxDelay = emissionMaxDelay;
 	}
 	public void setEmissionMatterSpeed(float emissionMatterSpeed) {
 		mEmissionMatterSpeed = emissionMatterSpeed;
 	}

 	public void setDisappearing(boolean disappearing) {
 		mDisappearing = disappearing;
 	}
 	public void setDisappearingFarBallAlpha(float disappearingFarBallAlpha) {
 		mDisappearingFarBallAlpha = disappearingFarBallAlpha;
 	}
 	public void setDisappearingFarOverlayAlpha(float disappearingFarOverlayAlpha) {
 		mDisappearingFarOverlayAlpha = disappearingFarOverlayAlpha;
 	}
 	public void setDisappearingNearBallAlpha(float disappearingNearBallAlpha) {
 		mDisappearingNearBallAlpha = disappearingNearBallAlpha;
 	}
 	public void setDisappearingNearOverlayAlpha(float disappearingNearOverlayAlpha) {
 		mDisappearingNearOverlayAlpha = disappearingNearOverlayAlpha;
 	}
 	public void setDisappearingFarDistance(float disappearingFarDistance) {
 		mDisappearingFarDistance = disappearingFarDistance;
 	}
 	public void setDisappearingNearDistance(float disappearingNearDistance) {
 		mDisappearingNearDistance = disappearingNearDistance;
 	}

 	/**
 	 * Returns sqrt(m2² × G / ((m1 + m2) × r)), where r is the distance between the two balls; r of
 	 * zero or a zero total mass makes the division undefined.
 	 */
 	public static float calcOrbitalSpeed ( Ball orb, Ball center ) {
		float m1 = orb.getMass();
		float m2 = center.getMass();
		float r = orb.getPos().distance( center.getPos() );
		
		return FloatMath.sqrt( (float) Math.pow(m2, 2) * GRAVITATIONAL_CONSTANT / ( ( m1 + m2 ) * r ) );	 		
	}

 	/**
 	 * The gap between centres minus the player's radius; renderMeshes subtracts this ball's radius
 	 * as well.
 	 */
 	public final void setPlayerDistanceMinusPlayerRadius( float distance ) { 
 		mPlayerDistanceMinusPlayerRadius = distance; 
 	}
 	
 	@Override
 	public boolean processVariable(String variable, String value) {
 		// Names not matched below fall through to the base class, whose result is returned.
 		boolean ret = true;
 		if( variable.contentEquals("setForceGenerateRange") ) {
 			setForceGenerateRange( SceneLoader.valueAsFloat(value) );
 		}
 		else if( variable.contentEquals("setForceGenerateAGravity") ) {
 			setForceGenerateAGravity( SceneLoader.valueAsBoolean(value) );
 		}
 		else if( variable.contentEquals("setForceAddictionGravity") ) {
 			setForceAddictionGravity( SceneLoader.valueAsBoolean(value) );
 		}
 		else if( variable.contentEquals("setForceAddictionAGravity") ) {
 			setForceAddictionAGravity( SceneLoader.valueAsBoolean(value) );
 		}
 		else if( variable.contentEquals("setEmissionMassPercentSpeedMin") ) {
 			setEmissionMassPercentSpeedMin( SceneLoader.valueAsFloat(value) );
 		}
 		else if( variable.contentEquals("setEmissionMassPercentSpeedMax") ) {
 			setEmissionMassPercentSpeedMax( SceneLoader.valueAsFloat(value) );
 		}
 		else if( variable.contentEquals("setEmissionMinDelay") ) {
 			setEmissionMinDelay( SceneLoader.valueAsFloat(value) );
 		}
 		else if( variable.contentEquals("setEmissionMaxDelay") ) {
 			setEmissionMaxDelay( SceneLoader.valueAsFloat(value) );
 		}
 		else if( variable.contentEquals("setEmissionMatterSpeed") ) {
 			setEmissionMatterSpeed( SceneLoader.valueAsFloat(value) );
 		}
 		else if( variable.contentEquals("setEmissionMatterBallMinMassMul") ) {
 			setEmissionMatterBallMinMassMul( SceneLoader.valueAsFloat( value ) );
 		}
 		else if( variable.contentEquals("setEmissionMatterBallVelocityMul") ) {
 			setEmissionMatterBallVelocityMul( SceneLoader.valueAsFloat( value ) );
 		}
 		else if( variable.contentEquals("setAutoEmissionMassPercent") ) {
 			// Sets the fraction directly and turns on random directions; nothing here turns auto
 			// emission off.
 			mAutoEmission = true;
 			mEmissionMassPercent = SceneLoader.valueAsFloat( value );
 		}
 		else if( variable.contentEquals("setDisappearing") ) {
 			setDisappearing( SceneLoader.valueAsBoolean(value) );
 		}
 		else if( variable.contentEquals("setDisappearingFarBallAlpha") ) {
 			setDisappearingFarBallAlpha( SceneLoader.valueAsFloat(value) );
 		}
 		else if( variable.contentEquals("setDisappearingFarOverlayAlpha") ) {
 			setDisappearingFarOverlayAlpha( SceneLoader.valueAsFloat(value) );
 		}
 		else if( variable.contentEquals("setDisappearingNearBallAlpha") ) {
 			setDisappearingNearBallAlpha( SceneLoader.valueAsFloat(value) );
 		}
 		else if( variable.contentEquals("setDisappearingNearOverlayAlpha") ) {
 			setDisappearingNearOverlayAlpha( SceneLoader.valueAsFloat(value) );
 		}
 		else if( variable.contentEquals("setDisappearingFarDistance") ) {
 			setDisappearingFarDistance( SceneLoader.valueAsFloat(value) );
 		}
 		else if( variable.contentEquals("setDisappearingNearDistance") ) {
 			setDisappearingNearDistance( SceneLoader.valueAsFloat(value) );
 		}
 		else {
 			ret = super.processVariable(variable, value);
 		}
 		return ret;
 	}  
}
