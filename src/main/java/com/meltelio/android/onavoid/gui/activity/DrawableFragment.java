/*
 * Shows one drawable in a bare ImageView. The drawable and scale type come from the constructor or
 * from an arguments bundle built by bundleWithResourceId. Constructor values win, because the
 * bundle is read only for fields that are still null when the view is created.
 */
package com.meltelio.android.onavoid.gui.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

public class DrawableFragment extends Fragment {

    private Drawable drawable = null;
    private ScaleType scaleType = null;

    public DrawableFragment() {
    }

    /**
     * These values live only in fields, not in the arguments bundle.
     */
    public DrawableFragment(Drawable drawable, ScaleType scaleType) {
        this.drawable = drawable;
        this.scaleType = scaleType;
    }

    public static Bundle bundleWithResourceId(int resourceId, ScaleType scaleType) {
        Bundle result = new Bundle();
        result.putInt("resource_id", resourceId);
        result.putSerializable("scale_type", scaleType);
        return result;
    }

    /**
     * Fills only fields that are still null. With no arguments and the no-arg constructor, both
     * stay null and the ImageView shows nothing.
     */
    private void initParams() {
        Bundle args = getArguments();
        if (args != null) {
            if (drawable == null && args.containsKey("resource_id")) {
                int drawableId = args.getInt("resource_id");
                drawable = getResources().getDrawable(drawableId);
            }
            if (scaleType == null && args.containsKey("scale_type")) {
                scaleType = (ScaleType) args.getSerializable("scale_type");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initParams();
        ImageView view = new ImageView(getActivity());
        // A null scale type leaves the ImageView at its default.
        if (scaleType != null) {
            view.setScaleType(scaleType);
        }
        view.setImageDrawable(drawable);
        return view;
    }

}
