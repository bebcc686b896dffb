/*
 * Steers a non-player ball by weighing nearby balls in eight angular sectors around it.
 * interactWith feeds interactSector, which adds an inverse-distance weight to a sector: heavier
 * balls go to the flee array, and lighter or equal ones go to the hunt array when hunting is on.
 * update runs the base physics and points the emission vector at the strongest flee sector. A
 * hunter aims at its strongest hunt sector only when nothing needs fleeing. Both arrays are
 * cleared in update, so weights cover only the interactions since the previous update.
 */
package com.dralevan.bbfree.objects;

import android.util.FloatMath;

import com.dralevan.bbfree.R;
import com.dralevan.bbfree.SceneLoader;
import com.dralevan.bbfree.Vec2df;

public class NPCBall extends Ball
{
	/**
	 * Sectors are 45 degrees each, with ids running from 0 at -pi up to 7.
	 */
	private static int SECTOR_COUNT = 8;
	private static float DEFAULT_SECTOR_RADIUS = 200.0f;
	
	private boolean mHunter = false;
	private float mHunterActivity = 0.2f;
	/**
	 * Factor on a lighter player ball's hunt weight: with the default 3, a player at 100 units
	 * counts as much as an NPC at about 33.
	 */
	private float mHunterPlayerCatch = 3.0f;
	
	private float mSectorRadius = DEFAULT_SECTOR_RADIUS;
	/**
	 * Each entry is a sum of 1/distance over the pairs that fell in that sector since the last
	 * update.
	 */
	private final float[] mSectorBiggerWeights = new float[SECTOR_COUNT];
	private final float[] mSectorSmallerWeights = new float[SECTOR_COUNT];

	public NPCBall()
	{
		resetSectorBigger();
		resetSectorSmaller();
	}
	
	/**
	 * Reads the antimatter and hunter flags as they stand when it runs, so both must be set
	 * beforehand to pick the matching textures.
	 */
	@Override
	void initMeshes()
	{
		if (getAntimatterFlag() == false)
		{
			mSimpleSquareMesh = new simpleSquareMesh(true, R.drawable.bb_ball_smaller_npc);
			mSimpleSquareMesh2 = new simpleSquareMesh(true, R.drawable.bb_ball_bigger_npc);
			if (mHunter == false)
			{
				mOverlay = new simpleSquareMesh(true, R.drawable.bb_ball_overlay_mat_npc);
			}
			else
			{
				mOverlay = new simpleSquareMesh(true, R.drawable.bb_ball_overlay_mat_npc_hunt);
			}
		}
		else
		{
			mSimpleSquareMesh = new simpleSquareMesh(true, R.drawable.bb_ball_smaller_anti_npc);
			mSimpleSquareMesh2 = new simpleSquareMesh(true, R.drawable.bb_ball_bigger_anti_npc);			
			if (mHunter == false)
			{
				mOverlay = new simpleSquareMesh(true, R.drawable.bb_ball_overlay_anti_npc);
			}
			else
			{
				mOverlay = new simpleSquareMesh(true, R.drawable.bb_ball_overlay_anti_npc_hunt);				
			}
		}
	}

	@Override
	public void update(float timeDelta)
	{
		super.update(timeDelta);
		
		// Flee runs first, and a chosen flee direction suppresses hunting, so it is not
		// overwritten in the same update.
		boolean runAway = processSectorBigger();	
	    processSectorSmaller(!runAway);
	}
	
