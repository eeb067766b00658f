/*
 * Shows one intro page: an image and a header are passed in through the fragment arguments, read
 * back in onCreate and applied to the layout in onCreateView.
 */
package com.meltelio.android.onavoid.gui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.meltelio.android.common.utils.ImageWithHeader;
import com.meltelio.android.onavoics.R;

public class ScreenZeroSinglePageFragment extends Fragment {
	private String header;
	private int imageResourceId;


    /**
     * Creates a new instance of this fragment
	 * @param imageWithHeader the image and header shown on the page
     */
	public static ScreenZeroSinglePageFragment newInstance(ImageWithHeader imageWithHeader) {
		// Values go into the arguments bundle rather than fields so the framework can hand them
		// back when it recreates the fragment.
		Bundle args = new Bundle();
        args.putInt("image_resource_id_bundle_key", imageWithHeader.imageResource);
        args.putString("header_bundle_key", imageWithHeader.header);

		ScreenZeroSinglePageFragment fragment = new ScreenZeroSinglePageFragment();
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

		Bundle arguments = getArguments();
		// Without arguments, header stays null and imageResourceId stays 0, which onCreateView
		// treats as nothing to show.
		if (arguments != null) {
			header = arguments.getString("header_bundle_key");
            imageResourceId = arguments.getInt("image_resource_id_bundle_key");
		}
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.screen_zero_single_page_layout, container, false);
		
		// A null or empty header leaves the header view as the layout defines it; likewise an ID
		// of 0, which is never a valid resource, leaves the image untouched.
		if (!Strings.isNullOrEmpty(header)) {
			TextView headerTextView = (TextView)view.findViewById(R.id.screen_zero_page_header);
			headerTextView.setText(header);
		}

		if (imageResourceId != 0) {
			ImageView image = (ImageView)view.findViewById(R.id.screen_zero_page_image);
			image.setImageResource(imageResourceId);
		}
		
		return view;
	}
}
