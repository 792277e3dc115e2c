// Stand-in for the SlidingMenu library: what an activity with a side menu offers.
package com.slidingmenu.lib.app;

import com.slidingmenu.lib.SlidingMenu;

public interface SlidingActivityBase {

    void setBehindContentView(int layoutResID);

    SlidingMenu getSlidingMenu();

    void setSlidingActionBarEnabled(boolean slidingActionBarEnabled);
}
