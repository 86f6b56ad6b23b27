// Stand-in for ViewTooltip 1.2 (com.github.florent37.viewtooltip.ViewTooltip): shows the text in a rounded,
// coloured PopupWindow next to the view and hides it after the autoHide delay.
package com.github.florent37.viewtooltip;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Offers only TOP and BOTTOM, where the real library also has LEFT and RIGHT. It draws a plain
 * rounded box without the real tooltip's arrow.
 */
public final class ViewTooltip {
    public enum Position {
        TOP, BOTTOM
    }

    private final Activity activity;
    private final View anchor;
    private boolean autoHide;
    private long duration;
    private int corner, color, textColor = 0xffffffff;
    private Position position = Position.BOTTOM;
    private String text = "";

    private ViewTooltip(Activity activity, View anchor) {
        this.activity = activity;
        this.anchor = anchor;
    }

    public static ViewTooltip on(Activity activity, View view) {
        return new ViewTooltip(activity, view);
    }

    public ViewTooltip autoHide(boolean autoHide, long duration) {
        this.autoHide = autoHide;
        this.duration = duration;
        return this;
    }

    public ViewTooltip corner(int corner) {
        this.corner = corner;
        return this;
    }

    public ViewTooltip position(Position position) {
        this.position = position;
        return this;
    }

    public ViewTooltip color(int color) {
        this.color = color;
        return this;
    }

    public ViewTooltip textColor(int textColor) {
        this.textColor = textColor;
        return this;
    }

    public ViewTooltip text(String text) {
        this.text = text;
        return this;
    }

    public void show() {
        TextView label = new TextView(activity);
        int pad = (int) (8 * activity.getResources().getDisplayMetrics().density);
        label.setPadding(2 * pad, pad, 2 * pad, pad);
        label.setText(text);
        label.setTextColor(textColor);
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(corner);
        label.setBackground(background);
        label.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        final PopupWindow popup = new PopupWindow(label, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setOutsideTouchable(true);
        final int w = label.getMeasuredWidth(), h = label.getMeasuredHeight();
        // Shown once the anchor is laid out, above or below it and centred on it.
        anchor.post(() -> {
            if (activity.isFinishing() || anchor.getWindowToken() == null) return;
            popup.showAsDropDown(anchor, (anchor.getWidth() - w) / 2, position == Position.TOP ? -(anchor.getHeight() + h) : 0);
            if (autoHide) {
                anchor.postDelayed(() -> {
                    if (popup.isShowing()) popup.dismiss();
                }, duration);
            }
        });
    }
}
