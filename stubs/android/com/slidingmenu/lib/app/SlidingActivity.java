// Stand-in for the SlidingMenu library: an Activity with a side menu (see SlidingActivityHelper).
package com.slidingmenu.lib.app;

import android.app.Activity;

import com.slidingmenu.lib.SlidingMenu;

public class SlidingActivity extends Activity implements SlidingActivityBase {

    private final SlidingActivityHelper helper = new SlidingActivityHelper(this);

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        helper.attach();
    }

    @Override
    public void setBehindContentView(int layoutResID) {
        helper.setBehindContentView(layoutResID);
    }

    @Override
    public SlidingMenu getSlidingMenu() {
        return helper.getSlidingMenu();
    }

    @Override
    public void setSlidingActionBarEnabled(boolean slidingActionBarEnabled) {
        // Stored but never read; when true, the library also slides the action bar.
        helper.setSlidingActionBarEnabled(slidingActionBarEnabled);
    }
}
