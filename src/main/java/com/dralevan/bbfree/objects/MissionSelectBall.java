/*
 * Represents one mission of one epoch on the mission select screen. It draws a base sprite (the
 * smaller one once the mission is completed), a counter-rotating overlay and a curved mission-name
 * label that init renders into a bitmap. Every update reads the MissionSelectCamera singleton: it
 * drops the highlight when the ball's epoch is not selected and no mission is picked, pushes the
 * orbit outward while the view is zoomed in tight, and eases the overlay size and the label offset
 * and size toward their highlighted or normal targets.
 */
package com.dralevan.bbfree.objects;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextPaint;

import com.dralevan.bbfree.Color4f;
import com.dralevan.bbfree.ObjectManager;
import com.dralevan.bbfree.R;
import com.dralevan.bbfree.Scene;
import com.dralevan.bbfree.TextureManager;
import com.dralevan.bbfree.Vec2df;

public class MissionSelectBall extends Ball{
	
	/**
	 * The label bitmap is 256 by 64, an aspect of 4, so with scale 2 and radius 10 the label is
	 * drawn 20 wide and 5 high.
	 */
	private static int TEXT_MESH_WIDTH = 256;
	private static int TEXT_MESH_HEIGHT = 64;
	private static float TEXT_MESH_ASPECT = (float)TEXT_MESH_WIDTH / TEXT_MESH_HEIGHT;
	private static float TEXT_MESH_SCALE = 2f;
	private static int TEXT_MESH_TEXT_SIZE = 18;
	
	/**
	 * Each MUL is the highlighted target; each INERTIA is the share of the remaining gap closed
	 * per unit of fdt, so 2 at fdt 0.016 closes about 3.2% per frame.
	 */
	private static float OVERLAY_RADIUS_HIGHLIGHTED_MUL = 2f;
	private static float OVERLAY_RADIUS_HIGHLIGHTED_INERTIA = 2f;
	
	private static float TEXT_MESH_HIGHLIGHTED_OFFSET_MUL = 1.8f;
	private static float TEXT_MESH_HIGHLIGHTED_OFFSET_INERTIA = 2f;
	
	private static float TEXT_MESH_HIGHLIGHTED_SIZE_MUL = 1.4f;
	private static float TEXT_MESH_HIGHLIGHTED_SIZE_INERTIA = 2f;
	
	/**
	 * Degrees per unit of fdt; the base and the overlay turn in opposite directions.
	 */
	static float ROTATION_OVERLAY_SPEED = 90f;
	static float ROTATION_BASE_SPEED = 30f;
	
	private RenderObject.simpleSquareMesh mTextMesh = null;
	private boolean mHighlighted = false;
	private float mTextMeshOffsetYMul = 0;
	private float mTextMeshSizeMul = 1f;
	/**
	 * Captured after super.init so update always spreads from this starting orbit.
	 */
	private float mOrbitRadiusBase;
	private final int mEpochId;
	private final int mMissionId;
	
	public MissionSelectBall(int epochId, int missionId){
		setUpdatePriority(Priorities.UPDATE_MISSION_SELECT_BALL);
		setRenderPriority(Priorities.RENDER_MISSION_SELECT_BALL);
		setPhysicsPriority(Priorities.PHYSICS_MISSION_SELECT_BALL);
		mEpochId = epochId;
		mMissionId = missionId;
	}
	
	@Override void initMeshes(){
		// Indexed by mission number, so completed missions get the smaller sprite.
		if(sEntityRegistry.options.missionCompleted[getMission().getMissionNo()] == true){
			mSimpleSquareMesh = new RenderObject.simpleSquareMesh(true, R.drawable.bb_ball_smaller);	
		}else{
			mSimpleSquareMesh = new RenderObject.simpleSquareMesh(true, R.drawable.bb_ball_bigger);
		}
		mOverlay = new RenderObject.simpleSquareMesh(true, R.drawable.bb_ball_overlay_player);
	}
	
