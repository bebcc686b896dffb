/*
 * Mutable 2D float vector whose methods change the receiver in place; the shared zero instance is
 * itself mutable, so changing it changes it for every user.
 */
package com.dralevan.bbfree;

import android.util.FloatMath;

public class Vec2df {

    public static final Vec2df zero = new Vec2df(0.0f, 0.0f);
    public float x;
    public float y;

    public Vec2df() {
    }

    public Vec2df(Vec2df vec) {
        set(vec);
    }

    public Vec2df(float x, float y) {
        set(x, y);
    }

    public final void add(Vec2df v) {
        x += v.x;
        y += v.y;
    }

    public final void add(float x, float y) {
        this.x += x;
        this.y += y;
    }

    public final void sub(Vec2df v) {
        x -= v.x;
        y -= v.y;
    }

    public final void sub(float x, float y) {
        this.x -= x;
        this.y -= y;
    }

    public final void mul(float v) {
        x *= v;
        y *= v;
    }

    /**
     * Same component-wise product as mulComponent.
     */
    public final void mul(Vec2df v) {
        x *= v.x;
        y *= v.y;
    }

    public final void mulComponent(Vec2df v) {
        x *= v.x;
        y *= v.y;
    }

    /**
     * Division by zero leaves the vector unchanged instead of producing infinities; divComponent
     * skips both axes if either divisor is zero.
     */
    public final void div(float v) {
        if (v != 0.0f) {
            x /= v;
            y /= v;
        }
    }

    public final void divComponent(Vec2df v) {
        if (v.x != 0.0f && v.y != 0.0f) {
            x /= v.x;
            y /= v.y;
        }
    }

    public final float length() {
        return FloatMath.sqrt(length2());
    }

    public final float length2() {
        return (x * x) + (y * y);
    }

    public final void mirror() {
        x = -x;
        y = -y;
    }

    public final void set(Vec2df vec) {
        x = vec.x;
        y = vec.y;
    }

    public final void set(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Returns the length before scaling: (3, 4) returns 5 and becomes (0.6, 0.8); a zero vector
     * stays zero and returns 0.
     */
    public final float normalize() {
        float d = length();
        if (d != 0.0f) {
            x /= d;
            y /= d;
        }
        return d;
    }

    public final float distance(Vec2df target) {
        return FloatMath.sqrt(distance2(target));
    }

    /**
     * Squared distance avoids the square root when distances are only compared.
     */
    public final float distance2(Vec2df target) {
        float dx = x - target.x;
        float dy = y - target.y;
        return dx * dx + dy * dy;
    }

    /**
     * Radians from atan2, in -pi..pi; (0, 1) gives about 1.5708.
     */
    public final float angle() {
        return (float) Math.atan2(y, x);
    }

}
