// Stand-in for the SlidingMenu library's menu view: a side panel drawn over the activity's content.
package com.slidingmenu.lib;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Children, in drawing order: a fade view over the whole content (a tap on it closes the menu),
 * the behind frame holding the menu view (as wide as this view minus the behind offset, at the
 * left) and the shadow view along the menu's right edge. The whole view is GONE while the content
 * shows and VISIBLE while the menu shows.
 */
public class SlidingMenu extends FrameLayout {

    public static final int LEFT = 0;
    public static final int TOUCHMODE_MARGIN = 0;

    private final View fade;
    private final FrameLayout behind;
    private final View shadow;
    private int behindOffset;
    private int mode = LEFT;
    private int touchModeAbove = TOUCHMODE_MARGIN;
    private boolean slidingEnabled = true;

    public SlidingMenu(Context context) {
        super(context);
        fade = new View(context);
        fade.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle(false);
            }
        });
        addView(fade, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        behind = new FrameLayout(context);
        behind.setClickable(true);
        addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.LEFT));
        shadow = new View(context);
        addView(shadow, new LayoutParams(0, LayoutParams.MATCH_PARENT, Gravity.LEFT));
        setVisibility(GONE);
    }

    /** Puts the menu (behind) view in place of the previous one. */
    public void setMenu(View view) {
        behind.removeAllViews();
        behind.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setShadowWidthRes(int resId) {
        shadow.getLayoutParams().width = getResources().getDimensionPixelSize(resId);
        requestLayout();
    }

    public void setShadowDrawable(int resId) {
        shadow.setBackground(getContext().getDrawable(resId));
    }

    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
        requestLayout();
    }

    /** The content under the open menu is darkened by this fraction. */
    public void setFadeDegree(float degree) {
        fade.setBackgroundColor(Color.argb(Math.round(255 * degree), 0, 0, 0));
    }

    public void setTouchModeAbove(int touchMode) {
        touchModeAbove = touchMode;
    }

    public void setSlidingEnabled(boolean enabled) {
        slidingEnabled = enabled;
    }

    /** Shows the menu when the content shows, and the other way round (no animation). */
    public void toggle(boolean animate) {
        if (isMenuShowing()) {
            setVisibility(GONE);
        } else {
            setVisibility(VISIBLE);
            bringToFront();
        }
    }

    public boolean isMenuShowing() {
        return getVisibility() == VISIBLE;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int menuWidth = Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - behindOffset);
        behind.getLayoutParams().width = menuWidth;
        ((LayoutParams) shadow.getLayoutParams()).leftMargin = menuWidth;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
