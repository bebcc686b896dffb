package com.dralevan.bbfree;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

/**
 * A seek bar drawn from three images. The arrows appear only while the handle is being dragged.
 */
public class SeekBarSimply extends View {

	public interface OnSeekBarSimplyListener {
		void onValueChanged(SeekBarSimply sb, float value, boolean fromUser);
	}
	private final Context mContext;
	private final boolean mIsVertical;	// true - вертикальный, false - горизонтальный
	private float mValue = 0.0f;	// текущее значение
	/**
	 * The value at the start of a drag, restored by cancelDrag.
	 */
	private float mOldValue;	// старое значение для функции отмены
	private float mValueMin = 0.0f, mValueMax = 1.0f;
	private int mWidth = 0, mHeight = 0;
	private boolean mDragging = false;	// находимся в режиме перетаскивания
	private OnSeekBarSimplyListener mOnSeekBarSimplyListener = null;
	
	/**
	 * Index 0 is the handle, 1 is the arrow toward the minimum, 2 is the arrow toward the maximum.
	 */
	private final DrawableElement mElements[];
	
	private class DrawableElement {
		Drawable d = null;
		int w = 0, h = 0;
		DrawableElement(int resId) {
			// If no drawable is returned, w and h stay 0 and draw does nothing.
			d = mContext.getResources().getDrawable(resId);
			if (d != null) {
				w = d.getIntrinsicWidth();
				h = d.getIntrinsicHeight();
				// Bounds are set at the origin; draw positions the image by translating the
				// canvas.
				d.setBounds(0, 0, w, h);
			}
		}
		void draw(Canvas canvas, int x, int y) {
			if(d != null) {
				canvas.save();
				canvas.translate(x, y);
				d.draw(canvas);
				canvas.restore();
			}
		}
	}
	
	/**
	 * 
	 * @param context
	 * @param handleResource - ресурс ручки
	 * @param arrowMinResource - ресурс стрелки в сторону минимума
	 * @param arrowMaxResource - ресурс стрелки в сторону максимума
	 * @param isVertical - true - вертикальный; false - горизонтальный
	 */
	public SeekBarSimply(Context context, int handleResource, int arrowMinResource, int arrowMaxResource, boolean isVertical) {
		super(context);
		mContext = context;
		mElements = new DrawableElement[3];
		mElements[0] = new DrawableElement(handleResource);
		mElements[1] = new DrawableElement(arrowMinResource);
		mElements[2] = new DrawableElement(arrowMaxResource);
		mIsVertical = isVertical;
	}
	
	public void setOnSeekBarSimplyListener(OnSeekBarSimplyListener l) {
		mOnSeekBarSimplyListener = l;
	}
	
	public void setValue(float value) {
		// The comparison happens after clamping. With max 1 and value 1, setValue(5) changes
		// nothing and notifies no one.
		float oldValue = mValue;
		mValue = value;
		checkValue();
		if(mValue != oldValue) {
			// вызываем событие если указано
			if(mOnSeekBarSimplyListener != null) {
				// fromUser is simply mDragging, so the value restored by cancelDrag is also
				// reported as from the user.
				mOnSeekBarSimplyListener.onValueChanged(this, mValue, mDragging);
			}
		}
	}
	
	public float getValue() {
		return mValue;
	}
	
	public void setValueBounds(float min, float max) {
		// Bounds are corrected before the value is clamped. Bounds (2,1) become (2,2).
		mValueMin = min; mValueMax = max;
		checkBounds();
		checkValue();
	}
	
	public float getValueMin() {
		return mValueMin;
	}
	
	public float getValueMax() {
		return mValueMax;
	}
	
	private void checkBounds() {
		if(mValueMax < mValueMin) mValueMax = mValueMin;
	}
	
	private void checkValue() {
		if(mValue < mValueMin) {
			mValue = mValueMin;
		} else if(mValue > mValueMax) {
			mValue = mValueMax;
		}
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if(mIsVertical == false) {
			// Horizontal layout: all images sit on the bottom edge, with the min arrow on the left
			// and the max arrow on the right.
			mElements[0].draw(canvas, getHandlePos(), mHeight - mElements[0].h);
			if(mDragging) {
				mElements[1].draw(canvas, 0, mHeight - mElements[1].h);
				mElements[2].draw(canvas, mWidth - mElements[2].w, mHeight - mElements[2].h);
			}
		} else {
			// Vertical layout: all images sit on the right edge, with the max arrow at the top and
			// the min arrow at the bottom.
			mElements[0].draw(canvas, mWidth - mElements[0].w, getHandlePos());
			if(mDragging) {
				mElements[1].draw(canvas, mWidth - mElements[1].w, mHeight - mElements[1].h);
				mElements[2].draw(canvas, mWidth - mElements[2].w, 0);
			}
		}
	}
	
	/**
	 * Получить позицию ручки seekBar
	 * @return позиция ручки seekBar
	 */
	private int getHandlePos() {
		if(mIsVertical == false) {
			// The track runs between the two arrows, minus the handle width. For width 300, handle
			// 40 and arrows 30: track 200, and part 0.5 puts the handle at 30+100=130.
			return Math.round((float)mElements[1].w 
					+ 
					((float)mWidth - mElements[0].w - mElements[1].w - mElements[2].w) * getPart()
					);
		} else {
			// Inverted so that the maximum is at the top; part 1 places the handle just below the
			// top arrow.
			return Math.round((float)mElements[2].h
					+
					((float)mHeight - mElements[0].h - mElements[1].h - mElements[2].h) * (1 - getPart())
					);
		}
	}
	
