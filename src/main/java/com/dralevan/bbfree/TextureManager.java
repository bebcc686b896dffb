/*
 * Caches textures under 64-bit keys whose upper half names the source kind and whose lower half is
 * the caller's id, so a resource id and a bitmap id of the same number never collide. Lookups
 * create textures on first use; unloading queues GL deletion and removes the entry, and setGl
 * queues a re-upload for every cached texture.
 */
package com.dralevan.bbfree;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class TextureManager extends BaseEntity {
    /**
     * For id 1000, BITMAP_ID_SET_MISSION_BALLS, the bitmap key is 0x00000002000003E8 while a
     * resource key would be 0x00000001000003E8.
     */
    private static long FLAG_FROM_RESOURCE = 0x0000000100000000L;
    private static long FLAG_FROM_BITMAP = 0x0000000200000000L;
    private static long MASK_FROM = 0xFFFFFFFF00000000L;

    public static int BITMAP_ID_SET_MISSION_BALLS = 1000;

    private final HashMap<Long, Texture> mTextures;

    public TextureManager() {
        BaseEntity.sEntityRegistry.textureManager = this;
        mTextures = new HashMap<Long, Texture>(64);
    }

    public void setGl() {
        Set<Entry<Long, Texture>> textures = mTextures.entrySet();
        for (Entry<Long, Texture> kv : textures) {
            Texture tex = kv.getValue();
            tex.reSetGl();
        }
    }

    public Texture getByResourceId(int textureId) {
        long hash = FLAG_FROM_RESOURCE | textureId;
        Texture texture = mTextures.get(hash);
        if (texture == null) {
            texture = new Texture(textureId);
            mTextures.put(hash, texture);
        }
        return texture;
    }

    /**
     * The bitmap is used only when the id is new; a later call with the same id returns the cached
     * texture and ignores the new bitmap.
     */
    public Texture getByBitmap(Bitmap bitmap, int id) {
        long hash = FLAG_FROM_BITMAP | id;
        Texture texture = mTextures.get(hash);
        if (texture == null) {
            texture = new Texture(bitmap);
            mTextures.put(hash, texture);
        }
        return texture;
    }

    /**
     * Returns null when no bitmap texture was stored under this id.
     */
    public Texture getByBitmapId(int id) {
        long hash = FLAG_FROM_BITMAP | id;
        return mTextures.get(hash);
    }

    public void unloadByResourceId(int textureId) {
        long hash = FLAG_FROM_RESOURCE | textureId;
        unloadByHashId(hash);
    }

    private void unloadByHashId(long hash) {
        Texture texture = mTextures.get(hash);
        if (texture != null) {
            texture.unloadGlTexture();
        }
        // The entry is removed even when the texture was not ready and no GL deletion was queued.
        mTextures.remove(hash);
    }

    public void unload(Texture texture) {
        // Compares by identity and unloads only the first key found holding this texture.
        if (mTextures.containsValue(texture)) {
            Set<Map.Entry<Long, Texture>> entries = mTextures.entrySet();
            for (final Map.Entry<Long, Texture> entry : entries) {
                if (entry.getValue() == texture) {
                    unloadByHashId(entry.getKey());
                    break;
                }
            }
        }
    }

    public void clearAll() {
        Set<Entry<Long, Texture>> textures = mTextures.entrySet();
        for (Entry<Long, Texture> kv : textures) {
            Texture tex = kv.getValue();
            tex.unloadGlTexture();
        }
        mTextures.clear();
    }

}