	private boolean processSectorBigger()
	{
		boolean result = false;
		boolean allZero;
		int maxId = 0;
		float max = mSectorBiggerWeights[maxId];
		
		if (max == 0.0f)
		{
			allZero = true;
		}
		else
		{
			allZero = false;
		}
		
		for (int i = 1; i < SECTOR_COUNT; i++)
		{
			float value = mSectorBiggerWeights[i];
			
			if (max < value)
			{
				max = value;
				maxId = i;
			}
		
			if (value > 0.0f) allZero = false;
		}

		if (allZero == false)
		{
			// run away from danger
			float angle = sectorIdToAngle(maxId);

			mEmissionMassVector.set(FloatMath.cos(angle), FloatMath.sin(angle));
			// Dividing by 0.5/r gives max * 2r * weight, which is max * 2r/d for one pair. Radius
			// 30 and a pair at 120 give half of mEmissionMassPercentSpeedMax, and anything nearer
			// than 2r is capped by the next line.
			mEmissionMassPercent = mEmissionMassPercentSpeedMax * mSectorBiggerWeights[maxId] / (0.5f / getRadius());
			if (mEmissionMassPercent > mEmissionMassPercentSpeedMax) mEmissionMassPercent = mEmissionMassPercentSpeedMax;
			result = true;
		}
		else
		{
			mEmissionMassPercent = 0.0f;			
		}
		
		resetSectorBigger();
		
		return result;
	}
	
	/**
	 * Only hunters do anything here; with doHunt false the flee emission is left as set, but the
	 * hunt weights are still cleared.
	 */
	private void processSectorSmaller(boolean doHunt)
	{
		boolean allZero;
		
		if (mHunter)
		{
			if (doHunt)
			{
				int maxId = 0;
				float max = mSectorSmallerWeights[maxId];

				if (max == 0.0f)
				{
					allZero = true;
				}
				else
				{
					allZero = false;
				}
				
				for (int i = 1; i < SECTOR_COUNT; i++)
				{
					float value = mSectorSmallerWeights[i];
					
					if (max < value)
					{
						max = value;
						maxId = i;						
					}
				
					if (value > 0.0f) allZero = false;
				}
	
				if (allZero == false)
				{
					// hunt for opportunity
					float angle = sectorIdToAngle(maxId);

					mEmissionMassVector.set(FloatMath.cos(angle), FloatMath.sin(angle));
					// Uses the same strength formula as fleeing, with the direction mirrored and
					// the result scaled by mHunterActivity: with the default 0.2, one pair at
					// distance 2r gives a fifth of the maximum.
					mEmissionMassVector.mirror();
					mEmissionMassPercent = mEmissionMassPercentSpeedMax * mSectorSmallerWeights[maxId]
								/ (0.5f / getRadius()) * mHunterActivity;
					if (mEmissionMassPercent > mEmissionMassPercentSpeedMax) mEmissionMassPercent = mEmissionMassPercentSpeedMax;
				}
				else
				{
					mEmissionMassPercent = 0.0f;				
				}
			}
			
			resetSectorSmaller();
		}
	}
	
	private final void resetSectorBigger()
	{
		for (int i = 0; i < SECTOR_COUNT; i++)
		{
			mSectorBiggerWeights[i] = 0.0f;
		}
	}

	private final void resetSectorSmaller()
	{
		if (mHunter)
		{
			for (int i = 0; i < SECTOR_COUNT; i++)
			{
				mSectorSmallerWeights[i] = 0.0f;
			}
		}
	}
	
	/**
	 * Wraps the angle into -pi..pi and scales it so each 45-degree slice gets one id: 0 gives 4,
	 * pi/2 gives 6, -pi gives 0, and 3pi/2 wraps to -pi/2, giving 2.
	 */
	final static int angleToSectorId(float angle)
	{
		angle = (float)(angle % (2.0 * Math.PI));
		if (Math.abs(angle) > Math.PI) angle = (float)(angle - Math.signum(angle) * Math.PI * 2.0f);
		
		int ret = (int)Math.floor(angle / Math.PI * SECTOR_COUNT/2.0 + SECTOR_COUNT / 2.0f);

		// Exactly pi computes to 8 and is clamped to the last sector.
		if (ret < 0) ret = 0;
		if (ret >= SECTOR_COUNT) ret = SECTOR_COUNT - 1;
		
		return ret;
	}
	
