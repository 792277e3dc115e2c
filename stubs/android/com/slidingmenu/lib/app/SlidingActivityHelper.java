// Stand-in for the SlidingMenu library: ties an activity to its menu, laid over android.R.id.content.
package com.slidingmenu.lib.app;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.slidingmenu.lib.SlidingMenu;

/**
 * The menu is the last child of the window's content frame, after the activity's layout, so it is
 * drawn over the content and activity.findViewById finds content views first, then menu views.
 */
class SlidingActivityHelper {

    private final Activity activity;
    private SlidingMenu menu;
    private boolean slidingActionBarEnabled = true;

    SlidingActivityHelper(Activity activity) {
        this.activity = activity;
    }

    SlidingMenu getSlidingMenu() {
        if (menu == null) {
            menu = new SlidingMenu(activity);
        }
        return menu;
    }

    void setBehindContentView(int layoutResID) {
        SlidingMenu slidingMenu = getSlidingMenu();
        slidingMenu.setMenu(LayoutInflater.from(activity).inflate(layoutResID, slidingMenu, false));
        attach();
    }

    void setSlidingActionBarEnabled(boolean enabled) {
        slidingActionBarEnabled = enabled;
    }

    /** (Re)adds the menu over the content; setContentView empties the content frame. */
    void attach() {
        if (menu == null) {
            return;
        }
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (menu.getParent() != content) {
            if (menu.getParent() != null) {
                ((ViewGroup) menu.getParent()).removeView(menu);
            }
            content.addView(menu, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }
}
