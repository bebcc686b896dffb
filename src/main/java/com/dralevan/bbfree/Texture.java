/*
 * Wraps one image as an OpenGL ES texture, taken either from a raw resource id or from a supplied
 * Bitmap. Construction measures the image at once but only queues the upload onto the GL surface's
 * thread. realLoadGlTexture then creates the GL name, uploads the pixels and sets the ready flag,
 * which stays false while the registry has no GL object. Unloading follows the same queued path,
 * and reSetGl queues the upload again for a new context. A resource image is decoded afresh for
 * each measure and each upload and recycled afterwards, while a supplied Bitmap is kept until
 * finalization.
 */
package com.dralevan.bbfree;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import javax.microedition.khronos.opengles.GL11Ext;
import android.opengl.GLUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class Texture extends BaseEntity {
    /**
     * Set on the GL thread after an upload and cleared by an unload or reSetGl.
     */
    private boolean mReady = false;
    /**
     * Non-null only for the Bitmap constructor and recycled in finalize; the resource path leaves
     * it null and decodes from mResourceId instead.
     */
    private Bitmap mBitmap = null;
    private int mResourceId;

    private int mGlTextureId;

    private Vec2df mDim;

    public Texture(int resourceId) {
        mResourceId = resourceId;
        init();
    }

    public Texture(Bitmap bitmap) {
        mBitmap = bitmap;
        init();
    }

    private void init() {
        mDim = new Vec2df();
        calcDim();
        queueLoadGlTexture();
    }

    public boolean getReady() {
        return mReady;
    }

    public Vec2df getDim() {
        return mDim;
    }

    public int getGlTextureId() {
        return mGlTextureId;
    }

    /**
     * Marks the old texture name as invalid without deleting it, then queues a fresh upload that
     * assigns a new name; TextureManager.setGl calls this for every cached texture.
     */
    public void reSetGl() {
        mReady = false;
        queueLoadGlTexture();
    }

    /**
     * Sets mDim before any GL work so the size is known immediately; a resource bitmap is decoded
     * only for its size and recycled straight away.
     */
    private void calcDim() {
        Bitmap bitmap = mBitmap;
        InputStream is = null;
        if (bitmap == null) {
            is = sEntityRegistry.gameSceneActivity.getResources().openRawResource(mResourceId);
            try {
                bitmap = BitmapFactory.decodeStream(is);
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        mDim.x = bitmap.getWidth();
        mDim.y = bitmap.getHeight();
        if (mBitmap == null) {
            bitmap.recycle();
        }
    }

    void realLoadGlTexture() {
        // With no GL object nothing happens and mReady stays false; only init and reSetGl queue
        // the load again.
        if (sEntityRegistry.gl != null) {
            int[] textures = new int[1];
            sEntityRegistry.gl.glGenTextures(1, textures, 0);
            assert (sEntityRegistry.gl.glGetError() == GL10.GL_NO_ERROR);
            mGlTextureId = textures[0];
            sEntityRegistry.gl.glBindTexture(GL10.GL_TEXTURE_2D, mGlTextureId);
            assert (sEntityRegistry.gl.glGetError() == GL10.GL_NO_ERROR);

            sEntityRegistry.gl.glTexParameterf(GL10.GL_TEXTURE_2D,
                    GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            sEntityRegistry.gl.glTexParameterf(GL10.GL_TEXTURE_2D,
                    GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            sEntityRegistry.gl.glTexParameterf(GL10.GL_TEXTURE_2D,
                    GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
            sEntityRegistry.gl.glTexParameterf(GL10.GL_TEXTURE_2D,
                    GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
            // MODULATE multiplies each texel colour by the current colour, so the GL colour can
            // tint or fade the texture.
            sEntityRegistry.gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE,
                    GL10.GL_MODULATE);

            InputStream is = null;
            Bitmap bitmap = mBitmap;
            if (bitmap == null) {
                is = sEntityRegistry.gameSceneActivity.getResources().openRawResource(mResourceId);
                try {
                    bitmap = BitmapFactory.decodeStream(is);
                } finally {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
            assert (sEntityRegistry.gl.glGetError() == GL10.GL_NO_ERROR);

            // The crop rectangle starts at the bottom row with a negative height, so content drawn
            // through it reads rows from height down to zero; a 64x32 bitmap gives {0, 32, 64,
            // -32}.
            int[] crop = {0, bitmap.getHeight(), bitmap.getWidth(),
                    -bitmap.getHeight()};
            ((GL11) sEntityRegistry.gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, crop,
                    0);

            mDim.x = bitmap.getWidth();
            mDim.y = bitmap.getHeight();
            // Only the temporary decoded bitmap is recycled; a supplied one may be uploaded again
            // by reSetGl.
            if (mBitmap == null) {
                bitmap.recycle();
            }

            assert (sEntityRegistry.gl.glGetError() == GL10.GL_NO_ERROR);
            mReady = true;
        }
    }

    void realUnloadGlTexture() {
        if (sEntityRegistry.gl != null) {
            // Deletes the current name; mGlTextureId keeps the old value until a later load
            // replaces it.
            int[] textures = {mGlTextureId};
            sEntityRegistry.gl.glDeleteTextures(1, textures, 0);
            assert (sEntityRegistry.gl.glGetError() == GL10.GL_NO_ERROR);
            mReady = false;
        }
    }

    public void unloadGlTexture() {
        // A texture that is not ready has no live name, so no deletion is queued.
        if (mReady)
            queueUnloadGlTexture();
    }

    private void queueLoadGlTexture() {
        ManipulationGlHelper glh = new ManipulationGlHelper(this, false);
        // queueEvent runs the helper on the GL surface's rendering thread, where the context is
        // current.
        sEntityRegistry.glSurfaceView.queueEvent(glh);
    }

    private void queueUnloadGlTexture() {
        ManipulationGlHelper glh = new ManipulationGlHelper(this, true);
        sEntityRegistry.glSurfaceView.queueEvent(glh);
    }

    public class ManipulationGlHelper implements Runnable {
        Texture mTexture;
        boolean mIsUnload;

        ManipulationGlHelper(Texture texture, boolean isUnload) {
            mTexture = texture;
            mIsUnload = isUnload;
        }

        public void run() {
            if (!mIsUnload)
                mTexture.realLoadGlTexture();
            else
                mTexture.realUnloadGlTexture();
        }
    }

    @Override
    public void finalize() {
        // Frees the supplied bitmap's pixels when this object is collected.
        if (mBitmap != null)
            mBitmap.recycle();
        try {
            super.finalize();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
