/*
 * Draws a horizontal or vertical bar from four drawables. A fill image is stretched over the part
 * up to the current value, a base image over the rest, and two marker images are placed at a lower
 * and an upper limit. The setters clamp the value and limits into the value bounds and request a
 * redraw. onSizeChanged stores the size that onDraw works with, and onMeasure asks for the fill
 * image's intrinsic size. All images are loaded once in the constructor through the stored
 * context.
 */
package com.dralevan.bbfree;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

public class ProgressBarSimply extends View {

	private final Context mContext;

	private float mValue;
	private float mValueMin;
	private float mValueMax;
	private float mMinLimit;
	private float mMaxLimit;
	/**
	 * Fixed slot order that onDraw indexes by: 0 is the fill, 1 the base, 2 the lower-limit marker
	 * and 3 the upper-limit marker.
	 */
	private final DrawableElement[] mElements;
	private final boolean mIsVertical;
	/**
	 * Stays zero until the first onSizeChanged, so any draw before layout stretches the bars to
	 * zero size.
	 */
	private int mWidth;
	private int mHeight;
	
	public ProgressBarSimply(Context t_context, int t_resIdBase, int t_resIdProgress, int t_resIdLimitMin, int t_resIdLimitMax, boolean t_vertical) {
		super(t_context);
		mValue =            0.0f;
        mValueMin =         0.0f;
        mValueMax =         1.0f;
        mMinLimit =         0.0f;
        mMaxLimit =         1.0f;
        mWidth = 0;
        mHeight = 0;
        		
        mContext = t_context;
		mElements = new DrawableElement[4];
		mElements[0] = new DrawableElement(t_resIdProgress);
		mElements[1] = new DrawableElement(t_resIdBase);
		mElements[2] = new DrawableElement(t_resIdLimitMin);
		mElements[3] = new DrawableElement(t_resIdLimitMax);
		mIsVertical = t_vertical;
	}
	
	public void setValue(float t_value) {
        // An equal value is skipped without a redraw; the stored value is already clamped, so
        // nothing is lost.
        if (mValue != t_value) {
            mValue = t_value;
            checkValue();
        }
	}
	
	public float getValue() {
		return mValue;
	}
	
    public void setValueBounds(float t_min, float t_max) {
        mValueMin = t_min;
        mValueMax = t_max;
        checkBounds();
        // Bounds are fixed before the value is clamped, so the value meets the corrected range:
        // bounds (5, 2) become (5, 5) and the value is then forced to 5.
        checkValue();
    }

    public void setValueAndBounds(float t_value, float t_min, float t_max) {
        // Unlike setValue, this always clamps and invalidates, even when nothing changed.
        mValue = t_value;
        mValueMin = t_min;
        mValueMax = t_max;
        checkBounds();
        checkValue();
    }
    
	public float getValueMin() {
		return mValueMin;
	}
	
	public float getValueMax() {
		return mValueMax;
	}
	
    public void setLimits(float t_min, float t_max) {
        mMinLimit = t_min;
        mMaxLimit = t_max;
        // Limits are clamped only against the bounds current at this call, so set the bounds
        // first; later bound changes leave the limits as they are.
        checkLimits();
    }

    private void checkBounds() {
        // Only the maximum moves, so a reversed range collapses to zero width, which onDraw then
        // skips.
        if (mValueMax < mValueMin) {
            mValueMax = mValueMin;
        }
    }

    private void checkValue() {
        if (mValue < mValueMin) {
            mValue = mValueMin;
        } else if (mValue > mValueMax) {
            mValue = mValueMax;
        }
        // The view redraws after every clamp, whether or not the value moved.
        invalidate();
    }

