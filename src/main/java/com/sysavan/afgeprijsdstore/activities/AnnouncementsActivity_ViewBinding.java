/*
 * Looks up the announcements list and the loading spinner in a view tree and assigns them to
 * fields of an AnnouncementsActivity, then sets them back to null on unbind. The one-argument
 * constructor uses the activity's window decor view as the tree. Both lookups are optional, so a
 * view missing from the layout leaves its field null instead of failing.
 */
package com.sysavan.afgeprijsdstore.activities;

import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.sysavan.afgeprijsdstore.R;

public final class AnnouncementsActivity_ViewBinding implements Unbinder {
    private AnnouncementsActivity target;

    @UiThread
    public AnnouncementsActivity_ViewBinding(AnnouncementsActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public AnnouncementsActivity_ViewBinding(AnnouncementsActivity target, View source) {
        this.target = target;

        target.listAnnouncements = Utils.findOptionalViewAsType(source, R.id.list_announcements, "field 'listAnnouncements'", RecyclerView.class);
        target.loadProgress = Utils.findOptionalViewAsType(source, R.id.load_progress, "field 'loadProgress'", ProgressBar.class);
    }

    @Override
    public void unbind() {
        AnnouncementsActivity target = this.target;
        // A second unbind call fails here because the target reference was already cleared by the
        // first.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.listAnnouncements = null;
        target.loadProgress = null;
    }
}
