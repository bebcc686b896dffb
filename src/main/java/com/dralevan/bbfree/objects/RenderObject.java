/*
 * Base for drawable objects: processRender calls render only when needProcessRender agrees, which
 * by default it always does, while the default render draws nothing. The nested mesh draws one
 * textured or untextured square from a 2x2 grid sized to its texture, placed by position,
 * half-size and rotation. Render priority starts at the default and can be set from scene data
 * through processVariable.
 */
package com.dralevan.bbfree.objects;

import android.graphics.Bitmap;

import com.dralevan.bbfree.Color4f;
import com.dralevan.bbfree.SceneLoader;
import com.dralevan.bbfree.SmartGrid;
import com.dralevan.bbfree.Texture;
import com.dralevan.bbfree.Vec2df;

import javax.microedition.khronos.opengles.GL10;

public abstract class RenderObject extends BaseObject {

	private int mRenderPriority;

	public RenderObject() {
		super();
		setRenderPriority(Priorities.RENDER_DEFAULT);
	}

	public void setRenderPriority(int priority) {
		mRenderPriority = priority;
	}

	public int getRenderPriority() {
		return mRenderPriority;
	}

	void render() {
	}

	boolean needProcessRender() {
		return true;
	}

	public void processRender() {
		if(needProcessRender()) {
			render();
		}
	}

	/**
	 * Returns true only when VBOs are enabled and a GL context exists, and only then asks the
	 * mesh, if there is one, to reload its buffers.
	 */
	public boolean markNeedLoadHardwareBuffers() {
		boolean result = false;
		if(sEntityRegistry.useVBO && sEntityRegistry.gl != null) {
			result = true;
			if(mSimpleSquareMesh != null) {
				mSimpleSquareMesh.markNeedLoadHardwareBuffers();
			}
		}
		return result;
	}

	/**
	 * Handles setRenderPriority and passes every other id up the chain.
	 */
	public boolean processVariable(String variableId, String value) {
		if(variableId.contentEquals("setRenderPriority")) {
			setRenderPriority(SceneLoader.valueAsInt(value));
			return true;
		} else {
			return super.processVariable(variableId, value);
		}
	}

	simpleSquareMesh mSimpleSquareMesh = null;

    class simpleSquareMesh {
    	private SmartGrid mSmartGrid;

    	private int mBitmapId = -1;
    	private int mTextureResourceId;

    	private final boolean mUseTexture;
    	/**
    	 * This constructor always uses a texture; storing the bitmap id makes getTexture look it
    	 * up by bitmap rather than by resource id.
    	 */
    	public simpleSquareMesh(Bitmap bitmap, int bitmapId) {
    		mUseTexture = true;

    		mBitmapId = bitmapId;

    		Vec2df texDim = new Vec2df(1.0f, 1.0f);
    		if(mUseTexture) {
    			final Texture texture = sEntityRegistry.textureManager.getByBitmap(bitmap, mBitmapId);
    			texDim.set(texture.getDim());
    		}

    		init(texDim);
    	}

    	public simpleSquareMesh(boolean useTexture, int textureResource) {
    		mUseTexture = useTexture;

    		mTextureResourceId = textureResource;

    		Vec2df texDim = new Vec2df(1.0f, 1.0f);
    		if(mUseTexture) {
    			final Texture texture = sEntityRegistry.textureManager.getByResourceId(mTextureResourceId);
    			texDim.set(texture.getDim());
    		}

    		init(texDim);
    	}

		/**
		 * Corner positions span 0 to the texture size, or 1 by 1 when untextured; the sixth and
		 * seventh values go 0 to 1 across x and 1 to 0 down y. The grid is then flagged for a
		 * buffer load through this mesh's own method.
		 */
		private void init(Vec2df texDim) {
    		mSmartGrid = new SmartGrid(2, 2, false);
    		mSmartGrid.set(0, 0, 0, 0, 0, 0, 1, null);
    		mSmartGrid.set(1, 0, texDim.x, 0, 0, 1, 1, null);
    		mSmartGrid.set(0, 1, 0, texDim.y, 0, 0, 0, null);
    		mSmartGrid.set(1, 1, texDim.x, texDim.y, 0, 1, 0, null);

    		markNeedLoadHardwareBuffers();
    	}

    	public void render(Vec2df pos, float r) {
    		render(pos, r, 0);
    	}

    	public void render(Vec2df pos, float r, Color4f overlay) {
    		render(pos, r, 0, overlay);
    	}

    	public void render(Vec2df pos, float r, float rotation) {
    		render(pos, r, r, rotation);
    	}

    	public void render(Vec2df pos, float r, float rotation, Color4f overlay) {
    		render(pos, r, r, rotation, overlay);
    	}

    	public void render(Vec2df pos, float w, float h, float rotation) {
    		render(pos, w, h, rotation, Color4f.white);
    	}

    	/**
    	 * The grid spans the texture size, so dividing by it makes the square 2w by 2h;
    	 * translating by -w, -h after rotating centres it on pos. Example: w 1 and texture width
    	 * 64 give scaleX 2/64, turning 64 into 2 units. glLoadIdentity makes the placement
    	 * absolute, and push/pop restore the previous matrix. Returns before drawing while the
    	 * texture isn't ready.
    	 */
    	public void render(Vec2df pos, float w, float h, float rotation, Color4f overlay) {
    		final GL10 gl = sEntityRegistry.gl;

        	gl.glColor4f(overlay.red, overlay.green, overlay.blue, overlay.alpha);

        	float scaleX = 2.0f * w;
        	float scaleY = 2.0f * h;

    		if(mUseTexture) {
    			final Texture texture = getTexture();
        		if(!texture.getReady()) {
        			return;
        		}

        		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture.getGlTextureId());

        		scaleX = 2.0f * w / texture.getDim().x;
        		scaleY = 2.0f * h / texture.getDim().y;
        	}

        	gl.glPushMatrix();

        	gl.glLoadIdentity();
        	gl.glTranslatef(pos.x, pos.y, 0);
        	gl.glRotatef(rotation, 0, 0, 1);
    		gl.glTranslatef(-w, -h, 0);
    		gl.glScalef(scaleX, scaleY, 1);

        	mSmartGrid.draw(gl, mUseTexture, !mUseTexture);

        	gl.glPopMatrix();
    	}

    	/**
    	 * Returns 0 for an untextured mesh.
    	 */
    	public float getTextureDimX() {
     		float x = 0;
     		if(mUseTexture) {
     			final Texture texture = getTexture();
    			x = texture.getDim().x;
    		}
     		return x;
    	}

    	public float getTextureDimY() {
     		float y = 0;
     		if(mUseTexture) {
     			final Texture texture = getTexture();
    			y = texture.getDim().y;
    		}
     		return y;
    	}

		public void markNeedLoadHardwareBuffers() {
			mSmartGrid.markNeedLoadHardwareBuffers();
    	}

		/**
		 * Looked up through the texture manager on every call; a bitmap id of -1 means the
		 * resource id is used.
		 */
		private Texture getTexture() {
			Texture texture;
    		if(mBitmapId == -1) {
    			texture = sEntityRegistry.textureManager.getByResourceId(mTextureResourceId);
	    	} else {
    			texture = sEntityRegistry.textureManager.getByBitmapId(mBitmapId);
    		}
			return texture;
		}
    }
}
