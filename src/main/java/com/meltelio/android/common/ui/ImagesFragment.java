/*
 * Shows a fixed stack of drawables. newInstance packs the resource ids into the fragment
 * arguments, onCreate reads them back into resourceIds, and onCreateView builds one ImageView per
 * id inside a FrameLayout, so later images draw over earlier ones.
 */
package com.meltelio.android.common.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * A simple layout fragment that displays one or more drawable resources stacked in a FrameLayout.
 */
public class ImagesFragment extends Fragment {
    // -------------------------------- Static functions and fields --------------------------------
    private static final String EXTRA_RESOURCE_IDS = "drawable_resource_ids";

    /**
     * Keeping the ids in the arguments lets the system rebuild the fragment with the same ids, and
     * a call with no ids stores an empty array.
     */
    public static ImagesFragment newInstance(int... drawableResourceIds) {
        Bundle args = new Bundle();
        args.putIntArray(EXTRA_RESOURCE_IDS, drawableResourceIds);
        ImagesFragment result = new ImagesFragment();
        result.setArguments(args);
        return result;
    }

    // ------------------------------------------ Overrides ----------------------------------------

    private int[] resourceIds;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Missing arguments give an empty array, but arguments without this key give null, so
        // onCreateView relies on the fragment coming from newInstance.
        resourceIds = getArguments() == null ? new int[0] : getArguments().getIntArray(EXTRA_RESOURCE_IDS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        FrameLayout result = new FrameLayout(getActivity());
        // A FrameLayout draws later children on top, so ids {a, b} show b over a.
        for (int resourceId : resourceIds) {
            ImageView image = new ImageView(getActivity());
            image.setImageResource(resourceId);
            result.addView(image);
        }
        return result;
    }

}
