/*
 * Serves as the GLSurfaceView renderer. It sets fixed-function GL state when the surface is
 * created or resized. Each frame it builds an orthographic projection from the camera singleton's
 * viewport and has the object manager render between SmartGrid begin and end calls. allowDraw and
 * waitForDraw form a handshake: another thread raises a flag and requests a frame, then blocks
 * until a GL callback clears the flag or the engine pauses. The stored surface size also maps
 * screen points into normalized or world coordinates.
 */
package com.dralevan.bbfree;

import android.opengl.GLSurfaceView;

import com.dralevan.bbfree.objects.BaseCamera;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class Renderer extends BaseEntity implements GLSurfaceView.Renderer {

    /**
     * Surface size in pixels; it holds 100 x 100, an aspect ratio of 1, until onSurfaceChanged
     * runs.
     */
    private final Vec2df mDim;
    
    private final Object mMutexDrawWait;
    /**
     * True from allowDraw until the next GL callback calls unsetDrawWait.
     */
    private boolean mDrawWait;
    
    public Renderer() {
        sEntityRegistry.renderer = this;
        mDim = new Vec2df(100.0f, 100.0f);
        mMutexDrawWait = new Object();
        mDrawWait = false;
    }
    
    public void allowDraw() {
        synchronized (mMutexDrawWait) {
            // The flag is raised before the render request so that the frame this request triggers
            // is the one that clears it.
            mDrawWait = true;
        }
        sEntityRegistry.glSurfaceView.requestRender();
    }

	public void waitForDraw() {
		synchronized (mMutexDrawWait) {
			// Returns at once when no draw is pending.
			if (mDrawWait) {
				while(true) {
					if (!mDrawWait || sEntityRegistry.engine.isPaused()) {
						break;
					} else {
						try {
			            	// The 100 ms timeout rechecks the pause state even without a notify;
			            	// interrupts are swallowed and the loop goes on.
			            	mMutexDrawWait.wait(100);
			            } catch (InterruptedException e) {
			            }
					}
				}
			}
		}
    }
    
	public void stop() {
		// Releases any thread blocked in waitForDraw.
		this.unsetDrawWait();
	}
	
	public float getAspectRatio() {
        return mDim.x / mDim.y;
    }
    
    private void unsetDrawWait() {
        synchronized (mMutexDrawWait) {
            mDrawWait = false;
            // Wakes every waiter, each of which then sees the cleared flag.
            mMutexDrawWait.notifyAll();
        }
    }
    
    @Override
	public void onDrawFrame(GL10 gl) {
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		BaseCamera camera =
            (BaseCamera) sEntityRegistry.objectManager.getSingletoneObject(ObjectManager.SingletoneObject.Camera);
        // Without a camera the frame is only cleared.
        if (camera != null) {
	        gl.glMatrixMode(GL10.GL_PROJECTION);
	        gl.glLoadIdentity();
	        Vec2df cameraViewportCenter = camera.getViewportCenter();
	        Vec2df cameraViewportSize = camera.getViewportSize();
	        // Viewport size acts as half-extents: center (0, 0) with size (4, 3) shows x from -4
	        // to 4 and y from -3 to 3.
	        gl.glOrthof(cameraViewportCenter.x - cameraViewportSize.x,
	        		    cameraViewportCenter.x + cameraViewportSize.x,
	        		    cameraViewportCenter.y - cameraViewportSize.y,
	                    cameraViewportCenter.y + cameraViewportSize.y,
	                    0.0f, 1.0f);
	        
	        gl.glMatrixMode(GL10.GL_MODELVIEW);
	        
	        SmartGrid.beginDrawing(gl, true, false);
	        sEntityRegistry.objectManager.renderObjects();
	        SmartGrid.endDrawing(gl);
        }
        // Cleared after every frame, camera or not, so waiters are never held by a camera-less
        // frame.
        this.unsetDrawWait();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		sEntityRegistry.gl = gl;
		
		mDim.set(width, height);
		// Must follow mDim.set, since the camera aspect is computed from the new size.
		setCameraAspect();
		
		gl.glViewport(0, 0, width, height);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// This pixel projection is replaced each frame by the camera projection whenever a camera
		// exists.
		gl.glOrthof(0, width, 0, height, 0.0f, 1.0f);
		gl.glShadeModel(GL10.GL_FLAT);
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		
		sEntityRegistry.engine.onSurfaceReady();
		
		this.unsetDrawWait();
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		sEntityRegistry.gl = gl;
		
		// Reads sEntityRegistry.gl, so it must come after the assignment above.
		detectSupportVBO();
		sEntityRegistry.textureManager.setGl();
		this.deferMarkNeedLoadHardwareBuffers();
		
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
		gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        gl.glShadeModel(GL10.GL_FLAT);
        gl.glDisable(GL10.GL_DEPTH_TEST);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glDisable(GL10.GL_DITHER);
        gl.glDisable(GL10.GL_LIGHTING);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        
        sEntityRegistry.engine.onSurfaceCreated();
        
        this.unsetDrawWait();
	}
    
    /**
     * Maps a pixel point to [-1, 1] with y pointing up: on 800 x 600, (200, 150) becomes (0.25,
     * 0.25), then (-0.25, -0.25), then (-0.25, 0.25), and finally (-0.5, 0.5).
     */
    public Vec2df getPosCenterNormalized(Vec2df pos) {
        Vec2df ret;
        BaseCamera camera =
            (BaseCamera) sEntityRegistry.objectManager.getSingletoneObject(ObjectManager.SingletoneObject.Camera);
        if (camera == null) {
            ret = Vec2df.zero;
        } else {
            ret = new Vec2df(pos);
            ret.divComponent(mDim);
            ret.x -= 0.5f;
            ret.y -= 0.5f;
            ret.y = -ret.y;
            ret.mul(2.0f);
        }
        return ret;
    }
    
    /**
     * Shrinks the shorter axis by the aspect ratio; on 800 x 600 the example (-0.5, 0.5) becomes
     * (-0.5, 0.375).
     */
    public Vec2df getPosCenterNormalizedAspect(Vec2df pos) {
        Vec2df ret = getPosCenterNormalized(pos);
        if (mDim.x < mDim.y) {
            ret.x *= mDim.x / mDim.y;
        } else {
            ret.y *= mDim.y / mDim.x;
        }
        return ret;
    }
    
    /**
     * Same normalization, then scaled by the viewport half-size and shifted by its center to match
     * onDrawFrame's projection: (-0.5, 0.5) with size (4, 3) and center (10, 0) gives (8, 1.5).
     */
    public Vec2df getPosByScreenPoint(Vec2df pos) {
        Vec2df ret;
        BaseCamera camera =
            (BaseCamera) sEntityRegistry.objectManager.getSingletoneObject(ObjectManager.SingletoneObject.Camera);
        if (camera == null) {
            ret = Vec2df.zero;
        } else {
            ret = new Vec2df(pos);
            ret.divComponent(mDim);
            ret.x -= 0.5f;
            ret.y -= 0.5f;
            ret.y = -ret.y;
            ret.mul(2.0f);
            ret.mulComponent(camera.getViewportSize());
            ret.add(camera.getViewportCenter());
        }
        return ret;
    }
    
    public void deferMarkNeedLoadHardwareBuffers() {
    	sEntityRegistry.objectManager.deferMarkNeedLoadHardwareBuffers();
    }
    
    private void setCameraAspect() {
        BaseCamera pCamera = (BaseCamera) sEntityRegistry.objectManager.getSingletoneObject(ObjectManager.SingletoneObject.Camera);
        if (pCamera != null) {
            // When there is no camera yet at resize, no aspect ratio is pushed.
            pCamera.setAspectRatio(mDim.x / mDim.y);
        }
    }
    
    // VBO stays disabled whatever the driver reports
    private void detectSupportVBO() {
		final String extensions = sEntityRegistry.gl.glGetString(GL10.GL_EXTENSIONS);
		final String version = sEntityRegistry.gl.glGetString(GL10.GL_VERSION);
		final String renderer = sEntityRegistry.gl.glGetString(GL10.GL_RENDERER);
		final boolean isSoftwareRenderer = renderer.contains("PixelFlinger");
		final boolean isOpenGL10 = version.contains("1.0");
		if(isSoftwareRenderer || isOpenGL10 && !extensions.contains("vertex_buffer_object")) {
			sEntityRegistry.useVBO = false;
		} else {
			sEntityRegistry.useVBO = false;
		}
	}
}
