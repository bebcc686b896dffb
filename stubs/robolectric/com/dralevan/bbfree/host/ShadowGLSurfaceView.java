package com.dralevan.bbfree.host;

import android.opengl.GLSurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Proxy;
import java.util.ArrayDeque;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

/**
 * Stand-in for GLSurfaceView's GL thread and device under Robolectric, whose own GLSurfaceView
 * never calls its renderer. setRenderer starts a thread that runs queued events, creates and sizes
 * a 480x800 surface once, then draws one frame per requestRender, about 16 ms apart, on a stand-in
 * GL that draws nothing: calls return defaults, glGetString a short name, glGen* fresh ids.
 * onPause/onResume park and wake the thread; it ends when the view is detached.
 */
@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView extends ShadowSurfaceView {
	public static final int WIDTH = 480;
	public static final int HEIGHT = 800;

	private final Object mLock = new Object();
	private final ArrayDeque<Runnable> mEvents = new ArrayDeque<Runnable>();
	private boolean mRenderRequested;
	private boolean mPaused;
	private boolean mDone;
	private volatile int mFrames;
	private int mNextId;

	@Implementation
	protected void setEGLConfigChooser(boolean needDepth) {
	}

	@Implementation
	protected void setRenderMode(int renderMode) {
	}

	@Implementation
	protected void setRenderer(final GLSurfaceView.Renderer renderer) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				loop(renderer);
			}
		}, "GLThread stand-in");
		thread.setDaemon(true);
		thread.start();
	}

	@Implementation
	protected void requestRender() {
		synchronized (mLock) {
			mRenderRequested = true;
			mLock.notifyAll();
		}
	}

	@Implementation
	protected void queueEvent(Runnable event) {
		synchronized (mLock) {
			mEvents.add(event);
			mLock.notifyAll();
		}
	}

	@Implementation
	protected void onPause() {
		synchronized (mLock) {
			mPaused = true;
		}
	}

	@Implementation
	protected void onResume() {
		synchronized (mLock) {
			mPaused = false;
			mLock.notifyAll();
		}
	}

	@Implementation
	protected void onDetachedFromWindow() {
		synchronized (mLock) {
			mDone = true;
			mLock.notifyAll();
		}
	}

	/** Frames drawn so far. */
	public int getFrames() {
		return mFrames;
	}

	private void loop(GLSurfaceView.Renderer renderer) {
		GL10 gl = (GL10) Proxy.newProxyInstance(GL.class.getClassLoader(),
				new Class<?>[] {GL10.class, GL11.class, GL11Ext.class}, (proxy, method, args) -> {
					String name = method.getName();
					if (name.equals("glGetString")) {
						return "stand-in GL 1.1";
					}
					if ((name.equals("glGenTextures") || name.equals("glGenBuffers"))
							&& args[1] instanceof int[]) {
						int[] ids = (int[]) args[1];
						for (int i = 0; i < (Integer) args[0]; i++) {
							ids[(Integer) args[2] + i] = ++mNextId;
						}
					}
					Class<?> type = method.getReturnType();
					return type == int.class ? 0 : type == boolean.class ? false : null;
				});
		renderer.onSurfaceCreated(gl, null);
		renderer.onSurfaceChanged(gl, WIDTH, HEIGHT);
		while (true) {
			Runnable event;
			synchronized (mLock) {
				while (!mDone && (mPaused || (mEvents.isEmpty() && !mRenderRequested))) {
					try {
						mLock.wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				if (mDone) {
					return;
				}
				event = mEvents.poll();
				mRenderRequested &= event != null;
			}
			if (event != null) {
				event.run();
			} else {
				renderer.onDrawFrame(gl);
				mFrames++;
				try {
					Thread.sleep(16);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}
}
