/*
 * ViewUtil bound to one parent View; each lookup goes to the static helper that searches that
 * view's hierarchy by resource id.
 */
package com.meltelio.android.common.utils;

import android.view.View;

import com.google.common.base.Optional;

class ViewBasedViewUtil extends ViewUtil {
    private final View parent;

    protected ViewBasedViewUtil(View parent) {
        this.parent = parent;
    }

    @Override
    public <T extends View> T getView(int resourceId) {
        return ViewUtil.getView(parent, resourceId);
    }

    @Override
    public <T extends View> Optional<T> getViewOptional(int resourceId) {
        return ViewUtil.getViewOptional(parent, resourceId);
    }
}
