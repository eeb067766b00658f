/*
 * View lookup helpers: static methods find a view by id under an Activity or a View and cast it to
 * the caller's expected type. create returns an instance bound to one parent, so repeated lookups
 * need only the id.
 */
package com.meltelio.android.common.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import com.google.common.base.Optional;

@SuppressWarnings("unchecked")
public abstract class ViewUtil {
    public static ViewUtil create(View parent) {
        return new ViewBasedViewUtil(parent);
    }

    public static ViewUtil create(Activity parent) {
        return new ActivityBasedViewUtil(parent);
    }

    public abstract <T extends View> T getView(int resourceId);

    public abstract <T extends View> Optional<T> getViewOptional(int resourceId);

    public static <T extends View> T getView(Activity parent, int resourceId) {
        // The cast is unchecked, so a wrong expected type shows up as ClassCastException at the
        // caller's assignment, not here.
        return (T) parent.findViewById(resourceId);
    }

    public static <T extends View> T getView(View parent, int resourceId) {
        return (T) parent.findViewById(resourceId);
    }

    public static <T extends View> Optional<T> getViewOptional(View parent, int resourceId) {
        // A missing id gives Optional.absent instead of null.
        return Optional.fromNullable((T) parent.findViewById(resourceId));
    }

    public static <T extends View> Optional<T> getViewOptional(Activity parent, int resourceId) {
        return Optional.fromNullable((T) parent.findViewById(resourceId));
    }

    public static void setColorToBackgroundShape(View view, int color, Context context) {
        // The view's background must be a GradientDrawable, and color is a color resource id
        // resolved through the context, not a color value.
        GradientDrawable background = (GradientDrawable) view.getBackground();
        background.setColor(context.getResources().getColor(color));
    }

}