	/**
	 * Получить часть от 0.0f до 1.0f
	 * @return часть, соответствующая mValue
	 */
	private float getPart() {
		// Equal bounds return 0 to avoid dividing by zero.
		return (mValueMax == mValueMin) ? 0 : (mValue - mValueMin) / (mValueMax - mValueMin);  
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int resWidth, resHeight;
		if(mIsVertical == false) {
			// Desired size is the sum of the images along the axis and the largest image across
			// it.
			resWidth = resolveSize(
					mElements[0].w + mElements[1].w + mElements[2].w
					, widthMeasureSpec);
			resHeight = resolveSize(
					Math.max(mElements[0].h, Math.max(mElements[1].h, mElements[2].h))
					, heightMeasureSpec);
		} else {
			resWidth = resolveSize(
					Math.max(mElements[0].w, Math.max(mElements[1].w, mElements[2].w))
					, widthMeasureSpec);
			resHeight = resolveSize(
					mElements[0].h + mElements[1].h + mElements[2].h
					, heightMeasureSpec);
		}
		
		setMeasuredDimension(resWidth, resHeight);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mWidth = w;
		mHeight = h;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;
		// ACTION_MASK strips the pointer index so multi-touch actions match.
		switch(event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// Returning false for a touch outside the handle means this view receives no further
			// events of that gesture.
			result = startDrag(event.getX(0), event.getY(0));
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// A second finger cancels the drag and restores the old value.
			result = cancelDrag();
			break;
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_CANCEL:
			result = cancelDrag();
			break;
		case MotionEvent.ACTION_UP:
			result = endDrag(event.getX(0), event.getY(0));
			break;
		case MotionEvent.ACTION_MOVE:
			result = processDrag(event.getX(0), event.getY(0));
			break;
		}
		return result;
	}

	/**
	 * Есть ли точка в ручке SeekBar
	 * @param x - x точки
	 * @param y - y точки
	 * @return true если точка находится в ручке SeekBar, иначе false
	 */
	private boolean isPointInHandle(float x, float y) {
		boolean result = true;
		int handlePos = getHandlePos();
		if(mIsVertical == false) {
			// The bounds are strict, so a touch exactly on the handle's edge misses.
			if((x > handlePos) && (x < handlePos + mElements[0].w)) {
				
			} else {
				result = false;
			}
		} else {
			if((y > handlePos) && (y < handlePos + mElements[0].h)) {
				
			} else {
				result = false;
			}
		}
		return result;
	}

	/**
	 * Начать перетаскивание, если оно может быть начато
	 * @param x - x первой коснувшейся точки
	 * @param y - y первой коснувшейся точки
	 * @return true если можно продолжить обработку касаний
	 */
	private boolean startDrag(float x, float y) {
		if(isPointInHandle(x, y) == false) {
			return false;
		}
		mDragging = true;
		mOldValue = mValue;
		// The value jumps immediately to the touched point.
		processDrag(x, y);
		return true;
	}

	/**
	 * Окончить перетаскивание
	 * @param x - x точки подъема пальца
	 * @param y - y точки подъема пальца
	 * @return - true если можно продолжить обработку касаний
	 */
	private boolean endDrag(float x, float y) {
		boolean result = false;
		if(mDragging) {
			processDrag(x, y);
			invalidate();
			mDragging = false;
			result = true;
		}
		return result;
	}
	
	/**
	 * Обработать точку на SeekBar и преобразовать её в mValue
	 * @param x - x точки перетаскивания
	 * @param y - y точки перетаскивания
	 * @return mValue соответствующее точке
	 */
	private float pointToValue(float x, float y) {
		float part;
		if(mIsVertical == false) {
			part = (x - mElements[1].w);
			part /= (mWidth - mElements[1].w - mElements[2].w);
		} else {
			// Vertical mapping is inverted: y at the top arrow's lower edge gives part 1.
			part = 1 - (y - mElements[2].h) / (mHeight - mElements[1].h - mElements[2].h);
		}
		float value = mValueMin + (mValueMax - mValueMin) * part;
		// Touches beyond either arrow clamp to the minimum or the maximum.
		if (value < mValueMin) {
			value = mValueMin;
		} else if (value > mValueMax) {
			value = mValueMax;
		}
		return value;
	}
	
	/**
	 * Обработать отдельную точку для перетаскивания
	 * @param x - x точки перетаскивания
	 * @param y - y точки перетаскивания
	 * @return true если можно продолжить обработку прикосновений
	 */
	private boolean processDrag(float x, float y) {
		if(mDragging == false) {
			return false;
		}
		setValue(pointToValue(x, y));
		return true;
	}

	/**
	 * Отменить перетаскивание и восстановить старое значение на ручке SeekBar
	 */
	private boolean cancelDrag() {
		boolean result = false;
		if(mDragging) {
			// The old value is restored while mDragging is still true, before the flag is cleared.
			setValue(mOldValue);
			invalidate();
			mDragging = false;
			result = true;
		}
		return result;
	}
}