	/**
	 * Returns the angle at the sector's lower edge, not its middle: id 4 gives 0 and id 6 gives
	 * pi/2.
	 */
	final static float sectorIdToAngle(int sectorId)
	{
		return (float)((float)sectorId / SECTOR_COUNT * Math.PI * 2.0f - Math.PI);
	}
	
	private final void interactSector(Ball pair, boolean isPlayerBall)
	{
		Vec2df fromMeToPair = new Vec2df(pair.getPos());
		fromMeToPair.sub(getPos());
		
		float distance = fromMeToPair.normalize();
		
		if (distance > mSectorRadius) 
		{
			return;
		}
		
		// A pair at the same position has no direction and would make 1/distance infinite.
		if (distance == 0.0f) 
		{
			return;
		}
		float weight = 1.0f / distance;
		
		float angleToPair = fromMeToPair.angle();

		int sectorId = angleToSectorId(angleToPair);

		if (pair.getMass() > getMass())
		{
			// run away from bigger
			mSectorBiggerWeights[sectorId] += weight;
		}
		else
		{
			// hunt smaller
			if (mHunter)
			{
				if (isPlayerBall)
				{
					mSectorSmallerWeights[sectorId] += mHunterPlayerCatch * weight;					
				}
				else
				{
					mSectorSmallerWeights[sectorId] += weight;									
				}
			}
		}		
	}
	
	/**
	 * A true result makes processInteractWith call the pair back, so player balls and other balls
	 * handle their own side. Horizons, NPC pairs and anomalies are handled fully here and return
	 * false.
	 */
	@Override 
	public boolean interactWith(PhysicsObject pair, boolean fromAnotherObject)
	{
		boolean result = true;
		
		if (Horizon.class.isInstance(pair))
		{
			applyHorizon((Horizon) pair);
			result = false;
		}
		else
		if (PlayerBall.class.isInstance(pair))
		{
			interactSector((Ball) pair, true);
		}
		else
		if (NPCBall.class.isInstance(pair))
		{
			// NPC pairs get forces and material exchange from this side only. This test must stay
			// ahead of the Ball test because NPCBall is a Ball.
			float distance = applyBallForces((Ball)pair);
			applyBallMaterialExchange((Ball) pair, distance);
			interactSector((Ball) pair, false);
			result = false;
		}
		else
		if (Ball.class.isInstance(pair))
		{
			interactSector((Ball) pair, false);
		}
		else
		if (Anomaly.class.isInstance(pair))
		{
			applyAnomaly((Anomaly) pair);
			result = false;
		}
		
		return result;
	}
	
	public void setSectorRadius(float sectorRadius)
	{
		mSectorRadius = sectorRadius;
	}
	
	public void setHunter(boolean hunter)
	{
		mHunter = hunter;
	}
	
	public void setHunterActivity(float hunterActivity)
	{
		mHunterActivity = hunterActivity;
	}

	public void setHunterPlayerCatch(float hunterPlayerCatch)
	{
		mHunterPlayerCatch = hunterPlayerCatch;
	}
	
	@Override
	public boolean processVariable(String variable, String value)
	{
		boolean result = true;
		
		if (variable.contentEquals("setSectorRadius"))
		{
			setSectorRadius(SceneLoader.valueAsFloat(value));
		}
		else
		if (variable.contentEquals("setHunter"))
		{
			setHunter(SceneLoader.valueAsBoolean(value));			
		}
		else
		if (variable.contentEquals("setHunterActivity"))
		{
			setHunterActivity(SceneLoader.valueAsFloat(value));
		}
		else
		if (variable.contentEquals("setHunterPlayerCatch"))
		{
			setHunterPlayerCatch(SceneLoader.valueAsFloat(value));
		}
		else
		{
			result = super.processVariable(variable, value);
		}
		
		return result;
	}
}
