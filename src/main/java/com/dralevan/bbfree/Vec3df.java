/*
 * Mutable 3D float vector with in-place arithmetic in the same style as Vec2df; its shared zero
 * instance is mutable too.
 */
package com.dralevan.bbfree;

import android.util.FloatMath;

public class Vec3df {

    public static final Vec3df zero = new Vec3df(0.0f, 0.0f, 0.0f);
    public float x;
    public float y;
    public float z;

    public Vec3df() {
    }

    public Vec3df(Vec3df vec) {
        set(vec);
    }

    public Vec3df(float x, float y, float z) {
        set(x, y, z);
    }

    public final void add(Vec3df v) {
        x += v.x;
        y += v.y;
        z += v.z;
    }

    /**
     * Only x and y change and z is left as it is; sub(float, float) works the same way.
     */
    public final void add(float x, float y) {
        this.x += x;
        this.y += y;
    }

    public final void sub(Vec3df v) {
        x -= v.x;
        y -= v.y;
        z -= v.z;
    }

    public final void sub(float x, float y) {
        this.x -= x;
        this.y -= y;
    }

    public final void mul(float v) {
        x *= v;
        y *= v;
        z *= v;
    }

    /**
     * A zero divisor leaves all three components unchanged.
     */
    public final void div(float v) {
        if (v != 0.0f) {
            x /= v;
            y /= v;
            z /= v;
        }
    }

    public final float length() {
        return FloatMath.sqrt(length2());
    }

    /**
     * Squared length: (1, 2, 2) gives 9, and length() then returns 3.
     */
    public final float length2() {
        return (x * x) + (y * y) + (z * z);
    }

    public final void mirror() {
        x = -x;
        y = -y;
        z = -z;
    }

    public final void set(Vec3df vec) {
        x = vec.x;
        y = vec.y;
        z = vec.z;
    }

    public final void set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

}