	@Override public void init(){
		super.init();
				
		TextPaint textPaint = new TextPaint(
				Paint.ANTI_ALIAS_FLAG       |
				Paint.SUBPIXEL_TEXT_FLAG    |
				Paint.DEV_KERN_TEXT_FLAG     
				);
		textPaint.setTextSize(TEXT_MESH_TEXT_SIZE);
		
		String text = sEntityRegistry.scene.getMissionNameByEpochIdAndMissionId(mEpochId, mMissionId);
		Bitmap bitmap = Bitmap.createBitmap(TEXT_MESH_WIDTH, TEXT_MESH_HEIGHT, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Clears to fully transparent so only the glyphs show in the texture.
		bitmap.eraseColor(0);
		Path clipPath = new Path();
	    // Lower half of the ellipse in a 256 by 54 box, traced from the left edge round to the
	    // right, so the label bends along a downward curve.
	    clipPath.addArc(new RectF(0,0, TEXT_MESH_WIDTH, TEXT_MESH_HEIGHT - 10), -180, -180);

		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setARGB(0xff, 0xff, 0xff, 0xff);
		// With CENTER alignment and zero offsets the text is centred on the midpoint of the arc.
		canvas.drawTextOnPath(text, clipPath, 0, 0, textPaint);
		
		// Gives each epoch and mission pair its own bitmap id, for example epoch 2 mission 3 maps
		// to base + 2 * MAX_MISSIONS_IN_EPOCH + 3.
		mTextMesh = new RenderObject.simpleSquareMesh(bitmap, TextureManager.BITMAP_ID_SET_MISSION_BALLS + mEpochId * Scene.MAX_MISSIONS_IN_EPOCH + mMissionId);
		
		mOrbitRadiusBase = getOrbitRadius();
	}
	
	/**
	 * Left empty; render draws every mesh itself.
	 */
	@Override void renderMeshes(){
		
	}
	
	@Override public void render(){
		super.render();
		mSimpleSquareMesh.render(getPos(), getRadius(), mBaseAngle);
		
		// The cast needs the Camera singleton to be a MissionSelectCamera; when it is null only
		// the base sprite is drawn.
		MissionSelectCamera camera = (MissionSelectCamera) sEntityRegistry.objectManager.getSingletoneObject(ObjectManager.SingletoneObject.Camera);
		if(camera != null){
			Color4f overlayColor = (camera.getSelectedEpochInt() == mEpochId) ? Color4f.white : Color4f.gray;
			mOverlay.render(getPos(), getRadius() * mOverlayRadiusMul, mOverlayAngle, overlayColor);
			// Labels show only for epochs within one of the viewable epoch: viewable 2 shows
			// epochs 1, 2 and 3.
			if(Math.abs(camera.getViewableEpochInt() - mEpochId) < 2){
				Vec2df posText = new Vec2df(getPos());
				// Highlighting lifts the label to 1.8 radii above the centre.
				posText.y += mTextMeshOffsetYMul * getRadius();
				
				mTextMesh.render(posText, TEXT_MESH_SCALE * getRadius() * mTextMeshSizeMul, TEXT_MESH_SCALE * getRadius() * mTextMeshSizeMul / TEXT_MESH_ASPECT, 0f);		
			}
		}
		
	}
	
	public void setHighlighted(boolean highlighted){
		mHighlighted = highlighted;
	}
	
	/**
	 * Always updated, even off screen, so the easing keeps running.
	 */
	@Override boolean needProcessUpdate(){
		return true;
	}
	
	@Override boolean needProcessRender(){
		return checkViewableInCircle();
	}
	
	/**
	 * Rotation stops while the radius is zero; % keeps the sign, so -365 wraps to -5.
	 */
	@Override void updateAngles(float fdt){
		if(getRadius() > 0f){
			mBaseAngle += ROTATION_BASE_SPEED * fdt;
			mOverlayAngle -= ROTATION_OVERLAY_SPEED * fdt;
		}
		
		if(Math.abs(mBaseAngle) > 360f){
			mBaseAngle = mBaseAngle % 360f;
		}
		
		if(Math.abs(mOverlayAngle) > 360f){
			mOverlayAngle = mOverlayAngle % 360f;
		}
		
	}
	
	@Override public void update(float fdt){
		super.update(fdt);
		
		MissionSelectCamera camera = (MissionSelectCamera) sEntityRegistry.objectManager.getSingletoneObject(ObjectManager.SingletoneObject.Camera);
		if(camera != null) {
			// Once a mission is picked, highlights are kept even on other epochs.
			if((camera.getSelectedEpochInt() != mEpochId) && (camera.getMissionSelected() == false)){
				mHighlighted = false;
			}
		}else{
			mHighlighted = false;
		}
		
		// If the base orbit exceeds 0.7 of the view, the excess is scaled 30 times: base 100 and
		// minDim 120 give excess 16 and orbit 580.
		if(camera != null && camera.getMissionSelected() == false){
			float minDim = camera.getViewportSizeMinDim();
			float factor = 0.7f; 
			float orbitreplace = mOrbitRadiusBase - factor * minDim;
			if(orbitreplace > 0f){
				setOrbitRadius(mOrbitRadiusBase + orbitreplace * 30f);
			}else{
				setOrbitRadius(mOrbitRadiusBase);
			}
			
		}
		
		float targetOverlaySizeMul = mHighlighted ? OVERLAY_RADIUS_HIGHLIGHTED_MUL : 1f;
		// Each of these three steps eases exponentially toward its target.
		mOverlayRadiusMul += (targetOverlaySizeMul - mOverlayRadiusMul) * OVERLAY_RADIUS_HIGHLIGHTED_INERTIA * fdt;
		
		float targetTextMeshOffsetYMul = mHighlighted ? TEXT_MESH_HIGHLIGHTED_OFFSET_MUL : 0f;
		mTextMeshOffsetYMul += (targetTextMeshOffsetYMul - mTextMeshOffsetYMul) * TEXT_MESH_HIGHLIGHTED_OFFSET_INERTIA * fdt;
		
		float targetTextMeshSizeMul = mHighlighted ? TEXT_MESH_HIGHLIGHTED_SIZE_MUL : 1f;
		mTextMeshSizeMul += (targetTextMeshSizeMul - mTextMeshSizeMul) * TEXT_MESH_HIGHLIGHTED_SIZE_INERTIA * fdt;
		
	}
	
	@Override public boolean markNeedLoadHardwareBuffers(){
		// The text mesh is only marked when the superclass reports success.
		if(super.markNeedLoadHardwareBuffers() == false){
			return false;
		}
		if(mTextMesh != null) mTextMesh.markNeedLoadHardwareBuffers();
		return true;
	}
	
	/**
	 * Looked up in the scene on each call.
	 */
	public Scene.Mission getMission(){
		return sEntityRegistry.scene.getMissionByEpochIdAndMissionId(mEpochId, mMissionId);
	}

}
