/*
 * Shows a three-page swipeable intro, each page carrying an image and a header, and records how
 * the user moves through it. onCreate injects the event recorder and the bus, then logs that the
 * page opened. onCreateView builds the pager and starts a stopwatch that the swipe listener and
 * the next button share. Each page change logs how long the previous page was shown, and reaching
 * the last page fades the next button in over the swipe hint. The first click on that button logs
 * the total time, posts a ContinueClickedEvent on the bus and stops the stopwatch.
 */
package com.meltelio.android.onavoid.gui.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableMap;
import com.meltelio.android.common.DaggerInjector;
import com.meltelio.android.common.storage.EagerEventer;
import com.meltelio.android.common.utils.ImageWithHeader;
import com.meltelio.android.onavoics.R;
import com.squareup.otto.Bus;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

public class ScreenZeroFragment extends Fragment {

	/**
	 * Empty marker posted on the bus when the next button is clicked; listeners react to its type
	 * alone.
	 */
	public static class ContinueClickedEvent {
	}

	@Inject
	Bus bus;
	

	@Inject
	EagerEventer eagerEventer;

	private FragmentPagerAdapter adapter;
	private Button nextButton;

	// For swipe tracking
	private Stopwatch stopwatch;
	/**
	 * Stopwatch reading, in ms, at which the page now shown was entered; the swipe event subtracts
	 * it to get the time spent on that page.
	 */
	private long startTimeOfCurrentPagerFragment;
	private TextView swipeLeftText;
	private int mAnimationDuration;
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
    	// Injection runs first so eagerEventer is set before the event logged just below.
    	DaggerInjector.inject(this);
		super.onCreate(savedInstanceState);
		eagerEventer.addEvent("screen_zero_page");
		
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {		
				View view = inflater.inflate(R.layout.screen_zero_layout, container, false);
				
				// The child fragment manager ties the page fragments to this fragment rather than
				// to the activity.
				adapter = new ScreenZeroAdapter(getChildFragmentManager());
				ViewPager pager = (ViewPager) view.findViewById(R.id.screen_zero_pager);
				pager.setAdapter(adapter);
								
				CirclePageIndicator mIndicator = (CirclePageIndicator) view.findViewById(R.id.indicator);
				mIndicator.setViewPager(pager);
				mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					
					// Starts at 0 because the pager opens on the first page; it is updated after
					// each selection so the swipe event can name the page that was left.
					private int previousPosition = 0;
					
					@Override
					public void onPageScrolled(int position, float positionOffset,
							int positionOffsetPixels) {
					}
					
					@Override
					public void onPageSelected(int position) {
						onChangeItem(position, previousPosition);
						previousPosition = position;
					}
					
					@Override
					public void onPageScrollStateChanged(int state) {
					}
				});
				
				nextButton = (Button) view.findViewById(R.id.button_next);
				nextButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Only the first click after the stopwatch starts counts: the stop below
						// makes later clicks return here, so the event and the bus post happen
						// once per created view.
						if (!stopwatch.isRunning()) {
							return;
						}
						ScreenZeroFragment.this.eagerEventer.addEvent(
								"screen_zero_page_ok",
								ImmutableMap.<String, Object>of(
										"time_spent_ms",
										stopwatch.elapsed(TimeUnit.MILLISECONDS)));
						ScreenZeroFragment.this.bus.post(new ContinueClickedEvent());
						stopwatch.stop();
					}
				});


				swipeLeftText = (TextView) view.findViewById(R.id.swipe_left_text);
				mAnimationDuration = getResources().getInteger(android.R.integer.config_mediumAnimTime);

				// Created here rather than in onCreate, so timing restarts whenever the view is
				// rebuilt, and the per-page start is reset to match.
				stopwatch = Stopwatch.createStarted();
				startTimeOfCurrentPagerFragment = 0;
				
				return view;
	}
	
	private void onChangeItem(int position, int previousPosition) {
		// Example: a first swipe from page 0 to 1 at 4000 ms logs 4000 - 0 = 4000 ms; a later
		// swipe from 1 to 2 at 6500 ms logs 6500 - 4000 = 2500 ms.
		long currentStopwatchTime = stopwatch.elapsed(TimeUnit.MILLISECONDS);
		eagerEventer.addEvent("screen_zero_page_swipe", ImmutableMap.<String, Object>of(
				"previous_page", previousPosition, 
				"next_page", position,
				"time_spent_ms", currentStopwatchTime - startTimeOfCurrentPagerFragment));
		startTimeOfCurrentPagerFragment = currentStopwatchTime;

		// With three pages the last index is 2; the visibility check keeps the fade from running
		// again when the user swipes back to the last page after the button has already appeared.
		if (position == adapter.getCount() - 1 && nextButton.getVisibility() != View.VISIBLE) {
			crossfade(nextButton, swipeLeftText);
		}
	}

	private void crossfade(final View viewToAppear, final View viewToDisappear) {

		// Alpha is zeroed before the view becomes visible so it fades in from transparent instead
		// of flashing at full opacity.
		viewToAppear.setAlpha(0f);
		viewToAppear.setVisibility(View.VISIBLE);

		// The null listener clears any listener left on this view's animator by an earlier
		// animation.
		viewToAppear.animate()
			.alpha(1f)
			.setDuration(mAnimationDuration)
			.setListener(null);

		viewToDisappear.animate()
			.alpha(0f)
			.setDuration(mAnimationDuration)
			.setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					// INVISIBLE rather than GONE keeps the hint's space in the layout after it
					// fades out.
					viewToDisappear.setVisibility(View.INVISIBLE);
				}
			});
	}

	/**
	 * Inner rather than static because the page list reads strings through getActivity(), so it
	 * must be built while the fragment is attached, as it is in onCreateView.
	 */
	private final class ScreenZeroAdapter extends FragmentPagerAdapter {
		private final ImageWithHeader [] imagesResourceIdsWithMatchingHeaders = {
				new ImageWithHeader(R.drawable.screen_zero_1, getActivity().getString(R.string.screen_zero_what_meltelio_does)),
				new ImageWithHeader(R.drawable.screen_zero_2, getActivity().getString(R.string.screen_zero_save_more_photos)),
				new ImageWithHeader(R.drawable.screen_zero_3, getActivity().getString(R.string.screen_zero_save_more_emails)),
		};
		
		public ScreenZeroAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// The pager only asks for positions 0 to getCount() - 1, each of which is inside the
			// array.
			return ScreenZeroSinglePageFragment.newInstance(imagesResourceIdsWithMatchingHeaders[position]);
		}

		@Override
		public int getCount() {
			return imagesResourceIdsWithMatchingHeaders.length;
		}
	}
}