    private void checkLimits() {
        if (mMinLimit < mValueMin) {
            mMinLimit = mValueMin;
        } else if (mMinLimit > mValueMax) {
            mMinLimit = mValueMax;
        }
        if (mMaxLimit < mValueMin) {
            mMaxLimit = mValueMin;
        } else if (mMaxLimit > mValueMax) {
            mMaxLimit = mValueMax;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int edge;
        int cL;
        int cR;
        // Equal bounds would divide by zero below, so nothing at all is drawn, not even the base.
        if (mValueMax != mValueMin) {
            if (!mIsVertical) {
                // Example: value 30 in [0, 100] with width 200 gives edge 60, so the fill covers
                // 0..60 and the base covers 60..200.
                edge = Math.round((mValue - mValueMin) / (mValueMax - mValueMin) * mWidth);
                mElements[0].draw(canvas, 0, 0, edge, mHeight);
                mElements[1].draw(canvas, edge, 0, mWidth - edge, mHeight);
                // Markers travel over the width minus their own width, so a limit at the maximum
                // puts the marker's right edge on the bar's end; a 10-pixel marker at 50 of [0,
                // 100] on width 200 lands at round(0.5 * 190) = 95.
                cL = Math.round((mMinLimit - mValueMin) / (mValueMax - mValueMin) * (mWidth - mElements[2].width));
                cR = Math.round((mMaxLimit - mValueMin) / (mValueMax - mValueMin) * (mWidth - mElements[3].width));
                mElements[2].draw(canvas, cL, 0);
                mElements[3].draw(canvas, cR, 0);
            } else {
                // Progress grows upward: edge is measured from the bottom, so its top is at
                // mHeight - edge. Markers travel upward over the height minus their own height,
                // so a limit at the lower bound puts the marker's bottom on the bar's bottom.
                edge = Math.round((mValue - mValueMin) / (mValueMax - mValueMin) * mHeight);
                mElements[0].draw(canvas, 0, mHeight - edge, mWidth, edge);
                mElements[1].draw(canvas, 0, 0, mWidth, mHeight - edge);
                // Example: height 200, a 10-pixel marker and a limit at the lower bound give cL =
                // 190, so the marker spans 190..200.
                cL = mHeight - mElements[2].height - Math.round((mMinLimit - mValueMin) / (mValueMax - mValueMin) * (mHeight - mElements[2].height));
                cR = mHeight - mElements[3].height - Math.round((mMaxLimit - mValueMin) / (mValueMax - mValueMin) * (mHeight - mElements[3].height));
                mElements[2].draw(canvas, 0, cL);
                mElements[3].draw(canvas, 0, cR);
            }
        }
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize returns the fill image's intrinsic size unless the parent's spec forces or
        // caps a smaller one.
        int width = resolveSize(mElements[0].width, widthMeasureSpec);
        int height = resolveSize(mElements[0].height, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mWidth = w;
        mHeight = h;
    }
	
    /**
     * Inner rather than static so that it can reach mContext to load its resource.
     */
    private class DrawableElement {
    	
    	Drawable drawable = null;
        int width = 0;
        int height = 0;

        DrawableElement(int resourceId) {
            drawable = mContext.getResources().getDrawable(resourceId);
            if (drawable != null) {
                width = drawable.getIntrinsicWidth();
                height = drawable.getIntrinsicHeight();
                // Bounds stay at the intrinsic size at the origin; position and stretch come from
                // the canvas translate and scale in draw.
                drawable.setBounds(0, 0, width, height);
            }
        }

        void draw(Canvas c, int dx, int dy) {
            draw(c, dx, dy, -1, -1);
        }

        // Negative w or h keeps the intrinsic size along that axis
        void draw(Canvas c, int dx, int dy, int w, int h) {
            // A missing drawable is silently skipped.
            if (drawable != null) {
                // Save and restore keep the translate and scale from leaking into the next
                // element's draw.
                c.save();
                c.translate(dx, dy);
                float scaleX = 1.0f;
                float scaleY = 1.0f;
                if (w >= 0) {
                    // Example: intrinsic width 20 and requested w 60 give scaleX 3.
                    scaleX = (float) w / width;
                }
                if (h >= 0) {
                    scaleY = (float) h / height;
                }
                c.scale(scaleX, scaleY);
                drawable.draw(c);
                c.restore();
            }
        }
    }

}
