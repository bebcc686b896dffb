/*
 * Keeps a fixed pool of 64 particles that move between a vacant list and a used list rather than
 * being allocated per effect. emit takes vacant particles and fills them with jittered position
 * and velocity. update ages and moves the used ones and returns expired ones to the pool. render
 * draws each one at a size that fades in and out over its life. init fills the pool, so emit has
 * nothing to take before it runs.
 */
package com.dralevan.bbfree.objects;

import com.dralevan.bbfree.Color4f;
import com.dralevan.bbfree.R;
import com.dralevan.bbfree.Vec2df;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class ParticleSystem extends RenderObject
{
	private static final int PARTICLE_MAX_COUNT = 64;
	
	private final List<Particle> mVacantParticles;
	private final List<Particle> mUsedParticles;
	
	private class Particle
	{
		Color4f mColor = new Color4f();
		Vec2df mPos = new Vec2df();
		Vec2df mVelocity = new Vec2df();
		
		float mAngle = (float)(Math.random() * 360.0f); 
		float mRadius;
		
		float mTTL;
		float mTTLoriginal;
	}
	
	public ParticleSystem()
	{
		setUpdatePriority(Priorities.UPDATE_PARTICLESYSTEM);
		setRenderPriority(Priorities.RENDER_PARTICLESYSTEM);
		
		mVacantParticles = Collections.synchronizedList(new ArrayList<Particle>(PARTICLE_MAX_COUNT));
		mUsedParticles = Collections.synchronizedList(new ArrayList<Particle>(PARTICLE_MAX_COUNT));
	}
	
	public void init()
	{
		super.init();
		
		mSimpleSquareMesh = new simpleSquareMesh(true, R.drawable.particle);
		
		for (int i = 0; i < PARTICLE_MAX_COUNT; i++)
		{
			mVacantParticles.add(new Particle());
		}
	}
	
	public void render()
	{
		if (mUsedParticles.isEmpty() == false)
		{
			super.render();
			
			GL10 gl = sEntityRegistry.gl;
			
			if (gl != null)
			{
				for (int i = mUsedParticles.size() - 1; i >= 0; i--)
				{
					Particle p = mUsedParticles.get(i);
					float radius = p.mRadius;
					float liveState = p.mTTL / p.mTTLoriginal;
					
					// liveState falls from 1 to 0 over the life. Above 0.7 the particle grows, so
					// 0.85 gives 1 - 0.15/0.3 = half radius. Below 0.3 it shrinks, and 0.15 again
					// gives half.
					if (liveState > 0.7f)
					{
						liveState =  (1.0f - (liveState - 0.7f)  / 0.3f);
						radius *= liveState;
					}					
					else
					if (liveState < 0.3f)
					{
						liveState =  (liveState / 0.3f);
						radius *= liveState ;						
					}
					
					mSimpleSquareMesh.render(p.mPos, radius, p.mAngle, p.mColor);
				}
			}
		}
	}

	public void update(float timeDelta)
	{
		if (mUsedParticles.isEmpty() == false)
		{
			Vec2df offset = new Vec2df();
			
			// Walks backward so that removing an expired particle does not shift the ones not yet
			// visited.
			for (int i = mUsedParticles.size() - 1; i >= 0; i--)
			{
				Particle p = mUsedParticles.get(i);
				
				p.mTTL -= timeDelta;
				
				if (p.mTTL < 0)
				{
					mVacantParticles.add(p);
					mUsedParticles.remove(p);
				}
				
				offset.set(p.mVelocity);
				offset.mul(timeDelta);
				p.mPos.add(offset);
			}
		}	
	}
	
	public void emit(int quantity, float TTL, float radius, Vec2df from, float fromJitter, 
									Vec2df velocity, float velocityJitter, Color4f color)
	{
		if ((quantity > 0) && (mVacantParticles.isEmpty() == false))
		{	
			int emitLeft = quantity;
			
			try
			{
				do
				{
					// When the pool runs out, get(0) throws and the catch ends the loop, so a
					// quantity above the free count emits only the free ones.
					Particle p = mVacantParticles.get(0);
					
					if (p == null) return;
					
					// Each component lands uniformly within plus or minus the jitter around the
					// given value.
					p.mPos.set((float)(from.x + (1.0 - 2.0 * Math.random()) * fromJitter),
							(float)(from.y + (1.0 - 2.0 * Math.random()) * fromJitter));
					p.mVelocity.set((float)(velocity.x + (1.0 - 2.0 * Math.random()) * velocityJitter),
							(float)(velocity.y + (1.0 - 2.0 * Math.random()) * velocityJitter));
					p.mColor.set(color);
					p.mTTL = TTL;
					p.mTTLoriginal = TTL;
					p.mRadius = radius;

					mUsedParticles.add(p);
					mVacantParticles.remove(p);
					
				} while (--emitLeft > 0); 			
			}
			catch (IndexOutOfBoundsException e)
			{
				return;
			}
		}
	}
}
