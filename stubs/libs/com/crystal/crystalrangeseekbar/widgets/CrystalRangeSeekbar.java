// Stand-in for CrystalRangeSeekbar 1.1 (com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar): a two-thumb
// range view over whole numbers from the minimum value to 100. It draws the track, the selected range and the thumbs;
// a touch drags the nearer thumb, reporting values while dragging and the final values on release.
package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarFinalValueListener;

/**
 * Reads none of the library's XML attributes: the track and range colours and the 10 dp thumb
 * radius are fixed. There is no setter for the maximum, steps or gap, which the real widget
 * offers.
 */
public class CrystalRangeSeekbar extends View {
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG), range = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private final float maxValue = 100;
    private float minValue = 0, minStartValue = 0, maxStartValue = 100;
    private float selectedMin = 0, selectedMax = 100;
    private boolean draggingMin;
    private OnRangeSeekbarChangeListener changeListener;
    private OnRangeSeekbarFinalValueListener finalListener;

    public CrystalRangeSeekbar(Context context) {
        this(context, null);
    }

    public CrystalRangeSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        track.setColor(0xffc6c6c6);
        range.setColor(0xff0f7bbf);
    }

    public CrystalRangeSeekbar setMinValue(float value) {
        minValue = value;
        return this;
    }

    public CrystalRangeSeekbar setMinStartValue(float value) {
        minStartValue = value;
        return this;
    }

    public CrystalRangeSeekbar setMaxStartValue(float value) {
        maxStartValue = value;
        return this;
    }

    /** Takes the values set above into use. */
    public void apply() {
        selectedMin = clamp(minStartValue, minValue, maxValue);
        selectedMax = clamp(maxStartValue, selectedMin, maxValue);
        invalidate();
        if (changeListener != null) changeListener.valueChanged(round(selectedMin), round(selectedMax));
    }

    public void setOnRangeSeekbarChangeListener(OnRangeSeekbarChangeListener listener) {
        changeListener = listener;
        if (listener != null) listener.valueChanged(round(selectedMin), round(selectedMax));
    }

    public void setOnRangeSeekbarFinalValueListener(OnRangeSeekbarFinalValueListener listener) {
        finalListener = listener;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthSpec),
            resolveSize((int) (thumbRadius() * 2 + getPaddingTop() + getPaddingBottom()), heightSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cy = getHeight() / 2f, left = xOf(minValue), right = xOf(maxValue);
        float half = 2 * density, a = xOf(selectedMin), b = xOf(selectedMax);
        canvas.drawRect(left, cy - half, right, cy + half, track);
        canvas.drawRect(a, cy - half, b, cy + half, range);
        canvas.drawCircle(a, cy, thumbRadius(), range);
        canvas.drawCircle(b, cy, thumbRadius(), range);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        float value = valueOf(event.getX());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                draggingMin = Math.abs(value - selectedMin) < Math.abs(value - selectedMax)
                    || (selectedMin == selectedMax && value < selectedMin);
                getParent().requestDisallowInterceptTouchEvent(true);
                // falls through: the nearer thumb jumps to the touch
            case MotionEvent.ACTION_MOVE:
                if (draggingMin) selectedMin = Math.round(clamp(value, minValue, selectedMax));
                else selectedMax = Math.round(clamp(value, selectedMin, maxValue));
                invalidate();
                if (changeListener != null) changeListener.valueChanged(round(selectedMin), round(selectedMax));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                if (finalListener != null) finalListener.finalValue(round(selectedMin), round(selectedMax));
                return true;
            default:
                return false;
        }
    }

    private float thumbRadius() {
        return 10 * density;
    }

    private float xOf(float value) {
        float start = getPaddingLeft() + thumbRadius(), width = getWidth() - getPaddingRight() - thumbRadius() - start;
        return maxValue == minValue ? start : start + width * (value - minValue) / (maxValue - minValue);
    }

    private float valueOf(float x) {
        float start = getPaddingLeft() + thumbRadius(), width = getWidth() - getPaddingRight() - thumbRadius() - start;
        return width <= 0 ? minValue : clamp(minValue + (x - start) / width * (maxValue - minValue), minValue, maxValue);
    }

    private static float clamp(float v, float lo, float hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    private static Long round(float v) {
        return (long) Math.round(v);
    }
}
