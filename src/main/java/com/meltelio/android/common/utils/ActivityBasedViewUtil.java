/*
 * Binds ViewUtil's id lookups to one Activity: both overrides pass the stored parent to ViewUtil's
 * Activity-taking getView and getViewOptional.
 */
package com.meltelio.android.common.utils;

import android.app.Activity;
import android.view.View;

import com.google.common.base.Optional;

/** package-private */
class ActivityBasedViewUtil extends ViewUtil {

    private final Activity parent;

    protected ActivityBasedViewUtil(Activity parent) {
        this.parent = parent;
    }

    @Override
    public <T extends View> T getView(int id) {
        return getView(parent, id);
    }

    @Override
    public <T extends View> Optional<T> getViewOptional(int id) {
        return getViewOptional(parent, id);
    }
}
